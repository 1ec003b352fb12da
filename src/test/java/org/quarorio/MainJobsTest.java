/*
 * Runs each command-line job through the run and runWithInput helpers of StandIn, which give back
 * the printed output, and checks that output together with the files, the SQLite database and the
 * exported records the job leaves behind. setUp calls StandIn.start before every test. Tests that
 * change static fields of Main, CustomParser or ParserClass put them back, mostly in finally
 * blocks, so later tests see the defaults.
 */
package org.quarorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.quarorio.StandIn.SITE;
import static org.quarorio.StandIn.run;
import static org.quarorio.StandIn.runWithInput;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.quarorio.db.MangaSQLite;
import org.quarorio.db.SQLiteHelper;
import org.welvovan.mangawatchman.Program;
import org.welvovan.mangawatchman.items.proto.MangaProtos;
import org.welvovan.mangawatchman.parser.CustomParser;
import org.welvovan.mangawatchman.parser.ParserClass;

/**
 * One test a job of the command line, each run through Main against the stand-in site.
 */
public class MainJobsTest {

    @BeforeEach
    void setUp() throws Exception {
        // Runs before every test; assertions such as statusall giving Count: 0 assume each test
        // starts with an empty default database.
        StandIn.start();
    }

    private static List<MangaSQLite> stored(String db) throws Exception {
        SQLiteHelper helper = new SQLiteHelper(db);
        // Reads the rows of parser id 7001, the id the site template's rows, exported records and
        // config keys carry in these tests.
        List<MangaSQLite> rows = helper.query(7001);
        helper.close();
        // Sorted by title so tests can index rows: 0 is Iron Harbor, 1 Moon Garden, 2 Silent
        // Forest.
        rows.sort((a, b) -> a.title.compareTo(b.title));
        return rows;
    }

    private static JSONObject jsonAfter(String output, String marker) {
        // Starts at the first brace after the marker, skipping any braces printed before it.
        return new JSONObject(output.substring(output.indexOf('{', output.indexOf(marker))));
    }

    @Test
    void helpListsEveryCommandWithItsText() throws Exception {
        String out = run("-colored");
        // Main's colour fields are static, so they are emptied after the -colored run to keep
        // every later test's output plain.
        Main.RED = Main.GREEN = Main.YELLOW = Main.BLUE = Main.MAGENTA = Main.CYAN = Main.WHITE = Main.RESET = "";
        assertTrue(out.contains("Quarorio version"));
        assertTrue(out.contains("update [manga_complete]"));
        // Each tab-indented help line must read as a command, then "- ", then a description that
        // does not start blank.
        for (String line : out.split("\n"))
            if (line.startsWith("\t"))
                assertTrue(line.matches(".*- \\S.*"), line);
    }

    @Test
    void testingOneTemplatePrintsTheResultAndLogsAFailure() throws Exception {
        assertTrue(run("missing.json").contains("Unknown file: missing.json"));
        // A name without .json also works, and a passing run leaves no log file.
        assertTrue(run("site").contains("tests: 6, passed: 6, failed: 0"));
        assertFalse(new File("logs/site.log").exists());

        // A copy expecting 4 chapters where the site has 3 must fail, print the assertion detail
        // under -d and write FAILED into its own log.
        String broken = FileUtils.readFileToString(new File("site.json"), StandardCharsets.UTF_8)
                .replace("\"chapters_count\": \"3\"", "\"chapters_count\": \"4\"");
        FileUtils.writeStringToFile(new File("bad.json"), broken, StandardCharsets.UTF_8);
        assertTrue(run("bad.json", "-d").contains("Assert \"chapters_count\" wrong!"));
        assertTrue(FileUtils.readFileToString(new File("logs/bad.log"), StandardCharsets.UTF_8).contains("FAILED"));
    }

    @Test
    void testingAllTemplatesSummarisesAndLogsWhenOneFails() throws Exception {
        // Under --all each template counts as one test, so this title-only template beside
        // site.json gives 2 tests with 1 failed, and the failure writes the combined log.
        FileUtils.writeStringToFile(new File("bad.json"), "{\"title\": \"Broken\"}", StandardCharsets.UTF_8);
        String out = run("--all");
        assertTrue(out.contains("tests: 2, passed: 1, failed: 1"), out);
        assertTrue(new File("logs/test_all.log").exists());
        assertTrue(out.contains("Error! The template's configuration is broken"));
    }

    @Test
    void showsTheFirstCatalogPage() throws Exception {
        // The first catalogue page lists 2 of the 3 titles a full update adds, and its
        // Announcement entry must be left out.
        String out = run("site.json", "[manga_list_complete]");
        assertTrue(out.contains("Url: " + SITE + "/catalog/1.html"));
        assertTrue(out.contains("\"title\": \"Iron Harbor\""));
        assertFalse(out.contains("Announcement"));
        assertTrue(out.contains("count: 2"));
    }

    @Test
    void showsATitle() throws Exception {
        JSONObject manga = jsonAfter(run("site.json", "[manga_complete]", SITE + "/manga/iron-harbor.html"), "Manga complete ok!");
        assertEquals("Iron Harbor", manga.getString("title"));
        assertEquals("complete (2)", manga.getString("status"));
        assertTrue(manga.getBoolean("mature"));
        assertFalse(manga.getBoolean("read_dir"));
        assertEquals("[DRAMA, THRILLER]", manga.getString("genres"));
        assertEquals("Chapter 1: Fog", manga.getJSONArray("first_three_chapters").getJSONObject(0).getString("title"));

        // A page that does not exist must end in the failure message instead of a JSON dump.
        String out = run("site.json", "[manga_complete]", SITE + "/manga/missing.html");
        assertTrue(out.contains("Error! Manga complete fail!"));
    }

    @Test
    void showsAChapter() throws Exception {
        // The fourth argument comes back as the chapter title, and page links are absolute under
        // SITE.
        JSONObject chapter = jsonAfter(run("site.json", "[chapter_complete]", SITE + "/chapter/moon-garden/3.html", "Harvest"), "Chapter complete ok!");
        assertEquals("Harvest", chapter.getString("title"));
        assertEquals(SITE + "/page/moon-garden/3/1.html", chapter.getJSONArray("first_three_pages").getJSONObject(0).getString("link"));
    }

    @Test
    void showsAPageImage() throws Exception {
        JSONObject page = jsonAfter(run("site.json", "[page_complete]", SITE + "/page/moon-garden/3/3.html"), "Page complete ok!");
        // The image link is resolved to an absolute one under SITE.
        assertEquals(SITE + "/images/credits.png", page.getString("image"));
    }

    @Test
    void updatingTheCatalogAddsNewAndRemovesVanishedTitles() throws Exception {
        // A stored title that the catalogue does not list must be removed by the update.
        SQLiteHelper helper = new SQLiteHelper("mw.sqlite");
        MangaSQLite gone = new MangaSQLite();
        gone.parserId = 7001;
        gone.title = "Gone";
        gone.link = SITE + "/manga/gone.html";
        helper.save(gone);
        helper.close();

        String out = run("update", "[manga_list_complete]", "site.json", "-skipauth");
        assertTrue(out.contains("Added:   3"), out);
        assertTrue(out.contains("Removed: 1"));
        List<MangaSQLite> rows = stored("mw.sqlite");
        assertEquals(3, rows.size());
        // After a list-only update the titles carry their uniq and the list flag but are not yet
        // complete.
        assertEquals("moon-garden", rows.get(1).uniq);
        assertTrue(rows.get(1).mangaListComplete);
        assertFalse(rows.get(1).mangaComplete);

        // With the catalogue links pointed at port 1 and the list test skipped by -skipmlctest,
        // the update must remove none of the three stored titles.
        String deadCatalog = FileUtils.readFileToString(new File("site.json"), StandardCharsets.UTF_8)
                .replace(SITE + "/catalog/", "http://127.0.0.1:1/catalog/");
        FileUtils.writeStringToFile(new File("bad.json"), deadCatalog, StandardCharsets.UTF_8);
        assertTrue(run("update", "[manga_list_complete]", "bad.json", "-skipauth", "-skipmlctest").contains("Removed: 0"));
        assertEquals(3, stored("mw.sqlite").size());
    }

    @Test
    void updatingAllCompletesEveryTitleWithItsOwnChapters() throws Exception {
        // [all] runs every stage, so each title gets its own chapter count and details such as the
        // author.
        run("update", "[all]", "site.json", "-skipauth");
        List<MangaSQLite> rows = stored("mw.sqlite");
        assertEquals(List.of("Iron Harbor", "Moon Garden", "Silent Forest"), List.of(rows.get(0).title, rows.get(1).title, rows.get(2).title));
        assertEquals(2, rows.get(0).chapterCount);
        assertEquals(3, rows.get(1).chapterCount);
        assertEquals(2, rows.get(2).chapterCount);
        assertTrue(rows.get(0).mangaComplete && rows.get(1).mangaComplete && rows.get(2).mangaComplete);
        assertEquals("Ken Mori", rows.get(0).author);

        // A second [manga_complete] run finds no title left to complete.
        assertTrue(run("update", "[manga_complete]", "site.json", "-skipauth").contains("Count:   0"));
    }

    @Test
    void statusCountsOneSitesTitles() throws Exception {
        run("update", "[manga_list_complete]", "site.json", "-skipauth");
        // The whole output is the template title and its count, so trim removes only the trailing
        // line break.
        assertEquals("Manga Site - titles count: 3", run("status", "site.json").trim());
    }

    @Test
    void statusallAndClearallCountAndEmptyTheDatabase() throws Exception {
        run("update", "[manga_list_complete]", "site.json", "-skipauth");
        assertTrue(run("statusall").contains("Count: 3"));
        assertTrue(run("clearall").contains("All titles deleted"));
        assertTrue(run("statusall").contains("Count: 0"));
    }

    @Test
    void lastupdateShowsAFreshDatabaseInGreen() throws Exception {
        // statusall runs first so the database exists and was just modified.
        run("statusall");
        String out = run("lastupdate", "-colored");
        // The colour fields are static, so they are emptied for the tests that follow.
        Main.RED = Main.GREEN = Main.YELLOW = Main.BLUE = Main.MAGENTA = Main.CYAN = Main.WHITE = Main.RESET = "";
        assertTrue(out.startsWith("\u001B[32mDatabase last modified:"), out);
    }

    @Test
    void exportWritesLengthDelimitedRecords() throws Exception {
        run("update", "[all]", "site.json", "-skipauth");
        String catalog = ParserClass.ExportCatalog;
        // The export folder path needs its trailing slash, as the file is expected at
        // export/site.p; the static field is restored in finally.
        ParserClass.ExportCatalog = new File("export").getAbsolutePath() + "/";
        try {
            assertTrue(run("export", "site.json").contains("Count: 3"));
        } finally {
            ParserClass.ExportCatalog = catalog;
        }
        List<MangaProtos.ProtoManga> records = new ArrayList<>();
        // Records are length-delimited, so parseDelimitedFrom reads one at a time and returns null
        // at the end of the stream.
        try (InputStream in = new FileInputStream("export/site.p")) {
            MangaProtos.ProtoManga record;
            while ((record = MangaProtos.ProtoManga.parseDelimitedFrom(in)) != null)
                records.add(record);
        }
        assertEquals(3, records.size());
        MangaProtos.ProtoManga moon = records.stream().filter(r -> r.getTitle().equals("Moon Garden")).findFirst().get();
        // Genres are stored as MangaGenre ordinals: 0, 4 and 9 are ACTION, FANTASY and
        // SLICE_OF_LIFE.
        assertEquals(List.of(0, 4, 9), moon.getGenresList());
        assertEquals(List.of("garden", "moon"), moon.getTagsList());
        assertEquals(87, moon.getRating());
        assertTrue(moon.getSummary().contains("full moon"));
        assertEquals(7001, moon.getParserId());
        assertEquals(3, moon.getChapterCount());
    }

    @Test
    void downloadingATitleSavesEveryChapterAndComicInfo() throws Exception {
        // Chapters save under the site title, the manga title and the chapter title; -skipcredits
        // must leave out the credits image, and ComicInfo.xml escapes the ampersand in the writer.
        String out = run("download", SITE + "/manga/moon-garden.html", "-gencomicinfo", "-skipcredits", "-skipauth");
        File title = new File("downloads/Manga Site/Moon Garden");
        assertTrue(new File(title, "Chapter 1: Seeds/p2.png").isFile());
        assertTrue(new File(title, "Chapter 3: Harvest/p2.png").isFile());
        assertFalse(new File(title, "Chapter 3: Harvest/credits.png").exists());
        assertTrue(FileUtils.readFileToString(new File(title, "ComicInfo.xml"), StandardCharsets.UTF_8).contains("<Writer>Aiko Tanaka (story &amp; art)</Writer>"));
        assertTrue(out.contains("Downloaded: 6 images"), out);

        // Run again without -skipcredits: saved chapters are reported as already downloaded and
        // one more image is fetched.
        out = run("download", SITE + "/manga/moon-garden.html", "-skipauth", "-skipmctest");
        assertTrue(out.contains("All images of this chapter are already downloaded"));
        assertTrue(out.contains("Downloaded: 1 images"), out);

        // A link whose host has no template must not start a download.
        assertFalse(run("download", "http://other.example/manga/moon-garden.html", "-skipauth").contains("Downloading"));
    }

    @Test
    void downloadingChaptersFromALinksFile() throws Exception {
        // The first link's host has no template and is passed over; the other two chapters save
        // under folders named after the last part of their links, 5 images in all.
        FileUtils.writeStringToFile(new File("downloads/links.txt"), "http://other.example/chapter/1.html\n"
                + SITE + "/chapter/silent-forest/1.html\n" + SITE + "/chapter/silent-forest/2.html\n", StandardCharsets.UTF_8);
        String out = run("downloadchapter", "downloads/links.txt", "-skipauth");
        assertTrue(new File("downloads/Manga Site/1.html/p3.png").isFile());
        assertTrue(new File("downloads/Manga Site/2.html/p1.png").isFile());
        assertTrue(out.contains("Downloaded: 5 images"), out);

        Method findParser = Main.class.getDeclaredMethod("findParser", String.class);
        findParser.setAccessible(true);
        assertTrue(((String) findParser.invoke(null, "http://www.127.0.0.1:8765/chapter/1.html")).endsWith("127.0.0.1.json"));
    }

    @Test
    void loginKeepsTheSessionAndSendsItLater() throws Exception {
        // The settings file holds only a user name under the parser id, so the job asks for a
        // password on standard input.
        FileUtils.writeStringToFile(new File("config.properties"), "7001.auth.user=reader\n", StandardCharsets.UTF_8);
        String chapter = SITE + "/chapter/iron-harbor/1.html";

        // A wrong password must fail the chapter and store no session cookies.
        assertTrue(runWithInput("wrong\n", "downloadchapter", chapter, "-skipmctest").contains("Error! The chapter could not be read"));
        Properties saved = new Properties();
        try (InputStream in = new FileInputStream("config.properties")) {
            saved.load(in);
        }
        assertNull(saved.getProperty("7001.auth.cookies"));

        // The file is written afresh so the second login starts from the same settings as the
        // first.
        FileUtils.writeStringToFile(new File("config.properties"), "7001.auth.user=reader\n", StandardCharsets.UTF_8);
        String out = runWithInput("secret\n", "downloadchapter", chapter, "-skipmctest");
        assertTrue(out.contains("Password: "));
        assertTrue(out.contains("Downloaded: 2 images"), out);
        // Loading into the same Properties object merges, replacing the keys read before.
        try (InputStream in = new FileInputStream("config.properties")) {
            saved.load(in);
        }
        assertTrue(saved.getProperty("7001.auth.cookies").startsWith("session="));

        FileUtils.deleteQuietly(new File("downloads"));
        // The saved session is sent again, so no password prompt appears, and the cleared
        // downloads folder makes the images download anew.
        out = run("downloadchapter", SITE + "/chapter/iron-harbor/2.html", "-skipmctest");
        assertFalse(out.contains("Password: "));
        assertTrue(out.contains("Downloaded: 2 images"), out);

        // -skipauth must skip the login even though a user name is set.
        assertTrue(run("downloadchapter", chapter, "-skipmctest", "-skipauth").contains("Login skipped (-skipauth)"));
    }

    @Test
    void saveDumpsTheFetchedPages() throws Exception {
        try {
            run("site.json", "[chapter_complete]", SITE + "/chapter/moon-garden/1.html", "--save");
        } finally {
            // The debug save fields are static and are cleared in finally so later runs dump
            // nothing.
            CustomParser.debugSaveMangaComplete = CustomParser.debugSaveChapterComplete = CustomParser.debugSavePageComplete = null;
        }
        // The dump lands in the working folder and must hold the chapter's page links.
        File dump = new File("chapter_complete.dhtml");
        assertTrue(FileUtils.readFileToString(dump, StandardCharsets.UTF_8).contains("/page/moon-garden/1/2.html"));
        dump.delete();
    }

    @Test
    void dbnameUsesAnotherDatabase() throws Exception {
        try {
            run("update", "[manga_list_complete]", "site.json", "-skipauth", "--dbname", "other.sqlite");
            assertTrue(run("statusall", "--dbname", "other.sqlite").contains("Count: 3"));
        } finally {
            // Main.DB is static, so the default database name is put back.
            Main.DB = "mw.sqlite";
        }
        // The run under --dbname must have left the default database empty.
        assertTrue(run("statusall").contains("Count: 0"));
    }

    @Test
    void programSetsTheEngineRootFolder() throws Exception {
        // Running Program.main with no arguments must point the engine's RootDirectory at the
        // application folder.
        Program.main(new String[0]);
        assertEquals(Program.AppDir, ParserClass.RootDirectory);
    }
}
