/*
 * Shows the user agreement screen: it sets the agreement layout, then runs the base activity's
 * init().
 */
package cn.smssdk.gui;

import android.os.Bundle;

import com.mirilio.fj.BaseActivity;
import com.mirilio.fj.R;

/**
 * 用户协议
 */
public class AgreementActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        init();
    }
}
