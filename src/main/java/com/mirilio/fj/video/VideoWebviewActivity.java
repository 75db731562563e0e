/*
 * Plays one video entry's URL in a WebView that can switch to fullscreen video, with buttons to
 * share, close or open the entry's comments, and a badge counting its visible comments. onCreate
 * takes the entry from the Intent and finishes at once if it is absent; initWebview configures the
 * view and hands fullscreen changes to VideoEnabledWebChromeClient. The comment count comes from
 * Bmob and is posted to mHandler. A count returned by the comment screen is added to the badge. A
 * load error hides the page and, a second later, closes the screen through the onBackClick that
 * the back button and key also use.
 */
package com.mirilio.fj.video;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.CountListener;

import com.mirilio.fj.FApplication;
import com.mirilio.fj.R;
import com.mirilio.fj.wxapi.WXShareActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class VideoWebviewActivity extends WXShareActivity implements View.OnClickListener {

	private VideoEnabledWebView web;
	protected View progressBar;
	private VideoEnabledWebChromeClient webChromeClient;
	
	private VideoListEntry videoListEntry;
	private ImageButton back;
	private Button shareWx;
	private RelativeLayout liuyanLayout;
	private TextView newCount;
	private RelativeLayout closePromptLayout;
	private Button closePrompt;
	/**
	 * Used as arg1 of a what == 1 message, not as `what`.
	 */
	private final int checkLiuYanCountSuc = 103;
	/**
	 * Request code shared by startActivityForResult in onClick and the check in onActivityResult.
	 */
	private final int request_sendComment = 104;
	
	/**
	 * Used as a message `what`, so it must differ from 1, the `what` that count messages use.
	 */
	private final int showUrlError = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_webview);
		
		videoListEntry = (VideoListEntry) getIntent().getSerializableExtra("videoListEntry");
		
		// Without an entry there is no URL to load; returning right after finish() keeps the rest
		// of setup from running.
		if (videoListEntry == null) {
			finish();
			return;
		}
		web = (VideoEnabledWebView) findViewById(R.id.webView);
		progressBar = findViewById(R.id.progress);
		shareWx = (Button)findViewById(R.id.shareWx);
		shareWx.setOnClickListener(this);
		// Tints the button while pressed and clears the tint on release; returning false lets the
		// click listener still get the tap.
		shareWx.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(getResources().getColor(R.color.titleBarBtnSelectColor));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundColor(getResources().getColor(R.color.transparent));
				}
				return false;
			}
		});
		
		initWebview();
		web.loadUrl(videoListEntry.getUrl());
		back = (ImageButton)findViewById(R.id.back);
		back.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(getResources().getColor(R.color.titleBarBtnSelectColor));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundColor(getResources().getColor(R.color.transparent));
				}
				return false;
			}
		});
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackClick();
			}
		});
		
		closePromptLayout = (RelativeLayout)findViewById(R.id.closePromptLayout);
		// The prompt's visibility is a flag on the application object, so dismissing it here keeps
		// it hidden in later instances of this screen while that object lives.
		if (FApplication.getInstance().isclosePromptLayoutShow) {
			closePromptLayout.setVisibility(View.VISIBLE);
		} else {
			closePromptLayout.setVisibility(View.GONE);
		}
		
		closePrompt = (Button)findViewById(R.id.closePrompt);
		closePrompt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closePromptLayout.setVisibility(View.GONE);
				FApplication.getInstance().isclosePromptLayoutShow = false;
			}
		});
		
		newCount = (TextView)findViewById(R.id.newCount);
		liuyanLayout = (RelativeLayout)findViewById(R.id.liuyanLayout);
		liuyanLayout.setOnClickListener(this);
		liuyanLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(getResources().getColor(R.color.titleBarBtnSelectColor));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundColor(getResources().getColor(R.color.transparent));
				}
				return false;
			}
		});
		findViewById(R.id.liuyanBtn).setOnClickListener(this);
		
		// A null or -1 isUploadComment shows the comment area; the badge stays hidden until
		// checkLiuYanCount returns.
		if (videoListEntry.getIsUploadComment() == null || videoListEntry.getIsUploadComment() == -1) {
			liuyanLayout.setVisibility(View.VISIBLE);
			newCount.setVisibility(View.GONE);
			checkLiuYanCount();
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	protected void initWebview() {
		
		WebSettings webSettings = web.getSettings();
		// The page runs with JavaScript, DOM storage and plugins on; wide viewport with overview
		// mode fits it to the screen width, and LOAD_NO_CACHE fetches from the network each time.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);//设置可以访问文件
		web.setWebViewClient(new WClient());
		web.setWebChromeClient(new MyWebChromClient());
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);//不使用缓存
		
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		
		web.setWebViewClient(new WClient());

		// Initialize the VideoEnabledWebChromeClient and set it
		View nonVideoLayout = findViewById(R.id.nonVideoLayout); // Your own view that contains your web content
		ViewGroup videoLayout = (ViewGroup)findViewById(R.id.videoLayout); // Your own view that will contain the video (when in fullscreen mode in the video player web page)
		View loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null); // Your own view that is shown when the video web page has to be loaded before the video
		webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, web)
		{
			@Override
			public void onProgressChanged(WebView view, int progress) {
				
			}
		};
		webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback()
		{
			@Override
			@SuppressLint("NewApi")
			public void toggledFullscreen(boolean fullscreen)
			{
				// Entering fullscreen hides the status bar and keeps the screen on, and on Ice
				// Cream Sandwich and later dims the system bars with low-profile mode. Leaving
				// clears both flags and restores normal system UI, so the two branches must mirror
				// each other.
				if (fullscreen){
					WindowManager.LayoutParams attrs = getWindow().getAttributes(); 
					attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN; 
					attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON; 
					getWindow().setAttributes(attrs);
					
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					{
						//noinspection all    
						getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
					}
				} else {
					WindowManager.LayoutParams attrs = getWindow().getAttributes(); 
					attrs.flags &=~WindowManager.LayoutParams.FLAG_FULLSCREEN; 
					attrs.flags &=~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					getWindow().setAttributes(attrs);
					
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					//noinspection all    
					getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				}
				}
				
			}
		});
		// Set last, so this client, rather than the MyWebChromClient set above, receives the
		// page's chrome callbacks.
		web.setWebChromeClient(webChromeClient);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always closes the screen through onBackClick, whatever the page's own history;
		// returning true stops the default handling from also running.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			onBackClick();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		try {
			// WebView.onPause is found by reflection; if getMethod or invoke throws, the exception
			// is only printed and the activity pause carries on. onResume below works the same
			// way.
			Method method = web.getClass().getMethod("onPause");
			method.invoke(web, (Object[])null);   
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try
		{
			Method method = web.getClass().getMethod("onResume");
			method.invoke(web, (Object[])null);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Adds what the comment screen reports to the number on the badge: a badge of "5" and
		// sendCommentCount 2 gives "7". With no extra the default 0 leaves it unchanged.
		if (requestCode == request_sendComment && resultCode == RESULT_OK) {
			if (data != null) {
				int sendCommentCount = data.getIntExtra("sendCommentCount", 0);
				newCount.setText(""+(Integer.valueOf(newCount.getText().toString())+sendCommentCount));
			}
		}
	}
	
	private final class MyWebChromClient extends WebChromeClient {
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}
	}
	
	private final class WClient extends WebViewClient {
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// The page and spinner are hidden, and the showUrlError message one second later shows
			// a toast and closes the screen.
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			web.setVisibility(View.GONE);
			Message message = mHandler.obtainMessage(showUrlError);
			mHandler.sendMessageDelayed(message, 1000);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every navigation, links included, loads in this same view; returning true tells the
			// WebView the load is already handled.
			view.loadUrl(url);
			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Paired with onPageStarted: the spinner shows from each page start until it finishes
			// or fails.
			super.onPageFinished(view, url);
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
		}

	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back) {
			onBackClick();
		} else if (id == R.id.shareWx) {
			openShare(videoListEntry.getTitle(), getResources().getString(R.string.shareWx_shareContent), videoListEntry.getUrl(), false);
		} else if (id == R.id.liuyanLayout || id == R.id.liuyanBtn) {
			Intent intent = new Intent();
			intent.setClass(this, VideoCommentActivity.class);
			intent.putExtra("listVideoEntry", videoListEntry);
			// Started for a result so the comment screen can return how many comments were sent,
			// which onActivityResult adds to the badge.
			startActivityForResult(intent,request_sendComment);
		}
	}
	/**
	 * 查看留言总数
	 */
	private void checkLiuYanCount() {
		// Counts comments that match both isShow "1" and a pointer to this entry; the pointer
		// object needs only the objectId. A failed count posts nothing, so the badge stays hidden.
		BmobQuery<VideoComment> query = new BmobQuery<VideoComment>();
		VideoListEntry entry = new VideoListEntry();
		entry.setObjectId(videoListEntry.getObjectId());
		BmobQuery<VideoComment> eq1 = new BmobQuery<VideoComment>();
		eq1.addWhereEqualTo("isShow", "1");
		BmobQuery<VideoComment> eq2 = new BmobQuery<VideoComment>();
		eq2.addWhereEqualTo("videoListEntry", new BmobPointer(entry));
		List<BmobQuery<VideoComment>> andQuerys = new ArrayList<BmobQuery<VideoComment>>();
		andQuerys.add(eq1);
		andQuerys.add(eq2);
		query.and(andQuerys);
		query.count(VideoComment.class, new CountListener() {
		    @Override
		    public void done(Integer count, BmobException e) {
		        if(e==null){
		        	sendCheckDataMessage(checkLiuYanCountSuc, count);
		        }
		    }
		});
	}

	
	/**
	 * Posts a `what` 1 message with the kind in arg1 and the value in arg2, so the badge is set on
	 * mHandler's thread.
	 */
	private void sendCheckDataMessage(int arg, int arg2) {
		Message message = mHandler.obtainMessage(1);
		message.arg1 = arg;
		message.arg2 = arg2;
		mHandler.sendMessage(message);
	}
	
	/**
	 * Built with the activity, so count results posted from the Bmob callback are handled on this
	 * thread, where the views can be changed.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// arg1 4 resets the badge and queries the count again, the same steps onCreate
				// takes.
				if (msg.arg1 == 4) {
					liuyanLayout.setVisibility(View.VISIBLE);
					newCount.setVisibility(View.GONE);
					checkLiuYanCount();
				} else if (msg.arg1 == checkLiuYanCountSuc) {
					newCount.setVisibility(View.VISIBLE);
					newCount.setText(String.valueOf(msg.arg2));
				} 
				break;
			case showUrlError:
				showToast("页面加载异常,请检查网络!");
				onBackClick();
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * The one exit path for the back button, the back key and a page load error.
	 */
	protected void onBackClick() {
		finish();
		exitActivityAnim();
	};
}
