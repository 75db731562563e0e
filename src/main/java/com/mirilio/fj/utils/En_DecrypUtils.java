/*
 * Offers a static decrypt that always throws UnsupportedOperationException, whatever bytes it is
 * given.
 */
package com.mirilio.fj.utils;

/**
 * 经文资源解密的占位:本工程不含解密实现,decrypt 一律拒绝
 */
public class En_DecrypUtils {

    public static byte[] decrypt(byte[] data) throws Exception {
        throw new UnsupportedOperationException("decrypt is not available");
    }
}
