/*
 * Holds the schema steps that move the local SQLite database up one version at a time. Steps
 * version2 to version5 add columns to existing tables, and version4 also creates two tables, each
 * with an index. Each step writes its column definitions as SQL fragments, asks DatabaseHelper
 * whether one marker column or table is already there, and only then passes the fragments to
 * UpdateDB. If the marker is found, the work is skipped, so running a step again does not repeat
 * that work. The steps share no state; each one uses only the Context and open database it is
 * given.
 */
package com.solritro.food.pages.sql;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.UpdateDB;

import java.util.HashMap;
import java.util.Map;

/**
 * 数据库升级文件
 */
@SuppressLint("UseSparseArrays")
public class UpdateDbFile {

	/**
	 * version2 数据库升级到第2版,更新内容如下：
	 * 
	 * 商品销售订单表、商品销售订单明细表加入第三方交易号字段
	 * 商品入库表加入入库类型字段pi_type
	 */
	public static void version2(Context context, SQLiteDatabase db) {

		// 加入第三方交易号so_apporderid字段
		Map<Integer, String> addColumns = new HashMap<Integer, String>();
		// Keys are positions counted from 0, and each value is a full column definition. Every
		// added column that is NOT NULL also has a DEFAULT, because SQLite refuses to add a NOT
		// NULL column without one when existing rows need a value.
		addColumns.put(0, "[so_apporderid] varchar(32) NOT NULL DEFAULT ('')");
		// 判断字段是否以存在，避免重复添加
		if (!DatabaseHelper.checkColumnExists2(db, "DT_ProductSellOrder", "so_apporderid")) {
			// This runs only when checkColumnExists2 returns false for so_apporderid, so a
			// database that already has the column skips the add.
			UpdateDB.updateTableAddColumn("DT_ProductSellOrder", db, context, addColumns);
		}
		// The same map is reused for the next table and refilled from key 0. Clearing it first
		// keeps entries meant for this table from being sent to the next one.
		addColumns.clear();

		// 加入第三方交易号sd_apporderid字段
		addColumns.put(0, "[sd_apporderid] varchar(32) NOT NULL DEFAULT ('')");
		// 判断字段是否以存在，避免重复添加
		if (!DatabaseHelper.checkColumnExists2(db, "DT_ProductSellOrderDetail", "sd_apporderid")) {
			UpdateDB.updateTableAddColumn("DT_ProductSellOrderDetail", db,
					context, addColumns);
		}
		addColumns.clear();

		// 商品入库表 增加入库类型入库字段,pi_type
		addColumns.put(0, "[pi_type] INTEGER(11) NOT NULL DEFAULT 0");
		// 判断字段是否以存在，避免重复添加
		if (!DatabaseHelper.checkColumnExists2(db, "DT_ProductInventory", "pi_type")) {
			UpdateDB.updateTableAddColumn("DT_ProductInventory", db, context,
					addColumns);
		}
		addColumns.clear();
	}

	/**
	 * version3 数据库升级到第3版,更新内容如下：
	 * 
	 * 商品销售订单表、商品销售订单明细表、商品实际交易表增加push等字段
	 */
	public static void version3(Context context, SQLiteDatabase db) {

		// 商品销售订单增加字段
		Map<Integer, String> addColumns = new HashMap<Integer, String>();
		// All four order columns are sent together in one call, at keys 0 to 3.
		addColumns.put(0, "[so_push] INTEGER(11) NOT NULL DEFAULT 0");
		addColumns.put(1, "[so_level] INTEGER(11) NOT NULL DEFAULT 0");
		addColumns.put(2,
				"[so_memberdiscount] DECIMAL(11,2) DEFAULT 1.00 NOT NULL");
		addColumns.put(3, "[so_valid] INTEGER(11) NOT NULL DEFAULT 1");
		// 判断字段是否以存在，避免重复添加
		if (!DatabaseHelper.checkColumnExists2(db, "DT_ProductSellOrder", "so_push")) {
			// Only so_push is checked, so the four columns are added or skipped as a group. If
			// so_push exists, so_level, so_memberdiscount and so_valid are not added here even
			// when they are absent.
			UpdateDB.updateTableAddColumn("DT_ProductSellOrder", db, context, addColumns);
		}
		// Without this clear, the detail map below would hold sd_push at key 0 and still hold
		// so_level, so_memberdiscount and so_valid at keys 1 to 3. Those three would then be added
		// to DT_ProductSellOrderDetail as well.
		addColumns.clear();

		// 商品销售订单明细增加字段
		addColumns.put(0, "[sd_push] INTEGER(11) NOT NULL DEFAULT 0");
		// 判断字段是否以存在，避免重复添加
		if (!DatabaseHelper.checkColumnExists2(db, "DT_ProductSellOrderDetail", "sd_push")) {
			UpdateDB.updateTableAddColumn("DT_ProductSellOrderDetail", db, context, addColumns);
		}
		addColumns.clear();

		// 商品实际交易表增加字段
		addColumns.put(0, "[sp_deviceid] varchar(5) NOT NULL DEFAULT ('')");
		addColumns.put(1, "[sp_cardprice] DECIMAL(11,2) DEFAULT 0.00 NOT NULL");
		addColumns.put(2, "[sp_thirdmerchantid] varchar(32) NOT NULL DEFAULT ('')");
		addColumns.put(3, "[sp_apporderid] varchar(32) NOT NULL DEFAULT ('')");
		// sp_push, the last of the five entries, is also the marker column checked below.
		addColumns.put(4, "[sp_push] INTEGER(11) NOT NULL DEFAULT 0");
		// 判断字段是否以存在，避免重复添加
		if (!DatabaseHelper.checkColumnExists2(db, "DT_ProductSellOrderPay", "sp_push")) {
			// The five payment columns are added together, and only when sp_push is missing.
			UpdateDB.updateTableAddColumn("DT_ProductSellOrderPay", db, context, addColumns);
		}
		addColumns.clear();
	}

	/**
	 * version4 数据库升级到第4版,更新内容如下：
	 * 
	 * 1.商品详情表DT_ProductDetail增加字段
	 * 2.新增DT_ProductMarketing营销商品表
	 * 3.新增DT_MertailSellOrderDetail零售单
	 */
	public static void version4(Context context, SQLiteDatabase db) {

		// One map is shared by all of this step's column additions. The two new tables use plain
		// arrays instead.
		Map<Integer, String> addColumns = new HashMap<Integer, String>();

		// 商品详情表增加字段
		addColumns.put(0, "[pd_quicksell] INTEGER(11) NOT NULL DEFAULT 0");
		addColumns.put(1, "[pd_marketing] INTEGER(11) NOT NULL DEFAULT 0");
		addColumns.put(2, "[pd_innerpackage] INTEGER(11) NOT NULL DEFAULT 0");
		addColumns.put(3, "[pd_innerprodcode] varchar(32) NOT NULL DEFAULT ('')");
		addColumns.put(4, "[pd_innerprodsn] varchar(32) NOT NULL DEFAULT ('')");
		addColumns.put(5, "[pd_prodspec] INTEGER(11) NOT NULL DEFAULT 0");
		addColumns.put(6, "[pd_bindflag] INTEGER(11) NOT NULL DEFAULT 0");
		addColumns.put(7, "[pd_bindamount] DECIMAL(11,3) DEFAULT 0.000 NOT NULL");
		addColumns.put(8, "[pd_bindprodsn] varchar(512) NOT NULL DEFAULT ('')");
		addColumns.put(9, "[pd_cheapprice] DECIMAL(11,2) DEFAULT 0.00 NOT NULL");
		// The DATETIME columns get a quoted text default, so rows that already exist receive that
		// literal.
		addColumns.put(10,"[pd_cheapbegtime]  DATETIME NOT NULL DEFAULT ('0000-00-00 00:00:00')");
		addColumns.put(11,"[pd_cheapendtime]  DATETIME NOT NULL DEFAULT ('0000-00-00 00:00:00')");
		// The marker here is pd_marketing at key 1, not the first entry. All twelve columns depend
		// on that one check.
		if (!DatabaseHelper.checkColumnExists2(db, "DT_ProductDetail", "pd_marketing")) {
			UpdateDB.updateTableAddColumn("DT_ProductDetail", db, context, addColumns);
		}
		addColumns.clear();

		// 营销中心营销商品表
		String[] productMarketing = { "[pm_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT",
				"[pm_merchantid] int(11) NOT NULL DEFAULT 0",
				"[pm_storeid] int(11) NOT NULL DEFAULT 0",
				"[pm_deviceid] varchar(5) NOT NULL DEFAULT ('')",
				"[pm_marketingtype] int(11) NOT NULL DEFAULT 0",
				"[pm_marketingname] varchar(32) NOT NULL DEFAULT ('')",
				"[pm_masterprodcode] varchar(32) NOT NULL DEFAULT ('')",
				"[pm_masterprodsn] varchar(100) NOT NULL DEFAULT ('')",
				"[pm_masterprodname] varchar(255) NOT NULL DEFAULT ('')",
				"[pm_marketprodunit] int(11) NOT NULL DEFAULT 0",
				"[pm_sellprice] decimal(11,2) NOT NULL DEFAULT (0.00)",
				"[pm_slaveprodcode] varchar(32) NOT NULL DEFAULT ('')",
				"[pm_slaveprodsn] varchar(100) NOT NULL DEFAULT ('')",
				"[pm_slaveprodname] varchar(255) NOT NULL DEFAULT ('')",
				"[pm_slaveprodunit] int(11) NOT NULL DEFAULT 0",
				"[pm_slavesellprice] decimal(11,2) NOT NULL DEFAULT (0.00)",
				"[pm_amount] decimal(11,3) NOT NULL DEFAULT (0.000)",
				"[pm_begdate] datetime NOT NULL DEFAULT ('0000-00-00 00:00:00')",
				"[pm_enddate] datetime NOT NULL DEFAULT ('0000-00-00 00:00:00')",
				"[pm_valid] int(11) NOT NULL DEFAULT 0",
				"[pm_addtime] datetime NOT NULL DEFAULT ('0000-00-00 00:00:00')",
				"[pm_freshtime] datetime NOT NULL DEFAULT ('0000-00-00 00:00:00')" };
		// The table and its index are created under one guard. If DT_ProductMarketing already
		// exists, no index call is made here. The check uses the bare table name, while
		// createTable receives the bracketed form.
		if (!DatabaseHelper.isTableExists(db, "DT_ProductMarketing")) {
			UpdateDB.createTable(db, "[DT_ProductMarketing]", productMarketing);
			// The index is named [pm_merchantid] and covers four columns in order: merchant,
			// store, master product code, master product serial number. The last argument is
			// passed as null.
			UpdateDB.createIndex(db, "[pm_merchantid]", "[DT_ProductMarketing]", "[pm_merchantid], [pm_storeid], [pm_masterprodcode], [pm_masterprodsn]", null);
		}

		// 零售单表
		String[] sellorderDetail = { "[ms_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT",
				"[ms_merchantid] int(11) NOT NULL DEFAULT 0",
				"[ms_storeid] int(11) NOT NULL DEFAULT 0",
				"[ms_deviceid] varchar(5) NOT NULL DEFAULT ('')",
				"[ms_orderid] varchar(32) NOT NULL DEFAULT ('')",
				"[ms_assid] int(11) NOT NULL DEFAULT 0",
				"[ms_state] int(11) NOT NULL DEFAULT 0",
				"[ms_materialtype] int(11) NOT NULL DEFAULT 0",
				"[ms_materialname] varchar(200) NOT NULL DEFAULT ('')",
				"[ms_materialcode] varchar(32) NOT NULL DEFAULT ('')",
				"[ms_gift] int(11) NOT NULL DEFAULT 0",
				"[ms_unit] int(11) NOT NULL DEFAULT 0",
				"[ms_costprice] decimal(11,2) NOT NULL DEFAULT (0.00)",
				"[ms_sellprice] decimal(11,2) NOT NULL DEFAULT (0.00)",
				"[ms_paidprice] decimal(11,2) NOT NULL DEFAULT (0.00)",
				"[ms_discount] decimal(11,2) NOT NULL DEFAULT (1.00)",
				"[ms_sellamount] decimal(11,3) NOT NULL DEFAULT (0.000)",
				"[ms_isauthor] int(11) NOT NULL DEFAULT 0",
				"[ms_attribute] varchar(200) NOT NULL DEFAULT ('')",
				"[ms_authcode] varchar(10) NOT NULL DEFAULT ('')",
				"[ms_authdiscount] decimal(11,2) NOT NULL DEFAULT (1.00)",
				"[ms_addtime] datetime NOT NULL DEFAULT ('0000-00-00 00:00:00')",
				"[ms_freshtime] datetime NOT NULL DEFAULT ('0000-00-00 00:00:00')",
				"[ms_memo] varchar(255) NOT NULL DEFAULT ('')",
				"[ms_valid] int(11) NOT NULL DEFAULT 1",
				"[ms_push] int(11) NOT NULL DEFAULT 0" };
		// The same pattern is used as for DT_ProductMarketing: the table and its index are created
		// only together, and only when the table is missing.
		if (!DatabaseHelper.isTableExists(db, "DT_MertailSellOrderDetail")) {
			UpdateDB.createTable(db, "[DT_MertailSellOrderDetail]", sellorderDetail);
			// The index covers merchant, store and order id, in that order.
			UpdateDB.createIndex(db, "[MertailSellOrderDetail]", "[DT_MertailSellOrderDetail]", "[ms_merchantid], [ms_storeid], [ms_orderid]", null);
		}
	}


	
	/**
	 * version5 数据库升级到第5版,更新内容如下：
	 * 
	 * 商品实际交易表增加支付状态、余额、支付子类型、优惠券等字段
	 */
	public static void version5(Context context, SQLiteDatabase db) {

		// 商品实际交易表增加字段
		Map<Integer, String> addColumns = new HashMap<Integer, String>();
		addColumns.put(0, "[sp_paystate] INTEGER(11) NOT NULL DEFAULT 0");
		addColumns.put(1, "[sp_balance] DECIMAL(11,2) DEFAULT 0.00 NOT NULL");
		addColumns.put(2, "[sp_paysubtype] INTEGER(11) NOT NULL DEFAULT 0");
		addColumns.put(3, "[sp_coupon] DECIMAL(11,2) DEFAULT 0.00 NOT NULL");
		addColumns.put(4, "[sp_couponid] varchar(255) NOT NULL DEFAULT ('')");
		
		// The marker is sp_paysubtype at key 2. If it is present, the other four payment columns
		// are skipped too.
		if (!DatabaseHelper.checkColumnExists2(db, "DT_ProductSellOrderPay", "sp_paysubtype")) {
			UpdateDB.updateTableAddColumn("DT_ProductSellOrderPay", db, context, addColumns);
		}
		addColumns.clear();
	}
}
