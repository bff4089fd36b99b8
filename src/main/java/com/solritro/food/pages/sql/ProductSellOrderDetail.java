/*
 * Stores, reads, updates and deletes sale-order detail rows in the local SQLite table, with every
 * query, update and delete bound to the merchant id and store id from UserAuth.getLoginInfo().
 * Each public method except getTableName, getInsertContentValues and the two cursor helpers first
 * checks UserAuth.validLogin() and returns an empty list, false or -1 when that fails. Reads pass
 * their Cursor to cursorToList, which turns each row into a ContentValues through getContentValues
 * and then closes nothing, so every reader closes its own cursor. getInsertContentValues builds a
 * default row that callers fill in before insert or insertNew. Some writes raise the
 * Config.retcount_sale_cold and retcount_sale_hot flags after rows change.
 */
package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;

import com.solritro.food.inc.Config;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no instance state; every member is static and shares the login-derived merchant and store
 * scope.
 */
public class ProductSellOrderDetail {
	/**
	 * Used in every statement here, and joined with DT_ProductSellOrder in shiftAaccountQuery.
	 */
	private static final String _TABLE = "DT_ProductSellOrderDetail";

	public static String getTableName() {
		return _TABLE;
	}

	/**
	 * Returns true only when login is valid, cv is non-null and non-empty, and
	 * SQLiteDatabase.insert does not report its error value -1; a null or empty cv returns false
	 * without touching the database.
	 */
	public static Boolean insert(SQLiteDatabase db, ContentValues cv) {
		if (!UserAuth.validLogin())
			return false;
		if ((cv != null) && (cv.size() > 0))
			if (db.insert(_TABLE, null, cv) == -1) {
				return false;
			} else
				return true;
		else
			return false;
	}

	/**
	 * Returns the new row id, or -1 for an invalid login, an empty or null cv, or a failed insert,
	 * so the caller cannot tell these three cases apart.
	 */
	public static long insertNew(SQLiteDatabase db, ContentValues cv) {
		if (!UserAuth.validLogin())
			return -1;
		if ((cv != null) && (cv.size() > 0))
			return db.insert(_TABLE, null, cv);
		else
			return -1;
	}

	/**
	 * Returns every row of the current store in no set order; the result is the same as query(db).
	 */
	public static List<ContentValues> queryAll(SQLiteDatabase db) {
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin())
			return data;
		Bundle bd = UserAuth.getLoginInfo();
		String where = "sd_merchantid = ? and sd_storeid = ?";
		// The integer ids are turned into text because selection arguments are bound as strings.
		String[] whereValue = { "" + bd.getInt("merchantid"), "" + bd.getInt("storeid") };
		Cursor cursor = db.query(_TABLE, null, where, whereValue, null, null, null);
		data = cursorToList(cursor);
		// Closing is safe here because cursorToList has already copied every row into the list.
		cursor.close();
		return data;
	}

	/**
	 * Same statement and result as queryAll.
	 */
	public static List<ContentValues> query(SQLiteDatabase db) {
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin())
			return data;
		Bundle bd = UserAuth.getLoginInfo();
		String where = "sd_merchantid = ? and sd_storeid = ?";
		String[] whereValue = { "" + bd.getInt("merchantid"), "" + bd.getInt("storeid") };
		Cursor cursor = db.query(_TABLE, null, where, whereValue, null, null, null);
		data = cursorToList(cursor);
		cursor.close();
		return data;
	}

	/**
	 * Narrows the store's rows to one order id and one product code, with no ordering.
	 */
	public static List<ContentValues> query(SQLiteDatabase db, String pOrderid, String pProdCode) {
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin())
			return data;
		Bundle bd = UserAuth.getLoginInfo();
		String where = "sd_merchantid = ? AND sd_storeid = ? AND sd_orderid = ? AND sd_prodcode = ?";
		String[] whereValue = { "" + bd.getInt("merchantid"), "" + bd.getInt("storeid"), pOrderid, pProdCode };
		Cursor cursor = db.query(_TABLE, null, where, whereValue, null, null, null);
		data = cursorToList(cursor);
		cursor.close();
		return data;
	}

	/**
	 * Values for sd_push; deleteFinishOrder and deleteExceptionOrder only remove rows whose
	 * sd_push equals VALUE_PUSH_YES, and since these fields are not final, reassigning them
	 * changes what those deletes match.
	 */
	public static int VALUE_PUSH_NO = 0;
	public static int VALUE_PUSH_YES = 1;

	/**
	 * Returns every detail row of one order, newest sd_addtime first; SQL errors are printed and
	 * give an empty list, the same as an invalid login, so an empty result does not prove the
	 * order has no rows.
	 */
	public static List<ContentValues> pushOrder(SQLiteDatabase db, String pOrderid) {
		if (!UserAuth.validLogin())
			return new ArrayList<ContentValues>();
		try {
			Bundle bd = UserAuth.getLoginInfo();
			String where = "sd_merchantid = ? AND sd_storeid = ? AND sd_orderid = ?";
			// A null pOrderid is bound as the text "null" instead of failing.
			String[] whereValue = { "" + bd.getInt("merchantid"), "" + bd.getInt("storeid"), "" + pOrderid };
			Cursor cursor = db.query(_TABLE, null, where, whereValue, null, null, "sd_addtime DESC");
			List<ContentValues> data = cursorToList(cursor);
			cursor.close();
			return data;
		} catch (SQLiteException se) {

			se.printStackTrace();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return new ArrayList<ContentValues>();
	}

	/**
	 * Applies cv to the store's rows whose sd_orderid is in a comma-separated list, building one
	 * placeholder per usable id so values are bound, not spliced. Example: "'A1', 'B''2',,C3"
	 * gives ids A1, B'2 and C3, placeholders "?,?,?" and five bound values. Returns true when at
	 * least one row changed; unlike updateByOrderid it raises no Config flags.
	 */
	public static Boolean updatePushOrder(SQLiteDatabase db, ContentValues cv, String pOrderids) {
		if (!UserAuth.validLogin())
			return false;
		try {
			Bundle bd = UserAuth.getLoginInfo();
			if (pOrderids == null || pOrderids.length() <= 0)
				return false;
			List<String> args = new ArrayList<String>();
			args.add("" + bd.getInt("merchantid"));
			args.add("" + bd.getInt("storeid"));
			StringBuilder placeholders = new StringBuilder();
			// split drops trailing empty pieces, and the check below skips empty ones in the
			// middle, such as between two adjacent commas.
			for (String id : pOrderids.split(",")) {
				String value = unquoteOrderid(id);
				if (value.length() <= 0)
					continue;
				if (placeholders.length() > 0)
					placeholders.append(",");
				placeholders.append("?");
				args.add(value);
			}
			// When every piece was empty, for example ",,", the method stops here instead of
			// issuing an update with an empty IN list.
			if (placeholders.length() <= 0)
				return false;
			String where = "sd_merchantid = ? and sd_storeid = ? AND sd_orderid IN (" + placeholders + ")";
			String[] whereValue = args.toArray(new String[args.size()]);
			int n = db.update(_TABLE, cv, where, whereValue);
			return n <= 0 ? false : true;
		} catch (SQLiteException se) {

			se.printStackTrace();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Trims the id and, when it is wrapped in single quotes, strips them and turns each doubled
	 * quote into one, as in SQL string literals: "'O''1'" becomes O'1. A value quoted on one side
	 * only, such as "'x", or a lone "'" is returned trimmed but otherwise unchanged.
	 */
	private static String unquoteOrderid(String id) {
		String value = id.trim();
		if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'"))
			value = value.substring(1, value.length() - 1).replace("''", "'");
		return value;
	}

	/**
	 * Same filter as query(db, pOrderid, pProdCode), ordered by cost price, highest first.
	 */
	public static List<ContentValues> queryByCostpriceDesc(SQLiteDatabase db, String pOrderid, String pProdCode) {
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin())
			return data;
		Bundle bd = UserAuth.getLoginInfo();
		String where = "sd_merchantid = ? AND sd_storeid = ? AND sd_orderid = ? AND sd_prodcode = ?";
		String[] whereValue = { "" + bd.getInt("merchantid"), "" + bd.getInt("storeid"), pOrderid, pProdCode };
		Cursor cursor = db.query(_TABLE, null, where, whereValue, null, null, "sd_costprice DESC");
		data = cursorToList(cursor);
		cursor.close();
		return data;
	}

	/**
	 * Lowest cost price first; rows with equal cost are ordered by sd_buyno descending.
	 */
	public static List<ContentValues> queryByCostpriceAsc(SQLiteDatabase db, String pOrderid, String pProdCode) {
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin())
			return data;
		Bundle bd = UserAuth.getLoginInfo();
		String where = "sd_merchantid = ? AND sd_storeid = ? AND sd_orderid = ? AND sd_prodcode = ?";
		String[] whereValue = { "" + bd.getInt("merchantid"), "" + bd.getInt("storeid"), pOrderid, pProdCode };
		Cursor cursor = db.query(_TABLE, null, where, whereValue, null, null, "sd_costprice ASC,sd_buyno DESC");
		data = cursorToList(cursor);
		cursor.close();
		return data;
	}

	/**
	 * Returns the store's rows with the given sd_state, bound as text, in no set order.
	 */
	public static List<ContentValues> queryByState(SQLiteDatabase db, int pState) {
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin())
			return data;
		Bundle bd = UserAuth.getLoginInfo();
		String where = "sd_merchantid = ? and sd_storeid = ? AND sd_state = ?";
		String[] whereValue = { "" + bd.getInt("merchantid"), "" + bd.getInt("storeid"), "" + pState };
		Cursor cursor = db.query(_TABLE, null, where, whereValue, null, null, null);
		data = cursorToList(cursor);
		cursor.close();
		return data;
	}

	/**
	 * Same statement and ordering as pushOrder, but SQL errors are not caught and reach the
	 * caller.
	 */
	public static List<ContentValues> queryByOrderid(SQLiteDatabase db, String pOrderid) {
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin())
			return data;
		Bundle bd = UserAuth.getLoginInfo();
		String where = "sd_merchantid = ? and sd_storeid = ? and sd_orderid = ?";
		String[] whereValue = { "" + bd.getInt("merchantid"), "" + bd.getInt("storeid"), pOrderid };
		Cursor cursor = db.query(_TABLE, null, where, whereValue, null, null, "sd_addtime DESC");
		data = cursorToList(cursor);
		cursor.close();
		return data;
	}

	/**
	 * Joins detail rows to DT_ProductSellOrder on the order id and groups by so_orderid, giving
	 * one row per order. Only rows with sd_state 200, an operator equal to the login "user" value
	 * and sd_addtime between start and end, both bounds inclusive, are counted. Line totals are
	 * summed as price times amount: lines with cost 2.5 x 4 and 1.0 x 2 give sd_costprice 12.0.
	 */
	public static List<ContentValues> shiftAaccountQuery(SQLiteDatabase db, String start, String end) {
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin())
			return data;
		Bundle bd = UserAuth.getLoginInfo();
		String table = _TABLE + " inner join " + "DT_ProductSellOrder";
		table = table + " on " + _TABLE + ".sd_orderid = " + "DT_ProductSellOrder" + ".so_orderid";
		// The sums reuse the sd_ column names and the order columns are aliased to sd_ names so
		// getContentValues picks them up; sd_id and sd_discount are not aggregated, so SQLite
		// takes them from one row of each group.
		String[] columns = {
				_TABLE + ".sd_id",
				_TABLE + ".sd_orderid",
				"SUM((" + _TABLE + ".sd_costprice) * (" + _TABLE + ".sd_sellamount)) AS sd_costprice", "SUM((" + _TABLE + ".sd_sellprice) * (" + _TABLE + ".sd_sellamount)) AS sd_sellprice",
				"SUM((" + _TABLE + ".sd_paidprice) * (" + _TABLE + ".sd_sellamount)) AS sd_paidprice", _TABLE + ".sd_discount",
				"SUM(" + _TABLE + ".sd_sellamount) AS sd_sellamount", "DT_ProductSellOrder" + ".so_id",
				"DT_ProductSellOrder" + ".so_totalprice", "DT_ProductSellOrder" + ".so_paidprice",
				"DT_ProductSellOrder" + ".so_operuser as sd_operuser", "DT_ProductSellOrder" + ".so_paytype as sd_paytype",
				"DT_ProductSellOrder" + ".so_member as sd_member", "DT_ProductSellOrder" + ".so_memo as sd_memo"
		};
		String where = _TABLE + ".sd_merchantid = ? AND " + _TABLE + ".sd_storeid = ? AND " + _TABLE + ".sd_state = ?";
		where += " AND " + "DT_ProductSellOrder" + ".so_operuser = ? ";
		where += " AND " + _TABLE + ".sd_addtime >= ? AND " + _TABLE + ".sd_addtime <= ?";
		// The bound values follow the placeholder order: merchant, store, state, operator, start,
		// end.
		String[] whereValue = { "" + bd.getInt("merchantid"), "" + bd.getInt("storeid"), "200", bd.getString("user"), start, end };
		// The fifth argument is the GROUP BY clause; no HAVING or ORDER BY is used.
		Cursor cursor = db.query(table, columns, where, whereValue, "DT_ProductSellOrder" + ".so_orderid", null, null);
		data = cursorToList(cursor);
		cursor.close();
		return data;
	}

	/**
	 * Applies cv to all rows of one order and returns true when at least one changed. pOrderid
	 * must not be null, since length() is called on it and only SQL exceptions are caught; an
	 * empty id returns false.
	 */
	public static Boolean updateByOrderid(SQLiteDatabase db, ContentValues cv, String pOrderid) {
		if (!UserAuth.validLogin())
			return false;
		try {
			Bundle bd = UserAuth.getLoginInfo();
			if (pOrderid.length() <= 0)
				return false;
			String where = "sd_merchantid = ? AND sd_storeid = ? AND sd_orderid = ?";
			String[] whereValue = { "" + bd.getInt("merchantid"), "" + bd.getInt("storeid"), pOrderid };
			int n = db.update(_TABLE, cv, where, whereValue);
			if (n > 0) {
				// Both flags are raised only after rows actually changed, never on a failed or
				// empty update.
				Config.retcount_sale_cold = true;
				Config.retcount_sale_hot = true;
			}
			return n <= 0 ? false : true;
		} catch (SQLiteException se) {

			se.printStackTrace();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Removes the store's rows in state 0 or -1 added before pAddTime; 0 is the state
	 * getInsertContentValues writes, so rows never moved past it are removed too. Returns true
	 * when any row was deleted.
	 */
	public static Boolean deleteUnValidOrder(SQLiteDatabase db, String pAddTime) {
		if (!UserAuth.validLogin())
			return false;
		try {
			Bundle bd = UserAuth.getLoginInfo();
			String where = "sd_merchantid = ? AND sd_storeid = ? AND (sd_state = ? OR sd_state = ?) AND sd_addtime < ?";
			String[] whereValue = { "" + bd.getInt("merchantid"), "" + bd.getInt("storeid"), "0", "-1", "" + pAddTime };
			int n = db.delete(_TABLE, where, whereValue);
			return n <= 0 ? false : true;
		} catch (SQLiteException se) {

			se.printStackTrace();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Removes rows in state 200 that are marked pushed and were added before pAddTime; unpushed
	 * rows stay.
	 */
	public static Boolean deleteFinishOrder(SQLiteDatabase db, String pAddTime) {
		if (!UserAuth.validLogin())
			return false;
		try {
			Bundle bd = UserAuth.getLoginInfo();
			String where = "sd_merchantid = ? AND sd_storeid = ? AND sd_state = ? AND sd_push = ? AND sd_addtime < ?";
			String[] whereValue = { "" + bd.getInt("merchantid"), "" + bd.getInt("storeid"), "200", VALUE_PUSH_YES + "", "" + pAddTime };
			int n = db.delete(_TABLE, where, whereValue);
			return n <= 0 ? false : true;
		} catch (SQLiteException se) {

			se.printStackTrace();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Same as deleteFinishOrder but for rows in state -3.
	 */
	public static Boolean deleteExceptionOrder(SQLiteDatabase db, String pAddTime) {
		if (!UserAuth.validLogin())
			return false;
		try {
			Bundle bd = UserAuth.getLoginInfo();
			String where = "sd_merchantid = ? AND sd_storeid = ? AND sd_state = ? AND sd_push = ? AND sd_addtime < ?";
			String[] whereValue = { "" + bd.getInt("merchantid"), "" + bd.getInt("storeid"), "-3", VALUE_PUSH_YES + "", "" + pAddTime };
			int n = db.delete(_TABLE, where, whereValue);
			return n <= 0 ? false : true;
		} catch (SQLiteException se) {

			se.printStackTrace();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Removes every row of the current store and raises both Config flags when any were removed;
	 * SQL errors are not caught here.
	 */
	public static Boolean delete(SQLiteDatabase db) {
		if (!UserAuth.validLogin())
			return false;

		Bundle bd = UserAuth.getLoginInfo();
		String where = "sd_merchantid = ? AND sd_storeid = ?";
		String[] whereValue = { "" + bd.getInt("merchantid"), "" + bd.getInt("storeid") };
		int n = db.delete(_TABLE, where, whereValue);
		if (n > 0) {
			Config.retcount_sale_cold = true;
			Config.retcount_sale_hot = true;
		}
		return n <= 0 ? false : true;
	}

	/**
	 * Removes all rows of one order; a null pOrderid throws, and an empty one returns false
	 * without deleting.
	 */
	public static Boolean deleteByOrderid(SQLiteDatabase db, String pOrderid) {
		if (!UserAuth.validLogin())
			return false;

		Bundle bd = UserAuth.getLoginInfo();
		if (pOrderid.length() <= 0)
			return false;
		String where = "sd_merchantid = ? AND sd_storeid = ? AND sd_orderid = ?";
		String[] whereValue = { "" + bd.getInt("merchantid"), "" + bd.getInt("storeid"), pOrderid };
		int n = db.delete(_TABLE, where, whereValue);
		if (n > 0) {
			Config.retcount_sale_cold = true;
			Config.retcount_sale_hot = true;
		}
		return n <= 0 ? false : true;
	}

	/**
	 * Builds a default row for the current store with zero prices and amounts, empty strings and
	 * state 0, for the caller to fill before insert. It does no login check. sd_id, sd_push,
	 * sd_buyno and sd_operuser are not set, so they take whatever the table supplies.
	 */
	public static ContentValues getInsertContentValues() {
		ContentValues cv = new ContentValues();
		Bundle bd = UserAuth.getLoginInfo();
		double zeroPrice = 0.00;
		double zeroAmount = 0.0000;
		String empty = "";
		cv.put("sd_merchantid", bd.getInt("merchantid"));
		cv.put("sd_storeid", bd.getInt("storeid"));
		cv.put("sd_orderid", empty);
		cv.put("sd_state", 0);
		cv.put("sd_prodtype", 0);
		cv.put("sd_prodname", empty);
		cv.put("sd_prodcode", empty);
		cv.put("sd_prodsn", empty);
		cv.put("sd_gift", 0);
		cv.put("sd_unit", 0);
		cv.put("sd_costprice", zeroPrice);
		cv.put("sd_sellprice", zeroPrice);
		cv.put("sd_wholeprice", zeroPrice);
		cv.put("sd_wholeamount", zeroAmount);
		cv.put("sd_paidprice", zeroPrice);
		// Both discount fields start at 1.0, not zero like the other numeric fields.
		cv.put("sd_discount", 1.0);
		cv.put("sd_sellamount", zeroAmount);
		cv.put("sd_isauthor", 0);
		cv.put("sd_attribute", empty);
		cv.put("sd_authcode", empty);
		cv.put("sd_authdiscount", 1.0);
		cv.put("sd_addtime", Function.getDateTime(0, null));
		// sd_freshtime is written here but getContentValues never reads it back.
		cv.put("sd_freshtime", "0000-00-00 00:00:00");
		cv.put("sd_memo", empty);
		return cv;
	}

	/**
	 * Advances with moveToNext, so a fresh cursor yields all its rows; a null cursor gives an
	 * empty list. The cursor is never closed here, which is left to callers.
	 */
	public static List<ContentValues> cursorToList(Cursor cursor) {
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				data.add(getContentValues(cursor));
			}
			return data;
		}
		return data;
	}

	/**
	 * Copies only the columns the cursor has, so the same mapping serves plain table queries and
	 * the join in shiftAaccountQuery; a missing column is left out of the result rather than given
	 * a default.
	 */
	public static ContentValues getContentValues(Cursor cursor) {
		ContentValues cv = new ContentValues();
		if (cursor.getColumnIndex("sd_id") != -1)
			cv.put("sd_id", cursor.getInt(cursor.getColumnIndex("sd_id")));
		if (cursor.getColumnIndex("sd_merchantid") != -1)
			cv.put("sd_merchantid", cursor.getInt(cursor.getColumnIndex("sd_merchantid")));
		if (cursor.getColumnIndex("sd_storeid") != -1)
			cv.put("sd_storeid", cursor.getInt(cursor.getColumnIndex("sd_storeid")));
		if (cursor.getColumnIndex("sd_orderid") != -1)
			cv.put("sd_orderid", cursor.getString(cursor.getColumnIndex("sd_orderid")));
		if (cursor.getColumnIndex("sd_apporderid") != -1)
			cv.put("sd_apporderid", cursor.getString(cursor.getColumnIndex("sd_apporderid")));
		if (cursor.getColumnIndex("sd_operuser") != -1)
			cv.put("sd_operuser", cursor.getString(cursor.getColumnIndex("sd_operuser")));
		if (cursor.getColumnIndex("sd_state") != -1)
			cv.put("sd_state", cursor.getInt(cursor.getColumnIndex("sd_state")));
		if (cursor.getColumnIndex("sd_prodtype") != -1)
			cv.put("sd_prodtype", cursor.getInt(cursor.getColumnIndex("sd_prodtype")));
		if (cursor.getColumnIndex("sd_prodname") != -1)
			cv.put("sd_prodname", cursor.getString(cursor.getColumnIndex("sd_prodname")));
		if (cursor.getColumnIndex("sd_prodcode") != -1)
			cv.put("sd_prodcode", cursor.getString(cursor.getColumnIndex("sd_prodcode")));
		if (cursor.getColumnIndex("sd_prodsn") != -1)
			cv.put("sd_prodsn", cursor.getString(cursor.getColumnIndex("sd_prodsn")));
		if (cursor.getColumnIndex("sd_gift") != -1)
			cv.put("sd_gift", cursor.getInt(cursor.getColumnIndex("sd_gift")));
		if (cursor.getColumnIndex("sd_buyno") != -1)
			cv.put("sd_buyno", cursor.getString(cursor.getColumnIndex("sd_buyno")));
		// A negative sd_unit is stored as 0, so readers never see a unit below zero.
		if (cursor.getColumnIndex("sd_unit") != -1) {
			if (cursor.getInt(cursor.getColumnIndex("sd_unit")) < 0)
				cv.put("sd_unit", 0);
			else
				cv.put("sd_unit", cursor.getInt(cursor.getColumnIndex("sd_unit")));
		}
		if (cursor.getColumnIndex("sd_costprice") != -1)
			cv.put("sd_costprice", cursor.getDouble(cursor.getColumnIndex("sd_costprice")));
		if (cursor.getColumnIndex("sd_sellprice") != -1)
			cv.put("sd_sellprice", cursor.getDouble(cursor.getColumnIndex("sd_sellprice")));
		if (cursor.getColumnIndex("sd_wholeprice") != -1)
			cv.put("sd_wholeprice", cursor.getDouble(cursor.getColumnIndex("sd_wholeprice")));
		if (cursor.getColumnIndex("sd_wholeamount") != -1)
			cv.put("sd_wholeamount", cursor.getDouble(cursor.getColumnIndex("sd_wholeamount")));
		if (cursor.getColumnIndex("sd_paidprice") != -1)
			cv.put("sd_paidprice", cursor.getDouble(cursor.getColumnIndex("sd_paidprice")));
		if (cursor.getColumnIndex("sd_discount") != -1)
			cv.put("sd_discount", cursor.getDouble(cursor.getColumnIndex("sd_discount")));
		if (cursor.getColumnIndex("sd_sellamount") != -1)
			cv.put("sd_sellamount", cursor.getDouble(cursor.getColumnIndex("sd_sellamount")));
		if (cursor.getColumnIndex("sd_isauthor") != -1)
			cv.put("sd_isauthor", cursor.getInt(cursor.getColumnIndex("sd_isauthor")));
		if (cursor.getColumnIndex("sd_attribute") != -1)
			cv.put("sd_attribute", cursor.getString(cursor.getColumnIndex("sd_attribute")));
		if (cursor.getColumnIndex("sd_authcode") != -1)
			cv.put("sd_authcode", cursor.getString(cursor.getColumnIndex("sd_authcode")));
		if (cursor.getColumnIndex("sd_authdiscount") != -1)
			cv.put("sd_authdiscount", cursor.getDouble(cursor.getColumnIndex("sd_authdiscount")));
		if (cursor.getColumnIndex("sd_addtime") != -1)
			cv.put("sd_addtime", cursor.getString(cursor.getColumnIndex("sd_addtime")));
		if (cursor.getColumnIndex("sd_memo") != -1)
			cv.put("sd_memo", cursor.getString(cursor.getColumnIndex("sd_memo")));
		// sd_paytype is read as a string, while so_paytype below is read as an int;
		// shiftAaccountQuery aliases so_paytype to sd_paytype, so there it comes back as a string.
		if (cursor.getColumnIndex("sd_paytype") != -1)
			cv.put("sd_paytype", cursor.getString(cursor.getColumnIndex("sd_paytype")));
		if (cursor.getColumnIndex("sd_member") != -1)
			cv.put("sd_member", cursor.getString(cursor.getColumnIndex("sd_member")));
		if (cursor.getColumnIndex("sd_push") != -1)
			cv.put("sd_push", cursor.getInt(cursor.getColumnIndex("sd_push")));

		// The so_ columns exist only when the cursor comes from a join; shiftAaccountQuery selects
		// so_id, so_totalprice and so_paidprice without aliases.
		if (cursor.getColumnIndex("so_paytype") != -1)
			cv.put("so_paytype", cursor.getInt(cursor.getColumnIndex("so_paytype")));
		if (cursor.getColumnIndex("so_member") != -1)
			cv.put("so_member", cursor.getString(cursor.getColumnIndex("so_member")));
		if (cursor.getColumnIndex("so_id") != -1)
			cv.put("so_id", cursor.getInt(cursor.getColumnIndex("so_id")));
		if (cursor.getColumnIndex("so_paidprice") != -1)
			cv.put("so_paidprice", cursor.getDouble(cursor.getColumnIndex("so_paidprice")));
		if (cursor.getColumnIndex("so_totalprice") != -1)
			cv.put("so_totalprice", cursor.getDouble(cursor.getColumnIndex("so_totalprice")));
		return cv;
	}

}
