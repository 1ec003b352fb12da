/*
 * Holds an HTTP method, header strings and a JSON field name read from a request config, and
 * applies the method and headers to a connection before it is used.
 */
package org.welvovan.mangawatchman.parser.engine;

import java.net.HttpURLConnection;
import java.net.ProtocolException;

import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.mangawatchman.items.JSON;

public class GetRequest {

    public String method;
    public String[] headers;
    public String jsonField;

    public GetRequest(JSONObject obj) throws JSONException {
        method = JSON.getStringSafe(obj, "method");
        jsonField = JSON.getStringSafe(obj, "json");
    }

    public void setRequest(HttpURLConnection httpConnection) throws ProtocolException {
        if (method != null) {
            httpConnection.setRequestMethod(method);
        }
        // Each header is split on ':' and set only if that yields exactly two parts, so values
        // that contain a colon are skipped.
        for (String s : headers) {
            String[] ss = s.split(":");
            if (ss.length == 2) {
                httpConnection.setRequestProperty(ss[0], ss[1]);
            }
        }
    }
}
