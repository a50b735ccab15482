package com.melbeVik.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView for the picture viewer. Its callers only show the picture, set its scale type and take
 * its click, so it keeps no zoom of its own.
 */
public class PhotoView extends ImageView {

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Called by the viewer before it shows a picture; the plain ImageView needs nothing more. */
	public void enable() {
	}
}
