/*
 * Shows a waiting screen while DownLoadDataService fetches product data, and closes when the
 * service broadcasts ACTION_NAME. The receiver is registered before the service starts, so a
 * download that ends quickly is not missed. It is unregistered in onDestroy.
 */
package com.solritro.food.pages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import com.solritro.food.pages.lib.BasicActivity;
import com.solritro.food.pages.lib.DownLoadDataService;
import com.solritro.food.pages.lib.DownLoadDatas;

/**
 * 同步商品下载：标题栏里点“商品下载”打开，后台下载商品数据，下载完成后关闭
 */
public class ProdDetialDownLoad extends BasicActivity {

	private TextView vText;

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (DownLoadDataService.ACTION_NAME.equals(intent.getAction())) {
				closeWindow();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_data_activity);
		// Back is disabled, so the screen stays until the download ends.
		setCanBack(false);

		vText = (TextView) findViewById(R.id.load_data_text);
		vText.setText("正在同步商品数据,请稍候...");

		IntentFilter filter = new IntentFilter();
		filter.addAction(DownLoadDataService.ACTION_NAME);
		registerReceiver(mBroadcastReceiver, filter);

		Intent service = new Intent(getApplicationContext(), DownLoadDataService.class);
		service.setAction(DownLoadDatas.ACTION_PRODUCT_DATA);
		startService(service);
	}

	private void closeWindow() {
		// A broadcast that arrives after the activity is torn down is ignored.
		if (isDestroy)
			return;
		finish();
		overridePendingTransition(0, R.anim.goout_right);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}
}
