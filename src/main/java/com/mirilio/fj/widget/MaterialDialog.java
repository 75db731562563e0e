/*
 * Wraps a plain Dialog whose title, message and two buttons are built once in the constructor,
 * then changed through chained setters. One instance can therefore be shown, dismissed and shown
 * again with new text. Buttons stay hidden until given non-empty text, and their listeners receive
 * the clicked View rather than the dialog.
 */
package com.mirilio.fj.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 提示对话框:标题、内容和两个按钮,可重复使用;按钮点击只回调监听,由调用方 dismiss
 */
public class MaterialDialog {
    private Dialog mDialog;
    private TextView mTitle;
    private TextView mMessage;
    private Button mPositive;
    private Button mNegative;

    public MaterialDialog(Context context) {
        // 20 dp in pixels. At density 1.5 this is 30, and half of it (15) is used for the bottom
        // padding and the message's vertical padding.
        int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad / 2);
        mTitle = new TextView(context);
        mTitle.setTextSize(18);
        mTitle.setTypeface(Typeface.DEFAULT_BOLD);
        mMessage = new TextView(context);
        mMessage.setTextSize(15);
        mMessage.setPadding(0, pad / 2, 0, pad / 2);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.RIGHT);
        mPositive = new Button(context);
        mNegative = new Button(context);
        buttons.addView(mPositive);
        buttons.addView(mNegative);
        root.addView(mTitle);
        root.addView(mMessage);
        root.addView(buttons);
        mDialog = new Dialog(context);
        // Must precede setContentView, because window features are fixed once content is set.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(root);
        // Starts with both buttons hidden and without listeners, so a dialog that never sets them
        // shows no blank buttons.
        setPositiveButton(null, null);
        setNegativeButton(null, null);
    }

    public MaterialDialog setTitle(CharSequence title) {
        mTitle.setText(title);
        // Null or empty text hides the title row rather than leaving a blank line. The message has
        // no such check.
        mTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        return this;
    }

    public MaterialDialog setMessage(CharSequence message) {
        mMessage.setText(message);
        return this;
    }

    public MaterialDialog setCanceledOnTouchOutside(boolean cancel) {
        mDialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    /** text 为空时隐藏该按钮 */
    public MaterialDialog setPositiveButton(String text, View.OnClickListener listener) {
        setButton(mPositive, text, listener);
        return this;
    }

    public MaterialDialog setNegativeButton(String text, View.OnClickListener listener) {
        setButton(mNegative, text, listener);
        return this;
    }

    /**
     * Empty text hides the button. The new listener replaces any earlier one, even when it is
     * null.
     */
    private void setButton(Button button, String text, View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        button.setOnClickListener(listener);
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
