/*
 * Inflates one page from foxiang_viewpage_item, fills in its image and description, and reports
 * confirm-button presses with the index fixed at construction.
 */
package com.mirilio.fj.gongyang;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirilio.fj.R;

public class FoxiangView {
	private View convertView;
	private OnItemClickListener mOnItemClickListener;
	public TextView des;
	public ImageView foxiang;
	public Button confirm;
	
	public FoxiangView(Context context, String descript, int resource, final int index) {
		// Inflating with a null parent leaves the view unattached, so the pager can add it itself.
		convertView = LayoutInflater.from(context).inflate(R.layout.foxiang_viewpage_item, null);
		
		foxiang = (ImageView) convertView.findViewById(R.id.foxiang);
		foxiang.setImageResource(resource);
		
		des = (TextView) convertView.findViewById(R.id.des);
		des.setText(descript);
		
		confirm = (Button) convertView.findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The listener is read at click time, so it may be set after construction; presses
				// before any listener is set are ignored.
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(v, index);
				}
			}
		});
	}
	
	public View getView() {
		return convertView;
	}
	
	public interface OnItemClickListener {
		public void onItemClick(View v, int index);
	}
	
	public void setOnItemClickListener(OnItemClickListener l) {
		mOnItemClickListener = l;
	}
}
