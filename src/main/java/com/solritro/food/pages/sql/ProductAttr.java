/*
 * Static helpers that read and write the DT_ProductAttr SQLite table of product attribute rows.
 * The two query methods, queryGroupByProdcode, queryCountByProdcodeAndProdsn, the three update
 * methods and the two deleteByProdcodeAndProdsn methods first check UserAuth.validLogin(). They
 * then limit their WHERE clause to the merchantid and storeid from UserAuth.getLoginInfo().
 * isTableExists and queryAll have no login check, and insert and delete check login but add no
 * store filter. Query results go through cursorToList, which copies each row into a ContentValues
 * via getContentValues, and the cursor is then closed.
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
 * 产品规格的SQL操作
 */
public class ProductAttr {
	
	/**
	 * Used by every statement here and compared against sqlite_master in isTableExists.
	 */
	private static final String _TABLE = "DT_ProductAttr";
	
	/**
	 * Values stored in pa_valid; query(db, valid), queryGroupByProdcode and update filter on them.
	 */
	public static int VALUE_VALID_NO = 0;
	
	public static int VALUE_VALID_YES = 1;
	
	/**
	 * Values stored in pa_is_barcode; getInsertColumn defaults new rows to VALUE_IS_BARCODE_YES.
	 */
	public static int VALUE_IS_BARCODE_NO = 0;
	
	public static int VALUE_IS_BARCODE_YES = 1;
	
	/**
	 * 获取产品规格的表名
	 * 
	 * @return
	 */
	public static String getTableName(){
		return _TABLE;
	}
	
	/**
	 * 检查表是否存在
	 * 
	 * @param db
	 * @return
	 */
	public static Boolean isTableExists( SQLiteDatabase db ){
		// sqlite_master holds one row per schema object, so the count is 1 when the table exists
		// and 0 when it does not.
		String sql = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='" + getTableName() + "'";
		
		Cursor cursor = db.rawQuery(sql, null);
		//count(*)总会返回一行，需读取其值
		boolean exists = cursor.moveToFirst() && cursor.getInt(0) > 0;
		cursor.close();
		//若存在于数据库则返回
		if(exists){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 添加数据
	 * 
	 * @param db
	 * @param contentValues
	 * @return 是否插入成功
	 */
	public static Boolean insert(SQLiteDatabase db, ContentValues contentValues) {
		// The login is checked, but pa_merchantid and pa_storeid are not filled in here, so the
		// caller must set them in contentValues. Otherwise the store-scoped queries will not find
		// the row.
		if( !UserAuth.validLogin() ){
			return false;
		}
		
		//防止出现null数据
		if(contentValues != null && contentValues.size() > 0){
			// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, so true
			// means one row was added.
			return db.insert(_TABLE, null, contentValues) != -1;
		}
		
		return false;
	}
	
	/**
	 * 获取所有数据
	 * 
	 * @param db
	 * @return
	 */
	public static List<ContentValues> queryAll( SQLiteDatabase db ){
		//获取表里的所有数据
		Cursor cursor = db.query(_TABLE, null, null, null, null, null, null);
		//转成List
		List<ContentValues> data = cursorToList(cursor);
		
		cursor.close();
		
		return data;
	}
	
	/**
	 * 获取当前服务店申请的所有产品规格
	 * 
	 * @param db
	 * @return
	 */
	public static List<ContentValues> query( SQLiteDatabase db ){
		// An empty list is returned when not logged in, so callers cannot tell that case apart
		// from a store with no rows.
		List<ContentValues> data = new ArrayList<ContentValues>();
		
		if( !UserAuth.validLogin() ){
			return data;
		}
		
		//登陆信息
		Bundle loginInfo = UserAuth.getLoginInfo();
		//where条件
		String select = "pa_merchantid = ? AND pa_storeid = ?";
		// Selection args must be strings, so the ids are appended to an empty string; merchantid
		// 12 becomes "12".
		String[] args = {loginInfo.getInt("merchantid") + "", loginInfo.getInt("storeid") + ""};
		Cursor cursor = db.query(_TABLE, null, select, args, null, null, null);
		
		//转换成List数据
		data = cursorToList(cursor);
		
		cursor.close();
		
		return data;
	}
	
	/**
	 * 获取当前服务店申请的所有产品规格
	 * 
	 * @param db
	 * @param valid 是否有效，0-无效，1-有效
	 * @return
	 */
	public static List<ContentValues> query( SQLiteDatabase db , int valid){
		List<ContentValues> data = new ArrayList<ContentValues>();
		
		if( !UserAuth.validLogin() ){
			return data;
		}
		
		//登陆信息
		Bundle loginInfo = UserAuth.getLoginInfo();
		//where条件
		String select = "pa_merchantid = ? AND pa_storeid = ? AND pa_valid = ?";
		String[] args = {loginInfo.getInt("merchantid") + "", loginInfo.getInt("storeid") + "", valid + ""};
		// Only these five columns are selected, so the returned maps have no pa_id, pa_prodsn,
		// pa_attrpos or pa_valid entries. getContentValues skips absent columns.
		String[] columns = {
				"pa_prodname",
				"pa_prodcode", 
				"pa_attrkey",
				"pa_attrvalue", 
				"pa_is_barcode"
			};
		Cursor cursor = db.query(_TABLE, columns, select, args, null, null, null);
		
		//转换成List数据
		data = cursorToList(cursor);
		
		cursor.close();
		
		return data;
	}
	
	/**
	 * 按商品编码分组查询，查询当前服务店申请有效的产品规格
	 * 
	 * @param db
	 * @return
	 */
	public static List<ContentValues> queryGroupByProdcode( SQLiteDatabase db ){
		List<ContentValues> data = new ArrayList<ContentValues>();
		
		if( !UserAuth.validLogin() ){
			return data;
		}
		
		//登陆信息
		Bundle loginInfo = UserAuth.getLoginInfo();
		//where条件
		String select = "pa_merchantid = ? AND pa_storeid = ? AND pa_valid = ?";
		// Only valid rows are grouped, so products whose rows all have pa_valid 0 do not appear.
		String[] args = {loginInfo.getInt("merchantid") + "", loginInfo.getInt("storeid") + "", VALUE_VALID_YES + ""};
		// group_concat joins the values of all rows sharing a pa_prodcode with commas. Rows with
		// attrpos 1 and 2 and keys size and color give pa_attrposition "1,2" and pa_attrkey
		// "size,color". SQLite does not fix the order of the joined values. Non-aggregated columns
		// take their value from one row of the group.
		String[] columns = {
				"pa_prodname",
				"pa_prodcode", 
				"pa_prodsn",
				"group_concat(pa_attrpos) as pa_attrposition",
				"group_concat(pa_attrkey) as pa_attrkey",
				"group_concat(pa_attrvalue) as pa_attrvalue",
				"pa_is_barcode"};
		String groupby = "pa_prodcode";
		Cursor cursor = db.query(_TABLE, columns, select, args, groupby, null, null);
		
		//转换成List数据
		data = cursorToList(cursor);
		
		cursor.close();
		
		return data;
	}
	
	
	/**
	 * 根据商品编码和商品序号，查询产品规格的总条数
	 * 
	 * @param db
	 * @param prodcode 商品编码
	 * @param prodsn 商品序号
	 * @param attrpos 属性位置
	 * @return
	 */
	public static int queryCountByProdcodeAndProdsn(SQLiteDatabase db, String prodcode, String prodsn, int attrpos){
		// -1 marks a missing login, as distinct from 0 for no matching rows.
		if( !UserAuth.validLogin() ){
			return -1;
		}
		
		//登陆信息
		Bundle loginInfo = UserAuth.getLoginInfo();
		//where条件
		String select = "pa_merchantid = ? and pa_storeid = ? AND pa_prodcode = ? AND pa_prodsn = ? AND pa_attrpos = ?";
		// prodcode + "" turns a null argument into the text "null", so it matches only that
		// literal value.
		String[] args = {	
				loginInfo.getInt("merchantid") + "", 
				loginInfo.getInt("storeid") + "", 
				prodcode + "", 
				prodsn + "",
				attrpos + ""
			};
		//只查COUNT
		String[] columns = {"count(*) as count"};
		Cursor cursor = db.query(_TABLE, columns, select, args, null, null, null);
		
		try{
		// count(*) without GROUP BY yields exactly one row, so the else branch runs only if the
		// cursor is empty.
		if(cursor.getCount() > 0){
			//有数据时，读取出COUNT值
			cursor.moveToNext();
			if(cursor.getColumnIndex("count") != -1){
				return cursor.getInt(cursor.getColumnIndex("count"));
			}else{
				return 0;
			}
		}else{
			return 0;
		}
		}finally{
			// Runs after the return value has been read, so the cursor is closed on every path.
			cursor.close();
		}
	}
	

	
	/**
	 * 更新有效数据
	 * 
	 * @param db
	 * @param contentValues
	 * @return
	 */
	public static Boolean update( SQLiteDatabase db, ContentValues contentValues ) {
		if( !UserAuth.validLogin() ){
			return false;
		}
		
		//登陆信息
		Bundle loginInfo = UserAuth.getLoginInfo();
		
		//只更新有效数据
		String where = "pa_merchantid = ? AND pa_storeid = ? AND pa_valid = ?";
		
		// The same contentValues are applied to every valid row of the store, not to a single row.
		// Setting pa_valid to 0 here hides all of them from the valid-only queries. True means at
		// least one row changed.
		int affect = db.update(_TABLE, contentValues, where, new String[]{ loginInfo.getInt("merchantid") + "", loginInfo.getInt("storeid") + "", VALUE_VALID_YES + ""});
		
		return affect > 0;
	}
	
	/**
	 * 按ID更新规格数据
	 * 
	 * @param db
	 * @param pa_id
	 * @return
	 */
	public static Boolean updateById(SQLiteDatabase db, int pa_id, ContentValues contentValues) {
		if( !UserAuth.validLogin() ){
			return false;
		}
		
		//登陆信息
		Bundle loginInfo = UserAuth.getLoginInfo();
		
		//判断ID
		String where = "pa_merchantid = ? AND pa_storeid = ? AND pa_id = ?";
		
		// A pa_id that belongs to another merchant or store matches nothing, so 0 rows change and
		// false is returned.
		int affect = db.update(_TABLE, contentValues, where, new String[]{ loginInfo.getInt("merchantid") + "", loginInfo.getInt("storeid") + "", pa_id + ""});
		
		return affect > 0;
	}
	
	
	/**
	 * 根据商品编码和商品序号，更新产品规格
	 * @param db
	 * @param prodcode 商品编码
	 * @param prodsn 商品序号
	 * @param attrpos 规格属性位置
	 * @param contentValues
	 * @return
	 */
	public static Boolean updateByProdcodeAndProdsn(SQLiteDatabase db, String prodcode, String prodsn, int attrpos, ContentValues contentValues) {
		if( !UserAuth.validLogin() ){
			return false;
		}
		
		//登陆信息
		Bundle loginInfo = UserAuth.getLoginInfo();
		
		//判断商品编码
		String where = "pa_merchantid = ? AND pa_storeid = ? AND pa_prodcode = ? AND pa_prodsn = ? AND pa_attrpos = ?";
		
		// attrpos narrows the update to one attribute position of the product; other positions
		// with the same code and serial keep their values.
		int affect = db.update(_TABLE, contentValues, where, 
				new String[]{ 
						loginInfo.getInt("merchantid") + "", 
						loginInfo.getInt("storeid") + "", 
						prodcode + "",
						prodsn + "",
						attrpos + ""
					}
			);
		
		return affect > 0;
	}
	
	/**
	 * 根据商品编码、商品序号和属性位置，删除产品规格数据
	 * @param db
	 * @param prodcode 商品编码
	 * @param prodsn 商品序号
	 * @param attrpos 属性位置
	 * @return
	 */
	public static Boolean deleteByProdcodeAndProdsn( SQLiteDatabase db, String prodcode, String prodsn, int attrpos ){
		if( !UserAuth.validLogin() ){
			return false;
		}
		
		//登陆信息
		Bundle loginInfo = UserAuth.getLoginInfo();
		
		//where子句
		String where = "pa_merchantid = ? AND pa_storeid = ? AND pa_prodcode = ? AND pa_prodsn = ? AND pa_attrpos = ?";
		
		// Removes only the row at attrpos. The three-argument overload removes every position of
		// the product.
		int affect = db.delete( _TABLE, where , new String[]{  
				loginInfo.getInt("merchantid") + "", 
				loginInfo.getInt("storeid") + "", 
				prodcode + "",
				prodsn + "",
				attrpos + ""} );
		
		return affect > 0;
	}
	
	/**
	 * 根据商品编码和商品序号，删除产品规格数据
	 * @param db
	 * @param prodcode 商品编码
	 * @param prodsn 商品序号
	 * @return
	 */
	public static Boolean deleteByProdcodeAndProdsn( SQLiteDatabase db, String prodcode, String prodsn  ){
		if( !UserAuth.validLogin() ){
			return false;
		}
		
		//登陆信息
		Bundle loginInfo = UserAuth.getLoginInfo();
		
		//where子句
		String where = "pa_merchantid = ? AND pa_storeid = ? AND pa_prodcode = ? AND pa_prodsn = ?";
		
		// Without pa_attrpos, every attribute row of this product code and serial in the current
		// store is deleted.
		int affect = db.delete( _TABLE, where , new String[]{  
				loginInfo.getInt("merchantid") + "", 
				loginInfo.getInt("storeid") + "", 
				prodcode + "",
				prodsn + ""} );
		
		return affect > 0;
	}
	
	/**
	 * Only requires a login; the null where clause deletes the rows of all merchants and stores.
	 */
	public static Boolean delete( SQLiteDatabase db ) {
		if( !UserAuth.validLogin() ){
			return false;
		}
		
		// A null whereClause applies the delete to every row in the table.
		int affect = db.delete(_TABLE, null, null);
		
		return affect > 0;
	}
	
	/**
	 * 获取用来插入的Insert列
	 * 
	 * @return
	 */
	public static ContentValues getInsertColumn(){
		// Template row for insert. The merchant and store ids of 0 and the empty product fields
		// must be overwritten before inserting, or the row will not match the logged-in store. New
		// rows start as valid and barcode.
		ContentValues contentValues = new ContentValues();
		//商户ID
		contentValues.put("pa_merchantid", 0);
		//门店ID
		contentValues.put("pa_storeid", 0);
		contentValues.put("pa_prodname", "");
		contentValues.put("pa_prodcode", "");
		contentValues.put("pa_prodsn", "");
		contentValues.put("pa_attrpos", 0);
		contentValues.put("pa_attrkey", "");
		contentValues.put("pa_attrvalue", "");
		contentValues.put("pa_is_barcode", VALUE_IS_BARCODE_YES);
		contentValues.put("pa_valid", VALUE_VALID_YES);
		// pa_addtime is filled at build time, so a template kept and reused later carries its
		// original time.
		contentValues.put("pa_addtime", Function.getDateTime(0, null));
		// pa_freshtime is stored as a literal all-zero datetime string, not NULL.
		contentValues.put("pa_freshtime", "0000-00-00 00:00:00");
		
		return contentValues;
	}
	
	/**
	 * 把cursor转成List
	 * 
	 * @param cursor
	 * @return
	 */
	public static List<ContentValues> cursorToList( Cursor cursor ){
		// A null cursor gives an empty list. Rows are read with moveToNext from the cursor's
		// current position, so a fresh cursor yields every row. Closing the cursor is left to the
		// caller.
		List<ContentValues> data = new ArrayList<ContentValues>();
		
		if(cursor != null){
			//转换成List数据
			while(cursor.moveToNext()){
				data.add(getContentValues(cursor));
			}
			return data;
		}else{
			return data;
		}
	}
	
	/**
	 * 从cursor中把字段及对应的数据转存至ContentValues
	 * 
	 * @param cursor
	 * @return
	 */
	public static ContentValues getContentValues( Cursor cursor ){
		ContentValues contentValues = new ContentValues();
		
		// Each column is copied only when the cursor has it, so partial projections and
		// group_concat aliases produce maps holding just those keys. Integer columns use getInt
		// and text columns use getString, and the concatenated pa_attrposition is kept as text.
		if(cursor.getColumnIndex("pa_id") != -1){
			contentValues.put("pa_id", cursor.getInt(cursor.getColumnIndex("pa_id")));
		}
		if(cursor.getColumnIndex("pa_merchantid") != -1){
			contentValues.put("pa_merchantid", cursor.getInt(cursor.getColumnIndex("pa_merchantid")));
		}
		if(cursor.getColumnIndex("pa_storeid") != -1){
			contentValues.put("pa_storeid", cursor.getInt(cursor.getColumnIndex("pa_storeid")));
		}
		if(cursor.getColumnIndex("pa_prodname") != -1){
			contentValues.put("pa_prodname", cursor.getString(cursor.getColumnIndex("pa_prodname")));
		}
		if(cursor.getColumnIndex("pa_prodcode") != -1){
			contentValues.put("pa_prodcode", cursor.getString(cursor.getColumnIndex("pa_prodcode")));
		}
		if(cursor.getColumnIndex("pa_prodsn") != -1){
			contentValues.put("pa_prodsn", cursor.getString(cursor.getColumnIndex("pa_prodsn")));
		}
		if(cursor.getColumnIndex("pa_attrpos") != -1){
			contentValues.put("pa_attrpos", cursor.getInt(cursor.getColumnIndex("pa_attrpos")));
		}
		if(cursor.getColumnIndex("pa_attrposition") != -1){
			contentValues.put("pa_attrposition", cursor.getString(cursor.getColumnIndex("pa_attrposition")));
		}
		if(cursor.getColumnIndex("pa_attrkey") != -1){
			contentValues.put("pa_attrkey", cursor.getString(cursor.getColumnIndex("pa_attrkey")));
		}
		if(cursor.getColumnIndex("pa_attrvalue") != -1){
			contentValues.put("pa_attrvalue", cursor.getString(cursor.getColumnIndex("pa_attrvalue")));
		}
		if(cursor.getColumnIndex("pa_is_barcode") != -1){
			contentValues.put("pa_is_barcode", cursor.getInt(cursor.getColumnIndex("pa_is_barcode")));
		}
		if(cursor.getColumnIndex("pa_valid") != -1){
			contentValues.put("pa_valid", cursor.getInt(cursor.getColumnIndex("pa_valid")));
		}
		if(cursor.getColumnIndex("pa_addtime") != -1){
			contentValues.put("pa_addtime", cursor.getString(cursor.getColumnIndex("pa_addtime")));
		}
		if(cursor.getColumnIndex("pa_freshtime") != -1){
			contentValues.put("pa_freshtime", cursor.getString(cursor.getColumnIndex("pa_freshtime")));
		}
		
		return contentValues;
	}
}
