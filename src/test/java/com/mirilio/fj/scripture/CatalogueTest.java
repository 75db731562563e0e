/*
 * Tests of the scripture catalogue. They go from the splash screen or the category grid to
 * JingWenActivity, check the tab titles and each tab's count in the shared title text, and check
 * that tapping a row opens ContentWebViewpage. The opening intent carries the entry id, which is
 * also stored as the last read id. AppStart.nextScreen takes the next started intent and
 * AppStart.open builds that activity, so every step follows the app's real navigation. Ui.reset()
 * runs first so entries and preferences from one test do not reach the next.
 */
package com.mirilio.fj.scripture;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.mirilio.fj.AppStart;
import com.mirilio.fj.CategoryActivity;
import com.mirilio.fj.FApplication;
import com.mirilio.fj.LogoActivity;
import com.mirilio.fj.R;
import com.mirilio.fj.Ui;
import com.mirilio.fj.db.entry.FjEntry;
import com.mirilio.fj.itemmanipulationexamples.JingWenActivity;
import com.mirilio.fj.viewpage.ContentWebViewpage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The scripture catalogue: the grid's scripture tile, the category tabs and their lists. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    @Before
    public void setUp() {
        Ui.reset();
    }

    @Test
    public void scriptureTileShowsTheCategoriesAsTabsAndATapOpensTheReader() throws Exception {
        // From the start: the splash imports the catalogue, login is skipped, then the main grid.
        Robolectric.buildActivity(LogoActivity.class).setup();
        // The screen after the splash is opened from its intent; tapping skip is what leads to the
        // grid checked next.
        AppStart.open(AppStart.nextScreen()).findViewById(R.id.skip).performClick();
        Activity category = AppStart.open(AppStart.nextScreen());
        assertEquals(CategoryActivity.class, category.getClass());

        Ui.tapTile(category, "佛教经文");
        Activity jingwen = AppStart.open(AppStart.nextScreen());
        assertEquals(JingWenActivity.class, jingwen.getClass());
        ViewPager pager = jingwen.findViewById(R.id.pager);
        // The tab titles are the categories of the catalogue that the splash imported.
        assertEquals(Arrays.asList("原文", "其它"), Arrays.asList(
                pager.getAdapter().getPageTitle(0).toString(), pager.getAdapter().getPageTitle(1).toString()));
        // The title reads "<category>( 共<n> 篇)" for the current tab; here the first tab holds 4
        // entries.
        assertEquals("原文( 共4 篇)", ((TextView) jingwen.findViewById(R.id.titleText)).getText().toString());

        ListView list = jingwen.findViewById(R.id.activity_mylist_listview);
        assertEquals(4, list.getAdapter().getCount());
        // The entry is read before the tap so that its jingId can be compared. The id goes into
        // the intent as a String extra and into the preferences as the last read id.
        FjEntry second = (FjEntry) list.getAdapter().getItem(1);
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent toReader = AppStart.nextScreen();
        assertEquals(ContentWebViewpage.class.getName(), toReader.getComponent().getClassName());
        assertEquals(String.valueOf(second.jingId), toReader.getStringExtra("id"));
        assertEquals(String.valueOf(second.jingId), FApplication.getInstance().preferenceUtil.getLastFjId());
    }

    @Test
    public void eachTabShowsItsOwnCountAndItsListFollowsTheReaderOnReturn() throws Exception {
        // These are the only entries in this test, so there are two tabs: "sutra" with 2 entries
        // and "mantra" with 1.
        Scriptures.add("one", "sutra");
        Scriptures.add("two", "sutra");
        FjEntry mantra = Scriptures.add("three", "mantra");
        Activity category = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        Ui.tapTile(category, "佛教经文");
        JingWenActivity jingwen = (JingWenActivity) AppStart.open(AppStart.nextScreen());
        TextView title = jingwen.findViewById(R.id.titleText);
        assertEquals("sutra( 共2 篇)", title.getText().toString());

        ViewPager pager = jingwen.findViewById(R.id.pager);
        // Switching pages rewrites the one title view for the new tab; settling lets the page
        // change run first.
        pager.setCurrentItem(1);
        Ui.settle(100);
        assertEquals("mantra( 共1 篇)", title.getText().toString());

        // FragmentPagerAdapter tags the page of position 1 so.
        ListView list = (ListView) jingwen.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView()
                .findViewById(R.id.activity_mylist_listview);
        // The tap starts the reader for a result. The reader itself is built for the mantra entry
        // so that its result can be handed back by hand.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult toReader = shadowOf(jingwen).getNextStartedActivityForResult();
        Activity reader = Scriptures.openReader(mantra).get();
        // Collect then back sets the reader's result. Delivering it to JingWenActivity must
        // refresh the row from storage, so the entry reads "1" and its icon shows.
        reader.findViewById(R.id.collection).performClick();
        reader.findViewById(R.id.back).performClick();
        shadowOf(jingwen).receiveResult(toReader.intent, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        Ui.settle(100);
        FjEntry shown = (FjEntry) list.getAdapter().getItem(0);
        assertEquals("1", shown.isCollection);
        assertEquals(android.view.View.VISIBLE, list.getChildAt(0).findViewById(R.id.collection_icon).getVisibility());
    }
}
