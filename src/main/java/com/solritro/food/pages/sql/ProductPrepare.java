/*
 * Names the DT_ProductPrepare table, holds the numeric type and status codes for stock preparation
 * and transfer orders, and checks whether the table exists yet.
 */
package com.solritro.food.pages.sql;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ProductPrepare {

    private final static String _TABLE = "DT_ProductPrepare";

    public static int VALUE_TYPE_INIT = 5;
    public static int VALUE_TYPE_NEW = 5;
    public static int VALUE_TYPE_APPLY = 5;

    //已经生成调度单
    public static int VALUE_STATUS_INIT = 0;
    //主仓库已经审核，返回审核结果给分店
    public static int VALUE_STATUS_REFRERER = 1;
    //订单确认完毕
    public static int VALUE_STATUS_SUCCESS = 200;

    //分店查询订单状态，调度单状态
    public static int VALUE_STATUS_TRANSFER_ORDER_INIT = 0;
    public static int VALUE_STATUS_TRANSFER_ORDER_CHECKED = 200;

    //未审核状态
    public static int VALUE_TRANSFER_INIT = 0;
    //驳回调度单
    public static int VALUE_TRANSFER_REJECT = -1;
    //调度单审核通过
    public static int VALUE_TRANSFER_AGREE = 1;

    //库存调拨
    public final static int VALUE_TYPE_TRANSFER = 6;

    public static String getTableName() {
        return _TABLE;
    }


    public static Boolean isTableExists(SQLiteDatabase db) {
        // The name comes from the constant table name and is placed inside quotes, so the lookup
        // matches that exact table name in sqlite_master.
        String sql = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='" + getTableName() + "'";
        Cursor r = db.rawQuery(sql, null);
        // count(*) always yields one row, so the counted value decides
        boolean exists = r.moveToFirst() && r.getInt(0) > 0;
        r.close();

        return exists;
    }

}
