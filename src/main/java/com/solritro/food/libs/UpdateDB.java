/*
 * Builds SQLite DDL strings from table names and column fragments and runs each one with execSQL.
 * Adding columns runs as one batch inside a transaction, while the table and index builders
 * execute immediately and let SQLException propagate. Values are concatenated straight into the
 * SQL text.
 */
package com.solritro.food.libs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import java.util.Map;

@SuppressLint("UseSparseArrays")
public class UpdateDB {
	
	/**
	 * 更新表
	 * @param table:表名
	 * @param dh：数据库
	 * @param ctx：页面
	 * @param update：key,add SQL 
	 */
	 public static void updateTableAddColumn(String table,SQLiteDatabase dh,Context ctx,Map<Integer,String> update){
		 String sql = "";
		 if(update==null||update.size()==0){
			return;
		 }
		 dh.beginTransaction();
		 // Keys are looked up by index, so they must run from 0 to size-1. For example, {0:"age
		 // INTEGER"} on table food gives alter table 'food' add age INTEGER.
		 for (int i = 0; i < update.size(); i++) {
			 sql = "alter  table  '" + table +"' add "+update.get(i).toString();
			 // exeSQL catches each failure, so the transaction is still marked successful and the
			 // remaining columns are applied.
			 exeSQL(dh,ctx,sql);
		 }
		 dh.setTransactionSuccessful();
		 dh.endTransaction();
	 }
	 /**
	  * 修改表
	  * @param dh
	  * @param ctx
	  * @param delete 
	  */
	 public static void updateTableDeleteColumn(SQLiteDatabase dh,Context ctx,Map<String,String> delete){
		 String sql = "";
		 // The map must hold the keys "_table" and "_column".
		 sql = "  alter  table '"+delete.get("_table")+"'  drop  column  "+delete.get("_column");
		 exeSQL(dh,ctx,sql);
		
	 }
	 /**
	  * 增加表
	  * @param db
	  * @param ctx
	  * @param _table 
	  */
	 public static void addTable(SQLiteDatabase db,Context ctx,String _table,String[] columns){
		 StringBuffer sb = new StringBuffer();
		 for (int i = 0; i < columns.length; i++) {
			 // Every column gets a trailing comma, so the appended column named signed completes
			 // the list, e.g. (id INTEGER,name TEXT,   signed INTEGER ROWID).
			 sb.append(columns[i] + ",");
		}
		 String sql =  " create table      '" + _table + "' (  " + sb.toString() + "   signed INTEGER ROWID   )";
		 Log.e("SQL创建新表", sql);
		 System.out.println(db.isOpen());
		 db.execSQL(sql);
	 }
		/**
		 * 创建表名
		 * 
		 * @param db
		 * @param tableName
		 */
		public static void createTable(SQLiteDatabase db, String tableName,String[] columns) {
			StringBuffer sb = new StringBuffer();
			int columnsLen = columns.length;
			for (int i = 0; i < columnsLen; i++) {
				// Commas go only between entries: {"id","name"} gives (id,name).
				sb.append(columns[i] + (i < (columnsLen - 1) ? "," : ""));
			}
			String sql = "CREATE TABLE " + tableName + " ";
			sql += "(" + sb.toString() + ")";
			Log.e("createTable", sql);
			db.execSQL(sql);
		}
		/**
		 * 创建表索引
		 * 
		 * @param db
		 * @param indexName
		 * @param tableName
		 * @param field
		 * @param orderBy
		 */
		public static void createIndex(SQLiteDatabase db,String indexName,String tableName,String field,String orderBy) {
			// A null order defaults to DESC.
			if (orderBy == null) {
				orderBy = "DESC";
			}
			String sql = "CREATE INDEX " + indexName + " ON " + tableName;
			sql += "(" + field + "   " + orderBy + ")";
			Log.e("createIndex", sql);
			db.execSQL(sql);
		}
		/**
		 * 操作SQL,如果抛出异常，则打印异常
		 * @param dh
		 * @param ctx
		 * @param sql
		 */
		private static void exeSQL(SQLiteDatabase dh,Context ctx,String sql){
			 // SQLException is printed and not rethrown, so callers cannot see the failure.
			 try {
				dh.execSQL(sql);
				
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		 private static void exesql(SQLiteDatabase db, Context ctx,Map<Integer, String> mm) {
			 try {
				// Keys must be 0 to size-1. If a statement throws, setTransactionSuccessful is
				// skipped and endTransaction rolls the batch back.
				db.beginTransaction();
				 Map<Integer, String> add = mm;
				 if (add.size() > 0) {
					 for (int i = 0; i < add.size(); i++) {
					 db.execSQL(add.get(i));
					}
				 }
				 
				 db.setTransactionSuccessful();
			} catch (SQLException e) {
				e.printStackTrace();
				Toast.makeText(ctx, "更新数据库失败！", Toast.LENGTH_SHORT).show();
			}finally{
				db.endTransaction();
				Toast.makeText(ctx, "更新数据库成功！", Toast.LENGTH_SHORT).show();
			}
		 }
}
