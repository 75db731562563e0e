/*
 * Shows a pageable list of AllConfession records loaded with Bmob queries, in two modes: every
 * shown record, or only the current user's own records. Pull-to-refresh and load-more callbacks
 * start a query on a new thread. Its result goes through parse into the shared list field, and a
 * message to mHandler then appends that list to GoogleCardsAdapter on the UI side. The adapter
 * draws three row layouts and handles row taps: a like that also adds one to browseCount, and a
 * paid request to move an item to the top. Mode switches come from the PathView menu, from a
 * successful comment and from a successful move to the top. Each one clears the adapter, scrolls
 * up and reloads through the same handler messages.
 */
package com.mirilio.fj.confession;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.CountListener;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.UpdateListener;
import cn.smssdk.gui.LoginActivity;

import com.bumptech.glide.Glide;
import com.mirilio.fj.BaseActivity;
import com.mirilio.fj.FApplication;
import com.mirilio.fj.R;
import com.mirilio.fj.push.WebviewActivity;
import com.mirilio.fj.user.SpecialUser;
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.widget.PathView;
import com.mirilio.fj.widget.pullrefresh.XListView;
import com.nhaarman.listviewanimations.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class ConfessionListActivity extends BaseActivity implements AdapterView.OnItemClickListener, PathView.OnItemClickListener, View.OnClickListener, XListView.IXListViewListener {

    /**
     * Row view types returned by getItemViewType; they must stay in 0..2 because getViewTypeCount
     * reports 3.
     */
    private static final int type_item = 0;
    private static final int type_web = 1;
    private static final int type_item_pusha = 2;
    /**
     * Request code for CommentConfessionActivity; onActivityResult reacts only to this code
     * together with RESULT_OK.
     */
    private static final int requestComment = 1;
    /**
     * Limit on how many likes a user may give to records they own, checked against the shared
     * FApplication.jiachiCount in the like handler.
     */
    public static final int jiachiMaxCount = 5;
    /**
     * Handler message codes. Code 1 is used separately for query results, so these start at 2 and
     * must not reuse 1.
     */
    private static final int request_data = 2;
    private static final int smoothScrollToTop = 3;
    private static final int refreshAllconfessionCount = 4;
    /**
     * Threshold compared with Utils.getDiffDate of an item's toTopStartTime: 24 * 90 = 2160; at or
     * above it getView clears the item's top flag.
     */
    public static final int dateForDiff = 24 * 90;
    /**
     * Cost in gdCoin of a move to the top; showToTop needs gdCoin of at least this value, and
     * uploadToTop stores it as the item's toTopCoin.
     */
    public static final int toTopIncrease = 300;
    private TextView titleText;
    private ImageButton comment_confession;
    private XListView mListView;
    private GoogleCardsAdapter mGoogleCardsAdapter;
    /**
     * Latest parsed batch only, not the whole adapter content. parse replaces it and the result
     * handler appends it to the adapter.
     */
    private List<AllConfession> list;
    private RelativeLayout mainFrame;
    private String categoryName;
    private Animation animation;
    /**
     * True shows every record with isShow "1"; false shows only the current user's records. The
     * mode decides which query onRefresh runs and how getView draws the labels.
     */
    private boolean isAllConfession = true;
    /**
     * Server-side count of shown records from checkCount; the title shows a count only while this
     * is above zero.
     */
    private int confessionCount;
    /**
     * Starts as an empty string and never becomes null, so the equals calls in getView work even
     * when no user is logged in.
     */
    private String userName = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confession_list);

        // init runs before getCurrentUser and the view lookups; it belongs to BaseActivity.
        init();
        SpecialUser user = getCurrentUser(this);
        if (user != null) {
            userName = user.getUsername();
            if (userName == null) {
                userName = "";
            }
        }
        mListView = (XListView) findViewById(R.id.activity_mylist_listview);
        mListView.setPullRefreshEnable(true);
        // Load more stays off until a full page of 20 has arrived; the result handler turns it on.
        mListView.setPullLoadEnable(false);
        mListView.setXListViewListener(this);
        mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mGoogleCardsAdapter = new GoogleCardsAdapter(this);

        mListView.setAdapter(mGoogleCardsAdapter);

        list = new ArrayList<AllConfession>();

        // Adds an empty list, so the adapter starts empty; the first data comes from the delayed
        // request_data message.
        mGoogleCardsAdapter.addAll(list);
        categoryName = getIntent().getStringExtra("categoryName");
        mListView.setOnItemClickListener(this);

        mainFrame = (RelativeLayout) findViewById(R.id.mainFrame);

        comment_confession = (ImageButton) findViewById(R.id.comment_confession);
        comment_confession.setOnClickListener(this);

        titleText = (TextView) findViewById(R.id.titleText);
        // Shows the bare category name until checkCount finishes and adds the count.
        titleText.setText(categoryName);

        Message message = mHandler.obtainMessage(request_data);
        // The first load is delayed by 500 ms and goes through the handler, so the list is already
        // attached when its refresh starts.
        mHandler.sendMessageDelayed(message, 500);
        animation = AnimationUtils.loadAnimation(this, R.anim.confession_click);

        setupPathView();
        // Runs in parallel with the first load; whichever handler message arrives last decides the
        // number in the title.
        checkCount();
    }

    /**
     * Builds the floating menu. Item index 0 selects my records, 1 selects all records and 2 opens
     * the comment screen; onItemClick(View, int) relies on this order.
     */
    private void setupPathView() {
        PathView mPathView = (PathView) findViewById(R.id.mPathView);

        ImageButton startMenu = new ImageButton(this);
        startMenu.setBackgroundResource(R.drawable.start_menu_btn);
        mPathView.setStartMenu(startMenu);
        int[] drawableIds = {R.drawable.start_menu_my, R.drawable.start_menu_all, R.drawable.start_menu_confession};
        View[] items = new View[drawableIds.length];
        for (int i = 0; i < drawableIds.length; i++) {

            ImageButton button = new ImageButton(this);
            button.setBackgroundResource(drawableIds[i]);
            items[i] = button;
        }

        mPathView.setItems(items);

        mPathView.setOnItemClickListener(this);
    }

    /**
     * Counts records whose isShow contains "1". On success the count is stored and a title update
     * is posted after 300 ms; on failure nothing changes and the title keeps no count.
     */
    private void checkCount() {
        BmobQuery<AllConfession> query = new BmobQuery<>();
        query.addWhereContains("isShow", "1");
        query.count(AllConfession.class, new CountListener() {
            @Override
            public void done(Integer count, BmobException e) {
                if (e == null) {
                    confessionCount = count;
                    Message message = mHandler.obtainMessage(refreshAllconfessionCount);
                    mHandler.sendMessageDelayed(message, 300);
                }
            }
        });
    }


    /**
     * Loads one page of shown records, at most 20, ordered by the top flag, then toTopStartTime,
     * then updatedAt, all descending. The skip is the adapter's current size, so a refresh that
     * cleared the adapter starts at 0 and load more continues after the rows already shown. For
     * example, with 20 rows shown the next request skips 20. The direction -1 marks a refresh and
     * -2 marks load more; it is passed through to parse.
     */
    private void checkData(final int direction) {
        if (!Utils.isNetConnected(this)) {
            Toast.makeText(this, "请检查网络!", Toast.LENGTH_LONG).show();
            // Goes through the same result message as a failed query, so the refresh or load-more
            // indicator still stops.
            sendCheckDataMessage(checkData_fail);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BmobQuery<AllConfession> bmobQuery = new BmobQuery<AllConfession>();
                    bmobQuery.setLimit(20);
                    bmobQuery.order("-isToTop,-toTopStartTime,-updatedAt");
                    bmobQuery.addWhereContains("isShow", "1");
                    // The adapter size is read on the worker thread when the query is built, so
                    // rows added later do not change the skip of this request.
                    bmobQuery.setSkip(mGoogleCardsAdapter.getCount());
                    bmobQuery.findObjects(new FindListener<AllConfession>() {
                        @Override
                        public void done(List<AllConfession> list, BmobException e) {
                            if (e == null) {

                                parse(list, direction);
                            } else {
                                sendCheckDataMessage(checkData_fail);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Turns a query result into the next batch. A null result counts as failure and an empty one
     * as no data; otherwise records with a non-empty webUrl are moved to the front. They end up in
     * reverse order: a batch [A web, B, C web, D] becomes [C, A, B, D]. The batch is then handed
     * to the handler to be appended.
     */
    private void parse(List<AllConfession> confessions, int direction) {
        if (null != confessions) {
            if (confessions.size() == 0) {
                sendCheckDataMessage(checkData_nodata);
            } else {
                // -1 means a refresh from the top, so the old items are dropped
                if (direction == -1) {
                    mGoogleCardsAdapter.clear();
                }
                // A new list is built rather than cleared, so the list already passed to the
                // adapter in an earlier message is not changed.
                list = new ArrayList<AllConfession>();
                for (AllConfession confession : confessions) {
                    if (!TextUtils.isEmpty(confession.getWebUrl())) {
                        list.add(0, confession);
                    } else {
                        list.add(confession);
                    }

                }
                sendCheckDataMessage(checkData_success);
            }
        } else {
            sendCheckDataMessage(checkData_fail);
        }

    }

    /**
     * Always uses message code 1; arg1 carries one of the checkData result values.
     */
    private void sendCheckDataMessage(int arg) {
        Message message = mHandler.obtainMessage(1);
        message.arg1 = arg;
        mHandler.sendMessage(message);
    }

    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // outcome of a data request, carried in arg1
                case 1:
                    // A success appends the batch. Load more is turned on only in all-records mode
                    // and only when the batch was a full page, since a page of 19 or fewer means
                    // the server has no more. My-records mode loads up to 200 at once and never
                    // pages.
                    if (msg.arg1 == checkData_success) {

                        if (isAllConfession) {
                            if (list.size() >= 20) {
                                mListView.setPullLoadEnable(true);
                            } else {
                                mListView.setPullLoadEnable(false);
                            }
                        } else {
                            mListView.setPullLoadEnable(false);
                        }
                        mListView.requestLayout();
                        mGoogleCardsAdapter.addAll(list);
                    } else if (msg.arg1 == checkData_nodata) {
                        showToast("暂时没有更多数据了!");
                        mListView.setPullLoadEnable(false);
                    } else if (msg.arg1 == checkData_fail) {
                        showToast("请求数据失败!");
                    }
                    // Every result path ends here, so the refresh and load-more indicators always
                    // stop whatever the outcome.
                    onLoad();
                    if (confessionCount > 0) {
                        // After a load the title count switches from the server total to the
                        // number of rows in the adapter, for example 20 after the first page even
                        // when checkCount found 57.
                        titleText.setText(categoryName + "(" + mGoogleCardsAdapter.getCount() + ")");
                    }
                    break;

                case request_data:
                    if (confessionCount > 0) {
                        titleText.setText(categoryName);
                    }

                    // Load more is turned off before the refresh starts, so it cannot run while
                    // the adapter is empty.
                    mListView.setPullLoadEnable(false);
                    mListView.refresh();
                    break;
                // Shared path for every mode change: drop the rows, go back to the top, then issue
                // request_data 500 ms later to reload in the mode now set in isAllConfession.
                case smoothScrollToTop:
                    mGoogleCardsAdapter.clear();
                    mListView.scrollTo(0, 0);
                    Message message = mHandler.obtainMessage(request_data);
                    mHandler.sendMessageDelayed(message, 500);
                    break;
                case refreshAllconfessionCount:
                    if (confessionCount > 0) {
                        titleText.setText(categoryName + "(" + confessionCount + ")");
                    }
                    break;
            }
        }

    };


    @Override
    protected void onResume() {
        super.onResume();
        // The background is reset to white each time the screen comes back.
        mainFrame.setBackgroundColor(getResources().getColor(R.color.white));
        // initgdCoin runs on every resume, including the return from login or donation screens,
        // before showToTop reads gdCoin.
        initgdCoin();
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.comment_confession:
                gotoCommentConfession();
                break;

            default:
                break;
        }
    }

    /**
     * Without a logged-in user this opens LoginActivity with the two extras that screen reads;
     * with one it opens the comment screen for a result, so a successful post can reload the list.
     */
    private void gotoCommentConfession() {
        SpecialUser user = getCurrentUser(this);

        if (user == null) {
            showToast("请先绑定手机号!");
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            intent.putExtra("fromSet", true);
            intent.putExtra("isHidenSkip", true);
            startActivity(intent);
            enterActivityAnim();
        } else {

            Intent intent = new Intent();
            intent.setClass(this, CommentConfessionActivity.class);
            startActivityForResult(intent, requestComment);
            enterActivityAnim();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only when the comment screen returned RESULT_OK together with a success extra
        // set to true; a cancel, a missing intent or a false extra leaves the list as it is.
        if (resultCode == RESULT_OK && requestCode == requestComment) {
            if (data != null) {
                boolean success = data.getBooleanExtra("success", false);
                if (success) {
                    // After posting, the view switches to all records whatever mode was active.
                    isAllConfession = true;
                    Message message = mHandler.obtainMessage(smoothScrollToTop);
                    mHandler.sendMessageDelayed(message, 300);
                }
            }
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions are one ahead of adapter positions, so position 0 is ignored and position
        // p maps to item p - 1. Only rows with a webUrl open WebviewActivity; other row taps do
        // nothing here.
        if (Utils.isNetConnected(this) && position - 1 >= 0) {

            AllConfession allConfession = mGoogleCardsAdapter.getItem(position - 1);
            if (allConfession != null && !TextUtils.isEmpty(allConfession.getWebUrl())) {
                Intent intent = new Intent();
                intent.setClass(this, WebviewActivity.class);
                intent.putExtra("url", allConfession.getWebUrl());
                intent.putExtra("title", allConfession.getTitle());
                intent.putExtra("isComeFromConfession", true);
                // Passes the item's reward flag and a marker that the page was opened from this
                // list, along with its url and title.
                intent.putExtra("isReward", allConfession.getIsReward());
                startActivity(intent);
            }

        } else if (position - 1 >= 0) {
            showToast(R.string.connect_failuer_toast);
        }
    }

    /**
     * Handles the floating menu by index, as set up in setupPathView. Mode changes are posted
     * after 300 ms, and opening the comment screen after 400 ms.
     */
    @Override
    public void onItemClick(View view, int position) {
        if (Utils.isNetConnected(this)) {
            if (position == 0) {
                SpecialUser user = getCurrentUser(this);

                // My-records mode needs a logged-in user, because checkSelfData filters by that
                // user's name.
                if (user == null) {
                    showToast("请先绑定手机号!");
                    Intent intent = new Intent();
                    intent.setClass(this, LoginActivity.class);
                    intent.putExtra("fromSet", true);
                    intent.putExtra("isHidenSkip", true);
                    startActivity(intent);
                    enterActivityAnim();
                } else {
                    isAllConfession = false;
                    Message message = mHandler.obtainMessage(smoothScrollToTop);
                    mHandler.sendMessageDelayed(message, 300);
                }

            } else if (position == 1) {
                isAllConfession = true;
                Message message = mHandler.obtainMessage(smoothScrollToTop);
                mHandler.sendMessageDelayed(message, 300);

            } else if (position == 2) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gotoCommentConfession();
                    }
                }, 400);
            }
        } else {
            showToast(R.string.network_isnot_available);
        }

    }

    /**
     * Adapter over the loaded records. It picks one of three layouts per row, fills it through a
     * ViewHolder, and handles the like tap and the paid move to the top, which both change server
     * records through Bmob updates.
     */
    private class GoogleCardsAdapter extends ArrayAdapter<AllConfession> {

        public GoogleCardsAdapter(Context context) {
            mContext = context;
            inflater = LayoutInflater.from(context);

        }

        /**
         * Must match the three type constants; ListView only reuses a convertView of the same
         * type, which is what lets getView cast the tag without checking.
         */
        @Override
        public int getViewTypeCount() {

            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // An item whose webUrl is not empty but does not start with "http" is not a web row;
            // it falls through to the pusha or plain check.
            AllConfession allConfession = getItem(position);
            if (!TextUtils.isEmpty(allConfession.getWebUrl()) && allConfession.getWebUrl().startsWith("http")) {
                return type_web;
            } else if (!TextUtils.isEmpty(allConfession.getPusha())) {
                return type_item_pusha;
            } else {

                return type_item;
            }

        }

        private Context mContext;
        private LayoutInflater inflater;

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            final AllConfession allConfession = mGoogleCardsAdapter.getItem(position);
            ViewHolder viewHolder;
            // A recycled view keeps the holder built for its type, so only the fields that type
            // inflated are non-null. For example, imageView is set only for web rows.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                switch (type) {
                    case type_item:
                        convertView = inflater.inflate(R.layout.confession_listview_item, parent, false);
                        viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                        viewHolder.creatDate = (TextView) convertView.findViewById(R.id.creatDate);
                        viewHolder.des = (TextView) convertView.findViewById(R.id.des);
                        viewHolder.browseCount = (TextView) convertView.findViewById(R.id.browseCount);
                        viewHolder.confessionBaseLayout = (LinearLayout) convertView.findViewById(R.id.confessionBaseLayout);
                        viewHolder.confessionLayout = (LinearLayout) convertView.findViewById(R.id.confessionLayout);
                        viewHolder.isShow = (TextView) convertView.findViewById(R.id.isShow);
                        viewHolder.toTop = (TextView) convertView.findViewById(R.id.toTop);
                        break;
                    case type_web:
                        convertView = inflater.inflate(R.layout.confession_web_item, parent, false);
                        viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                        viewHolder.des = (TextView) convertView.findViewById(R.id.content);
                        viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
                        break;
                    case type_item_pusha:
                        convertView = inflater.inflate(R.layout.confession_listview_item_pusha, parent, false);
                        viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                        viewHolder.creatDate = (TextView) convertView.findViewById(R.id.creatDate);
                        viewHolder.des = (TextView) convertView.findViewById(R.id.des);
                        viewHolder.browseCount = (TextView) convertView.findViewById(R.id.browseCount);
                        viewHolder.confessionBaseLayout = (LinearLayout) convertView.findViewById(R.id.confessionBaseLayout);
                        viewHolder.confessionLayout = (LinearLayout) convertView.findViewById(R.id.confessionLayout);
                        viewHolder.isShow = (TextView) convertView.findViewById(R.id.isShow);
                        viewHolder.toTop = (TextView) convertView.findViewById(R.id.toTop);
                        viewHolder.pushaName = (TextView) convertView.findViewById(R.id.pushaName);
                        viewHolder.gender = (TextView) convertView.findViewById(R.id.gender);
                        viewHolder.pushaImageview = (ImageView) convertView.findViewById(R.id.pushaImageview);
                        break;
                }
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            switch (type) {
                case type_item:
                case type_item_pusha:
                    // Title is shown as nickname, colon, title. The browse count is formatted
                    // through Utils.IntegerToString, which receives the boxed value even when it
                    // is null.
                    viewHolder.title.setText(allConfession.getNickName() + ":" + allConfession.getTitle());
                    viewHolder.creatDate.setText(allConfession.getCreatedAt());
                    viewHolder.des.setText(allConfession.getDes());
                    viewHolder.browseCount.setText(Utils.IntegerToString(allConfession.getBrowseCount()));
                    if (type == type_item_pusha) {
                        viewHolder.pushaName.setText(allConfession.getPusha());
                        if (!TextUtils.isEmpty(allConfession.getGender())) {
                            viewHolder.gender.setVisibility(View.VISIBLE);
                            viewHolder.gender.setText("性  别:" + allConfession.getGender());
                        } else {
                            viewHolder.gender.setVisibility(View.GONE);
                        }
                        // Matches the pusha text against fixed string resources to pick a picture;
                        // an unmatched value leaves the recycled image as it was.
                        refreshPushaImage(viewHolder.pushaImageview, allConfession.getPusha());

                    }
                    // In all-records mode the pending label is hidden and the like area is shown.
                    // The top label is shown only for an item flagged "1" with a readable start
                    // time that is still under the threshold.
                    if (isAllConfession) {
                        viewHolder.isShow.setVisibility(View.GONE);
                        viewHolder.confessionLayout.setVisibility(View.VISIBLE);
                        if ("1".equals(allConfession.getIsToTop())) {
                            String date = allConfession.getToTopStartTime();
                            if (!TextUtils.isEmpty(date)) {
                                try {
                                    // An item whose age reaches dateForDiff has its flag cleared
                                    // locally and on the server. The visibility check below reads
                                    // the flag again, so the label is hidden on this same pass.
                                    if (Utils.getDiffDate(date) >= dateForDiff) {
                                        cancelToTop(allConfession);
                                    }
                                    viewHolder.toTop.setVisibility("1".equals(allConfession.getIsToTop()) ? View.VISIBLE : View.GONE);
                                    viewHolder.toTop.setText("置 顶");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    viewHolder.toTop.setVisibility(View.GONE);
                                    viewHolder.toTop.setText("");
                                }
                            } else {

                                viewHolder.toTop.setVisibility(View.GONE);
                                viewHolder.toTop.setText("");
                            }

                        } else {
                            viewHolder.toTop.setVisibility(View.GONE);
                            viewHolder.toTop.setText("");
                        }

                    } else {

                        // In my-records mode an own item that is not shown hides the like area. An
                        // isShow of "0" shows no label; any other value shows the pending label.
                        if (userName.equals(allConfession.getUserName()) && !"1".equals(allConfession.getIsShow())) {

                            if ("0".equals(allConfession.getIsShow())) {
                                viewHolder.isShow.setVisibility(View.GONE);
                                viewHolder.isShow.setText("");
                            } else {
                                viewHolder.isShow.setVisibility(View.VISIBLE);
                                viewHolder.isShow.setText("待审核");
                            }
                            viewHolder.toTop.setVisibility(View.GONE);
                            viewHolder.toTop.setText("");
                            viewHolder.confessionLayout.setVisibility(View.GONE);

                        } else {
                            viewHolder.isShow.setVisibility(View.GONE);
                            viewHolder.confessionLayout.setVisibility(View.VISIBLE);
                            // Own shown items get a button that opens the top dialog. The click
                            // repeats the mode and owner checks, because a recycled view can keep
                            // this listener after the row or mode changes.
                            if (userName.equals(allConfession.getUserName())) {
                                viewHolder.toTop.setVisibility(View.VISIBLE);
                                viewHolder.toTop.setText("我要置顶");
                                viewHolder.toTop.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (!isAllConfession) {
                                            if (userName.equals(allConfession.getUserName())) {
                                                showToTop(allConfession);
                                            }

                                        }
                                    }
                                });
                            } else {
                                // The listener is not removed here, but the view is hidden, so it
                                // cannot be tapped.
                                viewHolder.toTop.setVisibility(View.GONE);
                            }

                        }

                    }

                    viewHolder.browseCount.setText(Utils.IntegerToString(allConfession.getBrowseCount()));
                    // Like handler. A record id already in FApplication.confessionLike is refused,
                    // so each record can be liked only once while that set holds it. Likes on the
                    // user's own records are also counted against jiachiMaxCount: with jiachiCount
                    // at 5, a sixth like is refused before anything changes.
                    viewHolder.confessionLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (FApplication.confessionLike.contains(allConfession.getObjectId())) {
                                showToast("请勿重复操作,南无阿弥陀佛!");
                            } else {
                                SpecialUser user = getCurrentUser(ConfessionListActivity.this);
                                if (user != null && allConfession.getUserName().equals(user.getUsername())) {
                                    if (FApplication.jiachiCount >= jiachiMaxCount) {
                                        showToast("今天已为自己加持" + jiachiMaxCount + "次,请明天再加持，南无阿弥陀佛");
                                        return;
                                    } else {
                                        FApplication.jiachiCount++;
                                    }
                                }

                                viewHolder.confessionLayout.startAnimation(animation);
                                // A null browse count is treated as 0, so the first like shows 1.
                                if (allConfession.getBrowseCount() == null) {
                                    allConfession.setBrowseCount(1);
                                } else {
                                    allConfession.setBrowseCount(allConfession.getBrowseCount() + 1);
                                }

                                // The row's count is updated locally so it changes at once; the
                                // server gets only a separate increment.
                                mGoogleCardsAdapter.set(position, allConfession);
                                mGoogleCardsAdapter.notifyDataSetChanged();

                                // The id is recorded before the upload finishes, so a repeat tap
                                // is refused even if the upload later fails.
                                FApplication.confessionLike.add(allConfession.getObjectId());
                                uploadBrowseCount(true, allConfession.getObjectId());
                            }

                        }
                    });

                    // The background cycles through ten colours by position; position 23 gives 3
                    // and the fourth colour.
                    if (position % 10 == 0) {
                        viewHolder.confessionBaseLayout.setBackgroundColor(getResources().getColor(R.color.confession_item_bg_one));
                    } else if (position % 10 == 1) {
                        viewHolder.confessionBaseLayout.setBackgroundColor(getResources().getColor(R.color.confession_item_bg_two));
                    } else if (position % 10 == 2) {
                        viewHolder.confessionBaseLayout.setBackgroundColor(getResources().getColor(R.color.confession_item_bg_three));
                    } else if (position % 10 == 3) {
                        viewHolder.confessionBaseLayout.setBackgroundColor(getResources().getColor(R.color.confession_item_bg_four));
                    } else if (position % 10 == 4) {
                        viewHolder.confessionBaseLayout.setBackgroundColor(getResources().getColor(R.color.confession_item_bg_five));
                    } else if (position % 10 == 5) {
                        viewHolder.confessionBaseLayout.setBackgroundColor(getResources().getColor(R.color.confession_item_bg_six));
                    } else if (position % 10 == 6) {
                        viewHolder.confessionBaseLayout.setBackgroundColor(getResources().getColor(R.color.confession_item_bg_seven));
                    } else if (position % 10 == 7) {
                        viewHolder.confessionBaseLayout.setBackgroundColor(getResources().getColor(R.color.confession_item_bg_eight));
                    } else if (position % 10 == 8) {
                        viewHolder.confessionBaseLayout.setBackgroundColor(getResources().getColor(R.color.confession_item_bg_nine));
                    } else if (position % 10 == 9) {
                        viewHolder.confessionBaseLayout.setBackgroundColor(getResources().getColor(R.color.confession_item_bg_ten));
                    } else {
                        viewHolder.confessionBaseLayout.setBackgroundColor(getResources().getColor(R.color.confession_item_bg_six));
                    }

                    break;
                case type_web:
                    viewHolder.title.setText(allConfession.getTitle());
                    viewHolder.des.setText(allConfession.getDes());

                    // Web rows load the image file's URL through Glide, with the same drawable as
                    // placeholder and error image; rows without a file show the launcher icon.
                    if (allConfession.getImageBmobFile() != null) {
                        Glide.with(mContext)
                                .load(allConfession.getImageBmobFile().getFileUrl())
                                .placeholder(R.drawable.bg_feed_favourite)
                                .error(R.drawable.bg_feed_favourite)
                                .into(viewHolder.imageView);

                    } else {
                        viewHolder.imageView.setImageResource(R.drawable.ic_launcher);
                    }

                    break;
            }
            return convertView;
        }

        private void refreshPushaImage(ImageView foxiang, String selectPusha) {
            if (getResources().getString(R.string.shijiamoni).equals(selectPusha)) {
                foxiang.setImageResource(R.drawable.xiuxing_foxiang_shijiamoni);
            } else if (getResources().getString(R.string.anituofo).equals(selectPusha)) {
                foxiang.setImageResource(R.drawable.xiuxing_foxiang_anituofo);
            } else if (getResources().getString(R.string.yaoshi).equals(selectPusha)) {
                foxiang.setImageResource(R.drawable.xiuxing_foxiang_yaoshi);
            } else if (getResources().getString(R.string.guanyin).equals(selectPusha)) {
                foxiang.setImageResource(R.drawable.xiuxing_foxiang_guanyin);
            } else if (getResources().getString(R.string.dizang).equals(selectPusha)) {
                foxiang.setImageResource(R.drawable.xiuxing_foxiang_dizang);
            } else if (getResources().getString(R.string.wensu).equals(selectPusha)) {
                foxiang.setImageResource(R.drawable.xiuxing_foxiang_wensu);
            } else if (getResources().getString(R.string.puxian).equals(selectPusha)) {
                foxiang.setImageResource(R.drawable.xiuxing_foxiang_puxian);
            } else if (getResources().getString(R.string.nile).equals(selectPusha)) {
                foxiang.setImageResource(R.drawable.xiuxing_foxiang_nile);
            } else if (getResources().getString(R.string.budongzun).equals(selectPusha)) {
                foxiang.setImageResource(R.drawable.xiuxing_foxiang_budongzun);
            } else if (getResources().getString(R.string.dashezhi).equals(selectPusha)) {
                foxiang.setImageResource(R.drawable.xiuxing_foxiang_dashezhi);
            } else if (getResources().getString(R.string.darirulai).equals(selectPusha)) {
                foxiang.setImageResource(R.drawable.xiuxing_foxiang_darirulai);
            } else if (getResources().getString(R.string.xukongzang).equals(selectPusha)) {
                foxiang.setImageResource(R.drawable.xiuxing_foxiang_xukongzang);
            } else if (getResources().getString(R.string.zhunti).equals(selectPusha)) {
                foxiang.setImageResource(R.drawable.xiuxing_foxiang_zhunti);
            } else if (getResources().getString(R.string.weituo).equals(selectPusha)) {
                foxiang.setImageResource(R.drawable.xiuxing_foxiang_weituo);
            } else if (getResources().getString(R.string.qianshouguanyin).equals(selectPusha)) {
                foxiang.setImageResource(R.drawable.xiuxing_foxiang_qianshouguanyin);
            }
        }

        /**
         * Ignores fast repeat taps. With gdCoin of at least 300 it asks for confirmation;
         * otherwise it offers the top-up dialog. For example, gdCoin 250 leads to
         * showGetGongde(300).
         */
        private void showToTop(final AllConfession allConfession) {
            if (!Utils.isFastDoubleClick()) {
                if (gdCoin >= toTopIncrease) {
                    mMaterialDialog.setTitle("置顶提示").
                            setMessage("如需置顶,需要花费" + toTopIncrease + "功德")
                            .setCanceledOnTouchOutside(false).setNegativeButton(getResources().getString(R.string.confirm), new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mMaterialDialog.dismiss();
                            showLoading("正在执行置顶中...", true);
                            uploadToTop(toTopIncrease, allConfession);
                        }
                    }).setPositiveButton(getResources().getString(R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mMaterialDialog.dismiss();
                        }
                    }).show();
                } else {
                    showGetGongde(toTopIncrease);
                }

            }

        }

        /**
         * Shows the current gdCoin and the amount needed; its confirm button opens the donation
         * picker anchored on mainFrame.
         */
        private void showGetGongde(final int needGd) {
            mMaterialDialog.setTitle("您当前功德值:" + gdCoin)
                    .setMessage(getResources().getString(R.string.totop_pay_less, needGd))
                    .setCanceledOnTouchOutside(false).setNegativeButton(getResources().getString(R.string.confirm), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mMaterialDialog.dismiss();
                    showDonationSelect(findViewById(R.id.mainFrame), itemsOnClick);
                }
            }).setPositiveButton(getResources().getString(R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mMaterialDialog.dismiss();
                }
            }).show();
        }

        /**
         * Handles the donation picker: reads the selected pay account from menuWindow, closes it,
         * and starts a donation tagged for this screen.
         */
        private View.OnClickListener itemsOnClick = new View.OnClickListener() {

            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_donation:
                        String payAccount = menuWindow.getRadioGroupSelectValue();
                        menuWindow.dismiss();
                        gotoDonation(payAccount, "pay_confession");
                        break;
                    default:
                        break;
                }
            }

        };

        /**
         * Clears the top flag and start time on the passed object first, so the row drawn now
         * already sees them empty; the server result is not checked.
         */
        public void cancelToTop(AllConfession allConfession) {
            allConfession.setIsToTop("");
            allConfession.setToTopStartTime("");
            allConfession.update(allConfession.getObjectId(), new UpdateListener() {
                @Override
                public void done(BmobException e) {


                }
            });
        }

        /**
         * Sets the flag to "1", stores the cost and uses the current time in milliseconds as the
         * start time. On success it charges the gdCoin, tells the user and reloads all records so
         * the item shows at the top; on failure it only shows a toast.
         */
        public void uploadToTop(final int toTopCoin, final AllConfession allConfession) {
            allConfession.setIsToTop("1");
            allConfession.setToTopCoin(toTopCoin);
            allConfession.setToTopStartTime(String.valueOf(System.currentTimeMillis()));
            allConfession.update(allConfession.getObjectId(), new UpdateListener() {
                @Override
                public void done(BmobException e) {
                    closeLoading();
                    if (e == null) {
                        // gdCoin is charged only after the server update succeeds, so a failed
                        // update costs nothing.
                        payGdCoin(toTopCoin, "3");
                        showAlert("置顶提示", "置顶成功,有效时长为36小时");
                        isAllConfession = true;
                        Message message = mHandler.obtainMessage(smoothScrollToTop);
                        mHandler.sendMessageDelayed(message, 300);
                    } else {
                        showToast("置顶失败!");
                    }
                }
            });
        }

        /**
         * Sends only a plus or minus one increment on browseCount for the given object id, using a
         * fresh object so the update carries no other fields of the displayed item. Errors are
         * ignored.
         */
        public void uploadBrowseCount(boolean isIncrement, String objectId) {
            AllConfession allConfession = new AllConfession();
            if (isIncrement) {
                allConfession.increment("browseCount", 1);
            } else {
                allConfession.increment("browseCount", -1);
            }
            allConfession.update(objectId, new UpdateListener() {
                @Override
                public void done(BmobException e) {

                }
            });
        }

        /**
         * Holds the views found for one row. Which fields are filled depends on the layout type
         * the row was inflated with.
         */
        private class ViewHolder {
            public TextView title;
            public TextView creatDate;
            public TextView des;
            public TextView browseCount;
            public TextView isShow;
            public TextView toTop;
            public LinearLayout confessionLayout;
            public LinearLayout confessionBaseLayout;
            public ImageView imageView;
            public TextView pushaName;
            public TextView gender;
            public ImageView pushaImageview;
        }
    }

    /**
     * Clears the rows first, so the all-records query skips 0. It then loads the mode chosen by
     * isAllConfession; offline it only stops the indicators and shows a toast.
     */
    @Override
    public void onRefresh() {

        if (Utils.isNetConnected(this)) {
            mGoogleCardsAdapter.clear();
            mListView.setPullLoadEnable(false);
            if (isAllConfession) {
                checkData(-1);
            } else {
                checkSelfData();
            }

        } else {
            onLoad();
            showToast(R.string.Network_error);
        }
    }

    /**
     * Loads up to 200 of the current user's records, newest first, with no paging. It always
     * parses as a refresh, so the adapter is cleared before the rows are added.
     */
    private void checkSelfData() {
        if (!Utils.isNetConnected(this)) {
            showToast("请检查网络!");
            sendCheckDataMessage(checkData_fail);
        } else {

            final SpecialUser user = getCurrentUser(this);
            if (user == null) {
                // Without a user it reports failure, so the refresh indicator stops and the list
                // stays empty.
                showToast("请先绑定手机号!");
                sendCheckDataMessage(checkData_fail);
            } else {

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        BmobQuery<AllConfession> bmobQuery = new BmobQuery<AllConfession>();
                        bmobQuery.setLimit(200);
                        bmobQuery.order("-createdAt");
                        bmobQuery.addWhereEqualTo("userName", user.getUsername());
                        bmobQuery.findObjects(new FindListener<AllConfession>() {
                            @Override
                            public void done(List<AllConfession> list, BmobException e) {
                                if (e == null) {

                                    parse(list, -1);
                                } else {
                                    sendCheckDataMessage(checkData_fail);
                                }
                            }
                        });
                    }
                }).start();
            }
        }

    }

    /**
     * Asks for the next page of all records. It is only reachable after a full page of 20, because
     * load more is off in every other case.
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

    /**
     * Stops both indicators; it is called after every result and on the offline paths, so neither
     * one keeps spinning.
     */
    private void onLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
    }

}
