/*
 * Lists wallpaper records from a Bmob query in a staggered, pull-to-refresh XListView, 20 per
 * page, and opens WallPaperImageActivity for a tapped item. checkData runs the query on a new
 * thread. Its callback goes through parse and sendCheckDataMessage into mHandler, which appends
 * results to StaggeredAdapter and ends the refresh or load-more indicators. The adapter's item
 * count is the offset of the next page, so onRefresh clears it first and onLoadMore keeps it. A
 * request_data message sent 500 ms after creation turns off load-more and calls the list's test
 * method.
 */
package com.mirilio.fj.wallpaper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.UpdateListener;

import com.bumptech.glide.Glide;
import com.mirilio.fj.BaseActivity;
import com.mirilio.fj.R;
import com.mirilio.fj.utils.Utils;
import com.dodowaterfall.widget.ScaleImageView;
import com.huewu.pla.lib.internal.PLA_AdapterView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import me.maxwin.view.XListView;

public class WallpaperActivity extends BaseActivity implements
		XListView.IXListViewListener {

	/**
	 * The message code for the delayed start; it must differ from 1, which mHandler uses for query
	 * results.
	 */
	final private int request_data = 2010;

	private XListView mListView = null;
	private StaggeredAdapter mAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mywallpaper);
		init();
		TextView titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText(this.getIntent().getStringExtra("title"));

		mListView = (XListView) findViewById(R.id.list);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setSelected(false);

		mAdapter = new StaggeredAdapter(this);
		mListView.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(PLA_AdapterView<?> parent, View view,
					int position, long id) {
				// List positions are one past adapter indexes: position 0 is ignored and position
				// 3 opens adapter item 2.
				if (position > 0) {
					MyWallpaper myWallpaper = (MyWallpaper) mAdapter
							.getItem(position - 1);
					Intent intent = new Intent(WallpaperActivity.this,
							WallPaperImageActivity.class);
					intent.putExtra("myWallpaper", myWallpaper);
					startActivity(intent);
					enterActivityAnim();
					// The browse count is incremented locally and saved by objectId after the
					// detail screen is started; the callback ignores the result.
					updateBrowseCount(myWallpaper);
				}
			}
		});
		mListView.setAdapter(mAdapter);
		Message msg = mHandler.obtainMessage(request_data);
		mHandler.sendMessageDelayed(msg, 500);
	}

	private void updateBrowseCount(final MyWallpaper myWallpaper) {
		myWallpaper.setBrowseCount(myWallpaper.getBrowseCount() + 1);
		myWallpaper.update(myWallpaper.getObjectId(), new UpdateListener() {

			@Override
			public void done(BmobException e) {
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onRefresh() {
		if (Utils.isNetConnected(this)) {
			// Clearing first makes the next query skip 0 rows, so a refresh reloads from the first
			// page.
			mAdapter.clear();
			checkData();
		} else {
			sendCheckDataMessage(2);
		}
	}

	@Override
	public void onLoadMore() {
		if (Utils.isNetConnected(this)) {
			// Existing items stay, so the query skips exactly the rows already loaded.
			checkData();
		} else {
			sendCheckDataMessage(2);
		}
	}

	/**
	 * Called after every result message, whether data arrived, the list ended or the request
	 * failed.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();

	}

	public class StaggeredAdapter extends BaseAdapter {
		private Context mContext;
		/**
		 * Holds every loaded item in display order; getView, getItem and getCount all index into
		 * it.
		 */
		private LinkedList<MyWallpaper> mInfos;

		public StaggeredAdapter(Context context) {
			mContext = context;
			mInfos = new LinkedList<MyWallpaper>();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyWallpaper info = mInfos.get(position);
			ViewHolder holder = null;
			// A recycled row reuses its ViewHolder, so every field below is reset for each
			// position to avoid showing the previous item's values.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.mywallpaper_item, null);
				holder = new ViewHolder();
				holder.wallpaperImage = (ScaleImageView) convertView
						.findViewById(R.id.wallpaperImage);
				holder.recommand = (ImageView) convertView
						.findViewById(R.id.recommand);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.count = (TextView) convertView.findViewById(R.id.count);
				holder.coin = (TextView) convertView.findViewById(R.id.coin);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if ("1".equals(info.getRecommand())) {
				holder.recommand.setVisibility(View.VISIBLE);
			} else {
				holder.recommand.setVisibility(View.GONE);
			}
			holder.title.setText(info.getTitle());

			// A browse count of 0 or below is shown as "0".
			if (info.getBrowseCount() > 0) {
				holder.count
						.setText(String.valueOf(info.getBrowseCount()));
			} else {
				holder.count.setText("0");
			}
			// A coin above 0 is shown with a suffix; 0 or below shows a fixed label instead.
			if (info.getCoin() > 0) {
				holder.coin.setText(String.valueOf(info.getCoin()) + "\u529f\u5fb7\u503c");
			}else {
				holder.coin.setText("\u514d\u8d39\u7ed3\u7f18");
			}
			if (info.getImageThumbnai() != null) {
				// The stored width and height are passed to the image view only when both are
				// positive.
				if (info.getWidth() > 0 && info.getHeight() > 0) {
					holder.wallpaperImage.setImageWidth(info.getWidth());
					holder.wallpaperImage.setImageHeight(info.getHeight());
				}
				Glide.with(mContext)
						.load(info.getImageThumbnai().getFileUrl())
						.placeholder(R.drawable.umeng_comm_not_found)
						.error(R.drawable.umeng_comm_not_found)
						.into(holder.wallpaperImage);
			} else {
				// Clearing cancels any Glide load still bound to this recycled view, so it cannot
				// later overwrite the fallback image set next.
				Glide.clear(holder.wallpaperImage);
				holder.wallpaperImage
						.setImageResource(R.drawable.umeng_comm_not_found);
			}
			return convertView;
		}

		class ViewHolder {
			TextView coin;
			ImageView recommand;
			ScaleImageView wallpaperImage;
			TextView title;
			TextView count;
		}

		@Override
		public int getCount() {
			return mInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return mInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click handler uses the position, not the id.
			return 0;
		}

		public void clear() {
			mInfos.clear();
			notifyDataSetChanged();
		}

		public void addItemLast(List<MyWallpaper> datas) {
			mInfos.addAll(datas);
			notifyDataSetChanged();
		}

		public void addItemTop(List<MyWallpaper> datas) {
			// Each item is pushed to the front one at a time, so a batch a, b, c ends up as c, b,
			// a ahead of the existing items.
			for (MyWallpaper info : datas) {
				mInfos.addFirst(info);
			}
			notifyDataSetChanged();
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				// arg1: 4 = data, 3 = no more data, 2 = request failed
				if (msg.arg1 == 4) {
					if (msg.obj != null) {
						mAdapter.addItemLast((List<MyWallpaper>) msg.obj);
						// A full page of 20 keeps load-more on; a shorter page such as 7 means the
						// last page was reached, so it is turned off.
						if (((List<MyWallpaper>) msg.obj).size() >= 20) {
							mListView.setPullLoadEnable(true);
						} else {
							mListView.setPullLoadEnable(false);
						}
						mListView.requestLayout();
					}
				} else if (msg.arg1 == 3) {
					showToast("\u6682\u65f6\u6ca1\u6709\u66f4\u591a\u6570\u636e\u4e86!");
					mListView.setPullLoadEnable(false);
				} else if (msg.arg1 == 2) {
					showToast("\u8bf7\u6c42\u6570\u636e\u5931\u8d25!");
				}
				onLoad();
				break;
			}
			case request_data: {
				// The delayed start message turns off load-more before calling the list's test
				// method.
				mListView.setPullLoadEnable(false);
				mListView.test();
				break;
			}
			default:
				break;
			}
		}
	};

	private void checkData() {
		if (!Utils.isNetConnected(WallpaperActivity.this)) {
			Toast.makeText(WallpaperActivity.this, "\u8bf7\u68c0\u67e5\u7f51\u7edc!", Toast.LENGTH_LONG)
					.show();
			sendCheckDataMessage(2);
		} else {
			// The query is started from a new thread, and its callback reports only through
			// sendCheckDataMessage, so results reach the list via mHandler.
			new Thread(new Runnable() {
				@Override
				public void run() {
					BmobQuery<MyWallpaper> bmobQuery = new BmobQuery<MyWallpaper>();
					// Pages of 20 are offset by the current item count: with 40 items loaded the
					// query returns rows 41 to 60.
					bmobQuery.setLimit(20);
					// Sorted descending by recommand, then by updatedAt.
					bmobQuery.order("-recommand,-updatedAt");
					bmobQuery.setSkip(mAdapter.getCount());
					bmobQuery
							.findObjects(new FindListener<MyWallpaper>() {
								@Override
								public void done(List<MyWallpaper> wallpapers,
										BmobException e) {
									if (e == null) {
										parse(wallpapers);
									} else {
										sendCheckDataMessage(2);
									}
								}
							});
				}
			}).start();
		}
	}

	private void parse(List<MyWallpaper> wallpapers) {
		if (wallpapers != null) {
			// An empty page is reported as no more data (3) rather than as a failure; a null list
			// counts as a failure (2).
			if (wallpapers.size() == 0) {
				sendCheckDataMessage(3);
			} else {
				// The results are copied into a new list, which becomes the message object that
				// the handler appends.
				List<MyWallpaper> dataArray = new ArrayList<MyWallpaper>();
				for (MyWallpaper wallpaper : wallpapers) {
					dataArray.add(wallpaper);
				}
				sendCheckDataMessage(4, dataArray);
			}
		} else {
			sendCheckDataMessage(2);
		}
	}

	private void sendCheckDataMessage(int state, List<MyWallpaper> obj) {
		// Every state goes out as message code 1; obj is set only when a list is given, so states
		// 2 and 3 carry none.
		Message msg = mHandler.obtainMessage(1);
		msg.arg1 = state;
		if (obj != null) {
			msg.obj = obj;
		}
		mHandler.sendMessage(msg);
	}

	private void sendCheckDataMessage(int state) {
		sendCheckDataMessage(state, null);
	}

}
