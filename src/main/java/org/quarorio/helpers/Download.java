/*
 * Downloads a whole manga or a single chapter through a CustomParser into
 * downloads/site/manga/chapter under the working folder, and can also write a ComicInfo.xml. Each
 * entry point first runs testParser, then sets mangaRootDirectory, from which every later path is
 * built, so getMangaFolder or getSiteFolder must run before any chapter is fetched. A chapter
 * first resolves its page list, then each page goes through downloadScan, which updates
 * downloaded, skipped and error counters kept on the instance. Progress bars and a final summary
 * are printed to the console.
 */
package org.quarorio.helpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.quarorio.Main;
import org.welvovan.common.helpers.JavaHelper;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.MangaItemFabric;
import org.welvovan.mangawatchman.parser.CustomParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Download {
    /**
     * Base of every download path; "." is the current working directory.
     */
    private static String NIGMA_ROOT_FOLDER = ".";
    /**
     * Percent covered by one progress-bar cell, so 100 / 5 gives 20 cells.
     */
    private static int step = 5;

    private File mangaRootDirectory;
    /**
     * These counters are never reset, so an instance reused for several downloads reports running
     * totals.
     */
    private int countDownloaded = 0;
    private int countSkipped = 0;
    private int countError = 0;
    /**
     * When true, pages whose file name contains "credit" in any letter case are skipped and
     * counted as skipped.
     */
    public boolean skipCredits = false;

    /**
     * Title and Series both come from the manga title, and AgeRating is added only when Mature is
     * 1; any failure is printed and the download carries on without the file.
     */
    private void genComicInfo(BaseMangaItem manga) {
        DocumentBuilderFactory icFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder icBuilder;
        try {
            icBuilder = icFactory.newDocumentBuilder();
            Document doc = icBuilder.newDocument();
            Element mainRootElement =
                doc.createElementNS("http://www.w3.org/2001/XMLSchema", "ComicInfo");
            doc.appendChild(mainRootElement);

            mainRootElement.appendChild(getComicInfoTag(doc, "Title", manga.Title));
            mainRootElement.appendChild(getComicInfoTag(doc, "Series", manga.Title));
            mainRootElement.appendChild(getComicInfoTag(doc, "Summary", manga.Description));
            mainRootElement.appendChild(getComicInfoTag(doc, "Writer", manga.Author));
            mainRootElement.appendChild(getComicInfoTag(doc, "Publisher", manga.ParserTitle));

            if (manga.Mature == 1)
            {
                mainRootElement.appendChild(getComicInfoTag(doc, "AgeRating", "Adults Only 18+"));
            }

            //Write File
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            DOMSource source = new DOMSource(doc);
            File comicInfo = new File(mangaRootDirectory + "/ComicInfo.xml");
            // Creates the manga folder, which may not exist yet when the manga is downloaded for
            // the first time.
            comicInfo.getParentFile().mkdirs();
            comicInfo.createNewFile();
            try (FileOutputStream out = new FileOutputStream(comicInfo)) {
                Result result = new StreamResult(out);
                transformer.transform(source, result);
            }

            System.out.println(Main.GREEN + "ComicInfo.xml" + Main.resources.getString("gencomicinfosuccess") + "\n" + Main.RESET);

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(Main.RED + "ComicInfo.xml" + Main.resources.getString("gencomicinfoerror") + "\n" + Main.RESET);
        }
    }

    /**
     * The value goes in as a text node, so characters such as & or < are escaped when the document
     * is written.
     */
    private static Node getComicInfoTag(Document doc, String tagName, String tagValue) {
        Element tag = doc.createElement(tagName);
        tag.appendChild(doc.createTextNode(tagValue));
        return tag;
    }

    /**
     * Returns early when testParser gives 0 or getMangaComplete fails; otherwise chapters are
     * downloaded one after another in list order.
     */
    public void downloadManga(CustomParser parser, String link, boolean skipmctest, boolean printResult, boolean genComicInfo) throws IOException, JSONException {
        long time = System.currentTimeMillis();
        int testResult = testParser(parser, skipmctest);
        if(testResult == 0)
            return;
        BaseMangaItem manga = MangaItemFabric.makeMangaItem(parser);
        manga.setMangaLink(link);
        // This call fills the fields read below, such as Title, ParserTitle and Chapters.
        if (!parser.getMangaComplete(manga, null)) {
            System.err.println(Main.RED + Main.resources.getString("mangadownloadfailed") + Main.RESET);
            return;
        }
        System.out.println("\n" + Main.BLUE + Main.resources.getString("downloadall") + " " + Main.MAGENTA + manga.Title + "\n" + Main.RESET);
        // Must come before genComicInfo and downloadChapter, which build their paths from
        // mangaRootDirectory.
        getMangaFolder(manga);

        if (genComicInfo)
        {
            genComicInfo(manga);
        }

        if (manga.Chapters.size() > 0) {
            for (int i = 0; i < manga.Chapters.size(); i++) {
                BaseChapterItem chapter = manga.Chapters.get(i);
                downloadChapter(parser, chapter);
            }
        }
        if (printResult)
            printComplete(countDownloaded, countSkipped, countError, time);
    }
    /**
     * Fetches one chapter from its link without loading the manga, so the chapter folder sits
     * directly under the site folder and takes its name from the link.
     */
    public void downloadOneChapter(CustomParser parser, String link, boolean skipmctest, boolean printResult) {
        long time = System.currentTimeMillis();
        int testResult = testParser(parser, skipmctest);
        if(testResult == 0)
            return;
        BaseMangaItem manga = MangaItemFabric.makeMangaItem(parser);
        BaseChapterItem chapter = manga.createChapterItem();
        getSiteFolder(manga);

        chapter.linkDir = link;
        // Removes the longest non-blank run that is followed by a slash, e.g. "site/read/ch-12"
        // becomes "/ch-12"; fixFolderPath later strips the remaining slash.
        chapter.title = link.replaceAll("[a-z0-9-\\S]+(?=\\/)", "");

        System.out.println("\n" + Main.BLUE + Main.resources.getString("downloadall") + " " + Main.MAGENTA + chapter.title + "\n" + Main.RESET);
        downloadChapter(parser, chapter);
        if (printResult)
            printComplete(countDownloaded, countSkipped, countError, time);
    }

    /**
     * A malformed page URL ends the whole chapter rather than skipping that one page.
     */
    private void downloadChapter(CustomParser parser, BaseChapterItem chapter) {
        String chapterFolder = getChapterFolder(chapter);
        if (!parser.getChapterComplete(chapter, null)) {
            System.err.println(Main.RED + Main.resources.getString("chapterdownloadfailed") + Main.RESET);
            return;
        }
        // Resuming goes by count only: the first countFiles pages are taken as already saved. Any
        // other file in the folder shifts which pages are skipped.
        int countFiles = countFilesInDir(chapterFolder);
        if (countFiles == chapter.pages.size())
            System.out.println(Main.GREEN + Main.resources.getString("scansalreadyloaded") + Main.RESET);
        if (chapter.pages.size() > 0) {
            for (int j = countFiles; j < chapter.pages.size(); j++) {
                URL imageURL;
                String imageName;
                try {
                    // A non-empty page entry must be resolved to an image address through the
                    // parser; otherwise the stored image URL and page name are used as they are.
                    if (!chapter.pages.get(j).page.isEmpty())
                    {
                        imageURL = new URL(parser.getChapterPageImage(chapter.pages.get(j).page));
                        // getFile is the URL path plus query, and the regex removes everything up
                        // to and including the last slash, e.g. "/img/ch1/003.jpg" leaves
                        // "003.jpg", which is appended to the page name.
                        imageName = chapter.pages.get(j).name + imageURL.getFile().replaceAll("[a-z0-9-\\S]+(?=\\/).", "");
                    } else {
                        imageURL = new URL(chapter.pages.get(j).image);
                        imageName = chapter.pages.get(j).name;
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return;
                }
                // j is passed only so the retry prompt can show the page number.
                downloadScan(imageURL, imageName, chapterFolder, j);
                // j + 1 is the absolute page, so resuming at page 9 of 10 shows [9/10] with 90%.
                printProgress(chapter.title, j + 1, j + 1, chapter.pages.size());
            }
        }

    }

    /**
     * Checks run in order: the credit skip, then the path check, then a download only when the
     * file is absent. A failed download asks on standard input whether to retry; "y" calls this
     * method again with the same arguments, and any other answer or a read error counts one error.
     */
    private void downloadScan(URL imageURL, String imageName, String chapterFolder, int j) {
        if (skipCredits && imageName.toLowerCase().contains("credit")) {
            countSkipped++;
            return;
        }
        File targetFile = new File(mangaRootDirectory + "/" + chapterFolder + "/" + imageName);
        // Rejects a name that resolves outside the manga folder, such as one containing "../..",
        // and counts it as an error.
        if (!isInsideDirectory(mangaRootDirectory, targetFile)) {
            countError++;
            return;
        }
        if (!targetFile.exists())
            try {
                FileUtils.copyURLToFile(imageURL, targetFile);
                countDownloaded++;
            } catch (IOException e) {
                BufferedReader in = new BufferedReader(
                    new InputStreamReader(System.in));
                System.out.println(Main.RED + Main.resources.getString("scandownload") + (j + 1) + Main.resources.getString("scandownloadfailed"));
                System.out.print(Main.resources.getString("scanretrydownload") + Main.RESET);

                String choose = "n";
                try {
                    choose = in.readLine();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                if ("y".equals(choose)) {
                    downloadScan(imageURL, imageName, chapterFolder, j);
                } else {
                    countError++;
                }
            }
    }

    /**
     * Returns 1 to proceed or 0 to stop, and a skip prints one notice and returns 1. The manga and
     * chapter tests pass only on result 1, while the page test also accepts 3, which is reported
     * as not defined. All three results are printed before the method returns, so every failure
     * shows.
     */
    public static int testParser(CustomParser parser, boolean skipmctest) {
        int testResult = 1;
        if (!skipmctest) {
            int testRes = parser.tester.test("manga_complete");
            int testCCRes = parser.tester.test("chapter_complete");
            int testPCRes = parser.tester.test("page_complete");
            if (testRes != 1) {
                System.err.println(Main.RED + "[MangaComplete] " + Main.resources.getString("testfailed") + Main.RESET);
                testResult = 0;
            }
            else System.err.println(Main.GREEN + "[MangaComplete] " + Main.resources.getString("testpassed") + Main.RESET);
            if (testCCRes != 1) {
                System.err.println(Main.RED + "[ChapterComplete] " + Main.resources.getString("testfailed") + Main.RESET);
                testResult = 0;
            }
            else System.err.println(Main.GREEN + "[ChapterComplete] " + Main.resources.getString("testpassed") + Main.RESET);
            if (testPCRes == 1 || testPCRes == 3) {
                if (testPCRes == 3) System.err.println(Main.YELLOW + "[PageComplete] " + Main.resources.getString("testnotdefined") + Main.RESET);
                else System.err.println(Main.GREEN + "[PageComplete] " + Main.resources.getString("testpassed") + Main.RESET);
            }
            else {
                System.err.println(Main.RED + "[PageComplete] " + Main.resources.getString("testfailed") + Main.RESET);
                testResult = 0;
            }
        } else System.err.println(Main.YELLOW + "[MangaComplete]|[ChapterComplete]|[PageComplete] " + Main.resources.getString("testskipped") + Main.RESET);
        return testResult;
    }

    /**
     * Used when no manga has been loaded, so files go straight under downloads/site.
     */
    private void getSiteFolder(BaseMangaItem manga) {
        String siteFolder = fixFolderPath(manga.ParserTitle);
        mangaRootDirectory = new File(NIGMA_ROOT_FOLDER + "/downloads/" + siteFolder);
    }

    private void getMangaFolder(BaseMangaItem manga) {
        String siteFolder = fixFolderPath(manga.ParserTitle);
        String mangaFolder = fixFolderPath(manga.Title);
        mangaRootDirectory = new File(NIGMA_ROOT_FOLDER + "/downloads/" + siteFolder + "/" + mangaFolder);
    }

    private String getChapterFolder(BaseChapterItem chapter) {
        return fixFolderPath(chapter.title);
    }

    /**
     * On Windows this drops the characters \ / : * ? " < > |, cuts the name to 60 characters and
     * trims trailing spaces and dots, e.g. "Re: Zero?. " becomes "Re Zero". Elsewhere only slashes
     * and NUL are removed, and "." or ".." becomes empty, so files then land directly in the
     * parent folder.
     */
    private String fixFolderPath(String folderName) {
        if (JavaHelper.isWindows()) {
            folderName = folderName.replaceAll("[\\\\\\/:\\*?\\\"\\<\\>\\|]", "");
            if (folderName.length() > 60) folderName = folderName.substring(0, 60);
            while (folderName.endsWith(" ") || folderName.endsWith("."))
                folderName = folderName.substring(0, folderName.length() - 1);
            return folderName;
        } else {
            folderName = folderName.replace("/", "").replace("\0", "");
            if (folderName.equals(".") || folderName.equals("..")) folderName = "";
            return folderName;
        }
    }

    /**
     * Both paths are made absolute and normalized, so ".." segments are resolved before the prefix
     * check; Path.startsWith compares whole name elements, not characters.
     */
    private static boolean isInsideDirectory(File base, File target) {
        Path basePath = base.toPath().toAbsolutePath().normalize();
        return target.toPath().toAbsolutePath().normalize().startsWith(basePath);
    }

    /**
     * Counts every entry in the folder, files and subfolders alike; a folder that does not exist
     * counts as 0.
     */
    private int countFilesInDir(String chapterFolder) {
        File chapterFullPath = new File(mangaRootDirectory + "/" + chapterFolder);
        int countFiles;
        if (chapterFullPath.exists()) countFiles = chapterFullPath.listFiles().length;
        else countFiles = 0;
        return countFiles;
    }

    /**
     * n becomes a percent by integer division, and a cell is filled once the percent reaches its
     * start. For example, page 3 of 8 gives 3*100/8 = 37, which fills the cells starting at 0
     * through 35, that is 8 of 20. The last page adds green colour and a newline so the finished
     * bar stays on screen.
     */
    private static void printProgress(String text, int n, int scanNumber, int scanCount) {
        StringBuilder str = new StringBuilder();
        n = n * 100 / scanCount;
        if (text.length() > 60) text = text.substring(0, 60);
        if (scanNumber == scanCount) str.append(Main.GREEN);
        str.append("[" + scanNumber + "/" + scanCount + "] [");
        for (int i = 0; i < 100; i += step) {
            if (n >= i && n > 0) str.append('#');
            else str.append(' ');
        }
        str.append(']').append(' ').append(n).append('%').append(' ' + text);
        if (scanNumber == scanCount) str.append("\n" + Main.RESET);
        reprint(str.toString());
    }

    /**
     * Ends with a carriage return rather than a newline, so the next call overwrites the same
     * console line.
     */
    private static void reprint(String s)    // Прогресс бар (для указания процентов загрузки)
    {
        System.out.print(s + '\r');
    }

    private static void printComplete(int countDownloaded, int countSkipped, int countError, long time)    // Результат работы Quarorio
    {
        System.out.println("\n" + Main.GREEN + Main.resources.getString("downloadcomplete") + Main.RESET);
        System.out.println("                                  ");

        System.out.println(Main.resources.getString("downloadcount") + " " + countDownloaded + " " + Main.resources.getString("scancount"));
        System.out.println("Пропущено: " + countSkipped + " " + Main.resources.getString("scancount"));
        System.out.println("Ошибка: " + countError + " " + Main.resources.getString("scancount"));

        // Elapsed time since the caller's start, e.g. 2500 ms prints 2.5s.
        double seconds = (System.currentTimeMillis() - time) / 1000.0;
        System.out.println(Main.resources.getString("time") + "    " + seconds + "s");
    }
}
