/*
 * Shows one stored text entry in a WebView, with saved scroll position, favourite toggling,
 * optional auto-scroll and chunked voice playback. On each resume, INIT_DATA on mHandler starts
 * AsynLoad, which reads the text off the UI thread and posts it back as request_show_content. That
 * handler turns it into styled HTML and loads it into the WebView. lastY is shared by the
 * auto-scroll loop, the touch polling handler and onPause, which writes it back to fjEntry. Voice
 * playback feeds voiceString one chunk at a time: VoiceUtils reports finish or failure through the
 * VoiceState callbacks, and the next chunk starts from voiceFinish.
 */
package com.mirilio.fj.viewpage;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bmob.v3.Bmob;

import com.mirilio.fj.BaseActivity;
import com.mirilio.fj.FApplication;
import com.mirilio.fj.R;
import com.mirilio.fj.db.entry.FjEntry;
import com.mirilio.fj.set.Settings;
import com.mirilio.fj.utils.Constant;
import com.mirilio.fj.utils.GetHtmlText;
import com.mirilio.fj.utils.HTMLUtils;
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.voice.VoiceUtils;
import com.mirilio.fj.voice.VoiceUtils.VoiceState;

import java.util.ArrayList;
import java.util.List;

public class ContentWebViewpage extends BaseActivity implements
		OnTouchListener, OnClickListener ,VoiceState{
	private ImageButton back;
	private ImageButton collection;
	private ImageButton set,voice;
	private TextView titleText;
	private WebView webView;
	
	private ProgressBar progressBar;
	private String currentFjId,content;
	
	private FjEntry fjEntry;
	private Button playOrPause,stop;
	
	private RelativeLayout voiceControlLayout,layout;
	private ImageView voiceImage;
	private ProgressBar loadVoice;
	private AnimationDrawable animationDrawable;
	
	/**
	 * Playback is free for the first five counted uses (a count kept in preferences); after that
	 * it costs 30 coins or needs a donation.
	 */
	private final int voiceFreeCountMax=5,voiceSpendCoin=30;
	
	/**
	 * REQUEST_SET_CODE and INIT_DATA share the value 1 without clashing, because one is an
	 * activity request code and the other a Handler message what.
	 */
	private final int REQUEST_SET_CODE = 1, INIT_DATA = 1, SCROLL_SELF = 2,request_show_content=3;
	/**
	 * isVoiceSpend, once set by paying, lets later voice clicks in this activity skip the prompts;
	 * isVoiceCount keeps the free-use counter from rising more than once per activity instance.
	 */
	private boolean isResetFont = false,isScrollSelf=false,isVoiceSpend=false,isVoiceCount=false;
	
	/**
	 * Queue of pending text chunks for speech; the head is removed as each chunk starts, and it is
	 * refilled only when empty.
	 */
	private List<String> voiceString = new ArrayList<String>();

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(final Message msg) {

			if (msg.what == INIT_DATA) {
				if (progressBar != null) {
					progressBar.setVisibility(View.VISIBLE);
				}
				// A new AsyncTask is needed on each resume, since an AsyncTask instance can
				// execute only once.
				new AsynLoad().execute("");

			} else if (msg.what == SCROLL_SELF) {
				// Auto-scroll step: scrolls by the configured speed, records the position in lastY
				// so onPause saves it, then re-arms itself 80 ms later while isScrollSelf is true.
				webView.scrollBy(0, preferenceUtil.getScrollSpeed());
				lastY = webView.getScrollY();
				sendMessageForScrollSelf();
			}else if(msg.what == request_show_content){
				
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
				
				content = (String) msg.obj;
				
				// Removes the first newline while it sits at index 1, or while a tab-newline pair
				// starts at index 1. For example, "x\n\nabc" becomes "x\nabc" and then "xabc";
				// "a\t\nb" becomes "a\tb". content must be non-null here.
				while(content.indexOf("\n")==1||content.indexOf("\t\n")==1){
					content = content.replaceFirst("\\n", "");
				}
				loadCollectionData(content);
				// The saved position is restored only for donating users with the mark setting on.
				// The scroll is posted one second later because loadDataWithBaseURL returns before
				// the page is laid out.
				if (isUserDonation()&&preferenceUtil.getMarkset(ContentWebViewpage.this)!=0) {
					webView.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							webView.scrollTo(0,fjEntry.scrollPosition);
						}
					}, 1000);
					
				}
			}
		}
	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content_web_viewpage);

		Bmob.initialize(this, "YOUR_BMOB_APPLICATION_ID");

		// The entry is looked up by the "id" extra; lastY starts at the stored position so an
		// untouched page saves the same value back in onPause.
		currentFjId = getIntent().getStringExtra("id");
		
		fjEntry = dbManager.getFjEntryById(currentFjId);
		lastY = fjEntry.scrollPosition;
		initViewPage(currentFjId);

		titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText("详情");

		back = (ImageButton) findViewById(R.id.back);
		
		// Each title-bar button gets the same touch highlight; returning false lets the click
		// listener still fire.
		back.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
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

		back.setOnClickListener(this);

		collection = (ImageButton) findViewById(R.id.collection);
		// Any non-empty value other than "0" shows as favourited, while the toggle in onClick
		// tests for "1".
		if (!TextUtils.isEmpty(fjEntry.isCollection) && !"0".equals(fjEntry.isCollection)) {
			collection.setImageResource(R.drawable.collection_press);
		} else {
			collection.setImageResource(R.drawable.collection);
		}
		
		collection.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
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
		collection.setOnClickListener(this);

		set = (ImageButton) findViewById(R.id.set);
		set.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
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
		set.setOnClickListener(this);
		
		voice = (ImageButton) findViewById(R.id.voice);
		voice.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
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
		voice.setOnClickListener(this);
	}

	/**
	 * Resets the voice panel to its loading state (spinner shown, image hidden, labels pause/stop)
	 * and slides it up. It is called from startNext only when the panel is missing or hidden.
	 */
	private void initVoiceLayout(){
		voiceControlLayout =(RelativeLayout) findViewById(R.id.voiceControlLayout);
		voiceImage = (ImageView) findViewById(R.id.voiceImage);
		voiceImage.setVisibility(View.GONE);
		loadVoice =(ProgressBar) findViewById(R.id.loadVoice);
		loadVoice.setVisibility(View.VISIBLE);
		animationDrawable = (AnimationDrawable)voiceImage.getBackground() ; 
		playOrPause = (Button) findViewById(R.id.playOrPause);
		playOrPause.setOnClickListener(this);
		playOrPause.setText(getString(R.string.pause));
		stop =(Button) findViewById(R.id.stop);
		stop.setOnClickListener(this);
		stop.setText(getString(R.string.stop));
		Animation animation = AnimationUtils.loadAnimation(this,R.anim.translate_bottom_to_up);
		voiceControlLayout.startAnimation(animation);
		voiceControlLayout.setVisibility(View.VISIBLE);
	}
	
	
	
	/**
	 * Animates the panel out only when it is visible, so repeated stop or exception calls do
	 * nothing extra.
	 */
	private void closeVoiceLayout(){
		if(voiceControlLayout!=null){
			if(voiceControlLayout.getVisibility() == View.VISIBLE){
				Animation animation = AnimationUtils.loadAnimation(this,R.anim.translate_up_to_bottom);
				voiceControlLayout.startAnimation(animation);
				voiceControlLayout.setVisibility(View.GONE);
			}
		}
	}
	
	VoiceUtils voiceUtils=null;
	/**
	 * Creates VoiceUtils lazily and registers this activity for its callbacks; destroyVoice nulls
	 * it, so the next start builds a fresh instance.
	 */
	private void startVoice(String content){
		if(voiceUtils==null){
			voiceUtils = new VoiceUtils(this);
			voiceUtils.setVoiceStateListen(this);
		}
		voiceUtils.startVoice(content);
	}
	
	private void pauseVoice(){
		if(voiceUtils!=null){
			voiceUtils.onPause();
		}
	}
	
	private void destroyVoice(){
		if(voiceUtils!=null){
			voiceUtils.onDestroy();
			voiceUtils = null;
		}
	}

	private void resumeVoice(){
		if(voiceUtils!=null){
			voiceUtils.onResume();
		}
	}
	
	/**
	 * Applies the night or day background to the root layout and wires the WebView touch listener
	 * that drives scroll-position polling.
	 */
	private void initViewPage(String currentFjId) {
		layout = (RelativeLayout)findViewById(R.id.layout);
		if (FApplication.isMode_Night) {
			layout.setBackgroundColor(getResources().getColor(R.color.night_bg_color));
		} else {
			layout.setBackgroundColor(getResources().getColor(R.color.white));
		}
		progressBar = (ProgressBar) findViewById(R.id.progress);
		webView = (WebView) findViewById(R.id.webView);
		
		webView.setOnTouchListener(this);
		
	}

	/**
	 * Reads the entry text on a worker thread and hands it to mHandler from onPostExecute, which
	 * runs on the UI thread.
	 */
	private final class AsynLoad extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {

			String content;
			// A url containing "data" is read from storage as given; any other url is read from
			// the app assets under the "data/" folder.
			if(fjEntry.url.contains("data")){
				content = GetHtmlText.getContentFromSD(
					ContentWebViewpage.this,  fjEntry.url);
			}else{
				content = GetHtmlText.getContentFromAssets(
					ContentWebViewpage.this, "data/" + fjEntry.url);
			}
			return content;
		}

		@Override
		protected void onPostExecute(String result) {

			Message message = mHandler.obtainMessage(request_show_content);
			message.obj = result;
			mHandler.sendMessage(message);
			super.onPostExecute(result);
		}

	}

	/**
	 * Converts the plain text into a full HTML page. The color pair depends on mode: night uses
	 * "#222222"/"#6a6a6a", the yellow background preference uses "#e8d5aa"/"#000000", and anything
	 * else uses "#ffffff"/"#000000". Font size comes from preferences.
	 */
	private void loadCollectionData(String contentStr) {

		contentStr = replaceWrap(contentStr);
		int font = preferenceUtil
				.getFontSize(this);
		String html = "";
		if (FApplication.isMode_Night) {
			html = HTMLUtils.parseContent(this, contentStr, "#222222",
					"#6a6a6a", new String[] {}, null, fjEntry.name, font);

		} else {
			String bg =  preferenceUtil.getContentBg();
			if("yellow".equals(bg)){
				html = HTMLUtils.parseContent(this, contentStr, "#e8d5aa",
						"#000000", new String[] {}, null, fjEntry.name, font);
			}else{
				html = HTMLUtils.parseContent(this, contentStr, "#ffffff",
						"#000000", new String[] {}, null, fjEntry.name, font);
			}
			
		}
	
		// The file base URL lets relative image references in the HTML resolve against the image
		// directory.
		String baseDir = "file://" + Constant.IMG_PATH;
		webView.loadDataWithBaseURL(baseDir, html, "text/html",
				"UTF-8", null);

	}

	/**
	 * Null or empty input yields "", so HTML building never receives null; every newline becomes a
	 * <br/> tag.
	 */
	private String replaceWrap(String content) {
		if (TextUtils.isEmpty(content)) {
			return "";
		}
		return content.replaceAll("\n", "<br/>");
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume picks up font, background and mode changes made in Settings.
		Message message = mHandler.obtainMessage(INIT_DATA);
		mHandler.sendMessage(message);
		// The auto-scroll flag is read again here because onPause clears it, which stops the
		// SCROLL_SELF loop.
		isScrollSelf = preferenceUtil.getScrollSelf(this);
		sendMessageForScrollSelf();
		if (FApplication.isMode_Night) {
			webView.setBackgroundColor(getResources().getColor(
					R.color.content_bg_night));
		} else {
			String bg = preferenceUtil.getContentBg();
			if("yellow".equals(bg)){
				webView.setBackgroundColor(getResources().getColor(
						R.color.content_bg_yellow));
			}else{
				webView.setBackgroundColor(getResources().getColor(
						R.color.white));
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only donating users have their reading position saved, taken from lastY as updated by
		// scrolling or polling.
		if (isUserDonation()) {
			fjEntry.scrollPosition = lastY;
			dbManager.updateFjState(fjEntry);
		}
		isScrollSelf = false;
	}

	@Override
	protected void onDestroy() {
		destroyVoice();
		super.onDestroy();
	}

	/**
	 * Returns the entry's jingId to the caller under "id", closes the activity and plays the exit
	 * animation.
	 */
	private void setResult() {
		
		Intent data = new Intent();
		data.putExtra("id", fjEntry.jingId);
		setResult(RESULT_OK, data);

		finish();
		
		exitActivityAnim();
	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_SET_CODE) {
			if (resultCode == RESULT_OK) {
				isResetFont = data.getBooleanExtra("isResetFont", false);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While the voice panel is visible, Back is consumed so the page stays open; the stop
			// button must close playback first.
			if(voiceControlLayout!=null&&voiceControlLayout.getVisibility()==View.VISIBLE){
				return true;
			}
			setResult();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Schedules one auto-scroll step 80 ms ahead, only when auto-scroll is enabled.
	 */
	private void sendMessageForScrollSelf() {
		if (isScrollSelf) {
			Message message = mHandler.obtainMessage(SCROLL_SELF);
			mHandler.sendMessageDelayed(message, 80);
		}
	}

	
	 // Keeps polling the scroll position after a touch until it stops changing
	 Handler handler = new Handler() {  
		    public void handleMessage(Message msg) {  
		        super.handleMessage(msg);  
		        View scroller = (View) msg.obj;  
		        // Polling ends once two readings of scrollY match, which catches the end of a
		        // fling after the finger lifts.
		        if (msg.what == touchEventId) {  
		            if (lastY == scroller.getScrollY()) {  
		                // scrollview停止  
		            } else {  
		                handler.sendMessageDelayed(handler.obtainMessage(touchEventId, scroller), 1);  
		                lastY = scroller.getScrollY();  
		            }  
		        }  
		    }  
		};
	    /**
	     * Used only as the message what for the polling handler.
	     */
	    private int touchEventId = -9983761;  
	    /**
	     * Last known vertical scroll position, shared by auto-scroll, touch polling and onPause.
	     */
	    private int lastY = 0;
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int eventAction = event.getAction();  
			
	        switch (eventAction) {  
	        case MotionEvent.ACTION_UP:  
	            // Polling starts 5 ms after the finger lifts; returning false leaves the WebView's
	            // own scrolling intact.
	            handler.sendMessageDelayed(handler.obtainMessage(touchEventId, v), 5);  
	            break;  
	        }  
			return false;
			
		}
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				// Clicking stop first tears down any voice playback before leaving; stop stays
				// null until the panel has been shown once.
				if(stop!=null){
					stop.performClick();
				}
				setResult();
				break;

			case R.id.collection:
				
				// Toggles between "1" and "0", saves the entry and updates the icon only when the
				// database write succeeds.
				if ("1".equals(fjEntry.isCollection)) {
					
					fjEntry.isCollection="0";
					
					boolean uncollection = dbManager.updateFjState(fjEntry);				
					
					if (uncollection) {
						showToast(R.string.cancel_collection_success);
						collection.setImageResource(R.drawable.collection);
						
					} else {
						showToast(R.string.cancel_collection_fail);
					}

				} else {
					
					fjEntry.isCollection="1";	
					boolean success = dbManager.updateFjState(fjEntry);					
					
					if (success) {
						showToast(R.string.collection_success);
						collection.setImageResource(R.drawable.collection_press);
					} else {
						showToast(R.string.collection_fail);
					}

				}

				
			
				break;

			case R.id.set:

				Intent i = new Intent();
				i.setClass(this, Settings.class);
				startActivityForResult(i, REQUEST_SET_CODE);

				enterActivityAnim();
				break;
			case R.id.voice:
				
				if(!Utils.isNetConnected(this)){
					showToast("请先打开手机网络!");
					return;
				}
				// Nothing happens until the text has loaded.
				if(!TextUtils.isEmpty(content)){
					if(isVoiceSpend){
						onVoiceClick();
						return;
					}
					// Example: with a stored count of 5 and 40 coins, the pay prompt appears; with
					// 20 coins, the donation prompt appears instead.
					int freeCount = preferenceUtil.getvoiceFreeCount();
					if(freeCount >= voiceFreeCountMax){
						if(gdCoin>=voiceSpendCoin){
							showVoiceSpendPrompt();
						}else{
							showVoiceDonationPrompt();
						}
						
					}else{
						onVoiceClick();
					}
					// The counter is raised once per activity, even when a prompt was shown
					// instead of playback.
					if(!isVoiceCount){
						isVoiceCount=true;
						preferenceUtil.setvoiceFreeCount(freeCount+1);
					}
				}
				
				break;
			case R.id.playOrPause:
				
				// The button label holds the state: a pause label means audio is playing, so a
				// click pauses it and shows the play label.
				if(playOrPause.getText().toString().equals(getString(R.string.pause))){
					pauseVoice();
					playOrPause.setText(getString(R.string.play));
					showToast("已暂停播放!");
					animationDrawable.stop();	
				}else{
					resumeVoice();
					playOrPause.setText(getString(R.string.pause));
					animationDrawable.start();
				}
					
				break;
			// Full teardown: stops the animation, hides the panel, releases VoiceUtils and drops
			// queued chunks, so the next voice click starts from the beginning.
			case R.id.stop:
				animationDrawable.stop();
				closeVoiceLayout();
				destroyVoice();
				voiceString.clear();
				break;
			default:
				break;
			}
		}
		
		/**
		 * Splits content into 1000-character chunks only when the queue is empty, so a paused
		 * session continues where it left off. Example: 2500 characters give total 2, chunks
		 * [0,1000) and [1000,2000), plus a remainder [2000,2500); 800 characters give one chunk of
		 * the whole text.
		 */
		private void onVoiceClick(){
			if(voiceString.size() == 0){
				int maxVoiceContentLen = 1000;
				
				int total = content.length() / maxVoiceContentLen;
				
				if(total > 0){
					for(int i=0;i<total;i++){
						voiceString.add(content.substring(i*maxVoiceContentLen, (i+1)*maxVoiceContentLen));
						
					}
					// Adds the tail only when the length is not an exact multiple, so 2000
					// characters yield exactly two chunks.
					if(content.length() % maxVoiceContentLen !=0){
						voiceString.add(content.substring(total*maxVoiceContentLen,content.length()));
					}
					
				}else{
					voiceString.add(content);
				}
				
			}
			startNext();
		}
		
		/**
		 * Shown when free uses are exhausted and coins are below the cost; the confirm button
		 * opens the donation picker anchored at the root layout.
		 */
		private void showVoiceDonationPrompt(){
			mMaterialDialog.setTitle("您当前功德值:"+gdCoin)
			.setMessage(
					ContentWebViewpage.this.getResources().getString(
							R.string.voice_donation,voiceSpendCoin))
			.setCanceledOnTouchOutside(false)
			.setNegativeButton(
					getResources().getString(R.string.confirm),
					new OnClickListener() {

						@Override
						public void onClick(View v) {

							mMaterialDialog.dismiss();
							showDonationSelect(findViewById(R.id.layout), itemsOnClick);
						}
					}).setPositiveButton(getResources().getString(R.string.cancel), new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							mMaterialDialog.dismiss();
						}
					}).show();
		}
		
		/**
		 * Shown when free uses are exhausted and coins cover the cost; confirming marks the voice
		 * as paid, starts playback and charges voiceSpendCoin coins.
		 */
		private void showVoiceSpendPrompt(){
			mMaterialDialog.setTitle("您当前功德值:"+gdCoin)
			.setMessage(
					ContentWebViewpage.this.getResources().getString(
							R.string.voice_pay,voiceSpendCoin))
			.setCanceledOnTouchOutside(false)
			.setNegativeButton(
					getResources().getString(R.string.confirm),
					new OnClickListener() {

						@Override
						public void onClick(View v) {

							mMaterialDialog.dismiss();
							isVoiceSpend=true;
							onVoiceClick();
							payGdCoin(voiceSpendCoin, "2");
							
						}
					}).setPositiveButton(getResources().getString(R.string.cancel), new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							mMaterialDialog.dismiss();
						}
					}).show();
		}

		/**
		 * Plays the queue head and removes it; voiceFinish calls back here, so chunks play in
		 * order until the queue empties.
		 */
		private void startNext(){
			if(voiceString.size()>0){
				//播放
				
				if(voiceControlLayout!=null){
					// The panel is rebuilt only when missing or hidden, so moving between chunks
					// keeps the current play or pause label.
					if(voiceControlLayout.getVisibility() == View.GONE){
						initVoiceLayout();
					}
				}else{
					initVoiceLayout();
				}
				
				loadVoice.setVisibility(View.VISIBLE);
				voiceImage.setVisibility(View.GONE);

				startVoice(voiceString.get(0));
				if(voiceString.size()>0){
					voiceString.remove(0);
				}
				
			}else{
				//结束
				showToast("播放完毕!");
				// When the queue is empty, the stop click reuses its teardown; stop exists because
				// the panel was built when the first chunk played.
				stop.performClick();
			}
		}
		
	
		/**
		 * Handles the donation picker: reads the selected amount, closes the picker and starts
		 * donation with this page's tag.
		 */
		private OnClickListener itemsOnClick = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				switch(v.getId()){
				case R.id.btn_donation:
					String donationCount  =menuWindow.getRadioGroupSelectValue();
					menuWindow.dismiss();
					
					gotoDonation(donationCount,"pay_contentWebview");
					break;
				}
			}
		};
		
		@Override
		public void voiceException() {
			closeVoiceLayout();
			destroyVoice();
			voiceString.clear();
			animationDrawable.stop();
			showAlert("语音播放提示","连接网络异常，语音播放终止!");
		}

		@Override
		public void voiceStart() {
			loadVoice.setVisibility(View.GONE);
			voiceImage.setVisibility(View.VISIBLE);
			animationDrawable.start();
		}

		@Override
		public void voiceFinish() {
			startNext();
		}
}
