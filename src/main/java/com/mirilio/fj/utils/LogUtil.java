/*
 * Thin wrappers over android.util.Log that use the tag "fj" when the tag is null and turn a null
 * message into the text "null".
 */
package com.mirilio.fj.utils;

import android.util.Log;

/**
 * 日志工具:tag 为空时使用默认 tag
 */
public class LogUtil {
    private static final String TAG = "fj";

    public static void d(String tag, String msg) {
        Log.d(tag == null ? TAG : tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag == null ? TAG : tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag == null ? TAG : tag, String.valueOf(msg), tr);
    }
}
