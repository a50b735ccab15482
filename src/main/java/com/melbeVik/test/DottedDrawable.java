/*
 * Drawable that draws a horizontal row of dots, coloured up to a percentage threshold held in
 * value. Calling setLevel triggers a redraw through onLevelChange.
 */
package com.melbeVik.test;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * 充进度加载条
 */
class DottedDrawable extends Drawable {
	int value;
	int color;
	int inactiveColor;
	private Paint mPaint = new Paint();

	/**
	 * One colour for both states sets value to 100, so every dot is active and drawn at radius 4.
	 */
	public DottedDrawable(int color) {
		super();
		mPaint.setStrokeWidth(3f);
		this.color = color;
		this.inactiveColor = color;
		this.value = 100;
	}

	public DottedDrawable(int color, int inactiveColor, int value) {
		super();
		mPaint.setStrokeWidth(3f);
		this.color = color;
		this.inactiveColor = inactiveColor;
		this.value = value;
	}

	@Override
	protected boolean onLevelChange(int level) {
		invalidateSelf();
		return true;
	}

	@Override
	public void setAlpha(int alpha) {
		
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		
	}

	@Override
	public void draw(Canvas canvas) {
		int level = getLevel();

		Rect bounds = getBounds();

		float level1 = (float) bounds.width() * level / 10000;

		// Centres the dot row vertically, allowing for the stroke width.
		float y = (bounds.height() - mPaint.getStrokeWidth()) / 2;
		int cx;
		float cr;
		mPaint.setStyle(Paint.Style.FILL);
		// Dots start at x=10 and are spaced 30 px apart. cr is each dot's position as a percentage
		// of width minus 10. For width 310 and value 50, the dots at x=10 through 160 reach at
		// most 50% and use the active colour. Active dots use radius 6 when the two colours
		// differ, and inactive dots use radius 4.
		for (cx = 10; cx < bounds.width(); cx += 30) {
			cr = ((float) (cx - 10) / (bounds.width() - 10)) * 100;
			if (cr <= value) {
				mPaint.setColor(color);
				if (color != inactiveColor) {
					canvas.drawCircle(cx, y, 3 * 2f, mPaint);
				} else {
					canvas.drawCircle(cx, y, 4f, mPaint);
				}
			} else {
				mPaint.setColor(inactiveColor);
				canvas.drawCircle(cx, y, 4f, mPaint);
			}
		}

	}
}
