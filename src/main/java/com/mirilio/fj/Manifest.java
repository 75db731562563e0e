package com.mirilio.fj;

/**
 * Holds the custom permission name string as a compile-time constant.
 */
public final class Manifest {
    //内部一个权限类
    public static final class permission {
        //内部权限静态变量
        public static final String fj = "getui.permission.GetuiService.com.dayday.fj";
    }
}
