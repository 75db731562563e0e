/*
 * Shows each value of an int array as the text of one grid cell; a null array gives an empty grid,
 * and getItem returns the value at that position, boxed.
 */
package com.mirilio.fj.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mirilio.fj.R;

public class RewardGrideViewAdapter extends BaseAdapter {
	private Activity context;
	private LayoutInflater layoutInflater;
	private int[] rewardNum;
	private final int maxNewCount=50;


	public RewardGrideViewAdapter(Activity context, int[] rewardNum) {
		this.context = context;
		this.rewardNum = rewardNum;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return rewardNum == null ? 0 : rewardNum.length;
	}

	@Override
	public Object getItem(int position) {
		return rewardNum[position];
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
			convertView = layoutInflater.inflate(R.layout.gridview_reward_item, parent, false);
			holder.rewardNum = (TextView) convertView.findViewById(R.id.rewardNum);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Adding "" turns the int into its decimal text, for example 10 becomes "10".
		holder.rewardNum.setText(rewardNum[position]+"");
		return convertView;
	}

	private final class ViewHolder {
		public TextView rewardNum;

	}
}
