/*
 * Drives the article screens with Robolectric over rows saved straight into the Bmob tables.
 * Articles are stored with a tab type and an isShow flag. The tests then start the tabbed list,
 * the web page and the comment screen, and check both what the views show and the counters the app
 * writes back. setUp gives every test an emptied table store, a zeroed comment counter and a newly
 * signed-up normal user. The article, comment and tab helpers build the rows and fetch a tab's
 * loaded list. List positions count one header row, so position 1 is the first article or comment.
 */
package com.mirilio.fj.community;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mirilio.fj.FApplication;
import com.mirilio.fj.R;
import com.mirilio.fj.Ui;
import com.mirilio.fj.bowen.BoWenActivity;
import com.mirilio.fj.bowen.BoWenCommentActivity;
import com.mirilio.fj.comment.adapter.AdComment;
import com.mirilio.fj.db.entry.AdEntry;
import com.mirilio.fj.push.WebviewActivity;
import com.mirilio.fj.user.SpecialUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.bmob.v3.BmobStore;
import cn.bmob.v3.BmobUser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Articles: the tabbed list, opening one, likes, shares and its comments. */
@RunWith(RobolectricTestRunner.class)
public class BoWenTest {
    private SpecialUser me;

    @Before
    public void setUp() {
        Ui.stepClock(1000);
        BmobStore.reset();
        // liuyanCount is static application state, so without this a limit reached in one test
        // would carry into the next.
        FApplication.liuyanCount = 0;
        // This user is the author whose comments get a delete button; a comment saved with a null
        // author belongs to someone else.
        me = Ui.signUp("13800000004", SpecialUser.userState_normal);
    }

    private static AdEntry article(String title, String type, String isShow) {
        AdEntry a = new AdEntry();
        a.adTitle = title;
        // The URL ends in the title, so each article's URL is distinct and a test can tell which
        // row a launched intent or a shared text came from.
        a.adClickUrl = "http://127.0.0.1:9/" + title;
        // Type "1" rows show on the first tab and type "2" rows on the second; isShow "2" is
        // listed and "3" is left out, as the first test asserts.
        a.articleType = type;
        a.isShow = isShow;
        a.likeCount = 0;
        return Ui.save(a);
    }

    private static AdComment comment(AdEntry article, String text, SpecialUser author) {
        AdComment c = new AdComment();
        c.setCommentContent(text);
        c.setAdEntry(article);
        c.setSpecialUser(author);
        // Saved as already shown, so the comment list loads it with no review step.
        c.setIsShow("1");
        c.setLikeCount(0);
        return Ui.save(c);
    }

    private static ListView tab(BoWenActivity screen, int index) throws InterruptedException {
        ViewPager pager = screen.findViewById(R.id.pager);
        pager.setCurrentItem(index);
        // Relies on the pager's child at index holding the page of that index for the two tabs
        // used here.
        ListView list = pager.getChildAt(index).findViewById(R.id.activity_mylist_listview);
        // Returns only once a row has loaded, so it is only called for tabs that have matching
        // articles.
        Ui.await(() -> Community.items(list) > 0);
        return list;
    }

    @Test
    public void articlesByTabOpenLikeAndShare() throws Exception {
        AdEntry pinned = article("pinned", "1", "2");
        // isTop is set after the first save and written through Community.update, so the stored
        // row carries the pin when the list loads.
        pinned.isTop = "1";
        Community.update(pinned);
        AdEntry newer = article("newer", "1", "2");
        article("hidden", "1", "3");
        article("a fact", "2", "2");

        BoWenActivity screen = Ui.start(BoWenActivity.class, new Intent().putExtra("categoryName", "博文常识"));
        ListView first = tab(screen, 0);
        // Tab 0 gets pinned and newer only: hidden has isShow "3" and "a fact" has type "2".
        assertEquals(2, Community.items(first));
        assertEquals("pinned", ((AdEntry) first.getItemAtPosition(1)).adTitle);
        ListView second = tab(screen, 1);
        assertEquals(1, Community.items(second));
        assertEquals("a fact", ((AdEntry) second.getItemAtPosition(1)).adTitle);

        // Row 2 is newer, just below the pinned row; tapping it opens the web page for its URL and
        // adds one to adClickCount.
        Community.clickRow(first, 2);
        Intent page = Ui.nextIntent();
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(newer.adClickUrl, page.getStringExtra("url"));
        assertEquals(1, Community.row(AdEntry.class, newer.getObjectId()).get("adClickCount"));

        Ui.click(Community.row(first, 2).findViewById(R.id.emtfCountLayout));
        // The second tap on the same like button is refused with a toast, so likeCount stays 1 and
        // the label reads "1".
        Ui.click(Community.row(first, 2).findViewById(R.id.emtfCountLayout));
        assertEquals(screen.getString(R.string.no_repeat_operation), Ui.toast());
        assertEquals(1, Community.row(AdEntry.class, newer.getObjectId()).get("likeCount"));
        assertEquals("1", ((TextView) Community.row(first, 2).findViewById(R.id.emtfCount)).getText().toString());

        Ui.click(Community.row(first, 2).findViewById(R.id.shareCountLayout));
        Intent share = Ui.nextIntent();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT; its text must hold the
        // article URL.
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(newer.adClickUrl));
        assertEquals(1, Community.row(AdEntry.class, newer.getObjectId()).get("shareCount"));
    }

    @Test
    public void commentOnAnArticleAndTheCountComesBack() throws Exception {
        AdEntry a = article("an article", "1", "2");
        comment(a, "someone's comment", null);
        WebviewActivity page = Ui.start(WebviewActivity.class, new Intent()
                .putExtra("url", a.adClickUrl).putExtra("adEntry", a).putExtra("isComeFromConfession", true));
        TextView newCount = page.findViewById(R.id.newCount);
        // The page's count starts from the one comment stored for this article.
        assertEquals("1", newCount.getText().toString());

        Ui.click(page, R.id.liuyanLayout);
        // The captured intent is started by hand, so that the same intent can serve as the request
        // when the result is handed back.
        Intent toComments = Ui.nextIntent();
        BoWenCommentActivity comments = Ui.start(BoWenCommentActivity.class, toComments);
        ListView list = comments.findViewById(R.id.activity_mylist_listview);
        Ui.await(() -> Community.items(list) == 1);
        ((EditText) comments.findViewById(R.id.commentEdit)).setText("thank you");
        Ui.click(comments, R.id.sendComment);
        // The new comment appears at position 1, above the older one, and is stored exactly once
        // with isShow "1".
        Ui.await(() -> Community.items(list) == 2);
        assertEquals(1, Community.rows(AdComment.class, "commentContent", "thank you", "isShow", "1").size());
        assertEquals("thank you", ((AdComment) list.getItemAtPosition(1)).getCommentContent());

        // like someone's comment once
        Ui.click(Community.row(list, 2).findViewById(R.id.confessionLayout));
        Ui.click(Community.row(list, 2).findViewById(R.id.confessionLayout));
        assertEquals(1, Community.rows(AdComment.class, "commentContent", "someone's comment").get(0).get("likeCount"));

        Ui.click(comments, R.id.back);
        // Gives the comment screen's result code and intent back to the page as the answer to
        // toComments; the page then shows 2.
        shadowOf(page).receiveResult(toComments, shadowOf(comments).getResultCode(), shadowOf(comments).getResultIntent());
        assertEquals("2", newCount.getText().toString());
    }

    @Test
    public void deleteOnlyMyOwnCommentAndAtMostFive() throws Exception {
        AdEntry a = article("an article", "1", "2");
        AdComment theirs = comment(a, "theirs", null);
        AdComment mine = comment(a, "mine", me);
        BoWenCommentActivity comments = Ui.start(BoWenCommentActivity.class, new Intent().putExtra("adEntry", a));
        ListView list = comments.findViewById(R.id.activity_mylist_listview);
        Ui.await(() -> Community.items(list) == 2);
        // Row 2 is the other user's comment, so its delete button is hidden; row 1 is mine and
        // goes once the dialog is confirmed.
        assertEquals(android.view.View.GONE, Community.row(list, 2).findViewById(R.id.delete).getVisibility());
        Ui.click(Community.row(list, 1).findViewById(R.id.delete));
        Ui.press(comments.getString(R.string.confirm));
        // Deleting removes the stored row as well as the list entry.
        assertEquals(null, Community.row(AdComment.class, mine.getObjectId()));
        assertEquals(1, Community.items(list));

        ((EditText) comments.findViewById(R.id.commentEdit)).setText("");
        Ui.click(comments, R.id.sendComment);
        assertEquals(comments.getString(R.string.inputLiuyan), Ui.toast());
        // Setting the static counter to liuyanMaxCount reaches the limit without sending that many
        // real comments; the next text is refused and only theirs stays stored.
        FApplication.liuyanCount = BoWenCommentActivity.liuyanMaxCount;
        ((EditText) comments.findViewById(R.id.commentEdit)).setText("one too many");
        Ui.click(comments, R.id.sendComment);
        assertEquals(comments.getString(R.string.liuyanMaxtCount), Ui.toast());
        assertEquals(1, Community.rows(AdComment.class).size());
        assertEquals(theirs.getObjectId(), Community.rows(AdComment.class).get(0).get("objectId"));
    }

    @Test
    public void aFullPageWithAnUntitledArticleStillOffersMore() throws Exception {
        for (int i = 0; i < 21; i++) {
            article("a" + i, "1", "2");
        }
        // 21 titled articles plus one with an empty title make 22 rows of type "1".
        article("", "1", "2");
        ListView first = tab(Ui.start(BoWenActivity.class, new Intent()), 0);
        // The first load lists 19 rows, yet the more row must still be visible, or Community.more
        // fails; after it, 21 of the 22 rows are listed.
        assertEquals(19, Community.items(first));
        Community.more(first);
        Ui.await(() -> Community.items(first) > 19);
        assertEquals(21, Community.items(first));
    }
}
