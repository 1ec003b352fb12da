/*
 * Groups a directory entry with its file entries and a flag. COMPARATOR_FILES puts directories
 * before files and orders each group by name, ignoring case.
 */
package org.welvovan.mangawatchman.items;

import java.util.ArrayList;
import java.util.Comparator;

public class WrapDir {
	public WrapFile dir;
	public ArrayList<WrapFile> files=new ArrayList<WrapFile>();
	public boolean castDetected=false;
	public WrapDir(WrapFile dir){
		this.dir=dir;
	}
	final static Comparator<WrapFile> COMPARATOR_FILES = new Comparator<WrapFile>() {
        public int compare(WrapFile wf1, WrapFile wf2) {
        	if(wf1.isDir()!=wf2.isDir()){
        		return wf1.isDir()?-1:1;
        	}else{
            	return wf1.getName().compareToIgnoreCase(wf2.getName());
        	}
        }
	};
}
