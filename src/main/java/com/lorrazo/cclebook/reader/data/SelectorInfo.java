/*
 * Extends BaseItem's JSON with a title, three strings, a flag and two positions. Missing keys give
 * an empty t, false and 0. writeObject puts c and n only when they are non-null, and org.json
 * drops t or title if either is null.
 */
package com.lorrazo.cclebook.reader.data;

import com.lorrazo.cclebook.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectorInfo extends BaseItem {
	public String title = null;		//内容标题
	public String t,				//书籍英文ID
			c,						//英文内容
			n;						//中文内容
	public boolean l;				//是否显示中文正文
	public int ep;					//查词的段落序号
	public int eloc;
	
	@Override
	public void readObject(JSONObject jsobj) {
		super.readObject(jsobj);
		// t is read raw, unlike the other strings, which pass through Utils.getJsonString.
		t = jsobj.optString("t");
		title = Utils.getJsonString(jsobj.optString("title"));
		c = Utils.getJsonString(jsobj.optString("c"));
		n = Utils.getJsonString(jsobj.optString("n"));
		l = jsobj.optBoolean("l");
		ep = jsobj.optInt("ep");
		eloc = jsobj.optInt("eloc");
	}
	
	@Override
	public void writeObject(JSONObject jsobj) {
		super.writeObject(jsobj);
		try {
			jsobj.put("t", t);
			jsobj.put("title", title);
			if(c != null){
				jsobj.put("c", c);
			}
			if(n != null){
				jsobj.put("n", n);
			}
			jsobj.put("l", l);
			jsobj.put("ep", ep);
			jsobj.put("eloc", eloc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
