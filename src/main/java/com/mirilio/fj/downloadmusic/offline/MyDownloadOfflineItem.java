/*
 * Holds one entry of the offline download queue: song metadata strings read by the list and by
 * insertDownloadItem, plus download state written by the FileDownloader callbacks. Only the nine
 * strings cross a Parcel, and writeToParcel and the Parcel constructor must keep the same order.
 * After unparcelling, totalBytes, soFarBytes, isFinished and taskId come back as 0, 0, false and
 * 0.
 */
package com.mirilio.fj.downloadmusic.offline;

import android.os.Parcel;
import android.os.Parcelable;

public class MyDownloadOfflineItem implements Parcelable {

    public String objectId;
    public String picUrl;// 图片URL
    public String firstTitle;
    public String musicFileName;
    public String zipUrl;
    public String lrcFileName;
    public String lrcUrl;
    public String downloadCount;
    public String musicTime;
    /**
     * Both byte counts are int and go straight into ProgressBar.setMax and setProgress. A
     * soFarBytes of -1 marks a canceled, paused or failed download.
     */
    public int totalBytes;
    public int soFarBytes;
    /**
     * Set once the task completes, is paused or fails, or when the row's cancel button is pressed.
     */
    public boolean isFinished;
    /**
     * FileDownloader task id assigned in startAll; the callbacks match entries by it.
     */
    public int taskId;

    public MyDownloadOfflineItem(){

    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getFirstTitle() {
        return firstTitle;
    }

    public void setFirstTitle(String firstTitle) {
        this.firstTitle = firstTitle;
    }

    public String getMusicFileName() {
        return musicFileName;
    }

    public void setMusicFileName(String musicFileName) {
        this.musicFileName = musicFileName;
    }

    public String getZipUrl() {
        return zipUrl;
    }

    public void setZipUrl(String zipUrl) {
        this.zipUrl = zipUrl;
    }

    public String getLrcFileName() {
        return lrcFileName;
    }

    public void setLrcFileName(String lrcFileName) {
        this.lrcFileName = lrcFileName;
    }

    public String getLrcUrl() {
        return lrcUrl;
    }

    public void setLrcUrl(String lrcUrl) {
        this.lrcUrl = lrcUrl;
    }

    public String getDownloadCount() {
        return downloadCount;
    }

    public void setDownloadCount(String downloadCount) {
        this.downloadCount = downloadCount;
    }

    public String getMusicTime() {
        return musicTime;
    }

    public void setMusicTime(String musicTime) {
        this.musicTime = musicTime;
    }

    public int getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(int totalBytes) {
        this.totalBytes = totalBytes;
    }

    public int getSoFarBytes() {
        return soFarBytes;
    }

    public void setSoFarBytes(int soFarBytes) {
        this.soFarBytes = soFarBytes;
    }

    public boolean isFinished() {
        return isFinished;
    }

    public void setFinished(boolean finished) {
        isFinished = finished;
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the reads in the Parcel constructor; the progress fields are
        // left out.
        out.writeString(objectId);
        out.writeString(picUrl);
        out.writeString(firstTitle);
        out.writeString(musicFileName);
        out.writeString(zipUrl);
        out.writeString(lrcFileName);
        out.writeString(lrcUrl);
        out.writeString(downloadCount);
        out.writeString(musicTime);
    }

    /**
     * Android uses CREATOR to rebuild items, and arrays of them, from a Parcel.
     */
    public static final Parcelable.Creator<MyDownloadOfflineItem> CREATOR = new Parcelable.Creator<MyDownloadOfflineItem>() {

        @Override
        public MyDownloadOfflineItem[] newArray(int size) {
            return new MyDownloadOfflineItem[size];
        }

        @Override
        public MyDownloadOfflineItem createFromParcel(Parcel in) {
            return new MyDownloadOfflineItem(in);
        }
    };

    public MyDownloadOfflineItem(Parcel in) {
        objectId = in.readString();
        picUrl = in.readString();
        firstTitle = in.readString();
        musicFileName = in.readString();
        zipUrl = in.readString();
        lrcFileName = in.readString();
        lrcUrl = in.readString();
        downloadCount = in.readString();
        musicTime = in.readString();
    }
}
