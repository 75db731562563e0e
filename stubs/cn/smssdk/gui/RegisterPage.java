// Stand-in for SMSSDK's RegisterPage: a dialog that asks for a mobile number and hands {country, phone} to the callback (no SMS code is sent).
package cn.smssdk.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

public class RegisterPage {
    private EventHandler callback;

    public void setRegisterCallback(EventHandler callback) {
        this.callback = callback;
    }

    public void show(final Context context) {
        final EditText phoneEdit = new EditText(context);
        phoneEdit.setId(android.R.id.edit);
        phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneEdit.setHint("请输入手机号");
        new AlertDialog.Builder(context)
                .setTitle("手机号注册")
                .setView(phoneEdit)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String phone = phoneEdit.getText().toString().trim();
                        // 国家代码 86：中国大陆手机号为 1 开头的 11 位数字
                        if (!phone.matches("1\\d{10}")) {
                            Toast.makeText(context, "请输入正确的手机号!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (callback != null) {
                            HashMap<String, Object> data = new HashMap<String, Object>();
                            // The country is always 86 here, unlike SMSSDK's page, which lets the
                            // user pick one.
                            data.put("country", "86");
                            data.put("phone", phone);
                            // The number is reported as verified without any SMS code being sent
                            // or checked.
                            callback.afterEvent(SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE, SMSSDK.RESULT_COMPLETE, data);
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
