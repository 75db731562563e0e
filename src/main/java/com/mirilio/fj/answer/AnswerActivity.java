/*
 * Shows a three-tab community screen in a ViewPager with a tab strip: the AnswerFragment feed,
 * MyAnswerFragment and MyCommentFragment. The first two report row taps back through their
 * OnItemClickListener interfaces. Those taps become Bmob counter updates (likes, adClickCount),
 * opening a post's detail, or pinning a post paid for with gdCoin. Posting needs a logged-in
 * SpecialUser and is capped per day by a preference record shared with UploadAnswerActivity, and a
 * successful upload refreshes the feed tab. gdCoin, mMaterialDialog, menuWindow and the dialog and
 * toast helpers are inherited from WXShareBaseFragmentActivity.
 */
package com.mirilio.fj.answer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UpdateListener;
import cn.smssdk.gui.LoginActivity;

import com.mirilio.fj.FApplication;
import com.mirilio.fj.R;
import com.mirilio.fj.db.entry.AnswerCommunity;
import com.mirilio.fj.user.SpecialUser;
import com.mirilio.fj.utils.PreferenceUtil;
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.widget.PagerSlidingTabStrip;
import com.mirilio.fj.wxapi.WXShareBaseFragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class AnswerActivity extends WXShareBaseFragmentActivity implements AnswerFragment.OnItemClickListener, MyAnswerFragment.OnItemClickListener{
	
	/**
	 * gdCoin charged to pin a post; the balance must be at least this much before the confirm
	 * dialog appears.
	 */
	public static final int toTopIncrease = 300;
	public static final int dateForDiff = 2160;
	/**
	 * Request code for the upload screen, matched in onActivityResult.
	 */
	private static final int requestUpload = 1;
	
	private String categoryName;
	private ArrayList<String> categoryNameArray;
	private PagerSlidingTabStrip tabs;
	private ViewPager pager;
	private MyPagerAdapter adapter;
	
	/**
	 * Used by the donation menu: the selected value is read from menuWindow before it is
	 * dismissed, then passed to gotoDonation.
	 */
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_donation:
				String value = menuWindow.getRadioGroupSelectValue();
				menuWindow.dismiss();
				gotoDonation(value, "pay_confession");
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_answer);
		
		//获取传递过来的categoryName
		categoryName = getIntent().getStringExtra("categoryName");
		//获取所有的答案categoryName
		categoryNameArray = new ArrayList<String>(){{
			// This list sets the tab titles and getCount, and the loop below maps indexes 0, 1 and
			// 2 to fragments, so each name needs a fragment at the same index or getItem fails.
			add("交流圈");add("我的帖子");add("我的回答");		}}; 
		
		//初始化Viewpager等
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		pager = (ViewPager) findViewById(R.id.pager);
		
		List<Fragment> fragments = new ArrayList<Fragment>();
        for (int i = 0; i < categoryNameArray.size(); i++) {
        	if(i==0){
        		fragments.add(AnswerFragment.newInstance(i));
        	}else if(i==1){
        		fragments.add(MyAnswerFragment.newInstance(i));
        	}else if(i==2){
        		fragments.add(MyCommentFragment.newInstance(i));
        	}
        }
        adapter = new MyPagerAdapter(getSupportFragmentManager(), fragments);
		// A limit of 3 covers both other pages, so all three tabs stay alive while switching.
		pager.setOffscreenPageLimit(3);
		pager.setAdapter(adapter);
		pager.setCurrentItem(0);

		// 4 dp converted with the screen density; at density 2.0 the margin is 8 px.
		final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
				.getDisplayMetrics());
		pager.setPageMargin(pageMargin);

		// Called after setAdapter so the strip can read the titles from getPageTitle.
		tabs.setViewPager(pager);
		
		init();
	}
	
	/**点击事件监听设置*/
	private void init(){
		TextView titleText = (TextView) findViewById(R.id.titleText);
		if(!TextUtils.isEmpty(categoryName)){
			titleText.setText(categoryName);
		}
		
		ImageButton back = (ImageButton) findViewById(R.id.back);
		// Only tints the button on press and release; returning false lets the click listener
		// still fire.
		back.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					v.setBackgroundColor(getResources().getColor(R.color.titleBarBtnSelectColor));
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					v.setBackgroundColor(getResources().getColor(R.color.transparent));
				}
				return false;
			}
		});
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				backClick();
			}
		});
		
		ImageButton answer = (ImageButton) findViewById(R.id.answer);
		answer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(SpecialUser.getCurrentUser(SpecialUser.class)==null){
					Intent loginIntent = new Intent();
					loginIntent.setClass(AnswerActivity.this, LoginActivity.class);
					loginIntent.putExtra("isHidenSkip", true);
			    	startActivity(loginIntent);
			    	enterActivityAnim();
			    	showToast(R.string.login_first);
				}
				else{
					// 每日发帖数有上限
					if(getUploadCount() <= 2){
						Intent intent = new Intent();
						intent.setClass(AnswerActivity.this, UploadAnswerActivity.class);
						startActivityForResult(intent, requestUpload);
						enterActivityAnim();
					}
					else{
						showToast("今日发帖数已经达到" + getUploadCount() + "条,请明日再发,南无阿弥陀佛");
					}
				}
			}
		});
		
		ImageButton info = (ImageButton) findViewById(R.id.info);
		info.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showAlert("发帖提醒", getString(R.string.shequ_info));
			}
		});
	}
	
	/**
	 * Reads today's post count from a record shaped "date" + splitStr + "count". split() treats
	 * splitStr as a regex. A record that does not split into exactly two parts counts as 0 and is
	 * kept. An old date gives 0 and clears the record. A count part that is not a number throws
	 * NumberFormatException.
	 */
	private int getUploadCount(){
		String uploadCountString;
		String uploadDate;
		int uploadCount = 0;
		
		PreferenceUtil pu = new PreferenceUtil(AnswerActivity.this);
		String record = pu.getString("uploadAnswerRecord", "");
		
		if(TextUtils.isEmpty(record)){
			uploadCount = 0;
		}
		else{
			String stringArray[] = record.split(UploadAnswerActivity.splitStr);
			if(stringArray.length == 2){
				uploadDate = stringArray[0];
				uploadCountString = stringArray[1];
				// The stored date is compared as a plain string with Utils.getDate, so both must
				// use the same format.
				if(uploadDate.equals(Utils.getDate())){
					uploadCount = Integer.valueOf(uploadCountString);
				}
				else{
					uploadCount = 0;
					pu.setString("uploadAnswerRecord", "");
				}
			}
		}
		return uploadCount;
	}
	
	/** The feed is loaded again once a post has been saved (UploadAnswerActivity answers "success"). */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled upload, missing data or a false "success" leaves the feed as is; index 0 is
		// always the AnswerFragment built in onCreate, so the cast holds.
		if (requestCode == requestUpload && resultCode == RESULT_OK && data != null && data.getBooleanExtra("success", false)) {
			((AnswerFragment) adapter.getItem(0)).onRefresh();
		}
	}
	
	@Override
	public void onItemClick(String type, AnswerCommunity answerCommunity) {
		// Here "discuss" only raises the post's click counter.
		if("discuss".equals(type)){
			// the feed sends "discuss" when a row opens the post
			uploadBrowseCount("clickDetail", answerCommunity.getObjectId());
		} else if("emtf".equals(type)){
			// uploadBrowseCount skips the like when the id is already in
			// FApplication.confessionLike.
			uploadBrowseCount(type, answerCommunity.getObjectId());
			showToast(R.string.namoanituofo);
		}
	}
	
	@Override
	public void onMyItemClick(String type,AnswerCommunity answerCommunity) {
		// "totop" starts the paid pin flow; "discuss" opens AnswerDetailActivity with the post as
		// an extra and counts a click; other types go straight to uploadBrowseCount, which acts
		// only on "emtf" and "clickDetail".
		if("totop".equals(type)){
			showToTop(answerCommunity);
		} else if("discuss".equals(type)){
			Intent intent = new Intent(this, AnswerDetailActivity.class);
			intent.putExtra("answerCommunity", answerCommunity);
			startActivity(intent);
			enterActivityAnim();
			uploadBrowseCount("clickDetail", answerCommunity.getObjectId());
		} else {
			uploadBrowseCount(type, answerCommunity.getObjectId());
		}
	}
	
	private void showToTop(AnswerCommunity answerCommunity){
		// The double-click guard stops a fast second tap from opening a second dialog. For
		// example, with gdCoin 350 the confirm dialog opens, while with 250 showGetGongde(300)
		// runs.
		if(!Utils.isFastDoubleClick()){
			initgdCoin();
			if(gdCoin >= toTopIncrease){
				mMaterialDialog.setTitle("置顶提示")
				.setMessage("如需置顶,需要花费"+toTopIncrease+"功德")
				.setCanceledOnTouchOutside(false)
				.setNegativeButton(getResources().getString(R.string.confirm),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mMaterialDialog.dismiss();
								showLoading("正在执行置顶中...", true);
								uploadToTop(toTopIncrease, answerCommunity);
							}
						})
				.setPositiveButton(getResources().getString(R.string.cancel),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mMaterialDialog.dismiss();
							}
						}).show();
			}
			else{
				showGetGongde(toTopIncrease);
			}
		}
	}
	
	private void showGetGongde(int needGd){
		// Shows the current balance and the totop_pay_less text filled with the needed amount;
		// confirming opens the donation menu on mainFrame, handled by itemsOnClick.
		mMaterialDialog.setTitle("您当前功德值:"+gdCoin)
		.setMessage(getResources().getString(R.string.totop_pay_less,needGd))
		.setCanceledOnTouchOutside(false)
		.setNegativeButton(getResources().getString(R.string.confirm),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mMaterialDialog.dismiss();
						showDonationSelect(findViewById(R.id.mainFrame),itemsOnClick);
					}
				})
		.setPositiveButton(getResources().getString(R.string.cancel),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mMaterialDialog.dismiss();
					}
				}).show();
	}
	
	public void uploadToTop(final int toTopCoin, AnswerCommunity answerCommunity) {
		// isTop and a start time in milliseconds are saved on the post by objectId. payGdCoin runs
		// only when that update succeeds, so a failed pin charges nothing. Loading closes in both
		// cases.
		answerCommunity.setIsTop("1");
		answerCommunity.setToTopStartTime(String.valueOf(System.currentTimeMillis()));
		answerCommunity.update(answerCommunity.getObjectId(), new UpdateListener() {
			@Override
			public void done(BmobException e) {
				closeLoading();
				if (e == null) {
					payGdCoin(toTopCoin, "6");
					showAlert("置顶提示", "置顶成功,有效时长为36小时");
				} else {
					showToast("置顶失败!");
				}
			}
		});
	}
	
	public void uploadBrowseCount(String type, String objectId) {
		// A fresh object carries only the increment set below, which update applies to the row
		// with objectId.
		AnswerCommunity answerCommunity = new AnswerCommunity();
		if("emtf".equals(type)){
			if(FApplication.confessionLike.contains(objectId)){
				showToast(R.string.no_repeat_operation);
				return;
			} else {
				answerCommunity.increment("likes", 1);
			}
		} else if("clickDetail".equals(type)){
			answerCommunity.increment("adClickCount", 1);
		}else{
			// An unknown type logs a stack trace and returns before any update is sent.
			try {
				throw new Exception("未知类型");
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
		// The result is ignored, so a failed count update is silent.
		answerCommunity.update(objectId, new UpdateListener() {
			@Override
			public void done(BmobException e) {
			}
		});
	}
	
	/**
	 * Position links the three sources: titles and count come from categoryNameArray, and pages
	 * from the fragment list built in onCreate.
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter {
		private List<Fragment> mFragments;
		
		public MyPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			mFragments = fragments;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return categoryNameArray.get(position);
		}

		@Override
		public int getCount() {
			return categoryNameArray.size();
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments.get(position);
		}
	}

}
