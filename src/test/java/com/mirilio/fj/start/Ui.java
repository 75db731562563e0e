package com.mirilio.fj.start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.mirilio.fj.AppStart;
import com.mirilio.fj.R;
import com.mirilio.fj.db.entry.CategoryEntry;
import com.mirilio.fj.user.SpecialUser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Small steps the job tests share: idle the app, seed cloud rows, read toasts, press dialog buttons. */
public final class Ui {
    private Ui() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores a row in the in-memory cloud as the app's own save would. */
    public static <T extends BmobObject> T save(T row) {
        row.save(new SaveListener<String>() {
            @Override
            public void done(String id, BmobException e) {
            }
        });
        idle();
        return row;
    }

    /** Signs a user up (password "secret1") as the app's registration does; the user is then the current one. */
    public static SpecialUser signUp(String name) {
        SpecialUser user = new SpecialUser();
        user.setUsername(name);
        user.setPassword("secret1");
        user.signUp(new SaveListener<SpecialUser>() {
            @Override
            public void done(SpecialUser s, BmobException e) {
            }
        });
        idle();
        return BmobUser.getCurrentUser(SpecialUser.class);
    }

    /** Starts a screen as the app would with this intent (created, started, resumed). */
    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
        idle();
        return activity;
    }

    public static <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent());
    }

    /** The next screen the app started, opened like AppStart does. */
    public static Activity next() throws Exception {
        return AppStart.open(AppStart.nextScreen());
    }

    public static Intent nextIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Position of the main grid's tile with this name, -1 when the grid has none. */
    public static int tile(Activity grid, String name) {
        GridView tiles = grid.findViewById(R.id.gridview);
        for (int i = 0; i < tiles.getAdapter().getCount(); i++) {
            if (name.equals(((CategoryEntry) tiles.getAdapter().getItem(i)).categoryName)) {
                return i;
            }
        }
        return -1;
    }

    public static void tapTile(Activity grid, String name) {
        GridView tiles = grid.findViewById(R.id.gridview);
        int position = tile(grid, name);
        assertTrue(name, position >= 0);
        tiles.performItemClick(null, position, position);
        idle();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Presses the button with this text in the latest dialog. */
    public static void press(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        Button button = find(dialog.getWindow().getDecorView(), text);
        assertNotNull("no button " + text, button);
        button.performClick();
        idle();
    }

    /** All visible texts of the latest dialog, joined. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder texts = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static Button find(View view, String text) {
        if (view instanceof Button && view.getVisibility() == View.VISIBLE && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = find(((ViewGroup) view).getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}
