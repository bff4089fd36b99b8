/*
 * Persists app-wide and per-store values through SharedPreferenceUtil, with one static setter and
 * getter pair per key. Each call builds a fresh SharedPreferenceUtil from the given Context, so
 * this class holds no state between calls. Global values use a plain key. The account and
 * pushed-order entries append the merchant id and store id to their base key, so each merchant and
 * store pair gets its own entry. When nothing has been stored, each getter returns a fixed
 * default.
 */
package com.solritro.food.pages.lib;

import android.content.Context;
import android.os.Bundle;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.SharedPreferenceUtil;

/** 所有存放在SharedPreferences的key都统一定义在这里，各模块之间SharedPreferences存取不能用相同key
 */
public class PreferenceValues {

    /**
     * Each key is the class's fully qualified name plus the constant name, which keeps it distinct
     * from keys chosen by other modules.
     */
    public static final String KEY_ALL_TABLE_FRESHTIME = "com.solritro.food.pages.lib.PreferenceValues.KEY_ALL_TABLE_FRESHTIME";
    public static final String KEY_LAST_LOGIN_USER = "com.solritro.food.pages.lib.PreferenceValues.KEY_LAST_LOGIN_USER";
    public static final String KEY_APP_VERSION = "com.solritro.food.pages.lib.PreferenceValues.KEY_APP_VERSION";
    public static final String KEY_XINGE_TOKEN = "com.solritro.food.pages.lib.PreferenceValues.KEY_XINGE_TOKEN";
    public static final String KEY_LESHUA_ACCOUNT = "com.solritro.food.pages.lib.PreferenceValues.KEY_LESHUA_ACCOUNT";
    public static final String KEY_PUSH_ORDER = "com.solritro.food.pages.lib.PreferenceValues.KEY_PUSH_ORDER";
    public static final String KEY_DB_VERSION = "com.solritro.food.pages.lib.PreferenceValues.KEY_DB_VERSION";
    public static final String KEY_ORDER_LIST_NO = "com.solritro.food.pages.lib.PreferenceValues.KEY_ORDER_LIST_NO";
    
    /**
     * 保存所有表的update time
     * @param context
     * @param jsonString
     * @return true or false
     */
    static public boolean setAllTableFreshtime(Context context, String jsonString){
        SharedPreferenceUtil sp = new SharedPreferenceUtil(context);
        // The value is stored as an opaque string; nothing here parses or checks it as JSON.
        return sp.insert(KEY_ALL_TABLE_FRESHTIME, jsonString);
    }

    /**
     * 获取上一次从服务器获取的时间
     * @param context
     * @return
     */
    static public String getAllTableFreshtime(Context context){
        SharedPreferenceUtil sp = new SharedPreferenceUtil(context);
        // Returns null, not an empty string, when no refresh time was saved, so callers must check
        // for null.
        return sp.read(KEY_ALL_TABLE_FRESHTIME, null);
    }
    
    /**
     * 保存最后一个登录的用户
     * @param context
     * @param user
     * @return true or false
     */
    static public boolean setLastLoginUser(Context context, String user){
        SharedPreferenceUtil sp = new SharedPreferenceUtil(context);
        return sp.insert(KEY_LAST_LOGIN_USER, user);
    }

    /**
     * 获取上一次登录的用户
     * @param context
     * @return username
     */
    static public String getLastLoginUser(Context context){
        SharedPreferenceUtil sp = new SharedPreferenceUtil(context);
        // Defaults to an empty string when no user has been saved before.
        return sp.read(KEY_LAST_LOGIN_USER, "");
    }
    
    /**
     * 保存app版本号
     * @param context
     * @return true or false
     */
    static public boolean setAppVersion(Context context, int version){
        SharedPreferenceUtil sp = new SharedPreferenceUtil(context);
        return sp.insert(KEY_APP_VERSION, version);
    }

    /**
     * 获取app版本号
     * @param context
     * @return version
     */
    static public int getAppVersion(Context context){
        SharedPreferenceUtil sp = new SharedPreferenceUtil(context);
        // Returns 0 if setAppVersion has never been called for this preference store.
        return sp.read(KEY_APP_VERSION, 0);
    }
    
    
    /**
     * 保存信鸽token
     * @param context
     * @return true or false
     */
    static public boolean setXinGeToken(Context context, String token){
        SharedPreferenceUtil sp = new SharedPreferenceUtil(context);
        return sp.insert(KEY_XINGE_TOKEN, token);
    }

    /**
     * 获取信鸽token
     * @param context
     * @return token
     */
    static public String getXinGeToken(Context context){
        SharedPreferenceUtil sp = new SharedPreferenceUtil(context);
        // Empty string when no token has been saved.
        return sp.read(KEY_XINGE_TOKEN, "");
    }
    
    /**
     * 保存当前店铺乐刷账号
     * @param context
     * @return true or false
     */
    static public boolean setLeshuaAccount(Context context, String account){
        SharedPreferenceUtil sp = new SharedPreferenceUtil(context);
        // Stays false when there is no login info, so nothing is written and the caller learns
        // that the save did not happen.
        boolean iReturn = false;
        String tempKey = KEY_LESHUA_ACCOUNT;
        Bundle loginInfo = UserAuth.getLoginInfo();
        // The key format matches getLeshuaAccount: with merchantid 12 and storeid 3, the key
        // becomes KEY_LESHUA_ACCOUNT + "_12_3". A missing bundle entry reads as 0 through
        // Bundle.getInt, which gives a "_0" suffix part.
        if(null != loginInfo && loginInfo.size() > 0){   //按当前登录的商户和店铺区分key
            tempKey += "_" + loginInfo.getInt("merchantid");
            tempKey += "_" + loginInfo.getInt("storeid");
            iReturn = sp.insert(tempKey, account);
        }
        return iReturn;
    }
    /**
     * 保存指定店铺乐刷账号
     * @param context
     * @return true or false
     */
    static public boolean setLeshuaAccount(Context context, String account, int merchantid, int storeid){
        SharedPreferenceUtil sp = new SharedPreferenceUtil(context);
        String tempKey = KEY_LESHUA_ACCOUNT;
        // Uses the same suffix scheme as the login-based overload, so getLeshuaAccount with the
        // same two ids reads back a value saved here.
        tempKey += "_" + merchantid;
        tempKey += "_" + storeid;
        return sp.insert(tempKey, account);
    }

    /**
     * 获取当前店铺的乐刷账号
     * @param context
     * @return 乐刷账号
     */
    static public String getLeshuaAccount(Context context, int merchantid, int storeid){
        SharedPreferenceUtil sp = new SharedPreferenceUtil(context);
        // Must build the key exactly as the setters do; a change to the separator or order here
        // leaves previously saved accounts unreachable.
        String tempKey = KEY_LESHUA_ACCOUNT +"_"+merchantid +"_"+storeid;
        return sp.read(tempKey, "");
    }
    
    /**
     * 保存当前店铺的订单数据
     * @param context
     * @return true or false
     */
    static public boolean setPushOrders(Context context, String account, int merchantid, int storeid){
        SharedPreferenceUtil sp = new SharedPreferenceUtil(context);
        // The parameter named account carries the order data string. It is stored under
        // KEY_PUSH_ORDER with the merchant and store ids appended, e.g. ids 12 and 3 give
        // KEY_PUSH_ORDER + "_12_3".
        String tempKey = KEY_PUSH_ORDER;
        tempKey += "_" + merchantid;
        tempKey += "_" + storeid;
        return sp.insert(tempKey, account);
    }

    /**
     * 获取当前店铺的订单数据
     * @param context
     * @return 订单数据字符串
     */
    static public String getPushOrders(Context context, int merchantid, int storeid){
        SharedPreferenceUtil sp = new SharedPreferenceUtil(context);
        String tempKey = KEY_PUSH_ORDER +"_"+merchantid +"_"+storeid;
        // Empty string when no orders were saved for that merchant and store.
        return sp.read(tempKey, "");
    }
    
    /**
     * 保存当前数据库版本号
     * @param context
     * @return true or false
     */
    static public boolean setDbVersion(Context context, int version){
        SharedPreferenceUtil sp = new SharedPreferenceUtil(context);
        return sp.insert(KEY_DB_VERSION, version);
    }

    /**
     * 获取数据库版本号
     * @param context
     * @return version
     */
    static public int getDbVersion(Context context){
        SharedPreferenceUtil sp = new SharedPreferenceUtil(context);
        // Defaults to 1, not 0, when no database version has been saved.
        return sp.read(KEY_DB_VERSION, 1);
    }
    
    /**
     * 保存订单列表编号（日期,编号）
     * @param context
     * @return true or false
     */
    static public boolean setOrderListNo(Context context, String date, int no){
        SharedPreferenceUtil sp = new SharedPreferenceUtil(context);
        // Both parts go into one string joined by a comma: date "D" and no 7 are saved as "D,7".
        // Readers must split the string themselves.
        return sp.insert(KEY_ORDER_LIST_NO, date+","+no);
    }

    /**
     * 获取订单列表编号
     * @param context
     * @return 日期,编号
     */
    static public String getOrderListNo(Context context){
        SharedPreferenceUtil sp = new SharedPreferenceUtil(context);
        // Null when nothing was saved; otherwise the raw "date,no" string.
        return sp.read(KEY_ORDER_LIST_NO, null);
    }
    
}
