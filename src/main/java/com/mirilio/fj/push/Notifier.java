/*
 * Turns a push payload into a stored message and, depending on its type, a system notification.
 * parseContent reads the JSON object under "aps" into the instance fields and saves web and text
 * messages through DBManager. notify then reads those same fields, so parsing must happen first.
 * The type picks the target activity and whether a notification is shown, while a pay message
 * instead uploads the current user's record if it names this device.
 */
package com.mirilio.fj.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;

import com.mirilio.fj.BaseActivity;
import com.mirilio.fj.R;
import com.mirilio.fj.confession.UserAuthority;
import com.mirilio.fj.db.DBManager;
import com.mirilio.fj.db.entry.MessageEntry;
import com.mirilio.fj.user.SpecialUser;
import com.mirilio.fj.utils.PreferenceUtil;
import com.mirilio.fj.utils.Utils;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Notifier {
	/**
	 * Seeded once per process. It supplies both PendingIntent request codes and notification ids,
	 * so successive notifications normally get distinct intents and do not replace each other.
	 */
	private static final Random random = new Random(System.currentTimeMillis());
	private NotificationManager notificationManager;
	private Context context;
	private String title;
	private String url;
	private String type;
	private String message;
	private String lastVersionCode;
	private String isReward;
	private DBManager dbManager;
	/**
	 * Values of the payload's "type" field; MessageListActivity compares stored entries against
	 * the web and text values.
	 */
	public static final String content_type_web = "web";
	public static final String content_type_text = "text";
	public static final String content_type_updateVersion = "update";
	public static final String content_type_payFinish = "pay";
	/**
	 * Counts failed uploads across the retries of uploadUserInfo; reset to zero on success.
	 */
	private int tryCount = 0;

	public Notifier(Context context) {
		this.context = context;
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		dbManager = new DBManager(context);
	}

	public void notify(String content) {
		try {
			// An empty or null payload is ignored before any parsing or storage.
			if(TextUtils.isEmpty(content)){
				return;
			}
			parseContent(content);
			boolean isNotify = false;
			Intent intent = null;
			// A web message builds an intent only when url is non-empty; whether it is shown
			// depends on the push preference checked further down.
			if (Notifier.content_type_web.equals(type)) {
				if (!TextUtils.isEmpty(url)) {
					intent = new Intent(context, WebviewActivity.class);
					intent.putExtra("url", url);
					intent.putExtra("isReward" , isReward);
					intent.putExtra("isComeFromPushMessage" , true);
					if(!TextUtils.isEmpty(title)){
						intent.putExtra("title" , title);
					}
				}
			} else if (Notifier.content_type_text.equals(type)) {
				// Text messages are always shown once an intent exists, and the intent needs a
				// non-empty message.
				isNotify = true;
				if (!TextUtils.isEmpty(message)) {
					intent = new Intent(context, MessagePageActivity.class);
					intent.putExtra("message" , message);
					if(!TextUtils.isEmpty(title)){
						intent.putExtra("title" , title);
					}
				}
			} else if (Notifier.content_type_updateVersion.equals(type)) {
				isNotify = true;
				String appVersionCode = String.valueOf(Utils.getAppVersionCode(context));
				// lastVersionCode is never null here because optString yields an empty string for
				// a missing key. With code "12" and installed version 12, nothing is built; with
				// installed version 11, the intent is built.
				if(!lastVersionCode.equals(appVersionCode) && !TextUtils.isEmpty(url)){
					intent = new Intent(context, WebviewActivity.class);
					intent.putExtra("url", url);
					intent.putExtra("isReward" , "0");
					intent.putExtra("isComeFromPushMessage" , true);
					if(!TextUtils.isEmpty(title)){
						intent.putExtra("title" , title);
					}
				}
			} else if(Notifier.content_type_payFinish.equals(type)){
				// for pay messages the title carries the target device id
				String messageImei = title;
				String imei = Utils.getDeviceID(context);
				// Both ids must be non-empty and equal, so a missing title or device id never
				// triggers the upload.
				if(!TextUtils.isEmpty(messageImei) && !TextUtils.isEmpty(imei) && imei.equals(messageImei)){
					uploadUserInfo();
				}
			}
			if(intent != null){
				// NEW_TASK is needed because this runs from a broadcast receiver's context rather
				// than an activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);  
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				
				PendingIntent contentIntent = PendingIntent.getActivity(context,
						random.nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
				builder.setContentTitle(title)
					.setContentText(message)
					.setContentIntent(contentIntent)
					.setTicker(title)
					.setWhen(System.currentTimeMillis())
					.setPriority(NotificationCompat.PRIORITY_DEFAULT)
					.setAutoCancel(true)
					.setOngoing(false)
					.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
					.setSmallIcon(R.drawable.push);
				// Web notifications depend on the user's push setting; the text and update types
				// set isNotify earlier regardless of it.
				if (Notifier.content_type_web.equals(type)) {
					PreferenceUtil preferenceUtil = new PreferenceUtil(context);
					boolean pushOnOff = preferenceUtil.getPushOnOff(context);
					if(pushOnOff){
						isNotify = true;
					}
				}
				// Posting needs both an intent and isNotify, so a web message with push turned off
				// is still stored but produces no notification.
				if (isNotify) {
					notificationManager.notify(random.nextInt(),builder.build());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Does nothing without a logged-in user. On failure it calls itself again while tryCount stays
	 * at most 3, giving up to four attempts in all.
	 */
	private void uploadUserInfo(){
		SpecialUser currentUser = BaseActivity.getCurrentUser(context);
		if(currentUser != null){
			UserAuthority userAuthority = new UserAuthority();
			userAuthority.setUserName(currentUser.getUsername());
			userAuthority.setRemark(new PreferenceUtil(context).getOrderUserInfo() + "9090");
			userAuthority.setReward("0");
			userAuthority.save(new SaveListener<String>() {
				@Override
				public void done(String id, BmobException e) {
					if(e==null){
						tryCount = 0;
					}else{
						tryCount++;
						if(tryCount <=3){
							uploadUserInfo();
						}
					}
				}
			});
		}
	}

	private RemoteViews getRemoteView(String content) {
		RemoteViews view_custom = new RemoteViews(context.getPackageName(), R.layout.notify_view);
		view_custom.setTextViewText(R.id.notifyContent, content);
		return view_custom;
	}
	
	public void parseContent(String content) throws JSONException{
		JSONObject parentObject = new JSONObject(content);
		// Missing keys read as empty strings, so the later TextUtils.isEmpty checks treat them as
		// absent.
		JSONObject jsObject = parentObject.optJSONObject("aps");
		type = jsObject.optString("type");
		title = jsObject.optString("title");
		url = jsObject.optString("url");
		message = jsObject.optString("message");
		lastVersionCode = jsObject.optString("code");
		isReward = jsObject.optString("isReward");
		if(!TextUtils.isEmpty(type)){
			MessageEntry messageEntry = new MessageEntry();
			messageEntry.messageType = type;
			messageEntry.messageTitle = title;
			messageEntry.messageUrl = url;
			messageEntry.message = message;
			messageEntry.messageCode = lastVersionCode;
			messageEntry.messageTime = Utils.formatTime();
			messageEntry.messageIsReward = isReward;
			// Only web and text messages are stored; update and pay entries are built but never
			// inserted.
			if(Notifier.content_type_web.equals(type) || Notifier.content_type_text.equals(type)){
				dbManager.insertMessage(messageEntry);
			}
		}
	}
}
