/*
 * Test helpers that act on screens the way a user does and read the Bmob tables directly. The list
 * helpers lay the window out at a fixed size and turn adapter positions into child views. The
 * drop-down and donation helpers work on the latest popup window. The table helpers reach
 * BmobStore's private table and rows methods by reflection. Any reflection failure becomes an
 * AssertionError, so the calling test fails at once.
 */
package com.mirilio.fj.community;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mirilio.fj.FApplication;
import com.mirilio.fj.PayActivity;
import com.mirilio.fj.R;
import com.mirilio.fj.Ui;
import com.mirilio.fj.utils.Utils;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobStore;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UpdateListener;

import static org.robolectric.Shadows.shadowOf;

/** Small helpers of the community tests (the general steps are in com.mirilio.fj.Ui). */
final class Community {
    private Community() {
    }

    /** Picks an entry of a drop-down (a spinner's list popup) after it has been opened. */
    static void choose(int position) {
        // Takes the popup opened last, so this must run right after the click that opens the
        // drop-down.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = findList(popup.getContentView());
        clickRow(list, position);
    }

    /**
     * Depth-first search that returns the first ListView in the tree, or null when there is none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    /** Sets a field the app itself never sets (cloud-side data such as a video's isShow). */
    static <T> T set(T row, String field, Object value) {
        try {
            // getDeclaredField sees only fields declared on the row's own class, not inherited
            // ones.
            java.lang.reflect.Field f = row.getClass().getDeclaredField(field);
            f.setAccessible(true);
            f.set(row, value);
            return row;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a column the cloud table holds but the app's class does not declare (e.g. a gift's isShow). */
    @SuppressWarnings("unchecked")
    static void setColumn(BmobObject row, String column, Object value) {
        try {
            Method table = BmobStore.class.getDeclaredMethod("table", String.class);
            table.setAccessible(true);
            // The table is keyed by the class's simple name and maps objectId to a column map, so
            // the row must already be saved.
            Map<String, Map<String, Object>> rows = (Map<String, Map<String, Object>>) table.invoke(null, row.getClass().getSimpleName());
            rows.get(row.getObjectId()).put(column, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static <T extends BmobObject> T update(T row) {
        // The listener ignores the outcome; Ui.idle then runs the pending work, so the stored row
        // is changed when this returns.
        row.update(new UpdateListener() {
            @Override
            public void done(BmobException e) {
            }
        });
        Ui.idle();
        return row;
    }

    /** The stored rows of a table (as the replacement keeps them), filtered by field = value pairs. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> rows(Class<?> type, Object... where) {
        BmobQuery<Object> q = new BmobQuery<>();
        // where holds field, value pairs: ("commentContent", "thank you", "isShow", "1") adds two
        // equality conditions, and no pairs give the whole table.
        for (int i = 0; i < where.length; i += 2) {
            q.addWhereEqualTo((String) where[i], where[i + 1]);
        }
        try {
            Method m = BmobStore.class.getDeclaredMethod("rows", Class.class, BmobQuery.class);
            m.setAccessible(true);
            return (List<Map<String, Object>>) m.invoke(null, type, q);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Map<String, Object> row(Class<?> type, String objectId) {
        List<Map<String, Object>> r = rows(type, "objectId", objectId);
        // null when no row has that objectId, otherwise the first match.
        return r.isEmpty() ? null : r.get(0);
    }

    /**
     * Pays a donation the way the app asks for it (the bottom amount picker, then PayActivity), with
     * the pay stand-in told to answer paid: the app's own code then grants the merit coins.
     */
    static void donateFromPicker() {
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The picker's donation button sends the pay intent, which Ui.pay answers as paid.
        Ui.click(picker.getContentView().findViewById(R.id.btn_donation));
        Ui.pay(Ui.nextIntent());
    }

    /** A donation of 20 paid through PayActivity (the way gotoDonation opens it), answered paid. */
    static void donate() {
        Ui.pay(new Intent().putExtra("price", "20").putExtra("payType", "pay_confession"));
    }

    static int coins() {
        try {
            String coin = FApplication.getInstance().preferenceUtil.getCoin();
            // The stored coin value is encoded; a missing or empty value counts as 0, and one that
            // does not decode to a number fails the test.
            return coin == null || coin.isEmpty() ? 0 : Integer.parseInt(Utils.Decode(coin));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks a list row as the user taps it (positions count the header rows). */
    static void clickRow(AbsListView list, int position) {
        // The layout pass comes first, so the row views exist before one is picked.
        layout(list);
        // An adapter position maps to a child by subtracting the first visible position: position
        // 2 with nothing scrolled is child 2.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        Ui.idle();
    }

    /** Rows the list shows, without its header and footer rows. */
    static int items(ListView list) {
        // With one header and one footer, an adapter count of 4 gives 2 items.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The user scrolls to the end of a list and taps its "more" row (the XListView footer). */
    static void more(ListView list) {
        // The last adapter position is the footer; the TextView with the more text is found there,
        // and its parent is the row that takes the click.
        View more = (View) Ui.find(list.getAdapter().getView(list.getCount() - 1, null, list), "查看更多", TextView.class).getParent();
        if (more.getVisibility() != View.VISIBLE) {
            throw new AssertionError("no more rows offered");
        }
        Ui.click(more);
    }

    /** The view of a row (after a layout pass), to click the buttons it holds. */
    static View row(AbsListView list, int position) {
        layout(list);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static void layout(View v) {
        View root = v.getRootView();
        // An exact 480 by 4000 measure makes the list tall enough that every row these tests use
        // is laid out as a child view; rows beyond that height would have none.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
    }
}
