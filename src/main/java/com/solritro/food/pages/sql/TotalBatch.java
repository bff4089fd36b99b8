/*
 * Reads and writes rows of the DT_TotalBatch table for the store of the logged-in user. Every
 * method first checks UserAuth.validLogin(). The reads and the update add the merchant and store
 * ids from UserAuth.getLoginInfo() to their WHERE clause, so their results cover one store, while
 * delete clears the whole table. query turns its cursor into ContentValues through cursorToList
 * and getContentValues. The two sum methods and queryCountByStatdate return single numbers
 * instead.
 */
package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.solritro.food.inc.UserAuth;

import java.util.ArrayList;
import java.util.List;

public class TotalBatch {
	private static final String _TABLE = "DT_TotalBatch";
	
	public static String getTableName() {
		return _TABLE;
	}
	
	/**
	 * Returns the store's rows whose tb_statdate lies in the half-open range from StaDate up to
	 * but not including EndDate, newest first. Without a login it returns an empty list, not null.
	 */
	public static List<ContentValues> query(SQLiteDatabase db,String StaDate,String EndDate) {
		List<ContentValues> list = null;
		if (!UserAuth.validLogin()) {
			list = new ArrayList<ContentValues>();
		} else {
			Bundle user = UserAuth.getLoginInfo();
			String where = "tb_merchantid = ? AND tb_storeid = ? AND tb_statdate >= ? AND tb_statdate < ?";
			// Selection args must be strings, so the Bundle ints are concatenated onto an empty
			// string; a key missing from the Bundle reads as 0 from getInt.
			String[] whereArgs = new String[] { ""+user.getInt("merchantid"), ""+user.getInt("storeid"), StaDate,EndDate };
			String orderBy = "tb_statdate DESC";
			Cursor cur = db.query(_TABLE, null, where, whereArgs, null, null, orderBy);
			list = cursorToList(cur);
			// The cursor can be closed here because cursorToList has already copied every row into
			// separate ContentValues objects.
			cur.close();
		}
		return list;
	}
	
	/**
	 * Returns false with no login or with a null or empty cv; otherwise it returns true unless
	 * SQLiteDatabase.insert reports -1.
	 */
	public static Boolean insert(SQLiteDatabase db,ContentValues cv) {
		if (!UserAuth.validLogin())
			return false;
		if (cv == null || cv.size() <= 0)
			return false;
		return (db.insert(_TABLE, null, cv) != -1);
	}
	
	/**
	 * Sums tb_totalamount over the store's rows. It returns -1 without a login, so callers can
	 * tell that case apart from a real total of 0.
	 */
	public static int QueryAllNumber(SQLiteDatabase db){
		if (!UserAuth.validLogin()) {
			return -1;
		} else {
			Bundle user = UserAuth.getLoginInfo();
			String where = "tb_merchantid = ? and tb_storeid = ? ";
			String[] whereArgs = new String[] { ""+user.getInt("merchantid"), ""+user.getInt("storeid") };
	        Cursor cursor = db.query(_TABLE, new String[]{"SUM(tb_totalamount)"+" as "+"tb_sum" }, where, whereArgs, null, null, null);
	        int sum = 0;
	        // An aggregate without GROUP BY yields exactly one row even when nothing matches, so
	        // this check mainly guards the moveToNext that puts the cursor on that row.
	        if (cursor.getCount() > 0) {
	        	cursor.moveToNext();
	        	if (cursor.getColumnIndex("tb_sum") != -1) {
	        		sum = cursor.getInt(cursor.getColumnIndex("tb_sum"));
	        	}
	        }
			
			cursor.close();
			return sum;
		}
	}
	
	/**
	 * Sums tb_totalprice the same way, but a missing login gives 0.00, which looks the same as an
	 * empty total.
	 */
	public static double QueryAllMoney(SQLiteDatabase db){
		if (!UserAuth.validLogin()) {
			return 0.00;
		} else {
			Bundle user = UserAuth.getLoginInfo();
			String where = "tb_merchantid = ? and tb_storeid = ? ";
			String[] whereArgs = new String[] { ""+user.getInt("merchantid"), ""+user.getInt("storeid") };
	        Cursor cursor = db.query(_TABLE, new String[]{"SUM(tb_totalprice)"+" as "+"tb_money" }, where, whereArgs, null, null, null);
	        double money = 0d;
	        if (cursor.getCount() > 0) {
	        	cursor.moveToNext();
	        	if (cursor.getColumnIndex("tb_money") != -1) {
	        		money = cursor.getDouble(cursor.getColumnIndex("tb_money"));
	        	}
	        }
			
			cursor.close();
			return money;
		}
	}
	
	/**
	 * Counts the store's rows for one exact tb_statdate. The result is -1 without a login, and 0
	 * when no row exists yet for that date.
	 */
	public static int queryCountByStatdate(SQLiteDatabase db, String statdate) {
		if (!UserAuth.validLogin()) {
			return -1;
		} else {
			Bundle user = UserAuth.getLoginInfo();
			String where = "tb_merchantid = ? and tb_storeid = ? AND tb_statdate = ?";
			String[] whereArgs = new String[] { ""+user.getInt("merchantid"), ""+user.getInt("storeid"), ""+statdate };
			return (int) DatabaseUtils.queryNumEntries(db, _TABLE, where, whereArgs);
		}
	}
	
	/**
	 * Writes the columns in cv into the store's rows for statdate. It returns true only when at
	 * least one row changed, so false also covers a date that has no row.
	 */
	public static Boolean updateByStatdate(SQLiteDatabase db,ContentValues cv,String statdate) {
		if (!UserAuth.validLogin())
			return false;
		Bundle user = UserAuth.getLoginInfo();
		String where = "tb_merchantid = ? AND tb_storeid = ? AND tb_statdate = ?";
		String[] whereArgs = new String[] { "" + user.getInt("merchantid"), "" + user.getInt("storeid"), ""+statdate };
		int r = db.update(_TABLE, cv, where, whereArgs);
		return (r>0) ? true : false;
	}

	/**
	 * With no WHERE clause this removes the rows of every merchant and store, not only the
	 * logged-in one. False means either no login or a table that was already empty.
	 */
	public static Boolean delete(SQLiteDatabase db) {
		if (!UserAuth.validLogin())
			return false;
		int r = db.delete(_TABLE, null, null);
		return (r>0) ? true : false;
	}
	
	/**
	 * Steps forward from the cursor's current position with moveToNext, so a fresh cursor yields
	 * every row; a null cursor gives an empty list.
	 */
	public static List<ContentValues> cursorToList(Cursor cur) {
		List<ContentValues> list = new ArrayList<ContentValues>();
		if (cur != null) {
			while (cur.moveToNext())
				list.add( getContentValues(cur) );
			return list;
		}
		return list;
	}
	
	/**
	 * Copies only the columns the cursor contains, so a narrower projection gives a smaller
	 * ContentValues. tb_totalamount is read as int, tb_totalamount2 and tb_totalprice as double,
	 * and the date and time columns as strings.
	 */
	public static ContentValues getContentValues(Cursor cur) {
		ContentValues cv = new ContentValues();
		if (cur.getColumnIndex("tb_id")!=-1) cv.put("tb_id",cur.getInt(cur.getColumnIndex("tb_id")) );
		if (cur.getColumnIndex("tb_merchantid")!=-1) cv.put("tb_merchantid",cur.getInt(cur.getColumnIndex("tb_merchantid")) );
		if (cur.getColumnIndex("tb_storeid")!=-1) cv.put("tb_storeid",cur.getInt(cur.getColumnIndex("tb_storeid")) );
		if (cur.getColumnIndex("tb_amounttype")!=-1) cv.put("tb_amounttype",cur.getInt(cur.getColumnIndex("tb_amounttype")) );
		if (cur.getColumnIndex("tb_valid")!=-1) cv.put("tb_valid",cur.getInt(cur.getColumnIndex("tb_valid")) );
		if (cur.getColumnIndex("tb_totalamount")!=-1) cv.put("tb_totalamount",cur.getInt(cur.getColumnIndex("tb_totalamount")) );
		if (cur.getColumnIndex("tb_totalamount2")!=-1) cv.put("tb_totalamount2",cur.getDouble(cur.getColumnIndex("tb_totalamount2")) );
		if (cur.getColumnIndex("tb_totalprice")!=-1) cv.put("tb_totalprice",cur.getDouble(cur.getColumnIndex("tb_totalprice")) );
		if (cur.getColumnIndex("tb_statdate")!=-1) cv.put("tb_statdate",cur.getString(cur.getColumnIndex("tb_statdate")) );
		if (cur.getColumnIndex("tb_freshtime")!=-1) cv.put("tb_freshtime",cur.getString(cur.getColumnIndex("tb_freshtime")) );
		if (cur.getColumnIndex("tb_addtime")!=-1) cv.put("tb_addtime",cur.getString(cur.getColumnIndex("tb_addtime")) );
		return cv;
	}
	
	
}
