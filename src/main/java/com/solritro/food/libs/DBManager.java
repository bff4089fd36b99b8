/*
 * Locates, creates and opens SQLite database files named <name>.s3db. It prefers external storage
 * when that is mounted and falls back to the app's internal databases directory. A missing file is
 * first created by copying a bundled raw resource, and a DatabaseHelper for it is then cached in a
 * static map by name. getDb returns a handle for a name, opening the file directly on external
 * storage or through the helper otherwise. dbDestory and removeHelper close and forget a cached
 * helper, and deleteDbFile removes the file and its journal.
 */
package com.solritro.food.libs;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.util.Log;

import com.solritro.food.pages.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class DBManager {
    /**
     * Key used to look up a cached helper when the caller passes a null or empty name.
     */
    private final String TABLE = "_TABLE_";
    private static final String _PACKAGE_NAME = "com.solritro.food.pages";
    private static final int _DB_RAW_PATH = R.raw.leshou_food; // 首次安装需要添加的数据库文件
    private static DBManager instance;
    private static final String _DIRECTORY_NAME = "com.leshou";
    /**
     * Built as "/data" followed by the absolute data directory path, the package name and its
     * databases folder.
     */
    private static final String _DB_PATH = "/data"
            + Environment.getDataDirectory().getAbsolutePath() + "/"
            + _PACKAGE_NAME + "/databases/"; // 数据库文件存放目录
    /**
     * Directory on external storage used whenever it is mounted; the trailing slash lets file
     * names be appended directly.
     */
    public static final String _DB_PATH2 = Environment
            .getExternalStorageDirectory().getPath()
            + "/"
            + _DIRECTORY_NAME + "/";
    /**
     * Static and shared by all callers, keyed by database name; created lazily on the first
     * getDbHelper call.
     */
    private static Map<String, DatabaseHelper> mDbHelpers = null;

    /**
     * Lazily creates the single shared instance on first call.
     */
    public static DBManager getInstance() {
        if (instance == null) {
            instance = new DBManager();
        }
        return instance;
    }

    /**
     * The choice is made on every call from the current mount state. Paths built at different
     * times may therefore point to different directories if storage is mounted or unmounted in
     * between.
     */
    public static String getDbPath() {
        String ret = "";
        if (existSDCard()) {
            ret = _DB_PATH2;
        } else {
            ret = _DB_PATH;
        }

        return ret;
    }

    /**
     * For the name "shop" on mounted storage this gives _DB_PATH2 + "shop.s3db".
     */
    private static String getPathDb(String tablename) {
        return getDbPath() + tablename + ".s3db";
    }

    private int getDbRawPath() {
        return _DB_RAW_PATH;
    }

    private static boolean existSDCard() {
        if (android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            return true;
        } else
            return false;
    }

    /**
     * Returns the cached helper for a name. When none is cached and a context is given, it ensures
     * the file exists through CreateDB, builds a helper for <name>.s3db and caches it. Without a
     * context nothing is created, and an uncached name yields null.
     */
    public DatabaseHelper getDbHelper(Context context, String tableName) {
        if (mDbHelpers == null) {
            mDbHelpers = new HashMap<String, DatabaseHelper>();
        }
        DatabaseHelper ret = null;
        if (tableName == null || tableName.equals("")) {
            if (mDbHelpers.containsKey(TABLE)) {
                ret = mDbHelpers.get(TABLE);
            }
        } else {
            if (mDbHelpers.containsKey(tableName)) {
                ret = mDbHelpers.get(tableName);
            }
        }

        // The null-context check lets dbDestory look up a helper without ever creating a database
        // file.
        if (context != null && ret == null) {
            CreateDB(context, tableName);
            ret = new DatabaseHelper(context, tableName + ".s3db");
            mDbHelpers.put(tableName, ret);
        }
        return ret;
    }

    public void removeHelper(String tableName) {
        if (tableName != null && mDbHelpers != null
                && mDbHelpers.containsKey(tableName)) {
            Log.e("DBManager", "removeHelper table = " + tableName
                    + " close()");
            mDbHelpers.get(tableName).close();
            mDbHelpers.remove(tableName);
        }

    }

    /**
     * 检查数据库文件是否存在
     *
     * @return 存在则返回true否则返回false
     */
    public static boolean checkDataBase(String tablename) {
        // Checks only the path under the current getDbPath, so a file in the other location is not
        // seen.
        try {
            File f = new File(getPathDb(tablename));
            if (f.exists()) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 复制raw目录下的数据库文件到数据库目录下
     *
     * @param myContext 上下文
     * @throws IOException
     */
    public void copyDataBase(Context myContext, String tablename)
            throws IOException {
        // 取得raw目录下数据库文件的流
        InputStream myInput = myContext.getResources().openRawResource(getDbRawPath());
        // 指向当前数据库文件
        String outFileName = getPathDb(tablename);
        // FileOutputStream replaces any existing file at this path with the copied resource.
        OutputStream myOutput = new FileOutputStream(outFileName);
        int count = -1;
        byte[] buffer = new byte[1024];
        // read returns -1 at the end of the stream, which ends the loop; each pass copies at most
        // 1024 bytes.
        while ((count = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, count);
        }
        // Close the streams
        myOutput.flush();
        myInput.close();
        myOutput.close();
    }

    /**
     * 创建数据库文件
     *
     * @param context 上下文
     */
    public void CreateDB(Context context, String tablename) {
        boolean bExists = false;

        // An existing file is left untouched, so the bundled copy only seeds databases that are
        // not yet present.
        bExists = checkDataBase(tablename);
        if (!bExists) {
            File dirFile = new File(getDbPath());
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            File dbf = new File(getPathDb(tablename));
            try {
                if (!dbf.exists()) {
                    copyDataBase(context, tablename);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On mounted external storage the file is opened directly by path, bypassing the helper's
     * getWritableDatabase. The helper is still required, because a null helper makes this return
     * null. Any SQLite or runtime error is logged and also results in null.
     */
    public SQLiteDatabase getDb(Context context, String tableName) {
        DatabaseHelper dbhelper = getDbHelper(context, tableName);
        SQLiteDatabase dbs = null;
        if (dbhelper != null) {
            try {
                if (existSDCard()) {
                    dbs = SQLiteDatabase.openOrCreateDatabase(
                            getPathDb(tableName), null);
                } else {
                    dbs = dbhelper.getWritableDatabase();
                }

            } catch (SQLiteDatabaseLockedException e)

            {
                Log.d("DBManager", "getDb SQLiteDatabaseLockedException");
            } catch (SQLiteDatabaseCorruptException e) {
                Log.d("DBManager", "getDb SQLiteDatabaseCorruptException");
            } catch (SQLiteException e) {
                Log.d("DBManager", "getDb SQLiteException");
            } catch (SQLException e) {
                Log.d("DBManager", "getDb SQLException");
            } catch (RuntimeException e) {
                Log.d("DBManager", "getDb RuntimeException");
            }
        }
        return dbs;
    }

    public void dbDestory(String tableName) {
        // A null context means getDb returns null for a name with no cached helper, so nothing is
        // closed or removed.
        SQLiteDatabase db = getDb(null, tableName);
        Log.e("DBManager", "dbDestory table = " + tableName + " db = " + db);
        if (db != null) {
            Log.e("DBManager", "dbDestory table = " + tableName + " db.close()");
            db.close();
            removeHelper(tableName);
        }
    }

    /**
     * Deletes <name>.s3db and its -journal file under the current getDbPath, ignoring whether each
     * delete succeeds; returns false only for a null name.
     */
    public Boolean deleteDbFile(String tableName) {
        if (tableName == null) {
            return false;
        }
        String path = DBManager.getDbPath();
        String filename = tableName + ".s3db";
        String tmpFile = tableName + ".s3db-journal";
        File file = new File(path + filename);
        if (file.exists()) {
            file.delete();
        }
        File file2 = new File(path + tmpFile);
        if (file2.exists()) {
            file2.delete();
        }
        return true;
    }
}
