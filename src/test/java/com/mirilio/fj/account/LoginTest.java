/*
 * Exercises the login screen against the in-memory cloud: first-run registration from the splash,
 * logging in and its refusals, registration checks, the agreement and skip links, password reset
 * by email, and how the coin balance moves between server and preferences on login. Each test
 * starts from an emptied cloud. existingUser and setOnServer prepare server-side users and then
 * log out, so the screen begins signed out. Ui drives the screens and the looper, and each step's
 * outcome is read from the latest toast, dialog or started intent.
 */
package com.mirilio.fj.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.mirilio.fj.CategoryActivity;
import com.mirilio.fj.FApplication;
import com.mirilio.fj.LogoActivity;
import com.mirilio.fj.R;
import com.mirilio.fj.db.DBManager;
import com.mirilio.fj.Ui;
import com.mirilio.fj.user.SpecialUser;
import com.mirilio.fj.utils.PreferenceUtil;
import com.mirilio.fj.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.bmob.v3.BmobStore;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;
import cn.smssdk.gui.AgreementActivity;
import cn.smssdk.gui.LoginActivity;
import cn.smssdk.gui.ResetPasswordActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        // Clears the cloud rows, so a user signed up in one test does not make another test's
        // number taken.
        BmobStore.reset();
    }

    /** A user that signed up earlier (on another device), now logged out. */
    private static void existingUser(String name, String password, String email) {
        SpecialUser user = new SpecialUser();
        user.setUsername(name);
        user.setPassword(password);
        user.setEmail(email);
        user.signUp(new SaveListener<SpecialUser>() {
            @Override
            public void done(SpecialUser s, BmobException e) {
            }
        });
        Ui.idle();
        // signUp leaves the new user as the current one, so logging out makes the test start
        // signed out.
        BmobUser.logOut();
    }

    @Test
    public void firstRunRegistersAPhoneNumberAndIsLoggedIn() throws Exception {
        Ui.start(LogoActivity.class);
        LoginActivity login = (LoginActivity) Ui.next();

        Ui.click(login, R.id.register);
        // The register link opens a dialog whose text field takes the phone number.
        AlertDialog page = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) page.findViewById(android.R.id.edit)).setText("13800001111");
        page.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        // Child 1 of the flipper is the registration form, which is shown once the number is
        // accepted.
        assertEquals(1, ((ViewFlipper) login.findViewById(R.id.viewFlipper)).getDisplayedChild());

        Ui.type(login, R.id.registerPassword, "secret1");
        Ui.type(login, R.id.registerEmail, "me@example.com");
        Ui.click(login, R.id.registerBtn);

        assertEquals(CategoryActivity.class, Ui.next().getClass());
        SpecialUser user = BmobUser.getCurrentUser(SpecialUser.class);
        assertEquals("13800001111", user.getUsername());
        assertEquals("me@example.com", user.getEmail());
        assertEquals("13800001111", FApplication.getInstance().preferenceUtil.getUserName(login));
        // Local user info is keyed by the encoded username, not by the plain number.
        assertNotNull(new DBManager(login).getUserInfoEntryByUserName(Utils.Base64Encode("13800001111")));
    }

    @Test
    public void logInWithNameAndPasswordAndTheRefusals() throws Exception {
        existingUser("13800002222", "secret1", null);
        LoginActivity login = Ui.start(LoginActivity.class);

        // A name with no password is refused before any server call.
        Ui.type(login, R.id.user_name, "13800002222");
        Ui.click(login, R.id.login);
        assertEquals("请填写用户名和密码!", Ui.toast());

        Ui.type(login, R.id.user_password, "wrong!");
        Ui.click(login, R.id.login);
        assertEquals("绑定失败,请检查手机号和密码!", Ui.toast());
        // A wrong password leaves nobody logged in.
        assertNull(BmobUser.getCurrentUser(SpecialUser.class));

        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the screen refuses with the no-network message. The network is
        // restored afterwards so the next login can reach the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        Ui.click(login, R.id.login);
        assertEquals(login.getString(R.string.disNetwork), Ui.toast());
        shadowOf(cm).setActiveNetworkInfo(network);

        Ui.type(login, R.id.user_password, "secret1");
        Ui.click(login, R.id.login);
        assertEquals("绑定成功!", Ui.toast());
        // Only the started intent is checked; the category screen itself is not opened.
        assertEquals(CategoryActivity.class.getName(), Ui.nextIntent().getComponent().getClassName());
        assertEquals("13800002222", BmobUser.getCurrentUser(SpecialUser.class).getUsername());
    }

    @Test
    public void registrationRefusesAShortPasswordABadAddressAndATakenNumber() throws Exception {
        existingUser("13800003333", "secret1", null);
        LoginActivity login = Ui.start(LoginActivity.class);
        Ui.click(login, R.id.register);
        AlertDialog page = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) page.findViewById(android.R.id.edit)).setText("13800003333");
        page.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();

        // Five characters are refused and six pass on to the next check, so the minimum is six.
        Ui.type(login, R.id.registerPassword, "12345");
        Ui.click(login, R.id.registerBtn);
        assertEquals(login.getString(R.string.less_password), Ui.toast());

        Ui.type(login, R.id.registerPassword, "123456");
        Ui.type(login, R.id.registerEmail, "not-an-address");
        Ui.click(login, R.id.registerBtn);
        assertEquals("请输入正确的邮箱!", Ui.toast());

        // An empty address skips the format check, so the number check runs and finds the number
        // taken.
        Ui.type(login, R.id.registerEmail, "");
        Ui.click(login, R.id.registerBtn);
        assertEquals("该手机号已被注册!", Ui.toast());
        assertNull(BmobUser.getCurrentUser(SpecialUser.class));
    }

    @Test
    public void agreementAndSkip() throws Exception {
        LoginActivity login = Ui.start(LoginActivity.class);
        Ui.click(login, R.id.register);
        // Closes the number dialog so the agreement link on the screen below can be tapped.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        Ui.click(login, R.id.registerAgreement);
        Activity agreement = Ui.next();
        assertEquals(AgreementActivity.class, agreement.getClass());

        Ui.click(login, R.id.skip);
        assertEquals(CategoryActivity.class.getName(), Ui.nextIntent().getComponent().getClassName());
        // Skipping also finishes the login screen.
        assertTrue(login.isFinishing());
    }

    @Test
    public void resetPasswordByEmail() throws Exception {
        existingUser("13800004444", "secret1", "known@example.com");
        LoginActivity login = Ui.start(LoginActivity.class);
        Ui.click(login, R.id.forget);
        ResetPasswordActivity reset = (ResetPasswordActivity) Ui.next();

        Ui.click(reset, R.id.reset);
        assertEquals("请输入注册时填写的邮箱!", Ui.toast());
        Ui.type(reset, R.id.email, "known@");
        Ui.click(reset, R.id.reset);
        assertEquals("请输入格式正确的邮箱!", Ui.toast());
        Ui.type(reset, R.id.email, "nobody@example.com");
        Ui.click(reset, R.id.reset);
        // An unknown address fails on the server side, and only the message prefix is fixed.
        assertTrue(Ui.toast().startsWith("重置密码失败:"));

        Ui.type(reset, R.id.email, "known@example.com");
        Ui.click(reset, R.id.reset);
        assertTrue(Ui.dialogText().contains("重置密码请求成功，请到known@example.com邮箱进行密码重置操作"));
        Ui.press(reset.getString(R.string.confirm));
        // Confirming the success dialog closes the reset screen.
        assertTrue(reset.isFinishing());
    }

    /**
     * Logs the user in directly, writes coin and donation on the server row, then logs out again.
     */
    private static void setOnServer(String name, String coin, String donation) {
        SpecialUser row = new SpecialUser();
        row.setUsername(name);
        row.setPassword("secret1");
        row.login(new SaveListener<SpecialUser>() {
            @Override
            public void done(SpecialUser s, BmobException e) {
            }
        });
        Ui.idle();
        SpecialUser user = BmobUser.getCurrentUser(SpecialUser.class);
        user.setCoin(coin);
        user.setDonation(donation);
        user.update(new UpdateListener() {
            @Override
            public void done(BmobException e) {
            }
        });
        Ui.idle();
        BmobUser.logOut();
    }

    private static void logIn(String name) {
        LoginActivity login = Ui.start(LoginActivity.class);
        Ui.type(login, R.id.user_name, name);
        Ui.type(login, R.id.user_password, "secret1");
        Ui.click(login, R.id.login);
        assertEquals("绑定成功!", Ui.toast());
    }

    @Test
    public void loggingInTakesTheServerBalanceOrSendsTheLocalOne() throws Exception {
        PreferenceUtil prefs = FApplication.getInstance().preferenceUtil;
        existingUser("13800005555", "secret1", null);
        setOnServer("13800005555", "300", "YES");
        logIn("13800005555");
        // After login the server's values are stored encoded in preferences.
        assertEquals("300", Utils.Decode(prefs.getCoin()));
        assertEquals("YES", Utils.Decode(prefs.getDonation(RuntimeEnvironment.getApplication())));

        BmobUser.logOut();
        // A local balance is set while signed out. The next login sends it to the server, so the
        // current user then holds 450 rather than the 300 set earlier.
        prefs.setCoin(Utils.Encode("450"), false);
        logIn("13800005555");
        assertEquals("450", BmobUser.getCurrentUser(SpecialUser.class).getCoin());
    }
}
