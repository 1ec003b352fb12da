/*
 * Defines how a login scheme adds credentials to an outgoing connection.
 */
package org.welvovan.mangawatchman.parser.api;

import java.net.HttpURLConnection;

public interface Authorization {
    void setCredentials(HttpURLConnection conn);
}
