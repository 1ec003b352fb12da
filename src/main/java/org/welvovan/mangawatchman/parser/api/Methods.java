/*
 * Entry points that create a Request: get wraps the URL in a GET request, and custom upper-cases
 * the method, so "post" becomes "POST". The builder is stored without copying.
 */
package org.welvovan.mangawatchman.parser.api;

/**
 * Starts a request: Methods.get(url).asChrome().execute().
 */
public class Methods {

    public static Request get(String url) {
        return new Request("GET", new StringBuilder(url));
    }

    public static Request get(StringBuilder url) {
        return new Request("GET", url);
    }

    /**
     * A null method means GET.
     */
    public static Request custom(String method, StringBuilder url) {
        return new Request(method == null ? "GET" : method.toUpperCase(), url);
    }
}
