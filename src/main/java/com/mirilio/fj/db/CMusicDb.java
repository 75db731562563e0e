/*
 * Maps downloaded-music records (DownloadMusicEntry) to and from rows of the "music" table for the
 * DataBaseUtil base class, and adds deletes by music file name or by object id. The base class
 * runs the generic queries and writes, calling back here for the table name, the columns to query,
 * the conversion of a cursor row into an entry, the ContentValues for inserts and updates, and the
 * where clause for updates. objectId is the key for updates and for deleteByMusicObjectId.
 */
package com.mirilio.fj.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.mirilio.fj.downloadmusic.music.DownloadMusicEntry;

public class CMusicDb extends DataBaseUtil<DownloadMusicEntry> {
    /**
     * Public text flag values, "1" and "0", defined beside the table description.
     */
    public static final String isLrc = "1";
    public static final String unLrc = "0";

    /**
     * Column names used by every query and write in this class; a rename made here reaches all of
     * them.
     */
    public static final class table {
        public final static String name = "music";
        public static final String col_objectId = "objectId";
        public static final String col_picUrl = "picUrl";
        public static final String col_firstTitle = "firstTitle";
        public static final String col_descript = "descript";
        public static final String col_musicFileName = "musicFileName";
        public static final String col_zipUrl = "zipUrl";
        public static final String col_lrcFileName = "lrcFileName";
        public static final String col_lrcUrl = "lrcUrl";
        public static final String col_downloadCount = "downloadCount";
        public static final String col_musicTime = "musicTime";
    }

    protected String getTableName() {
        return table.name;
    }

    @Override
    protected String[] getQueryKeyList() {
        // Ten columns are requested, including picUrl, which the builders and create() below do
        // not touch.
        return new String[] {
                table.col_objectId,
                table.col_picUrl,
                table.col_firstTitle,
                table.col_descript,
                table.col_musicFileName,
                table.col_zipUrl,
                table.col_lrcFileName,
                table.col_lrcUrl,
                table.col_downloadCount,
                table.col_musicTime
        };
    }

    public CMusicDb(Context context) {
        super(context);
    }

    @Override
    public ContentValues getInsertContentValues(DownloadMusicEntry entry) {
        // The insert and update builders write the same nine columns from the same entry fields.
        ContentValues values = new ContentValues();
        values.put(table.col_objectId, entry.objectId);
        values.put(table.col_firstTitle, entry.firstTitle);
        values.put(table.col_descript, entry.descript);
        values.put(table.col_musicFileName, entry.musicFileName);
        values.put(table.col_zipUrl, entry.zipUrl);
        values.put(table.col_lrcFileName, entry.lrcFileName);
        values.put(table.col_lrcUrl, entry.lrcUrl);
        values.put(table.col_downloadCount, entry.downloadCount);
        values.put(table.col_musicTime, entry.musicTime);
        return values;
    }

    @Override
    public DownloadMusicEntry create(Cursor cursor) {
        DownloadMusicEntry entry = new DownloadMusicEntry();
        entry.objectId = cursor.getString(cursor.getColumnIndex(table.col_objectId));
        entry.firstTitle = cursor.getString(cursor.getColumnIndex(table.col_firstTitle));
        entry.descript = cursor.getString(cursor.getColumnIndex(table.col_descript));
        entry.musicFileName = cursor.getString(cursor.getColumnIndex(table.col_musicFileName));
        entry.zipUrl = cursor.getString(cursor.getColumnIndex(table.col_zipUrl));
        entry.lrcFileName = cursor.getString(cursor.getColumnIndex(table.col_lrcFileName));
        entry.lrcUrl = cursor.getString(cursor.getColumnIndex(table.col_lrcUrl));
        // downloadCount and musicTime are read with getString, so the entry holds them as text
        // whatever the column holds.
        entry.downloadCount = cursor.getString(cursor.getColumnIndex(table.col_downloadCount));
        entry.musicTime = cursor.getString(cursor.getColumnIndex(table.col_musicTime));
        return entry;
    }

    public boolean deleteByMusicName(String musicName) {
        // Matches the file name exactly, quoted by sqlEscapeString, e.g. it's.mp3 becomes
        // musicFileName = 'it''s.mp3'; every matching row is removed.
        String where = table.col_musicFileName + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(musicName));
        // Returns whatever the base class's deleteAll reports.
        return deleteAll(where);
    }

    public boolean deleteByMusicObjectId(String objectId) {
        // Same pattern keyed by objectId, the column getUpdateWhereClause also targets.
        String where = table.col_objectId + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(objectId));
        return deleteAll(where);
    }

    @Override
    public ContentValues getUpdateContentValues(DownloadMusicEntry entry) {
        ContentValues values = new ContentValues();
        values.put(table.col_objectId, entry.objectId);
        values.put(table.col_firstTitle, entry.firstTitle);
        values.put(table.col_descript, entry.descript);
        values.put(table.col_musicFileName, entry.musicFileName);
        values.put(table.col_zipUrl, entry.zipUrl);
        values.put(table.col_lrcFileName, entry.lrcFileName);
        values.put(table.col_lrcUrl, entry.lrcUrl);
        values.put(table.col_downloadCount, entry.downloadCount);
        values.put(table.col_musicTime, entry.musicTime);
        return values;
    }

    @Override
    public String getUpdateWhereClause(DownloadMusicEntry entry) {
        // Update target is the row whose objectId equals the entry's objectId, escaped the same
        // way as the delete clauses.
        return table.col_objectId + "= " + DatabaseUtils.sqlEscapeString(String.valueOf(entry.objectId));
    }
}
