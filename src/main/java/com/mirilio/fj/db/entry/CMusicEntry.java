package com.mirilio.fj.db.entry;

/**
 * A plain class, not a BmobObject; downloadCount and isExistLrc are kept as strings.
 */
public class CMusicEntry {
    public String objectId;
    public String descript;//介绍
    public String musicFileName;//zip包内文件名
    public String lrcFileName;//lrc歌词文件名
    public String zipUrl;//zip地址
    public String lrcUrl;//online lrc文件名
    public String isExistLrc;//是否有online歌词
    public String downloadCount;//下载次数
    public String firstTitle;//标题
}
