/*
 * Bmob data object for a wallpaper: title, image file, pixel size, the merit cost to use it, view
 * and set counters, and a recommended flag.
 */
package com.mirilio.fj.wallpaper;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobFile;

/**
 * 壁纸. coin 为 0 或以下时免费; recommand "1" 推荐.
 */
public class MyWallpaper extends BmobObject {
    private String title;
    private BmobFile imageThumbnai;//图片
    private int width;
    private int height;
    /**
     * A plain int, so a record with no value reads as 0, which the class rule treats as free.
     */
    private int coin;//所需功德值
    /**
     * Also a plain int, so an unset count reads as 0 and is never null.
     */
    private int browseCount;
    private int setWallpaperCount;//设置次数
    /**
     * String flag; check it with equals("1").
     */
    private String recommand;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public BmobFile getImageThumbnai() {
        return imageThumbnai;
    }

    public void setImageThumbnai(BmobFile imageThumbnai) {
        this.imageThumbnai = imageThumbnai;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getCoin() {
        return coin;
    }

    public void setCoin(int coin) {
        this.coin = coin;
    }

    public int getBrowseCount() {
        return browseCount;
    }

    public void setBrowseCount(int browseCount) {
        this.browseCount = browseCount;
    }

    public int getSetWallpaperCount() {
        return setWallpaperCount;
    }

    public void setSetWallpaperCount(int setWallpaperCount) {
        this.setWallpaperCount = setWallpaperCount;
    }

    public String getRecommand() {
        return recommand;
    }

    public void setRecommand(String recommand) {
        this.recommand = recommand;
    }
}
