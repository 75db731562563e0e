/*
 * Lists online songs and marks one as downloaded when its objectId also appears in a second, local
 * list. In selection mode, rows not yet downloaded show a check box. Checked rows are kept in
 * isCheckMap by objectId, and each change reports the new selection size to the listener. The
 * download and share areas of a row call the listener with the position and clickType_download or
 * clickType_share. refresh swaps both lists, and getUnDownloadMusicEntries returns the online
 * songs missing from the local list.
 */
package com.mirilio.fj.downloadmusic.music;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirilio.fj.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadMusicAdapter extends BaseAdapter {
	private Context context;
	private List<DownloadMusicEntry> onLineMusicList;
	private List<DownloadMusicEntry> localMusicList;
	private LayoutInflater inflater;
	private OnItemClickListener mOnItemClickListener;
	/**
	 * Holds only checked objectIds, each mapped to true. Unchecking removes the key, so the map's
	 * size is the selection count.
	 */
	public Map<String, Boolean> isCheckMap = new HashMap<String, Boolean>();
	/**
	 * Selection mode: rows show check boxes only while this is true.
	 */
	private boolean isOpenCheckBox = false;
	/**
	 * Passed as the third argument of onItemClick to tell a download-area tap from a share-area
	 * tap.
	 */
	public static final String clickType_download= "1";
	public static final String clickType_share= "2";
	
	/**
	 * Returns the live map itself, so changes made through it affect the adapter.
	 */
	public Map<String, Boolean> getIsCheckMap() {
		return isCheckMap;
	}
	
	public DownloadMusicAdapter(Context context, List<DownloadMusicEntry> onLineMusicList, List<DownloadMusicEntry> localMusicList) {
		init(context, onLineMusicList, localMusicList);
	}

	private void init(Context context, List<DownloadMusicEntry> onLineMusicList, List<DownloadMusicEntry> localMusicList) {
		this.localMusicList = localMusicList;
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.onLineMusicList = onLineMusicList;
	}
	
	//获取未下载的歌曲
	public List<DownloadMusicEntry> getUnDownloadMusicEntries(){
		// Keeps the online order. With an empty local list every online entry is returned, and
		// with no online list the result is empty.
		List<DownloadMusicEntry> unDownloadEntries = new ArrayList<DownloadMusicEntry>();
		if(onLineMusicList != null && onLineMusicList.size()>0){
			for(int i=0;i<onLineMusicList.size();i++){
				if(!isDownload(onLineMusicList.get(i).objectId)){
					unDownloadEntries.add(onLineMusicList.get(i));
				}
			}
		}
		return unDownloadEntries;
	}

	@Override
	public int getCount() {
		return onLineMusicList == null ? 0 : onLineMusicList.size();
	}

	@Override
	public Object getItem(int position) {
		return onLineMusicList == null ? null : onLineMusicList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final DownloadMusicEntry musicEntry = onLineMusicList.get(position);
		ViewHolder viewHolder;

		// Child views are looked up only for a new row. Recycled rows reuse the holder from the
		// tag, so everything below is reset on each bind.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.download_music_item, parent, false);
			viewHolder.layout = (RelativeLayout) convertView.findViewById(R.id.layout);
			viewHolder.first_title = (TextView) convertView.findViewById(R.id.first_title);
			viewHolder.downloadCount = (TextView) convertView.findViewById(R.id.downloadCount);
			viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
			viewHolder.itemSort = (TextView) convertView.findViewById(R.id.itemSort);
			viewHolder.downloadStart = (TextView) convertView.findViewById(R.id.downloadStart);
			viewHolder.downloadStartLayout = (LinearLayout) convertView.findViewById(R.id.downloadStartLayout);
			viewHolder.shareLayout = (LinearLayout) convertView.findViewById(R.id.shareLayout);
			viewHolder.downloadIcon = (ImageView) convertView.findViewById(R.id.downloadIcon);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// 是否下载过
		if (!TextUtils.isEmpty(musicEntry.objectId) && isDownload(musicEntry.objectId)) {
			viewHolder.downloadIcon.setImageResource(R.drawable.download_finish);
		} else{
			viewHolder.downloadIcon.setImageResource(R.drawable.download_no);	
		}

		// 是否下载过
		if (!TextUtils.isEmpty(musicEntry.objectId) && isDownload(musicEntry.objectId)) {
			viewHolder.downloadStart.setText(context.getResources().getString(R.string.download_end));
			viewHolder.downloadStart.setEnabled(false);
		} else {
			viewHolder.downloadStart.setText(context.getResources().getString(R.string.download_start));
			viewHolder.downloadStart.setEnabled(true);
		}

		// Listeners are replaced on each bind, so recycled rows report this row's position.
		viewHolder.downloadStartLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(v, position, clickType_download);
				}
			}
		});
		
		viewHolder.shareLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(v, position, clickType_share);
				}
			}
		});

		viewHolder.first_title.setText(musicEntry.firstTitle);

		viewHolder.itemSort.setText(String.valueOf(position + 1));
		
		// Only null hides the count: an empty string still shows the suffix on its own.
		if (musicEntry.downloadCount != null) {
			viewHolder.downloadCount.setText(musicEntry.downloadCount + "人喜欢");
		} else {
			viewHolder.downloadCount.setText("");
		}

		// Set before the setChecked calls below. The programmatic change then updates the map
		// under this row's objectId, not under the id of the item the recycled view showed before.
		viewHolder.checkBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// 按objectId保存选中的项目,取消选中时移除
						if (isChecked) {
							isCheckMap.put(musicEntry.objectId, isChecked);
						} else {
							isCheckMap.remove(musicEntry.objectId);
						}
						if (mOnItemClickListener != null) {
							mOnItemClickListener.getCheckCount(isCheckMap.size());
						}
					}
				});

		// Example: in selection mode, an entry whose objectId is also in the local list gets no
		// check box, so downloaded songs cannot be selected.
		if (isOpenCheckBox && !TextUtils.isEmpty(musicEntry.objectId)
				&& !isDownload(musicEntry.objectId)) {
			viewHolder.checkBox.setVisibility(View.VISIBLE);
		} else {
			viewHolder.checkBox.setVisibility(View.GONE);
		}
		
		// Restores the saved state when a row scrolls back into view. An id not in the map is
		// shown unchecked.
		if (isCheckMap != null && isCheckMap.containsKey(musicEntry.objectId)) {
			// 根据isCheckMap来设置checkbox的选中状况
			viewHolder.checkBox.setChecked(isCheckMap.get(musicEntry.objectId));
		} else {
			viewHolder.checkBox.setChecked(false);
		}

		return convertView;
	}

	// 是否下载过
	private boolean isDownload(String id) {
		// A null or empty local list means nothing counts as downloaded.
		if (localMusicList == null || localMusicList.size() == 0) {

			return false;
		}
		
		// Compares objectIds one by one and stops at the first match.
		for (int i = 0; i < localMusicList.size(); i++) {
			if (localMusicList.get(i).objectId.equals(id)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The selection map is left untouched, so checks on ids still present survive a refresh.
	 */
	public void refresh(List<DownloadMusicEntry> onLineMusicList, List<DownloadMusicEntry> localMusicList) {
		this.localMusicList = localMusicList;
		this.onLineMusicList = onLineMusicList;
		notifyDataSetChanged();
	}

	/**
	 * Empties the caller's own online list object, then redraws with no rows.
	 */
	public void clearData() {
		onLineMusicList.clear();
		notifyDataSetChanged();
	}

	/**
	 * Switching either on or off discards every saved selection.
	 */
	public void isOpenCheckBox(boolean isOpenCheckBox) {
		this.isOpenCheckBox = isOpenCheckBox;
		notifyDataSetChanged();
		isCheckMap.clear();
	}

	private final class ViewHolder {
		public CheckBox checkBox;
		public RelativeLayout layout;
		public TextView first_title, downloadStart;
		public TextView downloadCount, itemSort;
		public LinearLayout downloadStartLayout, shareLayout;
		public ImageView downloadIcon;
	}

	public void setOnItemClickListener(OnItemClickListener l) {
		mOnItemClickListener = l;
	}

	public interface OnItemClickListener {
		public int getCheckCount(int count);
		public void onItemClick(View v, int position, String clickType);
	}

}
