/*
 * Reads and writes merchandising rows (set meals, flash sales, order add-ons and gifts) in the
 * local SQLite table DT_ProductMarketing. Every public data method first checks
 * UserAuth.validLogin(). Most queries, updates and deletes are also limited to the merchantid and
 * storeid in the login Bundle; insert and the one-argument delete are not. Query methods copy each
 * result row through cursorToList and getContentValues into a list of ContentValues whose keys are
 * the selected column names or aliases, and they close the cursor themselves. getInsertColumn
 * supplies a default row for callers to fill in and pass to insert.
 */
package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;

import java.util.ArrayList;
import java.util.List;

public class ProductMarketing {

    /**
     * Single table name shared by every statement here; getTableName exposes it to other classes.
     */
    private final static String _TABLE = "DT_ProductMarketing";

    public static String getTableName() {
        return _TABLE;
    }

    //默认
    public final static int MARKETING_DEFAULT = 0;
    //智能套餐
    public final static int MARKETING_PACK = 1;
    //限时抢购
    public final static int MARKETING_TIME = 2;
    //随单派送
    public final static int MARKETING_SEND = 3;
    //赠品促销
    public final static int MARKETING_GIFT = 4;

    /**
     * Values of pm_valid. The pack, flash-sale and keyword queries filter on the literal "1",
     * which matches VALUES_VALID_YES, and getInsertColumn defaults new rows to YES.
     */
    public final static int VALUES_VALID_NO = 0;
    public final static int VALUES_VALID_YES = 1;


    /**
     * Inserts one row as given, with no merchant or store columns added, so the caller's values
     * must already carry pm_merchantid and pm_storeid. It returns false when not logged in, when
     * values is null or empty, or when SQLiteDatabase.insert reports -1.
     */
    public static Boolean insert(SQLiteDatabase db, ContentValues values) {

        if (!UserAuth.validLogin()) return false;

        if (values == null || values.size() <= 0) return false;

        // SQLiteDatabase.insert returns the new row id, or -1 on error, which is the only failure
        // signal checked here.
        long id = db.insert(_TABLE, null, values);

        return id != -1;
    }

    /**
     * Behaves exactly like insert(db, values); prodData is accepted but never read.
     */
    public static Boolean insert(SQLiteDatabase db, ContentValues values, List<ContentValues> prodData) {

        if (!UserAuth.validLogin()) return false;

        if (values == null || values.size() <= 0) return false;

        long id = db.insert(_TABLE, null, values);

        return id != -1;
    }


    /**
     * 查询全部
     */
    public static List<ContentValues> queryAll(SQLiteDatabase db) {

        List<ContentValues> result;

        // With no valid login the caller gets an empty list, not null, so iterating the result
        // needs no null check.
        if (!UserAuth.validLogin()) {
            result = new ArrayList<ContentValues>();
        } else {
            Bundle loginInfo = UserAuth.getLoginInfo();
            String where = "pm_merchantid = ? and pm_storeid = ?";
            // Ids are turned into strings because selectionArgs are bound as text; the pair limits
            // rows to the logged-in merchant's current store.
            String[] args = new String[]{"" + loginInfo.getInt("merchantid"), "" + loginInfo.getInt("storeid")};
            Cursor cursor = db.query(_TABLE, null, where, args, null, null, null);
            result = cursorToList(cursor);
            cursor.close();
        }
        return result;
    }

    //查询记录数量
    public static int queryCount(SQLiteDatabase db) {
        int result = 0;

        if (UserAuth.validLogin()) {
            Bundle loginInfo = UserAuth.getLoginInfo();
            String where = "pm_merchantid = ? and pm_storeid = ?";
            String[] args = new String[]{"" + loginInfo.getInt("merchantid"), "" + loginInfo.getInt("storeid")};
            // count(*) always returns one row, aliased "count" so that getContentValues picks it
            // up under that key.
            Cursor cursor = db.query(_TABLE, new String[]{"count(*) as count"}, where, args, null, null, null);
            List<ContentValues> datas = cursorToList(cursor);
            cursor.close();
            // The single count(*) row is read back through cursorToList, which copies the "count"
            // column into the map when it is present.
            result = datas != null && datas.size() > 0 ? datas.get(0).getAsInteger("count") : 0;

        }

        return result;
    }

    //根据单号  拆分码查询商品营销的总数
    public static int queryCountByProdcodeAndProdsn(SQLiteDatabase db, String prodcode, String prodsn, int marketingtype) {
        int result = 0;
        // -1 marks "not logged in" apart from a real count of 0, so callers testing "> 0" treat
        // both as no match.
        if (!UserAuth.validLogin()) {
            result = -1;
        } else {
            Bundle loginInfo = UserAuth.getLoginInfo();

            String where = "pm_merchantid = ? and pm_storeid = ? AND pm_masterprodcode = ? AND pm_masterprodsn = ? AND pm_marketingtype = ?";
            String[] whereArgs = new String[]{"" + loginInfo.getInt("merchantid"), "" + loginInfo.getInt("storeid"), prodcode + "", prodsn + "", marketingtype + ""};

            Cursor c = db.query(_TABLE, new String[]{"count(*) as count"}, where, whereArgs, null, null, null);

            // The aggregate yields exactly one row, but moveToNext is still needed to leave the
            // before-first position before reading.
            if (c.getCount() > 0) {
                c.moveToNext();
                if (c.getColumnIndex("count") != -1)
                    result = c.getInt(c.getColumnIndex("count"));
            }
            c.close();
        }
        return result;
    }

    //查询明细数量
    public static List<ContentValues> queryCountByProdcode(SQLiteDatabase db, String prodcode) {
        // Despite the name, this returns one summary row per pm_masterprodsn for the given master
        // product code, not a number, newest pm_addtime first.
        List<ContentValues> result;
        if (!UserAuth.validLogin()) {
            result = new ArrayList<ContentValues>();
        } else {
            Bundle loginInfo = UserAuth.getLoginInfo();

            String where = "pm_merchantid = ? and pm_storeid = ? AND pm_masterprodcode = ? ";
            String[] whereArgs = new String[]{"" + loginInfo.getInt("merchantid"), "" + loginInfo.getInt("storeid"), prodcode + ""};
            // A single array element holding a comma-joined list is valid because query joins the
            // column entries into the SELECT clause as given.
            String[] columns = {"pm_id," +
                    "pm_marketingname, " +
                    "pm_masterprodcode, " +
                    "pm_masterprodsn," +
                    "pm_masterprodname," +
                    "sum(pm_slavesellprice) AS pm_slavesellprice, " +
                    "pm_sellprice"
            };

            // Grouping by pm_masterprodsn makes sum() add up the add-on prices within each group;
            // the other bare columns come from one row of that group, as SQLite allows.
            Cursor cursor = db.query(_TABLE, columns, where, whereArgs, "pm_masterprodsn", null, "pm_addtime DESC", null);
            result = cursorToList(cursor);
            cursor.close();
        }
        return result;
    }

    /**
     * 根据limit 查询智能套餐数据
     */
    public static List<ContentValues> queryAllPackLimit(SQLiteDatabase db, int LimitSta, int LimitEnd) {

        List<ContentValues> result;

        if (!UserAuth.validLogin()) {
            result = new ArrayList<ContentValues>();
        } else {
            Bundle loginInfo = UserAuth.getLoginInfo();
            int merchid = loginInfo.getInt("merchantid");
            int storeid = loginInfo.getInt("storeid");
            // SQLite reads "a,b" as offset a, count b, so LimitSta=20 and LimitEnd=10 return
            // groups 21 to 30, not rows 20 through 10.
            String limit = LimitSta + "," + LimitEnd;

            String[] columns = {"pm_id," +
                    "pm_marketingname, " +
                    "pm_masterprodcode, " +
                    "pm_masterprodsn," +
                    "pm_masterprodname," +
                    "sum(pm_slavesellprice) AS pm_slavesellprice, " +
                    "pm_sellprice"
            };

            String where = "pm_merchantid = ? AND pm_storeid = ? AND pm_valid = ? AND pm_marketingtype = ?";
            // Restricts to valid set-meal rows; MARKETING_PACK is 1.
            String[] whereArgs = new String[]{"" + merchid, "" + storeid, "1", MARKETING_PACK + ""};

            // Groups by master product code, so each set meal appears once, with its add-on prices
            // summed into pm_slavesellprice, newest first.
            Cursor cursor = db.query(_TABLE, columns, where, whereArgs, "pm_masterprodcode", null, "pm_addtime DESC", limit);

            result = ProductMarketing.cursorToList(cursor);
            cursor.close();
        }
        return result;
    }


    /**
     * 智能套餐查询
     */
    public static List<ContentValues> querySimpleListBySn(SQLiteDatabase db, String prodsn) {

        List<ContentValues> result;

        if (!UserAuth.validLogin()) {
            result = new ArrayList<ContentValues>();
        } else {

            // SQL errors are printed and fall through to an empty list, so callers cannot tell a
            // failed query from a product with no set-meal items.
            try {
                Bundle loginInfo = UserAuth.getLoginInfo();
                String where = "pm_merchantid = ? and pm_storeid = ? AND pm_valid = ? AND pm_masterprodsn = ? AND pm_marketingtype = ?";
                String[] whereArgs = new String[]{"" + loginInfo.getInt("merchantid"), "" + loginInfo.getInt("storeid"), "1", "" + prodsn, "" + MARKETING_PACK};
                // Returns each add-on row of the set meal separately, ungrouped, so every slave
                // product code, serial number and price is kept.
                String[] columns = new String[]{"pm_marketingname", "pm_masterprodcode ", "pm_slaveprodname", "pm_masterprodsn", "pm_masterprodname", "pm_slaveprodsn", "pm_slaveprodcode", "pm_slavesellprice"};
                Cursor cursor = db.query(_TABLE, columns, where, whereArgs, null, null, null);
                result = ProductMarketing.cursorToList(cursor);
                cursor.close();
                return result;

            } catch (SQLiteException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            result = new ArrayList<ContentValues>();
        }
        return result;
    }

    /**
     * 限时抢购查询
     */
    public static List<ContentValues> queryLimitSaleBySn(SQLiteDatabase db, String prodsn) {

        List<ContentValues> result;

        if (!UserAuth.validLogin()) {
            result = new ArrayList<ContentValues>();
        } else {

            try {
                Bundle loginInfo = UserAuth.getLoginInfo();
                String where = "pm_merchantid = ? and pm_storeid = ? AND pm_valid = ? AND pm_masterprodsn = ? AND pm_marketingtype = ?";
                // Same filter as the set-meal lookup, but with MARKETING_TIME to pick flash-sale
                // rows for the serial number.
                String[] whereArgs = new String[]{"" + loginInfo.getInt("merchantid"), "" + loginInfo.getInt("storeid"), "1", "" + prodsn, "" + MARKETING_TIME};

                // Selects the sale price, unit and begin/end dates needed to check the sale
                // window; errors lead to an empty list, as in querySimpleListBySn.
                String[] columns = new String[]{
                        "pm_masterprodcode ",
                        "pm_masterprodsn",
                        "pm_masterprodname",
                        "pm_sellprice",
                        "pm_marketprodunit",
                        "pm_begdate",
                        "pm_enddate"
                };
                Cursor cursor = db.query(_TABLE, columns, where, whereArgs, null, null, null);
                result = ProductMarketing.cursorToList(cursor);
                cursor.close();
                return result;

            } catch (SQLiteException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            result = new ArrayList<ContentValues>();
        }
        return result;
    }

    /**
     * Applies values to every row of the current merchant and store, not one record; true means at
     * least one row changed.
     */
    public static Boolean update(SQLiteDatabase db, ContentValues values) {
        Boolean result;
        if (!UserAuth.validLogin()) {
            result = false;
        } else {
            Bundle loginInfo = UserAuth.getLoginInfo();
            String where = "pm_merchantid = ? and pm_storeid = ?";
            String[] args = new String[]{"" + loginInfo.getInt("merchantid"), "" + loginInfo.getInt("storeid")};

            // SQLiteDatabase.update returns the number of affected rows; 0 also counts as failure,
            // so updating a store with no rows returns false.
            int i = db.update(_TABLE, values, where, args);
            result = i <= 0 ? false : true;
        }
        return result;
    }

    /**
     * 根据产品单号以及拆分码更新数据库
     */
    public static Boolean updateByProdcodeAndProdsn(SQLiteDatabase db, String prodcode, String prodsn, int marketingtype, ContentValues values) {
        Boolean result;
        if (!UserAuth.validLogin()) {
            result = false;
        } else {
            Bundle loginInfo = UserAuth.getLoginInfo();

            // All five columns must match, so a change touches only the rows of one marketing type
            // for one master product code and serial number pair.
            String where = "pm_merchantid = ? AND pm_storeid = ? AND pm_masterprodcode = ? AND pm_masterprodsn = ? AND pm_marketingtype = ?";
            String[] whereArgs = new String[]{"" + loginInfo.getInt("merchantid"), "" + loginInfo.getInt("storeid"), prodcode + "", prodsn + "", marketingtype + ""};

            int i = db.update(_TABLE, values, where, whereArgs);
            result = i <= 0 ? false : true;
        }
        return result;
    }

    /**
     * 根据产品单号、拆分码、营销类型删除记录
     */
    public static Boolean deleteByProdcodeAndProdsn(SQLiteDatabase db, String prodcode, String prodsn, int marketingtype) {
        Boolean result;
        if (!UserAuth.validLogin()) {
            result = false;
        } else {
            Bundle loginInfo = UserAuth.getLoginInfo();

            String where = "pm_merchantid = ? AND pm_storeid = ? AND pm_masterprodcode = ? AND pm_masterprodsn = ? AND pm_marketingtype = ?";
            String[] whereArgs = new String[]{"" + loginInfo.getInt("merchantid"), "" + loginInfo.getInt("storeid"), prodcode + "", prodsn + "", marketingtype + ""};

            // Same five-column match as updateByProdcodeAndProdsn; false when nothing matched or
            // not logged in.
            int i = db.delete(_TABLE, where, whereArgs);

            result = i <= 0 ? false : true;
        }
        return result;
    }

    /**
     * 模糊查询
     */
    public static List<ContentValues> likeQuery(SQLiteDatabase db, String pProduct) {
        // Keyword search over valid set meals by master product code or marketing name, returning
        // at most 20 groups with the closest matches first.
        List<ContentValues> result;

        if (!UserAuth.validLogin()) {
            result = new ArrayList<ContentValues>();
        } else {
            Bundle loginInfo = UserAuth.getLoginInfo();

            // quotes are doubled because the keyword is embedded in the column expressions
            String escapedProduct = pProduct == null ? null : pProduct.replace("'", "''");

            // len and nameLen are how much longer each column is than the keyword; for keyword
            // "ab", code "ab" gives 0 and "abcd" gives 2, so exact and shorter matches sort first.
            String columns = "*,(length(pm_masterprodcode)-length('" + escapedProduct + "')) as len," +
                    "(LENGTH(pm_marketingname)-LENGTH('" + escapedProduct + "')) AS nameLen ," +
                    "pm_id," +
                    "pm_marketingname, " +
                    "pm_masterprodcode, " +
                    "pm_masterprodsn," +
                    "pm_masterprodname," +
                    "sum(pm_slavesellprice) AS pm_slavesellprice, " +
                    "pm_sellprice";

            String where = "pm_merchantid = ? AND pm_storeid = ? AND pm_valid = ? AND (pm_masterprodcode LIKE ? OR pm_marketingname LIKE ?) AND pm_marketingtype = ?";
            // The LIKE patterns are bound parameters built from the raw keyword, so quotes need no
            // doubling here, while % and _ in the keyword still act as wildcards.
            String[] whereArgs = new String[]{"" + loginInfo.getInt("merchantid"), "" + loginInfo.getInt("storeid"), "1",
                    "%" + pProduct + "%", "%" + pProduct + "%", "1"};

            // The trailing "limit 0,20" is carried inside the orderBy string, and the last bound
            // "1" is the set-meal type, MARKETING_PACK.
            Cursor cursor = db.query(_TABLE, new String[]{columns}, where, whereArgs,
                    "pm_masterprodcode", null, "len ASC,nameLen ASC limit 0,20");

            result = ProductMarketing.cursorToList(cursor);
            cursor.close();
        }
        return result;
    }

    /**
     * Clears the whole table for every merchant and store; only a valid login is required.
     */
    public static Boolean delete(SQLiteDatabase db) {
        Boolean result = false;

        if (!UserAuth.validLogin()) {
            result = false;
        } else {
            // Returns true only if some rows were removed, so clearing an already empty table
            // returns false.
            int deleted = db.delete(_TABLE, null, null);
            if (deleted > 0) {
                return true;
            }
        }

        return result;
    }

    /**
     * Deletes within the current merchant and store. With pId it removes that one row, otherwise
     * with pProdcode all rows of that master product code, and with both null every row of the
     * store.
     */
    public static Boolean delete(SQLiteDatabase db, Integer pId, String pProdcode) {

        Boolean result;
        if (!UserAuth.validLogin()) return false;

        Bundle loginInfo = UserAuth.getLoginInfo();
        String selection = "pm_merchantid = ? and pm_storeid = ?";
        String[] selectionArgs = new String[]{"" + loginInfo.getInt("merchantid"), "" + loginInfo.getInt("storeid")};

        // pId wins when both are given; the args array is rebuilt so its length matches the number
        // of placeholders.
        if (pId != null) {
            selection += " and pm_id = ?";
            selectionArgs = new String[]{"" + loginInfo.getInt("merchantid"), "" + loginInfo.getInt("storeid"), "" + pId};
        } else if (pProdcode != null) {
            selection += " and pm_masterprodcode = ?";
            selectionArgs = new String[]{"" + loginInfo.getInt("merchantid"), "" + loginInfo.getInt("storeid"), pProdcode + ""};
        }

        int i = db.delete(_TABLE, selection, selectionArgs);

        result = i <= 0 ? false : true;
        return result;
    }


    /**
     * Builds a default row for insert: zero ids and prices, empty texts, valid flag set and
     * pm_addtime from Function.getDateTime(0, null). No pm_id or pm_masterprodcode key is set, so
     * callers add those before inserting.
     */
    public static ContentValues getInsertColumn() {
        ContentValues cv = new ContentValues();
        cv.put("pm_merchantid", 0);
        cv.put("pm_storeid", 0);
        cv.put("pm_deviceid", "");
        cv.put("pm_marketingtype", 0);
        cv.put("pm_marketingname", "");
        cv.put("pm_masterprodsn", "");
        cv.put("pm_valid", VALUES_VALID_YES);
        cv.put("pm_masterprodname", "");
        cv.put("pm_sellprice", 0.0);
        cv.put("pm_slaveprodcode", "");
        cv.put("pm_slaveprodsn", "");
        cv.put("pm_slaveprodname", "");
        cv.put("pm_slavesellprice", 0.0);
        cv.put("pm_amount", 0.0);
        // Begin, end and refresh times start as the all-zero datetime text until the caller fills
        // them.
        cv.put("pm_begdate", "0000-00-00 00:00:00");
        cv.put("pm_enddate", "0000-00-00 00:00:00");
        cv.put("pm_addtime", Function.getDateTime(0, null));
        cv.put("pm_freshtime", "0000-00-00 00:00:00");

        return cv;
    }

    /**
     * Reads from the cursor's current position to its end and leaves it open, so each caller
     * closes it; a null cursor gives an empty list.
     */
    public static List<ContentValues> cursorToList(Cursor cursor) {

        List<ContentValues> data = new ArrayList<ContentValues>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                data.add(getContentValues(cursor));
            }
            return data;
        } else {
            return data;
        }

    }

    /**
     * Copies only the columns present in the current row, so narrow or aggregate queries give maps
     * with fewer keys; the Java type of each value follows the getter chosen below.
     */
    public static ContentValues getContentValues(Cursor cursor) {
        ContentValues cv = new ContentValues();

        if (cursor.getColumnIndex("pm_id") != -1)
            cv.put("pm_id", cursor.getInt(cursor.getColumnIndex("pm_id")));

        if (cursor.getColumnIndex("pm_merchantid") != -1)
            cv.put("pm_merchantid", cursor.getInt(cursor.getColumnIndex("pm_merchantid")));

        if (cursor.getColumnIndex("pm_storeid") != -1)
            cv.put("pm_storeid", cursor.getInt(cursor.getColumnIndex("pm_storeid")));


        if (cursor.getColumnIndex("pm_deviceid") != -1)
            cv.put("pm_deviceid", cursor.getInt(cursor.getColumnIndex("pm_deviceid")));

        if (cursor.getColumnIndex("pm_marketingtype") != -1)
            cv.put("pm_marketingtype", cursor.getInt(cursor.getColumnIndex("pm_marketingtype")));

        if (cursor.getColumnIndex("pm_marketingname") != -1)
            cv.put("pm_marketingname", cursor.getString(cursor.getColumnIndex("pm_marketingname")));

        if (cursor.getColumnIndex("pm_masterprodcode") != -1)
            cv.put("pm_masterprodcode", cursor.getString(cursor.getColumnIndex("pm_masterprodcode")));

        if (cursor.getColumnIndex("pm_masterprodsn") != -1)
            cv.put("pm_masterprodsn", cursor.getString(cursor.getColumnIndex("pm_masterprodsn")));

        if (cursor.getColumnIndex("pm_masterprodname") != -1)
            cv.put("pm_masterprodname", cursor.getString(cursor.getColumnIndex("pm_masterprodname")));


        if (cursor.getColumnIndex("pm_sellprice") != -1)
            cv.put("pm_sellprice", cursor.getDouble(cursor.getColumnIndex("pm_sellprice")));

        if (cursor.getColumnIndex("pm_slaveprodcode") != -1) {
            cv.put("pm_slaveprodcode", cursor.getString(cursor.getColumnIndex("pm_slaveprodcode")));
        }

        if (cursor.getColumnIndex("pm_slaveprodsn") != -1)
            cv.put("pm_slaveprodsn", cursor.getString(cursor.getColumnIndex("pm_slaveprodsn")));

        // Reads pm_slaveprodname as text.
        if (cursor.getColumnIndex("pm_slaveprodname") != -1)
            cv.put("pm_slaveprodname", cursor.getString(cursor.getColumnIndex("pm_slaveprodname")));


        // pm_slavesellprice, including the summed prices from grouped queries, is read as double;
        // pm_amount is read as int, so fractional parts such as 9.5 become 9.
        if (cursor.getColumnIndex("pm_slavesellprice") != -1)
            cv.put("pm_slavesellprice", cursor.getDouble(cursor.getColumnIndex("pm_slavesellprice")));


        if (cursor.getColumnIndex("pm_amount") != -1)
            cv.put("pm_amount", cursor.getInt(cursor.getColumnIndex("pm_amount")));


        if (cursor.getColumnIndex("pm_begdate") != -1)
            cv.put("pm_begdate", cursor.getString(cursor.getColumnIndex("pm_begdate")));


        if (cursor.getColumnIndex("pm_enddate") != -1)
            cv.put("pm_enddate", cursor.getString(cursor.getColumnIndex("pm_enddate")));

        // pm_valid is read back as a String, although getInsertColumn stores it as an int, so
        // callers comparing it should expect text such as "1".
        if (cursor.getColumnIndex("pm_valid") != -1)
            cv.put("pm_valid", cursor.getString(cursor.getColumnIndex("pm_valid")));

        if (cursor.getColumnIndex("pm_addtime") != -1)
            cv.put("pm_addtime", cursor.getString(cursor.getColumnIndex("pm_addtime")));

        if (cursor.getColumnIndex("pm_freshtime") != -1)
            cv.put("pm_freshtime", cursor.getString(cursor.getColumnIndex("pm_freshtime")));

        // Picks up the "count" alias used by queryCount.
        if (cursor.getColumnIndex("count") != -1)
            cv.put("count", cursor.getInt(cursor.getColumnIndex("count")));

        return cv;
    }

}
