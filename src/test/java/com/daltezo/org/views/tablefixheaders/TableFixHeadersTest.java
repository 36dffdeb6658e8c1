/*
 * Lays out a TableFixHeaders, with its fixed header row and column beneath a bar of category radio
 * buttons. It checks that only cells in view are requested from the adapter and that their views
 * are recycled. It also checks that a category button scrolls the table to the category's first
 * column and marks that column. Each column stands for one subcategory: setUp builds three
 * categories of ten, gives them to the table before the adapter, and the table marks the
 * subcategory whose column is in view. The test adapter records every cell it is asked for and
 * counts recycled views. layout() runs one fixed 400 x 540 measure and layout pass.
 */
package com.daltezo.org.views.tablefixheaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.daltezo.org.objects.Category;
import com.daltezo.org.objects.SubCategory;
import com.daltezo.org.views.tablefixheaders.adapters.BaseTableAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

// The widget needs nothing of the app's own Application.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TableFixHeadersTest {

    /** Cells 100 x 100, header row 40 high, header column 0 wide, as the gallery's adapter. */
    private static class Adapter extends BaseTableAdapter {
        /**
         * Not final, so a test can add rows the way a later page load would.
         */
        int rows = 50;
        final int columns;
        final List<String> made = new ArrayList<String>();
        int reused;

        Adapter(int columns) {
            this.columns = columns;
        }

        @Override public int getRowCount() { return rows; }
        @Override public int getColumnCount() { return columns; }
        /**
         * Column -1 is the header column and row -1 the header row. With a 0 px header column, all
         * 400 px of width go to body columns.
         */
        @Override public int getWidth(int column) { return column == -1 ? 0 : 100; }
        @Override public int getHeight(int row) { return row == -1 ? 40 : 100; }
        /**
         * The header row and the body use separate view types, so their recycled views are kept
         * apart.
         */
        @Override public int getItemViewType(int row, int column) { return row < 0 ? 0 : 1; }
        @Override public int getViewTypeCount() { return 2; }

        @Override
        public View getView(int row, int column, View convertView, ViewGroup parent) {
            // Each request is recorded as "row,column". For example, "-1,3" is the header cell of
            // column 3.
            made.add(row + "," + column);
            if (convertView != null) {
                // Counts the requests that came with a view to recycle.
                reused++;
            }
            TextView view = convertView != null ? (TextView) convertView
                    : new TextView(parent.getContext());
            view.setText(row + "," + column);
            return view;
        }
    }

    private TableFixHeaders table;
    private Adapter adapter;
    private final List<Category> categories = new ArrayList<Category>();

    @Before
    public void setUp() {
        // Three categories of ten subcategories each: columns 0-9, 10-19 and 20-29.
        for (int c = 0; c < 3; c++) {
            Category category = new Category();
            category.setCatId("cat" + c);
            category.setTitle("Kategorie " + c);
            for (int s = 0; s < 10; s++) {
                // The subcategory ids run from s0 to s29, each linked to its category by the
                // catId. Column n therefore belongs to category n / 10 and index n % 10.
                category.getSubCategories().add(new SubCategory("s" + (c * 10 + s), "cat" + c,
                        "Unterkategorie " + (c * 10 + s)));
            }
            categories.add(category);
        }
        table = new TableFixHeaders(RuntimeEnvironment.getApplication());
        adapter = new Adapter(30);
        // Given before the adapter. "cat1" is the category of columns 10 to 19, where the second
        // test expects the table to start.
        table.initCategoryButtons(table.getContext(), categories, 0, "cat1");
        table.setAdapter(adapter);
    }

    /** 400 x 540: a 40 px bar, a 40 px header row and 460 px of body, so 4 x 5 body cells. */
    private void layout() {
        // Exact measure specs, so the sizes do not depend on any parent.
        table.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(540, MeasureSpec.EXACTLY));
        table.layout(0, 0, 400, 540);
    }

    private SubCategory sub(int column) {
        // For example, column 23 maps to category 2, subcategory 3.
        return categories.get(column / 10).getSubCategories().get(column % 10);
    }


    @Test
    public void onlyVisibleCellsAreMadeAndTheColumnInViewIsMarked() {
        // Scrolls to column 0 and row 0 before the first layout, so the table does not start at
        // the column of "cat1".
        table.scrollToHome();
        layout();

        // Header row cells for columns 0-3 and body cells for rows 0-4 of those columns.
        assertEquals(4 + 4 * 5, adapter.made.size());
        assertTrue(adapter.made.contains("-1,3"));
        assertTrue(adapter.made.contains("4,3"));
        // Row 5 and column 4 lie just outside the 4 x 5 body cells, so they are never requested.
        assertFalse(adapter.made.contains("5,0"));
        assertFalse(adapter.made.contains("0,4"));
        // Only the subcategory of the leftmost column in view is marked.
        assertTrue(sub(0).isChecked());
        assertFalse(sub(1).isChecked());

        // Rows loaded later (as by a page load) are made once they are in view.
        adapter.made.clear();
        adapter.rows = 60;
        // Growing the row count and notifying makes the next layout request the same cells again.
        adapter.notifyDataSetChanged();
        layout();
        assertEquals(4 + 4 * 5, adapter.made.size());
        // Every one of the 24 cells came with a view from the first pass, so no view was created
        // anew.
        assertEquals(4 + 4 * 5, adapter.reused);
    }

    @Test
    public void categoryButtonsScrollToTheirFirstColumnAndMarkIt() {
        // Called before the first layout, as the gallery does when opened from a home category.
        table.setCheckedRadioBtn();
        layout();
        assertTrue(sub(10).isChecked());
        assertTrue(adapter.made.contains("0,10"));
        // Column 9 of the previous category lies left of the view and is never requested.
        assertFalse(adapter.made.contains("0,9"));

        adapter.made.clear();
        RadioButton last = findButton("Kategorie 2");
        // A click on the last category's button scrolls the table to column 20.
        last.performClick();

        assertTrue(last.isChecked());
        // The buttons check exclusively, so the button of the previous category is unchecked.
        assertFalse(findButton("Kategorie 1").isChecked());
        assertFalse(sub(10).isChecked());
        assertTrue(sub(20).isChecked());
        assertTrue(adapter.made.contains("0,20"));
        // Scrolling to the new columns reused views that had gone out of view.
        assertTrue(adapter.reused > 0);
    }

    private RadioButton findButton(String title) {
        ArrayList<View> found = new ArrayList<View>();
        // Matches views by their text. The table's cells read "row,column", so only the category
        // buttons can match a title.
        table.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof RadioButton) {
                return (RadioButton) view;
            }
        }
        // Fails with the title when no button shows it.
        throw new AssertionError(title);
    }
}
