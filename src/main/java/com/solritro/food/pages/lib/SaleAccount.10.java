package com.solritro.food.pages.lib;

import android.app.Activity;
import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.SparseArray;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.Function;
import com.solritro.food.pages.sql.MertailSellOrderDetail;
import com.solritro.food.pages.sql.ProductSellOrder;
import com.solritro.food.pages.sql.ProductSellOrderDetail;
import com.solritro.food.pages.sql.ProductSellOrderPay;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

//结算账号
public class SaleAccount {
	private static String mOrderid;//订单号
	private Activity mActivity;
	private SaleClass mSaleClass;//SaleClass类
	private String mAppOrderid;//外卖平台订单号
	private int mOrderType;//订单类型
	private Boolean isWhole = false;//是否批发
	private String mRemark;//备注
	
	/*
	 * 其他插入表数据
	 */
    //产品销售订单表
    private Boolean insert_DT_ProductSellOrder(SQLiteDatabase db){
    	Boolean inserRes = false;
		if(mActivity!=null&&mActivity.getApplicationContext()!=null){
    		if(db!=null){
    			try{
	    			Bundle login=UserAuth.getLoginInfo();//登录后信息
	    			ContentValues cv = new ContentValues();//插入表键值对
	    			if(login != null&&login.size()>0){
	    				// A non-empty login replaces the empty ContentValues with the table's
	    				// default insert values. Without a login, only the columns put below are
	    				// written.
	    				cv = ProductSellOrder.getInsertContentValues();
	    			}
	    			Bundle totalAccount = null;
	    			if(mSaleClass != null) totalAccount = mSaleClass.getTotalAccount();//总账
	    			
	    			//so_merchantid 商户id
	    			if(login != null&&login.containsKey("merchantid")){
	    				cv.put("so_merchantid", login.getInt("merchantid"));
	    			}
	    			//so_storeid 商铺id
	    			if(login != null&&login.containsKey("storeid")){
	    				cv.put("so_storeid", login.getInt("storeid"));
	    			}
	    			//so_operuser 操作员
	    			if(login != null&&login.containsKey("user")){
	    				cv.put("so_operuser", login.getString("user"));
	    				cv.put("so_salesperson", login.getString("user"));
	    			}
	    			//so_orderid 本地订单号
	    			cv.put("so_orderid", mOrderid);
	    			//so_apporderid 外卖平台订单号
	    			cv.put("so_apporderid", mAppOrderid==null?"":mAppOrderid);
	    			//so_ordertype 订单类型
	    			if(isWhole)//判断是否批发
	    				cv.put("so_ordertype", ProductSellOrder.VALUE_ORDERTYPE_WHOLE);
	    			else
	    				cv.put("so_ordertype", mOrderType);
	    			//so_orderfrom 订单来源
	    			cv.put("so_orderfrom", ""+ProductSellOrder.VALUE_ORDERFROM_DEFAULT);
	    			//so_title 订单标题
	    			cv.put("so_title", "");
	    			cv.put("so_state", 0);
	    			//so_costprice 总成本价
	    			cv.put("so_costprice", 0d);
	    			//so_paidprice 总实际成交价
	    			cv.put("so_paidprice", 0d);
	    			//so_totalprice 总应交
	    			if(totalAccount != null&&totalAccount.containsKey("payprice")){
	    				// The total, original price and quantity columns are only set when the
	    				// total account carries those keys. Otherwise they keep whatever the
	    				// default insert values hold.
	    				cv.put("so_totalprice", totalAccount.getDouble("payprice", 0d));
	    			}
	    			//so_fraction
	    			cv.put("so_fraction", 0d);
	    			//so_cashprice 现金
	    			cv.put("so_cashprice", 0d);
	    			//so_sellprice 总原价
	    			if(totalAccount != null&&totalAccount.containsKey("sellprice")){
	    				cv.put("so_sellprice", totalAccount.getDouble("sellprice", 0d));
	    			}
	    			//so_sellamount 总数量
	    			if(totalAccount != null&&totalAccount.containsKey("amount")){
	    				cv.put("so_sellamount", totalAccount.getDouble("amount", 0d));
	    			}
	    			//so_paytype 交易方式
	    			cv.put("so_paytype", 0);
	    			//so_addtime 插入时间
	    			String currentTime = Function.getDateTime();
	    			cv.put("so_addtime", currentTime);
	    			//so_freshtime 更新时间
	    			cv.put("so_freshtime", currentTime);
	    			//so_paytime 支付时间
	    			cv.put("so_paytime", "0000-00-00 00:00:00");
	    			//so_suctime 成交时间
	    			cv.put("so_suctime", "0000-00-00 00:00:00");
	    			//so_authcode 授权码
	    			if(totalAccount != null&&totalAccount.containsKey("authdisctype")){
	    				cv.put("so_authcode", ""+totalAccount.getInt("authdisctype"));
	    			}
	    			//so_authdiscount 授权折扣
	    			if(totalAccount != null&&totalAccount.containsKey("authdiscount")){
	    				cv.put("so_authdiscount",totalAccount.getDouble("authdiscount",1));
	    			}
	    			//so_member 会员卡号
	    			//so_level 会员等级
	    			//so_memberdiscount 会员折扣
	    			Bundle member = mSaleClass.getMemberInfo();
	    			Bundle discContact = mSaleClass.getDiscountContact();
	    			JSONObject jObject = new JSONObject();
	    			// A JSONException only skips the remaining memo fields. The order row is still
	    			// inserted with whatever fields were added before the exception.
	    			try {
		    			if(member != null&&member.containsKey("mm_cardno")){
		    				cv.put("so_member", member.getString("mm_cardno"));
		    				cv.put("so_level", member.containsKey("mm_level")?member.getInt("mm_level"):0);
		    				cv.put("so_memberdiscount", member.containsKey("mm_discount")?member.getDouble("mm_discount"):1d);
		    				// search_string, customer and customer_mobile are stored together as
		    				// the JSON in so_memo.
		    				jObject.put("search_string", member.containsKey("search_string")?member.getString("search_string"):"");
		    			}
		    			if(discContact != null&&discContact.size()>0){
		    				jObject.put("customer", discContact.containsKey("customer")?discContact.getString("customer"):"");
		    				jObject.put("customer_mobile", discContact.containsKey("customer_mobile")?discContact.getString("customer_mobile"):"");
		    			}
	    			} catch (JSONException e) {
						e.printStackTrace();
					}
	    			//so_memo 会员及联系人信息(JSON)
	    			cv.put("so_memo", jObject.length()>0?jObject.toString():"");
	    			//so_remark 备注
	    			cv.put("so_remark", mRemark==null?"":mRemark);
	    			//so_valid 是否有效
	    			cv.put("so_valid", ProductSellOrder.VALUE_VALID_YES);
	    			//so_push 推送
	    			cv.put("so_push", ProductSellOrder.VALUE_PUSH_NO);
	    			
	    			if(db!=null){
	    				inserRes = ProductSellOrder.insert(db, cv);
	    			}
    			} catch (SQLiteException e) {
    				inserRes = false;
    				e.printStackTrace();
    			} catch (SQLException e) {
    				inserRes = false;
    				e.printStackTrace();
    			} catch (NullPointerException e) {
    				inserRes = false;
    				e.printStackTrace();
    			}
    		}
    	}
    	return inserRes;
    }
    /*
     * 其他插入表数据
     */
    //产品销售订单详情
    private Boolean insert_DT_ProductSellOrderDetail(SQLiteDatabase db){
    	Boolean inserRes = false;
		if(mActivity!=null&&mActivity.getApplicationContext()!=null){
    		if(db!=null){
    			try{
	    			Bundle login=UserAuth.getLoginInfo();//登录后信息
	    			ContentValues cv = new ContentValues();//插入表键值对
	    			if(login != null&&login.size()>0){
	    				cv = ProductSellOrderDetail.getInsertContentValues();
	    			}
	    			//sd_merchantid商户id
	    			if(login != null&&login.containsKey("merchantid")){
	    				cv.put("sd_merchantid", login.getInt("merchantid"));
	    			}
	    			//sd_storeid商铺id
	    			if(login != null&&login.containsKey("storeid")){
	    				cv.put("sd_storeid", login.getInt("storeid"));
	    			}
	    			//sd_orderid本地订单号
	    			cv.put("sd_orderid", mOrderid);
	    			//sd_apporderid外卖平台订单号
	    			cv.put("sd_apporderid", mAppOrderid==null?"":mAppOrderid);
	    			//sd_state订单状态
	    			cv.put("sd_state", 0);
	    			//sd_push推送状态
	    			cv.put("sd_push", ProductSellOrderDetail.VALUE_PUSH_NO);
	    			
	    			//mertail_sellorder_detail
	    			ContentValues cvBrief = new ContentValues();
	    			//ms_merchantid 商户id
	    			if(login != null&&login.containsKey("merchantid")){
	    				cvBrief.put("ms_merchantid", login.getInt("merchantid"));
	    			}
	    			//ms_storeid 商铺id
	    			if(login != null&&login.containsKey("storeid")){
	    				cvBrief.put("ms_storeid", login.getInt("storeid"));
	    			}
	    			//ms_deviceid 终端id
	    			if(login != null&&login.containsKey("deviceid")){
	    				cvBrief.put("ms_deviceid", login.getString("deviceid"));
	    			}
	    			//ms_orderid 本地订单号
	    			cvBrief.put("ms_orderid", mOrderid);
	    			//ms_state 状态
	    			cvBrief.put("ms_state", 0);
	    			//ms_isauthor 是否授权价
	    			cvBrief.put("ms_isauthor", 0);
	    			//ms_attribute 授权属性
	    			cvBrief.put("ms_attribute", "");
	    			//ms_authcode 授权码
	    			cvBrief.put("ms_authcode", "");
	    			//ms_authdiscount 授权折扣
	    			cvBrief.put("ms_authdiscount", 1d);
	    			//ms_memo 备注
	    			cvBrief.put("ms_memo", "");
	    			//ms_valid 有效
	    			cvBrief.put("ms_valid", 1);
	    			//ms_push 推送
	    			cvBrief.put("ms_push", MertailSellOrderDetail.VALUE_PUSH_NO);
	    			
	    			List<ContentValues> shoppings = mSaleClass.getShopping();//获得购物车数据
	    			//遍历购物车列表数据shoppings
	    			for(int i=0;i<shoppings.size();i++){
	    				ContentValues product = shoppings.get(i);
	    				// A null or empty cart row stops the whole loop and makes the method
	    				// return false. Rows before it stay inserted, because this method opens no
	    				// transaction of its own.
	    				if(product!=null&&product.size()!=0){
	    					//商品原价
	    					double pdSellprice = product.getAsDouble("pd_sellprice");
	    					//商品优惠折扣
	    					double authDiscount = 1d;//商品授权折扣默认1
	    					if(product.containsKey("authdiscount")){
	    						authDiscount = product.getAsDouble("authdiscount");//商品授权折扣
	    					}
	    					double pdDiscount = product.getAsDouble("pd_discount");//商品折扣
	    					// The per-unit price multiplies the shop discount by the authorised
	    					// discount. For example, a sellprice of 20, pd_discount of 0.9 and
	    					// authdiscount of 0.8 give 20 × 0.72 = 14.4. With no authdiscount key
	    					// the factor is 1, so only pd_discount applies.
	    					double discountTotal = DoubleMethod.mul(pdDiscount,authDiscount);
	    					//实际每单价
	    					double payprice = DoubleMethod.mul(pdSellprice,discountTotal);
	    					//sd_prodtype类型
	    					cv.put("sd_prodtype", product.getAsInteger("pd_prodtype"));
	    					//sd_prodname商品名称
	    					cv.put("sd_prodname", ""+product.getAsString("pd_prodname"));
	    					//sd_prodcode 商品编码
	    					cv.put("sd_prodcode", ""+product.getAsString("pd_prodcode"));
	    					//sd_prodsn 商品序列号
	    					cv.put("sd_prodsn", ""+product.getAsString("pd_prodsn"));
	    					//sd_gift 商品类型
	    					cv.put("sd_gift", product.getAsInteger("pd_gift"));
	    					//sd_unit 商品单位
	    					cv.put("sd_unit", product.getAsInteger("pd_unit"));
	    					//sd_costprice成本价
	    					cv.put("sd_costprice", 0d);
	    					//sd_sellprice销售价
	    					cv.put("sd_sellprice", pdSellprice);
							//sd_wholeprice 批发价
							if(product.containsKey("pd_wholeprice")) {
								cv.put("sd_wholeprice",product.getAsDouble("pd_wholeprice"));
							}else{
								cv.put("sd_wholeprice",0d);
							}
							//sd_wholeamount 批发量
							if(product.containsKey("pd_wholeamount")){
								cv.put("sd_wholeamount",product.getAsDouble("pd_wholeamount"));
							}else {
								cv.put("sd_wholeamount", 0);
							}
	    					//sd_paidprice 实际成交价 实际交易价
	    					cv.put("sd_paidprice", payprice);
	    					//sd_discount 折扣比例 折扣
	    					cv.put("sd_discount", pdDiscount);
	    					//sd_sellamount 销售数量
	    					cv.put("sd_sellamount", product.getAsDouble("pd_amount"));
	    					//sd_isauthor 是否授权 1：是  0：否
	    					cv.put("sd_isauthor", 0);
	    					//sd_attribute 属性组合
	    					cv.put("sd_attribute", "");
	    					//sd_authcode 权限Code
	    					if(product.containsKey("authcode")){
	    						cv.put("sd_authcode", ""+product.getAsString("authcode"));
	    					}
	    					//sd_authdiscount 授权折扣
	    					if(product.containsKey("authdiscount")){
	    						cv.put("sd_authdiscount", product.getAsDouble("authdiscount"));
	    					}
	    					//sd_addtime 插入时间
	    					String currentTime = Function.getDateTime();
	    					cv.put("sd_addtime", currentTime);
	    					//sd_freshtime 更新时间
	    					cv.put("sd_freshtime", currentTime);
	    					//sd_memo 备注
	    					cv.put("sd_memo", "");
	    					
	    					// The detail row has to be inserted before its material rows. Its row
	    					// id, returned by insertNew, becomes ms_assid and links each material
	    					// row to its detail row.
	    					if(db!=null){
	    						logE("SaleAcount","insert_DT_ProductSellOrderDetail values = "+cv);
	    						long sdassid = ProductSellOrderDetail.insertNew(db, cv);
	    						logE("SaleAcount","insert_DT_ProductSellOrderDetail insertId = "+sdassid);
	    						// insertNew returns -1 on failure. In that case the loop stops
	    						// before any material row is written for this product.
	    						inserRes = sdassid==-1?false:true;
	    						if(!inserRes)break;
	    						//ms_assid 关联的订单详情id
	    						cvBrief.put("ms_assid",sdassid);
	    						//ms_addtime 插入时间
		    					cvBrief.put("ms_addtime", currentTime);
		    					//ms_freshtime 更新时间
		    					cvBrief.put("ms_freshtime", currentTime);
		    					// Material data is keyed by the cart row's position i. The
		    					// SparseArray index must therefore match the order of
		    					// getShopping().
		    					SparseArray<LinkedHashMap<String, ContentValues>> arrayMap = mSaleClass.getMaterialData();//配料物品数据
		    					// A product with no entry in the material data simply inserts no
		    					// material rows and keeps the detail insert result.
		    					if(arrayMap!=null&&arrayMap.indexOfKey(i)>=0){
		    						LinkedHashMap<String, ContentValues> map = arrayMap.get(i);//配料物品
		    						if(map!=null&&map.size()>0){
		    							Set<String> keySet = map.keySet();
		    							Object[] array = null;
		    							if(keySet!=null)
		    								array = keySet.toArray();
		    							if(array!=null&&array.length>0){
		    								for(int m=0; m < array.length; m++){
		    									// cvBrief is shared across all material rows and
		    									// products. Every put here replaces the value from
		    									// the previous material, while ms_assid and the
		    									// timestamps stay those of the current product.
		    									ContentValues materialCv = map.get(array[m]);
		    									//ms_materialtype配料物品类型
			    								cvBrief.put("ms_materialtype",materialCv.getAsInteger("md_materialtype"));
		    				    				//ms_materialname配料物品名称
			    								cvBrief.put("ms_materialname",materialCv.getAsString("md_materialname"));
		    				    				//ms_materialcode配料物品编号
			    								cvBrief.put("ms_materialcode",materialCv.getAsString("md_materialcode"));
		    				    				//ms_gift 配料物品类型
			    								cvBrief.put("ms_gift",materialCv.containsKey("md_gift")?materialCv.getAsInteger("md_gift"):0);
		    				    				//ms_unit 配料物品单位
			    								cvBrief.put("ms_unit",materialCv.getAsInteger("md_unit"));
		    				    				//ms_costprice 配料物品成本价
			    								cvBrief.put("ms_costprice",0d);
		    				    				//ms_sellprice 配料物品销售价
			    								double mdSellprice = materialCv.getAsDouble("md_sellprice");
		    				    				cvBrief.put("ms_sellprice",mdSellprice);
		    				    				//ms_discount 配料物品折扣
			    								double mdDiscount = 1d;
			    								if(materialCv.containsKey("md_discount")){
			    									mdDiscount = materialCv.getAsDouble("md_discount");
			    								}
		    				    				cvBrief.put("ms_discount",mdDiscount);
		    				    				//ms_paidprice 配料物品结算价
			    								double totalPrice = DoubleMethod.mul(mdSellprice, mdDiscount);
		    				    				cvBrief.put("ms_paidprice", totalPrice);
		    				    				//ms_sellamount 配料物品数量
			    								cvBrief.put("ms_sellamount",materialCv.getAsDouble("md_amount"));
			    								if(db!=null){
						    						logE("SaleAcount","insert_DT_ProductSellOrderDetail val = "+cvBrief);
			    									// inserRes is reassigned on every material insert,
			    									// so the check after this loop sees the result of
			    									// the last material row.
			    									inserRes = MertailSellOrderDetail.insert(db, cvBrief);//表插入数据returns true if the insert succeed
			    									logE("SaleAcount","insert_DT_ProductSellOrderDetail MertailSellOrderDetail.insert = "+inserRes);
			    								}else{
			    									inserRes = false;
			    									break;
			    								}
			    							}
		    							}
		    						}
		    					}
		    					// A failed detail or material insert stops processing of the
		    					// remaining cart rows.
		    					if(!inserRes)break;
	    					}else{
	    						inserRes = false;
	    						break;
	    					}
	    				}
	    			}
    			} catch (SQLiteException e) {
    				inserRes = false;
    				e.printStackTrace();
    			} catch (SQLException e) {
    				inserRes = false;
    				e.printStackTrace();
    			} catch (NullPointerException e) {
    				inserRes = false;
    				e.printStackTrace();
    			}
    		}
    	}
    	return inserRes;
    }
    /*
     * 其他插入表数据
     */
    //产品销售订单付款方式详情
    private Boolean insert_DT_ProductSellOrderPay(SQLiteDatabase db,ContentValues broadcastData,int flag){
    	Boolean inserRes = false;
		if(mActivity!=null&&mActivity.getApplicationContext()!=null){
    		if(db!=null){
    			try{
	    			Bundle login=UserAuth.getLoginInfo();//登录后信息
	    			ContentValues cv = new ContentValues();
	    			if(login != null&&login.size()>0){
	    				cv = ProductSellOrderPay.getInsertContentValues();
	    			}
	    			//sp_merchantid商户id
	    			if(login != null&&login.containsKey("merchantid")){
	    				cv.put("sp_merchantid", login.getInt("merchantid"));
	    			}
	    			//sp_storeid商铺id
	    			if(login != null&&login.containsKey("storeid")){
	    				cv.put("sp_storeid", login.getInt("storeid"));
	    			}
	    			//sp_deviceid 终端id
	    			if(login != null&&login.containsKey("deviceid")){
	    				cv.put("sp_deviceid", login.getString("deviceid"));
	    			}
	    			//sp_operuser 操作员
	    			if(login != null&&login.containsKey("user")){
	    				cv.put("sp_operuser", login.getString("user"));
	    			}
	    			//sp_orderid 订单id
	    			if(broadcastData != null&&broadcastData.containsKey("orderid")){
    					cv.put("sp_orderid", broadcastData.getAsString("orderid"));
    				}
	    			//sp_paytype 支付类型
	    			if(broadcastData != null&&broadcastData.containsKey("paytype")){
	    				cv.put("sp_paytype", broadcastData.getAsInteger("paytype"));
	    			}
	    			//sp_paysubtype 支付子类型
	    			if(broadcastData != null&&broadcastData.containsKey("paysubtype")){
	    				cv.put("sp_paysubtype", broadcastData.getAsInteger("paysubtype"));
	    			}
	    			//sp_totalprice 支付总价
	    			if(broadcastData != null&&broadcastData.containsKey("payprice")){
	    				cv.put("sp_totalprice", broadcastData.getAsDouble("payprice"));
	    			}
	    			//sp_fraction
	    			if(broadcastData != null&&broadcastData.containsKey("fraction")){
	    				cv.put("sp_fraction", broadcastData.getAsDouble("fraction"));
	    			}
	    			//sp_cashprice 现金
	    			if(broadcastData != null&&broadcastData.containsKey("xjPrice")){
	    				cv.put("sp_cashprice", broadcastData.getAsDouble("xjPrice"));
	    			}
	    			//sp_paidprice 实际支付金额
	    			if(broadcastData != null&&broadcastData.containsKey("getprice")){
	    				cv.put("sp_paidprice", broadcastData.getAsDouble("getprice"));
	    			}
	    			//sp_cardprice 银行卡
	    			if(broadcastData != null&&broadcastData.containsKey("yhkPrice")){
	    				cv.put("sp_cardprice", broadcastData.getAsDouble("yhkPrice"));
	    			}
	    			//sp_integralprice 积分兑换
	    			if(broadcastData != null&&broadcastData.containsKey("dhPrice")){
	    				cv.put("sp_integralprice", broadcastData.getAsDouble("dhPrice"));
	    			}
	    			//sp_usedintegral 使用积分
	    			if(broadcastData != null&&broadcastData.containsKey("dhScore")){
	    				cv.put("sp_usedintegral", broadcastData.getAsInteger("dhScore"));
	    			}
	    			//sp_cashchange 现金找零
	    			if(broadcastData != null&&broadcastData.containsKey("fracPrice")){
	    				cv.put("sp_cashchange", broadcastData.getAsDouble("fracPrice"));
	    			}
	    			//sp_balance 余额抵扣
	    			if(broadcastData != null&&broadcastData.containsKey("balancePrice")){
	    				cv.put("sp_balance", broadcastData.getAsDouble("balancePrice"));
	    			}
	    			//sp_coupon 抵扣卷
	    			if(broadcastData != null&&broadcastData.containsKey("couponPrice")){
	    				cv.put("sp_coupon", broadcastData.getAsDouble("couponPrice"));
	    			}
	    			//sp_couponid 抵扣卷id
	    			if(broadcastData != null&&broadcastData.containsKey("couponid")){
	    				cv.put("sp_couponid", broadcastData.getAsString("couponid"));
	    			}
	    			//sp_state 支付状态
	    			cv.put("sp_state",flag);
	    			//sp_channeltype
	    			cv.put("sp_channeltype",0);
	    			//sp_title 标题
	    			cv.put("sp_title","");
	    			//sp_content 内容
	    			cv.put("sp_content","");
	    			String currentTime = Function.getDateTime();
	    			//sp_paysuctime 支付状态成功时间
	    			if(flag==200){
	    				cv.put("sp_paysuctime",currentTime);
	    			}else{
	    				cv.put("sp_paysuctime","0000-00-00 00:00:00");
	    			}
					//sp_addtime 插入时间
					cv.put("sp_addtime",currentTime);
					//sp_freshtime 更新时间
					cv.put("sp_freshtime",currentTime);
	    			//sp_checked 已对账
					cv.put("sp_checked",0);
					//sp_push 推送
					cv.put("sp_push", ProductSellOrderPay.VALUE_PUSH_NO);
					//sp_payorder match_order_id
					if(broadcastData != null&&broadcastData.containsKey("match_order_id")){
						cv.put("sp_payorder", broadcastData.getAsString("match_order_id"));
	    			}
					//sp_thirdmerchantid match_id
					if(broadcastData != null&&broadcastData.containsKey("match_id")){
						cv.put("sp_thirdmerchantid", broadcastData.getAsString("match_id"));
	    			}
					//sp_apporderid client_order_id
					if(broadcastData != null&&broadcastData.containsKey("client_order_id")){
						cv.put("sp_apporderid", broadcastData.getAsString("client_order_id"));
	    			}
					//sp_filed1
					Bundle total = null;
					if(mSaleClass != null) total = mSaleClass.getTotalAccount();
					if(total != null){
						// The totals are stored under short JSON keys: sep, ofee, nmfee, mfee,
						// wfee, ffee and amt. Only keys present in the total account are included.
						JSONObject objectAccount = new JSONObject();
						if(total.containsKey("sellprice")){
							objectAccount.put("sep", total.getDouble("sellprice"));
						}
						if(total.containsKey("orderprice")){
							objectAccount.put("ofee", total.getDouble("orderprice"));
						}
						if(total.containsKey("noMemDiscPrice")){
							objectAccount.put("nmfee", total.getDouble("noMemDiscPrice"));
						}
						if(total.containsKey("memDiscPrice")){
							objectAccount.put("mfee", total.getDouble("memDiscPrice"));
						}
						if(total.containsKey("wholeprice")){
							objectAccount.put("wfee", total.getDouble("wholeprice"));
						}
						if(total.containsKey("floorOrderPrice")){
							objectAccount.put("ffee", total.getDouble("floorOrderPrice"));
						}
						if(total.containsKey("amount")){
							objectAccount.put("amt", total.getDouble("amount"));
						}
						// When no total key is present, sp_filed1 is left out instead of being
						// stored as "{}".
						if(objectAccount.length()>0){
							cv.put("sp_filed1",objectAccount.toString());
						}
					}
	    			
					if(db!=null){
						inserRes = ProductSellOrderPay.insert(db, cv);
					}
    			} catch (JSONException e) {
					e.printStackTrace();
					inserRes = false;
				} catch (SQLiteException e) {
    				inserRes = false;
    				e.printStackTrace();
    			} catch (SQLException e) {
    				inserRes = false;
    				e.printStackTrace();
    			} catch (NullPointerException e) {
    				inserRes = false;
    				e.printStackTrace();
    			}
    		}
    	}
    	return inserRes;
    }
}
