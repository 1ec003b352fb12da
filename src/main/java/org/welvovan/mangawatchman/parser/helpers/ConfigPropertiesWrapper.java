/*
 * Binds the inherited Properties to one file. The constructor loads it only when the path is an
 * existing file, otherwise the settings start empty, and saveProperties overwrites the whole file
 * with the current settings.
 */
package org.welvovan.mangawatchman.parser.helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Settings loaded from a properties file when it exists, and written back by saveProperties.
 */
public class ConfigPropertiesWrapper extends PropertiesWrapper {
    private final File file;

    public ConfigPropertiesWrapper(String path) throws IOException {
        file = new File(path);
        if (file.isFile()) {
            // The stream is closed even when load throws.
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        }
    }

    public void saveProperties() throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        }
    }
}
