/*
 * Maps advertisement records to and from rows of the "ad" table for the generic DataBaseUtil base
 * class. The base class calls back into this class for the table name, the columns to query, the
 * conversion of a cursor row into an AdEntry, the ContentValues used for inserts and updates, and
 * the where clause that picks the row to update. Rows are keyed by the objectId column, which
 * holds the entry's id field. getAllAd is the only query added here, and it reads rows
 * newest-first by createdTime.
 */
package com.mirilio.fj.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.mirilio.fj.db.entry.AdEntry;

import java.util.List;

public class AdDb  extends DataBaseUtil<AdEntry> {

    /**
     * Every SQL identifier this class uses comes from these constants, so a column rename is made
     * here once.
     */
    public static final class table {
        public final static String name = "ad";
        public static final String col_objectId = "objectId";
        public static final String col_adClickUrl  = "adClickUrl";
        public static final String col_adImageUrl  = "adImageUrl";
        public static final String col_adTitle  = "adTitle";
        public static final String col_adClickCount   = "adClickCount";
        public static final String col_isShow  = "isShow";
        public static final String col_isReward  = "isReward";
        public static final String col_createdTime   = "createdTime";// String
        public static final String col_isUploadComment   = "isUploadComment";
        public static final String col_likeCount   = "likeCount";
    }

    protected String getTableName() {
        return table.name;
    }

    @Override
    protected String[] getQueryKeyList() {
        // Lists all ten columns that create() reads back from a cursor.
        return new String[] {
                table.col_objectId,
                table.col_adImageUrl,
                table.col_adClickUrl,
                table.col_adTitle,
                table.col_adClickCount,
                table.col_isShow,
                table.col_isReward,
                table.col_createdTime,
                table.col_isUploadComment,
                table.col_likeCount
        };
    }

    public AdDb(Context context) {
        super(context);
    }


    @Override
    public AdEntry create(Cursor cursor) {
        AdEntry adEntry = new AdEntry();
        // The objectId column fills both the id field and the value set through setObjectId, so
        // the two agree on every entry built here.
        adEntry.id = cursor.getString(cursor.getColumnIndex(table.col_objectId));
        adEntry.setObjectId(adEntry.id);
        adEntry.adClickUrl = cursor.getString(cursor.getColumnIndex(table.col_adClickUrl));
        adEntry.adImageUrl = cursor.getString(cursor.getColumnIndex(table.col_adImageUrl));
        adEntry.adTitle = cursor.getString(cursor.getColumnIndex(table.col_adTitle));
        adEntry.adClickCount = cursor.getInt(cursor.getColumnIndex(table.col_adClickCount));
        // isShow and isReward are kept as text, while adClickCount, isUploadComment and likeCount
        // are read as ints.
        adEntry.isShow = cursor.getString(cursor.getColumnIndex(table.col_isShow));
        adEntry.isReward = cursor.getString(cursor.getColumnIndex(table.col_isReward));
        adEntry.createdTime = cursor.getString(cursor.getColumnIndex(table.col_createdTime));
        adEntry.isUploadComment = cursor.getInt(cursor.getColumnIndex(table.col_isUploadComment));
        adEntry.likeCount = cursor.getInt(cursor.getColumnIndex(table.col_likeCount));
        return adEntry;
    }

    @Override
    public ContentValues getInsertContentValues(AdEntry entry) {
        ContentValues values = new ContentValues();
        values.put(table.col_objectId, entry.id);
        values.put(table.col_adImageUrl, entry.adImageUrl);
        values.put(table.col_adClickUrl, entry.adClickUrl);
        values.put(table.col_adTitle, entry.adTitle);
        values.put(table.col_adClickCount, entry.adClickCount);
        values.put(table.col_isShow, entry.isShow);
        values.put(table.col_isReward, entry.isReward);
        // On insert the created time comes from getCreatedAt(), whereas the update builder writes
        // the createdTime field that create() fills from this same column.
        values.put(table.col_createdTime, entry.getCreatedAt());
        values.put(table.col_isUploadComment, entry.isUploadComment);
        values.put(table.col_likeCount, entry.likeCount);
        return values;
    }

    @Override
    public ContentValues getUpdateContentValues(AdEntry entry) {
        ContentValues values = new ContentValues();
        // The key column is written on update too, with the same id the where clause matches on.
        values.put(table.col_objectId, entry.id);
        values.put(table.col_adImageUrl, entry.adImageUrl);
        values.put(table.col_adClickUrl, entry.adClickUrl);
        values.put(table.col_adTitle, entry.adTitle);
        values.put(table.col_adClickCount, entry.adClickCount);
        values.put(table.col_isShow, entry.isShow);
        values.put(table.col_isReward, entry.isReward);
        values.put(table.col_createdTime, entry.createdTime);
        values.put(table.col_isUploadComment, entry.isUploadComment);
        values.put(table.col_likeCount, entry.likeCount);
        return values;
    }


    @Override
    public String getUpdateWhereClause(AdEntry entry) {
        // The id is quoted by sqlEscapeString, e.g. an id of a'b gives objectId= 'a''b'; a null id
        // becomes the text "null" through String.valueOf.
        return table.col_objectId + "= " + DatabaseUtils.sqlEscapeString(String.valueOf(entry.id));
    }

    public List<AdEntry> getAllAd() {
        // Hands an ORDER BY fragment on createdTime, descending, to the base class's list query.
        return findAllList(table.col_createdTime+" DESC ");
    }

}
