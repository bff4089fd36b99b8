// Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which no registry serves.
package com.tencent.android.tpush;

import android.content.Context;

/** Push settings of this device. */
public class XGPushConfig {
	static final String PREFS_NAME = "com.tencent.android.tpush";
	static final String KEY_TOKEN = "token";

	/** The device token given by XGPushManager.registerPush (40 hex characters), or null before registration. */
	public static String getToken(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_TOKEN, null);
	}
}
