/*
 * Builds stock lists by joining product records with DT_Warehouse rows in SQLite. InventoryQuery
 * and InventoryCodeQuery read valid product/warehouse pairs and spread each row's wh_amount into
 * three derived keys, reserve, freserve and rreserve, chosen by the warehouse id or the warehouse
 * name. The two queryBy methods join product detail, base info and warehouse for the logged-in
 * merchant and store. They then merge each row through cursorToList, which hands column reading to
 * ProductDetail, ProductBaseInfo and Warehouse. Only the queryBy methods check the login.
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
 * 
 * 类说明：查询ProductBaseInfo，Warehouse进行库存查询
 */
public class InventoryNewSql {

	private final static String _TABLE1 = "DT_ProductDetail";
	private final static String _TABLE2 = "DT_ProductBaseInfo";
	private final static String _TABLE3 = "DT_Warehouse";
	
	public static List<ContentValues> InventoryQuery(SQLiteDatabase db) {
		String sql;
		List<ContentValues> cvlist = new ArrayList<ContentValues>();
		// An implicit join on both product code and serial keeps only rows where both the
		// warehouse entry and the base-info entry are valid, with the newest warehouse entry
		// first. No merchant or store filter is applied.
		sql= "select   " + InventoryNewSql._TABLE2
				+ ".pb_prodname,pb_prodcode,pb_prodsn," + InventoryNewSql._TABLE3
				+ ".wh_houseid,wh_amount,wh_prodsn"
				+ "  from   " + InventoryNewSql._TABLE2 + "," + InventoryNewSql._TABLE3
				+ "  where   " + InventoryNewSql._TABLE2 + ".pb_prodcode="
				+ InventoryNewSql._TABLE3 + ".wh_prodcode"
				+ " AND " + InventoryNewSql._TABLE2 + ".pb_prodsn = " + InventoryNewSql._TABLE3 + ".wh_prodsn"
				+ "  AND   " + InventoryNewSql._TABLE3 + ".wh_valid = 1"
				+ " AND   " + InventoryNewSql._TABLE2 + ".pb_valid = 1"
				+ " order By " + InventoryNewSql._TABLE3 + ".wh_addtime DESC";
			
		Cursor c = db.rawQuery(sql, null);
		while(c.moveToNext()){
			ContentValues cv = new ContentValues();
			int houseid = 0;
			double amount = 0.00d;
			if (c.getColumnIndex("pb_prodname") != -1)
				cv.put("pb_prodname", c.getString(c
						.getColumnIndex("pb_prodname")));
			if (c.getColumnIndex("pb_prodcode") != -1)
				cv.put("pb_prodcode", c.getString(c
						.getColumnIndex("pb_prodcode")));
			
			// This if governs only the next statement. The warehouse reads and the reserve split
			// below run for every row.
			if (c.getColumnIndex("pb_prodsn") != -1) 
				cv.put("pb_prodsn", c.getString(c.getColumnIndex("pb_prodsn")));
				if (c.getColumnIndex("wh_houseid") != -1) {
					houseid = c.getInt(c.getColumnIndex("wh_houseid"));
					cv.put("wh_houseid",
							c.getInt(c.getColumnIndex("wh_houseid")));
				}
				
				if (c.getColumnIndex("wh_amount") != -1) {
					amount = c.getDouble(c.getColumnIndex("wh_amount"));
					cv.put("wh_amount", c.getDouble(c.getColumnIndex("wh_amount")));
				}
				
				// 按仓库编号(1/2/3)把数量分到对应的库存类型
				if(houseid != 0 && houseid == 1) {
					cv.put("reserve", amount);
				}else {
					cv.put("reserve", 0);
				}
				
				if(houseid != 0 && houseid == 2) {
					cv.put("freserve", amount);
				}else {	
					cv.put("freserve", 0);
				}
				if(houseid != 0 && houseid == 3){
					cv.put("rreserve", amount);
				}else {
					cv.put("rreserve", 0);
				}
			cvlist.add(cv);
		}
		c.close();
		
		return cvlist;
	}
	/**
	 * Returns an empty list for an empty prodcode without querying. A null prodcode throws
	 * NullPointerException at equals.
	 */
	public static List<ContentValues> InventoryCodeQuery(SQLiteDatabase db, String prodcode, String prodsn) {
		String table;
		String[] columns;
		String selection;
		String[] selectionArgs;
		Cursor c;
		List<ContentValues> data = new ArrayList<ContentValues>();
		if(!prodcode.equals(""))
		{
			// A comma join of base info and warehouse. The selection matches the exact serial and
			// product code, ties the two tables on both keys, and binds wh_valid to the string 1.
			table=_TABLE2 + "," + _TABLE3;
			columns = new String[]{"pb_prodname","pb_prodcode", "pb_prodsn","wh_housename", "wh_amount"};
			selection="pb_prodsn = ?" + " and " + "pb_prodcode = ?" + " and  "+
					"pb_prodcode = wh_prodcode" +" and "+ "pb_prodsn = wh_prodsn"+" and "+
					"wh_valid = ? ";
			selectionArgs = new String[]{prodsn,prodcode,"1"};
			c = db.query(table, columns, selection, selectionArgs, null, null, null);	
			while(c.moveToNext()){
				ContentValues cv = new ContentValues();
				String housename = "";
				double amount = 0.00d;
				if (c.getColumnIndex("pb_prodname") != -1)
					cv.put("pb_prodname", c.getString(c
							.getColumnIndex("pb_prodname")));
				if (c.getColumnIndex("pb_prodcode") != -1)
					cv.put("pb_prodcode", c.getString(c
							.getColumnIndex("pb_prodcode")));
				
				if (c.getColumnIndex("pb_prodsn") != -1) 
					cv.put("pb_prodsn", c.getString(c.getColumnIndex("pb_prodsn")));
					if (c.getColumnIndex("wh_housename") != -1) {
						housename = c.getString(c.getColumnIndex("wh_housename"));
						cv.put("wh_housename",
								c.getString(c.getColumnIndex("wh_housename")));
					}
					
					if (c.getColumnIndex("wh_amount") != -1) {
						amount = c.getDouble(c.getColumnIndex("wh_amount"));
						cv.put("wh_amount", c.getDouble(c.getColumnIndex("wh_amount")));
					}
				
					// 按仓库名称把数量分到对应的库存类型
					if(housename != null && housename.equals("reserve")){
						cv.put("reserve", amount);
					}else {
						cv.put("reserve", 0);
					}
					
					if(housename != null &&housename.equals("freserve")){
						cv.put("freserve", amount);
					}else {	
						cv.put("freserve", 0);
					}
					if(housename != null &&housename.equals("rreserve")){
						cv.put("rreserve", amount);
					}else {
						cv.put("rreserve", 0);
					}
				data.add(cv);
			}
			c.close();
		}
		return data;
	}

	/**
	 * Returns product detail rows for one prodcode in the current merchant and store, with
	 * base-info and warehouse columns merged in and the newest pd_addtime first. Without a login
	 * it returns an empty list.
	 */
	public static List<ContentValues> queryByProdcodeAndWarehouse(
			SQLiteDatabase db,String prodcode) {
		String table;
		String[] columns;
		String selection;
		String[] selectionArgs;
		String orderBy;
		Cursor c;
		List<ContentValues> data;

		if (!UserAuth.validLogin()) {
			data = new ArrayList<ContentValues>();
		} else {
			Bundle user = UserAuth.getLoginInfo();
			int merchantid = user.getInt("merchantid");
			int storeid = user.getInt("storeid");
			// Left joins link detail to base info and to warehouse by code and serial. Because the
			// WHERE clause tests pb_ and wh_ columns, rows without a matching base-info or
			// warehouse record are filtered out, just as with inner joins.
			table = "(" + _TABLE1 + " LEFT JOIN " + _TABLE2 + " ON "
					+ "pd_prodcode=pb_prodcode AND "
					+ "pd_prodsn=pb_prodsn"
					+ " ) LEFT JOIN " + InventoryNewSql._TABLE3 + "  "
					+ "ON pd_prodcode=wh_prodcode AND "
					+ "pd_prodsn=wh_prodsn";
			columns = new String[] { 
					"wh_id"
					,"wh_prodname"
					,"wh_prodcode",
					"wh_prodsn",
					"pd_id"
					,"pd_prodname"
					,"pd_prodcode"
					,"pd_prodsn"
					,"pd_prodtype"
					,"pd_sales"
					,"pd_unit"
					,"pd_sellprice"
					,"pd_discount"
					,"pd_fixprice"
					,"pd_fixuser"
					,"pd_gift"
					,"pd_whole"
					,"pd_wholeprice"
					,"pd_wholeamount",
					  
					"pb_prodsn"
					,"pb_attrid1"
					,"pb_attrid2"
					,"pb_attrid3"
					,"pb_attrid4"
					,"pb_attrid5"
					,"pb_attrid6"
					,"pb_attrkey1"
					,"pb_attrval1"
					,"pb_attrkey2"
					,"pb_attrval2"
					,"pb_attrkey3"
					,"pb_attrval3"
					,"pb_attrkey4"
					,"pb_attrval4"
					,"pb_attrkey5"
					,"pb_attrval5"
					,"pb_attrkey6"
					,"pb_attrval6",
				};
			selection = "pd_merchantid = ? AND "
					+ "pd_storeid = ? AND "
					+ "pb_merchantid = ? AND "
					+ "pb_storeid = ?AND "
					+ "wh_merchantid = ? AND "
					+ "wh_storeid = ?  AND "
					+ "pd_valid = ? AND "
					+ "pb_valid = ? AND "
					+ "wh_valid = ?   AND "
					+ "pd_prodcode = ?";
			// Argument order must follow the placeholders: merchant and store three times (for pd,
			// pb and wh), then pd_valid as 1, then pb_valid and wh_valid as
			// ProductBaseInfo.VALUE_VALID_YES, then prodcode.
			selectionArgs = new String[] { merchantid + "", storeid + "",
					merchantid + "", storeid + "", merchantid + "",
					storeid + "", "1",
					ProductBaseInfo.VALUE_VALID_YES + "", 
					ProductBaseInfo.VALUE_VALID_YES + "", prodcode+""};
			orderBy = "pd_addtime DESC";

			c = db.query(table, columns, selection, selectionArgs, null, null,
					orderBy);
			data = cursorToList(c);
			c.close();
		}

		return data;
	}

	/**
	 * Narrows queryByProdcodeAndWarehouse to one serial as well as one code. It also orders by the
	 * newest warehouse entry instead of the newest detail entry.
	 */
	public static List<ContentValues> queryByProdcodeAndProdsnAndWarehouse(
			SQLiteDatabase db, String prodcode,String prodsn) {
		String table;
		String[] columns;
		String selection;
		String[] selectionArgs;
		String orderBy;
		Cursor c;
		List<ContentValues> data;

		if (!UserAuth.validLogin()) {
			data = new ArrayList<ContentValues>();
		} else {
			Bundle user = UserAuth.getLoginInfo();
			int merchantid = user.getInt("merchantid");
			int storeid = user.getInt("storeid");
			table = "(" + _TABLE1 + " LEFT JOIN " + _TABLE2 + " ON "
					+ "pd_prodcode=pb_prodcode AND "
					+ "pd_prodsn=pb_prodsn"
					+ " ) LEFT JOIN " + InventoryNewSql._TABLE3 + "  " + "ON pd_prodcode=wh_prodcode AND "
					+ "pd_prodsn=wh_prodsn";
			columns = new String[] { 
					"wh_id"
					,"wh_prodname" 
					,"wh_prodcode"
					,"wh_prodsn"
					,"pd_id"
					,"pd_prodname"
					,"pd_prodcode"
					,"pd_prodsn"
					,"pd_prodtype"
					,"pd_sales"
					,"pd_unit"
					,"pd_sellprice"
					,"pd_discount"
					,"pd_fixprice"
					,"pd_fixuser"
					,"pd_gift"
					,"pd_whole"
					,"pd_wholeprice"
					,"pd_wholeamount"
					,  
					"pb_prodsn"
					,"pb_attrid1"
					,"pb_attrid2"
					,"pb_attrid3"
					,"pb_attrid4"
					,"pb_attrid5"
					,"pb_attrid6",
					
					"pb_attrkey1"
					,"pb_attrval1"
					,"pb_attrkey2"
					,"pb_attrval2"
					,"pb_attrkey3"
					,"pb_attrval3"
					,"pb_attrkey4"
					,"pb_attrval4"
					,"pb_attrkey5"
					,"pb_attrval5"
					,"pb_attrkey6"
					,"pb_attrval6",
				};
			selection = "pd_merchantid = ? AND "
					+ "pd_storeid = ? AND "
					+ "pb_merchantid = ? AND "
					+ "pb_storeid = ? "
					+" AND " + "wh_merchantid = ? AND "
					+ "wh_storeid = ? AND "
					+ "pd_valid = ? AND "
					+ "pb_valid = ? "+" AND "
					+ "wh_valid = ? "+" AND "
					+ "pd_prodcode = ? AND "
					+ "pb_prodsn = ? ";

			// Here wh_valid is bound to the literal 1 while pb_valid uses
			// ProductBaseInfo.VALUE_VALID_YES. The last two arguments bind pd_prodcode and
			// pb_prodsn.
			selectionArgs = new String[] { merchantid + "", storeid + "",
					merchantid + "", storeid + "",
					merchantid + "", storeid + "", 
					"1",
					ProductBaseInfo.VALUE_VALID_YES + "", 
					"1", 
					prodcode+"",prodsn+""};
			orderBy = "wh_addtime DESC";

			c = db.query(table, columns, selection, selectionArgs, null, null,
					orderBy);
			data = cursorToList(c);
			c.close();
		}

		return data;
	}

	/**
	 * Each row is read three times, once per table helper, and kept only if all three maps are
	 * non-empty. putAll lets base-info values, and then warehouse values, overwrite any key
	 * already present. This method closes the cursor itself before returning.
	 */
	public static List<ContentValues> cursorToList(Cursor c) {
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (c != null) {
			while (c.moveToNext()) {
				ContentValues cv = ProductDetail.getContentValues(c);
				ContentValues cvbase  = ProductBaseInfo.getContentValues(c);
				ContentValues cvware = Warehouse.getContentValues(c);
				if(cv.size() > 0 && cvbase.size() > 0 && cvware.size() > 0) {
					cv.putAll(cvbase);
					cv.putAll(cvware);
					data.add(cv);
				}
				
			}
			c.close();
		}

		return data;
	}
}
