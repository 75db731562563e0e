// Stand-in for the Getui push SDK's PushManager: no push service here; messages reach push/MyPushMessageReceiver as broadcasts.
package com.igexin.sdk;

import android.content.Context;

public class PushManager {
    private static PushManager instance;

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public void initialize(Context context) {
        // 没有推送服务可连接
    }

    /**
     * 回执要发给推送服务器；这里没有服务器，回执未发出，所以回答 false。
     */
    public boolean sendFeedbackMessage(Context context, String taskId, String messageId, int actionId) {
        return false;
    }
}
