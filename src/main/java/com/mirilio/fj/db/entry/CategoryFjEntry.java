/*
 * Plain row linking one categoryId to one jingId, with no accessors.
 */
package com.mirilio.fj.db.entry;

/**
 * Category-Fj映射表
 *
 */
public class CategoryFjEntry {
    public int categoryId;
    public String jingId;
}
