/*
 * Static helpers that read and write a SQLite table of material rows, plus a name lookup over a
 * separate type table. Most lookups and writes first call UserAuth.validLogin() and then limit
 * rows to the merchantid and storeid held in the login Bundle. Every read query also keeps only
 * rows with md_valid = 1. Row results pass through cursorToList, which copies each row through
 * getContentValues. getContentValues keeps only the md_* columns present in the projection.
 * getInsertColumn builds a complete default row that callers fill in before calling insert.
 */
package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MaterialDetail {
	/**
	 * _TABLE holds the material rows used by every method except queryTypeNames, which is the only
	 * reader of _TABLE2.
	 */
	private static final String _TABLE = "DT_MaterialDetail";
	private static final String _TABLE2 = "DT_MaterialType";
	/**
	 * 一级产品分类
	 */
	public static final int VALUES_LEVEL_ONE = 0;

	/**
	 * 二级产品分类
	 */
	public static final int VALUES_LEVEL_TWO = 1;

	/**
	 * 三级产品分类
	 */
	public static final int VALUES_LEVEL_THREE = 2;
	
	
	/**
	 * 不卖
	 */
	public static final int VALUES_UNSALES = 0;
	
	/**
	 * 卖
	 */
	public static final int VALUES_SALES = 1;
	
	/**
	 * 产品无效
	 */
	public static final int VALUES_VALID_NO =0;
	
	/**
	 * 产品正常
	 */
	public static final int VALUES_VALID_YES = 1;
	public static String getTableName() {
		return _TABLE;
	}

	/**
	 * Needs no login and applies no merchant or store scope; the table name is a constant
	 * concatenated into the SQL, so no arguments are bound.
	 */
	public static Boolean isTableExists(SQLiteDatabase db) {
		String sql = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='"
				+ MaterialDetail.getTableName() + "'";
		Cursor cursor = db.rawQuery(sql, null);

		// count(*) always yields one row, so the table exists only if that count is positive
		boolean exists = cursor.moveToFirst() && cursor.getInt(0) > 0;
		cursor.close();
		if (exists) {
			return true;
		} else {
			return false;
		}
	}

/**
 * Builds a map from mt_typeid to mt_name over valid types for any merchant, with no login check.
 * If two rows share a type id, the row read last overwrites the earlier name.
 */
public static HashMap<Integer,String> queryTypeNames(SQLiteDatabase db){
		
		String[] columns=new String[]{"mt_name","mt_typeid"};
		String whereClause="mt_valid = ? ";
		String[] whereArgs = new String[] { "1" };

		Cursor cursor=db.query(MaterialDetail._TABLE2, columns,whereClause, whereArgs, null, null,null);
		
		HashMap<Integer,String> map=new HashMap<Integer, String>();
		// mt_* columns are read straight from the cursor; getContentValues only knows md_* columns
		while (cursor.moveToNext()) {
			String mt_name=cursor.getString(cursor.getColumnIndex("mt_name"));
			Integer mt_typeid=cursor.getInt(cursor.getColumnIndex("mt_typeid"));
			map.put(mt_typeid, mt_name);
		}
		cursor.close();
		return map;
	}
	/**
	 * 新增一条记录
	 * 
	 * @param db
	 * @param values
	 * @return
	 */
	public static Boolean insert(SQLiteDatabase db, ContentValues values) {
		// Returns false when not logged in or when values is null or empty. Merchant and store ids
		// are not filled in here, so the caller must put them into values. SQLiteDatabase.insert
		// returns -1 on failure, so true means a new row id came back.
		if (UserAuth.validLogin() == false ){
			return false;
		}
		
		if (values != null && values.size() > 0) {
			return (db.insert(MaterialDetail._TABLE, null, values) != -1);
		}
		return false;
	}
	
	/**
	 * 模糊搜索
	 * 
	 * @param db
	 * @return
	 */
	public static List<ContentValues> LikeQuery(SQLiteDatabase db,String md_material) {
		List<ContentValues> list=new ArrayList<ContentValues>();
		
		// An empty search string returns the empty list, while a null string throws
		// NullPointerException from equals.
		if(md_material.equals("") || UserAuth.validLogin() == false ){
			return list;
		}
		
		Bundle bd=UserAuth.getLoginInfo();
		
		
		// The input is wrapped in % on both sides and matched against code or name, so "ab"
		// matches "cab1". A % or _ typed by the user also acts as a wildcard. The limit "0,20"
		// means offset 0 and at most 20 rows, and no order is given.
		String sql="md_merchantid = ? and md_storeid = ? "+"AND (md_materialcode LIKE ? "+"OR md_materialname LIKE ?) " +"AND md_valid = ?";
		String[] selectionArgs = new String[] { bd.getInt("merchantid")+"",bd.getInt("storeid")+"","%"+md_material+"%" ,"%"+md_material+"%","1"};
		
		
		Cursor cursor=db.query(MaterialDetail._TABLE, null, sql,selectionArgs, null, null, null,"0,20");
		List<ContentValues> lists = cursorToList(cursor);
		cursor.close();
		return lists;
	}
	/**
	 * 唯一查询
	 * 
	 * @param db
	 * @return
	 */
	public static List<ContentValues> codeQuery(SQLiteDatabase db,String md_materialCode) {
		List<ContentValues> list=new ArrayList<ContentValues>();
		
		if(md_materialCode.equals("") || UserAuth.validLogin() == false ){
			return list;
		}
		
		Bundle bd=UserAuth.getLoginInfo();
		// Matches the code exactly. Because nothing here enforces unique codes, the list can hold
		// more than one row.
		String sql="md_merchantid = ? and md_storeid = ? "+"AND md_materialcode = ? " +" AND md_valid = ?";
		String[] selectionArgs = new String[] { bd.getInt("merchantid")+"",bd.getInt("storeid")+"",md_materialCode ,"1"};
		
		
		Cursor cursor=db.query(MaterialDetail._TABLE, null, sql,selectionArgs, null, null, null);
		List<ContentValues> lists = cursorToList(cursor);
		cursor.close();
		return lists;
	}


	/**
	 * 查询全部的产品数据
	 * @param db
	 * @return
	 */
	public static List<ContentValues> queryAll(SQLiteDatabase db) {
		// Unlike the scoped queries, this needs no login and returns valid rows of every merchant
		// and store, newest md_addtime first.
		String whereClause = "md_valid = ?";
		String[] whereArgs = new String[] { "1" };
		Cursor cursor = db.query(MaterialDetail._TABLE, null, whereClause,
				whereArgs, null, null, "md_addtime DESC");
		
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
		
	}
	
	
/**
 * 按条数查询产品
 * 
 * @param db
 * @return
 */
public static List<ContentValues> queryAllLimit(SQLiteDatabase db,int LimitSta,int LimitEnd) {
	String whereClause = "md_valid = ?";
	String[] whereArgs = new String[] { "1" };
	// SQLite reads "a,b" as offset a and row count b, not an end index. For example, (20, 10)
	// gives the 21st through 30th newest rows.
	String limit=LimitSta+","+LimitEnd;
	Cursor cursor = db.query(MaterialDetail._TABLE, null, whereClause,
			whereArgs, null, null, "md_addtime DESC",limit);
	
	List<ContentValues> list = cursorToList(cursor);
	cursor.close();
	return list;
	
}

	/**
	 * 查询数据
	 * 
	 * @param db
	 * @return
	 */
	public static List<ContentValues> query(SQLiteDatabase db) {
		// Same filter as queryAll but unordered and unlimited.
		String whereClause = "md_valid = ?";
		String[] whereArgs = new String[] { "1" };

		Cursor cursor = db.query(MaterialDetail._TABLE, null, whereClause,
				whereArgs, null, null, null);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	/**
	 * 查询列表 名字 报价  单位等
	 * @param db
	 * @return
	 */
	public static List<ContentValues> querySimpleSales(SQLiteDatabase db){
		if(UserAuth.validLogin() ==false){
			return new ArrayList<ContentValues>();
		}
		
		Bundle bd=UserAuth.getLoginInfo();
		String sql="md_merchantid = ? and md_storeid = ? and md_valid = ?";
		String[] selectionArgs = new String[] { bd.getInt("merchantid")+"",bd.getInt("storeid")+"","1"};
		// With this six-column projection, each returned map holds only these keys; md_id and
		// md_valid are absent.
		String[] columns = new String[] { 
				"md_materialname",
				"md_materialcode",
				"md_materialtype",
				"md_unit",
				"md_sellprice",
				"md_discount" };
		Cursor cursor=db.query(MaterialDetail._TABLE,columns, sql,selectionArgs, null, null, "md_addtime DESC");
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	/**
	 * 按分类查询列表 名字 报价  单位等
	 * @param db
	 * @return
	 */
	public static List<ContentValues> querySimpleSales(SQLiteDatabase db,int md_materialtype){
		if(UserAuth.validLogin() ==false){
			return new ArrayList<ContentValues>();
		}
		
		Bundle bd=UserAuth.getLoginInfo();
		String sql="md_merchantid = ? AND md_storeid = ? AND md_materialtype = ? AND md_valid = ?";
		String[] selectionArgs = new String[] { bd.getInt("merchantid")+"",bd.getInt("storeid")+"",md_materialtype+"","1"};
		String[] columns = new String[] { 
				"md_materialname",
				"md_materialcode",
				"md_materialtype",
				"md_unit",
				"md_sellprice",
				"md_discount" };
		Cursor cursor=db.query(MaterialDetail._TABLE,columns, sql,selectionArgs, null, null, "md_addtime DESC");
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	/**
	 * 查询提示数量
	 * @return
	 */
	public static int queryCount(SQLiteDatabase db){
		// A logged-out caller gets 0, the same as a store with no valid rows.
		if(UserAuth.validLogin() ==false){
			return 0;
		}
		Bundle bd=UserAuth.getLoginInfo();
		String sql="md_merchantid = ? and md_storeid = ? AND md_valid = ?";
		String[] selectionArgs = new String[] { bd.getInt("merchantid")+"",bd.getInt("storeid")+"","1"};
		
		Cursor cursor=db.query(MaterialDetail._TABLE,new String[]{"count(*) as count"}, sql,selectionArgs, null, null,null);
		// the count column is read directly; getContentValues only knows md_* columns
		int count = 0;
		if(cursor.moveToFirst() && cursor.getColumnIndex("count") != -1){
			count = cursor.getInt(cursor.getColumnIndex("count"));
		}
		cursor.close();
		return count;
	}
	/**
	 * @description 利用商品码查询数量
	 * @param db
	 * @param md_materialcode
	 * @return
	 */
	public static int queryCountByMaterialcode(SQLiteDatabase db,String md_materialcode){
		if(UserAuth.validLogin() ==false){
			// Returns -1 when logged out, so callers can tell that case from a count of 0.
			return -1;
		}
		Bundle bd=UserAuth.getLoginInfo();
		String sql="md_merchantid = ? and md_storeid = ? AND md_valid = ? AND md_materialcode = ?";
		// Appending "" turns a null code into the literal string "null", which is then matched as
		// a code.
		String[] selectionArgs = new String[] { bd.getInt("merchantid")+"",bd.getInt("storeid")+"","1",md_materialcode+""};
		Cursor cursor=db.query(MaterialDetail._TABLE,new String[]{"count(*) as count"}, sql,selectionArgs, null, null,null);
		  // The finally block closes the cursor on each of the return paths below.
		  try{
		  if(cursor.getCount()>0){
	    	    	cursor.moveToNext();
	    	    	if(cursor.getColumnIndex("count")!=-1){
	    	    		return cursor.getInt(cursor.getColumnIndex("count"));
	    	    	}
	    	    	return 0;
	    	    }else{
	    	    	return 0;
	    	    }
		  }finally{
		  	cursor.close();
		  }

	}
	/**
	 * @description 根据商品码更新数据
	 * @param db
	 * @param materialcode
	 * @return
	 */
	public static Boolean updateByMaterialcode(SQLiteDatabase db,ContentValues cvs,String materialcode){
		// The where clause has no md_valid condition, so invalid rows with this code are updated
		// too. Returns true when at least one row changed.
		if(UserAuth.validLogin() ==false){
			return false;
		}
		Bundle bd=UserAuth.getLoginInfo();
		String sql="md_merchantid = ? and md_storeid = ? AND md_materialcode = ?";
		String[] whereArgs = new String[] { bd.getInt("merchantid")+"",bd.getInt("storeid")+"",materialcode+""};
		int count= db.update(MaterialDetail._TABLE,cvs,sql, whereArgs);
		if(count > 0 ){
			return true;
		}
		return false;
	}
	
	public static Boolean deleteByMaterialcode(SQLiteDatabase db,String materialcode){
		// Logs the code before the login check, so it is written even when the delete is refused.
		Log.e("cff", "code"+materialcode);
		if(UserAuth.validLogin() ==false){
			return false;
		}
		Bundle bd=UserAuth.getLoginInfo();
		String sql="md_merchantid = ? AND md_storeid = ? AND md_materialcode = ?";
		String[] whereArgs = new String[] { bd.getInt("merchantid")+"",bd.getInt("storeid")+"",materialcode+""};
		// Removes matching rows outright, whatever their md_valid value, rather than marking them
		// invalid.
		int count= db.delete(MaterialDetail._TABLE,sql, whereArgs);
		if(count > 0 ){
			return true;
		}
		return false;
	}
	
	/**
	 * @description 删除全部
	 * @param db
	 * @return
	 */
	public static Boolean delete(SQLiteDatabase db){
			Log.e("cff","删除全部delete");
			if(UserAuth.validLogin() ==false){
				return false;
			}
			int count= db.delete(MaterialDetail._TABLE,null, null);
			if(count > 0 ){
				return true;
			}
			return false;
		
	}

	

	/*
	 * 获取插入表的 COLUMN 字段
	 */
	public static ContentValues getInsertColumn() {
		// Keys match the columns that getContentValues reads, except md_id, which is left for the
		// database to assign.
		ContentValues cv = new ContentValues();
		cv.put("md_merchantid", 0);
		cv.put("md_storeid", 0);
		cv.put("md_deviceid", "");
		cv.put("md_materialtype", 0);
		cv.put("md_materialname", "");
		cv.put("md_materialcode", "");
		cv.put("md_unit", 0);
		cv.put("md_costprice", 0.0);
		cv.put("md_sellprice", 0.0);
		cv.put("md_discount",1.0);
		cv.put("md_gift", 0);
		cv.put("md_cheaptype",0 );
		cv.put("md_describe", "");
		cv.put("md_memo", "");
		cv.put("md_sales", VALUES_SALES);
		cv.put("md_keywords", 0);
		// With md_valid set to VALUES_VALID_NO, a row inserted from these defaults stays hidden
		// from every read query here until it is changed to VALUES_VALID_YES.
		cv.put("md_valid", VALUES_VALID_NO);
		// The add time is taken when this map is built, not when insert runs; the queries sort on
		// it newest first.
		cv.put("md_addtime", Function.getDateTime(0, null));
		cv.put("md_freshtime", "0000-00-00 00:00:00");
		return cv;
	}
	
	

	/*
	 * 游标转数组
	 */
	public static List<ContentValues> cursorToList(Cursor cursor) {
		List<ContentValues> data = new ArrayList<ContentValues>();
		// A null cursor yields an empty list. Otherwise the loop starts from the cursor's current
		// position, so a cursor already moved past its rows yields nothing.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ContentValues detail = MaterialDetail.getContentValues(cursor);
				// A row whose projection contains none of the md_* columns gives an empty map and
				// is dropped, so the list can be shorter than the cursor.
				if (detail.size() > 0) {
					data.add(detail);
				}
			}

			// This method closes the cursor itself, so the cursor cannot be reused after the call.
			cursor.close();
		}
		return data;
	}

	/**
	 * 游标转对象
	 * 
	 * @param cursor
	 * @return
	 */
	public static ContentValues getContentValues(Cursor cursor) {
		// Reads only the row the cursor is positioned on, so the caller must move the cursor
		// first. Each column is copied only when getColumnIndex finds it. Ids, type, unit, flags
		// and validity are read as ints, the three prices as doubles, and text and times as
		// strings.
		ContentValues cv = new ContentValues();
		if (cursor.getColumnIndex("md_id") != -1) {
			cv.put("md_id", cursor.getInt(cursor.getColumnIndex("md_id")));
		}
		if (cursor.getColumnIndex("md_merchantid") != -1) {
			cv
					.put("md_merchantid",
							cursor
									.getInt(cursor
											.getColumnIndex("md_merchantid")));
		}
		if (cursor.getColumnIndex("md_storeid") != -1) {
			cv
					.put("md_storeid", cursor.getInt(cursor
							.getColumnIndex("md_storeid")));
		}
		if (cursor.getColumnIndex("md_deviceid") != -1) {
			cv.put("md_deviceid", cursor.getString(cursor
					.getColumnIndex("md_deviceid")));
		}
		if (cursor.getColumnIndex("md_materialtype") != -1) {
			cv.put("md_materialtype", cursor.getInt(cursor
					.getColumnIndex("md_materialtype")));
		}
		if (cursor.getColumnIndex("md_materialname") != -1) {
			cv.put("md_materialname", cursor.getString(cursor
					.getColumnIndex("md_materialname")));
		}
		if (cursor.getColumnIndex("md_materialcode") != -1) {
			cv.put("md_materialcode", cursor.getString(cursor
					.getColumnIndex("md_materialcode")));
		}
		if (cursor.getColumnIndex("md_unit") != -1) {
			cv.put("md_unit", cursor.getInt(cursor.getColumnIndex("md_unit")));
		}
		if (cursor.getColumnIndex("md_costprice") != -1) {
			cv.put("md_costprice", cursor.getDouble(cursor
					.getColumnIndex("md_costprice")));
		}
		if (cursor.getColumnIndex("md_sellprice") != -1) {
			cv.put("md_sellprice", cursor.getDouble(cursor
					.getColumnIndex("md_sellprice")));
		}
		if (cursor.getColumnIndex("md_discount") != -1) {
			cv.put("md_discount", cursor.getDouble(cursor
					.getColumnIndex("md_discount")));
		}
		if (cursor.getColumnIndex("md_gift") != -1) {
			cv.put("md_gift", cursor.getInt(cursor.getColumnIndex("md_gift")));
		}
		if (cursor.getColumnIndex("md_cheaptype") != -1) {
			cv.put("md_cheaptype", cursor.getInt(cursor
					.getColumnIndex("md_cheaptype")));
		}
		if (cursor.getColumnIndex("md_describe") != -1) {
			cv.put("md_describe", cursor.getString(cursor
					.getColumnIndex("md_describe")));
		}
		if (cursor.getColumnIndex("md_memo") != -1) {
			cv.put("md_memo", cursor
					.getString(cursor.getColumnIndex("md_memo")));
		}
		if (cursor.getColumnIndex("md_sales") != -1) {
			cv.put("md_sales", cursor.getInt(cursor.getColumnIndex("md_sales")));
		}
		if (cursor.getColumnIndex("md_keywords") != -1) {
			cv
					.put("md_keywords", cursor.getInt(cursor
							.getColumnIndex("md_keywords")));
		}
		if (cursor.getColumnIndex("md_valid") != -1) {
			cv.put("md_valid", cursor.getInt(cursor.getColumnIndex("md_valid")));
		}
		if (cursor.getColumnIndex("md_addtime") != -1) {
			cv.put("md_addtime", cursor.getString(cursor
					.getColumnIndex("md_addtime")));
		}
		if (cursor.getColumnIndex("md_freshtime") != -1) {
			cv.put("md_freshtime", cursor.getString(cursor
					.getColumnIndex("md_freshtime")));
		}
		return cv;
	}
}
