/*
 * Static helpers that read and write rows of the DT_ReserveAllocation SQLite table for the
 * logged-in merchant and store. Most methods first call UserAuth.validLogin() and return false or
 * an empty list when it fails. The queries and most deletes then read merchantid and storeid from
 * UserAuth.getLoginInfo() and pass them as bound string arguments. Each query hands its Cursor to
 * cursorToList, which turns every row into a ContentValues through getContentValues, and then
 * closes the cursor. getInsertColumn supplies a default row that callers fill in before calling
 * insert.
 */
package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.solritro.food.inc.UserAuth;

import java.util.ArrayList;
import java.util.List;

public class ReserveAllocation {
	
	private static final String _TABLE = "DT_ReserveAllocation";
	// 分配类型
    public static final int VALUES_TYPE_INIT = 0;
    /**
     * ra_type codes. queryReturns writes 3 and 4 into its SQL as literals, so renumbering
     * VALUES_TYPE_RETURN or VALUES_TYPE_CHANGE does not change what those queries match.
     */
    public static final int VALUES_TYPE_ALLOCATION = 1;
    public static final int VALUES_TYPE_ADJUST = 2;
    public static final int VALUES_TYPE_RETURN = 3;
    public static final int VALUES_TYPE_CHANGE = 4;
    /**
     * ra_valid flags. Every query, and the four-argument delete, match only VALUE_VALID_YES, and
     * getInsertColumn gives new rows that value by default.
     */
    public static int VALUE_VALID_NO = 0;
    public static int VALUE_VALID_YES = 1;
	
    public static String getTableName(){
    	return _TABLE;
    }
    
	/**
	 * Returns false when no login is valid, when pValues is null or empty, or when
	 * SQLiteDatabase.insert reports failure with -1. Otherwise it returns true.
	 */
	public static Boolean insert(SQLiteDatabase pDb,ContentValues pValues){
		if(!UserAuth.validLogin()){
			return false;
		}
		if(pValues != null && pValues.size() > 0){
			long rowId = pDb.insert(_TABLE, null, pValues);
			if(rowId != -1){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}
	/**
	 * Same filter and result as query(pDb): all valid rows of the current merchant and store. If
	 * the login bundle has no merchantid, Bundle.getInt yields 0 and the filter matches merchant
	 * 0.
	 */
	public static List<ContentValues> queryAll(SQLiteDatabase pDb){
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		Bundle pBundle = UserAuth.getLoginInfo();
		
		String sql = "ra_merchantid = ? and ra_storeid = ? AND ra_valid = ?";
		String sqlArgs[] = new String[]{pBundle.getInt("merchantid")+"",pBundle.getInt("storeid")+"",VALUE_VALID_YES+""};
		// A null column list selects every column, so getContentValues finds each ra_ field it
		// looks for.
		Cursor cursor = pDb.query(_TABLE, null, sql, sqlArgs, null, null, null);
		List<ContentValues> lists = cursorToList(cursor);
		cursor.close();
		return lists;
	}
	public static List<ContentValues> query(SQLiteDatabase pDb) {
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		Bundle pBundle = UserAuth.getLoginInfo();
		
		String sql = "ra_merchantid = ? and ra_storeid = ? AND ra_valid = ?";
		String sqlArgs[] = new String[]{pBundle.getInt("merchantid")+"",pBundle.getInt("storeid")+"",VALUE_VALID_YES+""};
		Cursor cursor = pDb.query(_TABLE, null, sql, sqlArgs, null, null, null);
		List<ContentValues> lists = cursorToList(cursor);
		cursor.close();
		return lists;
	}
	
	/**
	 * Narrows query(pDb) to one product code and one ra_type. Through +"", a null pProdcode
	 * becomes the text "null" and matches only rows that hold that text.
	 */
	public static List<ContentValues> query(SQLiteDatabase pDb,String pProdcode,int type){
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		Bundle pBundle = UserAuth.getLoginInfo();
		
		String sql = "ra_merchantid = ? AND ra_storeid = ? AND ra_valid = ? AND ra_prodcode = ? AND ra_type = ?";
		String sqlArgs[] = new String[]{pBundle.getInt("merchantid")+"",pBundle.getInt("storeid")+"",VALUE_VALID_YES+"",pProdcode+"",type+""};
		Cursor cursor = pDb.query(_TABLE, null, sql, sqlArgs, null, null, null);
		List<ContentValues> lists = cursorToList(cursor);
		cursor.close();
		return lists;
	}
	
	//退货信息查询
	public static List<ContentValues> queryReturns(SQLiteDatabase pDb,String orderid) {
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		// Finds return and change records (types 3 and 4) whose ra_fromid equals the given order
		// id.
		Bundle pBundle = UserAuth.getLoginInfo();
		
		// The parentheses keep the OR inside the merchant, store and valid filter. Without them,
		// any type-4 row in the table would match.
		String sql = "ra_merchantid = ? and ra_storeid = ? AND ra_valid = ? and ra_fromid = ? and (ra_type = 3 or ra_type = 4)";
		String sqlArgs[] = new String[]{pBundle.getInt("merchantid")+"",pBundle.getInt("storeid")+"",VALUE_VALID_YES+"",orderid+""};
		Cursor cursor = pDb.query(_TABLE, null, sql, sqlArgs, null, null, null);
		List<ContentValues> lists = cursorToList(cursor);
		cursor.close();
		return lists;
	}
	
    /**
     * Same as queryReturns(pDb, orderid), but also limited to one product code.
     */
    public static List<ContentValues> queryReturns(SQLiteDatabase pDb, String orderid,String prodcode){
        if(!UserAuth.validLogin()){
            return new ArrayList<ContentValues>();
        }
        Bundle pBundle = UserAuth.getLoginInfo();
        String sql = "ra_merchantid = ? and ra_storeid = ? AND ra_valid = ? and ra_fromid = ? and ra_prodcode = ? and (ra_type = 3 or ra_type = 4)";
        String sqlArgs[] = new String[]{pBundle.getInt("merchantid")+"",pBundle.getInt("storeid")+"",VALUE_VALID_YES+"",orderid+"", prodcode+""};
        Cursor cursor = pDb.query(_TABLE, null, sql, sqlArgs, null, null, null);
        List<ContentValues> lists = cursorToList(cursor);
        cursor.close();
        return lists;
    }

    
    
    
	/**
	 * Valid rows of any ra_type whose ra_fromid equals fromid, within the current merchant and
	 * store.
	 */
	public static List<ContentValues> queryByFromid(SQLiteDatabase pDb,String fromid) {
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		Bundle pBundle = UserAuth.getLoginInfo();
		
		String sql = "ra_merchantid = ? AND ra_storeid = ? AND ra_valid = ? AND ra_fromid = ?";
		String sqlArgs[] = new String[]{pBundle.getInt("merchantid")+"",pBundle.getInt("storeid")+"",VALUE_VALID_YES+"",fromid+""};
		Cursor cursor = pDb.query(_TABLE, null, sql, sqlArgs, null, null, null);
		List<ContentValues> lists = cursorToList(cursor);
		cursor.close();
		return lists;
	}
	
	/**
	 * All valid rows of one ra_type, such as VALUES_TYPE_ADJUST, for the current merchant and
	 * store.
	 */
	public static List<ContentValues> queryByType(SQLiteDatabase pDb,int type) {
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		Bundle pBundle = UserAuth.getLoginInfo();
		String sql = "ra_merchantid = ? AND ra_storeid = ? AND ra_valid = ? AND ra_type = ?";
		String sqlArgs[] = new String[]{pBundle.getInt("merchantid")+"",pBundle.getInt("storeid")+"",VALUE_VALID_YES+"",type+""};
		Cursor cursor = pDb.query(_TABLE, null, sql, sqlArgs, null, null, null);
		List<ContentValues> lists = cursorToList(cursor);
		cursor.close();
		return lists;
	}
	
	/**
	 * The filter is chosen in priority order: pId wins, else pProdcode (adding pBuyno only when it
	 * is set), else every valid row of the store. For example, pId=null, pProdcode="A1", pBuyno=5
	 * gives "... and ra_prodcode = ? and ra_buyno = ?" with args [merchant, store, "1", "A1",
	 * "5"]. Returns true only when at least one row was deleted.
	 */
	public static Boolean delete(SQLiteDatabase pDb,Integer pId,String pProdcode,Integer pBuyno){
		if(!UserAuth.validLogin()){
			return false;
		}
		Bundle pBundle = UserAuth.getLoginInfo();
		String sql = "ra_merchantid = ? and ra_storeid = ? AND ra_valid = ?";
		String sqlArgs[] = new String[]{pBundle.getInt("merchantid")+"",pBundle.getInt("storeid")+"",VALUE_VALID_YES+""};
		if(pId!=null){
			sql += " and ra_id = ?";
			// Each branch rebuilds sqlArgs so the number of arguments matches the number of ?
			// placeholders it appended.
			sqlArgs = new String[]{pBundle.getInt("merchantid")+"",pBundle.getInt("storeid")+"",VALUE_VALID_YES+"",pId+""};
		}else if(pProdcode != null){
			sql += " and ra_prodcode = ?";
			if(pBuyno != null){
				sql += " and ra_buyno = ?";
				sqlArgs = new String[]{pBundle.getInt("merchantid")+"",pBundle.getInt("storeid")+"",VALUE_VALID_YES+"",pProdcode,pBuyno+""};
			}else{
				sqlArgs = new String[]{pBundle.getInt("merchantid")+"",pBundle.getInt("storeid")+"",VALUE_VALID_YES+"",pProdcode};
			}
		}
		int deleted = pDb.delete(_TABLE, sql, sqlArgs);
		if(deleted <= 0){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Returns an empty list when the login is invalid or the cursor is null. It does not close the
	 * cursor, so the caller must. moveToNext starts from the cursor's current position, so a fresh
	 * cursor yields every row exactly once.
	 */
	public static List<ContentValues> cursorToList(Cursor cursor){
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		List<ContentValues> lists = new ArrayList<ContentValues>();
		if(cursor != null){
			while(cursor.moveToNext()){
				lists.add(getContentValues(cursor));
			}
		}
		return lists;
	}
	/**
	 * Removes every row in the table, ignoring merchant, store and the valid flag. Returns false
	 * when the table was already empty.
	 */
	public static Boolean delete(SQLiteDatabase pDb){
		if(!UserAuth.validLogin()){
			return false;
		}
		int deleted = pDb.delete("DT_ReserveAllocation", null, null);
		if(deleted > 0){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Deletes one product code's rows for the current merchant and store, whether or not they are
	 * valid.
	 */
	public static Boolean delete(SQLiteDatabase pDb,String pProdcode){
		if(!UserAuth.validLogin()){
			return false;
		}
		Bundle pBundle = UserAuth.getLoginInfo();
		String whereClause = "ra_merchantid = ? AND ra_storeid = ? AND ra_prodcode = ?";
		String []whereArgs = new String[]{pBundle.getInt("merchantid")+"",pBundle.getInt("storeid")+"",pProdcode+""};
		int deleted = pDb.delete("DT_ReserveAllocation", whereClause, whereArgs);
		if(deleted <= 0){
			return false;
		}else{
			return true;
		}
	}
	/**
	 * Returns a row template with no ra_id. Merchant and store default to 0 rather than coming
	 * from the login, so callers must overwrite them before insert.
	 */
	public static ContentValues getInsertColumn(){
		ContentValues cv = new ContentValues();
		cv.put("ra_merchantid", 0);
		cv.put("ra_storeid",0);
		cv.put("ra_orderid","");
		cv.put("ra_fromid","");
		cv.put("ra_type",0);
		cv.put("ra_operuser","");
		cv.put("ra_prodname","");
		cv.put("ra_prodcode","");
		cv.put("ra_prodsn","");
		cv.put("ra_buyno","");
		cv.put("ra_unit",0);
		cv.put("ra_buyprice",0.00);
		cv.put("ra_reserve",0);
		cv.put("ra_inreserve",0);
		cv.put("ra_remark","");
		cv.put("ra_allocationtime","");
		cv.put("ra_valid",VALUE_VALID_YES);
		cv.put("ra_addtime","");
		cv.put("ra_freshtime","");
		return cv;
	}
	/**
	 * Copies only the ra_ columns that the cursor actually contains, so a query that selects fewer
	 * columns yields a smaller ContentValues. Integers, doubles and strings keep their column
	 * types.
	 */
	public static ContentValues getContentValues(Cursor cursor){
		ContentValues cv = new ContentValues();
		if(cursor.getColumnIndex("ra_id") != -1){
			cv.put("ra_id",cursor.getInt(cursor.getColumnIndex("ra_id")));
		}
		if(cursor.getColumnIndex("ra_merchantid") != -1){
			cv.put("ra_merchantid",cursor.getInt(cursor.getColumnIndex("ra_merchantid")));
		}
		if(cursor.getColumnIndex("ra_storeid") != -1){
			cv.put("ra_storeid",cursor.getInt(cursor.getColumnIndex("ra_storeid")));
		}
		if(cursor.getColumnIndex("ra_orderid") != -1){
			cv.put("ra_orderid",cursor.getString(cursor.getColumnIndex("ra_orderid")));
		}
		if(cursor.getColumnIndex("ra_fromid") != -1){
			cv.put("ra_fromid",cursor.getString(cursor.getColumnIndex("ra_fromid")));
		}
		if(cursor.getColumnIndex("ra_type") != -1){
			cv.put("ra_type",cursor.getInt(cursor.getColumnIndex("ra_type")));
		}
		if(cursor.getColumnIndex("ra_operuser") != -1){
			cv.put("ra_operuser",cursor.getString(cursor.getColumnIndex("ra_operuser")));
		}
		if(cursor.getColumnIndex("ra_prodname") != -1){
			cv.put("ra_prodname",cursor.getString(cursor.getColumnIndex("ra_prodname")));
		}
		if(cursor.getColumnIndex("ra_prodcode") != -1){
			cv.put("ra_prodcode",cursor.getString(cursor.getColumnIndex("ra_prodcode")));
		}
		if(cursor.getColumnIndex("ra_prodsn") != -1){
			cv.put("ra_prodsn",cursor.getString(cursor.getColumnIndex("ra_prodsn")));
		}
		if(cursor.getColumnIndex("ra_buyno") != -1){
			cv.put("ra_buyno",cursor.getString(cursor.getColumnIndex("ra_buyno")));
		}
		if(cursor.getColumnIndex("ra_unit") != -1){
			// A negative unit is stored as 0, so a stored -3 reads back as 0.
			if(cursor.getInt(cursor.getColumnIndex("ra_unit")) < 0){
				cv.put("ra_unit",0);
			}else{
				cv.put("ra_unit",cursor.getInt(cursor.getColumnIndex("ra_unit")));
			}
		}
		if(cursor.getColumnIndex("ra_buyprice") != -1){
			cv.put("ra_buyprice",cursor.getDouble(cursor.getColumnIndex("ra_buyprice")));
		}
		if(cursor.getColumnIndex("ra_reserve") != -1){
			cv.put("ra_reserve",cursor.getInt(cursor.getColumnIndex("ra_reserve")));
		}
		if(cursor.getColumnIndex("ra_inreserve") != -1){
			cv.put("ra_inreserve",cursor.getInt(cursor.getColumnIndex("ra_inreserve")));
		}
		if(cursor.getColumnIndex("ra_remark") != -1){
			cv.put("ra_remark",cursor.getString(cursor.getColumnIndex("ra_remark")));
		}
		if(cursor.getColumnIndex("ra_valid") != -1){
			cv.put("ra_valid",cursor.getInt(cursor.getColumnIndex("ra_valid")));
		}
		if(cursor.getColumnIndex("ra_allocationtime") != -1){
			cv.put("ra_allocationtime",cursor.getString(cursor.getColumnIndex("ra_allocationtime")));
		}
		if(cursor.getColumnIndex("ra_addtime") != -1){
			cv.put("ra_addtime",cursor.getString(cursor.getColumnIndex("ra_addtime")));
		}
		if(cursor.getColumnIndex("ra_freshtime") != -1){
			cv.put("ra_freshtime",cursor.getString(cursor.getColumnIndex("ra_freshtime")));
		}
		return cv;
	}
}
