/*
 * Base class for site parsers. Subclasses supply the raw language code and the fetching of manga,
 * chapters and page images. Shared static helpers cut values out of HTML held in a StringBuilder,
 * turn HTML into text, and map language codes to a Locale. getLocale converts the raw code once,
 * first through oldLangToLanguageCode when it has three letters and then through
 * getLocaleFromString, and caches the result. Authorization defaults to null, which means none is
 * needed.
 */
package org.welvovan.mangawatchman.parser;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Locale;

import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.HtmlUtils;

import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.api.Authorization;

public abstract class BasicParser {
    static {
        // For HTTP in Java
        HttpURLConnection.setFollowRedirects(true);
    }

    /**
     * Cached result of getLocale; it stays null until the first call.
     */
    private Locale locale;

    public abstract String getLanguageRaw();

    public abstract boolean getMangaComplete(BaseMangaItem mItem, ArrayList<BaseChapterItem> removed);

    public abstract boolean getChapterComplete(BaseChapterItem chItem, String mangaLink);
    public abstract String getChapterPageImage(String link);

    /**
     * Provides data for authorization.
     * @return "Authorization" object if authorization is required. Otherwise - null.
     */
    public Authorization getAuthorization() { return null; }

    public Locale getLocale() {
        // Only the first call reads getLanguageRaw, so later changes to the raw code are not seen.
        if (locale == null) {
            String lang = getLanguageRaw();
            // Only three-letter codes are mapped here, e.g. "GER" becomes "de". Two-letter ones
            // such as "EN" go straight to Locale, which lowercases the language part.
            if (lang != null && lang.length() == 3) {
                lang = oldLangToLanguageCode(lang);
            }
            locale = getLocaleFromString(lang);
        }
        return locale;
    }

    public static final String OLD_ENGLISH = "EN";
    public static final String OLD_RUSSIAN = "RU";
    public static final String OLD_FRANCH = "FR";
    public static final String OLD_GERMANY = "GER";
    public static final String OLD_SPANISH = "SPA";
    public static final String OLD_PORTUGUESE = "POR";
    public static final String OLD_ARABIC = "ARA";
    public static final String OLD_TURKISH = "TUR";
    public static final String OLD_CHINESE = "CH";
    public static final String OLD_ITALIAN = "IT";
    public static final String OLD_INDONESIA = "IND";
    public static final String OLD_VIETNAM = "VIE";
    public static final String OLD_HUNGARIAN = "HUN";

    public static void getPagesList(StringBuilder str,
                                    ArrayList<String> pages,
                                    String uniq,
                                    String token1,
                                    String token2,
                                    String tokenEnd,
                                    String beforeToken,
                                    String afterToken) {
        // Starts the scan at offset 0.
        getPagesList(str, pages, uniq, token1, token2, tokenEnd, beforeToken, afterToken, 0);
    }

    public static void getPagesList(StringBuilder str,
                                ArrayList<String> pages,
                                String uniq,
                                String token1,
                                String token2,
                                String tokenEnd,
                                String beforeToken,
                                String afterToken,
                                int index) {
        // The uniq marker anchors the block. A match at offset 0 is treated like no match, so
        // nothing is added.
        index = str.indexOf(uniq, index);
        if (index > 0) {
            // tokenEnd bounds the block: if it is missing, lastIndex is -1 and the loop never
            // runs.
            int lastIndex = str.indexOf(tokenEnd, index);
            int fromIndex = str.indexOf(token1, index);
            int t1Len = token1.length();
            while (fromIndex > 0 && fromIndex < lastIndex) {
                fromIndex += t1Len;

                int toIndex = str.indexOf(token2, fromIndex);
                if (toIndex < 0)
                    break;
                // Example: uniq "pages", token1 "src='", token2 "'", tokenEnd "</div>",
                // beforeToken "img/" and afterToken "" on "x pages src='a.jpg' src='b.jpg'</div>"
                // add "img/a.jpg" and then "img/b.jpg".
                pages.add(beforeToken + str.substring(fromIndex, toIndex) + afterToken);
                // Searches from just after the previous token1, so the next occurrence is found;
                // one at or past lastIndex ends the loop.
                fromIndex = str.indexOf(token1, fromIndex);
            }
        }
    }

    /**
     * Returns the text between the first token1 after uniq and the next token2. It returns null
     * when uniq is absent or only at offset 0, or when either token is missing. E.g. uniq "title",
     * token1 ">" and token2 "<" on "x<title>One</title>" give "One".
     */
    public static String getLineValueSB(StringBuilder str, String uniq, String token1, String token2, int index) {
        String val = null;
        int i = str.indexOf(uniq, index);
        if (i <= 0)
            return val;
        i = str.indexOf(token1, i);
        if (i < 0)
            return val;
        i += token1.length();
        int iEnd = str.indexOf(token2, i);
        if (i >= 0 && iEnd >= 0) {
            val = str.substring(i, iEnd);
        }

        return val;
    }

    public static String htmlToText(String text) {
        // Strips markup first, then unescapes entities, then trims surrounding whitespace.
        return HtmlUtils.unescape(GlobalStringUtils.fromHtmlToString(text)).trim();
    }

    /**
     * Maps the legacy site codes to ISO 639-1 language codes, ignoring case. Input that
     * GlobalStringUtils.isEmpty accepts is returned unchanged, and so is any unknown code.
     */
    public static String oldLangToLanguageCode(String value) {
        if (GlobalStringUtils.isEmpty(value))
            return value;
        if (value.equalsIgnoreCase(OLD_ENGLISH))
            return "en";
        if (value.equalsIgnoreCase(OLD_RUSSIAN))
            return "ru";
        if (value.equalsIgnoreCase(OLD_FRANCH))
            return "fr";
        if (value.equalsIgnoreCase(OLD_GERMANY))
            return "de";
        if (value.equalsIgnoreCase(OLD_SPANISH))
            return "es";
        if (value.equalsIgnoreCase(OLD_PORTUGUESE))
            return "pt";
        if (value.equalsIgnoreCase(OLD_ARABIC))
            return "ar";
        if (value.equalsIgnoreCase(OLD_TURKISH))
            return "tr";
        if (value.equalsIgnoreCase(OLD_CHINESE))
            return "zh";
        if (value.equalsIgnoreCase(OLD_ITALIAN))
            return "it";
        if (value.equalsIgnoreCase(OLD_INDONESIA))
            return "id";
        if (value.equalsIgnoreCase(OLD_VIETNAM))
            return "vi";
        if (value.equalsIgnoreCase(OLD_HUNGARIAN))
            return "hu";
        // Обычный случай - ru, en, pl, ...
        // Редкий и случай - ru-ru
        return value;
    }

    /**
     * Splits on '-' and uses at most the first two parts, as language and country. So "ru-ru"
     * gives language ru with country RU, "en" gives language only, and null gives a Locale with an
     * empty language.
     */
    public static Locale getLocaleFromString(String locale) {
        if (locale == null)
            return new Locale("");
        String[] sArray = locale.split("-");
        if (sArray.length == 0)
            return new Locale("");
        if (sArray.length == 1)
            return new Locale(sArray[0]);
        return new Locale(sArray[0], sArray[1]);
    }
}
