/*
 * Holds one goods order as a Bmob backend object, with every field a String that is copied in and
 * out through plain getters and setters. It keeps no logic of its own: saving, querying and
 * updating come from the inherited BmobObject methods. Nothing here checks that the fields are
 * filled, numeric or consistent with each other, so callers own all validation and formatting.
 */
package com.mirilio.fj.order;

import cn.bmob.v3.BmobObject;

/**
 * 结缘订单, 所有字段都是文本; orderState: 1 已提交, 2 已处理, 3 已完成, -1 已取消.
 */
public class Order extends BmobObject {
    /**
     * The order number is a field of its own, apart from the objectId that BmobObject assigns when
     * the row is saved.
     */
    private String orderId;//订单号
    private String goodId;//结缘物品objectId
    private String goodName;
    /**
     * Count, cash and freight are kept as text, so any arithmetic on them must parse them first,
     * and nothing here rejects a value that is not a number.
     */
    private String goodCount;
    private String cash;
    private String freight;//运费
    private String name;//收货人
    private String phone;
    private String address;
    private String remark;//备注
    private String orderAccount;//下单用户名
    /**
     * The state is a free string; this class accepts any value and does not enforce any order of
     * transitions.
     */
    private String orderState;//订单状态

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getGoodId() {
        return goodId;
    }

    public void setGoodId(String goodId) {
        this.goodId = goodId;
    }

    public String getGoodName() {
        return goodName;
    }

    public void setGoodName(String goodName) {
        this.goodName = goodName;
    }

    public String getGoodCount() {
        return goodCount;
    }

    public void setGoodCount(String goodCount) {
        this.goodCount = goodCount;
    }

    public String getCash() {
        return cash;
    }

    public void setCash(String cash) {
        this.cash = cash;
    }

    public String getFreight() {
        return freight;
    }

    public void setFreight(String freight) {
        this.freight = freight;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getOrderAccount() {
        return orderAccount;
    }

    public void setOrderAccount(String orderAccount) {
        this.orderAccount = orderAccount;
    }

    public String getOrderState() {
        return orderState;
    }

    public void setOrderState(String orderState) {
        this.orderState = orderState;
    }
}
