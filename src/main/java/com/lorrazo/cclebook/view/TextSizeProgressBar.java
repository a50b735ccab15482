/*
 * A seven-step slider made of an inflated track and a dot view. A touch turns its x position into
 * a percentage of the width, snaps it to one of seven stops at 0, 16, 33, 50, 67, 84 and 100
 * percent, moves the dot there and reports the new index through OnProgressClickListener only when
 * it differs from the stored one. setIndex places the dot from code without calling the listener,
 * and a Runnable posted from init places it again for the stored index so it can use the width
 * once it is set.
 */
package com.lorrazo.cclebook.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.lorrazo.cclebook.utils.Utils;
import com.bravedor.cclebook.R;

public class TextSizeProgressBar extends FrameLayout {

    Context mContext;
    FrameLayout mContentView;
    View mPoint;
    /**
     * Current stop, 0 to 6; -1 means none yet, and the dot is then left where the layout puts it.
     */
    int mIndex = -1;
    OnProgressClickListener mOnProgressClickListener;

    public TextSizeProgressBar(Context context) {
        super(context);
        init(context);
    }

    public TextSizeProgressBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        mContentView = (FrameLayout) View.inflate(mContext, R.layout.text_progress_bar, null);
        mPoint = mContentView.findViewById(R.id.view_point);
        mContentView.setFocusable(true);
        LayoutParams mainParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mContentView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float x = event.getX();
                int w = getWidth();
                // Example: width 600 and x 200 give 33.3 percent, inside the 25 to 42 band, so
                // index 2 with the dot at 33 percent.
                float per = x / w;
                float progress = per * 100;
                int pos;
                if (progress <= 8) {
                    pos = 0;
                    setProgressView(0);
                } else if (progress > 8 && progress <= 25) {
                    pos = 1;
                    setProgressView(16);
                } else if (progress > 25 && progress <= 42) {
                    pos = 2;
                    setProgressView(33);
                } else if (progress > 42 && progress <= 58) {
                    pos = 3;
                    setProgressView(50);
                } else if (progress > 58 && progress <= 75) {
                    pos = 4;
                    setProgressView(67);
                } else if (progress > 75 && progress <= 92) {
                    pos = 5;
                    setProgressView(84);
                } else if (progress > 92) {
                    pos = 6;
                    setProgressView(100);
                } else {
                    pos = 0;
                    setProgressView(0);
                }
                click(pos);
                return false;
            }
        });
        addView(mContentView, mainParams);
        int rect = Utils.dipToPixels(mContext, 15);
        LayoutParams params = new LayoutParams(rect, rect);
        params.gravity = Gravity.CENTER_VERTICAL;
        post(new Runnable() {
            @Override
            public void run() {
                setProgress(mIndex);
            }
        });
    }

    /**
     * Notifies only on a real change, so repeated touches within one band call the listener once.
     */
    private void click(int pos) {
        if (mIndex != pos) {
            mIndex = pos;
            if (mOnProgressClickListener != null) {
                mOnProgressClickListener.onClick(pos);
            }
        }
    }

    private void setProgressView(int progress) {
        // The multiply and divide are integer math: width 600 and progress 33 give 19800 / 100 =
        // 198 pixels.
        float dotX = (getWidth() * progress) / 100;
        LayoutParams params = (LayoutParams) mPoint.getLayoutParams();
        // Centers the dot on that x: a 30-pixel dot gets a left margin of 198 - 15 = 183.
        params.leftMargin = (int) (dotX - mPoint.getWidth() / 2);
        params.gravity = Gravity.CENTER_VERTICAL;
        mPoint.setLayoutParams(params);
    }

    /**
     * Stores the index and moves the dot without calling the listener; a value outside 0 to 6 is
     * stored but leaves the dot where it is.
     */
    public void setIndex(int index) {
        this.mIndex = index;
        if (mPoint != null) {
            if (index == 0) {
                setProgressView(0);
            } else if (index == 1) {
                setProgressView(16);
            } else if (index == 2) {
                setProgressView(33);
            } else if (index == 3) {
                setProgressView(50);
            } else if (index == 4) {
                setProgressView(67);
            } else if (index == 5) {
                setProgressView(84);
            } else if (index == 6) {
                setProgressView(100);
            }
        }
    }

    /**
     * Same mapping as setIndex without storing the index; the Runnable posted from init uses it to
     * reposition the dot.
     */
    private void setProgress(int index) {
        if (mPoint != null) {
            switch (index) {
                case 0:
                    setProgressView(0);
                    break;
                case 1:
                    setProgressView(16);
                    break;
                case 2:
                    setProgressView(33);
                    break;
                case 3:
                    setProgressView(50);
                    break;
                case 4:
                    setProgressView(67);
                    break;
                case 5:
                    setProgressView(84);
                    break;
                case 6:
                    setProgressView(100);
                    break;
            }
        }
    }

    public interface OnProgressClickListener {
        void onClick(int index);
    }

    public void setOnProgressClickListener(OnProgressClickListener listener) {
        this.mOnProgressClickListener = listener;
    }
}
