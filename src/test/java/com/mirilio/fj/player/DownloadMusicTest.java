/*
 * Drives the chant list screen against cloud rows whose files come from a local server that
 * answers each path with "file " plus that path. Single downloads are checked all the way to the
 * stored file, the lyric file, the music table entry, the title counter, the row label and the
 * cloud count, and then the chant is played in the player. Further tests cover sharing, searching
 * and downloading from the search results, an HTTP failure, a lost network with retry, and a
 * missing storage card. setUp resets shared state, starts the server and creates three cloud rows
 * with lyrics; tearDown stops playback and downloads before stopping the server.
 */
package com.mirilio.fj.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.mirilio.fj.R;
import com.mirilio.fj.Ui;
import com.mirilio.fj.downloadmusic.music.CMusic;
import com.mirilio.fj.downloadmusic.music.DownloadMusicActivity;
import com.mirilio.fj.downloadmusic.music.DownloadMusicEntry;
import com.mirilio.fj.play.PlayerMainActivity;
import com.mirilio.fj.search.SearchMusicActivity;
import com.mirilio.fj.utils.Constant;
import com.mirilio.fj.utils.Utils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;


import static com.mirilio.fj.player.PlayerSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chant downloads: DownloadMusicActivity over the cloud's CMusic rows, one download at a time, and its search. */
@RunWith(RobolectricTestRunner.class)
public class DownloadMusicTest {
    private HttpServer server;
    private final List<CMusic> rows = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        reset();
        // Default handler: every path returns "file " plus that path, which lets a stored file
        // show which URL it came from.
        server = server();
        for (int i = 1; i <= 3; i++) {
            rows.add(cloudChant("Chant " + i, base(server), "c" + i + ".mp3", "c" + i + ".lrc"));
        }
        Ui.bindDownloadService();
    }

    @After
    public void tearDown() {
        // Downloads are stopped before the server so no transfer is left talking to a closed port.
        stopAll();
        server.stop(0);
    }

    private static ListView list(Activity activity, int id) {
        ListView list = activity.findViewById(id);
        // The adapter is set asynchronously once the cloud rows load; this returns only after that
        // happens, or fails after the waitFor limit.
        waitFor("the chant list", () -> list.getAdapter() != null);
        return list;
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadStoresTheChantRaisesItsCountAndThePlayerPlaysIt() throws Exception {
        Activity downloads = Robolectric.buildActivity(DownloadMusicActivity.class).setup().get();
        ListView list = list(downloads, R.id.listview);
        // The counter reads downloaded over total, here 0 of the 3 cloud rows.
        assertEquals("梵音下载(0/3)", text(downloads, R.id.titleText));
        assertEquals(3, list.getAdapter().getCount());
        View row = row(list, R.id.first_title, "Chant 2");
        // Shows the "5" that cloudChant gave the row, plus a suffix.
        assertEquals("5人喜欢", text(row, R.id.downloadCount));

        row.findViewById(R.id.downloadStartLayout).performClick();
        waitFor("the download", () -> "下载成功".equals(ShadowToast.getTextOfLatestToast()));
        // The body proves the file was fetched from the server path /c2.mp3.
        assertEquals("file /c2.mp3", read(Constant.MUSIC_PATH + "c2.mp3"));
        // The lyric arrives as a separate transfer after the success toast, so it is waited for.
        waitFor("the lyric file", () -> new File(Constant.MUSIC_PATH + "c2.lrc").isFile());
        DownloadMusicEntry stored = app().dbManager.getMusicBySongId(rows.get(1).getObjectId());
        assertEquals("c2.mp3", stored.musicFileName);
        // The entry keeps the URL encoded; Utils.Decode turns it back into the served address.
        assertEquals(base(server) + "c2.mp3", Utils.Decode(stored.zipUrl));
        assertEquals("梵音下载(1/3)", text(downloads, R.id.titleText));
        assertEquals("已下载", text(row(list, R.id.first_title, "Chant 2"), R.id.downloadStart));
        // A successful download raises the cloud count from 5 to 6.
        assertEquals("6", cloudCount(rows.get(1).getObjectId()));

        // Registers the downloaded path with the shadow media player so it can play it for 60 s.
        playable(Constant.MUSIC_PATH + "c2.mp3", 60000);
        bindPlayerService();
        PlayerMainActivity player = Robolectric.buildActivity(PlayerMainActivity.class).setup().get();
        // Playback is started only after the player reaches state 2, the same point the other
        // player tests wait for.
        waitFor("the service", () -> app().mediaPlayerManager.getPlayerState() == 2);
        player.findViewById(R.id.ibtn_player_control_play).performClick();
        waitFor("the chant playing", () -> text(player, R.id.tv_player_song_info).equals("Chant 2")
                && app().mediaPlayerManager.getPlayerState() == 3);
    }

    @Test
    public void shareSendsTheChantsTitleAndLink() {
        Activity downloads = Robolectric.buildActivity(DownloadMusicActivity.class).setup().get();
        row(list(downloads, R.id.listview), R.id.first_title, "Chant 3").findViewById(R.id.shareLayout).performClick();
        Intent chooser = shadowOf(downloads).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share chooser wraps the actual send intent under EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Chant 3", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only the ending is checked; the text may carry more before the file's link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(base(server) + "c3.mp3"));
    }

    @Test
    public void searchFindsChantsByTitleAndDownloadsThem() {
        // The controller is kept so this screen can be paused and resumed after the search.
        ActivityController<DownloadMusicActivity> controller = Robolectric.buildActivity(DownloadMusicActivity.class).setup();
        Activity downloads = controller.get();
        list(downloads, R.id.listview);
        downloads.findViewById(R.id.searchMusicLayout).performClick();
        Intent intent = shadowOf(downloads).getNextStartedActivity();
        assertEquals(SearchMusicActivity.class.getName(), intent.getComponent().getClassName());
        Activity search = Robolectric.buildActivity(SearchMusicActivity.class, intent).setup().get();

        // An empty query only shows a prompt toast and loads no list.
        search.findViewById(R.id.search).performClick();
        assertEquals("请输入搜索梵音关键字", ShadowToast.getTextOfLatestToast());
        ((EditText) search.findViewById(R.id.search_text)).setText("3");
        // "3" matches only the title "Chant 3" among the three rows, so one result is expected.
        search.findViewById(R.id.search).performClick();
        ListView found = list(search, R.id.musicList);
        assertEquals(1, found.getAdapter().getCount());

        row(found, R.id.first_title, "Chant 3").findViewById(R.id.downloadStartLayout).performClick();
        waitFor("the download", () -> "下载成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(Constant.MUSIC_PATH + "c3.mp3").isFile());
        assertEquals("已下载", text(row(found, R.id.first_title, "Chant 3"), R.id.downloadStart));
        assertEquals(1, app().dbManager.getAllMusic().size());

        // After pause and resume, the list screen must show the download made from search in both
        // its counter (1 of 3) and the row label.
        controller.pause().resume();
        assertEquals("梵音下载(1/3)", text(downloads, R.id.titleText));
        assertEquals("已下载", text(row(list(downloads, R.id.listview), R.id.first_title, "Chant 3"), R.id.downloadStart));
    }

    @Test
    public void failedDownloadSaysSoAndStoresNothing() {
        // Every path now returns 404 with no body (length -1).
        server.removeContext("/");
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        Activity downloads = Robolectric.buildActivity(DownloadMusicActivity.class).setup().get();
        row(list(downloads, R.id.listview), R.id.first_title, "Chant 1").findViewById(R.id.downloadStartLayout).performClick();
        // String.valueOf keeps the check from failing on null before any toast exists.
        waitFor("the failure", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("下载失败:"));
        assertEquals(0, app().dbManager.getAllMusic().size());
        // A failed download leaves the cloud count at its starting 5.
        assertEquals("5", cloudCount(rows.get(0).getObjectId()));
    }

    @Test
    public void withoutNetworkTheListSaysSoAndRetriesOnTouch() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected network info is saved so it can be restored for the retry.
        NetworkInfo connected = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity downloads = Robolectric.buildActivity(DownloadMusicActivity.class).setup().get();
        // Flipper child 1 is the failure view the test expects without a network.
        waitFor("the failure view", () -> ((ViewFlipper) downloads.findViewById(R.id.viewFlipper)).getDisplayedChild() == 1);
        assertEquals("请检查网络!", ShadowToast.getTextOfLatestToast());

        shadowOf(cm).setActiveNetworkInfo(connected);
        View retry = downloads.findViewById(R.id.load_fail_layout);
        // Retry is triggered by a raw ACTION_DOWN at (1, 1) on the failure view rather than by
        // performClick.
        retry.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Child 3 is the flipper page that holds the loaded list.
        waitFor("the list", () -> ((ViewFlipper) downloads.findViewById(R.id.viewFlipper)).getDisplayedChild() == 3);
        assertEquals(3, list(downloads, R.id.listview).getAdapter().getCount());
    }

    @Test
    public void withoutStorageCardTheScreenSaysSoAndCloses() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Activity downloads = Robolectric.buildActivity(DownloadMusicActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's button has no id known to the test, so it is found by its label within the
        // window's decor view.
        Button confirm = findButton((ViewGroup) dialog.getWindow().getDecorView(), "确定");
        confirm.performClick();
        assertFalse(dialog.isShowing());
        assertTrue(downloads.isFinishing());
    }

    /**
     * Depth-first search of the view tree that returns the first Button whose text equals label,
     * or null if there is none.
     */
    private static Button findButton(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && label.contentEquals(((Button) child).getText())) {
                return (Button) child;
            }
            if (child instanceof ViewGroup) {
                Button found = findButton((ViewGroup) child, label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
