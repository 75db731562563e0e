/*
 * Binds AnswerCommunity answers to rows showing the author, text, time, like and comment counts,
 * delete and to-top buttons, and a grid of attached images. getView reuses recycled rows through a
 * ViewHolder tag and rebinds every field and listener on each call. Taps on comment count, like,
 * delete and to-top are passed to the AnswerMenuClick callback as type constants. A like tap also
 * raises the local likes count and records the answer's object id in the app-wide
 * FApplication.confessionLike collection, which JygListAdapter also checks, so a repeated like
 * only shows a toast. Attached images are stored as one ";"-separated string, and each bind gives
 * the grid a new GridImageViewAdapter over them.
 */
package com.mirilio.fj.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.mirilio.fj.FApplication;
import com.mirilio.fj.R;
import com.mirilio.fj.answer.BrowsePictureActivity;
import com.mirilio.fj.db.entry.AnswerCommunity;
import com.mirilio.fj.user.SpecialUser;
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.widget.CircleImageView;
import com.mirilio.fj.widget.MyGridView;
import com.nhaarman.listviewanimations.ArrayAdapter;

import java.util.Arrays;
import java.util.List;

public class MyAnswerListAdapter extends ArrayAdapter<AnswerCommunity> {
	private Context mContext;
	private LayoutInflater inflater ;
	private Animation animation;
	private AnswerMenuClick imageViewClick;
	public MyAnswerListAdapter(Context context,AnswerMenuClick imageViewClick) {
		mContext = context;
		this.imageViewClick=imageViewClick;
	    inflater = LayoutInflater.from(mContext);
	    animation = AnimationUtils.loadAnimation(mContext, R.anim.confession_click);
	}
	
	/**
	 * Callback for row taps; type is one of the four constants below.
	 */
	public interface AnswerMenuClick{
		public static final String type_discuss="discuss";
		public static final String type_emtf="emtf";
		public static final String type_delete="delete";
		public static final String type_totop="totop";

		public abstract void onImageViewClick(String type,
				AnswerCommunity answerCommunity);
	} 
	
	/**
	 * Returns the inherited backing list mItems itself, so callers share that same list object.
	 */
	public List<AnswerCommunity> getmItems() {
		return mItems;
	}

	/**
	 * Ids are row positions, so an id follows the position rather than the answer.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {		
		final AnswerCommunity answerCommunity = getItem(position);
		final ViewHolder holder;
		// New rows are inflated and their views are looked up once into a holder kept as the view
		// tag; recycled rows reuse it.
		if (convertView == null) {
		    holder = new ViewHolder();
		    convertView = inflater.inflate(R.layout.myanswer_list_item, parent, false);	   
			holder.userHeader= (CircleImageView) convertView.findViewById(R.id.userHeader);
			holder.userName = (TextView) convertView.findViewById(R.id.userName);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.answerTime= (TextView) convertView.findViewById(R.id.answerTime);
			holder.answerLike = (TextView) convertView.findViewById(R.id.answerLike);
			holder.answerCommentCount = (TextView) convertView.findViewById(R.id.answerCommentCount);
			holder.lv_image = (MyGridView) convertView.findViewById(R.id.lv_image);
            holder.btnDelete = (TextView) convertView.findViewById(R.id.btnDelete);
            holder.btnToTop = (TextView) convertView.findViewById(R.id.btnToTop);
		    convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.content.setText(answerCommunity.content);
		SpecialUser author=answerCommunity.getAuthor();
		// A null author or an empty nick shows R.string.shanyou. Without a head icon URL,
		// Glide.clear cancels any pending load from the row's previous use before the default
		// avatar is set.
		if(author!=null){
			if(!TextUtils.isEmpty(author.getNick())){
				holder.userName.setText(author.getNick());
			}else{
				holder.userName.setText(mContext.getResources().getString(R.string.shanyou));
			}
			
			String url = author.getHeadIconUrl();
			if(!TextUtils.isEmpty(url)){
				Glide.with(mContext).load(url).placeholder(R.drawable.user_default_header).error(R.drawable.user_default_header).into(holder.userHeader);
			}else{
				Glide.clear(holder.userHeader);
				holder.userHeader.setImageResource(R.drawable.user_default_header);
			}

		}else{
			holder.userName.setText(mContext.getResources().getString(R.string.shanyou));
			Glide.clear(holder.userHeader);
			holder.userHeader.setImageResource(R.drawable.user_default_header);
		}
		// Every listener captures the answer bound now, so recycled rows report the current item.
		holder.answerCommentCount.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				imageViewClick.onImageViewClick(AnswerMenuClick.type_discuss,answerCommunity);
			}
		});
		// Reformats the creation time from "yyyy-MM-dd HH:mm:ss" to "yyyy-MM-dd HH:mm", which
		// drops the seconds.
		holder.answerTime.setText(Utils.StringPattern(answerCommunity.getCreatedAt(),"yyyy-MM-dd HH:mm:ss","yyyy-MM-dd HH:mm"));
		holder.btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
					imageViewClick.onImageViewClick(AnswerMenuClick.type_delete,answerCommunity);
			}
		});
		holder.btnToTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				imageViewClick.onImageViewClick(AnswerMenuClick.type_totop,answerCommunity);
			}
		});
		holder.answerLike.setText(Utils.IntegerToString(answerCommunity.likes));
		holder.answerCommentCount.setText(Utils.IntegerToString(answerCommunity.commentCount));
		holder.answerLike.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The animation plays on every tap, including refused repeats.
				holder.answerLike.startAnimation(animation);
				if(FApplication.confessionLike.contains(answerCommunity.getObjectId())){
					Toast.makeText(mContext, mContext.getResources().getString(R.string.no_repeat_operation),
					Toast.LENGTH_LONG).show();
				}else{
					// The callback sees the count before the increment. A null count becomes 1 and
					// 7 becomes 8.
					imageViewClick.onImageViewClick(AnswerMenuClick.type_emtf, answerCommunity);
					if(answerCommunity.likes==null){
						answerCommunity.likes=1;
					}else{
						answerCommunity.likes=answerCommunity.likes+1;
					}	
					// Writes the answer back at its position and refreshes the list so the new
					// like count is drawn.
					MyAnswerListAdapter.this.set(position, answerCommunity);
					MyAnswerListAdapter.this.notifyDataSetChanged();
					FApplication.confessionLike.add(answerCommunity.getObjectId());
				}
			}
		});
		String fileList=answerCommunity.getFileListPath();
		// A null or empty path string hides the grid, so a recycled row does not show the previous
		// answer's images.
		if(TextUtils.isEmpty(fileList)){
			holder.lv_image.setVisibility(View.GONE);
		}else{
			holder.lv_image.setVisibility(View.VISIBLE);
			// The path string is split on ";"; for example "a.jpg;b.jpg" gives two photos.
			String[] fileListArray = fileList.split(";");
			final List<String> photos = Arrays.asList(fileListArray);
			GridImageViewAdapter adapter = new GridImageViewAdapter(mContext, photos,new GridImageViewAdapter.GridOnItemClickListener() {
				
				@Override
				public void onItemClick(int position) {
					// This position is the tapped cell's index in the grid, not the list row. The
					// picture viewer opens with the full photo list starting at that index.
					BrowsePictureActivity.startActivity(mContext,photos,position);
				}
			});
			holder.lv_image.setAdapter(adapter);
		}
		return convertView;
	}
  
	/**
	 * Views of one row, looked up once when it is inflated.
	 */
	private final class ViewHolder{
		public CircleImageView userHeader;
		public TextView userName;
		public TextView answerTime;
		public TextView content;
		public TextView answerLike;
		public TextView answerCommentCount;
		public MyGridView lv_image;
		public TextView btnDelete;
		public TextView btnToTop;
	}
}
