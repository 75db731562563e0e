/*
 * A BmobObject record for one coin payment, holding a payType code, the install id, a phone
 * number, the paying SpecialUser and the coin amount. The payType constants give the allowed codes
 * as strings. Private fields are reached through the getters and setters.
 */
package com.mirilio.fj.db.entry;

import cn.bmob.v3.BmobObject;

import com.mirilio.fj.user.SpecialUser;

/**
 * 支付记录
 */
public class CoinPayEntry extends BmobObject {
    public static final String payType_GY="1";
    public static final String payType_YY="2";
    public static final String payType_ZD="3";
    public static final String payType_BZ="4";
    public static final String payType_XZ="5";//消耗
    public static final String payType_WDZD="6";//我的账单
    /**
     * Expected to hold one of the payType constants above; because it is a String, compare it with
     * equals.
     */
    private String payType;
    private String installId;
    private String phone;
    private SpecialUser specialUser;
    /**
     * An Integer wrapper, so it is null until set, and unboxing it before then throws.
     */
    private Integer coinPay;  //支付金币

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public String getInstallId() {
        return installId;
    }

    public void setInstallId(String installId) {
        this.installId = installId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public SpecialUser getSpecialUser() {
        return specialUser;
    }

    public void setSpecialUser(SpecialUser specialUser) {
        this.specialUser = specialUser;
    }

    public Integer getCoinPay() {
        return coinPay;
    }

    public void setCoinPay(Integer coinPay) {
        this.coinPay = coinPay;
    }
}
