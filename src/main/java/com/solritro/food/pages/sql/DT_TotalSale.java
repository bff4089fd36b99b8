/*
 * Reads accumulated sales rows from the DT_TotalSale table for the logged-in merchant and store.
 * query builds a where clause from the login Bundle and runs it. It then hands the cursor to
 * cursorToList, which converts each row through getContentValues before the cursor is closed.
 */
package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.solritro.food.inc.UserAuth;

import java.util.ArrayList;
import java.util.List;

public class DT_TotalSale
{
	static final String _TABLE = "DT_TotalSale";
	
	public static String getTableName()
	{
		return _TABLE;
	}
	
	/**
	 * 将查询到的结果集转换为List
	 * @param cursor
	 * @return
	 */
	public static List<ContentValues> cursorToList(Cursor cursor) 
	{
		// Returns an empty list for a null cursor; otherwise it reads forward from the current
		// position, one ContentValues per row.
		List<ContentValues> contentValuesList = new ArrayList<ContentValues>();
		if( cursor != null )
		{
			while (cursor.moveToNext())
			{
				contentValuesList.add(getContentValues(cursor));
			}
			
		} else {
			return contentValuesList;
		}
		return contentValuesList;
	}
	
	/**
	 * 查询当前店铺的累计销售数据（日期参数未使用）
	 * @param db
	 * @param StaDate
	 * @param EndDate
	 * @return
	 */
	public static List<ContentValues> query(SQLiteDatabase db, String StaDate, String EndDate) 
	{
		List<ContentValues> list = null;
		// Without a valid login the query is skipped, and an empty list is returned instead of
		// null.
		if (!UserAuth.validLogin())
			return new ArrayList<ContentValues>();
				
		Bundle args = UserAuth.getLoginInfo();
		String where = "ts_merchantid = ? AND ts_storeid = ? ";
		// Both ids come from the login Bundle as ints and are bound as strings in placeholder
		// order, merchant first and store second; a missing key gives 0.
		String[] whereArgs = new String[] { "" + args.getInt("merchantid"), "" + args.getInt("storeid") };
		Cursor cursor = db.query(_TABLE, null, where, whereArgs, null, null, null);
		list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	
	/**
	 * 将从游标中获得的字段转换为一个ContentValues
	 * @param cursor
	 * @return
	 */
	public static ContentValues getContentValues(Cursor cursor)
	{
		ContentValues cv = new ContentValues();
		// Copies only columns present in the cursor, so the map's keys follow the query
		// projection. ts_totalamount is read as an int, while ts_totalamount2 and ts_totalprice
		// are read as doubles.
		if( cursor.getColumnIndex("ts_id") != -1 )
			cv.put("ts_id", cursor.getInt(cursor.getColumnIndex("ts_id")));
		if( cursor.getColumnIndex("ts_merchantid") != -1 )
			cv.put("ts_merchantid", cursor.getInt(cursor.getColumnIndex("ts_merchantid")));
		if( cursor.getColumnIndex("ts_storeid") != -1 )
			cv.put("ts_storeid", cursor.getInt(cursor.getColumnIndex("ts_storeid")));
		if( cursor.getColumnIndex("ts_amounttype") != -1 )
			cv.put("ts_amounttype", cursor.getInt(cursor.getColumnIndex("ts_amounttype")));
		if( cursor.getColumnIndex("ts_valid") != -1 )
			cv.put("ts_valid",  cursor.getInt(cursor.getColumnIndex("ts_valid")));
		if( cursor.getColumnIndex("ts_totalamount") != -1 )
			cv.put("ts_totalamount", cursor.getInt(cursor.getColumnIndex("ts_totalamount")));
		if( cursor.getColumnIndex("ts_totalamount2") != -1 )
			cv.put("ts_totalamount2", cursor.getDouble(cursor.getColumnIndex("ts_totalamount2")));
		if( cursor.getColumnIndex("ts_totalprice") != -1 )
			cv.put("ts_totalprice", cursor.getDouble(cursor.getColumnIndex("ts_totalprice")));
		if( cursor.getColumnIndex("ts_statdate") != -1 )
			cv.put("ts_statdate", cursor.getString(cursor.getColumnIndex("ts_statdate")));
		if( cursor.getColumnIndex("ts_freshtime") != -1 )
			cv.put("ts_freshtime", cursor.getString(cursor.getColumnIndex("ts_freshtime")));
		if( cursor.getColumnIndex("ts_addtime") != -1 )
			cv.put("ts_addtime", cursor.getString(cursor.getColumnIndex("ts_addtime")));
		return cv;
	}
}
