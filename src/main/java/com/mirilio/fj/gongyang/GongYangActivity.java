/*
 * Builds an offering screen of exactly five swipeable pages, one GongYangBaseAdapter view per
 * page, filled from locally stored GongYangEntry rows and padded with empty pages. It also plays
 * looping-page music through MediaPlayControls, lets the user compose a wish in a dialog and
 * upload it as a QiYuanEntry with Bmob, and shows fetched wishes one at a time in tanmuLayout
 * through TanMuView callbacks. Network work runs on new threads whose callbacks post messages to
 * mHandler, which then updates the dialog, the shared tanmuEntries list and the daily
 * FApplication.qiyuanCount. initListViews must run before initView, because the pager adapter
 * reads pageViews as soon as it is set.
 */
package com.mirilio.fj.gongyang;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;
import cn.smssdk.gui.LoginActivity;

import com.mirilio.fj.BaseActivity;
import com.mirilio.fj.FApplication;
import com.mirilio.fj.R;
import com.mirilio.fj.db.entry.GongYangEntry;
import com.mirilio.fj.db.entry.QiYuanEntry;
import com.mirilio.fj.qiyuan.QiYuanQiangActivity;
import com.mirilio.fj.user.SpecialUser;
import com.mirilio.fj.utils.MediaPlayControls;
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.widget.MySwitchButton;
import com.mirilio.fj.widget.TanMuView;
import com.mirilio.fj.wxapi.WXShareActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for its own buttons and for the wish dialog's send and cancel
 * buttons. It is also the TanMuView callback target that receives each item view to display.
 */
public class GongYangActivity extends WXShareActivity implements View.OnClickListener, TanMuView.TanmuViewCreat {
    private ViewPager viewpager;
    private ImageButton lifoMusic;
    private ImageButton lifoQiYuan;
    private ImageButton qiYuanQiang;
    private RelativeLayout baseLayout;

    /**
     * Rebuilt on every editQiYuan call, so contentEdit, textCount and the switch fields always
     * point at the most recent dialog's views.
     */
    private Dialog qiyuanDialog;
    private Button btn_send;
    private Button btn_cancel;
    private EditText contentEdit;
    private TextView textCount;
    private MySwitchButton showmyself_switch_button;
    private MySwitchButton showall_switch_button;
    /**
     * Written on the main thread in the send click and read later by the upload thread in
     * sendQiYuan.
     */
    private String content;
    private final int maxInput = 60;
    /**
     * Compared with FApplication.qiyuanCount for signed-in users only; guests are cut off after
     * one wish in onClick.
     */
    private final int qiyuanMaxCount = 2;//每天向菩萨祈愿的最大次数

    /**
     * requestFoxiang is matched in onActivityResult. requestShowQiYuanData and uploadQiYuanData
     * are msg.what values, and the success and failure codes travel in msg.arg1.
     */
    private final int requestFoxiang = 1;
    private final int requestShowQiYuanData = 2;
    private final int uploadQiYuanData = 3;
    private final int uploadQiYuanDataSuc = 4;
    private final int uploadQiYuanDataFail = 5;
    /**
     * Reloaded from dbManager at start and on each wish tap; sendQiYuan takes the first entry's
     * foxiang, so it must not be empty by then.
     */
    private List<GongYangEntry> listGongYangEntries;
    /**
     * Set in onCreate when the current user has a non-empty donation value; cleared for the rest
     * of the activity's life once a wish hits the blacklist check.
     */
    private boolean isDonation = false;

    private boolean isPlayLifoMusic = false;
    private MediaPlayControls mediaPlayControls;

    /**
     * After initListViews it holds exactly maxGongYang pages, and the adapter serves these same
     * view objects by position.
     */
    private ArrayList<View> pageViews = null;
    private final int maxGongYang = 5;

    public TanMuView tanMuView;
    public LinearLayout tanmuLayout;
    private LayoutTransition mTransitioner;
    /**
     * True while wishes are scrolling. showTanmu sets it, and it is cleared on stop, when the
     * switch is turned off, or when the initial fetch is skipped.
     */
    public boolean isDanmuOn = true;
    /**
     * Collects fetched wishes and the user's own successful uploads. It is handed to TanMuView
     * when that view is first created.
     */
    public List<QiYuanEntry> tanmuEntries = new ArrayList<>();
    public Button tanmu_switch;
    /**
     * Time of the last fetch, used to allow a re-fetch from the switch only when more than 30
     * seconds have passed.
     */
    private long lastRequestQiyuan = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters here: pageViews must be filled before initView sets the adapter that reads
        // it.
        setContentView(R.layout.activity_gongyang_two);
        initListViews();
        initView();
        showSlide();

        // Wishes are fetched only when the show-all preference is on and the network is up.
        // Otherwise scrolling is marked off from the start.
        if (preferenceUtil.getQiYuanOnOff(this) && Utils.isNetConnected(this)) {
            lastRequestQiyuan = System.currentTimeMillis();
            checkQiYuanData();
        } else {
            isDanmuOn = false;
        }

        SpecialUser user = BaseActivity.getCurrentUser(this);
        if (user != null) {
            if (!TextUtils.isEmpty(user.getDonation())) {
                isDonation = true;
            }
        }
    }

    private void showSlide() {
        // An empty stored value means the hint has never been shown; storing "1" keeps it from
        // appearing again.
        String isSlide = preferenceUtil.getgongyangIsSlide();
        if (TextUtils.isEmpty(isSlide)) {
            preferenceUtil.setgongyangIsSlide("1");
            showAlert("我的佛堂", "我的佛堂最多可以供养五尊菩萨，左右滑动可以供养其他菩萨!");
        }
    }

    private void checkQiYuanData() {
        // Runs the query on a new thread: up to 30 wishes marked isShow and isShowMySelf "1",
        // newest updatedAt first and then by proirty descending, with the related specialUser
        // included. On success every result is appended to tanmuEntries, with no de-duplication
        // across calls. On error no message is posted, so nothing is shown.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BmobQuery<QiYuanEntry> bmobQuery = new BmobQuery<>();
                bmobQuery.setLimit(30);
                bmobQuery.order("-updatedAt,-proirty");
                bmobQuery.addWhereEqualTo("isShow", "1");
                bmobQuery.addWhereEqualTo("isShowMySelf", "1");
                bmobQuery.include("specialUser");
                bmobQuery.findObjects(new FindListener<QiYuanEntry>() {
                    @Override
                    public void done(List<QiYuanEntry> list, BmobException e) {
                        if (e == null) {
                            if (list != null && list.size() > 0) {
                                for (int i = 0; i < list.size(); i++) {
                                    tanmuEntries.add(list.get(i));
                                }
                            }
                            // mHandler was created with the activity on the main thread, so
                            // posting through it makes showTanmu run there rather than in the
                            // query callback.
                            Message message = mHandler.obtainMessage(requestShowQiYuanData);
                            mHandler.sendMessage(message);
                        }
                    }
                });
            }
        }).start();
    }

    private void initView() {
        viewpager = (ViewPager) findViewById(R.id.viewpager);
        // Pages are prebuilt views, so instantiateItem attaches the stored view and returns it as
        // its own key, which is why isViewFromObject compares identity.
        viewpager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pageViews.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(pageViews.get(position));
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pageViews.get(position));
                return pageViews.get(position);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getItemPosition(Object object) {
                return super.getItemPosition(object);
            }
        });
        // An offscreen limit of five keeps all five pages attached, so their views are not removed
        // while the user swipes.
        viewpager.setOffscreenPageLimit(maxGongYang);
        lifoMusic = (ImageButton) findViewById(R.id.lifoMusic);
        lifoMusic.setOnClickListener(this);
        lifoQiYuan = (ImageButton) findViewById(R.id.lifoQiYuan);
        lifoQiYuan.setOnClickListener(this);
        qiYuanQiang = (ImageButton) findViewById(R.id.qiYuanQiang);
        qiYuanQiang.setOnClickListener(this);
        // Music starts automatically only if the preference is on, the application's player
        // manager exists and its state is 0, 6 or -1. Every other case just shows the closed icon.
        if (preferenceUtil.getIsLifoMusic()) {
            if (((FApplication) getApplication()).mediaPlayerManager != null) {
                if (((FApplication) getApplication()).mediaPlayerManager.getPlayerState() == 0 || ((FApplication) getApplication()).mediaPlayerManager.getPlayerState() == 6 || ((FApplication) getApplication()).mediaPlayerManager.getPlayerState() == -1) {
                    lifoMusic.setImageResource(R.drawable.lifo_music_open);
                    playLifoMusic();
                } else {
                    lifoMusic.setImageResource(R.drawable.lifo_music_close);
                }
            } else {
                lifoMusic.setImageResource(R.drawable.lifo_music_close);
            }
        } else {
            lifoMusic.setImageResource(R.drawable.lifo_music_close);
        }

        tanmuLayout = (LinearLayout) findViewById(R.id.tanmuLayout);
        mTransitioner = new LayoutTransition();

        // New wish items slide in from 200 pixels above their slot over 1000 ms whenever they are
        // added to tanmuLayout.
        ObjectAnimator animIn = ObjectAnimator.ofFloat(null, "translationY", new float[]{-200f, 0f});
        animIn.setDuration(1000);
        mTransitioner.setAnimator(LayoutTransition.APPEARING, animIn);
        ObjectAnimator.ofFloat(null, "scaleY", new float[]{1f, 0f}).setDuration(600);
        tanmuLayout.setLayoutTransition(mTransitioner);

        baseLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        // Tapping the background toggles the music and wish buttons; see the relativeLayout case
        // in onClick.
        baseLayout.setOnClickListener(this);
    }

    private void initListViews() {
        // Takes at most the first five stored entries; the break runs after the fifth page is
        // added. Empty pages then fill the rest, so 2 stored entries give 2 filled and 3 empty
        // pages, and 7 give 5 filled and none empty.
        listGongYangEntries = dbManager.getAllGongYangEntry();
        if (pageViews == null) {
            pageViews = new ArrayList<View>();
        }
        int i = 0;
        for (; i < listGongYangEntries.size(); i++) {
            pageViews.add(new GongYangBaseAdapter(this, listGongYangEntries.get(i), dbManager));
            if (i == 4) {
                break;
            }
        }
        int count = maxGongYang - pageViews.size();
        for (i = 0; i < count; i++) {
            pageViews.add(new GongYangBaseAdapter(this, null, dbManager));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops this activity's MediaPlayControls when the page is destroyed.
        stopPlayLifoMusic();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lifoMusic:
                // Stopping also clears the music preference. Starting does not set it here,
                // because playLifoMusic writes it itself.
                if (isPlayLifoMusic) {
                    stopPlayLifoMusic();
                    preferenceUtil.setIsLifoMusic(false);
                    lifoMusic.setImageResource(R.drawable.lifo_music_close);
                } else {
                    playLifoMusic();
                    lifoMusic.setImageResource(R.drawable.lifo_music_open);
                }
                break;
            case R.id.lifoQiYuan:
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                // The list is reloaded because onActivityResult may have added offerings since
                // start. An empty list blocks wishing, since the upload uses entry 0.
                listGongYangEntries = dbManager.getAllGongYangEntry();
                if (listGongYangEntries == null || listGongYangEntries.size() <= 0) {
                    showToast("请善友先恭请菩萨再方可向菩萨祈愿");
                    return;
                }
                // Guests get one wish per count. At one or more, the dialog's confirm-labelled
                // button opens LoginActivity with the fromSet and isHidenSkip extras, and the
                // cancel-labelled button only dismisses.
                if (BaseActivity.getCurrentUser(GongYangActivity.this) == null) {
                    if (FApplication.qiyuanCount >= 1) {
                        mMaterialDialog.setTitle("祈愿提示")
                                .setMessage("今天已向菩萨祈愿1次,请先注册,可以获得更多祈愿次数")
                                .setCanceledOnTouchOutside(false)
                                .setNegativeButton(getResources().getString(R.string.confirm),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                mMaterialDialog.dismiss();
                                                //登录注册界面
                                                Intent i = new Intent();
                                                i.setClass(GongYangActivity.this, LoginActivity.class);
                                                i.putExtra("fromSet", true);
                                                i.putExtra("isHidenSkip", true);
                                                startActivity(i);
                                                enterActivityAnim();
                                            }
                                        })
                                .setPositiveButton(getResources().getString(R.string.cancel),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                mMaterialDialog.dismiss();
                                            }
                                        })
                                .show();
                        return;
                    } else {
                        editQiYuan();
                        return;
                    }
                }
                // Signed-in users may send up to qiyuanMaxCount wishes; with a count of 2, the
                // third tap shows the limit toast instead of the dialog.
                if (FApplication.qiyuanCount >= qiyuanMaxCount) {
                    showToast("今天已向菩萨祈愿" + qiyuanMaxCount + "次,请明天再祈愿，南无阿弥陀佛");
                } else {
                    editQiYuan();
                }
                break;
            case R.id.qiYuanQiang:
                Intent intent = new Intent();
                intent.setClass(this, QiYuanQiangActivity.class);
                startActivity(intent);
                enterActivityAnim();
                break;
            // Both background ids flip the two buttons independently, so each one toggles between
            // visible and invisible on every tap.
            case R.id.relativeLayout:
            case R.id.baseLayout:
                if (lifoMusic.getVisibility() == View.VISIBLE) {
                    lifoMusic.setVisibility(View.INVISIBLE);
                } else {
                    lifoMusic.setVisibility(View.VISIBLE);
                }
                if (lifoQiYuan.getVisibility() == View.VISIBLE) {
                    lifoQiYuan.setVisibility(View.INVISIBLE);
                } else {
                    lifoQiYuan.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btn_send:
                // Checks are repeated at send time because the count may have risen since the
                // dialog opened. The loading indicator shown here is closed by mHandler when the
                // upload reports back.
                if (FApplication.qiyuanCount >= qiyuanMaxCount) {
                    showToast("今天已向菩萨祈愿" + qiyuanMaxCount + "次,请明天再祈愿，南无阿弥陀佛");
                    return;
                }
                if (!Utils.isNetConnected(this)) {
                    showToast(R.string.disNetwork);
                    return;
                }
                if (contentEdit != null) {
                    content = contentEdit.getText().toString();
                    if (TextUtils.isEmpty(content)) {
                        showToast("请善友输入祈愿");
                        return;
                    }
                    showLoading(getResources().getString(R.string.comment_sending));
                    sendQiYuan();
                }
                break;
            case R.id.btn_cancel:
                // Needed because the dialog is built non-cancellable, so this button is the only
                // way to close it without sending.
                if (qiyuanDialog != null && qiyuanDialog.isShowing()) {
                    qiyuanDialog.dismiss();
                }
                break;
        }
    }

    private void editQiYuan() {
        // Inflates a fresh layout on each call. The counter shows maxInput minus the text length,
        // so 12 characters show "48" and empty text shows "60".
        View view = LayoutInflater.from(this).inflate(R.layout.layout_material_qiyuan, null);
        contentEdit = (EditText) view.findViewById(R.id.contentEdit);
        textCount = (TextView) view.findViewById(R.id.textCount);
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String input = contentEdit.getText().toString();
                if (!TextUtils.isEmpty(input)) {
                    textCount.setText(String.valueOf(maxInput - input.length()));
                } else {
                    textCount.setText("60");
                }
            }
        });
        showmyself_switch_button = (MySwitchButton) view.findViewById(R.id.showmyself_switch_button);
        if (preferenceUtil.getQiYuanToMyselfOnOff(this)) {
            showmyself_switch_button.setText(R.string.showmyself_switch_button_y);
        } else {
            showmyself_switch_button.setText(R.string.showmyself_switch_button_n);
        }
        // The label is chosen from the preference after it is written, so the text always matches
        // the stored value. That value decides isShowMySelf on upload and whether your own wish is
        // added to the scroll.
        showmyself_switch_button.setChecked(preferenceUtil.getQiYuanToMyselfOnOff(this));
        showmyself_switch_button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                preferenceUtil.setQiYuanToMyselfOnOff(GongYangActivity.this, isChecked);
                if (preferenceUtil.getQiYuanToMyselfOnOff(GongYangActivity.this)) {
                    showmyself_switch_button.setText(R.string.showmyself_switch_button_y);
                } else {
                    showmyself_switch_button.setText(R.string.showmyself_switch_button_n);
                }
            }
        });

        showall_switch_button = (MySwitchButton) view.findViewById(R.id.showall_switch_button);
        if (preferenceUtil.getQiYuanOnOff(this)) {
            showall_switch_button.setText(R.string.qiyuan_switch_button_y);
        } else {
            showall_switch_button.setText(R.string.qiyuan_switch_button_n);
        }
        showall_switch_button.setChecked(preferenceUtil.getQiYuanOnOff(this));
        showall_switch_button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Turning on shows cached wishes at once. With nothing cached, it refetches only
                // if the last request was over 30 seconds ago; toggled 10 seconds after a fetch,
                // nothing happens. Turning off stops TanMuView.
                preferenceUtil.setQiYuanOnOff(GongYangActivity.this, isChecked);
                if (preferenceUtil.getQiYuanOnOff(GongYangActivity.this)) {
                    showall_switch_button.setText(R.string.qiyuan_switch_button_y);
                    //界面数据立即显示
                    if (tanmuEntries != null && tanmuEntries.size() > 0) {
                        showTanmu(tanmuEntries);
                    } else {
                        if (System.currentTimeMillis() - lastRequestQiyuan > 30 * 1000) {
                            lastRequestQiyuan = System.currentTimeMillis();
                            checkQiYuanData();
                        }
                    }
                } else {
                    showall_switch_button.setText(R.string.qiyuan_switch_button_n);
                    isDanmuOn = false;
                    if (tanMuView != null) {
                        tanMuView.stopTanMu();
                    }
                }
            }
        });

        btn_send = (Button) view.findViewById(R.id.btn_send);
        btn_send.setOnClickListener(this);
        btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);
        // requestWindowFeature is called before setContentView, as Android requires. The
        // transparent background and full display width let the layout set its own look. Disabling
        // cancel means only the cancel button or a successful send closes it.
        qiyuanDialog = new Dialog(this);
        qiyuanDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        qiyuanDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // 不显示系统的标题栏
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = qiyuanDialog.getWindow().getAttributes();
        lp.width = display.getWidth(); //设置宽度
        qiyuanDialog.getWindow().setAttributes(lp);
        qiyuanDialog.getWindow().setContentView(view);
        qiyuanDialog.setCancelable(false);
        qiyuanDialog.setCanceledOnTouchOutside(false);
        qiyuanDialog.show();
    }

    private void sendQiYuan() {
        // Builds the entry on a new thread using content, the show-to-myself preference as "1" or
        // "0", the current user, and the first offering's foxiang. isShow becomes "1" only for
        // donation users whose text passes the blacklist and whose upload authority is empty or
        // "1". Otherwise isShow stays unset, and checkQiYuanData's isShow filter then leaves that
        // wish out of fetched lists.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final QiYuanEntry uploadQiYuan = new QiYuanEntry();
                uploadQiYuan.setContent(content);
                if (preferenceUtil.getQiYuanToMyselfOnOff(GongYangActivity.this)) {
                    uploadQiYuan.setIsShowMySelf("1");
                } else {
                    uploadQiYuan.setIsShowMySelf("0");
                }
                uploadQiYuan.setSpecialUser(BaseActivity.getCurrentUser(GongYangActivity.this));
                uploadQiYuan.setPusha(listGongYangEntries.get(0).foxiang);
                uploadQiYuan.setIsToTop("");
                uploadQiYuan.setToTopStartTime("");

                if (isDonation) {
                    if (Utils.isContainBlackList(GongYangActivity.this, content)) {
                        isDonation = false;
                    } else {
                        if (TextUtils.isEmpty(preferenceUtil.getUploadAuthority()) || preferenceUtil.getUploadAuthority().equals("1")) {
                            uploadQiYuan.setIsShow("1");
                        }
                    }
                }

                // The result goes back as one uploadQiYuanData message, with arg1 carrying success
                // or failure; only a success carries the saved entry in obj.
                uploadQiYuan.save(new SaveListener<String>() {
                    @Override
                    public void done(String s, BmobException e) {
                        if (e == null) {
                            Message message = mHandler.obtainMessage(uploadQiYuanData);
                            message.arg1 = uploadQiYuanDataSuc;
                            message.obj = uploadQiYuan;
                            mHandler.sendMessage(message);
                        } else {
                            Message message = mHandler.obtainMessage(uploadQiYuanData);
                            message.arg1 = uploadQiYuanDataFail;
                            mHandler.sendMessage(message);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the main thread. For uploads, the daily count rises only on success, so a failed
     * save does not use up a wish. A successful wish is added to the scroll only when the
     * show-to-myself preference is on.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case requestShowQiYuanData:
                    if (tanmuEntries != null && tanmuEntries.size() > 0) {
                        showTanmu(tanmuEntries);
                    }

                    break;
                case uploadQiYuanData:
                    closeLoading();
                    if (msg.arg1 == uploadQiYuanDataSuc) {
                        FApplication.qiyuanCount = FApplication.qiyuanCount + 1;
                        showToast(R.string.send_qiyuan_suc);
                        if (qiyuanDialog != null && qiyuanDialog.isShowing()) {
                            qiyuanDialog.dismiss();
                        }
                        if (preferenceUtil.getQiYuanToMyselfOnOff(GongYangActivity.this)) {
                            //自己弹幕显示
                            if (msg != null && msg.obj != null) {
                                tanmuEntries.add((QiYuanEntry) msg.obj);
                                if (tanMuView != null) {
                                    tanMuView.addItem((QiYuanEntry) msg.obj);
                                }
                            }
                        }
                    } else {
                        showToast(R.string.send_qiyuan_fail);
                    }
                    break;
            }
        }
    };

    public void showTanmu(List<QiYuanEntry> list) {
        // TanMuView is created once, with the list from the first call; later calls reuse it and
        // the list argument is then unused. Every call marks scrolling on and calls
        // startTanMu(100).
        if (tanMuView == null) {
            tanMuView = new TanMuView(this, list);
            tanMuView.setTanmuViewCreat(this);
        }
        isDanmuOn = true;
        tanMuView.startTanMu(100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reads the "index" extra, defaulting to 0, into GongYangConstant.type_foxiang_name for
        // the current page. An empty page gets a new entry that is inserted; when the insert does
        // not return -1, it is replaced by the last stored entry. An existing entry is updated in
        // place. Either way, the page receives the final entry.
        if (requestCode == requestFoxiang && resultCode == Activity.RESULT_OK && data != null) {
            GongYangEntry gongYangEntry = ((GongYangBaseAdapter) pageViews.get(viewpager.getCurrentItem())).getGongYangEntry();
            if (gongYangEntry == null) {
                //恭请菩萨
                gongYangEntry = new GongYangEntry();
                gongYangEntry.foxiang = GongYangConstant.type_foxiang_name[data.getIntExtra("index", 0)];
                //insert data
                ((GongYangBaseAdapter) pageViews.get(viewpager.getCurrentItem())).setFoXiang(gongYangEntry);
                if (dbManager.insertGongYangEntry(gongYangEntry) != -1) {
                    gongYangEntry = dbManager.getLastGongYangEntry();
                }
                showToast(R.string.xiuxing_lifo_request_succesed_tip);
            } else {
                //恭请菩萨
                gongYangEntry.foxiang = GongYangConstant.type_foxiang_name[data.getIntExtra("index", 0)];
                //update data
                dbManager.updateGongYangEntry(gongYangEntry);
                ((GongYangBaseAdapter) pageViews.get(viewpager.getCurrentItem())).setFoXiang(gongYangEntry);
            }
            //set data
            ((GongYangBaseAdapter) pageViews.get(viewpager.getCurrentItem())).setGongYangEntry(gongYangEntry);
        }
    }

    public void playLifoMusic() {
        // Controls are created lazily and reused. The preference is set to true before playback
        // starts. On IOException the flag is reset through stopPlayLifoMusic; other exceptions are
        // only logged.
        if (mediaPlayControls == null) {
            mediaPlayControls = new MediaPlayControls(this);
        }
        try {
            preferenceUtil.setIsLifoMusic(true);
            mediaPlayControls.startPlay("music/lifo.mp3", false);
            isPlayLifoMusic = true;
        } catch (IOException e) {
            stopPlayLifoMusic();
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void stopPlayLifoMusic() {
        // The flag is cleared even when no controls exist yet, so the next music tap always tries
        // to play.
        isPlayLifoMusic = false;
        if (mediaPlayControls != null) {
            mediaPlayControls.stopPlay();
        }
    }

    @Override
    public void getTanmuItemView(View itemView) {
        if (tanmuLayout != null) {
            if (itemView == null) {
               if ( tanmuLayout.getChildCount() > 0){
                   tanmuLayout.removeViewAt(0);
               }else{
                   tanMuView.stopTanMu();
               }
            } else {
                if (tanmuLayout.getChildCount() >= 1) {
                    tanmuLayout.removeViewAt(0);
                }

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin = 10;
                tanmuLayout.addView(itemView, layoutParams);
            }
        }
    }

    @Override
    public void tanmuItemClick(QiYuanEntry qiYuanEntry) {

    }

    @Override
    public void stopTanmuView() {
        // Clears every shown item and marks scrolling off, so a later switch-on goes through
        // showTanmu again.
        if (tanmuLayout != null) {
            tanmuLayout.removeAllViews();
        }
        isDanmuOn = false;
    }
}
