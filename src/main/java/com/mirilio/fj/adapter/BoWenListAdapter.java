/*
 * Binds AdEntry items from the inherited list into list_bowen_item rows, showing the title, image,
 * creation date and like count. Each bind wires the share, discuss and like areas of the row to
 * the BoWenImageViewClick callback given to the constructor, passing that row's entry. A like tap
 * plays the shared animation and then checks FApplication.confessionLike for the entry's object
 * id. A repeat shows a toast. A first like calls back, raises likeCount locally, redraws the list
 * and records the id, so later like taps on that entry are refused.
 */
package com.mirilio.fj.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.mirilio.fj.FApplication;
import com.mirilio.fj.R;
import com.mirilio.fj.db.entry.AdEntry;
import com.mirilio.fj.utils.Utils;
import com.nhaarman.listviewanimations.ArrayAdapter;

import java.util.List;

/**
 * 自定义的动画列表
 * 
 */
public class BoWenListAdapter extends ArrayAdapter<AdEntry> {
	private Context mContext;
	private BoWenImageViewClick imageViewClick;
	private LayoutInflater inflater;
	/**
	 * Loaded once in the constructor and handed to every row's like area, rather than loaded again
	 * for each row.
	 */
	private Animation animation;

	public BoWenListAdapter(Context context, BoWenImageViewClick imageViewClick) {
		this.mContext = context;
		this.imageViewClick = imageViewClick;
		inflater = LayoutInflater.from(context);
		this.animation = AnimationUtils.loadAnimation(context, R.anim.confession_click);
	}

	/**
	 * Exposes the mItems list kept by the library ArrayAdapter base class, the list that getItem
	 * and set work on.
	 */
	public List<AdEntry> getmItems() {
		return mItems;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final AdEntry adEntry = getItem(position);
		final ViewHolder holder;
		// Views are looked up only when a row is inflated; recycled rows get them back from the
		// tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.list_bowen_item, parent, false);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.shareCountLayout = (LinearLayout) convertView.findViewById(R.id.shareCountLayout);
			holder.shareCountImage = (ImageView) convertView.findViewById(R.id.shareCountImage);
			holder.discussCountLayout = (LinearLayout) convertView.findViewById(R.id.discussCountLayout);
			holder.discussCountImage = (ImageView) convertView.findViewById(R.id.discussCountImage);
			holder.discussCount = (TextView) convertView.findViewById(R.id.discussCount);
			holder.emtfCountLayout = (LinearLayout) convertView.findViewById(R.id.emtfCountLayout);
			holder.emtfImage = (ImageView) convertView.findViewById(R.id.emtfImage);
			holder.emtfCount = (TextView) convertView.findViewById(R.id.emtfCount);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.title.setText(adEntry.adTitle);
		// A non-empty URL is loaded by Glide with the default drawable as placeholder and error
		// image. Otherwise any pending Glide request on this recycled view is cleared first, so an
		// earlier row's image cannot land after the default is set.
		if (adEntry.adImage != null) {
			String imageUrl = adEntry.adImage.getFileUrl();
			if (!TextUtils.isEmpty(imageUrl)) {
				Glide.with(mContext).load(imageUrl).placeholder(R.drawable.bg_feed_favourite)
						.error(R.drawable.bg_feed_favourite).into(holder.image);
			} else {
				Glide.clear(holder.image);
				holder.image.setImageResource(R.drawable.bg_feed_favourite);
			}

		} else {
			Glide.clear(holder.image);
			holder.image.setImageResource(R.drawable.bg_feed_favourite);
		}
		// Listeners are replaced on every bind so that a recycled row reports its current entry,
		// not the one it showed before.
		holder.shareCountLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imageViewClick.onImageViewClick(BoWenImageViewClick.type_share, adEntry);
			}
		});
		holder.discussCountLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imageViewClick.onImageViewClick(BoWenImageViewClick.type_discuss, adEntry);
			}
		});
		holder.date.setText(adEntry.getCreatedAt());
		holder.emtfCount.setText(Utils.IntegerToString(adEntry.likeCount));
		holder.emtfCountLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				holder.emtfCountLayout.startAnimation(animation);
				// The check is by object id, so a repeat is refused on any rebind for as long as
				// confessionLike holds the id.
				if (FApplication.confessionLike.contains(adEntry.getObjectId())){
					Toast.makeText(mContext,mContext.getResources().getString(R.string.no_repeat_operation),Toast.LENGTH_LONG).show();
				}else {
					imageViewClick.onImageViewClick(BoWenImageViewClick.type_emtf, adEntry);
					// likeCount is an Integer that may be null for an entry that has never been
					// liked: null becomes 1, and 4 becomes 5.
					if (adEntry.likeCount == null){
						adEntry.likeCount = 1;
					}else {
						adEntry.likeCount = adEntry.likeCount + 1;
					}
					set(position,adEntry);
					// Together with set just above, this rebinds the rows so that the raised count
					// shows at once.
					notifyDataSetChanged();
					FApplication.confessionLike.add(adEntry.getObjectId());
				}
			}
		});
		return convertView;
	}

	private final class ViewHolder {
		public TextView title, discussCount, emtfCount, date;
		public ImageView image, shareCountImage, discussCountImage, emtfImage;
		public LinearLayout shareCountLayout, discussCountLayout, emtfCountLayout;
	}

	/**
	 * Receives a tap with one of the type strings and the row's entry; rows of this adapter send
	 * type_share, type_discuss and type_emtf.
	 */
	public interface BoWenImageViewClick {
		String type_share = "share";
		String type_discuss = "discuss";
		String type_collection = "collection";
		String type_emtf = "emtf";
		String type_clickDetail = "clickDetail";
		public void onImageViewClick(String type, AdEntry adEntry);
	}

	/**
	 * Empties the backing list through the base class clear.
	 */
	public void clearData() {
		clear();
	}
}
