/*
 * Turns catalog pages into lists of new manga items. The catalog URLs come from the configured
 * iterator. For each URL, getMangaListComplete downloads the page and may descend a
 * slash-separated field path in a JSON response to reach the string that holds the list. It then
 * walks the add_manga matches, drops entries hit by the skip rules, and builds items with an
 * absolute link, a uniq and an optional auto-incremented rating. The rating counter is shared
 * across calls and is reset only by begin().
 */
package org.welvovan.mangawatchman.parser.engine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.HtmlUtils;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.JSON;
import org.welvovan.mangawatchman.items.MangaItemFabric;
import org.welvovan.mangawatchman.parser.CustomParser;
import org.welvovan.mangawatchman.parser.api.Methods;
import org.welvovan.mangawatchman.parser.test.TestResult;

public class MangaListComplete extends BasicCompleteMethod {

	public MangaListComplete(CustomParser parser, JSONObject completeObj) throws JSONException {
		super(parser, completeObj);
		this.iterator = GetIterator.makeIterator(completeObj, "iterator");

		//rating_auto_inc
		JSONObject ratingAutoIncObj = JSON.getObjectSafe(completeObj, "rating_auto_inc");
		if (ratingAutoIncObj != null) {
			// The current values (0) are passed as defaults, so missing keys leave auto-increment
			// off or start it from 0.
			ratingAutoInc = JSON.getIntSafe(ratingAutoIncObj, "inc", ratingAutoInc);
			ratingAutoIncStart = JSON.getIntSafe(ratingAutoIncObj, "start", ratingAutoIncStart);
		}			
		
		//add_manga
		addManga = AddChapter.createAddChapter(completeObj, "add_manga");
		
		//link_corrector
		mangaLinkCorrector = ReplacerString.createCorrectionArray(completeObj, "link_corrector");
	}		

	public static final String PROC = "manga_list_complete";
	public static boolean disableTest = false;

	public GetIterator iterator;
	AddChapter addManga;
	ReplacerString mangaLinkCorrector[];
	
	int ratingAutoInc = 0;
	int ratingAutoIncStart = 0;
	/**
	 * Persists across getMangaListComplete calls, so ratings keep counting across pages until
	 * begin(); for example, start 100 and inc 1 give the first manga 101.
	 */
	int currentAutoIncRating; //номер_строки * ratingAutoInc
	
	@Override
	public String getProcName() {
		return PROC;
	}

	/**
	 * The iterator is reset on every call; without an iterator the list is empty.
	 */
	public ArrayList<String> getCatalogUrls() {
		ArrayList<String> result = new ArrayList<>();
		if (iterator != null) {
			iterator.reset();
			while (iterator.next())
				result.add(iterator.get());
		}
		return result;
	}
	
	@Override
	public void begin() {
		currentAutoIncRating = ratingAutoIncStart;
	}
	
	@Override
	public void end() {
		
	}

	/**
	 * Returns null when the download fails (the IO error is printed) or when a JSON path step is
	 * neither a string nor an object.
	 */
	public ArrayList<BaseMangaItem> getMangaListComplete(String url) {
		setVarUrl(url);
		StringBuilder text = null;
		try {
			text = Methods.get(new StringBuilder(url)).withAuthorization(parser.getAuthorization()).asChrome().execute().asString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (text == null)
			return null;

		//переходим к списку из json ответа
		if (getRequest != null && getRequest.jsonField != null) {
			// For a path "data/html", each field is read in turn and the first string value found
			// becomes the text. A JSON parse error is printed and the raw response is kept, as it
			// is when the path ends on an object.
			String fields[] = getRequest.jsonField.split("\\/");
			try {
				JSONObject obj = new JSONObject(text.toString());
				for (int i = 0; i < fields.length; ++i) {
					String fieldName = fields[i];
					Object value = obj.get(fieldName);
					if (value instanceof String) {
						text = new StringBuilder((String) value);
						break;
					} else if (value instanceof JSONObject)
						obj = (JSONObject)value;
					else
						return null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}		
		
		ArrayList<BaseMangaItem> result = new ArrayList<>();
		// Resets the match cursor so the walk starts at the top of the text.
		addManga.reset(text);

		nextEntry:
		while (addManga.next(text)) {

			String link = addManga.getLink(text);
			String title = HtmlUtils.unescape(GlobalStringUtils.fromHtmlToString(addManga.getTitle(text)));
			String uniq = addManga.getUniq(text);

			//подготовка к нижеслдеующей проверке пропуска записей из списка
			JSONArray skipwithtext = null;
			JSONArray dontskip = null;
			JSONArray skipmatch = null;
			if (addManga.getSkipManga != null) {
				skipwithtext = addManga.getSkipManga.skipwithtext;
				dontskip = addManga.getSkipManga.dontskip;
				skipmatch = addManga.getSkipManga.skipmatch;
			}

			// The skip arrays are read before this check, but an entry without a link or title is
			// dropped before any skip test.
			if (link == null || title == null)
				continue;

			// Built before the skip tests; an item for a skipped entry is simply discarded.
			BaseMangaItem manga = MangaItemFabric.makeMangaItem(parser);

			//тест skipwithtext
			if (skipwithtext != null) {
				// A title containing any skipwithtext string is dropped unless it also contains
				// some dontskip string. With skipwithtext ["Novel"] and dontskip ["Manga"], "X
				// Novel" is dropped and "X Novel Manga" is kept; with no dontskip, every such
				// title is dropped.
				for (int i = 0; i < skipwithtext.length(); ++i) {
					String currText = skipwithtext.getString(i);
					int entryForSkip = title.indexOf(currText);
					if (entryForSkip != -1) {
						if (dontskip == null || dontskip.length() == 0)
							continue nextEntry;
						for (int j = 0; j < dontskip.length(); ++j) {
							String currTextDontSkip = dontskip.getString(j);
							int entryDontSkip = title.indexOf(currTextDontSkip);
							if (entryDontSkip != -1)
								break;
							else if (j == dontskip.length() - 1)
								continue nextEntry;
						}
					}
				}
			}
			//тест skipMatch
			if (skipmatch != null) {
				// An exact match against the unescaped title, before trimming, drops the entry.
				for (int i = 0; i < skipmatch.length(); ++i) {
					String currTextSkipMatch = skipmatch.getString(i);
					if (title.equals(currTextSkipMatch)) 
						continue nextEntry;
				}
			}

			manga.StartDate = System.currentTimeMillis();				
			manga.parserId = parser.parserId;
			manga.parserUri = parser.getParserUri();
			manga.Title = title.trim();	

			//link
			link = GlobalLinksUtils.getAbsolutTrueUrl(url, link);
			manga.setMangaLink(link);

			//uniq
			if (GlobalStringUtils.isEmpty(uniq))
				uniq = GlobalLinksUtils.getPageName(link, true);
			manga.setUniq(uniq);

			//rating auto inc
			if (ratingAutoInc != 0) {
				currentAutoIncRating += ratingAutoInc;
				manga.Rating = currentAutoIncRating;
			}

			result.add(manga);
		}
		return result;
	}

	@Override
	public int test(TestResult testResult, JSONObject obj) throws JSONException {		
		if (disableTest || disableTestComplete)
			return 2;
		
		int teststeps = 0;
		
		// "testpages" limits how many catalog URLs are tested; 0 or absent means all of them.
		for (int i = 0; i < obj.names().length(); ++i) {
			String name = obj.names().getString(i);
			if (name.equals("testpages"))
				teststeps = obj.getInt(name);	
		}
		
		ArrayList<BaseMangaItem> mangas = new ArrayList<>();
		
		ArrayList<String> urls = parser.getCatalogUrls();
		boolean needProgress = urls.size() > 1;
		// step is a tenth of the URL count, and progress is logged each time the success count n
		// reaches next. With 25 URLs progress is logged at n = 2, 4, 6 and so on; with fewer than
		// 10 URLs, step is 0 and every success logs. Failed pages are logged at level 10 and do
		// not advance n.
		for (int i = 0, n = 0, next = urls.size() / 10, step = urls.size() / 10;
				i < (teststeps == 0 ? urls.size() : Math.min(teststeps, urls.size())); ++i) {
			String url = urls.get(i);
			List<BaseMangaItem> list = parser.getMangaListComplete(url);
			if (list == null) 
				testResult.logln(10, "error complete url: " + url);
			else {
				mangas.addAll(list);			
				if (needProgress && n >= next) {
					testResult.logStepProgress();
					next += step;
				}
				n++;
			}
		}
		
		JSONObject assertObj = JSON.getObjectSafe(obj, "assert");
		if (assertObj != null) {
			if (!compareMangaItemsValues(testResult, mangas, assertObj, true))
				return 0;
		}			
		
		return 1;
	}
	
	
}
