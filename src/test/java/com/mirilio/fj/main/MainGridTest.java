/*
 * Robolectric tests drive CategoryActivity, the home grid, through the Ui helpers. They check that
 * each tile starts its screen and that network-bound tiles refuse to open offline. They also check
 * that the 佛友圈 chat tile logs in or redirects depending on the signed-up user, and that the ad
 * banner and download badges follow the rows saved beforehand. The startup dialogs for an expired
 * offering, large merit and a newer version must each appear only once. Tests share static state
 * (FApplication preferences and offlineDownloadMusicEntries, the EMClient and BmobUser sessions),
 * so several tests log out or clean up before or after their checks.
 */
package com.mirilio.fj.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.ui.ChatMainActivity;
import com.mirilio.fj.CategoryActivity;
import com.mirilio.fj.FApplication;
import com.mirilio.fj.R;
import com.mirilio.fj.answer.AnswerActivity;
import com.mirilio.fj.bowen.BoWenActivity;
import com.mirilio.fj.confession.ConfessionListActivity;
import com.mirilio.fj.db.DBManager;
import com.mirilio.fj.db.entry.AdEntry;
import com.mirilio.fj.db.entry.FjEntry;
import com.mirilio.fj.db.entry.GongYangEntry;
import com.mirilio.fj.download.CLection;
import com.mirilio.fj.download.DownloadActivity;
import com.mirilio.fj.downloadmusic.music.CMusic;
import com.mirilio.fj.downloadmusic.music.DownloadMusicActivity;
import com.mirilio.fj.downloadmusic.offline.MyDownloadOfflineItem;
import com.mirilio.fj.gongyang.GongYangActivity;
import com.mirilio.fj.itemmanipulationexamples.CollectionListItemActivity;
import com.mirilio.fj.itemmanipulationexamples.JingWenActivity;
import com.mirilio.fj.jyg.JygListActivity;
import com.mirilio.fj.play.PlayerMainActivity;
import com.mirilio.fj.push.MessageListActivity;
import com.mirilio.fj.push.RLWebviewActivity;
import com.mirilio.fj.push.WebviewActivity;
import com.mirilio.fj.search.SearchActivity;
import com.mirilio.fj.set.EditUserInfoActivity;
import com.mirilio.fj.set.Settings;
import com.mirilio.fj.Ui;
import com.mirilio.fj.user.SpecialUser;
import com.mirilio.fj.utils.PreferenceUtil;
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.video.VideoListActivity;
import com.mirilio.fj.wallpaper.WallpaperActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import cn.bmob.v3.BmobStore;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UpdateListener;
import cn.smssdk.gui.LoginActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainGridTest {

    @Before
    public void setUp() {
        // Runs before every test; exact counts asserted below, such as two ad rows or fifteen
        // tiles, are written against a freshly reset store.
        BmobStore.reset();
    }

    /**
     * Only the category matters to the tests; the url is derived from the name, so fj("a", "原文")
     * yields url "a.txt".
     */
    private static FjEntry fj(String name, String category) {
        FjEntry e = new FjEntry();
        e.name = name;
        e.url = name + ".txt";
        e.categoryName = category;
        return e;
    }

    @Test
    public void eachTileOpensItsScreen() throws Exception {
        CategoryActivity grid = Ui.start(CategoryActivity.class);
        // Two categories are inserted in this order, and the scripture tile is expected to pass
        // them on in the same order as its categoryNameArray extra.
        new DBManager(grid).insertFjList(Arrays.asList(fj("a", "原文"), fj("b", "其它")));
        // A LinkedHashMap keeps insertion order, which must match adapter positions 0 to 13; a
        // plain HashMap would pair labels with the wrong positions.
        Map<String, Class<?>> screens = new LinkedHashMap<>();
        screens.put("佛教经文", JingWenActivity.class);
        screens.put("佛经梵音", PlayerMainActivity.class);
        screens.put("我的佛堂", GongYangActivity.class);
        screens.put("梵音下载", DownloadMusicActivity.class);
        screens.put("经文下载", DownloadActivity.class);
        screens.put("佛学视频", VideoListActivity.class);
        screens.put("忏悔室", ConfessionListActivity.class);
        screens.put("佛友社区", AnswerActivity.class);
        screens.put("结缘馆", JygListActivity.class);
        screens.put("佛像馆", WallpaperActivity.class);
        screens.put("博文常识", BoWenActivity.class);
        screens.put("消息中心", MessageListActivity.class);
        screens.put("我的收藏", CollectionListItemActivity.class);
        screens.put("佛教日历", RLWebviewActivity.class);
        GridView tiles = grid.findViewById(R.id.gridview);
        // Position 0 is clicked once with a null view before the loop, to check the extra handed
        // to the scripture list.
        tiles.performItemClick(null, 0, 0);
        Activity scriptures = Ui.next();
        assertEquals(JingWenActivity.class, scriptures.getClass());
        assertEquals(new ArrayList<>(Arrays.asList("原文", "其它")), scriptures.getIntent().getStringArrayListExtra("categoryNameArray"));

        // With no signed-up user the grid has exactly these 14 tiles; the chat test below expects
        // 15 once a user exists.
        assertEquals(screens.size(), tiles.getAdapter().getCount());
        int position = 0;
        for (Map.Entry<String, Class<?>> tile : screens.entrySet()) {
            // A null convertView makes the adapter build a fresh cell, so its label reflects this
            // position alone.
            View cell = tiles.getAdapter().getView(position, null, tiles);
            assertEquals(tile.getKey(), ((TextView) cell.findViewById(R.id.categoryName)).getText().toString());
            tiles.performItemClick(cell, position, position);
            Intent screen = Ui.nextIntent();
            // The tile label is the failure message, so a mismatch names the tile that opened the
            // wrong screen.
            assertEquals(tile.getKey(), tile.getValue().getName(), screen.getComponent().getClassName());
            position++;
        }
        // The settings and search buttons sit outside the grid and are checked after all tiles.
        Ui.click(grid, R.id.set);
        assertEquals(Settings.class, Ui.next().getClass());
        Ui.click(grid, R.id.search);
        assertEquals(SearchActivity.class.getName(), Ui.nextIntent().getComponent().getClassName());
    }

    @Test
    public void tilesThatNeedTheNetworkSaySoOffline() throws Exception {
        CategoryActivity grid = Ui.start(CategoryActivity.class);
        ConnectivityManager cm = (ConnectivityManager) grid.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to the activity's connectivity
        // check.
        shadowOf(cm).setActiveNetworkInfo(null);
        // The video tile must only show the network toast and start nothing, while the calendar
        // tile still opens offline.
        Ui.tapTile(grid, "佛学视频");
        assertEquals(grid.getString(R.string.network_isnot_available), Ui.toast());
        assertNull(Ui.nextIntent());
        Ui.tapTile(grid, "佛教日历");
        assertEquals(RLWebviewActivity.class.getName(), Ui.nextIntent().getComponent().getClassName());
    }

    /**
     * A null registerHX leaves the field unset, modelling a user not yet registered for chat;
     * otherwise the update is followed by Ui.idle so it completes before the test goes on. Errors
     * passed to the listener are ignored.
     */
    private static SpecialUser signUp(String name, String registerHX) {
        SpecialUser user = Ui.signUp(name);
        if (registerHX != null) {
            user.setRegisterHX(registerHX);
            user.update(new UpdateListener() {
                @Override
                public void done(BmobException e) {
                }
            });
            Ui.idle();
        }
        return user;
    }

    @Test
    public void theChatTileLogsIntoChatAndOpensIt() throws Exception {
        // EMClient is a process-wide singleton, so any chat login left by an earlier test is
        // dropped first.
        EMClient.getInstance().logout(false, null);
        signUp("13800005555", "1");
        CategoryActivity grid = Ui.start(CategoryActivity.class);
        // A signed-up user adds the 佛友圈 tile, giving 15 tiles instead of the 14 counted in
        // eachTileOpensItsScreen.
        assertEquals(15, ((GridView) grid.findViewById(R.id.gridview)).getAdapter().getCount());

        // The first tap must both log into chat and open ChatMainActivity.
        Ui.tapTile(grid, "佛友圈");
        assertEquals(ChatMainActivity.class, Ui.next().getClass());
        assertTrue(DemoHelper.getInstance().isLoggedIn());

        // The expected sequence on later taps is a toast plus the profile editor, then chat again
        // on the third tap.
        Ui.tapTile(grid, "佛友圈");
        assertEquals("请先设置头像和昵称!", Ui.toast());
        assertEquals(EditUserInfoActivity.class.getName(), Ui.nextIntent().getComponent().getClassName());
        Ui.tapTile(grid, "佛友圈");
        assertEquals(ChatMainActivity.class.getName(), Ui.nextIntent().getComponent().getClassName());
    }

    /** The grid stays open while another user logs in (from the settings): its chat tile still shows. */
    @Test
    public void aUserNotYetRegisteredForChatIsRegisteredThenLoggedIn() throws Exception {
        EMClient.getInstance().logout(false, null);
        signUp("13800006666", "1");
        CategoryActivity grid = Ui.start(CategoryActivity.class);
        // The grid stays started while the session switches to 13800007777, who has no registerHX.
        BmobUser.logOut();
        signUp("13800007777", null);

        Ui.tapTile(grid, "佛友圈");
        assertEquals(ChatMainActivity.class, Ui.next().getClass());
        // The tap is expected to have registered the new current user, setting registerHX to "1".
        assertEquals("1", BmobUser.getCurrentUser(SpecialUser.class).getRegisterHX());
    }

    @Test
    public void aBlockedUserIsAskedToBindAPhoneFirst() throws Exception {
        EMClient.getInstance().logout(false, null);
        SpecialUser user = signUp("13800008888", "1");
        // userState_exception marks the user as blocked; the update and Ui.idle persist it before
        // the grid starts.
        user.setUserState(SpecialUser.userState_exception);
        user.update(new UpdateListener() {
            @Override
            public void done(BmobException e) {
            }
        });
        Ui.idle();
        CategoryActivity grid = Ui.start(CategoryActivity.class);
        Ui.tapTile(grid, "佛友圈");
        assertTrue(Ui.dialogText().startsWith("[手机绑定提示]"));
        Ui.press("去绑定");
        Intent bind = Ui.nextIntent();
        assertEquals(LoginActivity.class.getName(), bind.getComponent().getClassName());
        // The login screen is opened in its from-settings mode, and chat must stay logged out.
        assertTrue(bind.getBooleanExtra("fromSet", false));
        assertFalse(DemoHelper.getInstance().isLoggedIn());
    }

    private static AdEntry ad(String title, String isShow) {
        AdEntry ad = new AdEntry();
        ad.adTitle = title;
        ad.adClickUrl = "http://127.0.0.1/" + title;
        ad.isShow = isShow;
        ad.adImage = new BmobFile(title + ".png", "", "file:///ads/" + title + ".png");
        return ad;
    }

    /**
     * Returns "" for a hidden badge, so an empty result means not shown rather than a blank label.
     */
    private static String badge(CategoryActivity grid, String name) {
        GridView tiles = grid.findViewById(R.id.gridview);
        TextView badge = tiles.getAdapter().getView(Ui.tile(grid, name), null, tiles).findViewById(R.id.newCount);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    private static void waitChecks() {
        // Runs tasks due on the main looper within four seconds; the banner and badge assertions
        // hold only after this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    @Test
    public void theBannerShowsTheAdRowsAndTheBadgesCountNewItems() throws Exception {
        Ui.save(ad("a", "1"));
        Ui.save(ad("b", "1"));
        // The third ad has isShow "2", so only two of the three rows are expected in the local ad
        // table.
        Ui.save(ad("c", "2"));
        for (int i = 0; i < 3; i++) {
            Ui.save(new CMusic());
        }
        Ui.save(new CLection());
        Ui.save(new CLection());
        CategoryActivity grid = Ui.start(CategoryActivity.class);
        // The banner starts hidden and becomes visible only after the delayed checks.
        assertEquals(View.GONE, grid.findViewById(R.id.adLayout).getVisibility());

        waitChecks();
        assertEquals(2, new DBManager(grid).getAllAd().size());
        LinearLayout banner = grid.findViewById(R.id.adLayout);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner holds one child view, not one per ad.
        assertEquals(1, banner.getChildCount());
        // Three CMusic rows and two CLection rows give badges "3" and "2".
        assertEquals("3", badge(grid, "梵音下载"));
        assertEquals("2", badge(grid, "经文下载"));

        // Opening the music download tile clears its badge, sets the new count to 0 and remembers
        // 3 as the total, so later badges count only rows beyond 3.
        Ui.tapTile(grid, "梵音下载");
        assertEquals("", badge(grid, "梵音下载"));
        assertEquals(0, FApplication.getInstance().preferenceUtil.getFanyinNewCount());
        assertEquals(3, FApplication.getInstance().preferenceUtil.getFanyinCountAll());
    }

    @Test
    public void badgesCountOnlyGrowthAndNeedTheAdCheckFirst() throws Exception {
        for (int i = 0; i < 3; i++) {
            Ui.save(new CMusic());
        }
        CategoryActivity grid = Ui.start(CategoryActivity.class);
        // With no ad row saved, the checks leave the badge hidden and do not record the total,
        // which stays 0.
        waitChecks();
        assertEquals("", badge(grid, "梵音下载"));
        assertEquals(0, FApplication.getInstance().preferenceUtil.getFanyinCountAll());

        Ui.save(ad("a", "1"));
        // A stored total of 5 exceeds the 3 music rows, so no growth is seen: the badge stays
        // hidden and the total is not lowered.
        FApplication.getInstance().preferenceUtil.setFanyinCountAll(5);
        grid = Ui.start(CategoryActivity.class);
        waitChecks();
        assertEquals("", badge(grid, "梵音下载"));
        assertEquals(5, FApplication.getInstance().preferenceUtil.getFanyinCountAll());
    }

    @Test
    public void anExpiredOfferingIsAnnouncedOnceAndCleared() throws Exception {
        GongYangEntry offering = new GongYangEntry();
        // The flower vase started two days ago (2 * 24 * 3600 * 1000 = 172800000 ms), the fruit
        // just now, and the incense has no start time.
        offering.huaping_startTime = String.valueOf(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        offering.fruit_startTime = String.valueOf(System.currentTimeMillis());
        offering.xiang_startTime = "";
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        db.insertGongYangEntry(offering);

        CategoryActivity grid = Ui.start(CategoryActivity.class);
        assertTrue(Ui.dialogText().contains(grid.getString(R.string.xiuxing_lifo_expire)));
        // Only the expired vase time is cleared to ""; the fruit time is kept unchanged.
        GongYangEntry stored = db.getAllGongYangEntry().get(0);
        assertEquals("", stored.huaping_startTime);
        assertEquals(offering.fruit_startTime, stored.fruit_startTime);
        Ui.press("我的佛堂");
        assertEquals(GongYangActivity.class.getName(), Ui.nextIntent().getComponent().getClassName());

        // Equal dialog counts before and after a second start prove the notice is not shown again.
        int shown = ShadowDialog.getShownDialogs().size();
        Ui.start(CategoryActivity.class);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void largeMeritWithoutAUserAsksToLogInOnce() throws Exception {
        // The coin value is stored encoded through Utils.Encode, and no user is signed up, which
        // triggers the merit safety prompt.
        FApplication.getInstance().preferenceUtil.setCoin(Utils.Encode("2500"), false);
        CategoryActivity grid = Ui.start(CategoryActivity.class);
        assertTrue(Ui.dialogText(), Ui.dialogText().startsWith("[功德值安全提示]"));
        Ui.press(grid.getString(R.string.confirm));
        Intent login = Ui.nextIntent();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // isHidenSkip asks the login screen to hide its skip option.
        assertTrue(login.getBooleanExtra("isHidenSkip", false));

        int shown = ShadowDialog.getShownDialogs().size();
        Ui.start(CategoryActivity.class);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aNewerVersionIsOfferedOnceADay() throws Exception {
        PreferenceUtil prefs = FApplication.getInstance().preferenceUtil;
        // A last known version one above the installed code makes an update available.
        prefs.setLastVersionCode(Utils.getAppVersionCode(RuntimeEnvironment.getApplication()) + 1);
        prefs.setUpdateUrl("http://127.0.0.1/update");
        Ui.start(CategoryActivity.class);
        assertTrue(Ui.dialogText().startsWith("[版本更新提示]"));
        Ui.press("确定");
        Intent page = Ui.nextIntent();
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://127.0.0.1/update", page.getStringExtra("url"));

        int shown = ShadowDialog.getShownDialogs().size();
        Ui.start(CategoryActivity.class);
        // A second start within the same day must not offer the update again.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        CategoryActivity grid = Ui.start(CategoryActivity.class);
        grid.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(Ui.dialogText().contains("如果您喜欢我们的应用"));
        Ui.press("退出");
        // Pressing the exit button finishes the grid.
        assertTrue(grid.isFinishing());

        // A pending background music download changes the back dialog to a download warning, where
        // cancelling keeps the grid open.
        FApplication.offlineDownloadMusicEntries.add(new MyDownloadOfflineItem());
        try {
            grid = Ui.start(CategoryActivity.class);
            grid.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(Ui.dialogText().contains("梵音正在后台下载中,退出应用将停止下载!"));
            Ui.press("取消");
            assertFalse(grid.isFinishing());
        } finally {
            // The entry list is static, so it is cleared even when an assertion fails, to keep
            // other tests from seeing a pending download.
            FApplication.offlineDownloadMusicEntries.clear();
        }
    }
}
