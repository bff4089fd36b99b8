// Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which no registry serves.
package com.tencent.android.tpush;

import android.net.Uri;

/** Style of the notifications shown for push messages; kept by XGPushManager.setPushNotificationBuilder. */
public abstract class XGPushNotificationBuilder {
	protected int icon;
	protected Uri sound;
	protected int defaults;
	protected int flags;

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public void setSound(Uri sound) {
		this.sound = sound;
	}

	public void setDefaults(int defaults) {
		this.defaults = defaults;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}
}
