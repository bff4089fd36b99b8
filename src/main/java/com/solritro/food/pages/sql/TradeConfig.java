/*
 * Manages the DT_TradeConfig SQLite table of trade settings, keyed by merchant and store, through
 * static helpers. Most reads and the update bind the merchant and store ids from
 * UserAuth.getLoginInfo(). They return an empty list or false when UserAuth.validLogin() fails,
 * while isTableExists and queryAll run without that check or filter. getInsertColumn builds a
 * default row that callers can change before passing it to insert. Every query turns its Cursor
 * into a list through cursorToList and getContentValues and then closes the cursor.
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
 * 交易设置 pages
 */
public class TradeConfig {

	private static final String _TABLE = "DT_TradeConfig";
	
	//valid字段 对应值
	public static int VALUE_VALID_NO = 0;
	/**
	 * Codes stored in tc_valid, and the values expected by the valid argument of the query
	 * overloads.
	 */
	public static int VALUE_VALID_YES = 1;
	
	//diy_barcode字段 对应值
	public static int VALUE_DIV_BARCODE_NO = 0;
	/**
	 * Codes stored in tc_diy_barcode. getInsertColumn defaults new rows to the YES value.
	 */
	public static int VALUE_DIV_BARCODE_YES = 1;
	
	/**
	 * 取表名
	 */
	public static String getTableName() {
		return _TABLE;
	}
	
	/**
	 * 判断表是否存在
	 */
	public static Boolean isTableExists(SQLiteDatabase db){
		// The table name is joined into the SQL text, but it comes from the constant _TABLE, not
		// from a caller argument. No login check applies here.
		String sql = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='"+ getTableName() +"'";
		Cursor cursor = db.rawQuery(sql, null);
		// count(*) 总是返回一行，需读取计数值
		boolean exists = cursor.moveToFirst() && cursor.getInt(0) > 0;
		cursor.close();
		return exists;
	}
	
	/**
     * 插入
     */
	public static Boolean insert(SQLiteDatabase db,ContentValues values) {
		if(!UserAuth.validLogin())return false;
		// A null or empty ContentValues is rejected before SQLite sees it. Success means insert
		// returned a row id rather than -1.
		if(values==null || (values.size()<=0)) return false;
		return db.insert(_TABLE, null, values) != -1;
	}
	
	/**
     * 全部查询
     */
	public static List<ContentValues> queryAll(SQLiteDatabase db){
		// Unlike the other queries, this one has no login check and no merchant or store filter,
		// so it returns rows for every merchant and store.
		Cursor cursor	= db.query(_TABLE, null, null, null, null, null, null);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	
	/**
     * 查询
     */
	public static List<ContentValues> query(SQLiteDatabase db){
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		Bundle bundle	= UserAuth.getLoginInfo();
		String where	= "tc_merchantid = ? AND tc_storeid = ?";
		// Ids from the login bundle are bound as strings, for example {"7", "3"} for merchantid 7
		// and storeid 3.
		String[] whereArgs = {bundle.getInt("merchantid")+"",bundle.getInt("storeid")+""};
		Cursor cursor	= db.query(_TABLE, null, where, whereArgs, null, null, null);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	
	/**
     * 根据有效性查询 
     * @param int valid 对应 tc_valid 有效性 1 有效、0 无效
     */
	public static List<ContentValues> query(SQLiteDatabase db,int valid){
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		
		Bundle bundle	= UserAuth.getLoginInfo();
		String where	= "tc_merchantid = ? AND tc_storeid = ? AND tc_valid = ?";
		// For valid = VALUE_VALID_YES with merchantid 7 and storeid 3, the bound args are {"7",
		// "3", "1"}.
		String[] whereArgs = {bundle.getInt("merchantid")+"",bundle.getInt("storeid")+"",valid+""};
		// Only three columns are projected, so each returned ContentValues holds just
		// tc_tradename, tc_tradeid and tc_diy_barcode. getContentValues skips every other key.
		Cursor cursor	= db.query(_TABLE, new String[]{
				"tc_tradename",
				"tc_tradeid",
				"tc_diy_barcode"
			}, where, whereArgs, null, null, null);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	
	/**
     * 根据tc_tradeid 查询 
     * @param int tcid 对应 tc_tradeid 交易方式ID
     */
	public static List<ContentValues> queryByTradeid(SQLiteDatabase db,int tcid){
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		
		Bundle bundle	= UserAuth.getLoginInfo();
		String where	= "tc_merchantid = ? AND tc_storeid = ? AND tc_tradeid = ?";
		String[] whereArgs = {bundle.getInt("merchantid")+"",bundle.getInt("storeid")+"",tcid+""};
		// Full rows are returned. An empty list means no row for the logged-in merchant and store
		// has this tc_tradeid, or the login check failed.
		Cursor cursor	= db.query(_TABLE,null,where,whereArgs,null,null,null);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	
	/**
     * 根据tc_tcid and 有效性查询 
     * @param int tcid 对应 tc_tcid
     * @param int valid 对应 tc_valid 有效性 1 有效、0 无效
     */
	public static List<ContentValues> query(SQLiteDatabase db,int tcid,int valid){
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		
		Bundle bundle	= UserAuth.getLoginInfo();
		// This overload filters on tc_tcid, which is a different column from the tc_tradeid used
		// by queryByTradeid and updateByTradeid.
		String where	= "tc_merchantid = ? AND tc_storeid = ? AND tc_tcid = ? AND tc_valid = ?";
		String[] whereArgs = {bundle.getInt("merchantid")+"",bundle.getInt("storeid")+"",tcid+"",valid+""};
		Cursor cursor	= db.query(_TABLE,null,where,whereArgs,null,null,null);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	
	/**
     * 根据交易方式ID 更新数据
     * @param int tcid 对应 tc_tradeid 交易方式ID
     */
	public static Boolean updateByTradeid(SQLiteDatabase db,int tcid,ContentValues values) {
		if(!UserAuth.validLogin())return false;
		Bundle bundle	= UserAuth.getLoginInfo();
		String where	= "tc_merchantid = ? AND tc_storeid = ? AND tc_tradeid = ?";
		String[] wherearray = new String[]{bundle.getInt("merchantid")+"",bundle.getInt("storeid")+"",tcid+""};
		// All matching rows get the same values. False means no row for this merchant and store
		// had that tc_tradeid, and no row is inserted in that case.
		int count =  db.update(_TABLE, values, where, wherearray);
		return count>0;
	}
	
	/**
     * 删除
     */
	public static Boolean delete(SQLiteDatabase db) {
		if(!UserAuth.validLogin())return false;
		// A null where clause targets every row in the table, across all merchants and stores, not
		// only the logged-in one.
		int count =  db.delete(_TABLE, null, null);
		return count>0;
	}
	
	/**
     * 插入 数据前 取本地默认的数据格式
     */
    public static ContentValues getInsertColumn(){
		// Supplies a value for each column read by getContentValues except tc_id. tc_merchantid
		// and tc_storeid start at 0, and neither this method nor insert fills them from the login.
		ContentValues cv = new ContentValues();
		cv.put("tc_merchantid", 0);
		cv.put("tc_storeid", 0);
		cv.put("tc_tradename", "");
		cv.put("tc_tradeid", 0);
		cv.put("tc_diy_barcode",VALUE_DIV_BARCODE_YES);
		cv.put("tc_valid", VALUE_VALID_YES);
		// tc_addtime comes from Function.getDateTime(0, null), while tc_freshtime is set to a
		// fixed all-zero timestamp string.
		cv.put("tc_addtime",Function.getDateTime(0,null));
		cv.put("tc_freshtime","0000-00-00 00:00:00");
		return cv;
	}
	
	//将cursor里面的数据读取到List<ContentValues>
	public static List<ContentValues> cursorToList(Cursor cursor){
		List<ContentValues> data = new ArrayList<ContentValues>();
		// A null cursor gives an empty list. moveToNext starts before the first row, so each row
		// is visited once.
		if(cursor!=null){
			while (cursor.moveToNext()) {
				data.add(getContentValues(cursor));
		    }
		}
		return data;
	}
	
	/**
	 * Copies only the columns present in the cursor, so the three-column projection in query(db,
	 * valid) yields three keys. tc_tradename and the two time columns are read as strings, and
	 * every other column as int.
	 */
	public static ContentValues getContentValues(Cursor cursor){
		ContentValues cv = new ContentValues();
		if(cursor.getColumnIndex("tc_id")!=-1){
			cv.put("tc_id", cursor.getInt(cursor.getColumnIndex("tc_id")));
	    }
		if(cursor.getColumnIndex("tc_merchantid")!=-1){
			cv.put("tc_merchantid", cursor.getInt(cursor.getColumnIndex("tc_merchantid")));
	    }
		if(cursor.getColumnIndex("tc_storeid")!=-1){
			cv.put("tc_storeid", cursor.getInt(cursor.getColumnIndex("tc_storeid")));
	    }
		if(cursor.getColumnIndex("tc_tradename")!=-1){
			cv.put("tc_tradename", cursor.getString(cursor.getColumnIndex("tc_tradename")));
	    }
		if(cursor.getColumnIndex("tc_tradeid")!=-1){
			cv.put("tc_tradeid", cursor.getInt(cursor.getColumnIndex("tc_tradeid")));
	    }
		if(cursor.getColumnIndex("tc_diy_barcode")!=-1){
			cv.put("tc_diy_barcode", cursor.getInt(cursor.getColumnIndex("tc_diy_barcode")));
	    }
		if(cursor.getColumnIndex("tc_valid")!=-1){
			cv.put("tc_valid", cursor.getInt(cursor.getColumnIndex("tc_valid")));
	    }
		if(cursor.getColumnIndex("tc_addtime")!=-1){
			cv.put("tc_addtime", cursor.getString(cursor.getColumnIndex("tc_addtime")));
	    }
		if(cursor.getColumnIndex("tc_freshtime")!=-1){
			cv.put("tc_freshtime", cursor.getString(cursor.getColumnIndex("tc_freshtime")));
	    }
		return cv;
	}
	
}
