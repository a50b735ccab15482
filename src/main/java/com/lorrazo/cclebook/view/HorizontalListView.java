/*
 * Lays adapter items out left to right and scrolls them by a pixel offset. Touches go to a
 * GestureDetector that moves mNextX (drag), starts the Scroller (fling) or clicks the child under
 * a tap, and each of these requests a layout. onLayout does the real work: it takes the Scroller's
 * position, clamps the offset to the row, and measures just enough items to cover the view. It
 * then recycles children that left the visible range and fetches from the adapter the ones that
 * entered it, reusing recycled views. Widths are cached per position in mWidths and cleared when
 * the data changes.
 */
package com.lorrazo.cclebook.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * A list that lays its items out in one row and scrolls sideways (drag, fling, scrollTo). Items
 * are measured at most as wide and as high as the list, and recycled as they leave the view.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    ListAdapter mAdapter;
    /** Adapter position of the first child. */
    int mFirstPosition = 0;
    /**
     * Offset of the last layout. mNextX is the offset wanted next: drags, flings and scrollTo move
     * it, and onLayout clamps it to the row before copying it here.
     */
    int mCurrentX;
    int mNextX;
    /** Measured widths of the items from position 0 on, as far as they have been needed. */
    ArrayList<Integer> mWidths = new ArrayList<Integer>();
    Scroller mScroller;
    GestureDetector mGesture;
    /**
     * Holds views taken off the row or used only for measuring. poll() returns null when it is
     * empty, so the adapter then builds a new view.
     */
    LinkedList<View> mRecycled = new LinkedList<View>();
    boolean mDataChanged = false;

    private DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Only sets a flag. The next onLayout drops the cached widths and children but keeps
            // the scroll offset.
            mDataChanged = true;
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            // Unlike onChanged, an invalidated data set returns the row to its start.
            reset();
            invalidate();
            requestLayout();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Only a mostly horizontal drag stops the parent from taking the rest of the
                // gesture, so vertical drags can still reach an enclosing scroller.
                if (getParent() != null && Math.abs(distanceX) > Math.abs(distanceY)) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // distanceX is the previous x minus the current x. Moving the finger left
                // therefore adds to the offset and shows items further right.
                mNextX += (int) distanceX;
                requestLayout();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The velocity is negated for the same reason. The upper bound is open because
                // onLayout clamps the offset once the end of the row has been measured.
                mScroller.fling(mNextX, 0, (int) -velocityX, 0, 0, Integer.MAX_VALUE, 0, 0);
                requestLayout();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Rect rect = new Rect();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains((int) e.getX(), (int) e.getY())) {
                        // Children sit in adapter order, so the child index plus mFirstPosition
                        // gives the item's position.
                        int position = mFirstPosition + i;
                        performItemClick(child, position, mAdapter.getItemId(position));
                        break;
                    }
                }
                return true;
            }
        });
    }

    private void reset() {
        mFirstPosition = 0;
        mCurrentX = 0;
        mNextX = 0;
        mWidths.clear();
        removeAllViewsInLayout();
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        reset();
        // Views built by the previous adapter are not handed to the new one as convertView.
        mRecycled.clear();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    /** Scrolls smoothly so that x pixels of the row lie left of the view. */
    public void scrollTo(int x) {
        mScroller.startScroll(mNextX, 0, x - mNextX, 0);
        requestLayout();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children get the event first. The detector then sees every event, even ones a child
        // consumed, so a drag over a clickable item still scrolls.
        boolean handled = super.dispatchTouchEvent(ev);
        return mGesture.onTouchEvent(ev) || handled;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null) {
            return;
        }
        if (mDataChanged) {
            mWidths.clear();
            removeAllViewsInLayout();
            mDataChanged = false;
        }
        // While a fling or scrollTo runs, each layout pass takes the Scroller's current position.
        if (mScroller.computeScrollOffset()) {
            mNextX = mScroller.getCurrX();
        }
        int width = getWidth();
        int total = measureUpTo(mNextX + width);
        // The end clamp applies only once every width is known; before that, total may cover only
        // the part measured so far. If the row is narrower than the view, this gives a negative
        // offset, which the next check turns into 0. For example, widths 100 and 100 in a 300 px
        // view give 200 - 300 = -100, then 0.
        if (mWidths.size() == mAdapter.getCount() && mNextX > total - width) {
            mNextX = total - width;
            mScroller.forceFinished(true);
        }
        if (mNextX < 0) {
            mNextX = 0;
            mScroller.forceFinished(true);
        }
        mCurrentX = mNextX;

        // the positions that show between mCurrentX and mCurrentX + width
        int first = 0;
        int x = 0;
        // Stops at the first item whose right edge passes mCurrentX; the size - 1 bound keeps
        // first a valid index. With widths 100, 100, 100, mCurrentX 150 and a 120 px view, first
        // becomes 1 with firstLeft 100. The loop below then takes last to 2, since 200 < 270.
        while (first < mWidths.size() - 1 && x + mWidths.get(first) <= mCurrentX) {
            x += mWidths.get(first);
            first++;
        }
        int firstLeft = x;
        int last = first;
        x += mWidths.isEmpty() ? 0 : mWidths.get(first);
        while (last < mWidths.size() - 1 && x < mCurrentX + width) {
            last++;
            x += mWidths.get(last);
        }
        // With no items, last is -1, so the loops below remove every child and add none.
        if (mWidths.isEmpty()) {
            last = -1;
        }

        // Drops children from the left while the first one lies outside first..last. If the whole
        // old range is gone, this empties the row.
        while (getChildCount() > 0 && (mFirstPosition < first || mFirstPosition > last)) {
            recycle(0);
            mFirstPosition++;
        }
        while (getChildCount() > 0 && mFirstPosition + getChildCount() - 1 > last) {
            recycle(getChildCount() - 1);
        }
        // An empty row restarts at first, so the loop below appends the whole range.
        if (getChildCount() == 0) {
            mFirstPosition = first;
        }
        // Index 0 prepends the items that scrolled in on the left, and the next loop appends those
        // on the right. Each uses a recycled view when one is available.
        while (mFirstPosition > first) {
            mFirstPosition--;
            addAndMeasureChild(mAdapter.getView(mFirstPosition, mRecycled.poll(), this), 0);
        }
        for (int p = mFirstPosition + getChildCount(); p <= last; p++) {
            addAndMeasureChild(mAdapter.getView(p, mRecycled.poll(), this), -1);
        }

        // Starts left of 0 when the first item is partly scrolled off: -50 in the example above.
        // Widths come from mWidths, so the positions match what the range search assumed.
        int childLeft = firstLeft - mCurrentX;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childWidth = mWidths.get(mFirstPosition + i);
            child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
            childLeft += childWidth;
        }

        // An unfinished Scroller means the animation goes on, so another layout pass is asked for
        // after this one.
        if (!mScroller.isFinished()) {
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    /** Measures items until their widths add up to at least x (or all are measured); returns the sum. */
    private int measureUpTo(int x) {
        int total = 0;
        for (int w : mWidths) {
            total += w;
        }
        // Measures position mWidths.size() next, so widths stay in position order. Each view goes
        // back to the pool, since it is only used for its size. Returns less than x when every
        // item has been measured.
        while (total < x && mWidths.size() < mAdapter.getCount()) {
            View child = mAdapter.getView(mWidths.size(), mRecycled.poll(), this);
            measure(child);
            mWidths.add(child.getMeasuredWidth());
            total += child.getMeasuredWidth();
            mRecycled.offer(child);
        }
        return total;
    }

    private void measure(View child) {
        // AT_MOST keeps an item no wider and no higher than the list.
        child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
    }

    private void recycle(int index) {
        View child = getChildAt(index);
        removeViewInLayout(child);
        mRecycled.offer(child);
    }

    private void addAndMeasureChild(View child, int viewPos) {
        LayoutParams params = child.getLayoutParams();
        // Items without params fill the list's height and wrap their width.
        if (params == null) {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        }
        // The in-layout add with true does not request another layout while onLayout is running.
        addViewInLayout(child, viewPos, params, true);
        measure(child);
    }
}
