package com.lorrazo.cclebook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.bravedor.cclebook.R;

/**
 * GridView with pull-down refresh. A grid has no list headers, so the header (layout grid_head)
 * is handed out by getView() for the host to place above the grid; pulling the grid down while
 * it is at its top opens that header. States (PullHeader): 0 release to refresh, 1 pull to refresh,
 * 2 refreshing, 3 done.
 */
public class PullToRefreshGridView extends GridView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    PullHeader mHeader;
    OnRefreshListener mRefreshListener;

    public PullToRefreshGridView(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mHeader = new PullHeader(context, R.layout.grid_head, R.string.refresh_down_text, R.string.refresh_release_text);
    }

    /** The pull header, to be added above the grid by its host. */
    public View getView() {
        return mHeader.mView;
    }

    public void setonRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
    }

    public int getPullSTate() {
        return mHeader.mState;
    }

    /** Shows the refreshing header and starts the load. */
    public void startRefresh() {
        mHeader.setState(PullHeader.REFRESHING);
        if (mRefreshListener != null) {
            mRefreshListener.onRefresh();
        }
    }

    public void onRefreshComplete() {
        mHeader.complete();
    }

    private boolean isAtTop() {
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    /** Watches every touch, whether or not a cell takes it, to follow the pull. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mHeader.onTouch(ev.getAction(), (int) ev.getRawY(), isAtTop())) {
            startRefresh();
        }
        return super.dispatchTouchEvent(ev);
    }
}
