/*
 * Shows the signed-in user's own posts in a pull-to-refresh list, fetched from Bmob twenty at a
 * time, and lets each row be opened, deleted or passed to the host activity. Loading starts in
 * lazyLoad once the view exists and the page is visible, through a delayed handler message that
 * asks the list to refresh. checkData queries the server, parse filters the page into the shared
 * list and fetchedCount fields, and sendCheckDataMessage posts a state code back to mHandler. The
 * handler fills the adapter, switches load-more and stops the indicators.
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
import com.mirilio.fj.adapter.MyAnswerListAdapter;
import com.mirilio.fj.db.entry.AnswerCommunity;
import com.mirilio.fj.user.SpecialUser;
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.widget.LazyFragment;
import com.mirilio.fj.widget.MaterialDialog;
import com.mirilio.fj.widget.pullrefresh.XListView;

import java.util.ArrayList;
import java.util.List;

public class MyAnswerFragment extends LazyFragment implements AdapterView.OnItemClickListener ,MyAnswerListAdapter.AnswerMenuClick,
        XListView.IXListViewListener {
    /**
     * Key under which newInstance stores the tab position and onCreate reads it back.
     */
    private static final String ARG_POSITION = "position";

    private int position;

    public Context mContext;

    public View mMainView;

    private XListView mListView;

    /**
     * Serves both as the page size of each query and as the what code of the delayed start
     * message, so changing it changes both.
     */
    private final int startCheckData = 20;

    private MyAnswerListAdapter answerListAdapter;

    private MaterialDialog mMaterialDialog;

    /**
     * Holds only the rows of the latest page that were not already shown; parse replaces it and
     * the handler appends it to the adapter.
     */
    private ArrayList<AnswerCommunity> list;

    /** Rows the last page fetched, before duplicates were dropped. */
    private int fetchedCount;

    /**
     * Set once the list view is built; lazyLoad returns early before then, since the start message
     * needs mListView.
     */
    private boolean isPrepared;

    /**
     * The host activity, cast in onCreate; it receives every row action except delete.
     */
    private OnItemClickListener onImageViewClickListener;

    /**
     * Created with no looper argument, so it runs on the thread that built the fragment; results
     * from the Bmob callbacks reach the adapter and list view only through it. Message what 20
     * starts a load, and what 1 carries a state in arg1: 4 new rows, 3 an empty page, 2 a failure.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case startCheckData:
                    // Without a signed-in user no refresh starts and the login prompt appears
                    // instead.
                    if (SpecialUser.getCurrentUser(SpecialUser.class) != null) {
                        mListView.refresh();
                    } else {
                        showLogin();
                    }
                    break;
                case 1:
                    if (msg.arg1 == 4) {
                        // Load-more stays on when the server returned a full page of 20, even if
                        // duplicates left fewer new rows.
                        if (list != null && fetchedCount >= 20) {
                            mListView.setPullLoadEnable(true);
                        } else {
                            mListView.setPullLoadEnable(false);
                        }
                        mListView.requestLayout();
                        answerListAdapter.addAll(list);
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
                    // Every state, including an unknown one, ends here so both the refresh and
                    // load-more indicators stop.
                    onLoad();

                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Puts the position in the arguments bundle, which the system keeps when it re-creates the
     * fragment.
     */
    public static MyAnswerFragment newInstance(int position) {
        MyAnswerFragment f = new MyAnswerFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment created without newInstance has no arguments bundle, so this line depends on
        // newInstance being used.
        position = getArguments().getInt(ARG_POSITION);
        mContext = getActivity().getApplicationContext();
        try {
            // Fails at once with a clearer message when the host activity does not implement the
            // callback interface.
            onImageViewClickListener = (OnItemClickListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement OnImageViewClickListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.pager_tabstrip_answer_item, container, false);

        mListView = (XListView) mMainView.findViewById(R.id.activity_mylist_listview);
        answerListAdapter = new MyAnswerListAdapter(getActivity(),
                MyAnswerFragment.this);
        mListView.setAdapter(answerListAdapter);
        mListView.setPullRefreshEnable(true);
        mListView.setPullLoadEnable(false);
        mListView.setXListViewListener(this);
        mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mListView.setOnItemClickListener(this);

        // Must be set before lazyLoad runs, or it returns early.
        isPrepared = true;
        lazyLoad();
        return mMainView;
    }

    // 刷新
    @Override
    public void onRefresh() {
        // Offline, the indicator stops at once and no query runs.
        if (Utils.isNetConnected(getActivity())) {
            // When earlier data exists, emptying the adapter here makes checkData skip zero rows,
            // so the refresh starts again from the first page.
            if (list != null) {
                list.clear();
                answerListAdapter.clear();
                answerListAdapter.notifyDataSetChanged();
            }
            // Load-more stays off until a full page comes back.
            mListView.setPullLoadEnable(false);
            checkData(-1);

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
                // checkData skips as many rows as the adapter holds, so this fetches the next
                // page.
                checkData(-2);

            } else {
                showLogin();
                // The pull gesture started the indicator, so it is stopped even though no query
                // runs.
                onLoad();
            }

        } else {
            onLoad();
            Toast.makeText(getActivity(), R.string.Network_error, Toast.LENGTH_LONG)
                    .show();
        }

    }

    private void onLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
    }

    @Override
    protected void lazyLoad() {
        // isVisible and isFirstLoadData come from LazyFragment; once this sets the flag, later
        // calls return here unless it is cleared elsewhere.
        if (!isPrepared || !isVisible || isFirstLoadData) {
            return;
        }

        isFirstLoadData = true;

        Message message = mHandler.obtainMessage(startCheckData);
        // The login check and the refresh run 300 ms later in mHandler.
        mHandler.sendMessageDelayed(message, 300);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Adapter index is list position minus one; tapping position 3 opens adapter item 2.
        // Position 0 gives -1, the header, which does nothing.
        position = position - 1;
        if (position < 0) {
            return;
        } else if (!Utils.isNetConnected(getActivity())) {
            Toast.makeText(getActivity(), R.string.connect_failuer_toast, Toast.LENGTH_LONG).show();
        } else {
            AnswerCommunity answerCommunity = answerListAdapter.getItem(position);
            Intent intent = new Intent();
            intent.setClass(getActivity(), AnswerDetailActivity.class);
            intent.putExtra("answerCommunity",answerCommunity);
            startActivity(intent);
            enterActivityAnim();

            // Also tells the host activity, through onImageViewClick, with type "clickDetail".
            onImageViewClick("clickDetail", answerCommunity);
        }
    }

    /**
     * Direction -1 is a refresh that replaces the adapter contents, and -2 is a load-more that
     * appends. Either way the skip equals the adapter count: with 40 rows shown, the query asks
     * for rows 41 to 60.
     */
    private void checkData(final int direction) {
        if (SpecialUser.getCurrentUser(SpecialUser.class) != null) {
            BmobQuery<AnswerCommunity> bmobQuery = new BmobQuery<>();
            bmobQuery.setLimit(startCheckData);
            // Pinned posts come first, then the newest pin start time, then the latest update; a
            // leading minus sorts descending.
            bmobQuery.order("-isTop,-toTopStartTime,-updatedAt");
            bmobQuery.addWhereEqualTo("author", SpecialUser.getCurrentUser(SpecialUser.class));
            // Only the user's own posts with isShow set to true are listed.
            bmobQuery.addWhereEqualTo("isShow", true);
            // Fetches the full author object rather than only its pointer.
            bmobQuery.include("author");
            bmobQuery.setSkip(answerListAdapter.getCount());
            bmobQuery.findObjects(new FindListener<AnswerCommunity>() {
                @Override
                public void done(List<AnswerCommunity> list, BmobException e) {
                    if (e == null) {
                        parse(list,direction);
                    } else {
                        // Any query error becomes state 2, which shows a toast and stops the
                        // indicators.
                        sendCheckDataMessage(2);
                    }
                }
            });
        } else {
            showLogin();
            onLoad();
        }
    }

    private void showLogin() {
        // Each call builds a new dialog and replaces mMaterialDialog, which the button handlers
        // dismiss.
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

    /**
     * A null result counts as a failure and an empty one as the end of data. Otherwise each row is
     * kept only if its objectId is not among the adapter's current items. Rows are compared with
     * what is shown, not with each other, so a repeat inside one page stays. Example: 20 rows with
     * 3 already shown give a list of 17 and fetchedCount 20.
     */
    private void parse(List<AnswerCommunity> answers,int direction) {
        if (answers != null) {
            if (answers.size() == 0) {
                sendCheckDataMessage(3);
            } else {
                if (direction == -1){
                    // On refresh the adapter is emptied before the comparison, so no row of the
                    // first page is dropped as a duplicate.
                    answerListAdapter.clear();
                }
                list = new ArrayList<AnswerCommunity>();
                // Recorded before filtering so the handler can judge whether the server has more.
                fetchedCount = answers.size();
                for (AnswerCommunity answerCommunity : answers) {

                    List<AnswerCommunity> shownItems = answerListAdapter.getmItems();
                    if (shownItems != null && shownItems.size() > 0) {
                        // 判断是否存在，若不存在，则添加
                        boolean isAdd = true;
                        for (int i = 0; i < shownItems.size(); i++) {
                            if (shownItems.get(i).getObjectId().equals(answerCommunity.getObjectId())) {
                                isAdd = false;
                                break;
                            }
                        }
                        if (isAdd) {
                            list.add(answerCommunity);
                        }
                    } else {
                        list.add(answerCommunity);
                    }

                }
                // The handler reads list and fetchedCount when the message runs, so both are set
                // before posting.
                sendCheckDataMessage(4);
            }
        } else {
            sendCheckDataMessage(2);
        }
    }

    /**
     * Always uses what 1, with a state of 2, 3 or 4 as mHandler expects.
     */
    private void sendCheckDataMessage(int state) {
        Message message = mHandler.obtainMessage(1);
        message.arg1 = state;
        mHandler.sendMessage(message);
    }

    /**
     * Slide-in-from-right transition, applied right after startActivity so it affects the screen
     * just started.
     */
    public void enterActivityAnim() {
        getActivity().overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
                R.anim.umeng_fb_slide_out_from_left);
    }

    /**
     * The reverse slide, for leaving a screen.
     */
    public void exitActivityAnim() {
        getActivity().overridePendingTransition(R.anim.umeng_fb_slide_in_from_left,
                R.anim.umeng_fb_slide_out_from_right);
    }

    /**
     * Called by the adapter for row actions and by onItemClick.
     */
    @Override
    public void onImageViewClick(String type,final AnswerCommunity answerCommunity) {

        // Only deletion is confirmed and handled here; every other type goes straight to the host
        // activity.
        if ("delete".equals(type)){
            mMaterialDialog = new MaterialDialog(getActivity());
            mMaterialDialog.setTitle("提示").setMessage("确定删除吗?")
                    .setCanceledOnTouchOutside(true)
                    .setNegativeButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mMaterialDialog.dismiss();

                            // The row leaves the adapter only after the server confirms the
                            // delete, so a failed delete leaves the list unchanged.
                            answerCommunity.delete(new UpdateListener() {
                                @Override
                                public void done(BmobException e) {
                                    if (e == null){
                                        Toast.makeText(getActivity(),"删除成功!",Toast.LENGTH_LONG).show();
                                        answerListAdapter.remove(answerCommunity);
                                    } else {
                                        Toast.makeText(getActivity(),"删除失败!",Toast.LENGTH_LONG).show();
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
        } else {
            onImageViewClickListener.onMyItemClick(type,answerCommunity);
        }

    }

    /**
     * The host activity must implement this; onCreate enforces it.
     */
    public interface OnItemClickListener {
        void onMyItemClick(String type, AnswerCommunity answerCommunity);
    }
}
