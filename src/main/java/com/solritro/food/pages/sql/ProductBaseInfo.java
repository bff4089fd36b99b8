/*
 * Static helpers read and write one SQLite table of product base records. Each row carries
 * merchant and store ids, a product code and serial, six attribute id/key/value slots, a valid
 * flag and two timestamps. Most methods first call UserAuth.validLogin() and stop early, returning
 * false, null, -1 or an empty list. Merchant and store filters come from the Bundle returned by
 * UserAuth.getLoginInfo(). Queries that return rows pass their Cursor to cursorToList, which
 * builds one ContentValues per row through getContentValues, and then close the cursor themselves.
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

public class ProductBaseInfo{

	/**
	 * Flag values stored in pb_valid. query and update match only rows holding VALUE_VALID_YES,
	 * and getInsertColumn gives new rows that value. These are non-final statics, so reassigning
	 * one changes what those filters match.
	 */
	public static int VALUE_VALID_NO = 0;
	public static int VALUE_VALID_YES = 1;

	private static final String _TABLE = "DT_ProductBaseInfo";

	public static String getTableName() {
		return _TABLE;
	}

	public static Boolean isTableExists(SQLiteDatabase db){
		// count(*) always returns exactly one row, so exists is true only when that count is above
		// zero: 1 when the table is present, 0 otherwise.
		String sql = "SELECT count(*) FROM sqlite_master WHERE " + "type='table' AND name='" + ProductBaseInfo.getTableName() + "'";
		Cursor cursor = db.rawQuery(sql, null);
		boolean exists = cursor.moveToFirst() && cursor.getInt(0) > 0;
		cursor.close();
		if(exists){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * 写入
	 */
	public static Boolean insert(SQLiteDatabase db, ContentValues cv) {

		/* 验证，判断是否有登录 */
		if(!UserAuth.validLogin()){
			return false;
		}
		// A null or empty ContentValues is rejected here, before db.insert is ever called.
		if (cv == null || cv.size() <= 0) {
			return false;
		} 

		// db.insert returns the new row id, or -1 on failure, and only -1 maps to false.
		long result = db.insert(ProductBaseInfo.getTableName(), null, cv);
		if (result != -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 未实现，始终返回 null
	 * @param db
	 * @return
	 */
	public static List<ContentValues> queryBaseInfoAndCode(SQLiteDatabase db)
	{
		List<ContentValues> listContentValues = null;
		if(!UserAuth.validLogin()) {
			return listContentValues;
		}
		return listContentValues;
	}

	/**
	 * Reads every column of every row once logged in. Unlike query, it applies no merchant, store
	 * or pb_valid filter.
	 */
	public static List<ContentValues> queryAll(SQLiteDatabase db){
		if(!UserAuth.validLogin()){
			return null;
		}
		Cursor cursor = db.query(ProductBaseInfo.getTableName(), null, null, null, null, null, null);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}

	/**
	 * 查询多个
	 * @param prodcode 编号
	 * @param prodSn 货号
	 */
	public static List<ContentValues> CodeQuerys(SQLiteDatabase db, String prodcode, String prodSn) {
		// An empty code returns an empty list without touching the database. This overload and the
		// next make no login check, so they run before login too.
		if(prodcode.equals("")){
			return new ArrayList<ContentValues>();
		}

		// Both values are bound as ? arguments, so the code and serial are matched literally
		// rather than spliced into the SQL.
		String where = "pb_prodcode = ? AND pb_prodsn = ?";

		String[] arr = {"" + prodcode,prodSn};

		Cursor cursor = db.query(ProductBaseInfo.getTableName(), null, where, arr, null, null, null);

		List<ContentValues> list = ProductBaseInfo.cursorToList(cursor);

		cursor.close();

		return list;
	}

	/**
	 * 查询多个
	 * @param prodcode 编号
	 */
	public static List<ContentValues> CodeQuerys(SQLiteDatabase db, String prodcode) {
		if(prodcode.equals("")){
			return new ArrayList<ContentValues>();
		}

		// Matches on code alone, so rows from every merchant, store and serial sharing this code
		// come back.
		String where = "pb_prodcode = ?";

		String[] arr = {"" + prodcode};

		Cursor cursor = db.query(ProductBaseInfo.getTableName(), null, where, arr, null, null, null);

		List<ContentValues> list = ProductBaseInfo.cursorToList(cursor);

		cursor.close();

		return list;
	}

	public static List<ContentValues> query(SQLiteDatabase db){
		
		// Logged-out callers get an empty list here, whereas queryAll returns null.
		List<ContentValues> list = null;
		if(!UserAuth.validLogin()){
			list = new ArrayList<ContentValues>();
		}else{
			Bundle bundle = UserAuth.getLoginInfo();

			String where = "pb_merchantid = ? AND pb_storeid = ? AND pb_valid = ?";

			// For a login with merchantid 5 and storeid 2, the bound arguments are "5", "2", "1",
			// so only valid rows of that store are returned. A missing Bundle key reads as 0.
			String[] arr = new String[]{
					"" + bundle.getInt("merchantid"),
					"" + bundle.getInt("storeid"),
					"" + VALUE_VALID_YES
			};

			Cursor cursor = db.query(ProductBaseInfo.getTableName(), null, where, arr, null, null, null);

			list = ProductBaseInfo.cursorToList(cursor);

			cursor.close();
		}
		return list;

	}

	public static int queryCountByProdcodeAndProdsn(SQLiteDatabase db,String prodcode, String prodsn){
		if(!UserAuth.validLogin()){
			// Returns -1 when logged out, so callers can tell that apart from a real count of 0.
			return -1;
		}
		Bundle bundle = UserAuth.getLoginInfo();

		String where = "pb_merchantid = ? and pb_storeid = ? AND pb_prodcode = ? AND pb_prodsn = ?";

		String[] arr = {"" + bundle.getInt("merchantid"), "" + bundle.getInt("storeid"),"" + prodcode,"" + prodsn};



		// count(*) aggregates to a single row aliased "count", so the loop below reads at most one
		// value and then breaks.
		Cursor cursor = db.query(ProductBaseInfo.getTableName(), new String[]{"count(*) as count"}, where, arr, null, null, null);

		int count = 0;
		if(cursor.getCount() > 0){
			while(cursor.moveToNext()){
				if(cursor.getColumnIndex("count") != -1){
					count = cursor.getInt(cursor.getColumnIndex("count"));
					break;
				}
			}
		}
		cursor.close();
		// 0 when the cursor has no rows or no "count" column.
		return count;
	}
	/**
	 * 更新
	 */
	public static Boolean update(SQLiteDatabase db, ContentValues cv) {

		if(!UserAuth.validLogin()){
			return false;
		}
		Bundle bundle = UserAuth.getLoginInfo();

		// The WHERE clause has no product key, so cv is written to every valid row of the
		// logged-in store. The result is true when at least one row changed.
		String where = "pb_merchantid = ? AND pb_storeid = ? AND pb_valid = ?";

		String[] arr = new String[]{
				"" + bundle.getInt("merchantid"),
				"" + bundle.getInt("storeid"),
				"" + VALUE_VALID_YES,
		};

		int result = db.update(ProductBaseInfo.getTableName(), cv, where, arr);

		return (result > 0)?true:false;
	}
	public static Boolean updateByProdcodeAndProdsn(SQLiteDatabase db, String prodcode,String prodsn, ContentValues cv) {
		if(!UserAuth.validLogin()){
			return false;
		}
		Bundle bundle = UserAuth.getLoginInfo();
		// Targets rows by code and serial within the logged-in store and ignores pb_valid, so it
		// also reaches rows marked VALUE_VALID_NO, for example to set pb_valid back to
		// VALUE_VALID_YES.
		String where = "pb_merchantid = ? AND pb_storeid = ? AND pb_prodcode = ? AND  pb_prodsn = ?";

		String[] arr = new String[]{
				"" + bundle.getInt("merchantid"),
				"" + bundle.getInt("storeid"),
				"" + prodcode,
				"" + prodsn
		};

		int result = db.update(ProductBaseInfo.getTableName(), cv, where, arr);

		return (result > 0)?true:false;
	}

	public static Boolean deleteByProdcodeAndProdsn(SQLiteDatabase db, String prodcode,String prodsn){
		if(!UserAuth.validLogin()){
			return false;
		}
		Bundle bundle = UserAuth.getLoginInfo();

		String where = "pb_merchantid = ? AND pb_storeid = ? AND pb_prodcode = ? AND  pb_prodsn = ?";

		String[] arr = new String[]{
				"" + bundle.getInt("merchantid"),
				"" + bundle.getInt("storeid"),
				"" + prodcode,
				"" + prodsn
		};

		// Removes all rows of the logged-in store with this code and serial. false covers both
		// being logged out and no rows being removed.
		int result = db.delete(ProductBaseInfo.getTableName(), where, arr);

		return (result > 0)?true:false;
	}

	/**
	 * 删除所有
	 */
	public static Boolean delete(SQLiteDatabase db){
		if(!UserAuth.validLogin()){
			return false;
		}
		// A null WHERE clause and null arguments remove every row in the table, across all
		// merchants and stores. It returns false when logged out or when the table was already
		// empty.
		int result = db.delete(ProductBaseInfo.getTableName(), null, null);
		if (result > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Builds a template for every column except pb_id, holding zero or empty defaults; callers
	 * overwrite the fields they know before calling insert. pb_addtime is taken from
	 * Function.getDateTime(0, null) at the moment this is called, while pb_freshtime gets a fixed
	 * literal timestamp string.
	 */
	public static ContentValues getInsertColumn(){
		ContentValues cv = new ContentValues();
		cv.put("pb_merchantid",0);
		cv.put("pb_storeid",0);
		cv.put("pb_prodname","");
		cv.put("pb_prodcode","");
		cv.put("pb_prodsn","");
		cv.put("pb_attrid1",0);
		cv.put("pb_attrid2",0);
		cv.put("pb_attrid3",0);
		cv.put("pb_attrid4",0);
		cv.put("pb_attrid5",0);
		cv.put("pb_attrid6",0);
		cv.put("pb_attrkey1","");
		cv.put("pb_attrval1","");
		cv.put("pb_attrkey2","");
		cv.put("pb_attrval2","");
		cv.put("pb_attrkey3","");
		cv.put("pb_attrval3","");
		cv.put("pb_attrkey4","");
		cv.put("pb_attrval4","");
		cv.put("pb_attrkey5","");
		cv.put("pb_attrval5","");
		cv.put("pb_attrkey6","");
		cv.put("pb_attrval6","");
		cv.put("pb_valid", VALUE_VALID_YES);
		cv.put("pb_addtime", Function.getDateTime(0, null));
		cv.put("pb_freshtime","0000-00-00 00:00:00");
		return cv;
	}

	public static List<ContentValues> cursorToList(Cursor cursor){
		// A null cursor yields an empty list rather than null.
		List<ContentValues> data = new ArrayList<ContentValues>(); 
		if(cursor != null){
			// A fresh cursor sits before its first row, so moveToNext visits each row once. A
			// cursor that was already advanced only yields the rows after its current position,
			// and the caller still closes it.
			while(cursor.moveToNext()) {
				data.add(ProductBaseInfo.getContentValues(cursor));
			}
		}
		return data;
	}

	public static ContentValues getContentValues(Cursor cursor){
		// Copies the current row and adds only the columns the cursor actually has. A projection
		// of three columns therefore gives a map with just those three keys. Ids, attribute ids
		// and pb_valid are read as ints, and the rest as strings.
		ContentValues cv = new ContentValues();
		if(cursor.getColumnIndex("pb_id") != -1){
			cv.put("pb_id",cursor.getInt(cursor.getColumnIndex("pb_id")));
		}
		if(cursor.getColumnIndex("pb_merchantid") != -1){
			cv.put("pb_merchantid",cursor.getInt(cursor.getColumnIndex("pb_merchantid")));
		}
		if(cursor.getColumnIndex("pb_storeid") != -1){
			cv.put("pb_storeid",cursor.getInt(cursor.getColumnIndex("pb_storeid")));
		}
		if(cursor.getColumnIndex("pb_prodname") != -1){
			cv.put("pb_prodname",cursor.getString(cursor.getColumnIndex("pb_prodname")));
		}
		if(cursor.getColumnIndex("pb_prodcode") != -1){
			cv.put("pb_prodcode",cursor.getString(cursor.getColumnIndex("pb_prodcode")));
		}
		if(cursor.getColumnIndex("pb_prodsn") != -1){
			cv.put("pb_prodsn",cursor.getString(cursor.getColumnIndex("pb_prodsn")));
		}
		if(cursor.getColumnIndex("pb_attrid1") != -1){
			cv.put("pb_attrid1",cursor.getInt(cursor.getColumnIndex("pb_attrid1")));
		}
		if(cursor.getColumnIndex("pb_attrid2") != -1){
			cv.put("pb_attrid2",cursor.getInt(cursor.getColumnIndex("pb_attrid2")));
		}
		if(cursor.getColumnIndex("pb_attrid3") != -1){
			cv.put("pb_attrid3",cursor.getInt(cursor.getColumnIndex("pb_attrid3")));
		}
		if(cursor.getColumnIndex("pb_attrid4") != -1){
			cv.put("pb_attrid4",cursor.getInt(cursor.getColumnIndex("pb_attrid4")));
		}
		if(cursor.getColumnIndex("pb_attrid5") != -1){
			cv.put("pb_attrid5",cursor.getInt(cursor.getColumnIndex("pb_attrid5")));
		}
		if(cursor.getColumnIndex("pb_attrid6") != -1){
			cv.put("pb_attrid6",cursor.getInt(cursor.getColumnIndex("pb_attrid6")));
		}
		if(cursor.getColumnIndex("pb_attrkey1") != -1){
			cv.put("pb_attrkey1",cursor.getString(cursor.getColumnIndex("pb_attrkey1")));
		}
		// Copies a column named pb_attrval, which has no number and no entry in getInsertColumn,
		// only if the cursor happens to contain it.
		if(cursor.getColumnIndex("pb_attrval") != -1){
			cv.put("pb_attrval",cursor.getString(cursor.getColumnIndex("pb_attrval")));
		}
		if(cursor.getColumnIndex("pb_attrval1") != -1){
			cv.put("pb_attrval1",cursor.getString(cursor.getColumnIndex("pb_attrval1")));
		}
		if(cursor.getColumnIndex("pb_attrkey2") != -1){
			cv.put("pb_attrkey2",cursor.getString(cursor.getColumnIndex("pb_attrkey2")));
		}
		if(cursor.getColumnIndex("pb_attrval2") != -1){
			cv.put("pb_attrval2",cursor.getString(cursor.getColumnIndex("pb_attrval2")));
		}
		if(cursor.getColumnIndex("pb_attrkey3") != -1){
			cv.put("pb_attrkey3",cursor.getString(cursor.getColumnIndex("pb_attrkey3")));
		}
		if(cursor.getColumnIndex("pb_attrval3") != -1){
			cv.put("pb_attrval3",cursor.getString(cursor.getColumnIndex("pb_attrval3")));
		}
		if(cursor.getColumnIndex("pb_attrkey4") != -1){
			cv.put("pb_attrkey4",cursor.getString(cursor.getColumnIndex("pb_attrkey4")));
		}
		if(cursor.getColumnIndex("pb_attrval4") != -1){
			cv.put("pb_attrval4",cursor.getString(cursor.getColumnIndex("pb_attrval4")));
		}
		if(cursor.getColumnIndex("pb_attrkey5") != -1){
			cv.put("pb_attrkey5",cursor.getString(cursor.getColumnIndex("pb_attrkey5")));
		}
		if(cursor.getColumnIndex("pb_attrval5") != -1){
			cv.put("pb_attrval5",cursor.getString(cursor.getColumnIndex("pb_attrval5")));
		}
		if(cursor.getColumnIndex("pb_attrkey6") != -1){
			cv.put("pb_attrkey6",cursor.getString(cursor.getColumnIndex("pb_attrkey6")));
		}
		if(cursor.getColumnIndex("pb_attrval6") != -1){
			cv.put("pb_attrval6",cursor.getString(cursor.getColumnIndex("pb_attrval6")));
		}
		if(cursor.getColumnIndex("pb_valid") != -1){
			cv.put("pb_valid",cursor.getInt(cursor.getColumnIndex("pb_valid")));
		}
		if(cursor.getColumnIndex("pb_addtime") != -1){
			// getString returns null for a SQL NULL, so a row with no timestamp puts a null value
			// under its key rather than leaving the key out.
			cv.put("pb_addtime",cursor.getString(cursor.getColumnIndex("pb_addtime")));
		}
		if(cursor.getColumnIndex("pb_freshtime") != -1){
			cv.put("pb_freshtime",cursor.getString(cursor.getColumnIndex("pb_freshtime")));
		}
		return cv;
	}
}
