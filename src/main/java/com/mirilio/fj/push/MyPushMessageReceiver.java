/*
 * Receives the push SDK's broadcasts and dispatches on the integer "action" extra. A payload
 * broadcast is acknowledged back to the SDK, and its bytes are handed to Notifier; a client id
 * broadcast is only logged.
 */
package com.mirilio.fj.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mirilio.fj.utils.LogUtil;
import com.igexin.sdk.PushManager;

public class MyPushMessageReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		switch (bundle.getInt("action")) {
		case 10001: // 获取透传数据
			byte[] payload = bundle.getByteArray("payload");
			String taskId = bundle.getString("taskid");
			String messageId = bundle.getString("messageid");
			LogUtil.e(null , "taskid=" + taskId + " messageid=" + messageId);

			// The receipt is reported with the task and message ids before the payload is handled,
			// whether or not a payload is present.
			boolean result = PushManager.getInstance().sendFeedbackMessage(
					context, taskId, messageId, 90002);
			LogUtil.e(null ,"第三方回执接口调用" + (result ? "成功" : "失败"));

			if (payload != null) {
				// The bytes are decoded with the platform default charset.
				String data = new String(payload);
				LogUtil.e(null ,"Got Payload:" + data);
				Notifier notifier = new Notifier(context);
				notifier.notify(data);
			}

			break;

		case 10002:
			// 获取ClientID(CID)
			String cid = bundle.getString("clientid");
			LogUtil.e(null ,"clientid=" + cid);
			break;

		default:
			break;
		}
	}

}
