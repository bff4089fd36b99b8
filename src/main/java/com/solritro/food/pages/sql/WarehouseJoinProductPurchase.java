/*
 * Reads the logged-in user's stock for one merchant and store by joining purchase records with
 * warehouse rows and product detail rows, and returns each result row as a ContentValues map. Each
 * public query first checks UserAuth.validLogin() and returns an empty list when it fails.
 * Otherwise it reads merchantid and storeid from the login Bundle and binds them as the first two
 * arguments. Most queries group by product code and sum the three warehouse reserve columns, so
 * each code yields one row. Results pass through cursorToList, which merges the values read for
 * each table into one map per row and closes the cursor. Two methods delegate to
 * WarehouseJoinProductDetail instead of querying here.
 */
package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.solritro.food.inc.UserAuth;

import java.util.ArrayList;
import java.util.List;

public class WarehouseJoinProductPurchase {
	/**
	 * Table names joined in this order in every query; the purchase table drives the join, and its
	 * columns carry the merchant, store and search filters.
	 */
	private static final String _TABLE1 = "DT_ProductPurchase";
	private static final String _TABLE2 = "DT_Warehouse";
	private static final String _TABLE3 = "DT_ProductDetail";
	
	/**
	 * 取某分店绑定成品的仓库信息
	 * @param db
	 * @return
	 */
	public static List<ContentValues> query(SQLiteDatabase db) {
		// With no valid login, no query runs and the caller gets a new empty list rather than
		// null, so it can iterate the result without checks.
		if( ! UserAuth.validLogin() ) {
			return new ArrayList<ContentValues>();
		}
		
		// Bundle.getInt returns 0 when a key is absent, so a login Bundle without merchantid or
		// storeid makes the query filter on 0.
		Bundle loginInfo 		= UserAuth.getLoginInfo();
		
		// 联表
		String table 			= _TABLE1 + " inner join " + _TABLE2;
		// The ON clause matches on product code only, which pairs a purchase with every warehouse
		// row of that code; the WHERE clause below narrows the pairs to the same purchase number.
		table 					+= " on DT_ProductPurchase.pp_prodcode = DT_Warehouse.wh_prodcode";
		table 					+= " inner join " + _TABLE3;
		// As an inner join, this drops any purchase whose code has no row in the product detail
		// table.
		table 					+= " on DT_ProductPurchase.pp_prodcode = DT_ProductDetail.pd_prodcode"; 
		// 只查询成品资料
		String columns[] 		= {
				"DT_ProductPurchase.pp_id",
				"DT_ProductPurchase.pp_prodname",
				"DT_ProductPurchase.pp_prodcode",
				"DT_ProductPurchase.pp_buyno",
				"DT_ProductPurchase.pp_buydate",
				"DT_ProductPurchase.pp_fixprice",
				"DT_ProductPurchase.pp_buyprice",
				"DT_Warehouse.wh_id",
				"SUM(DT_Warehouse.wh_reserve) as wh_reserve",
                "SUM(DT_Warehouse.wh_freserve) as wh_freserve",
                "SUM(DT_Warehouse.wh_rreserve) as wh_rreserve",
				"DT_ProductDetail.pd_id",
				"DT_ProductDetail.pd_prodname",
				"DT_ProductDetail.pd_prodcode",
				"DT_ProductDetail.pd_sellprice",
				"DT_ProductDetail.pd_discount"
		};
		// Merchant and store ids are appended to "" to turn them into strings, because selection
		// arguments are bound as text; they fill the two placeholders in order.
		String whereClause 		= "DT_ProductPurchase.pp_merchantid = ? and DT_ProductPurchase.pp_storeid = ?";      //限定相同的分店
		// Together with the code match in the ON clause, this keeps only warehouse rows from the
		// same purchase batch. For example, purchases B1 and B2 of code A with warehouse reserves
		// 5 and 3 give one group whose wh_reserve is 8.
		whereClause 			+= " and DT_ProductPurchase.pp_buyno = DT_Warehouse.wh_buyno";    //限定相同的进货编号
		String whereArgs[] 		= {
				loginInfo.getInt("merchantid") +"",
				loginInfo.getInt("storeid") +""
		};
		
		// One row per product code. SQLite fills the columns that are not summed, such as pp_id or
		// pp_buydate, from one row of the group, so they describe a single purchase, not all of
		// them.
		String groupBy 			= "DT_ProductPurchase.pp_prodcode";
		String having 			= null;
		String orderBy 			= "DT_ProductPurchase.pp_fixprice ASC";
		// SQLiteDatabase.query places the table string right after FROM, which is how the join
		// text built above reaches the SQL.
		Cursor cursor 			= db.query(table, columns, whereClause, whereArgs, groupBy, having, orderBy);
		return cursorToList(cursor);
	}
	
	/**
	 * 以 产品名称 or 产品Code 查询
	 * @param db
	 * @param pSearch
	 * @return
	 */
	public static List<ContentValues> queryByNameOrCode(SQLiteDatabase db, String pSearch) {
		if( ! UserAuth.validLogin() ) {
			return new ArrayList<ContentValues>();
		}
		
		Bundle loginInfo 		= UserAuth.getLoginInfo();
		
		// 联表
		String table 			= _TABLE1 + " inner join " + _TABLE2;
		table 					+= " on DT_ProductPurchase.pp_prodcode = DT_Warehouse.wh_prodcode";
		table 					+= " inner join " + _TABLE3;
		table 					+= " on DT_ProductPurchase.pp_prodcode = DT_ProductDetail.pd_prodcode";
		// 只查询成品资料
		String columns[] 		= {
				"DT_ProductPurchase.pp_id",
				"DT_ProductPurchase.pp_prodname",
				"DT_ProductPurchase.pp_prodcode",
				"DT_ProductPurchase.pp_buyno",
				"DT_ProductPurchase.pp_buydate",
				"DT_ProductPurchase.pp_fixprice",
				"DT_ProductPurchase.pp_buyprice",
				"DT_Warehouse.wh_id",
				"SUM(DT_Warehouse.wh_reserve) as wh_reserve",
				"SUM(DT_Warehouse.wh_freserve) as wh_freserve",
				"SUM(DT_Warehouse.wh_rreserve) as wh_rreserve",
				"DT_ProductDetail.pd_id",
				"DT_ProductDetail.pd_prodname",
				"DT_ProductDetail.pd_prodcode",
				"DT_ProductDetail.pd_sellprice",
				"DT_ProductDetail.pd_discount"
		};
		// The same search text is bound twice and must equal either the name or the code exactly.
		// A null pSearch is rejected by Android's argument binding with an
		// IllegalArgumentException.
		String whereClause 		= "DT_ProductPurchase.pp_merchantid = ? and DT_ProductPurchase.pp_storeid = ? and (DT_ProductPurchase.pp_prodname = ? or DT_ProductPurchase.pp_prodcode = ?)";  //限定相同的分店
		whereClause 			+= " and DT_ProductPurchase.pp_buyno = DT_Warehouse.wh_buyno";    //限定相同的进货编号
		String whereArgs[] 		= {
				loginInfo.getInt("merchantid") +"",
				loginInfo.getInt("storeid") +"",
				pSearch,
				pSearch
		};
		
		String groupBy 			= "DT_ProductPurchase.pp_prodcode";
		String having 			= null;
		String orderBy 			= "DT_ProductPurchase.pp_fixprice ASC";
		Cursor cursor 			= db.query(table, columns, whereClause, whereArgs, groupBy, having, orderBy);
		return cursorToList(cursor);
	}
	
	/**
	 * 以 产品Code 查询
	 * @param db
	 * @param pProdcode
	 * @return
	 */
	public static List<ContentValues> queryByCode(SQLiteDatabase db, String pProdcode) {
		if( ! UserAuth.validLogin() ) {
			return new ArrayList<ContentValues>();
		}
		
		Bundle loginInfo 		= UserAuth.getLoginInfo();
		
		// 联表
		String table 			= _TABLE1 + " inner join " + _TABLE2;
		table 					+= " on DT_ProductPurchase.pp_prodcode = DT_Warehouse.wh_prodcode";
		table 					+= " inner join " + _TABLE3;
		table 					+= " on DT_ProductPurchase.pp_prodcode = DT_ProductDetail.pd_prodcode";
		// 只查询成品资料
		String columns[] 		= {
				"DT_ProductPurchase.pp_id",
				"DT_ProductPurchase.pp_prodname",
				"DT_ProductPurchase.pp_prodcode",
				"DT_ProductPurchase.pp_buyno",
				"DT_ProductPurchase.pp_buydate",
				"DT_ProductPurchase.pp_fixprice",
				"DT_ProductPurchase.pp_buyprice",
				"DT_Warehouse.wh_id",
				"SUM(DT_Warehouse.wh_reserve) as wh_reserve",
				"SUM(DT_Warehouse.wh_freserve) as wh_freserve",
				"SUM(DT_Warehouse.wh_rreserve) as wh_rreserve",
				"DT_ProductDetail.pd_id",
				"DT_ProductDetail.pd_prodname",
				"DT_ProductDetail.pd_prodcode",
				"DT_ProductDetail.pd_sellprice",
				"DT_ProductDetail.pd_discount"
		};
		// The code is compared with = and is also the GROUP BY column, so this returns at most one
		// row.
		String whereClause 		= "DT_ProductPurchase.pp_merchantid = ? and DT_ProductPurchase.pp_storeid = ? and DT_ProductPurchase.pp_prodcode = ?";  //限定相同的分店
		whereClause 			+= " and DT_ProductPurchase.pp_buyno = DT_Warehouse.wh_buyno";    //限定相同的进货编号
		String whereArgs[] 		= {
				loginInfo.getInt("merchantid") +"",
				loginInfo.getInt("storeid") +"",
				pProdcode
		};
		
		String groupBy 			= "DT_ProductPurchase.pp_prodcode";
		String having 			= null;
		// No ORDER BY, because with a single group there is nothing to order.
		String orderBy 			= null;
		Cursor cursor 			= db.query(table, columns, whereClause, whereArgs, groupBy, having, orderBy);
		return cursorToList(cursor);
	}
	
	/**
	 * 以 产品名称 查询
	 * @param db
	 * @param pName
	 * @return
	 */
	public static List<ContentValues> queryByName(SQLiteDatabase db, String pName) {
		if( ! UserAuth.validLogin() ) {
			return new ArrayList<ContentValues>();
		}
		
		Bundle loginInfo 		= UserAuth.getLoginInfo();
		
		// 联表
		String table 			= _TABLE1 + " inner join " + _TABLE2;
		table 					+= " on DT_ProductPurchase.pp_prodcode = DT_Warehouse.wh_prodcode";
		table 					+= " inner join " + _TABLE3;
		table 					+= " on DT_ProductPurchase.pp_prodcode = DT_ProductDetail.pd_prodcode";
		// 只查询成品资料
		String columns[] 		= {
				"DT_ProductPurchase.pp_id",
				"DT_ProductPurchase.pp_prodname",
				"DT_ProductPurchase.pp_prodcode",
				"DT_ProductPurchase.pp_buyno",
				"DT_ProductPurchase.pp_buydate",
				"DT_ProductPurchase.pp_fixprice",
				"DT_ProductPurchase.pp_buyprice",
				"DT_Warehouse.wh_id",
				"SUM(DT_Warehouse.wh_reserve) as wh_reserve",
				"SUM(DT_Warehouse.wh_freserve) as wh_freserve",
				"SUM(DT_Warehouse.wh_rreserve) as wh_rreserve",
				"DT_ProductDetail.pd_id",
				"DT_ProductDetail.pd_prodname",
				"DT_ProductDetail.pd_prodcode",
				"DT_ProductDetail.pd_sellprice",
				"DT_ProductDetail.pd_discount"
		};
		// One name can belong to several codes, so this can return several rows, one per code, in
		// whatever order SQLite yields them.
		String whereClause 		= "DT_ProductPurchase.pp_merchantid = ? and DT_ProductPurchase.pp_storeid = ? and DT_ProductPurchase.pp_prodname = ?";  //限定相同的分店
		whereClause 			+= " and DT_ProductPurchase.pp_buyno = DT_Warehouse.wh_buyno";    //限定相同的进货编号
		String whereArgs[] 		= {
				loginInfo.getInt("merchantid") +"",
				loginInfo.getInt("storeid") +"",
				pName
		};
		
		String groupBy 			= "DT_ProductPurchase.pp_prodcode";
		String having 			= null;
		String orderBy 			= null;
		Cursor cursor 			= db.query(table, columns, whereClause, whereArgs, groupBy, having, orderBy);
		return cursorToList(cursor);
	}
	
	/**
	 * 以 产品名称 or 产品Code模糊查询
	 * @param db
	 * @param pSearch
	 * @return
	 */
	public static List<ContentValues> queryLikeByNameOrCode(SQLiteDatabase db, String pSearch) {
		if( ! UserAuth.validLogin() ) {
			return new ArrayList<ContentValues>();
		}
		
		Bundle loginInfo 		= UserAuth.getLoginInfo();
		
		// 联表
		String table 			= _TABLE1 + " inner join " + _TABLE2;
		table 					+= " on DT_ProductPurchase.pp_prodcode = DT_Warehouse.wh_prodcode";
		table 					+= " inner join " + _TABLE3;
		table 					+= " on DT_ProductPurchase.pp_prodcode = DT_ProductDetail.pd_prodcode";
		// 只查询成品资料
		String columns[] 		= {
				"DT_ProductPurchase.pp_id",
				"DT_ProductPurchase.pp_prodname",
				"DT_ProductPurchase.pp_prodcode",
				"DT_ProductPurchase.pp_buyno",
				"DT_ProductPurchase.pp_buydate",
				"DT_ProductPurchase.pp_fixprice",
				"DT_ProductPurchase.pp_buyprice",
				"DT_Warehouse.wh_id",
				"SUM(DT_Warehouse.wh_reserve) as wh_reserve",
				"SUM(DT_Warehouse.wh_freserve) as wh_freserve",
				"SUM(DT_Warehouse.wh_rreserve) as wh_rreserve",
				"DT_ProductDetail.pd_id",
				"DT_ProductDetail.pd_prodname",
				"DT_ProductDetail.pd_prodcode",
				"DT_ProductDetail.pd_sellprice",
				"DT_ProductDetail.pd_discount"
		};
		String whereClause 		= "DT_ProductPurchase.pp_merchantid = ? and DT_ProductPurchase.pp_storeid = ? and (DT_ProductPurchase.pp_prodname LIKE ? or DT_ProductPurchase.pp_prodcode LIKE ?)";  //限定相同的分店
		whereClause 			+= " and DT_ProductPurchase.pp_buyno = DT_Warehouse.wh_buyno";    //限定相同的进货编号
		// The search text is wrapped in % for a substring match. % or _ in it are not escaped and
		// act as wildcards. An empty search becomes "%%" and matches every non-null value. A null
		// search becomes the literal text "%null%".
		String whereArgs[] 		= {
				loginInfo.getInt("merchantid") +"",
				loginInfo.getInt("storeid") +"",
				"%"+ pSearch +"%",
				"%"+ pSearch +"%"
		};
		
		String groupBy 			= "DT_ProductPurchase.pp_prodcode";
		String having 			= null;
		String orderBy 			= "DT_ProductPurchase.pp_fixprice ASC";
		Cursor cursor 			= db.query(table, columns, whereClause, whereArgs, groupBy, having, orderBy);
		return cursorToList(cursor);
	}
	
	/**
	 * 以 产品名称模糊查询
	 * @param db
	 * @param pProdcode
	 * @return
	 */
	public static List<ContentValues> queryLikeByCode(SQLiteDatabase db, String pProdcode) {
		if( ! UserAuth.validLogin() ) {
			return new ArrayList<ContentValues>();
		}
		
		Bundle loginInfo 		= UserAuth.getLoginInfo();
		
		// 联表
		String table 			= _TABLE1 + " inner join " + _TABLE2;
		table 					+= " on DT_ProductPurchase.pp_prodcode = DT_Warehouse.wh_prodcode";
		table 					+= " inner join " + _TABLE3;
		table 					+= " on DT_ProductPurchase.pp_prodcode = DT_ProductDetail.pd_prodcode";
		// 只查询成品资料
		String columns[] 		= {
				"DT_ProductPurchase.pp_id",
				"DT_ProductPurchase.pp_prodname",
				"DT_ProductPurchase.pp_prodcode",
				"DT_ProductPurchase.pp_buyno",
				"DT_ProductPurchase.pp_buydate",
				"DT_ProductPurchase.pp_fixprice",
				"DT_ProductPurchase.pp_buyprice",
				"DT_Warehouse.wh_id",
				"SUM(DT_Warehouse.wh_reserve) as wh_reserve",
				"SUM(DT_Warehouse.wh_freserve) as wh_freserve",
				"SUM(DT_Warehouse.wh_rreserve) as wh_rreserve",
				"DT_ProductDetail.pd_id",
				"DT_ProductDetail.pd_prodname",
				"DT_ProductDetail.pd_prodcode",
				"DT_ProductDetail.pd_sellprice",
				"DT_ProductDetail.pd_discount"
		};
		// Only pp_prodname is matched against the pattern here, with the same % wrapping and
		// wildcard behaviour as queryLikeByNameOrCode.
		String whereClause 		= "DT_ProductPurchase.pp_merchantid = ? and DT_ProductPurchase.pp_storeid = ? and DT_ProductPurchase.pp_prodname LIKE ?";  //限定相同的分店
		String whereArgs[] 		= {
				loginInfo.getInt("merchantid") +"",
				loginInfo.getInt("storeid") +"",
				"%"+ pProdcode +"%"
		};
		
		String groupBy 			= "DT_ProductPurchase.pp_prodcode";
		String having 			= null;
		String orderBy 			= "DT_ProductPurchase.pp_fixprice ASC";
		Cursor cursor 			= db.query(table, columns, whereClause, whereArgs, groupBy, having, orderBy);
		return cursorToList(cursor);
	}
	
	/**
	 * 取进货未定价的产品名单
	 * @param db
	 * @return
	 */
	public static List<ContentValues> queryUnfixPurchase(SQLiteDatabase db) {
		if( ! UserAuth.validLogin() ) {
			return new ArrayList<ContentValues>();
		}
		System.out.println( ".......88888........." );
		
		System.out.println( "..."+ new ArrayList<ContentValues>() );
		System.out.println( "..."+ WarehouseJoinProductDetail.queryUnfixPurchase(db) );
		
		// The returned list comes entirely from WarehouseJoinProductDetail.queryUnfixPurchase;
		// only the login check happens in this class.
		return WarehouseJoinProductDetail.queryUnfixPurchase(db);
	}
	
	/**
	 * 取进货已定价的产品名单
	 * @param db
	 * @return
	 */
	public static List<ContentValues> queryFixPurchase(SQLiteDatabase db) {
		if( ! UserAuth.validLogin() ) {
			return new ArrayList<ContentValues>();
		}
		
		Bundle loginInfo 		= UserAuth.getLoginInfo();
		
		// 联表
		String table 			= _TABLE1 + " inner join " + _TABLE2;
		table 					+= " on DT_ProductPurchase.pp_prodcode = DT_Warehouse.wh_prodcode";
		table 					+= " inner join " + _TABLE3;
		table 					+= " on DT_ProductPurchase.pp_prodcode = DT_ProductDetail.pd_prodcode";
		// 只查询成品资料
		String columns[] 		= {
				"DT_ProductPurchase.pp_id",
				"DT_ProductPurchase.pp_prodname",
				"DT_ProductPurchase.pp_prodcode",
				"DT_ProductPurchase.pp_buyno",
				"DT_ProductPurchase.pp_buydate",
				"DT_ProductPurchase.pp_fixprice",
				"DT_ProductPurchase.pp_buyprice",
				"DT_Warehouse.wh_id",
				"SUM(DT_Warehouse.wh_reserve) as wh_reserve",
				"SUM(DT_Warehouse.wh_freserve) as wh_freserve",
				"SUM(DT_Warehouse.wh_rreserve) as wh_rreserve",
				"DT_ProductDetail.pd_id",
				"DT_ProductDetail.pd_prodname",
				"DT_ProductDetail.pd_prodcode",
				"DT_ProductDetail.pd_sellprice",
                "DT_ProductDetail.pd_discount"
		};
		// Rows are kept only when pp_fixprice equals the bound "1". The value arrives as text, and
		// SQLite's comparison then follows the affinity of that column.
		String whereClause 		= "DT_ProductPurchase.pp_merchantid = ? and DT_ProductPurchase.pp_storeid = ? and DT_ProductPurchase.pp_fixprice = ?";  //限定相同的分店
		String whereArgs[] 		= {
				loginInfo.getInt("merchantid") +"",
				loginInfo.getInt("storeid") +"",
				"1"
		};

		String groupBy 			= "DT_ProductPurchase.pp_prodcode";
		String having 			= null;
		String orderBy 			= "DT_ProductPurchase.pp_fixprice ASC";
		Cursor cursor 			= db.query(table, columns, whereClause, whereArgs, groupBy, having, orderBy);
		return cursorToList(cursor);
	}
	
	/**
	 * 取未定价的产品表
	 * @param db
	 * @return
	 */
	public static List<ContentValues> queryUnfixProduct(SQLiteDatabase db) {
		if( ! UserAuth.validLogin() ) {
			return new ArrayList<ContentValues>();
		}
		
		// Passes straight through to WarehouseJoinProductDetail after the same login check the
		// other queries use.
		return WarehouseJoinProductDetail.queryUnfixProduct(db);
	}
	
	
	
	
	// ==================== 仓库 ====================
	
	/**
	 * 进货报表
	 * @param db
	 * @return
	 */
	public static List<ContentValues> queryWarehouseList(SQLiteDatabase db) {
		if( ! UserAuth.validLogin() ) {
			return new ArrayList<ContentValues>();
		}
		
		Bundle loginInfo 		= UserAuth.getLoginInfo();
		
		// 联表
		String table 			= _TABLE1 + " inner join " + _TABLE2;
		// Only two tables are joined here, so no product detail columns are selected for this
		// report.
		table 					+= " on DT_ProductPurchase.pp_prodcode = DT_Warehouse.wh_prodcode";
		String columns[] 		= {
                "DT_ProductPurchase.pp_prodname",
                "DT_ProductPurchase.pp_prodcode",
                "DT_ProductPurchase.pp_unit",
                "SUM(DT_ProductPurchase.pp_buyamount) as pp_buyamount",
                "SUM(DT_Warehouse.wh_reserve) as wh_reserve",
				"SUM(DT_Warehouse.wh_freserve) as wh_freserve",
				"SUM(DT_Warehouse.wh_rreserve) as wh_rreserve"
		};
		String whereClause 		= "DT_ProductPurchase.pp_merchantid = ? AND DT_ProductPurchase.pp_storeid = ?  ";  //限定相同的分店

		whereClause 			+= " and DT_ProductPurchase.pp_buyno = DT_Warehouse.wh_buyno";    //限定相同的进货编号
		String whereArgs[] 		= {
				loginInfo.getInt("merchantid") +"",
				loginInfo.getInt("storeid") +""
		};
		
		// The ON clause makes wh_prodcode equal to pp_prodcode, so grouping on the warehouse code
		// gives one row per product, as the other queries do.
		String groupBy 			= "DT_Warehouse.wh_prodcode";
		String having 			= null;
		// Produces "SUM(DT_ProductPurchase.pp_buyamount ) desc ", which puts products with the
		// largest total bought first. SQLite ignores the space before the closing parenthesis.
		String orderBy 			= "SUM(DT_ProductPurchase.pp_buyamount"
                + " ) desc ";
		Cursor cursor 			= db.query(table, columns, whereClause, whereArgs, groupBy, having, orderBy);
		return cursorToList(cursor);
	}
	
	
	
	
	
	
	/**
	 * Turns a query cursor into a list of merged maps, one per kept row, and owns the cursor: it
	 * is closed before returning, so callers must not read it afterward.
	 */
	public static List<ContentValues> cursorToList(Cursor cursor) {
		List<ContentValues> data = new ArrayList<>();
		// A null cursor gives an empty list instead of an exception.
		if( cursor == null ) {
			return data;
		}
		// A new cursor sits before its first row, so moveToNext both advances and reports whether
		// a row exists. An empty result returns an empty list.
		while( cursor.moveToNext() ) {
			// The three helpers read the same current row of the cursor, each building its own
			// map.
			ContentValues purchase 	= ProductPurchase.getContentValues(cursor);
			ContentValues warehouse = Warehouse.getContentValues(cursor);
			ContentValues detail 	= ProductDetail.getContentValues(cursor);
			
			// A row is kept only when both the purchase map and the warehouse map have at least
			// one entry. An empty detail map does not block the row.
			if( purchase.size() > 0 && warehouse.size() > 0 ) {
			
				// putAll replaces values whose keys already exist, so for a shared key the detail
				// value overrides the warehouse value, which overrides the purchase value. The
				// purchase map is reused as the merged result.
				purchase.putAll(warehouse);
				purchase.putAll(detail);
				data.add(purchase);
			}
		}
		// Closed once every row has been read.
		cursor.close();
		
		return data;
	}
}
