/*
 * Runs batch downloads end to end: chants are ticked on the chant list, confirmed, and the
 * resulting intent is used to build the queue screen. A local HTTP server answers the downloader's
 * ranged requests. The first full-file request sends half its body and then blocks on a latch.
 * That keeps one chant visibly in progress while another is canceled, and the latch is opened to
 * let the batch finish. Afterwards the tests check the on-screen state, the finish notification,
 * the music table, the files in the music folder and each cloud row's download count.
 */
package com.mirilio.fj.player;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.mirilio.fj.FApplication;
import com.mirilio.fj.R;
import com.mirilio.fj.Ui;
import com.mirilio.fj.downloadmusic.music.CMusic;
import com.mirilio.fj.downloadmusic.music.DownloadMusicActivity;
import com.mirilio.fj.downloadmusic.offline.DownloadListActivityTest;
import com.mirilio.fj.downloadmusic.offline.MyDownloadOfflineItem;
import com.mirilio.fj.utils.Constant;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static com.mirilio.fj.player.PlayerSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Batch downloads: chants picked on DownloadMusicActivity run as a queue on DownloadListActivityTest. */
@RunWith(RobolectricTestRunner.class)
public class BatchDownloadTest {
    /**
     * Byte length the server reports and sends for every full file; the running row's progress bar
     * max is expected to equal it.
     */
    private static final int SIZE = 300_000;
    /** The first file fetched stops halfway until the test opens the gate. */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Counts only full-file requests, because the probe check short-circuits before
     * getAndIncrement; the request that reads 0 here is the one that stalls.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    private HttpServer server;
    private final List<CMusic> rows = new ArrayList<>();
    /**
     * The chant list screen built in setUp; queue() drives its pick mode.
     */
    private Activity downloads;

    @Before
    public void setUp() throws Exception {
        reset();
        server = server(ex -> {
            // FileDownloader first probes "bytes=0-0", then fetches "bytes=0-"; answer both as ranges.
            String range = ex.getRequestHeaders().getFirst("Range");
            // With SIZE 300000, the probe gets end 0, so "bytes 0-0/300000" and a one-byte body; a
            // full fetch gets end 299999 and a 300000-byte body.
            int end = "bytes=0-0".equals(range) ? 0 : SIZE - 1;
            boolean first = end > 0 && fetches.getAndIncrement() == 0;
            ex.getResponseHeaders().add("Content-Range", "bytes 0-" + end + "/" + SIZE);
            ex.sendResponseHeaders(206, end + 1);
            try (OutputStream out = ex.getResponseBody()) {
                if (end == 0) {
                    out.write(0);
                    return;
                }
                // Half the body is flushed before the gate, so while stalled the client's progress
                // sits strictly between 0 and SIZE.
                out.write(new byte[SIZE / 2]);
                out.flush();
                if (first) {
                    gate.await();
                }
                out.write(new byte[SIZE / 2]);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        for (int i = 1; i <= 3; i++) {
            // No lyric file, so each chant is a single download.
            rows.add(cloudChant("Chant " + i, base(server), "c" + i + ".mp3", null));
        }
        Ui.bindDownloadService();
        downloads = Robolectric.buildActivity(DownloadMusicActivity.class).setup().get();
        // The list fills asynchronously, and queue() needs its rows to exist.
        waitFor("the chant list", () -> ((ListView) downloads.findViewById(R.id.listview)).getAdapter() != null);
    }

    @After
    public void tearDown() {
        // The gate is opened first so a handler still waiting on it can return instead of holding
        // its thread while the server stops.
        gate.countDown();
        stopAll();
        server.stop(0);
    }

    /** Picks the chants in batch mode and confirms; returns the opened queue screen. */
    private Activity queue(String... titles) {
        // Switches the list into pick mode, where each row shows a checkbox.
        downloads.findViewById(R.id.downloadAllMusic).performClick();
        ListView list = downloads.findViewById(R.id.listview);
        for (String title : titles) {
            row(list, R.id.first_title, title).findViewById(R.id.checkBox).performClick();
        }
        downloads.findViewById(R.id.confirm).performClick();
        assertEquals(titles.length + "首梵音已经加入下载列表!", ShadowToast.getTextOfLatestToast());
        // Robolectric records started activities without launching them, so the queue screen is
        // built here from the recorded intent.
        Intent intent = shadowOf(downloads).getNextStartedActivity();
        assertEquals(DownloadListActivityTest.class.getName(), intent.getComponent().getClassName());
        Activity queue = Robolectric.buildActivity(DownloadListActivityTest.class, intent).setup().get();
        waitFor("the queue to start", () -> text(queue, R.id.titleText).equals("正在下载(" + titles.length + ")"));
        return queue;
    }

    private static View item(Activity queue, String title) {
        return row(queue.findViewById(R.id.download_list), R.id.title, title);
    }

    private static String state(Activity queue, String title) {
        // The delete button's label doubles as the row's state text, which the tests compare
        // against.
        return text(item(queue, title), R.id.btn_delete);
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void queueShowsProgressCancelsOneAndNotifiesWhenAllFinish() {
        Activity queue = queue("Chant 1", "Chant 2", "Chant 3");
        String[] running = new String[1];
        // Whichever chant started first is found by its state label; it stays there because its
        // transfer is held at the gate.
        waitFor("one chant halfway", () -> {
            for (String title : new String[]{"Chant 1", "Chant 2", "Chant 3"}) {
                if (state(queue, title).equals("下载中")) {
                    running[0] = title;
                    return true;
                }
            }
            return false;
        });
        ProgressBar progress = item(queue, running[0]).findViewById(R.id.progress_bar);
        assertEquals(SIZE, progress.getMax());
        assertTrue(progress.getProgress() > 0 && progress.getProgress() < SIZE);

        // Picks a chant other than the running one: if Chant 3 runs, Chant 1 is canceled,
        // otherwise Chant 3; the next assert checks it is still waiting.
        String canceled = running[0].equals("Chant 3") ? "Chant 1" : "Chant 3";
        assertEquals("取消", state(queue, canceled));
        item(queue, canceled).findViewById(R.id.btn_delete).performClick();
        assertEquals("已取消", state(queue, canceled));
        assertFalse(item(queue, canceled).findViewById(R.id.btn_delete).isEnabled());
        // No notification may appear while a chant is still stalled.
        assertTrue(notifications().isEmpty());

        gate.countDown();
        waitFor("the notification", () -> !notifications().isEmpty());
        assertEquals("下载提示", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("已下载", state(queue, running[0]));
        assertEquals("已取消", state(queue, canceled));
        assertEquals(2, app().dbManager.getAllMusic().size());
        for (CMusic row : rows) {
            boolean wanted = !row.getFirstTitle().equals(canceled);
            assertEquals(wanted, app().dbManager.getMusicBySongId(row.getObjectId()) != null);
            assertEquals(wanted, new File(Constant.MUSIC_PATH + row.getZip().getFilename()).isFile());
            // cloudChant starts every count at "5"; a finished download raises it to "6", while a
            // canceled one leaves it unchanged.
            assertEquals(wanted ? "6" : "5", cloudCount(row.getObjectId()));
        }
    }

    @Test
    public void cancelAllEmptiesTheQueueAndStoresNothing() {
        Activity queue = queue("Chant 1", "Chant 2");
        // Because fetches counts only full-file requests, this waits until a chant is actually
        // mid-transfer before canceling.
        waitFor("the first request", () -> fetches.get() > 0);
        queue.findViewById(R.id.cancelAll).performClick();
        // Runs the work the cancel posted to the main looper before the screen is read.
        shadowOf(queue.getMainLooper()).idle();
        assertEquals("正在下载(0)", text(queue, R.id.titleText));
        assertEquals(0, ((ListView) queue.findViewById(R.id.download_list)).getAdapter().getCount());
        gate.countDown();
        // Releasing the stalled request and idling a second gives it time to complete, so the
        // checks below show that cancel kept it from being stored.
        idle(1000);
        assertEquals(0, app().dbManager.getAllMusic().size());
        assertFalse(new File(Constant.MUSIC_PATH + "c1.mp3").exists());
        assertFalse(new File(Constant.MUSIC_PATH + "c2.mp3").exists());
    }

    @Test
    public void aSecondBatchRunsAfterTheFirstHasFinished() {
        // No stall here: both batches run straight through.
        gate.countDown();
        Activity first = queue("Chant 1");
        waitFor("the first batch", () -> state(first, "Chant 1").equals("已下载"));
        Activity second = queue("Chant 2", "Chant 3");
        // A count of 3 shows that the second batch ran after the first and stored both of its
        // chants.
        waitFor("the second batch", () -> app().dbManager.getAllMusic().size() == 3);
        assertEquals("已下载", state(second, "Chant 3"));
    }

    @Test
    public void aRowReusedForAPendingChantOffersCancelAgain() {
        MyDownloadOfflineItem done = new MyDownloadOfflineItem();
        done.firstTitle = "Chant 1";
        done.totalBytes = done.soFarBytes = SIZE;
        MyDownloadOfflineItem pending = new MyDownloadOfflineItem();
        pending.firstTitle = "Chant 2";
        FApplication.offlineDownloadMusicEntries.add(done);
        FApplication.offlineDownloadMusicEntries.add(pending);
        // The queue screen starts no transfer of its own here, so the rows keep exactly the values
        // set above.
        FApplication.isDownloading = true; // an earlier batch runs: this screen queues nothing
        Activity queue = Robolectric.buildActivity(DownloadListActivityTest.class).setup().get();
        ListView list = queue.findViewById(R.id.download_list);
        // The view made for the finished row 0 is passed as convertView for row 1, so the adapter
        // must reset the label, enabled state and progress that row 0 left on it.
        View row = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        assertEquals("取消", text(row, R.id.btn_delete));
        assertTrue(row.findViewById(R.id.btn_delete).isEnabled());
        assertEquals(0, ((ProgressBar) row.findViewById(R.id.progress_bar)).getProgress());
    }
}
