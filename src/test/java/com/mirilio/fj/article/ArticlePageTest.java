/*
 * Exercises the article web page end to end: a banner in the category grid opens the page, and its
 * like, comment, reward, share and back controls are checked against both the screen and the Bmob
 * store. setUp clears the store and also the static like set and comment counter on FApplication,
 * which outlive any one activity. Helpers build the article and its comments through Ui.save.
 * likesOnServer reads the row back with a Bmob query, idling so its callback has run before the
 * count is read. A last test checks the video markup HTMLUtils produces, without any activity.
 */
package com.mirilio.fj.article;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirilio.fj.CategoryActivity;
import com.mirilio.fj.FApplication;
import com.mirilio.fj.R;
import com.mirilio.fj.bowen.BoWenCommentActivity;
import com.mirilio.fj.comment.adapter.AdComment;
import com.mirilio.fj.db.entry.AdEntry;
import com.mirilio.fj.push.MessageListActivity;
import com.mirilio.fj.push.RewardPayActivity;
import com.mirilio.fj.push.WebviewActivity;
import com.mirilio.fj.Ui;
import com.mirilio.fj.utils.HTMLUtils;
import com.mirilio.fj.utils.PreferenceUtil;
import com.mirilio.fj.utils.Utils;
import com.wanpu.pay.PayConnect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobStore;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArticlePageTest {

    @Before
    public void setUp() {
        BmobStore.reset();
        FApplication.confessionLike.clear();
        FApplication.liuyanCount = 0;
    }

    private static AdEntry article() {
        AdEntry ad = new AdEntry();
        ad.adTitle = "放生的功德";
        ad.adClickUrl = "http://127.0.0.1/article";
        // The flags are the string "1": with them the page shows its comment bar and, once loaded,
        // the reward layout; the second test uses "0" for isReward and the reward layout stays
        // hidden.
        ad.isShow = "1";
        ad.isReward = "1";
        // The page shows this stored count as its starting like count, "7".
        ad.likeCount = 7;
        ad.adImage = new BmobFile("a.png", "", "file:///ads/a.png");
        return Ui.save(ad);
    }

    private static AdComment comment(AdEntry ad, String isShow) {
        AdComment c = new AdComment();
        c.setCommentContent("随喜");
        c.setAdEntry(ad);
        c.setIsShow(isShow);
        return Ui.save(c);
    }

    private static int likesOnServer(AdEntry ad) {
        // A one-element array lets the anonymous listener write the count back, since it can only
        // capture effectively final locals.
        final int[] likes = new int[1];
        new BmobQuery<AdEntry>().getObject(ad.getObjectId(), new QueryListener<AdEntry>() {
            @Override
            public void done(AdEntry row, BmobException e) {
                likes[0] = row.likeCount;
            }
        });
        // Idling runs the query's callback; without it likes[0] would still be 0.
        Ui.idle();
        return likes[0];
    }

    @Test
    public void anArticleFromTheBannerCanBeLikedCommentedRewardedAndShared() throws Exception {
        Ui.signUp("13833334444");
        AdEntry ad = article();
        // Two shown comments and one hidden one: the page must count 2, so hidden comments are
        // left out.
        comment(ad, "1");
        comment(ad, "1");
        comment(ad, "0");

        CategoryActivity grid = Ui.start(CategoryActivity.class);
        // Two seconds of looper time let the grid load the banner from the store before its first
        // child is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        LinearLayout banner = grid.findViewById(R.id.adLayout);
        banner.getChildAt(0).findViewById(R.id.image).performClick();
        WebviewActivity page = (WebviewActivity) Ui.next();
        WebView web = page.findViewById(R.id.web);
        assertEquals("http://127.0.0.1/article", shadowOf(web).getLastLoadedUrl());

        TextView likes = page.findViewById(R.id.dianzanCount);
        TextView comments = page.findViewById(R.id.newCount);
        assertEquals(View.VISIBLE, page.findViewById(R.id.liuyanLayout).getVisibility());
        assertEquals("7", likes.getText().toString());
        assertEquals("2", comments.getText().toString());

        Ui.click(page, R.id.dianzanBtn);
        assertEquals("8", likes.getText().toString());
        // The like must also reach the server row: 7 plus one gives 8.
        assertEquals(8, likesOnServer(ad));
        Ui.click(page, R.id.dianzanBtn);
        assertEquals(page.getString(R.string.no_repeat_operation), Ui.toast());
        // The refused second like leaves the server count at 8.
        assertEquals(8, likesOnServer(ad));

        // Reporting a load progress of 100 is what brings up the reward layout; the 500 ms idle
        // lets that change run before it is checked.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, page.findViewById(R.id.rewardLayout).getVisibility());
        Ui.click(page, R.id.reward);
        Intent toReward = Ui.nextIntent();
        assertEquals(RewardPayActivity.class.getName(), toReward.getComponent().getClassName());
        RewardPayActivity reward = Ui.start(RewardPayActivity.class, toReward);
        GridView amounts = reward.findViewById(R.id.reward_gridview);
        // Position 1 of the amounts grid is the 50 entry, confirmed by its label before it is
        // clicked.
        View fifty = amounts.getAdapter().getView(1, null, amounts);
        assertEquals("50", ((TextView) fifty.findViewById(R.id.rewardNum)).getText().toString());
        PreferenceUtil prefs = FApplication.getInstance().preferenceUtil;
        // the pay stand-in answers unpaid: nothing changes and the amounts stay open
        amounts.performItemClick(fifty, 1, 1);
        Ui.idle();
        assertTrue(Ui.toast(), Ui.toast().startsWith("未支付"));
        // An unpaid answer leaves the coin preference empty.
        assertEquals("", prefs.getCoin());
        assertFalse(reward.isFinishing());
        // paid: a reward gives half a donation's coins and no donor flag
        PayConnect.answerNextPayPaidForTest();
        amounts.performItemClick(fifty, 1, 1);
        Ui.idle();
        // Coins are stored encoded, so Utils.Decode reads them back; a paid 50 yields 3000.
        assertEquals("3000", Utils.Decode(prefs.getCoin()));
        assertEquals("", prefs.getDonation(reward));
        assertTrue(reward.isFinishing());

        Ui.click(page, R.id.liuyanBtn);
        Intent toComments = shadowOf(page).getNextStartedActivityForResult().intent;
        BoWenCommentActivity commentPage = Ui.start(BoWenCommentActivity.class, toComments);
        // One second of looper time lets the comment page load before the text is typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Ui.type(commentPage, R.id.commentEdit, "阿弥陀佛");
        Ui.click(commentPage, R.id.sendComment);
        commentPage.findViewById(R.id.back).performClick();
        // The comment page's result is handed back by hand; the count goes from 2 to 3 only once
        // the page has read it.
        shadowOf(page).receiveResult(toComments, shadowOf(commentPage).getResultCode(), shadowOf(commentPage).getResultIntent());
        assertEquals("3", comments.getText().toString());

        Ui.click(page, R.id.shareWx);
        // The share button starts a chooser, and the share intent sits in its EXTRA_INTENT; its
        // text must carry the article URL.
        Intent share = Ui.nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://127.0.0.1/article"));

        Ui.click(page, R.id.back);
        assertTrue(page.isFinishing());
    }

    private static WebviewActivity open(Intent intent) {
        return Ui.start(WebviewActivity.class, intent);
    }

    @Test
    public void backLeadsWhereThePageCameFromAndBrokenPagesClose() throws Exception {
        // Opened from a push message with isReward "0", the page shows neither the comment bar
        // nor, once loaded, the reward layout, and back leads to the message list.
        WebviewActivity pushed = open(new Intent().putExtra("url", "http://127.0.0.1/p").putExtra("title", "无此文章")
                .putExtra("isReward", "0").putExtra("isComeFromPushMessage", true));
        assertEquals(View.GONE, pushed.findViewById(R.id.liuyanLayout).getVisibility());
        WebView web = pushed.findViewById(R.id.web);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, pushed.findViewById(R.id.rewardLayout).getVisibility());
        Ui.click(pushed, R.id.back);
        assertEquals(MessageListActivity.class.getName(), Ui.nextIntent().getComponent().getClassName());

        // Opened from a cover link, back leads to the category grid instead.
        WebviewActivity cover = open(new Intent().putExtra("url", "http://127.0.0.1/c").putExtra("isComeFromClickCoverUrl", true));
        Ui.click(cover, R.id.back);
        assertEquals(CategoryActivity.class.getName(), Ui.nextIntent().getComponent().getClassName());

        // An intent with no url makes the page close at once.
        assertTrue(open(new Intent()).isFinishing());

        WebviewActivity broken = open(new Intent().putExtra("url", "http://127.0.0.1/gone").putExtra("isComeFromMessageList", true));
        web = broken.findViewById(R.id.web);
        // Code -2 is WebViewClient.ERROR_HOST_LOOKUP; within a second of looper time the page must
        // hide the web view, toast and close.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "http://127.0.0.1/gone");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, web.getVisibility());
        assertEquals("页面加载异常,请检查网络!", Ui.toast());
        assertTrue(broken.isFinishing());
    }

    @Test
    public void eachVideoOfAnArticleGetsItsOwnIdAndPreview() {
        // Two video tags with a paragraph between them make up the whole input; the other
        // arguments are left empty.
        String page = HTMLUtils.parseContent(RuntimeEnvironment.getApplication(),
                "<video src=\"a.mp4\"></video><p>text</p><video src=\"b.mp4\"></video>", new String[]{}, "", "t", "", 16);
        // Each video must get an id and be followed by a preview image whose viewVideo call names
        // that same id.
        Matcher video = Pattern.compile("<video id=\"(\\w+)\"[^>]*></video><div class=\"content_img\"><img onclick=\"viewVideo\\('(\\w+)'\\)").matcher(page);
        Set<String> ids = new HashSet<>();
        while (video.find()) {
            assertEquals(video.group(1), video.group(2));
            ids.add(video.group(1));
        }
        // The ids go into a set, so two entries prove the two videos got distinct ids and not
        // merely matching pairs.
        assertEquals(2, ids.size());
    }
}
