package org.welvovan.common;

import org.apache.commons.text.StringEscapeUtils;

public final class HtmlUtils {

	/**
	 * Decodes HTML entities, for example "&amp;lt;b&amp;gt;" gives "&lt;b&gt;". Null gives null.
	 */
	public static String unescape(String html) {
		return StringEscapeUtils.unescapeHtml4(html);
	}
}
