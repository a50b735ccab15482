package com.melbeVik.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.lorrazo.cclebook.utils.Utils;

public class ReadUtils {

	/**
	 * The text of an asset file, or "" when it cannot be read.
	 */
	public static String getStringFromAssets(Context context, String fileName) {
		return Utils.getFromAssets(context, fileName);
	}

	/**
	 * Scales the bitmap to exactly newWidth x newHeight pixels.
	 */
	public static Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {
		return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
	}
}
