/*
 * Drives the free-gift screens against the cloud store that setUp resets. A gift row is saved with
 * gift() and opened either from the list or straight into its web page, whose order button leads
 * to the order form. The tests then check toasts, dialogs, cloud rows and the local pending-order
 * table. Each test runs as a freshly signed-up normal user, whose username fills the form's phone
 * field and is stamped on saved orders. orderForm and fill chain the page-to-form step and the
 * typing. The rules covered are the per-order limit, one order per account per gift, paid gifts,
 * ended stock, signed-out users and paging.
 */
package com.mirilio.fj.community;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirilio.fj.FApplication;
import com.mirilio.fj.R;
import com.mirilio.fj.Ui;
import com.mirilio.fj.db.entry.MyorderEntry;
import com.mirilio.fj.jyg.JygListActivity;
import com.mirilio.fj.jyg.JygListEntry;
import com.mirilio.fj.jyg.JygWebviewActivity;
import com.mirilio.fj.order.MyOrderActivity;
import com.mirilio.fj.order.Order;
import com.mirilio.fj.order.OrderActivity;
import com.mirilio.fj.user.SpecialUser;
import com.mirilio.fj.utils.Utils;
import com.wanpu.pay.PayConnect;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import cn.bmob.v3.BmobStore;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Free gifts: the list, a gift's page, the order form and my orders. */
@RunWith(RobolectricTestRunner.class)
public class JygTest {
    /**
     * The account signed up in setUp; its username is both the prefilled phone and the
     * orderAccount that orders are matched on.
     */
    private SpecialUser me;

    @Before
    public void setUp() {
        Ui.stepClock(1000);
        // The store is reset before the sign-up, so the new account belongs to this test's data.
        BmobStore.reset();
        // Every test starts signed in as a normal user; endedOrSignedOutGiftsCannotBeOrdered logs
        // out itself to reach the other case.
        me = Ui.signUp("13800000008", SpecialUser.userState_normal);
    }

    /** A gift as the cloud holds it (isShow is a cloud column the app's class does not declare). */
    private static JygListEntry gift(String title, String isFree, String cash) {
        JygListEntry g = new JygListEntry();
        g.setTitle(title);
        g.setGoodName("good " + title);
        // Points at a local address, so the gift page never loads an outside host.
        g.setUrl("http://127.0.0.1:9/" + title);
        g.setIsFree(isFree);
        g.setCash(cash);
        g.setFreight("0");
        // getMax "2" is the limit the plus button hits in the first test; leftCount "10" keeps the
        // gift open, and "0" is what ends it.
        g.setGetMax("2");
        g.setLeftCount("10");
        g.setEmtfCount(0);
        // The row has to exist before setColumn can write to it, so the save comes first.
        Ui.save(g);
        Community.setColumn(g, "isShow", "1");
        return g;
    }

    /**
     * Opens the gift's page with the entry as the jygEntry extra, taps the order button and starts
     * the intent that queued. This only yields a form while the signed-in user may still order
     * this gift.
     */
    private static OrderActivity orderForm(JygListEntry g) {
        JygWebviewActivity page = Ui.start(JygWebviewActivity.class, new Intent().putExtra("jygEntry", g));
        Ui.click(page, R.id.jyBtn);
        return Ui.start(OrderActivity.class, Ui.nextIntent());
    }

    /**
     * Sets name and address only; the phone field keeps the prefilled username unless a test
     * overwrites it.
     */
    private static void fill(OrderActivity form, String name, String address) {
        ((EditText) form.findViewById(R.id.order_name)).setText(name);
        ((EditText) form.findViewById(R.id.order_address)).setText(address);
    }

    @Test
    public void orderAFreeGiftAndSeeItInMyOrders() throws Exception {
        JygListEntry g = gift("a free book", "1", "0");
        JygListActivity screen = Ui.start(JygListActivity.class, new Intent().putExtra("categoryName", "结缘馆"));
        ListView gifts = screen.findViewById(R.id.activity_mylist_listview);
        // Rows arrive after a query, so the test waits for them before clicking.
        Ui.await(() -> Community.items(gifts) > 0);
        // Clicking the row both adds one to clickCount in the cloud and queues the page intent
        // started below.
        Community.clickRow(gifts, 1);
        assertEquals(1, Community.row(JygListEntry.class, g.getObjectId()).get("clickCount"));
        JygWebviewActivity page = Ui.start(JygWebviewActivity.class, Ui.nextIntent());
        Ui.click(page, R.id.jyBtn);
        OrderActivity form = Ui.start(OrderActivity.class, Ui.nextIntent());

        // The phone field is prefilled from the signed-in username.
        assertEquals(me.getUsername(), ((EditText) form.findViewById(R.id.order_phone)).getText().toString());
        assertEquals("good a free book", ((EditText) form.findViewById(R.id.order_goodName)).getText().toString());
        // The count starts at 1. The first tap reaches getMax 2, and the second is refused with
        // the limit toast, so the field still reads 2.
        Ui.click(form, R.id.plus);
        Ui.click(form, R.id.plus);
        assertEquals("最多结缘:2件", Ui.toast());
        TextView count = form.findViewById(R.id.order_goodCount);
        assertEquals("2", count.getText().toString());
        fill(form, "Li Ming", "No. 1 Temple Road, Hangzhou");
        Ui.click(form, R.id.submitBtn);
        // Submitting only opens a confirmation dialog that echoes the address; nothing is written
        // until its confirm button is pressed.
        assertTrue(Ui.dialogText(), Ui.dialogText().contains("No. 1 Temple Road, Hangzhou"));
        Ui.press("确定提交");

        // One cloud order with the count, state "1" and this account, and an empty local pending
        // table, show that the order went straight to the cloud.
        List<Map<String, Object>> orders = Community.rows(Order.class, "goodId", g.getObjectId());
        assertEquals(1, orders.size());
        assertEquals("2", orders.get(0).get("goodCount"));
        assertEquals("1", orders.get(0).get("orderState"));
        assertEquals(me.getUsername(), orders.get(0).get("orderAccount"));
        assertEquals(0, FApplication.getInstance().dbManager.getAllOrder().size());

        // The success dialog's view button leads to my orders.
        Ui.press("查  看");
        MyOrderActivity mine = Ui.start(MyOrderActivity.class, Ui.nextIntent());
        ListView list = mine.findViewById(R.id.activity_mylist_listview);
        // The order is listed with its goods name and the text for state "1".
        Ui.await(() -> Community.items(list) == 1);
        String shown = Ui.texts(Community.row(list, 1));
        assertTrue(shown, shown.contains("good a free book") && shown.contains("已提交"));

        // the next form is prefilled with the name and address; the same gift can't be ordered twice
        OrderActivity next = orderForm(gift("another", "1", "0"));
        // The first order's name and address carry over to the next form. The same gift then
        // refuses a second order with a toast.
        assertEquals("Li Ming", ((EditText) next.findViewById(R.id.order_name)).getText().toString());
        JygWebviewActivity again = Ui.start(JygWebviewActivity.class, new Intent().putExtra("jygEntry", g));
        Ui.click(again, R.id.jyBtn);
        assertEquals("善友已经提交过订单，请把结缘机会留给其他善友!", Ui.toast());
        // No queued intent means the form was not opened.
        assertNull(Ui.nextIntent());
    }

    @Test
    public void theFormChecksAddressAndPhone() {
        OrderActivity form = orderForm(gift("a book", "1", "0"));
        // The checks run in the order name, address, phone. Each failure toasts and stops, so
        // fixing one field uncovers the next message.
        Ui.click(form, R.id.submitBtn);
        assertEquals("请填写联系人", Ui.toast());
        // A five-character address is rejected as too simple.
        fill(form, "Li Ming", "short");
        Ui.click(form, R.id.submitBtn);
        assertEquals("收件地址过于简单,请填写详细收件地址", Ui.toast());
        fill(form, "Li Ming", "No. 1 Temple Road, Hangzhou");
        ((EditText) form.findViewById(R.id.order_phone)).setText("12345");
        // A five-digit phone is rejected.
        Ui.click(form, R.id.submitBtn);
        assertEquals("请填写正确的联系电话", Ui.toast());
        // None of the failed submits wrote an order.
        assertEquals(0, Community.rows(Order.class).size());
    }

    @Test
    public void aGiftWithACostIsPaidFirst() {
        OrderActivity form = orderForm(gift("a statue", "0", "30"));
        // A cash of "30" with freight "0" shows as 30.0 at the starting count.
        assertEquals("30.0", ((EditText) form.findViewById(R.id.order_allpay)).getText().toString());
        fill(form, "Li Ming", "No. 1 Temple Road, Hangzhou");
        Ui.click(form, R.id.submitBtn);
        // Without a paid answer, confirming writes no order.
        Ui.press("确定提交");
        assertEquals(0, Community.rows(Order.class).size());

        // Once the next payment answers paid, the same submit and confirm write the order.
        PayConnect.answerNextPayPaidForTest();
        Ui.click(form, R.id.submitBtn);
        Ui.press("确定提交");
        assertEquals(1, Community.rows(Order.class).size());
    }

    @Test
    public void endedOrSignedOutGiftsCannotBeOrdered() {
        JygListEntry g = gift("a book", "1", "0");
        // leftCount is changed only on the local entry passed as the extra and is never saved. The
        // page therefore decides from the extra, not from the cloud row.
        g.setLeftCount("0");
        JygWebviewActivity page = Ui.start(JygWebviewActivity.class, new Intent().putExtra("jygEntry", g));
        Ui.click(page, R.id.jyBtn);
        assertEquals("结缘活动已结束，阿弥陀佛!", Ui.toast());

        // After logging out, the order button asks the user to sign in, and the dialog's button
        // opens the login screen.
        BmobUser.logOut();
        g.setLeftCount("10");
        page = Ui.start(JygWebviewActivity.class, new Intent().putExtra("jygEntry", g));
        Ui.click(page, R.id.jyBtn);
        assertTrue(Ui.dialogText(), Ui.dialogText().contains("请先注册或登录账号"));
        Ui.press("去登录");
        assertEquals(cn.smssdk.gui.LoginActivity.class.getName(), Ui.nextIntent().getComponent().getClassName());
    }

    @Test
    public void anotherAccountsOrderDoesNotBlockMine() {
        JygListEntry g = gift("a book", "1", "0");
        Order theirs = new Order();
        theirs.setOrderAccount(me.getUsername() + "1"); // a name that holds mine
        theirs.setGoodId(g.getObjectId());
        theirs.setOrderState("1");
        Ui.save(theirs);
        // The other order's account merely contains this username. Only an exact account match may
        // block the gift, so the form still opens.
        JygWebviewActivity page = Ui.start(JygWebviewActivity.class, new Intent().putExtra("jygEntry", g));
        Ui.click(page, R.id.jyBtn);
        assertEquals(OrderActivity.class.getName(), Ui.nextIntent().getComponent().getClassName());
    }

    @Test
    public void aPendingLocalOrderIsUploadedBeforeMyOrdersShow() throws Exception {
        JSONObject o = new JSONObject();
        o.put("orderId", "4711");
        o.put("goodId", "g1");
        o.put("goodName", "a pending book");
        o.put("goodCount", "1");
        o.put("orderAccount", me.getUsername());
        o.put("orderState", "1");
        MyorderEntry pending = new MyorderEntry();
        // The key equals orderId, and the value is the encoded JSON of the order, the form in
        // which pending orders are kept.
        pending.key = "4711";
        pending.value = Utils.Encode(o.toString());
        FApplication.getInstance().dbManager.insertMyorder(pending);

        // Opening my orders uploads the pending row first. Afterwards the local table is empty,
        // the cloud holds orderId 4711 and the list shows it.
        MyOrderActivity mine = Ui.start(MyOrderActivity.class, new Intent());
        ListView list = mine.findViewById(R.id.activity_mylist_listview);
        Ui.await(() -> Community.items(list) == 1);
        assertEquals(0, FApplication.getInstance().dbManager.getAllOrder().size());
        assertEquals(1, Community.rows(Order.class, "orderId", "4711").size());
        assertTrue(Ui.texts(Community.row(list, 1)).contains("a pending book"));
    }

    @Test
    public void likeAndShareFromTheList() throws Exception {
        JygListEntry g = gift("a book", "1", "0");
        JygListActivity screen = Ui.start(JygListActivity.class, new Intent());
        ListView gifts = screen.findViewById(R.id.activity_mylist_listview);
        Ui.await(() -> Community.items(gifts) > 0);
        Ui.click(Community.row(gifts, 1).findViewById(R.id.emtfCountLayout));
        // The second like tap is not counted, so emtfCount stays at 1 in the cloud and on the row.
        Ui.click(Community.row(gifts, 1).findViewById(R.id.emtfCountLayout));
        assertEquals(1, Community.row(JygListEntry.class, g.getObjectId()).get("emtfCount"));
        assertEquals("1", ((TextView) Community.row(gifts, 1).findViewById(R.id.emtfCount)).getText().toString());
        // Sharing opens a chooser and raises shareCount to 1.
        Ui.click(Community.row(gifts, 1).findViewById(R.id.shareCountLayout));
        assertEquals(Intent.ACTION_CHOOSER, Ui.nextIntent().getAction());
        assertEquals(1, Community.row(JygListEntry.class, g.getObjectId()).get("shareCount"));
    }

    @Test
    public void myOrdersShowTheirStateTwentyAPage() throws Exception {
        // State "0" orders are not listed. This one plus 21 visible orders still gives 20 on the
        // first page and 21 in all.
        Order hidden = new Order();
        hidden.setOrderId("hidden");
        hidden.setOrderAccount(me.getUsername());
        hidden.setOrderState("0");
        Ui.save(hidden);
        String[] states = {"1", "2", "3", "-1"};
        for (int i = 0; i < 21; i++) {
            Order o = new Order();
            o.setOrderId("o" + i);
            o.setGoodName("book " + i);
            o.setOrderAccount(me.getUsername());
            // i % 4 walks through the four states, so consecutive orders get different state
            // texts.
            o.setOrderState(states[i % states.length]);
            Ui.save(o);
        }
        MyOrderActivity mine = Ui.start(MyOrderActivity.class, new Intent());
        ListView list = mine.findViewById(R.id.activity_mylist_listview);
        Ui.await(() -> Community.items(list) > 0);
        // A page holds 20 rows, which leaves the oldest order for the next page.
        assertEquals(20, Community.items(list));
        // newest first: book 20 (state "1"), 19 ("-1"), 18 ("3"), 17 ("2")
        assertTrue(Ui.texts(Community.row(list, 1)).contains("已提交"));
        assertTrue(Ui.texts(Community.row(list, 2)).contains("已取消"));
        assertTrue(Ui.texts(Community.row(list, 3)).contains("已完成"));
        assertTrue(Ui.texts(Community.row(list, 4)).contains("已发货"));

        // Loading more appends the one remaining order; position 21 holds book 0, the oldest.
        Community.more(list);
        Ui.await(() -> Community.items(list) > 20);
        assertEquals(21, Community.items(list));
        assertEquals("book 0", ((Order) list.getItemAtPosition(21)).getGoodName());
    }

    @Test
    public void aPageWithAGiftWithoutUrlStillLoadsTheRestOnce() throws Exception {
        for (int i = 0; i < 21; i++) {
            gift("g" + i, "1", "0");
        }
        // 22 gifts exist, and the one without a url is saved last.
        Community.setColumn(gift("no url", "1", "0"), "url", null);
        ListView gifts = Ui.start(JygListActivity.class, new Intent()).findViewById(R.id.activity_mylist_listview);
        Ui.await(() -> Community.items(gifts) > 0);
        // 19 is the first page of 20 less the gift without a url.
        assertEquals(19, Community.items(gifts));
        Community.more(gifts);
        Ui.await(() -> Community.items(gifts) > 19);
        // 21 after loading more means the remaining 2 are appended once, with no repeat of the
        // first page.
        assertEquals(21, Community.items(gifts));
    }

    @Test
    public void aRecycledRowDropsTheEarlierGiftsPicture() throws Exception {
        // Only this gift gets a picture file; the next one has none.
        Community.setColumn(gift("pictured", "1", "0"), "imageUrl", new BmobFile("p.png", "", new java.io.File("src/main/assets/video_img.png").getAbsolutePath()));
        gift("bare", "1", "0");
        ListView gifts = Ui.start(JygListActivity.class, new Intent()).findViewById(R.id.activity_mylist_listview);
        Ui.await(() -> Community.items(gifts) == 2);
        ImageView image = Community.row(gifts, 2).findViewById(R.id.image);
        Ui.await(() -> Ui.showsPicture(image));
        // Reusing row 2's view for adapter position 1, the bare gift, must clear the picture it
        // showed before.
        gifts.getAdapter().getView(1, Community.row(gifts, 2), gifts);
        assertFalse(Ui.showsPicture(image));
    }
}
