/*
 * Keeps each table's last refresh time, read from the table-config rows, in a map keyed by table
 * name, and writes new times back through TableConfig.operation. The getters load the whole map
 * from the database only while it is empty and answer later lookups from memory. Both update
 * methods empty the map, so the next lookup reloads it and sees the write. An update sends only
 * the new time when the table already has one, otherwise a full row with merchant, store, valid
 * flag and add time. The _o variants take a SQLiteDatabase instead of a DatabaseHelper.
 */
package com.solritro.food.pages.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DatabaseManager;
import com.solritro.food.libs.Function;
import com.solritro.food.pages.sql.TableConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 表更新时间相关操作
 * 
 */
public class TableFreshtime {
	
	public static final String TAG = "TableFreshtime";

	private Context mContext;
	
	/**
	 * Table name to refresh time; an empty map means "not loaded yet".
	 */
	private Map<String, String> mFreshTimes;
	
	public TableFreshtime(Context context) {
		this.mContext = context;
	}
	
	/**
	 * 
	 * 查询操作[表当前更新时间]
	 * 
	 * @param dh
	 * @param table
	 * @return
	 */
	public String getFreshTime(DatabaseHelper dh, String table) {
		if (mFreshTimes == null) mFreshTimes = new HashMap<String, String>();
		// If the config table has no rows, the map stays empty and every call queries the database
		// again.
		if (mFreshTimes.size() == 0 && mContext != null) {//循环遍历
			Boolean nullDh = false;
			// Without a caller helper, the shared instance is borrowed and destroyed afterwards,
			// so a caller's helper is never closed here.
			if (dh == null) {
				dh = DatabaseManager.getInstance(mContext);
				nullDh = true;
			}
			List<ContentValues> list = TableConfig.queryAll(dh.getDb());
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					String tableName = list.get(i).getAsString("tc_tablename");
					String freshtimne = list.get(i).getAsString("tc_freshtime");
					if (tableName != null) mFreshTimes.put(tableName, freshtimne);
				}
			}
			
			if (nullDh) {
				DatabaseManager.dbDestory();
			}
		}
		// Returns null for a null, empty or unknown table name, and also when the stored time
		// itself is null.
		return table != null && !table.equals("") && mFreshTimes.containsKey(table) ? mFreshTimes.get(table) : null;
	}
	
	/**
	 * 
	 * 查询操作[表当前更新时间]
	 * 
	 * @param db
	 * @param table
	 * @return
	 */
	public String getFreshTime_o(SQLiteDatabase db, String table) {
		// Nothing is loaded without a database, and the map is created only once a row is read, so
		// it can stay null.
		if ((mFreshTimes == null || mFreshTimes.size() == 0) && db != null) {//循环遍历
			List<ContentValues> list = TableConfig.queryAll(db);
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					if (mFreshTimes == null) mFreshTimes = new HashMap<String, String>();
					String tableName = list.get(i).getAsString("tc_tablename");
					String freshtimne = list.get(i).getAsString("tc_freshtime");
					if (tableName != null) mFreshTimes.put(tableName, freshtimne);
				}
			}
		}
		return table != null && !table.equals("") && mFreshTimes != null && mFreshTimes.containsKey(table) ? mFreshTimes.get(table) : null;
	}
	
	/**
	 * 
	 * 更新操作[表当前更新时间]
	 * 
	 * @param dh
	 * @param table
	 * @param freshtime
	 */
	public void updateFreshtime(DatabaseHelper dh, String table, String freshtime) {
		ContentValues cv = new ContentValues();
		// A stored time means the table already has a config row, so only the time goes into cv;
		// otherwise cv holds every column of a new row.
		if (this.getFreshTime(dh, table) != null) {//更新
			cv.put("tc_freshtime", freshtime);
			// Emptying the cache here makes the next getFreshTime reload from the database,
			// picking up this write.
			if (mFreshTimes != null) mFreshTimes.clear();
		} else {
			if (mFreshTimes != null) mFreshTimes.clear();
			Bundle userInfo = UserAuth.getLoginInfo();
			// Missing ids in the login info become 0.
			int merchantid = userInfo.containsKey("merchantid") ? userInfo.getInt("merchantid") : 0;
			int storeid = userInfo.containsKey("storeid") ? userInfo.getInt("storeid") : 0;
			cv.put("tc_merchantid", merchantid);
			cv.put("tc_storeid", storeid);
			cv.put("tc_tablename", table);
			cv.put("tc_freshtime", freshtime);
			cv.put("tc_valid", TableConfig.VALUE_VALID_YES);
			cv.put("tc_addtime", Function.getDateTime(0, null));
		}
		TableConfig.operation(dh.getDb(), cv, table);
		cv.clear();
	}
	
	/**
	 * 
	 * 更新操作[表当前更新时间]
	 * 
	 * @param db
	 * @param table
	 * @param freshtime
	 */
	public void updateFreshtime_o(SQLiteDatabase db, String table, String freshtime) {
		ContentValues cv = new ContentValues();
		// mFreshTimes is cleared after the write, so getFreshTime_o reloads the time on the next
		// lookup.
		if (this.getFreshTime_o(db, table) != null) {//更新
			cv.put("tc_freshtime", freshtime);
		} else {
			Bundle userInfo = UserAuth.getLoginInfo();
			// A null login info is treated as empty, so both ids become 0.
			if (userInfo == null) userInfo = new Bundle();
			int merchantid = userInfo.containsKey("merchantid") ? userInfo.getInt("merchantid") : 0;
			int storeid = userInfo.containsKey("storeid") ? userInfo.getInt("storeid") : 0;
			cv.put("tc_merchantid", merchantid);
			cv.put("tc_storeid", storeid);
			cv.put("tc_tablename", table);
			cv.put("tc_freshtime", freshtime);
			cv.put("tc_valid", TableConfig.VALUE_VALID_YES);
			cv.put("tc_addtime", Function.getDateTime(0, null));
		}
		TableConfig.operation(db, cv, table);
		if (mFreshTimes != null) mFreshTimes.clear();
		cv.clear();
	}
}
