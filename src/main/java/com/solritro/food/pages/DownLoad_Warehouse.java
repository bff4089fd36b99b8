/*
 * Downloads the warehouse table from the server into the local database, on a background thread
 * started from onStartCommand. downData checks the login, builds a signed GET request and parses
 * the reply. It then deletes the local warehouse rows and inserts each returned row inside one
 * transaction, which is committed only if no step failed. On success the thread broadcasts ACTION
 * with PARAM_RESULT set to true and saves the current time in shared preferences under a key per
 * merchant and store. The thread then stops the service. The static isDownload reads that time and
 * the local row count to decide whether a new download is due.
 */
package com.solritro.food.pages;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DatabaseManager;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.MD5;
import com.solritro.food.libs.SharedPreferenceUtil;
import com.solritro.food.pages.sql.Warehouse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步库存到本地
 */
public class DownLoad_Warehouse extends Service {

	public final static String TAG = "DownLoad_Warehouse";
	/**
	 * Extra key of the success broadcast; the broadcast only ever carries true.
	 */
	public static final String PARAM_RESULT = "com.solritro.food.pages.DownLoad_Warehouse.RESULT";
	public static final String ACTION = "com.solritro.food.pages.DownLoad_Warehouse.action";
	
	/**
	 * Prefix of the preference key; getSharedTimeKey appends the merchant and store ids.
	 */
	public final static String FRESH_TIME_SHERAD_NAME = "com.solritro.food.pages.DownLoad_Warehouse.FRESH_TIME_SHERAD_NAME";

	public DownLoad_Warehouse() {
		super();
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind");
		return null;
	}
	
	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		super.onCreate();
	}	
	
	/**
	 * Each start launches a separate download thread and returns at once, so the caller is not
	 * blocked by network or database work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		DownLoadData();
		return super.onStartCommand(intent, flags, startId);
	}
	
	public void onStart(Intent intent, int startId) {
		Log.d(TAG, "onStart");
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}
	
	/**
	 * Returns false without touching the database when not logged in. Otherwise flag starts true,
	 * and the first failure sets it false, which stops both loops and keeps the transaction from
	 * being committed.
	 */
	private Boolean downData() {
		Boolean flag = false;
		
		if(!UserAuth.validLogin()) {
			return flag;
		}
		
		flag = true;
		
		DatabaseHelper dh = DatabaseManager.getInstance(getApplicationContext());
		dh.getDb().beginTransaction();
		
		try {
			String act = "iniDataDowanLoad";
			int versioncode = Function.getVersionCode(getApplicationContext());
			String versionname = Function.getVersionName(getApplicationContext());
			
			Bundle b = UserAuth.getLoginInfo();
			int merchantid = b.getInt("merchantid");
			int storeid = b.getInt("storeid");
			String loginkey = b.getString("loginkey");
			String deviceid = b.getString("deviceid");
			String oper = b.getString("user");
			// Sent both as a request parameter and inside checksign, so the two must stay
			// identical.
			String downtable = "DT_Warehouse||;";
			
			// For merchantid 5 and storeid 7 this hashes
			// "MU_MERCHANTID=5&MU_STOREID=7&MU_DOWNTABLE=DT_Warehouse||;&KEY=" followed by the
			// login key.
			String checksign = MD5.md5("MU_MERCHANTID" + "=" + merchantid + "&"
					+ "MU_STOREID" + "=" + storeid + "&"
					+ "MU_DOWNTABLE" + "=" + downtable + "&"
					+ "KEY=" + loginkey);
			Log.e(TAG, "downData checksign = " + ""
					+ "MU_MERCHANTID" + "=" + merchantid + "&"
					+ "MU_STOREID" + "=" + storeid + "&"
					+ "MU_DOWNTABLE" + "=" + "&"
					+ "KEY=***");
		    
		    // Function.getP turns this map into the query parameters, and Function.getSign signs
		    // it together with act.
		    Map<String, Object> map=new HashMap<String, Object>();//基本参数
		    map.put("merchantid",merchantid);
		    map.put("storeid",storeid);
		    map.put("deviceid",deviceid);
		    map.put("appversion",versioncode + "_" + versionname);
		    map.put("appos","android_pad_food");
		    map.put("oper",oper);
		    map.put("downtable", downtable);
		    map.put("checksign", checksign);
		    Log.e(TAG, "downData map = " + map);
		    
		    String sign = Function.getSign(act,map);
		    String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, Function.getP(map), sign);
		    Log.e(TAG, "downData urlStr = " + urlStr);
		    // result[0] holds a status code parsed as an integer, and only 1 counts as success.
		    // result[1] holds the body that parseHttpRes turns into a Bundle with state and mesg.
		    String[] result = HttpConnect.httpClientGet(urlStr);
		    Log.e(TAG, "downData result = "+(result==null?"null":Arrays.toString(result)));
		    
	        // result is parsed here only when it holds at least two elements; otherwise the
	        // check below turns it into a false result and a rolled-back transaction.
	        if(result != null && result.length >= 2) {
	        	b = JsonParser.parseHttpRes(result[1]);
	        }
	        Log.e(TAG, "downData b = "+b);
	        
	        if(result == null || result.length < 2) {
	        	flag = false;
	        }
	        else if(Integer.valueOf(result[0]) == 1) {
		        b = JsonParser.parseHttpRes(result[1]);
				int srvcState = b.getInt("state");
				String srvcMesg = b.getString("mesg");
		        // A state of 1 means mesg is a JSON object whose keys are table names. Each key
		        // maps to an array, and element 2 of that array holds the row objects.
		        if(srvcState == 1) {
		        	try {
		        		JSONObject body = new JSONObject(srvcMesg);
		        		Iterator<String> tabIt = body.keys();
		        		while(tabIt.hasNext() && flag) {
		        			String table = tabIt.next().toString();
		        			JSONArray rows = body.getJSONArray(table);
		        			
		        			// A table with an empty array is skipped, and its local rows are not
		        			// deleted.
		        			if(rows.length() > 0) {
				        		JSONArray itemRows = rows.getJSONArray(2);
				        		int len = itemRows.length();
				        		
				        		//删除所有原有库存信息
	        					Warehouse.delete(dh.getDb());
		        				for(int i = 0;i<len && flag;i++) {
				        			JSONObject objData = itemRows.getJSONObject(i);
				        			
			        				// For a row {"id":3,"qty":5} in table T this builds INSERT
			        				// INTO "T" ("id","qty") VALUES (?,?) with args ["3","5"].
			        				// Every value is bound as a string, and column order follows
			        				// the key order of the JSON object.
			        				StringBuilder sb = new StringBuilder();
		        					sb.append("INSERT INTO ");						//INSERT INTO 
		        					sb.append(quoteIdentifier(table) + " ");						//table
		        					Iterator<String> colIt = objData.keys();
	        						String cols = "";
	        						String vals = "";
	        						List<Object> args = new ArrayList<Object>();
	        						
			        				while(colIt.hasNext()) {
			        					String col = colIt.next().toString();
			        					
		        						cols = cols + (cols.length() == 0 ? "" : ",") + quoteIdentifier(col);
			        					vals = vals + (vals.length() == 0 ? "" : ",") + "?";
			        					args.add(objData.getString(col));
			        				}
			        				sb.append("(" + cols + ") ");
			        				sb.append("VALUES ");
			        				sb.append("(" + vals + ")");
			        				
			        				try {
				        				dh.getDb().execSQL(sb.toString(), args.toArray());
			        				} catch(SQLException se) {
			        					se.printStackTrace();
			        					
			        					flag = false;
			        				}
		        				}
		        			}
		        		}
		        	} catch (JSONException e) {
		        		e.printStackTrace();
		        		
		        		flag = false;
		        	}
		        } else {
		        	flag = false;
		        }
	        } else {
	        	flag = false;
	        }
        } catch (NullPointerException np) {
        	System.out.println("DownLoad_Warehouse" + "downData" + "->" + "NullPointerException " + np.getMessage());
        	
        	flag = false;
        } catch (IllegalStateException is) {
        	System.out.println("DownLoad_Warehouse" + "downData" + "->" + "IllegalStateException " + is.getMessage());
        	
        	flag = false;
        }
		
		//拟更新成功 执行事务
		if(flag) {
			dh.getDb().setTransactionSuccessful();
		}
		dh.getDb().endTransaction();
		DatabaseManager.dbDestory();
		
		return flag;
	}

	/**
	 * The broadcast and the saved time happen only after a committed download. stopSelf runs once
	 * downData returns, whatever the result.
	 */
	private void DownLoadData() {
		new Thread() {
			public void run() {
				super.run();
				Log.d(TAG, "DownLoadData");
				
				Boolean result = downData();
				Log.d(TAG, "downData result = " + result);
				
				if(result) {
					//发送结束下载消息
					sendBroadCast();
					
					// The stored value must be in the 19-character form "yyyy-MM-dd HH:mm:ss" that
					// isDownload checks and parses.
					setShreadTime(getApplicationContext(), Function.getDateTime(0, null));
				}
				
				stopSelf();
			}
		}.start();
	}
	
	private void sendBroadCast() {
		Log.d(TAG, "sendBroadcast");
		
		Intent intent=new Intent();
		intent.setAction(ACTION);
		intent.putExtra(PARAM_RESULT, true);
		sendBroadcast(intent);
	}
	
	/**
	 * Returns false when not logged in. It returns true when there are no local stock rows, when
	 * the stored time is not 19 characters long, or when at least an hour has passed. For example,
	 * a time stored at 10:00:00 gives 3599000 ms at 10:59:59 (false) and 3600000 ms at 11:00:00
	 * (true). If parsing fails, diff stays 0 and the result is false.
	 */
	public static Boolean isDownload(Context _context) {
		Boolean flag = false;
		if(!UserAuth.validLogin()) {
			return flag;
		}
		DatabaseHelper dh = DatabaseManager.getInstance(_context);
		int stockCount = Warehouse.queryCount(dh.getDb());
		DatabaseManager.dbDestory();
		
		if(stockCount <= 0) {
			return true;
		}

		// The string concatenation turns a null read into "null", whose length of 4 forces a
		// download.
		String time = "" + getShreadTime(_context);
		Log.d(TAG, "isDownload time = " + time);
		if(time.length() != 19) {
			return true;
		}
		
		String nowTime = Function.getDateTime(0, null);
		Log.d(TAG, "isDownload nowTime = " + nowTime);
		long diff = 0;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date nowDate = df.parse(nowTime);
			Date storedDate = df.parse(time);
			diff = nowDate.getTime() - storedDate.getTime();
		} catch (Exception e) {
		}
		
		Log.d(TAG, "isDownload diff = " + diff);
		return diff < 3600000 ? false : true;
	}
	
	/**
	 * For merchant 5 and store 7 the key is the prefix plus "_5_7". It is empty when no login is
	 * valid.
	 */
	private static String getSharedTimeKey() {
		String key = "";
		if(!UserAuth.validLogin()) {
			return key;
		}
		Bundle b = UserAuth.getLoginInfo();
		
		key = FRESH_TIME_SHERAD_NAME 
				+ "_" + b.getInt("merchantid") + "_" + b.getInt("storeid");
		
		return key;
	}
	
	public static String getShreadTime(Context _context) {
		String time = "";
		if(!UserAuth.validLogin()) {
			return time;
		}

		SharedPreferenceUtil shreadUtil = new SharedPreferenceUtil(_context);
		return shreadUtil.read(getSharedTimeKey(), "");
	}
	
	/**
	 * Returns false without writing when not logged in; otherwise returns the result of
	 * SharedPreferenceUtil.insert.
	 */
	public static boolean setShreadTime(Context _context,String time) {
		Log.d(TAG, "setShreadTime time = " + time);
		
		if(!UserAuth.validLogin()) {
			return false;
		}
		
		SharedPreferenceUtil shreadUtil = new SharedPreferenceUtil(_context);
		return shreadUtil.insert(getSharedTimeKey(), time);
	}
	
	/**
	 * Wraps the name in double quotes and doubles any quote inside it, so a"b becomes "a""b".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	
}
