/*
 * Shows a list of DownloadEntry items as rows with a rank number, a picture, two text lines, a
 * count and a download button. A row's button shows download_end and is disabled when the
 * preference lookup for its objectId returns true. Otherwise it shows download_start and stays
 * enabled. Button taps go to the registered OnItemClickListener with the row position, and the
 * caller decides what to do with them. Rows are recycled through a ViewHolder stored in each
 * view's tag, so every field is set again on each bind.
 */
package com.mirilio.fj.download;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mirilio.fj.R;
import com.mirilio.fj.utils.PreferenceUtil;

import java.util.List;

public class DownloadAdapter extends BaseAdapter {
	private Context context;
	private List<DownloadEntry> downloadList;
	private LayoutInflater inflater;
	private OnItemClickListener mOnItemClickListener;
	/**
	 * Queried in getView to decide each row's button state from the entry's objectId.
	 */
	private PreferenceUtil preferenceUtil;

	public DownloadAdapter(Context context, List<DownloadEntry> downloadList) {
		init(context, downloadList);
	}

	private void init(Context context, List<DownloadEntry> downloadList) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.downloadList = downloadList;
		preferenceUtil = new PreferenceUtil(context);
	}

	
	@Override
	public int getCount() {
		return downloadList == null ? 0 : downloadList.size();
	}

	@Override
	public Object getItem(int position) {
		return downloadList == null ? null : downloadList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are simply positions, so an id follows the row slot, not the entry.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final DownloadEntry downloadEntry = downloadList.get(position);
		ViewHolder viewHolder;
		
			// A new row is inflated and its child views are looked up once. A recycled row reuses
			// the holder in its tag, so each branch below must overwrite what the previous item
			// set.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(
						R.layout.download_jingwen_item, parent, false);
				viewHolder.layout = (RelativeLayout) convertView.findViewById(R.id.layout);
				viewHolder.imageview = (ImageView) convertView.findViewById(R.id.imageview);
				viewHolder.second_title = (TextView) convertView
						.findViewById(R.id.second_title);
				viewHolder.first_title = (TextView) convertView
						.findViewById(R.id.first_title);
				viewHolder.downloadCount = (TextView) convertView.findViewById(R.id.downloadCount);
				viewHolder.download = (Button) convertView.findViewById(R.id.download);
				viewHolder.itemSort = (TextView) convertView.findViewById(R.id.itemSort);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			//是否下载过
			if(!TextUtils.isEmpty(downloadEntry.objectId) && preferenceUtil.getDownloadIdiomId(downloadEntry.objectId)){
				viewHolder.download.setText(context.getResources().getString(R.string.download_end));
				viewHolder.download.setEnabled(false);
			}else{
				viewHolder.download.setText(context.getResources().getString(R.string.download_start));
				viewHolder.download.setEnabled(true);
			}
			
			// A fresh listener is attached on every bind, so a recycled button reports this row's
			// position rather than the one it was built for. Taps do nothing while no listener is
			// registered.
			viewHolder.download.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnItemClickListener != null) {
						mOnItemClickListener.onItemClick(v, position);
					}
				}
			}); 
		
			// Shows a one-based rank: position 0 displays 1.
			viewHolder.itemSort.setText(String.valueOf(position + 1));
		if (!TextUtils.isEmpty(downloadEntry.picUrl)) {

			Glide.with(context).load(downloadEntry.picUrl).placeholder(R.drawable.empty_icon).error(R.drawable.empty_icon).into(viewHolder.imageview);
		} else {
			// Cancels any load still pending on a recycled view, so an older picture cannot later
			// replace the placeholder.
			Glide.clear(viewHolder.imageview);
			viewHolder.imageview.setImageResource(R.drawable.empty_icon);
		}
		if (!TextUtils.isEmpty(downloadEntry.firstTitle)) {
			viewHolder.first_title.setText(downloadEntry.firstTitle);
		} else {
			viewHolder.first_title.setText("");
		}
		
		if (!TextUtils.isEmpty(downloadEntry.descript)) {
			viewHolder.second_title.setText(downloadEntry.descript);
		} else {
			viewHolder.second_title.setText("");
		}
		
		if (!TextUtils.isEmpty(downloadEntry.downloadCount)) {
			// A count of "12" displays as 12 followed by the fixed suffix. An empty or null count
			// shows nothing.
			viewHolder.downloadCount.setText(downloadEntry.downloadCount + "人喜欢");
		} else {
			viewHolder.downloadCount.setText("");
		}
		
			// Background and colours are applied again on every bind and are the same for all
			// rows.
			viewHolder.layout.setBackgroundResource(R.drawable.category_item_selector);
			viewHolder.first_title.setTextColor(context.getResources().getColor(R.color.black));
			viewHolder.second_title.setTextColor(context.getResources().getColor(R.color.black));
			viewHolder.downloadCount.setTextColor(context.getResources().getColor(R.color.gray));
			viewHolder.itemSort.setTextColor(context.getResources().getColor(R.color.gray));
			
		return convertView;
	}

	/**
	 * Empties the same list object the caller passed in, then redraws with no rows.
	 */
	public void clearData() {
		downloadList.clear();
		notifyDataSetChanged();
	}
	
	private final class ViewHolder {
		public RelativeLayout layout;
		public TextView second_title, first_title;
		public ImageView imageview;
		public TextView downloadCount, itemSort;
		public Button download;
	}

	public void setOnItemClickListener(OnItemClickListener l) {
		mOnItemClickListener = l;
	}

	public interface OnItemClickListener {
		public void onItemClick(View v, int position);
	}
}
