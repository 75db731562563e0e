/*
 * Creates and versions the app's SQLite file fj.db through Android's SQLiteOpenHelper. The
 * platform calls onCreate on a fresh install, which runs the seven CREATE TABLE strings held in
 * the fields below, and calls onUpgrade when the stored version is lower than DATABASE_VERSION.
 * Each onUpgrade branch runs the CREATE and ALTER statements picked for one old version. open
 * caches one writable handle in the db field and returns it again while it stays open.
 */
package com.mirilio.fj.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.mirilio.fj.utils.LogUtil;

public class SQLHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "fj.db";

    /**
     * When this exceeds the stored version, the platform calls onUpgrade with this value as
     * newVersion, and onUpgrade acts only when newVersion is 11.
     */
    private static final int DATABASE_VERSION = 11;

    /**
     * Shared handle kept by open and replaced only once it is null or closed.
     */
    private SQLiteDatabase db;

    /**
     * jingId is assigned by SQLite's autoincrement, so inserts may leave it out.
     */
    private final String CREAT_FJ = "CREATE TABLE jingwen(jingId INTEGER PRIMARY KEY autoincrement,name VARCHAR,author VARCHAR,url VARCHAR,"
                                            + "categoryName VARCHAR,scrollPosition INTEGER,isCollection VARCHAR,isRead VARCHAR,remark VARCHAR"
                                            + ",articleType VARCHAR)";

    /**
     * Unlike jingwen, music is keyed by a text objectId the caller supplies, so inserting an
     * existing objectId hits the primary key.
     */
    private final String CREAT_MUSIC = "CREATE TABLE music(objectId VARCHAR PRIMARY KEY,picUrl VARCHAR,firstTitle VARCHAR,descript VARCHAR"
                                               + ",musicFileName VARCHAR,zipUrl VARCHAR,lrcFileName VARCHAR,lrcUrl VARCHAR,downloadCount VARCHAR"
                                               + ",musicTime VARCHAR)";

    /**
     * The cup column is also added by ALTER in the upgrades from versions 3 to 6.
     */
    private final String CREAT_GONGYANG = "CREATE TABLE gongyang(gongyangId INTEGER PRIMARY KEY autoincrement,foxiang VARCHAR, huaping VARCHAR,fruit VARCHAR, xiang VARCHAR," +
            " xiang_startTime VARCHAR,xiang_useTime VARCHAR,fruit_startTime VARCHAR,fruit_useTime vARCHAR,huaping_startTime VARCHAR," +
            "huaping_useTime VARCHAR,cup VARCHAR)";

    /**
     * messageIsReward is also added by ALTER in the upgrades from versions 4 and 5.
     */
    private final String CREAT_MESSAGE ="CREATE TABLE msg(messageId INTEGER PRIMARY KEY autoincrement,messageType VARCHAR, messageTitle VARCHAR," +
            "messageUrl VARCHAR, message VARCHAR,messageCode VARCHAR,messageTime VARCHAR,messageIsReward VARCHAR)";

    private final String CREAT_USERINFO ="CREATE TABLE userinfo(userId INTEGER PRIMARY KEY autoincrement,userName VARCHAR, userNick VARCHAR," +
            "userHeadUrl VARCHAR, userInfoUpdateTime VARCHAR,userInfoA VARCHAR,userInfoB VARCHAR,userInfoC VARCHAR)";

    /**
     * isUploadComment and likeCount are also added by ALTER in the upgrades from versions 8 to 10.
     */
    private final String CREAT_AD ="CREATE TABLE ad(objectId VARCHAR PRIMARY KEY, adImageUrl VARCHAR,adClickUrl VARCHAR, adTitle VARCHAR,adClickCount INTEGER," +
            "isShow VARCHAR,isReward VARCHAR,createdTime VARCHAR,isUploadComment INTEGER,likeCount INTEGER)";

    /**
     * Key/value store in which each key may appear once, because it is the primary key.
     */
    private final String CREAT_ORDER ="CREATE TABLE myorder(key VARCHAR PRIMARY KEY,value VARCHAR)";

    public SQLHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * All seven statements share one try block. If one fails, its stack trace is printed, the
     * tables after it are not created and no exception reaches the caller.
     */
    @Override
    synchronized public void onCreate(SQLiteDatabase db) {
        try {
            LogUtil.e(null,"创建数据库");
            db.execSQL(CREAT_FJ);
            db.execSQL(CREAT_MUSIC);
            db.execSQL(CREAT_GONGYANG);
            db.execSQL(CREAT_MESSAGE);
            db.execSQL(CREAT_USERINFO);
            db.execSQL(CREAT_AD);
            db.execSQL(CREAT_ORDER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The branch is picked by oldVersion, and any other pair of versions runs nothing. Example: a
     * device at version 8 opening with version 11 creates myorder, then adds isUploadComment
     * (default 1) and likeCount (default 0) to ad. Nothing here is caught, so a failing statement
     * throws out of the call that opened the database.
     */
    @Override
    synchronized public void onUpgrade(SQLiteDatabase db, int oldVersion,
                                       int newVersion)
    {
        if ((oldVersion == 1)
                && (newVersion == 11)) {
            db.execSQL(CREAT_MUSIC);
            db.execSQL(CREAT_GONGYANG);
            db.execSQL(CREAT_MESSAGE);
            db.execSQL(CREAT_USERINFO);
            db.execSQL(CREAT_AD);
            db.execSQL(CREAT_ORDER);
        }else if ((oldVersion == 2)
                && (newVersion == 11)) {
            db.execSQL(CREAT_GONGYANG);
            db.execSQL(CREAT_MESSAGE);
            db.execSQL(CREAT_USERINFO);
            db.execSQL(CREAT_AD);
            db.execSQL(CREAT_ORDER);
        }else if ((oldVersion == 3)
                && (newVersion == 11)) {
            // Existing gongyang rows get 'xiuxing_cup_jingbei' as their cup value through the
            // column default.
            String sql = "alter table gongyang add column cup varchar default 'xiuxing_cup_jingbei'";
            db.execSQL(sql);
            db.execSQL(CREAT_MESSAGE);
            db.execSQL(CREAT_USERINFO);
            db.execSQL(CREAT_AD);
            db.execSQL(CREAT_ORDER);
        }else if ((oldVersion == 4)
                && (newVersion == 11)) {
            db.execSQL(CREAT_USERINFO);
            // Messages already stored get '0' in the new messageIsReward column.
            String sql = "alter table msg add column messageIsReward varchar default '0'";
            db.execSQL(sql);
            sql = "alter table gongyang add column cup varchar default 'xiuxing_cup_jingbei'";
            db.execSQL(sql);
            db.execSQL(CREAT_AD);
            db.execSQL(CREAT_ORDER);
        } else if ((oldVersion == 5)
                && (newVersion == 11)) {
            String sql = "alter table msg add column messageIsReward varchar default '0'";
            db.execSQL(sql);
            sql = "alter table gongyang add column cup varchar default 'xiuxing_cup_jingbei'";
            db.execSQL(sql);
            db.execSQL(CREAT_AD);
            db.execSQL(CREAT_ORDER);
        }else if ((oldVersion == 6)
                && (newVersion == 11)) {
            String sql = "alter table gongyang add column cup varchar default 'xiuxing_cup_jingbei'";
            db.execSQL(sql);
            db.execSQL(CREAT_AD);
            db.execSQL(CREAT_ORDER);
        } else if ((oldVersion == 7)
                && (newVersion == 11)) {
            db.execSQL(CREAT_AD);
            db.execSQL(CREAT_ORDER);
        }else if ((oldVersion == 8)
                && (newVersion == 11)) {
            db.execSQL(CREAT_ORDER);
            String sql = "alter table ad add column isUploadComment INTEGER default 1";
            db.execSQL(sql);
            sql = "alter table ad add column likeCount INTEGER default 0";
            db.execSQL(sql);
        }else if ((oldVersion == 9)
                && (newVersion == 11)) {
            String sql = "alter table ad add column isUploadComment INTEGER default 1";
            db.execSQL(sql);
            sql = "alter table ad add column likeCount INTEGER default 0";
            db.execSQL(sql);
        }else if ((oldVersion == 10)
                && (newVersion == 11)) {
            String sql = "alter table ad add column likeCount INTEGER default 0";
            db.execSQL(sql);
        }
    }

    /**
     * Tries to open the bare name fj.db read-only and closes it at once. Returns true only when
     * that open succeeded, because a SQLiteException leaves checkDB null.
     */
    synchronized private boolean checkDataBase() {
        SQLiteDatabase checkDB = null;

        try {
            checkDB = SQLiteDatabase.openDatabase(DATABASE_NAME, null,
                    SQLiteDatabase.OPEN_READONLY);

        } catch (SQLiteException e) {
            // database does't exist yet.
        }

        if (checkDB != null) {
            checkDB.close();
        }

        return checkDB != null ? true : false;
    }

    /**
     * synchronized, so concurrent callers get the same handle rather than each opening one, and a
     * closed handle is reopened here.
     */
    synchronized public SQLiteDatabase open() throws SQLException {
        if (db == null || !db.isOpen())
            db = this.getWritableDatabase();

        return db;
    }

}
