package com.melbeVik.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * In-page popup: a translucent rounded box with a triangle arrow above or below it. Its views go
 * into contentView, which fills the box.
 */
public class EpubWindow extends RelativeLayout {

	public ViewGroup contentView;

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mArrowHeight;
	private boolean mArrowUp;
	private int mArrowPosition = -1;

	public EpubWindow(Context context) {
		super(context);
		setWillNotDraw(false);
		mPaint.setColor(0x80000000);
		contentView = new FrameLayout(context);
		addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setBoxColor(int color) {
		mPaint.setColor(color);
		invalidate();
	}

	public void setArrowHeight(int height) {
		mArrowHeight = height;
		updateArrow();
	}

	public int getArrowHeight() {
		return mArrowHeight;
	}

	/**
	 * true puts the arrow on top, pointing up at something below the box; false puts it under
	 * the box, pointing down.
	 */
	public void setArrowDirection(boolean up) {
		mArrowUp = up;
		updateArrow();
	}

	/** The x of the arrow tip inside the window; -1 centres it. */
	public void setArrowPosition(int x) {
		mArrowPosition = x;
		invalidate();
	}

	private void updateArrow() {
		setPadding(0, mArrowUp ? mArrowHeight : 0, 0, mArrowUp ? 0 : mArrowHeight);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		int a = mArrowHeight;
		float radius = a / 2f;
		canvas.drawRoundRect(new RectF(0, mArrowUp ? a : 0, w, mArrowUp ? h : h - a), radius, radius, mPaint);
		int x = mArrowPosition < 0 ? w / 2 : Math.max(a, Math.min(mArrowPosition, w - a));
		Path path = new Path();
		if (mArrowUp) {
			path.moveTo(x - a, a);
			path.lineTo(x, 0);
			path.lineTo(x + a, a);
		} else {
			path.moveTo(x - a, h - a);
			path.lineTo(x, h);
			path.lineTo(x + a, h - a);
		}
		path.close();
		canvas.drawPath(path, mPaint);
	}
}
