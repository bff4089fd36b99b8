/*
 * Stores and reads rows of the DT_TotalExchange table for the logged-in user's store. Each method
 * returns early when UserAuth.validLogin() fails. Otherwise, apart from insert and delete, it
 * filters on te_merchantid and te_storeid taken from UserAuth.getLoginInfo(). Row lists pass from
 * query through cursorToList into getContentValues, which builds one ContentValues per row. The
 * totals and the per-date count come back as single numbers.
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

public class TotalExchange {
	static final String _TABLE = "DT_TotalExchange";
	
	public static String getTableName() {
		return _TABLE;
	}

	/**
	 * Rejects a missing login and a null or empty cv with false. Otherwise success means
	 * SQLiteDatabase.insert did not return -1.
	 */
	public static Boolean insert(SQLiteDatabase db,ContentValues cv) {
		if (!UserAuth.validLogin())
			return false;
		if (cv == null || cv.size() <= 0)
			return false;
		return (db.insert(_TABLE, null, cv) != -1);
	}
	
	/**
	 * Deletes with a null WHERE clause, so the rows of all stores are removed. The result is true
	 * only if at least one row was deleted.
	 */
	public static Boolean delete(SQLiteDatabase db) {
		if (!UserAuth.validLogin())
			return false;
		int r = db.delete(_TABLE, null, null);
		return (r>0) ? true : false;
	}
	
	/**
	 * Returns the store's rows with te_statdate at or after StaDate and strictly before EndDate,
	 * ordered newest first. Without a login the result is an empty list rather than null.
	 */
	public static List<ContentValues> query(SQLiteDatabase db,String StaDate,String EndDate) {
		List<ContentValues> list = null;
		if (!UserAuth.validLogin()) {
			list = new ArrayList<ContentValues>();
		} else {
			Bundle user = UserAuth.getLoginInfo();
			String where = "te_merchantid = ? AND te_storeid = ? AND te_statdate >= ? AND te_statdate < ?";
			String[] whereArgs = new String[] { ""+user.getInt("merchantid"), ""+user.getInt("storeid"), StaDate,EndDate };
			String orderBy = "te_statdate DESC";
			Cursor cur = db.query(_TABLE, null, where, whereArgs, null, null, orderBy);
			list = cursorToList(cur);
			// Closing is safe here because every row has already been copied out into the list.
			cur.close();
		}
		return list;
	}
	
	/**
	 * Returns the sum of te_totalamount for the store, or -1 without a login.
	 */
	public static int QueryAllNumber(SQLiteDatabase db){
		if (!UserAuth.validLogin()) {
			return -1;
		} else {
			Bundle user = UserAuth.getLoginInfo();
			String where = "te_merchantid = ? and te_storeid = ? ";
			String[] whereArgs = new String[] { ""+user.getInt("merchantid"), ""+user.getInt("storeid") };
	        Cursor cursor = db.query(_TABLE, new String[]{"SUM(te_totalamount)"+" as "+"te_sum" }, where, whereArgs, null, null, null);
	        // The finally block closes the cursor even when the value is returned from inside the
	        // try.
	        try {
	        	if (cursor.getCount() > 0) {
	        		cursor.moveToNext();
	        		if (cursor.getColumnIndex("te_sum") != -1) {
	        			return cursor.getInt(cursor.getColumnIndex("te_sum"));
	        		}
	        	}
	        } finally {
	        	cursor.close();
	        }
			
			// Reached only when the cursor had no rows or lacked the te_sum column.
			return 0;
		}
	}
	
	/**
	 * Returns the sum of te_totalprice for the store. A missing login gives 0.00, the same as a
	 * store with no rows.
	 */
	public static double QueryAllMoney(SQLiteDatabase db){
		if (!UserAuth.validLogin()) {
			return 0.00;
		} else {
			Bundle user = UserAuth.getLoginInfo();
			String where = "te_merchantid = ? and te_storeid = ? ";
			String[] whereArgs = new String[] { ""+user.getInt("merchantid"), ""+user.getInt("storeid") };
	        Cursor cursor = db.query(_TABLE, new String[]{"SUM(te_totalprice)"+" as "+"te_money" }, where, whereArgs, null, null, null);
	        try {
	        	// The aggregate always produces one row, and moveToNext moves the cursor onto it
	        	// before it is read.
	        	if (cursor.getCount() > 0) {
	        		cursor.moveToNext();
	        		if (cursor.getColumnIndex("te_money") != -1) {
	        			return cursor.getDouble(cursor.getColumnIndex("te_money"));
	        		}
	        	}
	        } finally {
	        	cursor.close();
	        }
			
			return 0.00;
		}
	}
	
	/**
	 * Counts rows for the store on one exact te_statdate, narrowing
	 * DatabaseUtils.queryNumEntries's long to int. It returns -1 without a login.
	 */
	public static int queryCountByStatdate(SQLiteDatabase db, String statdate) {
		if (!UserAuth.validLogin()) {
			return -1;
		} else {
			Bundle user = UserAuth.getLoginInfo();
			String where = "te_merchantid = ? and te_storeid = ? AND te_statdate = ?";
			String[] whereArgs = new String[] { ""+user.getInt("merchantid"), ""+user.getInt("storeid"), ""+statdate };
			return (int) DatabaseUtils.queryNumEntries(db, _TABLE, where, whereArgs);
		}
	}
	
	/**
	 * Updates the store's rows on statdate with the columns in cv. It reports true only if a row
	 * was changed, so a date with no row gives false.
	 */
	public static Boolean updateByStatdate(SQLiteDatabase db,ContentValues cv,String statdate) {
		if (!UserAuth.validLogin())
			return false;
		Bundle user = UserAuth.getLoginInfo();
		String where = "te_merchantid = ? AND te_storeid = ? AND te_statdate = ?";
		String[] whereArgs = new String[] { "" + user.getInt("merchantid"), "" + user.getInt("storeid"), ""+statdate };
		int r = db.update(_TABLE, cv, where, whereArgs);
		return (r>0) ? true : false;
	}
	
	/**
	 * Reads the cursor from its current position to the end; a null cursor gives an empty list.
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
	 * Each column is copied only when the cursor has it. te_totalamount becomes an int,
	 * te_totalamount2 and te_totalprice become doubles, and the date and time columns become
	 * strings.
	 */
	public static ContentValues getContentValues(Cursor cur) {
		ContentValues cv = new ContentValues();
		if (cur.getColumnIndex("te_id")!=-1) cv.put("te_id",cur.getInt(cur.getColumnIndex("te_id")) );
		if (cur.getColumnIndex("te_merchantid")!=-1) cv.put("te_merchantid",cur.getInt(cur.getColumnIndex("te_merchantid")) );
		if (cur.getColumnIndex("te_storeid")!=-1) cv.put("te_storeid",cur.getInt(cur.getColumnIndex("te_storeid")) );
		if (cur.getColumnIndex("te_amounttype")!=-1) cv.put("te_amounttype",cur.getInt(cur.getColumnIndex("te_amounttype")) );
		if (cur.getColumnIndex("te_valid")!=-1) cv.put("te_valid",cur.getInt(cur.getColumnIndex("te_valid")) );
		if (cur.getColumnIndex("te_totalamount")!=-1) cv.put("te_totalamount",cur.getInt(cur.getColumnIndex("te_totalamount")) );
		if (cur.getColumnIndex("te_totalamount2")!=-1) cv.put("te_totalamount2",cur.getDouble(cur.getColumnIndex("te_totalamount2")) );
		if (cur.getColumnIndex("te_totalprice")!=-1) cv.put("te_totalprice",cur.getDouble(cur.getColumnIndex("te_totalprice")) );
		if (cur.getColumnIndex("te_statdate")!=-1) cv.put("te_statdate",cur.getString(cur.getColumnIndex("te_statdate")) );
		if (cur.getColumnIndex("te_freshtime")!=-1) cv.put("te_freshtime",cur.getString(cur.getColumnIndex("te_freshtime")) );
		if (cur.getColumnIndex("te_addtime")!=-1) cv.put("te_addtime",cur.getString(cur.getColumnIndex("te_addtime")) );
		return cv;
	}
	
	
	
}
