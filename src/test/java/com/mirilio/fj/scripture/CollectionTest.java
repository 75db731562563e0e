/*
 * Tests of the collection list. A scripture collected in the reader, or marked collected in the
 * database, must appear in CollectionListItemActivity, and a tap on it must open the reader with
 * its id. Uncollecting it in the reader must empty the list when the list resumes, and the empty
 * view must then show. setUp adds two entries before each test, Diamond and Heart, so a count of 1
 * proves that only collected entries are listed.
 */
package com.mirilio.fj.scripture;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.mirilio.fj.AppStart;
import com.mirilio.fj.CategoryActivity;
import com.mirilio.fj.FApplication;
import com.mirilio.fj.R;
import com.mirilio.fj.Ui;
import com.mirilio.fj.db.entry.FjEntry;
import com.mirilio.fj.itemmanipulationexamples.CollectionListItemActivity;
import com.mirilio.fj.viewpage.ContentWebViewpage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** My collection: the scriptures collected in the reader. */
@RunWith(RobolectricTestRunner.class)
public class CollectionTest {
    /**
     * The entry each test collects; Diamond is never collected.
     */
    private FjEntry heart;

    @Before
    public void setUp() throws Exception {
        Ui.reset();
        Scriptures.add("Diamond", "原文");
        heart = Scriptures.add("Heart", "原文");
    }

    @Test
    public void collectedScripturesAreListedAndATapOpensTheReader() throws Exception {
        // The collect tap in the reader is what stores the flag; the reader is then taken through
        // destroy before the grid opens.
        ActivityController<ContentWebViewpage> reader = Scriptures.openReader(heart);
        reader.get().findViewById(R.id.collection).performClick();
        reader.get().findViewById(R.id.back).performClick();
        reader.pause().stop().destroy();

        Activity category = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        Ui.tapTile(category, "我的收藏");
        Activity collection = AppStart.open(AppStart.nextScreen());
        assertEquals(CollectionListItemActivity.class, collection.getClass());
        ListView list = collection.findViewById(R.id.collection_listview);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Heart", ((FjEntry) list.getAdapter().getItem(0)).name);

        list.performItemClick(list.getChildAt(0), 0, 0);
        // Unlike the catalogue list, this list starts the reader without asking for a result, so
        // the plain started intent is read.
        Intent toReader = shadowOf(collection).getNextStartedActivity();
        assertEquals(ContentWebViewpage.class.getName(), toReader.getComponent().getClassName());
        assertEquals(String.valueOf(heart.jingId), toReader.getStringExtra("id"));
        assertEquals(String.valueOf(heart.jingId), FApplication.getInstance().preferenceUtil.getLastFjId());
    }

    @Test
    public void anUncollectedScriptureLeavesTheListOnReturn() throws Exception {
        // The entry is marked collected straight in the database, without a reader.
        heart.isCollection = "1";
        Scriptures.db().updateFjState(heart);
        ActivityController<CollectionListItemActivity> collection =
                Robolectric.buildActivity(CollectionListItemActivity.class).setup();
        ListView list = collection.get().findViewById(R.id.collection_listview);
        assertEquals(1, list.getAdapter().getCount());

        ContentWebViewpage reader = Scriptures.openReader(heart).get();
        // On an entry that is already collected, the collect button toggles it off. The list picks
        // up the change only when pause and resume are run, after which the count is 0 and the
        // empty view shows.
        reader.findViewById(R.id.collection).performClick();
        collection.pause().resume();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, collection.get().findViewById(R.id.collection_empty).getVisibility());
    }
}
