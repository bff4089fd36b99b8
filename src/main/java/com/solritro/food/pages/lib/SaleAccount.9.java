package com.solritro.food.pages.lib;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.pages.R;
import com.solritro.food.pages.SaleCenter;
import com.solritro.food.pages.sql.ProductSellOrderPay;
import java.util.List;

/**
 * Drives checkout for the current sale. It writes the order into the local database, records
 * online-payment failures and shows the result prompts on the UI thread.
 */
public class SaleAccount {
	private BasicActivity.ResultClass mRc;
	private Button vAccountBtn;
	private Activity mActivity;
	private ContentValues mSubmit = new ContentValues();
	private PopupWindow mAccountWindow = null;  
	private PrinterSalesTicket mPrinterSalesTicket;
	private ContentValues mSuccessData;
	
	private String mAppOrderid;			// 本地订单号
	private SaleClass mSaleClass;
	public final class ViewHolder {
		public EditText vReturnprice;			// 找零金额
		public EditText vAuthCode;				// 微信支付宝授权码
		public Button vBack;					// 返回
		public Button vSubmit;					// 提交
		public EditText vPayprice;				// 应收
		public EditText vGetprice;				// 实收
		public RadioGroup vPaytypeNew;				// 支付方式
		public EditText vSalespersion;			// 本次销售员
		public TextView vMemberName;			// 会员名字
        public TextView vIntegral;				// 会员积分
        public Button vWipinyzero;				// 金额清零
        public EditText vYuan;					// 元
		
		// 混合支付
		public CheckBox vCashCheckBox;		// 现金
		public EditText vCashprice;			// 金额
		public Button vCashUse;				// 全额
		public CheckBox vScoreCheckBox;		// 积分
		public EditText vScore;				// 积分数
		public Button vScoreUse;			// 全额
		public CheckBox vBankCheckBox;		// 银行卡
		public EditText vBankprice;			// 金额
		public Button vBankUse;				// 全额
		public CheckBox vBalanceCheckBox;	// 余额
		public EditText vBalancePrice;		// 金额
		public Button vBalanceUse;			// 全额
		public RadioGroup vWechatPay;		// 微信
		public RadioGroup vAlipayPay;		// 支付宝
		public RadioGroup vManyBanks;		// 银联卡
		public RadioGroup vBankCardPay;		// 银行卡支付
	}

	/**
	 * Shows a failure or information prompt. The work is posted to the UI thread because callers
	 * may run on a background thread.
	 */
	public void showSalesResult(final String mesg) {
		if( mActivity == null || mActivity.getApplicationContext() == null ) {
			return;
		}
		mActivity.runOnUiThread(new Runnable() {  
			@Override
			public void run() {
				// This is checked again inside the runnable because the activity may be gone by
				// the time the posted work runs.
				if( mActivity == null || mActivity.getApplicationContext() == null ) {
					return;
				}
				
				((SaleCenter) mActivity).removeLoading();
				((SaleCenter)mActivity).mPrompt = new Prompt(mActivity, vAccountBtn)
					.setSureButton(mActivity.getResources().getString(R.string.confirm), 
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The popup may already be closed when the user confirms. In that case
							// there is nothing to reset.
							if( mActivity == null || mActivity.getApplicationContext() == null  || mAccountWindow == null) {
								return;
							}
							
							LinearLayout lAccount = (LinearLayout)mAccountWindow.getContentView();
							if( lAccount != null && lAccount.getTag() != null ) {
								ViewHolder holder = (ViewHolder)lAccount.getTag();
								// For card-scan payments the authorization code is cleared, so the
								// next scan starts from an empty field instead of reusing the
								// rejected code.
								if( holder.vWechatPay.getCheckedRadioButtonId() == R.id.sales_account_paytype_wechat_card) {		// 微信刷卡
									holder.vAuthCode.setText("");
								}else if (holder.vAlipayPay.getCheckedRadioButtonId() == R.id.sales_account_paytype_alipay_card) {	// 支付宝刷卡
									holder.vAuthCode.setText("");
								}
							}
						}
					})
					.setText(mesg)
					.show();
			}
		});
	}
	
	/**
	 * 销售成功提示
	 * @param mesg 提示信息
	 */
	 public void showSuccessResult(final String mesg) {
		 if( mActivity == null || mActivity.getApplicationContext() == null ) {
			 return;
		 }
		 
		 mActivity.runOnUiThread(new Runnable() {  
			 @Override
			 public void run() {
				 if( mActivity == null || mActivity.getApplicationContext() == null ) {
					 return;
				 }
				 
				 ((SaleCenter) mActivity).removeLoading();
				 SaleSuccessPrompt prompt = new SaleSuccessPrompt(mActivity, vAccountBtn)
				 	.setSureButton(mActivity.getResources().getString(R.string.confirm), null);

				// 打开钱箱按钮
				mPrinterSalesTicket = PrinterSalesTicket.getInstance(mActivity.getApplicationContext(), "");
				// The cash drawer button is offered only when a printer is open. The click handler
				// checks again because the printer state can change while the prompt is visible.
				if( mPrinterSalesTicket != null && mPrinterSalesTicket.isOpenPrinter() ) {
					prompt.setOpenMoneyBoxButton(mActivity.getResources()
							.getString( R.string.saleSuccessPrompt_open_moneybox )
								, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Guards against the printer being closed between showing
										// the prompt and the click.
										if( mPrinterSalesTicket != null && mPrinterSalesTicket.isOpenPrinter() ) {
											mPrinterSalesTicket.operMoneyBox();
										}
									}
									
									});
					prompt.showOpenMoneyBoxButton(true);
				}else {
					prompt.showOpenMoneyBoxButton(false);
				}

				 // Every section is hidden first. Only the fields that match the recorded paytype
				 // are then switched back on, so nothing from an earlier sale stays visible.
				 prompt.showGettop("销售成功");
				 prompt.showAlipayScanner(false); prompt.showAlipayCard(false);
				 prompt.showBalance(false); prompt.showCoupon(false);
				 prompt.showCash(false); prompt.showGetPrice(false);
				 prompt.showOther(false); prompt.showOnlineBank(false);
				 prompt.showReturnPrice(false); prompt.showScore(false);
				 prompt.showWechatScanner(false); prompt.showWechatCard(false);
				 prompt.showYeahka(false); prompt.showGetBayPrice(false);
				 prompt.showGetPriceCharge(false); prompt.showOwePrice(false);
				 prompt.showAlipayFrom(false); prompt.showWechatFrom(false);
				 if(mSuccessData != null && mSuccessData.size() > 0) {
					 // This assumes debtpstat is present whenever mSuccessData is non-empty.
					 // getAsInteger returns null for a missing key, and unboxing that null throws.
					 if(mSuccessData.getAsInteger("debtpstat") == 1) {
						 prompt.showOwePrice(true);
						 prompt.setOwePrice(mSuccessData.getAsDouble("debtprice"));
					 }
					 if(mSuccessData.containsKey("paytype")) {
						 prompt.setPayPrice(mSuccessData.getAsDouble("payprice"));
						 prompt.showGetBayPrice(true);
					 }
					
					 if(mSuccessData.containsKey("paytype")) {
						 // The single-method types below read their amount from yhkPrice. Which
						 // section that amount fills depends only on paytype.
						 int paytype = mSuccessData.getAsInteger("paytype");
						 if(paytype == 0) {			// 现金
							 if(mSuccessData.containsKey("getprice")) {
								 prompt.setGetPrice(mSuccessData.getAsDouble("getprice"));
								 prompt.showGetPrice(true);
							 }
							 if(mSuccessData.containsKey("fracPrice")) {
								 prompt.setReturnPrice(mSuccessData.getAsDouble("fracPrice"));
								 prompt.showReturnPrice(true);
							 }
						 }else if(paytype == 3) {	// 银联
							 if(mSuccessData.containsKey("yhkPrice")) {
								 prompt.setYeahkaPrice(mSuccessData.getAsDouble("yhkPrice"));
								 prompt.showYeahka(true);
							 }
						 }else if(paytype == 5) {	// 其他
							 if(mSuccessData.containsKey("yhkPrice")) {
								 prompt.setOtherPrice(mSuccessData.getAsDouble("yhkPrice"));
								 prompt.showOther(true);
							 }
						 }else if(paytype == 11) {	// 网银
							 if(mSuccessData.containsKey("yhkPrice")) {
								 prompt.setOnlineBankPrice(mSuccessData.getAsDouble("yhkPrice"));
								 prompt.showOnlineBank(true);
							 }
						 }else if(paytype == 2) {	// 余额
							 if(mSuccessData.containsKey("yhkPrice")) {
								 prompt.setBalancePrice(mSuccessData.getAsDouble("yhkPrice"));
								 prompt.showBalance(true);
							 }
						 }else if(paytype == 4) {	// 积分
							 if(mSuccessData.containsKey("dhScore") 
									 && mSuccessData.getAsInteger("dhScore") > 0) {
								 // Stays 0 when dhPrice is absent, so the score line still shows
								 // the point count.
								 double d = 0; 
								 if(mSuccessData.containsKey("dhPrice")) {
									 d = mSuccessData.getAsDouble("dhPrice");
								 }
								 prompt.setScorePrice(mSuccessData.getAsInteger("dhScore"), d);
								 prompt.showScore(true);
							 }
							 if(mSuccessData.containsKey("xjPrice") 
									 && mSuccessData.getAsDouble("xjPrice") > 0) {
								 prompt.setCashPrice(mSuccessData.getAsDouble("xjPrice"));
								 prompt.showCash(true);
							 }
							 // Bitwise AND with each flag. For example, a paysubtype with both the
							 // bank and balance bits set shows both the Yeahka and balance
							 // sections.
							 if(mSuccessData.containsKey("paysubtype") 
									 && (mSuccessData.getAsInteger("paysubtype")&ProductSellOrderPay.VALUE_PAYTYPE_MANY_BANK) > 0) {
								 if(mSuccessData.containsKey("yhkPrice")) {
									 prompt.setYeahkaPrice(mSuccessData.getAsDouble("yhkPrice"));
									 prompt.showYeahka(true);
								 }
							 }
							 if(mSuccessData.containsKey("paysubtype") 
									 && (mSuccessData.getAsInteger("paysubtype")&ProductSellOrderPay.VALUE_PAYTYPE_MANY_OTHERCARD) > 0) {
								 if(mSuccessData.containsKey("yhkPrice")) {
									 prompt.setOtherPrice(mSuccessData.getAsDouble("yhkPrice"));
									 prompt.showOther(true);
								 }
							 }
							 if(mSuccessData.containsKey("paysubtype") 
									 && (mSuccessData.getAsInteger("paysubtype")&ProductSellOrderPay.VALUE_PAYTYPE_MANY_BALANCE) > 0) {
								 if(mSuccessData.containsKey("balancePrice")) {
									 prompt.setBalancePrice(mSuccessData.getAsDouble("balancePrice"));
									 prompt.showBalance(true);
								 }
							 }
						 }else if(paytype == 6) {	// 微信扫码
							 if(mSuccessData.containsKey("yhkPrice")) {
								 prompt.setWechatScannerPrice(mSuccessData.getAsDouble("yhkPrice"));
								 prompt.showWechatScanner(true);
							 }
						 }else if(paytype == 8) {	// 微信刷卡
							 if(mSuccessData.containsKey("yhkPrice")) {
								 prompt.setWechatCardPrice(mSuccessData.getAsDouble("yhkPrice"));
								 prompt.showWechatCard(true);
							 }
						 }else if(paytype == 12) {	//  微信扫用户
							 if(mSuccessData.containsKey("yhkPrice")) {
								 prompt.setWechatFromPrice(mSuccessData.getAsDouble("yhkPrice"));
								 prompt.showWechatFrom(true);
							 }
						 }else if(paytype == 7) {	// 支付宝扫码
							 if(mSuccessData.containsKey("yhkPrice")) {
								 prompt.setAlipayScannerPrice(mSuccessData.getAsDouble("yhkPrice"));
								 prompt.showAlipayScanner(true);
							 }
						 }else if(paytype == 9) {	// 支付宝刷卡
							 if(mSuccessData.containsKey("yhkPrice")) {
								 prompt.setAlipayCardPrice(mSuccessData.getAsDouble("yhkPrice"));
								 prompt.showAlipayCard(true);
							 }
						 }else if(paytype == 13) {	//  支付宝扫用户
							 if(mSuccessData.containsKey("yhkPrice")) {
								 prompt.setAlipayFromPrice(mSuccessData.getAsDouble("yhkPrice"));
								 prompt.showAlipayFrom(true);
							 }
						 }
					 }
				 }
				 prompt.show(); 
				 // Cleared after show so a later call without new data does not repeat this sale's
				 // amounts.
				 if(mSuccessData != null) {
					 mSuccessData.clear();
				 }
			 }
		 });
	}
	 
	 /**
	  * 线上支付错误：记录支付信息，取消异常订单并提示
	  */
	 public void showOnLinePayError(String match_id, String match_order_id, String client_order_id) {
		 if(mActivity == null || mActivity.getApplicationContext() == null) {
			 return;
		 }
		 
		 if(mSubmit != null) {
			 mSubmit.put("status", 200);
			 mSubmit.put("match_id", match_id);
			 mSubmit.put("match_order_id", match_order_id);
			 mSubmit.put("client_order_id", client_order_id);
		 }
		 cancelExceptionOrder();
 		// 显示支付失败提示
 		showSalesResult(mActivity.getResources().getString(R.string.sales_pay_fail));
	}
	 
	/**
	 * 初始化订单数据 
	 * @return
	 */
	private BasicActivity.ResultClass initOrder() {
		if( mActivity == null || mActivity.getApplicationContext() == null ) {
			// Returns mRc untouched here and when there is no login, so the caller sees whatever
			// result it held before.
			return mRc;
		}
		
		String successMesg = "提交销售单成功";
		String failMesg = mActivity.getResources().getString(R.string.sales_submitorder_fail);
		
		
		Bundle loginInfo = UserAuth.getLoginInfo();
		if( loginInfo == null || loginInfo.size() == 0 ) {
			return mRc;
		}
		
		// 判断是否已经获取到订单号
		if( mAppOrderid == null || mAppOrderid.equals("") ) {
			this.mRc.result = false;
			this.mRc.mesg = "请先获取订单号";
			return mRc;
		}
		
		// 判断商品信息
		List<ContentValues> shoppings = mSaleClass.getShopping();	// 商品信息
		if(shoppings == null || shoppings.size() == 0) {
			this.mRc.result = false;
			this.mRc.mesg = "请先选择商品";
			return this.mRc;
		}

		// 判断结算信息
		Bundle totalAccount = mSaleClass.getTotalAccount();
		if( totalAccount == null || totalAccount.size() == 0 ) {
			this.mRc.result = false;
			this.mRc.mesg = "结算信息异常，请重新选择商品。";
			return this.mRc;
		}
				
		// 插入本地订单数据
		Boolean insertRs = insertOrder();
		if(insertRs) {
			this.mRc.result = true;
			this.mRc.mesg = successMesg;
		}else {
			this.mRc.result = false;
			this.mRc.mesg = failMesg;
		}
		
		// what is reset only when the insert was attempted.
		this.mRc.what = 0;
		return this.mRc;
	}
	
	
	/**
	 * 插入所有订单数据 
	 * @return
	 */
	private Boolean insertOrder() {
		if( mActivity == null || mActivity.getApplicationContext() == null ) {
			return false;
		}
		// 相关数据插入到本地数据库
		Boolean insertRs = false;
		
		DatabaseHelper dh = ((SaleCenter)mActivity).getDh();
		SQLiteDatabase db = dh.getDb();			
		// No commit happens until setTransactionSuccessful is called, so an early failure leaves
		// no partial order.
		db.beginTransaction(); // 手动设置开始事务
		
		// 插入DT_ProductSellOrder
		insertRs = insert_DT_ProductSellOrder(db);
		logE("SaleAcount", "insertOrder insert_DT_ProductSellOrder = " + insertRs);

		// 插入DT_ProductSellOrderDetail
		if(insertRs) {
			// Details are inserted only after the header succeeds. This keeps detail rows from
			// existing without their order.
			insertRs = insert_DT_ProductSellOrderDetail(db);
			logE("SaleAcount", "insertOrder insert_DT_ProductSellOrderDetail = " + insertRs);
		}

		if(db != null) {
			if(insertRs) {
				// Without this call endTransaction rolls back every insert made since
				// beginTransaction.
				db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
			}
			db.endTransaction();		// 处理完成 
		}
		
		// The helper is released only while the activity still exists, since dbDestory is reached
		// through it.
		if( mActivity != null && mActivity.getApplicationContext() != null ) {
			((SaleCenter)mActivity).dbDestory(dh);
		}
		return insertRs;
	}
}
