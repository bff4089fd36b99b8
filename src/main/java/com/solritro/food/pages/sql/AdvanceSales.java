/*
 * Reads and writes rows of the DT_AdvanceSales SQLite table as ContentValues maps, using only
 * static methods. A writer takes a default row from getInsertColumn, overwrites its fields and
 * passes it to insert. A reader runs a query, turns its Cursor into a list with cursorToList
 * (which calls getContentValues once per row), and then closes the cursor. insert, the filtered
 * reads, updateByOrderid and delete first check UserAuth.validLogin(), and the filtered reads and
 * the update also limit rows to the merchantid and storeid from UserAuth.getLoginInfo(). queryAll
 * and query(db) run without either check.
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

/**
 * 
 * 预销表
 *
 */
public class AdvanceSales {
	
	/**
	 * Every statement in the class reaches this name through getTableName, so renaming the table
	 * only needs this line.
	 */
	private static final String _TABLE = "DT_AdvanceSales";
	
	
	// 0=等待处理,1=取消,3客户拿货,5=入库,6=有库存,200=完成
	public static int VALUE_STATE_INIT = 0;
	/**
	 * Only the values 0, 5 and 200 have constants; the other states in the list above appear in no
	 * code here.
	 */
	public static int VALUE_STATE_SEND = 5;		// 入库
	/**
	 * queryUnHandle writes 200 as a literal in its SQL rather than reading this field, so the two
	 * must be changed together.
	 */
	public static int VALUE_STATE_ADDCODE = 200;// 商品已加入产品册
	
	
	/**
	 * @return 预销表名
	 */
	public static String getTableName() {
		return _TABLE;
	}
	
	/**
	 * 判断预销表是否存在
	 * @param db SQLiteDatabase
	 * @return Boolean
	 */
	public static Boolean isTableExists(SQLiteDatabase db) {
		// The count is 1 once DT_AdvanceSales exists and 0 before it is created; the table name is
		// placed into the SQL text, not bound as an argument.
		String sql = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='" + getTableName() + "'";
		Cursor cursor = db.rawQuery(sql, null);
		// count(*) 总是返回一行, 需读取计数值
		boolean exists = cursor.moveToFirst() && cursor.getInt(0) > 0;
		// The result is read into a local before close, so closing the cursor cannot affect the
		// returned value.
		cursor.close();
		return exists;
	}
	
	
	/********************************************* 基本操作时 **********************************************/
	/**
	 * 插入数据
	 * @param db SQLiteDatabase
	 * @param values ContentValues
	 * @return Boolean
	 */
	public static Boolean insert(SQLiteDatabase db, ContentValues values) {
		// Without a login nothing is written and false is returned, the same result as a failed
		// insert.
		if (!UserAuth.validLogin()) {
			return false;
		} else {
			// A null or empty map is rejected before db.insert, because with a null nullColumnHack
			// there would be no column to insert.
			if (values == null || values.size() <= 0) {
				return false;
			} else {
				long id = db.insert(getTableName(), null, values);
				// SQLiteDatabase.insert returns the new row id, or -1 on error, so true means
				// exactly one row was added.
				return (id != -1);
			}
		}
	}
	
	/**
	 * 读取所有数据
	 * @param db SQLiteDatabase
	 * @return List<ContentValues>
	 */
	public static List<ContentValues> queryAll(SQLiteDatabase db) {
		// All columns of all rows, with no login check and no merchant or store filter.
		Cursor cursor = db.query(getTableName(), null, null, null, null, null, null);
		List<ContentValues> data = cursorToList(cursor);
		// The list holds ContentValues copied out of the cursor, so it stays usable after close.
		cursor.close();
		return data;
	}
	
	/**
	 * 读取所有数据
	 * @param db SQLiteDatabase
	 * @return List<ContentValues>
	 */
	public static List<ContentValues> query(SQLiteDatabase db) {
		// Runs the same unfiltered query as queryAll and returns the same result.
		Cursor cursor = db.query(getTableName(), null, null, null, null, null, null);
		List<ContentValues> data = cursorToList(cursor);
		cursor.close();
		return data;
	}
	
	/**
	 * 筛选读取数据
	 * @param db SQLiteDatabase
	 * @param state 预销状态
	 * @return List<ContentValues>
	 */
	public static List<ContentValues> query(SQLiteDatabase db, int state) {
		List<ContentValues> data = null;
		// Without a login an empty list is returned rather than null, so callers can iterate
		// without a null check.
		if (!UserAuth.validLogin()) {
			data = new ArrayList<ContentValues>();
		} else {
			Bundle userinfo = UserAuth.getLoginInfo();
			String selectfield = "as_merchantid = ? AND as_storeid = ? AND as_state = ?";
			// The three placeholders are bound in order from selectarg; for example merchantid 12,
			// storeid 3 and state 5 become the strings "12", "3" and "5".
			String[] selectarg = {
					"" + userinfo.getInt("merchantid"), 
					"" + userinfo.getInt("storeid"), 
					"" + state};
			Cursor cursor = db.query(getTableName(), null, selectfield, selectarg, null, null, null);
			data = cursorToList(cursor);
			cursor.close();
		}
		return data;
	}
	
	/**
	 * 读取未处理的预销(未添加至产品册)
	 * @param db SQLiteDatabase
	 * @return List<ContentValues>
	 */
	public static List<ContentValues> queryUnHandle(SQLiteDatabase db) {
		List<ContentValues> data = null;
		if (!UserAuth.validLogin()) {
			data = new ArrayList<ContentValues>();
		} else {
			Bundle userinfo = UserAuth.getLoginInfo();
			// Keeps every row whose state is not 200: rows in state 0 or 5 are returned and rows
			// in state 200 are not. Under SQL comparison rules a NULL as_state also fails the !=
			// test.
			String selectfield = "as_merchantid = ? AND as_storeid = ? AND as_state != 200";
			String[] selectarg = {
					"" + userinfo.getInt("merchantid"), 
					"" + userinfo.getInt("storeid")};
			Cursor cursor = db.query(getTableName(), null, selectfield, selectarg, null, null, null);
			data = cursorToList(cursor);
			cursor.close();
		}
		return data;
	}
	
	/**
	 * 筛选读取数据
	 * @param db SQLiteDatabase
	 * @param orderid 订单号
	 * @return List<ContentValues>
	 */
	public static List<ContentValues> queryByOrderid(SQLiteDatabase db, String orderid) {
		List<ContentValues> data = null;
		if (!UserAuth.validLogin()) {
			data = new ArrayList<ContentValues>();
		} else {
			Bundle userinfo = UserAuth.getLoginInfo();
			String selectfield = "as_merchantid = ? AND as_storeid = ? AND as_orderid = ?";
			// Concatenating with "" turns a null orderid into the text "null", which is then
			// matched literally.
			String[] selectarg = {
					"" + userinfo.getInt("merchantid"), 
					"" + userinfo.getInt("storeid"), 
					"" + orderid};
			Cursor cursor = db.query(getTableName(), null, selectfield, selectarg, null, null, null);
			data = cursorToList(cursor);
			cursor.close();
		}
		return data;
	}
	
	/**
	 * 更新数据
	 * @param db SQLiteDatabase
	 * @param values ContentValues
	 * @param pOrderid 预销单号
	 * @return Boolean
	 */
	public static Boolean updateByOrderid(SQLiteDatabase db, ContentValues values, String pOrderid) {
		if (!UserAuth.validLogin()) {
			return false;
		} else {
			Bundle userinfo = UserAuth.getLoginInfo();
			// An empty order id returns false before any SQL runs, so an update is never applied
			// to every order of the store.
			if (pOrderid.length() <= 0) {
				return false;
			} else {
				String sqlfield = "as_merchantid = ? and as_storeid = ? AND as_orderid = ?";
				String[] sqlarg = {
						userinfo.getInt("merchantid")+"", 
						userinfo.getInt("storeid")+"",
						pOrderid};
				// db.update returns the number of matched rows, so false means that no row had
				// this merchant, store and order id.
				int i = db.update(getTableName(), values, sqlfield, sqlarg);
				return (i > 0);
			}
		}
	}
	
	/**
	 * 清空数据表
	 * @param db SQLiteDatabase
	 * @return Boolean
	 */
	public static Boolean delete(SQLiteDatabase db) {
		if (!UserAuth.validLogin()) {
			return false;
		} else {
			// Null whereClause and whereArgs remove every row of the table, whatever its merchant
			// or store.
			int i = db.delete(getTableName(), null, null);
			// An already empty table deletes 0 rows and so also returns false.
			return (i > 0);
		}
	}
	
	/********************************************* 内部功能时 **********************************************/
	
	/**
	 * 获取要写入的字段值
	 * @return ContentValues
	 */
	public static ContentValues getInsertColumn() {
		// Builds a new map on each call with a default for every insertable column; the table
		// fills as_id itself, and as_ordertype is left out here although getContentValues reads
		// it.
		ContentValues values = new ContentValues();
		// Merchant and store start at 0; unless the caller sets them to the login's ids, the
		// scoped queries will not find the row.
		values.put("as_merchantid"		, 0);					// 商字id
		values.put("as_storeid"			, 0);					// 店铺id
		values.put("as_operuser"		, "");					// 操作用户
		values.put("as_salesperson"		, "");					// 预购雇员
		values.put("as_orderid"			, "");					// 预购订单定義号
		values.put("as_prodname"		, "");					// 商品名
		// New rows start in state 0, so they are returned by query(db, 0) and by queryUnHandle.
		values.put("as_state"			, VALUE_STATE_INIT);	// 状态
		values.put("as_prodcode"		, "");					// 条码
		values.put("as_buyno"			, "");					// 预购单号
		values.put("as_paytype"			, 0);					// 支付方式 0无 1现金 2刷卡 3转账 5今收(现金)
		values.put("as_costprice"		, 0.0);					// 预购成本价
		values.put("as_advancepay"		, 0.0);					// 预付款(定金)
		values.put("as_paidprice"		, 0.0);					// 已支付金额
		values.put("as_cashprice"		, 0.0);					// 现金
		values.put("as_totalprice"		, 0.0);					// 预购总价
		// Discount starts at 1.0, while the price fields start at 0.0.
		values.put("as_discount"		, 1.0);					// 折扣
		values.put("as_wholeprice"		, 0.0);					// 批发价格
		values.put("as_wholeamount"		, 0);					// 批发数
		values.put("as_floatwhole"		, 0.0);					// 差额
		values.put("as_amounttype"		, 0);					// 出货分类 0普通/1上次/2最近进价/3供货商价格/4厂商售价/5批发价
		values.put("as_sellamount"		, 0);					// 預購数量
		values.put("as_floatamount"		, 0.0);					// 差额
		values.put("as_paytime"			, "");					// 销售时间
		values.put("as_suctime"			, "");					// 销售时间
		// The timestamp is produced by Function.getDateTime(0, null) when this map is built, not
		// when the row is inserted.
		values.put("as_addtime"			, Function.getDateTime(0, null));	// 生成时间
		values.put("as_member"			, "");					// 线下会员
		values.put("as_supplier"		, 0);					// 供货商编号
		values.put("as_likecode"		, "");					// 商品代码销售
		values.put("as_memo"			, "");					// 备注
		values.put("as_remark"			, "");					// 备用字段
		return values;
	}
	
	/**
	 * Cursor转换成ContentValues列表
	 * @param cursor
	 * @return List<ContentValues>
	 */
	public static List<ContentValues> cursorToList(Cursor cursor) {
		// A null cursor, or one with no rows, gives an empty list, never null.
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (cursor != null) {
			// A fresh cursor starts before the first row, so moveToNext visits each row once; the
			// cursor is left past the end and is not closed here.
			while(cursor.moveToNext()) {
				data.add(getContentValues(cursor));
			}
		}
		return data;
	}
	
	/**
	 * Cursor转换成ContentValues
	 * @param cursor
	 * @return ContentValues
	 */
	public static ContentValues getContentValues(Cursor cursor) {
		// Each column is copied only when the cursor contains it, so a query that selects fewer
		// columns yields a map with only those keys. Integers, doubles and strings are read with
		// the getter that matches how getInsertColumn stores the field.
		ContentValues values = new ContentValues();
		// 预销id
		if (cursor.getColumnIndex("as_id") != -1) {
			values.put("as_id"			, cursor.getInt(cursor.getColumnIndex("as_id")));
		}
		// 商字id
		if (cursor.getColumnIndex("as_merchantid") != -1) {
			values.put("as_merchantid"			, cursor.getInt(cursor.getColumnIndex("as_merchantid")));
		}
		// 店铺id
		if (cursor.getColumnIndex("as_storeid") != -1) {
			values.put("as_storeid"			, cursor.getInt(cursor.getColumnIndex("as_storeid")));
		}
		// 操作用户
		if (cursor.getColumnIndex("as_operuser") != -1) {
			values.put("as_operuser"		, cursor.getString(cursor.getColumnIndex("as_operuser")));
		}
		// 预购雇员
		if (cursor.getColumnIndex("as_salesperson") != -1) {
			values.put("as_salesperson"		, cursor.getString(cursor.getColumnIndex("as_salesperson")));
		}
		
		// 流水号
		if (cursor.getColumnIndex("as_orderid") != -1) {
			values.put("as_orderid"			, cursor.getString(cursor.getColumnIndex("as_orderid")));
		}
		
		// 商品出货類型
		if (cursor.getColumnIndex("as_ordertype") != -1) {
			// as_ordertype is copied when the table has it, although the insert template never
			// sets it.
			values.put("as_ordertype"		, cursor.getInt(cursor.getColumnIndex("as_ordertype")));
		}

		// 商品名
		if (cursor.getColumnIndex("as_prodname") != -1) {
			values.put("as_prodname"		, cursor.getString(cursor.getColumnIndex("as_prodname")));
		}
		// 状态
		if (cursor.getColumnIndex("as_state") != -1) {
			values.put("as_state"			, cursor.getInt(cursor.getColumnIndex("as_state")));
		}
		// 条码
		if (cursor.getColumnIndex("as_prodcode") != -1) {
			values.put("as_prodcode"		, cursor.getString(cursor.getColumnIndex("as_prodcode")));
		}
		// 单号
		if (cursor.getColumnIndex("as_buyno") != -1) {
			values.put("as_buyno"			, cursor.getString(cursor.getColumnIndex("as_buyno")));
		}
		// 支付方式
		if (cursor.getColumnIndex("as_paytype") != -1) {
			values.put("as_paytype"			, cursor.getInt(cursor.getColumnIndex("as_paytype")));
		}
		// 预销成本价
		if (cursor.getColumnIndex("as_costprice") != -1) {
			values.put("as_costprice"		, cursor.getDouble(cursor.getColumnIndex("as_costprice")));
		}
		// 预付款(定金)
		if (cursor.getColumnIndex("as_advancepay") != -1) {
			values.put("as_advancepay"		, cursor.getDouble(cursor.getColumnIndex("as_advancepay")));
		}
		// 已支付金额
		if (cursor.getColumnIndex("as_paidprice") != -1) {
			values.put("as_paidprice"		, cursor.getDouble(cursor.getColumnIndex("as_paidprice")));
		}
		// 现金
		if (cursor.getColumnIndex("as_cashprice") != -1) {
			values.put("as_cashprice"		, cursor.getDouble(cursor.getColumnIndex("as_cashprice")));
		}
		// 总价
		if (cursor.getColumnIndex("as_totalprice") != -1) {
			values.put("as_totalprice"		, cursor.getDouble(cursor.getColumnIndex("as_totalprice")));
		}
		// 折扣
		if (cursor.getColumnIndex("as_discount") != -1) {
			values.put("as_discount"		, cursor.getDouble(cursor.getColumnIndex("as_discount")));
		}
		// 批发价格
		if (cursor.getColumnIndex("as_wholeprice") != -1) {
			values.put("as_wholeprice"		, cursor.getDouble(cursor.getColumnIndex("as_wholeprice")));
		}
		// 批发数
		if (cursor.getColumnIndex("as_wholeamount") != -1) {
			values.put("as_wholeamount"		, cursor.getInt(cursor.getColumnIndex("as_wholeamount")));
		}
		// 差额
		if (cursor.getColumnIndex("as_floatwhole") != -1) {
			values.put("as_floatwhole"		, cursor.getDouble(cursor.getColumnIndex("as_floatwhole")));
		}
		//出货分类 0普通/1上次/2最近进价/3供货商价格/4厂商售价/5批发价
		if (cursor.getColumnIndex("as_amounttype") != -1) {
			values.put("as_amounttype"		, cursor.getInt(cursor.getColumnIndex("as_amounttype")));
		}
		// 差额
		if (cursor.getColumnIndex("as_floatamount") != -1) {
			values.put("as_floatamount"		, cursor.getDouble(cursor.getColumnIndex("as_floatamount")));
		}
		// 数量
		if (cursor.getColumnIndex("as_sellamount") != -1) {
			values.put("as_sellamount"		, cursor.getInt(cursor.getColumnIndex("as_sellamount")));
		}
		// 销售时间
		if (cursor.getColumnIndex("as_paytime") != -1) {
			values.put("as_paytime"			, cursor.getString(cursor.getColumnIndex("as_paytime")));
		}
		// 销售时间
		if (cursor.getColumnIndex("as_suctime") != -1) {
			values.put("as_suctime"			, cursor.getString(cursor.getColumnIndex("as_suctime")));
		}
		
		// 生成时间
		if (cursor.getColumnIndex("as_addtime") != -1) {
			values.put("as_addtime"			, cursor.getString(cursor.getColumnIndex("as_addtime")));
		}
		
		// 线下会员
		if (cursor.getColumnIndex("as_member") != -1) {
			values.put("as_member"			, cursor.getString(cursor.getColumnIndex("as_member")));
		}
		
		// 供货商
		if (cursor.getColumnIndex("as_supplier") != -1) {
			values.put("as_supplier"			, cursor.getInt(cursor.getColumnIndex("as_supplier")));
		}
		
		// 如果条码有产品分类号就记录否则默认
		if (cursor.getColumnIndex("as_likecode") != -1) {
			values.put("as_likecode"		, cursor.getString(cursor.getColumnIndex("as_likecode")));
		}
		// 备注
		if (cursor.getColumnIndex("as_memo") != -1) {
			values.put("as_memo"			, cursor.getString(cursor.getColumnIndex("as_memo")));
		}
		// 备用字段
		if (cursor.getColumnIndex("as_remark") != -1) {
			values.put("as_remark"			, cursor.getString(cursor.getColumnIndex("as_remark")));
		}
		// Keys whose column was not in the cursor are absent, not null, so callers should use
		// containsKey before reading optional fields.
		return values;
	}
}
