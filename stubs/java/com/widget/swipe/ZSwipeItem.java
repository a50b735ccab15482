/*
 * Stand-in for the local widget library's swipe package (com.widget.swipe), which is not served:
 * a swipeable row. Its first child is the hidden view (e.g. a delete button), its second the
 * surface; its BaseSwipeAdapter remembers which position is open. Dragging sideways from the drag edge opens the hidden view; past half its width the
 * row snaps open, else shut. A tap opens nothing: it shuts an open row, or else is passed on as
 * an item click of the enclosing list.
 */
package com.widget.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class ZSwipeItem extends FrameLayout {

    BaseSwipeAdapter mAdapter;
    int mPosition;
    boolean mOpen;
    Scroller mScroller;
    int mSlop;
    /** Left edge of the surface: 0 when shut, minus the hidden width when open. */
    int mOffset;
    int mDownX, mDownY, mLastX;
    boolean mDragging;

    public ZSwipeItem(Context context) {
        this(context, null);
    }

    public ZSwipeItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** The hidden view is always pulled out beside the surface (the one mode the app sets). */
    public void setShowMode(ShowMode mode) {
    }

    /** The hidden view always comes in from the right (the one edge the app sets). */
    public void setDragEdge(DragEdge edge) {
    }

    public boolean isOpen() {
        return mOpen;
    }

    int openOffset() {
        return getChildCount() < 2 ? 0 : -getChildAt(0).getMeasuredWidth();
    }

    /** Shows the row for an adapter position, open only if that position is the adapter's open one. */
    void bind(BaseSwipeAdapter adapter, int position) {
        mAdapter = adapter;
        mPosition = position;
        mDragging = false;
        mScroller.forceFinished(true);
        mOpen = position == adapter.mOpenPosition;
        mOffset = mOpen ? openOffset() : 0;
        place();
    }

    public void open() {
        if (mAdapter != null) {
            mAdapter.closeOthers(this);
            mAdapter.mOpenPosition = mPosition;
        }
        mOpen = true;
        smoothTo(openOffset());
    }

    public void close(boolean smooth) {
        if (mAdapter != null && mAdapter.mOpenPosition == mPosition) {
            mAdapter.mOpenPosition = -1;
        }
        mOpen = false;
        if (smooth) {
            smoothTo(0);
        } else {
            mScroller.forceFinished(true);
            mOffset = 0;
            place();
        }
    }

    private void smoothTo(int offset) {
        mScroller.forceFinished(true);
        mScroller.startScroll(mOffset, 0, offset - mOffset, 0, 200);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            mOffset = mScroller.getCurrX();
            place();
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getChildCount() >= 2) {
            View hidden = getChildAt(0);
            hidden.measure(MeasureSpec.makeMeasureSpec(hidden.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!mDragging && mScroller.isFinished()) {
            mOffset = mOpen ? openOffset() : 0;
        }
        place();
    }

    /** Puts the surface at mOffset and the hidden view beside it. */
    private void place() {
        if (getChildCount() < 2 || getWidth() == 0) {
            return;
        }
        View hidden = getChildAt(0);
        View surface = getChildAt(1);
        int w = getWidth();
        int h = getHeight();
        int hw = hidden.getMeasuredWidth();
        surface.layout(mOffset, 0, mOffset + w, h);
        hidden.layout(mOffset + w, 0, mOffset + w + hw, h);
    }

    private void dragBy(int dx) {
        int hw = Math.abs(openOffset());
        mOffset = Math.max(-hw, Math.min(0, mOffset + dx));
        place();
    }

    private boolean startDrag(MotionEvent ev) {
        int dx = (int) ev.getX() - mDownX;
        int dy = (int) ev.getY() - mDownY;
        if (!mDragging && Math.abs(dx) > mSlop && Math.abs(dx) > Math.abs(dy)) {
            mDragging = true;
            mLastX = (int) ev.getX();
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            if (mAdapter != null) {
                mAdapter.closeOthers(this);
            }
        }
        return mDragging;
    }

    /** A new touch: notes where it began and stops any snap in progress. */
    private void down(MotionEvent ev) {
        mDownX = (int) ev.getX();
        mDownY = (int) ev.getY();
        mDragging = false;
        mScroller.forceFinished(true);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            down(ev);
            return false;
        case MotionEvent.ACTION_MOVE:
            return startDrag(ev);
        default:
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            down(ev);
            return true;
        case MotionEvent.ACTION_MOVE:
            if (startDrag(ev)) {
                dragBy((int) ev.getX() - mLastX);
                mLastX = (int) ev.getX();
            }
            return true;
        case MotionEvent.ACTION_UP:
            if (!mDragging) {
                if (isOpen()) {
                    close(true);
                } else {
                    performAdapterItemClick();
                }
                return true;
            }
            settle();
            return true;
        case MotionEvent.ACTION_CANCEL:
            if (mDragging) {
                settle();
            }
            return true;
        default:
            return true;
        }
    }

    private void settle() {
        mDragging = false;
        if (Math.abs(mOffset) > Math.abs(openOffset()) / 2) {
            open();
        } else {
            close(true);
        }
    }

    /** Passes a tap on to the list holding this row, as a normal item click. */
    private void performAdapterItemClick() {
        View row = this;
        ViewParent parent = getParent();
        while (parent instanceof View && !(parent instanceof AdapterView)) {
            row = (View) parent;
            parent = parent.getParent();
        }
        if (parent instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) parent;
            int position = list.getPositionForView(row);
            if (position != AdapterView.INVALID_POSITION) {
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
            }
        }
    }
}
