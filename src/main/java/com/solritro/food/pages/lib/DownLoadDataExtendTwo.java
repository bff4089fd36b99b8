/*
 * Applies incoming rows, one ContentValues at a time, to local SQLite tables and reports the
 * outcome in a shared ResultClassObj. execute matches the table name to one op_ handler. Each
 * handler reads that table's key columns from the row, counts the matching local rows, and then
 * updates or inserts. Handlers that read a valid flag can also delete the row or skip it.
 * Alongside this, a map of per-table timestamps collects values through putFreshtime, and
 * updateFreshtimes writes them with TableFreshtime to the same database handle that execute or
 * setTransactionDb last set.
 */
package com.solritro.food.pages.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DBManager;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.sql.BarcodeAttr;
import com.solritro.food.pages.sql.BarcodeRule;
import com.solritro.food.pages.sql.BarcodeSetting;
import com.solritro.food.pages.sql.Barcodes;
import com.solritro.food.pages.sql.CheapType;
import com.solritro.food.pages.sql.GrouponDetail;
import com.solritro.food.pages.sql.MemberDiscount;
import com.solritro.food.pages.sql.MemberType;
import com.solritro.food.pages.sql.MerchantMember;
import com.solritro.food.pages.sql.MerchantStore;
import com.solritro.food.pages.sql.MerchantUser;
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

import java.util.HashMap;
import java.util.Map;

/**
 * An instance holds one database handle and one result object, and every handler call overwrites
 * both. Successive execute calls therefore share state instead of each getting its own.
 */
public class DownLoadDataExtendTwo {

    /**
     * Used only by execute(String, ContentValues) to look up a database through DBManager.
     */
    private Context mContext;
    /**
     * The database that every op_ handler and updateFreshtimes write to. setTransactionDb sets it,
     * and each execute(db, ...) call replaces it.
     */
    private SQLiteDatabase mTransactionDb;
    /**
     * Filled in by whichever handler runs. It starts as a fresh ResultClassObj from the
     * constructor and can be swapped for a caller's object with setResultClassObj.
     */
    private ResultClassObj mRc;
    /**
     * Pending table-name to timestamp entries. This is null until the first accepted putFreshtime,
     * and it is reset to null by clearFreshtimes and updateFreshtimes.
     */
    private Map<String, String> mFreshtime;

    /**
     * mRc is created here, so execute can fill and return a result even if setResultClassObj is
     * never called.
     */
    public DownLoadDataExtendTwo(Context context) {
        mContext = context;
        mRc = new ResultClassObj();
    }

    /**
     * Needed before updateFreshtimes when no execute(db, ...) call has already set the handle,
     * because the timestamps are written through this field.
     */
    public void setTransactionDb(SQLiteDatabase transactionDb) {
        this.mTransactionDb = transactionDb;
    }

    /**
     * After this call, execute fills and returns the given object, so the caller can read each
     * outcome through its own reference.
     */
    public void setResultClassObj(ResultClassObj rc) {
        this.mRc = rc;
    }

    /**
     * Null or empty table names and timestamps are ignored, and the map is created lazily on the
     * first accepted pair. A second call for the same table replaces the earlier timestamp:
     * putting "t" with A and then B leaves only B pending.
     */
    public void putFreshtime(String tableName, String timestamp) {
        if (tableName != null && !tableName.equals("") && timestamp != null && !timestamp.equals("")) {
            if (mFreshtime == null) {
                mFreshtime = new HashMap<String, String>();
            }
            if (mFreshtime.containsKey(tableName)) {
                mFreshtime.remove(tableName);
            }
            mFreshtime.put(tableName, timestamp);
        }

    }

    /**
     * Returns the pending timestamp for a table, or null when none was stored or the map has not
     * been created yet.
     */
    public String getFreshtime(String tableName) {
        if (mFreshtime != null && mFreshtime.containsKey(tableName)) {
            return mFreshtime.get(tableName);
        } else {
            return null;
        }
    }

    /**
     * Drops every pending timestamp without writing any of them. Setting the map to null lets the
     * next putFreshtime start a new one.
     */
    public void clearFreshtimes() {
        if (mFreshtime != null) {
            mFreshtime.clear();
            mFreshtime = null;
        }
    }

    /**
     * Writes each pending table timestamp through TableFreshtime.updateFreshtime_o on
     * mTransactionDb, then discards the map. mTransactionDb must already be set by
     * setTransactionDb or an execute call. With an empty or null map, nothing is written.
     */
    public void updateFreshtimes() {
        // TableFreshtime is built with a null argument here. Only updateFreshtime_o is used, and
        // it receives the database handle explicitly.
        TableFreshtime mTableFreshtime = new TableFreshtime(null);
        if (mFreshtime != null && mFreshtime.size() > 0) {
            // A HashMap key set has no defined order, so the tables are written in no fixed
            // sequence.
            for (String tableName : mFreshtime.keySet()) {
                if (mFreshtime != null && mFreshtime.containsKey(tableName)) {
                    mTableFreshtime.updateFreshtime_o(mTransactionDb,
                            tableName, mFreshtime.get(tableName));
                } else {
                    break;
                }
            }
        }
        // The map is cleared only after the loop, so a second call without new putFreshtime
        // entries writes nothing.
        if (mFreshtime != null && mFreshtime.size() > 0) {
            mFreshtime.clear();
            mFreshtime = null;
        }
    }

    /**
     * Gets the database for this table from DBManager, applies the row through execute(db, ...),
     * and then calls dbDestory for the same table name. The release happens only after the handler
     * has finished writing.
     */
    public ResultClassObj execute(String tableName, ContentValues cv) {
        SQLiteDatabase db = DBManager.getInstance()
                .getDb(mContext, tableName);
        ResultClassObj rc = execute(db, tableName, cv);
        // This runs after the handler regardless of whether it succeeded, because the result is
        // already held in rc.
        DBManager.getInstance().dbDestory(tableName);
        return rc;
    }

    /**
     * Applies one row to the table named by tableName using the given database. A null database,
     * or a null or empty name, marks mRc as failed with a generic error message instead.
     */
    public ResultClassObj execute(SQLiteDatabase db, String tableName,
                                  ContentValues cv) {
        // The handle is stored in the field because the op_ handlers and updateFreshtimes read
        // mTransactionDb rather than taking it as a parameter.
        this.mTransactionDb = db;
        ResultClassObj mResultClassObj = null;
        // Each table name selects an op_ handler. A name that matches none of the checks runs no
        // handler, and mRc is returned with whatever result and message it already held.
        if (mTransactionDb != null && tableName != null && !tableName.equals("")) {
            // start 对表名进行分类
            if (tableName.equals(MerchantStore.getTableName())) {
                op_MerchantStore(cv);
            }
            // end 门店信息表
            if (tableName.equals(RoleModule.getTableName())) {
                op_RoleModule(cv);
            }
            // end 门店角色模块表
            else if (tableName.equals(RolesConfig.getTableName())) {
                op_RolesConfig(cv);
            }
            // end 门店角色表
            else if (tableName.equals(MerchantUser.getTableName())) {
                op_MerchantUser(cv);
            }
            // end 门店员工表
            else if (tableName.equals(ProductType.getTableName())) {
                op_ProductType(cv);
            }
            // end 商品类别表
            else if (tableName.equals(ProductDetail.getTableName())) {
                op_ProductDetail(cv);
            }
            // end 商品信息表
            else if (tableName.equals(ProductBaseInfo.getTableName())) {
                op_ProductBaseInfo(cv);
            }
            // end 商品基础信息表
            else if (tableName.equals(ProductAttr.getTableName())) {
                op_ProductAttr(cv);
            }
            // end 商品属性表
            else if (tableName.equals(Warehouse.getTableName())) {
                op_Warehouse(cv);
            }
            // end 商品库存表
            else if (tableName.equals(CheapType.getTableName())) {
                op_CheapType(cv);
            }
            // end 单位表
            else if (tableName.equals(StoreElebalance.getTableName())) {
                op_StoreElebalance(cv);
            }
            // end 电子秤条码组码表
            else if (tableName.equals(BarcodeSetting.getTableName())) {
                op_BarcodeSetting(cv);
            }
            // end 条码设置表
            else if (tableName.equals(BarcodeAttr.getTableName())) {
                op_BarcodeAttr(cv);
            }
            // end 条码属性表
            else if (tableName.equals(BarcodeRule.getTableName())) {
                op_BarcodeRule(cv);
            }
            // end 条码规则表
            else if (tableName.equals(Barcodes.getTableName())) {
                op_Barcodes(cv);
            }
            // end 条码表
            else if (tableName.equals(MemberDiscount.getTableName())) {
                op_MemberDiscount(cv);
            }
            // end 会员折扣表
            else if (tableName.equals(MemberType.getTableName())) {
                op_MemberType(cv);
            }
            // end 会员类型表
            else if (tableName.equals(MerchantMember.getTableName())) {
                op_MerchantMember(cv);
            }
            // end 会员信息表
            else if (tableName.equals(SupplierDetail.getTableName())) {
                op_SupplierDetail(cv);
            }
            // end 供应商表
            else if (tableName.equals(TotalPurchase.getTableName())) {
                op_TotalPurchase(cv);
            }
            // end 进货总量表
            else if (tableName.equals(TotalWarehouse.getTableName())) {
                op_TotalWarehouse(cv);
            }
            // end 总库存表
            else if (tableName.equals(TotalProduct.getTableName())) {
                op_TotalProduct(cv);
            }
            // end 门店总商品表
            else if (tableName.equals(TotalSale.getTableName())) {
                op_TotalSale(cv);
            }
            // end 门店总销售表
            else if (tableName.equals(TotalBatch.getTableName())) {
                op_TotalBatch(cv);
            }
            // end 门店总批发表
            else if (tableName.equals(TotalAdvanceSale.getTableName())) {
                op_TotalAdvanceSale(cv);
            }
            // end 门店总预售表
            else if (tableName.equals(TotalReturn.getTableName())) {
                op_TotalReturn(cv);
            }
            // end 门店总退货表
            else if (tableName.equals(TotalExchange.getTableName())) {
                op_TotalExchange(cv);
            }
            // end 门店总换货表
            else if (tableName.equals(TotalPrepare.getTableName())) {
                op_TotalPrepare(cv);
            }
            // end 门店总配货表（配货出、配货入）
            else if (tableName.equals(TotalAllot.getTableName())) {
                op_TotalAllot(cv);
            }
            // end 门店总调货表（调货借出、调货借入）
            else if (tableName.equals(TotalGroupon.getTableName())) {
                op_TotalGroupon(cv);
            }
            // end 门店团购网统计当天销售汇总表
            else if (tableName.equals(GrouponDetail.getTableName())) {
                op_GrouponDetail(cv);
            }
            // end 门店按团购网统计当天总量表
            else if (tableName.equals(TotalSellProd.getTableName())) {
                op_TotalSellProd(cv);
            }
            // end 按商品销售统计表
            // end 对表名进行分类

            mResultClassObj = mRc;
        } else {
            // Failure path for a missing database or table name. The message is a generic
            // system-error text rather than a table-specific one.
            mRc.result = false;
            mRc.mesg = "系统异常";
            mResultClassObj = mRc;
        }
        // This is always the mRc instance, so every call returns the same object, and a later call
        // overwrites what an earlier caller received.
        return mResultClassObj;
    }

    /**
     * Updates the store row selected by ms_id and never inserts. A null cv becomes an empty
     * ContentValues, so this handler, unlike the others, tolerates null input.
     */
    private void op_MerchantStore(ContentValues cv) {
        if (cv == null) {
            cv = new ContentValues();
        }
        // The four payment keys are stripped from cv before the update, so they are never written
        // into the local store row.
        if (cv.containsKey("ms_paymeshid")) {
            cv.remove("ms_paymeshid");
        }
        if (cv.containsKey("ms_paykey")) {
            cv.remove("ms_paykey");
        }
        if (cv.containsKey("ms_payuser")) {
            cv.remove("ms_payuser");
        }
        if (cv.containsKey("ms_paypass")) {
            cv.remove("ms_paypass");
        }
        // id stays 0 when ms_id is absent or is not accepted by ValidData.validInt.
        String idStr = "0";
        if (cv.containsKey("ms_id")) {
            idStr = cv.getAsString("ms_id");
        }
        int id = 0;
        if (ValidData.validInt(idStr)) {
            id = Integer.valueOf(idStr);
        }
        mRc.result = MerchantStore.updateById(mTransactionDb, cv, id);
        if (mRc.result) {
            // After a successful update, store contact fields are copied into the Bundle returned
            // by UserAuth.getLoginInfo. Only keys the Bundle already contains are overwritten. For
            // example, if the Bundle has storeMobile but not storeEmail and cv has both, only
            // storeMobile changes.
            Bundle mLoginInfo = UserAuth.getLoginInfo();
            if (mLoginInfo != null && mLoginInfo.size() > 0 && cv != null) {
                if (mLoginInfo.containsKey("storeContact") && cv.containsKey("ms_contact")) {
                    mLoginInfo.putString("storeContact", cv.getAsString("ms_contact"));
                }
                if (mLoginInfo.containsKey("storeMobile") && cv.containsKey("ms_mobile")) {
                    mLoginInfo.putString("storeMobile", cv.getAsString("ms_mobile"));
                }
                if (mLoginInfo.containsKey("storePhone") && cv.containsKey("ms_phone")) {
                    mLoginInfo.putString("storePhone", cv.getAsString("ms_phone"));
                }
                if (mLoginInfo.containsKey("storeEmail") && cv.containsKey("ms_email")) {
                    mLoginInfo.putString("storeEmail", cv.getAsString("ms_email"));
                }
                if (mLoginInfo.containsKey("storeAddress") && cv.containsKey("ms_address")) {
                    mLoginInfo.putString("storeAddress", cv.getAsString("ms_address"));
                }
            }
            // The success and failure messages are set only after the Bundle has been updated, so
            // mRc.mesg reflects the database outcome alone.
            mRc.mesg = "更新门店信息数据成功";
        } else {
            mRc.mesg = "更新门店信息数据失败";
        }
    }

    /**
     * Upserts a role-module row keyed by the pair (rm_moduleid, rm_roleid). cv must be non-null,
     * because containsKey is called on it directly.
     */
    private void op_RoleModule(ContentValues cv) {
        String moduleidStr = "0";
        if (cv.containsKey("rm_moduleid")) {
            moduleidStr = cv.getAsString("rm_moduleid");
        }
        String roleidStr = "0";
        if (cv.containsKey("rm_roleid")) {
            roleidStr = cv.getAsString("rm_roleid");
        }
        // With rm_moduleid "12" and rm_roleid "3", the row count is taken for (12, 3). A missing
        // or non-numeric value makes that part of the key 0.
        int moduleid = 0;
        if (ValidData.validInt(moduleidStr)) {
            moduleid = Integer.valueOf(moduleidStr);
        }
        int roleid = 0;
        if (ValidData.validInt(roleidStr)) {
            roleid = Integer.valueOf(roleidStr);
        }
        int count = RoleModule.queryCountByModuleidAndRoleid(mTransactionDb,
                moduleid, roleid);
        // One or more matching rows are updated in place. Otherwise cv is inserted as a new row.
        if (count > 0) {
            mRc.result = RoleModule.updateByModuleidAndRoleid(mTransactionDb,
                    cv, moduleid, roleid);
        } else {
            mRc.result = RoleModule.insert(mTransactionDb, cv);
        }
        if (mRc.result) {
            mRc.mesg = "更新权限数据成功";
        } else {
            mRc.mesg = "更新权限数据失败";
        }
    }

    /**
     * Upserts a role row keyed by rc_roleid, which defaults to 0 when absent or not a valid
     * integer.
     */
    private void op_RolesConfig(ContentValues cv) {
        String roleidStr = "0";
        if (cv.containsKey("rc_roleid")) {
            roleidStr = cv.getAsString("rc_roleid");
        }
        int roleid = 0;
        if (ValidData.validInt(roleidStr)) {
            roleid = Integer.valueOf(roleidStr);
        }
        // The count decides between update and insert, so the same row sent twice updates rather
        // than duplicates.
        int count = RolesConfig.queryCountByRoleid(mTransactionDb, roleid);
        if (count > 0) {
            mRc.result = RolesConfig.updateByRoleid(mTransactionDb, cv, roleid);
        } else {
            mRc.result = RolesConfig.insert(mTransactionDb, cv);
        }
        if (mRc.result) {
            mRc.mesg = "更新角色数据成功";
        } else {
            mRc.mesg = "更新角色数据失败";
        }
    }

    /**
     * Syncs a staff row keyed by mu_user, using mu_valid to decide among delete, update, insert,
     * or no-op. A missing mu_user makes the empty string the lookup key.
     */
    private void op_MerchantUser(ContentValues cv) {
        String user = "";
        if (cv.containsKey("mu_user")) {
            user = cv.getAsString("mu_user");
        }
        String validStr = "0";
        if (cv.containsKey("mu_valid")) {
            // The concatenation turns a null value into the text null instead of throwing. That
            // text is then passed to ValidData.validInt.
            validStr = "" + cv.getAsString("mu_valid");
        }
        int valid = 0;
        if (ValidData.validInt(validStr)) {
            valid = Integer.valueOf(validStr);
        }
        int count = MerchantUser.queryCountByUser(mTransactionDb, user);
        if (count > 0) {
            // An existing row with valid 0 is deleted. Any other valid value, such as 1 or 2,
            // updates the row.
            if (valid == 0) {
                mRc.result = MerchantUser.deleteByUser(mTransactionDb, user);
            } else {
                mRc.result = MerchantUser.updateByUser(mTransactionDb, cv, user);
            }
        } else {
            // A missing row is inserted only when valid is exactly 1. Any other value writes
            // nothing and still reports success, so a removal for a row never stored locally
            // counts as done.
            if (valid == 1) {
                mRc.result = MerchantUser.insert(mTransactionDb, cv);
            } else {
                mRc.result = true;
            }
        }
        if (mRc.result) {
            mRc.mesg = "更新员工信息数据成功";
        } else {
            mRc.mesg = "更新员工信息数据失败";
        }
    }

    /**
     * Syncs a product category keyed by the triple (pt_typeid, pt_name, pt_level), with pt_valid
     * choosing among delete, update, and insert. For example, typeid "4", name "Tea", level "2"
     * with valid "0" deletes the matching row if one exists. If no row exists, it does nothing and
     * reports success.
     */
    private void op_ProductType(ContentValues cv) {
        String typeidStr = "0";
        if (cv.containsKey("pt_typeid")) {
            typeidStr = cv.getAsString("pt_typeid");
        }
        String name = "";
        if (cv.containsKey("pt_name")) {
            name = cv.getAsString("pt_name");
        }
        String leveldStr = "0";
        if (cv.containsKey("pt_level")) {
            leveldStr = cv.getAsString("pt_level");
        }
        String validStr = "0";
        if (cv.containsKey("pt_valid")) {
            validStr = "" + cv.getAsString("pt_valid");
        }
        int typeid = 0;
        if (ValidData.validInt(typeidStr)) {
            typeid = Integer.valueOf(typeidStr);
        }
        int leveld = 0;
        if (ValidData.validInt(leveldStr)) {
            leveld = Integer.valueOf(leveldStr);
        }
        int valid = 0;
        if (ValidData.validInt(validStr)) {
            valid = Integer.valueOf(validStr);
        }
        // All three values must match for a row to count. A change to any of them, such as a new
        // name, is treated as a different row.
        int count = ProductType.queryCountByTypeidAndNameAndLevel(
                mTransactionDb, typeid, name, leveld);
        if (count > 0) {
            if (valid == 0) {
                mRc.result = ProductType.deleteByTypeidAndNameAndLevel(
                        mTransactionDb, typeid, name, leveld);
            } else {
                mRc.result = ProductType.updateByTypeidAndNameAndLevel(
                        mTransactionDb, cv, typeid, name, leveld);
            }
        } else {
            if (valid == 1) {
                mRc.result = ProductType.insert(mTransactionDb, cv);
            } else {
                mRc.result = true;
            }
        }
        if (mRc.result) {
            mRc.mesg = "更新商品类别数据成功";
        } else {
            mRc.mesg = "更新商品类别数据失败";
        }
    }

    /**
     * Syncs a product row keyed by (pd_prodcode, pd_prodsn), following the same valid rule as the
     * staff and category handlers. Zero deletes an existing row, and only 1 inserts a missing one.
     */
    private void op_ProductDetail(ContentValues cv) {
        String prodcode = "";
        if (cv.containsKey("pd_prodcode")) {
            prodcode = cv.getAsString("pd_prodcode");
        }
        String prodsn = "";
        if (cv.containsKey("pd_prodsn")) {
            prodsn = cv.getAsString("pd_prodsn");
        }
        String validStr = "0";
        if (cv.containsKey("pd_valid")) {
            validStr = "" + cv.getAsString("pd_valid");
        }
        int valid = 0;
        if (ValidData.validInt(validStr)) {
            valid = Integer.valueOf(validStr);
        }
        // Missing codes become empty strings, so a row without either key is looked up under ("",
        // "").
        int count = ProductDetail.queryCountByProdcodeAndProdsn(mTransactionDb,
                prodcode, prodsn);
        if (count > 0) {
            if (valid == 0) {
                mRc.result = ProductDetail.deleteByProdcodeAndProdsn(
                        mTransactionDb, prodcode, prodsn);
            } else {
                mRc.result = ProductDetail.updateByProdcodeAndProdsn(
                        mTransactionDb, prodcode, prodsn, cv);
            }
        } else {
            if (valid == 1) {
                mRc.result = ProductDetail.insert(mTransactionDb, cv);
            } else {
                mRc.result = true;
            }
        }
        if (mRc.result) {
            mRc.mesg = "更新商品数据成功";
        } else {
            mRc.mesg = "更新商品数据失败";
        }
    }

    /**
     * Syncs the product base-info row keyed by (pb_prodcode, pb_prodsn). Here the valid flag is
     * compared against ProductBaseInfo.VALUE_VALID_NO and VALUE_VALID_YES instead of literal
     * numbers.
     */
    private void op_ProductBaseInfo(ContentValues cv) {
        String prodcode = "";
        if (cv.containsKey("pb_prodcode")) {
            prodcode = cv.getAsString("pb_prodcode");
        }
        String prodsn = "";
        if (cv.containsKey("pb_prodsn")) {
            prodsn = cv.getAsString("pb_prodsn");
        }
        String validStr = "0";
        if (cv.containsKey("pb_valid")) {
            validStr = "" + cv.getAsString("pb_valid");
        }
        // The default is VALUE_VALID_NO, so a missing or non-numeric pb_valid takes the delete
        // branch for an existing row and the skip branch for a missing one.
        int valid = ProductBaseInfo.VALUE_VALID_NO;
        if (ValidData.validInt(validStr)) {
            valid = Integer.valueOf(validStr);
        }
        int count = ProductBaseInfo.queryCountByProdcodeAndProdsn(
                mTransactionDb, prodcode, prodsn);
        if (count > 0) {
            if (valid == ProductBaseInfo.VALUE_VALID_NO) {
                mRc.result = ProductBaseInfo.deleteByProdcodeAndProdsn(
                        mTransactionDb, prodcode, prodsn);
            } else {
                mRc.result = ProductBaseInfo.updateByProdcodeAndProdsn(
                        mTransactionDb, prodcode, prodsn, cv);
            }
        } else {
            // A valid value equal to neither constant updates an existing row but never inserts a
            // new one.
            if (valid == ProductBaseInfo.VALUE_VALID_YES) {
                mRc.result = ProductBaseInfo.insert(mTransactionDb, cv);
            } else {
                mRc.result = true;
            }
        }
        if (mRc.result) {
            mRc.mesg = "更新商品基础数据成功";
        } else {
            mRc.mesg = "更新商品基础数据失败";
        }
    }

    /**
     * Syncs a product attribute row keyed by prodcode, prodsn, and pa_attrpos, with the valid rule
     * driven by ProductAttr's constants.
     */
    private void op_ProductAttr(ContentValues cv) {
        String prodcode = "";
        if (cv.containsKey("pa_prodcode")) {
            prodcode = cv.getAsString("pa_prodcode");
        }
        String prodsn = "";
        if (cv.containsKey("pa_prodsn")) {
            prodsn = cv.getAsString("pa_prodsn");
        }
        String attrposStr = "0";
        if (cv.containsKey("pa_attrpos")) {
            attrposStr = cv.getAsString("pa_attrpos");
        }
        String validStr = "0";
        if (cv.containsKey("pa_valid")) {
            validStr = "" + cv.getAsString("pa_valid");
        }
        int attrpos = 0;
        if (ValidData.validInt(attrposStr)) {
            attrpos = Integer.valueOf(attrposStr);
        }
        int valid = ProductAttr.VALUE_VALID_NO;
        if (ValidData.validInt(validStr)) {
            valid = Integer.valueOf(validStr);
        }
        // attrpos is passed to the count, delete, and update calls, so each attribute position of
        // one product is a separate row. For example, positions 1 and 2 of the same code and sn
        // are kept apart.
        int count = ProductAttr.queryCountByProdcodeAndProdsn(mTransactionDb,
                prodcode, prodsn, attrpos);
        if (count > 0) {
            if (valid == ProductAttr.VALUE_VALID_NO) {
                mRc.result = ProductAttr.deleteByProdcodeAndProdsn(
                        mTransactionDb, prodcode, prodsn, attrpos);
            } else {
                mRc.result = ProductAttr.updateByProdcodeAndProdsn(
                        mTransactionDb, prodcode, prodsn, attrpos, cv);
            }
        } else {
            if (valid == ProductAttr.VALUE_VALID_YES) {
                mRc.result = ProductAttr.insert(mTransactionDb, cv);
            } else {
                mRc.result = true;
            }
        }
        if (mRc.result) {
            mRc.mesg = "更新商品属性数据成功";
        } else {
            mRc.mesg = "更新商品属性数据失败";
        }
    }

    /**
     * Upserts stock for one product in one warehouse, keyed by (wh_prodcode, wh_prodsn,
     * wh_houseid). There is no valid flag, so this handler never deletes.
     */
    private void op_Warehouse(ContentValues cv) {
        String prodcode = "";
        if (cv.containsKey("wh_prodcode")) {
            prodcode = cv.getAsString("wh_prodcode");
        }
        String prodsn = "";
        if (cv.containsKey("wh_prodsn")) {
            prodsn = cv.getAsString("wh_prodsn");
        }
        String houseidStr = "0";
        if (cv.containsKey("wh_houseid")) {
            houseidStr = cv.getAsString("wh_houseid");
        }
        // houseid falls back to 0 when wh_houseid is missing or not a valid integer, and that 0
        // then takes part in the lookup.
        int houseid = 0;
        if (ValidData.validInt(houseidStr)) {
            houseid = Integer.valueOf(houseidStr);
        }
        int count = Warehouse.queryCountByProdcodeAndProdsnAndHouseid(
                mTransactionDb, prodcode, prodsn, houseid);
        if (count > 0) {
            mRc.result = Warehouse.updateByProdcodeAndProdsnAndHouseid(
                    mTransactionDb, prodcode, prodsn, houseid, cv);
        } else {
            mRc.result = Warehouse.insert(mTransactionDb, cv);
        }
        if (mRc.result) {
            mRc.mesg = "更新商品库存数据成功";
        } else {
            mRc.mesg = "更新商品库存数据失败";
        }
    }

    /**
     * Upserts a unit row keyed by ct_type. A null or empty cv skips everything and leaves mRc
     * untouched.
     */
    private void op_CheapType(ContentValues cv) {
        if (cv != null && cv.size() != 0) {
            String typeStr = "";
            if (cv.containsKey("ct_type")) {
                typeStr = cv.getAsString("ct_type");
            }
            // ct_type defaults to the empty string rather than "0". The integer still falls back
            // to 0 when ValidData.validInt rejects it.
            int type = 0;
            if (ValidData.validInt(typeStr)) {
                type = Integer.valueOf(typeStr);
            }
            int count = CheapType.queryCountByType(mTransactionDb, type);
            if (count > 0) {
                mRc.result = CheapType.updateByType(mTransactionDb, type, cv);
            } else {
                mRc.result = CheapType.insert(mTransactionDb, cv);
            }
            if (mRc.result) {
                mRc.mesg = "更新单位等数据成功";
            } else {
                mRc.mesg = "更新单位等数据失败";
            }
        }
    }

    /**
     * Upserts a scale barcode-composition row keyed by the two strings se_preset and
     * se_barcode_key. Either one missing becomes the empty string in the lookup.
     */
    private void op_StoreElebalance(ContentValues cv) {
        String preset = "";
        if (cv.containsKey("se_preset")) {
            preset = cv.getAsString("se_preset");
        }
        String barcodKey = "";
        if (cv.containsKey("se_barcode_key")) {
            barcodKey = cv.getAsString("se_barcode_key");
        }
        int count = StoreElebalance.queryCountByPresetAndBarcodekey(
                mTransactionDb, preset, barcodKey);
        if (count > 0) {
            mRc.result = StoreElebalance.updateByPresetAndBarcodekey(
                    mTransactionDb, preset, barcodKey, cv);
        } else {
            mRc.result = StoreElebalance.insert(mTransactionDb, cv);
        }
        if (mRc.result) {
            mRc.mesg = "更新电子称条码组码数据成功";
        } else {
            mRc.mesg = "更新电子称条码组码数据失败";
        }
    }

    /**
     * Upserts a barcode setting keyed by (bs_rulekey, bs_barcode), both parsed as integers. For
     * example, "2" and "5" select the row counted for (2, 5). A non-numeric bs_barcode falls back
     * to 0.
     */
    private void op_BarcodeSetting(ContentValues cv) {
        String rulekeyStr = "0";
        if (cv.containsKey("bs_rulekey")) {
            rulekeyStr = cv.getAsString("bs_rulekey");
        }
        String barcodeStr = "0";
        if (cv.containsKey("bs_barcode")) {
            barcodeStr = cv.getAsString("bs_barcode");
        }
        int rulekey = 0;
        if (ValidData.validInt(rulekeyStr)) {
            rulekey = Integer.valueOf(rulekeyStr);
        }
        int barcode = 0;
        if (ValidData.validInt(barcodeStr)) {
            barcode = Integer.valueOf(barcodeStr);
        }
        int count = BarcodeSetting.queryCountByRulekeyAndBarcode(
                mTransactionDb, rulekey, barcode);
        if (count > 0) {
            mRc.result = BarcodeSetting.updateByRulekeyAndBarcode(mTransactionDb, rulekey, barcode, cv);
        } else {
            mRc.result = BarcodeSetting.insert(mTransactionDb, cv);
        }
        if (mRc.result) {
            mRc.mesg = "更新条码设置数据成功";
        } else {
            mRc.mesg = "更新条码设置数据失败";
        }
    }

    /**
     * Upserts a barcode attribute keyed by the strings (ba_prodcode, ba_attrkey). There is no
     * valid flag, so rows are never deleted here.
     */
    private void op_BarcodeAttr(ContentValues cv) {
        String prodcode = "";
        if (cv.containsKey("ba_prodcode")) {
            prodcode = cv.getAsString("ba_prodcode");
        }
        String attrkey = "";
        if (cv.containsKey("ba_attrkey")) {
            attrkey = cv.getAsString("ba_attrkey");
        }
        int count = BarcodeAttr.queryCountByProdcodeAndAttrkey(mTransactionDb,
                prodcode, attrkey);
        if (count > 0) {
            mRc.result = BarcodeAttr.updateByProdcodeAndAttrkey(
                    mTransactionDb, prodcode, attrkey, cv);
        } else {
            mRc.result = BarcodeAttr.insert(mTransactionDb, cv);
        }
        if (mRc.result) {
            mRc.mesg = "更新条码属性数据成功";
        } else {
            mRc.mesg = "更新条码属性数据失败";
        }
    }

    /**
     * Upserts a barcode rule keyed by br_key. An absent or non-numeric key becomes 0, so such rows
     * all address the rule with key 0.
     */
    private void op_BarcodeRule(ContentValues cv) {
        String keyStr = "0";
        if (cv.containsKey("br_key")) {
            keyStr = cv.getAsString("br_key");
        }
        int key = 0;
        if (ValidData.validInt(keyStr)) {
            key = Integer.valueOf(keyStr);
        }
        int count = BarcodeRule.queryCountByKey(mTransactionDb, key);
        if (count > 0) {
            mRc.result = BarcodeRule.updateByKey(mTransactionDb, cv, key);
        } else {
            mRc.result = BarcodeRule.insert(mTransactionDb, cv);
        }
        if (mRc.result) {
            mRc.mesg = "更新条码规则数据成功";
        } else {
            mRc.mesg = "更新条码规则数据失败";
        }
    }

    /**
     * Upserts a barcode row keyed by (bc_prodcode, bc_prodsn). Unlike several other update calls
     * here, this one takes cv before the key values.
     */
    private void op_Barcodes(ContentValues cv) {
        String prodcode = "";
        if (cv.containsKey("bc_prodcode")) {
            prodcode = cv.getAsString("bc_prodcode");
        }
        String prodsn = "";
        if (cv.containsKey("bc_prodsn")) {
            prodsn = cv.getAsString("bc_prodsn");
        }
        int count = Barcodes.queryCountByProdcodeAndProdsn(mTransactionDb,
                prodcode, prodsn);
        if (count > 0) {
            mRc.result = Barcodes.updateByProdcodeAndSn(mTransactionDb, cv,
                    prodcode, prodsn);
        } else {
            mRc.result = Barcodes.insert(mTransactionDb, cv);
        }
        if (mRc.result) {
            mRc.mesg = "更新条码数据成功";
        } else {
            mRc.mesg = "更新条码数据失败";
        }
    }

    /**
     * Upserts a member discount keyed by md_type. New rows go through MemberDiscount.insertRow
     * rather than an insert method.
     */
    private void op_MemberDiscount(ContentValues cv) {
        String typeStr = "0";
        if (cv.containsKey("md_type")) {
            typeStr = cv.getAsString("md_type");
        }
        int type = 0;
        if (ValidData.validInt(typeStr)) {
            type = Integer.valueOf(typeStr);
        }
        int count = MemberDiscount.queryCountByType(mTransactionDb, type);
        if (count > 0) {
            mRc.result = MemberDiscount.updateByType(mTransactionDb, type, cv);
        } else {
            mRc.result = MemberDiscount.insertRow(mTransactionDb, cv);
        }
        if (mRc.result) {
            mRc.mesg = "更新会员折扣数据成功";
        } else {
            mRc.mesg = "更新会员折扣数据失败";
        }
    }

    /**
     * Upserts a member type keyed by mt_level. An absent or invalid level becomes 0.
     */
    private void op_MemberType(ContentValues cv) {
        String levelStr = "0";
        if (cv.containsKey("mt_level")) {
            levelStr = cv.getAsString("mt_level");
        }
        int level = 0;
        if (ValidData.validInt(levelStr)) {
            level = Integer.valueOf(levelStr);
        }
        int count = MemberType.queryCountByLevel(mTransactionDb, level);
        if (count > 0) {
            mRc.result = MemberType.updateByLevel(mTransactionDb, level, cv);
        } else {
            mRc.result = MemberType.insert(mTransactionDb, cv);
        }
        if (mRc.result) {
            mRc.mesg = "更新会员类型数据成功";
        } else {
            mRc.mesg = "更新会员类型数据失败";
        }
    }

    /**
     * Syncs a member row keyed by mm_storeid together with mm_cardno, so the same card number in
     * two stores names two rows. An existing row is deleted when valid is 0 and updated otherwise,
     * and a missing row is inserted when valid is 1.
     */
    private void op_MerchantMember(ContentValues cv) {
        String cardno = "";
        if (cv.containsKey("mm_cardno")) {
            cardno = cv.getAsString("mm_cardno");
        }
        String validStr = "0";
        if (cv.containsKey("mm_valid")) {
            validStr = "" + cv.getAsString("mm_valid");
        }
        String storeidStr = "0";
        if (cv.containsKey("mm_storeid")) {
            storeidStr = "" + cv.getAsString("mm_storeid");
        }
        int valid = 0;
        if (ValidData.validInt(validStr)) {
            valid = Integer.valueOf(validStr);
        }
        int storeid = 0;
        if (ValidData.validInt(storeidStr)) {
            storeid = Integer.valueOf(storeidStr);
        }
        // storeid is converted the same way as valid, with a "" prefix and a fall back to 0 when
        // the text is not a valid integer.
        int count = MerchantMember.queryCountByCardno(mTransactionDb, storeid,
                cardno);
        if (count > 0) {
            if (valid == 0) {
                mRc.result = MerchantMember
                        .delete(mTransactionDb, storeid, cardno);
            } else {
                mRc.result = MerchantMember
                        .updateByCarno(mTransactionDb, cv, storeid, cardno);
            }
        } else {
            if (valid == 1) {
                mRc.result = MerchantMember.insert(mTransactionDb, cv);
            }
        }
        if (mRc.result) {
            mRc.mesg = "更新会员数据成功";
        } else {
            mRc.mesg = "更新会员数据失败";
        }
    }

    /**
     * Syncs a supplier row keyed by sd_id. An existing row is deleted when sd_valid is 0 and
     * updated otherwise, and a missing row is inserted when it is 1.
     */
    private void op_SupplierDetail(ContentValues cv) {
        String idStr = "0";
        if (cv.containsKey("sd_id")) {
            idStr = cv.getAsString("sd_id");
        }
        String validStr = "0";
        if (cv.containsKey("sd_valid")) {
            validStr = "" + cv.getAsString("sd_valid");
        }
        int id = 0;
        if (ValidData.validInt(idStr)) {
            id = Integer.valueOf(idStr);
        }
        int valid = 0;
        if (ValidData.validInt(validStr)) {
            valid = Integer.valueOf(validStr);
        }
        int count = SupplierDetail.queryCountById(mTransactionDb, id);
        if (count > 0) {
            if (valid == 0) {
                mRc.result = SupplierDetail.delete(mTransactionDb, id);
            } else {
                mRc.result = SupplierDetail.updateById(mTransactionDb, cv,
                        id);
            }
        } else {
            if (valid == 1) {
                mRc.result = SupplierDetail.insert(mTransactionDb, cv);
            }
        }
        if (mRc.result) {
            mRc.mesg = "更新供应商数据成功";
        } else {
            mRc.mesg = "更新供应商数据失败";
        }
    }

    /**
     * Keeps one purchase-total row per tp_statdate. A second row for the same date updates the
     * first instead of adding another. A missing date becomes the empty string key.
     */
    private void op_TotalPurchase(ContentValues cv) {
        String statdate = "";
        if (cv.containsKey("tp_statdate")) {
            statdate = cv.getAsString("tp_statdate");
        }
        int count = TotalPurchase
                .queryCountByStatdate(mTransactionDb, statdate);
        if (count > 0) {
            mRc.result = TotalPurchase
                    .updateByStatdate(mTransactionDb, cv, statdate);
        } else {
            mRc.result = TotalPurchase.insert(mTransactionDb, cv);
        }
        if (mRc.result) {
            mRc.mesg = "更新历史进货信息成功";
        } else {
            mRc.mesg = "更新历史进货信息失败";
        }
    }

    /**
     * Keeps one total-stock row per tw_statdate, upserting on that date alone.
     */
    private void op_TotalWarehouse(ContentValues cv) {
        String statdate = "";
        if (cv.containsKey("tw_statdate")) {
            statdate = cv.getAsString("tw_statdate");
        }
        int count = TotalWarehouse
                .queryCountByStatdate(mTransactionDb, statdate);
        if (count > 0) {
            mRc.result = TotalWarehouse
                    .updateByStatdate(mTransactionDb, cv, statdate);
        } else {
            mRc.result = TotalWarehouse.insert(mTransactionDb, cv);
        }
        if (mRc.result) {
            mRc.mesg = "更新总库存数据成功";
        } else {
            mRc.mesg = "更新总库存数据失败";
        }
    }

    /**
     * Reads the date from tp_statdate, the same key name the purchase and prepare handlers use.
     * The rows still go to the separate TotalProduct table.
     */
    private void op_TotalProduct(ContentValues cv) {
        String statdate = "";
        if (cv.containsKey("tp_statdate")) {
            statdate = cv.getAsString("tp_statdate");
        }
        int count = TotalProduct.queryCountByStatdate(mTransactionDb,
                statdate);
        if (count > 0) {
            mRc.result = TotalProduct
                    .updateByStatdate(mTransactionDb, cv, statdate);
        } else {
            mRc.result = TotalProduct.insert(mTransactionDb, cv);
        }
        if (mRc.result) {
            mRc.mesg = "更总商品数据成功";
        } else {
            mRc.mesg = "更总商品数据失败";
        }
    }

    /**
     * Keeps one sales-total row per ts_statdate. The per-product sales handler reads the same key
     * name for its own table.
     */
    private void op_TotalSale(ContentValues cv) {
        String statdate = "";
        if (cv.containsKey("ts_statdate")) {
            statdate = cv.getAsString("ts_statdate");
        }
        int count = TotalSale.queryCountByStatdate(mTransactionDb, statdate);
        if (count > 0) {
            mRc.result = TotalSale.updateByStatdate(mTransactionDb, cv,
                    statdate);
        } else {
            mRc.result = TotalSale.insert(mTransactionDb, cv);
        }
        if (mRc.result) {
            mRc.mesg = "更总销售数量和总销售金额数据成功";
        } else {
            mRc.mesg = "更总销售数量和总销售金额数据失败";
        }
    }

    /**
     * Keeps one wholesale-total row per tb_statdate, updating that date's row when it exists and
     * inserting otherwise.
     */
    private void op_TotalBatch(ContentValues cv) {
        String statdate = "";
        if (cv.containsKey("tb_statdate")) {
            statdate = cv.getAsString("tb_statdate");
        }
        int count = TotalBatch.queryCountByStatdate(mTransactionDb, statdate);
        if (count > 0) {
            mRc.result = TotalBatch.updateByStatdate(mTransactionDb, cv,
                    statdate);
        } else {
            mRc.result = TotalBatch.insert(mTransactionDb, cv);
        }
        if (mRc.result) {
            mRc.mesg = "更新批发总数和总金额数据成功";
        } else {
            mRc.mesg = "更新批发总数和总金额数据失败";
        }
    }

    /**
     * Keeps one presale-total row per ta_statdate. The allot handler reads the same key name for
     * its table.
     */
    private void op_TotalAdvanceSale(ContentValues cv) {
        String statdate = "";
        if (cv.containsKey("ta_statdate")) {
            statdate = cv.getAsString("ta_statdate");
        }
        int count = TotalAdvanceSale.queryCountByStatdate(mTransactionDb,
                statdate);
        if (count > 0) {
            mRc.result = TotalAdvanceSale.updateByStatdate(mTransactionDb,
                    cv, statdate);
        } else {
            mRc.result = TotalAdvanceSale.insert(mTransactionDb, cv);
        }
        if (mRc.result) {
            mRc.mesg = "更新预售总数和总金额数据成功";
        } else {
            mRc.mesg = "更新预售总数和总金额数据失败";
        }
    }

    /**
     * Keeps one return-total row per tr_statdate, with the same update-or-insert rule as the other
     * daily totals.
     */
    private void op_TotalReturn(ContentValues cv) {
        String statdate = "";
        if (cv.containsKey("tr_statdate")) {
            statdate = cv.getAsString("tr_statdate");
        }
        int count = TotalReturn.queryCountByStatdate(mTransactionDb, statdate);
        if (count > 0) {
            mRc.result = TotalReturn.updateByStatdate(mTransactionDb, cv,
                    statdate);
        } else {
            mRc.result = TotalReturn.insert(mTransactionDb, cv);
        }
        if (mRc.result) {
            mRc.mesg = "更新退货总数和总金额数据成功";
        } else {
            mRc.mesg = "更新退货总数和总金额数据失败";
        }
    }

    /**
     * Keeps one exchange-total row per te_statdate. A missing date is looked up and stored under
     * the empty string.
     */
    private void op_TotalExchange(ContentValues cv) {
        String statdate = "";
        if (cv.containsKey("te_statdate")) {
            statdate = cv.getAsString("te_statdate");
        }
        int count = TotalExchange.queryCountByStatdate(mTransactionDb,
                statdate);
        if (count > 0) {
            mRc.result = TotalExchange.updateByStatdate(mTransactionDb, cv,
                    statdate);
        } else {
            mRc.result = TotalExchange.insert(mTransactionDb, cv);
        }
        if (mRc.result) {
            mRc.mesg = "更新换货总数和总金额数据成功";
        } else {
            mRc.mesg = "更新换货总数和总金额数据失败";
        }
    }

    /**
     * Keeps prepare totals keyed by direction tp_io plus tp_statdate, so the inbound and outbound
     * rows of one day stay separate. For example, io "1" and io "0" on the same date are counted
     * and updated independently.
     */
    private void op_TotalPrepare(ContentValues cv) {
        String statdate = "";
        if (cv.containsKey("tp_statdate")) {
            statdate = cv.getAsString("tp_statdate");
        }
        String ioStr = "0";
        if (cv.containsKey("tp_io")) {
            ioStr = cv.getAsString("tp_io");
        }
        // io falls back to 0 when tp_io is missing or not a valid integer, which merges that row
        // into direction 0 for the date.
        int io = 0;
        if (ValidData.validInt(ioStr)) {
            io = Integer.valueOf(ioStr);
        }
        int count = TotalPrepare.queryCountByIoAndStatdate(mTransactionDb,
                io, statdate);
        if (count > 0) {
            mRc.result = TotalPrepare.updateByIoAndStatdate(
                    mTransactionDb, cv, io, statdate);
        } else {
            mRc.result = TotalPrepare.insert(mTransactionDb, cv);
        }
        if (mRc.result) {
            mRc.mesg = "更新配货总量数据成功";
        } else {
            mRc.mesg = "更新配货总量数据失败";
        }
    }

    /**
     * Keeps allot totals keyed by ta_io plus ta_statdate. This works like the prepare handler,
     * with the lend-out and lend-in directions held in separate rows per day.
     */
    private void op_TotalAllot(ContentValues cv) {
        String statdate = "";
        if (cv.containsKey("ta_statdate")) {
            statdate = cv.getAsString("ta_statdate");
        }
        String ioStr = "0";
        if (cv.containsKey("ta_io")) {
            ioStr = cv.getAsString("ta_io");
        }
        int io = 0;
        if (ValidData.validInt(ioStr)) {
            io = Integer.valueOf(ioStr);
        }
        int count = TotalAllot.queryCountByIoAndStatdate(mTransactionDb, io,
                statdate);
        if (count > 0) {
            mRc.result = TotalAllot.updateByIoAndStatdate(mTransactionDb,
                    cv, io, statdate);
        } else {
            mRc.result = TotalAllot.insert(mTransactionDb, cv);
        }
        if (mRc.result) {
            mRc.mesg = "更新当天调货总量数据成功";
        } else {
            mRc.mesg = "更新当天调货总量数据失败";
        }
    }

    /**
     * Keeps one group-buy total row per tg_statdate, upserting on the date alone.
     */
    private void op_TotalGroupon(ContentValues cv) {
        String statdate = "";
        if (cv.containsKey("tg_statdate")) {
            statdate = cv.getAsString("tg_statdate");
        }
        int count = TotalGroupon.queryCountByStatdate(mTransactionDb,
                statdate);
        if (count > 0) {
            mRc.result = TotalGroupon.updateByStatdate(mTransactionDb, cv,
                    statdate);
        } else {
            mRc.result = TotalGroupon.insert(mTransactionDb, cv);
        }
        if (mRc.result) {
            mRc.mesg = "更新当天团购总量数据成功";
        } else {
            mRc.mesg = "更新当天团购总量数据失败";
        }
    }

    /**
     * Keeps group-buy detail rows per gd_statdate. Only the date is matched, so a second row with
     * the same date overwrites the first through updateByStatdate.
     */
    private void op_GrouponDetail(ContentValues cv) {
        String statdate = "";
        if (cv.containsKey("gd_statdate")) {
            statdate = cv.getAsString("gd_statdate");
        }
        int count = GrouponDetail
                .queryCountByStatdate(mTransactionDb, statdate);
        if (count > 0) {
            mRc.result = GrouponDetail.updateByStatdate(mTransactionDb, cv,
                    statdate);
        } else {
            mRc.result = GrouponDetail.insert(mTransactionDb, cv);
        }
        if (mRc.result) {
            mRc.mesg = "更新按团购网统计当天总量数据成功";
        } else {
            mRc.mesg = "更新按团购网统计当天总量数据失败";
        }
    }

    /**
     * Keeps per-product sales statistics keyed by ts_statdate alone. Rows sharing a date therefore
     * update the same local row rather than adding new ones.
     */
    private void op_TotalSellProd(ContentValues cv) {
        String statdate = "";
        if (cv.containsKey("ts_statdate")) {
            statdate = cv.getAsString("ts_statdate");
        }
        int count = TotalSellProd
                .queryCountByStatdate(mTransactionDb, statdate);
        if (count > 0) {
            mRc.result = TotalSellProd.updateByStatdate(mTransactionDb, cv,
                    statdate);
        } else {
            mRc.result = TotalSellProd.insert(mTransactionDb, cv);
        }
        if (mRc.result) {
            mRc.mesg = "更新按商品销售统计数据成功";
        } else {
            mRc.mesg = "更新按商品销售统计数据失败";
        }
    }

}
