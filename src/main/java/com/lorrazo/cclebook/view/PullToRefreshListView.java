/*
 * Drives the shared PullHeader from the list's own touch events and watches scrolling for the end
 * of the list. onScroll keeps the first visible position, so a pull only starts while position 0,
 * the header, is showing. A release past the release point calls startRefresh. When load-more is
 * on, the footer is added. Reaching the last row as scrolling stops, or tapping the footer, calls
 * onRemore once, until complete() or setRemoreable() clears the loading flag.
 */
package com.lorrazo.cclebook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravedor.cclebook.R;

/**
 * ListView with a pull-down refresh header (layout head, always list position 0) and an optional
 * "load more" footer. startRefresh() shows the header and calls onRefresh(); complete() hides it.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnRemoreListener {
        void onRemore();
    }

    PullHeader mHeader;
    TextView mFootView;
    int mFirstItemIndex;
    boolean mRemoreable;
    boolean mLoadingMore;
    OnRefreshListener mRefreshListener;
    OnRemoreListener mRemoreListener;
    OnScrollListener mScrollListener;

    public PullToRefreshListView(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mHeader = new PullHeader(context, R.layout.head, R.string.pull_to_refresh, R.string.release_to_refresh);
        // Added as not selectable and before any adapter items, so it stays at position 0.
        addHeaderView(mHeader.mView, null, false);

        mFootView = new TextView(context);
        mFootView.setText(R.string.refresh_more);
        mFootView.setGravity(android.view.Gravity.CENTER);
        // Converts 12 dp to pixels; density 2 gives 24.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        mFootView.setPadding(0, pad, 0, pad);
        mFootView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mFootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore();
            }
        });

        // The list registers itself with the superclass. The override below only stores the
        // caller's listener, so this registration is never replaced.
        super.setOnScrollListener(this);
    }

    /**
     * The caller's listener is chained behind the list's own pull and load-more detection.
     */
    @Override
    public void setOnScrollListener(OnScrollListener l) {
        mScrollListener = l;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
    }

    public void setOnRemoreListener(OnRemoreListener listener) {
        mRemoreListener = listener;
    }

    /** Shows or hides the "load more" footer. */
    public void setRemoreable(boolean remoreable) {
        // Forgets any load in progress. The footer is only added or removed on a real change, so
        // it is never added twice.
        mLoadingMore = false;
        if (remoreable != mRemoreable) {
            mRemoreable = remoreable;
            if (remoreable) {
                addFooterView(mFootView, null, false);
            } else {
                removeFooterView(mFootView);
            }
        }
        mFootView.setText(R.string.refresh_more);
    }

    /** Shows the refreshing header and starts the load. */
    public void startRefresh() {
        mHeader.setState(PullHeader.REFRESHING);
        if (mRefreshListener != null) {
            mRefreshListener.onRefresh();
        }
    }

    /** Ends a refresh or a load-more. */
    public void complete() {
        mLoadingMore = false;
        if (mRemoreable) {
            mFootView.setText(R.string.refresh_more);
        }
        mHeader.complete();
    }

    void loadMore() {
        // No load starts while a refresh runs or while one is already loading.
        if (mRemoreable && !mLoadingMore && mHeader.mState != PullHeader.REFRESHING && mRemoreListener != null) {
            mLoadingMore = true;
            mFootView.setText(R.string.refreshing);
            mRemoreListener.onRemore();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // getCount() counts the header and the footer. With 10 items it is 12, so the test holds
        // when position 11, the footer, is visible.
        if (scrollState == SCROLL_STATE_IDLE && mRemoreable && getLastVisiblePosition() == getCount() - 1) {
            loadMore();
        }
        if (mScrollListener != null) {
            mScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Read by onTouchEvent: 0 means the header row is showing.
        mFirstItemIndex = firstVisibleItem;
        if (mScrollListener != null) {
            mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Uses y within the list. The header sees the event before the list's own scrolling, whose
        // result is returned unchanged.
        if (mHeader.onTouch(event.getAction(), (int) event.getY(), mFirstItemIndex == 0)) {
            startRefresh();
        }
        return super.onTouchEvent(event);
    }
}
