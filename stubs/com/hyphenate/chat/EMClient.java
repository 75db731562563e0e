// Stand-in for Hyphenate IM's EMClient: no chat server; sign-up and login succeed in-process for non-empty names so the app's flow goes on.
package com.hyphenate.chat;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMError;
import com.hyphenate.exceptions.HyphenateException;

public class EMClient {
    private static EMClient instance;

    private final EMGroupManager groupManager = new EMGroupManager();
    private final EMChatManager chatManager = new EMChatManager();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile String loggedInUser;

    public static synchronized EMClient getInstance() {
        if (instance == null) {
            instance = new EMClient();
        }
        return instance;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    /**
     * 同步方法。没有聊天服务器保存账号，名字和密码不为空即视为注册成功。
     */
    public void createAccount(String username, String password) throws HyphenateException {
        // A name used before still succeeds, unlike Hyphenate, whose server rejects it with
        // USER_ALREADY_EXIST.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            throw new HyphenateException(EMError.USER_ILLEGAL_ARGUMENT, "username or password is empty");
        }
    }

    /**
     * 结果在主线程回调。名字和密码不为空即登录成功(只是本进程内的登录状态)。
     */
    public void login(final String username, final String password, final EMCallBack callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Any password is accepted, unlike Hyphenate, which checks it against the account.
                if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                    if (callback != null) {
                        callback.onError(EMError.USER_ILLEGAL_ARGUMENT, "username or password is empty");
                    }
                    return;
                }
                loggedInUser = username;
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    public void logout(boolean unbindToken, final EMCallBack callback) {
        loggedInUser = null;
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess();
                }
            });
        }
    }

    public boolean isLoggedInBefore() {
        // Lost when the process ends, unlike Hyphenate, which remembers an earlier login across
        // restarts.
        return loggedInUser != null;
    }
}
