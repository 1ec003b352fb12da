/*
 * Builds a cookie-based login from a JSON description: named values, a request to send and an
 * optional check of the reply. The constructor parses these and then loads any stored values,
 * cookies and login time. authorize commits each value into a request, sends it, checks the reply,
 * and keeps the reply's Set-Cookie pairs together with the current time. setCredentials adds those
 * cookies to later connections and first logs in again when the stored login has expired. All
 * state is persisted through ParserClass.propertiesWrapper under keys prefixed with the parser id.
 */
package org.welvovan.mangawatchman.parser.engine;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.mangawatchman.items.JSON;
import org.welvovan.mangawatchman.parser.CustomParser;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.api.Authorization;
import org.welvovan.mangawatchman.parser.api.Methods;
import org.welvovan.mangawatchman.parser.api.Request;
import org.welvovan.mangawatchman.parser.api.Response;

public class AuthorizationComplete implements Authorization {
    public static final String PROC = "authorization_complete";

    /**
     * Value names are written under the same prefix as these keys, so a value named "cookies" or
     * "last-auth" would share their property.
     */
    private static final String PROP_COOKIES = "cookies";
    private static final String PROP_LAST_AUTH = "last-auth";

    // Value ---------------------------------------------------------------------------------------
    public static class AuthValue {
        /**
         * forw chooses where commit puts the value; a non-null kind makes loadCredentials replace
         * value with its stored copy.
         */
        public String name, value, hint, label, kind, forw;

        public AuthValue(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public AuthValue(String name, JSONObject obj) throws JSONException {
            this.name = name;
            value = JSON.getStringSafe(obj, "value");
            hint = JSON.getStringSafe(obj, "hint");
            label = JSON.getStringSafe(obj, "label");
            kind = JSON.getStringSafe(obj, "kind");
            forw = JSON.getStringSafe(obj, "forward");
        }

        public void commit(Request req) throws UnsupportedEncodingException {
            // Without forw, GET, DELETE and HEAD carry the value in the query and any other
            // method, such as "post", in form data. An unrecognised forw such as "body" adds
            // nothing.
            if(value == null) return;
            if(forw == null) {
                String method = req.getMethod();
                if("GET".equalsIgnoreCase(method) || "DELETE".equalsIgnoreCase(method) || "HEAD".equalsIgnoreCase(method)) req.addQuery(name, value);
                else req.addDataForm(name, value);
            } else if("query".equalsIgnoreCase(forw)) req.addQuery(name, value);
            else if("form".equalsIgnoreCase(forw)) req.addDataForm(name, value);
            else if("header".equalsIgnoreCase(forw)) req.withHeader(name, value);
            else if("cookie".equalsIgnoreCase(forw)) req.withCookie(name, value);
        }
    }

    // Class ---------------------------------------------------------------------------------------

    final CustomParser parser;
    public List<AuthValue> values;
    public String logo, title, text, registration, recovery;
    /**
     * A lifetime in milliseconds counted from lastAuthorization; 0 means a login never expires.
     */
    public long expires;

    /**
     * The joined name=value pairs from the last login; non-null is what isLogIn treats as logged
     * in.
     */
    private String cookies;
    private long lastAuthorization;

    public AuthorizationComplete(CustomParser parser, JSONObject obj) throws JSONException {
        this.parser = parser;
        values = new ArrayList<AuthValue>();

        logo = JSON.getStringSafe(obj, "logo");
        title = JSON.getStringSafe(obj, "title");
        text = JSON.getStringSafe(obj, "text");
        registration = JSON.getStringSafe(obj, "registration");
        recovery = JSON.getStringSafe(obj, "recovery");

        expires = JSON.getLongSafe(obj, "expires", expires);

        JSONObject valuesObj = JSON.getObjectSafe(obj, "values");
        JSONArray namesArr = valuesObj.names();
        for(int i=0; namesArr != null && i< namesArr.length(); i++) {
            String name = namesArr.getString(i);

            // A string entry such as {"user":"x"} becomes a value with no kind or forw. Object
            // entries carry the full options, and numbers or booleans are skipped.
            Object o = valuesObj.get(name);
            if(o instanceof String) values.add(new AuthValue(name, (String) o));
            else if(o instanceof JSONObject) values.add(new AuthValue(name, (JSONObject) o));
        }

        JSONObject requestObj = JSON.getObjectSafe(obj, "request");
        // With no "request" object, authRequest stays null and authorize returns false.
        if(requestObj != null) authRequest = new AuthRequest(requestObj);

        JSONObject responseCheckObj = JSON.getObjectSafe(obj, "response_check");
        if(responseCheckObj != null) authResponseCheck = new AuthResponseCheck(responseCheckObj);

        // Runs last because it reads the parsed values and builds keys from parser.
        loadCredentials();
    }

    public boolean isLogIn() { return cookies != null; }
    public boolean isExpired() {
        // With expires 3600000 and lastAuthorization 1000, the login counts as expired once the
        // clock passes 3601000. A login time of 0 counts as expired whenever expires is non-zero.
        return expires != 0 && (lastAuthorization == 0 || lastAuthorization + expires < System.currentTimeMillis());
    }

    public void logOut() {
        cookies = null;
        lastAuthorization = 0;
        // The stored login time and values stay; only the cookie property is cleared.
        setProp(PROP_COOKIES, null);
    }

    public void loadCredentials() {
        for(int i=0; i<values.size(); i++) {
            AuthValue val = values.get(i);
            // Only values with a kind are read back, and the JSON value serves as the default when
            // nothing is stored.
            if(val.kind != null) val.value = getProp(val.name, val.value);
        }

        cookies = getProp(PROP_COOKIES, cookies);
        lastAuthorization = getProp(PROP_LAST_AUTH, lastAuthorization);
    }

    public void saveCredentials() {
        for(int i=0; i<values.size(); i++) {
            AuthValue val = values.get(i);
            // Every non-null value is saved, whether or not it has a kind, while cookies and time
            // are saved only when logged in.
            if(val.value != null) setProp(val.name, val.value);
        }

        if(cookies != null) {
            setProp(PROP_COOKIES, cookies);
            setProp(PROP_LAST_AUTH, lastAuthorization);
        }
    }

    // Request -------------------------------------------------------------------------------------
    public static class AuthRequest {
        public String url, method;
        public Map<String, String> headers;

        public AuthRequest(JSONObject obj) throws JSONException {
            url = JSON.getStringSafe(obj, "url");
            method = JSON.getStringSafe(obj, "method");
            headers = makeMapFromJson(obj, "headers");
        }
    }


    public boolean authorize() throws IOException {
        if(authRequest == null || authRequest.url == null) return false;

        // Redirects are turned off, so the checked reply and its Set-Cookie headers belong to the
        // login URL itself.
        Request req = Methods.custom(authRequest.method, new StringBuilder(authRequest.url))
                             .withHeaders(authRequest.headers)
                             .withFollowRedirect(false);

        for(int i=0; i<values.size(); i++) {
            AuthValue val = values.get(i);
            val.commit(req);
        }

        Response resp = req.execute();

        // A failed check returns before anything changes, leaving earlier cookies and login time
        // as they were.
        if(authResponseCheck != null && !authResponseCheck.check(resp)) return false;

        // A login that sets no cookie keeps the earlier ones.
        StringBuilder setCookies = resp.getSetCookies();
        if(setCookies != null) cookies = setCookies.toString();
        // The time is refreshed even when no cookie arrived, so isLogIn still depends on cookies
        // from an earlier login.
        lastAuthorization = System.currentTimeMillis();

        saveCredentials();

        return true;
    }

    private AuthRequest authRequest;
    private AuthResponseCheck authResponseCheck;

    // Response Check ------------------------------------------------------------------------------
    public static class AuthResponseCheck {
        /**
         * The default of -1, like 0, skips the status test, since only positive codes are
         * compared.
         */
        public int status;
        public Map<String, String> cookies, headers;
        public String body;

        public AuthResponseCheck(JSONObject obj) throws JSONException {
            status = JSON.getIntSafe(obj, "status", -1);
            cookies = makeMapFromJson(obj, "cookies");
            headers = makeMapFromJson(obj, "headers");
            body = JSON.getStringSafe(obj, "body");
        }

        /**
         * Tests status, then cookies, then headers, then body, and returns false at the first
         * miss; each configured expression goes to BasicCompleteMethod.compareValues. A cookie or
         * header that is absent fails before any comparison.
         */
        public boolean check(Response resp) throws IOException {
            if(status > 0) if(resp.conn.getResponseCode() != status) return false;

            if(cookies != null) {
                for (String name : cookies.keySet()) {
                    String value = resp.getSetCookie(name);
                    if (value == null) return false;

                    String expression = cookies.get(name);
                    if (!BasicCompleteMethod.compareValues(expression, value)) return false;
                }
            }

            if(headers != null) {
                for (String name : headers.keySet()) {
                    StringBuilder headerValue = resp.getHeader(name);
                    if (headerValue == null) return false;

                    String expression = headers.get(name);
                    if (!BasicCompleteMethod.compareValues(expression, headerValue.toString())) return false;
                }
            }

            // The body is read last because asString consumes the response stream.
            if(body != null) if(!BasicCompleteMethod.compareValues(body, resp.asString().toString())) return false;

            return true;
        }
    }

    static Map<String, String> makeMapFromJson(JSONObject obj, String name) throws JSONException {
        // Gives null when the key is missing or is not an object, and callers treat null as
        // "nothing to apply".
        if(!obj.has(name)) return null;
        Object o = obj.get(name);
        if(!(o instanceof JSONObject)) return null;

        Map<String, String> res = new HashMap<String, String>();
        JSONObject map = (JSONObject)o;
        JSONArray keys = map.names();
        for(int i=0; keys != null && i<keys.length(); i++) {
            String key = keys.getString(i);
            res.put(key, map.getString(key));
        }
        return res;
    }

    @Override
    public void setCredentials(HttpURLConnection conn) {
        // Only an existing login is refreshed; a parser that never logged in sends no cookie.
        if(!isLogIn()) return;
        if(isExpired()) {
            try {
                authorize();
            } catch (IOException e) {
                // After a failed or rejected re-login, the earlier cookie string is still sent
                // below.
                e.printStackTrace();
            }
        }
        if(!isLogIn()) return;

        conn.addRequestProperty("Cookie", cookies);
    }

    // Properties ----------------------------------------------------------------------------------
    String propName(String name) {
        // For a parserId of 7 and the name "cookies", the key is "7.auth.cookies".
        return "" + parser.parserId + ".auth." + name;
    }

    String getProp(String name, String def) {
        // Without a properties wrapper, reads return their defaults and writes do nothing, so
        // credentials last only as long as this object.
        if(ParserClass.propertiesWrapper == null) return def;
        return ParserClass.propertiesWrapper.getValue(propName(name), def);
    }

    long getProp(String name, long def) {
        if(ParserClass.propertiesWrapper == null) return def;
        return ParserClass.propertiesWrapper.getValue(propName(name), def);
    }

    void setProp(String name, String value) {
        if(ParserClass.propertiesWrapper == null) return;
        ParserClass.propertiesWrapper.setValue(propName(name), value);
    }

    void setProp(String name, long value) {
        if(ParserClass.propertiesWrapper == null) return;
        ParserClass.propertiesWrapper.setValue(propName(name), value);
    }

}
