/*
 * Reads and writes purchase-entry rows in the SQLite table DT_ProductPurchase, almost always
 * limited to the merchant and store ids from the current login. Most methods first check
 * UserAuth.validLogin() and return an empty result, false, 0 or null without touching the database
 * when it fails. Queries build a parameterised selection, then pass the Cursor to cursorToList,
 * which turns each row into a ContentValues through getContentValues, and close the cursor
 * afterwards. The count methods reuse these lists, and pp_fixprice works as a flag: 0 marks an
 * entry as not yet priced, and fixprice() sets it to 1.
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
 * 进货单。
 */
public class ProductPurchase{
	/**
	 * 表。
	 */
	private static final String _TABLE="DT_ProductPurchase";
	public static String getTableName(){
		return _TABLE;
	}
	/**
	 * 对象插入。
	 * @param db
	 * @param cv
	 * @return
	 * false:fail,true:success
	 */
	public static Boolean insert(SQLiteDatabase db,ContentValues cv){
		if(!UserAuth.validLogin())return false;
		
		// Inserts only a non-null, non-empty ContentValues; SQLiteDatabase.insert returns -1 on
		// failure, which becomes false. The row is written as given, so the caller must supply
		// pp_merchantid and pp_storeid.
		if(cv!=null && cv.size()>0)
              return db.insert(_TABLE, null, cv) !=-1;
		return false;
	}
	
	/**
	 * 局部查询。
	 * @param db
	 * @return
	 */
	public static List<ContentValues> queryAll(SQLiteDatabase db){
		if(!UserAuth.validLogin())return  new ArrayList<ContentValues>();
		Bundle info=UserAuth.getLoginInfo();
		String[] columns=null;
		String selection="pp_merchantid = ? and pp_storeid = ?";
		// Selection arguments must be strings, so the int ids are concatenated, e.g. merchantid 12
		// becomes "12". Bundle.getInt gives 0 for a missing key.
		String[] selectionArgs=new String[]{""+info.getInt("merchantid"),""+info.getInt("storeid")};
		Cursor c=db.query(_TABLE, columns, selection, selectionArgs,null, null, null);
		// The cursor is closed only after cursorToList has read every row, because the list holds
		// copies of the values.
		List<ContentValues> list= cursorToList(c);
		c.close();
		return list;
	}
	public static List<ContentValues> query(SQLiteDatabase db){
		if(!UserAuth.validLogin())return  new ArrayList<ContentValues>();
		Bundle info=UserAuth.getLoginInfo();
		String[] columns=null;
		String selection="pp_merchantid = ? and pp_storeid = ?";
		String[] selectionArgs=new String[]{""+info.getInt("merchantid"),""+info.getInt("storeid")};
		Cursor c=db.query(_TABLE, columns, selection, selectionArgs,null, null, null);
		List<ContentValues> list= cursorToList(c);
		c.close();
		return list;
	}
	public static List<ContentValues> query(SQLiteDatabase db,String pName){
		if(!UserAuth.validLogin())return  new ArrayList<ContentValues>();
		Bundle info=UserAuth.getLoginInfo();
		String[] columns=null;
		String selection="pp_merchantid = ? and pp_storeid = ? and pp_prodcode = ?";
		// pName is matched against pp_prodcode, the product code column, not pp_prodname.
		String[] selectionArgs=new String[]{""+info.getInt("merchantid"),""+info.getInt("storeid"),pName};
		Cursor c=db.query(_TABLE, columns, selection, selectionArgs,null, null, null);
		List<ContentValues> list= cursorToList(c);
		c.close();
		return list;
	}
	public static List<ContentValues> queryAllProductCode(SQLiteDatabase db){
		if(!UserAuth.validLogin())return  new ArrayList<ContentValues>();
		Bundle info=UserAuth.getLoginInfo();
		String[] columns=new String[]{"pp_prodcode","pp_fixprice"};
		String selection="pp_merchantid = ? and pp_storeid = ?";
		String[] selectionArgs=new String[]{
				""+info.getInt("merchantid"),
				""+info.getInt("storeid")
				};
		// Grouping by both columns gives one row per distinct code and price-flag pair, so a code
		// with both priced and unpriced entries appears twice.
		String groupBy="pp_prodcode,pp_fixprice";
		Cursor c=db.query(_TABLE, columns, selection, selectionArgs,groupBy, null, null);
		List<ContentValues> list= cursorToList(c);
		c.close();
		return list;
	}
	public static String queryLastBuyno(SQLiteDatabase db){
		if(!UserAuth.validLogin())return null;
		Bundle info=UserAuth.getLoginInfo();
		String[] columns=new String[]{"pp_buyno"};
		String selection="pp_merchantid = ? and pp_storeid = ?";
		String[] selectionArgs=new String[]{""+info.getInt("merchantid"),""+info.getInt("storeid")};
		String groupBy="pp_buyno";
		// Grouping gives distinct pp_buyno values, and the descending order puts the greatest
		// first, compared by the column's SQLite type. Only that first value is returned.
		String orderBy="pp_buyno DESC";
		Cursor c=db.query(_TABLE, columns, selection, selectionArgs,groupBy, null, orderBy);
		List<ContentValues> list= cursorToList(c);
		c.close();
	  // Null covers both a failed login and a store with no rows.
	  return (list==null || list.size()<=0)?null:list.get(0).getAsString("pp_buyno");
	}
	public static List<ContentValues> queryLast(SQLiteDatabase db){
		if(!UserAuth.validLogin())return  new ArrayList<ContentValues>();
		Bundle info=UserAuth.getLoginInfo();
		String[] columns=null;
		String selection="pp_merchantid = ? and pp_storeid = ?";
		String[] selectionArgs=new String[]{""+info.getInt("merchantid"),""+info.getInt("storeid")};
		String orderBy="pp_id DESC";
		// Limit "0,1" means offset 0 and one row, so the list holds at most the row with the
		// highest pp_id.
		String limit="0,1";
		Cursor c=db.query(_TABLE, columns, selection, selectionArgs,null, null, orderBy,limit);
		List<ContentValues> list= cursorToList(c);
		c.close();
		return list;
	}
	public static List<ContentValues> queryLastByCode(SQLiteDatabase db,String pName){
		if(!UserAuth.validLogin())return  new ArrayList<ContentValues>();
		Bundle info=UserAuth.getLoginInfo();
		String[] columns=null;
		String selection="pp_merchantid = ? and pp_storeid = ? and pp_prodcode = ?";
		String[] selectionArgs=new String[]{""+info.getInt("merchantid"),""+info.getInt("storeid"),pName};
		String orderBy="pp_id DESC";
		String limit="0,1";
		Cursor c=db.query(_TABLE, columns, selection, selectionArgs,null, null, orderBy,limit);
		List<ContentValues> list= cursorToList(c);
		c.close();
		return list;
	}
	/**
	 * 按产品编码查询未财务定价的进货商品。
	 * @param db
	 * @param prodCode
	 * @return
	 */
	public static List<ContentValues> queryUnFixpriceByProductCode(SQLiteDatabase db,String prodCode){
		if(!UserAuth.validLogin())return  new ArrayList<ContentValues>();
		Bundle info=UserAuth.getLoginInfo();
		String[] columns=null;
		String selection="pp_merchantid = ? AND pp_storeid = ? AND pp_fixprice = ? AND pp_prodcode = ?";
		// Unpriced entries for one product code are returned in ascending pp_id order.
		String[] selectionArgs=new String[]{""+info.getInt("merchantid"),""+info.getInt("storeid"),"0",prodCode};
		String orderBy="pp_id ASC";
		Cursor c=db.query(_TABLE, columns, selection, selectionArgs,null, null, orderBy);
		List<ContentValues> list= cursorToList(c);
		c.close();
		return list;
	}
	/**
	 * 返回未财务定价进货单项。
	 * @param db
	 * @return
	 */
	public static List<ContentValues> queryUnFixprice(SQLiteDatabase db){
		if(!UserAuth.validLogin())return  new ArrayList<ContentValues>();
		Bundle info=UserAuth.getLoginInfo();
		String[] columns=null;
		String selection="pp_merchantid = ? AND pp_storeid = ? AND pp_fixprice = ?";
		String[] selectionArgs=new String[]{""+info.getInt("merchantid"),""+info.getInt("storeid"),"0"};
		Cursor c=db.query(_TABLE, columns, selection, selectionArgs,null, null, null);
		List<ContentValues> list= cursorToList(c);
		c.close();
		return list;
	}
	/**
	 * 返回已财务定价进货单项。
	 * @param db
	 * @return
	 */
	public static List<ContentValues> queryFixprice(SQLiteDatabase db){
		if(!UserAuth.validLogin())return  new ArrayList<ContentValues>();
		Bundle info=UserAuth.getLoginInfo();
		String[] columns=null;
		String selection="pp_merchantid = ? AND pp_storeid = ? AND pp_fixprice = ?";
		// "1" is the value written by fixprice(), so these are the entries already priced.
		String[] selectionArgs=new String[]{""+info.getInt("merchantid"),""+info.getInt("storeid"),"1"};
		Cursor c=db.query(_TABLE, columns, selection, selectionArgs,null, null, null);
		List<ContentValues> list= cursorToList(c);
		c.close();
		return list;
	}
	public static int queryUnFixpriceNum(SQLiteDatabase db){
		// Counts by loading every unpriced row and taking the list size. The list is then cleared
		// because only the number is returned.
		List<ContentValues> list= queryUnFixprice(db);
		int count=0;
		if(list!=null){
			count=list.size();
			list.clear();
		}
		return count;
	}
	public static int queryFixpriceNum(SQLiteDatabase db){
		List<ContentValues> list= queryFixprice(db);
		int count=0;
		if(list!=null){
			count=list.size();
			list.clear();
		}
		return count;
	}
  public static int queryNum(SQLiteDatabase db){
		List<ContentValues> list= query(db);
		// Counts all rows of the current store through query(db).
		int count=(list!=null)?list.size():0;
		if(list!=null)list.clear();
		return count;
	}	
  /**
   * Counts by product code through query(db, pName), whereas queryNumByName counts by product
   * name.
   */
  public static int queryNum(SQLiteDatabase db,String pName){
		List<ContentValues> list= query(db,pName);
		int count=(list!=null)?list.size():0;
		if(list!=null)list.clear();
		return count;
	}	
	public static int queryNumByName(SQLiteDatabase db,String pName){
		if(!UserAuth.validLogin())return  0;
		Bundle info=UserAuth.getLoginInfo();
		// COUNT(*) is aliased to "count" so that getContentValues copies it (see the last column
		// check) and it can be read back by that key.
		String[] columns={"COUNT(*) AS "+"count"};
		String selection="pp_merchantid = ? and pp_storeid = ? and pp_prodname = ?";
		String[] selectionArgs=new String[]{""+info.getInt("merchantid"),""+info.getInt("storeid"),pName};
		Cursor c=db.query(_TABLE, columns, selection, selectionArgs,null, null, null);
		List<ContentValues> list= cursorToList(c);
		c.close();
		// If the login fails, cursorToList returns an empty list and the result is 0. Otherwise
		// SQLite returns one count row.
		return (list!=null && list.size()!=0)?list.get(0).getAsInteger("count"):0;
	} 
	/**
	 * 财务定价进货单项。
	 * @param db
	 * @param pId
	 * @return
	 */
	public static Boolean fixprice(SQLiteDatabase db,int pId){
		if(!UserAuth.validLogin())return false;
		Bundle info=UserAuth.getLoginInfo();
		ContentValues cv=new ContentValues();
		// Marks the entry as priced and records who did it and when. If the login Bundle has no
		// "user", string concatenation stores "null".
		cv.put("pp_fixprice",1);
		cv.put("pp_fixuser",""+info.get("user"));
		cv.put("pp_fixtime",Function.getDateTime(0, null));
		String where="pp_merchantid = ? and pp_storeid = ? and pp_id = ?";
		String[] whereArgs=new String[]{""+info.getInt("merchantid"),""+info.getInt("storeid"),""+pId};
		// True only when at least one row with this pp_id in the current merchant and store
		// changed. An id from another store updates nothing.
		return db.update(_TABLE, cv, where, whereArgs)>0;
	}
	
	/**
	 * 对象更新。
	 * @param db
	 * @param cv
	 * @param pId
	 * @param pProdcode
	 * @param pBuyno
	 * @return
	 */
	public static Boolean update(SQLiteDatabase db,ContentValues cv,Integer pId,String pProdcode,Integer pBuyno){
		if(!UserAuth.validLogin())return false;
		Bundle info=UserAuth.getLoginInfo();
		String where="pp_merchantid = ? and pp_storeid = ?";
		String[] whereArgs=null;
		// pId takes precedence over the other keys. Without it a product code is required, and
		// pBuyno narrows the match further. Example: pId null, code "A01", buyno 3 gives "... and
		// pp_prodcode = ? and pp_buyno = ?" with args [m, s, "A01", "3"].
		if(pId!=null){
			where+=" and pp_id = ?";
			whereArgs=new String[]{""+info.getInt("merchantid"),""+info.getInt("storeid"),""+pId};
		}else{
			if(pProdcode==null)return false;
			where+=" and pp_prodcode = ?";
			if(pBuyno!=null){
				where+=" and pp_buyno = ?";
				whereArgs=new String[]{""+info.getInt("merchantid"),""+info.getInt("storeid"),pProdcode,""+pBuyno};
			}else{
				whereArgs=new String[]{""+info.getInt("merchantid"),""+info.getInt("storeid"),pProdcode};
			}
		}
		return db.update(_TABLE, cv, where, whereArgs)>0;
	}
	public static Boolean updateByProdname(SQLiteDatabase db,ContentValues cv,String pName){
		if(!UserAuth.validLogin())return false;
		Bundle info=UserAuth.getLoginInfo();
		String where="pp_merchantid = ? and pp_storeid = ? and pp_prodname = ?";
		// A null pName is concatenated to the string "null", which is then matched literally.
		String[] whereArgs=new String[]{""+info.getInt("merchantid"),""+info.getInt("storeid"),""+pName};
		return db.update(_TABLE, cv, where, whereArgs)>0;
	}
	
	/**
	 * 删除行。
	 * @param db
	 * @param pId
	 * @param pProdcode
	 * @param pBuyno
	 * @return
	 */
	public static Boolean delete(SQLiteDatabase db,Integer pId,String pProdcode,Integer pBuyno){
		if(!UserAuth.validLogin())return false;
		Bundle info=UserAuth.getLoginInfo();
		String where="pp_merchantid = ? and pp_storeid = ?";
		// If pId and pProdcode are both null, this two-argument filter is used alone, and every
		// row of the current merchant and store is deleted.
		String[] whereArgs=new String[]{""+info.getInt("merchantid"),""+info.getInt("storeid")};
		if(pId!=null){
			where+=" and pp_id = ?";
			whereArgs=new String[]{""+info.getInt("merchantid"),""+info.getInt("storeid"),""+pId};
		}else if(pProdcode!=null){
			where+=" and pp_prodcode = ?";
			// With a code, pBuyno limits the delete to one purchase number. Without it, every
			// entry for that code in the store is removed.
			if(pBuyno!=null){
				where+=" and pp_buyno = ?";
				whereArgs=new String[]{""+info.getInt("merchantid"),""+info.getInt("storeid"),pProdcode,""+pBuyno};
			}else{
				whereArgs=new String[]{""+info.getInt("merchantid"),""+info.getInt("storeid"),pProdcode};
			}
		}
		return db.delete(_TABLE, where, whereArgs)>0;
	}
	public static Boolean delete(SQLiteDatabase db){
		if(!UserAuth.validLogin())return false;
		// A null where clause deletes every row in the table, whatever its merchant or store. The
		// result is true only if at least one row existed.
		return db.delete(_TABLE, null, null)>0;
	}
	
	
	//游标至导出数组。
	public static List<ContentValues> cursorToList(Cursor c){
		// A failed login yields an empty list without reading the cursor, which the caller still
		// closes.
		if(!UserAuth.validLogin())return  new ArrayList<ContentValues>();
		List<ContentValues> list=new ArrayList<ContentValues>();
		// moveToNext starts before the first row, so each row is visited once. A null cursor gives
		// an empty list.
		if(c!=null)
		   while(c.moveToNext())list.add(getContentValues(c));
		return list;
	}
	
	//游标导出CV对象。
  public static ContentValues getContentValues(Cursor c){
	// Each column is copied only if the cursor contains it, so projected queries give partial
	// objects. For example, queryLastBuyno rows hold only pp_buyno. Columns are read as int,
	// double or string by their meaning.
	ContentValues cv=new ContentValues();
	if(c.getColumnIndex("pp_id")!=-1)cv.put("pp_id",c.getInt(c.getColumnIndex("pp_id")));
	if(c.getColumnIndex("pp_merchantid")!=-1)cv.put("pp_merchantid",c.getInt(c.getColumnIndex("pp_merchantid")));
	if(c.getColumnIndex("pp_storeid")!=-1)cv.put("pp_storeid",c.getInt(c.getColumnIndex("pp_storeid")));
	if(c.getColumnIndex("pp_operuser")!=-1)cv.put("pp_operuser",c.getString(c.getColumnIndex("pp_operuser")));
	if(c.getColumnIndex("pp_prodname")!=-1)cv.put("pp_prodname",c.getString(c.getColumnIndex("pp_prodname")));
	if(c.getColumnIndex("pp_prodcode")!=-1)cv.put("pp_prodcode",c.getString(c.getColumnIndex("pp_prodcode")));
	if(c.getColumnIndex("pp_buyno")!=-1)cv.put("pp_buyno",c.getString(c.getColumnIndex("pp_buyno")));
	// A negative unit is stored as 0, e.g. -2 becomes 0. Zero or positive values are copied
	// unchanged.
	if(c.getColumnIndex("pp_unit")!=-1)
		if(c.getInt(c.getColumnIndex("pp_unit"))<0)
			cv.put("pp_unit",0);
		else
		  cv.put("pp_unit",c.getInt(c.getColumnIndex("pp_unit")));
	if(c.getColumnIndex("pp_buyprice")!=-1)cv.put("pp_buyprice",c.getDouble(c.getColumnIndex("pp_buyprice")));
	if(c.getColumnIndex("pp_amounttype")!=-1)cv.put("pp_amounttype",c.getInt(c.getColumnIndex("pp_amounttype")));
	if(c.getColumnIndex("pp_buyamount")!=-1)cv.put("pp_buyamount",c.getInt(c.getColumnIndex("pp_buyamount")));
	if(c.getColumnIndex("pp_floatamount")!=-1)cv.put("pp_floatamount",c.getDouble(c.getColumnIndex("pp_floatamount")));
	if(c.getColumnIndex("pp_fixprice")!=-1)cv.put("pp_fixprice",c.getInt(c.getColumnIndex("pp_fixprice")));
	if(c.getColumnIndex("pp_fixuser")!=-1)cv.put("pp_fixuser",c.getString(c.getColumnIndex("pp_fixuser")));
	if(c.getColumnIndex("pp_fixtime")!=-1)cv.put("pp_fixtime",c.getString(c.getColumnIndex("pp_fixtime")));
	if(c.getColumnIndex("pp_buydate")!=-1)cv.put("pp_buydate",c.getString(c.getColumnIndex("pp_buydate")));
	if(c.getColumnIndex("pp_supplier")!=-1)cv.put("pp_supplier",c.getString(c.getColumnIndex("pp_supplier")));
	if(c.getColumnIndex("pp_billimg")!=-1)cv.put("pp_billimg",c.getString(c.getColumnIndex("pp_billimg")));
	if(c.getColumnIndex("pp_remark")!=-1)cv.put("pp_remark",c.getString(c.getColumnIndex("pp_remark")));
	if(c.getColumnIndex("pp_addtime")!=-1)cv.put("pp_addtime",c.getString(c.getColumnIndex("pp_addtime")));
	if(c.getColumnIndex("pp_buycount")!=-1)cv.put("pp_buycount",c.getInt(c.getColumnIndex("pp_buycount")));
	// "count" exists only in the COUNT(*) projection used by queryNumByName.
	if(c.getColumnIndex("count")!=-1)cv.put("count",c.getInt(c.getColumnIndex("count")));
	return cv;  
  }
}
