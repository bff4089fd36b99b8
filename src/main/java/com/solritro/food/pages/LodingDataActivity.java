/*
 * Shows a loading screen, starts the data-download and news services, then waits for the download
 * service's completion broadcast. When that broadcast arrives, a background thread purges old
 * order rows from four tables at 3- and 7-day cutoffs and releases the database helper. It then
 * prunes old log folders, and on the UI thread starts the device-connection service and opens
 * Index. The isDestroy checks along this path stop the work once the activity has been destroyed.
 */
package com.solritro.food.pages;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.SharedPreferenceUtil;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicActivity;
import com.solritro.food.pages.lib.DeviceConnectService;
import com.solritro.food.pages.lib.DownLoadDataService;
import com.solritro.food.pages.lib.NewsService;
import com.solritro.food.pages.sql.MertailSellOrderDetail;
import com.solritro.food.pages.sql.ProductSellOrder;
import com.solritro.food.pages.sql.ProductSellOrderDetail;
import com.solritro.food.pages.sql.ProductSellOrderPay;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LodingDataActivity extends BasicActivity {
	
	private TextView textView;

	/**
	 * Only the download service's action triggers the purge; any other action reaching this
	 * receiver is ignored.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction(); 
			if (action.equals(DownLoadDataService.ACTION_NAME)) {
				threadToDo();
			} 
	    }
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_data_activity);
		setCanBack(false);
		
		initView();
		
		// registered once, here, and unregistered in onDestroy
		registerBoradcastReceiver();
		
		// The services start after the receiver is registered, so a completion broadcast sent
		// right away still reaches threadToDo.
		downLoadData();
		
	}
	
	protected void onResume() {
		super.onResume();
	}
	
	private void initView() {
		textView = (TextView)findViewById(R.id.load_data_text);
		textView.setText("正在同步数据,请稍候...");
		
		// alpha 1.0 keeps this window fully opaque, while dimAmount 0.4 dims whatever lies behind
		// it.
		WindowManager.LayoutParams p = getWindow().getAttributes(); 
		p.alpha = 1.0f; 
		p.dimAmount = 0.4f; 
		getWindow().setAttributes(p); 
	}
	
	private void closeWindow() {
		Intent intent = new Intent(this, Index.class);
		// When the stored exception flag is true, Index is launched with FLAG_ACTIVITY_CLEAR_TASK
		// and the flag is reset to false, so later launches do not clear the task again.
		if (getFocusExitShare()) {
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			setFocusExitShare(false);
		}
		startActivity(intent);
		finish();
		// Called after finish so that this activity leaves with the goout_right animation and no
		// enter animation.
		overridePendingTransition(0, R.anim.goout_right);
	}
	
	private void downLoadData() {
		Intent service = new Intent(getApplicationContext(), DownLoadDataService.class);
		service.setAction("com.solritro.food.pages.lib.DownLoadData.ACTION_PRODUCT_DATA");
		startService(service);
		
		service = new Intent(this, NewsService.class);
		startService(service);
	}

	/**
	 * isDestroy is checked before the purge, after it, and again on the UI thread, because the
	 * activity can be destroyed at any point in between.
	 */
	private void threadToDo() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (isDestroy)
					return;
				
				// Each pass gets its cutoff from Function.getDataTime(days): unvalid and finished
				// orders use 3 days, exception orders use 7. Every pass deletes from the same four
				// tables in the same order.
				int days = 3;
				String time = Function.getDataTime(days);
				logE("BasicActivity", "threadToDo days = "+ days +" prev = "+ time);
				DatabaseHelper dh = getDh();
				try {
					ProductSellOrder.deleteUnValidOrder(dh.getDb(), time);
					ProductSellOrderDetail.deleteUnValidOrder(dh.getDb(), time);
					MertailSellOrderDetail.deleteUnValidOrder(dh.getDb(), time);
					ProductSellOrderPay.deleteUnValidOrder(dh.getDb(), time);
					
					days = 3;
					time = Function.getDataTime(days);
					logE("BasicActivity", "threadToDo days = "+ days +" prev = "+ time);
					ProductSellOrder.deleteFinishOrder(dh.getDb(), time);
					ProductSellOrderDetail.deleteFinishOrder(dh.getDb(), time);
					MertailSellOrderDetail.deleteFinishOrder(dh.getDb(), time);
					ProductSellOrderPay.deleteFinishOrder(dh.getDb(), time);
					
					days = 7;
					time = Function.getDataTime(days);
					logE("BasicActivity", "threadToDo days = "+ days +" prev = "+ time);
					ProductSellOrder.deleteExceptionOrder(dh.getDb(), time);
					ProductSellOrderDetail.deleteExceptionOrder(dh.getDb(), time);
					MertailSellOrderDetail.deleteExceptionOrder(dh.getDb(), time);
					ProductSellOrderPay.deleteExceptionOrder(dh.getDb(), time);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				dbDestory(dh);
				
				deleteLog();
				
				if (isDestroy)
					return;
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isDestroy)
							return;
						
						Intent serviceConnectDevice = new Intent(LodingDataActivity.this, DeviceConnectService.class);
						startService(serviceConnectDevice);
						
						closeWindow();
					}
				});
			}
		}).start();					
	}
	
	/**
	 * Picks a base directory from _DB_PATH2, else _DB_PATH. An existing directory is probed by
	 * creating and deleting c.log; a directory just made by mkdirs is accepted as is. If _DB_PATH
	 * can neither be found nor created, the method returns. Log folders live under path + ".log".
	 */
	private void deleteLog() {
		String path = null;
		String path1 = DatabaseHelper._DB_PATH;
		String path2 = DatabaseHelper._DB_PATH2;
		File path2Dir = new File(path2);
		boolean sdOk = path2Dir.exists(), created = true;
		if (!sdOk) {
			created = path2Dir.mkdirs();
		}
		if (sdOk || (!sdOk && created)) {
			if (sdOk) {
				try {
					File probeFile = new File(path2 +"c.log");
					probeFile.createNewFile();
					probeFile.delete();
					path = path2;
				} catch(IOException e) {
					e.printStackTrace();
				}
			} else {
				path = path2;
			}
		}
		if (path == null) {
			File path1Dir = new File(path1);
			sdOk = path1Dir.exists();
			if (sdOk) {
				try {
					File probeFile = new File(path1 +"c.log");
					probeFile.createNewFile();
					probeFile.delete();
					path = path1;
				} catch(IOException e) {
					e.printStackTrace();
				}
			} else {
				created = path1Dir.mkdirs();
				if (created) {
					path = path1;
				} else {
					return;
				}
			}
		}
		if (path != null) {
			String logPath = path +".log";
			File logFolder = new File(logPath);
			sdOk = logFolder.exists();
			if (sdOk) {
				File dirs[] = logFolder.listFiles();
				if (dirs != null && dirs.length != 0) {
					ArrayList<ContentValues> dirInfos = new ArrayList<ContentValues>();
					for (File dir: dirs) {
						if (dirs != null && dir.isDirectory()) {
							String dirName = dir.getName();
							ContentValues cv = new ContentValues();
							cv.put("name", dirName);
							cv.put("modify", dir.lastModified());
							// A folder named "(12)" has its parentheses stripped and parses to 12;
							// a name that is not a valid int gets 0.
							int intName = 0;
							dirName = dirName.replace("(", "");
							dirName = dirName.replace(")", "");
							if (ValidData.validInt(dirName))
								intName = Integer.valueOf(dirName);
							cv.put("intname", intName);
							dirInfos.add(cv);
						}
					}
					// Sorts by intname descending, so the highest-numbered folders come first.
					Collections.sort(dirInfos, new FileComparator());
					// Keep the 10 newest log folders, delete the rest
					int dirLen = dirInfos.size();
					// Walks from the end of the sorted list down to index 10, deleting each
					// folder's files and then the folder. For example, with 13 folders it removes
					// indexes 12, 11 and 10 and keeps the ten with the largest numbers.
					for (int i = dirLen; i > 10; i --) {
						if (i > 0) {
							if (i -1 < dirInfos.size()) {
								ContentValues cv = dirInfos.get(i -1);
								if (cv != null && cv.containsKey("name")) {
									String name = cv.getAsString("name");
									if (name != null && !name.equals("")) {
										File dir = new File(logPath +"/"+ name);
										sdOk = dir.exists();
										if (sdOk) {
											File files[] = dir.listFiles();
											if (files != null && files.length > 0) {
												for(File file: files) {
													file.delete();
												}
											}
											dir.delete();
										}
										
									}
								}
							}
						} else {
							break;
						}
					}
					if (dirInfos != null && dirInfos.size() > 0) 
						dirInfos.clear();
				}
			}
		}
	}
	
	public class FileComparator implements Comparator<ContentValues> {
		/**
		 * Returns 1 when o1's intname is smaller, which puts larger numbers first; equal values
		 * return -1.
		 */
		public int compare(ContentValues o1, ContentValues o2) {
			if (o1.getAsLong("intname") < o2.getAsLong("intname"))
				return 1;
			else
				return -1;
		}
	}
	
	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(DownLoadDataService.ACTION_NAME);
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(mBroadcastReceiver);
	}
	
	SharedPreferenceUtil sp;
	/**
	 * Builds a new SharedPreferenceUtil on each read; setFocusExitShare reuses that instance and
	 * creates one only if none exists yet.
	 */
	private Boolean getFocusExitShare() {
		sp = new SharedPreferenceUtil(getApplicationContext());
		return sp.read("com.solritro.food.pages.Exception", false);
	}
	
	private Boolean setFocusExitShare(Boolean focus) {
		if (sp == null)
			sp = new SharedPreferenceUtil(getApplicationContext());
		return sp.insert("com.solritro.food.pages.Exception", focus);
	}
}
