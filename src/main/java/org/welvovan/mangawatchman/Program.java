/*
 * Sets working and catalog directories once, when the class loads, choosing them by operating
 * system; main then points the parser root directory at the working directory. The nested Simple
 * classes are minimal concrete item types, and a simple manga passes its own manga hash to each
 * chapter it creates.
 */
package org.welvovan.mangawatchman;

import java.io.IOException;

import org.welvovan.common.helpers.JavaHelper;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.ParserClass;

public class Program {
	public static class SimpleMangaItem extends BaseMangaItem{
		@Override
		public BaseChapterItem createChapterItem() {
			// The chapter gets the manga's current hash, so setMangaLink should run before
			// chapters are created.
			return new SimpleChapterItem(mhash);
		}
	}
	public static class SimpleChapterItem extends BaseChapterItem{
		public SimpleChapterItem(String mhash) {
			super(mhash);
		}
	}
	public static String AppDir;
    public static String CatalogDir;
    static{
    	if(JavaHelper.isWindows()){
        	AppDir="d:\\Garbage\\test\\";
        	CatalogDir="d:\\Work\\java\\manga-watcher2\\manga-watcher-android\\assets\\";
    	}else if(JavaHelper.isMac()){
    		AppDir="/tmp/";
    		CatalogDir="/Users/sampleuser/Work/java/manga-watcher2/manga-watcher-android/assets/";
    	}else{
    		AppDir="/tmp/";
        	CatalogDir="/tmp/assest/";
    	}
    }
	public static void main(String[] args) throws IOException {
		ParserClass.RootDirectory=AppDir;
	}

}
