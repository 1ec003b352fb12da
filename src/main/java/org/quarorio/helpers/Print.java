/*
 * Command-line helpers that load a CustomParser from a template file and print, as indented JSON,
 * the result of one parsing stage: a catalogue manga list, a manga's full info, a chapter, or a
 * page image. Each print method repeats the same preamble: build the parser, stop with an error if
 * it is null or misconfigured, then copy the details flag into the tester's output switches. When
 * no link is given, the manga, chapter and page variants scan the template's tests array for
 * entries with the matching proc. They run the launch method once per entry that carries a link.
 * Each launch method builds the item, calls the parser, and prints the JSON and the elapsed
 * milliseconds.
 */
package org.quarorio.helpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.quarorio.Main;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.MangaItemFabric;
import org.welvovan.mangawatchman.items.PageItem;
import org.welvovan.mangawatchman.parser.CustomParser;

public class Print {

    // Prints the manga list of a catalog page as JSON.
    public static void printMangaListComplete(File f, String url, boolean details) throws IOException, JSONException {
        CustomParser parser = CustomParser.fromFile(f);
        if (parser == null) {
            System.err.println("Error! Can't make parser by template " + f.getName());
            return;
        }
        // The config-ok message appears only in details mode, while a bad configuration is always
        // reported.
        if (!parser.ConfigurationOk) {
            System.err.println(Main.resources.getString("configerror"));
            return;
        } else if (details)
            System.out.println(Main.resources.getString("configok"));

        // Both tester switches follow the details flag, so the parser's own test output is silent
        // unless details is on.
        parser.tester.testResult.printOutput = details;
        parser.tester.testResult.printDetails = details;

        // The timer starts before the catalogue fetch, so the printed time covers fetching,
        // parsing and JSON building.
        long time = System.currentTimeMillis();

        // Without a URL, the first catalogue URL of the template is used.
        if (GlobalStringUtils.isEmpty(url)) {
            ArrayList<String> urls = parser.getCatalogUrls();
            if (urls == null || urls.size() == 0) {
                System.err.println("Error! Broken parser, empty catalog url list!");
                return;
            }
            url = urls.get(0);
        }

        System.out.println("Url: " + url);

        List<BaseMangaItem> list = parser.getMangaListComplete(url);
        // Only a null list is an error. An empty list prints [] and count 0.
        if (list == null) {
            System.err.println("Error! Empty list!");
            return;
        }

        JSONArray items = new JSONArray();
        for (BaseMangaItem baseMangaItem : list) {
            // Each manga is converted with its nested first three chapters.
            items.put(JSON.toJSON(baseMangaItem));
        }

        // Indent of 4 spaces per level.
        System.out.println(items.toString(4));
        System.out.println("count: " + items.length());
        System.out.println("time: " + (System.currentTimeMillis() - time) + "ms");
    }

    // Prints the complete manga info; without a link, runs the template's manga_complete tests.
    public static void printMangaComplete(File f, String title, String url, boolean details) throws IOException, JSONException {
        CustomParser parser = CustomParser.fromFile(f);
        if (parser == null) {
            System.err.println("Error! Can't make parser by template " + f.getName());
            return;
        }
        if (!parser.ConfigurationOk) {
            System.err.println(Main.resources.getString("configerror"));
            return;
        } else if (details)
            System.out.println(Main.resources.getString("configok"));

        parser.tester.testResult.printOutput = details;
        parser.tester.testResult.printDetails = details;

        // With no URL given, the links come from the template's own test definitions instead.
        if (GlobalStringUtils.isEmpty(url)) {
            boolean launched = false;
            if (parser.tester.tests != null) {
                // Every matching test runs, not just the first. Two manga_complete tests with
                // links give two launches.
                for (int i = 0; i < parser.tester.tests.length(); i++) {
                    JSONObject test = parser.tester.tests.getJSONObject(i);
                    String proc = JSON.getStringSafe(test, "proc");
                    if ("manga_complete".equals(proc)) {
                        // URL and title are overwritten per test. A test without a link yields
                        // null and is skipped, while a missing title is passed on as null.
                        url = JSON.getStringSafe(test, "link");
                        title = JSON.getStringSafe(test, "title");
                        if (url != null) {
                            launched = true;
                            launchMangaComplete(parser, url, title);
                        }
                    }
                }
            }
            // Stays false when there are no tests, none match, or every match lacks a link.
            if (!launched)
                System.err.println("Error! Manga link empty!");
        } else
            launchMangaComplete(parser, url, title);
    }

    /**
     * The timer starts here, so template loading is not included in the printed time.
     */
    public static void launchMangaComplete(CustomParser parser, String url, String title) throws JSONException {
        System.out.println("Manga link: " + url);
        long time = System.currentTimeMillis();
        // A fresh item from the parser's factory gets only title and link. getMangaComplete is
        // expected to fill in the rest.
        BaseMangaItem manga = MangaItemFabric.makeMangaItem(parser);
        manga.Title = title;
        manga.setMangaLink(url);
        // On failure, only the error line is printed and no JSON.
        if (!parser.getMangaComplete(manga, null)) {
            System.err.println("Error! Manga complete fail!");
            return;
        } else
            System.out.println("Manga complete ok!");
        System.out.println(JSON.toJSON(manga).toString(4));
        System.out.println("time: " + (System.currentTimeMillis() - time) + "ms");
    }

    // Prints the complete chapter info; without a link, runs the template's chapter_complete tests.
    public static void printChapterComplete(File f, String title, String link, boolean details) throws IOException, JSONException {
        CustomParser parser = CustomParser.fromFile(f);
        if (parser == null) {
            System.err.println("Error! Can't make parser by template " + f.getName());
            return;
        }
        if (!parser.ConfigurationOk) {
            System.err.println(Main.resources.getString("configerror"));
            return;
        } else if (details)
            System.out.println(Main.resources.getString("configok"));

        parser.tester.testResult.printOutput = details;
        parser.tester.testResult.printDetails = details;

        if (GlobalStringUtils.isEmpty(link)) {
            boolean launched = false;
            if (parser.tester.tests != null) {
                for (int i = 0; i < parser.tester.tests.length(); i++) {
                    JSONObject test = parser.tester.tests.getJSONObject(i);
                    String proc = JSON.getStringSafe(test, "proc");
                    if ("chapter_complete".equals(proc)) {
                        link = JSON.getStringSafe(test, "link");
                        title = JSON.getStringSafe(test, "title");
                        if (link != null) {
                            launched = true;
                            launchChapterComplete(parser, link, title);
                        }
                    }
                }
            }
            if (!launched)
                System.err.println("Error! Chapter link empty!");
        } else
            launchChapterComplete(parser, link, title);
    }

    /**
     * The chapter is created through a manga item made for this parser. That manga is used for
     * nothing else.
     */
    public static void launchChapterComplete(CustomParser parser, String link, String title) throws JSONException {
        System.out.println("Chapter link: " + link);
        long time = System.currentTimeMillis();
        BaseMangaItem manga = MangaItemFabric.makeMangaItem(parser);
        BaseChapterItem chapter = manga.createChapterItem();
        chapter.title = title;
        chapter.linkDir = link;

        // Only title and linkDir are set before the parser fills the chapter.
        if (!parser.getChapterComplete(chapter, null)) {
            System.err.println("Error! Chapter complete fail!");
            return;
        } else
            System.out.println("Chapter complete ok!");
        // Shows at most the first three pages, plus pages_count if it is positive.
        System.out.println(JSON.toJSON(chapter).toString(4));
        System.out.println("time: " + (System.currentTimeMillis() - time) + "ms");
    }

    // Prints the page image info; without a link, runs the template's page_complete tests.
    public static void printPageComplete(File f, String link, boolean details) throws IOException, JSONException {
        CustomParser parser = CustomParser.fromFile(f);
        if (parser == null) {
            System.err.println("Error! Can't make parser by template " + f.getName());
            return;
        }
        if (!parser.ConfigurationOk) {
            System.err.println(Main.resources.getString("configerror"));
            return;
        } else if (details)
            System.out.println(Main.resources.getString("configok"));

        parser.tester.testResult.printOutput = details;
        parser.tester.testResult.printDetails = details;

        // Page tests have no title, so only the link is taken from each matching test.
        if (GlobalStringUtils.isEmpty(link)) {
            boolean launched = false;
            if (parser.tester.tests != null) {
                for (int i = 0; i < parser.tester.tests.length(); i++) {
                    JSONObject test = parser.tester.tests.getJSONObject(i);
                    String proc = JSON.getStringSafe(test, "proc");
                    if ("page_complete".equals(proc)) {
                        link = JSON.getStringSafe(test, "link");
                        if (link != null) {
                            launched = true;
                            launchPageComplete(parser, link);
                        }
                    }
                }
            }
            if (!launched)
                System.err.println("Error! Chapter link empty!");
        } else
            launchPageComplete(parser, link);
    }

    /**
     * Unlike the other launch methods, no item is filled in place. The parser returns the image
     * string directly.
     */
    public static void launchPageComplete(CustomParser parser, String link) throws JSONException {
        System.out.println("Page link: " + link);
        long time = System.currentTimeMillis();
        String image = parser.getChapterPageImage(link);

        // An empty image result counts as failure.
        if (GlobalStringUtils.isEmpty(image)) {
            System.err.println("Error! Page complete fail!");
            return;
        }

        // The resolved image and the page link are wrapped in a PageItem so toJSON can print both.
        PageItem page = new PageItem(image, link);

        System.out.println("Page complete ok!");
        System.out.println(JSON.toJSON(page).toString(4));

        System.out.println("time: " + (System.currentTimeMillis() - time) + "ms");
    }

}
