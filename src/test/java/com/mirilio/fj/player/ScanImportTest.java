/*
 * Robolectric tests of importing local audio into the player's music list. Each test puts audio
 * rows into a fake media store, opens ScanActivity, taps the start-scan button and waits for the
 * result list's adapter to appear, because the scan answers later. Tests then check which rows
 * were found and what a confirm writes to the music database, the Bmob import record and the
 * playlist. reset() before and stopAll() after every test keep the PlayerSupport state from
 * carrying over; setUp fixes the folder that all seeded paths share.
 */
package com.mirilio.fj.player;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;

import com.mirilio.fj.FakeMediaStore;
import com.mirilio.fj.R;
import com.mirilio.fj.downloadmusic.music.DownloadMusicEntry;
import com.mirilio.fj.play.PlayListActivity;
import com.mirilio.fj.play.PlayerMainActivity;
import com.mirilio.fj.play.ScanActivity;
import com.mirilio.fj.play.entry.ImportMusic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

import static com.mirilio.fj.player.PlayerSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Importing local music: the playlist's import button opens ScanActivity over the media store. */
@RunWith(RobolectricTestRunner.class)
public class ScanImportTest {
    /**
     * External storage's Music directory with a trailing slash; seeded paths are folder + title +
     * ".mp3", so the stored file name can be compared exactly.
     */
    private String folder;

    @Before
    public void setUp() {
        reset();
        // Registering the fake under the media store authority makes both the inserts below and
        // the activity's queries reach it; it is done after reset() so each test starts from an
        // empty store.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Music/";
    }

    @After
    public void tearDown() {
        stopAll();
    }

    /**
     * Inserts one audio row whose path and duration are then given to playable with the same
     * values. The duration in milliseconds decides whether the scan keeps the row: 3000 ms is left
     * out, 61000 ms is kept.
     */
    private void audio(String title, int durationMs) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.DATA, folder + title + ".mp3");
        values.put(MediaStore.Audio.Media.DURATION, durationMs);
        values.put(MediaStore.Audio.Media.ARTIST, "artist");
        values.put(MediaStore.Audio.Media.ARTIST_KEY, title);
        app().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        playable(folder + title + ".mp3", durationMs);
    }

    /**
     * Builds ScanActivity directly rather than through the playlist and starts the scan. Callers
     * must still wait for the list adapter, since it is not set when this returns.
     */
    private ScanActivity scan() {
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        scan.findViewById(R.id.start_scan_music).performClick();
        return scan;
    }

    @Test
    public void importedSongsJoinThePlaylistAndPlay() {
        audio("Long chant", 120000);
        audio("Ring", 3000);
        audio("Other chant", 61000);
        bindPlayerService();
        PlayerMainActivity player = Robolectric.buildActivity(PlayerMainActivity.class).setup().get();
        // The playlist is opened only once the player state reads 0, so later state checks start
        // from a known value.
        waitFor("the service", () -> app().mediaPlayerManager.getPlayerState() == 0);
        player.findViewById(R.id.ibtn_player_control_menu).performClick();
        // The menu button starts the playlist for a result; the captured intent is used to send
        // that result back to the player at the end of the test.
        ShadowActivity.IntentForResult toPlaylist = shadowOf(player).getNextStartedActivityForResult();
        Activity playlist = Robolectric.buildActivity(PlayListActivity.class, toPlaylist.intent).setup().get();

        playlist.findViewById(R.id.scan_music).performClick();
        ShadowActivity.IntentForResult toScan = shadowOf(playlist).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), toScan.intent.getComponent().getClassName());
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, toScan.intent).setup().get();
        scan.findViewById(R.id.start_scan_music).performClick();
        ListView found = scan.findViewById(R.id.list);
        // The adapter stays null until the scan answers, so its presence marks the scan as
        // finished.
        waitFor("the scan", () -> found.getAdapter() != null);
        // Three rows were inserted and "Ring" (3000 ms) is left out, which leaves 2.
        assertEquals(2, found.getAdapter().getCount());
        // One tap selects every found row; the count label and the button's own text both change.
        scan.findViewById(R.id.select).performClick();
        assertEquals("已选择2首", text(scan, R.id.selectCount));
        assertEquals("取消全选", text(scan, R.id.select));
        scan.findViewById(R.id.selectConfirm).performClick();
        assertEquals("成功导入2首!", ShadowToast.getTextOfLatestToast());
        assertTrue(scan.isFinishing());

        List<DownloadMusicEntry> music = app().dbManager.getAllMusic();
        assertEquals(2, music.size());
        // The first stored entry keeps the full path; its 120000 ms becomes minutes and seconds,
        // "02:00".
        assertEquals(folder + "Long chant.mp3", music.get(0).musicFileName);
        assertEquals("02:00", music.get(0).musicTime);
        List<ImportMusic> imports = new ArrayList<>();
        // The import also saves one ImportMusic record. Its musicInfo joins title_time pairs, each
        // ending in ";", so 61000 ms appears as "01:01".
        new BmobQuery<ImportMusic>().findObjects(new FindListener<ImportMusic>() {
            @Override
            public void done(List<ImportMusic> list, BmobException e) {
                imports.addAll(list);
            }
        });
        waitFor("the import record", () -> imports.size() == 1);
        assertEquals("Long chant_02:00;Other chant_01:01;", imports.get(0).getMusicInfo());

        // The scan's result goes back as RESULT_CANCELED with no data, yet the playlist list must
        // still show both imported songs.
        shadowOf(playlist).receiveResult(toScan.intent, Activity.RESULT_CANCELED, null);
        ListView songs = playlist.findViewById(R.id.play_listview);
        assertEquals(2, songs.getAdapter().getCount());
        // Tapping row 1 sets the playlist's result. Passing it on to the player must make it show
        // "Other chant" and reach state 3.
        shadowOf(songs).performItemClick(1);
        shadowOf(player).receiveResult(toPlaylist.intent, shadowOf(playlist).getResultCode(), shadowOf(playlist).getResultIntent());
        waitFor("the imported song playing", () -> text(player, R.id.tv_player_song_info).equals("Other chant")
                && app().mediaPlayerManager.getPlayerState() == 3);
    }

    @Test
    public void scanLeavesOutShortAndImportedSongsAndNeedsASelection() {
        // "Long chant" is already in the music database, so its media row is treated as imported.
        // "Ring" is too short, which leaves only "Other chant".
        song("old", "Long chant", "long.mp3", null, 120000);
        audio("Long chant", 120000);
        audio("Ring", 3000);
        audio("Other chant", 61000);
        ScanActivity scan = scan();
        ListView found = scan.findViewById(R.id.list);
        waitFor("the scan", () -> found.getAdapter() != null);
        assertEquals(1, found.getAdapter().getCount());
        assertEquals("Other chant", text(found.getAdapter().getView(0, null, found), R.id.scanName));

        // Confirming with nothing selected only shows a toast. The database keeps its single
        // earlier song.
        scan.findViewById(R.id.selectConfirm).performClick();
        assertEquals("请先选择要导入的梵音!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, app().dbManager.getAllMusic().size());
    }

    @Test
    public void scanWithoutLongAudioSaysNothingWasFound() {
        audio("Ring", 3000);
        scan();
        // With only a 3000 ms row, nothing qualifies. The toast is polled because the scan answers
        // later.
        waitFor("the answer", () -> "没有找到本地音乐".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aSongWhosePathHasNoFolderIsStillFound() {
        audio("Long chant", 120000);
        // This row's path has no folder and it has no artist columns, yet it is still counted,
        // which gives 2.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, "Other chant");
        values.put(MediaStore.Audio.Media.DATA, "Other chant.mp3");
        values.put(MediaStore.Audio.Media.DURATION, 61000);
        app().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        ListView found = scan().findViewById(R.id.list);
        waitFor("the scan", () -> found.getAdapter() != null);
        assertEquals(2, found.getAdapter().getCount());
    }
}
