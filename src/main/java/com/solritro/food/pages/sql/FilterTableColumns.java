package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.HashMap;
import java.util.Set;

/**
 * 对ContentValues进行过滤
 * 1.过滤掉表中不存在的表字段
 * 2.根据传入表名称, 读取表中字段并保存
 */
public class FilterTableColumns
{
    // 表字段数据
    public static HashMap<String, String> mTableColumns = null; //table_name, columns_list
    
    /**
     * 清空数据缓存
     */
    public static void clearTableColumns()
    {
        if( mTableColumns != null )
        {
            mTableColumns.clear();
            mTableColumns = null;
        }
    }
        
    /**
     * 通过SQL语句读取表字段, 并缓存到列表中
     * 
     * @param db
     * @param TableName
     * @return
     */
    public static String getColumns(SQLiteDatabase db, String TableName)
    {
        if( TableName == null || TableName.equals("") || db == null)
        	return null;
        
        if( mTableColumns == null )
            mTableColumns = new HashMap<String, String>();
        
        String columnStr  = null;
        try 
        {
            if( mTableColumns.containsKey(TableName) )
            {
                columnStr = mTableColumns.get(TableName);
            }

            // An empty cached string counts as a miss, so a table that returned no columns, such
            // as one not yet created, is queried again on the next call.
            if( columnStr == null || columnStr.length() <= 0 )
            {
                Cursor cursor = db.rawQuery("PRAGMA table_info("+ TableName +")", null);
                if( cursor == null )
                {
                    return null;
                }
                
                columnStr = "";
                while ( cursor.moveToNext() )
                {
                    String colName = "";
					if( cursor.getColumnIndex("name") != -1 )
						colName = cursor.getString(cursor.getColumnIndex("name"));
                    if( colName != null && colName.length() > 0 )
                    {
                        columnStr += colName +",";
                    }
                }
                mTableColumns.put(TableName, columnStr);
                cursor.close();
            }

        }catch ( SQLiteException e ){
            e.printStackTrace();
            return null;
            
        }catch ( SQLException e ){
            e.printStackTrace();
            return null;
        }
        return columnStr;
    }
    
    /**
     * 根据表获取表字段列表, 并对Vlues进行过滤
     * 过滤后的Value都是表中有的字段
     * 
     * @param db
     * @param TableName
     * @param Values
     * @return
     */
    public static ContentValues FilterContentValues(SQLiteDatabase db, String TableName, ContentValues Values)
    {
        try 
        {
            String tableColumn = getColumns(db, TableName);
            if( tableColumn == null || tableColumn.length() <= 0)
            {
                // With no column list available, the input is returned as it is rather than
                // emptied.
                return Values;
            }
            
            if( Values == null || Values.size() <= 0 )
            {
                return Values;
            }
            
            // tmpValues is the caller's own object, so removals change the ContentValues that was
            // passed in as well as the one returned.
            ContentValues tmpValues = Values;
            Set<String> keys = tmpValues.keySet();
            // Keys are copied to an array first, so removing entries inside the loop does not
            // modify the set being iterated.
            String[] keyArr = keys.toArray(new String[keys.size()]);
            
            for( int i = 0 ; i < keyArr.length ; i++ )
            {
                String key = keyArr[i];
                if( key != null && key.length() > 0 )
                {
                    if( tableColumn.indexOf(key+",") < 0 )
                    {
                        tmpValues.remove(key);
                    }
                }
            }
            
            return tmpValues;
        }
        catch (ArrayStoreException  e) 
        {
            e.printStackTrace();
            return Values;
        }
    }
    
    /**
     * 对表字段进行过滤
     * 
     * @param db
     * @param TableName
     * @param columnName
     * @return
     */
    public static Boolean FilterContentValues(SQLiteDatabase db, String TableName, String columnName)
    {
        String tableColumn = getColumns(db, TableName);
        if( tableColumn == null || tableColumn.length() <= 0)
        {
            return false;
        }
        
        // Uses the same comma-suffixed search: with columns "fb_id,fb_content,", "fb_content"
        // gives true, while a missing table or a failed lookup gives false.
        if( tableColumn.indexOf(columnName+",") < 0 )
        {
            return false;
        }
        else
        {
            return true;
        }
        
    }
}
