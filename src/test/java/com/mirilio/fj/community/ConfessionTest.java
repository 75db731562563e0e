/*
 * Drives the confession room with Robolectric over confessions saved straight into the Bmob table.
 * The tests open the list, switch it between mine and all through the PathView menu, and write
 * confessions on the writing screen. They also bless rows and pin one with coins, checking toasts,
 * labels and the stored columns. The writing screen is started from the captured intent, and its
 * result is handed back by hand so the list reloads. setUp empties the tables, zeroes the static
 * blessing counter and signs up a normal user.
 */
package com.mirilio.fj.community;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mirilio.fj.FApplication;
import com.mirilio.fj.R;
import com.mirilio.fj.Ui;
import com.mirilio.fj.confession.AllConfession;
import com.mirilio.fj.confession.CommentConfessionActivity;
import com.mirilio.fj.confession.ConfessionListActivity;
import com.mirilio.fj.user.SpecialUser;
import com.mirilio.fj.widget.PathView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import cn.bmob.v3.BmobStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The confession room: the list, mine and all, writing one, blessing and pinning. */
@RunWith(RobolectricTestRunner.class)
public class ConfessionTest {
    private SpecialUser me;

    @Before
    public void setUp() {
        Ui.stepClock(1000);
        BmobStore.reset();
        // jiachiCount is static, so the limit set in the blessing test would otherwise carry into
        // later tests.
        FApplication.jiachiCount = 0;
        me = Ui.signUp("13800000005", SpecialUser.userState_normal);
    }

    private static AllConfession confession(String title, String userName, String isShow) {
        AllConfession c = new AllConfession();
        c.setTitle(title);
        c.setNickName("nick");
        c.setDes("text of " + title);
        c.setUserName(userName);
        // isShow "1" puts the row in the all list; browseCount is the blessing count the tests
        // read.
        c.setIsShow(isShow);
        c.setBrowseCount(0);
        return Ui.save(c);
    }

    private static ConfessionListActivity openList() throws InterruptedException {
        ConfessionListActivity screen = Ui.start(ConfessionListActivity.class, new Intent().putExtra("categoryName", "忏悔室"));
        ListView list = screen.findViewById(R.id.activity_mylist_listview);
        Ui.await(() -> Community.items(list) > 0);
        return screen;
    }

    /** Opens the PathView menu and taps an entry: 0 mine, 1 all, 2 write. */
    private static void menu(ConfessionListActivity screen, int item) throws InterruptedException {
        PathView path = screen.findViewById(R.id.mPathView);
        // The PathView's last child opens the menu, and the entries sit before it in reverse
        // order: item 0 is child count-2 and item 2 is count-4.
        Ui.click(path.getChildAt(path.getChildCount() - 1));
        Ui.click(path.getChildAt(path.getChildCount() - 2 - item));
        ListView list = screen.findViewById(R.id.activity_mylist_listview);
        // Waits for rows even after choosing write, so the list must already hold some.
        Ui.await(() -> Community.items(list) > 0);
    }

    private static String shown(ConfessionListActivity screen) {
        ListView list = screen.findViewById(R.id.activity_mylist_listview);
        // Lays the list out first so Ui.texts sees every row.
        Community.layout(list);
        return Ui.texts(list);
    }

    @Test
    public void writeAConfessionThatAwaitsReview() throws Exception {
        confession("someone's", "138000000059", "1"); // a name that holds mine
        ConfessionListActivity screen = openList();
        // Entry 2 opens the writing screen; its intent is captured and started by hand.
        menu(screen, 2);
        Intent toWrite = Ui.nextIntent();
        CommentConfessionActivity write = Ui.start(CommentConfessionActivity.class, toWrite);
        ((EditText) write.findViewById(R.id.titleEditText)).setText("my confession");
        ((EditText) write.findViewById(R.id.confessionEditText)).setText("I was impatient");
        Ui.click(write, R.id.genderSpinner);
        Community.choose(1);
        Ui.click(write, R.id.pushaSpinner);
        Community.choose(2);
        Ui.click(write, R.id.uploadConfession);
        // A user who has not donated gets the review toast, and the stored row has no isShow, so
        // it stays out of the all list.
        assertEquals("提交成功,审核通过后会显示在忏悔室中!", Ui.toast());
        assertTrue(write.isFinishing());

        List<Map<String, Object>> rows = Community.rows(AllConfession.class, "title", "my confession");
        assertEquals(1, rows.size());
        Map<String, Object> row = rows.get(0);
        assertEquals("13800000005", row.get("userName"));
        // The spinners store the chosen array entry's text: index 1 of genderSpinner and index 2
        // of xiuxing_fo_name.
        assertEquals(write.getResources().getStringArray(R.array.genderSpinner)[1], row.get("gender"));
        assertEquals(write.getResources().getStringArray(R.array.xiuxing_fo_name)[2], row.get("pusha"));
        assertEquals(null, row.get("isShow"));

        shadowOf(screen).receiveResult(toWrite, shadowOf(write).getResultCode(), shadowOf(write).getResultIntent());
        // Handing back the result reloads the list, and idle lets that load finish before the
        // check.
        Ui.idle();
        assertTrue(shown(screen), !shown(screen).contains("my confession"));
        menu(screen, 0);
        // The mine list shows the pending row with its review label and leaves out someone's,
        // whose user name only contains mine.
        assertTrue(shown(screen), shown(screen).contains("my confession") && shown(screen).contains("待审核")
                && !shown(screen).contains("someone's"));
        menu(screen, 1);
        assertTrue(shown(screen), shown(screen).contains("someone's"));
    }

    @Test
    public void aDonorsConfessionShowsAtOnce() throws Exception {
        // Donating first changes the outcome: a different toast, and the row is listed as soon as
        // the result comes back.
        Community.donate();
        ConfessionListActivity screen = Ui.start(ConfessionListActivity.class, new Intent().putExtra("categoryName", "忏悔室"));
        Ui.click(screen, R.id.comment_confession);
        Intent toWrite = Ui.nextIntent();
        CommentConfessionActivity write = Ui.start(CommentConfessionActivity.class, toWrite);
        ((EditText) write.findViewById(R.id.titleEditText)).setText("a donor's confession");
        ((EditText) write.findViewById(R.id.confessionEditText)).setText("text");
        Ui.click(write, R.id.uploadConfession);
        assertEquals("提交成功,南无阿弥陀佛!", Ui.toast());
        shadowOf(screen).receiveResult(toWrite, shadowOf(write).getResultCode(), shadowOf(write).getResultIntent());
        ListView list = screen.findViewById(R.id.activity_mylist_listview);
        Ui.await(() -> Community.items(list) > 0);
        assertTrue(shown(screen), shown(screen).contains("a donor's confession"));
    }

    @Test
    public void writingNeedsSignInAndEveryField() throws Exception {
        cn.bmob.v3.BmobUser.logOut();
        ConfessionListActivity screen = Ui.start(ConfessionListActivity.class, new Intent());
        Ui.await(() -> Ui.toast() != null); // the list's load (on its own thread) has answered
        Ui.click(screen, R.id.comment_confession);
        // Without a signed-in user, the write button sends the user to the login screen instead of
        // the writing screen.
        assertEquals(cn.smssdk.gui.LoginActivity.class.getName(), Ui.nextIntent().getComponent().getClassName());
        assertEquals("请先绑定手机号!", Ui.toast());

        Ui.signUp("13800000006", SpecialUser.userState_normal);
        CommentConfessionActivity write = Ui.start(CommentConfessionActivity.class, new Intent());
        Ui.click(write, R.id.uploadConfession);
        // The title is checked before the text, and neither refusal saves a row.
        assertEquals("请填写标题!", Ui.toast());
        ((EditText) write.findViewById(R.id.titleEditText)).setText("title");
        Ui.click(write, R.id.uploadConfession);
        assertEquals("请填写忏悔文!", Ui.toast());
        assertEquals(0, Community.rows(AllConfession.class).size());
    }

    @Test
    public void blessOnceEachAndMyOwnAtMostFive() throws Exception {
        AllConfession theirs = confession("theirs", "13900000000", "1");
        AllConfession mine = confession("mine", me.getUsername(), "1");
        ConfessionListActivity screen = openList();
        ListView list = screen.findViewById(R.id.activity_mylist_listview);
        // The order of the two rows is not fixed, so theirRow is read from row 1 and myRow is the
        // other one: 3 - 1 = 2 or 3 - 2 = 1.
        int theirRow = ((AllConfession) list.getItemAtPosition(1)).getTitle().equals("theirs") ? 1 : 2;
        int myRow = 3 - theirRow;

        Ui.click(Community.row(list, theirRow).findViewById(R.id.confessionLayout));
        Ui.click(Community.row(list, theirRow).findViewById(R.id.confessionLayout));
        // The second blessing of the same row is refused, so browseCount and its label stay at 1.
        assertEquals("请勿重复操作,南无阿弥陀佛!", Ui.toast());
        assertEquals(1, Community.row(AllConfession.class, theirs.getObjectId()).get("browseCount"));
        assertEquals("1", ((TextView) Community.row(list, theirRow).findViewById(R.id.browseCount)).getText().toString());

        // Setting the counter to jiachiMaxCount reaches the daily limit for one's own confessions;
        // blessing mine is refused and its count stays 0.
        FApplication.jiachiCount = ConfessionListActivity.jiachiMaxCount;
        Ui.click(Community.row(list, myRow).findViewById(R.id.confessionLayout));
        assertTrue(Ui.toast(), Ui.toast().startsWith("今天已为自己加持5次"));
        assertEquals(0, Community.row(AllConfession.class, mine.getObjectId()).get("browseCount"));
    }

    @Test
    public void pinMyConfessionForThreeHundredCoins() throws Exception {
        confession("theirs", "13900000000", "1");
        AllConfession mine = confession("mine", me.getUsername(), "1");
        ConfessionListActivity screen = openList();
        menu(screen, 0);
        ListView list = screen.findViewById(R.id.activity_mylist_listview);
        // In the mine list, row 1 is my confession, still showing the unpinned label.
        View toTop = Community.row(list, 1).findViewById(R.id.toTop);
        assertEquals("我要置顶", ((TextView) toTop).getText().toString());

        Ui.click(toTop);
        // The dialog shows the current merit of 0; confirming with too few coins opens the
        // donation picker that donateFromPicker pays.
        assertTrue(Ui.dialogText(), Ui.dialogText().contains("您当前功德值:0"));
        Ui.press(screen.getString(R.string.confirm));
        Community.donateFromPicker();
        Ui.comeBack(screen);

        Ui.click(Community.row(list, 1).findViewById(R.id.toTop));
        Ui.press(screen.getString(R.string.confirm));
        assertEquals("1", Community.row(AllConfession.class, mine.getObjectId()).get("isToTop"));
        // The picker's donation grants 2000 coins and pinning costs 300, leaving 1700.
        assertEquals(2000 - 300, Community.coins());
        // back to all, the pinned one first
        Ui.await(() -> Community.items(list) == 2);
        // The pinned confession now comes first, and its button shows the pinned label.
        assertEquals("mine", ((AllConfession) list.getItemAtPosition(1)).getTitle());
        assertEquals("置 顶", ((TextView) Community.row(list, 1).findViewById(R.id.toTop)).getText().toString());
    }
}
