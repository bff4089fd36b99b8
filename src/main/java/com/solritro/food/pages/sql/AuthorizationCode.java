/*
 * Keeps authorization codes in the DT_AuthorizationCode SQLite table, using the same static
 * pattern as the other table helpers: getInsertColumn supplies a default row for insert, and
 * queries go through cursorToList and getContentValues. query(db, valid) requires a login, limits
 * rows to the login's merchantid and storeid, and selects only az_id and az_authorcode. Both
 * delete methods require a login but never filter by merchant or store, and the code-specific
 * delete removes every row that holds that code.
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
 * 	授权码
 *
 */
public class AuthorizationCode {
	
	/**
	 * Every method reaches this name through getTableName.
	 */
	private static final String _TABLE = "DT_AuthorizationCode";
	
	// 可用
	public static final int VALUES_VALID_YES = 1;
	// 不可用
	public static final int VALUES_VALID_NO = 0;
	
	/**
	 * @return 授权表名
	 */
	public static String getTableName() {
		return _TABLE;
	}
	
	/**
	 * 判断授权表是否存在
	 * @param db SQLiteDatabase
	 * @return Boolean
	 */
	public static Boolean isTableExists(SQLiteDatabase db) {
		// Gives a count of 1 when DT_AuthorizationCode exists and 0 otherwise; the result is read
		// before the cursor is closed.
		String sql = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='" + getTableName() + "'";
		Cursor cursor = db.rawQuery(sql, null);
		// count(*) 总是返回一行, 需读取计数值
		boolean exists = cursor.moveToFirst() && cursor.getInt(0) > 0;
		cursor.close();
		return exists;
	}
	
	
	/********************************************* 基本操作时 **********************************************/
	/**
	 * 插入数据
	 * @param db SQLiteDatabase
	 * @param values ContentValues
	 * @return Boolean
	 */
	public static Boolean insert(SQLiteDatabase db, ContentValues values) {
		if (!UserAuth.validLogin()) {
			return false;
		} else {
			// A null or empty map is refused before db.insert, which returns -1 on error; true
			// means a row was added.
			if (values == null || values.size() <= 0) {
				return false;
			} else {
				long id = db.insert(getTableName(), null, values);
				return (id != -1);
			}
		}
	}
	
	/**
	 * 读取所有数据
	 * @param db SQLiteDatabase
	 * @return List<ContentValues>
	 */
	public static List<ContentValues> queryAll(SQLiteDatabase db) {
		// Reads every column of every row with no login or merchant check; query(db) does the
		// same.
		Cursor cursor = db.query(getTableName(), null, null, null, null, null, null);
		List<ContentValues> data = cursorToList(cursor);
		cursor.close();
		return data;
	}
	
	/**
	 * 读取所有数据
	 * @param db SQLiteDatabase
	 * @return List<ContentValues>
	 */
	public static List<ContentValues> query(SQLiteDatabase db) {
		Cursor cursor = db.query(getTableName(), null, null, null, null, null, null);
		List<ContentValues> data = cursorToList(cursor);
		cursor.close();
		return data;
	}
	
	/**
	 * 按有效状态读取授权码
	 * @param db SQLiteDatabase
	 * @param valid int
	 * @return List<ContentValues>
	 */
	public static List<ContentValues> query(SQLiteDatabase db, int valid) {
		List<ContentValues> data = null;
		// Without a login the result is an empty list rather than null.
		if (!UserAuth.validLogin()) {
			data = new ArrayList<ContentValues>();
		} else {
			Bundle userinfo = UserAuth.getLoginInfo();
			// valid is compared as a bound string, so passing VALUES_VALID_YES selects rows with
			// az_valid 1.
			String selectfield = "az_merchantid = ? AND az_storeid = ? AND az_valid = ?";
			String[] selectarg = {
					"" + userinfo.getInt("merchantid"), 
					"" + userinfo.getInt("storeid"), 
					"" + valid};
			// Only id and code are selected, so getContentValues returns two-key maps here, for
			// example {az_id=7, az_authorcode=...}, and a read of az_valid from them finds
			// nothing.
			String[] selectcol = {
					"az_id",
					"az_authorcode"
					};
			Cursor cursor = db.query(getTableName(), selectcol, selectfield, selectarg, null, null, null);
			data = cursorToList(cursor);
			cursor.close();
		}
		return data;
	}
	
	/**
	 * 清空授权表
	 * @param db SQLiteDatabase
	 * @return Boolean
	 */
	public static Boolean delete(SQLiteDatabase db) {
		if (!UserAuth.validLogin()) {
			return false;
		} else {
			// Removes every row of the table; an already empty table also returns false.
			int i = db.delete(getTableName(), null, null);
			return (i > 0);
		}
	}
	
	/**
	 * 删除指定的授权码
	 * @param db SQLiteDatabase
	 * @return Boolean
	 */
	public static Boolean delete(SQLiteDatabase db, String authorCode) {
		if (!UserAuth.validLogin()) {
			return false;
		} else {
			// Matches on the code alone, not on merchant or store, and returns true when at least
			// one row was removed; a null code is bound as the text "null".
			int i = db.delete(getTableName(), "az_authorcode = ?", new String[]{""+authorCode});
			return (i > 0);
		}
	}
	
	/********************************************* 内部功能时 **********************************************/
	
	/**
	 * 获取要写入的字段值
	 * @return ContentValues
	 */
	public static ContentValues getInsertColumn() {
		// Returns a new map on each call; merchant and store start at 0 and must be set before
		// insert for query(db, valid) to find the row.
		ContentValues values = new ContentValues();
		values.put("az_merchantid"		, 0);						// 商字id
		values.put("az_storeid"			, 0);						// 店铺id
		values.put("az_operuser"		, "");						// 创建用户
		
		// New codes start as usable, so they appear in query(db, VALUES_VALID_YES).
		values.put("az_valid"			, VALUES_VALID_YES);		// 默认可用
		values.put("az_authorcode"		, "");						// 授权码内容
		values.put("az_addtime"			, Function.getDateTime(0, null));		// 添加时间
		return values;
	}
	
	/**
	 * Cursor转换成ContentValues列表
	 * @param cursor
	 * @return List<ContentValues>
	 */
	public static List<ContentValues> cursorToList(Cursor cursor) {
		// Returns an empty list for a null cursor, and leaves closing the cursor to the caller.
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (cursor != null) {
			while(cursor.moveToNext()) {
				data.add(getContentValues(cursor));
			}
		}
		return data;
	}
	
	/**
	 * Cursor转换成ContentValues
	 * @param cursor
	 * @return ContentValues
	 */
	public static ContentValues getContentValues(Cursor cursor) {
		// Copies only the columns the cursor has, which lets it serve both full queries and the
		// two-column projection in query(db, valid).
		ContentValues values = new ContentValues();
		// 授权码编号
		if (cursor.getColumnIndex("az_id") != -1) {
			values.put("az_id"				, cursor.getInt(cursor.getColumnIndex("az_id")));
		}
		
		// 商字id
		if (cursor.getColumnIndex("az_merchantid") != -1) {
			values.put("az_merchantid"		, cursor.getInt(cursor.getColumnIndex("az_merchantid")));
		}
		// 店铺id
		if (cursor.getColumnIndex("az_storeid") != -1) {
			values.put("az_storeid"			, cursor.getInt(cursor.getColumnIndex("az_storeid")));
		}
		// 操作用户
		if (cursor.getColumnIndex("az_operuser") != -1) {
			values.put("az_operuser"		, cursor.getString(cursor.getColumnIndex("az_operuser")));
		}
		// 是否有效
		if (cursor.getColumnIndex("az_valid") != -1) {
			values.put("az_valid"			, cursor.getInt(cursor.getColumnIndex("az_valid")));
		}
		// 授权码内容
		if (cursor.getColumnIndex("az_authorcode") != -1) {
			values.put("az_authorcode"		, cursor.getString(cursor.getColumnIndex("az_authorcode")));
		}
		// 添加时间
		if (cursor.getColumnIndex("az_addtime") != -1) {
			values.put("az_addtime"			, cursor.getString(cursor.getColumnIndex("az_addtime")));
		}
		
		return values;
	}
}
