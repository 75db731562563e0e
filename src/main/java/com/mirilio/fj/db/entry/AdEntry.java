/*
 * A Bmob-backed record for an article, holding display flags, counters, an image with its URL and
 * a click URL. All fields are public and have no accessors, so callers read and write them
 * directly.
 */
package com.mirilio.fj.db.entry;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobFile;

public class AdEntry extends BmobObject {
	public static final String isShowNoN ="3";//3不展示
	public static final String isShowBoWen ="2";//2呕心诗展示
	public static final String isShowBanner ="1";//1banner展示

	public String isTop;//是否置顶
	public String articleType;//1搏文，2常识，3一日禅，
	public Integer adClickCount;//帖子点击量
	public Integer likeCount;//点赞数
	public Integer shareCount;//分享数
	public String createdTime;//创建时间
	public BmobFile adImage;//图片
	public String adImageUrl;//图片url
	public String adClickUrl;//服务器的点击url
	public String adTitle;//普通标题
	public String isReward;//打赏
	public Integer isUploadComment;//是否允许上传评论0-否，1-是
	/**
	 * Holds one of the isShow string codes above, so compare it with equals, not ==.
	 */
	public String isShow;//是否在呕心诗展示,1banner展示，2呕心诗展示，3不展示
	public static final String articleType_BoWen ="1";
	public static final String articleType_YiRiChan ="3";
	public static final String articleType_ChangShi ="2";
	public String id;
}
