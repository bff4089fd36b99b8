/*
 * Reads barcode rows from DT_Barcodes for the logged-in merchant and store to list a product's
 * color and size choices. An instance wraps the database it is given. SearchColors returns a
 * product's distinct colors. SearchSizes takes one of those colors and returns size, code and name
 * rows for it. Both look up the product by bc_prodcode when Pcode is non-empty and by bc_prodname
 * otherwise, and both order rows by bc_addtime descending.
 */
package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.solritro.food.inc.UserAuth;

import java.util.ArrayList;
import java.util.List;

/**
 * 采购
 */
public class Pur_newSQL {
	private SQLiteDatabase db;
	
	/**
	 * These are the table and column names read back from the cursors.
	 */
	private final String _TABLE1 = "DT_Barcodes"; 
	private final String _NAME = "bc_nameone";
	private final String _PRODCODE = "bc_prodcode";
	private final String _NAMESIZE = "bc_namesize";
	private final String _NAMECOLOR = "bc_namecolor";
	
	
	public Pur_newSQL(SQLiteDatabase db){
		this.db = db;
	}
	public List<String> SearchColors(String text,String Pcode ){

		List<String> _list = new ArrayList<String>();
		if(!UserAuth.validLogin()){
			return _list;
		}
		Bundle bl = UserAuth.getLoginInfo();
		int _merchantid = bl.getInt("merchantid");
		int _storeid = bl.getInt("storeid");
		
		String table = _TABLE1;//表 
		String [] columns ={"bc_namecolor" };//列名 去重
		String selection = "bc_merchantid = ? AND bc_storeid = ? ";//条件
		String name = "" ;
		// A non-empty Pcode takes priority, and text is used only when Pcode is null or empty.
		if(Pcode !=null && !Pcode.equals("")){
			name= Pcode ;
			selection = selection+" AND bc_prodcode =?" ;
		}else{
			 name = text ;
			 selection = selection+" AND bc_prodname =?" ;
	 }
		String[] selectionArgs = { _merchantid + "" , _storeid + "", name};

		//查询的结果是一个游标- cursor
		Cursor cursor =db.query(table, columns, selection, selectionArgs, "bc_namecolor",null, "bc_addtime desc");
		 while (cursor.moveToNext()) {

				if (cursor.getColumnIndex(_NAMECOLOR)!=-1 ) {
					_list.add(cursor.getString(cursor.getColumnIndex(_NAMECOLOR)));
				}
				
			}
		 
			
		Log.d("list",_list.toString());
		
		
	
		if (cursor != null) cursor.close();
		return _list;
	}

	/**
	 * Returns one ContentValues per matching barcode, each holding up to the keys bc_namesize,
	 * bc_prodcode and bc_nameone. There is no grouping, so the same size can appear more than
	 * once.
	 */
	public ArrayList<ContentValues> SearchSizes(String text, String Pcode,
			String color) {
		ArrayList<ContentValues> _list = new ArrayList<ContentValues>();
		if(!UserAuth.validLogin()){
			return _list;
		}
		Bundle bl = UserAuth.getLoginInfo();
		int _merchantid = bl.getInt("merchantid");
		int _storeid = bl.getInt("storeid");
		
		String table = _TABLE1;//表 
		String [] columns ={"bc_namesize","bc_prodcode","bc_nameone" };//列名
		String selection = "bc_merchantid = ? AND bc_storeid = ? ";//条件
		String name = "" ;
		if(Pcode !=null && !Pcode.equals("")){
			name= Pcode ;
			selection = selection+" AND bc_prodcode =?" ;
		}else{
			 name = text ;
			 selection = selection+" AND bc_prodname =?" ;
	 }
		 // The color condition is added after the product condition, so the arguments must stay in
		 // the order merchant, store, product, color.
		 selection =  selection +" AND bc_namecolor =?" ;
		
		String[] selectionArgs = { _merchantid + "" , _storeid + "", name ,color};

		//查询的结果是一个游标- cursor
		Cursor cursor =db.query(table, columns, selection, selectionArgs, null, null, "bc_addtime desc");
		while (cursor.moveToNext()) {
			 ContentValues _cv = new ContentValues();
					if (cursor.getColumnIndex(_NAMESIZE)!=-1 ) {
				_cv.put("bc_namesize", cursor.getString(cursor.getColumnIndex("bc_namesize")));
			}
					if (cursor.getColumnIndex(_PRODCODE)!=-1 ) {
				_cv.put("bc_prodcode", cursor.getString(cursor.getColumnIndex("bc_prodcode")));
			}
					if (cursor.getColumnIndex(_NAME)!=-1 ) {
				_cv.put("bc_nameone", cursor.getString(cursor.getColumnIndex("bc_nameone")));
			}
					_list.add(_cv);
			
			}
		if (cursor != null) cursor.close();
		Log.d("尺码很多的喔？", _list.toString());
		return _list;
	}
	
}
