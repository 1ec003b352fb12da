/*
 * Unit tests for the template engine's building blocks: anchored text extraction, list splitting
 * and number fixing, window-limited detection, chapter list walking, enum detection, regex
 * corrections, URL iterators, value comparison, URL resolution and inflating compressed responses.
 * Later tests load the site template from the stubs folder through siteParser. They check how a
 * manga page merges into known chapters, how authorization stores and drops credentials in the
 * shared properties wrapper, and which codes the built-in tester returns. Most snippet tests read
 * the one shared PAGE. Only the authorization and tester tests call StandIn.start, so the local
 * site runs for them.
 */
package org.welvovan.mangawatchman.parser.engine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.quarorio.StandIn;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.JSON;
import org.welvovan.mangawatchman.items.MangaItemFabric;
import org.welvovan.mangawatchman.parser.CustomParser;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.api.Methods;
import org.welvovan.mangawatchman.parser.helpers.PropertiesWrapper;
import org.welvovan.mangawatchman.parser.test.TestResult;

/**
 * The rules that the template engine's jobs rest on.
 */
public class EngineRulesTest {
    /**
     * Shared fixture page. The third li sits outside the list's ul, to show that start and end
     * windows exclude it. The nums div holds an ellipsis for the list tests, and "adult" appears
     * only inside the p element.
     */
    static final StringBuilder PAGE = new StringBuilder(
            "<html><div id=\"a\"><span class=\"x\">One</span></div><p>skip:<b>Two</b> adult</p>"
            + "<ul class=\"list\"><li><a href=\"/c/1\">First</a></li><li><a href=\"/c/2\">Second</a></li></ul>"
            + "<li><a href=\"/c/3\">Outside</a></li><div class=\"nums\">1,2,3,...,6,7</div></html>");

    static JSONObject json(String text) {
        return new JSONObject(text);
    }

    /**
     * The instance class is set before loading, so items from makeMangaItem for this parser come
     * from MangaItemFabric. Some tests call this only for that side effect.
     */
    static CustomParser siteParser() throws Exception {
        MangaItemFabric.setInstanceClass(MangaItemFabric.class);
        return CustomParser.fromFile(new File(StandIn.STUBS, "site.json"));
    }

    @Test
    void getStringAnchors() throws Exception {
        String tokens = "\"token1\": \">\", \"token2\": \"<\"";
        // With token1 ">" and token2 "<", text runs from the first ">" after the anchor to the
        // next "<". After class="x" that span is One.
        assertEquals("One", GetString.createString(json("{\"v\": {\"after\": \"class=\\\"x\\\"\", " + tokens + "}}"), "v").getValue(PAGE));
        assertEquals("One", GetString.createString(json("{\"v\": {\"tag\": \"class=\\\"x\\\"\", " + tokens + "}}"), "v").getValue(PAGE));
        // The before anchor reaches the same span from its closing tag side, so all three anchor
        // kinds agree on One.
        assertEquals("One", GetString.createString(json("{\"v\": {\"before\": \"</span>\", " + tokens + "}}"), "v").getValue(PAGE));
        assertEquals("Two", GetString.createString(json("{\"v\": {\"skip\": \"skip:\", \"token1\": \"<b>\", \"token2\": \"</b>\"}}"), "v").getValue(PAGE));
        // A missing anchor gives null rather than an empty string, and a plain string value is
        // returned as a constant.
        assertNull(GetString.createString(json("{\"v\": {\"after\": \"nowhere\", " + tokens + "}}"), "v").getValue(PAGE));
        assertEquals("fixed", GetString.createString(json("{\"v\": \"fixed\"}"), "v").getValue(PAGE));
        // An absent key makes the factory return null, so callers treat a missing field as unset.
        assertNull(GetString.createString(json("{}"), "v"));
    }

    @Test
    void getArrayStringSplitsExpandsRemovesAndShifts() throws Exception {
        ArrayList<String> values = new ArrayList<>();
        // The start anchor "nums" is found inside class="nums". The text between ">" and "<" is
        // split at commas into 1,2,3,...,6,7. The regex replacement, with escaped dots, then turns
        // the literal "..." entry into "more".
        GetArrayString.createArrayString(json("{\"v\": {\"start\": \"nums\", \"token1\": \">\", \"token2\": \"<\", \"split\": \",\","
                + " \"replace\": {\"pattern\": \"\\\\.\\\\.\\\\.\", \"replacement\": \"more\"}}}"), "v").getValue(values, PAGE);
        assertEquals(List.of("1", "2", "3", "more", "6", "7"), values);

        // The start/end window stops at the first </ul>, so /c/3 in the outer li is never read.
        GetArrayString list = new GetArrayString(json("{\"start\": \"class=\\\"list\\\"\", \"end\": \"</ul>\", \"token1\": \"href=\\\"/c/\", \"token2\": \"\\\"\"}"));
        values.clear();
        list.getValue(values, PAGE);
        assertEquals(List.of("1", "2"), values);

        // Trace: the ellipsis between 3 and 6 becomes 4 and 5, giving 1..7. remove_first and
        // remove_last leave 2..6. dec_num subtracts one from each, giving 1..5.
        GetArrayString shifted = new GetArrayString(json("{\"replace_ellipsis\": \"...\", \"remove_first\": true, \"remove_last\": true, \"dec_num\": true}"));
        ArrayList<String> in = new ArrayList<>(List.of("1", "2", "3", "...", "6", "7"));
        in = shifted.replaceEllipsisIfNeeded(in);
        assertEquals(List.of("1", "2", "3", "4", "5", "6", "7"), in);
        assertEquals(List.of("1", "2", "3", "4", "5"), shifted.manipulateWithNumbers(shifted.manipulateWithPages(in)));
        assertEquals(List.of("2", "3"), new GetArrayString(json("{\"inc_num\": true}")).manipulateWithNumbers(new ArrayList<>(List.of("1", "2"))));
        // The gap is filled from the neighbours' values: between 1 and 4 it inserts 2 and 3.
        assertEquals(List.of("1", "2", "3", "4"), shifted.replaceEllipsisIfNeeded(new ArrayList<>(List.of("1", "...", "4"))));

        // The scans_count tokens do not occur in PAGE, so the list is read exactly as without
        // them.
        GetArrayString counted = new GetArrayString(json("{\"start\": \"class=\\\"list\\\"\", \"end\": \"</ul>\", \"token1\": \"href=\\\"\", \"token2\": \"\\\"\","
                + " \"scans_count\": {\"token1\": \"pages:\", \"token2\": \";\"}}"));
        values.clear();
        counted.getValue(values, PAGE);
        assertEquals(List.of("/c/1", "/c/2"), values);
    }

    @Test
    void getDetectLooksOnlyInsideItsWindow() throws Exception {
        // A plain string searches the whole page. With start and end, only the text between them
        // is searched.
        assertTrue(GetDetect.createDetect(json("{\"v\": \"adult\"}"), "v").detect(PAGE));
        assertTrue(GetDetect.createDetect(json("{\"v\": {\"start\": \"<p>\", \"end\": \"</p>\", \"value\": \"adult\"}}"), "v").detect(PAGE));
        // The first div ends before the p element, so "adult" lies outside this window.
        assertFalse(GetDetect.createDetect(json("{\"v\": {\"start\": \"<div\", \"end\": \"</div>\", \"value\": \"adult\"}}"), "v").detect(PAGE));
        // A missing end marker makes detection fail; it does not fall back to searching to the end
        // of the page.
        assertFalse(GetDetect.createDetect(json("{\"v\": {\"start\": \"<p>\", \"end\": \"missing\", \"value\": \"adult\"}}"), "v").detect(PAGE));
        // With an array, the value found is chosen by list order, not page order. "Three" is
        // absent and "Two" is listed before "One", so the index of "Two" is returned even though
        // "One" comes earlier in PAGE.
        assertEquals(PAGE.indexOf("Two"), GetDetect.createDetect(json("{\"v\": [\"Three\", \"Two\", \"One\"]}"), "v").getIndex(PAGE));
    }

    @Test
    void addChapterWalksTheEntriesOfItsList() throws Exception {
        AddChapter add = AddChapter.createAddChapter(json("{\"v\": {\"start\": \"class=\\\"list\\\"\", \"end\": \"</ul>\", \"entry\": \"<li\","
                + " \"link\": {\"token1\": \"href=\\\"\", \"token2\": \"\\\"\"}, \"title\": {\"after\": \"<a \", \"token1\": \">\", \"token2\": \"<\"}}}"), "v");
        List<String> seen = new ArrayList<>();
        // reset must come before the next loop. Each next moves to the following "<li" inside the
        // window, and the getters read that entry.
        add.reset(PAGE);
        while (add.next(PAGE))
            seen.add(add.getLink(PAGE) + " " + add.getTitle(PAGE) + " " + add.getUniq(PAGE));
        // No uniq rule is configured, so getUniq gives null, which appears as the text null in the
        // joined string.
        assertEquals(List.of("/c/1 First null", "/c/2 Second null"), seen);
        assertNull(AddChapter.createAddChapter(json("{}"), "v"));
    }

    @Test
    void enumDetectPicksTheFirstNameFound() throws Exception {
        String[] names = {"unknown", "ongoing", "complete"};
        // Each key is looked up in names and its position is the result. "complete" is index 2 and
        // matches through "One"; "ongoing" needs "Three", which is absent.
        GetEnumDetect status = GetEnumDetect.createEnumDetect(json("{\"s\": {\"ongoing\": \"Three\", \"complete\": [\"One\", \"Two\"]}}"), "s", names);
        assertEquals(2, status.get(PAGE, 0));
        status.defaultValue = 1;
        // Nothing matches, so the 1 returned here comes from the defaultValue field, not the 0
        // passed in.
        assertEquals(1, status.get(new StringBuilder("nothing"), 0));
        assertNull(GetEnumDetect.createEnumDetect(json("{}"), "s", names));
    }

    @Test
    void replacerUsesGroupsAndEnvironment() throws Exception {
        // GetEnvironment is a shared static, so the host variable stays set for later tests.
        // {host} in a replacement is filled from it, and $1 refers to the first regex group.
        GetEnvironment.getEnvironment.setVar("host", "example.org");
        ReplacerString[] corrections = ReplacerString.createCorrectionArray(json("{\"c\": [{\"pattern\": \"/c/(\\\\d+)$\", \"replacement\": \"/{host}/chapter-$1\"},"
                + " {\"pattern\": \"^http:\", \"replacement\": \"https:\"}]}"), "c");
        assertEquals("http://a/example.org/chapter-7", corrections[0].replaceIfNeeded("http://a/c/7"));
        // A pattern that does not match leaves the input unchanged, and a null input passes
        // through as null.
        assertEquals("http://a/x", corrections[0].replaceIfNeeded("http://a/x"));
        assertNull(corrections[1].replaceIfNeeded(null));
        // A single object in place of an array still yields a one-element array; a missing key
        // gives null from fromJson.
        assertEquals(1, ReplacerString.createCorrectionArray(json("{\"c\": {\"pattern\": \"a\"}}"), "c").length);
        assertNull(ReplacerString.fromJson(json("{}"), "c"));
    }

    @Test
    void iteratorGivesOneUrlOrANumberedRun() throws Exception {
        // from and to are both included and step is added each time, giving 2, 4, 6. reset
        // rewinds, so two passes list the run twice.
        GetIterator pages = GetIterator.makeIterator(json("{\"i\": {\"link\": \"http://s/p/{n}\", \"from\": 2, \"to\": 6, \"step\": 2}}"), "i");
        List<String> urls = new ArrayList<>();
        for (int pass = 0; pass < 2; pass++) {
            pages.reset();
            while (pages.next())
                urls.add(pages.get());
        }
        assertEquals(List.of("http://s/p/2", "http://s/p/4", "http://s/p/6", "http://s/p/2", "http://s/p/4", "http://s/p/6"), urls);
        // A plain string gives exactly one URL: next is true once and false afterwards.
        GetIterator one = GetIterator.makeIterator(json("{\"i\": \"http://s/all\"}"), "i");
        assertTrue(one.next());
        assertEquals("http://s/all", one.get());
        assertFalse(one.next());
    }

    @Test
    void compareValuesOperators() {
        // A leading operator compares numerically, and "=" trims the value, so " 3 " equals 3. "@"
        // makes the rest a regex.
        assertTrue(BasicCompleteMethod.compareValues("<=3", "3"));
        assertFalse(BasicCompleteMethod.compareValues("<3", "3"));
        assertTrue(BasicCompleteMethod.compareValues(">=3", "3"));
        assertFalse(BasicCompleteMethod.compareValues(">3", "3"));
        assertTrue(BasicCompleteMethod.compareValues("=3", " 3 "));
        assertFalse(BasicCompleteMethod.compareValues("!=3", "3"));
        assertTrue(BasicCompleteMethod.compareValues("@^ch\\d+$", "ch12"));
        // Without an operator, strings are compared ignoring case.
        assertTrue(BasicCompleteMethod.compareValues("Moon", "moon"));
        // A value that is not a number fails a numeric comparison instead of throwing.
        assertFalse(BasicCompleteMethod.compareValues(">0", "many"));
    }

    @Test
    void itemAssertsMatchFieldsAndChapters() throws Exception {
        CustomParser parser = siteParser();
        BaseMangaItem manga = MangaItemFabric.makeMangaItem(parser);
        manga.Title = "Moon Garden";
        manga.Status = 3;
        BaseChapterItem chapter = manga.createChapterItem();
        chapter.title = "Chapter 1";
        chapter.linkDir = "http://s/c/1";
        manga.Chapters.add(chapter);
        TestResult result = new TestResult("t");
        result.printOutput = false;
        MangaComplete method = parser.mangaComplete;

        // Title matching ignores case, status 3 is accepted as "single", and the chapter entry
        // matches by link and title.
        assertTrue(method.compareMangaValues(result, manga, json("{\"title\": \"moon garden\", \"status\": \"single\", \"chapters\": [{\"link\": \"http://s/c/1\", \"title\": \"Chapter 1\"}]}"), true));
        assertFalse(method.compareMangaValues(result, manga, json("{\"chapters\": [{\"link\": \"http://s/c/1\", \"title\": \"Chapter 2\"}]}"), true));
        // A chapter mismatch is written to result.logOutput, which is collected even with
        // printOutput off.
        assertTrue(result.logOutput.toString().contains("Chapter not equals!"));
        // Unknown keys fail, whether given as plain text or as a regex.
        assertFalse(method.compareMangaValues(result, manga, json("{\"unknown_key\": \"x\"}"), true));
        assertFalse(method.compareMangaValues(result, manga, json("{\"unknown_key\": \"@x\"}"), true));
        assertTrue(method.compareMangaItemsValues(result, List.of(manga), json("{\"mangas_count\": \">=1\"}"), true));
        assertFalse(method.compareMangaItemsValues(result, List.of(manga), json("{\"chapters_count\": \"1\"}"), true));
    }

    @Test
    void linksResolveAgainstThePage() {
        String base = "http://s.org/dir/page.html?x=1#top";
        assertEquals("https://o.org/a", GlobalLinksUtils.getAbsolutTrueUrl(base, "https://o.org/a"));
        assertEquals("http://cdn.org/i.png", GlobalLinksUtils.getAbsolutTrueUrl(base, "//cdn.org/i.png"));
        assertEquals("http://s.org/root.html", GlobalLinksUtils.getAbsolutTrueUrl(base, "/root.html"));
        assertEquals("http://s.org/dir/page.html?y=2", GlobalLinksUtils.getAbsolutTrueUrl("http://s.org/dir/page.html?x=1", "?y=2"));
        assertEquals("http://s.org/dir/page.html#end", GlobalLinksUtils.getAbsolutTrueUrl("http://s.org/dir/page.html#top", "#end"));
        assertEquals(base, GlobalLinksUtils.getAbsolutTrueUrl(base, ""));
        assertEquals("http://s.org/dir/next.html", GlobalLinksUtils.getAbsolutTrueUrl("http://s.org/dir/page.html", "next.html"));
        assertTrue(GlobalLinksUtils.isShortUrl("https://bit.ly/abc"));
    }

    @Test
    void deflatedPagesAreInflated() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (DeflaterOutputStream out = new DeflaterOutputStream(body)) {
                out.write("<p>Moon Garden</p>".getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().set("Content-Encoding", "deflate");
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.size());
            exchange.getResponseBody().write(body.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            assertEquals("<p>Moon Garden</p>", GlobalLinksUtils.getStringFromUri("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void mangaCompleteMergesChaptersIntoTheKnownOnes() throws Exception {
        CustomParser parser = siteParser();
        BaseMangaItem manga = MangaItemFabric.makeMangaItem(parser);
        manga.setMangaLink(StandIn.SITE + "/manga/moon-garden.html");
        // renamed has an old link but a title the page still lists. vanished has a link and title
        // the page no longer shows.
        BaseChapterItem renamed = manga.createChapterItem(), vanished = manga.createChapterItem();
        renamed.setTitle("Chapter 2: Roots");
        renamed.setLinkDir(StandIn.SITE + "/old/2.html");
        vanished.setTitle("Chapter 0: Prologue");
        vanished.setLinkDir(StandIn.SITE + "/chapter/moon-garden/0.html");
        manga.Chapters.add(renamed);
        manga.Chapters.add(vanished);

        ArrayList<BaseChapterItem> removed = new ArrayList<>();
        File page = new File(StandIn.STUBS, "site/manga/moon-garden.html");
        // Parses a saved copy of the site page straight from disk, with no HTTP request, and
        // collects chapters gone from the page into removed.
        assertTrue(parser.getMangaCompleteProc(manga, removed, new BufferedReader(new FileReader(page))));
        assertEquals(4, manga.Chapters.size());
        // The existing object is kept in place and updated, not replaced by a new item, so its
        // link becomes the page's current one.
        assertTrue(manga.Chapters.get(0) == renamed);
        assertEquals(StandIn.SITE + "/chapter/moon-garden/2.html", renamed.linkDir);
        // Only the chapter absent from the page is reported, and it is dropped from
        // manga.Chapters, which leaves 4.
        assertEquals(List.of(vanished), removed);
        assertEquals("Chapter 3: Harvest", manga.Chapters.get(2).title);
        // The page lists the newest first and the template says "chapters_order": false, so the
        // last one listed is dated first.
        assertEquals("Chapter 1: Seeds", manga.Chapters.get(3).title);
        assertTrue(manga.Chapters.get(3).date < manga.Chapters.get(2).date);
    }

    @Test
    void chaptersCountSplitsEachChapterIntoNumberedOnesInsideItsFolder() throws Exception {
        siteParser();
        // A fresh copy of the template is edited, so the file on disk is unchanged. The same
        // object is modified in each loop pass and a new parser is built from it each time.
        JSONObject template = JSON.fromFile(new File(StandIn.STUBS, "site.json"));
        JSONObject addChapter = template.getJSONObject("manga_complete").getJSONObject("add_chapter");
        File page = new File(StandIn.STUBS, "site/manga/moon-garden.html");
        for (String count : new String[]{"Chapter ", "Volume "}) {
            // chapters_count takes the number between the given word and ":" inside the chapters
            // block, and each chapter is split into that many numbered ones.
            addChapter.put("chapters_count", json("{\"start\": \"class=\\\"chapters\\\"\", \"token1\": \"" + count + "\", \"token2\": \":\"}"));
            CustomParser parser = new CustomParser("site.json", "hash", template);
            BaseMangaItem manga = MangaItemFabric.makeMangaItem(parser);
            manga.setMangaLink(StandIn.SITE + "/manga/moon-garden.html");
            // A null removed list is accepted when there are no known chapters to report.
            assertTrue(parser.getMangaCompleteProc(manga, null, new BufferedReader(new FileReader(page))));
            if (count.equals("Volume ")) {
                // When the count's tokens are not found on the page, no chapters are added at all.
                assertEquals(0, manga.Chapters.size());
            } else {
                assertEquals(9, manga.Chapters.stream().map(c -> c.storeDir).distinct().count());
                // Each numbered chapter gets its own folder under its source chapter's folder,
                // here part 3 of 1.html.
                assertTrue(manga.Chapters.stream().anyMatch(c -> c.storeDir.equals("1.html/3/")));
            }
        }
    }

    @Test
    void authorizationChecksResponsesExpiresAndRestoresCredentials() throws Exception {
        StandIn.start();
        CustomParser parser = siteParser();
        JSONObject template = JSON.fromFile(new File(StandIn.STUBS, "site.json")).getJSONObject("authorization_complete");
        // Sends real requests to the local site, so StandIn.start above must have run.
        AuthorizationComplete.AuthResponseCheck check = new AuthorizationComplete.AuthResponseCheck(template.getJSONObject("response_check"));
        assertTrue(check.check(Methods.custom("post", new StringBuilder(StandIn.SITE + "/login"))
                .addDataForm("user", "reader").addDataForm("password", "secret").execute()));
        assertFalse(check.check(Methods.custom("post", new StringBuilder(StandIn.SITE + "/login"))
                .addDataForm("user", "reader").addDataForm("password", "wrong").execute()));
        // A failed request, such as a missing page, also fails the response check.
        assertFalse(check.check(Methods.get(StandIn.SITE + "/missing").execute()));

        // The properties wrapper is a shared static; the original is put back in finally so other
        // tests see the real settings.
        PropertiesWrapper saved = ParserClass.propertiesWrapper;
        try {
            ParserClass.propertiesWrapper = new PropertiesWrapper();
            ParserClass.propertiesWrapper.setValue("7001.auth.user", "reader");
            ParserClass.propertiesWrapper.setValue("7001.auth.cookies", "session=abc");
            // last-auth is one second in the past, so it counts as expired once expires drops to
            // 500 below, assuming both are in milliseconds.
            ParserClass.propertiesWrapper.setValue("7001.auth.last-auth", System.currentTimeMillis() - 1000);
            AuthorizationComplete auth = new AuthorizationComplete(parser, template);
            // The constructor fills its values from the stored user setting.
            assertEquals("reader", auth.values.stream().filter(v -> v.name.equals("user")).findFirst().get().value);
            assertTrue(auth.isLogIn());
            assertFalse(auth.isExpired());
            auth.expires = 500;
            assertTrue(auth.isExpired());
            // logOut deletes the stored cookies.
            auth.logOut();
            assertNull(ParserClass.propertiesWrapper.getValue("7001.auth.cookies", null));

            // Copied through its text form, so removing the check and changing the URL do not
            // alter template.
            JSONObject noCookie = new JSONObject(template.toString());
            noCookie.remove("response_check");
            noCookie.getJSONObject("request").put("url", StandIn.SITE + "/catalog/1.html");
            AuthorizationComplete plain = new AuthorizationComplete(parser, noCookie);
            // Without a response check, a successful plain request counts as authorized, but with
            // no cookies stored isLogIn stays false.
            assertTrue(plain.authorize());
            assertFalse(plain.isLogIn());
        } finally {
            ParserClass.propertiesWrapper = saved;
        }
    }

    @Test
    void parserTestCodes() throws Exception {
        StandIn.start();
        JSONObject template = JSON.fromFile(new File(StandIn.STUBS, "site.json"));
        CustomParser parser = new CustomParser("site.json", "hash", template);
        // printOutput off silences the tester. A return of 1 means every page_complete test
        // passed.
        parser.tester.testResult.printOutput = false;
        assertEquals(1, parser.tester.test("page_complete"));

        JSONArray tests = template.getJSONArray("test");
        // The sixth test's image assertion becomes a regex the real image cannot match, so the
        // test fails and returns 0.
        tests.getJSONObject(5).getJSONObject("assert").put("image", "@p9");
        CustomParser failing = new CustomParser("site.json", "hash", template);
        failing.tester.testResult.printOutput = false;
        assertEquals(0, failing.tester.test("page_complete"));

        // template is changed step by step, and each new parser sees every earlier change. With
        // that test removed, the code is 3.
        tests.remove(5);
        assertEquals(3, new CustomParser("site.json", "hash", template).tester.test("page_complete"));
        // Without chapter_complete the template is rejected, and ConfigurationOk is false.
        template.remove("chapter_complete");
        assertFalse(new CustomParser("site.json", "hash", template).ConfigurationOk);
    }
}
