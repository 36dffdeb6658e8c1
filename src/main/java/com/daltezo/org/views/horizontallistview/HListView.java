/*
 * Shows a ListAdapter as a horizontal row that scrolls with drags and flings. setAdapter and the
 * data observer both lead to fillItems, which rebuilds every child in adapter order. onMeasure and
 * onLayout then size the children and place them with divider gaps, and dispatchDraw paints the
 * dividers into those gaps. onLayout records the content width, which every scroll, drag or fling
 * is clamped to. The touch handlers share mLastX, mDragging and the velocity tracker across one
 * gesture.
 */
package com.daltezo.org.views.horizontallistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontally scrolling row of a ListAdapter's item views, laid side by side from the left with
 * a divider between neighbours. The header divider goes before the first item and the footer
 * divider after the last one. A tap on an item is reported as
 * onItemClick(this, itemView, position, adapter.getItemId(position)); a drag scrolls the row. The
 * row is rebuilt whenever the adapter reports a data change.
 * <p>
 * The child at index i always shows adapter position i.
 */
public class HListView extends AdapterView<ListAdapter> {

    /**
     * Observed only while set: setAdapter unregisters the old adapter before registering the new
     * one, so a replaced adapter can no longer trigger rebuilds.
     */
    private ListAdapter mAdapter;
    /**
     * A change and an invalidation are handled alike: the whole row is rebuilt, with no partial
     * update.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillItems();
        }

        @Override
        public void onInvalidated() {
            fillItems();
        }
    };
    /** View type of the item at each child index, so a child is only reused for the same type. */
    private final List<Integer> mItemTypes = new ArrayList<Integer>();

    /**
     * Drawn only when not null; with no drawable, the gaps are zero wide as well.
     */
    private Drawable mDivider;
    /**
     * Pixel width of each divider gap; it is set from the drawable and can be overridden
     * afterwards.
     */
    private int mDividerWidth;
    private boolean mHeaderDividersEnabled = true;
    private boolean mFooterDividersEnabled = true;

    /**
     * Right edge of the last item, plus the footer gap and the right padding. It is written by
     * onLayout and stays 0 until the first layout, so any scroll before then is clamped to 0.
     */
    private int mContentWidth;

    /**
     * Drives flings; computeScroll pulls its current position on each frame.
     */
    private final OverScroller mScroller;
    /**
     * Obtained on the first event of a gesture and recycled in endDrag on up or cancel.
     */
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    /**
     * X of the last event the scroll was applied from, or of the down event until dragging starts.
     */
    private float mLastX;
    /**
     * Set once the finger has moved past the touch slop, or at a down during a fling. It makes
     * onInterceptTouchEvent take the gesture from the items.
     */
    private boolean mDragging;

    private final OnClickListener mItemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Works because child index equals adapter position; a view that is no longer a child
            // gives -1 and is skipped by the range check.
            int position = indexOfChild(v);
            if (mAdapter != null && position >= 0 && position < mAdapter.getCount()) {
                performItemClick(v, position, mAdapter.getItemId(position));
            }
        }
    };

    public HListView(Context context) {
        this(context, null);
    }

    /**
     * The slop and fling limits come from ViewConfiguration and are already scaled to the display
     * density.
     */
    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        // Stops any running fling and returns to the left edge, so the new adapter's row starts at
        // its first item.
        mScroller.forceFinished(true);
        scrollTo(0, 0);
        fillItems();
    }

    /**
     * The drawable between two items; its intrinsic width is used until setDividerWidth is called.
     */
    public void setDivider(Drawable divider) {
        mDivider = divider;
        // A drawable with no intrinsic width reports -1, which becomes 0 here.
        mDividerWidth = divider != null ? Math.max(0, divider.getIntrinsicWidth()) : 0;
        requestLayout();
        invalidate();
    }

    public void setDividerWidth(int dividerWidth) {
        mDividerWidth = dividerWidth;
        requestLayout();
        invalidate();
    }

    /** Whether a divider is drawn before the first item. */
    public void setHeaderDividersEnabled(boolean headerDividersEnabled) {
        mHeaderDividersEnabled = headerDividersEnabled;
        requestLayout();
        invalidate();
    }

    /** Whether a divider is drawn after the last item. */
    public void setFooterDividersEnabled(boolean footerDividersEnabled) {
        mFooterDividersEnabled = footerDividersEnabled;
        requestLayout();
        invalidate();
    }

    /**
     * Rebinds every adapter position, handing each the old child at the same index as convertView
     * when it had the same view type.
     */
    private void fillItems() {
        // The children and their types are copied first, because removeAllViewsInLayout empties
        // the child list they are read from.
        List<View> oldViews = new ArrayList<View>();
        for (int i = 0; i < getChildCount(); i++) {
            oldViews.add(getChildAt(i));
        }
        List<Integer> oldTypes = new ArrayList<Integer>(mItemTypes);
        removeAllViewsInLayout();
        mItemTypes.clear();

        int count = mAdapter != null ? mAdapter.getCount() : 0;
        for (int i = 0; i < count; i++) {
            int type = mAdapter.getItemViewType(i);
            // Reuse is by index: if old child 2 had type 1 and position 2 now has type 0, the
            // adapter gets null and must make a new view.
            View convertView = (i < oldViews.size() && oldTypes.get(i) == type) ? oldViews.get(i)
                    : null;
            View child = mAdapter.getView(i, convertView, this);
            // An adapter's own params are kept; otherwise the item wraps its width and fills the
            // height.
            LayoutParams params = child.getLayoutParams();
            if (params == null) {
                params = generateDefaultLayoutParams();
            }
            // Every child gets the row's click listener, which replaces any click listener the
            // adapter set on that view.
            child.setOnClickListener(mItemClickListener);
            // Added without a layout request per child; a single requestLayout follows the loop.
            addViewInLayout(child, -1, params, true);
            // Keeps mItemTypes in step with the children, one entry per index.
            mItemTypes.add(type);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Gaps count only while a drawable is set, so setDividerWidth alone reserves no space.
     */
    private int dividerWidth() {
        return mDivider != null ? mDividerWidth : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int childrenHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each child is measured against the parent's height spec minus padding, following its
            // own height param.
            measureItem(child, getChildMeasureSpec(heightMeasureSpec, verticalPadding,
                    child.getLayoutParams().height));
            childrenHeight = Math.max(childrenHeight, child.getMeasuredHeight());
        }

        int height;
        if (heightMode == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            // Tallest child plus padding, but not below the minimum height, and capped at the
            // AT_MOST size.
            height = Math.max(childrenHeight + verticalPadding, getSuggestedMinimumHeight());
            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            // Items that fill the height are measured again against the height now known.
            int exactHeight = MeasureSpec.makeMeasureSpec(Math.max(0, height - verticalPadding),
                    MeasureSpec.EXACTLY);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getLayoutParams().height == LayoutParams.MATCH_PARENT) {
                    measureItem(child, exactHeight);
                }
            }
        }

        // The width comes from the parent's spec alone, not from the items' total; under
        // UNSPECIFIED it is the suggested minimum width. Content wider than this is reached by
        // scrolling.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    private void measureItem(View child, int heightSpec) {
        // A fixed width is kept exactly; WRAP_CONTENT and MATCH_PARENT both get an unspecified
        // width, so the item takes its own preferred width.
        int width = child.getLayoutParams().width;
        int widthSpec = width >= 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(widthSpec, heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Example with no padding, 2 px dividers and two items 100 wide: the header gap puts item
        // 0 at 2..102, item 1 goes at 104..204, and the footer gap makes the content width 206.
        int dividerWidth = dividerWidth();
        int top = getPaddingTop();
        int x = getPaddingLeft();
        int count = getChildCount();
        // An empty row gets no header gap, so its content width is just the padding.
        if (count > 0 && mHeaderDividersEnabled) {
            x += dividerWidth;
        }
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            child.layout(x, top, x + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
            // A gap follows every item but the last; the last gets one only when footer dividers
            // are on.
            if (i < count - 1 || mFooterDividersEnabled) {
                x += dividerWidth;
            }
        }
        // Read by getMaxScrollX, so this layout pass decides how far the row can scroll.
        mContentWidth = x + getPaddingRight();
        // The content may have shrunk below the current scroll position.
        scrollTo(getScrollX(), 0);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Dividers are drawn after the children, into the gaps onLayout left to the left of each
        // child.
        int dividerWidth = dividerWidth();
        int count = getChildCount();
        if (dividerWidth <= 0 || count == 0) {
            return;
        }
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // Item 0's gap exists only when header dividers are on, matching onLayout.
            if (i > 0 || mHeaderDividersEnabled) {
                mDivider.setBounds(child.getLeft() - dividerWidth, top, child.getLeft(), bottom);
                mDivider.draw(canvas);
            }
        }
        if (mFooterDividersEnabled) {
            // The footer divider sits right after the last child, in the gap onLayout added for
            // it.
            int right = getChildAt(count - 1).getRight();
            mDivider.setBounds(right, top, right + dividerWidth, bottom);
            mDivider.draw(canvas);
        }
    }

    /**
     * Content 206 wide in a view 150 wide allows scrolling from 0 to 56; content narrower than the
     * view allows none.
     */
    private int getMaxScrollX() {
        return Math.max(0, mContentWidth - getWidth());
    }

    /** Keeps the row within its content: x is clamped to 0 .. content width - view width. */
    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(Math.max(0, Math.min(x, getMaxScrollX())), 0);
    }

    @Override
    public void computeScroll() {
        // While a fling runs, each frame moves to the scroller's position and asks for another
        // frame, until the scroller finishes.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            invalidate();
        }
    }

    @Override
    protected int computeHorizontalScrollRange() {
        // Range, extent and offset feed the standard scrollbar; the range is never less than the
        // view width.
        return Math.max(mContentWidth, getWidth());
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        return getWidth();
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return getScrollX();
    }

    /**
     * Takes the gesture from the items once it has moved further than the touch slop, so a drag
     * that starts on an item scrolls instead of tapping it.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Velocity is tracked while intercepting too, so a fling after the row takes the gesture
        // includes the early moves.
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = ev.getX();
                // A touch during a fling stops it and belongs to the row.
                mDragging = !mScroller.isFinished();
                mScroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfMoved(ev.getX());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        // Returning true cancels the touch on the child item and sends the rest of the gesture to
        // onTouchEvent.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            // Reached when no item took the down; returning true keeps the rest of the gesture
            // coming here.
            case MotionEvent.ACTION_DOWN:
                mScroller.forceFinished(true);
                mLastX = ev.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                float x = ev.getX();
                startDragIfMoved(x);
                if (mDragging) {
                    // The finger's movement is reversed into scroll: going from x 300 to 280
                    // scrolls by +20, so the content follows the finger leftwards.
                    scrollBy((int) (mLastX - x), 0);
                    mLastX = x;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging && mVelocityTracker != null) {
                    // The velocity is in pixels per second, capped at the maximum fling speed.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    int velocity = (int) mVelocityTracker.getXVelocity();
                    if (Math.abs(velocity) > mMinFlingVelocity) {
                        // The velocity is negated because a rightward swipe must lower scrollX;
                        // the fling is bounded to 0 through the maximum scroll.
                        mScroller.fling(getScrollX(), 0, -velocity, 0, 0, getMaxScrollX(), 0, 0);
                        invalidate();
                    }
                }
                endDrag();
                return true;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                return true;
        }
        return true;
    }

    private void startDragIfMoved(float x) {
        // Movement within the slop counts as a tap, which the item's click listener handles.
        if (!mDragging && Math.abs(x - mLastX) > mTouchSlop) {
            mDragging = true;
            // Resetting mLastX here keeps the slop distance from being applied as a sudden jump.
            mLastX = x;
            if (getParent() != null) {
                // Stops ancestors, for example a vertical scroller, from taking the rest of a
                // horizontal drag.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    /**
     * Runs on every up and cancel, so a tracker never outlives its gesture and the next gesture
     * starts undragged.
     */
    private void endDrag() {
        mDragging = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
