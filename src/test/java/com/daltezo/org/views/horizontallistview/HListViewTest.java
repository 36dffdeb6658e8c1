/*
 * Lays out an HListView inside a plain activity, with fixed item and row sizes. It checks
 * scrolling by touch, item clicks after a scroll, and rebuilding when the adapter changes. row()
 * builds a 250 px row of 100 px items with 2 px dividers. touch() feeds single-pointer events at a
 * fixed height. The main looper is idled after each step, so layout passes and posted clicks have
 * run before anything is asserted.
 */
package com.daltezo.org.views.horizontallistview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The widget needs nothing of the app's own Application.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HListViewTest {

    /** Items are 100 px wide with 2 px dividers; the row is 250 px wide. */
    private HListView row(final List<String> items) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // No attribute set, so every setting comes from the calls below.
        HListView list = new HListView(activity, null);
        list.setDivider(new android.graphics.drawable.ColorDrawable(0xff000000));
        list.setDividerWidth(2);
        list.setHeaderDividersEnabled(false);
        // Header divider off, footer divider on. The footer divider adds 2 px after the last item,
        // which is part of the scroll range.
        list.setFooterDividersEnabled(true);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Forces each item to 100 x 50, whatever size simple_list_item_1 would ask for.
                view.setLayoutParams(new ViewGroup.LayoutParams(100, 50));
                return view;
            }
        });
        activity.setContentView(list, new ViewGroup.LayoutParams(250, 50));
        // Runs the pending layout and posted work, so the returned list already has its children.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal. y = 25 is the middle of the 50 px row, and metaState
        // is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 25, 0));
    }

    @Test
    public void tapOnScrolledItemReportsItsPositionAndId() {
        HListView list = row(Arrays.asList("A", "B", "C", "D"));
        final Object[] clicked = new Object[4];
        // AdapterView is not imported, so this is the package's own AdapterView, not
        // android.widget's.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clicked[0] = parent;
                clicked[1] = view;
                clicked[2] = position;
                clicked[3] = id;
            }
        });

        // A drag to the left scrolls the row to its end: 4 * 100 + 3 * 2 + 2 footer - 250.
        touch(list, MotionEvent.ACTION_DOWN, 240);
        // A drag of 230 px to the left is more than the 158 px scroll range, so scrolling stops at
        // the end of the row.
        touch(list, MotionEvent.ACTION_MOVE, 200);
        touch(list, MotionEvent.ACTION_MOVE, 10);
        touch(list, MotionEvent.ACTION_UP, 10);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(158, list.getScrollX());
        // A drag must not be reported as an item click.
        assertEquals(null, clicked[2]);

        // Item D (306..406 in the row) is now shown at 148..248.
        touch(list, MotionEvent.ACTION_DOWN, 200);
        touch(list, MotionEvent.ACTION_UP, 200);
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(list, clicked[0]);
        assertEquals("D", ((TextView) clicked[1]).getText().toString());
        assertEquals(3, clicked[2]);
        // The id equals the position, as ArrayAdapter's getItemId returns the position.
        assertEquals(3L, clicked[3]);
        assertEquals("D", list.getItemAtPosition(3));
    }

    @Test
    public void dataChangeRebuildsTheRow() {
        // A mutable ArrayList, because ArrayAdapter.add needs a backing list that supports add. A
        // bare Arrays.asList would throw UnsupportedOperationException.
        List<String> items = new ArrayList<String>(Arrays.asList("A", "B"));
        HListView list = row(items);
        @SuppressWarnings("unchecked")
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) list.getAdapter();

        // ArrayAdapter notifies its observers on add by default, which is what makes the list
        // rebuild.
        adapter.add("C");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, list.getChildCount());
        assertEquals("C", ((TextView) list.getChildAt(2)).getText().toString());
        // The third child starts after two items and two dividers: 2 * (100 + 2) = 204.
        assertEquals(204, list.getChildAt(2).getLeft());
    }
}
