/*
 * Reads and writes product rows in one SQLite table through static methods, always after checking
 * UserAuth.validLogin(). Almost every query, update and delete limits itself to the merchant and
 * store ids read from the login Bundle; insert and the no-argument delete do not add that filter.
 * The list-returning reads pass their cursor to cursorToList, which calls getContentValues for
 * each row and copies whichever known columns the projection returned into a ContentValues. The
 * int constants are the flag values kept in columns such as pd_valid, pd_sales and pd_fixprice,
 * and getInsertColumn builds a default row for insert. A caller who is not logged in gets an empty
 * list, false, 0 or -1, depending on the method.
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

public class ProductDetail {
	
	/**
	 * Every statement in this class targets this single table, and getTableName returns the same
	 * name.
	 */
	private final static String _TABLE = "DT_ProductDetail";
	
	/**
	 * Flag values for the integer columns; the queries bind them as strings, so VALUES_VALID_YES +
	 * "" is bound as "1".
	 */
	public static final int VALUES_SALES = 1; //可销售
	public static final int VALUES_UNSALES = 0; //不能销售
	public static final int VALUES_FIXPRICE_YES = 1; //根据当前价格
	public static final int VALUES_FIXPRICE_NO = 0; //随着进货变化而变化
	public static final int VALUES_GIFT_YES = 1; //该单品参加会员优惠
	public static final int VALUES_GIFT_NO = 0; //该单品不参加会员优惠
	public static final int VALUES_CHEAPTYPE_DISCOUNT = 0; //希望打折
	public static final int VALUES_PICTURE_YES = 1; //有图
	public static final int VALUES_PICTURE_NO = 0; //无图
	public static final int VALUES_AMOUNT_TYPE_INT = 0; //整数
	public static final int VALUES_AMOUNT_TYPE_FLOAT = 1; //小数
	public static final int VALUES_VALID_YES = 1; //生效状态
	public static final int VALUES_VALID_NO = 0; //失效状态
	public static final int VALUES_WHOLE_YES = 1; //设置打包价
	public static final int VALUES_WHOLE_NO = 0; //未设置打包价
	public static final int VALUES_SALESPACK_YES = 1; //快速销售参与窗口
	public static final int VALUES_SALESPACK_NO = 0; //快速销售不参与窗口
	public static final int VALUES_QUICKSELL_YES = 1; //快速销售
	public static final int VALUES_QUICKSELL_NO = 0; //不是快速销售
	
	public static String getTableName(){
		return _TABLE;
	}
	
	/**
	 * Adds one row exactly as given and does not add the merchant or store ids, so pCV must
	 * already carry pd_merchantid and pd_storeid for the row to match the scoped reads. Returns
	 * false when not logged in or when pCV is null or empty; otherwise returns whether
	 * SQLiteDatabase.insert gave a row id other than its failure value -1.
	 */
	public static Boolean insert(SQLiteDatabase pDb,ContentValues pCV){
		if(!UserAuth.validLogin()){
			return false;
		}
		if(pCV == null || pCV.size() <= 0){
			return false;
		}
		
		return pDb.insert(_TABLE, null, pCV) != -1;
	}
	
	/**
	 * 获取所有数据，无分页
	 * @param pDb
	 * @return
	 */
	public static List<ContentValues> queryAll(SQLiteDatabase pDb){
		// A logged-out caller gets an empty list, not null, so callers can iterate the result
		// without a null check.
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		
		// Both ids come from the login Bundle, where getInt yields 0 for a missing key. They are
		// appended to "" because selection arguments must be strings.
		Bundle vUserInfo = UserAuth.getLoginInfo();
		String where = "pd_merchantid = ? and pd_storeid = ?";
		
		String[] vArgs = new String[]{
			vUserInfo.getInt("merchantid") + "",
			vUserInfo.getInt("storeid") + ""
		};
		
		// A null projection returns every column, and getContentValues then copies each column it
		// recognises.
		Cursor vCursor = pDb.query(_TABLE, null, where, vArgs, null, null, null);
		// The list is filled completely before the cursor is closed, because each ContentValues
		// holds the values already read and no longer needs the cursor.
		List<ContentValues> vResult = cursorToList(vCursor);
		vCursor.close();
		return vResult;
	}
	
	/**
	 * 获取所有有效数据
	 * @param pDb
	 * @return
	 */
	public static List<ContentValues> query(SQLiteDatabase pDb){
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		
		Bundle vUserInfo = UserAuth.getLoginInfo();
		// Same as queryAll plus pd_valid = 1, so rows marked VALUES_VALID_NO are left out.
		String where = "pd_merchantid = ? and pd_storeid = ? AND pd_valid = ?";
		
		String[] vArgs = new String[]{
			vUserInfo.getInt("merchantid") + "",
			vUserInfo.getInt("storeid") + "",
			VALUES_VALID_YES + ""
		};
		
		Cursor vCursor = pDb.query(_TABLE, null, where, vArgs, null, null, null);
		List<ContentValues> vResult = cursorToList(vCursor);
		vCursor.close();
		return vResult;
	}
	
	
	/**
	 * 获取所有的可销售的数据，且数量不能超过100个
	 * @param pDb
	 * @return
	 */
	public static List<ContentValues> queryChose(SQLiteDatabase pDb){
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		
		Bundle vUserInfo = UserAuth.getLoginInfo();
		// Sellable rows are valid, fixed-price and on sale; a row whose pd_fixprice is
		// VALUES_FIXPRICE_NO is excluded even when pd_sales is 1.
		String where = "pd_merchantid = ? and "
					 + "pd_storeid = ? and "
					 + "pd_valid = ? and "
					 + "pd_fixprice = ? AND "
				 	 + "pd_sales = ?";
		
		String[] vArgs = new String[]{
			vUserInfo.getInt("merchantid") + "",
			vUserInfo.getInt("storeid") + "",
			VALUES_VALID_YES + "",
			VALUES_FIXPRICE_YES + "",
			VALUES_SALES + ""
		};
		
		// Only the fields a sale needs are fetched, so the resulting ContentValues have no pd_id
		// and none of the flag columns missing from this list.
		String vColumns[] = new String[]{
			"pd_prodname",
			"pd_prodcode",
			"pd_prodsn",
			"pd_sellprice",
			"pd_discount",
			"pd_unit",
			"pd_prodtype",
			"pd_gift",
			"pd_wholeprice",
			"pd_wholeamount"
		};
		
		// The LIMIT rides inside the orderBy argument, which SQLiteDatabase.query places after
		// ORDER BY. Quick-sell rows (1) come before the rest (0), newest pd_addtime first within
		// each group, and at most 100 rows return.
		Cursor vCursor = pDb.query(_TABLE, vColumns, where, vArgs,null, null, "pd_quicksell DESC, pd_addtime DESC LIMIT 0, 100");
		List<ContentValues> vResult = cursorToList(vCursor);
		vCursor.close();
		
		return vResult;
	}
	
	//可销售单品的记录数
	public static int queryChoseCount(SQLiteDatabase pDb){
		if(!UserAuth.validLogin()){
			return 0;
		}
		
		Bundle vUserInfo = UserAuth.getLoginInfo();
		String where = "pd_merchantid = ? and "
					 + "pd_storeid = ? and "
					 + "pd_valid = ? and "
					 + "pd_fixprice = ? AND "
				 	 + "pd_sales = ?";
		
		String[] vArgs = new String[]{
			vUserInfo.getInt("merchantid") + "",
			vUserInfo.getInt("storeid") + "",
			VALUES_VALID_YES + "",
			VALUES_FIXPRICE_YES + "",
			VALUES_SALES + ""
		};
		
		String vColumns[] = new String[]{
			"count(*) AS count"
		};
		
		Cursor vCursor = pDb.query(_TABLE, vColumns, where, vArgs,null, null, null);
		int vCount = 0;
		if(vCursor == null){
			vCount = 0;
		}else {
			// An aggregate query gives a single row, and a fresh cursor starts before it, so
			// moveToNext must run before any value is read.
			if(vCursor.getCount() > 0){
				vCursor.moveToNext();
			
				if(vCursor.getColumnIndex("count") != -1){
					vCount = vCursor.getInt(vCursor.getColumnIndex("count"));
				}
			}
		}
		
		return vCount;
	}
	
	/**
	 * 获取所有进销存的单品的简单数据
	 * @param pDb
	 * @return
	 */
	public static List<ContentValues> querySimpleList(SQLiteDatabase pDb){
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		
		Bundle vUserInfo = UserAuth.getLoginInfo();
		// Lightweight lookup of the valid rows of the store, with only code, serial number and
		// name.
		String where = "pd_merchantid = ? and pd_storeid = ? AND pd_valid = ?";
		String[] vArgs = new String[]{vUserInfo.getInt("merchantid")+"",vUserInfo.getInt("storeid")+"",""+VALUES_VALID_YES};
		String[] vColumns = new String[]{
			"pd_prodcode",
			"pd_prodsn",
			"pd_prodname"
		};
		
		Cursor vCursor = pDb.query(_TABLE, vColumns, where, vArgs, null, null, null);
		
		List<ContentValues> vList = cursorToList(vCursor);
		vCursor.close();
		return vList;
	}
	
	/**
	 * Narrows the lookup to one product code; several rows can still match when their pd_prodsn
	 * differs. A null pProdcode is bound as the text "null" because of the string concatenation.
	 */
	public static List<ContentValues> querySimpleList(SQLiteDatabase pDb,String pProdcode){
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		
		Bundle vUserInfo = UserAuth.getLoginInfo();
		String where = "pd_merchantid = ? and pd_storeid = ? AND pd_valid = ? AND pd_prodcode = ?";
		String[] vArgs = new String[]{vUserInfo.getInt("merchantid")+"",vUserInfo.getInt("storeid")+"",""+VALUES_VALID_YES,""+pProdcode};
		String[] vColumns = new String[]{
			"pd_prodcode",
			"pd_prodsn",
			"pd_prodname"
		};
		
		Cursor vCursor = pDb.query(_TABLE, vColumns, where, vArgs, null, null, null);
		
		List<ContentValues> vList = cursorToList(vCursor);
		vCursor.close();
		return vList;
	}
	
	/**
	 * Matches one code and serial pair among valid rows; an empty list means no valid row has that
	 * pair.
	 */
	public static List<ContentValues> querySimpleList(SQLiteDatabase pDb,String pProdcode,String pProdSN){
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		
		Bundle vUserInfo = UserAuth.getLoginInfo();
		String where = "pd_merchantid = ? and pd_storeid = ? AND pd_valid = ? AND pd_prodcode = ? AND pd_prodsn = ?";
		String[] vArgs = new String[]{vUserInfo.getInt("merchantid")+"",vUserInfo.getInt("storeid")+"",""+VALUES_VALID_YES,""+pProdcode,""+pProdSN};
		String[] vColumns = new String[]{
			"pd_prodcode",
			"pd_prodsn",
			"pd_prodname"
		};
		
		Cursor vCursor = pDb.query(_TABLE, vColumns, where, vArgs, null, null, null);
		
		List<ContentValues> vList = cursorToList(vCursor);
		vCursor.close();
		return vList;
	}
	
	/**
	 * Selects the same sellable rows as queryChose, but with no cap, newest pd_addtime first, and
	 * with pd_id included.
	 */
	public static List<ContentValues> querySimpleSales(SQLiteDatabase pDb){
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		
		Bundle vUserInfo = UserAuth.getLoginInfo();
		String where = "pd_merchantid = ? and "
					 + "pd_storeid = ? and "
					 + "pd_valid = ? and "
					 + "pd_sales = ? and "
					 + "pd_fixprice = ?";
		String[] vArgs = new String[]{vUserInfo.getInt("merchantid")+"",vUserInfo.getInt("storeid")+"",""+VALUES_VALID_YES,""+VALUES_SALES,""+VALUES_FIXPRICE_YES};
		String[] vColumns = new String[]{
			"pd_id",
			"pd_prodname",
			"pd_prodcode",
			"pd_prodsn",
			"pd_prodtype",
			"pd_unit",
			"pd_sellprice",
			"pd_discount"
		};
		Cursor vCursor = pDb.query(_TABLE,vColumns, where, vArgs,null,null, "pd_addtime DESC");
		List<ContentValues> vList = cursorToList(vCursor);
		vCursor.close();
		return vList;
	}
	
	/**
	 * Same as querySimpleSales restricted to one category: pType is compared with pd_prodtype.
	 */
	public static List<ContentValues> querySimpleSales(SQLiteDatabase pDb,int pType){
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		
		Bundle vUserInfo = UserAuth.getLoginInfo();
		String where = "pd_merchantid = ? AND "
					 + "pd_storeid = ? AND "
					 + "pd_valid = ? AND "
					 + "pd_prodtype = ? AND "
					 + "pd_sales = ? AND "
					 + "pd_fixprice = ?";
		String[] vArgs = new String[]{vUserInfo.getInt("merchantid")+"",vUserInfo.getInt("storeid")+"",""+VALUES_VALID_YES,""+pType,""+VALUES_SALES,""+VALUES_FIXPRICE_YES};
		String[] vColumns = new String[]{
			"pd_id",
			"pd_prodname",
			"pd_prodcode",
			"pd_prodsn",
			"pd_prodtype",
			"pd_unit",
			"pd_sellprice",
			"pd_discount"
		};
		Cursor vCursor = pDb.query(_TABLE, vColumns, where, vArgs,null,null, "pd_addtime DESC");
		List<ContentValues> vList = cursorToList(vCursor);
		vCursor.close();
		return vList;
	}
	
	
	/**
	 * 条码
	 * @param pDb
	 * @return
	 */
	public static List<ContentValues> queryTwo(SQLiteDatabase pDb){
		// Lists id, code and name of every row of the store, valid or not, in no set order.
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		
		Bundle vUserInfo = UserAuth.getLoginInfo();
		String where = "pd_merchantid = ? and pd_storeid = ?";
		
		String[] vArgs = new String[]{
			vUserInfo.getInt("merchantid") + "",
			vUserInfo.getInt("storeid") + ""
		};
		
		String vColumns[] = new String[]{
			"pd_id",
			"pd_prodcode",
			"pd_prodname"
		};
		
		Cursor vCursor = pDb.query(_TABLE, vColumns, where, vArgs,null, null, null);
		List<ContentValues> vResult = cursorToList(vCursor);
		vCursor.close();
		
		return vResult;
	}
	
	/**
	 * Exact match of product against either the code or the name, limited to valid rows; the same
	 * string is bound to both placeholders.
	 */
	public static List<ContentValues> queryTwo(SQLiteDatabase pDb,String product){
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		
		Bundle vUserInfo = UserAuth.getLoginInfo();
		String where = "pd_merchantid = ? and pd_storeid = ? AND (pd_prodcode = ? OR pd_prodname = ?) AND pd_valid = ?";
		
		String[] vArgs = new String[]{
			vUserInfo.getInt("merchantid") + "",
			vUserInfo.getInt("storeid") + "",
			product,
			product,
			VALUES_VALID_YES + ""
		};
		
		String vColumns[] = new String[]{
			"pd_id",
			"pd_prodcode",
			"pd_prodsn",
			"pd_prodname"
		};
		
		Cursor vCursor = pDb.query(_TABLE, vColumns, where, vArgs,null, null, null);
		List<ContentValues> vResult = cursorToList(vCursor);
		vCursor.close();
		
		return vResult;
	}
	
	/**
	 * 通过编码查询
	 * @param pDb
	 * @param pProdcode
	 * @return
	 */
	public static List<ContentValues> query(SQLiteDatabase pDb,String pProdcode){
		// Returns every column of all rows in the store with this exact code, including rows
		// marked invalid.
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		
		Bundle vUserInfo = UserAuth.getLoginInfo();
		String[] columns = null;
		String where = "pd_merchantid = ? and pd_storeid = ? and pd_prodcode = ?";
		String[] selectionArgs = new String[]{
				vUserInfo.getInt("merchantid")+"",
				vUserInfo.getInt("storeid")+"",
				pProdcode
		};
		
		Cursor vCursor = pDb.query(_TABLE, columns, where, selectionArgs, null, null, null);
		List<ContentValues> vList = cursorToList(vCursor);
		vCursor.close();
		return vList;
	}
	
	/**
	 * Starts from 0 and queries only when logged in, so a logged-out call and a store with no rows
	 * both return 0.
	 */
	public static int queryCount(SQLiteDatabase pDb){
		int vCount = 0;
		
		if(UserAuth.validLogin()){
			Bundle vUserInfo = UserAuth.getLoginInfo();
		
			String[] columns = new String[]{"count(*) as count"};
			String where = "pd_merchantid = ? and pd_storeid = ?";
			String[] whereArgs = new String[]{
				vUserInfo.getInt("merchantid")+"",vUserInfo.getInt("storeid")+""
			};
			
			Cursor cursor = pDb.query(_TABLE, columns, where, whereArgs, null, null, null);
			
			List<ContentValues> data = cursorToList(cursor);
			cursor.close();
			if(data == null || data.size() <= 0){
				vCount = 0;
			}else {
				ContentValues cv = data.get(0);
				// The count(*) row passes through getContentValues, which copies the count column
				// as an int, so getAsInteger reads it back here.
				vCount = cv.getAsInteger("count");
			}
		}
		
		return vCount;
	}
	
	/**
	 * Exact-name lookup over all rows of the store, including invalid ones, with every column.
	 */
	public static List<ContentValues> queryByProdname(SQLiteDatabase pDb,String pProdname){
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		
		Bundle vUserInfo = UserAuth.getLoginInfo();
		String where = "pd_merchantid = ? and "
					 + "pd_storeid = ? and "
					 + "pd_prodname = ?";
		String[] vArgs = new String[]{
										vUserInfo.getInt("merchantid")+"",
										vUserInfo.getInt("storeid")+"",
										pProdname
		};
		
		Cursor vCursor = pDb.query(_TABLE, null, where, vArgs, null, null, null);
		List<ContentValues> vList = cursorToList(vCursor);
		vCursor.close();
		return vList;
	}
	
	/**
	 * Returns -1 when logged out so callers can tell that apart from a real count of 0. Otherwise
	 * returns how many rows of the store, valid or not, have this code and serial pair, for
	 * example to see whether a pair already exists.
	 */
	public static int queryCountByProdcodeAndProdsn(SQLiteDatabase pDb,String pProdcode,String pProdsn){
		if(!UserAuth.validLogin()){
			return -1;
		}
		
		Bundle vUserInfo = UserAuth.getLoginInfo();
		String where = "pd_merchantid = ? and "
					 + "pd_storeid = ? AND "
					 + "pd_prodcode = ? AND "
					 + "pd_prodsn = ?";
		String[] vArgs = new String[]{
				vUserInfo.getInt("merchantid")+"",
				vUserInfo.getInt("storeid")+"",
				pProdcode+"",
				pProdsn+""
		};
		String[] vColumns = new String[]{
			"count(*) as count"
		};
		
		Cursor vCursor = pDb.query(_TABLE, vColumns, where, vArgs, null, null, null);
		int vCount = 0;
		if(vCursor.getCount() > 0){
			vCursor.moveToNext();
			
			if(vCursor.getColumnIndex("count") != -1){
				vCount = vCursor.getInt(vCursor.getColumnIndex("count"));
			}
		}
		vCursor.close();
		
		return vCount;
	}
	
	/**
	 * Code and name of the store's rows that carry this serial number; several codes can share one
	 * serial.
	 */
	public static List<ContentValues> queryByProdSn(SQLiteDatabase pDb,String pProdsn){
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		
		Bundle vUserInfo = UserAuth.getLoginInfo();
		String where = "pd_merchantid = ? and "
					 + "pd_storeid = ? AND "
					 + "pd_prodsn = ?";
		String[] vArgs = new String[]{
				vUserInfo.getInt("merchantid")+"",
				vUserInfo.getInt("storeid")+"",
				pProdsn+""
		};
		String[] vColumns = new String[]{
			"pd_prodcode",
			"pd_prodname"
		};
		
		Cursor vCursor = pDb.query(_TABLE, vColumns, where, vArgs, null, null, null);
		List<ContentValues> vList = cursorToList(vCursor);
		vCursor.close();
		return vList;
	}
	
	/**
	 * 模糊查询条码以及名称
	 * @param pDb SQLiteDatabase
	 * @param pProduct 产品编码包含的字符以及名称包含的字符
	 * @return
	 */
	public static List<ContentValues> likeQuery(SQLiteDatabase pDb,String pProduct){
		// Substring search over the codes and names of valid rows, ranked so the closest-length
		// matches come first and capped at 20 rows.
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		
		Bundle vUserInfo = UserAuth.getLoginInfo();
		// 单引号转义，防止拼接进列表达式时破坏SQL
		String vEscaped = String.valueOf(pProduct).replace("'", "''");
		// len and nameLen count how many characters each field has beyond the search text. For a
		// search of "12", code "123" gets len 1 and "12345" gets len 3, so "123" sorts first and
		// nameLen breaks ties. Both values are computed for every match, so a row found only by
		// name can have a negative or large len.
		String columns = "*,(length(pd_prodcode)-length('"+vEscaped+"')) as len,(LENGTH(pd_prodname)-LENGTH('"+vEscaped+"')) AS nameLen";
		String where = "pd_merchantid = ? AND "
					 + "pd_storeid = ? AND "
				 	 + "pd_valid = ? AND "
					 + "(pd_prodcode LIKE ? OR "
					 + "pd_prodname LIKE ?)";
		// The LIKE patterns are bound, so they need no quote escaping, and the % on each side lets
		// the text match anywhere. A null pProduct becomes the text "null" in both the patterns
		// and the escaped expression.
		String[] vArgs = new String[]{
				vUserInfo.getInt("merchantid")+"",
				vUserInfo.getInt("storeid")+"",
				VALUES_VALID_YES+"",
				"%" + pProduct + "%",
				"%" + pProduct + "%"
		};
		
		// The whole column expression goes in as one projection entry, and the 20-row limit rides
		// in the orderBy string as in queryChose.
		Cursor vCursor = pDb.query(_TABLE, new String[]{columns}, where, vArgs, null, null, "len ASC,nameLen ASC limit 0,20");
		List<ContentValues> vList = cursorToList(vCursor);
		vCursor.close();
		return vList;
	}
	
	/**
	 * Uses the same length ranking and 20-row cap as likeQuery, with an extra pd_bindflag
	 * condition bound to "1".
	 */
	public static List<ContentValues> likeQueryBind(SQLiteDatabase pDb,String pProduct){
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		
		Bundle vUserInfo = UserAuth.getLoginInfo();
		// 单引号转义，防止拼接进列表达式时破坏SQL
		String vEscaped = String.valueOf(pProduct).replace("'", "''");
		String columns = "*,(length(pd_prodcode)-length('"+vEscaped+"')) as len,(LENGTH(pd_prodname)-LENGTH('"+vEscaped+"')) AS nameLen";
		String where = "pd_merchantid = ? AND "
					 + "pd_storeid = ? AND "
					 + "pd_valid = ? AND "
					 + "(pd_prodcode LIKE ? OR "
					 + "pd_prodname LIKE ?" + "  "
					 + "AND pd_bindflag = ?)";
		String[] vArgs = new String[]{
				vUserInfo.getInt("merchantid")+"",
				vUserInfo.getInt("storeid")+"",
				VALUES_VALID_YES+"",
				"%" + pProduct + "%",
				"%" + pProduct + "%",
				"1"
		};
		
		Cursor vCursor = pDb.query(_TABLE, new String[]{columns}, where, vArgs, null, null, "len ASC,nameLen ASC limit 0,20");
		List<ContentValues> vList = cursorToList(vCursor);
		vCursor.close();
		return vList;
	}
	
	/**
	 * Unranked and uncapped substring search that returns only the id, code, serial and name of
	 * valid rows.
	 */
	public static List<ContentValues> likeQueryTwo(SQLiteDatabase pDb,String pProduct){
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		
		Bundle vUserInfo = UserAuth.getLoginInfo();
		String where = "pd_merchantid = ? AND "
					 + "pd_storeid = ? AND "
					 + "(pd_prodcode LIKE ? OR "
					 + "pd_prodname LIKE ?) AND "
					 + "pd_valid = ?";
		String[] vArgs = new String[]{
				vUserInfo.getInt("merchantid")+"",
				vUserInfo.getInt("storeid")+"",
				"%" + pProduct + "%",
				"%" + pProduct + "%",
				VALUES_VALID_YES+""
		};
		
		String vColumns[] = new String[]{
				"pd_id",
				"pd_prodcode",
				"pd_prodsn",
				"pd_prodname"
		};
		
		Cursor vCursor = pDb.query(_TABLE, vColumns, where, vArgs, null, null, null);
		List<ContentValues> vList = cursorToList(vCursor);
		vCursor.close();
		return vList;
	}
	
	/**
	 * Applies pCV to every row of the current store, valid or not. Returns true when at least one
	 * row changed and false when logged out or nothing matched.
	 */
	public static Boolean update(SQLiteDatabase pDb,ContentValues pCV){
		if(!UserAuth.validLogin()){
			return false;
		}
		Bundle vUserInfo = UserAuth.getLoginInfo();
		String where = "pd_merchantid = ? and pd_storeid = ?";
		
		String[] vArgs = new String[]{
			vUserInfo.getInt("merchantid") + "",
			vUserInfo.getInt("storeid") + ""
		};
		
		int vCount = pDb.update(_TABLE, pCV, where, vArgs);
		return vCount > 0 ? true : false;
	}

	/**
	 * 更新单品
	 * @param pCV
	 * @param pId
	 * @param pProdcode
	 * @return
	 */
	public static Boolean update(SQLiteDatabase pDb,ContentValues pCV,Integer pId,String pProdcode){
		// Picks the row by pd_id when pId is given and otherwise by pd_prodcode; pId wins when
		// both are present. When both are null it returns false without touching the database.
		if(!UserAuth.validLogin()){
			return false;
		}
		
		Bundle vUserInfo = UserAuth.getLoginInfo();
		String where = "pd_merchantid = ? and pd_storeid = ?";
		// The third slot is reserved for whichever key is chosen below and is always overwritten
		// before the update runs, so the placeholders and arguments stay aligned.
		String[] vArgs = new String[]{
										vUserInfo.getInt("merchantid")+"",
										vUserInfo.getInt("storeid")+"",
										""
		};
		
		if(pId != null){
			where += " and pd_id = ?";
			vArgs[vArgs.length - 1] = pId+"";
		}else if(pProdcode == null){
			return false;
		}else {
			where += " and pd_prodcode = ?";
			vArgs[vArgs.length - 1] = pProdcode;
		}
		
		int vCount = pDb.update(_TABLE, pCV, where, vArgs);
		return vCount > 0 ? true : false;
	}
	
	/**
	 * Updates only the valid rows of the store and leaves rows marked VALUES_VALID_NO unchanged.
	 */
	public static Boolean updateAll(SQLiteDatabase pDb,ContentValues pCV){
		if(!UserAuth.validLogin()){
			return false;
		}
		
		Bundle vUserInfo = UserAuth.getLoginInfo();
		String where = "pd_merchantid = ? and "
					 + "pd_storeid = ? and "
					 + "pd_valid = ?";
		String[] vArgs = new String[]{
										vUserInfo.getInt("merchantid")+"",
										vUserInfo.getInt("storeid")+"",
										VALUES_VALID_YES+""
		};
		int vCount = pDb.update(_TABLE, pCV, where, vArgs);
		return vCount > 0 ? true : false;
	}
	
	/**
	 * Same as updateAll narrowed to one exact name, so every valid row with that name changes.
	 */
	public static Boolean updateAllByProdname(SQLiteDatabase pDb,ContentValues pCV,String prodname){
		if(!UserAuth.validLogin()){
			return false;
		}
		
		Bundle vUserInfo = UserAuth.getLoginInfo();
		String where = "pd_merchantid = ? and "
					 + "pd_storeid = ? and "
					 + "pd_valid = ? and "
					 + "pd_prodname = ?";
		String[] vArgs = new String[]{
										vUserInfo.getInt("merchantid")+"",
										vUserInfo.getInt("storeid")+"",
										VALUES_VALID_YES+"",
										prodname+""
		};
		int vCount = pDb.update(_TABLE, pCV, where, vArgs);
		return vCount > 0 ? true : false;
	}
	
	/**
	 * Updates every row of the store with this code and serial pair, valid or not. Here pCV is the
	 * last parameter, unlike in the other update methods.
	 */
	public static Boolean updateByProdcodeAndProdsn(SQLiteDatabase pDb,String pProdcode,String pProdSN,ContentValues pCV){
		if(!UserAuth.validLogin()){
			return false;
		}
		
		Bundle vUserInfo = UserAuth.getLoginInfo();
		String where = "pd_merchantid = ? and "
					 + "pd_storeid = ? and "
				 	 + "pd_prodcode = ? AND "
				 	 + "pd_prodsn = ?";
		String[] vArgs = new String[]{
										vUserInfo.getInt("merchantid")+"",
										vUserInfo.getInt("storeid")+"",
										pProdcode+"",
										pProdSN+""
		};
		int vCount = pDb.update(_TABLE, pCV, where, vArgs);
		return vCount > 0 ? true : false;
	}
	
	/**
	 * Updates rows whose pd_prodtype appears in the comma-separated pProdtypes, binding each
	 * non-empty trimmed item to its own placeholder.
	 */
	public static Boolean updateInIds(SQLiteDatabase pDb,ContentValues pCV,String pProdtypes){
		if(!UserAuth.validLogin()){
			return false;
		}
		
		Bundle vUserInfo = UserAuth.getLoginInfo();
		List<String> vArgList = new ArrayList<String>();
		vArgList.add(vUserInfo.getInt("merchantid")+"");
		vArgList.add(vUserInfo.getInt("storeid")+"");
		StringBuilder vPlaceholders = new StringBuilder();
		if(pProdtypes != null){
			// For "3, 5,,7" the loop yields the placeholders ?,?,? and the arguments merchant,
			// store, "3", "5", "7"; the empty item between the commas is skipped, so no blank type
			// is matched.
			for(String vType : pProdtypes.split(",")){
				String vTrimmed = vType.trim();
				if(vTrimmed.length() == 0){
					continue;
				}
				if(vPlaceholders.length() > 0){
					vPlaceholders.append(",");
				}
				vPlaceholders.append("?");
				vArgList.add(vTrimmed);
			}
		}
		// When pProdtypes is null or has no non-empty items, the clause ends in in (). SQLite
		// accepts that and matches nothing, so no row changes and false is returned.
		String where = "pd_merchantid = ? and "
					 + "pd_storeid = ? AND "
					 + "pd_prodtype in ("+vPlaceholders.toString()+")";
		// Arguments are collected in the order their placeholders appear, merchant and store
		// first.
		String[] vArgs = vArgList.toArray(new String[vArgList.size()]);
		int vCount = pDb.update(_TABLE, pCV, where, vArgs);
		return vCount > 0 ? true : false;
	}
	
	/**
	 * Deletes by pd_id when given, otherwise by pd_prodcode. When both are null only the merchant
	 * and store filter stays, so every row of the current store is deleted.
	 */
	public static Boolean delete(SQLiteDatabase pDb,Integer pId,String pProdcode){
		if(!UserAuth.validLogin()){
			return false;
		}
		
		Bundle vUserInfo = UserAuth.getLoginInfo();
		String where = "pd_merchantid = ? and pd_storeid = ?";
		// Each branch replaces the argument array together with the where extension, so the number
		// of placeholders always matches the number of arguments.
		String[] vArgs ={vUserInfo.getInt("merchantid")+"",vUserInfo.getInt("storeid")+""};
		if(pId != null){
			where += " and pd_id = ?";
			vArgs = new String[]{vUserInfo.getInt("merchantid")+"",vUserInfo.getInt("storeid")+"",pId+""};
		}else if(pProdcode != null){
			where += " and pd_prodcode = ?";
			vArgs = new String[]{vUserInfo.getInt("merchantid")+"",vUserInfo.getInt("storeid")+"",pProdcode+""};
		}
		
		int vCount = pDb.delete(_TABLE, where, vArgs);
		return vCount > 0 ? true : false;
	}
	
	/**
	 * Removes the store's rows with this code and serial pair, valid or not; a null code or serial
	 * is bound as the text "null".
	 */
	public static Boolean deleteByProdcodeAndProdsn(SQLiteDatabase pDb,String pProdcode,String pProdsn){
		if(!UserAuth.validLogin()){
			return false;
		}
		Bundle vUserInfo = UserAuth.getLoginInfo();
		String where = "pd_merchantid = ? AND "
					 + "pd_storeid = ? AND "
					 + "pd_prodcode = ? AND "
					 + "pd_prodsn = ?";
		String[] vArgs = new String[]{
				vUserInfo.getInt("merchantid")+"",
				vUserInfo.getInt("storeid")+"",
				pProdcode+"",
				pProdsn+""
		};
		int vCount = pDb.delete(_TABLE, where, vArgs);
		return vCount > 0 ? true : false;
	}
	
	/**
	 * Clears the whole table: with a null where clause there is no merchant or store filter, so
	 * rows of every store are removed, though the login check still applies.
	 */
	public static Boolean delete(SQLiteDatabase pDb){
		if(!UserAuth.validLogin()){
			return false;
		}
		int vCount = pDb.delete(_TABLE, null, null);
		return vCount > 0 ? true : false;
	}

	/**
	 * Builds a full default row for insert: on sale, valid, price not fixed, no member discount,
	 * no bundle price, discount 1.000 and zero statistics. The merchant and store ids are 0, so
	 * unless the caller replaces them the row matches the scoped queries only for a login whose
	 * ids are 0.
	 */
	public static ContentValues getInsertColumn() {
		ContentValues values = new ContentValues();
		values.put("pd_merchantid", 0); // 企业ID
		values.put("pd_storeid", 0); // 门店ID
		values.put("pd_prodtype", 0); // 类别ID
		values.put("pd_sales", VALUES_SALES); // 是否可销售
		values.put("pd_prodname", "");// 品名
		values.put("pd_prodcode", ""); // 商品编码
		values.put("pd_prodsn", ""); // 商品序列号
		values.put("pd_valid",
				VALUES_VALID_YES); // 是否有效
		values.put("pd_unit", 0);// 单位
		values.put("pd_fixprice", VALUES_FIXPRICE_NO);// 固定价格
		values.put("pd_fixuser", "");// 固定价格的进货记录
		values.put("pd_sellprice", 0.000);// 售价
		values.put("pd_discount", 1.000);// 折扣
		values.put("pd_gift", VALUES_GIFT_NO);// 会员打折
		values.put("pd_cheaptype", 0);// 是否降价

		values.put("pd_describe", "");// 描述
		values.put("pd_memo", "");// 备注
		values.put("pd_whole", VALUES_WHOLE_NO);// 是否打包销售
		values.put("pd_wholeprice", 0.000);// 打包价
		values.put("pd_wholeamount", 0.000);// 打包数量
		values.put("pd_color", "");// 颜色
		values.put("pd_size", "");// 大小
		values.put("pd_style", "");// 款式

		values.put("pd_stathit", 0); // 总访问量
		values.put("pd_statsale", 0);// 总销售量
		values.put("pd_statcomment", 0);// 总评价数
		values.put("pd_keywords", 0);// 关键字设置

		// The add time is stamped when this default row is built, not when it is later inserted.
		values.put("pd_addtime", Function
				.getDateTime(0, null));// 添加时间
		values.put("pd_freshtime",
				"0000-00-00 00:00:00");// 更新时间
		return values;
	}
	
	/**
	 * 游标转为List
	 * @param pCursor
	 * @return
	 */
	public static List<ContentValues> cursorToList(Cursor pCursor){
		// Walks the cursor forward from its current position with moveToNext, so a fresh cursor
		// yields every row and a null cursor yields an empty list. The cursor is not closed here;
		// closing it is left to the caller.
		List<ContentValues> vList = new ArrayList<ContentValues>();
		if(pCursor != null){
			while(pCursor.moveToNext()){
				vList.add(getContentValues(pCursor));
			}
		}
		return vList;
	}
	
	//游标转ContentValues
	public static ContentValues getContentValues(Cursor cursor) {
		// Copies the current row, checking each known column with getColumnIndex so that a narrow
		// projection produces only the keys it selected. Any column not in this list, such as the
		// len and nameLen of likeQuery, is dropped. Each key is read with a fixed type: int for
		// ids and flags, double for prices and amounts, string for text.
		ContentValues cv = new ContentValues();
		if(cursor.getColumnIndex("pd_id") != -1){
			cv.put("pd_id",cursor.getInt(cursor.getColumnIndex("pd_id")));//ID
		}
		
		if(cursor.getColumnIndex("pd_merchantid") != -1){
			cv.put("pd_merchantid",cursor.getInt(cursor.getColumnIndex("pd_merchantid")));//企业ID
		}
		
		if(cursor.getColumnIndex("pd_storeid") != -1){
			cv.put("pd_storeid",cursor.getInt(cursor.getColumnIndex("pd_storeid")));//门店id
		}
	
		if(cursor.getColumnIndex("pd_prodtype") != -1){
			cv.put("pd_prodtype",cursor.getInt(cursor.getColumnIndex("pd_prodtype")));//类型ID
		}
	
		if(cursor.getColumnIndex("pd_sales") != -1){
			cv.put("pd_sales",cursor.getInt(cursor.getColumnIndex("pd_sales")));//是否可销售
		}
	
		if(cursor.getColumnIndex("pd_prodname") != -1){
			cv.put("pd_prodname",cursor.getString(cursor.getColumnIndex("pd_prodname")));//品名
		}
		
		if(cursor.getColumnIndex("pd_prodinitial") != -1){
			cv.put("pd_prodinitial",cursor.getString(cursor.getColumnIndex("pd_prodinitial")));//首写字母
		}
	
		if(cursor.getColumnIndex("pd_prodcode") != -1){
			cv.put("pd_prodcode",cursor.getString(cursor.getColumnIndex("pd_prodcode")));//商品编码
		}
	
		if(cursor.getColumnIndex("pd_valid") != -1){
			cv.put("pd_valid",cursor.getInt(cursor.getColumnIndex("pd_valid")));//是否有效
		}
	
		if(cursor.getColumnIndex("pd_prodsn") != -1){
			cv.put("pd_prodsn",cursor.getString(cursor.getColumnIndex("pd_prodsn")));//商品序列号
		}
	
		if(cursor.getColumnIndex("pd_unit") != -1){
			// A negative unit is stored as 0, so callers never see a pd_unit below 0 from this
			// method.
			if(cursor.getInt(cursor.getColumnIndex("pd_unit")) < 0 ){
				cv.put("pd_unit",0);
			}else {
				cv.put("pd_unit",cursor.getInt(cursor.getColumnIndex("pd_unit")));//单位
			}
		}

		if(cursor.getColumnIndex("pd_fixprice") != -1){
			cv.put("pd_fixprice",cursor.getInt(cursor.getColumnIndex("pd_fixprice")));//固定价格
		}
	
		if(cursor.getColumnIndex("pd_fixuser") != -1){
			cv.put("pd_fixuser",cursor.getString(cursor.getColumnIndex("pd_fixuser")));//固定价格的进货记录
		}
	
		if(cursor.getColumnIndex("pd_sellprice") != -1){
			cv.put("pd_sellprice",cursor.getDouble(cursor.getColumnIndex("pd_sellprice")));//售价
		}
	
		if(cursor.getColumnIndex("pd_discount") != -1){
			cv.put("pd_discount",cursor.getDouble(cursor.getColumnIndex("pd_discount")));//折扣
		}
	
		if(cursor.getColumnIndex("pd_gift") != -1){
			cv.put("pd_gift",cursor.getInt(cursor.getColumnIndex("pd_gift")));//会员打折
		}
	
		if(cursor.getColumnIndex("pd_cheaptype") != -1){
			cv.put("pd_cheaptype",cursor.getInt(cursor.getColumnIndex("pd_cheaptype")));//是否降价
		}
	
		if(cursor.getColumnIndex("pd_attribute") != -1){
			cv.put("pd_attribute",cursor.getString(cursor.getColumnIndex("pd_attribute")));//单品属性
		}
	
		if(cursor.getColumnIndex("pd_describe") != -1){
			cv.put("pd_describe",cursor.getString(cursor.getColumnIndex("pd_describe")));//描述
		}
	
		if(cursor.getColumnIndex("pd_picture") != -1){
			cv.put("pd_picture",cursor.getInt(cursor.getColumnIndex("pd_picture")));//是否有图
		}
	
		if(cursor.getColumnIndex("pd_prodimg") != -1){
			cv.put("pd_prodimg",cursor.getString(cursor.getColumnIndex("pd_prodimg")));//商品图片路经
		}
	
		if(cursor.getColumnIndex("pd_memo") != -1){
			cv.put("pd_memo",cursor.getString(cursor.getColumnIndex("pd_memo")));//备注
		}
	
		if(cursor.getColumnIndex("pd_addtime") != -1){
			cv.put("pd_addtime",cursor.getString(cursor.getColumnIndex("pd_addtime")));//添加时间
		}
	
		if(cursor.getColumnIndex("pd_whole") != -1){
			cv.put("pd_whole",cursor.getInt(cursor.getColumnIndex("pd_whole")));//批发打包销售
		}
	
		if(cursor.getColumnIndex("pd_wholeprice") != -1){
			cv.put("pd_wholeprice",cursor.getDouble(cursor.getColumnIndex("pd_wholeprice")));//打包价
		}
	
		if(cursor.getColumnIndex("pd_wholeamount") != -1){
			cv.put("pd_wholeamount",cursor.getDouble(cursor.getColumnIndex("pd_wholeamount")));//打包数量
		}
	
		if(cursor.getColumnIndex("pd_color") != -1){
			cv.put("pd_color",cursor.getString(cursor.getColumnIndex("pd_color")));//颜色
		}
	
		if(cursor.getColumnIndex("pd_size") != -1){
			cv.put("pd_size",cursor.getString(cursor.getColumnIndex("pd_size")));//大小
		}
	
		if(cursor.getColumnIndex("pd_style") != -1){
			cv.put("pd_style",cursor.getString(cursor.getColumnIndex("pd_style")));//款式
		}
	
		// The count alias from the count(*) queries is copied too, which is how queryCount reads
		// its result through cursorToList.
		if(cursor.getColumnIndex("count") != -1){
			cv.put("count",cursor.getInt(cursor.getColumnIndex("count")));
		}
		
		if(cursor.getColumnIndex("pd_quicksell") != -1){
			cv.put("pd_quicksell",cursor.getInt(cursor.getColumnIndex("pd_quicksell")));//快速销售
		}
		
		if(cursor.getColumnIndex("pd_marketing") != -1){
			cv.put("pd_marketing",cursor.getInt(cursor.getColumnIndex("pd_marketing")));//营销方案
		}
		
		if(cursor.getColumnIndex("pd_innerpackage") != -1){
			cv.put("pd_innerpackage",cursor.getInt(cursor.getColumnIndex("pd_innerpackage")));//内包装
		}
		
		if(cursor.getColumnIndex("pd_innerprodcode") != -1){
			cv.put("pd_innerprodcode",cursor.getString(cursor.getColumnIndex("pd_innerprodcode")));//内包装商品编码
		}
		
		if(cursor.getColumnIndex("pd_innerprodsn") != -1){
			cv.put("pd_innerprodsn",cursor.getString(cursor.getColumnIndex("pd_innerprodsn")));//内包装商品序列号
		}
		
		if(cursor.getColumnIndex("pd_prodspec") != -1){
			cv.put("pd_prodspec",cursor.getInt(cursor.getColumnIndex("pd_prodspec")));//商品规格
		}
		
		if(cursor.getColumnIndex("pd_bindflag") != -1){
			cv.put("pd_bindflag",cursor.getInt(cursor.getColumnIndex("pd_bindflag")));//绑定标示符
		}
		
		if(cursor.getColumnIndex("pd_bindamount") != -1){
			cv.put("pd_bindamount",cursor.getDouble(cursor.getColumnIndex("pd_bindamount")));//绑定数量
		}
		
		if(cursor.getColumnIndex("pd_bindprodsn") != -1){
			cv.put("pd_bindprodsn",cursor.getString(cursor.getColumnIndex("pd_bindprodsn")));//绑定商品序列号
		}
		
		if(cursor.getColumnIndex("pd_cheapprice") != -1){
			cv.put("pd_cheapprice",cursor.getDouble(cursor.getColumnIndex("pd_cheapprice")));//打折价格
		}
		
		if(cursor.getColumnIndex("pd_cheapbegtime") != -1){
			cv.put("pd_cheapbegtime",cursor.getString(cursor.getColumnIndex("pd_cheapbegtime")));//打折开始时间
		}
		
		if(cursor.getColumnIndex("pd_cheapendtime") != -1){
			cv.put("pd_cheapendtime",cursor.getString(cursor.getColumnIndex("pd_cheapendtime")));//打折结束时间
		}
		
		// Read as a double, so a fractional heat value from the table is kept as it is.
		if(cursor.getColumnIndex("pd_saleheat") != -1){
			cv.put("pd_saleheat",cursor.getDouble(cursor.getColumnIndex("pd_saleheat")));//销售热度指标
		}
		
		return cv;
	}
	
}
