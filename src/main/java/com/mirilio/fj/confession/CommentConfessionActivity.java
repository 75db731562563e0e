/*
 * Lets a signed-in user write a confession record and save it to Bmob, built from a title, a
 * nickname, the body text and two spinner choices. onCreate loads the current user, fills in the
 * nickname and wires the views; a change of the second spinner's text swaps the picture through
 * refreshPusha. A valid submit posts uploadStart to mHandler, which shows a loading view and calls
 * uploadConfession. The save callback then posts uploadFinish with a state, and on success a
 * delayed finish message closes the screen with RESULT_OK. The donation flag, read from the user's
 * record, decides the isShow field and which success toast appears.
 */
package com.mirilio.fj.confession;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;

import com.mirilio.fj.BaseActivity;
import com.mirilio.fj.R;
import com.mirilio.fj.user.SpecialUser;
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.widget.spinner.NiceSpinner;
import com.hyphenate.easeui.utils.EaseUserUtils;

import java.util.Arrays;

public class CommentConfessionActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    private NiceSpinner genderSpinner;
    private NiceSpinner pushaSpinner;
    private EditText titleEditText;
    private EditText nickEditText;
    private EditText confessionEditText;
    private Button uploadConfession;
    private String userName;
    private String nickName;
    /**
     * Message codes for mHandler; only the fact that they differ matters.
     */
    private final int uploadStart = 1;
    private final int uploadFinish = 2;
    private final int finish = 3;
    /**
     * True when the user's donation field is non-empty; uploadConfession clears it when the body
     * contains a blacklisted word, and that changes the success toast.
     */
    private boolean isDonation = false;
    private ImageView foxiang;
    private ScrollView scrollView;

    /**
     * Messages run in the order uploadStart, then uploadFinish with arg1 2 for success or 1 for
     * failure, then, on success only, finish after a delay.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case uploadStart:
                    showLoading("正在提交...");
                    uploadConfession();
                    break;
                case uploadFinish:
                    closeLoading();
                    // arg1 2 comes only from a save with no error; any other state keeps the
                    // screen open so the user can submit again.
                    if (msg.arg1 == 2) {
                        if (!isDonation) {
                            showToast("提交成功,审核通过后会显示在忏悔室中!");
                        } else {
                            showToast("提交成功,南无阿弥陀佛!");
                        }
                        Message message = mHandler.obtainMessage(finish);
                        mHandler.sendMessageDelayed(message, 300);//延迟0.3s执行finish
                    } else {
                        showToast("提交失败,请重试!");
                    }
                    break;
                case finish:
                    // The caller gets RESULT_OK with a "success" extra; exitActivityAnim comes
                    // after finish so its transition applies to this close.
                    setResult(RESULT_OK, new Intent().putExtra("success", true));
                    finish();
                    exitActivityAnim();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_confession);
        init();
        // getCurrentUser comes from BaseActivity; with no user the screen closes before any view
        // below is bound.
        SpecialUser specialUser = getCurrentUser(this);
        if (specialUser == null) {
            showToast("请先绑定手机!");
            finish();
        } else {
            userName = specialUser.getUsername();
            nickName = specialUser.getNick();
            // Any non-empty donation value counts; its content is not examined.
            if (!TextUtils.isEmpty(specialUser.getDonation())) {
                isDonation = true;
            }
            uploadConfession = (Button) findViewById(R.id.uploadConfession);
            uploadConfession.setOnClickListener(this);
            titleEditText = (EditText) findViewById(R.id.titleEditText);
            nickEditText = (EditText) findViewById(R.id.nickEditText);
            // A user with no nickname gets a name that EaseUserUtils derives from the user name,
            // and the field stays editable.
            if (TextUtils.isEmpty(nickName)) {
                nickEditText.setText(EaseUserUtils.getUserShotName(userName));
            } else {
                nickEditText.setText(nickName);
            }
            confessionEditText = (EditText) findViewById(R.id.confessionEditText);
            // The body box gets the touch handler so it can scroll its own text inside the outer
            // ScrollView.
            confessionEditText.setOnTouchListener(this);
            genderSpinner = (NiceSpinner) findViewById(R.id.genderSpinner);
            genderSpinner.attachDataSource(Arrays.asList(getResources().getStringArray(R.array.genderSpinner)));
            // Blanks the shown text after the list is attached, so no choice appears until the
            // user picks one; the upload sends this text as it stands.
            genderSpinner.setText("");
            pushaSpinner = (NiceSpinner) findViewById(R.id.pushaSpinner);
            pushaSpinner.attachDataSource(Arrays.asList(getResources().getStringArray(R.array.xiuxing_fo_name)));
            pushaSpinner.setText("");
            // Only afterTextChanged does any work: each change to the spinner's text redraws the
            // picture.
            pushaSpinner.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    refreshPusha(s.toString());
                }
            });
            foxiang = (ImageView) findViewById(R.id.foxiang);
            scrollView = (ScrollView) findViewById(R.id.scrollView);
            // Asks the scroll view to bring the picture into view when the screen opens.
            scrollView.requestChildFocus(foxiang, null);
        }
    }

    /**
     * Compares the chosen text with each string resource in turn and shows the matching picture;
     * text that matches none, such as the blank start, leaves the picture unchanged.
     */
    private void refreshPusha(String pusha) {
        if (getResources().getString(R.string.shijiamoni).equals(pusha)) {
            foxiang.setImageResource(R.drawable.xiuxing_foxiang_shijiamoni);
        } else if (getResources().getString(R.string.anituofo).equals(pusha)) {
            foxiang.setImageResource(R.drawable.xiuxing_foxiang_anituofo);
        } else if (getResources().getString(R.string.yaoshi).equals(pusha)) {
            foxiang.setImageResource(R.drawable.xiuxing_foxiang_yaoshi);
        } else if (getResources().getString(R.string.guanyin).equals(pusha)) {
            foxiang.setImageResource(R.drawable.xiuxing_foxiang_guanyin);
        } else if (getResources().getString(R.string.dizang).equals(pusha)) {
            foxiang.setImageResource(R.drawable.xiuxing_foxiang_dizang);
        } else if (getResources().getString(R.string.wensu).equals(pusha)) {
            foxiang.setImageResource(R.drawable.xiuxing_foxiang_wensu);
        } else if (getResources().getString(R.string.puxian).equals(pusha)) {
            foxiang.setImageResource(R.drawable.xiuxing_foxiang_puxian);
        } else if (getResources().getString(R.string.nile).equals(pusha)) {
            foxiang.setImageResource(R.drawable.xiuxing_foxiang_nile);
        } else if (getResources().getString(R.string.budongzun).equals(pusha)) {
            foxiang.setImageResource(R.drawable.xiuxing_foxiang_budongzun);
        } else if (getResources().getString(R.string.dashezhi).equals(pusha)) {
            foxiang.setImageResource(R.drawable.xiuxing_foxiang_dashezhi);
        } else if (getResources().getString(R.string.darirulai).equals(pusha)) {
            foxiang.setImageResource(R.drawable.xiuxing_foxiang_darirulai);
        } else if (getResources().getString(R.string.xukongzang).equals(pusha)) {
            foxiang.setImageResource(R.drawable.xiuxing_foxiang_xukongzang);
        } else if (getResources().getString(R.string.zhunti).equals(pusha)) {
            foxiang.setImageResource(R.drawable.xiuxing_foxiang_zhunti);
        } else if (getResources().getString(R.string.weituo).equals(pusha)) {
            foxiang.setImageResource(R.drawable.xiuxing_foxiang_weituo);
        } else if (getResources().getString(R.string.qianshouguanyin).equals(pusha)) {
            foxiang.setImageResource(R.drawable.xiuxing_foxiang_qianshouguanyin);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // An empty body leaves at once; any text asks for confirmation first, and either path
            // consumes the key.
            if (TextUtils.isEmpty(confessionEditText.getText())) {
                backClick();
                handled = true;
            } else {
                mMaterialDialog.setTitle("忏悔提示").setMessage("确定放弃忏悔?").setCanceledOnTouchOutside(false)
                        .setNegativeButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mMaterialDialog.dismiss();
                                backClick();
                            }
                        })
                        .setPositiveButton(getResources().getString(R.string.cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mMaterialDialog.dismiss();
                            }
                        }).show();
                handled = true;
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.confessionEditText:
                // While a finger is on the body box, the ScrollView may not take over the gesture,
                // so the box scrolls its own text; lifting the finger hands control back.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                break;
        }
        // Returning false lets the EditText still handle the touch itself, for cursor and focus.
        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.uploadConfession:
                // Fields are checked in the order title, nickname, body; the first empty one shows
                // its toast and stops the submit.
                if (TextUtils.isEmpty(titleEditText.getText().toString())) {
                    showToast("请填写标题!");
                    return;
                }
                if (TextUtils.isEmpty(nickEditText.getText().toString())) {
                    showToast("请填写昵称");
                    return;
                }
                if (TextUtils.isEmpty(confessionEditText.getText().toString())) {
                    showToast("请填写忏悔文!");
                    return;
                }
                // The upload goes through the handler, which shows the loading view before the
                // save starts.
                Message message = mHandler.obtainMessage(uploadStart);
                mHandler.sendMessage(message);
                break;
        }
    }

    /**
     * State 2 means saved and 1 means failed; the handler reads it from arg1.
     */
    private void sendUploadState(int state) {
        Message message = mHandler.obtainMessage(uploadFinish);
        message.arg1 = state;
        mHandler.sendMessage(message);
    }

    private void uploadConfession() {
        AllConfession allConfession = new AllConfession();
        allConfession.setDes(confessionEditText.getText().toString());
        allConfession.setNickName(nickEditText.getText().toString());
        allConfession.setTitle(titleEditText.getText().toString());
        allConfession.setUserName(userName);
        // The top-related fields are sent as empty strings on every upload.
        allConfession.setIsToTop("");
        allConfession.setToTopStartTime("");
        allConfession.setGender(genderSpinner.getText().toString());
        allConfession.setPusha(pushaSpinner.getText().toString());
        // Non-donors never set isShow; donors set it to "1" only when the body passes the
        // blacklist check and the upload authority preference is unset or "1".
        if (isDonation) {
            if (!Utils.isContainBlackList(this, confessionEditText.getText().toString())) {//没有违规词
                if (TextUtils.isEmpty(preferenceUtil.getUploadAuthority()) || preferenceUtil.getUploadAuthority().equals("1")) {//上传权限未设置或为"1"
                    allConfession.setIsShow("1");
                }
            } else {
                // Clearing the flag switches the success toast to the review message, and the
                // record keeps isShow unset.
                isDonation = false;
            }
        }
        // The callback touches no views: it posts the state message and, only after a successful
        // save, calls chechAuthority with the user name.
        allConfession.save(new SaveListener<String>() {
            @Override
            public void done(String objectId, BmobException e) {
                if (e == null) {
                    sendUploadState(2);//表发送成功
                    chechAuthority(userName);//审核发言权限
                } else {
                    sendUploadState(1);//表发送失败
                }
            }
        });
    }
}
