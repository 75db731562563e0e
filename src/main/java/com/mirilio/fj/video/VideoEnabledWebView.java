/*
 * WebView subclass that adds only the three standard constructors, so it can be built in code or
 * inflated from XML; VideoEnabledWebChromeClient handles its full-screen video.
 */
package com.mirilio.fj.video;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 可全屏播放网页视频的 WebView, 全屏切换由 VideoEnabledWebChromeClient 完成.
 */
public class VideoEnabledWebView extends WebView {

    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
