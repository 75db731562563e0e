/*
 * Robolectric tests for the prayer wall screen, run from start to finish. Prayers are saved to the
 * cloud store through Ui.save. The wall is opened either from the shrine's button or built
 * directly, and one page of its ViewPager is selected to get that tab's ListView. The row helper
 * finds a prayer by its content and scrolls to it so that its view exists; tests then click
 * controls in that view and check toasts, dialogs, row labels and the stored rows read back
 * through prayers() and coinPayments(). Each step is followed by Ui.settle or Ui.idle so queued
 * work finishes before the next check.
 */
package com.mirilio.fj.shrine;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.mirilio.fj.AppStart;
import com.mirilio.fj.PayActivity;
import com.mirilio.fj.R;
import com.mirilio.fj.Ui;
import com.mirilio.fj.db.entry.CoinPayEntry;
import com.mirilio.fj.db.entry.QiYuanEntry;
import com.mirilio.fj.gongyang.GongYangActivity;
import com.mirilio.fj.qiyuan.QiYuanQiangActivity;
import com.mirilio.fj.qiyuan.QiYuanQiangFragment;
import com.mirilio.fj.user.SpecialUser;
import com.mirilio.fj.utils.Utils;
import com.wanpu.pay.PayConnect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import cn.bmob.v3.BmobUser;
import cn.smssdk.gui.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The prayer wall: public and own prayers, paging, blessing, pinning for coins and the pin's end. */
@RunWith(RobolectricTestRunner.class)
public class PrayerWallTest extends ShrineTestBase {

    /**
     * Saves an always-shown-to-self prayer; isShow "1" puts it on the public tab, while null keeps
     * it off that tab (the first test counts 24 public rows of 26 saved, the two null ones
     * excluded); a null user leaves it without an owner.
     */
    private static QiYuanEntry prayer(SpecialUser user, String content, String isShow) {
        QiYuanEntry row = new QiYuanEntry();
        row.setContent(content);
        row.setIsShow(isShow);
        row.setIsShowMySelf("1");
        row.setSpecialUser(user);
        Ui.save(row);
        return row;
    }

    private static QiYuanQiangActivity openWall(GongYangActivity shrine) throws Exception {
        Ui.idle(1000);
        shrine.findViewById(R.id.qiYuanQiang).performClick();
        // The shrine button only records the next screen, so AppStart opens it; the cast fails if
        // the click started anything other than the wall.
        QiYuanQiangActivity wall = (QiYuanQiangActivity) AppStart.open(AppStart.nextScreen());
        Ui.settle(1500);
        return wall;
    }

    private static QiYuanQiangActivity openWall() throws Exception {
        // Builds the wall without a shrine, for tests that don't need the button path.
        QiYuanQiangActivity wall = Robolectric.buildActivity(QiYuanQiangActivity.class).setup().get();
        Ui.settle(1500);
        return wall;
    }

    /** Shows tab index (0 public, 1 mine) and returns its list. */
    private static ListView tab(QiYuanQiangActivity wall, int index) throws InterruptedException {
        ((ViewPager) wall.findViewById(R.id.pager)).setCurrentItem(index, false);
        // Settling first lets the pager attach the selected page's fragment before the search
        // below.
        Ui.settle(1500);
        for (Fragment fragment : wall.getSupportFragmentManager().getFragments()) {
            // Fragments are matched by their "position" argument, not by their order in the
            // manager's list.
            if (fragment instanceof QiYuanQiangFragment && fragment.getArguments().getInt("position") == index) {
                return fragment.getView().findViewById(R.id.activity_mylist_listview);
            }
        }
        throw new AssertionError("no tab " + index);
    }

    private static int rowCount(ListView list) {
        // The list's adapter is wrapped because of the "more" footer; the wrapped count leaves the
        // footer out, so it equals the prayers loaded.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /** Scrolls the list to the row of that prayer and returns the row's view. */
    private static View row(ListView list, String content) throws InterruptedException {
        // getCount includes the footer, whose item is not a QiYuanEntry and is skipped by the
        // check below.
        for (int position = 0; position < list.getCount(); position++) {
            Object item = list.getItemAtPosition(position);
            if (item instanceof QiYuanEntry && content.equals(((QiYuanEntry) item).getContent())) {
                list.setSelection(position);
                Ui.settle(1500);
                // Child views exist only for visible rows, so the position is made relative to the
                // first visible one after scrolling.
                return list.getChildAt(position - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no row " + content);
    }

    @Test
    public void wallShowsPublicPrayersPageByPageAndMyOwn() throws Exception {
        // 23 public prayers plus one unshown, all by another user, give more than one 20-row page.
        SpecialUser other = Ui.signUp("13800000001");
        for (int i = 0; i < 23; i++) {
            prayer(other, "大众祈愿" + i, "1");
        }
        prayer(other, "未公开", null);
        // Logging out makes the next sign-up the current user, whose prayers fill the mine tab.
        BmobUser.logOut();
        SpecialUser me = Ui.signUp("13800000002");
        prayer(me, "我的已公开", "1");
        prayer(me, "我的待审核", null);

        QiYuanQiangActivity wall = openWall(openShrine());
        ListView publicList = tab(wall, 0);
        // Only the first page of 20 is loaded at first.
        assertEquals(20, rowCount(publicList));
        assertTrue(Ui.texts(row(publicList, "我的已公开")).contains("[加持]"));
        row(publicList, "大众祈愿4"); // the last row of the first page, then the "more" footer
        // Once the list is scrolled to the page's end, its last child is the footer.
        ViewGroup footer = (ViewGroup) publicList.getChildAt(publicList.getChildCount() - 1);
        assertEquals("[查看更多]", Ui.texts(footer));
        footer.getChildAt(0).performClick();
        Ui.settle(1500);
        // 24 = the other user's 23 public prayers + my one public prayer; both null-isShow prayers
        // stay off.
        assertEquals(24, rowCount(publicList));

        ListView mine = tab(wall, 1);
        // The mine tab shows both of my prayers, whether public or not.
        assertEquals(2, rowCount(mine));
        assertTrue(Ui.texts(row(mine, "我的待审核")).contains("[待审核]"));
        assertTrue(Ui.texts(row(mine, "我的已公开")).contains("[我要置顶]"));
    }

    @Test
    public void anEmptyPageAfterLeavingTheWallIsDropped() throws Exception {
        for (int i = 0; i < 20; i++) {
            // Exactly 20 rows fill one page, so the next page asked for is empty.
            prayer(null, "大众祈愿" + i, "1");
        }
        ActivityController<QiYuanQiangActivity> screen = Robolectric.buildActivity(QiYuanQiangActivity.class).setup();
        Ui.settle(1500);
        ListView list = tab(screen.get(), 0);
        row(list, "大众祈愿0");
        ((ViewGroup) list.getChildAt(list.getChildCount() - 1)).getChildAt(0).performClick();
        // The screen is destroyed before settling, so the "more" load finishes only after the wall
        // is gone.
        screen.pause().stop().destroy();
        Ui.settle(1500);
        // The list keeps its 20 rows and nothing fails when the late empty page arrives.
        assertEquals(20, rowCount(list));
    }

    @Test
    public void blessingCountsOnceAndIsStored() throws Exception {
        prayer(null, "愿众生安乐", "1");
        QiYuanQiangActivity wall = openWall();
        ListView list = tab(wall, 0);

        row(list, "愿众生安乐").findViewById(R.id.jiachiLayout).performClick();
        Ui.settle(1500);
        // The row is fetched again because the list may rebind its views after the stored count
        // changes.
        assertTrue(Ui.texts(row(list, "愿众生安乐")).endsWith("[1]"));
        row(list, "愿众生安乐").findViewById(R.id.jiachiLayout).performClick();
        // The repeat toast shows straight away on the click, before any settling.
        assertEquals("请勿重复操作,南无阿弥陀佛!", ShadowToast.getTextOfLatestToast());
        Ui.settle(1500);
        // The blessing count is kept in the row's browseCount, which stays at 1 after the second
        // tap.
        assertEquals(Integer.valueOf(1), prayers().get(0).getBrowseCount());
    }

    @Test
    public void ownPrayersTakeFiveBlessingsADay() throws Exception {
        SpecialUser me = Ui.signUp("13800000002");
        // Six own prayers, one more than the daily limit checked below.
        for (int i = 0; i < 6; i++) {
            prayer(me, "自己的祈愿" + i, "1");
        }
        ListView list = tab(openWall(), 1);
        for (int i = 0; i < 6; i++) {
            row(list, "自己的祈愿" + i).findViewById(R.id.jiachiLayout).performClick();
            Ui.settle(1500);
        }
        // The sixth tap is refused with the daily limit toast.
        assertEquals("今天已为自己加持5次,请明天再加持，南无阿弥陀佛", ShadowToast.getTextOfLatestToast());
        int blessed = 0;
        for (QiYuanEntry row : prayers()) {
            // A prayer never blessed has a null count, counted as 0; five taps stored, the sixth
            // not.
            blessed += row.getBrowseCount() == null ? 0 : row.getBrowseCount();
        }
        assertEquals(5, blessed);
    }

    @Test
    public void pinNeedsCoinsFromADonationThenChargesThem() throws Exception {
        SpecialUser me = Ui.signUp("13800000002");
        prayer(me, "愿众生安乐", "1");
        prayer(null, "别人的祈愿", "1");
        QiYuanQiangActivity wall = openWall();
        ListView mine = tab(wall, 1);

        // Too few coins: the donation choice; an unpaid answer leaves the coins at none.
        for (int attempt = 0; attempt < 2; attempt++) {
            Ui.idle(1000);
            row(mine, "愿众生安乐").findViewById(R.id.toTop).performClick();
            // The balance starts at 0.
            assertTrue(Ui.dialogText().contains("您当前功德值:0"));
            Ui.press(wall.getString(R.string.confirm));
            // The donation choice is a popup window, not a dialog, so it is taken from the
            // application shadow.
            PopupWindow choice = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            choice.getContentView().findViewById(R.id.btn_donation).performClick();
            Intent payIntent = shadowOf(wall).getNextStartedActivity();
            // The pay screen is started with the prayer-wall pay type.
            assertEquals(PayActivity.pay_qiyuan, payIntent.getStringExtra("payType"));
            Activity pay = Robolectric.buildActivity(PayActivity.class, payIntent).setup().get();
            // Only the second attempt is answered as paid, so the first proves an unpaid answer
            // adds nothing.
            if (attempt == 1) {
                PayConnect.answerNextPayPaidForTest();
            }
            pay.findViewById(R.id.submitBtn).performClick();
            Ui.settle(1500);
        }
        // Coins are kept encoded in preferences; one paid donation leaves 2000.
        assertEquals("2000", Utils.Decode(app.preferenceUtil.getCoin()));

        Ui.idle(1000);
        row(mine, "愿众生安乐").findViewById(R.id.toTop).performClick();
        // With enough coins the dialog states the 300 cost instead of offering a donation.
        assertTrue(Ui.dialogText().contains("如需置顶,需要花费300功德"));
        Ui.press(wall.getString(R.string.confirm));
        Ui.settle(1500);

        // 2000 − 300 = 1700 left after pinning.
        assertEquals("1700", Utils.Decode(app.preferenceUtil.getCoin()));
        List<CoinPayEntry> payments = coinPayments();
        assertEquals(1, payments.size());
        assertEquals(Integer.valueOf(300), payments.get(0).getCoinPay());
        // One coin payment row records the 300 charge with the pin pay type.
        assertEquals(CoinPayEntry.payType_ZD, payments.get(0).getPayType());
        assertEquals("1", prayers().get(0).getIsToTop());
        // After pinning the pager goes back to the public tab.
        assertEquals(0, ((ViewPager) wall.findViewById(R.id.pager)).getCurrentItem());
        ListView publicList = tab(wall, 0);
        assertEquals("愿众生安乐", ((QiYuanEntry) publicList.getItemAtPosition(1)).getContent());
        assertTrue(Ui.texts(row(publicList, "愿众生安乐")).contains("[置 顶]"));
    }

    @Test
    public void pinEndsAfterThirtySixHours() throws Exception {
        QiYuanEntry pinned = new QiYuanEntry();
        pinned.setContent("置顶的祈愿");
        pinned.setIsShow("1");
        pinned.setIsShowMySelf("1");
        pinned.setIsToTop("1");
        // Pin start time set 37 hours back, one hour past the 36-hour limit.
        pinned.setToTopStartTime(String.valueOf(System.currentTimeMillis() - 37L * 60 * 60 * 1000));
        Ui.save(pinned);

        tab(openWall(), 0);
        Ui.settle(1500);

        QiYuanEntry row = prayers().get(0);
        // An ended pin is cleared to empty strings rather than null.
        assertEquals("", row.getIsToTop());
        assertEquals("", row.getToTopStartTime());
    }

    @Test
    public void myPrayersAskForASignIn() throws Exception {
        QiYuanQiangActivity wall = openWall();
        tab(wall, 1);
        Ui.idle(1000);

        // With nobody signed in, opening the mine tab asks the user to bind a phone number.
        assertTrue(Ui.dialogText().contains("请先绑定手机号!"));
        Ui.press(wall.getString(R.string.confirm));
        assertEquals(LoginActivity.class.getName(), shadowOf(wall).getNextStartedActivity().getComponent().getClassName());
    }
}


