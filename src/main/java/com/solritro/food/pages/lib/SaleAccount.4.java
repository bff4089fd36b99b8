package com.solritro.food.pages.lib;

import android.app.Activity;
import android.content.ContentValues;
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
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.R;
import com.solritro.food.pages.SaleCenter;
import com.solritro.food.pages.sql.ProductSellOrder;
import com.solritro.food.pages.sql.ProductSellOrderPay;

/**
 * Handles the checkout step of a sale: it reads the checkout popup, checks the amounts for the
 * chosen payment type, saves the order, then takes the payment.
 */
public class SaleAccount {
	
	/**
	 * Holds the views of the checkout popup; it is stored as the tag of the popup's root layout,
	 * and payment is refused when that tag is missing.
	 */
	public final class ViewHolder {
		public TextView vMemberName;
		public TextView vIntegral;
		public EditText vSalespersion;
		public EditText vPayprice;
		public Button vWipinyzero;
		public EditText vGetprice;
		public EditText vReturnprice;		
		public RadioGroup vPaytypeNew;
		public EditText vAuthCode;//授权码
    	
    	public RadioGroup vWechatPay;
    	public RadioGroup vAlipayPay;//支付宝支付
    	public RadioGroup vBankCardPay;//银行卡支付
		
		// 组合支付
		public CheckBox vScoreCheckBox;
		public EditText vScore;
		public EditText vYuan;
		public Button vScoreUse;
		public CheckBox vCashCheckBox;
		public EditText vCashprice;
		public Button vCashUse;
		public CheckBox vBankCheckBox;
		public RadioGroup vManyBanks;
		public EditText vBankprice;
		public Button vBankUse;
		public CheckBox vBalanceCheckBox;
		public EditText vBalancePrice;
		public Button vBalanceUse;
		
		public Button vBack;
		public Button vSubmit;		
	}
	
	private Activity mActivity;
	private Button vAccountBtn;
	private SaleClass mSaleClass;	
	private PopupWindow mAccountWindow = null;
	
	// 是否为全款结算
	private Boolean isWhole = false;
	
	// 记录会员卡号，等待支付成功后操作会员积分
	private String mCardno = "";
	// 扣款后，是否打开钱箱
	private Boolean mIsOpenMoneyBox = false;	
	
	private ContentValues mUpdateMember = new ContentValues();
	private ContentValues mSubmit = new ContentValues();
	private ContentValues mSuccessData;
	
	private String payOrderid = "";  
	private static String mOrderid;
	private String mAppOrderid;	
	private Boolean mOrderSave = false;
	// 组合支付中的银行卡金额
	private double vmanyYhx;
	
	// 校验结算表单，保存订单，再按支付方式发起扣款
	private void onClickGoPayment() {
		if(mActivity != null && mActivity.getApplicationContext() != null) {
			String payFail = (String) mActivity.getResources().getString(R.string.sales_pay_fail);
			int paytype = 0;
			int payChannel = 0;
			try {
				// 支付前，数据初始化
				resetPayInit();
				Bundle loginInfo = UserAuth.getLoginInfo();

				if(mSuccessData == null) mSuccessData = new ContentValues();
				mSubmit.put("orderid", mOrderid);
				mSubmit.put("storename", loginInfo.getString("storename") + "");
				//联系人
				mSubmit.put("contact", loginInfo.getString("contact") + "");
				mSubmit.put("userContact", loginInfo.getString("userContact"));
				mSubmit.put("mobile", loginInfo.getString("storeMobile") + "");
				mSubmit.put("phone", loginInfo.getString("storePhone") + "");
				mSubmit.put("address", loginInfo.getString("storeAddress") + "");
				mSubmit.put("ordertype", isWhole ? ProductSellOrder.VALUE_ORDERTYPE_WHOLE : ProductSellOrder.VALUE_ORDERTYPE_DEFAULT);
				
				// mActivity is dereferenced in the message, so this throw only works when
				// mActivity is not null.
				if(mActivity == null || mAccountWindow == null || mSaleClass == null) 
					throw new Exception(mActivity.getResources().getString(R.string.sales_system_error));
				
				Bundle totalAccount = mSaleClass.getTotalAccount();
				Bundle orderDiscount = mSaleClass.getOrderDiscount();
				
				mSubmit.put("sellamount", totalAccount.getDouble("amount"));	
				mSubmit.put("noMemDiscPrice", totalAccount.getDouble("noMemDiscPrice"));	
				if(orderDiscount != null && orderDiscount.containsKey("authdiscount")){
					mSubmit.put("authdiscount", orderDiscount.getDouble("authdiscount"));	
					mSubmit.put("authcode", orderDiscount.getString("authcode"));	
				}			
				
				// 订单支付方式和金额
				LinearLayout lAccount = (LinearLayout) mAccountWindow.getContentView();
				if(lAccount.getTag() == null) 
					throw new Exception(mActivity.getResources().getString(R.string.sales_system_error));

				ViewHolder holder = (ViewHolder) lAccount.getTag();
				
				//联系人
				String userContact = "";
				if(loginInfo.containsKey("userContact")) {
					userContact = loginInfo.getString("userContact");
				}
				mSubmit.put("userContact", userContact);
	
				// 获取当前表单数据
				double xjPrice = 0, yhkPrice = 0, debtprice = 0, couponPrice = 0, balancePrice = 0;
				int debtpstat = 0, dhScore = 0, paysubtype = 0;
				double dhPrice = 0, fracPrice = 0, fraction = 0, getprice = 0, payprice = 0;
				String salespersion = "", couponid = "";
				String wechatAuthcode = "", alipayAuthcode = "";//微信授权码 和 支付宝授权码
				
				// 会员信息
				Bundle member = mSaleClass.getMemberInfo();
				logE("SaleAcount", "onClickGoPayment member = " + member);
				int score = 0, allScore = 0;
				if(member != null && member.size() > 0) {
					mCardno = member.getString("mm_cardno");
					score = member.getInt("mm_validscore");
					allScore = member.getInt("mm_totalscore");
					mSubmit.put("member", member.getString("mm_member"));
				} 
				
				// 操作员
				salespersion = holder.vSalespersion.getText().toString().trim();
				mSubmit.put("salespersion", salespersion);
								
				// 应收现金
				payprice = holder.vPayprice.getTag() != null ? (Double) holder.vPayprice.getTag() : 0.00;
				String tmpTxt = "" + ((SaleCenter) mActivity).formatDouble(payprice);
				if(!ValidData.validPrice(tmpTxt)) {
					throw new Exception(mActivity.getResources().getString(R.string.sales_payprice_error));
				} 
				mSubmit.put("payprice", payprice);
				mSuccessData.put("payprice", payprice);
				
				// 抹零
				fraction = holder.vWipinyzero.getTag() != null ? (Double) holder.vWipinyzero.getTag() : 0.00;
				mSubmit.put("fraction", fraction);
				
				// 实收金额
				tmpTxt = holder.vGetprice.getText().toString().trim();
				getprice = ValidData.validPrice(tmpTxt) ? Double.valueOf(tmpTxt) : 0;
				mSubmit.put("getprice", getprice);
				mSuccessData.put("getprice", getprice);
				
				// 找零
				fracPrice = holder.vReturnprice.getTag() != null ? (Double) holder.vReturnprice.getTag() : 0.00;
				mSubmit.put("fracPrice", fracPrice);
				mSuccessData.put("fracPrice", fracPrice);
								
				// 支付方式
				paytype = (Integer) holder.vPaytypeNew.getTag();
				mSubmit.put("paytype", paytype);
				mSuccessData.put("paytype", paytype);

				// 应收现金 + 抹零 须等于订单应收总额
				if(DoubleMethod.add(payprice, fraction) != totalAccount.getDouble("payprice")) 
					throw new Exception("应收金额错误");
				
				if (paytype == 0) {
					// 现金支付
					if(!(getprice == payprice + fracPrice)) 
						throw new Exception(mActivity.getResources().getString(R.string.sales_returnprice_error));

					xjPrice = payprice;
					mIsOpenMoneyBox = true; // 打开钱箱
				} else if (paytype == 3) {
					// 刷卡付款
					payChannel = holder.vBankCardPay.getCheckedRadioButtonId();
					if(payChannel == R.id.sales_account_paytype_othercard) {
						// 第三方银行付款
						mSubmit.put("paytype", 5);
						mSuccessData.put("paytype", 5);
					} else if(payChannel == R.id.balance_payment) {
						// 余额支付
						mSubmit.put("paytype", 2);
						mSuccessData.put("paytype", 2);
						balancePrice = payprice;
					}

					yhkPrice = payprice;
					mIsOpenMoneyBox = false;
				} else if (paytype == 4) {
					// 组合支付
					double sumPrice = 0.0;
					String scoreStr = holder.vScore.getText().toString().trim();
					dhScore = ValidData.validInt(scoreStr) ? Integer.valueOf(scoreStr) : 0;
					String priceStr = holder.vYuan.getText().toString().trim();
					dhPrice = ValidData.validPrice(priceStr) ? Double.valueOf(priceStr) : 0.0;
					if(holder.vScoreCheckBox.isChecked()) {
						// 积分支付
						paysubtype += ProductSellOrderPay.VALUE_PAYTYPE_MANY_SCORE;					
						if (mCardno.isEmpty()) 
							throw new Exception(
									mActivity.getResources().getString(R.string.sales_morepaytype_member_nouse_error));
						// Because of operator precedence, the first two conditions group together
						// before the ||, so any score that parses to zero or less is always
						// rejected.
						if(!scoreStr.equals("") && !ValidData.validInt(scoreStr) || dhScore <= 0)
							throw new Exception(mActivity.getResources().getString(R.string.sales_scoreinput_error));						
						if(dhPrice <= 0)
							throw new Exception(mActivity.getResources().getString(R.string.sales_scorefee_error));							
						// The points spent may not exceed the member's valid score read above; the
						// message shows how many are available.
						if(dhScore > score)
							throw new Exception(new StringBuilder().append(mActivity.getResources().getString(R.string.sales_validscore_error)).append("(").append(score).append("可用)").toString());							

						sumPrice = DoubleMethod.add(sumPrice, dhPrice);
					} else {
						dhScore = 0;
						dhPrice = 0;
					}
					priceStr = holder.vCashprice.getText().toString().trim();
					xjPrice = ValidData.validPrice(priceStr) ? Double.valueOf(priceStr) : (ValidData.
							validPriceTwo(priceStr)? Double.valueOf(priceStr) : 0);					
					if(holder.vCashCheckBox.isChecked()) {
						// 现金支付						
						paysubtype += ProductSellOrderPay.VALUE_PAYTYPE_MANY_CASH;
						if(xjPrice <= 0)
							throw new Exception(mActivity.getResources().getString(R.string.sales_payprice_cashprice_error));

						sumPrice = DoubleMethod.add(sumPrice, xjPrice);
					} else {
						xjPrice = 0;
					}
					priceStr = holder.vBankprice.getText().toString().trim();
					yhkPrice = ValidData.validPrice(priceStr) ? Double.valueOf(priceStr) : (ValidData.
							validPriceTwo(priceStr) ? Double.valueOf(priceStr) : 0);
					if(holder.vBankCheckBox.isChecked()) {
						// 刷卡支付						
						if (holder.vManyBanks.getCheckedRadioButtonId() == R.id.sales_account_banks_yeahka) {
							paysubtype += ProductSellOrderPay.VALUE_PAYTYPE_MANY_BANK;
						} else {
							paysubtype += ProductSellOrderPay.VALUE_PAYTYPE_MANY_OTHERCARD;
						}
						if(yhkPrice <= 0)
							throw new Exception(mActivity.getResources().getString(R.string.sales_payprice_bankprice_error));

						sumPrice = DoubleMethod.add(sumPrice, yhkPrice);
					} else {
						yhkPrice = 0;
					}
					// The bank-card part of a mixed payment is kept in a field so it stays
					// readable after this method returns.
					vmanyYhx = yhkPrice;
					priceStr = holder.vBalancePrice.getText().toString().trim();
					balancePrice = ValidData.validPrice(priceStr) ? Double.valueOf(priceStr) : (ValidData.validPriceTwo(priceStr) ? Double.valueOf(priceStr) : 0);
					if(holder.vBalanceCheckBox.isChecked()) {
						// 余额支付						
						paysubtype += ProductSellOrderPay.VALUE_PAYTYPE_MANY_BALANCE;
						if (mCardno.isEmpty()) 
							throw new Exception(
									mActivity.getResources().getString(R.string.sales_morepaytype_member_nouse_balance_error));
						if(balancePrice <= 0)
							throw new Exception(mActivity.getResources().getString(R.string.sales_payprice_balanceprice_error));

						sumPrice = DoubleMethod.add(sumPrice, balancePrice);
					} else{
						balancePrice = 0;
					}
					
					// A mixed payment must have exactly two of the four sub-types selected; one or
					// three selected parts are rejected even when their amounts add up.
					if(getManyTypeNum(holder) != 2) 
						throw new Exception(mActivity.getResources().getString(R.string.sales_morepaytype_group_error));
					
					// The selected parts, summed with DoubleMethod.add, must equal payprice
					// exactly; unselected parts were zeroed above, so stray text in an unticked
					// field never counts.
					if(payprice != sumPrice) 
						throw new Exception(mActivity.getResources().getString(R.string.sales_manypaytype_fee_error));
					
					// 含现金支付时打开钱箱
					if(xjPrice > 0){
						mIsOpenMoneyBox = true;
					} else {
						mIsOpenMoneyBox = false;
					}
					
				} else if(paytype == 6) {
					//微信支付
					payChannel = holder.vWechatPay.getCheckedRadioButtonId();
					if(payChannel == R.id.sales_account_paytype_wechat_card) {
						// 扫码付
						mSubmit.put("paytype", 8);
						mSuccessData.put("paytype", 8);
						//扫描授权码付款
						wechatAuthcode = holder.vAuthCode.getText().toString().trim();
						// A WeChat scan code must be exactly 18 characters; an Alipay code may be
						// 17 or 18.
						if(wechatAuthcode.equals("")){
							throw new Exception("请输入扫码授权码！");
						}else{
							if(wechatAuthcode.length() != 18){
								throw new Exception("请输入正确的扫码授权码！");
							}
						}
						
					}
					
					yhkPrice = payprice;
					mIsOpenMoneyBox = false;
				}  else if(paytype == 7) {
					//支付宝支付
					payChannel = holder.vAlipayPay.getCheckedRadioButtonId();
					if(payChannel == R.id.sales_account_paytype_alipay_card) {
						// 扫码付
						mSubmit.put("paytype", 9);
						mSuccessData.put("paytype", 9);
						
						alipayAuthcode = holder.vAuthCode.getText().toString().trim();
						if(alipayAuthcode.equals("")){
							throw new Exception("请输入扫码授权码！");
						}else{
							if(alipayAuthcode.length() != 18 && alipayAuthcode.length() != 17){
								throw new Exception("请输入正确的扫码授权码！");
							}
						}
					}
					
					yhkPrice = payprice;
					mIsOpenMoneyBox = false;
				}  
				
				mSubmit.put("debtprice", debtprice);
				mSubmit.put("debtpstat", debtpstat);
				mSubmit.put("xjPrice", xjPrice);
				mSubmit.put("yhkPrice", yhkPrice);
				mSubmit.put("dhScore", dhScore);
				mSubmit.put("dhPrice", dhPrice);
				mSubmit.put("balancePrice", balancePrice);
				mSubmit.put("couponPrice", couponPrice);
				mSubmit.put("couponid", couponid);
				mSubmit.put("paysubtype", paysubtype);
				mSubmit.put("cardno", mCardno);
				mSubmit.put("memdiscount", mSaleClass.getMemberDiscount());
				mSubmit.put("wechatAuthcode", wechatAuthcode);
				mSubmit.put("alipayAuthcode", alipayAuthcode);
				
				mSuccessData.put("debtprice", debtprice);
				mSuccessData.put("debtpstat", debtpstat);
				mSuccessData.put("xjPrice", xjPrice);
				mSuccessData.put("yhkPrice", yhkPrice);
				mSuccessData.put("dhScore", dhScore);
				mSuccessData.put("dhPrice", dhPrice);
				mSuccessData.put("balancePrice", balancePrice);
				mSuccessData.put("couponPrice", couponPrice);
				mSuccessData.put("paysubtype", paysubtype);

				// 会员积分
				if(!mCardno.isEmpty()) {
					// Points are the whole-yuan part of payprice: paying 58.9 with 200 valid
					// points and 30 redeemed gives a valid score of 58 + 200 - 30 = 228. The
					// values are only staged here, to be applied once payment succeeds.
					mUpdateMember.put("mm_totalscore", (int) payprice + allScore);
					mUpdateMember.put("mm_validscore", (int) payprice + score - dhScore);					
				}
				
				if(mActivity == null || mActivity.getApplicationContext() == null || mSubmit.size() == 0) {
					return;
				}
				
				// 生成支付单号并保存订单
				payOrderid = Function.getOrderNo();
				mAppOrderid = payOrderid;
				if(mSubmit != null) {
					mSubmit.put("client_order_id", payOrderid);
				}
				if(UserAuth.validLeShuaInfo()) {
					Bundle leshuaInfo = UserAuth.getLeshuaInfo();
					mSubmit.put("match_id", leshuaInfo.getString("paymeshid"));
				}
				// The order is saved before any money is taken; if saving fails, no deduction is
				// attempted and the user sees the failure.
				Boolean updateRs = update_order(mSubmit, 0);
				if(!updateRs) {
					throw new Exception("数据库操作异常，请重试！");
				}
				mOrderSave = true;
			} catch (Exception e) {
				// 支付失败，提示用户
				showSalesResult(payFail + "：" + e.getMessage());
				return;
			}
			
			if(mActivity != null && mActivity.getApplicationContext() != null && mSubmit.size() != 0) {
				Boolean isCardPay = paytype == 3;
				Boolean isOtherCard = isCardPay && payChannel == R.id.sales_account_paytype_othercard;
				Boolean isBalancePay = isCardPay && payChannel == R.id.balance_payment; 
				Boolean isManyPay = paytype == 4;
				Boolean isWechatPay = paytype == 6;//微信
				Boolean isWechatCard =  isWechatPay && payChannel == R.id.sales_account_paytype_wechat_card;
				Boolean isAlipayPay = paytype == 7;//支付宝
				Boolean isAlipayCard =  isAlipayPay && payChannel == R.id.sales_account_paytype_alipay_card;
				
				BasicActivity.ResultClass rc = null;
				if(isCardPay && isBalancePay) {
					// 会员卡余额支付
					rc = membershipCardPay(mSubmit);
					if(rc == null || !rc.result) {
						showSalesResult(payFail + "：" + (rc != null ? rc.mesg : "扣除余额失败"));
						return;
					}
				} else if(isManyPay && mSubmit.containsKey("paysubtype") 
						&& (mSubmit.getAsInteger("paysubtype") & ProductSellOrderPay.VALUE_PAYTYPE_MANY_BALANCE) > 0) {
					// When a mixed payment includes the balance, the balance is deducted here only
					// when the bank part is not VALUE_PAYTYPE_MANY_BANK; otherwise this step is
					// skipped.
					if((mSubmit.getAsInteger("paysubtype") & ProductSellOrderPay.VALUE_PAYTYPE_MANY_BANK)
							<= 0) {
						rc = membershipCardPay(mSubmit);
						if(rc == null || !rc.result) {
							showSalesResult(payFail + "：" + (rc != null ? rc.mesg : "扣除余额失败"));
							return;
						}
					}
				} else if(isWechatPay && isWechatCard){
					//微信
					rc = yeahkaWechatCardPay(mSubmit);
					if(rc == null || !rc.result) {
						showSalesResult(payFail + "：" + (rc != null ? rc.mesg : "微信扫码付失败"));
						return;
					}else{
						//成功，返回新的商户单号
						if(mSubmit != null 
								&& mSubmit.containsKey("out_trade_no")
								&& !mSubmit.getAsString("out_trade_no").equals(mSubmit.getAsString("client_order_id"))){
							//保存新的 商户单号 以便 查询 
							payOrderid = mSubmit.getAsString("out_trade_no");
							mAppOrderid = payOrderid;
							mSubmit.put("client_order_id",payOrderid);
							update_order(mSubmit, 0);
						}
					}
				} else if(isAlipayPay && isAlipayCard){
					//支付宝
					rc = alipayCardPay(mSubmit);
					if(rc == null || !rc.result) {
						showSalesResult(payFail + "：" + (rc != null ? rc.mesg : "支付宝扫码付失败"));
						return;
					}else{
						//成功，返回新的商户单号
						if(mSubmit != null 
								&& mSubmit.containsKey("out_trade_no")
								&& !mSubmit.getAsString("out_trade_no").equals(mSubmit.getAsString("client_order_id"))){
							//保存新的 商户单号 以便 查询 
							payOrderid = mSubmit.getAsString("out_trade_no");
							mAppOrderid = payOrderid;
							mSubmit.put("client_order_id",payOrderid);
							update_order(mSubmit, 0);
						}
					}
				}

				// 金额扣除后，判断是第三方支付
				if(mActivity != null && mActivity.getApplicationContext() != null) {
					// The flags are copied into final locals so the Runnable below can read them.
					final Boolean isManyPay2 = isManyPay;
					final Boolean isWechatPay2=isWechatPay;
					final Boolean isWechatCard2 = isWechatCard;
					final Boolean isAlipayPay2 = isAlipayPay;
					final Boolean isAlipayCard2 = isAlipayCard;
					// The follow-up runs on the UI thread because it shows prompts and changes
					// views.
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mActivity != null && mActivity.getApplicationContext() != null) {
								if (isCardPay || isManyPay2 || isWechatPay2 || isAlipayPay2) {
									// 刷卡付款、组合支付包含银行卡、支付宝/微信
									if (isCardPay) {
										// For a third-party card terminal the app cannot confirm
										// the charge itself, so the order is completed only after
										// the cashier confirms the card payment; choosing cancel
										// leaves the order saved but not completed.
										if(isOtherCard) {
											// 第三方银行卡支付
											((SaleCenter) mActivity).removeLoading();
											((SaleCenter) mActivity).mPrompt = new Prompt(mActivity, vAccountBtn).setSureButton(
													mActivity.getResources().getString(R.string.confirm), new View.OnClickListener() {
														@Override
														public void onClick(View v) {
															// 通知后台，更新订单状态
															updateOrderAndSetResult("", "", "", true);
														}
													}).setCloseButton(mActivity.getResources().getString(R.string.cancel), null)
													.setText("请确认是否已经刷卡付款完成？").show();
										} else if(isBalancePay){
											// 更新订单，设置结果
											updateOrderAndSetResult("", "", "", false);
										} else {
											goLeshuaPay(mSubmit);
										}
									} else if(isManyPay2) {
										// 包含乐刷银行卡金额时进入乐刷收款
										if(mSubmit.getAsDouble("yhkPrice") > 0
												&& (mSubmit.getAsInteger("paysubtype") & 
														ProductSellOrderPay.VALUE_PAYTYPE_MANY_BANK) > 0) {
											goLeshuaPay(mSubmit);
										} else {
											// 更新订单，设置结果
											updateOrderAndSetResult("", "", "", false);
										}
									}else if(isWechatPay2){
										// For a scan payment the charge has already gone through,
										// so the order is completed with the match and order ids
										// gathered above, each falling back to an empty string
										// when the key is missing.
										if(isWechatCard2){
									    	String match_id = mSubmit.containsKey("match_id") ? mSubmit.getAsString("match_id") : "";
									    	String match_order_id = mSubmit.containsKey("match_order_id") ? mSubmit.getAsString("match_order_id") : "";
									    	String client_order_id = mSubmit.containsKey("client_order_id") ? mSubmit.getAsString("client_order_id") : "";
									    	updateOrderAndSetResult(match_id, match_order_id, client_order_id, false);
										}
										else{
											//进入 乐刷收款
											goLeshuaPay(mSubmit);
										}
										
									}else if(isAlipayPay2){
										if (isAlipayCard2) {
									    	String match_id = mSubmit.containsKey("match_id") ? mSubmit.getAsString("match_id") : "";
									    	String match_order_id = mSubmit.containsKey("match_order_id") ? mSubmit.getAsString("match_order_id") : "";
									    	String client_order_id = mSubmit.containsKey("client_order_id") ? mSubmit.getAsString("client_order_id") : "";
									    	updateOrderAndSetResult(match_id, match_order_id, client_order_id, false);
										}
										else{
											//进入 乐刷收款
											goLeshuaPay(mSubmit);
										}
										
									}
									
								} else {
									// 更新订单，设置结果
									updateOrderAndSetResult("", "", "", false);
								}
							}
						}
					});
				}
			}
		}
	}		
}
