/*
 * Stand-in for the local widget library's DragSortListView (com.widget.dslv, a drag-sort list
 * built on the app's pull-to-refresh list), which is not served. Pressing a row's visible drag
 * handle (attribute drag_handle_id, by default the view with id drag_handle) picks the row up; a
 * translucent copy follows the finger and, where it is let go, the DropListener gets
 * drop(from, to) in adapter positions (pull header not counted). The adapter does the reordering.
 */
package com.widget.dslv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bravedor.cclebook.R;
import com.lorrazo.cclebook.view.PullToRefreshListView;

public class DragSortListView extends PullToRefreshListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    DropListener mDropListener;
    int mHandleId;
    boolean mDragEnabled;
    int mFrom = INVALID_POSITION;
    BitmapDrawable mFloat;
    int mOffsetY;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DragSortListView);
        mHandleId = a.getResourceId(R.styleable.DragSortListView_drag_handle_id, R.id.drag_handle);
        mDragEnabled = a.getBoolean(R.styleable.DragSortListView_drag_enabled, true);
        a.recycle();
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    public void onRefreshComplete() {
        complete();
    }

    /** Returns the list position of the row whose drag handle is under (x, y), or INVALID_POSITION. */
    private int handleAt(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION || position < getHeaderViewsCount()
                || position >= getCount() - getFooterViewsCount()) {
            return INVALID_POSITION;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row == null ? null : row.findViewById(mHandleId);
        if (handle == null || !handle.isShown()) {
            return INVALID_POSITION;
        }
        Rect rect = new Rect();
        handle.getDrawingRect(rect);
        offsetDescendantRectToMyCoords(handle, rect);
        return rect.contains(x, y) ? position : INVALID_POSITION;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mDragEnabled && ev.getAction() == MotionEvent.ACTION_DOWN) {
            int position = handleAt((int) ev.getX(), (int) ev.getY());
            if (position != INVALID_POSITION) {
                View row = getChildAt(position - getFirstVisiblePosition());
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, row.getWidth()), Math.max(1, row.getHeight()),
                        Bitmap.Config.ARGB_8888);
                row.draw(new Canvas(bitmap));
                mFloat = new BitmapDrawable(getResources(), bitmap);
                mFloat.setAlpha(180);
                mOffsetY = (int) ev.getY() - row.getTop();
                mFrom = position;
                moveFloat((int) ev.getY());
                return true;
            }
        }
        return mFrom != INVALID_POSITION || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mFrom == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        int y = (int) ev.getY();
        switch (ev.getAction()) {
        case MotionEvent.ACTION_MOVE:
            moveFloat(y);
            int edge = getHeight() / 6;
            if (y < edge) {
                smoothScrollBy(-edge / 4, 50);
            } else if (y > getHeight() - edge) {
                smoothScrollBy(edge / 4, 50);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            int to = pointToPosition(getWidth() / 2, Math.max(0, Math.min(y, getHeight() - 1)));
            int first = getHeaderViewsCount();
            int last = getCount() - getFooterViewsCount() - 1;
            if (to == INVALID_POSITION) {
                to = y < 0 ? first : last;
            }
            to = Math.max(first, Math.min(to, last));
            int from = mFrom;
            mFrom = INVALID_POSITION;
            mFloat = null;
            invalidate();
            if (ev.getAction() == MotionEvent.ACTION_UP && to != from && mDropListener != null) {
                mDropListener.drop(from - first, to - first);
            }
            break;
        default:
            break;
        }
        return true;
    }

    private void moveFloat(int y) {
        int top = y - mOffsetY;
        mFloat.setBounds(0, top, mFloat.getBitmap().getWidth(), top + mFloat.getBitmap().getHeight());
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mFloat != null) {
            mFloat.draw(canvas);
        }
    }
}
