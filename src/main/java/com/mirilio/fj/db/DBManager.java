/*
 * Single access point for local storage: it owns one table helper per table and forwards each call
 * to the right one. Simple calls pass straight through to the base class's insert, replace,
 * replaceOnly, delete and find methods. The readers here walk the returned Cursor, build entries
 * with the helper's create method, and close the cursor afterwards. Row-id results from single
 * inserts are mostly turned into booleans by treating -1 as failure. On an empty result getAllFj
 * and the single-row getters return null, while the other cursor-walking list readers return an
 * empty list.
 */
package com.mirilio.fj.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.mirilio.fj.db.entry.AdEntry;
import com.mirilio.fj.db.entry.FjEntry;
import com.mirilio.fj.db.entry.GongYangEntry;
import com.mirilio.fj.db.entry.MessageEntry;
import com.mirilio.fj.db.entry.MyorderEntry;
import com.mirilio.fj.db.entry.UserInfoEntry;
import com.mirilio.fj.downloadmusic.music.DownloadMusicEntry;

import java.util.ArrayList;
import java.util.List;

public class DBManager {

    private CMusicDb cMusicDb;
    private FjDb fjDb;
    private GongYangDb gongYangDb;
    private MessageDb messageDb;
    private UserInfoDb userInfoDb;
    private AdDb adDb;
    private MyorderDb myorderDb;

    /**
     * Builds all seven table helpers up front from the same Context; no helper is created later.
     */
    public DBManager(Context context) {
        fjDb = new FjDb(context);
        cMusicDb = new CMusicDb(context);
        gongYangDb = new GongYangDb(context);
        messageDb = new MessageDb(context);
        userInfoDb = new UserInfoDb(context);
        adDb = new AdDb(context);
        myorderDb = new MyorderDb(context);
    }

    public boolean insertMyorder(MyorderEntry entry) {
        long i = myorderDb.insert(entry);
        // A row id of 0 or more counts as success; -1 counts as failure.
        return i > -1;
    }

    public boolean deleteMyorderById(String id) {
        return myorderDb.deleteByOrderId(id);
    }

    public List<MyorderEntry> getAllOrder() {
        // A null sort order leaves row order to the base class query.
        return myorderDb.findAllList(null);
    }

    public List<AdEntry> getAllAd(){
        return adDb.getAllAd();
    }

    public boolean deleteAdById(String id) {
        return adDb.delete(id);
    }

    public boolean deleteAllAd(){
        // Passes no where clause, so deleteAll gets no row filter.
        return adDb.deleteAll(null);
    }

    public boolean insertAd(AdEntry adEntry) {
        long i = adDb.insert(adEntry);
        return i > -1;
    }

    public void insertAd(List<AdEntry> adEntryList){
        // The ad list is written through replace, while the message list below goes through
        // insert, so the two lists take different base-class paths.
        adDb.replace(adEntryList);
    }

    public List<MessageEntry> getAllMessageEntries(){
        return messageDb.getAllMessage();
    }

    public boolean deleteMessageById(String id){
        return messageDb.delete(id);
    }

    public boolean deleteAllMessage(){
        return messageDb.deleteAll(null);
    }

    public boolean insertMessage(MessageEntry messageEntry) {
        long i = messageDb.insert(messageEntry);
        return i > -1;
    }

    public void insertMessage(List<MessageEntry> messageEntryList){
        messageDb.insert(messageEntryList);
    }



    public ArrayList<FjEntry> getAllFj(){
        // Stays null when the cursor is null or has no rows, so callers must null-check, unlike
        // getAllMusic and the other list readers here.
        ArrayList<FjEntry> fjEntries = null;
        // The sort column is written as a literal, not a FjDb.table constant.
        String sortOrder = "jingId ASC ";
        Cursor cursor = fjDb.findAll(sortOrder);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                fjEntries = new ArrayList<>();
                while (cursor.moveToNext()) {
                    FjEntry entry = fjDb.create(cursor);
                    fjEntries.add(entry);
                }
            }
            // Closed on every path where a cursor was returned.
            cursor.close();
        }
        return fjEntries;

    }

    public ArrayList<DownloadMusicEntry> getAllMusic() {
        // Starts as an empty list, so no rows gives an empty list rather than null.
        ArrayList<DownloadMusicEntry> cMusicEntry = new ArrayList<>();
        Cursor cursor = cMusicDb.findAll(null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    DownloadMusicEntry entry = cMusicDb.create(cursor);
                    cMusicEntry.add(entry);
                }
            }
            cursor.close();
        }
        return cMusicEntry;
    }

    public DownloadMusicEntry getMusicBySongId(String id) {
        return cMusicDb.get(id);
    }

    public boolean insertMusicList(List<DownloadMusicEntry> entryList) {
        return cMusicDb.insert(entryList);
    }

    public boolean insertMusic(DownloadMusicEntry entry) {
        // Uses replace, the same call updateMusicLrcUrl makes.
        return cMusicDb.replace(entry);
    }

    public boolean deleteMusicByMusicName(String musicName) {
        return cMusicDb.deleteByMusicName(musicName);
    }

    public boolean deleteByMusicObjectId(String objectId) {
        return cMusicDb.deleteByMusicObjectId(objectId);
    }

    public boolean updateMusicLrcUrl(DownloadMusicEntry entry) {
        // The whole entry is written through replace, not only its lrcUrl field.
        return cMusicDb.replace(entry);
    }


    public boolean insertFjList(List<FjEntry> entryList) {
        return fjDb.insert(entryList);
    }

    public ArrayList<FjEntry> getFjByCategoryName(String name) {
        ArrayList<FjEntry> fjEntries = new ArrayList<>();
        Cursor cursor = fjDb.getByCategoryName(name);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    FjEntry entry = fjDb.create(cursor);
                    fjEntries.add(entry);
                }
            }
            cursor.close();
        }
        return fjEntries;
    }


    public FjEntry getFjEntryByName(String name) {
        FjEntry result = null;
        Cursor cursor = fjDb.getFjEntryByName(name);
        if (cursor != null) {
            // moveToFirst is false on an empty cursor, leaving the result null; if several rows
            // match, only the first is used.
            if (cursor.moveToFirst()) {
                result = fjDb.create(cursor);
            }
            cursor.close();
        }
        return result;
    }

    public ArrayList<FjEntry> getNearData(String value) {
        return fjDb.getNearById(value);
    }


    public ArrayList<FjEntry> getFjListByCollection() {
        ArrayList<FjEntry> listFj = null;
        // Keeps rows whose isCollection equals "1", ordered by jingId ascending.
        String selection = "isCollection =\"1\"";
        String mSortOrder = "jingId ASC";
        Cursor cursor = fjDb.findBySelection(selection, null, mSortOrder);
        listFj = new ArrayList<FjEntry>();
        if (cursor != null) {
            if (cursor.getCount() > 0) {

                while (cursor.moveToNext()) {
                    FjEntry entry = fjDb.create(cursor);
                    listFj.add(entry);
                }
            }
            cursor.close();
        }
        return listFj;
    }


    public FjEntry getFjEntryById(String fjId) {
        return fjDb.get(fjId);
    }


    public FjEntry getFjEntryByUrl(String url) {
        FjEntry result = null;
        // The url is escaped, e.g. a'b gives url ='a''b'; only the first matching row is returned.
        String selection = "url =" + DatabaseUtils.sqlEscapeString(String.valueOf(url));
        Cursor cursor = fjDb.findBySelection(selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = fjDb.create(cursor);
            }
            cursor.close();
        }
        return result;
    }


    public boolean updateFjState(FjEntry entry) {
        // Writes through replaceOnly rather than the replace used for music entries.
        return fjDb.replaceOnly(entry);
    }

    public List<FjEntry> search(String value) {
        List<FjEntry> list = new ArrayList<FjEntry>();
        Cursor cursor = fjDb.search(value);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    FjEntry entry = fjDb.create(cursor);
                    list.add(entry);
                }
            }
            cursor.close();
        }
        return list;
    }

    public ArrayList<String> getAllFjCategory() {
        ArrayList<String> listCategory = new ArrayList<String>();
        Cursor cursor = fjDb.getAllCategoryName();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // Reads only the categoryName column from each row.
                    String cgName = cursor.getString(cursor.getColumnIndex(FjDb.table.col_categoryName));
                    listCategory.add(cgName);
                }
            }
            cursor.close();
        }
        return listCategory;
    }

    public GongYangEntry getGongYangEntry() {
        GongYangEntry gongYangEntry = null;
        // Takes the first row of the same query that getAllGongYangEntry walks in full.
        Cursor cursor = gongYangDb.getGongYangEntry();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                gongYangEntry = gongYangDb.create(cursor);
            }
            cursor.close();
        }
        return gongYangEntry;
    }

    public GongYangEntry getLastGongYangEntry() {
        GongYangEntry gongYangEntry = null;
        // Takes the first row of the cursor from findAllOrderByIdDesc.
        Cursor cursor = gongYangDb.findAllOrderByIdDesc();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                gongYangEntry = gongYangDb.create(cursor);
            }
            cursor.close();
        }
        return gongYangEntry;
    }

    public ArrayList<GongYangEntry> getAllGongYangEntry() {
        ArrayList<GongYangEntry> list = new ArrayList<>();
        Cursor cursor = gongYangDb.getGongYangEntry();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    GongYangEntry entry = gongYangDb.create(cursor);
                    list.add(entry);
                }
            }
            cursor.close();
        }
        return list;
    }

    public long insertGongYangEntry(GongYangEntry entry) {
        // Returns the raw row id instead of a boolean, so callers must check for -1 themselves.
        return gongYangDb.insert(entry);
    }

    public boolean updateGongYangEntry(GongYangEntry entry) {
        return gongYangDb.replaceOnly(entry);
    }

    public boolean deleteByGongyangId(String gongYangId) {
        return gongYangDb.deleteByGongyangId(gongYangId);
    }


    public UserInfoEntry getUserInfoEntryByUserName(String userName) {
        UserInfoEntry entry = null;
        // Only the first row for the user name is turned into an entry; no row gives null.
        Cursor cursor = userInfoDb.getUserInfoEntryByUserName(userName);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                entry = userInfoDb.create(cursor);
            }
            cursor.close();
        }
        return entry;
    }

    public long insertUserInfoEntry(UserInfoEntry entry) {
        // Like insertGongYangEntry, returns the raw row id.
        return userInfoDb.insert(entry);
    }

    public boolean updateUserInfoEntry(UserInfoEntry entry) {
        // Updates go through replaceOnly, as for FjEntry and GongYangEntry.
        return userInfoDb.replaceOnly(entry);
    }

    public boolean deleteUserInfoByUserName(String userName) {
        return userInfoDb.deleteByUserName(userName);
    }
}
