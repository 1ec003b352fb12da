package org.welvovan.mangawatchman.parser.engine;

import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.mangawatchman.items.JSON;

/**
 * Walks the entries of a list on a page: the list runs from "start" to "end" (the whole page when
 * absent), each entry from an "entry" marker to the next one. "link", "title" and "uniq" are
 * GetStrings read inside the current entry; "chapters_count" and "skip" are GetArrayStrings.
 */
public class AddChapter {
    final String start, end, entry;
    final GetString link, title, uniq;
    public GetArrayString chaptersCount;
    public GetArrayString getSkipManga;

    private int listEnd, entryStart, entryEnd;

    AddChapter(JSONObject obj) throws JSONException {
        start = JSON.getStringSafe(obj, "start");
        end = JSON.getStringSafe(obj, "end");
        entry = obj.getString("entry");
        link = GetString.createString(obj, "link");
        title = GetString.createString(obj, "title");
        uniq = GetString.createString(obj, "uniq");
        chaptersCount = GetArrayString.createArrayString(obj, "chapters_count");
        getSkipManga = GetArrayString.createArrayString(obj, "skip");
    }

    public static AddChapter createAddChapter(JSONObject obj, String name) throws JSONException {
        JSONObject o = JSON.getObjectSafe(obj, name);
        return o == null ? null : new AddChapter(o);
    }

    public void reset(StringBuilder text) {
        int listStart = start == null ? 0 : text.indexOf(start);
        listEnd = end == null || listStart < 0 ? text.length() : text.indexOf(end, listStart);
        if (listEnd < 0)
            listEnd = text.length();
        entryEnd = listStart < 0 ? text.length() : listStart;
    }

    /**
     * Moves to the next entry inside the list; false when there is none.
     */
    public boolean next(StringBuilder text) {
        entryStart = text.indexOf(entry, entryEnd);
        if (entryStart < 0 || entryStart >= listEnd)
            return false;
        entryEnd = text.indexOf(entry, entryStart + entry.length());
        if (entryEnd < 0 || entryEnd > listEnd)
            entryEnd = listEnd;
        return true;
    }

    public String getLink(StringBuilder text) {
        return read(link, text);
    }

    public String getTitle(StringBuilder text) {
        return read(title, text);
    }

    public String getUniq(StringBuilder text) {
        return read(uniq, text);
    }

    private String read(GetString getter, StringBuilder text) {
        return getter == null ? null : getter.getValue(new StringBuilder(text.substring(entryStart, entryEnd)));
    }
}
