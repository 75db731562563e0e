/*
 * An auto-complete text field that puts back a preset default text when a touch is released over
 * its right compound drawable. setCompoundDrawables records the right drawable and
 * setDefautContent supplies the text. onTouchEvent tests the release point against the drawable's
 * width before handing the event on.
 */
package com.mirilio.fj.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

/**
 * 自定义编辑框，点击右侧Drawable时恢复默认内容
 * 
 */
public class CustomEditView extends AutoCompleteTextView {
	/**
	 * Last non-null right drawable passed to setCompoundDrawables. A later null right drawable
	 * does not clear it, so the reset zone stays active.
	 */
	private Drawable dRight;
	private Rect rBounds;
	private String defaultContent;

	public CustomEditView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomEditView(Context context) {
		super(context);
	}

	@Override
	public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		if (right != null)
			dRight = right;
		super.setCompoundDrawables(left, top, right, bottom);
	}

	/**
	 * Until this is called, the reset passes null to setText.
	 */
	public void setDefautContent(String content){
		this.defaultContent = content;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (dRight != null) {
				rBounds = dRight.getBounds();
				final int x = (int) event.getX();
				final int y = (int) event.getY();

				// 控件宽度
				final int w = this.getWidth();

				// 判断是否点击了X号
				if (x >= (w - rBounds.width() - getPaddingRight()) && x <= w) {
					setText(defaultContent);
					setSelection(length());
					// Turning the release into a cancel before super sees it keeps the tap from
					// also acting as an ordinary click.
					event.setAction(MotionEvent.ACTION_CANCEL);
				}
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void finalize() throws Throwable {
		dRight = null;
		rBounds = null;
		super.finalize();
	}
}
