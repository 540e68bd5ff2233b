/*
 * Converts between JSON text and the maps kept in MyApplication. Two readers pull either a value
 * or a list of filtered objects out of a message string, and three writers serialise the device
 * states and the two infrared code tables from MyApplication's shared collections. The readers
 * swallow parse errors and return null or an empty list, so callers test for those results instead
 * of catching exceptions.
 */
package com.drarania.smartgatewayusb.utils;

import com.drarania.smartgatewayusb.MyApplication;
import com.drarania.smartgatewayusb.entity.DeviceSta;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON工具类，服务器消息的读取与本地数据的序列化
 */
public class JsonUtils {

    /**
     * 取JSON对象中key对应的值的文本；文本为空、不是对象或没有该key时返回null
     */
    public static String jsonStringToString(String json, String key) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (!jsonObject.has(key) || jsonObject.isNull(key)) {
                return null;
            }
            // Values that are not strings come back as JSON text; for example, {"data":{"a":1}}
            // with key data gives {"a":1}.
            return jsonObject.get(key).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * 把JSON数组（listKey为null时）或对象中listKey下的数组转成列表，每个元素只保留keys中有的字段；读不出时返回空列表
     */
    public static List<Map<String, Object>> jsonStringToList(String json, String[] keys, String listKey) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (json == null) {
            return list;
        }
        try {
            JSONArray array = listKey == null ? new JSONArray(json) : new JSONObject(json).getJSONArray(listKey);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                Map<String, Object> map = new HashMap<>();
                // Keys that are missing or null in an item are left out, so a map may be empty.
                // For example, with keys {dev_type, sta}, {"dev_type":"KG","x":1} gives
                // {dev_type=KG}.
                for (String key : keys) {
                    if (item.has(key) && !item.isNull(key)) {
                        map.put(key, item.get(key));
                    }
                }
                list.add(map);
            }
        } catch (JSONException e) {
            // An error partway through keeps the items already added, so a partial list can be
            // returned.
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 所有设备状态：{"dev_id":{"dev_type":"KG","sta":"01"},...}
     */
    public static String getAllDevStaJson() {
        JSONObject all = new JSONObject();
        try {
            for (Map.Entry<String, DeviceSta> entry : MyApplication.getInstance().getStaMap().entrySet()) {
                JSONObject sta = new JSONObject();
                // Uses the first two KW_STA names as keys, the same keys MyApplication.onCreate
                // filters on when it reads the status file back.
                sta.put(ConstantsUtils.ENTITY_KEYWORD.KW_STA[0], entry.getValue().getDev_type());
                sta.put(ConstantsUtils.ENTITY_KEYWORD.KW_STA[1], entry.getValue().getSta());
                all.put(entry.getKey(), sta);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return all.toString();
    }

    /**
     * 宏辛达码库：{"lid":"code",...}
     */
    public static String getHXDCodeJson() {
        return new JSONObject(MyApplication.getInstance().getHxdCode()).toString();
    }

    /**
     * 非空调码库：{"lid":{"key":"code",...},...}
     */
    public static String getNotKTCodeJson() {
        return new JSONObject(MyApplication.getInstance().getNotKTCode()).toString();
    }
}
