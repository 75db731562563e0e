/*
 * Shows the signed-in user's own comments in a pull-to-refresh list, twenty per Bmob query with
 * the newest first, and lets a comment be deleted or its post opened. Loading follows the same
 * path as the posts tab. lazyLoad posts a delayed start message, and mHandler asks the list to
 * refresh. checkData queries with a skip equal to the rows shown, and parse drops comments already
 * shown into the shared list and fetchedCount fields. A state message back to mHandler then fills
 * the adapter and stops the indicators. Deleting a comment also lowers the comment count on its
 * post.
 */
package com.mirilio.fj.answer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.UpdateListener;
import cn.smssdk.gui.LoginActivity;

import com.mirilio.fj.R;
import com.mirilio.fj.adapter.MyCommentListAdapter;
import com.mirilio.fj.db.entry.AnswerComment;
import com.mirilio.fj.db.entry.AnswerCommunity;
import com.mirilio.fj.user.SpecialUser;
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.widget.LazyFragment;
import com.mirilio.fj.widget.MaterialDialog;
import com.mirilio.fj.widget.pullrefresh.XListView;

import java.util.ArrayList;
import java.util.List;

public class MyCommentFragment extends LazyFragment implements AdapterView.OnItemClickListener, XListView.IXListViewListener,
        MyCommentListAdapter.OnclickListen {
    /**
     * Key for the position argument that newInstance stores.
     */
    private static final String ARG_POSITION = "position";

    public Context mContext;

    public View mMainView;

    private XListView mListView;

    /**
     * Serves both as the query page size and as the what code of the delayed start message.
     */
    private final int startCheckData = 20;

    private MyCommentListAdapter commentListAdapter;

    private MaterialDialog mMaterialDialog;

    /**
     * Holds the latest page minus comments already shown; parse replaces it and mHandler appends
     * it.
     */
    private ArrayList<AnswerComment> list;

    /** Rows the last page fetched, before duplicates were dropped. */
    private int fetchedCount;

    /**
     * Keeps lazyLoad from running until onCreateView has built mListView.
     */
    private boolean isPrepared;

    /**
     * Bound to the looper of the thread that created the fragment; results from the Bmob callbacks
     * reach the views through it. Message what 20 starts a load if a user is signed in, and what 1
     * carries a state in arg1: 4 new rows, 3 nothing more, 2 a failure.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case startCheckData:
                    if (SpecialUser.getCurrentUser(SpecialUser.class) != null) {
                        mListView.refresh();
                    } else {
                        showLogin();
                    }
                    break;
                case 1:
                    if (msg.arg1 == 4) {
                        // Load-more stays on when the server returned a full page of 20, even if
                        // de-duplication left fewer new rows.
                        if (list != null && fetchedCount >= 20) {
                            mListView.setPullLoadEnable(true);
                        } else {
                            mListView.setPullLoadEnable(false);
                        }
                        mListView.requestLayout();
                        commentListAdapter.addAll(list);
                    } else if (msg.arg1 == 3) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "暂时没有更多数据!", Toast.LENGTH_LONG).show();
                        }

                        mListView.setPullLoadEnable(false);
                    } else if (msg.arg1 == 2) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "请求数据失败!", Toast.LENGTH_LONG).show();
                        }
                    }
                    // Every state ends here so both pull indicators stop.
                    onLoad();

                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Stores the position in the arguments bundle, which the system keeps when it re-creates the
     * fragment.
     */
    public static MyCommentFragment newInstance(int position) {
        MyCommentFragment f = new MyCommentFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the application context, which lives as long as the app rather than the activity.
        mContext = getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.pager_tabstrip_answer_item, container, false);

        mListView = (XListView) mMainView.findViewById(R.id.activity_mylist_listview);
        commentListAdapter = new MyCommentListAdapter(getActivity(),
                MyCommentFragment.this);
        mListView.setAdapter(commentListAdapter);
        mListView.setPullRefreshEnable(true);
        mListView.setPullLoadEnable(false);
        mListView.setXListViewListener(this);
        mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mListView.setOnItemClickListener(this);

        // Must be true before lazyLoad is called, or it returns early.
        isPrepared = true;
        lazyLoad();
        return mMainView;
    }

    // 刷新
    @Override
    public void onRefresh() {
        if (Utils.isNetConnected(getActivity())) {
            // With the adapter emptied, the next query skips zero rows and reloads the first page.
            if (list != null) {
                list.clear();
                commentListAdapter.clear();
                commentListAdapter.notifyDataSetChanged();
            }
            mListView.setPullLoadEnable(false);
            // Unlike the posts tab, the login is checked here as well as in checkData.
            if (SpecialUser.getCurrentUser(SpecialUser.class) != null) {
                checkData(-1);
            } else {
                showLogin();
                // Stops the indicator the pull started, since no query follows.
                onLoad();
            }
        } else {
            onLoad();
            Toast.makeText(getActivity(), R.string.Network_error, Toast.LENGTH_LONG)
                    .show();
        }
    }

    // 加载更多
    @Override
    public void onLoadMore() {
        if (Utils.isNetConnected(getActivity())) {
            if (SpecialUser.getCurrentUser(SpecialUser.class) != null) {
                // Appends the next page, because the skip is the adapter count.
                checkData(-2);

            } else {
                showLogin();
                onLoad();
            }

        } else {
            onLoad();
            Toast.makeText(getActivity(), R.string.Network_error, Toast.LENGTH_LONG)
                    .show();
        }

    }

    /**
     * The negative button shows the confirm label and opens LoginActivity; the positive button
     * shows cancel and only closes the dialog. Each call replaces mMaterialDialog.
     */
    private void showLogin() {
        mMaterialDialog = new MaterialDialog(getActivity());
        mMaterialDialog.setTitle("提示").setMessage("请先登陆!")
                .setCanceledOnTouchOutside(true)
                .setNegativeButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mMaterialDialog.dismiss();
                        Intent intent = new Intent();
                        intent.setClass(getActivity(),LoginActivity.class);
                        intent.putExtra("fromSet",true);
                        intent.putExtra("isHidenSkip",true);
                        startActivity(intent);
                        enterActivityAnim();
                    }
                }).setPositiveButton(getResources().getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMaterialDialog.dismiss();
            }
        }).show();
    }

    private void onLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
    }

    @Override
    protected void lazyLoad() {
        // isVisible and isFirstLoadData belong to LazyFragment; once this sets the flag, later
        // calls return early unless it is cleared elsewhere.
        if (!isPrepared || !isVisible || isFirstLoadData) {
            return;
        }

        isFirstLoadData = true;

        Message message = mHandler.obtainMessage(startCheckData);
        // The login check and the refresh run 300 ms later in mHandler.
        mHandler.sendMessageDelayed(message, 300);

    }

    @Override
    public void onClickListen(final AnswerComment answerComment) {
        if (answerComment != null) {
            mMaterialDialog = new MaterialDialog(getActivity());
            mMaterialDialog.setTitle("提示").setMessage("确定删除吗?")
                    .setCanceledOnTouchOutside(true)
                    .setNegativeButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mMaterialDialog.dismiss();

                            answerComment.delete(new UpdateListener() {
                                @Override
                                public void done(BmobException e) {
                                    if (e == null) {
                                        // The count is lowered only after the comment delete
                                        // succeeds. That update runs on its own; a failure shows
                                        // a toast.
                                        uploadPinglunCount(answerComment.getPostId().getObjectId());
                                        // The row leaves the adapter only after the server
                                        // confirms the delete.
                                        commentListAdapter.remove(answerComment);
                                        Toast.makeText(getActivity(), "删除成功!", Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(getActivity(), "删除失败!", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });

                        }

                    }).setPositiveButton(getResources().getString(R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMaterialDialog.dismiss();
                }
            }).show();
        }

    }

    /**
     * Lowers the post's commentCount by one, using a Bmob increment of -1 sent as an update on the
     * given objectId. The new AnswerCommunity carries only that change. Example: a post at 5
     * comments is at 4 after success. An error only shows a toast, and the comment stays deleted.
     */
    public void uploadPinglunCount(String postObjectId) {
        AnswerCommunity answerCommunity = new AnswerCommunity();
        answerCommunity.increment("commentCount", -1);
        answerCommunity.update(postObjectId, new UpdateListener() {
            @Override
            public void done(BmobException e) {
                // getActivity() is checked because the callback can arrive after the fragment has
                // left its activity.
                if (e != null && getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.connect_failuer_toast, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Adapter index is list position minus one. Position 0 gives -1, the header, which does
        // nothing.
        position = position - 1;
        if (position < 0) {
            return;
        } else if (!Utils.isNetConnected(getActivity())) {
            Toast.makeText(getActivity(), R.string.connect_failuer_toast, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent();
            intent.setClass(getActivity(), AnswerDetailActivity.class);
            // Opens the post this comment belongs to; postId holds the full post because checkData
            // includes it along with its author.
            intent.putExtra("answerCommunity", commentListAdapter.getItem(position).getPostId());
            startActivity(intent);
            enterActivityAnim();
        }
    }

    /**
     * Offline, this reports state 2 itself, so the user sees the network toast and then the
     * failure toast. With a signed-in user it queries that user's comments and skips as many as
     * the adapter holds: with 20 shown, load-more asks for the 21st to the 40th.
     */
    private void checkData(final int direction) {

        if (!Utils.isNetConnected(getActivity())) {
            Toast.makeText(getActivity(), R.string.Network_error, Toast.LENGTH_LONG).show();
            sendCheckDataMessage(2);
        } else if (SpecialUser.getCurrentUser(SpecialUser.class) != null) {
            BmobQuery<AnswerComment> bmobQuery = new BmobQuery<>();
            bmobQuery.setLimit(startCheckData);
            // Newest comments first.
            bmobQuery.order("-createdAt");
            bmobQuery.addWhereEqualTo("author", SpecialUser.getCurrentUser(SpecialUser.class));
            // Includes the author, the commented post and that post's author, so the detail screen
            // gets the post without another query.
            bmobQuery.include("author,postId,postId.author");
            bmobQuery.setSkip(commentListAdapter.getCount());
            bmobQuery.findObjects(new FindListener<AnswerComment>() {
                @Override
                public void done(List<AnswerComment> list, BmobException e) {
                    if (e == null) {
                        // Direction -1 makes parse empty the adapter before the comparison, and -2
                        // appends.
                        parse(list, direction);
                    } else {
                        sendCheckDataMessage(2);
                    }
                }
            });
        } else {
            showLogin();
            onLoad();
        }
    }

    /**
     * Null counts as a failure and empty as no more data. On refresh the adapter is cleared first.
     * Each comment is then kept only if its objectId is not in the adapter, while fetchedCount
     * keeps the full page size. Comments inside one page are not compared with each other.
     */
    private void parse(List<AnswerComment> answers, int direction) {
        if (answers != null) {
            if (answers.size() == 0) {
                sendCheckDataMessage(3);
            } else {
                if (direction == -1) {
                    commentListAdapter.clear();
                }
                list = new ArrayList<AnswerComment>();
                fetchedCount = answers.size();
                for (AnswerComment answerComment : answers) {

                    List<AnswerComment> shownItems = commentListAdapter.getmItems();
                    if (shownItems != null && shownItems.size() > 0) {
                        // 判断是否存在，若不存在，则添加
                        boolean isAdd = true;
                        for (int i = 0; i < shownItems.size(); i++) {
                            if (shownItems.get(i).getObjectId().equals(answerComment.getObjectId())) {
                                isAdd = false;
                                break;
                            }
                        }
                        if (isAdd) {
                            list.add(answerComment);
                        }
                    } else {
                        list.add(answerComment);
                    }

                }
                // list and fetchedCount are set before posting, because mHandler reads them when
                // the message runs.
                sendCheckDataMessage(4);
            }
        } else {
            sendCheckDataMessage(2);
        }
    }

    /**
     * Always sends what 1 with the state code in arg1.
     */
    private void sendCheckDataMessage(int state) {
        Message message = mHandler.obtainMessage(1);
        message.arg1 = state;
        mHandler.sendMessage(message);
    }

    /**
     * Slide-in-from-right transition for the screen just started.
     */
    public void enterActivityAnim() {
        getActivity().overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
                R.anim.umeng_fb_slide_out_from_left);
    }

    /**
     * The reverse slide, coming in from the left.
     */
    public void exitActivityAnim() {
        getActivity().overridePendingTransition(R.anim.umeng_fb_slide_in_from_left,
                R.anim.umeng_fb_slide_out_from_right);
    }
}
