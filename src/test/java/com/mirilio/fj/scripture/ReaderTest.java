/*
 * Tests of ContentWebViewpage, the scripture reader. Each test adds a fresh "Heart" entry and
 * opens the reader for it. Tests then drive one feature through taps, activity results and
 * lifecycle calls: collecting, settings that reload the page, auto-scroll, the saved reading
 * place, and reading aloud with its free-play count and coin cost. Results from Settings and
 * PayActivity are handed back by hand. Speech is driven through Robolectric's TextToSpeech shadow,
 * and giveText must supply the spoken text after every page load.
 */
package com.mirilio.fj.scripture;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.mirilio.fj.AppStart;
import com.mirilio.fj.FApplication;
import com.mirilio.fj.PayActivity;
import com.mirilio.fj.R;
import com.mirilio.fj.Ui;
import com.mirilio.fj.db.entry.FjEntry;
import com.mirilio.fj.set.Settings;
import com.mirilio.fj.utils.PreferenceUtil;
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.viewpage.ContentWebViewpage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The reader (ContentWebViewpage): text, collection, settings, place, auto-scroll and reading aloud. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    private FjEntry heart;
    /**
     * The app's preferences, set before opening the reader and read afterwards for free plays,
     * scrolling, bookmarks and coins.
     */
    private PreferenceUtil prefs;

    @Before
    public void setUp() {
        Ui.reset();
        heart = Scriptures.add("Heart", "原文");
        prefs = FApplication.getInstance().preferenceUtil;
    }

    @Test
    public void readerShowsTitleAndEmptyTextCollectsAndHandsIdBack() throws Exception {
        // A downloaded text (its path holds "data"): bytes standing for an encrypted text.
        File text = new File(RuntimeEnvironment.getApplication().getFilesDir(), "data/heart.txt");
        text.getParentFile().mkdirs();
        Files.write(text.toPath(), new byte[]{7, 1, 9, 3});
        // The entry's url is pointed at the file and stored, so the reader loads it from the
        // database.
        heart.url = text.getPath();
        Scriptures.db().updateFjState(heart);
        ContentWebViewpage reader = Scriptures.openReader(heart).get();

        // No decoder is written here, so the page holds the title and an empty text.
        assertEquals("详情", ((TextView) reader.findViewById(R.id.titleText)).getText().toString());
        // Scriptures.page returns the HTML the reader put into its page.
        String page = Scriptures.page(reader);
        assertTrue(page.contains("<h3>Heart</h3>"));
        assertTrue(page.contains("<div class=\"content\"></div>"));

        // Collecting is a toggle: the first tap stores "1", the second stores "0", each with its
        // own toast.
        reader.findViewById(R.id.collection).performClick();
        assertEquals("1", Scriptures.stored(heart).isCollection);
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        reader.findViewById(R.id.collection).performClick();
        assertEquals("0", Scriptures.stored(heart).isCollection);
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());

        // Back finishes with RESULT_OK and hands the id back as an int extra, while the opening
        // intent carries it as a String.
        reader.findViewById(R.id.back).performClick();
        assertTrue(reader.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        assertEquals(heart.jingId, shadowOf(reader).getResultIntent().getIntExtra("id", -1));
    }

    @Test
    public void settingsHandBackTheirResultAndTheTextReloadsInTheNewFontAndBackground() throws Exception {
        ActivityController<ContentWebViewpage> controller = Scriptures.openReader(heart);
        ContentWebViewpage reader = controller.get();
        // Before any settings change, the page uses a 24px font and the #e8d5aa background.
        assertTrue(Scriptures.page(reader).contains("font-size: 24px"));
        assertTrue(Scriptures.page(reader).contains("background: #e8d5aa"));

        reader.findViewById(R.id.set).performClick();
        ShadowActivity.IntentForResult toSettings = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(Settings.class.getName(), toSettings.intent.getComponent().getClassName());
        Activity settings = AppStart.open(toSettings.intent);
        // Choosing the huge font and the white background makes back return isResetFont true.
        settings.findViewById(R.id.onFontsize_hugeClcik).performClick();
        settings.findViewById(R.id.content_bg_whiteClick).performClick();
        settings.findViewById(R.id.back).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("isResetFont", false));

        // The result is delivered between pause and resume, as Android does for a returning
        // activity. The reader only records isResetFont then, and the page is rebuilt with 30px
        // and #ffffff after resume.
        controller.pause();
        shadowOf(reader).receiveResult(toSettings.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertEquals(true, ReflectionHelpers.getField(reader, "isResetFont"));
        controller.resume();
        Scriptures.waitLoaded(reader);
        assertTrue(Scriptures.page(reader).contains("font-size: 30px"));
        assertTrue(Scriptures.page(reader).contains("background: #ffffff"));
    }

    @Test
    public void autoScrollRunsWhileOpenAndStopsWhenLeft() throws Exception {
        // With fast auto-scroll on, the page has moved after 800 ms by a whole number of fast
        // steps, so each step moves it by exactly scroll_speed_fast.
        prefs.setScrollSelf(RuntimeEnvironment.getApplication(), true);
        prefs.setScrollSpeed(Settings.scroll_speed_fast);
        ActivityController<ContentWebViewpage> controller = Scriptures.openReader(heart);
        WebView webView = controller.get().findViewById(R.id.webView);
        Ui.settle(800);
        int scrolled = webView.getScrollY();
        assertTrue(scrolled > 0);
        assertEquals(0, scrolled % Settings.scroll_speed_fast);

        // After pause, a 200 ms settle lets any queued step run; from then on the position must
        // not change.
        controller.pause();
        Ui.settle(200);
        scrolled = webView.getScrollY();
        Ui.settle(800);
        assertEquals(scrolled, webView.getScrollY());
    }

    @Test
    public void readingPlaceIsSavedOnlyForDonorsAndRestoredWithBookmarksOn() throws Exception {
        // Without a donation the place is not stored: the stored scrollPosition stays 0 after
        // reading to 400.
        readTo(400);
        assertEquals(0, Scriptures.stored(heart).scrollPosition);

        ActivityController<ContentWebViewpage> controller = Scriptures.openReader(heart);
        // After a donation, the bookmark setting is switched on and must read non-zero. The reader
        // is then closed completely before reading again.
        Scriptures.donate(controller.get());
        controller.get().findViewById(R.id.set).performClick();
        Activity settings = AppStart.open(shadowOf(controller.get()).getNextStartedActivity());
        settings.findViewById(R.id.mark_set).performClick();
        assertNotEquals(0, prefs.getMarkset(settings));
        controller.pause().stop().destroy();

        // Now the place is stored as 400, and a newly opened reader scrolls back to 400 once
        // loaded.
        readTo(400);
        assertEquals(400, Scriptures.stored(heart).scrollPosition);
        WebView webView = Scriptures.openReader(heart).get().findViewById(R.id.webView);
        Ui.settle(1200);
        assertEquals(400, webView.getScrollY());
    }

    /** Opens the reader, scrolls the page by touch to y and leaves. */
    private void readTo(int y) throws Exception {
        ActivityController<ContentWebViewpage> controller = Scriptures.openReader(heart);
        WebView webView = controller.get().findViewById(R.id.webView);
        // scrollTo moves the page and the ACTION_UP touch follows, as a finger lift would. The
        // settle lets the reader handle it before back is tapped.
        webView.scrollTo(0, y);
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        Ui.settle(100);
        controller.get().findViewById(R.id.back).performClick();
        controller.pause().stop().destroy();
    }

    @Test
    public void readingAloudHidesTheLoadingViewWhenSpeakingStarts() throws Exception {
        ContentWebViewpage reader = Scriptures.openReader(heart).get();
        giveText(reader);
        // The first play is free: the voice panel and the loading view show, and the free count
        // goes from 0 to 1.
        reader.findViewById(R.id.voice).performClick();
        View panel = reader.findViewById(R.id.voiceControlLayout);
        View loading = reader.findViewById(R.id.loadVoice);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(1, prefs.getvoiceFreeCount());

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The engine's init is fired by hand. The looper then runs one task at a time, at most 20,
        // so the state where loading is hidden but the panel is still open can be checked before
        // speaking ends.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        for (int i = 0; i < 20 && loading.getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.voiceImage).getVisibility());
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(TEXT, shadowOf(tts).getLastSpokenText());

        // Settling lets speaking finish, which shows the done toast and hides the panel.
        Ui.settle(100);
        assertEquals("播放完毕!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void afterTheFreePlaysReadingAloudAsksForDonationThenSpendsThirtyCoins() throws Exception {
        // A free count of 5 counts as used up here, so the tap asks for donation instead of
        // speaking.
        prefs.setvoiceFreeCount(5);
        ActivityController<ContentWebViewpage> controller = Scriptures.openReader(heart);
        ContentWebViewpage reader = controller.get();
        giveText(reader);
        reader.findViewById(R.id.voice).performClick();
        assertEquals("您当前功德值:0", Scriptures.dialogTitle());
        assertEquals(View.GONE, reader.findViewById(R.id.voiceControlLayout).getVisibility());
        // Confirming the dialog opens a popup. Its donation button starts PayActivity with the
        // reader's payType, and Ui.pay completes that payment.
        Ui.press("确定");
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_donation).performClick();
        Intent payIntent = shadowOf(reader).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), payIntent.getComponent().getClassName());
        assertEquals(PayActivity.pay_contentWebview, payIntent.getStringExtra("payType"));
        Ui.pay(payIntent);
        Ui.settle(100);

        // Pause and resume reload the page, which replaces the content, so the text is given
        // again.
        controller.pause().resume();
        Scriptures.waitLoaded(reader);
        giveText(reader);
        reader.findViewById(R.id.voice).performClick();
        assertEquals("您当前功德值:2000", Scriptures.dialogTitle());
        Ui.press("确定");
        assertEquals(View.VISIBLE, reader.findViewById(R.id.voiceControlLayout).getVisibility());
        // Reading aloud costs 30 coins: 2000 − 30 = 1970. The coin value is kept encoded in
        // preferences and read back with Utils.Decode, and the free count goes from 5 to 6.
        assertEquals(1970, reader.gdCoin);
        assertEquals("1970", Utils.Decode(prefs.getCoin()));
        assertEquals(6, prefs.getvoiceFreeCount());
    }

    @Test
    public void readingAloudNeedsNetworkAndAText() throws Exception {
        ContentWebViewpage reader = Scriptures.openReader(heart).get();
        // With no text, the tap opens no panel and uses no free play.
        reader.findViewById(R.id.voice).performClick();
        assertEquals(View.GONE, reader.findViewById(R.id.voiceControlLayout).getVisibility());
        assertEquals(0, prefs.getvoiceFreeCount());

        giveText(reader);
        Ui.offline();
        // With text but no network, a toast shows and the panel stays hidden.
        reader.findViewById(R.id.voice).performClick();
        assertEquals("请先打开手机网络!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, reader.findViewById(R.id.voiceControlLayout).getVisibility());
    }

    @Test
    public void speechEngineFailureStopsReadingWithAnAlert() throws Exception {
        ContentWebViewpage reader = Scriptures.openReader(heart).get();
        giveText(reader);
        reader.findViewById(R.id.voice).performClick();
        // An init ERROR hides the panel and shows an alert dialog titled "语音播放提示".
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        Ui.settle(100);
        assertEquals(View.GONE, reader.findViewById(R.id.voiceControlLayout).getVisibility());
        assertEquals("语音播放提示", Scriptures.dialogTitle());
    }

    @Test
    public void leavingTheReaderWhileReadingAloudReleasesTheSpeech() throws Exception {
        ActivityController<ContentWebViewpage> controller = Scriptures.openReader(heart);
        giveText(controller.get());
        controller.get().findViewById(R.id.voice).performClick();
        // Destroying the reader while it speaks must shut the speech engine down.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }

    /**
     * The text handed to the reader and expected as the last spoken text.
     */
    private static final String TEXT = "a short text of the test";

    /** The scripture texts stay encrypted (no decoder here), so the test gives the page a text of its own to read. */
    private static void giveText(ContentWebViewpage reader) {
        // Writes the reader's private content field by reflection. It must be done again after any
        // page reload, since loading replaces the field.
        ReflectionHelpers.setField(reader, "content", TEXT);
    }
}
