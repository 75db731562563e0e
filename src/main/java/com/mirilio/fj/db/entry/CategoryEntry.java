/*
 * Plain row holding a category's id, name, new-article count and resource id.
 */
package com.mirilio.fj.db.entry;

/**
 * Category数据表
 *
 */
public class CategoryEntry {
    public int categoryId;//分类id
    public String categoryName;//分类名字
    public static final int showNewCount=1000;
    public int newCount;//新文章数
    public int resourceId;//该分类对应的资源文件ID
}
