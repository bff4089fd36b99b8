/*
 * Stores and reads inventory document rows in DT_ProductInventory, each tied to a merchant, store,
 * order id and operator. Most reads require a login, take merchantid and storeid from the login
 * Bundle and return only rows whose pi_valid is VALUE_VALID_YES, several of them sorted newest
 * pi_addtime first and optionally paged. queryAll is the exception and reads the whole table. Rows
 * come back through cursorToList and getContentValues as ContentValues keyed by pi_ column name,
 * and getInsertColumn supplies a row of defaults to pass to insert.
 */
package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品单据-Productinventory模块
 * @see 商品单据表数据操作
 */
public class ProductInventory {
	
	private final static String _TABLE = "DT_ProductInventory";
	
	/**
	 * Values stored in pi_state; getInsertColumn starts each new row at VALUE_STATE_INIT.
	 */
	public static int VALUE_STATE_INIT = 0;
	public static int VALUE_STATE_ON = 5;
	public static int VALUE_STATE_FINISH = 200;
	
	/**
	 * Values of pi_valid; every read except queryAll returns only VALUE_VALID_YES rows.
	 */
	public static int VALUE_VALID_NO = 0;
	public static int VALUE_VALID_YES = 1;
	/**
	 * 返回表名
	 * @return String _TABLE
	 */
	public static String getTableName(){
		return _TABLE;
	}
	
	/**
	 * 查询表是否存在
	 * @param database SQLiteDatabase
	 * @return Boolean
	 */
	public static Boolean isTableExists(SQLiteDatabase database){
		// Counts entries with this table's name in SQLite's schema table. A count above zero means
		// the table exists, and moveToFirst guards the getInt(0) read against an empty cursor.
		String sql = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='" + getTableName() + "'";
		Cursor cursor = database.rawQuery(sql, null);
		boolean exists = cursor.moveToFirst() && cursor.getInt(0) > 0;
		cursor.close();
		if(exists){
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 添加数据
	 * @param database SQLiteDatabase
	 * @param contentValues ContentValues
	 * @return boolean
	 */
	public static Boolean insert(SQLiteDatabase database, ContentValues contentValues){
		// Insert is refused without a login. Null or empty values also return false, and
		// SQLiteDatabase.insert signals failure with -1.
		if(!UserAuth.validLogin()){
			return false;
		}
		if(contentValues != null && contentValues.size() > 0){
			long result = database.insert(_TABLE, null, contentValues);
			return result != -1 ? true : false;
		}
		return false;
	}
	
	/**
	 * 查询所有商品单据数据
	 * @param database SQLiteDatabase
	 * @return List<ContentValues>
	 */
	public static List<ContentValues> queryAll(SQLiteDatabase database){
		// Reads every row with all columns: no login check and no merchant, store or pi_valid
		// filter.
		Cursor cursor = database.query(_TABLE, null, null, null, null, null, null, null);
		List<ContentValues> data = cursorToList(cursor);
		cursor.close();
		return data;
	}
	
	/**
	 * 分页查询商品单据数据，LimitSta为-1时不分页
	 * @param db SQLiteDatabase
	 * @param LimitSta int
	 * @param LimitEnd int
	 * @return List<ContentValues>
	 */
	public static List<ContentValues> query(SQLiteDatabase db, int LimitSta, int LimitEnd){
		List<ContentValues> data = new ArrayList<ContentValues>();
		if(!UserAuth.validLogin()){
			return data;
		}
		Bundle user = UserAuth.getLoginInfo();
		
		//查询所有数据
		Cursor cur = null;
		String selection = "pi_merchantid = ? AND pi_storeid = ? AND pi_valid = ?";
		String[] selectionArgs = {""+user.getInt("merchantid"), ""+user.getInt("storeid"),""+VALUE_VALID_YES};
		String orderBy = "pi_addtime DESC";
		// Offset then count, so LimitSta 40 and LimitEnd 20 give LIMIT 40,20, which is rows 41 to
		// 60. When LimitSta is -1 the string is built but not used, and all matching rows are
		// returned.
		String Limit = LimitSta + "," + LimitEnd;
		if(LimitSta != -1){
			cur = db.query(_TABLE, null, selection ,selectionArgs, null, null, orderBy,Limit);
		}else{
			cur = db.query(_TABLE, null, selection, selectionArgs, null, null, orderBy);
		}
				
		data = cursorToList(cur);
		cur.close();
		return data;
	}
	
	/**
	 * 根据商品单据ID查询数据
	 * @param database SQLiteDatabase
	 * @param orderid String
	 * @return List<ContentValues>
	 */
	public static List<ContentValues> queryByOrderid(SQLiteDatabase database, String orderid){
		List<ContentValues> data = new ArrayList<ContentValues>();
		if(!UserAuth.validLogin()){
			return data;
		}
		Bundle user = UserAuth.getLoginInfo();
		
		String selection = "pi_merchantid = ? AND pi_storeid = ? AND pi_valid = ? AND pi_orderid = ?";
		String[] selectionArgs = {""+user.getInt("merchantid"), ""+user.getInt("storeid"),""+VALUE_VALID_YES, ""+orderid};
		// The order id must match exactly; no sort order is requested.
		Cursor cur = database.query(_TABLE, null, selection, selectionArgs, null, null, null);
		data = cursorToList(cur);
		cur.close();
		return data;
	}
	
	public static List<ContentValues> queryByTime(SQLiteDatabase db, String start, String end,int LimitSta, int LimitEnd){
		List<ContentValues> data = new ArrayList<ContentValues>();
		if(!UserAuth.validLogin()){
			return data;
		}
		Bundle user = UserAuth.getLoginInfo();
		
		//查询所有数据
		Cursor cur = null;
		// Both bounds are inclusive and are compared as stored text, so start and end must be
		// written in the same format as pi_addtime for the range to hold.
		String selection = "pi_merchantid = ? AND pi_storeid = ? AND pi_valid = ? AND pi_addtime >= ?  AND pi_addtime <= ? ";
		String[] selectionArgs = {""+user.getInt("merchantid"), ""+user.getInt("storeid"),""+VALUE_VALID_YES,""+start,""+end};
		String orderBy = "pi_addtime DESC";
		String Limit = LimitSta + "," + LimitEnd;
		// -1 turns paging off, as in query.
		if(LimitSta != -1){
			cur = db.query(_TABLE, null, selection ,selectionArgs, null, null, orderBy,Limit);
		}else{
			cur = db.query(_TABLE, null, selection, selectionArgs, null, null, orderBy);
		}
				
		data = cursorToList(cur);
		cur.close();
		return data;
	}
	
	/**
	 * 根据操作人查询数据
	 * @param oper String
	 * @return List<ContentValues>
	 */
	public static List<ContentValues> queryByOper(SQLiteDatabase db, String oper, int LimitSta, int LimitEnd){
		List<ContentValues> data = new ArrayList<ContentValues>();
		if(!UserAuth.validLogin()){
			return data;
		}
		Bundle user = UserAuth.getLoginInfo();
		
		Cursor cur = null;
		// Exact match on pi_operuser; paging follows the same -1 rule as query.
		String selection = "pi_merchantid = ? AND pi_storeid = ? AND pi_valid = ? AND pi_operuser = ?";
		String[] selectionArgs = {""+user.getInt("merchantid"), ""+user.getInt("storeid"),""+VALUE_VALID_YES, ""+oper};
		String Limit = LimitSta + "," + LimitEnd;
		String orderby = "pi_addtime DESC";
		if(LimitSta != -1){
			cur = db.query(_TABLE, null, selection, selectionArgs, null, null, orderby,Limit);
		}else{
			cur = db.query(_TABLE, null, selection, selectionArgs, null, null, orderby);
		}
		
		data = cursorToList(cur);
		cur.close();
		return data;
	}
	
	/**
	 * 删除所有商品单据数据
	 * @param database SQLiteDatabase
	 * @return boolean
	 */
	public static Boolean delete(SQLiteDatabase database){
		if(!UserAuth.validLogin()){
			return false;
		}
		// A null whereClause removes every row in the table, across all merchants and stores, not
		// only the logged-in one. The result is true only if at least one row was deleted.
		int result = database.delete(_TABLE, null ,null);
		return result > 0 ? true : false;
	}
	
	public static Boolean deleteByOrderid(SQLiteDatabase db, String orderid){
		if(!UserAuth.validLogin()){
			return false;
		}
		Bundle user = UserAuth.getLoginInfo();
		
		// Unlike the reads, this does not filter on pi_valid, so matching rows are removed
		// whatever their validity value.
		String whereClause = "pi_merchantid = ? AND pi_storeid = ? AND pi_orderid = ?";
		String[] whereArgs = {""+user.getInt("merchantid"), ""+user.getInt("storeid"), ""+orderid};
		int result = db.delete(_TABLE, whereClause, whereArgs);
		return result > 0 ? true : false;
		
	}
	
	/**
	 * 获取数据表插入列
	 * @return ContentValues
	 */
	public static ContentValues getInsertColumn(){
		// Builds a new map with a value for every column except pi_id: ids 0, empty strings,
		// amount 0.0, state VALUE_STATE_INIT and valid VALUE_VALID_YES. Each call returns a fresh
		// object, so a caller can change it freely.
		ContentValues cv = new ContentValues();
		cv.put("pi_merchantid", 0);
		cv.put("pi_storeid",0);
		cv.put("pi_operuser","");
		cv.put("pi_orderid","");
		cv.put("pi_state",VALUE_STATE_INIT);
		cv.put("pi_amount",0.0);
		cv.put("pi_valid",VALUE_VALID_YES);
		cv.put("pi_starttime","");
		cv.put("pi_endtime","");
		cv.put("pi_addtime",Function.getDateTime(0,null));
		// pi_freshtime starts as fixed all-zero text rather than the current time.
		cv.put("pi_freshtime","0000-00-00 00:00:00");
		cv.put("pi_remark",""); 
		
		return cv;
	}
	
	/**
	 * cursor转换为List
	 * @param cursor Cursor
	 * @return List<ContentValues>
	 */
	public static List<ContentValues> cursorToList(Cursor cursor){
		// Moves from before the first row with moveToNext, so a fresh cursor is read in full, and
		// a null cursor gives an empty list. The cursor is left open; the query methods here close
		// it themselves.
		List<ContentValues> data = new ArrayList<ContentValues>();
		if(cursor != null){
			while(cursor.moveToNext()){
				data.add(getContentValues(cursor));
			}
		}
		return data;
	}
	
	/**
	 * cursor转换为cotentValues
	 * @param cursor Cursor
	 * @return cotentValues
	 */
	public static ContentValues getContentValues(Cursor cursor){
		// Each column is copied only if the cursor has it, so a narrower projection gives a map
		// with fewer keys. Ids, state and valid are read as int, pi_amount as double and the rest
		// as text.
		ContentValues cv = new ContentValues();
		
		if(cursor.getColumnIndex("pi_id") != -1){
			cv.put("pi_id", cursor.getInt(cursor.getColumnIndex("pi_id")));
		}
		if(cursor.getColumnIndex("pi_merchantid") != -1){
			cv.put("pi_merchantid", cursor.getInt(cursor.getColumnIndex("pi_merchantid")));
		}
		if(cursor.getColumnIndex("pi_storeid") != -1){
			cv.put("pi_storeid", cursor.getInt(cursor.getColumnIndex("pi_storeid")));
		}
		if(cursor.getColumnIndex("pi_operuser") != -1){
			cv.put("pi_operuser", cursor.getString(cursor.getColumnIndex("pi_operuser")));
		}
		if(cursor.getColumnIndex("pi_orderid") != -1){
			cv.put("pi_orderid", cursor.getString(cursor.getColumnIndex("pi_orderid")));
		}
		if(cursor.getColumnIndex("pi_state") != -1){
			cv.put("pi_state", cursor.getInt(cursor.getColumnIndex("pi_state")));
		}
		if(cursor.getColumnIndex("pi_amount") != -1){
			cv.put("pi_amount", cursor.getDouble(cursor.getColumnIndex("pi_amount")));
		}
		if(cursor.getColumnIndex("pi_valid") != -1){
			cv.put("pi_valid", cursor.getInt(cursor.getColumnIndex("pi_valid")));
		}
		if(cursor.getColumnIndex("pi_starttime") != -1){
			cv.put("pi_starttime", cursor.getString(cursor.getColumnIndex("pi_starttime")));
		}
		if(cursor.getColumnIndex("pi_endtime") != -1){
			cv.put("pi_endtime", cursor.getString(cursor.getColumnIndex("pi_endtime")));
		}
		if(cursor.getColumnIndex("pi_addtime") != -1){
			cv.put("pi_addtime", cursor.getString(cursor.getColumnIndex("pi_addtime")));
		}
		if(cursor.getColumnIndex("pi_freshtime") != -1){
			cv.put("pi_freshtime", cursor.getString(cursor.getColumnIndex("pi_freshtime")));
		}
		if(cursor.getColumnIndex("pi_remark") != -1){
			cv.put("pi_remark", cursor.getString(cursor.getColumnIndex("pi_remark")));
		}
		
		return cv;
	}

}
