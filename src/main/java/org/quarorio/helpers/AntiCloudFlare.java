/*
 * Requests the URL through Methods.get(url).asChrome() and checks the page text for "cf-content",
 * printing any IOException and returning its pass flag.
 */
package org.quarorio.helpers;

import java.io.IOException;

import org.welvovan.mangawatchman.parser.api.Methods;

public class AntiCloudFlare {

    public boolean checkCloudFlare(String url) {
        boolean pass = false;
        try {
            StringBuilder str = Methods.get(url).asChrome().execute().asString();
            if(str.toString().contains("cf-content"))
            {
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return pass;
    }
}
