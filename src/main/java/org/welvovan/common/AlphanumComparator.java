/*
 * Orders strings naturally with one index per string: where both hold a digit, digitsEnd finds
 * each digit run and the runs compare by value; other characters compare one by one.
 */
package org.welvovan.common;

public final class AlphanumComparator {

	/**
	 * Natural order: runs of digits compare as numbers, the rest as text, so "Ch 2" comes before
	 * "Ch 10".
	 */
	public static int compareStrings(String s1, String s2) {
		int i = 0, j = 0;
		while (i < s1.length() && j < s2.length()) {
			char c1 = s1.charAt(i), c2 = s2.charAt(j);
			if (Character.isDigit(c1) && Character.isDigit(c2)) {
				int end1 = digitsEnd(s1, i), end2 = digitsEnd(s2, j);
				// The lookahead keeps one digit: "000" becomes "0", and "007" equals "7".
				String n1 = s1.substring(i, end1).replaceFirst("^0+(?=.)", "");
				String n2 = s2.substring(j, end2).replaceFirst("^0+(?=.)", "");
				int result = n1.length() != n2.length() ? n1.length() - n2.length() : n1.compareTo(n2);
				if (result != 0)
					return result;
				i = end1;
				j = end2;
			} else {
				if (c1 != c2)
					return c1 - c2;
				i++;
				j++;
			}
		}
		// When one string runs out, the shorter remainder sorts first: "Ch" comes before "Ch 1".
		return (s1.length() - i) - (s2.length() - j);
	}

	private static int digitsEnd(String s, int from) {
		while (from < s.length() && Character.isDigit(s.charAt(from)))
			from++;
		return from;
	}
}
