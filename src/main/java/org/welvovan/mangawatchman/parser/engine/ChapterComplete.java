/*
 * Fills a chapter's page list according to a JSON config. It extracts page or image links from
 * content, optionally fetching other content first, resolves them against the chapter link and
 * adds them to the chapter. getChapterCompleteFromString either parses the given content directly
 * or, when scans_from_pages is set, fetches each listed URL and parses every response into the
 * same chapter. test builds a chapter from JSON, runs the parser's chapter completion and checks
 * the result with the inherited assertions.
 */
package org.welvovan.mangawatchman.parser.engine;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.JSON;
import org.welvovan.mangawatchman.items.MangaItemFabric;
import org.welvovan.mangawatchman.parser.CustomParser;
import org.welvovan.mangawatchman.parser.api.Methods;
import org.welvovan.mangawatchman.parser.test.TestResult;

public class ChapterComplete extends BasicCompleteMethod {

    public static final String PROC = "chapter_complete";

    GetString pageLinkPrefix, pageLinkSufix;

    boolean removeFirstPage, removeLastPage;

    boolean pageImages;
    GetString addPage;
    GetArrayString addPages, addImages;
    GetString imageUrl;

    GetArrayString getScansFromPages;

    /**
     * Static, so setting it skips the test for every instance, and test then returns 2.
     */
    public static boolean disableTest = false;

    @Override
    public String getProcName() {
        return PROC;
    }

    public ChapterComplete(CustomParser aparser, JSONObject obj) throws JSONException {
        super(aparser, obj);

        // Writes into the shared parser rather than this object.
        parser.chapterUriPostfix = JSON.getStringSafe(obj,  "postfix");
        addPage = GetString.createString(obj, "add_page");
        addPages = GetArrayString.createArrayString(obj, "add_pages");
        addImages = GetArrayString.createArrayString(obj,"add_images");
        imageUrl = GetString.createString(obj, "images_url");

        pageLinkPrefix = GetString.createString(obj, "prefix");
        pageImages = JSON.getBooleanSafe(obj, "images", pageImages);
        removeFirstPage = JSON.getBooleanSafe(obj, "remove_first", removeFirstPage);
        removeLastPage = JSON.getBooleanSafe(obj, "remove_last", removeLastPage);
        addNumeration = JSON.getBooleanSafe(obj, "add_numeration", addNumeration);
        pageImages = JSON.getBooleanSafe(obj, "images", pageImages);
        pageLinkSufix = GetString.createString(obj, "sufix");

        getScansFromPages = GetArrayString.createArrayString(obj, "scans_from_pages");
    }

    /**
     * Stays false unless "add_numeration" is true; when set, each added page is numbered with the
     * page count before it is added.
     */
    private boolean addNumeration;

    /**
     * Always returns true, even when every scans_from_pages fetch fails and no page is added.
     */
    public boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder sb) {
        setVarUrl(chItem.linkDir);
        if(getScansFromPages != null) {
            ArrayList<String> arrLinks = new ArrayList<>();
            getScansFromPages.getValue(arrLinks, sb);
            for(int i = 0; i<arrLinks.size(); i++) {
                String scanFromPage = arrLinks.get(i);
                if(scanFromPage != null) {
                    getChaptersFromUrl(scanFromPage, chItem);
                }
            }
        } else {
            getChapterCompleteFromStringMain(chItem, sb);
        }
        return true;
    }

    boolean getChaptersFromUrl(String link, BaseChapterItem chItem) {
        try {
            // A null from asStringIfOk gives false without parsing anything.
            StringBuilder sb2 = Methods.get(new StringBuilder(link)).withAuthorization(parser.getAuthorization()).asChrome().execute().asStringIfOk();
            if(sb2 == null)
                return false;
            getChapterCompleteFromStringMain(chItem, sb2);
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean getChapterCompleteFromStringMain(final BaseChapterItem chItem, StringBuilder content) {
        // Set here as well because this public method can be entered directly, not only through
        // getChapterCompleteFromString.
        setVarUrl(chItem.linkDir);

        boolean images = pageImages;

        // When images_url is configured, the extracted link is fetched with the chapter link as
        // Referer and an XMLHttpRequest header. The response replaces content for every step
        // below, and a failed fetch returns false with no pages added.
        if(imageUrl != null) {
            String link = imageUrl.getValue(content);
            GlobalLinksUtils.OnStreamContentListener callback = new GlobalLinksUtils.OnStreamContentListener() {

                    @Override
                    public void setRequests(URLConnection connection) {
                        HttpURLConnection conn = (HttpURLConnection)connection;
                        conn.setRequestProperty("Accept-Encoding", "gzip,deflate,sdch");
                        conn.setRequestProperty("Host", GlobalLinksUtils.getUrlHostName(parser.host));
                        conn.setRequestProperty("Referer", chItem.linkDir);
                        conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                }

                @Override
                public boolean correctContentType(String asciiContentType) {
                    return true;
                }

            };
            String sb2 = GlobalLinksUtils.getStringFromUri(link, callback);
            if(sb2 == null)
                return false;
            else content = new StringBuilder(sb2);
        }

        String prefix = null, sufix = null;
        ArrayList<String> lp = new ArrayList<>();
        if(addPages != null) {
            addPages.getValue(lp, content);
        } else if(addPage != null) {
        }

        // Image links are used only when add_pages produced nothing, and in that case prefix and
        // sufix are not applied.
        if(lp.size() == 0 && addImages != null) {
            images = true;
            addImages.getValue(lp, content);
        } else {
            if(pageLinkPrefix != null) prefix = pageLinkPrefix.getValue(content);
            if(pageLinkSufix != null) sufix = pageLinkSufix.getValue(content);
        }

        for(int i=0; i<lp.size(); i++) {
            // Skips index 0 when remove_first is set and the last index when remove_last is set;
            // for example, five links with both flags add indices 1 to 3.
            if((!removeFirstPage || i != 0) && (!removeLastPage || i != lp.size() - 1)) {
                String p1 = lp.get(i);
                if(prefix != null) p1 = prefix + p1;
                if(sufix != null) p1 = p1 + sufix;
                // Relative links are resolved against the chapter's own link.
                p1 = GlobalLinksUtils.getAbsolutTrueUrl(chItem.linkDir, p1);

                String sIcon, sLink;
                // Image URLs go in the icon slot and page URLs in the link slot, with the other
                // slot left empty.
                if(images) {
                    sIcon = p1;
                    sLink = "";
                } else {
                    sIcon = "";
                    sLink = p1;
                }

                // Numbering starts from pages.size(), so pages added from several scans_from_pages
                // responses are numbered in sequence.
                chItem.addPage(sIcon, sLink, addNumeration ? chItem.pages.size() : null);
            }
        }
        return true;
    }

    @Override
    public int test(TestResult testResult, JSONObject chapterObj) throws JSONException {
        if(!disableTest && !disableTestComplete) {
            BaseMangaItem manga = MangaItemFabric.makeMangaItem(parser);
            BaseChapterItem chapter = manga.createChapterItem();
            chapter.title = JSON.getStringSafe(chapterObj, "title");
            chapter.linkDir = JSON.getStringSafe(chapterObj, "link");

            // A failed completion fails the test before any assertion is checked.
            if(!parser.getChapterComplete(chapter, null)) {
                return 0;
            }
            // The assert object is optional; without it, a successful completion passes.
            JSONObject obj = JSON.getObjectSafe(chapterObj, "assert");
            if(obj != null) {
                if (!compareChapterValues(testResult, chapter, obj, true))
                    return 0;
            }
            return 1;
        }
        return 2;
    }

}
