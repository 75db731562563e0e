/*
 * Singleton uncaught-exception handler that logs each crash with the thread name and package name,
 * then passes the crash to whichever handler was the default when init ran.
 */
package com.mirilio.fj.utils;

import android.content.Context;

/**
 * 全局异常处理:记录崩溃日志后交给系统默认处理
 */
public class MyCrashHandler implements Thread.UncaughtExceptionHandler {
    private static final MyCrashHandler INSTANCE = new MyCrashHandler();
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;

    private MyCrashHandler() {
    }

    public static MyCrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        mContext = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Does not record itself as the previous handler, so a repeated init after this instance
        // is installed cannot make it delegate to itself in a loop.
        if (current != this) {
            mDefaultHandler = current;
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        LogUtil.e("MyCrashHandler", "crash in " + thread.getName()
                + (mContext == null ? "" : " (" + mContext.getPackageName() + ")"), ex);
        // When there is no previous handler, logging is all that happens.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
