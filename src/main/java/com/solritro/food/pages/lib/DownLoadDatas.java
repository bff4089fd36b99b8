package com.solritro.food.pages.lib;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DatabaseManager;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.LSLog;
import com.solritro.food.libs.MD5;
import com.solritro.food.pages.sql.BarcodeAttr;
import com.solritro.food.pages.sql.BarcodeRule;
import com.solritro.food.pages.sql.BarcodeSetting;
import com.solritro.food.pages.sql.Barcodes;
import com.solritro.food.pages.sql.CheapType;
import com.solritro.food.pages.sql.FilterTableColumns;
import com.solritro.food.pages.sql.GrouponDetail;
import com.solritro.food.pages.sql.MaterialDetail;
import com.solritro.food.pages.sql.MaterialType;
import com.solritro.food.pages.sql.MemberDiscount;
import com.solritro.food.pages.sql.MemberType;
import com.solritro.food.pages.sql.MerchantMember;
import com.solritro.food.pages.sql.MerchantUser;
import com.solritro.food.pages.sql.PictureInfo;
import com.solritro.food.pages.sql.ProductAttr;
import com.solritro.food.pages.sql.ProductBaseInfo;
import com.solritro.food.pages.sql.ProductDetail;
import com.solritro.food.pages.sql.ProductType;
import com.solritro.food.pages.sql.RoleModule;
import com.solritro.food.pages.sql.RolesConfig;
import com.solritro.food.pages.sql.StoreElebalance;
import com.solritro.food.pages.sql.SupplierDetail;
import com.solritro.food.pages.sql.TotalAdvanceSale;
import com.solritro.food.pages.sql.TotalAllot;
import com.solritro.food.pages.sql.TotalBatch;
import com.solritro.food.pages.sql.TotalExchange;
import com.solritro.food.pages.sql.TotalGroupon;
import com.solritro.food.pages.sql.TotalPrepare;
import com.solritro.food.pages.sql.TotalProduct;
import com.solritro.food.pages.sql.TotalPurchase;
import com.solritro.food.pages.sql.TotalReturn;
import com.solritro.food.pages.sql.TotalSale;
import com.solritro.food.pages.sql.TotalSellProd;
import com.solritro.food.pages.sql.TotalWarehouse;
import com.solritro.food.pages.sql.Warehouse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownLoadDatas {
	/**
	 * When false, logE drops every message, so the request map, URL and raw response reach logcat
	 * only when this is true.
	 */
	private final Boolean isLog = false;  // 日志开关
	private final String TAG = "DownLoadData";

	private Context mContext;
	private int mVersionCode;
	private String mVersionName;
	private Handler mHandler;
	/**
	 * Per-table store of the last fresh time; a missing value makes the next download of that
	 * table start from scratch.
	 */
	private TableFreshtime mTableFreshtime;
	
	/**
	 * Non-null only while a download transaction is open: getTransactionDh creates it and begins
	 * the transaction, and closeTransactionDh ends it and sets it back to null.
	 */
	private DatabaseHelper mTransactionDh;
	/**
	 * Writes each downloaded row; it is recreated together with mTransactionDh, so it is built on
	 * the helper of the transaction that is currently open.
	 */
	private DownLoadDataExtend mDLDExtend;
	
	/**
	 * Rows received so far for mDownTable, which is also sent as the offset of the next page
	 * request; it is reset to 0 when the transaction closes.
	 */
	private int mDownsCount;
	/**
	 * Total row count the server reports for mDownTable; the per-table methods keep requesting
	 * pages while it exceeds mDownsCount.
	 */
	private int mDownsTotalCount;
	/**
	 * Table currently being downloaded. Only the JSON key equal to it moves the page counters, and
	 * it is the table whose fresh time is saved on commit.
	 */
	private String mDownTable = "";
	/**
	 * Latest _freshtime value seen in rows of the open transaction; it is saved to mTableFreshtime
	 * on commit and then cleared.
	 */
	private String mFreshtime;
	/**
	 * Latest _freshtime across every table this instance has downloaded; unlike mFreshtime, it is
	 * never cleared.
	 */
	private String mAllTableMaxTime;

	/**
	 * Failure message used when no login is present; sendBroadCast stays silent for any result
	 * whose message contains it.
	 */
	private String NO_NOTICE_STRING = "已退出登录";

	/**
	 * Action strings are both the keys DownLoadData dispatches on and the Intent actions under
	 * which that table's result is broadcast.
	 */
	public static final String ACTION_DT_MERCHANTUSER = "com.solritro.food.pages.lib.DownLoadData.ACTION_DT_MERCHANTUSER";
	public static final String ACTION_DT_MERCHANTSTORE = "com.solritro.food.pages.lib.DownLoadData.ACTION_DT_MERCHANTSTORE";
	public static final String ACTION_DT_PRODUCTTYPE = "com.solritro.food.pages.lib.DownLoadData.ACTION_DT_PRODUCTTYPE";
	public static final String ACTION_DT_PRODUCTDETAIL = "com.solritro.food.pages.lib.DownLoadData.ACTION_DT_PRODUCTDETAIL";
	public static final String ACTION_DT_PRODUCTBASEINFO = "com.solritro.food.pages.lib.DownLoadData.ACTION_DT_PRODUCTBASEINFO";
	public static final String ACTION_DT_PRODUCTATTR = "com.solritro.food.pages.lib.DownLoadData.ACTION_DT_PRODUCTATTR";
	public static final String ACTION_DT_MATERIALTYPE = "com.solritro.food.pages.lib.DownLoadData.ACTION_DT_MATERIALTYPE";
	public static final String ACTION_DT_MATERIALDETAIL = "com.solritro.food.pages.lib.DownLoadData.ACTION_DT_MATERIALDETAIL";
	public static final String ACTION_DT_PICTUREINFO = "com.solritro.food.pages.lib.DownLoadData.ACTION_DT_PICTUREINFO";
	public static final String ACTION_DT_ROLEMODULE = "com.solritro.food.pages.lib.DownLoadData.ACTION_DT_ROLEMODULE";
	public static final String ACTION_DT_ROLESCONFIG = "com.solritro.food.pages.lib.DownLoadData.ACTION_DT_ROLESCONFIG";
	public static final String ACTION_DT_WAREHOUSE = "com.solritro.food.pages.lib.DownLoadData.ACTION_DT_WAREHOUSE";
	public static final String ACTION_DT_STOREELEBALANCE = "com.solritro.food.pages.lib.DownLoadData.ACTION_DT_STOREELEBALANCE";
	public static final String ACTION_ST_CHEAPTYPE = "com.solritro.food.pages.lib.DownLoadData.ACTION_ST_CHEAPTYPE";
	
	public static final String ACTION_DT_BARCODESETTING = "com.solritro.food.pages.lib.DownLoadData.ACTION_DT_BARCODESETTING";
	public static final String ACTION_DT_BARCODEATTR = "com.solritro.food.pages.lib.DownLoadData.ACTION_DT_BARCODEATTR";
	public static final String ACTION_DT_BARCODERULE = "com.solritro.food.pages.lib.DownLoadData.ACTION_DT_BARCODERULE";
	public static final String ACTION_DT_BARCODES = "com.solritro.food.pages.lib.DownLoadData.ACTION_DT_BARCODES";
	
	public static final String ACTION_DT_MEMBERDISCOUNT = "com.solritro.food.pages.lib.DownLoadData.ACTION_DT_MEMBERDISCOUNT";
	public static final String ACTION_DT_MEMBERTYPE = "com.solritro.food.pages.lib.DownLoadData.ACTION_DT_MEMBERTYPE";
	public static final String ACTION_DT_MERCHANTMEMBER = "com.solritro.food.pages.lib.DownLoadData.ACTION_DT_MERCHANTMEMBER";
	
	public static final String ACTION_DT_SUPPLIERDETAIL = "com.solritro.food.pages.lib.DownLoadData.ACTION_DT_SUPPLIERDETAIL";
	public static final String ACTION_DT_TOTALPURCHASE = "com.solritro.food.pages.lib.DownLoadData.ACTION_DT_TOTALPURCHASE";
	public static final String ACTION_DT_TOTALWAREHOUSE = "com.solritro.food.pages.lib.DownLoadData.ACTION_DT_TOTALWAREHOUSE";
	public static final String ACTION_DT_TOTALPRODUCT = "com.solritro.food.pages.lib.DownLoadData.ACTION_DT_TOTALPRODUCT";
	public static final String ACTION_DT_TOTALSALE = "com.solritro.food.pages.lib.DownLoadData.ACTION_DT_TOTALSALE";
	public static final String ACTION_DT_TOTALBATCH = "com.solritro.food.pages.lib.DownLoadData.ACTION_DT_TOTALBATCH";
	public static final String ACTION_DT_TOTALADVANCESALE = "com.solritro.food.pages.lib.DownLoadData.ACTION_DT_TOTALADVANCESALE";
	public static final String ACTION_DT_TOTALRETURN = "com.solritro.food.pages.lib.DownLoadData.ACTION_DT_TOTALRETURN";
	public static final String ACTION_DT_TOTALEXCHANGE = "com.solritro.food.pages.lib.DownLoadData.ACTION_DT_TOTALEXCHANGE";
	public static final String ACTION_DT_TOTALPREPARE = "com.solritro.food.pages.lib.DownLoadData.ACTION_DT_TOTALPREPARE";
	public static final String ACTION_DT_TOTALALLOT = "com.solritro.food.pages.lib.DownLoadData.ACTION_DT_TOTALALLOT";
	public static final String ACTION_DT_TOTALGROUPON = "com.solritro.food.pages.lib.DownLoadData.ACTION_DT_TOTALGROUPON";
	public static final String ACTION_DT_GROUPONDETAIL = "com.solritro.food.pages.lib.DownLoadData.ACTION_DT_TOTALGROUPONDETAIL";
	public static final String ACTION_DT_TOTALSELLPROD = "com.solritro.food.pages.lib.DownLoadData.ACTION_DT_TOTALSELLPROD";

	/**
	 * Not a table: downLoad expands it into a fixed sequence of fifteen table downloads through
	 * DownLoadProductData.
	 */
	public static final String ACTION_PRODUCT_DATA = "com.solritro.food.pages.lib.DownLoadData.ACTION_PRODUCT_DATA";

	/**
	 * Intent extras carrying the boolean result and the message of one table download.
	 */
	public final static String PARAM_RESULT = "com.solritro.food.pages.lib.DownLoadData.PARAM_RESULT";
	public final static String PARAM_MESG = "com.solritro.food.pages.lib.DownLoadData.PARAM_MESG";

	public final static String FRESH_TIME_SHERAD_NAME = "com.solritro.food.pages.lib.DownLoadData.FRESH_TIME_SHERAD_NAME";
	
	/**
	 * Names of tables whose download on this instance is still running; a name already present is
	 * skipped, and each entry is removed once its download returns. Only the keys are consulted;
	 * the ContentValues values are not read.
	 */
	private LinkedHashMap<String, ContentValues> mAction = new LinkedHashMap<String, ContentValues>();

	/**
	 * Builds an action string from a table name by upper-casing it, e.g. "DT_ProductType" gives
	 * the value of ACTION_DT_PRODUCTTYPE.
	 */
	public static String getAcStr(String strTable) {
		return "com.solritro.food.pages.lib.DownLoadData.ACTION_" + strTable.toUpperCase();
	}

	private static final String packageString = "com.solritro.food.pages.lib.DownLoadData";

	public DownLoadDatas(Context context) {
		mContext = context;
		// Always null on a new instance, so the fresh-time store is created once per object.
		if (mTableFreshtime == null) {
			mTableFreshtime = new TableFreshtime(mContext);
		}
	}
	
	private int getVersionCode(){
		// Cached after the first positive value; a result of 0 or less is looked up again on the
		// next call.
		if (mVersionCode <= 0) {
			mVersionCode = Function.getVersionCode(mContext);
		}
		return mVersionCode;
	}
	
	private String getVersionName(){
		// Cached once non-empty; a null or empty value triggers a new lookup.
		if (mVersionName == null || mVersionName.equals("")) {
			mVersionName = Function.getVersionName(mContext);
		}
		return mVersionName;
	}
	
	public String getTableMaxTime(){
		// Null until some downloaded row carries a _freshtime column.
		return mAllTableMaxTime;
	}
	
	/**
	 * 设置 Handler
	 * @param handler
	 */
	public void setHandler(Handler handler) {
		// Must be set before any download reports a result, because sendBroadCast posts to this
		// Handler without a null check.
		mHandler = handler;
	}
	
	private String mDownType;
	private String getDownType(){
		// A null type becomes "" so the request segment reads e.g. "DT_MemberType|||;" rather than
		// ending in the text null.
		if (mDownType == null) {
			return "";
		}
		return mDownType;
	}
	
	/**
	 * 下载 商户店铺信息数据
	 * @return the ResultClass instance
	 */
	private ResultClass downMerchantStore(String action, String freshtime){
		ResultClass rc = new ResultClass();
		// Set before any request, because downData uses it to decide which JSON key drives the
		// page counters and whose fresh time is saved.
		mDownTable = "DT_MerchantStore";
		// A caller-supplied fresh time overrides the stored one. Null means the stored value is
		// used, and a missing stored value becomes "", which asks for everything. Unlike the other
		// tables, an empty fresh time deletes no local rows here.
		if (freshtime == null) {
			freshtime = mTableFreshtime.getFreshTime(null, mDownTable);
			if (freshtime == null) {
				freshtime = "";
			}
		}
		// First page: the offset segment is left empty, e.g. an empty fresh time and no download
		// type give "DT_MerchantStore|||;".
		String tableStr = mDownTable+"|"+freshtime+"||"+getDownType()+";";
		rc = downData(new ResultClass(), tableStr, action);
		// Covers failures where downData returned before finishing the transaction, such as a
		// missing login. When downData has already closed it, this call does nothing because
		// mTransactionDh is null.
		if (!rc.result) {
			closeTransactionDh();
		}
		// Keeps paging while the server total exceeds the rows received. After the last page,
		// downData commits and closeTransactionDh zeroes both counters, which ends the loop. For
		// example, a total of 250 in pages of 100 sends offsets empty, 100 and 200; after the
		// third page the count reaches 250 and the table is finished.
		while (rc.result && mDownsTotalCount > mDownsCount) {
			// Later pages pass mDownsCount as the offset, e.g. "DT_MerchantStore||100|;" for the
			// second page of 100 rows on a full download.
			tableStr = mDownTable+"|"+freshtime+"|"+mDownsCount+"|"+getDownType()+";";
			// The same rc goes back in, so downData overwrites its result and message for each
			// page.
			rc = downData(rc, tableStr, action);
			if (!rc.result) {
				closeTransactionDh();
			}
		}

		if (!rc.result) {
			// The table-specific wrapper keeps downData's message inside brackets, which is why
			// sendBroadCast searches for the logged-out text instead of comparing the whole
			// message.
			rc.mesg = "下载店铺信息数据失败["+rc.mesg+"]";
		}else {
			rc.mesg = "下载店铺信息数据完成";
		}

		return rc;
	}
	
	/**
	 * 下载商户用户（员工）数据
	 * 
	 * @return the ResultClass instance
	 */
	private ResultClass downMerchantUser(String action, String freshtime){
		ResultClass rc = new ResultClass();
		// Staff table; apart from the full-reload delete, paging and failure handling match
		// downMerchantStore.
		mDownTable = "DT_MerchantUser";
		if (freshtime == null) {
			freshtime = mTableFreshtime.getFreshTime(null, mDownTable);
			if (freshtime == null) {
				freshtime = "";
			}
		}

		//时间为空表示此表的所有数据重新下载
		if (freshtime.equals("")) {
			// Full reload: the delete goes through getTransactionDh, so it shares the transaction
			// of the downloaded rows. It is rolled back if the download fails, for example on a
			// missing login, because the transaction is then ended without being marked
			// successful.
			DatabaseHelper dh = getTransactionDh(rc);
			MerchantUser.delete(dh.getDb());
		}
		
		String tableStr = mDownTable+"|"+freshtime+"||"+getDownType()+";";
		rc = downData(new ResultClass(), tableStr, action);
		if (!rc.result) {
			closeTransactionDh();
		}
		while (rc.result && mDownsTotalCount > mDownsCount) {
			tableStr = mDownTable+"|"+freshtime+"|"+mDownsCount+"|"+getDownType()+";";
			rc = downData(rc, tableStr, action);
			if (!rc.result) {
				closeTransactionDh();
			}
		}

		if (!rc.result) {
			rc.mesg = "下载员工信息数据失败["+rc.mesg+"]";
		}else {
			rc.mesg = "下载员工信息数据完成";
		}

		return rc;
	}
	
	/**
	 * 下载 权限数据
	 * @return the ResultClass instance
	 */
	private ResultClass downRoleModule(String action, String freshtime){
		ResultClass rc = new ResultClass();
		// Permission table; same paging and transactional full-reload delete as the staff table.
		mDownTable = "DT_RoleModule";
		if (freshtime == null) {
			freshtime = mTableFreshtime.getFreshTime(null, mDownTable);
			if (freshtime == null) {
				freshtime = "";
			}
		}

		//时间为空表示此表的所有数据重新下载
		if (freshtime.equals("")) {
			DatabaseHelper dh = getTransactionDh(rc);
			RoleModule.delete(dh.getDb());
		}
		String tableStr = mDownTable+"|"+freshtime+"||"+getDownType()+";";
		rc = downData(new ResultClass(), tableStr, action);
		if (!rc.result) {
			closeTransactionDh();
		}
		while (rc.result && mDownsTotalCount > mDownsCount) {
			tableStr = mDownTable+"|"+freshtime+"|"+mDownsCount+"|"+getDownType()+";";
			rc = downData(rc, tableStr, action);
			if (!rc.result) {
				closeTransactionDh();
			}
		}

		if (!rc.result) {
			rc.mesg = "下载权限数据失败["+rc.mesg+"]";
		}else {
			rc.mesg = "下载权限数据完成";
		}

		return rc;
	}

	/**
	 * 下载 角色数据
	 * @return the ResultClass instance
	 */
	private ResultClass downRolesConfig(String action, String freshtime) {
		ResultClass rc = new ResultClass();
		// Role table, handled exactly like the permission table.
		mDownTable = "DT_RolesConfig";
		if (freshtime == null) {
			freshtime = mTableFreshtime.getFreshTime(null, mDownTable);
			if (freshtime == null) {
				freshtime = "";
			}
		}

		//时间为空表示此表的所有数据重新下载
		if (freshtime.equals("")) {
			DatabaseHelper dh = getTransactionDh(rc);
			RolesConfig.delete(dh.getDb());
		}
		
		String tableStr = mDownTable+"|"+freshtime+"||"+getDownType()+";";
		rc = downData(new ResultClass(), tableStr, action);
		if (!rc.result) {
			closeTransactionDh();
		}
		while (rc.result && mDownsTotalCount > mDownsCount) {
			tableStr = mDownTable+"|"+freshtime+"|"+mDownsCount+"|"+getDownType()+";";
			rc = downData(rc, tableStr, action);
			if (!rc.result) {
				closeTransactionDh();
			}
		}

		if (!rc.result) {
			rc.mesg = "下载角色数据失败["+rc.mesg+"]";
		}else {
			rc.mesg = "下载角色数据完成";
		}

		return rc;
	}

	/**
	 * 下载 商品类别数据
	 * @return the ResultClass instance
	 */
	private ResultClass downProductType(String action, String freshtime){
		ResultClass rc = new ResultClass();
		// Product category table; an empty fresh time clears it inside the download transaction
		// before the first page.
		mDownTable = "DT_ProductType";
		if (freshtime == null) {
			freshtime = mTableFreshtime.getFreshTime(null, mDownTable);
			if (freshtime == null) {
				freshtime = "";
			}
		}

		//时间为空表示此表的所有数据重新下载
		if (freshtime.equals("")) {
			DatabaseHelper dh = getTransactionDh(rc);
			ProductType.delete(dh.getDb());
		}
		
		String tableStr = mDownTable+"|"+freshtime+"||"+getDownType()+";";
		rc = downData(new ResultClass(), tableStr, action);
		if (!rc.result) {
			closeTransactionDh();
		}
		while (rc.result && mDownsTotalCount > mDownsCount) {
			tableStr = mDownTable+"|"+freshtime+"|"+mDownsCount+"|"+getDownType()+";";
			rc = downData(rc, tableStr, action);
			if (!rc.result) {
				closeTransactionDh();
			}
		}

		if (!rc.result) {
			rc.mesg = "下载商品类别数据失败["+rc.mesg+"]";
		}else {
			rc.mesg = "下载商品类别数据完成";
		}

		return rc;
	}

	/**
	 * 下载 原料类别（型号）数据
	 * @return the ResultClass instance
	 */
	private ResultClass downMaterialType(String action, String freshtime){
		ResultClass rc = new ResultClass();
		// Material category table, handled like the product category table.
		mDownTable = "DT_MaterialType";
		if (freshtime== null) {
			freshtime = mTableFreshtime.getFreshTime(null, mDownTable);
			if (freshtime == null) {
				freshtime = "";
			}
		}

		//时间为空表示此表的所有数据重新下载
		if (freshtime.equals("")) {
			DatabaseHelper dh = getTransactionDh(rc);
			MaterialType.delete(dh.getDb());
		}
		
		String tableStr = mDownTable+"|"+freshtime+"||"+getDownType()+";";
		rc = downData(new ResultClass(), tableStr, action);
		if (!rc.result) {
			closeTransactionDh();
		}
		while (rc.result && mDownsTotalCount > mDownsCount) {
			tableStr = mDownTable+"|"+freshtime+"|"+mDownsCount+"|"+getDownType()+";";
			rc = downData(rc, tableStr, action);
			if (!rc.result) {
				closeTransactionDh();
			}
		}

		if (!rc.result) {
			rc.mesg = "下载原料类别数据失败["+rc.mesg+"]";
		}else {
			rc.mesg = "下载原料类别数据完成";
		}

		return rc;
	}

	/**
	 * 下载 商品信息数据
	 * @return the ResultClass instance
	 */
	private ResultClass downProductDetail(String action, String freshtime){
		ResultClass rc = new ResultClass();
		// Product table; its delete and its commit rule differ from most other tables.
		mDownTable = "DT_ProductDetail";
		if (freshtime == null) {
			freshtime = mTableFreshtime.getFreshTime(null, mDownTable);
			if (freshtime == null) {
				freshtime = "";
			}
		}

		//时间为空表示此表的所有数据重新下载
		if (freshtime.equals("")) {
			// The full-reload delete uses its own DatabaseManager helper, released right away with
			// dbDestory, instead of getTransactionDh. In step with this, downData commits this
			// table's rows even when a later page fails, so the pages already written are kept.
			DatabaseHelper dh = DatabaseManager.getInstance(mContext);
			ProductDetail.delete(dh.getDb());
			DatabaseManager.dbDestory();
		}
		
		String tableStr = mDownTable+"|"+freshtime+"||"+getDownType()+";";
		rc = downData(new ResultClass(), tableStr, action);
		if (!rc.result) {
			closeTransactionDh();
		}
		while (rc.result && mDownsTotalCount > mDownsCount) {
			tableStr = mDownTable+"|"+freshtime+"|"+mDownsCount+"|"+getDownType()+";";
			rc = downData(rc, tableStr, action);
			if (!rc.result) {
				closeTransactionDh();
			}
		}

		if (!rc.result) {
			rc.mesg = "下载商品信息数据失败["+rc.mesg+"]";
		}else {
			rc.mesg = "下载商品信息数据完成";
		}

		return rc;
	}

	/**
	 * 下载 原料信息数据
	 * @return the ResultClass instance
	 */
	private ResultClass downMaterialDetail(String action, String freshtime){
		ResultClass rc = new ResultClass();
		// Material table; its full-reload delete runs inside the download transaction, unlike the
		// product table above.
		mDownTable = "DT_MaterialDetail";
		if (freshtime == null) {
			freshtime = mTableFreshtime.getFreshTime(null, mDownTable);
			if (freshtime == null) {
				freshtime = "";
			}
		}
		
		//时间为空表示此表的所有数据重新下载
		if (freshtime.equals("")) {
			DatabaseHelper dh = getTransactionDh(rc);
			MaterialDetail.delete(dh.getDb());
		}
		
		String tableStr = mDownTable+"|"+freshtime+"||"+getDownType()+";";
		rc = downData(new ResultClass(), tableStr, action);
		if (!rc.result) {
			closeTransactionDh();
		}
		while (rc.result && mDownsTotalCount > mDownsCount) {
			tableStr = mDownTable+"|"+freshtime+"|"+mDownsCount+"|"+getDownType()+";";
			rc = downData(rc, tableStr, action);
			if (!rc.result) {
				closeTransactionDh();
			}
		}

		if (!rc.result) {
			rc.mesg = "下载原料信息数据失败["+rc.mesg+"]";
		}else {
			rc.mesg = "下载原料信息数据完成";
		}

		return rc;
	}

	/**
	 * 下载 商品基础信息数据
	 * @return the ResultClass instance
	 */
	private ResultClass downProductBaseInfo(String action, String freshtime){
		ResultClass rc = new ResultClass();
		// Product base-info table, one of the four tables deleted outside getTransactionDh and
		// committed even on failure.
		mDownTable = "DT_ProductBaseInfo";
		if (freshtime == null) {
			freshtime = mTableFreshtime.getFreshTime(null, mDownTable);
			if (freshtime == null) {
				freshtime = "";
			}
		}

		//时间为空表示此表的所有数据重新下载
		if (freshtime.equals("")) {
			// Same separate-helper delete as the product table.
			DatabaseHelper dh = DatabaseManager.getInstance(mContext);
			ProductBaseInfo.delete(dh.getDb());
			DatabaseManager.dbDestory();
		}
		
		String tableStr = mDownTable+"|"+freshtime+"||"+getDownType()+";";
		rc = downData(new ResultClass(), tableStr, action);
		if (!rc.result) {
			closeTransactionDh();
		}
		while (rc.result && mDownsTotalCount > mDownsCount) {
			tableStr = mDownTable+"|"+freshtime+"|"+mDownsCount+"|"+getDownType()+";";
			rc = downData(rc, tableStr, action);
			if (!rc.result) {
				closeTransactionDh();
			}
		}

		if (!rc.result) {
			rc.mesg = "下载商品基础信息数据失败["+rc.mesg+"]";
		}else {
			rc.mesg = "下载商品基础信息数据完成";
		}

		return rc;
	}

	/**
	 * 下载 商品属性数据
	 * @return the ResultClass instance
	 */
	private ResultClass downProductAttr(String action, String freshtime){
		ResultClass rc = new ResultClass();
		// Product attribute table, also deleted outside the download transaction and committed on
		// failure.
		mDownTable = "DT_ProductAttr";
		if (freshtime == null) {
			freshtime = mTableFreshtime.getFreshTime(null, mDownTable);
			if (freshtime == null) {
				freshtime = "";
			}
		}

		//时间为空表示此表的所有数据重新下载
		if (freshtime.equals("")) {
			// Same separate-helper delete as the product table.
			DatabaseHelper dh = DatabaseManager.getInstance(mContext);
			ProductAttr.delete(dh.getDb());
			DatabaseManager.dbDestory();
		}
		
		String tableStr = mDownTable+"|"+freshtime+"||"+getDownType()+";";
		rc = downData(new ResultClass(), tableStr, action);
		if (!rc.result) {
			closeTransactionDh();
		}
		while (rc.result && mDownsTotalCount > mDownsCount) {
			tableStr = mDownTable+"|"+freshtime+"|"+mDownsCount+"|"+getDownType()+";";
			rc = downData(rc, tableStr, action);
			if (!rc.result) {
				closeTransactionDh();
			}
		}

		if (!rc.result) {
			rc.mesg = "下载商品属性数据失败["+rc.mesg+"]";
		}else {
			rc.mesg = "下载商品属性数据完成";
		}

		return rc;
	}
	
	/**
	 * 下载 图片信息数据
	 * @return the ResultClass instance
	 */
	private ResultClass downPictureInfo(String action, String freshtime){
		ResultClass rc = new ResultClass();
		// Picture info table; ordinary transactional full-reload delete.
		mDownTable = "DT_PictureInfo";
		if (freshtime == null) {
			freshtime = mTableFreshtime.getFreshTime(null, mDownTable);
			if (freshtime == null) {
				freshtime = "";
			}
		}

		//时间为空表示此表的所有数据重新下载
		if (freshtime.equals("")) {
			DatabaseHelper dh = getTransactionDh(rc);
			PictureInfo.delete(dh.getDb());
		}
		
		String tableStr = mDownTable+"|"+freshtime+"||"+getDownType()+";";
		rc = downData(new ResultClass(), tableStr, action);
		if (!rc.result) {
			closeTransactionDh();
		}
		while (rc.result && mDownsTotalCount > mDownsCount) {
			tableStr = mDownTable+"|"+freshtime+"|"+mDownsCount+"|"+getDownType()+";";
			rc = downData(rc, tableStr, action);
			if (!rc.result) {
				closeTransactionDh();
			}
		}

		if (!rc.result) {
			rc.mesg = "下载图片信息数据失败["+rc.mesg+"]";
		}else {
			rc.mesg = "下载图片信息数据完成";
		}

		return rc;
	}

	/**
	 * 下载 商品库存数据
	 * @return the ResultClass instance
	 */
	private ResultClass downProductWarehouse(String action, String freshtime){
		ResultClass rc = new ResultClass();
		// Stock table, sent as DT_Warehouse; the fourth table whose delete bypasses
		// getTransactionDh and whose partial download is committed on failure.
		mDownTable = "DT_Warehouse";
		if (freshtime == null) {
			freshtime = mTableFreshtime.getFreshTime(null, mDownTable);
			if (freshtime == null) {
				freshtime = "";
			}
		}

		//时间为空表示此表的所有数据重新下载
		if (freshtime.equals("")) {
			// Same separate-helper delete as the product table.
			DatabaseHelper dh = DatabaseManager.getInstance(mContext);
			Warehouse.delete(dh.getDb());
			DatabaseManager.dbDestory();
		}
		
		String tableStr = mDownTable+"|"+freshtime+"||"+getDownType()+";";
		rc = downData(new ResultClass(), tableStr, action);
		if (!rc.result) {
			closeTransactionDh();
		}
		while (rc.result && mDownsTotalCount > mDownsCount) {
			tableStr = mDownTable+"|"+freshtime+"|"+mDownsCount+"|"+getDownType()+";";
			rc = downData(rc, tableStr, action);
			if (!rc.result) {
				closeTransactionDh();
			}
		}

		if (!rc.result) {
			rc.mesg = "下载商品库存数据失败["+rc.mesg+"]";
		}else {
			rc.mesg = "下载商品库存数据完成";
		}

		return rc;
	}

	/**
	 * 下载 单位等数据
	 * @return the ResultClass instance
	 */
	private ResultClass downCheapType(String action, String freshtime){
		ResultClass rc = new ResultClass();
		// Uses the ST_ prefix rather than DT_, both in the request segment and as the fresh-time
		// key.
		mDownTable = "ST_CheapType";
		if (freshtime == null) {
			freshtime = mTableFreshtime.getFreshTime(null, mDownTable);
			if (freshtime == null) {
				freshtime = "";
			}
		}

		//时间为空表示此表的所有数据重新下载
		if (freshtime.equals("")) {
			DatabaseHelper dh = getTransactionDh(rc);
			CheapType.delete(dh.getDb());
		}
		
		String tableStr = mDownTable+"|"+freshtime+"||"+getDownType()+";";
		rc = downData(new ResultClass(), tableStr, action);
		if (!rc.result) {
			closeTransactionDh();
		}
		while (rc.result && mDownsTotalCount > mDownsCount) {
			tableStr = mDownTable+"|"+freshtime+"|"+mDownsCount+"|"+getDownType()+";";
			rc = downData(rc, tableStr, action);
			if (!rc.result) {
				closeTransactionDh();
			}
		}

		if (!rc.result) {
			rc.mesg = "下载单位等数据失败["+rc.mesg+"]";
		}else {
			rc.mesg = "下载单位等数据完成";
		}

		return rc;
	}
	
	/**
	 * 下载 电子秤条码组码数据
	 * @return the ResultClass instance
	 */
	private ResultClass downStoreElebalance(String action, String freshtime){
		ResultClass rc = new ResultClass();
		// Scale barcode table; ordinary transactional full-reload delete and paging.
		mDownTable = "DT_StoreElebalance";
		if (freshtime == null) {
			freshtime = mTableFreshtime.getFreshTime(null, mDownTable);
			if (freshtime == null) {
				freshtime = "";
			}
		}

		//时间为空表示此表的所有数据重新下载
		if (freshtime.equals("")) {
			DatabaseHelper dh = getTransactionDh(rc);
			StoreElebalance.delete(dh.getDb());
		}
		
		String tableStr = mDownTable+"|"+freshtime+"||"+getDownType()+";";
		rc = downData(new ResultClass(), tableStr, action);
		if (!rc.result) {
			closeTransactionDh();
		}
		while (rc.result && mDownsTotalCount > mDownsCount) {
			tableStr = mDownTable+"|"+freshtime+"|"+mDownsCount+"|"+getDownType()+";";
			rc = downData(rc, tableStr, action);
			if (!rc.result) {
				closeTransactionDh();
			}
		}

		if (!rc.result) {
			rc.mesg = "下载电子称条码组码数据失败["+rc.mesg+"]";
		}else {
			rc.mesg = "下载电子称条码组码数据完成";
		}

		return rc;
	}
	
	/**
	 * 下载 条码设置数据
	 * @return the ResultClass instance
	 */
	private ResultClass downBarcodeSetting(String action, String freshtime){
		ResultClass rc = new ResultClass();
		// Barcode setting table, handled like the other barcode tables that follow.
		mDownTable = "DT_BarcodeSetting";
		if (freshtime == null) {
			freshtime = mTableFreshtime.getFreshTime(null, mDownTable);
			if (freshtime == null) {
				freshtime = "";
			}
		}

		//时间为空表示此表的所有数据重新下载
		if (freshtime.equals("")) {
			DatabaseHelper dh = getTransactionDh(rc);
			BarcodeSetting.delete(dh.getDb());
		}
		
		String tableStr = mDownTable+"|"+freshtime+"||"+getDownType()+";";
		rc = downData(new ResultClass(), tableStr, action);
		if (!rc.result) {
			closeTransactionDh();
		}
		while (rc.result && mDownsTotalCount > mDownsCount) {
			tableStr = mDownTable+"|"+freshtime+"|"+mDownsCount+"|"+getDownType()+";";
			rc = downData(rc, tableStr, action);
			if (!rc.result) {
				closeTransactionDh();
			}
		}

		if (!rc.result) {
			rc.mesg = "下载条码设置数据失败["+rc.mesg+"]";
		}else {
			rc.mesg = "下载条码设置数据完成";
		}

		return rc;
	}
	
	/**
	 * 下载 条码属性数据
	 * @return the ResultClass instance
	 */
	private ResultClass downBarcodeAttr(String action, String freshtime){
		ResultClass rc = new ResultClass();
		// Barcode attribute table; same flow as the barcode setting table.
		mDownTable = "DT_BarcodeAttr";
		if (freshtime == null) {
			freshtime = mTableFreshtime.getFreshTime(null, mDownTable);
			if (freshtime == null) {
				freshtime = "";
			}
		}

		//时间为空表示此表的所有数据重新下载
		if (freshtime.equals("")) {
			DatabaseHelper dh = getTransactionDh(rc);
			BarcodeAttr.delete(dh.getDb());
		}
		
		String tableStr = mDownTable+"|"+freshtime+"||"+getDownType()+";";
		rc = downData(new ResultClass(), tableStr, action);
		if (!rc.result) {
			closeTransactionDh();
		}
		while (rc.result && mDownsTotalCount > mDownsCount) {
			tableStr = mDownTable+"|"+freshtime+"|"+mDownsCount+"|"+getDownType()+";";
			rc = downData(rc, tableStr, action);
			if (!rc.result) {
				closeTransactionDh();
			}
		}

		if (!rc.result) {
			rc.mesg = "下载条码属性数据失败["+rc.mesg+"]";
		}else {
			rc.mesg = "下载条码属性数据完成";
		}

		return rc;
	}
	
	/**
	 * 下载 条码规则数据
	 * @return the ResultClass instance
	 */
	private ResultClass downBarcodeRule(String action, String freshtime){
		ResultClass rc = new ResultClass();
		// Barcode rule table; same flow as the barcode setting table.
		mDownTable = "DT_BarcodeRule";
		if (freshtime == null) {
			freshtime = mTableFreshtime.getFreshTime(null, mDownTable);
			if (freshtime == null) {
				freshtime = "";
			}
		}

		//时间为空表示此表的所有数据重新下载
		if (freshtime.equals("")) {
			DatabaseHelper dh = getTransactionDh(rc);
			BarcodeRule.delete(dh.getDb());
		}
		
		String tableStr = mDownTable+"|"+freshtime+"||"+getDownType()+";";
		rc = downData(new ResultClass(), tableStr, action);
		if (!rc.result) {
			closeTransactionDh();
		}
		while (rc.result && mDownsTotalCount > mDownsCount) {
			tableStr = mDownTable+"|"+freshtime+"|"+mDownsCount+"|"+getDownType()+";";
			rc = downData(rc, tableStr, action);
			if (!rc.result) {
				closeTransactionDh();
			}
		}

		if (!rc.result) {
			rc.mesg = "下载条码规则数据失败["+rc.mesg+"]";
		}else {
			rc.mesg = "下载条码规则数据完成";
		}

		return rc;
	}
	
	/**
	 * 下载 条码数据
	 * @return the ResultClass instance
	 */
	private ResultClass downBarcodes(String action, String freshtime){
		ResultClass rc = new ResultClass();
		// Barcode table; same flow as the barcode setting table.
		mDownTable = "DT_Barcodes";
		if (freshtime == null) {
			freshtime = mTableFreshtime.getFreshTime(null, mDownTable);
			if (freshtime == null) {
				freshtime = "";
			}
		}

		//时间为空表示此表的所有数据重新下载
		if (freshtime.equals("")) {
			DatabaseHelper dh = getTransactionDh(rc);
			Barcodes.delete(dh.getDb());
		}
		
		String tableStr = mDownTable+"|"+freshtime+"||"+getDownType()+";";
		rc = downData(new ResultClass(), tableStr, action);
		if (!rc.result) {
			closeTransactionDh();
		}
		while (rc.result && mDownsTotalCount > mDownsCount) {
			tableStr = mDownTable+"|"+freshtime+"|"+mDownsCount+"|"+getDownType()+";";
			rc = downData(rc, tableStr, action);
			if (!rc.result) {
				closeTransactionDh();
			}
		}
		
		if (!rc.result) {
			rc.mesg = "下载条码数据失败["+rc.mesg+"]";
		}else {
			rc.mesg = "下载条码数据完成";
		}
		
		return rc;
	}
	
	/**
	 * 下载 会员折扣数据
	 * @return the ResultClass instance
	 */
	private ResultClass downMemberDiscount(String action, String freshtime){
		ResultClass rc = new ResultClass();
		// Member discount table; transactional full-reload delete and paging as for the staff
		// table.
		mDownTable = "DT_MemberDiscount";
		if (freshtime == null) {
			freshtime = mTableFreshtime.getFreshTime(null, mDownTable);
			if (freshtime == null) {
				freshtime = "";
			}
		}

		//时间为空表示此表的所有数据重新下载
		if (freshtime.equals("")) {
			DatabaseHelper dh = getTransactionDh(rc);
			MemberDiscount.delete(dh.getDb());
		}
		
		String tableStr = mDownTable+"|"+freshtime+"||"+getDownType()+";";
		rc = downData(new ResultClass(), tableStr, action);
		if (!rc.result) {
			closeTransactionDh();
		}
		while (rc.result && mDownsTotalCount > mDownsCount) {
			tableStr = mDownTable+"|"+freshtime+"|"+mDownsCount+"|"+getDownType()+";";
			rc = downData(rc, tableStr, action);
			if (!rc.result) {
				closeTransactionDh();
			}
		}

		if (!rc.result) {
			rc.mesg = "下载会员折扣数据失败["+rc.mesg+"]";
		}else {
			rc.mesg = "下载会员折扣数据完成";
		}

		return rc;
	}
	
	/**
	 * 下载 会员类别数据
	 * @return the ResultClass instance
	 */
	private ResultClass downMemberType(String action, String freshtime){
		ResultClass rc = new ResultClass();
		// Member type table; same flow as the member discount table.
		mDownTable = "DT_MemberType";
		if (freshtime == null) {
			freshtime = mTableFreshtime.getFreshTime(null, mDownTable);
			if (freshtime == null) {
				freshtime = "";
			}
		}

		//时间为空表示此表的所有数据重新下载
		if (freshtime.equals("")) {
			DatabaseHelper dh = getTransactionDh(rc);
			MemberType.delete(dh.getDb());
		}
		
		String tableStr = mDownTable+"|"+freshtime+"||"+getDownType()+";";
		rc = downData(new ResultClass(), tableStr, action);
		if (!rc.result) {
			closeTransactionDh();
		}
		while (rc.result && mDownsTotalCount > mDownsCount) {
			tableStr = mDownTable+"|"+freshtime+"|"+mDownsCount+"|"+getDownType()+";";
			rc = downData(rc, tableStr, action);
			if (!rc.result) {
				closeTransactionDh();
			}
		}

		if (!rc.result) {
			rc.mesg = "下载会员类型数据失败["+rc.mesg+"]";
		}else {
			rc.mesg = "下载会员类型数据完成";
		}

		return rc;
	}
	
	/**
	 * 下载 会员数据
	 * @return the ResultClass instance
	 */
	private ResultClass downMember(String action, String freshtime){
		ResultClass rc = new ResultClass();
		// Member table; same flow as the member discount table.
		mDownTable = "DT_MerchantMember";
		if (freshtime == null) {
			freshtime = mTableFreshtime.getFreshTime(null, mDownTable);
			if (freshtime == null) {
				freshtime = "";
			}
		}

		//时间为空表示此表的所有数据重新下载
		if (freshtime.equals("")) {
			DatabaseHelper dh = getTransactionDh(rc);
			MerchantMember.delete(dh.getDb());
		}
		
		String tableStr = mDownTable+"|"+freshtime+"||"+getDownType()+";";
		rc = downData(new ResultClass(), tableStr, action);
		if (!rc.result) {
			closeTransactionDh();
		}
		while (rc.result && mDownsTotalCount > mDownsCount) {
			tableStr = mDownTable+"|"+freshtime+"|"+mDownsCount+"|"+getDownType()+";";
			rc = downData(rc, tableStr, action);
			if (!rc.result) {
				closeTransactionDh();
			}
		}

		if (!rc.result) {
			rc.mesg = "下载会员数据失败["+rc.mesg+"]";
		}else {
			rc.mesg = "下载会员数据完成";
		}

		return rc;
	}

	/**
	 * 下载 供应商数据
	 * @return the ResultClass instance
	 */
	private ResultClass downSupplier(String action, String freshtime){
		ResultClass rc = new ResultClass();
		// Supplier table; same flow as the member discount table.
		mDownTable = "DT_SupplierDetail";
		if (freshtime == null) {
			freshtime = mTableFreshtime.getFreshTime(null, mDownTable);
			if (freshtime == null) {
				freshtime = "";
			}
		}

		//时间为空表示此表的所有数据重新下载
		if (freshtime.equals("")) {
			DatabaseHelper dh = getTransactionDh(rc);
			SupplierDetail.delete(dh.getDb());
		}
		
		String tableStr = mDownTable+"|"+freshtime+"||"+getDownType()+";";
		rc = downData(new ResultClass(), tableStr, action);
		if (!rc.result) {
			closeTransactionDh();
		}
		while (rc.result && mDownsTotalCount > mDownsCount) {
			tableStr = mDownTable+"|"+freshtime+"|"+mDownsCount+"|"+getDownType()+";";
			rc = downData(rc, tableStr, action);
			if (!rc.result) {
				closeTransactionDh();
			}
		}

		if (!rc.result) {
			rc.mesg = "下载供应商数据失败["+rc.mesg+"]";
		}else {
			rc.mesg = "下载供应商数据完成";
		}

		return rc;
	}

	/**
	 * 下载 历史进货数据
	 * @return the ResultClass instance
	 */
	public ResultClass downTotalPurchase(String action, String freshtime){
		ResultClass rc = new ResultClass();
		// Public, unlike the master-data methods, so it can be called directly. A direct call
		// bypasses mAction and sendBroadCast, so the returned rc is its only report, and mDownType
		// keeps whatever the last downLoadResult or downLoad call set.
		mDownTable = "DT_TotalPurchase";
		if (freshtime == null) {
			freshtime = mTableFreshtime.getFreshTime(null, mDownTable);
			if (freshtime == null) {
				freshtime = "";
			}
		}

		//时间为空表示此表的所有数据重新下载
		if (freshtime.equals("")) {
			DatabaseHelper dh = getTransactionDh(rc);
			TotalPurchase.delete(dh.getDb());
		}
		
		String tableStr = mDownTable+"|"+freshtime+"||"+getDownType()+";";
		rc = downData(new ResultClass(), tableStr, action);
		if (!rc.result) {
			closeTransactionDh();
		}
		while (rc.result && mDownsTotalCount > mDownsCount) {
			tableStr = mDownTable+"|"+freshtime+"|"+mDownsCount+"|"+getDownType()+";";
			rc = downData(rc, tableStr, action);
			if (!rc.result) {
				closeTransactionDh();
			}
		}

		if (!rc.result) {
			rc.mesg = "下载历史进货数据失败["+rc.mesg+"]";
		}else {
			rc.mesg = "下载历史进货数据完成";
		}

		return rc;
	}
	
	/**
	 * 下载 总库存数据
	 * @return the ResultClass instance
	 */
	public ResultClass downTotalWarehouse(String action, String freshtime){
		ResultClass rc = new ResultClass();
		// Stock total table; same flow and public access as the purchase totals.
		mDownTable = "DT_TotalWarehouse";
		if (freshtime == null) {
			freshtime = mTableFreshtime.getFreshTime(null, mDownTable);
			if (freshtime == null) {
				freshtime = "";
			}
		}

		//时间为空表示此表的所有数据重新下载
		if (freshtime.equals("")) {
			DatabaseHelper dh = getTransactionDh(rc);
			TotalWarehouse.delete(dh.getDb());
		}
		
		String tableStr = mDownTable+"|"+freshtime+"||"+getDownType()+";";
		rc = downData(new ResultClass(), tableStr, action);
		if (!rc.result) {
			closeTransactionDh();
		}
		while (rc.result && mDownsTotalCount > mDownsCount) {
			tableStr = mDownTable+"|"+freshtime+"|"+mDownsCount+"|"+getDownType()+";";
			rc = downData(rc, tableStr, action);
			if (!rc.result) {
				closeTransactionDh();
			}
		}

		if (!rc.result) {
			rc.mesg = "下载总库存数据失败["+rc.mesg+"]";
		}else {
			rc.mesg = "下载总库存数据完成";
		}

		return rc;
	}
	
	/**
	 * 下载 历史总商品数数据
	 * @return the ResultClass instance
	 */
	public ResultClass downTotalProduct(String action, String freshtime){
		ResultClass rc = new ResultClass();
		// Product total table; same flow as the purchase totals.
		mDownTable = "DT_TotalProduct";
		if (freshtime == null) {
			freshtime = mTableFreshtime.getFreshTime(null, mDownTable);
			if (freshtime == null) {
				freshtime = "";
			}
		}

		//时间为空表示此表的所有数据重新下载
		if (freshtime.equals("")) {
			DatabaseHelper dh = getTransactionDh(rc);
			TotalProduct.delete(dh.getDb());
		}
		
		String tableStr = mDownTable+"|"+freshtime+"||"+getDownType()+";";
		rc = downData(new ResultClass(), tableStr, action);
		if (!rc.result) {
			closeTransactionDh();
		}
		while (rc.result && mDownsTotalCount > mDownsCount) {
			tableStr = mDownTable+"|"+freshtime+"|"+mDownsCount+"|"+getDownType()+";";
			rc = downData(rc, tableStr, action);
			if (!rc.result) {
				closeTransactionDh();
			}
		}
		
		if (!rc.result) {
			rc.mesg = "下载总商品数数据失败["+rc.mesg+"]";
		}else {
			rc.mesg = "下载总商品数数据完成";
		}
		
		return rc;
	}

	/**
	 * 下载 历史总销售数量和金额数据
	 * @return the ResultClass instance
	 */
	public ResultClass downTotalSale(String action, String freshtime){
		ResultClass rc = new ResultClass();
		// Sales total table; same flow as the purchase totals.
		mDownTable = "DT_TotalSale";
		if (freshtime == null) {
			freshtime = mTableFreshtime.getFreshTime(null, mDownTable);
			if (freshtime == null) {
				freshtime = "";
			}
		}

		//时间为空表示此表的所有数据重新下载
		if (freshtime.equals("")) {
			DatabaseHelper dh = getTransactionDh(rc);
			TotalSale.delete(dh.getDb());
		}
		
		String tableStr = mDownTable+"|"+freshtime+"||"+getDownType()+";";
		rc = downData(new ResultClass(), tableStr, action);
		if (!rc.result) {
			closeTransactionDh();
		}
		while (rc.result && mDownsTotalCount > mDownsCount) {
			tableStr = mDownTable+"|"+freshtime+"|"+mDownsCount+"|"+getDownType()+";";
			rc = downData(rc, tableStr, action);
			if (!rc.result) {
				closeTransactionDh();
			}
		}

		if (!rc.result) {
			rc.mesg = "下载总销售数量和总销售金额数据失败["+rc.mesg+"]";
		}else {
			rc.mesg = "下载总销售数量和总销售金额数据完成";
		}

		return rc;
	}
	
	/**
	 * 下载 历史总批发数和总批发金额数据
	 * @return the ResultClass instance
	 */
	public ResultClass downTotalBatch(String action, String freshtime){
		ResultClass rc = new ResultClass();
		// Wholesale total table; same flow as the purchase totals.
		mDownTable = "DT_TotalBatch";
		if (freshtime == null) {
			freshtime = mTableFreshtime.getFreshTime(null, mDownTable);
			if (freshtime == null) {
				freshtime = "";
			}
		}

		//时间为空表示此表的所有数据重新下载
		if (freshtime.equals("")) {
			DatabaseHelper dh = getTransactionDh(rc);
			TotalBatch.delete(dh.getDb());
		}
		
		String tableStr = mDownTable+"|"+freshtime+"||"+getDownType()+";";
		rc = downData(new ResultClass(), tableStr, action);
		if (!rc.result) {
			closeTransactionDh();
		}
		while (rc.result && mDownsTotalCount > mDownsCount) {
			tableStr = mDownTable+"|"+freshtime+"|"+mDownsCount+"|"+getDownType()+";";
			rc = downData(rc, tableStr, action);
			if (!rc.result) {
				closeTransactionDh();
			}
		}
		
		if (!rc.result) {
			rc.mesg = "下载总批发数和总批发金额数据失败["+rc.mesg+"]";
		}else {
			rc.mesg = "下载总批发数和总批发金额数据完成";
		}
		
		return rc;
	}
	
	/**
	 * 下载 历史总预售数和总预售金额数据
	 * @return the ResultClass instance
	 */
	public ResultClass downTotalAdvanceSale(String action, String freshtime){
		ResultClass rc = new ResultClass();
		// Pre-sale total table; same flow as the purchase totals.
		mDownTable = "DT_TotalAdvanceSale";
		if (freshtime == null) {
			freshtime = mTableFreshtime.getFreshTime(null, mDownTable);
			if (freshtime == null) {
				freshtime = "";
			}
		}

		//时间为空表示此表的所有数据重新下载
		if (freshtime.equals("")) {
			DatabaseHelper dh = getTransactionDh(rc);
			TotalAdvanceSale.delete(dh.getDb());
		}
		
		String tableStr = mDownTable+"|"+freshtime+"||"+getDownType()+";";
		rc = downData(new ResultClass(), tableStr, action);
		if (!rc.result) {
			closeTransactionDh();
		}
		while (rc.result && mDownsTotalCount > mDownsCount) {
			tableStr = mDownTable+"|"+freshtime+"|"+mDownsCount+"|"+getDownType()+";";
			rc = downData(rc, tableStr, action);
			if (!rc.result) {
				closeTransactionDh();
			}
		}
		
		if (!rc.result) {
			rc.mesg = "下载总预售数和总预售金额数据失败["+rc.mesg+"]";
		}else {
			rc.mesg = "下载总预售数和总预售金额数据完成";
		}
		
		return rc;
	}

	/**
	 * 下载 历史总退货数和总退货金额数据
	 * @return the ResultClass instance
	 */
	public ResultClass downTotalReturn(String action, String freshtime){
		ResultClass rc = new ResultClass();
		// Return total table; same flow as the purchase totals.
		mDownTable = "DT_TotalReturn";
		if (freshtime== null) {
			freshtime = mTableFreshtime.getFreshTime(null, mDownTable);
			if (freshtime == null) {
				freshtime = "";
			}
		}

		//时间为空表示此表的所有数据重新下载
		if (freshtime.equals("")) {
			DatabaseHelper dh = getTransactionDh(rc);
			TotalReturn.delete(dh.getDb());
		}
		
		String tableStr = mDownTable+"|"+freshtime+"||"+getDownType()+";";
		rc = downData(new ResultClass(), tableStr, action);
		if (!rc.result) {
			closeTransactionDh();
		}
		while (rc.result && mDownsTotalCount > mDownsCount) {
			tableStr = mDownTable+"|"+freshtime+"|"+mDownsCount+"|"+getDownType()+";";
			rc = downData(rc, tableStr, action);
			if (!rc.result) {
				closeTransactionDh();
			}
		}

		if (!rc.result) {
			rc.mesg = "下载总退货数和总退货金额数据失败["+rc.mesg+"]";
		}else {
			rc.mesg = "下载总退货数和总退货金额数据完成";
		}

		return rc;
	}
	
	/**
	 * 下载 历史总换货数和总换货金额数据
	 * @return the ResultClass instance
	 */
	public ResultClass downTotalExchange(String action, String freshtime){
		ResultClass rc = new ResultClass();
		// Exchange total table; same flow as the purchase totals.
		mDownTable = "DT_TotalExchange";
		if (freshtime == null) {
			freshtime = mTableFreshtime.getFreshTime(null, mDownTable);
			if (freshtime == null) {
				freshtime = "";
			}
		}

		//时间为空表示此表的所有数据重新下载
		if (freshtime.equals("")) {
			DatabaseHelper dh = getTransactionDh(rc);
			TotalExchange.delete(dh.getDb());
		}
		
		String tableStr = mDownTable+"|"+freshtime+"||"+getDownType()+";";
		rc = downData(new ResultClass(), tableStr, action);
		if (!rc.result) {
			closeTransactionDh();
		}
		while (rc.result && mDownsTotalCount > mDownsCount) {
			tableStr = mDownTable+"|"+freshtime+"|"+mDownsCount+"|"+getDownType()+";";
			rc = downData(rc, tableStr, action);
			if (!rc.result) {
				closeTransactionDh();
			}
		}
		
		if (!rc.result) {
			rc.mesg = "下载总换货数和总换货金额数据失败["+rc.mesg+"]";
		}else {
			rc.mesg = "下载总换货数和总换货金额数据完成";
		}
		
		return rc;
	}

	/**
	 * 下载 配货总量数据
	 * @return the ResultClass instance
	 */
	public ResultClass downTotalPrepare(String action, String freshtime){
		ResultClass rc = new ResultClass();
		// Stock preparation total table; same flow as the purchase totals.
		mDownTable = "DT_TotalPrepare";
		if (freshtime == null) {
			freshtime = mTableFreshtime.getFreshTime(null, mDownTable);
			if (freshtime == null) {
				freshtime = "";
			}
		}

		//时间为空表示此表的所有数据重新下载
		if (freshtime.equals("")) {
			DatabaseHelper dh = getTransactionDh(rc);
			TotalPrepare.delete(dh.getDb());
		}
		
		String tableStr = mDownTable+"|"+freshtime+"||"+getDownType()+";";
		rc = downData(new ResultClass(), tableStr, action);
		if (!rc.result) {
			closeTransactionDh();
		}
		while (rc.result && mDownsTotalCount > mDownsCount) {
			tableStr = mDownTable+"|"+freshtime+"|"+mDownsCount+"|"+getDownType()+";";
			rc = downData(rc, tableStr, action);
			if (!rc.result) {
				closeTransactionDh();
			}
		}

		if (!rc.result) {
			rc.mesg = "下载配货总量数据失败["+rc.mesg+"]";
		}else {
			rc.mesg = "下载配货总量数据完成";
		}

		return rc;
	}

	/**
	 * 下载 调货总量数据
	 * @return the ResultClass instance
	 */
	public ResultClass downTotalAllot(String action, String freshtime){
		ResultClass rc = new ResultClass();
		// Stock transfer total table; same flow as the purchase totals.
		mDownTable = "DT_TotalAllot";
		if (freshtime == null) {
			freshtime = mTableFreshtime.getFreshTime(null, mDownTable);
			if (freshtime == null) {
				freshtime = "";
			}
		}

		//时间为空表示此表的所有数据重新下载
		if (freshtime.equals("")) {
			DatabaseHelper dh = getTransactionDh(rc);
			TotalAllot.delete(dh.getDb());
		}
		
		String tableStr = mDownTable+"|"+freshtime+"||"+getDownType()+";";
		rc = downData(new ResultClass(), tableStr, action);
		if (!rc.result) {
			closeTransactionDh();
		}
		while (rc.result && mDownsTotalCount > mDownsCount) {
			tableStr = mDownTable+"|"+freshtime+"|"+mDownsCount+"|"+getDownType()+";";
			rc = downData(rc, tableStr, action);
			if (!rc.result) {
				closeTransactionDh();
			}
		}

		if (!rc.result) {
			rc.mesg = "下载调货总量数据失败["+rc.mesg+"]";
		}else {
			rc.mesg = "下载调货总量数据完成";
		}

		return rc;
	}

	/**
	 * 下载 团购总量数据
	 * @return the ResultClass instance
	 */
	public ResultClass downTotalGroupon(String action, String freshtime){
		ResultClass rc = new ResultClass();
		// Group-buying total table; same flow as the purchase totals.
		mDownTable = "DT_TotalGroupon";
		if (freshtime == null) {
			freshtime = mTableFreshtime.getFreshTime(null, mDownTable);
			if (freshtime == null) {
				freshtime = "";
			}
		}

		//时间为空表示此表的所有数据重新下载
		if (freshtime.equals("")) {
			DatabaseHelper dh = getTransactionDh(rc);
			TotalGroupon.delete(dh.getDb());
		}
		
		String tableStr = mDownTable+"|"+freshtime+"||"+getDownType()+";";
		rc = downData(new ResultClass(), tableStr, action);
		if (!rc.result) {
			closeTransactionDh();
		}
		while (rc.result && mDownsTotalCount > mDownsCount) {
			tableStr = mDownTable+"|"+freshtime+"|"+mDownsCount+"|"+getDownType()+";";
			rc = downData(rc, tableStr, action);
			if (!rc.result) {
				closeTransactionDh();
			}
		}

		if (!rc.result) {
			rc.mesg = "下载团购总量数据失败["+rc.mesg+"]";
		}else {
			rc.mesg = "下载团购总量数据完成";
		}

		return rc;
	}

	/**
	 * 下载 按团购网统计总量数据
	 * @return the ResultClass instance
	 */
	public ResultClass downGrouponDetail(String action, String freshtime){
		ResultClass rc = new ResultClass();
		// Per-platform group-buying table, sent as DT_GrouponDetail; same flow as the purchase
		// totals.
		mDownTable = "DT_GrouponDetail";
		if (freshtime == null) {
			freshtime = mTableFreshtime.getFreshTime(null, mDownTable);
			if (freshtime == null) {
				freshtime = "";
			}
		}

		//时间为空表示此表的所有数据重新下载
		if (freshtime.equals("")) {
			DatabaseHelper dh = getTransactionDh(rc);
			GrouponDetail.delete(dh.getDb());
		}
		
		String tableStr = mDownTable+"|"+freshtime+"||"+getDownType()+";";
		rc = downData(new ResultClass(), tableStr, action);
		if (!rc.result) {
			closeTransactionDh();
		}
		while (rc.result && mDownsTotalCount > mDownsCount) {
			tableStr = mDownTable+"|"+freshtime+"|"+mDownsCount+"|"+getDownType()+";";
			rc = downData(rc, tableStr, action);
			if (!rc.result) {
				closeTransactionDh();
			}
		}

		if (!rc.result) {
			rc.mesg = "下载按团购网统计总量数据失败["+rc.mesg+"]";
		}else {
			rc.mesg = "下载按团购网统计总量数据完成";
		}

		return rc;
	}

	/**
	 * 下载 按商品销售统计数据
	 * @return the ResultClass instance
	 */
	public ResultClass downTotalSellProd(String action, String freshtime){
		ResultClass rc = new ResultClass();
		// Per-product sales table; same flow as the purchase totals, and the last table
		// DownLoadData can route to.
		mDownTable = "DT_TotalSellProd";
		if (freshtime == null) {
			freshtime = mTableFreshtime.getFreshTime(null, mDownTable);
			if (freshtime == null) {
				freshtime = "";
			}
		}

		//时间为空表示此表的所有数据重新下载
		if (freshtime.equals("")) {
			DatabaseHelper dh = getTransactionDh(rc);
			TotalSellProd.delete(dh.getDb());
		}
		
		String tableStr = mDownTable+"|"+freshtime+"||"+getDownType()+";";
		rc = downData(new ResultClass(), tableStr, action);
		if (!rc.result) {
			closeTransactionDh();
		}
		while (rc.result && mDownsTotalCount > mDownsCount) {
			tableStr = mDownTable+"|"+freshtime+"|"+mDownsCount+"|"+getDownType()+";";
			rc = downData(rc, tableStr, action);
			if (!rc.result) {
				closeTransactionDh();
			}
		}
		
		if (!rc.result) {
			rc.mesg = "下载按商品销售统计数据失败["+rc.mesg+"]";
		}else {
			rc.mesg = "下载按商品销售统计数据完成";
		}
		
		return rc;
	}
	
	/**
	 * Lazily opens the helper and a transaction on first use, and builds the row writer around
	 * them. Later calls return the same helper until closeTransactionDh runs, so every page of one
	 * table, and any delete made through this method beforehand, share one transaction. The rc
	 * argument is used only when the helper is created.
	 */
	private DatabaseHelper getTransactionDh(ResultClass rc) {
		if (mTransactionDh == null) {
			mTransactionDh = DatabaseManager.getInstance(mContext);
			mDLDExtend = new DownLoadDataExtend(mTransactionDh, rc);
			mTransactionDh.getDb().beginTransaction();
		}
		return mTransactionDh;
	}

	/**
	 * Ends the open transaction, which commits only if setTransactionSuccessful was called and
	 * otherwise rolls back. It then releases the helper and resets the per-table state, and
	 * setting both counters back to 0 is what stops the paging loops in the per-table methods.
	 * With no open transaction it does nothing.
	 */
	private void closeTransactionDh(){
		if (mTransactionDh != null) {
			mTransactionDh.getDb().endTransaction();
			DatabaseManager.dbDestory();	
			mTransactionDh = null;
			mDownsCount = 0;
			mDownsTotalCount = 0;
			mDownTable = "";
			mFreshtime = null;
		}
	}

	/**
	 * Fetches one page for tableStr, writes its rows, and decides whether to finish the
	 * transaction. rc is reused: its result is forced to true after the login check and lowered to
	 * false by any failure. On the last page, or on failure, the transaction is finished here, so
	 * callers only close it themselves when this method returns before reaching that step.
	 */
	private ResultClass downData(ResultClass rc, String tableStr, String action) {
		//判断登录是否存在
		if (!UserAuth.validLogin()) {
			// No login: the page fails before the database is touched, and because the message is
			// the logged-out text, no broadcast is sent for it.
			rc.result = false;
			rc.mesg = NO_NOTICE_STRING;
			
			return rc;
		}else {
			// Clears an earlier failure on a reused rc so each page starts out successful.
			rc.result = true;
		}
		// Opens the transaction on the first page of a table unless a full-reload delete already
		// did; later pages reuse it.
		DatabaseHelper dh = getTransactionDh(rc);
		try {

			String act = "iniDataDowanLoad";
			int versioncode = getVersionCode();
			String versionname = getVersionName();
			Bundle loginInfo = UserAuth.getLoginInfo();
			int merchantid = loginInfo.getInt("merchantid");
			int storeid = loginInfo.getInt("storeid");
			String loginkey = loginInfo.getString("loginkey");
			String deviceid = loginInfo.getString("deviceid");
			String oper = loginInfo.getString("user");

			// Request checksum: MD5 over the ids, the table segment and the login key. For
			// merchant 12, store 3 and segment "DT_MemberType|||;", the hashed text is
			// "MU_MERCHANTID=12&MU_STOREID=3&MU_DOWNTABLE=DT_MemberType|||;&KEY=" followed by the
			// key.
			String check = MD5.md5("MU_MERCHANTID=" + merchantid + "&MU_STOREID=" + storeid + "&MU_DOWNTABLE=" + tableStr + "&KEY=" + loginkey);

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("merchantid", merchantid);
			map.put("storeid", storeid);
			map.put("deviceid", deviceid);
			// Version sent as the version code and the version name joined by an underscore.
			map.put("appversion", 	versioncode+"_"+versionname);
			map.put("appos", "android_pad_food");
			map.put("oper", oper);
			map.put("downtable", tableStr);
			map.put("checksign", check);
			logE(TAG, "downData map = "+map);

			// The whole map is signed, then turned into a GET URL for the chain API server.
			String sign = Function.getSign(act, map);
			String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, Function.getP(map), sign);
			logE(TAG, "downData urlStr = "+urlStr);

			// result[0] is read as the connection status and result[1] as the response body; a
			// null array or one with fewer than two entries counts as a request failure.
			String[] result = HttpConnect.httpClientGet(urlStr);
			logE(TAG, "downData result = "+Arrays.toString(result));
			// Row count of the last table block processed, kept only for the failure log.
			int curItems = 0;
			if (result == null || result.length < 2) {
				rc.result = false;
				rc.mesg = "请求异常";
			}
			else if (Integer.valueOf(result[0]) != 1) {
				// Any connection status other than 1 is a failure.
				rc.result = false;
				rc.mesg = "连接失败";
			}
			else {
				// The body carries a state flag and a mesg field; on success mesg holds the data
				// JSON.
				Bundle http = JsonParser.parseHttpRes(result[1]);
				int state = http.getInt("state");
				String mesStr = http.getString("mesg");
				logE(TAG, "downData mesStr = "+mesStr);

				if (state != 1) {
					// Server-side failure: the server's own message is used, or a generic one when
					// it is empty.
					rc.result = false;
					if (mesStr.equals("")) {
						mesStr = "服务器处理异常";
					}
					rc.mesg = mesStr;
				}
				else if (!mesStr.equals("{[]}")) {
					// Data object keyed by table name; the literal "{[]}" checked above marks a
					// reply with no rows.
					JSONObject dataJson = new JSONObject(mesStr);
					@SuppressWarnings("unchecked")
					Iterator<String> iterator = dataJson.keys();
					// Stops at the first failed row write. Rows under every key are written, but
					// only the key equal to mDownTable moves the page counters.
					while (iterator.hasNext() && rc.result) {
						String table = iterator.next().toString();
						logE(TAG, "downData table = "+table);

						// [总行数, 本次条数, 数据数组]
						JSONArray tableArrs = dataJson.getJSONArray(table);
						// Each table value is [total rows, rows in this page, row array]; an empty
						// array is skipped.
						if (tableArrs.length() > 0) {
							int lines = tableArrs.getInt(0);
							int items = tableArrs.getInt(1);
							curItems = items;
							// Example: a reply of total 250 with a page of 100 sets
							// mDownsTotalCount to 250 and raises mDownsCount from 0 to 100.
							if (table.equals(mDownTable)) {
								mDownsTotalCount = lines;
								mDownsCount += items;
							}
							JSONArray itemArrs = tableArrs.getJSONArray(2);

							int length = itemArrs.length();
							JSONObject itemObj;
							String column;
							// One ContentValues is cleared and refilled for each row, so a row
							// never carries columns left over from the previous one.
							ContentValues columnsCv = new ContentValues();
							for (int i = 0; i < length; i++) {
								columnsCv.clear();
								if (!rc.result) {
									break;
								}

								itemObj = itemArrs.getJSONObject(i);
								@SuppressWarnings("unchecked")
								Iterator<String> columnIterator = itemObj.keys();
								while (columnIterator.hasNext()) {
									column = columnIterator.next().toString();
									// Every value is stored as a string, whatever its JSON type.
									columnsCv.put(column, itemObj.getString(column)+"");
									// Any column whose name contains _freshtime feeds both the
									// table's fresh time and the all-table maximum, each merged
									// through Function.getMaxTime when a value is already held.
									if (column.indexOf("_freshtime") >= 0) {
										String freshtinme = itemObj.getString(column);
										if (mFreshtime == null || mFreshtime.equals("")) {
											mFreshtime = freshtinme;
										}
										else {
											mFreshtime = Function.getMaxTime(mFreshtime, freshtinme);
										}
										
										if (mFreshtime != null && !mFreshtime.equals("")) {
											if (mAllTableMaxTime == null || mAllTableMaxTime.equals("")) {
												mAllTableMaxTime = mFreshtime;
											}
											else {
												mAllTableMaxTime = Function.getMaxTime(mAllTableMaxTime, mFreshtime);
											}
										}
									}
								}
								// Hands the row to the writer under the table named by the JSON
								// key. Its result replaces rc, so a failed write ends both loops.
								rc = mDLDExtend.execute(table, columnsCv);
							}
							
							if (!rc.result) {
								break;
							}
						} 
					}
				}
				else {
					// An empty reply fails only after rows were already received for this table.
					// On the first page it leaves rc successful and both counters at 0, so the
					// commit step below treats the table as complete with zero rows and commits
					// any delete made for a full reload.
					if (mDownsCount > 0) {
						rc.result = false;
						rc.mesg = "无数据";
					}
				}
			}
			
			if (!rc.result) {

				// The failure detail goes to DownLoadDatas.txt through LSLog, together with the
				// login identity, counters and raw response.
				LSLog mLSLog = LSLog.getInstance();
				mLSLog.setLogPathFileName("DownLoadDatas.txt");

				mLSLog.append("Merchantid -> "+(loginInfo != null && loginInfo.containsKey("merchantid") ? loginInfo.getInt("merchantid") : ""));
				mLSLog.append("Storeid -> "+(loginInfo != null && loginInfo.containsKey("storeid") ? loginInfo.getInt("storeid") : ""));
				mLSLog.append("User -> "+(loginInfo != null && loginInfo.containsKey("user") ? loginInfo.getString("user") : ""));
				mLSLog.append("Deviceid -> "+(loginInfo != null && loginInfo.containsKey("deviceid") ? loginInfo.getString("deviceid") : ""));

				mLSLog.append("mesg -> "+rc.mesg);
				mLSLog.append("table -> "+mDownTable);
				mLSLog.append("tableStr -> "+tableStr);
				mLSLog.append("mDownsTotalCount -> "+mDownsTotalCount);
				mLSLog.append("mDownsCount -> "+mDownsCount);
				mLSLog.append("curItems -> "+curItems);
				mLSLog.append("mFreshtime -> "+mFreshtime);
				mLSLog.append("mAllTableMaxTime -> "+mAllTableMaxTime);
				mLSLog.append("HttpResponse -> "+Arrays.toString(result));

				mLSLog.doWrite();
			}
			
		}catch (SQLiteException e) {
			e.printStackTrace();
			// Database and parsing errors become a failed rc instead of propagating, so the commit
			// step below still runs and ends the transaction.
			rc.result = false;
			rc.mesg = "数据库异常";

		}catch (SQLException e) {
			e.printStackTrace();
			rc.result = false;
			rc.mesg = "数据库异常";

		}catch (JSONException e) {
			e.printStackTrace();
			rc.result = false;
			rc.mesg = "数据解析异常";
			
		}catch (NullPointerException e) {
			e.printStackTrace();
			rc.result = false;
			rc.mesg = "数据异常";
			
		}catch (IllegalStateException e) {
			e.printStackTrace();
			rc.result = false;
			rc.mesg = "数据异常";
			
		}

		try {
			// The transaction is finished when the table is complete or this page failed;
			// otherwise it stays open for the next page.
			if (!rc.result || mDownsCount >= mDownsTotalCount) {
				// Commits on success, and also on failure for the product, product attribute,
				// product base-info and stock tables, so the rows they have written so far are
				// kept. Any other failed table is rolled back by closeTransactionDh.
				if (rc.result || (!rc.result && (mDownTable.equals(ProductDetail.getTableName()) 
						|| mDownTable.equals(ProductAttr.getTableName())
						|| mDownTable.equals(ProductBaseInfo.getTableName())
						|| mDownTable.equals(Warehouse.getTableName())))) {
					// A missing, empty or all-zero fresh time is not saved, which leaves the
					// stored value unchanged.
					if (mFreshtime != null && !mFreshtime.equals("") && !mFreshtime.equals("0000-00-00 00:00:00")) {
						mTableFreshtime.updateFreshtime(dh, mDownTable, mFreshtime);
					}
					// Marks the transaction for commit; the commit itself happens in
					// endTransaction inside closeTransactionDh.
					dh.getDb().setTransactionSuccessful();
					mFreshtime = null;
				}
				closeTransactionDh();
			}
		}catch (SQLException e) {
			// A database error while saving the fresh time or marking the commit turns the page
			// into a failure.
			rc.result = false;
			rc.mesg = "数据库异常";
		}

		// A second failure log, written after the commit step so that failures raised there are
		// recorded too.
		if (!rc.result) {

			Bundle lgInfo = UserAuth.getLoginInfo();

			LSLog mLSLog = LSLog.getInstance();
			mLSLog.setLogPathFileName("DownLoadDatas.txt");

			mLSLog.append("Merchantid -> "+(lgInfo != null && lgInfo.containsKey("merchantid") ? lgInfo.getInt("merchantid") : ""));
			mLSLog.append("Storeid -> "+(lgInfo != null && lgInfo.containsKey("storeid") ? lgInfo.getInt("storeid") : ""));
			mLSLog.append("User -> "+(lgInfo != null && lgInfo.containsKey("user") ? lgInfo.getString("user") : ""));
			mLSLog.append("Deviceid -> "+(lgInfo != null && lgInfo.containsKey("deviceid") ? lgInfo.getString("deviceid") : ""));

			mLSLog.append("mesg -> "+rc.mesg);
			mLSLog.append("table -> "+mDownTable);
			mLSLog.append("tableStr -> "+tableStr);
			mLSLog.append("mFreshtime -> "+mFreshtime);
			mLSLog.append("mAllTableMaxTime -> "+mAllTableMaxTime);

			mLSLog.doWrite();
		}

		return rc;
	}

	/**
	 * Returns the given yyyy-MM-dd HH:mm:ss time plus one second, e.g. 12:30:59 becomes 12:31:00
	 * and 23:59:59 rolls over into the next day. Text that does not parse is returned unchanged.
	 */
	public String getNewFreshTime(String datetime) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Calendar c = Calendar.getInstance();
			c.setTime(sdf.parse(datetime));

			long millisTime = c.getTimeInMillis() + 1000;             	
			Date date = new Date(millisTime);  
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
			return sdf.format(date);

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return datetime;
	}

	/**
	 * Downloads the tables in order, each from its stored fresh time, and stops at the first
	 * failure. It returns the last table's result; if no table ran, or the last one was not a
	 * known action, it returns a failure with "下载指令错误". A name already in mAction is skipped.
	 */
	public ResultClass downLoadResult(String[] tables) {
		ResultClass rc = null;
		// No download type for this run, so every request carries an empty type segment.
		mDownType  = null;
		for (int i = 0; i < tables.length; i++) {
			String table = tables[i];
			if (!mAction.containsKey(table)) {
				mAction.put(table, new ContentValues());
				// Registered in mAction for the duration of this download, then removed, so the
				// same name repeated later in the array is downloaded again.
				rc = DownLoadData(table, null);
				if (mAction.containsKey(table)) {
					mAction.remove(table);
				}
				if (rc == null || !rc.result) {
					break;
				}
			}
		}
		if (rc == null) {
			rc = new ResultClass();
			rc.result = false;
			rc.mesg = "下载指令错误";
		}
		// Called after the loop whatever the outcome, including after a failed table.
		FilterTableColumns.clearTableColumns();
		return rc;
	}

	/**
	 * Same as the single-argument form, except the given fresh time is used for every table
	 * instead of each table's stored value: "" forces a full reload of each table, and null falls
	 * back to the stored value.
	 */
	public ResultClass downLoadResult(String[] tables, String freshtime) {
		ResultClass rc = null;
		mDownType  = null;
		for (int i = 0; i < tables.length; i++) {
			String table = tables[i];
			if (!mAction.containsKey(table)) {
				mAction.put(table, new ContentValues());
				rc = DownLoadData(table, freshtime);
				if (mAction.containsKey(table)) {
					mAction.remove(table);
				}
				if (rc == null || !rc.result) {
					break;
				}
			}
		}

		if (rc == null) {
			rc = new ResultClass();
			rc.result = false;
			rc.mesg = "下载指令错误";
		}
		FilterTableColumns.clearTableColumns();
		return rc;
	}
	
	/**
	 * 顺序下载
	 */
	public ResultClass downLoadResult(String[] tables, String freshtime, String downType) {
		// Downloads in order with downType appended to every request. Each table still starts from
		// its stored fresh time, because null is passed for it.
		ResultClass rc = null;
		mDownType  = downType;
		for (int i = 0; i < tables.length; i++) {
			String table = tables[i];
			if (!mAction.containsKey(table)) {
				mAction.put(table, new ContentValues());
				rc = DownLoadData(table, null);
				if (mAction.containsKey(table)) {
					mAction.remove(table);
				}
				if (rc == null || !rc.result) {
					break;
				}
			}
		}
		if (rc == null) {
			rc = new ResultClass();
			rc.result = false;
			rc.mesg = "下载指令错误";
		}
		FilterTableColumns.clearTableColumns();
		return rc;
	}

	/**
	 * Fire-and-forget variant: results are reported only through sendBroadCast, and a failed table
	 * does not stop the ones after it.
	 */
	public void downLoad(String[] tables) {
		mDownType  = null;
		for (int i = 0; i < tables.length; i++) {
			String table = tables[i];
			if (!mAction.containsKey(table)) {
				mAction.put(table, new ContentValues());
				// The product-data action runs the fixed sequence in DownLoadProductData; any
				// other name goes straight to DownLoadData.
				if (table.equals(ACTION_PRODUCT_DATA)) {
					DownLoadProductData();
				}else {
					DownLoadData(table, null);
				}
				if (mAction.containsKey(table)) {
					mAction.remove(table);
				}
			}
		}
		
		FilterTableColumns.clearTableColumns();
	}

	private void DownLoadProductData(){
		// Runs fifteen table downloads in a fixed order (store, roles and staff before categories,
		// items, barcodes and members) without checking results. Each failure is therefore only
		// broadcast, and the next table still runs; these names are not entered in mAction.
		DownLoadData(ACTION_DT_MERCHANTSTORE, null);
		
		DownLoadData(ACTION_DT_ROLESCONFIG, null);
		DownLoadData(ACTION_DT_MERCHANTUSER, null);
		
		DownLoadData(ACTION_DT_PRODUCTTYPE, null);
		DownLoadData(ACTION_DT_MATERIALTYPE, null);
		
		DownLoadData(ACTION_DT_PRODUCTDETAIL, null);
		DownLoadData(ACTION_DT_MATERIALDETAIL, null);
		DownLoadData(ACTION_DT_PRODUCTBASEINFO, null);
		
		DownLoadData(ACTION_DT_PRODUCTATTR, null);
		
		DownLoadData(ACTION_ST_CHEAPTYPE, null);
		DownLoadData(ACTION_DT_STOREELEBALANCE, null);
		
		DownLoadData(ACTION_DT_BARCODESETTING, null);
		DownLoadData(ACTION_DT_MEMBERDISCOUNT, null);
		DownLoadData(ACTION_DT_MEMBERTYPE, null);
		DownLoadData(ACTION_DT_MERCHANTMEMBER, null);
	}
	
	private ResultClass DownLoadData(String action, String freshtime) {
		// Routes an action string to its per-table method by exact string equality. An unknown
		// action returns null and sends nothing, while a known one broadcasts its result under the
		// same action string.
		ResultClass rc = null;
		if (action.equals(ACTION_DT_MERCHANTSTORE)) {
			rc = downMerchantStore(action, freshtime);
		}else if (action.equals(ACTION_DT_MERCHANTUSER)) {
			rc = downMerchantUser(action, freshtime);
		}else if (action.equals(ACTION_DT_PRODUCTTYPE)) {
			rc = downProductType(action, freshtime);
		}else if (action.equals(ACTION_DT_MATERIALTYPE)) {
			rc = downMaterialType(action, freshtime);
		}else if (action.equals(ACTION_DT_PRODUCTDETAIL)) {
			rc = downProductDetail(action, freshtime);
		}else if (action.equals(ACTION_DT_MATERIALDETAIL)) {
			rc = downMaterialDetail(action, freshtime);
		}else if (action.equals(ACTION_DT_PRODUCTBASEINFO)) {
			rc = downProductBaseInfo(action, freshtime);
		}else if (action.equals(ACTION_DT_PRODUCTATTR)) {
			rc = downProductAttr(action, freshtime);
		}else if (action.equals(ACTION_DT_PICTUREINFO)) {
			rc = downPictureInfo(action, freshtime);
		}else if (action.equals(ACTION_DT_WAREHOUSE)) {
			rc = downProductWarehouse(action, freshtime);
		}else if (action.equals(ACTION_ST_CHEAPTYPE)) {
			rc = downCheapType(action, freshtime);
		}else if (action.equals(ACTION_DT_STOREELEBALANCE)) {
			rc = downStoreElebalance(action, freshtime);
		}else if (action.equals(ACTION_DT_BARCODESETTING)) {
			rc = downBarcodeSetting(action, freshtime);
		}else if (action.equals(ACTION_DT_BARCODEATTR)) {
			rc = downBarcodeAttr(action, freshtime);
		}else if (action.equals(ACTION_DT_BARCODERULE)) {
			rc = downBarcodeRule(action, freshtime);
		}else if (action.equals(ACTION_DT_BARCODES)) {
			rc = downBarcodes(action, freshtime);
		}else if (action.equals(ACTION_DT_MEMBERDISCOUNT)) {
			rc = downMemberDiscount(action, freshtime);
		}else if (action.equals(ACTION_DT_MEMBERTYPE)) {
			rc = downMemberType(action, freshtime);
		}else if (action.equals(ACTION_DT_MERCHANTMEMBER)) {
			rc = downMember(action, freshtime);
		}else if (action.equals(ACTION_DT_ROLEMODULE)) {
			rc = downRoleModule(action, freshtime);
		}else if (action.equals(ACTION_DT_ROLESCONFIG)) {
			rc = downRolesConfig(action, freshtime);
		}else if (action.equals(ACTION_DT_SUPPLIERDETAIL)) {
			rc = downSupplier(action, freshtime);
		}else if (action.equals(ACTION_DT_TOTALPURCHASE)) {
			rc = downTotalPurchase(action, freshtime);
		}else if (action.equals(ACTION_DT_TOTALWAREHOUSE)) {
			rc = downTotalWarehouse(action, freshtime);
		}else if (action.equals(ACTION_DT_TOTALPRODUCT)) {
			rc = downTotalProduct(action, freshtime);
		}else if (action.equals(ACTION_DT_TOTALSALE)) {
			rc = downTotalSale(action, freshtime);
		}else if (action.equals(ACTION_DT_TOTALBATCH)) {
			rc = downTotalBatch(action, freshtime);
		}else if (action.equals(ACTION_DT_TOTALADVANCESALE)) {
			rc = downTotalAdvanceSale(action, freshtime);
		}else if (action.equals(ACTION_DT_TOTALRETURN)) {
			rc = downTotalReturn(action, freshtime);
		}else if (action.equals(ACTION_DT_TOTALEXCHANGE)) {
			rc = downTotalExchange(action, freshtime);
		}else if (action.equals(ACTION_DT_TOTALPREPARE)) {
			rc = downTotalPrepare(action, freshtime);
		}else if (action.equals(ACTION_DT_TOTALALLOT)) {
			rc = downTotalAllot(action, freshtime);
		}else if (action.equals(ACTION_DT_TOTALGROUPON)) {
			rc = downTotalGroupon(action, freshtime);
		}else if (action.equals(ACTION_DT_GROUPONDETAIL)) {
			rc = downGrouponDetail(action, freshtime);
		}else if (action.equals(ACTION_DT_TOTALSELLPROD)) {
			rc = downTotalSellProd(action, freshtime);
		}
		
		if (rc != null) {
			sendBroadCast(rc, action);
		}
		
		return rc;
	}

	private void sendBroadCast(ResultClass rc, String action) {
		// Broadcasts every success and any failure whose message does not contain the logged-out
		// text, so a logged-out session stops downloads without notifying anyone. The same message
		// is also posted to the Handler, which requires setHandler to have been called.
		if (rc.result || (rc.mesg.indexOf(NO_NOTICE_STRING) == -1)) {
			Intent intent = new Intent();
			intent.setAction(action);
			intent.putExtra(PARAM_RESULT, rc.result);
			intent.putExtra(PARAM_MESG, rc.mesg);
			mContext.sendBroadcast(intent);
			
			Message msg = mHandler.obtainMessage();
			msg.obj = rc.mesg;
			mHandler.sendMessage(msg);
		}
	}
	
	public void logE(String tag, String log) {
		// Writes to logcat at error level only when isLog is true.
		if (isLog){
			Log.e(tag, log);
		}
	}

	/**
	 * Result holder passed through the download chain: result starts true, and mesg is set by
	 * downData and then wrapped by the per-table methods.
	 */
	public static class ResultClass {
		public Boolean result = true;
		public String mesg;
		public Object obj;
	}
}
