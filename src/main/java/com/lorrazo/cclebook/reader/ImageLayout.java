/*
 * Lays out one image inside a reader page: it sizes the image from the file's bounds, draws it
 * centred horizontally, and answers hit tests against the rectangle last drawn. A layout restored
 * from JSON takes its size from "h" and "w", and it needs setInfo for its path, context and parent
 * width, because only the size and the tag are stored.
 */
package com.lorrazo.cclebook.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.lorrazo.cclebook.utils.Utils;
import com.lorrazo.cclebook.view.Thumbnail;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageLayout extends ContentLayout {

	String mPath;
	int mHeight = -1;
	int mWidth = -1;
	int mParentW = -1;
	Rect mRect;
	/**
	 * Vertical offset of this block, set by the caller and read only by isClicked.
	 */
	int mStartY = 0;

	public ImageLayout() {

	}

	public ImageLayout(Context context, String path, int width) {
		super(context);
		mParentW = width;
		try {
			mPath = URLDecoder.decode(path, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// only read the image bounds to size the layout
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(mPath, options);

		// Wide or square images fit the parent width and keep their ratio, while tall ones are
		// capped at 250 dip. For example, if dipToPixels gives 800 for a 400x300 image and
		// mParentW is 600, then mWidth = 600 and mHeight = 600*300/400 = 450.
		if (options.outWidth >= options.outHeight) {
			mWidth = (Utils.dipToPixels(context, options.outWidth) > mParentW) ? mParentW : Utils.dipToPixels(context,
					options.outWidth);
			mHeight = (int) (mWidth * ((float) options.outHeight / (float) options.outWidth));
		} else {
			mHeight = (Utils.dipToPixels(context, options.outHeight) > Utils.dipToPixels(context, 250)) ? Utils
					.dipToPixels(context, 250) : Utils.dipToPixels(context, options.outHeight);
			mWidth = (int) (mHeight * ((float) options.outWidth / (float) options.outHeight));
		}
	}

	public void setStartY(int y) {
		mStartY = y;
	}

	public boolean isClicked(int x, int y) {
		// mRect is set only in draw(), so this needs a prior draw. The vertical range adds mStartY
		// because the drawn rect is relative to this block's canvas.
		return (x > mRect.left && x < mRect.right && y > mStartY + mRect.top && y < mStartY + mRect.bottom);
	}

	public int getHeight() {
		return mHeight;
	}

	public int getHeight(Object obj) {
		return mHeight;
	}

	public String getPath() {
		return mPath;
	}

	/**
	 * Unlike the constructor, it does not read the file, so mWidth and mHeight keep the values
	 * readObject set.
	 */
	public void setInfo(Context context, String path, int width) {
		mContext = context;
		try {
			mPath = URLDecoder.decode(path, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		mParentW = width;
	}

	public void draw(Object tag, Canvas canvas) {

		Bitmap bitmap = Thumbnail.getBitmap(mPath, mWidth, mHeight);
		Rect dst = new Rect();
		// Halving the spare width centres the image; the top is inset by 6 dip.
		dst.left = (mParentW - mWidth) / 2;
		dst.top = Utils.dipToPixels(mContext, 6);
		dst.right = mWidth + dst.left;
		dst.bottom = dst.top + mHeight;

		mRect = dst;

		if (bitmap != null) canvas.drawBitmap(bitmap, null, dst, null);
	}

	@Override
	public void readObject(JSONObject jsobj) {
		super.readObject(jsobj);
		mHeight = jsobj.optInt("h");
		mWidth = jsobj.optInt("w");
	}

	@Override
	public void writeObject(JSONObject jsobj) {
		super.writeObject(jsobj);
		try {
			jsobj.put("h", mHeight);
			jsobj.put("w", mWidth);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
