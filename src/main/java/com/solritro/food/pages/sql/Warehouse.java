/*
 * Static helpers that read and write the DT_Warehouse SQLite table for the logged-in merchant and
 * store, taking merchantid and storeid from the Bundle returned by UserAuth.getLoginInfo(). Apart
 * from delete(db), which clears the whole table, each statement filters on those two ids. Read
 * methods run a query, hand the Cursor to cursorToList, which maps each row through
 * getContentValues into a ContentValues, and then close the cursor. updateReserve picks one of
 * three decrement methods by a numeric code. Callers pass in an open SQLiteDatabase, and the class
 * keeps no state beyond its constants.
 */
package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DoubleMethod;

import java.util.ArrayList;
import java.util.List;

public class Warehouse {
	/**
	 * Table name used by the query, insert, update and delete helpers; the execSQL decrement
	 * methods hard-code the same name in their SQL text, so a rename must change both places.
	 */
	private static final String _TABLE = "DT_Warehouse";
	/**
	 * Passed as the string "1" in every wh_valid filter, so those methods only see rows flagged
	 * valid.
	 */
	public static final int WH_VALID = 1;
	public static int VALUE_VALID_NO = 0;
	public static int VALUE_VALID_YES = 1;

	public static String getTableName() {
		return _TABLE;
	}

	/**
	 * Returns the summed wh_amount of valid rows for the current store, or 0.0 when nobody is
	 * logged in.
	 */
	public static double QueryAllamount(SQLiteDatabase db) {
		double totalAmount = 0.0;
		Bundle user = null;
		if (UserAuth.validLogin()) {
			user = UserAuth.getLoginInfo();
			String whereClause = "wh_merchantid = ? and wh_storeid = ? and wh_valid = ?";
			String[] whereArgs = { user.getInt("merchantid") + "",
					user.getInt("storeid") + "", WH_VALID + "", };
			// An aggregate with no GROUP BY yields exactly one row, so the loop below runs once
			// and its alias wh_amount carries the total.
			String[] columns = { "sum(wh_amount) as wh_amount" };
			Cursor cursor = db.query(_TABLE, columns, whereClause, whereArgs,
					null, null, null);

			for (; cursor.moveToNext();) {
				// The lookup goes by the alias set in columns; renaming the alias without changing
				// this check would leave the total at 0.0.
				if (cursor.getColumnIndex("wh_amount") != -1)
					totalAmount = DoubleMethod.add(totalAmount,
							cursor.getDouble(cursor
									.getColumnIndex("wh_amount")));
			}
			cursor.close();
		}
		return totalAmount;
	}

	/**
	 * 1、统计相同货号，但不同批次的货品
	 * 
	 * @param db
	 * @return List<ContentValues>
	 */
	public static List<ContentValues> CodeQuery(SQLiteDatabase db,
			String prodCode, String prodsn) {
		Bundle user = null;
		List<ContentValues> data = new ArrayList<ContentValues>();
		// Starts out pointing at the empty list, so a failed login check returns an empty list
		// rather than null.
		List<ContentValues> OtherCursor = data;
		if (UserAuth.validLogin()) {
			user = UserAuth.getLoginInfo();
			String whereClause = "wh_merchantid = ? and wh_storeid = ? and wh_prodcode= ? and wh_prodsn = ?  and wh_valid = ?";
			String[] whereArgs = { user.getInt("merchantid") + "",
					user.getInt("storeid") + "", prodCode, prodsn,
					WH_VALID + "", };
			// The whole column list is a single array element; the query builder joins columns
			// with commas, so the comma-separated text still forms a valid select list.
			String[] columns = { "wh_houseid,wh_prodsn,wh_prodcode,wh_prodname,sum(wh_amount) as wh_amount" };
			// Grouping by barcode gives one row per wh_prodsn with its amounts summed; wh_houseid,
			// wh_prodname and wh_addtime have no aggregate, so SQLite takes them from one row of
			// each group, and the DESC order uses that row's time.
			String groupBy = "wh_prodsn";
			String orderBy = "wh_addtime DESC";

			Cursor cursor = db.query(_TABLE, columns, whereClause, whereArgs,
					groupBy, null, orderBy);
			OtherCursor = cursorToList(cursor);
			cursor.close();
		}
		return OtherCursor;
	}

	/**
	 * 2、统计相同货号，但不同批次的货品
	 * 
	 * @param db
	 * @return List<ContentValues>
	 */
	public static List<ContentValues> CodeQuery(SQLiteDatabase db,
			String prodCode) {
		Bundle user = null;
		List<ContentValues> data = new ArrayList<ContentValues>();
		// Same as the four-argument overload but without the barcode filter, so one product code
		// can return several rows, one per barcode.
		List<ContentValues> OtherCursor = data;
		if (UserAuth.validLogin()) {
			user = UserAuth.getLoginInfo();
			String whereClause = "wh_merchantid = ? and wh_storeid = ? and wh_prodcode= ?  and wh_valid = ?";
			String[] whereArgs = { user.getInt("merchantid") + "",
					user.getInt("storeid") + "", prodCode, WH_VALID + "", };
			String[] columns = { "wh_houseid,wh_prodsn,wh_prodcode,wh_prodname,sum(wh_amount) as wh_amount" };
			String groupBy = "wh_prodsn";
			String orderBy = "wh_addtime DESC";
			Cursor cursor = db.query(_TABLE, columns, whereClause, whereArgs,
					groupBy, null, orderBy);
			OtherCursor = cursorToList(cursor);
			cursor.close();
		}
		return OtherCursor;
	}

	/**
	 * 保存库存
	 * 
	 * @param cv
	 * @return boolean
	 */
	public static Boolean insert(SQLiteDatabase db, ContentValues cv) {
		boolean res = false;
		if (!UserAuth.validLogin()) {
			return res;
		}
		// db.insert returns the new row id or -1 on error, so the result is true only when a row
		// was written.
		if (cv.size() > 0 && cv != null) {
			res = db.insert(_TABLE, null, cv) != -1;
		}
		return res;
	}

	/**
	 * Selects all columns with no wh_valid filter, so invalid rows are included; getContentValues
	 * keeps only the columns it knows.
	 */
	public static List<ContentValues> queryAll(SQLiteDatabase db) {
		Bundle user = null;
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) {
			return data;
		}
		user = UserAuth.getLoginInfo();
		String sql = "wh_merchantid = ? and wh_storeid = ?";
		String[] param = { user.getInt("merchantid") + "",
				user.getInt("storeid") + "", };
		Cursor cursor = db.query(_TABLE, null, sql, param, null, null, null);
		data = cursorToList(cursor);
		cursor.close();
		return data;
	}

	/**
	 * 查询一个范围内列总数的折合单位库存总数 查询一个范围内列总数的折合库存总数
	 * 
	 * @param LimitSta
	 *            开始位置，-1 表示不分页
	 * @param LimitEnd
	 *            条数
	 * @return List<ContentValues>
	 */
	public static List<ContentValues> queryColumn(SQLiteDatabase db,
			int LimitSta, int LimitEnd) {
		// Returns one row per barcode with summed wh_amount, newest first, optionally paged.
		Bundle user = null;
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) {
			return data;
		}
		user = UserAuth.getLoginInfo();
		String sql = "wh_merchantid = ? and wh_storeid = ? and wh_valid = ?";
		String[] param = { user.getInt("merchantid") + "",
				user.getInt("storeid") + "", WH_VALID + "", };
		String[] columns = { "wh_houseid,wh_prodsn,wh_prodcode,wh_prodname,sum(wh_amount) as wh_amount" };
		String groupBy = "wh_prodsn";
		String orderBy = "wh_addtime DESC";
		Cursor cursor = null;
		// -1 means no paging; any other start value adds a LIMIT clause.
		if (LimitSta == -1) {
			cursor = db.query(_TABLE, columns, sql, param, groupBy, null,
					orderBy);
		} else {
			// SQLite reads "a,b" as offset a and row count b, so LimitEnd is a count and not an
			// end position: LimitSta 20 and LimitEnd 10 give "20,10", which skips 20 groups and
			// returns the next 10.
			String strLimit = LimitSta + "," + LimitEnd;
			cursor = db.query(_TABLE, columns, sql, param, groupBy, null,
					orderBy, strLimit);
		}
		data = cursorToList(cursor);
		cursor.close();

		return data;
	}

	/**
	 * Same statement as queryAll: every column of every row for the store, valid or not.
	 */
	public static List<ContentValues> query(SQLiteDatabase db) {
		Bundle user = null;
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) {
			return data;
		}
		user = UserAuth.getLoginInfo();
		String sql = "wh_merchantid = ? and wh_storeid = ?";
		String[] param = { user.getInt("merchantid") + "",
				user.getInt("storeid") + "", };
		Cursor cursor = db.query(_TABLE, null, sql, param, null, null, null);
		data = cursorToList(cursor);
		cursor.close();
		return data;
	}

	public static int queryCount(SQLiteDatabase db) {
		Bundle user = null;
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) {
			return 0;
		}
		user = UserAuth.getLoginInfo();
		String sql = "wh_merchantid = ? and wh_storeid = ?";
		String[] param = { user.getInt("merchantid") + "",
				user.getInt("storeid") + "", };
		// COUNT(*) always returns one row; getContentValues picks up the "count" alias, which the
		// return line reads back.
		Cursor cursor = db.query(_TABLE, new String[] { "COUNT(*) AS count" },
				sql, param, null, null, null);
		data = cursorToList(cursor);
		cursor.close();
		// The size check covers a cursor with no rows; with one row it unboxes the stored count.
		return (data.size() > 0) ? data.get(0).getAsInteger("count") : 0;
	}

	/**
	 * 根据商品编号查询门店可用库存
	 * 
	 * @param pProdcode
	 *            商品编号
	 * @return List<ContentValues>
	 */
	public static List<ContentValues> queryWareListByProdcode(
			SQLiteDatabase db, String pProdcode) {
		// Returns one row per batch (wh_buyno) whose wh_freserve is positive, ordered so the batch
		// with the highest wh_buyprice comes first.
		Bundle user = null;
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) {
			return data;
		}
		user = UserAuth.getLoginInfo();

		// A null, empty or whitespace-only product code returns an empty list without touching the
		// database; the login check runs first.
		if (pProdcode == null || pProdcode.trim().length() == 0) {
			return data;
		}
		String[] columns = { "wh_freserve", "wh_buyno", "wh_buyprice" };
		String sql = "wh_merchantid = ? and wh_storeid = ? and wh_prodcode = ? and wh_freserve > 0";
		String[] param = { user.getInt("merchantid") + "",
				user.getInt("storeid") + "", pProdcode };
		String groupBy = "wh_buyno";
		String orderBy = "wh_buyprice desc";
		Cursor cursor = db.query(_TABLE, columns, sql, param, groupBy, null,
				orderBy);
		data = cursorToList(cursor);
		cursor.close();

		return data;
	}

	/**
	 * 查询指定商品采购价最高的库存记录
	 * 
	 * @param db
	 * @param pProdcode
	 * @return
	 */
	public static List<ContentValues> queryMaxBuypriceWareByProdcode(
			SQLiteDatabase db, String pProdcode) {
		Bundle user = null;
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) {
			return data;
		}
		user = UserAuth.getLoginInfo();

		if (pProdcode == null || pProdcode.trim().length() == 0) {
			return data;
		}
		String sql = "wh_merchantid = ? and wh_storeid = ? and wh_prodcode = ?";
		String[] param = { user.getInt("merchantid") + "",
				user.getInt("storeid") + "", pProdcode };
		String groupBy = "wh_buyno";
		// query() places the orderBy text after ORDER BY, so the appended "limit 0,1" becomes a
		// LIMIT clause and at most one row comes back: the batch with the highest buy price, with
		// no wh_valid or reserve filter.
		String orderBy = "wh_buyprice desc limit 0,1";
		Cursor cursor = db
				.query(_TABLE, null, sql, param, groupBy, null, orderBy);
		data = cursorToList(cursor);
		cursor.close();
		return data;
	}

	/**
	 * 查询对应商品编号的可用库存
	 * 
	 * @param pProdcode
	 *            商品编号
	 * @return
	 */
	public static List<ContentValues> queryWareListByProdcode(
			SQLiteDatabase db, String pProdcode, int reserve, String prodsn) {
		// Delegates to queryBackWareListByProdcode with the product code and barcode.
		return queryBackWareListByProdcode(db, pProdcode, prodsn);
	}

	/**
	 * 查询后台库存(单位)后台库存量
	 * 
	 * @param pProdcode
	 *            商品编号
	 * @return List<ContentValues>
	 */
	public static List<ContentValues> queryBackWareListByProdcode(
			SQLiteDatabase db, String pProdcode, String pProdsn) {
		Bundle user = null;
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) {
			return data;
		}
		user = UserAuth.getLoginInfo();
		// Only the product code is checked for blank; pProdsn goes into the query as given.
		if (pProdcode == null || pProdcode.trim().length() == 0) {
			return data;
		}
		// Only wh_amount is selected and nothing is grouped, so several matching valid rows come
		// back as separate entries for the caller to add up.
		String[] columns = { "wh_amount" };
		String sql = "wh_merchantid = ? and wh_storeid = ? and wh_prodsn = ? and wh_prodcode = ? and wh_valid = ?";
		String[] param = { user.getInt("merchantid") + "",
				user.getInt("storeid") + "", pProdsn, pProdcode, WH_VALID + "" };
		Cursor cursor = db.query(_TABLE, columns, sql, param, null, null, null);
		data = cursorToList(cursor);
		cursor.close();
		return data;
	}

	/**
	 * 根据商品最近一次采购信息
	 * 
	 * @param pProdcode
	 *            商品编号
	 * @return List<ContentValues>
	 */
	public static List<ContentValues> queryUnfixWareByProdcode(
			SQLiteDatabase db, String pProdcode) {
		Bundle user = null;
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) {
			return data;
		}
		user = UserAuth.getLoginInfo();
		if (pProdcode == null || pProdcode.trim().length() == 0) {
			return data;
		}
		String[] columns = { "wh_id", "wh_buyno", "wh_buyprice", "wh_reserve",
				"wh_freserve" };
		// Selects rows that still have wh_reserve while wh_freserve is exactly 0.
		String sql = "wh_merchantid = ? and wh_storeid = ? and wh_prodcode = ? and wh_reserve > 0 and wh_freserve = 0";
		String[] param = { user.getInt("merchantid") + "",
				user.getInt("storeid") + "", pProdcode };
		// No order is set, so rows come back in whatever order SQLite scans them.
		Cursor cursor = db.query(_TABLE, columns, sql, param, null, null, null);
		data = cursorToList(cursor);
		cursor.close();
		return data;
	}

	/**
	 * 
	 * 根据商品编号和批次调取批次的数量等
	 * 
	 * @param pProdcode
	 *            商品编号
	 * @param pBuyno
	 *            批次
	 * @return
	 */
	public static List<ContentValues> queryWareListByProdcodeAndBuyno(
			SQLiteDatabase db, String pProdcode, int pBuyno) {
		// Looks up rows for one product and batch and returns their id and three reserve columns;
		// the int batch is turned into its decimal string for the query argument.
		Bundle user = null;
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) {
			return data;
		}
		user = UserAuth.getLoginInfo();
		if (pProdcode == null || pProdcode.trim().length() == 0) {
			return data;
		}
		String[] columns = { "wh_id", "wh_freserve", "wh_reserve",
				"wh_rreserve" };
		String sql = "wh_merchantid = ? and wh_storeid = ? and wh_prodcode = ? and wh_buyno = ?";
		String[] param = { user.getInt("merchantid") + "",
				user.getInt("storeid") + "", pProdcode, pBuyno + "" };
		Cursor cursor = db.query(_TABLE, columns, sql, param, null, null, null);
		data = cursorToList(cursor);
		cursor.close();
		return data;
	}

	/**
	 * Same query as the int overload, with the batch passed as text.
	 */
	public static List<ContentValues> queryWareListByProdcodeAndBuyno(
			SQLiteDatabase db, String pProdcode, String pBuyno) {
		Bundle user = null;
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) {
			return data;
		}
		user = UserAuth.getLoginInfo();
		if (pProdcode == null || pProdcode.trim().length() == 0) {
			return data;
		}
		String[] columns = { "wh_id", "wh_freserve", "wh_reserve",
				"wh_rreserve" };
		String sql = "wh_merchantid = ? and wh_storeid = ? and wh_prodcode = ? and wh_buyno = ?";
		String[] param = { user.getInt("merchantid") + "",
				user.getInt("storeid") + "", pProdcode, pBuyno + "" };
		Cursor cursor = db.query(_TABLE, columns, sql, param, null, null, null);
		data = cursorToList(cursor);
		cursor.close();
		return data;
	}

	/**
	 * 根据商品编号、条码和仓库查询库存记录数
	 * 
	 * @param prodcode
	 * @param prodsn
	 * @param houseid
	 * @return int，未登录时为 -1
	 */
	public static int queryCountByProdcodeAndProdsnAndHouseid(
			SQLiteDatabase db, String prodcode, String prodsn, int houseid) {
		// -1 signals no login; once the query runs the count starts at 0, so callers can tell the
		// two apart.
		int count = -1;
		Bundle user = null;
		if (!UserAuth.validLogin()) {
			return count;
		}
		user = UserAuth.getLoginInfo();
		String where = "wh_merchantid = ? and wh_storeid = ? AND wh_prodcode = ? AND wh_prodsn = ? AND wh_houseid = ?";
		String[] whereArgs = { user.getInt("merchantid") + "",
				user.getInt("storeid") + "", prodcode + "", prodsn + "",
				houseid + "" };
		Cursor cursor = db.query(_TABLE, new String[] { "count(*) as count" },
				where, whereArgs, null, null, null);
		count = 0;
		// The getCount check guards moveToNext on an empty cursor; COUNT(*) normally returns one
		// row.
		if (cursor.getCount() > 0) {
			cursor.moveToNext();
			if (cursor.getColumnIndex("count") != -1)
				count = cursor.getInt(cursor.getColumnIndex("count"));
		}
		cursor.close();
		return count;
	}

	/**
	 * Updates every row matching product code, barcode and warehouse with the values in cv,
	 * regardless of wh_valid, and returns true only if at least one row changed.
	 */
	public static Boolean updateByProdcodeAndProdsnAndHouseid(
			SQLiteDatabase db, String prodcode, String prodsn, int houseid,
			ContentValues cv) {
		boolean res = false;
		Bundle user = null;
		if (!UserAuth.validLogin()) {
			return res;
		}
		user = UserAuth.getLoginInfo();
		String whereClause = "wh_merchantid = ? AND wh_storeid = ? AND wh_prodcode = ? AND wh_prodsn = ? AND wh_houseid = ?";
		String[] whereArgs = { user.getInt("merchantid") + "",
				user.getInt("storeid") + "", prodcode + "", prodsn + "",
				houseid + "" };
		int count = db.update(_TABLE, cv, whereClause, whereArgs);
		if (count > 0) {
			res = true;
		}
		return res;
	}

	/**
	 * 更新库存信息
	 * 
	 * @param cv
	 * @param pId
	 *            库存ID
	 * @return
	 */
	public static Boolean update(SQLiteDatabase db, ContentValues cv,
			Integer pId, String pProdcode, String pBuyno) {
		boolean res = false;
		Bundle user = null;
		if (!UserAuth.validLogin()) {
			return res;
		}
		user = UserAuth.getLoginInfo();
		String whereClause = "wh_merchantid = ? and wh_storeid = ?";
		String[] whereArgs;
		// The row id takes priority: when pId is set, pProdcode and pBuyno are ignored.
		if (pId != null) {
			whereClause += " and wh_id = ?";
			whereArgs = new String[] { user.getInt("merchantid") + "",
					user.getInt("storeid") + "", pId + "" };
		} else if (pProdcode != null && pBuyno != null) {
			whereClause += " and wh_prodcode = ?";
			whereClause += " and wh_buyno = ?";
			whereArgs = new String[] { user.getInt("merchantid") + "",
					user.getInt("storeid") + "", pProdcode, pBuyno + "" };
		} else {
			return false;
		}
		int count = db.update(_TABLE, cv, whereClause, whereArgs);
		if (count > 0)
			res = true;
		return res;
	}

	/**
	 * 更新库存的销售量、销售金额和可用库存量
	 * 
	 * @param num
	 * @param pProdcode
	 *            商品编号
	 * @param reserve
	 *            可用库存
	 * @return
	 */
	public static Boolean updateReserve(SQLiteDatabase db, double num,
			String pProdcode, int reserve) {
		boolean res = false;
		// Code 1 routes to updateBackReserve, 2 to updateFreserve and 3 to updateReturnReserve;
		// any other code returns false. All three run the same subtraction on wh_amount.
		if (reserve == 1) {
			res = updateBackReserve(db, num, pProdcode);
		} else if (reserve == 2) {
			res = updateFreserve(db, num, pProdcode);
		} else if (reserve == 3) {
			res = updateReturnReserve(db, num, pProdcode);
		}
		return res;
	}

	/**
	 * 更新前台库存
	 * 
	 * @param num
	 * @param pProdcode
	 *            商品编号
	 * @return
	 */
	public static Boolean updateFreserve(SQLiteDatabase db, double num,
			String pProdcode) {
		boolean res = false;
		Bundle user = null;
		if (!UserAuth.validLogin()) {
			return res;
		}
		user = UserAuth.getLoginInfo();
		if (pProdcode.length() <= 0) {
			return res;
		}
		// The merchant and store ids are ints from the Bundle and are written into the SQL text;
		// only the product code is bound as an argument.
		String sql = " WHERE wh_merchantid = " + user.getInt("merchantid");
		sql += " AND wh_storeid = " + user.getInt("storeid");
		sql += " AND wh_prodcode = ?";
		// num goes into the SQL text as Java prints it, so 2.5 gives "wh_amount - 2.5" and -3.0
		// gives "wh_amount - -3.0", which adds 3. Every row for the product is changed, across
		// batches and barcodes, valid or not.
		db.execSQL("UPDATE DT_Warehouse SET wh_amount= wh_amount - " + num
				+ sql, new Object[] { pProdcode });
		// execSQL reports no row count, so true means only that the statement ran, even if no row
		// matched.
		res = true;
		return res;
	}

	/**
	 * 按条码和商品编号更新有效库存记录
	 * 
	 * @param cv
	 *            需包含 wh_prodcode 和 wh_prodsn
	 * @return
	 */
	public static Boolean updateNum(SQLiteDatabase db, ContentValues cv) {
		boolean res = false;
		Bundle user = UserAuth.getLoginInfo();
		String wh_prodcode = cv.getAsString("wh_prodcode");
		String wh_prodsn = cv.getAsString("wh_prodsn");
		String whereClause;
		String[] whereArgs;

		if (wh_prodcode.length() <= 0 || wh_prodsn.length() <= 0) {
			return res;
		}
		// pd_unit is removed from the caller's own ContentValues so it is not sent as a column in
		// the UPDATE; the change is visible to the caller afterwards.
		if (cv.containsKey("pd_unit")) {
			cv.remove("pd_unit");
		}

		whereClause = "wh_merchantid = ? and wh_storeid = ? and wh_prodsn = ? and wh_prodcode = ? and wh_valid = ?";
		whereArgs = new String[] { user.getInt("merchantid") + "",
				user.getInt("storeid") + "", wh_prodsn + "", wh_prodcode + "",
				WH_VALID + "" };
		// cv still holds wh_prodcode and wh_prodsn, so they are written back with the same values
		// used in the filter.
		int count = db.update(_TABLE, cv, whereClause, whereArgs);
		if (count > 0) {
			res = true;
		}
		return res;
	}

	/**
	 * 更新后台库存
	 * 
	 * @param num
	 * @param pProdcode
	 *            商品编号
	 * @return
	 */
	public static Boolean updateBackReserve(SQLiteDatabase db, double num,
			String pProdcode) {
		// Same steps as updateFreserve: subtracts num from wh_amount on every row of the product
		// for the store and returns true once the statement runs.
		boolean res = false;
		Bundle user = null;
		if (!UserAuth.validLogin()) {
			return res;
		}
		user = UserAuth.getLoginInfo();
		if (pProdcode.length() <= 0) {
			return res;
		}
		String sql = " WHERE wh_merchantid = " + user.getInt("merchantid");
		sql += " AND wh_storeid = " + user.getInt("storeid");
		sql += " AND wh_prodcode = ?";
		db.execSQL("UPDATE DT_Warehouse SET wh_amount=wh_amount - " + num + sql,
				new Object[] { pProdcode });
		res = true;
		return res;
	}

	/**
	 * 借还商品时，商品还回操作后，商品库存量要减少，从还回数量中减少
	 * 
	 * @param num
	 * @param pProdcode
	 *            商品编号
	 * @return
	 */
	public static Boolean updateReturnReserve(SQLiteDatabase db, double num,
			String pProdcode) {
		// Also the same subtraction as updateFreserve; true means the statement ran, not that a
		// row changed.
		boolean res = false;
		Bundle user = null;
		if (!UserAuth.validLogin()) {
			return res;
		}
		user = UserAuth.getLoginInfo();
		if (pProdcode.length() <= 0) {
			return res;
		}
		String sql = " WHERE wh_merchantid = " + user.getInt("merchantid");
		sql += " AND wh_storeid = " + user.getInt("storeid");
		sql += " AND wh_prodcode = ?";
		db.execSQL("UPDATE DT_Warehouse SET wh_amount = wh_amount - " + num
				+ sql, new Object[] { pProdcode });
		res = true;
		return res;
	}

	/**
	 * 删除库存记录
	 * 
	 * @param pProdcode
	 *            商品编号
	 * @return
	 */
	public static Boolean delete(SQLiteDatabase db, Integer pId, String pProdcode, String pBuyno) {
		boolean res = false;
		Bundle user = null;
		if (!UserAuth.validLogin()) {
			return res;
		}
		user = UserAuth.getLoginInfo();
		String whereClause = "wh_merchantid = ? and wh_storeid = ?";
		String[] whereArgs = new String[] { user.getInt("merchantid") + "",
				user.getInt("storeid") + "" };
		// An id takes priority over the product code; with no id, the batch narrows the product
		// match only when it is also given.
		if (pId != null) {
			whereClause += " and wh_id = ?";
			whereArgs = new String[] { user.getInt("merchantid") + "",
					user.getInt("storeid") + "", pId + "" };
		} else if (pProdcode != null) {
			whereClause += " and wh_prodcode = ?";
			if (pBuyno != null) {
				whereClause += " and wh_buyno = ?";
				whereArgs = new String[] { user.getInt("merchantid") + "",
						user.getInt("storeid") + "", pProdcode, pBuyno + "" };
			} else {
				whereArgs = new String[] { user.getInt("merchantid") + "",
						user.getInt("storeid") + "", pProdcode };
			}
		}
		// With pId and pProdcode both null the clause keeps only the merchant and store filters,
		// so every row for the store is deleted.
		int count = db.delete(_TABLE, whereClause, whereArgs);
		if (count > 0)
			res = true;
		return res;
	}

	/**
	 * Removes the product and barcode rows from every warehouse of the store; the next method
	 * restricts this to one warehouse.
	 */
	public static Boolean deleteByProdcodeAndProdsn(SQLiteDatabase db,
			String pProdcode, String pProdsn) {
		boolean res = false;
		Bundle user = null;
		if (!UserAuth.validLogin()) {
			return res;
		}
		user = UserAuth.getLoginInfo();
		String whereClause = "wh_merchantid = ? and wh_storeid = ? AND wh_prodcode = ? AND wh_prodsn = ?";
		String[] whereArgs = new String[] { user.getInt("merchantid") + "",
				user.getInt("storeid") + "", pProdcode + "", pProdsn + "" };
		int count = db.delete(_TABLE, whereClause, whereArgs);
		if (count > 0)
			res = true;
		return res;
	}

	public static Boolean deleteByProdcodeAndProdsnAndHouseid(SQLiteDatabase db,
			String pProdcode, String pProdsn, int houseid) {
		boolean res = false;
		Bundle user = null;
		if (!UserAuth.validLogin()) {
			return res;
		}
		user = UserAuth.getLoginInfo();
		String whereClause = "wh_merchantid = ? and wh_storeid = ? AND wh_prodcode = ? AND wh_prodsn = ? AND wh_houseid = ?";
		String[] whereArgs = new String[] { user.getInt("merchantid") + "",
				user.getInt("storeid") + "", pProdcode + "", pProdsn + "",
				houseid + "" };
		int count = db.delete(_TABLE, whereClause, whereArgs);
		if (count > 0)
			res = true;
		return res;
	}

	/**
	 * 删除表中所有库存记录
	 * 
	 * @return
	 */
	public static Boolean delete(SQLiteDatabase db) {
		boolean res = false;
		if (!UserAuth.validLogin()) {
			return res;
		}
		// A null where clause deletes every row in the table for all merchants and stores; the
		// result is false when the table was already empty.
		int count = db.delete(_TABLE, null, null);
		if (count > 0)
			res = true;

		return res;
	}

	/**
	 * 转化 list 表数据
	 * 
	 * @param cursor
	 * @return
	 */
	public static List<ContentValues> cursorToList(Cursor cursor) {
		// Reads forward from the cursor's current position, so it expects a fresh cursor
		// positioned before the first row; it does not close the cursor, which each caller does
		// after this returns.
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				data.add(getContentValues(cursor));
			}
		}
		return data;
	}

	/**
	 * 转化 Map 行数据
	 * 
	 * @param cursor
	 * @return
	 */
	public static ContentValues getContentValues(Cursor cursor) {
		// Copies only the columns listed below, when the cursor has them. Other selected columns,
		// such as wh_valid, are dropped.
		ContentValues cv = new ContentValues();
		if (cursor.getColumnIndex("wh_id") != -1) // ID
			cv.put("wh_id", cursor.getInt(cursor.getColumnIndex("wh_id")));
		if (cursor.getColumnIndex("wh_merchantid") != -1) // 商家ID
			cv.put("wh_merchantid",
					cursor.getInt(cursor.getColumnIndex("wh_merchantid")));
		if (cursor.getColumnIndex("wh_storeid") != -1) // 门店ID
			cv.put("wh_storeid",
					cursor.getInt(cursor.getColumnIndex("wh_storeid")));
		if (cursor.getColumnIndex("wh_prodname") != -1) // 商品名称
			cv.put("wh_prodname",
					cursor.getString(cursor.getColumnIndex("wh_prodname")));
		if (cursor.getColumnIndex("wh_prodcode") != -1) // 商品编码
			cv.put("wh_prodcode",
					cursor.getString(cursor.getColumnIndex("wh_prodcode")));
		if (cursor.getColumnIndex("wh_prodsn") != -1) // 条码
			cv.put("wh_prodsn",
					cursor.getString(cursor.getColumnIndex("wh_prodsn")));
		if (cursor.getColumnIndex("wh_housename") != -1) // 仓库名称
			cv.put("wh_housename",
					cursor.getString(cursor.getColumnIndex("wh_housename")));
		if (cursor.getColumnIndex("wh_houseid") != -1) // 仓库ID
			cv.put("wh_houseid",
					cursor.getInt(cursor.getColumnIndex("wh_houseid")));
		if (cursor.getColumnIndex("wh_unitid") != -1) // 单位ID
			cv.put("wh_unitid",
					cursor.getInt(cursor.getColumnIndex("wh_unitid")));
		if (cursor.getColumnIndex("wh_amount") != -1) // 库存量
			cv.put("wh_amount",
					cursor.getDouble(cursor.getColumnIndex("wh_amount")));
		// wh_buyno is always read as a string, including for rows fetched through the int batch
		// overload.
		if (cursor.getColumnIndex("wh_buyno") != -1) // 批次
			cv.put("wh_buyno",
					cursor.getString(cursor.getColumnIndex("wh_buyno")));
		if (cursor.getColumnIndex("wh_buyprice") != -1) // 进货价
			cv.put("wh_buyprice",
					cursor.getDouble(cursor.getColumnIndex("wh_buyprice")));
		// The three reserve columns are read with getInt, so a stored fractional value loses its
		// fraction, while wh_amount and wh_buyprice are read as doubles.
		if (cursor.getColumnIndex("wh_reserve") != -1) // 后台库存
			cv.put("wh_reserve",
					cursor.getInt(cursor.getColumnIndex("wh_reserve")));
		if (cursor.getColumnIndex("wh_freserve") != -1) // 前台库存
			cv.put("wh_freserve",
					cursor.getInt(cursor.getColumnIndex("wh_freserve")));
		if (cursor.getColumnIndex("wh_rreserve") != -1) // 在途库存
			cv.put("wh_rreserve",
					cursor.getInt(cursor.getColumnIndex("wh_rreserve")));
		if (cursor.getColumnIndex("wh_memo") != -1) // 备注
			cv.put("wh_memo",
					cursor.getString(cursor.getColumnIndex("wh_memo")));
		if (cursor.getColumnIndex("wh_addtime") != -1) // 添加时间
			cv.put("wh_addtime",
					cursor.getString(cursor.getColumnIndex("wh_addtime")));
		if (cursor.getColumnIndex("wh_freshtime") != -1) // 更新时间
			cv.put("wh_freshtime",
					cursor.getString(cursor.getColumnIndex("wh_freshtime")));
		// Picks up the COUNT(*) alias used by queryCount; other methods read their count straight
		// from the cursor.
		if (cursor.getColumnIndex("count") != -1) // 数量
			cv.put("count", cursor.getInt(cursor.getColumnIndex("count")));
		return cv;
	}

}
