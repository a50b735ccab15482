package com.lorrazo.cclebook.reader.data;

import org.json.JSONObject;

/**
 * <p>可与json对象互相转换的数据对象</p>
 *
 */
public interface JsonStore {
    /**
     * 从json对象读入数据结构信息
     *
     * @param jsobj
     */
    public void readObject(JSONObject jsobj);

    /**
     * 将对象写入到json对象中
     *
     * @param jsobj
     */
    public void writeObject(JSONObject jsobj);
}
