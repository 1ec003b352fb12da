/*
 * Finds a chapter page's image URL from the page text and, when configured, derives the link to
 * the page's second half. Building it sets the shared parser.useTwoHalfPage flag, according to
 * whether a "secondHalfPage" replacer exists.
 */
package org.welvovan.mangawatchman.parser.engine;

import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.items.JSON;
import org.welvovan.mangawatchman.items.PageItem;
import org.welvovan.mangawatchman.parser.CustomParser;
import org.welvovan.mangawatchman.parser.test.TestResult;

public class PageComplete extends BasicCompleteMethod {	

	public PageComplete(CustomParser parser, JSONObject completeObj) throws JSONException {
		super(parser, completeObj);
		this.getImage = GetString.createString(completeObj, "image");
		if (completeObj !=null) {
			this.secondHalfPageReplacer = ReplacerString.fromJson(completeObj, "secondHalfPage");
			// The flag on the parser is shared and is set true only when a second-half replacer
			// was built.
			parser.useTwoHalfPage = this.secondHalfPageReplacer != null;
		}
	}
	
	public static final String PROC = "page_complete";
	public static boolean disableTest = false;

	GetString getImage;
	ReplacerString secondHalfPageReplacer;

	@Override
	public String getProcName() {
		return PROC;
	}	
	
	/**
	 * Returns null without an image getter or a match; a relative image is resolved against the
	 * page link.
	 */
	public String getPageImageFromString(StringBuilder text, String pageLink) {
		if (getImage == null)
			return null;
		setVarUrl(pageLink);
		String image = getImage.getValue(text); 
		if (image == null)
			return null;
		return GlobalLinksUtils.getAbsolutTrueUrl(pageLink, image);
	}	

	/**
	 * Returns null when no second-half replacer is configured.
	 */
	public String getPageItemSecondHalf(String link) {
		if (secondHalfPageReplacer == null)
			return null;
		return secondHalfPageReplacer.replaceIfNeeded(link);
	}	
	
	/**
	 * Returns 2 when disabled, 0 for an empty image or a failed assert, and 1 otherwise.
	 */
	@Override
	public int test(TestResult testResult, JSONObject obj) throws JSONException {
		if (disableTest || disableTestComplete)
			return 2;
			
		String link = JSON.getStringSafe(obj, "link");
		String image = parser.getChapterPageImage(link);
		if (GlobalStringUtils.isEmpty(image))
			return 0;
		
		PageItem page = new PageItem(image, link);

		JSONObject assertObj = JSON.getObjectSafe(obj, "assert");
		if (assertObj != null) {
			if (!comparePageValues(testResult, page, assertObj, true))
				return 0;
		}			
		return 1;
	}
	
}
