/*
 * A BmobObject record for a community post, holding the author, text, a string path for attached
 * files, click, like and comment counters, a visibility flag and pin fields. AnswerComment points
 * back to it through its postId field. Every field is public and also has a getter and setter, so
 * both routes change the same value. The counters are Integer wrappers, so they stay null until
 * set.
 */
package com.mirilio.fj.db.entry;

import cn.bmob.v3.BmobObject;

import com.mirilio.fj.user.SpecialUser;

public class AnswerCommunity extends BmobObject {
    public SpecialUser author;
    public String content;
    public String fileListPath;
    public Integer adClickCount;
    public Integer likes;
    public Boolean isShow;
    public Integer commentCount;
    public String isTop;
    /**
     * Stored as a String, so the time format is left to whatever code writes and reads it.
     */
    public String toTopStartTime;

    public String getFileListPath() {
        return fileListPath;
    }

    public void setFileListPath(String fileListPath) {
        this.fileListPath = fileListPath;
    }

    public SpecialUser getAuthor() {
        return author;
    }

    public void setAuthor(SpecialUser author) {
        this.author = author;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Integer getAdClickCount() {
        return adClickCount;
    }

    public void setAdClickCount(Integer adClickCount) {
        this.adClickCount = adClickCount;
    }

    public Integer getLikes() {
        return likes;
    }

    public void setLikes(Integer likes) {
        this.likes = likes;
    }

    public Boolean getShow() {
        return isShow;
    }

    public void setShow(Boolean show) {
        isShow = show;
    }

    public Integer getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(Integer commentCount) {
        this.commentCount = commentCount;
    }

    public String getIsTop() {
        return isTop;
    }

    public void setIsTop(String isTop) {
        this.isTop = isTop;
    }

    public String getToTopStartTime() {
        return toTopStartTime;
    }

    public void setToTopStartTime(String toTopStartTime) {
        this.toTopStartTime = toTopStartTime;
    }
}
