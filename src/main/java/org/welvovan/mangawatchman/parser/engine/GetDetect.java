/*
 * Decides whether, and where, one of several literal patterns occurs in page text, optionally
 * inside a window bounded by start and end markers. createDetect accepts a JSON object with start,
 * end, value and values, a bare array of patterns, or a plain string pattern. detect is a
 * yes-or-no wrapper over getIndex, which returns the match position or -1.
 */
package org.welvovan.mangawatchman.parser.engine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.mangawatchman.items.JSON;

public class GetDetect {
    final String start;
    final String end;
    final String pattern;
    final String[] patterns;

    public static GetDetect createDetect(JSONObject obj, String name) {
        if (obj == null) {
            return null;
        }
        try {
            Object o = JSON.getSafe(obj, name);
            if (o == null) {
                return null;
            }

            if (o instanceof JSONObject) {
                return new GetDetect((JSONObject) o);

            }
            if (o instanceof JSONArray) {
                return new GetDetect((JSONArray) o);
            }
            // Any other non-null value is cast to String.
            return new GetDetect((String) o);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    GetDetect(JSONObject obj) throws JSONException {
        start = JSON.getStringSafe(obj, "start");
        end = JSON.getStringSafe(obj, "end");
        pattern = JSON.getStringSafe(obj, "value");
        patterns = arrayToStrings(JSON.getArraySafe(obj, "values"));
    }

    GetDetect(JSONArray arr) throws JSONException {
        this.start = null;
        this.end = null;
        this.pattern = null;
        this.patterns = arrayToStrings(arr);
    }

    GetDetect(String pattern) {
        start = null;
        end = null;
        this.pattern = pattern;
        this.patterns = null;
    }

    /**
     * Returns null for a missing array, which makes getIndex fall back to the single pattern.
     */
    String[] arrayToStrings(JSONArray arr) throws JSONException {
        if (arr == null) {
            return null;
        }
        String[] patterns = new String[arr.length()];
        for (int i = 0; i < arr.length(); ++i)
            patterns[i] = arr.getString(i);
        return patterns;
    }

    public boolean detect(StringBuilder text) {
        return detect(text, 0);
    }

    public boolean detect(StringBuilder text, int from) {
        return getIndex(text, from) >= 0;
    }

    public int getIndex(StringBuilder text) {
        return getIndex(text, 0);
    }

    public int getIndex(StringBuilder text, int from) {
        int idx, endIndex = text.length();
        // Only the first occurrence of start after from opens the window.
        if (start != null)
            from = text.indexOf(start, from);
        if (from < 0)
            return -1;
        if (end != null)
            endIndex = text.indexOf(end, from);
        // If end is configured but not found, endIndex is -1 and nothing matches; an end found at
        // position 0 also gives no match.
        if (endIndex > 0) {
            if (patterns != null) {
                // Patterns are tried in array order and the first one inside the window wins, even
                // if a later pattern occurs earlier: for ["b","a"] in "ab" the result is 1.
                for (int k = 0; k < patterns.length; k++) {

                    idx = text.indexOf(patterns[k], from);
                    if (idx >= 0 && idx < endIndex)
                        return idx;
                }
            } else {

                idx = text.indexOf(pattern, from);
                if (idx >= 0 && idx < endIndex)
                    return idx;
            }
        }
        return -1;
    }
}
