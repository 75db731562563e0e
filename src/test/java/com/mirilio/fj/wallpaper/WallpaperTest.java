/*
 * Runs the wallpaper list and the set-as-wallpaper screen end to end under Robolectric, with every
 * row kept in BmobStore's in-memory tables. setUp writes one 40x60 PNG, and every seeded
 * MyWallpaper points at it through a file URL. A 40-pixel width later therefore proves the real
 * picture reached the screen or the device wallpaper. Store callbacks are posted to the main
 * looper and some loading runs on other threads, so the helpers advance the looper and poll with
 * idleUntil instead of asserting at once. The list tests cover pages of 20, load more and pull to
 * refresh; the image tests cover the coin dialog, payment and the stored counters.
 */
package com.mirilio.fj.wallpaper;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mirilio.fj.AppStart;
import com.mirilio.fj.CategoryActivity;
import com.mirilio.fj.FApplication;
import com.mirilio.fj.PayActivity;
import com.mirilio.fj.R;
import com.mirilio.fj.db.entry.CategoryEntry;
import com.mirilio.fj.db.entry.CoinPayEntry;
import com.mirilio.fj.utils.PreferenceUtil;
import com.mirilio.fj.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobStore;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The wallpaper jobs: the waterfall list (WallpaperActivity) and setting one (WallPaperImageActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
    private Context app;
    private File png;

    @Before
    public void setUp() throws Exception {
        // Empties all tables so only this test's wallpapers exist. Several tests read
        // storedWallpapers().get(0) as the single row.
        BmobStore.reset();
        app = RuntimeEnvironment.getApplication();
        // Native graphics mode, set on the class, is what lets compress write a real PNG here that
        // decodes back to 40x60.
        png = new File(app.getCacheDir(), "wallpaper.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xFFC08040);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // ---- helpers ----

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Each of up to 100 rounds advances the main looper's clock by 100 ms and runs what became
        // due. It then sleeps 20 ms of real time for work on other threads. After about 10 s of
        // looper time the test fails.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("the app did not get there");
    }

    /**
     * Saves the row at once: BmobStore writes during save and sets the object id on w. The idle
     * only runs the posted callback.
     */
    private MyWallpaper wallpaper(String title, int coin, String recommand) {
        MyWallpaper w = new MyWallpaper();
        w.setTitle(title);
        w.setCoin(coin);
        w.setRecommand(recommand);
        w.setWidth(40);
        w.setHeight(60);
        w.setImageThumbnai(new BmobFile(png.getName(), "", "file://" + png.getAbsolutePath()));
        w.save(new SaveListener<String>() {
            @Override
            public void done(String s, BmobException e) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return w;
    }

    private void wallpapers(int n) {
        for (int i = 0; i < n; i++) {
            // Free rows titled w0, w1 and so on, with recommand "0", so only a row saved with "1"
            // is expected at the top.
            wallpaper("w" + i, 0, "0");
        }
    }

    private static List<MyWallpaper> storedWallpapers() {
        final List<MyWallpaper> rows = new ArrayList<>();
        // The limit is raised to 500 because a query without setLimit returns at most 10 rows.
        new BmobQuery<MyWallpaper>().setLimit(500).findObjects(new FindListener<MyWallpaper>() {
            @Override
            public void done(List<MyWallpaper> list, BmobException e) {
                rows.addAll(list);
            }
        });
        // findObjects delivers through the main looper, so rows stays empty until this idle.
        shadowOf(Looper.getMainLooper()).idle();
        return rows;
    }

    private static boolean clickText(View view, String text) {
        // Depth-first search for the first shown TextView whose text matches exactly. Buttons are
        // TextViews, so dialog buttons are found too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            // performClick returns true only when a click listener ran. A matching label without a
            // listener therefore lets the search go on to later siblings.
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps the button of the dialog the app shows last. */
    private static void dialogButton(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if the app has opened no dialog or has already closed it.
        assertTrue(dialog.isShowing());
        assertTrue(clickText(dialog.getWindow().getDecorView(), text));
        // Runs what the click posted, such as store callbacks, before the test looks at the
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogTexts() {
        StringBuilder texts = new StringBuilder();
        // Joins every text of the latest dialog with '|', so a test can look for a message with
        // contains.
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Taps the wallpaper cell of the main grid; returns the screen it starts (null: none). */
    private static Intent tapWallpapersInGrid() {
        // Builds and resumes the main grid. The wallpaper cell is found by its category name
        // rather than by a fixed position.
        CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        GridView grid = category.findViewById(R.id.gridview);
        int position = 0;
        while (!"佛像馆".equals(((CategoryEntry) grid.getAdapter().getItem(position)).categoryName)) {
            position++;
        }
        grid.performItemClick(null, position, position);
        // This is null when the tap started nothing, as in the offline test.
        return shadowOf(category).getNextStartedActivity();
    }

    private WallpaperActivity openList() {
        // Carries the same title extra the grid puts on its intent; the list shows it as its
        // heading.
        Intent intent = new Intent(app, WallpaperActivity.class).putExtra("title", "佛像馆");
        return Robolectric.buildActivity(WallpaperActivity.class, intent).setup().get();
    }

    private static int rows(WallpaperActivity list) {
        // The list has header and footer rows, so its adapter is a HeaderViewListAdapter. The
        // wrapped adapter counts wallpapers only.
        return ((HeaderViewListAdapter) ((ListView) list.findViewById(R.id.list)).getAdapter()).getWrappedAdapter().getCount();
    }

    private static View footer(WallpaperActivity list) {
        ListView listView = list.findViewById(R.id.list);
        // The footer is the last row of the full adapter. Its first child is the load-more view
        // whose visibility the tests check.
        ViewGroup row = (ViewGroup) listView.getAdapter().getView(listView.getAdapter().getCount() - 1, null, listView);
        return row.getChildAt(0);
    }

    private static String title(WallpaperActivity list, int item) {
        // item indexes the wrapped adapter, so 0 is the first wallpaper, not the header.
        return ((MyWallpaper) ((HeaderViewListAdapter) ((ListView) list.findViewById(R.id.list)).getAdapter())
                .getWrappedAdapter().getItem(item)).getTitle();
    }

    private WallPaperImageActivity openImage(MyWallpaper w) {
        // The wallpaper travels as a Serializable extra. Changes made to w afterwards do not reach
        // the screen.
        Intent intent = new Intent(app, WallPaperImageActivity.class).putExtra("myWallpaper", w);
        return Robolectric.buildActivity(WallPaperImageActivity.class, intent).setup().get();
    }

    /** Glide hands the decoded 40x60 test image to the PhotoView. */
    private static void waitForImage(final WallPaperImageActivity image) throws InterruptedException {
        idleUntil(() -> {
            // A placeholder is not a 40-pixel-wide bitmap, so the wait ends only once the test
            // picture is shown.
            Drawable d = ((android.widget.ImageView) image.findViewById(R.id.iv_photo)).getDrawable();
            return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 40;
        });
    }

    private static Bitmap deviceWallpaper() {
        // Null while the app has set no system wallpaper.
        return shadowOf(WallpaperManager.getInstance(RuntimeEnvironment.getApplication())).getBitmap(WallpaperManager.FLAG_SYSTEM);
    }

    private PreferenceUtil prefs() {
        return ((FApplication) app).preferenceUtil;
    }

    private void pull(View list, float from, float to) {
        // Sends down, two moves and up at x=100, 50 ms apart. From 100 to 600 the finger passes
        // y=350 and ends 500 pixels lower.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, (from + to) / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, to, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, to, 0));
    }

    // ---- the list ----

    @Test
    public void gridOpensTheListAndATapOpensTheImage() throws Exception {
        // 25 plain rows and one recommended row, 26 in all: more than one page.
        wallpapers(25);
        wallpaper("new", 0, "1");
        Intent intent = tapWallpapersInGrid();
        assertEquals(WallpaperActivity.class.getName(), intent.getComponent().getClassName());

        final WallpaperActivity list = Robolectric.buildActivity(WallpaperActivity.class, intent).setup().get();
        assertEquals("佛像馆", ((TextView) list.findViewById(R.id.titleText)).getText().toString());
        idleUntil(() -> rows(list) > 0);
        // A first page holds 20 rows, and the recommended row is on top even though it was saved
        // last.
        assertEquals(20, rows(list));
        assertEquals("new", title(list, 0));   // recommended first
        AppStart.show(list);

        ListView listView = list.findViewById(R.id.list);
        listView.performItemClick(null, 1, 0);  // the header row is position 0
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(WallPaperImageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("new", ((MyWallpaper) open.getSerializableExtra("myWallpaper")).getTitle());
        shadowOf(Looper.getMainLooper()).idle();
        for (MyWallpaper w : storedWallpapers()) {
            // Opening the image is expected to add one browse to that row and to no other.
            assertEquals(w.getTitle(), "new".equals(w.getTitle()) ? 1 : 0, w.getBrowseCount());
        }
    }

    @Test
    public void loadMoreThenPullToRefresh() throws Exception {
        wallpapers(25);
        final WallpaperActivity list = openList();
        idleUntil(() -> rows(list) > 0);
        assertEquals(20, rows(list));
        View more = footer(list);
        assertEquals(View.VISIBLE, more.getVisibility());

        // Asks for the rows after the first 20.
        more.performClick();   // load more: the next page
        idleUntil(() -> rows(list) > 20);
        // Five more rows arrive, 25 in all.
        assertEquals(25, rows(list));
        assertEquals(View.GONE, more.getVisibility());   // a short page ends loading more

        // With 26 rows now stored, a refresh has to start again from a single page.
        wallpaper("new", 0, "1");
        pull(list.findViewById(R.id.list), 100, 600);   // pull down and let go
        // The count drops from 25 to 20 because a refresh replaces the list with the first page
        // instead of adding to it.
        idleUntil(() -> rows(list) == 20);
        assertEquals("new", title(list, 0));
        // The refreshed page was full again, so the footer returns.
        assertEquals(View.VISIBLE, more.getVisibility());
    }

    @Test
    public void lastFullPageThenNoMoreData() throws Exception {
        // Exactly one full page: the footer still shows, since a full page does not reveal that
        // nothing follows.
        wallpapers(20);
        final WallpaperActivity list = openList();
        idleUntil(() -> rows(list) > 0);
        View more = footer(list);
        // The next page is empty. That hides the footer, keeps the 20 rows and brings the
        // no-more-data toast.
        more.performClick();
        idleUntil(() -> more.getVisibility() == View.GONE);
        assertEquals(20, rows(list));
        assertEquals("暂时没有更多数据了!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutNetworkNothingLoads() throws Exception {
        wallpapers(3);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network for the rest of the test.
        shadowOf(cm).setActiveNetworkInfo(null);

        // The grid is expected to start nothing and only toast that the network is unavailable.
        assertNull(tapWallpapersInGrid());
        assertEquals(app.getString(R.string.network_isnot_available), ShadowToast.getTextOfLatestToast());

        // Opening the list directly still runs the query. The test waits for its failure toast and
        // expects no rows.
        final WallpaperActivity list = openList();
        idleUntil(() -> "请求数据失败!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, rows(list));
    }

    // ---- set as wallpaper ----

    @Test
    public void enoughCoinsSetTheWallpaperAndPay() throws Exception {
        // The wallpaper costs 100 coins, and the user is about to hold 500.
        MyWallpaper w = wallpaper("paid", 100, "0");
        prefs().setCoin(Utils.Encode("500"), false);    // as the app stores coins after a paid donation
        WallPaperImageActivity image = openImage(w);
        waitForImage(image);
        AppStart.show(image);

        image.findViewById(R.id.setWallPaper).performClick();
        // The confirm dialog is expected to show the current balance.
        assertTrue(dialogTexts().contains("您当前功德值:500"));
        dialogButton(app.getString(R.string.confirm));

        Bitmap set = deviceWallpaper();
        assertNotNull(set);
        assertEquals(40, set.getWidth());
        assertEquals("设置壁纸成功!", ShadowToast.getTextOfLatestToast());
        // 500 minus the price of 100, stored encoded again.
        assertEquals("400", Utils.Decode(prefs().getCoin()));
        // The only row's setWallpaperCount goes from 0 to 1.
        assertEquals(1, storedWallpapers().get(0).getSetWallpaperCount());
        final List<CoinPayEntry> pays = new ArrayList<>();
        // Pay records are read with the default limit of 10, which is enough for the single record
        // expected.
        new BmobQuery<CoinPayEntry>().findObjects(new FindListener<CoinPayEntry>() {
            @Override
            public void done(List<CoinPayEntry> list, BmobException e) {
                pays.addAll(list);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pays.size());
        assertEquals(Integer.valueOf(100), pays.get(0).getCoinPay());
        // The amount paid and the pay type the app records for a wallpaper.
        assertEquals("4", pays.get(0).getPayType());
        assertTrue(image.isFinishing());
    }

    @Test
    public void tooFewCoinsOfferTheDonationChoice() throws Exception {
        MyWallpaper w = wallpaper("paid", 100, "0");
        // Only 50 coins against a price of 100.
        prefs().setCoin(Utils.Encode("50"), false);
        WallPaperImageActivity image = openImage(w);
        waitForImage(image);

        image.findViewById(R.id.setWallPaper).performClick();
        assertTrue(dialogTexts().contains(app.getString(R.string.wallpaper_pay_unless_tip, 100)));
        dialogButton(app.getString(R.string.confirm));
        // Confirming with too few coins opens the donation pop-up, menuWindow, instead of setting
        // the wallpaper.
        assertTrue(image.menuWindow.isShowing());
        image.menuWindow.getContentView().findViewById(R.id.btn_donation).performClick();

        Intent pay = shadowOf(image).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("pay_wallpaper", pay.getStringExtra("payType"));
        // The donation screen is asked for a price of 20, a different figure from the wallpaper's
        // 100 coins.
        assertEquals("20", pay.getStringExtra("price"));
        // Nothing is set, paid or counted on this path.
        assertNull(deviceWallpaper());
        assertEquals("50", Utils.Decode(prefs().getCoin()));
        assertEquals(0, storedWallpapers().get(0).getSetWallpaperCount());
    }

    @Test
    public void freeWallpaperAsksFirstAndCostsNothing() throws Exception {
        // Price 0, yet the app is still expected to ask before setting.
        MyWallpaper w = wallpaper("free", 0, "0");
        WallPaperImageActivity image = openImage(w);
        waitForImage(image);

        image.findViewById(R.id.setWallPaper).performClick();
        assertTrue(dialogTexts().contains(app.getString(R.string.wallpaper_set_tip)));
        // Cancel leaves the device wallpaper unset; the second tap then confirms.
        dialogButton(app.getString(R.string.cancel));
        assertNull(deviceWallpaper());

        image.findViewById(R.id.setWallPaper).performClick();
        dialogButton(app.getString(R.string.confirm));
        assertNotNull(deviceWallpaper());
        // No coins pref is written for a free wallpaper, so it stays empty.
        assertEquals("", prefs().getCoin());
        assertEquals(1, storedWallpapers().get(0).getSetWallpaperCount());
    }

    @Test
    public void noImageNoWallpaper() throws Exception {
        MyWallpaper missing = wallpaper("missing", 0, "0");
        // Changes only the local object handed to the screen, while the stored row still points at
        // the real PNG. The file named here does not exist, so loading it fails.
        missing.setImageThumbnai(new BmobFile("gone.png", "", "file://" + new File(app.getCacheDir(), "gone.png")));
        WallPaperImageActivity image = openImage(missing);
        // Lets the failed image load run before the tap.
        shadowOf(Looper.getMainLooper()).idle();
        image.findViewById(R.id.setWallPaper).performClick();
        dialogButton(app.getString(R.string.confirm));
        assertEquals("图片下载失败,无法设置手机壁纸!", ShadowToast.getTextOfLatestToast());
        assertNull(deviceWallpaper());

        MyWallpaper none = wallpaper("none", 0, "0");
        // With no image file at all, the screen is expected to give up as soon as it opens.
        none.setImageThumbnai(null);
        image = openImage(none);
        assertEquals("图片下载失败!", ShadowToast.getTextOfLatestToast());
        assertTrue(image.isFinishing());
    }
}
