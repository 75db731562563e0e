/*
 * Plain holder for one list item's text, image address and archive address.
 */
package com.mirilio.fj.download;

public class DownloadEntry {
	
	public String objectId;	 
	public String descript;
	public String picUrl;
	public String firstTitle;
	public String zipUrl;
	public String downloadCount;
}
