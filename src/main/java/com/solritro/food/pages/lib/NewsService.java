/*
 * Runs as a background Android service that keeps two polling threads and two broadcast receivers
 * alive while a user is logged in. One thread waits for a reset request, counts stored push
 * messages, and rebroadcasts that count. The other checks device connectivity and a heartbeat
 * endpoint, then publishes the result as a broadcast. It throttles itself through the isConnected
 * gate, which a delayed Handler message or a connectivity broadcast reopens. When the server
 * becomes reachable again after an outage, an order broadcast wakes a worker thread. That thread
 * reads pending sales orders and their child rows from SQLite, posts each one to the server, and
 * marks it pushed on success. The shared AtomicInteger counter merges repeated order broadcasts
 * into a single running worker.
 */
package com.solritro.food.pages.lib;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DatabaseManager;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.LSLog;
import com.solritro.food.libs.NetworkUtils;
import com.solritro.food.pages.sql.MertailSellOrderDetail;
import com.solritro.food.pages.sql.ProductSellOrder;
import com.solritro.food.pages.sql.ProductSellOrderDetail;
import com.solritro.food.pages.sql.ProductSellOrderPay;
import com.solritro.food.pages.sql.PushMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsService extends Service {
	private static final String TAG = "NewsService";
	/**
	 * Static stop flag for the count thread's loop; cleared in onStart and settable from other
	 * classes through setIsDestroy.
	 */
	private static Boolean isDestroy = false;
	/**
	 * When true, the count thread recomputes the count once and clears the flag itself.
	 */
	private static Boolean resetCount  = false;
	/**
	 * Once true, the count thread broadcasts on every pass (about every 510 ms) until other code
	 * sets it false.
	 */
	private static Boolean isBroadcast  = false;
	private Thread mThread;
	public static String ACTION_NAME = "com.solritro.food.pages.lib.NewsService_Net";
	public static String ACTION_ORDER = "com.solritro.food.pages.lib.NewsService_ORDER";
	//网络检测服务主线程
	private Thread mThreadNet;
	/**
	 * Per-instance flag set only in onDestroy; it ends the network thread and blocks delayed
	 * messages, network broadcasts and order pushes.
	 */
	private Boolean serviceDestroy = false;	
	protected Handler mDelay;
	/**
	 * Milliseconds the network gate stays closed after a check before the Handler reopens it.
	 */
	public static final int DELAYRUN_TIME_DEFAULT = 60000;	
	private NetState mStateReciver;
	private Context ctx;
	/**
	 * Last network result, readable by other classes: 1 means the server answered with state 1, -1
	 * means no device network, and -2 means network is up but the heartbeat state was not 1.
	 */
	public static int isConnecteState = 1;
	/**
	 * Gate for the network thread: every check closes it, so the next check waits for the delayed
	 * message or a connectivity broadcast.
	 */
	private boolean isConnected = true;
	private final int DELAYRUN_WHAT_INIT = -99;
	//网络状态检测 初始化Handler
	private void initDelay(){
		// The Handler binds to the looper of the thread calling initDelay, which is the one
		// running onStart. Because it is rebuilt on each onStart, messages still queued on an
		// older Handler also reopen the same isConnected gate.
		mDelay = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				Log.e(TAG,"initDelay DELAYRUN_WHAT_INIT ="+DELAYRUN_WHAT_INIT);
				if(!serviceDestroy){
					switch( msg.what ) {
	    				case DELAYRUN_WHAT_INIT:
	    					isConnected = true;
	    					break;
					}
				}
			}
		};
	}
	
	private OrderReceiver mOrderReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		super.onCreate();
		// Starts with no pending reset, so a new instance does not count until setResetCount(true)
		// is called.
		resetCount = false;		
		ctx = this;
		isConnected = true;
	}

	public static void setResetCount(Boolean reset){		
		resetCount = reset;
	}
	
	public static void setIsBroadcast(Boolean broadcast){
		isBroadcast = broadcast;
	}
	
	public static void setIsDestroy(Boolean destroy){
		isDestroy = destroy;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		Log.d(TAG, "onStart");
		// Clears the stop flag so the loop can run; the count thread is only created when mThread
		// is null.
		isDestroy = false;
		//网络状态检测Handler初始化
		initDelay();
		// onStart can run many times per instance, and the null checks keep each thread to a
		// single copy.
		if(mThread == null){
			newThread();
		}
		registerNetWorkStatusReceiver();
		//网络状态检测线程初始化
		if(mThreadNet == null){
			newThreadNet();
		}
		// Counter back to 0 so the next order broadcast is the one that starts a push thread.
		mOrderReceiverCounter.set(0);
		registerOrderReceiver();
	}

	private void newThread(){
		mThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				int num = 0;				
				while (!isDestroy) {
					// Once the login is no longer valid the loop exits, and stopSelf below then
					// ends the whole service.
					if(!UserAuth.validLogin()){
						break;
					}
					if(resetCount){
						resetCount = false;
						// num keeps its last value between resets, so later broadcasts repeat the
						// most recent count.
						num = resetCountNews();
						isBroadcast = true;
					}
					if(isBroadcast){
						sendBroadcast(num);
					}
					try {
						Thread.sleep(510);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Reached when isDestroy becomes true or the login expires.
				stopSelf();
			}
		});
		mThread.start();
	}	
	
	private void newThreadNet(){
		mThreadNet = new Thread(new Runnable() {
			
			@Override
			public void run() {
				while (!serviceDestroy) {
					// A lost login ends only this thread; the service itself keeps running.
					if(!UserAuth.validLogin()){
						break;
					}
					try {
						Thread.sleep(1002);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// While the gate is closed the loop only sleeps, so with no connectivity
					// changes a real check happens about once every 60 seconds.
					if(isConnected){
						//若无网络，则进行通知
						//通知当前未连接网络，需要进行连接
						if (!NetworkUtils.isConnnected(ctx)) {
							isConnected = false;
							setDelayMessage(DELAYRUN_WHAT_INIT,DELAYRUN_TIME_DEFAULT);
							isConnecteState = -1;
							sendNetWorkBroad();
						}else{
							// Device network is present, so the server heartbeat decides between
							// -2 and 1.
							int state = getNetWorkStatus();
							//通知当前已连接网络，但是无法连接服务端，进行二次检测
							if (1 != state) {	
								isConnected = false;
								setDelayMessage(DELAYRUN_WHAT_INIT,DELAYRUN_TIME_DEFAULT);
								isConnecteState = -2;
								sendNetWorkBroad();
							}else{
								// The gate closes on success too, so the heartbeat request is
								// rate-limited no matter what the result is.
								isConnected  = false;
								setDelayMessage(DELAYRUN_WHAT_INIT,DELAYRUN_TIME_DEFAULT);
								//通知当前已连接网络，可以连接服务端
								if(isConnecteState == -1 || isConnecteState == -2){
									sendPushOrderBroad();
									logE(TAG,"sendPushOrderBroad()-->"+isConnecteState);
								}
								isConnecteState = 1;
								sendNetWorkBroad();
							}
						}
					}
				}
			}
		});
		mThreadNet.start();
	}
	/** 获取数据库对象*/
	protected DatabaseHelper getDh(){
		return DatabaseManager.getInstance(getApplicationContext());
	}
	/** 数据库销毁后重置数据库助手 每次执行数据库操作之后必须执行*/
	protected void dbDestory(){
		DatabaseManager.dbDestory();
	}
	/**
	 * Right now the total is just the push-message count.
	 */
	private int resetCountNews(){
		Log.d(TAG, "resetCountNews");
		int num = 0;		
		num += getPushMessageCount();
		return num;
	}
	/** 推送消息总数*/
	private int getPushMessageCount(){
		int rc = 0;	
		DatabaseHelper dh = getDh();	
		rc = PushMessage.queryCount(dh.getDb());
		dbDestory();
		if(rc<=0){
			rc = 0;
		}
		return rc;
	}
	
	private void sendBroadcast(int num){
		Log.d(TAG, "sendBroadcast");
		Intent intent=new Intent("com.solritro.food.pages.TitleBar.NewsReceiver.ACTION_NEWS_CHANGE");
		intent.putExtra("num", num);
		sendBroadcast(intent);
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		// Interrupting only wakes the count thread's sleep. The network thread notices
		// serviceDestroy on its next pass, within about a second.
		mThread.interrupt();
		mThread = null;
		unregisterReceiver(mStateReciver);
		unregisterReceiver(mOrderReceiver);		
		serviceDestroy = true;
		//重置推送状态
		mPushing = false;
		super.onDestroy();
	}
	
	//检测网络状态
	private int getNetWorkStatus(){
		int state = 0;
		String act = "HeartbeatDetection";
		Bundle loginInfo = UserAuth.getLoginInfo();
		JSONObject jsonObject = new JSONObject();
		int versioncode = Function.getVersionCode(this);
		String versionname = Function.getVersionName(this);
		String json = null;
		try {
			// For example, version code 12 with name 1.2 produces the value 12_1.2.
			jsonObject.put("appversion", versioncode+"_"+versionname);
			jsonObject.put("appos", "android_pad_food");
			// A null login bundle throws NullPointerException, which is caught; json stays null
			// and the method returns 0 without sending anything.
			jsonObject.put("oper", loginInfo.getString("user"));
			jsonObject.put("deviceid", loginInfo.getString("deviceid"));
			jsonObject.put("merchantid", loginInfo.getInt("merchantid"));
			jsonObject.put("storeid", loginInfo.getInt("storeid"));
			json = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG,"HeartbeatDetection JSONException");
		}catch (NullPointerException np) {
			System.out.println("HeartbeatDetection->NullPointerException" + " "+np.getMessage());
		}catch (IllegalStateException is) {
			System.out.println("HeartbeatDetection->IllegalStateException" + " "+is.getMessage());
		}

		//执行连接网络操作
		if (json != null) {
			// The signature is computed over the raw JSON before URL encoding, so this order must
			// be kept.
			String sign = Function.getSign(act, json);
			try {
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_TWO, json, sign);
			Log.e(TAG,"HeartbeatDetection urlStr = "+urlStr);
			String[] result = HttpConnect.httpClientGet(urlStr);
			Log.e(TAG,"HeartbeatDetection result = "+Arrays.toString(result));
			// A result that arrives after onDestroy is thrown away.
			if(serviceDestroy){
				state = 0;
			}else{
				// result[0] holds an integer status; any value other than 1 is treated as
				// unreachable.
				if (Integer.valueOf(result[0]) != 1) {
					state = 0;
				}else{
					Bundle http = JsonParser.parseHttpRes(result[1]);
					state = http.getInt("state");
				}
			}
		}
		return state;
	}
	
	/**
	 * Any connectivity change reopens the gate, so the network thread checks within about a second
	 * instead of waiting for the 60-second message.
	 */
	private class NetState extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			isConnected = true;
		}

	}	
	
	/**
	 * 	网络检测，注册广播
	 */
	public void registerNetWorkStatusReceiver(){
		mStateReciver = new NetState();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mStateReciver, filter);
		// Called directly with a null intent to open the gate as soon as the receiver is
		// registered.
		mStateReciver.onReceive(ctx, null);
	}
	
	//移除延时消息
	protected void removeDelayMessage(int what){
		if(!serviceDestroy && mDelay != null && mDelay.hasMessages(what)){
			mDelay.removeMessages(what);
		}
	}
	//设置延时消息
	protected void setDelayMessage(int what,int time){
		if(!serviceDestroy && mDelay != null){
			removeDelayMessage(what);
			if(!serviceDestroy){
				mDelay.sendEmptyMessageDelayed(what, time);
			}
		}
	}		
	/** 发送网络广播通知所有界面*/
	public void sendNetWorkBroad(){
		// When called from the network thread, the connected extra is always false, because every
		// branch closes the gate before broadcasting.
		if(!serviceDestroy && UserAuth.validLogin()){
			//取网络状态
  		    Intent mIntent = new Intent(ACTION_NAME);
  		    mIntent.putExtra("isConnect", isConnecteState);  		    
  		    mIntent.putExtra("connected", isConnected);  		   
  		    sendBroadcast(mIntent);
		}
	}
	/////////////////////////////////////POS机订单同步相关/////////////////////////////////////////////////
	private void registerOrderReceiver(){
		mOrderReceiver = new OrderReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_ORDER);
        registerReceiver(mOrderReceiver, filter);
	}
	
	
	/**
	 * 0 means idle. The broadcast that raises it to 1 starts the worker, and later broadcasts push
	 * it above 1 to request another pass. For example, three broadcasts during a pass take it from
	 * 1 to 4, so the worker runs again. If nothing arrives during that second pass, it stays at 1
	 * and the worker stops.
	 */
	private AtomicInteger mOrderReceiverCounter = new AtomicInteger();	
	private class OrderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A dropped broadcast also clears the static push state.
			if(serviceDestroy || intent == null){
				mPushing = false;
				return;
			}
	        //订单推送															
			if ( intent.getAction() != null && intent.getAction().equals(ACTION_ORDER) ) {
				logE(TAG,"OrderReceiver");
				// While unreachable the counter is left unchanged, so the broadcast neither starts
				// nor extends a push.
				if(isConnecteState != 1){			
					//连接断开,修改推送状态
					mPushing = false;
				}else{
					int counter = 0;
					try {
						counter = mOrderReceiverCounter.incrementAndGet();
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
					logE(TAG,"onReceive counter = "+counter);
					// Only the change from 0 to 1 starts a thread; higher values are picked up by
					// the thread already running.
					if(counter == 1){
						pushOrderService();
					}
				}
			}
		}
	}
	
	/**
	 * Builds one worker thread per idle-to-active change of the counter. Each pass reads all the
	 * data it needs while the database is open, releases it, posts the orders one at a time, and
	 * then reopens the database only to mark successes.
	 */
	private void pushOrderService(){
		if(serviceDestroy){
			return;
		}
		Thread pushThread = new Thread(new Runnable() {			
			@Override
			public void run() {
				if(serviceDestroy){
					return;
				}
				SQLiteDatabase db = null;				
				Map<String,List<ContentValues>> detailMap = null;
				Map<String,List<ContentValues>> materialMap = null;		
				Map<String,ContentValues> payMap = null;
				List<ContentValues> orders = null;
				List<ContentValues> details = null;
				List<ContentValues> materials = null;
				ContentValues pay = null;
				DatabaseHelper dh = null;
				int i = 0;
				String orderid = "";
				String curOrderid = "";
				Bundle pushRs = null;
				ContentValues order = null;
				int pushCount = 0;
				do {
					// The loop stops once the counter has been reset to 0 or below, or the service
					// is gone.
					if ( mOrderReceiverCounter == null || mOrderReceiverCounter.get() <= 0 || serviceDestroy ) {
						break;
					}
					try {
		    			dh = getDh();
		    			db = dh.getDb();
		    			if (db == null) {
		    				dbDestory();
		    				break;
						}
		    			// The order whose id SaleAccount.getOrderId returns is skipped in both
		    			// loops below.
		    			curOrderid = SaleAccount.getOrderId();
		    			if(curOrderid == null){
		    				curOrderid = "";
		    			}
		    			// Reads the orders to push, passing 100. Note that this log call runs
		    			// before the null check on the next lines.
		    			orders = ProductSellOrder.pushOrder(db,100);
		    			logE(TAG,"pushOrderService orderids.size() = "+orders.size());
		    			try {
							// Resetting to 1 right after reading means only broadcasts arriving
							// from this point on force another pass.
							mOrderReceiverCounter.set(1);
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
		    			pushCount = (orders == null) ? 0 : orders.size();
		    			if(pushCount == 0){
		    				dbDestory();
		    				break;
		    			}
		    			// Child rows are collected per orderid while the database is open. Only
		    			// the first payment row of each order is kept.
		    			detailMap = new HashMap<String, List<ContentValues>>();
		    			materialMap = new HashMap<String, List<ContentValues>>();
		    			payMap = new HashMap<String, ContentValues>();
		    			db = dh.getDb();
		    			if(db != null){
		    				for (i = 0; i < pushCount; i++) {
		    					if(orders.get(i) == null){
		    						continue;
		    					}
		    					orderid = (orders.get(i).containsKey("so_orderid"))?orders.get(i).getAsString("so_orderid"):"";
		    					if(orderid == null || orderid.equals("") || orderid.equals(curOrderid)){
		    						continue;
		    					}
		    					details = ProductSellOrderDetail.pushOrder(db,orderid);
		    					detailMap.put(orderid, details);
		    					materials = MertailSellOrderDetail.pushOrder(db,orderid);
		    					materialMap.put(orderid, materials);
		    					
		    					List<ContentValues> pays = ProductSellOrderPay.pushOrder(db,orderid);
		    					if(pays != null && pays.size() > 0){
		    						payMap.put(orderid, pays.get(0));
		    					}	    					
		    				}
		    			}else{
		    				dbDestory();
		    				break;
		    			}
		    			// The database is released before any network calls, so it is not held
		    			// during slow HTTP requests.
		    			dbDestory();
		    			for (i = 0; i < pushCount; i++) {
		    				if(orders == null){
		    					continue;
		    				}
		    				order = orders.get(i);
		    				if(orders.get(i) == null){
	    						continue;
	    					}
	    					orderid = (orders.get(i).containsKey("so_orderid"))?orders.get(i).getAsString("so_orderid"):"";
		    				if(orderid == null || orderid.equals("") || orderid.equals(curOrderid)){
	    						continue;
	    					}
		    				details = (detailMap.containsKey(orderid))?detailMap.get(orderid):null;
		    				materials = (materialMap.containsKey(orderid))?materialMap.get(orderid):null;
		    				pay = (payMap.containsKey(orderid))?payMap.get(orderid):null;
					    	logE(TAG,"pushOrderService pushOrder = "+orderid);
					    	// A failed push leaves the order's push flags unchanged in the
					    	// database.
					    	pushRs = pushOrderToServer(getApplicationContext(),order,details,materials,pay);//同步订单
					    	logE(TAG,"pushOrderService pushRs = "+pushRs);
					    	// The pushed values are cleared after use, so the maps no longer hold
					    	// the data.
					    	if(order != null){
					    		order.clear();
					    	}
					    	if(details != null){
					    		details.clear();
					    	}
					    	if(materials != null){
					    		materials.clear();
					    	}
					    	if(pay != null){
					    		pay.clear();
					    	}				    	
							// On success the order row and its detail, material and payment rows
							// all get the pushed flag and the same freshtime. The child tables are
							// updated only if the order row update returns true.
							if(pushRs != null && pushRs.containsKey("state") && pushRs.getInt("state") == 1){
					    		db = getDh().getDb();
				    			if ( db != null ) {
				    				String ft = Function.getDateTime();
				    				ContentValues cv = new ContentValues();
				    				cv.put("so_push", ProductSellOrder.VALUE_PUSH_YES);
				    				cv.put("so_freshtime", ft);
									if(ProductSellOrder.updateByOrderid(db, cv, orderid)){
										cv.clear();
					    				cv.put("sd_push", ProductSellOrderDetail.VALUE_PUSH_YES);
										cv.put("sd_freshtime", ft);
					    				ProductSellOrderDetail.updateByOrderid(db, cv, orderid);
										cv.clear();
										cv.put("ms_push", MertailSellOrderDetail.VALUE_PUSH_YES);
										cv.put("ms_freshtime", ft);
					    				MertailSellOrderDetail.updateByOrderid(db, cv, orderid);
										cv.clear();
										cv.put("sp_push", ProductSellOrderPay.VALUE_PUSH_YES);
										cv.put("sp_freshtime", ft);
										ProductSellOrderPay.updateByOrderid(db, cv, orderid);	
							    		logE(TAG,"pushOrderService _ORDER_STATE_PUSH_SERVER = true");
									}
				    			}else{
						    		logE(TAG,"pushOrderService _ORDER_STATE_PUSH_SERVER = false");
				    			}
				    			dbDestory();
					    	}
		    			}
		    			// If no broadcast arrived during this pass, stop. Otherwise read the
		    			// database again for another batch.
		    			if ( mOrderReceiverCounter.get() == 1) {
							break;
						}
					} catch (NullPointerException e) {
						e.printStackTrace();
						break;
					} catch (IllegalStateException e) {
						e.printStackTrace();
						break;
					} catch (RuntimeException e) {
						e.printStackTrace();
						break;
					}
				}while(true);
				// Returning to idle lets the next order broadcast start a fresh worker.
				try {
					mOrderReceiverCounter.set(0);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
				mPushing = false;
			}
		});
		pushThread.start();
	}
	
	//推送订单
	public void sendPushOrderBroad(){
		if(isDestroy || !UserAuth.validLogin() || ctx == null){
			return;
		}
		ActivityManager mActivityManager = (ActivityManager)ctx
		.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> mServiceList = null;
		if (mActivityManager != null) {
				mServiceList = mActivityManager
			.getRunningServices(30);
		}
		
		String serviceClass = "com.solritro.food.pages.lib.NewsService";
		int size = (mServiceList != null) ? mServiceList.size() : 0;
		int i;
		for ( i = 0; i < mServiceList.size(); i++) {
        	if (serviceClass.equals(mServiceList.get(i).service.getClassName())) {
                break;
            }
        	if (i == size - 1 && ctx != null) {
                Intent intent = new Intent(ctx, NewsService.class);
                ctx.startService(intent);
            }
		}
		if (ctx != null) {
			Intent mIntent = new Intent(ACTION_ORDER);
			ctx.sendBroadcast(mIntent);
		}
	}
	
	// 同步后台推送数据
	private Bundle pushOrderToServer(Context ct,ContentValues order,List<ContentValues> details,List<ContentValues> materials,ContentValues pay){
		Bundle rc = new Bundle();
		rc.putInt("state", 0);
		rc.putString("mesg", "同步订单失败");
		if (ct == null || serviceDestroy || isConnecteState != 1) {
			rc.putInt("state", 0);
    		rc.putString("mesg", "同步订单失败,同步服务已注销或者网络异常。");
			return rc;
		}
		if(order == null || order.size() == 0 || details == null || details.size() == 0 || pay == null || pay.size() == 0){
			rc.putInt("state", 0);
    		rc.putString("mesg", "同步订单失败,订单数据异常。");
			return rc;
		}
		String orderid = "";
		String act = "AsynchronousSales";
		Bundle loginInfo = UserAuth.getLoginInfo();
		JSONObject jsonObject = new JSONObject();
		int versioncode = Function.getVersionCode(ct);
		String versionname = Function.getVersionName(ct);
		String json = null;
		try {
			jsonObject.put("appversion", versioncode+"_"+versionname);
			jsonObject.put("appos", "android_pad_food");
			jsonObject.put("oper", loginInfo.getString("user"));
			jsonObject.put("deviceid", loginInfo.getString("deviceid"));
			jsonObject.put("merchantid", loginInfo.getInt("merchantid"));
			jsonObject.put("storeid", loginInfo.getInt("storeid"));
			// Each database column is sent under a three-letter key, and the server expects these
			// exact keys.
			orderid = order.getAsString("so_orderid");
	    	jsonObject.put("per", order.getAsString("so_salesperson"));
	    	jsonObject.put("ort", order.getAsInteger("so_ordertype"));
	    	jsonObject.put("frm", order.getAsString("so_orderfrom"));
	    	jsonObject.put("sta", order.getAsInteger("so_state"));
	    	jsonObject.put("pdp", order.getAsDouble("so_paidprice"));
	    	jsonObject.put("top", order.getAsDouble("so_totalprice"));
	    	jsonObject.put("fra", order.getAsDouble("so_fraction"));
	    	jsonObject.put("sep", order.getAsDouble("so_sellprice"));
	    	jsonObject.put("sem", order.getAsDouble("so_sellamount"));
    	    jsonObject.put("csp", pay.getAsDouble("sp_cashprice"));
		    jsonObject.put("cap", pay.getAsDouble("sp_cardprice"));
		    jsonObject.put("inp", pay.getAsDouble("sp_integralprice"));
		    jsonObject.put("usi", pay.getAsInteger("sp_usedintegral"));
		    jsonObject.put("csc", pay.getAsDouble("sp_cashchange"));
		    jsonObject.put("pod", pay.getAsString("sp_payorder"));
		    jsonObject.put("tmd", pay.getAsString("sp_thirdmerchantid"));

		    jsonObject.put("cli", orderid);
		    jsonObject.put("tpo", pay.getAsString("sp_apporderid"));
		    jsonObject.put("ptp", pay.getAsInteger("sp_paytype"));
		    jsonObject.put("ptm", pay.getAsString("sp_paysuctime"));

	    	jsonObject.put("auc", order.getAsString("so_authcode"));
	    	jsonObject.put("aud", order.getAsDouble("so_authdiscount"));
	    	jsonObject.put("mem", order.getAsString("so_member"));
	    	jsonObject.put("lvl", order.getAsInteger("so_level"));
	    	jsonObject.put("mdc", order.getAsDouble("so_memberdiscount"));
	        String memo = order.getAsString("so_memo");
			String authContact = null;
			String authMobile = null;
	        // The memo is parsed only if it contains an opening brace. Its customer and
	        // customer_mobile values are copied into every product item. Invalid JSON throws
	        // JSONException, which leaves json null and returns the processing-failure result.
	        if(memo != null && memo.indexOf( "{" ) >= 0){
	        	JSONObject jsonObj = new JSONObject(memo);
		        if(jsonObj.has( "customer" )){
		        	authContact = jsonObj.getString( "customer" );
		        }
		        if(jsonObj.has( "customer_mobile" )){
		        	authMobile = jsonObj.getString( "customer_mobile" );
				}
	        }
	    	jsonObject.put("mmo", memo);
	    	jsonObject.put("mrk", order.getAsString("so_remark"));

	    	jsonObject.put("aat", order.getAsString("so_addtime"));
	    	jsonObject.put("aft", pay.getAsString("sp_freshtime"));
	    	jsonObject.put("apt", pay.getAsString("sp_addtime"));
	    	jsonObject.put("pst", pay.getAsInteger("sp_paysubtype"));
	        jsonObject.put("ble", pay.getAsDouble("sp_balance"));
	        jsonObject.put("cpn", pay.getAsDouble("sp_coupon"));
	        jsonObject.put("cid", pay.getAsString("sp_couponid"));

	        JSONArray jsonArray = new JSONArray();
	        JSONObject itemObject = null;
	        ContentValues product = null;
	        String materialStr = null;
	        int id = 0;
	        int assid = 0;
	        int materialType = 0;
	        String materialCode = "";
	        double materialAmount = 0;
	        double materialprice = 0;
	        double materialdiscount = 0;
	        ContentValues materialCv = null;
	        int mcount;
			for (int i = 0; i < details.size(); i++) {
				product = details.get(i);
				itemObject = new JSONObject();
				// Concatenating with an empty string turns a null product serial into the text
				// null rather than omitting the key.
				itemObject.put("psn", ""+product.getAsString("sd_prodsn"));
				itemObject.put("dsp", product.getAsDouble("sd_sellprice"));
				itemObject.put("dpp", product.getAsDouble("sd_paidprice"));
				itemObject.put("dsm", product.getAsDouble("sd_sellamount"));
				itemObject.put("dis", product.getAsDouble("sd_discount"));
				itemObject.put("dad", product.getAsDouble("sd_authdiscount"));
				itemObject.put("dac", ""+product.getAsString("sd_authcode"));
				if(authContact != null){
					itemObject.put("cus", authContact);
				}
				if(authMobile != null){
					itemObject.put("mbl", authMobile);
				}
				itemObject.put("gft", product.getAsInteger("sd_gift"));
				itemObject.put("wpr", product.getAsDouble("sd_wholeprice"));
				itemObject.put("wam", product.getAsDouble("sd_wholeamount"));
	        	// A material belongs to this product when its ms_assid equals the product's sd_id.
	        	id = product.getAsInteger("sd_id");
	        	mcount = (materials == null) ? 0 : materials.size();
				materialStr = "";
	        	for (int n = 0; n < mcount; n++) {
					if(materials == null || materials.size() <= n){
						continue;
					}
					materialCv = materials.get(n);
					if(materialCv == null){
						continue;
					}
					assid = materialCv.getAsInteger("ms_assid");
					if(assid != id){
						continue;
					}
					materialType = materialCv.getAsInteger("ms_materialtype");
					materialCode = materialCv.getAsString("ms_materialcode");
					materialAmount = materialCv.getAsInteger("ms_sellamount");
					materialprice = materialCv.getAsDouble("ms_sellprice");
					materialdiscount = materialCv.getAsDouble("ms_discount");
					if(materialStr.length() > 0){
						materialStr += "|";
					}
					// Entries are joined with a vertical bar. For example, type 1, code A, amount
					// 2, price 3.5 and discount 0 give 1;A;2.0;3.5:0.0. The amount is read as an
					// integer and printed as a double.
					materialStr += materialType+";"+materialCode+";"+materialAmount+";"+materialprice+":"+materialdiscount;
				}
	            itemObject.put("mat", materialStr);
				jsonArray.put(itemObject);
			}
			jsonObject.put("prodlist", jsonArray);
	        json = jsonObject.toString();	        
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
	    } catch (IllegalStateException e) {
	    	e.printStackTrace();
	    }
		logE(TAG,"pushOrderToServer json = "+json);
		if(json != null){
			// As with the heartbeat, the signature covers the unencoded JSON.
			String sign = Function.getSign(act, json);
			try {
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String postParams = Function.getPostParam(act, json, sign);
			logE(TAG,"pushOrderToServer postParams = "+postParams);
			String[] result =  HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN,postParams);
			logE(TAG,"pushOrderToServer result = "+Arrays.toString(result));
			LSLog mLSLog = LSLog.getInstance();
			// Every push attempt appends login details, the request and the response to a log file
			// through LSLog.
			mLSLog.setLogPathFileName( "Sales_AsynchronousSales.txt" );
			mLSLog.append( "Merchantid -> " + ((loginInfo != null && loginInfo.containsKey( "merchantid" )) ? loginInfo.getInt( "merchantid" ) : "") );
			mLSLog.append( "Storeid -> " + ((loginInfo != null && loginInfo.containsKey( "storeid" )) ? loginInfo.getInt( "storeid" ) : "") );
			mLSLog.append( "User -> "+ ((loginInfo != null && loginInfo.containsKey( "user" )) ? loginInfo.getString( "user" ) : "" ) );
			mLSLog.append( "Deviceid -> " + ((loginInfo != null && loginInfo.containsKey( "deviceid" )) ? loginInfo.getString( "deviceid" ) : "" ) );
			mLSLog.append( "orderid -> "+orderid);
			mLSLog.append( "HttUrl -> "+Ini._API_SERVER_CHAIN );
			mLSLog.append( "HttpRequest -> "+postParams );
			mLSLog.append( "HttpResponse -> "+Arrays.toString( result ) );
			mLSLog.doWrite();
			// A status other than 1 counts as a connection failure. Otherwise the parsed state
			// decides the result, and an empty server message is replaced with fixed text.
			if (Integer.valueOf(result[0]) != 1) {
				rc.putInt("state", 0);
        		rc.putString("mesg", "同步订单失败,连接服务器失败。");
			} else {
				Bundle http = JsonParser.parseHttpRes(result[1]);
				int state = http.getInt("state");
				String mesg  = http.getString("mesg");
				if(state != 1){
					rc.putInt("state", 0);
            		rc.putString("mesg", "同步订单失败,"+(mesg.equals("")?"数据格式错误":mesg));
				}else{
					rc.putInt("state", 1);
            		rc.putString("mesg", mesg);
				};
			}
		}else{
    		rc.putInt("state", 0);
    		rc.putString("mesg", "同步订单失败,数据处理异常。");
		}
		return rc;
	}
	/**
	 * Static push flag that other code sets through setPushingState. This class only ever clears
	 * it: when a worker ends, when a broadcast is dropped, when the network is down, or in
	 * onDestroy.
	 */
	private static Boolean mPushing = false;
	public static void setPushingState(){
		mPushing = true;
	}
	public static Boolean getPushingState(){
		return mPushing;
	}
	/**
	 * Error-level logging that only happens when Ini.isTest is true.
	 */
	private void logE(String tag,String log){
		if(Ini.isTest){
			Log.e(tag,log);
		}
	}
}
