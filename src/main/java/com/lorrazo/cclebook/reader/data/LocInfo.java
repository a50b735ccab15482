/*
 * Adds a chapter number to BaseItem's JSON fields; it is always written, and a missing "chapter"
 * key reads back as 0.
 */
package com.lorrazo.cclebook.reader.data;

import org.json.JSONException;
import org.json.JSONObject;

public class LocInfo extends BaseItem {
	public int chapter;

	@Override
	public void readObject(JSONObject jsobj) {
		super.readObject(jsobj);
		chapter = jsobj.optInt("chapter");
	}

	@Override
	public void writeObject(JSONObject jsobj) {
		super.writeObject(jsobj);
		try {
			jsobj.put("chapter", chapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
