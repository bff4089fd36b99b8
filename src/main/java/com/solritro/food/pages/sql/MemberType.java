/*
 * Manages member-level rows in the DT_MemberType SQLite table and keeps a static in-memory cache
 * of level names. Most methods check UserAuth.validLogin() and scope their where clause by the
 * merchant and store ids from the login Bundle, while QueryAll, QueryType and queryMemberNames do
 * not filter by store. Query results flow through cursorToList and getContentValues into
 * ContentValues rows. queryMemberNames fills CATEGORY and queryMemberCategory only reads it, so
 * names resolve only after queryMemberNames has run for the current store.
 */
package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;

import com.solritro.food.inc.UserAuth;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class MemberType {
	private static final String _TABLE = "DT_MemberType";
	/**
	 * Level-to-name cache filled by queryMemberNames; it stays null until the first load.
	 */
	public static LinkedHashMap<Integer, String> CATEGORY;
	/**
	 * Store id the CATEGORY cache was built for; a different store id in the login info forces a
	 * reload.
	 */
	public static int MEMBERTYPE_STOREID = 0;
	public static final int VALUES_VALID_NO = 0;
	public static final int VALUES_VALID_YES = 1;
	public static String getTableName(){
		return _TABLE;
	}
	
	/**
	 * 增加一种会员类型
	 * @param db
	 * @param content
	 * @return
	 */
	public static boolean insert(SQLiteDatabase db, ContentValues content){
		// 判断是否登录
		if(!UserAuth.validLogin()) return false;
		if(content==null||content.size()<=0) return false;
		// insert returns -1 on failure, which maps to false.
		return db.insert(_TABLE, null, content) == -1 ? false : true;
	}
	/**
	 * 查询全部会员类型
	 * @param db
	 * @return
	 */
	public static List<ContentValues> QueryAll(SQLiteDatabase db){
		List<ContentValues> allMT = new ArrayList<ContentValues>();
		if(!UserAuth.validLogin()) return allMT;
		// Returns rows of every store, newest mt_addtime first.
		Cursor cursor =  db.query(_TABLE, null, null, null, null, null, "mt_addtime DESC");
		allMT =  cursorToList(cursor);
		cursor.close();
		return allMT;
	}
	
	/**
	 * 根据会员等级获取会员类型名称
	 * @param level
	 * @return
	 */
	public static String queryMemberCategory(int level){
		// Returns "--" when the cache was never filled or lacks the level, for example level 5
		// when only levels 1 to 3 are cached.
		if(CATEGORY==null||(!CATEGORY.containsKey(level))) return "--";
		return CATEGORY.get(level);
	}
	
	/**
	 * Serves level names from CATEGORY unless the cache is missing, empty or built for another
	 * store id, in which case it reloads from valid rows and stores the result. Without login info
	 * it returns a new empty map and leaves the cache untouched. The reload filters only by
	 * mt_valid, so valid rows of other stores in the table are included, and a later row with a
	 * duplicate level overwrites the earlier name.
	 */
	public static LinkedHashMap<Integer, String> queryMemberNames(SQLiteDatabase db){
		LinkedHashMap<Integer, String> map;
		Bundle bd = UserAuth.getLoginInfo();
		if(bd==null||bd.isEmpty()){
			map = new LinkedHashMap<Integer, String>();
		}else{
			if(CATEGORY==null||CATEGORY.isEmpty() || MEMBERTYPE_STOREID != bd.getInt("storeid")){
				// Recorded before the query, so the next call for the same store is served from
				// the cache.
				MEMBERTYPE_STOREID = bd.getInt("storeid");
				Log.e("MEMBERTYPE_STOREID",MEMBERTYPE_STOREID+"");
				String selection = "mt_valid = ?";
				String [] selectionArgs = {"1"};
				Cursor cursor =  db.query(_TABLE, new String[]{"mt_name","mt_level"}, selection, selectionArgs, null, null, null);
				List<ContentValues> data =  cursorToList(cursor);
				map = new LinkedHashMap<Integer, String>();
				for(ContentValues row : data){
					String mt_name = row.getAsString("mt_name");
					Integer mt_level = row.getAsInteger("mt_level");
					map.put(mt_level, mt_name);
				}
				cursor.close();
				CATEGORY = map;
				Log.e("会员 类型 +++", CATEGORY.toString());
				return map;
			}
			// The shared cache object itself is returned, so any change the caller makes also
			// alters CATEGORY.
			map = CATEGORY;
		}
		
		return map;
	}
	
	/**
	 * 获取各会员等级的打折设置
	 * 返回以会员等级为键的映射，值为 [等级, 折扣, 名称]
	 * @return
	 */
	static public LinkedHashMap<Integer, String[]> getMemberDiscount(SQLiteDatabase db){
		LinkedHashMap<Integer, String[]> map = new LinkedHashMap<Integer, String[]>();
		String[] S;
		if(!UserAuth.validLogin()) return map;
		Bundle bd = UserAuth.getLoginInfo();
		String selection = "mt_merchantid = ? and mt_storeid = ? AND mt_valid = ?";
		String [] selectionArgs = new String[]{bd.getInt("merchantid")+"",bd.getInt("storeid")+"","1"};
		Cursor cursor =  db.query(_TABLE, null, selection, selectionArgs, null, null, null);
		List<ContentValues> disc = cursorToList(cursor); 
		cursor.close();
		// Each valid row becomes {level, discount, name} under its level key; a row with level 2,
		// discount 0.8 and name N gives {"2","0.8","N"}. A null discount or name becomes the text
		// "null" through string concatenation.
		if(disc.size()>0){
			for (int i = 0; i < disc.size(); i++) {
				S = new String[3];
				S[0] = disc.get(i).getAsInteger("mt_level")+"";
				S[1] = disc.get(i).getAsDouble("mt_discount")+"";
				S[2] = disc.get(i).getAsString("mt_name")+"";
				map.put(Integer.parseInt(S[0]), S);
			}
		}
		return map;
	}
	
	/**
	 * 按等级查询会员类型
	 * @param db
	 * @param mt_level
	 * @return
	 */
	public static List<ContentValues> QueryType(SQLiteDatabase db, int mt_level){
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		// Filters only by level, so matching rows of every merchant and store are returned.
		String selection = "mt_level=?";
		String [] selectionArgs = {mt_level+""};
		Cursor cursor =  db.query(_TABLE, null, selection, selectionArgs, null, null, null);
		List<ContentValues> allMT = cursorToList(cursor);
		cursor.close();
		return allMT;
	}
	
	
	
	/**
	 * 统计当前门店指定等级的会员类型数量
	 * @param db
	 * @return
	 */
	public static int queryCountByLevel(SQLiteDatabase db, int level){
		// -1 when not logged in lets callers tell that apart from a count of 0.
		if(!UserAuth.validLogin()) return -1;
		Bundle bd = UserAuth.getLoginInfo();
		String selection = "mt_merchantid = ? and mt_storeid = ? AND mt_level = ?";
		String [] selectionArgs = new String[]{bd.getInt("merchantid")+"",bd.getInt("storeid")+"",level+""};
		// The aggregate yields one row, which is read through its alias "count".
		Cursor cursor =  db.query(_TABLE, new String[]{"count(*) as count"}, selection, selectionArgs, null, null, null);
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
	 * 按等级更新当前门店的会员类型
	 * @param db
	 * @return
	 */
	public static Boolean updateByLevel(SQLiteDatabase db, int level, ContentValues content){
		if(!UserAuth.validLogin()) return false;
		Bundle bd = UserAuth.getLoginInfo();
		String whereClause = "mt_merchantid = ? and mt_storeid = ? and mt_level = ?";
		String [] whereArgs = new String[]{bd.getInt("merchantid")+"",bd.getInt("storeid")+"",level+""};
		// Applies content to all of this store's rows at the level; false when none matched.
		int a = db.update(_TABLE, content, whereClause, whereArgs);
		if(a<=0) return false;
		return true;
	}
	/**
	 * 按等级删除当前门店的会员类型
	 * @param db
	 * @param level
	 * @return
	 */
	public static Boolean deleteMemberType(SQLiteDatabase db,int level){
		if(!UserAuth.validLogin()) return false;
		Bundle bd = UserAuth.getLoginInfo();
		String whereClause = "mt_merchantid = ? and mt_storeid = ? and mt_level = ?";
		String [] whereArgs = new String[]{bd.getInt("merchantid")+"",bd.getInt("storeid")+"",level+""};
		// Same delete as deleteByLevel, except that database exceptions reach the caller here.
		int a = db.delete(_TABLE, whereClause, whereArgs);
		if(a<=0) return false;
		return true;
	}
	public static Boolean delete(SQLiteDatabase db){
		if(!UserAuth.validLogin()) return false;
		// Clears the whole table for every merchant and store.
		int a = db.delete(_TABLE, null, null);
		if(a>0) return true;
		return false;
	}
	/**
	 * 按等级删除当前门店的会员类型，数据库出错时返回 false
	 * @param db
	 * @param level
	 * @return
	 */
	public static Boolean deleteByLevel(SQLiteDatabase db,int level){
		if(!UserAuth.validLogin()) return false;
		try {
			Bundle bd = UserAuth.getLoginInfo();
			String whereClause = "mt_merchantid = ? AND mt_storeid = ? AND mt_level = ?";
			String [] whereArgs = new String[]{bd.getInt("merchantid")+"",bd.getInt("storeid")+"",level+""};
			int a = db.delete(_TABLE, whereClause, whereArgs);
			if(a>0) return true;
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * 将游标中的所有行转换为列表
	 * @param cursor
	 * @return
	 */
	public static List<ContentValues> cursorToList(Cursor cursor){
		// Without login this returns an empty list and does not read the cursor. In both cases the
		// cursor is left open, so callers close it after this call.
		if(!UserAuth.validLogin()) return new ArrayList<ContentValues>();
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				data.add(getContentValues(cursor));
			}
		}
		return data;
	}
	
	
	/**
	 * 读取游标当前行中存在的字段
	 * 
	 * @return
	 */
	public static ContentValues getContentValues(Cursor cursor) {
		// Copies only the columns present in the cursor, so a narrow projection such as the name
		// and level one in queryMemberNames gives just those keys; mt_miniconsume, mt_return and
		// mt_discount are read as doubles, ids, level, operator and valid flag as ints, and times
		// and name as strings.
		ContentValues cv = new ContentValues();
		if (cursor.getColumnIndex("mt_storeid") != -1)
			cv.put("mt_storeid", cursor.getInt(cursor.getColumnIndex("mt_storeid")));
		if (cursor.getColumnIndex("mt_merchantid") != -1)
			cv.put("mt_merchantid", cursor.getInt(cursor.getColumnIndex("mt_merchantid")));
		if (cursor.getColumnIndex("mt_addtime") != -1)
			cv.put("mt_addtime", cursor.getString(cursor.getColumnIndex("mt_addtime")));
		if (cursor.getColumnIndex("mt_freshtime") != -1)
			cv.put("mt_freshtime", cursor.getString(cursor.getColumnIndex("mt_freshtime")));
		if (cursor.getColumnIndex("mt_operuser") != -1)
			cv.put("mt_operuser", cursor.getInt(cursor.getColumnIndex("mt_operuser")));
		if (cursor.getColumnIndex("mt_name") != -1)
			cv.put("mt_name", cursor.getString(cursor.getColumnIndex("mt_name")));
		if (cursor.getColumnIndex("mt_level") != -1)
			cv.put("mt_level", cursor.getInt(cursor.getColumnIndex("mt_level")));
		if (cursor.getColumnIndex("mt_miniconsume") != -1)
			cv.put("mt_miniconsume", cursor.getDouble(cursor.getColumnIndex("mt_miniconsume")));
		if (cursor.getColumnIndex("mt_return") != -1)
			cv.put("mt_return", cursor.getDouble(cursor.getColumnIndex("mt_return")));
		if (cursor.getColumnIndex("mt_discount") != -1)
			cv.put("mt_discount", cursor.getDouble(cursor.getColumnIndex("mt_discount")));
		if (cursor.getColumnIndex("mt_valid") != -1)
			cv.put("mt_valid", cursor.getInt(cursor.getColumnIndex("mt_valid")));
		return cv;
	}
}
