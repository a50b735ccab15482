/*
 * Holds one run of text with an optional id, style id, table-row position and list of link spans,
 * and converts it to and from a JSONObject after the base ContentInfo fields. Both directions use
 * the same short keys (c, id, cssId, td, lks, and id, s, e, c inside each link), so readObject and
 * writeObject must change together.
 */
package com.lorrazo.cclebook.reader.data;

import com.lorrazo.cclebook.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextInfo extends ContentInfo {
	public String content;
	public String id;
	public String cssId;
	/**
	 * Values stored in tableStyle and written as td; only TableStyle_None is left out of the JSON.
	 */
	public static final int TableStyle_None = 0;
	public static final int TableStyle_Start = 1;
	public static final int TableStyle_Mid = 2;
	public static final int TableStyle_End = 3;
	public int tableStyle = TableStyle_None;
	/**
	 * Inner, non-static class, so each LinkInfo needs an enclosing TextInfo; its fields map one to
	 * one to the link keys of the same names.
	 */
	public class LinkInfo {
		public int s;
		public int e;
		public String id;
		public String c;
	}
	public ArrayList<LinkInfo> linkInfos;
	
	/**
	 * Creates the list on first use and appends; start, end and duplicates are not checked.
	 */
	public void addLinkInfo(String id, int start, int end, String content) {
		if(linkInfos == null) {
			linkInfos = new ArrayList<TextInfo.LinkInfo>();
		}
		LinkInfo info = new LinkInfo();
		info.id = id;
		info.s = start;
		info.e = end;
		info.c = content;
		linkInfos.add(info);
	}
	
	@Override
	public void readObject(JSONObject jsobj) {
		super.readObject(jsobj);
		if(jsobj.has("c")) {
			try {
				content = jsobj.getString("c");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(jsobj.has("id")) {
			id = Utils.getJsonString(jsobj.optString("id"));
		}
		if(jsobj.has("cssId")) {
			cssId = Utils.getJsonString(jsobj.optString("cssId"));
		}
		if(jsobj.has("td")) {
			tableStyle = jsobj.optInt("td");
		}
		// The list is replaced only when the array has at least one entry; an empty lks array
		// leaves linkInfos as it was, so a null list stays null.
		JSONArray arr = jsobj.optJSONArray("lks");
		if(arr != null) {
			for(int i = 0 ; i < arr.length() ; ++i){
				if(i==0){
					linkInfos = new ArrayList<TextInfo.LinkInfo>();
				}
				LinkInfo info = new LinkInfo();
				info.id = arr.optJSONObject(i).optString("id");
				info.s = arr.optJSONObject(i).optInt("s");
				info.e = arr.optJSONObject(i).optInt("e");
				info.c = arr.optJSONObject(i).optString("c");
				linkInfos.add(info);
			}
		}
	}
	
	@Override
	public void writeObject(JSONObject obj) {
		super.writeObject(obj);
		try {
			// Null content, null or empty ids and TableStyle_None are left out, so readObject
			// keeps the field defaults for them.
			if(this.content != null) {
				obj.put("c", this.content);
			}
			if(this.id != null && this.id.length() > 0) {
				obj.put("id", this.id);
			}
			if(this.cssId != null && this.cssId.length() > 0) {
				obj.put("cssId", this.cssId);
			}
			if(tableStyle != TableStyle_None) {
				obj.put("td", tableStyle);
			}
			// A non-null but empty list is still written as an empty lks array, which readObject
			// then treats as no change to linkInfos.
			if(this.linkInfos != null){
				JSONArray arr = new JSONArray();
				for(LinkInfo info: this.linkInfos) {
					JSONObject js = new JSONObject();
					// Each link has its own try, so a link that fails to serialize is skipped and
					// the rest are still written.
					try {
						js.put("id", info.id);
						js.put("s", info.s);
						js.put("e", info.e);
						js.put("c", info.c);
						arr.put(js);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				try {
					obj.put("lks", arr);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
