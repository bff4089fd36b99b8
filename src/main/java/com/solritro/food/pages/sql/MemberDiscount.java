/*
 * Reads and writes discount-scheme rows in the DT_MemberDiscount SQLite table, scoped to the
 * merchant and store ids taken from the login info Bundle. Every public write and query first
 * checks UserAuth.validLogin() and returns false, -1 or an empty list when that fails. The insert
 * helpers fill a ContentValues with scope, type, item payload, title, valid flag and add time.
 * Query methods pass their Cursor to cursorToList, which turns each row into a ContentValues
 * through getContentValues. getMemberDiscount builds on query and parses the JSON item of the
 * first valid row into a level-keyed map.
 */
package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class MemberDiscount {
	private static final String _TABLE = "DT_MemberDiscount";
	/**
	 * Values stored in md_type; updateByType and queryCountByType select rows by them.
	 */
	public static final int _CHEAP_DZ = 1;	// 打折
	public static final int _CHEAP_MJJ = 2;	// 满减
	public static final int _CHEAP_JFDXJ = 3;	// 积分抵现金
	public static final int _CHEAP_SJF = 4;	// 随机返
	public static final int _CHEAP_SLP = 5;	// 时令价
	public static final int _CHEAP_JFDH = 6;	// 积分兑换
	
	public static String getTableName(){
		return _TABLE;
	}
	
	/**
	 * 增加
	 * @param db
	 * @param content
	 * @return
	 */
	public static Boolean insertRow(SQLiteDatabase db, ContentValues content){
		// 判断是否登录
		if(!UserAuth.validLogin()) return false;
		if(content==null||content.size()<=0) return false;
		// SQLiteDatabase.insert returns the new row id, or -1 on error, so -1 maps to false.
		return db.insert(_TABLE, null, content) == -1 ? false : true;
	}
	
	/**
	 * Completes the caller's values as the default discount scheme for the logged-in store: three
	 * [level, rate, name] entries with rates 0.9, 0.8 and 0.7, marked valid and stamped with the
	 * current time. The caller's map is changed in place, and any of these keys it already held
	 * are overwritten.
	 */
	public static Boolean insert(SQLiteDatabase db, ContentValues values){
		if(!UserAuth.validLogin()) return false;
		Bundle bd = UserAuth.getLoginInfo();
		String item = "[[\"1\",\"0.9\",\"普通会员\"],[\"2\",\"0.8\",\"白银会员\"],[\"3\",\"0.7\",\"黄金会员\"]]";
		values.put("md_merchantid", bd.getInt("merchantid"));
		values.put("md_storeid", bd.getInt("storeid"));
		values.put("md_type", _CHEAP_DZ);
		values.put("md_item", item);
		values.put("md_title", "折扣优惠");
		values.put("md_valid", 1);
		values.put("md_addtime", Function.getDateTime(0,null));
		if (values.size() <= 0 || values == null) return false;
		return db.insert(_TABLE, null, values) == -1 ? false : true;
	}
	
	/**
	 * Same flow as insert, but writes a points-for-cash scheme whose md_item is the single string
	 * "0.01" instead of a JSON array.
	 */
	public static Boolean insertPointsForCash(SQLiteDatabase db, ContentValues values){
		if(!UserAuth.validLogin()) return false;
		Bundle bd = UserAuth.getLoginInfo();
		String item = "0.01";
		values.put("md_merchantid", bd.getInt("merchantid"));
		values.put("md_storeid", bd.getInt("storeid"));
		values.put("md_type", _CHEAP_JFDXJ);
		values.put("md_item", item);
		values.put("md_title", "积分抵现金");
		values.put("md_valid", 1);
		values.put("md_addtime", Function.getDateTime(0,null));
		if (values.size() <= 0 || values == null) return false;
		return db.insert(_TABLE, null, values) == -1 ? false : true;
	}
	
	/**
	 * 查询有效的优惠方案
	 * @param db
	 * @return
	 */
	public static List<ContentValues> query(SQLiteDatabase db){
		// Not logged in gives an empty list, so callers such as getMemberDiscount can test its
		// size without a null check.
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		Bundle bd = UserAuth.getLoginInfo();
		String selection = "md_merchantid = ? and md_storeid = ? and md_valid = ?";
		// Ids become strings because selection arguments are bound as text; the third argument
		// keeps only rows with md_valid = 1.
		String [] selectionArgs = {bd.getInt("merchantid")+"",bd.getInt("storeid")+"","1"};
		Cursor cursor =  db.query(_TABLE, null, selection, selectionArgs, null, null, null);
		// cursorToList closes the cursor itself, so no close is needed here.
		return  cursorToList(cursor);
	}
	
	/**
	 * 查询全部优惠方案
	 * @param db
	 * @return
	 */
	public static List<ContentValues> queryAll(SQLiteDatabase db){
		List<ContentValues> allMD = new ArrayList<ContentValues>();
		if(!UserAuth.validLogin()) return allMD;
		Bundle bd = UserAuth.getLoginInfo();
		// Unlike query there is no md_valid filter, so inactive schemes of this store are
		// included.
		String selection = "md_merchantid = ? and md_storeid = ?";
		String [] selectionArgs = {bd.getInt("merchantid")+"",bd.getInt("storeid")+""};
		Cursor cursor =  db.query(_TABLE, null, selection, selectionArgs, null, null, null);
		allMD =  cursorToList(cursor);
		cursor.close();
		return allMD;
	}
	
	/**
	 * 获取打折优惠设置的值，默认为不打折
	 * 返回以会员等级为键的映射，值为 [等级, 折扣, 名称]
	 * @return
	 */
	static public LinkedHashMap<Integer, String[]> getMemberDiscount(SQLiteDatabase db){
		LinkedHashMap<Integer, String[]> map = new LinkedHashMap<Integer, String[]>();
		if(!UserAuth.validLogin()) return map;
		List<ContentValues> disc = query(db);
		if(disc.size()>0){
			// Only the first valid row is read; the query sets no order, so with several valid
			// rows the one used is whichever SQLite returns first.
			String item = disc.get(0).getAsString("md_item");
			JSONArray jsonArray;
			try {
				jsonArray = new JSONArray(item);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONArray jsonTMP = jsonArray.getJSONArray(i);
					String[] S = new String[3];
					// Missing positions get defaults: ["2","0.8"] becomes {"2","0.8",""} under key
					// 2, and an empty inner array becomes {"0","1.00",""} under key 0, meaning no
					// discount.
					S[0] = jsonTMP.length()>0?jsonTMP.get(0)+"":"0";
					S[1] = jsonTMP.length()>1?jsonTMP.get(1)+"":"1.00";
					S[2] = jsonTMP.length()>2?jsonTMP.get(2)+"":"";
					// The first element must parse as an integer; a repeated level replaces the
					// earlier array but keeps its original position in the LinkedHashMap.
					map.put(Integer.parseInt(S[0]), S);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Log.d("sdfdsfadfsadfs1",map.toString());
		Log.d("sdfdsfadfsadfs2",disc.toString());
		return map;
	}
	
	/**
	 * Counts this store's rows of the given md_type; -1 when not logged in lets callers tell that
	 * apart from a count of 0.
	 */
	public static int queryCountByType(SQLiteDatabase db, int type){
		if(!UserAuth.validLogin()) return -1;
		Bundle bd = UserAuth.getLoginInfo();
		String selection = "md_merchantid = ? and md_storeid = ? AND md_type = ?";
		String [] selectionArgs = new String[]{bd.getInt("merchantid")+"",bd.getInt("storeid")+"",type+""};
		// A count(*) aggregate without grouping yields exactly one row, which is read through its
		// alias "count".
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
	 * Builds the same default discount row as insert, but writes nothing and checks no login,
	 * leaving the insert to the caller, for example through insertRow.
	 */
	public static ContentValues getInsertContentValues(){
		ContentValues values = new ContentValues();
		Bundle bd = UserAuth.getLoginInfo();
		String item = "[[\"1\",\"0.9\",\"普通会员\"],[\"2\",\"0.8\",\"白银会员\"],[\"3\",\"0.7\",\"黄金会员\"]]";
		values.put("md_merchantid", bd.getInt("merchantid"));
		values.put("md_storeid", bd.getInt("storeid"));
		values.put("md_type", _CHEAP_DZ);
		values.put("md_item", item);
		values.put("md_title", "折扣优惠");
		values.put("md_valid", 1);
		values.put("md_addtime", Function.getDateTime(0,null));
		return values;
	}
	
	/**
	 * Applies values to every row of this store with the given md_type; false means no row matched
	 * or the user is not logged in.
	 */
	public static Boolean updateByType(SQLiteDatabase db, int type, ContentValues values){
		if(!UserAuth.validLogin()) return false;
		Bundle bd = UserAuth.getLoginInfo();
		String whereClause = "md_merchantid = ? and md_storeid = ? and md_type = ?";
		String [] whereArgs = new String[]{bd.getInt("merchantid")+"",bd.getInt("storeid")+"",type+""};
		int a = db.update(_TABLE, values, whereClause, whereArgs);
		if(a<=0) return false;
		return true;
	}
	
	public static Boolean delete(SQLiteDatabase db){
		if(!UserAuth.validLogin()) return false;
		// With no where clause this removes every row in the table, for all merchants and stores,
		// not only the logged-in one.
		int a = db.delete(_TABLE, null, null);
		if(a>0) return true;
		return false;
	}
	
	/**
	 * Accepts null and returns an empty list for it. The cursor is closed in finally, so it cannot
	 * be reused after this call. If reading fails, the error is printed and the rows read so far
	 * are returned.
	 */
	public static List<ContentValues> cursorToList(Cursor c){
		List<ContentValues> list = new ArrayList<ContentValues>();
		try {
			if (c != null) {
				while (c.moveToNext()) {
					list.add(getContentValues(c));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(c != null&&!c.isClosed()) {
				c.close();
			}
		}
		return list;
	}
	
	/**
	 * Produces one map per row holding only md_item; unlike cursorToList it leaves the cursor open
	 * for the caller to close.
	 */
	public static List<Map<String, Object>> cursorToListView(Cursor c){
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (c != null) {
			while (c.moveToNext()) {
				list.add(getCursor(c));
			}
		}
		return list;
	}
	
	private static Map<String, Object> getCursor(Cursor cursor) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (cursor.getColumnIndex("md_item") != -1)
			map.put("md_item", cursor.getString(cursor.getColumnIndex("md_item")));
		return map;
	}
	
	/**
	 * Copies only the columns present in the cursor, so a narrow projection yields just those
	 * keys; ids, type and the valid flag are read as ints, the rest as strings.
	 */
	public static ContentValues getContentValues(Cursor cursor) {
		ContentValues cv = new ContentValues();
		if (cursor.getColumnIndex("md_id") != -1)
			cv.put("md_id", cursor.getInt(cursor.getColumnIndex("md_id")));
		if (cursor.getColumnIndex("md_merchantid") != -1)
			cv.put("md_merchantid", cursor.getInt(cursor.getColumnIndex("md_merchantid")));
		if (cursor.getColumnIndex("md_storeid") != -1)
			cv.put("md_storeid", cursor.getInt(cursor.getColumnIndex("md_storeid")));
		if (cursor.getColumnIndex("md_type") != -1)
			cv.put("md_type", cursor.getInt(cursor.getColumnIndex("md_type")));
		if (cursor.getColumnIndex("md_item") != -1)
			cv.put("md_item", cursor.getString(cursor.getColumnIndex("md_item")));
		if (cursor.getColumnIndex("md_title") != -1)
			cv.put("md_title", cursor.getString(cursor.getColumnIndex("md_title")));
		if (cursor.getColumnIndex("md_valid") != -1)
			cv.put("md_valid", cursor.getInt(cursor.getColumnIndex("md_valid")));
		if (cursor.getColumnIndex("md_addtime") != -1)
			cv.put("md_addtime", cursor.getString(cursor.getColumnIndex("md_addtime")));
		if (cursor.getColumnIndex("md_freshtime") != -1)
			cv.put("md_freshtime", cursor.getString(cursor.getColumnIndex("md_freshtime")));
		return cv;
	}
}
