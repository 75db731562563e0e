/*
 * Drives the profile editor on the Robolectric main looper: each test signs the same user up
 * afresh, then walks the head-picture chooser, the gallery crop and the save button. It checks the
 * outcome in three places: the current Bmob user, the local user-info row and the toast. pickPhoto
 * chains three activities by hand, feeding each started-for-result answer back with receiveResult,
 * so its steps must run in order with Ui.idle after each handoff. The crop's output path is read
 * from the chooser's nested intent, and the test writes the crop file there itself, as a gallery
 * app would.
 */
package com.mirilio.fj.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.mirilio.fj.R;
import com.mirilio.fj.db.DBManager;
import com.mirilio.fj.db.entry.UserInfoEntry;
import com.mirilio.fj.set.EditUserInfoActivity;
import com.mirilio.fj.set.SelectPicForHeadActivity;
import com.mirilio.fj.set.Settings;
import com.mirilio.fj.Ui;
import com.mirilio.fj.user.SpecialUser;
import com.mirilio.fj.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import cn.bmob.v3.BmobStore;
import cn.bmob.v3.BmobUser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Before
    public void setUp() {
        // Resetting the store before signUp means every test starts with one freshly created
        // current user and no rows saved by an earlier test.
        BmobStore.reset();
        // External storage is reported as mounted before any activity starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Ui.signUp("13811112222");
    }

    /** The head picture screen answers "photo"; the gallery then writes its crop where it was asked to. */
    private static void pickPhoto(EditUserInfoActivity profile, boolean galleryAnswers) throws Exception {
        Ui.click(profile, R.id.headerLayout);
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(SelectPicForHeadActivity.class.getName(), pick.getComponent().getClassName());
        SelectPicForHeadActivity source = Ui.start(SelectPicForHeadActivity.class, pick);
        Ui.click(source, R.id.select_pic_photo);
        // Robolectric does not route one activity's result to another, so the chooser's answer is
        // delivered by hand; idling then lets the profile screen start the gallery chooser it
        // reacts with.
        shadowOf(profile).receiveResult(pick, shadowOf(source).getResultCode(), shadowOf(source).getResultIntent());
        Ui.idle();

        Intent gallery = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        // The target file comes from the output Uri inside the chooser's wrapped intent, so the
        // test writes exactly where the profile screen will read the crop.
        File output = new File(((Uri) ((Intent) gallery.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra("output")).getPath());
        // Deleting first makes the protraitBitmap and isFile checks depend on this run's write,
        // not on a file left by an earlier run.
        output.delete();
        if (galleryAnswers) {
            // A 200 by 200 solid red JPEG at quality 90 is enough to give a decodable bitmap.
            Bitmap crop = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
            crop.eraseColor(Color.RED);
            try (FileOutputStream out = new FileOutputStream(output)) {
                crop.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent());
        } else {
            // The cancel path sends RESULT_CANCELED with a null data intent, so the screen must
            // keep working with no picture at all.
            shadowOf(profile).receiveResult(gallery, Activity.RESULT_CANCELED, null);
        }
        Ui.idle();
    }

    @Test
    public void aNewNickAndHeadPictureAreSavedToTheUserAndLocally() throws Exception {
        Settings settings = Ui.start(Settings.class);
        Ui.click(settings, R.id.userHeader);
        // The settings header opens the editor; Ui.next hands back the activity that click
        // started.
        EditUserInfoActivity profile = (EditUserInfoActivity) Ui.next();

        pickPhoto(profile, true);
        assertNotNull(profile.protraitBitmap);
        Ui.type(profile, R.id.nickNameEditText, "莲花");
        Ui.click(profile, R.id.saveUserInfo);

        assertEquals("修改成功!", Ui.toast());
        SpecialUser user = BmobUser.getCurrentUser(SpecialUser.class);
        assertEquals("莲花", user.getNick());
        assertTrue(new File(user.getHeadIconUrl()).isFile());
        // The local row is keyed by the Base64 of the number used at sign-up, so this lookup only
        // matches if the save used the same key.
        UserInfoEntry local = new DBManager(profile).getUserInfoEntryByUserName(Utils.Base64Encode("13811112222"));
        assertEquals("莲花", local.userNick);
        assertEquals(user.getHeadIconUrl(), local.userHeadUrl);
        // The screen closes after a delay, so the looper is advanced 300 ms before checking that
        // it is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(profile.isFinishing());
    }

    @Test
    public void anEmptyNickIsRefusedAndACancelledPickSavesTheNickAlone() throws Exception {
        EditUserInfoActivity profile = Ui.start(EditUserInfoActivity.class);
        // Saving before any nick is typed must only toast.
        Ui.click(profile, R.id.saveUserInfo);
        assertEquals("请填写用户昵称再保存!", Ui.toast());

        pickPhoto(profile, false);
        Ui.type(profile, R.id.nickNameEditText, "莲花");
        Ui.click(profile, R.id.saveUserInfo);
        assertEquals("修改成功!", Ui.toast());
        SpecialUser user = BmobUser.getCurrentUser(SpecialUser.class);
        assertEquals("莲花", user.getNick());
        // With the pick cancelled the head icon URL stays null, so the nick was saved without a
        // picture.
        assertNull(user.getHeadIconUrl());
    }
}
