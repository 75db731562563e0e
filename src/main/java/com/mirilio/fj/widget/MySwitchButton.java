/*
 * A Switch subclass with no behaviour of its own: both constructors go straight to Switch, and the
 * two-argument one is what layout XML inflation calls.
 */
package com.mirilio.fj.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * 开关按钮(带文字),选中状态变化通过 OnCheckedChangeListener 回调
 */
public class MySwitchButton extends Switch {

    public MySwitchButton(Context context) {
        super(context);
    }

    public MySwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
