/*
 * Grid layout manager that sets its span count when attached to a window, starting from the column
 * count given to the constructor. On tablets it searches upward for the span count whose cell
 * width comes closest to a cell across the screen's shorter side; on other devices the given count
 * is kept. If the view has no width yet, a one-shot global layout listener repeats the computation
 * after layout. The view is held through a weak reference that is set on attach and cleared on
 * detach.
 */
package com.miletia.elksounds.ringtone;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid manager that, on tablets, widens the span count so cells keep close to the width they would
 * have across the full screen in portrait.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int columns;
    /**
     * Empty until onAttachedToWindow; while it is empty, computeSpanCount returns the given
     * columns unchanged.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(final Context context, final int columns) {
        super(context, columns);
        this.columns = columns;
    }

    protected final int computeSpanCount(final int columns) {
        int spanCount = columns;

        RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) {
            return spanCount;
        } else if (recyclerView.getWidth() == 0) {
            // A width of zero means layout has not happened yet, so the given count is used for
            // now and the listener recomputes once the real width is known.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ResizeListener(
                    recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();
        if (DisplayUtils.isTablet(context)) {
            int recyclerViewWidth = recyclerView.getWidth();
            // The target is a cell across the screen's shorter side, as in portrait, so a wider
            // view, such as a landscape screen, gets more spans.
            int screenWidth = Math.min(DisplayUtils.getScreenWidth(context),
                    context.getResources().getDisplayMetrics().heightPixels);

            int targetSpanSize = screenWidth / spanCount;
            int lastDiff = Integer.MAX_VALUE;
            int lastSpanCount = spanCount;

            // Tries up to nine counts from columns upward and stops once the error grows. Example:
            // columns 3 and a shorter side of 1200 give a target of 400; with a view 1920 wide, 3
            // spans give 640 (off 240), 4 give 480 (off 80), 5 give 384 (off 16) and 6 give 320
            // (off 80), so the loop stops and 5 is chosen. A tie keeps the smaller count.
            for (int i = 0; i < 9; i++) {
                int newSpanCount = spanCount + i;
                int diff = Math.abs(recyclerViewWidth / newSpanCount - targetSpanSize);
                if (diff < lastDiff) {
                    lastDiff = diff;
                    lastSpanCount = newSpanCount;
                } else if (diff > lastDiff) {
                    break;
                }
            }

            spanCount = lastSpanCount;
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {

        super.onAttachedToWindow(recyclerView);

        this.recyclerView = new WeakReference<RecyclerView>(recyclerView);

        setSpanCount(computeSpanCount(columns));
    }

    @Override
    public void onDetachedFromWindow(
            final RecyclerView view,
            final RecyclerView.Recycler recycler) {

        super.onDetachedFromWindow(view, recycler);

        this.recyclerView = new WeakReference<RecyclerView>(null);
    }

    protected final class ResizeListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ResizeListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so the recount runs once; below API level 16
            // removeOnGlobalLayoutListener does not exist, so the older method is used there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(
                    columns));
        }
    }
}
