/*
 * Binds VideoListEntry items to recycled list rows, each showing a title and a cover image loaded
 * with Glide. The share, discuss and emtf areas of a row forward taps to the ImageViewClick
 * callback given at construction, tagged with a type constant. The emtf tap also plays a shared
 * click animation and checks the app-wide FApplication.confessionLike set, so each object id is
 * forwarded only once. After forwarding, it raises the entry's count locally and redraws the list.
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
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.video.VideoListEntry;
import com.nhaarman.listviewanimations.ArrayAdapter;

public class VideoListAdapter extends ArrayAdapter<VideoListEntry> {
	
	
	private LayoutInflater inflater;
	private Context mContext;
	private ImageViewClick imageViewClick;
	private Animation animation;

	public VideoListAdapter(Context mContext, ImageViewClick imageViewClick) {
		this.mContext = mContext;
		this.imageViewClick = imageViewClick;
		inflater = LayoutInflater.from(mContext);
		// One Animation instance is loaded here and shared by the emtf area of every row.
		animation = AnimationUtils.loadAnimation(mContext, R.anim.confession_click);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, so ids shift when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final VideoListEntry videoListEntry = getItem(position);
		ViewHolder holder = null;
		// View lookups run only when a row is inflated; a recycled view gets its holder back from
		// the tag set below.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.list_video_item, parent, false);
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
	        
	        convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.title.setText(videoListEntry.getTitle());
		
		// Three cases: a file with a non-empty url loads with a placeholder and error image; a
		// file with an empty url loads the placeholder through Glide; no file sets the placeholder
		// directly.
		if(videoListEntry.getImageUrl()!=null){
			String imageUrl = videoListEntry.getImageUrl().getFileUrl();
			if(!TextUtils.isEmpty(imageUrl)){
				Glide.with(mContext)
				.load(imageUrl)
				.placeholder(R.drawable.bg_feed_favourite)
				.error(R.drawable.bg_feed_favourite)
				.into(holder.image);
			}else{
				Glide.with(mContext)
				.load(R.drawable.bg_feed_favourite)
				.into(holder.image);
			}
		}else{
			// Cancels any Glide request still tied to this recycled ImageView, so a load started
			// for an earlier row cannot replace the placeholder set next.
			Glide.clear(holder.image);
			holder.image.setImageResource(R.drawable.bg_feed_favourite);
		}
		
		// Listeners are set on every bind so they capture this position's entry, not the one the
		// recycled view showed before.
		holder.shareCountLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				imageViewClick.onImageViewClick(ImageViewClick.type_share,videoListEntry);
			}
		});
		
		holder.discussCountLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				imageViewClick.onImageViewClick(ImageViewClick.type_discuss,videoListEntry);
			}
		});
		
		holder.emtfCount.setText(Utils.IntegerToString(videoListEntry.getEmtfCount()));
		// holder is assigned on two paths and is not effectively final, so the anonymous listener
		// needs this final copy.
		final ViewHolder clickHolder = holder;
		holder.emtfCountLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clickHolder.emtfCountLayout.startAnimation(animation);
				// The set is static and app-wide, so an id liked once here or elsewhere only shows
				// the no-repeat toast on later taps.
				if(FApplication.confessionLike.contains(videoListEntry.getObjectId())){
					Toast.makeText(mContext, mContext.getResources().getString(R.string.no_repeat_operation),Toast.LENGTH_LONG).show();
				} else {
					imageViewClick.onImageViewClick(ImageViewClick.type_emtf,videoListEntry);
					
					// A null count counts as zero: null becomes 1, and 4 becomes 5.
					if(videoListEntry.getEmtfCount()==null){
						videoListEntry.setEmtfCount(1);
					}else{
						videoListEntry.setEmtfCount(videoListEntry.getEmtfCount()+1);
					}
					// The count is changed on the entry in place; set and notifyDataSetChanged
					// redraw the row so the new number shows.
					VideoListAdapter.this.set(position, videoListEntry);
					notifyDataSetChanged();
					FApplication.confessionLike.add(videoListEntry.getObjectId());
				}
			}
		});
		
		return convertView;
	}

	public void clearData() {
		super.clear();
		
	}
	
	/**
	 * Holds the views found once per inflated row.
	 */
	private final class ViewHolder {
		public ImageView image;
		public TextView title;
		public LinearLayout shareCountLayout;
		public ImageView shareCountImage;
		public LinearLayout discussCountLayout;
		public ImageView discussCountImage;
		public TextView discussCount;
		public LinearLayout emtfCountLayout;
		public ImageView emtfImage;
		public TextView emtfCount;
	}
	
	/**
	 * The type constants tell the listener which area was tapped; this adapter sends only
	 * type_share, type_discuss and type_emtf.
	 */
	public interface ImageViewClick {
		String type_clickDetail = "clickDetail";
		String type_emtf = "emtf";
		String type_discuss = "discuss";
		String type_share = "share";
		String type_collection = "collection";
		void onImageViewClick(String type, VideoListEntry videoListEntry);
	}

}
