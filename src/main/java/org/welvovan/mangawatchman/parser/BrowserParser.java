/*
 * Builds manga chapter lists and chapter page lists by browsing a file source through the
 * ContentBrowser methods that subclasses implement; getWrapFile turns stored links back into
 * browsable entries. getMangaComplete lists the manga folder: subfolders go through
 * getChaptersFromDir recursively, zip and cbz files become chapters through addChapter, and an
 * image becomes the cover link. The fresh list is then merged into the existing chapters.
 * getChapterComplete fills a chapter's pages either from a folder listing or by downloading the
 * archive and extracting its images into the chapter's store directory. Sync is switched off for
 * every such parser.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.welvovan.common.AlphanumComparator;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.PageItem;
import org.welvovan.mangawatchman.items.WrapDir;
import org.welvovan.mangawatchman.items.WrapFile;

public abstract class BrowserParser extends ParserClass implements ContentBrowser {
    protected abstract WrapFile getWrapFile(String url);

    public abstract boolean isAuth();

    public BrowserParser(String title, String directory, String host, Long parserId, int imageId) {
        super(title, directory, host, parserId, imageId);
        canSync = false;
    }

    @Override
    protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> content) {
        return null;
    }

    @Override
    public String getLanguageRaw() {
        // No raw language is given, so getLocale ends with a Locale that has an empty language.
        return null;
    }

    @Override
    public boolean getMangaComplete(BaseMangaItem mItem, ArrayList<BaseChapterItem> removedList) {
        // Without authorization nothing is read and the manga is left unchanged.
        if (!isAuth())
            return false;
        // The listing is filtered by onChaptersFileListener, which accepts names ending in a
        // supported extension.
        WrapDir dir = getFromUri(getWrapFile(mItem.getMangaLink()), onChaptersFileListener);
        // An empty or non-folder result also leaves the manga unchanged and reports failure.
        if (dir == null || !dir.dir.isDir() || dir.files.size() == 0)
            return false;
        if (GlobalStringUtils.isEmpty(mItem.Title)) {
            mItem.Title = dir.dir.getName();
        }
        // The previous chapters are kept aside while addChapter, which always appends to
        // mItem.Chapters, fills a fresh list; the two lists are merged below.
        ArrayList<BaseChapterItem> exists = mItem.Chapters;
        mItem.Chapters = new ArrayList<>();
        for (WrapFile file : dir.files) {
            String fName = file.getFileName().toLowerCase();
            if (file.isDir()) {
                if (file.getName().equals("..")) {
                    continue;
                }
                // The return value is ignored; the recursive call adds any chapters itself.
                if (getChaptersFromDir(mItem, file.getName(), file))
                    ; // nothing
            }
            else if (fName.endsWith(".zip") || fName.endsWith(".cbz")) {
                addChapter(file.getName(), mItem, file);
            }
            else {
                // Any other image in the top folder becomes the cover; with several, the last one
                // listed wins.
                for (String ext : IMAGES_FILES) {
                    if (fName.endsWith(ext)) {
                        mItem.ImageLink = file.getFileLink();
                        break;
                    }
                }
            }
        }
        // Need to union
        ArrayList<BaseChapterItem> toAdd = new ArrayList<>();
        // found actually means new: it stays true only if no existing chapter has the same link or
        // the same title. A title match moves the existing chapter to the new link, e.g. an
        // existing "Vol 1" at an old path is kept and pointed at the path just listed, instead of
        // a duplicate being added.
        for (BaseChapterItem newItem : mItem.Chapters) { // Find new items
            boolean found = true;
            for (BaseChapterItem exItem : exists) {
                if (exItem.linkDir.equals(newItem.linkDir)) {
                    found = false;
                    break;
                }
                if (exItem.title.equals(newItem.title)) {
                    exItem.setLinkDir(newItem.linkDir);
                    found = false;
                    break;
                }
            }
            if (found) {
                toAdd.add(newItem);
            }
        }
        exists.addAll(toAdd);
        // Add removed chapters
        if (removedList != null && mItem.Chapters.size() > 0) {
            for (BaseChapterItem exItem : exists) {
                BaseChapterItem temp = BaseMangaItem.getChapterFromList(mItem.Chapters,
                        exItem.linkDir,
                        exItem.title);
                if ( temp == null) {
                    removedList.add(exItem);
                }
            }
        }
        // Fresh objects matched to existing chapters are discarded here; only the new ones from
        // toAdd survive.
        mItem.Chapters = exists;
        long time = System.currentTimeMillis();
        // On the first successful scan every chapter is marked as oldest.
        if (mItem.StartDate == 0) {
            mItem.setStartDate(time);
            for (BaseChapterItem chapter : mItem.Chapters) {
                chapter.isOldest = true;
            }
        }
        mItem.setLastUpdate(time);
        mItem.sortChapters();
        return true;
    }

    @Override
    public boolean getChapterComplete(BaseChapterItem chItem, String url) {
        ArrayList<PageItem> pages = new ArrayList<>();
        // Pages are gathered in a local list, so chItem.pages is replaced only on success and kept
        // as it was on failure.
        if (chItem.isZip()) {
            if (!getCompleteChapterFromZip(chItem, pages))
                return false;
        } else {
            // Directory
            WrapDir dir = getFromUri(getWrapFile(chItem.linkDir), new ContentBrowser.OnWrapFileListener() {
                @Override
                public boolean onFileAdd(String fileName) {
                    fileName = fileName.toLowerCase();
                    return fileName.endsWith(".jpg") || fileName.endsWith(".png");
                }
            });
            if (dir == null || !dir.dir.isDir() || dir.files.size() == 0)
                return false;
            for (WrapFile wFile : dir.files) {
                // Subfolders are skipped, and the extension is checked again on the listed name,
                // so only jpg and png files become pages.
                if (wFile.isDir())
                    continue;
                String fName = wFile.getFileName().toLowerCase();
                if (fName.endsWith(".jpg") || fName.endsWith(".png")) {
                    pages.add(new PageItem(wFile.getFileLink(), wFile.getFileName()));
                }
            }
        }
        chItem.pages.clear();
        chItem.pages.addAll(pages);
        // Pages are ordered by AlphanumComparator.compareStrings on their names, not by listing
        // order.
        Collections.sort(chItem.pages, pageComparator);
        return true;
    }

    /**
     * Extensions are matched against lowercased names. SUPPORTED_FILES is the union of
     * IMAGES_FILES and ARCHIVES_FILES.
     */
    public static String[] SUPPORTED_FILES = { ".jpg", ".png", ".zip", ".cbz" };
    public static String[] IMAGES_FILES = { ".jpg", ".png" };
    public static String[] ARCHIVES_FILES = { ".zip", ".cbz" };

    public static Comparator<PageItem> pageComparator = new Comparator<PageItem>() {
        @Override
        public int compare(PageItem o1, PageItem o2) {
            return AlphanumComparator.compareStrings(o1.name, o2.name);
        }
    };

    /**
     * Joins with exactly one slash: makePath("/store/ch1", "/p.jpg") and makePath("/store/ch1/",
     * "p.jpg") both give "/store/ch1/p.jpg".
     */
    static String makePath(String dir, String name) {
        if (!dir.endsWith("/")) {
            dir += '/';
        }
        if (name.startsWith("/")) {
            return dir + name.substring(1);
        }
        return dir + name;
    }
    /**
     * Downloads the archive to temp.zip in the chapter's store directory unless that file is
     * already there; a download result of 0 counts as failure. It then extracts each image entry
     * next to it and adds one page per image. The temp archive is deleted once reading has been
     * attempted, whether or not it succeeded.
     */
    protected boolean getCompleteChapterFromZip(BaseChapterItem chItem, ArrayList<PageItem> pages) {
        String path = chItem.storeDir;
        File storeFile = new File(path, "temp.zip");
        final File parentFile = storeFile.getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        if (!storeFile.exists() && downloadFile(chItem.linkDir, storeFile.getAbsolutePath()) == 0)
            return false;

        boolean result = true;
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new FileInputStream(storeFile));
            ZipEntry ze;
            // Entries that are not images are skipped without being read.
            while ((ze = zis.getNextEntry()) != null) {
                String entryName = ze.getName().toLowerCase();
                for (String fName : IMAGES_FILES) {
                    if (entryName.endsWith(fName)) {

                        // Entry paths are lowercased and flattened, e.g. "Vol1/001.JPG" becomes
                        // "vol1_001.jpg" directly in the store directory.
                        String filePath = makePath(path, entryName.replace('/', '_'));
                        // The page is added before extraction, so an image already on disk from an
                        // earlier run is reused without being rewritten.
                        pages.add(new PageItem(filePath, entryName));
                        File file = new File(filePath);
                        if (file.exists()) { // Already unzipped
                            break;
                        }
                        final File parent = file.getParentFile();
                        if (parent != null) {
                            parent.mkdirs();
                        }
                        FileOutputStream fout = new FileOutputStream(file);
                        try {
                            byte tempBuf[] = new byte[1024];
                            int t;
                            // read returns only the bytes of the current entry and stops at its
                            // end.
                            while ((t = zis.read(tempBuf)) > 0) {
                                fout.write(tempBuf, 0, t);
                            }
                            fout.flush();
                        } catch (Exception ex) { // catch all
                            file.delete();
                            pages.remove(pages.size() - 1);
                        } finally {
                            GlobalFilesUtils.closeQuietly(fout);
                        }
                        // Leaves the extension loop once one extension has matched.
                        break;
                    }
                }
            }
            zis.closeEntry();
            zis.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            result = false;
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        } finally {
            GlobalFilesUtils.closeQuietly(zis);
        }

        storeFile.delete();
        return result;
    }

    /**
     * Listing filter for manga and chapter folders: accepts names ending in .jpg, .png, .zip or
     * .cbz, in any case.
     */
    ContentBrowser.OnWrapFileListener onChaptersFileListener = new ContentBrowser.OnWrapFileListener() {
        @Override
        public boolean onFileAdd(String fileName) {
            fileName = fileName.toLowerCase();
            for (String fName : SUPPORTED_FILES) {
                if (fileName.endsWith(fName)) {
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Walks one folder recursively. Each subfolder's title is the parent title plus a space and
     * its name, e.g. "Vol 1" containing "Part 2" gives "Vol 1 Part 2", and archives inside become
     * chapters under such titles. The folder itself becomes a chapter, with its pages already
     * filled, only when it holds more than one image. It returns true when it holds at least one
     * image, even if no chapter was added.
     */
    boolean getChaptersFromDir(BaseMangaItem mItem, String title, WrapFile dir) {
        WrapDir wrapDir = getFromUri(dir, onChaptersFileListener);
        if (wrapDir == null || !wrapDir.dir.isDir() || wrapDir.files.size() == 0)
            return false;
        ArrayList<PageItem> tempList = new ArrayList<>();
        for (WrapFile file : wrapDir.files) {
            if (file.isDir()) {
                if (file.getName().equals("..")) {
                    continue;
                }
                getChaptersFromDir(mItem, title + " " + file.getName(), file);
            } else {
                String fName = file.getFileName().toLowerCase();
                if (fName.endsWith(".zip") || fName.endsWith(".cbz")) {
                    addChapter(title + " " + file.getName(), mItem, file);
                }
                else if (fName.endsWith(".jpg") || fName.endsWith(".png")) {
                    tempList.add(new PageItem(file.getFileLink(), file.getFileName()));
                }
            }
        }
        if (tempList.size() > 1) {
            BaseChapterItem chapterItem = addChapter(title, mItem, dir);
            chapterItem.pages.addAll(tempList);
        }
        return tempList.size() > 0;
    }

    /**
     * Creates a chapter through the manga and points it at the file's link and a store directory.
     * It stamps the chapter with the current time and the manga's id and title, then appends it to
     * mItem.Chapters and returns it so callers can add pages.
     */
    protected BaseChapterItem addChapter(String title, BaseMangaItem mItem, WrapFile file) {
        BaseChapterItem chapterItem = mItem.createChapterItem();
        chapterItem.setTitle(title);
        chapterItem.setLinkDir(file.getFileLink());
        // If isZip reports an archive but the entry is a folder, a trailing slash is appended to
        // the link.
        if (chapterItem.isZip() && file.isDir()) {
            chapterItem.setLinkDir(chapterItem.linkDir + "/");
        }
        makeChapterDir(mItem, chapterItem);
        chapterItem.date = System.currentTimeMillis();
        chapterItem.mangaId = mItem.id;
        chapterItem.mangaTitle = mItem.Title;
        chapterItem.date = System.currentTimeMillis();
        mItem.Chapters.add(chapterItem);
        return chapterItem;
    }

    protected void makeChapterDir(BaseMangaItem mItem, BaseChapterItem chapterItem) {
        // The title is appended directly, so Directory needs its own trailing slash: "/m/X/" with
        // "Vol 1" gives "/m/X/Vol 1/".
        chapterItem.setStoreDir(mItem.Directory + chapterItem.title + "/");
    }

    /**
     * Byte sizes: 1048576, 5242880 and 10485760.
     */
    static int ONE_MB = 1024 * 1024;
    static int FIVE_MB = 5 * ONE_MB;
    static int TEN_MB = 10 * ONE_MB;
}
