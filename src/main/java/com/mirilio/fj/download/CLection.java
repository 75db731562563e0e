/*
 * A BmobObject record for a downloadable item, holding a title, download count, description, a
 * cover file, a zip file, an upload date and a display flag. Private fields are reached through
 * the getters and setters.
 */
package com.mirilio.fj.download;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.datatype.BmobFile;

public class CLection extends BmobObject {
    private String firstTitle;
    /**
     * Kept as a String, so raising the count means parsing it, adding to it and writing it back.
     */
    private String downloadCount;//下载次数
    private String descript;//介绍
    private BmobFile pic;//封面资源
    private BmobFile zip;//资源压缩包
    private BmobDate uploadTime;
    /**
     * A String code rather than a Boolean, so filters must compare text values.
     */
    private String isShow;//是否展示1-展示,0-不展示

    public String getIsShow() {
        return isShow;
    }

    public void setIsShow(String isShow) {
        this.isShow = isShow;
    }

    public BmobFile getZip() {
        return zip;
    }

    public void setZip(BmobFile zip) {
        this.zip = zip;
    }


    public String getFirstTitle() {
        return firstTitle;
    }

    public void setFirstTitle(String firstTitle) {
        this.firstTitle = firstTitle;
    }

    public String getDownloadCount() {
        return downloadCount;
    }

    public void setDownloadCount(String downloadCount) {
        this.downloadCount = downloadCount;
    }

    public String getDescript() {
        return descript;
    }

    public void setDescript(String descript) {
        this.descript = descript;
    }

    public BmobFile getPic() {
        return pic;
    }

    public void setPic(BmobFile pic) {
        this.pic = pic;
    }

    public BmobDate getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(BmobDate uploadTime) {
        this.uploadTime = uploadTime;
    }
}
