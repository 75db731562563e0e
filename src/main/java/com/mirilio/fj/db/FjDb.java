/*
 * Maps FjEntry article records to the jingwen table for DataBaseUtil, keyed by jingId, which is
 * element 0 of getQueryKeyList(). Insert values leave jingId out, while update values and
 * getUpdateWhereClause carry it. So replace() inserts a new article and falls back to updating the
 * row with the same jingId. Lookups by category, name, search text and distinct category return
 * cursors the caller must close; getNearById builds and closes its own list. The nested table
 * class holds the names every method shares, and the trailing constants hold the stored "0"/"1"
 * flag values.
 */
package com.mirilio.fj.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.mirilio.fj.db.entry.FjEntry;

import java.util.ArrayList;

public class FjDb extends DataBaseUtil<FjEntry> {

    public FjDb(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return table.name;
    }

    /**
     * Keys must be the same column names create() reads back, because rows round-trip by name.
     */
    @Override
    public ContentValues getInsertContentValues(FjEntry entry) {
        ContentValues value = new ContentValues();
        //注意！！！这个key很重要！跟FjEntry中的是一样的！
        value.put(table.col_name, entry.name);
        value.put(table.col_author, entry.author);
        value.put(table.col_url, entry.url);
        value.put(table.col_categoryName, entry.categoryName);
        value.put(table.col_scrollPosition, entry.scrollPosition);
        value.put(table.col_isCollection, entry.isCollection);
        value.put(table.col_isRead, entry.isRead);
        value.put(table.col_remark, entry.remark);
        value.put(table.col_articleType, entry.articleType);
        return value;
    }

    @Override
    public ContentValues getUpdateContentValues(FjEntry entry) {
        ContentValues value = new ContentValues();
        //注意！！！这个key很重要！跟FjEntry中的是一样的！
        value.put(table.col_jingId, entry.jingId);
        value.put(table.col_name, entry.name);
        value.put(table.col_author, entry.author);
        value.put(table.col_url, entry.url);
        value.put(table.col_categoryName, entry.categoryName);
        value.put(table.col_scrollPosition, entry.scrollPosition);
        value.put(table.col_isCollection, entry.isCollection);
        value.put(table.col_isRead, entry.isRead);
        value.put(table.col_remark, entry.remark);
        value.put(table.col_articleType, entry.articleType);
        return value;
    }

    @Override
    public String getUpdateWhereClause(FjEntry entry) {
        // For jingId 12 this yields jingId= "12", with the value placed inline in the clause
        // rather than bound as an argument.
        return table.col_jingId + "= \"" + entry.jingId + "\"";
    }

    /**
     * 从cursor获得各个字段信息封装到一个Entry相关的实体中
     */
    @Override
    public FjEntry create(Cursor cursor) {
        // Each column is found by name, so the cursor must include all ten columns listed in
        // getQueryKeyList().
        FjEntry fjEntry = new FjEntry();
        fjEntry.jingId = cursor.getInt(cursor.getColumnIndex(table.col_jingId));
        fjEntry.name = cursor.getString(cursor.getColumnIndex(table.col_name));
        fjEntry.author = cursor.getString(cursor.getColumnIndex(table.col_author));
        fjEntry.url = cursor.getString(cursor.getColumnIndex(table.col_url));
        fjEntry.categoryName = cursor.getString(cursor.getColumnIndex(table.col_categoryName));
        fjEntry.scrollPosition = cursor.getInt(cursor.getColumnIndex(table.col_scrollPosition));
        // isCollection and isRead are kept as strings holding "0" or "1", matching the constants
        // at the end of the class.
        fjEntry.isCollection = cursor.getString(cursor.getColumnIndex(table.col_isCollection));
        fjEntry.isRead = cursor.getString(cursor.getColumnIndex(table.col_isRead));
        fjEntry.remark = cursor.getString(cursor.getColumnIndex(table.col_remark));
        fjEntry.articleType = cursor.getString(cursor.getColumnIndex(table.col_articleType));
        return fjEntry;
    }

    /**
     * 跟关键字参数
     */
    @Override
    protected String[] getQueryKeyList() {
        // Only element 0 has a fixed role: jingId, the column DataBaseUtil's key lookups and
        // deletes match on.
        return new String[]{table.col_jingId, table.col_name, table.col_author, table.col_url,
                table.col_categoryName, table.col_scrollPosition, table.col_isCollection,
                table.col_isRead, table.col_remark, table.col_articleType};
    }

    //根据分类名称查询缓存下来的数据
    public Cursor getByCategoryName(String categoryName) {
        String where = table.col_categoryName + " = ?";
        // String.valueOf turns a null category into the text "null", so the bound argument itself
        // is never null.
        return findBySelection(where, new String[]{String.valueOf(categoryName)}, null);
    }

    //查询某个jingwen
    public Cursor getFjEntryByName(String name) {
        String where = table.col_name + " = ?";
        return findBySelection(where, new String[]{String.valueOf(name)}, null);
    }

    /**
     * 查询分类名称
     */
    public Cursor getAllCategoryName() {

        // The cursor holds only the categoryName column, one row per distinct value, so it must
        // not be passed to create().
        String sql = "select distinct " + table.col_categoryName + " from " + table.name;
        return query(sql, null);
    }

    /**
     * 搜索文章
     */
    public Cursor search(String name) {
        String where =  table.col_name +" like ? or "+
                        table.col_author+" like ?"+
                        " and "+table.col_articleType +" =\"0\"";
        // The same pattern is bound to both placeholders; e.g. "abc" becomes "%abc%", matching any
        // value containing abc.
        String pattern = "%" + name + "%";
        return findBySelection(where, new String[]{pattern, pattern}, null);
    }

    /**
     * 获取id不小于jingId的第一篇文章
     */
    public ArrayList<FjEntry> getNearById(String jingId) {
        ArrayList<FjEntry> listfjEntry = new ArrayList<>();
        // 排序与条数限制作为单独参数传入
        String where = table.col_jingId + " >= ?";
        // Ascending order with limit "1" picks the smallest jingId at or above the argument. With
        // ids 3, 5 and 8 and argument "4", the list holds the entry with id 5; it is empty when no
        // id qualifies.
        Cursor cursor = findBySelection(where, new String[]{jingId}, table.col_jingId + " ASC", "1");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    FjEntry entry = create(cursor);
                    listfjEntry.add(entry);
                }
            }
            cursor.close();
        }
        return listfjEntry;
    }


    //columnName
    static public final class table {
        public static final String name = "jingwen";
        public static final String col_jingId = "jingId";//文章id
        public static final String col_name = "name";//文章名字
        public static final String col_author = "author";//文章作者
        public static final String col_url = "url";//文章url
        public static final String col_categoryName = "categoryName";//文章分类名称
        public static final String col_scrollPosition = "scrollPosition";//阅读滚动位置
        public static final String col_isCollection = "isCollection";//文章收藏或非收藏状态
        public static final String col_isRead = "isRead";//是否已读
        public static final String col_remark = "remark";//备注
        public static final String col_articleType = "articleType";//文章类型  目录还是全文
    }

    /**
     * Stored articleType values: "1" marks a catalog entry and "0" full text, the value search()
     * compares against.
     */
    public static final String articleType_Catalog = "1";//目录
    public static final String articleType_Content = "0";//全文

    public static final String unRead = "0";//未读
    public static final String isRead = "1";//已读

    public static final String unCollection = "0";//未收藏
    public static final String isCollection = "1";//已收藏
}
