/*
 * Lets the current user change their nickname and head image, then saves both to the Bmob user
 * record and to a local user-info table. Tapping the header opens SelectPicForHeadActivity, whose
 * "camera" or "photo" answer sets up timestamped file paths under Constant.PHOTO_PATH. It then
 * starts the camera followed by a crop, or a pick-and-crop chooser, and the cropped file becomes
 * protraitPath. Saving posts messages through mHandler: the image is uploaded first if its file
 * exists, then the user is updated. On success the local table is refreshed and the screen
 * finishes 300 ms later.
 */
package com.mirilio.fj.set;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UpdateListener;
import cn.bmob.v3.listener.UploadFileListener;

import com.bumptech.glide.Glide;
import com.mirilio.fj.BaseActivity;
import com.mirilio.fj.FApplication;
import com.mirilio.fj.R;
import com.mirilio.fj.db.entry.UserInfoEntry;
import com.mirilio.fj.user.SpecialUser;
import com.mirilio.fj.utils.Constant;
import com.mirilio.fj.utils.ImageUtils;
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.widget.CircleImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EditUserInfoActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout headerLayout;
    private EditText nickNameEditText;
    private Button saveUserInfo;
    private CircleImageView circleImageView;
    private SpecialUser user;

    /**
     * Message codes handled by mHandler; they are independent of the activity request codes below.
     */
    private final int refreshNickIcon = 1;
    private final int nickIconUploading = 2;
    private final int uploadFinish = 3;
    private final int finish = 4;

    /**
     * Image state filled in by onActivityResult: protraitPath and protraitFile name the crop
     * output, origUri the camera output and cropUri the crop target.
     */
    public Bitmap protraitBitmap;
    public String protraitPath;
    public File protraitFile;
    public Uri origUri;
    public Uri cropUri;

    /**
     * Request code for SelectPicForHeadActivity, kept apart from codes 0 (pick and crop), 1
     * (camera) and 2 (crop) used in onActivityResult.
     */
    private final int requestSelectPic = 1010;
    /**
     * Width and height in pixels asked of every crop, giving a square result.
     */
    public static final int CROP = 200;

    /**
     * The handler uses the looper of the thread that builds the activity, so results posted by the
     * upload callbacks through sendUploadState touch views and toasts on that thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case refreshNickIcon:
                    // Shows the 200x200 thumbnail with rounded corners of radius 14.
                    circleImageView.setImageBitmap(ImageUtils.getRoundedCornerBitmap(protraitBitmap, 14.0F));
                    break;
                case nickIconUploading:
                    showLoading("正在修改中···");
                    upload(protraitPath);
                    break;
                case uploadFinish:
                    closeLoading();
                    // arg1 is 2 after a successful update and 1 after any upload or update
                    // failure, as sent by sendUploadState.
                    if (msg.arg1 == 2) {
                        showToast("修改成功!");
                        // The user is fetched again so the local record below is written from the
                        // saved values.
                        user = getCurrentUser(EditUserInfoActivity.this);
                        updateUserInfo();
                        Message message = mHandler.obtainMessage(finish);
                        mHandler.sendMessageDelayed(message, 300);
                    } else {
                        showToast("修改失败!");
                    }
                    break;
                case finish:
                    finish();
                    exitActivityAnim();
                    break;
            }
        }
    };

    /**
     * Keys the local row by the Base64 form of the username, then either inserts a new row or
     * updates the found one with nickname, head URL and the current time in milliseconds as a
     * string.
     */
    private void updateUserInfo() {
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edituser_info);
        init();
        initView();
    }

    private void initView() {
        user = getCurrentUser(this);
        saveUserInfo = (Button) findViewById(R.id.saveUserInfo);
        saveUserInfo.setOnClickListener(this);
        headerLayout = (RelativeLayout) findViewById(R.id.headerLayout);
        headerLayout.setOnClickListener(this);
        nickNameEditText = (EditText) findViewById(R.id.nickNameEditText);
        if (!TextUtils.isEmpty(user.getNick())) {
            nickNameEditText.setText(user.getNick());
        }
        circleImageView = (CircleImageView) findViewById(R.id.nickNameIcon);

        if (user != null && !TextUtils.isEmpty(user.getHeadIconUrl())) {
            Glide.with(this).load(user.getHeadIconUrl()).placeholder(R.drawable.user_default_header)
                    .error(R.drawable.user_default_header).into(circleImageView);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {

            case R.id.headerLayout:
                Intent intent = new Intent();
                intent.setClass(this, SelectPicForHeadActivity.class);
                startActivityForResult(intent, requestSelectPic);
                break;
            case R.id.saveUserInfo:
                // An empty nickname stops the save; otherwise the upload starts through the
                // handler, which first shows the loading dialog.
                if (TextUtils.isEmpty(nickNameEditText.getText().toString())) {
                    showToast("请填写用户昵称再保存!");
                    return;
                }
                Message message = mHandler.obtainMessage(nickIconUploading);
                mHandler.sendMessage(message);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // Results other than RESULT_OK are dropped, so a cancelled step leaves the paths from the
        // last selection in place.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Pick-and-crop (0) and crop (2) share this path: if the crop file was written, a
                // 200x200 thumbnail is loaded and shown; otherwise a Uri returned in the result is
                // sent on to a separate crop into cropUri.
                case 0:
                case 2:
                    if (!TextUtils.isEmpty(protraitPath)
                            && protraitFile.exists()) {
                        protraitBitmap = ImageUtils.loadImgThumbnail(protraitPath,
                                200, 200);
                        Message message = mHandler.obtainMessage(refreshNickIcon);
                        mHandler.sendMessage(message);
                    } else if (data != null) {
                        Uri newUri = data.getData();
                        startActionCrop(newUri, cropUri);
                    }
                    break;
                case 1:
                    // Code 1 is the camera request: the captured image at origUri is cropped into
                    // cropUri.
                    startActionCrop(origUri, cropUri);// 拍照后裁剪
                    break;
                case requestSelectPic:
                    if (data == null) {
                        break;
                    } else {
                        // The photo directory is only created, and the flow only continues, when
                        // external storage is mounted.
                        if (Environment.getExternalStorageState().equals(
                                Environment.MEDIA_MOUNTED)) {
                            File savedir = new File(Constant.PHOTO_PATH);
                            if (!savedir.exists()) {
                                savedir.mkdirs();
                            }

                        } else {
                            showToast("无法保存上传的头像，请检查SD卡是否挂载");
                            return;
                        }

                        // 裁剪后保存到文件中
                        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

                        String origFileName = "bor_" + timeStamp + ".jpg";
                        String cropFileName = "bor_crop_" + timeStamp + ".jpg";
                        // protraitPath is set before the camera or picker runs, so upload later
                        // looks for the cropped file at this path.
                        protraitPath = Constant.PHOTO_PATH + cropFileName;
                        protraitFile = new File(protraitPath);

                        origUri = Uri.fromFile(new File(Constant.PHOTO_PATH, origFileName));
                        cropUri = Uri.fromFile(protraitFile);

                        // The type extra decides the source; any value other than "camera" or
                        // "photo" starts nothing.
                        String type = data.getStringExtra("type");
                        if ("camera".equals(type)) {
                            startActionCamera(origUri, 1);
                        } else if ("photo".equals(type)) {
                            startActionPickCrop(cropUri);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * 从相册选择图片并裁剪
     */
    public void startActionPickCrop(Uri output) {
        // Asks a picker to crop the chosen image to a square CROP x CROP image written to output;
        // its result comes back as request 0.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.putExtra("output", output);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);// 裁剪框比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", CROP);// 输出图片大小
        intent.putExtra("outputY", CROP);
        startActivityForResult(Intent.createChooser(intent, "选择图片"), 0);
    }

    public void startActionCrop(Uri data, Uri output) {// 剪切图片
        // Asks the crop action to write a square CROP x CROP crop of data to output; its result
        // comes back as request 2.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(data, "image/*");
        intent.putExtra("output", output);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);// 裁剪框比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", CROP);// 输出图片大小
        intent.putExtra("outputY", CROP);
        startActivityForResult(intent, 2);
    }

    /**
     * The camera writes the full image to output; the result returns under the caller's
     * requestCode, which is 1 here.
     */
    public void startActionCamera(Uri output, int requestCode) {
        Intent cameraintent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        startActivityForResult(cameraintent, requestCode);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Posts uploadFinish with the outcome in arg1, where the handler closes the loading dialog and
     * reports it.
     */
    private void sendUploadState(int state) {
        Message message = mHandler.obtainMessage(uploadFinish);
        message.arg1 = state;
        mHandler.sendMessage(message);
    }

    /**
     * With no chosen image, or none written (a cancelled pick), only the nickname is updated.
     * Otherwise the file is uploaded first, and the returned URL is set on user so one update call
     * saves both fields.
     */
    private void upload(String filePath) {
        if(TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
            updateNick();
        } else {
            final BmobFile bmobFile = new BmobFile(new File(filePath));
            bmobFile.uploadblock(new UploadFileListener() {

                @Override
                public void onProgress(Integer value) {
                }

                @Override
                public void done(BmobException e) {
                    if (e == null) {
                        // The URL is read only after the upload succeeds and is set on user before
                        // updateNick sends the update.
                        user.setHeadIconUrl(bmobFile.getFileUrl());
                        updateNick();
                    } else {
                        sendUploadState(1);
                    }
                }
            });
        }
    }

    /**
     * Copies a non-empty nickname into user and updates the record by its object id; any field set
     * earlier, such as the head URL, goes in the same update, and done reports 2 on success and 1
     * on error.
     */
    private void updateNick() {
        if (!TextUtils.isEmpty(nickNameEditText.getText().toString())) {
            user.setNick(nickNameEditText.getText().toString());
        }
        user.update(user.getObjectId(), new UpdateListener() {

            @Override
            public void done(BmobException e) {
                if (e == null) {
                    sendUploadState(2);
                } else {
                    sendUploadState(1);
                }
            }
        });
    }
}
