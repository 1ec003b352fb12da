/*
 * Checks the storage and file rules beneath the program's commands. A manga row is saved to a
 * fresh SQLite file and read back with its genres, tags, link and flags. Chapter page lists are
 * turned into text and back. A private path check in Download, reached by reflection, must keep
 * downloads inside their title folder.
 */
package org.quarorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.quarorio.db.MangaSQLite;
import org.quarorio.db.SQLiteHelper;
import org.quarorio.helpers.Download;
import org.welvovan.mangawatchman.Program;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.MangaGenre;

/**
 * The rules under the database jobs and the downloads.
 */
public class StorageAndDownloadRulesTest {

    @Test
    void mangaRowsRoundTripThroughTheDatabase() throws Exception {
        // Starts from an empty database so the counts and queries below see only the rows this
        // test saves.
        new File("rules.sqlite").delete();
        SQLiteHelper helper = new SQLiteHelper("rules.sqlite");
        BaseMangaItem manga = new Program.SimpleMangaItem();
        manga.parserId = 5;
        manga.Title = "Moon Garden";
        manga.setMangaLink("http://s/m/1");
        manga.Uniq = "m1";
        manga.Status = 2;
        manga.ReadIsRightToLeft = false;
        // A known genre name is added and returns true; an unknown one returns false and adds
        // nothing. Genres therefore keep insertion order: SLICE_OF_LIFE, then ACTION.
        assertTrue(MangaGenre.addGenreFromString(manga, "slice of life"));
        assertFalse(MangaGenre.addGenreFromString(manga, "gardening"));
        manga.addGenre(MangaGenre.ACTION);
        manga.Tags.add("moon");
        manga.Tags.add("night");
        MangaSQLite row = new MangaSQLite(manga);
        assertTrue(helper.save(row));
        // A second row for the same manga, with a different link and marked complete. queryNew(5)
        // below still returns one row, so the complete row is left out of it.
        MangaSQLite done = new MangaSQLite(manga);
        done.link = "http://s/m/2";
        done.mangaComplete = true;
        helper.save(done);

        List<MangaSQLite> fresh = helper.queryNew(5);
        assertEquals(1, fresh.size());
        BaseMangaItem back = new Program.SimpleMangaItem();
        fresh.get(0).toMangaItem(back);
        assertEquals(List.of(MangaGenre.SLICE_OF_LIFE, MangaGenre.ACTION), back.GenreList);
        assertEquals(List.of("moon", "night"), back.Tags);
        assertEquals("http://s/m/1", back.getMangaLink());
        assertEquals(2, back.Status);
        assertFalse(back.ReadIsRightToLeft);

        // Both rows are keyed by link under parser 5. Removing the complete one leaves a count of
        // 1, while parser 6 has none.
        assertEquals(2, helper.mangaLinks(5).size());
        assertTrue(helper.remove(helper.mangaLinks(5).get("http://s/m/2")));
        assertEquals(1, helper.count(5));
        assertEquals(0, helper.count(6));
        helper.close();
    }

    @Test
    void chapterPagesTextRoundTrips() {
        BaseChapterItem chapter = new Program.SimpleChapterItem("m");
        // Entries are separated by commas and read as image~page. The second entry has no page, so
        // its page is empty and its name is the last path segment. getPages writes the empty page
        // back with a trailing ~.
        chapter.setPages("http://s/1.png~http://s/p/1,http://s/2.png");
        assertEquals(2, chapter.pagesCount);
        assertEquals("http://s/p/1", chapter.pages.get(0).page);
        assertEquals("", chapter.pages.get(1).page);
        assertEquals("2.png", chapter.pages.get(1).name);
        assertEquals("http://s/1.png~http://s/p/1,http://s/2.png~", chapter.getPages());
    }

    @Test
    void downloadsStayInsideTheTitleFolder() throws Exception {
        // The method is private and static, so it is reached by reflection and invoked with a null
        // target.
        Method inside = Download.class.getDeclaredMethod("isInsideDirectory", File.class, File.class);
        inside.setAccessible(true);
        File root = new File("downloads/site/title");
        assertTrue((Boolean) inside.invoke(null, root, new File(root, "ch 1/p1.png")));
        // The .. segments climb out of the root, so the path must be normalised before the
        // comparison.
        assertFalse((Boolean) inside.invoke(null, root, new File(root, "ch 1/../../p1.png")));
        // A sibling folder whose name begins with the root's name is still rejected, so a plain
        // string prefix test would not satisfy this rule.
        assertFalse((Boolean) inside.invoke(null, root, new File("downloads/site/title2/p1.png")));
    }
}
