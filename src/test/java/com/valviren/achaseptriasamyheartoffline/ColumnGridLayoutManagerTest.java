/*
 * Checks how the grid layout manager picks its column count. While the RecyclerView is attached
 * but not yet laid out, it keeps the count it was built with. After the first layout pass gives
 * the view a real width, it switches to the count whose column width comes closest to a target set
 * by the screen. Attaching again at an unchanged width does not alter that count.
 */
package com.valviren.achaseptriasamyheartoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The qualifiers fix a landscape 1920x1080 dp screen at mdpi, where one dp is one pixel, so the
 * 1500 px width below maps directly onto the dp-based target.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class ColumnGridLayoutManagerTest {

    @Test
    public void fitsColumnsToWidthKnownAfterFirstLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        FrameLayout root = new FrameLayout(activity);
        root.addView(recyclerView, new FrameLayout.LayoutParams(1500, ViewGroup.LayoutParams.MATCH_PARENT));

        activity.setContentView(root);
        // Attached but not yet laid out: width 0, the given count stays.
        assertEquals(0, recyclerView.getWidth());
        assertEquals(3, layoutManager.getSpanCount());

        // The layout pass queued by setContentView runs only when the main looper is idled, which
        // is why the width reads 0 until this point.
        shadowOf(Looper.getMainLooper()).idle();

        // Screen 1080 (portrait width) / 3 = 360 ideal; 1500 / 4 = 375 is closest.
        assertEquals(1500, recyclerView.getWidth());
        assertEquals(4, layoutManager.getSpanCount());

        // Attached again at the same width: the count stays.
        root.removeView(recyclerView);
        // The view keeps the layout params from its first add, so its width is still 1500; the
        // count is read before any new layout pass.
        root.addView(recyclerView);
        assertEquals(4, layoutManager.getSpanCount());
    }
}
