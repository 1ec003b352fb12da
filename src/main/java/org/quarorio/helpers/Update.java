/*
 * Syncs the local SQLite store with a site parser. updateMangaList is gated on the
 * manga_list_complete test; it walks every catalogue URL, saves manga whose link is not yet stored
 * and removes stored links that are no longer listed. updateManga is gated on manga_complete; it
 * then refills each selected row from the parser and saves it. Both print counts and elapsed
 * seconds. The progress helpers overwrite a single console line and share the static rotateState
 * spinner index.
 */
package org.quarorio.helpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.quarorio.Main;
import org.quarorio.db.MangaSQLite;
import org.quarorio.db.SQLiteHelper;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.MangaItemFabric;
import org.welvovan.mangawatchman.parser.CustomParser;

public class Update {

    //Update the manga list
    public static void updateMangaList(SQLiteHelper sqlHelper, CustomParser parser, boolean skipmlctest, boolean details) throws IOException, JSONException {
        long time = System.currentTimeMillis();
        if (!skipmlctest) {
            // a test result of 1 means passed
            int testRes = parser.tester.test("manga_list_complete");
            // With details on, no pass line is printed here, and a failed test returns without a
            // message.
            if (!details) {
                if (testRes != 1) {
                    System.err.println(Main.RED + "[MangaListComplete] " + Main.resources.getString("testfailed") + Main.RESET);
                    return;
                } else
                    System.err.println(Main.GREEN + "[MangaListComplete] " + Main.resources.getString("testpassed") + Main.RESET);
            } else if (testRes != 1) {
                return;
            }
        } else
            System.err.println(Main.YELLOW + "[MangaListComplete] " + Main.resources.getString("testskipped") + Main.RESET);
        System.out.println(Main.resources.getString("updatemangalist") + " " + parser.title);

        int added = 0;
        int removed = 0;
        int count = 0;

        // Maps each stored link of this parser to its row id. It is read before any saves and is
        // not updated during the loop.
        Map<String, Integer> links = sqlHelper.mangaLinks(parser.parserId);
        List<String> newLinks = new ArrayList<>();
        // A catalogue page that fails leaves newLinks incomplete, so then nothing is removed.
        boolean allPagesRead = true;

        for (String url : parser.getCatalogUrls()) {
            List<BaseMangaItem> list = parser.getMangaListComplete(url);

            if (list == null) {
                System.err.println(Main.RED + "[MangaListComplete] " + Main.resources.getString("mlcerror") + Main.RESET);
                allPagesRead = false;
                continue;
            }

            for (BaseMangaItem manga : list) {
                // A link missing from the stored map marks the manga as new.
                Integer id = links.get(manga.getMangaLink());
                if (id == null) { //then this is new manga
                    MangaSQLite mangaSqlite = new MangaSQLite(manga);
                    mangaSqlite.mangaListComplete = true;
                    sqlHelper.save(mangaSqlite);
                    added++;
                    System.out.println(String.format(Main.CYAN + Main.resources.getString("foundnewmanga") + " (%d):" + Main.RESET + " %s %s", added, mangaSqlite.title, mangaSqlite.link));
                }
                // Every listed link, new or already stored, is recorded so the removal pass can
                // find it.
                newLinks.add(manga.getMangaLink());
                count++;
                printRotateProgress(count);
            }
        }

        // binarySearch needs the list sorted. A negative index means the stored link was not
        // listed.
        Collections.sort(newLinks);
        for (String link : links.keySet()) {
            int idx = Collections.binarySearch(newLinks, link);
            // If any catalogue page failed, nothing is removed, even links that really vanished.
            if (idx < 0 && allPagesRead) { // then this is deleted manga
                sqlHelper.remove(links.get(link));
                removed++;
                System.out.println(String.format(Main.RED + Main.resources.getString("removedmanga") + " (%d):" + Main.RESET + " %s", removed, link));
            }
        }

        // The blank line overwrites leftover spinner text from the carriage-return output.
        System.out.println("                                  ");
        System.out.println(Main.resources.getString("count") + "   " + count);
        System.out.println(Main.resources.getString("added") + "   " + added);
        System.out.println(Main.resources.getString("removed") + " " + removed);
        // Milliseconds to seconds, for example 2500 ms gives 2.5s.
        double seconds = (double) (System.currentTimeMillis() - time) / 1000;
        System.out.println(Main.resources.getString("time") + "    " + seconds + "s\n");
    }

    // Complete information collection
    public static void updateManga(SQLiteHelper helper, CustomParser parser, boolean all, boolean skipmctest, boolean details) throws IOException, JSONException {
        long time = System.currentTimeMillis();
        if (!skipmctest) {
            // a test result of 1 means passed, 3 means not defined
            int testRes = parser.tester.test("manga_complete");
            int testCCRes = parser.tester.test("chapter_complete");
            int testPCRes = parser.tester.test("page_complete");
            // Only a manga_complete failure stops the update. Chapter and page results are just
            // reported.
            if (!details) {
                if (testRes != 1) {
                    System.err.println(Main.RED + "[MangaComplete] " + Main.resources.getString("testfailed") + Main.RESET);
                    return;
                } else
                    System.err.println(Main.GREEN + "[MangaComplete] " + Main.resources.getString("testpassed") + Main.RESET);

                if (testCCRes != 1)
                    System.err.println(Main.RED + "[ChapterComplete] " + Main.resources.getString("testfailed") + Main.RESET);
                else
                    System.err.println(Main.GREEN + "[ChapterComplete] " + Main.resources.getString("testpassed") + Main.RESET);

                // Result 3 is shown as not defined rather than as a failure.
                if (testPCRes != 1 && testPCRes != 3)
                    System.err.println(Main.RED + "[PageComplete] " + Main.resources.getString("testfailed") + Main.RESET);
                else if (testPCRes == 3)
                    System.err.println(Main.YELLOW + "[PageComplete] " + Main.resources.getString("testnotdefined") + Main.RESET);
                else
                    System.err.println(Main.GREEN + "[PageComplete]" + Main.resources.getString("testpassed") + Main.RESET);
            } else if (testRes != 1) {
                return;
            }
        } else
            System.err.println("[MangaComplete]|[ChapterComplete]|[PageComplete] " + Main.resources.getString("testskipped") + "\n" + Main.RESET);

        int updated = 0;
        int error = 0;

        List<MangaSQLite> mangasDb;

        // all selects every row of this parser; otherwise queryNew picks the rows to process.
        if (all) {
            System.out.println(Main.resources.getString("updallmanga") + " " + parser.title);
            mangasDb = helper.query(parser.parserId);

        } else {
            System.out.println(Main.resources.getString("updnewmanga") + " " + parser.title + " " + Main.resources.getString("updnewmangahelp"));
            mangasDb = helper.queryNew(parser.parserId);
        }

        int count = mangasDb.size();
        int n = 0;

        for (MangaSQLite mangaSQLite : mangasDb) { // обновление информации по всей манге
            // A fresh item for each row, so one title's chapters are not merged into the next.
            BaseMangaItem mangaItem = MangaItemFabric.makeMangaItem(parser);
            // The stored fields are copied into the item first, so the parser has the manga link
            // to work from.
            mangaSQLite.toMangaItem(mangaItem);
            if (parser.getMangaComplete(mangaItem, null)) {
                // Only a successful parse writes back and sets mangaComplete; failed rows stay
                // unchanged in the database.
                mangaSQLite.fromMangaItem(mangaItem);
                mangaSQLite.mangaComplete = true;
                helper.save(mangaSQLite);
                updated++;
            } else {
                error++;
                System.err.println(Main.resources.getString("mangaerror") + " " + mangaItem.getMangaLink());
            }
            n++;
            // n counts both successes and errors, so the bar reaches 100% at the last row.
            printProgress(n, count, true);
        }

        System.out.println("                                  ");
        System.out.println(Main.resources.getString("count") + "   " + count);
        System.out.println(Main.resources.getString("updated") + " " + updated);
        System.out.println(Main.resources.getString("error") + "   " + error);
        double seconds = (double) (System.currentTimeMillis() - time) / 1000;
        System.out.println(Main.resources.getString("time") + "    " + seconds + "s\n");
    }

    /**
     * Bar resolution: cells at 0, 5, …, 95 give 20 cells.
     */
    private static int step = 5;

    /**
     * Cell i is filled when n >= i and n > 0. For example, n=50 fills cells 0 to 50, which is 11
     * '#' marks, while n=0 leaves all 20 blank.
     */
    private static void printProgress(int n, boolean rotate) {
        StringBuilder str = new StringBuilder();
        str.append('[');
        for (int i = 0; i < 100; i += step) {
            if (n >= i && n > 0)
                str.append('#');
            else
                str.append(' ');
        }
        str.append(']').append(' ').append(n).append('%');
        if (rotate) {
            str.append(' ').append(ROTATE_STATES[rotateState]);
            rotateState++;
            if (rotateState >= ROTATE_STATES.length)
                rotateState = 0;
        }
        reprint(str.toString());
    }

    private static void printProgress(int n, long count, boolean rotate) {
        // Integer percent, for example n=3 and count=7 gives 300/7 = 42. It is called only from
        // the update loop, where count is at least 1.
        printProgress((int) ((n * 100) / count), rotate);
    }

    /**
     * Spinner frames; rotateState wraps back to 0 after the fourth frame and is shared by both
     * progress printers.
     */
    private static final String ROTATE_STATES[] = {"|", "/", "-", "\\"};
    private static int rotateState = 0;

    private static void printRotateProgress(int n) {
        String s = ROTATE_STATES[rotateState];
        rotateState++;
        if (rotateState >= ROTATE_STATES.length)
            rotateState = 0;
        // A negative n shows only the spinner frame.
        if (n >= 0)
            s += " [" + n + "]";
        reprint(s);
    }

    private static void reprint(String s) {
        // The carriage return puts the cursor back at the line start, so the next call overwrites
        // this text. Shorter text leaves tail characters behind.
        System.out.print(s + '\r');
    }

}
