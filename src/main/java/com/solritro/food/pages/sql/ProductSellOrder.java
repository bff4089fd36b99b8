/*
 * Reads and writes sales-order rows in the SQLite table DT_ProductSellOrder for the merchant and
 * store that UserAuth reports as logged in. Most methods first call UserAuth.validLogin() and,
 * when it fails, return an empty list, false or zero without touching the database. Otherwise they
 * build a WHERE clause whose first two bound arguments are the merchantid and storeid from
 * UserAuth.getLoginInfo(). Reads go through db.query and then cursorToList, which turns each row
 * into a ContentValues via getContentValues, and the cursor is closed before returning.
 * getInsertContentValues supplies a default row for insert, while the update and delete methods
 * pick rows by order id, push flag, state and so_addtime.
 */
package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.Function;

import java.util.ArrayList;
import java.util.List;

/**
 * All members are static and the constructor holds no state, so callers pass an open
 * SQLiteDatabase to each method.
 */
public class ProductSellOrder {
	/**
	 * Table name used by every statement here; shiftAaccountQuery also prefixes it to its column
	 * names.
	 */
	private static final String _TABLE = "DT_ProductSellOrder";
	/**
	 * Values stored in so_ordertype. getInsertContentValues writes DEFAULT, queryWhole and its
	 * variants match WHOLE, queryPmtGroup matches GROUPS, and shiftAaccountQuery excludes CHANGE
	 * and RETURNS.
	 */
	public static int VALUE_ORDERTYPE_DEFAULT = 0;
	public static int VALUE_ORDERTYPE_WHOLE = 1;
	public static int VALUE_ORDERTYPE_RETURNS = 2;
	public static int VALUE_ORDERTYPE_CHANGE = 3;
	public static int VALUE_ORDERTYPE_GROUPS = 5;

	/**
	 * Values for so_orderfrom; getInsertContentValues gives new rows DEFAULT.
	 */
	public static int VALUE_ORDERFROM_DEFAULT = 0;
	public static int VALUE_ORDERFROM_EXCEPTION = 1;

	public static int VALUE_AMOUNTTYPE_DEFAULT = 0;
	public static int VALUE_AMOUNTTYPE_DOUBLE = 1;

	/**
	 * Values for so_push. pushOrder and the queryPmt methods select rows still at NO, while
	 * deleteFinishOrder and deleteExceptionOrder remove only rows at YES.
	 */
	public static int VALUE_PUSH_NO = 0;
	public static int VALUE_PUSH_YES = 1;

	/**
	 * Values for the so_valid column, which getContentValues reads back as an int.
	 */
	public static int VALUE_VALID_YES = 1;
	public static int VALUE_VALID_NO = 0;

	public ProductSellOrder() {

	}

	public static String getTableName() {
		return _TABLE;
	}

	/**
	 * Returns true only when SQLite reports a new row id, because db.insert returns -1 on failure.
	 * A null or empty ContentValues is refused before any SQL runs. Unlike the queries, nothing
	 * here adds merchant or store scoping, so those ids must already be in values, as
	 * getInsertContentValues puts them.
	 */
	public static Boolean insert(SQLiteDatabase db, ContentValues values) {
		if (!UserAuth.validLogin()) {
			return false;
		}
		if (values == null || values.size() <= 0) {
			return false;
		}
		long _out = db.insert(_TABLE, null, values);
		return _out != -1;
	}

	/**
	 * Returns every row of the current merchant and store, in whatever order SQLite yields, since
	 * no orderBy is passed.
	 */
	public static List<ContentValues> queryAll(SQLiteDatabase db) {
		List<ContentValues> _list = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) {
			return _list;
		}
		Bundle bundleUser = UserAuth.getLoginInfo();
		String _where = "so_merchantid = ? and so_storeid = ?";
		// The int ids from the login bundle are turned into text for binding, so merchant 12 is
		// bound as '12'.
		String[] _whereArgs = {bundleUser.getInt("merchantid") + "",
				bundleUser.getInt("storeid") + ""};
		Cursor cursor = db.query(_TABLE, null, _where, _whereArgs, null, null, null);
		_list = cursorToList(cursor);
		cursor.close();
		return _list;
	}

	/**
	 * Same filter and result as queryAll: all rows of the current merchant and store, unordered.
	 */
	public static List<ContentValues> query(SQLiteDatabase db) {
		List<ContentValues> _list = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) {
			return _list;
		}
		Bundle bundleUser = UserAuth.getLoginInfo();
		String _where = "so_merchantid = ? and so_storeid = ?";
		String[] _whereArgs = {bundleUser.getInt("merchantid") + "",
				bundleUser.getInt("storeid") + ""};
		Cursor cursor = db.query(_TABLE, null, _where, _whereArgs, null, null, null);
		_list = cursorToList(cursor);
		cursor.close();
		return _list;
	}

	/**
	 * Returns up to countNum of the newest rows that still have so_push at VALUE_PUSH_NO and state
	 * 200 or -3, of any order type. SQL errors are printed, and the list then stays empty because
	 * it is assigned only after cursorToList finishes.
	 */
	public static List<ContentValues> pushOrder(SQLiteDatabase db, int countNum) {
		List<ContentValues> _list = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) {
			return _list;
		}
		try {
			Bundle bundleUser = UserAuth.getLoginInfo();
			// The parentheses keep the OR inside the AND chain; without them, every -3 row would
			// match regardless of merchant, store or push flag.
			String _where = "so_merchantid = ? AND so_storeid = ? AND so_push = ? AND (so_state = 200 OR so_state = -3)";
			String[] _whereArgs = {bundleUser.getInt("merchantid") + "", bundleUser.getInt("storeid")
					+ "", VALUE_PUSH_NO + ""};
			// The limit rides on the orderBy argument: countNum 20 gives "so_addtime DESC LIMIT
			// 0,20", meaning offset 0 and at most 20 rows.
			Cursor cursor = db.query(_TABLE, null, _where, _whereArgs, null, null,
					"so_addtime DESC LIMIT 0,"+ countNum);
			_list = cursorToList(cursor);
			cursor.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return _list;
	}

	/**
	 * Writes values into the rows of the current merchant and store whose so_orderid is in
	 * orderids. Returns false for null or empty orderids, when no row changed, or when SQL fails,
	 * after printing the error.
	 */
	public static Boolean updatePushOrder(SQLiteDatabase db, ContentValues values, String orderids) {
		if (!UserAuth.validLogin()) {
			return false;
		}
		try {
			Bundle bundleUser = UserAuth.getLoginInfo();
			if (orderids == null || orderids.length() <= 0) {
				return false;
			}
			// orderids is pasted into the SQL text rather than bound, so it must already be a
			// valid SQL list; text ids need quoting, as in 'A1','A2'. Only the merchant and store
			// ids are bound.
			String _where = "so_merchantid = ? and so_storeid = ? AND so_orderid IN ("+ orderids +")";
			String[] _whereArgs = {bundleUser.getInt("merchantid") + "", bundleUser.getInt("storeid") + ""};
			// db.update returns the number of changed rows, so true means at least one matched.
			int _out = db.update(_TABLE, values, _where, _whereArgs);
			return _out > 0;
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns orders of type VALUE_ORDERTYPE_WHOLE whose so_addtime lies in the inclusive range
	 * start to end. SQLite compares the bounds with the stored values, so they must be written in
	 * the same form as so_addtime.
	 */
	public static List<ContentValues> queryWholeByTime(SQLiteDatabase db, String start, String end) {
		List<ContentValues> _list = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) {
			return _list;
		}
		Bundle bundleUser = UserAuth.getLoginInfo();
		String _where = "so_merchantid = ? AND so_storeid = ? AND so_ordertype = ? AND so_addtime >= ? AND so_addtime <= ?";
		String[] _whereArgs = {bundleUser.getInt("merchantid") + "", bundleUser.getInt("storeid") + "",
				VALUE_ORDERTYPE_WHOLE + "", start, end};
		Cursor cursor = db.query(_TABLE, null, _where, _whereArgs, null, null, null);
		_list = cursorToList(cursor);
		cursor.close();
		return _list;
	}

	/**
	 * Returns orders of type WHOLE whose so_salesperson equals the given value, unordered.
	 */
	public static List<ContentValues> queryWholeBySalesperson(SQLiteDatabase db, String salesperson) {
		List<ContentValues> _list = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) {
			return _list;
		}
		Bundle bundleUser = UserAuth.getLoginInfo();
		String _where = "so_merchantid = ? AND so_storeid = ? AND so_ordertype = ? AND so_salesperson = ?";
		String[] _whereArgs = {bundleUser.getInt("merchantid") + "", bundleUser.getInt("storeid") + "",
				VALUE_ORDERTYPE_WHOLE + "", salesperson};
		Cursor cursor = db.query(_TABLE, null, _where, _whereArgs, null, null, null);
		_list = cursorToList(cursor);
		cursor.close();
		return _list;
	}

	/**
	 * Returns all orders of type WHOLE for the current merchant and store, unordered.
	 */
	public static List<ContentValues> queryWhole(SQLiteDatabase db) {
		List<ContentValues> _list = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) {
			return _list;
		}
		Bundle bundleUser = UserAuth.getLoginInfo();
		String _where = "so_merchantid = ? AND so_storeid = ? AND so_ordertype = ?";
		String[] _whereArgs = {bundleUser.getInt("merchantid") + "", bundleUser.getInt("storeid") + "",
				VALUE_ORDERTYPE_WHOLE + ""};
		Cursor cursor = db.query(_TABLE, null, _where, _whereArgs, null, null, null);
		_list = cursorToList(cursor);
		cursor.close();
		return _list;
	}

	/**
	 * The three queryPmt methods differ only in the order type they match. Each returns rows still
	 * at VALUE_PUSH_NO with state 200, newest so_addtime first. This one matches WHOLE.
	 */
	public static List<ContentValues> queryPmtWhole(SQLiteDatabase db) {
		List<ContentValues> _list = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) {
			return _list;
		}
		Bundle bundleUser = UserAuth.getLoginInfo();
		String _where = "so_merchantid = ? AND so_storeid = ? AND so_ordertype =? AND so_push = ? AND so_state =?";
		String[] _whereArgs = {bundleUser.getInt("merchantid") + "", bundleUser.getInt("storeid")
				+ "", VALUE_ORDERTYPE_WHOLE + "", VALUE_PUSH_NO
				+ "", "200"};
		String _orderby = "so_addtime DESC";

		Cursor cursor = db.query(_TABLE, null, _where, _whereArgs, null, null, _orderby);
		_list = cursorToList(cursor);
		cursor.close();
		return _list;
	}

	/**
	 * Same as queryPmtWhole but for VALUE_ORDERTYPE_DEFAULT, the type getInsertContentValues gives
	 * new rows.
	 */
	public static List<ContentValues> queryPmtOffline(SQLiteDatabase db) {
		List<ContentValues> _list = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) {
			return _list;
		}
		Bundle bundleUser = UserAuth.getLoginInfo();
		String _where = "so_merchantid = ? AND so_storeid = ? AND so_ordertype =? AND so_push = ? AND so_state =?";
		String[] _whereArgs = {bundleUser.getInt("merchantid") + "", bundleUser.getInt("storeid")
				+ "", VALUE_ORDERTYPE_DEFAULT + "", VALUE_PUSH_NO
				+ "", "200"};
		String _orderby = "so_addtime DESC";

		Cursor cursor = db.query(_TABLE, null, _where, _whereArgs, null, null, _orderby);
		_list = cursorToList(cursor);
		cursor.close();
		return _list;
	}

	/**
	 * Same as queryPmtWhole but for VALUE_ORDERTYPE_GROUPS.
	 */
	public static List<ContentValues> queryPmtGroup(SQLiteDatabase db) {
		List<ContentValues> _list = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) {
			return _list;
		}
		Bundle bundleUser = UserAuth.getLoginInfo();
		String _where = "so_merchantid = ? AND so_storeid = ? AND so_ordertype =? AND so_push = ? AND so_state =?";
		String[] _whereArgs = {bundleUser.getInt("merchantid") + "", bundleUser.getInt("storeid")
				+ "", VALUE_ORDERTYPE_GROUPS + "", VALUE_PUSH_NO
				+ "", "200"};
		String _orderby = "so_addtime DESC";

		Cursor cursor = db.query(_TABLE, null, _where, _whereArgs, null, null, _orderby);
		_list = cursorToList(cursor);
		cursor.close();
		return _list;
	}

	/**
	 * Returns rows still at VALUE_PUSH_NO with state -3, of any order type, newest first. Together
	 * with the unpushed state 200 rows, these make up the set pushOrder draws from.
	 */
	public static List<ContentValues> queryPmtWrong(SQLiteDatabase db) {
		List<ContentValues> _list = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) {
			return _list;
		}
		Bundle bundleUser = UserAuth.getLoginInfo();
		String _where = "so_merchantid = ? AND so_storeid = ?  AND so_push = ? AND so_state = ?";
		String[] _whereArgs = {bundleUser.getInt("merchantid") + "", bundleUser.getInt("storeid") + "",VALUE_PUSH_NO + "","-3"};
		String _orderby = "so_addtime DESC";

		Cursor cursor = db.query(_TABLE, null, _where, _whereArgs, null, null, _orderby);
		_list = cursorToList(cursor);
		cursor.close();
		return _list;
	}

	/**
	 * Returns rows with state -3 regardless of push flag or type, newest first; queryByState(db,
	 * -3) returns the same rows.
	 */
	public static List<ContentValues> queryWrong(SQLiteDatabase db) {
		List<ContentValues> _list = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) {
			return _list;
		}
		Bundle bundleUser = UserAuth.getLoginInfo();
		String _where = "so_merchantid = ? AND so_storeid = ? AND so_state = ?";
		String[] _whereArgs = {bundleUser.getInt("merchantid") + "", bundleUser.getInt("storeid")
				+ "", "-3" };
		String _orderby = "so_addtime DESC";

		Cursor cursor = db.query(_TABLE, null, _where, _whereArgs, null, null, _orderby);
		_list = cursorToList(cursor);
		cursor.close();
		return _list;
	}


	//	商品总数量
	public static double QueryAllamount(SQLiteDatabase db){
		// Sums so_sellamount over the state -3 rows of the current merchant and store. An
		// aggregate without GROUP BY yields exactly one row, aliased so_sellamount, so the loop
		// runs once and adds that sum to 0 through DoubleMethod.add. The method returns 0 when not
		// logged in.
		double _out=0;
		if (!UserAuth.validLogin()) {
			return _out;
		}
		Bundle bundleUser = UserAuth.getLoginInfo();
		String _where = "so_merchantid = ? and so_storeid = ?and  so_state = ?  ";
		String[] _whereArgs = {bundleUser.getInt("merchantid") + "",
				bundleUser.getInt("storeid") + "", "-3" };
		String[] _field = { "sum(so_sellamount) as so_sellamount" };
		Cursor cursor =db.query(_TABLE, _field, _where, _whereArgs, null, null, null);
		while (cursor.moveToNext()) {
			if (cursor.getColumnIndex("so_sellamount") != -1) {
				_out = DoubleMethod.add(_out, cursor.getDouble(cursor.getColumnIndex("so_sellamount")));
			}
		}
		cursor.close();
		return _out;
	}

	//	商品总金额
	public static double QueryAllmoney(SQLiteDatabase db){
		// Same shape as QueryAllamount, but sums so_totalprice over the same state -3 rows.
		double _out=0;
		if (!UserAuth.validLogin()) {
			return _out;
		}
		Bundle bundleUser = UserAuth.getLoginInfo();
		String _where = "so_merchantid = ? and so_storeid = ?and   so_state = ? ";
		String[] _whereArgs = {bundleUser.getInt("merchantid") + "",
				bundleUser.getInt("storeid") + "","-3"};
		String[] _field = { "sum(so_totalprice) as so_totalprice" };
		Cursor cursor =db.query(_TABLE, _field, _where, _whereArgs, null, null, null);
		while (cursor.moveToNext()) {
			if (cursor.getColumnIndex("so_totalprice") != -1) {
				_out = DoubleMethod.add(_out, cursor.getDouble(cursor.getColumnIndex("so_totalprice")));
			}
		}
		cursor.close();
		return _out;
	}

	//按状态查询订单
	public static List<ContentValues> queryByState(SQLiteDatabase db, int state) {
		// Returns rows in the given state, newest first. Any int is accepted and bound as its
		// decimal text, so state 200 becomes '200'.
		List<ContentValues> _list = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) {
			return _list;
		}
		Bundle bundleUser = UserAuth.getLoginInfo();
		String _where = "so_merchantid = ? AND so_storeid = ? AND so_state = ?";
		String[] _whereArgs = {bundleUser.getInt("merchantid") + "", bundleUser.getInt("storeid")
				+ "", state + ""};
		String _orderBy = "so_addtime DESC";

		Cursor cursor = db.query(_TABLE, null, _where, _whereArgs, null, null, _orderBy);
		_list = cursorToList(cursor);
		cursor.close();
		return _list;
	}

	/**
	 * Counts rows in the given state. COUNT(*) is aliased count so that getContentValues picks it
	 * up by that name. The aggregate always yields one row, so the list has one entry, and no
	 * matching rows gives a count of 0.
	 */
	public static int queryByStateCount(SQLiteDatabase db, int state) {
		int _count = 0 ;
		if (!UserAuth.validLogin()) {
			return _count;
		}
		Bundle bundleUser = UserAuth.getLoginInfo();
		String _where = "so_merchantid = ? AND so_storeid = ? AND so_state = ?";
		String[] _whereArgs = {bundleUser.getInt("merchantid") + "", bundleUser.getInt("storeid")
				+ "", state + ""};
		String[] _field = { "COUNT(*) AS count" };
		Cursor cursor = db.query(_TABLE, _field, _where, _whereArgs, null, null, null);
		List<ContentValues> _list = cursorToList(cursor);
		cursor.close();
		if (_list != null && _list.size() > 0) {
			_count = _list.get(0).getAsInteger("count");
		}
		return _count;
	}

	/**
	 * Returns rows in the given state whose so_addtime lies between start and end, both inclusive,
	 * unordered. The bounds need the stored time format, as in queryWholeByTime.
	 */
	public static List<ContentValues> queryPauseOrderByTime(SQLiteDatabase db, int state, String start, String end) {
		List<ContentValues> _list = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) {
			return _list;
		}
		Bundle bundleUser = UserAuth.getLoginInfo();
		String _where = "so_merchantid = ? and so_storeid = ? AND so_state = ? AND so_addtime >= ? AND so_addtime <= ?";
		String[] _whereArgs = {bundleUser.getInt("merchantid") + "", bundleUser.getInt("storeid")
				+ "", state + "", start, end};
		Cursor cursor = db.query(_TABLE, null, _where, _whereArgs, null, null, null);
		_list = cursorToList(cursor);
		cursor.close();
		return _list;
	}

	/**
	 * Returns the rows with this so_orderid for the current merchant and store. An absent id, or a
	 * printed SQL error, gives an empty list.
	 */
	public static List<ContentValues> queryByOrderid(SQLiteDatabase db, String orderid) {
		List<ContentValues> _list = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) {
			return _list;
		}
		try {
			Bundle bundleUser = UserAuth.getLoginInfo();
			String _where = "so_merchantid = ? and so_storeid = ? and so_orderid = ?";
			String[] _whereArgs = {bundleUser.getInt("merchantid") + "", bundleUser.getInt("storeid")
					+ "", orderid};
			Cursor cursor = db.query(_TABLE, null, _where, _whereArgs, null, null, null);
			_list = cursorToList(cursor);
			cursor.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return _list;
	}
	


	/**
	 * Updates the rows with this order id and returns true when at least one changed. An empty
	 * orderid returns false before any SQL runs; SQL errors are printed and give false.
	 */
	public static Boolean updateByOrderid(SQLiteDatabase db, ContentValues values, String orderid) {
		if (!UserAuth.validLogin()) {
			return false;
		}
		try {
			Bundle bundleUser = UserAuth.getLoginInfo();
			if (orderid.length() <= 0) {
				return false;
			}
			String _where = "so_merchantid = ? and so_storeid = ? AND so_orderid = ?";
			String[] _whereArgs = {bundleUser.getInt("merchantid") + "", bundleUser.getInt("storeid")
					+ "", orderid};
			int _out = db.update(_TABLE, values, _where, _whereArgs);
			return _out > 0;
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the logged-in user's orders, where so_operuser equals the bundle's "user", that are
	 * in state 200, were added between start and end inclusive, and are not of type CHANGE or
	 * RETURNS. Only the listed columns are selected.
	 */
	public static List<ContentValues> shiftAaccountQuery(SQLiteDatabase db, String start, String end) {
		List<ContentValues> _list = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) {
			return _list;
		}
		Bundle bundleUser = UserAuth.getLoginInfo();
		// The columns are qualified with the table name. getContentValues copies a value only
		// under a column name it knows, so the returned keys are whatever names the cursor reports
		// that match that list.
		String[] _field = {_TABLE +".so_id", _TABLE +".so_costprice", _TABLE +".so_totalprice", _TABLE +".so_paidprice", _TABLE +".so_fraction",
				_TABLE +".so_sellprice", _TABLE +".so_sellamount", _TABLE +".so_authdiscount",
				_TABLE +".so_operuser", _TABLE +".so_paytype", _TABLE +".so_member", _TABLE +".so_memo"};
		String _where = "so_merchantid = ? AND so_storeid = ? AND so_state = ?";
		_where += " AND so_operuser = ? AND so_addtime >= ? AND so_addtime <= ? AND so_ordertype != ? AND so_ordertype != ?";
		String[] _whereArgs = {bundleUser.getInt("merchantid") + "", bundleUser.getInt("storeid")
				+ "", "200", bundleUser.getString("user"), start, end, VALUE_ORDERTYPE_CHANGE
				+ "", VALUE_ORDERTYPE_RETURNS + ""};
		// The fifth argument of db.query is GROUP BY so_orderid, so rows sharing an order id
		// collapse into one result row; having and orderBy are null.
		Cursor cursor = db.query(_TABLE, _field, _where, _whereArgs, "so_orderid", null, null);
		_list = cursorToList(cursor);
		cursor.close();
		return _list;
	}

	/**
	 * No WHERE clause is passed, so this removes every row in the table, across all merchants and
	 * stores; true means at least one row went.
	 */
	public static Boolean delete(SQLiteDatabase db) {
		if (!UserAuth.validLogin()) {
			return false;
		}
		int _out = db.delete(_TABLE, null, null);
		return _out > 0;
	}

	/**
	 * Removes rows in state 0 or -1 added before time. Since getInsertContentValues gives new rows
	 * state 0, rows still at their initial state are removed once they are older than time.
	 */
	public static Boolean deleteUnValidOrder(SQLiteDatabase db, String time) {
		if (!UserAuth.validLogin()) {
			return false;
		}
		try {
			Bundle bundleUser = UserAuth.getLoginInfo();
			// Here too the parentheses keep the two state tests together; without them, every -1
			// row older than time would go, whatever its merchant or store.
			String _where = "so_merchantid = ? AND so_storeid = ? AND (so_state = ? OR so_state = ?) AND so_addtime < ?";
			String[] _whereArgs = {bundleUser.getInt("merchantid") + "", bundleUser.getInt("storeid")
					+ "", "0", "-1", time + ""};
			int _out = db.delete(_TABLE, _where, _whereArgs);
			return _out > 0;
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Removes state 200 rows already at VALUE_PUSH_YES that were added before time. Rows still at
	 * NO are kept, so pushOrder can still select them.
	 */
	public static Boolean deleteFinishOrder(SQLiteDatabase db, String time) {
		if (!UserAuth.validLogin()) {
			return false;
		}
		try {
			Bundle bundleUser = UserAuth.getLoginInfo();
			String _where = "so_merchantid = ? AND so_storeid = ? AND so_state = ? AND so_push = ? AND so_addtime < ?";
			String[] _whereArgs = {bundleUser.getInt("merchantid") + "", bundleUser.getInt("storeid")
					+ "", "200", VALUE_PUSH_YES
					+ "", time + ""};
			int _out = db.delete(_TABLE, _where, _whereArgs);
			return _out > 0;
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Same as deleteFinishOrder but for pushed rows in state -3.
	 */
	public static Boolean deleteExceptionOrder(SQLiteDatabase db, String time) {
		if (!UserAuth.validLogin()) {
			return false;
		}
		try {
			Bundle bundleUser = UserAuth.getLoginInfo();
			String _where = "so_merchantid = ? AND so_storeid = ? AND so_state = ? AND so_push = ? AND so_addtime < ?";
			String[] _whereArgs = {bundleUser.getInt("merchantid") + "", bundleUser.getInt("storeid")
					+ "", "-3", VALUE_PUSH_YES
					+ "", time + ""};
			int _out = db.delete(_TABLE, _where, _whereArgs);
			return _out > 0;
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Deletes the rows with this order id for the current merchant and store, returning true when
	 * any went. An empty orderid returns false; SQL exceptions are not caught here and reach the
	 * caller.
	 */
	public static Boolean deleteByOrderid(SQLiteDatabase db, String orderid) {
		if (!UserAuth.validLogin()) {
			return false;
		}
		Bundle bundleUser = UserAuth.getLoginInfo();
		if (orderid.length() <= 0){
			return false;
		}
		String _where = "so_merchantid = ? AND so_storeid = ? AND so_orderid = ?";
		String[] _whereArgs = {bundleUser.getInt("merchantid") + "", bundleUser.getInt("storeid")
				+ "", orderid };
		int _out = db.delete(_TABLE, _where, _whereArgs);
		return _out > 0;
	}

	/**
	 * Builds a default row for insert. Merchant, store and both user columns come from the login
	 * bundle; ids and texts are empty, amounts are 0, so_state is 0 and type and origin are
	 * DEFAULT. so_authdiscount is 1.00 and so_addtime is set by Function.getDateTime(0, null).
	 * Unlike the other methods, it does not call validLogin first, so it reads whatever
	 * getLoginInfo returns.
	 */
	public static ContentValues getInsertContentValues() {
		ContentValues _out = new ContentValues();
		Bundle bundleUser = UserAuth.getLoginInfo();
		double doubleValue = 0;
		String stringValue = "";
		String timeValue = "0000-00-00 00:00:00";
		_out.put("so_merchantid", bundleUser.getInt("merchantid"));
		_out.put("so_storeid", bundleUser.getInt("storeid"));
		_out.put("so_operuser", bundleUser.getString("user"));
		_out.put("so_salesperson", bundleUser.getString("user"));
		_out.put("so_orderid", stringValue);
		_out.put("so_ordertype", VALUE_ORDERTYPE_DEFAULT);
		_out.put("so_orderfrom", VALUE_ORDERFROM_DEFAULT);
		_out.put("so_title", stringValue);
		_out.put("so_state", 0);
		_out.put("so_costprice", doubleValue);
		_out.put("so_paidprice", doubleValue);
		_out.put("so_totalprice", doubleValue);
		_out.put("so_fraction", doubleValue);
		_out.put("so_cashprice", doubleValue);
		_out.put("so_sellprice", doubleValue);
		_out.put("so_sellamount", 0.00);
		_out.put("so_paytype", 0);
		_out.put("so_addtime", Function.getDateTime(0, null));
		// The same fixed time text fills so_freshtime, so_paytime and so_suctime on a new row.
		_out.put("so_freshtime", timeValue);
		_out.put("so_paytime", timeValue);
		_out.put("so_suctime", timeValue);
		_out.put("so_authcode", stringValue);
		_out.put("so_authdiscount", 1.00);
		_out.put("so_member", stringValue);
		_out.put("so_memo", stringValue);
		_out.put("so_remark", stringValue);
		return _out;
	}

	public static List<ContentValues> cursorToList(Cursor cursor) {
		// 将数据库中读取到的数据插入到List中
		List<ContentValues> _out = new ArrayList<ContentValues>();
		// A null cursor yields an empty list. Rows are read with moveToNext from the current
		// position, so a cursor fresh from db.query gives all its rows. The caller still has to
		// close the cursor.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				_out.add(getContentValues(cursor));
			}
			return _out;
		}
		return _out;
	}

	/**
	 * Copies the current cursor row into a ContentValues one known column at a time, skipping any
	 * column the query did not return, for which getColumnIndex gives -1. This lets the count
	 * projection and shiftAaccountQuery share it with full-row queries. Each column uses a fixed
	 * getter, so so_orderfrom, for example, comes back as a String even though
	 * getInsertContentValues stores an int.
	 */
	public static ContentValues getContentValues(Cursor cursor) {
		ContentValues cv = new ContentValues();

		if (cursor.getColumnIndex("so_id") != -1) {
			cv.put("so_id", cursor.getInt(cursor.getColumnIndex("so_id")));
		}

		if (cursor.getColumnIndex("so_merchantid") != -1) {
			cv.put("so_merchantid", cursor.getInt(cursor.getColumnIndex("so_merchantid")));
		}

		if (cursor.getColumnIndex("so_storeid") != -1) {
			cv.put("so_storeid", cursor.getInt(cursor.getColumnIndex("so_storeid")));
		}

		if (cursor.getColumnIndex("so_operuser") != -1) {
			cv.put("so_operuser", cursor.getString(cursor.getColumnIndex("so_operuser")));
		}

		if (cursor.getColumnIndex("so_salesperson") != -1) {
			cv.put("so_salesperson", cursor.getString(cursor.getColumnIndex("so_salesperson")));
		}

		if (cursor.getColumnIndex("so_orderid") != -1) {
			cv.put("so_orderid", cursor.getString(cursor.getColumnIndex("so_orderid")));
		}

		if (cursor.getColumnIndex("so_apporderid") != -1) {
			cv.put("so_apporderid", cursor.getString(cursor.getColumnIndex("so_apporderid")));
		}

		if (cursor.getColumnIndex("so_ordertype") != -1) {
			cv.put("so_ordertype", cursor.getInt(cursor.getColumnIndex("so_ordertype")));
		}

		if (cursor.getColumnIndex("so_orderfrom") != -1) {
			cv.put("so_orderfrom", cursor.getString(cursor.getColumnIndex("so_orderfrom")));
		}

		if (cursor.getColumnIndex("so_title") != -1) {
			cv.put("so_title", cursor.getString(cursor.getColumnIndex("so_title")));
		}

		if (cursor.getColumnIndex("so_state") != -1) {
			cv.put("so_state", cursor.getInt(cursor.getColumnIndex("so_state")));
		}

		if (cursor.getColumnIndex("so_debtpstat") != -1) {
			cv.put("so_debtpstat", cursor.getInt(cursor.getColumnIndex("so_debtpstat")));
		}

		if (cursor.getColumnIndex("so_costprice") != -1) {
			cv.put("so_costprice", cursor.getDouble(cursor.getColumnIndex("so_costprice")));
		}

		if (cursor.getColumnIndex("so_paidprice") != -1) {
			cv.put("so_paidprice", cursor.getDouble(cursor.getColumnIndex("so_paidprice")));
		}

		if (cursor.getColumnIndex("so_totalprice") != -1) {
			cv.put("so_totalprice", cursor.getDouble(cursor.getColumnIndex("so_totalprice")));
		}

		if (cursor.getColumnIndex("so_fraction") != -1) {
			cv.put("so_fraction", cursor.getDouble(cursor.getColumnIndex("so_fraction")));
		}

		if (cursor.getColumnIndex("so_debtprice") != -1) {
			cv.put("so_debtprice", cursor.getDouble(cursor.getColumnIndex("so_debtprice")));
		}

		if (cursor.getColumnIndex("so_cashprice") != -1) {
			cv.put("so_cashprice", cursor.getDouble(cursor.getColumnIndex("so_cashprice")));
		}

		if (cursor.getColumnIndex("so_sellprice") != -1) {
			cv.put("so_sellprice", cursor.getDouble(cursor.getColumnIndex("so_sellprice")));
		}

		if (cursor.getColumnIndex("so_sellamount") != -1) {
			cv.put("so_sellamount", cursor.getDouble(cursor.getColumnIndex("so_sellamount")));
		}

		if (cursor.getColumnIndex("so_paytype") != -1) {
			cv.put("so_paytype", cursor.getInt(cursor.getColumnIndex("so_paytype")));
		}

		if (cursor.getColumnIndex("so_addtime") != -1) {
			cv.put("so_addtime", cursor.getString(cursor.getColumnIndex("so_addtime")));
		}
		if (cursor.getColumnIndex("so_paytime") != -1) {
			cv.put("so_paytime", cursor.getString(cursor.getColumnIndex("so_paytime")));
		}
		if (cursor.getColumnIndex("so_suctime") != -1) {
			cv.put("so_suctime", cursor.getString(cursor.getColumnIndex("so_suctime")));
		}
		if (cursor.getColumnIndex("so_authcode") != -1) {
			cv.put("so_authcode", cursor.getString(cursor.getColumnIndex("so_authcode")));
		}
		if (cursor.getColumnIndex("so_authdiscount") != -1) {
			cv.put("so_authdiscount", cursor.getDouble(cursor.getColumnIndex("so_authdiscount")));
		}
		if (cursor.getColumnIndex("so_member") != -1) {
			cv.put("so_member", cursor.getString(cursor.getColumnIndex("so_member")));
		}
		if (cursor.getColumnIndex("so_memo") != -1) {
			cv.put("so_memo", cursor.getString(cursor.getColumnIndex("so_memo")));
		}
		if (cursor.getColumnIndex("so_remark") != -1) {
			cv.put("so_remark", cursor.getString(cursor.getColumnIndex("so_remark")));
		}

		if (cursor.getColumnIndex("so_push") != -1) {
			cv.put("so_push", cursor.getInt(cursor.getColumnIndex("so_push")));
		}

		if (cursor.getColumnIndex("so_level") != -1) {
			cv.put("so_level", cursor.getInt(cursor.getColumnIndex("so_level")));
		}

		if (cursor.getColumnIndex("so_memberdiscount") != -1) {
			cv.put("so_memberdiscount", cursor.getDouble(cursor.getColumnIndex("so_memberdiscount")));
		}
		if (cursor.getColumnIndex("so_valid") != -1) {
			cv.put("so_valid", cursor.getInt(cursor.getColumnIndex("so_valid")));
		}
		// Filled only when a query projects a column named count, as queryByStateCount does with
		// COUNT(*) AS count.
		if (cursor.getColumnIndex("count") != -1) {
			cv.put("count", cursor.getInt(cursor.getColumnIndex("count")));
		}

		return cv;
	}
}
