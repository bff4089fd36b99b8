/*
 * Wipes the local rows of each table class called below in one pass, but only when
 * UserAuth.validLogin() holds at call time; without a valid login nothing is touched. Each class
 * runs its own delete, and the ones shown, such as CompanyInfo.delete and FeedBacks.delete, check
 * the login again and remove all rows with no where clause.
 */
package com.solritro.food.pages.sql;

import android.database.sqlite.SQLiteDatabase;

import com.solritro.food.inc.UserAuth;

public class ClearTableData
{

    /**
     * 清除数据库表数据
     * 
     * @param db
     */
    public static void clear(SQLiteDatabase db)
    {
        // The deletes run one after another, so if one throws, the tables listed above it stay
        // emptied and those below keep their rows.
        if (UserAuth.validLogin())
        {
            CompanyInfo.delete(db);
            MerchantStore.delete(db);
            MerchantUser.delete(db);
            CheapType.delete(db);
            SupplierDetail.delete(db);
            ProductType.delete(db);
            ProductPurchase.delete(db);
            ProductDetail.delete(db);
            Warehouse.delete(db);
            ReserveAllocation.delete(db);
            ReserveAdjust.delete(db);
            ProductSellOrder.delete(db);
            ProductSellOrderDetail.delete(db);
            AdvanceSales.delete(db);
            Shift.delete(db);
            MerchantMember.delete(db);
            IntegralWater.delete(db);
            MemberDiscount.delete(db);
            ProductInventory.delete(db);
            ProductInventoryDetail.delete(db);
            AuthorizationCode.delete(db);
            FeedBacks.delete(db);
            PictureInfo.delete(db);
            BarcodeRule.delete(db);
            BarcodeSetting.delete(db);
            Barcodes.delete(db);
        }
    }
}
