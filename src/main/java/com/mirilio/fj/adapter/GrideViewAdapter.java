/*
 * Fills a category grid with each CategoryEntry's name, icon and count badge. Each cell's height
 * is set when the cell is inflated, taken from the activity's display width. The badge shows the
 * count, a capped "99+", or, for exactly 1000, a background drawable with no text.
 */
package com.mirilio.fj.adapter;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirilio.fj.R;
import com.mirilio.fj.db.entry.CategoryEntry;

import java.util.List;

public class GrideViewAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private List<CategoryEntry> categoryEntryList;

	/**
	 * Highest number shown as digits; larger counts show this value with a plus sign.
	 */
	private final int maxNewCount = 99;
	/**
	 * Kept as an Activity because getDisplayWidth needs its window manager.
	 */
	private Activity context;
	public GrideViewAdapter(Activity context, List<CategoryEntry> categoryEntries) {
		this.context = context;
		this.categoryEntryList = categoryEntries;
		layoutInflater = LayoutInflater.from(context);
	}


	@Override
	public int getCount() {
		// A null list gives zero cells.
		return categoryEntryList == null ? 0 : categoryEntryList.size();
	}

	@Override
	public Object getItem(int position) {
		return categoryEntryList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final CategoryEntry categoryEntry = categoryEntryList.get(position);
		final ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = layoutInflater
					.inflate(R.layout.gridview_item, parent, false);
			// The height is a third of the screen width scaled by 8/7 using integer division: 1080
			// pixels gives 1080 / 3 = 360, times 8 = 2880, divided by 7 = 411. It is set only at
			// inflate time, so recycled cells keep it.
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, getDisplayWidth() / 3 * 8 / 7);
			
			convertView.setLayoutParams(param);
			viewHolder.imageview = (ImageView) convertView
					.findViewById(R.id.imageview);
		
			viewHolder.categoryName = (TextView) convertView.findViewById(R.id.categoryName);
			viewHolder.newCount = (TextView) convertView.findViewById(R.id.newCount);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		viewHolder.categoryName.setText(categoryEntry.categoryName);
		// resourceId is a drawable id set directly on the view, without Glide.
		viewHolder.imageview.setImageResource(categoryEntry.resourceId);
		if (categoryEntry.newCount > 0){
			// A recycled cell starts again from the layout's red badge with no text. A count of
			// exactly 1000 then sets the alert background and shows no number.
			viewHolder.newCount.setBackgroundColor(0xFFE53935);
			viewHolder.newCount.setText("");
			if (categoryEntry.newCount == 1000){
				viewHolder.newCount.setBackgroundResource(R.drawable.new_aler);
			}else if (categoryEntry.newCount > maxNewCount){
				viewHolder.newCount.setText(String.valueOf(maxNewCount)+"+");
			}else {
				viewHolder.newCount.setText(String.valueOf(categoryEntry.newCount));
			}
			viewHolder.newCount.setVisibility(View.VISIBLE);
		}else{
			// A count of zero or less hides the badge entirely.
			viewHolder.newCount.setVisibility(View.GONE);
		}
		return convertView;
	}

	private final class ViewHolder {

		public TextView categoryName;
		public ImageView imageview;
		public TextView newCount;

	}

	/**
	 * 得到设备的宽度
	 * 
	 * @return 宽度
	 */
	private int getDisplayWidth() {
		// Fills a new DisplayMetrics on each call; getView calls this only when it inflates a
		// cell.
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

}
