/*
 * Loads songs from the device's external media store into Song objects. queryMusic runs the query
 * with a fixed column list and a duration filter. getMusicList turns each cursor row into a Song
 * with its id, album, duration, title, artist, path and folder.
 */
package com.mirilio.fj.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;

import com.mirilio.fj.play.entry.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MusicUtils {
	 /**
     * 选取音乐最小时间
     */
    public static final int FILTER_DURATION = 60000;


    /**
     * Columns requested for each row. getMusicList looks each one up by name, so a column dropped
     * here would make getColumnIndex return -1.
     */
    private static String proj_music[] =  {MediaStore.Audio.Media._ID,
	    MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA,
	    MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST,
	    MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.DURATION};

    /**
     * Keeps only rows whose duration is over FILTER_DURATION milliseconds and sorts them by
     * ARTIST_KEY. A 60000 ms track is left out and a 60001 ms one is kept. If the resolver returns
     * a null cursor, the result is null.
     */
    public static List<Song> queryMusic(Context context, String constraint, String orderBy){
        Uri musicUri = Media.EXTERNAL_CONTENT_URI;
        ContentResolver mContentResolver = context.getContentResolver();

        Cursor cursor = mContentResolver.query(musicUri,
                proj_music,
                "duration > "
                        + String.valueOf(FILTER_DURATION),
                null,
                Media.ARTIST_KEY);
        return getMusicList(cursor);
    }

    /**
     * A null cursor gives null, not an empty list. The cursor is closed here, even when a row
     * fails, so callers must not use it afterwards.
     */
    public static ArrayList<Song> getMusicList(Cursor cursor){
        if(cursor == null){
            return null;
        }
        ArrayList<Song> items = new ArrayList<Song>();
        try {
            // The cursor starts before its first row, so an empty cursor gives an empty list, not
            // null.
            while(cursor.moveToNext()) {
                Song item = new Song();
                int id_index = cursor.getColumnIndex(Media._ID);
                item.setSongId(cursor.getInt(id_index));

                int albumIdIndex = cursor.getColumnIndex(Media.ALBUM_ID);
                item.setAlbumId(cursor.getInt(albumIdIndex));

                int duration_index = cursor.getColumnIndex(Media.DURATION);
                item.setDuration(cursor.getInt(duration_index));

                int title_index = cursor.getColumnIndex(Media.TITLE);
                item.setMusicName(cursor.getString(title_index));

                int artist_index = cursor.getColumnIndex(Media.ARTIST);
                item.setArtist(cursor.getString(artist_index));

                // 文件路径及其所在目录
                int url_index = cursor.getColumnIndex(Media.DATA);
                String data = cursor.getString(url_index);
                item.setData(data);
                // The folder is everything before the last separator, e.g. "/sdcard/Music/a.mp3"
                // gives "/sdcard/Music". A DATA value with no separator, or a null one, gives "".
                int pathEndPosition = data == null ? -1 : data.lastIndexOf(File.separator);
                String folder = pathEndPosition < 0 ? "" : data.substring(0, pathEndPosition);
                item.setFolder(folder);

                items.add(item);
            }
        } finally {
            cursor.close();
        }
        return items;
    }
}
