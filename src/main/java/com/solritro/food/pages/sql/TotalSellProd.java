/*
 * Reads and writes rows of the DT_TotalSellProd SQLite table, whose rows carry a product serial, a
 * statistics date, totals and the merchant and store ids used to scope every query. It uses the
 * same ts_ column prefix as TotalSale but a separate table, and it has no money sum query. Each
 * database method first calls UserAuth.validLogin(); query then turns its cursor into a list
 * through cursorToList and getContentValues and closes it.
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
 * All members are static and take the SQLiteDatabase from the caller, so no state lives here
 * besides the table name.
 */
public class TotalSellProd
{
	// THE REAL TABLE NAME
	static final String	_TABLE	= "DT_TotalSellProd";

	public static String getTableName()
	{
		return TotalSellProd._TABLE;
	}

	/**
	 * 「查詢」泛用方法
	 * @param 連接
	 * @param 開始
	 * @param 結束
	 */
	public static List<ContentValues> query(
		SQLiteDatabase db,
		String StaDate,
		String EndDate )
	{
		if( !UserAuth.validLogin() )
		{ // 驗證登錄失敗
			return new ArrayList<ContentValues>();
		}
		Bundle login = UserAuth.getLoginInfo();
		// Start inclusive, end exclusive; results come back newest date first through the orderby
		// below.
		String selection = "ts_merchantid = ? AND ts_storeid = ? AND ts_statdate >= ? AND ts_statdate < ?";
		String[] selectionArgs = {
			login.getInt( "merchantid" ) + "",
			login.getInt( "storeid" ) + "",
			StaDate,
			EndDate
		};
		String orderby = "ts_statdate DESC";
		Cursor cursor = db.query( TotalSellProd._TABLE, null, selection, selectionArgs, null, null, orderby );
		List<ContentValues> data = TotalSellProd.cursorToList( cursor );
		cursor.close();
		return data;
	}

	/** 「Cursor」转「List」中间件
	 * @param 指针
	 * @return 数组
	 */
	public static List<ContentValues> cursorToList( Cursor cursor )
	{
		List<ContentValues> data = new ArrayList<ContentValues>();
		if( cursor != null )
		{
			// Each pass hands getContentValues the row just reached, so the list keeps the
			// cursor's order.
			while( cursor.moveToNext() )
			{
				data.add( TotalSellProd.getContentValues( cursor ) );
			}
			return data;
		}
		return data;
	}

	/**
	 * 「保存」泛用方法
	 * @param 連接
	 * @param 儲存組合
	 */
	public static Boolean insert( SQLiteDatabase db, ContentValues cv )
	{
		if( !UserAuth.validLogin() )
		{ // 驗證登錄失敗
			return false;
		}
		if( cv != null && cv.size() > 0 )
		{
			// Success means SQLiteDatabase.insert did not return -1; a null or empty cv never
			// reaches the database.
			return db.insert( TotalSellProd._TABLE, null, cv ) != -1;
		}
		return false;
	}

	/** 獲取總數
	 * @param 連接
	 */
	public static int QueryAllNumber( SQLiteDatabase db )
	{
		if( !UserAuth.validLogin() )
		{ // 驗證登錄失敗
			return -1;
		}
		Bundle login = UserAuth.getLoginInfo();
		String selection = "ts_merchantid = ? and ts_storeid = ? ";
		String[] selectionArgs = {
			login.getInt( "merchantid" ) + "",
			login.getInt( "storeid" ) + ""
		};
		// Adds up ts_totalamount over every product and every date for this merchant and store.
		String[] columns = new String[] { "SUM(ts_totalamount) as ts_sum" };
		Cursor cursor = db.query( TotalSellProd._TABLE, columns, selection, selectionArgs, null, null, null );
		int sum = 0;
		if( cursor.getCount() > 0 )
		{
			cursor.moveToNext();
			if( cursor.getColumnIndex( "ts_sum" ) != -1 )
			{
				sum = cursor.getInt( cursor.getColumnIndex( "ts_sum" ) );
			}
		}
		cursor.close();
		return sum;
	}

	/** 通过 時間statdate 查找是否存在
	 * @param db 连接
	 * @param statdate 日期
	 * @return 数量
	 */
	public static int queryCountByStatdate( SQLiteDatabase db, String statdate )
	{
		if( !UserAuth.validLogin() )
		{ // 驗證登錄失敗
			return -1;
		}
		Bundle login = UserAuth.getLoginInfo();
		// No product column is in the filter, so the count covers every product row stored for
		// that date.
		String selection = "ts_merchantid = ? and ts_storeid = ? AND ts_statdate = ?";
		String[] selectionArgs = {
			login.getInt( "merchantid" ) + "",
			login.getInt( "storeid" ) + "",
			statdate + ""
		};
		String[] columns = new String[] { "count(*) as count" };
		Cursor cursor = db.query( TotalSellProd._TABLE, columns, selection, selectionArgs, null, null, null );
		int count = 0;
		if( cursor.getCount() > 0 )
		{
			cursor.moveToNext();
			if( cursor.getColumnIndex( "count" ) != -1 )
			{
				count = cursor.getInt( cursor.getColumnIndex( "count" ) );
			}
		}
		cursor.close();
		return count;
	}

	/** 通过 時間statdate 更新
	 * @param db 
	 * @param cv
	 * @param statdate
	 */
	public static Boolean updateByStatdate(
		SQLiteDatabase db,
		ContentValues cv,
		String statdate )
	{
		if( !UserAuth.validLogin() )
		{ // 驗證登錄失敗
			return false;
		}
		Bundle login = UserAuth.getLoginInfo();
		// Without a product filter, cv is written to all product rows for the date, so a column
		// such as ts_prodsn placed in cv would be set on each of them.
		String whereClause = "ts_merchantid = ? AND ts_storeid = ? AND ts_statdate = ?";
		String[] whereArgs = {
			login.getInt( "merchantid" ) + "",
			login.getInt( "storeid" ) + "",
			statdate + ""
		};
		return db.update( TotalSellProd._TABLE, cv, whereClause, whereArgs ) > 0 ? true : false;
	}

	/**
	 * 「刪除」泛用方法
	 * @param 連接
	 */
	public static Boolean delete( SQLiteDatabase db )
	{
		if( !UserAuth.validLogin() )
		{ // 驗證登錄失敗
			return false;
		}
		// Empties the whole table for every merchant and store; true only if some row was removed.
		return db.delete( TotalSellProd._TABLE, null, null ) > 0 ? true : false;
	}

	/**
	 * 「Cursor」转「ContentValues」
	 * @param cursor 
	 * @return 数组
	 */
	public static ContentValues getContentValues( Cursor cursor )
	{
		// Copies the ts_ columns present in the projection; ts_prodsn is read as a string and
		// ts_totalamount as a double, while ids and ts_valid are ints.
		ContentValues sale = new ContentValues();
		if( cursor.getColumnIndex( "ts_id" ) != -1 )
		{
			sale.put( "ts_id", cursor.getInt( cursor.getColumnIndex( "ts_id" ) ) );
		}
		if( cursor.getColumnIndex( "ts_merchantid" ) != -1 )
		{ // 商家ID
			sale.put( "ts_merchantid", cursor.getInt( cursor.getColumnIndex( "ts_merchantid" ) ) );
		}
		if( cursor.getColumnIndex( "ts_storeid" ) != -1 )
		{ // 店铺ID
			sale.put( "ts_storeid", cursor.getInt( cursor.getColumnIndex( "ts_storeid" ) ) );
		}
		if( cursor.getColumnIndex( "ts_prodsn" ) != -1 )
		{ // 產品SN
			sale.put( "ts_prodsn", cursor.getString( cursor.getColumnIndex( "ts_prodsn" ) ) );
		}
		if( cursor.getColumnIndex( "ts_valid" ) != -1 )
		{ // 是否有效
			sale.put( "ts_valid", cursor.getInt( cursor.getColumnIndex( "ts_valid" ) ) );
		}
		if( cursor.getColumnIndex( "ts_totalamount" ) != -1 )
		{ // 总数量-销售
			sale.put( "ts_totalamount", cursor.getDouble( cursor.getColumnIndex( "ts_totalamount" ) ) );
		}
		if( cursor.getColumnIndex( "ts_totalprice" ) != -1 )
		{ // 总金额-销售
			sale.put( "ts_totalprice", cursor.getDouble( cursor.getColumnIndex( "ts_totalprice" ) ) );
		}
		if( cursor.getColumnIndex( "ts_statdate" ) != -1 )
		{ // 統計日期
			sale.put( "ts_statdate", cursor.getString( cursor.getColumnIndex( "ts_statdate" ) ) );
		}
		if( cursor.getColumnIndex( "ts_freshtime" ) != -1 )
		{ // 更新時間
			sale.put( "ts_freshtime", cursor.getString( cursor.getColumnIndex( "ts_freshtime" ) ) );
		}
		if( cursor.getColumnIndex( "ts_addtime" ) != -1 )
		{ // 添加時間
			sale.put( "ts_addtime", cursor.getString( cursor.getColumnIndex( "ts_addtime" ) ) );
		}
		return sale;
	}

}
