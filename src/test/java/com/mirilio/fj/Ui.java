/*
 * Helpers shared by the tests. Each action (start, click, pressing a dialog button, saving a row,
 * signing up) is followed by idle(), so its posted work has run before the test looks. An optional
 * per-test clock step, kept per application, makes each idle also advance the main looper's time.
 * start keeps each screen's ActivityController so that comeBack can pause and resume the screen
 * later. The text helpers walk the visible view tree to read screens and dialogs and to find
 * buttons by their label.
 */
package com.mirilio.fj;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.mirilio.fj.db.entry.CategoryEntry;
import com.mirilio.fj.user.SpecialUser;
import com.mirilio.fj.utils.Utils;
import com.wanpu.pay.PayConnect;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobStore;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Small steps the tests share: run the looper, start screens, act on views and dialogs, seed cloud rows, pay. */
public final class Ui {
    private Ui() {
    }

    /** How far each step lets the main looper's clock run in the current test (keyed by the test's application). */
    private static final Map<Application, Long> stepMs = new WeakHashMap<>();

    /** From now on in this test, each step (idle, start, click, save...) first runs the clock on by ms. */
    public static void stepClock(long ms) {
        stepMs.put(RuntimeEnvironment.getApplication(), ms);
    }

    /** Runs what the main looper has due (after running its clock on by the test's step, if it set one). */
    public static void idle() {
        Long ms = stepMs.get(RuntimeEnvironment.getApplication());
        if (ms != null) {
            // Advancing first runs the delayed messages that fall due within ms; the plain idle
            // then runs whatever that work posted for now.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper's clock on by ms. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper for ms with short real pauses, so background tasks can post back. */
    public static void settle(long ms) throws InterruptedException {
        // Works in rounds of 100 ms: ms 250 runs t = 0, 100 and 200, which is three rounds and 300
        // ms of looper time, plus about 60 ms of real sleep.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the looper until the condition holds (background work such as the image compression). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Runs at most 200 rounds and returns even if done never became true, so callers assert
        // the outcome themselves.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
    }

    /** The view shows a picture Glide loaded (Glide cross-fades to it from the placeholder). */
    public static boolean showsPicture(ImageView view) {
        Drawable d = view.getDrawable();
        if (d instanceof TransitionDrawable) {
            // In the cross-fade, layer 1 is the loaded picture and layer 0 is the placeholder.
            d = ((TransitionDrawable) d).getDrawable(1);
        }
        return d instanceof GlideDrawable;
    }

    /** Clean cloud rows, and no recent click left from an earlier test (the double-click guard is static). */
    public static void reset() {
        BmobStore.reset();
        // Far enough in the past that the first click of a test is not taken for a double click.
        ReflectionHelpers.setStaticField(Utils.class, "lastClickTime", -10_000L);
    }

    /**
     * Weak keys let finished screens be collected. Only screens opened by start have entries.
     */
    private static final Map<Activity, ActivityController<?>> controllers = new WeakHashMap<>();

    /** Starts a screen as the app would with this intent (created, started, resumed). */
    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setClass changes the caller's intent object, so its component always points at screen,
        // whatever it named before.
        ActivityController<T> c = Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen));
        T activity = c.setup().get();
        controllers.put(activity, c);
        idle();
        return activity;
    }

    public static <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent());
    }

    /** The user comes back to a screen from another one (onPause, then onResume). */
    public static void comeBack(Activity a) {
        // Works only for activities opened by start; for any other activity get returns null and
        // this line throws.
        controllers.get(a).pause().resume();
        idle();
    }

    /** The next screen the app started, opened like AppStart does. */
    public static Activity next() throws Exception {
        return AppStart.open(AppStart.nextScreen());
    }

    public static Intent nextIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void click(View v) {
        v.performClick();
        idle();
    }

    public static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    /** Position of the main grid's tile with this name, -1 when the grid has none. */
    public static int tile(Activity grid, String name) {
        GridView tiles = grid.findViewById(R.id.gridview);
        for (int i = 0; i < tiles.getAdapter().getCount(); i++) {
            // Every adapter item must be a CategoryEntry, or the cast throws.
            if (name.equals(((CategoryEntry) tiles.getAdapter().getItem(i)).categoryName)) {
                return i;
            }
        }
        return -1;
    }

    public static void tapTile(Activity grid, String name) {
        GridView tiles = grid.findViewById(R.id.gridview);
        int position = tile(grid, name);
        assertTrue("no tile " + name, position >= 0);
        // The position also serves as the row id, and the clicked child view is looked up at the
        // same index.
        tiles.performItemClick(tiles.getChildAt(position), position, position);
        idle();
    }

    /** All visible non-empty texts under view, each as [text]. */
    public static String texts(View view) {
        StringBuilder b = new StringBuilder();
        collect(view, b);
        return b.toString();
    }

    private static void collect(View view, StringBuilder b) {
        // A view that is not visible hides its whole subtree, including children that are visible
        // themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            b.append('[').append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), b);
            }
        }
    }

    /** The texts of the dialog shown last ("" when none is showing). */
    public static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dialog that was shown and then dismissed counts as none.
        return d != null && d.isShowing() ? texts(d.getWindow().getDecorView()) : "";
    }

    /** Presses the shown button with this text in the dialog shown last (a Button, else any text view). */
    public static void press(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        assertTrue("no dialog shown", dialog.isShowing());
        View decor = dialog.getWindow().getDecorView();
        // A Button is preferred, so a label that also appears as plain text elsewhere in the
        // dialog still hits the button.
        View button = find(decor, text, Button.class);
        if (button == null) {
            button = find(decor, text, TextView.class);
        }
        assertNotNull("no button " + text + " in " + texts(decor), button);
        click(button);
    }

    /** The first shown view of this kind whose text is text. */
    public static View find(View v, String text, Class<? extends TextView> kind) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares against any CharSequence, styled text included, character by
        // character.
        if (kind.isInstance(v) && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text, kind);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Stores a row in the in-memory cloud as the app's own save would. */
    public static <T extends BmobObject> T save(T row) {
        row.save(new SaveListener<String>() {
            @Override
            public void done(String id, BmobException e) {
            }
        });
        // The save completes through the looper, so after idling the returned row has been stored.
        idle();
        return row;
    }

    /** Signs a user up (password "secret1") as the app's registration does; the user is then the current one. */
    public static SpecialUser signUp(String name) {
        return signUp(name, null);
    }

    /** The same, with this user state (SpecialUser.userState_normal...) on the new user; null leaves it unset. */
    public static SpecialUser signUp(String name, String userState) {
        SpecialUser user = new SpecialUser();
        user.setUsername(name);
        user.setPassword("secret1");
        if (userState != null) {
            user.setUserState(userState);
        }
        user.signUp(new SaveListener<SpecialUser>() {
            @Override
            public void done(SpecialUser s, BmobException e) {
            }
        });
        idle();
        // Returns the current user read back after sign-up, not the object built here.
        return BmobUser.getCurrentUser(SpecialUser.class);
    }

    /** The app's pay page started with payIntent, paid: the pay stand-in answers paid for this one call only. */
    public static void pay(Intent payIntent) {
        // Must come right before the pay screen's submit, because the paid answer covers one call
        // only.
        PayConnect.answerNextPayPaidForTest();
        Activity payScreen = start(PayActivity.class, payIntent);
        click(payScreen, R.id.submitBtn);
    }

    /** Takes the network away (the phone goes offline). */
    public static void offline() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A disconnected Wi-Fi network replaces the active one rather than removing it.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    /**
     * FileDownloader binds its own service (in its own process on a device). Under Robolectric a bind is
     * answered only with a binder the test registers, so the service is created here, in this process, and
     * its binder handed to the bind. Both sides then share one MessageSnapshotFlow: the service makes
     * itself its receiver, which on a device happens only in the service's process; the app's side (the
     * gate to the download listeners) is put back as the receiver, as in the app's process.
     */
    public static ServiceController<FileDownloadService.SeparateProcessService> bindDownloadService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, FileDownloadService.SeparateProcessService.class);
        ServiceController<FileDownloadService.SeparateProcessService> service =
                Robolectric.buildService(FileDownloadService.SeparateProcessService.class, intent).create();
        // Creating the service made the service the receiver. This line must follow create() so
        // that the app side is the receiver the listeners hear from.
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
        // The bind gets this service's own binder, so app and service talk within the test
        // process.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, FileDownloadService.SeparateProcessService.class), service.get().onBind(intent));
        return service;
    }
}
