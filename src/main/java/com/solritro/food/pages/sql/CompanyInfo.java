/*
 * Reads and clears merchant records in the DT_CompanyInfo table of a local SQLite database. Both
 * query methods run a filtered db.query and pass the cursor to cursorToList, which walks it row by
 * row through getContentValues. They then close the cursor, so callers get ContentValues rows
 * rather than a live cursor. queryById and delete depend on UserAuth: without a valid login they
 * return an empty list or false. queryById also filters by the merchant id taken from the login
 * Bundle.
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
 * 商家档案信息表
 * 
 */
public class CompanyInfo
{
    private static final String _TABLE = "DT_CompanyInfo";

    // Get Table Name
    public static String getTableName()
    {
        return _TABLE;
    }

    // 查询所有有效的商家数据
    public static List<ContentValues> query(SQLiteDatabase db)
    {
        // Only rows whose ci_valid equals 1 are returned, with the value bound as the string "1".
        // With a null orderBy, rows come in whatever order SQLite yields.
        String where = "ci_valid = ?";
        String[] args = new String[]
        { "1" };
        String orderBy = null;
        Cursor cursor = db.query(_TABLE, null, where, args, null, null, orderBy);
        List<ContentValues> list = cursorToList(cursor);
        cursor.close();
        return list;
    }

    // 查询用户所属商户信息
    public static List<ContentValues> queryById(SQLiteDatabase db)
    {
        List<ContentValues> list = null;
        // An unauthenticated call gets a new empty list rather than null, so callers can iterate
        // the result without a null check.
        if (!UserAuth.validLogin())
            return new ArrayList<ContentValues>();

        Bundle args = UserAuth.getLoginInfo();
        String where = "ci_id = ?";
        // The merchant id from the login Bundle is matched against ci_id, not ci_merchantid.
        // Bundle.getInt yields 0 when the key is absent, and the int becomes a bind string, so 12
        // becomes "12".
        String[] whereArgs = new String[]
        { "" + args.getInt("merchantid") };
        String orderBy = null;
        Cursor cursor = db.query(_TABLE, null, where, whereArgs, null, null, orderBy);
        list = cursorToList(cursor);
        cursor.close();
        return list;
    }

    // 清空表数据
    public static Boolean delete(SQLiteDatabase db)
    {
        if (!UserAuth.validLogin())
        {
            return false;
        }

        // A null where clause removes every row. The result depends on the returned count, so an
        // already empty table reports false even with a valid login.
        int delLines = db.delete(_TABLE, null, null);
        return (delLines > 0 ? true : false);
    }

    // 将查询到的结果集转换为List
    public static List<ContentValues> cursorToList(Cursor cursor)
    {
        List<ContentValues> contentValuesList = new ArrayList<ContentValues>();
        // A null cursor yields an empty list. Otherwise moveToNext advances from the cursor's
        // current position to the last row, so a cursor that has already moved forward gives only
        // the remaining rows.
        if (cursor != null)
        {
            while (cursor.moveToNext())
                contentValuesList.add(getContentValues(cursor));
        }
        else
        {
            return contentValuesList;
        }
        return contentValuesList;
    }

    // 将从游标中获得的字段转换为一个ContentValues
    public static ContentValues getContentValues(Cursor cursor)
    {
        ContentValues cv = new ContentValues();
        // Each column is copied only when the cursor contains it, so a query projecting only ci_id
        // produces a ContentValues holding just that key. Ints, the ci_signamount double and the
        // text columns are each read with their matching getter.
        if (cursor.getColumnIndex("ci_id") != -1)
            cv.put("ci_id", cursor.getInt(cursor.getColumnIndex("ci_id")));
        if (cursor.getColumnIndex("ci_company") != -1)
            cv.put("ci_company", cursor.getString(cursor.getColumnIndex("ci_company")));
        if (cursor.getColumnIndex("ci_companytype") != -1)
            cv.put("ci_companytype", cursor.getString(cursor.getColumnIndex("ci_companytype")));
        if (cursor.getColumnIndex("ci_signcode") != -1)
            cv.put("ci_signcode", cursor.getString(cursor.getColumnIndex("ci_signcode")));
        if (cursor.getColumnIndex("ci_signamount") != -1)
            cv.put("ci_signamount", cursor.getDouble(cursor.getColumnIndex("ci_signamount")));
        if (cursor.getColumnIndex("ci_signdate") != -1)
            cv.put("ci_signdate", cursor.getString(cursor.getColumnIndex("ci_signdate")));
        if (cursor.getColumnIndex("ci_contact") != -1)
            cv.put("ci_contact", cursor.getString(cursor.getColumnIndex("ci_contact")));
        if (cursor.getColumnIndex("ci_sex") != -1)
            cv.put("ci_sex", cursor.getInt(cursor.getColumnIndex("ci_sex")));
        if (cursor.getColumnIndex("ci_mobile") != -1)
            cv.put("ci_mobile", cursor.getString(cursor.getColumnIndex("ci_mobile")));
        if (cursor.getColumnIndex("ci_phone") != -1)
            cv.put("ci_phone", cursor.getString(cursor.getColumnIndex("ci_phone")));
        if (cursor.getColumnIndex("ci_fax") != -1)
            cv.put("ci_fax", cursor.getString(cursor.getColumnIndex("ci_fax")));
        if (cursor.getColumnIndex("ci_email") != -1)
            cv.put("ci_email", cursor.getString(cursor.getColumnIndex("ci_email")));
        if (cursor.getColumnIndex("ci_address") != -1)
            cv.put("ci_address", cursor.getString(cursor.getColumnIndex("ci_address")));
        if (cursor.getColumnIndex("ci_valid") != -1)
            cv.put("ci_valid", cursor.getInt(cursor.getColumnIndex("ci_valid")));
        if (cursor.getColumnIndex("ci_merchantid") != -1)
            cv.put("ci_merchantid", cursor.getInt(cursor.getColumnIndex("ci_merchantid")));
        if (cursor.getColumnIndex("ci_serverip") != -1)
            cv.put("ci_serverip", cursor.getString(cursor.getColumnIndex("ci_serverip")));
        if (cursor.getColumnIndex("ci_contractimg") != -1)
            cv.put("ci_contractimg", cursor.getString(cursor.getColumnIndex("ci_contractimg")));
        if (cursor.getColumnIndex("ci_software") != -1)
            cv.put("ci_software", cursor.getInt(cursor.getColumnIndex("ci_software")));
        if (cursor.getColumnIndex("ci_effective") != -1)
            cv.put("ci_effective", cursor.getString(cursor.getColumnIndex("ci_effective")));
        if (cursor.getColumnIndex("ci_expiration") != -1)
            cv.put("ci_expiration", cursor.getString(cursor.getColumnIndex("ci_expiration")));
        if (cursor.getColumnIndex("ci_addtime") != -1)
            cv.put("ci_addtime", cursor.getString(cursor.getColumnIndex("ci_addtime")));
        if (cursor.getColumnIndex("ci_relus") != -1)
            cv.put("ci_relus", cursor.getString(cursor.getColumnIndex("ci_relus")));
        if (cursor.getColumnIndex("ci_describe") != -1)
            cv.put("ci_describe", cursor.getString(cursor.getColumnIndex("ci_describe")));
        return cv;
    }
}
