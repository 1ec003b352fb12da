/*
 * Turns manga, chapter and page items into org.json objects for printing, and reads optional
 * string or object fields with a fallback value. The three toJSON overloads nest: a manga embeds
 * at most its first three chapters, and each chapter embeds at most its first three pages. Scalar
 * fields are written through the putJSON overloads, which leave out empty strings and non-positive
 * ints, so keys can be missing from the output. Booleans are always written.
 */
package org.quarorio.helpers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.PageItem;

public class JSON {

    // Get string from JSON safe
    public static String getStringSafe(JSONObject obj, String name, String def) throws JSONException {
        // The default is returned only when the key is absent. A present key is read with
        // getString, so any JSONException it raises goes to the caller.
        if (obj.has(name)) {
            return obj.getString(name);
        }
        return def;
    }

    /**
     * Same lookup as the three-argument form, with null as the default. Print relies on that null
     * to skip tests that have no link.
     */
    public static String getStringSafe(JSONObject obj, String name) throws JSONException {
        if (obj.has(name))
            return obj.getString(name);
        else
            return null;
    }

    /**
     * A missing key gives null, so callers must null-check. A key holding a non-object makes
     * getJSONObject throw.
     */
    public static JSONObject getObjectSafe(JSONObject obj, String name) throws JSONException {
        if (obj.has(name)) {
            return obj.getJSONObject(name);
        }
        return null;
    }

    /**
     * Genres and tags are written as the toString of their lists, not as JSON arrays.
     */
    public static JSONObject toJSON(BaseMangaItem manga) throws JSONException {
        JSONObject obj = new JSONObject();
        putJSON(obj, "title", manga.Title);
        putJSON(obj, "author", manga.Author);
        putJSON(obj, "link", manga.getMangaLink());
        putJSON(obj, "mhash", manga.mhash);
        putJSON(obj, "uniq", manga.Uniq);
        putJSON(obj, "description", manga.Description);
        putJSON(obj, "cover", manga.ImageLink);
        putJSON(obj, "genres", manga.GenreList.toString());
        // The count is passed as a string, so zero chapters still writes "0" (a non-empty string),
        // unlike the int overload, which would drop it.
        putJSON(obj, "chapters_count", String.valueOf(manga.Chapters.size()));
        // Mature is reduced to a boolean, so the key is present even when the value is 0.
        putJSON(obj, "mature", manga.Mature > 0);
        putJSON(obj, "rating", manga.Rating);
        putJSON(obj, "read_dir", manga.ReadIsRightToLeft);
        // Any status outside 1 to 5, including 0, falls to the last branch.
        if (manga.Status == 2)
            putJSON(obj, "status", "complete (2)");
        else if (manga.Status == 1)
            putJSON(obj, "status", "ongoing (1)");
        else if (manga.Status == 4)
            putJSON(obj, "status", "licensed (4)");
        else if (manga.Status == 5)
            putJSON(obj, "status", "empty (5)");
        else if (manga.Status == 3)
            putJSON(obj, "status", "single (3)");
        else
            putJSON(obj, "status", "unknown (0 || ?)");
        // The nested array is added only for a non-empty list. The loop bound caps it at three, so
        // with 5 chapters only indexes 0, 1 and 2 are written.
        if (manga.Chapters.size() > 0) {
            JSONArray chapters = new JSONArray();
            for (int i = 0; i < 3 && i < manga.Chapters.size(); i++) {
                BaseChapterItem chapter = manga.Chapters.get(i);
                chapters.put(toJSON(chapter));
            }
            obj.put("first_three_chapters", chapters);
        }
        putJSON(obj, "tags", manga.Tags.toString());
        return obj;
    }

    public static JSONObject toJSON(BaseChapterItem chapter) throws JSONException {
        JSONObject obj = new JSONObject();
        putJSON(obj, "title", chapter.title);
        putJSON(obj, "link", chapter.linkDir);
        putJSON(obj, "mhash", chapter.mhash);
        putJSON(obj, "chash", chapter.chash);
        // Both uniq and folder are filled from storeDir.
        putJSON(obj, "uniq", chapter.storeDir);
        putJSON(obj, "folder", chapter.storeDir);
        // Goes through the int overload, so a count of 0 leaves pages_count out entirely.
        putJSON(obj, "pages_count", chapter.pagesCount);
        if (chapter.pages.size() > 0) {
            JSONArray pages = new JSONArray();
            for (int i = 0; i < 3 && i < chapter.pages.size(); i++) {
                PageItem page = chapter.pages.get(i);
                pages.put(toJSON(page));
            }
            obj.put("first_three_pages", pages);
        }
        return obj;
    }

    public static JSONObject toJSON(PageItem page) throws JSONException {
        JSONObject obj = new JSONObject();
        putJSON(obj, "link", page.page);
        putJSON(obj, "image", page.getLink());
        return obj;
    }

    //put String value by name in JSONObject
    public static void putJSON(JSONObject obj, String name, String value) throws JSONException {
        // Values that GlobalStringUtils.isEmpty accepts are skipped, so the key is absent rather
        // than empty.
        if (GlobalStringUtils.isEmpty(value)) return;
        obj.put(name, value);
    }

    //put int value by name in JSONObject
    public static void putJSON(JSONObject obj, String name, int value) throws JSONException {
        // Zero and negative values are skipped. For example, pagesCount 0 produces no key.
        if (value <= 0) return;
        obj.put(name, value);
    }

    //put boolean value by name in JSONObject
    public static void putJSON(JSONObject obj, String name, boolean value) throws JSONException {
        // No filter here, so false is written as well.
        obj.put(name, value);
    }

}
