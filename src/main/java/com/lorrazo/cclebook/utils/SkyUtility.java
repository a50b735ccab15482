package com.lorrazo.cclebook.utils;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

/**
 * Helpers of the EPUB reader screens.
 */
public class SkyUtility {

	public static String getFromAssets(Context context, String fileName) {
		return Utils.getFromAssets(context, fileName);
	}

	/** Hides the status bar; works after setContentView. */
	public static void makeFullscreen(Activity activity) {
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
