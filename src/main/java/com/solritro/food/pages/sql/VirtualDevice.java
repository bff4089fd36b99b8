/*
 * Reads and writes the local DT_VirtualDevice table, whose rows hold merchant, store, device id,
 * bind type, a validity flag and two timestamps. Writes go through insert and delete, and both can
 * require UserAuth.validLogin to pass. The query methods read every row and turn each cursor row
 * into a ContentValues through cursorToList and getContentValues. getInsertColumn builds a default
 * row for insert, and queryDeviceid returns just the device id of the first row read.
 */
package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;

import java.util.ArrayList;
import java.util.List;

/**
 * 虚拟设备号表
 *
 */
public class VirtualDevice {
	// 绑定的类型
	public static final int VALUES_BINDTYPE_DEFAULT = 0;  //0:默认
	// 是否使用
	public static final int VALUES_VALID_NO = 0;      //0:失效
	/**
	 * These values are stored in vd_valid; getInsertColumn sets VALUES_VALID_YES.
	 */
	public static final int VALUES_VALID_YES = 1;     //1:有效


	
	private static final String _TABLE = "DT_VirtualDevice";

	/**
	 * sql数据库获储存的表名称
	 *
	 * @return 表名称
	 */
	public static String getTableName() {

		return _TABLE;
	}

	/**
	 * 检查表是否存在
	 *
	 * @param db
	 *            数据库
	 * @return true存在 false不存在
	 */
	public static Boolean isTableExists(SQLiteDatabase db) {

		// The table name is a fixed constant, so it is written straight into the SQL instead of
		// being bound as an argument.
		String sqlString = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='"
				+ getTableName() + "'";
		Cursor cursor = db.rawQuery(sqlString, null);
		// count(*) 总是返回一行，需读取计数值
		boolean exists = cursor.moveToFirst() && cursor.getInt(0) > 0;
		// The count has already been read into exists, so the cursor can be closed before
		// returning.
		cursor.close();
		return exists;
	}

	/**
	 * 插入一条记录
	 *
	 * @param login
	 *            是否需要登录,true需要登录，false不需要登录
	 * @param db
	 *            Sqlite数据库。
	 * @param contentValues
	 *            要插入的数据
	 * @return true 插入成功，false 插入失败
	 */
	public static Boolean insert(Boolean login, SQLiteDatabase db, ContentValues contentValues) {

		// The login check comes first, so with login true and no valid login the call returns
		// false without touching the database.
		if (login) {
			// 验证登录

			if (UserAuth.validLogin() == false) {
				return false;
			}
		}
		// Null or empty values return false without calling insert.
		if ((contentValues != null) && (contentValues.size() > 0)) {
			// SQLiteDatabase.insert returns the new row id, or -1 on error. That -1 is the only
			// failure case this method reports.
			if (db.insert(_TABLE, null, contentValues) == -1) {
				// 插入失败
				return false;
			} else {
				return true;
			}
		} else {
			return false;

		}

	}


	
	/**
	 * 查询本地表所有数据
	 *
	 * @param db
	 *            Sqlite数据库。
	 * @return 返回查询结果集
	 */
	public static List<ContentValues> queryAll(SQLiteDatabase db) {
		// No projection, filter or order is given, so every column of every row comes back in
		// whatever order SQLite returns. query below does the same.
		Cursor cursor = db.query(_TABLE,
				null, null, null, null, null, null);
		List<ContentValues> contentValues = cursorToList(cursor);

		cursor.close();
		return contentValues;
	}

	/**
	 * 查询本地表数据
	 *
	 * @param db
	 *            Sqlite数据库。
	 * @return 返回查询结果集
	 */
	public static List<ContentValues> query(SQLiteDatabase db) {
		Cursor cursor = db.query(_TABLE,
				null, null, null, null, null, null);
		List<ContentValues> contentValues = cursorToList(cursor);

		cursor.close();
		return contentValues;
	}

	/**
	 * 查询设备号，取第一行
	 *
	 * @param db
	 *            Sqlite数据库。
	 * @return 返回设备号，无数据时返回null
	 */
	public static String queryDeviceid(SQLiteDatabase db) {

		//需查询的字段数组
		String[] selectColumn = {"vd_deviceid"};

		// 数据表名,查询字段,查询条件,条件中占位符参数,以哪些列分组,对分组进行筛选的条件,降序升序
		Cursor cursor = db.query(_TABLE,
				selectColumn, null, null, null, null,null);
		// The projection holds only vd_deviceid, so each ContentValues gets that single key. There
		// is no ORDER BY, so "first" means whichever row SQLite returns first.
		List<ContentValues> list = cursorToList(cursor);

		String deviceid = null;
		// Closing here is fine because cursorToList has already copied the rows into the list.
		cursor.close();
		if(list != null && list.size() > 0){
			// getAsString returns null if the column is NULL, so callers can get null even when a
			// row exists.
			deviceid = list.get(0).getAsString("vd_deviceid");
			list.clear();
		}

		return deviceid;
	}


	/**
	 * 删除所有数据
	 *
	 * @param db
	 *            Sqlite数据库。
	 * @return true 有数据被删除，false 未登录或无数据被删除
	 */
	public static Boolean delete(SQLiteDatabase db) {

		// Unlike insert, delete always requires a valid login.
		if (UserAuth.validLogin() == false) {
			return false;
		}
		// A null where clause deletes every row and returns the count. An empty table gives 0,
		// which is reported as false.
		int affected = db.delete(_TABLE, null, null);
		if (affected > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 返回带默认值的插入字段
	 *
	 * @return ContentValues
	 */
	public static ContentValues getInsertColumn() {
		ContentValues contentValues = new ContentValues();
		contentValues.put("vd_merchantid",0);
		contentValues.put("vd_storeid",0);
		contentValues.put("vd_deviceid","");
		contentValues.put("vd_bindtype",VALUES_BINDTYPE_DEFAULT);
		contentValues.put("vd_valid",VALUES_VALID_YES);
		// Both timestamps come from the same Function.getDateTime call, and vd_deviceid starts as
		// an empty string for the caller to replace.
		contentValues.put("vd_addtime",Function.getDateTime(0, null));
		contentValues.put("vd_bindtime",Function.getDateTime(0, null));
		return contentValues;
	}

	/**
	 * 遍历Cursor对象，并将值存到List的ContentValues中
	 *
	 * @param cursor
	 *            查询结果
	 * @return 并将值存到List的ContentValues
	 */
	public static List<ContentValues> cursorToList(Cursor cursor) {
		List<ContentValues> list = new ArrayList<ContentValues>();
		if (cursor != null) {
			// moveToNext starts from the cursor's current position; a new query cursor sits before
			// row 0, so reading starts at the first row. This method does not close the cursor;
			// the caller must.
			while (cursor.moveToNext()) {
				list.add(getContentValues(cursor));
			}
		}

		return list;

	}

	/**
	 * 将游标拿出的数据放到ContentValues中
	 *
	 * @param cursor
	 *            查询结果
	 * @return 通过cursor得到ContentValues
	 */
	public static ContentValues getContentValues(Cursor cursor) {
		ContentValues values = new ContentValues();
		// 判断当前表中是否有此字段，如无此字段，getColumnIndex返回值为-1


		if (cursor.getColumnIndex("vi_id") != -1) {
			values.put("vi_id",cursor.getInt(cursor.getColumnIndex("vi_id")));

		}

		if (cursor.getColumnIndex("vd_merchantid") != -1) {
			values.put("vd_merchantid",cursor.getInt(cursor.getColumnIndex("vd_merchantid")));

		}

		if (cursor.getColumnIndex("vd_storeid") != -1) {
			values.put("vd_storeid",cursor.getInt(cursor.getColumnIndex("vd_storeid")));

		}


		if (cursor.getColumnIndex("vd_deviceid") != -1) {
			// vd_deviceid and the two timestamps are read as strings; every other column is read
			// as an int.
			values.put("vd_deviceid", cursor.getString(cursor.getColumnIndex("vd_deviceid")));

		}

		if (cursor.getColumnIndex("vd_bindtype") != -1) {
			values.put("vd_bindtype", cursor.getInt(cursor.getColumnIndex("vd_bindtype")));

		}

		if (cursor.getColumnIndex("vd_valid") != -1) {
			values.put("vd_valid", cursor.getInt(cursor.getColumnIndex("vd_valid")));

		}


		if (cursor.getColumnIndex("vd_addtime") != -1) {
			values.put("vd_addtime", cursor.getString(cursor.getColumnIndex("vd_addtime")));

		}

		if (cursor.getColumnIndex("vd_bindtime") != -1) {
			values.put("vd_bindtime", cursor.getString(cursor.getColumnIndex("vd_bindtime")));

		}

		return values;
	}





}
