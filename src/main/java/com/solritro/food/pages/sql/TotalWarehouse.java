/*
 * Wraps the DT_TotalWarehouse SQLite table in static helpers that scope reads and updates to the
 * merchant and store ids from UserAuth.getLoginInfo(). Every insert, delete, query and update
 * first checks UserAuth.validLogin(). If that check fails, the method returns false, an empty list
 * or -1 without touching the database. Query results pass from a Cursor through cursorToList,
 * which calls getContentValues once per row, and the calling method closes the cursor after the
 * list is built. Insert and delete do not restrict rows to the login's merchant or store.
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
 * 合计库存表
 */
public class TotalWarehouse {

	/**
	 * Table name used by every statement here. It is package-private, so other classes in this
	 * package can read it directly.
	 */
	static final String _TABLE = "DT_TotalWarehouse";
	
	/**
	 * 取表名
	 */
	public static String getTableName() {
		return _TABLE;
	}
	
	/**
     * 插入
     */
	public static Boolean insert(SQLiteDatabase db,ContentValues values) {
		if(!UserAuth.validLogin())return false;
		// A null or empty ContentValues is rejected before SQLite sees it. Otherwise success means
		// insert returned a row id rather than -1.
		if(values==null || (values.size()<=0)) return false;
		return db.insert(_TABLE, null, values) != -1;
	}
	
	/**
     * 删除
     */
	public static Boolean delete(SQLiteDatabase db) {
		if(!UserAuth.validLogin())return false;
		// A null where clause targets every row in the table, across all merchants and stores, not
		// only the logged-in one.
		int count =  db.delete(_TABLE, null, null);
		return count>0;
	}
	
	/**
     * 查询
     * @param String StaDate 起始日期
     * @param String EndDate 结束日期
     */
	public static List<ContentValues> query(SQLiteDatabase db,String StaDate,String EndDate){
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		Bundle bundle	= UserAuth.getLoginInfo();
		String where	= "tw_merchantid = ? AND tw_storeid = ? AND tw_statdate >= ? AND tw_statdate <= ? ";
		// Ids are bound as strings; SQLite compares them against integer columns by affinity, so
		// "12" matches 12. StaDate and EndDate bound tw_statdate inclusively.
		String[] whereArgs = {bundle.getInt("merchantid")+"",bundle.getInt("storeid")+"",StaDate,EndDate};
		// A null projection selects all columns, so getContentValues can fill every tw_ key it
		// knows.
		Cursor cursor	= db.query(_TABLE, null, where, whereArgs, null, null, null);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	
	/**
     * 根据盘点日期 查询盘点数量
     */
	public static int queryCountByStatdate(SQLiteDatabase db,String statdate) {
		// -1 marks a failed login check, which keeps it distinct from a real count of 0.
		if(!UserAuth.validLogin())return -1;
		Bundle bundle	= UserAuth.getLoginInfo();
		String where	= "tw_merchantid = ? and tw_storeid = ? AND tw_statdate = ?";
		// With merchantid 7 and storeid 3 this binds {"7", "3", statdate}, matching only rows
		// whose tw_statdate equals statdate exactly.
		String[] wherearray = new String[]{"" + bundle.getInt("merchantid"), "" + bundle.getInt("storeid"), "" + statdate};
		// count(*) always yields exactly one row, so the inner checks only guard against an
		// unexpected cursor shape.
		Cursor cursor = db.query(_TABLE, new String[]{"count(*) as count"}, where, wherearray, null, null, null);
		int count = 0;
		if(cursor.getCount() > 0) {
			cursor.moveToNext();
			if(cursor.getColumnIndex("count") != -1) {
				count = cursor.getInt(cursor.getColumnIndex("count"));
			}
		}
		cursor.close();
		return count;
	}
	
	/**
     * 根据盘点日期 更新
     */
	public static Boolean updateByStatdate(SQLiteDatabase db,ContentValues values,String statdate) {
		if(!UserAuth.validLogin())return false;
		Bundle bundle	= UserAuth.getLoginInfo();
		String where	= "tw_merchantid = ? AND tw_storeid = ? AND tw_statdate = ?";
		String[] wherearray = new String[]{"" + bundle.getInt("merchantid"), "" + bundle.getInt("storeid"), "" + statdate};
		// Every row matching the login's merchant, store and exact statdate gets the same values.
		// False means no row matched, and no row is inserted in that case.
		int count =  db.update(_TABLE, values, where, wherearray);
		return count > 0;
	}
	
	//将cursor里面的数据读取到List<ContentValues>
	public static List<ContentValues> cursorToList(Cursor cursor){
		List<ContentValues> data = new ArrayList<ContentValues>();
		// A null cursor gives an empty list. moveToNext starts before the first row, so each row
		// is visited once.
		if(cursor!=null){
			while (cursor.moveToNext()) {
				data.add(getContentValues(cursor));
		    }
		}
		return data;
	}
	
	/**
	 * Copies only the columns present in the cursor, so a narrower projection yields fewer keys.
	 * Ids, tw_amounttype, tw_valid and tw_totalamount are read as int. tw_totalamount2 and
	 * tw_totalprice are read as double. The date and time columns are read as strings.
	 */
	public static ContentValues getContentValues(Cursor cursor){
		ContentValues cv = new ContentValues();
		if(cursor.getColumnIndex("tw_id")!=-1){
			cv.put("tw_id", cursor.getInt(cursor.getColumnIndex("tw_id")));
	    }
		if(cursor.getColumnIndex("tw_merchantid")!=-1){
			cv.put("tw_merchantid", cursor.getInt(cursor.getColumnIndex("tw_merchantid")));
	    }
		if(cursor.getColumnIndex("tw_storeid")!=-1){
			cv.put("tw_storeid", cursor.getInt(cursor.getColumnIndex("tw_storeid")));
	    }
		if(cursor.getColumnIndex("tw_amounttype")!=-1){
			cv.put("tw_amounttype", cursor.getInt(cursor.getColumnIndex("tw_amounttype")));
	    }
		if(cursor.getColumnIndex("tw_valid")!=-1){
			cv.put("tw_valid", cursor.getInt(cursor.getColumnIndex("tw_valid")));
	    }
		if(cursor.getColumnIndex("tw_totalamount")!=-1){
			cv.put("tw_totalamount", cursor.getInt(cursor.getColumnIndex("tw_totalamount")));
	    }
		if(cursor.getColumnIndex("tw_totalamount2")!=-1){
			cv.put("tw_totalamount2", cursor.getDouble(cursor.getColumnIndex("tw_totalamount2")));
	    }
		if(cursor.getColumnIndex("tw_totalprice")!=-1){
			cv.put("tw_totalprice", cursor.getDouble(cursor.getColumnIndex("tw_totalprice")));
	    }
		if(cursor.getColumnIndex("tw_statdate")!=-1){
			cv.put("tw_statdate", cursor.getString(cursor.getColumnIndex("tw_statdate")));
	    }
		if(cursor.getColumnIndex("tw_freshtime")!=-1){
			cv.put("tw_freshtime", cursor.getString(cursor.getColumnIndex("tw_freshtime")));
	    }
		if(cursor.getColumnIndex("tw_addtime")!=-1){
			cv.put("tw_addtime", cursor.getString(cursor.getColumnIndex("tw_addtime")));
	    }
		return cv;
	}
}
