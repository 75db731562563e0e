/*
 * Shows a tap-to-open list under a single-line text view and writes the chosen entry's toString()
 * into the view's own text, so callers read the choice with getText(). attachDataSource fills the
 * shared items list and the popup's adapter, then preselects the first entry. A tap opens the
 * popup only when that list holds something.
 */
package com.mirilio.fj.widget.spinner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 文本式下拉框：点击弹出选项列表，选中项的文字显示为本控件的文字（getText() 即所选内容）。
 */
public class NiceSpinner extends TextView {
    /**
     * Backs both the popup adapter and the row-click handler, so a row position in the popup is
     * always an index into this list.
     */
    private final List<Object> items = new ArrayList<Object>();
    private ListPopupWindow popupWindow;

    public NiceSpinner(Context context) {
        this(context, null);
    }

    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setSingleLine();
        popupWindow = new ListPopupWindow(context);
        popupWindow.setAnchorView(this);
        popupWindow.setModal(true);
        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setText(items.get(position).toString());
                popupWindow.dismiss();
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before attachDataSource, or after it is given an empty list, taps do nothing.
                if (!items.isEmpty()) {
                    popupWindow.show();
                }
            }
        });
    }

    public <T> void attachDataSource(List<T> dataset) {
        items.clear();
        items.addAll(dataset);
        // A new adapter is built on each call, and it is given items itself rather than dataset.
        popupWindow.setAdapter(new ArrayAdapter<Object>(getContext(), android.R.layout.simple_list_item_1, items));
        // Preselects entry 0, so ["A","B"] shows A. An empty list clears the text.
        setText(items.isEmpty() ? "" : items.get(0).toString());
    }
}
