// Stand-in for the Wanpu pay SDK's PayConnect: there is no pay service here, so every pay call answers unpaid.
package com.wanpu.pay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

public class PayConnect {
    private static final int RESULT_UNPAID = -1;
    private static final String UNPAID_MESSAGE = "未支付：支付服务不可用";

    private static PayConnect instance;
    private static boolean nextPayPaidForTest = false;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized PayConnect getInstance(String appId, String pid, Context context) {
        return getInstance(context);
    }

    public static synchronized PayConnect getInstance(Context context) {
        if (instance == null) {
            instance = new PayConnect();
        }
        return instance;
    }

    /**
     * 仅供测试自己调用：让下一次 pay 回答已支付(resultCode 0)，之后又回到未支付。应用代码不调用它。
     */
    public static synchronized void answerNextPayPaidForTest() {
        nextPayPaidForTest = true;
    }

    private static synchronized boolean takeNextPayPaid() {
        boolean paid = nextPayPaidForTest;
        nextPayPaidForTest = false;
        return paid;
    }

    public String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * 结果像 SDK 的回调一样异步地在主线程送达。
     */
    public void pay(final Context context, final String orderId, String userId, final float price,
                    final String goodsName, String goodsDesc, String notifyUrl,
                    final PayResultListener listener) {
        final boolean paid = takeNextPayPaid();
        if (listener == null) {
            return;
        }
        // No payment screen opens and the result is posted at once, while the real SDK shows its
        // pay view and answers after the user acts. An unpaid answer carries amount 0.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (paid) {
                    listener.onPayFinish(context, orderId, 0, "支付成功", 0, price, goodsName);
                } else {
                    listener.onPayFinish(context, orderId, RESULT_UNPAID, UNPAID_MESSAGE, 0, 0f, goodsName);
                }
            }
        });
    }

    public void closePayView(Context payViewContext) {
        // 没有打开过支付界面，无需关闭
    }

    public void confirm(String orderId, int payType) {
        // 没有支付服务器可以通知
    }

    public void close() {
        // 没有持有的连接
    }
}
