/*
 * Bmob data object for one comment on a video, holding its text, author, title, like count and
 * visibility flag, plus a link to the video it belongs to. The accessors only pass the fields
 * through.
 */
package com.mirilio.fj.video;

import cn.bmob.v3.BmobObject;
import com.mirilio.fj.user.SpecialUser;

/**
 * 视频留言. isShow "1" 显示, "0" 含违规词, "2" 未登录发布.
 */
public class VideoComment extends BmobObject {
    private String commentContent;
    private SpecialUser specialUser;
    private VideoListEntry videoListEntry;//所属视频
    private String articleTitle;
    /**
     * Boxed Integer, so it is null when never set; callers must check before unboxing.
     */
    private Integer likeCount;
    /**
     * Kept as a String flag, so compare it with equals("1") and the like, not as a number.
     */
    private String isShow;

    public String getCommentContent() {
        return commentContent;
    }

    public void setCommentContent(String commentContent) {
        this.commentContent = commentContent;
    }

    public SpecialUser getSpecialUser() {
        return specialUser;
    }

    public void setSpecialUser(SpecialUser specialUser) {
        this.specialUser = specialUser;
    }

    public VideoListEntry getVideoListEntry() {
        return videoListEntry;
    }

    public void setVideoListEntry(VideoListEntry videoListEntry) {
        this.videoListEntry = videoListEntry;
    }

    public String getArticleTitle() {
        return articleTitle;
    }

    public void setArticleTitle(String articleTitle) {
        this.articleTitle = articleTitle;
    }

    public Integer getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(Integer likeCount) {
        this.likeCount = likeCount;
    }

    public String getIsShow() {
        return isShow;
    }

    public void setIsShow(String isShow) {
        this.isShow = isShow;
    }
}
