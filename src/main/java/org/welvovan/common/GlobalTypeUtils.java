package org.welvovan.common;

public final class GlobalTypeUtils {

	/**
	 * The trimmed text as an int, for example " 42 " gives 42; null or anything else gives def.
	 */
	public static int getIntDef(String s, int def) {
		if (s == null)
			return def;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
