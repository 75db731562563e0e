/*
 * Holds one user's permission record as a Bmob data object, with a userName and getters and
 * setters only.
 */
package com.mirilio.fj.confession;

import cn.bmob.v3.BmobObject;

/**
 * 用户权限: uploadAuthority 发言权限(空或"1"可直接显示), reward 待领取功德值, donation "YES" 表示已随喜.
 */
public class UserAuthority extends BmobObject {
    private String userName;
    private String uploadAuthority;//发言权限
    /**
     * A string rather than a number, so it must be parsed before any arithmetic on the merit
     * value.
     */
    private String reward;//奖励功德值
    private String donation;
    private String remark;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUploadAuthority() {
        return uploadAuthority;
    }

    public void setUploadAuthority(String uploadAuthority) {
        this.uploadAuthority = uploadAuthority;
    }

    public String getReward() {
        return reward;
    }

    public void setReward(String reward) {
        this.reward = reward;
    }

    public String getDonation() {
        return donation;
    }

    public void setDonation(String donation) {
        this.donation = donation;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
