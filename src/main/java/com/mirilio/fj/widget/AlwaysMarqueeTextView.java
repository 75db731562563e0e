/*
 * TextView that reports itself as focused at all times, so a marquee keeps scrolling even when
 * another view holds the real focus.
 */
package com.mirilio.fj.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 始终跑马灯滚动的 TextView(总是视为获得焦点)
 */
public class AlwaysMarqueeTextView extends TextView {

    public AlwaysMarqueeTextView(Context context) {
        super(context);
    }

    public AlwaysMarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isFocused() {
        return true;
    }
}
