/*
 * Reads stock totals for the logged-in merchant and store by joining DT_Warehouse rows to
 * DT_Barcodes rows on product code, then summing the reserve, freserve and rreserve columns per
 * product name, style, color and size. Each query method first checks UserAuth.validLogin and
 * returns an empty list or map when it fails; otherwise it binds merchantid and storeid from the
 * login Bundle as the first two arguments. Rows are converted either by cursorToList, which merges
 * the Warehouse and Barcodes converters, or by cursorToHashMap, which groups the rows that
 * getContentValues builds under a key from name, style and color. Each query closes its cursor
 * once the rows are copied.
 */
package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.MD5;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WarehouseJoinBarcodes {
	private final static String _TABLE1 = "DT_Warehouse";
	private final static String _TABLE2 = "DT_Barcodes";

	public static List<ContentValues> queryStyleColorSizeWarehouse(SQLiteDatabase db) {
		List<ContentValues> data;
		if (!UserAuth.validLogin()) {
			data = new ArrayList<ContentValues>();
		} else {
			Bundle loginInfo = UserAuth.getLoginInfo();
			// A comma-separated table list is a cross join in SQLite; only the wh_prodcode =
			// bc_prodcode condition added to the selection pairs each warehouse row with its own
			// barcode rows instead of every barcode row.
			String table = _TABLE1 + "," + _TABLE2;

			// The three reserve columns are added per warehouse row and then summed over the
			// group. For example, rows with (reserve, freserve, rreserve) of (3, 1, 0) and (2, 0,
			// 1) in one group give wh_reserve 7.
			String[] columns = new String[] {
					"SUM("+_TABLE1+".wh_reserve"+" + "+_TABLE1+".wh_freserve"+" + "+_TABLE1+".wh_rreserve) AS wh_reserve",
					_TABLE2 + ".bc_prodcode", _TABLE2 + ".bc_prodname", _TABLE2 + ".bc_namestyle", _TABLE2 + ".bc_namecolor",
					_TABLE2 + ".bc_namesize", _TABLE2 + ".bc_barcodestyle", _TABLE2 + ".bc_barcodecolor",
					_TABLE2 + ".bc_barcodesize" };
			String selection = _TABLE1 + ".wh_merchantid = ? AND " + _TABLE1 + ".wh_storeid = ?";
			selection += " AND " + _TABLE1 + ".wh_prodcode = " + _TABLE2 + ".bc_prodcode";

			// Bundle.getInt returns 0 for a missing key, so an absent id binds the text "0" rather
			// than failing.
			String[] selectionArgs = new String[] { "" + loginInfo.getInt("merchantid"), "" + loginInfo.getInt("storeid") };

			// One output row per name, style, color and size. Selected columns outside this list,
			// such as bc_prodcode and the bc_name columns, take their value from one row of the
			// group under SQLite's bare-column rule.
			String groupBy = _TABLE2
					+ ".bc_prodname,"
					+ _TABLE2
					+ ".bc_barcodestyle,"
					+ _TABLE2 + ".bc_barcodecolor," + _TABLE2 + ".bc_barcodesize";

			// No ORDER BY is passed, so the row order is whatever SQLite produces.
			Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, null, null);

			data = cursorToList(cursor);
			// cursorToList copies every row into ContentValues first, so closing here leaves the
			// returned list usable.
			cursor.close();
		}
		return data;
	}

	/**
	 * Narrows the first query to one name, style and color and groups only by size, so the result
	 * has one row per size of that product variant.
	 */
	public static List<ContentValues> queryStyleColorSizeWarehouse(SQLiteDatabase db,String prodname,String barcodestyle,String barcodecolor) {
		List<ContentValues> data;
		if (!UserAuth.validLogin()) {
			data = new ArrayList<ContentValues>();
		} else {
			Bundle loginInfo = UserAuth.getLoginInfo();
			String table = _TABLE1 + "," + _TABLE2;

			String[] columns = new String[] {
					"SUM("+_TABLE1+".wh_reserve"+" + "+_TABLE1+".wh_freserve"+" + "+_TABLE1+".wh_rreserve) AS wh_reserve",
					_TABLE2 + ".bc_prodcode", _TABLE2 + ".bc_prodname", _TABLE2 + ".bc_namestyle", _TABLE2 + ".bc_namecolor",
					_TABLE2 + ".bc_namesize", _TABLE2 + ".bc_barcodestyle", _TABLE2 + ".bc_barcodecolor",
					_TABLE2 + ".bc_barcodesize" };
			
			String selection = _TABLE1 + ".wh_merchantid = ? AND " + _TABLE1 + ".wh_storeid = ?";
			selection += " AND "+ _TABLE2 + ".bc_prodname = ?";
			selection += " AND "+ _TABLE2 + ".bc_barcodestyle = ?";
			selection += " AND "+ _TABLE2 + ".bc_barcodecolor = ?";
			// The order of the ? placeholders here must match the order of selectionArgs below:
			// merchant, store, name, style, color.
			selection += " AND " + _TABLE1 + ".wh_prodcode = " + _TABLE2 + ".bc_prodcode";

			// Each argument is joined to an empty string, so a null argument binds the text "null"
			// and matches only rows holding that exact text.
			String[] selectionArgs = new String[] { "" + loginInfo.getInt("merchantid"), "" + loginInfo.getInt("storeid") ,"" + prodname,"" + barcodestyle,"" + barcodecolor};

			String groupBy = _TABLE2 + ".bc_barcodesize";

			Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, null, null);

			data = cursorToList(cursor);
			cursor.close();
		}
		return data;
	}
	
	/**
	 * Unlike queryStyleColorSizeWarehouseMap, returns the grand total as wh_reserves and also each
	 * reserve sum under its own column name. For example, one row with reserve 3, freserve 1 and
	 * rreserve 2 yields wh_reserves 6, wh_reserve 3, wh_freserve 1 and wh_rreserve 2.
	 */
	public static HashMap<String,ArrayList<ContentValues>>queryStyleColorSizeWarehouselistMap(SQLiteDatabase db){
		HashMap<String,ArrayList<ContentValues>> data = new HashMap<String,ArrayList<ContentValues>>();
		if (UserAuth.validLogin()) {
			Bundle loginInfo = UserAuth.getLoginInfo();
			String table = _TABLE1 + "," + _TABLE2;
			String[] columns = new String[] {
					"SUM("+_TABLE1+".wh_reserve"+" + "+_TABLE1+".wh_freserve"+" + "+_TABLE1+".wh_rreserve) AS wh_reserves",
					"SUM("+_TABLE1+".wh_rreserve) AS wh_rreserve",
					"SUM( "+_TABLE1+".wh_freserve) AS wh_freserve",
					"SUM("+_TABLE1+".wh_reserve) AS wh_reserve",
					_TABLE2 + ".bc_prodcode", _TABLE2 + ".bc_prodname", _TABLE2 + ".bc_namestyle", _TABLE2 + ".bc_namecolor",
					_TABLE2 + ".bc_namesize", _TABLE2 + ".bc_barcodestyle", _TABLE2 + ".bc_barcodecolor",
					_TABLE2 + ".bc_barcodesize" };
			String selection = _TABLE1 + ".wh_merchantid = ? AND " + _TABLE1 + ".wh_storeid = ?";
			selection += " AND " + _TABLE1 + ".wh_prodcode = " + _TABLE2 + ".bc_prodcode";
			String[] selectionArgs = new String[] { "" + loginInfo.getInt("merchantid"), "" + loginInfo.getInt("storeid") };
			
			String groupBy = _TABLE2
								+ ".bc_prodname,"
								+ _TABLE2 + ".bc_barcodestyle,"
								+ _TABLE2 + ".bc_barcodecolor,"
								+ _TABLE2 + ".bc_barcodesize";

			Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, null, null);
			
			// The map starts empty and is replaced here, so a login that passes but finds no rows
			// still returns an empty map.
			data = cursorToHashMap(cursor);
			cursor.close();
		}
		return data;
	}
	/**
	 * Same join and grouping as the first list query, but the rows are grouped into a map, with
	 * the summed total under wh_reserve rather than wh_reserves.
	 */
	public static HashMap<String,ArrayList<ContentValues>>queryStyleColorSizeWarehouseMap(SQLiteDatabase db){
		HashMap<String,ArrayList<ContentValues>> data = new HashMap<String,ArrayList<ContentValues>>();
		if (UserAuth.validLogin()) {
			Bundle loginInfo = UserAuth.getLoginInfo();
			String table = _TABLE1 + "," + _TABLE2;
			String[] columns = new String[] {
					"SUM("+_TABLE1+".wh_reserve"+" + "+_TABLE1+".wh_freserve"+" + "+_TABLE1+".wh_rreserve) AS wh_reserve",
					_TABLE2 + ".bc_prodcode", _TABLE2 + ".bc_prodname", _TABLE2 + ".bc_namestyle", _TABLE2 + ".bc_namecolor",
					_TABLE2 + ".bc_namesize", _TABLE2 + ".bc_barcodestyle", _TABLE2 + ".bc_barcodecolor",
					_TABLE2 + ".bc_barcodesize" };
			String selection = _TABLE1 + ".wh_merchantid = ? AND " + _TABLE1 + ".wh_storeid = ?";
			selection += " AND " + _TABLE1 + ".wh_prodcode = " + _TABLE2 + ".bc_prodcode";
			String[] selectionArgs = new String[] { "" + loginInfo.getInt("merchantid"), "" + loginInfo.getInt("storeid") };
			
			String groupBy = _TABLE2
									+ ".bc_prodname,"
									+ _TABLE2
									+ ".bc_barcodestyle,"
									+ _TABLE2 + ".bc_barcodecolor," + _TABLE2 + ".bc_barcodesize";
			
			Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, null, null);
			
			data = cursorToHashMap(cursor);
			cursor.close();
		}
		return data;
	}

	/**
	 * Groups the rows so that each key's list holds every size row of one name, style and color,
	 * in cursor order. A null or empty cursor gives an empty map. The loop starts with moveToNext,
	 * so the cursor must be positioned before its first row.
	 */
	public static HashMap<String,ArrayList<ContentValues>> cursorToHashMap(Cursor cursor){
		HashMap<String,ArrayList<ContentValues>> data = new HashMap<String,ArrayList<ContentValues>>();
		if (cursor!=null && cursor.getCount()!=0) {
			while (cursor.moveToNext()) {
				ContentValues cv = WarehouseJoinBarcodes.getContentValues(cursor);
				// A row lacking any of the three key columns, or holding NULL in one, is dropped,
				// not grouped under a partial key.
				if (cv.getAsString("bc_prodname") != null && cv.getAsString("bc_barcodestyle") != null && cv.getAsString("bc_barcodecolor") != null) {
					// getAsString returns null for a NULL column value; such rows were excluded
					// above, so trim() here always has a value.
					String prodname = cv.getAsString("bc_prodname").trim();
					String barcodeStyle = cv.getAsString("bc_barcodestyle").trim();
					String barcodeColor = cv.getAsString("bc_barcodecolor").trim();
					// The trimmed parts are joined with no separator before being passed to
					// MD5.md5, so a caller looking up a group must build the key from the same
					// trimmed values in the same order.
					String codeKey = MD5.md5(prodname+barcodeStyle+barcodeColor);
					// The first row for a key creates its list, and later rows with that key are
					// appended to it.
					if (data.containsKey(codeKey)) {
						data.get(codeKey).add(cv);
					}else{
						ArrayList<ContentValues> list = new ArrayList<ContentValues>();
						list.add(cv);
						data.put(codeKey, list);
					}
				}
			}
		}
		return data;
	}
	
	
	/**
	 * Each row is read by both the Warehouse and Barcodes converters and kept only when both
	 * return at least one value. On a shared key, putAll lets the barcode value replace the
	 * warehouse value. An empty cursor gives an empty list.
	 */
	public static List<ContentValues> cursorToList(Cursor cursor) {
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ContentValues warehouse = Warehouse.getContentValues(cursor);
				ContentValues barcode = Barcodes.getContentValues(cursor);
				if (warehouse.size() > 0 && barcode.size() > 0) {
					warehouse.putAll(barcode);
					data.add(warehouse);
				}
			}
		}
		return data;
	};

	/**
	 * Copies each known column that the cursor contains; getColumnIndex returns -1 for an absent
	 * column, so one method serves queries with different column sets, such as wh_reserves, which
	 * only the listMap query selects. Ids, bc_from, bc_valid and the reserve sums are read as
	 * ints, and the other columns are read as strings.
	 */
	public static ContentValues getContentValues(Cursor cursor) {
		ContentValues cv = new ContentValues();
		if (cursor.getColumnIndex("bc_id") != -1) {
			cv.put("bc_id", cursor.getInt(cursor.getColumnIndex("bc_id")));
		}
		if (cursor.getColumnIndex("bc_merchantid") != -1) {
			cv.put("bc_merchantid", cursor.getInt(cursor.getColumnIndex("bc_merchantid")));
		}
		if (cursor.getColumnIndex("bc_storeid") != -1) {
			cv.put("bc_storeid", cursor.getInt(cursor.getColumnIndex("bc_storeid")));
		}
		if (cursor.getColumnIndex("bc_from") != -1) {
			cv.put("bc_from", cursor.getInt(cursor.getColumnIndex("bc_from")));
		}
		if (cursor.getColumnIndex("bc_operuser") != -1) {
			cv.put("bc_operuser", cursor.getString(cursor.getColumnIndex("bc_operuser")));
		}
		if (cursor.getColumnIndex("bc_prodcode") != -1) {
			cv.put("bc_prodcode", cursor.getString(cursor.getColumnIndex("bc_prodcode")));
		}
		if (cursor.getColumnIndex("bc_prodname") != -1) {
			cv.put("bc_prodname", cursor.getString(cursor.getColumnIndex("bc_prodname")));
		}
		if (cursor.getColumnIndex("bc_barcodestyle") != -1) {
			cv.put("bc_barcodestyle", cursor.getString(cursor.getColumnIndex("bc_barcodestyle")));
		}
		if (cursor.getColumnIndex("bc_barcodecolor") != -1) {
			cv.put("bc_barcodecolor", cursor.getString(cursor.getColumnIndex("bc_barcodecolor")));
		}
		if (cursor.getColumnIndex("bc_barcodesize") != -1) {
			cv.put("bc_barcodesize", cursor.getString(cursor.getColumnIndex("bc_barcodesize")));
		}
		if (cursor.getColumnIndex("bc_barcodeone") != -1) {
			cv.put("bc_barcodeone", cursor.getString(cursor.getColumnIndex("bc_barcodeone")));
		}
		if (cursor.getColumnIndex("bc_barcodetwo") != -1) {
			cv.put("bc_barcodetwo", cursor.getString(cursor.getColumnIndex("bc_barcodetwo")));
		}
		if (cursor.getColumnIndex("bc_barcodethree") != -1) {
			cv.put("bc_barcodethree", cursor.getString(cursor.getColumnIndex("bc_barcodethree")));
		}
		if (cursor.getColumnIndex("bc_namestyle") != -1) {
			cv.put("bc_namestyle", cursor.getString(cursor.getColumnIndex("bc_namestyle")));
		}
		if (cursor.getColumnIndex("bc_namecolor") != -1) {
			cv.put("bc_namecolor", cursor.getString(cursor.getColumnIndex("bc_namecolor")));
		}
		if (cursor.getColumnIndex("bc_namesize") != -1) {
			cv.put("bc_namesize", cursor.getString(cursor.getColumnIndex("bc_namesize")));
		}
		if (cursor.getColumnIndex("bc_nameone") != -1) {
			cv.put("bc_nameone", cursor.getString(cursor.getColumnIndex("bc_nameone")));
		}
		if (cursor.getColumnIndex("bc_nametwo") != -1) {
			cv.put("bc_nametwo", cursor.getString(cursor.getColumnIndex("bc_nametwo")));
		}
		if (cursor.getColumnIndex("bc_namethree") != -1) {
			cv.put("bc_namethree", cursor.getString(cursor.getColumnIndex("bc_namethree")));
		}
		if (cursor.getColumnIndex("bc_valid") != -1) {
			cv.put("bc_valid", cursor.getInt(cursor.getColumnIndex("bc_valid")));
		}
		if (cursor.getColumnIndex("bc_addtime") != -1) {
			cv.put("bc_addtime", cursor.getString(cursor.getColumnIndex("bc_addtime")));
		}
		if (cursor.getColumnIndex("bc_remark") != -1) {
			cv.put("bc_remark", cursor.getString(cursor.getColumnIndex("bc_remark")));
		}
		// wh_reserves is read before wh_reserve; the two are separate keys, so both survive when
		// the listMap query selects both.
		if (cursor.getColumnIndex("wh_reserves") != -1) {
			cv.put("wh_reserves", cursor.getInt(cursor.getColumnIndex("wh_reserves")));
		}
		if (cursor.getColumnIndex("wh_reserve") != -1) {
			cv.put("wh_reserve", cursor.getInt(cursor.getColumnIndex("wh_reserve")));
		}
		if (cursor.getColumnIndex("wh_freserve") != -1) {
			cv.put("wh_freserve", cursor.getInt(cursor.getColumnIndex("wh_freserve")));
		}
		if (cursor.getColumnIndex("wh_rreserve") != -1) {
			cv.put("wh_rreserve", cursor.getInt(cursor.getColumnIndex("wh_rreserve")));
		}
		return cv;
	}
}
