/*
 * Binds the AnswerComment items a user has written to rows showing the author, the time, the
 * comment text, the answer it belongs to and a delete button. getView reuses recycled rows through
 * a ViewHolder tag and rebinds every field on each call. Only the delete button reports back,
 * passing the row's comment to the optional OnclickListen callback. The animation is loaded in the
 * constructor but never started in this class.
 */
package com.mirilio.fj.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mirilio.fj.R;
import com.mirilio.fj.db.entry.AnswerComment;
import com.mirilio.fj.user.SpecialUser;
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.widget.CircleImageView;
import com.nhaarman.listviewanimations.ArrayAdapter;

import java.util.List;

public class MyCommentListAdapter extends ArrayAdapter<AnswerComment> {
	private Context mContext;
	private LayoutInflater inflater ;
	private Animation animation;
	private OnclickListen onclickListen;
	public MyCommentListAdapter(Context context,OnclickListen onclickListen) {
		mContext = context;
		this.onclickListen=onclickListen;
	    inflater = LayoutInflater.from(mContext);
	    animation = AnimationUtils.loadAnimation(mContext, R.anim.confession_click);
	}
	
	/**
	 * Receives the comment whose delete button was tapped.
	 */
	public interface OnclickListen{
		public abstract void onClickListen(AnswerComment answerComment);
	}

	/**
	 * Returns the inherited backing list mItems itself, so callers share that same list object.
	 */
	public List<AnswerComment> getmItems() {
		return mItems;
	}

	/**
	 * Ids are row positions, so an id follows the position rather than the comment.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final AnswerComment answerComment = getItem(position);
		final ViewHolder holder;
		// New rows are inflated and their views are looked up once into a holder kept as the view
		// tag; recycled rows reuse it.
		if (convertView == null) {
		    holder = new ViewHolder();
		    convertView = inflater.inflate(R.layout.mycomment_list_item, parent, false);
			holder.commentlayout = (LinearLayout) convertView.findViewById(R.id.commentlayout);
			holder.userHeader= (CircleImageView) convertView.findViewById(R.id.userHeader);
			holder.userName = (TextView) convertView.findViewById(R.id.userName);
			holder.postTime= (TextView) convertView.findViewById(R.id.postTime);
			holder.myComment = (TextView) convertView.findViewById(R.id.myComment);
			holder.answer = (TextView) convertView.findViewById(R.id.answer);
            holder.btnDelete = (TextView) convertView.findViewById(R.id.btnDelete);
		    convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		// A null author or an empty nick falls back to R.string.shanyou. A missing head icon URL
		// falls back to the default avatar, loaded through Glide so a recycled row's pending load
		// is cancelled.
		SpecialUser user = answerComment.getAuthor();
		if(user!=null){
			if(!TextUtils.isEmpty(user.getNick())){
				holder.userName.setText(user.getNick());
			}else{
				holder.userName.setText(mContext.getResources().getString(R.string.shanyou));
			}
			
			String url = user.getHeadIconUrl();
			if(!TextUtils.isEmpty(url)){
				Glide.with(mContext).load(url).placeholder(R.drawable.user_default_header).error(R.drawable.user_default_header).into(holder.userHeader);
			}else{
				Glide.with(mContext).load(R.drawable.user_default_header).into(holder.userHeader);
			}
		}else{
			holder.userName.setText(mContext.getResources().getString(R.string.shanyou));
			Glide.with(mContext).load(R.drawable.user_default_header).into(holder.userHeader);
		}

		// The listener is set again on each bind so a recycled row reports the comment now shown.
		holder.btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			// A null callback makes the delete tap do nothing.
			if(onclickListen!=null){
				onclickListen.onClickListen(answerComment);
			}
			}
		});

		holder.myComment.setText(answerComment.getContent());
		// Expects getPostId() to return an object here, since its content is read directly. The
		// answer text is shown only when non-empty and hidden otherwise, so a recycled row does
		// not keep the previous comment's answer.
		if(!TextUtils.isEmpty(answerComment.getPostId().getContent())){
			holder.answer.setVisibility(View.VISIBLE);
			holder.answer.setText(answerComment.getPostId().getContent());
		}else{
			holder.answer.setVisibility(View.GONE);
		}

        // Converts the creation time from "yyyy-MM-dd HH:mm:ss" to "yyyy-MM-dd HH:mm", dropping
        // the seconds.
        holder.postTime.setText(Utils.StringPattern(answerComment.getCreatedAt(),"yyyy-MM-dd HH:mm:ss","yyyy-MM-dd HH:mm"));
		return convertView;
	}
  
	/**
	 * Views of one row, looked up once when it is inflated. commentlayout is looked up but not
	 * used afterwards.
	 */
	private final class ViewHolder{
		public LinearLayout commentlayout;
		public CircleImageView userHeader;
		public TextView userName;
		public TextView postTime;
		public TextView myComment;
		public TextView answer;
        public TextView btnDelete;
	}
}
