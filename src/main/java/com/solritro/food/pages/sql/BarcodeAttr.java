/*
 * Stores extra key/value attributes for each product barcode in the DT_BarcodeAttr SQLite table.
 * Each row is identified by merchant, store, barcode and attribute key, and both
 * queryCountByProdcodeAndAttrkey and updateByProdcodeAndAttrkey use those four values in their
 * filter. New rows come from the getInsertColumn template, and rows read back pass through
 * cursorToList and getContentValues. Counting, insert, update and delete all check
 * UserAuth.validLogin() first; queryAll does not.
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

public class BarcodeAttr {
	/**
	 * Every method reaches this name through getTableName.
	 */
	private static final String _TABLE = "DT_BarcodeAttr";
	
	/**
	 * Rows built from getInsertColumn start with VALUE_VALID_NO, so the 1 flag has to be set
	 * explicitly.
	 */
	public static int VALUE_VALID_YES = 1;
	public static int VALUE_VALID_NO = 0;
	
	/**
	 * @return 扩展表名
	 */
	public static String getTableName() {
		return _TABLE;
	}
	
	/**
	 * 判断扩展表是否存在
	 * @param db SQLiteDatabase
	 * @return Boolean
	 */
	public static Boolean isTableExists(SQLiteDatabase db) {
		// Gives a count of 1 when DT_BarcodeAttr exists and 0 otherwise; the value is read before
		// the cursor closes.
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
			// A null or empty map is refused before db.insert, which returns -1 on error.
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
		// Every row of every merchant and store, with no login check.
		Cursor cursor = db.query(getTableName(), null, null, null, null, null, null);
		List<ContentValues> data = cursorToList(cursor);
		cursor.close();
		return data;
	}
	
	/**
	 * 读取指定产品和扩展属性的数据数
	 * @param db SQLiteDatabase
	 * @param prodcode 条码
	 * @param attrkey 扩展属性字段
	 * @return Integer
	 */
	public static int queryCountByProdcodeAndAttrkey(SQLiteDatabase db, String prodcode, String attrkey) {
		if (!UserAuth.validLogin()) {
			// -1 means no login, which is distinct from 0 matching rows, so callers can tell the
			// two apart.
			return -1;
		} else {
			Bundle userinfo = UserAuth.getLoginInfo();
			String selectfield = "ba_merchantid = ? and ba_storeid = ? AND ba_prodcode = ? AND ba_attrkey = ?";
			String[] selectarg = {
					"" + userinfo.getInt("merchantid"), 
					"" + userinfo.getInt("storeid"),
					"" + prodcode,
					"" + attrkey};
			// The alias lets the count be found by name with getColumnIndex("count") below.
			String[] cols = {"count(*) as count"};
			Cursor cursor = db.query(getTableName(), cols, selectfield, selectarg, null, null, null);
			int count = 0;
			// An aggregate query yields one row, so for two matching attribute rows the single row
			// holds 2; a missing row or column leaves count at 0.
			if (cursor.getCount() > 0) {
				cursor.moveToNext();
				if (cursor.getColumnIndex("count") != -1) {
					count = cursor.getInt(cursor.getColumnIndex("count"));
				}
			}
			cursor.close();
			return count;
		}
	}
	
	/**
	 * 根据产品和扩展属性更新数据
	 * @param db SQLiteDatabase
	 * @param prodcode 条码
	 * @param attrkey 扩展属性字段
	 * @return Boolean
	 */
	public static Boolean updateByProdcodeAndAttrkey(SQLiteDatabase db, String prodcode, String attrkey, ContentValues values) {
		if (!UserAuth.validLogin()) {
			return false;
		} else {
			Bundle userinfo = UserAuth.getLoginInfo();
			String whereClause = "ba_merchantid = ? and ba_storeid = ? AND ba_prodcode = ? AND ba_attrkey = ?";
			String[] whereArgs = {
					"" + userinfo.getInt("merchantid"), 
					"" + userinfo.getInt("storeid"), 
					"" + prodcode,
					"" + attrkey};
			// Rewrites only the columns present in values, on rows matching all four keys; false
			// is returned both without a login and when no row matched.
			int i = db.update(getTableName(), values, whereClause, whereArgs);
			return (i > 0);
		}
	}
	
	/**
	 * 清空数据表
	 * @param db SQLiteDatabase
	 * @return Boolean
	 */
	public static Boolean delete(SQLiteDatabase db) {
		if (!UserAuth.validLogin()) {
			return false;
		} else {
			// Clears the whole table across all merchants and stores; an empty table returns
			// false.
			int i = db.delete(getTableName(), null, null);
			return (i > 0);
		}
	}
	
	/********************************************* 内部功能时 **********************************************/
	
	/**
	 * 获取要写入的字段值
	 * @return ContentValues
	 */
	public static ContentValues getInsertColumn() {
		// Builds a new map on each call; merchant, store, barcode and key must be filled before
		// insert, or the four-key lookups above will not find the row.
		ContentValues values = new ContentValues();
		values.put("ba_merchantid"		, 0);				// 商字id
		values.put("ba_storeid"			, 0);				// 店铺id
		values.put("ba_prodcode"		, "");				// 产品条码
		values.put("ba_attrkey"			, "");				// 扩展属性名称字段名
		values.put("ba_attval"			, "");				// 扩展属性值
		values.put("ba_valid"			, VALUE_VALID_NO);				// 是否有效
		// The add time comes from Function.getDateTime(0, null) when this map is built.
		values.put("ba_addtime"			, Function.getDateTime(0, null));	// 添加时间
		// The refresh time starts as a fixed all-zero text value instead of a generated time.
		values.put("ba_freshtime"		, "0000-00-00 00:00:00");	// 刷新数据时间
		return values;
	}
	
	/**
	 * Cursor转换成ContentValues列表
	 * @param cursor
	 * @return List<ContentValues>
	 */
	public static List<ContentValues> cursorToList(Cursor cursor) {
		// A null or empty cursor gives an empty list; closing the cursor is left to the caller.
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
		// Each column is copied only when the cursor contains it, so a partial projection yields a
		// partial map with missing keys rather than null values.
		ContentValues values = new ContentValues();
		// 产品扩展id
		if (cursor.getColumnIndex("ba_id") != -1) {
			values.put("ba_id"				, cursor.getInt(cursor.getColumnIndex("ba_id")));
		}
		
		// 商字id
		if (cursor.getColumnIndex("ba_merchantid") != -1) {
			values.put("ba_merchantid"		, cursor.getInt(cursor.getColumnIndex("ba_merchantid")));
		}
		// 店铺id
		if (cursor.getColumnIndex("ba_storeid") != -1) {
			values.put("ba_storeid"			, cursor.getInt(cursor.getColumnIndex("ba_storeid")));
		}
		// 条码
		if (cursor.getColumnIndex("ba_prodcode") != -1) {
			values.put("ba_prodcode"		, cursor.getString(cursor.getColumnIndex("ba_prodcode")));
		}
		// 是否有效
		if (cursor.getColumnIndex("ba_valid") != -1) {
			values.put("ba_valid"			, cursor.getInt(cursor.getColumnIndex("ba_valid")));
		}
		// 扩展属性名称字段名
		if (cursor.getColumnIndex("ba_attrkey") != -1) {
			values.put("ba_attrkey"			, cursor.getString(cursor.getColumnIndex("ba_attrkey")));
		}
		// 扩展属性值
		if (cursor.getColumnIndex("ba_attval") != -1) {
			values.put("ba_attval"			, cursor.getString(cursor.getColumnIndex("ba_attval")));
		}
		// 添加时间
		if (cursor.getColumnIndex("ba_addtime") != -1) {
			values.put("ba_addtime"			, cursor.getString(cursor.getColumnIndex("ba_addtime")));
		}
		// 属性值更新时间
		if (cursor.getColumnIndex("ba_freshtime") != -1) {
			values.put("ba_freshtime"		, cursor.getString(cursor.getColumnIndex("ba_freshtime")));
		}
		return values;
	}
}
