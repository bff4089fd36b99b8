/*
 * Reads and writes rows of the DT_TotalReturn SQLite table, each row holding totals for one
 * statistics date and scoped by the logged-in merchant and store ids. Each data method first calls
 * UserAuth.validLogin() and, on failure, returns false, an empty list, -1 or 0d without touching
 * the database. Read paths run a query, convert each row to ContentValues through cursorToList and
 * getContentValues, then close the cursor themselves. A caller can pair queryCountByStatdate with
 * updateByStatdate or insert to refresh one day's row or add it.
 */
package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.solritro.food.inc.UserAuth;

import java.util.ArrayList;
import java.util.List;

public class TotalReturn
{
	// THE REAL TABLE NAME
	static final String	_TABLE	= "DT_TotalReturn";

	public static String getTableName()
	{
		return TotalReturn._TABLE;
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
		// A null or empty cv returns false without calling insert; otherwise success means
		// SQLiteDatabase.insert did not report -1, its error result.
		if( cv != null && cv.size() > 0 )
		{
			return db.insert( TotalReturn._TABLE, null, cv ) != -1;
		}
		return false;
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
		// No where clause is given, so every row in the table is removed, whatever its merchant or
		// store; true only when at least one row went, so an already empty table yields false.
		return db.delete( TotalReturn._TABLE, null, null ) > 0 ? true : false;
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
		// Half-open range: a row dated StaDate is included and one dated EndDate is not, so
		// passing a day and the day after it returns just that day.
		String selection = "tr_merchantid = ? AND tr_storeid = ? AND tr_statdate >= ? AND tr_statdate < ?";
		// The int ids from the login Bundle become strings with + "" because selection arguments
		// are a String array.
		String[] selectionArgs = {
			login.getInt( "merchantid" ) + "",
			login.getInt( "storeid" ) + "",
			StaDate,
			EndDate
		};
		String orderby = "tr_statdate DESC";
		Cursor cursor = db.query( TotalReturn._TABLE, null, selection, selectionArgs, null, null, orderby );
		// cursorToList leaves the cursor open, so it is closed here only after the list is built.
		List<ContentValues> data = TotalReturn.cursorToList( cursor );
		cursor.close();
		return data;
	}

	/** 獲取總數
	 * @param 連接
	 */
	public static int QueryAllNumber( SQLiteDatabase db )
	{
		if( !UserAuth.validLogin() )
		{ // 驗證登錄失敗
			// -1 on a failed login keeps it apart from a real total of 0.
			return -1;
		}
		Bundle login = UserAuth.getLoginInfo();
		String selection = "tr_merchantid = ? and tr_storeid = ? ";
		String[] selectionArgs = {
			login.getInt( "merchantid" ) + "",
			login.getInt( "storeid" ) + ""
		};
		// SUM spans every date for this merchant and store; an aggregate query returns one row,
		// holding NULL when nothing matches.
		String[] columns = new String[] { "SUM(tr_totalamount) as tr_sum" };
		Cursor cursor = db.query( TotalReturn._TABLE, columns, selection, selectionArgs, null, null, null );
		int sum = 0;
		if( cursor.getCount() > 0 )
		{
			cursor.moveToNext();
			if( cursor.getColumnIndex( "tr_sum" ) != -1 )
			{
				sum = cursor.getInt( cursor.getColumnIndex( "tr_sum" ) );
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
			return 0d;
		}
		Bundle login = UserAuth.getLoginInfo();
		String selection = "tr_merchantid = ? and tr_storeid = ? ";
		String[] selectionArgs = {
			login.getInt( "merchantid" ) + "",
			login.getInt( "storeid" ) + ""
		};
		String[] columns = new String[] { "SUM(tr_totalprice) as tr_money" };
		Cursor cursor = db.query( TotalReturn._TABLE, columns, selection, selectionArgs, null, null, null );
		double money = 0d;
		if( cursor.getCount() > 0 )
		{
			cursor.moveToNext();
			if( cursor.getColumnIndex( "tr_money" ) != -1 )
			{
				money = cursor.getDouble( cursor.getColumnIndex( "tr_money" ) );
			}
		}
		cursor.close();
		return money;
	}

	/** 通过 时间statdate 查找是否存在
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
		String selection = "tr_merchantid = ? and tr_storeid = ? AND tr_statdate = ?";
		// The + "" concatenation turns a null statdate into the text null instead of passing a
		// null argument.
		String[] selectionArgs = {
			login.getInt( "merchantid" ) + "",
			login.getInt( "storeid" ) + "",
			statdate + ""
		};
		// count(*) always yields one row, so a missing date gives 0; a positive count means
		// updateByStatdate has a row to change, otherwise insert adds one.
		String[] columns = new String[] { "count(*) as count" };
		Cursor cursor = db.query( TotalReturn._TABLE, columns, selection, selectionArgs, null, null, null );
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

	/** 通过 时间statdate 更新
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
		String whereClause = "tr_merchantid = ? AND tr_storeid = ? AND tr_statdate = ?";
		String[] whereArgs = {
			login.getInt( "merchantid" ) + "",
			login.getInt( "storeid" ) + "",
			statdate + ""
		};
		return db.update( TotalReturn._TABLE, cv, whereClause, whereArgs ) > 0 ? true : false;
	}

	/**
	 * 「Cursor」转「List」中间件
	 * @param cursor 
	 * @return 数组
	 */
	public static List<ContentValues> cursorToList( Cursor cursor )
	{
		// Rows are read from the cursor's current position onward; a fresh query cursor sits
		// before the first row, so all rows are visited. A null cursor gives an empty list.
		List<ContentValues> data = new ArrayList<ContentValues>();
		if( cursor != null )
		{
			while( cursor.moveToNext() )
			{
				data.add( TotalReturn.getContentValues( cursor ) );
			}
			return data;
		}
		return data;
	}

	/**
	 * 「Cursor」转「ContentValues」
	 * @param cursor 
	 * @return 数组
	 */
	public static ContentValues getContentValues( Cursor cursor )
	{
		// Copies only tr_ columns present in the cursor's projection, so a narrower query yields a
		// map with fewer keys; ids, tr_valid and tr_totalamount are read as ints, tr_totalamount2
		// and tr_totalprice as doubles, the three time columns as strings.
		ContentValues cv = new ContentValues();
		if( cursor.getColumnIndex( "tr_id" ) != -1 )
		{
			cv.put( "tr_id", cursor.getInt( cursor.getColumnIndex( "tr_id" ) ) );
		}
		if( cursor.getColumnIndex( "tr_merchantid" ) != -1 )
		{ // 商家ID
			cv.put( "tr_merchantid", cursor.getInt( cursor.getColumnIndex( "tr_merchantid" ) ) );
		}
		if( cursor.getColumnIndex( "tr_storeid" ) != -1 )
		{ // 店铺ID
			cv.put( "tr_storeid", cursor.getInt( cursor.getColumnIndex( "tr_storeid" ) ) );
		}
		if( cursor.getColumnIndex( "tr_valid" ) != -1 )
		{ // 是否有效
			cv.put( "tr_valid", cursor.getInt( cursor.getColumnIndex( "tr_valid" ) ) );
		}
		if( cursor.getColumnIndex( "tr_totalamount" ) != -1 )
		{ // 总数量-退货
			cv.put( "tr_totalamount", cursor.getInt( cursor.getColumnIndex( "tr_totalamount" ) ) );
		}
		if( cursor.getColumnIndex( "tr_totalamount2" ) != -1 )
		{ // 总数量-退货
			cv.put( "tr_totalamount2", cursor.getDouble( cursor.getColumnIndex( "tr_totalamount2" ) ) );
		}
		if( cursor.getColumnIndex( "tr_totalprice" ) != -1 )
		{ // 总金额-退货
			cv.put( "tr_totalprice", cursor.getDouble( cursor.getColumnIndex( "tr_totalprice" ) ) );
		}
		if( cursor.getColumnIndex( "tr_statdate" ) != -1 )
		{ // 統計日期
			cv.put( "tr_statdate", cursor.getString( cursor.getColumnIndex( "tr_statdate" ) ) );
		}
		if( cursor.getColumnIndex( "tr_freshtime" ) != -1 )
		{ // 更新時間
			cv.put( "tr_freshtime", cursor.getString( cursor.getColumnIndex( "tr_freshtime" ) ) );
		}
		if( cursor.getColumnIndex( "tr_addtime" ) != -1 )
		{ // 添加時間
			cv.put( "tr_addtime", cursor.getString( cursor.getColumnIndex( "tr_addtime" ) ) );
		}
		return cv;
	}

}
