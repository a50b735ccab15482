package com.lorrazo.cclebook.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A divider line across the view, in the colour given by setPaint.
 */
public class DrawBoardView extends View {

	private Paint mPaint = new Paint();

	public DrawBoardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPaint(int color) {
		mPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float y = getHeight() / 2f;
		mPaint.setStrokeWidth(Math.max(1, getHeight()));
		canvas.drawLine(0, y, getWidth(), y, mPaint);
	}
}
