/*
 * Robolectric tests of searching the catalogue by name. setUp inserts three rows, two of them with
 * "Sutra" in their names. Each test reaches SearchActivity by tapping the grid's search button and
 * opening the screen that tap started. The search helper types the words, taps search and returns
 * the result list, whose adapter count is the number of matches.
 */
package com.mirilio.fj.scripture;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.mirilio.fj.AppStart;
import com.mirilio.fj.CategoryActivity;
import com.mirilio.fj.R;
import com.mirilio.fj.Ui;
import com.mirilio.fj.db.entry.FjEntry;
import com.mirilio.fj.search.SearchActivity;
import com.mirilio.fj.viewpage.ContentWebViewpage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Searching the scripture catalogue by name from the main grid's search button. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Kept so that the id the reader is started with can be compared to the one the database gave.
     */
    private FjEntry lotus;

    @Before
    public void setUp() {
        Ui.reset();
        Scriptures.add("Heart Sutra", "原文");
        lotus = Scriptures.add("Lotus Sutra", "原文");
        Scriptures.add("Great Compassion", "其它");
    }

    private Activity openSearch() throws Exception {
        Activity category = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        category.findViewById(R.id.search).performClick();
        Activity search = AppStart.open(AppStart.nextScreen());
        assertEquals(SearchActivity.class, search.getClass());
        return search;
    }

    private static ListView search(Activity search, String words) {
        ((EditText) search.findViewById(R.id.search_text)).setText(words);
        search.findViewById(R.id.search).performClick();
        return search.findViewById(R.id.search_listview);
    }

    @Test
    public void searchFindsScripturesByNameAndATapOpensTheReader() throws Exception {
        Activity search = openSearch();
        ListView results = search(search, "Sutra");
        // Two of the three names contain "Sutra".
        assertEquals(2, results.getAdapter().getCount());

        // Lowercase "lotus" still finds "Lotus Sutra", so the match ignores case.
        results = search(search, "lotus");
        assertEquals(1, results.getAdapter().getCount());
        // populateItems makes the list build its row views, so getChildAt(0) has a row to click.
        shadowOf(results).populateItems();
        results.performItemClick(results.getChildAt(0), 0, 0);
        Intent toReader = shadowOf(search).getNextStartedActivity();
        assertEquals(ContentWebViewpage.class.getName(), toReader.getComponent().getClassName());
        // The reader gets the row's jingId as a String extra named id.
        assertEquals(String.valueOf(lotus.jingId), toReader.getStringExtra("id"));
    }

    @Test
    public void emptyWordsAreRefusedAndNoMatchShowsTheEmptyText() throws Exception {
        Activity search = openSearch();
        // Words made only of spaces count as empty and are refused with a toast.
        search(search, "  ");
        assertEquals("请输入搜索经文关键字", ShadowToast.getTextOfLatestToast());

        ListView results = search(search, "nothing like it");
        assertEquals(0, results.getAdapter().getCount());
        // A search with no match leaves the adapter empty and shows the search_empty view.
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_empty).getVisibility());
    }
}
