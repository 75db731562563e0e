/*
 * Lists scanned Song items by name and colours each row by whether the given ListView reports that
 * position as checked. getView rebinds the name and background on every call through
 * updateBackground, which is public so a single row's view can also be refreshed directly. A null
 * song list counts as empty.
 */
package com.mirilio.fj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mirilio.fj.R;
import com.mirilio.fj.play.entry.Song;

import java.util.List;

public class ScanMusicListAdapter extends BaseAdapter {
	private Context mContext;
	private List<Song> listSong;
	/**
	 * Held so checked state can be read from the ListView rather than stored in the adapter.
	 */
	private ListView mListView;

	public ScanMusicListAdapter(Context context,ListView listView,List<Song> list) {
		mContext = context;
		mListView = listView;
		listSong=list;
	}

	@Override
	public int getCount() {
		return listSong == null ? 0 : listSong.size();
	}

	public boolean areAllItemsEnabled() { return false; }

	public boolean isEnabled(int position) { return true; }

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// A new row is inflated only when no recycled view is given; its TextView is kept in a
			// holder stored as the tag.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.scan_listview_item, parent,
					false);
			holder.scanName = (TextView) convertView.findViewById(R.id.scanName);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.scanName.setText(listSong.get(position).getMusicName());
		// The background is set on every bind because a recycled row may still show another
		// position's checked state.
		updateBackground(position, holder.scanName);

		return convertView;
	}

	/**
	 * Uses the dark translucent background for a checked position and the read-item background
	 * otherwise, applied to whatever view is passed in.
	 */
	public void updateBackground(int position, View view) {
		if (mListView.isItemChecked(position)) {
			view.setBackgroundResource(R.drawable.umeng_comm_bg_dark_translucent);
		} else  {
			view.setBackgroundResource(R.drawable.conversation_item_background_read);
		}
	}

	private final class ViewHolder {
		public TextView scanName;
	}

}
