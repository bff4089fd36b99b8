// Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which no registry serves.
package com.tencent.android.tpush.logging;

import android.util.Log;

/** The SDK's log. */
public class TLog {
	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}
}
