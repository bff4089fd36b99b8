/*
 * Keeps totals in DT_TotalAdvanceSale, with rows keyed by merchant, store and statdate.
 * updateByStatdate rewrites the rows for one statdate of the current merchant and store, while
 * insert adds a row exactly as given. query lists rows in a date range, and QueryAllNumber and
 * QueryAllMoney sum ta_totalamount and ta_totalprice across all dates. Filters take merchantid and
 * storeid from UserAuth.getLoginInfo(), and each method that touches the database returns false,
 * -1, 0.0 or an empty list when UserAuth.validLogin() fails.
 */
package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.solritro.food.inc.UserAuth;

import java.util.ArrayList;
import java.util.List;

public class TotalAdvanceSale {
	static final String _TABLE = "DT_TotalAdvanceSale";
	
	public static String getTableName() {
		return _TABLE;
	}
	
	/**
	 * Merchant and store are not filled in from the login here, unlike the where clauses of the
	 * other methods; returns false when logged out or when db.insert reports -1.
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
	 * Clears the whole table with no merchant or store filter; false means either logged out or
	 * the table was already empty.
	 */
	public static Boolean delete(SQLiteDatabase db){
		if(!UserAuth.validLogin()){ //未登陆
			return false;
		}
		int num = db.delete(_TABLE, null , null );
		return (num>0)?true:false;
	}
	
	/**
	 * StaDate is inclusive and EndDate exclusive, so two calls whose ranges share a bound never
	 * both return the same statdate; rows come newest statdate first. This class's cursorToList
	 * leaves the cursor open, so the close below is needed.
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
	 * Returns -1 when not logged in, otherwise the number of rows for statdate. Callers can use 0
	 * to choose insert over updateByStatdate.
	 */
	public static int queryCountByStatdate(SQLiteDatabase db,String statdate){
		int i = -1;
		if(!UserAuth.validLogin()){ //未登陆
			return i;
		}
		Bundle loginInfo = UserAuth.getLoginInfo();
		String selection = "ta_merchantid = ? and ta_storeid = ? AND ta_statdate = ?";
		String[] selectionArgs = { loginInfo.getInt("merchantid")+"", loginInfo.getInt("storeid")+"" , statdate+"" };
		// count(*) is an aggregate, so the cursor holds one row even when nothing matches, and
		// that row's count of 0 is what an unknown statdate returns.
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
	 * Sums ta_totalamount over every statdate of the current merchant and store and reads the sum
	 * as an int; for example rows of 3 and 5 give 8. -1 marks a logged-out call.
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
	 * Same aggregate over ta_totalprice read as a double, but a logged-out call returns 0.0 here,
	 * so callers cannot tell it apart from a sum of zero.
	 */
	public static double QueryAllMoney(SQLiteDatabase db){
		double i = 0.0;
		if(!UserAuth.validLogin()){ //未登陆
			return i;
		}
		Bundle loginInfo = UserAuth.getLoginInfo();
		String selection = "ta_merchantid = ? and ta_storeid = ? ";
		String[] selectionArgs = { loginInfo.getInt("merchantid")+"", loginInfo.getInt("storeid")+"" };
		final Cursor cursor = db.query(_TABLE,new String[]{"SUM(ta_totalprice) as ta_money"}, selection, selectionArgs, null, null, null);
		if (cursor.getCount()>0){
			cursor.moveToNext();
			if(cursor.getColumnIndex("ta_money") != -1) {
				i = cursor.getDouble(cursor.getColumnIndex("ta_money"));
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
	 * Only rows matching the current merchant, store and statdate are rewritten, and true means at
	 * least one was; statdate+"" turns a null argument into the text "null" rather than a SQL
	 * NULL.
	 */
	public static Boolean updateByStatdate(SQLiteDatabase db, ContentValues values , String statdate){
		Boolean is = false;
		if(!UserAuth.validLogin()){ //未登陆
			return false;
		}
		Bundle loginInfo = UserAuth.getLoginInfo();
		String whereClause = "ta_merchantid = ? AND ta_storeid = ? AND ta_statdate = ?";
		String[] whereArgs = {loginInfo.getInt("merchantid")+"" , loginInfo.getInt("storeid") + "" , statdate+""};
		int i = 0;
		i = db.update(_TABLE, values, whereClause, whereArgs);
		is = (i <= 0) ? false : true;
		return is;
	}
	
	/**
	 * Unlike TableConfig's version this neither catches exceptions nor closes the cursor, so the
	 * caller stays responsible for closing it.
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
	 * Reads ta_totalamount as int but ta_totalamount2 and ta_totalprice as double; columns absent
	 * from the projection are skipped, so the result may lack any of these keys.
	 */
	public static ContentValues getContentValues(Cursor cursor) {
		ContentValues cv = new ContentValues();
        if(cursor.getColumnIndex("ta_id") != -1) cv.put("ta_id", cursor.getInt(cursor.getColumnIndex("ta_id")));
        if(cursor.getColumnIndex("ta_merchantid") != -1) cv.put("ta_merchantid", cursor.getInt(cursor.getColumnIndex("ta_merchantid")));
        if(cursor.getColumnIndex("ta_storeid") != -1) cv.put("ta_storeid", cursor.getInt(cursor.getColumnIndex("ta_storeid")));
        if(cursor.getColumnIndex("ta_amounttype") != -1) cv.put("ta_amounttype", cursor.getInt(cursor.getColumnIndex("ta_amounttype")));
        if(cursor.getColumnIndex("ta_valid") != -1) cv.put("ta_valid", cursor.getInt(cursor.getColumnIndex("ta_valid")));
        if(cursor.getColumnIndex("ta_totalamount") != -1) cv.put("ta_totalamount", cursor.getInt(cursor.getColumnIndex("ta_totalamount")));
        if(cursor.getColumnIndex("ta_totalamount2") != -1) cv.put("ta_totalamount2", cursor.getDouble(cursor.getColumnIndex("ta_totalamount2")));
        if(cursor.getColumnIndex("ta_totalprice") != -1) cv.put("ta_totalprice", cursor.getDouble(cursor.getColumnIndex("ta_totalprice")));
        if(cursor.getColumnIndex("ta_statdate") != -1) cv.put("ta_statdate", cursor.getString(cursor.getColumnIndex("ta_statdate")));
        if(cursor.getColumnIndex("ta_freshtime") != -1) cv.put("ta_freshtime", cursor.getString(cursor.getColumnIndex("ta_freshtime")));
        if(cursor.getColumnIndex("ta_addtime") != -1) cv.put("ta_addtime", cursor.getString(cursor.getColumnIndex("ta_addtime")));
		return cv;
	}
}
