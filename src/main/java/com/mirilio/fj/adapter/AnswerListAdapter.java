/*
 * Renders community answers as list rows showing the author, content, time, like and comment
 * counts, a top badge and an image grid. Likes are deduplicated through the shared
 * FApplication.confessionLike collection. The server side of a like is left to the AnswerMenuClick
 * callback, which receives the flag "emtf" and the answer, while the count is raised locally at
 * once. A topped answer whose Utils.getDiffDate result for its toTopStartTime reaches 2160 is
 * un-topped by cancelToTop. Images come from a semicolon-separated path string, and tapping one
 * opens BrowsePictureActivity at that image's index.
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
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UpdateListener;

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

public class AnswerListAdapter extends ArrayAdapter<AnswerCommunity> {
    private LayoutInflater inflater;
    private Context mContext;
    /**
     * Supplied by the owner; the like click forwards to it instead of updating the server here.
     */
    private AnswerMenuClick imageViewClick;
    private Animation animation;
    public interface AnswerMenuClick{
        void onImageViewClick(String flag,AnswerCommunity answer);
    }

    public AnswerListAdapter(Context context,AnswerMenuClick imageViewClick) {
        this.mContext = context;
        this.imageViewClick = imageViewClick;
        this.inflater = LayoutInflater.from(context);
        animation= AnimationUtils.loadAnimation(context,R.anim.confession_click);
    }
    public List<AnswerCommunity> getmItems() {
        // Returns the adapter's backing list itself, so a caller that changes it must call
        // notifyDataSetChanged afterwards.
        return mItems;
    }
    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids change when items are inserted or removed.
        return position;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        final AnswerCommunity answerCommunity=getItem(position);
        // Child views are looked up only for a new row. Recycled rows reuse the tagged holder, so
        // content, badge and image grid are all set again below.
        if(convertView == null){
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.answer_list_item, parent, false);
            holder.userHeader=(CircleImageView) convertView.findViewById(R.id.userHeader);
            holder.userName=(TextView) convertView.findViewById(R.id.userName);
            holder.content=(TextView) convertView.findViewById(R.id.content);
            holder.answerTime=(TextView) convertView.findViewById(R.id.answerTime);
            holder.answerLike=(TextView) convertView.findViewById(R.id.answerLike);
            holder.answerCommentCount=(TextView) convertView.findViewById(R.id.answerCommentCount);
            holder.lv_image=(MyGridView) convertView.findViewById(R.id.lv_image);
            holder.btnToTop=(ImageView) convertView.findViewById(R.id.btnToTop);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        holder.content.setText(answerCommunity.content);
        SpecialUser author=answerCommunity.getAuthor();
        if (author!=null){
            if (!TextUtils.isEmpty(author.getNick())){
                holder.userName.setText(author.getNick());
            }else{
                holder.userName.setText(mContext.getResources().getString(R.string.shanyou));
            }
            String headIconUrl=author.getHeadIconUrl();
            if (!TextUtils.isEmpty(headIconUrl)){
                Glide
                    .with(mContext)
                    .load(headIconUrl)
                    .placeholder(R.drawable.user_default_header)
                    .error(R.drawable.user_default_header)
                    .into(holder.userHeader);
            }else{
                Glide.with(mContext).load(R.drawable.user_default_header).into(holder.userHeader);
            }
        }else{
            holder.userName.setText(mContext.getResources().getString(R.string.shanyou));
            Glide.with(mContext).load(R.drawable.user_default_header).into(holder.userHeader);
        }

        holder.answerTime.setText(Utils.StringPattern(answerCommunity.getCreatedAt(),
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd HH:mm"));
        holder.answerLike.setText(Utils.IntegerToString(answerCommunity.likes));
        holder.answerCommentCount.setText(Utils.IntegerToString(answerCommunity.commentCount));
        final ViewHolder finalHolder = holder;
        // Rebound on every getView so the listener captures this row's answer and position.
        holder.answerLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//点赞，禁止重复点赞
                if(FApplication.confessionLike.contains(answerCommunity.getObjectId())){
                    Toast.makeText(mContext,mContext.getResources().getString(R.string.no_repeat_operation),Toast.LENGTH_LONG).show();
                }else{
                    finalHolder.answerLike.startAnimation(animation);
                    // The like is handed to the owner with the flag "emtf". The local count is
                    // then raised whatever the owner's update does, so null becomes 1 and 3
                    // becomes 4.
                    imageViewClick.onImageViewClick("emtf",answerCommunity);
                    if(answerCommunity.likes==null){
                        answerCommunity.likes=1;
                    }else{
                        answerCommunity.likes=answerCommunity.likes+1;
                    }
                    set(position, answerCommunity);
                    notifyDataSetChanged();
                    FApplication.confessionLike.add(answerCommunity.getObjectId());
                }
            }
        });
        //头条帖子，置顶标志以及判断
        if("1".equals(answerCommunity.getIsTop())){
            String  date=answerCommunity.getToTopStartTime();
            if(!TextUtils.isEmpty(date)){
                try {
                    long diff=Utils.getDiffDate(date);
                    // When the difference is at least 2160, cancelToTop clears isTop on this
                    // object. The visibility check on the next line then hides the badge in the
                    // same pass.
                    if(diff>=2160) {
                        cancelToTop(answerCommunity);
                    }
                    holder.btnToTop.setVisibility("1".equals(answerCommunity.getIsTop()) ? View.VISIBLE : View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                    holder.btnToTop.setVisibility(View.GONE);
                }
            }else{
                holder.btnToTop.setVisibility(View.GONE);
            }

        }else{
            holder.btnToTop.setVisibility(View.GONE);
        }
        String fileLists=answerCommunity.getFileListPath();
        // A null or empty path string hides the grid. Otherwise a string such as "a.jpg;b.jpg"
        // splits into two cells.
        if(TextUtils.isEmpty(fileLists)){
            holder.lv_image.setVisibility(View.GONE);
        }else{
            holder.lv_image.setVisibility(View.VISIBLE);
            String[] fileListArray=fileLists.split(";");
            final List<String> photos=Arrays.asList(fileListArray);
            // A new GridImageViewAdapter is built on each bind. The click position is the image's
            // index within photos, not the list row.
            final GridImageViewAdapter adapter =
                    new GridImageViewAdapter(mContext,photos,
                            new GridImageViewAdapter.GridOnItemClickListener(){

                                @Override
                                public void onItemClick(int position) {
                                    BrowsePictureActivity.startActivity(mContext, photos, position);
                                }
                            });
            holder.lv_image.setAdapter(adapter);
        }

        return convertView;
    }
    private final class ViewHolder {
        public CircleImageView userHeader;
        public TextView userName;
        public TextView content;
        public TextView answerTime;
        public TextView answerLike;
        public TextView answerCommentCount;
        public MyGridView lv_image;
        public ImageView btnToTop;
    }
    /**
     * Clears isTop and toTopStartTime locally before the update, so the row shows no badge from
     * then on. The update result goes to an empty callback, so a failure is not reported.
     */
    public void cancelToTop(final AnswerCommunity answerCommunity){
        answerCommunity.setIsTop("");
        answerCommunity.setToTopStartTime("");
        answerCommunity.update(answerCommunity.getObjectId(), new UpdateListener() {

            @Override
            public void done(BmobException e) {
            }
        });
    }
}
