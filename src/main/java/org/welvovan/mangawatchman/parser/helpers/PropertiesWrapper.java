package org.welvovan.mangawatchman.parser.helpers;

import java.util.Properties;

/**
 * Named settings kept in memory; ConfigPropertiesWrapper keeps them in a file.
 */
public class PropertiesWrapper {
    protected final Properties properties = new Properties();

    public String getValue(String key, String def) {
        return properties.getProperty(key, def);
    }

    /**
     * A stored value that is not a number gives def.
     */
    public long getValue(String key, long def) {
        try {
            return Long.parseLong(properties.getProperty(key, String.valueOf(def)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Null removes the key.
     */
    public void setValue(String key, String value) {
        if (value == null)
            properties.remove(key);
        else
            properties.setProperty(key, value);
    }

    public void setValue(String key, long value) {
        properties.setProperty(key, String.valueOf(value));
    }
}
