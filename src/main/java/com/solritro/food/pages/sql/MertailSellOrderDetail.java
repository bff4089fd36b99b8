/*
 * Stores and reads order detail rows in the SQLite table DT_MertailSellOrderDetail, where each row
 * carries ms_-prefixed merchant, store, order, material, price, state and time columns.
 * queryCount, pushOrder, updateByOrderid and the three date-bounded deletes first require
 * UserAuth.validLogin(). They then filter on merchantid and storeid read from
 * UserAuth.getLoginInfo(), so they touch only the logged-in store's rows. Every read goes through
 * cursorToList, which turns each cursor row into a ContentValues via getContentValues, copying
 * only the known columns the cursor actually has. Rows are flagged by ms_valid and ms_push, whose
 * values are the constants declared at the top.
 */
package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;

import com.solritro.food.inc.UserAuth;

import java.util.ArrayList;
import java.util.List;

public class MertailSellOrderDetail {
	private static final String _TABLE = "DT_MertailSellOrderDetail";

	/**
	 * Values stored in ms_valid; queryAll, queryAllLimit, query and queryCount return only rows
	 * equal to VALUES_VALID_YES.
	 */
	public static final int VALUES_VALID_NO = 0;
	public static final int VALUES_VALID_YES = 1;

	/**
	 * Values stored in ms_push; deleteExceptionOrder and deleteFinishOrder remove only rows whose
	 * ms_push equals VALUE_PUSH_YES.
	 */
	public static int VALUE_PUSH_NO = 0;
	public static int VALUE_PUSH_YES = 1;

	public static String getTableName() {
		return _TABLE;
	}

	/**
	 * Counts the sqlite_master entries of type table with this name; true when the count read from
	 * the first row is above zero, false when it is zero or no row comes back.
	 */
	public static Boolean isTableExists(SQLiteDatabase db) {
		String sql = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='"
				+ MertailSellOrderDetail.getTableName() + "'";
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
			return true;
		}

		return false;
	}

	/**
	 * Returns false without writing when no user is logged in or values is null or empty,
	 * otherwise true unless SQLiteDatabase.insert reports -1, its failure value; the row is
	 * written as given, with no merchant or store columns added.
	 */
	public static Boolean insert(SQLiteDatabase db, ContentValues values) {
		if (!UserAuth.validLogin()) {
			return false;
		}

		if (values != null && values.size() > 0) {
			return db.insert(_TABLE, null, values) != -1;
		} else {
			return false;
		}
	}

	/**
	 * Returns every row with ms_valid equal to VALUES_VALID_YES, newest ms_addtime first, with no
	 * login check and no merchant or store filter.
	 */
	public static List<ContentValues> queryAll(SQLiteDatabase db) {
		String where = "ms_valid = ?";

		String[] whereArgs = { VALUES_VALID_YES + "" };

		String orderby = "ms_addtime DESC";

		Cursor cursor = db.query(_TABLE, null, where, whereArgs, null,
				null, orderby);

		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}

	/**
	 * Pages through the same valid rows as queryAll, in the same newest-first order.
	 */
	public static List<ContentValues> queryAllLimit(SQLiteDatabase db,int LimitSta,int LimitEnd) {
		String where = "ms_valid = ?";

		String[] whereArgs = { VALUES_VALID_YES + "" };

		String orderby = "ms_addtime DESC";
		// SQLite reads the "a,b" limit form as offset a and row count b, so LimitSta 20 and
		// LimitEnd 10 give "20,10" and return the 21st to 30th rows.
		String limit=LimitSta+","+LimitEnd;
		
		Cursor cursor = db.query(_TABLE, null, where, whereArgs, null,
				null, orderby,limit);

		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}

	/**
	 * Same filter as queryAll but with no ORDER BY, so rows come back in whatever order SQLite
	 * produces.
	 */
	public static List<ContentValues> query(SQLiteDatabase db) {
		String where = "ms_valid = ?";

		String[] whereArgs = { VALUES_VALID_YES + "" };

		Cursor cursor = db.query(_TABLE, null, where, whereArgs, null,
				null, null);

		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	
	/**
	 * @title 获取订单数量
	 * @param db
	 * @return
	 */
	public static int queryCount(SQLiteDatabase db){
		// Stays 0 when no user is logged in or the query yields no row.
		int count=0;
		if (!UserAuth.validLogin()) {
			return count;
		}
		
		Bundle userinfo = UserAuth.getLoginInfo();
		String where = "ms_merchantid = ? and ms_storeid = ? AND ms_valid = ?";

		String[] whereArgs = {
				userinfo.getInt("merchantid") + "",
				userinfo.getInt("storeid") + "",
				VALUES_VALID_YES + "" };
		
		// The count(*) result is aliased as count because getContentValues only copies a column
		// with that exact name; three valid rows for this store give one ContentValues holding
		// count 3.
		Cursor cursor = db.query(_TABLE, new String[]{"count(*) as count"},
				where, whereArgs, null, null, null);
		
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		
		if(list!=null&&list.size()>0){
			count=list.get(0).getAsInteger("count");
		}
		return count;
	}

	/**
	 * Returns all rows of one order for the logged-in merchant and store, newest first, regardless
	 * of ms_valid or ms_push; an empty list comes back when not logged in, when nothing matches,
	 * or when the query throws an SQLite error, which is only printed.
	 */
	public static List<ContentValues> pushOrder(SQLiteDatabase db, String pOrderid) {
		if (!UserAuth.validLogin()) {
			return new ArrayList<ContentValues>();
		}

		try {
			Bundle userinfo = UserAuth.getLoginInfo();
			String where = "ms_merchantid = ? AND ms_storeid = ? AND ms_orderid = ?";
			
			String[] whereArgs = {
					userinfo.getInt("merchantid") + "",
					userinfo.getInt("storeid") + "",
					pOrderid+""};

			String orderby = "ms_addtime DESC";
			
			Cursor cursor = db.query(_TABLE, null, where, whereArgs, null, null,
					orderby);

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
	 * Applies pContentValues to every row of the given order in the logged-in store; true when at
	 * least one row changed, false on no login, an empty order id, no match or a caught SQLite
	 * error.
	 */
	public static Boolean updateByOrderid(SQLiteDatabase db, ContentValues pContentValues,
			String pOrderid) {
		if (!UserAuth.validLogin()) {
			return false;
		}

		try {
			Bundle userinfo = UserAuth.getLoginInfo();
			
			// pOrderid must not be null here; an empty order id returns false before any update
			// runs.
			if (pOrderid.length() <= 0) {
				return false;
			}

			String where = "ms_merchantid = ? AND ms_storeid = ? AND ms_orderid = ?";

			String[] whereArgs = {
					userinfo.getInt("merchantid") + "",
					userinfo.getInt("storeid") + "",
					pOrderid+""};

			int rowAffected = db.update(_TABLE, pContentValues, where, whereArgs);
			if (rowAffected <= 0) {
				return false;
			}

			return true;

		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return false;
	}
	
	/**
	 * Removes all rows of the table for every merchant and store; false when not logged in or when
	 * the table was already empty, since only a positive row count counts as success.
	 */
	public static Boolean delete(SQLiteDatabase db) {
		if (!UserAuth.validLogin()) {
			return false;
		}

		int rowAffected = db.delete(_TABLE, null, null);
		if (rowAffected > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 删除无效的物流订单明细（ms_state=-3且ms_push=1）
	 * @param db
	 * @param ptime 删除某一天前的数据
	 * @return
	 */
	public static Boolean deleteExceptionOrder(SQLiteDatabase db, String ptime) {
		if (!UserAuth.validLogin()) {
			return false;
		}

		try {
			Bundle userinfo = UserAuth.getLoginInfo();
			// Only rows whose ms_addtime compares below ptime in SQLite are removed, so a row
			// added exactly at ptime stays.
			String where = "ms_merchantid = ? AND ms_storeid = ? AND ms_state = ? AND ms_push = ? AND ms_addtime < ?";

			String[] whereArgs = {
					userinfo.getInt("merchantid") + "",
					userinfo.getInt("storeid") + "",
					"-3", VALUE_PUSH_YES + "", ptime + "" };

			// False covers both "no matching row" and a caught SQLite error.
			int rowAffected = db.delete(_TABLE, where, whereArgs);
			if (rowAffected <= 0) {
				return false;
			}

			return true;

		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * 删除已完成的物流订单明细（ms_state=200且ms_push=1）
	 * @param db
	 * @param ptime 删除某一天前的数据
	 * @return
	 */
	public static Boolean deleteFinishOrder(SQLiteDatabase db, String ptime) {
		if (!UserAuth.validLogin()) {
			return false;
		}

		try {
			Bundle userinfo = UserAuth.getLoginInfo();
			// Same filter as deleteExceptionOrder, with state 200 in place of -3.
			String where = "ms_merchantid = ? AND ms_storeid = ? AND ms_state = ? AND ms_push = ? AND ms_addtime < ?";

			String[] whereArgs = {
					userinfo.getInt("merchantid") + "",
					userinfo.getInt("storeid") + "",
					"200", VALUE_PUSH_YES + "", ptime + "" };

			int rowAffected = db.delete(_TABLE, where, whereArgs);
			if (rowAffected <= 0) {
				return false;
			}

			return true;

		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return false;
	}
	
	/**
	 * 删除未成功的物流订单明细（ms_state=0或ms_state=-1）
	 * @param db
	 * @param ptime 删除某一天前的数据
	 * @return
	 */
	public static Boolean deleteUnValidOrder(SQLiteDatabase db, String ptime) {
		if (!UserAuth.validLogin()) {
			return false;
		}

		try {
			Bundle userinfo = UserAuth.getLoginInfo();
			// Unlike the other two date-bounded deletes, ms_push is not part of the filter, so
			// rows in state 0 or -1 are removed whether pushed or not.
			String where = "ms_merchantid = ? AND ms_storeid = ? AND (ms_state = ? OR ms_state = ?) AND ms_addtime < ?";

			String[] whereArgs = {
					userinfo.getInt("merchantid") + "",
					userinfo.getInt("storeid") + "",
					"0",
					"-1",
					ptime + ""
					};

			int rowAffected = db.delete(_TABLE, where, whereArgs);
			if (rowAffected <= 0) {
				return false;
			}

			return true;

		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Reads the cursor from its current position to the end and drops any row whose ContentValues
	 * came out empty because none of the listed columns were present. It then closes the cursor
	 * itself; a null cursor gives an empty list.
	 */
	public static List<ContentValues> cursorToList(Cursor pCursor) {
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (pCursor != null) {
			while (pCursor.moveToNext()) {
				ContentValues cv = getContentValues(pCursor);
				if (cv.size() > 0) {
					data.add(cv);
				}
			}
			pCursor.close();
		}

		return data;
	}

	/**
	 * Copies each known ms_ column the cursor contains, using the int, double or string getter
	 * fixed for that column; columns absent from the projection are skipped, so the count-only
	 * query in queryCount yields a map holding just count.
	 */
	public static ContentValues getContentValues(Cursor pCursor) {
		ContentValues cv = new ContentValues();

		if (pCursor.getColumnIndex("ms_id") != -1) {
			cv.put("ms_id", pCursor.getInt(pCursor.getColumnIndex("ms_id")));
		}

		if (pCursor.getColumnIndex("ms_merchantid") != -1) {
			cv.put("ms_merchantid",
					pCursor.getInt(pCursor.getColumnIndex("ms_merchantid")));
		}

		if (pCursor.getColumnIndex("ms_storeid") != -1) {
			cv.put("ms_storeid",
					pCursor.getInt(pCursor.getColumnIndex("ms_storeid")));
		}

		if (pCursor.getColumnIndex("ms_deviceid") != -1) {
			cv.put("ms_deviceid",
					pCursor.getString(pCursor.getColumnIndex("ms_deviceid")));
		}

		if (pCursor.getColumnIndex("ms_orderid") != -1) {
			cv.put("ms_orderid",
					pCursor.getString(pCursor.getColumnIndex("ms_orderid")));
		}

		if (pCursor.getColumnIndex("ms_assid") != -1) {
			cv.put("ms_assid",
					pCursor.getInt(pCursor.getColumnIndex("ms_assid")));
		}

		if (pCursor.getColumnIndex("ms_state") != -1) {
			cv.put("ms_state",
					pCursor.getInt(pCursor.getColumnIndex("ms_state")));
		}

		if (pCursor.getColumnIndex("ms_materialtype") != -1) {
			cv.put("ms_materialtype",
					pCursor.getInt(pCursor.getColumnIndex("ms_materialtype")));
		}

		if (pCursor.getColumnIndex("ms_materialname") != -1) {
			cv.put(
					"ms_materialname",
					pCursor.getString(pCursor.getColumnIndex("ms_materialname")));
		}

		if (pCursor.getColumnIndex("ms_materialcode") != -1) {
			cv.put(
					"ms_materialcode",
					pCursor.getString(pCursor.getColumnIndex("ms_materialcode")));
		}

		if (pCursor.getColumnIndex("ms_gift") != -1) {
			cv.put("ms_gift", pCursor.getInt(pCursor.getColumnIndex("ms_gift")));
		}

		if (pCursor.getColumnIndex("ms_unit") != -1) {
			cv.put("ms_unit", pCursor.getInt(pCursor.getColumnIndex("ms_unit")));
		}

		if (pCursor.getColumnIndex("ms_costprice") != -1) {
			cv.put("ms_costprice",
					pCursor.getDouble(pCursor.getColumnIndex("ms_costprice")));
		}

		if (pCursor.getColumnIndex("ms_sellprice") != -1) {
			cv.put("ms_sellprice",
					pCursor.getDouble(pCursor.getColumnIndex("ms_sellprice")));
		}

		if (pCursor.getColumnIndex("ms_paidprice") != -1) {
			cv.put("ms_paidprice",
					pCursor.getDouble(pCursor.getColumnIndex("ms_paidprice")));
		}
		
		if (pCursor.getColumnIndex("ms_discount") != -1) {
			cv.put("ms_discount",
					pCursor.getDouble(pCursor.getColumnIndex("ms_discount")));
		}
		
		if (pCursor.getColumnIndex("ms_sellamount") != -1) {
			cv.put("ms_sellamount",
					pCursor.getDouble(pCursor.getColumnIndex("ms_sellamount")));
		}
		
		if (pCursor.getColumnIndex("ms_isauthor") != -1) {
			cv.put("ms_isauthor",
					pCursor.getInt(pCursor.getColumnIndex("ms_isauthor")));
		}

		if (pCursor.getColumnIndex("ms_attribute") != -1) {
			cv.put("ms_attribute",
					pCursor.getString(pCursor.getColumnIndex("ms_attribute")));
		}
		
		if (pCursor.getColumnIndex("ms_authcode") != -1) {
			cv.put("ms_authcode",
					pCursor.getString(pCursor.getColumnIndex("ms_authcode")));
		}
		
		if (pCursor.getColumnIndex("ms_authdiscount") != -1) {
			cv.put("ms_authdiscount",
					pCursor.getDouble(pCursor.getColumnIndex("ms_authdiscount")));
		}

		if (pCursor.getColumnIndex("ms_addtime") != -1) {
			cv.put("ms_addtime",
					pCursor.getString(pCursor.getColumnIndex("ms_addtime")));
		}

		if (pCursor.getColumnIndex("ms_freshtime") != -1) {
			cv.put("ms_freshtime",
					pCursor.getString(pCursor.getColumnIndex("ms_freshtime")));
		}

		if (pCursor.getColumnIndex("ms_memo") != -1) {
			cv.put("ms_memo", pCursor.getString(pCursor.getColumnIndex("ms_memo")));
		}

		if (pCursor.getColumnIndex("ms_valid") != -1) {
			cv.put("ms_valid",
					pCursor.getInt(pCursor.getColumnIndex("ms_valid")));
		}
		
		if (pCursor.getColumnIndex("ms_push") != -1) {
			cv.put("ms_push",
					pCursor.getInt(pCursor.getColumnIndex("ms_push")));
		}

		if (pCursor.getColumnIndex("count") != -1) {
			cv.put("count",
					pCursor.getInt(pCursor.getColumnIndex("count")));
		}
		
		return cv;
	}
}
