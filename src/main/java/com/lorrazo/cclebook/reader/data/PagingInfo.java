/*
 * Serializes one page's layout as four integer coordinates plus an ordered list of ContentLayout
 * objects. readObject and writeObject use matching keys, so an object that is written reads back
 * with its layouts in the same order.
 */
package com.lorrazo.cclebook.reader.data;

import com.lorrazo.cclebook.reader.ContentLayout;
import com.lorrazo.cclebook.reader.ImageLayout;
import com.lorrazo.cclebook.reader.TableLayout;
import com.lorrazo.cclebook.reader.TextLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PagingInfo implements JsonStore {
    public int ssY, seY, esY, eeY;
    public ArrayList<ContentLayout> layouts = new ArrayList<ContentLayout>();

    @Override
    public void readObject(JSONObject jsobj) {
        // Missing coordinates read as 0.
        ssY = jsobj.optInt("ssY");
        seY = jsobj.optInt("seY");
        esY = jsobj.optInt("esY");
        eeY = jsobj.optInt("eeY");
        JSONArray arr = jsobj.optJSONArray("ls");
        if (arr != null) {
            ContentLayout layout;
            for (int i = 0; i < arr.length(); i++) {
                // The layout class is chosen by key: "ws" gives a TextLayout, "tsList" gives a
                // TableLayout, and anything else gives an ImageLayout.
                if (arr.optJSONObject(i).has("ws")) {
                    layout = new TextLayout();
                } else if (arr.optJSONObject(i).has("tsList")) {
                    layout = new TableLayout();
                } else {
                    layout = new ImageLayout();
                }
                layout.readObject(arr.optJSONObject(i));
                // Layouts are appended, so reading into an instance that already holds layouts
                // keeps the old ones in front.
                layouts.add(layout);
            }
        }
    }

    @Override
    public void writeObject(JSONObject jsobj) {
        try {
            jsobj.put("ssY", ssY);
            jsobj.put("seY", seY);
            jsobj.put("esY", esY);
            jsobj.put("eeY", eeY);
            JSONArray arr = new JSONArray();
            for (ContentLayout l : layouts) {
                JSONObject obj = new JSONObject();
                l.writeObject(obj);
                arr.put(obj);
            }
            jsobj.put("ls", arr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
