/*
 * Static data-access helper for the DT_BarcodeRule SQLite table, where each row is one rule
 * identified by br_key within a style category (br_tcid). Most reads and writes first check
 * UserAuth.validLogin() and scope their WHERE clause to the merchant and store in
 * UserAuth.getLoginInfo(). Without a login they return an empty list, false or -1 instead. Every
 * list query turns its cursor into ContentValues through cursorToList and getContentValues and
 * then closes the cursor. getInsertColumn supplies a default row for insert, and isUseTemplate
 * combines a filtered query to decide whether a category's style, colour and size rules are all
 * active.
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
 * <b>Function</b></br>
 * 货号规则
 *
 */
public class BarcodeRule {

	/**
	 * Single table name shared by every statement here through getTableName().
	 */
	private static final String _TABLE = "DT_BarcodeRule";

	/**
	 * Equals the number of key constants below, which run from 1 to 6.
	 */
	public static final int 	RULE_MOST = 6;			//最大规则数量
	
	/**
	 * Values stored in br_key; isUseTemplate counts only the style, colour and size keys (1, 2 and
	 * 3).
	 */
	public static int VALUE_KEY_STYLE			= 1;	//款号KEY
	public static int VALUE_KEY_COLOR			= 2;	//颜色KEY
	public static int VALUE_KEY_SIZE			= 3;	//尺码KEY
	public static int VALUE_KEY_CUSTOM_ONE		= 4;	//自定义KEY
	public static int VALUE_KEY_CUSTOM_TWO		= 5;	//自定义KEY
	public static int VALUE_KEY_CUSTOM_THREE	= 6;	//自定义KEY
	
	public static int VALUE_LENGTH_STYLE = 3;			//款号长度
	public static int VALUE_LENGTH_COLOR = 2;			//颜色长度
	public static int VALUE_LENGTH_SIZE  = 2;			//尺码长度
	public static int VALUE_LENGTH_CUSTOM_ONE 	 = 2;	//自定义长度
	public static int VALUE_LENGTH_CUSTOM_TWO 	 = 2;	//自定义长度
	public static int VALUE_LENGTH_CUSTOM_THREE	 = 1;	//自定义长度
	
	/**
	 * Values stored in br_check; getInsertColumn defaults to VALUE_CHECK_NO, and isUseTemplate
	 * selects rows with VALUE_CHECK_YES.
	 */
	public static int VALUE_CHECK_NO  = 0;	//验证否
	public static int VALUE_CHECK_YES = 1;	//验证是
		
	/**
	 * 取表名
	 * @return 表名
	 */
	public static String getTableName() {
		
		return _TABLE;
	}
	
	/**
	 * 验证表是否存在
	 * @return 验证是否通过
	 */
	public static Boolean isTableExists(SQLiteDatabase db)
	{
		// sqlite_master lists schema objects; count(*) returns exactly one row, so the count value
		// decides existence. This method does not check the login.
		String query = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='" 
				+ getTableName() + "'";
		Cursor cursor = db.rawQuery(query, null);
		boolean exists = cursor.moveToFirst() && cursor.getInt(0) > 0;
		cursor.close();
		return exists;
	}

	/**
	 * 添加数据
	 * @param db		SQLiteDatabase数据库
	 * @param values		添加数据内容
	 * @return Boolean	是否执行成功
	 */
	public static Boolean insert(SQLiteDatabase db, ContentValues values)
	{
		// Values are inserted as given: merchant, store and category are not filled in from the
		// login, so the caller must set them.
		if (!UserAuth.validLogin())
			return false;
		
		// Null or empty values skip the insert; SQLiteDatabase.insert returns -1 on failure, which
		// becomes false.
		if (values != null && values.size() > 0) {
			long rowId = db.insert(getTableName(), null, values);
			return (rowId != -1);
		}
		return false;
	}
	
	/**
	 * 取得所有数据对象数组
	 * @param db SQLiteDatabase数据库
	 * @return List<ContentValues> 集合对象
	 */
	public static List<ContentValues> queryAll(SQLiteDatabase db)
	{
		// No login check and no merchant or store filter, so rows of every merchant, store and
		// category are returned.
		Cursor cursor = db.query(getTableName(), null, null, null, null, 
				null, null);
		List<ContentValues> data = cursorToList(cursor);
		cursor.close();
		return data;
	}
	
	/**
	 * 按款式类型查询全部记录
	 * @param db		SQLiteDatabase数据库实例
	 * @param tcid		款式类型ID
	 * @return 集合对象
	 */
	public static List<ContentValues> query(SQLiteDatabase db, int tcid)
	{
		if (!UserAuth.validLogin())
			return new ArrayList<ContentValues>();
		
		// Login info supplies the merchant and store ids that scope every filtered query and
		// update below.
		Bundle userinfo = UserAuth.getLoginInfo();
		String selection = "br_merchantid = ? AND br_storeid = ? AND br_tcid = ?";
		// Ids are bound as strings by concatenation, e.g. merchantid 12, storeid 3, tcid 5 give
		// "12", "3", "5".
		String[] selectionArgs = new String[] {
				userinfo.getInt("merchantid") + "", 
				userinfo.getInt("storeid") + "", 
				tcid + ""
		};
		Cursor cursor = db.query(getTableName(), null, 
				selection, selectionArgs, null, null, null);

		List<ContentValues> data = cursorToList(cursor);
		cursor.close();
		return data;
	}
	
	/**
	 * 按款式类型查询全部记录
	 * @param db		SQLiteDatabase数据库实例
	 * @param tcid		款式类型ID
	 * @param orderby	排序
	 * @return 集合对象
	 */
	public static List<ContentValues> query(SQLiteDatabase db, int tcid, String orderby)
	{
		if (!UserAuth.validLogin())
			return new ArrayList<ContentValues>();
		
		Bundle userinfo = UserAuth.getLoginInfo();
		String selection = "br_merchantid = ? AND br_storeid = ? AND br_tcid = ?";
		String[] selectionArgs = new String[] {
				userinfo.getInt("merchantid") + "", 
				userinfo.getInt("storeid") + "", 
				tcid + ""
		};
		// orderby is passed as the ORDER BY clause; null leaves SQLite's default order.
		Cursor cursor = db.query(getTableName(), null, 
				selection, selectionArgs, null, null, orderby);

		List<ContentValues> data = cursorToList(cursor);
		cursor.close();
		return data;
	}
	
	/**
	 * 按款式类型及生效状态查询记录集
	 * @param db		SQLiteDatabase数据库实例
	 * @param tcid		款式类型ID
	 * @param checked	生效状态
	 * @return 集合对象
	 */
	public static List<ContentValues> query(SQLiteDatabase db, int tcid, int checked)
	{
		if (!UserAuth.validLogin())
			return new ArrayList<ContentValues>();
		
		Bundle userinfo = UserAuth.getLoginInfo();
		// Adds br_check to the category filter; isUseTemplate passes VALUE_CHECK_YES here to fetch
		// only active rules.
		String selection = "br_merchantid = ? AND br_storeid = ? AND br_tcid = ? " +
				"AND br_check = ?";
		String[] selectionArgs = new String[] {
				userinfo.getInt("merchantid") + "", 
				userinfo.getInt("storeid") + "",
				tcid + "",
				checked + ""
		};
		Cursor cursor = db.query(getTableName(), null, selection, 
				selectionArgs, null, null, null);

		List<ContentValues> data = cursorToList(cursor);
		cursor.close();
		return data;
	}
	
	/**
	 * 按款式类型及生效状态查询记录集
	 * @param db		SQLiteDatabase数据库实例
	 * @param tcid		款式类型ID
	 * @param checked	生效状态
	 * @param orderby	排序
	 * @return 集合对象
	 */
	public static List<ContentValues> query(SQLiteDatabase db, int tcid, int checked, String orderby)
	{
		if (!UserAuth.validLogin())
			return new ArrayList<ContentValues>();
		
		Bundle userinfo = UserAuth.getLoginInfo();
		String selection = "br_merchantid = ? AND br_storeid = ? AND br_tcid = ? " +
				"AND br_check = ?";
		String[] selectionArgs = new String[] {
				userinfo.getInt("merchantid") + "", 
				userinfo.getInt("storeid") + "",
				tcid + "",
				checked + ""
		};
		// Same filter as the three-argument overload, with orderby passed through as the ORDER BY
		// clause.
		Cursor cursor = db.query(getTableName(), null, selection, 
				selectionArgs, null, null, orderby);

		List<ContentValues> data = cursorToList(cursor);
		cursor.close();
		return data;
	}
	
	/**
	 * 按Key值查询货号规则
	 * @param db		SQLiteDatabase数据库实例
	 * @param tcid		对应款式分类
	 * @param key		键
	 * @return List<ContentValues> 集合对象
	 */
	public static List<ContentValues> queryByKey(SQLiteDatabase db, int tcid,int key)
	{
		// Returns a list because more than one row can share the same merchant, store, category
		// and key.
		if (!UserAuth.validLogin())
			return new ArrayList<ContentValues>();
		
		Bundle userinfo = UserAuth.getLoginInfo();
		String selection = "br_merchantid = ? AND br_storeid = ? AND br_tcid = ? AND br_key = ?";
		String[] selectionArgs = new String[] {
				userinfo.getInt("merchantid") + "", 
				userinfo.getInt("storeid") + "", 
				tcid+"",
				key + ""
		};
		Cursor cursor = db.query(getTableName(), null, 
				selection, selectionArgs, null, null, null);
		List<ContentValues> data = cursorToList(cursor);
		cursor.close();
		return data;
	}
	
	/**
	 * 按Key值，获取规则数目
	 * @param db		SQLiteDatabase数据库实例
	 * @param key		键
	 * @return int		返回规则数目,错误返回-1
	 */
	public static int queryCountByKey(SQLiteDatabase db, int key)
	{
		// -1 is returned only when no one is logged in; otherwise the result is a count of zero or
		// more.
		if (!UserAuth.validLogin())
			return -1;
		
		Bundle userinfo = UserAuth.getLoginInfo();
		// Unlike queryByKey, there is no br_tcid condition, so rows with this key are counted
		// across all categories of the store.
		String selection = "br_merchantid = ? and br_storeid = ? AND br_key = ?";
		String[] selectionArgs = new String[] {
				userinfo.getInt("merchantid") + "", 
				userinfo.getInt("storeid") + "", 
				key + ""
		};
		Cursor cursor = db.query(getTableName(), new String[] { "count(*) as count" }, 
				selection, selectionArgs, null, null, null);
		int count = 0;
		// count(*) returns one row whose column is aliased "count"; it is read only if that alias
		// is found.
		if (cursor.getCount() > 0) {
			cursor.moveToNext();
			if (cursor.getColumnIndex("count") != -1)
				count = cursor.getInt(cursor.getColumnIndex("count"));
		}
		cursor.close();
		
		return count;
	}
	
	/**
	 * 检查当前款式分类是否启用模板(款号、颜色、尺码规则均已生效)
	 * @param db 	SQLiteDatabase数据库
	 * @param tcid	对应款式分类
	 * @return Boolean 是否启用
	 */
	public static Boolean isUseTemplate(SQLiteDatabase db, int tcid)
	{
		// Counts active rows whose key is style, colour or size and requires exactly 3. Keys 1,2,3
		// give true; 1,2 give false; 1,1,2,3 give 4 and false; 1,1,2 give 3 and true, because rows
		// are counted rather than distinct keys. Without a login, query returns an empty list, so
		// the result is false.
		int countFlag = 0;
		List<ContentValues> listRule = query(db, tcid, VALUE_CHECK_YES);
		if (listRule != null && listRule.size() > 0)
		{
			for(int i=0; i<listRule.size(); i++)
			{
				// getAsInteger returns an Integer that is unboxed for the comparison with the int
				// key constant.
				if (listRule.get(i).getAsInteger("br_key") == BarcodeRule.VALUE_KEY_STYLE)
					countFlag++;
				else if (listRule.get(i).getAsInteger("br_key") == BarcodeRule.VALUE_KEY_COLOR)
					countFlag++;
				else if (listRule.get(i).getAsInteger("br_key") == BarcodeRule.VALUE_KEY_SIZE)
					countFlag++;
			}
		}
		//release
		if(listRule != null && listRule.size() > 0)
			listRule.clear();
		
		if (countFlag == 3)
			return true;
		else
			return false;
	}

	/**
	 * 按Key值修改数据记录
	 * @param db		SQLiteDatabase数据库实例
	 * @param tcid		对应款式分类
	 * @param values		更新数据
	 * @param key 		key值
	 * @return Boolean	返回状态
	 */
	public static Boolean updateByKey(SQLiteDatabase db, int tcid, ContentValues values, int key)
	{
		if (!UserAuth.validLogin())
			return false;
		
		Bundle userinfo = UserAuth.getLoginInfo();
		// Every row that matches merchant, store, category and key is updated, and only the
		// columns present in values change.
		String whereClause = "br_merchantid = ? AND br_storeid = ? AND br_tcid = ? AND br_key = ?";
		String[] whereArgs = new String[] {
				userinfo.getInt("merchantid") + "", 
				userinfo.getInt("storeid") + "",
				tcid + "",
				key + ""
		};
		int result = db.update(getTableName(), values, whereClause, whereArgs);

		// True if at least one row was changed; false if nothing matched or there was no login.
		return (result > 0) ? true : false;
	}
	
	/**
	 * 按Key值修改数据记录
	 * @param db		SQLiteDatabase数据库实例
	 * @param values		更新数据
	 * @param key 		key值
	 * @return Boolean	返回状态
	 */
	public static Boolean updateByKey(SQLiteDatabase db, ContentValues values, int key)
	{
		if (!UserAuth.validLogin())
			return false;
		
		Bundle userinfo = UserAuth.getLoginInfo();
		// Omits br_tcid, so rows with this key are updated in every category of the store.
		String whereClause = "br_merchantid = ? AND br_storeid = ? AND br_key = ?";
		String[] whereArgs = new String[] {
				userinfo.getInt("merchantid") + "", 
				userinfo.getInt("storeid") + "",
				key + ""
		};
		int result = db.update(getTableName(), values, whereClause, whereArgs);

		return (result > 0) ? true : false;
	}
	
	/**
	 * 删除数据
	 * @param db		SQLiteDatabase数据库
	 * @return Boolean	是否执行成功
	 */
	public static Boolean delete(SQLiteDatabase db)
	{
		if (!UserAuth.validLogin())
			return false;

		// A null whereClause deletes every row in the table, regardless of the merchant and store
		// of the login.
		int result = db.delete(getTableName(), null, null);
		return (result > 0) ? true : false;
	}
	
	/**
	 * 取得数据表初始化对象
	 * @return ContentValues 数据表初始化对象
	 */
	public static ContentValues getInsertColumn()
	{
		// Default row for insert: merchant, store and category start at 0. The scoped queries
		// match on the login's ids, so a row keeps being found only if the caller overwrites
		// these.
		ContentValues initialValues = new ContentValues();
		initialValues.put("br_merchantid", 0);
		initialValues.put("br_storeid", 0);
		initialValues.put("br_tcid", 0);
		initialValues.put("br_operuser", "");
		initialValues.put("br_key", 0);
		initialValues.put("br_name", "");
		initialValues.put("br_check", VALUE_CHECK_NO);
		initialValues.put("br_length", 0);
		// The add time comes from Function.getDateTime when this map is built, not when the row is
		// inserted.
		initialValues.put("br_addtime", Function.getDateTime(0, null));
		// Refresh time starts as an all-zero datetime string until an update sets it.
		initialValues.put("br_freshtime", "0000-00-00 00:00:00");
		initialValues.put("br_remark", "");

		return initialValues;
	}
	
	/**
	 * 结果集转数组
	 * @param cursor Cursor游标
	 * @return List<ContentValues> 集合对象
	 */
	public static List<ContentValues> cursorToList(Cursor cursor)
	{
		// A null cursor yields an empty list. The cursor is not closed here; each caller closes it
		// after conversion.
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (cursor != null)
		{
			// moveToNext on a fresh cursor goes to the first row, so every row is read exactly
			// once.
			while (cursor.moveToNext()) {
				data.add(getContentValues(cursor));
			}
			return data;
		}
		else
			return data;
	}

	/**
	 * 转换成ContentValues
	 * @param cursor Cursor游标
	 * @return resultData
	 */
	public static ContentValues getContentValues(Cursor cursor)
	{
		// Copies the current row only. Each known column is added if the cursor has it, so a
		// projection without these columns yields an empty map. Integer columns use getInt and
		// text columns use getString.
		ContentValues resultData = new ContentValues();
		if (cursor.getColumnIndex("br_id") != -1)
			resultData.put("br_id", cursor.getInt(cursor.getColumnIndex("br_id")));
		if (cursor.getColumnIndex("br_merchantid") != -1)
			resultData.put("br_merchantid", cursor.getInt(cursor.getColumnIndex("br_merchantid")));
		if (cursor.getColumnIndex("br_storeid") != -1)
			resultData.put("br_storeid", cursor.getInt(cursor.getColumnIndex("br_storeid")));
		if (cursor.getColumnIndex("br_tcid") != -1)
			resultData.put("br_tcid", cursor.getInt(cursor.getColumnIndex("br_tcid")));
		if (cursor.getColumnIndex("br_operuser") != -1)
			resultData.put("br_operuser", cursor.getString(cursor.getColumnIndex("br_operuser")));
		if (cursor.getColumnIndex("br_key") != -1)
			resultData.put("br_key", cursor.getInt(cursor.getColumnIndex("br_key")));
		if (cursor.getColumnIndex("br_name") != -1)
			resultData.put("br_name", cursor.getString(cursor.getColumnIndex("br_name")));
		if (cursor.getColumnIndex("br_check") != -1)
			resultData.put("br_check", cursor.getInt(cursor.getColumnIndex("br_check")));
		if (cursor.getColumnIndex("br_length") != -1)
			resultData.put("br_length", cursor.getInt(cursor.getColumnIndex("br_length")));
		if (cursor.getColumnIndex("br_addtime") != -1)
			resultData.put("br_addtime", cursor.getString(cursor.getColumnIndex("br_addtime")));
		if (cursor.getColumnIndex("br_freshtime") != -1)
			resultData.put("br_freshtime", cursor.getString(cursor.getColumnIndex("br_freshtime")));
		if (cursor.getColumnIndex("br_remark") != -1)
			resultData.put("br_remark", cursor.getString(cursor.getColumnIndex("br_remark")));
	
		return resultData;
	}

}
