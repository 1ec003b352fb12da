/*
 * Extracts one string from page text, either the part between token1 and token2 or a fixed value
 * given in the config. createString takes a plain string, used as that fixed value, or an object
 * whose tag, after, skip or before key sets where the token search starts. getValue locates that
 * anchor, finds token1 and the next token2, and passes the slice through the replacer and trim.
 * getValues is the older multi-value variant that walks every occurrence of its anchor and splits
 * comma lists.
 */
package org.welvovan.mangawatchman.parser.engine;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.mangawatchman.items.JSON;
import org.welvovan.mangawatchman.parser.BasicParser;

public class GetString {
    final String value;

    String tag;
    String after;
    String before;
    String skip;
    String token1;
    String token2;
    ReplacerString replacer;

    /**
     * Returns null for a missing key or for a value that is neither an object nor a string.
     */
    public static GetString createString(JSONObject obj, String name) {
        if (obj == null) {
            return null;
        }
        try {
            Object o = JSON.getSafe(obj, name);
            if (o instanceof JSONObject) {
                return new GetString((JSONObject) o);

            }
            if (!(o instanceof String)) {
                return null;
            }

            return new GetString((String) o);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    GetString(String value) {
        this.value = value;
    }

    GetString(JSONObject obj) throws JSONException {
        value = null;
        tag = JSON.getStringSafe(obj, "tag");
        after = JSON.getStringSafe(obj, "after");
        skip = JSON.getStringSafe(obj, "skip");
        before = JSON.getStringSafe(obj, "before");
        token1 = JSON.getStringSafe(obj, "token1");
        token2 = JSON.getStringSafe(obj, "token2");

        replacer = ReplacerString.fromJson(obj, "replace");
    }

    public String getValue(StringBuilder text) {
        return getValue(text, 0);
    }

    public String getValue(StringBuilder text, int from) {

        if (value != null) {
            return value;
        }
        int pos = from;

        // Only the first configured anchor key in the order tag, after, skip, before sets the
        // position; with none, the token search starts at from.
        if (tag != null) {
            pos = text.indexOf(tag, from);
            if (pos >= 0) {
                // move back to the opening '<' of the tag
                pos = text.lastIndexOf("<", pos);
            }
        } else if (after != null) {
            pos = text.indexOf(after, from);
        } else if (skip != null) {
            // skip moves the position past the matched text, so token1 is searched only after it.
            pos = text.indexOf(skip, from);
            if (pos >= 0) {
                pos += skip.length();
            }
        } else if (before != null) {
            pos = text.indexOf(before, from);
        }
        if (pos < 0) {
            return null;
        }
        // With before, token1 is searched backwards from the anchor: for "<b>42</b> pages" with
        // before " pages", token1 "<b>" and token2 "</b>", the result is "42".
        if (before != null) {
            pos = text.lastIndexOf(token1, pos);
        } else {
            pos = text.indexOf(token1, pos);
        }

        if (pos < 0) {
            return null;
        }

        pos += token1.length();
        // token2 is searched from the end of token1, so the slice excludes both tokens.
        int endPos = text.indexOf(token2, pos);
        if (pos < 0 || endPos < 0) {
            return null;
        }

        return replaceIfNeeded(text.substring(pos, endPos)).trim();
    }

    String replaceIfNeeded(String s) {
        if (replacer != null) {
            s = replacer.replaceIfNeeded(s);
        }
        return s.trim();
    }

    @Deprecated
    public ArrayList<String> getValues(StringBuilder text, int from) {
        ArrayList<String> result = new ArrayList<>();
        if (value != null) {
            result.add(value);
            return result;
        }
        String after = this.after;
        if (after == null) {
            after = token1;
        }

        // The anchor is after, or token1 when after is unset; each occurrence found yields one
        // extracted line.
        from = text.indexOf(after, from);
        while (from >= 0) {
            String s = BasicParser.getLineValueSB(text, after, token1, token2, from);
            if (s == null) {
                break;
            }

            // ", " is tried before ",", so "a, b" and "a,b" both give a and b; every piece is
            // replaced and trimmed.
            if (s.indexOf(", ") != -1) {
                String[] splitted = s.split(", ");
                for (int j = 0; j < splitted.length; j++) {
                    result.add(replaceIfNeeded(splitted[j]));
                }
            } else if (s.indexOf(",") != -1) {
                String[] splitted = s.split(",");
                for (int j = 0; j < splitted.length; j++) {
                    result.add(replaceIfNeeded(splitted[j]));
                }
            } else {
                result.add(replaceIfNeeded(s));
            }

            // Moves past the current anchor, so the loop ends when no further occurrence exists or
            // extraction returns null.
            from = text.indexOf(after, from + after.length());
        }

        return result;
    }

}
