/*
 * Reads product-detail rows joined to their product base-info rows from SQLite, limited to the
 * logged-in user's merchant and store. Every public query method follows the same path. Without a
 * valid login it returns an empty list. Otherwise it reads merchantid and storeid from the login
 * bundle and runs a LEFT JOIN matched on product code and product SN, with both tables filtered to
 * that merchant, store and valid flag and rows ordered by pd_addtime newest first. cursorToList
 * then merges each row's two column sets into one ContentValues and closes the cursor.
 */
package com.solritro.food.pages;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.pages.sql.ProductBaseInfo;
import com.solritro.food.pages.sql.ProductDetail;

import java.util.ArrayList;
import java.util.List;

/**
 *
 *	描述：商品详情表与商品基本信息表左向连接查询
 *
 */
public class ProductDetailJoinProductBaseInfo {

	/**
	 * Detail table, the left side of every join here; its columns carry the pd_ prefix.
	 */
	private static final String _TABLE1 = "DT_ProductDetail";
	/**
	 * Base-info table, the right side of every join; its columns carry the pb_ prefix.
	 */
	private static final String _TABLE2 = "DT_ProductBaseInfo";

	
	/**
	 * 查询正常的商品详情纪录，并连接其商品基本属性信息表，
	 * 只查询商品名称、商品码、商品SN、属性值项
	 * @param db
	 * @return
	 */
	public static List<ContentValues> querySimpleList(SQLiteDatabase db) {
		// Login gate shared by every query here: without a valid login the caller gets an empty,
		// modifiable list and the database is not touched.
		List<ContentValues> list;
		if (!UserAuth.validLogin()) {
			list = new ArrayList<ContentValues>();
		} else {
			Bundle bundle = UserAuth.getLoginInfo();
			// Bundle.getInt yields 0 when the key is absent, so a login bundle without these keys
			// filters on merchant 0 and store 0.
			int merchantid = bundle.getInt("merchantid");//用户商家代码
			int storeid = bundle.getInt("storeid");//用户所属门店代码
			// Rows are paired on both code and SN, so one product code with several SNs yields one
			// joined row per SN.
			String table = _TABLE1 + " LEFT JOIN " + _TABLE2 + " ON pd_prodcode=pb_prodcode AND pd_prodsn=pb_prodsn";
			// The array holds a single string that lists every column with commas; query places it
			// into the SELECT list as written, so each name inside the string must stay
			// comma-separated.
			String[] columns = {
					"pd_prodname, " + 
					"pd_prodcode, " + 
					"pd_prodsn, " + 
					"pb_prodsn, " + 
					"pb_attrval1, " + 
					"pb_attrval2," + 
					"pb_attrval3," + 
					"pb_attrval4," + 
					"pb_attrval5," + 
					"pb_attrval6"
					};
			// The pb_ conditions sit in WHERE rather than in the ON clause, so a detail row with
			// no matching base-info row has NULL pb_ values, fails these tests and is dropped;
			// only fully joined rows come back.
			String selection = "pd_merchantid = ? AND " +
					"pd_storeid = ? AND " +
					"pb_merchantid = ? AND " +
					"pb_storeid = ? AND " +
					"pd_valid = ? AND " +
					"pb_valid = ?";
			// Values bind to the ? marks by position, so this order must follow the selection
			// string exactly; detail validity uses the literal 1 while base-info validity uses
			// ProductBaseInfo.VALUE_VALID_YES.
			String[] selectionArgs = {
					merchantid+"", //商家代码
					storeid+"", //门店代码
					merchantid+"", //商家代码
					storeid+"", //门店代码
					1+"", //有效性判断，等于1表示有效
					ProductBaseInfo.VALUE_VALID_YES + ""
					};
			Cursor cursor = db.query(table, columns, selection, selectionArgs,
					null, null, "pd_addtime DESC");
			// cursorToList closes the cursor itself, so nothing may read from it after this call.
			list = cursorToList(cursor);
			cursor.close();
		}
		return list;
	}
	
	/**
	 * 查询正常的商品详情纪录，并连接其商品基本属性信息表，
	 * 只查询商品名称、商品码、商品SN、属性值项
	 * 根据指定的商品分类类型与商品属性进行查询
	 * @param db
	 * @param prodtype
	 * @return
	 */
	public static List<ContentValues> querySimpleList(SQLiteDatabase db, int prodtype) {
		// Same query as querySimpleList(db) plus one condition: pd_prodtype must equal prodtype,
		// bound as its text form, for example 3 becomes "3".
		List<ContentValues> list;
		if (!UserAuth.validLogin()) {
			list = new ArrayList<ContentValues>();
		} else {
			Bundle bundle = UserAuth.getLoginInfo();
			int merchantid = bundle.getInt("merchantid");//用户商家代码
			int storeid = bundle.getInt("storeid");//用户所属门店代码
			String table = _TABLE1 + " LEFT JOIN " + _TABLE2 + " ON pd_prodcode=pb_prodcode AND pd_prodsn=pb_prodsn";
			String[] columns = {
					"pd_prodname, " + 
					"pd_prodcode, " + 
					"pd_prodsn, " + 
					"pb_prodsn, " + 
					"pb_attrval1, " + 
					"pb_attrval2," + 
					"pb_attrval3," + 
					"pb_attrval4," + 
					"pb_attrval5," + 
					"pb_attrval6"
					};
			String selection = "pd_merchantid = ? AND " +
					"pd_storeid = ? AND " +
					"pb_merchantid = ? AND " +
					"pb_storeid = ? AND " +
					"pd_valid = ? AND " +
					"pb_valid = ? AND " +
					"pd_prodtype = ?";
			// Seven values for seven ? marks; prodtype comes last because its condition is last in
			// the selection.
			String[] selectionArgs = {
					merchantid+"", //商家代码
					storeid+"", //门店代码
					merchantid+"", //商家代码
					storeid+"", //门店代码
					1+"", //有效性判断，等于1表示有效
					ProductBaseInfo.VALUE_VALID_YES + "", //有效性判断
					prodtype + "" //商品分类类型
					};
			Cursor cursor = db.query(table, columns, selection, selectionArgs,
					null, null, "pd_addtime DESC");
			list = cursorToList(cursor);
			cursor.close();
		}
		return list;
	}
	
	/**
	 * 查询正常的商品详情纪录，并连接其商品基本属性信息表，
	 * 根据商品码查询
	 * @param db
	 * @param prodcode
	 * @return
	 */
	public static List<ContentValues> queryByProdcode(SQLiteDatabase db, String prodcode) {
		// Selects the full detail columns plus every attribute id, key and value, narrowed to one
		// product code; every SN under that code can come back, newest first.
		List<ContentValues> list;
		if (!UserAuth.validLogin()) {
			list = new ArrayList<ContentValues>();
		} else {
			Bundle bundle = UserAuth.getLoginInfo();
			int merchantid = bundle.getInt("merchantid");//用户商家代码
			int storeid = bundle.getInt("storeid");//用户所属门店代码
			String table = _TABLE1 + " LEFT JOIN " + _TABLE2 + " ON pd_prodcode=pb_prodcode AND pd_prodsn=pb_prodsn";
			String[] columns = {
					"pd_id, " +
					"pd_prodname, " + 
					"pd_prodcode, " + 
					"pd_prodsn, " + 
					"pd_prodtype, " + 
					"pd_sales, " + 
					"pd_unit, " + 
					"pd_sellprice, " + 
					"pd_discount, " + 
					"pd_fixprice, " + 
					"pd_fixuser, " + 
					"pd_gift, " + 
					"pd_whole, " + 
					"pd_wholeprice, " + 
					"pd_wholeamount, " + 
					"pb_prodsn, " + 
					"pb_attrid1, " + 
					"pb_attrid2, " + 
					"pb_attrid3, " + 
					"pb_attrid4, " + 
					"pb_attrid5, " + 
					"pb_attrid6, " + 
					"pb_attrkey1, " + 
					"pb_attrval1, " + 
					"pb_attrkey2, " + 
					"pb_attrval2, " + 
					"pb_attrkey3," + 
					"pb_attrval3," + 
					"pb_attrkey4," + 
					"pb_attrval4," + 
					"pb_attrkey5," + 
					"pb_attrval5," + 
					"pb_attrkey6," + 
					"pb_attrval6"
					};
			String selection = "pd_merchantid = ? AND " +
					"pd_storeid = ? AND " +
					"pb_merchantid = ? AND " +
					"pb_storeid = ? AND " +
					"pd_valid = ? AND " +
					"pb_valid = ? AND " +
					"pd_prodcode = ?";
			// prodcode + "" turns a null argument into the text "null", which then has to match a
			// stored code literally.
			String[] selectionArgs = {
					merchantid+"", //商家代码
					storeid+"", //门店代码
					merchantid+"", //商家代码
					storeid+"", //门店代码
					1+"", //有效性判断，等于1表示有效
					ProductBaseInfo.VALUE_VALID_YES + "", //有效性判断
					prodcode + ""
					};
			Cursor cursor = db.query(table, columns, selection, selectionArgs,
					null, null, "pd_addtime DESC");
			list = cursorToList(cursor);
			cursor.close();
		}
		return list;
	}
	
	/**
	 * 查询正常的商品详情纪录，并连接其商品基本属性信息表，
	 * 根据商品码与商品SN查询
	 * @param db
	 * @param prodcode
	 * @param prodsn
	 * @return
	 */
	public static List<ContentValues> queryByProdcodeAndProdsn(SQLiteDatabase db, String prodcode, String prodsn) {
		// Narrows to one code and one SN; the SN is tested on pb_prodsn, which the join already
		// ties to pd_prodsn, so for joined rows it filters the same as pd_prodsn would.
		List<ContentValues> list;
		if (!UserAuth.validLogin()) {
			list = new ArrayList<ContentValues>();
		} else {
			Bundle bundle = UserAuth.getLoginInfo();
			int merchantid = bundle.getInt("merchantid");//用户商家代码
			int storeid = bundle.getInt("storeid");//用户所属门店代码
			String table = _TABLE1 + " LEFT JOIN " + _TABLE2 + " ON pd_prodcode=pb_prodcode AND pd_prodsn=pb_prodsn";
			String[] columns = {
					"pd_id, " +
					"pd_prodname, " + 
					"pd_prodcode, " + 
					"pd_prodsn, " + 
					"pd_prodtype, " + 
					"pd_sales, " + 
					"pd_unit, " + 
					"pd_sellprice, " + 
					"pd_discount, " + 
					"pd_fixprice, " + 
					"pd_fixuser, " + 
					"pd_gift, " + 
					"pd_whole, " + 
					"pd_wholeprice, " + 
					"pd_wholeamount, " + 
					"pb_prodsn, " + 
					"pb_attrid1, " + 
					"pb_attrid2, " + 
					"pb_attrid3, " + 
					"pb_attrid4, " + 
					"pb_attrid5, " + 
					"pb_attrid6, " + 
					"pb_attrkey1, " + 
					"pb_attrval1, " + 
					"pb_attrkey2, " + 
					"pb_attrval2, " + 
					"pb_attrkey3," + 
					"pb_attrval3," + 
					"pb_attrkey4," + 
					"pb_attrval4," + 
					"pb_attrkey5," + 
					"pb_attrval5," + 
					"pb_attrkey6," + 
					"pb_attrval6"
					};
			String selection = "pd_merchantid = ? AND " +
					"pd_storeid = ? AND " +
					"pb_merchantid = ? AND " +
					"pb_storeid = ? AND " +
					"pd_valid = ? AND " +
					"pb_valid = ? AND " +
					"pd_prodcode = ? AND " +
					"pb_prodsn = ?";
			// Eight values for eight ? marks; code and then SN come last to mirror the selection
			// order.
			String[] selectionArgs = {
					merchantid+"", //商家代码
					storeid+"", //门店代码
					merchantid+"", //商家代码
					storeid+"", //门店代码
					1+"", //有效性判断，等于1表示有效
					ProductBaseInfo.VALUE_VALID_YES + "", //有效性判断
					prodcode + "",
					prodsn + ""
					};
			Cursor cursor = db.query(table, columns, selection, selectionArgs,
					null, null, "pd_addtime DESC");
			list = cursorToList(cursor);
			cursor.close();
		}
		return list;
	}
	
	/**
	 * 查询正常的商品详情纪录，并连接其商品基本属性信息表，
	 * 根据商品名称查询
	 * @param db
	 * @param prodname
	 * @return
	 */
	public static List<ContentValues> queryByProdname(SQLiteDatabase db, String prodname) {
		// Exact match on pd_prodname: = compares whole strings, so a partial name or a different
		// letter case returns nothing.
		List<ContentValues> list;
		if (!UserAuth.validLogin()) {
			list = new ArrayList<ContentValues>();
		} else {
			Bundle bundle = UserAuth.getLoginInfo();
			int merchantid = bundle.getInt("merchantid");//用户商家代码
			int storeid = bundle.getInt("storeid");//用户所属门店代码
			String table = _TABLE1 + " LEFT JOIN " + _TABLE2 + " ON pd_prodcode=pb_prodcode AND pd_prodsn=pb_prodsn";
			String[] columns = {
					"pd_id, " +
					"pd_prodname, " + 
					"pd_prodcode, " + 
					"pd_prodsn, " + 
					"pd_prodtype, " + 
					"pd_sales, " + 
					"pd_unit, " + 
					"pd_sellprice, " + 
					"pd_discount, " + 
					"pd_fixprice, " + 
					"pd_fixuser, " + 
					"pd_gift, " + 
					"pd_whole, " + 
					"pd_wholeprice, " + 
					"pd_wholeamount, " + 
					"pb_prodsn, " + 
					"pb_attrid1, " + 
					"pb_attrid2, " + 
					"pb_attrid3, " + 
					"pb_attrid4, " + 
					"pb_attrid5, " + 
					"pb_attrid6, " + 
					"pb_attrkey1, " + 
					"pb_attrval1, " + 
					"pb_attrkey2, " + 
					"pb_attrval2, " + 
					"pb_attrkey3," + 
					"pb_attrval3," + 
					"pb_attrkey4," + 
					"pb_attrval4," + 
					"pb_attrkey5," + 
					"pb_attrval5," + 
					"pb_attrkey6," + 
					"pb_attrval6"
					};
			String selection = "pd_merchantid = ? AND " +
					"pd_storeid = ? AND " +
					"pb_merchantid = ? AND " +
					"pb_storeid = ? AND " +
					"pd_valid = ? AND " +
					"pb_valid = ? AND " +
					"pd_prodname = ?";
			String[] selectionArgs = {
					merchantid+"", //商家代码
					storeid+"", //门店代码
					merchantid+"", //商家代码
					storeid+"", //门店代码
					1+"", //有效性判断，等于1表示有效
					ProductBaseInfo.VALUE_VALID_YES + "", //有效性判断
					prodname + ""
					};
			Cursor cursor = db.query(table, columns, selection, selectionArgs,
					null, null, "pd_addtime DESC");
			list = cursorToList(cursor);
			cursor.close();
		}
		return list;
	}
	
	/**
	 * 把游标Cursor解析为列表对象集合
	 * @param cursor
	 * @return
	 */
	public static List<ContentValues> cursorToList(Cursor cursor) {
		// The list is created before the null check, so a null cursor still yields an empty list
		// rather than null.
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (cursor!=null) {
			// moveToNext starts before the first row, so each row is visited once and an empty
			// result adds nothing.
			while (cursor.moveToNext()) {
				ContentValues cv1 = ProductDetail.getContentValues(cursor);
				ContentValues cv2 = ProductBaseInfo.getContentValues(cursor);
				// A row is kept only when both helpers returned at least one value; putAll copies
				// the base-info values into the detail values, and base-info wins on any key both
				// share.
				if (cv1.size()>0&&cv2.size()>0) {
					cv1.putAll(cv2);
					data.add(cv1);
				}
			}
			// Closed after the last row, so callers hold only the built list and never need the
			// cursor again.
			cursor.close();
		}
		return data;
	}
	
}
