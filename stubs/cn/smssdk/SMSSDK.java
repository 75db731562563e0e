// Stand-in for the SMSSDK entry class: no SMS verification service here (RegisterPage just asks for the number).
package cn.smssdk;

import android.content.Context;

public class SMSSDK {
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;
    public static final int RESULT_COMPLETE = -1;

    /**
     * Does nothing here, while the real SDK registers the app key.
     */
    public static void initSDK(Context context, String appKey, String appSecret) {
        // 没有短信验证服务需要初始化
    }
}
