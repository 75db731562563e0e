/*
 * Handles a web page's request to show its video full screen. The activity passes in its normal
 * content view, an empty container for the video and an optional loading view. onShowCustomView
 * hides the content and places the page's video view in the container; onHideCustomView reverses
 * this and notifies the WebView through the saved callback. isVideoFullscreen, mCustomView and
 * mCustomViewCallback hold the state between those two calls, and the optional
 * ToggledFullscreenCallback reports each switch to the activity.
 */
package com.mirilio.fj.video;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * 网页视频全屏: onShowCustomView 把视频 View 放进 videoLayout 并隐藏页面, onHideCustomView 还原.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private View activityNonVideoView;
    private ViewGroup activityVideoView;
    /**
     * Returned from getVideoLoadingProgressView; when it is null, the platform default is used.
     */
    private View loadingView;

    /**
     * True between a show and its matching hide; it keeps each of the two methods from running
     * twice in a row.
     */
    private boolean isVideoFullscreen = false;
    private View mCustomView;
    private CustomViewCallback mCustomViewCallback;
    private ToggledFullscreenCallback toggledFullscreenCallback;

    public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView,
                                       View loadingView, VideoEnabledWebView webView) {
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
        this.loadingView = loadingView;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        this.toggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (isVideoFullscreen) {
            // 已在全屏中, 新的视频 View 直接放弃
            callback.onCustomViewHidden();
            return;
        }
        isVideoFullscreen = true;
        mCustomView = view;
        mCustomViewCallback = callback;
        activityNonVideoView.setVisibility(View.INVISIBLE);
        // Added with MATCH_PARENT in both directions, so the video fills the container.
        activityVideoView.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activityVideoView.setVisibility(View.VISIBLE);
        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // This older overload ignores requestedOrientation and shares the same logic.
        onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        if (!isVideoFullscreen) {
            return;
        }
        isVideoFullscreen = false;
        activityVideoView.setVisibility(View.INVISIBLE);
        // Order of steps: the container is hidden and emptied, the content is shown again, and
        // then the WebView is told through onCustomViewHidden.
        activityVideoView.removeView(mCustomView);
        activityNonVideoView.setVisibility(View.VISIBLE);
        if (mCustomViewCallback != null) {
            mCustomViewCallback.onCustomViewHidden();
        }
        // Cleared so the next show starts fresh and the old view is not kept.
        mCustomView = null;
        mCustomViewCallback = null;
        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        return loadingView != null ? loadingView : super.getVideoLoadingProgressView();
    }
}
