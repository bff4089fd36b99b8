/*
 * Reads and writes rows of the DT_TotalPrepare SQLite table, limiting every lookup, count and
 * update to the merchant and store ids that UserAuth.getLoginInfo returns for the current login.
 * Each method that queries or changes the table first checks UserAuth.validLogin. Without a login
 * it returns false, -1 or an empty list before touching the database. Rows are keyed by tp_io
 * together with tp_statdate, and queryCountByIoAndStatdate and updateByIoAndStatdate take that
 * same key, so a caller can look for an existing row before choosing between update and insert.
 * Query results pass through cursorToList and getContentValues, which turn each cursor row into a
 * ContentValues keyed by column name.
 */
package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.solritro.food.inc.UserAuth;

import java.util.ArrayList;
import java.util.List;

public class TotalPrepare {

	/**
	 * Not private, so other classes in this package can read the table name directly as well as
	 * through getTableName.
	 */
	static final String _TABLE = "DT_TotalPrepare";

	public static String getTableName() {
		return _TABLE;
	}

	/**
	 * Returns false for a null or empty cv, since there would be no column to write; otherwise
	 * true unless SQLiteDatabase.insert reports failure with -1.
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
	 * Removes every row in the table with no merchant or store filter. The result is true only
	 * when at least one row went, so an already empty table gives false.
	 */
	public static Boolean delete(SQLiteDatabase db) {
		if (!UserAuth.validLogin()) {
			return false;
		}
		int iret = db.delete(_TABLE, null, null);
		return iret > 0 ? true : false;
	}

	/**
	 * Selects the half-open range from StaDate up to but not including EndDate, so a row whose
	 * tp_statdate equals EndDate is left out; results come back in descending tp_statdate.
	 */
	public static List<ContentValues> query(SQLiteDatabase db, String StaDate,
			String EndDate) {
		if (!UserAuth.validLogin()) {
			return new ArrayList<ContentValues>();
		}
		Bundle linfo = UserAuth.getLoginInfo();
		String selection = "tp_merchantid = ? AND tp_storeid = ? AND tp_statdate >= ? AND tp_statdate < ?";
		// Selection arguments must be strings, so the int ids are concatenated with "", turning a
		// merchantid of 7 into "7"; Bundle.getInt yields 0 when a key is absent.
		String[] selectionArgs = { linfo.getInt("merchantid") + "",
				linfo.getInt("storeid") + "", StaDate, EndDate };
		String orderby = "tp_statdate DESC";
		Cursor cursor = db.query(_TABLE, null, selection, selectionArgs, null,
				null, orderby);

		List<ContentValues> lists = cursorToList(cursor);

		// The cursor can be closed here because cursorToList has already read every row into the
		// list.
		cursor.close();
		return lists;
	}

	/**
	 * Adds up tp_totalamount over all of the store's rows with no date filter, returning -1
	 * without a login and 0 when the sum cannot be read.
	 */
	public static int QueryAllNumber(SQLiteDatabase db) {
		if (!UserAuth.validLogin()) {
			return -1;
		}
		Bundle linfo = UserAuth.getLoginInfo();

		String selection = "tp_merchantid = ? and tp_storeid = ? ";
		String[] selectionArgs = { linfo.getInt("merchantid") + "",
				linfo.getInt("storeid") + "", };

		String column = "SUM(tp_totalamount) as tp_sum";

		String[] columns = { column };
		Cursor cursor = db.query(_TABLE, columns, selection, selectionArgs,
				null, null, null);
		int ret = 0;
		if (cursor.getCount() > 0) {
			if (cursor != null && cursor.moveToNext()) {
				if (cursor.getColumnIndex("tp_sum") != -1) {
					// The sum is read with getInt, so it comes back as an int.
					ret = cursor.getInt(cursor.getColumnIndex("tp_sum"));
				}
			}
		}
		cursor.close();
		return ret;
	}

	/**
	 * Returns the number of rows matching both io and statdate: 0 when none exist, -1 without a
	 * login.
	 */
	public static int queryCountByIoAndStatdate(SQLiteDatabase db, int io,
			String statdate) {
		if (!UserAuth.validLogin()) {
			return -1;
		}
		Bundle linfo = UserAuth.getLoginInfo();

		String selection = "tp_merchantid = ? and tp_storeid = ? AND tp_io = ? AND tp_statdate = ?";
		String[] selectionArgs = { linfo.getInt("merchantid") + "",
				linfo.getInt("storeid") + "", io + "", statdate + "" };

		String column = "count(*) as count";

		String[] columns = { column };
		Cursor cursor = db.query(_TABLE, columns, selection, selectionArgs,
				null, null, null);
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
	 * cv holds only the new column values; true means at least one matching row changed, while no
	 * row for that io and date gives false and inserts nothing.
	 */
	public static Boolean updateByIoAndStatdate(SQLiteDatabase db,
			ContentValues cv, int io, String statdate) {
		if (!UserAuth.validLogin()) {
			return false;
		}
		Bundle linfo = UserAuth.getLoginInfo();

		String where = "tp_merchantid = ? AND tp_storeid = ? AND tp_io = ?  AND tp_statdate = ?";
		String[] whereArgs = { linfo.getInt("merchantid") + "",
				linfo.getInt("storeid") + "", io + "", statdate + "" };

		int iret = db.update(_TABLE, cv, where, whereArgs);
		return iret > 0 ? true : false;
	}

	/**
	 * Collects rows by calling moveToNext from the cursor's current position, so a fresh cursor
	 * yields every row; a null cursor gives an empty list, and closing the cursor is left to the
	 * caller.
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
	 * Copies only the columns the cursor actually has, skipping any whose index is -1, so it also
	 * works on partial projections; it reads the current row without moving the cursor.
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
		// tp_totalamount is read as an int, while tp_totalamount2 and tp_totalprice below are read
		// as doubles.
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

		if (cursor.getColumnIndex("tp_io") != -1) {
			cv.put("tp_io", cursor.getInt(cursor.getColumnIndex("tp_io")));
		}

		return cv;
	}

}
