/*
 * Stand-in for the local widget library (com.widget), which is not served: a banner carousel.
 * Images added with addImageTitle are shown by commit() in a ViewPager (layout
 * image_slide_view_layout, one image_slide_view_content_layout per page) with a row of dots,
 * turning to the next page every setDelay milliseconds until releaseResource().
 */
package com.widget;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravedor.cclebook.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ImageSlideView extends FrameLayout {

    public interface OnItemClickListener {
        void onItemClick(View view, int index);
    }

    ViewPager mPager;
    LinearLayout mDots;
    ImageView.ScaleType mScaleType = ImageView.ScaleType.FIT_XY;
    int mDelay = 5000;
    OnItemClickListener mListener;
    List<String> mUrls = new ArrayList<String>();
    List<String> mTitles = new ArrayList<String>();
    List<View> mPages = new ArrayList<View>();
    Handler mHandler = new Handler();

    private final Runnable mNextPage = new Runnable() {
        @Override
        public void run() {
            if (mPages.size() > 1) {
                mPager.setCurrentItem((mPager.getCurrentItem() + 1) % mPages.size(), true);
            }
        }
    };

    public ImageSlideView(Context context) {
        this(context, null);
    }

    public ImageSlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.image_slide_view_layout, this);
        mPager = (ViewPager) findViewById(R.id.vp_image_title);
        mDots = (LinearLayout) findViewById(R.id.ll_dot);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showDot(position);
                schedule();
            }
        });
    }

    public void setImageViewScaleType(ImageView.ScaleType scaleType) {
        mScaleType = scaleType;
    }

    public void setDelay(int delay) {
        mDelay = delay;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public void addImageTitle(String url, String title) {
        mUrls.add(url);
        mTitles.add(title);
    }

    /** Builds the pages and dots for the images added so far and starts turning them. */
    public void commit() {
        mPages.clear();
        mDots.removeAllViews();
        int dotSize = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < mUrls.size(); i++) {
            final int index = i;
            View page = inflate(getContext(), R.layout.image_slide_view_content_layout, null);
            ImageView image = (ImageView) page.findViewById(R.id.image);
            image.setScaleType(mScaleType);
            ImageLoader.getInstance().displayImage(mUrls.get(i), image);
            TextView title = (TextView) page.findViewById(R.id.tvTitle);
            String text = mTitles.get(i);
            title.setText(text);
            title.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
            page.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onItemClick(v, index);
                    }
                }
            });
            mPages.add(page);

            ImageView dot = new ImageView(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dotSize, dotSize);
            lp.setMargins(dotSize / 2, 0, dotSize / 2, 0);
            mDots.addView(dot, lp);
        }
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mPages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(mPages.get(position));
                return mPages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        showDot(0);
        schedule();
    }

    /** Stops the timer. */
    public void releaseResource() {
        mHandler.removeCallbacks(mNextPage);
    }

    void schedule() {
        mHandler.removeCallbacks(mNextPage);
        mHandler.postDelayed(mNextPage, mDelay);
    }

    void showDot(int position) {
        for (int i = 0; i < mDots.getChildCount(); i++) {
            ((ImageView) mDots.getChildAt(i)).setImageResource(i == position ? R.drawable.dot_selected : R.drawable.dot_unselected);
        }
    }
}
