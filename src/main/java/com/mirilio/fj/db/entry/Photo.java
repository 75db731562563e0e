/*
 * Wraps one image path; because there is no equals override, Photos are compared by getPath().
 */
package com.mirilio.fj.db.entry;

/**
 * 相册中的一张图片, 以路径区分
 */
public class Photo {
    private String path;

    public Photo(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
