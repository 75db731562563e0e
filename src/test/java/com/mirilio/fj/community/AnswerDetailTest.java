/*
 * Tests a community post's detail page against the Bmob store. setUp signs up a normal user and
 * saves one visible post with two picture paths and no likes or comments. Every test opens the
 * detail page, either from the feed or directly with that post as the answerCommunity extra.
 * Comments are written in DialogEditActivity, whose result writeComment hands back by hand. Checks
 * read the stored rows through the Community helpers and compare them with the list, counters,
 * dialogs and picture browser on screen.
 */
package com.mirilio.fj.community;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirilio.fj.FApplication;
import com.mirilio.fj.R;
import com.mirilio.fj.Ui;
import com.mirilio.fj.answer.AnswerActivity;
import com.mirilio.fj.answer.AnswerDetailActivity;
import com.mirilio.fj.answer.BrowsePictureActivity;
import com.mirilio.fj.answer.DialogEditActivity;
import com.mirilio.fj.db.entry.AnswerComment;
import com.mirilio.fj.db.entry.AnswerCommunity;
import com.mirilio.fj.user.SpecialUser;
import com.mirilio.fj.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.bmob.v3.BmobStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A post's page: its comments, writing one, likes, pinning and its pictures. */
@RunWith(RobolectricTestRunner.class)
public class AnswerDetailTest {
    private SpecialUser me;
    private AnswerCommunity post;

    @Before
    public void setUp() {
        Ui.stepClock(1000);
        BmobStore.reset();
        me = Ui.signUp("13800000003", SpecialUser.userState_normal);
        post = new AnswerCommunity();
        post.setContent("the post");
        post.setAuthor(me);
        post.setShow(true);
        post.setLikes(0);
        post.setCommentCount(0);
        // Two paths joined by a semicolon make two pictures, which the browser counts as "2/2".
        post.setFileListPath("/pics/a.jpg;/pics/b.jpg");
        Ui.save(post);
    }

    private AnswerDetailActivity openFromFeed() {
        AnswerActivity feed = Ui.start(AnswerActivity.class, new Intent());
        // Position 1 of the feed list is its first post, as in AnswerTest where position 1 holds
        // the newest post.
        Community.clickRow((ListView) feed.findViewById(R.id.activity_mylist_listview), 1);
        return Ui.start(AnswerDetailActivity.class, Ui.nextIntent());
    }

    /** Writes a comment through DialogEditActivity, handing its answer back as Android would. */
    private static void writeComment(AnswerDetailActivity detail, String text) {
        Ui.click(detail, R.id.sendComment);
        Intent toEditor = Ui.nextIntent();
        DialogEditActivity editor = Ui.start(DialogEditActivity.class, toEditor);
        ((EditText) editor.findViewById(R.id.popup_edit)).setText(text);
        Ui.click(editor, R.id.popup_button);
        // The editor's result is passed back by hand, then idling lets the detail page save the
        // comment and refresh.
        shadowOf(detail).receiveResult(toEditor, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        Ui.idle();
    }

    @Test
    public void commentOnAPost() {
        AnswerComment older = new AnswerComment();
        older.setContent("an older comment");
        older.setPostId(post);
        older.setShow(true);
        Ui.save(older);

        AnswerDetailActivity detail = openFromFeed();
        ListView list = detail.findViewById(R.id.activity_mylist_listview);
        // Before writing, only the older comment is listed.
        assertEquals(1, Community.items(list));
        writeComment(detail, "well said");

        // The new comment is saved as shown, and the post's commentCount goes from 0 to 1.
        assertEquals(1, Community.rows(AnswerComment.class, "content", "well said", "isShow", true).size());
        assertEquals(1, Community.row(AnswerCommunity.class, post.getObjectId()).get("commentCount"));
        assertEquals(2, Community.items(list));
        // Row 2 is the first comment row, the same row that holds the only comment in
        // likeThePostOnceAndItsComments; the new comment shows there, ahead of the older one.
        String first = Ui.texts(Community.row(list, 2));
        assertTrue(first, first.contains("well said"));
    }

    @Test
    public void fiveCommentsADayThenRefused() {
        // The record is today's date and a count, joined by a semicolon; starting from 4, one more
        // comment is allowed and the sixth is refused.
        FApplication.getInstance().preferenceUtil.setString("commentAnswerRecord", Utils.getDate() + ";4");
        AnswerDetailActivity detail = Ui.start(AnswerDetailActivity.class, new Intent().putExtra("answerCommunity", post));
        writeComment(detail, "the fifth");
        assertEquals(1, Community.rows(AnswerComment.class).size());
        writeComment(detail, "the sixth");
        assertEquals(detail.getString(R.string.comment_max_prompt), Ui.toast());
        assertEquals(1, Community.rows(AnswerComment.class).size());
    }

    @Test
    public void likeThePostOnceAndItsComments() {
        AnswerComment c = new AnswerComment();
        c.setContent("a comment");
        c.setPostId(post);
        c.setShow(true);
        c.setCommentLikes(0);
        Ui.save(c);
        AnswerDetailActivity detail = Ui.start(AnswerDetailActivity.class, new Intent().putExtra("answerCommunity", post));

        Ui.click(detail, R.id.emtfCountLayout);
        // The second click on the post's like is refused with a toast, leaving likes at 1 both on
        // the server and on screen.
        Ui.click(detail, R.id.emtfCountLayout);
        assertEquals(detail.getString(R.string.no_repeat_operation), Ui.toast());
        assertEquals(1, Community.row(AnswerCommunity.class, post.getObjectId()).get("likes"));
        assertEquals("1", ((TextView) detail.findViewById(R.id.emtfCount)).getText().toString());

        ListView list = detail.findViewById(R.id.activity_mylist_listview);
        // Liking a comment raises commentLikes on its row and the label in row 2, each from 0 to
        // 1.
        Ui.click(Community.row(list, 2).findViewById(R.id.commentLikes));
        assertEquals(1, Community.row(AnswerComment.class, c.getObjectId()).get("commentLikes"));
        assertEquals("1", ((TextView) Community.row(list, 2).findViewById(R.id.commentLikes)).getText().toString());
    }

    @Test
    public void pinThePostForThreeHundredCoins() {
        AnswerDetailActivity detail = Ui.start(AnswerDetailActivity.class, new Intent().putExtra("answerCommunity", post));
        Ui.click(detail, R.id.toTop);
        // With no coins, the pin dialog shows a balance of 0; confirming it leads to a donation,
        // which donateFromPicker completes.
        assertTrue(Ui.dialogText(), Ui.dialogText().contains("您当前功德值:0"));
        Ui.press(detail.getString(R.string.confirm));
        Community.donateFromPicker();

        Ui.click(detail, R.id.toTop);
        Ui.press(detail.getString(R.string.confirm));
        assertEquals("1", Community.row(AnswerCommunity.class, post.getObjectId()).get("isTop"));
        // The donation gives 2000 coins and pinning costs 300, leaving 1700.
        assertEquals(2000 - 300, Community.coins());
    }

    @Test
    public void picturesPageWithACounter() {
        AnswerDetailActivity detail = Ui.start(AnswerDetailActivity.class, new Intent().putExtra("answerCommunity", post));
        GridView pictures = detail.findViewById(R.id.lv_image);
        // The grid is laid out by hand so that getChildAt returns its picture cells.
        Community.layout(pictures);
        // Clicking the second of the two pictures opens the browser at "2/2"; paging to item 0
        // turns the counter to "1/2".
        Ui.click(pictures.getChildAt(1).findViewById(R.id.iv_image));
        BrowsePictureActivity browse = Ui.start(BrowsePictureActivity.class, Ui.nextIntent());
        TextView count = browse.findViewById(R.id.tv_count);
        assertEquals("2/2", count.getText().toString());
        ((ViewPager) browse.findViewById(R.id.vp_content)).setCurrentItem(0);
        Ui.idle();
        assertEquals("1/2", count.getText().toString());
    }

    @Test
    public void aSecureWebPictureIsLoaded() {
        // The https path is set only on the object passed in the extra; it is not saved to the
        // store.
        post.setFileListPath("https://127.0.0.1/a.jpg");
        AnswerDetailActivity detail = Ui.start(AnswerDetailActivity.class, new Intent().putExtra("answerCommunity", post));
        GridView pictures = detail.findViewById(R.id.lv_image);
        Community.layout(pictures);
        Ui.click(pictures.getChildAt(0).findViewById(R.id.iv_image));
        BrowsePictureActivity browse = Ui.start(BrowsePictureActivity.class, Ui.nextIntent());
        ImageView page = (ImageView) ((ViewPager) browse.findViewById(R.id.vp_content)).getChildAt(0);
        assertNotNull(page.getDrawable());
    }
}
