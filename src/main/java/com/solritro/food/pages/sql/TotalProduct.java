/*
 * Reads and writes rows of the DT_TotalProduct SQLite table, limiting queries, counts and updates
 * to the merchant and store ids that UserAuth.getLoginInfo returns for the current login. Each
 * method that queries or changes the table returns false, -1 or an empty list when
 * UserAuth.validLogin fails, before any database access. Rows are keyed by tp_statdate alone, and
 * queryCountByStatdate and updateByStatdate share that key, so a caller can check for a row before
 * updating it or inserting one. cursorToList and getContentValues turn cursor rows into
 * ContentValues maps keyed by column name.
 */
package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.solritro.food.inc.UserAuth;

import java.util.ArrayList;
import java.util.List;

public class TotalProduct {

	private static final String _TABLE = "DT_TotalProduct";

	public static String getTableName() {
		return _TABLE;
	}

	public static ContentValues queryLastFresh(SQLiteDatabase db) {
		return new ContentValues();
	}

	/**
	 * Returns rows with tp_statdate from StaDate up to but excluding EndDate, in descending
	 * tp_statdate; a row dated exactly EndDate is not included.
	 */
	public static List<ContentValues> query(SQLiteDatabase db, String StaDate,
			String EndDate) {
		if (!UserAuth.validLogin()) {
			return new ArrayList<ContentValues>();
		}
		Bundle linfo = UserAuth.getLoginInfo();
		String selection = "tp_merchantid = ? AND tp_storeid = ? AND tp_statdate >= ? AND tp_statdate < ?";
		// The int ids from the login Bundle become strings for binding, so a storeid of 3 is
		// passed as "3".
		String[] selectionArgs = { linfo.getInt("merchantid") + "",
				linfo.getInt("storeid") + "", StaDate, EndDate };
		String orderby = "tp_statdate DESC";
		Cursor cursor = db.query(_TABLE, null, selection, selectionArgs, null,
				null, orderby);

		List<ContentValues> lists = cursorToList(cursor);

		// Closing is safe at this point because the list already holds every row's values.
		cursor.close();
		return lists;
	}

	/**
	 * Sums tp_totalamount over all of the store's rows with no date filter; returns -1 without a
	 * login and 0 if the sum column cannot be read.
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
		int sum = 0;
		if (cursor.getCount() > 0) {
			if (cursor != null && cursor.moveToNext()) {
				if (cursor.getColumnIndex("tp_sum") != -1) {
					sum = cursor.getInt(cursor.getColumnIndex("tp_sum"));
				}
			}
		}
		cursor.close();
		return sum;
	}

	/**
	 * Counts the store's rows for one statdate: 0 means none, -1 means no login.
	 */
	public static int queryCountByStatdate(SQLiteDatabase db, String statdate) {
		if (!UserAuth.validLogin()) {
			return -1;
		}
		Bundle linfo = UserAuth.getLoginInfo();

		String selection = "tp_merchantid = ? and tp_storeid = ? AND tp_statdate = ?";
		String[] selectionArgs = { linfo.getInt("merchantid") + "",
				linfo.getInt("storeid") + "", statdate + "" };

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
	 * Changes only the rows for this store and statdate and returns true when at least one
	 * changed; if none exists it returns false and adds nothing.
	 */
	public static Boolean updateByStatdate(SQLiteDatabase db, ContentValues cv,
			String statdate) {
		if (!UserAuth.validLogin()) {
			return false;
		}
		Bundle linfo = UserAuth.getLoginInfo();

		String where = "tp_merchantid = ? AND tp_storeid = ? AND tp_statdate = ?";
		String[] whereArgs = { linfo.getInt("merchantid") + "",
				linfo.getInt("storeid") + "", statdate + "" };

		int iret = db.update(_TABLE, cv, where, whereArgs);
		return iret > 0 ? true : false;
	}

	/**
	 * Clears the whole table regardless of merchant or store, and returns false when there was
	 * nothing to delete.
	 */
	public static Boolean delete(SQLiteDatabase db) {
		if (!UserAuth.validLogin()) {
			return false;
		}
		int iret = db.delete(_TABLE, null, null);
		return iret > 0 ? true : false;
	}

	/**
	 * A null or empty cv returns false without calling the database; otherwise the result is false
	 * only when SQLiteDatabase.insert returns -1.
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
	 * Starts from the cursor's current position, so rows already passed are not collected; a null
	 * cursor yields an empty list, and closing stays with the caller.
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
	 * Reads the current row into a map, copying only the nine tp_ columns checked below and
	 * skipping any the cursor lacks; the cursor position is not changed.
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
