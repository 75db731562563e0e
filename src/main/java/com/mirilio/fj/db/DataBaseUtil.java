/*
 * Generic data access over an SQLite database reached through SQLHelper. Subclasses name a table,
 * list its columns and map entries to and from ContentValues and Cursor rows. The methods here
 * turn those mappings into insert, update, delete, replace and query calls. Each call goes through
 * dbHelper.open() against the table from getTableName(). Single-key operations take element 0 of
 * getQueryKeyList() as the key column and bind the caller's value to a '?' placeholder. Methods
 * that return a Cursor leave closing it to the caller, while those returning entries or counts
 * close their own cursor.
 */
package com.mirilio.fj.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mirilio.fj.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class DataBaseUtil<T> {
    private static final String TAG = "DataBaseUtil";
    /**
     * Label used in log lines; it defaults to the subclass's simple name, e.g. "FjDb".
     */
    protected String        tag = null;

    private SQLHelper dbHelper;

    public DataBaseUtil(Context context) {
        this(null, context);
    }

    public DataBaseUtil(String tag, Context context) {
        if (dbHelper == null) {
            dbHelper = new SQLHelper(context);
        }
        this.tag = (tag == null ? this.getClass().getSimpleName() : tag);
    }

    /**
     * Returns the row id from SQLiteDatabase.insert, which is -1 when the row is rejected.
     */
    public long insert(T entry) {
        LogUtil.d(TAG, "[insert]<" + tag + ">:" + entry.toString());
        return dbHelper.open().insert(getTableName(), null, getInsertContentValues(entry));
    }

    /**
     * All inserts share one transaction and commit together only if the loop finishes. Returns
     * false only when an exception escapes the loop.
     */
    public boolean insert(List<T> entrys) {
        LogUtil.d(TAG, "[insert]<" + tag + ">:" + entrys.toString());
        SQLiteDatabase db = dbHelper.open();
        db.beginTransaction();
        try {
            for (T t : entrys) {
                db.insert(getTableName(), null, getInsertContentValues(t));
            }
            db.setTransactionSuccessful();
            return true;
        }
        catch (Exception e) {
            LogUtil.e(tag, "insert values error!", e);
            return false;
        }
        finally {
            // endTransaction commits if setTransactionSuccessful ran and rolls back otherwise, so
            // it must run on every path.
            db.endTransaction();
        }
    }

    /**
     * where is a key value, not a clause: it is matched against element 0 of getQueryKeyList(),
     * and an empty or null value updates every row. Returns false when no row changed, e.g. key
     * "7" with no such row.
     */
    public boolean update(T entry, String where) {
        boolean success = true;
        LogUtil.d(TAG, "[update]<" + tag + ">:" + entry.toString());
        if (TextUtils.isEmpty(where)) {// 当where为空时,更新所有数据
            if (dbHelper.open().update(getTableName(), getUpdateContentValues(entry), null, null) <= 0) {
                success = false;
            }
        }
        else {
            if (dbHelper.open().update(getTableName(), getUpdateContentValues(entry),
                    getQueryKeyList()[0] + "=?", new String[]{where}) <= 0) {
                success = false;
            }
        }
        return success;
    }

    public boolean update(ContentValues values, String selection, String[] selectionArgs) {
        return dbHelper.open().update(getTableName(), values, selection, selectionArgs) > 0;
    }

    /**
     * where is a key value bound to the first key column; the result is true when at least one row
     * was deleted.
     */
    public boolean delete(String where) {
        LogUtil.d(TAG, "[delete]<" + tag + ">:" + where);
        return dbHelper.open().delete(getTableName(), getQueryKeyList()[0] + "=?", new String[]{where}) > 0;
    }

    public boolean delete(String whereClause, String[] whereArgs) {
        LogUtil.d(TAG, "[delete]<" + tag + ">:" + whereClause + whereArgs);
        return dbHelper.open().delete(getTableName(), whereClause, whereArgs) > 0;
    }

    /**
     * Each array element is deleted as a separate key inside one transaction. The result is false
     * only when an exception interrupts the loop, and then endTransaction rolls back every delete
     * made by this call.
     */
    public boolean delete(String[] where) {
        boolean success = true;
        LogUtil.d(TAG, "[delete]<" + tag + ">:" + where);
        SQLiteDatabase db = dbHelper.open();
        db.beginTransaction();
        try {
            for (int i = 0; i < where.length; i++) {
                db.delete(getTableName(), getQueryKeyList()[0] + "=?", new String[]{where[i]});
            }
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            success = false;
            LogUtil.e(tag, "delete :[" + where.length + "] error.", e);
        }
        finally {
            db.endTransaction();
        }
        return success;
    }

    /**
     * condition is used as a raw where clause with no arguments, and null deletes every row.
     * Returns true when at least one row was removed.
     */
    public boolean deleteAll(String condition) {
        LogUtil.d(TAG, "[deleteAll]<" + tag + ">");
        SQLiteDatabase db = dbHelper.open();
        boolean success = false;
        db.beginTransaction();
        int rowAffected = db.delete(getTableName(), condition, null);
        db.setTransactionSuccessful();
        db.endTransaction();
        success = rowAffected > 0;
        return success;
    }

    /**
     * Looks up by the first key column and builds at most one entry, from the first matching row.
     * Returns null when nothing matches, and always closes the cursor it got.
     */
    public T get(String key) {
        LogUtil.d(TAG, "[get]<" + tag + ">:" + key);
        T entry = null;
        Cursor c = find(getQueryKeyList(), getQueryKeyList()[0] + "=?", new String[]{key}, null, null, null);
        if (c != null) {
            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    entry = create(c);
                }
            }
            c.close();
        }
        return entry;
    }

    /**
     * Selects every column from getQueryKeyList() so that create() can read each one by name;
     * order is an ORDER BY clause or null.
     */
    public Cursor findAll(String order) {
        LogUtil.d(TAG, "[findAll]<" + tag + "><order:" + order + ">");
        return find(getQueryKeyList(), null, null, null, null, order);
    }

    /**
     * Walks the cursor from before its first row with moveToNext and converts each row. Returns an
     * empty list for an empty table, and null only when the query gave no cursor.
     */
    public List<T> findAllList(String order) {
        List<T> entrys = new ArrayList<T>();
        Cursor c = findAll(order);
        if (c != null) {
            while (c.moveToNext()) {
                entrys.add(create(c));
            }
            c.close();
        }
        else {
            entrys = null;
        }
        return entrys;
    }

    public Cursor findBySelection(String where, String[] whereValue, String orderBy) {
        return findBySelection(where, whereValue, orderBy, null);
    }

    public Cursor findBySelection(String where, String[] whereValue, String orderBy, String limit) {
        return find(getQueryKeyList(), where, whereValue, null, null, orderBy, limit);
    }

    /**
     * Counts rows by running a full query and reading the cursor's row count.
     */
    public int getCount() {
        int count = 0;
        Cursor c = findAll(null);
        if (c != null) {
            count = c.getCount();
            c.close();
        }
        return count;
    }

    protected Cursor find(String[] queryKeyList, String selection, String[] selectionArgs, String groupBy,
                          String having, String orderBy) {
        LogUtil.d(TAG, "[find]<" + tag + ">:");
        return find(queryKeyList, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    protected Cursor find(String[] queryKeyList, String selection, String[] selectionArgs, String groupBy,
                          String having, String orderBy, String limit) {
        LogUtil.d(TAG, "[find]<" + tag + ">:");
        return dbHelper.open().query(getTableName(), queryKeyList, selection, selectionArgs, groupBy, having,
                orderBy, limit);
    }

    protected Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
                           String orderBy, String limit) {
        LogUtil.d(TAG, "[query]<" + tag + ">:");
        return dbHelper.open().query(distinct, table, columns, selection, selectionArgs, null, null, orderBy, limit);
    }

    /**
     * Raw SQL against any table; the caller closes the cursor, and should pass it to create() only
     * if it holds every column create() reads.
     */
    protected Cursor query(String sql, String[] selectionArgs) {
        return dbHelper.open().rawQuery(sql, selectionArgs);
    }

    public void closeDB() {
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    /**
     * Upserts each entry inside one transaction. It first tries insertOrThrow, and on SQLException
     * updates the row picked by getUpdateWhereClause. If both fail, both errors are logged and the
     * loop goes on with the next entry.
     */
    public void replace(List<T> entrys) {
        LogUtil.d(TAG, "[replace list]<" + tag + ">");
        SQLiteDatabase db = dbHelper.open();
        db.beginTransaction();
        try {
            for (T entry : entrys) {
                try {
                    dbHelper.open().insertOrThrow(getTableName(), null, getInsertContentValues(entry));
                } catch (SQLException e) {
                    try {
                        dbHelper.open().update(getTableName(), getUpdateContentValues(entry) , getUpdateWhereClause(entry), null);
                    } catch (SQLException e1) {
                        LogUtil.e(TAG, "", e);
                        LogUtil.e(TAG, "", e1);
                    }
                }
            }
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            LogUtil.e(TAG, "", e);
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Uses the same insert-then-update fallback for one entry. Returns true only when the insert
     * succeeds, and false when it falls back to an update.
     */
    public boolean replace(T entry) {
        LogUtil.d(TAG, "[replace]<" + tag + ">");
        boolean result = false;
        try {
            dbHelper.open().insertOrThrow(getTableName(), null, getInsertContentValues(entry));
            result = true;
        } catch (SQLException e) {
            try {
                dbHelper.open().update(getTableName(), getUpdateContentValues(entry), getUpdateWhereClause(entry), null);
            } catch (SQLException e1) {
                LogUtil.e(TAG, "", e);
                LogUtil.e(TAG, "", e1);
            }
        }
        return result;
    }

    /**
     * Update only, never insert; true when the clause from getUpdateWhereClause matched at least
     * one row.
     */
    public boolean replaceOnly(T entry) {
        return dbHelper.open().update(getTableName(), getUpdateContentValues(entry), getUpdateWhereClause(entry), null) > 0;
    }

    protected abstract String getTableName();

    /**
     * 创建数据
     */
    public abstract T create(Cursor cursor);

    /**
     * 获取插入数据的ContentValues
     */
    public abstract ContentValues getInsertContentValues(T entry);

    public abstract ContentValues getUpdateContentValues(T entry);

    public abstract String getUpdateWhereClause(T entry);

    /**
     * Columns selected by the find calls. Element 0 is the key column matched by get,
     * delete(String), delete(String[]) and update(T, String).
     */
    protected abstract String[] getQueryKeyList();
}
