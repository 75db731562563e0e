/*
 * Renders the comments on an answer as list rows and lets the user like each comment once. getView
 * binds the author nick and avatar, the content, the formatted time and the like count into a
 * recycled ViewHolder. A missing author or nick falls back to the shanyou string and the default
 * header image. Tapping the like count is refused if the comment's objectId is already in the
 * shared FApplication.confessionLike collection. Otherwise the tap animates, sends an increment to
 * Bmob through uploadCommentLikes, raises the local count and records the id.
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
import android.widget.Toast;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UpdateListener;

import com.bumptech.glide.Glide;
import com.mirilio.fj.FApplication;
import com.mirilio.fj.R;
import com.mirilio.fj.db.entry.AnswerComment;
import com.mirilio.fj.user.SpecialUser;
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.widget.CircleImageView;
import com.nhaarman.listviewanimations.ArrayAdapter;

public class AnswerDetailAdapter extends ArrayAdapter<AnswerComment> {
    private LayoutInflater inflater;
    private Context mContext;
    /**
     * One Animation instance is shared by all rows, and each accepted like starts it on the tapped
     * view.
     */
    private Animation animation;

    public AnswerDetailAdapter(Context context) {
        this.mContext = context;
        this.inflater = LayoutInflater.from(context);
        animation= AnimationUtils.loadAnimation(context,R.anim.confession_click);
    }
    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids change when items are inserted or removed.
        return position;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        final AnswerComment answerComment=getItem(position);
        // Child views are looked up only for a newly inflated row. Recycled rows reuse the holder
        // from the tag, so every view below is set again on each call to avoid showing another
        // comment's data.
        if(convertView == null){
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.answer_detail_list_item, parent, false);
            holder.commentlayout= (LinearLayout) convertView.findViewById(R.id.commentlayout);
            holder.userHeader=(CircleImageView) convertView.findViewById(R.id.userHeader);
            holder.userName=(TextView) convertView.findViewById(R.id.userName);
            holder.postTime=(TextView) convertView.findViewById(R.id.postTime);
            holder.myComment=(TextView) convertView.findViewById(R.id.myComment);
            holder.commentLikes=(TextView) convertView.findViewById(R.id.commentLikes);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        SpecialUser author=answerComment.getAuthor();
        // A missing author or empty nick shows the shanyou string. A missing avatar URL loads the
        // default header directly, which also replaces any image left from a recycled row.
        if (author!=null){
            if (!TextUtils.isEmpty(author.getNick())){
                holder.userName.setText(author.getNick());
            }else{
                holder.userName.setText(mContext.getResources().getString(R.string.shanyou));
            }
            String headIconUrl=author.getHeadIconUrl();
            if (!TextUtils.isEmpty(headIconUrl)){
                // The default header is shown while the URL loads and if it fails.
                Glide
                        .with(mContext)
                        .load(headIconUrl)
                        .placeholder(R.drawable.user_default_header)
                        .error(R.drawable.user_default_header)
                        .into(holder.userHeader);
            }else{
                Glide
                        .with(mContext)
                        .load(R.drawable.user_default_header)
                        .into(holder.userHeader);
            }
        }else{
            holder.userName.setText(mContext.getResources().getString(R.string.shanyou));
            Glide
                    .with(mContext)
                    .load(R.drawable.user_default_header)
                    .into(holder.userHeader);
        }
        holder.commentLikes.setText(Utils.IntegerToString(answerComment.getCommentLikes()));
        final ViewHolder finalHolder = holder;
        // The listener is rebound on every getView, so it captures this row's comment and position
        // rather than those of the row the view was recycled from.
        holder.commentLikes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Duplicates are checked by objectId in the app-wide confessionLike collection,
                // which AnswerListAdapter also reads and writes.
                if(FApplication.confessionLike.contains(answerComment.getObjectId())){
                    Toast.makeText(mContext,mContext.getResources().getString(R.string.no_repeat_operation),Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(mContext,mContext.getResources().getString(R.string.namoanituofo),Toast.LENGTH_LONG).show();
                    finalHolder.commentLikes.startAnimation(animation);
                    // The server update and the local count are independent. The local count rises
                    // at once, so null becomes 1 and 5 becomes 6, even if the Bmob update later
                    // fails and shows the failure toast.
                    uploadCommentLikes(answerComment.getObjectId());
                    if(answerComment.commentLikes==null){
                        answerComment.commentLikes=1;
                    }else{
                        answerComment.commentLikes=answerComment.commentLikes+1;
                    }
                    set(position, answerComment);
                    // Redraws the rows so the raised count is shown right away.
                    notifyDataSetChanged();
                    FApplication.confessionLike.add(answerComment.getObjectId());
                }
            }
        });
        holder.myComment.setText(answerComment.getContent());
        // Reformats createdAt from a pattern with seconds to one that stops at minutes.
        holder.postTime.setText(Utils.StringPattern(answerComment.getCreatedAt(),
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd HH:mm"));
        return convertView;
    }
    private final class ViewHolder {
        public LinearLayout commentlayout;
        public CircleImageView userHeader;
        public TextView userName;
        public TextView postTime;
        public TextView myComment;
        public TextView commentLikes;
    }
    /**
     * Builds an otherwise empty AnswerComment carrying only an increment of 1 on commentLikes and
     * updates the server row with the given objectId. The server therefore adds 1 to its stored
     * value instead of receiving the local count.
     */
    public void uploadCommentLikes(String commentId){
        AnswerComment answerComment = new AnswerComment();
        answerComment.increment("commentLikes", 1); // 点赞数加1
        answerComment.update(commentId, new UpdateListener() {

            @Override
            public void done(BmobException e) {
                // Only a failure is reported; success is silent because the row was already
                // updated locally.
                if (e != null) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.connect_failuer_toast), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

}
