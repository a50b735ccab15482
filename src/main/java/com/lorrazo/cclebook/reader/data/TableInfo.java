/*
 * Holds a table as rows of cell TextInfo objects and round-trips it through JSON as an array of
 * row arrays under "tsList", after ContentInfo's own fields.
 */
package com.lorrazo.cclebook.reader.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TableInfo extends ContentInfo {

    /**
     * Each inner list is one row in cell order. Rows can differ in length, since html2Str adds a
     * cell only when it holds paragraph text.
     */
    public ArrayList<ArrayList<TextInfo>> textInfosList = new ArrayList<ArrayList<TextInfo>>();

    @Override
    public void readObject(JSONObject jsobj) {
        super.readObject(jsobj);
        if (jsobj.has("tsList")) {
            JSONArray list = jsobj.optJSONArray("tsList");
            // Rows are appended, so reading into a table that already has rows keeps the earlier
            // ones in front.
            for (int i = 0; i < list.length(); i++) {
                JSONArray arr = list.optJSONArray(i);
                ArrayList<TextInfo> textInfos = new ArrayList<TextInfo>();
                for (int j = 0; j < arr.length(); j++) {
                    TextInfo info = new TextInfo();
                    info.readObject(arr.optJSONObject(j));
                    textInfos.add(info);
                }
                textInfosList.add(textInfos);
            }
        }
    }

    @Override
    public void writeObject(JSONObject obj) {
        super.writeObject(obj);
        try {
            JSONArray arrList = new JSONArray();
            for (ArrayList<TextInfo> infos : textInfosList) {
                JSONArray arr = new JSONArray();
                for (TextInfo info : infos) {
                    JSONObject jsobj = new JSONObject();
                    info.writeObject(jsobj);
                    arr.put(jsobj);
                }
                arrList.put(arr);
            }
            // "tsList" is written even for an empty table. PageInfo.readObject rebuilds a
            // TableInfo from this key only after checking for "c" and "img".
            obj.put("tsList", arrList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
