package com.lorrazo.cclebook.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridView;

import org.json.JSONException;

/**
 * Grid of an opened shelf folder. A long press puts its DragGridAdapter into edit mode and picks
 * the book up; dropping it outside the grid takes it out of the folder (removeItem).
 */
public class DragGridView extends GridView {

    DragController mDrag = new DragController(this) {
        @Override
        boolean canStart() {
            return getAdapter() instanceof DragGridAdapter;
        }

        @Override
        void onStart(int position) {
            ((DragGridAdapter) getAdapter()).setIsEditor(true);
        }

        @Override
        void onDrop(int from, int x, int y) {
            if (x < 0 || y < 0 || x > getWidth() || y > getHeight()) {
                try {
                    ((DragGridAdapter) getAdapter()).removeItem(from);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public DragGridView(Context context) {
        super(context);
    }

    public DragGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return mDrag.onTouch(ev) || super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        mDrag.stop();
        super.onDetachedFromWindow();
    }

    /**
     * Long-press drag for a grid: watches the grid's touches, picks up the cell under a long
     * press, lets a translucent copy of it follow the finger on the window's overlay, scrolls the
     * grid near its edges, and reports where it was let go.
     */
    abstract static class DragController implements Runnable {
        final GridView mGrid;
        final int mSlop;
        int mDownX, mDownY;
        int mPosition = INVALID_POSITION;
        boolean mPressed, mDragging;
        BitmapDrawable mShadow;
        ViewGroup mOverlayRoot;
        int mOffsetX, mOffsetY;

        DragController(GridView grid) {
            mGrid = grid;
            mSlop = ViewConfiguration.get(grid.getContext()).getScaledTouchSlop();
        }

        abstract boolean canStart();

        abstract void onStart(int position);

        /** x and y are in grid coordinates and may lie outside it. */
        abstract void onDrop(int from, int x, int y);

        /** Returns true when the event belongs to a drag and must not reach the grid. */
        boolean onTouch(MotionEvent ev) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = y;
                mPosition = mGrid.pointToPosition(x, y);
                if (mPosition != INVALID_POSITION && canStart()) {
                    mPressed = mGrid.postDelayed(this, ViewConfiguration.getLongPressTimeout());
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mDragging) {
                    moveShadow(x, y);
                    int edge = mGrid.getHeight() / 6;
                    if (y < edge) {
                        mGrid.smoothScrollBy(-mSlop * 2, 50);
                    } else if (y > mGrid.getHeight() - edge) {
                        mGrid.smoothScrollBy(mSlop * 2, 50);
                    }
                    return true;
                }
                if (Math.abs(x - mDownX) > mSlop || Math.abs(y - mDownY) > mSlop) {
                    mGrid.removeCallbacks(this);
                    mPressed = false;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mGrid.removeCallbacks(this);
                mPressed = false;
                if (mDragging) {
                    stop();
                    if (ev.getAction() == MotionEvent.ACTION_UP) {
                        onDrop(mPosition, x, y);
                    }
                    return true;
                }
                return false;
            default:
                return mDragging;
            }
        }

        /** The long press: cancels the cells' own touch handling and starts the drag. */
        @Override
        public void run() {
            mPressed = false;
            View cell = mGrid.getChildAt(mPosition - mGrid.getFirstVisiblePosition());
            if (cell == null || !canStart()) {
                return;
            }
            MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, mDownX, mDownY, 0);
            mGrid.dispatchTouchEvent(cancel);
            cancel.recycle();

            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, cell.getWidth()), Math.max(1, cell.getHeight()),
                    Bitmap.Config.ARGB_8888);
            cell.draw(new Canvas(bitmap));
            mShadow = new BitmapDrawable(mGrid.getResources(), bitmap);
            mShadow.setAlpha(180);
            mOffsetX = mDownX - cell.getLeft();
            mOffsetY = mDownY - cell.getTop();
            View root = mGrid.getRootView();
            mOverlayRoot = root instanceof ViewGroup ? (ViewGroup) root : mGrid;
            mOverlayRoot.getOverlay().add(mShadow);
            mDragging = true;
            moveShadow(mDownX, mDownY);
            onStart(mPosition);
        }

        void moveShadow(int x, int y) {
            int[] grid = new int[2];
            int[] root = new int[2];
            mGrid.getLocationInWindow(grid);
            mOverlayRoot.getLocationInWindow(root);
            int left = grid[0] - root[0] + x - mOffsetX;
            int top = grid[1] - root[1] + y - mOffsetY;
            Bitmap bitmap = mShadow.getBitmap();
            mShadow.setBounds(left, top, left + bitmap.getWidth(), top + bitmap.getHeight());
            mOverlayRoot.invalidate();
        }

        /** Ends any drag and takes the floating image away. */
        void stop() {
            mGrid.removeCallbacks(this);
            mPressed = false;
            if (mShadow != null) {
                mOverlayRoot.getOverlay().remove(mShadow);
                mOverlayRoot.invalidate();
                mShadow = null;
            }
            mDragging = false;
        }
    }
}
