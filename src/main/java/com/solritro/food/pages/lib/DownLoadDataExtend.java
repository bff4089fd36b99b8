/*
 * Applies one downloaded row to the local database. execute takes a table name and a ContentValues
 * row, filters the row through FilterTableColumns and passes it to the op_ handler whose class's
 * getTableName() equals the name. Most handlers read their key columns from the row, count the
 * matching local rows, and then update or insert; those with a *_valid column also delete an
 * existing row when the flag is the not-valid value, and insert only when it is the valid value.
 * The helper and the ResultClass given to the constructor are shared by every call: each handler
 * records its outcome by overwriting mRc.result and mRc.mesg, and execute returns that same
 * object. The product detail, base info, attribute and warehouse handlers write failed writes to a
 * log file and then report success anyway.
 */
package com.solritro.food.pages.lib;

import android.content.ContentValues;
import android.os.Bundle;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.LSLog;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.sql.BarcodeAttr;
import com.solritro.food.pages.sql.BarcodeRule;
import com.solritro.food.pages.sql.BarcodeSetting;
import com.solritro.food.pages.sql.Barcodes;
import com.solritro.food.pages.sql.CheapType;
import com.solritro.food.pages.sql.FilterTableColumns;
import com.solritro.food.pages.sql.MaterialDetail;
import com.solritro.food.pages.sql.MaterialType;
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
import com.solritro.food.pages.sql.TotalPrepare;
import com.solritro.food.pages.sql.TotalProduct;
import com.solritro.food.pages.sql.TotalPurchase;
import com.solritro.food.pages.sql.TotalReturn;
import com.solritro.food.pages.sql.TotalSale;
import com.solritro.food.pages.sql.TotalSellProd;
import com.solritro.food.pages.sql.TotalWarehouse;
import com.solritro.food.pages.sql.Warehouse;

/**
 * Holds no state beyond the two references passed to the constructor, so one instance can serve
 * many rows in a row, as long as the caller reads mRc after each execute call and before the next
 * call overwrites it.
 */
public class DownLoadDataExtend {
    /**
     * Source of the database handle used by every handler. execute checks that both the helper and
     * its getDb() are non-null before any handler runs, so the handlers call mDh.getDb() without
     * checking it again.
     */
    private DatabaseHelper mDh = null;
    /**
     * Result object that belongs to the caller and is shared by all calls. Handlers write result
     * and mesg into it, execute returns this same instance, and nothing resets it between calls. A
     * call that assigns neither field therefore hands back the previous call's values, as with an
     * unmatched table name.
     */
    private DownLoadDatas.ResultClass mRc = null;

    /**
     * Stores both references as given, without checking them. A null helper only shows up later,
     * as the 系统异常 (system error) result from execute.
     */
    public DownLoadDataExtend(DatabaseHelper dh, DownLoadDatas.ResultClass rc) {
        mDh = dh;
        mRc = rc;
    }

    /**
     * Returns mRc after cv has been applied to the table named by table; the value returned is the
     * constructor's ResultClass, not a new object. Example: a table equal to
     * Barcodes.getTableName() whose row carries bc_prodcode "A1" and bc_prodsn "1" updates the
     * matching barcode row or inserts one, and mRc.mesg becomes the barcode success or failure
     * text.
     */
    public DownLoadDatas.ResultClass execute(String table, ContentValues cv) {
        // With no helper, no database handle or an empty table name, no handler runs: the row is
        // dropped, and result is set false with the system-error message.
        if (mDh == null || mDh.getDb() == null || table == null || table.equals("")) { //SystemError
            mRc.result = false;
            mRc.mesg = "系统异常";
            return mRc;
        }

        //过虑CV数据
        ContentValues scv = FilterTableColumns.FilterContentValues(mDh.getDb(), table, cv);

        // Each branch receives scv, the output of FilterTableColumns.FilterContentValues, not the
        // caller's cv, so a key column read by a handler is only seen if it survives that filter.
        // Matching is exact, case-sensitive string equality against each class's getTableName(),
        // and at most one handler runs per call. A table with no branch falls through and leaves
        // mRc untouched.
        if (table.equals(MerchantStore.getTableName())) {
            op_MerchantStore(scv);
        } else if (table.equals(RoleModule.getTableName())) {
            op_RoleModule(scv);
        } else if (table.equals(RolesConfig.getTableName())) {
            op_RolesConfig(scv);
        } else if (table.equals(MerchantUser.getTableName())) {
            op_MerchantUser(scv);
        } else if (table.equals(ProductType.getTableName())) {
            op_ProductType(scv);
        } else if (table.equals(MaterialType.getTableName())) {
            op_MaterialType(scv);
        } else if (table.equals(ProductDetail.getTableName())) {
            op_ProductDetail(scv);
        } else if (table.equals(MaterialDetail.getTableName())) {
            op_MaterialDetail(scv);
        } else if (table.equals(ProductBaseInfo.getTableName())) {
            op_ProductBaseInfo(scv);
        } else if (table.equals(ProductAttr.getTableName())) {
            op_ProductAttr(scv);
        } else if (table.equals(Warehouse.getTableName())) {
            op_Warehouse(scv);
        } else if (table.equals(CheapType.getTableName())) {
            op_CheapType(scv);
        } else if (table.equals(StoreElebalance.getTableName())) {
            op_StoreElebalance(scv);
        } else if (table.equals(BarcodeSetting.getTableName())) {
            op_BarcodeSetting(scv);
        } else if (table.equals(BarcodeAttr.getTableName())) {
            op_BarcodeAttr(scv);
        } else if (table.equals(BarcodeRule.getTableName())) {
            op_BarcodeRule(scv);
        } else if (table.equals(Barcodes.getTableName())) {
            op_Barcodes(scv);
        } else if (table.equals(MemberDiscount.getTableName())) {
            op_MemberDiscount(scv);
        } else if (table.equals(MemberType.getTableName())) {
            op_MemberType(scv);
        } else if (table.equals(MerchantMember.getTableName())) {
            op_MerchantMember(scv);
        } else if (table.equals(SupplierDetail.getTableName())) {
            op_SupplierDetail(scv);
        } else if (table.equals(TotalPurchase.getTableName())) {
            op_TotalPurchase(scv);
        } else if (table.equals(TotalWarehouse.getTableName())) {
            op_TotalWarehouse(scv);
        } else if (table.equals(TotalProduct.getTableName())) {
            op_TotalProduct(scv);
        } else if (table.equals(TotalSale.getTableName())) {
            op_TotalSale(scv);
        } else if (table.equals(TotalBatch.getTableName())) {
            op_TotalBatch(scv);
        } else if (table.equals(TotalAdvanceSale.getTableName())) {
            op_TotalAdvanceSale(scv);
        } else if (table.equals(TotalReturn.getTableName())) {
            op_TotalReturn(scv);
        } else if (table.equals(TotalExchange.getTableName())) {
            op_TotalExchange(scv);
        } else if (table.equals(TotalPrepare.getTableName())) {
            op_TotalPrepare(scv);
        } else if (table.equals(TotalAllot.getTableName())) {
            op_TotalAllot(scv);
        } else if (table.equals(TotalSellProd.getTableName())) {
            op_TotalSellProd(scv);
        }

        // Reached after every dispatch, including the case where no table name matched.
        return mRc;
    }

    /**
     * Updates the single store row chosen by ms_id and never inserts. On success it also copies
     * the changed store fields into the login Bundle. A null cv is replaced with an empty one, so
     * the containsKey calls below do not throw.
     */
    private void op_MerchantStore(ContentValues cv) {
        if (cv == null) {
            cv = new ContentValues();
        }
        // The four payment columns ms_paymeshid, ms_paykey, ms_payuser and ms_paypass are removed
        // from the row first, so the update below does not write those columns even when the
        // download carries them.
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

        // ms_id defaults to "0" when absent, and a value that fails ValidData.validDigits also
        // leaves id at 0. For example, ms_id "12" updates row 12, while "12a" or a missing key
        // updates by id 0.
        String idStr = "0";
        if (cv.containsKey("ms_id")) {
            idStr = cv.getAsString("ms_id");
        }
        int id = 0;
        if (ValidData.validDigits(idStr)) {
            id = Integer.valueOf(idStr);
        }

        // The boolean from updateById becomes the result directly. Unlike the other handlers, this
        // one has no count check and no insert fallback.
        mRc.result = MerchantStore.updateById(mDh.getDb(), cv, id);

        if (mRc.result) {
            // The Bundle from UserAuth.getLoginInfo() is only patched, never extended. A field is
            // written only when the Bundle already has that key and cv carries the matching ms_
            // column: for example, ms_contact replaces storeContact only if storeContact was
            // already present. A null or empty Bundle skips the sync entirely.
            Bundle mBundle = UserAuth.getLoginInfo();
            if (mBundle != null && mBundle.size() > 0 && cv != null) {
                if (mBundle.containsKey("storename") && cv.containsKey("ms_storename")) {
                    mBundle.putString("storename", cv.getAsString("ms_storename"));
                }
                if (mBundle.containsKey("storeContact") && cv.containsKey("ms_contact")) {
                    mBundle.putString("storeContact", cv.getAsString("ms_contact"));
                }
                if (mBundle.containsKey("storeMobile") && cv.containsKey("ms_mobile")) {
                    mBundle.putString("storeMobile", cv.getAsString("ms_mobile"));
                }
                if (mBundle.containsKey("storePhone") && cv.containsKey("ms_phone")) {
                    mBundle.putString("storePhone", cv.getAsString("ms_phone"));
                }
                if (mBundle.containsKey("storeEmail") && cv.containsKey("ms_email")) {
                    mBundle.putString("storeEmail", cv.getAsString("ms_email"));
                }
                if (mBundle.containsKey("storeWechatgh") && cv.containsKey("ms_wechatgh")) {
                    mBundle.putString("storeWechatgh", cv.getAsString("ms_wechatgh"));
                }
                if (mBundle.containsKey("storeAddress") && cv.containsKey("ms_address")) {
                    mBundle.putString("storeAddress", cv.getAsString("ms_address"));
                }
                if (mBundle.containsKey("describe") && cv.containsKey("ms_describe")) {
                    mBundle.putString("describe", cv.getAsString("ms_describe"));
                }
            }

            mRc.mesg = "更新门店信息数据成功";
        } else {
            mRc.mesg = "更新门店信息数据失败";
        }
    }

    /**
     * Upserts a role-module permission row keyed by the pair rm_moduleid and rm_roleid. Each id
     * defaults to 0 when it is absent or not all digits, so a row missing both keys is looked up
     * as module 0, role 0.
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

        int moduleid = 0;
        if (ValidData.validDigits(moduleidStr)) {
            moduleid = Integer.valueOf(moduleidStr);
        }

        int roleid = 0;
        if (ValidData.validDigits(roleidStr)) {
            roleid = Integer.valueOf(roleidStr);
        }

        // The count decides the write. A positive count sends the whole cv, key columns included,
        // to updateByModuleidAndRoleid; a zero count inserts cv as a new row. There is no valid
        // flag, so this handler never deletes.
        int count = RoleModule.queryCountByModuleidAndRoleid(mDh.getDb(), moduleid, roleid);
        if (count > 0) {
            //已存在数据
            mRc.result = RoleModule.updateByModuleidAndRoleid(mDh.getDb(), cv, moduleid, roleid);
        } else {
            mRc.result = RoleModule.insert(mDh.getDb(), cv);
        }

        if (mRc.result) {
            mRc.mesg = "更新权限数据成功";
        } else {
            mRc.mesg = "更新权限数据失败";
        }
    }

    /**
     * Upserts role configuration by rc_roleid, treating a missing or non-digit id as role 0. With
     * no valid flag, rows are only updated or inserted, never removed.
     */
    private void op_RolesConfig(ContentValues cv) {
        String roleidStr = "0";
        if (cv.containsKey("rc_roleid")) {
            roleidStr = cv.getAsString("rc_roleid");
        }

        int roleid = 0;
        if (ValidData.validDigits(roleidStr)) {
            roleid = Integer.valueOf(roleidStr);
        }

        int count = RolesConfig.queryCountByRoleid(mDh.getDb(), roleid);
        if (count > 0) {
            mRc.result = RolesConfig.updateByRoleid(mDh.getDb(), cv, roleid);
        } else {
            mRc.result = RolesConfig.insert(mDh.getDb(), cv);
        }

        if (mRc.result) {
            mRc.mesg = "更新角色数据成功";
        } else {
            mRc.mesg = "更新角色数据失败";
        }
    }

    /**
     * Applies a staff-user row keyed by the text in mu_user, which is "" when absent, and is
     * driven by the valid flag. If the user exists, 0 deletes it and any other value updates it.
     * If the user is absent, 1 inserts it, and anything else writes nothing but still reports
     * success.
     */
    private void op_MerchantUser(ContentValues cv) {
        String user = "";
        if (cv.containsKey("mu_user")) {
            user = cv.getAsString("mu_user");
        }
        // Concatenating with "" turns a stored null into the text "null" rather than a null
        // reference before validation. A missing mu_valid is treated as 0, so a row sent without
        // the flag deletes an existing user.
        String validStr = "0";
        if (cv.containsKey("mu_valid")) {
            validStr = "" + cv.getAsString("mu_valid");
        }
        int valid = 0;
        if (ValidData.validDigits(validStr)) {
            valid = Integer.valueOf(validStr);
        }

        // Worked cases: user exists with mu_valid "0" → deleteByUser; exists with "1" or "2" →
        // updateByUser; absent with "1" → insert; absent with "2" → nothing written, result true.
        int count = MerchantUser.queryCountByUser(mDh.getDb(), user);
        if (count > 0) {
            if (valid == 0) {
                mRc.result = MerchantUser.deleteByUser(mDh.getDb(), user);
            } else {
                mRc.result = MerchantUser.updateByUser(mDh.getDb(), cv, user);
            }
        } else {
            if (valid == 1) {
                mRc.result = MerchantUser.insert(mDh.getDb(), cv);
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
     * Applies a product category. The lookup passes typeid, name and level together, and each
     * falls back when absent or rejected: typeid and level to 0, name to "".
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
        if (ValidData.validDigits(typeidStr)) {
            typeid = Integer.valueOf(typeidStr);
        }
        int leveld = 0;
        if (ValidData.validDigits(leveldStr)) {
            leveld = Integer.valueOf(leveldStr);
        }
        int valid = 0;
        if (ValidData.validDigits(validStr)) {
            valid = Integer.valueOf(validStr);
        }

        // Same valid-flag rules as op_MerchantUser: if the row exists, 0 deletes it and any other
        // value updates it; if it is absent, 1 inserts it and any other value reports success
        // without writing.
        int count = ProductType.queryCountByTypeidAndNameAndLevel(mDh.getDb(), typeid, name, leveld);
        if (count > 0) {
            if (valid == 0) {
                mRc.result = ProductType.deleteByTypeidAndNameAndLevel(mDh.getDb(), typeid, name, leveld);
            } else {
                mRc.result = ProductType.updateByTypeidAndNameAndLevel(mDh.getDb(), cv, typeid, name, leveld);
            }
        } else {
            if (valid == 1) {
                mRc.result = ProductType.insert(mDh.getDb(), cv);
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
     * Follows op_ProductType for material categories, using mt_ columns. The differences are that
     * numbers are parsed with ValidData.validInt instead of validDigits, and that a missing row
     * with a valid value other than 1 reports failure rather than success.
     */
    private void op_MaterialType(ContentValues cv) {
        String typeidStr = "0";
        if (cv.containsKey("mt_typeid")) {
            typeidStr = cv.getAsString("mt_typeid");
        }
        String name = "";
        if (cv.containsKey("mt_name")) {
            name = cv.getAsString("mt_name");
        }
        String leveldStr = "0";
        if (cv.containsKey("mt_level")) {
            leveldStr = cv.getAsString("mt_level");
        }
        String validStr = "0";
        if (cv.containsKey("mt_valid")) {
            validStr = "" + cv.getAsString("mt_valid");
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

        int count = MaterialType.queryCountByTypeidAndNameAndLevel(mDh.getDb(), typeid, name, leveld);
        if (count > 0) {
            if (valid == 0) {
                mRc.result = MaterialType.deleteByTypeidAndNameAndLevel(mDh.getDb(), typeid, name, leveld);
            } else {
                mRc.result = MaterialType.updateByTypeidAndNameAndLevel(mDh.getDb(), cv, typeid, name, leveld);
            }
        } else {
            if (valid == 1) {
                mRc.result = MaterialType.insert(mDh.getDb(), cv);
            } else {
                // Skipping a non-valid row that is not stored sets result false here, so the
                // caller receives the failure message for it, where op_ProductType would report
                // success.
                mRc.result = false;
            }
        }

        if (mRc.result) {
            mRc.mesg = "更新原料类别数据成功";
        } else {
            mRc.mesg = "更新原料类别数据失败";
        }
    }

    /**
     * Applies a product row keyed by pd_prodcode and pd_prodsn under the usual valid-flag rules. A
     * failed write is logged, and the handler then reports success regardless.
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
        if (ValidData.validDigits(validStr)) {
            valid = Integer.valueOf(validStr);
        }

        int count = ProductDetail.queryCountByProdcodeAndProdsn(mDh.getDb(), prodcode, prodsn);
        if (count > 0) {
            if (valid == 0) {
                mRc.result = ProductDetail.deleteByProdcodeAndProdsn(mDh.getDb(), prodcode, prodsn);
            } else {
                // Here the two key strings come before cv, whereas updateByUser and several others
                // take cv first; keep this order in mind when editing the call.
                mRc.result = ProductDetail.updateByProdcodeAndProdsn(mDh.getDb(), prodcode, prodsn, cv);
            }
        } else {
            if (valid == 1) {
                mRc.result = ProductDetail.insert(mDh.getDb(), cv);
            } else {
                mRc.result = true;
            }
        }
        // On failure, a diagnostic block is written to DownLoadDataExtend.txt through the LSLog
        // singleton. It holds the merchant, store, user and device from the login Bundle (empty
        // text where the Bundle or key is missing), followed by the table label, the key values,
        // the parsed valid, the count and the full cv. doWrite is called last, after every append.
        if (!mRc.result) {
            Bundle mBundle = UserAuth.getLoginInfo();
            LSLog mLSLog = LSLog.getInstance();
            mLSLog.setLogPathFileName("DownLoadDataExtend.txt");
            mLSLog.append("Merchantid -> " + ((mBundle != null && mBundle.containsKey("merchantid")) ? mBundle.getInt("merchantid") : ""));
            mLSLog.append("Storeid -> " + ((mBundle != null && mBundle.containsKey("storeid")) ? mBundle.getInt("storeid") : ""));
            mLSLog.append("User -> " + ((mBundle != null && mBundle.containsKey("user")) ? mBundle.getString("user") : ""));
            mLSLog.append("Deviceid -> " + ((mBundle != null && mBundle.containsKey("deviceid")) ? mBundle.getString("deviceid") : ""));
            mLSLog.append("table -> DT_ProductDetail");
            mLSLog.append("prodcode -> " + prodcode);
            mLSLog.append("prodsn -> " + prodsn);
            mLSLog.append("valid -> " + valid);
            mLSLog.append("count -> " + count);
            mLSLog.append("cv -> " + cv);
            mLSLog.doWrite();
        }
        //忽略错误继续执行
        mRc.result = true;

        // result is forced true just above, so mesg is always the success text and a failed
        // product write never shows as a failure in mRc.
        if (mRc.result) {
            mRc.mesg = "更新商品数据成功";
        } else {
            mRc.mesg = "更新商品数据失败";
        }
    }

    /**
     * Applies a material row keyed by md_materialcode, parsing the flag with validInt. As in
     * op_MaterialType, a non-valid row that is not stored reports failure. This handler neither
     * logs nor forces success.
     */
    private void op_MaterialDetail(ContentValues cv) {
        String materialcode = "";
        if (cv.containsKey("md_materialcode")) {
            materialcode = cv.getAsString("md_materialcode");
        }
        String validStr = "0";
        if (cv.containsKey("md_valid")) {
            validStr = "" + cv.getAsString("md_valid");
        }

        int valid = 0;
        if (ValidData.validInt(validStr)) {
            valid = Integer.valueOf(validStr);
        }

        int count = MaterialDetail.queryCountByMaterialcode(mDh.getDb(), materialcode);

        if (count > 0) {
            if (valid == 0) {
                mRc.result = MaterialDetail.deleteByMaterialcode(mDh.getDb(), materialcode);
            } else {
                mRc.result = MaterialDetail.updateByMaterialcode(mDh.getDb(), cv, materialcode);
            }
        } else {
            if (valid == 1) {
                mRc.result = MaterialDetail.insert(mDh.getDb(), cv);
            } else {
                mRc.result = false;
            }
        }

        if (mRc.result) {
            mRc.mesg = "更新原料信息数据成功";
        } else {
            mRc.mesg = "更新原料信息数据失败";
        }
    }

    /**
     * Applies base product information keyed by pb_prodcode and pb_prodsn. The flag is compared
     * with ProductBaseInfo.VALUE_VALID_NO and VALUE_VALID_YES instead of the literals 0 and 1.
     * Failures are then logged and success is forced, as in op_ProductDetail.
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

        // An absent pb_valid is parsed from the default text "0" and does not take the value of
        // this constant. The two only agree when the constant is 0 and validDigits accepts "0".
        int valid = ProductBaseInfo.VALUE_VALID_NO;
        if (ValidData.validDigits(validStr)) {
            valid = Integer.valueOf(validStr);
        }

        int count = ProductBaseInfo.queryCountByProdcodeAndProdsn(mDh.getDb(), prodcode, prodsn);
        if (count > 0) {
            if (valid == ProductBaseInfo.VALUE_VALID_NO) {
                mRc.result = ProductBaseInfo.deleteByProdcodeAndProdsn(mDh.getDb(), prodcode, prodsn);
            } else {
                mRc.result = ProductBaseInfo.updateByProdcodeAndProdsn(mDh.getDb(), prodcode, prodsn, cv);
            }
        } else {
            if (valid == ProductBaseInfo.VALUE_VALID_YES) {
                mRc.result = ProductBaseInfo.insert(mDh.getDb(), cv);
            } else {
                mRc.result = true;
            }
        }
        // Same failure logging as op_ProductDetail; only the table label differs,
        // DT_ProductBaseInfo.
        if (!mRc.result) {
            Bundle mBundle = UserAuth.getLoginInfo();
            LSLog mLSLog = LSLog.getInstance();
            mLSLog.setLogPathFileName("DownLoadDataExtend.txt");
            mLSLog.append("Merchantid -> " + ((mBundle != null && mBundle.containsKey("merchantid")) ? mBundle.getInt("merchantid") : ""));
            mLSLog.append("Storeid -> " + ((mBundle != null && mBundle.containsKey("storeid")) ? mBundle.getInt("storeid") : ""));
            mLSLog.append("User -> " + ((mBundle != null && mBundle.containsKey("user")) ? mBundle.getString("user") : ""));
            mLSLog.append("Deviceid -> " + ((mBundle != null && mBundle.containsKey("deviceid")) ? mBundle.getString("deviceid") : ""));
            mLSLog.append("table -> DT_ProductBaseInfo");
            mLSLog.append("prodcode -> " + prodcode);
            mLSLog.append("prodsn -> " + prodsn);
            mLSLog.append("valid -> " + valid);
            mLSLog.append("count -> " + count);
            mLSLog.append("cv -> " + cv);
            mLSLog.doWrite();
        }
        //忽略错误继续执行
        mRc.result = true;

        if (mRc.result) {
            mRc.mesg = "更新商品基础数据成功";
        } else {
            mRc.mesg = "更新商品基础数据失败";
        }
    }

    /**
     * Applies a product attribute keyed by pa_prodcode, pa_prodsn and pa_attrpos. The query,
     * update and delete method names mention only prodcode and prodsn, but each call also receives
     * attrpos, which is 0 when absent or rejected by validInt.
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
        if (ValidData.validDigits(validStr)) {
            valid = Integer.valueOf(validStr);
        }

        int count = ProductAttr.queryCountByProdcodeAndProdsn(mDh.getDb(), prodcode, prodsn, attrpos);
        if (count > 0) {
            if (valid == ProductAttr.VALUE_VALID_NO) {
                mRc.result = ProductAttr.deleteByProdcodeAndProdsn(mDh.getDb(), prodcode, prodsn, attrpos);
            } else {
                mRc.result = ProductAttr.updateByProdcodeAndProdsn(mDh.getDb(), prodcode, prodsn, attrpos, cv);
            }
        } else {
            if (valid == ProductAttr.VALUE_VALID_YES) {
                mRc.result = ProductAttr.insert(mDh.getDb(), cv);
            } else {
                mRc.result = true;
            }
        }
        // Logs failures under the label DT_ProductAttr and then forces success. attrpos is not
        // among the logged values, so tell rows apart through the cv line.
        if (!mRc.result) {
            Bundle mBundle = UserAuth.getLoginInfo();
            LSLog mLSLog = LSLog.getInstance();
            mLSLog.setLogPathFileName("DownLoadDataExtend.txt");
            mLSLog.append("Merchantid -> " + ((mBundle != null && mBundle.containsKey("merchantid")) ? mBundle.getInt("merchantid") : ""));
            mLSLog.append("Storeid -> " + ((mBundle != null && mBundle.containsKey("storeid")) ? mBundle.getInt("storeid") : ""));
            mLSLog.append("User -> " + ((mBundle != null && mBundle.containsKey("user")) ? mBundle.getString("user") : ""));
            mLSLog.append("Deviceid -> " + ((mBundle != null && mBundle.containsKey("deviceid")) ? mBundle.getString("deviceid") : ""));
            mLSLog.append("table -> DT_ProductAttr");
            mLSLog.append("prodcode -> " + prodcode);
            mLSLog.append("prodsn -> " + prodsn);
            mLSLog.append("valid -> " + valid);
            mLSLog.append("count -> " + count);
            mLSLog.append("cv -> " + cv);
            mLSLog.doWrite();
        }
        //忽略错误继续执行
        mRc.result = true;

        if (mRc.result) {
            mRc.mesg = "更新商品属性数据成功";
        } else {
            mRc.mesg = "更新商品属性数据失败";
        }
    }

    /**
     * Applies a stock row keyed by wh_prodcode, wh_prodsn and wh_houseid. houseid is parsed with
     * validInt and defaults to 0. Failures are logged under DT_Warehouse, and the handler then
     * reports success, like the other product handlers.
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

        String validStr = "0";
        if (cv.containsKey("wh_valid")) {
            validStr = "" + cv.getAsString("wh_valid");
        }

        int houseid = 0;
        if (ValidData.validInt(houseidStr)) {
            houseid = Integer.valueOf(houseidStr);
        }

        int valid = Warehouse.VALUE_VALID_NO;
        if (ValidData.validDigits(validStr)) {
            valid = Integer.valueOf(validStr);
        }

        int count = Warehouse.queryCountByProdcodeAndProdsnAndHouseid(mDh.getDb(), prodcode, prodsn, houseid);
        if (count > 0) {
            if (valid == ProductAttr.VALUE_VALID_NO) {
                mRc.result = Warehouse.deleteByProdcodeAndProdsnAndHouseid(mDh.getDb(), prodcode, prodsn, houseid);
            } else {
                mRc.result = Warehouse.updateByProdcodeAndProdsnAndHouseid(mDh.getDb(), prodcode, prodsn, houseid, cv);
            }
        } else {
            if (valid == ProductAttr.VALUE_VALID_YES) {
                mRc.result = Warehouse.insert(mDh.getDb(), cv);
            } else {
                mRc.result = true;
            }
        }
        if (!mRc.result) {
            Bundle mBundle = UserAuth.getLoginInfo();
            LSLog mLSLog = LSLog.getInstance();
            mLSLog.setLogPathFileName("DownLoadDataExtend.txt");
            mLSLog.append("Merchantid -> " + ((mBundle != null && mBundle.containsKey("merchantid")) ? mBundle.getInt("merchantid") : ""));
            mLSLog.append("Storeid -> " + ((mBundle != null && mBundle.containsKey("storeid")) ? mBundle.getInt("storeid") : ""));
            mLSLog.append("User -> " + ((mBundle != null && mBundle.containsKey("user")) ? mBundle.getString("user") : ""));
            mLSLog.append("Deviceid -> " + ((mBundle != null && mBundle.containsKey("deviceid")) ? mBundle.getString("deviceid") : ""));
            mLSLog.append("table -> DT_Warehouse");
            mLSLog.append("prodcode -> " + prodcode);
            mLSLog.append("prodsn -> " + prodsn);
            mLSLog.append("valid -> " + valid);
            mLSLog.append("count -> " + count);
            mLSLog.append("cv -> " + cv);
            mLSLog.doWrite();
        }
        //忽略错误继续执行
        mRc.result = true;

        if (mRc.result) {
            mRc.mesg = "更新商品库存数据成功";
        } else {
            mRc.mesg = "更新商品库存数据失败";
        }
    }

    /**
     * Upserts a row keyed by ct_type. A null or empty cv returns at once without touching mRc, so
     * execute then returns whatever the previous call stored.
     */
    private void op_CheapType(ContentValues cv) {
        if (cv == null || cv.size() == 0) return;

        String typeStr = "";
        if (cv.containsKey("ct_type")) {
            typeStr = cv.getAsString("ct_type");
        }
        // The missing-key default is "" here rather than "0". type stays 0 unless validDigits
        // accepts the text; for example, ct_type "3" selects type 3.
        int type = 0;
        if (ValidData.validDigits(typeStr)) {
            type = Integer.valueOf(typeStr);
        }

        int count = CheapType.queryCountByType(mDh.getDb(), type);
        if (count > 0) {
            mRc.result = CheapType.updateByType(mDh.getDb(), type, cv);
        } else {
            mRc.result = CheapType.insert(mDh.getDb(), cv);
        }
        if (mRc.result) {
            mRc.mesg = "更新单位等数据成功";
        } else {
            mRc.mesg = "更新单位等数据失败";
        }
    }

    /**
     * Upserts an electronic-scale barcode setting keyed by the strings se_preset and
     * se_barcode_key, both "" when absent. With no valid flag, rows are only updated or inserted.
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
        int count = StoreElebalance.queryCountByPresetAndBarcodekey(mDh.getDb(), preset, barcodKey);
        if (count > 0) {
            mRc.result = StoreElebalance.updateByPresetAndBarcodekey(mDh.getDb(), preset, barcodKey, cv);
        } else {
            mRc.result = StoreElebalance.insert(mDh.getDb(), cv);
        }
        if (mRc.result) {
            mRc.mesg = "更新电子称条码组码数据成功";
        } else {
            mRc.mesg = "更新电子称条码组码数据失败";
        }
    }

    /**
     * Upserts by the integer pair bs_rulekey and bs_barcode. Each is parsed with validInt and is 0
     * when absent or rejected, so the barcode reaches the query as an int, not as text.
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

        int count = BarcodeSetting.queryCountByRulekeyAndBarcode(mDh.getDb(), rulekey, barcode);
        if (count > 0) {
            mRc.result = BarcodeSetting.updateByRulekeyAndBarcode(mDh.getDb(), rulekey, barcode, cv);
        } else {
            mRc.result = BarcodeSetting.insert(mDh.getDb(), cv);
        }
        if (mRc.result) {
            mRc.mesg = "更新条码设置数据成功";
        } else {
            mRc.mesg = "更新条码设置数据失败";
        }
    }

    /**
     * Upserts by ba_prodcode and ba_attrkey, both kept as strings, with "" for a missing key;
     * nothing here parses or checks their format.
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
        int count = BarcodeAttr.queryCountByProdcodeAndAttrkey(mDh.getDb(), prodcode, attrkey);
        if (count > 0) {
            mRc.result = BarcodeAttr.updateByProdcodeAndAttrkey(mDh.getDb(), prodcode, attrkey, cv);
        } else {
            mRc.result = BarcodeAttr.insert(mDh.getDb(), cv);
        }
        if (mRc.result) {
            mRc.mesg = "更新条码属性数据成功";
        } else {
            mRc.mesg = "更新条码属性数据失败";
        }
    }

    /**
     * Upserts by the integer br_key, parsed with validInt and 0 by default. Note that updateByKey
     * takes cv before the key.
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

        int count = BarcodeRule.queryCountByKey(mDh.getDb(), key);
        if (count > 0) {
            mRc.result = BarcodeRule.updateByKey(mDh.getDb(), cv, key);
        } else {
            mRc.result = BarcodeRule.insert(mDh.getDb(), cv);
        }
        if (mRc.result) {
            mRc.mesg = "更新条码规则数据成功";
        } else {
            mRc.mesg = "更新条码规则数据失败";
        }
    }

    /**
     * Upserts by bc_prodcode and bc_prodsn. The count uses queryCountByProdcodeAndProdsn, while
     * the update goes through updateByProdcodeAndSn with cv placed before the two keys.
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

        int count = Barcodes.queryCountByProdcodeAndProdsn(mDh.getDb(), prodcode, prodsn);
        if (count > 0) {
            mRc.result = Barcodes.updateByProdcodeAndSn(mDh.getDb(), cv, prodcode, prodsn);
        } else {
            mRc.result = Barcodes.insert(mDh.getDb(), cv);
        }
        if (mRc.result) {
            mRc.mesg = "更新条码数据成功";
        } else {
            mRc.mesg = "更新条码数据失败";
        }
    }

    /**
     * Upserts a member discount by md_type and inserts through insertRow rather than insert.
     * op_MaterialDetail also reads an md_ prefix, but each call reaches only one handler through
     * its table name, so only one of them sees a given row.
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

        int count = MemberDiscount.queryCountByType(mDh.getDb(), type);
        if (count > 0) {
            mRc.result = MemberDiscount.updateByType(mDh.getDb(), type, cv);
        } else {
            mRc.result = MemberDiscount.insertRow(mDh.getDb(), cv);
        }
        if (mRc.result) {
            mRc.mesg = "更新会员折扣数据成功";
        } else {
            mRc.mesg = "更新会员折扣数据失败";
        }
    }

    /**
     * Applies a member level keyed by mt_level, parsed with validInt. An existing level is deleted
     * when the flag is 0 and updated otherwise; a missing level is inserted when the flag is 1.
     * The mt_ prefix matches op_MaterialType's, and dispatch by table name keeps the two apart.
     */
    private void op_MemberType(ContentValues cv) {
        String levelStr = "0";
        if (cv.containsKey("mt_level")) {
            levelStr = cv.getAsString("mt_level");
        }
        String validStr = "0";
        if (cv.containsKey("mt_valid")) {
            validStr = "" + cv.getAsString("mt_valid");
        }
        int level = 0;
        if (ValidData.validInt(levelStr)) {
            level = Integer.valueOf(levelStr);
        }
        int valid = 0;
        if (ValidData.validDigits(validStr)) {
            valid = Integer.valueOf(validStr);
        }

        int count = MemberType.queryCountByLevel(mDh.getDb(), level);
        if (count > 0) {
            if (valid == 0) {
                mRc.result = MemberType.deleteByLevel(mDh.getDb(), level);
            } else {
                mRc.result = MemberType.updateByLevel(mDh.getDb(), level, cv);
            }
        } else {
            if (valid == 1) {
                mRc.result = MemberType.insert(mDh.getDb(), cv);
            }
        }
        if (mRc.result) {
            mRc.mesg = "更新会员类型数据成功";
        } else {
            mRc.mesg = "更新会员类型数据失败";
        }
    }

    /**
     * Applies a member card looked up by mm_storeid together with mm_cardno; the count, delete and
     * update calls all receive both. Store id is parsed with validInt and the flag with
     * validDigits, and each is 0 when absent or rejected.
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
        if(cv.containsKey("mm_storeid")) {
            storeidStr = "" + cv.getAsString("mm_storeid");
        }

        int valid = 0;
        if (ValidData.validDigits(validStr)) {
            valid = Integer.valueOf(validStr);
        }
        int storeid = 0;
        if(ValidData.validInt(storeidStr)) {
            storeid = Integer.valueOf(storeidStr);
        }

        int count = MerchantMember.queryCountByCardno(mDh.getDb(), storeid, cardno);
        if (count > 0) {
            if (valid == 0) {
                mRc.result = MerchantMember.delete(mDh.getDb(), storeid,cardno);
            } else {
                mRc.result = MerchantMember.updateByCarno(mDh.getDb(), cv,storeid, cardno);
            }
        } else {
            if (valid == 1) {
                mRc.result = MerchantMember.insert(mDh.getDb(), cv);
            }
        }
        if (mRc.result) {
            mRc.mesg = "更新会员数据成功";
        } else {
            mRc.mesg = "更新会员数据失败";
        }
    }

    /**
     * Applies a supplier keyed by the numeric sd_id under the same valid-flag rules. A missing or
     * rejected id is looked up as 0.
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
        if (ValidData.validDigits(validStr)) {
            valid = Integer.valueOf(validStr);
        }

        int count = SupplierDetail.queryCountById(mDh.getDb(), id);
        if (count > 0) {
            if (valid == 0) {
                mRc.result = SupplierDetail.delete(mDh.getDb(), id);
            } else {
                mRc.result = SupplierDetail.updateById(mDh.getDb(), cv, id);
            }
        } else {
            if (valid == 1) {
                mRc.result = SupplierDetail.insert(mDh.getDb(), cv);
            }
        }
        if (mRc.result) {
            mRc.mesg = "更新供应商数据成功";
        } else {
            mRc.mesg = "更新供应商数据失败";
        }
    }

    /**
     * This handler and the daily-total handlers after it upsert rows keyed by a statdate string
     * taken as sent, with no parsing or format check. A missing date becomes "", so every row sent
     * without one is looked up under "".
     */
    private void op_TotalPurchase(ContentValues cv) {
        String statdate = "";
        if (cv.containsKey("tp_statdate")) {
            statdate = cv.getAsString("tp_statdate");
        }
        int count = TotalPurchase.queryCountByStatdate(mDh.getDb(), statdate);
        if (count > 0) {
            mRc.result = TotalPurchase.updateByStatdate(mDh.getDb(), cv, statdate);
        } else {
            mRc.result = TotalPurchase.insert(mDh.getDb(), cv);
        }
        if (mRc.result) {
            mRc.mesg = "更新历史进货信息成功";
        } else {
            mRc.mesg = "更新历史进货信息失败";
        }
    }

    private void op_TotalWarehouse(ContentValues cv) {
        String statdate = "";
        if (cv.containsKey("tw_statdate")) {
            statdate = cv.getAsString("tw_statdate");
        }
        int count = TotalWarehouse.queryCountByStatdate(mDh.getDb(), statdate);
        if (count > 0) {
            mRc.result = TotalWarehouse.updateByStatdate(mDh.getDb(), cv, statdate);
        } else {
            mRc.result = TotalWarehouse.insert(mDh.getDb(), cv);
        }
        if (mRc.result) {
            mRc.mesg = "更新总库存数据成功";
        } else {
            mRc.mesg = "更新总库存数据失败";
        }
    }

    /**
     * Reads tp_statdate, the same column name that op_TotalPurchase and op_TotalPrepare use; each
     * of them works on the table its own class names.
     */
    private void op_TotalProduct(ContentValues cv) {
        String statdate = "";
        if (cv.containsKey("tp_statdate")) {
            statdate = cv.getAsString("tp_statdate");
        }
        int count = TotalProduct.queryCountByStatdate(mDh.getDb(), statdate);
        if (count > 0) {
            mRc.result = TotalProduct.updateByStatdate(mDh.getDb(), cv, statdate);
        } else {
            mRc.result = TotalProduct.insert(mDh.getDb(), cv);
        }
        if (mRc.result) {
            mRc.mesg = "更总商品数据成功";
        } else {
            mRc.mesg = "更总商品数据失败";
        }
    }

    /**
     * Keyed by ts_statdate; op_TotalSellProd reads the same key name for its own table.
     */
    private void op_TotalSale(ContentValues cv) {
        String statdate = "";
        if (cv.containsKey("ts_statdate")) {
            statdate = cv.getAsString("ts_statdate");
        }
        int count = TotalSale.queryCountByStatdate(mDh.getDb(), statdate);
        if (count > 0) {
            mRc.result = TotalSale.updateByStatdate(mDh.getDb(), cv, statdate);
        } else {
            mRc.result = TotalSale.insert(mDh.getDb(), cv);
        }
        if (mRc.result) {
            mRc.mesg = "更总销售数量和总销售金额数据成功";
        } else {
            mRc.mesg = "更总销售数量和总销售金额数据失败";
        }
    }

    /**
     * Upserts a daily batch total by tb_statdate; "" stands in for a missing date.
     */
    private void op_TotalBatch(ContentValues cv) {
        String statdate = "";
        if (cv.containsKey("tb_statdate")) {
            statdate = cv.getAsString("tb_statdate");
        }
        int count = TotalBatch.queryCountByStatdate(mDh.getDb(), statdate);
        if (count > 0) {
            mRc.result = TotalBatch.updateByStatdate(mDh.getDb(), cv, statdate);
        } else {
            mRc.result = TotalBatch.insert(mDh.getDb(), cv);
        }
        if (mRc.result) {
            mRc.mesg = "更新批发总数和总金额数据成功";
        } else {
            mRc.mesg = "更新批发总数和总金额数据失败";
        }
    }

    /**
     * Upserts a daily advance-sale total by ta_statdate, the key name that op_TotalAllot also
     * reads.
     */
    private void op_TotalAdvanceSale(ContentValues cv) {
        String statdate = "";
        if (cv.containsKey("ta_statdate")) {
            statdate = cv.getAsString("ta_statdate");
        }
        int count = TotalAdvanceSale.queryCountByStatdate(mDh.getDb(), statdate);
        if (count > 0) {
            mRc.result = TotalAdvanceSale.updateByStatdate(mDh.getDb(), cv, statdate);
        } else {
            mRc.result = TotalAdvanceSale.insert(mDh.getDb(), cv);
        }
        if (mRc.result) {
            mRc.mesg = "更新预售总数和总金额数据成功";
        } else {
            mRc.mesg = "更新预售总数和总金额数据失败";
        }
    }

    /**
     * Upserts a daily return total by tr_statdate, using the same count-then-update-or-insert path
     * as the other totals.
     */
    private void op_TotalReturn(ContentValues cv) {
        String statdate = "";
        if (cv.containsKey("tr_statdate")) {
            statdate = cv.getAsString("tr_statdate");
        }
        int count = TotalReturn.queryCountByStatdate(mDh.getDb(), statdate);
        if (count > 0) {
            mRc.result = TotalReturn.updateByStatdate(mDh.getDb(), cv, statdate);
        } else {
            mRc.result = TotalReturn.insert(mDh.getDb(), cv);
        }
        if (mRc.result) {
            mRc.mesg = "更新退货总数和总金额数据成功";
        } else {
            mRc.mesg = "更新退货总数和总金额数据失败";
        }
    }

    /**
     * Upserts a daily exchange total by te_statdate; a missing date is looked up as "".
     */
    private void op_TotalExchange(ContentValues cv) {
        String statdate = "";
        if (cv.containsKey("te_statdate")) {
            statdate = cv.getAsString("te_statdate");
        }
        int count = TotalExchange.queryCountByStatdate(mDh.getDb(), statdate);
        if (count > 0) {
            mRc.result = TotalExchange.updateByStatdate(mDh.getDb(), cv, statdate);
        } else {
            mRc.result = TotalExchange.insert(mDh.getDb(), cv);
        }
        if (mRc.result) {
            mRc.mesg = "更新换货总数和总金额数据成功";
        } else {
            mRc.mesg = "更新换货总数和总金额数据失败";
        }
    }

    /**
     * The lookup combines tp_io with tp_statdate, so both must be sent to match an existing row.
     * io is parsed with validInt and defaults to 0; for example, tp_io "1" with a date updates or
     * inserts the io 1 row for that date.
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

        int io = 0;
        if (ValidData.validInt(ioStr)) {
            io = Integer.valueOf(ioStr);
        }
        int count = TotalPrepare.queryCountByIoAndStatdate(mDh.getDb(), io, statdate);
        if (count > 0) {
            mRc.result = TotalPrepare.updateByIoAndStatdate(mDh.getDb(), cv, io, statdate);
        } else {
            mRc.result = TotalPrepare.insert(mDh.getDb(), cv);
        }
        if (mRc.result) {
            mRc.mesg = "更新配货总量数据成功";
        } else {
            mRc.mesg = "更新配货总量数据失败";
        }
    }

    /**
     * Same shape as op_TotalPrepare, using ta_io and ta_statdate: io comes from validInt with a
     * default of 0, and the pair selects update or insert.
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

        int count = TotalAllot.queryCountByIoAndStatdate(mDh.getDb(), io, statdate);
        if (count > 0) {
            mRc.result = TotalAllot.updateByIoAndStatdate(mDh.getDb(), cv, io, statdate);
        } else {
            mRc.result = TotalAllot.insert(mDh.getDb(), cv);
        }
        if (mRc.result) {
            mRc.mesg = "更新当天调货总量数据成功";
        } else {
            mRc.mesg = "更新当天调货总量数据失败";
        }
    }

    /**
     * Upserts per-product sales statistics by ts_statdate. There is no product key in the lookup,
     * only the date string.
     */
    private void op_TotalSellProd(ContentValues cv) {
        String statdate = "";
        if (cv.containsKey("ts_statdate")) {
            statdate = cv.getAsString("ts_statdate");
        }

        int count = TotalSellProd.queryCountByStatdate(mDh.getDb(), statdate);
        if (count > 0) {
            mRc.result = TotalSellProd.updateByStatdate(mDh.getDb(), cv, statdate);
        } else {
            mRc.result = TotalSellProd.insert(mDh.getDb(), cv);
        }
        if (mRc.result) {
            mRc.mesg = "更新按商品销售统计数据成功";
        } else {
            mRc.mesg = "更新按商品销售统计数据失败";
        }
    }
}
