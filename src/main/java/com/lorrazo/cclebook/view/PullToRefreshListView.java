package com.lorrazo.cclebook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravedor.cclebook.R;

import java.text.SimpleDateFormat;
import java.util.Date;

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

    static final int RELEASE_TO_REFRESH = 0;
    static final int PULL_TO_REFRESH = 1;
    static final int REFRESHING = 2;
    static final int DONE = 3;
    /** Finger movement is divided by this before it moves the header. */
    static final int RATIO = 2;

    View mHeadView;
    ImageView mArrowView;
    ProgressBar mProgressBar;
    TextView mTipsView;
    TextView mLastUpdatedView;
    TextView mFootView;
    RotateAnimation mAnimation;
    RotateAnimation mReverseAnimation;
    int mHeadHeight;
    int mState = DONE;
    boolean mRecording;
    boolean mIsBack;
    int mStartY;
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
        mHeadView = View.inflate(context, R.layout.head, null);
        mArrowView = (ImageView) mHeadView.findViewById(R.id.head_arrowImageView);
        mProgressBar = (ProgressBar) mHeadView.findViewById(R.id.head_progressBar);
        mTipsView = (TextView) mHeadView.findViewById(R.id.head_tipsTextView);
        mLastUpdatedView = (TextView) mHeadView.findViewById(R.id.head_lastUpdatedTextView);
        mHeadView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mHeadHeight = mHeadView.getMeasuredHeight();
        mHeadView.setPadding(0, -mHeadHeight, 0, 0);
        addHeaderView(mHeadView, null, false);

        mFootView = new TextView(context);
        mFootView.setText(R.string.refresh_more);
        mFootView.setGravity(android.view.Gravity.CENTER);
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

        mAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setDuration(250);
        mAnimation.setFillAfter(true);
        mReverseAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mReverseAnimation.setInterpolator(new LinearInterpolator());
        mReverseAnimation.setDuration(200);
        mReverseAnimation.setFillAfter(true);

        super.setOnScrollListener(this);
        updateHeader();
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
        mState = REFRESHING;
        mIsBack = false;
        updateHeader();
        if (mRefreshListener != null) {
            mRefreshListener.onRefresh();
        }
    }

    /** Ends a refresh or a load-more. */
    public void complete() {
        mState = DONE;
        mLoadingMore = false;
        if (mRemoreable) {
            mFootView.setText(R.string.refresh_more);
        }
        mLastUpdatedView.setText(getContext().getString(R.string.pull_to_refresh_complete) + " "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        updateHeader();
    }

    void loadMore() {
        if (mRemoreable && !mLoadingMore && mState != REFRESHING && mRemoreListener != null) {
            mLoadingMore = true;
            mFootView.setText(R.string.refreshing);
            mRemoreListener.onRemore();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && mRemoreable && getLastVisiblePosition() == getCount() - 1) {
            loadMore();
        }
        if (mScrollListener != null) {
            mScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        mFirstItemIndex = firstVisibleItem;
        if (mScrollListener != null) {
            mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (mFirstItemIndex == 0 && !mRecording) {
                mRecording = true;
                mStartY = (int) event.getY();
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mState == PULL_TO_REFRESH) {
                mState = DONE;
                updateHeader();
            } else if (mState == RELEASE_TO_REFRESH) {
                startRefresh();
            }
            mRecording = false;
            mIsBack = false;
            break;
        case MotionEvent.ACTION_MOVE:
            int y = (int) event.getY();
            if (!mRecording && mFirstItemIndex == 0) {
                mRecording = true;
                mStartY = y;
            }
            if (mState == REFRESHING || !mRecording) {
                break;
            }
            int pull = (y - mStartY) / RATIO;
            if (mState == RELEASE_TO_REFRESH) {
                if (pull < mHeadHeight && pull > 0) {
                    mState = PULL_TO_REFRESH;
                    mIsBack = true;
                    updateHeader();
                } else if (pull <= 0) {
                    mState = DONE;
                    updateHeader();
                }
            } else if (mState == PULL_TO_REFRESH) {
                if (pull >= mHeadHeight) {
                    mState = RELEASE_TO_REFRESH;
                    updateHeader();
                } else if (pull <= 0) {
                    mState = DONE;
                    updateHeader();
                }
            } else if (mState == DONE && pull > 0) {
                mState = PULL_TO_REFRESH;
                updateHeader();
            }
            if (mState == PULL_TO_REFRESH || mState == RELEASE_TO_REFRESH) {
                mHeadView.setPadding(0, pull - mHeadHeight, 0, 0);
            }
            break;
        default:
            break;
        }
        return super.onTouchEvent(event);
    }

    private void updateHeader() {
        switch (mState) {
        case RELEASE_TO_REFRESH:
            mArrowView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
            mArrowView.clearAnimation();
            mArrowView.startAnimation(mAnimation);
            mTipsView.setText(R.string.release_to_refresh);
            break;
        case PULL_TO_REFRESH:
            mArrowView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
            mArrowView.clearAnimation();
            if (mIsBack) {
                mIsBack = false;
                mArrowView.startAnimation(mReverseAnimation);
            }
            mTipsView.setText(R.string.pull_to_refresh);
            break;
        case REFRESHING:
            mHeadView.setPadding(0, 0, 0, 0);
            mArrowView.clearAnimation();
            mArrowView.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
            mTipsView.setText(R.string.refreshing);
            break;
        default:
            mHeadView.setPadding(0, -mHeadHeight, 0, 0);
            mArrowView.clearAnimation();
            mArrowView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
            mTipsView.setText(R.string.pull_to_refresh);
            break;
        }
    }
}
