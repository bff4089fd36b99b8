/*
 * Builds static tables of feature modules and their permission checkboxes. initMoudleAndItem calls
 * resetMoudleAndItem, then fills mModule with one map per module (keys id, name, clickable). It
 * also fills mModuleItem with a list of item maps (keys name, value, checked, clickable) under
 * each module key. getModules and getModuleItems return these same shared objects, and both return
 * null until a reset or init has run.
 */
package com.solritro.food.inc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ====================================================
 * 模块类 
 * ====================================================
 * 权限定义
 * ====================================================
 */
public class Commission {

	/** 模块定义--begin **/
	public static int MODULE_ID_PRODUCT =1;//商品
	/**
	 * Module IDs are public and not final, so any code can change them; initMoudleAndItem uses
	 * whatever values they hold when it runs, both for id entries and for item keys.
	 */
	public static int MODULE_ID_PURCHASE = 2;//进货
	public static int MODULE_ID_SALES = 3;//销售
	public static int MODULE_ID_RESERVE = 4;//库存
	public static int MODULE_ID_BARCODE = 5;//码单
	public static int MODULE_ID_REPORT = 6;//报表
	public static int MODULE_ID_CHAIN = 7;//连锁
	public static int MODULE_ID_SETTING = 9;//设置
	/** 模块定义--end **/
	
	/** 商品权限--begin **/
	public static final int PRODUCT_CATEGORY = 1;
	public static final int PRODUCT_NEW = 2;
	/** 商品权限--end **/
	
	/** 进货权限--begin **/
	public static final int PURCHASE_NEW = 1;
	public static final int PURCHASE_SUPPLIER = 2;
	/** 进货权限--end **/
	
	/** 库存权限--begin **/
	public static final int RESERVE_RESERVE = 1;
	public static final int RESERVE_INVENTORY = 2;
	public static final int RESERVE_ADJUSTMENT = 4;
	public static final int RESERVE_SUPER_QUERY = 8;
	
	/** 库存权限--end **/
	
	/** 码单打印--begin **/
	public static final int BARCODE_DEFINED = 1;
	public static final int BARCODE_NEW = 2;
	public static final int BARCODE_PRINT = 4;
	public static final int BARCODE_GET = 5;
	/** 码单打印--end **/
	
	/** 销售权限--begin **/
	public static final int SALES_SALE = 1;
	/**
	 * Stock, sales and chain permission values are distinct powers of two, so OR-ing several keeps
	 * each one testable, e.g. SALES_SALE | SALES_MEMBER = 9.
	 */
	public static final int SALES_PRESALE = 2;
	public static final int SALES_WHOLE_SALE = 4;
	public static final int SALES_MEMBER = 8;
	public static final int SALES_RETURN_EXCHANGES = 16;
	/** 销售权限--end **/
	
	/** 账号设置--begin **/
	public static final int SETTING_BASIC_INFO = 1;
	public static final int SETTING_SYSTEM_SETTING = 2;
	public static final int SETTING_ABOUT_US = 4;
	/** 账号设置--end **/
	
	/** 连锁店铺--begin **/
	public static final int CHAIN_STORES = 1;
	public static final int CHAIN_NEW_STORE = 2;
	public static final int CHAIN_STAFF = 4;
	public static final int CHAIN_PICKING = 8;
	public static final int CHAIN_TRANSFER = 16;
	/** 连锁店铺--end **/
	
	//模块列表
	private static List<Map<String,Object>> mModule ; 
	//模块－选项列表
	private static Map<String,List<Map<String,Object>>> mModuleItem; 
	
	/**
	 * 返回模块列表
	 * 
	 * @return
	 */
	public static List<Map<String,Object>> getModules(){
		return mModule;
	}
	/**
	 * 返回模块权限列表
	 * 
	 * @return
	 */
	public static Map<String,List<Map<String,Object>>> getModuleItems(){
		return mModuleItem;
	}
	
	/**
	 * 重置模块及项目
	 * 
	 */
	public static void resetMoudleAndItem(){
		// Clearing instead of allocating keeps the objects the getters already handed out, so a
		// caller holding getModules() sees that list emptied and then refilled by the next init.
		if(mModule == null){
			mModule = new ArrayList<Map<String,Object>>();
		}else{
			mModule.clear();
		}
		
		if(mModuleItem == null){
			mModuleItem = new HashMap<String,List<Map<String,Object>>>();
		}else{
			mModuleItem.clear();
		}
		
	}
	
	/**
	 * 初始化平台权限
	 * 
	 */
	public static void initMoudleAndItem(){
		
		// After init, mModule holds five entries in this order: product, sales, report, chain,
		// setting. mModuleItem has keys "1", "2", "3", "7" and "9". Purchase has items but no
		// module entry, and report has a module entry but no items.
		resetMoudleAndItem();
		Map<String,Object> map1;
		// list1 holds the item list of the module being built; a new list must be made before each
		// module so its items do not land under the previous key.
		List<Map<String,Object>> list1 = new ArrayList<Map<String,Object>>();
		Map<String,Object> mapItem1 = new HashMap<String,Object>();
		
		map1 = new HashMap<String,Object>();
		map1.put("id", MODULE_ID_PRODUCT);
		map1.put("name", "商品模块");
		map1.put("clickable", true);
		mModule.add(map1);
		
		mapItem1=new HashMap<String,Object>();
		mapItem1.put("name", "商品录入");
		mapItem1.put("value", PRODUCT_NEW);
		mapItem1.put("checked", false);
		mapItem1.put("clickable", true);
		list1.add(mapItem1);
		
		// Keys are strings built from the ID, so lookups need "1", not the Integer 1.
		mModuleItem.put(""+MODULE_ID_PRODUCT, list1);
		
		map1 = null;
		list1 = new ArrayList<Map<String,Object>>();
		mapItem1 = null;
		
		mapItem1 = new HashMap<String,Object>();
		mapItem1.put("name", "进货单录入");
		mapItem1.put("value", PURCHASE_NEW);
		mapItem1.put("checked", false);
		mapItem1.put("clickable", true);
		list1.add(mapItem1);
		
		mapItem1 = new HashMap<String,Object>();
		mapItem1.put("name", "供应商管理");
		mapItem1.put("value", PURCHASE_SUPPLIER);
		mapItem1.put("checked", false);
		mapItem1.put("clickable", true);
		list1.add(mapItem1);
		
		mModuleItem.put(""+MODULE_ID_PURCHASE, list1);
		
		list1 = new ArrayList<Map<String,Object>>();
		map1 = new HashMap<String,Object>();
		map1.put("id", MODULE_ID_SALES);
		map1.put("name", "销售模块");
		map1.put("clickable", true);
		mModule.add(map1);
		
		mapItem1 = new HashMap<String,Object>();
		mapItem1.put("name", "收银台");
		mapItem1.put("value", SALES_SALE);
		mapItem1.put("checked", false);
		mapItem1.put("clickable", true);
		list1.add(mapItem1);
		mapItem1 = new HashMap<String,Object>();
		mapItem1.put("name", "退换货");
		mapItem1.put("value", SALES_RETURN_EXCHANGES);
		mapItem1.put("checked", false);
		mapItem1.put("clickable", true);
		list1.add(mapItem1);
		mModuleItem.put(""+MODULE_ID_SALES, list1);
		
		// This list gets the chain items below, because the report module adds no items before the
		// chain module starts.
		list1 = new ArrayList<Map<String,Object>>();
		map1 = new HashMap<String,Object>();
		map1.put("id", MODULE_ID_REPORT);
		map1.put("name", "报表模块");
		map1.put("clickable", true);
		mModule.add(map1);
		
		//连锁店铺
		map1 = new HashMap<String,Object>();
		map1.put("id", MODULE_ID_CHAIN);
		map1.put("name", "连锁店铺模块");
		map1.put("clickable", true);
		mModule.add(map1);
		
		mapItem1 = new HashMap<String,Object>();
		mapItem1.put("name", "店铺总览");
		mapItem1.put("value", CHAIN_STORES);
		mapItem1.put("checked", false);
		mapItem1.put("clickable",true);
		list1.add(mapItem1);
		
		mapItem1 = new HashMap<String,Object>();
		mapItem1.put("name", "新增店铺");
		mapItem1.put("value", CHAIN_NEW_STORE);
		mapItem1.put("checked", false);
		mapItem1.put("clickable", true);
		list1.add(mapItem1);
		
		mapItem1 = new HashMap<String,Object>();
		mapItem1.put("name", "员工管理");
		mapItem1.put("value", CHAIN_STAFF);
		mapItem1.put("checked", false);
		mapItem1.put("clickable",true);
		list1.add(mapItem1);
		
		mModuleItem.put(""+MODULE_ID_CHAIN, list1);
		
		list1 = new ArrayList<Map<String,Object>>();
		map1 = new HashMap<String,Object>();
		map1.put("id", MODULE_ID_SETTING);
		map1.put("name", "设置模块");
		map1.put("clickable", false);
		mModule.add(map1);
		
		mapItem1 = new HashMap<String,Object>();
		mapItem1.put("name", "基本资料");
		mapItem1.put("value", SETTING_BASIC_INFO);
		mapItem1.put("checked", false);
		mapItem1.put("clickable", true);
		list1.add(mapItem1);
		
		mapItem1 = new HashMap<String,Object>();
		mapItem1.put("name", "系统设置");
		mapItem1.put("value", SETTING_SYSTEM_SETTING);
		mapItem1.put("checked", false);
		mapItem1.put("clickable", true);
		list1.add(mapItem1);
		
		mapItem1 = new HashMap<String,Object>();
		mapItem1.put("name", "关于我们");
		mapItem1.put("value", SETTING_ABOUT_US);
		// About-us is the only item that starts checked and the only item that is not clickable.
		mapItem1.put("checked", true);
		mapItem1.put("clickable", false);
		list1.add(mapItem1);
		mModuleItem.put(""+MODULE_ID_SETTING, list1);
		
		list1 = new ArrayList<Map<String,Object>>();
		
	}
}
