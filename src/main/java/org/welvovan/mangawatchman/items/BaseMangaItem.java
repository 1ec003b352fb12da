/*
 * Holds a manga's metadata, its genre and tag lists and its chapters, with setters that turn HTML
 * into text and raise the modify flag. The manga hash is derived from the manga link, and
 * subclasses hand it to the chapters they build in createChapterItem. Static helpers do three
 * jobs: they parse genre lists given as comma-separated index numbers, find a chapter by link or
 * store directory, and order chapters by date or by title.
 */
package org.welvovan.mangawatchman.items;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.welvovan.common.AlphanumComparator;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.parser.BasicParser;

public abstract class BaseMangaItem {
    public static String TAG = "MangaItem";
    public long id=Long.MAX_VALUE;
    public long parserId;
    public String parserUri;
    public String ParserTitle = "";
    public String Tag="";
    protected boolean modify=false;
    public String Title="";
    public String Author="";
    public String Description="";
    public String Directory="";
    public String ImageLink="";
    protected String MangaLink="";
    public String Uniq="";
    public long StartDate=0;
    public long LastUpdate=0;
    public int Mature=0;
    public int Rating=0;
    public int Status=0;
    public boolean ReadIsRightToLeft = true;
    public ArrayList<MangaGenre> GenreList = new ArrayList<MangaGenre>();
    public ArrayList<String> Tags = new ArrayList<String>();
    public ArrayList<BaseChapterItem> Chapters = new ArrayList<BaseChapterItem>();
    public String dependentLink;
    public String mhash;
    public int newChapterCount=0;
    
    
    protected String getFromHtml(String value){        
    	return BasicParser.htmlToText(value);
    }
    
    public void setTitle(String value){        
        if(value==null) return;
        Title=getFromHtml(value);
        modify=true;
    }
    public void setAuthor(String value){        
        if(value==null) return;
        Author=getFromHtml(value);
        // The check looks at the raw value, but brace removal is applied to the already cleaned
        // text.
        if(value.contains("(")){
        	Author=GlobalStringUtils.removeBraces(Author, true).trim();
        }
        modify=true;
    }
    public void setDescription(String value){        
        if(value==null) return;
        Description=getFromHtml(value);
        modify=true;
    }
    public void setImageLink(String value){        
        ImageLink=value;
        modify=true;
    }
    public String getMangaLink(){
    	return MangaLink;
    }
	/**
	 * The hash is recomputed when none exists yet or the link changes; setting the same link again
	 * keeps the old hash.
	 */
	public void setMangaLink(String value){
		if(mhash==null||!MangaLink.equals(value)){
			mhash=HashHelper.getMHash2(value);
		}
        MangaLink=value;
        modify=true;
    }
    public void setUniq(String value){        
        Uniq=value;
        modify=true;
    }
    public void setStartDate(Long value){        
        StartDate=value;
        modify=true;
    }
    public void setLastUpdate(Long value){
    	LastUpdate=value;
    	modify=true;
    }
    public void setRating(Integer value){
    	Rating=value;
    	modify=true;
    }
    public void setStatus(Integer value){
    	Status=value;
    	modify=true;
    }
    public void setReadingIsRightToLeft(Boolean value){
    	ReadIsRightToLeft=value;
    	modify=true;
    }
    public void setGenreLine(String value){        
        setGenresListFromStr(GenreList,value);
        modify=true;
    }
    /**
     * Tokens are stored as they are, with no trimming, de-duplication or filtering of empty
     * entries.
     */
    public void setTagsLine(String value){
    	Tags.clear();
        String[] arr = value.split(",");
        for (int i = 0; i < arr.length; i++) {
            Tags.add(arr[i]);
        }
    	modify=true;
    }

    /**
     * Each token is an index into MangaGenre.values(). For example, "2, 5,2,x" yields the genres
     * at indexes 2 and 5: the repeated 2 is skipped, and so is the non-numeric x. Indexes out of
     * range are also skipped.
     */
    public static void setGenresListFromStr(ArrayList<MangaGenre> list,String value) {
        list.clear();
        String[] arr = value.split(",");
        for (int i = 0; i < arr.length; i++) {
            String s = arr[i];
            MangaGenre genre = getMangaGenreFromString(s);
            if ((genre!=null)&&!list.contains(genre)){
                list.add(genre);
            }
        }
    }
    public void addGenre(MangaGenre genre){
    	// Duplicates are detected with equals, and the modify flag is raised only when a genre is
    	// actually added.
    	if(genre==null||GenreList.indexOf(genre)>=0) return;
    	GenreList.add(genre);
    	modify=true;
    }
    public void Remove(){
        GlobalFilesUtils.deleteDirectory(new File(Directory));
    }
    public abstract BaseChapterItem createChapterItem();

    /**
     * Looks up the chapter in this manga's own list through getChapterFromList.
     */
    public BaseChapterItem getChapterBy(String title, String link, String dir){
    	return getChapterFromList(Chapters, link, dir);
    }
    public void sortChapters(){
        Collections.sort(Chapters,chaptersComparatorByDate);        
    }
    public static MangaGenre getMangaGenreFromString(String s){
        // Trimming lets tokens padded with spaces, such as " 5", still parse.
        s=s.toLowerCase().trim();
        MangaGenre result=null;
        try {
            int n = Integer.parseInt(s);
            if (n >= 0 && n < MangaGenre.values().length) {
                result = MangaGenre.values() [n];
            }
        } catch (NumberFormatException e) {
            result=null;
        }
        return result;
    }
    /**
     * The directory is normalized to end with a path separator, because setStoreDir stores
     * directories that way. The first chapter whose link or directory matches is returned, and
     * null if none matches.
     */
    public static BaseChapterItem getChapterFromList(ArrayList<BaseChapterItem> list, String link, String dir) {
        dir=GlobalLinksUtils.addPathSlash(dir);
        BaseChapterItem chItem;
        for(int i=0;i<list.size();i++){
        	chItem=list.get(i);
            if(chItem.linkDir.equals(link)||
            	chItem.storeDir.equals(dir)){
                return chItem;
            }
        }
        return null;
    }


    /**
     * Sorts ascending, so the oldest chapter comes first; sortChapters uses this comparator.
     */
    public final static Comparator<BaseChapterItem> chaptersComparatorByDate = new Comparator<BaseChapterItem>() {
        public int compare(BaseChapterItem chapter1, BaseChapterItem chapter2) {
            Long d1 = chapter1.date;
            Long d2 = chapter2.date;
			return d1.compareTo(d2);
        }
    };
    /**
     * Compares chapter titles through AlphanumComparator rather than plain string order.
     */
    public final static Comparator<BaseChapterItem> chaptersComparatorByNature = new Comparator<BaseChapterItem>() {
        public int compare(BaseChapterItem chapter1, BaseChapterItem chapter2) {
			return AlphanumComparator.compareStrings(chapter1.title,chapter2.title);
        }
    };
    


    
}
