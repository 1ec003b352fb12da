/*
 * Loads a template file into a JSONObject and wraps org.json lookups. get goes through opt, so it
 * yields null for an absent key instead of throwing. The typed getters test has() first and only
 * then call the strict org.json getter. getStringArray builds on get to accept either form of a
 * string list.
 */
package org.welvovan.mangawatchman.items;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.common.GlobalFilesUtils;

/**
 * Reads parser templates. Every getter returns its default (null unless given) when the key is
 * absent, and throws JSONException when the value has the wrong type.
 */
public class JSON {

    public static JSONObject fromFile(File f) throws IOException, JSONException {
        // A missing path or a folder gives null rather than an error, so callers must check for
        // null; unreadable text or invalid JSON still throws.
        if (!f.isFile())
            return null;
        return new JSONObject(GlobalFilesUtils.getStringFromFile(f));
    }

    public static Object get(JSONObject obj, String name) {
        return obj.opt(name);
    }

    public static Object getSafe(JSONObject obj, String name) throws JSONException {
        return get(obj, name);
    }

    public static String getStringSafe(JSONObject obj, String name) throws JSONException {
        return getStringSafe(obj, name, null);
    }

    public static String getStringSafe(JSONObject obj, String name, String def) throws JSONException {
        // has() is also true for a key holding JSON null, so such a key reaches getString and
        // throws rather than giving def.
        return obj.has(name) ? obj.getString(name) : def;
    }

    public static int getIntSafe(JSONObject obj, String name, int def) throws JSONException {
        return obj.has(name) ? obj.getInt(name) : def;
    }

    public static long getLongSafe(JSONObject obj, String name, long def) throws JSONException {
        return obj.has(name) ? obj.getLong(name) : def;
    }

    public static boolean getBooleanSafe(JSONObject obj, String name, boolean def) throws JSONException {
        return obj.has(name) ? obj.getBoolean(name) : def;
    }

    public static JSONObject getObjectSafe(JSONObject obj, String name) throws JSONException {
        return getObjectSafe(obj, name, null);
    }

    public static JSONObject getObjectSafe(JSONObject obj, String name, JSONObject def) throws JSONException {
        return obj.has(name) ? obj.getJSONObject(name) : def;
    }

    public static JSONArray getArraySafe(JSONObject obj, String name) throws JSONException {
        return obj.has(name) ? obj.getJSONArray(name) : null;
    }

    /**
     * A single string or an array of strings, as an array.
     */
    public static String[] getStringArray(JSONObject obj, String name) throws JSONException {
        Object o = get(obj, name);
        if (o == null)
            return null;
        // A lone string becomes a one-element array, for example "a" gives ["a"].
        if (o instanceof String)
            return new String[]{(String) o};
        // A number, object or any other non-array value makes getJSONArray throw here.
        JSONArray arr = obj.getJSONArray(name);
        String[] result = new String[arr.length()];
        for (int i = 0; i < arr.length(); i++)
            result[i] = arr.getString(i);
        return result;
    }
}
