/*
 * Collects method, URL, headers, cookies, query and form fields, each with-method returning this
 * for chaining. Nothing is sent until execute, which opens an HttpURLConnection, applies timeouts,
 * redirects, headers, the cookie line and authorization in that order, writes the form as the body
 * when one was added, and wraps the connection in a Response. Every call to execute opens a new
 * connection.
 */
package org.welvovan.mangawatchman.parser.api;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.welvovan.common.GlobalLinksUtils;

/**
 * One HTTP request, built step by step; execute() sends it. Query values and form fields are
 * URL-encoded; a form makes the request send it as its body.
 */
public class Request {
    private final String method;
    private final StringBuilder url;
    /**
     * LinkedHashMap keeps the order headers were added; a repeated name replaces the earlier
     * value.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    /**
     * Pairs are joined with "; ", so withCookie("a","1") then withCookie("b","2") gives a=1; b=2;
     * names and values are not encoded.
     */
    private final StringBuilder cookies = new StringBuilder();
    private final StringBuilder query = new StringBuilder();
    /**
     * Null is the signal that no form field was added, which keeps execute from sending a body.
     */
    private StringBuilder form;
    private Authorization authorization;
    private boolean followRedirect = true;

    Request(String method, StringBuilder url) {
        this.method = method;
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public Request withAuthorization(Authorization authorization) {
        this.authorization = authorization;
        return this;
    }

    public Request asChrome() {
        // Goes through withHeader, so a later withHeader for User-Agent replaces it.
        return withHeader("User-Agent", GlobalLinksUtils.CHROME_USER_AGENT);
    }

    public Request withHeaders(Map<String, String> values) {
        if (values != null)
            headers.putAll(values);
        return this;
    }

    public Request withHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public Request withCookie(String name, String value) {
        if (cookies.length() > 0)
            cookies.append("; ");
        cookies.append(name).append('=').append(value);
        return this;
    }

    public Request withFollowRedirect(boolean follow) {
        followRedirect = follow;
        return this;
    }

    public Request addQuery(String name, String value) throws UnsupportedEncodingException {
        append(query, name, value);
        return this;
    }

    public Request addDataForm(String name, String value) throws UnsupportedEncodingException {
        if (form == null)
            form = new StringBuilder();
        append(form, name, value);
        return this;
    }

    private static void append(StringBuilder to, String name, String value) throws UnsupportedEncodingException {
        // Both name and value are encoded, so a space becomes + and & becomes %26, keeping the
        // separators unambiguous.
        if (to.length() > 0)
            to.append('&');
        to.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }

    public Response execute() throws IOException {
        String link = url.toString();
        if (query.length() > 0)
            link += (link.indexOf('?') < 0 ? "?" : "&") + query;
        HttpURLConnection conn = (HttpURLConnection) new URL(link).openConnection();
        conn.setRequestMethod(method);
        // The same limit applies to connecting and to reading.
        conn.setConnectTimeout(GlobalLinksUtils.TIMEOUT_CONNECTION);
        conn.setReadTimeout(GlobalLinksUtils.TIMEOUT_CONNECTION);
        conn.setInstanceFollowRedirects(followRedirect);
        for (Map.Entry<String, String> header : headers.entrySet())
            conn.setRequestProperty(header.getKey(), header.getValue());
        // addRequestProperty adds to any Cookie header given through withHeader rather than
        // replacing it.
        if (cookies.length() > 0)
            conn.addRequestProperty("Cookie", cookies.toString());
        if (authorization != null)
            authorization.setCredentials(conn);
        // setDoOutput must come before getOutputStream, and the body is written and closed before
        // the connection goes to Response; this Content-Type replaces one given through
        // withHeader.
        if (form != null) {
            byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
        }
        return new Response(conn);
    }
}
