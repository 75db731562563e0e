/*
 * Holds one server-side list entry as a BmobObject subclass: its private fields are the stored
 * columns, filled in by queries in JygListActivity and passed to the web view screen as an intent
 * extra. Flags are kept as strings compared against the constants below, and the click, share and
 * emtf counters are Integer, so they can be null when the server has no value for them.
 */
package com.mirilio.fj.jyg;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobFile;

public class JygListEntry extends BmobObject{
	/**
	 * Values for the isFree flag: "0" means not free and "1" means free.
	 */
	public static final String unfree = "0";
	public static final String isfree = "1";
	/**
	 * Value of isShowSubmit that means the submit control is hidden.
	 */
	public static final String isShowSubmit_No = "0";
	private BmobFile imageUrl;
	private String title;
	// 商品名称
	private String goodName;
	private String url;

	// 是否免费
	private String isFree;
	// 现金
	private String cash;
	// 运费
	private String freight;

	// 是否显示提交
	private String isShowSubmit;

	// 剩余份数
	private String leftCount;
	// 最大领取份数
	private String getMax;
	// 点击计数
	private Integer clickCount;

	/**
	 * JygListActivity raises this and emtfCount with server-side increments rather than through
	 * these setters.
	 */
	private Integer shareCount;
	private Integer emtfCount;
	
	public String getIsShowSubmit() {
		return isShowSubmit;
	}

	public void setIsShowSubmit(String isShowSubmit) {
		this.isShowSubmit = isShowSubmit;
	}

	public String getIsFree() {
		return isFree;
	}

	public void setIsFree(String isFree) {
		this.isFree = isFree;
	}

	public String getGoodName() {
		return goodName;
	}

	public void setGoodName(String goodName) {
		this.goodName = goodName;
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

	public String getGetMax() {
		return getMax;
	}

	public void setGetMax(String getMax) {
		this.getMax = getMax;
	}

	public String getLeftCount() {
		return leftCount;
	}

	public void setLeftCount(String leftCount) {
		this.leftCount = leftCount;
	}

	public Integer getShareCount() {
		return shareCount;
	}

	public void setShareCount(Integer shareCount) {
		this.shareCount = shareCount;
	}

	public Integer getEmtfCount() {
		return emtfCount;
	}

	public void setEmtfCount(Integer emtfCount) {
		this.emtfCount = emtfCount;
	}

	public Integer getClickCount() {
		return clickCount;
	}

	public void setClickCount(Integer clickCount) {
		this.clickCount = clickCount;
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}


	public BmobFile getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(BmobFile imageUrl) {
		this.imageUrl = imageUrl;
	}
	
}
