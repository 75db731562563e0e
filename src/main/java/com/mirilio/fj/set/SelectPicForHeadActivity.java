/*
 * Lets the user pick the camera or the album as the source for a profile picture, and returns the
 * choice to the caller as an activity result. Each option click goes through onClick to
 * selectType, which puts the choice in an Intent and finishes. Any other click, and the back
 * action, finish with RESULT_CANCELED and no data.
 */
package com.mirilio.fj.set;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mirilio.fj.BaseActivity;
import com.mirilio.fj.R;

/**
 * 头像来源选择：拍照或相册，结果以 "type"(camera/photo) 返回给 EditUserInfoActivity
 */
public class SelectPicForHeadActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_pic_head);
        findViewById(R.id.select_pic_camera).setOnClickListener(this);
        findViewById(R.id.select_pic_photo).setOnClickListener(this);
        findViewById(R.id.select_pic_cancel).setOnClickListener(this);
        findViewById(R.id.select_pic_outside).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.select_pic_camera) {
            selectType("camera");
        } else if (id == R.id.select_pic_photo) {
            selectType("photo");
        } else {
            // Cancel and the outside area both land here, as does any view id not matched above.
            backClick();
        }
    }

    /**
     * The caller reads the "type" extra, which this class only ever sets to "camera" or "photo".
     */
    private void selectType(String type) {
        Intent data = new Intent();
        data.putExtra("type", type);
        setResult(RESULT_OK, data);
        finish();
    }

    /** 取消：不返回结果 */
    @Override
    public void backClick() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
