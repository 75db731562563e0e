/*
 * Shows a server-side list of entries, fetched with Bmob queries in pages of 20, with
 * pull-to-refresh and pull-to-load-more. Each query runs on a new thread. parse keeps the rows
 * that have a URL and a title, then posts a status code to mHandler. The handler updates the list
 * and the load-more state on the main thread. The list starts itself with a delayed message, and
 * taps, shares and likes send counter increments back to the server.
 */
package com.mirilio.fj.jyg;

import android.annotation.SuppressLint;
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
import com.mirilio.fj.adapter.JygListAdapter;
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.widget.pullrefresh.XListView;
import com.mirilio.fj.wxapi.WXShareActivity;

import java.util.ArrayList;
import java.util.List;

public class JygListActivity extends WXShareActivity implements AdapterView.OnItemClickListener, JygListAdapter.ImageViewClick,XListView.IXListViewListener {
	/**
	 * Message 'what' that starts the first refresh; status results use 'what' 1 instead.
	 */
	private final int startCheckData = 20;
	private XListView mListView;
	private JygListAdapter jygCardsAdapter;
	private List<JygListEntry> list;
	// Rows the server has returned since the last refresh, before parse drops any.
	private int fetched;
	
	private String categoryName;
	private RelativeLayout mainFrame;
	private TextView titleText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jyg_list);
		init();
		mListView = (XListView) findViewById(R.id.activity_mylist_listview);
		mListView.setPullRefreshEnable(true);
		// Load-more stays off until a full page shows that more rows may exist.
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);
		mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		jygCardsAdapter = new JygListAdapter(JygListActivity.this,JygListActivity.this);
		mListView.setAdapter(jygCardsAdapter);
		list = new ArrayList<JygListEntry>();
		jygCardsAdapter.addAll(list);
		categoryName = getIntent().getStringExtra("categoryName");
		mListView.setOnItemClickListener(this);
		mainFrame = (RelativeLayout)findViewById(R.id.mainFrame);
		titleText = (TextView) findViewById(R.id.titleText);
		if (! TextUtils.isEmpty(categoryName)){
			titleText.setText(categoryName);
		}
		// The first load runs 300 ms after creation by calling the list view's refresh.
		Message message = mHandler.obtainMessage(startCheckData);
		mHandler.sendMessageDelayed(message, 300);
	}
	
	/**
	 * direction -1 marks a refresh, and parse then clears the adapter; -2 (from onLoadMore)
	 * appends to it.
	 */
	private void checkData(final int direction){
		if (!Utils.isNetConnected(this)) {
			Toast.makeText(this, "请检查网络!", Toast.LENGTH_LONG).show();
			// Offline is reported as a failure, which also stops the list's loading indicators.
			sendCheckDataMessage(2);
		}else{
			// 发送请求
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					BmobQuery<JygListEntry> bmobQuery = new BmobQuery<JygListEntry>();
					bmobQuery.setLimit(20);
					bmobQuery.addWhereEqualTo("isShow", "1");
					// Rows marked isToTop come first, and the newest come first within each group.
					bmobQuery.order("-isToTop,-createdAt");
					// Skip equals the rows already fetched, so after 40 the next page starts at 40.
					// onRefresh resets the count first, so a refresh starts at 0.
					bmobQuery.setSkip(fetched);
					bmobQuery.findObjects(new FindListener<JygListEntry>() {

						@Override
						public void done(List<JygListEntry> entries, BmobException e) {
							if (e==null) {
								parse(entries,direction);
							} else {
								sendCheckDataMessage(2);
							}

						}


					});
				}
			}).start();
		}
	}
	
	/**
	 * An empty page means there are no more rows (state 3), a null page is a failure (state 2),
	 * and anything else is new data (state 4). fetched grows by the full page size before
	 * filtering, so skipped rows still move the next page's offset.
	 */
	private void parse(List<JygListEntry> entries,int direction){
		if (entries != null) {
			if (entries.size() == 0) {
				sendCheckDataMessage(3);
			} else {
				if (direction == -1)
					jygCardsAdapter.clear();
				fetched += entries.size();
				// A fresh list holds only this page's kept rows; the handler appends it to the
				// adapter.
				list = new ArrayList<JygListEntry>();
				for (JygListEntry jygListEntry : entries) {
					if (!TextUtils.isEmpty(jygListEntry.getUrl()) && !TextUtils.isEmpty(jygListEntry.getTitle())) {
						list.add(jygListEntry);
					}
				}

				sendCheckDataMessage(4);
			}
		} else {
			sendCheckDataMessage(2);
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message 'what' 1 carries the result state in arg1: 2 failure, 3 no more data, 4 new
			// data.
			case startCheckData:
				mListView.refresh();
				break;
			case 1:
				if (msg.arg1 == 4) {
					// Counts the rows fetched, before filtering: every page but the last is a full
					// 20, so a total of whole pages means the server may hold more.
					if (fetched % 20 == 0) {
						mListView.setPullLoadEnable(true);
					} else {
						mListView.setPullLoadEnable(false);
					}
					mListView.requestLayout();
					// Appends only the rows that passed the URL and title check.
					jygCardsAdapter.addAll(list);

				} else if (msg.arg1 == 3) {
					showToast("暂时没有更多法宝!");
					mListView.setPullLoadEnable(false);
				} else if (msg.arg1 == 2) {
					showToast("请求法宝失败!");
				}
				// Each result state ends the refresh or load-more animation.
				onLoad();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Builds an object with no fields set and sends only a counter increment for the given
	 * objectId. "emtf" is skipped with a notice if objectId is already in
	 * FApplication.confessionLike. "discuss" and "collection" send an update with no increment,
	 * and an unknown type logs a stack trace and sends nothing.
	 */
	public void uploadBrowseCount(String type, String objectId){
		JygListEntry jygListEntry = new JygListEntry();
		if ("share".equals(type)){
			jygListEntry.increment("shareCount",1);
		}else if ("emtf".equals(type)){
			if (FApplication.confessionLike.contains(objectId)){
				showToast(R.string.no_repeat_operation);
				return;
			}else{
				jygListEntry.increment("emtfCount",1);
			}
		} else if ("clickDetail".equals(type)){
			jygListEntry.increment("clickCount",1);
		} else if ("discuss".equals(type) || "collection".equals(type)){
		}else{
			try {
				throw  new Exception("未知类型");
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
		
		// The update result is ignored, so a failed increment is never reported.
		jygListEntry.update(objectId, new UpdateListener() {

			@Override
			public void done(BmobException e) {

			}
		});
	}
	
	/** 发送请求结果标记给mHandler
	 * 2 请求失败
	 * 3 没有更多数据
	 * 4 有新数据
	 * */
	private void sendCheckDataMessage(int state) {
		// what
		Message message = mHandler.obtainMessage(1);
		// The state goes in arg1 so a single 'what' value covers all results.
		message.arg1 = state;
		mHandler.sendMessage(message);

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mainFrame.setBackgroundColor(getResources().getColor(R.color.white));
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 (the header) maps to no adapter item, so adapter index is position - 1, and
		// position 0 does nothing.
		int index = position - 1;
		// Offline taps on a real row show a notice; a tap on the header does nothing.
		if (!Utils.isNetConnected(this) || index < 0) {
			if (index >= 0) {
				showToast(R.string.connect_failuer_toast);
			}
		} else {
			Intent intent = new Intent();
			JygListEntry jygEntry = jygCardsAdapter.getItem(index);
			// Rows without a URL do not open and are not counted as clicks.
			if (!TextUtils.isEmpty(jygEntry.getUrl())){
				intent.setClass(this,JygWebviewActivity.class);
				intent.putExtra("jygEntry", jygEntry);
				startActivity(intent);
				enterActivityAnim();
				uploadBrowseCount("clickDetail",jygEntry.getObjectId());
			}
		}
	}
	
	@Override
	public void onRefresh() {
		if (Utils.isNetConnected(this)) {
			// The adapter and the offset are reset before the query, so the refresh fetches from
			// offset 0.
			jygCardsAdapter.clear();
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
		// Loads the next page from the current fetched offset without clearing the adapter.
		if (Utils.isNetConnected(this)) {
			checkData(-2);
		} else {
			onLoad();
			showToast(R.string.Network_error);
		}
	}
	
	private void onLoad(){
		// Stops both indicators, because the same handler path serves both refresh and load-more.
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}
	@Override
	public void onImageViewClick(String type, JygListEntry jygListEntry) {
		uploadBrowseCount(type,jygListEntry.getObjectId());
		// Every image action is counted, but only "share" opens the share dialog, with the entry's
		// title and URL.
		if ("share".equals(type)){
			openShare(jygListEntry.getTitle(), getResources().getString(R.string.shareWx_shareContent), jygListEntry.getUrl(), false);
		}
	}
}
