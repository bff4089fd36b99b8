/*
 * Static helpers over the push message SQLite table. Most of them first check
 * UserAuth.validLogin() and limit rows to the merchant and store ids from UserAuth.getLoginInfo();
 * isTableExists, queryAll and the two cursor helpers skip that check. Each query hands its Cursor
 * to cursorToList, which walks every row, lets getContentValues copy the pm_ columns the cursor
 * has into a ContentValues, and then the caller closes the cursor. getInsertColumn builds a
 * default row that callers fill in and pass to insert. A rejected or failed call comes back as
 * false, -1 or an empty list.
 */
package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;

import java.util.ArrayList;
import java.util.List;

/**
 * 推送消息
 */
public class PushMessage {
	
	/**
	 * Every statement in the class uses this table name, and getTableName exposes it to other
	 * classes.
	 */
	final static private String _TABLE = "DT_PushMessage";
	
	/**
	 * These are the pm_valid values. queryList, queryCount and update only touch rows equal to
	 * VALUE_VALID_YES, while getInsertColumn starts new rows at VALUE_VALID_NO.
	 */
	public static int VALUE_VALID_YES = 1;
	public static int VALUE_VALID_NO = 0;
	
	public static String getTableName(){
		return _TABLE;
	}
    /**
     * 检查表是否存在
     * 
     * @param db
     * @return bool 存在为 true, 反之为 false
     */
    public static Boolean isTableExists(SQLiteDatabase db) {
        // sqlite_master has one row per schema object, so the count is 1 when the table exists and
        // 0 when it does not.
        String cmdText = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='" + PushMessage.getTableName() + "'";
        // count(*) 总是返回一行，需读取计数值
        Cursor cursor = db.rawQuery(cmdText, null);
        // moveToFirst guards the read in case the cursor comes back without a row.
        boolean exists = cursor.moveToFirst() && cursor.getInt(0) > 0;
        cursor.close();
        return exists;
    }
    
	
	/**
	 * 添加一行消息
	 * @param db
	 * @param insert
	 * @return boolean
	 */
	public static Boolean insert(SQLiteDatabase db, ContentValues insert){
		
		// 权限验证
		if(UserAuth.validLogin() == false) return false;
		
		// A null or empty value set returns false before the database is touched.
		if(insert == null || insert.size() <= 0) return false;

		// 插入数据行，约束冲突时视为失败
		long row = -1;
		try {
			// db.insert returns the new row id, or -1 when the insert fails.
			row = db.insert(_TABLE, null, insert);
		} catch (SQLiteConstraintException e) {
		}

		if(row != -1) return true;
		else return false;
	}
	
	
	/**
	 * 查询所有信息
	 * @param db
	 * @return List<ContentValues>
	 */
	public static List<ContentValues> queryAll(SQLiteDatabase db){
		// There is no login check and no merchant or store filter here, so every stored row is
		// returned.
		String tableName = _TABLE;
		
		Cursor cursor = db.query(tableName, null, null, 
				null, null, null, null);
		
		List<ContentValues> list = cursorToList(cursor);
		
		cursor.close();
		
		return list;
	}
	
	/**
	 * 查询所有消息
	 * @param db
	 * @return List<ContentValues>
	 */
	public static List<ContentValues> queryList(SQLiteDatabase db){
		
		// 权限验证
		if(UserAuth.validLogin() == false) return new ArrayList<ContentValues>();

		// The try covers both the login info read and the query. Any SQL failure is printed and
		// falls through to the empty list below.
		try {
			// 获取用户信息
			Bundle loginInfo = UserAuth.getLoginInfo();
			
			String tableName = _TABLE;
			String whereClause = "pm_merchantid = ? AND pm_storeid = ? AND pm_valid = ?";
			// The ints are turned into strings because selection arguments must be strings. The
			// order of the arguments follows the three placeholders.
			String[] whereArgs = { loginInfo.getInt("merchantid")+"",loginInfo.getInt("storeid")+"", VALUE_VALID_YES +""};
			// Newest first. Text in "yyyy-MM-dd HH:mm:ss" form sorts by time, so the "0000-00-00
			// 00:00:00" default from getInsertColumn sorts last.
			String orderBy = "pm_freshtime DESC";
	
			Cursor cursor = db.query(tableName, null, whereClause,
					whereArgs, null, null, orderBy);
			
			List<ContentValues> list = cursorToList(cursor);
			
			cursor.close();

			return list;
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return new ArrayList<ContentValues>();
	}
	
	/**
	 * 根据类型编号获取消息
	 * @param db
	 * @param typeid
	 * @return List<ContentValues>
	 */
	public static List<ContentValues> queryByTypeid(SQLiteDatabase db, int typeid){
		
		// 权限验证
		if(UserAuth.validLogin() == false) return new ArrayList<ContentValues>();
		
		// 获取用户信息
		Bundle loginInfo = UserAuth.getLoginInfo();
		
		String tableName = _TABLE;
		// Unlike queryList there is no pm_valid filter, so both valid and invalid messages of this
		// type are returned.
		String whereClause = "pm_merchantid = ? AND pm_storeid = ? AND pm_msgtypeid = ?";
		String[] whereArgs = { loginInfo.getInt("merchantid")+"",loginInfo.getInt("storeid")+"", typeid+""};
		// With no ORDER BY, the row order is whatever SQLite produces.
		String orderBy = null;
		
		Cursor cursor = db.query(tableName, null, whereClause, 
				whereArgs, null, null, orderBy);
		
		List<ContentValues> list = cursorToList(cursor);
		
		cursor.close();
		
		return list;
	}
	
	/**
	 * 查询有效消息数量
	 * @param db
	 * @return int
	 */
	public static int queryCount(SQLiteDatabase db){
		
		// 权限验证
		if(UserAuth.validLogin() == false) return -1;
		
		// 获取用户信息
		Bundle loginInfo = UserAuth.getLoginInfo();
		
		// 查询条件
		String whereClause = "pm_merchantid = ? and pm_storeid = ? and pm_valid = ?";
		String[] whereArgs = { loginInfo.getInt("merchantid")+"",loginInfo.getInt("storeid")+"", VALUE_VALID_YES +""};
		
		// The -1 matches the not-logged-in result, so callers can tell "no count" apart from a
		// real count of 0.
		if(db == null) return -1;
		
		// 执行查询动作
		String tableName = _TABLE;
		// The alias lets the result column be found by the name "count" below.
		String[] columns = new String[]{"count(*) as count"};

		
		Cursor cursor = db.query(tableName, columns, whereClause, 
				whereArgs, null, null, null);
		try {
		
		// count(*) with no GROUP BY always yields one row, so the else branches only cover an
		// unexpected cursor.
		if(cursor.getCount() > 0){
			cursor.moveToNext();
			
			if(cursor.getColumnIndex("count") != -1)
				return cursor.getInt(cursor.getColumnIndex("count"));
			else
				return 0;
		}
		else
			return 0;
		} finally {
			// The finally block closes the cursor on every return path inside the try.
			cursor.close();
		}
	}

	/**
	 * 根据类型更新
	 * @param db
	 * @param update
	 * @param typeId
	 * @return boolean
	 */
	public static Boolean updateByTypeId(SQLiteDatabase db, ContentValues update, int typeId){
		
		// 权限验证
		if(UserAuth.validLogin() == false) return false;
				
		// 获取用户信息
		Bundle loginInfo = UserAuth.getLoginInfo();
		
		String tableName = _TABLE;
		String whereClause = "pm_merchantid = ? AND pm_storeid = ? AND pm_msgtypeid = ?";
		String[] whereArgs = { loginInfo.getInt("merchantid")+"",loginInfo.getInt("storeid")+"", typeId+""};
		
		// db.update returns the number of rows it changed. The result is false when no row
		// matched, even though the statement ran.
		int updated = db.update(tableName, update, whereClause, whereArgs);
		
		if(updated <= 0){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * 更新当前门店所有有效消息
	 * @param db
	 * @param update
	 * @return boolean
	 */
	public static Boolean update(SQLiteDatabase db, ContentValues update){
		
		// 权限验证
		if(UserAuth.validLogin() == false) return false;
				
		// 获取用户信息
		Bundle loginInfo = UserAuth.getLoginInfo();
		
		String tableName = _TABLE;
		String whereClause = "pm_merchantid = ? and pm_storeid = ? and pm_valid = ?";
		String[] whereArgs = { loginInfo.getInt("merchantid")+"",loginInfo.getInt("storeid")+"", VALUE_VALID_YES +""};
		
		// The same values are written to every valid row of the store. For example, setting
		// pm_valid to VALUE_VALID_NO would empty both queryList and queryCount.
		int updated = db.update(tableName, update, whereClause, whereArgs);
		
		if(updated <= 0){
			return false;
		}else{
			return true;
		}
		
	}
	
    /**
     * 
     * 清空表格
     * @param db
     * @return boolean
     */
    public static Boolean delete(SQLiteDatabase db) {
    	// 权限验证
		if(UserAuth.validLogin() == false) return false;
		
		// 执行删除动作
		int result = db.delete(_TABLE, null, null);
        // A null where clause removes every row, whatever its merchant or store. Deleting from an
        // already empty table returns false.
        if (result > 0) {
            return true;
        } else {
            return false;
        }
    }
	
	
	/**
	 * 获取插入列数据
	 * @return ContentValues
	 */
	public static ContentValues getInsertColumn(){
		
		// This is the default row, with ids at 0, the message not yet valid, and pm_addtime from
		// Function.getDateTime(0, null).
		ContentValues cv = new ContentValues();
		
		cv.put("pm_merchantid", 0);
		cv.put("pm_storeid", 0);
		cv.put("pm_msgtypeid", 0);
		cv.put("pm_msgtitle", "");
		cv.put("pm_count", 0.0);
		cv.put("pm_valid", VALUE_VALID_NO);
		cv.put("pm_addtime", Function.getDateTime(0, null));
		// This is a fixed placeholder time until a real refresh time is set.
		cv.put("pm_freshtime", "0000-00-00 00:00:00");
		
		return cv;
	}
	
	/**
	 * Rows are read from the cursor's current position onward. A null cursor gives an empty list,
	 * and closing the cursor is left to the caller.
	 */
	public static List<ContentValues> cursorToList(Cursor cursor) {

		List<ContentValues> data = new ArrayList<ContentValues>();

		if (cursor != null) {

			while (cursor.moveToNext()) {
				data.add(getContentValues(cursor));
			}
		}

		return data;
	}
	
	/**
	 * Each column is copied only if the cursor has it, so a query with a narrow projection gives a
	 * smaller ContentValues.
	 */
	public static ContentValues getContentValues(Cursor cursor) {
		ContentValues cv = new ContentValues();

		if (cursor.getColumnIndex("pm_id") != -1)
			cv.put("pm_id",
					cursor.getInt(cursor.getColumnIndex("pm_id")));
		
		if (cursor.getColumnIndex("pm_merchantid") != -1)
			cv.put("pm_merchantid",
			        cursor.getInt(cursor.getColumnIndex("pm_merchantid")));

		if (cursor.getColumnIndex("pm_storeid") != -1)
			cv.put("pm_storeid",
					cursor.getInt(cursor.getColumnIndex("pm_storeid")));
		
		if (cursor.getColumnIndex("pm_msgtypeid") != -1)
			cv.put("pm_msgtypeid",
					cursor.getInt(cursor.getColumnIndex("pm_msgtypeid")));
		
		if (cursor.getColumnIndex("pm_msgtitle") != -1)
			cv.put("pm_msgtitle",
					cursor.getString(cursor.getColumnIndex("pm_msgtitle")));
		
		// pm_count is read as a double, which matches the 0.0 default in getInsertColumn.
		if (cursor.getColumnIndex("pm_count") != -1)
			cv.put("pm_count",
					cursor.getDouble(cursor.getColumnIndex("pm_count")));
		
		if (cursor.getColumnIndex("pm_valid") != -1)
			cv.put("pm_valid",
					cursor.getInt(cursor.getColumnIndex("pm_valid")));
		
		if (cursor.getColumnIndex("pm_addtime") != -1)
			cv.put("pm_addtime",
					cursor.getString(cursor.getColumnIndex("pm_addtime")));
		
		if (cursor.getColumnIndex("pm_freshtime") != -1)
			cv.put("pm_freshtime",
					cursor.getString(cursor.getColumnIndex("pm_freshtime")));

		return cv;
	}
	
}
