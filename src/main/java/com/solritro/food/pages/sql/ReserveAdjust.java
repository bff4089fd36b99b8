/*
 * Static helpers over the stock adjustment SQLite table, with each record keyed by merchant,
 * store, product code and serial, and by inventory, order and purchase numbers. Every public
 * method except getTableName, getInsertColumn and getContentValues first checks
 * UserAuth.validLogin(). The queries and the first two deletes also limit rows to the logged-in
 * merchant and store from UserAuth.getLoginInfo(). Queries pass their Cursor to cursorToList,
 * which checks login again and turns each row into a ContentValues through getContentValues. After
 * that the caller closes the cursor. The query overloads differ only in their filters, grouping,
 * ordering and paging.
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
 * 库存调整
 */
public class ReserveAdjust {
	
	/**
	 * Every statement in the class uses this table name.
	 */
	final static private String _TABLE = "DT_ReserveAdjust";
	
	/**
	 * These are the ra_valid values. Every query and the id, code and purchase number delete only
	 * match rows equal to VALUE_VALID_YES, and getInsertColumn starts new rows as valid.
	 */
	public static int VALUE_VALID_YES = 1;
	public static int VALUE_VALID_NO = 0;
	
	/**
	 * These are flag values for ra_issale. getInsertColumn writes the literal 0 for this column.
	 */
	public static final int VALUES_ISSALE_YES = 1;
	public static final int VALUES_ISSALE_NO = 0;
	
	public static String getTableName(){
		return _TABLE;
	}
	
	/**
	 * 添加库存调整 
	 * @param db
	 * @param insert
	 * @return boolean
	 */
	public static Boolean insert(SQLiteDatabase db, ContentValues insert){
		
		// 权限验证
		if(UserAuth.validLogin() == false) return false;
		
		// A null or empty value set returns false before insert is called.
		if(insert == null || insert.size() <= 0) return false;

		// 插入数据行
		long row = db.insert(_TABLE, null, insert);

		// db.insert returns the new row id, or -1 when the insert fails, so -1 maps to false.
		if(row != -1) return true;
		else return false;
	}
	
	
	/**
	 * 查询所有库存调整数据
	 * @param db
	 * @return List<ContentValues>
	 */
	public static List<ContentValues> queryAll(SQLiteDatabase db){
		
		// 权限验证
		if(UserAuth.validLogin() == false) return new ArrayList<ContentValues>();
				
		// 获取用户信息
		Bundle loginInfo = UserAuth.getLoginInfo();
			
		String tableName = _TABLE;
		// These filters are the same as in query(SQLiteDatabase). Both return every valid row of
		// the current store in no set order.
		String whereClause = "ra_merchantid = ? and ra_storeid = ? AND ra_valid = ?";
		String[] whereArgs = { loginInfo.getInt("merchantid")+"",loginInfo.getInt("storeid")+"", VALUE_VALID_YES +""};
		String orderBy = null;

		Cursor cursor = db.query(tableName, null, whereClause, 
				whereArgs, null, null, orderBy);
		
		List<ContentValues> list = cursorToList(cursor);
		
		cursor.close();
		
		return list;
	}
	
	/**
	 * 查询所有库存调整数据
	 * @param db
	 * @return List<ContentValues>
	 */
	public static List<ContentValues> query(SQLiteDatabase db){
		
		// 权限验证
		if(UserAuth.validLogin() == false) return new ArrayList<ContentValues>();
				
		// 获取用户信息
		Bundle loginInfo = UserAuth.getLoginInfo();
			
		// This matches queryAll exactly, with the same three placeholders, the same arguments and
		// no ORDER BY.
		String tableName = _TABLE;
		String whereClause = "ra_merchantid = ? and ra_storeid = ? AND ra_valid = ?";
		String[] whereArgs = { loginInfo.getInt("merchantid")+"",loginInfo.getInt("storeid")+"", VALUE_VALID_YES +""};
		String orderBy = null;

		Cursor cursor = db.query(tableName, null, whereClause, 
				whereArgs, null, null, orderBy);
		
		List<ContentValues> list = cursorToList(cursor);
		
		cursor.close();
		
		return list;
	}
	
	/**
	 * 按调整类型分页查询库存调整数据
	 * @param db
	 * @param reserve
	 * @param StaLimit
	 * @param EndLimit
	 * @return List<ContentValues>
	 */
	public static List<ContentValues> query(SQLiteDatabase db,int reserve,int StaLimit,int EndLimit){
		
		// 权限验证
		if(UserAuth.validLogin() == false) return new ArrayList<ContentValues>();
				
		// 获取用户信息
		Bundle loginInfo = UserAuth.getLoginInfo();
			
		String tableName = _TABLE;
		String whereClause = "ra_merchantid = ? AND ra_storeid = ? AND ra_valid = ? AND ra_reserve = ? ";
		String[] whereArgs = { loginInfo.getInt("merchantid")+"",loginInfo.getInt("storeid")+"", VALUE_VALID_YES +"",reserve+""};
		// The text follows SQLite's "offset,count" LIMIT form, so EndLimit is a row count, not an
		// end index. For example, StaLimit 20 and EndLimit 10 give "20,10", which returns rows 21
		// to 30.
		String limit = StaLimit + "" + "," + EndLimit + "";
		// The newest additions come first. The order is fixed so that pages taken with the limit
		// above do not overlap.
		String orderBy = "ra_addtime DESC";

		Cursor cursor = db.query(tableName, null, whereClause, 
				whereArgs, null, null, orderBy,limit);
		
		List<ContentValues> list = cursorToList(cursor);
		
		cursor.close();
		
		return list;
	}
	
	/**
	 * 查询库存调整数据
	 * @param db
	 * @param prodcode
	 * @param reserve
	 * @return List<ContentValues>
	 */
	public static List<ContentValues> query(SQLiteDatabase db,String prodcode,int reserve){
		
		// 权限验证
		if(UserAuth.validLogin() == false) return new ArrayList<ContentValues>();
				
		// 获取用户信息
		Bundle loginInfo = UserAuth.getLoginInfo();
			
		String tableName = _TABLE;
		// Both the product code and the adjustment type must match exactly. A null prodcode would
		// leave its placeholder without a usable argument.
		String whereClause = "ra_merchantid = ? AND ra_storeid = ?   AND ra_valid = ? AND ra_prodcode = ? AND ra_reserve = ?";
		String[] whereArgs = { loginInfo.getInt("merchantid")+"",loginInfo.getInt("storeid")+"", VALUE_VALID_YES +"", prodcode, reserve + ""};
		String orderBy = null;

		Cursor cursor = db.query(tableName, null, whereClause, 
				whereArgs, null, null, orderBy);
		
		List<ContentValues> list = cursorToList(cursor);
		
		cursor.close();
		
		return list;
	}
	
	
	/**
	 * 查询库存调整数据（按ra_prodsn分组）
	 * @param db
	 * @param inventoryno
	 * @param prodcode
	 * @param reserve
	 * @param prodsn
	 * @return List<ContentValues>
	 */
	public static List<ContentValues> query(SQLiteDatabase db,String inventoryno,String prodcode,int reserve, String prodsn){
		
		// 权限验证
		if(UserAuth.validLogin() == false) return new ArrayList<ContentValues>();
				
		// 获取用户信息
		Bundle loginInfo = UserAuth.getLoginInfo();
			
		String tableName = _TABLE;
		String whereClause = "ra_merchantid = ? AND ra_storeid = ? AND ra_valid = ? AND ra_inventoryno = ? " +
				"AND ra_prodcode = ? AND ra_prodsn = ? AND ra_reserve = ?";
		String[] whereArgs = { loginInfo.getInt("merchantid")+"",loginInfo.getInt("storeid")+"", VALUE_VALID_YES +"", inventoryno, prodcode,prodsn, reserve + ""};
		// The where clause already fixes ra_prodsn, so grouping on it folds all matching rows into
		// at most one result row.
		String groupby = "ra_prodsn";
		String orderBy = null;

		Cursor cursor = db.query(tableName, null, whereClause, 
				whereArgs, groupby, null, orderBy);
		
		List<ContentValues> list = cursorToList(cursor);
		
		cursor.close();
		
		return list;
	}
	
	/**
	 * 获取某订单数据
	 * @param db
	 * @param orderid
	 * @return List<ContentValues>
	 */
	public static List<ContentValues> queryByOrderid(SQLiteDatabase db,String orderid){
		
		// 权限验证
		if(UserAuth.validLogin() == false) return new ArrayList<ContentValues>();
				
		// 获取用户信息
		Bundle loginInfo = UserAuth.getLoginInfo();
			
		String tableName = _TABLE;
		String whereClause = "ra_merchantid = ? AND ra_storeid = ? AND ra_valid = ? AND ra_orderid = ? ";
		// orderid + "" turns a null order id into the text "null", so such a call matches only
		// rows that hold that exact text.
		String[] whereArgs = { loginInfo.getInt("merchantid")+"",loginInfo.getInt("storeid")+"", VALUE_VALID_YES +"",orderid+""};
		String orderBy = null;

		Cursor cursor = db.query(tableName, null, whereClause, 
				whereArgs, null, null, orderBy);
		
		List<ContentValues> list = cursorToList(cursor);
		
		cursor.close();
		
		return list;
	}
	
	/**
	 * 根据记录编号、产品编号、ra_buyno删除调整信息
	 * @param db
	 * @param pId
	 * @param pProdcode
	 * @param pBuyno
	 * @return boolean
	 */
	public static Boolean delete(SQLiteDatabase db, Integer pId, String pProdcode, Integer pBuyno){
		
		// 权限验证
		if(UserAuth.validLogin() == false) return false;
				
		// 获取用户信息
		Bundle loginInfo = UserAuth.getLoginInfo();
		
		String tableName = _TABLE;
		String whereClause = "ra_merchantid = ? and ra_storeid = ? AND ra_valid = ?";
		String[] whereArgs = { loginInfo.getInt("merchantid")+"",loginInfo.getInt("storeid")+"", VALUE_VALID_YES +""};
		
		// The filters are tried in order: pId wins, then pProdcode with an optional pBuyno. When
		// both pId and pProdcode are null, the base filter alone applies.
		if(pId != null){
			whereClause += " and ra_id = ?";
			// whereArgs is rebuilt whenever a clause is added so that the number of arguments
			// matches the number of placeholders.
			whereArgs = new String[]{ loginInfo.getInt("merchantid")+"",loginInfo.getInt("storeid")+"", VALUE_VALID_YES +"", pId +""};
		}
		else if(pProdcode != null){
			whereClause += " and ra_prodcode = ?";
			
			if(pBuyno != null){
				whereClause += " and ra_buyno = ?";
				// The ra_buyno argument is pBuyno written as decimal text, for example 5 becomes
				// "5".
				whereArgs = new String[]{ loginInfo.getInt("merchantid")+"",loginInfo.getInt("storeid")+"", VALUE_VALID_YES +"", pProdcode, pBuyno +""};
			}
			else{
				whereArgs = new String[]{ loginInfo.getInt("merchantid")+"",loginInfo.getInt("storeid")+"", VALUE_VALID_YES +"", pProdcode};
			}
		}
		
		// When both pId and pProdcode are null, this deletes every valid adjustment row of the
		// current store.
		int result = db.delete(tableName, whereClause, whereArgs);
		
		if(result <= 0){
			return false;
		}else{
			return true;
		}
	}
	
	
	/**
	 * 解析cursor返回列表
	 * @param cursor
	 * @return List<ContentValues>
	 */
	public static List<ContentValues> cursorToList(Cursor cursor){
		// cursorToList gives an empty list when the user is not logged in, even if the cursor has
		// rows. Callers still close the cursor themselves.
		if (UserAuth.validLogin() == false) return new ArrayList<ContentValues>();
		List<ContentValues> data = new ArrayList<ContentValues>();

		if (cursor != null) {
			// moveToNext starts from before the first row, so every row of a fresh cursor is read.
			while (cursor.moveToNext()) {
				data.add(getContentValues(cursor));
			}
		}

		return data;
	}
	

	
	/**
	 * 删除当前调整商品数据
	 * @param db
	 * @param prodcode
	 * @return boolean
	 */
	public static Boolean delete(SQLiteDatabase db,String prodcode){

		// 权限验证
		if(UserAuth.validLogin() == false) return false;
				
		// 获取用户信息
		Bundle loginInfo = UserAuth.getLoginInfo();
		
		String tableName = _TABLE;
		// Unlike the three-key delete there is no ra_valid filter, so both valid and invalid rows
		// for the product are removed. A null prodcode becomes the text "null".
		String whereClause = "ra_merchantid = ? AND ra_storeid = ? AND ra_prodcode = ?";
		String[] whereArgs = { loginInfo.getInt("merchantid")+"",loginInfo.getInt("storeid")+"",prodcode+"" };
		
		
		int result = db.delete(tableName, whereClause, whereArgs);
		
		if(result <= 0){
			return false;
		}else{
			return true;
		}
	}
	
	 /**
     * 
     * 清空表格
     * 
     * @param db
     * @return boolean
     */
    public static Boolean delete(SQLiteDatabase db) {
    	// 权限验证
		if(UserAuth.validLogin() == false) return false;
		
		// 执行删除动作
		int result = db.delete(_TABLE, null, null);
        // The null where clause clears the whole table across all merchants and stores. The result
        // is false when the table was already empty.
        if (result > 0) {
            return true;
        } else {
            return false;
        }
    }
	
	/**
	 * 获取插入列数据
	 * @return ContentValues
	 */
	public static ContentValues getInsertColumn(){
		
		// This is the default row. Ids and numbers start at 0, text columns start empty, and
		// ra_valid starts at VALUE_VALID_YES so the queries can see the row once it is inserted.
		ContentValues cv = new ContentValues();
		
		cv.put("ra_merchantid", 0);
		cv.put("ra_storeid", 0);
		cv.put("ra_orderid", "");
		cv.put("ra_operuser", "");
		cv.put("ra_prodname", "");
		cv.put("ra_prodcode", "");
		cv.put("ra_prodsn", "");
		// ra_buyno defaults to text, while the delete above matches it against pBuyno written as
		// decimal text.
		cv.put("ra_buyno", "");
		cv.put("ra_unit", 0);
		cv.put("ra_inventoryno", "");
		cv.put("ra_reserve", 0);
		cv.put("ra_issale", 0);
		// ra_adjustaccount and ra_realamount default to doubles, matching the getDouble reads in
		// getContentValues.
		cv.put("ra_adjustaccount", 0.0);
		cv.put("ra_reserveamount", 0);
		cv.put("ra_realamount", 0.0);
		cv.put("ra_remark", "");
		cv.put("ra_valid", VALUE_VALID_YES);
		cv.put("ra_adjustime", "");
		cv.put("ra_addtime", "");
		cv.put("ra_freshtime", "");
		
		return cv;
	}
	
	/**
	 * 取出cursor对应的contentValues
	 * @param cursor
	 * @return ContentValues
	 */
	public static ContentValues getContentValues(Cursor cursor) {

		// Each column is copied only if the cursor has it, so grouped or narrow queries give only
		// the columns they return.
		ContentValues cv = new ContentValues();

		if (cursor.getColumnIndex("ra_id") != -1)
			cv.put("ra_id",
					cursor.getInt(cursor.getColumnIndex("ra_id")));
		
		if (cursor.getColumnIndex("ra_merchantid") != -1)
			cv.put("ra_merchantid",
			        cursor.getInt(cursor.getColumnIndex("ra_merchantid")));

		if (cursor.getColumnIndex("ra_storeid") != -1)
			cv.put("ra_storeid",
					cursor.getInt(cursor.getColumnIndex("ra_storeid")));
		
		if (cursor.getColumnIndex("ra_orderid") != -1)
			cv.put("ra_orderid",
					cursor.getString(cursor.getColumnIndex("ra_orderid")));
		
		if (cursor.getColumnIndex("ra_operuser") != -1)
			cv.put("ra_operuser",
					cursor.getString(cursor.getColumnIndex("ra_operuser")));
		
		if (cursor.getColumnIndex("ra_prodname") != -1)
			cv.put("ra_prodname",
					cursor.getString(cursor.getColumnIndex("ra_prodname")));
		
		if (cursor.getColumnIndex("ra_prodcode") != -1)
			cv.put("ra_prodcode",
					cursor.getString(cursor.getColumnIndex("ra_prodcode")));
		
		if (cursor.getColumnIndex("ra_prodsn") != -1)
			cv.put("ra_prodsn",
					cursor.getString(cursor.getColumnIndex("ra_prodsn")));
		
		if (cursor.getColumnIndex("ra_buyno") != -1)
			cv.put("ra_buyno",
					cursor.getString(cursor.getColumnIndex("ra_buyno")));
		
		if (cursor.getColumnIndex("ra_unit") != -1)
		{
			// A negative ra_unit is stored as 0. For example, a cursor value of -3 becomes 0, and
			// a value of 2 is kept as 2.
			if(cursor.getInt(cursor.getColumnIndex("ra_unit"))<0)
				cv.put("ra_unit", 0);
			else
				cv.put("ra_unit",
						cursor.getInt(cursor.getColumnIndex("ra_unit")));
		}
		
		if (cursor.getColumnIndex("ra_inventoryno") != -1)
			cv.put("ra_inventoryno",
					cursor.getString(cursor.getColumnIndex("ra_inventoryno")));
		
		if (cursor.getColumnIndex("ra_reserve") != -1)
			cv.put("ra_reserve",
					cursor.getInt(cursor.getColumnIndex("ra_reserve")));
		
		if (cursor.getColumnIndex("ra_issale") != -1)
			cv.put("ra_issale",
					cursor.getInt(cursor.getColumnIndex("ra_issale")));
		
		if (cursor.getColumnIndex("ra_adjustaccount") != -1)
			cv.put("ra_adjustaccount",
					cursor.getDouble(cursor.getColumnIndex("ra_adjustaccount")));
		
		// ra_reserveamount is read as a double, although getInsertColumn writes its default as the
		// int 0.
		if (cursor.getColumnIndex("ra_reserveamount") != -1)
			cv.put("ra_reserveamount",
					cursor.getDouble(cursor.getColumnIndex("ra_reserveamount")));
		
		if (cursor.getColumnIndex("ra_realamount") != -1)
			cv.put("ra_realamount",
					cursor.getDouble(cursor.getColumnIndex("ra_realamount")));

		if (cursor.getColumnIndex("ra_remark") != -1)
			cv.put("ra_remark",
					cursor.getString(cursor.getColumnIndex("ra_remark")));
		
		if (cursor.getColumnIndex("ra_valid") != -1)
			cv.put("ra_valid",
					cursor.getInt(cursor.getColumnIndex("ra_valid")));
		
		if (cursor.getColumnIndex("ra_adjustime") != -1)
			cv.put("ra_adjustime",
					cursor.getString(cursor.getColumnIndex("ra_adjustime")));
		
		if (cursor.getColumnIndex("ra_addtime") != -1)
			cv.put("ra_addtime",
					cursor.getString(cursor.getColumnIndex("ra_addtime")));
		
		if (cursor.getColumnIndex("ra_freshtime") != -1)
			cv.put("ra_freshtime",
					cursor.getString(cursor.getColumnIndex("ra_freshtime")));
		
		// This ContentValues is a fresh object built for the current row only, so the cursor can
		// move on or be closed after the call.
		return cv;
	}
	
}
