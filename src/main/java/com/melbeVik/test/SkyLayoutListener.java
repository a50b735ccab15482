/*
 * Callbacks for gestures on a SkyLayout: long, short and tap presses with their motion event, and
 * left or right swipes.
 */
package com.melbeVik.test;

import android.view.MotionEvent;

interface SkyLayoutListener {
	void onLongPress(SkyLayout skyLayout, MotionEvent e);

	void onShortPress(SkyLayout skyLayout, MotionEvent e);

	void onSingleTapUp(SkyLayout skyLayout, MotionEvent e);

	void onSwipeToLeft(SkyLayout skyLayout);

	void onSwipeToRight(SkyLayout skyLayout);
}
