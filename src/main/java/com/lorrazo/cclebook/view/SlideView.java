package com.lorrazo.cclebook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.bravedor.cclebook.R;

/**
 * Sliding side menu. The child with id layout_menu (else the first child) is the menu, laid out
 * left of the screen at its own layout_width (four fifths of the width when that is not a fixed
 * size); every other child is content, filling the view. openMenu() slides the content right to
 * show the menu, closeMenu() slides it back. While the menu is open a touch on the content closes
 * it; while it is closed, touches go straight to the content.
 */
public class SlideView extends ViewGroup {

    Scroller mScroller;
    int mMenuWidth;
    boolean mIsOpen = false;

    public SlideView(Context context) {
        this(context, null);
    }

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
    }

    View getMenu() {
        View menu = findViewById(R.id.layout_menu);
        if (menu == null || menu.getParent() != this) {
            menu = getChildAt(0);
        }
        return menu;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        View menu = getMenu();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childWidth = width;
            if (child == menu) {
                LayoutParams lp = child.getLayoutParams();
                childWidth = lp != null && lp.width > 0 ? Math.min(lp.width, width) : width * 4 / 5;
                mMenuWidth = childWidth;
            }
            child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View menu = getMenu();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == menu) {
                child.layout(-mMenuWidth, 0, 0, child.getMeasuredHeight());
            } else {
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            }
        }
        if (mScroller.isFinished()) {
            scrollTo(mIsOpen ? -mMenuWidth : 0, 0);
        }
    }

    public void openMenu() {
        mIsOpen = true;
        smoothTo(-mMenuWidth);
    }

    public void closeMenu() {
        mIsOpen = false;
        smoothTo(0);
    }

    private void smoothTo(int x) {
        mScroller.forceFinished(true);
        mScroller.startScroll(getScrollX(), 0, x - getScrollX(), 0, 250);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            postInvalidate();
        }
    }

    /** With the menu open, a touch right of the menu belongs to this view and closes the menu. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mIsOpen && ev.getAction() == MotionEvent.ACTION_DOWN && ev.getX() > mMenuWidth;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mIsOpen && ev.getAction() == MotionEvent.ACTION_UP) {
            closeMenu();
        }
        return mIsOpen;
    }
}
