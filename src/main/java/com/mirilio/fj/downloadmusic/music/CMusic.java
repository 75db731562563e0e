/*
 * Bmob cloud record for one song. It holds a description, a picture, lyric and zip files, an
 * upload time, a title, a download count and a duration. Each value is read and written through a
 * plain getter and setter, with no checks or conversion.
 */
package com.mirilio.fj.downloadmusic.music;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.datatype.BmobFile;

public class CMusic extends BmobObject{
	
	private String descript;//描述
	private BmobFile pic;//图片
	private BmobFile lrc;//lrc文件
	private BmobFile zip;//zip文件
	/**
	 * Kept in Bmob's own date type rather than a Java date.
	 */
	private BmobDate uploadTime;//上传时间
	private String firstTitle; 
	/**
	 * Stored as text rather than as a number.
	 */
	private String downloadCount;
	private String musicTime;//歌曲时长
	
	
	public String getMusicTime() {
		return musicTime;
	}
	public void setMusicTime(String musicTime) {
		this.musicTime = musicTime;
	}
	public BmobFile getLrc() {
		return lrc;
	}
	public void setLrc(BmobFile lrc) {
		this.lrc = lrc;
	}
	public BmobFile getZip() {
		return zip;
	}
	public void setZip(BmobFile zip) {
		this.zip = zip;
	}
	public String getFirstTitle() {
		return firstTitle;
	}
	public void setFirstTitle(String firstTitle) {
		this.firstTitle = firstTitle;
	}
	public String getDownloadCount() {
		return downloadCount;
	}
	public void setDownloadCount(String downloadCount) {
		this.downloadCount = downloadCount;
	}
	/**
	 * The accessors for descript carry a different name than the field itself.
	 */
	public String getDescriptString() {
		return descript;
	}
	public void setDescriptString(String descript) {
		this.descript = descript;
	}
	public BmobFile getPic() {
		return pic;
	}
	public void setPic(BmobFile pic) {
		this.pic = pic;
	}
	public BmobDate getUploadTime() {
		return uploadTime;
	}
	public void setUploadTime(BmobDate uploadTime) {
		this.uploadTime = uploadTime;
	}
	
	
}
