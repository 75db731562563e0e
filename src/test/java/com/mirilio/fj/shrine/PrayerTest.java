/*
 * Robolectric tests of the shrine's prayer dialog and its danmu. Most tests set an altar figure
 * and open GongYangActivity through the inherited helpers, open the dialog by tapping lifoQiYuan,
 * type and send. They then read the saved QiYuanEntry rows through prayers(). A row's isShow
 * decides publishing, and FApplication.qiyuanCount counts the day's sent prayers and drives the
 * limits. The last test runs TanMuView on its own, with a listener that records each view it
 * shows.
 */
package com.mirilio.fj.shrine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mirilio.fj.FApplication;
import com.mirilio.fj.PayActivity;
import com.mirilio.fj.R;
import com.mirilio.fj.Ui;
import com.mirilio.fj.db.entry.QiYuanEntry;
import com.mirilio.fj.gongyang.GongYangActivity;
import com.mirilio.fj.gongyang.GongYangConstant;
import com.mirilio.fj.user.SpecialUser;
import com.mirilio.fj.widget.TanMuView;
import com.wanpu.pay.PayConnect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cn.bmob.v3.BmobUser;
import cn.smssdk.gui.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The prayer dialog of the shrine: writing, the two switches, sending, the limits, and the danmu. */
@RunWith(RobolectricTestRunner.class)
public class PrayerTest extends ShrineTestBase {

    private static View openPrayer(GongYangActivity shrine) {
        // Every opening in this class lets 1000 ms of looper time pass before tapping lifoQiYuan,
        // including in the tests that tap it directly.
        Ui.idle(1000);
        shrine.findViewById(R.id.lifoQiYuan).performClick();
        Dialog dialog = dialog();
        assertTrue(dialog.isShowing());
        // The decor view is returned so that the dialog's own widgets can be found with
        // findViewById.
        return dialog.getWindow().getDecorView();
    }

    private static void pray(GongYangActivity shrine, String text) throws InterruptedException {
        View prayer = openPrayer(shrine);
        ((EditText) prayer.findViewById(R.id.contentEdit)).setText(text);
        prayer.findViewById(R.id.btn_send).performClick();
        // 1500 ms lets the send finish before the caller checks toasts or rows.
        Ui.settle(1500);
    }

    @Test
    public void prayerIsWrittenAndSaved() throws Exception {
        SpecialUser me = Ui.signUp("13800000002");
        altar(GongYangConstant.type_foxiang_name[3]);
        GongYangActivity shrine = openShrine();

        View prayer = openPrayer(shrine);
        ((EditText) prayer.findViewById(R.id.contentEdit)).setText("愿众生离苦得乐");
        // The counter shows what is left: the seven characters typed leave 53, which is 60 − 7.
        assertEquals("53", ((TextView) prayer.findViewById(R.id.textCount)).getText().toString());
        prayer.findViewById(R.id.showmyself_switch_button).performClick();
        prayer.findViewById(R.id.showall_switch_button).performClick();
        // Each switch tap flips its state: showing to oneself goes off and showing to all goes on,
        // and both the texts and the preferences follow.
        assertTrue(Ui.texts(prayer).contains(shrine.getString(R.string.showmyself_switch_button_n)));
        assertTrue(Ui.texts(prayer).contains(shrine.getString(R.string.qiyuan_switch_button_y)));
        assertFalse(app.preferenceUtil.getQiYuanToMyselfOnOff(app));
        assertTrue(app.preferenceUtil.getQiYuanOnOff(app));
        prayer.findViewById(R.id.btn_send).performClick();
        Ui.settle(1500);

        assertEquals(shrine.getString(R.string.send_qiyuan_suc), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog().isShowing());
        // A successful send closes the dialog and raises the day's count to 1.
        assertEquals(1, FApplication.qiyuanCount);
        List<QiYuanEntry> rows = prayers();
        assertEquals(1, rows.size());
        QiYuanEntry row = rows.get(0);
        assertEquals("愿众生离苦得乐", row.getContent());
        assertEquals(GongYangConstant.type_foxiang_name[3], row.getPusha());
        // The self switch being off saves isShowMySelf as "0". isShow stays null, and this user
        // has made no donation.
        assertEquals("0", row.getIsShowMySelf());
        assertNull(row.getIsShow());
        assertEquals(me.getObjectId(), row.getSpecialUser().getObjectId());
    }

    /** Becomes a donor the app's own way: a paid donation through PayActivity. */
    private void donate() throws InterruptedException {
        Intent intent = new Intent(app, PayActivity.class).putExtra("price", "20").putExtra("payType", PayActivity.pay_qiyuan);
        Activity pay = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
        // The next payment is set to answer as paid before the submit tap, and the donation then
        // shows as YES on the cloud user.
        PayConnect.answerNextPayPaidForTest();
        pay.findViewById(R.id.submitBtn).performClick();
        Ui.settle(1500);
        assertEquals("YES", BmobUser.getCurrentUser(SpecialUser.class).getDonation());
    }

    @Test
    public void onlyADonorsCleanPrayerWithAuthorityIsPublished() throws Exception {
        Ui.signUp("13800000002");
        donate();
        altar(GongYangConstant.type_foxiang_name[0]);
        GongYangActivity shrine = openShrine();

        pray(shrine, "一愿众生安乐");
        app.preferenceUtil.setUploadAuthority("0");
        pray(shrine, "二愿众生安乐");
        // Resetting qiyuanCount is what lets this signed-in user send a third and fourth prayer
        // past the limit of two that another test checks.
        app.preferenceUtil.setUploadAuthority("1");
        FApplication.qiyuanCount = 0; // a new day's prayers
        pray(shrine, "三愿 QQ 众生安乐");
        pray(shrine, "四愿众生安乐");

        List<QiYuanEntry> rows = prayers();
        // All four prayers are saved in the order sent. Only the first, from a donor while upload
        // authority is "1", is published. The second was sent with authority "0".
        assertEquals(4, rows.size());
        assertEquals("1", rows.get(0).getIsShow());
        assertNull(rows.get(1).getIsShow());
        assertNull(rows.get(2).getIsShow());
        // A blacklisted prayer ends publishing for the rest of this visit.
        assertNull(rows.get(3).getIsShow());
    }

    @Test
    public void anonymousUserGetsOnePrayerThenTheLoginPrompt() throws Exception {
        altar(GongYangConstant.type_foxiang_name[0]);
        GongYangActivity shrine = openShrine();
        pray(shrine, "愿家人平安");
        // An anonymous user's first prayer is saved. The next tap shows a dialog asking to
        // register, and confirming starts LoginActivity with fromSet and isHidenSkip set.
        assertEquals(1, prayers().size());

        Ui.idle(1000);
        shrine.findViewById(R.id.lifoQiYuan).performClick();
        assertTrue(Ui.dialogText().contains("今天已向菩萨祈愿1次,请先注册"));
        Ui.press(shrine.getString(R.string.confirm));
        Intent login = shadowOf(shrine).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("fromSet", false));
        assertTrue(login.getBooleanExtra("isHidenSkip", false));
    }

    @Test
    public void signedInUserIsHeldToTwoPrayers() throws Exception {
        Ui.signUp("13800000002");
        altar(GongYangConstant.type_foxiang_name[0]);
        GongYangActivity shrine = openShrine();
        pray(shrine, "一愿");
        pray(shrine, "二愿");

        Ui.idle(1000);
        shrine.findViewById(R.id.lifoQiYuan).performClick();
        // A signed-in user's third tap is refused with a toast instead of opening the dialog, and
        // no third row is saved.
        assertEquals("今天已向菩萨祈愿2次,请明天再祈愿，南无阿弥陀佛", ShadowToast.getTextOfLatestToast());
        assertEquals(2, prayers().size());
    }

    @Test
    public void sendRefusesAnEmptyPrayerAndAMissingNetwork() throws Exception {
        altar(GongYangConstant.type_foxiang_name[0]);
        GongYangActivity shrine = openShrine();
        View prayer = openPrayer(shrine);

        prayer.findViewById(R.id.btn_send).performClick();
        // An empty prayer is refused with a toast while the network is still up.
        assertEquals("请善友输入祈愿", ShadowToast.getTextOfLatestToast());
        ((EditText) prayer.findViewById(R.id.contentEdit)).setText("愿众生安乐");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        prayer.findViewById(R.id.btn_send).performClick();
        Ui.settle(1500);
        assertEquals(shrine.getString(R.string.disNetwork), ShadowToast.getTextOfLatestToast());
        // Without a network, the dialog stays open, nothing is saved, and qiyuanCount is not
        // raised, so a failed send uses up none of the day's prayers.
        assertTrue(dialog().isShowing());
        assertTrue(prayers().isEmpty());
        assertEquals(0, FApplication.qiyuanCount);
    }

    @Test
    public void danmuShowsSavedPrayersAndOnesOwnNewPrayer() throws Exception {
        QiYuanEntry shown = new QiYuanEntry();
        shown.setContent("愿世界和平");
        shown.setIsShow("1");
        shown.setIsShowMySelf("1");
        Ui.save(shown);
        QiYuanEntry unpublished = new QiYuanEntry();
        unpublished.setContent("未公开的祈愿");
        unpublished.setIsShowMySelf("1");
        // Only the saved entry with isShow "1" appears in the danmu. The other is left out even
        // though its isShowMySelf is "1".
        Ui.save(unpublished);
        // The danmu is switched on through the same preference that the Settings switch writes.
        app.preferenceUtil.setQiYuanOnOff(app, true);
        altar(GongYangConstant.type_foxiang_name[0]);

        GongYangActivity shrine = openShrine();
        Ui.settle(1500);
        assertEquals("[愿世界和平]", Ui.texts(shrine.tanmuLayout));
        pray(shrine, "愿父母安康");
        // After sending, the danmu shows the user's own new prayer in place of the saved one. Ten
        // more seconds leave the layout empty with isDanmuOn cleared.
        Ui.idle(5000);
        assertEquals("[愿父母安康]", Ui.texts(shrine.tanmuLayout));
        Ui.idle(10_000);
        assertEquals(0, shrine.tanmuLayout.getChildCount());
        assertFalse(shrine.isDanmuOn);
    }

    @Test
    public void danmuRestartedRightAfterAStopRunsOneLoop() {
        List<View> shown = new ArrayList<>();
        List<QiYuanEntry> entries = new ArrayList<>();
        for (String text : new String[]{"一愿", "二愿", "三愿"}) {
            QiYuanEntry entry = new QiYuanEntry();
            entry.setContent(text);
            entries.add(entry);
        }
        TanMuView danmu = new TanMuView(app, entries);
        danmu.setTanmuViewCreat(new TanMuView.TanmuViewCreat() {
            public void getTanmuItemView(View tempView) {
                shown.add(tempView);
            }

            public void tanmuItemClick(QiYuanEntry qiYuanEntry) {
            }

            public void stopTanmuView() {
            }
        });
        // Two starts in a row still run one loop: within 100 ms only one view is shown.
        danmu.startTanMu(0);
        danmu.startTanMu(0);
        Ui.idle(100);
        assertEquals(1, shown.size());
        danmu.stopTanMu();
        // A start right after stopTanMu runs again and adds exactly one more view, so stopping
        // leaves nothing that doubles the next loop.
        danmu.startTanMu(0);
        Ui.idle(100);
        assertEquals(2, shown.size());
    }
}
