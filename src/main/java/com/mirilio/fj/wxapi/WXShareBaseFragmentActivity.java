/*
 * Base for tabbed screens that need sharing, dialogs, a loading indicator, toasts and the coin
 * balance without extending BaseActivity. onCreate sets up the preference store and the dialog
 * that the rest relies on, so every other member assumes it has run. gdCoin is a cached copy of
 * the encoded balance kept in preferences: onResume reloads it through initgdCoin, and payGdCoin
 * deducts from it, writes it back and records the payment in the cloud. A back press always ends
 * the screen with RESULT_OK and the slide-out animation.
 */
package com.mirilio.fj.wxapi;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;

import com.bumptech.glide.Glide;
import com.mirilio.fj.BaseActivity;
import com.mirilio.fj.FApplication;
import com.mirilio.fj.PayActivity;
import com.mirilio.fj.R;
import com.mirilio.fj.db.entry.CoinPayEntry;
import com.mirilio.fj.set.SelectPicPopupWindow;
import com.mirilio.fj.user.SpecialUser;
import com.mirilio.fj.utils.ManageAllActivity;
import com.mirilio.fj.utils.PreferenceUtil;
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.widget.LoadingProgressDialog;
import com.mirilio.fj.widget.MaterialDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

/**
 * 带分享功能的FragmentActivity基类(交流圈、博文等多标签页面)，
 * 含这些页面用到的BaseActivity成员(对话框、功德值、随喜)。
 */
public class WXShareBaseFragmentActivity extends FragmentActivity {

    /**
     * Taken from the application in onCreate and null before that, so initgdCoin and payGdCoin
     * cannot run earlier.
     */
    public PreferenceUtil preferenceUtil;
    public MaterialDialog mMaterialDialog;
    public LoadingProgressDialog progressDialog;
    /**
     * Cached balance. Only initgdCoin and payGdCoin change it, and it stays 0 until the first
     * resume.
     */
    public int gdCoin;
    /**
     * One Toast is kept per activity, so a new message replaces the text shown instead of queueing
     * another toast.
     */
    private Toast toast;

    public SelectPicPopupWindow menuWindow;//捐赠弹框

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the application to be FApplication, or this cast throws.
        preferenceUtil = ((FApplication) getApplication()).preferenceUtil;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ManageAllActivity.getManageAllActivityInstance().addActivity(this);
        mMaterialDialog = new MaterialDialog(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        Glide.with(this).resumeRequests();
        // Reloaded on every resume, so a balance changed on another screen, such as after paying,
        // is picked up on return.
        initgdCoin();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        Glide.with(this).pauseRequests();
    }

    public void openShare(String title, String content, String url, boolean isMusic) {
        WXShareActivity.startShareChooser(this, title, content, url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here and never reaches the default handling, so backClick's result and
        // animation always apply.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backClick();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void backClick() {
        setResult(android.app.Activity.RESULT_OK, (new Intent()));
        finish();
        // Comes after finish() so the exit slide replaces the default transition for this close.
        exitActivityAnim();
    }

    public void enterActivityAnim() {
        overridePendingTransition(
                R.anim.umeng_fb_slide_in_from_right,
                R.anim.umeng_fb_slide_out_from_left);
    }

    public void exitActivityAnim() {
        overridePendingTransition(
                R.anim.umeng_fb_slide_in_from_left,
                R.anim.umeng_fb_slide_out_from_right);
    }

    public void showAlert(String title, String content) {
        // A call that lands within the fast double-click window shows nothing.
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

    public void showLoading(String content, boolean canCancel) {
        // Each call creates a new dialog and replaces the field, so closeLoading reaches only the
        // latest one; an earlier dialog still showing stays up.
        progressDialog = new LoadingProgressDialog(this, R.style.CustomProgressDialog, null);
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

    protected void showToast(int id) {
        showToast(getString(id));
    }

    protected void showToast(String message) {
        // A screen that is closing shows no toast.
        if (!isFinishing()) {
            if (toast == null) {
                toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Builds the local time as year-month-day hour:minute:second with no zero padding, so minute 7
     * and second 5 appear as :7:5.
     */
    private String getCurrentTime() {
        Calendar calendar = Calendar.getInstance();
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(calendar.get(Calendar.YEAR));
        stringBuffer.append("-");
        // Calendar months count from 0, hence the +1.
        stringBuffer.append(calendar.get(Calendar.MONTH) + 1);
        stringBuffer.append("-");
        stringBuffer.append(calendar.get(Calendar.DATE));
        stringBuffer.append(" ");
        stringBuffer.append(calendar.get(Calendar.HOUR_OF_DAY));
        stringBuffer.append(":");
        stringBuffer.append(calendar.get(Calendar.MINUTE));
        stringBuffer.append(":");
        stringBuffer.append(calendar.get(Calendar.SECOND));
        return stringBuffer.toString();
    }

    /**
     * Opens the pay screen for a donation. Price and type pass through as strings, and the time is
     * taken at the moment of the call.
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

    public void showDonationSelect(View v, View.OnClickListener itemsOnClick) {
        menuWindow = new SelectPicPopupWindow(this, itemsOnClick);
        //显示窗口
        menuWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Parses the decoded preference value into gdCoin. An empty stored or decoded value gives 0,
     * while a decode or number-parse failure is only printed and leaves gdCoin as it was.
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
     * Deducts with no floor: gdCoin 100 and qian 30 store 70 after encoding, and qian 150 would
     * store -50. The upload runs even if storing the encoded value failed. The method relies on
     * initgdCoin having loaded gdCoin first.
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
     * Records a coin payment in the cloud: the amount, this device's id and the goods id as pay
     * type, plus the user and username when someone is logged in.
     */
    public void uploadCoinPay(int cash, String goodId) {
        CoinPayEntry entry = new CoinPayEntry();
        entry.setCoinPay(cash);
        entry.setInstallId(Utils.getDeviceID(this));
        entry.setPayType(goodId);

        SpecialUser user = BaseActivity.getCurrentUser(this);
        if (user != null) {
            entry.setSpecialUser(user);
            entry.setPhone(user.getUsername());
        }
        // The callback does nothing on success or error, so the local deduction made in payGdCoin
        // stands whatever the save returns.
        entry.save(new SaveListener<String>() {
            @Override
            public void done(String s, BmobException e) {

            }
        });
    }
}
