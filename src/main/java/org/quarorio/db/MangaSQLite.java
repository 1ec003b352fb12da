/*
 * Maps one row of the mangas table through ORMLite and converts it to and from a BaseMangaItem and
 * a MangaProtos.ProtoManga. Genres and tags are kept as comma-joined strings in private columns.
 * The setters build those strings from lists, getGenres parses the genre string back to integers,
 * and toProtoManga splits the tag string. The constructors and fromMangaItem stamp lastUpdate with
 * the current time. id stays null until the DAO inserts the row, and SQLiteHelper.save relies on
 * that to choose insert or update.
 */
package org.quarorio.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.GlobalTypeUtils;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.MangaGenre;
import org.welvovan.mangawatchman.items.proto.MangaProtos;

@DatabaseTable(tableName = "mangas")
public class MangaSQLite {
    /**
     * The database fills this on insert; null means the object has never been stored.
     */
    @DatabaseField(generatedId = true)
    public Integer id;
    @DatabaseField
    public long parserId;
    @DatabaseField
    public String title;
    @DatabaseField
    public String link;
    @DatabaseField
    public String uniq;
    /**
     * Comma-joined genre numbers, e.g. "3,7,12"; read back only through getGenres.
     */
    @DatabaseField
    private String genres;
    /**
     * toProtoManga splits this on commas, so a tag that itself holds a comma comes out as two
     * tags.
     */
    @DatabaseField
    private String tags;
    @DatabaseField
    public String author;
    @DatabaseField
    public String summary;
    @DatabaseField
    public String cover;
    @DatabaseField
    public int rating;
    @DatabaseField
    public boolean readingDir;
    @DatabaseField
    public int status;
    @DatabaseField
    public int chapterCount;

    @DatabaseField
    public boolean mangaListComplete;
    @DatabaseField
    public boolean mangaComplete;
    @DatabaseField
    public boolean chapterComplete;
    @DatabaseField
    public boolean pageComplete;
    /**
     * Set by the field initializer when the object is built; ORMLite also builds objects before
     * loading rows, and the stored value then replaces this one.
     */
    @DatabaseField
    public long startDate = System.currentTimeMillis();

    @DatabaseField
    public long lastUpdate;


    /**
     * No-arg constructor, which ORMLite uses to build the rows it reads.
     */
    public MangaSQLite() {
        lastUpdate = System.currentTimeMillis();
    }

    /**
     * Genres arrive as plain ints, so setGenresInts is used instead of the enum-based setGenres;
     * the completion flags are not copied and stay false.
     */
    public MangaSQLite(MangaProtos.ProtoManga manga) {
        lastUpdate = System.currentTimeMillis();

        title = manga.getTitle();
        author = manga.getAuthor();
        link = manga.getLink();
        uniq = manga.getUniq();
        summary = manga.getSummary();
        cover = manga.getCover();
        rating = manga.getRating();
        readingDir = manga.getReadingDir();
        status = manga.getStatus();
        parserId = manga.getParserId();
        chapterCount = manga.getChapterCount();
        setGenresInts(manga.getGenresList());
        setTags(manga.getTagsList());
    }

    public MangaSQLite(BaseMangaItem manga) {
        fromMangaItem(manga);
    }

    /**
     * chapterCount is taken from manga.Chapters.size(), so Chapters must be non-null here.
     */
    public void fromMangaItem(BaseMangaItem manga) {
        lastUpdate = System.currentTimeMillis();

        title = manga.Title;
        author = manga.Author;
        link = manga.getMangaLink();
        uniq = manga.Uniq;
        summary = manga.Description;
        cover = manga.ImageLink;
        rating = manga.Rating;
        readingDir = manga.ReadIsRightToLeft;
        status = manga.Status;
        parserId = manga.parserId;
        chapterCount = manga.Chapters.size();
        setGenres(manga.GenreList);
        setTags(manga.Tags);
    }

    /**
     * Splits on commas and keeps only the entries that getIntDef turns into 0 or more, so its -1
     * fallback drops unparsable pieces; genres must be non-null, and an empty string splits into
     * one empty piece.
     */
    public List<Integer> getGenres() {
        List<Integer> res = new ArrayList<Integer>();
        for (String g : genres.split(",")) {
            int gen = GlobalTypeUtils.getIntDef(g, -1);
            if (gen >= 0) res.add(gen);
        }
        return res;
    }

    /**
     * Stores each genre's enum ordinal, e.g. genres with ordinals 2 and 5 give "2,5"; reordering
     * the MangaGenre constants changes what stored numbers mean.
     */
    public void setGenres(List<MangaGenre> values) {
        StringBuilder str = new StringBuilder();
        for (MangaGenre g : values) {
            // The comma goes before every item except the first, so there is no leading or
            // trailing separator.
            if (str.length() > 0) str.append(",");
            str.append(g.ordinal());
        }
        genres = str.toString();
    }

    public void setGenresInts(List<Integer> values) {
        StringBuilder str = new StringBuilder();
        for (Integer g : values) {
            if (str.length() > 0) str.append(",");
            str.append(g);
        }
        genres = str.toString();
    }

    public void setTags(List<String> values) {
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            String s = values.get(i);
            if (str.length() > 0) str.append(",");
            str.append(s);
        }
        tags = str.toString();
    }

    /**
     * Copies fields back except chapterCount and the completion flags; genres and tags pass as
     * their raw comma strings to setGenreLine and setTagsLine.
     */
    public void toMangaItem(BaseMangaItem manga) {
        manga.Title = title;
        manga.Author = author;
        manga.setMangaLink(link);
        manga.Uniq = uniq;
        manga.Description = summary;
        manga.ImageLink = cover;
        manga.Rating = rating;
        manga.ReadIsRightToLeft = readingDir;
        manga.Status = status;
        manga.parserId = parserId;
        manga.setGenreLine(genres);
        manga.setTagsLine(tags);
    }

    /**
     * Clearing first lets one builder be reused across rows, as Export.exportProto does, without
     * fields or repeated lists leaking from the previous manga.
     */
    public void toProtoManga(MangaProtos.ProtoManga.Builder builder) {
        builder.clear();
        List<Integer> lst = getGenres();
        for (int i = 0; i < lst.size(); i++) {
            builder.addGenres(lst.get(i));
        }
        // tags must be non-null; an empty tags string splits into one empty string, so the message
        // gets a single empty tag.
        String[] arr = tags.split(",");
        for (int j = 0; j < arr.length; j++) {
            builder.addTags(arr[j]);
        }

        // Protobuf setters reject null, so author, cover and summary are set only when non-empty.
        // title, link and uniq must never be null.
        if (GlobalStringUtils.isNotEmpty(author))
            builder.setAuthor(author);
        if (GlobalStringUtils.isNotEmpty(cover))
            builder.setCover(cover);
        if (GlobalStringUtils.isNotEmpty(summary))
            builder.setSummary(summary);
        // A rating of 0 or below is left unset in the message.
        if (rating > 0)
            builder.setRating(rating);
        builder.setTitle(title)
                .setLink(link)
                .setUniq(uniq)
                .setReadingDir(readingDir)
                .setStatus(status)
                .setParserId(parserId)
                .setChapterCount(chapterCount);
    }
}
