/*
 * Base activity that the app's screens extend. On creation it takes the database manager,
 * preference helper and media player from the application object, keeps the screen on, registers
 * with the activity manager and tries to upload one locally queued order to Bmob. Subclasses call
 * init() after setting their layout so the back button gets its press highlight and finishing
 * animation; the hardware back key takes the same path through backClick(). Each onResume reloads
 * the encoded coin balance into gdCoin and the night-mode flag, and onResume/onPause pair the
 * Umeng analytics calls with Glide request pausing. The remaining helpers cover dialogs, toasts,
 * time checks, donation-to-coin conversion and coin spending, with the coin balance and donation
 * flag always stored in preferences in encoded form.
 */
package com.mirilio.fj;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;

import com.bumptech.glide.Glide;
import com.mirilio.fj.confession.UserAuthority;
import com.mirilio.fj.db.DBManager;
import com.mirilio.fj.db.entry.CoinPayEntry;
import com.mirilio.fj.db.entry.MyorderEntry;
import com.mirilio.fj.order.Order;
import com.mirilio.fj.play.MediaPlayerManager;
import com.mirilio.fj.push.WebviewActivity;
import com.mirilio.fj.set.SelectPicPopupWindow;
import com.mirilio.fj.set.Settings;
import com.mirilio.fj.user.SpecialUser;
import com.mirilio.fj.utils.LogUtil;
import com.mirilio.fj.utils.ManageAllActivity;
import com.mirilio.fj.utils.PreferenceUtil;
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.widget.LoadingProgressDialog;
import com.mirilio.fj.widget.MaterialDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * Activity基类
 */
public class BaseActivity extends Activity {

    /**
     * Taken from the application in onCreate, so it and the next two helpers are null until
     * super.onCreate() has run in a subclass.
     */
    public DBManager dbManager;
    public PreferenceUtil preferenceUtil;
    public ImageButton back;
    public Dialog dialog;
    public MaterialDialog mMaterialDialog;
    public MediaPlayerManager mediaPlayerManager;
    public LoadingProgressDialog progressDialog;

    public static final String getTimeLongAction = "com.time.long.action";

    public final int useTime = 1;

    public final static int checkData = 1, checkData_fail = 2, checkData_nodata = 3,
            checkData_success = 4;


    public static final String channelId = "QQ";
    /**
     * Cached decoded coin balance. initgdCoin() refreshes it on every resume and payGdCoin()
     * lowers it.
     */
    public int gdCoin;
    /**
     * One toast is kept and reused, so rapid messages replace the text on screen instead of
     * queuing.
     */
    private Toast toast;

    public static final int requestNew = -1, requestOld = -2;

    public static final int requestCount = 20;

    public SelectPicPopupWindow menuWindow;//捐赠弹框


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getApplication() must return an FApplication, or these casts throw ClassCastException.
        dbManager = ((FApplication) getApplication()).dbManager;
        preferenceUtil = ((FApplication) getApplication()).preferenceUtil;
        mediaPlayerManager = ((FApplication) getApplication()).mediaPlayerManager;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ManageAllActivity.getManageAllActivityInstance().addActivity(this);
        // This must come after the helpers above are assigned, because uploadMyOrder reads both
        // preferenceUtil and dbManager. Passing false keeps the one-minute throttle in place.
        uploadMyOrder(false);
        // One dialog instance per activity, reused by both showUpdate() and showAlert().
        mMaterialDialog = new MaterialDialog(this);
    }

    /**
     * Call this after setContentView; if the layout has no R.id.back view, nothing is attached.
     */
    protected void init() {
        back = (ImageButton) findViewById(R.id.back);
        if (back != null) {
            back.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.setBackgroundColor(getResources().getColor(
                                R.color.titleBarBtnSelectColor));
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.setBackgroundColor(getResources().getColor(
                                R.color.transparent));
                    }
                    // Returning false leaves the touch unconsumed, so the click listener below
                    // still fires after the highlight.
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
     * The night flag only changes for donating users, so for everyone else
     * FApplication.isMode_Night keeps whatever value it already had.
     */
    private void isNightMode() {
        if (isUserDonation()) {
            int modeSet = preferenceUtil.getModeSet(this);
            if (modeSet == Settings.mode_set_night) {
                FApplication.isMode_Night = true;
            } else {
                FApplication.isMode_Night = false;
            }
        }
    }


    public void gotoUpdatePage(String updateUrl) {
        Intent intent = new Intent(this, WebviewActivity.class);
        intent.putExtra("url", updateUrl);
        intent.putExtra("isReward", "0");
        intent.putExtra("isComeFromMessageList", true);
        intent.putExtra("title", "版本更新");
        startActivity(intent);
    }

    /**
     * The negative button opens a market chooser for this package. The positive button opens the
     * stored update URL in the in-app web view.
     */
    public void showUpdate() {
        mMaterialDialog.setTitle("版本更新提示").setMessage("有新版本发布，推荐师兄下载最新版本，是否需去下载新版本?").
                setCanceledOnTouchOutside(false)
                .setNegativeButton("应用市场更新",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mMaterialDialog.dismiss();
                                String marketUrl = "market://details?id=" + getPackageName();
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                                marketIntent.setData(Uri.parse(marketUrl));
                                startActivity(Intent.createChooser(marketIntent, "请选择应用市场"));
                            }
                        }

                )
                .setPositiveButton(getResources().getString(R.string.confirm),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mMaterialDialog.dismiss();
                                gotoUpdatePage(preferenceUtil.getUpdateUrl());
                            }
                        }).show();
    }


    /**
     * The stored preference takes priority. When it is non-empty, only its decoded value matters,
     * and a decode failure yields false. The logged-in Bmob user is consulted only when the
     * preference is empty, and with no user the result is false.
     */
    public boolean isUserDonation() {
        String donation = preferenceUtil.getDonation(this);
        if (!TextUtils.isEmpty(donation)) {
            try {
                donation = Utils.Decode(donation);
                return "YES".equals(donation);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            SpecialUser user = BaseActivity.getCurrentUser(this);
            if (user != null) {
                donation = user.getDonation();
                return "YES".equals(donation);
            }
        }
        return false;
    }

    /**
     * Skipped when Utils.isFastDoubleClick() reports a rapid repeat. Only the negative button
     * carries a label; the positive button is given null text and listener because the shared
     * dialog may still hold one from showUpdate().
     */
    public void showAlert(String title, String content) {
        if (!Utils.isFastDoubleClick()) {
            mMaterialDialog.setTitle(title).setMessage(content).
                    setCanceledOnTouchOutside(false).
                    setNegativeButton(getResources().getString(R.string.confirm),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mMaterialDialog.dismiss();
                                }
                            }).setPositiveButton(null, null).show();
        }

    }

    /**
     * RESULT_OK with an empty intent is always returned, even for a plain back press, so callers
     * cannot tell back from completion by the result code.
     */
    public void backClick() {
        setResult(android.app.Activity.RESULT_OK, (new Intent()));
        finish();
        exitActivityAnim();
    }

    /**
     * enter anim
     */
    public void enterActivityAnim() {
        overridePendingTransition(
                R.anim.umeng_fb_slide_in_from_right,
                R.anim.umeng_fb_slide_out_from_left);
    }

    /**
     * exit anim
     */
    public void exitActivityAnim() {
        overridePendingTransition(
                R.anim.umeng_fb_slide_in_from_left,
                R.anim.umeng_fb_slide_out_from_right);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here so it always goes through backClick() and its exit animation; all
        // other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backClick();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        Glide.with(this).resumeRequests();
        // The balance is reloaded on each resume, so coins spent or earned in another activity
        // show up when this one returns.
        initgdCoin();
        isNightMode();
    }

    /**
     * One minute in milliseconds.
     */
    private final int upload_order_time = 60 * 1000;

    /**
     * This runs only when more than 60000 ms have passed since the stored timestamp, or when
     * forced. For example, with a last upload at t, a call at t+30 s is skipped and a call at t+61
     * s proceeds. The timestamp is written before the upload starts, so other activities created
     * within the next minute skip it.
     */
    private void uploadMyOrder(final boolean isUploadNow) {
        long time = System.currentTimeMillis() - preferenceUtil.getLastUploadOrder();
        if (time > upload_order_time || isUploadNow) {
            preferenceUtil.setLastUploadOrder(System.currentTimeMillis());
            try {

                List<MyorderEntry> myorderEntries = dbManager.getAllOrder();
                if (myorderEntries != null && myorderEntries.size() > 0) {
                    // Only the first stored order is sent per pass. The success callback drains
                    // the rest one at a time.
                    final MyorderEntry myorderEntry = myorderEntries.get(0);
                    // The stored value is decoded and then parsed as JSON. Any failure lands in
                    // the catch below, and the row stays in the database for a later attempt.
                    String value = Utils.Decode(myorderEntry.value);
                    JSONObject jsonObject = new JSONObject(value);

                    // optString returns an empty string for missing keys, so an incomplete record
                    // still uploads with blank fields.
                    Order order = new Order();
                    order.setAddress(jsonObject.optString("address"));
                    order.setCash(jsonObject.optString("cash"));
                    order.setGoodCount(jsonObject.optString("goodCount"));
                    order.setGoodName(jsonObject.optString("goodName"));
                    order.setName(jsonObject.optString("name"));
                    order.setOrderAccount(jsonObject.optString("orderAccount"));
                    order.setOrderState(jsonObject.optString("orderState"));
                    order.setPhone(jsonObject.optString("phone"));
                    order.setFreight(jsonObject.optString("freight"));
                    order.setRemark(jsonObject.optString("remark"));
                    order.setOrderId(jsonObject.optString("orderId"));
                    order.setGoodId(jsonObject.optString("goodId"));
                    order.save(new SaveListener<String>() {
                        @Override
                        public void done(String s, BmobException e) {
                            // The local row is deleted only after Bmob confirms the save, so a
                            // failed upload never loses the order.
                            if (e == null) {
                                boolean isDelete = dbManager.deleteMyorderById(myorderEntry.key);
                                if (isDelete) {
                                    // Forcing with true skips the throttle, so the next queued
                                    // order is sent at once. The recursion stops when the list is
                                    // empty or a delete fails.
                                    uploadMyOrder(true);
                                }
                            }
                        }
                    });

                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }


    }


    public void showLoading(String content) {
        showLoading(content, false);
    }

    public void showLoading(String content, boolean canCancel) {
        showLoading(content, canCancel, null);
    }

    /**
     * Any previous loading dialog is closed first, because progressDialog holds only one reference
     * and a replaced dialog could no longer be dismissed.
     */
    public void showLoading(String content, boolean canCancel, LoadingProgressDialog.DialodCancel dialodCancel) {
        closeLoading();
        progressDialog = new LoadingProgressDialog(BaseActivity.this,
                R.style.CustomProgressDialog, dialodCancel);
        progressDialog.setMsg(content);
        progressDialog.setCancelable(canCancel);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
            }
        });
        progressDialog.show();
    }

    public void closeLoading() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The time gap is reduced to whole minutes by integer division, so 9 min 59 s gives 9 and
     * returns false, while exactly 10 min returns true. Math.abs makes the direction of the
     * difference irrelevant.
     */
    public boolean isLoginTimeOut() {
        return Math.abs(FApplication.appTime - System.currentTimeMillis()) / (1000 * 60) >= 10;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        Glide.with(this).pauseRequests();
    }

    protected void showToast(int id) {
        showToast(getString(id));
    }

    protected void showToast(String message) {
        // Nothing is shown once the activity is finishing. The toast is created with the first
        // message, and later calls only swap its text.
        if (!isFinishing()) {
            if (toast == null) {
                toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    //一天以上返回true
    public boolean isTimeOut(String pushTime) {
        // pushTime must be a millisecond count in decimal; a non-numeric string makes Long.valueOf
        // throw. For example, a gap of 23 hours divides to 0 and returns false, while 24 hours
        // gives 1 and returns true. An empty or null value returns false.
        if (!TextUtils.isEmpty(pushTime)) {
            long time = Long.valueOf(pushTime) - System.currentTimeMillis();
            time = Math.abs(time);
            return time / (1000 * 60 * 60 * 24) >= 1;
        }
        return false;

    }

    /**
     * Fields are appended without zero padding, so a minute of 5 appears as "5". Calendar.MONTH is
     * zero-based, which is why 1 is added.
     */
    private String getCurrentTime() {
        Calendar calendar = Calendar.getInstance();//获取系统的日期
        //年
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(calendar.get(Calendar.YEAR));
        stringBuffer.append("-");
//月
        int month = calendar.get(Calendar.MONTH) + 1;
        stringBuffer.append(month);
        stringBuffer.append("-");
//日
        stringBuffer.append(calendar.get(Calendar.DATE));
        stringBuffer.append(" ");
        stringBuffer.append(calendar.get(Calendar.HOUR_OF_DAY));//小时
        stringBuffer.append(":");
        stringBuffer.append(calendar.get(Calendar.MINUTE));//分
        stringBuffer.append(":");
        stringBuffer.append(calendar.get(Calendar.SECOND));//秒
        return stringBuffer.toString();
    }


    /**
     * Opens PayActivity with the donation goods text, the formatted current time, and the caller's
     * price and pay type.
     */
    public void gotoDonation(String price, String type) {
        Intent intent = new Intent();
        intent.setClass(this, PayActivity.class);
        intent.putExtra("goodsName", getResources().getString(R.string.donation_set));
        intent.putExtra("goodsDesc", getResources().getString(R.string.donation_des));
        intent.putExtra("time", getCurrentTime());
        intent.putExtra("price", price);
        intent.putExtra("payType", type);
        startActivity(intent);
        enterActivityAnim();

    }

    /**
     * The donation is added to the running total. The current coin is decoded, falling back to 0
     * when empty or unreadable, and then increased by tier. Finally the donation flag is set to
     * "YES", the new coin is saved, and both are uploaded. An amount below 20 adds no coin but
     * still sets the flag.
     */
    public void exchange_point(float donation) {
        float userDonation = Float.valueOf(preferenceUtil.getDonationCount(this));
        preferenceUtil.setDonationCount(this, userDonation + donation);
        int gong = 0;
        String coin = preferenceUtil.getCoin();
        try {
            if (!TextUtils.isEmpty(coin)) {
                coin = Utils.Decode(coin);
                gong = Integer.valueOf(coin);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Exact amounts are checked before the ranges, so 300 and 500 get their fixed bonuses of
        // 36000 and 60000 rather than the above-200 formula, which would give 34000 and 54000.
        if (donation == 20) {
            gong = gong + 2000;
        } else if (donation == 50) {
            gong = gong + 6000;
        } else if (donation == 100) {
            gong = gong + 12000;
        } else if (donation == 200) {
            gong = gong + 24000;
        } else if (donation == 300) {
            gong = gong + 36000;
        } else if (donation == 500) {
            gong = gong + 60000;
        } else if (donation > 20 && donation < 50) {
            gong = gong + 2000;
            // Each range adds its base bonus plus 100 per unit over the lower bound, truncated to
            // an int. For example, 30 gives 2000 + 10*100 = 3000, and 20.5 gives 2000 + 50 = 2050.
            gong = (int) (gong + (donation - 20) * 100);
        } else if (donation > 50 && donation < 100) {
            gong = gong + 6000;
            gong = (int) (gong + (donation - 50) * 100);
        } else if (donation > 100 && donation < 200) {
            gong = gong + 12000;
            gong = (int) (gong + (donation - 100) * 100);
        } else if (donation > 200) {
            gong = gong + 24000;
            gong = (int) (gong + (donation - 200) * 100);
        }


        try {
            String donationCode = Utils.Encode("YES");
            String coinCode = Utils.Encode(String.valueOf(gong));
            preferenceUtil.setDonation(this, donationCode, false);
            preferenceUtil.setCoin(coinCode, false);
            preferenceUtil.uploadCoin(coinCode, donationCode);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Same tier structure as exchange_point but with smaller bonuses. For example, 30 gives 1000 +
     * 10*100 = 2000, and 300 gives a fixed 20000. Unlike exchange_point, it neither sets the
     * donation flag nor uploads, and it writes the coin only when the total is positive.
     */
    public void exchange_point_reward(float donation) {
        float userDonation = Float.valueOf(preferenceUtil.getDonationCount(this));
        preferenceUtil.setDonationCount(this, userDonation + donation);
        int gong = 0;
        String coin = preferenceUtil.getCoin();
        try {
            if (!TextUtils.isEmpty(coin)) {
                coin = Utils.Decode(coin);
                gong = Integer.valueOf(coin);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (donation == 20) {
            gong = gong + 1000;
        } else if (donation == 50) {
            gong = gong + 3000;
        } else if (donation == 100) {
            gong = gong + 6000;
        } else if (donation == 200) {
            gong = gong + 12000;
        } else if (donation == 300) {
            gong = gong + 20000;
        } else if (donation == 500) {
            gong = gong + 36000;
        } else if (donation > 20 && donation < 50) {
            gong = gong + 1000;
            gong = (int) (gong + (donation - 20) * 100);
        } else if (donation > 50 && donation < 100) {
            gong = gong + 3000;
            gong = (int) (gong + (donation - 50) * 100);
        } else if (donation > 100 && donation < 200) {
            gong = gong + 6000;
            gong = (int) (gong + (donation - 100) * 100);
        } else if (donation > 200) {
            gong = gong + 12000;
            gong = (int) (gong + (donation - 200) * 100);
        }

        try {
            if (gong > 0) {
                String coinCode = Utils.Encode(String.valueOf(gong));
                preferenceUtil.setCoin(coinCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates a new popup on every call and anchors it at the bottom centre of the window that
     * contains v.
     */
    public void showDonationSelect(View v, View.OnClickListener itemsOnClick) {

        menuWindow = new SelectPicPopupWindow(this, itemsOnClick);
        //显示窗口
        menuWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }


    /**
     * Returns the locally cached Bmob user, or null when nobody is logged in. Its details are
     * logged only when a user exists.
     */
    public static SpecialUser getCurrentUser(Context context) {
        SpecialUser myUser = BmobUser.getCurrentUser(SpecialUser.class);
        if (myUser != null) {
            LogUtil.e(null, "本地用户信息" + myUser.getUsername() + "-" + myUser.getCoin() + "-" + myUser.getDonation() + "-" + myUser.getHeadIconUrl());
        }
        return myUser;
    }


    /**
     * An empty preference, or an empty decoded value, sets the balance to 0. A decode or parse
     * failure leaves gdCoin at its previous value.
     */
    public void initgdCoin() {
        String coin = preferenceUtil.getCoin();
        if (TextUtils.isEmpty(coin)) {
            gdCoin = 0;
        } else {
            try {
                String gd = Utils.Decode(coin);
                if (TextUtils.isEmpty(gd)) {
                    gdCoin = 0;
                } else {
                    gdCoin = Integer.valueOf(gd);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The deduction uses the cached gdCoin rather than re-reading preferences, so it relies on
     * initgdCoin() having run in onResume. For example, a gdCoin of 500 and a qian of 120 store
     * 380 and then record a spend of 120.
     */
    public void payGdCoin(int qian, String goodsId) {
        gdCoin = gdCoin - qian;
        try {
            preferenceUtil.setCoin(Utils.Encode(String.valueOf(gdCoin)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        uploadCoinPay(qian, goodsId);
    }

    /**
     * goodId is stored as the pay type. The user and phone are attached only when someone is
     * logged in, and the save result is ignored.
     */
    public void uploadCoinPay(int cash, String goodId) {

        CoinPayEntry entry = new CoinPayEntry();
        entry.setCoinPay(cash);
        entry.setInstallId(Utils.getDeviceID(this));
        entry.setPayType(goodId);

        SpecialUser user = getCurrentUser(this);
        if (user != null) {
            entry.setSpecialUser(user);
            entry.setPhone(user.getUsername());
        }
        entry.save(new SaveListener<String>() {
            @Override
            public void done(String s, BmobException e) {

            }
        });

    }


    public void logOutUser() {
        BmobUser.logOut();   //清除缓存用户对象
    }

    /**
     * Looks up authority records by user name and stores the upload authority of the first match.
     * A query error or an empty result leaves the stored authority unchanged.
     */
    public void chechAuthority(String userName) {
        BmobQuery<UserAuthority> query = new BmobQuery<UserAuthority>();
        query.addWhereEqualTo("userName", userName);
        query.findObjects(new FindListener<UserAuthority>() {
            @Override
            public void done(List<UserAuthority> object, BmobException e) {
                if (e == null) {
                    if (object != null && object.size() > 0) {
                        UserAuthority authority = object.get(0);
                        preferenceUtil.setUploadAuthority(authority.getUploadAuthority());
                    }
                }
            }
        });
    }


}
