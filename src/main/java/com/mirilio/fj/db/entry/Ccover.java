/*
 * A BmobObject record for a cover item, holding a title, upload date, image file, click URL,
 * priority and click count. It also carries a version code, an update URL, a reward flag, an
 * upload switch and a blacklist string. Its fields are private and are reached through the getters
 * and setters.
 */
package com.mirilio.fj.db.entry;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.datatype.BmobFile;

public class Ccover extends BmobObject {

	private String coverTitle;
	private BmobDate uploadTime;
	private BmobFile image;
	private String coverClickUrl;
	private Integer priority;
	private Integer clickCount;
	private String isReward;
	private String updateUrl;
	private Integer versionCode;
	/**
	 * Kept as a String code rather than a Boolean, so checks must compare against its text values.
	 */
	private String isGongDeXiang;//0-禁止上传，1-普通用户可上传
	/**
	 * A single String, so any list format inside it is up to the code that reads it.
	 */
	private String blackList;//黑名单，不能上传
	public String getBlackList() {
		return blackList;
	}
	public void setBlackList(String blackList) {
		this.blackList = blackList;
	}

	public String getIsGongDeXiang() {
		return isGongDeXiang;
	}
	public void setIsGongDeXiang(String gongDeXiang) {
		isGongDeXiang = gongDeXiang;
	}
	public Integer getVersionCode() {
		return versionCode;
	}
	public void setVersionCode(Integer versionCode) {
		this.versionCode = versionCode;
	}
	public String getUpdateUrl() {
		return updateUrl;
	}
	public void setUpdateUrl(String updateUrl) {
		this.updateUrl = updateUrl;
	}
	public String getIsReward() {
		return isReward;
	}
	public void setIsReward(String isReward) {
		this.isReward = isReward;
	}
	public Integer getClickCount() {
		return clickCount;
	}
	public void setClickCount(Integer clickCount) {
		this.clickCount = clickCount;
	}
	public String getCoverTitle() {
		return coverTitle;
	}
	public void setCoverTitle(String coverTitle) {
		this.coverTitle = coverTitle;
	}
	public String getCoverClickUrl() {
		return coverClickUrl;
	}
	public void setCoverClickUrl(String coverClickUrl) {
		this.coverClickUrl = coverClickUrl;
	}
	public Integer getPriority() {
		return priority;
	}
	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public BmobFile getImage() {
		return image;
	}
	public void setImage(BmobFile image) {
		this.image = image;
	}
	public BmobDate getUploadTime() {
		return uploadTime;
	}
	public void setUploadTime(BmobDate uploadTime) {
		this.uploadTime = uploadTime;
	}


}
