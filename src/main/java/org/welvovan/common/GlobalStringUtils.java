package org.welvovan.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class GlobalStringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/**
	 * Hex MD5 of the UTF-8 bytes, for example "" gives "d41d8cd98f00b204e9800998ecf8427e".
	 */
	public static String md5Hex(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(s).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Drops the tags of an HTML fragment; a line break tag becomes a new line. Entities are left
	 * for HtmlUtils.unescape. Null gives null.
	 */
	public static String fromHtmlToString(String html) {
		if (html == null)
			return null;
		return html.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]*>", "");
	}

	/**
	 * Drops the parenthesised parts, for example "Ann (story) Lee" gives "Ann  Lee"; with all false
	 * only the first one goes.
	 */
	public static String removeBraces(String s, boolean all) {
		if (s == null)
			return null;
		return all ? s.replaceAll("\\([^()]*\\)", "") : s.replaceFirst("\\([^()]*\\)", "");
	}
}
