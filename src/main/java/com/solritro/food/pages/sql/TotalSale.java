/*
 * Reads and writes rows of the DT_TotalSale SQLite table, one per statistics date and scoped by
 * the merchant and store ids taken from UserAuth.getLoginInfo(). Every method that touches the
 * database checks UserAuth.validLogin() first and returns a neutral value when it fails. query
 * feeds its cursor to cursorToList, which calls getContentValues for each row and returns the
 * list; the two sum queries and the date count read a single aggregate row instead.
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
 * Only static members, so each call needs an open SQLiteDatabase from the caller and the class
 * keeps no state beyond the table name.
 */
public class TotalSale
{
	// THE REAL TABLE NAME
	static final String	_TABLE	= "DT_TotalSale";

	public static String getTableName()
	{
		return TotalSale._TABLE;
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
		// ts_statdate >= StaDate and < EndDate, so equal start and end values match nothing.
		String selection = "ts_merchantid = ? AND ts_storeid = ? AND ts_statdate >= ? AND ts_statdate < ?";
		String[] selectionArgs = {
			login.getInt( "merchantid" ) + "",
			login.getInt( "storeid" ) + "",
			StaDate,
			EndDate
		};
		String orderby = "ts_statdate DESC";
		// A null column array selects every column, which lets getContentValues fill all the keys
		// it knows.
		Cursor cursor = db.query( TotalSale._TABLE, null, selection, selectionArgs, null, null, orderby );
		List<ContentValues> data = TotalSale.cursorToList( cursor );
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
			while( cursor.moveToNext() )
			{
				// getContentValues reads whichever row moveToNext has just placed the cursor on,
				// so it must be called inside this loop and not before it.
				data.add( TotalSale.getContentValues( cursor ) );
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
		// An empty ContentValues is refused here because there would be no column to insert.
		if( cv != null && cv.size() > 0 )
		{
			return db.insert( TotalSale._TABLE, null, cv ) != -1;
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
			// -1 lets a caller tell a failed login from a sum of 0.
			return -1;
		}
		Bundle login = UserAuth.getLoginInfo();
		String selection = "ts_merchantid = ? and ts_storeid = ? ";
		String[] selectionArgs = {
			login.getInt( "merchantid" ) + "",
			login.getInt( "storeid" ) + ""
		};
		// ts_totalamount is summed across all dates for this merchant and store and read back as
		// an int.
		String[] columns = new String[] { "SUM(ts_totalamount) as ts_sum" };
		Cursor cursor = db.query( TotalSale._TABLE, columns, selection, selectionArgs, null, null, null );
		int sum = 0;
		if( cursor.getCount() > 0 )
		{
			// moveToNext moves from position -1 to the single aggregate row before any column is
			// read.
			cursor.moveToNext();
			if( cursor.getColumnIndex( "ts_sum" ) != -1 )
			{
				sum = cursor.getInt( cursor.getColumnIndex( "ts_sum" ) );
			}
		}
		cursor.close();
		return sum;
	}

	/** 獲取金額
	 * @param 連接
	 */
	public static double QueryAllMoney( SQLiteDatabase db )
	{
		if( !UserAuth.validLogin() )
		{ // 驗證登錄失敗
			// 0d is returned both here and when no aggregate row is read, so a caller cannot tell
			// these two cases apart from the value alone.
			return 0d;
		}
		Bundle login = UserAuth.getLoginInfo();
		String selection = "ts_merchantid = ? and ts_storeid = ? ";
		String[] selectionArgs = {
			login.getInt( "merchantid" ) + "",
			login.getInt( "storeid" ) + ""
		};
		// ts_totalprice is summed and read as a double, so fractional amounts are kept.
		String[] columns = new String[] { "SUM(ts_totalprice) as ts_money" };
		Cursor cursor = db.query( TotalSale._TABLE, columns, selection, selectionArgs, null, null, null );
		double money = 0d;
		if( cursor.getCount() > 0 )
		{
			cursor.moveToNext();
			if( cursor.getColumnIndex( "ts_money" ) != -1 )
			{
				money = cursor.getDouble( cursor.getColumnIndex( "ts_money" ) );
			}
		}
		cursor.close();
		return money;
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
			// -1 keeps a failed login apart from a count of 0, which means no row exists for that
			// date.
			return -1;
		}
		Bundle login = UserAuth.getLoginInfo();
		String selection = "ts_merchantid = ? and ts_storeid = ? AND ts_statdate = ?";
		String[] selectionArgs = {
			login.getInt( "merchantid" ) + "",
			login.getInt( "storeid" ) + "",
			statdate + ""
		};
		// count(*) with no GROUP BY returns one row even when nothing matches, so the result is
		// then 0.
		String[] columns = new String[] { "count(*) as count" };
		Cursor cursor = db.query( TotalSale._TABLE, columns, selection, selectionArgs, null, null, null );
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
		String whereClause = "ts_merchantid = ? AND ts_storeid = ? AND ts_statdate = ?";
		String[] whereArgs = {
			login.getInt( "merchantid" ) + "",
			login.getInt( "storeid" ) + "",
			statdate + ""
		};
		// Every row for this merchant, store and date gets the values in cv; false covers both no
		// matching row and a failed login.
		return db.update( TotalSale._TABLE, cv, whereClause, whereArgs ) > 0 ? true : false;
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
		// No where clause, so all rows of the table are removed regardless of merchant or store;
		// an empty table returns false.
		return db.delete( TotalSale._TABLE, null, null ) > 0 ? true : false;
	}

	/**
	 * 「Cursor」转「ContentValues」
	 * @param cursor 
	 * @return 数组
	 */
	public static ContentValues getContentValues( Cursor cursor )
	{
		// Only ts_ columns present in the cursor's projection are copied; ts_amounttype, ts_valid
		// and ts_totalamount are read as ints, ts_totalamount2 and ts_totalprice as doubles, and
		// the date and time columns as strings.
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
		if( cursor.getColumnIndex( "ts_amounttype" ) != -1 )
		{ // 数量单位
			sale.put( "ts_amounttype", cursor.getInt( cursor.getColumnIndex( "ts_amounttype" ) ) );
		}
		if( cursor.getColumnIndex( "ts_valid" ) != -1 )
		{ // 是否有效
			sale.put( "ts_valid", cursor.getInt( cursor.getColumnIndex( "ts_valid" ) ) );
		}
		if( cursor.getColumnIndex( "ts_totalamount" ) != -1 )
		{ // 总数量-销售
			sale.put( "ts_totalamount", cursor.getInt( cursor.getColumnIndex( "ts_totalamount" ) ) );
		}
		if( cursor.getColumnIndex( "ts_totalamount2" ) != -1 )
		{ // 总数量-销售
			sale.put( "ts_totalamount2", cursor.getDouble( cursor.getColumnIndex( "ts_totalamount2" ) ) );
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
