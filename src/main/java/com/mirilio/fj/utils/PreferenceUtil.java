/*
 * Keeps the app's settings, counters, cached update details, cover data and account values in the
 * default SharedPreferences of the constructor's context, with one getter and setter pair per key.
 * Every setter writes with commit(), so each call is a separate synchronous disk write whose
 * boolean result is ignored. Some keys are fixed strings held in this class; others come from
 * string resources looked up through a Context. The coin and donation setters can also push the
 * value to the current Bmob user through uploadCoin, and logoutClear and removeForAccount reset
 * the account-related keys.
 */
package com.mirilio.fj.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UpdateListener;

import com.mirilio.fj.BaseActivity;
import com.mirilio.fj.R;
import com.mirilio.fj.user.SpecialUser;

public class PreferenceUtil {
    private SharedPreferences preferences;
    private Context context;
    /**
     * These KEY_ constants are static, so code can use them without an instance. Each string is
     * the name a value is saved under on the device, so changing one leaves earlier saved data
     * unreachable.
     */
    public static final String KEY_PLAYER_LATELY = "player_lately";
    public static final String KEY_PLAYER_PARAMETER = "player_parameter";
    public static final String KEY_PLAYER_MODE = "player_mode";
    public static final String KEY_PLAYER_CURRENTDURATION = "player_currentduration";
    public static final String KEY_PLAYER_ID = "player_id";
    public static final String KEY_PLAYER_FLAG = "player_flag";
    public static final String KEY_ISSTARTUP = "isStartup";

    /**
     * Unlike the static keys above, these final fields need an instance to read. Their string
     * values are also the stored key names and must stay unchanged for saved data to be found.
     */
    public final String KEY_DELETEPLAYLIST = "deletePlayList";
    public final String FOXIANG_FANYE = "foxiang_fanye";
    public final String HUIXIANG_TIME = "huixiang_time";
    public final String OPENALLMUSICDOWNLOAD = "openAllMusicDownload";
    public final String ISWXSHAREDOWNLOAD_A = "isWxShareDownload_A";
    public final String ISWXSHAREDOWNLOAD_B = "isWxShareDownload_B";
    public final String resetScreenLight = "resetScreenLight";
    public final String fanyinCountAll = "fanyinCountAll";
    public final String fanyinNewCount = "fanyinNewCount";
    public final String jingwenCountAll = "jingwenCountAll";
    public final String jingwenNewCount = "jingwenNewCount";
    public final String adLastCreatTime = "adLastCreatTime";
    public final String voiceFreeCount = "voiceFreeCount";

    public final String content_bg = "content_bg";//阅读模式设置
    public final String voice_person = "voice_person";//发音人设置
    public final String scrollSpeed = "scrollSpeed";//滚动速度设置
    public final String coverImageUrl = "coverImageUrl";//封面图片
    public final String coverClickUrl = "coverClickUrl";//封面点击链接
    public final String coverTitle = "coverTitle";//封面标题
    public final String coverObjectId = "coverObjectId";//封面对象ID
    public final String coverIsReward = "coverIsReward";//是否打赏封面
    public final String gongyangIsSlide = "gongyangIsSlide";//贡·养播放列表是否可以左滑返回
    public final String largeGD = "largeGD";
    public final String USERNAME = "userName";//登录用户名
    /**
     * The value under this key is the output of Utils.Base64Encode, not the raw password; read it
     * only through getPassword.
     */
    public final String PASSWORD = "password";//登录密码
    public final String ISSHOWREGISTER = "isShowRegister";//是否直接显示注册页面
    public final String ISLIFOMUSIC = "isLifoMusic";//是否后进先播
    public final String LOGOUT_HX = "logout_hx";
    public final String ISPROMPTUPLOADHEADER = "isPromptUploadHeader";//提示用户上传头像
    public final String UPLOADAUTHORITY = "uploadAuthority";//上传权限
    public final String LASTVERSIONCODE = "lastVersionCode";//检测到的最新版本号
    public final String UPDATEURL = "updateUrl";//APP最新版本更新地址
    public final String LASTSHOWUPDATE = "lastShowUpdate";//上次显示版本更新弹窗时间
    public final String LASTFJID = "lastFjId";
    public final String LASTUPLOADORDER = "lastuploadorder";//上次的排序顺序
    public final String ORDERUSERINFO = "orderUserInfo";
    public final String ISGONGDEXIANG = "isgongdexiang";//是否显示功德箱
    public final String SEARCHJINGWEN_HISTORY = "searchJingwen_history";//记录历史搜索
    public final String UNUPLOADEMTFCOUNT = "unUploadEmtfCount";//记录未上传的数量
    public final String BLACKLIST = "blackList";//记录黑名单
    /**
     * lastVersion and COIN are private, so only this class's methods read and write those two
     * keys.
     */
    private final String lastVersion = "LastVersion";
    private final String COIN = "coin";

    /**
     * Generic access for keys that have no typed method. The key must hold a String, because
     * SharedPreferences.getString throws ClassCastException when the key holds another type.
     */
    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void setString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    /**
     * Only the context's default preferences file is used, so this instance shares storage with
     * any other code that reads the defaults. The context is kept for the blacklist default, the
     * logout resets, download keys and uploadCoin.
     */
    public PreferenceUtil(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

    }

    public int getEmtfCount(){
        return  preferences.getInt(UNUPLOADEMTFCOUNT, 0);
    }
    public void setEmtfCount(int emtfCount){
        preferences.edit().putInt(UNUPLOADEMTFCOUNT, emtfCount).commit();
    }

    /**
     * The whole search history is held as one string, so each set replaces the previous history
     * entirely.
     */
    public String getSearchJWHistory(){
        return  preferences.getString(SEARCHJINGWEN_HISTORY, "");
    }
    public void setSearchJWHistory(String history){
        preferences.edit().putString(SEARCHJINGWEN_HISTORY, history).commit();
    }
    public void setBlackList(String blackListContent){
        preferences.edit().putString(BLACKLIST, blackListContent).commit();
    }
    public String getBlackList(){
        // Without a context the literal list is the default; with one, the resource string
        // replaces it. Either default applies only while nothing has been saved under BLACKLIST.
        String defaultBlackList = "Q;qq;QQ";
        if(context!=null){
            defaultBlackList = context.getString(R.string.black_default);
        }
        return  preferences.getString(BLACKLIST, defaultBlackList);
    }

    public String getIsGongDeXiang(){
        return  preferences.getString(ISGONGDEXIANG, "1");
    }
    public void setIsGongDeXiang(String isGongDeXiang){
        preferences.edit().putString(ISGONGDEXIANG, isGongDeXiang).commit();
    }
    /**
     * Returns 0 until a value has been stored.
     */
    public long getLastUploadOrder(){
        return preferences.getLong(LASTUPLOADORDER, 0);
    }
    public void setLastUploadOrder(long lastuploadorder){
        preferences.edit().putLong(LASTUPLOADORDER, lastuploadorder).commit();
    }
    public String getLastFjId(){
        return  preferences.getString(LASTFJID, "");
    }
    public void setLastFjId(String lastFjId){
        preferences.edit().putString(LASTFJID, lastFjId).commit();
    }
    public String getOrderUserInfo(){
        return  preferences.getString(ORDERUSERINFO, "");
    }
    public void setOrderUserInfo(String orderUserInfo){
        preferences.edit().putString(ORDERUSERINFO, orderUserInfo).commit();
    }

    public void setLastShowUpdate(long lastShowUpdate) {
        preferences.edit().putLong(LASTSHOWUPDATE, lastShowUpdate).commit();
    }
    public long getLastShowUpdate() {
        return preferences.getLong(LASTSHOWUPDATE, 0);
    }

    /**
     * Stored as an int with 0 returned until a version code has been saved.
     */
    public void setLastVersionCode(int lastVersionCode) {
        preferences.edit().putInt(LASTVERSIONCODE, lastVersionCode).commit();
    }
    public int getLastVersionCode(){
        return preferences.getInt(LASTVERSIONCODE, 0);
    }
    public String getUpdateUrl(){
        return  preferences.getString(UPDATEURL, "");
    }
    public void setUpdateUrl(String updateUrl){
        preferences.edit().putString(UPDATEURL, updateUrl).commit();
    }
    public void setIsShowRegister(boolean isShowRegister) {
        preferences.edit().putBoolean(ISSHOWREGISTER, isShowRegister).commit();
    }
    public boolean getIsShowRegister(){
        return preferences.getBoolean(ISSHOWREGISTER, false);
    }
    public void setPassword(String password) {
        // The argument goes through Utils.Base64Encode before saving, so the stored string differs
        // from what was passed in; getPassword reverses it.
        String pw = Utils.Base64Encode(password);
        preferences.edit().putString(PASSWORD, pw).commit();
    }
    public String getPassword(){
        String pw = preferences.getString(PASSWORD, "");
        // A missing or empty value is returned as it is, without decoding, so callers get an empty
        // result in that case.
        if(!TextUtils.isEmpty(pw)){
            pw = Utils.Base64Decode(pw);
        }
        return pw;

    }


    public void setUserName(String userName) {
        preferences.edit().putString(USERNAME, userName).commit();
    }
    /**
     * Ignores the USERNAME key and the constructor's context: the name comes from
     * BaseActivity.getCurrentUser for the given context. Returns an empty string when no user is
     * found or the user's name is empty, and never returns null.
     */
    public String getUserName(Context context){
        String userName = "";
        SpecialUser user = BaseActivity.getCurrentUser(context);
        if (user!=null) {
            userName = user.getUsername();
        }
        if(TextUtils.isEmpty(userName))
            userName = "";
        return userName;

    }
    public void setCoverImageUrl(String coverImageUrl) {
        preferences.edit().putString(this.coverImageUrl, coverImageUrl).commit();
    }
    public String getCoverImageUrl(){
        return preferences.getString(this.coverImageUrl, "");
    }
    public String getCoverClickUrl() {
        return preferences.getString(this.coverClickUrl, "");
    }
    public void setCoverClickUrl(String coverClickUrl) {
        preferences.edit().putString(this.coverClickUrl, coverClickUrl).commit();
    }

    public String getCoverTitle() {
        return preferences.getString(this.coverTitle, "");
    }
    public void setCoverTitle(String coverTitle) {
        preferences.edit().putString(this.coverTitle, coverTitle).commit();
    }

    public String getcoverObjectId() {
        return preferences.getString(this.coverObjectId, "");
    }
    public void setCoverObjectId(String coverObjectId) {
        preferences.edit().putString(this.coverObjectId, coverObjectId).commit();
    }
    public String getCoverIsReward() {
        return  preferences.getString(this.coverIsReward, "");
    }
    public void setCoverIsReward(String coverIsReward){
        preferences.edit().putString(this.coverIsReward, coverIsReward).commit();
    }

    public String getgongyangIsSlide() {
        return  preferences.getString(this.gongyangIsSlide, "");
    }
    public void setgongyangIsSlide(String gongyangIsSlide){
        preferences.edit().putString(this.gongyangIsSlide, gongyangIsSlide).commit();
    }

    public String getlargeGD() {
        return  preferences.getString(this.largeGD, "");
    }
    public void setlargeGD(String largeGD){
        preferences.edit().putString(this.largeGD, largeGD).commit();
    }

    public void setScrollSpeed(int scrollSpeed){
        preferences.edit().putInt(this.scrollSpeed, scrollSpeed).commit();
    }

    /**
     * Returns 2 until a speed has been saved.
     */
    public int getScrollSpeed(){
        return preferences.getInt(this.scrollSpeed, 2);
    }

    public void setVoicePerson(String voice_person){
        preferences.edit().putString(this.voice_person, voice_person).commit();
    }

    public String getVoicePerson(){
        // "xiaoyu" is returned while no voice has been chosen.
        return preferences.getString(this.voice_person, "xiaoyu");
    }

    public void setContentBg(String contentBg){
        preferences.edit().putString(this.content_bg, contentBg).commit();
    }

    public String getContentBg(){
        // "yellow" is the background returned until one is saved.
        return preferences.getString(this.content_bg, "yellow");
    }

    public void setFanyinCountAll(int fanyinCountAll){
        preferences.edit().putInt(this.fanyinCountAll, fanyinCountAll).commit();
    }

    public int getFanyinCountAll(){
        return preferences.getInt(this.fanyinCountAll, 0);
    }

    public void setFanyinNewCount(int fanyinNewCount){
        preferences.edit().putInt(this.fanyinNewCount, fanyinNewCount).commit();
    }

    public int getFanyinNewCount(){
        return preferences.getInt(this.fanyinNewCount, 0);
    }

    public void setJingwenCountAll(int jingwenCountAll){
        preferences.edit().putInt(this.jingwenCountAll, jingwenCountAll).commit();
    }

    public int getJingwenCountAll(){
        return preferences.getInt(this.jingwenCountAll, 0);
    }

    public void setJingwenNewCount(int jingwenNewCount){
        preferences.edit().putInt(this.jingwenNewCount, jingwenNewCount).commit();
    }

    public int getJingwenNewCount(){
        return preferences.getInt(this.jingwenNewCount, 0);
    }

    /**
     * The time is kept as a String with "0" as the default, so callers that parse it as a number
     * get 0 on first run.
     */
    public String getadLastCreatTime(){
        return preferences.getString(this.adLastCreatTime, "0");
    }

    public void setadLastCreatTime(String lastCreatTime){
        preferences.edit().putString(this.adLastCreatTime, lastCreatTime).commit();
    }

    /**
     * 清除所有设置
     */
    public void clearSharedPreference() {
        // Removes every key in the default file, including resource-named keys, the encoded
        // password and the coin. The clear only takes effect once commit runs, so both steps are
        // needed.
        final SharedPreferences.Editor editor = preferences.edit();

        editor.clear();
        editor.commit();

    }

    /**
     * Resets account values with one commit per write, so a failure partway leaves the earlier
     * resets in place. COIN is written directly because setCoin ignores empty values and would
     * keep the old coin.
     */
    public void logoutClear() {
        setUserName("");
        setPassword("");
        preferences.edit().putString(COIN, "").commit();
        // Donation is written as a string and the mark and mode values as ints to match the types
        // their getters read; writing another type would make those getters throw
        // ClassCastException.
        preferences.edit().putString(context.getString(R.string.key_mode_donation), "").commit();
        preferences.edit().putInt(context.getString(R.string.key_mark_set), 0).commit();
        preferences.edit().putInt(context.getString(R.string.key_mode_set), 0).commit();
    }

    //注销账号清除账号没用的东西
    public void removeForAccount() {
        // Performs exactly the same six writes as logoutClear; keep the two in step when either
        // changes.
        setUserName("");
        setPassword("");
        preferences.edit().putString(COIN, "").commit();
        preferences.edit().putString(context.getString(R.string.key_mode_donation), "").commit();
        preferences.edit().putInt(context.getString(R.string.key_mark_set), 0).commit();
        preferences.edit().putInt(context.getString(R.string.key_mode_set), 0).commit();
    }

    /**
     * The size is stored as given; getMaxFontSize and getMinFontSize are not applied here, so
     * callers must keep it between 14 and 20 themselves.
     */
    public void saveFontSize(Context context, int fontSize) {
        preferences.edit().putInt(context.getString(R.string.key_font_size), fontSize).commit();
    }

    public int getFontSize(Context context) {
        Resources r = context.getResources();
        // The resource default applies only while no size is saved. The key name itself comes from
        // a string resource, so changing that resource makes a saved size unreachable.
        int fontSize = preferences.getInt(r.getString(R.string.key_font_size), r.getInteger(R.integer.font_size));
        return fontSize;
    }


    public static int getMaxFontSize() {
        return 20;
    }

    public static int getMinFontSize() {
        return 14;
    }

    /**
     * Methods taking a Context use the argument only to resolve the resource key name, not the
     * context field.
     */
    public void setScrollSelf(Context context, boolean scroll_self) {
        preferences.edit().putBoolean(context.getString(R.string.key_scroll_self), scroll_self).commit();
    }

    public boolean getScrollSelf(Context context) {
        boolean scrollSelf = preferences.getBoolean(context.getString(R.string.key_scroll_self), false);
        return scrollSelf;
    }

    public void setPushOnOff(Context context, boolean push) {
        preferences.edit().putBoolean(context.getString(R.string.key_push_on_off), push).commit();
    }

    public boolean getPushOnOff(Context context) {
        // Push defaults to on, while the qiyuan switch below defaults to off.
        boolean pushOn = preferences.getBoolean(context.getString(R.string.key_push_on_off), true);
        return pushOn;
    }


    public void setQiYuanOnOff(Context context, boolean qiyuan) {
        preferences.edit().putBoolean(context.getString(R.string.key_qiyuan_on_off), qiyuan).commit();
    }

    public boolean getQiYuanOnOff(Context context) {
        boolean qiyuanOn = preferences.getBoolean(context.getString(R.string.key_qiyuan_on_off), false);
        return qiyuanOn;
    }

    /**
     * 默认打开音乐开关
     * @param context
     * @param clickMusic
     */
    public void setClickMusic(Context context, boolean clickMusic) {
        preferences.edit().putBoolean(context.getString(R.string.key_emtf_clickMusic), clickMusic).commit();
    }

    public boolean getClickMusic(Context context) {
        return preferences.getBoolean(context.getString(R.string.key_emtf_clickMusic), true);
    }


    public void setClickTypeName(Context context, String clickTypeName) {
        preferences.edit().putString(context.getString(R.string.key_emtf_clickTypeName), clickTypeName).commit();
    }

    public String getClickTypeName(Context context) {
        // This literal is returned as the click type until one is saved.
        return preferences.getString(context.getString(R.string.key_emtf_clickTypeName), "一声一按");
    }


    public void setBackgroundMusic(Context context, boolean backgroundMusic) {
        preferences.edit().putBoolean(context.getString(R.string.key_emtf_backgroundMusic), backgroundMusic).commit();
    }

    public boolean getBackgroundMusic(Context context) {
        return preferences.getBoolean(context.getString(R.string.key_emtf_backgroundMusic), true);
    }


    public void setQiYuanToMyselfOnOff(Context context, boolean qiyuanToMyself) {
        preferences.edit().putBoolean(context.getString(R.string.key_qiyuan_tomyself_on_off), qiyuanToMyself).commit();
    }

    public boolean getQiYuanToMyselfOnOff(Context context) {
        boolean qiyuanToMyselfOn = preferences.getBoolean(context.getString(R.string.key_qiyuan_tomyself_on_off), true);
        return qiyuanToMyselfOn;
    }


    /**
     * 获取进入app的次数
     *
     * @param context
     * @return
     */
    public int getStartCount(Context context) {
        // Returns 0 on first run. setStartCount replaces the value, so counting up is a
        // read-then-write left to the caller.
        int startCount = preferences.getInt(context.getString(R.string.key_start_count), 0);
        return startCount;
    }

    public void setStartCount(Context context, int count) {
        preferences.edit().putInt(context.getString(R.string.key_start_count), count).commit();
    }

    /**
     * 获取支付数量
     *
     * @param context
     * @return
     */
    public float getpayCount(Context context) {
        // Stored as a float, so reading this key with getInt or getString would throw
        // ClassCastException.
        float payCount = preferences.getFloat(context.getString(R.string.key_pay_count), 0);
        return payCount;
    }

    public void setPayCount(Context context, float paycount) {
        preferences.edit().putFloat(context.getString(R.string.key_pay_count), paycount).commit();
    }
    /**
     * 获取贡献数量
     *
     * @param context
     * @return
     */
    public float getDonationCount(Context context) {
        float donationCount = preferences.getFloat(context.getString(R.string.key_donation_count), 0);
        return donationCount;
    }

    public void setDonationCount(Context context, float donationCount) {
        preferences.edit().putFloat(context.getString(R.string.key_donation_count), donationCount).commit();
    }

    public int getModeSet(Context context) {
        int modeSet = preferences.getInt(context.getString(R.string.key_mode_set), 0);
        return modeSet;
    }

    public void setModeSet(Context context, int mode) {
        preferences.edit().putInt(context.getString(R.string.key_mode_set), mode).commit();
    }

    public int getMarkset(Context context) {
        int markSet = preferences.getInt(context.getString(R.string.key_mark_set), 0);
        return markSet;
    }

    public void setMarkset(Context context, int mode) {
        preferences.edit().putInt(context.getString(R.string.key_mark_set), mode).commit();
    }

    public String getDonation(Context context) {
        String donation = preferences.getString(context.getString(R.string.key_mode_donation), "");
        return donation;
    }

    public void setDonation(Context context, String donation) {
        // The two-argument form never uploads, unlike setCoin(String), which uploads by default.
        setDonation(context, donation, false);

    }

    public void setDonation(Context context, String donation, boolean isUpload) {
        // The value is saved locally before any upload. The upload passes an empty coin, so
        // uploadCoin sets only the donation on the user.
        preferences.edit().putString(context.getString(R.string.key_mode_donation), donation).commit();
        if (isUpload) {
            uploadCoin("", donation);
        }
    }

    public void setLastVersion(String version){
        // Uses the private lastVersion key, so this pair is the only way to reach that value.
        preferences.edit().putString(lastVersion, version).commit();

    }
    public String getLastVersion(){
        return preferences.getString(lastVersion,"");
    }


    public void setDownloadIdiomId(String id, boolean isdownload) {
        // The key joins the id, the device ID and "D": id "42" with device ID "abc" gives
        // "42abcD". Since the device ID is part of the key, a flag saved under one device ID is
        // not found under another.
        String downloadSongId = (id + Utils.getDeviceID(context) + "D");
        preferences.edit().putBoolean(downloadSongId, isdownload).commit();
    }

    public boolean getDownloadIdiomId(String id) {
        String downloadSongId = (id + Utils.getDeviceID(context)+ "D");
        boolean isdownload = preferences.getBoolean(downloadSongId, false);
        return isdownload;
    }

    public String getValue(String key) {
        // Unlike getString, this returns null when the key is missing, so callers must check for
        // null.
        return preferences.getString(key,null);

    }

    public void setValue(String key,String value) {

        preferences.edit().putString(key,value).commit();

    }



    public boolean getDeleteplaylist() {
        return preferences.getBoolean(KEY_DELETEPLAYLIST, false);
    }

    public void setDeleteplaylist(boolean deleteplaylist) {
        preferences.edit().putBoolean(KEY_DELETEPLAYLIST, deleteplaylist).commit();
    }

    public String getCoin(){
        return preferences.getString(COIN, "");
    }
    public void setCoin(String coin) {
        // The one-argument form always asks for an upload as well.
        setCoin(coin, true);
    }
    public void setCoin(String coin, boolean isUpload) {
        // A null or empty coin is ignored entirely: nothing is saved and nothing is uploaded.
        if(!TextUtils.isEmpty(coin)){
            preferences.edit().putString(COIN, coin).commit();
            if(isUpload){
                uploadCoin(coin, "");
            }
        }
    }

    public boolean getFoxiangFanye() {
        return preferences.getBoolean(FOXIANG_FANYE, false);
    }
    public void setFoxiangFanye(boolean fanye) {
        preferences.edit().putBoolean(FOXIANG_FANYE, fanye).commit();
    }

    public void sethuixiang_time(String times) {
        preferences.edit().putString(HUIXIANG_TIME, times).commit();
    }

    public String gethuixiang_time() {
        return preferences.getString(HUIXIANG_TIME, "");
    }

    public void setopenAllMusicDownload (String isopen){
        preferences.edit().putString(OPENALLMUSICDOWNLOAD, isopen).commit();
    }

    public String getopenAllMusicDownload (){
        // The switch is kept as a string, and "0" is returned until one is saved.
        return preferences.getString(OPENALLMUSICDOWNLOAD, "0");
    }

    public void setisWxShareDownloadA (boolean did){
        preferences.edit().putBoolean(ISWXSHAREDOWNLOAD_A, did).commit();
    }

    public boolean getisWxShareDownloadA (){
        return preferences.getBoolean(ISWXSHAREDOWNLOAD_A, false);
    }

    public void setisWxShareDownloadB (boolean did){
        preferences.edit().putBoolean(ISWXSHAREDOWNLOAD_B, did).commit();
    }

    public boolean getisWxShareDownloadB (){
        return preferences.getBoolean(ISWXSHAREDOWNLOAD_B, false);
    }

    public void setResetScreenLight(boolean isreset) {
        preferences.edit().putBoolean(resetScreenLight, isreset).commit();
    }

    public boolean getResetScreenLight() {
        return preferences.getBoolean(resetScreenLight, false);
    }

    public void setIsLifoMusic(boolean isLifoMusic){
        preferences.edit().putBoolean(ISLIFOMUSIC, isLifoMusic).commit();
    }

    public boolean getIsLifoMusic(){
        // Defaults to true when nothing has been saved.
        return preferences.getBoolean(ISLIFOMUSIC, true);
    }

    public void setvoiceFreeCount(int count){
        preferences.edit().putInt(voiceFreeCount, count).commit();
    }

    public int getvoiceFreeCount(){
        return preferences.getInt(voiceFreeCount, 0);
    }

    public void setLogout_hx(boolean logout_hx){
        preferences.edit().putBoolean(LOGOUT_HX, logout_hx).commit();
    }

    public boolean getLogout_hx(){
        return preferences.getBoolean(LOGOUT_HX, false);
    }

    public void setIsPromptUploadHeader(boolean isPromptUploadHeader){
        preferences.edit().putBoolean(ISPROMPTUPLOADHEADER, isPromptUploadHeader).commit();
    }

    public boolean getIsPromptUploadHeader(){
        return preferences.getBoolean(ISPROMPTUPLOADHEADER, false);
    }

    public void setUploadAuthority(String uploadAuthority){
        preferences.edit().putString(UPLOADAUTHORITY, uploadAuthority).commit();
    }

    public String getUploadAuthority(){
        // Returns "1" until a value is stored.
        return preferences.getString(UPLOADAUTHORITY, "1");
    }

    /**
     * Pushes coin and/or donation to the current Bmob user. It does nothing when offline or when
     * no user is logged in, and nothing is queued for later, so the server value can lag behind
     * the local one.
     */
    public void uploadCoin(final String coin, final String donation){
        if(Utils.isNetConnected(context)){
            try {
                final SpecialUser bmobUser = BmobUser.getCurrentUser(SpecialUser.class);
                if(bmobUser!=null){
                    // Each non-empty argument passes through Utils.Decode before it is set on the
                    // user, so callers pass the same form they store locally. An empty argument
                    // leaves that field unchanged on the user object.
                    if(!TextUtils.isEmpty(coin)){
                        String coin_decode = Utils.Decode(coin);
                        bmobUser.setCoin(coin_decode);
                    }
                    if(!TextUtils.isEmpty(donation)){
                        String donation_decode = Utils.Decode(donation);
                        bmobUser.setDonation(donation_decode);
                    }
                    // The update runs asynchronously, and its listener ignores the result, so an
                    // error from the server is neither reported nor retried.
                    bmobUser.update(bmobUser.getObjectId(), new UpdateListener() {
                        @Override
                        public void done(BmobException e) {
                            // 上传结果不做处理
                        }
                    });

                }
            }catch (Exception e){
                // Any exception from the user lookup, decoding or update call is printed and
                // swallowed, so callers never see a failure.
                e.printStackTrace();
            }
        }
    }
}
