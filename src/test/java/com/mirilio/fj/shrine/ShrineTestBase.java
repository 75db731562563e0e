/*
 * Base class for the shrine, prayer and prayer-wall tests. Before each test it pauses frame
 * callbacks, fakes media playback, and resets the cloud store and FApplication's static counters,
 * so no test sees another's data. It also provides helpers to open the shrine, reach a page, seed
 * an altar row, read drawables, and read cloud rows back synchronously by idling until the query's
 * callback has run.
 */
package com.mirilio.fj.shrine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.mirilio.fj.AppStart;
import com.mirilio.fj.FApplication;
import com.mirilio.fj.R;
import com.mirilio.fj.Ui;
import com.mirilio.fj.db.entry.CoinPayEntry;
import com.mirilio.fj.db.entry.GongYangEntry;
import com.mirilio.fj.db.entry.QiYuanEntry;
import com.mirilio.fj.gongyang.GongYangActivity;
import com.mirilio.fj.gongyang.GongYangBaseAdapter;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobStore;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

import static org.robolectric.Shadows.shadowOf;

/** Shared set-up and small user actions for the shrine, prayer and prayer-wall tests. */
abstract class ShrineTestBase {
    /**
     * Set before every test; the tests read and seed the database and preferences through it.
     */
    FApplication app;

    @Before
    public void setUpShrine() {
        // The altar's halo and candles animate forever: frames then run only as the clock moves.
        ShadowChoreographer.setPaused(true);
        // Every media source is given a 1000 ms length and no preparation delay, so the shrine's
        // music can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        BmobStore.reset();
        // Static counters outlive a test, so blessing and prayer counts are zeroed to keep earlier
        // tests from hitting daily limits.
        FApplication.qiyuanCount = 0;
        FApplication.jiachiCount = 0;
        FApplication.confessionLike.clear();
        app = (FApplication) RuntimeEnvironment.getApplication();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static int imageRes(View imageView) {
        // Compares drawables by the resource they were created from, since drawable objects
        // themselves are not equal.
        return shadowOf(((ImageView) imageView).getDrawable()).getCreatedFromResId();
    }

    /** Opens the shrine with the intent the main grid uses. */
    GongYangActivity openShrine() throws Exception {
        GongYangActivity shrine = (GongYangActivity) AppStart.open(new Intent(app, GongYangActivity.class));
        Ui.idle(1000);
        return shrine;
    }

    static GongYangBaseAdapter page(Activity shrine, int index) {
        // Returns the pager's child view at that index, which is the page itself.
        return (GongYangBaseAdapter) ((ViewPager) shrine.findViewById(R.id.viewpager)).getChildAt(index);
    }

    GongYangEntry altar(String foxiang) {
        GongYangEntry entry = new GongYangEntry();
        entry.foxiang = foxiang;
        app.dbManager.insertGongYangEntry(entry);
        // The row is read back after inserting, so the caller holds the stored row to change and
        // update.
        return app.dbManager.getLastGongYangEntry();
    }

    /** Every prayer row in the cloud table, oldest first. */
    static List<QiYuanEntry> prayers() {
        final List<QiYuanEntry> rows = new ArrayList<>();
        new BmobQuery<QiYuanEntry>().order("createdAt").findObjects(new FindListener<QiYuanEntry>() {
            @Override
            public void done(List<QiYuanEntry> list, BmobException e) {
                // The list is filled only when the query answers, so it is empty until the idle
                // below.
                rows.addAll(list);
            }
        });
        // Idling runs the pending query callback before the list is returned; the oldest-first
        // order comes from sorting on createdAt.
        Ui.idle(10);
        return rows;
    }

    static List<CoinPayEntry> coinPayments() {
        final List<CoinPayEntry> rows = new ArrayList<>();
        // No order is asked for, so callers check only the count or a single row.
        new BmobQuery<CoinPayEntry>().findObjects(new FindListener<CoinPayEntry>() {
            @Override
            public void done(List<CoinPayEntry> list, BmobException e) {
                rows.addAll(list);
            }
        });
        Ui.idle(10);
        return rows;
    }
}
