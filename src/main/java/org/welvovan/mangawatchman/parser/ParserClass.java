/*
 * Base class for site parsers: it holds identity and catalog settings and runs the
 * fetch-then-parse flow for a manga, a chapter and a page image. Subclasses only turn the
 * downloaded text into items. getMangaComplete calls getMangaCompleteOld, which requests
 * getMangaURL with the parser's authorization and a Chrome-like request and decodes the body with
 * getEncoding. getMangaCompleteProc then merges the newly parsed chapters into the old list and
 * reports the ones that vanished. Chapters and page images follow the same pattern through hooks
 * whose defaults here return false and "". Static fields such as the operation timestamps and the
 * export directory are shared by every parser.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.helpers.JavaHelper;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.MangaGenre;
import org.welvovan.mangawatchman.parser.api.Methods;
import org.welvovan.mangawatchman.parser.api.Response;
import org.welvovan.mangawatchman.parser.helpers.PropertiesWrapper;

public abstract class ParserClass extends BasicParser {
    /// Пути к папкам
    static public String RootDirectory = "/sdcard/MangaWatcher/";

    public static PropertiesWrapper propertiesWrapper;
    /// Identity of the parser
    public long parserId;
    public String title;
    public String publicCatalog;
    public String directoryName;
    public String host;
    public int imageId;
    /// Имя файла для дампа
    public String dumpFilename;
    /// Отключение парсера
    public boolean deleted = false;
    public String deletedMessage = "";
    /// Взрослое мангиздание
    public boolean isAdultContent = false;
    /// Скрытый каталог
    public boolean isHidden = false;
    /// Каталог можно отправлять пользователем
    public boolean unlocked = false;
    // time of prev operation
    public static long LastGetMangaList = 0;
    /**
     * Set at the start of each manga download, before the request, so it records attempts rather
     * than successes; static, hence shared by all parsers.
     */
    public static long LastGetMangaComplete = 0;
    public static long LastGetChapterComplete = 0;
    /// Use score sort
    public boolean useRatingSort = true;
    /// On target use special genre
    public HashSet<MangaGenre> usingGenres = new HashSet<MangaGenre>();
    /// On target use special tags
    public HashSet<String> usingTags = new HashSet<String>();
    public boolean useTwoHalfPage = false;
    /**
     * Passed as the first argument to encodeURLPath in every URL this class builds.
     */
    public boolean saveURLPercentSymbol = true;
    /**
     * Both postfixes are appended before encoding; the manga postfix is skipped when the link
     * already contains '%'.
     */
    public String mangaUriPostfix;
    public String chapterUriPostfix;
    protected URL mangaListUri;
    /**
     * Holds the last page URL built by getChapterPageImage; it is reset to null first, so it stays
     * null if building the URL throws.
     */
    protected StringBuilder chapterPageImageUrl;

    static {
        // Picks the export directory by OS and stays empty on any other OS; on Windows it creates
        // ./export and adds a trailing backslash. ExportCatalog is declared below without an
        // initializer, which keeps this value, because static initializers run in textual order.
        ExportCatalog = "";
        if (JavaHelper.isWindows()) {
            File export = new File("./export");
            export.mkdirs();
            ExportCatalog = export.getAbsolutePath() + "\\";
        } else if (JavaHelper.isMac()) {
            ExportCatalog = "/tmp/";
        } else if (JavaHelper.isUnix()) {
            ExportCatalog = "/var/lib/public/files/";
        }
    }

    public boolean canSync = true;
    public boolean external = false; // External parser
    public OnMangaCompleteListener onMangaCompleteListener;
    /**
     * Package-visible so CustomParser can build its default catalog URL from it.
     */
    static final String URI_DUMPS = "http://mangawatcher.org/files/";

    public ParserClass(String title, String directory, String host, Long parserId, int imageId) {
        super();
        this.title = title;
        directoryName = directory;
        // The dump name starts equal to the folder; subclasses may replace it.
        dumpFilename = directory;
        this.host = host;
        this.parserId = parserId;
        this.imageId = imageId;
    }

    /**
     * rebuild parser uri by current parserId
     *
     * @return uri
     */
    public String getParserUri() {
        return getParserUri(parserId);
    }

    public String getEncoding() {
        return "UTF-8";
    }

    public String getCatalogUrl() {
        return URI_DUMPS + dumpFilename;
    }

    protected abstract Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> dumpUrls);

    @Override
    public boolean getMangaComplete(BaseMangaItem mItem, ArrayList<BaseChapterItem> removed) {
        // On success the same timestamp is used for both dates. The first successful fetch
        // (StartDate 0) sets the start date and marks every chapter as oldest. Every success
        // updates lastUpdate and re-sorts the chapters.
        boolean result = getMangaCompleteOld(mItem, removed);
        if (result) {
            final long time = System.currentTimeMillis();
            if (mItem.StartDate == 0) {// set time to top chapter
                mItem.setStartDate(time);
                ArrayList<BaseChapterItem> arr = mItem.Chapters;
                for (int i = 0; i < arr.size(); i++)
                    arr.get(i).isOldest = true;
            }
            mItem.setLastUpdate(time);
            mItem.sortChapters();
        }
        return result;
    }

    public StringBuilder getMangaURL(BaseMangaItem manga) {
        String link = manga.getMangaLink();
        // A '%' is taken as a sign of prior encoding, so the link is returned unchanged and
        // without the postfix.
        if (link.contains("%"))
            return new StringBuilder(link); // already encoded

        if (mangaUriPostfix != null)
            link = link + mangaUriPostfix;

        return new StringBuilder(GlobalLinksUtils.encodeURLPath(saveURLPercentSymbol, link));// Base URI
    }

    protected boolean getMangaCompleteOld(BaseMangaItem mItem, ArrayList<BaseChapterItem> removed) {
        Boolean result;

        LastGetMangaComplete = System.currentTimeMillis();

        try {
            Response resp = Methods
                    .get(getMangaURL(mItem))
                    .withAuthorization(getAuthorization())
                    .asChrome()
                    .execute();
            // A non-OK response returns false without parsing.
            if (!resp.isOk())
                return false;

            final InputStream in = resp.getInputEncoding();

            // Decodes with getEncoding(), so a subclass override changes how the page bytes are
            // read.
            result = getMangaCompleteProc(mItem, removed, new BufferedReader(new InputStreamReader(in, getEncoding())));
            in.close();
        } catch (IOException e) {
            // Network or read errors are printed and turned into false.
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    public Boolean getMangaCompleteProc(BaseMangaItem mItem, ArrayList<BaseChapterItem> removed, BufferedReader reader) throws IOException {
        ArrayList<BaseChapterItem> exists = mItem.Chapters;
        // The manga gets a fresh empty list so the parsing hook fills it with only the chapters
        // found now; the old list is kept in exists for merging.
        mItem.Chapters = new ArrayList<BaseChapterItem>();
        needTitleSet = GlobalStringUtils.isEmpty(mItem.Title);

        if (onMangaCompleteListener != null)
            onMangaCompleteListener.onBefore(mItem);
        Boolean result = getMangaCompleteFromString(mItem, reader, null);
        if (onMangaCompleteListener != null)
            onMangaCompleteListener.onAfter(mItem);
        afterMangaComplete(mItem);

        ArrayList<BaseChapterItem> list = new ArrayList<BaseChapterItem>();
        ArrayList<BaseChapterItem> arr = mItem.Chapters;
        // Each parsed chapter is matched against old ones by linkDir, then by title; a title match
        // moves the new link onto the old item; unmatched chapters are appended. E.g. old [A(l1),
        // B(l2)] and parsed [A(l1), B(l3), C(l4)] give [A, B(l3), C].
        for (int i = 0; i < arr.size(); i++) {
            BaseChapterItem added, chapter;
            added = chapter = arr.get(i);
            for (int j = 0; j < exists.size(); j++) {
                BaseChapterItem chItem = exists.get(j);
                if (chItem.linkDir.equals(chapter.linkDir)) {
                    added = null;
                    break;
                }
                if (chItem.title.equals(chapter.title)) {
                    added = null;
                    chItem.setLinkDir(chapter.linkDir);
                    break;
                }
            }
            if (added != null)
                list.add(added);
        }
        exists.addAll(list);

        // Needs a successful parse, a removed list from the caller and a non-empty parse, so an
        // empty page does not mark every chapter removed.
        if (result && removed != null && mItem.Chapters.size() > 0) {
            // Поиск удалённых
            for (int i = 0; i < exists.size(); i++) {
                BaseChapterItem chapter = exists.get(i);
                BaseChapterItem chItem = BaseMangaItem.getChapterFromList(mItem.Chapters, chapter.linkDir, chapter.title);
                if (chItem == null) {
                    // Chapters not found in the fresh parse go to removed but stay in the manga's
                    // list.
                    removed.add(chapter);
                }
            }
        }

        // Puts back the merged list in place of the freshly parsed one.
        mItem.Chapters = exists;

        return result;
    }

    /**
     * Called after the listener's onAfter and before merging, while mItem.Chapters still holds
     * only the newly parsed chapters.
     */
    protected void afterMangaComplete(BaseMangaItem mItem) {
    }

    @Override
    public boolean getChapterComplete(BaseChapterItem chItem, String mangaLink) {
        return getChapterCompleteOld(chItem);
    }

    public StringBuilder getChapterURL(BaseChapterItem chapter) {
        String s = chapter.linkDir;
        if (chapterUriPostfix != null)
            s = s + chapterUriPostfix;
        return new StringBuilder(GlobalLinksUtils.encodeURLPath(saveURLPercentSymbol, s));
    }

    public boolean getChapterCompleteOld(BaseChapterItem chItem) {
        boolean result = false;

        LastGetChapterComplete = System.currentTimeMillis();

        // Pages are cleared before fetching, so a failed fetch leaves the chapter with no pages.
        chItem.clearPages();// clear pages for maybe add

        final StringBuilder url = getChapterURL(chItem);
        StringBuilder str;
        try {
            str = Methods
                    .get(url)
                    .withAuthorization(getAuthorization())
                    .asChrome()
                    .execute()
                    .asString();
            result = getChapterCompleteFromString(chItem, str);
            // Success needs both a true hook result and at least one page; an IOException leaves
            // the result false.
            result &= chItem.pages.size() > 0;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public String getChapterPageImage(String pageLink) {
        String result = null;
        chapterPageImageUrl = null;
        try {
            chapterPageImageUrl = new StringBuilder(GlobalLinksUtils.encodeURLPath(saveURLPercentSymbol, pageLink));
            StringBuilder str = Methods
                    .get(chapterPageImageUrl)
                    .withAuthorization(getAuthorization())
                    .asChrome()
                    .execute()
                    .asString();
            result = getPageImageFromString(str, pageLink);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder str) {
        // The default reports failure, so getChapterCompleteOld returns false unless a subclass
        // overrides this.
        return false;
    }

    protected String getPageImageFromString(StringBuilder str, String pageLink) {
        return "";
    }

    public String getPageItemSecondHalf(String sourcePageItem) {
        // Returns null when the parser has no two-part page items.
        return null;
    }

    /**
     * @param parserId identity parser
     * @return parser uri
     */
    public static String getParserUri(long parserId) {
        // For example, parserId 42 gives "org.welvovan.mangawatchman:42".
        return "org.welvovan.mangawatchman:" + parserId;
    }

    /**
     * For auto filename selection
     *
     * @return catalog name
     */
    public String getExportFileName() {
        // Joins the OS-specific export directory with the file name part of dumpFilename.
        return ExportCatalog + GlobalFilesUtils.getFileName(dumpFilename);
    }

    /**
     * onBefore runs after the chapter list was reset to empty; onAfter runs right after parsing,
     * before afterMangaComplete and the merge.
     */
    public interface OnMangaCompleteListener {
        void onBefore(BaseMangaItem mItem);

        void onAfter(BaseMangaItem mItem);
    }

    /**
     * Recomputed on each manga fetch as whether the manga title is empty, and left there for the
     * parsing hook to read.
     */
    boolean needTitleSet = false;
    public static String ExportCatalog;
}
