/*
 * Keeps ForegroundService running while a stored preference flag marks the app as in the
 * foreground. startListener checks that flag on a new thread, updates UserAuth, starts the service
 * when isServiceRunning cannot find it, and registers the listener either way. The flag is written
 * and read through SharedPreferenceUtil under a single key.
 */
package com.solritro.food.pages.lib;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.SharedPreferenceUtil;

import java.util.List;

public class ForegroundListener {
	
	public static void startListener(final Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (getIsForeground(context)) {
					// 更新应用状态为前端
					UserAuth.setForeground();
					// 启动监听
					if (!ForegroundListener.isServiceRunning(context)) {
						Intent serviceIntent = new Intent(context, ForegroundService.class);
		                context.startService(serviceIntent);
		                // The intent is kept in a static field of the service before setListener
		                // is called.
		                ForegroundService.mServicceIntent = serviceIntent;
		                ForegroundService.setListener();
					} else {
						ForegroundService.setListener();
					}
				} 
			}
		}).start();
	}
	
	public static Boolean getIsForeground(Context context) {
		SharedPreferenceUtil shareUtils = new SharedPreferenceUtil(context);
		return shareUtils.read("com.solritro.food.inc._SHARED_FOREGROUND_KEY_", false);
	}
	
	public static Boolean setIsForeground(Context context, Boolean isForeground) {
		SharedPreferenceUtil shareUtils = new SharedPreferenceUtil(context);
		// Removes the key before inserting the new value, then returns the value read back,
		// defaulting to false.
		shareUtils.remove("com.solritro.food.inc._SHARED_FOREGROUND_KEY_");
		shareUtils.insert("com.solritro.food.inc._SHARED_FOREGROUND_KEY_", isForeground);
		return shareUtils.read("com.solritro.food.inc._SHARED_FOREGROUND_KEY_", false);
	}
	
	public static boolean isServiceRunning(Context mContext) {
		String className = "com.solritro.food.pages.lib.ForegroundService";  
        ActivityManager activityManager = (ActivityManager) mContext  
                .getSystemService(Context.ACTIVITY_SERVICE);  
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager  
                .getRunningServices(30);  
  
        if (!(serviceList.size() > 0)) {  
            return false;  
        }  
  
        for (int i = 0; i < serviceList.size(); i++) {  
            if (serviceList.get(i).service.getClassName().equals(className)) {  
                return true;  
            }  
        }  
        return false;  
	}
}
