/*
 * Downloads the rows of one named table from the chain API server, page by page, and collects
 * every row into a list of ContentValues with each column value kept as a string. Each getList
 * overload resets the collected list when the table name changes and sets the merchant and store
 * ids, where a negative id means "take it from the login info". It then runs a downTotalData loop
 * that calls downData, with the count already received as the next cursor, until the server's
 * total is reached or a request fails. downData keeps one database transaction open across all
 * pages through getTransactionDh, and closeTransactionDh ends it and blanks the counters and table
 * name.
 */
package com.solritro.food.pages.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.os.Bundle;
import android.util.Log;

import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DatabaseManager;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.MD5;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsList {
	
	/**
	 * While false, logE prints nothing, so every log call in this class is silent.
	 */
	private final Boolean isLog=false;
	private final String TAG = "StatisticsList";

	private int mDownsCount;		// 已下载的数据记录总条数
	private int mDownsTotalCount;	// 应下载的数据记录总条数
	/**
	 * Besides naming the table being downloaded, an empty value marks "no download in progress",
	 * so the next getList call clears the list and counters.
	 */
	private String mDownTable = "";		// 下载的记录表
	
	private Context mContext;
	/**
	 * One list instance is reused for every download, so a list a caller already holds is emptied
	 * and refilled by the next download of a different table.
	 */
	private List<ContentValues> mList;
	
	/**
	 * -1 means "not set"; downData then fills each id from the login info on its first page.
	 */
	private int mMerchantid = -1, mStoreid = -1;
	
	/**
	 * Non-null only while a download transaction is open; it spans every page request of one
	 * download.
	 */
	private DatabaseHelper mTransactionDh;
	
	// 系统版本号
	private int mVersionCode;
	// 系统版本名称
	private String mVersionName;
	
	private String NO_NOTICE_STRING = "已退出登录";
	
	public StatisticsList(Context context) {
		this.mContext = context;
		this.initListMap();
	}
	
	/**
	 * Clearing keeps the same object instead of allocating a new one, which is why earlier
	 * returned references see the change.
	 */
	private void initListMap() {
		if (mList == null) {
			mList = new ArrayList<ContentValues>();
		} else {
			mList.clear();
		}
	}
	
	// 系统版本号
	private int getVersionCode() {
		// Zero or below means the code has not been read yet, so Function is asked only once per
		// instance.
		if (mVersionCode <= 0) mVersionCode = Function.getVersionCode(mContext);
		return mVersionCode;
	}
	
	// 系统版本名称
	private String getVersionName() {
		if (mVersionName == null || mVersionName.equals("")) mVersionName = Function.getVersionName(mContext);
		return mVersionName;
	}
	
	/**
	 * 
	 * 获得该表下载记录集合
	 * 
	 * @param table
	 * @param freshtime
	 * @return List<ContentValues>
	 */
	public List<ContentValues> getList(String table, String freshtime) {
		// The reset happens only on a table switch; after a download closes its transaction,
		// mDownTable is blank, so a repeat call for the same table also starts from an empty list.
		if (mDownTable == null || !mDownTable.equals(table)) {
			this.initListMap();
			mDownsCount = 0;
			mDownsTotalCount = 0;
			mDownTable = "";
		}
		
		// Forces downData to take merchant and store from the login info for this overload.
		mMerchantid = -1; mStoreid = -1;
		
		mDownTable = table;
		
		// The result is only logged; callers learn of failure only through the returned list's
		// contents.
		ResultClass rc = this.downTotalData(freshtime, "");
		logE(TAG, "downData rc.result = " + rc.result);
		logE(TAG, "downData rc.mesg = " + rc.mesg);
				
		return mList;
	}
	
	/**
	 * 
	 * 获得该表下载记录集合
	 * 
	 * @param table
	 * @param freshtime
	 * @param downtype
	 * @return List<ContentValues>
	 */
	public List<ContentValues> getList(String table, String freshtime, String downtype) {
		if (mDownTable == null || !mDownTable.equals(table)) {
			this.initListMap();
			mDownsCount = 0;
			mDownsTotalCount = 0;
			mDownTable = "";
		}
		mMerchantid = -1; mStoreid = -1;
		
		mDownTable = table;
		
		ResultClass rc = this.downTotalData(freshtime, downtype);
		logE(TAG, "downData rc.result = " + rc.result);
		logE(TAG, "downData rc.mesg = " + rc.mesg);
				
		return mList;
	}

	/**
	 * 
	 * 获得该表下载记录集合
	 * 
	 * @param table
	 * @param freshtime
	 * @param merchantid
	 * @param storeid
	 * @return List<ContentValues>
	 */
	public List<ContentValues> getList(String table, String freshtime, int merchantid, int storeid) {
		if (mDownTable == null || !mDownTable.equals(table)) {
			this.initListMap();
			mDownsCount = 0;
			mDownsTotalCount = 0;
			mDownTable = "";
		}
		
		// Caller ids are used as given when zero or above; negative values still fall back to the
		// login info.
		mMerchantid = merchantid; mStoreid = storeid;
		
		mDownTable = table;
		
		ResultClass rc = this.downTotalData(freshtime, "");
		logE(TAG, "downData rc.result = " + rc.result);
		logE(TAG, "downData rc.mesg = " + rc.mesg);
				
		return mList;
	}
	
	/**
	 * 
	 * 获得该表下载记录集合
	 * 
	 * @param table
	 * @param freshtime
	 * @param downtype
	 * @param merchantid
	 * @param storeid
	 * @return List<ContentValues>
	 */
	public List<ContentValues> getList(String table, String freshtime, String downtype, int merchantid, int storeid) {
		if (mDownTable == null || !mDownTable.equals(table)) {
			this.initListMap();
			mDownsCount = 0;
			mDownsTotalCount = 0;
			mDownTable = "";
		}
		
		mMerchantid = merchantid; mStoreid = storeid;
		
		mDownTable = table;
		
		ResultClass rc = this.downTotalData(freshtime, downtype);
		logE(TAG, "downData rc.result = " + rc.result);
		logE(TAG, "downData rc.mesg = " + rc.mesg);
				
		return mList;
	}
	
	/**
	 * 
	 * 获得该表下载记录集合
	 * 
	 * @param table
	 * @param begintime
	 * @param endtime
	 * @param cursor
	 * @param downType
	 * @param downTypeDetail
	 * @return List<ContentValues>
	 */
	public List<ContentValues> getList(String table, String begintime, String endtime, int cursor, int downType, int downTypeDetail) {
		if (mDownTable == null || !mDownTable.equals(table)) {
			this.initListMap();
			mDownsCount = 0;
			mDownsTotalCount = 0;
			mDownTable = "";
		}
		
		mMerchantid = -1; mStoreid = -1;
		
		mDownTable = table;
		
		ResultClass rc = this.downTotalData(begintime, endtime, cursor, downType, downTypeDetail);
		logE(TAG, "downData rc.result = " + rc.result);
		logE(TAG, "downData rc.mesg = " + rc.mesg);
				
		return mList;
	}
	
	/**
	 * 
	 * 获得该表下载记录集合
	 * 
	 * @param table
	 * @param begintime
	 * @param endtime
	 * @param cursor
	 * @param downType
	 * @param merchantid
	 * @param storeid
	 * @return List<ContentValues>
	 */
	public List<ContentValues> getList(String table, String begintime, String endtime, int cursor, int downType, int merchantid, int storeid) {
		logE("cff", "endTime为:"+endtime);
		if (mDownTable == null || !mDownTable.equals(table)) {
			this.initListMap();
			mDownsCount = 0;
			mDownsTotalCount = 0;
			mDownTable = "";
		}
		
		
		mMerchantid = merchantid; mStoreid = storeid;
		
		mDownTable = table;
		
		ResultClass rc = this.downTotalData(begintime, endtime, cursor, downType);
		logE(TAG, "downData rc.result = " + rc.result);
		logE(TAG, "downData rc.mesg = " + rc.mesg);
				
		return mList;
	}
	
	/**
	 * 
	 * 获得事务版 数据操作云端助手
	 * 
	 * @param rc 返回结果
	 * @return
	 */
	private DatabaseHelper getTransactionDh(ResultClass rc) {
		// The first page of a download opens the transaction; later pages get the same helper back
		// without starting another.
		if (mTransactionDh == null) {
			mTransactionDh = DatabaseManager.getInstance(mContext);
			mTransactionDh.getDb().beginTransaction();
		}
		
		return mTransactionDh;
	}
	
	/**
	 * 
	 * 结束事务并重置下载状态
	 * 
	 */
	private void closeTransactionDh() {
		if (mTransactionDh != null) {
			// Ending without a prior setTransactionSuccessful rolls the transaction back; downData
			// marks success only on a complete, error-free download.
			mTransactionDh.getDb().endTransaction();
			DatabaseManager.dbDestory();
			mTransactionDh = null;
			
			// Zeroing the counters stops the paging loop in downTotalData, and blanking the table
			// name makes the next getList start a fresh list.
			mDownsCount = 0;
			mDownsTotalCount = 0;
			mDownTable = "";
		}
	}
	
	/**
	 * 
	 * 从云端下载表数据
	 * 
	 * @param begintime
	 * @param endtime
	 * @param cursor 查询列表项起始位置
	 * @param downtype
	 * @param downtypedetail
	 * @return ResultClass
	 */
	private ResultClass downTotalData(String begintime, String endtime, int cursor, int downtype, int downtypedetail) {
		ResultClass rc = new ResultClass();
		
		if (begintime == null && begintime == null) {
			begintime = "";
		}
		if (endtime == null && endtime == null) {
			endtime = "";
		}
		
		// Example: table orders, begintime B, cursor 0, endtime E, downtype 2 and detail 1 give
		// "orders|B|0|E|2|1".
		String tables = "" + mDownTable + "|" + begintime + "|" + cursor + "|" + endtime + "|" + downtype + "|" + downtypedetail;		
		rc = this.downData(rc, tables);
		if (!rc.result) {
			this.closeTransactionDh();
		}
		
		// Each pass asks for the next page starting at the number of rows already received; with a
		// total of 100 and 40-row pages, cursors 40 and 80 are requested, and the loop stops once
		// the count reaches 100.
		while (rc.result && mDownsTotalCount > mDownsCount) {
			tables = "" + mDownTable + "|" + begintime + "|" + mDownsCount + "|" + endtime + "|" + downtype + ";"; 
			rc = this.downData(rc, tables);
			if (!rc.result) {
				this.closeTransactionDh();
			}
		}
		
		// The message is replaced here, so the detail from downData survives only inside the
		// brackets on failure.
		if (!rc.result) {
			rc.mesg = "下载数据失败[" + rc.mesg + "]";
		} else {
			rc.mesg =  "下载数据完成";
		}
		
		return rc;
	}
	
	/**
	 * 
	 * 从云端下载表数据
	 * 
	 * @param begintime
	 * @param endtime
	 * @param cursor 查询列表项起始位置
	 * @param downtype
	 * @return ResultClass
	 */
	private ResultClass downTotalData(String begintime, String endtime, int cursor, int downtype) {
		ResultClass rc = new ResultClass();
		
		if (begintime == null && begintime == null) {
			begintime = "";
		}
		if (endtime == null && endtime == null) {
			endtime = "";
		}
		
		// Example: orders, B, 0, E and 3 give "orders|B|0|E|3;".
		String tables = "" + mDownTable + "|" + begintime + "|" + cursor + "|" + endtime + "|" + downtype + ";";
		rc = this.downData(rc, tables);
		if (!rc.result) {
			this.closeTransactionDh();
		}
		
		while (rc.result && mDownsTotalCount > mDownsCount) {
			tables = "" + mDownTable + "|" + begintime + "|" + mDownsCount + "|" + endtime + "|" + downtype + ";"; 
			rc = this.downData(rc, tables);
			if (!rc.result) {
				this.closeTransactionDh();
			}
		}
		
		if (!rc.result) {
			rc.mesg = "下载数据失败[" + rc.mesg + "]";
		} else {
			rc.mesg =  "下载数据完成";
		}
		
		return rc;
	}
	
	/**
	 * 
	 * 从云端下载表数据
	 * 
	 * @param freshtime
	 * @param downtype
	 * @return ResultClass
	 */
	private ResultClass downTotalData(String freshtime, String downtype) {
		ResultClass rc = new ResultClass();
		
		if (freshtime == null && freshtime == null) {
			freshtime = "";
		}
		
		// The first request leaves the cursor slot empty, as in "orders|F||1;"; later pages put
		// mDownsCount there, as in "orders|F|40|1;".
		String tables = "" + mDownTable + "|" + freshtime + "||" + downtype + ";";
		rc = this.downData(rc, tables);
		if (!rc.result) {
			this.closeTransactionDh();
		}
		
		while (rc.result && mDownsTotalCount > mDownsCount) {
			tables = "" + mDownTable + "|" + freshtime + "|" + mDownsCount + "|" + downtype + ";"; 
			rc = this.downData(rc, tables);
			if (!rc.result) {
				this.closeTransactionDh();
			}
		}
		
		if (!rc.result) {
			rc.mesg = "下载数据失败[" + rc.mesg + "]";
		} else {
			rc.mesg =  "下载数据完成";
		}
		
		return rc;
	}
	
	/**
	 * 
	 * 从云端下载表数据
	 * 
	 * @param rc
	 * @param tableStr
	 * @return ResultClass
	 */
	private ResultClass downData(ResultClass rc, String tableStr) {
		// Login is checked before a transaction is opened, so an invalid login returns without
		// touching the database.
		Boolean valid = UserAuth.validLogin();
		if (!valid) {
			rc.result = false;
			rc.mesg = NO_NOTICE_STRING;
			return rc;
		}
		// The same rc object is passed back in for every page, so its result is reset before each
		// request.
		rc.result = true;
		
		DatabaseHelper dh = this.getTransactionDh(rc);
		
		try {
			String act = "iniDataDowanLoad";
			
			int versioncode = this.getVersionCode();
			String versionname = this.getVersionName();
			
    		Bundle loginInfo = UserAuth.getLoginInfo();
    		// Because the fields are set here on the first page, later pages of the same download
    		// reuse these ids.
    		if (mMerchantid < 0) mMerchantid = loginInfo.getInt("merchantid");
    		if (mStoreid < 0) mStoreid = loginInfo.getInt("storeid");
    		String loginkey = loginInfo.getString("loginkey");
    		String deviceid = loginInfo.getString("deviceid");
    		String oper = loginInfo.getString("user");
    		
    		String checksign = "";
    		// The signature is an MD5 of merchant, store, download spec and login key; the log
    		// line below masks the key and the table spec.
    		String checkvalue = "MU_MERCHANTID=" + mMerchantid + "&MU_STOREID=" + mStoreid + 
    							"&MU_DOWNTABLE=" + tableStr + "&KEY=" + loginkey;
    		checksign = MD5.md5(checkvalue);
    		logE(TAG, "downData checksign = " + "MU_MERCHANTID=" + mMerchantid + "&MU_STOREID=" + mStoreid + 
    				"&MU_DOWNTABLE=" + "" + "&KEY=***");
			
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("merchantid", mMerchantid);
			map.put("storeid", mStoreid);
			map.put("deviceid", deviceid);
			map.put("appversion", versioncode + "_" + versionname);
			map.put("appos", "android_pad_food");
			map.put("oper", oper);
			map.put("downtable", tableStr);
			map.put("checksign", checksign);
			logE(TAG, "downData map = " + map);
			
			// The whole parameter map is signed for the action, then encoded into a GET URL on the
			// chain API server.
			String sign = Function.getSign(act, map);
			String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, Function.getP(map), sign);
			logE(TAG, "downData urlStr = " + urlStr);
			String[] result = HttpConnect.httpClientGet(urlStr);
			logE(TAG, "downData result = " + Arrays.toString(result));
			// The response is a pair: result[0] is a status flag where 1 means success, and
			// result[1] is the body.
			if (result == null || result.length < 2) {
				rc.result = false;
				rc.mesg = "请求异常";
			} else if (Integer.valueOf(result[0]) == 1) {
				Bundle http = JsonParser.parseHttpRes(result[1]);
				int state = http.getInt("state");
				String mesStr = http.getString("mesg");
				logE(TAG, "downData mesStr = " + mesStr);
				// A server state other than 1 is a failure; an empty server message is replaced so
				// the caller always gets text.
				if (state != 1) {
					rc.result = false;
					if (mesStr.equals("")) {
						mesStr = "服务器处理异常";
					}
					rc.mesg = mesStr;
				} else {
					// This marker means no rows: on the first page it is a successful empty
					// download, but after rows have arrived it is a failure, so the transaction
					// ends without being marked successful.
					if (mesStr.equals("{[]}")) {
						if (mDownsCount > 0) {
							rc.result = false;
							rc.mesg = "无数据";
						}
					} else {
						// The message is a JSON object keyed by table name; each value is an array
						// of [total rows, rows in this page, array of row objects].
						JSONObject dataJson = new JSONObject(mesStr);
						
						Iterator<?> tableKeys = dataJson.keys();
						while (tableKeys.hasNext() && rc.result) {
							String table = tableKeys.next().toString();
							logE(TAG, "downData table = " + table);
							JSONArray tableArrs = dataJson.getJSONArray(table);
							if (tableArrs.length() <= 0) {
								// An empty array for a table is skipped without touching the
								// counters.
								continue;
							}

							int lines = tableArrs.getInt(0);
							int items = tableArrs.getInt(1);
							
							// Only the requested table drives paging; rows of any other table in
							// the response are still added to the list.
							if (table.equals(mDownTable)) {
								mDownsTotalCount = lines;
								// Example: pages of 40, 40 and 20 against a total of 100 bring the
								// count to 40, 80 and then 100.
								mDownsCount += items;
							}
							
							JSONArray itemArrs = tableArrs.getJSONArray(2);
							int length = itemArrs.length();
							for (int i = 0; i < length; i++) {
								ContentValues columnsCv = new ContentValues();
								if (!rc.result) {
									break;
								}
								JSONObject itemObj = itemArrs.getJSONObject(i);
								
								Iterator<?> itemKeys = itemObj.keys();
								while (itemKeys.hasNext()) {
									String column = itemKeys.next().toString();
									// Every value is read as a string, so numeric columns reach
									// the list as text.
									columnsCv.put(column, "" + itemObj.getString(column));
								}
								
								if (!rc.result) {
									break;
								}
								
								// An object with no keys adds no entry.
								if (columnsCv.size() > 0) {
									mList.add(columnsCv);
								}
								
							}
						}
					}
				}
			} else {
				rc.result = false;
				rc.mesg = "请求异常";
			}
		} catch (SQLException e) {
			e.printStackTrace();
			rc.result = false;
			rc.mesg = "数据库异常";
		} catch (JSONException e) {
			e.printStackTrace();
			rc.result = false;
			rc.mesg = "数据解析异常";
		} catch (NullPointerException e) {
			e.printStackTrace();
			rc.result = false;
			rc.mesg = "数据异常";
		} catch (IllegalStateException e) {
			e.printStackTrace();
			rc.result = false;
			rc.mesg = "数据异常";
		}
		
		// 出错或已全部下载时结束事务
		try {
			// The transaction ends on failure, or once the received count reaches the total; a
			// first response with no rows leaves both counts at 0, which also ends it.
			if (!rc.result || mDownsCount >= mDownsTotalCount) {
				if (rc.result) {
					dh.getDb().setTransactionSuccessful();
				}
				this.closeTransactionDh();
			}
		} catch (SQLException e) {
			// A failure while ending the transaction turns an otherwise complete download into a
			// failure.
			rc.result = false;
			rc.mesg = "数据库异常";
		}
		
		return rc;
	}
	
    /**
     * 
     * 判断是否打印程序运行日记
     * 
     * @param tag
     * @param log
     */
    public void logE(String tag, String log){
		if(isLog){
			Log.e(tag, log);
		}
	}
	
	/**
	 * 
	 * 返回信息
	 *
	 */
	public class ResultClass {
    	/**
    	 * Starts true, so a result counts as success until a step sets it false.
    	 */
    	public Boolean result = true;
    	public String mesg;
    	public Object obj;
    }
}
