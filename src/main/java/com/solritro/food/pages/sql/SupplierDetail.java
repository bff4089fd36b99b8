/*
 * Static helpers for supplier rows in one SQLite table, built like the barcode-format class: each
 * call runs one query or write on the caller's connection and keeps no state. The writing methods
 * and the filtered reads first check UserAuth and, without a valid login, return false, an empty
 * list or -1; the filtered ones read merchantid and storeid from the login bundle so only the
 * current store's rows are touched. queryList adds optional offset-and-count paging, and delete is
 * overloaded to clear the whole table or remove one id. Rows become ContentValues through
 * cursorToList and getContentValues, and getInsertColumn builds the default row.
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

/**
 * 供应商管理
 * @class SupplierDetail
 */

public class SupplierDetail {

	/**
	 * Used by every query here and returned by getTableName for the sqlite_master check.
	 */
	private static final String _TABLE = "DT_SupplierDetail"; //表名

	public static final int VALUES_VALID_NO      = 0;  //有效性：无效
	/**
	 * queryList and queryById bind the literal "1" rather than this constant, so the two must stay
	 * equal for valid rows to be found.
	 */
	public static final int VALUES_VALID_YES     = 1;  //有效性：有效

	/**
	 * 获取表名
	 * @return 此类所对应的表名
	 */
	public static String getTableName() {
		return _TABLE;
	}

	/**
	 * 判断当前数据表是否存在
	 * @param db SQLite连接
	 * @return true为存在，False为不存在
	 */
	public static Boolean isTableExists(SQLiteDatabase db) {
		// Matches only entries of type table, so an index or view with this name gives false.
		String sql    = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='" + getTableName() + "'"; 
		Cursor cursor = db.rawQuery(sql, null);
		// count(*) 总是返回一行，需读取计数值
		boolean exists = cursor.moveToFirst() && cursor.getInt(0) > 0;
		cursor.close();
		return exists;
	}

	/**
	 * 添加记录  
	 * @param db SQLite连接
	 * @param cv SQLite内容对象
	 * @return true为成功，False为失败
	 */
	public static Boolean insert(SQLiteDatabase db, ContentValues cv) {
		if (UserAuth.validLogin() == false) {
			return false;
		}
		// A null or empty cv returns false before db.insert runs; otherwise the result is false
		// only when insert returns -1, its error value.
		return
				( cv != null && cv.size() > 0 ) && ( db.insert(_TABLE, null, cv) != -1 ) ? true : false;
	}


	/**
	 * 查询所有记录  
	 * @param db SQLite连接
	 * @return SQLite查询结果
	 */
	public static List<ContentValues> queryAll(SQLiteDatabase db) {
		// No selection, order or login check: every supplier row of every merchant and store is
		// returned.
		Cursor cursor = db.query(_TABLE, null, null, null, null, null, null);
		List<ContentValues> list = cursorToList( cursor );
		cursor.close();
		return list;
	}


	/**
	 * 查询记录  
	 * @param db SQLite连接
	 * @return SQLite查询结果
	 */
	public static List<ContentValues> query(SQLiteDatabase db) {
		// Runs the same unfiltered query as queryAll and returns the same rows.
		Cursor cursor = db.query(_TABLE, null, null, null, null, null, null);
		List<ContentValues> list = cursorToList( cursor );
		cursor.close();
		return list;
	}

	/**
	 * 分页查询有效记录
	 * @param db SQLite连接
	 * @param LimitSta 起始位置，-1为不分页
	 * @param LimitEnd 记录数
	 * @return SQLite查询结果
	 */
	public static List<ContentValues> queryList(SQLiteDatabase db, int LimitSta, int LimitEnd) {
		// Without a login an empty list is returned, never null.
		if (UserAuth.validLogin() == false) {
			return new ArrayList<ContentValues>();
		}
		Bundle bundle = UserAuth.getLoginInfo();

		// Only these seven columns are read, so each map from getContentValues holds just these
		// keys; sd_valid, sd_addtime, sd_phone and the other contact fields are absent.
		String[] columns = new String[] {
				"sd_id", 
				"sd_supplier", 
				"sd_contact", 
				"sd_mobile",
				"sd_bank",
				"sd_bankown",
				"sd_bankno",		
		};

		String whereClause = "sd_merchantid = ? AND sd_storeid = ? AND sd_valid = ?";
		String[] whereArgs = {
				bundle.getInt("merchantid") + "", 
				bundle.getInt("storeid") + "",
				"1"
		};

		Cursor cursor = null;
		// -1 turns paging off and returns every valid row of the store, newest sd_addtime first.
		if(LimitSta==-1)
		{
			cursor = db.query(_TABLE, columns, whereClause, whereArgs, null, null, "sd_addtime DESC");
		}else
		{
			// SQLite reads this as "offset,count", so LimitEnd is a row count, not an end index:
			// LimitSta 20 and LimitEnd 10 give "20,10", which returns rows 21 to 30 in sd_addtime
			// DESC order.
			String limit = new StringBuilder().append(LimitSta).append(",").append(LimitEnd).toString();
			cursor = db.query( _TABLE, columns, whereClause, whereArgs, null, null, "sd_addtime DESC", limit);
		}
		// Both branches leave a cursor set here, so close below always has one to release.
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();

		return list;
	}

	/**
	 * 条件查询(通过id查询)记录
	 * @param db SQLite连接
	 * @param sd_id 记录编号
	 * @return SQLite查询结果
	 */
	public static List<ContentValues> queryById(SQLiteDatabase db, int sd_id) {
		if (UserAuth.validLogin() == false) {
			return new ArrayList<ContentValues>();
		}
		Bundle bundle = UserAuth.getLoginInfo();

		// Only valid rows match, so a supplier marked invalid gives an empty list here while
		// queryCountById still counts it.
		String whereClause = "sd_merchantid = ? AND sd_storeid = ? AND sd_valid = ? AND sd_id = ?";
		String[] whereArgs = {
				bundle.getInt("merchantid") + "", 
				bundle.getInt("storeid") + "",
				"1",
				sd_id + ""
		};
		// Selecting every column gives maps with all supplier keys, unlike queryList.
		Cursor cursor =  db.query(_TABLE, null, whereClause, whereArgs, null, null, null);

		List<ContentValues> list = cursorToList( cursor );
		cursor.close();
		return list;
	}

	/**
	 * 条件查询(查询指定id记录个数)
	 * @param db SQLite连接
	 * @param id 记录编号
	 * @return 记录数，未登录为-1
	 */
	public static int queryCountById(SQLiteDatabase db, int id) {
		// Returns -1 rather than 0 without a login, so callers can tell that apart from an id that
		// has no row.
		if (UserAuth.validLogin() == false) {
			return -1;
		}
		Bundle bundle = UserAuth.getLoginInfo();

		// sd_valid is not in the filter, so invalid rows with this id are counted too.
		String whereClause = "sd_merchantid = ? and sd_storeid = ? AND sd_id = ?";
		String[] whereArgs = {
				bundle.getInt("merchantid") + "", 
				bundle.getInt("storeid") + "",
				id + ""
		};

		// The alias count names the aggregate column so getColumnIndex can find it by name.
		Cursor cursor = db.query(_TABLE, new String[] {"count(*) as count"}, whereClause, whereArgs, null, null, null);
		int count = 0;
		// count(*) yields one row even for no match, so this normally reads 0 or more; if the row
		// or column is missing, count stays 0.
		if (cursor.getCount() > 0) {
			cursor.moveToNext();
			if (cursor.getColumnIndex("count") != -1) {
				count = cursor.getInt(cursor.getColumnIndex("count"));
			}
		}
		cursor.close();
		return count;
	}

	/**
	 * 通过id更新数据
	 * @param db SQLite连接
	 * @param cv SQLite内容对象
	 * @param sd_id 记录编号
	 * @return true为成功，False为失败
	 */
	public static Boolean updateById(SQLiteDatabase db, ContentValues cv, int sd_id) {
		if (UserAuth.validLogin() == false) {
			return false;
		}
		Bundle bundle = UserAuth.getLoginInfo();

		// No sd_valid filter, so a row marked invalid can still be updated, for example made valid
		// again.
		String whereClause = "sd_merchantid = ? AND sd_storeid = ? AND sd_id = ?";
		String[] whereArgs = {
				bundle.getInt("merchantid") + "", 
				bundle.getInt("storeid") + "",
				sd_id + ""	 
		};
		int rows = db.update(_TABLE, cv, whereClause, whereArgs);
		// False when the id is not in the current store, since update then reports zero rows.
		return rows > 0 ? true : false;
	}


	/**
	 * 清空所有数据 	
	 * @param db SQLite连接对象
	 * @return true为成功，False为失败
	 */
	public static Boolean delete(SQLiteDatabase db) {
		if (UserAuth.validLogin() == false) {
			return false;
		}
		// A null where clause removes every supplier row for all merchants and stores, not only
		// the logged-in one.
		int rows = db.delete(_TABLE, null, null);
		// An already empty table gives false, because zero rows were deleted.
		return 
				rows > 0 ? true : false;
	}

	/**
	 * 删除记录
	 * @param db SQLite连接
	 * @param id 记录编号
	 * @return true为成功，False为失败
	 */
	public static Boolean delete(SQLiteDatabase db, int id) {
		if (UserAuth.validLogin() == false) {
			return false;
		}
		Bundle bundle = UserAuth.getLoginInfo();

		// Restricted to the current store, so an id that belongs to another store deletes nothing
		// and returns false.
		String whereClause = "sd_merchantid = ? AND sd_storeid = ? AND sd_id = ?";
		String[] whereArgs = {
				bundle.getInt("merchantid") + "", 
				bundle.getInt("storeid") + "",
				id + ""
		};
		// The row is removed from the table, not marked invalid through sd_valid.
		int rows = db.delete(_TABLE, whereClause, whereArgs);
		return 
				rows > 0 ? true : false;
	}

	/**
	 * 新增记录时的数据
	 * @return SQLite内容对象
	 */
	public static ContentValues getInsertColumn() {
		// Unlike the barcode-format defaults, both timestamps come from Function.getDateTime with
		// the same arguments each time this method runs, and the ids start at 0 until the caller
		// sets them.
		ContentValues cv = new ContentValues();
		cv.put("sd_merchantid", 0);                            //商家编号                       
		cv.put("sd_storeid",    0);                            //商店编号           
		cv.put("sd_supplier",    "");                          //供应商               
		// New suppliers start valid, so queryList and queryById include them.
		cv.put("sd_valid",      VALUES_VALID_YES);             //有效性   
		cv.put("sd_contact",    "");                           //联系人
		cv.put("sd_sex",        0);                            //性别
		cv.put("sd_mobile",     "");                           //手机  
		cv.put("sd_phone",      "");                           //电话
		cv.put("sd_fax",        "");                           //传真
		cv.put("sd_qqmsn",      "");                           //qq;msn；
		cv.put("sd_wechat",     "");                           //微信
		cv.put("sd_zipcode",    "");                           //邮编
		cv.put("sd_address",    "");                           //地址       
		cv.put("sd_buscard",    "");                           //名片       
		cv.put("sd_icon",       "");                           //头像
		cv.put("sd_bank",       "");                           //开户行：
		cv.put("sd_bankown",    "");                           //开户行归属地
		cv.put("sd_bankno",     "");                           //卡号
		cv.put("sd_addtime",      Function.getDateTime(0, null));  //添加时间    
		cv.put("sd_freshtime",    Function.getDateTime(0, null));  //最近修改时间
		cv.put("sd_remark",     "");                           //备注
		return cv;
	}


	/**
	 * SQLite查询结果转为集合
	 * @param cursor SQLite查询结果
	 * @return SQLite内容对象集合
	 */
	public static List<ContentValues> cursorToList(Cursor cursor) {
		// A new list is returned even for a null cursor, so callers never get null.
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (cursor != null) {
			// moveToNext starts from the cursor's current position, so a fresh cursor is read from
			// its first row and each row becomes one map.
			while (cursor.moveToNext()) {
				data.add( 
						getContentValues(cursor)
						);
			}
		}
		return data;
	}


	/**
	 * SQLite查询结果转为内容对象
	 * @param cursor SQLite查询结果
	 * @return SQLite内容对象
	 */
	public static ContentValues getContentValues(Cursor cursor) {
		// Copies only columns present in the cursor, so queryList's seven-column cursor yields
		// seven-key maps; sd_id, sd_merchantid, sd_storeid, sd_valid and sd_sex are read as int,
		// the rest as strings.
		ContentValues cv = new ContentValues();

		if ( cursor.getColumnIndex("sd_id") != -1 ) {
			cv.put("sd_id", 
					cursor.getInt( cursor.getColumnIndex("sd_id") )
					);
		}
		if ( cursor.getColumnIndex("sd_merchantid") != -1 ) {
			cv.put("sd_merchantid", 
					cursor.getInt( cursor.getColumnIndex("sd_merchantid") )
					);
		}
		if ( cursor.getColumnIndex("sd_storeid") != -1 ) {
			cv.put("sd_storeid", 
					cursor.getInt( cursor.getColumnIndex("sd_storeid") )
					);
		}
		if ( cursor.getColumnIndex("sd_supplier") != -1 ) {
			cv.put("sd_supplier", 
					cursor.getString( cursor.getColumnIndex("sd_supplier") )
					);
		}
		if ( cursor.getColumnIndex("sd_valid") != -1 ) {
			cv.put("sd_valid", 
					cursor.getInt( cursor.getColumnIndex("sd_valid") )
					);
		}
		if ( cursor.getColumnIndex("sd_contact") != -1 ) {
			cv.put("sd_contact", 
					cursor.getString( cursor.getColumnIndex("sd_contact") )
					);
		}
		if ( cursor.getColumnIndex("sd_sex") != -1 ) {
			cv.put("sd_sex", 
					cursor.getInt( cursor.getColumnIndex("sd_sex") )
					);
		}
		if ( cursor.getColumnIndex("sd_mobile") != -1 ) {
			cv.put("sd_mobile", 
					cursor.getString( cursor.getColumnIndex("sd_mobile") )
					);
		}
		if ( cursor.getColumnIndex("sd_phone") != -1 ) {
			cv.put("sd_phone", 
					cursor.getString( cursor.getColumnIndex("sd_phone") )
					);
		}
		if ( cursor.getColumnIndex("sd_fax") != -1 ) {
			cv.put("sd_fax", 
					cursor.getString( cursor.getColumnIndex("sd_fax") )
					);
		}
		if ( cursor.getColumnIndex("sd_qqmsn") != -1 ) {
			cv.put("sd_qqmsn", 
					cursor.getString( cursor.getColumnIndex("sd_qqmsn") )
					);
		}
		if ( cursor.getColumnIndex("sd_wechat") != -1 ) {
			cv.put("sd_wechat", 
					cursor.getString( cursor.getColumnIndex("sd_wechat") )
					);
		}
		if ( cursor.getColumnIndex("sd_zipcode") != -1 ) {
			cv.put("sd_zipcode", 
					cursor.getString( cursor.getColumnIndex("sd_zipcode") )
					);
		}
		if ( cursor.getColumnIndex("sd_address") != -1 ) {
			cv.put("sd_address", 
					cursor.getString( cursor.getColumnIndex("sd_address") )
					);
		}
		if ( cursor.getColumnIndex("sd_buscard") != -1 ) {
			cv.put("sd_buscard", 
					cursor.getString( cursor.getColumnIndex("sd_buscard") )
					);
		}
		if ( cursor.getColumnIndex("sd_icon") != -1 ) {
			cv.put("sd_icon", 
					cursor.getString( cursor.getColumnIndex("sd_icon") )
					);
		}
		if ( cursor.getColumnIndex("sd_bank") != -1 ) {
			cv.put("sd_bank", 
					cursor.getString( cursor.getColumnIndex("sd_bank") )
					);
		}
		if ( cursor.getColumnIndex("sd_bankown") != -1 ) {
			cv.put("sd_bankown", 
					cursor.getString( cursor.getColumnIndex("sd_bankown") )
					);
		}
		if ( cursor.getColumnIndex("sd_bankno") != -1 ) {
			cv.put("sd_bankno", 
					cursor.getString( cursor.getColumnIndex("sd_bankno") )
					);
		}
		if ( cursor.getColumnIndex("sd_remark") != -1 ) {
			cv.put("sd_remark", 
					cursor.getString( cursor.getColumnIndex("sd_remark") )
					);
		}
		if ( cursor.getColumnIndex("sd_addtime") != -1 ) {
			cv.put("sd_addtime", 
					cursor.getString( cursor.getColumnIndex("sd_addtime") )
					);
		}
		if ( cursor.getColumnIndex("sd_freshtime") != -1 ) {
			cv.put("sd_freshtime", 
					cursor.getString( cursor.getColumnIndex("sd_freshtime") )
					);
		}
		return cv;
	}

}
