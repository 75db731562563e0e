/*
 * Helpers shared by the player and chant-download tests. They reset static app state and the music
 * folder, and drive the main looper while real background threads run. They bind
 * MediaPlayerService by hand, register songs with the shadow media player, and create cloud rows
 * whose files a local HttpServer serves. The remaining helpers find list rows by text, read label
 * texts and drawable ids, and read a cloud row's count back. Tests call reset() in setUp, then
 * build rows or songs and bind services, poll with waitFor, and call stopAll() in tearDown.
 */
package com.mirilio.fj.player;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.liulishuo.filedownloader.FileDownloader;
import com.mirilio.fj.FApplication;
import com.mirilio.fj.Ui;
import com.mirilio.fj.downloadmusic.music.CMusic;
import com.mirilio.fj.downloadmusic.music.DownloadMusicEntry;
import com.mirilio.fj.play.MediaPlayerManager;
import com.mirilio.fj.play.MediaPlayerService;
import com.mirilio.fj.utils.Constant;
import com.mirilio.fj.utils.Utils;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;
import cn.bmob.v3.listener.SaveListener;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared set-up for the player and chant-download tests (test only). */
final class PlayerSupport {
    private PlayerSupport() {
    }

    static FApplication app() {
        return (FApplication) RuntimeEnvironment.getApplication();
    }

    /** A fresh cloud, an empty download queue, a mounted card with an empty music folder and free space, no recent click. */
    static void reset() {
        // Static queue entries, flags and the listener on FApplication are cleared so each test
        // starts from the same empty state.
        Ui.reset();
        FApplication.offlineDownloadMusicEntries.clear();
        FApplication.isDownloading = false;
        FApplication.downloadListener = null;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File music = new File(Constant.MUSIC_PATH);
        music.mkdirs();
        // Empties the music folder so file-existence checks only see files this test created.
        for (File file : music.listFiles()) {
            file.delete();
        }
        // Registers 100000 blocks, 50000 free and 50000 available for the music folder, so
        // free-space checks see room for downloads.
        ShadowStatFs.registerStats(music, 100_000, 50_000, 50_000);
    }

    /** Stops playback and downloads this test started. */
    static void stopAll() {
        app().mediaPlayerManager.stop();
        // Pauses every FileDownloader task and unbinds its service so no transfer outlives the
        // test.
        FileDownloader.getImpl().pauseAll();
        FileDownloader.getImpl().unBindService();
        // Lets the callbacks triggered by stopping run on the main looper.
        idle(100);
    }

    /** Runs the main looper in small steps while background threads (player, downloads) work. */
    static void idle(long ms) {
        // Each round sleeps 50 ms of real time for background threads, then advances the main
        // looper 50 ms; idle(100) is 2 rounds, and idle(120) is 3 because t runs 0, 50, 100.
        for (long t = 0; t < ms; t += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Up to 200 checks, each after running pending main-looper tasks and one 50 ms idle round,
        // so the wait gives up after about 10 s of real time.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            idle(50);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Robolectric creates no service on bindService: set up MediaPlayerService and hand out its binder.
     * As on Android, unbinding does not report the service as disconnected.
     */
    static MediaPlayerService bindPlayerService() {
        // Creates the service through its lifecycle so its onBind returns a live binder.
        MediaPlayerService service = Robolectric.setupService(MediaPlayerService.class);
        shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);
        Intent intent = new Intent(app(), MediaPlayerService.class).setAction(MediaPlayerManager.SERVICE_ACTION);
        // Binding is answered only for an intent equal to this one, so the component and action
        // must match those the app binds with.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), MediaPlayerService.class), service.onBind(intent));
        return service;
    }

    /** A song in the music table whose file the media player can play for durationMs. */
    static DownloadMusicEntry song(String id, String title, String fileName, String lrcFileName, int durationMs) {
        DownloadMusicEntry e = new DownloadMusicEntry();
        e.objectId = id;
        e.firstTitle = title;
        e.musicFileName = fileName;
        e.lrcFileName = lrcFileName;
        // The stored time text is derived from durationMs by Utils.formatSecondTime.
        e.musicTime = Utils.formatSecondTime(durationMs);
        app().dbManager.insertMusic(e);
        // No file is written; the shadow media player needs only the registered info to play the
        // path.
        playable(Constant.MUSIC_PATH + fileName, durationMs);
        return e;
    }

    static void playable(String path, int durationMs) {
        // The MediaInfo holds the duration and a preparation delay of 0 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** A chant row in the cloud whose files are served at base + name. */
    static CMusic cloudChant(String title, String base, String musicFile, String lrcFile) {
        CMusic m = new CMusic();
        m.setFirstTitle(title);
        // Each BmobFile gets the file name, an empty group and the full URL, so the download URL
        // is base + name.
        m.setZip(new BmobFile(musicFile, "", base + musicFile));
        if (lrcFile != null) {
            m.setLrc(new BmobFile(lrcFile, "", base + lrcFile));
        }
        // Every row starts at "5", the baseline the download tests compare cloud counts against.
        m.setDownloadCount("5");
        m.setMusicTime("03:00");
        m.save(new SaveListener<String>() {
            @Override
            public void done(String id, BmobException e) {
            }
        });
        return m;
    }

    /** An HTTP server on 127.0.0.1 that answers every path with "file " + path. */
    static HttpServer server() throws IOException {
        return server(ex -> {
            byte[] body = ("file " + ex.getRequestURI().getPath()).getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
    }

    static HttpServer server(HttpHandler handler) throws IOException {
        // Port 0 lets the system choose a free port, which base() reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        // A cached pool serves requests on separate threads, so a handler blocked in one request
        // does not hold up the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    static String base(HttpServer server) {
        // Ends with "/" so that base plus a file name forms the file's URL.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int drawableId(Drawable drawable) {
        // Returns the resource id the drawable was inflated from, which lets icons be compared
        // with R.drawable ids.
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** Lays the list out and returns the shown row whose view with textId reads text. */
    static View row(ListView list, int textId, String text) {
        // An exact 480x2000 measure and layout make the ListView create its child views; only rows
        // that fit in that height are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (text.equals(text(child, textId))) {
                return child;
            }
        }
        // fail always throws; the return exists only to satisfy the compiler.
        fail("no row " + text);
        return null;
    }

    /** The downloadCount of a cloud chant row. */
    static String cloudCount(String objectId) {
        // A one-element array lets the callback hand its result out of the anonymous class.
        String[] count = new String[1];
        new BmobQuery<CMusic>().getObject(objectId, new QueryListener<CMusic>() {
            @Override
            public void done(CMusic music, BmobException e) {
                count[0] = music.getDownloadCount();
            }
        });
        // The query answers on the main looper, which waitFor keeps running until the count is
        // set.
        waitFor("the cloud row", () -> count[0] != null);
        return count[0];
    }
}
