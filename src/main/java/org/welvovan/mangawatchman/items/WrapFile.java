/*
 * Wraps a File with an optional display name that overrides the file's own name. Most accessors
 * return an empty string, zero or null when no file is set.
 */
package org.welvovan.mangawatchman.items;

import java.io.File;

public class WrapFile {
	private File file;
	private String name;
	public WrapFile(File file){
		this.file=file;
	}
	public void setName(String value){
		name=value;
	}
	/**
	 * A name given through setName takes priority over the file's own name.
	 */
	public String getName(){
		if(name!=null) return name;
		if(file!=null) return file.getName();
		return "";
	}
	public String getFileLink(){
		if(file!=null) return file.getAbsolutePath();
		return "";
	}
	public String getFileName(){
		if(file!=null) return file.getAbsolutePath();
		return "";
	}
	public long getSize(){
		if(file!=null) return file.length();
		return 0;
	}
	public boolean isDir(){
		return file.isDirectory();
	}
	public String getParent(){
		return file.getParent();
	}
	public Object getObject(){
		if(file!=null) return file;
		return null;
	}
	@Override
	public String toString(){
		return getName();
	}
}
