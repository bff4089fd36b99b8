/*
 * Writes rows of the DT_MerchantLimit table keyed by merchant and store id. Only insert checks
 * login and rejects null or empty values; the delete and update helpers act on whatever ids are
 * passed.
 */
package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.solritro.food.inc.UserAuth;

public class MerchantLimit {
	private static final String _TABLE = "DT_MerchantLimit";

	public static String getTableName(){
		return _TABLE;
	}
	public static Boolean insert(SQLiteDatabase db, ContentValues values){
		if(!UserAuth.validLogin()) return false;
		if (values == null || values.size() <= 0) return false;
		return db.insert(_TABLE, null, values) == -1 ? false : true;
	}
	
	public static void deleteByStoreId(SQLiteDatabase db, int merchantid, int storeId){
		db.delete(_TABLE, "ml_merchantid = ? and ml_storeid = ?", new String[]{merchantid+"",storeId+""});
	}
	
	public static void deleteAll(SQLiteDatabase db ){
		db.delete(_TABLE,null,null);
	}
	
	/**
	 * True when at least one row for this merchant and store changed.
	 */
	public static boolean update(SQLiteDatabase db, ContentValues values, int merchantid, int storeId){
		int a = db.update(_TABLE, values, "ml_merchantid = ? and ml_storeid = ?", new String[]{merchantid+"",storeId+""});
		return a > 0;
	}
	
	
	
}
