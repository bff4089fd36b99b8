/*
 * Holds the state of one point-of-sale transaction: a cart of product lines, material add-ons for
 * each line, a map of sale entries keyed by product sn, member and order discounts, and the totals
 * worked out from them. Product rows are queried by code and sn into mProducts, then putInSaleData
 * or queryProductDetail(Bundle) moves the first row into mSaleData and, when allowed, into the
 * cart through putShopping, which tags each new line with a rising material key. putMaterial hangs
 * materials off a cart line under that key in mMaterialData. getAccount or getAccount2 walks the
 * cart, adds material fees, applies line, member and order discounts and optional rounding,
 * rebuilds mPrintData and writes the totals into mAccount, which getTotalAccount, getProductCount
 * and isMaxCount read afterwards. cancelSale and destory reset the shared state between sales.
 */
package com.solritro.food.pages.lib;

import android.content.ContentValues;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.pages.ProductDetailJoinProductBaseInfo;
import com.solritro.food.pages.R;
import com.solritro.food.pages.SaleCenter;
import com.solritro.food.pages.sql.MemberType;
import com.solritro.food.pages.sql.MerchantMember;
import com.solritro.food.pages.sql.MerchantStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleClass {
	public static final int _PURCHASE_NEW = 1;
	public static final int _PURCHASE_EDIT = 2;
	public static final int _TAKE_PHOTO = 3;
	public static final int _RESULT_SCANNER = 4;
	public static final int _GET_ORDER = 5;
	public static final int _SET_PRINTER = 6;
	public static final int _SET_LESHUA = 7;
	public static final int _SET_DANGBAN = 8;
	public static final int _YEAHKA_PAY = 9;
	public static final int _GET_SN = 10;
	public static final int _PROD_EDIT = 11;
	public static final int _PROD_NEW = 12;
	public static final int _ORDER_FROM = 13;
	public static final int _EDIT_PRODUCT_AMOUNT = 14;

	/**
	 * Filled by putInSaleData and queryProductDetail(Bundle), one entry per product sn; getAccount
	 * returns 0 when it is null.
	 */
	private LinkedHashMap<String, ContentValues> mSaleData;
	/**
	 * Rebuilt on every getAccount or getAccount2 call, keyed by trimmed sn plus "_" plus cart
	 * index, so two cart lines of the same product stay separate.
	 */
	private LinkedHashMap<String, ContentValues> mPrintData;
	/**
	 * Materials for each cart line, keyed by the line's pd_materialkey; each inner map is keyed by
	 * md_materialcode.
	 */
	private SparseArray<LinkedHashMap<String, ContentValues>> mMaterialData;
	/**
	 * Created on the first putShopping; getAccount replaces it with a list of mSaleData's values
	 * unless the activity is a SaleCenter.
	 */
	private List<ContentValues> mShoppingCar;
	/**
	 * Rows from the last product query; the methods that take a match use only index 0.
	 */
	private List<ContentValues> mProducts;
	/**
	 * Last row taken from mProducts, or the merged sale-data entry; null when the last lookup
	 * found nothing.
	 */
	private ContentValues mDetail;
	/**
	 * Member Bundle; getMemberDiscount reads its mm_discount and falls back to 1.0 without it.
	 */
	private Bundle mMemDiscount;
	private Bundle mSingleDiscount;
	/**
	 * getAccount and getAccount2 read authdiscount, authdisctype, authdiscfee and authcode from
	 * this Bundle when called with orderDisc true.
	 */
	private Bundle mOrderDiscount;
	private Bundle mDiscountContact;
	/**
	 * Totals from the last getAccount or getAccount2 call; null until one of them runs with data.
	 */
	private Bundle mAccount;
	private BasicActivity mActivity;
	/**
	 * Next material key for a cart line; only clearShoppingCar resets it, so removing a line never
	 * frees its key for reuse.
	 */
	private int mMaterialKey = 0;

	/**
	 * mShoppingCar, mProducts, mDetail, mAccount and the discount Bundles start null, so their
	 * getters can return null until something sets them.
	 */
	public SaleClass(BasicActivity activity) {
		mSaleData = new LinkedHashMap<String, ContentValues>();
		mPrintData = new LinkedHashMap<String, ContentValues>();
		mMaterialKey = 0;
		mMaterialData = new SparseArray<LinkedHashMap<String, ContentValues>>();
		this.mActivity = activity;
	}

	/**
	 * 商品添加到购物车
	 * 
	 * @param cv
	 * @return Boolean
	 */
	public Boolean putShopping(ContentValues cv) {
		if (mShoppingCar == null) {
			mShoppingCar = new ArrayList<ContentValues>();
		}

		Boolean b = false;

		// Null or empty input adds nothing and returns false.
		if (cv != null && cv.size() > 0) {
			// A fresh ContentValues is built, so the cart line holds only these pd_ fields with
			// defaults of empty strings, 0 for ints and price and 1 for discount; any other keys
			// of cv do not reach the cart.
			ContentValues tmpCv = new ContentValues();
			String pd_prodname = cv.containsKey("pd_prodname") ? cv
					.getAsString("pd_prodname") : "";
			String pd_prodcode = cv.containsKey("pd_prodcode") ? cv
					.getAsString("pd_prodcode") : "";
			String pd_prodsn = cv.containsKey("pd_prodsn") ? cv
					.getAsString("pd_prodsn") : "";
			int pd_unit = cv.containsKey("pd_unit") ? cv.getAsInteger("pd_unit")
					: 0;
			int pd_gift = cv.containsKey("pd_gift") ? cv.getAsInteger("pd_gift")
					: 0;

			double pd_sellprice = cv.containsKey("pd_sellprice") ? cv
					.getAsDouble("pd_sellprice") : 0;
			double pd_discount = cv.containsKey("pd_discount") ? cv
					.getAsDouble("pd_discount") : 1;
			int pd_prodtype = cv.containsKey("pd_prodtype") ? cv
					.getAsInteger("pd_prodtype") : 0;
			tmpCv.put("pd_prodname", pd_prodname);
			tmpCv.put("pd_prodcode", pd_prodcode);
			tmpCv.put("pd_prodsn", pd_prodsn);
			tmpCv.put("pd_unit", pd_unit);
			tmpCv.put("pd_gift", pd_gift);
			tmpCv.put("pd_sellprice", pd_sellprice);
			tmpCv.put("pd_discount", pd_discount);
			tmpCv.put("pd_prodtype", pd_prodtype);
			// A new cart line takes the amount the caller put, 1 when it put none.
			tmpCv.put("pd_amount", cv.containsKey("pd_amount") ? cv.getAsDouble("pd_amount") : 1);
			// The line takes the current key and the counter then moves on, e.g. the third line
			// added after a clear gets key 2; putMaterial and getAccount use this tag to find the
			// line's materials.
			tmpCv.put("pd_materialkey", mMaterialKey);
			mShoppingCar.add(tmpCv);
			mMaterialKey++;
			b = true;
		}
		return b;
	}

	/**
	 * 获取购物车
	 * 
	 * @return List<ContentValues>
	 */
	public List<ContentValues> getShopping() {
		return mShoppingCar;
	}

	/**
	 * 获取购物车存在的记录数
	 * 
	 * @return int
	 */
	public int getShoppingCount() {
		return mShoppingCar != null ? mShoppingCar.size() : 0;
	}

	/**
	 * 获取购物车相应项记录
	 * 
	 * @param index
	 * @return ContentValues
	 */
	public ContentValues getShopping(int index) {
		// No cart, a negative index or one past the end returns null rather than throwing.
		return mShoppingCar != null && mShoppingCar.size() > index && index >= 0 ? mShoppingCar
				.get(index) : null;
	}

	/**
	 * 删除购物车里相应项目
	 * 
	 * @param index
	 */
	public void removeSoppingCarItem(int index) {
		// Removing shifts later lines down one index; their material keys stay as they were, so
		// their materials stay attached.
		if (mShoppingCar != null && index < mShoppingCar.size()) {
			mShoppingCar.remove(index);
		}
	}

	/**
	 * 购物车相应的数量减法
	 * 
	 * @param index
	 * @param amount
	 */
	public void subSoppingCarItemAmount(int index, double amount) {
		if (mShoppingCar != null && index < mShoppingCar.size()) {
			// Every line added by putShopping has pd_amount; the difference is stored as is, so
			// the amount can reach zero or go below it.
			double num = mShoppingCar.get(index).getAsDouble("pd_amount");
			mShoppingCar.get(index).put("pd_amount",
					DoubleMethod.sub(num, amount));
		}
	}

	/**
	 * 购物车相应的数量加法
	 * 
	 * @param index
	 * @param amount
	 */
	public void addSoppingCarItemAmount(int index, double amount) {
		if (mShoppingCar != null && index < mShoppingCar.size()) {
			double num = mShoppingCar.get(index).getAsDouble("pd_amount");
			mShoppingCar.get(index).put("pd_amount",
					DoubleMethod.add(num, amount));
		}
	}

	/**
	 * 清除购物车
	 */
	public void clearShoppingCar() {
		if (mShoppingCar != null) {
			mShoppingCar.clear();
			// Keys restart at 0 only here and mMaterialData is left alone, so cancelSale also
			// calls clearMaterialData; without that, old materials under key 0 would attach to the
			// next new line.
			mMaterialKey = 0;
		}
	}

	/**
	 * Only checks: true when cv is non-empty, the cart line at index exists and its
	 * pd_materialjson is absent or parses as a JSON object; false otherwise, and nothing is
	 * changed.
	 */
	public Boolean putMaterialJson(ContentValues cv, int index) {
		Boolean b = false;
		if (cv != null && cv.size() > 0 && index >= 0) {
			try {
				if (mShoppingCar == null || mShoppingCar.size() <= index) {
					// Caught just below and turned into false, so a missing cart or index gives
					// the same result as a missing line.
					throw new NullPointerException("Error");
				}
				ContentValues prodCv = mShoppingCar.get(index);
				JSONObject materialjsonObj = null;
				if (!prodCv.containsKey("pd_materialjson")) {
					materialjsonObj = new JSONObject();
				} else {
					try {
						materialjsonObj = new JSONObject(
								prodCv.getAsString("pd_materialjson"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				b = materialjsonObj != null;
			} catch (NullPointerException e) {
				b = false;
			}
		}
		return b;
	}

	/**
	 * 添加原材料到购物车对应的商品
	 * 
	 * @param cv
	 * @param index
	 * @return
	 */
	public Boolean putMaterial(ContentValues cv, int index) {
		Boolean b;
		// No cart, or an index at or past its end, returns false.
		if (mShoppingCar == null || mShoppingCar.size() <= index) {
			return false;
		}
		ContentValues prodCv = mShoppingCar.get(index);
		if (prodCv == null || prodCv.size() == 0) {
			return false;
		}
		// Lines added by putShopping always carry pd_materialkey; it links the line to its
		// material map.
		int materialKey = prodCv.getAsInteger("pd_materialkey");
		if (mMaterialData == null) {
			mMaterialData = new SparseArray<LinkedHashMap<String, ContentValues>>();
		}
		LinkedHashMap<String, ContentValues> lhm;

		// The line's material map is created on first use, so an empty map can exist even when cv
		// turns out null or has no code.
		if (mMaterialData.indexOfKey(materialKey) < 0) {
			lhm = new LinkedHashMap<String, ContentValues>();
			mMaterialData.append(materialKey, lhm);
		} else {
			lhm = mMaterialData.get(materialKey);
		}

		if (cv != null && cv.size() > 0) {
			String sn = cv.containsKey("md_materialcode") ? cv
					.getAsString("md_materialcode") : "";
			// Materials are keyed by code: a new code adds an entry with amount 1 and default
			// fields, a repeated code only adds 1 to md_amount, e.g. adding code X three times
			// leaves one entry with amount 3.0.
			if (sn != null && !sn.equals("")) {
				if (!lhm.containsKey(sn)) {
					ContentValues tmpCv = new ContentValues();

					String name = cv.containsKey("md_materialname") ? cv
							.getAsString("md_materialname") : "";
					String code = cv.containsKey("md_materialcode") ? cv
							.getAsString("md_materialcode") : "";
					int unit = cv.containsKey("md_unit") ? cv
							.getAsInteger("md_unit") : 0;
					int gift = cv.containsKey("md_gift") ? cv
							.getAsInteger("md_gift") : 0;
					double sellprice = cv.containsKey("md_sellprice") ? cv
							.getAsDouble("md_sellprice") : 0;
					double discount = cv.containsKey("md_discount") ? cv
							.getAsDouble("md_discount") : 1;
					int type = cv.containsKey("md_materialtype") ? cv
							.getAsInteger("md_materialtype") : 0;
					tmpCv.put("md_materialname", name);
					tmpCv.put("md_materialcode", code);
					tmpCv.put("md_unit", unit);
					tmpCv.put("md_gift", gift);
					tmpCv.put("md_sellprice", sellprice);
					tmpCv.put("md_discount", discount);
					tmpCv.put("md_materialtype", type);
					tmpCv.put("md_amount", 1);

					lhm.put(sn, tmpCv);
				} else {
					double amount = lhm.get(sn).getAsDouble("md_amount") + 1;
					lhm.get(sn).put("md_amount", amount);
				}
			}
		}
		// True once the line exists, even when cv was null, empty or had no code and nothing was
		// added.
		b = true;
		return b;
	}

	public SparseArray<LinkedHashMap<String, ContentValues>> getMaterialData() {
		return mMaterialData;
	}

	/**
	 * 通过商品编码和备注和原材料的key 获得某个原材料
	 * 
	 * @param code
	 * @param sn
	 * @param key
	 * @return
	 */
	public ContentValues getMaterialData(String code, String sn, int key) {
		// Lookup goes by line key, then by sn within that line's map; null when either is missing.
		ContentValues cv = null;
		if (mMaterialData != null && mMaterialData.indexOfKey(key) >= 0
				&& mMaterialData.get(key).containsKey(sn)) {
			cv = mMaterialData.get(key).get(sn);
		}
		return cv;
	}

	/**
	 * 获得某个商品的所有原材料
	 * 
	 * @param key
	 * @return
	 */
	public LinkedHashMap<String, ContentValues> getMaterialData(int key) {
		LinkedHashMap<String, ContentValues> cv = null;
		if (mMaterialData != null && mMaterialData.indexOfKey(key) >= 0) {
			cv = mMaterialData.get(key);
		}
		return cv;
	}

	/**
	 * Removes one material of one line and returns it, or null when the line key or sn is absent.
	 */
	public ContentValues removeMaterialItem(String code, String sn, int key) {
		ContentValues cv = null;
		if (mMaterialData != null && mMaterialData.indexOfKey(key) >= 0
				&& mMaterialData.get(key).containsKey(sn)) {
			cv = mMaterialData.get(key).remove(sn);
		}
		return cv;
	}

	/**
	 * 删除某个商品的所有原材料
	 * 
	 * @param key
	 */
	public void removeMaterialItem(int key) {
		// Takes the line's pd_materialkey, not its cart index, since indexes shift when lines are
		// removed.
		if (mMaterialData != null && mMaterialData.indexOfKey(key) >= 0) {
			mMaterialData.remove(key);
		}
	}

	public void subMaterialItemAmount(String code, String sn, int key,
			double amount) {
		if (mMaterialData != null && mMaterialData.indexOfKey(key) >= 0
				&& mMaterialData.get(key).containsKey(sn)) {
			double num = mMaterialData.get(key).get(sn)
					.getAsDouble("md_amount");
			mMaterialData.get(key).get(sn)
					.put("md_amount", DoubleMethod.sub(num, amount));
		}
	}

	public void addMaterialItemAmount(String code, String sn, int key,
			double amount) {
		// Only the line key is checked here, so sn must already be in that line's map.
		if (mMaterialData != null && mMaterialData.indexOfKey(key) >= 0) {
			double num = mMaterialData.get(key).get(sn)
					.getAsDouble("md_amount");
			mMaterialData.get(key).get(sn)
					.put("md_amount", DoubleMethod.add(num, amount));
		}
	}

	/**
	 * 清除全部原材料
	 */
	public void clearMaterialData() {
		if (mMaterialData != null) {
			mMaterialData.clear();
		}
	}

	/**
	 * Resets cart, materials, totals, discounts, print data and member; mSaleData, mProducts,
	 * mDetail and the single discount are left as they are.
	 */
	public void cancelSale() {
		clearShoppingCar();
		clearMaterialData();
		clearTotalAccount();
		clearDiscountContact();
		clearOrderDiscount();
		clearPrintData();
		clearMemberDiscount();
	}

	/**
	 * Only fills mProducts: a null prodsn queries by code alone and can return several rows, while
	 * a given prodsn narrows to that sn; filterProduct or putInSaleData then takes a row.
	 */
	public void queryProductDetail(String product, String prodsn,
			double amount, Boolean isAmount) {
		DatabaseHelper dh = mActivity.getDh();
		if (prodsn == null) {
			mProducts = ProductDetailJoinProductBaseInfo.queryByProdcode(
					dh.getDb(), product);
		} else {
			mProducts = ProductDetailJoinProductBaseInfo.queryByProdcodeAndProdsn(
					dh.getDb(), product, prodsn);
		}

		// The helper is released once the query returns; the rows are already in mProducts.
		mActivity.dbDestory(dh);
	}

	/**
	 * The first match gets the sell amount, gift, authcode and authdiscount, then goes into the
	 * sale data and the cart. putShopping copies only the pd_ fields, so authdiscount does not
	 * reach the cart line.
	 */
	public void queryProductDetail(Bundle args) {
		if (args != null && args.size() != 0) {
			DatabaseHelper dh = mActivity.getDh();
			mProducts = ProductDetailJoinProductBaseInfo
					.queryByProdcodeAndProdsn(dh.getDb(),
							args.getString("prodcode"),
							args.getString("prodsn"));

			mActivity.dbDestory(dh);
			if (mProducts != null && mProducts.size() > 0) {
				mProducts.get(0).put("pd_amount",
						args.getDouble("sellamount"));
				mProducts.get(0).put("pd_gift", args.getInt("gift"));
				mProducts.get(0).put("authcode",
						args.getString("authcode"));
				mProducts.get(0)
						.put("authdiscount",
								args.getDouble("authdiscount"));
				
				mDetail = mProducts.get(0);
				mSaleData.put(mDetail.getAsString("pd_prodsn"), mDetail);
				putShopping(mDetail);
			} else {
				// No match leaves mDetail null and the cart and sale data unchanged.
				mDetail = null;
			}
			// args is emptied after use, so the same Bundle cannot feed a second call.
			if (args != null) {
				args.clear();
			}
		}
	}

	/**
	 * Takes mProducts' first row as the item. With isAmount true, d is a quantity; with false, d
	 * is money and the quantity is d over the discounted price through DoubleMethod.div3Floor,
	 * e.g. d 10, price 4, discount 0.5 gives unit price 2 and amount 5.
	 */
	public void putInSaleData(String prodsn, double d, Boolean isAmount) {
		double amount = d;
		if (mProducts != null && mProducts.size() > 0) {
			if (!isAmount) {
				double sellprice = mProducts.get(0).getAsDouble(
						"pd_sellprice");
				double discount = mProducts.get(0).getAsDouble("pd_discount");
				double newSellPrice = DoubleMethod.mul(sellprice, discount);
				Log.e("putInSaleData", "newSellPrice = " + newSellPrice);
				amount = DoubleMethod.div3Floor(d, newSellPrice);
				Log.e("putInSaleData", "amount = " + amount);
				mProducts.get(0).put("pd_isamount", isAmount);
				// pd_account keeps the money entered; getAccount bills such a line as pd_account
				// times its authdiscount instead of price times amount.
				mProducts.get(0).put("pd_account", d);
			} else {
				mProducts.get(0).put("pd_isamount", isAmount);
				// A quantity sale stores 0.0 so the merge below adds nothing to pd_account.
				mProducts.get(0).put("pd_account", 0.0);
			}

			// Without a given sn, the row's own pd_prodsn is the sale-data key.
			if (prodsn == null) {
				prodsn = mProducts.get(0).getAsString("pd_prodsn");
			}

			// The amount is rounded to 3 places before it is stored and merged.
			mProducts.get(0).put("pd_amount",
					DoubleMethod.round(amount, 3));
			
			
			mDetail = mProducts.get(0);
			// Only products with pd_sales == 1 and pd_fixprice == 1 go into the cart, a line of
			// this amount. Because of putShopping's copy, pd_isamount and pd_account are dropped.
			if (isCanSale(mDetail)) {
				putShopping(mDetail);
			}
			// A product already in the sale data gets this amount added to its entry, which keeps
			// the count and discount given there.
			if (mSaleData.containsKey(prodsn)) {
				ContentValues entry = mSaleData.get(prodsn);
				entry.put("pd_amount", DoubleMethod.add(entry.getAsDouble("pd_amount"),
						mDetail.getAsDouble("pd_amount")));
				entry.put("pd_account", DoubleMethod.add(entry.containsKey("pd_account")
						? entry.getAsDouble("pd_account") : 0.0, mDetail.getAsDouble("pd_account")));
				mDetail = entry;
			}
			// Writes back the merged entry, or the row itself for a new sn; mSaleData then holds
			// the same object mDetail points to, so edits through getDetail change the sale data.
			mSaleData.put(prodsn, mDetail);
		} else {
			mDetail = null;
		}
	}

	private Boolean isCanSale(ContentValues detail) {
		// Both flags must be present and equal 1; anything else, a null or empty row included, is
		// false.
		if (detail != null && detail.size() != 0) {
			if (detail.containsKey("pd_sales")
					&& detail.getAsInteger("pd_sales") == 1) {
				if (detail.containsKey("pd_fixprice")
						&& detail.getAsInteger("pd_fixprice") == 1) {
					return true;
				}
			}
		}
		return false;
	}

	public List<ContentValues> getProducts() {
		return mProducts;
	}

	public int getProductsCount() {
		return mProducts != null ? mProducts.size() : 0;
	}

	/**
	 * Finds the row whose pd_prodsn equals prodsn, narrows mProducts to that one row so
	 * putInSaleData takes it as index 0, and returns true; a null or empty sn, or no match,
	 * returns false and leaves mProducts unchanged.
	 */
	public Boolean filterProduct(String prodsn, double amount, Boolean isamount) {
		Boolean b = false;
		int count = getProductsCount();
		for (int i = 0; i < count; i++) {
			ContentValues cv = mProducts.get(i);
			if (prodsn != null && !prodsn.equals("")
					&& prodsn.equals(cv.getAsString("pd_prodsn"))) {
				// A new list rather than clearing the old one, which the loop is still reading;
				// break then ends the loop.
				mProducts = new ArrayList<ContentValues>();
				mProducts.add(cv);
				putInSaleData(prodsn, amount, isamount);
				b = true;
				break;
			}
		}
		return b;
	}

	public ContentValues getDetail() {
		return mDetail;
	}

	public LinkedHashMap<String, ContentValues> getPrintData() {
		return mPrintData;
	}

	public void clearProducts() {
		if (mProducts != null) {
			mProducts.clear();
		}
	}

	public void clearDetail() {
		// Clears in place, so when mDetail is an entry of mSaleData, as after putInSaleData, that
		// entry is emptied too.
		if (mDetail != null) {
			mDetail.clear();
		}
	}

	public void clearSaleData() {
		if (mSaleData != null) {
			mSaleData.clear();
		}
	}

	public void clearPrintData() {
		if (mPrintData != null) {
			mPrintData.clear();
		}
	}

	/**
	 * 设置会员信息
	 * 
	 * @param member
	 */
	public void setMemberInfo(Bundle member) {
		// The Bundle is held, not copied, so clearMemberDiscount also empties the caller's Bundle.
		mMemDiscount = member;
	}

	/**
	 * 获得会员信息
	 * 
	 * @return Bundle
	 */
	public Bundle getMemberInfo() {
		return mMemDiscount;
	}

	public double getMemberDiscount() {
		// 1.0 means no member discount, which applies when no member is set or the Bundle lacks
		// mm_discount.
		double memDisc = 1.0;
		if (mMemDiscount != null && mMemDiscount.containsKey("mm_discount")) {
			memDisc = mMemDiscount.getDouble("mm_discount");
		}
		return memDisc;
	}

	/**
	 * 清除会员信息
	 */
	public void clearMemberDiscount() {
		if (mMemDiscount != null) {
			mMemDiscount.clear();
		}
	}

	/**
	 * 设置单品授权折扣
	 * 
	 * @param discount
	 */
	public void setSingleDiscount(Bundle discount) {
		mSingleDiscount = discount;
	}

	public Bundle getSingleDiscount() {
		return mSingleDiscount;
	}

	public void clearSingleDiscount() {
		if (mSingleDiscount != null) {
			mSingleDiscount.clear();
		}
	}

	/**
	 * 设置全单折扣
	 * 
	 * @param discount
	 */
	public void setOrderDiscount(Bundle discount) {
		// The Bundle is held, not copied, so clearOrderDiscount also empties the caller's Bundle.
		mOrderDiscount = discount;
	}

	/**
	 * 全单授权折扣
	 * 
	 * @return Bundle
	 */
	public Bundle getOrderDiscount() {
		return mOrderDiscount;
	}

	/**
	 * 清除全单授权折扣
	 */
	public void clearOrderDiscount() {
		if (mOrderDiscount != null) {
			mOrderDiscount.clear();
		}
	}

	/**
	 * 设置授权联系人
	 * 
	 * @param contact
	 */
	public void setDiscountContact(Bundle contact) {
		mDiscountContact = contact;
	}

	/**
	 * 获取授权联系人
	 * 
	 * @return Bundle
	 */
	public Bundle getDiscountContact() {
		return mDiscountContact;
	}

	public void clearDiscountContact() {
		if (mDiscountContact != null) {
			mDiscountContact.clear();
		}
	}

	/**
	 * 已更新原材料后的价格算法 更新原材料后的金额计算
	 * 
	 * @param orderDisc
	 *            :是否有订单折扣
	 * @param isWhole
	 * @return
	 */
	public double getAccount(Boolean orderDisc, Boolean isWhole) {

		double memDisc = getMemberDiscount();

		double sellfee = 0;
		double orderfee = 0;
		double account = 0;
		double amount = 0;
		double cheap = 0;

		// Without an activity or sale data this returns 0 and leaves mAccount and mPrintData as
		// they were.
		if (mActivity != null && mSaleData != null) {
			// The pages that list one row a product (Sales, WholeSaleNew, GroupsSale) keep their
			// sale in the sale data, with the counts typed and the discounts given there: it is
			// their cart. SaleCenter keeps its own cart, a line a scan with its materials.
			if (!(mActivity instanceof SaleCenter)) {
				mShoppingCar = new ArrayList<ContentValues>(mSaleData.values());
			}
			// Print data is rebuilt from scratch each call so lines removed since the last call
			// drop out.
			if (mPrintData == null) {
				mPrintData = new LinkedHashMap<String, ContentValues>();
			} else {
				this.clearPrintData();
			}
			int len = mShoppingCar != null ? mShoppingCar.size() : 0;
			for (int i = 0; i < len; i++) {

				ContentValues product = mShoppingCar.get(i);
				// Empty lines are skipped; every other line needs pd_sellprice, pd_discount,
				// pd_amount and pd_prodsn, or the unboxing below throws.
				if (product == null || product.size() == 0) {
					continue;
				}

				double sellprice = product.getAsDouble("pd_sellprice");
				double authDiscount = 1;
				if (product.containsKey("authdiscount")) {
					authDiscount = product.getAsDouble("authdiscount");
				}
				double discount = product.getAsDouble("pd_discount");

				// 商品折扣与授权折扣; a wholesale line is paid at its wholesale price
				double newDiscount = DoubleMethod.mul(discount, authDiscount);
				// E.g. price 10, discount 0.9, authdiscount 0.8 gives a unit payprice of 7.2; with
				// isWhole the line's pd_wholeprice is used as is and must be present.
				double payprice = isWhole ? product.getAsDouble("pd_wholeprice")
						: DoubleMethod.mul(sellprice, newDiscount);
				String ylInfo = "";
				// -1 means no material map, since handed-out keys start at 0.
				int materialKey = -1;
				double materialFee = 0;
				if (product.containsKey("pd_materialkey")) {
					materialKey = product.getAsInteger("pd_materialkey");
				}
				if (mMaterialData != null
						&& mMaterialData.indexOfKey(materialKey) >= 0) {
					LinkedHashMap<String, ContentValues> materials = mMaterialData
							.get(materialKey);
					if (materials != null && materials.size() > 0) {
						Set<String> keys = materials.keySet();
						Object[] keyArr = keys != null ? keys.toArray() : null;
						if (keyArr != null && keyArr.length > 0) {
							JSONArray jsonArr = new JSONArray();
							for (int m = 0; m < keyArr.length; m++) {
								ContentValues materialCv = materials
										.get(keyArr[m]);
								String ylName = materialCv
										.getAsString("md_materialname");
								String ylCode = materialCv
										.getAsString("md_materialcode");
								int ylUnit = materialCv.getAsInteger("md_unit");
								double ylPrice = materialCv
										.getAsDouble("md_sellprice");
								double ylDiscount = materialCv
										.getAsDouble("md_discount");
								double ylAmount = materialCv
										.getAsDouble("md_amount");
								// 原料费用 = 单价 * 原料折扣 * 数量
								double ylFee = DoubleMethod.mul(
										DoubleMethod.mul(ylPrice, ylDiscount),
										ylAmount);

								// The fee joins the unit price, so it is multiplied by the line
								// amount below: a 7.2 unit with 2.0 of materials at amount 3 bills
								// 27.6.
								payprice = DoubleMethod.add(payprice, ylFee);
								materialFee = DoubleMethod.add(materialFee, ylFee);
								JSONObject jsonObj = null;
								try {
									jsonObj = new JSONObject();
									jsonObj.put("md_materialname", ylName);
									jsonObj.put("md_materialcode", ylCode);
									jsonObj.put("md_unit", ylUnit);
									jsonObj.put("md_sellprice", ylPrice);
									jsonObj.put("md_discount", ylDiscount);
									jsonObj.put("md_amount", ylAmount);
									jsonObj.put("md_fee", ylFee);
								} catch (JSONException e) {
									e.printStackTrace();
									jsonObj = null;
								}
								if (jsonObj != null) {
									jsonArr.put(jsonObj);
								}
							}
							if (jsonArr.length() > 0) {
								ylInfo = jsonArr.toString();
							}
						}
					}
				}

				// Money-entered lines, pd_isamount false, bill pd_account times authdiscount;
				// other lines, and lines without pd_isamount such as those from putShopping, bill
				// payprice times amount. Each line total is rounded to 2 places before it is
				// summed.
				if (product.containsKey("pd_isamount")
						&& !product.getAsBoolean("pd_isamount")) {
					double singleAccount = DoubleMethod.mul(
							product.getAsDouble("pd_account"), authDiscount);
					singleAccount = DoubleMethod.round(singleAccount, 2);
					orderfee = DoubleMethod.add(orderfee, singleAccount);
				} else {
					double singleAccount = DoubleMethod.mul(payprice,
							product.getAsDouble("pd_amount"));
					singleAccount = DoubleMethod.round(singleAccount, 2);
					orderfee = DoubleMethod.add(orderfee, singleAccount);
				}
				amount += product.getAsDouble("pd_amount");

				// sellfee sums list price times amount with no discounts or materials and is the
				// base that cheap is measured from.
				double singleSellPrice = DoubleMethod.mul(sellprice,
						product.getAsDouble("pd_amount"));
				singleSellPrice = DoubleMethod.round(singleSellPrice, 2);
				sellfee = DoubleMethod.add(sellfee, singleSellPrice);
				ContentValues print = new ContentValues();
				print.put("pd_prodname", product.getAsString("pd_prodname"));
				print.put("pd_prodcode", product.getAsString("pd_prodcode"));
				print.put("pd_prodsn", product.getAsString("pd_prodsn"));
				print.put("pd_amount", product.getAsDouble("pd_amount"));
				print.put("pd_payprice", payprice);
				print.put("pd_sellprice", sellprice);
				print.put("pd_wholeprice", isWhole ? payprice : 0.0);
				print.put("pd_material", ylInfo);
				print.put("pd_materialfee", materialFee);
				print.put("pd_materialkey", materialKey);
				// 商品授权折扣
				if (product.containsKey("authdiscount")) {
					print.put("authdiscount", authDiscount);
				}
				// 商品折扣
				print.put("pd_discount", discount);

				// A blank sn gives no print entry, though that line's money and amount still count
				// in the totals.
				if (!product.getAsString("pd_prodsn").trim().equals("")) {
					String sn = product.getAsString("pd_prodsn").trim();
					mPrintData.put(sn + "_" + i, print);
				}
			}

			if (mAccount == null) {
				mAccount = new Bundle();
			}

			// 是否有全单折扣
			orderfee = DoubleMethod.round(orderfee, 2);
			// The member discount applies to the whole order sum, materials included, e.g. 100.00
			// at 0.95 gives 95.00; totalNoMemDisc keeps the figure before it.
			double totalNoMemDisc = orderfee;
			double memberFee = DoubleMethod.mul(orderfee, memDisc);
			memberFee = DoubleMethod.round(memberFee, 2);
			double wholeFee = memberFee;
			// Applied only when orderDisc is true and the Bundle has authdiscount: type 0
			// multiplies, e.g. 95.00 at 0.9 gives 85.50, while any other type replaces the total
			// with authdiscfee; the auth details are copied into mAccount.
			if (orderDisc) {
				if (mOrderDiscount != null) {
					if (mOrderDiscount.containsKey("authdiscount")) {
						double orderDiscount = mOrderDiscount
								.getDouble("authdiscount");
						int orderDisctype = 0;
						if (mOrderDiscount.containsKey("authdisctype")) {
							orderDisctype = mOrderDiscount.getInt("authdisctype");
						}
						if (orderDisctype == 0) {
							wholeFee = DoubleMethod.mul(wholeFee, orderDiscount);
						} else {
							wholeFee = mOrderDiscount.getDouble("authdiscfee");
						}
						mAccount.putString("authcode",
								mOrderDiscount.getString("authcode"));
						mAccount.putDouble("authdiscount", orderDiscount);
						mAccount.putInt("authdisctype", orderDisctype);
						mAccount.putDouble("authdiscfee",
								mOrderDiscount.getDouble("authdiscfee"));
					}
				}
			}

			// 整批
			wholeFee = DoubleMethod.round(wholeFee, 2);
			double floorOrderFee = wholeFee;
			// When the login info has roundup 1, the total goes to the nearest 0.1 through x10,
			// Math.round and /10, e.g. 85.46 becomes 854.6, then 855, then 85.5.
			if (UserAuth.getLoginInfo() != null
					&& UserAuth.getLoginInfo().containsKey("roundup")) {
				int roundup = UserAuth.getLoginInfo().getInt("roundup");
				if (roundup == 1) {
					// 按角四舍五入
					floorOrderFee = Math.round(DoubleMethod.mul(floorOrderFee, 10));
					floorOrderFee = DoubleMethod.div(floorOrderFee, 10);
				}
			}
			floorOrderFee = DoubleMethod.round(floorOrderFee, 2);
			account = floorOrderFee;
			sellfee = DoubleMethod.round(sellfee, 2);
			// cheap is list total minus what is paid, so it takes in line, member and order
			// discounts and rounding, and is negative when materials lift the bill above list.
			cheap = DoubleMethod.sub(sellfee, account);
			cheap = DoubleMethod.round(cheap, 2);
			// 销售额
			mAccount.putDouble("sellprice", sellfee);
			// 减去单品折扣后的费用
			mAccount.putDouble("orderprice", orderfee);
			// 减去单品折扣，会员折扣前的费用
			mAccount.putDouble("noMemDiscPrice", totalNoMemDisc);
			// 减去单品折扣，减去会员折扣的费用
			mAccount.putDouble("memDiscPrice", memberFee);
			// 减去整批折扣，减去单品折扣，减去会员折扣的费用, 不取整
			mAccount.putDouble("wholeprice", wholeFee);
			// 减去整批折扣，减去单品折扣，减去会员折扣的费用, 取整
			mAccount.putDouble("floorOrderPrice", floorOrderFee);
			// 最后的费用
			mAccount.putDouble("payprice", account);
			// 优惠
			mAccount.putDouble("cheap", cheap);
			// 数量
			mAccount.putDouble("amount", amount);
			return account;
		}
		return account;
	}

	/***
	 * 已更新原材料后的价格算法
	 * 
	 * @param orderDisc
	 * @param isWhole
	 * @return
	 */
	public double getAccount2(Boolean orderDisc, Boolean isWhole) {

		double memDisc = getMemberDiscount();

		double sellfee = 0;
		double account = 0;
		double orderfee = 0;
		double amount = 0;
		double cheap = 0;
		double totalNoMemDisc = 0;

		// Works on mShoppingCar as it stands, never rebuilding it from mSaleData, and returns 0
		// when there is no cart.
		if (mActivity != null && mShoppingCar != null) {
			if (mPrintData == null) {
				mPrintData = new LinkedHashMap<String, ContentValues>();
			} else {
				this.clearPrintData();
			}
			int len = mShoppingCar.size();
			for (int i = 0; i < len; i++) {

				// Lines are not checked for null or empty here; each must hold the pd_ fields read
				// below.
				ContentValues product = mShoppingCar.get(i);

				double sellprice = product.getAsDouble("pd_sellprice");
				double authDiscount = 1;
				if (product.containsKey("authdiscount")) {
					authDiscount = product.getAsDouble("authdiscount");
				}
				double discount = product.getAsDouble("pd_discount");
				
				// 是否有单品折扣
				double newDiscount = DoubleMethod.mul(discount, authDiscount);
				double noMemDiscPrice =  DoubleMethod.mul(sellprice, newDiscount);
				// 是否有会员折扣
				newDiscount = DoubleMethod.mul(newDiscount, memDisc);
				double payprice = DoubleMethod.mul(sellprice, newDiscount);

				
				String ylInfo = "";
				int materialKey = -1;
				double materialFee = 0;
				if (product.containsKey("pd_materialkey")) {
					materialKey = product.getAsInteger("pd_materialkey");
				}
				if (mMaterialData != null
						&& mMaterialData.indexOfKey(materialKey) >= 0) {
					LinkedHashMap<String, ContentValues> materials = mMaterialData
							.get(materialKey);
					if (materials != null && materials.size() > 0) {
						Set<String> keys = materials.keySet();
						Object[] keyArr = keys != null ? keys.toArray() : null;
						if (keyArr != null && keyArr.length > 0) {
							JSONArray jsonArr = new JSONArray();
							for (int m = 0; m < keyArr.length; m++) {
								ContentValues materialCv = materials
										.get(keyArr[m]);
								String ylName = materialCv
										.getAsString("md_materialname");
								String ylCode = materialCv
										.getAsString("md_materialcode");
								int ylUnit = materialCv.getAsInteger("md_unit");
								double ylPrice = materialCv
										.getAsDouble("md_sellprice");
								double ylDiscount = materialCv
										.getAsDouble("md_discount");
								double ylAmount = materialCv
										.getAsDouble("md_amount");
								// 原料费用 = 单价 * 原料折扣 * 数量
								double ylFee = DoubleMethod.mul(
										DoubleMethod.mul(ylPrice, ylDiscount),
										ylAmount);
								payprice = DoubleMethod.add(payprice, ylFee);
								materialFee = DoubleMethod.add(materialFee, ylFee);
								JSONObject jsonObj = null;
								try {
									jsonObj = new JSONObject();
									jsonObj.put("md_materialname", ylName);
									jsonObj.put("md_materialcode", ylCode);
									jsonObj.put("md_unit", ylUnit);
									jsonObj.put("md_sellprice", ylPrice);
									jsonObj.put("md_discount", ylDiscount);
									jsonObj.put("md_amount", ylAmount);
									jsonObj.put("md_fee", ylFee);
								} catch (JSONException e) {
									e.printStackTrace();
									jsonObj = null;
								}
								if (jsonObj != null) {
									jsonArr.put(jsonObj);
								}
							}
							if (jsonArr.length() > 0) {
								ylInfo = jsonArr.toString();
							}
						}
					}
				}

				double singleAccount = DoubleMethod.mul(payprice,
						product.getAsDouble("pd_amount"));
				singleAccount = DoubleMethod.round(singleAccount, 2);
				account = DoubleMethod.add(account, singleAccount);
				
				double singleNoMemDiscAccount = DoubleMethod.mul(noMemDiscPrice,
						product.getAsDouble("pd_amount"));
				singleNoMemDiscAccount = DoubleMethod.round(singleNoMemDiscAccount, 2);
				totalNoMemDisc = DoubleMethod.add(totalNoMemDisc,singleNoMemDiscAccount);
				
				amount += product.getAsDouble("pd_amount");
				// sellfee is summed unrounded per line and rounded once after the loop.
				sellfee += DoubleMethod.mul(sellprice, product.getAsDouble("pd_amount"));
				ContentValues print = new ContentValues();
				print.put("pd_prodname", product.getAsString("pd_prodname"));
				print.put("pd_prodcode", product.getAsString("pd_prodcode"));
				print.put("pd_prodsn", product.getAsString("pd_prodsn"));
				// 数量
				print.put("pd_amount", product.getAsDouble("pd_amount"));
				// 支付单价 = 原价*商品折扣*授权折扣*会员折扣, 再加上原料
				print.put("pd_payprice", payprice);
				// 商品原价
				print.put("pd_sellprice", sellprice);
				print.put("pd_wholeprice", 0.0);
				print.put("pd_material", ylInfo);
				print.put("pd_materialfee", materialFee);
				print.put("pd_materialkey", materialKey);
				// 商品授权折扣
				if (product.containsKey("authdiscount")) {
					print.put("authdiscount", authDiscount);
				}
				// 商品折扣
				print.put("pd_discount", discount);

				if (!product.getAsString("pd_prodsn").trim().equals("")) {
					String sn = product.getAsString("pd_prodsn").trim();
					mPrintData.put(sn + "_" + i, print);
				}
			}

			if (mAccount == null) {
				mAccount = new Bundle();
			}

			// 是否有全单折扣
			if (orderDisc) {
				if (mOrderDiscount != null) {
					if (mOrderDiscount.containsKey("authdiscount")) {
						double orderDiscount = mOrderDiscount
								.getDouble("authdiscount");
						int orderDisctype = 0;
						if (mOrderDiscount.containsKey("authdisctype")) {
							orderDisctype = mOrderDiscount.getInt("authdisctype");
						}
						if (orderDisctype == 0) {
							account = DoubleMethod.mul(account, orderDiscount);
						} else {
							account = mOrderDiscount.getDouble("authdiscfee");
						}
						mAccount.putString("authcode",
								mOrderDiscount.getString("authcode"));
						mAccount.putDouble("authdiscount", orderDiscount);
						mAccount.putInt("authdisctype", orderDisctype);
						mAccount.putDouble("authdiscfee",
								mOrderDiscount.getDouble("authdiscfee"));
					}
				}
			}

			// Unlike getAccount, cheap is worked out before the roundup step, so it reflects the
			// 2-place total and not the 0.1-rounded one.
			account = DoubleMethod.round(account, 2);
			sellfee = DoubleMethod.round(sellfee, 2);
			cheap = DoubleMethod.sub(sellfee, account);
			cheap = DoubleMethod.round(cheap, 2);
			// 是否要取整结算
			if (UserAuth.getLoginInfo() != null
					&& UserAuth.getLoginInfo().containsKey("roundup")) {
				int roundup = UserAuth.getLoginInfo().getInt("roundup");
				if (roundup == 1) {
					// 按角四舍五入
					account = Math.round(DoubleMethod.mul(account, 10));
					account = DoubleMethod.div(account, 10);
					orderfee = Math.round(DoubleMethod.mul(orderfee, 10));
					orderfee = DoubleMethod.div(orderfee, 10);
				}
			}

			// No memDiscPrice, wholeprice or floorOrderPrice keys are written here, so readers of
			// those keys see whatever an earlier getAccount left in mAccount.
			mAccount.putDouble("payprice", account);
			mAccount.putDouble("orderprice", orderfee);
			mAccount.putDouble("amount", amount);
			mAccount.putDouble("sellprice", sellfee);
			mAccount.putDouble("cheap", cheap);
			mAccount.putDouble("noMemDiscPrice", totalNoMemDisc);
			return account;
		}
		return account;
	}

	/**
	 * 获取总金额
	 * 
	 * @return Bundle
	 */
	public Bundle getTotalAccount() {
		// Returns the live Bundle, so changes the caller makes show up here.
		return mAccount;
	}

	public void clearTotalAccount() {
		if (mAccount != null) {
			mAccount.clear();
		}
	}

	/**
	 * Reads the amount summed by the last getAccount or getAccount2; 0 before either runs or after
	 * clearTotalAccount.
	 */
	public double getProductCount() {
		double count = 0;
		if (mAccount != null) {
			if (mAccount.containsKey("amount")) {
				count = mAccount.getDouble("amount");
			}
		}
		return count;
	}

	public static double getMaxCount() {
		return 2000000000;
	}

	/**
	 * A count of 0 or less asks whether the last total amount has already reached getMaxCount, a
	 * positive count whether adding it would pass it, e.g. total 1999999999.5 plus 1 is true;
	 * false when no total has been worked out.
	 */
	public Boolean isMaxCount(double count) {
		Boolean b = false;
		if (mAccount != null) {
			if (mAccount.containsKey("amount")) {
				double maxCount = getMaxCount();
				if (count <= 0) {
					if (mAccount.getDouble("amount") >= maxCount) {
						b = true;
					}
				} else {
					if (mAccount.getDouble("amount") + count > maxCount) {
						b = true;
					}
				}
			}
		}
		return b;
	}

	/**
	 * Returns null on success and a message on failure; the first row of the detail query, or else
	 * of the card-number query, supplies the member.
	 */
	public String searchMember(final String strMember) {
		String mesg = null;
		DatabaseHelper dh = mActivity.getDh();
		try {
			List<ContentValues> member = MerchantMember.queryByDetail(
					dh.getDb(), strMember);
			if (member.size() <= 0) {
				member = MerchantMember.queryByCardno(dh.getDb(), strMember);
			}
			if (member.size() <= 0) {
				throw new Exception(mActivity.getResources().getString(
						R.string.sales_no_member));
			}

			LinkedHashMap<Integer, String[]> cheap = MemberType
					.getMemberDiscount(dh.getDb());
			// An empty level-discount table fails the search even for a valid member.
			if (cheap.size() <= 0) {
				throw new Exception(
						mActivity
								.getResources()
								.getString(R.string.sales_unset_member_discount));
			}

			// mm_valid must be exactly 1 for the member to be taken.
			if (member.get(0).getAsInteger("mm_valid") != 1) {
				throw new Exception(mActivity.getResources().getString(
						R.string.sales_memeber_invalid));
			}

			// A level missing from the table keeps discount 1 and an empty level name instead of
			// failing.
			double zhekou = 1; // 折扣
			String levelName = "";
			int level = member.get(0).getAsInteger("mm_level");
			if (cheap.size() > 0) {
				if (cheap.containsKey(level)) {
					String[] zk = cheap.get(level);
					// Each table value is read as an array with the discount at index 1 and the
					// level name at index 2.
					zhekou = Double.valueOf(zk[1]);
					levelName = zk[2];
				}
			}
			cheap.clear();

			if (mMemDiscount == null) {
				mMemDiscount = new Bundle();
			}

			mMemDiscount.putDouble("mm_discount", zhekou);
			mMemDiscount.putString("mm_levelname", levelName);

			mMemDiscount.putInt("mm_merchantid",
					member.get(0).getAsInteger("mm_merchantid"));
			mMemDiscount.putInt("mm_storeid", member.get(0)
					.getAsInteger("mm_storeid"));
			mMemDiscount.putString("mm_operuser",
					member.get(0).getAsString("mm_operuser"));
			mMemDiscount.putString("mm_member",
					member.get(0).getAsString("mm_member"));
			mMemDiscount.putString("mm_cardno",
					member.get(0).getAsString("mm_cardno"));
			mMemDiscount.putString("mm_mobile",
					member.get(0).getAsString("mm_mobile"));
			mMemDiscount.putInt("mm_level", level);
			mMemDiscount.putInt("mm_totalscore",
					member.get(0).getAsInteger("mm_totalscore"));
			mMemDiscount.putInt("mm_validscore",
					member.get(0).getAsInteger("mm_validscore"));
			mMemDiscount.putString("search_string", strMember);

			member.clear();
		} catch (NullPointerException np) {
			System.out.println("searchMember-> " + np.getMessage());
			mesg = "系统错误[NullPointerException]";
		} catch (ClassCastException cc) {
			System.out.println("searchMember-> " + cc.getMessage());
			mesg = "系统错误[ClassCastException]";
		} catch (IllegalStateException is) {
			System.out.println("searchMember-> " + is.getMessage());
			mesg = "系统错误[IllegalStateException]";
		} catch (Resources.NotFoundException ne) {
			System.out.println("searchMember-> " + ne.getMessage());
			mesg = "系统错误[NotFoundException]";
		} catch (Exception e) {
			mesg = e.getMessage();
		}
		// Reached on both the success and the failure path, since no catch rethrows, so the helper
		// is always released.
		mActivity.dbDestory(dh);

		// mMemDiscount is non-null after any call, but a failed search keeps whatever an earlier
		// member left in it.
		if (mMemDiscount == null) {
			mMemDiscount = new Bundle();
		}
		return mesg;
	}

	/**
	 * Runs on a new thread and returns at once, so the pay info may not be set yet when the caller
	 * goes on.
	 */
	public void setPayInfo() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				DatabaseHelper dh = mActivity.getDh();
				List<ContentValues> store = MerchantStore.query(dh.getDb());
				mActivity.dbDestory(dh);
				String paymeshid = "";
				String payuser = "";
				String paypass = "";
				String paykey = "";
				if (store.size() > 0) {
					paymeshid = store.get(0).getAsString("ms_paymeshid").trim();
					payuser = store.get(0).getAsString("ms_payuser").trim();
					paypass = store.get(0).getAsString("ms_paypass").trim();
					paykey = store.get(0).getAsString("ms_paykey").trim();
					store.clear();
				}

				// The store's four pay fields are passed to UserAuth only when all four are
				// non-empty after trimming; otherwise nothing is set.
				if (paymeshid.length() > 0 && payuser.length() > 0
						&& paypass.length() > 0 && paykey.length() > 0) {
					Bundle bundle = new Bundle();
					bundle.putBoolean("status", true);
					bundle.putString("paymeshid", paymeshid);
					bundle.putString("payuser", payuser);
					bundle.putString("paypass", paypass);
					bundle.putString("paykey", paykey);
					UserAuth.setLeshuaInfo(bundle);
				}

			}
		}).start();
	}

	public ContentValues getSaleData(String prodsn) {
		// Returns the live entry, so changes the caller makes go straight into the sale data.
		return mSaleData != null && mSaleData.containsKey(prodsn) ? mSaleData
				.get(prodsn) : null;
	}

	public LinkedHashMap<String, ContentValues> getSaleData() {
		return mSaleData;
	}

	public int getSaleDataCount() {
		return mSaleData != null ? mSaleData.size() : 0;
	}

	/**
	 * Removes only from mSaleData; the cart and materials stay, though pages other than SaleCenter
	 * rebuild the cart from sale data on the next getAccount.
	 */
	public Boolean removeProduct(String prodsn) {
		return mSaleData != null
				&& mSaleData.containsKey(prodsn)
				&& mSaleData.remove(prodsn) != null;
	}

	/**
	 * Beyond cancelSale's resets it also clears mDetail, mProducts and mSaleData, but not
	 * mMaterialData, mPrintData or the single discount.
	 */
	public void destory() {
		clearShoppingCar();
		clearDetail();
		clearProducts();
		clearSaleData();
		clearMemberDiscount();
		clearOrderDiscount();
		clearDiscountContact();
		clearTotalAccount();
	}
}
