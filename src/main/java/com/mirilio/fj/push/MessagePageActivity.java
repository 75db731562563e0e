/*
 * Displays a text push message as an HTML page in a WebView. The raw message from the "message"
 * extra is wrapped by HTMLUtils.parseContent together with the title, the current formatted time
 * and the saved font size, then loaded with a local file base URL. Back either just finishes, when
 * opened from MessageListActivity, or opens that list first.
 */
package com.mirilio.fj.push;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.mirilio.fj.BaseActivity;
import com.mirilio.fj.R;
import com.mirilio.fj.utils.Constant;
import com.mirilio.fj.utils.HTMLUtils;
import com.mirilio.fj.utils.Utils;

public class MessagePageActivity extends BaseActivity implements View.OnClickListener{
	private WebView web;
	private String content;
	private ImageButton back;
	private boolean isComeFromMessageList = false;
	private String title;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messagepage);
		content = getIntent().getStringExtra("message");
		isComeFromMessageList = getIntent().getBooleanExtra("isComeFromMessageList", false);
		title = getIntent().getStringExtra("title");
		// A missing or empty title falls back to a fixed default string.
		if(TextUtils.isEmpty(title)){
			title = "修行礼佛";
		}
		// initView must come first because loadMessage writes into the web field that initView
		// assigns.
		initView();
		loadMessage();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			onBackClicked();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.back:
			onBackClicked();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Without isComeFromMessageList, as when Notifier's intent opens this page, back opens
	 * MessageListActivity before finishing.
	 */
	public void onBackClicked(){
		if (!isComeFromMessageList) {
			Intent intent = new Intent();
			intent.setClass(this, MessageListActivity.class);
			startActivity(intent);
			finish();
			enterActivityAnim();
		} else {
			finish();
			exitActivityAnim();
		}
	}
	
	private void initView(){
		web = (WebView) findViewById(R.id.web);
		initWebView(web);
		
		back = (ImageButton) findViewById(R.id.back);
		back.setOnTouchListener(new View.OnTouchListener() {
			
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
	}
	
	private void initWebView(WebView webView){
		WebSettings webSettings = webView.getSettings();
		// JavaScript is enabled so scripts inside the generated HTML can run; zoom is turned off.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		webView.setWebViewClient(new WebClient());
		webView.setVerticalScrollBarEnabled(false);
		webView.setVerticalScrollbarOverlay(false);
	}
	
	private class WebClient extends WebViewClient{

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
	
	
	private void loadMessage() {
		// The font size saved in preferences is passed into the HTML builder, along with an empty
		// String array.
		int font = preferenceUtil.getFontSize(this);
		content=HTMLUtils.parseContent(this, content, new String[]{}, Utils.formatTime(), title, "推送服务", font);
		// Relative references in the generated HTML resolve against the local directory
		// Constant.IMG_PATH.
		String baseDir = "file://" + Constant.IMG_PATH;
		web.loadDataWithBaseURL(baseDir, content, "text/html", "UTF-8", null);
	}
	
	
}
