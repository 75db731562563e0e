/*
 * Tests of the scripture pack screen. Packs are CLection records saved through Bmob; only those
 * with isShow "1" are listed, and each one's zip URL points at a local HTTP server started per
 * test. A download tap runs the FileDownloader service, which is bound in setUp and unbound then
 * destroyed in tearDown. The zip is unpacked and its catalogue line imported as an FjEntry. Toasts
 * are the only sign that this chain has finished, so download() polls them; the cloud download
 * count, the row's button and the cover image are checked afterwards.
 */
package com.mirilio.fj.scripture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.mirilio.fj.AppStart;
import com.mirilio.fj.CategoryActivity;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.FileDownloadService;
import org.robolectric.android.controller.ServiceController;
import com.mirilio.fj.R;
import com.mirilio.fj.Ui;
import com.mirilio.fj.db.entry.FjEntry;
import com.mirilio.fj.download.CLection;
import com.mirilio.fj.download.DownloadActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import static org.junit.Assert.*;

/** Scripture packs: listed from the cloud, downloaded from their URL, unpacked and imported into the catalogue. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Controller for the downloader's service, so tearDown can destroy it after FileDownloader
     * unbinds.
     */
    private ServiceController<FileDownloadService.SeparateProcessService> downloadService;
    private HttpServer server;
    private String baseUrl;

    @Before
    public void setUp() throws Exception {
        Ui.reset();
        // The pack holds a single entry "data/fj.text" with one line of "::"-separated fields. The
        // import later yields the name "Pack Sutra", the category "原文" and a url ending in
        // "/data/pack/one.txt".
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("data/fj.text"));
            zip.write("Pack Sutra::someone::pack/one.txt::原文level".getBytes("UTF-8"));
            zip.closeEntry();
        }
        final byte[] body = bytes.toByteArray();
        // Port 0 lets the system choose a free port, and baseUrl is built from the port actually
        // bound. Only "/pack.zip" has a context, so any other path fails.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pack.zip", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        downloadService = Ui.bindDownloadService();
    }

    @After
    public void tearDown() {
        // The downloader unbinds before its service is destroyed; the server then stops with no
        // delay.
        FileDownloader.getImpl().unBindService();
        downloadService.destroy();
        server.stop(0);
    }

    /**
     * Saves a pack starting from download count "41", so one download should leave "42". The save
     * callback ignores its outcome, and callers go on at once.
     */
    private static CLection pack(String title, String isShow, String url) {
        CLection pack = new CLection();
        pack.setFirstTitle(title);
        pack.setDownloadCount("41");
        pack.setIsShow(isShow);
        pack.setZip(new BmobFile("pack.zip", "", url));
        pack.save(new SaveListener<String>() {
            @Override
            public void done(String objectId, BmobException e) {
            }
        });
        return pack;
    }

    /**
     * Opens the pack list the way a user does, through the grid tile, and checks the screen that
     * opened.
     */
    private static Activity openPacks() throws Exception {
        Activity category = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        Ui.tapTile(category, "经文下载");
        Activity packs = AppStart.open(AppStart.nextScreen());
        assertEquals(DownloadActivity.class, packs.getClass());
        return packs;
    }

    /** Taps a row's download button and waits for the download, the unpacking and the import to answer. */
    private static void download(Activity packs, int row, String until) throws Exception {
        ListView list = packs.findViewById(R.id.listview);
        list.getChildAt(row).findViewById(R.id.download).performClick();
        // Settles in 100 ms steps, at most 100 times, until the latest toast starts with until.
        // String.valueOf turns a missing toast into "null" so startsWith cannot throw; on a
        // timeout the loop simply ends and the caller's assertions decide.
        for (int i = 0; i < 100 && !String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(until); i++) {
            Ui.settle(100);
        }
    }

    @Test
    public void aDownloadedPackJoinsTheCatalogueAndIsMarkedDone() throws Exception {
        CLection shown = pack("Pack", "1", baseUrl + "/pack.zip");
        pack("Hidden pack", "0", baseUrl + "/pack.zip");
        Activity packs = openPacks();
        ListView list = packs.findViewById(R.id.listview);
        // Two packs are saved, but the one with isShow "0" is not listed.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Pack", ((TextView) list.getChildAt(0).findViewById(R.id.first_title)).getText().toString());

        download(packs, 0, "下载成功");
        assertEquals("下载成功,进入佛教经文中的原文目录末尾可查看", ShadowToast.getTextOfLatestToast());
        FjEntry imported = Scriptures.db().getFjEntryByName("Pack Sutra");
        assertEquals("原文", imported.categoryName);
        // The imported url ends with the path named in the zip's line, placed under "data/".
        assertTrue(imported.url.endsWith("/data/pack/one.txt"));

        // The row is looked up again after the download. Its button must read "已下载" and be
        // disabled, and the stored count must have gone from 41 to 42.
        Button button = ((ListView) packs.findViewById(R.id.listview)).getChildAt(0).findViewById(R.id.download);
        assertEquals("已下载", button.getText().toString());
        assertFalse(button.isEnabled());
        assertEquals("42", storedPack(shown.getObjectId()).getDownloadCount());
    }

    @Test
    public void aPackWithACoverShowsItAndOneWithoutKeepsThePlaceholder() throws Exception {
        // A real 30×20 PNG on disk; the pack's picture file points at its local path, so loading
        // the cover needs no server.
        File cover = File.createTempFile("cover", ".png");
        try (OutputStream out = new FileOutputStream(cover)) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CLection withCover = pack("With cover", "1", baseUrl + "/pack.zip");
        withCover.setPic(new BmobFile(cover.getName(), "", cover.getAbsolutePath()));
        withCover.setDescript("described");
        // The update callback ignores its outcome, like the save in pack().
        withCover.update(new UpdateListener() {
            @Override
            public void done(BmobException e) {
            }
        });
        pack("Without cover", "1", baseUrl + "/pack.zip");
        ListView list = openPacks().findViewById(R.id.listview);
        ImageView shown = null;
        ImageView placeholder = null;
        int bare = 0;
        // Rows are matched by title rather than by position. bare keeps the index of the pack
        // without a cover for the rebinding below.
        for (int i = 0; i < list.getChildCount(); i++) {
            String title = ((TextView) list.getChildAt(i).findViewById(R.id.first_title)).getText().toString();
            ImageView image = list.getChildAt(i).findViewById(R.id.imageview);
            if (title.equals("With cover")) {
                shown = image;
            } else {
                placeholder = image;
                bare = i;
            }
        }
        final ImageView coverView = shown;
        // The cover loads in the background, so the check waits for it before asserting.
        Ui.await(() -> Ui.showsPicture(coverView));
        assertTrue(Ui.showsPicture(coverView));
        assertFalse(Ui.showsPicture(placeholder));

        // the covered row, recycled for the pack without cover or description, shows neither
        View row = list.getAdapter().getView(bare, list.getChildAt(1 - bare), list);
        assertFalse(Ui.showsPicture(coverView));
        assertEquals("", ((TextView) row.findViewById(R.id.second_title)).getText().toString());
    }

    /**
     * Reads a pack back from Bmob by objectId. The anonymous callback can only write into a
     * one-element array, and the settle gives it time to run before found[0] is returned.
     */
    private static CLection storedPack(String objectId) throws InterruptedException {
        final CLection[] found = new CLection[1];
        BmobQuery<CLection> query = new BmobQuery<>();
        query.addWhereEqualTo("objectId", objectId);
        query.findObjects(new FindListener<CLection>() {
            @Override
            public void done(List<CLection> list, BmobException e) {
                found[0] = list.get(0);
            }
        });
        Ui.settle(100);
        return found[0];
    }

    @Test
    public void aFailedDownloadSaysSoAndImportsNothing() throws Exception {
        // "/missing.zip" has no handler on the server, so the download fails, a "下载失败" toast
        // appears and no entry is imported.
        pack("Pack", "1", baseUrl + "/missing.zip");
        Activity packs = openPacks();
        download(packs, 0, "下载失败");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("下载失败"));
        assertNull(Scriptures.db().getFjEntryByName("Pack Sutra"));
    }

    @Test
    public void withoutNetworkThePacksSaySo() throws Exception {
        pack("Pack", "1", baseUrl + "/pack.zip");
        Activity category = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        // The network is cut after the grid exists, so the tile tap only shows a toast. The pack
        // screen, built directly, shows its own toast and switches its flipper to child 1.
        Ui.offline();
        Ui.tapTile(category, "经文下载");
        assertEquals("当前网络不可用,请检查网络设置", ShadowToast.getTextOfLatestToast());

        Activity packs = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        Ui.settle(100);
        assertEquals("请检查网络!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((ViewFlipper) packs.findViewById(R.id.viewFlipper)).getDisplayedChild());
    }
}
