/*
 * Shows one tab of pinned-or-recent QiYuanEntry records fetched from Bmob in a pull-to-refresh
 * XListView: position 0 is the public feed, other positions list the signed-in user's own entries.
 * The first load is triggered by lazyLoad, which posts a delayed message; refresh and load-more
 * then call checkData or checkSelfData. Those run a paged query on a new thread, with skip set to
 * the adapter's current row count. parse stores the page in the shared list field and posts a
 * status code back through mHandler, which appends the page and stops the loading indicators. Row
 * taps are forwarded to the hosting activity through OnImageViewClickListener, which the host must
 * implement.
 */
package com.mirilio.fj.qiyuan;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.smssdk.gui.LoginActivity;

import com.bumptech.glide.Glide;
import com.mirilio.fj.BaseActivity;
import com.mirilio.fj.FApplication;
import com.mirilio.fj.R;
import com.mirilio.fj.db.entry.QiYuanEntry;
import com.mirilio.fj.gongyang.GongYangConstant;
import com.mirilio.fj.user.SpecialUser;
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.widget.CircleImageView;
import com.mirilio.fj.widget.LazyFragment;
import com.mirilio.fj.widget.MaterialDialog;
import com.mirilio.fj.widget.pullrefresh.XListView;
import com.nhaarman.listviewanimations.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class QiYuanQiangFragment extends LazyFragment implements
        XListView.IXListViewListener {
    /**
     * Fragment参数
     */
    private static final String ARG_POSITION = "position";

    /**
     * Tab index read from the arguments in onCreate; 0 means the public feed, and every other
     * value takes the personal-list branches of onRefresh, onLoadMore and getView.
     */
    private int position;
    public View mMainView;
    public Context mContext;
    /**
     * Set once onCreateView has built the list; lazyLoad refuses to run before then because the
     * handler and queries need mListView and the adapter.
     */
    private boolean isPrepared;

    private XListView mListView;
    /**
     * Loaded on the first jiachi tap and then reused for every row.
     */
    private Animation animation;
    private GoogleCardsAdapter mGoogleCardsAdapter;
    private OnImageViewClickListener onImageViewClickListener;
    /**
     * Holds only the most recently fetched page, not all rows shown; the handler appends it to the
     * adapter and uses its size to decide whether another page may exist.
     */
    private ArrayList<QiYuanEntry> list;
    /**
     * Cached signed-in user, filled lazily from BaseActivity.getCurrentUser; the personal-tab
     * branch of getView reads user.getUsername(), so rows on that tab are expected only after this
     * is set.
     */
    private SpecialUser user;
    private MaterialDialog mMaterialDialog;
    // 点击类型
    public final static String clickType_cancelTop = "1";
    /**
     * Codes passed as clickType to the host: "1" when a pin has run past its limit, "2" from the
     * "我要置顶" button, "3" after a successful jiachi tap.
     */
    public final static String clickType_showTop = "2";
    public final static String clickType_jiaChi = "3";

    /**
     * 开始检查数据
     */
    private final int startCheckData = 20;

    /**
     * Runs on the looper of the thread that created the fragment, so worker-thread results reach
     * the list here. what equal to startCheckData (20, also used as the page size) starts the
     * first load; what 1 carries a result code in arg1: 4 means loaded, 3 means an empty page, 2
     * means failure.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case startCheckData:
                    if (position == 0) {// 大加持模块
                        mListView.refresh();
                    } else if (position == 1) {// 个人模块
                        // The personal tab needs a signed-in user; without one the phone-binding
                        // dialog is shown instead of loading.
                        if (user == null) {
                            user = BaseActivity.getCurrentUser(getActivity());
                        }
                        if (user == null) {
                            showLogin();
                        } else {
                            mListView.refresh();
                        }
                    }
                    break;

                case 1:
                    if (msg.arg1 == 4) {// 加载成功
                        // A full page hints that more may follow: 20 entries enable pull-to-load,
                        // while 13 mark the last page and disable it.
                        if (list != null && list.size() >= startCheckData) {
                            mListView.setPullLoadEnable(true);
                        } else {
                            mListView.setPullLoadEnable(false);
                        }
                        mListView.requestLayout();
                        // addAll appends; a refresh has already emptied the adapter in onRefresh
                        // and again in parse for direction -1, so the page is not added twice.
                        mGoogleCardsAdapter.addAll(list);

                    } else if (msg.arg1 == 3) {// 暂时没有更多数据
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "暂时没有更多数据!",
                                    Toast.LENGTH_LONG).show();
                        }
                        // An empty page means the end was reached, so further load-more pulls are
                        // turned off.
                        mListView.setPullLoadEnable(false);
                    } else if (msg.arg1 == 2) {// 请求数据失败
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "请求数据失败!",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    // Every result code ends here, so both refresh and load-more indicators stop
                    // whether the request worked or not.
                    onLoad();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns a new instance of this fragment for the given section number.
     */
    public static QiYuanQiangFragment newInstance(int position, String categoryName) {
        // Only the position goes into the arguments bundle, which the framework restores when it
        // re-creates the fragment; onCreate reads it back from there.
        QiYuanQiangFragment f = new QiYuanQiangFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    private void showLogin() {
        // The dialog is kept in a field so both button listeners can dismiss it. The button
        // labelled confirm opens LoginActivity with two flag extras; the one labelled cancel only
        // closes the dialog.
        mMaterialDialog = new MaterialDialog(getActivity());
        mMaterialDialog
                .setTitle("提示")
                .setMessage("请先绑定手机号!")
                .setCanceledOnTouchOutside(true)
                .setNegativeButton(
                        getResources().getString(R.string.confirm),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                mMaterialDialog.dismiss();
                                Intent intent = new Intent();
                                intent.setClass(getActivity(), LoginActivity.class);
                                intent.putExtra("fromSet", true);
                                intent.putExtra("isHidenSkip", true);
                                startActivity(intent);
                                // Called right after startActivity so the slide transition applies
                                // to this launch.
                                enterActivityAnim();
                            }
                        }).setPositiveButton(
                getResources().getString(R.string.cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mMaterialDialog.dismiss();
                    }
                }).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments to be set, as newInstance does; a fragment created without them fails
        // here.
        position = getArguments().getInt(ARG_POSITION);
        mContext = getActivity().getApplicationContext();
        try {
            // The host activity receives every row action; a host that does not implement the
            // interface fails at creation with a clearer message than a later cast would give.
            onImageViewClickListener = (OnImageViewClickListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnImageViewClickListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.pager_tabstrip_bowen_item,
                container, false);
        mListView = (XListView) mMainView
                .findViewById(R.id.activity_mylist_listview);
        // Must exist before any query runs, because checkData and checkSelfData read its count for
        // the skip value.
        mGoogleCardsAdapter = new GoogleCardsAdapter(getActivity());
        mListView.setAdapter(mGoogleCardsAdapter);
        mListView.setPullRefreshEnable(true);
        // Load-more stays off until a full first page arrives.
        mListView.setPullLoadEnable(false);
        mListView.setXListViewListener(this);
        // 去掉拖到指定位置后的回弹效果
        mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        isPrepared = true;
        // Covers the case where the fragment is already visible when its view is created, since
        // visibility changes alone cannot load before isPrepared is true.
        lazyLoad();
        return mMainView;
    }

    @Override
    public void onRefresh() {
        // Clearing the list and adapter first makes the next query's skip 0, so a refresh always
        // restarts from the first page. Direction -1 tells parse to clear again before the new
        // page is stored.
        if (Utils.isNetConnected(getActivity())) {
            if (list != null) {
                list.clear();
                mGoogleCardsAdapter.clear();
                mGoogleCardsAdapter.notifyDataSetChanged();
            }
            mListView.setPullLoadEnable(false);
            if (position == 0) {// 大加持
                checkData(-1);
            } else {// 加持个人
                if (user == null) {
                    user = BaseActivity.getCurrentUser(getActivity());
                }
                if (user == null) {
                    showLogin();
                    // No request is made here, so the refresh spinner is stopped directly.
                    onLoad();
                } else {
                    checkSelfData(-1);
                }
            }

        } else {
            onLoad();
            Toast.makeText(getActivity(), R.string.Network_error,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onLoadMore() {
        // Direction -2 keeps the current rows; skip equals the adapter count, so the next page
        // continues after the last shown row.
        if (Utils.isNetConnected(getActivity())) {
            if (position == 0) {// 大加持
                checkData(-2);
            } else {// 加持个人
                checkSelfData(-2);
            }

        } else {
            onLoad();
            Toast.makeText(getActivity(), R.string.Network_error,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stops both indicators; safe to call when only one is running, and used on every early exit.
     */
    private void onLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
    }

    /**
     * Card adapter for both tabs; it reads the outer position, user and listener to decide which
     * controls each row shows.
     */
    private class GoogleCardsAdapter extends ArrayAdapter<QiYuanEntry> {

        private Context mContext;
        private LayoutInflater inflater;

        public GoogleCardsAdapter(Context context) {
            mContext = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(final int index, View convertView, ViewGroup parent) {
            // Reads through the outer field, which refers to this same adapter instance.
            final QiYuanEntry qiYuanEntry = mGoogleCardsAdapter
                    .getItem(index);
            // view holder stuff
            ViewHolder viewHolder;
            // Rows are recycled, which is why every branch below sets visibility and text
            // explicitly instead of relying on the view's earlier state.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(
                        R.layout.qiyuanqiang_listview_item, parent, false);
                viewHolder.userImageView = (CircleImageView) convertView
                        .findViewById(R.id.userImageView);
                viewHolder.userName = (TextView) convertView
                        .findViewById(R.id.userName);
                viewHolder.creatDate = (TextView) convertView
                        .findViewById(R.id.creatDate);
                viewHolder.des = (TextView) convertView.findViewById(R.id.des);
                viewHolder.browseCount = (TextView) convertView
                        .findViewById(R.id.browseCount);
                viewHolder.qiyuanBaseLayout = (LinearLayout) convertView
                        .findViewById(R.id.qiyuanBaseLayout);
                viewHolder.jiachiLayout = (LinearLayout) convertView
                        .findViewById(R.id.jiachiLayout);
                viewHolder.isShow = (TextView) convertView.findViewById(R.id.isShow);
                viewHolder.toTop = (TextView) convertView.findViewById(R.id.toTop);
                viewHolder.pushaName = (TextView) convertView.findViewById(R.id.pushaName);
                viewHolder.pushaImageview = (ImageView) convertView.findViewById(R.id.pushaImageview);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Entries without a user, nickname or avatar URL fall back to the shared default name
            // and default header image.
            final SpecialUser qiyuanuser = qiYuanEntry.getSpecialUser();
            if (qiyuanuser != null) {
                if (!TextUtils.isEmpty(qiyuanuser.getNick())) {
                    viewHolder.userName.setText(qiyuanuser.getNick());
                } else {
                    viewHolder.userName.setText(getString(R.string.shanyou));
                }
                if (!TextUtils.isEmpty(qiyuanuser.getHeadIconUrl())) {
                    Glide.with(mContext)
                            .load(qiyuanuser.getHeadIconUrl())
                            .placeholder(R.drawable.user_default_header)
                            .error(R.drawable.user_default_header)
                            .into(viewHolder.userImageView);
                } else {
                    Glide.with(mContext).load(R.drawable.user_default_header)
                            .into(viewHolder.userImageView);
                }

            } else {
                viewHolder.userName.setText(getString(R.string.shanyou));
                Glide.with(mContext).load(R.drawable.user_default_header)
                        .into(viewHolder.userImageView);
            }

            viewHolder.creatDate.setText(qiYuanEntry.getCreatedAt());
            viewHolder.des.setText(qiYuanEntry.getContent());
            viewHolder.browseCount.setText(Utils.IntegerToString(qiYuanEntry
                    .getBrowseCount()));
            // The stored key is turned into a display name, and that name then picks the image; an
            // unknown key yields an empty name, and the image view is left as it was.
            viewHolder.pushaName.setText(getFoXiangName(qiYuanEntry.getPusha()));
            refreshPushaImage(viewHolder.pushaImageview,getFoXiangName(qiYuanEntry.getPusha()));
            // Public feed: the approval label is hidden, jiachi is always offered, and the pinned
            // badge appears only for isToTop "1" with a start time.
            if (position == 0) {
                viewHolder.isShow.setVisibility(View.GONE);
                viewHolder.jiachiLayout.setVisibility(View.VISIBLE);
                if ("1".equals(qiYuanEntry.getIsToTop())) {
                    String date = qiYuanEntry.getToTopStartTime();
                    if (!TextUtils.isEmpty(date)) {
                        try {
                            // The limit is 90 * 24 = 2160, in the unit Utils.getDiffDate returns.
                            // Once reached, the host is asked to cancel the top flag, which it
                            // clears on the entry, so the badge is then hidden.
                            if (Utils.getDiffDate(date) >= 90 * 24) {
                                onImageViewClickListener.onImageViewClick(
                                        clickType_cancelTop, qiYuanEntry);
                            }
                            // The flag is read again after the callback because the host is handed
                            // this same entry object.
                            viewHolder.toTop.setVisibility("1".equals(qiYuanEntry.getIsToTop()) ? View.VISIBLE : View.GONE);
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
                // Personal tab: the user's own unapproved entries (isShow not "1") hide jiachi and
                // pinning. isShow "0" shows no label, and any other value, null included, shows
                // "待审核".
                final String userName = user.getUsername();
                if (qiyuanuser != null
                        && userName.equals(qiyuanuser.getUsername())
                        && !"1".equals(qiYuanEntry
                        .getIsShow())) {
                    if ("0".equals(qiYuanEntry
                            .getIsShow())) {
                        viewHolder.isShow.setVisibility(View.GONE);
                        viewHolder.isShow.setText("");
                    } else {
                        viewHolder.isShow.setVisibility(View.VISIBLE);
                        viewHolder.isShow.setText("待审核");
                    }
                    viewHolder.toTop.setVisibility(View.GONE);
                    viewHolder.toTop.setText("");
                    viewHolder.jiachiLayout.setVisibility(View.GONE);
                } else {
                    viewHolder.isShow.setVisibility(View.GONE);
                    viewHolder.jiachiLayout.setVisibility(View.VISIBLE);
                    // Own approved entries get the "我要置顶" button; entries from other users hide
                    // it.
                    if (qiyuanuser != null
                            && userName.equals(qiyuanuser.getUsername())) {
                        viewHolder.toTop.setVisibility(View.VISIBLE);
                        viewHolder.toTop.setText("我要置顶");
                        viewHolder.toTop
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Ownership and tab are checked again at tap time, since
                                        // the listener was set when the row was bound.
                                        if (position == 1
                                                && userName.equals(qiyuanuser
                                                .getUsername())) {
                                            onImageViewClickListener
                                                    .onImageViewClick(
                                                            clickType_showTop,
                                                            qiYuanEntry);
                                        }
                                    }
                                });
                    } else {
                        viewHolder.toTop.setVisibility(View.GONE);
                    }
                }
            }

            viewHolder.browseCount.setText(Utils.IntegerToString(qiYuanEntry
                    .getBrowseCount()));
            // One jiachi per entry per process: FApplication.confessionLike holds the objectIds
            // already tapped, and a repeat only shows a toast.
            viewHolder.jiachiLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (FApplication.confessionLike
                            .contains(qiYuanEntry.getObjectId())) {
                        Toast.makeText(getActivity(), "请勿重复操作,南无阿弥陀佛!",
                                Toast.LENGTH_LONG).show();
                    } else {
                        final SpecialUser sendUser = qiYuanEntry
                                .getSpecialUser();
                        // Blessing one's own entry is also capped by the shared
                        // FApplication.jiachiCount: at 4 the tap is allowed and the count becomes
                        // 5, and the next own tap sees 5 and returns before anything changes.
                        if (user != null && sendUser != null
                                && sendUser.getUsername().equals(user.getUsername())) {
                            if (FApplication.jiachiCount >= 5) {
                                Toast.makeText(getActivity(),
                                        "今天已为自己加持5次,请明天再加持，南无阿弥陀佛",
                                        Toast.LENGTH_LONG).show();
                                return;
                            } else {
                                FApplication.jiachiCount++;
                            }
                        }

                        if (animation == null) {
                            animation = AnimationUtils.loadAnimation(
                                    getActivity(), R.anim.confession_click);
                        }
                        viewHolder.jiachiLayout.startAnimation(animation);
                        // A missing count starts at 1; otherwise it is incremented locally and
                        // written back so the row updates at once, before the host is notified.
                        if (qiYuanEntry.getBrowseCount() == null) {
                            qiYuanEntry.setBrowseCount(1);
                        } else {
                            qiYuanEntry.setBrowseCount(qiYuanEntry
                                    .getBrowseCount() + 1);
                        }
                        mGoogleCardsAdapter.set(index, qiYuanEntry);
                        mGoogleCardsAdapter.notifyDataSetChanged();
                        // The objectId is recorded only after the count change, so a refused
                        // self-tap leaves no record and may be tried again once allowed.
                        FApplication.confessionLike.add(qiYuanEntry.getObjectId());
                        onImageViewClickListener.onImageViewClick(
                                clickType_jiaChi, qiYuanEntry);

                    }
                }
            });
            // Backgrounds cycle through ten colours by row index; for example, index 23 gives 23 %
            // 10 = 3, which is bg_four.
            if (index % 10 == 0) {
                viewHolder.qiyuanBaseLayout.setBackgroundColor(getResources()
                        .getColor(R.color.confession_item_bg_one));
            } else if (index % 10 == 1) {
                viewHolder.qiyuanBaseLayout.setBackgroundColor(getResources()
                        .getColor(R.color.confession_item_bg_two));
            } else if (index % 10 == 2) {
                viewHolder.qiyuanBaseLayout.setBackgroundColor(getResources()
                        .getColor(R.color.confession_item_bg_three));
            } else if (index % 10 == 3) {
                viewHolder.qiyuanBaseLayout.setBackgroundColor(getResources()
                        .getColor(R.color.confession_item_bg_four));
            } else if (index % 10 == 4) {
                viewHolder.qiyuanBaseLayout.setBackgroundColor(getResources()
                        .getColor(R.color.confession_item_bg_five));
            } else if (index % 10 == 5) {
                viewHolder.qiyuanBaseLayout.setBackgroundColor(getResources()
                        .getColor(R.color.confession_item_bg_six));
            } else if (index % 10 == 6) {
                viewHolder.qiyuanBaseLayout.setBackgroundColor(getResources()
                        .getColor(R.color.confession_item_bg_seven));
            } else if (index % 10 == 7) {
                viewHolder.qiyuanBaseLayout.setBackgroundColor(getResources()
                        .getColor(R.color.confession_item_bg_eight));
            } else if (index % 10 == 8) {
                viewHolder.qiyuanBaseLayout.setBackgroundColor(getResources()
                        .getColor(R.color.confession_item_bg_nine));
            } else if (index % 10 == 9) {
                viewHolder.qiyuanBaseLayout.setBackgroundColor(getResources()
                        .getColor(R.color.confession_item_bg_ten));
            } else {
                viewHolder.qiyuanBaseLayout.setBackgroundColor(getResources()
                        .getColor(R.color.confession_item_bg_six));
            }
            return convertView;
        }

        /**
         * Caches the row's child views so that recycled rows skip repeated findViewById calls.
         */
        private class ViewHolder {
            public CircleImageView userImageView;
            public TextView userName;
            public TextView creatDate;
            public TextView des;
            public TextView browseCount;
            public LinearLayout qiyuanBaseLayout;
            public LinearLayout jiachiLayout;
            public TextView isShow;
            public TextView toTop;
            public TextView pushaName;
            public ImageView pushaImageview;
        }

        /**
         * Linear search over GongYangConstant.type_foxiang_name, taking the name at the same index
         * of the xiuxing_fo_name array, so the two must stay aligned. It returns "" when nothing
         * matches, including for a null key, since equals(null) is false.
         */
        private String getFoXiangName(String foxiangPinYinName) {
            String name = "";
            String[] foxiangName = getResources().getStringArray(
                    R.array.xiuxing_fo_name);
            for (int i = 0; i < GongYangConstant.type_foxiang_name.length; i++) {
                if (GongYangConstant.type_foxiang_name[i].equals(foxiangPinYinName)) {
                    name = foxiangName[i];
                    break;
                }
            }
            return name;
        }

        /**
         * Compares the display name against each string resource in turn and sets the matching
         * drawable; with no match the image view is left unchanged.
         */
        private void refreshPushaImage(ImageView foxiang, String selectPusha) {
            if (getResources().getString(R.string.shijiamoni)
                    .equals(selectPusha)) {
                foxiang.setImageResource(R.drawable.xiuxing_foxiang_shijiamoni);
            } else if (getResources().getString(R.string.anituofo)
                    .equals(selectPusha)) {
                foxiang.setImageResource(R.drawable.xiuxing_foxiang_anituofo);
            } else if (getResources().getString(R.string.yaoshi)
                    .equals(selectPusha)) {
                foxiang.setImageResource(R.drawable.xiuxing_foxiang_yaoshi);
            } else if (getResources().getString(R.string.guanyin)
                    .equals(selectPusha)) {
                foxiang.setImageResource(R.drawable.xiuxing_foxiang_guanyin);
            } else if (getResources().getString(R.string.dizang)
                    .equals(selectPusha)) {
                foxiang.setImageResource(R.drawable.xiuxing_foxiang_dizang);
            } else if (getResources().getString(R.string.wensu)
                    .equals(selectPusha)) {
                foxiang.setImageResource(R.drawable.xiuxing_foxiang_wensu);
            } else if (getResources().getString(R.string.puxian)
                    .equals(selectPusha)) {
                foxiang.setImageResource(R.drawable.xiuxing_foxiang_puxian);
            } else if (getResources().getString(R.string.nile)
                    .equals(selectPusha)) {
                foxiang.setImageResource(R.drawable.xiuxing_foxiang_nile);
            } else if (getResources().getString(R.string.budongzun)
                    .equals(selectPusha)) {
                foxiang.setImageResource(R.drawable.xiuxing_foxiang_budongzun);
            } else if (getResources().getString(R.string.dashezhi)
                    .equals(selectPusha)) {
                foxiang.setImageResource(R.drawable.xiuxing_foxiang_dashezhi);
            } else if (getResources().getString(R.string.darirulai)
                    .equals(selectPusha)) {
                foxiang.setImageResource(R.drawable.xiuxing_foxiang_darirulai);
            } else if (getResources().getString(R.string.xukongzang)
                    .equals(selectPusha)) {
                foxiang.setImageResource(R.drawable.xiuxing_foxiang_xukongzang);
            } else if (getResources().getString(R.string.zhunti)
                    .equals(selectPusha)) {
                foxiang.setImageResource(R.drawable.xiuxing_foxiang_zhunti);
            } else if (getResources().getString(R.string.weituo)
                    .equals(selectPusha)) {
                foxiang.setImageResource(R.drawable.xiuxing_foxiang_weituo);
            } else if (getResources().getString(R.string.qianshouguanyin)
                    .equals(selectPusha)) {
                foxiang.setImageResource(R.drawable.xiuxing_foxiang_qianshouguanyin);
            }
        }

    }

    /**
     * Loads at most once: isFirstLoadData is set before posting, so later visibility changes do
     * nothing. The start message is delayed by 300 ms, and each condition comes from LazyFragment
     * or onCreateView.
     */
    @Override
    protected void lazyLoad() {
        if (!isPrepared || !isVisible || isFirstLoadData) {
            return;
        } else {
            isFirstLoadData = true;
            Message message = mHandler.obtainMessage(startCheckData);
            mHandler.sendMessageDelayed(message, 300);
        }
    }

    public void enterActivityAnim() {
        getActivity().overridePendingTransition(
                R.anim.umeng_fb_slide_in_from_right,
                R.anim.umeng_fb_slide_out_from_left);
    }

    /**
     * Fetches the signed-in user's own entries, newest first, 20 per page. The user is read fresh
     * rather than from the field, and a missing user or network reports failure code 2 so the
     * indicators still stop.
     */
    private void checkSelfData(final int direction) {
        if (!Utils.isNetConnected(getActivity())) {
            Toast.makeText(getActivity(), R.string.Network_error,
                    Toast.LENGTH_LONG).show();
            sendCheckDataMessage(2);
        } else {
            final SpecialUser user = BaseActivity.getCurrentUser(getActivity());
            if (user == null) {
                Toast.makeText(getActivity(), "请先绑定手机号!",
                        Toast.LENGTH_LONG).show();
                sendCheckDataMessage(2);
            } else {
                // The query is built and started on a new thread; results travel back through
                // sendCheckDataMessage and mHandler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        BmobQuery<QiYuanEntry> bmobQuery = new BmobQuery<QiYuanEntry>();
                        bmobQuery.setLimit(startCheckData);
                        bmobQuery.order("-createdAt");
                        bmobQuery.include("specialUser");
                        // Matches entries by their specialUser pointer; include expands that
                        // pointer so getView can read the nickname and avatar.
                        bmobQuery.addWhereEqualTo("specialUser", user);
                        bmobQuery
                                .setSkip(mGoogleCardsAdapter.getCount());
                        bmobQuery.findObjects(new FindListener<QiYuanEntry>() {
                            @Override
                            public void done(List<QiYuanEntry> list,
                                             BmobException e) {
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

        }
    }

    /**
     * Fetches the public feed: pinned entries first, then the most recent pin start, then the
     * latest update. Only entries whose isShow and isShowMySelf contain "1" are returned.
     */
    private void checkData(final int direction) {
        if (!Utils.isNetConnected(getActivity())) {
            Toast.makeText(getActivity(), R.string.Network_error,
                    Toast.LENGTH_LONG).show();
            sendCheckDataMessage(2);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BmobQuery<QiYuanEntry> bmobQuery = new BmobQuery<QiYuanEntry>();
                    bmobQuery.setLimit(startCheckData);
                    bmobQuery.order("-isToTop,-toTopStartTime,-updatedAt");
                    bmobQuery.addWhereContains("isShow", "1");
                    bmobQuery.addWhereContains("isShowMySelf", "1");
                    bmobQuery.include("specialUser");
                    // Skip is the number of rows already shown; after one page of 20, the next
                    // request skips 20.
                    bmobQuery.setSkip(mGoogleCardsAdapter.getCount());
                    bmobQuery.findObjects(new FindListener<QiYuanEntry>() {
                        @Override
                        public void done(List<QiYuanEntry> list, BmobException e) {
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
    }

    /**
     * Turns a query result into a status code: null gives 2, an empty list gives 3, and anything
     * else is copied into a new list and reported as 4. For a refresh (direction -1), the adapter
     * is cleared before the page is stored.
     */
    private void parse(List<QiYuanEntry> entries, int direction) {
        if (entries != null) {
            if (entries.size() == 0) {
                sendCheckDataMessage(3);
            } else {
                if (direction == -1) {
                    mGoogleCardsAdapter.clear();
                }
                list = new ArrayList<QiYuanEntry>();
                for (QiYuanEntry qiYuanEntry : entries) {
                    list.add(qiYuanEntry);
                }
                sendCheckDataMessage(4);
            }
        } else {
            sendCheckDataMessage(2);
        }
    }

    /**
     * Every result takes this path, so the list indicators are updated only by mHandler and never
     * by the worker thread itself.
     */
    private void sendCheckDataMessage(int arg) {
        Message message = mHandler.obtainMessage(1);
        message.arg1 = arg;
        mHandler.sendMessage(message);
    }

    /**
     * 实时回调告诉小伙伴被点击，并返回被点击的实体类
     */
    public interface OnImageViewClickListener {
        /**
         * Called with one of the clickType codes and the affected entry; the host decides what
         * pinning, unpinning or jiachi means for the stored data.
         */
        void onImageViewClick(String clickType, QiYuanEntry qiYuanEntry);
    }
}
