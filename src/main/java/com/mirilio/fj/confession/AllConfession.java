/*
 * Holds one confession or vow post as a Bmob data object, with getters and setters only; no field
 * is checked or converted here. Flags such as isShow, isToTop and isReward are strings compared
 * against codes like "1". Counts such as toTopCoin and browseCount are boxed Integers that stay
 * null until set.
 */
package com.mirilio.fj.confession;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobFile;

/**
 * 忏悔/发愿. isShow "1" 显示, "0" 审核未通过; webUrl 非空时是一篇网页文章.
 */
public class AllConfession extends BmobObject {
    private String title;
    private String des;//内容
    private String nickName;
    private String userName;
    private String gender;
    private String pusha;//菩萨名
    private String isShow;
    private String isToTop;//"1" 置顶
    /**
     * Kept as a string of milliseconds, so it must be parsed to a long before any time arithmetic.
     */
    private String toTopStartTime;//置顶开始时间(毫秒)
    private Integer toTopCoin;//置顶花费功德
    private Integer browseCount;//随喜数
    private String webUrl;
    private String isReward;//"1" 显示赞赏
    /**
     * Image attached to the post, held as a BmobFile reference; it is null until set.
     */
    private BmobFile imageBmobFile;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDes() {
        return des;
    }

    public void setDes(String des) {
        this.des = des;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getPusha() {
        return pusha;
    }

    public void setPusha(String pusha) {
        this.pusha = pusha;
    }

    public String getIsShow() {
        return isShow;
    }

    public void setIsShow(String isShow) {
        this.isShow = isShow;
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

    public Integer getToTopCoin() {
        return toTopCoin;
    }

    public void setToTopCoin(Integer toTopCoin) {
        this.toTopCoin = toTopCoin;
    }

    public Integer getBrowseCount() {
        return browseCount;
    }

    public void setBrowseCount(Integer browseCount) {
        this.browseCount = browseCount;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public String getIsReward() {
        return isReward;
    }

    public void setIsReward(String isReward) {
        this.isReward = isReward;
    }

    public BmobFile getImageBmobFile() {
        return imageBmobFile;
    }

    public void setImageBmobFile(BmobFile imageBmobFile) {
        this.imageBmobFile = imageBmobFile;
    }
}
