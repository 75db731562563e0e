// Stand-in for Hyphenate EaseUI's EaseUserUtils: the short display name of a user name (phone number masked in the middle).
package com.hyphenate.easeui.utils;

public class EaseUserUtils {

    /**
     * 手机号等较长的用户名只显示前3位和后4位，如 138****5678；短名字原样返回，null 返回 ""。
     */
    public static String getUserShotName(String username) {
        if (username == null) {
            return "";
        }
        if (username.length() < 8) {
            return username;
        }
        return username.substring(0, 3) + "****" + username.substring(username.length() - 4);
    }
}
