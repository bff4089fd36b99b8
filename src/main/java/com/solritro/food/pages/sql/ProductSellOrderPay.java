/*
 * Stores and reads payment rows in the DT_ProductSellOrderPay SQLite table. Each public query,
 * update and delete first checks UserAuth.validLogin(). All except insert and delete(db) also
 * limit their WHERE clause to the merchantid and storeid from UserAuth.getLoginInfo(), so one
 * device's table can hold several stores without them mixing. Reads go through cursorToList, which
 * builds one ContentValues per row with getContentValues and copies only the columns the cursor
 * actually returns. getInsertContentValues gives a default row for callers to fill before insert,
 * and updatePushOrder writes the push state back for a comma-separated list of order ids.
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

public class ProductSellOrderPay {

	private static final String _TABLE = "DT_ProductSellOrderPay";

	public static String getTableName() {
		return _TABLE;
	}

	// 推送状态
	public static int VALUE_PUSH_NO = 0;
	/**
	 * Values for sp_push. deleteFinishOrder and deleteExceptionOrder bind VALUE_PUSH_YES as the
	 * string "1", so they delete only rows already marked as pushed.
	 */
	public static int VALUE_PUSH_YES = 1;

	/**
	 * The pay type values are distinct powers of two, so several can be joined with bitwise OR
	 * without overlapping. For example, CASH | BANK = 2 | 4 = 6.
	 */
	public static int VALUE_PAYTYPE_MANY_SCORE = 1;
	/** 实付现金 */
	public static int VALUE_PAYTYPE_MANY_CASH = 2;
	/** 实付银行卡 */
	public static int VALUE_PAYTYPE_MANY_BANK = 4;
	/** 用户会员卡余额付款 */
	public static int VALUE_PAYTYPE_MANY_BALANCE = 8;
	/** 用户抵用券 */
	public static int VALUE_PAYTYPE_MANY_COUPON = 16;
	/** 其它第三方卡支付(积分，代金劵） */
	public static int VALUE_PAYTYPE_MANY_OTHERCARD = 32;


	/**
	 * Returns true only when the user is logged in, the values are not empty and
	 * SQLiteDatabase.insert does not return -1. The row is written as given, and no merchant or
	 * store ids are added.
	 */
	public static Boolean insert(SQLiteDatabase db, ContentValues _cv) {
		if (!UserAuth.validLogin()) {
			return false;
		}
		
		// An empty ContentValues is rejected here before the database is touched.
		if (_cv.size() > 0 && _cv != null) {
			return db.insert(_TABLE, null, _cv) != -1;
		} else {
			return false;
		}
	}

	// 获取所有收银
	public static List<ContentValues> queryAll(SQLiteDatabase db) {
		if (!UserAuth.validLogin()) {
			return new ArrayList<ContentValues>();
		}
		// Returns all rows for the current merchant and store, with the newest sp_addtime first.
		Bundle bl = UserAuth.getLoginInfo();

		String selection = "sp_merchantid = ? and sp_storeid = ?";
		String[] selectionArgs = { bl.getInt("merchantid") + "",
				bl.getInt("storeid") + "" };
		Cursor cur = db.query(_TABLE, null, selection, selectionArgs, null,
				null, "sp_addtime DESC");

		List<ContentValues> _list = cursorToList(cur);
		// The cursor can be closed here because cursorToList has already copied every row into
		// standalone ContentValues.
		cur.close();
		return _list;
	}

	// 按订单号查询需推送的订单
	public static List<ContentValues> pushOrder(SQLiteDatabase db, String orderids) {
		// orderids is bound as one argument with equality, so it matches only rows whose
		// sp_orderid equals the whole string. Unlike updatePushOrder, this method does not split
		// it on commas.
		if (!UserAuth.validLogin()) {
			return new ArrayList<ContentValues>();
		}
		List<ContentValues> _list = null;
		try {
			Bundle bl = UserAuth.getLoginInfo();

			String selection = "sp_merchantid = ? AND sp_storeid = ? AND sp_orderid = ?";
			String[] selectionArgs = { bl.getInt("merchantid") + "",
					bl.getInt("storeid") + "", orderids + "" };
			Cursor cur = db.query(_TABLE, null, selection, selectionArgs, null,
					null, "sp_addtime DESC");

			_list = cursorToList(cur);
			cur.close();
			return _list;
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// A SQLite error gives the same empty list as not being logged in.
		return new ArrayList<ContentValues>();
	}

	// 回写推送状态
	public static Boolean updatePushOrder(SQLiteDatabase _db,
			ContentValues _cv, String orderids) {
		// orderids may hold several ids, such as "'A1','B2'". splitOrderids turns that into [A1,
		// B2], the placeholders become "?,?", and the args become [merchantid, storeid, A1, B2].
		// The method returns true when at least one row was updated. A null or empty orderids
		// falls through to false.
		if (!UserAuth.validLogin()) {
			return false;
		}

		try {
			Bundle bl = UserAuth.getLoginInfo();
			if (orderids != null && orderids.length() > 0) {
				List<String> ids = splitOrderids(orderids);
				// Input made only of commas or blanks leaves no ids. Stopping here keeps the query
				// from being built with an empty IN ().
				if (ids.isEmpty()) {
					return false;
				}
				StringBuilder placeholders = new StringBuilder();
				for (int k = 0; k < ids.size(); k++) {
					placeholders.append(k == 0 ? "?" : ",?");
				}
				String _where = "sp_merchantid = ? and sp_storeid = ? AND sp_orderid IN ("
						+ placeholders + ")";
				// The array has two extra slots because merchantid and storeid come first, in the
				// same order as their placeholders in _where.
				String[] _whereArgs = new String[ids.size() + 2];
				_whereArgs[0] = bl.getInt("merchantid") + "";
				_whereArgs[1] = bl.getInt("storeid") + "";
				for (int k = 0; k < ids.size(); k++) {
					_whereArgs[k + 2] = ids.get(k);
				}
				int i = _db.update(_TABLE, _cv, _where, _whereArgs);
				return i <= 0 ? false : true;
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Splits on commas, trims each piece and removes one pair of matching outer quotes, either
	 * single or double. It then turns each doubled single quote into one. For example, " 'O''1' "
	 * becomes "O'1". Pieces that end up empty are dropped, so "A,,B" gives [A, B].
	 */
	private static List<String> splitOrderids(String orderids) {
		List<String> ids = new ArrayList<String>();
		for (String part : orderids.split(",")) {
			String id = part.trim();
			// The length check stops a lone quote character from matching both startsWith and
			// endsWith. Without it, substring(1, 0) would throw.
			if (id.length() >= 2
					&& ((id.startsWith("'") && id.endsWith("'")) || (id.startsWith("\"") && id.endsWith("\"")))) {
				id = id.substring(1, id.length() - 1).replace("''", "'");
			}
			if (id.length() > 0) {
				ids.add(id);
			}
		}
		return ids;
	}

	// 根据状态选择
	public static List<ContentValues> queryByState(SQLiteDatabase db, int state) {
		if (!UserAuth.validLogin()) {
			return new ArrayList<ContentValues>();
		}
		Bundle bl = UserAuth.getLoginInfo();

		String selection = "sp_merchantid = ? AND sp_storeid = ? AND sp_state = ?";
		String[] selectionArgs = new String[] { bl.getInt("merchantid") + "",
				bl.getInt("storeid") + "", state + "" };
		Cursor cur = db.query(_TABLE, null, selection, selectionArgs, null,
				null, "sp_addtime DESC");

		List<ContentValues> _list = cursorToList(cur);
		cur.close();
		return _list;
	}
	
	// 根据状态统计数量
	public static int queryByStateCount(SQLiteDatabase db, int state) {
		if (!UserAuth.validLogin()) {
			return 0;
		}
		Bundle bl = UserAuth.getLoginInfo();

		String selection = "sp_merchantid = ? AND sp_storeid = ? AND sp_state = ?";
		String[] selectionArgs = new String[] { bl.getInt("merchantid") + "",
				bl.getInt("storeid") + "", state + "" };
		
		// The alias "count" matters because getContentValues copies a column named count. The
		// single result row therefore becomes a ContentValues holding only that key.
		String[] columns = new String[] { "COUNT(*) AS count" };
		Cursor cur = db.query(_TABLE, columns, selection, selectionArgs, null,
				null, null);

		List<ContentValues> _list = cursorToList(cur);
		cur.close();
		return _list != null && _list.size() > 0 ? _list.get(0).getAsInteger("count") : 0;
	}

	// 查询时间段下的订单
	public static List<ContentValues> queryOrderByTime(SQLiteDatabase db,
			int _state, String start_time, String end_time) {
		if (!UserAuth.validLogin()) {
			return new ArrayList<ContentValues>();
		}
		Bundle bl = UserAuth.getLoginInfo();

		// sp_addtime is compared as text, and both bounds are inclusive. start_time and end_time
		// must use the same fixed-width layout as the stored values, such as the default
		// "0000-00-00 00:00:00", or the order of the strings will not match time order.
		String selection = "sp_merchantid = ? and sp_storeid = ? AND sp_state = ? AND sp_addtime >= ? AND sp_addtime <= ?";
		String[] selectionArgs = new String[] { bl.getInt("merchantid") + "",
				bl.getInt("storeid") + "", _state + "", start_time, end_time };
		Cursor cur = db.query(_TABLE, null, selection, selectionArgs, null,
				null, "sp_addtime DESC");
		List<ContentValues> _list = cursorToList(cur);
		cur.close();
		return _list;
	}

	// 根据orderid选择
	public static List<ContentValues> queryByOrderid(SQLiteDatabase db,
			String pOrderid) {
		// Unlike the other reads, this query has no sort order, so rows come back in whatever
		// order SQLite gives.
		if (!UserAuth.validLogin()) {
			return new ArrayList<ContentValues>();
		}
		Bundle bl = UserAuth.getLoginInfo();

		String selection = "sp_merchantid = ? and sp_storeid = ? and sp_orderid = ?";
		String[] selectionArgs = new String[] { bl.getInt("merchantid") + "",
				bl.getInt("storeid") + "", pOrderid };
		Cursor cur = db.query(_TABLE, null, selection, selectionArgs, null,
				null, null);

		List<ContentValues> _list = cursorToList(cur);
		cur.close();
		return _list;
	}
	

	// 根据orderid更新
	public static Boolean updateByOrderid(SQLiteDatabase db, ContentValues _cv,
			String pOrderid) {
		if (!UserAuth.validLogin()) {
			return false;
		}
		try {
			Bundle bl = UserAuth.getLoginInfo();

			// An empty order id returns false, so no update runs with an empty sp_orderid match.
			if (pOrderid.length() <= 0) {
				return false;
			}
			String _where = "sp_merchantid = ? and sp_storeid = ? AND sp_orderid = ?";
			String[] _whereArgs = new String[] { bl.getInt("merchantid") + "",
					bl.getInt("storeid") + "", pOrderid + "" };
			int i = db.update(_TABLE, _cv, _where, _whereArgs);
			// Returns true when at least one row changed. SQLite errors are printed and give
			// false.
			return i <= 0 ? false : true;
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	// 删除全部订单
	public static Boolean delete(SQLiteDatabase _db) {
		if (!UserAuth.validLogin()) {
			return false;
		}
		
		// Deletes every row in the table, whatever its merchant or store. It also returns false
		// when the table was already empty.
		int i = _db.delete(_TABLE, null, null);
		return i > 0;
	}

	// 删除预留无用的订单
	public static Boolean deleteUnValidOrder(SQLiteDatabase db,
			String _endtime) {
		if (!UserAuth.validLogin()) {
			return false;
		}
		try {
			Bundle bl = UserAuth.getLoginInfo();

			// Deletes this store's rows whose sp_state is 0 or -1 and whose sp_addtime is before
			// _endtime. Rows still holding the default time string sort before any real timestamp,
			// so they always qualify.
			String _where = "sp_merchantid = ? AND sp_storeid = ? AND (sp_state = ? OR sp_state = ?) AND sp_addtime < ?";
			String[] _whereArgs = new String[] { bl.getInt("merchantid") + "",
					bl.getInt("storeid") + "", "0", "-1", _endtime };
			int i = db.delete(_TABLE, _where, _whereArgs);
			return i <= 0 ? false : true;

		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	// 删除完成订单
	public static Boolean deleteFinishOrder(SQLiteDatabase db, String _endtime) {
		if (!UserAuth.validLogin()) {
			return false;
		}
		try {
			Bundle bl = UserAuth.getLoginInfo();

			// Deletes rows with state 200 only once they are marked as pushed, so unsent rows
			// before _endtime are kept.
			String _where = "sp_merchantid = ? AND sp_storeid = ? AND sp_state = ? AND sp_push = ? AND sp_addtime < ?";
			String[] _whereArgs = new String[] { bl.getInt("merchantid") + "",
					bl.getInt("storeid") + "", "200",
					VALUE_PUSH_YES + "", _endtime };

			int i = db.delete(_TABLE, _where, _whereArgs);
			return i <= 0 ? false : true;

		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	// 删除异常订单
	public static Boolean deleteExceptionOrder(SQLiteDatabase db,
			String _endtime) {
		if (!UserAuth.validLogin()) {
			return false;
		}
		try {
			Bundle bl = UserAuth.getLoginInfo();

			// Works the same way as deleteFinishOrder, but for state -3: only pushed rows older
			// than _endtime are removed.
			String _where = "sp_merchantid = ? AND sp_storeid = ? AND sp_state = ? AND sp_push = ? AND sp_addtime < ?";
			String[] _whereArgs = new String[] { bl.getInt("merchantid") + "",
					bl.getInt("storeid") + "", "-3",
					VALUE_PUSH_YES + "", _endtime };

			int i = db.delete(_TABLE, _where, _whereArgs);
			return i <= 0 ? false : true;

		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	// 根据orderid删除
	public static Boolean deleteByOrderid(SQLiteDatabase db, String pOrderid) {
		if (!UserAuth.validLogin()) {
			return false;
		}
		Bundle bl = UserAuth.getLoginInfo();

		// Empty ids are rejected before a DELETE is built.
		if (pOrderid.length() <= 0) {
			return false;
		}
		String _where = "sp_merchantid = ? AND sp_storeid = ? AND sp_orderid = ?";
		String[] _whereArgs = new String[] { bl.getInt("merchantid") + "",
				bl.getInt("storeid") + "", pOrderid };

		int i = db.delete(_TABLE, _where, _whereArgs);
		return i <= 0 ? false : true;
	}

	/**
	 * Builds a template row with zero numbers, empty strings and the placeholder time string. It
	 * leaves out sp_id, sp_push, sp_paystate, sp_paysubtype, sp_balance, sp_coupon and
	 * sp_couponid, so insert writes those only if the caller adds them.
	 */
	public static ContentValues getInsertContentValues() {
		ContentValues _cv = new ContentValues();
		int _int = 0;
		double _double = 0;
		String _empty = "";
		String _time = "0000-00-00 00:00:00";
		_cv.put("sp_merchantid", _int);

		_cv.put("sp_storeid", _int);
		_cv.put("sp_deviceid", _empty);
		_cv.put("sp_operuser", _empty);
		_cv.put("sp_orderid", _empty);

		_cv.put("sp_paytype", _int);
		_cv.put("sp_totalprice", _double);
		_cv.put("sp_fraction", _double);
		_cv.put("sp_cashprice", _double);
		_cv.put("sp_paidprice", _double);
		_cv.put("sp_cardprice", _double);
		_cv.put("sp_integralprice", _double);
		_cv.put("sp_usedintegral", _double);
		_cv.put("sp_cashchange", _double);

		_cv.put("sp_state", _int);
		_cv.put("sp_channeltype", _int);
		_cv.put("sp_title", _empty);
		_cv.put("sp_content", _empty);
		_cv.put("sp_payorder", _empty);

		_cv.put("sp_paysuctime", _time);
		_cv.put("sp_addtime", _time);
		_cv.put("sp_freshtime", _time);
		_cv.put("sp_checked", _int);

		_cv.put("sp_thirdmerchantid", _empty);
		_cv.put("sp_apporderid", _empty);

		return _cv;
	}

	/**
	 * A null cursor gives an empty list. Rows are read from the cursor's current position onward,
	 * and the caller keeps ownership of the cursor and must close it.
	 */
	public static List<ContentValues> cursorToList(Cursor _cur) {
		List<ContentValues> _data = new ArrayList<ContentValues>();
		if (_cur != null) {
			while (_cur.moveToNext()) {
				_data.add(getContentValues(_cur));
			}
		}
		return _data;
	}

	/**
	 * Each column is copied only when the cursor has it, so this one mapper serves full-row
	 * queries and projections like the COUNT query alike. Ids, flags and states are read as int,
	 * amounts as double, and text and times as String.
	 */
	public static ContentValues getContentValues(Cursor _cur) {
		ContentValues _cv = new ContentValues();
		if (_cur.getColumnIndex("sp_id") != -1) {
			_cv.put("sp_id", _cur.getInt(_cur.getColumnIndex("sp_id")));
		}

		if (_cur.getColumnIndex("sp_merchantid") != -1) {
			_cv.put("sp_merchantid",
					_cur.getInt(_cur.getColumnIndex("sp_merchantid")));
		}

		if (_cur.getColumnIndex("sp_storeid") != -1) {
			_cv.put("sp_storeid", _cur.getInt(_cur.getColumnIndex("sp_storeid")));
		}

		if (_cur.getColumnIndex("sp_deviceid") != -1) {
			_cv.put("sp_deviceid",
					_cur.getString(_cur.getColumnIndex("sp_deviceid")));
		}

		if (_cur.getColumnIndex("sp_operuser") != -1) {
			_cv.put("sp_operuser",
					_cur.getString(_cur.getColumnIndex("sp_operuser")));
		}

		if (_cur.getColumnIndex("sp_orderid") != -1) {
			_cv.put("sp_orderid",
					_cur.getString(_cur.getColumnIndex("sp_orderid")));
		}

		if (_cur.getColumnIndex("sp_paytype") != -1) {
			_cv.put("sp_paytype", _cur.getInt(_cur.getColumnIndex("sp_paytype")));
		}

		if (_cur.getColumnIndex("sp_totalprice") != -1) {
			_cv.put("sp_totalprice",
					_cur.getDouble(_cur.getColumnIndex("sp_totalprice")));
		}

		if (_cur.getColumnIndex("sp_fraction") != -1) {
			_cv.put("sp_fraction",
					_cur.getDouble(_cur.getColumnIndex("sp_fraction")));
		}

		if (_cur.getColumnIndex("sp_cashprice") != -1) {
			_cv.put("sp_cashprice",
					_cur.getDouble(_cur.getColumnIndex("sp_cashprice")));
		}

		if (_cur.getColumnIndex("sp_paidprice") != -1) {
			_cv.put("sp_paidprice",
					_cur.getDouble(_cur.getColumnIndex("sp_paidprice")));
		}

		if (_cur.getColumnIndex("sp_cardprice") != -1) {
			_cv.put("sp_cardprice",
					_cur.getDouble(_cur.getColumnIndex("sp_cardprice")));
		}

		if (_cur.getColumnIndex("sp_integralprice") != -1) {
			_cv.put("sp_integralprice",
					_cur.getDouble(_cur.getColumnIndex("sp_integralprice")));
		}

		if (_cur.getColumnIndex("sp_usedintegral") != -1) {
			_cv.put("sp_usedintegral",
					_cur.getDouble(_cur.getColumnIndex("sp_usedintegral")));
		}

		if (_cur.getColumnIndex("sp_cashchange") != -1) {
			_cv.put("sp_cashchange",
					_cur.getDouble(_cur.getColumnIndex("sp_cashchange")));
		}

		if (_cur.getColumnIndex("sp_state") != -1) {
			_cv.put("sp_state", _cur.getInt(_cur.getColumnIndex("sp_state")));
		}

		if (_cur.getColumnIndex("sp_channeltype") != -1) {
			_cv.put("sp_channeltype",
					_cur.getInt(_cur.getColumnIndex("sp_channeltype")));
		}

		if (_cur.getColumnIndex("sp_title") != -1) {
			_cv.put("sp_title", _cur.getString(_cur.getColumnIndex("sp_title")));
		}

		if (_cur.getColumnIndex("sp_content") != -1) {
			_cv.put("sp_content",
					_cur.getString(_cur.getColumnIndex("sp_content")));
		}

		if (_cur.getColumnIndex("sp_payorder") != -1) {
			_cv.put("sp_payorder",
					_cur.getString(_cur.getColumnIndex("sp_payorder")));
		}

		if (_cur.getColumnIndex("sp_paysuctime") != -1) {
			_cv.put("sp_paysuctime",
					_cur.getString(_cur.getColumnIndex("sp_paysuctime")));
		}

		if (_cur.getColumnIndex("sp_addtime") != -1) {
			_cv.put("sp_addtime",
					_cur.getString(_cur.getColumnIndex("sp_addtime")));
		}

		if (_cur.getColumnIndex("sp_freshtime") != -1) {
			_cv.put("sp_freshtime",
					_cur.getString(_cur.getColumnIndex("sp_freshtime")));
		}

		if (_cur.getColumnIndex("sp_checked") != -1) {
			_cv.put("sp_checked",
					_cur.getInt(_cur.getColumnIndex("sp_checked")));
		}

		if (_cur.getColumnIndex("sp_thirdmerchantid") != -1) {
			_cv.put("sp_thirdmerchantid",
					_cur.getString(_cur.getColumnIndex("sp_thirdmerchantid")));
		}

		if (_cur.getColumnIndex("sp_apporderid") != -1) {
			_cv.put("sp_apporderid",
					_cur.getString(_cur.getColumnIndex("sp_apporderid")));
		}

		if (_cur.getColumnIndex("sp_push") != -1) {
			_cv.put("sp_push", _cur.getInt(_cur.getColumnIndex("sp_push")));
		}
		
		if (_cur.getColumnIndex("sp_paystate") != -1) {
			_cv.put("sp_paystate", _cur.getInt(_cur.getColumnIndex("sp_paystate")));
		}
		
		if (_cur.getColumnIndex("sp_paysubtype") != -1) {
			_cv.put("sp_paysubtype", _cur.getInt(_cur.getColumnIndex("sp_paysubtype")));
		}
		
		if (_cur.getColumnIndex("sp_balance") != -1) {
			_cv.put("sp_balance", _cur.getDouble(_cur.getColumnIndex("sp_balance")));
		}
		
		if (_cur.getColumnIndex("sp_coupon") != -1) {
			_cv.put("sp_coupon", _cur.getDouble(_cur.getColumnIndex("sp_coupon")));
		}
		
		if (_cur.getColumnIndex("sp_couponid") != -1) {
			_cv.put("sp_couponid", _cur.getString(_cur.getColumnIndex("sp_couponid")));
		}
		// This is only present for the COUNT(*) AS count projection in queryByStateCount.
		if (_cur.getColumnIndex("count") != -1) {
			_cv.put("count", _cur.getInt(_cur.getColumnIndex("count")));
		}

		return _cv;
	}

}
