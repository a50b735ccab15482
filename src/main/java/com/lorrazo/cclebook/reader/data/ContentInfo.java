/*
 * Base for content entries: stores an id and a source paragraph number in JSON under the keys id
 * and p.
 */
package com.lorrazo.cclebook.reader.data;

import com.lorrazo.cclebook.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ContentInfo implements JsonStore{
	public String id = null;
	public int paragraph;// 原始段落号

	@Override
	public void readObject(JSONObject jsobj) {
		// id stays null when the key is absent; otherwise its value passes through
		// Utils.getJsonString.
		if(jsobj.has("id"))id=Utils.getJsonString(jsobj.optString("id"));
		paragraph = jsobj.optInt("p");
	}

	@Override
	public void writeObject(JSONObject obj) {
		try {
			// A null or empty id is not written, so the entry reads back with id null.
			if(id!=null&&id.length()>0)
				obj.put("id", id);
			obj.put("p", paragraph);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
}
