/*
 * Stores and reads member points ledger rows in the DT_IntegralWater SQLite table, scoped to the
 * merchant and store of the logged-in user. Every method that touches the database first checks
 * UserAuth.validLogin(); with nobody logged in it yields an empty list or false without running
 * SQL. getInsertContentValues builds a default row for callers to fill in before insert. Each
 * query turns its cursor into ContentValues through cursorToList, which calls getContentValues
 * once per row, and the query closes the cursor afterwards.
 */
package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 类说明：会员积分流水
 */
public class IntegralWater{
	
	private static final String _TABLE = "DT_IntegralWater";//会员积分流水表
	
	public static String getTableName(){
		return _TABLE;
	}
	
	/**
	 * Returns true only when a user is logged in, cv has at least one entry, and
	 * SQLiteDatabase.insert does not report -1. Merchant and store values are not added here; they
	 * are taken from cv as given, for example from getInsertContentValues.
	 */
	public static Boolean insert(SQLiteDatabase db, ContentValues cv){
		Boolean bln = false;
		
		if(UserAuth.validLogin()){
			if(cv.size() > 0 && cv != null){
				bln = db.insert(_TABLE, null, cv) != -1;
			}
		}
		
		return bln;
	}
	
	/**
	 * 查找会员积分流水最新一条总累计积分
	 */
	public static List<ContentValues> QueryDate(SQLiteDatabase db, String iw_cardno) {
		List<ContentValues> data;
		
		if(!UserAuth.validLogin()){
			data = new ArrayList<ContentValues>();
		}else{
			Bundle user = UserAuth.getLoginInfo();
			String selection = "iw_merchantid = ? AND iw_storeid = ? AND ";
			selection += "iw_cardno = ?";
			
			String[] selectionArgs = { user.getInt("merchantid") + "",
					user.getInt("storeid") + "",
					iw_cardno };
					
			// LIMIT 1 rides inside the ORDER BY text because query() places it directly after
			// ORDER BY. At most one row comes back: the one with the largest iw_addtime for this
			// card in the current merchant and store. Among rows that share that iw_addtime, the
			// row returned is not fixed.
			String orderBy = "iw_addtime DESC LIMIT 1"; 
			Cursor c= db.query(_TABLE, null, selection, selectionArgs, null, null, orderBy);
			data = cursorToList(c);
			Log.d("sdfsdfsfdsf", data.toString());
			c.close();
		}
		
		return data;
	}
	
	public static List<ContentValues> queryAll(SQLiteDatabase db) {
		List<ContentValues> data;
		
		if(!UserAuth.validLogin()){
			data = new ArrayList<ContentValues>();
		}else{
			Bundle user = UserAuth.getLoginInfo();
			String selection = "iw_merchantid = ? AND iw_storeid = ?";
			
			String[] selectionArgs = { user.getInt("merchantid") + "",
					user.getInt("storeid") + "",};
			
			Cursor c= db.query(_TABLE, null, selection, selectionArgs, null, null, null);
			data = cursorToList(c);
			c.close();
		}
		
		return data;
	}
	
	/**
	 * Applies the same filter as queryAll, so it returns every row of the current merchant and
	 * store in no set order.
	 */
	public static List<ContentValues> query(SQLiteDatabase db) {
		List<ContentValues> data;
		
		if(!UserAuth.validLogin()){
			data = new ArrayList<ContentValues>();
		}else{
			Bundle user = UserAuth.getLoginInfo();
			String selection = "iw_merchantid = ? AND iw_storeid = ?";
			
			String[] selectionArgs = { user.getInt("merchantid") + "",
					user.getInt("storeid") + "",};
			
			Cursor c= db.query(_TABLE, null, selection, selectionArgs, null, null, null);
			data = cursorToList(c);
			c.close();
		}
		
		return data;
	}
	
	public static Boolean delete(SQLiteDatabase db){
		Boolean bln = false;
		
		if(!UserAuth.validLogin()){
			bln = false;
		}else{
			// A null where clause removes every row in the table across all merchants and stores.
			// The result is false when the table was already empty.
			int deleted = db.delete(_TABLE, null, null);
			bln = deleted > 0;
		}
		
		return bln;
	}
	
	public static ContentValues getInsertContentValues(){
		Bundle user = UserAuth.getLoginInfo();
		int merchantid, storeid;
		ContentValues cv = new ContentValues();
		// One timestamp is taken and written to both iw_validtime and iw_addtime, so the two
		// always match in a fresh row.
		String date=Function.getDateTime(0, null);
		
		// Missing keys fall back to 0, so a login bundle without merchantid or storeid still
		// yields a row.
		merchantid = user.containsKey("merchantid") ? user.getInt("merchantid") : 0;
		storeid = user.containsKey("storeid") ? user.getInt("storeid") : 0;
		
		cv.put("iw_merchantid", merchantid);
		cv.put("iw_storeid", storeid);
		cv.put("iw_orderid", "");
		cv.put("iw_cardno", "");
		cv.put("iw_valid", 1);
		cv.put("iw_integral", 0);
		cv.put("iw_watertype", 0);
		cv.put("iw_accumulation", 0);
		cv.put("iw_validtime", date);
		cv.put("iw_addtime", date);
		cv.put("iw_remark", "");
		
		return cv;
	}
	
	public static List<ContentValues> cursorToList(Cursor c){
		List<ContentValues> data = new ArrayList<ContentValues>();
		
		if(c != null){
			// moveToNext starts before the first row, so an empty cursor gives an empty list. The
			// cursor is not closed here; the calling query closes it.
			while(c.moveToNext()){
				data.add(getContentValues(c));
			}
		}
		
		return data;
	}

	public static ContentValues getContentValues(Cursor c) {
		ContentValues cv = new ContentValues();
		
		// Each column is copied only if the cursor has it, so this works with any projection.
		// Absent columns are left out of the map rather than set to a default.
		if (c.getColumnIndex("iw_id") != -1)
			cv.put("iw_id", c.getInt(c.getColumnIndex("iw_id")));
		
		if (c.getColumnIndex("iw_merchantid") != -1)
			cv.put("iw_merchantid", c.getInt(c.getColumnIndex("iw_merchantid")));
		
		if (c.getColumnIndex("iw_storeid") != -1)
			cv.put("iw_storeid", c.getInt(c.getColumnIndex("iw_storeid")));
		
		if (c.getColumnIndex("iw_orderid") != -1)
			cv.put("iw_orderid", c.getString(c.getColumnIndex("iw_orderid")));
		
		if (c.getColumnIndex("iw_cardno") != -1)
			cv.put("iw_cardno", c.getString(c.getColumnIndex("iw_cardno")));
		
		if (c.getColumnIndex("iw_valid") != -1)
			cv.put("iw_valid", c.getInt(c.getColumnIndex("iw_valid")));
		
		if (c.getColumnIndex("iw_integral") != -1)
			cv.put("iw_integral", c.getInt(c.getColumnIndex("iw_integral")));
		
		if (c.getColumnIndex("iw_watertype") != -1)
			cv.put("iw_watertype", c.getInt(c.getColumnIndex("iw_watertype")));
		
		if (c.getColumnIndex("iw_accumulation") != -1)
			cv.put("iw_accumulation", c.getInt(c.getColumnIndex("iw_accumulation")));
		
		if (c.getColumnIndex("iw_validtime") != -1)
			cv.put("iw_validtime", c.getString(c.getColumnIndex("iw_validtime")));
		
		if (c.getColumnIndex("iw_addtime") != -1)
			cv.put("iw_addtime", c.getString(c.getColumnIndex("iw_addtime")));
		
		if (c.getColumnIndex("iw_remark") != -1)
			cv.put("iw_remark", c.getString(c.getColumnIndex("iw_remark")));
		
		return cv;
	}
}
