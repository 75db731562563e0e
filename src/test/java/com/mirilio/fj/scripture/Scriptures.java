/*
 * Shared steps for the scripture tests under Robolectric. add writes catalogue rows to the
 * application's own database and returns them as re-read. openReader starts ContentWebViewpage
 * with a row's jingId and waits for its text. page and dialogTitle read back what the reader or
 * the last dialog showed. openReader needs an entry whose jingId the database holds, such as one
 * returned by add or stored.
 */
package com.mirilio.fj.scripture;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.mirilio.fj.BaseActivity;
import com.mirilio.fj.FApplication;
import com.mirilio.fj.R;
import com.mirilio.fj.Ui;
import com.mirilio.fj.db.DBManager;
import com.mirilio.fj.db.entry.FjEntry;
import com.mirilio.fj.viewpage.ContentWebViewpage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/** Small shared steps of the scripture tests. */
final class Scriptures {

    private Scriptures() {
    }

    static DBManager db() {
        // Every helper goes through the application's single DBManager, the same one the
        // activities under test read.
        return FApplication.getInstance().dbManager;
    }

    /** A catalogue row as the start-up import writes it (name, author, url, category). */
    static FjEntry add(String name, String category) {
        FjEntry entry = new FjEntry();
        entry.name = name;
        entry.author = "author";
        // The url is derived from the name, so "Heart Sutra" becomes "Heart Sutra.txt".
        entry.url = name + ".txt";
        entry.categoryName = category;
        db().insertFjList(Collections.singletonList(entry));
        // The row is read back by name, so the caller gets the jingId the database holds.
        return db().getFjEntryByName(name);
    }

    static FjEntry stored(FjEntry entry) {
        // The row is looked up again by id, passed as a String, so a test sees it as the app last
        // wrote it.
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
        // Waits at most 200 rounds of 10 ms, about two seconds, and drains the main looper each
        // round so that results posted by the background load are delivered. The progress view
        // going out of VISIBLE is the sign that loading ended.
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
        // Drops the leading '[' and cuts at the first ']', so "[版本更新提示]..." gives "版本更新提示".
        // Without both brackets, substring throws.
        return texts.substring(1, texts.indexOf(']'));
    }

    /** Donates through the app's own donation page (BaseActivity.gotoDonation), paid. */
    static void donate(BaseActivity from) throws Exception {
        from.gotoDonation("20", "pay_contentWebview");
        Ui.pay(Ui.nextIntent());
        Ui.settle(100);
    }
}
