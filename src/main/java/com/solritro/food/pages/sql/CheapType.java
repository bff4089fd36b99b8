/*
 * Wraps the ST_CheapType SQLite table, whose rows are selected by ct_type and carry text in
 * ct_value. The row with ct_type 1 holds the unit list as a JSON array of [number, name] pairs.
 * queryUnit parses that array into the static UNITS map and returns the cached map on later calls.
 * queryUnitStr and queryUnitStrs read only that map, so they find nothing until queryUnit has
 * filled it. queryUnitList and LikeQuery parse the JSON again on each call. Insert, update and
 * delete require a login, and nothing here filters by merchant or store.
 */
package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solritro.food.inc.UserAuth;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CheapType {
	private final static String _TABLE = "ST_CheapType";						// 表
	
	/**
	 * LinkedHashMap keeps the units in their JSON order. The map stays null until queryUnit parses
	 * a non-empty ct_value, and nothing in this class clears it.
	 */
	public static LinkedHashMap<Integer, String> UNITS = null;				// 储存商品单位的临时变量,存放格式 key:编号, value:名字
	
	// 返回表名
		public static String getTableName() {
			return _TABLE;
		}
		
	// 新增
		public static Boolean insert(SQLiteDatabase db, ContentValues v){
			if(!UserAuth.validLogin()) return false;
			if(v == null || v.size() <= 0) return false;
			return db.insert(_TABLE, null, v) != -1;
		}
		
	// 查询全部
		public static List<ContentValues> queryAll(SQLiteDatabase db){
			Cursor cursor = db.query(_TABLE, null, null, null, null, null, null);
			List<ContentValues> list = cursorToList(cursor);
			cursor.close();
			return list;
		}
		
	// 基础查询
		public static Cursor query(SQLiteDatabase db, String[] columns, String selection, String[] selectionArgs,
				String groupBy, String having, String orderBy) {
			return db.query(_TABLE, columns, selection, selectionArgs, groupBy, having, orderBy);
		}
	
	// 查询单位
		public static LinkedHashMap<Integer, String> queryUnit(SQLiteDatabase db){
			// An empty cached map is not trusted, so the database is read again.
			if(UNITS != null && !UNITS.isEmpty()) return UNITS;	// 如果有单位数据,直接返回
			// 如果没有从数据库获取
			String value = "", where = "ct_type = ?";
			// Type 1 marks the unit row; only the first matching row is read.
			String[] whereArgs = new String[] {"1"};
			Cursor cursor = db.query(_TABLE, null, where, whereArgs, null, null, null);
			if(cursor.moveToFirst()){
				if(cursor.getColumnIndex("ct_value") != -1) value = cursor.getString(cursor.getColumnIndex("ct_value"));
				cursor.close();
			}
			
			LinkedHashMap<Integer, String> units = new LinkedHashMap<Integer, String>();
			// With no stored value, UNITS is left as it was and a new empty map is returned.
			if(!value.isEmpty() && value.length() > 0){
				try {
					JSONArray arr = new JSONArray(value); // [[1, '瓶'], [2, '箱']]
					for(int i = 0;i < arr.length();i++){
						JSONArray val = arr.getJSONArray(i);
						// Both elements are converted to text first, so a numeric or quoted key
						// both parse. A key that is not an integer literal throws
						// NumberFormatException, which this catch does not handle.
						units.put(Integer.parseInt(""+val.get(0)), ""+val.get(1));
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
				UNITS = units; // 附给变量
			}
			return units;
		}
		
	// 根据编号返回单位名, 不存在时返回空串
		public static String queryUnitStr(int keyUnit){
			// Reads only the cache filled by queryUnit and never touches the database.
			if(UNITS != null && UNITS.containsKey(keyUnit)) return UNITS.get(keyUnit);
			return "";
		}
		
	// 根据编号返回单位名, 不存在时返回 --
		public static String queryUnitStrs(int keyUnit){
			// Same lookup as queryUnitStr, but it returns "--" for display when the unit is
			// missing.
			if(UNITS != null && UNITS.containsKey(keyUnit)) return UNITS.get(keyUnit);
			return "--";
		}
		
	// 查询单位
		public static List<ContentValues> queryUnitList(SQLiteDatabase db){
			// Has no cache: it reads and parses the unit row on each call.
			String value = "", where = "ct_type = ?";
			String[] whereArgs = new String[] {"1"};
			Cursor cursor = db.query(_TABLE, null, where, whereArgs, null, null, null);
			if(cursor.moveToFirst()){
				if(cursor.getColumnIndex("ct_value") != -1) value = cursor.getString(cursor.getColumnIndex("ct_value"));
				cursor.close();
			}
			
			List<ContentValues> lists = new ArrayList<ContentValues>();
			if(!value.isEmpty() && value.length() > 0){
				try {
					JSONArray arr = new JSONArray(value); // [[1, '瓶'], [2, '箱']]
					for(int i = 0;i < arr.length();i++){
						JSONArray val = arr.getJSONArray(i);
						ContentValues v = new ContentValues();
						v.put("key", Integer.parseInt(""+val.get(0)));
						v.put("name", ""+val.get(1));
						lists.add(v);
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return lists;
		}
		
	// 按名称模糊查询单位
		public static List<ContentValues> LikeQuery(SQLiteDatabase db, String like){
			String value = "", where = "ct_type = ?";
			String[] whereArgs = new String[] {"1"};
			Cursor cursor = db.query(_TABLE, null, where, whereArgs, null, null, null);
			if(cursor.moveToFirst()){
				if(cursor.getColumnIndex("ct_value") != -1) value = cursor.getString(cursor.getColumnIndex("ct_value"));
				cursor.close();
			}
			
			List<ContentValues> lists = new ArrayList<ContentValues>();
			if(!value.isEmpty() && value.length() > 0){
				try {
					JSONArray arr = new JSONArray(value); // [[1, '瓶'], [2, '箱']]
					for(int i = 0;i < arr.length();i++){
						JSONArray val = arr.getJSONArray(i);
						ContentValues v = new ContentValues();
						v.put("key", Integer.parseInt(""+val.get(0)));
						v.put("name", ""+val.get(1));
						// A case-sensitive substring test on the name. An empty like matches every
						// unit, because indexOf("") is 0.
						if(val.get(1).toString().indexOf(like) >= 0){
							lists.add(v);
						}
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return lists;
		}
		
	// 根据类型查询总数
		public static int queryCountByType(SQLiteDatabase db, int type) {
			// Returns -1 when there is no valid login, which is different from a count of 0. The
			// cursor is closed before returning.
			if(!UserAuth.validLogin()) return -1;
			String where = "ct_type = ?";
			String[] whereArgs = new String[] {type+""};
			// The aggregate is aliased "count" so that it can be read by column name below.
			Cursor cursor = db.query(_TABLE, new String[] { "count(*) as count" }, where, whereArgs, null, null, null);
			int count = 0;
			if(cursor.getCount() > 0){
				cursor.moveToNext();
				if(cursor.getColumnIndex("count") != -1){
					count = cursor.getInt(cursor.getColumnIndex("count"));
				}
			}
			cursor.close();
			return count;
		}
		
	// 更新根据类型
		public static Boolean updateByType(SQLiteDatabase db, int type, ContentValues v){
			if(!UserAuth.validLogin()) return false;
			String where = "ct_type = ?";
			String[] whereArgs = new String[] {type+""};
			// Updates every row of that type. When none exists nothing is inserted and false is
			// returned.
			int count = db.update(_TABLE, v, where, whereArgs);
			return count <= 0 ? false : true;
		}
		
	// 删除
		public static Boolean delete(SQLiteDatabase db) {
			if(!UserAuth.validLogin()) return false;
			// Clears the whole table, unit list included, but leaves the cached UNITS untouched.
			int count = db.delete(_TABLE, null, null);
			return count > 0 ? true : false;
		}
		
	// 游标转为写字板数组
		public static List<ContentValues> cursorToList(Cursor cursor){
			List<ContentValues> data = new ArrayList<ContentValues>();
			if(cursor != null){
				while(cursor.moveToNext()){
					data.add(getContentValues(cursor));
				}
			}
			return data;
		}
		
		public static ContentValues getContentValues(Cursor cursor){
			ContentValues v = new ContentValues();
			// Only ct_type, ct_name and ct_value are mapped; any other column in the cursor is
			// ignored.
			if(cursor.getColumnIndex("ct_type") != -1) v.put("ct_type", cursor.getInt(cursor.getColumnIndex("ct_type")));
			if(cursor.getColumnIndex("ct_name") != -1) v.put("ct_name", cursor.getString(cursor.getColumnIndex("ct_name")));
			if(cursor.getColumnIndex("ct_value") != -1) v.put("ct_value", cursor.getString(cursor.getColumnIndex("ct_value")));
			return v;
		}
}
