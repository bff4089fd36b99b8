/*
 * Reads products of the logged-in merchant and store from a local SQLite database, pairing each
 * product-detail row with its barcode row, and returns them as lists of ContentValues. Every
 * public query first checks the login through UserAuth and returns an empty list when it fails,
 * then binds the merchant and store ids from the login bundle as its first two query arguments.
 * The queries differ in their extra filters, grouping and ordering, and queryEditPrice also brings
 * in a third table. Each query hands its cursor to cursorToList, which merges the fields of both
 * tables into one map per row. Nothing is cached between calls, so each call reads the database as
 * it is at that moment.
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
 * Holds only static methods and no instance state; callers pass in an open database and keep
 * ownership of it, while each cursor is opened and closed inside the method that made it.
 */
public class ProductDetailJoinBarcodes {
    
    /**
     * Every column reference below is qualified with these names, so a rename here reaches every
     * query at once.
     */
    private static final String _TABLE1 = "DT_ProductDetail";
    private static final String _TABLE2 = "DT_Barcodes";
    /**
     * Only queryEditPrice uses the purchase table.
     */
    private static final String _TABLE3 = "DT_ProductPurchase";
    
    /**
     * Returns one row per product code for the current store, with fixprice 0 products before
     * fixprice 1 products and the newest additions first within each group; an invalid login gives
     * an empty list, never null.
     */
    public static List<ContentValues> queryAll(SQLiteDatabase db){
        List<ContentValues> result;
        // validLogin is checked before getLoginInfo, so the bundle is read only once the login has
        // passed the check.
        if(!UserAuth.validLogin()) {
            result = new ArrayList<ContentValues>();
            return result;
        }
        
        // Bundle.getInt yields 0 for a missing key, so a bundle without merchantid or storeid
        // queries for id 0 instead of failing.
        Bundle loginInfo = UserAuth.getLoginInfo();
        
        //table
        String sqlTable = _TABLE1+" inner join "+_TABLE2;
        // The join matches on product code alone; merchant and store are matched in the WHERE
        // clause below, so a code shared with another store does not pull in that store's barcode
        // row.
        sqlTable+=" on "+_TABLE1+".pd_prodcode = "+_TABLE2+".bc_prodcode";
        
        //column
        String[] columns = new String[]{
                _TABLE1+".pd_id",
                _TABLE1+".pd_prodname",
                _TABLE1+".pd_prodcode",
                _TABLE1+".pd_sellprice",
                _TABLE1+".pd_discount",
                
                _TABLE2+".bc_from",
                _TABLE2+".bc_barcodestyle",
                _TABLE2+".bc_barcodecolor",
                _TABLE2+".bc_barcodesize",
                _TABLE2+".bc_barcodeone",
                _TABLE2+".bc_barcodetwo",
                _TABLE2+".bc_barcodethree",
                _TABLE2+".bc_namestyle",
                _TABLE2+".bc_namecolor",
                _TABLE2+".bc_namesize",
                _TABLE2+".bc_nameone",
                _TABLE2+".bc_nametwo",
                _TABLE2+".bc_namethree",
        };
        
        //条件
        String sqlWhere  = _TABLE1+".pd_merchantid = ?";
        // The two placeholders are filled from sqlArgs in this order: merchant id first, then
        // store id.
        sqlWhere        += " AND "+_TABLE1+".pd_storeid = ?";
        
        sqlWhere        += " AND "+_TABLE1+".pd_merchantid = "+_TABLE2+".bc_merchantid";
        sqlWhere        += " AND "+_TABLE1+".pd_storeid = "+_TABLE2+".bc_storeid";
        sqlWhere        += " AND "+_TABLE1+".pd_prodcode = "+_TABLE2+".bc_prodcode";
        
        
        // The ids are turned into strings with +"" because query takes its selection arguments as
        // a String array.
        String[] sqlArgs = new String[]{
                loginInfo.getInt("merchantid")+"",
                loginInfo.getInt("storeid")+"",
        };
        
        //排序
        String sqlGroupBy = _TABLE1+".pd_prodcode";
        // GROUP BY on the code folds several barcode rows for one product into a single result
        // row, and SQLite takes the other columns from one row of that group. Ascending fixprice
        // puts 0 before 1: a fixprice 0 product added yesterday comes before a fixprice 1 product
        // added today, and rows with equal fixprice run newest first.
        String sqlOrderBy  = _TABLE1+".pd_fixprice ASC";
        sqlOrderBy        += ","+_TABLE1+".pd_addtime DESC";
        
        // The HAVING argument is null, so the grouped rows are not filtered any further.
        Cursor cursor = db.query(
                           sqlTable,
                           columns,
                           sqlWhere,
                           sqlArgs,
                           sqlGroupBy,
                           null,
                           sqlOrderBy
                        );
        // The whole list is built before the cursor is closed, so the returned ContentValues stay
        // usable after the close.
        result = cursorToList(cursor);
        cursor.close();
        return result;
    }
    
    
    
    /**
     * Returns products whose price is set, meaning fixprice 1, or fixprice 0 with a sell price
     * above zero; for example fixprice 0 with sellprice 12 is kept, while fixprice 0 with
     * sellprice 0 is left out.
     */
    public static List<ContentValues> queryFixPrice(SQLiteDatabase db){
        List<ContentValues> result;
        if(!UserAuth.validLogin()) {
            result = new ArrayList<ContentValues>();
            return result;
        }
        
        Bundle loginInfo = UserAuth.getLoginInfo();
        
        //table
        String sqlTable = _TABLE1+" inner join "+_TABLE2;
        sqlTable+=" on "+_TABLE1+".pd_prodcode = "+_TABLE2+".bc_prodcode";
        
        //column
        String[] columns = new String[]{
                _TABLE1+".pd_id",
                _TABLE1+".pd_prodname",
                _TABLE1+".pd_prodcode",
                _TABLE1+".pd_sellprice",
                _TABLE1+".pd_discount",
                
                _TABLE2+".bc_from",
                _TABLE2+".bc_barcodestyle",
                _TABLE2+".bc_barcodecolor",
                _TABLE2+".bc_barcodesize",
                _TABLE2+".bc_barcodeone",
                _TABLE2+".bc_barcodetwo",
                _TABLE2+".bc_barcodethree",
                _TABLE2+".bc_namestyle",
                _TABLE2+".bc_namecolor",
                _TABLE2+".bc_namesize",
                _TABLE2+".bc_nameone",
                _TABLE2+".bc_nametwo",
                _TABLE2+".bc_namethree",
        };
        
        //条件
        String sqlWhere  = _TABLE1+".pd_merchantid = ?";
        sqlWhere        += " AND "+_TABLE1+".pd_storeid = ?";
        
        sqlWhere        += " AND "+_TABLE1+".pd_merchantid = "+_TABLE2+".bc_merchantid";
        sqlWhere        += " AND "+_TABLE1+".pd_storeid = "+_TABLE2+".bc_storeid";
        sqlWhere        += " AND "+_TABLE1+".pd_prodcode = "+_TABLE2+".bc_prodcode";
        
        // The outer parentheses keep the OR inside this one clause; without them the OR would get
        // round the merchant and store filters joined by AND before it.
        sqlWhere        += " AND ("+_TABLE1+".pd_fixprice = 1 OR ("+_TABLE1+".pd_fixprice = 0 AND "+_TABLE1+".pd_sellprice > 0))";
        
        String[] sqlArgs = new String[]{
                loginInfo.getInt("merchantid")+"",
                loginInfo.getInt("storeid")+"",
        };
        
        //排序
        String sqlGroupBy = _TABLE1+".pd_prodcode";
        // Rows are ordered by add time alone, newest first, with no fixprice key.
        String sqlOrderBy = _TABLE1+".pd_addtime DESC";
        
        Cursor cursor = db.query(
                           sqlTable,
                           columns,
                           sqlWhere,
                           sqlArgs,
                           sqlGroupBy,
                           null,
                           sqlOrderBy
                        );
        result = cursorToList(cursor);
        cursor.close();
        return result;
    }
    
    /**
     * Returns products whose sell price is exactly 0, whatever their fixprice; a product with
     * fixprice 1 and sellprice 0 therefore appears both here and in queryFixPrice.
     */
    public static List<ContentValues> queryUnFixPrice(SQLiteDatabase db){
        List<ContentValues> result;
        if(!UserAuth.validLogin()) {
            result = new ArrayList<ContentValues>();
            return result;
        }
        
        Bundle loginInfo = UserAuth.getLoginInfo();
        
        //table
        String sqlTable = _TABLE1+" inner join "+_TABLE2;
        sqlTable+=" on "+_TABLE1+".pd_prodcode = "+_TABLE2+".bc_prodcode";
        
        //column
        String[] columns = new String[]{
                _TABLE1+".pd_id",
                _TABLE1+".pd_prodname",
                _TABLE1+".pd_prodcode",
                _TABLE1+".pd_sellprice",
                _TABLE1+".pd_discount",
                
                _TABLE2+".bc_from",
                _TABLE2+".bc_barcodestyle",
                _TABLE2+".bc_barcodecolor",
                _TABLE2+".bc_barcodesize",
                _TABLE2+".bc_barcodeone",
                _TABLE2+".bc_barcodetwo",
                _TABLE2+".bc_barcodethree",
                _TABLE2+".bc_namestyle",
                _TABLE2+".bc_namecolor",
                _TABLE2+".bc_namesize",
                _TABLE2+".bc_nameone",
                _TABLE2+".bc_nametwo",
                _TABLE2+".bc_namethree",
        };
        
        //条件
        String sqlWhere  = _TABLE1+".pd_merchantid = ?";
        sqlWhere        += " AND "+_TABLE1+".pd_storeid = ?";
        
        sqlWhere        += " AND "+_TABLE1+".pd_merchantid = "+_TABLE2+".bc_merchantid";
        sqlWhere        += " AND "+_TABLE1+".pd_storeid = "+_TABLE2+".bc_storeid";
        sqlWhere        += " AND "+_TABLE1+".pd_prodcode = "+_TABLE2+".bc_prodcode";
        
        // SQLite accepts == as equality, so this behaves like = 0.
        sqlWhere        += " AND "+_TABLE1+".pd_sellprice == 0";
        
        String[] sqlArgs = new String[]{
                loginInfo.getInt("merchantid")+"",
                loginInfo.getInt("storeid")+"",
        };
        
        //排序
        String sqlGroupBy = _TABLE1+".pd_prodcode";
        String sqlOrderBy = _TABLE1+".pd_addtime DESC";
        
        Cursor cursor = db.query(
                           sqlTable,
                           columns,
                           sqlWhere,
                           sqlArgs,
                           sqlGroupBy,
                           null,
                           sqlOrderBy
                        );
        result = cursorToList(cursor);
        cursor.close();
        return result;
    }
    
    
    /**
     * Works like queryFixPrice, but also needs a purchase-table row with the same product code and
     * pp_fixprice 0; the purchase columns are only used for filtering and are not returned.
     */
    public static List<ContentValues> queryEditPrice(SQLiteDatabase db){
        List<ContentValues> result;
        if(!UserAuth.validLogin()) {
            result = new ArrayList<ContentValues>();
            return result;
        }
        
        Bundle loginInfo = UserAuth.getLoginInfo();
        
        //table
        String sqlTable = _TABLE1+","+_TABLE2+","+_TABLE3;
        sqlTable+=" on "+_TABLE1+".pd_prodcode = "+_TABLE2+".bc_prodcode";
        // The purchase table is linked to the product by code alone, with no merchant or store
        // condition, so a purchase row with that code is enough for the match.
        sqlTable+=" and "+_TABLE1+".pd_prodcode = "+_TABLE3+".pp_prodcode";
        
        //column
        String[] columns = new String[]{
                _TABLE1+".pd_id",
                _TABLE1+".pd_prodname",
                _TABLE1+".pd_prodcode",
                _TABLE1+".pd_sellprice",
                _TABLE1+".pd_discount",
                
                _TABLE2+".bc_from",
                _TABLE2+".bc_barcodestyle",
                _TABLE2+".bc_barcodecolor",
                _TABLE2+".bc_barcodesize",
                _TABLE2+".bc_barcodeone",
                _TABLE2+".bc_barcodetwo",
                _TABLE2+".bc_barcodethree",
                _TABLE2+".bc_namestyle",
                _TABLE2+".bc_namecolor",
                _TABLE2+".bc_namesize",
                _TABLE2+".bc_nameone",
                _TABLE2+".bc_nametwo",
                _TABLE2+".bc_namethree",
        };
        
        //条件
        String sqlWhere  = _TABLE1+".pd_merchantid = ?";
        sqlWhere        += " AND "+_TABLE1+".pd_storeid = ?";
        
        sqlWhere        += " AND "+_TABLE1+".pd_merchantid = "+_TABLE2+".bc_merchantid";
        sqlWhere        += " AND "+_TABLE1+".pd_storeid = "+_TABLE2+".bc_storeid";
        sqlWhere        += " AND "+_TABLE1+".pd_prodcode = "+_TABLE2+".bc_prodcode";
        // Repeating the purchase link in the WHERE clause drops every product that has no matching
        // purchase record.
        sqlWhere        += " AND "+_TABLE1+".pd_prodcode = "+_TABLE3+".pp_prodcode";
        
        sqlWhere        += " AND ("+_TABLE1+".pd_fixprice = 1 OR ("+_TABLE1+".pd_fixprice = 0 AND "+_TABLE1+".pd_sellprice > 0))";
        // Several purchase rows with the same code would multiply the joined rows, but the GROUP
        // BY below still returns one row per code.
        sqlWhere        += " AND "+_TABLE3+".pp_fixprice = 0";
        
        String[] sqlArgs = new String[]{
                loginInfo.getInt("merchantid")+"",
                loginInfo.getInt("storeid")+"",
        };
        
        //排序
        String sqlGroupBy = _TABLE1+".pd_prodcode";
        String sqlOrderBy = _TABLE1+".pd_addtime DESC";
        
        Cursor cursor = db.query(
                           sqlTable,
                           columns,
                           sqlWhere,
                           sqlArgs,
                           sqlGroupBy,
                           null,
                           sqlOrderBy
                        );
        result = cursorToList(cursor);
        cursor.close();
        return result;
    }
    
    
    /**
     * Exact match on one product code. With no GROUP BY or ORDER BY, each matching barcode row for
     * that code comes back as its own entry, in whatever order SQLite returns them.
     */
    public static List<ContentValues> queryByProdcode(SQLiteDatabase db, String prodcode){
        List<ContentValues> result;
        if(!UserAuth.validLogin()) {
            result = new ArrayList<ContentValues>();
            return result;
        }
        
        Bundle loginInfo = UserAuth.getLoginInfo();
        
        //table
        String sqlTable = _TABLE1+" inner join "+_TABLE2;
        sqlTable+=" on "+_TABLE1+".pd_prodcode = "+_TABLE2+".bc_prodcode";
        
        //column
        String[] columns = new String[]{
                _TABLE1+".pd_id",
                _TABLE1+".pd_prodname",
                _TABLE1+".pd_prodcode",
                _TABLE1+".pd_sellprice",
                _TABLE1+".pd_discount",
                
                _TABLE2+".bc_from",
                _TABLE2+".bc_barcodestyle",
                _TABLE2+".bc_barcodecolor",
                _TABLE2+".bc_barcodesize",
                _TABLE2+".bc_barcodeone",
                _TABLE2+".bc_barcodetwo",
                _TABLE2+".bc_barcodethree",
                _TABLE2+".bc_namestyle",
                _TABLE2+".bc_namecolor",
                _TABLE2+".bc_namesize",
                _TABLE2+".bc_nameone",
                _TABLE2+".bc_nametwo",
                _TABLE2+".bc_namethree",
        };
        
        //条件
        String sqlWhere  = _TABLE1+".pd_merchantid = ?";
        sqlWhere        += " AND "+_TABLE1+".pd_storeid = ?";
        
        sqlWhere        += " AND "+_TABLE1+".pd_merchantid = "+_TABLE2+".bc_merchantid";
        sqlWhere        += " AND "+_TABLE1+".pd_storeid = "+_TABLE2+".bc_storeid";
        sqlWhere        += " AND "+_TABLE1+".pd_prodcode = "+_TABLE2+".bc_prodcode";
        
        // The code is bound as the third argument, so quotes or wildcard characters in it are
        // matched literally.
        sqlWhere        += " AND "+_TABLE1+".pd_prodcode = ?";
        
        String[] sqlArgs = new String[]{
                loginInfo.getInt("merchantid")+"",
                loginInfo.getInt("storeid")+"",
                prodcode
        };
        
        Cursor cursor = db.query(
                           sqlTable,
                           columns,
                           sqlWhere,
                           sqlArgs,
                           null,
                           null,
                           null
                        );
        result = cursorToList(cursor);
        cursor.close();
        return result;
    }
    
    
    /**
     * Exact match on the product name, grouped per code and ordered like queryAll, so different
     * products that share a name each give one row.
     */
    public static List<ContentValues> queryByProdname(SQLiteDatabase db, String prodname){
        List<ContentValues> result;
        if(!UserAuth.validLogin()) {
            result = new ArrayList<ContentValues>();
            return result;
        }
        
        Bundle loginInfo = UserAuth.getLoginInfo();
        
        //table
        String sqlTable = _TABLE1+" inner join "+_TABLE2;
        sqlTable+=" on "+_TABLE1+".pd_prodcode = "+_TABLE2+".bc_prodcode";
        
        //column
        String[] columns = new String[]{
                _TABLE1+".pd_id",
                _TABLE1+".pd_prodname",
                _TABLE1+".pd_prodcode",
                _TABLE1+".pd_sellprice",
                _TABLE1+".pd_discount",
                
                _TABLE2+".bc_from",
                _TABLE2+".bc_barcodestyle",
                _TABLE2+".bc_barcodecolor",
                _TABLE2+".bc_barcodesize",
                _TABLE2+".bc_barcodeone",
                _TABLE2+".bc_barcodetwo",
                _TABLE2+".bc_barcodethree",
                _TABLE2+".bc_namestyle",
                _TABLE2+".bc_namecolor",
                _TABLE2+".bc_namesize",
                _TABLE2+".bc_nameone",
                _TABLE2+".bc_nametwo",
                _TABLE2+".bc_namethree",
        };
        
        //条件
        String sqlWhere  = _TABLE1+".pd_merchantid = ?";
        sqlWhere        += " AND "+_TABLE1+".pd_storeid = ?";
        
        sqlWhere        += " AND "+_TABLE1+".pd_merchantid = "+_TABLE2+".bc_merchantid";
        sqlWhere        += " AND "+_TABLE1+".pd_storeid = "+_TABLE2+".bc_storeid";
        sqlWhere        += " AND "+_TABLE1+".pd_prodcode = "+_TABLE2+".bc_prodcode";
        
        // The name is bound as the third argument, after the merchant and store ids.
        sqlWhere        += " AND "+_TABLE1+".pd_prodname = ?";
        
        String[] sqlArgs = new String[]{
                loginInfo.getInt("merchantid")+"",
                loginInfo.getInt("storeid")+"",
                prodname
        };
        
      //排序
        String sqlGroupBy = _TABLE1+".pd_prodcode";
        String sqlOrderBy  = _TABLE1+".pd_fixprice ASC";
        sqlOrderBy        += ","+_TABLE1+".pd_addtime DESC";
        
        Cursor cursor = db.query(
                           sqlTable,
                           columns,
                           sqlWhere,
                           sqlArgs,
                           sqlGroupBy,
                           null,
                           sqlOrderBy
                        );
        result = cursorToList(cursor);
        cursor.close();
        return result;
    }
    
    
    /**
     * Substring search over product name or code: the search "ab" becomes "%ab%", which matches
     * "Cabbage" by name or, since SQLite LIKE ignores ASCII case by default, "AB12" by code.
     */
    public static List<ContentValues> queryLike(SQLiteDatabase db, String search){
        List<ContentValues> result;
        if(!UserAuth.validLogin()) {
            result = new ArrayList<ContentValues>();
            return result;
        }
        
        Bundle loginInfo = UserAuth.getLoginInfo();
        
        //table
        String sqlTable = _TABLE1+" inner join "+_TABLE2;
        sqlTable+=" on "+_TABLE1+".pd_prodcode = "+_TABLE2+".bc_prodcode";
        
        //column
        String[] columns = new String[]{
                _TABLE1+".pd_id",
                _TABLE1+".pd_prodname",
                _TABLE1+".pd_prodcode",
                _TABLE1+".pd_sellprice",
                _TABLE1+".pd_discount",
                
                _TABLE2+".bc_from",
                _TABLE2+".bc_barcodestyle",
                _TABLE2+".bc_barcodecolor",
                _TABLE2+".bc_barcodesize",
                _TABLE2+".bc_barcodeone",
                _TABLE2+".bc_barcodetwo",
                _TABLE2+".bc_barcodethree",
                _TABLE2+".bc_namestyle",
                _TABLE2+".bc_namecolor",
                _TABLE2+".bc_namesize",
                _TABLE2+".bc_nameone",
                _TABLE2+".bc_nametwo",
                _TABLE2+".bc_namethree",
        };
        //条件
        String sqlWhere  = _TABLE1+".pd_merchantid = ?";
        sqlWhere        += " AND "+_TABLE1+".pd_storeid = ?";
        
        sqlWhere        += " AND "+_TABLE1+".pd_merchantid = "+_TABLE2+".bc_merchantid";
        // Product-code equality is not repeated here, because the ON clause of the join already
        // requires it.
        sqlWhere        += " AND "+_TABLE1+".pd_storeid = "+_TABLE2+".bc_storeid";
        
        // The parenthesis opened here and closed on the next line keeps the OR from escaping the
        // merchant and store filters.
        sqlWhere        += " AND ("+_TABLE1+".pd_prodname LIKE ?";
        sqlWhere        += " or "+_TABLE1+".pd_prodcode LIKE ?)";
        
        // The search is wrapped but not escaped, so a % or _ in it acts as a wildcard. An empty
        // search becomes "%%" and matches every product with a non-null name or code, and a null
        // search becomes the text "%null%".
        String[] sqlArgs = new String[]{
                loginInfo.getInt("merchantid")+"",
                loginInfo.getInt("storeid")+"",
                "%"+search+"%",
                "%"+search+"%",
        };
        
        //排序
        String sqlGroupBy = _TABLE1+".pd_prodcode";
        String sqlOrderBy  = _TABLE1+".pd_fixprice ASC";
        sqlOrderBy        += ","+_TABLE1+".pd_addtime DESC";
        
        Cursor cursor = db.query(
                           sqlTable,
                           columns,
                           sqlWhere,
                           sqlArgs,
                           sqlGroupBy,
                           null,
                           sqlOrderBy
                        );
        result = cursorToList(cursor);
        cursor.close();
        return result;
    }
    
    
    /**
     * Moves the cursor forward to its end and builds one product map and one barcode map from each
     * row, keeping the row only when both maps are non-empty; a null cursor gives an empty list.
     */
    public static List<ContentValues> cursorToList(Cursor cursor){
        List<ContentValues> data = new ArrayList<ContentValues>();
        if(cursor == null) return data;
        
        ContentValues item, item1, item2;
        while(cursor.moveToNext()) {
            item1 = ProductDetail.getContentValues(cursor);
            item2 = Barcodes.getContentValues(cursor);
            // A row is skipped silently when either map is empty, so the result can hold fewer
            // entries than the cursor had rows.
            if(item1.size()>0 && item2.size()>0) {
                item = item1;
                // putAll copies the barcode fields into the product map, so the barcode value wins
                // on any shared key, and item1 itself becomes the stored row.
                item.putAll(item2);
                data.add(item);
            }
        }
        // The cursor is closed here, so callers must not read from it after this call returns.
        cursor.close();
        return data;
    }
}
