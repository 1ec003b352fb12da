/*
 * Browsable file source: getStartDir gives the root entry, getFromUri lists an entry's contents
 * through a name filter, and downloadFile saves a URI to a local file.
 */
package org.welvovan.mangawatchman.parser;

import org.welvovan.mangawatchman.items.WrapDir;
import org.welvovan.mangawatchman.items.WrapFile;

public interface ContentBrowser {
    public static final String PARENT_DIR = "..";

    public WrapFile getStartDir();
    public WrapDir getFromUri(WrapFile file, OnWrapFileListener listener);
    public long downloadFile(String uri, String fileName);

    public static interface OnWrapFileListener {
        /**
         * @param fileName Uri
         * @return True if need to add
         */
        public boolean onFileAdd(String fileName);
    }

}
