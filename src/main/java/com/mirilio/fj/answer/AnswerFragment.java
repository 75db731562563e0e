/*
 * Shows a pull-to-refresh list of AnswerCommunity posts, fetched from Bmob in pages of 20 where
 * isShow is true, with pinned posts first and then the newest. onCreateView calls lazyLoad, which
 * posts a delayed message that asks the list view to refresh. onRefresh calls checkData(-1) and
 * onLoadMore calls checkData(-2). The query callback hands rows to parse, which drops any objectId
 * already shown and posts a status message. mHandler reads that status, appends the new rows,
 * turns load-more on or off and stops both indicators. The host activity must implement
 * OnItemClickListener, because item clicks and adapter menu clicks are forwarded to it.
 */
package com.mirilio.fj.answer;

import android.annotation.SuppressLint;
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
import cn.smssdk.gui.LoginActivity;

import com.mirilio.fj.R;
import com.mirilio.fj.adapter.AnswerListAdapter;
import com.mirilio.fj.db.entry.AnswerCommunity;
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.widget.LazyFragment;
import com.mirilio.fj.widget.MaterialDialog;
import com.mirilio.fj.widget.pullrefresh.XListView;

import java.util.ArrayList;
import java.util.List;

public class AnswerFragment extends LazyFragment implements AdapterView.OnItemClickListener, AnswerListAdapter.AnswerMenuClick, XListView.IXListViewListener {


    /**
     * Bundle key that newInstance writes and onCreate reads back.
     */
    private static final String ARG_POSITION = "position";

    private int position;
    public View mMainView;
    public Context mContext;
    private XListView mListView;
    /**
     * Rows from the latest page whose objectId was not already in the adapter; parse replaces it
     * each time and the handler appends it.
     */
    private ArrayList<AnswerCommunity> list;
    private int fetchedCount;                                                   // rows the last page fetched, before duplicates were dropped
    private MaterialDialog mMaterialDialog;
    private boolean isPrepared;                                                 // 标志位，标志已经初始化完成
    private AnswerListAdapter answerListAdapter;
    /**
     * Taken from the host activity in onCreate; onImageViewClick calls it without a null check.
     */
    private OnItemClickListener onImageViewClickListener;//分享回调接口
    /**
     * Message code for the first delayed load, kept apart from status messages, which use code 1.
     */
    private final int startCheckData = 20;

    /**
     * Stores the position in the arguments Bundle, so it is still there when the fragment is
     * recreated.
     */
    public static AnswerFragment newInstance(int position) {
        AnswerFragment fragment = new AnswerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_POSITION, position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment came from newInstance; otherwise getArguments returns null and this
        // throws.
        position = getArguments().getInt(ARG_POSITION);
        mContext = getActivity().getApplicationContext();

        // 初始化点击监听器
        try {
            // A host that does not implement OnItemClickListener fails here with a
            // ClassCastException that names the activity.
            onImageViewClickListener = (OnItemClickListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement OnImageViewClickListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.pager_tabstrip_answer_item, container, false);
        mListView = (XListView) mMainView.findViewById(R.id.activity_mylist_listview);
        answerListAdapter = new AnswerListAdapter(getActivity(), this);
        mListView.setAdapter(answerListAdapter);
        mListView.setPullRefreshEnable(true);
        // Load-more stays off until a full page of 20 items arrives.
        mListView.setPullLoadEnable(false);
        mListView.setXListViewListener(this);
        mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mListView.setOnItemClickListener(this);
        // Must be set before lazyLoad, whose guard returns early while the view is not ready.
        isPrepared = true;
        lazyLoad();
        return mMainView;
    }

    @Override
    public void onRefresh() {
        // Clearing the adapter makes its count 0, so the setSkip in checkData restarts from the
        // first row.
        if (Utils.isNetConnected(getActivity())) {
            if (list != null) {
                list.clear();
                answerListAdapter.clear();
                answerListAdapter.notifyDataSetChanged();
            }
            // Load-more stays off until the handler sees that this refresh fetched a full page.
            mListView.setPullLoadEnable(false);
            checkData(-1);
        } else {
            onLoad();
            Toast.makeText(getActivity(), R.string.Network_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onLoadMore() {
        if (Utils.isNetConnected(getActivity())) {
            // Keeps the current rows; the skip equals how many are shown, so with 20 shown the
            // query starts at row 21.
            checkData(-2);
        } else {
            onLoad();
            Toast.makeText(getActivity(), R.string.Network_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stops both indicators; it runs after every status message and whenever the device is
     * offline.
     */
    private void onLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
    }

    // 懒加载
    @Override
    protected void lazyLoad() {
        // Loads only once: isFirstLoadData stays true, so later changes in visibility do not fetch
        // again.
        if (!isPrepared || !isVisible || isFirstLoadData) {
            return;
        }

        isFirstLoadData = true;
        // Posted 300 ms later rather than called directly; the handler then asks mListView to
        // refresh.
        Message msg = mHandler.obtainMessage(startCheckData);
        mHandler.sendMessageDelayed(msg, 300);
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case startCheckData:
                    mListView.refresh();
                    break;
                // Status codes in arg1: 4 means new rows are in list, 3 means an empty page and 2
                // means failure.
                case 1:
                    if (msg.arg1 == 4) {
                        // 判断加载出来的数据数量
                        if (list != null && fetchedCount >= 20) {
                            // A full page of 20 keeps load-more on, even when a duplicate dropped
                            // from it leaves 19 new rows.
                            mListView.setPullLoadEnable(true);
                        } else {
                            mListView.setPullLoadEnable(false);
                        }
                        mListView.requestLayout();
                        // Appends only the rows that parse did not drop as duplicates.
                        answerListAdapter.addAll(list);
                    } else if (msg.arg1 == 3) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "暂时没有更多数据!", Toast.LENGTH_LONG).show();
                        }
                        // An empty page means the end of the data, so load-more is turned off.
                        mListView.setPullLoadEnable(false);
                    } else if (msg.arg1 == 2) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "请求数据失败!", Toast.LENGTH_LONG).show();
                        }
                    }

                    // Every status stops the refresh and load-more indicators, including a status
                    // code with no branch.
                    onLoad();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // This turns the list position into an adapter index. List position 0 gives -1 and does
        // nothing.
        position = position - 1;
        if (Utils.isNetConnected(getActivity()) && position >= 0) {
            // Reads the adapter item at the shifted index.
            AnswerCommunity answerCommunity = answerListAdapter.getItem(position);
            Intent intent = new Intent();
            intent.setClass(getActivity(), AnswerDetailActivity.class);
            intent.putExtra("answerCommunity", answerCommunity);
            startActivity(intent);
            enterActivityAnim();
            // Starts the detail screen, then reports the click to the host as "discuss".
            onImageViewClick("discuss", answerCommunity);
        } else if (position >= 0) {
            Toast.makeText(getActivity(), R.string.connect_failuer_toast, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * A direction of -1 (refresh) makes parse clear the adapter first; -2 (load more) keeps it.
     */
    private void checkData(final int direction) {
        if (!Utils.isNetConnected(getActivity())) {
            Toast.makeText(getActivity(), R.string.Network_error, Toast.LENGTH_LONG).show();
            // Sends the failure status so the handler still stops the indicators.
            sendCheckDataMessage(2);
            return;
        }
        BmobQuery<AnswerCommunity> bmobQuery = new BmobQuery<>();
        bmobQuery.setLimit(20);
        bmobQuery.addWhereEqualTo("isShow", true);
        //置顶优先，发布时间倒序
        bmobQuery.order("-isTop,-createdAt");
        bmobQuery.include("author");
        // Skips what is shown already: with 40 rows shown this fetches rows 41 to 60.
        bmobQuery.setSkip(answerListAdapter.getCount());
        bmobQuery.findObjects(new FindListener<AnswerCommunity>() {
            @Override
            public void done(List<AnswerCommunity> list, BmobException e) {
                // Bmob returns the result here; any exception becomes status 2.
                if (e == null) {
                    parse(list, direction);
                } else {
                    sendCheckDataMessage(2);
                }
            }
        });
    }

    /**
     * The negative button carries the confirm label and opens LoginActivity with two flags; the
     * positive button carries the cancel label and only dismisses.
     */
    private void showLogin() {
        mMaterialDialog = new MaterialDialog(getActivity());
        mMaterialDialog.setTitle("提示").setMessage("请先绑定手机号!").setCanceledOnTouchOutside(true).setNegativeButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMaterialDialog.dismiss();
                Intent intent = new Intent();
                intent.setClass(getActivity(), LoginActivity.class);
                intent.putExtra("fromSet", true);
                intent.putExtra("isHidenSkip", true);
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

    /**
     * A null result gives status 2 and an empty one gives status 3. Otherwise each row is checked
     * by objectId against every adapter item. Example: the adapter holds A and B and the page
     * brings A and C, so list becomes [C] and fetchedCount is 2.
     */
    private void parse(List<AnswerCommunity> answers, final int direction) {
        if (answers != null) {
            if (answers.size() == 0) {
                sendCheckDataMessage(3);
            } else {
                if (direction == -1) {
                    // On refresh the adapter is cleared before the duplicate check, so no fetched
                    // row counts as a duplicate.
                    answerListAdapter.clear();
                }
                list = new ArrayList<>();
                // Keeps the size before duplicates are dropped; the handler decides about
                // load-more from this number.
                fetchedCount = answers.size();
                for (AnswerCommunity answer : answers) {
                    List<AnswerCommunity> shownItems = answerListAdapter.getmItems();
                    if (shownItems != null && shownItems.size() > 0) {
                        boolean isAdd = true;
                        for (int i = 0; i < shownItems.size(); i++) {
                            if (shownItems.get(i).getObjectId().equals(answer.getObjectId())) {
                                isAdd = false;
                                break;
                            }
                        }
                        if (isAdd) {
                            list.add(answer);
                        }
                    } else {
                        list.add(answer);
                    }
                }
                sendCheckDataMessage(4);
            }
        } else {
            sendCheckDataMessage(2);
        }
    }

    /**
     * Posts through mHandler, so the UI work runs on the handler's thread and not in the query
     * callback.
     */
    private void sendCheckDataMessage(int status) {
        Message msg = mHandler.obtainMessage(1);
        msg.arg1 = status;
        mHandler.sendMessage(msg);
    }

    /**
     * activity进入退出动画效果
     */
    public void enterActivityAnim() {
        // Slides the new activity in from the right; exitActivityAnim mirrors it.
        getActivity().overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
    }

    public void exitActivityAnim() {
        getActivity().overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
    }

    /**
     * 点赞、评论
     *
     * @param answerCommunity
     */
    @Override
    public void onImageViewClick(String type, AnswerCommunity answerCommunity) {
        // Passes the action type and the item straight to the host activity.
        onImageViewClickListener.onItemClick(type, answerCommunity);
    }

    /**
     * 处理点赞、评论、分享
     */
    public interface OnItemClickListener {
        void onItemClick(String type, AnswerCommunity answerCommunity);
    }
}
