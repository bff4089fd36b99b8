/*
 * Stores and reads rows of the DT_TotalGroupon table for the logged-in user's store. Every method
 * returns early when UserAuth.validLogin() fails. The query, count and update methods filter on
 * tg_merchantid and tg_storeid from UserAuth.getLoginInfo(). Rows pass from query through
 * cursorToList into getContentValues.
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

public class TotalGroupon {
	static final String _TABLE = "DT_TotalGroupon";
	
	public static String getTableName() {
		return _TABLE;
	}
	
	/**
	 * Returns false for no login or for a null or empty cv, and otherwise true when
	 * SQLiteDatabase.insert does not return -1.
	 */
	public static Boolean insert(SQLiteDatabase db,ContentValues cv) {
		if (!UserAuth.validLogin())
			return false;
		if (cv == null || cv.size() <= 0)
			return false;
		return (db.insert(_TABLE, null, cv) != -1);
	}
	
	/**
	 * No WHERE clause is passed, so every row in the table is removed whatever its store. It
	 * returns true only when at least one row went.
	 */
	public static Boolean delete(SQLiteDatabase db) {
		if (!UserAuth.validLogin())
			return false;
		int r = db.delete(_TABLE, null, null);
		return (r>0) ? true : false;
	}
	
	/**
	 * Selects the store's rows from StaDate inclusive to EndDate exclusive, newest tg_statdate
	 * first. It gives an empty list, not null, without a login.
	 */
	public static List<ContentValues> query(SQLiteDatabase db,String StaDate,String EndDate) {
		List<ContentValues> list = null;
		if (!UserAuth.validLogin()) {
			list = new ArrayList<ContentValues>();
		} else { 
			Bundle user = UserAuth.getLoginInfo();
			String where = "tg_merchantid = ? AND tg_storeid = ? AND tg_statdate >= ? AND tg_statdate < ?";
			String[] whereArgs = new String[] { ""+user.getInt("merchantid"), ""+user.getInt("storeid"), StaDate,EndDate };
			String orderBy = "tg_statdate DESC";
			Cursor cur = db.query(_TABLE, null, where, whereArgs, null, null, orderBy);
			list = cursorToList(cur);
			cur.close();
		}
		return list;
	}
	
	/**
	 * Counts the store's rows whose tg_statdate equals statdate. The result is -1 without a login,
	 * and 0 means there is no row for that date.
	 */
	public static int queryCountByStatdate(SQLiteDatabase db, String statdate) {
		if (!UserAuth.validLogin()) {
			return -1;
		} else {
			Bundle user = UserAuth.getLoginInfo();
			String where = "tg_merchantid = ? and tg_storeid = ? AND tg_statdate = ?";
			String[] whereArgs = new String[] { ""+user.getInt("merchantid"), ""+user.getInt("storeid"), ""+statdate };
			return (int) DatabaseUtils.queryNumEntries(db, _TABLE, where, whereArgs);
		}
	}
	
	/**
	 * Applies cv to the store's rows on statdate. It returns true only if at least one row
	 * changed.
	 */
	public static Boolean updateByStatdate(SQLiteDatabase db,ContentValues cv,String statdate) {
		if (!UserAuth.validLogin())
			return false;
		Bundle user = UserAuth.getLoginInfo();
		String where = "tg_merchantid = ? AND tg_storeid = ?  AND tg_statdate = ?";
		String[] whereArgs = new String[] { "" + user.getInt("merchantid"), "" + user.getInt("storeid"), ""+statdate };
		int r = db.update(_TABLE, cv, where, whereArgs);
		return (r>0) ? true : false;
	}
	
	/**
	 * Moves forward through the cursor from its current position and maps each row; a null cursor
	 * yields an empty list.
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
	 * Copies only the columns present in the cursor: ids and tg_valid as ints, tg_totalamount2 and
	 * tg_totalprice as doubles, and the date and time columns as strings.
	 */
	public static ContentValues getContentValues(Cursor cur) {
		ContentValues cv = new ContentValues();
		if (cur.getColumnIndex("tg_id")!=-1) cv.put("tg_id",cur.getInt(cur.getColumnIndex("tg_id")) );
		if (cur.getColumnIndex("tg_merchantid")!=-1) cv.put("tg_merchantid",cur.getInt(cur.getColumnIndex("tg_merchantid")) );
		if (cur.getColumnIndex("tg_storeid")!=-1) cv.put("tg_storeid",cur.getInt(cur.getColumnIndex("tg_storeid")) );
		if (cur.getColumnIndex("tg_valid")!=-1) cv.put("tg_valid",cur.getInt(cur.getColumnIndex("tg_valid")) );
		if (cur.getColumnIndex("tg_totalamount2")!=-1) cv.put("tg_totalamount2",cur.getDouble(cur.getColumnIndex("tg_totalamount2")) );
		if (cur.getColumnIndex("tg_totalprice")!=-1) cv.put("tg_totalprice",cur.getDouble(cur.getColumnIndex("tg_totalprice")) );
		if (cur.getColumnIndex("tg_statdate")!=-1) cv.put("tg_statdate",cur.getString(cur.getColumnIndex("tg_statdate")) );
		if (cur.getColumnIndex("tg_freshtime")!=-1) cv.put("tg_freshtime",cur.getString(cur.getColumnIndex("tg_freshtime")) );
		if (cur.getColumnIndex("tg_addtime")!=-1) cv.put("tg_addtime",cur.getString(cur.getColumnIndex("tg_addtime")) );
		return cv;
	}
	
}
