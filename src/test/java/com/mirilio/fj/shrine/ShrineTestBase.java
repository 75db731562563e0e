package com.mirilio.fj.shrine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirilio.fj.AppStart;
import com.mirilio.fj.FApplication;
import com.mirilio.fj.R;
import com.mirilio.fj.db.entry.CoinPayEntry;
import com.mirilio.fj.db.entry.GongYangEntry;
import com.mirilio.fj.db.entry.QiYuanEntry;
import com.mirilio.fj.gongyang.GongYangActivity;
import com.mirilio.fj.gongyang.GongYangBaseAdapter;
import com.mirilio.fj.user.SpecialUser;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobStore;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared set-up and small user actions for the shrine, prayer and prayer-wall tests. */
abstract class ShrineTestBase {
    FApplication app;

    @Before
    public void setUpShrine() {
        // The altar's halo and candles animate forever: frames then run only as the clock moves.
        ShadowChoreographer.setPaused(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        BmobStore.reset();
        FApplication.qiyuanCount = 0;
        FApplication.jiachiCount = 0;
        FApplication.confessionLike.clear();
        app = (FApplication) RuntimeEnvironment.getApplication();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the app's worker threads and the cloud callbacks they post run to the end. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            idle(100);
            Thread.sleep(20);
        }
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            sb.append('[').append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    private static View find(View view, String text) {
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView
                && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the shown button labelled text in the latest dialog. */
    static void clickInDialog(String text) {
        Dialog dialog = dialog();
        assertTrue(dialog.isShowing());
        View button = find(dialog.getWindow().getDecorView(), text);
        assertTrue("no button " + text + " in " + texts(dialog.getWindow().getDecorView()), button != null);
        button.performClick();
    }

    static String dialogTexts() {
        return texts(dialog().getWindow().getDecorView());
    }

    static int imageRes(View imageView) {
        return shadowOf(((ImageView) imageView).getDrawable()).getCreatedFromResId();
    }

    /** Opens the shrine with the intent the main grid uses. */
    GongYangActivity openShrine() throws Exception {
        GongYangActivity shrine = (GongYangActivity) AppStart.open(new Intent(app, GongYangActivity.class));
        idle(1000);
        return shrine;
    }

    static GongYangBaseAdapter page(Activity shrine, int index) {
        return (GongYangBaseAdapter) ((ViewPager) shrine.findViewById(R.id.viewpager)).getChildAt(index);
    }

    GongYangEntry altar(String foxiang) {
        GongYangEntry entry = new GongYangEntry();
        entry.foxiang = foxiang;
        app.dbManager.insertGongYangEntry(entry);
        return app.dbManager.getLastGongYangEntry();
    }

    /** Signs a user up through the sign-in service; the user stays signed in. */
    static SpecialUser signUp(String phone) {
        SpecialUser user = new SpecialUser();
        user.setUsername(phone);
        user.setPassword("secret");
        user.signUp(new SaveListener<SpecialUser>() {
            @Override
            public void done(SpecialUser u, BmobException e) {
            }
        });
        idle(10);
        return BmobUser.getCurrentUser(SpecialUser.class);
    }

    static void save(BmobObject row) {
        row.save(new SaveListener<String>() {
            @Override
            public void done(String s, BmobException e) {
            }
        });
        idle(10);
    }

    /** Every prayer row in the cloud table, oldest first. */
    static List<QiYuanEntry> prayers() {
        final List<QiYuanEntry> rows = new ArrayList<>();
        new BmobQuery<QiYuanEntry>().order("createdAt").findObjects(new FindListener<QiYuanEntry>() {
            @Override
            public void done(List<QiYuanEntry> list, BmobException e) {
                rows.addAll(list);
            }
        });
        idle(10);
        return rows;
    }

    static List<CoinPayEntry> coinPayments() {
        final List<CoinPayEntry> rows = new ArrayList<>();
        new BmobQuery<CoinPayEntry>().findObjects(new FindListener<CoinPayEntry>() {
            @Override
            public void done(List<CoinPayEntry> list, BmobException e) {
                rows.addAll(list);
            }
        });
        idle(10);
        return rows;
    }
}
