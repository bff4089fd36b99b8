// Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which no registry serves.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for push messages and for the results of XGPushManager calls.
 * <p>
 * A text message is delivered by broadcasting an intent with action {@link #ACTION_PUSH_MESSAGE}
 * ("com.tencent.android.tpush.action.PUSH_MESSAGE") and String extras {@link #EXTRA_TITLE} ("title"),
 * {@link #EXTRA_CONTENT} ("content") and {@link #EXTRA_CUSTOM_CONTENT} ("customContent"); it becomes an
 * XGPushTextMessage passed to {@link #onTextMessage}.
 * <p>
 * XGPushManager reports its results with action {@link #ACTION_FEEDBACK}
 * ("com.tencent.android.tpush.action.FEEDBACK"), int extras {@link #EXTRA_TYPE} ("type": 1 register, 2 set tag)
 * and {@link #EXTRA_ERROR_CODE} ("errorCode", 0 = success), and String extras {@link #EXTRA_TOKEN} ("token") or
 * {@link #EXTRA_TAG} ("tagName"); they reach {@link #onRegisterResult} and {@link #onSetTagResult}.
 * <p>
 * The receiver is declared in the manifest with an intent-filter holding both actions.
 */
public abstract class XGPushBaseReceiver extends BroadcastReceiver {
	public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
	public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_CONTENT = "content";
	public static final String EXTRA_CUSTOM_CONTENT = "customContent";
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_ERROR_CODE = "errorCode";
	public static final String EXTRA_TOKEN = "token";
	public static final String EXTRA_TAG = "tagName";
	public static final int TYPE_REGISTER = 1;
	public static final int TYPE_SET_TAG = 2;

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent == null) {
			return;
		}
		if (ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
			XGPushTextMessage message = new XGPushTextMessage(intent.getStringExtra(EXTRA_TITLE),
					intent.getStringExtra(EXTRA_CONTENT), intent.getStringExtra(EXTRA_CUSTOM_CONTENT));
			onTextMessage(context, message);
		} else if (ACTION_FEEDBACK.equals(intent.getAction())) {
			int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
			int type = intent.getIntExtra(EXTRA_TYPE, 0);
			if (type == TYPE_REGISTER) {
				onRegisterResult(context, errorCode, new XGPushRegisterResult(intent.getStringExtra(EXTRA_TOKEN)));
			} else if (type == TYPE_SET_TAG) {
				onSetTagResult(context, errorCode, intent.getStringExtra(EXTRA_TAG));
			}
		}
	}

	public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

	public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult result);

	public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult result);

	public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result);

	public abstract void onSetTagResult(Context context, int errorCode, String tagName);

	public abstract void onTextMessage(Context context, XGPushTextMessage message);

	public abstract void onUnregisterResult(Context context, int errorCode);
}
