/*
 * Checks two UI pieces under Robolectric with a bare Activity. ColumnGridLayoutManager keeps 3
 * spans on a phone, widens on a tablet and keeps that count when reattached.
 * CustomCheckboxPreference lets its title wrap, while the framework CheckBoxPreference keeps it to
 * one line.
 */
package com.miletia.elksounds.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class ControlsTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void gridKeepsItsColumnsOnAPhone() {
        assertEquals(3, show(grid()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp")
    public void gridWidensOnATabletAndKeepsTheCountWhenReattached() {
        RecyclerView grid = grid();
        int spans = show(grid).getSpanCount();
        assertTrue(spans > 3);

        // Detaching the grid and then showing it again must not recompute a different span count.
        activity.setContentView(new View(activity));
        assertEquals(spans, show(grid).getSpanCount());
    }

    @Test
    public void checkboxPreferenceTitleWrapsUnlikeThePlainOne() {
        assertNotEquals(1, title(new CustomCheckboxPreference(activity)).getMaxLines());
        assertEquals(1, title(new CheckBoxPreference(activity)).getMaxLines());
    }

    private RecyclerView grid() {
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        return grid;
    }

    private ColumnGridLayoutManager show(RecyclerView grid) {
        activity.setContentView(grid);
        // Idles the main looper so a layout pass runs before the span count is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (ColumnGridLayoutManager) grid.getLayoutManager();
    }

    private TextView title(Preference preference) {
        preference.setTitle("Play the bugle call when the phone rings");
        // A null convert view makes the preference inflate a fresh view under the given parent.
        return preference.getView(null, new FrameLayout(activity)).findViewById(android.R.id.title);
    }
}
