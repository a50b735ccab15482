package com.lorrazo.cclebook.reader.data;

import android.text.TextUtils;

import com.lorrazo.cclebook.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageInfo implements JsonStore {
    public String path;
    public ArrayList<ContentInfo> infos;

    @Override
    public void readObject(JSONObject jsobj) {
        if (jsobj.has("path")) {
            path = Utils.getJsonString(jsobj.optString("path"));
        }
        // Each entry's type comes from its keys, checked in this order: "c" for text, "img" for
        // image, "tsList" for table; none is an image saved with an empty path. JSON null entries
        // become null placeholders, so indexes stay equal to paragraph numbers.
        if (jsobj.has("infos")) {
            JSONArray arr = jsobj.optJSONArray("infos");
            for (int i = 0; i < arr.length(); i++) {
                // The list is created only on the first element, so an empty or missing "infos"
                // array leaves infos null.
                if (infos == null) {
                    infos = new ArrayList<ContentInfo>();
                }
                ContentInfo info = null;
                if (arr.optJSONObject(i) != null) {
                    if (arr.optJSONObject(i).has("c")) {
                        info = new TextInfo();
                    } else if (arr.optJSONObject(i).has("img")) {
                        info = new ImageInfo();
                    } else if (arr.optJSONObject(i).has("tsList")) {
                        info = new TableInfo();
                    } else {
                        info = new ImageInfo();
                    }
                    info.readObject(arr.optJSONObject(i));
                    infos.add(info);
                } else {
                    infos.add(null);
                }
            }
        }
    }

    @Override
    public void writeObject(JSONObject obj) {
        try {
            if (!TextUtils.isEmpty(path)) {
                obj.put("path", path);
            }

            // A null infos is written as an empty array. Null entries are written as JSON null in
            // their place.
            JSONArray arr = new JSONArray();
            for (JsonStore js : infos != null ? infos : new ArrayList<ContentInfo>()) {
                JSONObject jsobj = new JSONObject();
                if (js != null) {
                    js.writeObject(jsobj);
                    arr.put(jsobj);
                } else {
                    arr.put(null);
                }
            }
            obj.put("infos", arr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
