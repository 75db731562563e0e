package com.mirilio.fj.db.entry;

/**
 * 短消息数据表
 *
 */
public class MessageEntry {
    public String messageCode;//短消息验证码
    public String messageTitle;//显示的文字标题
    public String messageIsReward;//显示提醒用户 是否跟这条消息有关 如果有关 在点开文章的时候 需要进行消息提醒
    /**
     * messageId is an int, so an unset id reads as 0.
     */
    public int messageId;//消息文章id
    public String message;//短消息内容
    public String messageUrl;//短消息url
    public String messageType;//消息类型
    public String messageTime;//消息什么时间来到
}
