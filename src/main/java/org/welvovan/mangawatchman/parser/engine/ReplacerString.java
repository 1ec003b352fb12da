/*
 * Builds a pattern and replacement from a template object. replaceIfNeeded first fills the {name}
 * variables of the replacement from the shared GetEnvironment, then applies it to every match, so
 * the result depends on variables set before the call. createCorrectionArray accepts one object or
 * an array and gives null for an absent key or any other type.
 */
package org.welvovan.mangawatchman.parser.engine;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.mangawatchman.items.JSON;

/**
 * A regular-expression replacement: {"pattern": "...", "replacement": "..."}. The replacement may
 * use groups ($1) and the GetEnvironment variables ({url}, {host}, {path}, {page}, {pagename}).
 */
public class ReplacerString {
    /**
     * Only word characters inside braces form a variable, so {page} matches but {a-b} does not.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\{(\\w+)\\}");

    final Pattern pattern;
    final String replacement;

    ReplacerString(JSONObject obj) throws JSONException {
        pattern = Pattern.compile(obj.getString("pattern"));
        // An absent replacement means matches are deleted.
        replacement = JSON.getStringSafe(obj, "replacement", "");
    }

    public static ReplacerString fromJson(JSONObject obj, String name) throws JSONException {
        JSONObject o = JSON.getObjectSafe(obj, name);
        return o == null ? null : new ReplacerString(o);
    }

    /**
     * One replacement object or an array of them.
     */
    public static ReplacerString[] createCorrectionArray(JSONObject obj, String name) throws JSONException {
        Object o = JSON.get(obj, name);
        if (o instanceof JSONObject)
            return new ReplacerString[]{new ReplacerString((JSONObject) o)};
        if (!(o instanceof JSONArray))
            return null;
        JSONArray arr = (JSONArray) o;
        ReplacerString[] result = new ReplacerString[arr.length()];
        for (int i = 0; i < arr.length(); i++)
            result[i] = new ReplacerString(arr.getJSONObject(i));
        return result;
    }

    /**
     * The text with every match replaced; unchanged when nothing matches, null for null.
     */
    public String replaceIfNeeded(String text) {
        if (text == null)
            return null;
        Matcher matcher = pattern.matcher(text);
        // A text with no match comes back as the same object, and the variables are not expanded
        // at all.
        if (!matcher.find())
            return text;
        Matcher variables = VARIABLE.matcher(replacement);
        StringBuffer expanded = new StringBuffer();
        while (variables.find()) {
            // An unknown name keeps its {name} text.
            String value = GetEnvironment.getEnvironment.getVar(variables.group(1));
            // Quoted twice: the outer quoting survives this appendReplacement and the inner one
            // survives replaceAll below, so a value such as a$1 is inserted literally; $1 written
            // in the template itself stays a group reference.
            variables.appendReplacement(expanded, Matcher.quoteReplacement(
                    Matcher.quoteReplacement(value != null ? value : variables.group())));
        }
        variables.appendTail(expanded);
        // replaceAll resets the matcher, so the find above does not make it skip the first match.
        return matcher.replaceAll(expanded.toString());
    }
}
