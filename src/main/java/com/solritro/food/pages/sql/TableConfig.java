/*
 * Stores configuration rows in DT_TableConfig keyed by table name, scoped to the logged-in
 * merchant and store taken from UserAuth. operation is the write path: it checks isTableName,
 * tries update, and falls back to the private insert, which stamps tc_addtime only on that insert
 * branch. queryAll and queryTableAll read rows for the current merchant and store and turn them
 * into ContentValues through cursorToList and getContentValues. operation, update, the private
 * insert and both queries return false or an empty list when UserAuth.validLogin() fails.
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

public class TableConfig {
	
	private static final String _TABLE = "DT_TableConfig";
	
	/**
	 * 1:有效
	 * 0:无效
	 */
	public static final int VALUE_VALID_YES = 1;
	public static final int VALUE_VALID_NO = 0;
	
	public static String getTableName() {
		return _TABLE;
	}
	
	/**
	 * Returns true when either the update or the insert wrote a row. tc_addtime is put into the
	 * caller's own ContentValues only when the insert branch runs, so that object carries the key
	 * afterwards, and an update leaves the stored add time alone unless the caller supplied one.
	 */
	public static boolean operation(SQLiteDatabase db, ContentValues values, String TableName) {
		boolean is_result = false,is = false;
		if (UserAuth.validLogin() && values.size() > 0) {
			if (values != null) {
				// The existence check matches on table name only, but update also filters by
				// merchant and store, so when update matches no row the values are inserted.
				if(isTableName(TableName,db)){
					is = update(db, values , TableName);
				}
				if(!is){
					values.put("tc_addtime", getAddtime());//添加时间
					is = insert(db, values , TableName);
				}
				is_result = is ? true : is_result;
			}
		}
		return is_result;
	}
	
	/** 添加时间 */
	private static String getAddtime() {
		// strtime starts as null, so the check always passes and each call returns a fresh value
		// from Function.getDateTime(0, null).
		String strtime = null;
		if(strtime == null){//若为空
			strtime = Function.getDateTime(0, null);
		}
		return strtime;
	}
	
	/** 判断当前表是否已有配置记录 */
	public static boolean isTableName(String TableName,SQLiteDatabase db){
		boolean result = false;
		String selection = "tc_tablename = ? ";
		String[] selectionArgs = {TableName};
		final Cursor cursor = db.query(_TABLE, null, selection, selectionArgs, null, null, null);
		// With a null projection every column is returned, so the index check passes on the first
		// row whenever the table has tc_tablename; an empty cursor leaves the result false.
		while(cursor.moveToNext()){
			if(cursor.getColumnIndex("tc_tablename") != -1) {
				result = true;
				break;
			}
		}
		cursor.close();
		return result;
	}

	private static Boolean insert(SQLiteDatabase db, ContentValues values , String TableName){
		Boolean is = false;
		if(!UserAuth.validLogin()){ //未登陆
			return is;
		}
		if (values.size() > 0) {
			if (values != null) {
				long i = 0l;
				i = db.insert(_TABLE, null, values);
				is = (i != -1) ? true : false;
			}
		}
		return is;
	}

	/**
	 * Unlike the private overload, this one neither checks the login nor adds tc_addtime, so the
	 * caller must supply every column it wants stored; a -1 from db.insert becomes false.
	 */
	public static Boolean insert(SQLiteDatabase db, ContentValues values) {
		Boolean is = false;
		long i = 0l;
		if (values.size() > 0) {
			if (values != null) {
				i = db.insert(_TABLE, null, values);
				is = (i != -1) ? true : false;
			}
		}
		return is;
	}

	/**
	 * Matches only rows for the current merchant, store and table name. A result of zero rows is
	 * what makes operation fall through to insert. Bundle.getInt returns 0 for a missing key, so
	 * an incomplete login bundle filters on merchant 0 or store 0.
	 */
	private static Boolean update(SQLiteDatabase db, ContentValues values , String TableName){
		Boolean is = false;
		if(!UserAuth.validLogin()){ //未登陆
			return is;
		}
		Bundle loginInfo = UserAuth.getLoginInfo();
		String whereClause = "tc_merchantid = ? and tc_storeid = ?  and tc_tablename = ?";
		String[] whereArgs = {loginInfo.getInt("merchantid")+"" , loginInfo.getInt("storeid") + "" , TableName};
		int i = 0;
		i = db.update(_TABLE, values, whereClause, whereArgs);
		is = (i <= 0) ? false : true;
		return is;
	}
	
	/**
	 * Returns the rows of every table name for the current merchant and store; queryTableAll adds
	 * the table name to the same filter.
	 */
	public static List<ContentValues> queryAll(SQLiteDatabase db) {
		List<ContentValues> list = new ArrayList<ContentValues>();
		if(!UserAuth.validLogin()){ //未登陆
			return list;
		}
		Bundle loginInfo = UserAuth.getLoginInfo();
		String selection = "tc_merchantid = ? and tc_storeid = ?";
		String[] selectionArgs = {loginInfo.getInt("merchantid")+"" , loginInfo.getInt("storeid") +""};
		final Cursor cursor = db.query(_TABLE, null, selection, selectionArgs, null, null, null);
		list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	
	public static List<ContentValues> queryTableAll(SQLiteDatabase db ,String Table) {
		List<ContentValues> list = new ArrayList<ContentValues>();
		if(!UserAuth.validLogin()){ //未登陆
			return list;
		}
		Bundle loginInfo = UserAuth.getLoginInfo();
		String selection = "tc_merchantid = ? and tc_storeid = ? and tc_tablename = ?";
		String[] selectionArgs = {loginInfo.getInt("merchantid")+"" , loginInfo.getInt("storeid") +"" , Table};
		final Cursor cursor = db.query(_TABLE, null, selection, selectionArgs, null, null, null);
		list = cursorToList(cursor);
		cursor.close();
		return list;
	}

	/**
	 * Closes the cursor itself in finally, so callers need no close of their own. An exception
	 * while reading is printed and the rows read so far are still returned.
	 */
	public static List<ContentValues> cursorToList(Cursor cursor){
		List<ContentValues> data = new ArrayList<ContentValues>();
		try {
			if (cursor != null) {
				while (cursor.moveToNext()) {
					data.add(getContentValues(cursor));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return data;
	}
	
	/**
	 * Copies each column only when the cursor's projection contains it, so a narrower cursor gives
	 * a ContentValues with fewer keys rather than an error; ids and tc_valid are read as int, the
	 * table name and times as strings.
	 */
	public static ContentValues getContentValues(Cursor cursor) {
		ContentValues cv = new ContentValues();
        if(cursor.getColumnIndex("tc_id") != -1) cv.put("tc_id", cursor.getInt(cursor.getColumnIndex("tc_id")));
        if(cursor.getColumnIndex("tc_merchantid") != -1) cv.put("tc_merchantid", cursor.getInt(cursor.getColumnIndex("tc_merchantid")));
        if(cursor.getColumnIndex("tc_storeid") != -1) cv.put("tc_storeid", cursor.getInt(cursor.getColumnIndex("tc_storeid")));
        if(cursor.getColumnIndex("tc_tablename") != -1) cv.put("tc_tablename", cursor.getString(cursor.getColumnIndex("tc_tablename")));
        if(cursor.getColumnIndex("tc_valid") != -1) cv.put("tc_valid", cursor.getInt(cursor.getColumnIndex("tc_valid")));
        if(cursor.getColumnIndex("tc_freshtime") != -1) cv.put("tc_freshtime", cursor.getString(cursor.getColumnIndex("tc_freshtime")));
        if(cursor.getColumnIndex("tc_addtime") != -1) cv.put("tc_addtime", cursor.getString(cursor.getColumnIndex("tc_addtime")));
		return cv;
	}
	
	
}
