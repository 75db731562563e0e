/*
 * Runs the real DBManager against the app's SQLite file under a plain Application. It covers
 * insert, query, update and delete for each table: scripture catalogue, downloaded music, shrine
 * offerings, messages, user info, ads and pending orders. A new manager is built for every test.
 * One test writes an old version 3 file by hand before any call, to check that the upgrade adds
 * the cup column with its default.
 */
package com.mirilio.fj.db;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.mirilio.fj.db.entry.AdEntry;
import com.mirilio.fj.db.entry.FjEntry;
import com.mirilio.fj.db.entry.GongYangEntry;
import com.mirilio.fj.db.entry.MessageEntry;
import com.mirilio.fj.db.entry.MyorderEntry;
import com.mirilio.fj.db.entry.UserInfoEntry;
import com.mirilio.fj.downloadmusic.music.DownloadMusicEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** The data jobs, through the real DBManager on fj.db. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DBManagerTest {
    private DBManager db;

    @Before
    public void setUp() {
        // The version 3 test writes its file after this constructor runs, so it relies on the file
        // not being opened here.
        db = new DBManager(RuntimeEnvironment.getApplication());
    }

    /**
     * url is the name plus ".txt", which getFjEntryByUrl looks up. The flags start at "0", so only
     * an explicit update collects an entry.
     */
    private static FjEntry fj(String name, String category) {
        FjEntry e = new FjEntry();
        e.name = name;
        e.author = "author";
        e.url = name + ".txt";
        e.categoryName = category;
        e.isCollection = "0";
        e.isRead = "0";
        e.articleType = "0";
        return e;
    }

    @Test
    public void scriptureCatalogue() {
        assertTrue(db.insertFjList(Arrays.asList(fj("a", "sutra"), fj("b", "sutra"), fj("c", "mantra"))));
        // Each category comes back once, in insertion order.
        assertEquals(Arrays.asList("sutra", "mantra"), db.getAllFjCategory());
        ArrayList<FjEntry> sutras = db.getFjByCategoryName("sutra");
        assertEquals(2, sutras.size());
        assertEquals("a", sutras.get(0).name);

        // jingId is assigned by the insert, and getFjEntryById takes it as a String.
        FjEntry b = db.getFjEntryById(String.valueOf(sutras.get(1).jingId));
        assertEquals("b", b.name);
        b.isCollection = "1";
        b.scrollPosition = 120;
        // updateFjState stores the scroll position as well as the collection flag.
        assertTrue(db.updateFjState(b));
        assertEquals(120, db.getFjEntryById(String.valueOf(b.jingId)).scrollPosition);
        List<FjEntry> collected = db.getFjListByCollection();
        assertEquals(1, collected.size());
        assertEquals("b", collected.get(0).name);
        assertEquals("c", db.getFjEntryByUrl("c.txt").name);
        assertEquals(1, db.search("c").size());
    }

    @Test
    public void catalogueEmptyGivesNullList() {
        // An empty catalogue gives null from getAllFj and getFjEntryByName but an empty list from
        // getFjByCategoryName, so callers must handle both.
        assertNull(db.getAllFj());
        assertNull(db.getFjEntryByName("none"));
        assertTrue(db.getFjByCategoryName("none").isEmpty());
    }

    private static DownloadMusicEntry song(String id, String file) {
        DownloadMusicEntry e = new DownloadMusicEntry();
        e.objectId = id;
        e.firstTitle = "title " + id;
        e.musicFileName = file;
        e.lrcFileName = file + ".lrc";
        return e;
    }

    @Test
    public void musicRows() {
        assertTrue(db.insertMusic(song("m1", "one.mp3")));
        assertTrue(db.insertMusicList(Arrays.asList(song("m2", "two.mp3"), song("m3", "three.mp3"))));
        assertEquals(3, db.getAllMusic().size());
        DownloadMusicEntry two = db.getMusicBySongId("m2");
        assertEquals("two.mp3", two.musicFileName);
        two.lrcUrl = "file:///lrc/two.lrc";
        // The lrc url is updated in place; the row count stays 3.
        db.updateMusicLrcUrl(two);
        assertEquals("file:///lrc/two.lrc", db.getMusicBySongId("m2").lrcUrl);
        assertEquals(3, db.getAllMusic().size());
        // Rows can be deleted by file name or by objectId, which leaves m2.
        assertTrue(db.deleteMusicByMusicName("one.mp3"));
        assertTrue(db.deleteByMusicObjectId("m3"));
        assertEquals(1, db.getAllMusic().size());
    }

    @Test
    public void shrineRows() {
        GongYangEntry first = new GongYangEntry();
        first.foxiang = "0";
        GongYangEntry second = new GongYangEntry();
        second.foxiang = "1";
        // The insert returns the row id, and later inserts get larger ids.
        long id1 = db.insertGongYangEntry(first);
        long id2 = db.insertGongYangEntry(second);
        assertTrue(id2 > id1);
        assertEquals(2, db.getAllGongYangEntry().size());
        // getLastGongYangEntry gives the newest row, so once that row is deleted the first one
        // ("0") is last.
        GongYangEntry last = db.getLastGongYangEntry();
        assertEquals("1", last.foxiang);
        last.fruit = "3";
        last.fruit_startTime = "2026-12-15 10:00:00";
        assertTrue(db.updateGongYangEntry(last));
        assertEquals("3", db.getLastGongYangEntry().fruit);
        assertTrue(db.deleteByGongyangId(String.valueOf(last.gongyangId)));
        assertEquals("0", db.getLastGongYangEntry().foxiang);
    }

    @Test
    public void aVersion3FileGetsTheShrineCupColumn() {
        File file = RuntimeEnvironment.getApplication().getDatabasePath(SQLHelper.DATABASE_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // An old shrine table without the cup column, at user version 3. The next call upgrades
        // it, and the existing row reads the default cup.
        old.execSQL("CREATE TABLE gongyang(gongyangId INTEGER PRIMARY KEY autoincrement,foxiang VARCHAR,huaping VARCHAR,"
                + "fruit VARCHAR,xiang VARCHAR,xiang_startTime VARCHAR,xiang_useTime VARCHAR,fruit_startTime VARCHAR,"
                + "fruit_useTime VARCHAR,huaping_startTime VARCHAR,huaping_useTime VARCHAR)");
        old.execSQL("INSERT INTO gongyang(foxiang) VALUES('1')");
        old.setVersion(3);
        old.close();
        assertEquals("xiuxing_cup_jingbei", db.getLastGongYangEntry().cup);
    }

    @Test
    public void messages() {
        MessageEntry m = new MessageEntry();
        m.messageTitle = "hello";
        m.messageType = "1";
        assertTrue(db.insertMessage(m));
        MessageEntry n = new MessageEntry();
        n.messageTitle = "again";
        assertTrue(db.insertMessage(n));
        List<MessageEntry> all = db.getAllMessageEntries();
        assertEquals(2, all.size());
        // messageId taken from the query deletes exactly one row.
        assertTrue(db.deleteMessageById(String.valueOf(all.get(0).messageId)));
        assertEquals(1, db.getAllMessageEntries().size());
        assertTrue(db.deleteAllMessage());
        assertTrue(db.getAllMessageEntries().isEmpty());
    }

    @Test
    public void userInfo() {
        // An unknown user gives null.
        assertNull(db.getUserInfoEntryByUserName("ann"));
        UserInfoEntry u = new UserInfoEntry();
        u.userName = "ann";
        u.userNick = "A";
        // Any id above -1 counts as a successful insert.
        assertTrue(db.insertUserInfoEntry(u) > -1);
        UserInfoEntry stored = db.getUserInfoEntryByUserName("ann");
        stored.userNick = "Ann";
        assertTrue(db.updateUserInfoEntry(stored));
        assertEquals("Ann", db.getUserInfoEntryByUserName("ann").userNick);
        assertTrue(db.deleteUserInfoByUserName("ann"));
        assertNull(db.getUserInfoEntryByUserName("ann"));
    }

    @Test
    public void adsReplacedAsAWhole() {
        AdEntry old = new AdEntry();
        old.id = "old";
        old.adTitle = "old";
        assertTrue(db.insertAd(old));
        // Ads are replaced as a whole: delete all, then insert the new set.
        assertTrue(db.deleteAllAd());
        AdEntry ad = new AdEntry();
        ad.id = "a1";
        ad.adTitle = "banner";
        ad.isShow = AdEntry.isShowBanner;
        assertTrue(db.insertAd(ad));
        List<AdEntry> ads = db.getAllAd();
        assertEquals(1, ads.size());
        assertEquals("banner", ads.get(0).adTitle);
    }

    @Test
    public void pendingOrders() {
        MyorderEntry o = new MyorderEntry();
        o.key = "k1";
        o.value = "{\"goods\":1}";
        assertTrue(db.insertMyorder(o));
        // A second insert with the same key fails and leaves one row.
        assertFalse("the key is the primary key", db.insertMyorder(o));
        assertEquals(1, db.getAllOrder().size());
        assertTrue(db.deleteMyorderById("k1"));
        assertTrue(db.getAllOrder().isEmpty());
    }
}
