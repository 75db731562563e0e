package com.mirilio.fj.push;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.mirilio.fj.BaseActivity;
import com.mirilio.fj.PayActivity;
import com.mirilio.fj.R;
import com.mirilio.fj.adapter.RewardGrideViewAdapter;

/**
 * 赞赏：选择金额后交给随喜支付页面(PayActivity)
 */
public class RewardPayActivity extends BaseActivity {

    private final int[] rewardNum = {20, 50, 100, 200, 300, 500};
    private String payType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_pay);
        init();

        payType = getIntent().getStringExtra("payType");
        if (TextUtils.isEmpty(payType)) {
            payType = PayActivity.pay_article;
        }

        GridView gridView = (GridView) findViewById(R.id.reward_gridview);
        gridView.setAdapter(new RewardGrideViewAdapter(this, rewardNum));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pay(String.valueOf(rewardNum[position]));
            }
        });

        findViewById(R.id.reward_custom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PayActivity 收到"随喜"时让用户自填金额
                pay(getResources().getString(R.string.donation_suixi));
            }
        });
    }

    private void pay(String price) {
        gotoDonation(price, payType);
        finish();
    }
}
