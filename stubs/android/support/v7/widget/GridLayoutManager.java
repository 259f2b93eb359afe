// Stand-in for the Android Support Library's GridLayoutManager, which no reachable registry
// serves; holds only the members this project calls (the span count).
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {

    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        // Applied through the overridable setSpanCount, as the real one does.
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        // Unchecked here; the support library throws below 1.
        this.spanCount = spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }
}
