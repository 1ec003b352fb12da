/*
 * Wraps an HttpURLConnection and exposes its status, headers and body; the constructor asks for
 * the response code, which makes the connection send its request. Construction chooses the body
 * stream once: the normal input for status 200, the error stream otherwise. The executed flag
 * keeps later getInputEncoding calls from choosing again. Header lookups share one header map,
 * fetched from the connection on first use. The text, JSON and raw-stream accessors all read that
 * single stream, so they are alternatives rather than steps.
 */
package org.welvovan.mangawatchman.parser.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.common.GlobalLinksUtils;

public class Response {
    public final HttpURLConnection conn;
    InputStream in;
    Map<String, List<String>> headers;
    boolean executed;

    public Response(HttpURLConnection conn) throws IOException {
        this.conn = conn;
        execute();
    }

    private Response execute() throws IOException {
        if(executed) return this;

        // Only exactly 200 counts as success, so a 204 or 302 reads from getErrorStream;
        // HttpURLConnection may return null there, which leaves in null and makes asString return
        // an empty builder.
        if (isOk()) {
            in = GlobalLinksUtils.getInputEncoding(conn);
        } else {
            in = conn.getErrorStream();
        }
        executed = true;
        return this;
    }

    private static final String SET_COOKIE = "Set-Cookie";
    /**
     * The name=value part of every Set-Cookie, without its attributes, joined with "; ", or null
     * when the header is absent.
     */
    public StringBuilder getSetCookies() {
        // getHeader fills headers on first use, so past this check headers holds a Set-Cookie
        // list.
        if (getHeader(SET_COOKIE) == null) return null;
        StringBuilder res = new StringBuilder();
        for (String cookie : headers.get(SET_COOKIE)) {
            if (res.length() > 0) res.append("; ");
            // For the headers "a=1; Path=/" and "b=2", the result is "a=1; b=2".
            res.append(cookie.split(";")[0].trim());
        }
        return res;
    }
    public String getSetCookiesAsString() {
        StringBuilder res = getSetCookies();
        return res != null ? res.toString() : null;
    }

    /**
     * Returns the value of the first Set-Cookie whose name matches exactly, and ignores attributes
     * after the first ';'. For example, "sid=abc; Path=/" gives "abc" for the name "sid", and
     * "sid=; Max-Age=0" gives "".
     */
    public String getSetCookie(String name) {
        if (headers == null) {
            headers = conn.getHeaderFields();
        }
        if (headers == null) return null;

        List<String> lst = headers.get(SET_COOKIE);
        if (lst == null) return null;

        for (int i = 0; i < lst.size(); i++) {
            String s[] = lst.get(i).split(";");
            String values[] = s[0].split("=", 2);
            // A cookie part with no '=', such as "flag", is skipped rather than matched.
            if (values.length < 2) continue;
            if (values[0].equals(name)) return values[1];
        }

        return null;
    }

    public StringBuilder getHeader(String name) {
        if (headers == null) {
            headers = conn.getHeaderFields();
        }
        if (headers == null) return null;

        List<String> lst = headers.get(name);
        if (lst == null) return null;

        // Repeated headers are joined, so the values "x" and "y" give "x; y".
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < lst.size(); i++) {
            if (res.length() > 0) res.append("; ");
            res.append(lst.get(i));
        }
        return res;
    }

    /**
     * These pass straight through HttpURLConnection, which reports 0 for an unknown date and -1
     * for an unknown length.
     */
    public long getLastModified() {
        return conn.getLastModified();
    }
    public long getExpires() {
        return conn.getExpiration();
    }
    public long getDate() {
        return conn.getDate();
    }
    public int getContentLength() {
        return conn.getContentLength();
    }
    public String getAcceptRanges() { return conn.getHeaderField("Accept-Ranges"); }
    public String getAccessControlAllowOrigin() { return conn.getHeaderField("Access-Control-Allow-Origin"); }
    public String getAge() { return conn.getHeaderField("Age"); }
    public String getContentType() { return conn.getContentType(); }
    public String getServer() { return conn.getHeaderField("Server"); }

    public boolean isOk() throws IOException {
        return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
    }
    public int getCode() throws IOException {
        return conn.getResponseCode();
    }

    public StringBuilder asString() throws IOException {
        StringBuilder str = new StringBuilder();
        if(in != null) {
            char[] buff = new char[512];
            // Decodes with the platform default charset and closes the stream afterwards, so the
            // body can be read through this object only once.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            int n;
            while ((n = reader.read(buff)) >= 0) str.append(buff, 0, n);
            reader.close();
        }
        return str;
    }

    public StringBuilder asStringIfOk()  throws IOException {
        // Any status other than 200, including 201, gives null without reading the body.
        if(isOk()) return asString();
        else return null;
    }

    public JSONObject asJson() throws JSONException, IOException {
        // An empty body, for example from a null error stream, makes JSONObject throw
        // JSONException.
        return new JSONObject(asString().toString());
    }

    public JSONObject asJsonIfOk() throws JSONException, IOException {
        if(isOk()) return asJson();
        else return null;
    }

    public InputStream getInputEncoding() throws IOException{
        execute();
        return in;
    }
}
