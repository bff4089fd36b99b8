/*
 * Service that checks every two seconds whether the app is still in the foreground. When the
 * static listener flag is set and UserAuth.isForeground() returns 1, it starts Index with
 * reorder-to-front to bring the app back. The flag is process-wide, so setListener and
 * removeListener affect the running check from any caller.
 */
package com.solritro.food.pages.lib;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.pages.Index;

import java.util.List;

/**
 * 前台运行：应用被切到后台时，把它带回前台。
 * setListener 开始监听，removeListener 停止（打开外部页面、升级等离开应用前先移除）。
 */
public class ForegroundService extends Service {
	public static Intent mServicceIntent = null;
	private static Boolean isListener = false;
	private static final int CHECK_TIME = 2000;

	private Handler mHandler = new Handler();
	private Boolean isDestroy = false;

	/**
	 * Re-posts itself after every run, so the check keeps going until onDestroy sets isDestroy and
	 * removes it.
	 */
	private Runnable mCheck = new Runnable() {
		@Override
		public void run() {
			if (isDestroy) {
				return;
			}
			if (isListener && UserAuth.isForeground() == 1 && !isAppOnForeground()) {
				Intent intent = new Intent(getApplicationContext(), Index.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
			mHandler.postDelayed(mCheck, CHECK_TIME);
		}
	};

	public static void setListener() {
		isListener = true;
	}

	public static void removeListener() {
		isListener = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Removing the pending check first keeps repeated start commands from running several
		// check loops at once.
		mHandler.removeCallbacks(mCheck);
		mHandler.postDelayed(mCheck, CHECK_TIME);
		return START_STICKY;
	}

	/**
	 * True only if a process with this package name reports foreground importance; a null process
	 * list counts as background.
	 */
	private Boolean isAppOnForeground() {
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if (process.processName.equals(getPackageName())
					&& process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onDestroy() {
		isDestroy = true;
		mHandler.removeCallbacks(mCheck);
		super.onDestroy();
	}
}
