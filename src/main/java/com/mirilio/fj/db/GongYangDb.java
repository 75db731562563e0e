/*
 * Maps GongYangEntry records to the gongyang table for DataBaseUtil, keyed by gongyangId.
 * gongyangId is element 0 of getQueryKeyList() and the column in getUpdateWhereClause. Inserts
 * leave gongyangId out, while updates write it back unchanged on the matched row. That lets
 * replace() add a new record or fall back to rewriting the one with the same id. Reading back
 * through create() needs all twelve columns, which every query here selects through
 * getQueryKeyList(). The helpers at the end look up or delete one record by id, or list all
 * records sorted by id in either direction, leaving cursors for the caller to close.
 */
package com.mirilio.fj.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.mirilio.fj.db.entry.GongYangEntry;

public class GongYangDb extends DataBaseUtil<GongYangEntry> {

    public GongYangDb(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return table.name;
    }

    @Override
    public ContentValues getInsertContentValues(GongYangEntry entry) {
        // Keys must match the column names create() reads, since fields round-trip by name; each
        // item has a paired start-time and use-time column, except foxiang and cup.
        ContentValues value = new ContentValues();
        //注意！！！这个key很重要！跟GongYangEntry中的是一样的！
        value.put(table.col_foxiang, entry.foxiang);
        value.put(table.col_huaping, entry.huaping);
        value.put(table.col_fruit, entry.fruit);
        value.put(table.col_xiang, entry.xiang);
        value.put(table.col_xiang_startTime, entry.xiang_startTime);
        value.put(table.col_xiang_useTime, entry.xiang_useTime);
        value.put(table.col_fruit_startTime, entry.fruit_startTime);
        value.put(table.col_fruit_useTime, entry.fruit_useTime);
        value.put(table.col_huaping_startTime, entry.huaping_startTime);
        value.put(table.col_huaping_useTime, entry.huaping_useTime);
        value.put(table.col_cup, entry.cup);

        return value;
    }

    @Override
    public ContentValues getUpdateContentValues(GongYangEntry entry) {
        ContentValues value = new ContentValues();
        //注意！！！这个key很重要！跟GongYangEntry中的是一样的！
        value.put(table.col_gongyangId, entry.gongyangId);
        value.put(table.col_foxiang, entry.foxiang);
        value.put(table.col_huaping, entry.huaping);
        value.put(table.col_fruit, entry.fruit);
        value.put(table.col_xiang, entry.xiang);
        value.put(table.col_xiang_startTime, entry.xiang_startTime);
        value.put(table.col_xiang_useTime, entry.xiang_useTime);
        value.put(table.col_fruit_startTime, entry.fruit_startTime);
        value.put(table.col_fruit_useTime, entry.fruit_useTime);
        value.put(table.col_huaping_startTime, entry.huaping_startTime);
        value.put(table.col_huaping_useTime, entry.huaping_useTime);
        value.put(table.col_cup, entry.cup);
        return value;
    }

    @Override
    public String getUpdateWhereClause(GongYangEntry entry) {
        // For gongyangId 4 this yields gongyangId= "4", the clause replace() and replaceOnly() use
        // to find the row.
        return table.col_gongyangId + "= \"" + entry.gongyangId + "\"";
    }

    /**
     * 从cursor获得各个字段信息封装到一个GongYangEntry相关的实体中
     */
    @Override
    public GongYangEntry create(Cursor cursor) {
        // All columns are looked up by name, so a cursor missing any of the twelve would fail
        // here; the time fields are read as strings.
        GongYangEntry gongyangEntry = new GongYangEntry();
        gongyangEntry.gongyangId = cursor.getInt(cursor.getColumnIndex(table.col_gongyangId));
        gongyangEntry.foxiang = cursor.getString(cursor.getColumnIndex(table.col_foxiang));
        gongyangEntry.huaping = cursor.getString(cursor.getColumnIndex(table.col_huaping));
        gongyangEntry.fruit = cursor.getString(cursor.getColumnIndex(table.col_fruit));
        gongyangEntry.xiang = cursor.getString(cursor.getColumnIndex(table.col_xiang));
        gongyangEntry.xiang_startTime = cursor.getString(cursor.getColumnIndex(table.col_xiang_startTime));
        gongyangEntry.xiang_useTime = cursor.getString(cursor.getColumnIndex(table.col_xiang_useTime));
        gongyangEntry.fruit_startTime = cursor.getString(cursor.getColumnIndex(table.col_fruit_startTime));
        gongyangEntry.fruit_useTime = cursor.getString(cursor.getColumnIndex(table.col_fruit_useTime));
        gongyangEntry.huaping_startTime = cursor.getString(cursor.getColumnIndex(table.col_huaping_startTime));
        gongyangEntry.huaping_useTime = cursor.getString(cursor.getColumnIndex(table.col_huaping_useTime));
        gongyangEntry.cup = cursor.getString(cursor.getColumnIndex(table.col_cup));
        return gongyangEntry;
    }

    /**
     * 跟关键字参数
     */
    @Override
    protected String[] getQueryKeyList() {
        // gongyangId must stay first: DataBaseUtil's get, delete(String) and update(T, String)
        // match element 0.
        return new String[]{table.col_gongyangId,
                table.col_foxiang,
                table.col_huaping,
                table.col_fruit,
                table.col_xiang,
                table.col_xiang_startTime,
                table.col_xiang_useTime,
                table.col_fruit_startTime,
                table.col_fruit_useTime,
                table.col_huaping_startTime,
                table.col_huaping_useTime,
                table.col_cup};
    }

    /**
     * Binds the id as a '?' argument; the returned cursor has all columns and must be closed by
     * the caller.
     */
    public Cursor getByGongyangId(String gongyangId) {
        String where = table.col_gongyangId + " =?";
        return findBySelection(where, new String[]{gongyangId}, null);
    }

    /**
     * Returns true when at least one row with that id was removed.
     */
    public boolean deleteByGongyangId(String gongyangId){
        String where = table.col_gongyangId + " =?";
        return delete(where, new String[]{gongyangId});
    }


    public Cursor getGongYangEntry() {

        // Passes gongyangId as the ORDER BY clause, so rows come back in ascending id order.
        return findAll(table.col_gongyangId);
    }

    /**
     * Same full-column query sorted by highest gongyangId first, with no filter and no limit.
     */
    public Cursor findAllOrderByIdDesc(){
        return findBySelection(null,null,table.col_gongyangId+" DESC");
    }


    //表格名字及列名
    public static final class table {
        /**
         * Table and column names shared by every method above and by create().
         */
        public static final String name = "gongyang";
        public static final String col_gongyangId = "gongyangId";
        public static final String col_foxiang = "foxiang";
        public static final String col_huaping = "huaping";
        public static final String col_fruit = "fruit";
        public static final String col_xiang = "xiang";
        public static final String col_xiang_startTime = "xiang_startTime";
        public static final String col_xiang_useTime = "xiang_useTime";
        public static final String col_fruit_startTime = "fruit_startTime";
        public static final String col_fruit_useTime = "fruit_useTime";
        public static final String col_huaping_startTime = "huaping_startTime";
        public static final String col_huaping_useTime = "huaping_useTime";
        public static final String col_cup = "cup";
    }
}
