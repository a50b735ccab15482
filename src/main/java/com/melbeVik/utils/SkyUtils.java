package com.melbeVik.utils;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.melbeVik.view.EpubWindow;
import com.syrevan.epub.ReflowableControl;
import com.lorrazo.cclebook.utils.Utils;

public class SkyUtils {

	/**
	 * The text of an asset file, or "" when it cannot be read.
	 */
	public static String getFromAssets(Context context, String fileName) {
		return Utils.getFromAssets(context, fileName);
	}

	/**
	 * Sizes the window to width x height (plus its arrow) and places it inside the reader view:
	 * above startRect when there is room, else below endRect, centred on the rect and kept inside
	 * the view. The arrow points at the rect. Without rects the window is centred.
	 */
	public static void updateWindowPosition(Context context, ReflowableControl rv, EpubWindow window, int width, int height, Rect startRect, Rect endRect) {
		View parent = (View) window.getParent();
		int viewWidth = rv != null && rv.getWidth() > 0 ? rv.getWidth() : parent != null ? parent.getWidth() : width;
		int viewHeight = rv != null && rv.getHeight() > 0 ? rv.getHeight() : parent != null ? parent.getHeight() : height;
		int totalHeight = height + window.getArrowHeight();
		int centerX;
		int top;
		if (startRect == null || endRect == null) {
			centerX = viewWidth / 2;
			top = (viewHeight - totalHeight) / 2;
		} else if (startRect.top - totalHeight >= 0) {
			centerX = startRect.centerX();
			top = startRect.top - totalHeight;
			window.setArrowDirection(false);
		} else {
			centerX = endRect.centerX();
			top = Math.min(endRect.bottom, viewHeight - totalHeight);
			window.setArrowDirection(true);
		}
		int left = Math.max(0, Math.min(centerX - width / 2, viewWidth - width));
		window.setArrowPosition(centerX - left);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, totalHeight);
		params.leftMargin = left;
		params.topMargin = Math.max(0, top);
		window.setLayoutParams(params);
	}
}
