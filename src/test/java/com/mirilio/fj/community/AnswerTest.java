package com.mirilio.fj.community;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirilio.fj.FApplication;
import com.mirilio.fj.R;
import com.mirilio.fj.answer.AnswerActivity;
import com.mirilio.fj.answer.AnswerDetailActivity;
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
        BmobStore.reset();
        me = Ui.signIn("13800000001");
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
        File f = File.createTempFile("gallery", ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    @Test
    public void postWithPictureAppearsInTheFeed() throws Exception {
        post("older post", null);
        AnswerActivity feed = Ui.start(AnswerActivity.class, new Intent().putExtra("categoryName", "佛友社区"));
        Ui.click(feed, R.id.answer);
        Intent toUpload = Ui.nextStarted();
        UploadAnswerActivity upload = (UploadAnswerActivity) Ui.start(UploadAnswerActivity.class, toUpload);
        ((EditText) upload.findViewById(R.id.answerEditText)).setText("my first post");

        // the add tile of the picture grid opens the picker
        GridView grid = upload.findViewById(R.id.lv_image);
        Ui.layout(grid);
        Ui.click(grid.getChildAt(0).findViewById(R.id.iv_image));
        Intent toPicker = Ui.nextStarted();
        MediaProvider.paths.clear();
        MediaProvider.paths.add(picture().getPath());
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        PhotoPickerActivity picker = Ui.start(PhotoPickerActivity.class, toPicker);
        GridView photos = picker.findViewById(R.id.photo_gridview);
        Ui.clickRow(photos, 1);
        Ui.click(picker, R.id.ll_right);
        shadowOf(upload).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        Ui.click(upload, R.id.uploadConfession);
        Ui.await(() -> upload.isFinishing());
        assertTrue(upload.isFinishing());
        List<Map<String, Object>> rows = Ui.rows(AnswerCommunity.class, "content", "my first post");
        assertEquals(1, rows.size());
        String files = (String) rows.get(0).get("fileListPath");
        assertTrue(files, files.startsWith("file://") && new File(files.substring(7)).isFile());
        assertEquals(me.getObjectId(), ((BmobPointer) rows.get(0).get("author")).getObjectId());

        shadowOf(feed).receiveResult(toUpload, shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
        Ui.idle();
        ListView list = feed.findViewById(R.id.activity_mylist_listview);
        Ui.layout(list);
        String shown = Ui.texts(list);
        assertTrue(shown, shown.contains("my first post") && shown.contains("older post"));
    }

    @Test
    public void postingNeedsSignInAndStopsAtThreeADay() {
        BmobUser.logOut();
        AnswerActivity feed = Ui.start(AnswerActivity.class, new Intent());
        Ui.click(feed, R.id.answer);
        assertEquals(LoginActivity.class.getName(), Ui.nextStarted().getComponent().getClassName());
        assertEquals(feed.getString(R.string.login_first), Ui.toast());

        Ui.signIn("13800000002");
        FApplication.getInstance().preferenceUtil.setString("uploadAnswerRecord", Utils.getDate() + ";3");
        Ui.click(feed, R.id.answer);
        assertNull(Ui.nextStarted());
        assertTrue(Ui.toast(), Ui.toast().startsWith("今日发帖数已经达到3条"));

        // a record of an earlier day counts no more
        FApplication.getInstance().preferenceUtil.setString("uploadAnswerRecord", "2000-01-01;3");
        Ui.click(feed, R.id.answer);
        UploadAnswerActivity upload = Ui.start(UploadAnswerActivity.class, Ui.nextStarted());
        ((EditText) upload.findViewById(R.id.answerEditText)).setText("   ");
        Ui.click(upload, R.id.uploadConfession);
        assertEquals("请填写问题描述!", Ui.toast());
        assertFalse(upload.isFinishing());
        assertEquals(0, Ui.rows(AnswerCommunity.class).size());
    }

    @Test
    public void likeAndOpenFromTheFeed() {
        AnswerCommunity p = post("a post to like", null);
        AnswerActivity feed = Ui.start(AnswerActivity.class, new Intent());
        ListView list = feed.findViewById(R.id.activity_mylist_listview);
        TextView like = Ui.row(list, 1).findViewById(R.id.answerLike);
        Ui.click(like);
        assertEquals(1, Ui.row(AnswerCommunity.class, p.getObjectId()).get("likes"));
        assertEquals("1", ((TextView) Ui.row(list, 1).findViewById(R.id.answerLike)).getText().toString());
        Ui.click(Ui.row(list, 1).findViewById(R.id.answerLike));
        assertEquals(feed.getString(R.string.no_repeat_operation), Ui.toast());
        assertEquals(1, Ui.row(AnswerCommunity.class, p.getObjectId()).get("likes"));

        Ui.clickRow(list, 1);
        Intent detail = Ui.nextStarted();
        assertEquals(AnswerDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(p.getObjectId(), ((AnswerCommunity) detail.getSerializableExtra("answerCommunity")).getObjectId());
        assertEquals(1, Ui.row(AnswerCommunity.class, p.getObjectId()).get("adClickCount"));
    }

    @Test
    public void myPostsPinnedFirstThenPinAndDelete() {
        AnswerCommunity pinned = post("my pinned post", me);
        pinned.setIsTop("1");
        pinned.setToTopStartTime(String.valueOf(System.currentTimeMillis()));
        Ui.update(pinned);
        AnswerCommunity plain = post("my plain post", me);
        post("someone else's post", null);

        AnswerActivity screen = Ui.start(AnswerActivity.class, new Intent());
        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(1);
        Ui.idle();
        ListView mine = ((ViewPager) screen.findViewById(R.id.pager)).getChildAt(1).findViewById(R.id.activity_mylist_listview);
        assertEquals(2, Ui.items(mine));
        assertEquals(pinned.getObjectId(), ((AnswerCommunity) mine.getItemAtPosition(1)).getObjectId());

        // like my post, and its comment count opens it
        int plainRow = 2;
        Ui.click(Ui.row(mine, plainRow).findViewById(R.id.answerLike));
        assertEquals(1, Ui.row(AnswerCommunity.class, plain.getObjectId()).get("likes"));
        Ui.click(Ui.row(mine, plainRow).findViewById(R.id.answerCommentCount));
        Intent detail = Ui.nextStarted();
        assertEquals(AnswerDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(plain.getObjectId(), ((AnswerCommunity) detail.getSerializableExtra("answerCommunity")).getObjectId());

        // pinning costs 300 coins: with none, the app asks for a donation first
        Ui.click(Ui.row(mine, plainRow).findViewById(R.id.btnToTop));
        assertTrue(Ui.dialogText(), Ui.dialogText().contains("您当前功德值:0"));
        Ui.dialogClick(screen.getString(R.string.confirm));
        Ui.donateFromPicker();
        assertEquals(2000, Ui.coins());
        Ui.click(Ui.row(mine, plainRow).findViewById(R.id.btnToTop));
        assertTrue(Ui.dialogText(), Ui.dialogText().contains("300功德"));
        Ui.dialogClick(screen.getString(R.string.confirm));
        assertEquals("1", Ui.row(AnswerCommunity.class, plain.getObjectId()).get("isTop"));
        assertEquals(1700, Ui.coins());

        Ui.click(Ui.row(mine, plainRow).findViewById(R.id.btnDelete));
        Ui.dialogClick(screen.getString(R.string.confirm));
        assertNull(Ui.row(AnswerCommunity.class, plain.getObjectId()));
        assertEquals(1, Ui.items(mine));
    }

    @Test
    public void deletingMyCommentLowersTheCount() {
        AnswerCommunity p = post("a post with my comment", null);
        p.setCommentCount(1);
        Ui.update(p);
        AnswerComment c = new AnswerComment();
        c.setContent("my comment");
        c.setAuthor(me);
        c.setPostId(p);
        c.setShow(true);
        Ui.save(c);

        AnswerActivity screen = Ui.start(AnswerActivity.class, new Intent());
        ViewPager pager = screen.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        Ui.idle();
        ListView mine = pager.getChildAt(2).findViewById(R.id.activity_mylist_listview);
        String shown = Ui.texts(Ui.row(mine, 1));
        assertTrue(shown, shown.contains("my comment") && shown.contains("a post with my comment"));
        Ui.click(Ui.row(mine, 1).findViewById(R.id.btnDelete));
        Ui.dialogClick(screen.getString(R.string.confirm));
        assertNull(Ui.row(AnswerComment.class, c.getObjectId()));
        assertEquals(0, Ui.row(AnswerCommunity.class, p.getObjectId()).get("commentCount"));
        assertEquals(0, Ui.items(mine));
    }

    @Test
    public void theFeedPagesByTwentyAndSaysWhenOffline() throws Exception {
        for (int i = 0; i < 21; i++) {
            post("post " + i, null);
        }
        AnswerActivity feed = Ui.start(AnswerActivity.class, new Intent());
        ListView list = feed.findViewById(R.id.activity_mylist_listview);
        assertEquals(20, Ui.items(list));
        assertEquals("post 20", ((AnswerCommunity) list.getItemAtPosition(1)).getContent());
        Ui.more(list);
        assertEquals(21, Ui.items(list));
        assertEquals("post 0", ((AnswerCommunity) list.getItemAtPosition(21)).getContent());

        Ui.offline();
        Ui.clickRow(list, 1);
        assertEquals(feed.getString(R.string.connect_failuer_toast), Ui.toast());
        assertNull(Ui.nextStarted());
    }
}
