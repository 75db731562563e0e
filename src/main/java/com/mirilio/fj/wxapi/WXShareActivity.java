/*
 * Shares a title, text and link through the system share chooser. Both share base classes call
 * startShareChooser, which joins the non-empty parts into one plain-text message.
 */
package com.mirilio.fj.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.mirilio.fj.BaseActivity;

/**
 * 带分享功能的Activity基类。微信分享在此不可用，交给系统的分享选择框(ACTION_SEND)。
 */
public class WXShareActivity extends BaseActivity {

    /**
     * @param isMusic 是否为梵音分享(系统文本分享不区分，链接照样带上)
     */
    public void openShare(String title, String content, String url, boolean isMusic) {
        startShareChooser(this, title, content, url);
    }

    /** 拼出 "title\ncontent\nurl"(空的部分略去)并打开系统分享选择框 */
    static void startShareChooser(Activity activity, String title, String content, String url) {
        StringBuilder text = new StringBuilder();
        // Empty or null parts are skipped, and newlines go only between kept parts: title "T",
        // empty content and url "U" give "T\nU", with no leading or doubled break.
        for (String part : new String[]{title, content, url}) {
            if (!TextUtils.isEmpty(part)) {
                if (text.length() > 0) {
                    text.append("\n");
                }
                text.append(part);
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The subject is set only when there is a title, while the body is always sent, even as an
        // empty string when all three parts are empty.
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        activity.startActivity(Intent.createChooser(intent, "分享到"));
    }
}
