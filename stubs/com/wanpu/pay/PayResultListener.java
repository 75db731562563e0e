// Stand-in for the Wanpu pay SDK's PayResultListener (the pay result callback).
package com.wanpu.pay;

import android.content.Context;

public interface PayResultListener {
    /**
     * resultCode 0 = 已支付, 其它 = 未支付; amount 为实付金额(元).
     */
    void onPayFinish(Context payViewContext, String orderId, int resultCode, String resultString,
                     int payType, float amount, String goodsName);
}
