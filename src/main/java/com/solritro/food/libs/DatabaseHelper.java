/*
 * Keeps a prebuilt SQLite database file, copied from a raw resource, and hands out one static
 * connection to it that every instance shares. The file lives under external storage when it
 * reports mounted and under the app's databases directory otherwise. getDb checks that the file
 * exists and opens it through getMDb. If the MerchantStore table is missing it rebuilds the file
 * from the resource, and when the version stored in preferences is below 5 it runs the upGrde
 * steps. The remaining members run statements on that connection or check files, tables and
 * columns statically.
 */
package com.solritro.food.libs;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.solritro.food.pages.R;
import com.solritro.food.pages.lib.PreferenceValues;
import com.solritro.food.pages.sql.MerchantStore;
import com.solritro.food.pages.sql.UpdateDbFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@SuppressLint("UseSparseArrays")
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String _PACKAGE_NAME = "com.solritro.food.pages";
	private static final String _DIRECTORY_NAME = "com.leshou";
	
	/**
	 * Built by prefixing "/data" to the data directory path. On a data directory of "/data" this
	 * gives "/data/data/com.solritro.food.pages/databases/".
	 */
	public static final String _DB_PATH = "/data"
			+ Environment.getDataDirectory().getAbsolutePath() + "/"
			+ _PACKAGE_NAME + "/databases/";
	/**
	 * External location of the database, chosen by getDbPath over _DB_PATH whenever existSDCard is
	 * true.
	 */
	public static final String _DB_PATH2 = Environment
			.getExternalStorageDirectory().getPath()
			+ "/"
			+ _DIRECTORY_NAME
			+ "/"; 
	public static final String _DB_NAME = "leshou_food.s3db";
	/**
	 * Journal file that sits beside the database; deleteDb removes it together with the main file.
	 */
	public static final String _DB_NAME_CACHE = "leshou_food.s3db-journal";

	/**
	 * Target schema version, passed to SQLiteOpenHelper and to upGrde; raising it needs a matching
	 * step in upGrde.
	 */
	private static final int _VERSION = 5;
	/**
	 * Per-instance last known version, starting at 1 so the first getDb reads the stored version
	 * from preferences; upGrde sets it to _VERSION so later passes skip that read.
	 */
	private int _OLD_VERSION = 1;
	
	private static final int _DB_RAW_PATH = R.raw.leshou_food;

	/**
	 * Static, so dbDestory on any instance closes the connection for all of them, and a null value
	 * makes the next getDb reopen it.
	 */
	public static SQLiteDatabase mDb = null;
	private Context mContext = null;
	
	public DatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		this.setContext(context);
	}

	public DatabaseHelper(Context context, String name, int version) {
		this(context, name, null, version);
		this.setContext(context);
	}

	public DatabaseHelper(Context context, String name) {
		this(context, name, getVersion());
		this.setContext(context);
	}

	/**
	 * Only this constructor calls CreateDB, so only it copies the bundled database when the file
	 * is absent.
	 */
	public DatabaseHelper(Context context) {
		this(context, getDbName(), getVersion());
		this.setContext(context);
		CreateDB();
	}

	private void setContext(Context context) {
		mContext = context;
	}
	
	private Context getContext() {
		return mContext;
	}
	
	/**
	 * Opens only when there is no open connection. getWritableDatabase runs first so the
	 * framework's create and upgrade callbacks fire, but its result is kept only when no card is
	 * mounted; otherwise the external file is opened directly.
	 */
	public SQLiteDatabase getMDb() {
		try {
			if (mDb == null || !mDb.isOpen()) {
				SQLiteDatabase dbs = getWritableDatabase();
				if (!existSDCard()) {
					mDb = dbs;
				} else {
					mDb = SQLiteDatabase.openOrCreateDatabase(getPathDb(), null);
				}
			}
		} catch (SQLiteDatabaseLockedException s) {
			Log.d("DatabaseHelper", "getDb SQLiteDatabaseLockedException");
			this.dbDestory();
		} catch (SQLiteDatabaseCorruptException s) {
			Log.d("DatabaseHelper", "getDb SQLiteDatabaseCorruptException");
			this.dbDestory();
			throw s;
		} catch (SQLiteException s) {
			Log.d("DatabaseHelper", "getDb SQLiteException");
			this.dbDestory();
			throw s;
		} catch (SQLException e) {
			Log.d("DatabaseHelper", "getDb SQLException");
			this.dbDestory();
			throw e;
		} catch (RuntimeException e) {
			Log.d("DatabaseHelper", "getDb RuntimeException");
			this.dbDestory();
			throw e;
		}

		return mDb;
	}

	public SQLiteDatabase getDb() {
		if (!this.dbExists()) {
			this.dbDestory();
		}

		// Loops until a usable connection exists, sleeping 500 ms after each attempt that finds the
		// file locked. Any other failure to open is thrown to the caller.
		while (mDb == null) {
			this.getMDb();
			// A file that openOrCreateDatabase has just created empty has no tables, so it is
			// closed, deleted with its journal and copied again; mDb is null afterward and the
			// loop reopens it.
			if (mDb != null && !isTableExists(mDb, MerchantStore.getTableName()) ) {
				this.dbDestory();
				this.deleteDb();
				this.CreateDB();
			}
			
			if (mDb == null) {
				try {
					Thread.sleep(500L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				// Example: a stored version of 3 passes the inner check and upGrde applies only
				// the version4 and version5 steps.
				if (_OLD_VERSION < _VERSION) {
					_OLD_VERSION = PreferenceValues
							.getDbVersion(mContext);
					if (_OLD_VERSION < _VERSION) {
						Log.d("getDb", "_OLD_VERSION = " + _OLD_VERSION);
						this.upGrde(mDb, _OLD_VERSION, _VERSION);
					}

				}
			}
		}
		return mDb;
	}

	public void dbDestory() {
		if (mDb != null) {
			mDb.close();
			mDb = null;
		}
	}

	/**
	 * Left empty because the schema comes from the copied resource file.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}

	/**
	 * Works on the external file when one is mounted and runs upGrde only when
	 * Function.getVersionCode returns 37 or more. It closes only a connection it opened itself and
	 * leaves the framework's db open.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("onUpgrade", "oldVersion = " + oldVersion + " newVersion = "
				+ newVersion);
		SQLiteDatabase dbs; 
		
		if (!existSDCard()) {
			dbs = db;
		} else {
			dbs = SQLiteDatabase.openOrCreateDatabase(getPathDb(), null);
		}
		
		if (oldVersion < newVersion
				&& dbs != null && getContext() != null 
				&& Function.getVersionCode(getContext()) >= 37) {
			upGrde(dbs, oldVersion, newVersion);
			if (dbs != db && dbs.isOpen()) {
				dbs.close();
			}
		}
	}

	/**
	 * The steps are cumulative, each guarded by oldVersion: 1 runs all four, while 4 runs only
	 * version5. The result is stored in the field and in preferences so getDb does not repeat it.
	 */
	private void upGrde(SQLiteDatabase db, int oldVersion, int newVersion ) {

		if (oldVersion < 2) {
			UpdateDbFile.version2(this.getContext(), db);
		}
		
		if (oldVersion < 3) {
			UpdateDbFile.version3(this.getContext(), db);
		}
		
		if (oldVersion < 4) {
			UpdateDbFile.version4(this.getContext(), db);
		}
		
		if (oldVersion < 5) {
			UpdateDbFile.version5(this.getContext(), db);
		}
		
		_OLD_VERSION = _VERSION;
		PreferenceValues.setDbVersion(mContext, _VERSION);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("onDowngrade", "oldVersion = " + oldVersion + " newVersion = "
				+ newVersion);
	}

	public static int getVersion() {
		return _VERSION;
	}

	public static String getDbName() {
		return _DB_NAME;
	}
	
	public static String getCacheDbName() {
		return _DB_NAME_CACHE;
	}

	/**
	 * Re-evaluated on each call, so a change in mount state switches which file later calls use.
	 */
	public static String getDbPath() {
		if (existSDCard()) {
			return _DB_PATH2;
		} else {
			return _DB_PATH;
		}
	}

	private static String getPathDb() {
		return getDbPath() + getDbName();
	}

	/**
	 * Any exception from building or checking the File is reported as false.
	 */
	public static boolean checkDataBase() {
		try {
			File dbf = new File(getPathDb());
			if (dbf.exists()) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * An IOException from the copy is only printed, so callers get no signal; getDb later finds a
	 * missing or table-less file and rebuilds it.
	 */
	public void CreateDB() {
		if (!checkDataBase()) {

			File dir = new File(this.getDbPath());
			if (!dir.exists()) {
				dir.mkdirs();
			}

			File dbf = new File(this.getPathDb());
			try {
				if (!dbf.exists()) {
					this.copyDataBase();

				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * True only when the database file is present at the current path.
	 */
	public static Boolean dbExists() {
		if (!checkDataBase()) {
			return false;
		} else {
			File dbf = new File(getPathDb());

			if (!dbf.exists()) {
				return false;
			} else {
				return true;
			}
		}
	}

	private int getDbRawPath() {
		return  _DB_RAW_PATH;
	}

	/**
	 * Streams the resource in 1 KB chunks into the file at getPathDb, replacing its contents.
	 */
	public void copyDataBase() throws IOException {
		InputStream dbf = getContext().getResources().openRawResource(
				this.getDbRawPath());
		// The context is kept after the copy, so onUpgrade and upGrde can still run their
		// context-dependent parts.
		OutputStream os = new FileOutputStream(getPathDb());

		byte[] buffer = new byte[1024];
		int length;
		while ((length = dbf.read(buffer)) > 0) {
			os.write(buffer, 0, length);
		}

		os.flush();
		dbf.close();
		os.close();
	}

	/**
	 * True only for MEDIA_MOUNTED, so a read-only mount counts as no card.
	 */
	private static boolean existSDCard() {
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			return true;
		} else
			return false;
	}

	/**
	 * Deleting the journal too keeps a leftover rollback journal from being applied to a freshly
	 * copied file.
	 */
	public void deleteDb() {
		if (this.checkDataBase()) {
			File dbf = new File(this.getPathDb());
			if (dbf != null && dbf.exists()) {
				dbf.delete();
			}
			File dbf2 = new File(this.getDbPath() + this.getCacheDbName());
			if (dbf2 != null && dbf2.exists()) {
				dbf2.delete();
			}
		}
	}

	/**
	 * Writes a row with ct_type 12 that testdelete removes.
	 */
	public void testinsert() {
		String sql = " insert into ST_CheapType (ct_type,ct_name,ct_value) values (12,12,12) ";
		try {
			this.getDb().execSQL(sql);
		} catch (SQLException s) {
			s.printStackTrace();

		}
	}

	/**
	 * Runs any single statement; an SQLException is printed and not rethrown.
	 */
	public void insert(String sql) {
		try {
			this.getDb().execSQL(sql);
		} catch (SQLException s) {
			s.printStackTrace();

		}
	}

	/**
	 * SQLiteDatabase.insert returns -1 on failure, which gives false here.
	 */
	public boolean insert(String tableName, ContentValues values) {
		long rowId = this.getDb().insert(tableName, null, values);
		return rowId > 0;
	}

	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor select(String tableName) {
		return this.getDb().query(tableName, null, null, null, null, null, null);
	}

	public Cursor Select(String sql) {
		return this.getDb().rawQuery(sql, null);
	}

	/**
	 * True when the statement yields at least one row.
	 */
	public boolean query(String sql) {
		Cursor cursor = this.getDb().rawQuery(sql, null);
		if (cursor.getCount() > 0)
			return true;
		else
			return false;
	}

	/**
	 * idName is passed as the where clause, so it must hold one placeholder; for example, "id = ?"
	 * with id 7 binds "7".
	 */
	public int delete(String tableName, int id, String idName) {
		String[] pkValues = { Integer.toString(id) };
		return this.getDb().delete(tableName, idName, pkValues);
	}

	public int delete(String tableName, String whereClause, String[] whereArgs) {

		return this.getDb().delete(tableName, whereClause, whereArgs);

	}

	/**
	 * Unlike insert(String), failures propagate to the caller.
	 */
	public void delete(String sql) {

		this.getDb().execSQL(sql);

	}

	/**
	 * Returns false both when no row matched and when an SQLException occurred.
	 */
	public boolean update(String tableName, ContentValues values,
			String whereClause, String[] whereArgs) {
		try {
			int count = this.getDb()
					.update(tableName, values, whereClause, whereArgs);
			if (count > 0)
				return true;
			else
				return false;
		} catch (SQLException s) {
			s.printStackTrace();
			return false;
		}

	}

	public void testdelete() {
		String sql = "delete from ST_CheapType where ct_type = 12";
		try {
			this.getDb().execSQL(sql);
		} catch (SQLException s) {
			s.printStackTrace();

		}
	}

	/**
	 * LIMIT 0 returns the column names without any rows; an exception such as a missing table
	 * gives false. The table name is concatenated into the SQL, not bound.
	 */
	public static boolean checkColumnExist1(SQLiteDatabase db, String tableName,
			String columnName) {
		boolean result = false;
		Cursor cursor = null;
		try {
			cursor = db
					.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);

			result = null != cursor && cursor.getColumnIndex(columnName) != -1;
		} catch (Exception e) {
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Substring match on the table's CREATE statement, so columnName "name" also matches a table
	 * that contains only "ct_name".
	 */
	public static boolean checkColumnExists2(SQLiteDatabase db,
			String tableName, String columnName) {
		boolean result = false;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(
					"select * from sqlite_master where name = ? and sql like ?",
					new String[] { tableName, "%" + columnName + "%" });
			result = null != cursor && cursor.moveToFirst();
		} catch (Exception e) {
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Uses the database passed in, which shadows the static field of the same name.
	 */
	public static boolean isTableExists(SQLiteDatabase mDb, String tableName) {

		Cursor cursor = mDb
				.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?",
						new String[] { String.valueOf(tableName) });
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.close();
				return true;
			}
			cursor.close();
		}

		return false;
	}

}
