/*
 * Builds a list extractor from a JSON rule and appends the strings it finds in page text to a
 * caller's list. createArrayString reads a named nested object, which may contain a nested rule
 * for a scan count. getValue takes one of two paths. With a split pattern, it cuts one extracted
 * line, or the whole short text, into pieces. Otherwise it collects a list from the rule's
 * markers, can generate numbered links, expands ellipsis markers, trims ends and shifts numbers.
 * Every appended string goes through the replacer and is trimmed.
 */
package org.welvovan.mangawatchman.parser.engine;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.common.GlobalTypeUtils;
import org.welvovan.mangawatchman.items.JSON;
import org.welvovan.mangawatchman.parser.BasicParser;

public class GetArrayString {
    String start;
    String end;
    String split;
    String token1;
    String token2;
    String after;
    ReplacerString replacer;
    String replace_ellipsis;
    boolean details;
    JSONArray skipmatch;
    JSONArray skipwithtext;
    JSONArray dontskip;
    boolean dec_num;
    boolean inc_num;
    boolean remove_last;
    boolean remove_first;
    /**
     * Nested rule whose token1 and token2 locate the number of numbered links to generate; its
     * other settings are not read here.
     */
    GetArrayString scans_count;

    /**
     * Returns null when obj is null, when name is absent or not an object, or when construction
     * throws a JSONException, which is printed.
     */
    public static GetArrayString createArrayString(JSONObject obj, String name) {
        if (obj == null) {
            return null;
        }
        try {
            JSONObject o = JSON.getObjectSafe(obj, name);
            if (o == null) {
                return null;
            }

            return new GetArrayString(o);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Missing string keys stay null and missing flags default to false; details falls back to the
     * field's initial false.
     */
    GetArrayString(JSONObject obj) throws JSONException {

        this.start = JSON.getStringSafe(obj, "start");
        this.end = JSON.getStringSafe(obj, "end");
        this.after = JSON.getStringSafe(obj, "after");
        this.split = JSON.getStringSafe(obj, "split");
        this.token1 = JSON.getStringSafe(obj, "token1");
        this.token2 = JSON.getStringSafe(obj, "token2");
        this.details = JSON.getBooleanSafe(obj, "details", this.details);
        this.replacer = ReplacerString.fromJson(obj, "replace");
        this.replace_ellipsis = JSON.getStringSafe(obj, "replace_ellipsis");
        this.skipmatch = JSON.getArraySafe(obj, "skipmatch");
        this.skipwithtext = JSON.getArraySafe(obj, "skipwithtext");
        this.dontskip = JSON.getArraySafe(obj, "dontskip");

        this.dec_num = JSON.getBooleanSafe(obj, "dec_num", false);
        this.inc_num = JSON.getBooleanSafe(obj, "inc_num", false);
        this.remove_last = JSON.getBooleanSafe(obj, "remove_last", false);
        this.remove_first = JSON.getBooleanSafe(obj, "remove_first", false);

        // The nested scans_count rule is built recursively from the same object, so a config may
        // nest it again.
        this.scans_count = createArrayString(obj, "scans_count");

    }

    public void getValue(ArrayList<String> values, StringBuilder text) {
        getValue(values, text, 0);
    }

    /**
     * Appends to values rather than replacing them, so callers can collect from several rules into
     * one list.
     */
    public void getValue(ArrayList<String> values, StringBuilder text, int from) {
        if (this.split != null) {
            if (this.start != null) {
                // The start marker only moves the search position; if it is absent, indexOf gives
                // -1 and nothing is added.
                from = text.indexOf(this.start, from);
            }
            if (from < 0) {
                return;
            }
            // The fallback is stored in the field, so later calls keep using token1 as the anchor.
            if (this.after == null) {
                this.after = this.token1;
            }
            String line = null;
            if (this.token1 != null && this.token2 != null) {
                line = BasicParser.getLineValueSB(text, this.after, this.token1, this.token2, from);
            } else if (text.length() < 20000) {
                line = text.toString();
            }
            if (line != null) {
                // String.split treats split as a regular expression, so characters such as a dot
                // or a pipe keep their regex meaning.
                String[] arr = line.split(this.split);
                for (int j = 0; j < arr.length; j++) {
                    String s = arr[j];
                    s = replaceIfNeeded(s);
                    if (details) {
                        System.out.println(String.format("[GetArrayString.add]%s", s));
                    }
                    values.add(s);
                }
            }

        } else {
            ArrayList<String> list = new ArrayList<>();

            // Fills list from text using this rule's start, token pair and end.
            BasicParser.getPagesList(text, list, this.start, this.token1, this.token2,
                    this.end, "", "");

            String count = "0";
            if (scans_count != null) {
                if (scans_count.token1 != null && scans_count.token2 != null) {

                    // The count is read with this rule's start as anchor but the nested rule's
                    // tokens, searching from the unchanged position from.
                    count = BasicParser.getLineValueSB(text, start, scans_count.token1, scans_count.token2, from);
                }

                // Missing or non-numeric count text, or no base entry, adds no link.
                for (int n = 1; n <= GlobalTypeUtils.getIntDef(count, 0) && !list.isEmpty(); n++) {
                    String link = "";
                    // A slash is added only when the base lacks one: base "x/ch" with count "3"
                    // gives x/ch/1, x/ch/2 and x/ch/3.
                    if (list.get(0).endsWith("/")) {
                        link = list.get(0) + n;
                    } else {
                        link = list.get(0) + "/" + n;
                    }
                    list.add(link);
                    // On the last pass the base entry is removed, so only generated links remain;
                    // list.get(0) stays the base until then because links are appended at the end.
                    if (n == GlobalTypeUtils.getIntDef(count, 0)) {
                        list.remove(0);
                    }
                }
            }

            // Ellipsis expansion runs before the end trimming and number shifting, so generated
            // numbers are shifted by dec_num or inc_num too.
            list = replaceEllipsisIfNeeded(list);

            list = manipulateWithPages(list);
            list = manipulateWithNumbers(list);

            for (int k = 0; k < list.size(); k++) {
                String s = replaceIfNeeded(list.get(k));
                if (details) {
                    System.out.println(String.format("[GetArrayString.add]%s", s));
                }
                values.add(s);
            }
        }

    }

    /**
     * Trims even when no replacer is configured.
     */
    String replaceIfNeeded(String s) {
        if (replacer != null) {
            s = replacer.replaceIfNeeded(s);
        }
        return s.trim();
    }

    /**
     * A marker element equal to replace_ellipsis is dropped and replaced by the numbers strictly
     * between its nearest numeric neighbours. For example, ["1","2","3","...","7","8"] becomes 1
     * through 8. The searches reach the first and the last element. If no pair is found, the marker
     * is simply dropped.
     */
    ArrayList<String> replaceEllipsisIfNeeded(ArrayList<String> in) {
        ArrayList<String> ret = new ArrayList<>();
        int startNum = -1;
        int endNum = -1;
        int ellpPos = -1;
        if (replace_ellipsis != null && !replace_ellipsis.isEmpty()) {
            for (int i = 0; i < in.size(); i++) {
                if (in.get(i).equals(replace_ellipsis)) {
                    startNum = -1;
                    endNum = -1;
                    ellpPos = i;
                    int j = 1;
                    String temp;
                    // Walks left from the marker to the nearest element that parses as an integer,
                    // reaching index 0 at most.
                    while (j <= i && startNum == -1) {
                        temp = in.get(i - j);
                        startNum = GlobalTypeUtils.getIntDef(temp, -1);
                        j++;
                    }
                    j = 1;
                    // Walks right in the same way, up to the last element.
                    while (j < in.size() - i && endNum == -1) {
                        temp = in.get(i + j);
                        endNum = GlobalTypeUtils.getIntDef(temp, -1);
                        j++;
                    }
                    if (startNum != -1 && endNum != -1) {
                        // Swapping lets descending lists fill too: ["8","...","5"] gives 8, 6, 7,
                        // 5.
                        if (startNum > endNum) {
                            int k = startNum;
                            startNum = endNum;
                            endNum = k;
                        }
                        j = startNum + 1;
                        while (j < endNum) {
                            ret.add(String.valueOf(j));
                            j++;
                        }
                    }

                } else {
                    ret.add(in.get(i));
                }
            }
            return ret;
        } else {
            return in;
        }
    }

    /**
     * Mutates and returns the same list. Each removal needs more than one element, so with two
     * elements and both flags set only the last is removed.
     */
    ArrayList<String> manipulateWithPages(ArrayList<String> in) {
        if (remove_last && in.size() > 1) {
            in.remove(in.size() - 1);
        }
        if (remove_first && in.size() > 1) {
            in.remove(0);
        }
        return in;
    }

    /**
     * dec_num wins when both flags are set. Every element must parse as an int, or
     * Integer.parseInt throws NumberFormatException; for example "5" becomes "4" with dec_num.
     */
    ArrayList<String> manipulateWithNumbers(ArrayList<String> in) {
        ArrayList<String> out = new ArrayList<>();
        if (dec_num) {
            for (int i = 0; i < in.size(); i++) {
                int decreased = Integer.parseInt(in.get(i));
                decreased--;
                out.add(String.valueOf(decreased));
            }
            return out;
        }
        if (inc_num) {
            for (int i = 0; i < in.size(); i++) {
                int increased = Integer.parseInt(in.get(i));
                increased++;
                out.add(String.valueOf(increased));
            }
            return out;
        }
        return in;
    }

}
