/*
 * Offers fixed donation amounts in a grid, and a tap starts a payment for that amount through
 * PayConnect. On success, the result listener closes the pay view, credits the reward through
 * exchange_point_reward, confirms the order with PayConnect, logs the event under payType and
 * closes the screen. On failure it only logs and shows the message. PayConnect is set up in
 * onCreate and closed in onDestroy.
 */
package com.mirilio.fj.push;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.mirilio.fj.BaseActivity;
import com.mirilio.fj.PayActivity;
import com.mirilio.fj.R;
import com.mirilio.fj.adapter.RewardGrideViewAdapter;
import com.umeng.analytics.MobclickAgent;
import com.wanpu.pay.PayConnect;
import com.wanpu.pay.PayResultListener;

import java.util.Random;

/**
 * 赞赏：选择金额后直接支付，支付成功按赞赏兑换功德(exchange_point_reward)
 */
public class RewardPayActivity extends BaseActivity {

    /**
     * The grid position indexes this array directly, so the adapter must show the amounts in the
     * same order.
     */
    private final int[] rewardNum = {20, 50, 100, 200, 300, 500};
    private String payType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_pay);
        init();
        PayConnect.getInstance("YOUR_WAPS_APP_ID", "QQ", this);

        // payType is only the analytics event id; when it is missing, the article payment id is
        // used.
        payType = getIntent().getStringExtra("payType");
        if (TextUtils.isEmpty(payType)) {
            payType = PayActivity.pay_article;
        }

        GridView gridView = (GridView) findViewById(R.id.reward_gridview);
        gridView.setAdapter(new RewardGrideViewAdapter(this, rewardNum));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The int amount is widened to float for pay().
                pay(rewardNum[position]);
            }
        });
    }

    private void pay(float price) {
        // A random number below 50000 is followed by the current milliseconds as text; for
        // example, 42 and 123456 give "42123456".
        String orderId = "" + new Random().nextInt(50000) + System.currentTimeMillis();
        PayConnect.getInstance(this).pay(this, orderId, PayConnect.getInstance(this).getDeviceId(this), price,
                getResources().getString(R.string.donation_set), getResources().getString(R.string.donation_des),
                "", new RewardPayResultListener());
    }

    @Override
    protected void onDestroy() {
        PayConnect.getInstance(this).close();
        super.onDestroy();
    }

    private class RewardPayResultListener implements PayResultListener {
        @Override
        public void onPayFinish(Context payViewContext, String orderId, int resultCode, String resultString,
                                int type, float amount, String goodsName) {
            // resultCode 0 counts as success; the amount credited is the one PayConnect reports,
            // not the grid value.
            if (resultCode == 0) {
                Toast.makeText(getApplicationContext(), resultString + "：" + amount + "元", Toast.LENGTH_LONG).show();
                PayConnect.getInstance(RewardPayActivity.this).closePayView(payViewContext);
                exchange_point_reward(amount);
                // The order is confirmed only after the reward has been credited locally.
                PayConnect.getInstance(RewardPayActivity.this).confirm(orderId, type);
                MobclickAgent.onEvent(getApplicationContext(), payType, "支付成功");
                finish();
            } else {
                MobclickAgent.onEvent(getApplicationContext(), payType, "支付失败");
                Toast.makeText(getApplicationContext(), resultString, Toast.LENGTH_LONG).show();
            }
        }
    }
}
