/*
 * Builds a full-width popup from the select_sleeptime layout whose six text items all share one
 * click listener passed in by the caller. The caller tells the items apart by view id and decides
 * what each choice does and when to dismiss the popup. The popup takes focus, uses the AnimBottom
 * animation and has a translucent dark background.
 */
package com.mirilio.fj.set;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mirilio.fj.R;

public class SelectSleepTimePopupWindow extends PopupWindow {

    private View mMenuView;
    private TextView sleep_time_ten;
    private TextView sleep_time_twenty;
    private TextView sleep_time_thirty;
    private TextView sleep_time_sixty;
    private TextView sleep_time_ninety;
    private TextView sleep_time_cancel;

    /**
     * This constructor inflates nothing and sets no content view, so the popup has no items unless
     * the caller adds them.
     */
    public SelectSleepTimePopupWindow(Context context) {
        super(context);
    }

    /**
     * The same itemsOnClick is attached to every item, including sleep_time_cancel, so that item
     * does only what the listener does with it.
     */
    public SelectSleepTimePopupWindow(Activity context, View.OnClickListener itemsOnClick) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the layout root's own size params are not applied; width and
        // height are set on the popup below.
        mMenuView = inflater.inflate(R.layout.select_sleeptime, null);
        sleep_time_ten = (TextView) mMenuView.findViewById(R.id.sleep_time_ten);
        sleep_time_ten.setOnClickListener(itemsOnClick);
        sleep_time_twenty = (TextView) mMenuView.findViewById(R.id.sleep_time_twenty);
        sleep_time_twenty.setOnClickListener(itemsOnClick);
        sleep_time_thirty = (TextView) mMenuView.findViewById(R.id.sleep_time_thirty);
        sleep_time_thirty.setOnClickListener(itemsOnClick);
        sleep_time_sixty = (TextView) mMenuView.findViewById(R.id.sleep_time_sixty);
        sleep_time_sixty.setOnClickListener(itemsOnClick);
        sleep_time_ninety = (TextView) mMenuView.findViewById(R.id.sleep_time_ninety);
        sleep_time_ninety.setOnClickListener(itemsOnClick);
        sleep_time_cancel = (TextView) mMenuView.findViewById(R.id.sleep_time_cancel);
        sleep_time_cancel.setOnClickListener(itemsOnClick);
        // 设置SelectSleepTimePopupWindow的View
        this.setContentView(mMenuView);
        // 设置SelectSleepTimePopupWindow弹出窗体的宽
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置SelectSleepTimePopupWindow弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置SelectSleepTimePopupWindow弹出窗体可点击
        this.setFocusable(true);
        // 设置SelectSleepTimePopupWindow弹出窗体动画效果
        this.setAnimationStyle(R.style.AnimBottom);
        // 实例化一个ColorDrawable颜色为半透明
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        // 设置SelectSleepTimePopupWindow弹出窗体的背景
        this.setBackgroundDrawable(dw);
        // 拦截弹出框内容区域的所有触摸事件
        mMenuView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                // Returning true consumes touches that reach the content root without being taken
                // by a child; the items still get their clicks because each TextView handles its
                // own touches first.
                return true;
            }
        });

    }
}
