/*
 * Static helpers that read and write rows of the barcode-format table on an SQLite connection the
 * caller owns, keeping no state between calls. The writing methods and the filtered reads first
 * ask UserAuth whether a login is valid; without one they return false, an empty list or -1 and
 * never touch the database. Filtered reads and updates take merchantid and storeid from the login
 * bundle, so they see only the current store's rows, while queryAll and delete act on the whole
 * table. Rows come back as ContentValues: cursorToList calls getContentValues once per cursor row,
 * and getInsertColumn gives the default map to fill before insert.
 */
package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.solritro.food.inc.UserAuth;

import java.util.ArrayList;
import java.util.List;

/**
 * 条码格式模型
 * @class  StoreElebalance
 */

public class StoreElebalance {
	
	/**
	 * Used by every query here and returned by getTableName; isTableExists compares sqlite_master
	 * entries against it.
	 */
	private static final String _TABLE = "DT_StoreElebalance"; //表名
	
	/**
	 * Stored in se_valid; queryEnable and queryByPreset bind VALUE_VALID_YES as the string "1", so
	 * only rows with se_valid 1 match.
	 */
	public static int VALUE_VALID_NO      = 0;  //有效性：无效
	public static int VALUE_VALID_YES     = 1;  //有效性：有效
	
	
	//商品重量类型
	public static String VALUE_PRESET_2     = "2";    //商品重量
	
	//商品价格类型
	public static String VALUE_PRESET_20    = "20";   //商品价格

	//商品金额类型
	public static String VALUE_PRESET_21    = "21";   //商品金额
	
	//商品日期类型
	public static String VALUE_PRESET_22    = "22";   //日期

	//商品计数类型
	public static String VALUE_PRESET_23    = "23";   //商品计数

	//商品计数1类型
	public static String VALUE_PRESET_24    = "24";   //商品计数1
	
	//商品计数2类型
	public static String VALUE_PRESET_25  = "25";   //商品计数2

	//商品计数3类型
	public static String VALUE_PRESET_26  = "26";   //商品计数3
	
	//商品校验类型
	public static String VALUE_PRESET_27 = "27";   //校验码

	//商品保质期类型
	public static String VALUE_PRESET_28 = "28";   //保质期

	//国标码类型
	public static String VALUE_PRESET_29 = "29";   //国标码

	
	//大华系列品牌 
	public static String VALUE_BRAND_DAHUA_H = "大华H系列"; 
	
	//8位EAN条码对应条码key
	public static String VALUE_BARCODE_KEY_8   = "01";  //8位EAN条码对应条码key
	//13位1类型条码对应条码key
	public static String VALUE_BARCODE_KEY_13_1 = "02";  //13位1类型条码对应条码key
	//13位2类型条码对应条码key
	public static String VALUE_BARCODE_KEY_13_2 = "03";  //13位2类型条码对应条码key
	
	//8位EAN条码
	public static String VALUE_BARCODE_VAL_8   = "1F+6W+1C";  //8位EAN条码
	//13位1类型EAN条码
	public static String VALUE_BARCODE_VAL_13_1 = "2F+5W+5E+1C";  //13位1类型EAN条码
	//13位2类型EAN条码
	public static String VALUE_BARCODE_VAL_13_2 = "2F+5W+5N+1C";  //13位2类型EAN条码
	
	
	/**
	 * 获取表名
	 * @return  该数据表的名称
	 */
	public static String getTableName() {
		return _TABLE;
	}
	
	/**
	 * 判断当前数据表是否存在
	 * @param db      SQLite对象
	 * @return        true为存在，False为不存在
	 */
	public static Boolean isTableExists(SQLiteDatabase db) {
		// Matches only entries of type table, so an index or view with the same name gives false.
		String sql    = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='" + getTableName() + "'"; 
		Cursor cursor = db.rawQuery(sql, null);
		// count(*) 总是返回一行，需读取计数值
		boolean exists = cursor.moveToFirst() && cursor.getInt(0) > 0;
		cursor.close();
		return exists;
	}
	
	/**
	 * 添加记录
	 * @param db      SQLite对象
	 * @param cv      SQLite内容对象
	 * @return        true为成功，False为失败
	 */
	public static Boolean insert(SQLiteDatabase db, ContentValues cv) {
		// Without a valid login nothing is written and false is returned.
		if (UserAuth.validLogin() == false) {
			return false;
		}
		// Short-circuit order matters: a null or empty cv yields false before db.insert is called;
		// otherwise success means insert did not return -1, which Android's insert returns on
		// error.
		return
			( cv != null && cv.size() > 0 ) && ( db.insert(_TABLE, null, cv) != -1 ) ? true : false;
	}

	
	/**
	 * 查询所有记录
	 * @param db      SQLite数据库连接
	 * @return        SQLite查询结果
	 */
	public static List<ContentValues> queryAll(SQLiteDatabase db) {
		// Passes no selection and no order, so every row of every merchant and store is returned,
		// and no login is checked.
		Cursor cursor = db.query(_TABLE, null, null, null, null, null, null);
		List<ContentValues> list = cursorToList( cursor );
		// The cursor can be closed here because cursorToList has already copied every row into the
		// list.
		cursor.close();
		return list;
	}

	
	/**
	 * 查询启用的集合
	 * @param db      SQLite数据库连接
	 * @return        SQLite查询结果
	 */
	public static List<ContentValues> queryEnable(SQLiteDatabase db) {
		// An empty list rather than null is returned, so callers can iterate the result directly.
		if (UserAuth.validLogin() == false) {
			return new ArrayList<ContentValues>();
		}
		Bundle bundle = UserAuth.getLoginInfo();
		
		String whereClause = "se_merchantid = ? AND se_storeid = ? AND se_valid = ?";
		// Bundle ints become strings because selection arguments bind as text; for merchantid 5
		// and storeid 12 the args are "5", "12", "1".
		String[] whereArgs = {
			bundle.getInt("merchantid") + "", 
			bundle.getInt("storeid") + "",
			VALUE_VALID_YES + ""
		};
		// A null limit adds no LIMIT clause, so all matching rows are returned.
		String limit = null; 
		
		// Rows come back sorted by se_addtime, oldest first.
		Cursor cursor = db.query( _TABLE, null, whereClause, whereArgs, null, null, "se_addtime ASC", limit );
		List<ContentValues> list = cursorToList( cursor );
		cursor.close();
		return list;
	}
	

	/**
	 * 根据重量类型获得对应限制类型记录
	 * @param db      SQLite数据库连接
	 * @param preset  该条码对应重量类型
	 * @return        SQLite查询结果
	 */
	public static List<ContentValues> queryByPreset(SQLiteDatabase db, String preset) {
		if (UserAuth.validLogin() == false) {
			return new ArrayList<ContentValues>();
		}
		Bundle bundle = UserAuth.getLoginInfo();
		
		// Same filter as queryEnable plus se_preset; passing VALUE_PRESET_20 selects only valid
		// rows of this store whose se_preset is "20".
		String whereClause = "se_merchantid = ? AND se_storeid = ? AND se_valid = ? AND se_preset = ?";
		// Appending "" to preset turns a null argument into the text "null", which matches only a
		// stored "null".
		String[] whereArgs = {
			bundle.getInt("merchantid") + "", 
			bundle.getInt("storeid") + "",
			VALUE_VALID_YES + "",
			preset + ""
		};
		
		String limit = null; 
		Cursor cursor = db.query( _TABLE, null, whereClause, whereArgs, null, null, "se_addtime ASC", limit );
		List<ContentValues> list = cursorToList( cursor );
		cursor.close();
		return list;
	}
	
	
	/**
	 * 计算某条码的限制类型
	 * @param db        SQLite数据库连接
	 * @param preset    该条码对应重量类型
	 * @param barcodekey   重量码长度
	 * @return          记录数，未登录为-1
	 */
	public static int queryCountByPresetAndBarcodekey(SQLiteDatabase db, String preset, String barcodekey) {
		// Returns -1 rather than 0 without a login, so callers can tell that apart from a store
		// with no matching rows.
		if (UserAuth.validLogin() == false) {
			return -1;
		}
		Bundle bundle = UserAuth.getLoginInfo();
		
		// Unlike queryEnable and queryByPreset, se_valid is not in the filter, so invalid rows are
		// counted too.
		String whereClause = "se_merchantid = ? and se_storeid = ? AND se_preset = ? AND se_barcode_key = ?";
		String[] whereArgs = {
			bundle.getInt("merchantid") + "", 
			bundle.getInt("storeid") + "",
			preset + "",
			barcodekey + ""
		};
		
		// The alias count names the single aggregate column so getColumnIndex can find it.
		Cursor cursor = db.query(_TABLE, new String[] {"count(*) as count"}, whereClause, whereArgs, null, null, null);
		int count = 0;
		// count(*) returns one row even when nothing matches, so this normally reads 0 or more; if
		// the row or column is missing, count stays 0.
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
	 * 根据条码类型和条码码值更新内容
	 * @param db        SQLite数据库连接
	 * @param preset    该条码对应重量类型
	 * @param barcodekey   条码长度
	 * @param cv        SQLite内容对象
	 * @return          true为成功，False为失败
	 */
	public static Boolean updateByPresetAndBarcodekey(SQLiteDatabase db, String preset, String barcodekey, ContentValues cv) {
		if (UserAuth.validLogin() == false) {
			return false;
		}
		Bundle bundle = UserAuth.getLoginInfo();
		
		// Same filter as queryCountByPresetAndBarcodekey, so every matching row of this store,
		// valid or not, receives the values in cv.
		String whereClause = "se_merchantid = ? and se_storeid = ? AND se_preset = ? AND se_barcode_key = ?";
		String[] whereArgs = {
			bundle.getInt("merchantid") + "", 
			bundle.getInt("storeid") + "",
			preset + "",
			barcodekey + ""
		};
		int rows = db.update(_TABLE, cv, whereClause, whereArgs);
		// False whenever no row matched the preset and key, since update then reports zero rows.
		return rows > 0 ? true : false;
	}
	
	
	/**
	 * 清空所有数据
	 * @param db        SQLite数据库连接对象
	 * @return          true为成功，False为失败
	 */
	public static Boolean delete(SQLiteDatabase db) {
		if (UserAuth.validLogin() == false) {
			return false;
		}
		// A null where clause deletes every row in the table, for all merchants and stores, not
		// only the logged-in one.
		int rows = db.delete(_TABLE, null, null);
		// An already empty table gives false, because zero rows were deleted.
		return 
				rows > 0 ? true : false;
	}
	
	
	/**
	 * 新增记录时的数据
	 * @return          SQLite内容对象
	 */
	public static ContentValues getInsertColumn() {
		// A row inserted with these defaults has merchantid and storeid 0, so the store-filtered
		// queries find it only for a login whose ids are 0.
		ContentValues cv = new ContentValues();
		cv.put("se_merchantid", 0);               //商家编号
		cv.put("se_storeid",    0);               //商店编号
		cv.put("se_deviceid",   "");              //设备编号
		cv.put("se_brand",      "");          //条码品牌
		cv.put("se_preset",     "");             //条码对应商品类型（重量：2，价格：20，金额：21）
		cv.put("se_barcode_key",      "");            //条码码长
		cv.put("se_barcode_val",      "");            //EAN位类型
		cv.put("se_barcode_remark",      "");         //备注
		// New rows start valid, so queryEnable and queryByPreset include them.
		cv.put("se_valid",      VALUE_VALID_YES);             //有效性
		cv.put("se_addtime",    "0000-00-00 00:00:00");  //添加时间
		cv.put("se_freshtime",  "0000-00-00 00:00:00");  //修改时间
		return cv;
	}
	
	
	/**
	 * SQLite查询结果转为集合
	 * @param cursor    SQLite查询结果
	 * @return          SQLite内容对象集合
	 */
	public static List<ContentValues> cursorToList(Cursor cursor) {
		// A new list is returned even for a null cursor, so the result is never null.
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (cursor != null) {
			// moveToNext starts from the cursor's current position; a fresh cursor visits each row
			// once, while one already moved by the caller skips the rows it passed.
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
	 * @param cursor    SQLite查询结果
	 * @return          SQLite内容对象
	 */
	public static ContentValues getContentValues(Cursor cursor) {
		// Copies only columns the cursor actually has, so a query with a column subset yields a
		// map with just those keys; ids are read as int, every other column, se_valid included, as
		// a string.
		ContentValues cv = new ContentValues();
		
		if ( cursor.getColumnIndex("se_id") != -1 ) {
			cv.put("se_id", 
					cursor.getInt( cursor.getColumnIndex("se_id") )
			);
		}
		if ( cursor.getColumnIndex("se_merchantid") != -1 ) {
			cv.put("se_merchantid", 
				cursor.getInt( cursor.getColumnIndex("se_merchantid") )
			);
		}
		if ( cursor.getColumnIndex("se_storeid") != -1 ) {
			cv.put("se_storeid", 
					cursor.getInt( cursor.getColumnIndex("se_storeid") )
			);
		}
		if ( cursor.getColumnIndex("se_deviceid") != -1 ) {
			cv.put("se_deviceid", 
				cursor.getString( cursor.getColumnIndex("se_deviceid") )
			);
		}
		if ( cursor.getColumnIndex("se_brand") != -1 ) {
			cv.put("se_brand", 
				cursor.getString( cursor.getColumnIndex("se_brand") )
			);
		}
		if ( cursor.getColumnIndex("se_preset") != -1 ) {
			cv.put("se_preset", 
				cursor.getString( cursor.getColumnIndex("se_preset") )
			);
		}
		if ( cursor.getColumnIndex("se_barcode_key") != -1 ) {
			cv.put("se_barcode_key", 
				cursor.getString( cursor.getColumnIndex("se_barcode_key") )
			);
		}
		if ( cursor.getColumnIndex("se_barcode_val") != -1 ) {
			cv.put("se_barcode_val", 
					cursor.getString( cursor.getColumnIndex("se_barcode_val") )
			);
		}
		if ( cursor.getColumnIndex("se_barcode_remark") != -1 ) {
			cv.put("se_barcode_remark", 
				cursor.getString( cursor.getColumnIndex("se_barcode_remark") )
			);
		}
		if ( cursor.getColumnIndex("se_valid") != -1 ) {
			cv.put("se_valid", 
				cursor.getString( cursor.getColumnIndex("se_valid") )
			);
		}
		if ( cursor.getColumnIndex("se_addtime") != -1 ) {
			cv.put("se_addtime", 
				cursor.getString( cursor.getColumnIndex("se_addtime") )
			);
		}
		if ( cursor.getColumnIndex("se_freshtime") != -1 ) {
			cv.put("se_freshtime", 
				cursor.getString( cursor.getColumnIndex("se_freshtime") )
			);
		}
		return cv;
	}

}
