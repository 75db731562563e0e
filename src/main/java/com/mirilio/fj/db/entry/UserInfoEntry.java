/*
 * Plain row for a user's id, names, avatar URL, three spare string slots and update time.
 */
package com.mirilio.fj.db.entry;

public class UserInfoEntry {
	public int userId;
	public String userName;
	public String userNick;
	public String userHeadUrl;
	public String userInfoA;//存图片
	public String userInfoB;//存评论是否表态
	public String userInfoC;//存上次维护时，显示的内容
	public String userInfoUpdateTime;
}
