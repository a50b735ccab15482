/*
 * Holds a position in a book and stores it as JSON, though only sp and sloc are written and read
 * back.
 */
package com.lorrazo.cclebook.reader.data;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseItem implements JsonStore{
	public int page = -1; // 页数
	public int chapter; // 章节号
	public int sp; // 段落号
	public int sloc; // 起始字符编号

	@Override
	public void readObject(JSONObject jsobj) {
		// page and chapter are not read here, so they keep their current values.
		sp = jsobj.optInt("sp");
		sloc = jsobj.optInt("sloc");
	}

	@Override
	public void writeObject(JSONObject jsobj) {
		try {
			jsobj.put("sp", sp);
			jsobj.put("sloc", sloc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

}
