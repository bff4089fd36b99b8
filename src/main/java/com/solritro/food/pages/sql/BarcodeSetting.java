/*
 * Wraps one SQLite table of barcode settings in static helpers that insert, read, update and
 * delete its rows. Most methods first require UserAuth.validLogin(). They then limit the WHERE
 * clause to the merchant id and store id from UserAuth.getLoginInfo(). When there is no valid
 * login they return an empty list, false or -1. Row-returning reads go through cursorToList, which
 * builds one ContentValues per row with getContentValues. Rows carry a bs_valid flag that is
 * compared with VALUE_VALID_YES or VALUE_VALID_NO, and getInsertColumn gives a complete default
 * row for callers to fill in before calling insert.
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

public class BarcodeSetting {
    /**
     * Every query, update and delete in this class reads the table name through getTableName.
     */
    private static final String _TABLE = "DT_BarcodeSetting";

    /**
     * These values are written to and matched against bs_valid. They are non-final statics read at
     * each call, so every query filters on whatever value they hold at that moment.
     */
    public static int VALUE_VALID_NO = 0;
    public static int VALUE_VALID_YES = 1;

    public static String getTableName() {
        return BarcodeSetting._TABLE;
    }

    /**
     * Looks the name up in sqlite_master. The result is true only when the counted number of
     * tables with this name is above zero.
     */
    public static Boolean isTableExists(SQLiteDatabase DB) {
        String _QUERY_TABLE_EXISTS = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='" + BarcodeSetting.getTableName() + "'";

        Cursor c = DB.rawQuery(_QUERY_TABLE_EXISTS, null);
        // count(*) always yields one row, so the counted value decides
        if (c.moveToFirst() && c.getInt(0) > 0) return true;
        return false;
    }


    /**
     * Returns false without touching the database when there is no login or when values is null or
     * empty. Otherwise it returns true when SQLiteDatabase.insert gives any row id other than -1,
     * which is its failure result. The merchant and store ids are not added here, so they must
     * already be in values.
     */
    public static Boolean insert(SQLiteDatabase DB, ContentValues values) {
        if (!UserAuth.validLogin()) return false;
        if (values == null || values.size() <= 0) return false;
        return (DB.insert(BarcodeSetting.getTableName(), null, values) != -1);
    }

    /**
     * Has no login check and no WHERE clause, so it returns every row of every merchant and store
     * in unspecified order.
     */
    public static List<ContentValues> queryAll(SQLiteDatabase DB) {
        Cursor cursor = DB.query(BarcodeSetting.getTableName(), null, null, null, null, null, null);
        List<ContentValues> data = cursorToList(cursor);
        cursor.close();
        return data;
    }

    /**
     * Returns the same unfiltered, unordered rows as queryAll, also without a login check.
     */
    public static List<ContentValues> query(SQLiteDatabase DB) {
        Cursor cursor = DB.query(BarcodeSetting.getTableName(), null, null, null, null, null, null);
        List<ContentValues> data = cursorToList(cursor);
        cursor.close();
        return data;
    }

    /**
     * field is passed as the ORDER BY clause, so it must be an ordering expression such as "bs_id
     * DESC". A null field leaves the order unspecified, and no filter or login check applies.
     */
    public static List<ContentValues> query(SQLiteDatabase DB, String field) {
        Cursor cursor = DB.query(BarcodeSetting.getTableName(), null, null, null, null, null, field);
        List<ContentValues> data = cursorToList(cursor);
        cursor.close();
        return data;
    }

    /**
     * Matches rows of the logged-in merchant and store for one tcid and one bs_valid value. Each
     * int becomes text through "" + because selectionArgs only takes strings.
     */
    public static List<ContentValues> query(SQLiteDatabase DB, int tcid, int valid) {
        if (!UserAuth.validLogin()) return new ArrayList<ContentValues>();
        Bundle userData = UserAuth.getLoginInfo();

        String _SELECTION = "bs_merchantid = ? AND bs_storeid = ? AND bs_tcid = ? AND bs_valid = ?";
        String[] _SELECTION_ARGS = {"" + userData.getInt("merchantid"), "" + userData.getInt("storeid"), "" + (tcid), "" + valid};

        Cursor cursor = DB.query(BarcodeSetting.getTableName(), null, _SELECTION, _SELECTION_ARGS, null, null, null);
        List<ContentValues> data = cursorToList(cursor);
        cursor.close();
        return data;

    }

    /**
     * Looks only among valid rows and requires rule key, rule name, barcode and name to all match
     * exactly. A non-empty list means that exact combination is already stored. tcid is not part
     * of this filter.
     */
    public static List<ContentValues> queryValidExists(SQLiteDatabase DB, int rulekey, String rulename, int barcode, String name) {
        if (!UserAuth.validLogin()) return new ArrayList<ContentValues>();
        Bundle userData = UserAuth.getLoginInfo();

        String _SELECTION = "bs_merchantid = ? AND bs_storeid = ? AND bs_valid = ? AND bs_rulekey = ? AND bs_rulename = ? AND bs_barcode = ? AND bs_name = ?";
        String[] _SELECTION_ARGS = {
            "" + userData.getInt("merchantid"),
            "" + userData.getInt("storeid"),
            "" + VALUE_VALID_YES,
            "" + rulekey,
            "" + rulename,
            "" + barcode,
            "" + name
        };

        Cursor cursor = DB.query(BarcodeSetting.getTableName(), null, _SELECTION, _SELECTION_ARGS, null, null, null);
        List<ContentValues> data = cursorToList(cursor);
        cursor.close();
        return data;
    }

    /**
     * Groups the valid rows of this merchant and store by bs_rulekey. Each returned map holds
     * bs_count for its group, plus a rule name, barcode and name taken from one row of that group.
     * For example, three valid rows with rule key 5 and one with rule key 7 give two maps, with
     * bs_count 3 and 1.
     */
    public static List<ContentValues>queryGroupByRule(SQLiteDatabase DB){
        if (!UserAuth.validLogin()) return new ArrayList<ContentValues>();
        Bundle userData = UserAuth.getLoginInfo();

        String _SELECTION = "bs_merchantid = ? AND bs_storeid = ? AND bs_valid = ?";
        String[] _SELECTION_ARGS = {
                "" + userData.getInt("merchantid"),
                "" + userData.getInt("storeid"),
                "" + VALUE_VALID_YES
        };

        String[] _COLUMNS={
                "count(*) as bs_count",
                "bs_rulekey",
                "bs_rulename",
                "bs_barcode",
                "bs_name"
        };
        Cursor cursor=DB.query(BarcodeSetting.getTableName(),_COLUMNS,_SELECTION,_SELECTION_ARGS,"bs_rulekey",null,null);
        List<ContentValues>data=cursorToList(cursor);
        cursor.close();
        return data;
    }

    /**
     * Returns the valid rows for one rule key across every tcid, newest bs_id first.
     */
    public static List<ContentValues>queryByRuleKey(SQLiteDatabase DB,int key){
        if (!UserAuth.validLogin()) return new ArrayList<ContentValues>();
        Bundle userData = UserAuth.getLoginInfo();

        String _SELECTION = "bs_merchantid = ? AND bs_storeid = ? AND bs_valid = ? AND bs_rulekey = ?";
        String[] _SELECTION_ARGS = {
                "" + userData.getInt("merchantid"),
                "" + userData.getInt("storeid"),
                "" + VALUE_VALID_YES,
                "" + key
        };

        Cursor cursor=DB.query(BarcodeSetting.getTableName(),null,_SELECTION,_SELECTION_ARGS,null,null,"bs_id DESC");
        List<ContentValues>data=cursorToList(cursor);
        cursor.close();
        return data;
    }

    /**
     * Wraps query in % on both sides, so "ab" matches "xaby" in either the rule name or the name.
     * Any % or _ typed in query keeps its LIKE meaning. Results are limited to valid rows of one
     * rule key, newest first.
     */
    public static List<ContentValues>LikeQuery(SQLiteDatabase DB,String query,int key){
        if (!UserAuth.validLogin()) return new ArrayList<ContentValues>();
        Bundle userData = UserAuth.getLoginInfo();

        String _SELECTION = "bs_merchantid = ? AND bs_storeid = ? AND bs_valid = ? AND bs_rulekey = ? AND (bs_rulename LIKE ? OR bs_name LIKE ?)";
        String[] _SELECTION_ARGS = {
                "" + userData.getInt("merchantid"),
                "" + userData.getInt("storeid"),
                "" + VALUE_VALID_YES,
                "" + key,
                "%"+query+"%",
                "%"+query+"%"
        };
        Cursor cursor=DB.query(BarcodeSetting.getTableName(),null,_SELECTION,_SELECTION_ARGS,null,null,"bs_id DESC");
        List<ContentValues>data=cursorToList(cursor);
        cursor.close();
        return data;
    }

    /**
     * Uses the same filter as LikeQuery but needs the rule name or the name to equal query
     * exactly.
     */
    public static List<ContentValues>AccurateQuery(SQLiteDatabase DB,String query,int key){
        if (!UserAuth.validLogin()) return new ArrayList<ContentValues>();
        Bundle userData = UserAuth.getLoginInfo();

        String _SELECTION = "bs_merchantid = ? AND bs_storeid = ? AND bs_valid = ? AND bs_rulekey = ? AND (bs_rulename = ? OR bs_name = ?)";
        String[] _SELECTION_ARGS = {
                "" + userData.getInt("merchantid"),
                "" + userData.getInt("storeid"),
                "" + VALUE_VALID_YES,
                "" + key,
                query,
                query
        };
        Cursor cursor=DB.query(BarcodeSetting.getTableName(),null,_SELECTION,_SELECTION_ARGS,null,null,"bs_id DESC");
        List<ContentValues>data=cursorToList(cursor);
        cursor.close();
        return data;
    }

    /**
     * Adds a tcid filter and matches keywords as a substring of the barcode or the name instead of
     * the rule name.
     */
    public static List<ContentValues> queryLikeByRuleKey(SQLiteDatabase DB, int tcid, int rulekey, String keywords) {
        if (!UserAuth.validLogin()) return new ArrayList<ContentValues>();
        Bundle userData = UserAuth.getLoginInfo();

        String _SELECTION = "bs_merchantid = ? AND bs_storeid = ? AND bs_tcid = ? AND bs_valid = ? AND bs_rulekey = ? AND (bs_barcode LIKE ? OR bs_name LIKE ?)";

        String[] _SELECTION_ARGS = {"" + userData.getInt("merchantid"), "" + userData.getInt("storeid"), "" + tcid, "" + VALUE_VALID_YES, "" + rulekey, "%" + keywords + "%", "%" + keywords + "%"};
        Cursor cursor = DB.query(BarcodeSetting.getTableName(), null, _SELECTION, _SELECTION_ARGS, null, null, "bs_id DESC");
        List<ContentValues> data = cursorToList(cursor);
        cursor.close();
        return data;
    }

    /**
     * Differs from queryByRuleKey by also filtering on tcid. It returns the valid rows newest
     * first.
     */
    public static List<ContentValues> queryByRulekey(SQLiteDatabase DB, int tcid, int rulekey) {
        if (!UserAuth.validLogin()) return new ArrayList<ContentValues>();
        Bundle userData = UserAuth.getLoginInfo();

        String _SELECTION = "bs_merchantid = ? AND bs_storeid = ? AND bs_tcid = ? AND bs_rulekey = ? AND bs_valid = ?";

        String[] _SELECTION_ARGS = {
                "" + userData.getInt("merchantid"),
                "" + userData.getInt("storeid"),
                "" + (tcid),
                "" + rulekey,
                "" + VALUE_VALID_YES
        };
        Cursor cursor = DB.query(BarcodeSetting.getTableName(), null, _SELECTION, _SELECTION_ARGS, null, null, "bs_id DESC");
        List<ContentValues> data = cursorToList(cursor);
        cursor.close();
        return data;
    }

    /**
     * An aggregate with no GROUP BY always gives exactly one row, so a valid login yields a
     * one-element list whose bs_count is 0 when nothing matches. Without a login the list is
     * empty, and callers must handle both shapes. The empty orderBy adds no ORDER BY clause.
     */
    public static List<ContentValues> queryCountByRulekey(SQLiteDatabase DB, int tcid, int rulekey) {
        if (!UserAuth.validLogin()) return new ArrayList<ContentValues>();
        Bundle userData = UserAuth.getLoginInfo();

        String[] _COLUMNS = {
                "count(*) AS bs_count",
        };

        String _SELECTION = "bs_merchantid = ? AND bs_storeid = ? AND bs_tcid = ? AND bs_rulekey = ? AND bs_valid = ?";

        String[] _SELECTION_ARGS = {
                "" + userData.getInt("merchantid"),
                "" + userData.getInt("storeid"),
                "" + (tcid),
                "" + rulekey,
                "" + VALUE_VALID_YES
        };
        Cursor cursor = DB.query(BarcodeSetting.getTableName(), _COLUMNS, _SELECTION, _SELECTION_ARGS, null, null, "");
        List<ContentValues> data = cursorToList(cursor);
        cursor.close();
        return data;
    }

    /**
     * Has no bs_valid filter, so it finds valid and invalid rows alike. A row matches when either
     * its barcode or its name equals the given one, which catches clashes on either field.
     */
    public static List<ContentValues> queryByBarcodeAndRulekey(SQLiteDatabase DB, int tcid, int rulekey, String barcode, String name) {
        if (!UserAuth.validLogin()) return new ArrayList<ContentValues>();
        Bundle userData = UserAuth.getLoginInfo();

        String _SELECTION = "bs_merchantid = ? AND bs_storeid = ? AND bs_tcid = ? AND bs_rulekey = ? AND (bs_barcode = ? OR bs_name = ?)";

        String[] _SELECTION_ARGS = {
                "" + userData.getInt("merchantid"),
                "" + userData.getInt("storeid"),
                "" + (tcid),
                "" + (rulekey),
                "" + barcode,
                "" + name
        };

        Cursor cursor = DB.query(BarcodeSetting.getTableName(), null, _SELECTION, _SELECTION_ARGS, null, null, null);
        List<ContentValues> data = cursorToList(cursor);
        cursor.close();
        return data;
    }

    /**
     * Exact barcode match among valid rows only, for one tcid and rule key.
     */
    public static List<ContentValues> queryByBarcodeAndRulekey(SQLiteDatabase DB, int tcid, int rulekey, String barcode) {
        if (!UserAuth.validLogin()) return new ArrayList<ContentValues>();
        Bundle userData = UserAuth.getLoginInfo();

        String _SELECTION = "bs_merchantid = ? AND bs_storeid = ? AND bs_tcid = ? AND bs_valid = ? AND bs_rulekey = ? AND bs_barcode = ?";

        String[] _SELECTION_ARGS = {
                "" + userData.getInt("merchantid"),
                "" + userData.getInt("storeid"),
                "" + (tcid),
                "" + VALUE_VALID_YES,
                "" + (rulekey),
                "" + barcode
        };

        Cursor cursor = DB.query(BarcodeSetting.getTableName(), null, _SELECTION, _SELECTION_ARGS, null, null, null);
        List<ContentValues> data = cursorToList(cursor);
        cursor.close();
        return data;
    }

    /**
     * Exact name match among valid rows only, for one tcid and rule key.
     */
    public static List<ContentValues> queryByNameAndRulekey(SQLiteDatabase DB, int tcid, int rulekey, String name) {
        if (!UserAuth.validLogin()) return new ArrayList<ContentValues>();
        Bundle userData = UserAuth.getLoginInfo();

        String _SELECTION = "bs_merchantid = ? AND bs_storeid = ? AND bs_tcid = ? AND " +
                " bs_valid = ? AND bs_rulekey = ? AND bs_name = ?";

        String[] _SELECTION_ARGS = {
                "" + userData.getInt("merchantid"),
                "" + userData.getInt("storeid"),
                "" + (tcid),
                "" + VALUE_VALID_YES,
                "" + rulekey,
                "" + name
        };

        Cursor cursor = DB.query(BarcodeSetting.getTableName(), null, _SELECTION, _SELECTION_ARGS, null, null, null);
        List<ContentValues> data = cursorToList(cursor);
        cursor.close();
        return data;
    }

    /**
     * Returns the rows with this barcode whose bs_valid equals VALUE_VALID_NO, for one tcid and
     * rule key.
     */
    public static List<ContentValues> queryIsUnValid(SQLiteDatabase DB, int tcid, int rulekey, String barcode) {
        if (!UserAuth.validLogin()) return new ArrayList<ContentValues>();
        Bundle userData = UserAuth.getLoginInfo();
        String _SELECTION = "bs_merchantid = ? AND bs_storeid = ? AND bs_tcid = ? AND bs_valid = ? AND bs_rulekey = ? AND bs_barcode = ?";

        String[] _SELECTION_ARGS = {
                "" + userData.getInt("merchantid"),
                "" + userData.getInt("storeid"),
                "" + (tcid),
                "" + VALUE_VALID_NO,
                "" + rulekey,
                "" + barcode
        };

        Cursor cursor = DB.query(BarcodeSetting.getTableName(), null, _SELECTION, _SELECTION_ARGS, null, null, null);
        List<ContentValues> data = cursorToList(cursor);
        cursor.close();
        return data;
    }

    /**
     * Finds invalid rows for one tcid and rule key.
     */
    public static List<ContentValues>queryInvalid(SQLiteDatabase DB,int tcid,int rulekey){
        if (!UserAuth.validLogin()) return new ArrayList<ContentValues>();
        Bundle userData = UserAuth.getLoginInfo();
        String _SELECTION = "bs_merchantid = ? AND bs_storeid = ? AND bs_tcid = ? AND bs_valid = ? AND bs_rulekey = ?";

        String[] _SELECTION_ARGS = {
                "" + userData.getInt("merchantid"),
                "" + userData.getInt("storeid"),
                "" + (tcid),
                "" + VALUE_VALID_NO,
                "" + rulekey
        };

        // The orderBy text is appended after ORDER BY, so "limit 1" caps the result at the single
        // row with the lowest bs_id.
        Cursor cursor = DB.query(BarcodeSetting.getTableName(), null, _SELECTION, _SELECTION_ARGS, null, null, "bs_id ASC limit 1");
        List<ContentValues> data = cursorToList(cursor);
        cursor.close();
        return data;
    }

    /**
     * Works like the five-argument overload but leaves out the row whose bs_id is id. A non-empty
     * result means some other row shares the barcode or the name, whatever its bs_valid value.
     */
    public static List<ContentValues> queryByBarcodeAndRulekey(SQLiteDatabase DB, int tcid, int rulekey, String barcode, String name, int id) {
        if (!UserAuth.validLogin()) return new ArrayList<ContentValues>();
        Bundle userData = UserAuth.getLoginInfo();

        String _SELECTION = "bs_merchantid = ? AND bs_storeid = ? AND bs_tcid = ? AND bs_rulekey = ? AND (bs_barcode = ? OR bs_name = ?) AND bs_id != ?";

        String[] _SELECTION_ARGS = {
                "" + userData.getInt("merchantid"),
                "" + userData.getInt("storeid"),
                "" + (tcid),
                "" + rulekey,
                "" + barcode,
                "" + name,
                "" + id
        };

        Cursor cursor = DB.query(BarcodeSetting.getTableName(), null, _SELECTION, _SELECTION_ARGS, null, null, null);
        List<ContentValues> data = cursorToList(cursor);
        cursor.close();
        return data;
    }

    /**
     * group_concat folds every matching barcode into one comma-joined string under the key
     * bs_barcode. For example, rows holding 12 and 15 inside the range give "12,15". The range
     * includes both begin and end, and valid and invalid rows both count.
     */
    public static List<ContentValues> queryBarcodesExcept(SQLiteDatabase DB, int tcid, int rulekey, String begin, String end) {
        if (!UserAuth.validLogin()) return new ArrayList<ContentValues>();
        Bundle userData = UserAuth.getLoginInfo();

        String[] _COLUMNS={
            "group_concat(bs_barcode) AS bs_barcode"
        };

        // When no row falls inside the range, the aggregate still returns one row, whose
        // bs_barcode is null.
        String _SELECTION = "bs_merchantid = ? AND bs_storeid = ? AND bs_tcid = ?  AND bs_rulekey = ? AND bs_barcode >= ? AND bs_barcode <= ?";
        String[] _SELECTION_ARGS = {
                "" + userData.getInt("merchantid"),
                "" + userData.getInt("storeid"),
                "" + tcid,
                "" + rulekey,
                begin,
                end,
        };

        Cursor c=DB.query(BarcodeSetting.getTableName(),_COLUMNS,_SELECTION,_SELECTION_ARGS,null,null,"bs_barcode ASC");
        List<ContentValues> data = cursorToList(c);
        c.close();
        return data;
    }

    /**
     * Returns -1 when there is no login. Otherwise it returns the number of rows with this rule
     * key and barcode, counting every tcid and both bs_valid values.
     */
    public static int queryCountByRulekeyAndBarcode(SQLiteDatabase DB, int key, int barcode) {
        if (!UserAuth.validLogin()) return -1;
        Bundle userData = UserAuth.getLoginInfo();

        String _SELECTION = "bs_merchantid = ? and bs_storeid = ? AND bs_rulekey = ? AND bs_barcode = ?";
        String[] _SELECTION_ARGS = {
                "" + userData.getInt("merchantid"),
                "" + userData.getInt("storeid"),
                "" + key,
                "" + barcode
        };
        String[]_COLUMNS={"count(*) as count"};
        Cursor c=DB.query(BarcodeSetting.getTableName(),_COLUMNS,_SELECTION,_SELECTION_ARGS,null,null,null);
        int count=0;
        // count(*) gives one row. moveToNext steps from the before-first position onto it, and
        // count stays 0 if the column cannot be found.
        if(c.getCount()>0){
            c.moveToNext();
            if(c.getColumnIndex("count")!=-1){
                count=c.getInt(c.getColumnIndex("count"));
            }
        }
        c.close();
        return count;
    }

    /**
     * Applies values to every row that matches, whatever its bs_valid. The result is true when at
     * least one row changed and false when none matched or there is no login.
     */
    public static Boolean updateByRulekeyAndBarcode(SQLiteDatabase DB, int tcid, ContentValues values, int rulekey, String barcode) {
        if (!UserAuth.validLogin()) return false;
        Bundle userData = UserAuth.getLoginInfo();

        String _MATCH = "bs_merchantid = ? AND bs_storeid = ? AND bs_tcid = ? AND bs_rulekey = ? AND bs_barcode = ?";

        String[] _MATCH_VALUE = {
                "" + userData.getInt("merchantid"),
                "" + userData.getInt("storeid"),
                "" + tcid,
                "" + rulekey,
                "" + barcode
        };
        int ret = DB.update(BarcodeSetting.getTableName(), values, _MATCH, _MATCH_VALUE);
        return ret <= 0 ? false : true;
    }

    /**
     * The row is found by bs_id together with merchant, store and tcid. A bs_id that belongs to
     * another store or tcid changes nothing and returns false.
     */
    public static Boolean updateById(SQLiteDatabase DB, ContentValues values, int tcid, int id) {
        if (!UserAuth.validLogin()) return false;
        Bundle userData = UserAuth.getLoginInfo();

        String _MATCH = "bs_merchantid = ? AND bs_storeid = ? AND bs_tcid = ? AND bs_id = ?";

        String[] _MATCH_VALUE = {
                "" + userData.getInt("merchantid"),
                "" + userData.getInt("storeid"),
                "" + tcid,
                "" + id
        };
        int ret = DB.update(BarcodeSetting.getTableName(), values, _MATCH, _MATCH_VALUE);
        return ret <= 0 ? false : true;
    }

    /**
     * Unlike the other overload, this one takes values last, takes the barcode as an int and has
     * no tcid filter. It updates matching rows under every tcid.
     */
    public static Boolean updateByRulekeyAndBarcode(SQLiteDatabase DB, int rulekey, int barcode, ContentValues values) {
        if (!UserAuth.validLogin()) return false;
        Bundle userData = UserAuth.getLoginInfo();
        String _MATCH = "bs_merchantid = ? and bs_storeid = ? and bs_rulekey = ? AND bs_barcode = ?";
        String[] _MATCH_VALUE = {
                "" + userData.getInt("merchantid"),
                "" + userData.getInt("storeid"),
                "" + rulekey,
                "" + barcode
        };
        int ret = DB.update(BarcodeSetting.getTableName(), values, _MATCH, _MATCH_VALUE);
        return ret <= 0 ? false : true;
    }

    /**
     * Once a login is valid, this removes every row in the table, for all merchants and stores. It
     * returns false when the table was already empty, because zero rows were deleted.
     */
    public static Boolean delete(SQLiteDatabase DB) {
        if (!UserAuth.validLogin()) return false;
        int ret = DB.delete(BarcodeSetting.getTableName(), null, null);
        return (ret > 0 ? true : false);
    }

    /**
     * Deletes one row by bs_id, but only if it belongs to the logged-in merchant and store. The
     * result is false when no such row exists.
     */
    public static Boolean delete(SQLiteDatabase DB, int id) {
        if (!UserAuth.validLogin()) return false;
        Bundle userData = UserAuth.getLoginInfo();

        String where = "bs_merchantid = ? AND bs_storeid = ? AND bs_id = ?";
        String[] whereValue = {"" + userData.getInt("merchantid"), "" + userData.getInt("storeid"), "" + id};
        int ret = DB.delete(BarcodeSetting.getTableName(), where, whereValue);
        return ret <= 0 ? false : true;
    }

    /**
     * Sets every table column except bs_id to a default: zero ids, empty strings and bs_valid set
     * to VALUE_VALID_NO. A row inserted from it unchanged is therefore never returned by the
     * valid-only queries. bs_addtime comes from Function.getDateTime(0, null).
     */
    public static ContentValues getInsertColumn() {
        ContentValues cv = new ContentValues();
        cv.put("bs_merchantid", 0);
        cv.put("bs_storeid", 0);
        cv.put("bs_tcid", 0);
        cv.put("bs_operuser", "");
        cv.put("bs_rulekey", 0);
        cv.put("bs_rulename", "");
        cv.put("bs_barcode", "");
        cv.put("bs_name", "");
        cv.put("bs_valid", BarcodeSetting.VALUE_VALID_NO);
        cv.put("bs_addtime", Function.getDateTime(0, null));
        cv.put("bs_freshtime", "0000-00-00 00:00:00");
        cv.put("bs_remark", "");
        return cv;
    }


    /**
     * A null cursor gives an empty list. The loop starts from the cursor's current position, which
     * is before the first row on a fresh query, and visits each row once. The cursor is not closed
     * here, so callers close it.
     */
    public static List<ContentValues> cursorToList(Cursor cursor) {
        List<ContentValues> data = new ArrayList<ContentValues>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                data.add(getContentValues(cursor));
            }
        }
        return data;
    }

    /**
     * Reads only the cursor's current row. Each key is copied only when the cursor has that
     * column, so queries that select fewer columns give smaller maps. getInt turns a SQL NULL into
     * 0, while getString keeps it as null.
     */
    public static ContentValues getContentValues(Cursor cursor) {
        ContentValues cv = new ContentValues();
        if (cursor.getColumnIndex("bs_id") != -1)
            cv.put("bs_id", cursor.getInt(cursor.getColumnIndex("bs_id")));

        if (cursor.getColumnIndex("bs_merchantid") != -1)
            cv.put("bs_merchantid", cursor.getInt(cursor.getColumnIndex("bs_merchantid")));

        if (cursor.getColumnIndex("bs_storeid") != -1)
            cv.put("bs_storeid", cursor.getInt(cursor.getColumnIndex("bs_storeid")));

        if (cursor.getColumnIndex("bs_tcid") != -1)
            cv.put("bs_tcid", cursor.getInt(cursor.getColumnIndex("bs_tcid")));

        if (cursor.getColumnIndex("bs_operuser") != -1)
            cv.put("bs_operuser", cursor.getString(cursor.getColumnIndex("bs_operuser")));

        if (cursor.getColumnIndex("bs_rulekey") != -1)
            cv.put("bs_rulekey", cursor.getInt(cursor.getColumnIndex("bs_rulekey")));

        if (cursor.getColumnIndex("bs_rulename") != -1)
            cv.put("bs_rulename", cursor.getString(cursor.getColumnIndex("bs_rulename")));

        if (cursor.getColumnIndex("bs_barcode") != -1)
            cv.put("bs_barcode", cursor.getString(cursor.getColumnIndex("bs_barcode")));

        if (cursor.getColumnIndex("bs_name") != -1)
            cv.put("bs_name", cursor.getString(cursor.getColumnIndex("bs_name")));

        if (cursor.getColumnIndex("bs_valid") != -1)
            cv.put("bs_valid", cursor.getInt(cursor.getColumnIndex("bs_valid")));

        if (cursor.getColumnIndex("bs_addtime") != -1)
            cv.put("bs_addtime", cursor.getString(cursor.getColumnIndex("bs_addtime")));

        if (cursor.getColumnIndex("bs_freshtime") != -1)
            cv.put("bs_freshtime", cursor.getString(cursor.getColumnIndex("bs_freshtime")));

        if (cursor.getColumnIndex("bs_remark") != -1)
            cv.put("bs_remark", cursor.getString(cursor.getColumnIndex("bs_remark")));

        // bs_count is not a table column. It exists only as the alias in the count and group
        // queries.
        if (cursor.getColumnIndex("bs_count") != -1)
            cv.put("bs_count", cursor.getInt(cursor.getColumnIndex("bs_count")));

        return cv;
    }
}
