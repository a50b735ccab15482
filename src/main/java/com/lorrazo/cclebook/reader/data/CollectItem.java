/*
 * Adds t and title to the base position record, written and read alongside sp and sloc.
 */
package com.lorrazo.cclebook.reader.data;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectItem extends BaseItem {
	public String title = null;
	public String t;

	@Override
	public void readObject(JSONObject jsobj) {
		super.readObject(jsobj);
		this.t = jsobj.optString("t");
		// optString gives an empty string for a missing key, so a title read back is not null even
		// though the field starts as null.
		this.title = jsobj.optString("title");
	}

	@Override
	public void writeObject(JSONObject jsobj) {
		super.writeObject(jsobj);
		try {
			jsobj.put("t", this.t);
			jsobj.put("title", this.title);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
