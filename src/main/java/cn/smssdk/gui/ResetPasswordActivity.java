/*
 * Asks Bmob to send a password-reset email to the address the user typed. The address must be
 * non-empty and well formed, and there must be a network connection before the request is made. A
 * loading dialog covers the request. Success shows a dialog whose confirm button closes this
 * screen, and failure shows the server's error message in a toast.
 */
package cn.smssdk.gui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UpdateListener;

import com.mirilio.fj.R;
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.widget.CustomEditView;

public class ResetPasswordActivity extends BaseUserActivity implements View.OnClickListener {

    private CustomEditView email;
    private Button reset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resetemail);
        init();
        initView();
    }

    private void initView() {
        reset = (Button) findViewById(R.id.reset);
        reset.setOnClickListener(this);

        email = (CustomEditView) findViewById(R.id.email);
        email.addTextChangedListener(new TextWatch(email));
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.back:
                finish();
                break;

            case R.id.reset:
                String emailStr = email.getText().toString();
                if (TextUtils.isEmpty(emailStr)) {
                    showToast("请输入注册时填写的邮箱!");
                } else {
                    if (!Utils.isEmailAddress(emailStr)) {
                        showToast("请输入格式正确的邮箱!");
                    } else {
                        sendEmail(emailStr);
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * Checks the network before showing the loading dialog, so an offline attempt never leaves a
     * dialog open. The callback always closes the dialog first, then reports the outcome.
     */
    private void sendEmail(final String emailStr) {
        if (!Utils.isNetConnected(this)) {
            showToast(R.string.disNetwork);
            return;
        }

        showLoading("正在发送重置密码请求···");
        BmobUser.resetPasswordByEmail(emailStr, new UpdateListener() {
            @Override
            public void done(BmobException e) {
                closeLoading();
                if (e == null) {
                    showSendEmailAlert("重置密码请求成功，请到" + emailStr + "邮箱进行密码重置操作");
                } else {
                    showToast("重置密码失败:" + e.getMessage());
                }
            }
        });
    }

    /**
     * Shows a dialog that cannot be closed by touching outside it, with only a confirm button.
     * Pressing it closes the dialog, finishes the activity and plays the exit animation.
     */
    public void showSendEmailAlert(String message) {
        mMaterialDialog.setTitle(getResources().getString(R.string.gongqing_title)).setMessage(message)
                .setCanceledOnTouchOutside(false)
                .setNegativeButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mMaterialDialog.dismiss();
                        finish();
                        exitActivityAnim();
                    }
                }).setPositiveButton(null, null).
                show();
    }
}
