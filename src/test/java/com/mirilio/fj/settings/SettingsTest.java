/*
 * Robolectric tests of the Settings screen that drive it through the Ui helpers. They check what
 * it stores in the app's PreferenceUtil, what it starts or broadcasts, and what it writes to the
 * Bmob tables. setUp empties BmobStore and zeroes the application's sleepTime, so no cloud row or
 * running timer is there when a test starts. Timer tests move the main looper's clock with idleFor
 * instead of waiting. Account tests sign a user up and then start a new Settings, and reward tests
 * save UserAuthority rows for the screen to find.
 */
package com.mirilio.fj.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.mirilio.fj.CategoryActivity;
import com.mirilio.fj.FApplication;
import com.mirilio.fj.R;
import com.mirilio.fj.confession.UserAuthority;
import com.mirilio.fj.db.entry.Ccover;
import com.mirilio.fj.order.MyOrderActivity;
import com.mirilio.fj.play.MediaPlayerService;
import com.mirilio.fj.push.WebviewActivity;
import com.mirilio.fj.set.AboutActivity;
import com.mirilio.fj.set.EditUserInfoActivity;
import com.mirilio.fj.set.Settings;
import com.mirilio.fj.Ui;
import com.mirilio.fj.user.SpecialUser;
import com.mirilio.fj.utils.PreferenceUtil;
import com.mirilio.fj.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import cn.bmob.v3.BmobStore;
import cn.bmob.v3.BmobUser;
import cn.smssdk.gui.LoginActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The same application-wide PreferenceUtil that Settings writes to, so the assertions read
     * what the screen saved.
     */
    private PreferenceUtil prefs;

    @Before
    public void setUp() {
        BmobStore.reset();
        prefs = FApplication.getInstance().preferenceUtil;
        FApplication.getInstance().sleepTime = 0;
    }

    private static Settings openFromTheGrid() throws Exception {
        CategoryActivity grid = Ui.start(CategoryActivity.class);
        Ui.click(grid, R.id.set);
        // Settings is reached from the grid's set button, and Ui.next returns the screen that tap
        // started.
        return (Settings) Ui.next();
    }

    @Test
    public void readingAndNotificationChoicesAreStored() throws Exception {
        Settings settings = openFromTheGrid();
        Ui.click(settings, R.id.onFontsize_hugeClcik);
        Ui.click(settings, R.id.voice_person_manClick);
        Ui.click(settings, R.id.content_bg_whiteClick);
        ((Switch) settings.findViewById(R.id.switch_button)).setChecked(true);
        // The speed row becomes visible after the auto-scroll switch is checked, which is what
        // makes the fast speed button reachable.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.scrollSpeedLayout).getVisibility());
        Ui.click(settings, R.id.scroll_set_fastClick);
        ((Switch) settings.findViewById(R.id.push_switch_button)).setChecked(false);
        // Turning daily push off answers with a dialog, while turning the danmu switch on answers
        // with a toast.
        assertTrue(Ui.dialogText().contains("每日文章推送功能已关闭"));
        ((Switch) settings.findViewById(R.id.qiyuan_switch_button)).setChecked(true);
        assertEquals(settings.getString(R.string.open_qiyuan_danmu), Ui.toast());

        // The huge font choice is stored as the size 30.
        assertEquals(30, prefs.getFontSize(settings));
        assertEquals(Settings.voice_person_man, prefs.getVoicePerson());
        assertEquals(Settings.content_bg_white, prefs.getContentBg());
        assertTrue(prefs.getScrollSelf(settings));
        assertEquals(Settings.scroll_speed_fast, prefs.getScrollSpeed());
        assertFalse(prefs.getPushOnOff(settings));
        assertTrue(prefs.getQiYuanOnOff(settings));

        // A freshly started Settings must check the same radio buttons from the stored values. Its
        // back button returns isResetFont true in the result intent.
        Settings again = Ui.start(Settings.class);
        assertTrue(((RadioButton) again.findViewById(R.id.onFontsize_hugeClcik)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.voice_person_manClick)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.content_bg_whiteClick)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.scroll_set_fastClick)).isChecked());
        again.findViewById(R.id.back).performClick();
        assertTrue(shadowOf(again).getResultIntent().getBooleanExtra("isResetFont", false));
    }

    @Test
    public void theSleepTimerStopsPlaybackAndClosesTheApp() throws Exception {
        CategoryActivity grid = Ui.start(CategoryActivity.class);
        Ui.click(grid, R.id.set);
        Settings settings = (Settings) Ui.next();
        Ui.click(settings, R.id.sleep_set);
        settings.timePopupWindow.getContentView().findViewById(R.id.sleep_time_ten).performClick();
        // The ten-minute choice stores 600 seconds in the application's sleepTime.
        assertEquals(600, FApplication.getInstance().sleepTime);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After 5 s of looper time, the countdown from 600 s reads 00:09:55. Matching only the
        // prefix "00:09:5" allows a tick either way, and the grid is still open.
        assertTrue(((TextView) settings.findViewById(R.id.sleepTime)).getText().toString().startsWith("00:09:5"));
        assertFalse(grid.isFinishing());

        // Another 600 s passes the deadline. sleepTime returns to 0, the label is cleared, the
        // player service's stop action is broadcast, and both the grid and Settings finish, so the
        // timer closes activities beyond the screen that set it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(600));
        assertEquals(0, FApplication.getInstance().sleepTime);
        assertEquals("", ((TextView) settings.findViewById(R.id.sleepTime)).getText().toString());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertTrue(sent.stream().anyMatch(i -> MediaPlayerService.stopServiceAction.equals(i.getAction())));
        assertTrue(grid.isFinishing());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aRunningSleepTimerIsCancelledByASecondTap() throws Exception {
        CategoryActivity grid = Ui.start(CategoryActivity.class);
        Settings settings = Ui.start(Settings.class);
        Ui.click(settings, R.id.sleep_set);
        settings.timePopupWindow.getContentView().findViewById(R.id.sleep_time_ten).performClick();
        // A second tap on sleep_set while the timer runs cancels it with a toast.
        Ui.click(settings, R.id.sleep_set);
        assertEquals("已取消定时关闭!", Ui.toast());
        assertEquals(0, FApplication.getInstance().sleepTime);
        // 700 s is past the cancelled 600 s deadline, so a callback left pending would have
        // finished the grid by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(700));
        assertFalse(grid.isFinishing());
    }

    /**
     * Builds a saved release row for the version check, with the given versionCode and priority
     * and a loopback update URL that the tests only compare.
     */
    private static Ccover release(int versionCode, int priority) {
        Ccover c = new Ccover();
        c.setPriority(priority);
        c.setVersionCode(versionCode);
        c.setUpdateUrl("http://127.0.0.1/update");
        return c;
    }

    @Test
    public void versionCheck() throws Exception {
        int current = Utils.getAppVersionCode(RuntimeEnvironment.getApplication());
        // A release with the app's own version code counts as up to date.
        Ui.save(release(current, 1));
        Settings settings = Ui.start(Settings.class);
        Ui.click(settings, R.id.version_set);
        assertEquals("已是最新版本!", Ui.toast());

        // One version code higher makes the check show the update dialog. Confirming starts
        // WebviewActivity with the release's URL as its url extra.
        Ui.save(release(current + 1, 2));
        Ui.click(settings, R.id.version_set);
        assertTrue(Ui.dialogText().startsWith("[版本更新提示]"));
        Ui.press("确定");
        Intent page = Ui.nextIntent();
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://127.0.0.1/update", page.getStringExtra("url"));

        ConnectivityManager cm = (ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the check ends at the network toast even though a newer release
        // is saved.
        shadowOf(cm).setActiveNetworkInfo(null);
        Ui.click(settings, R.id.version_set);
        assertEquals("请打开手机网络再重试!", Ui.toast());
    }

    @Test
    public void aboutAndShare() throws Exception {
        Settings settings = Ui.start(Settings.class);
        Ui.click(settings, R.id.about_set);
        Activity about = Ui.next();
        assertEquals(AboutActivity.class, about.getClass());

        Ui.click(settings, R.id.shareApp_set);
        Intent chooser = Ui.nextIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is wrapped in a chooser, so the ACTION_SEND intent is read from the
        // chooser's EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(settings.getString(R.string.shareapp_content)));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://m.app.mi.com/detail/58644"));
    }

    @Test
    public void accountEntriesFollowTheLogin() throws Exception {
        Settings settings = Ui.start(Settings.class);
        // Without a signed-in user, the logout entry is hidden and my orders is refused with a
        // toast. login_register starts LoginActivity with both fromSet and isHidenSkip set.
        assertEquals(View.GONE, settings.findViewById(R.id.logout_set).getVisibility());
        Ui.click(settings, R.id.myOrder);
        assertEquals("请先登录账号!", Ui.toast());
        Ui.click(settings, R.id.login_register);
        Intent login = Ui.nextIntent();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("fromSet", false));
        assertTrue(login.getBooleanExtra("isHidenSkip", false));

        Ui.signUp("13800008888");
        // Coins are stored in the form Utils.Encode gives. The Settings started next reads them
        // back and shows 150.
        prefs.setCoin(Utils.Encode("150"), false);
        settings = Ui.start(Settings.class);
        // The user name keeps the phone number's first three and last four digits and masks the
        // middle four with asterisks.
        assertEquals("138****8888(普通会员):", ((TextView) settings.findViewById(R.id.userName)).getText().toString());
        assertEquals("150 功德", ((TextView) settings.findViewById(R.id.coin)).getText().toString());
        Ui.click(settings, R.id.myOrder);
        assertEquals(MyOrderActivity.class.getName(), Ui.nextIntent().getComponent().getClassName());
        Ui.click(settings, R.id.userHeader);
        Intent profile = Ui.nextIntent();
        assertEquals(EditUserInfoActivity.class.getName(), profile.getComponent().getClassName());
        // The profile screen gets the coin count as an int extra, 150, rather than as the stored
        // string.
        assertEquals(150, profile.getIntExtra("coin", 0));

        assertEquals(View.VISIBLE, settings.findViewById(R.id.logout_set).getVisibility());
        Ui.click(settings, R.id.logout_set);
        // Confirming the logout dialog clears the current user and the stored coins, shows a toast
        // and finishes Settings.
        Ui.press("确定");
        assertNull(BmobUser.getCurrentUser(SpecialUser.class));
        assertEquals("", prefs.getCoin());
        assertEquals("已成功退出登陆", Ui.toast());
        assertTrue(settings.isFinishing());
    }

    private static UserAuthority authority(String name, String reward, String donation) {
        UserAuthority ua = new UserAuthority();
        ua.setUserName(name);
        ua.setReward(reward);
        ua.setDonation(donation);
        return ua;
    }

    @Test
    public void aRewardSetForTheUserIsClaimedOnce() throws Exception {
        Settings settings = Ui.start(Settings.class);
        Ui.click(settings, R.id.reward_set);
        assertEquals("请先绑定手机号!", Ui.toast());
        assertEquals(LoginActivity.class.getName(), Ui.nextIntent().getComponent().getClassName());

        Ui.signUp("13800009999");
        prefs.setCoin(Utils.Encode("100"), false);
        // Two reward rows are saved, but only the one whose userName matches the signed-in user is
        // offered. Its 500 is added to the 100 already held.
        Ui.save(authority("13800009999", "500", "YES"));
        Ui.save(authority("13800000000", "900", "YES"));
        settings = Ui.start(Settings.class);
        Ui.click(settings, R.id.reward_set);
        assertTrue(Ui.dialogText().contains("恭祝善友获得500功德值奖励,感恩支持!"));
        Ui.press("领  奖");

        assertEquals("领取奖励成功!", Ui.toast());
        // 100 + 500 = 600, stored through Utils.Encode. The row's donation value YES is copied
        // both to the preferences and to the cloud user.
        assertEquals("600", Utils.Decode(prefs.getCoin()));
        assertEquals("YES", Utils.Decode(prefs.getDonation(settings)));
        SpecialUser user = BmobUser.getCurrentUser(SpecialUser.class);
        assertEquals("600", user.getCoin());
        assertEquals("YES", user.getDonation());

        // A second tap finds no reward left, so the claim happens once and the coins stay at 600.
        Ui.click(settings, R.id.reward_set);
        assertTrue(Ui.dialogText().contains("善友,暂时没有您要领取的奖励,感恩支持!"));
        assertEquals("600", Utils.Decode(prefs.getCoin()));
    }

    /** The signed-in user's cloud row (the stand-in answers an update of a row without its id with a failure). */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> myCloudRow() throws Exception {
        // BmobStore's private static table method is reached by reflection. It gives a map from
        // objectId to row, and the signed-in user's row is taken from it; the test then edits that
        // map in place.
        Method table = BmobStore.class.getDeclaredMethod("table", String.class);
        table.setAccessible(true);
        String id = BmobUser.getCurrentUser(SpecialUser.class).getObjectId();
        return ((Map<String, Map<String, Object>>) table.invoke(null, "_User")).get(id);
    }

    @Test
    public void aRewardWhoseUploadFailsIsAddedOnlyOnceLater() throws Exception {
        Ui.signUp("13800007777");
        prefs.setCoin(Utils.Encode("100"), false);
        Ui.save(authority("13800007777", "500", ""));
        Settings settings = Ui.start(Settings.class);
        Map<String, Object> row = myCloudRow();
        // With the row's objectId removed, the update of the user fails, and the claim leaves the
        // local coins at 100.
        Object id = row.remove("objectId");
        Ui.click(settings, R.id.reward_set);
        Ui.press("领  奖");
        assertEquals("领取奖励失败,手机网络异常!", Ui.toast());
        assertEquals("100", Utils.Decode(prefs.getCoin()));

        // Putting the id back lets the retry succeed. The coins become 600, not 1100, so the
        // failed attempt added nothing, and the coin label is refreshed as well.
        row.put("objectId", id);
        Ui.click(settings, R.id.reward_set);
        Ui.press("领  奖");
        assertEquals("领取奖励成功!", Ui.toast());
        assertEquals("600", Utils.Decode(prefs.getCoin()));
        assertEquals("600 功德", ((TextView) settings.findViewById(R.id.coin)).getText().toString());
    }
}
