/*
 * Checks the playlist screen that the player opens for a result from its menu button. With three
 * songs in the music table, the current song is shown blue and the others black. Clicking a row
 * returns its songId, and feeding that result back to the player makes it play the chosen song.
 * With an empty table the list is empty and its empty-state view is visible.
 */
package com.mirilio.fj.player;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mirilio.fj.R;
import com.mirilio.fj.play.PlayListActivity;
import com.mirilio.fj.play.PlayerMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static com.mirilio.fj.player.PlayerSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The playlist opened from the player's menu button. */
@RunWith(RobolectricTestRunner.class)
public class PlayListTest {

    @Before
    public void setUp() {
        reset();
    }

    @After
    public void tearDown() {
        stopAll();
    }

    private static int color(View row, int id) {
        // Reads the current text color of a row's TextView, so that rows can be told apart by
        // color.
        return ((TextView) row.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void playlistMarksTheCurrentSongAndPlaysTheChosenOne() {
        song("s1", "Chant 1", "c1.mp3", null, 60000);
        song("s2", "Chant 2", "c2.mp3", null, 60000);
        song("s3", "Chant 3", "c3.mp3", null, 60000);
        bindPlayerService();
        PlayerMainActivity player = Robolectric.buildActivity(PlayerMainActivity.class).setup().get();
        // The player reaches state 2 once its service has loaded the songs; the menu is used only
        // after that.
        waitFor("the service", () -> app().mediaPlayerManager.getPlayerState() == 2);

        player.findViewById(R.id.ibtn_player_control_menu).performClick();
        // The menu starts the playlist for a result, and Robolectric only records that request, so
        // the screen is built from its intent.
        ShadowActivity.IntentForResult request = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(PlayListActivity.class.getName(), request.intent.getComponent().getClassName());
        Activity playlist = Robolectric.buildActivity(PlayListActivity.class, request.intent).setup().get();
        ListView list = playlist.findViewById(R.id.play_listview);
        assertEquals(3, list.getAdapter().getCount());
        int blue = playlist.getResources().getColor(R.color.blue);
        // With no saved song, the first song is current and is drawn blue; the other rows use
        // black.
        assertEquals(blue, color(row(list, R.id.songName, "Chant 1"), R.id.songName));
        View third = row(list, R.id.songName, "Chant 3");
        assertEquals(playlist.getResources().getColor(R.color.black), color(third, R.id.songName));

        shadowOf(list).performItemClick(list.getPositionForView(third));
        assertEquals(Activity.RESULT_OK, shadowOf(playlist).getResultCode());
        Intent result = shadowOf(playlist).getResultIntent();
        assertEquals("s3", result.getStringExtra("songId"));
        // Hands the playlist's result back to the player, as Android would when the playlist
        // closes.
        shadowOf(player).receiveResult(request.intent, Activity.RESULT_OK, result);
        waitFor("the chosen song playing", () -> text(player, R.id.tv_player_song_info).equals("Chant 3")
                && app().mediaPlayerManager.getPlayerState() == 3);
    }

    @Test
    public void emptyPlaylistSaysHowToImport() {
        // No songs and no player are set up, so the table is empty.
        Activity playlist = Robolectric.buildActivity(PlayListActivity.class).setup().get();
        ListView list = playlist.findViewById(R.id.play_listview);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, playlist.findViewById(R.id.play_list_empty).getVisibility());
    }
}
