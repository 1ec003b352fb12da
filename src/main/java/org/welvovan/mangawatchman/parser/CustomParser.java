/*
 * Builds a parser from a JSON template and hands each parsing step to a completion object built
 * from a section of that template. fromFile reads the JSON and hashes the file text. The
 * constructor then gives title, folder, host and id to the base class and runs setFromJSON.
 * setFromJSON fills the fields through initFromJson, decides ConfigurationOk, reads names and
 * allow_update, checks the result and only then builds the tester. The manga, chapter and page
 * hooks of ParserClass are forwarded to the matching completion objects, and each can first append
 * the raw text to a debug file.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.JSON;
import org.welvovan.mangawatchman.parser.api.Authorization;
import org.welvovan.mangawatchman.parser.engine.AuthorizationComplete;
import org.welvovan.mangawatchman.parser.engine.BasicCompleteMethod;
import org.welvovan.mangawatchman.parser.engine.ChapterComplete;
import org.welvovan.mangawatchman.parser.engine.MangaComplete;
import org.welvovan.mangawatchman.parser.engine.MangaListComplete;
import org.welvovan.mangawatchman.parser.engine.PageComplete;
import org.welvovan.mangawatchman.parser.test.CustomParserTest;

public class CustomParser extends ParserClass {
    /**
     * Set from "allow_update", which falls back to true when the key is absent; false only prints
     * a warning here.
     */
    public boolean allowUpdate = true;
    public final String filename;
    public int version;
    public String hash;
    public String[] names;
    public String iconUri;
    public String selfUri;
    public String catalogUri;
    public String authorName;
    public String authorEmail;
    private String lang;
    public String encoding;
    /**
     * initFromJson passes the current value as the fallback for "chapters_order", so it stays true
     * unless the template says otherwise.
     */
    public boolean chaptersOrder = true;
    public AuthorizationComplete authorizationComplete;
    public MangaListComplete mangaListComplete;
    public MangaComplete mangaComplete;
    public ChapterComplete chapterComplete;
    public PageComplete pageComplete;
    /**
     * Filled in order: manga list (if present), manga (always), chapter (if present), page (if
     * present); getCompleteMethod searches in this order.
     */
    final List<BasicCompleteMethod> completeMethods = new ArrayList<BasicCompleteMethod>();
    /**
     * True only when mangaComplete exists and is not empty and chapterComplete exists; a missing
     * page_complete does not make it false.
     */
    public boolean ConfigurationOk = false;
    /**
     * Static, so one debug path applies to every CustomParser; when non-null, each raw response is
     * appended to that file before parsing.
     */
    public static String debugSaveMangaComplete;
    public static String debugSaveChapterComplete;
    public static String debugSavePageComplete;
    public CustomParserTest tester;

    /**
     * Returns null when JSON.fromFile yields null; IO and JSON errors propagate to the caller.
     */
    public static CustomParser fromFile(File f) throws IOException, JSONException {
        JSONObject obj = JSON.fromFile(f);
        if (obj == null) {
            System.err.println("Can't find file template: " + f.getName());
            return null;
        }
        // The hash is the MD5 hex of the whole file text, so any edit to the template gives a new
        // hash.
        final String hash = GlobalStringUtils.md5Hex(GlobalFilesUtils.getStringFromFile(f));
        return new CustomParser(f.getName(), hash, obj);
    }

    /**
     * Configuration template. Use json format
     *
     * @param templ Json parameters
     */
    public CustomParser(String filename, String hash, JSONObject templ) throws JSONException {
        // A template without "id" gets parser id 0, and imageId is always 0 for custom parsers.
        super(
                JSON.getStringSafe(templ, "title"),
                JSON.getStringSafe(templ, "folder"),
                JSON.getStringSafe(templ, "host"),
                JSON.getLongSafe(templ, "id", 0L),
                0);
        iconUri = null;
        this.filename = filename;
        this.hash = hash;
        // Overrides the folder value the base constructor stored, e.g. "site.json" becomes
        // "site.p"; every ".json" in the name is replaced.
        dumpFilename = filename.replace(".json", ".p");

        // Runs last, so filename and hash are already set when the tester receives this object.
        setFromJSON(templ);
    }

    /**
     * Checks the parser configuration and prints errors and warnings
     *
     * @return false if the configuration is broken
     */
    public boolean configChecking() throws JSONException {
        // On a broken configuration every missing part is reported, an empty mangaComplete counts
        // as missing, and the name and language warnings are skipped.
        if (!ConfigurationOk) {
            if (mangaComplete == null || mangaComplete.empty())
                System.out.println("Error! Configuration is broken, manga_complete is undefined!");
            if (chapterComplete == null)
                System.out.println("Error! Configuration is broken, chapter_complete is undefined!");
            if (pageComplete == null)
                System.out.println("Error! Configuration is broken, page_complete is undefined!");
            return false;
        }
        // Missing name or language only prints a warning and still returns true.
        if (names == null)
            System.out.println(String.format("Warning! Configuration \"%s\" incomplete! Please set field \"name\"", title));
        if (lang == null)
            System.out.println(String.format("Warning! Configuration \"%s\" incomplete! Please set field \"lang\"", title));
        return true;
    }

    public void setFromJSON(JSONObject templ) throws JSONException {
        // Must come first: ConfigurationOk below reads the completion objects that initFromJson
        // creates.
        initFromJson(templ);
        ConfigurationOk = mangaComplete != null && !mangaComplete.empty() && chapterComplete != null;
        names = JSON.getStringArray(templ, "name");
        allowUpdate = JSON.getBooleanSafe(templ, "allow_update", true);
        if (!allowUpdate)
            System.out.println("Warning! " + title + " allowUpdate=false");
        // A failed check returns before initTest, so tester stays null for broken templates.
        if (!configChecking())
            return;
        initTest(templ);
    }

    protected void initTest(JSONObject templ) throws JSONException {
        // Without a "test" array no tester is created.
        JSONArray test = JSON.getArraySafe(templ, "test");
        if (test != null)
            tester = new CustomParserTest(this, test);
    }

    protected void initFromJson(JSONObject templ) throws JSONException {
        // version, flags, lang and encoding pass their current values as fallbacks, so absent keys
        // keep earlier values; the plain string lookups have no fallback.
        version = JSON.getIntSafe(templ, "version", version);
        selfUri = JSON.getStringSafe(templ, "self_link");
        catalogUri = JSON.getStringSafe(templ, "catalog_link");
        iconUri = JSON.getStringSafe(templ, "icon_link");
        publicCatalog = JSON.getStringSafe(templ, "public_link");
        isAdultContent = JSON.getBooleanSafe(templ, "is_mature", isAdultContent);
        unlocked = JSON.getBooleanSafe(templ, "unlocked", unlocked);
        isHidden = JSON.getBooleanSafe(templ, "hidden", isHidden);
        deleted = JSON.getBooleanSafe(templ, "deleted", deleted);
        deletedMessage = JSON.getStringSafe(templ, "deleted_message");
        lang = JSON.getStringSafe(templ, "language", lang);
        encoding = JSON.getStringSafe(templ, "encoding", encoding);
        // Only when the template had no "folder" does the directory name come from the title, made
        // file-safe.
        if (directoryName == null)
            directoryName = GlobalFilesUtils.createValidFileName(title);


        JSONObject author = JSON.getObjectSafe(templ, "author");
        if (author != null) {
            authorName = JSON.getStringSafe(author, "name");
            authorEmail = JSON.getStringSafe(author, "email");
        }
        chaptersOrder = JSON.getBooleanSafe(templ, "chapters_order", chaptersOrder);

        JSONObject authorizationCompleteJson = JSON.getObjectSafe(templ, "authorization_complete", null);
        JSONObject mangaListCompleteJson = JSON.getObjectSafe(templ, "manga_list_complete", null);
        JSONObject chapterCompleteJson = JSON.getObjectSafe(templ, "chapter_complete", null);
        JSONObject pageCompleteJson = JSON.getObjectSafe(templ, "page_complete", null);
        if (authorizationCompleteJson != null)
            authorizationComplete = new AuthorizationComplete(this, authorizationCompleteJson);
        if (mangaListCompleteJson != null)
            completeMethods.add(mangaListComplete = new MangaListComplete(this, mangaListCompleteJson));
        // Unlike the other steps, the manga step is built from the whole template rather than a
        // sub-object, and it is always created.
        completeMethods.add(mangaComplete = new MangaComplete(this, templ));
        if (chapterCompleteJson != null)
            completeMethods.add(chapterComplete = new ChapterComplete(this, chapterCompleteJson));
        if (pageCompleteJson != null)
            completeMethods.add(pageComplete = new PageComplete(this, pageCompleteJson));
    }

    @Override
    public String getCatalogUrl() {
        // Without "catalog_link" the URL is URI_DUMPS plus dumpFilename, e.g. "site.p" appended to
        // that base.
        if (catalogUri != null)
            return catalogUri;
        return URI_DUMPS + dumpFilename;
    }

    @Override
    public String getLanguageRaw() {
        return lang;
    }

    @Override
    public String getEncoding() {
        // Falls back to the base class encoding when the template has no "encoding".
        return encoding != null
                ? encoding
                : super.getEncoding();
    }

    @Override
    public Authorization getAuthorization() {
        // Uses the template's authorization step when "authorization_complete" was given.
        if (authorizationComplete != null)
            return authorizationComplete;
        else
            return super.getAuthorization();
    }

    public BasicCompleteMethod getCompleteMethod(String proc) {
        // Linear search returning the first method whose procedure name equals proc, or null when
        // none does.
        for (int i = 0; i < completeMethods.size(); i++) {
            BasicCompleteMethod method = completeMethods.get(i);
            if (method.getProcName().equals(proc))
                return method;
        }
        return null;
    }

    public ArrayList<String> getCatalogUrls() {
        // Null when the template had no "manga_list_complete" section.
        if (mangaListComplete == null)
            return null;
        return mangaListComplete.getCatalogUrls();
    }

    @Override
    protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> dumpUrls) {
        StringBuilder str = new StringBuilder();

        char[] buffer = new char[1024];
        int n;
        try {
            // Reads the whole response in 1024-char chunks; the loop ends when read returns -1 at
            // end of stream.
            while ((n = reader.read(buffer)) > 0)
                str.append(buffer, 0, n);

            if (debugSaveMangaComplete != null)
                GlobalFilesUtils.saveToFile(new File(debugSaveMangaComplete), str, true);

            return getMangaComplete(str, mItem, dumpUrls);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public ArrayList<BaseMangaItem> getMangaListComplete(String catalogUrl) {
        // Forwards to the manga list step, which exists only when the template had
        // "manga_list_complete".
        return mangaListComplete.getMangaListComplete(catalogUrl);
    }

    @SuppressWarnings("unused")
    public Boolean getMangaComplete(StringBuilder str, BaseMangaItem mItem, ArrayList<String> dumpUrls) {
        return mangaComplete.getMangaComplete(str, mItem, dumpUrls);
    }

    @SuppressWarnings("unused")
    @Override
    public boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder str) {
        if (debugSaveChapterComplete != null)
            GlobalFilesUtils.saveToFile(new File(debugSaveChapterComplete), str, true);
        // The chapter step exists only when "chapter_complete" was in the template.
        return chapterComplete.getChapterCompleteFromString(chItem, str);
    }

    @SuppressWarnings("unused")
    @Override
    protected String getPageImageFromString(StringBuilder str, String pageLink) {
        if (debugSavePageComplete != null)
            GlobalFilesUtils.saveToFile(new File(debugSavePageComplete), str, true);
        // The page step exists only when "page_complete" was in the template.
        return pageComplete.getPageImageFromString(str, pageLink);
    }

    @Override
    public String getPageItemSecondHalf(String sourcePageItem) {
        // Uses the same page step as getPageImageFromString.
        return pageComplete.getPageItemSecondHalf(sourcePageItem);
    }
}
