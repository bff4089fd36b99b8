/*
 * Reads and writes material type rows in a local SQLite table and returns them as lists of
 * ContentValues. Nearly every method first checks UserAuth.validLogin(), then limits its WHERE
 * clause to the merchantid and storeid from the login Bundle and passes all values as bound
 * arguments. The exceptions are query(db), delete(db) and isTableExists, which apply no login
 * scope. Read methods feed their cursors through cursorToList and getContentValues, which copy
 * only the columns present in each projection. queryTypeNames fills the static TYPE map that
 * queryTypeStr and queryTypeStrs read, so those lookups return their fallback text until it has
 * run for the current store.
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
import java.util.LinkedHashMap;
import java.util.List;

public class MaterialType{
	
	private static final String _TABLE = "DT_MaterialType";	// TABLE 名称
	
	// 表值
	public static final int VALUES_VALID_NO = 0;		// 作废
	public static final int VALUES_VALID_YES = 1;		// 有效
	/**
	 * These are the values stored in mt_level. querySuperLevel matches the literal mt_level = 0,
	 * which equals VALUES_LEVEL_ONE, and getInsertColumn gives new rows this level by default.
	 */
	public static final int VALUES_LEVEL_ONE = 0;		// 商品大类
	public static final int VALUES_LEVEL_TWO = 1;		// 二级类别
	public static final int VALUES_LEVEL_THREE = 2;		// 三级类别
	/**
	 * Holds the store id that TYPE was last built for, 0 at start. queryTypeNames compares it with
	 * the login's storeid and rebuilds the map when they differ. For example, moving from store 3
	 * to store 7 forces a reload.
	 */
	public static int MATERIALTYPE_STOREID = 0;
	/**
	 * Caches mt_typeid to mt_name and stays null until queryTypeNames first fills it. queryTypeStr
	 * and queryTypeStrs only read this map and never query the database themselves.
	 */
	public static LinkedHashMap<Integer, String> TYPE;	// 类别集合
	public static String getTableName() {
		return _TABLE;
	}
	/**
	 * 表是否存在
	 * 
	 * @param db
	 * @return
	 */
	public static Boolean isTableExists(SQLiteDatabase db){
		// The table name comes from the constant _TABLE, so the only thing concatenated into this
		// SQL is that fixed name.
		String sql = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='"+getTableName()+"'";
		Cursor cursor = db.rawQuery(sql, null);
		// count(*) 总是返回一行，需读取计数值
		boolean exists = cursor.moveToFirst() && cursor.getInt(0) > 0;
		cursor.close();
		if(exists){
			return true;
		}
		return false;
	}
	/**
	 * 添加
	 * 
	 * @param db
	 * @param values
	 * @return
	 */
	public static Boolean insert(SQLiteDatabase db , ContentValues values){
		// Returns false without touching the database when nobody is logged in. A null or empty
		// ContentValues also returns false, so the insert call is only reached with at least one
		// column.
		if (!UserAuth.validLogin())return false;
		if(values == null || values.size()<=0){
			return false;
		}
		
		// SQLiteDatabase.insert returns the new row id, or -1 on failure. The values are not
		// scoped here, so the caller must put mt_merchantid and mt_storeid in them, or the scoped
		// queries below will never find the row.
		if(db.insert(_TABLE, null, values)!=-1){
			return true;
		}
		
		return false;
	}
	/**
	 * 查询
	 * 
	 * @param db
	 * @return
	 */
	public static List<ContentValues> queryAll(SQLiteDatabase db){
		List<ContentValues> data;
		if (!UserAuth.validLogin())
			return new ArrayList<ContentValues>();

		// Bundle.getInt returns 0 for a missing key, so a bundle without merchantid or storeid
		// queries merchant 0 or store 0 rather than failing. Each number is turned into a string
		// so it can be a bound argument.
		Bundle bd = UserAuth.getLoginInfo();
		String sql = "mt_merchantid = ? and mt_storeid = ? AND mt_valid = ?";
		// The string "1" matches VALUES_VALID_YES, so voided rows are left out of every scoped
		// read in this class.
		String[] selectionArgs = { bd.getInt("merchantid")+"",bd.getInt("storeid") + "", "1" };
		Cursor cursor = db.query(_TABLE, null, sql, selectionArgs, null, null, null);
		data = cursorToList(cursor);
		cursor.close();
		
		return data;
		
	}
	/**
	 * 模糊查询
	 * 
	 * @param db
	 * @param value
	 * @return
	 * 
	 */
	public static List<ContentValues> LikeQuery(SQLiteDatabase db,String value){
		List<ContentValues> data;
		if (!UserAuth.validLogin())
			return new ArrayList<ContentValues>();

		Bundle bd = UserAuth.getLoginInfo();
		String sql = "mt_merchantid = ? and mt_storeid = ? AND mt_valid = ? AND mt_name LIKE ?";
		// The value is wrapped in % so it matches anywhere in mt_name: "rice" matches "brown rice
		// flour". Any % or _ inside value also act as wildcards. A null value becomes the text
		// "null".
		String[] selectionArgs = { bd.getInt("merchantid")+"",bd.getInt("storeid") + "", "1", "%"+value+"%" };
		Cursor cursor = db.query(_TABLE, null, sql, selectionArgs, null, null, null);
		data = cursorToList(cursor);
		cursor.close();

		return data;
	}
	/**
	 * 精确查询
	 * 
	 * @param db
	 * @param value
	 * @return
	 * 
	 */
	public static List<ContentValues> AccurateQuery(SQLiteDatabase db,String value){
		List<ContentValues> data;
		if (!UserAuth.validLogin())return new ArrayList<ContentValues>();

		Bundle bd = UserAuth.getLoginInfo();
		String sql = "mt_merchantid = ? and mt_storeid = ? AND mt_valid = ? AND mt_name = ?";
		String[] selectionArgs = { bd.getInt("merchantid")+"",bd.getInt("storeid") + "", "1", value };
		Cursor cursor = db.query(_TABLE, null, sql, selectionArgs, null, null, null);
		data = cursorToList(cursor);
		cursor.close();

		return data;
	}
	
	/**
	 * This method has no login check and no merchant or store filter. It returns the valid rows of
	 * every merchant and store in the table.
	 */
	public static List<ContentValues> query(SQLiteDatabase db){
		String sql = "mt_valid = ?";
		String[] selectionArgs = {"1"};
		
		Cursor cursor = db.query(_TABLE, null, sql, selectionArgs, null, null, null);
		List<ContentValues> data = cursorToList(cursor);
		cursor.close();
		
		return data;
	}
	/**
	 * 查询原材料类别总数
	 * 
	 * @param db
	 * @return
	 */
	public static int queryCount(SQLiteDatabase db){
		int data = 0;
		if(!UserAuth.validLogin()){
			return data;
		}
		
		Bundle bd = UserAuth.getLoginInfo();
		String sql = "mt_merchantid = ? and mt_storeid = ? AND mt_valid = ?";
		String[] selectionArgs = { bd.getInt("merchantid")+"", bd.getInt("storeid")+"", "1" };
		
		// Aliasing count(*) as "count" lets getContentValues copy it. An aggregate always yields
		// one row, so the list holds one entry, for example count = 12, which is unboxed into
		// data.
		Cursor cursor = db.query(_TABLE, new String[]{"count(*) as count"}, sql, selectionArgs, null, null, null);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		if(list != null && list.size() > 0){
			data = list.get(0).getAsInteger("count");
		}
		return data;
	}
	/**
	 * 获取材料类别名列表
	 * 
	 * @param db
	 * @return
	 */
	public static LinkedHashMap<Integer, String> queryTypeNames(SQLiteDatabase db){
		// This method checks the login bundle directly rather than calling validLogin. A null or
		// empty bundle returns a new empty map and leaves TYPE as it was.
		Bundle bd = UserAuth.getLoginInfo();
		if(bd == null || bd.isEmpty()){
			return new LinkedHashMap<Integer, String>();
		}
		// The map is rebuilt only when the cache is missing or empty, or when the store has
		// changed. Otherwise the cached map is returned with no query, so rows inserted later for
		// the same store do not appear while TYPE is non-empty.
		if(TYPE == null || TYPE.isEmpty() || MATERIALTYPE_STOREID!=bd.getInt("storeid")){
			MATERIALTYPE_STOREID = bd.getInt("storeid");
			String sql = "mt_storeid = ? AND mt_valid = ?";
			String[] selectionArgs = {MATERIALTYPE_STOREID+"", "1"};
			// This query filters on mt_valid and the login's store, so the map holds the valid
			// types of the current store, keyed by mt_typeid.
			Cursor cursor = db.query("DT_MaterialType", new String[]{"mt_name","mt_typeid"}, sql, selectionArgs, null, null, null);
			List<ContentValues> list = cursorToList(cursor);
			LinkedHashMap<Integer, String> map = new LinkedHashMap<Integer, String>();
			String mt_name;
			Integer mt_typeid;
			// LinkedHashMap keeps the cursor's row order. If two rows share an mt_typeid, the
			// later name overwrites the earlier one but keeps the first position.
			for (ContentValues cv : list) {
				mt_name = cv.getAsString("mt_name");
				mt_typeid = cv.getAsInteger("mt_typeid");
				map.put(mt_typeid, mt_name);
			}
			cursor.close();
			// The caller receives the same object that is cached in TYPE, so any change the caller
			// makes to the returned map also changes what queryTypeStr sees.
			TYPE = map;
			return map;
		}else{
			return TYPE;
		}
	}
	/**
	 * 查询类别名
	 * 
	 * @param keyTypeid
	 * @return
	 */
	public static String queryTypeStr(int keyTypeid){
		// Returns the empty string for an unknown id, or when TYPE has not been built.
		// queryTypeStrs does the same lookup but returns "--" for display.
		if(TYPE != null && TYPE.containsKey(keyTypeid)){
			return TYPE.get(keyTypeid);
		}else{
			return "";
		}
	}
	/**
	 * 查询类别名，带'--'符号
	 * 
	 * @param keyTypeid
	 * @return
	 */
	public static String queryTypeStrs(int keyTypeid){
		if(TYPE != null && TYPE.containsKey(keyTypeid)){
			return TYPE.get(keyTypeid);
		}else{
			return "--";
		}
	}
	/**
	 * 查询一级分类
	 * 
	 * @param db
	 * @return
	 */
	public static List<ContentValues> querySuperLevel(SQLiteDatabase db){
		List<ContentValues> data = new ArrayList<ContentValues>();
		if(!UserAuth.validLogin()){
			return data;
		}
		// This is the only read method that catches SQLite exceptions. On SQLiteException or
		// SQLException it prints the stack trace and returns the list as it stood, which is empty
		// unless cursorToList had already finished.
		try {
			Bundle bd = UserAuth.getLoginInfo();
			String sql = "mt_merchantid = ? AND mt_storeid = ? AND mt_valid = ?"
					+ " AND mt_parentid = 0 AND mt_level = 0";
			String[] selectionArgs = { bd.getInt("merchantid")+"", bd.getInt("storeid")+"", "1" };
			Cursor cursor = db.query(_TABLE, null, sql, selectionArgs, null, null, null);
			data = cursorToList(cursor);
			cursor.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return data;
	}
	/**
	 * 查询一级分类件数
	 * 
	 * @param db
	 * @return
	 */
	public static int querySuperLevelCount(SQLiteDatabase db){
		int data=0;
		if(!UserAuth.validLogin()){
			return data;
		}
		
		Bundle bd = UserAuth.getLoginInfo();
		String sql = "mt_merchantid = ? AND mt_storeid = ? AND mt_valid = ?"
				+ " AND mt_parentid = 0 AND mt_level = 0";
		String[] selectionArgs = { bd.getInt("merchantid")+"", bd.getInt("storeid")+"", "1" };
		Cursor cursor = db.query(_TABLE, new String[]{"count(*) as count"}, sql, selectionArgs, null, null, null);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		if(list != null && list.size() > 0){
			data = list.get(0).getAsInteger("count");
		}
		
		return data;
	}
	/**
	 * 通过父级ID查询等级列表
	 * 
	 * @param db
	 * @param parentId 父级ID
	 * @return
	 */
	public static List<ContentValues> queryLevelByParentId(SQLiteDatabase db,int parentId){
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		
		Bundle bd = UserAuth.getLoginInfo();
		String sql = "mt_merchantid = ? AND mt_storeid = ? AND mt_valid = ? AND mt_parentid = ?";
		String[] selectionArgs = { bd.getInt("merchantid")+"", bd.getInt("storeid")+"", "1", parentId+"" };
		// The projection has only four columns, so each returned ContentValues holds just
		// mt_typeid, mt_name, mt_parentid and mt_level.
		Cursor cursor = db.query(_TABLE, new String[]{"mt_typeid","mt_name","mt_parentid","mt_level"}, sql, selectionArgs, null, null, null);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		
		return list;
	}
	/**
	 * 通过name获取指定类别对象
	 * 
	 * @param db
	 * @param name
	 * @return
	 */
	public static List<ContentValues> queryByName(SQLiteDatabase db,String name){
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		
		Bundle bd = UserAuth.getLoginInfo();
		String sql = "mt_merchantid = ? AND mt_storeid = ? AND mt_valid = ? AND mt_name = ?";
		// name+"" turns a null name into the text "null", so a null name matches only a type
		// literally named null.
		String[] selectionArgs = { bd.getInt("merchantid")+"", bd.getInt("storeid")+"", "1", name+"" };
		Cursor cursor = db.query(_TABLE, null, sql, selectionArgs, null, null, null);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	/**
	 * 通过name获取指定类别对象
	 * 
	 * @param db
	 * @param name
	 * @return
	 */
	public static List<ContentValues> queryByName(SQLiteDatabase db,String name,int parentid,int level){
		// This version also requires mt_parentid and mt_level. The same name under two different
		// parents or levels therefore gives separate results.
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		
		Bundle bd = UserAuth.getLoginInfo();
		String sql = "mt_merchantid = ? AND mt_storeid = ? AND mt_valid = ? AND mt_name = ?"
				  + " AND mt_parentid = ? AND mt_level = ?";
		String[] selectionArgs = { bd.getInt("merchantid")+"", bd.getInt("storeid")+"", "1", name+"", parentid+"",level+"" };
		Cursor cursor = db.query(_TABLE, null, sql, selectionArgs, null, null, null);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	
	public static List<ContentValues> queryByName(SQLiteDatabase db,String name,int parentId){
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		
		Bundle bd = UserAuth.getLoginInfo();
		String sql = "mt_merchantid = ? AND mt_storeid = ? AND mt_valid = ? AND mt_name = ? AND mt_parentid = ?";
		String[] selectionArgs = { bd.getInt("merchantid")+"", bd.getInt("storeid")+"", "1", name+"", parentId+"" };
		Cursor cursor = db.query(_TABLE, null, sql, selectionArgs, null, null, null);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	/**
	 * 通过ID获取指定类别对象
	 * 
	 * @param db
	 * @param id
	 * @return
	 */
	public static List<ContentValues> queryById(SQLiteDatabase db,int id){
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		Bundle bd = UserAuth.getLoginInfo();
		String sql = "mt_merchantid = ? AND mt_storeid = ? AND mt_valid = ? AND mt_typeid = ?";
		String[] selectionArgs = { bd.getInt("merchantid")+"", bd.getInt("storeid")+"", "1", id+"" };
		// The filter uses mt_typeid, not the mt_id row key. mt_typeid is the identifier that the
		// update and delete methods also match on.
		Cursor cursor = db.query(_TABLE, new String[]{"mt_id","mt_parentid","mt_level","mt_name","mt_typeid"}, sql, selectionArgs, null, null, null);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	/**
	 * 通过父级ID获取类别ID列表
	 * 
	 * @param db
	 * @param parentid
	 * @return
	 */
	public static List<ContentValues> queryIdByParentid(SQLiteDatabase db,int parentid){
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		Bundle bd = UserAuth.getLoginInfo();
		String sql = "mt_merchantid = ? AND mt_storeid = ? AND mt_valid = ? AND mt_parentid = ?";
		String[] selectionArgs = { bd.getInt("merchantid")+"", bd.getInt("storeid")+"", "1", parentid+"" };
		// Only mt_typeid is projected, so each entry holds a single key. This suits walking a
		// type's children by id.
		Cursor cursor = db.query(_TABLE, new String[]{"mt_typeid"}, sql, selectionArgs, null, null, null);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}
	/**
	 * 通过类别PID和级数获取指定对象数量
	 * 
	 * @param db
	 * @param parentid
	 * @param level
	 * @return
	 */
	public static int queryCountByParentidAndLevel(SQLiteDatabase db,int parentid,int level){
		if(!UserAuth.validLogin()){
			// Returns -1 when nobody is logged in, unlike queryCount, which returns 0. Callers can
			// tell a missing login apart from zero matching rows.
			return -1;
		}
		Bundle bd = UserAuth.getLoginInfo();
		String sql = "mt_merchantid = ? and mt_storeid = ? AND mt_valid = ? AND mt_parentid = ? AND mt_level = ?";
		String[] selectionArgs = { bd.getInt("merchantid")+"", bd.getInt("storeid")+"", "1", parentid+"", level+"" };
		Cursor cursor = db.query(_TABLE, new String[]{"count(*) as count"}, sql, selectionArgs, null, null, null);
		int count = 0;
		// count(*) always gives one row. moveToNext moves from before the first row onto it, and
		// the column check guards the read so count stays 0 if the alias is absent.
		if(cursor.getCount()>0){
			cursor.moveToNext();
			if(cursor.getColumnIndex("count")!=-1){
				count = cursor.getInt(cursor.getColumnIndex("count"));
			}
		}
		cursor.close();
		return count;
	}
	/**
	 * 通过父级ID,类别名,层级获取对象数量
	 * 
	 * @param db
	 * @param parentid
	 * @param name
	 * @param level
	 * @return
	 */
	public static int queryCountByParentidAndNameAndLevel(SQLiteDatabase db,int parentid,String name,int level){
		if(!UserAuth.validLogin()){
			return -1;
		}
		
		Bundle bd = UserAuth.getLoginInfo();
		String sql = "mt_merchantid = ? and mt_storeid = ? AND mt_valid = ? AND mt_parentid = ? AND mt_name = ? AND mt_level = ?";
		// Numbers and the name all travel as strings. SQLite compares them with the stored column
		// values, so parentid 5 is bound as "5".
		String[] selectionArgs = { bd.getInt("merchantid")+"", bd.getInt("storeid")+"", "1", parentid+"", name+"", level+"" };
		Cursor cursor = db.query(_TABLE, new String[]{"count(*) as count"}, sql, selectionArgs, null, null, null);
		int count = 0;
		if(cursor.getCount()>0){
			cursor.moveToNext();
			if(cursor.getColumnIndex("count")!=-1){
				count = cursor.getInt(cursor.getColumnIndex("count"));
			}
		}
		cursor.close();
		return count;
	}
	/**
	 * 通过类别TypeID,类别名和级数获取指定对象数量
	 * 
	 * @param db
	 * @param typeid
	 * @param name
	 * @param level
	 * @return
	 */
	public static int queryCountByTypeidAndNameAndLevel(SQLiteDatabase db,int typeid,String name,int level){
		if(!UserAuth.validLogin()){
			return -1;
		}
		Bundle bd = UserAuth.getLoginInfo();
		String sql = "mt_merchantid = ? and mt_storeid = ? AND mt_valid = ? AND mt_typeid = ? AND mt_name = ? AND mt_level = ?";
		// This matches on typeid together with name and level. It lets a caller check whether a
		// given id still carries that name at that level before updating it.
		String[] selectionArgs = { bd.getInt("merchantid")+"", bd.getInt("storeid")+"", "1", typeid+"", name+"", level+"" };
		Cursor cursor = db.query(_TABLE, new String[]{"count(*) as count"}, sql, selectionArgs, null, null, null);
		int count = 0;
		if(cursor.getCount()>0){
			cursor.moveToNext();
			if(cursor.getColumnIndex("count")!=-1){
				count = cursor.getInt(cursor.getColumnIndex("count"));
			}
		}
		cursor.close();
		return count;
	}
	/**
	 * 更新用
	 * 
	 * @param db
	 * @param values
	 * @param typeid 类型
	 * @return
	 */
	public static Boolean updateByTypeid(SQLiteDatabase db,ContentValues values,int typeid){
		if (!UserAuth.validLogin())return false;
		
		Bundle bd = UserAuth.getLoginInfo();
		// There is no mt_valid condition, so voided rows can be updated too, for example setting
		// mt_valid back to 1. The method returns true when at least one row changed.
		String sql = "mt_merchantid = ? AND mt_storeid = ? AND mt_typeid = ?";
		String[] selectionArgs = { bd.getInt("merchantid")+"", bd.getInt("storeid")+"", typeid+"" };
		
		int result = db.update(_TABLE, values, sql, selectionArgs);
		
		if(result>0){
			return true;
		}
		
		return false;
	}
	/**
	 * 更新用
	 * 
	 * @param db
	 * @param values
	 * @param parentid 父级ID
	 * @param name 类别名
	 * @param level 层级
	 * @return
	 */
	public static Boolean updateByParentidAndNameAndLevel(SQLiteDatabase db,ContentValues values,int parentid,String name,int level){
		if (!UserAuth.validLogin())return false;
		
		Bundle bd = UserAuth.getLoginInfo();
		// Rows are found by parent, name and level instead of an id. Every row with that
		// combination is changed, whether it is valid or not.
		String sql = "mt_merchantid = ? and mt_storeid = ? AND mt_parentid = ? AND mt_name = ? AND mt_level = ?";
		String[] selectionArgs = { bd.getInt("merchantid")+"", bd.getInt("storeid")+"", parentid+"",name+"",level+"" };
		int result = db.update(_TABLE, values, sql, selectionArgs);
		
		if(result>0){
			return true;
		}
		
		return false;
	}
	/**
	 * 更新用
	 * 
	 * @param db
	 * @param values
	 * @param typeid 分类ID
	 * @param name 类别名
	 * @param level 层级
	 * @return
	 */
	public static Boolean updateByTypeidAndNameAndLevel(SQLiteDatabase db,ContentValues values,int typeid,String name,int level){
		if (!UserAuth.validLogin())return false;
		
		Bundle bd = UserAuth.getLoginInfo();
		String sql = "mt_merchantid = ? and mt_storeid = ? AND mt_typeid = ? AND mt_name = ? AND mt_level = ?";
		String[] selectionArgs = { bd.getInt("merchantid")+"", bd.getInt("storeid")+"", typeid+"",name+"",level+"" };
		int result = db.update(_TABLE, values, sql, selectionArgs);
		
		if(result>0){
			return true;
		}
		
		return false;
	}
	/**
	 * 删除指定对象，通过ID
	 * 
	 * @param db
	 * @param id
	 * @return
	 */
	public static Boolean delete(SQLiteDatabase db,int id){
		if (!UserAuth.validLogin())return false;
		
		Bundle bd = UserAuth.getLoginInfo();
		// This removes the rows outright instead of setting mt_valid to VALUES_VALID_NO, and it
		// ignores mt_valid. Any row of this merchant and store with that mt_typeid is deleted.
		String sql = "mt_merchantid = ? AND mt_storeid = ? AND mt_typeid = ?";
		String[] selectionArgs = { bd.getInt("merchantid")+"", bd.getInt("storeid")+"", id+"" };
		int result = db.delete(_TABLE, sql, selectionArgs);
		
		if(result>0){
			return true;
		}
		
		return false;
	}
	/**
	 * 删除指定对象，通过类别ID,类别名,层级
	 * 
	 * @param db
	 * @param typeid
	 * @param name
	 * @param level
	 * @return
	 */
	public static Boolean deleteByTypeidAndNameAndLevel(SQLiteDatabase db,int typeid,String name,int level){
		if (!UserAuth.validLogin())return false;
		Bundle bd = UserAuth.getLoginInfo();
		String sql = "mt_merchantid = ? AND mt_storeid = ? AND mt_typeid = ? AND mt_name = ? AND mt_level = ?";
		String[] selectionArgs = { bd.getInt("merchantid")+"", bd.getInt("storeid")+"", typeid+"",name+"",level+"" };
		int result = db.delete(_TABLE, sql, selectionArgs);
		
		if(result>0){
			return true;
		}
		
		return false;
	}
	/**
	 * 删除指定对象，通过ID列表
	 * 
	 * @param db
	 * @param ids 逗号分隔的类别ID
	 * @return
	 */
	public static Boolean delete(SQLiteDatabase db,String ids){
		if (!UserAuth.validLogin())return false;
		Bundle bd = UserAuth.getLoginInfo();
		// 每个ID作为绑定参数传入
		String[] idList = ids == null ? new String[0] : ids.split(",");
		StringBuilder placeholders = new StringBuilder();
		String[] selectionArgs = new String[2 + idList.length];
		selectionArgs[0] = bd.getInt("merchantid")+"";
		selectionArgs[1] = bd.getInt("storeid")+"";
		for(int i = 0; i < idList.length; i++){
			if(i > 0){
				placeholders.append(",");
			}
			placeholders.append("?");
			selectionArgs[2 + i] = idList[i].trim();
		}
		// The number of placeholders always equals idList.length, which keeps the SQL and
		// selectionArgs in step.
		String sql = "mt_merchantid = ? AND mt_storeid = ? AND mt_typeid in (" + placeholders + ")";
		int result = db.delete(_TABLE, sql, selectionArgs);
		
		if(result>0){
			return true;
		}
		
		return false;
	}
	/**
	 * 删除所有表数据
	 * 
	 * @param db
	 * @return
	 */
	public static Boolean delete(SQLiteDatabase db){
		if (!UserAuth.validLogin())return false;
		// A null whereClause removes every row of every merchant and store. The method returns
		// false when the table was already empty, even though the call succeeded.
		int result = db.delete(_TABLE, null, null);
		if(result>0){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Builds a template row with every column set to a default. The zero merchant and store ids
	 * must be overwritten before insert, or the scoped queries will not find the row.
	 */
	public static ContentValues getInsertColumn(){
		ContentValues cv = new ContentValues();
		
		cv.put("mt_merchantid", 0);
		cv.put("mt_storeid", 0);
		cv.put("mt_deviceid", "");
		cv.put("mt_operuser", "");
		
		cv.put("mt_parentid", 0);
		cv.put("mt_level", VALUES_LEVEL_ONE);
		
		cv.put("mt_name", "");
		cv.put("mt_typeid", 0);
		
		// Both times are stored as text in the form yyyy-MM-dd HH:mm:ss, and the zero value marks
		// a row whose time has not been set.
		cv.put("mt_addtime", "0000-00-00 00:00:00");
		cv.put("mt_freshtime", "0000-00-00 00:00:00");
		cv.put("mt_valid", VALUES_VALID_YES);
		
		return cv;
	}
	
	/**
	 * moveToNext reads from the cursor's current position. A fresh cursor starts before the first
	 * row, so every row is read. The cursor is left open, and each caller closes it afterwards.
	 */
	public static List<ContentValues> cursorToList(Cursor cursor){
		List<ContentValues> data = new ArrayList<ContentValues>();
		
		if(cursor != null){
			while(cursor.moveToNext()){
				data.add(getContentValues(cursor));
			}
		}
		
		return data;
	}
	
	/**
	 * Only the columns present in the query's projection are copied. A key left out of the
	 * projection is absent from the map, so getAsInteger returns null for it. Integer columns use
	 * getInt and text columns use getString.
	 */
	public static ContentValues getContentValues(Cursor cursor){
		ContentValues data = new ContentValues();
		
		if(cursor.getColumnIndex("mt_id") != -1){
			data.put("mt_id", cursor.getInt(cursor.getColumnIndex("mt_id")));
		}
		if(cursor.getColumnIndex("mt_merchantid") != -1){
			data.put("mt_merchantid",cursor.getInt(cursor.getColumnIndex("mt_merchantid")));
		}
		if(cursor.getColumnIndex("mt_storeid") != -1){
			data.put("mt_storeid",cursor.getInt(cursor.getColumnIndex("mt_storeid")));
		}
		if(cursor.getColumnIndex("mt_deviceid") != -1){
			data.put("mt_deviceid", cursor.getString(cursor.getColumnIndex("mt_deviceid")));
		}
		if(cursor.getColumnIndex("mt_operuser") != -1){
			data.put("mt_operuser", cursor.getString(cursor.getColumnIndex("mt_operuser")));
		}
		if(cursor.getColumnIndex("mt_parentid") != -1){
			data.put("mt_parentid", cursor.getInt(cursor.getColumnIndex("mt_parentid")));
		}
		if(cursor.getColumnIndex("mt_level") != -1){
			data.put("mt_level", cursor.getInt(cursor.getColumnIndex("mt_level")));
		}
		if(cursor.getColumnIndex("mt_name") != -1){
			data.put("mt_name", cursor.getString(cursor.getColumnIndex("mt_name")));
		}
		if(cursor.getColumnIndex("mt_typeid") != -1){
			data.put("mt_typeid",cursor.getInt(cursor.getColumnIndex("mt_typeid")));
		}
		if(cursor.getColumnIndex("mt_addtime") != -1){
			data.put("mt_addtime", cursor.getString(cursor.getColumnIndex("mt_addtime")));
		}
		if(cursor.getColumnIndex("mt_freshtime") != -1){
			data.put("mt_freshtime", cursor.getString(cursor.getColumnIndex("mt_freshtime")));
		}
		if(cursor.getColumnIndex("mt_valid") != -1){
			data.put("mt_valid", cursor.getInt(cursor.getColumnIndex("mt_valid")));
		}
		
		// "count" is the alias that the counting queries give to count(*). Copying it here is how
		// queryCount and querySuperLevelCount read their totals.
		if(cursor.getColumnIndex("count") != -1){
			data.put("count", cursor.getInt(cursor.getColumnIndex("count")));
		}
		return data;
	}
}
