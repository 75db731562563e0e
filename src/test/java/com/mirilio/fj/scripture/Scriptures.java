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
import com.mirilio.fj.Ui;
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

    /** The first text of the dialog shown last: its title. */
    static String dialogTitle() {
        String texts = Ui.dialogText();
        return texts.substring(1, texts.indexOf(']'));
    }

    /** Donates through the app's own donation page (BaseActivity.gotoDonation), paid. */
    static void donate(BaseActivity from) throws Exception {
        from.gotoDonation("20", "pay_contentWebview");
        Ui.pay(Ui.nextIntent());
        Ui.settle(100);
    }
}
