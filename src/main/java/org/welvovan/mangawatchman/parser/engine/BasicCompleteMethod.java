/*
 * Holds the shared request settings and hooks for the parser's completion steps, plus the
 * assertion logic their self-tests use. A subclass fills items from page content, and its test
 * method checks them against an "assert" JSON object. The check walks down from a manga list
 * through chapters to pages. At each level, nested arrays go to the level below, and plain keys go
 * to a getter followed by compareValues. setVarUrl writes URL parts into the static
 * GetEnvironment.getEnvironment, so each call replaces what the previous one stored.
 */
package org.welvovan.mangawatchman.parser.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.GlobalTypeUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.JSON;
import org.welvovan.mangawatchman.items.PageItem;
import org.welvovan.mangawatchman.parser.CustomParser;
import org.welvovan.mangawatchman.parser.test.TestResult;

/**
 * Subclasses supply getProcName and test. The two constructors differ only in whether getRequest
 * and details are read from config: the one-argument form leaves getRequest null and details
 * false.
 */
abstract public class BasicCompleteMethod {

    public GetRequest getRequest;
    final CustomParser parser;
    /**
     * Read from the config key "details" and kept false when the key is absent.
     */
    boolean details;
    /**
     * When set, a subclass's test can skip its checks; ChapterComplete then returns 2.
     */
    public boolean disableTestComplete;

    public abstract String getProcName();

    BasicCompleteMethod(CustomParser aparser) {
        parser = aparser;
    }

    BasicCompleteMethod(CustomParser aparser, JSONObject obj) throws JSONException {
        parser = aparser;
        details = JSON.getBooleanSafe(obj, "details", details);
        getRequest = new GetRequest(obj);
    }

    public abstract int test(TestResult testResult, JSONObject obj) throws JSONException;

    /**
     * Returns the original url first, then each corrector's rewrite in array order. Null results
     * and repeats are dropped, so with no correctors, or none applying, the list holds only url.
     */
    protected List<String> getLinksAfterCorrection(ReplacerString[] corr, String url) {
        ArrayList<String> candidates = new ArrayList<>();
        candidates.add(url);
        if(corr != null)
            for(int i=0; i<corr.length; i++) {
                String candidate = corr[i].replaceIfNeeded(url);
                if(candidate != null && !candidates.contains(candidate))
                    candidates.add(candidate);
            }
        return candidates;
    }

    /**
     * Empty hook for subclasses to override; it has a matching end hook.
     */
    public void begin() {
    }

    public void end() {
    }

    /**
     * Keys under which setVarUrl publishes URL parts. They are not final, so reassigning one
     * changes the key used by every later call.
     */
    static public String VAR_URL = "url";
    static public String VAR_HOST = "host";
    static public String VAR_PATH = "path";
    static public String VAR_PAGE = "page";
    static public String VAR_PAGENAME = "pagename";

    /**
     * Each call overwrites all five variables, so it must run for the item being processed before
     * anything reads them. The pagename value is taken from the page name p, not from the full
     * url.
     */
    protected void setVarUrl(String url) {
        String p = GlobalLinksUtils.getPageName(url, true);
        GetEnvironment.getEnvironment.setVar(VAR_URL, url);
        GetEnvironment.getEnvironment.setVar(VAR_HOST, GlobalLinksUtils.getUrlHostName(url));
        GetEnvironment.getEnvironment.setVar(VAR_PATH, GlobalLinksUtils.getPath(url));
        GetEnvironment.getEnvironment.setVar(VAR_PAGE, p);
        GetEnvironment.getEnvironment.setVar(VAR_PAGENAME, GlobalFilesUtils.getFileName(p));
    }

    /**
     * Checks a list of parsed mangas against assertObj. Only the keys "mangas" and "mangas_count"
     * are accepted, and any other key fails. The method returns false at the first failed check
     * and logs only when details is true.
     */
    boolean compareMangaItemsValues(TestResult testResult, List<BaseMangaItem> chapterList, JSONObject assertObj, boolean details) throws JSONException {
        for (int i = 0; i < assertObj.names().length(); i++) {
            String n = assertObj.names().getString(i);
            if(n.equals("mangas")) {
                JSONArray mangaArray = JSON.getArraySafe(assertObj, "mangas");
                for (int k = 0; k < mangaArray.length(); k++) {
                    JSONObject chapObj = mangaArray.getJSONObject(k);
                    boolean exists = false;
                    String chLink = chapObj.getString("link");
                    for(int j=0; j < chapterList.size(); j++) {
                        BaseMangaItem chItem = chapterList.get(j);
                        // The link match is passed as the details flag, so only the manga whose
                        // link matches is compared with logging; other candidates are compared
                        // quietly.
                        boolean equalsLink = chItem.getMangaLink().equalsIgnoreCase(chLink);
                        if(compareMangaValues(testResult, chItem, chapObj, equalsLink)) {
                            exists = true;
                            break;
                        } else {
                            // A manga with the same link that fails the comparison ends the whole
                            // check at once instead of trying the rest of the list.
                            if(equalsLink) {
                                if(details) testResult.logFailDetails("Manga not equals!", chapObj.toString(), "title: " + chItem.Title + ", link: " + chItem.getMangaLink() + ", uniq: " + chItem.Uniq);
                                return false;
                            }
                        }
                    }
                    // Reached when no parsed manga matched every expected value of this entry.
                    if(!exists) {
                        if(details) testResult.logFailDetails("Unknown manga!", chapObj.toString());
                        return false;
                    }
                }
            } else if(n.equals("mangas_count")) {
                // The count is turned into text so compareValues can apply operators; for example
                // ">10" passes for 11 items and fails for 10.
                String valBd = "" + chapterList.size();
                String valExp = assertObj.getString(n);
                if(!compareValues(valExp, valBd)) {
                    if(details) testResult.logFailDetails("Assert " + n + " wrong!", valExp, valBd);
                    return false;
                }
            } else {
                if(details) testResult.logFailDetails("Unknown assert!", n);
                return false;
            }
        }
        return true;
    }

    /**
     * Checks one manga. Under "chapters", every expected chapter must match some chapter of the
     * manga; every other key is read through getMangaValue and checked with compareValues.
     */
    boolean compareMangaValues(TestResult testResult, BaseMangaItem manga, JSONObject assertObj, boolean details) throws JSONException {
        for (int i = 0; i < assertObj.names().length(); i++) {
            String n = assertObj.names().getString(i);
            if(n.equals("chapters")) {
                JSONArray chapterArray = JSON.getArraySafe(assertObj, "chapters");
                for (int k = 0; k < chapterArray.length(); k++) {
                    JSONObject chapObj = chapterArray.getJSONObject(k);
                    boolean exists = false;
                    String chLink = chapObj.getString("link");
                    for (int j = 0; j < manga.Chapters.size(); j++) {
                        BaseChapterItem chItem = manga.Chapters.get(j);
                        boolean equalsLink = chItem.linkDir.equalsIgnoreCase(chLink);
                        // Chapters are compared without logging; only the link-based failure below
                        // reports details.
                        if(compareChapterValues(testResult, chItem, chapObj, false)) {
                            exists = true;
                            break;
                        } else {
                            if(equalsLink) {
                                if(details) testResult.logFailDetails("Chapter not equals!", chapObj.toString(), "title: " + chItem.title + ", link: " + chItem.linkDir + ", folder: " + chItem.storeDir);
                                return false;
                            }
                        }
                    }
                    if(!exists) {
                        if(details) testResult.logFailDetails("Unknown chapter!", chapObj.toString());
                        return false;
                    }
                }
            } else {
                String valExp = assertObj.getString(n);
                // An unrecognised key gives null here, which fails a plain or "@" comparison
                // because equalsIgnoreCase(null) is false and the regex branch rejects null.
                String valBd = getMangaValue(manga, n);
                if(!compareValues(valExp, valBd)) {
                    if(details) testResult.logFailDetails("Assert \"" + n + "\" wrong!", valExp, valBd);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Pages have no link key, so an expected page fails only when no page of the chapter matches
     * all of its values; page order does not matter.
     */
    boolean compareChapterValues(TestResult testResult, BaseChapterItem chapter, JSONObject assertObj, boolean details) throws JSONException {
        for (int i = 0; i < assertObj.names().length(); i++) {
            String n = assertObj.names().getString(i);
            if(n.equals("pages")) {
                JSONArray pageArray = JSON.getArraySafe(assertObj, "pages");
                for (int k = 0; k < pageArray.length(); k++) {
                    JSONObject pageObj = pageArray.getJSONObject(k);
                    boolean exists = false;
                    for (int j = 0; j < chapter.pages.size(); j++) {
                        PageItem page = chapter.pages.get(j);
                        if (comparePageValues(testResult, page, pageObj, false)) {
                            exists = true;
                            break;
                        }
                    }
                    if(!exists) {
                        if(details) testResult.logFailDetails("Unknown page!", pageObj.toString());
                        return false;
                    }
                }
            } else {
                String valExp = assertObj.getString(n);
                String valBd = getChapterValue(chapter, n);
                if(!compareValues(valExp, valBd)) {
                    if(details) testResult.logFailDetails("Assert " + n + " wrong!", valExp, valBd);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Every key of assertObj must match, and the first mismatch returns false.
     */
    boolean comparePageValues(TestResult testResult, PageItem page, JSONObject assertObj, boolean details) throws JSONException {
        for (int i = 0; i < assertObj.names().length(); i++) {
            String n = assertObj.names().getString(i);
            String valExp = assertObj.getString(n);
            String valBd = getPageValue(page, n);
            if(!compareValues(valExp, valBd)) {
                if(details) testResult.logFailDetails("Assert " + n + " wrong!", valExp, valBd);
                return false;
            }
        }
        return true;
    }

    /**
     * The prefix of expected chooses the check. "<=", "<", ">=", ">", "=" and "!=" compare both
     * sides as ints, with -1 passed to getIntDef as the default. "@" treats the rest as a regex
     * that must be found in value, and anything else is a case-insensitive equality. Example:
     * ">=5" against "7" tests 7 < 5, which is false, so it passes.
     */
    public static boolean compareValues(String expected, String value) {
        // Two-character prefixes are tested before their one-character forms; otherwise "<=3"
        // would be taken by the "<" branch with "=3" as its number.
        if(expected.startsWith("<=")) {
            int val = GlobalTypeUtils.getIntDef(value, -1);
            int valExp = GlobalTypeUtils.getIntDef(expected.substring(2), -1);
            if(val > valExp)
                return false;
        } else if(expected.startsWith("<")) {
            int val = GlobalTypeUtils.getIntDef(value, -1);
            int valExp = GlobalTypeUtils.getIntDef(expected.substring(1), -1);
            if(val >= valExp)
                return false;
        } else if(expected.startsWith(">=")) {
            int val = GlobalTypeUtils.getIntDef(value, -1);
            int valExp = GlobalTypeUtils.getIntDef(expected.substring(2), -1);
            if(val < valExp)
                return false;
        } else if(expected.startsWith(">")) {
            int val = GlobalTypeUtils.getIntDef(value, -1);
            int valExp = GlobalTypeUtils.getIntDef(expected.substring(1), -1);
            if(val <= valExp)
                return false;
        } else if(expected.startsWith("=")) {
            int val = GlobalTypeUtils.getIntDef(value, -1);
            int valExp = GlobalTypeUtils.getIntDef(expected.substring(1), -1);
            if(val != valExp)
                return false;
        } else if(expected.startsWith("!=")) {
            int val = GlobalTypeUtils.getIntDef(value, -1);
            int valExp = GlobalTypeUtils.getIntDef(expected.substring(2), -1);
            if(val == valExp)
                return false;
        } else if(expected.startsWith("@")) {
            // find() matches anywhere in value, so anchors are needed to match the whole value.
            if(value == null || !Pattern.compile(expected.substring(1)).matcher(value).find()) {
                return false;
            }
        } else {
            if(!expected.equalsIgnoreCase(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps an assert key to the manga's value as text, and returns null for unknown keys. Status
     * codes map 1 to ongoing, 2 to complete, 3 to single, 4 to licensed, 5 to empty, and any other
     * value to unknown. "is_mature" reads "true" only when Mature equals 1.
     */
    public String getMangaValue(BaseMangaItem manga, String name) {
        if("title".equals(name)) return manga.Title;
        else if("link".equals(name)) return manga.getMangaLink();
        else if("uniq".equals(name)) return manga.Uniq;
        else if("mhash".equals(name)) return manga.mhash;
        else if("author".equals(name)) return manga.Author;
        else if("summary".equals(name)) return manga.Description;
        else if("rating".equals(name)) return String.valueOf(manga.Rating);
        else if("is_mature".equals(name)) return String.valueOf(manga.Mature == 1);
        else if("status".equals(name)) return (manga.Status == 2
                    ? "complete"
                    : manga.Status == 4
                        ? "licensed"
                        : manga.Status == 1
                            ? "ongoing"
                            : manga.Status == 3
                                ? "single"
                                : manga.Status == 5
                                    ? "empty"
                                    : "unknown");
        else if("read_dir".equals(name)) return (manga.ReadIsRightToLeft ? "right_to_left" : "left_to_right");
        else if("cover".equals(name)) return manga.ImageLink;
        else if("genres_count".equals(name)) return "" + manga.GenreList.size();
        else if("genres".equals(name)) return manga.GenreList.toString().toLowerCase();
        else if("chapters_count".equals(name)) return "" + manga.Chapters.size();
        else return null;
    }

    /**
     * "pages_count" is the current size of the page list, so it reflects pages added so far;
     * unknown names give null.
     */
    public String getChapterValue(BaseChapterItem chapter, String name) {
        if ("title".equals(name)) return chapter.title;
        else if("link".equals(name)) return chapter.linkDir;
        else if("folder".equals(name)) return chapter.storeDir;
        else if("pages_count".equals(name)) return "" + chapter.pages.size();
        else if("mhash".equals(name)) return chapter.mhash;
        else if("chash".equals(name)) return chapter.chash;
        else return null;
    }

    /**
     * "image2" asks the parser for the second half of the page's image link; unknown names give
     * null.
     */
    public String getPageValue(PageItem page, String name) {
        if("image".equals(name)) return page.getLink();
        else if("link".equals(name)) return page.page;
        else if("image2".equals(name)) return parser.getPageItemSecondHalf(page.getLink());
        else return null;
    }

}
