package com.mirilio.fj.db.entry;

/**
 * Fj数据表
 *
 */
public class FjEntry {
    public int jingId;//和Category-Fj映射表对应的jingId
    public String name;//标题
    public String remark;//备注
    public String url;//精品文章的url
    /**
     * isRead and isCollection are strings, so test them with equals against 0 and 1.
     */
    public String isRead;//是否读过这篇精品文章,0表示未读
    public String isCollection;//是否收藏这篇精品文章,1表示已收藏
    public String categoryName;//这篇文章属于什么菜单
    public String articleType;//频道中的文章类型
    public int scrollPosition;//滚动位置，用于记住上次阅读位置
    public String author;
}
