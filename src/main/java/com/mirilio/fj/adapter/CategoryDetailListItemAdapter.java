/*
 * Lists FjEntry names in expandable_listview_item rows, highlights one chosen row and marks
 * collected entries with an icon. setselectionItem stores the chosen position, and getView
 * compares each row's position against it on every bind. Storing a new position redraws nothing
 * until the list calls getView again.
 */
package com.mirilio.fj.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirilio.fj.R;
import com.mirilio.fj.db.entry.FjEntry;

import java.util.List;

public class CategoryDetailListItemAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater inflater;
	private List<FjEntry> list;
	/**
	 * -1 matches no position, so no row starts highlighted.
	 */
	private int selectionIndex = -1;

	public CategoryDetailListItemAdapter(Context context, List<FjEntry> itemList) {
		this.mContext = context;
		this.list = itemList;
		inflater = LayoutInflater.from(context);

	}

	@Override
	public int getCount() {
		// A null list gives zero rows, so getView, which reads list directly, is never asked for a
		// row.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list == null ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * 选择相应的item
	 * 
	 * @param index
	 */
	public void setselectionItem(int index) {
		// Only stores the index; the highlight moves when the caller next makes the list redraw.
		this.selectionIndex = index;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final FjEntry fjEntry = list.get(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(
					R.layout.expandable_listview_item, parent, false);
			holder.item_nick = (TextView) convertView
					.findViewById(R.id.item_nick);
			holder.layout = (RelativeLayout) convertView
					.findViewById(R.id.layout);
			holder.collection_icon = (ImageView) convertView.findViewById(R.id.collection_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.item_nick.setText(fjEntry.name);
		// Background and text color are reset on every bind because a recycled row may still carry
		// the gray of the row that was selected before. Only the row at selectionIndex turns gray
		// again.
		holder.layout.setBackgroundResource(R.drawable.category_item_selector);
		holder.item_nick.setTextColor(mContext.getResources().getColor(
				R.color.black));
		if (position == selectionIndex) {
			holder.layout.setBackgroundColor(mContext.getResources().getColor(
					R.color.gray));
		}

		// The icon shows only when isCollection is exactly "1". Null, empty or any other value
		// hides it with INVISIBLE, which keeps its space in the layout.
		if (!TextUtils.isEmpty(fjEntry.isCollection)&&fjEntry.isCollection.equals("1")){
			holder.collection_icon.setVisibility(View.VISIBLE);
		}else {
			holder.collection_icon.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	private final class ViewHolder {
		public TextView item_nick;
		public RelativeLayout layout;
		public ImageView collection_icon;
	}
}
