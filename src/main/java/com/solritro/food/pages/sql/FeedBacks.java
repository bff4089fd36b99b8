/*
 * Stores, lists and clears feedback messages in the DT_FeedBack table. insert and delete require
 * UserAuth.validLogin(), while both read methods fetch the whole table with no login or merchant
 * filter. Reads share one path: db.query, then cursorToList, which maps every row through
 * getContentValues, and finally the cursor is closed.
 */
package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solritro.food.inc.UserAuth;

import java.util.ArrayList;
import java.util.List;

/**
 * 留言反馈表
 * 
 */
public class FeedBacks
{
    private static final String _TABLE = "DT_FeedBack";
    
    //Get Table Name
    public static String getTableName()
    {
    	return _TABLE;
    }
    
    /**
     * 新增记录
     * 
     * @param db
     * @param values
     * @return
     */
    public static Boolean insert(SQLiteDatabase db, ContentValues values) 
    {
        // Checked first, so an unauthenticated caller gets false without any database access.
        if (!UserAuth.validLogin()) {
            return false;
        }
        // A null or empty ContentValues is refused before the database is touched. Otherwise
        // success means SQLiteDatabase.insert did not return -1, its failure value.
        if (values != null && values.size() > 0)
        {
            return db.insert(_TABLE, null, values) != -1;
        }
        else
        {
            return false;
        }
    }
	   
    /**
     * 查询所有的留言信息
     * 
     * @param db
     * @return
     */
    public static List<ContentValues> queryAll(SQLiteDatabase db)
    {
        // There is no selection, so every row for every merchant and store is returned in SQLite's
        // natural order; query below makes the identical call.
        Cursor cursor = db.query(_TABLE, null, null, null, null, null, null);
        List<ContentValues> list = cursorToList(cursor);
        cursor.close();
        return list;
    }
   
    /**
     * 查询所有留言反馈
     * 
     * @param db
     * @return
     */
    public static List<ContentValues> query(SQLiteDatabase db)
    {
        Cursor cursor = db.query(_TABLE, null, null, null, null, null, null);
        List<ContentValues> list = cursorToList(cursor);
        cursor.close();
        return list;
    }
    
    /**
     * 删除所有留言反馈数据
     * 
     * @param db
     * @return
     */
    public static Boolean delete(SQLiteDatabase db)
    {
        if (!UserAuth.validLogin())
        {
            return false;
        }
        // All rows are removed. The result is true only if at least one row was deleted, so
        // clearing an empty table returns false.
        int delLines = db.delete(_TABLE, null, null);
        return (delLines > 0 ? true : false);
    }

    /**
     * 将查询到的结果集转换为List
     * 
     * @param cursor
     * @return
     */
    public static List<ContentValues> cursorToList(Cursor cursor)
    {
        List<ContentValues> contentValuesList = new ArrayList<ContentValues>();
        // A null cursor gives an empty list; otherwise each remaining row from the current
        // position becomes one entry.
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                contentValuesList.add(getContentValues(cursor));
            }
        }
        else
        {
            return contentValuesList;
        }
        return contentValuesList;
    }

    /**
     * 将从游标中获得的字段转换为一个ContentValues
     * 
     * @param cursor
     * @return
     */
    public static ContentValues getContentValues(Cursor cursor)
    {
        ContentValues cv = new ContentValues();
        // Only columns present in the cursor are copied, so the keys mirror the query projection.
        // fb_id, fb_merchantid, fb_storeid, fb_type and fb_isread are read as ints, and the rest
        // as strings.
        if (cursor.getColumnIndex("fb_id") != -1)
            cv.put("fb_id", cursor.getInt(cursor.getColumnIndex("fb_id")));
        if (cursor.getColumnIndex("fb_merchantid") != -1)
            cv.put("fb_merchantid", cursor.getInt(cursor.getColumnIndex("fb_merchantid")));
        if (cursor.getColumnIndex("fb_storeid") != -1)
            cv.put("fb_storeid", cursor.getInt(cursor.getColumnIndex("fb_storeid")));
        if (cursor.getColumnIndex("fb_type") != -1)
            cv.put("fb_type", cursor.getInt(cursor.getColumnIndex("fb_type")));
        if (cursor.getColumnIndex("fb_isread") != -1)
            cv.put("fb_isread", cursor.getInt(cursor.getColumnIndex("fb_isread")));
        if (cursor.getColumnIndex("fb_content") != -1)
            cv.put("fb_content", cursor.getString(cursor.getColumnIndex("fb_content")));
        if (cursor.getColumnIndex("fb_user") != -1)
            cv.put("fb_user", cursor.getString(cursor.getColumnIndex("fb_user")));
        if (cursor.getColumnIndex("fb_contact") != -1)
            cv.put("fb_contact", cursor.getString(cursor.getColumnIndex("fb_contact")));
        if (cursor.getColumnIndex("fb_addtime") != -1)
            cv.put("fb_addtime", cursor.getString(cursor.getColumnIndex("fb_addtime")));
        return cv;
    }
}
