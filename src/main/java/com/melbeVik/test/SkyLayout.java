package com.melbeVik.test;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Reader container whose gestures SkyLayoutListener describes.
 */
public class SkyLayout extends RelativeLayout {

	public SkyLayout(Context context) {
		super(context);
	}
}
