/*
 * A base activity that runs a shared title bar: a back button, a title text and a right-hand slot
 * that shows either an image or a text. initViews must run after a layout holding the five view
 * ids is set, and before any setter, since every setter uses the fields it fills. Taps on the back
 * button and on the right slot go through one listener, which calls leftClick or rightClick for
 * subclasses to override. Pause and resume are also reported to MobclickAgent.
 */
package com.mirilio.fj.base;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirilio.fj.R;
import com.umeng.analytics.MobclickAgent;

public class BaseActivityForTitle extends FragmentActivity {
	
	private ImageButton back;
	
	private LinearLayout llRight;
	
	private TextView tvTitle;
	
	private ImageView ivRight;
	
	private TextView tv_right;
	
	/**
	 * Finds the views and attaches listeners. The right slot starts out clickable even before any
	 * setter decides what it shows.
	 */
	public void initViews(){
		back = (ImageButton) findViewById(R.id.back);
		llRight = (LinearLayout) findViewById(R.id.ll_right);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ivRight = (ImageView) findViewById(R.id.iv_right);
		tv_right = (TextView) findViewById(R.id.tv_right);
		back.setOnClickListener(onClickListener);
		back.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Tints the back button while pressed and clears the tint on release. Returning
				// false lets the touch carry on, so the click listener still fires.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(getResources().getColor(
							R.color.titleBarBtnSelectColor));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundColor(getResources().getColor(
							R.color.transparent));
				}
				return false;
			}
		});
		llRight.setOnClickListener(onClickListener);
	}
	
	private View.OnClickListener onClickListener =  new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Routes by view id, so one listener object serves both the back button and the right
			// slot.
			switch (v.getId()) {
			case R.id.back:
				leftClick();
				break;
			case R.id.ll_right:
				rightClick();
				break;
			default:
				break;
			}
		}
	};
	
	public void setTitle(String title) {
		setTitleName(title);
		// -1 is the sentinel for no right image, so this overload leaves the title bar with only a
		// title.
		setRightImageResource(-1);
	}
	
	public void setTitleName(String titleName){
		// A null or empty title leaves the previous text in place.
		if(!TextUtils.isEmpty(titleName)){
			tvTitle.setText(titleName);
		}
	}
	public void setTitle(String titleName, int rightImageResource) {
		setTitleName(titleName);
		setRightImageResource(rightImageResource);
	}

	public void setTitle(String titleName, String rightText) {
		setTitleName(titleName);
		setRightText(rightText);
	}
	
	public void setRightImageResource(int rightImageResource) {
		// With -1 the slot is hidden and loses its listener, so taps on it do nothing until a
		// later setter restores them.
		if (rightImageResource == -1) {
			hideRight();
			llRight.setOnClickListener(null);
		} else {
			ivRight.setImageResource(rightImageResource);
			showRight();
			// Image and text share the slot, so exactly one of them is shown.
			tv_right.setVisibility(View.GONE);
			ivRight.setVisibility(View.VISIBLE);
			llRight.setOnClickListener(onClickListener);
		}
	}

	public void setRightText(String rightText) {
		// A null or empty text hides the slot, the same way the -1 image does.
		if (TextUtils.isEmpty(rightText)) {
			hideRight();
			llRight.setOnClickListener(null);
		} else {
			tv_right.setText(rightText);
			showRight();
			tv_right.setVisibility(View.VISIBLE);
			ivRight.setVisibility(View.GONE);
			llRight.setOnClickListener(onClickListener);
		}
	}
	
	public void leftClick() {
		// Default back action closes the screen.
		finish();
	}

	/**
	 * 标题栏右侧按钮点击
	 */
	public void rightClick() {

	};
	
	public void showRight() {
		if (llRight.getVisibility() == View.GONE
				|| llRight.getVisibility() == View.INVISIBLE) {
			llRight.setVisibility(View.VISIBLE);
		}
	}

	public void hideRight() {
		if (llRight.getVisibility() == View.VISIBLE) {
			// INVISIBLE, not GONE, so the hidden slot still takes up its space in the bar.
			llRight.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
