/*
 * Extends BmobUser with profile, state and counter fields that the app reads and writes through
 * plain getters and setters. No method holds logic or checks its input, so any value, null
 * included, is stored exactly as given. Yes/no style flags are kept as strings and are meant to be
 * compared against the paired string constants declared beside them.
 */
package com.mirilio.fj.user;

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobFile;

public class SpecialUser extends BmobUser {

    /**
     * 用户头像相关
     */
    private BmobFile headIcon;

    /**
     * 昵称
     */
    private String nick;

    /**
     * 设备id
     */
    private String installId;

    /**
     * 用户状态
     */
    public static final String userState_normal = "1";
    public static final String userState_exception = "0";
    /**
     * Holds one of the userState_ constants, "1" for normal or "0" for exception. Compare with
     * equals, never ==, because the setter also accepts null or any other string.
     */
    private String userState;

    /**
     * 捐赠人数
     */
    private String donationCount;
    
    /**
     * 捐赠金额
     */
    private String donation;
    
    /**
     * 积分
     */
    private String coin;
    
    /**
     * 活跃度
     */
    private Integer activiNum;

    /**
     * 是否已经注册环信
     */
    public static final String registerHX_error = "0";
    public static final String registerHX_success = "1";
    /**
     * Takes registerHX_success ("1") or registerHX_error ("0") as a string. It stays null until
     * something sets it.
     */
    private String registerHX;

    /**
     * Kept apart from headIcon; nothing in this class derives one from the other, so each must be
     * set on its own.
     */
    private String headIconUrl;

    public static final int userLastLen = 4;


    /**
     * Boxed Integer, so it may be null; unboxing a null into an int throws NullPointerException.
     */
    public Integer getActiviNum() {
        return activiNum;
    }

    public void setActiviNum(Integer activiNum) {
        this.activiNum = activiNum;
    }

    public String getInstallId() {
        return installId;
    }

    public void setInstallId(String installId) {
        this.installId = installId;
    }

    public String getHeadIconUrl() {
        return headIconUrl;
    }

    public void setHeadIconUrl(String headIconUrl) {
        this.headIconUrl = headIconUrl;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public BmobFile getHeadIcon() {
        return headIcon;
    }

    public void setHeadIcon(BmobFile headIcon) {
        this.headIcon = headIcon;
    }

    public String getRegisterHX() {
        return registerHX;
    }

    public void setRegisterHX(String registerHX) {
        this.registerHX = registerHX;
    }

    public String getUserState() {
        return userState;
    }

    public void setUserState(String userState) {
        this.userState = userState;
    }

    public String getDonationCount() {
        return donationCount;
    }

    public void setDonationCount(String donationCount) {
        this.donationCount = donationCount;
    }

    public String getDonation() {
        return donation;
    }

    public void setDonation(String donation) {
        this.donation = donation;
    }

    public String getCoin() {
        return coin;
    }

    public void setCoin(String coin) {
        this.coin = coin;
    }

}
