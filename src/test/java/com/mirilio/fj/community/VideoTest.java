/*
 * Exercises the video screens: the list with pinning, hiding, paging, likes, shares and comment
 * links; the player page with its full-screen custom view and share; and the comment screen with
 * posting, liking, deleting and its limit. Rows are saved through video() and comment(), and
 * screens are started with the entry as an extra. Assertions read list adapters, cloud rows and
 * the player's views. setUp zeroes the static FApplication.liuyanCount because the five-comment
 * limit reads it, and its value would otherwise carry over between tests.
 */
package com.mirilio.fj.community;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirilio.fj.FApplication;
import com.mirilio.fj.R;
import com.mirilio.fj.Ui;
import com.mirilio.fj.user.SpecialUser;
import com.mirilio.fj.video.VideoComment;
import com.mirilio.fj.video.VideoCommentActivity;
import com.mirilio.fj.video.VideoListActivity;
import com.mirilio.fj.video.VideoListEntry;
import com.mirilio.fj.video.VideoWebviewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.bmob.v3.BmobStore;
import cn.bmob.v3.datatype.BmobFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Videos: the list, the player page with its full-screen toggle, and the comments. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * The author of comments that this user may delete.
     */
    private SpecialUser me;

    @Before
    public void setUp() {
        Ui.stepClock(1000);
        BmobStore.reset();
        FApplication.liuyanCount = 0;
        me = Ui.signUp("13800000007", SpecialUser.userState_normal);
    }

    /** A video row as the cloud holds it (the app never sets isShow or isToTop). */
    private static VideoListEntry video(String title, String isShow) {
        VideoListEntry v = new VideoListEntry();
        v.setTitle(title);
        v.setUrl("http://127.0.0.1:9/" + title);
        v.setEmtfCount(0);
        // isShow is set before the save, so it is stored with the new row.
        Community.set(v, "isShow", isShow);
        return Ui.save(v);
    }

    /**
     * author may be null for a comment this user does not own; isShow "1" keeps it listed.
     */
    private static VideoComment comment(VideoListEntry video, String text, SpecialUser author) {
        VideoComment c = new VideoComment();
        c.setCommentContent(text);
        c.setVideoListEntry(video);
        c.setSpecialUser(author);
        c.setIsShow("1");
        c.setLikeCount(0);
        return Ui.save(c);
    }

    /**
     * Waits until exactly rows items are shown before handing back the list.
     */
    private static ListView list(android.app.Activity a, int rows) throws InterruptedException {
        ListView list = a.findViewById(R.id.activity_mylist_listview);
        Ui.await(() -> Community.items(list) == rows);
        return list;
    }

    @Test
    public void watchAVideoAndCommentOnIt() throws Exception {
        // pinned is saved first and so is the oldest, yet isToTop places it at position 1. hidden
        // has isShow "0" and is left out, which gives 2 rows.
        VideoListEntry pinned = video("pinned", "1");
        Community.set(pinned, "isToTop", "1");
        Community.update(pinned);
        VideoListEntry newer = video("newer", "1");
        video("hidden", "0");
        comment(newer, "a comment", null);

        VideoListActivity screen = Ui.start(VideoListActivity.class, new Intent().putExtra("categoryName", "佛学视频"));
        ListView videos = list(screen, 2);
        assertEquals(2, Community.items(videos));
        assertEquals("pinned", ((VideoListEntry) videos.getItemAtPosition(1)).getTitle());
        // Row 2 is newer; clicking it counts a click and queues the player intent.
        Community.clickRow(videos, 2);
        assertEquals(1, Community.row(VideoListEntry.class, newer.getObjectId()).get("clickCount"));

        VideoWebviewActivity player = Ui.start(VideoWebviewActivity.class, Ui.nextIntent());
        // The player loads the video's own url.
        assertEquals(newer.getUrl(), shadowOf((android.webkit.WebView) player.findViewById(R.id.webView)).getLastLoadedUrl());
        TextView newCount = player.findViewById(R.id.newCount);
        // newCount shows the one comment saved above.
        assertEquals("1", newCount.getText().toString());

        Ui.click(player, R.id.liuyanLayout);
        // toComments is kept so the comment screen's result can be handed back to the player
        // later.
        Intent toComments = Ui.nextIntent();
        VideoCommentActivity comments = Ui.start(VideoCommentActivity.class, toComments);
        ListView rows = list(comments, 1);
        ((EditText) comments.findViewById(R.id.commentEdit)).setText("beautiful");
        Ui.click(comments, R.id.sendComment);
        Ui.await(() -> Community.items(rows) == 2);
        // The new comment is listed first and is stored shown.
        assertEquals("beautiful", ((VideoComment) rows.getItemAtPosition(1)).getCommentContent());
        assertEquals(1, Community.rows(VideoComment.class, "commentContent", "beautiful", "isShow", "1").size());

        // Row 2 is the older comment; two taps give a likeCount of only 1.
        Ui.click(Community.row(rows, 2).findViewById(R.id.confessionLayout));
        Ui.click(Community.row(rows, 2).findViewById(R.id.confessionLayout));
        assertEquals(1, Community.rows(VideoComment.class, "commentContent", "a comment").get(0).get("likeCount"));

        Ui.click(comments, R.id.back);
        // Robolectric does not pass results between activities by itself, so the result is fed to
        // the player by hand, and the player then counts 2.
        shadowOf(player).receiveResult(toComments, shadowOf(comments).getResultCode(), shadowOf(comments).getResultIntent());
        assertEquals("2", newCount.getText().toString());
    }

    @Test
    public void fullScreenWhileTheVideoAsksAndShare() {
        VideoListEntry v = video("a video", "1");
        VideoWebviewActivity player = Ui.start(VideoWebviewActivity.class, new Intent().putExtra("videoListEntry", v));
        WebChromeClient chrome = shadowOf((android.webkit.WebView) player.findViewById(R.id.webView)).getWebChromeClient();
        View video = new FrameLayout(player);
        // Showing a custom view sets the fullscreen flag, hides the rest of the page and parents
        // the view in videoLayout. Hiding it reverses all three and detaches the view.
        chrome.onShowCustomView(video, () -> { });
        assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.INVISIBLE, player.findViewById(R.id.nonVideoLayout).getVisibility());
        assertEquals(video.getParent(), player.findViewById(R.id.videoLayout));
        chrome.onHideCustomView();
        assertEquals(0, player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(View.VISIBLE, player.findViewById(R.id.nonVideoLayout).getVisibility());
        assertNull(video.getParent());

        Ui.click(player, R.id.shareWx);
        Intent share = Ui.nextIntent();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps a text intent whose text contains the video url.
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains(v.getUrl()));
    }

    @Test
    public void likeShareAndDiscussFromTheList() throws Exception {
        VideoListEntry v = video("a video", "1");
        VideoListActivity screen = Ui.start(VideoListActivity.class, new Intent());
        ListView videos = list(screen, 1);
        Ui.click(Community.row(videos, 1).findViewById(R.id.emtfCountLayout));
        // The second tap toasts no_repeat_operation, and emtfCount stays at 1.
        Ui.click(Community.row(videos, 1).findViewById(R.id.emtfCountLayout));
        assertEquals(screen.getString(R.string.no_repeat_operation), Ui.toast());
        assertEquals(1, Community.row(VideoListEntry.class, v.getObjectId()).get("emtfCount"));

        Ui.click(Community.row(videos, 1).findViewById(R.id.shareCountLayout));
        assertEquals(Intent.ACTION_CHOOSER, Ui.nextIntent().getAction());
        assertEquals(1, Community.row(VideoListEntry.class, v.getObjectId()).get("shareCount"));

        // Discuss opens the comments with the entry under listVideoEntry, the same key the comment
        // screen is started with in the other tests.
        Ui.click(Community.row(videos, 1).findViewById(R.id.discussCountLayout));
        Intent toComments = Ui.nextIntent();
        assertEquals(VideoCommentActivity.class.getName(), toComments.getComponent().getClassName());
        assertEquals(v.getObjectId(), ((VideoListEntry) toComments.getSerializableExtra("listVideoEntry")).getObjectId());
    }

    @Test
    public void deleteOnlyMyOwnCommentAndAtMostFive() throws Exception {
        VideoListEntry v = video("a video", "1");
        comment(v, "theirs", null);
        VideoComment mine = comment(v, "mine", me);
        VideoCommentActivity comments = Ui.start(VideoCommentActivity.class, new Intent().putExtra("listVideoEntry", v));
        ListView rows = list(comments, 2);
        // Row 2 holds the other author's comment, so its delete button is gone; row 1 is the newer
        // comment, which this user owns.
        assertEquals(View.GONE, Community.row(rows, 2).findViewById(R.id.delete).getVisibility());
        Ui.click(Community.row(rows, 1).findViewById(R.id.delete));
        // Deleting after the confirm removes both the cloud row and the list item.
        Ui.press(comments.getString(R.string.confirm));
        assertNull(Community.row(VideoComment.class, mine.getObjectId()));
        assertEquals(1, Community.items(rows));

        // Sending an empty comment is refused with a toast.
        Ui.click(comments, R.id.sendComment);
        assertEquals("请填写评论!", Ui.toast());
        // Setting the counter to five as if five comments were already sent trips the limit, and
        // nothing is saved.
        FApplication.liuyanCount = 5;
        ((EditText) comments.findViewById(R.id.commentEdit)).setText("one too many");
        Ui.click(comments, R.id.sendComment);
        assertEquals(comments.getString(R.string.liuyanMaxtCount), Ui.toast());
        assertEquals(1, Community.rows(VideoComment.class).size());
    }

    @Test
    public void aFullPageWithAVideoWithoutUrlStillOffersMore() throws Exception {
        for (int i = 0; i < 21; i++) {
            video("v" + i, "1");
        }
        // 22 videos exist, and the one without a url is saved last.
        Community.setColumn(video("no url", "1"), "url", null);
        // A full page of 20 less the one without a url shows 19, yet more is still offered and
        // brings the total to 21.
        ListView videos = list(Ui.start(VideoListActivity.class, new Intent()), 19);
        Community.more(videos);
        Ui.await(() -> Community.items(videos) > 19);
        assertEquals(21, Community.items(videos));
    }

    @Test
    public void aRecycledRowDropsTheEarlierVideosPicture() throws Exception {
        Community.setColumn(video("pictured", "1"), "imageUrl", new BmobFile("p.png", "", new java.io.File("src/main/assets/video_img.png").getAbsolutePath()));
        video("bare", "1");
        ListView videos = list(Ui.start(VideoListActivity.class, new Intent()), 2);
        ImageView image = Community.row(videos, 2).findViewById(R.id.image);
        Ui.await(() -> Ui.showsPicture(image));
        // Reusing row 2's view for position 1, the bare video, must clear the picture it showed
        // before.
        videos.getAdapter().getView(1, Community.row(videos, 2), videos);
        assertFalse(Ui.showsPicture(image));
    }
}
