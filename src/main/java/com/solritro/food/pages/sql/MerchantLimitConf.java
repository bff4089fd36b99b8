/*
 * Gives read access to ST_MerchantLimitConf rows by lc_id, with no login check.
 */
package com.solritro.food.pages.sql;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class MerchantLimitConf {
	private static final String _TABLE = "ST_MerchantLimitConf";

	public static String getTableName(){
		return _TABLE;
	}
	
	public static Cursor queryByLcId(SQLiteDatabase db, int lc_id){
		String selection = "lc_id = ?";
		String [] selectionArgs = {lc_id+""};
		// The open Cursor is returned, and the caller must close it.
		return db.query(_TABLE, null, selection, selectionArgs, null, null, null, null);
	}
}
