/*
 * Keeps picture records in the SQLite table DT_PictureInfo and manages the folder on external
 * storage that holds picture files. Each record ties a picture to a source kind, one of the
 * VALUES_PICFROM_ codes, and a source id, scoped by merchant and store. queryDefaultPicture and
 * the filtered delete read merchantid and storeid from UserAuth.getLoginInfo() once
 * UserAuth.validLogin() passes. getInsertColumn supplies a full set of default columns that a
 * caller can fill in and pass to insert, and reads return ContentValues built by getContentValues
 * through cursorToList.
 */
package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.Function;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PictureInfo {

	private static final String _TABLE = "DT_PictureInfo";

	/**
	 * Folder name that getPictureSrc appends to DatabaseHelper._DB_PATH2.
	 */
	public static final String PICTURE_FOLDER = "picture";
	
	public static final int VALUES_PICFROM_PURCHASE = 10000;
	public static final int VALUES_PICFROM_PRODUCT = 10001;
	public static final int VALUES_PICFROM_SUPPLIER = 10002;
	public static final int VALUES_PICFROM_BARCODERULE = 10003;
	public static final int VALUES_PICFROM_PRESALE_LIKE = 10004;

	public static final int VALUES_DEFAULT_NO = 0;
	public static final int VALUES_DEFAULT_YES = 1;

	public static final int VALUES_PICTYPE_DEFAULT = 0;
	public static final int VALUES_PICTYPE_THUMBNAILS = 1;

	public static final int VALUES_SYNCHRONOUS_NO = 0;
	public static final int VALUES_SYNCHRONOUS_YES = 1;

	/**
	 * @title 获取图片的保存路径
	 * @return
	 */
	public static final String getPictureSrc() {
		// Plain string concatenation; no separator is inserted between the two parts.
		return DatabaseHelper._DB_PATH2 + PICTURE_FOLDER;
	}

	/**
	 * @title 创建保存图片的文件夹
	 * @return
	 */
	public static Boolean createDirSDCard() {
		// Returns true whenever external storage reports MEDIA_MOUNTED, first creating the folder
		// and any missing parents if it does not exist; otherwise returns false without touching
		// the file system.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File dir = new File(getPictureSrc());

			if (!dir.exists()) {
				dir.mkdirs();
			}

			return true;
		}

		return false;
	}

	public static String getTableName() {
		return _TABLE;
	}

	/**
	 * Counts the sqlite_master tables with this name; true only when the first row holds a count
	 * above zero.
	 */
	public static Boolean isTableExists(SQLiteDatabase db) {
		String sql = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='"
				+ PictureInfo.getTableName() + "'";
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
			return true;
		}

		return false;
	}

	/**
	 * Writes values as given; false when not logged in, when values is null or empty, or when
	 * insert returns -1.
	 */
	public static Boolean insert(SQLiteDatabase db, ContentValues values) {
		if (!UserAuth.validLogin()) {
			return false;
		}

		if (values != null && values.size() > 0) {
			return db.insert(_TABLE, null, values) != -1;
		} else {
			return false;
		}
	}

	/**
	 * Returns every record for all merchants and stores, with no login check and no ordering.
	 */
	public static List<ContentValues> queryAll(SQLiteDatabase db) {
		Cursor cursor = db.query(_TABLE, null, null, null, null, null, null);

		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}

	/**
	 * Runs the same unfiltered query as queryAll.
	 */
	public static List<ContentValues> query(SQLiteDatabase db) {
		Cursor cursor = db.query(_TABLE, null, null, null, null, null, null);

		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}

	public static List<ContentValues> queryDefaultPicture(SQLiteDatabase db,
			int pPicfrom, int pFromid) {
		if (!UserAuth.validLogin()) {
			return new ArrayList<ContentValues>();
		}

		Bundle userinfo = UserAuth.getLoginInfo();
		String where = "pi_merchantid = ? AND pi_storeid = ? AND pi_picfrom = ? AND pi_fromid = ?";

		String[] whereArgs = {
				userinfo.getInt("merchantid") + "",
				userinfo.getInt("storeid") + "",
				pPicfrom + "", pFromid + "" };

		// The LIMIT text rides at the end of the ORDER BY string, which SQLite accepts because
		// ORDER BY is the last clause built, so at most one row returns. A record with pi_default
		// 1 beats one with 0, and among equals the latest pi_addtime wins; not logged in or no
		// match gives an empty list.
		String orderby = "pi_default DESC,pi_addtime DESC LIMIT 0,1";

		Cursor cursor = db.query(_TABLE, null, where, whereArgs, null, null,
				orderby);

		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		return list;
	}

	/**
	 * Removes every record for all merchants and stores; false when not logged in or when nothing
	 * was there to delete.
	 */
	public static Boolean delete(SQLiteDatabase db) {
		if (!UserAuth.validLogin()) {
			return false;
		}

		int rowAffected = db.delete(_TABLE, null, null);
		if (rowAffected > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Removes every record of one source kind and id within the logged-in merchant and store; true
	 * only when at least one row was deleted.
	 */
	public static Boolean delete(SQLiteDatabase db, int pPicfrom, int pFromid) {
		if (!UserAuth.validLogin()) {
			return false;
		}

		Bundle userinfo = UserAuth.getLoginInfo();
		String where = "pi_merchantid = ? AND pi_storeid = ? AND pi_picfrom = ? AND pi_fromid = ?";

		String[] whereArgs = {
				userinfo.getInt("merchantid") + "",
				userinfo.getInt("storeid") + "",
				pPicfrom + "", pFromid + "" };

		int rowAffected = db.delete(_TABLE, where, whereArgs);
		if (rowAffected > 0) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Template for a new record: ids 0, empty strings, source kind product, not default, default
	 * picture type and not synchronized. pi_addtime is taken at call time from
	 * Function.getDateTime(0, null), and callers overwrite the fields they know before calling
	 * insert.
	 */
	public static ContentValues getInsertColumn() {
		ContentValues cv = new ContentValues();
		cv.put("pi_merchantid", 0);
		cv.put("pi_storeid", 0);
		cv.put("pi_operuser", "");
		cv.put("pi_picfrom", VALUES_PICFROM_PRODUCT);
		cv.put("pi_fromid", 0);
		cv.put("pi_default", VALUES_DEFAULT_NO);
		cv.put("pi_picname", "");
		cv.put("pi_picsrc", "");
		cv.put("pi_pictype", VALUES_PICTYPE_DEFAULT);
		cv.put("pi_synchronous", VALUES_SYNCHRONOUS_NO);
		cv.put("pi_addtime", Function.getDateTime(0, null));
		cv.put("pi_picdesc", "");

		return cv;
	}

	/**
	 * Unlike MertailSellOrderDetail.cursorToList, this keeps rows even when their ContentValues is
	 * empty and leaves the cursor open, so each caller closes it, as the queries here do.
	 */
	public static List<ContentValues> cursorToList(Cursor pCursor) {
		List<ContentValues> data = new ArrayList<ContentValues>();
		if (pCursor != null) {
			while (pCursor.moveToNext()) {
				data.add(getContentValues(pCursor));
			}
			return data;
		} else {
			return data;
		}
	}

	/**
	 * Copies each pi_ column present in the cursor with the getter matching that column's stored
	 * kind; absent columns are left out of the map.
	 */
	public static ContentValues getContentValues(Cursor pCursor) {
		ContentValues cv = new ContentValues();

		if (pCursor.getColumnIndex("pi_id") != -1) {
			cv.put("pi_id", pCursor.getInt(pCursor.getColumnIndex("pi_id")));
		}

		if (pCursor.getColumnIndex("pi_merchantid") != -1) {
			cv.put("pi_merchantid",
					pCursor.getInt(pCursor.getColumnIndex("pi_merchantid")));
		}

		if (pCursor.getColumnIndex("pi_storeid") != -1) {
			cv.put("pi_storeid",
					pCursor.getInt(pCursor.getColumnIndex("pi_storeid")));
		}

		if (pCursor.getColumnIndex("pi_operuser") != -1) {
			cv.put("pi_operuser",
					pCursor.getString(pCursor.getColumnIndex("pi_operuser")));
		}

		if (pCursor.getColumnIndex("pi_picfrom") != -1) {
			cv.put("pi_picfrom",
					pCursor.getInt(pCursor.getColumnIndex("pi_picfrom")));
		}

		if (pCursor.getColumnIndex("pi_fromid") != -1) {
			cv.put("pi_fromid",
					pCursor.getInt(pCursor.getColumnIndex("pi_fromid")));
		}

		if (pCursor.getColumnIndex("pi_default") != -1) {
			cv.put("pi_default",
					pCursor.getInt(pCursor.getColumnIndex("pi_default")));
		}

		if (pCursor.getColumnIndex("pi_picname") != -1) {
			cv.put("pi_picname",
					pCursor.getString(pCursor.getColumnIndex("pi_picname")));
		}

		if (pCursor.getColumnIndex("pi_picsrc") != -1) {
			cv.put("pi_picsrc",
					pCursor.getString(pCursor.getColumnIndex("pi_picsrc")));
		}

		if (pCursor.getColumnIndex("pi_pictype") != -1) {
			cv.put("pi_pictype",
					pCursor.getInt(pCursor.getColumnIndex("pi_pictype")));
		}

		if (pCursor.getColumnIndex("pi_synchronous") != -1) {
			cv.put("pi_synchronous",
					pCursor.getInt(pCursor.getColumnIndex("pi_synchronous")));
		}

		if (pCursor.getColumnIndex("pi_addtime") != -1) {
			cv.put("pi_addtime",
					pCursor.getString(pCursor.getColumnIndex("pi_addtime")));
		}

		if (pCursor.getColumnIndex("pi_picdesc") != -1) {
			cv.put("pi_picdesc",
					pCursor.getString(pCursor.getColumnIndex("pi_picdesc")));
		}

		return cv;
	}
}
