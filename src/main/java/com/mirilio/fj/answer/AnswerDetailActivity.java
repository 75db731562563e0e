/*
 * Shows one community post passed in through the intent, with a paged list of its visible comments
 * loaded from Bmob. A logged-in user can comment on the post, like it, or spend merit coins to pin
 * it. Loading runs asynchronously: checkData queries a page of up to 20 comments, parse turns the
 * result into a status, and each status is posted to mHandler. The handler then updates the
 * adapter and stops the pull indicators. The list field carries the newest page from parse to the
 * handler. A per-day counter in preferences caps comment sends, and a popup menu dims the window
 * while it is open.
 */
package com.mirilio.fj.answer;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;
import cn.smssdk.gui.LoginActivity;

import com.bumptech.glide.Glide;
import com.mirilio.fj.BaseActivity;
import com.mirilio.fj.FApplication;
import com.mirilio.fj.R;
import com.mirilio.fj.adapter.AnswerDetailAdapter;
import com.mirilio.fj.adapter.GridImageViewAdapter;
import com.mirilio.fj.db.entry.AnswerComment;
import com.mirilio.fj.db.entry.AnswerCommunity;
import com.mirilio.fj.user.SpecialUser;
import com.mirilio.fj.utils.AnimUtil;
import com.mirilio.fj.utils.PreferenceUtil;
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.widget.CircleImageView;
import com.mirilio.fj.widget.MyGridView;
import com.mirilio.fj.widget.pullrefresh.XListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AnswerDetailActivity extends BaseActivity implements
        View.OnClickListener, XListView.IXListViewListener {

    private RelativeLayout mainFrame;
    private XListView mListView;
    private AnswerDetailAdapter commentAdapter;

    /**
     * Newest page of comments from parse; the handler appends it to the adapter and uses its size
     * to decide whether load-more stays on.
     */
    private List<AnswerComment> list;

    private TextView emtfCount;
    private LinearLayout emtfCountLayout;
    private ImageView emtfImage;
    private Animation animation;
    private AnswerCommunity answerCommunity;
    private TextView sendComment;
    private TextView empty_tv;
    /**
     * Daily comment cap, checked in onActivityResult: a send goes out while today's stored count
     * is at most 4, so the fifth comment of a day is still allowed and the sixth is refused.
     */
    private int maxCommentCount = 5;
    /**
     * Draft text from the edit dialog; it survives a refused or failed send so the next dialog
     * opens prefilled, and is set to empty once a comment is saved.
     */
    private String commentContent;

    /**
     * Handler code that starts a list refresh; when arg2 is 1010 the same message also raises the
     * post's comment count on the server.
     */
    private final int request_data = 2;

    private static final float START_ALPHA = 0.7f;
    private static final float END_ALPHA = 1f;
    private AnimUtil animUtil;
    /**
     * Window alpha written by toggleBright. bright starts false, turns true after the first run
     * dims the window, and flips at the end of every run, so the next run goes the other way.
     */
    private float bgAlpha = 1f;
    private boolean bright = false;
    private static final long DURATION = 500;

    private PopupWindow mPopupWindow;

    private TextView tv_1;
    private TextView tv_2;

    private TextView titleText;
    private ImageButton menu_more;
    private TextView toTop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer_detail);

        // With no author and no content the post is treated as gone: a toast is shown and the
        // activity closes before any view is bound.
        answerCommunity = (AnswerCommunity) getIntent().getSerializableExtra(
                "answerCommunity");
        if (answerCommunity == null
                || (answerCommunity.getAuthor() == null && TextUtils
                .isEmpty(answerCommunity.getContent()))) {
            showToast("主题帖子已经不存在,南无阿弥陀佛!");
            finish();
            return;
        }

        init();

        emtfCountLayout = (LinearLayout) findViewById(R.id.emtfCountLayout);
        emtfCountLayout.setOnClickListener(this);
        emtfImage = (ImageView) findViewById(R.id.emtfImage);
        emtfCount = (TextView) findViewById(R.id.emtfCount);
        if (answerCommunity.getLikes() != null) {
            emtfCount.setText(String.valueOf(answerCommunity.getLikes()));
        }

        sendComment = (TextView) findViewById(R.id.sendComment);
        sendComment.setOnClickListener(this);

        toTop = (TextView) findViewById(R.id.toTop);
        toTop.setOnClickListener(this);
        // A post whose isTop is already "1" hides the pin button.
        if ("1".equals(answerCommunity.getIsTop())) {
            toTop.setVisibility(View.GONE);
        } else {
            toTop.setVisibility(View.VISIBLE);
        }

        mListView = (XListView) findViewById(R.id.activity_mylist_listview);
        mListView.setPullRefreshEnable(true);
        // Load-more stays off until a full page of 20 arrives; the handler turns it on.
        mListView.setPullLoadEnable(false);
        mListView.setXListViewListener(this);
        mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        mListView.addHeaderView(initHeadView());

        commentAdapter = new AnswerDetailAdapter(this);
        mListView.setAdapter(commentAdapter);

        // Starts empty, so addAll adds nothing here; the first page comes through the delayed
        // message below.
        list = new ArrayList<AnswerComment>();
        commentAdapter.addAll(list);

        mainFrame = (RelativeLayout) findViewById(R.id.mainFrame);

        titleText = (TextView) findViewById(R.id.titleText);
        titleText.setText(getResources().getString(R.string.xiangqing));

        menu_more = (ImageButton) findViewById(R.id.menu_more);
        menu_more.setOnClickListener(this);

        // The first load is not run directly: after 500 ms the handler receives request_data with
        // arg2 0, turns load-more off and asks the list to refresh.
        Message message = mHandler.obtainMessage(request_data);
        mHandler.sendMessageDelayed(message, 500);

        // Played on the like icon when a like is accepted.
        animation = AnimationUtils.loadAnimation(this,
                R.anim.confession_click);
    }

    /**
     * Builds the header that holds the post itself: author, time, text and image grid. It also
     * binds empty_tv, which parse shows when a refresh finds no comments and which opens the
     * comment dialog when tapped.
     */
    private View initHeadView() {
        View view = getLayoutInflater().inflate(
                R.layout.answer_detail_headview, null);

        CircleImageView userHeader = (CircleImageView) view.findViewById(R.id.userHeader);
        TextView userName = (TextView) view.findViewById(R.id.userName);
        TextView postTime = (TextView) view.findViewById(R.id.postTime);
        TextView myContent = (TextView) view.findViewById(R.id.myContent);

        empty_tv = (TextView) view.findViewById(R.id.empty_tv);
        empty_tv.setOnClickListener(this);

        MyGridView lv_image = (MyGridView) view.findViewById(R.id.lv_image);

        String[] fileList;
        String fileListPath = answerCommunity.getFileListPath();
        if (TextUtils.isEmpty(fileListPath)) {
            lv_image.setVisibility(View.GONE);
        } else {
            lv_image.setVisibility(View.VISIBLE);

            // fileListPath holds image URLs joined by ";", so "a.jpg;b.jpg" gives two grid cells;
            // tapping cell 1 opens the picture browser at position 1 with the whole list.
            fileList = fileListPath.split(";");

            final List<String> photos = Arrays.asList(fileList);
            GridImageViewAdapter gridImageViewAdapter = new GridImageViewAdapter(this,
                    photos, new GridImageViewAdapter.GridOnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    BrowsePictureActivity.startActivity(
                            AnswerDetailActivity.this,
                            photos, position);
                }
            });
            lv_image.setAdapter(gridImageViewAdapter);
        }

        SpecialUser specialUser = answerCommunity.getAuthor();

        // A missing author or blank nick falls back to a fixed string resource; a missing author
        // or blank icon URL shows the default avatar.
        if (specialUser != null
                && !TextUtils.isEmpty(specialUser.getNick())) {
            userName.setText(specialUser.getNick());
        } else {
            userName.setText(getResources().getString(R.string.shanyou));
        }

        if (specialUser != null) {
            String imageUrl = specialUser.getHeadIconUrl();
            if (!TextUtils.isEmpty(imageUrl)) {
                Glide.with(this).load(imageUrl).placeholder(R.drawable.user_default_header)
                        .error(R.drawable.user_default_header)
                        .into(userHeader);
            } else {
                Glide.with(this).load(R.drawable.user_default_header).into(userHeader);
            }
        } else {
            Glide.with(this).load(R.drawable.user_default_header).into(userHeader);
        }

        // Reparses the creation time with a pattern that ends at the minute, so the seconds are
        // dropped.
        postTime.setText(Utils.StringPattern(
                answerCommunity.getCreatedAt(),
                "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"));

        myContent.setText(answerCommunity.getContent());

        return view;
    }

    /**
     * Queries one page of comments for this post: only rows with isShow true, newest first, with
     * the comment author and post author included. direction is -1 for refresh and -2 for
     * load-more, and is used only in parse.
     */
    private void checkData(final int direction) {
        if (!Utils.isNetConnected(this)) {
            Toast.makeText(this, "请检查网络!", Toast.LENGTH_LONG).show();
            // This reaches the handler as what 1, arg1 checkData_fail, the failure
            // branch. That shows the error and stops the indicators.
            sendCheckDataMessage(checkData_fail);
        } else {
            BmobQuery<AnswerComment> bmobQuery = new BmobQuery<AnswerComment>();
            bmobQuery.setLimit(20);
            bmobQuery.order("-createdAt");
            AnswerCommunity post = new AnswerCommunity();
            post.setObjectId(answerCommunity.getObjectId());
            bmobQuery.addWhereEqualTo("postId", new BmobPointer(post));
            bmobQuery.addWhereEqualTo("isShow", true);
            bmobQuery.include("author,postId.author");
            // The skip is the number of rows already in the adapter: 0 after onRefresh clears it,
            // and 20 on the first load-more after a full page, so the second page starts at row
            // 20.
            bmobQuery.setSkip(commentAdapter.getCount());
            // The listener only hands off to parse or posts a failure; every view change happens
            // in mHandler.
            bmobQuery.findObjects(new FindListener<AnswerComment>() {
                @Override
                public void done(List<AnswerComment> comments, BmobException e) {
                    if (e == null) {
                        parse(comments, direction);
                    } else {
                        sendCheckDataMessage(checkData_fail);
                    }
                }
            });
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Code 1 carries a load status in arg1; each status ends in onLoad, which stops
                // both pull indicators.
                case 1:
                    if (msg.arg1 == checkData_success) {
                        // A page of 20, the query limit, may have more rows behind it, so
                        // load-more is enabled; 19 or fewer means the end was reached.
                        if (list != null && list.size() >= 20) {
                            mListView.setPullLoadEnable(true);
                        } else {
                            mListView.setPullLoadEnable(false);
                        }
                        mListView.requestLayout();
                        commentAdapter.addAll(list);

                    } else if (msg.arg1 == checkData_nodata) {
                        showToast("暂时没有更多数据了!");
                        mListView.setPullLoadEnable(false);
                    } else if (msg.arg1 == checkData_fail) {
                        showToast("请求数据失败!");
                    }
                    onLoad();
                    break;
                // Sent by onCreate after 500 ms and by sendComment 200 ms after a save; only the
                // latter sets arg2 to 1010.
                case request_data:
                    mListView.setPullLoadEnable(false);
                    mListView.refresh();

                    if (msg.arg2 == 1010) {
                        uploadPinglunCount(answerCommunity.getObjectId());
                    }
                    break;
            }
        }
    };

    /**
     * Turns a page result into a handler status. A null result counts as a failure. An empty one
     * stops load-more, and on a refresh also shows the empty hint.
     */
    private void parse(List<AnswerComment> comments, int direction) {
        if (comments != null) {
            if (comments.size() == 0) {
                if (direction == -1) {
                    empty_tv.setVisibility(View.VISIBLE);
                }
                sendCheckDataMessage(checkData_nodata);
            } else {

                empty_tv.setVisibility(View.GONE);
                // On refresh the adapter is cleared right before the new page is handed over, so
                // the list is replaced rather than extended.
                if (direction == -1) {
                    commentAdapter.clear();
                }

                // A fresh list per page, so the handler appends only this page and never an
                // earlier one again.
                list = new ArrayList<AnswerComment>();
                list.addAll(comments);

                sendCheckDataMessage(checkData_success);
            }

        } else {
            sendCheckDataMessage(checkData_fail);
        }
    }

    /**
     * Posts code 1 with the given status in arg1, routing every load outcome through
     * handleMessage.
     */
    private void sendCheckDataMessage(int arg) {
        Message message = mHandler.obtainMessage(1);
        message.arg1 = arg;
        mHandler.sendMessage(message);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mainFrame.setBackgroundColor(getResources().getColor(R.color.white));
        // Reloads the coin balance each time the screen returns to the front, before any pin check
        // reads gdCoin.
        initgdCoin();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the comment dialog started in onClick.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            commentContent = data.getStringExtra("commentContent");
            if (!TextUtils.isEmpty(commentContent)) {


                // With the cap at 5 this sends while today's count is 0 to 4, and otherwise shows
                // the limit prompt with the draft kept.
                if (getCommentCount() <= maxCommentCount - 1) {
                    sendComment(commentContent);
                } else {
                    showToast(R.string.comment_max_prompt);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {

            // Tapping the empty hint and tapping the send button open the same edit dialog;
            // without a current user the login screen opens instead.
            case R.id.empty_tv:
            case R.id.sendComment:

                if (getCurrentUser(this) != null) {
                    Intent intent = new Intent();
                    intent.setClass(AnswerDetailActivity.this,
                            DialogEditActivity.class);
                    if (!TextUtils.isEmpty(commentContent)) {
                        intent.putExtra("commentContent", commentContent);
                    }
                    startActivityForResult(intent, 1);
                } else {
                    Intent loginIntent = new Intent();
                    loginIntent.setClass(AnswerDetailActivity.this, LoginActivity.class);
                    loginIntent.putExtra("isHidenSkip", true);
                    startActivity(loginIntent);
                    enterActivityAnim();
                    showToast(R.string.login_first);
                }

                break;

            case R.id.emtfCountLayout:
                // A post id already in FApplication.confessionLike is not liked again; the id is
                // added after the first like.
                if (FApplication.confessionLike.contains(answerCommunity
                        .getObjectId())) {
                    showToast(getResources().getString(
                            R.string.no_repeat_operation));
                } else {
                    showToast(getResources().getString(
                            R.string.namoanituofo));

                    emtfImage.startAnimation(animation);

                    // The local count is raised at once so the screen updates without waiting;
                    // uploadBrowseCount then increments likes on the server.
                    if (answerCommunity.likes == null) {
                        answerCommunity.likes = 1;
                    } else {
                        answerCommunity.likes = answerCommunity.likes + 1;
                    }

                    emtfCount.setText(String.valueOf(answerCommunity.getLikes()));

                    FApplication.confessionLike.add(answerCommunity
                            .getObjectId());
                    uploadBrowseCount("1", answerCommunity.getObjectId());
                }
                break;

            case R.id.menu_more:

                // The popup and the animator are built once and reused; showPop rebuilds the popup
                // content on every open.
                if (mPopupWindow == null) {
                    mPopupWindow = new PopupWindow(this);
                }

                if (animUtil == null) {
                    animUtil = new AnimUtil();
                }

                showPop();
                toggleBright();
                break;

            case R.id.toTop:
                showToTop(answerCommunity);
                break;

            // Both menu entries only close the popup, and closing it runs the brightening
            // animation.
            case R.id.tv_1:

                if (mPopupWindow != null) {
                    mPopupWindow.dismiss();
                }
                break;

            case R.id.tv_2:

                if (mPopupWindow != null) {
                    mPopupWindow.dismiss();
                }
                break;
        }

    }

    /**
     * Ignores fast double taps. Reloads the coin balance, then asks the user to confirm the
     * 300-coin cost, or offers a donation when gdCoin is below 300.
     */
    private void showToTop(final AnswerCommunity answerCommunity) {
        if (!Utils.isFastDoubleClick()) {

            initgdCoin();
            if (gdCoin >= 300) {
                // Here the negative button carries the confirm label and runs the pin, while the
                // positive button carries the cancel label.
                mMaterialDialog.setTitle("置顶提示")
                        .setMessage("帮善友置顶帖子,需要花费300功德,确定置顶吗?")
                        .setCanceledOnTouchOutside(false)
                        .setNegativeButton(
                                getResources().getString(R.string.confirm),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mMaterialDialog.dismiss();
                                        showLoading("正在执行置顶中...", true);
                                        uploadToTop(300, answerCommunity);
                                    }
                                })
                        .setPositiveButton(
                                getResources().getString(R.string.cancel),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mMaterialDialog.dismiss();
                                    }
                                }).show();
            } else {
                showGetGongde(300);
            }
        }
    }

    /**
     * Shows the current balance and the needed amount; confirming opens the donation picker over
     * mainFrame, with itemsOnClick handling its buttons.
     */
    private void showGetGongde(int needGd) {
        mMaterialDialog
                .setTitle("您当前功德值:" + gdCoin)
                .setMessage(
                        getResources()
                                .getString(
                                        R.string.totop_pay_less,
                                        needGd))
                .setCanceledOnTouchOutside(false)
                .setNegativeButton(
                        getResources().getString(R.string.confirm),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mMaterialDialog.dismiss();
                                showDonationSelect(
                                        findViewById(R.id.mainFrame),
                                        itemsOnClick);
                            }
                        })
                .setPositiveButton(
                        getResources().getString(R.string.cancel),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mMaterialDialog.dismiss();
                            }
                        }).show();
    }

    /**
     * The donate button reads the chosen amount from menuWindow, closes it and starts the donation
     * with the tag "pay_confession"; other ids do nothing.
     */
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {

        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.btn_donation:
                    String mPayVlue = menuWindow.getRadioGroupSelectValue();
                    menuWindow.dismiss();
                    gotoDonation(mPayVlue, "pay_confession");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Marks the post pinned, using the current time in milliseconds as the start time, and saves
     * it. payGdCoin with type "6" is called only after a successful update, so a failed update
     * only shows a toast.
     */
    public void uploadToTop(final int toTopCoin, AnswerCommunity answerCommunity) {
        answerCommunity.setIsTop("1");
        answerCommunity
                .setToTopStartTime(String.valueOf(System.currentTimeMillis()));
        answerCommunity.update(answerCommunity.getObjectId(),
                new UpdateListener() {
                    @Override
                    public void done(BmobException e) {
                        closeLoading();
                        if (e == null) {
                            payGdCoin(toTopCoin, "6");
                            showAlert("置顶提示", "置顶成功,有效时长为36小时");
                        } else {
                            showToast("置顶失败!");
                        }
                    }
                });
    }

    /**
     * Saves a new comment that points at this post. It is saved visible only when its text passes
     * the blacklist check and the stored upload authority is empty or "1"; otherwise it is saved
     * hidden, and checkData never loads it.
     */
    private void sendComment(final String content) {
        if (!Utils.isNetConnected(this)) {
            showToast("请检查网络!");
            sendCheckDataMessage(checkData_fail);
        } else {
            final SpecialUser user = getCurrentUser(this);

            AnswerCommunity post = new AnswerCommunity();
            post.setObjectId(answerCommunity.getObjectId());

            final AnswerComment comment = new AnswerComment();
            comment.setContent(content);
            comment.setPostId(post);
            comment.setAuthor(user);

            if (!Utils.isContainBlackList(this, content)) {
                if (TextUtils.isEmpty(preferenceUtil.getUploadAuthority())
                        || preferenceUtil.getUploadAuthority().equals("1")) {
                    comment.setShow(true);
                } else {
                    comment.setShow(false);
                }
            } else {
                comment.setShow(false);
            }

            comment.setCommentLikes(0);
            comment.save(new SaveListener<String>() {
                @Override
                public void done(String objectId, BmobException e) {
                    // After a save the draft is cleared, and after 200 ms a request_data message
                    // with arg2 1010 refreshes the list and increments commentCount. The day's
                    // counter is raised last.
                    if (e == null) {
                        commentContent = "";
                        showToast(R.string.comment_send_suc);

                        Message message = mHandler.obtainMessage(request_data);
                        message.arg2 = 1010;
                        mHandler.sendMessageDelayed(message, 200);

                        if (user != null) {
                            chechAuthority(user.getUsername());
                        }

                        saveCommentCount();
                    } else {
                        showToast(R.string.comment_send_fail);
                    }
                }
            });
        }
    }

    /**
     * Sends an increment of likes by 1 for the given post id, through a new object that carries
     * only that change; the result is ignored.
     */
    public void uploadBrowseCount(String type, String objectId) {
        AnswerCommunity mAnswerCommunity = new AnswerCommunity();
        mAnswerCommunity.increment("likes", 1);

        mAnswerCommunity.update(objectId, new UpdateListener() {
            @Override
            public void done(BmobException e) {
            }
        });
    }

    /**
     * Same pattern for commentCount; the handler calls it once per successful comment.
     */
    public void uploadPinglunCount(String objectId) {
        AnswerCommunity mAnswerCommunity = new AnswerCommunity();
        mAnswerCommunity.increment("commentCount", 1);

        mAnswerCommunity.update(objectId, new UpdateListener() {
            @Override
            public void done(BmobException e) {
            }
        });
    }

    /**
     * Refresh clears the adapter first so checkData skips 0 rows, and keeps load-more off until
     * the handler sees a full page.
     */
    @Override
    public void onRefresh() {
        if (Utils.isNetConnected(this)) {
            commentAdapter.clear();
            mListView.setPullLoadEnable(false);
            checkData(-1);
        } else {
            onLoad();
            showToast(R.string.Network_error);
        }
    }

    /**
     * Load-more keeps the current rows and uses their count as the skip.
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
     * Stops both indicators, whichever one was running.
     */
    private void onLoad() {

        mListView.stopRefresh();
        mListView.stopLoadMore();
    }

    private void showPop() {
        View view = LayoutInflater.from(this).inflate(R.layout.pop_menu, null);
        mPopupWindow.setContentView(view);
        mPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        mPopupWindow.setAnimationStyle(R.style.pop_menu);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        // Drops down from the menu button, shifted 100 pixels to the left.
        mPopupWindow.showAsDropDown(menu_more, -100, 0);

        // Dismissing the popup, whether by a menu entry or by an outside touch, runs toggleBright
        // again, which brings the window back to full alpha.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                toggleBright();
            }
        });

        tv_1 = (TextView) view.findViewById(R.id.tv_1);
        tv_2 = (TextView) view.findViewById(R.id.tv_2);

        tv_1.setOnClickListener(this);
        tv_2.setOnClickListener(this);

    }

    /**
     * Animates progress from 0.7 to 1 over 500 ms. When bright is false the alpha is 1.7 minus
     * progress, so it goes from 1.0 to 0.7 and dims; when bright is true it follows progress from
     * 0.7 back to 1.0. Each finished run flips bright, so opening and dismissing alternate.
     */
    private void toggleBright() {
        animUtil.setValueAnimator(START_ALPHA, END_ALPHA, DURATION);

        animUtil.addUpdateListener(new AnimUtil.UpdateListener() {
            @Override
            public void progress(float progress) {

                bgAlpha = bright ? progress : (START_ALPHA + END_ALPHA
                        - progress);
                backgroundAlpha(bgAlpha);
            }
        });
        animUtil.addEndListner(new AnimUtil.EndListener() {
            @Override
            public void endUpdate(Animator animator) {
                bright = !bright;
            }
        });
        animUtil.startAnimator();
    }

    /**
     * Applies the alpha to the whole activity window and sets the dim-behind flag.
     */
    private void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Stores today's comment count as date + splitStr + count. A record from today with count 3
     * becomes count 4. An empty record, or one from another day, restarts at 1. A record that does
     * not split into two parts is left as it is.
     */
    private void saveCommentCount() {

        String uploadRecord = preferenceUtil.getString("commentAnswerRecord",
                "");

        if (TextUtils.isEmpty(uploadRecord)) {
            preferenceUtil.setString("commentAnswerRecord", Utils.getDate()
                    + UploadAnswerActivity.splitStr + 1);
        } else {
            String[] record = uploadRecord
                    .split(UploadAnswerActivity.splitStr);
            if (record.length == 2) {
                if (record[0].equals(Utils.getDate())) {

                    preferenceUtil.setString("commentAnswerRecord", Utils
                            .getDate()
                            + UploadAnswerActivity.splitStr
                            + (Integer.valueOf(record[1]) + 1));
                } else {
                    preferenceUtil.setString("commentAnswerRecord", Utils
                            .getDate()
                            + UploadAnswerActivity.splitStr + 1);
                }
            }
        }
    }

    /**
     * Returns today's stored count, or 0 when the record is empty, does not split into two parts,
     * or is from an earlier day. A record from an earlier day is also wiped, so saveCommentCount
     * then starts again from 1.
     */
    private int getCommentCount() {

        int uploadCount = 0;

        PreferenceUtil preferenceUtil = new PreferenceUtil(this);

        String uploadRecord = preferenceUtil.getString("commentAnswerRecord",
                "");

        if (TextUtils.isEmpty(uploadRecord)) {
            uploadCount = 0;
        } else {
            String[] record = uploadRecord
                    .split(UploadAnswerActivity.splitStr);

            if (record.length == 2) {
                if (record[0].equals(Utils.getDate())) {
                    uploadCount = Integer.valueOf(record[1]);
                } else {
                    uploadCount = 0;
                    preferenceUtil.setString("commentAnswerRecord", "");
                }
            }
        }

        return uploadCount;
    }
}
