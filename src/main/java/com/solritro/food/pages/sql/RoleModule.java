/*
 * Static helpers for the DT_RoleModule table, which pairs module ids with role ids per merchant
 * and store. insert, the count, update and delete first check UserAuth.validLogin(). queryAll and
 * query skip that check and return every row in the table, whatever its merchant or store. The
 * count and update take merchant and store from the login bundle. Cursor rows become ContentValues
 * through cursorToList and getContentValues.
 */
package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.solritro.food.inc.UserAuth;

import java.util.ArrayList;
import java.util.List;

public class RoleModule {
	private static final String _TABLE = "DT_RoleModule";
	public static String getTableName(){
		return _TABLE;
	}	
	/**
	 * Returns false when no login is valid, when pValues is null or empty, or when the insert
	 * returns -1.
	 */
	public static Boolean insert(SQLiteDatabase pDb,ContentValues pValues){
		if(!UserAuth.validLogin()){
			return false;
		}
		if(pValues != null && pValues.size() > 0){
			long rowId = pDb.insert(_TABLE, null, pValues);
			if(rowId != -1){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}
	/**
	 * No login check and no filter: returns all rows for all merchants, the same result as
	 * query(pDb).
	 */
	public static List<ContentValues> queryAll(SQLiteDatabase pDb) {
		Cursor cursor = pDb.query(_TABLE, null, null, null, null, null, null);
		List<ContentValues> lists = cursorToList(cursor);
		cursor.close();
		return lists;
	}
	public static List<ContentValues> query(SQLiteDatabase pDb) {
		Cursor cursor = pDb.query(_TABLE, null, null, null, null, null, null);
		List<ContentValues> lists = cursorToList(cursor);
		cursor.close();
		return lists;
	}
	/**
	 * Returns -1 when no login is valid, which callers can tell apart from a count of 0. A
	 * count(*) without GROUP BY always yields one row, and the "count" alias lets getColumnIndex
	 * find the value.
	 */
	public static int queryCountByModuleidAndRoleid(SQLiteDatabase pDb,int pModuleid,int pRoleid){
		if(!UserAuth.validLogin()){
			return -1;
		}
		Bundle pBundle = UserAuth.getLoginInfo();
		
		String sql = "rm_merchantid = ? and rm_storeid = ? AND rm_moduleid = ? AND rm_roleid = ?";
		String sqlArgs[] = new String[]{pBundle.getInt("merchantid")+"",pBundle.getInt("storeid")+"",pModuleid+"",pRoleid+""};
		Cursor cursor = pDb.query(_TABLE, new String[]{"count(*) as count"}, sql, sqlArgs, null, null, null);
		int count = 0;
		if(cursor.getCount() > 0){
			cursor.moveToNext();
			if(cursor.getColumnIndex("count") != -1){
				count = cursor.getInt(cursor.getColumnIndex("count"));
			}
		}
		cursor.close();
		return count;
	}
	/**
	 * Overwrites the columns in pContentValues on rows that match module and role in the current
	 * store. Returns true when at least one row changed.
	 */
	public static Boolean updateByModuleidAndRoleid(SQLiteDatabase pDb,ContentValues pContentValues,int pModuleid,int pRoleid){
		if(!UserAuth.validLogin()){
			return false;
		}
		Bundle pBundle = UserAuth.getLoginInfo();
		
		String sql = "rm_merchantid = ? AND rm_storeid = ? AND rm_moduleid = ? AND rm_roleid = ?";
		String sqlArgs[] = new String[]{pBundle.getInt("merchantid")+"",pBundle.getInt("storeid")+"",pModuleid+"",pRoleid+""};
		int rows = pDb.update(_TABLE, pContentValues, sql, sqlArgs);
		if(rows <= 0){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Clears the whole table for every merchant. Returns false if it held no rows.
	 */
	public static Boolean delete(SQLiteDatabase pDb){
		if(!UserAuth.validLogin()){
			return false;
		}
		int deleted = pDb.delete(_TABLE, null, null);
		if(deleted > 0){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Unlike ReserveAllocation.cursorToList, there is no login check here. A null cursor gives an
	 * empty list, and the caller closes the cursor.
	 */
	public static List<ContentValues> cursorToList(Cursor cursor){
		
		List<ContentValues> lists = new ArrayList<ContentValues>();
		if(cursor != null){
			while(cursor.moveToNext()){
				lists.add(getContentValues(cursor));
			}
		}
		return lists;
	}
	
	/**
	 * Copies only the rm_ columns the cursor contains, keeping ids and the valid flag as integers
	 * and text fields as strings.
	 */
	public static ContentValues getContentValues(Cursor cursor){
		ContentValues cv = new ContentValues();
		if(cursor.getColumnIndex("rm_id") != -1){
			cv.put("rm_id",cursor.getInt(cursor.getColumnIndex("rm_id")));
		}
		if(cursor.getColumnIndex("rm_merchantid") != -1){
			cv.put("rm_merchantid",cursor.getInt(cursor.getColumnIndex("rm_merchantid")));
		}
		if(cursor.getColumnIndex("rm_storeid") != -1){
			cv.put("rm_storeid",cursor.getInt(cursor.getColumnIndex("rm_storeid")));
		}
		if(cursor.getColumnIndex("rm_moduleid") != -1){
			cv.put("rm_moduleid",cursor.getInt(cursor.getColumnIndex("rm_moduleid")));
		}
		if(cursor.getColumnIndex("rm_roleid") != -1){
			cv.put("rm_roleid",cursor.getInt(cursor.getColumnIndex("rm_roleid")));
		}
		if(cursor.getColumnIndex("rm_valid") != -1){
			cv.put("rm_valid",cursor.getInt(cursor.getColumnIndex("rm_valid")));
		}
		if(cursor.getColumnIndex("rm_remark") != -1){
			cv.put("rm_remark",cursor.getString(cursor.getColumnIndex("rm_remark")));
		}
		if(cursor.getColumnIndex("rm_addtime") != -1){
			cv.put("rm_addtime",cursor.getString(cursor.getColumnIndex("rm_addtime")));
		}
		if(cursor.getColumnIndex("rm_freshtime") != -1){
			cv.put("rm_freshtime",cursor.getString(cursor.getColumnIndex("rm_freshtime")));
		}
		return cv;
	}
}
