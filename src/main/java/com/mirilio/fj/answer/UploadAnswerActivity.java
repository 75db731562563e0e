/*
 * Lets a signed-in user write a question of up to 600 characters, attach pictures and save it as
 * an AnswerCommunity record through Bmob. Submitting runs as a chain of Handler messages: pictures
 * are first compressed with Luban, then batch-uploaded, and the returned URLs are joined into the
 * record before it is saved. The Handler also reports the save result and closes the screen with
 * an OK result after a short delay. imagePathList is shared by the picker, the grid adapter and
 * the upload steps, which compare their counts against it to know when every picture is done.
 */
package com.mirilio.fj.answer;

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
import android.widget.TextView;

import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UploadBatchListener;

import com.mirilio.fj.BaseActivity;
import com.mirilio.fj.R;
import com.mirilio.fj.adapter.GridImageViewShouldEditAdapter;
import com.mirilio.fj.db.entry.AnswerCommunity;
import com.mirilio.fj.user.SpecialUser;
import com.mirilio.fj.utils.Constant;
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.widget.MyGridView;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;
import top.zibin.luban.OnRenameListener;

public class UploadAnswerActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, GridImageViewShouldEditAdapter.GridOnItemClickListener {

    /**
     * Request code for the photo picker, matched in onActivityResult.
     */
    private final static int REQUESTCODE_PHOTO = 2;// 访问系统相册请求码
    /**
     * Message codes for mHandler. The chain runs uploadImageFile, then uploadStart, then
     * uploadFinish, then finish, and uploadImageFile is skipped when no picture is attached.
     */
    private final int uploadStart = 1;
    private final int uploadFinish = 2;
    private final int uploadImageFile = 4;
    private final int finish = 3;
    /**
     * Separator in the stored daily upload record, which has the form date;count.
     */
    public static String splitStr = ";";
    private EditText answerEditText;
    private SpecialUser user;
    private MyGridView gridView;
    /**
     * imagePathList holds the local picture paths, compressFile holds the Luban output paths, and
     * servicePathList holds the URLs returned by the last complete batch upload.
     */
    private ArrayList<String> imagePathList, servicePathList, compressFile;
    private GridImageViewShouldEditAdapter adapter;
    private TextView tv_num;

    /**
     * Bound to the looper of the thread that builds the activity, the main thread. Bmob and Luban
     * callbacks post here so loading dialogs, toasts and finish run on that thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case uploadStart://上传开始
                    closeLoading();
                    showLoading("正在提交...");
                    uploadAnswer();
                    break;
                case uploadFinish://上传结束
                    closeLoading();
                    // arg1 comes from sendUploadState, where 2 means the save succeeded and 1
                    // means it failed.
                    if (msg.arg1 == 2) {
                        showToast("提交成功,南无阿弥陀佛!");
                        Message message = mHandler.obtainMessage(finish);
                        // The 300 ms delay lets the success toast appear before the activity
                        // finishes.
                        mHandler.sendMessageDelayed(message, 300);
                    } else {
                        showToast("提交失败,请重试!");
                    }

                    break;
                case finish:
                    setResult(RESULT_OK, new Intent().putExtra("success", true));
                    finish();
                    exitActivityAnim();
                    break;
                case uploadImageFile:
                    showLoading("正在提交...");
                    compressWithLs(imagePathList);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer_upload);
        init();
        user = getCurrentUser(this);
        // Nothing below runs without a user, so the views and the listeners stay unset for a
        // screen that is already finishing.
        if (user == null) {
            showToast("请先绑定手机!");
            finish();
            return;

        }
        Button uploadConfession = (Button) findViewById(R.id.uploadConfession);
        uploadConfession.setOnClickListener(this);
        answerEditText = (EditText) findViewById(R.id.answerEditText);
        answerEditText.setOnTouchListener(this);
        gridView = (MyGridView) findViewById(R.id.lv_image);
        tv_num = (TextView) findViewById(R.id.tv_num);
        imagePathList = new ArrayList<>();
        adapter = new GridImageViewShouldEditAdapter(this, imagePathList, this);
        gridView.setAdapter(adapter);

        answerEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Updates the counter as length/600, so for example 12 characters show 12/600.
                if (TextUtils.isEmpty(s)) {
                    tv_num.setText("0/600");
                } else {
                    String content = s.toString();
                    if (!TextUtils.isEmpty(content)) {
                        tv_num.setText(content.length() + "/" + 600);
                    } else {
                        tv_num.setText("0/600");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUESTCODE_PHOTO && resultCode == RESULT_OK) {
            // The picker returns the full selection, so the list is replaced, not appended to.
            imagePathList = data.getStringArrayListExtra(PhotoPickerActivity.SELECTED_PHOTOS);
            adapter.freshList(imagePathList);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {//处理返回键
            // With no text the screen closes at once. Otherwise a dialog asks first: the confirm
            // label sits on the negative button and leaves, while the cancel label sits on the
            // positive button and only closes the dialog.
            if (TextUtils.isEmpty(answerEditText.getText().toString())) {
                backClick();
            } else {
                mMaterialDialog.setTitle("提示")
                        .setMessage("确定放弃提问?")
                        .setCanceledOnTouchOutside(false)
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
                        })
                        .show();
            }
            // Consuming the key stops the default back handling from finishing the activity behind
            // the dialog.
            return true;//拦截事件传递,从而屏蔽back键
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.answerEditText:
                // While a finger is on the text box, the parent is told not to steal the gesture,
                // so long text can scroll inside the box. The block is lifted on ACTION_UP.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                break;
        }
        // Returning false still lets the EditText handle the touch itself.
        return false;
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.uploadConfession:
                // Checks run in order: text that is blank after trimming, then any blacklisted
                // word, then the picture count, which picks the compress path or a direct save.
                if (TextUtils.isEmpty(answerEditText.getText().toString().trim()))
                    showToast("请填写问题描述!");
                else if (Utils.isContainBlackList(this, answerEditText.getText().toString()))
                    showToast(R.string.pinglun_prompt);
                else if (imagePathList != null && imagePathList.size() > 0) {

                    Message message = mHandler.obtainMessage(uploadImageFile);
                    mHandler.sendMessage(message);
                } else {
                    // No pictures now: drop the URLs of an earlier attempt whose save failed.
                    servicePathList = null;
                    Message message = mHandler.obtainMessage(uploadStart);
                    mHandler.sendMessage(message);
                }
                break;
        }
    }


    private void uploadImageFile(String[] file) {
        // An empty or null array skips the network call and saves the record straight away, with
        // no image URLs.
        if (file != null && file.length > 0) {
            BmobFile.uploadBatch(file, new UploadBatchListener() {

                @Override
                public void onSuccess(List<BmobFile> files, List<String> urls) {
                    // The record is saved only when the URL count equals the number of selected
                    // pictures, so a partial list never reaches uploadAnswer. With 3 pictures and
                    // 3 URLs, servicePathList ends up holding exactly those 3 URLs.
                    if (urls.size() == imagePathList.size()) {
                        if (servicePathList == null)
                            servicePathList = new ArrayList<>();
                        else
                            servicePathList.clear();
                        servicePathList.addAll(urls);
                        Message message = mHandler.obtainMessage(uploadStart);
                        mHandler.sendMessage(message);
                    }
                }

                @Override
                public void onError(int statuscode, String errormsg) {
                    // A failed upload ends the chain here, with no save, and the user can tap
                    // submit again.
                    closeLoading();
                    showToast("提交失败,请重试!");
                }

                @Override
                public void onProgress(int curIndex, int curPercent, int total, int totalPercent) {
                }
            });
        } else {
            Message message = mHandler.obtainMessage(uploadStart);
            mHandler.sendMessage(message);
        }
    }

    private void sendUploadState(int state) {

        // Sent through the Handler so the result is shown on the main thread even though the save
        // callback comes from Bmob.
        Message message = mHandler.obtainMessage(uploadFinish);
        message.arg1 = state;
        mHandler.sendMessage(message);
    }


    private void uploadAnswer() {

        AnswerCommunity answerCommunity = new AnswerCommunity();
        answerCommunity.setAdClickCount(0);
        // Counters start at zero and the top fields at empty strings, so a new record begins with
        // no likes, no comments and no pinning.
        answerCommunity.setAuthor(getCurrentUser(this));
        answerCommunity.setCommentCount(0);
        answerCommunity.setContent(answerEditText.getText().toString());
        answerCommunity.setIsTop("");
        answerCommunity.setLikes(0);
        answerCommunity.setToTopStartTime("");

        if (servicePathList != null && servicePathList.size() > 0) {
            StringBuilder stringBuilder = new StringBuilder();
            // Joins the URLs with ';' and no trailing separator, so a, b and c become a;b;c.
            for (int i = 0; i < servicePathList.size(); i++) {
                stringBuilder.append(servicePathList.get(i));
                if (i != servicePathList.size() - 1)
                    stringBuilder.append(";");
            }
            answerCommunity.setFileListPath(stringBuilder.toString());
        } else
            answerCommunity.setFileListPath("");

        // A record is visible only when its text has no blacklisted word and the stored upload
        // authority is empty or equals "1". Otherwise it is saved hidden.
        answerCommunity.setShow(false);
        if (!Utils.isContainBlackList(this, answerEditText.getText().toString())
                && (TextUtils.isEmpty(preferenceUtil.getUploadAuthority()) || preferenceUtil.getUploadAuthority().equals("1"))) {
            answerCommunity.setShow(true);
        }

        answerCommunity.save(new SaveListener<String>() {

            @Override
            public void done(String s, BmobException e) {
                if (e == null) {
                    // The state is sent before the follow-up calls, so the success toast and the
                    // delayed finish do not wait for them.
                    sendUploadState(2);
                    chechAuthority(user.getUsername());
                    saveUploadCount();

                } else {
                    sendUploadState(1);
                }
            }
        });

    }

    /**
     * 记录当天上传问题的次数
     */
    private void saveUploadCount() {
        // A record of "D;3" becomes "D;4" when D is today and "today;1" for any other date. A
        // value that does not split into exactly two parts is left unchanged.
        String uploadRecord = preferenceUtil.getString("uploadAnswerRecord", "");
        if (TextUtils.isEmpty(uploadRecord)) {
            preferenceUtil.setString("uploadAnswerRecord", Utils.getDate() + splitStr + 1);
        } else {
            String[] record = uploadRecord.split(splitStr);
            if (record.length == 2) {
                if (record[0].equals(Utils.getDate()))
                    preferenceUtil.setString("uploadAnswerRecord", Utils.getDate() + splitStr + (Integer.valueOf(record[1]) + 1));
                else
                    preferenceUtil.setString("uploadAnswerRecord", Utils.getDate() + splitStr + 1);
            }
        }
    }


    /**
     * 压缩图片
     */
    private void compressWithLs(List<String> photos) {
        // Emptied before each run so that paths from an earlier attempt do not count toward the
        // total.
        if (compressFile == null)
            compressFile = new ArrayList<>();
        else
            compressFile.clear();
        Luban.with(this)
                .load(photos)                                   // 传人要压缩的图片列表
                .ignoreBy(50)                                  // 忽略不压缩图片的大小
                .setTargetDir(getPath())                        // 设置压缩后文件存储位置
                .filter(new CompressionPredicate() {
                    // Paths that are empty or end in .gif, in any case, are excluded from
                    // compression.
                    @Override
                    public boolean apply(String path) {
                        return !(TextUtils.isEmpty(path) || path.toLowerCase().endsWith(".gif"));
                    }
                })
                .setRenameListener(new OnRenameListener() {
                    @Override
                    public String rename(String filePath) {
                        String imageName = "";
                        try {
                            // The file name is the MD5 of the source path written in base 32 with
                            // a .png suffix, so the same source path always maps to the same
                            // output file. If MD5 is unavailable, the name is an empty string.
                            MessageDigest md = MessageDigest.getInstance("MD5");
                            md.update(filePath.getBytes());
                            imageName = new BigInteger(1, md.digest()).toString(32)
                                    + ".png";
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        }
                        return imageName;
                    }
                })
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(File file) {
                        // Results may arrive in any order. The batch upload starts only when the
                        // number of compressed files equals the number of selected pictures.
                        compressFile.add(file.getAbsolutePath());
                        if (compressFile.size() == imagePathList.size())
                            uploadImageFile(compressFile.toArray(new String[compressFile.size()]));
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A compression error stops the chain, and no upload or save follows.
                        closeLoading();
                        showToast("上传失败,请重试");
                    }
                }).launch();


    }

    /**
     * 获取压缩图存放地址
     */
    private String getPath() {
        String path = Constant.PHOTO_PATH;
        File file = new File(path);
        // The result of mkdirs is not checked, so the path is returned whether the folder was
        // created or already existed.
        if (file.mkdirs()) {
        }
        return path;
    }


    @Override
    public void onItemClick(int position, int type) {
        // Type 3 opens the picker with the current selection pre-checked, type 1 previews the
        // adapter's pictures from the tapped position, and type 2 removes the tapped picture and
        // refreshes the grid.
        if (type == 3) {
            Intent intent = new Intent();
            intent.setClass(this, PhotoPickerActivity.class);
            Bundle pickerOptions = new Bundle();
            pickerOptions.putBoolean(PhotoPickerActivity.SHOW_CAMERA, true);
            pickerOptions.putStringArrayList(PhotoPickerActivity.ORIGINAL_PHOTOS, imagePathList);
            intent.putExtras(pickerOptions);
            startActivityForResult(intent, REQUESTCODE_PHOTO);
        } else if (type == 1) {
            List<String> photos = adapter.getList();
            BrowsePictureActivity.startActivity(this, photos, position);
        } else if (type == 2) {
            imagePathList.remove(position);
            adapter.freshList(imagePathList);
        }
    }

}
