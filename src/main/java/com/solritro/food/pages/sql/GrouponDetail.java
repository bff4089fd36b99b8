/*
 * Stores, reads, counts, updates and clears group-buy sales detail rows in the DT_GrouponDetail
 * table. insert, delete, query, the count and the update each check UserAuth.validLogin() first.
 * query, the count and the update then read merchantid and storeid from the login Bundle and
 * combine them with a gd_statdate value; insert and delete are not scoped this way. Reads go
 * through cursorToList and getContentValues, and the cursor is closed before returning.
 */
package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.solritro.food.inc.UserAuth;

import java.util.ArrayList;
import java.util.List;

/**
 * 团购销售详情信息表
 * 
 */
public class GrouponDetail
{
	static final String _TABLE = "DT_GrouponDetail";

	//Get Table Name
	public static String getTableName()
	{
		return _TABLE;
	}
		
	/**
	 * 新增记录
	 * 
	 * @param db
	 * @param values
	 * @return
	 */
	public static Boolean insert(SQLiteDatabase db, ContentValues values) 
	{
		if (!UserAuth.validLogin()) {
			return false;
		}
		
		// Null or empty values are rejected. Otherwise true means the insert did not return -1,
		// SQLiteDatabase's failure value.
		if (values != null && values.size() > 0)
		{
			return db.insert(_TABLE, null, values) != -1;
		} 
		else 
		{
			return false;
		}
	}
		
	/**
	 * 清空团购销售详情数据
	 */
	public static Boolean delete(SQLiteDatabase db)
	{
		if (!UserAuth.validLogin()) 
		{
			return false;
		}
		
		// Removes the rows of every merchant and store, not only the current one, and returns true
		// only when at least one row was deleted.
		int delLines = db.delete(_TABLE, null, null);
		return (delLines > 0 ? true : false);
	}
	
	/**
	 * 查询当前店铺指定统计日期的团购销售详情
	 * 
	 * @param db
	 * @param Date
	 * @return
	 */
	public static List<ContentValues> query(SQLiteDatabase db, String Date)
	{
		List<ContentValues> list = null;
		if (!UserAuth.validLogin())
		{
			return new ArrayList<ContentValues>();
		}
			
		
		Bundle args = UserAuth.getLoginInfo();
		String where = "gd_merchantid = ? AND gd_storeid = ? AND gd_statdate = ?";
		// Date is bound as given. The two statdate methods below prefix it with "", so for them a
		// null statdate becomes the text "null".
		String[] whereArgs = new String[] { "" + args.getInt("merchantid"), "" + args.getInt("storeid"), Date };
		String orderby = "gd_statdate DESC";
		Cursor cursor = db.query(_TABLE, null, where, whereArgs, null, null, orderby);
		list = cursorToList(cursor);
		cursor.close();
		return list;
	}
		
	/**
	 * 根据 gd_statdate 查询 GrouponDetail 记录数
	 */
	public static int queryCountByStatdate(SQLiteDatabase db, String statdate)
	{
		// -1 signals that there is no valid login, which is distinct from 0, meaning the query ran
		// and matched no rows.
		int count = -1 ; 
		if (!UserAuth.validLogin())
		{ 
			return count;
		}
		
		Bundle args = UserAuth.getLoginInfo();
		String where = "gd_merchantid = ? and gd_storeid = ? AND gd_statdate = ?";
		String[] whereArgs = new String[] { "" + args.getInt("merchantid"), 
				 							"" + args.getInt("storeid"), 
				 							"" + statdate};
		 
		// count(*) is aliased so its value can be found by column name. SQLite returns one row
		// even when nothing matches, for example 0 for an unused date.
		String[] columns = { "count(*) as count" };
		Cursor cursor = db.query(_TABLE, columns, where, whereArgs, null, null, null);
		count = 0;
		if(cursor.getCount() > 0 )
		{
			cursor.moveToNext();
			if(cursor.getColumnIndex("count") != -1)
				count = cursor.getInt(cursor.getColumnIndex("count"));
		}
		cursor.close();
		return count;
	}
		
	/**
	 * 通过 gd_statdate 更新 DT_GrouponDetail 表数据
	 */
	public static Boolean updateByStatdate(SQLiteDatabase db, ContentValues values, String statdate)
	{
	    boolean updateStatDetail = false;
	    if (!UserAuth.validLogin()) 
	    {
	        return false;
	    }
	    Bundle args = UserAuth.getLoginInfo();
	    
	    String where = "gd_merchantid = ? AND gd_storeid = ?  AND gd_statdate = ?";
	    String [] whereArgs = new String[] 
				{
	    	 		"" + args.getInt("merchantid"),
	    	 		"" + args.getInt("storeid"),
					"" + statdate
				};
	    
	    // The values are written as given, with no column filtering, to every row matching
	    // merchant, store and date. The result is true when at least one row changed, so a date
	    // with no existing row returns false.
	    int update = db.update(_TABLE, values, where, whereArgs);
	    updateStatDetail = (update > 0 ? true : false);
	    return updateStatDetail;
	}
	    
	/**
	 * 将查询到的结果集转换为List
	 * 
	 * @param cursor
	 * @return
	 */
	public static List<ContentValues> cursorToList(Cursor cursor)
	{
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
	 * 将从游标中获得的字段转换为一个ContentValues
	 * 
	 * @param cursor
	 * @return
	 */
	public static ContentValues getContentValues(Cursor cursor)
	{
		ContentValues cv = new ContentValues();
		// Only columns present in the cursor are copied; the two amounts are read as doubles and
		// gd_orderfrom as a string.
		if( cursor.getColumnIndex("gd_id") != -1 )
			cv.put("gd_id", cursor.getInt(cursor.getColumnIndex("gd_id")));
		if( cursor.getColumnIndex("gd_merchantid") != -1 )
			cv.put("gd_merchantid", cursor.getInt(cursor.getColumnIndex("gd_merchantid")));
		if( cursor.getColumnIndex("gd_storeid") != -1 )
			cv.put("gd_storeid", cursor.getInt(cursor.getColumnIndex("gd_storeid")));
		if( cursor.getColumnIndex("gd_valid") != -1 )
			cv.put("gd_valid",  cursor.getInt(cursor.getColumnIndex("gd_valid")));
		if( cursor.getColumnIndex("gd_totalamount2") != -1 )
			cv.put("gd_totalamount2", cursor.getDouble(cursor.getColumnIndex("gd_totalamount2")));
		if( cursor.getColumnIndex("gd_totalprice") != -1 )
			cv.put("gd_totalprice", cursor.getDouble(cursor.getColumnIndex("gd_totalprice")));
		if( cursor.getColumnIndex("gd_statdate") != -1 )
			cv.put("gd_statdate", cursor.getString(cursor.getColumnIndex("gd_statdate")));
		if( cursor.getColumnIndex("gd_freshtime") != -1 )
			cv.put("gd_freshtime", cursor.getString(cursor.getColumnIndex("gd_freshtime")));
		if( cursor.getColumnIndex("gd_addtime") != -1 )
			cv.put("gd_addtime", cursor.getString(cursor.getColumnIndex("gd_addtime")));	
		if( cursor.getColumnIndex("gd_orderfrom") != -1 )
			cv.put("gd_orderfrom", cursor.getString(cursor.getColumnIndex("gd_orderfrom")));
		return cv;
	}
}
