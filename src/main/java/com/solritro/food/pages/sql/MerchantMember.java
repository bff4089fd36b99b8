/*
 * Wraps a member table in a local SQLite database with static insert, query, update and delete
 * helpers, each limited to the logged-in merchant (and sometimes its store). Every method first
 * asks UserAuth whether a login is valid. Without one, queries return an empty list, the count
 * returns -1, and writes return false without touching the database. Otherwise the method reads
 * merchantid, and sometimes storeid, from the login Bundle and binds them as selection arguments.
 * Query results go through cursorToList and getContentValues, which turn each row into a
 * ContentValues keyed by column name; the caller's cursor is then closed.
 */
package com.solritro.food.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.solritro.food.inc.UserAuth;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 会员表
 */
public class MerchantMember{

    // 数据表名称
    private static final String _TABLE = "DT_MerchantMember";
    public static String getTableName(){
        return _TABLE;
    }
    
    /**
     * 插入一条数据的方法。
     * 
     * @param db 数据库操作对象
     * @param values 写入数据的键值对
     * @return 执行insert语句是否成功
     */
    public static Boolean insert(SQLiteDatabase db, ContentValues values){
        if( !UserAuth.validLogin() ){
            return false;
        }else if( values != null && values.size() > 0 ){
            // SQLiteDatabase.insert returns the new row id, or -1 on error, so any other value
            // counts as success.
            return db.insert(_TABLE, null, values) != -1;
        }else{
            // Null or empty values are rejected here rather than passed to insert, so an empty row
            // is never written.
            return false;
        }
    }
    
    /**
     * 将会员备注信息的数据变成键值对形式保存
     * @param json
     * @return
     */
    public static ContentValues JSONRemarks(String json){
        // Keys and values come from indexes 1 and 2 of each inner array; index 0 is ignored. For
        // example [[7,"color","red"]] gives color=red.
        ContentValues remarks = new ContentValues();
        try {
            JSONArray remarkJsArr = new JSONArray(json);

            for(int i=0; i< remarkJsArr.length();++i){
                JSONArray curJs = remarkJsArr.getJSONArray(i);
                // A repeated key overwrites the earlier value, so the last entry wins.
                remarks.put(curJs.getString(1), curJs.getString(2));
            }
        } catch (JSONException e) {
            // On a parse error the loop stops and the method returns the entries read so far,
            // possibly none, instead of throwing.
            e.printStackTrace();
        }
        return remarks;
    }
    
    /**
     * 将会员备注信息的数据变成键值对形式保存
     * @param json
     * @return
     */
    public static LinkedHashMap<String,String> JSONRemark(String json){
        // Parses the same input as JSONRemarks but into a LinkedHashMap, which keeps keys in
        // first-insertion order. A repeated key keeps its first position but takes the last value.
        LinkedHashMap<String,String> remark = new LinkedHashMap<String, String>();
        try {
            JSONArray remarkJsArr = new JSONArray(json);

            for(int i=0; i< remarkJsArr.length();++i){
                JSONArray curJs = remarkJsArr.getJSONArray(i);
               
                remark.put(curJs.getString(1), curJs.getString(2));
            }
        } catch (JSONException e) {
            // As in JSONRemarks, malformed input gives a partial or empty map, not an exception.
            e.printStackTrace();
        }
        return remark;
    }
    
    /**
     * 查询所有有效会员
     * 
     * @param db        数据库操作对象
     * @param LimitSta  分页查询开始位置
     * @param LimitEnd  查询条数
     * @return query resualt is a list
     */
    public static List<ContentValues> queryAll(SQLiteDatabase db, int LimitSta, int LimitEnd) {
        
        if( !UserAuth.validLogin() ){
            return new ArrayList<ContentValues>();
        }
        
        // The merchant id is read from the login info and compared as text; only rows with
        // mm_valid equal to 1 (VALUES_VALID_YES) are returned.
        Bundle userinfo = UserAuth.getLoginInfo();
        String   selection = "mm_merchantid = ? AND  mm_valid = ? ";
        String[] selectionArgs = {userinfo.getInt("merchantid")+"","1"};

        // Newest members come first, so paging walks from the most recent mm_addtime backwards.
        String orderby = "mm_addtime desc";
        Cursor cursor;
        
        // A start of -1 turns paging off and returns every match; LimitEnd is then ignored.
        if(LimitSta == -1){
        	cursor = db.query(_TABLE, null, selection, selectionArgs, null, null, orderby);
        }else{
            // The limit string follows SQLite's "offset,count" form. For example LimitSta=20 and
            // LimitEnd=10 give "20,10", which skips 20 rows and returns rows 21 to 30.
            String Limit = LimitSta+","+LimitEnd;
        	cursor = db.query(_TABLE, null, selection, selectionArgs, null, null, orderby, Limit);
        }
        
        List<ContentValues> data = cursorToList(cursor);
        // cursorToList does not close the cursor, so each query method closes it after converting.
        cursor.close();
        return data;
    }
    
    /**
     * 按等级查询有效会员
     * 
     * @param db        数据库操作对象
     * @param level		分页查询的等级
     * @param LimitSta  分页查询开始位置
     * @param LimitEnd  查询条数
     * @return query resualt is a list
     */
    public static List<ContentValues> queryMembersByLevel(SQLiteDatabase db, int level, int LimitSta, int LimitEnd) {
        
        if( !UserAuth.validLogin() ){
            return new ArrayList<ContentValues>();
        }
        
        Bundle userinfo = UserAuth.getLoginInfo();
        // Same filter and paging as queryAll, plus an exact match on mm_level, with the level
        // bound as text.
        String   selection = "mm_merchantid = ? AND mm_valid = ? AND mm_level = ? ";
        String[] selectionArgs = {userinfo.getInt("merchantid")+"","1",level+""};

        String orderby = "mm_addtime desc";
        Cursor cursor;
        
        // As in queryAll, -1 means no paging.
        if(LimitSta == -1){
        	cursor = db.query(_TABLE, null, selection, selectionArgs, null, null, orderby);
        }else{
            String Limit = LimitSta+","+LimitEnd;
        	cursor = db.query(_TABLE, null, selection, selectionArgs, null, null, orderby, Limit);
        }
        
        List<ContentValues> data = cursorToList(cursor);
        cursor.close();
        return data;
    }
    
    /**
     * query all records of the current merchant in table. 
     * 
     * @param db the database to query
     * @return query resualt is a list
     */
    public static List<ContentValues> query(SQLiteDatabase db) {

        if( !UserAuth.validLogin() ){
            return new ArrayList<ContentValues>();
        }
        
        Bundle userinfo = UserAuth.getLoginInfo();
        // Only the merchant is filtered here: invalid members and rows from every store are
        // included, and no order is set.
        String   selection = "mm_merchantid = ?";
        String[] selectionArgs = {userinfo.getInt("merchantid")+""};

        Cursor cursor = db.query(_TABLE, null, selection, selectionArgs, null, null, null);
        List<ContentValues> data = cursorToList(cursor);
        cursor.close();
        
        return data;
    }
    
    /**
     * 查询有关于会员的所有信息：手机号、卡号和会员号
     * 
     * @param member 通过member查询所有有效会员表
     * @return 会员的信息
     */
    public static List<ContentValues> queryByDetail(SQLiteDatabase db, String member) {

        if( !UserAuth.validLogin() ){
            return new ArrayList<ContentValues>();
        }
        
        Bundle userinfo = UserAuth.getLoginInfo();
        // One search value is matched against mobile, member and card number at once, so a string
        // that happens to equal another member's mobile and this member's card number returns both
        // rows.
        String   selection = "mm_merchantid = ? and (mm_mobile = ? or mm_member = ? or mm_cardno = ?)"
        						+ " and  mm_valid = ? ";
        // The same argument is bound three times, once for each placeholder inside the
        // parentheses, in the same order as the clause.
        String[] selectionArgs = {userinfo.getInt("merchantid")+"",member, member, member, "1"};

        Cursor cursor = db.query(_TABLE, null, selection, selectionArgs, null, null, null);
        List<ContentValues> data = cursorToList(cursor);
        cursor.close();
        
        return data;
    }
    
    /**
     * 查询有关查询会员的信息
     * 
     * @param db
     * @param name
     * @return 查询会员的信息
     */
    public static List<ContentValues> queryByFullName(SQLiteDatabase db, String name) {

        if( !UserAuth.validLogin() ){
            return new ArrayList<ContentValues>();
        }
        
        Bundle userinfo = UserAuth.getLoginInfo();
        // Exact, case-sensitive equality on mm_member; no partial or LIKE matching is done.
        String   selection = "mm_merchantid = ? and mm_member = ? and  mm_valid = ? ";
        String[] selectionArgs = {userinfo.getInt("merchantid")+"",name,  "1"};

        Cursor cursor = db.query(_TABLE, null, selection, selectionArgs, null, null, null);
        List<ContentValues> data = cursorToList(cursor);
        cursor.close();
        
        return data;
    }
    
    /**
     * 查询有关会员的信息
     * @param db
     * @param number
     * @return 会员信息
     */
    public static List<ContentValues> queryByCardNumber(SQLiteDatabase db, String number) {

        if( !UserAuth.validLogin() ){
            return new ArrayList<ContentValues>();
        }
        
        Bundle userinfo = UserAuth.getLoginInfo();
        String   selection = "mm_merchantid = ? and mm_cardno = ? and  mm_valid = ? ";
        // Only valid members are matched. queryByCardno, by contrast, also returns rows where
        // mm_valid is not 1.
        String[] selectionArgs = {userinfo.getInt("merchantid")+"",number,  "1"};

        Cursor cursor = db.query(_TABLE, null, selection, selectionArgs, null, null, null);
        List<ContentValues> data = cursorToList(cursor);
        cursor.close();
        
        return data;
    }
    
    /**
     * 通过会员卡编号获取对应的数量，主要用于客户端校验会员卡存在性
     * 如果返回值 < 0 表示查询有误
     * 
     * @param db
     * @param storeid
     * @param cardno
     * @return 查询到的记录数
     */
    public static int queryCountByCardno(SQLiteDatabase db, int storeid, String cardno) {

        if( !UserAuth.validLogin() ){
            // -1 only marks a missing login; a valid login with no matching card gives 0.
            return -1;
        }
        
        Bundle userinfo = UserAuth.getLoginInfo();
        String   selection = "mm_merchantid = ? AND mm_storeid = ? AND mm_cardno = ?";
        // Unlike the list queries, this count ignores mm_valid, so invalidated cards still count.
        // Concatenating with "" turns a null card number into the text "null".
        String[] selectionArgs = {userinfo.getInt("merchantid")+"",storeid+"",cardno+""};

        // The projection is an aggregate aliased as count, so the cursor holds one row whose value
        // is read by that alias.
        Cursor cursor = db.query(_TABLE, new String[]{"count(*) as count"}, selection, selectionArgs, null, null, null);
        int count = 0;
        // Count stays 0 if the cursor is empty or the alias column is not found.
        if( cursor.getCount() > 0 ){

            cursor.moveToNext();
            if( cursor.getColumnIndex("count") != -1 ){
                count = cursor.getInt(cursor.getColumnIndex("count"));
            }
        }
        cursor.close();
        return count;
        
    }
    
    /**
     * 通过会员卡号修改会员的信息.
     * 
     * @param db        数据库操作对象
     * @param values    修改值
     * @param pCardno    修改条件
     * @return          是否修改成功
     */
    public static Boolean updateByCarno(SQLiteDatabase db, ContentValues values, String pCardno) {

        if( !UserAuth.validLogin() ){
            return false;
        }
        
        Bundle userinfo = UserAuth.getLoginInfo();
        
        // An empty card number is rejected before the update. Without it the clause would target
        // rows whose mm_cardno is the empty string.
        if( pCardno.length() <= 0 ){
            return false;
        }
        
        String whereClause = "mm_merchantid = ? AND mm_cardno = ?";
        // All stores of the merchant are matched, so a card number shared across stores updates
        // every such row.
        String[] whereArgs = {userinfo.getInt("merchantid")+"",pCardno};

        int affect = db.update(_TABLE, values, whereClause, whereArgs);
        // Zero affected rows, meaning no matching card, returns false, just as a missing login
        // does.
        if( affect <= 0 ){
            return false;
        }else{
            return true;
        }
    }
    
    /**
     * 更新会员信息
     * 
     * @param db
     * @param values
     * @param storeid
     * @param pCardno
     * @return
     */
    public static Boolean updateByCarno(SQLiteDatabase db, ContentValues values, int storeid, String pCardno) {

        if( !UserAuth.validLogin() ){
            return false;
        }
        
        Bundle userinfo = UserAuth.getLoginInfo();
        
        // Same empty-card check as the two-argument overload.
        if( pCardno.length() <= 0 ){
            return false;
        }
        
        String whereClause = "mm_merchantid = ? AND mm_storeid = ? AND mm_cardno = ?";
        // Here the store comes from the caller rather than the login, so a different store of the
        // same merchant can be updated.
        String[] whereArgs = {userinfo.getInt("merchantid")+"",storeid+"",pCardno};

        int affect = db.update(_TABLE, values, whereClause, whereArgs);
        if( affect <= 0 ){
            return false;
        }else{
            return true;
        }
    }
    
    /**
     * 更新会员信息通过给定的id
     * 
     * @param db        数据库操作对象
     * @param values    修改值
     * @param id        修改条件
     * @return          是否修改成功
     */
    public static Boolean updateById(SQLiteDatabase db, ContentValues values, int id) {

        if( !UserAuth.validLogin() ){
            return false;
        }
        
        Bundle userinfo = UserAuth.getLoginInfo();
        
        String whereClause = "mm_merchantid = ? AND mm_storeid = ? AND mm_id = ?";
        // Both merchant and store come from the login info, so an id belonging to another store of
        // the merchant updates nothing and returns false.
        String[] whereArgs = {userinfo.getInt("merchantid")+"", userinfo.getInt("storeid")+"", id+""};

        int affect = db.update(_TABLE, values, whereClause, whereArgs);
        if( affect <= 0 ){
            return false;
        }else{
            return true;
        }
    }
    
  /**
   * 将会员置为无效，并更新刷新时间
   * @param db
   * @param cardno 会员卡号
   * @param FreshTime  刷新时间
   * @return true 成功，false 失败
   */
    public static boolean update(SQLiteDatabase db , String cardno , String FreshTime){

        // Starts false so that a missing login falls through to the same false result as an update
        // that matched no rows.
        boolean isValid = false;

        if( UserAuth.validLogin() ){

            Bundle userinfo = UserAuth.getLoginInfo();
            
            String whereClause = "mm_merchantid = ? and mm_storeid = ? and mm_cardno = ?";
            // Store id is taken from the login, unlike updateByCarno with an explicit storeid.
            String[] whereArgs = {userinfo.getInt("merchantid")+"",userinfo.getInt("storeid")+"",cardno};

            ContentValues cv = new ContentValues();
            // Marks the member invalid instead of deleting the row; the list queries then skip it
            // because they require mm_valid = 1.
            cv.put("mm_valid", VALUES_VALID_NO);
            // An empty FreshTime leaves mm_freshtime unchanged; any other string is written as
            // given.
            if(!FreshTime.equals("")) cv.put("mm_freshtime" , FreshTime);

            int affect = db.update(_TABLE, cv, whereClause, whereArgs);
            isValid =  affect > 0;
        }

        return isValid;
    }
    
    /**
     * delete a record with the given card number in table. 
     * 
     * @param db the database to delete
     * @param pCardno
     * @return is deleted success
     */
    public static Boolean delete(SQLiteDatabase db, String pCardno) {
        
        if( !UserAuth.validLogin() ){
            return false;
        }else{
        	
            Bundle userinfo = UserAuth.getLoginInfo();

            String whereClause = "mm_merchantid = ?  AND mm_cardno = ?";
            // Deletes across every store of the merchant; a null card number becomes the text
            // "null".
            String[] whereArgs = {userinfo.getInt("merchantid")+"","" + pCardno};

            int affect = db.delete(_TABLE, whereClause, whereArgs);
            return affect > 0;
        }
    }
    
    /**
     * delete a record with the given store and card number in table. 
     * 
     * @param db the database to delete
     * @param storeid
     * @param pCardno
     * @return is deleted success
     */
    public static Boolean delete(SQLiteDatabase db, int storeid, String pCardno) {
        
        if( !UserAuth.validLogin() ){
            return false;
        }else{
            
            Bundle userinfo = UserAuth.getLoginInfo();

            String whereClause = "mm_merchantid = ? AND mm_storeid = ? AND mm_cardno = ?";
            // Same as the two-argument delete but limited to the given store.
            String[] whereArgs = {userinfo.getInt("merchantid")+"",storeid+"","" + pCardno};

            int affect = db.delete(_TABLE, whereClause, whereArgs);
            return affect > 0;
        }
    }
    
    /**
     * delete records by id, or by card number when id is null. 
     * 
     * @param db the database to delete
     * @param pId
     * @param pCardno
     * @return is deleted success
     */
    public static Boolean delete(SQLiteDatabase db, Integer pId, String pCardno) {
        
        if( !UserAuth.validLogin() ){
            return false;
        }else{
            Bundle userinfo = UserAuth.getLoginInfo();

            // The base clause limits deletion to the logged-in merchant and store; one extra
            // condition is appended below.
            String whereClause = "mm_merchantid = ? and mm_storeid = ?";
            String[] whereArgs = {userinfo.getInt("merchantid")+"",userinfo.getInt("storeid")+""};

            // An id takes priority: when pId is set, pCardno is ignored.
            if( pId != null ){
            	whereClause += " and mm_id = ?";
            	// The whole argument array is rebuilt so its length matches the three placeholders
            	// now in the clause.
            	whereArgs = new String[]{userinfo.getInt("merchantid")+"",userinfo.getInt("storeid")+"",pId+""};
            }else if( pCardno != null ){
                whereClause += " and mm_cardno = ?";
                whereArgs = new String[]{userinfo.getInt("merchantid")+"",userinfo.getInt("storeid")+"",pCardno+""};
            	
            }
            // When both pId and pCardno are null, only the base clause applies, so every row of
            // this merchant and store is deleted.
            int affect = db.delete(_TABLE, whereClause, whereArgs);
            return affect > 0;
        }
    }
    
    /**
     * 查询有关查询会员的信息
     * 
     * @param db
     * @param pCardno
     * @return
     */
    public static List<ContentValues> queryByCardno(SQLiteDatabase db, String pCardno) {

        if( !UserAuth.validLogin() ){
            return new ArrayList<ContentValues>();
        }
        
        Bundle userinfo = UserAuth.getLoginInfo();
        String   selection = "mm_merchantid = ?  and mm_cardno = ?";
        // No mm_valid condition, so invalidated members are returned too; queryByCardNumber
        // restricts to valid ones.
        String[] selectionArgs = {userinfo.getInt("merchantid")+"",pCardno};

        Cursor cursor = db.query(_TABLE, null, selection, selectionArgs, null, null, null);
        List<ContentValues> data = cursorToList(cursor);
        cursor.close();
        
        return data;
    }
    
    /**
     * 删除全部会员数据
     * 
     * @param db
     * @return
     */
    public static Boolean delete(SQLiteDatabase db) {
        if( !UserAuth.validLogin() ){
            return false;
        }else{
            // A null where clause makes SQLite delete every row in the table, for all merchants
            // and stores. A table that was already empty returns false.
            int affect = db.delete(_TABLE, null, null);
            return affect > 0;
        }
    }
 
    /**
     * Cursor转换. 
     * 
     * @param cursor the cursor, may be null
     * @return List<ContentValues>
     */
    public static List<ContentValues> cursorToList(Cursor cursor) {

        // A null cursor yields an empty list instead of an exception.
        List<ContentValues> data = new ArrayList<ContentValues>();
        if( cursor != null ){
            // Rows are read from the cursor's current position onward, so a cursor already moved
            // past some rows gives only the rest.
            while (cursor.moveToNext()) {
                data.add(getContentValues(cursor));
            }
        }
        return data;
    }
    
    /**
     * Get ContnetValue from a cursor. 
     * 
     * @param cursor the cursor.
     * @return ContentValues object
     */
    public static ContentValues getContentValues(Cursor cursor) {
    	
        // Each column is copied only if the cursor's projection contains it, so a query with a
        // narrow column list gives ContentValues holding just those keys.
        ContentValues cv = new ContentValues();

        if( cursor.getColumnIndex("mm_id") != -1 ){
            // Id, merchant, store, sex, id type, level, scores and valid flag are read as int,
            // mm_buyamount as double, and the remaining columns as String.
            cv.put("mm_id", cursor.getInt(cursor.getColumnIndex("mm_id")));
        }

        if ( cursor.getColumnIndex("mm_merchantid") != -1 ){
            cv.put("mm_merchantid",cursor.getInt(cursor.getColumnIndex("mm_merchantid")));
        }
        
        if ( cursor.getColumnIndex("mm_storeid") != -1 ){
            cv.put("mm_storeid",cursor.getInt(cursor.getColumnIndex("mm_storeid")));
        }
        
        if ( cursor.getColumnIndex("mm_operuser") != -1 ){
            cv.put("mm_operuser",cursor.getString(cursor.getColumnIndex("mm_operuser")));
        }
        
        if ( cursor.getColumnIndex("mm_member") != -1 ){
            cv.put("mm_member",cursor.getString(cursor.getColumnIndex("mm_member")));
        }
        
        if ( cursor.getColumnIndex("mm_contact") != -1 ){
            cv.put("mm_contact",cursor.getString(cursor.getColumnIndex("mm_contact")));
        }
        
        if ( cursor.getColumnIndex("mm_sex") != -1 ){
            cv.put("mm_sex",cursor.getInt(cursor.getColumnIndex("mm_sex")));
        }
        
        if ( cursor.getColumnIndex("mm_mobile") != -1 ){
            cv.put("mm_mobile",cursor.getString(cursor.getColumnIndex("mm_mobile")));
        }
        
        if ( cursor.getColumnIndex("mm_cardno") != -1 ){
            cv.put("mm_cardno",cursor.getString(cursor.getColumnIndex("mm_cardno")));
        }
        
        if ( cursor.getColumnIndex("mm_phone") != -1 ){
            cv.put("mm_phone",cursor.getString(cursor.getColumnIndex("mm_phone")));
        }
        
        if ( cursor.getColumnIndex("mm_email") != -1 ){
            cv.put("mm_email",cursor.getString(cursor.getColumnIndex("mm_email")));
        }
        
        if ( cursor.getColumnIndex("mm_zipcode") != -1 ){
            cv.put("mm_zipcode",cursor.getString(cursor.getColumnIndex("mm_zipcode")));
        }
        
        if ( cursor.getColumnIndex("mm_address") != -1 ){
            cv.put("mm_address",cursor.getString(cursor.getColumnIndex("mm_address")));
        }
        
        if ( cursor.getColumnIndex("mm_idtype") != -1 ){
            cv.put("mm_idtype",cursor.getInt(cursor.getColumnIndex("mm_idtype")));
        }
        
        if ( cursor.getColumnIndex("mm_idno") != -1 ){
            cv.put("mm_idno",cursor.getString(cursor.getColumnIndex("mm_idno")));
        }
        
        if ( cursor.getColumnIndex("mm_birthday") != -1 ){
            cv.put("mm_birthday",cursor.getString(cursor.getColumnIndex("mm_birthday")));
        }
        
        if ( cursor.getColumnIndex("mm_level") != -1 ){
            cv.put("mm_level",cursor.getInt(cursor.getColumnIndex("mm_level")));
        }
        
        if ( cursor.getColumnIndex("mm_totalscore") != -1 ){
            cv.put("mm_totalscore",cursor.getInt(cursor.getColumnIndex("mm_totalscore")));
        }
        
        if ( cursor.getColumnIndex("mm_validscore") != -1 ){
            cv.put("mm_validscore",cursor.getInt(cursor.getColumnIndex("mm_validscore")));
        }
        
        if ( cursor.getColumnIndex("mm_lastbuydate") != -1 ){
            cv.put("mm_lastbuydate",cursor.getString(cursor.getColumnIndex("mm_lastbuydate")));
        }
        
        if ( cursor.getColumnIndex("mm_buyamount") != -1 ){
            cv.put("mm_buyamount",cursor.getDouble(cursor.getColumnIndex("mm_buyamount")));
        }
        
        if ( cursor.getColumnIndex("mm_valid") != -1 ){
            cv.put("mm_valid",cursor.getInt(cursor.getColumnIndex("mm_valid")));
        }
        
        if ( cursor.getColumnIndex("mm_effective") != -1 ){
            cv.put("mm_effective",cursor.getString(cursor.getColumnIndex("mm_effective")));
        }
        
        if ( cursor.getColumnIndex("mm_expiration") != -1 ){
            cv.put("mm_expiration",cursor.getString(cursor.getColumnIndex("mm_expiration")));
        }
        
        if ( cursor.getColumnIndex("mm_addtime") != -1 ){
            cv.put("mm_addtime",cursor.getString(cursor.getColumnIndex("mm_addtime")));
        }
        // mm_freshtime is the column written by update() when it marks a member invalid.
        if( cursor.getColumnIndex("mm_freshtime") != -1 ){
            cv.put("mm_freshtime" , cursor.getString(cursor.getColumnIndex("mm_freshtime")));
        }
        
        if ( cursor.getColumnIndex("mm_remark") != -1 ){
            cv.put("mm_remark",cursor.getString(cursor.getColumnIndex("mm_remark")));
        }
        return cv;
    }
   
    /**
     * 会员有效状态 (mm_valid) 的取值
     */
    public static final int VALUES_VALID_NO = 0;
    /**
     * The list queries bind the literal "1" for mm_valid, which equals VALUES_VALID_YES; update()
     * writes VALUES_VALID_NO.
     */
    public static final int VALUES_VALID_YES = 1;

}
