/*
 * Keeps one header view and a four-value state, and turns vertical finger travel into header
 * padding. The owner feeds every touch to onTouch, which records the start y once the list is at
 * its top. It divides the travel by RATIO, shows the header by that amount and switches between
 * pull and release. When onTouch returns true, the owner sets REFRESHING and starts loading, and
 * complete() later hides the header again. Only setState changes the views, so every state change
 * goes through it.
 */
package com.lorrazo.cclebook.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravedor.cclebook.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The pull-down refresh header that PullToRefreshListView and PullToRefreshGridView share: its views
 * (arrow, progress, tips, last updated; its top padding hides and shows it), its state and how a
 * finger pulling down from the top of the list or grid moves it.
 */
class PullHeader {

    /**
     * State values; DONE is the resting state, in which the header is hidden.
     */
    static final int RELEASE_TO_REFRESH = 0;
    static final int PULL_TO_REFRESH = 1;
    static final int REFRESHING = 2;
    static final int DONE = 3;
    /** Finger movement is divided by this before it moves the header. */
    static final int RATIO = 2;

    final View mView;
    final ImageView mArrowView;
    final ProgressBar mProgressBar;
    final TextView mTipsView;
    final TextView mLastUpdatedView;
    /**
     * The header's natural height, measured unconstrained before the view is attached. A top
     * padding of -mHeight hides the header exactly.
     */
    final int mHeight;
    final int mPullText;
    final int mReleaseText;
    /**
     * fillAfter keeps the arrow at its end angle: turned over for release, turned back for pull.
     */
    final RotateAnimation mAnimation = rotation(0, -180, 250);
    final RotateAnimation mReverseAnimation = rotation(-180, 0, 200);
    int mState = DONE;
    /**
     * Whether a start y is held for the current gesture. It is set once the first item shows, so a
     * pull may begin partway through a scroll.
     */
    boolean mRecording;
    int mStartY;

    PullHeader(Context context, int layout, int pullText, int releaseText) {
        mView = View.inflate(context, layout, null);
        mArrowView = (ImageView) mView.findViewById(R.id.head_arrowImageView);
        mProgressBar = (ProgressBar) mView.findViewById(R.id.head_progressBar);
        mTipsView = (TextView) mView.findViewById(R.id.head_tipsTextView);
        mLastUpdatedView = (TextView) mView.findViewById(R.id.head_lastUpdatedTextView);
        mView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mHeight = mView.getMeasuredHeight();
        mPullText = pullText;
        mReleaseText = releaseText;
        setState(DONE);
    }

    private static RotateAnimation rotation(float from, float to, long duration) {
        RotateAnimation a = new RotateAnimation(from, to, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        a.setInterpolator(new LinearInterpolator());
        a.setDuration(duration);
        a.setFillAfter(true);
        return a;
    }

    /** Ends a refresh: notes the time and hides the header. */
    void complete() {
        mLastUpdatedView.setText(mView.getContext().getString(R.string.pull_to_refresh_complete) + " "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        setState(DONE);
    }

    /**
     * Follows a touch at y (atTop: the first item is showing). Returns true when the finger lets go
     * past the release point, so the owner starts its refresh.
     */
    boolean onTouch(int action, int y, boolean atTop) {
        switch (action) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
            if (!mRecording && atTop) {
                mRecording = true;
                mStartY = y;
            }
            // A down only records the start point, and while refreshing the header stays where it
            // is.
            if (action == MotionEvent.ACTION_DOWN || !mRecording || mState == REFRESHING) {
                break;
            }
            // Take a header height of 80. A finger travel of 100 gives a pull of 50, the pull
            // state and padding -30. A travel of 200 gives a pull of 100, the release state and
            // padding 20, which shows 20 px beyond the header.
            int pull = (y - mStartY) / RATIO;
            // Moving back above the start hides the header. Recording goes on, so pulling down
            // again reopens it.
            if (pull <= 0) {
                if (mState != DONE) {
                    setState(DONE);
                }
                break;
            }
            int state = pull >= mHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
            if (state != mState) {
                setState(state);
            }
            mView.setPadding(0, pull - mHeight, 0, 0);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // A pull released short of the release point falls back to DONE. A release past it is
            // left for the owner to turn into REFRESHING.
            mRecording = false;
            if (mState == PULL_TO_REFRESH) {
                setState(DONE);
            }
            return mState == RELEASE_TO_REFRESH;
        default:
            break;
        }
        return false;
    }

    void setState(int state) {
        // Worked out before mState is overwritten, because only the step back from release to pull
        // plays the reverse turn.
        boolean back = mState == RELEASE_TO_REFRESH && state == PULL_TO_REFRESH;
        mState = state;
        mArrowView.clearAnimation();
        switch (state) {
        case RELEASE_TO_REFRESH:
            mArrowView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
            mArrowView.startAnimation(mAnimation);
            mTipsView.setText(mReleaseText);
            break;
        case PULL_TO_REFRESH:
            mArrowView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
            if (back) {
                mArrowView.startAnimation(mReverseAnimation);
            }
            mTipsView.setText(mPullText);
            break;
        case REFRESHING:
            // Zero top padding shows the header at its natural height while loading.
            mView.setPadding(0, 0, 0, 0);
            mArrowView.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
            mTipsView.setText(R.string.refreshing);
            break;
        default:
            // DONE and any other value hide the header.
            mView.setPadding(0, -mHeight, 0, 0);
            mArrowView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
            mTipsView.setText(mPullText);
            break;
        }
    }
}
