/*
 * Holds one chapter's state: title, date, storage and link locations, read progress and its page
 * list. Each setter raises the modify flag. The chapter hash is derived from the manga hash
 * together with the link location, and setLinkDir recomputes it when the link changes. Pages
 * round-trip through a comma-separated string of link~page pairs via getPages and setPages.
 */
package org.welvovan.mangawatchman.items;

import java.io.File;
import java.util.ArrayList;

import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.HtmlUtils;

public abstract class BaseChapterItem {
	public BaseChapterItem(String mhash) {
		this.mhash=mhash;
	}
	/**
	 * Shared by every chapter, and updated whenever any chapter changes from unread to read.
	 */
	public static long LastReadDt = 0L;
	protected Boolean modify = false;
	public Long id = Long.MAX_VALUE;
	public Long mangaId = Long.MAX_VALUE;
	public String title ="";
	public Long date =0L;
	public String storeDir ="";
	public String linkDir = "";
	public String mhash;
	public String chash;
	public boolean isRead = false;
	public Boolean isOldest = false;
	public Integer pageIndex =0;
	public int pagesCount = 0;
	public ArrayList<PageItem> pages = new ArrayList<PageItem>();
	public String mangaTitle ="";
	public String tags;
	/**
	 * Without force, the hash is only computed once: when none exists yet and the manga hash is
	 * known.
	 */
	public void makeHash(boolean force){
		if(force||(chash==null&&mhash!=null)){
			chash=HashHelper.getCHash2(mhash, linkDir);
		}
	}
	protected String getFromHtml(String value){
		return HtmlUtils.unescape(GlobalStringUtils.fromHtmlToString(value)).trim();
	}
	public void setTitle(String value){
		if (value == null){
			return;
		}
		// The text is trimmed first, and then each whitespace run is collapsed, so "A\n   B "
		// becomes "A B".
		title=getFromHtml(value).replaceAll("\\s+", " ");
        modify=true;
	}
	public void setDate(Long value){
		modify=true;
		date=value;
	}
	public void setStoreDir(String value){
		modify=true;
		storeDir=GlobalLinksUtils.addPathSlash(escapeFileName(value));
	}

	public static String escapeFileName(String name){
		return name
				.replace('ä', 'a')
				.replace('ö', 'o')
				.replace('ü', 'u');
	}
	public void setLinkDir(String value){
		modify=true;
		// A rehash is forced only when a hash already exists and the link actually changes. A
		// first assignment relies on makeHash's own null check.
		boolean rehash=chash!=null&&!linkDir.equals(value);
		linkDir=value;
		makeHash(rehash);
	}




	/**
	 * The timestamp and the modify flag change only on a real transition. Marking a read chapter
	 * unread also rewinds pageIndex to 0.
	 */
	public void setRead(Boolean value){
		if(value!=isRead){
			modify=true;
			if (value){
				LastReadDt =  System.currentTimeMillis();
			}
		}
		if (isRead&&!value){
			pageIndex = 0;
		}
		isRead=value;
	}

	/**
	 * Pages [a.jpg/p1, b.jpg/p2] give "a.jpg~p1,b.jpg~p2"; a page with a null image contributes an
	 * empty link.
	 */
	public String getPages(){
		StringBuilder strPages = new StringBuilder();
		for (int i=0;i<pages.size();i++){
			PageItem img=pages.get(i);
			if(strPages.length()!=0){
				strPages.append(',');
			}
			strPages.append(img.getLink());
			strPages.append('~');
			strPages.append(img.page);
		}
		return strPages.toString();
	}
	/**
	 * An entry without "~" gets an empty page value, and any parts after the second "~" are
	 * dropped. pagesCount is reset to the parsed size, while addPage leaves it unchanged.
	 */
	public void setPages(String s){
		modify=true;
		pages.clear();
		if (s!= null && s.length()>0){
			String[] split=s.split(",");
			for (int i = 0; i < split.length; i++) {
				String img=split[i];
				String[] lnks = img.split("~");
				if (lnks.length == 1) {
					pages.add(new PageItem(lnks[0], ""));
				}else if (lnks.length>=2) {
					pages.add(new PageItem(lnks[0], lnks[1]));
				}
			}
		}
		pagesCount = pages.size();
	}
	public void clearPages(){
		modify=true;
		pages.clear();
		pagesCount = 0;
	}
	public void addPage(String image, String page, Integer number){
		modify = true;
		PageItem pageItem = new PageItem(image, page, number);
		pages.add(pageItem);
	}
	/**
	 * Deletes the stored page directory. Only for parser id 5376, and only when the link is an
	 * archive, it also deletes the linked file. Afterwards the chapter counts as not downloaded.
	 */
	public void remove(long parserId){
		GlobalFilesUtils.deleteDirectory(new File(storeDir));
		if(parserId==5376L&&isZip()){
			new File(linkDir).delete();
		}
		clearPages();
		modify=true;
		isDownloaded=false;
	}
	/**
	 * The check ignores case, so ".CBZ" matches too.
	 */
	public boolean isZip(){
		String s=linkDir.toLowerCase();
		return s.endsWith(".zip")||s.endsWith(".cbz");
	}
    public boolean isDownloaded =false;
}
