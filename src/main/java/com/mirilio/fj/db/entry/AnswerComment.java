/*
 * A BmobObject record for one comment on a community post. It links the commenting SpecialUser and
 * the AnswerCommunity post it belongs to, and holds the text, a like count and a visibility flag.
 * The public fields are also exposed through plain getters and setters.
 */
package com.mirilio.fj.db.entry;

import cn.bmob.v3.BmobObject;

import com.mirilio.fj.user.SpecialUser;

/**
 * 帖子评论
 *
 */
public class AnswerComment extends BmobObject {
    public SpecialUser author;
    public AnswerCommunity postId;
    public String content;
    public Integer commentLikes;
    public Boolean isShow;

    public SpecialUser getAuthor() {
        return author;
    }

    public void setAuthor(SpecialUser author) {
        this.author = author;
    }

    public AnswerCommunity getPostId() {
        return postId;
    }

    public void setPostId(AnswerCommunity postId) {
        this.postId = postId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Integer getCommentLikes() {
        return commentLikes;
    }

    public void setCommentLikes(Integer commentLikes) {
        this.commentLikes = commentLikes;
    }

    /**
     * Named getShow and setShow rather than getIsShow, so bean-style accessors see the property as
     * show.
     */
    public Boolean getShow() {
        return isShow;
    }

    public void setShow(Boolean show) {
        isShow = show;
    }
}
