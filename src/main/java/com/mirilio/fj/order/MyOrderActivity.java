/*
 * Lists the current user's Bmob orders, most recently updated first, in a pull-to-refresh
 * XListView. checkData fetches each page, skipping as many rows as the adapter already holds.
 * parse then filters and de-duplicates the page into the field list and reports back through a
 * checkData message. Its arg1 tells mHandler to append the page, report that there is no data, or
 * report failure, and each such message ends the list's refresh indicators through onLoad. If the
 * local database holds MyorderEntry rows at start, the first fetch waits behind a five-second
 * loading screen and is skipped, closing the screen, if rows are still there.
 */
package com.mirilio.fj.order;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

import com.mirilio.fj.BaseActivity;
import com.mirilio.fj.R;
import com.mirilio.fj.db.entry.MyorderEntry;
import com.mirilio.fj.user.SpecialUser;
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.widget.pullrefresh.XListView;
import com.nhaarman.listviewanimations.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class MyOrderActivity extends BaseActivity implements
		XListView.IXListViewListener {
	private XListView mListView;

	private GoogleCardsAdapter mGoogleCardsAdapter;

	/**
	 * Holds only the latest page accepted by parse; mHandler appends it to the adapter, which
	 * keeps all rows shown.
	 */
	private List<Order> list;

	private final int request_data = 2;

	private SpecialUser user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myorder_list);
		
		
		init();
		user = getCurrentUser(this);
		// With no user, finish() is called and the else branch keeps the list and user lookups,
		// which need a user, from being set up.
		if (user == null) {
			showToast("请先登录账号");
			finish();
		} else {
			mListView = (XListView) findViewById(R.id.activity_mylist_listview);
			mListView.setPullRefreshEnable(true);
			mListView.setPullLoadEnable(false);
			mListView.setXListViewListener(this);
			mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
			mGoogleCardsAdapter = new GoogleCardsAdapter(this);
			mListView.setAdapter(mGoogleCardsAdapter);
			list = new ArrayList<Order>();
			// The list is empty here, so the adapter starts with no rows.
			mGoogleCardsAdapter.addAll(list);

			List<MyorderEntry> myorderEntries = dbManager.getAllOrder();
			if (myorderEntries != null && myorderEntries.size() > 0) { // 数据库有数据
				// Existing local order rows route the start through uploadMyOrdering and its
				// five-second wait instead of fetching at once.
				Message message = mHandler.obtainMessage(uploadMyOrdering);
				mHandler.sendMessageDelayed(message, 500);
			} else {
				Message message = mHandler.obtainMessage(request_data);
				mHandler.sendMessageDelayed(message, 500);
			}
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case request_data:
				mListView.setPullLoadEnable(false);
				mListView.refresh();
				break;
			case checkData:
				if (msg.arg1 == checkData_success) {
					// The page size after filtering decides load-more: with requestCount 10,
					// keeping 10 orders enables it and keeping 7 disables it, even if the server
					// has more.
					if (list.size() >= requestCount) {
						mListView.setPullLoadEnable(true);
					} else {
						mListView.setPullLoadEnable(false);
					}
					mListView.requestLayout();
					mGoogleCardsAdapter.addAll(list);
				} else if (msg.arg1 == checkData_nodata) {
					showToast("暂时没有善友的订单数据!");
					mListView.setPullLoadEnable(false);
				} else if (msg.arg1 == checkData_fail) {
					showToast("请求数据失败!");
				}
				// Every checkData outcome stops both the refresh and the load-more indicators.
				onLoad();
				break;
			case uploadMyOrdering:
				// Starts a fixed five-second wait, then uploadMyOrderfinish checks the database
				// again.
				showLoading("正在加载中...", false);
				Message message = mHandler.obtainMessage(uploadMyOrderfinish);
				mHandler.sendMessageDelayed(message, 5000);
				break;
			case uploadMyOrderfinish:
				closeLoading();
				List<MyorderEntry> myorderEntries = dbManager.getAllOrder();
				// Local rows still present after the wait end the screen with a failure toast; an
				// empty table lets the normal fetch start.
				if (myorderEntries != null && myorderEntries.size() > 0) { // 数据库有数据
					showToast("数据加载失败!");
					finish();
					exitActivityAnim();
				}else {
					Message m = mHandler.obtainMessage(request_data);
					mHandler.sendMessageDelayed(m, 500);
				}
				break;
			default:
				break;
			}
		}
	};

	private final int uploadMyOrdering = 201;

	private final int uploadMyOrderfinish = 202;

	/**
	 * Binds each Order to a recycled card row; items come from the adapter itself, so position
	 * indexes all pages appended so far.
	 */
	private class GoogleCardsAdapter extends ArrayAdapter<Order> {
		private Context mContext;

		private LayoutInflater inflater;

		public GoogleCardsAdapter(Context context) {
			mContext = context;
			inflater = LayoutInflater.from(context);
		}

		private class ViewHolder {
			public TextView goodName, phone, address, orderState, goodCount,
			creatDate;

			public LinearLayout baseItemLayout;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder viewHolder;
			final Order myOrder = mGoogleCardsAdapter.getItem(position);
			// A new row is inflated only when there is nothing to recycle; otherwise its cached
			// ViewHolder avoids repeated findViewById calls.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.myorder_listview_item,
						parent, false);
				viewHolder.goodName = (TextView) convertView
						.findViewById(R.id.goodName);
				viewHolder.phone = (TextView) convertView
						.findViewById(R.id.phone);
				viewHolder.address = (TextView) convertView
						.findViewById(R.id.address);
				viewHolder.orderState = (TextView) convertView
						.findViewById(R.id.orderState);
				viewHolder.goodCount = (TextView) convertView
						.findViewById(R.id.goodCount);
				viewHolder.creatDate = (TextView) convertView
						.findViewById(R.id.creatDate);
				viewHolder.baseItemLayout = (LinearLayout) convertView
						.findViewById(R.id.baseItemLayout);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.goodName.setText(getResources().getString(
					R.string.order_goodName) + myOrder.getGoodName());
			viewHolder.creatDate.setText(getResources().getString(
					R.string.order_creatDate) + myOrder.getCreatedAt());
			viewHolder.phone.setText(getResources().getString(
					R.string.order_phone) + myOrder.getPhone());
			viewHolder.address.setText(getResources().getString(
					R.string.order_address) + myOrder.getAddress());
			String state = getResources().getString(R.string.order_orderState);
			// Every order that reaches the adapter has passed parse's filter on these four states,
			// so one branch sets the text.
			if ("1".equals(myOrder.getOrderState())) {
				viewHolder.orderState.setText(state
						+ getResources().getString(
								R.string.order_orderState_upload));
			} else if ("2".equals(myOrder.getOrderState())) {
				viewHolder.orderState.setText(state
						+ getResources().getString(
								R.string.order_orderState_sendgood));
			} else if ("3".equals(myOrder.getOrderState())) {
				viewHolder.orderState.setText(state
						+ getResources().getString(
								R.string.order_orderState_finish));
			} else if ("-1".equals(myOrder.getOrderState())) {
				viewHolder.orderState.setText(state
						+ getResources().getString(
								R.string.order_orderState_cancel));
			}
			// States "3" and "-1" get a gray card; "1" and "2" get the normal background.
			if ("3".equals(myOrder.getOrderState()) || "-1".equals(myOrder.getOrderState())) {
				viewHolder.baseItemLayout.setBackgroundColor(getResources()
						.getColor(R.color.gray));
			} else {
				viewHolder.baseItemLayout.setBackgroundColor(getResources()
						.getColor(R.color.confession_item_bg_two));
			}

			viewHolder.goodCount.setText(getResources().getString(
					R.string.order_goodCount) + myOrder.getGoodCount());
			return convertView;
		}

	}

	/**
	 * direction is requestNew for a pull refresh or requestOld for load-more; parse uses it to
	 * decide whether to clear the adapter.
	 */
	private void checkData(final int direction) {
		if (!Utils.isNetConnected(this)) {
			Toast.makeText(this, "请检查网络!", Toast.LENGTH_LONG).show();
			// Offline, a failure message is still posted so the indicators stop.
			sendCheckDataMessage(checkData_fail);
		} else {
			BmobQuery<Order> bmobQuery = new BmobQuery<Order>();
			bmobQuery.setLimit(requestCount);
			bmobQuery.order("-updatedAt");
			bmobQuery.addWhereEqualTo("orderAccount", user.getUsername());
			// Skipping the adapter's count pages forward: with 10 rows shown the next query starts
			// at row 10, while onRefresh clears the adapter first so it starts at 0.
			bmobQuery.setSkip(mGoogleCardsAdapter.getCount());
			bmobQuery.findObjects(new FindListener<Order>() {

				@Override
				public void done(List<Order> list, BmobException e) {
					if (e == null) {
						parse(list, direction);
					} else {
						sendCheckDataMessage(checkData_fail);
					}
				}
			});
		}
	}

	private void parse(List<Order> object, final int direction) {
		if (object != null) {
			if (object.size() == 0) {
				sendCheckDataMessage(checkData_nodata);
			} else {
				// Refresh clears again here, in addition to the clear in onRefresh, just before
				// the new page replaces the rows.
				if (direction == requestNew) { // 刷新，清除数据源数据
					mGoogleCardsAdapter.clear();
				}
				list = new ArrayList<Order>();
				for (Order order : object) {
					if (order.getOrderState().equals("1")
							|| order.getOrderState().equals("2")
                            || order.getOrderState().equals("3")
                            || order.getOrderState().equals("-1")) {
                        // Duplicates are checked by orderId only within this page: ids A, B, A
                        // keep A and B, but an A already shown from an earlier page is still
                        // added.
                        boolean isRepeat = false;
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getOrderId().equals(order.getOrderId())) { // 有重复
                                isRepeat = true;
                                break;
                            }
                        }
                        if (!isRepeat) {
                            list.add(order);
                        }
					}
				}
				sendCheckDataMessage(checkData_success);
			}
		} else {
			sendCheckDataMessage(checkData_fail);
		}
	}

	/**
	 * Bmob callbacks hand their outcome to mHandler through this, so adapter and list view changes
	 * run on the handler's thread.
	 */
	private void sendCheckDataMessage(int arg) {
		Message message = mHandler.obtainMessage(checkData);
		message.arg1 = arg;
		mHandler.sendMessage(message);
	}

	@Override
	public void onRefresh() {
		if (Utils.isNetConnected(this)) {
			// Clearing first makes the skip in checkData zero, so the first page is fetched again.
			mGoogleCardsAdapter.clear();
			checkData(requestNew);
		} else {
			onLoad();
			showToast(R.string.Network_error);
		}
	}

	@Override
	public void onLoadMore() {
		if (Utils.isNetConnected(this)) {
			checkData(requestOld);
		} else {
			onLoad();
			showToast(R.string.Network_error);
		}
	}

	/**
	 * Stops both indicators, since a message cannot tell whether a refresh or a load-more started
	 * it.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}
}
