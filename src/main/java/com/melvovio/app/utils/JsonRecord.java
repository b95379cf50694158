package com.melvovio.app.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One record of the app's data (a database row or a server object) as text fields by name.
 */
public class JsonRecord {

    public final Map<String, String> data = new HashMap<>();

    public JsonRecord() {
    }

    /** Copies the object's fields; JSON null is left out, nested values are kept as JSON text. */
    public JsonRecord(JSONObject object) {
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!object.isNull(key))
                data.put(key, String.valueOf(object.opt(key)));
        }
    }

    public static JsonRecord parse(String json) {
        try {
            return new JsonRecord(new JSONObject(json));
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    public String get(String key) {
        return data.get(key);
    }

    public String get(String key, String defaultValue) {
        String value = data.get(key);
        return value != null ? value : defaultValue;
    }

    public String getOrDefault(String key, String defaultValue) {
        return get(key, defaultValue);
    }

    public String getString(String key) {
        return get(key);
    }

    public String getString(String key, String defaultValue) {
        return get(key, defaultValue);
    }

    /** True when the field is there and not empty. */
    public boolean has(String key) {
        return !StringUtils.isEmpty(data.get(key));
    }

    public JSONObject toJson() {
        return new JSONObject(data);
    }
}
