/*
 * Splash screen that shows a cover image, lets the user tap through to a linked web page, and
 * reloads the bundled text catalogue into the database when the app version changes. In onCreate
 * the Init task checks the database on a background thread and then posts a message to handler,
 * which schedules gotoCategoryActivity after endAnimationTime. That step opens either the one-time
 * login screen or CategoryActivity. Separate background threads fetch the newest cover settings
 * from Bmob into preferences, which only take effect on the next launch, store the device id on
 * the user once, and push a changed local coin value to the server. isClickCoverUrl is shared by
 * onClick, the handler and the delayed runnable, so a tap on the cover stops the automatic
 * navigation.
 */
package com.mirilio.fj;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.UpdateListener;
import cn.smssdk.gui.LoginActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.mirilio.fj.db.DBManager;
import com.mirilio.fj.db.SQLHelper;
import com.mirilio.fj.db.entry.Ccover;
import com.mirilio.fj.db.entry.FjEntry;
import com.mirilio.fj.push.WebviewActivity;
import com.mirilio.fj.user.SpecialUser;
import com.mirilio.fj.utils.Constant;
import com.mirilio.fj.utils.ImageUtils;
import com.mirilio.fj.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class LogoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Record separator in the bundled catalogue text. String.split treats it as a regex, which is
     * fine because it holds no metacharacters.
     */
    public static final String spilt_fj = "level";
    /**
     * Field separator inside one catalogue record; each record needs at least four fields: name,
     * author, url and category.
     */
    public static final String spilt_fj_item = "::";
    private ImageView cover_img;
    private ImageView cover_click;
    //结束动画停留时间   闪屏时间
    private final int endAnimationTime = 2000;
    //结束动画Handler
    private Handler endAnimationHandler;
    //结束动画Runnable
    private Runnable endAnimationRunnable;

    private String cover_clickUrl = "";
    private String coverTitle = "";
    private TextView version;

    //点击了封面跳转页面
    private boolean isClickCoverUrl = false;


    /**
     * Created while the Activity is being built on the main thread, so handleMessage runs on the
     * UI thread even though Init sends the message from its background thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A cover tap has already started WebviewActivity and finished this screen, so
            // navigation must not be scheduled a second time.
            if (isClickCoverUrl) {
                return;
            }
            gotoCategoryActivity(endAnimationTime);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);
        Bmob.initialize(this, "YOUR_BMOB_APP_ID");
        version = (TextView) findViewById(R.id.version);
        version.setText("当前版本:" + Utils.getAppVersionName(this));

        cover_img = (ImageView) findViewById(R.id.cover_img);
        cover_click = (ImageView) findViewById(R.id.cover_click);
        cover_click.setOnClickListener(this);
        // The click URL and title come from preferences that parse wrote during an earlier launch.
        cover_clickUrl = preferenceUtil.getCoverClickUrl();
        coverTitle = preferenceUtil.getCoverTitle();
        if (TextUtils.isEmpty(cover_clickUrl)) {
            cover_click.setVisibility(View.GONE);
        } else {
            if (Utils.isNetConnected(this)) {
                cover_click.setVisibility(View.VISIBLE);
                cover_img.setOnClickListener(this);
            }else{
                cover_click.setVisibility(View.GONE);
            }

        }
        // This decides the final state: the tap overlay is visible and the cover image clickable
        // only when a click URL is stored and the network is connected.
        if (!TextUtils.isEmpty(preferenceUtil.getCoverClickUrl()) && Utils.isNetConnected(this)) {
            cover_click.setVisibility(View.VISIBLE);
            cover_img.setOnClickListener(this);
        } else {
            cover_click.setVisibility(View.GONE);
        }
        // If no image URL is stored yet, the bundled drawable is shown and no network load
        // happens.
        final String imageUrl = preferenceUtil.getCoverImageUrl();
        if (TextUtils.isEmpty(imageUrl)) {
            cover_img.setImageResource(R.drawable.bg1);
        } else {
            // The local cache file is named by the Base64 encoding of the URL, so each distinct
            // URL gets its own file under Constant.IMG_PATH.
            File file = new File(Constant.IMG_PATH + Utils.Base64Encode(imageUrl));
            // The cached copy is shown at once; the network load below then replaces it and
            // rewrites the cache.
            if (file.exists()) {
                Glide.with(this)
                        .load(file)
                        .error(R.drawable.bg1)
                        .into(cover_img);
            }
            Glide.with(this)
                    .load(imageUrl)
                    .asBitmap()
                    .placeholder(R.drawable.bg1)            // 占位图
                    .error(R.drawable.bg1)
                    .into(new SimpleTarget<Bitmap>()
                    {
                        @Override
                        public void onResourceReady(Bitmap resource,
                                                    GlideAnimation<? super Bitmap> glideAnimation) {
                            cover_img.setImageBitmap(resource);
                            try {
                                // The cache directory is created on demand so saveImageToSD has a
                                // folder to write into; a save failure is only printed.
                                File file = new File(Constant.IMG_PATH);
                                if (!file.exists()) {
                                    file.mkdirs();
                                }
                                ImageUtils.saveImageToSD(Constant.IMG_PATH + Utils.Base64Encode(imageUrl), resource, 100);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }

        // The argument is ignored; doInBackground only runs checkDataBase, which is what
        // eventually posts the navigation message.
        new Init()
                .execute("");
        checkLogoCover();
        //sync deviceId
        syncDeviceId();
    }

    /**
     * Runs only when online and stops if nobody is signed in or the user already has an install
     * id, so the device id is written to the server at most once per account.
     */
    private void syncDeviceId() {
        if(Utils.isNetConnected(this)){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SpecialUser currentUser = getCurrentUser(LogoActivity.this);
                    if(currentUser == null){
                        return;
                    }
                    if(!TextUtils.isEmpty(currentUser.getInstallId())){
                        return;
                    }
                    try {
                        String deviceID = Utils.getDeviceID(LogoActivity.this);
                        if(!TextUtils.isEmpty(deviceID)){
                            currentUser.setInstallId(deviceID);
                            currentUser.update(currentUser.getObjectId(), new UpdateListener() {
                                @Override
                                public void done(BmobException e) {
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }

            }).start();
        }

    }

    /**
     * Only the first launch without a signed-in user is sent to the login screen. The preference
     * flag is set before leaving, so later launches without a user go straight to
     * CategoryActivity. The handler and runnable are kept in fields so onClick can cancel the
     * pending step.
     */
    private void gotoCategoryActivity(long endTime) {
        endAnimationHandler = new Handler();
        endAnimationRunnable = new Runnable() {
            public void run() {
                SpecialUser user = BaseActivity.getCurrentUser(LogoActivity.this);
                if (user == null && !preferenceUtil.getIsShowRegister()) {
                    preferenceUtil.setIsShowRegister(true);
                    Intent intent = new Intent();
                    intent.setClass(LogoActivity.this, LoginActivity.class);
                    intent.putExtra("isLogoActivity", true);
                    startActivity(intent);
                    finish();
                    enterActivityAnim();
                }else{
                    if (user != null) {
                        // A signed-in user's coin value is reconciled with the server before the
                        // category screen opens.
                        uploadCoin(user);
                    }
                    // Checked again at run time because the cover may have been tapped during the
                    // delay.
                    if (!isClickCoverUrl) {
                        Intent intent = new Intent();
                        intent.setClass(LogoActivity.this, CategoryActivity.class);
                        startActivity(intent);
                        finish();
                        enterActivityAnim();
                    }
                }
            }
        };
        endAnimationHandler.removeCallbacks(endAnimationRunnable);
        endAnimationHandler.postDelayed(endAnimationRunnable, endTime);
    }


    /**
     * Uploads only when both values exist and differ. For example, a server coin of "10" and a
     * stored value that decodes to "12" sends "12"; if either is empty, or decoding throws,
     * nothing is sent.
     */
    private void uploadCoin(SpecialUser user) {
        String coinserver = user.getCoin();
        if (TextUtils.isEmpty(coinserver)) {
            return;
        }
        String coinLocal = preferenceUtil.getCoin();
        String coinLocalDecode = "";
        if (!TextUtils.isEmpty(coinLocal)) {
            try {
                coinLocalDecode = Utils.Decode(coinLocal);
                if (coinserver.equals(coinLocalDecode)) {
                    return;
                } else {
                    uploadCoin(coinLocalDecode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the coin to the current Bmob user and adds the donation field only when the stored
     * value decodes to exactly "YES". A missing user or a decode failure is caught and printed,
     * and the update result is ignored.
     */
    public void uploadCoin(String coin) {
        try {
            SpecialUser bmobUser = BaseActivity.getCurrentUser(this);
            bmobUser.setCoin(coin);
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
            bmobUser.update(bmobUser.getObjectId(), new UpdateListener() {
                @Override
                public void done(BmobException e) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for up to five covers with the highest priority first, but parse only uses the first
     * one.
     */
    private void checkLogoCover() {
        if(Utils.isNetConnected(this)){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BmobQuery<Ccover> bmobQuery = new BmobQuery<Ccover>();
                    //查找
                    bmobQuery.setLimit(5);
                    bmobQuery.order("-priority");
                    // findObjects is asynchronous; the listener calls parse only when the query
                    // succeeded.
                    bmobQuery.findObjects(new FindListener<Ccover>() {
                        public void done(List<Ccover> object, BmobException e) {
                            if (e == null) {
                                parse(object);
                            }
                        }
                    });
                }
            }).start();
        }

    }

    /**
     * Writes nothing unless the top cover has an image. Click URL, title, object id and reward
     * flag are always overwritten, even with null. Blacklist and GongDeXiang change only when
     * non-empty. The update URL and version code are stored together only when the URL is set and
     * the code is non-zero, a null code counting as 0.
     */
    private void parse(List<Ccover> object) {
        if (object != null && object.size() > 0) {
            Ccover ccover = object.get(0);
            BmobFile image = ccover.getImage();
            if (image != null) {
                String coverClickUrl = ccover.getCoverClickUrl();
                String coverTitle = ccover.getCoverTitle();
                String objectId = ccover.getObjectId();
                String isReward = ccover.getIsReward();
                String updateUrl = ccover.getUpdateUrl();
                String new_isGongDeXiang = ccover.getIsGongDeXiang();
                String new_blackList = ccover.getBlackList();
                int new_versionCode = 0;
                if(ccover.getVersionCode()!=null){
                    new_versionCode = ccover.getVersionCode();
                }
                preferenceUtil.setCoverClickUrl(coverClickUrl);
                preferenceUtil.setCoverTitle(coverTitle);
                preferenceUtil.setCoverObjectId(objectId);
                preferenceUtil.setCoverIsReward(isReward);

                if(!TextUtils.isEmpty(new_blackList)){
                    preferenceUtil.setBlackList(new_blackList);
                }
                if(!TextUtils.isEmpty(new_isGongDeXiang)){
                    preferenceUtil.setIsGongDeXiang(new_isGongDeXiang);
                }
                if(!TextUtils.isEmpty(updateUrl)&&new_versionCode!=0){
                    preferenceUtil.setLastVersionCode(new_versionCode);
                    preferenceUtil.setUpdateUrl(updateUrl);
                }

                String imageUrl = image.getFileUrl();
                if (!TextUtils.isEmpty(imageUrl)) {
                    preferenceUtil.setCoverImageUrl(imageUrl);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cover_img:
            case R.id.cover_click:
                // Read again from preferences, because parse may have replaced the values since
                // onCreate ran.
                cover_clickUrl = preferenceUtil.getCoverClickUrl();
                coverTitle = preferenceUtil.getCoverTitle();
                String isReward = preferenceUtil.getCoverIsReward();
                // With no click URL the tap does nothing and normal navigation goes on.
                if (!TextUtils.isEmpty(cover_clickUrl)) {
                    uploadCoverClick();
                    isClickCoverUrl = true;
                    // Cancels the pending gotoCategoryActivity step if it was already scheduled;
                    // isClickCoverUrl covers the case where it has not been scheduled yet.
                    if ( null != endAnimationHandler && null != endAnimationRunnable) {
                        endAnimationHandler.removeCallbacks(endAnimationRunnable);
                    }
                    Intent intent = new Intent();
                    intent.setClass(LogoActivity.this, WebviewActivity.class);
                    intent.putExtra("isComeFromClickCoverUrl", true);
                    intent.putExtra("url", cover_clickUrl);
                    if (!TextUtils.isEmpty(coverTitle)) {
                        intent.putExtra("title", coverTitle);
                    } else {
                        // Default page title used when the cover supplied none.
                        intent.putExtra("title", "详  情");
                    }
                    if (!TextUtils.isEmpty(isReward)) {
                        intent.putExtra("isReward", isReward);
                    }
                    startActivity(intent);
                    enterActivityAnim();
                    finish();
                }
                break;
        }
    }

    private void uploadCoverClick() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A fresh Ccover carrying only the increment is sent, so only the clickCount of
                // the object whose id parse saved is changed; the result is ignored.
                Ccover ccover = new Ccover();
                ccover.increment("clickCount", 2);   // 原子计数器, 每次加2
                ccover.update(preferenceUtil.getcoverObjectId(), new UpdateListener() {
                    @Override
                    public void done(BmobException e) {
                    }
                });
            }
        }).start();
    }

    /**
     * Result handling does nothing extra; navigation is driven only by the message checkDataBase
     * or parseTextDataToDB sends to handler.
     */
    private final class Init extends AsyncTask<String, String, Boolean> {
        public Init() {

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            checkDataBase();
            return true;
        }

        private void checkDataBase() {
            String lastVersion = preferenceUtil.getLastVersion();
            String currentVerion = Utils.getAppVersionName(LogoActivity.this);
            // Three cases. The same version posts the navigation message. A different version
            // whose previous value is in the list below only records the new version and posts the
            // message without touching the database; for example, a previous "6.3" takes this
            // path. Any other previous value rebuilds the database.
            if (!lastVersion.equals(currentVerion)) {
                if ("4.5".equals(lastVersion) || "4.6".equals(lastVersion) || "4.7".equals(lastVersion)
                        || "4.8".equals(lastVersion) || "5.0".equals(lastVersion) || "4.9".equals(lastVersion)
                        || "5.1".equals(lastVersion) || "5.2".equals(lastVersion) || "5.3".equals(lastVersion) || "5.4".equals(lastVersion)
                        || "5.5".equals(lastVersion) || "5.6".equals(lastVersion) || "5.7".equals(lastVersion) || "5.8".equals(lastVersion)
                        || "5.9".equals(lastVersion) || "6.0".equals(lastVersion) || "6.1".equals(lastVersion) || "6.2".equals(lastVersion)
                        || "6.3".equals(lastVersion) || "6.4".equals(lastVersion) || "6.5".equals(lastVersion) || "6.6".equals(lastVersion)
                        || "6.7".equals(lastVersion) || "6.8".equals(lastVersion) || "6.9".equals(lastVersion) || "7.0".equals(lastVersion)
                        || "7.0.1".equals(lastVersion) || "7.0.2".equals(lastVersion) || "7.0.3".equals(lastVersion) || "7.0.4".equals(lastVersion)
                        || "7.0.5".equals(lastVersion) || "7.0.6".equals(lastVersion) || "7.0.7".equals(lastVersion)) {
                    preferenceUtil.setLastVersion(currentVerion);
                    Message message = handler.obtainMessage(0);
                    handler.sendMessage(message);
                    return;
                }
                parseTextDataToDB();
            } else {
                Message message = handler.obtainMessage(0);
                handler.sendMessage(message);
            }
        }

        /**
         * Deletes the existing database file so DBManager starts from an empty one; if the delete
         * fails the screen finishes without navigating.
         */
        private void parseTextDataToDB() {
            String content = "";
            try {
                File file = new File(LogoActivity.this
                        .getApplicationContext().getDatabasePath(SQLHelper.DATABASE_NAME)
                        .getAbsolutePath());
                if (file.exists()) {
                    boolean result = file.delete();
                    if (!result) {
                        showToast("初始化数据失败,请重试");
                        finish();
                        return;
                    }
                }
                // open the text file
                InputStream instream = getAssets().open("data/fj.text");
                // if file the available for reading
                if (instream != null) {
                    // prepare the file for reading
                    InputStreamReader inputreader = new InputStreamReader(instream);
                    BufferedReader buffreader = new BufferedReader(inputreader);
                    String line;

                    // read every line of the text file into the line-variable,
                    // on line at the time
                    while ((line = buffreader.readLine()) != null) {
                        // Lines are joined without line breaks, so records and fields are found
                        // only through the level and :: separators.
                        content += line;
                    }
                    // close the file again
                    instream.close();
                    if (!TextUtils.isEmpty(content)) {
                        // Each record becomes one FjEntry. For example, "A::B::C::D" gives name A,
                        // author B, url C and category D.
                        String[] fj = content.split(spilt_fj);
                        List<FjEntry> list = new ArrayList<>();
                        if (fj != null && fj.length > 0) {
                            for (int i = 0; i < fj.length; i++) {
                                String[] fj_item = fj[i].split(spilt_fj_item);
                                FjEntry fjEntry = new FjEntry();
                                fjEntry.name = fj_item[0];
                                fjEntry.author = fj_item[1];
                                fjEntry.url = fj_item[2];
                                fjEntry.categoryName = fj_item[3];
                                list.add(fjEntry);
                            }
                        }
                        DBManager dbManager = new DBManager(LogoActivity.this);
                        // The whole list is inserted in one call after every record is parsed.
                        dbManager.insertFjList(list);
                    }
                    // The new version is recorded and the message sent only after a successful
                    // read. On an IOException neither happens, so this path never reaches
                    // gotoCategoryActivity.
                    preferenceUtil.setLastVersion(Utils.getAppVersionName(LogoActivity.this));
                    Message message = handler.obtainMessage(0);
                    handler.sendMessage(message);
                }
            } catch (java.io.FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
