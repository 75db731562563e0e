// Stand-in for Umeng share's PlatformConfig (share platform keys): the keys are not used here.
package com.umeng.socialize;

public class PlatformConfig {

    public static void setWeixin(String appId, String appSecret) {
    }

    public static void setQQZone(String appId, String appKey) {
    }
}
