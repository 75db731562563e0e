/*
 * Runs the sign-in and sign-up screen, which is a ViewFlipper with the login form as child 0 and
 * the registration form as child 1. Sign-up first verifies a phone number through the SMSSDK page,
 * then creates a Bmob user with that number as the username and logs in with it automatically.
 * After a login succeeds, coins are synced with the server, downloading them when none are stored
 * locally and uploading them otherwise. All asynchronous results are funnelled through mHandler,
 * which ends every login attempt with a GETSERVERCOIN message that closes the loading dialog and
 * either reports failure or leaves the screen.
 */
package cn.smssdk.gui;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;
import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.mirilio.fj.CategoryActivity;
import com.mirilio.fj.FApplication;
import com.mirilio.fj.R;
import com.mirilio.fj.db.entry.UserInfoEntry;
import com.mirilio.fj.user.SpecialUser;
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.widget.CustomEditView;
import com.mirilio.fj.widget.LoadingDialog;

import java.util.HashMap;
import java.util.List;

public class LoginActivity extends BaseUserActivity implements View.OnClickListener, LoadingDialog.DialogCancelListen {
    /**
     * Passed to SMSSDK.initSDK in onCreate before any verification page is opened.
     */
    public static String APPKEY = "YOUR_SMSSDK_APPKEY";
    public static String APPSECRET = "YOUR_SMSSDK_APPSECRET";

    private ViewFlipper viewFlipper;
    private ImageButton back;
    private Button login;
    private TextView register;
    private CustomEditView user_password;
    private CustomEditView user_name;
    private TextView forget;

    private ImageButton registerBack;
    private Button registerBtn;
    private Button skip;

    private CustomEditView registerPassword;
    private CustomEditView registerEmail;
    private TextView registerAgreement;

    /**
     * Message codes for mHandler; each must be distinct because handleMessage switches on msg.what
     * alone.
     */
    private final int START_LOGIN = 4;
    private final int LOGIN_SUCCESS = 1;
    private final int GETSERVERCOIN = 2;
    private final int START_REGISTER = 3;

    // 是否已取消登录
    private boolean isCancelLogin = false;

    /**
     * Captured from the registration form when the register button is pressed, then reused for
     * signUp and for the automatic login.
     */
    private String passwordStr;
    private String emailStr;

    /**
     * Set when launched from settings; it shows the back button and makes a finished login simply
     * close this screen instead of opening CategoryActivity.
     */
    private boolean isFromSet = false;
    private boolean isHidenSkip = false;
    /**
     * When true, pressing Back on the login form opens CategoryActivity instead of closing the app
     * flow here.
     */
    private boolean isLogoActivity = false;

    /**
     * Filled only by a successful SMS verification and used as both the Bmob username and the
     * prefilled login name.
     */
    private String phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        //初始化短信验证sdk
        SMSSDK.initSDK(this, APPKEY, APPSECRET);
        // Intent extras must be read before initView, which uses isHidenSkip and isFromSet to set
        // button visibility.
        isFromSet = getIntent().getBooleanExtra("fromSet", false);
        isHidenSkip = getIntent().getBooleanExtra("isHidenSkip", false);
        isLogoActivity = getIntent().getBooleanExtra("isLogoActivity", false);
        initView();
        viewFlipper.setDisplayedChild(0);
    }

    private void initView() {
        viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);

        login = (Button) findViewById(R.id.login);
        login.setOnClickListener(this);

        skip = (Button) findViewById(R.id.skip);
        skip.setOnClickListener(this);
        if (isHidenSkip) {
            skip.setVisibility(View.GONE);
        }

        user_name = (CustomEditView) findViewById(R.id.user_name);
        user_name.addTextChangedListener(new TextWatch(user_name));

        user_password = (CustomEditView) findViewById(R.id.user_password);
        user_password.addTextChangedListener(new TextWatch(user_password));

        register = (TextView) findViewById(R.id.register);
        register.setOnClickListener(this);
        register.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        forget = (TextView) findViewById(R.id.forget);
        forget.setOnClickListener(this);
        forget.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(this);

        if (isFromSet) {
            back.setVisibility(View.VISIBLE);
        } else {
            back.setVisibility(View.GONE);
        }

        /* register */
        registerBack = (ImageButton) findViewById(R.id.registerBack);
        registerBack.setOnClickListener(this);

        registerBtn = (Button) findViewById(R.id.registerBtn);
        registerBtn.setOnClickListener(this);
        registerBtn.setText(getResources().getString(R.string.register));

        registerPassword = (CustomEditView) findViewById(R.id.registerPassword);
        registerPassword.addTextChangedListener(new TextWatch(registerPassword));

        registerEmail = (CustomEditView) findViewById(R.id.registerEmail);
        registerEmail.addTextChangedListener(new TextWatch(registerEmail));

        registerAgreement = (TextView) findViewById(R.id.registerAgreement);
        registerAgreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        registerAgreement.setOnClickListener(this);
        registerAgreement.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves the screen after a successful login or a skip, either by starting CategoryActivity or
     * by returning to the settings screen that launched it.
     */
    private void gotoCategoryActivity() {
        if (!isFromSet) {
            Intent intent = new Intent();
            intent.setClass(LoginActivity.this, CategoryActivity.class);
            startActivity(intent);
            finish();

            enterActivityAnim();
        } else {
            finish();
            exitActivityAnim();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // On the registration form, Back goes through the same abandon-registration dialog as
            // the register back button instead of closing the activity.
            if (viewFlipper.getDisplayedChild() != 0) {
                registerBack.performClick();
                return true;
            } else {
                if (isLogoActivity) {
                    Intent intent = new Intent();
                    intent.setClass(LoginActivity.this, CategoryActivity.class);
                    startActivity(intent);
                    finish();

                    enterActivityAnim();

                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Signs up a SpecialUser whose username is the verified phone number and tags it with this
     * device's ID. The email is only set when one was typed. On success it posts START_LOGIN so
     * the new account logs in without user input.
     */
    public void registerUser() {
        final SpecialUser myUser = new SpecialUser();
        myUser.setUsername(phoneNumber);
        myUser.setPassword(passwordStr);
        myUser.setInstallId(Utils.getDeviceID(this));

        if (!TextUtils.isEmpty(emailStr)) {
            myUser.setEmail(emailStr);
        }

        myUser.signUp(new SaveListener<SpecialUser>() {
            @Override
            public void done(SpecialUser s, BmobException e) {
                if (e == null) {
                    showToast("注册成功!");
                    closeLoading();
                    Message message = mHandler.obtainMessage(START_LOGIN);
                    mHandler.sendMessage(message);
                } else {
                    // A server message containing "already taken" is treated as the phone number
                    // being registered already; any other error gets a generic failure toast.
                    if (!TextUtils.isEmpty(e.getMessage()) && e.getMessage().contains("already taken")) {
                        showToast("该手机号已被注册!");
                    } else {
                        showToast("注册失败!");
                    }
                    closeLoading();
                }
            }
        });
    }

    /**
     * Routes through the handler so the loading dialog and signUp start from the main thread's
     * message queue.
     */
    private void checkUserExist() {
        Message msg = mHandler.obtainMessage(START_REGISTER);
        mHandler.sendMessage(msg);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.register:
                openRegisterPage();
                break;
            case R.id.back:
                finish();
                break;
            case R.id.registerAgreement:
                showUserAgreement();
                break;
            case R.id.forget:
                if (!Utils.isNetConnected(this)) {
                    showToast(R.string.disNetwork);
                    break;
                }

                Intent intent = new Intent();
                intent.setClass(this, ResetPasswordActivity.class);
                startActivity(intent);

                enterActivityAnim();
                break;
            case R.id.registerBack:
                // The negative button, labelled confirm, abandons registration and returns to the
                // login form. The positive button, labelled cancel, only closes the dialog and
                // keeps the user on the form.
                mMaterialDialog.setTitle("注册未完成提示").setMessage("当前注册未完成，确定放弃注册？").setCanceledOnTouchOutside(false)
                        .setNegativeButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mMaterialDialog.dismiss();
                                viewFlipper.setDisplayedChild(0);
                            }
                        }).setPositiveButton(getResources().getString(R.string.cancel),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mMaterialDialog.dismiss();
                                    }
                                })
                        .show();
                break;
            case R.id.registerBtn:
                passwordStr = registerPassword.getText().toString();
                emailStr = registerEmail.getText().toString();

                // Password needs at least 6 characters: "12345" is rejected with a toast, "123456"
                // passes. The email is optional but must be well formed when given.
                if (TextUtils.isEmpty(passwordStr) || passwordStr.length() < 6) {
                    showToast(getResources().getString(R.string.less_password));
                } else {
                    if (!TextUtils.isEmpty(emailStr) && !Utils.isEmailAddress(emailStr)) {
                        showToast("请输入正确的邮箱!");
                        return;
                    }
                    checkUserExist();
                }
                break;
            case R.id.skip:
                gotoCategoryActivity();
                break;
            case R.id.login:
                if (!Utils.isNetConnected(this)) {
                    showToast(R.string.disNetwork);
                    break;
                }

                final String user_nameStr = user_name.getText().toString();
                final String user_passwordStr = user_password.getText().toString();
                if (TextUtils.isEmpty(user_nameStr) || TextUtils.isEmpty(user_passwordStr)) {
                    showToast("请填写用户名和密码!");
                } else {
                    // Resets the cancel flag before each attempt, because cancelDialog may have
                    // set it during an earlier login. The loading dialog is created cancelable so
                    // the user can abandon the wait.
                    isCancelLogin = false;
                    closeLoading();
                    showLoading("正在绑定,请稍后···", true);
                    LoginBmobUser(user_nameStr, user_passwordStr);
                }
                break;
            default:
                break;
        }
    }

    private void showUserAgreement() {
        Intent intent = new Intent(this, AgreementActivity.class);
        startActivity(intent);

        enterActivityAnim();
    }

    /**
     * Opens the SMS verification page. Only a completed verification moves the flow on, by storing
     * the phone number and flipping to the registration form. Other results leave the login form
     * showing.
     */
    private void openRegisterPage() {

        RegisterPage registerPage = new RegisterPage();
        registerPage.setRegisterCallback(new EventHandler() {

            @Override
            public void afterEvent(int event, int result, Object data) {
                if (result == SMSSDK.RESULT_COMPLETE) {
                    // 短信验证成功
                    HashMap<String, Object> phoneMap = (HashMap<String, Object>) data;
                    phoneNumber = (String) phoneMap.get("phone");

                    viewFlipper.setDisplayedChild(1);


                }
            }
        });
        registerPage.show(this);
    }

    /**
     * Created while the activity is constructed, so it is bound to the main looper and every case
     * runs on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // On sync, local coins take priority over the server value: an empty local value
                // downloads coins from the server, while a non-empty one overwrites the server
                // value with the local one.
                case LOGIN_SUCCESS:
                    // 登录成功后同步金币：本地无金币则从服务器下载，否则上传本地金币
                    String localCoin = preferenceUtil.getCoin();
                    if (TextUtils.isEmpty(localCoin)) {
                        downloadCoin();
                    } else {
                        try {
                            if (!TextUtils.isEmpty(localCoin)) {
                                uploadCoin(localCoin);
                            } else {
                                sendDownloadCoinState(0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                // arg1 carries the sync or login outcome: 0 means binding failed, 2 means wrong
                // phone or password, and any other value, such as 1, means success and leaves the
                // screen.
                case GETSERVERCOIN:
                    closeLoading();
                    if (msg.arg1 == 0) {
                        showToast("绑定失败,请检查手机号和密码!");
                    } else if (msg.arg1 == 2) {
                        showToast("手机号或密码错误!");
                    } else {
                        showToast("绑定成功!");
                        gotoCategoryActivity();
                    }
                    break;

                case START_REGISTER:
                    closeLoading();
                    showLoading("正在注册,请稍后···", false);

                    registerUser();
                    break;
                // Reached after signUp succeeds. It fills the login form with the new credentials
                // and clicks login, so the normal login path with its network check and coin sync
                // is reused.
                case START_LOGIN:
                    viewFlipper.setDisplayedChild(0);
                    user_name.setText(phoneNumber);
                    user_password.setText(passwordStr);

                    login.performClick();

                    break;
            }
        }
    };

    /**
     * Logs in with Bmob. On success it stores the credentials in preferences, refreshes the cached
     * user row and posts LOGIN_SUCCESS, unless the user cancelled the loading dialog in the
     * meantime. On error it posts outcome 0, which closes the dialog and shows the failure toast.
     */
    public void LoginBmobUser(final String username, final String password) {
        BmobUser bmobUser = new BmobUser();
        bmobUser.setUsername(username);
        bmobUser.setPassword(password);
        bmobUser.login(new SaveListener<SpecialUser>() {
            @Override
            public void done(SpecialUser s, BmobException e) {
                if (e == null) {
                    if (!isCancelLogin) {
                        preferenceUtil.setUserName(username);
                        preferenceUtil.setPassword(password);

                        updateUserInfo();
                        Message message = mHandler.obtainMessage(LOGIN_SUCCESS);
                        mHandler.sendMessage(message);
                    }
                } else {
                    sendDownloadCoinState(0);
                }
            }
        });
    }

    /**
     * Caches the logged-in user's nickname and avatar URL in the local database, keyed by the
     * Base64 form of the username. It inserts a row the first time and updates it afterwards,
     * stamping the time in epoch milliseconds as a string.
     */
    private void updateUserInfo() {
        SpecialUser user = getCurrentUser(this);
        if (user != null) {
            String base64Name = Utils.Base64Encode(user.getUsername());
            UserInfoEntry userInfoEntry = FApplication.instance.dbManager.getUserInfoEntryByUserName(base64Name);
            if (userInfoEntry == null) {
                userInfoEntry = new UserInfoEntry();
                userInfoEntry.userName = base64Name;
                userInfoEntry.userNick = user.getNick();
                userInfoEntry.userHeadUrl = user.getHeadIconUrl();
                userInfoEntry.userInfoUpdateTime = String.valueOf(System.currentTimeMillis());

                FApplication.instance.dbManager.insertUserInfoEntry(userInfoEntry);
            } else {
                userInfoEntry.userName = base64Name;
                userInfoEntry.userNick = user.getNick();
                userInfoEntry.userHeadUrl = user.getHeadIconUrl();
                userInfoEntry.userInfoUpdateTime = String.valueOf(System.currentTimeMillis());

                FApplication.instance.dbManager.updateUserInfoEntry(userInfoEntry);
            }
        }
    }

    /**
     * Funnels every coin-sync outcome into one GETSERVERCOIN message so closing the dialog and
     * navigation happen in a single place.
     */
    private void sendDownloadCoinState(int state) {
        Message message = mHandler.obtainMessage(GETSERVERCOIN);
        message.arg1 = state;
        mHandler.sendMessage(message);
    }

    /**
     * Looks up the saved username on the server and takes the first match. The server coin value
     * is encoded before storing it. A non-empty donation field is stored as an encoded "YES" flag.
     * No network, no saved username, an empty result, a query error or a failed store all report
     * outcome 0.
     */
    public void downloadCoin() {
        if (Utils.isNetConnected(this)) {
            if (TextUtils.isEmpty(preferenceUtil.getUserName(this))) {
                sendDownloadCoinState(0);
                return;
            }

            BmobQuery<SpecialUser> query = new BmobQuery<SpecialUser>();
            query.addWhereEqualTo("username", preferenceUtil.getUserName(this));
            query.findObjects(new FindListener<SpecialUser>() {
                @Override
                public void done(List<SpecialUser> list, BmobException e) {
                    if (e == null) {
                        if (list != null && list.size() > 0) {
                            boolean stateSuccess = true;
                            SpecialUser coinBean = list.get(0);

                            if (!TextUtils.isEmpty(coinBean.getCoin())) {
                                try {
                                    preferenceUtil.setCoin(Utils.Encode(String.valueOf(coinBean.getCoin())), false);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                    stateSuccess = false;
                                }
                            }

                            // 设置捐赠标记
                            if (!TextUtils.isEmpty(coinBean.getDonation())) {
                                try {
                                    preferenceUtil.setDonation(LoginActivity.this, Utils.Encode("YES"), false);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                    stateSuccess = false;
                                }
                            }

                            if (stateSuccess) {
                                sendDownloadCoinState(1);
                            } else {
                                sendDownloadCoinState(0);
                            }
                        } else {
                            sendDownloadCoinState(0);
                        }
                    } else {
                        sendDownloadCoinState(0);
                    }
                }
            });
        } else {
            sendDownloadCoinState(0);
        }
    }

    /**
     * Expects the locally stored, encoded coin string. It decodes that value onto the current Bmob
     * user, also copies the donation flag only when it decodes to "YES", and saves the user. The
     * update result reports outcome 1 or 0.
     */
    public void uploadCoin(String needUploadCoins) {
        try {
            final SpecialUser bmobUser = BmobUser.getCurrentUser(SpecialUser.class);
            String coin_decode = Utils.Decode(needUploadCoins);
            bmobUser.setCoin(coin_decode);

            String donation = preferenceUtil.getDonation(this);
            if (!TextUtils.isEmpty(donation)) {
                try {
                    String donation_decode = Utils.Decode(donation);
                    if ("YES".equals(donation_decode)) {
                        bmobUser.setDonation(donation_decode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            bmobUser.update(new UpdateListener() {
                @Override
                public void done(BmobException e) {
                    if (e == null) {
                        sendDownloadCoinState(1);
                    } else {
                        sendDownloadCoinState(0);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only marks the attempt as cancelled, so a later successful login result is ignored. The
     * request itself keeps running.
     */
    @Override
    public void cancelDialog() {
        isCancelLogin = true;
    }
}
