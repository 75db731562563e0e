/*
 * Shows the payment screen for one offering and passes the amount to the PayConnect SDK. onCreate
 * reads payType, goodsName, goodsDesc, time and price from the launching Intent. It then shows
 * either a fixed amount or, when price equals the donation_suixi string, an editable amount field.
 * The submit button checks the amount, builds an order id and calls pay with a
 * MyPayResultListener. On success that listener closes the pay view, confirms the order and
 * finishes the activity. PayConnect is set up at the start of onCreate and closed in onDestroy,
 * and a non-empty payType tags Umeng events on entry, success and failure.
 */
package com.mirilio.fj;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.wanpu.pay.PayConnect;
import com.wanpu.pay.PayResultListener;

import java.util.Random;

/**
 * 供养
 */
public class PayActivity extends BaseActivity {
    private ImageButton back;
    private EditText donationValue;
    private TextView donationValueTextView;
    /**
     * True only when the user types the amount; the submit handler then reads donationValue
     * instead of donationValueTextView.
     */
    private boolean isEditDonation = false;
    /**
     * Values expected in the payType extra. pay_gdx and pay_gongyang also change goodsName in
     * onCreate, and any non-empty payType is used as the Umeng event id.
     */
    public static final String pay_qiyuan = "pay_qiyuan";
    public static final String pay_gdx = "pay_gdx";
    public static final String pay_confession = "pay_confession";
    public static final String pay_gongyang = "pay_gongyang";
    public static final String pay_contentWebview = "pay_contentWebview";
    public static final String pay_wallpaper = "pay_wallpaper";
    public static final String pay_article = "pay_article";
    public static final String pay_set = "pay_set";
    public static final String pay_downloadmusic = "pay_downloadmusic";
    public static final String pay_others = "pay_others";
    String orderId = "";// 必填，此参数为本次购买商品的订单号，由合作方自行定义，重复支付无效
    String userId = "";// 必填，此参数为购买用户的标识（如果不知道，可填写自定义ID），重复支付无效
    String goodsName = "";// 必填，商品的名称
    float price = 0;// 商品金额
    String time = "";
    String goodsDesc = "";// 可选，商品的详情
    /**
     * Read from the Intent in onCreate and may be null, in which case no Umeng events are sent
     * from this screen.
     */
    String payType;// 支付类型
    String notifyUrl = "";// 可选，用户自行实现的购买结果通知接口
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        // Runs before every other PayConnect call in this class, all of which use the
        // single-argument getInstance(this).
        PayConnect.getInstance("YOUR_WAPS_APP_ID", "QQ", this);
        donationValue= (EditText) findViewById(R.id.donationValue);
        donationValueTextView = (TextView) findViewById(R.id.donationValueTextView);
        // The PayConnect device id is used as userId for every pay call from this screen.
        userId = PayConnect.getInstance(this).getDeviceId(this);// 玩铺设备ID
        Intent intent=getIntent();
        payType=intent.getStringExtra("payType");
        goodsName=intent.getStringExtra("goodsName");
        // Appends a marker to the name for these two pay types, so "X" becomes "X." for pay_gdx or
        // "X!" for pay_gongyang. If the extra is missing, string concatenation yields "null." or
        // "null!".
        if (pay_gdx.equals(payType)){//功德箱
            goodsName=goodsName+".";
        }else if (pay_gongyang.equals(payType)){//供养
            goodsName=goodsName+"!";
        }
        goodsDesc=intent.getStringExtra("goodsDesc");
        time=intent.getStringExtra("time");
        String p=intent.getStringExtra("price");
        // A price equal to the donation_suixi resource string switches to free entry: the EditText
        // is shown and enabled with a minimum-20 hint, and isEditDonation sends submit down the
        // editable path.
        if (!TextUtils.isEmpty(p)&&getResources().getString(R.string.donation_suixi).equals(p)){
            donationValue.setVisibility(View.VISIBLE);
            donationValueTextView.setVisibility(View.GONE);
            donationValueTextView.setText("20");
            donationValue.setHint("最低随喜金额为20");
            donationValue.setEnabled(true);
            isEditDonation=true;
        }else{
            String donation="";
            // With no price extra the fixed amount falls back to String.valueOf(20.00), which is
            // "20.0". Otherwise the extra is shown as given and parsed only on submit.
            if(TextUtils.isEmpty(p)){
                donation=String.valueOf(20.00);
            }else{
                donation=String.valueOf(p);
            }
            donationValue.setVisibility(View.GONE);
            donationValueTextView.setVisibility(View.VISIBLE);
            donationValueTextView.setText(donation);
            isEditDonation=false;
        }

        back = (ImageButton) findViewById(R.id.back);
        // Tints the back button while it is pressed. Returning false leaves the event unconsumed,
        // so the click listener below still fires.
        back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundColor(getResources().getColor(R.color.titleBarBtnSelectColor));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundColor(getResources().getColor(R.color.transparent));
                }
                return false;
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backClick();
            }
        });
        TextView goodsNameView=(TextView) findViewById(R.id.goodsName);
        goodsNameView.setText(goodsName);
        TextView timeTextView=(TextView) findViewById(R.id.time);
        timeTextView.setText(time);
        TextView detailsView=(TextView) findViewById(R.id.details);
        detailsView.setText(goodsDesc);
        Button submitButton = (Button) findViewById(R.id.submitBtn);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Editable path: accepts 20 to 1000 inclusive. For example, "20" pays 20.0,
                    // "19.5" shows the minimum toast and "1500" shows the maximum toast.
                    // Non-numeric text throws NumberFormatException, which is caught below.
                    if (isEditDonation){
                        if (!TextUtils.isEmpty(donationValue.getText().toString())){
                            if (Float.valueOf(donationValue.getText().toString())>=20.0f&&Float.valueOf(donationValue.getText().toString())<=1000.0f){
                                price = Float.valueOf(donationValue.getText().toString());
                                // A new order id is made on every accepted submit, so a second tap
                                // starts a separate order.
                                orderId = getOrderId();
                                // 重要：MyPayResultListener用于接收支付的结果
                                PayConnect.getInstance(PayActivity.this).pay(PayActivity.this, orderId, userId, price, goodsName, goodsDesc,
                                        notifyUrl, new MyPayResultListener());
                            }else{
                                if (Float.valueOf(donationValue.getText().toString())<20.0f){
                                    showToast("最低随喜金额为20");
                                }else{
                                    showToast("最高随喜金额为1000");
                                }
                            }
                        }else{
                            showToast("请输入金额!");
                        }
                    }else {
                        // Fixed path: the shown amount is parsed without range checks, so a price
                        // extra such as "abc" ends in the format-error toast.
                        if (!TextUtils.isEmpty(donationValueTextView.getText().toString())){
                            price = Float.valueOf(donationValueTextView.getText().toString());
                            orderId = getOrderId();
                            // 重要：MyPayResultListener用于接收支付的结果
                            PayConnect.getInstance(PayActivity.this).pay(PayActivity.this, orderId, userId, price, goodsName, goodsDesc,
                                    notifyUrl, new MyPayResultListener());
                        }else{
                            showToast("请输入金额!");
                        }

                    }
                }catch (NumberFormatException e){
                    e.printStackTrace();
                    showToast("金额输入格式有误!");
                }


            }
        });
        if (!TextUtils.isEmpty(payType))
            MobclickAgent.onEvent(getApplicationContext(), payType, "进入支付界面"+"界面");
    }

    /**
     * Joins a random number in 0..49999 with the current epoch millis. For example, 4217 and
     * 1234567890123 give "42171234567890123". The random prefix has no fixed width.
     */
    private String getOrderId() {
        Random r = new Random();
        int id = r.nextInt(50000);
        String orderid = "" + id + (System.currentTimeMillis());
        return orderid;
    }

    @Override
    protected void onDestroy() {
        // Closes the PayConnect instance set up in onCreate before the activity is torn down.
        PayConnect.getInstance(this).close();
        super.onDestroy();
    }

    /**
     * Receives the SDK result for an order started by the submit handler.
     */
    private class MyPayResultListener implements PayResultListener {
        /**
         * 支付的结果在onPayFinish(Context payViewContext, String orderId, int
         * resultCode, String resultString, int payType, float amount,String goodsName)
         * 这个回调方法中，请从 resultCode处获得支付结果，当resultCode为0时支付成功，当 resultCode不为0时支付不成功。
         * amount为用户实际支付的金额， 单位是元。
         */
        @Override
        public void onPayFinish(Context payViewContext, String orderId,
                                int resultCode, String resultString, int payType, float amount,
                                String goodsName) {
            if (resultCode == 0) {
                // On success the toast shows the SDK message and the amount actually paid, for
                // example "…：20.0元".
                Toast.makeText(PayActivity.this.getApplicationContext(),resultString + "：" + amount + "元", Toast.LENGTH_LONG).show();
                // 关闭支付界面
                PayConnect.getInstance(PayActivity.this).closePayView(payViewContext);
                // 调用积分兑换服务接口，进行积分兑换
                exchange_point(amount);
                // 通知服务器积分兑换成功
                PayConnect.getInstance(PayActivity.this).confirm(orderId, payType);
                // PayActivity.this.payType is this screen's Intent value, not the int payType
                // parameter of the callback, which is passed to confirm above.
                if (!TextUtils.isEmpty(PayActivity.this.payType))
                    MobclickAgent.onEvent(getApplicationContext(), PayActivity.this.payType, "支付成功");
                finish();
            } else {
                if (!TextUtils.isEmpty(PayActivity.this.payType))
                    MobclickAgent.onEvent(getApplicationContext(), PayActivity.this.payType, "支付失败");
                // On failure the activity stays open, so the user can submit again, which creates
                // a new order id.
                Toast.makeText(PayActivity.this.getApplicationContext(),resultString, Toast.LENGTH_LONG).show();
            }
        }
    }
}
