/*
 * Static helpers for app-wide tasks: network and package info, the device id, and Base64 plus a
 * reversible byte-XOR encoding for locally stored values. They also cover a double-click guard,
 * input format checks, date formatting and parsing, and a blacklist check against a word list read
 * through PreferenceUtil. The only shared state is lastClickTime, which only isFastDoubleClick
 * reads and writes.
 */
package com.mirilio.fj.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 通用工具方法
 */
public class Utils {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int ENCODE_KEY = 0x5A;
    /**
     * elapsedRealtime is never negative, so the first diff is at least 1000.
     */
    private static long lastClickTime = -1000; // 第一次点击总是放行

    /** 当前是否有可用网络 */
    public static boolean isNetConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // A null versionName and a failed lookup both give "".
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // 0 means the package info could not be read.
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** 设备标识(ANDROID_ID),取不到时为空串 */
    public static String getDeviceID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** URL 安全的 Base64,结果也可作文件名 */
    public static String Base64Encode(String str) {
        // URL_SAFE uses '-' and '_' in place of '+' and '/', and NO_WRAP keeps the result on one
        // line.
        return Base64.encodeToString(str.getBytes(UTF8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /** 非法的 Base64 内容返回空串 */
    public static String Base64Decode(String str) {
        try {
            return new String(Base64.decode(str, Base64.URL_SAFE | Base64.NO_WRAP), UTF8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /** 本地保存的值(功德、捐赠标识、订单、梵音地址)加密:逐字节异或后 Base64; null 原样返回 */
    public static String Encode(String str) {
        if (str == null) {
            return null;
        }
        // Applying xor twice restores each byte, so Decode undoes this by Base64-decoding and
        // applying the same xor. The array is changed in place, which is harmless here because
        // getBytes returns a new array.
        return Base64.encodeToString(xor(str.getBytes(UTF8)), Base64.NO_WRAP);
    }

    /** Encode 的逆运算;不是 Encode 得到的值返回空串 */
    public static String Decode(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        try {
            String value = new String(xor(Base64.decode(str, Base64.NO_WRAP)), UTF8);
            // Re-encodes the result and compares it with the input, so only strings Encode could
            // have produced are accepted. For example, bytes that are not valid UTF-8 decode to
            // replacement characters, re-encode differently, and give "".
            return Encode(value).equals(str) ? value : "";
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static byte[] xor(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] ^ ENCODE_KEY);
        }
        return bytes;
    }

    /** 600 毫秒内的再次点击视为重复点击 */
    public static boolean isFastDoubleClick() {
        long time = SystemClock.elapsedRealtime();
        long diff = time - lastClickTime;
        // Example: clicks at 5000 and 5400 ms give a diff of 400 and count as a repeat.
        // lastClickTime is not updated on a repeat, so a third click at 5700 has a diff of 700 and
        // passes. A diff of 0 or less also passes.
        if (0 < diff && diff < 600) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    public static boolean isEmailAddress(String email) {
        return email != null && email.matches("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    }

    /** 大陆 11 位手机号 */
    public static boolean isPhoneNumber(String phone) {
        // Accepts exactly 11 digits, starting with 1 and with a second digit from 3 to 9.
        return phone != null && phone.matches("^1[3-9]\\d{9}$");
    }

    /** 当前时间,yyyy-MM-dd HH:mm */
    public static String formatTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());
    }

    /** 毫秒数转成 mm:ss */
    public static String formatSecondTime(int millisecond) {
        int second = millisecond / 1000;
        // Example: 125000 ms is 125 s, giving "02:05". Fractions of a second are dropped, and
        // minutes are not capped, so 100 minutes or more gives three digits.
        return String.format(Locale.getDefault(), "%02d:%02d", second / 60, second % 60);
    }

    /** 当天日期,yyyy-MM-dd */
    public static String getDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    }

    public static String IntegerToString(Integer value) {
        return value == null ? "0" : String.valueOf(value);
    }

    /** 把 fromPattern 格式的时间串转成 toPattern 格式,解析失败时原样返回 */
    public static String StringPattern(String date, String fromPattern, String toPattern) {
        try {
            Date d = new SimpleDateFormat(fromPattern, Locale.getDefault()).parse(date);
            return new SimpleDateFormat(toPattern, Locale.getDefault()).format(d);
        } catch (Exception e) {
            // Any failure, including a null or non-matching input, returns the input unchanged.
            return date;
        }
    }

    /**
     * 置顶开始时间(毫秒数串,或 yyyy-MM-dd HH:mm:ss)到现在经过的分钟数;
     * 无法解析时抛出异常,由调用处处理
     */
    public static long getDiffDate(String date) throws Exception {
        long start;
        // Digits-only input is taken as epoch milliseconds; any other text must match yyyy-MM-dd
        // HH:mm:ss, or parse throws.
        if (date.matches("\\d+")) {
            start = Long.parseLong(date);
        } else {
            start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(date).getTime();
        }
        // Integer division truncates, so 119999 ms elapsed gives 1 minute; a start time in the
        // future gives a negative count.
        return (System.currentTimeMillis() - start) / (60 * 1000);
    }

    /** 内容是否含有黑名单词(黑名单以 ";" 分隔) */
    public static boolean isContainBlackList(Context context, String content) {
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        // The list is read from preferences on every call.
        String blackList = new PreferenceUtil(context).getBlackList();
        if (TextUtils.isEmpty(blackList)) {
            return false;
        }
        for (String word : blackList.split(";")) {
            // Empty items from ";;" or a trailing ";" are skipped; matching is a plain,
            // case-sensitive substring test.
            if (!TextUtils.isEmpty(word) && content.contains(word)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSDCardExists() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
