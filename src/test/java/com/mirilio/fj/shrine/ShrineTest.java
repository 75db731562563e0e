/*
 * Robolectric tests for the shrine screen, run from start to finish: its pager of altar pages,
 * inviting a figure through FoxiangActivity, placing offerings from a slot's item strip, clearing
 * offerings a day old, candle and bowing animations, hiding the buttons by tapping, the music
 * toggle, and the main grid's expiry prompt. Altar state lives in the local database behind
 * app.dbManager. Tests seed a row with altar(), open the shrine, take page 0 with page(), and then
 * check drawables by their resource id through imageRes and read the row back. Ui.idle between
 * steps lets queued work and animations advance on Robolectric's clock.
 */
package com.mirilio.fj.shrine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.mirilio.fj.AppStart;
import com.mirilio.fj.CategoryActivity;
import com.mirilio.fj.R;
import com.mirilio.fj.Ui;
import com.mirilio.fj.db.entry.GongYangEntry;
import com.mirilio.fj.gongyang.FoxiangActivity;
import com.mirilio.fj.gongyang.GongYangActivity;
import com.mirilio.fj.gongyang.GongYangBaseAdapter;
import com.mirilio.fj.gongyang.GongYangConstant;
import com.mirilio.fj.gongyang.MyViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shrine: figures, offerings and their expiry, candles, bowing, music, and the button toggle. */
@RunWith(RobolectricTestRunner.class)
public class ShrineTest extends ShrineTestBase {
    /**
     * Milliseconds in a day, used to back-date offering start times.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** Picks item index of the strip a slot opens and confirms "use". */
    private static void offer(GongYangBaseAdapter page, int slot, int index) {
        // Every click in these tests waits first.
        Ui.idle(1000);
        page.findViewById(slot).performClick();
        ViewGroup strip = page.findViewById(R.id.labelLayout);
        ((ViewGroup) strip.getChildAt(2 * index)).getChildAt(0).performClick();
        Ui.press("使用");
        // Using an item empties the strip, which closes it.
        assertEquals(0, strip.getChildCount());
    }

    @Test
    public void shrineFromMainGridInvitesAFigureAndTakesOfferings() throws Exception {
        Activity category = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        Ui.idle(1000);
        ((GridView) category.findViewById(R.id.gridview)).performItemClick(null, 2, 2); // 我的佛堂
        // The grid's click only records the next screen, so AppStart opens it.
        GongYangActivity shrine = (GongYangActivity) AppStart.open(AppStart.nextScreen());
        Ui.idle(1000);
        // The shrine pager holds five pages.
        assertEquals(5, ((ViewPager) shrine.findViewById(R.id.viewpager)).getAdapter().getCount());
        GongYangBaseAdapter page = page(shrine, 0);

        Ui.idle(1000);
        page.findViewById(R.id.xiuxing_foxiang).performClick();
        // The figure picker is started for a result; its intent is kept so that result can be
        // delivered back below.
        Intent pick = shadowOf(shrine).getNextStartedActivityForResult().intent;
        Activity figures = Robolectric.buildActivity(FoxiangActivity.class, pick).setup().get();
        ViewPager figurePages = figures.findViewById(R.id.viewPager);
        figurePages.setCurrentItem(1);
        Ui.idle(1000);
        // The second figure's text is used to find its page, because the pager's child order need
        // not follow item order.
        String second = figures.getResources().getStringArray(R.array.xiuxing_lifo_content)[1];
        for (int i = 0; i < figurePages.getChildCount(); i++) {
            if (Ui.texts(figurePages.getChildAt(i)).contains(second)) {
                figurePages.getChildAt(i).findViewById(R.id.confirm).performClick();
            }
        }
        // Confirming finishes the picker.
        assertTrue(figures.isFinishing());
        // Separately built activities don't pass results to each other, so the picker's result is
        // handed to the shrine by hand.
        shadowOf(shrine).receiveResult(pick, shadowOf(figures).getResultCode(), shadowOf(figures).getResultIntent());
        // The figure is stored by its name from the figure-name table, index 1.
        assertEquals(GongYangConstant.type_foxiang_name[1], app.dbManager.getAllGongYangEntry().get(0).foxiang);
        assertEquals(R.drawable.xiuxing_foxiang_anituofo, imageRes(page.findViewById(R.id.xiuxing_foxiang)));

        offer(page, R.id.xiuxing_huaping_1, 5);
        offer(page, R.id.xiuxing_xiang, 0);
        // Offering incense opens a dedication dialog, answered with the silent option.
        assertTrue(Ui.dialogText().contains("回向给朋友"));
        Ui.press("默默回向");
        offer(page, R.id.xiuxing_fruit_panzi_2, 1);
        offer(page, R.id.xiuxing_cup, 2);

        GongYangEntry row = app.dbManager.getAllGongYangEntry().get(0);
        assertEquals(GongYangConstant.type_huaping_name[5], row.huaping);
        assertEquals(GongYangConstant.type_xiang_name[0], row.xiang);
        assertEquals(GongYangConstant.type_fruit_name[1], row.fruit);
        assertEquals(GongYangConstant.type_cup_name[2], row.cup);
        // Vase, incense and fruit get start times when placed; the cup's is not checked.
        assertFalse(TextUtils.isEmpty(row.huaping_startTime) || TextUtils.isEmpty(row.xiang_startTime)
                || TextUtils.isEmpty(row.fruit_startTime));
        // The vase chosen from slot huaping_1 is drawn on huaping_2, and the fruit from panzi_2 on
        // panzi_1.
        assertEquals(R.drawable.xiuxing_huaping_hehua, imageRes(page.findViewById(R.id.xiuxing_huaping_2)));
        assertEquals(R.drawable.xiuxing_xiang_pingan, imageRes(page.findViewById(R.id.xiuxing_xiang)));
        assertEquals(R.drawable.xiuxing_fruit_apple, imageRes(page.findViewById(R.id.xiuxing_fruit_panzi_1)));
        assertEquals(GongYangConstant.cupTypeShow[2], imageRes(page.findViewById(R.id.xiuxing_cup)));
    }

    @Test
    public void offeringsAreShownForADayThenCleared() throws Exception {
        GongYangEntry entry = altar(GongYangConstant.type_foxiang_name[3]);
        entry.huaping = GongYangConstant.type_huaping_name[0];
        // The vase is two days old, the incense a day and one minute, the fruit 23 hours.
        entry.huaping_startTime = String.valueOf(System.currentTimeMillis() - 2 * DAY);
        entry.xiang = GongYangConstant.type_xiang_name[1];
        entry.xiang_startTime = String.valueOf(System.currentTimeMillis() - DAY - 60_000);
        entry.fruit = GongYangConstant.type_fruit_name[1];
        String fruitStart = String.valueOf(System.currentTimeMillis() - DAY + 60 * 60_000);
        entry.fruit_startTime = fruitStart;
        app.dbManager.updateGongYangEntry(entry);

        GongYangBaseAdapter page = page(openShrine(), 0);

        assertEquals(R.drawable.xiuxing_foxiang_guanyin, imageRes(page.findViewById(R.id.xiuxing_foxiang)));
        // Expired vase and incense slots go back to their animated empty look, while the
        // 23-hour-old fruit still shows.
        assertTrue(((ImageView) page.findViewById(R.id.xiuxing_huaping_1)).getDrawable() instanceof AnimationDrawable);
        assertTrue(((ImageView) page.findViewById(R.id.xiuxing_xiang)).getDrawable() instanceof AnimationDrawable);
        assertEquals(R.drawable.xiuxing_fruit_apple, imageRes(page.findViewById(R.id.xiuxing_fruit_panzi_1)));
        GongYangEntry row = app.dbManager.getAllGongYangEntry().get(0);
        // Expired start times are cleared to empty strings; the fruit's is kept as it was, so the
        // limit falls between 23 hours and a day plus a minute.
        assertEquals("", row.huaping_startTime);
        assertEquals("", row.xiang_startTime);
        assertEquals(fruitStart, row.fruit_startTime);
    }

    @Test
    public void emptyAltarAsksForAFigureFirst() throws Exception {
        GongYangActivity shrine = openShrine();
        GongYangBaseAdapter page = page(shrine, 0);

        page.findViewById(R.id.xiuxing_huaping_1).performClick();
        // With no figure, an offering slot only asks for one and the strip stays empty.
        assertTrue(Ui.dialogText().contains(shrine.getString(R.string.gongqing_message)));
        assertEquals(0, ((ViewGroup) page.findViewById(R.id.labelLayout)).getChildCount());
        Ui.idle(1000);
        shrine.findViewById(R.id.lifoQiYuan).performClick();
        assertEquals("请善友先恭请菩萨再方可向菩萨祈愿", ShadowToast.getTextOfLatestToast());
        // Neither click creates an altar row.
        assertTrue(app.dbManager.getAllGongYangEntry().isEmpty());
    }

    @Test
    public void candlesBurnAndBowingPlaysThenHides() throws Exception {
        altar(GongYangConstant.type_foxiang_name[0]);
        GongYangBaseAdapter page = page(openShrine(), 0);
        // Both candles animate as soon as an altar with a figure opens.
        assertTrue(((ImageView) page.findViewById(R.id.xiuxing_lazhu_1)).getDrawable() instanceof AnimationDrawable);
        assertTrue(((ImageView) page.findViewById(R.id.xiuxing_lazhu_2)).getDrawable() instanceof AnimationDrawable);

        page.findViewById(R.id.guibai_dianzi).performClick();
        ImageView bow = page.findViewById(R.id.guibai);
        assertEquals(View.VISIBLE, bow.getVisibility());
        assertTrue(((AnimationDrawable) bow.getDrawable()).isRunning());
        // After 15 seconds of clock time the bowing image is hidden again.
        Ui.idle(15_000);
        assertEquals(View.GONE, bow.getVisibility());
    }

    private static void tap(Activity activity, float x, float y) {
        // Touches go to the decor view, so whichever view lies under the point receives them, as a
        // real tap would.
        View decor = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The short idle lets the click posted by the up event run.
        Ui.idle(100);
    }

    @Test
    public void tappingTheScreenHidesAndShowsMusicAndPrayerButtons() throws Exception {
        GongYangActivity shrine = openShrine();
        View music = shrine.findViewById(R.id.lifoMusic);
        View prayer = shrine.findViewById(R.id.lifoQiYuan);
        int[] at = new int[2];
        // The pager's window position is used to aim the taps inside it.
        shrine.findViewById(R.id.viewpager).getLocationInWindow(at);

        // Each tap at the same point inside the pager flips both buttons' visibility.
        tap(shrine, at[0] + 5, at[1] + 40);
        assertEquals(View.INVISIBLE, music.getVisibility());
        assertEquals(View.INVISIBLE, prayer.getVisibility());
        tap(shrine, at[0] + 5, at[1] + 40);
        assertEquals(View.VISIBLE, music.getVisibility());
        assertEquals(View.VISIBLE, prayer.getVisibility());
        tap(shrine, 20, at[1] / 2); // the title bar, on the screen's own background
        assertEquals(View.INVISIBLE, music.getVisibility());
        assertEquals(View.INVISIBLE, prayer.getVisibility());
    }

    @Test
    public void musicButtonStopsAndRestartsTheLifoMusic() throws Exception {
        GongYangActivity shrine = openShrine();
        View music = shrine.findViewById(R.id.lifoMusic);
        // Music is on when the shrine opens.
        assertEquals(R.drawable.lifo_music_open, imageRes(music));

        music.performClick();
        assertEquals(R.drawable.lifo_music_close, imageRes(music));
        // Turning music off is saved in preferences, as is turning it back on.
        assertFalse(app.preferenceUtil.getIsLifoMusic());
        Ui.idle(1000);
        music.performClick();
        assertEquals(R.drawable.lifo_music_open, imageRes(music));
        assertTrue(app.preferenceUtil.getIsLifoMusic());
    }

    @Test
    public void expiredOfferingOnTheMainGridOpensTheShrine() throws Exception {
        GongYangEntry entry = altar(GongYangConstant.type_foxiang_name[0]);
        entry.fruit = GongYangConstant.type_fruit_name[0];
        // The fruit is two days old, past the one-day limit.
        entry.fruit_startTime = String.valueOf(System.currentTimeMillis() - 2 * DAY);
        app.dbManager.updateGongYangEntry(entry);

        Robolectric.buildActivity(CategoryActivity.class).setup();
        Ui.idle(1000);
        Dialog prompt = dialog();
        // Opening the main grid finds the expired offering, prompts, and clears the fruit's start
        // time at once.
        assertTrue(Ui.dialogText().contains(app.getString(R.string.xiuxing_lifo_expire)));
        assertEquals("", app.dbManager.getAllGongYangEntry().get(0).fruit_startTime);
        Ui.press("我的佛堂");
        assertFalse(prompt.isShowing());
        // The prompt's shrine button closes it and starts the shrine.
        assertEquals(GongYangActivity.class.getName(), AppStart.nextScreen().getComponent().getClassName());
    }

    @Test
    public void aPagerMadeInCodeTakesASwipe() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        MyViewPager pager = new MyViewPager(screen);
        screen.setContentView(pager);
        pager.setAdapter(new PagerAdapter() {
            public int getCount() {
                return 2;
            }

            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(app);
                // Pages are clickable, so the pager must take the drag over from a child that
                // accepts touches.
                page.setClickable(true);
                container.addView(page);
                return page;
            }
        });
        Ui.idle(100);
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        for (int x = 250; x >= 50; x -= 50) {
            // Five moves from x 250 to 50, 20 ms apart, after a down at 300: a 250-pixel drag to
            // the left.
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, MotionEvent.ACTION_MOVE, x, 100, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 100, 0));
        Ui.idle(1000);
        // The drag ends on the second page.
        assertEquals(1, pager.getCurrentItem());
    }
}
