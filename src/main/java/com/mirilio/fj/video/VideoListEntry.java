/*
 * Bmob data object for one video in the list: title, link, cover file, counters and display flags,
 * with accessors for some of these fields.
 */
package com.mirilio.fj.video;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobFile;

/**
 * 视频条目. isShow "1" 显示; isUploadComment 为空或 -1 时显示留言数.
 */
public class VideoListEntry extends BmobObject {
    private String title;
    private String url;
    private BmobFile imageUrl;//封面
    private Integer emtfCount;//随喜数
    private Integer shareCount;
    private Integer clickCount;
    /**
     * Boxed Integer, so null is possible; under the class rule, null and -1 both mean the comment
     * count is shown.
     */
    private Integer isUploadComment;
    private String isShow;
    /**
     * String flag like isShow; compare it with equals.
     */
    private String isToTop;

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

    public Integer getEmtfCount() {
        return emtfCount;
    }

    public void setEmtfCount(Integer emtfCount) {
        this.emtfCount = emtfCount;
    }

    public Integer getIsUploadComment() {
        return isUploadComment;
    }

    public void setIsUploadComment(Integer isUploadComment) {
        this.isUploadComment = isUploadComment;
    }
}
