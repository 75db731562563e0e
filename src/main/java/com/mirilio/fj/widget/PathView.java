/*
 * A vertical column with the start button at the bottom and the items stacked above it. The
 * expanded flag is shared by three parts: the start button's click toggles it, item clicks clear
 * it before reporting, and setItems gives new items the current visibility.
 */
package com.mirilio.fj.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 展开式菜单：点击开始按钮在其上方展开/收起一组菜单项，点击菜单项收起并回调位置。
 */
public class PathView extends LinearLayout {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private View startMenu;
    private View[] items = new View[0];
    private boolean expanded;
    private OnItemClickListener onItemClickListener;

    public PathView(Context context) {
        this(context, null);
    }

    public PathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public void setStartMenu(View startMenu) {
        // The old start button is removed first. The new one is appended, so it stays at the
        // bottom below the items.
        if (this.startMenu != null) {
            removeView(this.startMenu);
        }
        this.startMenu = startMenu;
        addView(startMenu);
        startMenu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setExpanded(!expanded);
            }
        });
    }

    public void setItems(View[] items) {
        // Removes the previous items before adding the new ones. The field starts as an empty
        // array, so the first call has nothing to remove.
        for (View item : this.items) {
            removeView(item);
        }
        this.items = items;
        int gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        // 第 0 项离开始按钮最近
        for (int i = 0; i < items.length; i++) {
            final int position = i;
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = gap;
            items[i].setVisibility(expanded ? VISIBLE : GONE);
            items[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setExpanded(false);
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(v, position);
                    }
                }
            });
            // Inserting at index 0 reverses the order. For items A, B and C above the start
            // button, the column ends as C, B, A, start.
            addView(items[i], 0, lp);
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private void setExpanded(boolean expand) {
        expanded = expand;
        if (startMenu != null) {
            // The start button turns 45 degrees when open and back to 0 when closed, over 200 ms.
            startMenu.animate().rotation(expand ? 45f : 0f).setDuration(200).start();
        }
        for (View item : items) {
            // Collapsing hides the items at once. Only expanding fades them in from fully
            // transparent.
            item.setVisibility(expand ? VISIBLE : GONE);
            if (expand) {
                item.setAlpha(0f);
                item.animate().alpha(1f).setDuration(200).start();
            }
        }
    }
}
