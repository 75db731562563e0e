/*
 * Covers donating and spending merit coins from the settings screen. payFromSettings opens the
 * donation popup, picks an amount and follows it to PayActivity, whose submit credits coins only
 * when the payment answers paid. Coins are kept encoded in preferences and mirrored on the
 * signed-in cloud user, so tests decode one and read the other. Further tests check the donation
 * gate on night mode and bookmarks, CoinPayEntry records of spending, and the upload of pending
 * local orders at most once a minute. Every test starts signed in with 100 coins.
 */
package com.mirilio.fj.donation;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mirilio.fj.FApplication;
import com.mirilio.fj.PayActivity;
import com.mirilio.fj.R;
import com.mirilio.fj.db.DBManager;
import com.mirilio.fj.db.entry.CoinPayEntry;
import com.mirilio.fj.db.entry.MyorderEntry;
import com.mirilio.fj.order.Order;
import com.mirilio.fj.set.Settings;
import com.mirilio.fj.Ui;
import com.mirilio.fj.user.SpecialUser;
import com.mirilio.fj.utils.PreferenceUtil;
import com.mirilio.fj.utils.Utils;
import com.wanpu.pay.PayConnect;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobStore;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DonationTest {
    /**
     * The application's own preference helper, so values written here are what the screens read.
     */
    private PreferenceUtil prefs;

    @Before
    public void setUp() {
        BmobStore.reset();
        prefs = FApplication.getInstance().preferenceUtil;
        Ui.signUp("13844445555");
        // The encoded 100 is the base that the coin sums below start from.
        prefs.setCoin(Utils.Encode("100"), false);
    }

    /**
     * The list is filled by the listener, so it is read only after the idle call.
     */
    private static List<CoinPayEntry> coinPayments() {
        final List<CoinPayEntry> found = new ArrayList<>();
        new BmobQuery<CoinPayEntry>().findObjects(new FindListener<CoinPayEntry>() {
            @Override
            public void done(List<CoinPayEntry> list, BmobException e) {
                found.addAll(list);
            }
        });
        Ui.idle();
        return found;
    }

    private static List<Order> cloudOrders() {
        final List<Order> found = new ArrayList<>();
        new BmobQuery<Order>().findObjects(new FindListener<Order>() {
            @Override
            public void done(List<Order> list, BmobException e) {
                found.addAll(list);
            }
        });
        Ui.idle();
        return found;
    }

    /**
     * amount is the radio button's id. The popup is read from settings.menuWindow, which exists
     * only once the donation row has been clicked.
     */
    private PayActivity payFromSettings(Settings settings, int amount) throws Exception {
        Ui.click(settings, R.id.donation_set);
        View popup = settings.menuWindow.getContentView();
        ((RadioButton) popup.findViewById(amount)).setChecked(true);
        popup.findViewById(R.id.btn_donation).performClick();
        return (PayActivity) Ui.next();
    }

    @Test
    public void aDonationGrantsCoinsOnlyWhenThePaymentIsPaid() throws Exception {
        Settings settings = Ui.start(Settings.class);
        PayActivity pay = payFromSettings(settings, R.id.donation_amount_50);
        // The fixed 50 arrives as payType pay_set.
        assertEquals("pay_set", pay.getIntent().getStringExtra("payType"));
        assertEquals("随喜功德", ((TextView) pay.findViewById(R.id.goodsName)).getText().toString());
        assertEquals("50", ((TextView) pay.findViewById(R.id.donationValueTextView)).getText().toString());

        // An unanswered payment toasts a failure and changes nothing: coins stay 100, there is no
        // donation flag locally or on the user, and the page stays open.
        Ui.click(pay, R.id.submitBtn);
        assertEquals("未支付：支付服务不可用", Ui.toast());
        assertEquals("100", Utils.Decode(prefs.getCoin()));
        assertEquals("", prefs.getDonation(pay));
        assertNull(BmobUser.getCurrentUser(SpecialUser.class).getDonation());
        assertFalse(pay.isFinishing());

        // Once paid, 100 plus 6000 gives 6100 coins, and the donation flag and the count of 50 are
        // set both locally and on the user. The page then finishes.
        PayConnect.answerNextPayPaidForTest();
        Ui.click(pay, R.id.submitBtn);
        assertEquals("6100", Utils.Decode(prefs.getCoin()));
        assertEquals("YES", Utils.Decode(prefs.getDonation(pay)));
        assertEquals(50f, prefs.getDonationCount(pay), 0f);
        SpecialUser user = BmobUser.getCurrentUser(SpecialUser.class);
        assertEquals("6100", user.getCoin());
        assertEquals("YES", user.getDonation());
        assertTrue(pay.isFinishing());

        // A new settings screen shows the balance and the member suffix.
        settings = Ui.start(Settings.class);
        assertEquals("6100 功德", ((TextView) settings.findViewById(R.id.coin)).getText().toString());
        assertTrue(((TextView) settings.findViewById(R.id.userName)).getText().toString().endsWith("(功德会员):"));
    }

    @Test
    public void aFreeAmountIsCheckedAndCountedBetweenTheSteps() throws Exception {
        Settings settings = Ui.start(Settings.class);
        PayActivity pay = payFromSettings(settings, R.id.donation_amount_suixi);
        // The free-amount choice shows the input field.
        assertEquals(View.VISIBLE, pay.findViewById(R.id.donationValue).getVisibility());
        // An empty amount, one below 20 and a non-numeric one are each refused in turn.
        Ui.click(pay, R.id.submitBtn);
        assertEquals("请输入金额!", Ui.toast());
        Ui.type(pay, R.id.donationValue, "10");
        Ui.click(pay, R.id.submitBtn);
        assertEquals("最低随喜金额为20", Ui.toast());
        Ui.type(pay, R.id.donationValue, "二十");
        Ui.click(pay, R.id.submitBtn);
        assertEquals("金额输入格式有误!", Ui.toast());

        PayConnect.answerNextPayPaidForTest();
        Ui.type(pay, R.id.donationValue, "35");
        Ui.click(pay, R.id.submitBtn);
        // Paying 35 raises the 100 base to 3600.
        assertEquals("3600", Utils.Decode(prefs.getCoin()));
    }

    @Test
    public void nightModeAndBookmarksWaitForADonation() throws Exception {
        Settings settings = Ui.start(Settings.class);
        // Without a donation, night mode prompts, and confirming opens the donation popup while
        // the mode stays 0.
        Ui.click(settings, R.id.mode_set);
        assertTrue(Ui.dialogText().contains(settings.getString(R.string.un_donation)));
        Ui.press("确定");
        assertTrue(settings.menuWindow.isShowing());
        assertEquals(0, prefs.getModeSet(settings));

        PayConnect.answerNextPayPaidForTest();
        // Paying from that popup unlocks both night mode and bookmarks on a new settings screen.
        settings.menuWindow.getContentView().findViewById(R.id.btn_donation).performClick();
        Ui.click(Ui.next(), R.id.submitBtn);
        settings = Ui.start(Settings.class);
        Ui.click(settings, R.id.mode_set);
        assertEquals(Settings.mode_set_night, prefs.getModeSet(settings));
        Ui.click(settings, R.id.mark_set);
        assertEquals(1, prefs.getMarkset(settings));
    }

    @Test
    public void spentCoinsAreTakenFromTheBalanceAndRecorded() throws Exception {
        Settings settings = Ui.start(Settings.class);
        // gdCoin starts from the 100 in preferences. After the idle, paying 30 leaves 70 both
        // locally and on the cloud user.
        assertEquals(100, settings.gdCoin);
        settings.payGdCoin(30, CoinPayEntry.payType_XZ);
        Ui.idle();
        assertEquals("70", Utils.Decode(prefs.getCoin()));
        assertEquals("70", BmobUser.getCurrentUser(SpecialUser.class).getCoin());
        // One spending record holds 30, the pay type and the user's phone.
        List<CoinPayEntry> spent = coinPayments();
        assertEquals(1, spent.size());
        assertEquals(Integer.valueOf(30), spent.get(0).getCoinPay());
        assertEquals(CoinPayEntry.payType_XZ, spent.get(0).getPayType());
        assertEquals("13844445555", spent.get(0).getPhone());
    }

    /**
     * A pending order as the phone keeps it: the key is orderId, and the value is the encoded
     * JSON.
     */
    private static MyorderEntry localOrder(String orderId, String goodName) throws Exception {
        JSONObject json = new JSONObject();
        json.put("orderId", orderId);
        json.put("goodName", goodName);
        json.put("goodCount", "1");
        json.put("orderAccount", "13844445555");
        json.put("orderState", "1");
        MyorderEntry entry = new MyorderEntry();
        entry.key = orderId;
        entry.value = Utils.Encode(json.toString());
        return entry;
    }

    @Test
    public void ordersKeptOnThePhoneAreUploadedAtMostOnceAMinute() throws Exception {
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        // A last-upload time of now means opening settings uploads nothing, and both rows stay
        // local.
        prefs.setLastUploadOrder(System.currentTimeMillis());
        db.insertMyorder(localOrder("o1", "佛珠"));
        db.insertMyorder(localOrder("o2", "经书"));
        Ui.start(Settings.class);
        assertTrue(cloudOrders().isEmpty());
        assertEquals(2, db.getAllOrder().size());

        // 61 seconds ago is past the minute, so opening settings uploads both orders and empties
        // the local table.
        prefs.setLastUploadOrder(System.currentTimeMillis() - 61 * 1000);
        Ui.start(Settings.class);
        List<Order> uploaded = cloudOrders();
        assertEquals(2, uploaded.size());
        assertTrue(db.getAllOrder().isEmpty());
        List<String> names = new ArrayList<>();
        for (Order o : uploaded) {
            names.add(o.getGoodName());
            assertEquals("13844445555", o.getOrderAccount());
        }
        assertTrue(names.contains("佛珠") && names.contains("经书"));
    }
}
