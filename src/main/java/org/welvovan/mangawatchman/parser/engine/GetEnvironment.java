package org.welvovan.mangawatchman.parser.engine;

import java.util.HashMap;
import java.util.Map;

/**
 * Variables of the item being parsed (url, host, path, page, pagename), shared by every template
 * and read by ReplacerString replacements as {name}.
 */
public class GetEnvironment {
    public static final GetEnvironment getEnvironment = new GetEnvironment();

    private final Map<String, String> vars = new HashMap<String, String>();

    public void setVar(String name, String value) {
        vars.put(name, value);
    }

    public String getVar(String name) {
        return vars.get(name);
    }
}
