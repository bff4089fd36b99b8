/*
 * Background service that connects the shared sales-ticket printer on a worker thread, passing
 * UserAuth's reset flag, and then stops itself.
 */
package com.solritro.food.pages.lib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.solritro.food.inc.UserAuth;

/**
 * 登录同步数据后在后台连接设备（打印设置里保存的打印机），连接完成后结束自己。
 */
public class DeviceConnectService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				PrinterSalesTicket printer = PrinterSalesTicket.getInstance(getApplicationContext(), "");
				printer.connectPrinter(UserAuth.getPrinterReset());
				stopSelf();
			}
		}).start();
		// If the system kills the service, it is not restarted, so the connection is attempted
		// only once per start.
		return START_NOT_STICKY;
	}
}
