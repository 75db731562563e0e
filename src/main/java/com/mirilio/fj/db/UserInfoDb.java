/*
 * Maps UserInfoEntry objects to and from rows of the userinfo table. It does this by supplying the
 * generic DataBaseUtil base class with the table name, the queried columns, ContentValues for
 * insert and update, an update where clause and a Cursor-to-entry factory. The nested table class
 * holds every column name these methods use. The two lookups by userName build their where clauses
 * with escapeQuoted.
 */
package com.mirilio.fj.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.mirilio.fj.db.entry.UserInfoEntry;

public class UserInfoDb extends DataBaseUtil<UserInfoEntry> {
    public UserInfoDb(Context context) {
        super(context);
    }

    /**
     * userId is left out so SQLite's autoincrement assigns it on insert.
     */
    @Override
    public ContentValues getInsertContentValues(UserInfoEntry entry) {
        final ContentValues values = new ContentValues();
        values.put(table.col_userName, entry.userName);
        values.put(table.col_userNick, entry.userNick);
        values.put(table.col_userHeadUrl, entry.userHeadUrl);
        values.put(table.col_userInfoUpdateTime, entry.userInfoUpdateTime);
        values.put(table.col_userInfoA, entry.userInfoA);
        values.put(table.col_userInfoB, entry.userInfoB);
        values.put(table.col_userInfoC, entry.userInfoC);
        return values;
    }

    /**
     * Reads each field by column name, so the cursor must contain all eight columns, since
     * getColumnIndex returns -1 for a missing one.
     */
    @Override
    public UserInfoEntry create(Cursor cursor) {
        UserInfoEntry entry = new UserInfoEntry();
        entry.userId = cursor.getInt(cursor.getColumnIndex(table.col_userId));
        entry.userName = cursor.getString(cursor.getColumnIndex(table.col_userName));
        entry.userNick = cursor.getString(cursor.getColumnIndex(table.col_userNick));
        entry.userHeadUrl = cursor.getString(cursor.getColumnIndex(table.col_userHeadUrl));
        entry.userInfoUpdateTime = cursor.getString(cursor.getColumnIndex(table.col_userInfoUpdateTime));
        entry.userInfoA = cursor.getString(cursor.getColumnIndex(table.col_userInfoA));
        entry.userInfoB = cursor.getString(cursor.getColumnIndex(table.col_userInfoB));
        entry.userInfoC = cursor.getString(cursor.getColumnIndex(table.col_userInfoC));
        return entry;
    }

    /**
     * Lists the same eight columns that create reads, so cursors built from this list satisfy
     * create.
     */
    @Override
    protected String[] getQueryKeyList() {
        return new String[]{
                table.col_userId, table.col_userName,
                table.col_userNick, table.col_userHeadUrl,
                table.col_userInfoUpdateTime, table.col_userInfoA,
                table.col_userInfoB, table.col_userInfoC
        };
    }

    @Override
    protected String getTableName() {
        return table.name;
    }

    /**
     *  根据用户名删除用户信息
     * @param userName 用户名
     */
    public boolean deleteByUserName(String userName)
    {
        // Example: the name a"b gives the clause userName = "a""b".
        String whereClause = table.col_userName+" = \""+ escapeQuoted(userName) + "\"";
        return  deleteAll(whereClause);
    }

    /**
     * get user info by userName
     * @param userName 用户名
     * @return
     */
    public Cursor getUserInfoEntryByUserName(String userName)
    {
        // Same quoting as deleteByUserName, with the selection passed straight through and the
        // other two arguments null.
        String selection = table.col_userName +" = \"" + escapeQuoted(userName) + "\"";
        return super.findBySelection(selection,null,null);
    }

    // doubles embedded quotes so the value stays inside the "..." literal
    private static String escapeQuoted(String value) {
        // String.valueOf turns a null name into the text null, so this never throws on null input.
        return String.valueOf(value).replace("\"", "\"\"");
    }

    /**
     * Unlike the insert values, this includes userId, so an update also writes the entry's id.
     */
    @Override
    public ContentValues getUpdateContentValues(UserInfoEntry userInfoEntry) {
        final ContentValues values = new ContentValues();
        values.put(table.col_userId, userInfoEntry.userId);
        values.put(table.col_userName, userInfoEntry.userName);
        values.put(table.col_userNick, userInfoEntry.userNick);
        values.put(table.col_userHeadUrl, userInfoEntry.userHeadUrl);
        values.put(table.col_userInfoUpdateTime, userInfoEntry.userInfoUpdateTime);
        values.put(table.col_userInfoA, userInfoEntry.userInfoA);
        values.put(table.col_userInfoB, userInfoEntry.userInfoB);
        values.put(table.col_userInfoC, userInfoEntry.userInfoC);
        return values;
    }

    @Override
    public String getUpdateWhereClause(UserInfoEntry entry) {
        // Example: userId 5 gives userId= "5", which matches that one row.
        return table.col_userId+"= \""+ entry.userId+"\"";
    }

    /**
     * These names must match the columns declared by CREAT_USERINFO in SQLHelper.
     */
    public static final class table {
        public static final String name = "userinfo";

        public static final String col_userId = "userId";
        public static final String col_userName = "userName";
        public static final String col_userNick = "userNick";
        public static final String col_userHeadUrl = "userHeadUrl";
        public static final String col_userInfoUpdateTime = "userInfoUpdateTime";
        public static final String col_userInfoA = "userInfoA";
        public static final String col_userInfoB = "userInfoB";
        public static final String col_userInfoC = "userInfoC";
    }
}
