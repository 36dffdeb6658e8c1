/*
 * Draws a grid of adapter cells that scrolls both ways under a fixed header row and header column,
 * with a bar of category buttons on top, and keeps the subcategory in view and its button checked.
 * onLayout reads every size from the adapter into prefix arrays through computeSizes, then calls
 * scrollTableTo. scrollTableTo clamps the scroll, recycles cells out of sight, makes and places
 * the visible ones, and updates the marked column. Drags, flings and category scrolls all end in
 * scrollTableTo, and mCells and mRecycled record the shown and pooled child views.
 * initCategoryButtons must list subcategories in the adapter's column order, and a scroll asked
 * for before the first layout is held in mPendingColumn until onLayout.
 */
package com.daltezo.org.views.tablefixheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.RadioButton;

import com.daltezo.org.R;
import com.daltezo.org.objects.Category;
import com.daltezo.org.objects.SubCategory;
import com.daltezo.org.views.tablefixheaders.adapters.TableAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A table that scrolls in both directions under a fixed header row (row -1) and a fixed header
 * column (column -1), with the corner cell (-1, -1) where they meet. Above the table sits a bar of
 * category buttons: a tap on one scrolls the table to that category's first column.
 * <p>
 * Cells are asked from the adapter only while they are visible; a cell scrolled out of sight is
 * kept by its view type and handed back to the adapter as convertView. Cells with no width or no
 * height are never made. When the adapter reports a data change every cell is handed back and
 * the visible ones are bound again.
 * <p>
 * The subcategory whose column is at the left edge is marked checked (SubCategory.setChecked) and
 * its category's button is checked. After a tap on a category button, setCheckedRadioBtn or
 * scrollToHome, the column scrolled to stays marked, even when the end of the table keeps it from
 * reaching the left edge, until the user scrolls the table.
 */
public class TableFixHeaders extends ViewGroup {

    /** The action of a search gallery: its one category is a title and not a button. */
    private static final int ACTION_SEARCH = 102;

    private TableAdapter mAdapter;
    /**
     * Every shown cell goes to the pools first, so the layout that follows rebuilds each visible
     * cell through makeCell and the adapter binds fresh data into a pooled convertView.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            recycleAllCells();
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            // An invalidated data set is handled exactly like a change.
            onChanged();
        }
    };

    /** row, column and view type of each cell shown */
    private final Map<View, int[]> mCells = new HashMap<View, int[]>();
    /**
     * Pools of cells taken off screen, keyed by view type; recycle appends and makeCell takes from
     * the end, and cells of TableAdapter.IGNORE_ITEM_VIEW_TYPE are never pooled.
     */
    private final SparseArray<List<View>> mRecycled = new SparseArray<List<View>>();

    /** left edge of each column within the body; one more entry for the total width */
    private int[] mColumnLefts = new int[1];
    /** top edge of each row within the body; one more entry for the total height */
    private int[] mRowTops = new int[1];
    /**
     * Sizes of the header column and header row, read by computeSizes from the adapter's index -1.
     */
    private int mHeaderWidth;
    private int mHeaderHeight;
    /**
     * Set in onLayout and 0 while there is no bar, so the header row then starts at the top.
     */
    private int mBarHeight;
    /** whether onLayout has run since the last removeAllViews */
    private boolean mLaidOut;

    /** scroll position of the body, in pixels from its first column and first row */
    private int mScrollX;
    private int mScrollY;
    /** column to scroll to at the next layout, or -1 */
    private int mPendingColumn = -1;

    private HorizontalScrollView mBar;
    private final List<RadioButton> mCategoryButtons = new ArrayList<RadioButton>();
    private List<Category> mCategories = new ArrayList<Category>();
    private String mCategoryId;
    /** the subcategories in column order, as the adapter's columns are built */
    private final List<SubCategory> mSubCategories = new ArrayList<SubCategory>();
    /**
     * mCategoryFirstColumns[i] is the index in mSubCategories of category i's first subcategory;
     * categories with 3 and 2 subcategories give {0, 3}.
     */
    private int[] mCategoryFirstColumns = new int[0];
    /**
     * The subcategory currently set checked, kept so the next mark can uncheck it;
     * mCheckedCategory is the index of the checked button, -1 for none.
     */
    private SubCategory mMarkedSubCategory;
    private int mCheckedCategory = -1;
    /** column and category chosen by a button or a call, kept marked until the user scrolls */
    private int mPinnedColumn = -1;
    private int mPinnedCategory = -1;

    /**
     * Runs flings; computeScroll reads its position each frame and applies it through
     * scrollTableTo.
     */
    private final OverScroller mScroller;
    private VelocityTracker mVelocityTracker;
    /**
     * Scaled thresholds from ViewConfiguration: how far a finger must move before a drag starts,
     * and the speed range, in pixels per second, for a fling.
     */
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private float mLastX;
    private float mLastY;
    private boolean mDragging;
    /**
     * Set on ACTION_DOWN when the touch lands on the bar and kept for the whole gesture, so the
     * table neither intercepts nor handles it.
     */
    private boolean mTouchInBar;

    public TableFixHeaders(Context context) {
        this(context, null);
    }

    public TableFixHeaders(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public TableAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(TableAdapter adapter) {
        if (mAdapter != null) {
            // The old adapter stops reaching this table, so its later changes cannot recycle the
            // new adapter's cells.
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        // Pooled cells are dropped too, not just shown ones, because their view types belong to
        // the old adapter.
        removeAllCells();
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        // The scroll goes back to the origin, and a running fling is stopped so computeScroll does
        // not move the new table.
        mScrollX = 0;
        mScrollY = 0;
        mScroller.forceFinished(true);
        requestLayout();
        invalidate();
    }

    /**
     * Builds the bar with one button per category, titled with the category's title. The columns
     * of the table are the categories' subcategories in this order. categoryId names the category
     * that setCheckedRadioBtn scrolls to. In a search (action 102) the buttons only show titles.
     */
    public void initCategoryButtons(Context context, List<Category> categories, int action,
            String categoryId) {
        if (mBar != null) {
            removeView(mBar);
        }
        // Null is taken as no categories: no buttons and no columns to mark.
        mCategories = categories != null ? categories : new ArrayList<Category>();
        mCategoryId = categoryId;
        mCategoryButtons.clear();
        mSubCategories.clear();
        mMarkedSubCategory = null;
        mCheckedCategory = -1;
        mPinnedColumn = -1;
        mPinnedCategory = -1;

        mBar = new HorizontalScrollView(context);
        mBar.setHorizontalScrollBarEnabled(false);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        mBar.addView(buttons, new HorizontalScrollView.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        LayoutInflater inflater = LayoutInflater.from(context);
        mCategoryFirstColumns = new int[mCategories.size()];
        for (int i = 0; i < mCategories.size(); i++) {
            Category category = mCategories.get(i);
            // Running count of subcategories before this category, which is the first column it
            // owns because the columns follow this order.
            mCategoryFirstColumns[i] = mSubCategories.size();
            mSubCategories.addAll(category.getSubCategories());

            // Inflated against the row for its layout params but not attached; buttons.addView
            // below attaches it.
            RadioButton button = (RadioButton) inflater.inflate(R.layout.radiobutton, buttons,
                    false);
            button.setText(category.getTitle());
            if (action == ACTION_SEARCH) {
                button.setClickable(false);
            } else {
                // Copied into a final local so each listener scrolls to its own category.
                final int index = i;
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        scrollToCategory(index);
                    }
                });
            }
            buttons.addView(button);
            mCategoryButtons.add(button);
        }

        // The categories may come from the cache, still marked by an earlier gallery.
        for (SubCategory subCategory : mSubCategories) {
            subCategory.setChecked(false);
        }

        // Added as a plain child; drawChild leaves views outside mCells unclipped, and body cells
        // are inserted at index 0 so the bar is drawn over them.
        addView(mBar);
    }

    /**
     * Checks the button of the category given to initCategoryButtons and scrolls to its first
     * column. Nothing happens when no category has that id.
     */
    public void setCheckedRadioBtn() {
        // The first category with an equal id wins; a null catId is skipped, and a null
        // mCategoryId matches nothing because equals(null) is false.
        for (int i = 0; i < mCategories.size(); i++) {
            String catId = mCategories.get(i).getCatId();
            if (catId != null && catId.equals(mCategoryId)) {
                scrollToCategory(i);
                return;
            }
        }
    }

    /**
     * Scrolls to the first column and row and checks the first category's button.
     */
    public void scrollToHome() {
        // Pinning category 0 checks the first button even when that category has no subcategories,
        // where categoryOfColumn(0) would pick a later category that also starts at column 0.
        mPinnedCategory = mCategories.isEmpty() ? -1 : 0;
        scrollToColumn(0);
    }

    private void scrollToCategory(int index) {
        mPinnedCategory = index;
        // index comes from a button or from setCheckedRadioBtn, so it is always within
        // mCategoryFirstColumns.
        scrollToColumn(mCategoryFirstColumns[index]);
    }

    /**
     * Scrolls so that the column is at the left edge and the first row at the top. Before the
     * first layout the scroll waits for it.
     */
    private void scrollToColumn(int column) {
        // Pinned before scrolling, so markColumnInView marks this column even when maxScrollX
        // stops the scroll short of it.
        mPinnedColumn = column;
        // A running fling would overwrite the new position at its next computeScroll.
        mScroller.forceFinished(true);
        // Sizes are known only after a layout with none pending; computeSizes runs again because
        // the adapter's sizes may have changed since.
        if (mAdapter != null && mLaidOut && !isLayoutRequested()) {
            computeSizes();
            scrollTableTo(columnLeft(column), 0);
        } else {
            // onLayout applies the pending column after computing sizes, with the row scroll reset
            // to 0.
            mPendingColumn = column;
            requestLayout();
        }
    }

    /**
     * Also forgets the adapter, the category bar and all cells, so that initCategoryButtons and
     * setAdapter can build the table again.
     */
    @Override
    public void removeAllViews() {
        // Unregistered first so a later data change cannot act on a view whose cells are gone.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
            mAdapter = null;
        }
        super.removeAllViews();
        mCells.clear();
        mRecycled.clear();
        mBar = null;
        mCategoryButtons.clear();
        mCategories = new ArrayList<Category>();
        mSubCategories.clear();
        mCategoryFirstColumns = new int[0];
        mMarkedSubCategory = null;
        mCheckedCategory = -1;
        mPinnedColumn = -1;
        mPinnedCategory = -1;
        mPendingColumn = -1;
        // The next scroll request then waits for a layout instead of using sizes from the old
        // adapter.
        mLaidOut = false;
        mScrollX = 0;
        mScrollY = 0;
        mScroller.forceFinished(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The table takes the size its parent allows; cells are measured later, one by one, in
        // placeCell.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        if (mBar != null) {
            // The bar is as high as the header row, or as its buttons without an adapter.
            int barHeightSpec = mAdapter != null
                    ? MeasureSpec.makeMeasureSpec(mAdapter.getHeight(-1), MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
            mBar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), barHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mBarHeight = 0;
        if (mBar != null) {
            mBarHeight = mBar.getMeasuredHeight();
            mBar.layout(0, 0, getWidth(), mBarHeight);
        }
        // Without an adapter only the bar is laid out, and mLaidOut stays false so scroll requests
        // keep waiting.
        if (mAdapter == null) {
            return;
        }
        mLaidOut = true;
        computeSizes();
        // The pending column becomes pixels only now that mColumnLefts is filled; scrollTableTo
        // below clamps it.
        if (mPendingColumn >= 0) {
            mScrollX = columnLeft(mPendingColumn);
            mScrollY = 0;
            mPendingColumn = -1;
        }
        // Applied even without a pending column, so a new size clamps the scroll and brings in
        // cells that are now visible.
        scrollTableTo(mScrollX, mScrollY);
    }

    /**
     * Builds prefix sums of the adapter's sizes: widths 100, 80 and 120 give mColumnLefts {0, 100,
     * 180, 300}, whose last entry is the total width. With no columns the array is {0}.
     */
    private void computeSizes() {
        int columns = mAdapter.getColumnCount();
        int rows = mAdapter.getRowCount();
        mHeaderWidth = mAdapter.getWidth(-1);
        mHeaderHeight = mAdapter.getHeight(-1);
        mColumnLefts = new int[columns + 1];
        for (int i = 0; i < columns; i++) {
            mColumnLefts[i + 1] = mColumnLefts[i] + mAdapter.getWidth(i);
        }
        mRowTops = new int[rows + 1];
        for (int i = 0; i < rows; i++) {
            mRowTops[i + 1] = mRowTops[i] + mAdapter.getHeight(i);
        }
    }

    /**
     * Clamps column into 0..columns, so a column past the end gives the total width, which
     * scrollTableTo then clamps to maxScrollX.
     */
    private int columnLeft(int column) {
        return mColumnLefts[Math.max(0, Math.min(column, mColumnLefts.length - 1))];
    }

    private int bodyWidth() {
        // Width to the right of the header column; 0 when the header column is wider than the
        // view.
        return Math.max(0, getWidth() - mHeaderWidth);
    }

    private int bodyHeight() {
        return Math.max(0, getHeight() - mBarHeight - mHeaderHeight);
    }

    private int maxScrollX() {
        // Total width minus what fits: 300 of content in a body 200 wide gives 100, and content
        // narrower than the body gives 0.
        return Math.max(0, mColumnLefts[mColumnLefts.length - 1] - bodyWidth());
    }

    private int maxScrollY() {
        return Math.max(0, mRowTops[mRowTops.length - 1] - bodyHeight());
    }

    /** Index of the entry whose span holds the offset, for prefix arrays like mColumnLefts. */
    private static int indexAt(int[] starts, int offset) {
        int index = 0;
        // Stops at the last real entry, starts.length - 2, so an offset at or past the total maps
        // to the last span. With {0, 100, 180, 300}, offset 150 gives 1 and both 180 and 400 give
        // 2; an array of only {0} gives 0.
        while (index < starts.length - 2 && starts[index + 1] <= offset) {
            index++;
        }
        return index;
    }

    private void scrollTableBy(int dx, int dy) {
        scrollTableTo(mScrollX + dx, mScrollY + dy);
    }

    private void scrollTableTo(int x, int y) {
        // Clamped into 0..max on both axes before any cell is placed or the column is marked.
        mScrollX = Math.max(0, Math.min(x, maxScrollX()));
        mScrollY = Math.max(0, Math.min(y, maxScrollY()));
        layoutCells();
        markColumnInView();
        invalidate();
    }

    /**
     * Hands back the cells out of sight, makes the visible ones that are missing and places all
     * of them for the current scroll position.
     */
    private void layoutCells() {
        int columns = mColumnLefts.length - 1;
        int rows = mRowTops.length - 1;
        int firstColumn = 0;
        // lastColumn and lastRow stay -1 when there is nothing to show, so the loops below place
        // only header cells.
        int lastColumn = -1;
        if (columns > 0 && bodyWidth() > 0) {
            firstColumn = indexAt(mColumnLefts, mScrollX);
            // Taken at the last visible pixel, so a column that starts exactly at the right edge
            // is not made: lefts {0, 100, 180, 300}, scroll 50 and a body 200 wide give indexAt of
            // 50 and 249, columns 0 to 2.
            lastColumn = indexAt(mColumnLefts, mScrollX + bodyWidth() - 1);
        }
        int firstRow = 0;
        int lastRow = -1;
        if (rows > 0 && bodyHeight() > 0) {
            firstRow = indexAt(mRowTops, mScrollY);
            lastRow = indexAt(mRowTops, mScrollY + bodyHeight() - 1);
        }

        // The iterator's remove lets cells leave mCells while it is walked; -1 counts as visible,
        // so a header cell stays as long as its other coordinate is in view.
        Iterator<Map.Entry<View, int[]>> iterator = mCells.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<View, int[]> entry = iterator.next();
            int row = entry.getValue()[0];
            int column = entry.getValue()[1];
            boolean rowVisible = row == -1 || (row >= firstRow && row <= lastRow);
            boolean columnVisible = column == -1 || (column >= firstColumn && column <= lastColumn);
            if (!rowVisible || !columnVisible) {
                iterator.remove();
                recycle(entry.getKey(), entry.getValue()[2]);
            }
        }

        // Index of the cells that stayed, by position, so placeCell moves an existing view instead
        // of making a second one.
        Map<Long, View> shown = new HashMap<Long, View>();
        for (Map.Entry<View, int[]> entry : mCells.entrySet()) {
            shown.put(key(entry.getValue()[0], entry.getValue()[1]), entry.getKey());
        }
        for (int row = -1; row <= lastRow; row++) {
            // The loop visits -1 and then jumps from 0 to the first visible index: with firstRow 4
            // and lastRow 7 it visits -1, 4, 5, 6 and 7.
            if (row == 0) {
                row = firstRow;
            }
            for (int column = -1; column <= lastColumn; column++) {
                if (column == 0) {
                    column = firstColumn;
                }
                placeCell(row, column, shown.get(key(row, column)));
            }
        }
    }

    private static long key(int row, int column) {
        // Both indices are shifted by one so -1 becomes 0 and the low int is never negative, which
        // would fill the high bits; (-1, -1) gives 0 and (0, 2) gives (1 << 32) | 3.
        return ((long) (row + 1) << 32) | (column + 1);
    }

    private void placeCell(int row, int column, View view) {
        int width = column < 0 ? mHeaderWidth : mColumnLefts[column + 1] - mColumnLefts[column];
        int height = row < 0 ? mHeaderHeight : mRowTops[row + 1] - mRowTops[row];
        // Checked before makeCell, so the adapter is never asked for a cell with no width or
        // height and no view exists for it.
        if (width <= 0 || height <= 0) {
            return;
        }
        if (view == null) {
            view = makeCell(row, column);
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else if (view.isLayoutRequested() || view.getMeasuredWidth() != width
                || view.getMeasuredHeight() != height) {
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        // Header cells sit at the fixed edges, others are offset by the header and the scroll:
        // header width 60, column left 100 and scroll 50 put the column at x 110. Every cell sits
        // below the bar.
        int left = column < 0 ? 0 : mHeaderWidth + mColumnLefts[column] - mScrollX;
        int top = mBarHeight + (row < 0 ? 0 : mHeaderHeight + mRowTops[row] - mScrollY);
        view.layout(left, top, left + width, top + height);
    }

    private View makeCell(int row, int column) {
        // The view type picks the pool and is stored with the cell so recycle returns it to the
        // same pool.
        int type = mAdapter.getItemViewType(row, column);
        View convertView = null;
        List<View> recycled = mRecycled.get(type);
        if (type != TableAdapter.IGNORE_ITEM_VIEW_TYPE && recycled != null && !recycled.isEmpty()) {
            convertView = recycled.remove(recycled.size() - 1);
        }
        // convertView is the last pooled view of that type, or null, and the adapter may use or
        // ignore it.
        View view = mAdapter.getView(row, column, convertView, this);
        LayoutParams params = view.getLayoutParams();
        // addViewInLayout needs params; placeCell measures with exact specs, so these sizes do not
        // set the cell's size.
        if (params == null) {
            params = generateDefaultLayoutParams();
        }
        // Body cells go below the headers and the bar, so those are drawn and touched first.
        boolean body = row >= 0 && column >= 0;
        // With preventRequestLayout true the child is added during layout without asking for
        // another layout pass.
        addViewInLayout(view, body ? 0 : -1, params, true);
        mCells.put(view, new int[] { row, column, type });
        return view;
    }

    private void recycle(View view, int type) {
        // The view leaves the children at once; a pooled view stays detached until makeCell hands
        // it back to the adapter.
        removeViewInLayout(view);
        if (type == TableAdapter.IGNORE_ITEM_VIEW_TYPE) {
            return;
        }
        List<View> recycled = mRecycled.get(type);
        if (recycled == null) {
            recycled = new ArrayList<View>();
            mRecycled.put(type, recycled);
        }
        recycled.add(view);
    }

    /**
     * mCells is cleared after the loop, as recycle does not touch it.
     */
    private void recycleAllCells() {
        for (Map.Entry<View, int[]> entry : mCells.entrySet()) {
            recycle(entry.getKey(), entry.getValue()[2]);
        }
        mCells.clear();
    }

    /**
     * Unlike recycleAllCells the pools are emptied too, so no view survives for a later adapter.
     */
    private void removeAllCells() {
        for (View view : mCells.keySet()) {
            removeViewInLayout(view);
        }
        mCells.clear();
        mRecycled.clear();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Marks the subcategory in view checked and the one marked before unchecked, and checks its
     * category's button. The column in view is the pinned one, or else the column at the left
     * edge, or the next one once less than half of it is left.
     */
    private void markColumnInView() {
        // Limited by both the subcategories and the adapter's columns, so column is a valid index
        // into mSubCategories and mColumnLefts.
        int columns = Math.min(mSubCategories.size(), mColumnLefts.length - 1);
        if (columns <= 0) {
            return;
        }
        int column;
        int category;
        if (mPinnedColumn >= 0) {
            // A pinned column past the end is held to the last one.
            column = Math.min(mPinnedColumn, columns - 1);
            // A chosen category overrides categoryOfColumn, so the tapped button stays checked.
            category = mPinnedCategory >= 0 ? mPinnedCategory : categoryOfColumn(column);
        } else {
            column = indexAt(mColumnLefts, mScrollX);
            // Moves to the next column once less than half of the current one shows. With lefts
            // {0, 100, 180, 300}, scroll 60 leaves 40 of column 0 and 80 < 100, so column 1;
            // scroll 40 leaves 60, and 120 is not below 100, so column 0 stays.
            if (column < columns - 1
                    && 2 * (mColumnLefts[column + 1] - mScrollX)
                    < mColumnLefts[column + 1] - mColumnLefts[column]) {
                column++;
            }
            column = Math.min(column, columns - 1);
            category = categoryOfColumn(column);
        }

        SubCategory subCategory = mSubCategories.get(column);
        // setChecked runs only when the column's subcategory changes, not on every scroll step.
        if (subCategory != mMarkedSubCategory) {
            if (mMarkedSubCategory != null) {
                mMarkedSubCategory.setChecked(false);
            }
            subCategory.setChecked(true);
            mMarkedSubCategory = subCategory;
        }
        checkCategoryButton(category);
    }

    /**
     * Returns the last category whose first column is at or before column: with {0, 3}, column 2
     * gives 0 and column 3 gives 1. An empty category shares its first column with the next one,
     * and the later one wins; no categories gives 0.
     */
    private int categoryOfColumn(int column) {
        int category = 0;
        for (int i = 0; i < mCategoryFirstColumns.length; i++) {
            if (mCategoryFirstColumns[i] <= column) {
                category = i;
            }
        }
        return category;
    }

    private void checkCategoryButton(int index) {
        // Repeated marks during a scroll change nothing, so the bar's smooth scroll is not
        // restarted, and an index with no button is ignored.
        if (index == mCheckedCategory || index < 0 || index >= mCategoryButtons.size()) {
            return;
        }
        mCheckedCategory = index;
        for (int i = 0; i < mCategoryButtons.size(); i++) {
            mCategoryButtons.get(i).setChecked(i == index);
        }
        RadioButton button = mCategoryButtons.get(index);
        // Centres the button in the bar once buttons have a width: left 400 and width 100 in a bar
        // 300 wide scroll the bar to 300.
        if (mBar != null && button.getWidth() > 0) {
            mBar.smoothScrollTo(button.getLeft() - (mBar.getWidth() - button.getWidth()) / 2, 0);
        }
    }

    /**
     * Body cells are clipped to the body, header row cells to the header row and header column
     * cells to the header column, so nothing scrolls over the fixed parts.
     */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Views that are not cells, such as the bar, are drawn without a clip.
        int[] cell = mCells.get(child);
        if (cell == null) {
            return super.drawChild(canvas, child, drawingTime);
        }
        int bodyTop = mBarHeight + mHeaderHeight;
        canvas.save();
        // The corner cell (-1, -1) matches none of these branches and is drawn unclipped, as it
        // never scrolls.
        if (cell[0] >= 0 && cell[1] >= 0) {
            canvas.clipRect(mHeaderWidth, bodyTop, getWidth(), getHeight());
        } else if (cell[1] >= 0) {
            canvas.clipRect(mHeaderWidth, mBarHeight, getWidth(), bodyTop);
        } else if (cell[0] >= 0) {
            canvas.clipRect(0, bodyTop, mHeaderWidth, getHeight());
        }
        boolean more = super.drawChild(canvas, child, drawingTime);
        canvas.restore();
        return more;
    }

    @Override
    public void computeScroll() {
        // True while a fling runs; invalidate asks for the next frame, which calls computeScroll
        // again.
        if (mScroller.computeScrollOffset()) {
            scrollTableTo(mScroller.getCurrX(), mScroller.getCurrY());
            invalidate();
        }
    }

    /**
     * Takes the gesture from the cells once it has moved further than the touch slop, so a drag
     * that starts on a cell scrolls instead of tapping it. Gestures that start on the category bar
     * are left to the bar.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Touches above mBarHeight belong to the bar for the whole gesture.
                mTouchInBar = ev.getY() < mBarHeight;
                if (mTouchInBar) {
                    return false;
                }
                trackVelocity(ev);
                mLastX = ev.getX();
                mLastY = ev.getY();
                // A touch during a fling stops it and belongs to the table.
                mDragging = !mScroller.isFinished();
                mScroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTouchInBar) {
                    return false;
                }
                trackVelocity(ev);
                startDragIfMoved(ev.getX(), ev.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A gesture that a cell kept to itself ends here, which releases the velocity
                // tracker.
                if (!mTouchInBar) {
                    endDrag();
                }
                return false;
        }
        // Returning true takes the gesture from the cell that got the down event; Android sends
        // that cell ACTION_CANCEL and later events go to onTouchEvent.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Bar gestures are refused here as well, as onInterceptTouchEvent let them pass.
        if (mTouchInBar) {
            return false;
        }
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.forceFinished(true);
                mLastX = ev.getX();
                mLastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float x = ev.getX();
                float y = ev.getY();
                startDragIfMoved(x, y);
                if (mDragging) {
                    // The table moves against the finger: a finger moving 20 pixels left raises
                    // mScrollX by 20, and scrollTableTo clamps the result.
                    scrollTableBy((int) (mLastX - x), (int) (mLastY - y));
                    mLastX = x;
                    mLastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging && mVelocityTracker != null) {
                    // Velocity in pixels per second, capped at the maximum fling velocity.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    int velocityX = (int) mVelocityTracker.getXVelocity();
                    int velocityY = (int) mVelocityTracker.getYVelocity();
                    if (Math.abs(velocityX) > mMinFlingVelocity
                            || Math.abs(velocityY) > mMinFlingVelocity) {
                        // Velocities are negated as in dragging, and the fling is held to
                        // 0..maxScrollX and 0..maxScrollY.
                        mScroller.fling(mScrollX, mScrollY, -velocityX, -velocityY, 0,
                                maxScrollX(), 0, maxScrollY());
                        invalidate();
                    }
                }
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        // Consuming every event keeps the rest of the gesture coming here.
        return true;
    }

    private void startDragIfMoved(float x, float y) {
        // A drag starts when either axis exceeds the slop; the last position is reset to here so
        // the slop distance is not applied as a jump.
        if (!mDragging && (Math.abs(x - mLastX) > mTouchSlop || Math.abs(y - mLastY) > mTouchSlop)) {
            mDragging = true;
            // The user's own scrolling decides the column in view again.
            mPinnedColumn = -1;
            mPinnedCategory = -1;
            mLastX = x;
            mLastY = y;
            if (getParent() != null) {
                // Keeps an enclosing scrolling parent from taking over the gesture once the table
                // drags.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    private void trackVelocity(MotionEvent ev) {
        // Obtained at the first event of a gesture and released in endDrag.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void endDrag() {
        mDragging = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
