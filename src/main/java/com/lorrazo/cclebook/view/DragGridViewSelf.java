package com.lorrazo.cclebook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The main shelf grid: pull to refresh, and a long press that puts the DragGridSelfAdapter into
 * edit mode and picks the book up; letting it go over another cell hands both positions to
 * reorderItems (book on book makes a folder, book on folder adds it).
 * getState(): 1 long press pending, 2 dragging, else 3 (the adapter rebinds its cells only
 * outside a press or drag).
 */
public class DragGridViewSelf extends PullToRefreshGridView {

    DragGridView.DragController mDrag = new DragGridView.DragController(this) {
        @Override
        boolean canStart() {
            return getPullSTate() == PullHeader.DONE && getAdapter() instanceof DragGridSelfAdapter;
        }

        @Override
        void onStart(int position) {
            ((DragGridSelfAdapter) getAdapter()).setIsEditor(true);
        }

        @Override
        void onDrop(int from, int x, int y) {
            int to = pointToPosition(x, y);
            if (to != INVALID_POSITION && to != from) {
                ((DragGridSelfAdapter) getAdapter()).reorderItems(from, to);
            } else {
                ((DragGridSelfAdapter) getAdapter()).notifyDataSetChanged();
            }
        }
    };

    public DragGridViewSelf(Context context) {
        super(context);
    }

    public DragGridViewSelf(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getState() {
        return mDrag.mDragging ? 2 : mDrag.mPressed ? 1 : 3;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return mDrag.onTouch(ev) || super.dispatchTouchEvent(ev);
    }

    /** Drops any drag in progress without moving anything. */
    public void removeDragImage() {
        mDrag.stop();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeDragImage();
        super.onDetachedFromWindow();
    }
}
