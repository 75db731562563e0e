/*
 * Binds JygListEntry items to list rows, each with a title, an "over" marker, an image and share,
 * discuss and emtf controls. getView reuses recycled rows through a ViewHolder stored as the view
 * tag and rebinds every field and listener on each call. Taps on the row controls are sent to the
 * ImageViewClick callback with a type constant and the row's entry. The emtf tap also raises the
 * entry's count locally and records its object id in the app-wide FApplication.confessionLike
 * collection, so a second tap on the same id only shows a toast.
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
import com.mirilio.fj.jyg.JygListEntry;
import com.mirilio.fj.utils.Utils;
import com.nhaarman.listviewanimations.ArrayAdapter;

public class JygListAdapter extends ArrayAdapter<JygListEntry> {
	private Context mContext;
	private LayoutInflater inflater ;
	private Animation animation;
	private ImageViewClick imageViewClick;
	public JygListAdapter(Context context,ImageViewClick imageViewClick) {
		mContext = context;
		this.imageViewClick=imageViewClick;
	    inflater = LayoutInflater.from(mContext);
	    animation = AnimationUtils.loadAnimation(mContext, R.anim.confession_click);
	}
	
	/**
	 * Callback for row taps; the type argument is one of the constants below, and this adapter
	 * sends only share, discuss and emtf.
	 */
	public interface ImageViewClick{
		public static final String type_share="share";
		public static final String type_discuss="discuss";
		public static final String type_emtf="emtf";
		public static final String type_collection="collection";
		public static final String type_clickDetail="clickDetail";
		public abstract void onImageViewClick(String type,
				JygListEntry jygListEntry);
	} 
	
	/**
	 * Ids are row positions, so an id changes when items are inserted or removed above a row.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		final JygListEntry jygListEntry = getItem(position);
		final ViewHolder holder;
		// A null convertView means no row is available to recycle, so a new row is inflated and
		// its views are looked up once into a holder kept as the tag; recycled rows reuse that
		// holder.
		if (convertView == null) {
		    holder = new ViewHolder();
		    convertView = inflater.inflate(R.layout.list_jyg_item, parent, false);	   
		    holder.image = (ImageView) convertView.findViewById(R.id.image);
		    holder.title = (TextView) convertView.findViewById(R.id.title);
		    holder.over = (TextView) convertView.findViewById(R.id.over);
		    holder.shareCountLayout = (LinearLayout) convertView.findViewById(R.id.shareCountLayout);
		    holder.shareCountImage = (ImageView) convertView.findViewById(R.id.shareCountImage);
		    holder.discussCountLayout = (LinearLayout) convertView.findViewById(R.id.discussCountLayout);
		    holder.discussCountImage = (ImageView) convertView.findViewById(R.id.discussCountImage);
		    holder.discussCount = (TextView) convertView.findViewById(R.id.discussCount);
		    holder.emtfCountLayout = (LinearLayout) convertView.findViewById(R.id.emtfCountLayout);
		    holder.emtfImage = (ImageView) convertView.findViewById(R.id.emtfImage);
		    holder.emtfCount = (TextView) convertView.findViewById(R.id.emtfCount);
		    convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.title.setText(jygListEntry.getTitle());
		// The "over" marker is hidden only when leftCount is non-empty and not "0". For example
		// "3" hides it, while null, "" or "0" show it.
		if(!TextUtils.isEmpty(jygListEntry.getLeftCount())&&!jygListEntry.getLeftCount().equals("0")){
			holder.over.setVisibility(View.GONE);
		}else{
			holder.over.setVisibility(View.VISIBLE);
		}
		// Each branch sets the image, because a recycled row still shows the previous entry's
		// picture. With no image object, Glide.clear cancels any pending load for this view before
		// the placeholder is set, so a late load cannot overwrite it.
		if(jygListEntry.getImageUrl()!=null){
			String url = jygListEntry.getImageUrl().getFileUrl();
			if(!TextUtils.isEmpty(url)){
				Glide.with(mContext).load(url).placeholder(R.drawable.bg_feed_favourite).error(R.drawable.bg_feed_favourite).into(holder.image);
			}else{
				Glide.with(mContext).load(R.drawable.bg_feed_favourite).into(holder.image);
			}
		}else{
			Glide.clear(holder.image);
			holder.image.setImageResource(R.drawable.bg_feed_favourite);
		}
		
		// Listeners are set again on every bind so that a recycled row reports the entry now at
		// this position, not the one it showed before.
		holder.shareCountLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				imageViewClick.onImageViewClick(ImageViewClick.type_share, jygListEntry);
			}
		});
		
		holder.discussCountLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				imageViewClick.onImageViewClick(ImageViewClick.type_discuss, jygListEntry);
			}
		});
		
		holder.emtfCount.setText(Utils.IntegerToString(jygListEntry.getEmtfCount()));
		holder.emtfCountLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The animation plays on every tap, including repeated ones that are then refused.
				holder.emtfCountLayout.startAnimation(animation);
				// The same FApplication.confessionLike collection is checked by
				// MyAnswerListAdapter, so an object id recorded by either adapter blocks the tap
				// in both.
				if(FApplication.confessionLike.contains(jygListEntry.getObjectId())){
					Toast.makeText(mContext, mContext.getResources().getString(R.string.no_repeat_operation),
					Toast.LENGTH_LONG).show();
				}else{
					// The callback runs before the count is raised, so it sees the old value. A
					// null count becomes 1 and 4 becomes 5.
					imageViewClick.onImageViewClick(ImageViewClick.type_emtf, jygListEntry);
					if(jygListEntry.getEmtfCount()==null){
						jygListEntry.setEmtfCount(1);
					}else{
						jygListEntry.setEmtfCount(jygListEntry.getEmtfCount()+1);
					}	
					// Writes the changed entry back at this row and refreshes the list so the new
					// count is drawn.
					JygListAdapter.this.set(position, jygListEntry);
					JygListAdapter.this.notifyDataSetChanged();
					// The id is recorded only after a tap is accepted; refused taps add nothing.
					FApplication.confessionLike.add(jygListEntry.getObjectId());
				}
			}
		});
		return convertView;
	}
  
	/**
	 * Views of one row, looked up once when it is inflated. shareCountImage, discussCountImage,
	 * discussCount and emtfImage are filled in but never changed by this adapter.
	 */
	private final class ViewHolder{
		public ImageView image;
		public TextView title;
		public TextView over;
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
	 * Removes every entry through the inherited clear().
	 */
	public void clearData() {
		clear();
	}
}
