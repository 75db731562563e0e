/*
 * Runs the settings screen: it reads stored preferences into radio buttons, switches and titles
 * when created, writes each change straight back through the inherited preferenceUtil, and
 * refreshes the user header, nickname and merit coin on every resume. Clicks from the rows, radio
 * buttons and popups all go through one onClick switch and the itemsOnClick listener. Network work
 * uses Bmob queries and updates with async callbacks. A reward claim chains chechReward,
 * showRewardMessage, receiveReward, uploadCoin and clearRewardInfo, passing the record id through
 * the objectId field. The sleep timer lives in the application-wide countDownHelper and
 * FApplication.sleepTime, so it outlives this screen, and this activity only shows its ticks.
 */
package com.mirilio.fj.set;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.UpdateListener;
import cn.smssdk.gui.LoginActivity;

import com.bumptech.glide.Glide;
import com.mirilio.fj.FApplication;
import com.mirilio.fj.R;
import com.mirilio.fj.confession.UserAuthority;
import com.mirilio.fj.db.entry.Ccover;
import com.mirilio.fj.order.MyOrderActivity;
import com.mirilio.fj.user.SpecialUser;
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.widget.CircleImageView;
import com.mirilio.fj.widget.MySwitchButton;
import com.mirilio.fj.wxapi.WXShareActivity;
import com.hyphenate.EMCallBack;
import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.easeui.utils.EaseUserUtils;

import java.util.List;

/**
 * Also serves as the countdown helper's finish listener, so it receives tick and finishTick for
 * the shared sleep timer.
 */
public class Settings extends WXShareActivity implements  View.OnClickListener,CountDownHelper.OnFinishListener {
    /**
     * Member labels are appended straight after the nickname (or before the coin count when logged
     * out), so each already carries its own brackets and colon.
     */
    public static final String member_pt = "(普通会员):";//普通会员
    public static final String member_dz = "(善友):";//善友
    public static final String member_gd = "(功德会员):";//功德会员
    /**
     * These content background, voice and scroll speed values are what this screen stores and
     * compares against the stored preference. They are public so other screens can read the same
     * values.
     */
    public static final String content_bg_white = "white";
    public static final String content_bg_yellow = "yellow";
    public static final  String voice_person_man = "xiaoyu";
    public static final  String voice_person_women = "xiaoyan";
    public static final  int scroll_speed_low = 1;
    public static final  int scroll_speed_mid = 2;
    public static final  int scroll_speed_fast = 3;
    /**
     * Stored mode value: onCreate treats anything other than mode_set_night as daytime.
     */
    public static final int mode_set_night = 1;
    public static final int mode_set_daytime = 2;
    /**
     * Font sizes stored as-is by saveFontSize. initRadioButton matches the stored value only
     * against these four, so any other stored size leaves every font radio unchecked.
     */
    private final int FONTSIZE_SMALL = 18;
    private final int FONTSIZE_MEDIUM = 24;
    private final int FONTSIZE_LARGE = 26;
    private final int FONTSIZE_HUGE = 30;
    private ImageButton back;
    private TextView titleText;
    private RelativeLayout mode_set,mark_set,version_set,about_set,shareApp_set,feedback_set,sleep_set,reward_set,logout_set,myOrder,donation_set;
    private TextView versionName;
    private TextView coin;
    private TextView sleepTime;
    private MySwitchButton mSwitchButton;
    private LinearLayout scrollSpeedLayout;
    private RadioButton  onFontsize_smallClick,onFontsize_mediumClick,onFontsize_largeClick,onFontsize_hugeClcik,voice_person_womenClick,voice_person_manClick,content_bg_whiteClick,content_bg_yellowClick;
    private RadioButton scroll_set_slowClick,scroll_set_midClick,scroll_set_fastClick;
    private LinearLayout loginLayout,userNameLayout;
    private TextView userName;
    private CircleImageView userHeader;
    private LinearLayout user_info;
    private TextView unloginCoin;
    private MySwitchButton push_switch_button;
    private MySwitchButton qiyuan_switch_button;
    private Button login_register;
    private Dialog dialog;
    /**
     * Created anew by showSleepTimeSelect each time. itemsOnClick dismisses it, so it must already
     * exist when a sleep item is clicked.
     */
    public SelectSleepTimePopupWindow timePopupWindow;
    /**
     * Id of the reward record found by chechReward. uploadCoin's success callback reads it later
     * to clear that record, so it must be set before a reward is uploaded.
     */
    private String objectId;
    /**
     * Wires every row and radio button to this activity's onClick and sets each title and switch
     * from stored preferences. The user header and coin text are filled in onResume, not here, so
     * they refresh after returning from login or profile editing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);
        // Runs before the other views are looked up because it only needs the radio buttons, and
        // it checks them from preferences before any click can arrive.
        initRadioButton();
        user_info = (LinearLayout)findViewById(R.id.user_info);
        user_info.setOnClickListener(this);
        myOrder = (RelativeLayout) findViewById(R.id.myOrder);
        myOrder.setOnClickListener(this);
        shareApp_set = (RelativeLayout) findViewById(R.id.shareApp_set);
        shareApp_set.setOnClickListener(this);
        feedback_set = (RelativeLayout)findViewById(R.id.feedback_set);
        feedback_set.setOnClickListener(this);
        mode_set = (RelativeLayout)findViewById(R.id.mode_set);
        mode_set.setOnClickListener(this);
        mark_set = (RelativeLayout)findViewById(R.id.mark_set);
        mark_set.setOnClickListener(this);
        donation_set = (RelativeLayout)findViewById(R.id.donation_set);
        donation_set.setOnClickListener(this);
        version_set = (RelativeLayout)findViewById(R.id.version_set);
        version_set.setOnClickListener(this);
        about_set = (RelativeLayout)findViewById(R.id.about_set);
        about_set.setOnClickListener(this);
        sleep_set = (RelativeLayout)findViewById(R.id.sleep_set);
        sleep_set.setOnClickListener(this);
        reward_set = (RelativeLayout)findViewById(R.id.reward_set);
        reward_set.setOnClickListener(this);
        logout_set = (RelativeLayout)findViewById(R.id.logout_set);
        // The logout row's visibility is decided only at creation. A login made while this
        // activity stays alive does not show it until it is created again.
        if(getCurrentUser(this)!=null){
            logout_set.setVisibility(View.VISIBLE);
        }else{
            logout_set.setVisibility(View.GONE);
        }
        logout_set.setOnClickListener(this);
        sleepTime = (TextView)findViewById(R.id.sleepTime); //剩余时间
        // Registers this activity again so a timer started before this screen opened still reports
        // its ticks to this screen's label.
        FApplication.getInstance().countDownHelper.setOnFinishListener(this);
        versionName = (TextView)findViewById(R.id.versionName); //app版本
        versionName.setText("当前版本:v" + Utils.getAppVersionName(this));
        coin = (TextView)findViewById(R.id.coin);
        userName = (TextView)findViewById(R.id.userName);
        userNameLayout = (LinearLayout)findViewById(R.id.userNameLayout);
        login_register = (Button)findViewById(R.id.login_register);
        login_register.setOnClickListener(this);
        loginLayout = (LinearLayout)findViewById(R.id.loginLayout);
        unloginCoin = (TextView)findViewById(R.id.unloginCoin);

        TextView secondItemTitle = (TextView)findViewById(R.id.second_item_title);
        // The row's title doubles as the current-state marker: onClick compares the title text to
        // decide which mode to switch to, so the title and the stored mode must change together.
        if(preferenceUtil.getModeSet(this)==mode_set_night){
            secondItemTitle.setText(getResources().getString(R.string.mode_set_night));
        }else {
            secondItemTitle.setText(getResources().getString(R.string.mode_set_daytime));
        }

        TextView markTitle = (TextView)findViewById(R.id.mark_title);
        // Any non-zero mark setting counts as on and shows the close title. onClick only ever
        // stores 1 or 0.
        if(preferenceUtil.getMarkset(this)!=0){
            markTitle.setText(getResources().getString(R.string.close_mark_title));
        }else {
            markTitle.setText(getResources().getString(R.string.open_mark_title));
        }
        titleText = (TextView)findViewById(R.id.titleText);
        titleText.setText("设置");
        back = (ImageButton)findViewById(R.id.back);
        // Tints the button while pressed and clears the tint on release as a press highlight.
        back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    v.setBackgroundColor(getResources().getColor(R.color.titleBarBtnSelectColor));

                }else if(event.getAction() == MotionEvent.ACTION_UP){
                    v.setBackgroundColor(getResources().getColor(R.color.transparent));
                }
                // Returning false leaves the event unconsumed, so the click listener below still
                // fires.
                return false;
            }
        });
        // Goes through setResult so the caller always gets the isResetFont result, the same as the
        // hardware back key.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult();
            }
        });
        scrollSpeedLayout = (LinearLayout)findViewById(R.id.scrollSpeedLayout);
        // The speed choices only show while auto-scroll is on. The listener below calls this again
        // after storing each toggle.
        setIsVisibleSpeedLayout();

        mSwitchButton = (MySwitchButton)findViewById(R.id.switch_button);
        mSwitchButton.setChecked(preferenceUtil.getScrollSelf(this));
        // Stores the new state first because setIsVisibleSpeedLayout reads it back from
        // preferences rather than from isChecked.
        mSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferenceUtil.setScrollSelf(Settings.this,isChecked);
                setIsVisibleSpeedLayout();
            }
        });

        push_switch_button = (MySwitchButton)findViewById(R.id.push_switch_button);
        push_switch_button.setChecked(preferenceUtil.getPushOnOff(this));
        push_switch_button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferenceUtil.setPushOnOff(Settings.this,isChecked);
                // Turning push off shows a dialog that needs an explicit confirm (tapping outside
                // will not close it); turning it on only shows a toast.
                if(!isChecked){
                    mMaterialDialog.setTitle("文章推送提示")
                            .setMessage("每日文章推送功能已关闭，不会再收到推送文章，南无阿弥陀佛!")
                            .setCanceledOnTouchOutside(false)
                            .setNegativeButton(getResources().getString(R.string.confirm),new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mMaterialDialog.dismiss();
                                }
                            }).show();
                }else {
                    showToast("已经成功开启文章推送功能!");
                }
            }
        });

        qiyuan_switch_button = (MySwitchButton)findViewById(R.id.qiyuan_switch_button);
        // The switch text is picked from the stored value once here. The listener only stores the
        // new value and shows a matching toast.
        if(preferenceUtil.getQiYuanOnOff(this)){
            qiyuan_switch_button.setText(R.string.qiyuan_switch_button_y);
        }else {
            qiyuan_switch_button.setText(R.string.qiyuan_switch_button_n);
        }
        qiyuan_switch_button.setChecked(preferenceUtil.getQiYuanOnOff(this));
        qiyuan_switch_button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferenceUtil.setQiYuanOnOff(Settings.this,isChecked);
                if(!isChecked){
                    showToast(R.string.close_qiyuan_danmu);
                }else {
                    showToast(R.string.open_qiyuan_danmu);
                }
            }
        });

    }

    /**
     * Reads the stored auto-scroll flag rather than the switch state, so it shows the layout only
     * when the preference has already been written.
     */
    private void setIsVisibleSpeedLayout() {
        if(preferenceUtil.getScrollSelf(this)==true){
            scrollSpeedLayout.setVisibility(View.VISIBLE);
        }else {
            scrollSpeedLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Binds each radio group and checks the button for the stored value. The buttons are not in a
     * shared RadioGroup, so setRadioButtonChecked does the mutual exclusion by hand.
     */
    private void initRadioButton(){
        onFontsize_smallClick = (RadioButton)findViewById(R.id.onFontsize_smallClick);
        onFontsize_smallClick.setOnClickListener(this);

        onFontsize_mediumClick = (RadioButton)findViewById(R.id.onFontsize_mediumClick);
        onFontsize_mediumClick.setOnClickListener(this);

        onFontsize_largeClick = (RadioButton)findViewById(R.id.onFontsize_largeClick);
        onFontsize_largeClick.setOnClickListener(this);

        onFontsize_hugeClcik = (RadioButton)findViewById(R.id.onFontsize_hugeClcik);
        onFontsize_hugeClcik.setOnClickListener(this);

        // The sizes are exact matches: a stored 24 checks medium, while a value such as 20 matches
        // none and leaves all four unchecked.
        int currentFontsize = preferenceUtil.getFontSize(this);
        if(currentFontsize == FONTSIZE_SMALL){
            setRadioButtonChecked(R.id.onFontsize_smallClick);
        }else if(currentFontsize == FONTSIZE_MEDIUM){
            setRadioButtonChecked(R.id.onFontsize_mediumClick);
        }else if(currentFontsize == FONTSIZE_LARGE){
            setRadioButtonChecked(R.id.onFontsize_largeClick);
        }else if(currentFontsize == FONTSIZE_HUGE){
            setRadioButtonChecked(R.id.onFontsize_hugeClcik);
        }

        voice_person_womenClick = (RadioButton)findViewById(R.id.voice_person_womenClick);
        voice_person_womenClick.setOnClickListener(this);

        voice_person_manClick = (RadioButton)findViewById(R.id.voice_person_manClick);
        voice_person_manClick.setOnClickListener(this);

        content_bg_whiteClick = (RadioButton)findViewById(R.id.content_bg_whiteClick);
        content_bg_whiteClick.setOnClickListener(this);

        content_bg_yellowClick = (RadioButton)findViewById(R.id.content_bg_yellowClick);
        content_bg_yellowClick.setOnClickListener(this);

        // Voice and background each default to the other choice: any stored voice other than
        // voice_person_man checks the women button, and any background other than yellow checks
        // white, including null.
        String voice_person = preferenceUtil.getVoicePerson();

        if(voice_person_man.equals(voice_person)){
            setRadioButtonChecked(R.id.voice_person_manClick);
        }else {
            setRadioButtonChecked(R.id.voice_person_womenClick);
        }
        String content_bg = preferenceUtil.getContentBg();
        if(content_bg_yellow.equals(content_bg)){
            setRadioButtonChecked(R.id.content_bg_yellowClick);
        }else {
            setRadioButtonChecked(R.id.content_bg_whiteClick);
        }

        scroll_set_slowClick = (RadioButton)findViewById(R.id.scroll_set_slowClick);
        scroll_set_slowClick.setOnClickListener(this);

        scroll_set_midClick = (RadioButton)findViewById(R.id.scroll_set_midClick);
        scroll_set_midClick.setOnClickListener(this);

        scroll_set_fastClick = (RadioButton)findViewById(R.id.scroll_set_fastClick);
        scroll_set_fastClick.setOnClickListener(this);
        // Unlike voice and background, speed has no default. A stored value outside 1 to 3 leaves
        // all three unchecked.
        int scrollSpeed = preferenceUtil.getScrollSpeed();
        if(scroll_speed_low == scrollSpeed){
            setRadioButtonChecked(R.id.scroll_set_slowClick);
        }else if(scroll_speed_mid==scrollSpeed){
            setRadioButtonChecked(R.id.scroll_set_midClick);
        }else if(scroll_speed_fast==scrollSpeed){
            setRadioButtonChecked(R.id.scroll_set_fastClick);
        }
    }

    /**
     * Refreshes the header every time the screen returns, so nickname, member label and coin
     * reflect edits made on the login or profile screens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Looked up lazily on the first resume, then reused. The click listener is set again on
        // each resume, which just replaces it.
        if(userHeader==null){
            userHeader = (CircleImageView)findViewById(R.id.userHeader);
        }
        userHeader.setOnClickListener(this);
        SpecialUser user = getCurrentUser(this);
        String nickName = "";
        if(user!=null){
            userNameLayout.setVisibility(View.VISIBLE);
            loginLayout.setVisibility(View.GONE);

            // With no head icon URL, the view keeps whatever image it already shows. Glide uses
            // the default header both while loading and when loading fails.
            if(!TextUtils.isEmpty(user.getHeadIconUrl())){
                Glide.with(this).load(user.getHeadIconUrl()).placeholder(R.drawable.user_default_header).error(R.drawable.user_default_header).into(userHeader);
            }
            if(!TextUtils.isEmpty(user.getNick())){
                nickName = user.getNick();
            }else {
                // Without a nickname, the short name derived by EaseUserUtils from the stored user
                // name is shown instead.
                nickName = EaseUserUtils.getUserShotName(preferenceUtil.getUserName(this));
            }
            // isUserDonation and gdCoin are inherited. The member_gd label shows only for donors,
            // and every other logged-in user gets member_pt.
            if (isUserDonation()) {
                userName.setText(nickName + member_gd);
            } else {
                userName.setText(nickName+member_pt);
            }
            coin.setText(gdCoin + " 功德");
        }else {
            userNameLayout.setVisibility(View.GONE);
            loginLayout.setVisibility(View.VISIBLE);
            // Logged-out users still see their local coin, using the member_dz label.
            unloginCoin.setText(member_dz+gdCoin+" 功德");
        }
    }

    /**
     * Sends a view intent with a market URI for this app's own package and wraps it in a chooser
     * so the user picks which store app handles it.
     */
    public void gotoMarket(View view) {
        String marketUrl = "market://details?id=" + getPackageName();
        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        marketIntent.setData(Uri.parse(marketUrl));
        startActivity(Intent.createChooser(marketIntent, "请选择应用市场"));

    }

    /**
     * Manual radio group: it checks the button for the given id and unchecks its siblings,
     * touching only that button's group. For example, scroll_set_midClick leaves font, voice and
     * background buttons alone.
     */
    private void setRadioButtonChecked(int id){
        switch (id){
            case R.id.content_bg_whiteClick:
                content_bg_yellowClick.setChecked(false);
                content_bg_whiteClick.setChecked(true);
                break;
            case R.id.content_bg_yellowClick:
                content_bg_yellowClick.setChecked(true);
                content_bg_whiteClick.setChecked(false);
                break;
            case R.id.onFontsize_hugeClcik:
                onFontsize_smallClick.setChecked(false);
                onFontsize_mediumClick.setChecked(false);
                onFontsize_largeClick.setChecked(false);
                onFontsize_hugeClcik.setChecked(true);
                break;
            case R.id.onFontsize_largeClick:
                onFontsize_smallClick.setChecked(false);
                onFontsize_mediumClick.setChecked(false);
                onFontsize_largeClick.setChecked(true);
                onFontsize_hugeClcik.setChecked(false);
                break;
            case R.id.onFontsize_mediumClick:
                onFontsize_smallClick.setChecked(false);
                onFontsize_mediumClick.setChecked(true);
                onFontsize_largeClick.setChecked(false);
                onFontsize_hugeClcik.setChecked(false);
                break;
            case R.id.onFontsize_smallClick:
                onFontsize_smallClick.setChecked(true);
                onFontsize_mediumClick.setChecked(false);
                onFontsize_largeClick.setChecked(false);
                onFontsize_hugeClcik.setChecked(false);
                break;
            case R.id.scroll_set_fastClick:
                scroll_set_slowClick.setChecked(false);
                scroll_set_midClick.setChecked(false);
                scroll_set_fastClick.setChecked(true);
                break;
            case R.id.scroll_set_midClick:
                scroll_set_slowClick.setChecked(false);
                scroll_set_midClick.setChecked(true);
                scroll_set_fastClick.setChecked(false);
                break;
            case R.id.scroll_set_slowClick:
                scroll_set_slowClick.setChecked(true);
                scroll_set_midClick.setChecked(false);
                scroll_set_fastClick.setChecked(false);
                break;
            case R.id.voice_person_manClick:
                voice_person_womenClick.setChecked(false);
                voice_person_manClick.setChecked(true);
                break;
            case R.id.voice_person_womenClick:
                voice_person_womenClick.setChecked(true);
                voice_person_manClick.setChecked(false);
                break;
            // Ids not listed here change nothing.
            default:
                break;
        }
    }



    /**
     * Intercepts the hardware back key so leaving this screen always returns the same result as
     * the title-bar back button. Other keys keep their default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_BACK){
            setResult();
            return true;
        }
        return super.onKeyDown(keyCode,event);
    }

    /**
     * Always returns RESULT_OK with isResetFont true, whether or not the font was changed, so the
     * caller must treat it as a request to re-read settings.
     */
    private void setResult(){
        Intent intent = new Intent();
        intent.putExtra("isResetFont",true);
        setResult(RESULT_OK, intent);
        finish();
        // The exit animation is requested after finish so it applies to this activity's closing
        // transition.
        exitActivityAnim();
    }

    /**
     * Shown when a non-donor taps a donor-only row. Confirming closes the dialog and then opens
     * the donation chooser by simulating a click on the donation row.
     */
    private void promptDonation(){
        mMaterialDialog.setTitle("提示:")
                .setMessage(getResources().getString(R.string.un_donation))
                .setCanceledOnTouchOutside(false)
                .setNegativeButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mMaterialDialog.dismiss();
                        donation_set.performClick();
                    }
                }).show();
    }

    /**
     * Acts as a toggle: a running timer (sleepTime > 0) is cancelled and cleared. Otherwise it
     * records max in the shared sleepTime and starts the helper with a step of 1 and the given
     * maximum.
     */
    private void startCountDown(int max){
        if(FApplication.getInstance().sleepTime>0){
            cancelCountDown();
            sleepTime.setText("");
            FApplication.getInstance().sleepTime = 0;
        }else {
            FApplication.getInstance().sleepTime = max;
            // Registers this activity again before starting, because the helper is shared
            // application-wide and another screen may have set itself as listener.
            FApplication.getInstance().countDownHelper.setOnFinishListener(this);
            FApplication.getInstance().countDownHelper.setInterval(1);
            FApplication.getInstance().countDownHelper.setMax(max);
            FApplication.getInstance().countDownHelper.start();
        }
    }

    private void cancelCountDown(){
        FApplication.getInstance().countDownHelper.cancel();
    }

    /**
     * Handles both the sleep time popup and the donation popup. Each sleep item starts a countdown
     * of its minutes times 60, then closes the popup.
     */
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                // 600 = 10 × 60. The other items follow the same pattern: 1200, 1800, 3600 and
                // 5400 for twenty, thirty, sixty and ninety.
                case R.id.sleep_time_ten:
                    startCountDown(600);
                    timePopupWindow.dismiss();
                    break;
                case R.id.sleep_time_twenty:
                    startCountDown(1200);
                    timePopupWindow.dismiss();
                    break;
                case R.id.sleep_time_thirty:
                    startCountDown(1800);
                    timePopupWindow.dismiss();
                    break;
                case R.id.sleep_time_sixty:
                    startCountDown(3600);
                    timePopupWindow.dismiss();
                    break;
                case R.id.sleep_time_ninety:
                    startCountDown(5400);
                    timePopupWindow.dismiss();
                    break;
                case R.id.sleep_time_cancel:
                    timePopupWindow.dismiss();
                    break;
                // From the donation popup: the selected amount is read before menuWindow is
                // dismissed, then passed to the inherited gotoDonation with the "pay_set" source
                // tag.
                case R.id.btn_donation:
                    String value = menuWindow.getRadioGroupSelectValue();
                    menuWindow.dismiss();
                    gotoDonation(value,"pay_set");
                    break;

                default:

                    break;
            }
        }
    };

    /**
     * Shows the popup pinned to the bottom centre of parent. Its item clicks go to the listener
     * passed in, which in this class is itemsOnClick.
     */
    public void showSleepTimeSelect(View parent,View.OnClickListener itemsOnClick){
        timePopupWindow = new SelectSleepTimePopupWindow(this, itemsOnClick);
        timePopupWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Shared counter for clearRewardInfo's retries. It goes back to 0 after success or after the
     * last retry fails.
     */
    private int retryCount = 0;
    /**
     * Looks up the UserAuthority record whose userName matches the signed-in user's name. Only the
     * first match is used. A positive reward offers a claim dialog, and anything else shows a
     * no-reward alert.
     */
    private void chechReward(String username){
        final BmobQuery<UserAuthority> query = new BmobQuery<UserAuthority>();
        query.addWhereEqualTo("userName", username);
        query.findObjects(new FindListener<UserAuthority>() {
            @Override
            public void done(List<UserAuthority> object, BmobException e) {
                // The loading dialog opened by the reward row is closed first, on success and
                // failure alike. A query error shows no message at all.
                closeLoading();
                if (e == null) {
                    if(object!=null&&object.size()>0){
                        UserAuthority ua = object.get(0);
                        // Kept for clearRewardInfo after a successful upload. It is set even when
                        // no reward turns out to be available.
                        objectId = ua.getObjectId();
                        String reward = "";
                        String donation = "";
                        int count = 0;
                        try {
                            if(!TextUtils.isEmpty(ua.getReward())){
                                // The reward is stored as text: "50" gives count 50 and a message.
                                // "0" or a negative value leaves reward empty, and a non-number
                                // throws into the catch below, which also leaves it empty.
                                count = Integer.valueOf(ua.getReward());
                                if(count>0){
                                    reward = "恭祝善友获得"+count+"功德值奖励,感恩支持!";
                                }
                            }
                            if(!TextUtils.isEmpty(ua.getDonation())){
                                donation = ua.getDonation();
                                // Only the exact, case-sensitive "YES" is passed on. Any other
                                // value, such as "yes", becomes empty, so no donation status is
                                // uploaded.
                                if(!"YES".equals(donation)){
                                    donation = "";
                                }
                            }
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                        // The dialog needs a non-empty message, so a zero or unparsable reward
                        // never reaches the claim step.
                        if(!TextUtils.isEmpty(reward)){
                            showRewardMessage("获奖提示",reward,count,donation);
                        }else {
                            showAlert("获奖提示","善友,暂时没有您要领取的奖励,感恩支持!");
                        }
                    }else {
                        showAlert("获奖提示","善友,暂时没有您要领取的奖励,感恩支持!");
                    }

                }
            }
        });
    }

    /**
     * Adds the reward to the locally stored coin and uploads the total. The stored coin is kept in
     * the form produced by Utils.Encode, so it is decoded before the addition and encoded again
     * afterwards.
     */
    private void receiveReward(int reward,String donation){
        String coinValue = preferenceUtil.getCoin();
        int coin = 0;
        try {
            if(!TextUtils.isEmpty(coinValue)){
                // An empty stored coin counts as 0. A value that cannot be decoded or parsed
                // throws, which skips the upload and the loading dialog altogether.
                coin = Integer.valueOf(Utils.Decode(coinValue));
            }
            // Example: a stored coin that decodes to 120 plus a reward of 50 gives 170, which is
            // encoded and passed to uploadCoin.
            coin = coin+reward;
            String coin_encode =Utils.Encode(String.valueOf(coin));
            // The donation flag is saved locally in encoded form before the upload runs, so it is
            // kept even if the upload later fails.
            if(!TextUtils.isEmpty(donation)){
                String donation_encode =Utils.Encode(donation);
                preferenceUtil.setDonation(this,donation_encode,false);
            }
            showLoading("正在领取中...");
            // The encoded total goes up while the donation is sent unencoded. uploadCoin decodes
            // the coin itself before setting it on the user.
            uploadCoin(coin_encode,donation);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**修改用户领取奖励标识,失败时最多重试三次
     * @param id
     */
    public void clearRewardInfo(final String id){
        // Resets the record's reward to "0" and donation to empty, so a later chechReward finds
        // nothing to claim. It updates by id, so objectId must be set first.
        UserAuthority ua = new UserAuthority();
        ua.setReward("0");
        ua.setDonation("");
        ua.update(id, new UpdateListener() {

            @Override
            public void done(BmobException e) {
                if(e==null){
                    retryCount = 0;
                }else{
                    // The call retries itself recursively while retryCount is 0, 1 or 2: the first
                    // failure raises it to 1, the next to 2, then 3. A fourth failure sees 3,
                    // stops and resets the counter, so the call makes at most four attempts.
                    if(retryCount<=2){
                        retryCount = retryCount+1;
                        clearRewardInfo(id);
                    }else {
                        retryCount = 0;
                    }
                }
            }

        });
    }

    /**
     * Sets the decoded coin and, if given, the donation flag on the current Bmob user and saves
     * them. The local coin is written only after the server accepts the update.
     */
    public void uploadCoin(String coin_encrypt,String isDonation) {
        try {
            // Without a signed-in user nothing is uploaded, and the loading dialog opened by
            // receiveReward is not closed on this path.
            SpecialUser bmobUser = BmobUser.getCurrentUser(SpecialUser.class);
            if(bmobUser!=null){
                if(!TextUtils.isEmpty(coin_encrypt)){
                    String coin = Utils.Decode(coin_encrypt);
                    bmobUser.setCoin(coin);
                }
                if(!TextUtils.isEmpty(isDonation)){
                    bmobUser.setDonation(isDonation);
                }
                // Async save: on success it stores the encoded coin locally, updates the coin
                // label, shows a toast and clears the claimed reward record. On failure only a
                // toast is shown, so the reward stays claimable.
                bmobUser.update(new UpdateListener() {
                    @Override
                    public void done(BmobException e) {
                        closeLoading();
                        if(e==null){
                            preferenceUtil.setCoin(coin_encrypt,false);
                            Settings.this.coin.setText(bmobUser.getCoin()+" 功德");
                            Settings.this.showToast("领取奖励成功!");
                            // Runs only after the coin is saved, so a failed upload never clears
                            // the pending reward.
                            clearRewardInfo(objectId);
                        }else {
                            Settings.this.showToast("领取奖励失败,手机网络异常!");
                        }
                    }
                });
            }
        }catch (Exception e){
            // Closes the loading dialog if decoding or building the update throws.
            e.printStackTrace();
            closeLoading();
        }
    }

    /**
     * Claim dialog: the first button takes the reward through receiveReward, and "下次领取" only
     * closes the dialog, leaving the server record untouched.
     */
    private void showRewardMessage(String title,String message,final int reward,final String isDonation){
        mMaterialDialog.setTitle(title)
                .setMessage(message)
                .setCanceledOnTouchOutside(false)
                .setNegativeButton("领  奖", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mMaterialDialog.dismiss();
                        receiveReward(reward,isDonation);
                    }
                }).setPositiveButton("下次领取", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               mMaterialDialog.dismiss();
            }
        }).show();

    }


    /**
     * Single dispatcher for every row, radio button and login control wired in onCreate,
     * initRadioButton and onResume. Ids not listed do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.mode_set:
                // Night mode and reading marks are donor-only. Everyone else gets the donation
                // prompt, and nothing is stored.
                if(isUserDonation()){
                    TextView secondItemTitle = (TextView)findViewById(R.id.second_item_title);
                    // Decides by the title currently shown: if it shows the daytime text, the row
                    // switches to night and stores mode_set_night. Otherwise it switches back to
                    // daytime, which is the only branch that shows a toast.
                    if(getResources().getString(R.string.mode_set_daytime).equals(secondItemTitle.getText().toString())){
                        secondItemTitle.setText(getResources().getString(R.string.mode_set_night));
                        preferenceUtil.setModeSet(this,mode_set_night);
                    }else {
                        secondItemTitle.setText(getResources().getString(R.string.mode_set_daytime));
                        preferenceUtil.setModeSet(this,mode_set_daytime);
                        Toast.makeText(this,"白天模式已开启!",Toast.LENGTH_LONG).show();

                    }
                }else {
                    promptDonation();
                }
                break;
            case R.id.mark_set:
                if(isUserDonation()){
                    TextView markTitle = (TextView)findViewById(R.id.mark_title);
                    // The same title-driven toggle as the mode row: the open title stores 1 and
                    // the close title stores 0.
                    if(getResources().getString(R.string.open_mark_title).equals(markTitle.getText().toString())){
                        markTitle.setText(getResources().getString(R.string.close_mark_title));
                        preferenceUtil.setMarkset(this,1);
                    }else {
                        markTitle.setText(getResources().getString(R.string.open_mark_title));
                        preferenceUtil.setMarkset(this,0);
                    }
                }else {
                    promptDonation();
                }

                break;

            // Fetches the single Ccover record with the highest priority ("-priority" sorts
            // descending) and compares its version code with the installed app's.
            case R.id.version_set:
                if(Utils.isNetConnected(this)){
                    showLoading("正在检测中...",true);
                    BmobQuery<Ccover> bmobQuery = new BmobQuery<Ccover>();
                    bmobQuery.setLimit(1);
                    bmobQuery.order("-priority");
                    bmobQuery.findObjects(new FindListener<Ccover>() {
                        @Override
                        public void done(List<Ccover> list, BmobException e) {
                            closeLoading();
                            if(e == null){
                                if(list!=null&&list.size()>0){
                                    Ccover ccover = list.get(0);
                                    String updateUrl = ccover.getUpdateUrl();
                                    int versionCode = 0;
                                    // A missing version code is read as 0, and 0 or an empty
                                    // update URL is reported as already up to date.
                                    if(ccover.getVersionCode()!=null){
                                        versionCode = ccover.getVersionCode();
                                    }
                                    if(!TextUtils.isEmpty(updateUrl)&&versionCode!=0){
                                        // The latest code and URL are stored before the
                                        // comparison. Example: a server code of 12 against an
                                        // installed 11 calls showUpdate, while 11 against 11 shows
                                        // the up-to-date toast.
                                        preferenceUtil.setLastVersionCode(versionCode);
                                        preferenceUtil.setUpdateUrl(updateUrl);
                                        if(preferenceUtil.getLastVersionCode()>Utils.getAppVersionCode(Settings.this)){
                                            showUpdate();
                                        }else {
                                            showToast("已是最新版本!");
                                        }
                                    }else {
                                        showToast("已是最新版本!");
                                    }
                                }
                            }else {
                                showToast("请打开手机网络再重试!");
                            }

                        }
                    });
                }else {
                    showToast("请打开手机网络再重试!");
                }

                break;
            case R.id.shareApp_set:
                // Shares the app through the inherited openShare, using string resources for
                // content and title and a fixed download page.
                openShare(getResources().getString(R.string.shareapp_content),getResources().getString(R.string.shareapp_title),"http://m.app.mi.com/detail/58644",false);
                break;
            case R.id.feedback_set:
                showContact();

                break;
            case R.id.donation_set:
                // Both popups anchor to the scroll view, and itemsOnClick handles their buttons.
                showDonationSelect(findViewById(R.id.scrollView), itemsOnClick);
                break;
            case R.id.myOrder:
                // Orders need a logged-in user and a connected network. Each check has its own
                // toast, and the order screen opens only when both pass.
                SpecialUser specialUser = getCurrentUser(this);
                if(specialUser ==null){
                    showToast("请先登录账号!");
                }else {
                    if(Utils.isNetConnected(this)){
                        Intent intent = new Intent();
                        intent.setClass(this,MyOrderActivity.class);
                        startActivity(intent);
                        enterActivityAnim();
                    }else {
                        showToast(R.string.network_isnot_available);
                    }
                }
                break;
            case R.id.sleep_set:
                // The row toggles: with time remaining it cancels the shared timer and clears the
                // label. Otherwise it opens the time picker.
                if(FApplication.getInstance().sleepTime>0){
                    cancelCountDown();
                    sleepTime.setText("");
                    FApplication.getInstance().sleepTime = 0;
                    showToast("已取消定时关闭!");
                }else {
                    showSleepTimeSelect(findViewById(R.id.scrollView), itemsOnClick);
                }

                break;
            case R.id.about_set:
                Intent intent = new Intent();
                intent.setClass(this,AboutActivity.class);
                startActivity(intent);
                enterActivityAnim();
                break;
            case R.id.logout_set:
                // Logout needs a confirm. Tapping outside will not close the dialog, and the
                // cancel button only dismisses it.
                mMaterialDialog.setTitle("退出登陆提示")
                        .setMessage("确定退出登陆吗?")
                        .setCanceledOnTouchOutside(false)
                        .setNegativeButton(getResources().getString(R.string.confirm),new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mMaterialDialog.dismiss();
                                // Logs out of Bmob and clears the stored login data before this
                                // screen finishes.
                                BmobUser.logOut();
                                FApplication.getInstance().preferenceUtil.logoutClear();
                                Settings.this.showToast("已成功退出登陆");
                                // The screen finishes before the chat logout, which runs only if
                                // the chat helper reports a login. Its callbacks are empty, so its
                                // outcome is ignored.
                                finish();
                                if (DemoHelper.getInstance().isLoggedIn()) {
                                    DemoHelper.getInstance().logout(true,new EMCallBack(){

                                        @Override
                                        public void onSuccess() {
                                        }

                                        @Override
                                        public void onError(int code, String error) {
                                        }

                                        @Override
                                        public void onProgress(int progress, String status) {
                                        }

                                    });
                                }
                            }
                        }).setPositiveButton(getResources().getString(R.string.cancel),new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mMaterialDialog.dismiss();
                    }
                }).show();
                break;
            // Claiming needs network and a signed-in user with a non-empty user name, which is the
            // key chechReward queries by. A missing user opens the login screen with flags that
            // hide the skip option.
            case R.id.reward_set:
                if(Utils.isNetConnected(this)){
                    SpecialUser currentuser = getCurrentUser(this);
                    if(currentuser!=null){
                        String userName = currentuser.getUsername();
                        if (!TextUtils.isEmpty(userName)) {
                            showLoading("正在读取中...",true);
                            chechReward(userName);
                        }else {
                            showToast("请先绑定手机号!");
                        }
                    }else{
                        showToast("请先绑定手机号!");
                        Intent i = new Intent();
                        i.setClass(this, LoginActivity.class);
                        i.putExtra("fromSet", true);
                        i.putExtra("isHidenSkip", true);
                        startActivity(i);
                        enterActivityAnim();
                    }
                }else{
                    showToast("请检查手机网络!");
                }

                break;
            // Each radio click stores the chosen value first, then updates its group's checks, so
            // the preference and the checked button stay in step.
            case R.id.content_bg_yellowClick:
                preferenceUtil.setContentBg(content_bg_yellow);
                setRadioButtonChecked(R.id.content_bg_yellowClick);
                break;
            case R.id.content_bg_whiteClick:
                preferenceUtil.setContentBg(content_bg_white);
                setRadioButtonChecked(R.id.content_bg_whiteClick);
                break;
            case R.id.voice_person_womenClick:
                preferenceUtil.setVoicePerson(voice_person_women);
                setRadioButtonChecked(R.id.voice_person_womenClick);
                break;
            case R.id.voice_person_manClick:
                preferenceUtil.setVoicePerson(voice_person_man);
                setRadioButtonChecked(R.id.voice_person_manClick);
                break;
            case R.id.scroll_set_slowClick:
                preferenceUtil.setScrollSpeed(scroll_speed_low);
                setRadioButtonChecked(R.id.scroll_set_slowClick);
                break;
            case R.id.scroll_set_midClick:
                preferenceUtil.setScrollSpeed(scroll_speed_mid);
                setRadioButtonChecked(R.id.scroll_set_midClick);
                break;
            case R.id.scroll_set_fastClick:
                preferenceUtil.setScrollSpeed(scroll_speed_fast);
                setRadioButtonChecked(R.id.scroll_set_fastClick);
                break;
            // Font clicks store the exact size constant, which is what initRadioButton matches
            // against on the next start.
            case R.id.onFontsize_smallClick:
                preferenceUtil.saveFontSize(this,FONTSIZE_SMALL);
                setRadioButtonChecked(R.id.onFontsize_smallClick);
                break;
            case R.id.onFontsize_mediumClick:
                preferenceUtil.saveFontSize(this,FONTSIZE_MEDIUM);
                setRadioButtonChecked(R.id.onFontsize_mediumClick);
                break;
            case R.id.onFontsize_largeClick:
                preferenceUtil.saveFontSize(this,FONTSIZE_LARGE);
                setRadioButtonChecked(R.id.onFontsize_largeClick);
                break;
            case R.id.onFontsize_hugeClcik:
                preferenceUtil.saveFontSize(this,FONTSIZE_HUGE);
                setRadioButtonChecked(R.id.onFontsize_hugeClcik);
                break;
            // Login button and header share this branch and decide by the stored user name, not
            // the Bmob session: an empty name goes to login, and anything else opens profile
            // editing with the current coin.
            case R.id.login_register:
            case R.id.userHeader:
                if(TextUtils.isEmpty(preferenceUtil.getUserName(this))){
                    Intent i = new Intent();
                    i.setClass(this, LoginActivity.class);
                    i.putExtra("fromSet", true);
                    i.putExtra("isHidenSkip", true);
                    startActivity(i);
                    enterActivityAnim();
                }else {
                    Intent intent1 = new Intent();
                    intent1.setClass(this,EditUserInfoActivity.class);
                    intent1.putExtra("coin",gdCoin);
                    startActivity(intent1);
                    enterActivityAnim();
                }

                break;
        }
    }
    /**
     * Shows the feedback text from resources in a dialog that only closes through its confirm
     * button.
     */
    private void showContact() {
        mMaterialDialog.setTitle("提示:")
                .setMessage(getResources().getString(R.string.showContactFeedBack))
                .setCanceledOnTouchOutside(false)
                .setNegativeButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mMaterialDialog.dismiss();
                    }
                }).show();
    }

    /**
     * Called by the shared countdown helper while this activity is its registered listener. It
     * shows the remaining-time text unchanged.
     */
    @Override
    public void tick(String leftTime) {
        sleepTime.setText(leftTime);
    }

    /**
     * Resets the shared sleepTime to 0 when the countdown ends, so the sleep row offers the picker
     * again instead of a cancel.
     */
    @Override
    public void finishTick() {
        FApplication.getInstance().sleepTime = 0;
        sleepTime.setText("");

    }
}
