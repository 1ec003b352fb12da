/*
 * Holds one page's image link and page value, and derives a file name from the link's last path
 * segment with any query removed; an optional number is prefixed to that name, padded to four
 * digits.
 */
package org.welvovan.mangawatchman.items;

public class PageItem{
	public String image;
	public String page;
	public String name;
	private String add;
	public PageItem(String link, String page, Integer number){
		if (number!=null){
			// The prefix must be set before setLink runs, because setLink builds the name from it.
			add = String.format("%04d", number);
		}
		setLink(link);
		this.page = page;
	}
	public PageItem(String link, String page){
		setLink(link);
		this.page = page;
	}
	public String getLink(){
		if (image==null){
			return "";
		}
		return image;
	}
	public void setLink(String link){
		image=link;
    	int i1=link.lastIndexOf("/")+1;
    	int i2=link.indexOf('?', i1);
    	if (i2<0){
    		i2=link.length();
    	}
    	name=link.substring(i1, i2);
    	if(add!=null&&!add.isEmpty()){
    		name=add+"_"+name;
    	}
	}
}
