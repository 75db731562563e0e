/*
 * Builds a bottom pop-up for choosing a donation amount from a radio group. The constructor
 * inflates the layout, wires the donate button to the caller's listener and the cancel text to
 * dismiss. It also sets full width, focus, a slide animation and a dimmed background. The pop-up
 * never reads the amount itself; the caller's listener calls getRadioGroupSelectValue when the
 * button is pressed.
 */
package com.mirilio.fj.set;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mirilio.fj.R;

/**
 * 底部随喜金额选择弹框。btn_donation 交给调用者的监听，调用者用 getRadioGroupSelectValue() 取金额。
 */
public class SelectPicPopupWindow extends PopupWindow {

    private View mMenuView;
    private RadioGroup radioGroup;
    private Button btn_donation;
    /**
     * Text of the donation_suixi string resource, read once in the constructor and returned as the
     * marker for the free-amount option.
     */
    private String suixi;

    public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
        super(context);
        suixi = context.getResources().getString(R.string.donation_suixi);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.popup_donation, null);
        radioGroup = (RadioGroup) mMenuView.findViewById(R.id.donation_radio_group);
        btn_donation = (Button) mMenuView.findViewById(R.id.btn_donation);
        btn_donation.setOnClickListener(itemsOnClick);
        TextView cancel = (TextView) mMenuView.findViewById(R.id.donation_popup_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        this.setContentView(mMenuView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable, so the window receives key events such as back while it is shown.
        this.setFocusable(true);
        this.setAnimationStyle(R.style.AnimBottom);
        // Semi-transparent black fill behind the options.
        this.setBackgroundDrawable(new ColorDrawable(0xb0000000));
        // Returning true consumes touches that reach the panel itself, so taps on its empty areas
        // are not passed on.
        mMenuView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * 选中的金额(如 "20")；选"随喜"时返回 R.string.donation_suixi，PayActivity 据此让用户自填金额
     */
    public String getRadioGroupSelectValue() {
        // getCheckedRadioButtonId returns -1 when no button is checked, and findViewById(-1) finds
        // nothing, so the default below applies.
        int checkedId = radioGroup.getCheckedRadioButtonId();
        if (checkedId == R.id.donation_amount_suixi) {
            return suixi;
        }
        // Other amounts come from each button's tag; for example, a button tagged 50 yields "50".
        RadioButton checked = (RadioButton) radioGroup.findViewById(checkedId);
        if (checked == null || checked.getTag() == null) {
            // Fallback used when nothing is checked or the checked button has no tag.
            return "20";
        }
        return checked.getTag().toString();
    }
}
