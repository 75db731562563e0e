/*
 * Shows a web page passed in by Intent in a WebView, under a title bar with back, share, reward, a
 * like counter and an entry to the article's comments. onCreate reads the Intent extras,
 * configures the WebView through initWebview and loads the URL. It then either counts comments for
 * the passed AdEntry or, for push and message-list launches, looks the article up by title on
 * Bmob. Bmob callbacks and WebView callbacks report back by posting messages to mHandler, which
 * updates the counters, the comment entry and the reward bar. The isComeFrom flags read at launch
 * decide where onBackClick navigates.
 */
package com.mirilio.fj.push;

import android.app.Activity;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.CountListener;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.UpdateListener;

import com.mirilio.fj.CategoryActivity;
import com.mirilio.fj.FApplication;
import com.mirilio.fj.R;
import com.mirilio.fj.bowen.BoWenCommentActivity;
import com.mirilio.fj.comment.adapter.AdComment;
import com.mirilio.fj.db.entry.AdEntry;
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.wxapi.WXShareActivity;

import java.util.ArrayList;
import java.util.List;

public class WebviewActivity extends WXShareActivity implements View.OnClickListener {


    private WebView web;
    protected View progressBar;
    private String url;// 传递进来的URL
    private String title;// 传递进来的title
    private final String defaultTitle = "天天修行礼佛，让生活更精彩!";
    private ImageButton back;
    /**
     * showReward and showUrlError are message what codes, checkLiuYanCountSuc travels in arg1 of
     * what 1, and request_sendComment is the request code for the comment screen.
     */
    private final int showReward = 101;
    private final int showUrlError = 102;
    private final int checkLiuYanCountSuc = 103;
    private final int request_sendComment = 104;
    private Button shareWx;
    private LinearLayout rewardLayout;
    private Button reward;
    /**
     * Launch-source flags read once in onCreate; onBackClick tests them in order, so message list,
     * video list and confession take precedence over push message.
     */
    private boolean isComeFromMessageList = false;
    private boolean isComeFromClickCoverUrl = false;
    private boolean isComeFromVideoList = false;
    private boolean isComeFromPushMessage = false;
    private boolean isComeFromConfession = false;
    /**
     * Only the exact string "1" shows rewardLayout; null, as when the extra is absent, hides it.
     */
    private String isReward = "0";//是否显示赞赏按钮
    private TextView newCount;
    private RelativeLayout liuyanLayout;
    private AdEntry adEntry;
    private TextView dianzanCount;
    /**
     * Built during construction on the main thread, so messages posted from Bmob and WebView
     * callbacks are handled where views may be changed.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:// 服务器数据查询结果
                    // arg1 4 means checkAdEntryByTitle found an article; codes 2 and 3 (error or
                    // no match) also arrive, but no branch acts on them, so liuyanLayout stays
                    // hidden.
                    if (msg.arg1 == 4) {
                        // 刚查询出来,显示留言入口
                        liuyanLayout.setVisibility(View.VISIBLE);
                        newCount.setVisibility(View.GONE);

                        if (adEntry != null && adEntry.likeCount != null) {
                            dianzanCount.setText(Utils.IntegerToString(adEntry.likeCount));
                        }
                        // adEntry was stored just before 4 was sent, so the count query has an
                        // objectId to filter on.
                        checkLiuYanCount();
                    } else if (msg.arg1 == checkLiuYanCountSuc) {
                        newCount.setVisibility(View.VISIBLE);
                        newCount.setText(String.valueOf(msg.arg2));
                    }
                    break;
                case showReward:
                    // Posted again for every progress step at or above 80, so this can run several
                    // times per page; setting the same visibility again changes nothing.
                    if (!TextUtils.isEmpty(isReward) && isReward.equals("1")) {
                        rewardLayout.setVisibility(View.VISIBLE);
                    } else {
                        rewardLayout.setVisibility(View.GONE);
                    }
                    break;
                // Posted 1000 ms after a load error; after the toast it navigates exactly as the
                // back button does.
                case showUrlError:
                    showToast("页面加载异常,请检查网络!");
                    onBackClick();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        web = (WebView) findViewById(R.id.web);
        progressBar = findViewById(R.id.progress);
        isComeFromMessageList = getIntent().getBooleanExtra("isComeFromMessageList", false);
        isComeFromClickCoverUrl = getIntent().getBooleanExtra("isComeFromClickCoverUrl", false);
        isComeFromVideoList = getIntent().getBooleanExtra("isComeFromVideoList", false);
        isComeFromPushMessage = getIntent().getBooleanExtra("isComeFromPushMessage", false);
        isComeFromConfession = getIntent().getBooleanExtra("isComeFromConfession", false);
        // Null when the extra is missing; the handler checks for empty before comparing.
        isReward = getIntent().getStringExtra("isReward");

        // Absent for launches that only carry a url; then liking and comments do nothing until
        // checkAdEntryByTitle may fill it.
        adEntry = (AdEntry) getIntent().getSerializableExtra("adEntry");
        title = getIntent().getStringExtra("title");
        if (TextUtils.isEmpty(title)) {
            title = defaultTitle;
        }

        dianzanCount = (TextView) findViewById(R.id.dianzanCount);
        if (adEntry != null && adEntry.likeCount != null) {
            dianzanCount.setText(Utils.IntegerToString(adEntry.likeCount));
        }
        findViewById(R.id.dianzanBtn).setOnClickListener(this);
        findViewById(R.id.dianzanLayout).setOnClickListener(this);

        shareWx = (Button) findViewById(R.id.shareWx);
        shareWx.setOnClickListener(this);
        // Highlights on press and restores transparency on release; returning false leaves the
        // event unconsumed, so the click listener still fires.
        shareWx.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundColor(getResources().getColor(
                            R.color.titleBarBtnSelectColor));

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // 还原初始的背景颜色
                    v.setBackgroundColor(getResources().getColor(
                            R.color.transparent));
                }
                return false;
            }
        });

        // Settings and clients are installed before loadUrl below, so the first load already
        // reports progress and errors.
        initWebview(web, findViewById(R.id.progress));

        url = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            // finish only schedules closing; the rest of onCreate still runs and binds the
            // remaining views.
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
                    // 还原初始的背景颜色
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

        // Its visibility is changed only by the handler and by WClient on errors.
        rewardLayout = (LinearLayout) findViewById(R.id.rewardLayout);
        reward = (Button) findViewById(R.id.reward);
        reward.setOnClickListener(this);

        // Starts hidden and becomes visible once a comment count arrives.
        newCount = (TextView) findViewById(R.id.newCount);
        liuyanLayout = (RelativeLayout) findViewById(R.id.liuyanLayout);
        liuyanLayout.setOnClickListener(this);
        liuyanLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundColor(getResources().getColor(
                            R.color.titleBarBtnSelectColor));

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // 还原初始的背景颜色
                    v.setBackgroundColor(getResources().getColor(
                            R.color.transparent));
                }
                return false;
            }
        });
        findViewById(R.id.liuyanBtn).setOnClickListener(this);


        // A null or -1 isUploadComment shows the comment entry at once and counts its comments;
        // any other value, or no adEntry, hides it.
        if (adEntry != null && (adEntry.isUploadComment == null || adEntry.isUploadComment.intValue() == -1)) {
            // 显示留言入口并查询留言条数
            liuyanLayout.setVisibility(View.VISIBLE);
            newCount.setVisibility(View.GONE);
            checkLiuYanCount();
        } else {
            // 不显示,推送消息进入时按标题查询文章
            liuyanLayout.setVisibility(View.GONE);
            // Only push and message-list launches try to find the article, and only with network
            // and a real title, because the lookup matches adTitle exactly.
            if (isComeFromPushMessage || isComeFromMessageList) {

                if (Utils.isNetConnected(this) && !defaultTitle.equals(title)) {
                    checkAdEntryByTitle(title);
                }
            }
        }

    }

    // 查询当前文章的留言条数
    private void checkLiuYanCount() {
        // Counts AdComment rows where isShow is "1" and adEntry points at this article's objectId,
        // joining both conditions with and(); both callers ensure adEntry is not null before
        // calling.
        BmobQuery<AdComment> query = new BmobQuery<AdComment>();
        // A new AdEntry holding only the objectId is enough to build the BmobPointer.
        AdEntry ad = new AdEntry();
        ad.setObjectId(adEntry.getObjectId());
        BmobQuery<AdComment> isShowQuery = new BmobQuery<AdComment>();
        isShowQuery.addWhereEqualTo("isShow", "1");

        BmobQuery<AdComment> adEntryQuery = new BmobQuery<AdComment>();
        adEntryQuery.addWhereEqualTo("adEntry", new BmobPointer(ad));

        List<BmobQuery<AdComment>> andQueries = new ArrayList<BmobQuery<AdComment>>();
        andQueries.add(isShowQuery);
        andQueries.add(adEntryQuery);

        query.and(andQueries);

        // 执行查询方法
        query.count(AdComment.class, new CountListener() {
            @Override
            public void done(Integer count, BmobException e) {
                // On failure nothing is sent, so newCount stays hidden.
                if (e == null) {
                    sendCheckDataMessage(checkLiuYanCountSuc, count);
                }
            }

        });
    }

    /**
     * Fetches the newest AdEntry (createdAt descending, limit 1) whose adTitle equals the given
     * title and whose isShow is not "3". Reports 2 for an error or a null list, 3 for no match,
     * and 4 after storing the match in adEntry.
     */
    private void checkAdEntryByTitle(String title) {
        BmobQuery<AdEntry> bmobQuery = new BmobQuery<AdEntry>();
        bmobQuery.setLimit(1);
        // 按照时间降序
        bmobQuery.order("-createdAt");
        bmobQuery.addWhereNotEqualTo("isShow", "3");
        bmobQuery.addWhereEqualTo("adTitle", title);

        bmobQuery.findObjects(new FindListener<AdEntry>() {

            @Override
            public void done(List<AdEntry> list, BmobException e) {
                if (e == null) {

                    if (list != null) {
                        if (list.size() == 0) {
                            sendCheckDataMessage(3);
                        } else {
                            adEntry = list.get(0);
                            sendCheckDataMessage(4);

                        }
                    } else {
                        sendCheckDataMessage(2);
                    }
                } else {
                    sendCheckDataMessage(2);

                }
            }
        });
    }

    /**
     * Both overloads post what 1 to mHandler; the second also puts the comment count into arg2.
     */
    private void sendCheckDataMessage(int arg) {
        Message msg = mHandler.obtainMessage(1);
        msg.arg1 = arg;
        mHandler.sendMessage(msg);
    }

    private void sendCheckDataMessage(int arg, int arg2) {
        Message msg = mHandler.obtainMessage(1);
        msg.arg1 = arg;
        msg.arg2 = arg2;
        mHandler.sendMessage(msg);
    }

    /**
     * Enables JavaScript, DOM storage, file access, automatic windows and wide-viewport fitting,
     * turns off caching so each load goes to the network, and hands downloads to another app.
     */
    protected void initWebview(WebView webview, View progressBar) {
        WebSettings ws = webview.getSettings();
        // 设置网页支持javaScript
        ws.setJavaScriptEnabled(true);
        // 设置网页可使用本地DOM存储
        ws.setDomStorageEnabled(true);
        // 设置网页可以获取本地文件
        ws.setAllowFileAccess(true);

        webview.setWebViewClient(new WClient());
        webview.setWebChromeClient(new MyWebChromClient());

        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ws.setPluginState(WebSettings.PluginState.ON);
        // 允许JS自动打开窗口
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        // 自适应屏幕
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        // 下载链接交给系统处理
        webview.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // The download URL is opened with ACTION_VIEW, so whatever app handles that URL
                // performs the download.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);

            }
        });
    }

    /**
     * Posts showReward 500 ms after progress reaches 80 unless an error was recorded; progress
     * reports of 85, 95 and 100 post three such messages.
     */
    private final class MyWebChromClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // 页面基本加载完成
            if (newProgress >= 80 && !isUrlError) {
                Message msg = mHandler.obtainMessage(showReward);
                mHandler.sendMessageDelayed(msg, 500);
            }
        }
    }

    /**
     * Keeps link navigation inside this WebView and shows or hides the progressBar field as pages
     * start and finish.
     */
    private final class WClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            // Hides the reward bar and the page; setting isUrlError stops MyWebChromClient from
            // showing the reward again.
            rewardLayout.setVisibility(View.GONE);
            web.setVisibility(View.GONE);
            isUrlError = true;
            Message msg = mHandler.obtainMessage(showUrlError);
            mHandler.sendMessageDelayed(msg, 1000);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 在当前WebView中加载跳转的页面
            view.loadUrl(url);
            // Returning true after loading here keeps the link in this WebView instead of handing
            // it to another app.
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // The back key always goes through onBackClick and never steps back in the WebView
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
    protected void onDestroy() {
        super.onDestroy();

        // removeAllViews followed by destroy releases the WebView once the activity is gone.
        if (web != null) {
            web.removeAllViews();
            web.destroy();
        }
    }


    /**
     * Asks Bmob to add 1 to likeCount of the AdEntry with this objectId; the listener ignores the
     * outcome, so the number shown keeps the value set in onClick either way.
     */
    public void uploadBrowseCount(final String objectId) {
        AdEntry ad = new AdEntry();
        ad.increment("likeCount", 1);
        ad.update(objectId, new UpdateListener() {
            @Override
            public void done(BmobException e) {
            }
        });

    }

    /**
     * Set by WClient.onReceivedError and read by MyWebChromClient; nothing resets it, so one error
     * suppresses the reward for the rest of this activity.
     */
    private boolean isUrlError = false;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            onBackClick();
        } else if (id == R.id.dianzanLayout || id == R.id.dianzanBtn) {
            if (adEntry != null) {
                // FApplication.confessionLike holds objectIds already liked and is shared through
                // FApplication, so a second tap on the same article only shows a toast. Otherwise,
                // for example, 12 becomes 13 on screen, the objectId is recorded, then the server
                // count is incremented.
                if (FApplication.confessionLike.contains(adEntry.getObjectId())) {
                    Toast.makeText(this, getResources().getString(R.string.no_repeat_operation), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.namoanituofo), Toast.LENGTH_LONG).show();
                    // A null likeCount is treated as zero, so the first like shows 1.
                    if (adEntry.likeCount == null) {
                        adEntry.likeCount = 1;
                    } else {
                        adEntry.likeCount++;
                    }
                    dianzanCount.setText(Utils.IntegerToString(adEntry.likeCount));
                    FApplication.confessionLike.add(adEntry.getObjectId());
                    uploadBrowseCount(adEntry.getObjectId());
                }

            }

        } else if (id == R.id.shareWx) {
            openShare(title, getResources()
                    .getString(R.string.shareWx_shareContent), url, false);
        } else if (id == R.id.reward) {
            // 赞赏
            Intent intent = new Intent();
            intent.setClass(this, RewardPayActivity.class);
            // Only payType "pay_article" is passed; the article itself is not sent to
            // RewardPayActivity.
            intent.putExtra("payType", "pay_article");
            startActivity(intent);
            enterActivityAnim();

        } else if (id == R.id.liuyanLayout || id == R.id.liuyanBtn) {
            if (adEntry != null) {
                Intent intent = new Intent();
                intent.setClass(this, BoWenCommentActivity.class);
                intent.putExtra("adEntry", adEntry);
                // Started for result so onActivityResult can add the comments posted there to
                // newCount.
                startActivityForResult(intent, request_sendComment);


            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == request_sendComment) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // Example: newCount shows "7" and the comment screen reports 2, so the text
                    // becomes "9".
                    int sendCommentCount = data.getIntExtra("sendCommentCount", 0);
                    // 更新当前的评论条数
                    int currentCount = Integer.valueOf(newCount.getText().toString());
                    newCount.setText("" + (currentCount + sendCommentCount));
                }
            }
        }
    }

    /**
     * Launches from message list, video list or confession simply close with the exit animation; a
     * push launch opens MessageListActivity and any other launch opens CategoryActivity, both
     * finishing this screen.
     */
    protected void onBackClick() {
        if (isComeFromMessageList || isComeFromVideoList || isComeFromConfession) {
            finish();
            exitActivityAnim();
        } else if (isComeFromPushMessage) {
            // 返回消息列表
            Intent intent = new Intent();
            intent.setClass(this, MessageListActivity.class);
            startActivity(intent);
            finish();
            enterActivityAnim();

        } else {
            Intent intent = new Intent();
            intent.setClass(this, CategoryActivity.class);
            startActivity(intent);
            finish();
            enterActivityAnim();
        }
    }
}
