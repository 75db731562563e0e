/*
 * Holds one import record for the Bmob backend: the importing user's name and the semicolon-joined
 * summary of imported songs.
 */
package com.mirilio.fj.play.entry;

import cn.bmob.v3.BmobObject;

public class ImportMusic extends BmobObject{
	
	private String importUserName;
	private String musicInfo;

	public String getMusicInfo() {
		return musicInfo;
	}

	public void setMusicInfo(String musicInfo) {
		this.musicInfo = musicInfo;
	}

	public String getUserName() {
		return importUserName;
	}

	public void setUserName(String importUserName) {
		this.importUserName = importUserName;
	}
}
