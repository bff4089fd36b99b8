/*
 * Wraps the DT_RolesConfig SQLite table with static helpers that insert rows, read them back as
 * ContentValues, count or update one role's rows, and clear the table. Each public operation first
 * checks UserAuth.validLogin() and returns an empty or failed result when it is false. The count
 * and update methods limit rows to the merchant and store ids from UserAuth.getLoginInfo(). Reads
 * go through cursorToList and getContentValues, and the method that ran the query closes the
 * cursor.
 */
package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.solritro.food.inc.UserAuth;

import java.util.ArrayList;
import java.util.List;

public class RolesConfig {
	
	private static final String _TABLE = "DT_RolesConfig";
	public static String getTableName(){return _TABLE;}

	/**
	 * Returns false without touching the database when the login check fails or cv is null or
	 * empty; otherwise true unless SQLiteDatabase.insert returns -1.
	 */
	public static boolean insert(SQLiteDatabase db, ContentValues cv) {
		if (UserAuth.validLogin() == false) {
			return false;
		}
		if (cv == null || cv.size() <= 0) {
			return false;
		}
		long rowId = db.insert(_TABLE, null, cv);
		if (rowId != -1) {
			return true;
		} else {
			return false;
		}
	}
	
	public static List<ContentValues> QueryAll(SQLiteDatabase db) {
		List<ContentValues> data;
		if (UserAuth.validLogin() == false) {
			data = new ArrayList<ContentValues>();
		} else {
			String[] columns = null;
			// Null columns selects all columns, and with no selection every row comes back,
			// whatever its merchant or store.
			Cursor cursor = db.query(_TABLE, columns, null, null, null, null, null);
			data = RolesConfig.cursorToList(cursor);
			cursor.close();
		}
		return data;
	}
	
	public static int queryCountByRoleid(SQLiteDatabase db, int roleid) {
		// -1 is returned only when the login check fails; once the query runs, the result is 0 or
		// more.
		int amount = -1;
		if (UserAuth.validLogin() == false) {
			return amount;
		}
		Bundle bundle = UserAuth.getLoginInfo();
		String selection = "rc_merchantid = ? and rc_storeid = ? and rc_roleid = ?";
		String[] selectionArgs = new String[] {bundle.getInt("merchantid")+"", bundle.getInt("storeid")+"", roleid+""};
		String[] columns = new String[]{"count(*) as count"};
		String orderBy = null;
		Cursor cursor = db.query(_TABLE, columns, selection, selectionArgs, null, null, orderBy);
		amount = 0;
		// count(*) yields one row, for example 3 when three rows match merchant, store and roleid;
		// amount stays 0 if no row or no count column comes back.
		if (cursor.getCount() > 0) {
			cursor.moveToNext();
			if (cursor.getColumnIndex("count") != -1) {
				amount = cursor.getInt(cursor.getColumnIndex("count"));
			}
		}
		cursor.close();
		return amount;
	}
	
	public static Boolean updateByRoleid(SQLiteDatabase db, ContentValues cv, int roleid) {
		int affected = 0;
		if (UserAuth.validLogin() == false) {
			return false;
		}
		Bundle bundle = UserAuth.getLoginInfo();
		String whereClause = "rc_merchantid = ? AND rc_storeid = ? AND rc_roleid = ?";
		String[] whereArgs = new String[]{bundle.getInt("merchantid")+"", bundle.getInt("storeid")+"", roleid+""};
		// True when at least one row matched all three ids; a roleid with no stored row gives
		// false and inserts nothing.
		affected = db.update(_TABLE, cv, whereClause, whereArgs);
		if (affected > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 删除整个表
	 * @param db
	 * @return
	 */
	public static Boolean delete(SQLiteDatabase db) {
		int affected = 0;
		if (UserAuth.validLogin() == false) {
			return false;
		}
		// A null where clause removes all rows; an already empty table reports 0 affected rows, so
		// the result is false.
		affected = db.delete(_TABLE, null, null);
		if (affected > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Reads from the cursor's current position to the end without closing it, and returns an empty
	 * list when the login check fails, even for a non-null cursor.
	 */
	public static List<ContentValues> cursorToList(Cursor cursor) {
		List<ContentValues> data;
		if (UserAuth.validLogin() == false) {
			data = new ArrayList<ContentValues>();
		} else {
			data = new ArrayList<ContentValues>();
			if (cursor != null) {
				while(cursor.moveToNext()) {
					data.add(getContentValues(cursor));
				}
			}
		}
		return data;
	}
	
	/**
	 * Copies only the rc_ columns present in the current row, so a narrower projection gives a map
	 * without those keys.
	 */
	public static ContentValues getContentValues(Cursor cursor) {
		ContentValues cv = new ContentValues();
		if (cursor.getColumnIndex("rc_storeid") != -1) {
			cv.put("rc_storeid", cursor.getInt(cursor.getColumnIndex("rc_storeid")));
		}
		if (cursor.getColumnIndex("rc_merchantid") != -1) {
			cv.put("rc_merchantid", cursor.getInt(cursor.getColumnIndex("rc_merchantid")));
		}
		if (cursor.getColumnIndex("rc_valid") != -1) {
			cv.put("rc_valid", cursor.getInt(cursor.getColumnIndex("rc_valid")));
		}
		if (cursor.getColumnIndex("rc_roleid") != -1) {
			cv.put("rc_roleid", cursor.getInt(cursor.getColumnIndex("rc_roleid")));
		}
		if (cursor.getColumnIndex("rc_role") != -1) {
			cv.put("rc_role", cursor.getString(cursor.getColumnIndex("rc_role")));
		}
		if (cursor.getColumnIndex("rc_addtime") != -1) {
			cv.put("rc_addtime", cursor.getString(cursor.getColumnIndex("rc_addtime")));
		}
		return cv;
	}
}
