/*
 * Holds one comment on an article as a Bmob data object. It has only getters and setters, over the
 * comment text, its author, the article it belongs to with a copy of that article's title, a like
 * count and the isShow state.
 */
package com.mirilio.fj.comment.adapter;

import cn.bmob.v3.BmobObject;
import com.mirilio.fj.db.entry.AdEntry;
import com.mirilio.fj.user.SpecialUser;

/**
 * 文章留言. isShow "1" 显示, "0" 含违规词, "2" 未登录发布.
 */
public class AdComment extends BmobObject {
    private String commentContent;
    private SpecialUser specialUser;
    private AdEntry adEntry;//所属文章
    private String articleTitle;
    /**
     * Boxed, so it is null rather than 0 until set, and readers must allow for null.
     */
    private Integer likeCount;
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

    public AdEntry getAdEntry() {
        return adEntry;
    }

    public void setAdEntry(AdEntry adEntry) {
        this.adEntry = adEntry;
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
