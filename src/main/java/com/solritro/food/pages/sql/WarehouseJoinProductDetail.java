/*
 * Reads the product-detail table joined with the warehouse table for the logged-in merchant and
 * store, and returns each result row as a ContentValues in a list. Each query method first checks
 * the login state through UserAuth and returns an empty list when no one is logged in. Otherwise
 * it builds a join, binds merchantid and storeid from the login Bundle, and hands the cursor to
 * cursorToList, which merges the product and warehouse fields of each row. Two private helpers
 * read ProductPurchase rows and build a quoted, comma-separated code list that the two "unfix"
 * queries splice into an IN clause.
 */
package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.solritro.food.inc.UserAuth;

import java.util.ArrayList;
import java.util.List;

public class WarehouseJoinProductDetail {
	/**
	 * Product-detail table, whose columns carry the pd_ prefix while the warehouse table's carry
	 * wh_; that split keeps the unqualified column names in querySimpleList unambiguous.
	 */
	private final static String _TABLE1 = "DT_ProductDetail";
	private final static String _TABLE2 = "DT_Warehouse";
	
	/**
	 * 获取有库存的商品简要列表
	 * @param db
	 * @return List<ContentValues>
	 */
	public static List<ContentValues> querySimpleList(SQLiteDatabase db) {
		List<ContentValues> data = null;
		// Returning a new empty list rather than null lets callers iterate the result without a
		// null check; the same guard opens every query method below.
		if(UserAuth.validLogin() == false) return new ArrayList<ContentValues>(); //未登录
		Bundle login = UserAuth.getLoginInfo();
		// Bundle.getInt yields 0 when the key is absent, so a login without these keys queries
		// merchant or store 0.
		int merchid = login.getInt("merchantid");
		int storeid = login.getInt("storeid");
		// JOIN 商品表与仓库表
		String table = _TABLE1+" LEFT JOIN "+_TABLE2;
		// The LEFT JOIN matches a warehouse row only when both product code and serial number
		// agree, so one product can yield several rows, one per matching warehouse record.
		table += " ON pd_prodcode=wh_prodcode";
		table += " AND pd_prodsn=wh_prodsn";
		
		String[] cols = {
			"pd_prodname",
			"pd_prodcode",
			"pd_prodsn",
			"pd_unit",
			"wh_housename",
			"wh_houseid",
			"wh_amount",
			"wh_addtime"
		};
		String where = "pd_merchantid = ? ";
		where += "AND pd_storeid = ? ";
		where += "AND pd_valid = ? ";
		where += "AND wh_amount > 0"; // 库存数大于0
		// Values are bound as strings in the same order as the three placeholders, and pd_valid
		// must equal 1.
		String[] whereArgs = {""+merchid, ""+storeid, "1"};
		String orderby = "pd_addtime DESC";
		Cursor c = db.query(table, cols, where, whereArgs, null, null, orderby);
		data = cursorToList(c);
		c.close();		
		return data;
	}
	
	/**
	 * 获取商品及其仓库批次信息
	 * @param db
	 * @param pProdcode
	 * @param pProdname
	 * @return List<ContentValues>
	 */
	public static List<ContentValues> query(SQLiteDatabase db, String pProdcode, String pProdname) {
		List<ContentValues> data = null;
		if(!UserAuth.validLogin()) return new ArrayList<ContentValues>(); //未登录
		Bundle user = UserAuth.getLoginInfo();
		
		// Joins on product code only; the buy number is matched in the selection below, so each
		// result row pairs a product with one warehouse batch of the same buy number.
		String table = _TABLE1+" inner join " + _TABLE2 ;
		table += " on "+_TABLE1+".pd_prodcode = "+_TABLE2+".wh_prodcode";
		
		String[] cols = {
			_TABLE1+".pd_id",
			_TABLE1+".pd_prodname",
			_TABLE1+".pd_prodcode",
			_TABLE1+".pd_unit",
			_TABLE1+".pd_sellprice",
			_TABLE1+".pd_discount",
			_TABLE1+".pd_gift",
			_TABLE1+".pd_cheaptype",
			_TABLE2+".wh_id",
			_TABLE2+".wh_buyno",
			_TABLE2+".wh_buyprice",
			_TABLE2+".wh_reserve",
			_TABLE2+".wh_freserve",
			_TABLE2+".wh_rreserve"
			};
		// Despite its name, this string is passed as the selection argument of query, so it
		// filters rows before any grouping; the same holds in the methods below.
		String having = _TABLE1+".pd_merchantid = ? ";
		having += "and "+_TABLE1+".pd_storeid = ?";
		having += " and "+_TABLE1+".pd_buyno = "+_TABLE2+".wh_buyno";
		having += " and "+_TABLE1+".pd_prodcode = ? and "+_TABLE1+".pd_prodname = ?";
		String[] hval = {""+user.getInt("merchantid"),
						 ""+user.getInt("storeid"),
						 pProdcode,
						 pProdname
						};

		// There is no grouping here, so one row comes back per matching product and batch pair
		// rather than a summed total.
		Cursor c = db.query(table, cols, having, hval, null, null, null);
		data = cursorToList(c);
		c.close();
		
		return data;
	}
	
	/**
	 * 获取非固定进货价的商品信息
	 * @param db
	 * @return List<ContentValues>
	 */
	public static List<ContentValues> queryUnfixPurchase(SQLiteDatabase db){
		List<ContentValues> data = null;
		if(UserAuth.validLogin() == false) return new ArrayList<ContentValues>(); //未登录
		Bundle user = UserAuth.getLoginInfo();
		// Built before the query because the IN clause below is spliced into the SQL text rather
		// than bound as an argument; it is an empty string when no code qualifies.
		String prodcodeStr = getUnfixPurchaseCodeStr(db);
		
		// Comma join; the equality on product code inside the selection acts as the join
		// condition.
		String table = _TABLE1+","+_TABLE2 ;
		
		String[] cols = {
			_TABLE1+".pd_id",
			_TABLE1+".pd_prodname",
			_TABLE1+".pd_prodcode",
			_TABLE1+".pd_sellprice",
			_TABLE1+".pd_discount",
			_TABLE2+".wh_id",
			"SUM("+_TABLE2+".wh_reserve) as wh_reserve",
			"SUM("+_TABLE2+".wh_freserve) as wh_freserve",
			"SUM("+_TABLE2+".wh_rreserve) as wh_rreserve"
			};
		String having = _TABLE1+".pd_merchantid = ? ";
		having += "and "+_TABLE1+".pd_storeid = ?";
		having += " and "+_TABLE1+".pd_prodcode in ("+prodcodeStr+")";
		having += " and "+_TABLE1+".pd_prodcode = "+_TABLE2+".wh_prodcode";
		String[] hval = {""+user.getInt("merchantid"),
						 ""+user.getInt("storeid")
						};
		
		// Grouping by product code makes the three SUM columns total the reserve fields over all
		// warehouse rows of that code, while non-aggregated columns such as pd_id and wh_id take
		// their values from one row of the group, as SQLite allows.
		Cursor c = db.query(table, cols, having, hval, _TABLE1+".pd_prodcode", null, null);
		data = cursorToList(c);
		c.close();
		
		return data;
	}
	
	/**
	 * 获取非固定销售价的商品信息
	 * @param db
	 * @return List<ContentValues>
	 */
	public static List<ContentValues> queryUnfixProduct(SQLiteDatabase db){
		List<ContentValues> data = null;
		if(UserAuth.validLogin() == false) return new ArrayList<ContentValues>(); //未登录
		Bundle user = UserAuth.getLoginInfo();
		// Same shape as queryUnfixPurchase, differing only in which code list fills the IN clause.
		String prodcodeStr = getUnfixProductCodeStr(db);
		
		String table = _TABLE1+","+_TABLE2 ;
		
		String[] cols = {
			_TABLE1+".pd_id",
			_TABLE1+".pd_prodname",
			_TABLE1+".pd_prodcode",
			_TABLE1+".pd_sellprice",
			_TABLE1+".pd_discount",
			_TABLE2+".wh_id",
			"SUM("+_TABLE2+".wh_reserve) as wh_reserve",
			"SUM("+_TABLE2+".wh_freserve) as wh_freserve",
			"SUM("+_TABLE2+".wh_rreserve) as wh_rreserve"
			};
		String having = _TABLE1+".pd_merchantid = ? ";
		having += "and "+_TABLE1+".pd_storeid = ?";
		having += " and "+_TABLE1+".pd_prodcode in ("+prodcodeStr+")";
		having += " and "+_TABLE1+".pd_prodcode = "+_TABLE2+".wh_prodcode";
		String[] hval = {""+user.getInt("merchantid"),
						 ""+user.getInt("storeid")
						};
		
		Cursor c = db.query(table, cols, having, hval, _TABLE1+".pd_prodcode", null, null);
		data = cursorToList(c);
		c.close();
		
		return data;
	}
	
	/**
	 * 获取指定商品码的商品库存汇总信息
	 * @param db
	 * @param pProdcode
	 * @return List<ContentValues>
	 */
	public static List<ContentValues> queryUnfixProductByProdcode(SQLiteDatabase db, String pProdcode){
		List<ContentValues> data = null;
		if(UserAuth.validLogin() == false) return new ArrayList<ContentValues>(); //未登录
		Bundle user = UserAuth.getLoginInfo();
		
		String table = _TABLE1+","+_TABLE2 ;
		
		String[] cols = {
			_TABLE1+".pd_id",
			_TABLE1+".pd_prodname",
			_TABLE1+".pd_prodcode",
			_TABLE1+".pd_sellprice",
			_TABLE1+".pd_discount",
			_TABLE2+".wh_id",
			"SUM("+_TABLE2+".wh_reserve) as wh_reserve",
			"SUM("+_TABLE2+".wh_freserve) as wh_freserve",
			"SUM("+_TABLE2+".wh_rreserve) as wh_rreserve"
			};
		String having = _TABLE1+".pd_merchantid = ? ";
		having += "and "+_TABLE1+".pd_storeid = ?";
		having += " and "+_TABLE1+".pd_prodcode = ?";
		having += " and "+_TABLE1+".pd_prodcode = "+_TABLE2+".wh_prodcode";
		String[] hval = {
				""+user.getInt("merchantid"),
				""+user.getInt("storeid"),
				pProdcode
			};
		
		// With SUM and no GROUP BY, all matching rows fold into a single result row.
		Cursor c = db.query(table, cols, having, hval, null, null, null);
		data = cursorToList(c);
		c.close();
		
		return data;
	}
	
	/**
	 * 获取商品信息
	 * @param db
	 * @return List<ContentValues>
	 */
	public static List<ContentValues> queryProduct(SQLiteDatabase db){
		List<ContentValues> data = null;
		if(UserAuth.validLogin() == false) return new ArrayList<ContentValues>(); //未登录
		Bundle user = UserAuth.getLoginInfo();
		
		String table = _TABLE1+","+_TABLE2 ;
		
		String[] cols = {
			_TABLE1+".pd_id",
			_TABLE1+".pd_prodname",
			_TABLE1+".pd_prodcode",
			_TABLE1+".pd_sellprice",
			_TABLE1+".pd_discount",
			_TABLE2+".wh_id",
			"SUM("+_TABLE2+".wh_reserve) as wh_reserve",
			"SUM("+_TABLE2+".wh_freserve) as wh_freserve",
			"SUM("+_TABLE2+".wh_rreserve) as wh_rreserve"
			};
		String having = _TABLE1+".pd_merchantid = ? ";
		having += "and "+_TABLE1+".pd_storeid = ?";
		having += " and "+_TABLE1+".pd_prodcode = "+_TABLE2+".wh_prodcode";
		String[] hval = {
				""+user.getInt("merchantid"),
				""+user.getInt("storeid")
			};
		
		// Lists each product code of the store once, with its stock summed across warehouse rows.
		Cursor c = db.query(table, cols, having, hval, _TABLE1+".pd_prodcode", null, null);
		data = cursorToList(c);
		c.close();
		
		return data;
	}
	
	/**
	 * 获取指定商品码的商品信息
	 * @param db
	 * @param prodcode
	 * @return List<ContentValues>
	 */
	public static List<ContentValues> queryProductByProdcode(SQLiteDatabase db, String prodcode){
		List<ContentValues> data = null;
		if(UserAuth.validLogin() == false) return new ArrayList<ContentValues>(); //未登录
		Bundle user = UserAuth.getLoginInfo();
		
		String table = _TABLE1+","+_TABLE2;
		
		String[] cols = {
			_TABLE1+".pd_id",
			_TABLE1+".pd_prodname",
			_TABLE1+".pd_prodcode",
			_TABLE1+".pd_sellprice",
			_TABLE1+".pd_discount",
			_TABLE1+".pd_unit",
			_TABLE2+".wh_id",
			"SUM("+_TABLE2+".wh_reserve) as wh_reserve",
			"SUM("+_TABLE2+".wh_freserve) as wh_freserve",
			"SUM("+_TABLE2+".wh_rreserve) as wh_rreserve"
			};
		String having = _TABLE1+".pd_merchantid = ? ";
		having += "and "+_TABLE1+".pd_storeid = ?";
		having += " and "+_TABLE1+".pd_prodcode = ?";
		having += " and "+_TABLE1+".pd_prodcode = "+_TABLE2+".wh_prodcode";
		
		String[] hval = {
				""+user.getInt("merchantid"),
				""+user.getInt("storeid"),
				prodcode
			};
		
		// Grouped by code although only one code passes the filter, so at most one row is
		// returned; pd_unit is the one column added compared with queryProduct.
		Cursor c = db.query(table, cols, having, hval, _TABLE1+".pd_prodcode", null, null);
		data = cursorToList(c);
		c.close();
		
		return data;
	}
	
	/**
	 * 将Cusor解析成List类型数据
	 * @param pCursor 游标对象
	 * @return ArrayList<ContentValues> 成功，ArrayList size = 0 失败
	 */
	public static List<ContentValues> cursorToList(Cursor pCursor) {
		// A null cursor leaves this list empty rather than throwing.
		List<ContentValues> data = new ArrayList<ContentValues>();
		if(pCursor != null) {
			while(pCursor.moveToNext()) {
				ContentValues product = ProductDetail.getContentValues(pCursor);
				ContentValues warehouse = Warehouse.getContentValues(pCursor);
				// Rows whose product part is empty are skipped entirely, even if warehouse values
				// were read for them.
				if(product.size() > 0) {
					// putAll overwrites any key already present, so a warehouse value wins over a
					// product value of the same name.
					if(warehouse != null) product.putAll(warehouse); // 仓库数据合并
					data.add(product); // 全部数据
				}
			}
		}
		return data;
	}
	
	/**
	 * 非固定进货价的商品码
	 * @param db
	 * @return
	 */
	private static String getUnfixPurchaseCodeStr(SQLiteDatabase db) {
		String productStr = "";
		// Each ContentValues here is read for pp_prodcode and pp_fixprice.
		List<ContentValues> product = ProductPurchase.queryAllProductCode(db);
		int prodLen = product.size();
		for(int i = 0; i < prodLen; i++) {
			String code = product.get(i).getAsString("pp_prodcode").trim();
			int fixprice = product.get(i).getAsInteger("pp_fixprice");
			// Every listed code is stored as 'code' followed by its comma, so this lookup skips
			// codes already added; quotes inside a code are doubled to keep the SQL literal valid.
			if(productStr.indexOf("'"+code.replace("'", "''")+"',") < 0) {
				// Only later rows are scanned, and a code is added when any two of its rows
				// disagree on pp_fixprice. Example: rows (A,1), (A,0), (B,1) give "'A'", while B,
				// seen once, is left out.
				for(int j = i+1; j < prodLen; j++) {
					String codeJ = product.get(j).getAsString("pp_prodcode").trim();
					int fixpriceJ = product.get(j).getAsInteger("pp_fixprice");
					if(code.equals(codeJ)) {
						if(fixprice != fixpriceJ) {
							productStr += "'"+code.replace("'", "''")+"',";
							break;
						}
					}
				}
			}
		}
		// Drops the comma after the last entry, so "'A','C'," becomes "'A','C'".
		if(productStr.length() > 0) productStr = productStr.substring(0, productStr.length()-1);
		return productStr;
	}
	
	/**
	 * 非固定销售价的商品码
	 * @param db
	 * @return
	 */
	private static String getUnfixProductCodeStr(SQLiteDatabase db) {
		String productStr = "";
		List<ContentValues> product = ProductPurchase.queryAllProductCode(db);
		int prodLen = product.size();
		for(int i = 0; i < prodLen; i++) {
			String code = product.get(i).getAsString("pp_prodcode").trim();
			int fixprice = product.get(i).getAsInteger("pp_fixprice");
			Boolean isSingle = true;
			// Only rows with pp_fixprice at or below zero start a check. The code is listed unless
			// any row for the same code has pp_fixprice exactly 1, wherever that row appears.
			if(fixprice <= 0 && productStr.indexOf("'"+code.replace("'", "''")+"',") < 0) {
				// Unlike the purchase helper, this scan starts at 0, so a pp_fixprice of 1 earlier
				// in the list also counts. Example: rows (A,0), (A,1), (B,-1), (B,0) give "'B'".
				for(int j = 0; j < prodLen; j++) {
					String codeJ = product.get(j).getAsString("pp_prodcode").trim();
					int fixpriceJ = product.get(j).getAsInteger("pp_fixprice");
					if(code.equals(codeJ)) {
						if(fixpriceJ == 1) {
							isSingle = false;
							break;
						}
					}
				}
				if(isSingle) productStr += "'"+code.replace("'", "''")+"',";
			}
		}
		// Same trailing-comma trim as in getUnfixPurchaseCodeStr.
		if(productStr.length() > 0) productStr = productStr.substring(0, productStr.length()-1);
		return productStr;
	}
}
