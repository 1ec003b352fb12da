package org.welvovan.mangawatchman.parser.engine;

import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.mangawatchman.items.JSON;

/**
 * Picks one of several names: each name's key holds a GetDetect (a pattern, an array of them, or
 * an object with start, end and value), for example "status": {"ongoing": "Ongoing"}.
 */
public class GetEnumDetect {
    final GetDetect[] detectors;
    public int defaultValue = 0;

    public GetEnumDetect(JSONObject obj, String[] names) {
        detectors = new GetDetect[names.length];
        for (int i = 0; i < names.length; i++)
            detectors[i] = GetDetect.createDetect(obj, names[i]);
    }

    public static GetEnumDetect createEnumDetect(JSONObject obj, String name, String[] names) throws JSONException {
        JSONObject o = JSON.getObjectSafe(obj, name);
        return o == null ? null : new GetEnumDetect(o, names);
    }

    /**
     * The index of the first name whose pattern is found from the offset on, else defaultValue.
     */
    public int get(StringBuilder text, int from) {
        for (int i = 0; i < detectors.length; i++)
            if (detectors[i] != null && detectors[i].detect(text, from))
                return i;
        return defaultValue;
    }
}
