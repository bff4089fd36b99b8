/*
 * Drives the sale screen's top bar: product-code lookup, member lookup, the order id and total
 * labels, and the checkout button, all bound to views of the host activity, which is always cast
 * to SaleCenter. Lookups run on background threads through ThreadTask, which fills the shared
 * result object mRc and then hands it to the UI thread, where product results are vetted by
 * isCanSale and member results fill the member labels. Checkout opens a SaleAccount that reports
 * back through the listener callbacks at the end of the class, after which the ticket printer is
 * connected, the paid amount may be spoken and an order broadcast is sent. setSaleClass must be
 * called first, because most paths quietly skip their work while mSaleClass is null.
 */
package com.solritro.food.pages;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solritro.food.inc.Commission;
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.LSLog;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.AutoSearchProduct;
import com.solritro.food.pages.lib.BasicActivity;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.NewsService;
import com.solritro.food.pages.lib.PrinterSalesTicket;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.lib.SaleAccount;
import com.solritro.food.pages.lib.SaleClass;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements both listener interfaces so that the product autocomplete and the checkout dialog
 * call straight back into this bar instead of through the activity.
 */
public class SaleCenterActionBar implements AutoSearchProduct.OnAutoSearchProductListener,
		SaleAccount.OnAccountResultListener {
	private final String TAG = "SaleCenterActionBar";
	/**
	 * These keys pick the branch in both switch statements of ThreadTask: once in the worker
	 * thread and again in the UI-thread step, so each key needs a case in both places.
	 */
	private final int ASYNCTASK_KEY_QUERY_CODE = 2;
	private final int ASYNCTASK_KEY_ACCOUNT = 3;
	private final int ASYNCTASK_KEY_QUERY_MEMBER = 4;
	/**
	 * With this set to true, every logE call in the class reaches Log.e.
	 */
	private final Boolean isLog = true;

	public final static int WHAT_SEARCH_PRODUCT = 1;
	public final static int WHAT_SEARCH_MEMBER = 2;

	private TextView vOrderid, vAccount, vMemberName, vMemberLevel,
			vMemberDiscount, vMemberBalance;
	private Button vProductSearchBtn, vAccountBtn, vMemberSearchBtn;
	private EditText vProductSearch, vMemberSearch;

	/**
	 * Delay before the "cannot sell" prompt is posted. The UI step of a product lookup resets it
	 * to 0, so a value set through setDelayMillis applies to the next lookup only.
	 */
	private int mDelayMillis = 0;

	private Activity mActivity;
	private SaleClass mSaleClass;
	private AutoSearchProduct mASP;
	private SaleCenterActionBarListener mSaleCenterActionBarListener;
	/**
	 * Result object handed in by the caller. Each ThreadTask writes into this same instance
	 * (result, mesg, args, doubleVal) instead of creating a new one.
	 */
	private BasicActivity.ResultClass mRc;
	private SaleAccount mSaleAccount;
	private PrinterSalesTicket mPrinterSalesTicket;

	private TextToSpeech mTextToSpeech;

	/**
	 * Watcher on the member field, created by searchMemberChange. setMemberNoWatcher detaches it
	 * around edits made by code, so loading or clearing a member does not open the remove-member
	 * prompt.
	 */
	private TextWatcher mMemberWather;

	/**
	 * Does nothing when the activity or its application context is null, and leaves every view
	 * field null in that case. initView must run before AutoSearchProduct is built, because the
	 * autocomplete is given vProductSearch.
	 */
	public SaleCenterActionBar(Activity activiy, BasicActivity.ResultClass rc) {
		if (activiy != null && activiy.getApplicationContext() != null) {
			mActivity = activiy;
			mRc = rc;
			initView();
			initValues();
			mASP = new AutoSearchProduct(mActivity, vProductSearch);
			mASP.setListener(this);

			// The printer instance is fetched here and fetched again in contentPrinter before each
			// connection attempt.
			mPrinterSalesTicket = PrinterSalesTicket.getInstance(mActivity
					.getApplicationContext(), "");
			// Attaches the member watcher once. Later changes that code makes to the member text
			// go through setMemberNoWatcher.
			searchMemberChange();
		}
	}

	/**
	 * Each button gets its own Clicks instance, but Clicks dispatches on the view id, so all three
	 * buttons share one handler body.
	 */
	private void initView() {
		vProductSearch = (EditText) mActivity
				.findViewById(R.id.saleCenter_search_product);
		vProductSearchBtn = (Button) mActivity
				.findViewById(R.id.saleCenter_search_product_btn);
		vMemberSearch = (EditText) mActivity
				.findViewById(R.id.saleCenter_search_member);
		vMemberSearchBtn = (Button) mActivity
				.findViewById(R.id.saleCenter_search_member_btn);
		vAccount = (TextView) mActivity
				.findViewById(R.id.saleCenter_accout_price);
		vOrderid = (TextView) mActivity.findViewById(R.id.saleCenter_orderid);
		vAccountBtn = (Button) mActivity.findViewById(R.id.saleCenter_acount);
		vMemberName = (TextView) mActivity
				.findViewById(R.id.saleCenter_member_name);
		vMemberLevel = (TextView) mActivity
				.findViewById(R.id.saleCenter_member_level);
		vMemberDiscount = (TextView) mActivity
				.findViewById(R.id.saleCenter_member_discount);
		vMemberBalance = (TextView) mActivity
				.findViewById(R.id.saleCenter_member_balance);

		vProductSearchBtn.setOnClickListener(new Clicks());
		vMemberSearchBtn.setOnClickListener(new Clicks());
		vAccountBtn.setOnClickListener(new Clicks());
	}

	/**
	 * Placeholder text shown until an order id, a total or a member is set.
	 */
	private void initValues() {
		vOrderid.setText("--");
		vMemberName.setText("--");
		vMemberLevel.setText("--");
		vMemberDiscount.setText("--");

		vAccount.setText("¥ --");
		vMemberBalance.setText("--");
	}

	/**
	 * Clears the member field without firing the watcher and drops the tag that holds the last
	 * confirmed member string. It does not touch the member data in mSaleClass; the prompt handler
	 * calls clearMemberDiscount itself before this.
	 */
	private void removeMemberInfo() {
		if (mActivity != null && mActivity.getApplicationContext() != null) {
			setMemberNoWatcher("", false);
			vMemberSearch.setTag(null);
			vMemberName.setText("--");
			vMemberLevel.setText("--");
			vMemberDiscount.setText("--");
			vMemberBalance.setText("--");
		}
	}

	/**
	 * Runs only when the sale holds a non-empty member bundle. It starts the balance query first,
	 * then stores the current member text in the field's tag so that a cancelled remove prompt can
	 * restore it.
	 */
	private void setMemberInfo() {
		if (mActivity != null && mActivity.getApplicationContext() != null
				&& mSaleClass != null && mSaleClass.getMemberInfo() != null) {
			Bundle member = mSaleClass.getMemberInfo();
			if (member.size() != 0) {
				new QueryBalance().start();
				String memberStr = vMemberSearch.getText().toString().trim();
				vMemberSearch.setTag(memberStr);

				String name = member.getString("mm_member");
				String level = member.getString("mm_levelname");
				double dicount = member.getDouble("mm_discount");

				vMemberName.setText("" + name);
				vMemberLevel.setText("" + level);
				// The discount is stored as a fraction and is multiplied by ten for the 折 label,
				// e.g. 0.85 becomes "8.5" before getFormatDiscountInt formats it.
				String discountStr = Function.getFormatDiscountInt(""
						+ DoubleMethod.mul(dicount, 10.0));
				vMemberDiscount.setText("" + discountStr + "折");
			}
		}
	}

	/**
	 * A bare Thread subclass, so super.run() does nothing; the work is queryBalance, which posts
	 * its own UI update when it is done.
	 */
	private class QueryBalance extends Thread {
		@Override
		public void run() {
			super.run();
			if (mActivity != null && mActivity.getApplicationContext() != null) {
				queryBalance();
			}
		}
	}

	/**
	 * Runs on a worker thread. It builds a signed POST from the member bundle plus the app version
	 * and device id, then reads mc_balance from the first object of the JSON array in the reply's
	 * mesg. The balance defaults to "0", so a successful reply without that field shows 0.00. The
	 * caller must make sure member info exists, because the bundle is read here without a null
	 * check.
	 */
	private void queryBalance() {
		if (mActivity != null && mActivity.getApplicationContext() != null) {
			String mesg = "";
			Boolean res = false;
			String balance = "0";

			Map<String, Object> map = new HashMap<String, Object>();
			int versioncode = Function.getVersionCode(mActivity);
			String versionname = Function.getVersionName(mActivity);
			Bundle userBundle = UserAuth.getLoginInfo();
			String mDeviceid = "";
			if (userBundle.containsKey("deviceid")) {
				mDeviceid = userBundle.getString("deviceid");
			}
			// Version pair joined with an underscore, e.g. code 12 and name "1.3" give "12_1.3".
			map.put("appversion", "" + versioncode + "_" + versionname);
			map.put("appos", "android_pad_food");
			map.put("oper", mSaleClass.getMemberInfo().getString("mm_operuser"));
			map.put("deviceid", mDeviceid);
			map.put("merchantid",
					mSaleClass.getMemberInfo().getInt("mm_merchantid"));
			map.put("storeid", mSaleClass.getMemberInfo().getInt("mm_storeid"));
			map.put("mobile", mSaleClass.getMemberInfo().getString("mm_mobile")
					.trim());
			map.put("cardno", mSaleClass.getMemberInfo().getString("mm_cardno")
					.trim());

			logE("cff", "queryMemberaccount map = " + map);

			String act = "queryMemberaccount";
			// The signature covers the action name and the same map that Function.getP turns into
			// the p parameter, so any change to the map changes both.
			String sign = Function.getSign(act, map);

			String temp = getPostParam(act, Function.getP(map), sign);
			String[] result = HttpConnect.urlConnectPost(
					Ini._API_SERVER_CHAIN, temp);
			if (result != null) {
				logE("SaleCenterActionBar", "queryMemberaccount result = "
						+ Arrays.toString(result));
				// result[0] is a numeric status and result[1] is the body. A "0" status or a reply
				// with fewer than two entries counts as failure.
				if (result.length < 2 || Integer.valueOf(result[0]) == 0) {
					res = false;
					mesg = "查询会员余额失败";
				} else {
					Bundle http = JsonParser.parseHttpRes(result[1]);
					int state = http.getInt("state");
					if (state != 1) {
						res = false;
						mesg = http.getString("mesg");
						// An empty server message is replaced by a fixed text, so the retry prompt
						// never shows only its suffix for a server-side failure.
						if (mesg.equals("")) {
							mesg = "查询会员余额失败,数据格式错误.";
						}
					} else {
						res = true;
						try {
							// The literal "[{}]" counts as no data and keeps the balance at "0",
							// without trying to parse it.
							if (!http.getString("mesg").equals("[{}]")) {
								JSONArray array = new JSONArray(http
										.getString("mesg"));
								if (array != null && array.length() > 0) {
									if (array.getJSONObject(0).has(
											"mc_balance")) {
										balance = array.getJSONObject(0)
												.getString("mc_balance");
									}
								}
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
				}
			}

			// When there is no response at all, res stays false and mesg stays empty, so the retry
			// prompt shows only the fixed suffix.
			if (mActivity != null && mActivity.getApplicationContext() != null) {
				final Boolean ress = res;
				final String mesgs = mesg;
				final String balances = balance;
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mActivity != null
								&& mActivity.getApplicationContext() != null) {
							((SaleCenter) mActivity).removeLoading();
							if (ress) {
								// The balance is also stored as the double "balance" in the member
								// bundle, but only while that bundle is non-empty.
								Bundle memInfo = mSaleClass.getMemberInfo();
								if (memInfo != null && memInfo.size() > 0) {
									memInfo.putDouble("balance",
											Double.valueOf(balances));
								}

								// Shown with two decimals, e.g. "12.5" is shown as 12.50.
								vMemberBalance.setText(new DecimalFormat(
										"0.00").format(Double
										.valueOf(balances)));
							} else {
								((SaleCenter) mActivity).mPrompt = new Prompt(
										mActivity, vMemberBalance)
										.setSureButton(
												mActivity
														.getResources()
														.getString(R.string.yes),
												new View.OnClickListener() {
													@Override
													public void onClick(
															View v) {
														if (mActivity != null
																&& mActivity
																		.getApplicationContext() != null) {
															((SaleCenter) mActivity).mLoading = new Loading(
																	mActivity,
																	vAccountBtn);
															((SaleCenter) mActivity).mLoading
																	.setText("查询会员余额");
															((SaleCenter) mActivity).mLoading
																	.show();
															// A retry shows a Loading view anchored to the
															// account button and starts another QueryBalance,
															// whose UI step removes that view again.
															new QueryBalance()
																	.start();
														}
													}
												})
										.setCloseButton(
												mActivity
														.getResources()
														.getString(R.string.close),
												null)
										.setText(
												mesgs + ",点击查询再次为您获取。")
										.show();
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Joins the fields into a form body. The random r value makes two identical requests produce
	 * different bodies.
	 */
	private String getPostParam(String act, String p, String sign) {
		return "act=" + act + "&p=" + p + "&sign=" + sign + "&r="
				+ Math.random();
	}

	/**
	 * Most paths check for null and skip their work until this is set.
	 */
	public void setSaleClass(SaleClass saleClass) {
		mSaleClass = saleClass;
	}

	public void setSaleCenterActionBarListener(
			SaleCenterActionBarListener listener) {
		mSaleCenterActionBarListener = listener;
	}

	public void setOrderid(String orderid) {
		vOrderid.setText("" + orderid);
	}

	public String getOrderid() {
		return vOrderid.getText().toString().trim();
	}

	/**
	 * Puts a code into the product field with everything selected, so the next scan or keystroke
	 * replaces it. When the autocomplete is present, its no-watcher setter is used so that no
	 * suggestion search starts.
	 */
	public void inputProdcode(String prodcode) {
		if (mASP != null) {
			mASP.setTextNoWather(prodcode, true);
		} else {
			vProductSearch.setText(prodcode);
			Selection.selectAll(vProductSearch.getText());
		}
	}

	/**
	 * Programmatic lookup. A given code is first written into the field; otherwise any pending
	 * autocomplete is cancelled and the field's text is used. Unlike the search button, this
	 * queries even when the code is empty, and it leaves mDelayMillis as it is.
	 */
	public void setClickSearchProduct(String prodcode) {
		if (prodcode != null && !prodcode.equals("")) {
			inputProdcode(prodcode);
		} else if (mASP != null) {
			mASP.cancel();
			prodcode = mASP.getText();
		} else {
			prodcode = vProductSearch.getText().toString().trim();
		}

		getProductByProdcode(prodcode, null);
	}

	public void setDelayMillis(int time) {
		mDelayMillis = time;
	}

	public void setSpeech(TextToSpeech tts) {
		mTextToSpeech = tts;
	}

	/**
	 * When isCancelSale is true, it resets the total and the product field, and clears the member
	 * display only if the sale no longer holds member info. Otherwise it shows the total with two
	 * decimals, e.g. 12.5 is shown as ¥ 12.50.
	 */
	public void onAccountChange(double account, Boolean isCancelSale) {
		if (mActivity != null && mActivity.getApplicationContext() != null) {
			if (isCancelSale) {
				vAccount.setText("¥ --");
				if (mASP != null) {
					mASP.setTextNoWather("", false);
				}
				if (mSaleClass == null || mSaleClass.getMemberInfo() == null
						|| mSaleClass.getMemberInfo().size() == 0) {
					removeMemberInfo();
				}
			} else {
				vAccount.setText("¥ "
						+ formatDouble(account));
			}
		}
	}

	/**
	 * Unlike onAccountChange, this always clears the member display, whatever the sale still
	 * holds.
	 */
	public void onCancelSale() {
		if (mASP != null) {
			mASP.setTextNoWather("", false);
		}
		removeMemberInfo();
	}

	/**
	 * Handles the extras that the external payment app returns. A null bundle is reported straight
	 * to mSaleAccount as a failed payment. Otherwise each known key is read with an empty default,
	 * logged, and checked against a signature before the order is settled.
	 */
	public void onYeahkaPayReturn(Bundle bundle) {
		logE("SaleCenterActionBar", "onYeahkaPayReturn bundle = " + bundle);
		if (bundle == null) {
			mSaleAccount.showSalesResult(mActivity.getResources().getString(
					R.string.sales_pay_fail));
		} else {
			String user_name = "";
			if (bundle.containsKey("user_name")) {
				user_name = bundle.getString("user_name");
			}

			String match_id = "";
			if (bundle.containsKey("match_id")) {
				match_id = bundle.getString("match_id");// 外部商家标识
			}
			String match_name = "";
			if (bundle.containsKey("match_name")) {
				match_name = bundle.getString("match_name");// 外部商家名称
			}
			String match_order_id = "";
			if (bundle.containsKey("match_order_id")) {
				match_order_id = bundle.getString("match_order_id");// 外部商家订单号
			}
			String batch_id = "";
			if (bundle.containsKey("batch_id")) {
				batch_id = bundle.getString("batch_id");// 批次号
			}
			String transaction_time = "";
			if (bundle.containsKey("transaction_time")) {
				transaction_time = bundle.getString("transaction_time");// 交易时间
			}
			String reference_id = "";
			if (bundle.containsKey("reference_id")) {
				reference_id = bundle.getString("reference_id");// 系统参考号
			}
			String bank_name = "";
			if (bundle.containsKey("bank_name")) {
				bank_name = bundle.getString("bank_name");// 所属系统
			}
			String terminal_id = "";
			if (bundle.containsKey("terminal_id")) {
				terminal_id = bundle.getString("terminal_id");// 终端号
			}
			String bank_no = "";
			if (bundle.containsKey("bank_no")) {
				bank_no = bundle.getString("bank_no");// 铁牛渠道号
			}
			String pay_amount = "";
			if (bundle.containsKey("pay_amount")) {
				pay_amount = bundle.getString("pay_amount");// 交易金额
			}
			String screen_show_type = "";
			if (bundle.containsKey("screen_show_type")) {
				screen_show_type = bundle.getString("screen_show_type");// 是否显示账单界面
			}
			String client_order_id = "";
			if (bundle.containsKey("client_order_id")) {
				client_order_id = bundle.getString("client_order_id");// 订单编号
			}
			String client_content = "";
			if (bundle.containsKey("client_content")) {
				client_content = bundle.getString("client_content");// 客户端自定义数据，实现支付Activity打开时从外部Activity传进来的数据
			}

			// 验证包签名数据
			String openpos_sign = "";
			if (bundle.containsKey("openpos_sign")) {
				openpos_sign = bundle.getString("openpos_sign");
			}
			String error_code = "";
			if (bundle.containsKey("error_code")) {
				error_code = bundle.getString("error_code");// 用于判断成功与错误的标识，如果为0表示为成功 其他情况表示错误
			}

			String pay_type = "";
			if (bundle.containsKey("pay_type")) {
				pay_type = bundle.getString("pay_type");
			}

			// Only keys the bundle actually carried go into the map, so the computed signature
			// covers exactly the returned fields. openpos_sign is left out because it is the value
			// being checked.
			Map<String, String> map = new HashMap<String, String>();
			if (bundle.containsKey("user_name"))
				map.put("user_name", user_name);

			if (bundle.containsKey("match_id"))
				map.put("match_id", match_id);
			if (bundle.containsKey("match_name"))
				map.put("match_name", match_name);
			if (bundle.containsKey("match_order_id"))
				map.put("match_order_id", match_order_id);
			if (bundle.containsKey("batch_id"))
				map.put("batch_id", batch_id);
			if (bundle.containsKey("transaction_time"))
				map.put("transaction_time", transaction_time);
			if (bundle.containsKey("reference_id"))
				map.put("reference_id", reference_id);
			if (bundle.containsKey("terminal_id"))
				map.put("terminal_id", terminal_id);
			if (bundle.containsKey("bank_name"))
				map.put("bank_name", bank_name);
			if (bundle.containsKey("bank_no"))
				map.put("bank_no", bank_no);
			if (bundle.containsKey("pay_amount"))
				map.put("pay_amount", pay_amount);
			if (bundle.containsKey("screen_show_type"))
				map.put("screen_show_type", screen_show_type);
			if (bundle.containsKey("client_order_id"))
				map.put("client_order_id", client_order_id);
			if (bundle.containsKey("client_content"))
				map.put("client_content", client_content);
			if (bundle.containsKey("error_code"))
				map.put("error_code", error_code);
			if (bundle.containsKey("pay_type"))
				map.put("pay_type", pay_type);

			// Writes a file log of the account, device, order id and raw extras before the
			// signature check, so that failed payments are recorded too; the lines are appended
			// and then written out by doWrite.
			LSLog mLSLog = LSLog.getInstance();
			mLSLog.setLogPathFileName("Pay_OnlinePay_Back.txt");
			Bundle loginInfo = UserAuth.getLoginInfo();
			mLSLog
					.append("Merchantid -> "
							+ (loginInfo != null
									&& loginInfo.containsKey("merchantid") ? loginInfo
									.getInt("merchantid")
									: ""));
			mLSLog.append("Storeid -> "
					+ (loginInfo != null && loginInfo.containsKey("storeid") ? loginInfo
							.getInt("storeid")
							: ""));
			mLSLog.append("User -> "
					+ (loginInfo != null && loginInfo.containsKey("user") ? loginInfo
							.getString("user")
							: ""));
			mLSLog.append("OS -> android_pad_food");
			mLSLog
					.append("Deviceid -> "
							+ (loginInfo != null
									&& loginInfo.containsKey("deviceid") ? loginInfo
									.getString("deviceid")
									: ""));
			mLSLog.append("orderid -> " + SaleAccount.getOrderId());
			mLSLog.append("package -> com.yeahka.mach.android.openpos");
			mLSLog.append("intentExtra -> " + map);
			mLSLog.doWrite();

			// 使用数据包签名码验证算法验证签名是否正确
			String payKey = "YOUR_PAY_KEY";
			if (UserAuth.validLeShuaInfo()) {
				Bundle leshuaInfo = UserAuth.getLeshuaInfo();
				payKey = leshuaInfo.getString("paykey");
			}
			// Both signatures are upper-cased before they are compared, so letter case does not
			// affect the match.
			String sign = Function.getPayAppResSign(map, payKey).toUpperCase();
			// 如果数据包签名验证通过，则判断错误码error_code是否等于0，等于0则支付成功，否则支付失败；
			// 数据包签名验证失败，则支付失败
			if (mSaleAccount != null) {
				// Success needs all three conditions: error_code "0", a non-empty client_order_id
				// and a matching signature. Anything else goes to the online-pay error path with
				// the returned ids. Nothing happens when no SaleAccount has been opened.
				if (error_code.equals("0") && !client_order_id.equals("")
						&& openpos_sign.toUpperCase().equals(sign)) {
					mSaleAccount.updateOrderAndSetResult(match_id,
							match_order_id, client_order_id, true);
				} else {
					mSaleAccount.showOnLinePayError(match_id, match_order_id,
							client_order_id);
				}
			}
		}
	}

	/**
	 * Detaches the watcher, sets the text and reattaches it. Without the detach, filling in or
	 * clearing a member would open the remove-member prompt.
	 */
	public void setMemberNoWatcher(String member, Boolean selectAll) {
		if (mActivity != null && mActivity.getApplicationContext() != null) {
			if (mMemberWather != null) {
				vMemberSearch.removeTextChangedListener(mMemberWather);
			}

			vMemberSearch.setText(member);
			if (selectAll) {
				Selection.selectAll(vMemberSearch.getText());
			}

			if (mMemberWather != null) {
				vMemberSearch.addTextChangedListener(mMemberWather);
			}
		}
	}

	/**
	 * Returns "" when the views or the activity are not available.
	 */
	public String getMemberStr() {
		if (vMemberSearch != null && mActivity != null
				&& mActivity.getApplicationContext() != null) {
			return vMemberSearch.getText().toString().trim();
		}

		return "";
	}

	/**
	 * Each call adds a new watcher, and only the newest one is kept for setMemberNoWatcher to
	 * detach, so the constructor calls this once. While a member is attached, any edit to the
	 * field opens a prompt: confirm drops the member discount and reports success to the listener;
	 * close puts the last confirmed member string back.
	 */
	public void searchMemberChange() {
		mMemberWather = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (mActivity != null && mSaleClass != null
						&& mSaleClass.getMemberInfo() != null
						&& mSaleClass.getMemberInfo().size() != 0) {
					((SaleCenter) mActivity).mPrompt = new Prompt(mActivity,
							vMemberSearchBtn)
							.setSureButton(mActivity.getResources().getString(
									R.string.prompt_confirm),
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if (mActivity != null
													&& mActivity
															.getApplicationContext() != null) {
												mSaleClass
														.clearMemberDiscount();
												removeMemberInfo();

												if (mSaleCenterActionBarListener != null) {
													mSaleCenterActionBarListener
															.onSearchMember(
																	true,
																	"取消使用会员成功");
												}
											}
										}
									})
							.setCloseButton(
									mActivity.getResources().getString(
											R.string.close),
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if (mActivity != null
													&& mActivity
															.getApplicationContext() != null) {
												// With no tag set, the field is reset to an empty
												// string.
												String s = vMemberSearch
														.getTag() != null ? ""
														+ vMemberSearch
																.getTag() : "";
												setMemberNoWatcher(s, true);
											}
										}
									})
							.setText(
									mActivity.getResources().getString(
											R.string.sales_memeber_remove))
							.show();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};

		vMemberSearch.addTextChangedListener(mMemberWather);
	}

	/**
	 * Creates the speech engine on a background thread only when none exists yet, and sets the
	 * language to Chinese once it initialises successfully. An IllegalArgumentException resets the
	 * field to null, so the speak paths skip.
	 */
	public void initSpeach() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (mTextToSpeech == null && mActivity != null
						&& mActivity.getApplicationContext() != null) {
					try {
						mTextToSpeech = new TextToSpeech(mActivity,
								new TextToSpeech.OnInitListener() {
									@Override
									public void onInit(int status) {
										if (mTextToSpeech != null
												&& status == TextToSpeech.SUCCESS) {
											mTextToSpeech
													.setLanguage(Locale.CHINA);
										}
									}
								});
					} catch (NullPointerException e) {
						System.out
								.println("SaleCenterActionBar destroy->NullPointerException "
										+ e.getMessage());
					} catch (IllegalArgumentException e) {
						mTextToSpeech = null;
						System.out
								.println("SaleCenterActionBar destroy->IllegalArgumentException "
										+ e.getMessage());
					}
				}
			}
		}).start();
	}

	/**
	 * On a worker thread it fetches the printer and tries to connect, passing the reset flag, then
	 * waits delayTime ms if that is positive. Back on the UI thread it asks the user to set up the
	 * printer only when the connection failed and the printer warning is still enabled.
	 */
	public void contentPrinter(final Boolean reset, final int delayTime) {
		new Thread(new Runnable() {
			@Override
			public void run() {

				Boolean connect = false;
				mPrinterSalesTicket = PrinterSalesTicket.getInstance(
						mActivity.getApplicationContext(), "");
				if (mPrinterSalesTicket != null) {
					if (mPrinterSalesTicket.connectPrinter(reset)) {
						connect = true;
					}
				}

				if (delayTime > 0) {
					try {
						Thread.sleep(delayTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				final Boolean connectRs = connect;
				if (mActivity != null
						&& mActivity.getApplicationContext() != null) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mActivity != null
									&& mActivity.getApplicationContext() != null) {
								if (!connectRs && UserAuth.isWarnPrinter()) {
									askSettingPrinter(vAccountBtn);
								}
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Shows a failed request's message in a prompt at the given button, closed by 确定.
	 */
	private void showFailPrompt(View view, String mesg) {
		((SaleCenter) mActivity).mPrompt = new Prompt(mActivity, view)
				.setSureButton(
						mActivity.getResources().getString(R.string.confirm),
						null).setText(mesg).show();
	}

	/**
	 * Prompt with three choices: open the printer settings, stop warning, or close. The settings
	 * button works only when the setting module's permission bit is set; it opens WindowActivity
	 * for PrinterSetting and requests _SET_PRINTER, so the result goes back to the host activity.
	 */
	public void askSettingPrinter(View view) {
		Bundle loginInfo = UserAuth.getLoginInfo();
		// The printer-settings button is clickable only when the setting module's permission value
		// has the SETTING_SYSTEM_SETTING bit set.
		Boolean clickable = loginInfo
				.containsKey("" + Commission.MODULE_ID_SETTING)
				&& ((loginInfo.getInt("" + Commission.MODULE_ID_SETTING) & Commission.SETTING_SYSTEM_SETTING) > 0);

		((SaleCenter) mActivity).mPrompt = new Prompt(mActivity, view,
				clickable)
				.setSureButton(
						mActivity.getResources().getString(
								R.string.sales_settingprinter),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Bundle args = new Bundle();
								args
										.putBoolean(
												"com.solritro.food.pages.PrinterSetting.SETRESULT",
												true);
								Intent intent = new Intent(mActivity,
										WindowActivity.class);
								intent
										.putExtra(
												"com.solritro.food.pages.WindowActivity.CLASS_KEY",
												"PrinterSetting");
								intent
										.putExtra(
												"com.solritro.food.pages.WindowActivity.PARAMETER",
												args);
								// REORDER_TO_FRONT brings an already running WindowActivity to the
								// front instead of stacking a new one.
								intent
										.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								mActivity.startActivityForResult(intent, SaleClass._SET_PRINTER);
								mActivity.overridePendingTransition(
										R.anim.goin_right, 0);
							}
						})
				.setNeverButton(
						mActivity.getResources().getString(
								R.string.donot_prompt),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Turns the printer warning off; contentPrinter checks
								// isWarnPrinter before it prompts again.
								UserAuth
										.closeWarnPrinter(0);
							}
						})
				.setCloseButton(
						mActivity.getResources().getString(R.string.close),
						null)
				.setText(
						mActivity
								.getString(R.string.sales_ask_settingprinter))
				.show();
	}

	/**
	 * Opens the new-product page with the scanned code filled in, requested with _PROD_NEW so the
	 * host activity gets the result.
	 */
	private void goAddProduct(String prodcode) {
		if (mActivity != null && mActivity.getApplicationContext() != null) {
			Bundle args = new Bundle();
			args.putString(ProductNew.PARAMS_PRODCODE, prodcode);
			Intent intent = new Intent(mActivity, WindowActivity.class);
			intent.putExtra(
					"com.solritro.food.pages.WindowActivity.CLASS_KEY",
					"ProductNew");
			intent.putExtra(
					"com.solritro.food.pages.WindowActivity.PARAMETER", args);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			mActivity.startActivityForResult(intent, SaleClass._PROD_NEW);
			mActivity.overridePendingTransition(R.anim.goin_right, 0);
		}
	}

	/**
	 * Opens the edit page for one product, identified by code and serial, requested with
	 * _PROD_EDIT.
	 */
	private void goEditProduct(String prodcode, String prodsn) {
		if (mActivity != null && mActivity.getApplicationContext() != null) {
			Bundle args = new Bundle();
			args.putString(ProductEdit.PARAMS_PRODCODE, prodcode);
			args.putString(ProductEdit.PARAMS_PRODSN, prodsn);
			Intent intent = new Intent(mActivity, WindowActivity.class);
			intent.putExtra(
					"com.solritro.food.pages.WindowActivity.CLASS_KEY",
					"ProductEdit");
			intent.putExtra(
					"com.solritro.food.pages.WindowActivity.PARAMETER", args);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			mActivity.startActivityForResult(intent, SaleClass._PROD_EDIT);
			mActivity.overridePendingTransition(R.anim.goin_right, 0);
		}
	}

	/**
	 * Returns true only when the detail has pd_sales 1 and pd_fixprice 1. Any other case posts a
	 * prompt after delayMillis on a Handler of the calling thread, which is the UI thread here,
	 * and returns false. For example, pd_sales 1 with pd_fixprice 0 gives type 2, the prompt to
	 * set a fixed price. The prompt button is enabled only when the product module's permission
	 * has the PRODUCT_NEW bit.
	 */
	private Boolean isCanSale(final ContentValues detail, final int delayMillis) {
		Boolean b = false;
		if (mActivity != null && mActivity.getApplicationContext() != null) {
			String sure = "", close = mActivity.getResources().getString(
					R.string.close), text = null;
			int type = 0;// 0 无商品 1进行售卖 2 修改定价
			Bundle loginInfo = UserAuth.getLoginInfo();
			Boolean clickable = true;
			if (detail == null || detail.size() == 0) {
				sure = mActivity.getResources().getString(
						R.string.sales_gonew);
				text = mActivity.getResources().getString(
						R.string.sales_nonew);
				type = 0;

				// The prompt's button is enabled only when the product module's permission value
				// has the PRODUCT_NEW bit set.
				clickable = loginInfo
						.containsKey("" + Commission.MODULE_ID_PRODUCT)
						&& ((loginInfo
								.getInt("" + Commission.MODULE_ID_PRODUCT) & Commission.PRODUCT_NEW) > 0);
			} else {
				// A missing pd_sales is treated the same as a value other than 1, which leads to
				// the enable-sale prompt.
				if (detail.containsKey("pd_sales")
						&& detail.getAsInteger("pd_sales").intValue() == 1) {
					if (!detail.containsKey("pd_fixprice")
							|| detail.getAsInteger("pd_fixprice").intValue() != 1) {// 判断是否是时价
						sure = mActivity.getResources().getString(
								R.string.sales_unfixprice_fixprice);
						text = mActivity.getResources().getString(
								R.string.sales_unfixprice);
						type = 2;

						clickable = loginInfo
								.containsKey("" + Commission.MODULE_ID_PRODUCT)
								&& ((loginInfo
										.getInt("" + Commission.MODULE_ID_PRODUCT) & Commission.PRODUCT_NEW) > 0);
					}
				} else {
					sure = mActivity.getResources().getString(
							R.string.sales_gosale);
					text = mActivity.getResources().getString(
							R.string.sales_nosale);
					type = 1;

					clickable = loginInfo
							.containsKey("" + Commission.MODULE_ID_PRODUCT)
							&& ((loginInfo
									.getInt("" + Commission.MODULE_ID_PRODUCT) & Commission.PRODUCT_NEW) > 0);
				}
			}

			// text is still null only when neither blocked branch set it, that is, when the
			// product can be sold.
			if (text != null) {
				final String nSure = sure;
				final String nClose = close;
				final String nText = text;
				final int nType = type;
				final Boolean canClick = clickable;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						notCanSellPrompt(canClick, nSure, nClose, nText, nType,
								detail);
					}
				}, delayMillis);
			} else {
				b = true;
			}
		}

		return b;
	}

	/**
	 * Type 0 opens the add page with the autocomplete's current text; types 1 and 2 open the edit
	 * page for the product's code and serial.
	 */
	private void notCanSellPrompt(final Boolean canClick, final String nSure,
			final String nClose, final String nText, final int nType,
			final ContentValues detail) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mActivity != null
						&& mActivity.getApplicationContext() != null) {
					((SaleCenter) mActivity).mPrompt = new Prompt(mActivity,
							vProductSearchBtn, canClick).setSureButton(nSure,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (nType == 0) {
										String s = mASP != null ? mASP
												.getText() : "";
										goAddProduct(s);
									} else if (nType == 1 || nType == 2) {
										goEditProduct(detail
												.getAsString("pd_prodcode"),
												detail.getAsString("pd_prodsn"));
									}
								}
							}).setCloseButton(nClose, null)
							.setText(nText).show();
				}
			}
		});
	}

	/**
	 * prodsn may be null. The ThreadTask constructor starts its own thread, so the instance is not
	 * kept.
	 */
	private void getProductByProdcode(String prodcode, String prodsn) {
		Bundle args = new Bundle();
		args.putString("prodcode", prodcode);
		args.putString("prodsn", prodsn);
		new ThreadTask(ASYNCTASK_KEY_QUERY_CODE, args);
	}

	/**
	 * Without an order id it only asks the activity for one, and the user must press the button
	 * again. With an order id and a non-empty total, it opens a new SaleAccount each time, using
	 * the order id as both the order and app order id, and this bar as its result listener.
	 */
	private void goAccount() {
		if (mActivity != null && mSaleClass != null) {
			String orderid = getOrderid();
			if (orderid == null || orderid.equals("")) {
				((SaleCenter) mActivity).getOrderid();
			} else {
				Bundle totalAccount = mSaleClass.getTotalAccount();
				if (totalAccount != null && totalAccount.size() > 0) {
					mSaleAccount = new SaleAccount((SaleCenter) mActivity,
							vAccountBtn);
					mSaleAccount.setOrderid(orderid);
					mSaleAccount.setAppOrderid(orderid);
					mSaleAccount.setSaleClass(mSaleClass);
					mSaleAccount.setResultClass(((SaleCenter) mActivity)
							.getResultClass());
					mSaleAccount.setAccountResultListener(this);
					mSaleAccount.setPrinterTicket(mPrinterSalesTicket);
					mSaleAccount.open();
				}
			}
		}
	}

	/**
	 * Rounds to two places and then formats, e.g. 3.4 gives "3.40". An IllegalArgumentException
	 * leaves "--".
	 */
	public String formatDouble(double doubleVal) {
		String s = "--";
		try {
			doubleVal = DoubleMethod.round(doubleVal, 2);
			s = new DecimalFormat("0.00").format(doubleVal);
		} catch (IllegalArgumentException e) {
			System.out.println("formatDouble->IllegalArgumentException "
					+ e.getMessage());
		}
		return s;
	}

	public void logE(String tag, String log) {
		if (isLog) {
			Log.e(tag, log);
		}
	}

	// type 0 为角，其他为分
	private String getSpeakStr(String num, int type) {
		if (!ValidData.validInt(num)) {
			num = "0";
		}
		return type == 0 ? (num.equals("0") ? "" : (num.equals("1") ? "一角"
				: (num.equals("2") ? "两角" : (num + "角"))))
				: (num.equals("0") ? "" : (num.equals("1") ? "一分"
						: (num.equals("2") ? "两分" : (num + "分"))));
	}

	/**
	 * Speaking runs on a separate thread; the engine and activity are checked once before the
	 * thread starts and again inside it.
	 */
	private void mySpeakOnThread() {
		if (mActivity != null && mActivity.getApplicationContext() != null
				&& mTextToSpeech != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (mActivity != null
							&& mActivity.getApplicationContext() != null
							&& mTextToSpeech != null) {
						mySpeak();
					}
				}
			}).start();
		}
	}

	/**
	 * Speaks only when the stored MySetting preference equals "0". For a payprice of 12.35, the
	 * whole part 12 and the remainder 0.35 are split; the remainder is formatted as "0.35", whose
	 * characters 2 and 3 give 3角 and 5分, so the phrase is 您本次消费12元3角5分. A whole part of 0 becomes
	 * 零 and 2 becomes 两元.
	 */
	private void mySpeak() {
		try {
			String value = "";
			SharedPreferences shared = mActivity.getSharedPreferences(
					"Leshou_Chain.SpeakStting", Context.MODE_PRIVATE);
			if (shared != null && shared.contains("MySetting")) {
				value = shared.getString("MySetting", "");
			}

			if (value.equals("0")) {
				Bundle bundle = mSaleClass.getTotalAccount();
				if (bundle != null && bundle.size() != 0
						&& bundle.containsKey("payprice")) {
					double meneyDouble = bundle.getDouble("payprice");
					if (ValidData.validPrice(meneyDouble + "")) {
						double mendyBig = Math.floor(meneyDouble);
						double meneySmall = DoubleMethod.sub(meneyDouble,
								mendyBig);
						String meneyInt = new DecimalFormat("0")
								.format(mendyBig);

						String smallStr = new DecimalFormat("0.00")
								.format(meneySmall);
						String jiao = getSpeakStr(smallStr.substring(2, 3), 0);
						String fen = getSpeakStr(smallStr.substring(3, 4), 1);

						meneyInt = (meneyInt == null || meneyInt.equals("") ? "0"
								: meneyInt);
						meneyInt = meneyInt.equals("0") ? "零" : (meneyInt
								.equals("2") ? "两元" : (meneyInt + "元"));

						// Skips speaking while the engine is already talking; QUEUE_FLUSH drops
						// any other queued speech.
						if (mTextToSpeech != null && !mTextToSpeech.isSpeaking()) {
							mTextToSpeech.setSpeechRate(1f);// 语速控制
							mTextToSpeech.setPitch(1f);// 音调控制
							mTextToSpeech.speak("您本次消费" + meneyInt + jiao + fen,
									TextToSpeech.QUEUE_FLUSH, null);
						}
					}
				}
			}
		} catch (NullPointerException np) {
			System.out.println("SaleCenterActionBar mySpeak NullPointerException -> "
					+ np.getMessage());
		} catch (ClassCastException cc) {
			System.out.println("SaleCenterActionBar mySpeak ClassCastException-> "
					+ cc.getMessage());
		} catch (IllegalStateException is) {
			System.out.println("SaleCenterActionBar mySpeak IllegalStateException-> "
					+ is.getMessage());
		} catch (Resources.NotFoundException ne) {
			System.out.println("SaleCenterActionBar mySpeak NotFoundException-> "
					+ ne.getMessage());
		}
	}

	/**
	 * 销毁
	 */
	public void destroy() {
		// Stops and shuts down the speech engine on a background thread, then nulls it so that
		// later speak calls skip.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (mTextToSpeech != null) {
						mTextToSpeech.stop();
						mTextToSpeech.shutdown();
						mTextToSpeech = null;
					}
				} catch (NullPointerException e) {
					System.out.println("SaleCenterActionBar destroy->NullPointerException "
							+ e.getMessage());
				} catch (IllegalArgumentException e) {
					System.out.println("SaleCenterActionBar destroy->IllegalArgumentException "
							+ e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * Callbacks to the owning screen: onSearchProduct after a sellable product is found,
	 * onSearchMember after a member lookup or a member removal, and onAccountFinish after a
	 * successful checkout.
	 */
	public interface SaleCenterActionBarListener {
		public void onSearchProduct(Boolean result, String mesg,
				String prodcode, String prodsn);

		public void onSearchMember(Boolean result, String mesg);

		public void onClickAccount(Boolean result, String mesg);

		public void onAccountFinish(Boolean result, String mesg);
	}

	/**
	 * Hides the keyboard and looks up the chosen code without a serial.
	 */
	@Override
	public void onAutoSearchProductItemSelected(String prodcode) {
		logE("SaleCenterActionBar", "onAutoSearchProductItemSelected prodcode = "
				+ prodcode);
		if (mActivity != null && mActivity.getApplicationContext() != null) {
			((SaleCenter) mActivity).closeShoftInputMode();

			getProductByProdcode(prodcode, null);
		}
	}
	
	/**
	 * Electronic-scale items take the same lookup path as normal items, without a serial.
	 */
	@Override
	public void onAutoSearchElebalanceProductItemSelected(String prodcode) {
		logE("SaleCenterActionBar", "onAutoSearchElebalanceProductItemSelected prodcode = "
				+ prodcode);
		if (mActivity != null && mActivity.getApplicationContext() != null) {
			((SaleCenter) mActivity).closeShoftInputMode();

			getProductByProdcode(prodcode, null);
		}
	}

	/**
	 * Passes the serial along, so a product code with several serials resolves to the one chosen.
	 */
	@Override
	public void onAutoSearchProductItemSelected(String prodcode, String prodsn) {
		logE("SaleCenterActionBar", "onAutoSearchProductItemSelected prodcode = "
				+ prodcode + " prodsn = " + prodsn);
		if (mActivity != null && mActivity.getApplicationContext() != null) {
			((SaleCenter) mActivity).closeShoftInputMode();

			getProductByProdcode(prodcode, prodsn);
		}
	}

	/**
	 * Only logs; typing in the product field does nothing else here.
	 */
	@Override
	public void onAutoSearchProductTextChange(String text) {
		logE("SaleCenterActionBar", "onAutoSearchProductTextChange text = "
				+ text);
	}

	@Override
	public void onAutoSearchNoProduct(String prodcode) {
		logE("SaleCenterActionBar", "onAutoSearchProductTextChange prodcode = "
				+ prodcode);
	}

	@Override
	public void onAutoSearchProductError(String mesg) {
	}

	/**
	 * After a successful result, it blanks the order id and asks the activity for a new one; a
	 * failed result leaves the current id.
	 */
	@Override
	public void onSetOrderid(BasicActivity.ResultClass rc) {
		logE("SaleCenterActionBar", "onSetOrderid rc.result = " + rc.result);
		if (mActivity != null && mActivity.getApplicationContext() != null) {
			if (rc != null && rc.result) {
				vOrderid.setText("");
				((SaleCenter) mActivity).getOrderid();
			}
		}
	}

	/**
	 * A failed result shows its message at the account button. Any other case, including a null
	 * rc, connects the printer with the stored reset preference and speaks the paid amount.
	 */
	@Override
	public void onOrderResult(BasicActivity.ResultClass rc) {
		logE("SaleCenterActionBar", "onOrderResult rc.result = " + rc.result);
		if (mActivity != null && mActivity.getApplicationContext() != null) {
			if (rc != null && !rc.result) {
				showFailPrompt(vAccountBtn, rc.mesg);
			} else {
				contentPrinter(UserAuth.getPrinterReset(), 0);
				mySpeakOnThread();
			}
		}
	}

	/**
	 * Only a successful result is acted on, and only when a listener is set: the screen is told
	 * first, then the new-order broadcast is sent.
	 */
	@Override
	public void onAccountResult(BasicActivity.ResultClass rc) {
		if (mActivity != null && mActivity.getApplicationContext() != null
				&& rc != null && rc.result
				&& mSaleCenterActionBarListener != null) {
			mSaleCenterActionBarListener.onAccountFinish(rc.result, rc.mesg);
			sendPushOrderBroad();// 发送新订单推送广播
		}
	}

	// 用于异步处理业务
	private class ThreadTask {
		/**
		 * Building an instance starts the work at once: the worker thread does the blocking call
		 * for the key, then runOnUiThread applies the shared result. Nothing runs when the
		 * activity is gone.
		 */
		public ThreadTask(final int what, final Bundle args) {
			if (mActivity != null && mActivity.getApplicationContext() != null) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (mActivity != null
								&& mActivity.getApplicationContext() != null) {
							// rc is the shared mRc, reset to success here before each branch may
							// mark it as failed.
							BasicActivity.ResultClass rc = mRc;
							rc.result = true;

							switch (what) {
							case ASYNCTASK_KEY_QUERY_CODE:
								// The cap is checked for one more unit before any query, and a
								// full order fails with a message and no lookup.
								Boolean isMaxCount = mSaleClass != null ? mSaleClass
										.isMaxCount(1.0)
										: false;
								rc.args = args;
								if (isMaxCount) {
									rc.result = false;
									rc.mesg = "单个订单销售数量已达到可销售最大商品数量，清结算后再继续销售。";

									break;
								}

								// amount and isamount are optional, with defaults 1 and true. The
								// args built by getProductByProdcode carry neither key, so its
								// lookups use these defaults.
								double amount = 1;
								if (args != null && args.containsKey("amount")) {
									amount = args.getDouble("amount");
								}
								Boolean isAmount = true;
								if (args != null && args.containsKey("isamount")) {
									isAmount = args.getBoolean("isamount");
								}

								if (mSaleClass != null) {
									// The blocking lookup runs here; the UI step later reads its
									// outcome through getDetail.
									mSaleClass.queryProductDetail(args
											.getString("prodcode"), args
											.getString("prodsn"), amount,
											isAmount);
								}

								break;
							case ASYNCTASK_KEY_ACCOUNT:
								if (mSaleClass != null) {
									rc.doubleVal = mSaleClass.getAccount(true,
											false);
								}

								break;
							case ASYNCTASK_KEY_QUERY_MEMBER:
								// The member text is read on the worker thread. searchMember
								// returns null on success and an error message on failure.
								String memberStr = vMemberSearch.getText()
										.toString().trim();

								String mesg = null;
								if (mSaleClass != null) {
									mesg = mSaleClass.searchMember(memberStr);
								}

								if (mesg != null) {
									rc.result = false;
									rc.mesg = mesg;
								} else {
									rc.mesg = "提取会员成功";
								}

								break;
							default:
								break;
							}

							runOnUiThread(what, rc, args);
						}
					}
				}).start();
			}
		}

		/**
		 * Posts the result to the UI thread, where the loading view is always removed before the
		 * key's branch runs.
		 */
		private void runOnUiThread(final int what,
				final BasicActivity.ResultClass rc, final Bundle args) {
			if (mActivity != null && mActivity.getApplicationContext() != null) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mActivity != null
								&& mActivity.getApplicationContext() != null) {
							((SaleCenter) mActivity).removeLoading();

							switch (what) {
							case ASYNCTASK_KEY_QUERY_CODE:
								double amount = 1;
								if (args != null && args.containsKey("amount")) {
									amount = args.getDouble("amount");
								}
								Boolean isAmount = true;
								if (args != null && args.containsKey("isamount")) {
									isAmount = args.getBoolean("isamount");
								}

								if (!rc.result) {
									showFailPrompt(vProductSearchBtn, rc.mesg);
								} else if (mSaleClass != null) {
									// The product is added to the sale data before isCanSale runs,
									// and the success tip and listener call happen only when it is
									// sellable.
									mSaleClass.putInSaleData(args
											.getString("prodsn"), amount,
											isAmount);
									ContentValues detail = mSaleClass
											.getDetail();
									if (isCanSale(detail, mDelayMillis)) {
										((SaleCenter) mActivity)
												.showTips("提取商品成功");

										if (mSaleCenterActionBarListener != null) {
											mSaleCenterActionBarListener
													.onSearchProduct(
															true,
															"",
															detail
																	.getAsString("pd_prodcode"),
															detail
																	.getAsString("pd_prodsn"));
										}
									}
								}

								// Resets the prompt delay after every product result, whether it
								// succeeded or not.
								mDelayMillis = 0;

								break;
							case ASYNCTASK_KEY_ACCOUNT:

								break;
							case ASYNCTASK_KEY_QUERY_MEMBER:
								// The listener hears about member results only while the cart has
								// items, but the tip or error prompt is shown in every case.
								if (mSaleCenterActionBarListener != null
										&& mSaleClass != null
										&& mSaleClass.getShoppingCount() > 0) {
									mSaleCenterActionBarListener
											.onSearchMember(rc.result, rc.mesg);
								}

								if (rc.result) {
									setMemberInfo();
									((SaleCenter) mActivity).showTips(rc.mesg);
								} else {
									showFailPrompt(vMemberSearchBtn, rc.mesg);
								}

								break;
							default:
								break;
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Hides the keyboard first. The product button ignores an empty code and clears the delay; the
	 * member button needs sale data and non-empty text; the account button needs at least one item
	 * in the cart.
	 */
	private class Clicks implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (mActivity != null && mActivity.getApplicationContext() != null) {
				((SaleCenter) mActivity).closeShoftInputMode();

				switch (v.getId()) {
				case R.id.saleCenter_search_product_btn:
					String prodcode = null;
					if (mASP != null) {
						mASP.cancel();
						prodcode = mASP.getText();
					} else {
						prodcode = vProductSearch.getText().toString().trim();
					}
					if (prodcode != null && !prodcode.equals("")) {
						setDelayMillis(0);
						getProductByProdcode(prodcode, null);
					}

					break;
				case R.id.saleCenter_search_member_btn:
					String memberStr = vMemberSearch.getText().toString()
							.trim();
					if (mSaleClass != null && !memberStr.equals("")) {
						new ThreadTask(ASYNCTASK_KEY_QUERY_MEMBER, null);
					}

					break;
				case R.id.saleCenter_acount:
					if (mSaleClass != null && mSaleClass.getShoppingCount() > 0) {
						goAccount();
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Scans up to 30 running services for NewsService and starts it when the last entry is reached
	 * without a match, e.g. with five services and none matching it starts at i = 4. The
	 * ACTION_ORDER broadcast is then sent in every case.
	 */
	public void sendPushOrderBroad() {
		if (mActivity != null && mActivity.getApplicationContext() != null) {

			ActivityManager mActivityManager = (ActivityManager) mActivity
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> mServiceList = mActivityManager != null ? mActivityManager
					.getRunningServices(30)
					: null;
			String serviceClass = "com.solritro.food.pages.lib.NewsService";

			int size = mServiceList != null ? mServiceList.size() : 0;
			for (int i = 0; i < mServiceList.size(); i++) {
				if (serviceClass.equals(mServiceList.get(i).service
						.getClassName())) {
					break;
				}

				if (i == size - 1 && mActivity != null) {
					Intent intent = new Intent(mActivity, NewsService.class);
					mActivity.startService(intent);
					break;
				}
			}

			if (mActivity != null) {
				Intent mIntent = new Intent(NewsService.ACTION_ORDER);
				mActivity.sendBroadcast(mIntent);
			}
		}

	}
}
