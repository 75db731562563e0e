package com.mirilio.fj.scripture;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.mirilio.fj.AppStart;
import com.mirilio.fj.BaseActivity;
import com.mirilio.fj.FApplication;
import com.mirilio.fj.R;
import com.mirilio.fj.db.DBManager;
import com.mirilio.fj.db.entry.CategoryEntry;
import com.mirilio.fj.db.entry.FjEntry;
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.viewpage.ContentWebViewpage;
import com.wanpu.pay.PayConnect;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;

import cn.bmob.v3.BmobStore;

import static org.robolectric.Shadows.shadowOf;

/** Small shared steps of the scripture tests. */
final class Scriptures {

    private Scriptures() {
    }

    /** Clean cloud rows, and no recent click left from an earlier test (the double-click guard is static). */
    static void reset() {
        BmobStore.reset();
        ReflectionHelpers.setStaticField(Utils.class, "lastClickTime", -10_000L);
    }

    static DBManager db() {
        return FApplication.getInstance().dbManager;
    }

    /** A catalogue row as the start-up import writes it (name, author, url, category). */
    static FjEntry add(String name, String category) {
        FjEntry entry = new FjEntry();
        entry.name = name;
        entry.author = "author";
        entry.url = name + ".txt";
        entry.categoryName = category;
        db().insertFjList(Collections.singletonList(entry));
        return db().getFjEntryByName(name);
    }

    static FjEntry stored(FjEntry entry) {
        return db().getFjEntryById(String.valueOf(entry.jingId));
    }

    /** The reader, started as the catalogue's list starts it. */
    static ActivityController<ContentWebViewpage> openReader(FjEntry entry) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentWebViewpage.class);
        intent.putExtra("id", String.valueOf(entry.jingId));
        ActivityController<ContentWebViewpage> reader = Robolectric.buildActivity(ContentWebViewpage.class, intent).setup();
        waitLoaded(reader.get());
        return reader;
    }

    /** Lets the reader's background load of the text finish and show. */
    static void waitLoaded(Activity reader) throws InterruptedException {
        View progress = reader.findViewById(R.id.progress);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 200 && progress.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (progress.getVisibility() == View.VISIBLE) {
            throw new AssertionError("the text did not load");
        }
    }

    /** The last page the reader's WebView was given. */
    static String page(Activity reader) {
        WebView webView = reader.findViewById(R.id.webView);
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /** Runs the main looper for ms (short real pauses let background tasks post back). */
    static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the main grid's tile with this name. */
    static void tapTile(Activity category, String name) {
        GridView grid = category.findViewById(R.id.gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (name.equals(((CategoryEntry) grid.getAdapter().getItem(i)).categoryName)) {
                grid.performItemClick(grid.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no tile " + name);
    }

    /** The first text of the dialog shown last: its title. */
    static String dialogTitle() {
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), null).getText().toString();
    }

    /** Clicks the button with this text in the dialog shown last. */
    static void clickDialog(String text) {
        TextView button = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        if (button == null) {
            throw new AssertionError("no button " + text);
        }
        button.performClick();
    }

    /** The first TextView showing text (any non-empty text when text is null). */
    private static TextView find(View view, String text) {
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString();
            if (text == null ? !shown.isEmpty() : text.equals(shown)) {
                return (TextView) view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Donates through the app's own donation page (BaseActivity.gotoDonation), paid. */
    static void donate(BaseActivity from) throws Exception {
        from.gotoDonation("20", "pay_contentWebview");
        pay(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The app's pay page, paid once: the pay stand-in answers paid for this one call only. */
    static void pay(Intent payIntent) throws Exception {
        Activity pay = AppStart.open(payIntent);
        PayConnect.answerNextPayPaidForTest();
        pay.findViewById(R.id.submitBtn).performClick();
        idle(100);
    }

    static void networkOff() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    private static ServiceController<FileDownloadService.SeparateProcessService> downloadService;

    /**
     * FileDownloader binds its own service (in its own process on a device). Under Robolectric a bind is
     * answered only with a binder the test registers, so the service is created here, in this process, and
     * its binder handed to the bind. Both sides then share one MessageSnapshotFlow: the service makes
     * itself its receiver, which on a device happens only in the service's process; the app's side (the
     * gate to the download listeners) is put back as the receiver, as in the app's process.
     */
    static void bindDownloadService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, FileDownloadService.SeparateProcessService.class);
        downloadService = Robolectric.buildService(FileDownloadService.SeparateProcessService.class, intent).create();
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileDownloadService.SeparateProcessService.class),
                downloadService.get().onBind(intent));
    }

    static void unbindDownloadService() {
        FileDownloader.getImpl().unBindService();
        downloadService.destroy();
    }
}
