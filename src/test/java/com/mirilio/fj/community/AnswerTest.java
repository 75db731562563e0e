/*
 * Covers the community screen against the Bmob store: the feed tab, posting with a picture, likes,
 * the my-posts and my-comments tabs, and paging. setUp steps the clock, resets the store and signs
 * up a normal user, kept in me. The post helper saves visible rows with zero likes and comments,
 * authored by me or by no one. Posting walks AnswerActivity, UploadAnswerActivity and
 * PhotoPickerActivity, and each result is fed back by hand. The images are served from
 * FakeMediaStore, registered under MediaStore's authority. Native graphics mode makes bitmaps
 * truly encode and decode, so the file written by picture() is a real PNG.
 */
package com.mirilio.fj.community;

import android.provider.MediaStore;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirilio.fj.FApplication;
import com.mirilio.fj.FakeMediaStore;
import com.mirilio.fj.R;
import com.mirilio.fj.Ui;
import com.mirilio.fj.answer.AnswerActivity;
import com.mirilio.fj.answer.AnswerDetailActivity;
import com.mirilio.fj.answer.BrowsePictureActivity;
import com.mirilio.fj.answer.PhotoPickerActivity;
import com.mirilio.fj.answer.UploadAnswerActivity;
import com.mirilio.fj.db.entry.AnswerComment;
import com.mirilio.fj.db.entry.AnswerCommunity;
import com.mirilio.fj.user.SpecialUser;
import com.mirilio.fj.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Random;

import cn.bmob.v3.BmobStore;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobPointer;
import cn.smssdk.gui.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The community: feed, posting, likes, my posts and my comments. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnswerTest {
    private SpecialUser me;

    @Before
    public void setUp() {
        Ui.stepClock(1000);
        BmobStore.reset();
        me = Ui.signUp("13800000001", SpecialUser.userState_normal);
    }

    private static AnswerCommunity post(String text, SpecialUser author) {
        AnswerCommunity a = new AnswerCommunity();
        a.setContent(text);
        a.setAuthor(author);
        a.setShow(true);
        a.setLikes(0);
        a.setCommentCount(0);
        return Ui.save(a);
    }

    private static File picture() throws Exception {
        // noise, so the file is past Luban's 50 KB "leave alone" size and really gets compressed
        int[] pixels = new int[400 * 400];
        Random r = new Random(1);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = Color.rgb(r.nextInt(256), r.nextInt(256), r.nextInt(256));
        }
        Bitmap b = Bitmap.createBitmap(pixels, 400, 400, Bitmap.Config.ARGB_8888);
        // This temp file is the image the fake media store will list.
        File f = File.createTempFile("gallery", ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    @Test
    public void postWithPictureAppearsInTheFeed() throws Exception {
        // An older post by no one, which must still show beside the new one.
        post("older post", null);
        AnswerActivity feed = Ui.start(AnswerActivity.class, new Intent().putExtra("categoryName", "佛友社区"));
        Ui.click(feed, R.id.answer);
        Intent toUpload = Ui.nextIntent();
        UploadAnswerActivity upload = (UploadAnswerActivity) Ui.start(UploadAnswerActivity.class, toUpload);
        ((EditText) upload.findViewById(R.id.answerEditText)).setText("my first post");

        // the add tile of the picture grid opens the picker
        GridView grid = upload.findViewById(R.id.lv_image);
        Community.layout(grid);
        // While no picture is chosen, cell 0 of the grid is the add tile.
        Ui.click(grid.getChildAt(0).findViewById(R.id.iv_image));
        Intent toPicker = Ui.nextIntent();
        // The provider is registered and the image added before the picker starts, so its query
        // finds exactly that one image.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        FakeMediaStore.addImage(picture().getPath());
        PhotoPickerActivity picker = Ui.start(PhotoPickerActivity.class, toPicker);
        GridView photos = picker.findViewById(R.id.photo_gridview);
        // Picks the added image at position 1; ll_right then confirms the choice and sets the
        // picker's result.
        Community.clickRow(photos, 1);
        Ui.click(picker, R.id.ll_right);
        shadowOf(upload).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        Ui.click(upload, R.id.uploadConfession);
        // Uploading runs asynchronously, so the test waits until the screen finishes before
        // reading the store.
        Ui.await(() -> upload.isFinishing());
        assertTrue(upload.isFinishing());
        List<Map<String, Object>> rows = Community.rows(AnswerCommunity.class, "content", "my first post");
        assertEquals(1, rows.size());
        String files = (String) rows.get(0).get("fileListPath");
        // fileListPath must name a file that exists, so the picture was written to disk before the
        // post was saved.
        assertTrue(files, new File(files).isFile());
        // The author is stored as a pointer to the signed-up user.
        assertEquals(me.getObjectId(), ((BmobPointer) rows.get(0).get("author")).getObjectId());

        // Handing the upload's result back makes the feed reload; after idling, both posts are
        // listed.
        shadowOf(feed).receiveResult(toUpload, shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
        Ui.idle();
        ListView list = feed.findViewById(R.id.activity_mylist_listview);
        Community.layout(list);
        String shown = Ui.texts(list);
        assertTrue(shown, shown.contains("my first post") && shown.contains("older post"));

        // the post's picture opens in the picture browser, which shows it
        GridView pictures = Community.row(list, 1).findViewById(R.id.lv_image);
        Community.layout(pictures);
        Ui.click(pictures.getChildAt(0).findViewById(R.id.iv_image));
        BrowsePictureActivity browse = Ui.start(BrowsePictureActivity.class, Ui.nextIntent());
        ImageView page = (ImageView) ((ViewPager) browse.findViewById(R.id.vp_content)).getChildAt(0);
        // The picture loads asynchronously, so the test waits until the image view shows it.
        Ui.await(() -> Ui.showsPicture(page));
        assertTrue(Ui.showsPicture(page));
    }

    @Test
    public void postingNeedsSignInAndStopsAtThreeADay() {
        BmobUser.logOut();
        AnswerActivity feed = Ui.start(AnswerActivity.class, new Intent());
        Ui.click(feed, R.id.answer);
        // Signed out, the post button opens the login screen and toasts.
        assertEquals(LoginActivity.class.getName(), Ui.nextIntent().getComponent().getClassName());
        assertEquals(feed.getString(R.string.login_first), Ui.toast());

        Ui.signUp("13800000002", SpecialUser.userState_normal);
        // A record for today with a count of 3 refuses the button: nothing starts and a toast
        // explains.
        FApplication.getInstance().preferenceUtil.setString("uploadAnswerRecord", Utils.getDate() + ";3");
        Ui.click(feed, R.id.answer);
        assertNull(Ui.nextIntent());
        assertTrue(Ui.toast(), Ui.toast().startsWith("今日发帖数已经达到3条"));

        // a record of an earlier day counts no more
        FApplication.getInstance().preferenceUtil.setString("uploadAnswerRecord", "2000-01-01;3");
        Ui.click(feed, R.id.answer);
        UploadAnswerActivity upload = Ui.start(UploadAnswerActivity.class, Ui.nextIntent());
        ((EditText) upload.findViewById(R.id.answerEditText)).setText("   ");
        Ui.click(upload, R.id.uploadConfession);
        assertEquals("请填写问题描述!", Ui.toast());
        assertFalse(upload.isFinishing());
        assertEquals(0, Community.rows(AnswerCommunity.class).size());
    }

    @Test
    public void likeAndOpenFromTheFeed() {
        AnswerCommunity p = post("a post to like", null);
        AnswerActivity feed = Ui.start(AnswerActivity.class, new Intent());
        ListView list = feed.findViewById(R.id.activity_mylist_listview);
        TextView like = Community.row(list, 1).findViewById(R.id.answerLike);
        Ui.click(like);
        assertEquals(1, Community.row(AnswerCommunity.class, p.getObjectId()).get("likes"));
        assertEquals("1", ((TextView) Community.row(list, 1).findViewById(R.id.answerLike)).getText().toString());
        // A second like is refused by toast and the stored count stays at 1.
        Ui.click(Community.row(list, 1).findViewById(R.id.answerLike));
        assertEquals(feed.getString(R.string.no_repeat_operation), Ui.toast());
        assertEquals(1, Community.row(AnswerCommunity.class, p.getObjectId()).get("likes"));

        Community.clickRow(list, 1);
        Intent detail = Ui.nextIntent();
        assertEquals(AnswerDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(p.getObjectId(), ((AnswerCommunity) detail.getSerializableExtra("answerCommunity")).getObjectId());
        // Opening a post also raises its adClickCount from 0 to 1.
        assertEquals(1, Community.row(AnswerCommunity.class, p.getObjectId()).get("adClickCount"));
    }

    @Test
    public void myPostsPinnedFirstThenPinAndDelete() {
        AnswerCommunity pinned = post("my pinned post", me);
        pinned.setIsTop("1");
        // isTop "1" with a start time of now mark the post as pinned; it is saved before the plain
        // post yet must be listed first in my posts.
        pinned.setToTopStartTime(String.valueOf(System.currentTimeMillis()));
        Community.update(pinned);
        AnswerCommunity plain = post("my plain post", me);
        // A post with no author, which my posts must leave out, giving 2 items.
        post("someone else's post", null);

        AnswerActivity screen = Ui.start(AnswerActivity.class, new Intent());
        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(1);
        Ui.idle();
        ListView mine = ((ViewPager) screen.findViewById(R.id.pager)).getChildAt(1).findViewById(R.id.activity_mylist_listview);
        assertEquals(2, Community.items(mine));
        assertEquals(pinned.getObjectId(), ((AnswerCommunity) mine.getItemAtPosition(1)).getObjectId());

        // like my post, and its comment count opens it
        int plainRow = 2;
        Ui.click(Community.row(mine, plainRow).findViewById(R.id.answerLike));
        assertEquals(1, Community.row(AnswerCommunity.class, plain.getObjectId()).get("likes"));
        Ui.click(Community.row(mine, plainRow).findViewById(R.id.answerCommentCount));
        Intent detail = Ui.nextIntent();
        assertEquals(AnswerDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(plain.getObjectId(), ((AnswerCommunity) detail.getSerializableExtra("answerCommunity")).getObjectId());

        // pinning costs 300 coins: with none, the app asks for a donation first
        Ui.click(Community.row(mine, plainRow).findViewById(R.id.btnToTop));
        assertTrue(Ui.dialogText(), Ui.dialogText().contains("您当前功德值:0"));
        Ui.press(screen.getString(R.string.confirm));
        Community.donateFromPicker();
        // With the dialog showing a balance of 0, the donation brings the coins to 2000.
        assertEquals(2000, Community.coins());
        Ui.click(Community.row(mine, plainRow).findViewById(R.id.btnToTop));
        assertTrue(Ui.dialogText(), Ui.dialogText().contains("300功德"));
        Ui.press(screen.getString(R.string.confirm));
        assertEquals("1", Community.row(AnswerCommunity.class, plain.getObjectId()).get("isTop"));
        // 2000 minus the 300 for pinning leaves 1700.
        assertEquals(1700, Community.coins());

        Ui.click(Community.row(mine, plainRow).findViewById(R.id.btnDelete));
        Ui.press(screen.getString(R.string.confirm));
        // Deleting removes the row from the store and from the list, leaving only the pinned post.
        assertNull(Community.row(AnswerCommunity.class, plain.getObjectId()));
        assertEquals(1, Community.items(mine));
    }

    @Test
    public void deletingMyCommentLowersTheCount() {
        AnswerCommunity p = post("a post with my comment", null);
        // commentCount starts at 1 so that deleting the comment must bring it to 0.
        p.setCommentCount(1);
        Community.update(p);
        AnswerComment c = new AnswerComment();
        c.setContent("my comment");
        c.setAuthor(me);
        c.setPostId(p);
        c.setShow(true);
        Ui.save(c);

        AnswerActivity screen = Ui.start(AnswerActivity.class, new Intent());
        ViewPager pager = screen.findViewById(R.id.pager);
        // Tab 2 lists my comments, each shown with the text of its post.
        pager.setCurrentItem(2);
        Ui.idle();
        ListView mine = pager.getChildAt(2).findViewById(R.id.activity_mylist_listview);
        String shown = Ui.texts(Community.row(mine, 1));
        assertTrue(shown, shown.contains("my comment") && shown.contains("a post with my comment"));
        Ui.click(Community.row(mine, 1).findViewById(R.id.btnDelete));
        Ui.press(screen.getString(R.string.confirm));
        assertNull(Community.row(AnswerComment.class, c.getObjectId()));
        assertEquals(0, Community.row(AnswerCommunity.class, p.getObjectId()).get("commentCount"));
        assertEquals(0, Community.items(mine));
    }

    /** A new row on top shifts the next page by one: its repeat is dropped, yet the page was full, so more stay offered. */
    @Test
    public void listsPageOnWhenANewRowShiftsThePages() {
        AnswerCommunity p = post("a post", null);
        // 41 posts and 41 comments by me; with the post by no one, the feed holds 42 posts.
        for (int i = 0; i < 41; i++) {
            post("my post " + i, me);
            AnswerComment c = new AnswerComment();
            c.setContent("my comment " + i);
            c.setAuthor(me);
            c.setPostId(p);
            Ui.save(c);
        }
        AnswerActivity screen = Ui.start(AnswerActivity.class, new Intent());
        ViewPager pager = screen.findViewById(R.id.pager);
        // Visiting tabs 1 and 2 loads their first pages before the new rows are added.
        for (int tab = 1; tab <= 2; tab++) {
            pager.setCurrentItem(tab);
            Ui.idle();
        }
        // One new post and one new comment are saved after the first pages loaded, shifting every
        // later page down by one row.
        post("my newest post", me);
        AnswerComment c = new AnswerComment();
        c.setAuthor(me);
        c.setPostId(p);
        Ui.save(c);
        for (int tab = 0; tab <= 2; tab++) {
            ListView list = pager.getChildAt(tab).findViewById(R.id.activity_mylist_listview);
            assertEquals(20, Community.items(list));
            Community.more(list);
            // The second fetch starts one row earlier than before, so its first row repeats the
            // last one shown and is dropped: 20 plus 19 gives 39, yet 20 rows came back, so more
            // stay offered.
            assertEquals(39, Community.items(list));
            Community.more(list);
            // The last fetch brings every row that existed at first load: 42 in the feed, 41 in
            // each of my tabs; the newest row sits above the first page and is never shown.
            assertEquals(tab == 0 ? 42 : 41, Community.items(list));
        }
    }

    @Test
    public void theFeedPagesByTwentyAndSaysWhenOffline() throws Exception {
        // 21 posts: one more than a page of 20.
        for (int i = 0; i < 21; i++) {
            post("post " + i, null);
        }
        AnswerActivity feed = Ui.start(AnswerActivity.class, new Intent());
        ListView list = feed.findViewById(R.id.activity_mylist_listview);
        assertEquals(20, Community.items(list));
        // The list runs newest first: position 1 holds "post 20" and, after one more fetch,
        // position 21 holds "post 0".
        assertEquals("post 20", ((AnswerCommunity) list.getItemAtPosition(1)).getContent());
        Community.more(list);
        assertEquals(21, Community.items(list));
        assertEquals("post 0", ((AnswerCommunity) list.getItemAtPosition(21)).getContent());

        // Offline, clicking a post only toasts and starts nothing.
        Ui.offline();
        Community.clickRow(list, 1);
        assertEquals(feed.getString(R.string.connect_failuer_toast), Ui.toast());
        assertNull(Ui.nextIntent());
    }
}
