/*
 * Sets up process-wide services once, when the app process starts. It installs the crash handler,
 * creates the database, preference, media-player and countdown helpers, initialises the speech,
 * chat, analytics, sharing, download and Bmob SDKs, and then publishes itself through a static
 * instance. Other classes read the public fields and static counters and lists directly, so they
 * act as mutable state shared across the whole process. Chat sign-up runs registerToHx, then
 * loginIm, then refreshHxRegister, and each outcome is reported by a broadcast on
 * CategoryActivity's login action.
 */
package com.mirilio.fj;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.multidex.MultiDex;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UpdateListener;

import com.mirilio.fj.db.DBManager;
import com.mirilio.fj.downloadmusic.offline.MyDownloadOfflineItem;
import com.mirilio.fj.play.MediaPlayerManager;
import com.mirilio.fj.set.CountDownHelper;
import com.mirilio.fj.user.SpecialUser;
import com.mirilio.fj.utils.Constant;
import com.mirilio.fj.utils.MyCrashHandler;
import com.mirilio.fj.utils.PreferenceUtil;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMError;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.db.DemoDBManager;
import com.hyphenate.exceptions.HyphenateException;
import com.iflytek.cloud.SpeechUtility;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.PlatformConfig;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;

public class FApplication extends Application {
    /**
     * Assigned in onCreate only after the helpers above it exist, so getInstance() returns null
     * while their constructors run and before onCreate starts.
     */
    public static FApplication instance;

    public PreferenceUtil preferenceUtil;

    public DBManager dbManager;

    public MediaPlayerManager mediaPlayerManager;

    public CountDownHelper countDownHelper;

    public int sleepTime;

    public static boolean isMode_Night = false;
    /**
     * Wall-clock milliseconds at which onCreate ran, taken once per process.
     */
    public static long appTime = 0;
    public static int qiyuanCount = 0;
    public static int jiachiCount = 0;
    public static int liuyanCount = 0;

    public static MediaPlayer mediaPlayer;

    /**
     * Shared list of offline music downloads that checkAllFinish scans; any code may add to it or
     * clear it through the static reference.
     */
    public static ArrayList<MyDownloadOfflineItem> offlineDownloadMusicEntries = new ArrayList<>();
    public static boolean isDownloading = false;

    public boolean iscloseCheatLayoutShow = true;
    public boolean isclosePromptLayoutShow = true;

    public static FileDownloadListener downloadListener;
    public static List<String> confessionLike = new ArrayList<>();
    public static List<String> adClick = new ArrayList<>();

    @Override
    public void onCreate() {
        //初始化语音合成
        SpeechUtility.createUtility(FApplication.this, "appid=" + getString(R.string.iflytekappid));
        super.onCreate();
        // Installed before the other initialisers so an exception they throw on any thread reaches
        // this handler and not the platform default.
        MyCrashHandler crashHandler = MyCrashHandler.getInstance();
        crashHandler.init(getApplicationContext());
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        dbManager = new DBManager(this);
        preferenceUtil = new PreferenceUtil(this);
        mediaPlayerManager = new MediaPlayerManager(this);
        appTime = System.currentTimeMillis();
        // One process-wide player, reachable through the static field by any screen.
        mediaPlayer = new MediaPlayer();
        countDownHelper = new CountDownHelper(this);
        instance = FApplication.this;
        // DemoHelper receives the application context, so chat state it keeps outlives any single
        // Activity.
        DemoHelper.getInstance().init(FApplication.this);

        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, "");
        UMConfigure.setLogEnabled(true);
        PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");

        initFileDownload();
        Bmob.initialize(this, "YOUR_BMOB_APP_ID");
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs here and not in onCreate, because classes in secondary dex files
        // must be loadable before onCreate touches the SDK classes.
        MultiDex.install(this);
    }

    private void initFileDownload() {
        // Downloads that name no path are saved under Constant.DATA_PATH.
        FileDownloadUtils.setDefaultSaveRootPath(Constant.DATA_PATH);
        // Every connection gets 15 s connect and read timeouts and Proxy.NO_PROXY, so it ignores
        // any system proxy setting.
        FileDownloader.setupOnApplicationOnCreate(this)
                .connectionCreator(new FileDownloadUrlConnection
                        .Creator(new FileDownloadUrlConnection.Configuration()
                        .connectTimeout(15_000) // set connection timeout.
                        .readTimeout(15_000) // set read timeout.
                        .proxy(Proxy.NO_PROXY) // set proxy
                ))
                .commit();
    }

    public static FApplication getInstance() {
        return instance;
    }
    /**
     * Closes the chat database of the previous account and sets the new user name before the
     * asynchronous login starts. The username serves as both account id and password, the same
     * pair registerToHx creates.
     */
    public void loginIm(final SpecialUser specialUser) {
        DemoDBManager.getInstance().closeDB();
        // reset current user name before login
        DemoHelper.getInstance().setCurrentUserName(specialUser.getUsername());
        System.currentTimeMillis();
        // call login method
        EMClient.getInstance().login(specialUser.getUsername(), specialUser.getUsername(), new EMCallBack() {

            @Override
            public void onSuccess() {
                // On success the chat logout flag is cleared and groups and conversations are
                // loaded into memory before listeners receive the success broadcast; the Bmob
                // registered flag is written last.
                getInstance().preferenceUtil.setLogout_hx(false);
                EMClient.getInstance().groupManager().loadAllGroups();
                EMClient.getInstance().chatManager().loadAllConversations();
                sendLoginBroadcast(CategoryActivity.loginState_success);
                refreshHxRegister();
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, final String message) {
                // Every login failure maps to the single error state; code and message are not
                // passed on.
                sendLoginBroadcast(CategoryActivity.loginState_error);
            }
        });
    }

    private void sendLoginBroadcast(int loginState) {
        Intent intent = new Intent();
        intent.setAction(CategoryActivity.loginBroadcastAction);
        // Receivers read the result from the "loginState" extra.
        intent.putExtra("loginState",loginState);
        sendBroadcast(intent);
    }

    /**
     * Returns true for an empty list. It stops at the first unfinished entry: for [finished,
     * unfinished, finished] it returns false after checking index 1.
     */
    public static boolean checkAllFinish() {
        boolean allFinished = true;
        for (int i = 0; i < FApplication.offlineDownloadMusicEntries.size(); i++) {
            if (!offlineDownloadMusicEntries.get(i).isFinished) {
                allFinished = false;
                break;
            }
        }
        return allFinished;
    }

    public void refreshHxRegister() {
        try {
            // Any failure, including no Bmob user being signed in, is caught and only printed; the
            // update callback also ignores its error.
            SpecialUser currentUser = BmobUser.getCurrentUser(SpecialUser.class);
            currentUser.setRegisterHX("1");
            //注意：不能用save方法进行更新
            currentUser.update(new UpdateListener() {
                @Override
                public void done(BmobException e) {}
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void registerToHx(final SpecialUser specialUser) {
        // Runs on a new thread because createAccount blocks. Login follows only after a successful
        // creation.
        new Thread(new Runnable() {
            public void run() {
                try {
                    EMClient.getInstance().createAccount(specialUser.getUsername(), specialUser.getUsername());//同步方法
                    loginIm(specialUser);
                } catch (HyphenateException e) {
                    e.printStackTrace();
                    int errorCode=e.getErrorCode();
                    if(errorCode== EMError.NETWORK_ERROR){
                        sendLoginBroadcast(CategoryActivity.loginState_error);
                    }else if(errorCode == EMError.USER_ALREADY_EXIST){
                        // An account that already exists only marks the Bmob user as registered:
                        // no login is attempted and no broadcast is sent, so listeners hear
                        // nothing.
                        refreshHxRegister();
                    }else if(errorCode == EMError.USER_AUTHENTICATION_FAILED){
                        sendLoginBroadcast(CategoryActivity.loginState_error);
                    }else if(errorCode == EMError.USER_ILLEGAL_ARGUMENT){
                        sendLoginBroadcast(CategoryActivity.loginState_error);
                    }else{
                        sendLoginBroadcast(CategoryActivity.loginState_error);
                    }
                }
            }
        }).start();
    }
}
