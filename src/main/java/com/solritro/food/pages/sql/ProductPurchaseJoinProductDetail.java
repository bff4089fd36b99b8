/*
 * Reads purchase records joined to their product details, limited to the merchant and store of the
 * current login. Each query method first checks UserAuth.validLogin(). Without a valid login it
 * returns an empty list and never touches the database. Otherwise it takes merchantid and storeid
 * from the login Bundle, builds the same inner join on product code and runs db.query. It then
 * passes the cursor to cursorToList, which merges the purchase and detail fields of each row into
 * one ContentValues. The PPID methods fetch one record, the nearest record before it or the
 * nearest after it, optionally filtered by the pp_fixprice flag.
 */
package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.solritro.food.inc.UserAuth;

import java.util.ArrayList;
import java.util.List;

public class ProductPurchaseJoinProductDetail {
	
	/**
	 * Purchase table; its pp_prodcode is the join key into the detail table below.
	 */
	private static final String _TABLE1 = "DT_ProductPurchase";
	private static final String _TABLE2 = "DT_ProductDetail";
	
	public static List<ContentValues> query(SQLiteDatabase db){
		List<ContentValues> rt = null;
		// Not being logged in yields an empty list rather than null, so callers can iterate the
		// result either way.
		if(!UserAuth.validLogin()){
			rt = new ArrayList<ContentValues>();
		}
		else{
			Bundle loginInfo = UserAuth.getLoginInfo();
			
			// Because the join is inner, a purchase whose product code has no detail row is left
			// out of every result.
			String table = _TABLE1 + " inner join " + _TABLE2;
			table += " on " + _TABLE1+".pp_prodcode" + " = " + _TABLE2+".pd_prodcode";
			String[] Columns = new String[]{
					_TABLE1+".pp_id", 
					_TABLE1+".pp_operuser", 
					_TABLE1+".pp_buyno", 
					_TABLE1+".pp_buyprice", 
					_TABLE1+".pp_buyamount", 
					_TABLE1+".pp_fixprice", 
					_TABLE1+".pp_fixtime", 
					_TABLE1+".pp_buydate", 
					_TABLE2+".pd_id", 
					_TABLE2+".pd_prodname", 
					_TABLE2+".pd_prodcode", 
					_TABLE2+".pd_unit", 
					_TABLE2+".pd_sellprice", 
					_TABLE2+".pd_discount", 
			};

			String Where = _TABLE1+".pp_merchantid" + " = ? and " + _TABLE1+".pp_storeid" + " = ?";
			
			// Selection arguments must be strings, so the Bundle ints are concatenated with an
			// empty string; a missing key reads as 0.
			String[] Param = new String[]{loginInfo.getInt("merchantid")+"", loginInfo.getInt("storeid")+""};

			Cursor record = db.query(table, Columns, Where, Param, null, null, null);

			rt = cursorToList(record);
			// The cursor is closed only after cursorToList has copied every row, since the
			// returned ContentValues no longer depend on it.
			record.close();
			
		}
		
		return rt;
	}
	
	public static List<ContentValues> queryProduct(SQLiteDatabase db, String product){
		List<ContentValues> rt = null;
		if(!UserAuth.validLogin()){
			rt = new ArrayList<ContentValues>();
		}
		else{
			Bundle loginInfo = UserAuth.getLoginInfo();
			
			String table = _TABLE1 + " inner join " + _TABLE2;
			table += " on " + _TABLE1+".pp_prodcode" + " = " + _TABLE2+".pd_prodcode";
			String[] Columns = new String[]{
					_TABLE1+".pp_id", 
					_TABLE1+".pp_operuser", 
					_TABLE1+".pp_buyno", 
					_TABLE1+".pp_buyprice", 
					_TABLE1+".pp_buyamount", 
					_TABLE1+".pp_fixprice", 
					_TABLE1+".pp_fixtime", 
					_TABLE1+".pp_buydate", 
					_TABLE2+".pd_id", 
					_TABLE2+".pd_prodname", 
					_TABLE2+".pd_prodcode", 
					_TABLE2+".pd_unit", 
					_TABLE2+".pd_sellprice", 
					_TABLE2+".pd_discount", 
			};

			String Where = _TABLE1+".pp_merchantid" + " = ? and " + _TABLE1+".pp_storeid" + " = ?";
			// The search text may be either a product name or a product code, so the same value is
			// bound to both placeholders.
			Where += " and ("+_TABLE2+".pd_prodname" + " = ? or " + _TABLE2+".pd_prodcode" + " = ?)";
			
			// Writing product+"" binds a null product as the text "null" rather than as SQL NULL.
			String[] Param = new String[]{loginInfo.getInt("merchantid")+"", loginInfo.getInt("storeid")+"", product+"",product+""};

			Cursor record = db.query(table, Columns, Where, Param, null, null, null);

			rt = cursorToList(record);
			record.close();
			
		}
		
		return rt;
	}
	
	public static List<ContentValues> queryUnfixPurchase(SQLiteDatabase db){
		List<ContentValues> rt = null;
		if(!UserAuth.validLogin()){
			rt = new ArrayList<ContentValues>();
		}
		else{
			Bundle loginInfo = UserAuth.getLoginInfo();
			
			String table = _TABLE1 + " inner join " + _TABLE2;
			table += " on " + _TABLE1+".pp_prodcode" + " = " + _TABLE2+".pd_prodcode";
			String[] Columns = new String[]{
					_TABLE1+".pp_id", 
					_TABLE1+".pp_operuser", 
					_TABLE1+".pp_buyno", 
					_TABLE1+".pp_buyprice", 
					_TABLE1+".pp_buyamount", 
					_TABLE1+".pp_fixprice", 
					_TABLE1+".pp_fixtime", 
					_TABLE1+".pp_buydate", 
					_TABLE2+".pd_id", 
					_TABLE2+".pd_prodname", 
					_TABLE2+".pd_prodcode", 
					_TABLE2+".pd_unit", 
					_TABLE2+".pd_sellprice", 
					_TABLE2+".pd_discount", 
			};

			String Where = _TABLE1+".pp_merchantid" + " = ? and " + _TABLE1+".pp_storeid" + " = ?";
			
			String[] Param = new String[]{loginInfo.getInt("merchantid")+"", loginInfo.getInt("storeid")+""};
			
			// Grouping by product code returns one row per product; SQLite fills the
			// non-aggregated columns from one row of each group.
			String GroupBy = _TABLE1+".pp_prodcode";
			
			// Keeps products whose purchase count exceeds the scalar subquery, which SQLite takes
			// from the first pp_buyno group of rows with pp_fixprice = 1 for that product code,
			// across the whole table. When no such row exists, the subquery is NULL and the
			// product is dropped. For example, 3 purchases against a first group of 1 gives 3 > 1,
			// so the product is kept.
			String Having = "count("+_TABLE1+".pp_buyno"+")>" +
				"(select count(*) from "+_TABLE1+" as p where "
				+"p.pp_fixprice"+" = 1"+
				" and "+_TABLE1+".pp_prodcode"+"=p.pp_prodcode"
				+" group by p.pp_buyno"+")";			

			Cursor record = db.query(table, Columns, Where, Param, GroupBy, Having, null);

			rt = cursorToList(record);
			record.close();
			
		}
		
		return rt;
	}
	
	public static List<ContentValues> queryUnfixProduct(SQLiteDatabase db){
		List<ContentValues> rt = null;
		if(!UserAuth.validLogin()){
			rt = new ArrayList<ContentValues>();
		}
		else{
			Bundle loginInfo = UserAuth.getLoginInfo();
			
			String table = _TABLE1 + " inner join " + _TABLE2;
			table += " on " + _TABLE1+".pp_prodcode" + " = " + _TABLE2+".pd_prodcode";
			String[] Columns = new String[]{
					_TABLE1+".pp_id", 
					_TABLE1+".pp_operuser", 
					_TABLE1+".pp_buyno", 
					_TABLE1+".pp_buyprice", 
					_TABLE1+".pp_buyamount", 
					_TABLE1+".pp_fixprice", 
					_TABLE1+".pp_fixtime", 
					_TABLE1+".pp_buydate", 
					_TABLE2+".pd_id", 
					_TABLE2+".pd_prodname", 
					_TABLE2+".pd_prodcode", 
					_TABLE2+".pd_unit", 
					_TABLE2+".pd_sellprice", 
					_TABLE2+".pd_discount", 
			};

			String Where = _TABLE1+".pp_merchantid" + " = ? and " + _TABLE1+".pp_storeid" + " = ?";
			
			String[] Param = new String[]{loginInfo.getInt("merchantid")+"", loginInfo.getInt("storeid")+""};
			
			String GroupBy = _TABLE1+".pp_prodcode";
			
			// Keeps products whose count equals that of the first pp_buyno group of rows whose
			// pp_fixprice is not 1. For example, two unfixed purchases sharing one pp_buyno give 2
			// = 2, so the product is kept. If they have distinct pp_buyno values, the first group
			// counts 1 and the product is dropped.
			String Having = "count("+_TABLE1+".pp_buyno"+")=" +
				"(select count(*) from "+_TABLE1+" as p where "
				+"p.pp_fixprice"+" != 1"+
				" and "+_TABLE1+".pp_prodcode"+"=p.pp_prodcode"
				+" group by p.pp_buyno"+")";			

			Cursor record = db.query(table, Columns, Where, Param, GroupBy, Having, null);

			rt = cursorToList(record);
			record.close();
			
		}
		
		return rt;
	}
	
	/**
	 * A null cursor gives an empty list. The cursor must be positioned before its first row,
	 * because moveToNext advances it before each read.
	 */
	public static List<ContentValues> cursorToList(Cursor cursor){
		List<ContentValues> data = new ArrayList<ContentValues>();
		if(cursor!=null){
			while(cursor.moveToNext()){
				ContentValues values = ProductPurchase.getContentValues(cursor);
				ContentValues pdValues = ProductDetail.getContentValues(cursor);
				// A row is kept only if both helpers extracted something. putAll lets a detail key
				// overwrite a purchase key of the same name.
				if(values.size()>0 && pdValues.size()>0){
					values.putAll(pdValues);
					data.add(values);
				}
			}
		}
		return data;
	}
	
	/**
	 * Returns at most the one purchase with this pp_id, still scoped to the logged-in merchant and
	 * store.
	 */
	public static List<ContentValues> queryProductByPPID(SQLiteDatabase db, int pp_id, int fixprice){
		List<ContentValues> rt = null;
		if(!UserAuth.validLogin()){
			rt = new ArrayList<ContentValues>();
		}
		else{
			Bundle loginInfo = UserAuth.getLoginInfo();
			
			String table = _TABLE1 + " inner join " + _TABLE2;
			table += " on " + _TABLE1+".pp_prodcode" + " = " + _TABLE2+".pd_prodcode";
			// Unlike the list queries, the single-record queries also fetch pd_describe.
			String[] Columns = new String[]{
					_TABLE1+".pp_id", 
					_TABLE1+".pp_operuser", 
					_TABLE1+".pp_buyno", 
					_TABLE1+".pp_buyprice", 
					_TABLE1+".pp_buyamount", 
					_TABLE1+".pp_fixprice", 
					_TABLE1+".pp_fixtime", 
					_TABLE1+".pp_buydate", 
					_TABLE2+".pd_id", 
					_TABLE2+".pd_prodname", 
					_TABLE2+".pd_prodcode", 
					_TABLE2+".pd_unit", 
					_TABLE2+".pd_sellprice", 
					_TABLE2+".pd_discount", 
					_TABLE2+".pd_describe", 
			};

			String Where = _TABLE1+".pp_merchantid"+" = ? and " 
						+ _TABLE1+".pp_storeid" + " = ? and "
						+ _TABLE1+".pp_id" + " = ?";
			
			// Any negative fixprice turns this filter off. A value of zero or more is concatenated
			// into the SQL as an integer rather than bound.
			if(fixprice>=0){
				Where += " and "+_TABLE1+".pp_fixprice" + " = "+fixprice;
			}			
			String[] Param = new String[]{loginInfo.getInt("merchantid")+"", loginInfo.getInt("storeid")+"", pp_id+""};

			Cursor record = db.query(table, Columns, Where, Param, null, null, null);

			rt = cursorToList(record);
			record.close();			
		}
		
		return rt;
	}
	
	/**
	 * Returns the nearest earlier record that passes the same filters, or an empty list when pp_id
	 * is already the lowest.
	 */
	public static List<ContentValues> queryPrevProductByPPID(SQLiteDatabase db, int pp_id, int fixprice){
		List<ContentValues> rt = null;
		if(!UserAuth.validLogin()){
			rt = new ArrayList<ContentValues>();
		}
		else{
			Bundle loginInfo = UserAuth.getLoginInfo();
			
			String table = _TABLE1 + " inner join " + _TABLE2;
			table += " on " + _TABLE1+".pp_prodcode" + " = " + _TABLE2+".pd_prodcode";
			String[] Columns = new String[]{
					_TABLE1+".pp_id", 
					_TABLE1+".pp_operuser", 
					_TABLE1+".pp_buyno", 
					_TABLE1+".pp_buyprice", 
					_TABLE1+".pp_buyamount", 
					_TABLE1+".pp_fixprice", 
					_TABLE1+".pp_fixtime", 
					_TABLE1+".pp_buydate", 
					_TABLE2+".pd_id", 
					_TABLE2+".pd_prodname", 
					_TABLE2+".pd_prodcode", 
					_TABLE2+".pd_unit", 
					_TABLE2+".pd_sellprice", 
					_TABLE2+".pd_discount", 
					_TABLE2+".pd_describe", 
			};

			String Where = _TABLE1+".pp_merchantid"+" = ? and " 
						+ _TABLE1+".pp_storeid" + " = ? and "
						+ _TABLE1+".pp_id" + " < ?";
			
			if(fixprice>=0){
				Where += " and "+_TABLE1+".pp_fixprice" + " = "+fixprice;
			}			
			
			String[] Param = new String[]{loginInfo.getInt("merchantid")+"", loginInfo.getInt("storeid")+"", pp_id+""};
			
			// The query overload has no limit argument, so "limit 1" rides on the orderBy string.
			// With ids 4, 7 and 12 and pp_id 10, the rows below 10 sorted descending start with 7,
			// which is returned.
			String OrderBy = _TABLE1+".pp_id"+ " DESC limit 1";
			Cursor record = db.query(table, Columns, Where, Param, null, null, OrderBy);

			rt = cursorToList(record);
			record.close();			
		}
		
		return rt;
	}
	
	/**
	 * Returns the nearest later record that passes the same filters, or an empty list when pp_id
	 * is already the highest.
	 */
	public static List<ContentValues> queryNextProductByPPID(SQLiteDatabase db, int pp_id, int fixprice){
		List<ContentValues> rt = null;
		if(!UserAuth.validLogin()){
			rt = new ArrayList<ContentValues>();
		}
		else{
			Bundle loginInfo = UserAuth.getLoginInfo();
			
			String table = _TABLE1 + " inner join " + _TABLE2;
			table += " on " + _TABLE1+".pp_prodcode" + " = " + _TABLE2+".pd_prodcode";
			String[] Columns = new String[]{
					_TABLE1+".pp_id", 
					_TABLE1+".pp_operuser", 
					_TABLE1+".pp_buyno", 
					_TABLE1+".pp_buyprice", 
					_TABLE1+".pp_buyamount", 
					_TABLE1+".pp_fixprice", 
					_TABLE1+".pp_fixtime", 
					_TABLE1+".pp_buydate", 
					_TABLE2+".pd_id", 
					_TABLE2+".pd_prodname", 
					_TABLE2+".pd_prodcode", 
					_TABLE2+".pd_unit", 
					_TABLE2+".pd_sellprice", 
					_TABLE2+".pd_discount", 
					_TABLE2+".pd_describe", 
			};

			String Where = _TABLE1+".pp_merchantid"+" = ? and " 
						+ _TABLE1+".pp_storeid" + " = ? and "
						+ _TABLE1+".pp_id" + " > ?";
			
			if(fixprice>=0){
				Where += " and "+_TABLE1+".pp_fixprice" + " = "+fixprice;
			}			
			String[] Param = new String[]{loginInfo.getInt("merchantid")+"", loginInfo.getInt("storeid")+"", pp_id+""};
			
			// Ascending order with "limit 1" picks the smallest id above pp_id. With ids 4, 7 and
			// 12 and pp_id 10, that is 12.
			String OrderBy = _TABLE1+".pp_id"+" ASC limit 1";
			
			Cursor record = db.query(table, Columns, Where, Param, null, null, OrderBy);

			rt = cursorToList(record);
			record.close();			
		}
		
		return rt;
	}

}
