/*
 * Shows one JygListEntry's web page in a WebView and lets the user share it or ask for it.
 * onCreate reads the entry from the intent extra "jygEntry", sets up the WebView through
 * initWebview and loads the entry's URL. WClient shows or hides the progress view as pages load;
 * on a load error it posts a delayed message, which mHandler turns into a toast and a close. The
 * request button checks the network, the remaining count and the login, then searches the user's
 * Bmob orders and opens OrderActivity only if none for this entry is in state "1" or "2". The back
 * button, the back key and the error path all close through onBackClick.
 */
package com.mirilio.fj.jyg;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.smssdk.gui.LoginActivity;

import com.mirilio.fj.R;
import com.mirilio.fj.order.Order;
import com.mirilio.fj.order.OrderActivity;
import com.mirilio.fj.user.SpecialUser;
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.wxapi.WXShareActivity;

import java.util.List;

public class JygWebviewActivity extends WXShareActivity implements
        View.OnClickListener {
    private WebView web;

    /**
     * title feeds both the header text and the share title; url is the entry's page, loaded here
     * and also passed to openShare.
     */
    private String title, url;

    private Button shareWx;

    private ImageButton back;

    /**
     * May be null-checked by WClient before use, so a layout without the progress view still loads
     * pages.
     */
    protected View progressBar;

    private Button jyBtn;

    private TextView titleText;

    private JygListEntry jygEntry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_jyg_webview);
        web = (WebView) findViewById(R.id.web);
        progressBar = findViewById(R.id.progress);
        titleText = (TextView) findViewById(R.id.titleText);
        // The entry is required: every later step reads it without a null check.
        jygEntry = (JygListEntry) getIntent().getSerializableExtra("jygEntry");
        title = jygEntry.getTitle();
        if (!TextUtils.isEmpty(title)) {
            titleText.setText(title);
        } else {
            // The fallback is not shown in the header, which keeps the layout's text; only the
            // share dialog uses it.
            title = "天天修行礼佛，让生活更精彩!";
        }
        shareWx = (Button) findViewById(R.id.shareWx);
        shareWx.setOnClickListener(this);
        // Returning false leaves the event unconsumed, so the highlight on press and release does
        // not stop onClick from firing.
        shareWx.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundColor(getResources().getColor(
                            R.color.titleBarBtnSelectColor));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundColor(getResources().getColor(
                            R.color.transparent));
                }
                return false;
            }
        });

        // Settings and clients are installed before loadUrl so the first page already uses them.
        initWebview();
        url = jygEntry.getUrl();
        if (TextUtils.isEmpty(url)) {
            // finish() does not return early, so the rest of onCreate still runs and wires up the
            // buttons.
            finish();
        } else {
            web.loadUrl(url);
        }

        back = (ImageButton) findViewById(R.id.back);
        back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundColor(getResources().getColor(
                            R.color.titleBarBtnSelectColor));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundColor(getResources().getColor(
                            R.color.transparent));
                }
                return false;
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClick();
            }
        });
        jyBtn = (Button) findViewById(R.id.jyBtn);
        jyBtn.setOnClickListener(this);
        // The request button is hidden only when the entry's flag equals isShowSubmit_No; any
        // other value, including null, shows it.
        if (JygListEntry.isShowSubmit_No.equals(jygEntry.getIsShowSubmit())) {
            jyBtn.setVisibility(View.GONE);
        } else {
            jyBtn.setVisibility(View.VISIBLE);
        }
    }

    protected void initWebview() {
        final WebSettings webSettings = web.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // File access and DOM storage are switched on alongside JavaScript for the pages this view
        // loads.
        webSettings.setAllowFileAccess(true);
        web.setWebViewClient(new WClient());
        web.setWebChromeClient(new MyWebChromClient());
        // LOAD_NO_CACHE makes every load go to the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Wide viewport plus overview mode scale a page to the screen width instead of its
        // declared width.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        web.setWebViewClient(new WClient());
        // A download link is not fetched by the WebView; its URL is handed to whatever app handles
        // ACTION_VIEW for it.
        web.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // The back key closes the screen at once rather than stepping back through the WebView's
        // history.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackClick();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            onBackClick();
        } else if (id == R.id.shareWx) {
            // title may be the fallback text set in onCreate when the entry has no title.
            openShare(title, getResources().getString(R.string.shareWx_shareContent),
                    url, false);
        } else if (id == R.id.jyBtn) {
            if (!Utils.isNetConnected(this)) {
                showToast("加载失败，请检查网络!");
            } else if (!TextUtils.isEmpty(jygEntry.getLeftCount()) && !"0".equals(jygEntry.getLeftCount())) {
                SpecialUser specialUser = getCurrentUser(this);
                if (specialUser == null) {
                    // The negative button, labelled for logging in, opens LoginActivity; the
                    // positive button only cancels.
                    mMaterialDialog
                            .setTitle("登录提示:")
                            .setMessage("为了方便结缘，请先注册或登录账号!")
                            .setCanceledOnTouchOutside(false)
                            .setNegativeButton("去登录", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mMaterialDialog.dismiss();
                                    Intent intent = new Intent();
                                    intent.setClass(JygWebviewActivity.this, LoginActivity.class);
                                    intent.putExtra("fromSet", true);
                                    intent.putExtra("isHidenSkip", true);
                                    startActivity(intent);
                                    enterActivityAnim();
                                }
                            })
                            .setPositiveButton(getResources().getString(R.string.cancel), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mMaterialDialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    showLoading("正在加载中...");
                    // Looks at no more than the 100 most recently updated orders whose
                    // orderAccount is the username. Any order for this entry in state "1" or
                    // "2" blocks a new one. Orders in other states, or outside those 100, do not
                    // block.
                    BmobQuery<Order> bmobQuery = new BmobQuery<Order>();
                    bmobQuery.setLimit(100);
                    bmobQuery.order("-updatedAt");
                    bmobQuery.addWhereEqualTo("orderAccount", specialUser.getUsername());
                    bmobQuery.findObjects(new FindListener<Order>() {
                        @Override
                        public void done(List<Order> list, BmobException e) {
                            // The loading view is closed before any branch so that success, error
                            // and null results all clear it.
                            closeLoading();
                            if (e == null) {
                                if (list != null) {
                                    boolean isOk = true;
                                    for (int i = 0; i < list.size(); i++) {
                                        String state = list.get(i).getOrderState();
                                        String goodId = list.get(i).getGoodId();
                                        // A match needs the same entry objectId and state "1" or
                                        // "2". For example, orders (this entry, "3") and (this
                                        // entry, "1") end on the second, which blocks the request.
                                        if (jygEntry.getObjectId().equals(goodId) &&
                                                ("2".equals(state) || "1".equals(state))) {
                                            isOk = false;
                                            break;
                                        }
                                    }
                                    if (isOk) {
                                        Intent intent = new Intent();
                                        intent.setClass(JygWebviewActivity.this, OrderActivity.class);
                                        // OrderActivity gets the same serialized entry this screen
                                        // received.
                                        intent.putExtra("jygEntry", jygEntry);
                                        startActivity(intent);
                                        enterActivityAnim();
                                    } else {
                                        showToast("善友已经提交过订单，请把结缘机会留给其他善友!");
                                    }
                                } else {
                                    showToast("加载失败，请检查网络!");
                                }
                            } else {
                                showToast("加载失败，请检查网络!");
                            }
                        }
                    });
                }
            } else {
                showToast("结缘活动已结束，阿弥陀佛!");
            }
        }
    }

    /**
     * Closing goes through here from the back button, the back key and a page load error, so all
     * three use the exit animation.
     */
    protected void onBackClick() {
        finish();
        exitActivityAnim();
    }

    private final class MyWebChromClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
    }

    /**
     * The Handler is created with the activity, so its messages run on the thread that created it,
     * the main thread during onCreate.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                // Reached one second after a load error: toasts and closes the screen.
                case showUrlError:
                    showToast("页面加载异常,请检查网络!");
                    onBackClick();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * A final int with a constant initializer counts as a compile-time constant, so it can serve
     * as a case label above.
     */
    private final int showUrlError = 2;

    private final class WClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            // The WebView is hidden right away so an error page is not shown during the one-second
            // delay before closing.
            web.setVisibility(View.GONE);
            Message message = mHandler.obtainMessage(showUrlError);
            mHandler.sendMessageDelayed(message, 1000);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link the page follows is loaded in this same WebView; returning true stops the
            // system from handling it.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }
}
