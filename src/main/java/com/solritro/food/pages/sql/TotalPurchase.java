/*
 * Reads and writes rows of the DT_TotalPurchase SQLite table, scoped to the merchant and store ids
 * that UserAuth.getLoginInfo returns for the current login. Each method that queries or changes
 * the table returns false, -1 or an empty list when UserAuth.validLogin fails. Rows are keyed by
 * tp_statdate, and queryCountByStatdate and updateByStatdate take that key, so a caller can check
 * for a row before updating it or inserting one. cursorToList and getContentValues convert cursor
 * rows into ContentValues keyed by column name.
 */
package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.solritro.food.inc.UserAuth;

import java.util.ArrayList;
import java.util.List;

public class TotalPurchase {

	private static final String _TABLE = "DT_TotalPurchase";

	public static String getTableName() {
		return _TABLE;
	}

	public static List<ContentValues> query(SQLiteDatabase db, String StaDate,
			String EndDate) {
		// 日期参数不参与查询，返回当前门店的全部记录
		if (!UserAuth.validLogin()) {
			return new ArrayList<ContentValues>();
		}
		Bundle linfo = UserAuth.getLoginInfo();
		String selection = "tp_merchantid = ? AND tp_storeid = ? ";
		String[] selectionArgs = { linfo.getInt("merchantid") + "",
				linfo.getInt("storeid") + "" };

		// No ORDER BY is passed, so the rows come back in whatever order SQLite returns them.
		Cursor cursor = db.query(_TABLE, null, selection, selectionArgs, null,
				null, null);

		List<ContentValues> lists = cursorToList(cursor);

		cursor.close();
		return lists;
	}
	
	/**
	 * Counts the store's rows for one statdate and returns 0 when there are none, -1 without a
	 * login.
	 */
	public static int  queryCountByStatdate(SQLiteDatabase db,String statdate) {
		if (!UserAuth.validLogin()) {
			return -1;
		}
		Bundle linfo = UserAuth.getLoginInfo();

		String selection = "tp_merchantid = ? and tp_storeid = ? AND tp_statdate = ?";
		String[] selectionArgs = { linfo.getInt("merchantid") + "",
				linfo.getInt("storeid") + "", statdate + "",  };

		String column = "count(*) as count";

		String[] columns = { column };
		Cursor cursor = db.query(_TABLE, columns, selection,
				selectionArgs, null, null, null);
		int count = 0;
		if (cursor.getCount() > 0) {
			if (cursor != null && cursor.moveToNext()) {
				if (cursor.getColumnIndex("count") != -1) {
					count = cursor.getInt(cursor.getColumnIndex("count"));
				}
			}
		}
		cursor.close();
		return count;
	}
	
	/**
	 * True only when at least one row for this store and statdate was changed; with no such row
	 * nothing is written and false is returned.
	 */
	public static Boolean updateByStatdate(SQLiteDatabase db,
			ContentValues cv, String statdate) {
		if (!UserAuth.validLogin()) {
			return false;
		}
		Bundle linfo = UserAuth.getLoginInfo();

		String where = "tp_merchantid = ? AND tp_storeid = ? AND tp_statdate = ?";
		String[] whereArgs = { linfo.getInt("merchantid") + "",
				linfo.getInt("storeid") + "" ,statdate+""};

		int iret = db.update(_TABLE, cv, where, whereArgs);
		return iret > 0 ? true : false;
	}

	/**
	 * Rejects a null or empty cv before calling the database; a -1 from SQLiteDatabase.insert,
	 * which signals failure, also gives false.
	 */
	public static Boolean insert(SQLiteDatabase db, ContentValues cv) {
		if (!UserAuth.validLogin()) {
			return false;
		}
		if (cv == null || cv.size() <= 0) {
			return false;
		}

		return db.insert(_TABLE, null, cv) != -1;
	}

	/**
	 * Deletes all rows in the table, not only the current store's; an empty table gives false
	 * because no row was removed.
	 */
	public static Boolean delete(SQLiteDatabase db) {
		if (!UserAuth.validLogin()) {
			return false;
		}
		int iret = db.delete(_TABLE, null, null);
		return iret > 0 ? true : false;
	}

	/**
	 * Walks forward from the cursor's current position with moveToNext; a null cursor gives an
	 * empty list, and the caller keeps responsibility for closing it.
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
	 * Copies only the columns the cursor has, so a partial projection yields a smaller map;
	 * tp_totalamount is read as an int and tp_totalamount2 and tp_totalprice as doubles.
	 */
	public static ContentValues getContentValues(Cursor cursor) {
		ContentValues cv = new ContentValues();

		if (cursor.getColumnIndex("tp_id") != -1) {
			cv.put("tp_id", cursor.getInt(cursor.getColumnIndex("tp_id")));
		}
		if (cursor.getColumnIndex("tp_merchantid") != -1) {
			cv.put("tp_merchantid",
					cursor.getInt(cursor.getColumnIndex("tp_merchantid")));
		}
		if (cursor.getColumnIndex("tp_storeid") != -1) {
			cv.put("tp_storeid",
					cursor.getInt(cursor.getColumnIndex("tp_storeid")));
		}
		if (cursor.getColumnIndex("tp_amounttype") != -1) {
			cv.put("tp_amounttype",
					cursor.getInt(cursor.getColumnIndex("tp_amounttype")));
		}
		if (cursor.getColumnIndex("tp_valid") != -1) {
			cv.put("tp_valid", cursor.getInt(cursor.getColumnIndex("tp_valid")));
		}
		if (cursor.getColumnIndex("tp_totalamount") != -1) {
			cv.put("tp_totalamount",
					cursor.getInt(cursor.getColumnIndex("tp_totalamount")));
		}
		if (cursor.getColumnIndex("tp_totalamount2") != -1) {
			cv.put("tp_totalamount2",
					cursor.getDouble(cursor.getColumnIndex("tp_totalamount2")));
		}
		if (cursor.getColumnIndex("tp_totalprice") != -1) {
			cv.put("tp_totalprice",
					cursor.getDouble(cursor.getColumnIndex("tp_totalprice")));
		}
		if (cursor.getColumnIndex("tp_statdate") != -1) {
			cv.put("tp_statdate",
					cursor.getString(cursor.getColumnIndex("tp_statdate")));
		}
		if (cursor.getColumnIndex("tp_freshtime") != -1) {
			cv.put("tp_freshtime",
					cursor.getString(cursor.getColumnIndex("tp_freshtime")));
		}
		if (cursor.getColumnIndex("tp_addtime") != -1) {
			cv.put("tp_addtime",
					cursor.getString(cursor.getColumnIndex("tp_addtime")));
		}

		return cv;
	}
}
