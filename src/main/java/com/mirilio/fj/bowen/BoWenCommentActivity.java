/*
 * Shows the comments posted on one AdEntry and lets the current user add, like and delete
 * comments. The entry comes from the launching Intent, and the activity closes at once if it is
 * missing. Every network callback turns its result into a Message for mHandler, which changes the
 * list, toasts and loading dialog. The adapter fills in pages of 20 rows; the count of rows it
 * already holds is sent as the skip value of the next query. On back, the number of comments sent
 * is returned to the caller.
 */
package com.mirilio.fj.bowen;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.bumptech.glide.Glide;
import com.mirilio.fj.BaseActivity;
import com.mirilio.fj.FApplication;
import com.mirilio.fj.R;
import com.mirilio.fj.comment.adapter.AdComment;
import com.mirilio.fj.db.entry.AdEntry;
import com.mirilio.fj.user.SpecialUser;
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.widget.CircleImageView;
import com.mirilio.fj.widget.pullrefresh.XListView;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.hyphenate.easeui.utils.EaseUserUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own pull-to-refresh listener and click listener for the send button.
 */
public class BoWenCommentActivity extends BaseActivity implements XListView.IXListViewListener, View.OnClickListener {

    /**
     * Message codes for mHandler. They start at 20 so they never clash with code 1, which carries
     * list-load results in arg1.
     */
    private final int uploadComment = 20;
    private final int uploadComment_success = 21;
    private final int uploadComment_fail = 22;
    private final int startCheckCommentData = 23;
    private final int deleteCommentSuc = 24;
    private final int deleteCommentFail = 25;

    private EditText commentEdit;
    /**
     * Counts comments saved during this visit and is returned through setResult on back. It is
     * never reset.
     */
    private int sendCommentCount = 0;
    private SpecialUser specialUser;

    private AdEntry adEntry;

    private Animation animation;

    private XListView mListView;
    private BoWenCommentAdapter commentAdapter;
    private RelativeLayout mainFrame;
    private List<AdComment> list;

    /**
     * The most comments allowed while FApplication.liuyanCount counts up. That counter is static,
     * so the cap holds across all screens that share it, not just this activity.
     */
    public final static int liuyanMaxCount = 5;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bowen_comment);
        initBack();
        specialUser = getCurrentUser(BoWenCommentActivity.this);
        // The activity needs this entry for every query and save, so without it nothing else is
        // set up.
        adEntry = (AdEntry) getIntent().getSerializableExtra("adEntry");
        if (adEntry == null) {
            finish();
            return;
        }
        mListView = (XListView) findViewById(R.id.activity_mylist_listview);
        mListView.setPullRefreshEnable(true);
        // Load-more stays off until a page comes back with at least 20 rows.
        mListView.setPullLoadEnable(false);
        mListView.setXListViewListener(BoWenCommentActivity.this);
        mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        commentAdapter = new BoWenCommentAdapter();
        mListView.setAdapter(commentAdapter);
        list = new ArrayList<>();
        commentAdapter.addAll(list);

        mainFrame = (RelativeLayout) findViewById(R.id.mainFrame);
        commentEdit = (EditText) findViewById(R.id.commentEdit);
        if (specialUser == null) {
            commentEdit.setHint(R.string.login_liuyan);
        }
        TextView sendComment = (TextView) findViewById(R.id.sendComment);
        sendComment.setOnClickListener(BoWenCommentActivity.this);
        animation = AnimationUtils.loadAnimation(this, R.anim.confession_click);
        // The first load goes through the handler after 300 ms, not directly, so it runs after
        // onCreate returns.
        Message message = mHandler.obtainMessage(startCheckCommentData);
        mHandler.sendMessageDelayed(message, 300);
    }

    private void initBack() {
        back = (ImageButton) findViewById(R.id.back);
        if (back != null) {
            back.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.setBackgroundColor(getResources().getColor(R.color.titleBarBtnSelectColor));
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.setBackgroundColor(getResources().getColor(R.color.transparent));
                    }
                    return false;
                }
            });

            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backClick();
                }
            });
        }
    }

    /**
     * Results go back to the caller only if at least one comment was saved. Otherwise the caller
     * gets the default result.
     */
    @Override
    public void backClick() {
        if (sendCommentCount > 0) {
            Intent data = new Intent();
            data.putExtra("sendCommentCount", sendCommentCount);
            BoWenCommentActivity.this.setResult(RESULT_OK, data);
        }
        finish();
        exitActivityAnim();
    }

    /**
     * Builds a new comment with a like count of zero and saves it. The isShow flag set here
     * decides whether checkData will ever list it, because only "1" is queried.
     */
    private void sendComment() {
        AdComment adComment = new AdComment();
        adComment.setCommentContent(commentEdit.getText().toString());
        adComment.setSpecialUser(getCurrentUser(BoWenCommentActivity.this));
        adComment.setAdEntry(adEntry);
        adComment.setArticleTitle(adEntry.adTitle);
        adComment.setLikeCount(0);
        // A logged-in user gets "0" when the text matches the blacklist. The user gets "1" when
        // the upload authority is empty or "1", and no flag for any other authority value. A user
        // who was not logged in when the activity opened gets "2".
        if (specialUser != null) {
            if (!Utils.isContainBlackList(BoWenCommentActivity.this, commentEdit.getText().toString())) {
                if (TextUtils.isEmpty(preferenceUtil.getUploadAuthority()) || preferenceUtil.getUploadAuthority().equals("1")) {
                    adComment.setIsShow("1");
                }
            } else {
                adComment.setIsShow("0");
            }
        } else {
            adComment.setIsShow("2");
        }
        // The save callback goes to mHandler, which handles success or failure on the thread that
        // owns the handler.
        adComment.save(new SaveListener<String>() {
            @Override
            public void done(String objectId, BmobException e) {
                if (e == null) {
                    Message message = mHandler.obtainMessage(uploadComment_success);
                    mHandler.sendMessage(message);
                } else {
                    Message message = mHandler.obtainMessage(uploadComment_fail);
                    mHandler.sendMessage(message);
                }
            }
        });
    }


    /**
     * Fetches one page of visible comments for this entry, newest first. The direction value is -1
     * for refresh, which replaces the rows, and -2 for load-more, which appends them. Offline it
     * reports failure code 2 at once.
     */
    private void checkData(final int direction) {
        if (!Utils.isNetConnected(this)) {
            Toast.makeText(this, "请检查网络!", Toast.LENGTH_LONG).show();
            sendCheckDataMessage(2);
            return;
        }
        // The query is set up and started on a new thread. Its result still reaches the UI only
        // through sendCheckDataMessage.
        new Thread(new Runnable() {
            public void run() {
                BmobQuery<AdComment> bmobQuery = new BmobQuery<>();
                // The page size of 20 is also the limit the handler uses to decide whether more
                // pages may exist.
                bmobQuery.setLimit(20);
                bmobQuery.order("-createdAt");
                AdEntry entry = new AdEntry();
                entry.setObjectId(adEntry.getObjectId());
                BmobQuery<AdComment> eq1 = new BmobQuery<>();
                eq1.addWhereEqualTo("isShow", "1");
                BmobQuery<AdComment> eq2 = new BmobQuery<>();
                eq2.addWhereEqualTo("adEntry", new BmobPointer(entry));
                List<BmobQuery<AdComment>> andQuerys = new ArrayList<>();
                andQuerys.add(eq1);
                andQuerys.add(eq2);
                bmobQuery.and(andQuerys);
                bmobQuery.include("specialUser");
                // The skip value is the number of rows already in the adapter. After a refresh it
                // is 0. After one full page, load-more skips 20 and asks for rows 21 to 40.
                bmobQuery.setSkip(commentAdapter.getCount());
                bmobQuery.findObjects(new FindListener<AdComment>() {
                    @Override
                    public void done(List<AdComment> list, BmobException e) {
                        if (e == null) {
                            parse(list, direction);
                        } else {
                            sendCheckDataMessage(2);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Turns a query result into a status code. Null gives 2 (failure), an empty page gives 3 (no
     * more), and data gives 4 once the rows are copied into the list field, which the handler then
     * appends.
     */
    private void parse(List<AdComment> commentList, int direction) {
        if (commentList == null) {
            sendCheckDataMessage(2);
            return;
        }
        if (commentList.size() == 0) {
            sendCheckDataMessage(3);
        } else {
            // Refresh clears the adapter again here, so a refresh that returns data never keeps
            // the older rows.
            if (direction == -1) {
                commentAdapter.clear();
            }
            list = new ArrayList<>();
            for (AdComment comment : commentList) {
                list.add(comment);
            }
            sendCheckDataMessage(4);
        }
    }

    /**
     * Code 1 carries the status in arg1 so that one handler case can stop the pull animations for
     * every outcome.
     */
    private void sendCheckDataMessage(int tag) {
        Message message = mHandler.obtainMessage(1);
        message.arg1 = tag;
        mHandler.sendMessage(message);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mainFrame.setBackgroundColor(getResources().getColor(R.color.white));
    }

    /**
     * The adapter is emptied before checkData(-1) so the next query skips nothing and starts from
     * the newest comment. Offline, only the pull animation is stopped.
     */
    @Override
    public void onRefresh() {
        if (Utils.isNetConnected(this)) {
            commentAdapter.clear();
            commentAdapter.notifyDataSetChanged();
            mListView.setPullLoadEnable(false);
            checkData(-1);
        } else {
            onLoad();
            showToast(R.string.Network_error);
        }
    }

    /**
     * Appends the next page. The adapter is not cleared, so its current count becomes the skip
     * value.
     */
    @Override
    public void onLoadMore() {
        if (Utils.isNetConnected(this)) {
            checkData(-2);
        } else {
            onLoad();
            showToast(R.string.Network_error);
        }
    }

    private void onLoad() {
        // 停止刷新
        mListView.stopRefresh();
        // 停止更多
        mListView.stopLoadMore();
    }

    /**
     * Only the send button is handled. The cap and empty-text checks run here, before anything is
     * queued.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sendComment:
                if (FApplication.liuyanCount >= liuyanMaxCount) {
                    showToast(getResources().getString(R.string.liuyanMaxtCount));
                    return;
                }
                if (TextUtils.isEmpty(commentEdit.getText().toString())) {
                    showToast(getResources().getString(R.string.inputLiuyan));
                    return;
                }
                // The network check and the save itself run in the uploadComment handler case, not
                // here.
                Message message = mHandler.obtainMessage(uploadComment);
                mHandler.sendMessage(message);
                break;
        }
    }

    /**
     * Handles every UI update: list results, sending, save outcomes, delayed refreshes and delete
     * outcomes. It is created when the activity is built, so its messages run on that thread's
     * looper.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // Status 4 appends the fetched rows. Status 3 turns off load-more. Status 2 only
                // shows a toast. Every status then falls through to onLoad.
                case 1:
                    if (msg.arg1 == 4) {
                        // A full page of 20 means more rows may exist, so load-more is turned on.
                        // A shorter page shows the end of the data.
                        if (list.size() >= 20) {
                            mListView.setPullLoadEnable(true);
                        } else {
                            mListView.setPullLoadEnable(false);
                        }
                        mListView.requestLayout();
                        commentAdapter.addAll(list);
                    } else if (msg.arg1 == 3) {
                        showToast(R.string.request_no_more);
                        mListView.setPullLoadEnable(false);
                    } else if (msg.arg1 == 2) {
                        showToast(R.string.request_fail);
                    }
                    onLoad();
                    break;
                case uploadComment:
                    // A second tap that comes too fast is dropped here, before the loading dialog
                    // or the save starts.
                    if (Utils.isFastDoubleClick()) {
                        return;
                    }
                    if (Utils.isNetConnected(BoWenCommentActivity.this)) {
                        showLoading(getResources().getString(R.string.comment_sending));
                        sendComment();
                    } else {
                        showToast(R.string.disNetwork);
                    }
                    break;
                case uploadComment_success:
                    closeLoading();
                    showToast(R.string.comment_success);
                    commentEdit.setText("");
                    // Both counters go up only after the save succeeds. The shared one feeds the
                    // liuyanMaxCount check and the local one feeds backClick.
                    FApplication.liuyanCount++;
                    sendCommentCount++;
                    // The list is refreshed 300 ms later so the new comment can appear, if its
                    // isShow flag lets the query return it.
                    Message message = mHandler.obtainMessage(startCheckCommentData);
                    mHandler.sendMessageDelayed(message, 300);
                    // Only a user who was logged in when the activity opened has the upload
                    // authority checked again.
                    if (specialUser != null) {
                        chechAuthority(specialUser.getUsername());
                    }
                    break;
                case uploadComment_fail:
                    closeLoading();
                    showToast(R.string.comment_fail);
                    break;
                // A delayed refresh requested in onCreate or after a successful save.
                case startCheckCommentData:
                    mListView.refresh();
                    break;
                case deleteCommentSuc:
                    closeLoading();
                    showToast(getResources().getString(R.string.deleteLiuyanSuc));
                    // arg1 holds the row position captured when that row was bound and later
                    // passed to delete.
                    commentAdapter.remove(msg.arg1);
                    break;
                case deleteCommentFail:
                    closeLoading();
                    showToast(getResources().getString(R.string.deleteLiuyanFail));
                    break;
            }
        }
    };

    /**
     * Binds AdComment rows and owns the delete and like actions of each row. getCount is what
     * checkData uses as the query skip value.
     */
    public class BoWenCommentAdapter extends ArrayAdapter<AdComment> {

        private LayoutInflater inflater;

        public BoWenCommentAdapter() {
            super();
            this.inflater = LayoutInflater.from(BoWenCommentActivity.this);
        }

        /**
         * Uses the position as the id, so ids change when rows are removed.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the ViewHolder kept in the view's tag, then rebinds every field, because a reused
         * row still shows the last comment's data.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            final AdComment adComment = commentAdapter.getItem(position);
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.post_content_item, parent, false);
                holder.userName = (TextView) convertView.findViewById(R.id.userName);
                holder.createdDate = (TextView) convertView.findViewById(R.id.createdDate);
                holder.likeCount = (TextView) convertView.findViewById(R.id.likeCount);
                holder.tv_content = (TextView) convertView.findViewById(R.id.pc_tv_content);
                holder.delete = (TextView) convertView.findViewById(R.id.delete);
                holder.confessionLayout = (LinearLayout) convertView.findViewById(R.id.confessionLayout);
                holder.userHeader = (CircleImageView) convertView.findViewById(R.id.userHeader);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The author object is here because the query includes specialUser. With no author,
            // the row shows an anonymous name, the default header and no delete button.
            SpecialUser specialUser = adComment.getSpecialUser();
            if (specialUser != null) {
                String nick = specialUser.getNick();
                // With an empty nick, the name comes from EaseUserUtils.getUserShotName of the
                // username.
                if (TextUtils.isEmpty(nick)) {
                    holder.userName.setText(EaseUserUtils.getUserShotName(specialUser.getUsername()));
                } else {
                    holder.userName.setText(nick);
                }
                if (!TextUtils.isEmpty(specialUser.getHeadIconUrl())) {
                    Glide.with(BoWenCommentActivity.this).load(specialUser.getHeadIconUrl()).placeholder(R.drawable.user_default_header).error(R.drawable.user_default_header).into(holder.userHeader);
                } else {
                    // Clearing Glide first stops an earlier load for a reused row from replacing
                    // the default header.
                    Glide.clear(holder.userHeader);
                    holder.userHeader.setImageResource(R.drawable.user_default_header);
                }
                // Delete is shown only when the logged-in user's username equals the author's
                // username.
                if (BoWenCommentActivity.this.specialUser != null && BoWenCommentActivity.this.specialUser.getUsername().equals(specialUser.getUsername())) {
                    holder.delete.setVisibility(View.VISIBLE);
                } else {
                    holder.delete.setVisibility(View.GONE);
                }
            } else {
                holder.delete.setVisibility(View.GONE);
                holder.userName.setText(getResources().getString(R.string.niming));
                Glide.clear(holder.userHeader);
                holder.userHeader.setImageResource(R.drawable.user_default_header);
            }
            // A comment with no creation time gets the current time from Utils.formatTime.
            if (TextUtils.isEmpty(adComment.getCreatedAt())) {
                holder.createdDate.setText(Utils.formatTime());
            } else {
                holder.createdDate.setText(adComment.getCreatedAt());
            }
            // A null like count is shown as 0, so the like click can always parse the text as a
            // number.
            if (adComment.getLikeCount() == null) {
                holder.likeCount.setText(String.valueOf(0));
            } else {
                holder.likeCount.setText(String.valueOf(adComment.getLikeCount()));
            }
            final ViewHolder finalHolder = holder;
            holder.tv_content.setText(adComment.getCommentContent());
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delete(position, adComment);
                }
            });
            // A like is counted once per comment through FApplication.confessionLike, a shared set
            // of object ids that outlives this screen.
            holder.confessionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (FApplication.confessionLike.contains(adComment.getObjectId())) {
                        showToast(getResources().getString(R.string.no_repeat_operation));
                    } else {
                        finalHolder.confessionLayout.startAnimation(animation);
                        // The shown count is read back from the TextView and raised by one before
                        // the server answers. For example, "3" becomes "4" at once.
                        finalHolder.likeCount.setText(String.valueOf(Integer.valueOf(finalHolder.likeCount.getText().toString()) + 1));
                        FApplication.confessionLike.add(adComment.getObjectId());
                        uploadLikeCount(adComment.getObjectId());
                    }
                }
            });
            return convertView;
        }

        /**
         * Asks for confirmation, then deletes the server object by id only. The handler removes
         * the row at the given position on success. A null comment does nothing.
         */
        public void delete(final int position, final AdComment adComment) {
            if (adComment == null) {
                return;
            }
            // The negative button is the confirm action and the positive button is cancel. The
            // dialog cannot be closed by a tap outside it.
            mMaterialDialog.setTitle("删除提示").setMessage("确定删除当前留言？").setCanceledOnTouchOutside(false)
                    .setNegativeButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mMaterialDialog.dismiss();
                            showLoading(getResources().getString(R.string.deleteLiuyanIng));
                            AdComment toDelete = new AdComment();
                            toDelete.setObjectId(adComment.getObjectId());
                            // A new object that carries only the id is enough for the delete. The
                            // result goes back through mHandler.
                            toDelete.delete(new UpdateListener() {
                                @Override
                                public void done(BmobException e) {
                                    if (e == null) {
                                        Message message = mHandler.obtainMessage(deleteCommentSuc);
                                        message.arg1 = position;
                                        mHandler.sendMessage(message);
                                    } else {
                                        Message message = mHandler.obtainMessage(deleteCommentFail);
                                        mHandler.sendMessage(message);
                                    }
                                }
                            });
                        }
                    }).setPositiveButton(getResources().getString(R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mMaterialDialog.dismiss();
                }
            }).show();
        }

        /**
         * Raises likeCount by one on the server without reading it first.
         */
        public void uploadLikeCount(final String objectId) {
            AdComment comment = new AdComment();
            // The increment is applied on the server, so two users liking at the same time both
            // count.
            comment.increment("likeCount", 1);
            comment.update(objectId, new UpdateListener() {

                @Override
                public void done(BmobException e) {
                    if (e != null) {
                        // Not stored: the like is undone, so the row shows the stored count again.
                        FApplication.confessionLike.remove(objectId);
                        notifyDataSetChanged();
                    }
                }
            });
        }

        /**
         * Holds the row's child views so that getView calls findViewById only once per row.
         */
        private final class ViewHolder {
            public TextView userName;
            public TextView createdDate;
            public TextView likeCount;
            public TextView tv_content;
            public TextView delete;
            public LinearLayout confessionLayout;
            public CircleImageView userHeader;
        }
    }
}
