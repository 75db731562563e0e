/*
 * Drives the start-up screen, LogoActivity, under Robolectric and checks where it sends the user
 * and what it leaves behind in the preferences, the local database and the server rows. Each test
 * seeds cover rows in BmobStore's in-memory tables and values in the PreferenceUtil that
 * FApplication holds. It then starts the screen and reads the activity that follows, the stored
 * prefs or the rows. setUp has to run first so that no row from another test can be picked as the
 * cover. The cases are a first-run import, a cached cover picture, a returning user tapping the
 * cover, version upgrades and no network.
 */
package com.mirilio.fj.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirilio.fj.CategoryActivity;
import com.mirilio.fj.FApplication;
import com.mirilio.fj.LogoActivity;
import com.mirilio.fj.R;
import com.mirilio.fj.Ui;
import com.mirilio.fj.db.DBManager;
import com.mirilio.fj.db.entry.Ccover;
import com.mirilio.fj.db.entry.FjEntry;
import com.mirilio.fj.push.WebviewActivity;
import com.mirilio.fj.utils.Constant;
import com.mirilio.fj.utils.PreferenceUtil;
import com.mirilio.fj.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobStore;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;
import cn.smssdk.gui.LoginActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    /**
     * This is the same PreferenceUtil object the app reads, so a value set here is what
     * LogoActivity sees on start.
     */
    private PreferenceUtil prefs;

    @Before
    public void setUp() {
        // Clears every table and the current user, so a cover saved by an earlier test cannot win
        // the cover choice in this one.
        BmobStore.reset();
        prefs = FApplication.getInstance().preferenceUtil;
    }

    private static Ccover cover(String title, String clickUrl, int priority) {
        Ccover c = new Ccover();
        c.setCoverTitle(title);
        c.setCoverClickUrl(clickUrl);
        c.setPriority(priority);
        c.setIsReward("1");
        c.setImage(new BmobFile("cover.png", "", "file:///covers/" + title + ".png"));
        return c;
    }

    @Test
    public void firstRunImportsTheCatalogueReadsTheCoverAndOpensLogin() throws Exception {
        // Two covers with priorities 1 and 5. The assertions below expect the priority-5 row,
        // "new", to supply the click URL, title and image in the prefs.
        Ui.save(cover("old", "http://127.0.0.1/old", 1));
        Ui.save(cover("new", "http://127.0.0.1/new", 5));

        Activity logo = Ui.start(LogoActivity.class);
        assertEquals("当前版本:" + Utils.getAppVersionName(logo), ((TextView) logo.findViewById(R.id.version)).getText().toString());

        Activity login = Ui.next();
        assertEquals(LoginActivity.class, login.getClass());
        // A first run is expected to import the bundled catalogue: two categories, four entries in
        // the first one, and the current version recorded.
        assertEquals(Arrays.asList("原文", "其它"), new DBManager(logo).getAllFjCategory());
        assertEquals(4, new DBManager(logo).getFjByCategoryName("原文").size());
        assertEquals(Utils.getAppVersionName(logo), prefs.getLastVersion());
        assertEquals("http://127.0.0.1/new", prefs.getCoverClickUrl());
        assertEquals("new", prefs.getCoverTitle());
        assertEquals("file:///covers/new.png", prefs.getCoverImageUrl());
    }

    @Test
    public void theCoverImageNamedInThePrefsIsShownAndKept() throws Exception {
        Activity plain = Ui.start(LogoActivity.class);
        ImageView cover = plain.findViewById(R.id.cover_img);
        // With no image URL in the prefs, the cover shows the bundled bg1 drawable.
        assertEquals(R.drawable.bg1, shadowOf(cover.getDrawable()).getCreatedFromResId());

        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cover.png");
        // The picture is 40x60, so the size checked at the end proves the screen shows this file
        // and not bg1.
        Bitmap red = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String url = Uri.fromFile(picture).toString();
        prefs.setCoverImageUrl(url);
        Activity logo = Ui.start(LogoActivity.class);
        // The screen is expected to keep a copy under Constant.IMG_PATH, named after the Base64
        // form of the URL.
        File kept = new File(Constant.IMG_PATH + Utils.Base64Encode(url));
        // Waits up to 100 rounds of 20 ms, about 2 s of real time, because the copy is written off
        // the main thread. If the file never appears, the assertion after the loop fails.
        for (int i = 0; i < 100 && !kept.exists(); i++) {
            Thread.sleep(20);
            Ui.idle();
        }
        assertTrue(kept.exists());
        Bitmap shown = ((BitmapDrawable) ((ImageView) logo.findViewById(R.id.cover_img)).getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(60, shown.getHeight());
    }

    @Test
    public void returningUserGoesToTheGridAndATapOnTheCoverOpensItsPage() throws Exception {
        Ccover row = Ui.save(cover("封面", "http://127.0.0.1/page", 1));
        // Register already shown, last version equal to the current one and a click URL set: these
        // are the prefs of a user who has run this version before.
        prefs.setIsShowRegister(true);
        prefs.setLastVersion(Utils.getAppVersionName(RuntimeEnvironment.getApplication()));
        prefs.setCoverClickUrl("http://127.0.0.1/page");
        prefs.setCoverTitle("封面");
        prefs.setCoverIsReward("1");
        // The object id is what lets the app find the server row on which to count the tap.
        prefs.setCoverObjectId(row.getObjectId());

        Activity logo = Ui.start(LogoActivity.class);
        assertEquals(View.VISIBLE, logo.findViewById(R.id.cover_click).getVisibility());
        logo.findViewById(R.id.cover_click).performClick();
        Intent page = Ui.nextIntent();
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://127.0.0.1/page", page.getStringExtra("url"));
        assertEquals("封面", page.getStringExtra("title"));
        assertEquals("1", page.getStringExtra("isReward"));
        assertTrue(logo.isFinishing());
        // One tap is expected to bring the row's click counter on the server to 2.
        assertEquals(2, clicksOf(row));

        // With an empty click URL the tappable area is hidden, and the grid, CategoryActivity,
        // follows instead.
        prefs.setCoverClickUrl("");
        Activity again = Ui.start(LogoActivity.class);
        assertEquals(View.GONE, again.findViewById(R.id.cover_click).getVisibility());
        assertEquals(CategoryActivity.class, Ui.next().getClass());
    }

    /** The cover's click counter on the server, once the app's background update has landed. */
    private static int clicksOf(Ccover row) throws InterruptedException {
        // Re-reads the row up to 50 times, 20 ms apart, and stops at the first nonzero count. A
        // null counter reads as 0, so the result stays 0 if no update lands within about 1 s.
        final int[] clicks = new int[1];
        for (int i = 0; i < 50 && clicks[0] == 0; i++) {
            Thread.sleep(20);
            // getObject posts its callback to the main looper instead of running it, so clicks[0]
            // is still unchanged when getObject returns.
            new BmobQuery<Ccover>().getObject(row.getObjectId(), new QueryListener<Ccover>() {
                @Override
                public void done(Ccover c, BmobException e) {
                    clicks[0] = c.getClickCount() == null ? 0 : c.getClickCount();
                }
            });
            Ui.idle();
        }
        return clicks[0];
    }

    /**
     * An entry in the collection category, standing for data the user saved.
     */
    private static FjEntry collected(String name) {
        FjEntry e = new FjEntry();
        e.name = name;
        e.url = name + ".txt";
        e.categoryName = "收藏";
        e.isCollection = "1";
        return e;
    }

    @Test
    public void aNewVersionRebuildsTheCatalogueButTheListedUpgradesKeepTheirData() throws Exception {
        prefs.setIsShowRegister(true);
        // The collected entry is stored before start-up so the test can see whether the upgrade
        // wipes it.
        new DBManager(RuntimeEnvironment.getApplication()).insertFjList(Arrays.asList(collected("mine")));
        // An upgrade from this version is expected to keep the database. Afterwards only the
        // collection category exists and no catalogue is imported, yet the recorded version still
        // moves to the current one.
        prefs.setLastVersion("7.0.7");
        Ui.start(LogoActivity.class);
        Ui.next();
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList("收藏"), db.getAllFjCategory());
        assertEquals(Utils.getAppVersionName(RuntimeEnvironment.getApplication()), prefs.getLastVersion());

        // From 3.0 the catalogue is rebuilt: the two bundled categories return and the collected
        // entry is gone.
        prefs.setLastVersion("3.0");
        Ui.start(LogoActivity.class);
        Ui.next();
        db = new DBManager(RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList("原文", "其它"), db.getAllFjCategory());
        assertTrue(db.getFjListByCollection().isEmpty());
    }

    @Test
    public void withoutNetworkTheCoverRowsAreNotRead() throws Exception {
        Ui.save(cover("t", "http://127.0.0.1/page", 1));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the app is expected to skip the cover query, leave both cover
        // prefs empty and still go on to login.
        shadowOf(cm).setActiveNetworkInfo(null);
        Ui.start(LogoActivity.class);
        assertEquals(LoginActivity.class, Ui.next().getClass());
        assertEquals("", prefs.getCoverClickUrl());
        assertEquals("", prefs.getCoverImageUrl());
    }
}
