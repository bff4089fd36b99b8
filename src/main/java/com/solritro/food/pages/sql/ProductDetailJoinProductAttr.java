/*
 * Reads products of the logged-in merchant and store and returns them as lists of ContentValues,
 * each product joined with its attribute rows collapsed into one row. Every query method first
 * checks the login and takes merchantid and storeid from the login Bundle. Each then builds the
 * same LEFT JOIN of DT_ProductDetail onto a grouped DT_ProductAttr subquery, and the methods
 * differ only in their column list, extra filter and paging. All of them hand the cursor to
 * cursorToList, which merges the detail and attribute fields that ProductDetail and ProductAttr
 * read from each row.
 */
package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.solritro.food.inc.UserAuth;

import java.util.ArrayList;
import java.util.List;

public class ProductDetailJoinProductAttr {

	/**
	 * Product table and the left side of every join; its pd_ columns carry the merchant, store and
	 * validity filters.
	 */
	private final static String _TABLE1 = "DT_ProductDetail";
	/**
	 * Attribute table, read only through the grouped subquery, which applies its own
	 * pa_merchantid, pa_storeid and pa_valid filters.
	 */
	private final static String _TABLE2 = "DT_ProductAttr";
	
	/**
	 * Returns every valid product of the current merchant and store, newest pd_addtime first.
	 */
	public static List<ContentValues> queryAll(SQLiteDatabase database){ 
		List<ContentValues> data = new ArrayList<ContentValues>();
		// Without a login there are no ids to filter by, so the database is not touched and the
		// empty list is returned.
		if (!UserAuth.validLogin()) {
			return data;
		}
		Bundle user = UserAuth.getLoginInfo();	
		int merchid = user.getInt("merchantid");
		int storeid = user.getInt("storeid");
		
		// The subquery groups attribute rows by pa_prodsn and joins each group's positions, keys
		// and values into comma-separated strings, so a product with three attributes still yields
		// one joined row. Because it is a LEFT JOIN, products with no matching attributes still
		// appear, with null pa_ columns.
		String table = _TABLE1 +
				" LEFT JOIN (SELECT pa_prodcode,pa_prodsn,group_concat(CAST(pa_attrpos as char)) as pa_attrposition," +
				"group_concat(pa_attrkey) as pa_attrkey," + 
				"group_concat(pa_attrkey) as pa_attrkey,group_concat(pa_attrvalue) as pa_attrvalue,pa_is_barcode,pa_valid" +
				" FROM " + _TABLE2 + " WHERE pa_merchantid = " + merchid + " AND pa_storeid = " + storeid + 
				" AND pa_valid = " + ProductAttr.VALUE_VALID_YES + " GROUP BY pa_prodsn ORDER BY pa_attrpos ASC)" +
				" ON pd_prodsn=pa_prodsn";
		
		// The array holds a single string, which query() places into the SELECT clause as written,
		// so its commas separate the columns.
		String[] columns = {"pd_id, pd_prodname, pd_prodcode, pd_prodtype, pd_unit, pd_prodsn, pd_fixprice, pd_sellprice, pd_discount, pa_attrposition, pa_attrkey, pa_attrvalue, pa_is_barcode"};
		String selection = "pd_merchantid = ? AND pd_storeid = ? AND pd_valid = ?";
		// pd_valid is matched against the literal "1", while the subquery uses
		// ProductAttr.VALUE_VALID_YES for pa_valid.
		String[] selectionArgs = {merchid+"", storeid+"", "1"};
		String orderBy = "pd_addtime DESC";
		
		Cursor cur = database.query(table, columns, selection, selectionArgs, null, null, orderBy);
		data = cursorToList(cur);
		cur.close();
		return data;
	}
	
	/**
	 * Paged form of queryAll that also returns pd_sales.
	 */
	public static List<ContentValues> queryAllLimit(SQLiteDatabase db, int LimitSta, int LimitEnd){
		List<ContentValues> data = new ArrayList<ContentValues>();
		if(!UserAuth.validLogin()){
			return data;
		}
		Bundle user = UserAuth.getLoginInfo();
		int merchid = user.getInt("merchantid");
		int storeid = user.getInt("storeid");
		// SQLite reads "a,b" as offset then count, so LimitSta 20 and LimitEnd 10 skip 20 rows and
		// return at most 10; LimitEnd is a row count, not an end index.
		String Limit = LimitSta + "," + LimitEnd;
		
		String table = _TABLE1 +
				" LEFT JOIN (SELECT pa_prodcode,pa_prodsn,group_concat(CAST(pa_attrpos as char)) as pa_attrposition," +
				"group_concat(pa_attrkey) as pa_attrkey," + 
				"group_concat(pa_attrkey) as pa_attrkey,group_concat(pa_attrvalue) as pa_attrvalue,pa_is_barcode,pa_valid" +
				" FROM " + _TABLE2 + " WHERE pa_merchantid = " + merchid + " AND pa_storeid = " + storeid + 
				" AND pa_valid = " + ProductAttr.VALUE_VALID_YES + " GROUP BY pa_prodsn ORDER BY pa_attrpos ASC)" +
				" ON pd_prodsn=pa_prodsn";
		String[] columns = {"pd_id, pd_prodname, pd_prodcode, pd_prodtype, pd_unit, pd_prodsn, pd_fixprice, pd_sellprice, pd_discount, pa_attrposition, pa_attrkey, pa_attrvalue, pa_is_barcode,pd_sales"};
		String selection = "pd_merchantid = ? AND pd_storeid = ? AND pd_valid = ?";
		String[] selectionArgs = {merchid+"", storeid+"", "1"};
		String orderBy = "pd_addtime DESC";
		
		Cursor cur = db.query(table, columns, selection, selectionArgs, null, null, orderBy,Limit);
		data = cursorToList(cur);
		cur.close();
		return data;
		
	}
	
	/**
	 * Same rows as queryAll, restricted to products whose pd_fixprice is 1.
	 */
	public static List<ContentValues> queryFix(SQLiteDatabase database){ 
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) {
			return data;
		}
		Bundle user = UserAuth.getLoginInfo();	
		int merchid = user.getInt("merchantid");
		int storeid = user.getInt("storeid");
		
		String table = _TABLE1 +
				" LEFT JOIN (SELECT pa_prodcode,pa_prodsn,group_concat(CAST(pa_attrpos as char)) as pa_attrposition," +
				"group_concat(pa_attrkey) as pa_attrkey," + 
				"group_concat(pa_attrkey) as pa_attrkey,group_concat(pa_attrvalue) as pa_attrvalue,pa_is_barcode,pa_valid" +
				" FROM " + _TABLE2 + " WHERE pa_merchantid = " + merchid + " AND pa_storeid = " + storeid + 
				" AND pa_valid = " + ProductAttr.VALUE_VALID_YES + " GROUP BY pa_prodsn ORDER BY pa_attrpos ASC)" +
				" ON pd_prodsn=pa_prodsn";
		
		String[] columns = {"pd_id, pd_prodname, pd_prodcode, pd_prodtype, pd_unit, pd_prodsn, pd_fixprice, pd_sellprice, pd_discount, pa_attrposition, pa_attrkey, pa_attrvalue, pa_is_barcode"};
		String selection = "pd_merchantid = ? AND pd_storeid = ? AND pd_valid = ? AND pd_fixprice = ?";
		String[] selectionArgs = {merchid+"", storeid+"", "1", "1"};
		String orderBy = "pd_addtime DESC";
		
		Cursor cur = database.query(table, columns, selection, selectionArgs, null, null, orderBy);
		data = cursorToList(cur);
		cur.close();
		return data;
	}
	
	/**
	 * Counterpart of queryFix for pd_fixprice 0; a product with any other pd_fixprice value is
	 * returned by neither method.
	 */
	public static List<ContentValues> queryUnFix(SQLiteDatabase database){ 
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) {
			return data;
		}
		Bundle user = UserAuth.getLoginInfo();	
		int merchid = user.getInt("merchantid");
		int storeid = user.getInt("storeid");
		
		String table = _TABLE1 +
				" LEFT JOIN (SELECT pa_prodcode,pa_prodsn,group_concat(CAST(pa_attrpos as char)) as pa_attrposition," +
				"group_concat(pa_attrkey) as pa_attrkey," + 
				"group_concat(pa_attrkey) as pa_attrkey,group_concat(pa_attrvalue) as pa_attrvalue,pa_is_barcode,pa_valid" +
				" FROM " + _TABLE2 + " WHERE pa_merchantid = " + merchid + " AND pa_storeid = " + storeid + 
				" AND pa_valid = " + ProductAttr.VALUE_VALID_YES + " GROUP BY pa_prodsn ORDER BY pa_attrpos ASC)" +
				" ON pd_prodsn=pa_prodsn";
		
		String[] columns = {"pd_id, pd_prodname, pd_prodcode, pd_prodtype, pd_unit, pd_prodsn, pd_fixprice, pd_sellprice, pd_discount, pa_attrposition, pa_attrkey, pa_attrvalue, pa_is_barcode"};
		String selection = "pd_merchantid = ? AND pd_storeid = ? AND pd_valid = ? AND pd_fixprice = ?";
		String[] selectionArgs = {merchid+"", storeid+"", "1", "0"};
		String orderBy = "pd_addtime DESC";
		
		Cursor cur = database.query(table, columns, selection, selectionArgs, null, null, orderBy);
		data = cursorToList(cur);
		cur.close();
		return data;
	}

	/**
	 * Looks up products that match both pd_prodcode and pd_prodsn exactly, with a wider column
	 * list that adds sales, gift and wholesale fields.
	 */
	public static List<ContentValues> queryByProdcodeAndProdsn(SQLiteDatabase database, String prodcode, String prodsn){
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) {
			return data;
		}
		Bundle user = UserAuth.getLoginInfo();	
		int merchid = user.getInt("merchantid");
		int storeid = user.getInt("storeid");
		
		String table = _TABLE1 +
				" LEFT JOIN (SELECT pa_prodcode,pa_prodsn,group_concat(CAST(pa_attrpos as char)) as pa_attrposition," +
				"group_concat(pa_attrkey) as pa_attrkey," + 
				"group_concat(pa_attrkey) as pa_attrkey,group_concat(pa_attrvalue) as pa_attrvalue,pa_is_barcode,pa_valid" +
				" FROM " + _TABLE2 + " WHERE pa_merchantid = " + merchid + " AND pa_storeid = " + storeid + 
				" AND pa_valid = " + ProductAttr.VALUE_VALID_YES + " GROUP BY pa_prodsn ORDER BY pa_attrpos ASC)" +
				" ON pd_prodsn=pa_prodsn";
		
		String[] columns = {"pd_id, pd_prodname, pd_prodcode, "
				+ "pd_prodtype, pd_sales, pd_unit, pd_prodsn, pd_sellprice, pd_discount, pd_fixprice, pd_gift, pd_whole, pd_wholeprice, pd_wholeamount, "
				+ "pa_attrposition, pa_attrkey, pa_attrvalue, pa_is_barcode"};
		String selection = "pd_merchantid = ? AND pd_storeid = ? AND pd_valid = ? AND pd_prodcode = ? AND pd_prodsn = ?";
		// Both values are bound through ?, and the + "" concatenation turns a null argument into
		// the text "null", which is then matched literally.
		String[] selectionArgs = {merchid+"", storeid+"", "1",prodcode+"",prodsn+""};
		String orderby = "pd_addtime DESC";
		
		Cursor cur = database.query(table, columns, selection, selectionArgs, null, null, orderby);
		data = cursorToList(cur);
		cur.close();
		return data;
	}
	
	/**
	 * Exact match in which the single search text may equal either the product code or the product
	 * name.
	 */
	public static List<ContentValues> queryByProdcodeOrProdname(SQLiteDatabase db, String search){
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) {
			return data;
		}
		Bundle user = UserAuth.getLoginInfo();	
		int merchid = user.getInt("merchantid");
		int storeid = user.getInt("storeid");
		
		String table = _TABLE1 +
				" LEFT JOIN (SELECT pa_prodcode,pa_prodsn,group_concat(CAST(pa_attrpos as char)) as pa_attrposition," +
				"group_concat(pa_attrkey) as pa_attrkey," + 
				"group_concat(pa_attrkey) as pa_attrkey,group_concat(pa_attrvalue) as pa_attrvalue,pa_is_barcode,pa_valid" +
				" FROM " + _TABLE2 + " WHERE pa_merchantid = " + merchid + " AND pa_storeid = " + storeid + 
				" AND pa_valid = " + ProductAttr.VALUE_VALID_YES + " GROUP BY pa_prodsn ORDER BY pa_attrpos ASC)" +
				" ON pd_prodsn=pa_prodsn";
		
		String[] columns = {"pd_id, pd_prodname, pd_prodcode, "
					+ "pd_prodtype, pd_sales, pd_unit, pd_prodsn, pd_sellprice, pd_discount, pd_fixprice, pd_gift, pd_whole, pd_wholeprice, pd_wholeamount, "
					+ "pa_attrposition, pa_attrkey, pa_attrvalue, pa_is_barcode"};
		String selection = "pd_merchantid = ? AND pd_storeid = ? AND pd_valid = ? AND (pd_prodcode = ? OR pd_prodname = ?)";
		String[] selectionArgs = {merchid+"", storeid+"", "1", search+"", search+""};
		String orderBy = "pd_addtime DESC";
		
		Cursor cur = db.query(table, columns, selection, selectionArgs, null, null, orderBy);
		data = cursorToList(cur);
		cur.close();
		return data;
	}
	
	/**
	 * Substring search over code or name, using the same joined columns as the exact lookups.
	 */
	public static List<ContentValues> queryLikeProdcodeOrProdname(SQLiteDatabase db, String search){
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (!UserAuth.validLogin()) {
			return data;
		}
		Bundle user = UserAuth.getLoginInfo();	
		int merchid = user.getInt("merchantid");
		int storeid = user.getInt("storeid");
		
		String table = _TABLE1 +
				" LEFT JOIN (SELECT pa_prodcode,pa_prodsn,group_concat(CAST(pa_attrpos as char)) as pa_attrposition," +
				"group_concat(pa_attrkey) as pa_attrkey," + 
				"group_concat(pa_attrkey) as pa_attrkey,group_concat(pa_attrvalue) as pa_attrvalue,pa_is_barcode,pa_valid" +
				" FROM " + _TABLE2 + " WHERE pa_merchantid = " + merchid + " AND pa_storeid = " + storeid + 
				" AND pa_valid = " + ProductAttr.VALUE_VALID_YES + " GROUP BY pa_prodsn ORDER BY pa_attrpos ASC)" +
				" ON pd_prodsn=pa_prodsn";
		
		String[] columns = {"pd_id, pd_prodname, pd_prodcode, "
					+ "pd_prodtype, pd_sales, pd_unit, pd_prodsn, pd_sellprice, pd_discount, pd_fixprice, pd_gift, pd_whole, pd_wholeprice, pd_wholeamount, "
					+ "pa_attrposition, pa_attrkey, pa_attrvalue, pa_is_barcode"};
		String selection = "pd_merchantid = ? AND pd_storeid = ? AND pd_valid = ? AND (pd_prodcode LIKE ? OR pd_prodname LIKE ?)";
		// The text is wrapped in % on both sides, so "ab" matches any code or name containing ab.
		// A % or _ inside search keeps its LIKE meaning, and SQLite's LIKE ignores ASCII case by
		// default.
		String[] selectionArgs = {merchid+"", storeid+"", "1", "%"+search+"%", "%"+search+"%"};
		String orderBy = "pd_addtime DESC";
		
		Cursor cur = db.query(table, columns, selection, selectionArgs, null, null, orderBy);
		data = cursorToList(cur);
		cur.close();
		return data;
	}
	
	/**
	 * Merges each row's product fields and attribute fields into one ContentValues.
	 * ProductDetail.getContentValues and ProductAttr.getContentValues each read their own columns
	 * from the same cursor row.
	 */
	public static List<ContentValues> cursorToList(Cursor cursor){
		List<ContentValues> data = new ArrayList<ContentValues>();
		if(cursor != null){
			while(cursor.moveToNext()){
				ContentValues detail = ProductDetail.getContentValues(cursor);
				ContentValues attr = ProductAttr.getContentValues(cursor);
				// A row is kept only when both helpers return at least one entry.
				if(detail.size() > 0 && attr.size() > 0){
					// putAll copies the attribute entries into the detail map; when both maps
					// share a key, the attribute value wins.
					detail.putAll(attr);
					data.add(detail);
				}
			}
			// The cursor is closed here once reading ends. A null cursor yields an empty list.
			cursor.close();
		}
		return data;
	}
}
