/*
 * A BmobObject record for a post, holding its content, the SpecialUser author, a browse counter,
 * pin fields, a display flag, a show-own flag, a priority and a pusha type code. The isShowQiYuan
 * and isUnShowQiYuan constants give the two string values for isShow. Fields are private and are
 * reached through the getters and setters.
 */
package com.mirilio.fj.db.entry;

import cn.bmob.v3.BmobObject;

import com.mirilio.fj.user.SpecialUser;

/**
 * 祈愿碑
 */
public class QiYuanEntry extends BmobObject {
    /**
     * Compare isShow with equals against these constants; a null isShow matches neither.
     */
    public static final String isShowQiYuan = "1";
    public static final String isUnShowQiYuan = "0";
    private Integer browseCount;//浏览量
    private String isToTop;//是否置顶
    /**
     * A String, so the start-time format is left to the code that writes and reads it.
     */
    private String toTopStartTime;

    private String isShow;//是否显示,1 显示，0 不显示
    private String isShowMySelf;//是否显示自己的,1 显示自己的，0 不显示自己的
    private Integer proirty;//优先级 越小 优先级越大
    private String pusha;//1推啥  2祈愿碑
    private String content;
    /**
     * Link to the posting user; it stays null until setSpecialUser is called.
     */
    private SpecialUser specialUser;

    public Integer getBrowseCount() {
        return browseCount;
    }

    public void setBrowseCount(Integer browseCount) {
        this.browseCount = browseCount;
    }

    public String getIsToTop() {
        return isToTop;
    }

    public void setIsToTop(String isToTop) {
        this.isToTop = isToTop;
    }

    public String getToTopStartTime() {
        return toTopStartTime;
    }

    public void setToTopStartTime(String toTopStartTime) {
        this.toTopStartTime = toTopStartTime;
    }

    public String getIsShow() {
        return isShow;
    }

    public void setIsShow(String isShow) {
        this.isShow = isShow;
    }

    public String getIsShowMySelf() {
        return isShowMySelf;
    }

    public void setIsShowMySelf(String isShowMySelf) {
        this.isShowMySelf = isShowMySelf;
    }

    public Integer getProirty() {
        return proirty;
    }

    public void setProirty(Integer proirty) {
        this.proirty = proirty;
    }

    public String getPusha() {
        return pusha;
    }

    public void setPusha(String pusha) {
        this.pusha = pusha;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public SpecialUser getSpecialUser() {
        return specialUser;
    }

    public void setSpecialUser(SpecialUser specialUser) {
        this.specialUser = specialUser;
    }
}
