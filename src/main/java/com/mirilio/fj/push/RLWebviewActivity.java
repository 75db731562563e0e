/*
 * Shows a web page in an in-app WebView: the "url" extra if one is given, or else a bundled asset
 * page, and an optional "title" extra replaces the title bar text. Links open in the same WebView,
 * the back key steps back through its history before leaving the screen, and the WebView is
 * destroyed along with the activity.
 */
package com.mirilio.fj.push;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mirilio.fj.BaseActivity;
import com.mirilio.fj.R;

/**
 * 佛教日历：显示传入的 url，未传入时显示本地日历页
 */
public class RLWebviewActivity extends BaseActivity {

    private static final String localCalendarUrl = "file:///android_asset/rl_calendar.html";

    private WebView web;
    private View progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rlwebview);
        init();

        String title = getIntent().getStringExtra("title");
        // An empty or missing title leaves the layout's own title text in place.
        if (!TextUtils.isEmpty(title)) {
            ((TextView) findViewById(R.id.titleText)).setText(title);
        }

        progressBar = findViewById(R.id.progress);
        web = (WebView) findViewById(R.id.web);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link here and returning true keeps navigation inside this WebView,
                // so the back key has history to go through.
                view.loadUrl(url);
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar stays visible until loading reaches 100, and it shows again when a new
                // page starts.
                progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }
        });

        String url = getIntent().getStringExtra("url");
        web.loadUrl(TextUtils.isEmpty(url) ? localCalendarUrl : url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && web.canGoBack()) {
            web.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy(), while the activity still owns it.
        web.destroy();
        super.onDestroy();
    }
}
