/*
 * Holds per-statdate totals in DT_TotalAllot for the logged-in merchant and store, split by an
 * integer ta_io so one statdate can hold a separate row for each io value.
 * queryCountByIoAndStatdate tells whether a row exists for one io and statdate, letting callers
 * choose between insert and updateByIoAndStatdate. query lists rows in a date range and
 * QueryAllNumber sums ta_totalamount across them. Filters take merchantid and storeid from
 * UserAuth.getLoginInfo(), and each method that touches the database returns false, -1 or an empty
 * list when UserAuth.validLogin() fails.
 */
package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.solritro.food.inc.UserAuth;

import java.util.ArrayList;
import java.util.List;

public class TotalAllot {
	static final String _TABLE = "DT_TotalAllot";
	
	public static String getTableName() {
		return _TABLE;
	}
	
	/**
	 * Stores values unchanged: ta_io, ta_merchantid and ta_storeid come only from the caller, and
	 * a -1 from db.insert becomes false.
	 */
	public static Boolean insert(SQLiteDatabase db, ContentValues values){
		if(!UserAuth.validLogin()){ //未登陆
			return false;
		}
		Boolean is = false;
		if (values.size() > 0) {
			if (values != null) {
				long i = 0l;
				i = db.insert(_TABLE, null, values);
				is = (i != -1) ? true : false;
			}
		}
		return is;
	}
	
	/**
	 * Empties the table for every merchant, store and io value; false means logged out or nothing
	 * to delete.
	 */
	public static Boolean delete(SQLiteDatabase db){
		if(!UserAuth.validLogin()){ //未登陆
			return false;
		}
		int num = db.delete(_TABLE, null , null );
		return (num>0)?true:false;
	}
	
	/**
	 * Rows for all io values come back mixed together, ordered by statdate descending; the start
	 * bound is inclusive and the end bound exclusive.
	 */
	public static List<ContentValues> query(SQLiteDatabase db,String StaDate ,String EndDate) {

		List<ContentValues> list = new ArrayList<ContentValues>();
		if(!UserAuth.validLogin()){ //未登陆
			return list;
		}
		Bundle loginInfo = UserAuth.getLoginInfo();
		String selection = "ta_merchantid = ? AND ta_storeid = ? AND ta_statdate >= ? AND ta_statdate < ?";
		String[] selectionArgs = {loginInfo.getInt("merchantid")+"" , loginInfo.getInt("storeid") + "" , StaDate ,EndDate};
		String orderby = "ta_statdate DESC";
		final Cursor cursor = db.query(_TABLE, null, selection, selectionArgs, null, null, orderby);
		list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	
	/**
	 * Counts rows for one io and statdate, so io 1 and io 2 on the same statdate are counted
	 * apart: a count of 0 for io 2 still allows an insert when io 1 already has a row. -1 is kept
	 * for a logged-out call, and the single aggregate row gives 0 when nothing matches.
	 */
	public static int queryCountByIoAndStatdate(SQLiteDatabase db,int io ,String statdate){
		int i = -1;
		if(!UserAuth.validLogin()){ //未登陆
			return i;
		}
		Bundle loginInfo = UserAuth.getLoginInfo();
		String selection = "ta_merchantid = ? and ta_storeid = ? AND ta_io = ? AND ta_statdate = ?";
		String[] selectionArgs = { loginInfo.getInt("merchantid")+"", loginInfo.getInt("storeid")+"" , io + "" , statdate+"" };
		final Cursor cursor = db.query(_TABLE,new String[]{"count(*) as count"}, selection, selectionArgs, null, null, null);
		if (cursor.getCount()>0){
			cursor.moveToNext();
			if(cursor.getColumnIndex("count") != -1) {
				i = cursor.getInt(cursor.getColumnIndex("count"));
			}else{
				i = 0;
			}
		}else{
			i = 0;
		}
		cursor.close();
		
		return i;
	}
	
	/**
	 * The where clause includes ta_io, so updating io 1 never touches the io 2 row of the same
	 * statdate; returns true only when at least one row changed.
	 */
	public static Boolean updateByIoAndStatdate(SQLiteDatabase db, ContentValues values ,int io, String statdate){
		Boolean is = false;
		if(!UserAuth.validLogin()){ //未登陆
			return false;
		}
		Bundle loginInfo = UserAuth.getLoginInfo();
		String whereClause = "ta_merchantid = ? AND ta_storeid = ? AND ta_io = ? AND ta_statdate = ?";
		String[] whereArgs = {loginInfo.getInt("merchantid")+"" , loginInfo.getInt("storeid") + "" ,io + "", statdate+""};
		int i = 0;
		i = db.update(_TABLE, values, whereClause, whereArgs);
		is = (i <= 0) ? false : true;
		return is;
	}
	
	/**
	 * Leaves the cursor open; query closes it after this returns.
	 */
	public static List<ContentValues> cursorToList(Cursor cursor){
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				data.add(getContentValues(cursor));
			}
		}
		return data;
	}
	
	/**
	 * Sums ta_totalamount over all io values and statdates together, so io 1 rows totalling 4 and
	 * io 2 rows totalling 6 give 10; -1 marks a logged-out call.
	 */
	public static int QueryAllNumber(SQLiteDatabase db){
		int i = -1;
		if(!UserAuth.validLogin()){ //未登陆
			return i;
		}
		Bundle loginInfo = UserAuth.getLoginInfo();
		String selection = "ta_merchantid = ? and ta_storeid = ? ";
		String[] selectionArgs = { loginInfo.getInt("merchantid")+"", loginInfo.getInt("storeid")+"" };
		final Cursor cursor = db.query(_TABLE,new String[]{"SUM(ta_totalamount) as ta_sum"}, selection, selectionArgs, null, null, null);
		if (cursor.getCount()>0){
			cursor.moveToNext();
			if(cursor.getColumnIndex("ta_sum") != -1) {
				i = cursor.getInt(cursor.getColumnIndex("ta_sum"));
			}else{
				i = 0;
			}
		}else{
			i = 0;
		}
		
		cursor.close();
		return i;
	}

	/**
	 * Adds ta_io to the advance-sale column set; every key is copied only when the projection
	 * includes that column, with ta_totalamount as int and ta_totalamount2 and ta_totalprice as
	 * double.
	 */
	public static ContentValues getContentValues(Cursor cursor) {
		ContentValues cv = new ContentValues();
        if(cursor.getColumnIndex("ta_id") != -1) cv.put("ta_id", cursor.getInt(cursor.getColumnIndex("ta_id")));
        if(cursor.getColumnIndex("ta_merchantid") != -1) cv.put("ta_merchantid", cursor.getInt(cursor.getColumnIndex("ta_merchantid")));
        if(cursor.getColumnIndex("ta_storeid") != -1) cv.put("ta_storeid", cursor.getInt(cursor.getColumnIndex("ta_storeid")));
        if(cursor.getColumnIndex("ta_amounttype") != -1) cv.put("ta_amounttype", cursor.getInt(cursor.getColumnIndex("ta_amounttype")));
        if(cursor.getColumnIndex("ta_valid") != -1) cv.put("ta_valid", cursor.getInt(cursor.getColumnIndex("ta_valid")));
        if(cursor.getColumnIndex("ta_io") != -1) cv.put("ta_io", cursor.getInt(cursor.getColumnIndex("ta_io")));
        if(cursor.getColumnIndex("ta_totalamount") != -1) cv.put("ta_totalamount", cursor.getInt(cursor.getColumnIndex("ta_totalamount")));
        if(cursor.getColumnIndex("ta_totalamount2") != -1) cv.put("ta_totalamount2", cursor.getDouble(cursor.getColumnIndex("ta_totalamount2")));
        if(cursor.getColumnIndex("ta_totalprice") != -1) cv.put("ta_totalprice", cursor.getDouble(cursor.getColumnIndex("ta_totalprice")));
        if(cursor.getColumnIndex("ta_statdate") != -1) cv.put("ta_statdate", cursor.getString(cursor.getColumnIndex("ta_statdate")));
        if(cursor.getColumnIndex("ta_freshtime") != -1) cv.put("ta_freshtime", cursor.getString(cursor.getColumnIndex("ta_freshtime")));
        if(cursor.getColumnIndex("ta_addtime") != -1) cv.put("ta_addtime", cursor.getString(cursor.getColumnIndex("ta_addtime")));
		return cv;
	}
}
