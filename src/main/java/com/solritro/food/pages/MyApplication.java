/*
 * Installs itself at startup as the process-wide default handler for uncaught exceptions, and
 * keeps the previous handler so the crash is still passed on. On a crash it stores true under an
 * exception-exit preference key and writes login details, thread and throwable data to
 * exception.txt through LSLog. handleException only checks for null, so a non-null throwable takes
 * the detailed branch, which also writes every stack frame and then delegates. A null throwable,
 * when a previous handler exists, is delegated first and followed by a shorter record.
 */
package com.solritro.food.pages;

import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.LSLog;
import com.solritro.food.libs.SharedPreferenceUtil;

/**
 * 非法操作各种异常唯一捕捉类
 */
public class MyApplication extends Application implements
		java.lang.Thread.UncaughtExceptionHandler {

	public static final String TAG = "MyApplication";

	private Thread.UncaughtExceptionHandler mDefaultHandler;

	
	@Override
	public void onCreate() {
		super.onCreate();
		// The previous default is saved before it is replaced, so the crash can still reach it
		// afterwards.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if (!handleException(ex) && null != mDefaultHandler) {
			Log.i(TAG,"ex == null");
			setFocusExitShare(true);
			mDefaultHandler.uncaughtException(thread, ex);
			LSLog mLSLog = LSLog.getInstance();
			mLSLog.setLogPathFileName("exception.txt");
			Bundle bundle = UserAuth.getLoginInfo();
			// Each login field is written only when the bundle exists and has the key; otherwise
			// the text after the arrow is empty.
			mLSLog.append("Merchantid -> "+(bundle != null &&
					bundle.containsKey("merchantid") ? bundle.getInt("merchantid") : "") + "\r\n");
			mLSLog.append("Storeid -> "+(bundle != null &&
					bundle.containsKey("storeid")? bundle.getInt("storeid") : "") + "\r\n");
			mLSLog.append("User -> "+(bundle != null && 
					bundle.containsKey("user") ? bundle.getString("user") : "") + "\r\n");
			mLSLog.append("Deviceid -> "+(bundle != null &&
					bundle.containsKey("deviceid") ? bundle.getString("deviceid") : "") + "\r\n");
			mLSLog.append("Thread -> "+thread + "\r\n");
			mLSLog.append("Throwable -> "+ex + "\r\n");
			mLSLog.append("Thread.UncaughtExceptionHandler -> "+mDefaultHandler + "\r\n");
			mLSLog.append("appos -> android_pad_food" + "\r\n");
			mLSLog.doWrite();
		}else{
			setFocusExitShare(true);
			LSLog mLSLog = LSLog.getInstance();
			mLSLog.setLogPathFileName("exception.txt");
			Bundle bundle = UserAuth.getLoginInfo();
			mLSLog.append("Merchantid -> "+(bundle != null &&
					bundle.containsKey("merchantid") ? bundle.getInt("merchantid") : "") + "\r\n");
			mLSLog.append("Storeid -> "+(bundle != null &&
					bundle.containsKey("storeid")? bundle.getInt("storeid") : "") + "\r\n");
			mLSLog.append("User -> "+(bundle != null && 
					bundle.containsKey("user") ? bundle.getString("user") : "") + "\r\n");
			mLSLog.append("Deviceid -> "+(bundle != null &&
					bundle.containsKey("deviceid") ? bundle.getString("deviceid") : "") + "\r\n");
			mLSLog.append("Message -> "+ex.getMessage() + "\r\n");
			mLSLog.append("LocalizedMessage -> "+ex.getLocalizedMessage() + "\r\n");
			mLSLog.append("Cause -> "+ex.getCause() + "\r\n");
			mLSLog.append("Class -> "+ex.getClass() + "\r\n");
			mLSLog.append("Thread -> "+thread + "\r\n");
			mLSLog.append("Throwable -> "+ex + "\r\n");
			mLSLog.append("Thread.UncaughtExceptionHandler -> "+mDefaultHandler + "\r\n");
			// Writes one line per stack frame; an empty or null trace gives one line containing
			// the array value.
			StackTraceElement[] ste = ex.getStackTrace();
			if (ste != null && ste.length > 0) {
				for (int i = 0; i < ste.length; i++) {
					mLSLog.append("getStackTrace -> " + ste[i]+"\r\n");
				}
			}else{
				mLSLog.append("getStackTrace -> " + ste+"\r\n");
			}
			mLSLog.append("appos -> android_pad_food" + "\r\n");
			mLSLog.doWrite();
			// The previous handler is called last, after the log has been written.
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	private boolean handleException(Throwable ex) {

		return ex != null;
	}

	/**
	 * 记录程序是否因异常退出
	 * @return
	 */
	private Boolean setFocusExitShare(Boolean isExceptionExit){
		// Stores the flag in shared preferences and returns the result of insert.
		return new SharedPreferenceUtil(this.getApplicationContext()).insert("com.solritro.food.pages.Exception",isExceptionExit);
	}
}
