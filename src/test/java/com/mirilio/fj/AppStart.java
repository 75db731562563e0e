/*
 * Drives the real launch path under Robolectric with native graphics. nextScreen pumps the main
 * looper until an activity start is recorded, open builds and resumes that activity from the
 * intent, and show logs the screen's visible texts and renders its window into a PNG. The test
 * chains these from the logo screen through login and skip to the category grid. Ui reuses
 * nextScreen and open for its own next().
 */
package com.mirilio.fj;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import cn.smssdk.gui.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start as Android runs it: FApplication, the splash, then the next screens. Each screen's
 * class and visible texts are printed and a PNG of it is saved under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** Runs the main looper (and waits for background work) until the app starts another screen. */
    public static Intent nextScreen() throws InterruptedException {
        // Runs up to 100 rounds of 100 ms looper time plus 20 ms real sleep: at most 10 s of
        // simulated time and about 2 s of wall time before it fails.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            // The real pause lets background threads post their results to the main looper before
            // the next round.
            Thread.sleep(20);
        }
        throw new AssertionError("no screen was started");
    }

    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) throws Exception {
        // Needs an explicit component in the intent; an implicit intent has a null component and
        // this line throws.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Runs what setup posted, so the saved picture and texts show the screen after its first
        // messages.
        shadowOf(Looper.getMainLooper()).idle();
        show(activity);
        return activity;
    }

    public static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName() + ": " + Ui.texts(root));
        File dir = new File("target/screens");
        dir.mkdirs();
        // A root not yet laid out measures 0, and a bitmap cannot be 0 wide or high, so each side
        // is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Named by the screen's simple class name, so a later run of the same screen overwrites
        // the file.
        try (FileOutputStream out = new FileOutputStream(new File(dir, activity.getClass().getSimpleName() + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void startReachesTheMainGrid() throws Exception {
        Activity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        show(logo);
        Activity login = open(nextScreen());
        assertEquals(LoginActivity.class, login.getClass());

        login.findViewById(R.id.skip).performClick();
        Activity category = open(nextScreen());
        assertEquals(CategoryActivity.class, category.getClass());
        GridView grid = category.findViewById(R.id.gridview);
        assertEquals(14, grid.getAdapter().getCount());
    }
}
