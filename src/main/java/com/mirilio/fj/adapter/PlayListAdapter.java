/*
 * Lists DownloadMusicEntry songs with a 1-based number, a title and a duration, and draws the row
 * whose objectId equals the current song id in blue. The list and the playing id are set in the
 * constructor and replaced together by update, which refreshes the view. A null list counts as
 * empty.
 */
package com.mirilio.fj.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirilio.fj.R;
import com.mirilio.fj.downloadmusic.music.DownloadMusicEntry;

import java.util.List;

public class PlayListAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater inflater;
	private List<DownloadMusicEntry> list;
	/**
	 * Object id of the song drawn as playing; null or empty highlights no row.
	 */
	private String playSongId;

	public PlayListAdapter(Context context, List<DownloadMusicEntry> list,
			String objectId) {
		mContext = context;
		this.list = list;
		inflater = LayoutInflater.from(mContext);
		playSongId = objectId;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null when no list is held; positions outside the list are passed straight to
		// List.get.
		return list == null ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The old list is cleared in place before the new one is stored. If the caller passes the same
	 * list object it passed before, that list is emptied first and the adapter then shows nothing.
	 */
	public void update(List<DownloadMusicEntry> list, String playSongId) {
		if (this.list != null) {
			this.list.clear();
		}
		this.list = list;
		this.playSongId = playSongId;
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// getCount returns 0 for a null list, so the list is not read for rows when none is held.
		DownloadMusicEntry downloadMusicEntry = list.get(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.play_listview_item, parent,
					false);
			holder.layout = (RelativeLayout) convertView
					.findViewById(R.id.layout);
			holder.number = (TextView) convertView.findViewById(R.id.number);
			holder.songName = (TextView) convertView
					.findViewById(R.id.songName);
			holder.songTime = (TextView) convertView
					.findViewById(R.id.songTime);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Shows position + 1, so the first row reads "1".
		holder.number.setText("" + (position + 1));
		holder.songName.setText(downloadMusicEntry.firstTitle);
		holder.songTime.setText(downloadMusicEntry.musicTime);
		// The background and black text are reset on every bind because a recycled row may still
		// carry the blue of a previously playing song.
		holder.layout.setBackgroundResource(R.drawable.category_item_selector);
		holder.number.setTextColor(mContext.getResources().getColor(R.color.black));
        holder.songName.setTextColor(mContext.getResources().getColor(R.color.black));
        holder.songTime.setTextColor(mContext.getResources().getColor(R.color.black));
		// Highlights only when the id is non-empty and equals this entry's objectId, so a null or
		// empty id never matches.
		if (!TextUtils.isEmpty(playSongId)&&playSongId.equals(downloadMusicEntry.objectId)) {
			holder.number.setTextColor(mContext.getResources().getColor(R.color.blue));
			holder.songName.setTextColor(mContext.getResources().getColor(R.color.blue));
			holder.songTime.setTextColor(mContext.getResources().getColor(R.color.blue));
		}
		return convertView;
	}

	private final class ViewHolder {
		public RelativeLayout layout;
		public TextView number;
		public TextView songName;
		public TextView songTime;
	}
}
