/*
 * A pass-through activity: on each resume it starts Main with module key 9 and class key
 * "SystemSetting", using REORDER_TO_FRONT to reuse an existing Main instance, then plays a slide
 * transition and finishes itself.
 */
package com.solritro.food.pages;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.solritro.food.R;
import com.solritro.food.pages.lib.BasicActivity;

/**
 * 从通知进入时跳转到主页面的系统设置
 */
public class NotificationEnterCenter extends BasicActivity {

	private final String TAG = "NotificationEnterCenter";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "onCreate");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Intent mintent = new Intent(this, Main.class);
		mintent.putExtra("com.solritro.food.pages.Main.module_key", 9);
		mintent.putExtra("com.solritro.food.pages.Main.class_key", "SystemSetting");
		mintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(mintent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		finish();
	}

}
