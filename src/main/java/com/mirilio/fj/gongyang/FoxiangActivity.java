/*
 * Shows one swipeable page per name in the xiuxing_fo_name array and returns the index of the page
 * whose confirm button is pressed. initView builds a FoxiangView for each index from the matching
 * description and GongYangConstant.foxiangType drawable, hands the views to MyPageAdapter, and
 * keeps the title in step with the current page. onCreate then shows a guide dialog only while a
 * stored preference flag is false.
 */
package com.mirilio.fj.gongyang;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirilio.fj.BaseActivity;
import com.mirilio.fj.R;

import java.util.ArrayList;

/*
 * 选择佛像
 */
public class FoxiangActivity extends BaseActivity {
	private RelativeLayout titleBarLayout;
	private ImageButton back;
	private TextView titleText;
	private MyViewPager viewPager;
	private String []foxiangName;
	private String []foxiangDes;
	private ArrayList<View> pageViews;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_foxiang);
		
		initView();
		
		if (!preferenceUtil.getFoxiangFanye()) {
			showYindao();
			// The flag is set as soon as the dialog shows, so the guide appears once even if the
			// user leaves without tapping its button.
			preferenceUtil.setFoxiangFanye(true);
		}
	}
	
	/*
	 * 弹出引导
	 */
	private void showYindao() {
		mMaterialDialog
		.setTitle("引导提示")
		.setMessage("左右滑动屏幕可以选择更多佛菩萨")
		.setCanceledOnTouchOutside(false)
		.setNegativeButton("知道了", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMaterialDialog.dismiss();
			}
		})
		.show();
	}
	
	private void initView() {
		foxiangName = getResources().getStringArray(R.array.xiuxing_fo_name);
		foxiangDes = getResources().getStringArray(R.array.xiuxing_lifo_content);
		
		titleBarLayout = (RelativeLayout) findViewById(R.id.titleBarLayout);
		titleBarLayout.getBackground().setAlpha(100);
		
		titleText = (TextView) findViewById(R.id.titleText);
		// Page 0 is shown first, and the listener below only updates the title on later page
		// changes.
		titleText.setText(foxiangName[0]);
		
		viewPager = (MyViewPager) findViewById(R.id.viewPager);
		viewPager.setOffscreenPageLimit(1);//预加载数量
		pageViews = new ArrayList<View>();
		// foxiangDes and foxiangType share index i, so each needs at least as many entries as
		// foxiangName; page 7 gets description 7 and drawable 7.
		for (int i=0;i<foxiangName.length;i++) {
			final FoxiangView foxiangView = new FoxiangView(this, foxiangDes[i], GongYangConstant.foxiangType[i], i);
			foxiangView.setOnItemClickListener(onItemClickListener);
			pageViews.add(foxiangView.getView());
		}
		viewPager.setAdapter(new MyPageAdapter());
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				titleText.setText(foxiangName[position]);
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		
		back = (ImageButton) findViewById(R.id.back);
		back.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(getResources().getColor(R.color.titleBarBtnSelectColor));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundColor(getResources().getColor(R.color.transparent));
				}
				// Returning false leaves the event unconsumed, so the click listener below still
				// fires.
				return false;
			}
		});
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				exitActivityAnim();
			}
		});
	}
	
	/**
	 * Field initializers run before onCreate, so initView already sees this listener. The chosen
	 * page position goes back to the caller under the "index" extra with RESULT_OK.
	 */
	private FoxiangView.OnItemClickListener onItemClickListener = new FoxiangView.OnItemClickListener() {
		@Override
		public void onItemClick(View v, int index) {
			Intent intent = new Intent();
			intent.putExtra("index", index);
			setResult(RESULT_OK, intent);
			finish();
		}
	};
	
	/**
	 * instantiateItem attaches the stored view and returns that same view as the page key, which
	 * is why isViewFromObject compares by identity. destroyItem only detaches the view, so the
	 * view kept in pageViews can be added again.
	 */
	private class MyPageAdapter extends PagerAdapter {
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));
		}
		@Override
		public void finishUpdate(View container) {

		}
		@Override
		public int getCount() {
			return pageViews.size();
		}
		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);

		}
		@Override
		public Object instantiateItem(View container, int position) {

			((ViewPager) container).addView(pageViews.get(position));
			return pageViews.get(position);
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		@Override
		public void startUpdate(View container) {

		}
	}
	
	/**
	 * The back key closes the screen with the exit animation and no result set, then still reaches
	 * the base class.
	 */
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
        	finish();
        	exitActivityAnim();
		}
		return super.onKeyDown(keyCode, event);
	}
}
