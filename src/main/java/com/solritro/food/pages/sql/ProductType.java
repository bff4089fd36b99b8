/*
 * Wraps the DT_ProductType SQLite table with static helpers that read, count, update and delete
 * product type rows and return them as ContentValues. Methods that filter by store first check
 * UserAuth.validLogin, returning an empty list, 0, -1 or false when it fails. They then take
 * merchantid and storeid from UserAuth.getLoginInfo and match only that store's rows. The reading
 * ones also require pt_valid = VALUES_VALID_YES. Types form a tree through pt_parentid and
 * pt_level, with top-level rows at parentid 0 and level 0. queryTypeNames fills the static TYPE
 * map that queryTypeStr and queryTypeStrs read, so it must run before those lookups give names.
 */
package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Every member is static, so callers pass an open SQLiteDatabase on each call; the class never
 * opens or closes it, and TYPE is its only shared state.
 */
public class ProductType {
    /**
     * Stored in pt_valid; the store-scoped queries and counts match only VALUES_VALID_YES, so a
     * row set to VALUES_VALID_NO drops out of them while staying in the table.
     */
    public final static int VALUES_VALID_YES = 1;
    public final static int VALUES_VALID_NO = 0;

    /**
     * Stored in pt_level and counted from 0; the top-level lookups hard-code pt_level = 0, which
     * equals VALUES_LEVEL_ONE.
     */
    public final static int VALUES_LEVEL_ONE = 0;
    public final static int VALUES_LEVEL_TWO = 1;
    public final static int VALUES_LEVEL_THREE = 2;
    
    /**
     * Every query reaches this name through getTableName(); isTableExists splices it into its SQL
     * as a quoted literal.
     */
    private static final String _TABLE = "DT_ProductType";
    
    /**
     * Cache from pt_typeid to pt_name. Each queryTypeNames call replaces it wholesale, and
     * queryTypeStr and queryTypeStrs read it. It stays null until queryTypeNames has run once.
     */
    public static LinkedHashMap<Integer, String> TYPE;
    
    /**
     * 得到表名
     * @return
     */
    public static String getTableName() {
        return _TABLE;
    }
    
    /**
     * 表是否存在
     * @param db
     * @return
     */
    public static Boolean isTableExists(SQLiteDatabase db) {
        // Asks sqlite_master for a table entry with exactly this name; the name comes from the
        // constant, not from a parameter.
        String sql = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='"+getTableName()+"'";
        Cursor cursor = db.rawQuery(sql, null);
        // count(*) always yields one row, so the count value itself decides
        boolean exists = cursor.moveToFirst() && cursor.getInt(0) > 0;
        cursor.close();
        return exists;
    }
    
    /**
     * 插入
     * @param db
     * @param values
     * @return
     */
    public static Boolean insert(SQLiteDatabase db,ContentValues values) {
        if(!UserAuth.validLogin()) {
            return false;
        }
        // Returns false without inserting when values is null or empty. Otherwise it returns true
        // exactly when SQLiteDatabase.insert gives a row id other than -1, its failure value.
        return (values == null || !(values.size() > 0) ? false : (db.insert(getTableName(), null, values) != -1 ? true : false));
    }
    
    /**
     * 查询所有
     * @param db
     * @return
     */
    public static List<ContentValues> queryAll(SQLiteDatabase db) {
        // Has no selection, login check or store filter, so it returns every row of the table,
        // valid or not, for every merchant and store.
        Cursor cursor = db.query(getTableName(), null, null, null, null, null, null);
        List<ContentValues> list = cursorToList(cursor);
        cursor.close();
        return list;
    }

    /**
     * 查询
     * @param db
     * @return
     */
    public static List<ContentValues> query(SQLiteDatabase db) {
        // Runs the same unfiltered query as queryAll.
        Cursor cursor = db.query(getTableName(), null, null, null, null, null, null);
        List<ContentValues> list = cursorToList(cursor);
        cursor.close();
        return list;
    }
    
    /**
     * Counts the valid rows of the logged-in store at every level; returns 0 when no login is
     * present.
     */
    public static int queryCount( SQLiteDatabase db ) {
    	if(!UserAuth.validLogin()) {
            return 0;
        }
    	Bundle userMap = UserAuth.getLoginInfo();
    	// merchantid and storeid come from the login Bundle as ints and are turned into strings,
    	// because selection arguments are bound as text.
    	String selection = "pt_merchantid = ? and pt_storeid = ? AND pt_valid = ?";
    	String[] selectionArgs = {(userMap.getInt("merchantid") + ""), (userMap.getInt("storeid") + ""), VALUES_VALID_YES + ""};

    	int count = 0;
        // Aliasing count(*) as count lets getContentValues pick the value up under the key
        // "count", the only key the resulting row holds.
        Cursor cursor = db.query(getTableName(), new String[]{"count(*) as count"}, selection, selectionArgs, null, null, null);
    	List<ContentValues> list = cursorToList(cursor);
        cursor.close();
    	// The aggregate yields a single row, so the list normally has one entry; the checks keep
    	// the result at 0 otherwise.
    	if(list != null && list.size() > 0) {
    		count = list.get(0).getAsInteger("count");
    	} else {
    		count = 0;
    	}
        return count;
	}
    
    /**
     * 查询超类型
     * @param db
     * @return
     */
    public static List<ContentValues> querySuperLevel(SQLiteDatabase db) {
        // Returns the top-level types of the logged-in store: valid rows with pt_parentid 0 and
        // pt_level 0. Without a login it returns an empty list.
        if(!UserAuth.validLogin()) {
            return new ArrayList<ContentValues>();
        }
        // Unlike the sibling queries, database errors here are caught and logged, and the method
        // falls through to an empty list, so a failed query also yields an empty list.
        try {
            Bundle userMap = UserAuth.getLoginInfo();
            String selection = "pt_merchantid = ? AND pt_storeid = ? AND pt_valid = ? AND pt_parentid = 0 AND pt_level = 0";
            String[] selectionArgs = {(userMap.getInt("merchantid") + ""), (userMap.getInt("storeid") + ""), VALUES_VALID_YES + ""};
            Cursor cursor = db.query(getTableName(), null, selection, selectionArgs, null, null, null);
            List<ContentValues> list = cursorToList(cursor);
            cursor.close();
            return list;
        }catch(SQLiteException e) {
        	e.printStackTrace();
        }catch(SQLException e) {
        	e.printStackTrace();
        }
        return new ArrayList<ContentValues>();
    }
    
    /**
     * 模糊查询超类型
     * @param db
     * @return
     */
    public static List<ContentValues> LikeQuery(SQLiteDatabase db,String like) {
        if(!UserAuth.validLogin()) {
            return new ArrayList<ContentValues>();
        }
        Bundle userMap = UserAuth.getLoginInfo();
        // Uses the same top-level filter as querySuperLevel plus a substring match on pt_name.
        String selection = "pt_merchantid = ? AND pt_storeid = ? AND pt_valid = ? AND pt_parentid = 0 AND pt_level = 0 AND pt_name LIKE ?";
        // '%' is a char, but adding it to the String like concatenates rather than adds, so "rice"
        // becomes "%rice%" and matches any name containing it. A % or _ inside like also acts as a
        // wildcard.
        String[] selectionArgs = {(userMap.getInt("merchantid") + ""), (userMap.getInt("storeid") + ""), VALUES_VALID_YES + "", '%'+like+'%'};
        Cursor cursor = db.query(getTableName(), null, selection, selectionArgs, null, null, null);
        List<ContentValues> list = cursorToList(cursor);
        cursor.close();
        return list;
    }
    
    /**
     * 准确查询超类型
     * @param db
     * @return
     */
    public static List<ContentValues> AccurateQuery(SQLiteDatabase db,String like) {
        if(!UserAuth.validLogin()) {
            return new ArrayList<ContentValues>();
        }
        Bundle userMap = UserAuth.getLoginInfo();
        // Compares pt_name by equality with the whole argument, unlike the LIKE match in
        // LikeQuery, even though the parameter is still named like.
        String selection = "pt_merchantid = ? AND pt_storeid = ? AND pt_valid = ? AND pt_parentid = 0 AND pt_level = 0 AND pt_name = ?";
        String[] selectionArgs = {(userMap.getInt("merchantid") + ""), (userMap.getInt("storeid") + ""), VALUES_VALID_YES + "", (like)};
        Cursor cursor = db.query(getTableName(), null, selection, selectionArgs, null, null, null);
        List<ContentValues> list = cursorToList(cursor);
        cursor.close();
        return list;
    }
    
    /**
     * 超类型 数目
     * @param db
     * @return
     */
    public static int querySuperLevelCount( SQLiteDatabase db ) {
    	// Counts the same rows querySuperLevel returns. It yields 0 both without a login and when
    	// the store has no top-level types.
    	if(!UserAuth.validLogin()) {
            return 0;
        }
    	Bundle userMap = UserAuth.getLoginInfo();
    	String selection = "pt_merchantid = ? AND pt_storeid = ? AND pt_valid = ? AND pt_parentid = 0 AND pt_level = 0";
    	String[] selectionArgs = {(userMap.getInt("merchantid") + ""), (userMap.getInt("storeid") + ""), VALUES_VALID_YES + ""};

    	int count = 0;
        Cursor cursor = db.query(getTableName(), new String[]{"count(*) as count"}, selection, selectionArgs, null, null, null);
    	List<ContentValues> list = cursorToList(cursor);
        cursor.close();
    	if(list != null && list.size() > 0) {
    		count = list.get(0).getAsInteger("count");
    	} else {
    		count = 0;
    	}
        return count;
	}
    
    /**
     * 产品类型名称Id列表
     * @param db
     * @return
     */
    public static HashMap<Integer, String> queryTypeNames( SQLiteDatabase db) {
    	// Reads pt_name and pt_typeid from every row with no login check, store filter or pt_valid
    	// filter. The map can therefore hold names from other stores and from invalidated rows.
    	Cursor cursor = db.query(getTableName(), new String[]{"pt_name", "pt_typeid"}, null, null, null, null ,null);
    	List<ContentValues> list = cursorToList(cursor);
    	LinkedHashMap<Integer, String> map = new LinkedHashMap<Integer, String>();
    	for(int i = 0, s = list.size(); i < s; i++) {
    		ContentValues one = list.get(i);
    		String pt_name = one.getAsString("pt_name");
    		Integer pt_typeid = one.getAsInteger("pt_typeid");
    		// When a pt_typeid appears twice, the later row's name wins, and LinkedHashMap keeps
    		// that key in its first position. Row order follows the unordered query.
    		map.put(pt_typeid, pt_name);
    	}
    	cursor.close();
    	// Publishes the new map to TYPE, replacing any earlier cache, and returns that same
    	// instance, so changes a caller makes to the returned map also show through TYPE.
    	TYPE = map;
    	return map;
    }
    
    /**
     * Looks up a display name in TYPE. It gives "" when queryTypeNames has not yet run or the id
     * is not cached.
     */
    public static String queryTypeStr(int keyTypeid) {
    	if(TYPE != null && TYPE.containsKey(keyTypeid)) {
    		return TYPE.get(keyTypeid);
    	} else {
    		return "";
    	}
    }
    
    /**
     * Same lookup as queryTypeStr with a different fallback: with no id 5 cached, queryTypeStrs(5)
     * returns "--" where queryTypeStr(5) returns "".
     */
    public static String queryTypeStrs(int keyTypeid) {
    	if(TYPE != null && TYPE.containsKey(keyTypeid)) {
    		return TYPE.get(keyTypeid);
    	} else {
    		return "--";
    	}
    }
    
    /**
     * 根据parentId查下级
     * @param db
     * @return
     */
    public static List<ContentValues> queryLevelByParentId(SQLiteDatabase db, int parentId) {
        if(!UserAuth.validLogin()) {
            return new ArrayList<ContentValues>();
        }
        Bundle userMap = UserAuth.getLoginInfo();
        // Returns the children of parentId at any level. Passing 0 gives top-level rows, like
        // querySuperLevel but without the pt_level = 0 check.
        String selection = "pt_merchantid = ? AND pt_storeid = ? AND pt_valid = ? AND pt_parentid = ?";
        String[] selectionArgs = {(userMap.getInt("merchantid") + ""), (userMap.getInt("storeid") + ""), VALUES_VALID_YES + "", parentId+""};
        // Only the four tree columns are projected, so the returned ContentValues lack pt_id,
        // pt_merchantid and the other fields.
        Cursor cursor = db.query(getTableName(), 
                new String[] {"pt_typeid", "pt_name", "pt_parentid", "pt_level"}, 
                selection, selectionArgs, null, null, null);
        List<ContentValues> list = cursorToList(cursor);
        cursor.close();
        return list;
    }
    
    /**
     * 模糊根据parentId查下级
     * @param db
     * @return
     */
    public static List<ContentValues> likeQueryLevelByParentId(SQLiteDatabase db, int parentId, String like) {
        if(!UserAuth.validLogin()) {
            return new ArrayList<ContentValues>();
        }
        Bundle userMap = UserAuth.getLoginInfo();
        // Narrows queryLevelByParentId's result to names containing like, wrapped in % as in
        // LikeQuery.
        String selection = "pt_merchantid = ? AND pt_storeid = ? AND pt_valid = ? AND pt_parentid = ? AND pt_name LIKE ?";
        String[] selectionArgs = {(userMap.getInt("merchantid") + ""), (userMap.getInt("storeid") + ""), VALUES_VALID_YES + "", parentId+"", '%'+like+'%'};
        Cursor cursor = db.query(getTableName(), 
                new String[] {"pt_typeid", "pt_name", "pt_parentid", "pt_level"}, 
                selection, selectionArgs, null, null, null);
        List<ContentValues> list = cursorToList(cursor);
        cursor.close();
        return list;
    }

    /**
     * 准确根据parentId查下级
     * @param db
     * @return
     */
    public static List<ContentValues> accurateQueryLevelByParentId(SQLiteDatabase db, int parentId, String like) {
        if(!UserAuth.validLogin()) {
            return new ArrayList<ContentValues>();
        }
        Bundle userMap = UserAuth.getLoginInfo();
        // Matches pt_name exactly; otherwise it uses the same filter and projection as
        // queryLevelByParentId.
        String selection = "pt_merchantid = ? AND pt_storeid = ? AND pt_valid = ? AND pt_parentid = ? AND pt_name = ?";
        String[] selectionArgs = {(userMap.getInt("merchantid") + ""), (userMap.getInt("storeid") + ""), VALUES_VALID_YES + "", parentId+"", like};
        Cursor cursor = db.query(getTableName(), 
                new String[] {"pt_typeid", "pt_name", "pt_parentid", "pt_level"}, 
                selection, selectionArgs, null, null, null);
        List<ContentValues> list = cursorToList(cursor);
        cursor.close();
        return list;
    }
    
    /**
     * 根据name查询
     * @param db
     * @return
     */
    public static List<ContentValues> queryByName(SQLiteDatabase db, String name) {
        if(!UserAuth.validLogin()) {
            return new ArrayList<ContentValues>();
        }
        Bundle userMap = UserAuth.getLoginInfo();
        // Matches the name at any level and under any parent, so the same name in two branches
        // gives two rows. name+"" turns a null name into the text "null".
        String selection = "pt_merchantid = ? AND pt_storeid = ? AND pt_valid = ? AND pt_name = ?";
        String[] selectionArgs = {(userMap.getInt("merchantid") + ""), (userMap.getInt("storeid") + ""), VALUES_VALID_YES + "", name+""};
        Cursor cursor = db.query(getTableName(), 
                null, 
                selection, selectionArgs, null, null, null);
        List<ContentValues> list = cursorToList(cursor);
        cursor.close();
        return list;
    }
    
    /**
     * 根据name, parentid, level查询
     * @param db
     * @return
     */
    public static List<ContentValues> queryByName(SQLiteDatabase db, String name, int parentid, int level) {
        if(!UserAuth.validLogin()) {
            return new ArrayList<ContentValues>();
        }
        Bundle userMap = UserAuth.getLoginInfo();
        // Adds pt_parentid and pt_level to the name match, pinning one position in the tree; all
        // columns are returned.
        String selection = "pt_merchantid = ? AND pt_storeid = ? AND pt_valid = ? AND pt_name = ? AND pt_parentid = ? AND pt_level = ?";
        String[] selectionArgs = {(userMap.getInt("merchantid") + ""), (userMap.getInt("storeid") + ""), VALUES_VALID_YES + "", name+"", parentid+"", level+""};
        Cursor cursor = db.query(getTableName(), 
                null, 
                selection, selectionArgs, null, null, null);
        List<ContentValues> list = cursorToList(cursor);
        cursor.close();
        return list;
    }
    
    /**
     * 根据name, parentid查询
     * @param db
     * @return
     */
    public static List<ContentValues> queryByName(SQLiteDatabase db, String name, int parentId) {
        if(!UserAuth.validLogin()) {
            return new ArrayList<ContentValues>();
        }
        Bundle userMap = UserAuth.getLoginInfo();
        // Matches name plus parent at any level, with all columns returned.
        String selection = "pt_merchantid = ? AND pt_storeid = ? AND pt_valid = ? AND pt_name = ? AND pt_parentid = ?";
        String[] selectionArgs = {(userMap.getInt("merchantid") + ""), (userMap.getInt("storeid") + ""), VALUES_VALID_YES + "", name+"", parentId+""};
        Cursor cursor = db.query(getTableName(), 
                null, 
                selection, selectionArgs, null, null, null);
        List<ContentValues> list = cursorToList(cursor);
        cursor.close();
        return list;
    }
    
    /**
     * 根据编号查询
     * @param db
     * @param id
     * @return
     */
    public static List<ContentValues> queryById(SQLiteDatabase db,int id) {
        if(!UserAuth.validLogin()) {
            return new ArrayList<ContentValues>();
        }
        Bundle userMap = UserAuth.getLoginInfo();
        // The id is matched against pt_typeid, not pt_id, although pt_id is part of the
        // projection.
        String selection = "pt_merchantid = ? AND pt_storeid = ? AND pt_valid = ? AND pt_typeid = ?";
        String[] selectionArgs = {(userMap.getInt("merchantid") + ""), (userMap.getInt("storeid") + ""), VALUES_VALID_YES + "", id+""};
        Cursor cursor = db.query(getTableName(), 
                new String[] {"pt_id", "pt_parentid", "pt_level", "pt_name", "pt_typeid"}, 
                selection, selectionArgs, null, null, null);
        List<ContentValues> list = cursorToList(cursor);
        cursor.close();
        return list;
    }
    
    /**
     * 根据上级id查询
     * @param db
     * @param parentid
     * @return
     */
    public static List<ContentValues> queryIdByParentid(SQLiteDatabase db,int parentid) {
        if(!UserAuth.validLogin()) {
            return new ArrayList<ContentValues>();
        }
        Bundle userMap = UserAuth.getLoginInfo();
        String selection = "pt_merchantid = ? AND pt_storeid = ? AND pt_valid = ? AND pt_parentid = ?";
        String[] selectionArgs = {(userMap.getInt("merchantid") + ""), (userMap.getInt("storeid") + ""), VALUES_VALID_YES + "", parentid+""};
        // Projects only pt_typeid, so each returned ContentValues holds that single key for one
        // valid child of parentid.
        Cursor cursor = db.query(getTableName(), 
                new String[] {"pt_typeid"}, 
                selection, selectionArgs, null, null, null);
        List<ContentValues> list = cursorToList(cursor);
        cursor.close();
        
        return list;
    }
    
    /**
     * 查询parentid下level的数目
     * @param db
     * @param parentid
     * @param level
     * @return
     */
    public static int queryCountByParentidAndLevel(SQLiteDatabase db, int parentid, int level) {
        // These count methods return -1 without a login, whereas queryCount and
        // querySuperLevelCount return 0, so here a missing login is distinguishable from an empty
        // result.
        if(!UserAuth.validLogin()) {
            return -1;
        }
        Bundle userMap = UserAuth.getLoginInfo();
        String selection = "pt_merchantid = ? and pt_storeid = ? AND pt_valid = ? AND pt_parentid = ? AND pt_level = ?";
        String[] selectionArgs = {(userMap.getInt("merchantid") + ""), (userMap.getInt("storeid") + ""), VALUES_VALID_YES + "", parentid+"", level+""};
        // queryNumEntries runs a count(*) query with this selection and returns a long, which is
        // narrowed here to int.
        return (int) DatabaseUtils.queryNumEntries(db, getTableName(), selection, selectionArgs);
    }
    
    /**
     * 模糊查询parentid下name的数目
     * @param db
     * @param parentid
     * @param level
     * @param like
     * @return
     */
    public static int likeQueryCountByParentidAndLevel(SQLiteDatabase db, int parentid, int level, String like) {
        if(!UserAuth.validLogin()) {
            return -1;
        }
        Bundle userMap = UserAuth.getLoginInfo();
        String selection = "pt_merchantid = ? and pt_storeid = ? AND pt_valid = ? AND pt_parentid = ? AND pt_level = ? AND pt_name LIKE ?";
        // Applies the same % wrapping as LikeQuery on top of the parent and level filter.
        String[] selectionArgs = {(userMap.getInt("merchantid") + ""), (userMap.getInt("storeid") + ""), VALUES_VALID_YES + "", parentid+"", level+"", '%'+like+'%'};
        return (int) DatabaseUtils.queryNumEntries(db, getTableName(), selection, selectionArgs);
    }
    
    /**
     * 准确查询parentid下name的数目
     * @param db
     * @param parentid
     * @param level
     * @param like
     * @return
     */
    public static int accurateQueryCountByParentidAndLevel(SQLiteDatabase db, int parentid, int level, String like) {
        if(!UserAuth.validLogin()) {
            return -1;
        }
        Bundle userMap = UserAuth.getLoginInfo();
        String selection = "pt_merchantid = ? and pt_storeid = ? AND pt_valid = ? AND pt_parentid = ? AND pt_level = ? AND pt_name = ?";
        // The like argument is compared whole with =, with no wildcards added.
        String[] selectionArgs = {(userMap.getInt("merchantid") + ""), (userMap.getInt("storeid") + ""), VALUES_VALID_YES + "", parentid+"", level+"", like};
        return (int) DatabaseUtils.queryNumEntries(db, getTableName(), selection, selectionArgs);
    }
    
    /**
     * 查询parentid下name的数目
     * @param db
     * @param parentid
     * @param name
     * @param level
     * @return
     */
    public static int queryCountByParentidAndNameAndLevel(SQLiteDatabase db, int parentid, String name, int level) {
        if(!UserAuth.validLogin()) {
            return -1;
        }
        Bundle userMap = UserAuth.getLoginInfo();
        String selection = "pt_merchantid = ? and pt_storeid = ? AND pt_valid = ? AND pt_parentid = ? AND pt_name = ? AND pt_level = ?";
        // Filters the same columns as queryByName(db, name, parentid, level) but counts them. The
        // SQL lists pt_name before pt_level, and selectionArgs follows that order.
        String[] selectionArgs = {(userMap.getInt("merchantid") + ""), (userMap.getInt("storeid") + ""), VALUES_VALID_YES + "", parentid+"", name+"", level+""};
        return (int) DatabaseUtils.queryNumEntries(db, getTableName(), selection, selectionArgs);
    }
    
    /**
     * 查询typeid下name的数目
     * @param db
     * @param typeid
     * @param name
     * @param level
     * @return
     */
    public static int queryCountByTypeidAndNameAndLevel(SQLiteDatabase db, int typeid, String name, int level) {
        if(!UserAuth.validLogin()) {
            return -1;
        }
        Bundle userMap = UserAuth.getLoginInfo();
        String selection = "pt_merchantid = ? and pt_storeid = ? AND pt_valid = ? AND pt_typeid = ? AND pt_name = ? AND pt_level = ?";
        // Filters by pt_typeid instead of pt_parentid. A result of 0 means no valid type in the
        // store has that id, name and level.
        String[] selectionArgs = {(userMap.getInt("merchantid") + ""), (userMap.getInt("storeid") + ""), VALUES_VALID_YES + "", typeid+"", name+"", level+""};
        return (int) DatabaseUtils.queryNumEntries(db, getTableName(), selection, selectionArgs);
    }
    
    /**
     * 跟新
     * @param db
     * @param values
     * @param typeid
     * @return
     */
    public static Boolean updateByTypeid(SQLiteDatabase db,ContentValues values,int typeid) {
        if(!UserAuth.validLogin()) {
            return false;
        }
        Bundle userMap = UserAuth.getLoginInfo();
        // Has no pt_valid term, so rows with VALUES_VALID_NO are changed too. The call returns
        // true when at least one row was updated.
        String where = "pt_merchantid = ? AND pt_storeid = ? AND pt_typeid = ?";
        String[] whereArgs = {(userMap.getInt("merchantid") + ""), (userMap.getInt("storeid") + ""), (typeid + "")};
        return (db.update(getTableName(), values, where, whereArgs) > 0 ? true : false);
    }

    /**
     * 跟新
     * @param db
     * @param values
     * @param parentid
     * @param name
     * @param level
     * @return
     */
    public static Boolean updateByParentidAndNameAndLevel(SQLiteDatabase db,ContentValues values,int parentid,String name, int level) {
        if(!UserAuth.validLogin()) {
            return false;
        }
        Bundle userMap = UserAuth.getLoginInfo();
        // Locates rows by parent, name and level without a pt_valid term, so invalidated rows with
        // the same key are updated as well.
        String where = "pt_merchantid = ? and pt_storeid = ? AND pt_parentid = ? AND pt_name = ? AND pt_level = ?";
        String[] whereArgs = {(userMap.getInt("merchantid") + ""), (userMap.getInt("storeid") + ""), (parentid+""), (name+""), (level+"")};
        return (db.update(getTableName(), values, where, whereArgs) > 0 ? true : false);
    }
    
    /**
     * 跟新
     * @param db
     * @param values
     * @param typeid
     * @param name
     * @param level
     * @return
     */
    public static Boolean updateByTypeidAndNameAndLevel(SQLiteDatabase db,ContentValues values,int typeid, String name, int level) {
        if(!UserAuth.validLogin()) {
            return false;
        }
        Bundle userMap = UserAuth.getLoginInfo();
        // Typeid, name and level must all match; a mismatch in any one changes nothing and returns
        // false.
        String where = "pt_merchantid = ? and pt_storeid = ? AND pt_typeid = ? AND pt_name = ? AND pt_level = ?";
        String[] whereArgs = {(userMap.getInt("merchantid") + ""), (userMap.getInt("storeid") + ""), (typeid+""), (name+""), (level+"")};
        return (db.update(getTableName(), values, where, whereArgs) > 0 ? true : false);
    }
    
    /**
     * 删除
     * @param db
     * @param id
     * @return
     */
    public static Boolean delete(SQLiteDatabase db,int id) {
        if(!UserAuth.validLogin()) {
            return false;
        }
        Bundle userMap = UserAuth.getLoginInfo();
        // Removes matching rows outright, whatever their pt_valid, rather than setting
        // VALUES_VALID_NO. id is matched against pt_typeid.
        String where = "pt_merchantid = ? AND pt_storeid = ? AND pt_typeid = ?";
        String[] whereArgs = {(userMap.getInt("merchantid") + ""), (userMap.getInt("storeid") + ""), (id+"")};
        return ( db.delete(getTableName(), where, whereArgs) > 0 ? true : false);
    }
    
    /**
     * 删除
     * @param db
     * @param typeid
     * @param name
     * @param level
     * @return
     */
    public static Boolean deleteByTypeidAndNameAndLevel(SQLiteDatabase db,int typeid, String name, int level) {
        if(!UserAuth.validLogin()) {
            return false;
        }
        Bundle userMap = UserAuth.getLoginInfo();
        // All three keys must match; name+"" makes a null name the literal text "null".
        String where = "pt_merchantid = ? AND pt_storeid = ? AND pt_typeid = ? AND pt_name = ? AND pt_level = ?";
        String[] whereArgs = {(userMap.getInt("merchantid") + ""), (userMap.getInt("storeid") + ""), (typeid+""), (name+""), (level+"")};
        return ( db.delete(getTableName(), where, whereArgs) > 0 ? true : false);
    }
    
    /**
     * 删除
     * @param db
     * @param ids comma separated type ids
     * @return
     */
    public static Boolean delete(SQLiteDatabase db, String ids) {
        if(!UserAuth.validLogin()) {
            return false;
        }
        Bundle userMap = UserAuth.getLoginInfo();
        // Each id becomes its own bound argument after the two store values. "3, 7" splits into
        // "3" and " 7" and is trimmed to "3" and "7". That gives "pt_typeid in (?, ?)" with
        // whereArgs {merchant, store, "3", "7"}.
        String[] idList = ids == null ? new String[0] : ids.split(",");
        StringBuilder placeholders = new StringBuilder();
        // The array is sized for the two store arguments plus one per id, so the placeholder count
        // and the array length always agree.
        String[] whereArgs = new String[idList.length + 2];
        whereArgs[0] = userMap.getInt("merchantid") + "";
        whereArgs[1] = userMap.getInt("storeid") + "";
        for (int i = 0; i < idList.length; i++) {
            // Placeholders after the first get a ", " prefix, so the list has no leading comma to
            // strip.
            placeholders.append(i == 0 ? "?" : ", ?");
            whereArgs[i + 2] = idList[i].trim();
        }
        String where = "pt_merchantid = ? AND pt_storeid = ? AND pt_typeid in ("+placeholders+")";
        return (db.delete(getTableName(), where, whereArgs) > 0 ? true : false);
    }
    
    /**
     * 删除
     * @param db
     * @return
     */
    public static Boolean delete(SQLiteDatabase db) {
        if(!UserAuth.validLogin()) {
            return false;
        }
        // Clears the whole table for all merchants and stores; only a login is checked.
        return (db.delete(getTableName(), null, null) > 0 ? true : false);
    }
    
    /**
     * 获得当前表为空ContentValues
     * @return
     */
    public static ContentValues getInsertColumn() {
        // Template holding a value for every column; callers replace the fields they need before
        // calling insert. Left at 0, pt_merchantid and pt_storeid match only a login whose ids are
        // also 0.
        ContentValues values = new ContentValues();
        values.put("pt_merchantid", 0);
        values.put("pt_storeid", 0);
        values.put("pt_operuser", "");
        values.put("pt_parentid", 0);
        values.put("pt_level", 0);
        values.put("pt_name", "");
        values.put("pt_typeid", 0);
        // pt_addtime is set from Function.getDateTime when the template is built, not when the row
        // is inserted.
        values.put("pt_addtime", Function.getDateTime(0, null));
        values.put("pt_freshtime", "0000-00-00 00:00:00");
        // VALUES_VALID_YES makes new rows visible to the filtered queries.
        values.put("pt_valid", VALUES_VALID_YES);
        return values;
    }
    
    /**
     * Cursor转ContentValues
     * @param cursor
     * @return
     */
    public static List<ContentValues> cursorToList(Cursor cursor) {
        // Never returns null: a null cursor gives an empty list. The cursor is left open, and each
        // caller closes it.
        List<ContentValues> data = new ArrayList<ContentValues>();
        if( cursor == null ) {
            return data;
        }
        // moveToNext advances from the cursor's current position, so a fresh cursor yields every
        // row, and one already moved on yields only the rows after it.
        while (cursor.moveToNext()) {
            data.add(getContentValues(cursor));
        }
        return data;
    }

    /**
     * Cursor 行 转化为ContentValues
     * @param cursor
     * @return
     */
    public static ContentValues getContentValues(Cursor cursor) {
        // Copies only the columns present in the cursor's projection, so keys vary by query:
        // queryIdByParentid rows hold just pt_typeid, and count queries hold just count. A missing
        // column leaves its key absent, so getAsInteger on it returns null.
        ContentValues values = new ContentValues();
        // getColumnIndex returns -1 for a column that is not in the result set, and each check
        // below relies on this.
        int idx = -1;
        idx = cursor.getColumnIndex("pt_id");
        if(idx != -1) {
            values.put("pt_id", cursor.getInt(idx));
        }
        idx = cursor.getColumnIndex("pt_merchantid");
        if(idx != -1) {
            values.put("pt_merchantid", cursor.getInt(idx));
        }
        idx = cursor.getColumnIndex("pt_storeid");
        if(idx != -1) {
            values.put("pt_storeid", cursor.getInt(idx));
        }
        idx = cursor.getColumnIndex("pt_operuser"); 
        if(idx != -1) {
            values.put("pt_operuser", cursor.getString(idx));
        }
        idx = cursor.getColumnIndex("pt_parentid");
        if(idx != -1) {
            values.put("pt_parentid", cursor.getInt(idx));
        }
        idx = cursor.getColumnIndex("pt_level");
        if(idx != -1) {
            values.put("pt_level", cursor.getInt(idx));
        }
        idx = cursor.getColumnIndex("pt_name");
        if(idx != -1) {
            values.put("pt_name", cursor.getString(idx));
        }
        idx = cursor.getColumnIndex("pt_typeid");
        if(idx != -1) {
            values.put("pt_typeid", cursor.getInt(idx));
        }
        idx = cursor.getColumnIndex("pt_addtime");
        if(idx != -1) {
            values.put("pt_addtime", cursor.getString(idx));
        }
        idx = cursor.getColumnIndex("pt_freshtime");
        if(idx != -1) {
            values.put("pt_freshtime", cursor.getString(idx));
        }
        idx = cursor.getColumnIndex("pt_valid");
        if(idx != -1) {
            values.put("pt_valid", cursor.getInt(idx));
        }
        idx = cursor.getColumnIndex("count");
        if(idx != -1) {
            // Filled from the count(*) as count alias used by queryCount and querySuperLevelCount.
            values.put("count", cursor.getInt(idx));
        }
        return values;
    }
    
}
