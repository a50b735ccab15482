package com.melbeVik.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that, once enabled, zooms with a pinch (1x to 4x), pans while zoomed, resets on a
 * double tap and reports a single tap as a click.
 */
public class PhotoView extends ImageView {

	private boolean mZoomEnabled;
	private float mScale = 1f;
	private final Matrix mMatrix = new Matrix();
	private ScaleType mBaseScaleType;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = Math.max(1f, Math.min(mScale * detector.getScaleFactor(), 4f));
				startMatrix();
				mMatrix.postScale(scale / mScale, scale / mScale, detector.getFocusX(), detector.getFocusY());
				mScale = scale;
				if (mScale == 1f) {
					reset();
				} else {
					setImageMatrix(mMatrix);
				}
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (mScale > 1f) {
					mMatrix.postTranslate(-distanceX, -distanceY);
					setImageMatrix(mMatrix);
				}
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				reset();
				return true;
			}
		});
	}

	/** Turns on pinch zoom, panning and double-tap reset. */
	public void enable() {
		mZoomEnabled = true;
	}

	private void startMatrix() {
		if (getScaleType() != ScaleType.MATRIX) {
			mBaseScaleType = getScaleType();
			mMatrix.set(getImageMatrix());
			setScaleType(ScaleType.MATRIX);
		}
	}

	private void reset() {
		mScale = 1f;
		if (mBaseScaleType != null) {
			setScaleType(mBaseScaleType);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mZoomEnabled) {
			return super.onTouchEvent(event);
		}
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		return true;
	}
}
