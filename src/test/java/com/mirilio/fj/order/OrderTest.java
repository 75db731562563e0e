/*
 * Tests OrderActivity's running total for a gift and MyOrderActivity's list of the signed-up
 * user's orders. Each test resets Ui and signs up 13812345678, the account orders are matched
 * against.
 */
package com.mirilio.fj.order;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.mirilio.fj.R;
import com.mirilio.fj.Ui;
import com.mirilio.fj.jyg.JygListEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The gift order form and my orders. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    @Before
    public void setUp() {
        Ui.reset();
        Ui.signUp("13812345678");
    }

    /**
     * The gift has an empty freight and a limit of 3, and it reaches the form as the jygEntry
     * extra.
     */
    private static OrderActivity form(String isFree, String cash) {
        JygListEntry g = new JygListEntry();
        g.setGoodName("a book");
        g.setIsFree(isFree);
        g.setCash(cash);
        g.setFreight("");
        g.setGetMax("3");
        return Ui.start(OrderActivity.class, new Intent().putExtra("jygEntry", g));
    }

    private static String total(OrderActivity form) {
        return ((TextView) form.findViewById(R.id.order_allpay)).getText().toString();
    }

    @Test
    public void aGiftWithNoFreightAddsUp() {
        OrderActivity paid = form("0", "30");
        // A 30 gift: plus gives 2 × 30 = "60.0", and reduce returns to "30.0".
        Ui.click(paid, R.id.plus);
        assertEquals("60.0", total(paid));
        Ui.click(paid, R.id.reduce);
        assertEquals("30.0", total(paid));

        OrderActivity free = form("1", "0");
        // For a free gift the total follows the typed amount: a lone "." gives "0", then "5" gives
        // "5.0".
        Ui.type(free, R.id.order_cash, ".");
        assertEquals("0", total(free));
        Ui.type(free, R.id.order_cash, "5");
        assertEquals("5.0", total(free));
    }

    private static void order(String account, String goodName) {
        Order o = new Order();
        o.setOrderId(goodName);
        o.setGoodName(goodName);
        o.setOrderAccount(account);
        o.setOrderState("1");
        Ui.save(o);
    }

    @Test
    public void myOrdersAreOnlyMine() throws Exception {
        // An account that differs only by the 86 prefix must not count as this user's order.
        order("8613812345678", "not mine");
        order("13812345678", "mine");
        MyOrderActivity mine = Ui.start(MyOrderActivity.class);
        ListView list = mine.findViewById(R.id.activity_mylist_listview);
        Ui.idle(500);
        // Rows load asynchronously; only the rows between headers and footers are data.
        Ui.await(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        assertEquals("mine", ((Order) list.getAdapter().getItem(list.getHeaderViewsCount())).getGoodName());
    }
}
