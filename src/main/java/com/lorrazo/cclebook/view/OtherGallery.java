/*
 * A Gallery banner that moves one item per fling and can advance by itself every 7000 ms. Each
 * fling sends a "turnBanner" broadcast with the direction key code, so a receiver can move its
 * page indicator. Auto-advance starts with setAutoScroll, which sets up a Handler and a
 * self-reposting task. Touching the banner pauses the stepping until the finger lifts, and the
 * task stops while the view is detached from its window.
 */
package com.lorrazo.cclebook.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

public class OtherGallery extends Gallery {
    private List<ImageView> mPointViews;
    private LinearLayout mPointView;
    private Handler handler;
    private RunUpdateTime runUpdateTime;//定时自动切换画面的任务

    private boolean isAutoScroll = false;
    private Context mContext;
    public OtherGallery(Context context, AttributeSet attr){
        super(context, attr);
        setHorizontalFadingEdgeEnabled(false);
        mContext = context;
    }
    /**
     * ACTION_DOWN pauses auto-advance and ACTION_UP turns it on again. Both still reach the
     * Gallery's own handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event){
        switch(event.getAction()){
        case MotionEvent.ACTION_DOWN:
            isAutoScroll = false;
            break;
        case MotionEvent.ACTION_UP:
            isAutoScroll  = true;
            break;
        }

        return super.onTouchEvent(event);
    };

    /**
     * A finger moving right (e2 x greater than e1 x) counts as scrolling left, toward the previous
     * item.
     */
    private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
        return e2.getX() > e1.getX();
    }
    /**
     * Replaces the Gallery's momentum fling with one simulated D-pad key press, so each fling
     * moves exactly one item. It always returns true.
     */
    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        int keyCode = 0;
        if (isScrollingLeft(e1, e2)) {
             keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
            updatePoint(keyCode);
        } else {
             keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
            updatePoint(keyCode);
        }
        onKeyDown(keyCode, null);
        return true;
    }

  public   void updatePoint(int keyCode){
      Intent intent = new Intent();
      intent.setAction("turnBanner");
      intent.putExtra("keyCode",keyCode);
      mContext.sendBroadcast(intent);
  }

    /**
     * Each call creates a new Handler and runnable. The first step comes 7000 ms later.
     */
    public void setAutoScroll(){
        isAutoScroll = true;
        RunUpdateTime runUpdateTime=new RunUpdateTime();
        handler = new Handler();
        handler.postDelayed(runUpdateTime,7000);
        this.runUpdateTime = runUpdateTime;
    }

    /** The auto-advance task stops while the view is off its window and starts again when it is back. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (handler != null) {
            // Removing before posting keeps only one pending run of the task.
            handler.removeCallbacks(runUpdateTime);
            handler.postDelayed(runUpdateTime, 7000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (handler != null) {
            handler.removeCallbacks(runUpdateTime);
        }
    }

    class RunUpdateTime implements Runnable{
        @Override
        public void run() {
            // On the last item it wraps to 0 and calls the selection listener directly, with null
            // views and position 0. That listener must have been set. On any other item it steps
            // right.
            if(isAutoScroll){
                if(getSelectedItemPosition()==getAdapter().getCount()-1){
                    setSelection(0);
                    getOnItemSelectedListener().onItemSelected(null, null, 0, 0);
                }else{
                    onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
                }
            }
            // The task reposts itself every 7000 ms even while paused, so a pause only skips
            // steps. runUpdateTime is reset to this instance so the attach and detach handlers
            // remove the right callback.
            handler.removeCallbacks(runUpdateTime);
            runUpdateTime = this;
            handler.postDelayed(this,7000);
        }
    }
}
