/*
 * Base for blocks laid out on a reader page: it holds an id and a tag, reports zero height, draws
 * nothing, and stores the tag in JSON as "p".
 */
package com.lorrazo.cclebook.reader;

import android.content.Context;
import android.graphics.Canvas;

import com.lorrazo.cclebook.reader.data.JsonStore;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ContentLayout implements JsonStore {

	protected Context mContext;
	protected String mId;
	protected Object mTag;

	public final static int Part_Height = -1;

	public ContentLayout() {}
	
	public ContentLayout(Context context) {
		mContext = context;
	}
	
	public void setId(String id) {
		mId = id;
	}
	
	public String getId() {
		return mId;
	}
	
	public void setTag(Object obj) {
		mTag = obj;
	}
	
	public Object getTag() {
		return mTag;
	}

	public int getHeight() {
		return 0;
	}
	
	public int getHeight(Object obj) {
		return 0;
	}
	
	public void draw(Object tag, Canvas canvas) {
		
	}
	
	@Override
	public void readObject(JSONObject jsobj) {
		// optInt yields 0 when "p" is absent, and the tag always comes back as a boxed Integer,
		// whatever type was written.
		mTag = jsobj.optInt("p");
	}

	@Override
	public void writeObject(JSONObject jsobj) {
		try {
			jsobj.put("p", mTag);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
