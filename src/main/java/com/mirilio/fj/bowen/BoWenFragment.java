/*
 * Shows one tab of a paged article list fetched from Bmob, where the tab index given to
 * newInstance picks the query filter and sort order. A pull-to-refresh or load-more gesture calls
 * checkData, which runs the query on a worker thread. The reply goes through parse, which filters
 * it and removes duplicates into the list field, then posts a state code to mHandler. The handler
 * updates the adapter and the load-more switch, then stops the list's indicators. The first load
 * waits until the views exist and the fragment is visible; item clicks open a web page and report
 * to the host activity.
 */
package com.mirilio.fj.bowen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

import com.mirilio.fj.R;
import com.mirilio.fj.adapter.BoWenListAdapter;
import com.mirilio.fj.db.entry.AdEntry;
import com.mirilio.fj.push.WebviewActivity;
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.widget.LazyFragment;
import com.mirilio.fj.widget.pullrefresh.XListView;

import java.util.ArrayList;
import java.util.List;

public class BoWenFragment extends LazyFragment implements AdapterView.OnItemClickListener, BoWenListAdapter.BoWenImageViewClick, XListView.IXListViewListener {

    private static final String ARG_POSITION = "position";

    private int position;
    public Context mContext;//应用程序上下文
    public View mMainView;
    private XListView mListView;
    private BoWenListAdapter boWenListAdapter;
    /**
     * Message code that starts the first load; it only has to differ from the code 1 used for
     * query results.
     */
    private final int startCheckData = 20;
    /**
     * Rows from the latest query that passed parse's filters; each query replaces the list rather
     * than appending, and the state-4 message hands it to the adapter.
     */
    private ArrayList<AdEntry> list;
    // Rows the server has returned since the last refresh, before parse drops any.
    private int fetched;
    /**
     * Set once the list view exists, so lazyLoad never reaches mListView before onCreateView has
     * built it.
     */
    private boolean isPrepared;
    private OnImageViewClickListener onImageViewClickListener;

    /**
     * A Handler made with no looper binds to the looper of the thread that creates the fragment,
     * so messages posted from the query thread are handled there. Code 1 carries a result state in
     * arg1 (4 rows, 3 none, 2 failure); startCheckData begins the first load.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Example: a first page of 20 gives fetched 20, and 20 % 20 = 0 keeps
                    // load-more on; a next page of 7 makes it 27, 27 % 20 = 7, and load-more turns
                    // off.
                    if (msg.arg1 == 4) {
                        // The query limit is 20 and every page but the last is full, so a total of
                        // whole pages (counted before parse drops any) keeps load-more on.
                        if (fetched % 20 == 0) {
                            mListView.setPullLoadEnable(true);
                        } else {
                            mListView.setPullLoadEnable(false);
                        }
                        mListView.requestLayout();
                        boWenListAdapter.addAll(list);
                    } else if (msg.arg1 == 3) {
                        // The fragment may be detached by the time the reply arrives, so the toast
                        // needs a live activity.
                        if(getActivity() != null){
                            Toast.makeText(getActivity(), "暂时没有更多数据!", Toast.LENGTH_LONG).show();
                        }
                        mListView.setPullLoadEnable(false);
                    } else if (msg.arg1 == 2) {
                        if(getActivity() != null){
                            Toast.makeText(getActivity(), "请求数据失败!", Toast.LENGTH_LONG).show();
                        }
                    }
                    // Runs for every result state, so neither indicator is left spinning after a
                    // reply.
                    onLoad();
                    break;
                case startCheckData:
                    // Asks the list view to start a refresh.
                    mListView.refresh();
                    break;
            }
        }
    };

    public interface OnImageViewClickListener {
        public void onImageViewClick(String typeString, AdEntry adEntry);
    }

    /**
     * Only the position goes into the arguments; onCreate reads it back to choose the query.
     */
    public static BoWenFragment newInstance(int position, String content) {
        BoWenFragment fragment = new BoWenFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_POSITION, position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        position = getArguments().getInt(ARG_POSITION);
        mContext = getActivity().getApplicationContext();
        // The host activity must implement OnImageViewClickListener; the cast fails here, with a
        // message naming the activity, rather than later on a click.
        try {
            onImageViewClickListener = (OnImageViewClickListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement OnImageViewClickListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.pager_tabstrip_bowen_item, container, false);
        mListView = (XListView) mMainView.findViewById(R.id.activity_mylist_listview);
        boWenListAdapter = new BoWenListAdapter(getActivity(), this);
        mListView.setAdapter(boWenListAdapter);
        mListView.setPullRefreshEnable(true);
        // Load-more stays off until a full page of 20 has arrived.
        mListView.setPullLoadEnable(false);
        mListView.setXListViewListener(this);
        mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mListView.setOnItemClickListener(this);
        // Marks the views ready, then tries the first load at once in case the fragment is already
        // visible.
        isPrepared = true;
        lazyLoad();
        return mMainView;
    }

    @Override
    public void onRefresh() {
        if (Utils.isNetConnected(getActivity())) {
            // Resetting the fetched count makes setSkip in checkData start again from the
            // first page.
            fetched = 0;
            // list is null until the first successful parse, so before that there is nothing to
            // clear.
            if (list != null) {
                list.clear();
                boWenListAdapter.clear();
                boWenListAdapter.notifyDataSetChanged();
            }
            // Load-more stays off during the refresh, and only a full page turns it back on.
            mListView.setPullLoadEnable(false);
            // -1 makes parse empty the adapter before adding the new first page.
            checkData(-1);
        } else {
            onLoad();
            if(getActivity() != null)
            Toast.makeText(getActivity(), R.string.Network_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onLoadMore() {
        if (Utils.isNetConnected(getActivity())) {
            // -2 keeps the current rows; parse appends after skipping the rows already fetched.
            checkData(-2);
        } else {
            onLoad();
            Toast.makeText(getActivity(), R.string.Network_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stops both indicators whichever gesture started the request.
     */
    private void onLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
    }

    @Override
    protected void lazyLoad() {
        // The first load runs once: it needs the views built, the fragment visible and no earlier
        // start; isVisible and isFirstLoadData come from LazyFragment.
        if (!isPrepared || !isVisible || isFirstLoadData) {
            return;
        }
        isFirstLoadData = true;
        Message message = mHandler.obtainMessage(startCheckData);
        // Rather than querying here, this posts startCheckData after 300 ms, and the handler then
        // asks the list to refresh.
        mHandler.sendMessageDelayed(message, 300);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // pos is one ahead of the adapter index, so pos 0 (the header) becomes -1 and does nothing.
        int position = pos - 1;
        if (Utils.isNetConnected(getActivity()) && position >= 0) {
            Intent intent = new Intent();
            AdEntry adEntry = boWenListAdapter.getItem(position);
            // Only entries with a click URL open anything; parse already drops entries that lack
            // one.
            if (!TextUtils.isEmpty(adEntry.adClickUrl)) {
                intent.setClass(getActivity(), WebviewActivity.class);
                intent.putExtra("url", adEntry.adClickUrl);
                intent.putExtra("title", adEntry.adTitle);
                intent.putExtra("isComeFromConfession", true);
                intent.putExtra("isReward", adEntry.isReward);
                intent.putExtra("adEntry", adEntry);
                startActivity(intent);
                // The slide transition is applied right after startActivity, and the click is then
                // reported to the host as "clickDetail".
                enterActivityAnim();
                onImageViewClick("clickDetail", adEntry);
            }
        } else if (position >= 0) {
            Toast.makeText(getActivity(), R.string.connect_failuer_toast, Toast.LENGTH_LONG).show();
        }
    }

    private void checkData(final int direction/*-1:刷新,应该清楚数据  -2:加载更过 不用清除数据*/) {
        // Offline still posts state 2, so the handler stops the indicators.
        if (!Utils.isNetConnected(getActivity())) {
            Toast.makeText(getActivity(), R.string.Network_error, Toast.LENGTH_LONG).show();
            sendCheckDataMessage(2);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BmobQuery<AdEntry> bmobQuery = new BmobQuery<AdEntry>();
                    // Paging is 20 rows with skip equal to the rows fetched. For example, after 40
                    // the next request skips 40.
                    bmobQuery.setLimit(20);
                    bmobQuery.addWhereEqualTo("isShow", "2");
                    // Tab 0 sorts by isTop before createdAt, both descending; tabs 1 and 2 sort
                    // only by createdAt descending; any other position queries with no articleType
                    // filter and no order.
                    if(position == 0){
                        bmobQuery.addWhereEqualTo("articleType", "1");
                        bmobQuery.order("-isTop,-createdAt");
                    }else if(position == 1){
                        bmobQuery.addWhereEqualTo("articleType", "2");
                        bmobQuery.order("-createdAt");
                    }else if(position == 2){
                        bmobQuery.addWhereEqualTo("articleType", "3");
                        bmobQuery.order("-createdAt");
                    }
                    // Skip uses the raw row count rather than the filtered one, so rows that parse
                    // dropped are not fetched again.
                    bmobQuery.setSkip(fetched);
                    bmobQuery.findObjects(new FindListener<AdEntry>() {
                        @Override
                        public void done(List<AdEntry> list, BmobException e) {
                            // Any Bmob error becomes state 2, the same state used when offline.
                            if(e == null){
                                parse(list, direction);
                            }else{
                                sendCheckDataMessage(2);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Turns one reply into list: null means failure (2), an empty page means the end (3), and
     * otherwise rows are filtered and state 4 is posted.
     */
    private void parse(List<AdEntry> entries, int direction) {
        if (entries != null) {
            if (entries.size() == 0) {
                sendCheckDataMessage(3);
            } else {
                if (direction == -1) {
                    // On refresh the adapter is emptied here, so the duplicate check below finds
                    // none of the earlier rows.
                    boWenListAdapter.clear();
                }
                // Counted before filtering, so the next skip matches the server's offset.
                fetched += entries.size();
                list = new ArrayList<AdEntry>();
                for (AdEntry adEntry : entries) {
                    // Rows without a click URL or a title are dropped.
                    if (!TextUtils.isEmpty(adEntry.adClickUrl) && !TextUtils.isEmpty(adEntry.adTitle)) {
                        List<AdEntry> mList = boWenListAdapter.getmItems();
                        if (mList != null && mList.size() > 0) {
                            boolean isAdd = true;
                            for (int i = 0; i < mList.size(); i++) {
                                // Skips an entry whose objectId the adapter already shows; for
                                // each entry the scan is linear in the adapter's size.
                                if (mList.get(i).getObjectId().equals(adEntry.getObjectId())) {
                                    isAdd = false;
                                    break;
                                }
                            }
                            if (isAdd) {
                                list.add(adEntry);
                            }
                        } else {
                            list.add(adEntry);
                        }
                    }
                }
                // Sent even if every entry was filtered out; the handler then adds an empty list
                // and keeps load-more only after a full page.
                sendCheckDataMessage(4);
            }
        } else {
            sendCheckDataMessage(2);
        }
    }

    private void sendCheckDataMessage(int state) {
        // Every query outcome goes through code 1 with its state in arg1, so the view work runs on
        // the handler's thread.
        Message message = mHandler.obtainMessage(1);
        message.arg1 = state;
        mHandler.sendMessage(message);
    }

    public void enterActivityAnim() {
        // Slides the new screen in from the right and the current one out to the left.
        getActivity().overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
    }

    public void exitActivityAnim() {
        // The reverse of enterActivityAnim: in from the left, out to the right.
        getActivity().overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
    }

    @Override
    public void onImageViewClick(String typeString, AdEntry adEntry) {
        // Forwards to the host activity cast in onCreate; onItemClick also calls this, with
        // "clickDetail".
        onImageViewClickListener.onImageViewClick(typeString, adEntry);
    }
}
