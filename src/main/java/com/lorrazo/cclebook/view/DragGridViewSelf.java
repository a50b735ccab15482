package com.lorrazo.cclebook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The main shelf grid: pull to refresh, and a long press that puts the DragGridSelfAdapter into
 * edit mode and picks the book up; letting it go over another cell hands both positions to
 * reorderItems (book on book makes a folder, book on folder adds it).
 * getState(): 0 idle, 1 long press pending, 2 dragging, 3 dropped (until the next layout, so
 * that the cells are built afresh for the changed data).
 */
public class DragGridViewSelf extends PullToRefreshGridView {

    int mState = 0;

    DragGridView.DragController mDrag = new DragGridView.DragController(this) {
        @Override
        boolean canStart() {
            return getPullSTate() == DONE && getAdapter() instanceof DragGridSelfAdapter;
        }

        @Override
        void onStart(int position) {
            mState = 2;
            ((DragGridSelfAdapter) getAdapter()).setIsEditor(true);
        }

        @Override
        void onDrop(int from, int x, int y) {
            mState = 3;
            int to = pointToPosition(x, y);
            if (to != INVALID_POSITION && to != from) {
                ((DragGridSelfAdapter) getAdapter()).reorderItems(from, to);
            }
            requestLayout();
        }
    };

    public DragGridViewSelf(Context context) {
        super(context);
    }

    public DragGridViewSelf(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getState() {
        return mState;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mDrag.onTouch(ev)) {
            return true;
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mState = 1;
        } else if (mState == 1 && ev.getAction() != MotionEvent.ACTION_MOVE) {
            mState = 0;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        if (mState == 3) {
            mState = 0;
        }
    }

    /** Drops any drag in progress without moving anything. */
    public void removeDragImage() {
        mDrag.stop();
        if (mState != 3) {
            mState = 0;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeDragImage();
        super.onDetachedFromWindow();
    }
}
