/*
 * Keeps DT_Shift shift records: getStartShiftContentValues builds a new row with sf_valid 0 for
 * insert, and getEndShiftContentValues builds the closing values with sf_valid 1 for updateById.
 * The query methods find the logged-in user's shift that has not been handed over, or the latest
 * closed shift. Every method that reads or writes the database first checks UserAuth.validLogin(),
 * and most of them limit rows to the merchant id, store id and sometimes the user name from
 * UserAuth.getLoginInfo(). Rows come back as ContentValues lists from cursorToList, and each query
 * closes its cursor afterwards.
 */
package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;

import java.util.ArrayList;
import java.util.List;

public class Shift {
	
	private static final String _TABLE = "DT_Shift";
	public static String getTableName(){return _TABLE;}
	
	/**
	 * Values for sf_valid: the start values write 0 and the end values write 1, while the queries
	 * here compare against the literals 0 and 1.
	 */
	public static int VALUE_VALID_INIT = 0;
	public static int VALUE_VALID_ON = 1;
	public static int VALUE_VALID_SHIFTING = 2;
	public static int VALUE_VALID_OFF = 200;
	
	public static int VALUE_TYPE_ON = 1;
	public static int VALUE_TYPE_OFF = 2;
	public static int VALUE_TYPE_VIEW = 3;

	/**
	 * Returns false for a failed login check or a null or empty cv, otherwise true unless
	 * SQLiteDatabase.insert returns -1. No merchant, store or user fields are added here, so those
	 * come only from cv, for example from getStartShiftContentValues.
	 */
	public static Boolean insert(SQLiteDatabase db, ContentValues cv) {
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
	
	/**
	 * Returns every shift of the logged-in merchant and store, for any user and any sf_valid, with
	 * no ORDER BY.
	 */
	public static List<ContentValues> queryAll(SQLiteDatabase db) {
		List<ContentValues> data;
		if (UserAuth.validLogin() == false) {
			data = new ArrayList<ContentValues>();
		} else {
			Bundle bundle = UserAuth.getLoginInfo();
			String selection = "sf_merchantid = ? AND sf_storeid = ?";
			String[] selectionArgs = new String[]{bundle.getInt("merchantid")+"", bundle.getInt("storeid")+""};
			String[] columns = null;
			String   groupBy = null;
			String   having = null;
			String   orderBy = null;
			Cursor cursor = db.query(_TABLE, columns, selection, selectionArgs, groupBy, having, orderBy, null);
			data = Shift.cursorToList(cursor);
			cursor.close();
		}
		return data;
	}
	
	/**
	 * Runs the same merchant and store query as queryAll and returns the same rows.
	 */
	public static List<ContentValues> query(SQLiteDatabase db) {
		List<ContentValues> data;
		if (UserAuth.validLogin() == false) {
			data = new ArrayList<ContentValues>();
		} else {
			Bundle bundle = UserAuth.getLoginInfo();
			String selection = "sf_merchantid = ? AND sf_storeid = ?";
			String[] selectionArgs = new String[]{bundle.getInt("merchantid")+"", bundle.getInt("storeid")+""};
			String[] columns = null;
			String   groupBy = null;
			String   having = null;
			String   orderBy = null;
			Cursor cursor = db.query(_TABLE, columns, selection, selectionArgs, groupBy, having, orderBy, null);
			data = Shift.cursorToList(cursor);
			cursor.close();
		}
		return data;
	}
	
	/**
	 * 查询当前交接员未交班的shift单（sf_operuser = ? AND sf_valid = 0）
	 * @param db
	 * @return
	 */
	public static List<ContentValues> shiftQuery(SQLiteDatabase db) {
		// Returns at most one row, and an empty list when the user has no shift with sf_valid 0 or
		// the login check fails.
		List<ContentValues> data;
		if (UserAuth.validLogin() == false) {
			data = new ArrayList<ContentValues>();
		} else {
			Bundle bundle = UserAuth.getLoginInfo();
			String selection = "sf_merchantid = ? AND sf_storeid = ? AND sf_operuser = ? AND sf_valid = ?";
			String[] selectionArgs = new String[]{bundle.getInt("merchantid")+"", bundle.getInt("storeid")+"", bundle.getString("user"), 0+""};
			String[] columns = null;
			String   groupBy = null;
			String   having = null;
			String   orderBy = null;
			// SQLite reads "0,1" as offset 0, count 1; with no ORDER BY, which of several matching
			// rows comes back is not fixed.
			String   limit = "0,1";
			Cursor cursor = db.query(_TABLE, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
			data = Shift.cursorToList(cursor);
			cursor.close();
		}
		return data;
	}
	
	/**
	 * Finds shift pId only when it belongs to the logged-in user in this merchant and store;
	 * another user's shift with that id gives an empty list.
	 */
	public static List<ContentValues> queryById(SQLiteDatabase db, Integer pId) {
		List<ContentValues> data;
		if (UserAuth.validLogin() == false) {
			data = new ArrayList<ContentValues>();
		} else {
			Bundle bundle = UserAuth.getLoginInfo();
			String selection = "sf_merchantid = ? AND sf_storeid = ? AND sf_operuser = ? AND sf_id = ?";
			String[] selectionArgs = new String[]{bundle.getInt("merchantid")+"", bundle.getInt("storeid")+"", bundle.getString("user"), pId+""};
			String[] columns = null;
			String   groupBy = null;
			String   having = null;
			String   orderBy = null;
			String   limit = "0,1";
			Cursor cursor = db.query(_TABLE, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
			data = Shift.cursorToList(cursor);
			cursor.close();
		}
		return data;
	}
	
	/**
	 * Finds the newest closed shift (sf_valid 1) of this merchant and store, for any user, whose
	 * sf_id is below pId; for example, pId 7 with closed ids 3 and 5 returns the row with id 5.
	 */
	public static List<ContentValues> queryPrevById(SQLiteDatabase db, Integer pId) {
		List<ContentValues> data;
		if (UserAuth.validLogin() == false) {
			data = new ArrayList<ContentValues>();
		} else {
			Bundle bundle = UserAuth.getLoginInfo();
			Integer sfId = 0;
			// A null pId leaves sfId at 0, so the filter becomes sf_id < 0.
			if (pId != null && (pId + "").length() > 0) {
				sfId = pId;
			}
			String selection = "sf_merchantid = ? AND sf_storeid = ? AND sf_valid = ? AND sf_id < ?";
			String[] selectionArgs = new String[]{bundle.getInt("merchantid")+"", bundle.getInt("storeid")+"", 1+"", sfId+""};
			String[] columns = null;
			String   groupBy = null;
			String   having = null;
			// The descending order together with the one-row limit picks the closest lower id
			// instead of an arbitrary one.
			String   orderBy = "sf_id DESC";
			String   limit = "0,1";
			Cursor cursor = db.query(_TABLE, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
			data = Shift.cursorToList(cursor);
			cursor.close();
		}
		return data;
	}
	
	/**
	 * Like queryPrevById without the id bound: the row with the highest sf_id among sf_valid 1
	 * rows of this merchant and store.
	 */
	public static List<ContentValues> queryPrev(SQLiteDatabase db) {
		List<ContentValues> data;
		if (UserAuth.validLogin() == false) {
			data = new ArrayList<ContentValues>();
		} else {
			Bundle bundle = UserAuth.getLoginInfo();
			String selection = "sf_merchantid = ? AND sf_storeid = ? AND sf_valid = ?";
			String[] selectionArgs = new String[]{bundle.getInt("merchantid")+"", bundle.getInt("storeid")+"", 1+""};
			String[] columns = null;
			String   groupBy = null;
			String   having = null;
			String   orderBy = "sf_id DESC";
			String   limit = "0,1";
			Cursor cursor = db.query(_TABLE, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
			data = Shift.cursorToList(cursor);
			cursor.close();
		}
		return data;
	}
	
	/**
	 * Updates only the given shift of the logged-in user. Returns false when the login check
	 * fails, pId is null, or no row matched, so a shift owned by another user stays unchanged.
	 */
	public static Boolean updateById(SQLiteDatabase db, ContentValues cv, Integer pId) {
		int affected = 0;
		if (UserAuth.validLogin() == false) {
			return false;
		}
		Bundle bundle = UserAuth.getLoginInfo();
		String whereClause = "sf_merchantid = ? AND sf_storeid = ? AND sf_operuser = ?";
		String[] whereArgs = new String[]{bundle.getInt("merchantid")+"", bundle.getInt("storeid")+"", bundle.getString("user")};
		
		if (pId != null) {
			whereClause = whereClause + " AND sf_id = ?";
			whereArgs = new String[]{bundle.getInt("merchantid")+"", bundle.getInt("storeid")+"", bundle.getString("user"), pId+""};
			
			affected = db.update(_TABLE, cv, whereClause, whereArgs);
		} else {
			return false;
		}
		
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
		// Unlike the overload below, no merchant, store or user filter applies, so all rows are
		// removed, and an empty table gives false.
		affected = db.delete(_TABLE, null, null);
		if (affected > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Deletes the logged-in user's shifts in this merchant and store; a null pId removes all of
	 * that user's shifts, while a value removes at most that one id.
	 */
	public static Boolean delete(SQLiteDatabase db, Integer pId) {
		int affected = 0;
		if (UserAuth.validLogin() == false) {
			return false;
		}
		Bundle bundle = UserAuth.getLoginInfo();
		String whereClause = "sf_merchantid = ? AND sf_storeid = ? AND sf_operuser = ?";
		String[] whereArgs = new String[]{bundle.getInt("merchantid")+"", bundle.getInt("storeid")+"", bundle.getString("user")};
		
		if (pId != null) {
			whereClause = whereClause + " AND sf_id = ?";
			whereArgs = new String[]{bundle.getInt("merchantid")+"", bundle.getInt("storeid")+"", bundle.getString("user"), pId+""};
		}
		
		affected = db.delete(_TABLE, whereClause, whereArgs);
		if (affected > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Builds a new shift row without checking the login, reading UserAuth.getLoginInfo() directly,
	 * where Bundle.getInt gives 0 for a missing key. sf_valid 0 is what shiftQuery looks for; all
	 * amounts start at 0.00, and sf_curtime and sf_addtime both come from Function.getDateTime(0,
	 * null).
	 */
	public static ContentValues getStartShiftContentValues() {
		Bundle bundle = UserAuth.getLoginInfo();
		ContentValues cv = new ContentValues();
		cv.put("sf_merchantid", bundle.getInt("merchantid"));
		cv.put("sf_storeid", bundle.getInt("storeid"));
		cv.put("sf_valid", 0);
		cv.put("sf_operuser", bundle.getString("user"));
		// sf_machine receives the store id from the login bundle.
		cv.put("sf_machine", bundle.getInt("storeid"));
		cv.put("sf_shiftno", Function.getShiftNo());
		cv.put("sf_invoice", 0);
		cv.put("sf_giftamount", 0.00);
		cv.put("sf_bankamount", 0.00);
		cv.put("sf_cashamount", 0.00);
		cv.put("sf_disamount", 0.00);
		cv.put("sf_allamount", 0.00);
		cv.put("sf_currmount", 0.00);
		cv.put("sf_curtime", Function.getDateTime(0, null));
		cv.put("sf_shifttime", "");
		cv.put("sf_memo", "");
		cv.put("sf_remark", "");
		cv.put("sf_addtime", Function.getDateTime(0, null));
		return cv;
	}
	
	/**
	 * Holds only the columns that updateById overwrites: sf_valid 1 makes the row visible to
	 * queryPrev and queryPrevById, sf_shifttime is stamped, and the invoice and listed amounts are
	 * reset to 0. Merchant, store, user, shift number, sf_currmount and sf_curtime keep their
	 * stored values.
	 */
	public static ContentValues getEndShiftContentValues() {
		/*
		 * 交班数据
		 */
		ContentValues cv = new ContentValues();
		cv.put("sf_valid", 1);
		cv.put("sf_invoice", 0);
		cv.put("sf_giftamount", 0.00);
		cv.put("sf_bankamount", 0.00);
		cv.put("sf_cashamount", 0.00);
		cv.put("sf_disamount", 0.00);
		cv.put("sf_allamount", 0.00);
		cv.put("sf_shifttime", Function.getDateTime(0, null));
		
		return cv;
	}
	
	/**
	 * No login check happens here, unlike RolesConfig.cursorToList; a null cursor gives an empty
	 * list, and the cursor is left open for the caller to close.
	 */
	public static List<ContentValues> cursorToList(Cursor cursor) {
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (cursor != null) {
			while(cursor.moveToNext()) {
				data.add(getContentValues(cursor));
			}
		} else {
			return data;
		}
		return data;
	}
	
	/**
	 * Copies each sf_ column present in the current row with the getter for its type: ints for
	 * ids, sf_valid and sf_invoice, doubles for the amounts, and strings for the rest. Columns
	 * absent from the cursor are left out of the map.
	 */
	public static ContentValues getContentValues(Cursor cursor) {
		ContentValues cv = new ContentValues();
		if (cursor.getColumnIndex("sf_id") != -1) {
			cv.put("sf_id", cursor.getInt(cursor.getColumnIndex("sf_id")));
		}
		if (cursor.getColumnIndex("sf_merchantid") != -1) {
			cv.put("sf_merchantid", cursor.getInt(cursor.getColumnIndex("sf_merchantid")));
		}
		if (cursor.getColumnIndex("sf_storeid") != -1) {
			cv.put("sf_storeid", cursor.getInt(cursor.getColumnIndex("sf_storeid")));
		}
		if (cursor.getColumnIndex("sf_valid") != -1) {
			cv.put("sf_valid", cursor.getInt(cursor.getColumnIndex("sf_valid")));
		}
		if (cursor.getColumnIndex("sf_operuser") != -1) {
			cv.put("sf_operuser", cursor.getString(cursor.getColumnIndex("sf_operuser")));
		}
		if (cursor.getColumnIndex("sf_machine") != -1) {
			cv.put("sf_machine", cursor.getString(cursor.getColumnIndex("sf_machine")));
		}
		if (cursor.getColumnIndex("sf_shiftno") != -1) {
			cv.put("sf_shiftno", cursor.getString(cursor.getColumnIndex("sf_shiftno")));
		}
		if (cursor.getColumnIndex("sf_invoice") != -1) {
			cv.put("sf_invoice", cursor.getInt(cursor.getColumnIndex("sf_invoice")));
		}
		if (cursor.getColumnIndex("sf_giftamount") != -1) {
			cv.put("sf_giftamount", cursor.getDouble(cursor.getColumnIndex("sf_giftamount")));
		}
		if (cursor.getColumnIndex("sf_bankamount") != -1) {
			cv.put("sf_bankamount", cursor.getDouble(cursor.getColumnIndex("sf_bankamount")));
		}
		if (cursor.getColumnIndex("sf_cashamount") != -1) {
			cv.put("sf_cashamount", cursor.getDouble(cursor.getColumnIndex("sf_cashamount")));
		}
		if (cursor.getColumnIndex("sf_disamount") != -1) {
			cv.put("sf_disamount", cursor.getDouble(cursor.getColumnIndex("sf_disamount")));
		}
		if (cursor.getColumnIndex("sf_allamount") != -1) {
			cv.put("sf_allamount", cursor.getDouble(cursor.getColumnIndex("sf_allamount")));
		}
		if (cursor.getColumnIndex("sf_currmount") != -1) {
			cv.put("sf_currmount", cursor.getDouble(cursor.getColumnIndex("sf_currmount")));
		}
		if (cursor.getColumnIndex("sf_curtime") != -1) {
			cv.put("sf_curtime", cursor.getString(cursor.getColumnIndex("sf_curtime")));
		}
		if (cursor.getColumnIndex("sf_shifttime") != -1) {
			cv.put("sf_shifttime", cursor.getString(cursor.getColumnIndex("sf_shifttime")));
		}
		if (cursor.getColumnIndex("sf_memo") != -1) {
			cv.put("sf_memo", cursor.getString(cursor.getColumnIndex("sf_memo")));
		}
		if (cursor.getColumnIndex("sf_remark") != -1) {
			cv.put("sf_remark", cursor.getString(cursor.getColumnIndex("sf_remark")));
		}
		if (cursor.getColumnIndex("sf_addtime") != -1) {
			cv.put("sf_addtime", cursor.getString(cursor.getColumnIndex("sf_addtime")));
		}
		
		return cv;
	}
	
}
