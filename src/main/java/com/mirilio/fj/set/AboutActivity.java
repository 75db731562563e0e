/*
 * Shows the about screen: it inflates the layout, runs the base activity's init, then writes the
 * app's version name into the version text view.
 */
package com.mirilio.fj.set;

import android.os.Bundle;
import android.widget.TextView;

import com.mirilio.fj.BaseActivity;
import com.mirilio.fj.R;
import com.mirilio.fj.utils.Utils;

/**
 * 关于
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        init();
        TextView version = (TextView) findViewById(R.id.about_version);
        // getAppVersionName returns an empty string when the version cannot be read, so in that
        // case the label ends with just the "v".
        version.setText("当前版本:v" + Utils.getAppVersionName(this));
    }
}
