/*
 * Keeps the merchant user table: inserts accounts, looks them up by login name and password, lists
 * staff, counts, updates and deletes them. Most calls require UserAuth.validLogin and scope their
 * WHERE clause to the session's merchantid and storeid from UserAuth.getLoginInfo; insert,
 * queryByUserPass and queryByUser do not, so they work before anyone is logged in. Each query
 * closes its cursor after cursorToList copies the rows through getContentValues. A missing login
 * gives false, -1 or an empty list rather than an exception.
 */
package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;

import com.solritro.food.inc.UserAuth;

import java.util.ArrayList;
import java.util.List;

public class MerchantUser {
	
    private static final String _TABLE="DT_MerchantUser";
    
    public static String getTableName()
    {
    	return _TABLE;
    }
    
    public static final int VALUE_KEY_USERTYPE=0;
    public static final int VALUE_KEY_USERTYPE_SUPER=1;//超级管理员
    public static final int VALUE_KEY_USERTYPE_MANAGER=2;//管理员
    public static final int VALUE_KEY_USERTYPE_BUYER=3;//采购
    
    /**
     * Flags stored in mu_valid; the filters below use the literal "1", the same as
     * VALUE_VALID_YES.
     */
    public static final int VALUE_VALID_NO=0;
    public static final int VALUE_VALID_YES=1;

    /**
     * Rejects a null or empty ContentValues before touching the database; otherwise true unless
     * insert returns -1.
     */
    public static Boolean insert(SQLiteDatabase sqldb,ContentValues cv)
	{
		if(cv!=null && cv.size()>0)
		{
			long rt = sqldb.insert(_TABLE, null, cv);
			if(rt!=-1)
				return true;//插入成功
			else
				return false;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Lists all users of the session's merchant and store, valid or not, with all columns; without
	 * a login the result is an empty list, not null.
	 */
	public static List<ContentValues> query(SQLiteDatabase sqldb)
	{
		List<ContentValues> cvlist;
		if(!UserAuth.validLogin())
		{
			//未登录
			cvlist = new ArrayList<ContentValues>();
		}
		else
		{
			Bundle lgInfo = UserAuth.getLoginInfo();
	    	String selection = "mu_merchantid = ? and mu_storeid = ?";
	    	String[] selectionArgs = { ""+lgInfo.getInt("merchantid"),""+lgInfo.getInt("storeid") };
			Cursor cursor = sqldb.query(_TABLE, null, selection, selectionArgs, null, null, null);
			cvlist = cursorToList(cursor);
			cursor.close();
		}
		
		return cvlist;
	}
	
	/**
	 * Only valid users, only five columns, newest mu_addtime first, so each ContentValues holds
	 * just those keys.
	 */
	public static List<ContentValues> querySimpleUser(SQLiteDatabase sqldb)
	{
		List<ContentValues> cvlist;
		if(!UserAuth.validLogin())
		{
			//未登录
			cvlist = new ArrayList<ContentValues>();
		}
		else
		{
			Bundle lgInfo = UserAuth.getLoginInfo();
	    	String selection = "mu_merchantid = ? and mu_storeid = ? and mu_valid = ?";
	    	String[] selectionArgs = { 
	    			""+lgInfo.getInt("merchantid"),
	    			""+lgInfo.getInt("storeid"),
	    			"1"
	    	};
	    	
	    	String[] columns = new String[] {
	    			"mu_id",
	    			"mu_user",
	    			"mu_usertype",
	    			"mu_contact",
	    			"mu_post"
	    	};
			Cursor cursor = sqldb.query(
						_TABLE,
						columns, 
						selection, 
						selectionArgs, 
						null, 
						null, 
						"mu_addtime DESC");
			cvlist = cursorToList(cursor);
			cursor.close();
		}
		
		return cvlist;
	}
	/**
	 * Gives contact name and mobile of each user in the current store, including invalid ones.
	 */
	public static List<ContentValues> queryStaffName(SQLiteDatabase sqldb)
	{
		List<ContentValues> cvlist;
		if(!UserAuth.validLogin())
		{
			//未登录
			cvlist = new ArrayList<ContentValues>();
		}
		else
		{
			Bundle lgInfo = UserAuth.getLoginInfo();
	    	String selection = "mu_merchantid = ? and mu_storeid = ?";
	    	String[] selectionArgs = { ""+lgInfo.getInt("merchantid"),""+lgInfo.getInt("storeid") };
	    	String[] columns = new String[] {"mu_contact","mu_mobile"};
			Cursor cursor = sqldb.query(_TABLE, columns, selection, selectionArgs, null, null, null);
			cvlist = cursorToList(cursor);
			cursor.close();
		}
		
		return cvlist;
	}
	/**
	 * Needs no session. The password string is compared as given to mu_password, so it must be in
	 * the same form that column holds; an empty list means no match.
	 */
	public static List<ContentValues> queryByUserPass(SQLiteDatabase sqldb,String pUser,String pPass)
	{
    	String selection = "mu_user = ? AND mu_password = ?";
    	String[] selectionArgs = { pUser,pPass };
		Cursor cursor = sqldb.query(_TABLE, null, selection, selectionArgs, null, null, null);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	
	/**
	 * A database error is printed and turned into an empty list, so callers cannot tell an error
	 * from no match.
	 */
	public static List<ContentValues> queryByUser(SQLiteDatabase sqldb,String pUser)
	{
		List<ContentValues> list;
		try
		{
	    	String selection = "mu_user = ?";
	    	String[] selectionArgs = { pUser };
			Cursor cursor = sqldb.query(_TABLE, null, selection, selectionArgs, null, null, null);
			list = cursorToList(cursor);
			cursor.close();
			return list;
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
		
		list = new ArrayList<ContentValues>();
		return list;
	}
	
	/**
	 * Counts valid rows with this user name in the current store; -1 means no login, keeping it
	 * apart from a real count of 0.
	 */
	public static int queryCountByUser(SQLiteDatabase sqldb,String user)
	{
		if(!UserAuth.validLogin())
			return -1;
		Bundle lgInfo = UserAuth.getLoginInfo();
    	String selection = "mu_merchantid = ? and mu_storeid = ? AND mu_valid = ? AND mu_user = ?";
    	String[] selectionArgs = {""+lgInfo.getInt("merchantid"),""+lgInfo.getInt("storeid"),"1","" + user};
        // The aggregate is aliased to count so it can be looked up by name; with two valid rows
        // for user "u1" the method returns 2.
        String[] columns = new String[] {"count(*) as count"};
		Cursor cursor = sqldb.query(_TABLE, columns, selection, selectionArgs, null, null, null);
		int ret = 0;
		if(cursor.getCount()>0)
		{
			cursor.moveToNext();
			if(cursor.getColumnIndex("count")!=-1)
				ret = cursor.getInt(cursor.getColumnIndex("count"));
		}
		cursor.close();
		return ret;
	}
	
	/**
	 * Matches by merchant and user name only, not store, so each row of that merchant with this
	 * name changes, valid or not.
	 */
	public static Boolean update(SQLiteDatabase sqldb,ContentValues values,String user)
	{
		if(!UserAuth.validLogin())
			return false;
		Bundle lgInfo = UserAuth.getLoginInfo();
    	String whereClause = "mu_merchantid = ? and mu_user = ?";
    	String[] whereArgs = { ""+lgInfo.getInt("merchantid"),""+user };
    	int ret = sqldb.update(
    			_TABLE, 
    			values, 
    			whereClause, 
    			whereArgs);
    	return ret>0 ? true : false;
	}
	
	/**
	 * Narrower than update: the row must also be in the session's store and have mu_valid 1.
	 */
	public static Boolean updateByUser(SQLiteDatabase sqldb,ContentValues values,String user)
	{
		if(!UserAuth.validLogin())
			return false;
		Bundle lgInfo = UserAuth.getLoginInfo();
    	String whereClause = "mu_merchantid = ? and mu_storeid = ? AND mu_valid = ? AND mu_user = ?";
    	String[] whereArgs = {""+lgInfo.getInt("merchantid"),""+lgInfo.getInt("storeid"),"1",""+user };
    	
    	int ret = sqldb.update(_TABLE, values, whereClause, whereArgs);
    	return ret>0 ? true : false;
	}
	
	/**
	 * Once a login exists, empties the whole table with no merchant filter; false when nothing was
	 * there.
	 */
	public static Boolean delete(SQLiteDatabase sqldb)
	{
		if(!UserAuth.validLogin())
			return false;
		int ret = sqldb.delete(_TABLE, null, null);
		return ret>0 ? true : false;
	}
	
	/**
	 * Removes the named user from the current merchant and store regardless of mu_valid; false on
	 * no login or no match.
	 */
	public static Boolean deleteByUser(SQLiteDatabase sqldb,String user)
	{
		if(!UserAuth.validLogin())
			return false;
		Bundle lgInfo = UserAuth.getLoginInfo();
    	String whereClause = "mu_merchantid = ? AND mu_storeid = ? AND mu_user = ?";
    	String[] whereArgs = { 
    			""+lgInfo.getInt("merchantid"),
    			""+lgInfo.getInt("storeid"),
    			""+user 
    	};
    	int ret = sqldb.delete(_TABLE, whereClause, whereArgs);
    	return ret>0 ? true : false;
	}
	
	
	/**
	 * Walks from the cursor's current position to the end; null gives an empty list, and closing
	 * is left to the caller.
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
	 * Reads each column only when present; mu_id, mu_usertype, mu_merchantid, mu_storeid, mu_sex,
	 * mu_idtype, mu_isoffice and mu_valid are read as int, the rest as strings. With
	 * queryStaffName's projection, for example, the result holds only mu_contact and mu_mobile.
	 */
	public static ContentValues getContentValues(Cursor c)
	{
		ContentValues ret = new ContentValues();
		if(c.getColumnIndex("mu_id")!=-1)
			ret.put("mu_id", c.getInt(c.getColumnIndex("mu_id")));
		if(c.getColumnIndex("mu_user")!=-1)
			ret.put("mu_user", c.getString(c.getColumnIndex("mu_user")));
		if(c.getColumnIndex("mu_usertype")!=-1)
			ret.put("mu_usertype", c.getInt(c.getColumnIndex("mu_usertype")));
		if(c.getColumnIndex("mu_merchantid")!=-1)
			ret.put("mu_merchantid", c.getInt(c.getColumnIndex("mu_merchantid")));
		if(c.getColumnIndex("mu_storeid")!=-1)
			ret.put("mu_storeid", c.getInt(c.getColumnIndex("mu_storeid")));
		if(c.getColumnIndex("mu_purview")!=-1)
			ret.put("mu_purview", c.getString(c.getColumnIndex("mu_purview")));
		if(c.getColumnIndex("mu_contact")!=-1)
			ret.put("mu_contact", c.getString(c.getColumnIndex("mu_contact")));
		if(c.getColumnIndex("mu_sex")!=-1)
			ret.put("mu_sex", c.getInt(c.getColumnIndex("mu_sex")));
		if(c.getColumnIndex("mu_post")!=-1)
			ret.put("mu_post", c.getString(c.getColumnIndex("mu_post")));
		if(c.getColumnIndex("mu_mobile")!=-1)
			ret.put("mu_mobile", c.getString(c.getColumnIndex("mu_mobile")));
		if(c.getColumnIndex("mu_phone")!=-1)
			ret.put("mu_phone", c.getString(c.getColumnIndex("mu_phone")));
		if(c.getColumnIndex("mu_email")!=-1)
			ret.put("mu_email", c.getString(c.getColumnIndex("mu_email")));
		if(c.getColumnIndex("mu_qqmsn")!=-1)
			ret.put("mu_qqmsn", c.getString(c.getColumnIndex("mu_qqmsn")));
		if(c.getColumnIndex("mu_zipcode")!=-1)
			ret.put("mu_zipcode", c.getString(c.getColumnIndex("mu_zipcode")));
		if(c.getColumnIndex("mu_address")!=-1)
			ret.put("mu_address", c.getString(c.getColumnIndex("mu_address")));
		if(c.getColumnIndex("mu_idtype")!=-1)
			ret.put("mu_idtype", c.getInt(c.getColumnIndex("mu_idtype")));
		if(c.getColumnIndex("mu_idno")!=-1)
			ret.put("mu_idno", c.getString(c.getColumnIndex("mu_idno")));
		if(c.getColumnIndex("mu_officedate")!=-1)
			ret.put("mu_officedate", c.getString(c.getColumnIndex("mu_officedate")));
		if(c.getColumnIndex("mu_goofdate")!=-1)
			ret.put("mu_goofdate", c.getString(c.getColumnIndex("mu_goofdate")));
		if(c.getColumnIndex("mu_isoffice")!=-1)
			ret.put("mu_isoffice", c.getInt(c.getColumnIndex("mu_isoffice")));
		if(c.getColumnIndex("mu_valid")!=-1)
			ret.put("mu_valid", c.getInt(c.getColumnIndex("mu_valid")));
		if(c.getColumnIndex("mu_password")!=-1)
			ret.put("mu_password", c.getString(c.getColumnIndex("mu_password")));
		if(c.getColumnIndex("mu_addtime")!=-1)
			ret.put("mu_addtime", c.getString(c.getColumnIndex("mu_addtime")));
		if(c.getColumnIndex("mu_addip")!=-1)
			ret.put("mu_addip", c.getString(c.getColumnIndex("mu_addip")));
		if(c.getColumnIndex("mu_validkey")!=-1)
			ret.put("mu_validkey", c.getString(c.getColumnIndex("mu_validkey")));
		if(c.getColumnIndex("mu_lastlogin")!=-1)
			ret.put("mu_lastlogin", c.getString(c.getColumnIndex("mu_lastlogin")));
		return ret;
	}
	
}
