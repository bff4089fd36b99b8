/*
 * Static helpers that read and write the stock-count detail table for the logged-in merchant and
 * store, with each row pairing recorded quantities against counted ones. Most methods first call
 * UserAuth.validLogin() and return an empty list or false without touching the database when it
 * fails; queryAll, query, isTableExists and the two converters skip that check. Several queries
 * pass a whole "alias where ..." fragment as the table argument and use a NOT EXISTS subquery on
 * DT_ReserveAdjust to keep only count rows with no matching adjustment record. Every query funnels
 * its cursor through cursorToList and getContentValues, then closes it.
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
import java.util.List;

/** 数据库：库存盘点详细
 * 字段说明：
 * _id 主键ID
 * operuser 操作人员
 * merchantid 商户ID
 * storeid 店铺ID
 * orderid 盘点单号
 * prodname 产品名称
 * prodcode 产品编号
 * prodsn 产品编码
 * reserve 理论库存数
 * realnum 实际库存数
 * freserve 理论库存重量
 * frealnum 实际库存重量
 * rreserve 理论库存可退数
 * rrealnum 实际库存可退数
 * inventory 是否盘点
 * valid 是否有效
 * invtime 盘点时间
 * addtime 添加时间
 * freshtime 更新时间
 * remark 备注
 * */
public class ProductInventoryDetail {

	/**
	 * Single source of the table name; every statement here goes through getTableName(), so
	 * renaming the table only needs this value changed.
	 */
	private static final String _TABLE = "DT_ProductInventoryDetail";
	
	/**
	 * Stored in id_valid; getInsertColumn defaults to YES, and queryByOrderid and both
	 * queryLastRecordByProdcode overloads return only rows holding the YES value.
	 */
	public static int VALUE_VALID_NO = 0;
	public static int VALUE_VALID_YES = 1;
	
	/**
	 * Stored in id_inventory; new rows from getInsertColumn start with the NO value.
	 */
	public static int VALUE_INVENTORY_NO = 0;
	public static int VALUE_INVENTORY_YES = 1;
	
	/**
	 * 取表名称
	 * */
	public static String getTableName()
	{
		return _TABLE;
	}
	
	/**
	 * 判断该表是否存在
	 * @param db 数据库对象
	 * @return Boolean
	 * */
	public static Boolean isTableExists(SQLiteDatabase db)
	{
		// The table name is concatenated into the SQL rather than bound, so this relies on _TABLE
		// holding a plain identifier.
		String sql = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='"+getTableName()+"'";
		Cursor cursor = db.rawQuery(sql, null);
		// count(*) always yields exactly one row, so moveToFirst succeeds and the count decides
		// the result: 1 means the table is present, 0 means it is not.
		boolean exists = cursor.moveToFirst() && cursor.getInt(0) > 0;
		cursor.close();
		return exists;
	}

	/**
	 * 新增一条记录
	 * @param db 数据库对象
	 * @param cv 数据库字段内容
	 * @return Boolean
	 * */
	public static Boolean insert(SQLiteDatabase db, ContentValues cv)
	{
		// The login check comes before the ContentValues check, so a valid cv still returns false
		// when no user is logged in.
		if(!UserAuth.validLogin())
			return false;
		
		// Null or empty cv returns false without a database call; otherwise SQLiteDatabase.insert
		// returns -1 on failure, which maps to false, and any row id maps to true.
		return cv != null && cv.size() > 0 ? (db.insert(getTableName(), null,  cv) != -1) : false;
	}
	
	/**
	* 搜寻库存盘点详细
	* @param db 数据库对象
	* @return List<ContentValues>
	* */
	//搜寻存在多余盘点
	public static List<ContentValues> AdjustAsk(SQLiteDatabase db)
	{
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		// The WHERE text sits inside the table argument because query() builds "SELECT * FROM " +
		// table; with selection null no second WHERE is added, so extra filters must go into this
		// string. A row is kept when no adjustment shares its product code and count order number
		// and at least one of the three recorded/counted pairs differs.
		String tableName_ = getTableName()+" as DP where not exists (select * from " + 
				"DT_ReserveAdjust" + " as DR " + 
				"where DP.id_prodcode=DR.ra_prodcode and DR.ra_inventoryno =DP.id_orderid) and ((id_reserve<>id_realnum)or(id_freserve<>id_frealnum)or(id_rreserve<>id_rrealnum))";
		// No merchant or store filter is applied, so rows from every merchant and store in the
		// table can be returned.
		Cursor cursor = db.query(tableName_, null, null, null, null, null, null);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	
	public static List<ContentValues> Notloss(SQLiteDatabase db)
	{
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		// The inverse of AdjustAsk, with a stricter match: the adjustment must also share the
		// product serial, and all three pairs must be equal, so only items counted with no
		// difference are returned.
		String tableName_ = getTableName()+" as DP where not exists (select * from " + 
				"DT_ReserveAdjust" + " as DR " + 
				"where DP.id_prodcode=DR.ra_prodcode and  DP.id_prodsn=DR.ra_prodsn and DR.ra_inventoryno =DP.id_orderid) and ((id_reserve=id_realnum) and (id_freserve=id_frealnum) and (id_rreserve=id_rrealnum))";
		Cursor cursor = db.query(tableName_, null, null, null, null, null, null);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	
	public static List<ContentValues> queryByExhibit(SQLiteDatabase db, String orderid)
	{
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		
		// Merchant and store ids come from the login bundle and are bound as strings, which scopes
		// the result to the current store.
		Bundle loginfo = UserAuth.getLoginInfo();
		// Only the weight pair is tested, e.g. id_freserve 2.5 against id_frealnum 2.0 gives 0.5
		// and the row is kept; equal weights drop out even when the piece counts differ.
		String whereClause = "id_merchantid = ? AND id_storeid = ? AND id_orderid = ? AND (id_freserve-id_frealnum<>0) ";
		String[] selectionArgs = new String[]{ "" + loginfo.getInt("merchantid"), "" + loginfo.getInt("storeid"), "" + orderid};
		Cursor cursor = db.query(getTableName(), null, whereClause, selectionArgs, null, null, null);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	
	//查询没有调整的记录
	public static List<ContentValues> noAdjust(SQLiteDatabase db, int limitsta,int limitend)
	{
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		String tableName_ = getTableName()+" as DP where not exists (select * from " + 
				"DT_ReserveAdjust" + " as DR " + 
				"where DP.id_prodcode=DR.ra_prodcode and  DP.id_prodsn = DR.ra_prodsn and DR.ra_inventoryno = DP.id_orderid)";
		// SQLite reads "LIMIT a,b" as offset a, count b, so limitend is a page size and not an end
		// index: 20 and 10 skip 20 rows and return at most 10.
		String limit_ = limitsta + "," + limitend;
		String orderby_ = "id_invtime desc";
		Cursor cursor;
		// Passing -1 as limitsta turns paging off and returns every unadjusted row, newest
		// id_invtime first.
		if (limitsta != -1) {
			cursor = db.query(tableName_, null, null, null, null, null, orderby_, limit_);
		}else{
			cursor = db.query(tableName_, null, null, null, null, null, orderby_);
		}
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	
	/**
	 * 查询所有记录
	 * @param db 数据库对象
	 * @return List<ContentValues>
	 * */
	public static List<ContentValues> queryAll(SQLiteDatabase db)
	{
		// Unlike the other readers this has no login check and no merchant or store filter.
		Cursor cursor = db.query(getTableName(), null, null, null, null, null, null);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	
	//搜寻理论盘点
	public static List<ContentValues> Mainno(SQLiteDatabase db, int limitsta, int limitend)
	{
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		// Selects unadjusted rows whose piece count matches the recorded stock; the adjustment
		// match uses product code and order number only, not the serial.
		String tableName_ = getTableName()+" as DP where  DP.id_realnum = DP.id_reserve and not exists (select * from " + 
				"DT_ReserveAdjust" + " as DR " + 
				"where DP.id_prodcode=DR.ra_prodcode and DR.ra_inventoryno =DP.id_orderid)";
		String orderby_ = "id_invtime desc";
		// Same offset,count paging as noAdjust, but without the -1 escape, so the LIMIT clause is
		// always sent.
		String limit_ = limitsta + "," + limitend;
		Cursor cursor = db.query(tableName_, null, null, null, null, null, orderby_, limit_);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	
	public static List<ContentValues> Sellno(SQLiteDatabase db, int limitsta, int limitend)
	{
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		// Selects unadjusted rows whose counted weight equals the recorded weight; the adjustment
		// match here also requires the product serial.
		String tableName_ = getTableName()+" as DP where  DP.id_frealnum = DP.id_freserve and not exists (select * from " + 
				"DT_ReserveAdjust" + " as DR " + 
				"where DP.id_prodcode=DR.ra_prodcode  and DP.id_prodsn=DR.ra_prodsn and DR.ra_inventoryno =DP.id_orderid)";
		String orderby_ = "id_invtime desc";
		String limit_ = limitsta + "," + limitend;
		Cursor cursor = db.query(tableName_, null, null, null, null, null, orderby_, limit_);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	
	public static List<ContentValues> Returnno(SQLiteDatabase db, int limitsta, int limitend)
	{
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		// Selects unadjusted rows whose returnable quantity matches; the adjustment match uses
		// product code and order number only.
		String tableName_ = getTableName()+" as DP where  DP.id_rreserve = DP.id_rrealnum and not exists (select * from " + 
				"DT_ReserveAdjust" + " as DR " + 
				"where DP.id_prodcode=DR.ra_prodcode and DR.ra_inventoryno =DP.id_orderid)";
		
		String orderby_ = "id_invtime desc";
		String limit_ = limitsta + "," + limitend;
		Cursor cursor = db.query(tableName_, null, null, null, null, null, orderby_, limit_);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	
	public static List<ContentValues> Nomarkno(SQLiteDatabase db, int limitsta, int limitend)
	{
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		// Compares the sums of the three counted and recorded values, not each pair: counted 3,
		// 1.5, 0 against recorded 4, 0.5, 0 gives 4.5 on both sides, so the row is selected even
		// though two pairs differ.
		String tableName_ = getTableName()+" as DP where ( DP.id_realnum + DP.id_frealnum + DP.id_rrealnum)= (DP.id_reserve+DP.id_freserve+DP.id_rreserve ) and not exists (select * from " + 
				"DT_ReserveAdjust" + " as DR " + 
				"where DP.id_prodcode=DR.ra_prodcode and DR.ra_inventoryno =DP.id_orderid)";
		String orderby_ = "id_invtime desc";
		String limit_ = limitsta + "," + limitend;
		Cursor cursor = db.query(tableName_, null, null, null, null, null, orderby_, limit_);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}	
	
	//搜寻存在多余盘点
	public static List<ContentValues> Mainhave(SQLiteDatabase db, int limitsta, int limitend)
	{
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		// Selects unadjusted rows whose counted weight differs from the recorded weight, matching
		// adjustments on product code, serial and order number.
		String tableName_ = getTableName()+" as DP where  DP.id_frealnum <> DP.id_freserve and not exists (select * from " + 
				"DT_ReserveAdjust" + " as DR " + 
				"where DP.id_prodcode=DR.ra_prodcode and DP.id_prodsn=DR.ra_prodsn and DR.ra_inventoryno =DP.id_orderid)";
		String orderby_ = "id_invtime desc";
		String limit_ = limitsta + "," + limitend;
		Cursor cursor = db.query(tableName_, null, null, null, null, null, orderby_, limit_);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	public static List<ContentValues> Sellhave(SQLiteDatabase db, int limitsta, int limitend)
	{
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		// Same weight test as Mainhave; the only difference is that the adjustment match leaves
		// out the product serial, so one adjustment on a product code hides every serial under it.
		String tableName_ = getTableName()+" as DP where  DP.id_frealnum <> DP.id_freserve and not exists (select * from " + 
				"DT_ReserveAdjust" + " as DR " + 
				"where DP.id_prodcode=DR.ra_prodcode and DR.ra_inventoryno =DP.id_orderid)";
		String orderby_ = "id_invtime desc";
		String limit_ = limitsta + "," + limitend;
		Cursor cursor = db.query(tableName_, null, null, null, null, null, orderby_, limit_);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	
	
	public static List<ContentValues> Returnhave(SQLiteDatabase db, int limitsta, int limitend)
	{
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		// Selects unadjusted rows whose returnable quantity differs, matching adjustments on
		// product code and order number.
		String tableName_ = getTableName()+" as DP where  DP.id_rreserve <> DP.id_rrealnum and not exists (select * from " + 
				"DT_ReserveAdjust" + " as DR " + 
				"where DP.id_prodcode=DR.ra_prodcode and DR.ra_inventoryno =DP.id_orderid)";
		String orderby_ = "id_invtime desc";
		String limit_ = limitsta + "," + limitend;
		Cursor cursor = db.query(tableName_, null, null, null, null, null, orderby_, limit_);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	
	/**
	 * 查询所有记录
	 * @param db 数据库对象
	 * @return List<ContentValues>
	 * */
	public static List<ContentValues> query(SQLiteDatabase db)
	{
		// Same statement as queryAll: no login check and no filter.
		Cursor cursor = db.query(getTableName(), null, null, null, null, null, null);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}

	/**
	 * 根据盘点单号查询记录
	 * @param db 数据库对象
	 * @param orderid 盘点单号
	 * @return List<ContentValues>
	 * */
	public static List<ContentValues> queryByOrderid(SQLiteDatabase db, String orderid)
	{
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		
		Bundle loginfo = UserAuth.getLoginInfo();
		String whereClause = "id_merchantid = ? AND id_storeid = ? AND id_valid = ? AND id_orderid = ?";
		// orderid is turned into a string by concatenation, so a null orderid is bound as the text
		// "null" and matches no real order.
		String[] selectionArgs = new String[]{ loginfo.getInt("merchantid") + "", loginfo.getInt("storeid") + "", VALUE_VALID_YES + "", orderid + ""};
		Cursor cursor = db.query(getTableName(), null, whereClause, selectionArgs, null, null, null);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	
	/**
	 * 根据货号及产品编码查询记录，按盘点时间倒序
	 * @param db 数据库对象
	 * @param prodcode 货号
	 * @param prodsn 产品编码
	 * @return List<ContentValues>
	 * */
	public static List<ContentValues> queryLastRecordByProdcode(SQLiteDatabase db, String prodcode,String prodsn)
	{
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		
		Bundle loginfo = UserAuth.getLoginInfo();
		String whereClause = "id_merchantid = ? AND id_storeid = ? AND id_valid = ? AND id_prodcode = ? AND id_prodsn= ?";
		String[] selectionArgs = new String[]{ loginfo.getInt("merchantid") + "", loginfo.getInt("storeid") + "", VALUE_VALID_YES + "", prodcode + "",prodsn};
		// Sorted newest first on id_invtime, so index 0 of the result is the latest valid count
		// for this code and serial; an empty list means none exists.
		Cursor cursor = db.query(getTableName(), null, whereClause, selectionArgs, null, null, "id_invtime DESC");
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	
	/**
	 * 根据货号查询所有记录
	 * @param db 数据库对象
	 * @param prodcode 货号
	 * @return List<ContentValues>
	 * */
	public static List<ContentValues> queryLastRecordByProdcode(SQLiteDatabase db, String prodcode)
	{  
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		
		Bundle loginfo = UserAuth.getLoginInfo();
		String whereClause = "id_merchantid = ? AND id_storeid = ? AND id_valid = ? AND id_prodcode = ? ";
		String[] selectionArgs = new String[]{ loginfo.getInt("merchantid") + "", loginfo.getInt("storeid") + "", VALUE_VALID_YES + "", prodcode + ""};
		Cursor cursor = db.query(getTableName(), null, whereClause, selectionArgs, null, null, "id_invtime DESC");
		List<ContentValues> list = cursorToList(cursor);
		// Writes the whole result to the log at error level on every call.
		Log.e("listlistlist",list.toString());
		cursor.close();
		return list;
	}

	/**
	 * 删除所有记录
	 * @param db 数据库对象
	 * @return Boolean
	 * */
	public static Boolean delete(SQLiteDatabase db)
	{
		if(!UserAuth.validLogin())
			return false;
		// Deletes every row, across all merchants and stores; an already empty table also returns
		// false, since true needs at least one deleted row.
		int affectedRows = db.delete(getTableName(), null, null);
		return affectedRows > 0 ? true : false;
	}
	
	/**
	 * 根据盘点单号删除记录
	 * @param db 数据库对象
	 * @param orderid 盘点单号
	 * @return Boolean
	 * */
	public static Boolean deleteByOrderid(SQLiteDatabase db, String orderid)
	{
		if(!UserAuth.validLogin())
			return false;
		
		// Scoped to the current merchant and store, so count orders belonging to other stores are
		// left untouched, unlike delete().
		Bundle loginfo = UserAuth.getLoginInfo();
		String whereClause = "id_merchantid = ? AND id_storeid = ? AND id_orderid = ?";
		String[] whereArgs = new String[]{ "" + loginfo.getInt("merchantid") , "" + loginfo.getInt("storeid"), "" + orderid};
		int affectedRows = db.delete(getTableName(), whereClause, whereArgs);
		return affectedRows > 0 ? true : false;
	}

	/**
	 * 返回字段默认值
	 * @return  ContentValues
	 * */
	public static ContentValues getInsertColumn()
	{
		// Starting template for insert(): callers overwrite the fields they know, and any left
		// alone keep these defaults, with the row valid and not yet counted.
		ContentValues cv = new ContentValues();
		cv.put("id_operuser", "");
		cv.put("id_merchantid", 0);
		cv.put("id_storeid", 0);
		cv.put("id_orderid", "");
		cv.put("id_prodname", "");
		cv.put("id_prodcode", "");
		cv.put("id_prodsn", "");
		cv.put("id_reserve", 0);
		cv.put("id_realnum", 0);
		cv.put("id_freserve", 0.0);
		cv.put("id_frealnum", 0.0);
		cv.put("id_rreserve", 0);
		cv.put("id_rrealnum", 0);
		cv.put("id_inventory",VALUE_INVENTORY_NO);
		cv.put("id_valid", VALUE_VALID_YES);
		cv.put("id_invtime", "");
		// The add time is taken when this method runs, not when insert() runs, so a template built
		// early carries that earlier time.
		cv.put("id_addtime", Function.getDateTime(0, null));
		cv.put("id_freshtime", "0000-00-00 00:00:00");
		cv.put("id_remark", "");
		return cv;
	}
	
	/**
	 * 转换Cursor至List<ContentValues>
	 * @param cursor Cursor
	 * @return List<ContentValues>
	 * */
	public static List<ContentValues> cursorToList(Cursor cursor)
	{
		List<ContentValues> list = new ArrayList<ContentValues>();
		if(cursor != null)
		{
			// moveToNext walks on from the cursor's current position, so a fresh cursor yields
			// every row, while one already moved past its start loses the earlier rows; the caller
			// still owns the cursor and must close it.
			while (cursor.moveToNext())
			{
				list.add(getContentValues(cursor));
			}
		}
		return list;
	}

	/**
	 * 转换Cursor至ContentValues
	 * @param cursor Cursor
	 * @return ContentValues
	 * */
	public static ContentValues  getContentValues(Cursor cursor)
	{
		ContentValues cv = new ContentValues();
		// Each column is copied only if the result set contains it, so a narrower projection
		// yields ContentValues with fewer keys instead of an exception.
		if(cursor.getColumnIndex("id_id") != -1)
			cv.put("id_id", cursor.getInt(cursor.getColumnIndex("id_id")));
		if(cursor.getColumnIndex("id_operuser") != -1)
			cv.put("id_operuser", cursor.getString(cursor.getColumnIndex("id_operuser")));
		if(cursor.getColumnIndex("id_merchantid") != -1)
			cv.put("id_merchantid", cursor.getInt(cursor.getColumnIndex("id_merchantid")));
		if(cursor.getColumnIndex("id_storeid") != -1)
			cv.put("id_storeid", cursor.getInt(cursor.getColumnIndex("id_storeid")));
		if(cursor.getColumnIndex("id_orderid") != -1)
			cv.put("id_orderid", cursor.getString(cursor.getColumnIndex("id_orderid")));
		if(cursor.getColumnIndex("id_prodname") != -1)			
			cv.put("id_prodname", cursor.getString(cursor.getColumnIndex("id_prodname")));		
		if(cursor.getColumnIndex("id_prodcode") != -1)
			cv.put("id_prodcode", cursor.getString(cursor.getColumnIndex("id_prodcode")));
		if(cursor.getColumnIndex("id_prodsn") != -1)
			cv.put("id_prodsn", cursor.getString(cursor.getColumnIndex("id_prodsn")));				
		// The quantity columns are read back as doubles even though getInsertColumn writes some of
		// them as ints, so a stored 5 comes back as 5.0 and callers must read them as doubles.
		if(cursor.getColumnIndex("id_reserve") != -1)		
			cv.put("id_reserve", cursor.getDouble(cursor.getColumnIndex("id_reserve")));			
		if(cursor.getColumnIndex("id_realnum") != -1)		
			cv.put("id_realnum", cursor.getDouble(cursor.getColumnIndex("id_realnum")));		
		if(cursor.getColumnIndex("id_freserve") != -1)		
			cv.put("id_freserve", cursor.getDouble(cursor.getColumnIndex("id_freserve")));		
		if(cursor.getColumnIndex("id_frealnum") != -1)			
			cv.put("id_frealnum", cursor.getDouble(cursor.getColumnIndex("id_frealnum")));			
		if(cursor.getColumnIndex("id_rreserve") != -1)			
			cv.put("id_rreserve", cursor.getDouble(cursor.getColumnIndex("id_rreserve")));		
		if(cursor.getColumnIndex("id_rrealnum") != -1)			
			cv.put("id_rrealnum", cursor.getDouble(cursor.getColumnIndex("id_rrealnum")));		
		if(cursor.getColumnIndex("id_inventory") != -1)			
			cv.put("id_inventory", cursor.getInt(cursor.getColumnIndex("id_inventory")));				
		if(cursor.getColumnIndex("id_valid") != -1)
			cv.put("id_valid", cursor.getInt(cursor.getColumnIndex("id_valid")));
		if(cursor.getColumnIndex("id_invtime") != -1)
			cv.put("id_invtime", cursor.getString(cursor.getColumnIndex("id_invtime")));
		if(cursor.getColumnIndex("id_addtime") != -1)
			cv.put("id_addtime", cursor.getString(cursor.getColumnIndex("id_addtime")));
		if(cursor.getColumnIndex("id_freshtime") != -1)
			cv.put("id_freshtime", cursor.getString(cursor.getColumnIndex("id_freshtime")));
		if(cursor.getColumnIndex("id_remark") != -1)
			cv.put("id_remark", cursor.getString(cursor.getColumnIndex("id_remark")));				
		return cv;
	}
}
