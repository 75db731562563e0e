/*
 * Drives PlayerMainActivity against songs from the music table, with the service bound by hand and
 * playback simulated by the shadow media player. The tests cover play, pause, next, previous and
 * seek with their times and icons, resuming a saved song, and an unreadable file. They also cover
 * the empty table, the four play modes, the end of the list and wrap-around, and lyrics loaded
 * locally or fetched from the cloud row. The last test shows that destroying the screen leaves
 * playback running. Each test resets shared state, registers songs, then calls openPlayer, which
 * waits until the service reports a state.
 */
package com.mirilio.fj.player;

import android.content.Intent;
import android.widget.SeekBar;

import com.mirilio.fj.R;
import com.mirilio.fj.Ui;
import com.mirilio.fj.downloadmusic.music.CMusic;
import com.mirilio.fj.downloadmusic.music.DownloadMusicEntry;
import com.mirilio.fj.lyric.LrcRow;
import com.mirilio.fj.play.PlayerMainActivity;
import com.mirilio.fj.utils.Constant;
import com.mirilio.fj.utils.PreferenceUtil;
import com.mirilio.fj.utils.Utils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import static com.mirilio.fj.player.PlayerSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chant player: PlayerMainActivity through MediaPlayerManager to MediaPlayerService. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * A title tag plus three timed lines at 0 s, 2.00 s and 4.50 s; the tests expect exactly three
     * lyric rows.
     */
    private static final String LRC = "[ti:chant]\n[00:00.00]one\n[00:02.00]two\n[00:04.50]three\n";

    private ActivityController<PlayerMainActivity> controller;
    private PlayerMainActivity player;

    @Before
    public void setUp() {
        reset();
    }

    @After
    public void tearDown() {
        stopAll();
    }

    private void openPlayer() {
        bindPlayerService();
        controller = Robolectric.buildActivity(PlayerMainActivity.class).setup();
        player = controller.get();
        // Waits until the manager reports any state other than -1, after which the screen is ready
        // to use.
        waitFor("the service", () -> app().mediaPlayerManager.getPlayerState() != -1);
    }

    private void click(int id) {
        player.findViewById(id).performClick();
    }

    private String title() {
        return text(player, R.id.tv_player_song_info);
    }

    private int playIcon() {
        return drawableId(player.findViewById(R.id.ibtn_player_control_play).getBackground());
    }

    private List<LrcRow> lyric() {
        // The lyric view's rows and highlighted index are private fields, so they are read by
        // reflection.
        return ReflectionHelpers.getField(player.findViewById(R.id.lyric_view), "mLrcRows");
    }

    private int lyricLine() {
        return ReflectionHelpers.getField(player.findViewById(R.id.lyric_view), "mHighlightRow");
    }

    private void seek(int ms) {
        // Reproduces a user drag: start tracking, move the progress, then stop tracking, so the
        // listener's own start and stop handling both run.
        SeekBar bar = player.findViewById(R.id.sb_player_playprogress);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(ms);
        listener.onStopTrackingTouch(bar);
    }

    @Test
    public void playsPausesStepsAndSeeksTheSongsOfTheMusicTable() {
        song("s1", "Chant 1", "c1.mp3", null, 60000);
        song("s2", "Chant 2", "c2.mp3", null, 60000);
        openPlayer();
        assertEquals("Chant 1", title());
        assertEquals(R.drawable.player_btn_player_play, playIcon());

        click(R.id.ibtn_player_control_play);
        // The 60000 ms length is shown as "01:00" once playback is in state 3.
        waitFor("playing with its times", () -> app().mediaPlayerManager.getPlayerState() == 3
                && text(player, R.id.tv_player_playering_duration).equals("01:00"));
        assertEquals(R.drawable.player_btn_player_pause, playIcon());

        click(R.id.ibtn_player_control_next);
        waitFor("the next song", () -> title().equals("Chant 2"));
        assertEquals("s2", app().mediaPlayerManager.getSongId());
        click(R.id.ibtn_player_control_pre);
        waitFor("the previous song", () -> title().equals("Chant 1"));

        // Going back starts the previous song anew, so state 3 is awaited again before seeking.
        waitFor("the new song playing", () -> app().mediaPlayerManager.getPlayerState() == 3);
        seek(30000);
        // A seek to 30000 ms should show a time starting "00:3" once the position updates.
        waitFor("the position after the seek", () -> text(player, R.id.tv_player_playing_time).startsWith("00:3"));

        click(R.id.ibtn_player_control_play);
        // Pausing takes effect at once: the state is 2 immediately after the click.
        assertEquals(2, app().mediaPlayerManager.getPlayerState());
        assertEquals(R.drawable.player_btn_player_play, playIcon());
    }

    @Test
    public void theSavedSongIsResumedAndAnUnreadableFileIsNotShownAsPlaying() {
        song("s1", "Chant 1", "c1.mp3", null, 60000);
        song("s2", "Chant 2", "c2.mp3", null, 60000);
        // Opening c2.mp3 throws IOException in the shadow player.
        ShadowMediaPlayer.addException(DataSource.toDataSource(Constant.MUSIC_PATH + "c2.mp3"), new IOException("gone"));
        // Saves s2 as the last song, so the player resumes s2 instead of the first song.
        app().preferenceUtil.setValue(PreferenceUtil.KEY_PLAYER_ID, "s2");
        openPlayer();
        assertEquals("s2", app().mediaPlayerManager.getSongId());
        assertEquals("Chant 2", title());

        click(R.id.ibtn_player_control_play);
        // After the failed open the state goes to 2 and the play icon stays, not the pause icon.
        waitFor("the unreadable song paused", () -> app().mediaPlayerManager.getPlayerState() == 2);
        assertEquals(R.drawable.player_btn_player_play, playIcon());
        click(R.id.ibtn_player_control_next);
        waitFor("the next song playing", () -> title().equals("Chant 1") && app().mediaPlayerManager.getPlayerState() == 3);
    }

    @Test
    public void withoutSongsThePlayerSaysSo() {
        openPlayer();
        assertEquals(0, app().mediaPlayerManager.getPlayerState());
        assertEquals("佛经大全", title());
        for (int id : new int[]{R.id.ibtn_player_control_play, R.id.ibtn_player_control_next, R.id.ibtn_player_control_pre}) {
            // Clears earlier toasts so each assertion sees the toast from this click alone.
            ShadowToast.reset();
            click(id);
            assertEquals("请先下载音频...", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0, app().mediaPlayerManager.getPlayerState());
        click(R.id.music_share);
        assertEquals("请先播放梵音,再分享当前播放的梵音!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void modeButtonCyclesFourModesWithToastAndIcon() {
        song("s1", "Chant 1", "c1.mp3", null, 60000);
        openPlayer();
        String[] toasts = {"随机播放", "单曲循环", "列表循环", "顺序播放"};
        int[] icons = {R.drawable.player_btn_player_mode_random, R.drawable.player_btn_player_mode_circleone,
                R.drawable.player_btn_player_mode_circlelist, R.drawable.player_btn_player_mode_sequence};
        for (int i = 0; i < 4; i++) {
            click(R.id.ibtn_player_control_mode);
            // Each click advances the mode by one modulo 4: 1, 2, 3, then back to 0; for example,
            // the first click gives mode 1 with toasts[0] and icons[0].
            assertEquals((i + 1) % 4, app().mediaPlayerManager.getPlayerMode());
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], drawableId(player.findViewById(R.id.ibtn_player_control_mode).getBackground()));
        }
    }

    @Test
    public void inOrderModeEndsAfterTheLastSongWhileListLoopWraps() {
        // Songs of 2000 ms end quickly, so playback reaches the end of the list within the waitFor
        // limit.
        song("s1", "Chant 1", "c1.mp3", null, 2000);
        song("s2", "Chant 2", "c2.mp3", null, 2000);
        openPlayer();
        // Next from Chant 1 both switches to Chant 2 and starts it playing.
        click(R.id.ibtn_player_control_next);
        waitFor("the last song playing", () -> title().equals("Chant 2") && app().mediaPlayerManager.getPlayerState() == 3);
        // Once the last song ends in the default mode, the state becomes 5 and the title goes back
        // to the default text.
        waitFor("the end of the list", () -> app().mediaPlayerManager.getPlayerState() == 5);
        assertEquals("佛经大全", title());
        click(R.id.ibtn_player_control_play);
        assertEquals("播放列表已经按顺序播放完毕!", ShadowToast.getTextOfLatestToast());

        // Mode 3, which the mode test pairs with the list-loop icon, makes playback wrap to the
        // first song after Chant 2.
        app().mediaPlayerManager.setPlayerMode(3);
        app().mediaPlayerManager.player("s2", 1, null);
        waitFor("the last song playing again", () -> title().equals("Chant 2") && app().mediaPlayerManager.getPlayerState() == 3);
        waitFor("the wrap to the first song", () -> title().equals("Chant 1"));
    }

    @Test
    public void lyricsOfTheSongShowAndFollowPlayback() throws Exception {
        song("s1", "Chant 1", "c1.mp3", "c1.lrc", 60000);
        // song() writes no files, so the lyric file is created by hand before the player opens.
        try (OutputStream out = new FileOutputStream(Constant.MUSIC_PATH + "c1.lrc")) {
            out.write(LRC.getBytes("UTF-8"));
        }
        openPlayer();
        assertEquals(3, lyric().size());
        assertEquals("two", lyric().get(1).content);
        // Before playback the first lyric line is highlighted.
        assertEquals(0, lyricLine());

        click(R.id.ibtn_player_control_play);
        // At 00:02 or 00:03 the position has passed the 2.00 s line, so row 1 is highlighted.
        waitFor("the second line's time", () -> text(player, R.id.tv_player_playing_time).matches("00:0[23]"));
        assertEquals(1, lyricLine());
        seek(5000);
        // The seek to 5000 ms moves the highlight to row 2 (4.50 s) at once, before the player's
        // reported position catches up.
        assertEquals(2, lyricLine());
        // Once the player's time reaches 00:05 or 00:06, its position updates must keep row 2
        // highlighted.
        waitFor("the player's position", () -> text(player, R.id.tv_player_playing_time).matches("00:0[56]"));
        assertEquals(2, lyricLine());
    }

    @Test
    public void missingLyricIsFetchedFromItsCloudRowAndTheChantStaysShareable() throws Exception {
        // Every path returns the LRC text, so the fetched lyric file parses like the local one.
        HttpServer server = server(ex -> {
            byte[] body = LRC.getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        try {
            Ui.bindDownloadService();
            CMusic row = cloudChant("Chant 1", base(server), "c1.mp3", "c1.lrc");
            // The music table names c1.lrc but no such file exists, so the player has to fetch it
            // from the cloud row's URL.
            DownloadMusicEntry downloaded = song(row.getObjectId(), "Chant 1", "c1.mp3", "c1.lrc", 60000);
            // The URL is stored encoded, as the download screen stores it, and sharing later reads
            // it back.
            downloaded.zipUrl = Utils.Encode(base(server) + "c1.mp3");
            app().dbManager.insertMusic(downloaded);
            openPlayer();
            waitFor("the fetched lyric", () -> lyric() != null);
            assertEquals(3, lyric().size());
            assertTrue(new File(Constant.MUSIC_PATH + "c1.lrc").isFile());
            // The fetched lyric's URL is saved on the table entry.
            assertEquals(base(server) + "c1.lrc", app().dbManager.getMusicBySongId(row.getObjectId()).lrcUrl);

            click(R.id.music_share);
            Intent chooser = shadowOf(player).getNextStartedActivity();
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("Chant 1", send.getStringExtra(Intent.EXTRA_SUBJECT));
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(base(server) + "c1.mp3"));
        } finally {
            // Stops the server even if an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void closingThePlayerLeavesTheChantPlayingUntilTheAppStopsIt() {
        song("s1", "Chant 1", "c1.mp3", null, 60000);
        openPlayer();
        click(R.id.ibtn_player_control_play);
        waitFor("playing", () -> app().mediaPlayerManager.getPlayerState() == 3);
        // Destroys only the screen; the manager and the bound service stay.
        controller.pause().stop().destroy();
        idle(200);
        // Playback stays in state 3 after the screen is gone.
        assertEquals(3, app().mediaPlayerManager.getPlayerState());
        app().mediaPlayerManager.stop();
        // Stopping through the manager puts it in state 6.
        assertEquals(6, app().mediaPlayerManager.getPlayerState());
    }
}
