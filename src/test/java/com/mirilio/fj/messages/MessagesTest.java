/*
 * Tests the push message path end to end: push() sends a broadcast shaped like the push service's,
 * after which the app stores messages through DBManager and posts notifications.
 * MessageListActivity then lists, opens and deletes the stored messages. Further tests pin down
 * which message types are notified or kept, that a long press only asks to delete, and that a pay
 * message for this device writes a UserAuthority row instead of a message.
 */
package com.mirilio.fj.messages;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mirilio.fj.CategoryActivity;
import com.mirilio.fj.FApplication;
import com.mirilio.fj.R;
import com.mirilio.fj.confession.UserAuthority;
import com.mirilio.fj.db.DBManager;
import com.mirilio.fj.db.entry.MessageEntry;
import com.mirilio.fj.push.MessageListActivity;
import com.mirilio.fj.push.MessagePageActivity;
import com.mirilio.fj.push.WebviewActivity;
import com.mirilio.fj.Ui;
import com.mirilio.fj.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobStore;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Each test starts from a reset store, so the single UserAuthority row found below comes
        // from this test's push.
        BmobStore.reset();
    }

    /** A push as the push service hands it to the app: a broadcast with the payload bytes. */
    static void push(String aps) {
        Bundle extras = new Bundle();
        // Action 10001 carries a payload; the client-id broadcast below uses 10002 and carries no
        // message.
        extras.putInt("action", 10001);
        // The argument becomes the aps object, so push("{\"type\":\"text\"}") sends the bytes of
        // {"aps":{"type":"text"}}.
        extras.putByteArray("payload", ("{\"aps\":" + aps + "}").getBytes());
        extras.putString("taskid", "task-1");
        extras.putString("messageid", "msg-1");
        // setPackage limits delivery to this app's receivers.
        Intent intent = new Intent("com.igexin.sdk.action.PUSH").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        intent.putExtras(extras);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling lets the receiver finish storing and notifying before the caller asserts.
        Ui.idle();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static ListView list(Activity messages) {
        return messages.findViewById(R.id.activity_mylist_listview);
    }

    private static String title(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.item_nick)).getText().toString();
    }

    @Test
    public void pushedMessagesAreStoredNotifiedListedOpenedAndDeleted() throws Exception {
        push("{\"type\":\"web\",\"title\":\"今日开示\",\"url\":\"http://127.0.0.1/a\",\"isReward\":\"1\"}");
        push("{\"type\":\"text\",\"title\":\"通知\",\"message\":\"<p>早课七点</p>\"}");
        Bundle cid = new Bundle();
        cid.putInt("action", 10002);
        cid.putString("clientid", "client-1");
        // A client-id broadcast must post no notification, so only the two message pushes count.
        app.sendBroadcast(new Intent("com.igexin.sdk.action.PUSH").setPackage(app.getPackageName()).putExtras(cid));
        Ui.idle();

        List<Notification> posted = notifications().getAllNotifications();
        assertEquals(2, posted.size());
        Intent opens = null;
        // Only the web message's notification opens WebviewActivity, so the loop picks it out by
        // target class.
        for (Notification n : posted) {
            Intent i = shadowOf(n.contentIntent).getSavedIntent();
            if (WebviewActivity.class.getName().equals(i.getComponent().getClassName())) {
                opens = i;
            }
        }
        assertEquals("http://127.0.0.1/a", opens.getStringExtra("url"));

        CategoryActivity grid = Ui.start(CategoryActivity.class);
        Ui.tapTile(grid, "消息中心");
        MessageListActivity messages = (MessageListActivity) Ui.next();
        ListView list = list(messages);
        assertEquals(2, list.getAdapter().getCount());
        // Newest first: the text message pushed second is at position 0.
        assertEquals("通知", title(list, 0));
        assertEquals("今日开示", title(list, 1));

        list.performItemClick(null, 1, 1);
        Intent web = Ui.nextIntent();
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1/a", web.getStringExtra("url"));
        assertEquals("1", web.getStringExtra("isReward"));
        // Opening from the list marks the web page with isComeFromMessageList and passes the
        // isReward flag through.
        assertTrue(web.getBooleanExtra("isComeFromMessageList", false));

        list.performItemClick(null, 0, 0);
        MessagePageActivity page = (MessagePageActivity) Ui.next();
        ShadowWebView.LoadDataWithBaseURL shown = shadowOf((android.webkit.WebView) page.findViewById(R.id.web)).getLastLoadDataWithBaseURL();
        // A text message is rendered as HTML with its title in an h3 and its message body
        // unchanged.
        assertTrue(shown.data.contains("<h3>通知</h3>"));
        assertTrue(shown.data.contains("<p>早课七点</p>"));
        page.findViewById(R.id.back).performClick();
        assertTrue(page.isFinishing());

        // Deleting one row after confirmation must update both the adapter and the database.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        Ui.press("确定");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("今日开示", title(list, 0));
        assertEquals(1, new DBManager(app).getAllMessageEntries().size());

        Ui.click(messages, R.id.deleteAll);
        Ui.press("确定");
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(new DBManager(app).getAllMessageEntries().isEmpty());
    }

    @Test
    public void aLongPressOnlyAsksToDelete() {
        push("{\"type\":\"text\",\"title\":\"通知\",\"message\":\"m\"}");
        MessageListActivity messages = Ui.start(MessageListActivity.class);
        ListView list = list(messages);
        View root = list.getRootView();
        // Measure and layout give row 0 real bounds so the touch lands on it.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        View row = list.getChildAt(0);
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        // Holding the press for 2000 ms before lifting makes it a long press; it must show only
        // the delete dialog and start no screen.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        Ui.idle(2000);
        list.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, x, y, 0));
        Ui.idle(1000);
        assertTrue(Ui.dialogText(), Ui.dialogText().contains(messages.getString(R.string.delete_message_content)));
        assertNull(Ui.nextIntent());
    }

    @Test
    public void whatIsKeptAndWhatIsNotified() throws Exception {
        // Push notifications are switched off; the counts show which types are still notified.
        FApplication.getInstance().preferenceUtil.setPushOnOff(app, false);
        push("{\"type\":\"web\",\"title\":\"文章\",\"url\":\"http://127.0.0.1/a\"}");
        assertEquals(0, notifications().size());
        push("{\"type\":\"text\",\"title\":\"通知\",\"message\":\"m\"}");
        assertEquals(1, notifications().size());
        // An update carrying the installed version code posts no notification, while code 99 does.
        push("{\"type\":\"update\",\"title\":\"新版本\",\"url\":\"http://127.0.0.1/apk\",\"code\":\"" + Utils.getAppVersionCode(app) + "\"}");
        assertEquals(1, notifications().size());
        push("{\"type\":\"update\",\"title\":\"新版本\",\"url\":\"http://127.0.0.1/apk\",\"code\":\"99\"}");
        assertEquals(2, notifications().size());
        push("{\"type\":\"text\",\"title\":\"2024 年会\",\"message\":\"m\"}");

        List<MessageEntry> stored = new DBManager(app).getAllMessageEntries();
        // Five pushes leave three stored rows; opening the list then shows two and the database
        // drops to two.
        assertEquals(3, stored.size());
        MessageListActivity messages = Ui.start(MessageListActivity.class);
        assertEquals(2, list(messages).getAdapter().getCount());
        assertEquals(2, new DBManager(app).getAllMessageEntries().size());
    }

    @Test
    public void aPayMessageForThisDeviceRecordsTheUserWithoutReward() throws Exception {
        // A fixed ANDROID_ID gives a known device ID, so only the second pay push matches this
        // device.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        Ui.signUp("13822223333");
        push("{\"type\":\"pay\",\"title\":\"another-device\"}");
        push("{\"type\":\"pay\",\"title\":\"" + Utils.getDeviceID(app) + "\"}");

        // The array carries the query result out of the anonymous callback, whose captured
        // variables must be effectively final.
        final UserAuthority[] found = new UserAuthority[2];
        new BmobQuery<UserAuthority>().findObjects(new FindListener<UserAuthority>() {
            @Override
            public void done(List<UserAuthority> rows, BmobException e) {
                assertEquals(1, rows.size());
                found[0] = rows.get(0);
            }
        });
        Ui.idle();
        assertEquals("13822223333", found[0].getUserName());
        // The matched pay message records the signed-up user with reward "0", and it neither
        // notifies nor stores a message.
        assertEquals("0", found[0].getReward());
        assertEquals(0, notifications().size());
        assertTrue(new DBManager(app).getAllMessageEntries().isEmpty());
    }
}
