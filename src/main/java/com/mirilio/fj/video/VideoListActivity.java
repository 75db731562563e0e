/*
 * Shows a pull-to-refresh list of video entries read page by page from a Bmob table, and opens the
 * player or comment screen when an entry or one of its buttons is tapped. A delayed message at
 * startup triggers the first refresh. onRefresh and onLoadMore call checkData, which queries on a
 * worker thread. parse filters the rows and reports the outcome to mHandler as arg1 2, 3 or 4, and
 * the handler appends the rows, toggles load-more and stops the list indicators. The fetched
 * counter is shared by query, parse and handler as both the query offset and the more-pages test.
 */
package com.mirilio.fj.video;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.UpdateListener;

import com.mirilio.fj.FApplication;
import com.mirilio.fj.R;
import com.mirilio.fj.adapter.VideoListAdapter;
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.widget.pullrefresh.XListView;
import com.mirilio.fj.wxapi.WXShareActivity;

import java.util.ArrayList;
import java.util.List;

public class VideoListActivity extends WXShareActivity implements AdapterView.OnItemClickListener, VideoListAdapter.ImageViewClick, XListView.IXListViewListener{

	private TextView titleText;
	private XListView mListView;
	private RelativeLayout mainFrame;
	private String categoryName;
	
	private VideoListAdapter videoCardsAdapter;
	private List<VideoListEntry> list;
	// Rows the server has returned since the last refresh, before parse drops any.
	private int fetched;
	/**
	 * Message `what` for the first, delayed refresh, kept apart from 1, which carries query
	 * results.
	 */
	private final int startCheckData = 20;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_list);
		
		init();
		mListView = (XListView) findViewById(R.id.activity_mylist_listview);
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);
		mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		videoCardsAdapter = new VideoListAdapter(this, this);
		mListView.setAdapter(videoCardsAdapter);
		list = new ArrayList<VideoListEntry>();
		videoCardsAdapter.addAll(list);
		categoryName = getIntent().getStringExtra("categoryName");
		mListView.setOnItemClickListener(this);
		mainFrame = (RelativeLayout) findViewById(R.id.mainFrame);
		titleText = (TextView) findViewById(R.id.titleText);
		if (!TextUtils.isEmpty(categoryName)) {
			titleText.setText(categoryName);
		}
		
		// The first load is posted 300 ms after setup rather than run here; its handler case calls
		// the list's refresh().
		Message message = mHandler.obtainMessage(startCheckData);
		mHandler.sendMessageDelayed(message, 300);
	}

	/**
	 * Built with the activity, so results posted from the query code are handled on this thread,
	 * where the list and adapter are changed.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case startCheckData:
				mListView.refresh();
				break;
			// arg1 4 means rows are ready in list, 3 means an empty page, and 2 means no network
			// or a failed query; every branch ends in onLoad.
			case 1:
				if (msg.arg1 == 4) {
					// The count is taken before parse drops incomplete rows: every page but the
					// last is a full 20, so a total of whole pages means there may be more.
					if (fetched % 20 == 0) {
						mListView.setPullLoadEnable(true);
					} else {
						mListView.setPullLoadEnable(false);
					}
					mListView.requestLayout();
					videoCardsAdapter.addAll(list);
				} else if (msg.arg1 == 3) {
					showToast("暂时没有更多数据了!");
					mListView.setPullLoadEnable(false);
				} else if (msg.arg1 == 2) {
					showToast("请求数据失败!");
				}
				onLoad();
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * direction is -1 for a refresh and -2 for load more; parse clears the adapter only for -1.
	 * When offline it reports failure without querying, so the loading indicator still stops.
	 */
	private void checkData(final int direction) {
		if (!Utils.isNetConnected(this)) {
			Toast.makeText(this, "请检查网络!",Toast.LENGTH_LONG).show();
			sendCheckDataMessage(2);
			return;
		}

		new Thread(new Runnable() {
			public void run() {

				BmobQuery<VideoListEntry> bmobQuery = new BmobQuery<VideoListEntry>();
				// Only rows with isShow "1" are read, pinned rows first (descending isToTop), then
				// newest first; the page size matches the modulus in the handler.
				bmobQuery.setLimit(20);
				bmobQuery.addWhereEqualTo("isShow", "1");
				bmobQuery.order("-isToTop,-createdAt");
				// The offset is the number of rows already fetched. onRefresh resets it first,
				// so a refresh always starts at 0.
				bmobQuery.setSkip(fetched);
				bmobQuery.findObjects(new FindListener<VideoListEntry>() {
					@Override
					public void done(List<VideoListEntry> entries, BmobException e) {
						if (e == null) {
							parse(entries, direction);
						} else {
							sendCheckDataMessage(2);
						}
					}
				});
			};
		}).start();
	}

	/**
	 * fetched grows by the raw page size even when rows are dropped, so the next skip stays
	 * aligned with server rows. If 20 come back and 2 lack a URL or title, 18 are shown but
	 * fetched still rises by 20.
	 */
	private void parse(List<VideoListEntry> entries, int direction) {
		if (entries != null) {
			if (entries.size() == 0) {
				sendCheckDataMessage(3);
			} else {
				if (direction == -1) {
					videoCardsAdapter.clear();
				}
				fetched += entries.size();
				// A fresh list each time, so the handler appends only this page.
				list = new ArrayList<VideoListEntry>();
				for (VideoListEntry videoListEntry : entries) {
					if (TextUtils.isEmpty(videoListEntry.getUrl()) || TextUtils.isEmpty(videoListEntry.getTitle())) {
						continue;
					}
					list.add(videoListEntry);
				}
				sendCheckDataMessage(4);
			}
		} else {
			sendCheckDataMessage(2);
		}
	}

	/**
	 * 浏览量
	 */
	public void uploadBrowseCount(String type, String objectId) {
		// Sends only an increment, applied to the row with objectId, so just the chosen counter
		// changes. An "emtf" on an id already in FApplication.confessionLike shows a toast and
		// sends nothing, and an unknown type prints a stack trace and returns before any update.
		VideoListEntry videoListEntry = new VideoListEntry();
		if ("share".equals(type)) {
			videoListEntry.increment("shareCount", 1);
		} else if ("emtf".equals(type)) {
			if (FApplication.confessionLike.contains(objectId)) {
				showToast(R.string.no_repeat_operation);
				return;
			}
			videoListEntry.increment("emtfCount", 1);
		} else if ("clickDetail".equals(type)) {
			videoListEntry.increment("clickCount", 1);
		} else if ("discuss".equals(type)) {
			
		} else if ("collection".equals(type)) {
			
		} else {
			try {
				throw new Exception("未知类型");
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
		videoListEntry.update(objectId, new UpdateListener(){

			@Override
			public void done(BmobException e) {
				
			}
				
		});
	}
	
	private void sendCheckDataMessage(int arg) {
		Message message = mHandler.obtainMessage(1);
		message.arg1 = arg;
		mHandler.sendMessage(message);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mainFrame.setBackgroundColor(getResources().getColor(R.color.white));
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Row 0 of the list view has no adapter item, so click positions are shifted down by one.
		// A click on it gives -1 and does nothing.
		position --;
		if (!Utils.isNetConnected(this) || position < 0) {
			if (position >= 0) {
				showToast(R.string.connect_failuer_toast);
			}
			return;
		}
		
		Intent intent = new Intent();
		VideoListEntry videoEntry = videoCardsAdapter.getItem(position);
		// An entry without a URL has nothing to play, so the tap is ignored.
		if (TextUtils.isEmpty(videoEntry.getUrl())) {
			return;
		}
		intent.setClass(this, VideoWebviewActivity.class);
		intent.putExtra("videoListEntry",videoEntry);
		intent.putExtra("isComeFromVideoList", true);
		startActivity(intent);
		enterActivityAnim();
		
		uploadBrowseCount("clickDetail", videoEntry.getObjectId());
		
	}

	@Override
	public void onRefresh() {
		if (Utils.isNetConnected(this)) {
			// Clearing first discards the old rows; the reset count makes the next query's skip 0.
			videoCardsAdapter.clear();
			fetched = 0;
			mListView.setPullLoadEnable(false);
			checkData(-1);
		} else {
			onLoad();
			showToast(R.string.Network_error);
		}
	}

	@Override
	public void onLoadMore() {
		if (Utils.isNetConnected(this)) {
			// No reset here: checkData skips the fetched rows, and parse appends because -2 is not
			// -1.
			checkData(-2);
		} else {
			onLoad();
			showToast(R.string.Network_error);
		}
	}

	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}

	@Override
	public void onImageViewClick(String type, VideoListEntry videoListEntry) {
		// Every tap goes through uploadBrowseCount before any screen opens; only "discuss" and
		// "share" then navigate.
		uploadBrowseCount(type, videoListEntry.getObjectId());
		if ("discuss".equals(type)) {
			Intent intent = new Intent();
			intent.setClass(this, VideoCommentActivity.class);
			intent.putExtra("listVideoEntry", videoListEntry);
			startActivity(intent);
			enterActivityAnim();
		} else if ("share".equals(type)) {
			openShare(videoListEntry.getTitle(), getResources().getString(R.string.shareWx_shareContent), videoListEntry.getUrl(), false);
		}
		
	}

}
