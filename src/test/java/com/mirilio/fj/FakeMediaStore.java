/*
 * Serves media queries from two tables in an in-memory SQLite database and picks the table by
 * whether the URI path contains an images segment. Tests register it for the media authority, then
 * add gallery pictures through the content resolver, so the app reads them with its usual queries.
 * Deletes and updates report 0 rows and change nothing.
 */
package com.mirilio.fj;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

/** Test-only media store: in-memory audio and picture tables answering the queries the app makes. */
public class FakeMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path gives a database that lives only in memory.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio(_id INTEGER PRIMARY KEY, title TEXT, _data TEXT, album_id INTEGER,"
                + " artist TEXT, artist_id INTEGER, artist_key TEXT, duration INTEGER)");
        db.execSQL("CREATE TABLE images(_id INTEGER PRIMARY KEY, _data TEXT, date_added INTEGER, _display_name TEXT, mime_type TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Projection, selection and sort order pass straight through, with no grouping.
        return db.query(table(uri), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The new row id, or -1 if SQLite refuses the row, is appended to the request URI.
        return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
    }

    /** A picture in the phone's gallery (the store must be set up first). */
    public static void addImage(String path) {
        ContentValues values = new ContentValues();
        // Only the path is set: SQLite assigns _id, and date, name and type stay null.
        values.put(MediaStore.Images.Media.DATA, path);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static String table(Uri uri) {
        // Any URI without an images segment, audio URIs included, reads and writes the audio
        // table.
        return uri.getPathSegments().contains("images") ? "images" : "audio";
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
