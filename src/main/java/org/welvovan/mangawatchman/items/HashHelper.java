package org.welvovan.mangawatchman.items;

import org.welvovan.common.GlobalStringUtils;

/**
 * Stable hashes that name a manga (by its link) and a chapter (within its manga).
 */
public class HashHelper {

	public static String getMHash2(String link) {
		return GlobalStringUtils.md5Hex(link);
	}

	public static String getCHash2(String mhash, String linkDir) {
		return GlobalStringUtils.md5Hex(mhash + "|" + linkDir);
	}
}
