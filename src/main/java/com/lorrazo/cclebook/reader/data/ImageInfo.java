/*
 * Stores an image entry's source path and id under "img" and "id", on top of ContentInfo's JSON
 * fields. Empty values are not written, but PageInfo.readObject falls back to ImageInfo for
 * objects with none of its type keys, so such an entry still reads back as an image.
 */
package com.lorrazo.cclebook.reader.data;

import com.lorrazo.cclebook.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageInfo extends ContentInfo{
	public String imagePath;
	public String id;
	
	@Override
	public void readObject(JSONObject jsobj) {
		super.readObject(jsobj);
		if(jsobj.has("img")){
			imagePath = Utils.getJsonString(jsobj.optString("img"));
		}
		if(jsobj.has("id")){
			id = Utils.getJsonString(jsobj.optString("id"));
		}
	}
	
	@Override
	public void writeObject(JSONObject obj) {
		super.writeObject(obj);
		try {
			if(imagePath != null && imagePath.length() > 0){
				obj.put("img", imagePath);
			}
			if(id != null && id.length() > 0){
				obj.put("id", id);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
