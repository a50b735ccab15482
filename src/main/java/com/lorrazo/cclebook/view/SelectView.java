/*
 * A FrameLayout holding one centered child whose background switches between a focused and an
 * unfocused drawable resource. setSelect must run before setOn, setUn or any touch, because those
 * use the child it creates. isOn records the state set with setOn and setUn, while touches only
 * change the look for a moment.
 */
package com.lorrazo.cclebook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SelectView extends FrameLayout {
    private Context mContext;
    private View mContentView;
    private boolean isOn;
    private int mFouceRes, mUnFouceRes;
    public SelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }
    public SelectView(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * The child is created on the first call only, so w and h from later calls are ignored. Each
     * call resets the background to the unfocused resource but leaves isOn unchanged.
     */
    public void setSelect(int unFouceRes, int fouceRes, int w, int h){
        mFouceRes = fouceRes;
        mUnFouceRes = unFouceRes;
        if(mContentView==null){
            mContentView = new View(mContext);


            addView(mContentView,new FrameLayout.LayoutParams(w, h, Gravity.CENTER));
            
            
        }
        mContentView.setBackgroundResource(unFouceRes);
    }
    
    public void setOn(){
        isOn = true;
        mContentView.setBackgroundResource(mFouceRes);
    }
    
    public void setUn(){
        isOn = false;
        mContentView.setBackgroundResource(mUnFouceRes);
    }

    public boolean isOn(){
        return isOn;
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch(ev.getAction()){
        case MotionEvent.ACTION_DOWN:
            mContentView.setBackgroundResource(mFouceRes);
            break;
        // Lifting the finger always shows the unfocused resource, even when isOn is true.
        case MotionEvent.ACTION_UP:
            mContentView.setBackgroundResource(mUnFouceRes);
            break;
        }
        return super.onTouchEvent(ev);
    }
}
