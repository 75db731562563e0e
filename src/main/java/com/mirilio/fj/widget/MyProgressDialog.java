/*
 * Shows a titleless dialog with an optional title, a horizontal progress bar and an optional
 * button, all put together by Builder.create(). The bar exists only on dialogs made by create(),
 * which stores it in the dialog's field. setMax and updateProgressBar then drive it from outside.
 */
package com.mirilio.fj.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 下载进度对话框:标题、水平进度条、取消按钮
 */
public class MyProgressDialog extends Dialog {
    /**
     * Assigned only in Builder.create. On a dialog made with the constructor alone it stays null,
     * so setMax and updateProgressBar work only on created dialogs.
     */
    private ProgressBar progressBar;

    public MyProgressDialog(Context context) {
        super(context);
    }

    /**
     * Progress is measured against this value. With max 200, a progress of 50 fills a quarter of
     * the bar, and ProgressBar clamps values outside 0 to max.
     */
    public void setMax(int max) {
        progressBar.setMax(max);
    }

    public void updateProgressBar(int progress) {
        progressBar.setProgress(progress);
    }

    public static class Builder {
        private Context context;
        private String title;
        private String negativeText;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * A null text leaves the whole button row out. A null listener gives a button that does
         * nothing.
         */
        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public MyProgressDialog create() {
            final MyProgressDialog dialog = new MyProgressDialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(pad, pad, pad, pad / 2);
            if (title != null) {
                TextView titleView = new TextView(context);
                titleView.setText(title);
                titleView.setTextSize(18);
                titleView.setTypeface(Typeface.DEFAULT_BOLD);
                root.addView(titleView);
            }
            // Passing the horizontal style attribute draws the bar as a filling strip instead of
            // the default spinner. The nested Builder can write the dialog's private field
            // directly.
            dialog.progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            dialog.progressBar.setPadding(0, pad, 0, pad);
            root.addView(dialog.progressBar, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            if (negativeText != null) {
                LinearLayout buttons = new LinearLayout(context);
                buttons.setGravity(Gravity.RIGHT);
                Button button = new Button(context);
                button.setText(negativeText);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only reports BUTTON_NEGATIVE together with the dialog. Closing the
                        // dialog is left to the listener.
                        if (negativeListener != null) {
                            negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    }
                });
                buttons.addView(button);
                root.addView(buttons);
            }
            dialog.setContentView(root);
            return dialog;
        }
    }
}
