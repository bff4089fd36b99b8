// Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which no registry serves.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Registration with the push service. There is no push server here: registration succeeds locally with a
 * generated 40-character token (kept for XGPushConfig.getToken), and results go to the app's
 * XGPushBaseReceiver as a feedback broadcast (see XGPushBaseReceiver).
 */
public class XGPushManager {
	private static final Map<Integer, XGPushNotificationBuilder> builders = new HashMap<Integer, XGPushNotificationBuilder>();

	public static void registerPush(Context context) {
		String token = XGPushConfig.getToken(context);
		if (token == null) {
			token = newToken(context);
			context.getSharedPreferences(XGPushConfig.PREFS_NAME, Context.MODE_PRIVATE).edit()
					.putString(XGPushConfig.KEY_TOKEN, token).commit();
		}
		Intent feedback = feedback(context, XGPushBaseReceiver.TYPE_REGISTER);
		feedback.putExtra(XGPushBaseReceiver.EXTRA_TOKEN, token);
		context.sendBroadcast(feedback);
	}

	public static void setTag(Context context, String tagName) {
		Intent feedback = feedback(context, XGPushBaseReceiver.TYPE_SET_TAG);
		feedback.putExtra(XGPushBaseReceiver.EXTRA_TAG, tagName);
		context.sendBroadcast(feedback);
	}

	public static void setPushNotificationBuilder(Context context, int notificationBuilderId, XGPushNotificationBuilder builder) {
		synchronized (builders) {
			builders.put(notificationBuilderId, builder);
		}
	}

	private static Intent feedback(Context context, int type) {
		Intent intent = new Intent(XGPushBaseReceiver.ACTION_FEEDBACK);
		intent.setPackage(context.getPackageName());
		intent.putExtra(XGPushBaseReceiver.EXTRA_TYPE, type);
		intent.putExtra(XGPushBaseReceiver.EXTRA_ERROR_CODE, 0);
		return intent;
	}

	/** 40 hex characters: SHA-1 of a random id and the package name. */
	private static String newToken(Context context) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1")
					.digest((UUID.randomUUID() + context.getPackageName()).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
