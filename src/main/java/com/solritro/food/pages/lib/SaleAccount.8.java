package com.solritro.food.pages.lib;

import android.app.Activity;
import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.LSLog;
import com.solritro.food.pages.R;
import com.solritro.food.pages.SaleCenter;
import com.solritro.food.pages.sql.MerchantMember;
import com.solritro.food.pages.sql.ProductSellOrderPay;
import java.util.LinkedHashMap;

public class SaleAccount {
	/*
	 * 交易第一取单号
	 */
	private static String mOrderid;

	private Activity mActivity;
	private Button vAccountBtn;
	/*
	 * 会员卡号
	 */
	private String mCardno = "";
	/**
	 * 打印是否打开钱箱
	 */
	private Boolean mIsOpenMoneyBox = false;
	/**
	 * 商家会员更新数据
	 */
	private ContentValues mUpdateMember = new ContentValues();
	/**
	 * 提交到销售单数据库 product_sell_order, 并在打印信息中必要的字段
	 */
	private ContentValues mSubmit = new ContentValues();
	/**
	 * 乐刷订单信息
	 */
	private String mLeshuaInfo = null;

	private BasicActivity.ResultClass mRc;

	private PrinterSalesTicket mPrinterSalesTicket;

	/**
	 * 打印时需要填写拆分的订单信息
	 */
	private SaleClass mSaleClass;
	
	/**
	 * 组合支付中的银行卡金额
	 */
	private double vmanyYhx;
	/**
	 * 在线支付成功之后，用户操作更新订单
	 * 如果遇到异常，使用重试方式再次更新状态，如果再次遇到异常，使用保存异常单的方式保存订单
	 * @param match_id
	 * @param match_order_id
	 * @param client_order_id
	 * @param showLoading		是否显示进度条
	 */
	public void updateOrderAndSetResult(final String match_id, final String match_order_id,
								 final String client_order_id, final Boolean showLoading) {
		// The work runs on a background thread and the activity is checked again before each UI
		// step, because it can be destroyed in the meantime.
		if (mActivity == null || mActivity.getApplicationContext() == null) {
			return ;
		}
		final String payFail = mActivity.getResources().getString(R.string.sales_pay_fail);
		if (showLoading) {
			((SaleCenter)mActivity).mLoading = new Loading(mActivity, vAccountBtn);
			((SaleCenter)mActivity).mLoading.setText(mActivity.getResources().getString(R.string.sales_paying));
			((SaleCenter)mActivity).mLoading.show(false);
		}
		new Thread() {
			@Override
			public void run() {
				// The online payment ids are recorded with status 200 before the update; a retry
				// writes them again with the same values.
				if (null != mSubmit) {
					mSubmit.put("status", 200);
					mSubmit.put("match_id", match_id);
					mSubmit.put("match_order_id", match_order_id);
					mSubmit.put("client_order_id", client_order_id);
				}
				/*
				 * 银行卡  是否需要打印后缀小票
				 * 将刷卡后缀查询交给打印时处理
				 */
				final Boolean printBankOrder = null != mSubmit && mSubmit.containsKey("paytype") &&
						(mSubmit.getAsInteger("paytype") == 3 ||
							(mSubmit.getAsInteger("paytype") == 4 &&
							mSubmit.getAsDouble("yhkPrice") > 0)) ? true : false;
				
				/*
				 * 当收到乐刷服务器订单成功（银行卡），但是本地更新订单异常，乐刷扣款成功，本地保存异常单
				 * 这个时候出现的情况是，需要使用售后功能处理这次银联的退款，重新刷卡支付，或者自己使用微信或者现金支付
				 */
				/*
				 * 优先扣款储值卡
				 * 判断储值卡是否已经扣款，如果已扣款则订单状态改为已支付，未即为未支付
				 */
				Boolean isBalance = false;
				// For a combined payment (paytype 4) with both the bank card and stored-value bits
				// set in paysubtype, the stored-value part must be charged before the order is
				// marked paid. The bank card part has already been charged at this point.
				if (mSubmit.containsKey("paytype") && mSubmit.getAsInteger("paytype") == 4) {
					if (mSubmit.containsKey("paysubtype") &&
							(mSubmit.getAsInteger("paysubtype") & ProductSellOrderPay.VALUE_PAYTYPE_MANY_BANK) > 0 &&
							(mSubmit.getAsInteger("paysubtype") & ProductSellOrderPay.VALUE_PAYTYPE_MANY_BALANCE) > 0) {
						// isbalance is written back into mSubmit below, so a retry does not charge
						// the stored-value card a second time.
						if (mSubmit.containsKey("isbalance") && mSubmit.getAsBoolean("isbalance")) {
							isBalance = true;
						} else {
							BasicActivity.ResultClass rc = membershipCardPay(mSubmit);
							if (null != rc && rc.result) {
								isBalance = true;
							} else {
								// On a stored-value failure, return before update_order. The order
								// keeps its previous status and no result is posted to the UI
								// thread.
								showSalesResult(payFail + "：刷卡支付部分金额已扣款成功，储值卡支付部分金额扣款失败，此订单已转为异常订单，请到异常单据中查看并处理。");
								return;
							}
						}
					}
				}
				// Stored for the retry check above and for the order record.
				mSubmit.put("isbalance", isBalance);
				/*
				 * 查询指定订单的乐刷订单信息
				 */
				getLeshuaInfoThread(match_id, match_order_id, printBankOrder);
				/*
				 * 更新支付单
				 */
				Boolean updateRs = update_order(mSubmit, 200);
				if (!updateRs) {
					mRc.result = false;
					mRc.mesg = "数据库操作异常";
				} else {
					mRc.result = true;
					mRc.mesg = null != mActivity && mActivity.getApplicationContext() != null ?
							mActivity.getResources().getString(R.string.sales_pay_success) : "销售成功";
				}
				if (null != mRc && mRc.result) {
					successDo(match_id, match_order_id, printBankOrder);
				} else {
					// Only an online payment with a match_order_id is logged here; the UI thread
					// then offers a retry or saving an exception order.
					if (!match_order_id.equals("")) {
						//记录
						LSLog mLSLog = LSLog.getInstance();
						mLSLog.setLogPathFileName("UpdataOrder_Fail_OnlinePay.txt");
						
						Bundle b = UserAuth.getLoginInfo();
						mLSLog.append("Merchantid -> " + (null != b && b.containsKey("merchantid") ? b.getInt("merchantid") : ""));
						mLSLog.append("Storeid -> " + (null != b && b.containsKey("storeid") ? b.getInt("storeid") : ""));
						mLSLog.append("User -> " + (null != b && b.containsKey("user") ? b.getString("user") : ""));
						mLSLog.append("Deviceid -> " + (null != b && b.containsKey("deviceid") ? b.getString("deviceid") : ""));
						
						mLSLog.append("orderid -> " + mOrderid);
						mLSLog.append("match_id -> " + match_id);
						mLSLog.append("match_order_id -> " + match_order_id);
						mLSLog.append("client_order_id -> " + client_order_id);
						mLSLog.append("paytype -> " + (null != mSubmit && mSubmit.containsKey("paytype") ? 
								mSubmit.getAsInteger("paytype") : ""));
						mLSLog.doWrite();
					}
				}
				if (null == mActivity || mActivity.getApplicationContext() == null) {
					return ;
				}
				mActivity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						if (mActivity == null || mActivity.getApplicationContext() == null) {
							return ;
						}
						((SaleCenter)mActivity).removeLoading();
						if (null != mRc && mRc.result) {
							closeAccountWindow(true);
							if (null != mAccountResultListener) {
								mAccountResultListener.onAccountResult(mRc);
							}
							showSuccessResult(mRc.mesg);
						}
						else if (!match_order_id.equals("")) {
							// The card was charged but the local update failed, so the cashier
							// must retry or save an exception order; the sale must not simply end.
							leposSuccessTips(match_id, match_order_id, client_order_id, printBankOrder);
						} else {
							if (null != mRc) {
								showSalesResult(mRc.mesg);
							} else {
								showSalesResult(payFail);
							}
						}
					}
				});
			}
		}.start();
	}
	/**
	 * 支付完成提示
	 * @param match_id
	 * @param match_order_id
	 * @param client_order_id
	 * @param printBankOrder
	 */
	private void leposSuccessTips(final String match_id, final String match_order_id,
								  final String client_order_id, final Boolean printBankOrder) {
		if (mActivity == null || mActivity.getApplicationContext() == null) {
			return ;
		}
		((SaleCenter)mActivity).mPrompt = new Prompt(mActivity, vAccountBtn, true, false)
			.setSureButton("重试更新", new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					if (mActivity == null || mActivity.getApplicationContext() == null) {
						return ;
					}
					updateOrderAndSetResult(match_id, match_order_id, client_order_id, true);
				}
			})
			.setCloseButton("保存出错单", new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					if (mActivity == null || mActivity.getApplicationContext() == null) {
						return ;
					}
					//保存异常单
					saveExceptionOrderAndSuccess(printBankOrder, true);
				}
			})
			.setText("银行卡扣款成功，乐售更新订单出错，请重试更新。\n如果重试更新仍然出错，请先保存出错单完成销售。")
			.show();
	}
	
	private void successDo(final String match_id, final String match_order_id, final Boolean printBankOrder) {
		if (null == mActivity || mActivity.getApplicationContext() == null) {
			return ;
		}
		/*
		 * 更新会员包月信息
		 * 更新微信会员卡积分余额信息
		 */
		DatabaseHelper dh = ((SaleCenter)mActivity).getDh();
		try {
			// Member data is updated only when a card number and pending changes exist. A database
			// failure is only logged and does not stop printing.
			if (null != mCardno && !mCardno.isEmpty()) {
				if (null != mUpdateMember && mUpdateMember.size() > 0) {
					if (!MerchantMember.updateByCarno(dh.getDb(), mUpdateMember, mCardno)) {
						Log.d("SaleAcount", "updateOrder " + mActivity.getResources().getString(R.string.sales_dboper_error) +
								"[mUpdateMember]");
					}
				}
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		((SaleCenter)mActivity).dbDestory(dh);
		// The number of receipt copies comes from the login info key "prt" and defaults to 1. A
		// value of 0 or less prints nothing, including the bank slip.
		int num = 1;
		Bundle b = UserAuth.getLoginInfo();
		
		if (null != b && b.containsKey("prt")) {
			num = b.getInt("prt");
		}
		String softDate = Function.getDateTime(1, null);
		// The daily list number is taken and saved before printing. The order carries the
		// pre-increment value: if the stored count is 4, the counter becomes 5 and the order gets
		// 5.
		int nums = Function.getOrderListNo(mActivity.getApplicationContext(), softDate) + 1;
		PreferenceValues.setOrderListNo(mActivity.getApplicationContext(), softDate, nums);
		if (null != mSubmit) {
			mSubmit.put("orderlistno", nums-1);
		}
		for (int i=0;i<num;i++) {
			// Only the last copy, i == num-1, triggers the bank slip print.
			sendPrint(match_id, match_order_id, printBankOrder, i, i == num-1);
		}
	}
	
	/**
	 * 保存异常单完成交易
	 * @param printBankOrder 	是否打印银行小票
	 * @param setSuc			是否设置为成功，如果是乐刷订单，则更新为成功，如果是收银员处理，则使用异常单方式进行保存
	 */
	private void saveExceptionOrderAndSuccess(final Boolean printBankOrder, final Boolean setSuc){
		if (mActivity == null || mActivity.getApplicationContext() == null) {
			return ;
		}
		((SaleCenter)mActivity).mLoading = new Loading(mActivity, vAccountBtn);
		((SaleCenter)mActivity).mLoading.setText("正在保存");
		((SaleCenter)mActivity).mLoading.show(false);
		new Thread(){
			public void run() {
				// 200 marks the order as paid, -3 as an exception order.
				int status = setSuc ? 200 : -3;
				final Boolean saveRs = update_order(mSubmit, status);
				String match_id = "";
				String match_order_id = "";
				if (null != mSubmit && mSubmit.containsKey("match_id")) match_id = mSubmit.getAsString("match_id");
				if (null != mSubmit && mSubmit.containsKey("match_order_id")) match_order_id = mSubmit.getAsString("match_order_id");
				if (null != mRc) {
					mRc.result = saveRs;
					// The success text is set first; the failure case overwrites it below.
					mRc.mesg = "保存异常单成功";
				}
				// Only a successful save that also sets success goes on to the member update and
				// printing.
				if (saveRs && setSuc) {
					successDo(match_id, match_order_id, printBankOrder);
				} else if (!saveRs && null != mRc) {
					mRc.mesg = "保存异常单失败";
				}
				if (null == mActivity || mActivity.getApplicationContext() == null) {
					return ;
				}
				mActivity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						if (mActivity == null || mActivity.getApplicationContext() == null) {
							return ;
						}
						((SaleCenter)mActivity).removeLoading();
						closeAccountWindow(true);
						if (null != mAccountResultListener) {
							mAccountResultListener.onAccountResult(mRc);
						}
						if (null != mRc && mRc.result) {
							if (setSuc) {
								showSuccessResult(mRc.mesg);
							} else {
								showSalesResult(mRc.mesg);
							}
						} else {
							// Reached on a failed save, or when mRc is null.
							showSalesResult(saveRs ? "保存异常单成功" : "保存异常单失败");
						}
					}
				});
			};
		}.start();
	}
	/**
	 * 放弃支付
	 * 将支付订单状态恢复至未支付状态
	 */
	@SuppressWarnings("unused")
	private void cancelExceptionOrder() {
		if (mActivity == null || mActivity.getApplicationContext() == null) {
			return ;
		}
		
		new Thread() {
			@Override
			public void run() {
				if (mActivity == null || mActivity.getApplicationContext() == null) {
					return ;
				}
				Boolean saveRs = update_order(mSubmit, 0);
				if (!saveRs) {}
			}
		}.start();
	}
	
	/**
	 * 获取指定订单的乐刷信息
	 * @param leposMerchantid
	 * @param leposOrderid
	 * @param printBankOrder
	 */
	private void getLeshuaInfoThread(
			final String leposMerchantid,
			final String leposOrderid,
			final Boolean printBankOrder) {
		//已获取到乐刷订单信息时不再查询
		if (null != mLeshuaInfo && mLeshuaInfo.length() > 30) {
			return ;
		}
		// Resetting to null marks the lookup as pending; sendPrint waits on exactly this null
		// before printing the bank slip.
		mLeshuaInfo = null;
		if (!leposMerchantid.equals("") && !leposOrderid.equals("") && printBankOrder) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (null != mActivity && mActivity.getApplicationContext() != null) {
						mPrinterSalesTicket = PrinterSalesTicket.getInstance(mActivity.getApplicationContext(), "");
						mLeshuaInfo = mPrinterSalesTicket.getLeshuaOrderInfo(leposMerchantid, leposOrderid, mOrderid);
					}
					mLeshuaInfo = null == mLeshuaInfo ? "" : mLeshuaInfo;
				}
			}).start();
		}
	}

	/**
	 * 打印数据准备
	 * @param printBankOrder
	 */
	private void sendPrint(
			final String leposMerchantid,
			final String leposOrderid,
			final Boolean printBankOrder, final int i, boolean isLast) {
		if (mActivity == null || mActivity.getApplicationContext() == null) {
			return ;
		}
		mPrinterSalesTicket = PrinterSalesTicket.getInstance(mActivity.getApplicationContext(), "");
		String orderid = mOrderid;
		// Only the first copy opens the cash drawer, so extra copies do not open it again.
		Boolean isOpenMoneyBox = i == 0 ? mIsOpenMoneyBox : false;
		LinkedHashMap<String, ContentValues> products = null;
		if (null != mSaleClass) products = mSaleClass.getPrintData();
		PrintLooper looper = new PrintLooper();
		looper.setOrderid(orderid);
		looper.setIsOpenMoneyBox(isOpenMoneyBox);
		// The sale data is kept, since later copies reuse mSubmit and mSaleClass.
		looper.setIsClearData(false);
		looper.setSaleOrder(mSubmit, products);
		looper.setModule(1);
		PrintLooper.initLooper(looper, true);
		PrintLooper.print();
		
		// The bank slip is printed once, after the last receipt copy, and only when both lepos ids
		// are present and the order used a bank card or a combined payment with a card part.
		if (!leposMerchantid.equals("") && !leposOrderid.equals("") && (printBankOrder || vmanyYhx > 0) && isLast) {
			// 等待乐刷订单信息查询完成
			while(null == mLeshuaInfo) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (null == mActivity || mActivity.getApplicationContext() == null) {
					break;
				}
			}
			PrintLooper looper0 = new PrintLooper();
			looper0.setLeshuaIds(leposMerchantid, leposOrderid);
			looper0.setLeshuaOrderStr(mLeshuaInfo);
			looper0.setIsOpenMoneyBox(false);
			looper0.setModule(5);
			PrintLooper.initLooper(looper0, true);
			PrintLooper.print();
		}
		
		if (mPrinterSalesTicket.isOpenPrinter()) {
			try {
				// A one-second pause after each copy while the printer is open, so consecutive
				// print jobs are spaced apart.
				Thread.sleep(1 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	private OnAccountResultListener mAccountResultListener;
}
