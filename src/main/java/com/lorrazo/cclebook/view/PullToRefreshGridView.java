package com.lorrazo.cclebook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravedor.cclebook.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * GridView with pull-down refresh. A grid has no list headers, so the header (layout grid_head)
 * is handed out by getView() for the host to place above the grid; pulling the grid down while
 * it is at its top opens that header. States follow PullToRefreshListView: 0 release to refresh,
 * 1 pull to refresh, 2 refreshing, 3 done.
 */
public class PullToRefreshGridView extends GridView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public static final int RELEASE_TO_REFRESH = 0;
    public static final int PULL_TO_REFRESH = 1;
    public static final int REFRESHING = 2;
    public static final int DONE = 3;
    static final int RATIO = 2;

    View mHeadView;
    ImageView mArrowView;
    ProgressBar mProgressBar;
    TextView mTipsView;
    TextView mLastUpdatedView;
    int mHeadHeight;
    int mPullState = DONE;
    boolean mRecording;
    int mStartY;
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
        mHeadView = View.inflate(context, R.layout.grid_head, null);
        mArrowView = (ImageView) mHeadView.findViewById(R.id.head_arrowImageView);
        mProgressBar = (ProgressBar) mHeadView.findViewById(R.id.head_progressBar);
        mTipsView = (TextView) mHeadView.findViewById(R.id.head_tipsTextView);
        mLastUpdatedView = (TextView) mHeadView.findViewById(R.id.head_lastUpdatedTextView);
        mHeadView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mHeadHeight = mHeadView.getMeasuredHeight();
        updateHeader();
    }

    /** The pull header, to be added above the grid by its host. */
    public View getView() {
        return mHeadView;
    }

    public void setonRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
    }

    public int getPullSTate() {
        return mPullState;
    }

    /** Shows the refreshing header and starts the load. */
    public void startRefresh() {
        mPullState = REFRESHING;
        updateHeader();
        if (mRefreshListener != null) {
            mRefreshListener.onRefresh();
        }
    }

    public void onRefreshComplete() {
        mPullState = DONE;
        mLastUpdatedView.setText(getContext().getString(R.string.pull_to_refresh_complete) + " "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        updateHeader();
    }

    private boolean isAtTop() {
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    /** Watches every touch, whether or not a cell takes it, to follow the pull. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int y = (int) ev.getRawY();
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mRecording = isAtTop();
            mStartY = y;
            break;
        case MotionEvent.ACTION_MOVE:
            if (!mRecording && isAtTop()) {
                mRecording = true;
                mStartY = y;
            }
            if (!mRecording || mPullState == REFRESHING) {
                break;
            }
            int pull = (y - mStartY) / RATIO;
            if (pull <= 0) {
                if (mPullState != DONE) {
                    mPullState = DONE;
                    updateHeader();
                }
                break;
            }
            int state = pull >= mHeadHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
            if (state != mPullState) {
                mPullState = state;
                updateHeader();
            }
            mHeadView.setPadding(0, pull - mHeadHeight, 0, 0);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mRecording = false;
            if (mPullState == RELEASE_TO_REFRESH) {
                startRefresh();
            } else if (mPullState == PULL_TO_REFRESH) {
                mPullState = DONE;
                updateHeader();
            }
            break;
        default:
            break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void updateHeader() {
        switch (mPullState) {
        case RELEASE_TO_REFRESH:
            mArrowView.setVisibility(View.VISIBLE);
            mArrowView.setRotation(180);
            mProgressBar.setVisibility(View.GONE);
            mTipsView.setText(R.string.refresh_release_text);
            break;
        case PULL_TO_REFRESH:
            mArrowView.setVisibility(View.VISIBLE);
            mArrowView.setRotation(0);
            mProgressBar.setVisibility(View.GONE);
            mTipsView.setText(R.string.refresh_down_text);
            break;
        case REFRESHING:
            mHeadView.setPadding(0, 0, 0, 0);
            mArrowView.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
            mTipsView.setText(R.string.refreshing);
            break;
        default:
            mHeadView.setPadding(0, -mHeadHeight, 0, 0);
            mArrowView.setRotation(0);
            mProgressBar.setVisibility(View.GONE);
            mTipsView.setText(R.string.refresh_down_text);
            break;
        }
    }
}
