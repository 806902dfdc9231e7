/*
 * Reads one typed value from a JSONObject, returning null instead of throwing when the key is
 * missing or the value can't be converted.
 */
package app.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonUtils {
    /**
     * getInt converts a numeric string, so "42" returns 42; a non-numeric string returns null.
     */
    public static Integer getIntegerOrNull(JSONObject json, String name) {
        try {
            return json.getInt(name);
        } catch(JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Double getDoubleOrNull(JSONObject json, String name) {
        try {
            return json.getDouble(name);
        } catch(JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getStringOrNull(JSONObject json, String name) {
        try {
            return json.getString(name);
        } catch(JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static JSONArray getJsonArrayOrNull(JSONObject json, String name) {
        try {
            return json.getJSONArray(name);
        } catch(JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
