/*
 * Downloads one table's rows from the chain API server page by page and writes them into a local
 * SQLite database inside a single transaction. downDatas stores the table name, opens the database
 * and begins the transaction through getTransactionDh, then calls downData repeatedly with a
 * growing offset until the server's total for that table is reached or a page fails. downData
 * signs each request, parses the JSON reply and inserts every row, tracking the newest *_freshtime
 * value per table (mFreshtime) and across tables (mAllTableMaxTime). Afterwards the transaction is
 * marked successful only on success, and closeTransactionDh ends it and resets the per-table
 * state.
 */
package com.solritro.food.pages.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;

import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DBManager;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.MD5;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownLoadSingleData {
	
	/**
	 * Final and true, so logE writes every message to the error log.
	 */
	private final Boolean isLog = true;
	private final String TAG = "DownLoadSingleData";
	/**
	 * Put into ResultClassObj.mesg when UserAuth reports no valid login or the login info bundle
	 * is null or empty.
	 */
	private String NO_NOTICE_STRING = "已退出登录";	
	private Context mContext;
	private String mVersionName;
	private int mVersionCode;
	
	/**
	 * Open only between getTransactionDh and closeTransactionDh; downData inserts through it
	 * directly, so downDatas opens it before the first page.
	 */
	private SQLiteDatabase mTransactionDb;
	private String mDownTable = "";
	private String mFreshtime; // 当前表（传过去的表名）的最大时间戳
	private String mDownType;
	/**
	 * Unlike mFreshtime, closeTransactionDh does not clear it, so it keeps rising across downDatas
	 * calls on the same instance and is read through getTableMaxTime.
	 */
	private String mAllTableMaxTime; // 所有表的最大时间戳
	/**
	 * Raised by the row count the server reports for mDownTable on each page, not by the rows
	 * actually inserted; it is also sent as the offset of the next page.
	 */
	private int mDownsCount; // 已下载的数据条数
	private int mDownsTotalCount; // 总数据条数
	
	private DownLoadDataExtendTwo mDLDExtend;
	
	public DownLoadSingleData(Context context) {
		this.mContext = context;
	}
	
	/**
	 * Cached; fetched again while the stored code is still zero or negative.
	 */
	private int getVersionCode() {
		if (mVersionCode <= 0) {
			mVersionCode = Function.getVersionCode(mContext);
		}
		return mVersionCode;
	}
	
	/**
	 * Fetched again while the cached name is null or empty.
	 */
	private String getVersionName() {
		if (mVersionName == null
				|| mVersionName.equals("")) {
			mVersionName = Function.getVersionName(mContext);
		}
		return mVersionName;
	}
	
	public void setDownLoadDataExtend(DownLoadDataExtendTwo DLDExtend) {
		mDLDExtend = DLDExtend;
	}
	
	public String getTableMaxTime() {
		return mAllTableMaxTime;
	}
	
	private String getDownType() {
		return mDownType == null ? "" : mDownType;
	}
	
	/**
	 * On first use, asks DBManager to delete the file for the current mDownTable before getDb
	 * opens it, then begins the transaction that closeTransactionDh ends; mDownTable must be set
	 * before this call.
	 */
	public SQLiteDatabase getTransactionDh() {
		if (mTransactionDb == null) {
			DBManager.getInstance().deleteDbFile(mDownTable);
			mTransactionDb = DBManager.getInstance().getDb(mContext, mDownTable);
			logE(TAG, "getTransactionDh mDownTable = " + mDownTable + " mTransactionDb = " + mTransactionDb);
			mTransactionDb.beginTransaction();
		}
		return mTransactionDb;
	}
	
	/**
	 * The counters, table name and table timestamp are cleared even when no database was open,
	 * ready for the next downDatas call.
	 */
	public void closeTransactionDh() {
		if (mTransactionDb != null) {
			logE(TAG, "closeTransactionDh + " + mDownTable + " endTransaction()");
			mTransactionDb.endTransaction();
			DBManager.getInstance().dbDestory(mDownTable);
			mTransactionDb = null;
		}
		mDownsCount = 0;
		mDownsTotalCount = 0;
		mDownTable = ""; 
		mFreshtime = null;
	}
	
	/**
	 * Returns the last page's ResultClassObj, with result false and a message in mesg on failure.
	 * Example: table "goods" with null freshtime and no down type first sends "goods|||;" with an
	 * empty offset; if the server then reports 500 total and 200 received, the next page sends
	 * "goods||200|;".
	 */
	public ResultClassObj downDatas(String downtable, String freshtime) {
		ResultClassObj rc = new ResultClassObj();
		mDownTable = downtable;
		freshtime = freshtime == null ? "" : freshtime;
		String tables = mDownTable + "|" + freshtime + "||" + getDownType() + ";";
		getTransactionDh();
		rc = downData(new ResultClassObj(), tables);
				
		// Loops while the server reports more rows than received; a page that adds no rows for
		// mDownTable ends the loop as a failure.
		while (rc.result && mDownsTotalCount > mDownsCount) {
			int countBefore = mDownsCount;
			rc = downData(rc, mDownTable + "|" + freshtime + "|" + mDownsCount + "|" + getDownType() + ";"); 
			if (rc.result && mDownsCount == countBefore) {
				rc.result = false;
				rc.mesg = "数据异常";
			}
		}
		
		// Runs before the success check, so the table's newest freshtime is handed to the
		// extension even when a later page failed.
		if (mDLDExtend != null && mFreshtime != null && !mFreshtime.equals("")) {
			mDLDExtend.putFreshtime(mDownTable, mFreshtime);
		}
		
		// Without setTransactionSuccessful, the endTransaction in closeTransactionDh rolls back
		// every insert of this download.
		if (rc != null && rc.result && mTransactionDb != null) {
			mTransactionDb.setTransactionSuccessful();
		}
		
		closeTransactionDh();		
		return rc;
	}
	
	/**
	 * Fetches and stores one page; tableStr is the table|freshtime|offset|type; string sent as
	 * downtable. It mutates and returns the rc passed in, resetting result to true first so only
	 * this page's outcome counts.
	 */
	private ResultClassObj downData(ResultClassObj rc, String tableStr) {
		if (!UserAuth.validLogin()) {
			rc.result = false;
			rc.mesg = NO_NOTICE_STRING;
		} else {
			rc.result = true;
			try {
				String act = "iniDataDowanLoad";
				int versioncode = getVersionCode();
				String versionname = getVersionName();
				Bundle loginInfo = UserAuth.getLoginInfo();
				if (loginInfo == null || loginInfo.size() <= 0) {
					rc.result = false;
					rc.mesg = NO_NOTICE_STRING;
					return rc;
				}
				int merchantid = loginInfo.getInt("merchantid");
				int storeid = loginInfo.getInt("storeid");
				String loginkey = loginInfo.getString("loginkey");
				String deviceid = loginInfo.getString("deviceid");
				String oper = loginInfo.getString("user");
				
				// The checksum string joins merchant id, store id and the downtable string with
				// the login key as KEY; its MD5 travels as checksign while the key itself stays
				// out of the request map.
				String src = new StringBuffer().append("MU_MERCHANTID")
								.append("=").append(merchantid)
								.append("&").append("MU_STOREID")
								.append("=").append(storeid)
								.append("&").append("MU_DOWNTABLE")
								.append("=").append(tableStr)
								.append("&").append("KEY").append("=").append(loginkey)
								.toString();
				
				String checksign = MD5.md5(src);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("merchantid", merchantid);
				map.put("storeid", storeid);
				map.put("deviceid", deviceid);
				map.put("appversion", new StringBuffer().append(versioncode).append("_").append(versionname).toString());
				map.put("appos", "android_pad_food");
				map.put("oper", oper);
				map.put("downtable", tableStr);
				map.put("checksign", checksign);
				
				logE(TAG, "downData map = " + map);
				
				// Function turns the act name and the map into the sign, the P parameter and the
				// GET URL.
				String sign = Function.getSign(act, map);
				String P = Function.getP(map);
				String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, P, sign);
				
				logE(TAG, "downData urlStr = " + urlStr);
				
				String[] result = HttpConnect.httpClientGet(urlStr);
				
				logE(TAG, "downData result = " + Arrays.toString(result));
				
				// result[0] holds the response state and result[1] the body; a null array or fewer
				// than two entries counts as a request failure.
				if (result == null || result.length < 2) {
					rc.result = false;
					rc.mesg = "请求异常";
				} else {
					int resStateNum = Integer.valueOf(result[0]);
					if (resStateNum != 1) {
						// A non-1 state on the first page leaves result true with no rows, which
						// downDatas treats as an empty but successful download; once rows have
						// arrived it is a failure.
						if (mDownsCount > 0) {
							rc.result = false;
							rc.mesg = "无数据";
						}
					} else {
						Bundle rs = JsonParser.parseHttpRes(result[1]);
						int state = rs.getInt("state");
						String mesStr = rs.getString("mesg");
						logE(TAG, "downData mesStr = " + mesStr);
						if (state != 1) {
							rc.result = false;
							mesStr = mesStr.equals("") ? "服务器处理异常" : mesStr;
							rc.mesg = mesStr;
						} else {
							// The body is a JSON object keyed by table name, each value an array
							// of [total rows, rows in this page, array of row objects]; the
							// literal {[]} means there is nothing to send.
							if (!mesStr.equals("{[]}")) {
								JSONObject datasJson = new JSONObject(mesStr);
								Iterator<?> table_temps = datasJson.keys(); //Tables  
								while (table_temps.hasNext() && rc.result) {
									String table = table_temps.next().toString();  
									logE(TAG, "downData table = " + table);
									JSONArray tableArrs = datasJson.getJSONArray(table); 
									// itemsTotalNum itemsNowNum datasList
									if (tableArrs.length() > 0) {
										int itemsTotalNum = tableArrs.getInt(0);
										int itemsNowNum = tableArrs.getInt(1);
										// Only the requested table drives paging; rows under other
										// keys are still inserted into this same database.
										if (table.equals(mDownTable)) {
											mDownsTotalCount = itemsTotalNum;
											mDownsCount += itemsNowNum;
										}										
										JSONArray datasList = tableArrs.getJSONArray(2);
										ContentValues columnsCv = new ContentValues();	
										int length = datasList.length();
										for (int i = 0; i < length; i++) {
											if (columnsCv != null) {
												columnsCv.clear();
											}
											if (!rc.result) {
												break;
											}
											JSONObject obj = datasList.getJSONObject(i);  
											Iterator<?> columns = obj.keys();							
											while (columns.hasNext()) {
												String column = columns.next().toString();
												// Every value is stored as a string, whatever its
												// JSON type.
												columnsCv.put(column, "" + obj.getString(column));
												// Any column whose name contains _freshtime raises
												// the table maximum through Function.getMaxTime, and
												// that maximum in turn raises mAllTableMaxTime.
												if (column.indexOf("_freshtime") >= 0) {
													String freshtinme = obj.getString(column);
													if (mFreshtime != null && !mFreshtime.equals("")) {
														mFreshtime = Function.getMaxTime(mFreshtime, freshtinme);
													} else { 
														mFreshtime = freshtinme;
													}
													if (mFreshtime != null && !mFreshtime.equals("")) {
														if (mAllTableMaxTime != null && !mAllTableMaxTime.equals("")) {
															// Raises the all-table maximum with the table
															// maximum.
															mAllTableMaxTime = Function.getMaxTime(mAllTableMaxTime, mFreshtime);
														} else {
															mAllTableMaxTime = mFreshtime;
														}
													}	
												}
											}
											if (columnsCv != null && columnsCv.size() > 0) {
												// insert returns -1 on failure, which ends the row
												// loop and returns the failed rc at once.
												long lines = mTransactionDb.insert(table, null, columnsCv);
												rc.result = lines != -1;
											}										
										}
										if (!rc.result) {
											return rc;
										}
									}
								}
							} else { 
								// As with a non-1 response state, an empty reply is a failure only
								// after rows have already arrived.
								if (mDownsCount > 0) {
									rc.result = false;
									rc.mesg = "无数据";
								}
							}
						}
					}
				}
			} catch (SQLiteException e) {  
				e.printStackTrace();
				rc.result = false;
				rc.mesg = "数据库异常";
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
		}
		return rc;
	}
	
	public void logE(String tag, String log) {
		if (isLog) {
			Log.e(tag, log);
		}
	}
}
