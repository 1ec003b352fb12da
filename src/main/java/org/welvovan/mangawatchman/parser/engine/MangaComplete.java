/*
 * Fills in one manga item's details and chapter list from its downloaded page, following a JSON
 * template. The constructor builds one or more MangaCompleteProc objects from the "manga_complete"
 * value, which may be an object or an array. getMangaComplete runs the first proc whose condition
 * matches, or that has no condition. That proc sets the title, author, summary, cover, read
 * direction, status, rating, maturity, genres and tags. It then reads chapters from the given
 * page, from one linked page, or from several linked pages, which are fetched with the parser's
 * authorization. Chapters that are not already known are appended to the item and stamped with
 * consecutive times.
 */
package org.welvovan.mangawatchman.parser.engine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.GlobalTypeUtils;
import org.welvovan.common.HtmlUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.JSON;
import org.welvovan.mangawatchman.items.MangaGenre;
import org.welvovan.mangawatchman.items.MangaItemFabric;
import org.welvovan.mangawatchman.parser.BasicParser;
import org.welvovan.mangawatchman.parser.CustomParser;
import org.welvovan.mangawatchman.parser.api.Methods;
import org.welvovan.mangawatchman.parser.test.TestResult;

public class MangaComplete extends BasicCompleteMethod {

	public MangaComplete(CustomParser parser, JSONObject templ) throws JSONException {
		super(parser);
		// If the value is neither an object nor an array, procs keeps the empty array from its
		// field initializer, so empty() is true and getMangaComplete returns false.
		Object o = JSON.get(templ, PROC);  
		if (o instanceof JSONObject) 
			this.procs = new MangaCompleteProc[]{new MangaCompleteProc(parser, (JSONObject)o)};
		else if (o instanceof JSONArray) {
			JSONArray combsArr = (JSONArray)o;
			// One proc is built per array element, in array order; the order matters because the
			// first proc whose condition matches is the one that runs.
			this.procs = new MangaCompleteProc[combsArr.length()];
			for (int i = 0; i < combsArr.length(); i++)
				this.procs[i] = new MangaCompleteProc(parser, combsArr.getJSONObject(i));		
		}	
	}	

	public static final String PROC = "manga_complete";
	/**
	 * Checked in test() together with the inherited disableTestComplete; when either is set, test
	 * returns 2 without fetching anything.
	 */
	public static boolean disableTest = false;

	/**
	 * An inner class, so each proc can use the outer setVarUrl, getLinksAfterCorrection,
	 * addChapter and parser; getMangaComplete skips any getter field that is null.
	 */
	public class MangaCompleteProc {		
		/**
		 * When true, new chapters keep page order in the batch list; when false, each is put at
		 * the front, which reverses the order in which date stamps are handed out.
		 */
		boolean chaptersOrder;
		
		GetDetect getCondition;		
		GetString getTitle;
		GetString getAuthor;
		GetString getSummary;
		GetString getCover;
		GetDetect getIsMature;
		
		GetString addGenre;
		GetArrayString addGenres;
		GetString addTag;
		GetArrayString addTags;

		AddChapter addChapter;
		
		GetString getRating;
		GetEnumDetect readDirection;
		GetEnumDetect statusDetector;

		GetString getChaptersFromPage;
		GetArrayString getChaptersFromPages;
		
		ReplacerString[] chapterLinkCorrector;
		
		/**
		 * Every proc writes parser.mangaUriPostfix, so with an array of procs the value from the
		 * last element is the one that remains.
		 */
		public MangaCompleteProc(CustomParser parser, JSONObject completeObj) throws JSONException {
		
			//chapterLinkCorrector
			this.chapterLinkCorrector = ReplacerString.createCorrectionArray(completeObj, "link_corrector");

			//postfix
			parser.mangaUriPostfix = JSON.getStringSafe(completeObj, "postfix");
			
			//chaptersOrder
			this.chaptersOrder = JSON.getBooleanSafe(completeObj, "chapters_order", parser.chaptersOrder);

			//getCondition
			this.getCondition = GetDetect.createDetect(completeObj, "condition");

			//getTitle
			this.getTitle = GetString.createString(completeObj, "title");

			//author
			this.getAuthor = GetString.createString(completeObj, "author");
			
			//getSummary
			this.getSummary = GetString.createString(completeObj, "summary");
			
			//getCover
			this.getCover = GetString.createString(completeObj, "cover");
			
			//addGenre
			this.addGenre = GetString.createString(completeObj, "add_genre");
			
			//addGenres
			this.addGenres = GetArrayString.createArrayString(completeObj, "add_genres");
			
			//addTag
			this.addTag = GetString.createString(completeObj, "add_tag");
			
			//addTags
			this.addTags = GetArrayString.createArrayString(completeObj, "add_tags");
			
			//getRating
			this.getRating = GetString.createString(completeObj, "rating");
			
			//getIsMature
			this.getIsMature = GetDetect.createDetect(completeObj, "is_mature");

			
			//getChaptersFromPage
			this.getChaptersFromPage = GetString.createString(completeObj, "chapters_from_page");
			
			//getChaptersFromPages
			this.getChaptersFromPages = GetArrayString.createArrayString(completeObj, "chapters_from_pages");
			
			//readDirection
			JSONObject readDirObj = JSON.getObjectSafe(completeObj, "read_dir");
			if (readDirObj != null) {
				// Index 0 means left to right and 1 means right to left, so a default of 1 makes
				// an unmatched page read right to left.
				this.readDirection = new GetEnumDetect(readDirObj, new String[]{"left_to_right", "right_to_left"});
				this.readDirection.defaultValue = 1;
			}
            
			// The indices 0 to 5 are the status codes stored in mItem.Status; getChaptersFromPage
			// relies on 0 being "unknown" and 5 being "empty".
			this.statusDetector = GetEnumDetect.createEnumDetect(completeObj, "status", 				
					new String[]{"unknown", "ongoing", "complete", "single", "licensed", "empty"});	
			
			this.addChapter = AddChapter.createAddChapter(completeObj, "add_chapter");				

		}				
		
		/**
		 * Returns the corrected variants of a chapter link, which are tried in turn when looking
		 * up a chapter that is already stored.
		 */
		public List<String> getChapterLinks(String link) {
			return getLinksAfterCorrection(chapterLinkCorrector, link);
		}
		
		/**
		 * Returns false only when chapters_from_page gives no link or its fetch fails; failed
		 * fetches under chapters_from_pages are ignored and the result is still true.
		 */
		public Boolean getMangaComplete(StringBuilder text, BaseMangaItem mItem, ArrayList<String> chapters) {		
			
			// Set to the manga link before any getter runs; getChaptersFromPage sets it again to
			// the page it parses.
			setVarUrl(mItem.getMangaLink());
			
			//setTitle
			if (getTitle != null) 				
				mItem.Title = HtmlUtils.unescape(GlobalStringUtils.fromHtmlToString(getTitle.getValue(text)));
			
			//author
			if (getAuthor != null) 				
				mItem.Author = HtmlUtils.unescape(GlobalStringUtils.fromHtmlToString(getAuthor.getValue(text)));
			
			//setDescription
			if (getSummary != null) 				
				mItem.Description = HtmlUtils.unescape(GlobalStringUtils.fromHtmlToString(getSummary.getValue(text)));
			
			//setImageLink
			if (getCover != null) {				
				String cover = getCover.getValue(text);
				// An empty cover leaves the previous ImageLink unchanged; a relative cover is
				// resolved against the manga link.
				if (GlobalStringUtils.isNotEmpty(cover))
					mItem.ImageLink = GlobalLinksUtils.getAbsolutTrueUrl(mItem.getMangaLink(), cover);
			}
			
			//Read Direction
			if (readDirection != null)
				mItem.ReadIsRightToLeft = readDirection.get(text, 1) > 0;
			
			//setStatusDetector
			if (statusDetector != null) 
				mItem.Status = statusDetector.get(text, 0);		
				
			//Rating
			if (getRating != null) {
				// A rating that is not a number after HTML stripping becomes 0.
				mItem.Rating = GlobalTypeUtils.getIntDef(
						GlobalStringUtils.fromHtmlToString(getRating.getValue(text)), 0);
			}  
			
			//isMature
			if (getIsMature != null) 
				mItem.Mature = getIsMature.detect(text) ? 1 : 0;			
				
			// When the template has no tag getters, genre strings that MangaGenre does not
			// recognise become tags instead.
			boolean unknownGenresToTags = addTag == null && addTags == null; 
			
			// Tags are rebuilt on every run, so repeating the completion does not pile up tags;
			// genres are not cleared here.
			mItem.Tags.clear();
			
			//Genres
			if (addGenre != null || addGenres != null) {				
				ArrayList<String> genres = null;
				// If both add_genre and add_genres are set, add_genre is used and add_genres is
				// ignored.
				if (addGenre != null) 
					genres = addGenre.getValues(text, 0);
				else if (addGenres != null) {
					genres = new ArrayList<>();
					addGenres.getValue(genres, text);
				}
				if (genres != null) {
					for (int i = 0; i < genres.size(); ++i) {
						// Lowercased before lookup and storage, so "Action" and "action" count as
						// the same value and can become one tag only.
						String g = genres.get(i).toLowerCase();
						if (!MangaGenre.addGenreFromString(mItem, g))
							if (unknownGenresToTags && g.length() < 32 && mItem.Tags.size() < 16 && !mItem.Tags.contains(g))
								mItem.Tags.add(g);						
					}
				}
			}
			
			//Tags
			if (addTag != null || addTags != null) {
				ArrayList<String> tags = null;
				if (addTag != null) 
					tags = addTag.getValues(text, 0);
				else if (addTags != null) {
					tags = new ArrayList<>();
					addTags.getValue(tags, text);
				}
				if (tags != null) {
					for (int i = 0; i < tags.size(); ++i) {								
						
						// Tags are capped at 16 entries, each under 32 characters and without
						// duplicates; the same limits apply to tags that come from genres.
						if (mItem.Tags.size() >= 16)
							break;
						
						String tag = tags.get(i).toLowerCase(); 
						if (tag.length() < 32 && !mItem.Tags.contains(tag)) 
							mItem.Tags.add(tag);						
					}
				}
			}
			
			String link = mItem.getMangaLink();
			// Chapters are read from several listed pages, or from one linked page, or otherwise
			// from the text already given.
			if (getChaptersFromPages != null) {
				ArrayList<String> urls = new ArrayList<>();
				getChaptersFromPages.getValue(urls, text);
				for (int i = 0; i < urls.size(); ++i) {
					String url = urls.get(i);
					if (url != null)
						getChaptersFromUrl(url, mItem, chapters);
				}
			} else if (getChaptersFromPage != null) {
				link = getChaptersFromPage.getValue(text);
				if (link == null)
					return false;
				// link here is the page URL as the getter returned it, and it becomes the base for
				// resolving chapter links on that page.
				return getChaptersFromUrl(link, mItem, chapters);
			} else
				getChaptersFromPage(link, text, mItem, chapters);
			
			return true;
		}
		
		/**
		 * Fetches the page as Chrome with the parser's authorization; a non-OK reply (null text)
		 * or a FileNotFoundException returns false quietly, while other IO errors are printed and
		 * also return false.
		 */
		boolean getChaptersFromUrl(String link, BaseMangaItem mItem, ArrayList<String> chapters) {
			try {
				StringBuilder text = 
						Methods.get(new StringBuilder(link)).withAuthorization(parser.getAuthorization()).asChrome()
						.execute().asStringIfOk();
				if (text == null)
					return false;
				
				getChaptersFromPage(link, text, mItem, chapters);
				return true;
				
			} catch (FileNotFoundException e) {
				return false;
			} catch (IOException e) {
				e.printStackTrace();
			}			
			return false;
		}
		
		void getChaptersFromPage(String url, StringBuilder text, BaseMangaItem mItem, ArrayList<String> chapters) {
			
			setVarUrl(url);
			
			// Read once, so every chapter added from this page gets a stamp of time plus its
			// position in the batch, which keeps the order stable.
			final long time = System.currentTimeMillis();
			ArrayList<BaseChapterItem> ch_adds = new ArrayList<>(); 
			// Resets the match cursor before the loop, since next advances through text from where
			// the last match ended.
			addChapter.reset(text);
			while (addChapter.next(text)) {			
				
				String link = addChapter.getLink(text);
				String title = HtmlUtils.unescape(GlobalStringUtils.fromHtmlToString(addChapter.getTitle(text)));
				if (link == null || title == null)
					continue;
				
				String uniq = addChapter.getUniq(text);
				// Without a uniq value, the page name of the chapter link names its folder.
				if (uniq == null)
					uniq = GlobalLinksUtils.getPageName(link, true);
				String folder = mItem.Directory + uniq;
				// The folder is plain string concatenation; if uniq makes it resolve outside
				// mItem.Directory, the page name is tried instead, and if that also escapes, the
				// entry is skipped.
				if (!isWithinDirectory(mItem.Directory, folder)) {
					uniq = GlobalLinksUtils.getPageName(link, true);
					folder = mItem.Directory + uniq;
					if (!isWithinDirectory(mItem.Directory, folder))
						continue;
				}
				
				BaseChapterItem ch = null;
				
				// With correctors, each corrected link is tried and the first stored chapter found
				// wins.
				if (chapterLinkCorrector != null) {
					List<String> chapterLinks = getChapterLinks(link);
					for (int i = 0; i < chapterLinks.size(); ++i) {
						String chapLink = chapterLinks.get(i);
						ch = mItem.getChapterBy(title, chapLink, folder);
						if (ch != null) {
							ch.setLinkDir(link); //теперь новым будет оригинальный линк
							break;
						}
					}					
				}
				else	
					ch = mItem.getChapterBy(title, link, folder);
				
				// Only chapters not yet stored go on, so running again over the same page adds
				// nothing twice.
				if (ch != null)
					continue;
				
				// Resolved only after the lookup, so existing chapters are matched by the raw link
				// as it appears on the page.
				link = GlobalLinksUtils.getAbsolutTrueUrl(url, link);				
				
				// With chaptersCount set, an entry is split into numbered sub-chapters. The count
				// starts as "0", so without both tokens nothing is added for the entry.
				String count = 
						(addChapter.chaptersCount != null) ? "0" : null;
				if (count != null) {							
					if (addChapter.chaptersCount.token1 != null && addChapter.chaptersCount.token2 != null)
						count = BasicParser.getLineValueSB(text, 
							addChapter.chaptersCount.start, 
							addChapter.chaptersCount.token1, 
							addChapter.chaptersCount.token2, 
							1);
					// For example, a count of "3" and link ".../vol1" add ".../vol1/1" to
					// ".../vol1/3", titled "1" to "3", in folders folder/1 to folder/3; a count
					// that is not a number gives 0 sub-chapters.
					for (int n = 1; n <= GlobalTypeUtils.getIntDef(count, 0); ++n) {							
						String pageLink;
						if (link.endsWith("/")) 
							pageLink = link + n;
						else
							pageLink = link + "/" + n;							
						ch_adds = addChapter(mItem, Integer.toString(n), pageLink, folder + "/" + n, ch_adds, chaptersOrder);
					}
				} else
					ch_adds = addChapter(mItem, title, link, folder, ch_adds, chaptersOrder);
				
			} //.while
			
			// With chaptersOrder false and page order A, B, C, the batch is C, B, A, so C gets
			// time, B gets time+1 and A gets time+2.
			int j = 0;
			for (int i = 0; i < ch_adds.size(); ++i) {
				BaseChapterItem ch_item = ch_adds.get(i);
				ch_item.setDate(time + j);
				j++;
			}		

			//если новых глав не было добвалено и мангу закрытой почему-либо никто не пометил добавим причину такого странного статуса. список глав пуст
			//(0 - "unknown", 5 - "empty")
			if (mItem.Status == 0 && mItem.Chapters.size() == 0)
				mItem.Status = 5; 
			else if (mItem.Status == 5 && mItem.Chapters.size() > 0)
				mItem.Status = 0;  						
		}
		

	} //.class

	/**
	 * Always appends to mItem.Chapters in the order found; only the batch list's order depends on
	 * chaptersOrder, and the same list is returned.
	 */
	ArrayList<BaseChapterItem> addChapter(BaseMangaItem mItem, String title, String link, String folder, ArrayList<BaseChapterItem> ch_adds, boolean chaptersOrder) {
		BaseChapterItem chItem = mItem.createChapterItem();
		
		chItem.setTitle(title);	
		chItem.setLinkDir(link);
		chItem.setStoreDir(folder);
		
		mItem.Chapters.add(chItem);
		
		if (chaptersOrder)
			ch_adds.add(chItem);
		else
			ch_adds.add(0, chItem);
		
		return ch_adds;
	}

	/**
	 * Compares canonical paths. For example, base "/m/a/" gives "/m/a/" and accepts "/m/a/x",
	 * while "/m/a/../b" resolves to "/m/b" and is rejected. A null base is treated as the current
	 * directory, and an IO error counts as outside.
	 */
	private static boolean isWithinDirectory(String base, String folder) {
		if (base == null)
			base = "";
		try {
			String basePath = new File(base).getCanonicalPath();
			String path = new File(folder).getCanonicalPath();
			if (path.equals(basePath))
				return true;
			if ((base.endsWith("/") || base.endsWith(File.separator)) && !basePath.endsWith(File.separator))
				basePath += File.separator;
			return path.startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	MangaCompleteProc procs[] = new MangaCompleteProc[0];

	@Override
	public String getProcName() {
		return PROC;
	}	
	
	/**
	 * Returns false when there are no procs or none has a matching condition.
	 */
	public Boolean getMangaComplete(StringBuilder text, BaseMangaItem mItem, ArrayList<String> chapters) {
		
		for (int i = 0; i < procs.length; ++i) {
			MangaCompleteProc proc = procs[i];
			if (proc.getCondition == null || proc.getCondition.detect(text)) 
				return proc.getMangaComplete(text, mItem, chapters);
		}
		return false;
	}
	
	/**
	 * Returns 2 when disabled, 0 when completion or an assert fails, and 1 otherwise; the item
	 * gets its title and link from the test object.
	 */
	@Override
	public int test(TestResult testResult, JSONObject obj) throws JSONException {
		if (disableTest || disableTestComplete)
			return 2;

		BaseMangaItem manga = MangaItemFabric.makeMangaItem(parser);
		manga.Title = JSON.getStringSafe(obj, "title");

		String link = JSON.getStringSafe(obj, "link");
		manga.setMangaLink(link);			
		
		if (!parser.getMangaComplete(manga, null)) 
			return 0;
		
		JSONObject assertObj = JSON.getObjectSafe(obj, "assert");
		if (assertObj != null) {
			if (!compareMangaValues(testResult, manga, assertObj, true))
				return 0;
		}			
		return 1;
	}
	
	public boolean empty() {
		return procs.length == 0;
	}
}
