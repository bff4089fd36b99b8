/*
 * Static helpers shared by pages: product-count queries, expiry and upload-day counters, app
 * install checks, barcode padding, a reset of notice flags in Config, barcode-rule versioning, and
 * a signed request for order numbers. getBarcodeRuleRemark writes the version marker that
 * removeOldBarcodeRule later checks, and removeOldBarcodeRule clears the product tables when the
 * stored rule lacks version 2. The class keeps no state of its own; its methods read and write
 * Config, shared preferences and the shared database.
 */
package com.solritro.food.pages.lib;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.solritro.food.inc.Config;
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DatabaseManager;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.SharedPreferenceUtil;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.sql.BarcodeRule;
import com.solritro.food.pages.sql.BarcodeSetting;
import com.solritro.food.pages.sql.Barcodes;
import com.solritro.food.pages.sql.PictureInfo;
import com.solritro.food.pages.sql.ProductDetail;
import com.solritro.food.pages.sql.ProductPurchase;
import com.solritro.food.pages.sql.ReserveAdjust;
import com.solritro.food.pages.sql.ReserveAllocation;
import com.solritro.food.pages.sql.Warehouse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageFunction {

	public static final String TAG = "PageFunction";

	public static int getUnFixpriceNum( SQLiteDatabase db ) {
		return ProductPurchase.queryUnFixpriceNum( db );
	}
	
	public static int getFixpriceNum( SQLiteDatabase db ) {
		return ProductPurchase.queryFixpriceNum( db );
	}
	
	/**
	 * Counts whole days since the stored timestamp, so a value from 4 days ago gives 4. A value
	 * shorter than 10 characters counts as missing, and a zero or negative span gives 0.
	 */
	public static int getUnUploadDays( Context context, int merchantid ) {
		int days = 0;
			
		String syssetingStr = "";
		
		SharedPreferenceUtil sp = new SharedPreferenceUtil( context );
		String deviceKey = "_SYSSETING_" + merchantid;
		syssetingStr = sp.read( deviceKey, null );
		
		// fall back to the first login day when no upload time is stored
		if( syssetingStr == null || syssetingStr.isEmpty() || syssetingStr.length() < 10 ) {
			deviceKey = "_SHARED_FIRST_LOGIN_DAY_" + merchantid;
			syssetingStr = sp.read( deviceKey, null );
		}
		
		if( syssetingStr != null && !syssetingStr.isEmpty() && syssetingStr.length() >= 10 ) {
			int[] daysArr = Function.getTimeBetween( syssetingStr, Function.getDateTime(0, null) );
			if( daysArr[0] > 0 ) {
				days = daysArr[0];
			}
		}
		return days;
	}
	
	/**
	 * Returns true unless the stored int is exactly 1; a missing key reads as 0, so a new key
	 * counts as a first visit.
	 */
	public static Boolean getFirstVisit( Context context, String key ) {
		SharedPreferenceUtil sp = new SharedPreferenceUtil( context );
		return sp.read( key, 0) != 1;
	}
	
	/**
	 * The two expiry getters fall back differently when the digit check fails: this one
	 * substitutes 10000, while getValidExpireDays substitutes 0.
	 */
	public static int getExpireDays( Context context, int merchantid ) {
		int days = UserAuth.getExpireDays();
		if( !ValidData.validDigits( ""+days ) ) days = 10000;
		return days;
	}
	
	public static int getValidExpireDays( Context context, int merchantid ) {
		int days = UserAuth.getValidExpireDays();
		if( !ValidData.validDigits( ""+days ) ) days = 0;
		return days;
	}
	
	public static Boolean hasUpdateVersion( Context context ) {
		int version = UserAuth.getVersion();
		// An update is reported only for a positive server version newer than the installed
		// version code.
		return version > 0 && version > Function.getVersionCode( context );
	}
	
	public static boolean appIsInstall( Context context, String packageName ) {
		
		if( packageName == null || "".equals( packageName ) )
            return false;
        
        try {
        	// A NameNotFoundException means the package is not installed, and a successful lookup
        	// means it is.
        	context.getPackageManager().getApplicationInfo( 
        			packageName, 
        			PackageManager.GET_UNINSTALLED_PACKAGES );
        	
        	return true;
        } 
        catch (PackageManager.NameNotFoundException e) {
        }
        return false;
	}
	
	public static boolean leposAppIsInstall( Context context ) {
		
		String packageName = "com.yeahka.mach.android.openpos";
		
		return appIsInstall( context, packageName );
	}
	
	/**
	 * A trimmed 12-character code gains a leading 0 and comes back trimmed, so 690123456789 with
	 * surrounding spaces becomes 0690123456789. Other lengths are returned as given, untrimmed,
	 * and null or blank input gives an empty string.
	 */
	public static String getAllBarcode( String barcode ) {
		
		if( barcode == null || ( "" + barcode ).trim().length() == 0 ) {
			barcode = "";
		}
		else {
			if( ( "" + barcode ).trim().length() == 12 ) {
				barcode = "0" + barcode.trim();
			}
		}
		
		return barcode;
	}
	
	/**
	 * Puts every notice flag and counter in Config back to its idle value: flags false, counters
	 * 0, count fields -1 and the retcount flags true.
	 */
	public static void resetNoticesState() {
		//库存预警 回滚
		Config.newsOfRestoreUp = false;
		Config.up = 0;
		Config.restore_count_up = -1;
		Config.retcount_up = true;
		//库存预警 退单
		Config.newsOfRestoreDown = false;
		Config.down = 0;
		Config.restore_count_down = -1;
		Config.retcount_down = true;
		//冷菜热菜统计
		Config.coldSale = false;
		Config.cold = 0;
		Config.sale_count_cold = -1;
		Config.retcount_sale_cold = true;
		Config.hotSale = false;
		Config.hot = 0;
		Config.sale_count_hot = -1;
		Config.retcount_sale_hot = true;
		//清除未定义商品
		Config.undefine = false;
		Config.undefineNumber = 0;
		//清除上传未上传条数
		Config.upload = false;
		Config.uploadDay = 0;
		//通知重新下载最新商品信息
		Config.updatePrice = false;
		Config.updateNumber = 0;
		//通知版本更新
		Config.updateVersion = false;		
	}
	
	/**
	 * Produces {"remark":[{"rule_version":2}]}, the shape that removeOldBarcodeRule parses from
	 * br_remark.
	 */
	public static String getBarcodeRuleRemark() {
		JSONObject jobj = new JSONObject();
		JSONArray remarkArr = new JSONArray();
		
		JSONObject item = new JSONObject();
		try {
			item.put( "rule_version", 2 );
		} catch (JSONException e) {
			e.printStackTrace();
		}
		remarkArr.put( item );
		
		try {
			jobj.put( "remark", remarkArr );
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jobj.toString();
	}
	/**
	 * Deletes rows from the barcode, product, warehouse, reserve and picture tables through the
	 * helper's database.
	 */
	public static void removeOldProducts( Context context, DatabaseHelper dh ) {
		BarcodeRule.delete( dh.getDb() );
		BarcodeSetting.delete( dh.getDb() );
		Barcodes.delete( dh.getDb() );
		ProductDetail.delete( dh.getDb() );
		ProductPurchase.delete( dh.getDb() );
		Warehouse.delete( dh.getDb() );
		ReserveAllocation.delete( dh.getDb() );
		ReserveAdjust.delete( dh.getDb() );
		
		PictureInfo.delete( dh.getDb() );
	}
	
	/**
	 * Keeps product data only when the first checked barcode rule carries rule_version 2. A remark
	 * without that key, JSON that fails to parse and leaves version empty, or any other version
	 * clears the data. Both return paths release the database through DatabaseManager.dbDestory.
	 */
	public static void removeOldBarcodeRule( Context context ) {
		
		DatabaseHelper dh = DatabaseManager.getInstance( context );
		List<ContentValues> list = BarcodeRule.query( dh.getDb(), BarcodeRule.VALUE_CHECK_YES );
		
		if( list == null || list.size() == 0 ) {
			// A missing or empty result means the old products are cleared before the database
			// is released.
			if( list == null || list.size() == 0 ) {
				removeOldProducts( context, dh );
			}
			DatabaseManager.dbDestory();
			
			return;
		}
		
		String remark = "" + list.get(0).getAsString( "br_remark" );
		
		if( remark.indexOf("rule_version") == -1 ) {
			removeOldProducts( context, dh );
		}
		else {
			String version = "";
			try {
				JSONArray remarkArr = new JSONObject( remark ).getJSONArray( "remark" );
				JSONObject remarkObj = remarkArr.getJSONObject( 0 );
				// getString returns the int 2 as the text 2, so a remark written by
				// getBarcodeRuleRemark compares equal below.
				version = "" + remarkObj.getString( "rule_version" );
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if( ! version.equals( "2" ) ) {
				removeOldProducts( context, dh );
			}
		}
		
		DatabaseManager.dbDestory();
		
	}
	
	/**
	 * Returns null when the context is null, there is no valid login, or building the JSON fails;
	 * otherwise returns the array from HttpConnect.httpClientGet for the signed getBatchNum
	 * request.
	 */
	public static String[] getOrderNo( Context context, String type ) {
		String[] result = null;
		
		if( context == null || ! UserAuth.validLogin() ) {
			return result;
		}
		
		Bundle loginInfo = UserAuth.getLoginInfo();
		JSONObject jsonObject = new JSONObject();
		
		String json = null;
		int versioncode = Function.getVersionCode(context);
		String versionname = Function.getVersionName(context);
		
		try {
			jsonObject.put(
					"appversion", 
					"" + versioncode + "_" + versionname );
			jsonObject.put( "appos", "android_pad_food" );
			jsonObject.put( "oper", loginInfo.getString("user") );
			jsonObject.put( "deviceid", loginInfo.getString("deviceid") );
			jsonObject.put( "OS_MERCHANTID", loginInfo.getInt("merchantid") );
			jsonObject.put( "OS_STOREID", loginInfo.getInt("storeid") );
			// A null type is sent as an empty string.
			jsonObject.put( "OS_TYPE", type != null ? type : "" );
			
			json = jsonObject.toString();
			Log.e( TAG, "getOrderidFromNetwork json = " + json );
		} 
		catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		if ( json != null ) {
			String act = "getBatchNum";
			// The signature is computed over the raw JSON before URL encoding; if encoding fails,
			// the unencoded JSON goes into the URL.
			String sign = Function.getSign(act, json);
			try {
				json = URLEncoder.encode(json, "UTF-8");
			} 
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
			
			Log.e( TAG, "getOrderidFromNetwork urlStr = " + urlStr );
			result = HttpConnect.httpClientGet(urlStr);
		}
		
		return result;
	}
	
}
