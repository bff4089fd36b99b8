/*
 * Reads and writes the merchant store table through a given SQLiteDatabase, turning each cursor
 * row into a ContentValues keyed by column name. Writes that depend on the session first call
 * UserAuth.validLogin, then take merchantid and storeid from UserAuth.getLoginInfo for their WHERE
 * arguments; updateByIds and insertInToTable take keys from the caller and skip that check.
 * Queries pass cursors through cursorToList and close them, except getStoreInformation, which
 * hands its open cursor to the caller.
 */
package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.solritro.food.inc.UserAuth;

import java.util.ArrayList;
import java.util.List;

public class MerchantStore {
	
    private static final String _TABLE="DT_MerchantStore";
    public static final String STATIC_STORE_NAME_PICKING = "配送中心";
    
    public static String getTableName()
    {
    	return _TABLE;
    }
    
    /**
     * Returns the rows whose ms_valid is 1 across all merchants, with all columns; the list is
     * empty when none match.
     */
    public static List<ContentValues> query(SQLiteDatabase sqldb)
	{
    	String selection = "ms_valid = ?";
    	String[] selectionArgs = { "1" };
    	
		Cursor cursor = sqldb.query(_TABLE, null, selection, selectionArgs, null, null, null);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	
	/**
	 * Matches ms_merchantid to the session merchantid and ms_id to the session storeid; for
	 * merchantid 7 and storeid 3 the arguments are "7" and "3". Returns false without touching the
	 * database when no one is logged in, and false when no row matched.
	 */
	public static Boolean update(SQLiteDatabase sqldb,ContentValues values)
	{
		if(!UserAuth.validLogin())
			return false;
		Bundle lgInfo = UserAuth.getLoginInfo();
    	String whereClause = "ms_merchantid = ? and ms_id = ?";
    	// Bundle.getInt yields 0 for a missing key, so an incomplete login bundle matches id 0
    	// instead of failing.
    	String[] whereArgs = { ""+lgInfo.getInt("merchantid"),""+lgInfo.getInt("storeid") };
    	int ret = sqldb.update(_TABLE, values, whereClause, whereArgs);
    	return ret>0 ? true : false;
	}
	
	/**
	 * Same as update, but the store id comes from pid while the merchant still comes from the
	 * session.
	 */
	public static Boolean updateById(SQLiteDatabase sqldb,ContentValues values,int pid)
	{
		if(!UserAuth.validLogin())
			return false;
		Bundle lgInfo = UserAuth.getLoginInfo();
    	String whereClause = "ms_merchantid = ? and ms_id = ?";
    	String[] whereArgs = {""+lgInfo.getInt("merchantid"),""+pid};
    	int ret = sqldb.update(_TABLE,values,whereClause,whereArgs);
    	return ret>0?true:false;
	}

	/**
	 * Uses explicit merchant and store ids with no login check, so it can run before a session
	 * exists.
	 */
	public static Boolean updateByIds(SQLiteDatabase sqldb, ContentValues updateValues, int merchantId, int storeId) {
		String whereClause = "ms_merchantid = ? and ms_id = ?";
    	String[] whereArgs = {""+merchantId,""+storeId};
    	int ret = sqldb.update(_TABLE,updateValues,whereClause,whereArgs);
    	return ret>0?true:false;
	}
	
	/**
	 * Once a login is present, removes every row in the table, not only the current merchant's;
	 * returns false also when the table was already empty.
	 */
	public static Boolean delete(SQLiteDatabase sqldb) {
		if(!UserAuth.validLogin())
			return false;
		int ret = sqldb.delete(_TABLE, null, null);
		return ret>0 ? true : false;
	}
	
	/**
	 * Walks from the cursor's current position to the end; a null cursor gives an empty list. The
	 * cursor is not closed here.
	 */
	public static List<ContentValues> cursorToList(Cursor c)
	{
		List<ContentValues> list = new ArrayList<ContentValues>();
		if(c!=null)
		{
			while(c.moveToNext())
			{
				list.add(getContentValues(c));
			}
		}
		return list;
	}
	
	/**
	 * Reads each known column only when getColumnIndex finds it, so a query with a narrowed column
	 * list yields only those keys; ms_id, ms_merchantid, ms_storetype, ms_sex and ms_valid are
	 * read as int, the rest as strings.
	 */
	public static ContentValues getContentValues(Cursor c)
	{
		ContentValues ret = new ContentValues();
		if(c.getColumnIndex("ms_id")!=-1)
			ret.put("ms_id", c.getInt(c.getColumnIndex("ms_id")));
		if(c.getColumnIndex("ms_merchantid")!=-1)
			ret.put("ms_merchantid",  c.getInt(c.getColumnIndex("ms_merchantid")));
		if(c.getColumnIndex("ms_storetype")!=-1)
			ret.put("ms_storetype", c.getInt(c.getColumnIndex("ms_storetype")));
		if(c.getColumnIndex("ms_storename")!=-1)
			ret.put("ms_storename", c.getString(c.getColumnIndex("ms_storename")));
		if(c.getColumnIndex("ms_contact")!=-1)
			ret.put("ms_contact", c.getString(c.getColumnIndex("ms_contact")));
		if(c.getColumnIndex("ms_sex")!=-1)
			ret.put("ms_sex", c.getInt(c.getColumnIndex("ms_sex")));
		if(c.getColumnIndex("ms_mobile")!=-1)
			ret.put("ms_mobile", c.getString(c.getColumnIndex("ms_mobile")));
		if(c.getColumnIndex("ms_phone")!=-1)
			ret.put("ms_phone", c.getString(c.getColumnIndex("ms_phone")));
		if(c.getColumnIndex("ms_fax")!=-1)
			ret.put("ms_fax", c.getString(c.getColumnIndex("ms_fax")));
		if(c.getColumnIndex("ms_email")!=-1)
			ret.put("ms_email", c.getString(c.getColumnIndex("ms_email")));
		if(c.getColumnIndex("ms_qqmsn")!=-1)
			ret.put("ms_qqmsn", c.getString(c.getColumnIndex("ms_qqmsn")));
		if(c.getColumnIndex("ms_wechatgh")!=-1)
			ret.put("ms_wechatgh", c.getString(c.getColumnIndex("ms_wechatgh")));
		if(c.getColumnIndex("ms_qrcodegh")!=-1)
			ret.put("ms_qrcodegh", c.getString(c.getColumnIndex("ms_qrcodegh")));
		if(c.getColumnIndex("ms_zipcode")!=-1)
			ret.put("ms_zipcode", c.getString(c.getColumnIndex("ms_zipcode")));
		if(c.getColumnIndex("ms_opentime")!=-1)
			ret.put("ms_opentime", c.getString(c.getColumnIndex("ms_opentime")));
		if(c.getColumnIndex("ms_address")!=-1)
			ret.put("ms_address", c.getString(c.getColumnIndex("ms_address")));
		if(c.getColumnIndex("ms_valid")!=-1)
			ret.put("ms_valid", c.getInt(c.getColumnIndex("ms_valid")));
		if(c.getColumnIndex("ms_operatetime")!=-1)
			ret.put("ms_operatetime", c.getString(c.getColumnIndex("ms_operatetime")));
		if(c.getColumnIndex("ms_validdate")!=-1)
			ret.put("ms_validdate", c.getString(c.getColumnIndex("ms_validdate")));
		if(c.getColumnIndex("ms_addtime")!=-1)
			ret.put("ms_addtime", c.getString(c.getColumnIndex("ms_addtime")));
		if(c.getColumnIndex("ms_describe")!=-1)
			ret.put("ms_describe", c.getString(c.getColumnIndex("ms_describe")));
		if(c.getColumnIndex("ms_relus")!=-1)
			ret.put("ms_relus", c.getString(c.getColumnIndex("ms_relus")));
		if(c.getColumnIndex("ms_paymeshid")!=-1)
			ret.put("ms_paymeshid", c.getString(c.getColumnIndex("ms_paymeshid")));
		if(c.getColumnIndex("ms_paykey")!=-1)
			ret.put("ms_paykey", c.getString(c.getColumnIndex("ms_paykey")));
		if(c.getColumnIndex("ms_payuser")!=-1)
			ret.put("ms_payuser", c.getString(c.getColumnIndex("ms_payuser")));
		if(c.getColumnIndex("ms_paypass")!=-1)
			ret.put("ms_paypass", c.getString(c.getColumnIndex("ms_paypass")));
		return ret;
	}

	/**
	 * True when at least one row carries exactly this name, whatever its ms_valid; the cursor is
	 * closed before returning.
	 */
	public static boolean hasStoreName(SQLiteDatabase sqldb,
			String storeName) {
		Cursor cursor = getStoreInformation(sqldb,storeName);
		boolean found = cursor.getCount()<1?false:true;
		cursor.close();
		return found;
	}

	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public static Cursor getStoreInformation(SQLiteDatabase sqldb,
			String storeName) {
		String selection = "ms_storename = ?";
		String [] selectionArgs = {storeName};
		return sqldb.query(_TABLE, null, selection, selectionArgs, null, null, null);
	}
	
	/**
	 * SQLiteDatabase.insert returns -1 when the row could not be added, which maps to false.
	 */
	public static boolean insertInToTable(SQLiteDatabase sqldb,
			ContentValues storeInformation) {
		long rowid = sqldb.insert(_TABLE, null, storeInformation);
		if(rowid==-1)
			return false;
		else
			return true;
	}

}
