/*
 * Provides static helpers for the DT_Barcodes SQLite table, plus a check-digit routine that turns
 * a code body into a full barcode. Most reads, updates and deletes first require
 * UserAuth.validLogin() and then limit their WHERE clause to the merchantid and storeid from
 * UserAuth.getLoginInfo(). insert, queryAll, the two query overloads without a valid argument, and
 * delete skip that store filter. Every list query goes through cursorToList, which copies each row
 * via getContentValues, so callers get plain ContentValues after the cursor is closed.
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

public class Barcodes {
	private final static String _TABLE = "DT_Barcodes";		// 表
	
	public final static String CODES = "000000000000";		// 尾数组合
	
	/**
	 * Length of a code body before its check digit; getWholeBarcode appends one digit, giving
	 * BARCODE_LENGTH, 12 + 1 = 13.
	 */
	public final static int MOST_BARCODE_LENGTH = 12;		// 自定义条码最大长度
	
	public static final int BARCODE_LENGTH = 13;				// 用于判断是否完整的条码长度
	
	/**
	 * Stored in bc_valid; getInsertColumn starts new rows at VALUE_VALID_NO, and queryProductNames
	 * and queryCountByProdcodeAndSn keep only VALUE_VALID_YES.
	 */
	public static int VALUE_VALID_NO = 0;					// 物理删除状态
	public static int VALUE_VALID_YES = 1;					// 存在状态

	/**
	 * Stored in bc_from; getInsertColumn defaults to VALUE_FROM_INIT, and queryUsed selects
	 * VALUE_FROM_DEFINED.
	 */
	public static int VALUE_FROM_INIT = 0; 					// 初始来源
	public static int VALUE_FROM_PURCHASE = 1; 				// 进货获得
	public static int VALUE_FROM_DEFINED = 2; 				// 自定义获得
	public static int VALUE_FROM_ISO = 3; 	 				// ISO国际标识
	
	// 计算校验位, 返回附加校验位后的完整条码
	public static String getWholeBarcode(String barcode) {
		// Digits at even indices (0, 2, ...) get weight 1 and digits at odd indices get weight 3,
		// as in EAN-13 for a 12-digit body. The check digit is 10 minus the last digit of the
		// weighted sum. Example "690123456789": 26 + 34*3 = 128, last digit 8, check digit 2,
		// result "6901234567892". Any non-digit character makes Integer.valueOf throw
		// NumberFormatException.
		int length = barcode.length();
		int single = 0;
		int doubles = 0;
		for (int i = 0 ; i < length ; i++){
			if(i % 2 == 0){
				single += Integer.valueOf(barcode.substring(i, i + 1));
			}else{
				doubles += Integer.valueOf(barcode.substring(i, i + 1));
			}  
		}

		// Taking the last character of the decimal sum is the same as sum % 10.
		String sumStr = ""+(single + doubles * 3);
		String lastNum = sumStr.substring(sumStr.length() - 1, sumStr.length());
		int int_lastNum = Integer.valueOf(lastNum);
		int wholeNum = 10 - int_lastNum;
		// When the sum ends in 0, wholeNum is 10, so the ternary maps it to 0 to keep the check
		// digit a single digit.
		return barcode + (wholeNum < 10 ? wholeNum : 0);
	}
	
	// 返回表名
	public static String getTableName() {
		return _TABLE;
	}
	
	// 表是否存在
	public static Boolean isTableExists(SQLiteDatabase db){
		String sql = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='"+getTableName()+"'";
		Cursor cursor = db.rawQuery(sql, null);
		// moveToFirst guards the read; a count above zero means sqlite_master lists the table.
		boolean exists = cursor.moveToFirst() && cursor.getInt(0) > 0;
		cursor.close();
		return exists;
	}
	
	// 新增
	public static Boolean insert(SQLiteDatabase db, ContentValues v){
		// Needs a login, but the row is written as given. Its merchant and store ids come only
		// from v, and getInsertColumn sets both to 0.
		if(!UserAuth.validLogin()) return false;
		// A null or empty v returns false without touching the database.
		if(v == null || v.size() <= 0) return false;
		// SQLiteDatabase.insert returns -1 on failure, which becomes false.
		return db.insert(_TABLE, null, v) != -1;
	}
	
	// 查询全部
	public static List<ContentValues> queryAll(SQLiteDatabase db){
		// Newest rows come first. There is no login check and no store filter, so rows from every
		// merchant and store are returned.
		String orderBy = "bc_addtime DESC";
		Cursor cursor = db.query(_TABLE, null, null, null, null, null, orderBy);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	
	// 模糊查询
	public static List<ContentValues> likeQuery(SQLiteDatabase db, String prodcode) {
		List<ContentValues> list = new ArrayList<ContentValues>();
		if(!UserAuth.validLogin()) return list;
		Bundle bundle = UserAuth.getLoginInfo();
		// The parentheses keep the OR inside the store filter. Without them AND binds tighter, and
		// name matches from other stores would be returned.
		String where = "bc_merchantid = ? AND bc_storeid = ? AND (bc_prodcode LIKE ? OR bc_prodname LIKE ?) ";
		// Selection args must be strings, so the bundle ints are concatenated with "". The text is
		// wrapped in % for a substring match.
		String[] whereArgs = new String[] {bundle.getInt("merchantid")+"",bundle.getInt("storeid")+"", "%"+prodcode+"%", "%"+prodcode+"%"};
		Cursor cursor = db.query(_TABLE, null, where, whereArgs, null, null, null);
		list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	
	// 全查询
	public static List<ContentValues> query(SQLiteDatabase db){
		// No login check and no store filter; every row is returned in unspecified order.
		Cursor cursor = db.query(_TABLE, null, null, null, null, null, null);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	
	public static List<ContentValues> query(SQLiteDatabase db, String orderBy){
		// orderBy is a raw ORDER BY clause; null leaves the order unspecified.
		Cursor cursor = db.query(_TABLE, null, null, null, null, null, orderBy);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	
	// 根据有效性查询
	public static List<ContentValues> query(SQLiteDatabase db, int valid){
		// Without a login this returns an empty list rather than null, so callers can iterate
		// either way.
		List<ContentValues> list = new ArrayList<ContentValues>();
		if(!UserAuth.validLogin()) return list;
		Bundle bundle = UserAuth.getLoginInfo();
		String where = "bc_merchantid = ? AND bc_storeid = ? AND bc_valid = ?";
		String[] whereArgs = new String[] {bundle.getInt("merchantid")+"",bundle.getInt("storeid")+"",valid+""};
		Cursor cursor = db.query(_TABLE, null, where, whereArgs, null, null, null);
		list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	
	/**
	 * Same filter as query(db, valid), with the raw orderBy clause applied.
	 */
	public static List<ContentValues> query(SQLiteDatabase db, int valid, String orderBy){
		List<ContentValues> list = new ArrayList<ContentValues>();
		if(!UserAuth.validLogin()) return list;
		Bundle bundle = UserAuth.getLoginInfo();
		String where = "bc_merchantid = ? AND bc_storeid = ? AND bc_valid = ?";
		String[] whereArgs = new String[] {bundle.getInt("merchantid")+"",bundle.getInt("storeid")+"",valid+""};
		Cursor cursor = db.query(_TABLE, null, where, whereArgs, null, null, orderBy);
		list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	
	// 返回所有正常商品名和代码
	public static List<ContentValues> queryProductNames(SQLiteDatabase db) {
		List<ContentValues> list = new ArrayList<ContentValues>();
		if(!UserAuth.validLogin()) return list;
		Bundle bundle = UserAuth.getLoginInfo();
		// Rows with an empty product name are skipped. Only two columns are selected, so
		// getContentValues fills just bc_prodcode and bc_prodname.
		String where = "bc_merchantid = ? AND bc_storeid = ? AND bc_valid = ? AND bc_prodname != ''";
		String[] whereArgs = new String[] {bundle.getInt("merchantid") + "",bundle.getInt("storeid") + "", VALUE_VALID_YES + ""};
		Cursor cursor = db.query(_TABLE, new String[] {"bc_prodcode", "bc_prodname"}, where, whereArgs, null, null, null);
		list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	
	// 根据商品名返回所有相同的商品代码
	public static List<ContentValues> queryByProdname(SQLiteDatabase db, String prodname, int from) {
		List<ContentValues> list = new ArrayList<ContentValues>();
		if(!UserAuth.validLogin()) return list;
		Bundle bundle = UserAuth.getLoginInfo();
		String where = "bc_merchantid = ? AND bc_storeid = ? AND bc_prodname = ? AND bc_from = ?";
		// prodname+"" turns a null into the text "null", which then matches only rows holding that
		// literal name.
		String[] whereArgs = new String[] {bundle.getInt("merchantid") + "",bundle.getInt("storeid") + "", prodname+"", from+""};
		Cursor cursor = db.query(_TABLE, new String[] {"bc_prodcode", "bc_prodname"}, where, whereArgs, null, null, null);
		list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	
	// 返回已使用的自定义条码
	public static List<ContentValues> queryUsed(SQLiteDatabase db) {
		List<ContentValues> list = new ArrayList<ContentValues>();
		if(!UserAuth.validLogin()) return list;
		Bundle bundle = UserAuth.getLoginInfo();
		// A defined code counts as used once it carries a non-empty product name; bc_valid is not
		// checked.
		String where = "bc_merchantid = ? AND bc_storeid = ? AND bc_from = ? AND bc_prodname != ''";
		String[] whereArgs = new String[] {bundle.getInt("merchantid") + "",bundle.getInt("storeid") + "", VALUE_FROM_DEFINED + ""};
		Cursor cursor = db.query(_TABLE, null, where, whereArgs, null, null, null);
		list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	
	// 根据条码查询
	public static List<ContentValues> queryByProdcode(SQLiteDatabase db, String prodcode){
		List<ContentValues> list = new ArrayList<ContentValues>();
		if(!UserAuth.validLogin()) return list;
		Bundle bundle = UserAuth.getLoginInfo();
		// This is an exact match but can return several rows, for example one per bc_prodsn.
		String where = "bc_merchantid = ? AND bc_storeid = ? AND bc_prodcode = ?";
		String[] whereArgs = new String[] {bundle.getInt("merchantid")+"",bundle.getInt("storeid")+"", prodcode+""};
		Cursor cursor = db.query(_TABLE, null, where, whereArgs, null, null, null);
		list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	
	// 根据条码查询是否在列表中
	public static int queryCountByProdcodeAndProdsn(SQLiteDatabase db, String prodcode, String prodsn) {
		// Returns -1 without a login, which is kept distinct from a real count of 0.
		if(!UserAuth.validLogin()) return -1;
		Bundle bundle = UserAuth.getLoginInfo();
		String where = "bc_merchantid = ? and bc_storeid = ? AND bc_prodcode = ? AND bc_prodsn = ?";
		String[] whereArgs = new String[] {bundle.getInt("merchantid")+"", bundle.getInt("storeid")+"", prodcode+"", prodsn+""};
		Cursor cursor = db.query(_TABLE, new String[] { "count(*) as count" }, where, whereArgs, null, null, null);
		int count = 0;
		// The count(*) query yields one row; the guards leave count at 0 if the row or alias is
		// absent.
		if(cursor.getCount() > 0){
			cursor.moveToNext();
			if(cursor.getColumnIndex("count") != -1){
				count = cursor.getInt(cursor.getColumnIndex("count"));
			}
		}
		cursor.close();
		return count;
	}
	
	// 根据条码查询是否在列表中
	public static int queryCountByProdcodeAndSn(SQLiteDatabase db, String prodcode, String prodsn) {
		// Unlike queryCountByProdcodeAndProdsn, this counts only valid rows and returns 0 rather
		// than -1 without a login. It fetches the full rows and uses cursor.getCount().
		int count = 0;
		if(UserAuth.validLogin()) {
			Bundle bundle = UserAuth.getLoginInfo();
			String where = "bc_merchantid = ? AND bc_storeid = ? AND bc_valid = ? AND bc_prodcode = ? AND bc_prodsn = ?";
			String[] whereArgs = new String[] {bundle.getInt("merchantid") + "", bundle.getInt("storeid")+"", VALUE_VALID_YES + "",prodcode+"", prodsn+""};
			Cursor cursor = db.query(_TABLE, null, where, whereArgs, null, null, null);
			if(cursor != null) { count = cursor.getCount(); cursor.close(); }
		}
		return count;
	}
	
	public static List<ContentValues> queryLikeProdcode(SQLiteDatabase db, String prodcode){
		List<ContentValues> list = new ArrayList<ContentValues>();
		if(!UserAuth.validLogin()) return list;
		Bundle bundle = UserAuth.getLoginInfo();
		// Substring match on the code only; product names are not searched.
		String where = "bc_merchantid = ? AND bc_storeid = ? AND bc_prodcode LIKE ?";
		String[] whereArgs = new String[] {bundle.getInt("merchantid")+"",bundle.getInt("storeid")+"", "%"+prodcode+"%"};
		Cursor cursor = db.query(_TABLE, null, where, whereArgs, null, null, null);
		list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	
	
	// 更新
	// 根据条码名更新
	public static Boolean updateByProdcode(SQLiteDatabase db, ContentValues v, String prodcode){
		if(!UserAuth.validLogin()) return false;
		Bundle bundle = UserAuth.getLoginInfo();
		String where = "bc_merchantid = ? AND bc_storeid = ? AND bc_prodcode = ?";
		String[] whereArgs = new String[] {bundle.getInt("merchantid")+"",bundle.getInt("storeid")+"", prodcode+""};
		// Updates every matching row in the current store. It returns true when at least one row
		// changed.
		int count = db.update(_TABLE, v, where, whereArgs);
		return count <= 0 ? false : true;
	}
	public static Boolean updateByProdcodeAndSn(SQLiteDatabase db, ContentValues v, String prodcode, String prodsn){
		if(!UserAuth.validLogin()) return false;
		Bundle bundle = UserAuth.getLoginInfo();
		// Adds bc_prodsn to the filter so that only that serial's row changes.
		String where = "bc_merchantid = ? AND bc_storeid = ? AND bc_prodcode = ? AND bc_prodsn = ?";
		String[] whereArgs = new String[] {bundle.getInt("merchantid")+"",bundle.getInt("storeid")+"", prodcode+"", prodsn+""};
		int count = db.update(_TABLE, v, where, whereArgs);
		return count <= 0 ? false : true;
	}
	
	
	// 删除
	public static Boolean delete(SQLiteDatabase db) {
		if(!UserAuth.validLogin()) return false;
		// Removes every row in the table, regardless of store. It also returns false when the
		// table was already empty.
		int count = db.delete(_TABLE, null, null);
		return count > 0 ? true : false;
	}
	
	// 根据条码删除
	public static Boolean deleteByBarcode(SQLiteDatabase db, String prodcode){
		if(!UserAuth.validLogin()) return false;
		Bundle bundle = UserAuth.getLoginInfo();
		String where = "bc_merchantid = ? AND bc_storeid = ? AND bc_prodcode = ?";
		String[] whereArgs = new String[] {bundle.getInt("merchantid")+"",bundle.getInt("storeid")+"",prodcode+""};
		// Physically deletes all rows with this code in the current store; bc_valid is not used as
		// a soft flag here.
		int count = db.delete(_TABLE, where, whereArgs);
		return count <= 0 ? false : true;
	}
	
	// 新增所需字段
	public static ContentValues getInsertColumn(){
		// Template for insert with every column preset; callers overwrite the fields they know.
		// bc_count is not included.
		ContentValues v = new ContentValues();
		v.put("bc_merchantid", 0);
		v.put("bc_storeid", 0);
		v.put("bc_prodsn", "");
		v.put("bc_prodcode", "");
		v.put("bc_prodname", "");
		v.put("bc_valid", VALUE_VALID_NO);
		v.put("bc_from", VALUE_FROM_INIT);
		v.put("bc_operuser", "");
		v.put("bc_remark", "");
		v.put("bc_addtime", Function.getDateTime(0, null));
		// Fixed placeholder string in the same text layout as the time stored in bc_addtime.
		v.put("bc_freshtime", "0000-00-00 00:00:00");
		return v;
	}
	
	// 游标转为写字板数组
	public static List<ContentValues> cursorToList(Cursor cursor){
		// moveToNext starts from before the first row, so every row is read. A null cursor gives
		// an empty list, and the caller still closes the cursor.
		List<ContentValues> data = new ArrayList<ContentValues>();
		if(cursor != null){
			while(cursor.moveToNext()){
				data.add(getContentValues(cursor));
			}
		}
		return data;
	}
	
	public static ContentValues getContentValues(Cursor cursor){
		ContentValues v = new ContentValues();
		// A column is copied only when the cursor's projection contains it, so narrow projections
		// give partial ContentValues. bc_count is filled only when a query supplies that column.
		if(cursor.getColumnIndex("bc_id") != -1) v.put("bc_id", cursor.getInt(cursor.getColumnIndex("bc_id")));
		if(cursor.getColumnIndex("bc_merchantid") != -1) v.put("bc_merchantid", cursor.getInt(cursor.getColumnIndex("bc_merchantid")));
		if(cursor.getColumnIndex("bc_storeid") != -1) v.put("bc_storeid", cursor.getInt(cursor.getColumnIndex("bc_storeid")));
		if(cursor.getColumnIndex("bc_from") != -1) v.put("bc_from", cursor.getInt(cursor.getColumnIndex("bc_from")));
		if(cursor.getColumnIndex("bc_operuser") != -1) v.put("bc_operuser", cursor.getString(cursor.getColumnIndex("bc_operuser")));
		if(cursor.getColumnIndex("bc_prodsn") != -1) v.put("bc_prodsn", cursor.getString(cursor.getColumnIndex("bc_prodsn")));
		if(cursor.getColumnIndex("bc_prodcode") != -1) v.put("bc_prodcode", cursor.getString(cursor.getColumnIndex("bc_prodcode")));
		if(cursor.getColumnIndex("bc_prodname") != -1) v.put("bc_prodname", cursor.getString(cursor.getColumnIndex("bc_prodname")));
		if(cursor.getColumnIndex("bc_valid") != -1) v.put("bc_valid", cursor.getInt(cursor.getColumnIndex("bc_valid")));
		if(cursor.getColumnIndex("bc_addtime") != -1) v.put("bc_addtime", cursor.getString(cursor.getColumnIndex("bc_addtime")));
		if(cursor.getColumnIndex("bc_freshtime") != -1) v.put("bc_freshtime", cursor.getString(cursor.getColumnIndex("bc_freshtime")));
		if(cursor.getColumnIndex("bc_remark") != -1) v.put("bc_remark", cursor.getString(cursor.getColumnIndex("bc_remark")));
		if(cursor.getColumnIndex("bc_count") != -1) v.put("bc_count", cursor.getInt(cursor.getColumnIndex("bc_count")));
		return v;
	}
}
