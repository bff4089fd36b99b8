/*
 * Runs the member-recharge popup from opening to printed ticket. open fills the window from the
 * member values and order number set beforehand, and submit checks the amount and picks a pay
 * type. Card payments through the external pay app go out with startActivityForResult and come
 * back to updateOrderAndSetResult by way of the page. updateOrderAndSetResult posts the recharge
 * to the server on a worker thread and prints a ticket on success. It then returns to the UI
 * thread to update the balance, close the window and have the page fetch a new order number.
 * mPrice and mPaytype carry the submitted values across the external payment.
 */
package com.solritro.food.pages;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.DapuPrinter;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.PageFunction;
import com.solritro.food.pages.lib.PrintLooper;
import com.solritro.food.pages.lib.PrinterSalesTicket;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.lib.SmartPrinter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @name RechargeAccounts
 * @description 会员充值结算窗口（MemberManager、MemberOperate）：输入充值金额、选择充值方式，
 *              现金/其他刷卡直接提交云端(memberRecharge)，乐刷刷卡先调起乐刷支付(返回码9)，支付成功后再提交；
 *              提交成功后打印充值小票。
 */
public class RechargeAccounts {
	private static final String TAG = "RechargeAccounts";

	private Activity mActivity;
	private Button vAccountBtn;
	private BasicFragment mFragment;
	private PrinterSalesTicket mPrinterSalesTicket;
	/**
	 * When set, recharge fills this shared result object instead of creating a new one each time.
	 */
	private BasicFragment.ResultClass mRc;
	private ContentValues mMember;
	private String mOrderid;
	/** 是否由会员详情(MemberOperate)打开：充值成功后刷新其余额 */
	private boolean isClassFlag = false;
	/**
	 * The caller keeps this through setIsShow; open and close only ever clear it, and nothing here
	 * sets it to true.
	 */
	private boolean isShow = false;

	private PopupWindow mAccountWindow;
	private EditText vPrice;
	private RadioGroup vPaytype;
	/** 当前提交中的充值金额与方式(乐刷支付返回后使用) */
	private double mPrice;
	/**
	 * Set in submit to 0 for cash, 5 for the other-card choice and 3 for the external pay app;
	 * printRecharge opens the cash drawer only for 0.
	 */
	private int mPaytype;

	public RechargeAccounts(Activity activity, Button account, BasicFragment fragment) {
		this.mActivity = activity;
		this.vAccountBtn = account;
		this.mFragment = fragment;
		this.mPrinterSalesTicket = PrinterSalesTicket.getInstance(activity.getApplicationContext(), "");
	}

	public void setIsClassFlag(boolean flag) {
		this.isClassFlag = flag;
	}

	public void setIsShow(boolean show) {
		this.isShow = show;
	}

	public boolean getIsShow() {
		return isShow;
	}

	public void setOrderid(String orderid) {
		this.mOrderid = orderid;
	}

	public void setResultClass(BasicFragment.ResultClass rc) {
		this.mRc = rc;
	}

	public void setMember(ContentValues member) {
		this.mMember = member;
	}

	private boolean isActive() {
		// The fragment's activity becomes null once it is detached, so this check guards every UI
		// step that runs after a background task.
		return mActivity != null && mActivity.getApplicationContext() != null && mFragment.getActivity() != null;
	}

	public void connetPrinter() {
		contentPrinter(UserAuth.getPrinterReset(), 0);
	}

	/**
	 * 在后台连接打印机
	 * @param reset 是否重连
	 * @param delayTime 延迟时间(毫秒)
	 */
	public void contentPrinter(final Boolean reset, final int delayTime) {
		// The printer connection runs off the UI thread, and the optional sleep delays the connect
		// without blocking the screen.
		new Thread() {
			@Override
			public void run() {
				if (delayTime > 0) {
					try {
						Thread.sleep(delayTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (mPrinterSalesTicket != null) {
					mPrinterSalesTicket.connectPrinter(reset);
				}
			}
		}.start();
	}

	/**
	 * 打开充值窗口
	 */
	public void open() {
		// Without a member there is nothing to show, so no window is built and isShow is cleared
		// for the caller.
		if (!isActive() || mMember == null) {
			isShow = false;
			return;
		}
		final LinearLayout lAccount = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.member_recharge_account, null);
		// The last argument makes the popup focusable, so the price field can take typing.
		mAccountWindow = new PopupWindow(lAccount, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		((TextView) lAccount.findViewById(R.id.recharge_account_member)).setText(mMember.getAsString("mm_member"));
		((TextView) lAccount.findViewById(R.id.recharge_account_cardno)).setText(mMember.getAsString("mm_cardno"));
		TextView vBalance = (TextView) lAccount.findViewById(R.id.recharge_account_balance);
		// A member with no balance value shows a dash placeholder instead of a misleading 0.00.
		vBalance.setText(mMember.containsKey("balance") ? "￥" + new DecimalFormat("0.00").format(mMember.getAsDouble("balance")) : "￥--");
		((TextView) lAccount.findViewById(R.id.recharge_account_orderid)).setText(mOrderid);
		vPrice = (EditText) lAccount.findViewById(R.id.recharge_account_price);
		vPaytype = (RadioGroup) lAccount.findViewById(R.id.recharge_account_paytype);
		// Cash is preselected; setPayInfo then disables the external-pay choice when no pay
		// settings are stored.
		vPaytype.check(R.id.recharge_account_paytype_cash);
		setPayInfo();
		lAccount.findViewById(R.id.recharge_account_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		lAccount.findViewById(R.id.recharge_account_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		mAccountWindow.showAtLocation(vAccountBtn, Gravity.TOP | Gravity.LEFT, 0, 0);
	}

	/** 关闭充值窗口 */
	public void close() {
		isShow = false;
		if (mAccountWindow != null && mAccountWindow.isShowing()) {
			mAccountWindow.dismiss();
		}
		// Dropping the reference makes open build a fresh window every time.
		mAccountWindow = null;
	}

	/**
	 * 乐刷刷卡只在已设置乐刷信息时可选
	 */
	public void setPayInfo() {
		if (vPaytype == null) {
			return;
		}
		boolean leshua = UserAuth.validLeShuaInfo();
		vPaytype.findViewById(R.id.recharge_account_paytype_leshua).setEnabled(leshua);
		// If the external-pay choice was checked but is no longer allowed, the group falls back to
		// cash, so submit cannot take that path.
		if (!leshua && vPaytype.getCheckedRadioButtonId() == R.id.recharge_account_paytype_leshua) {
			vPaytype.check(R.id.recharge_account_paytype_cash);
		}
	}

	private void submit() {
		String price = vPrice.getText().toString().trim();
		// Whatever format validPrice accepts, a value of zero or less is refused as well.
		if (!ValidData.validPrice(price) || Double.valueOf(price) <= 0) {
			showSalesResult("请输入正确的充值金额");
			return;
		}
		mPrice = Double.valueOf(price);
		int checked = vPaytype.getCheckedRadioButtonId();
		if (checked == R.id.recharge_account_paytype_leshua) {
			mPaytype = 3;
			goLeshuaPay();
		} else {
			mPaytype = checked == R.id.recharge_account_paytype_other ? 5 : 0;
			// Cash and other-card payments have no external match data, so the three match fields
			// go out empty and the loading window is shown.
			updateOrderAndSetResult("", "", "", true);
		}
	}

	/**
	 * 调起乐刷支付，结果由页面的onActivityResult(9)交回onYeahkaPayReturn
	 */
	private void goLeshuaPay() {
		if (!UserAuth.validLeShuaInfo()) {
			showSalesResult("未设置乐刷收款信息");
			return;
		}
		if (!PageFunction.leposAppIsInstall(mActivity)) {
			showSalesResult("未安装乐刷支付");
			return;
		}
		Bundle paybundle = UserAuth.getLeshuaInfo();
		Map<String, String> sign_map = new HashMap<String, String>();
		sign_map.put("user_name", paybundle.getString("payuser"));
		sign_map.put("user_pwd", paybundle.getString("paypass"));
		sign_map.put("match_id", paybundle.getString("paymeshid"));
		// The pay app takes the amount in whole cents, so 12.5 becomes 1250. Math.round absorbs
		// floating error, such as 0.29 * 100 giving 28.999999999999996.
		sign_map.put("pay_amount", "" + Math.round(mPrice * 100));
		// The current order number ties the external payment to this recharge; recharge sends the
		// same number as cli.
		sign_map.put("client_order_id", mOrderid);
		sign_map.put("client_content", "会员充值");
		sign_map.put("screen_show_type", "0");
		sign_map.put("pay_type", "0");
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.yeahka.mach.android.openpos",
				"com.yeahka.mach.android.openpos.CallFromApp"));
		for (Map.Entry<String, String> e : sign_map.entrySet()) {
			intent.putExtra(e.getKey(), e.getValue());
		}
		// The signature is computed over the same map whose entries were just copied into the
		// intent, using the stored key.
		intent.putExtra("openpos_sign", Function.getPayAppSign(sign_map, paybundle.getString("paykey")));
		try {
			// Starting from the fragment rather than the activity routes the result back through
			// the fragment.
			mFragment.startActivityForResult(intent, 9);
		} catch (ActivityNotFoundException e) {
			showSalesResult("未安装乐刷支付");
		}
	}

	/**
	 * 付款完成：把充值提交云端，成功后打印小票并关闭窗口
	 */
	public void updateOrderAndSetResult(final String match_id, final String match_order_id,
			final String client_order_id, final Boolean showLoading) {
		if (!isActive()) {
			return;
		}
		// The loading window is stored on the fragment, so both showSalesResult and the success
		// path can remove it with removeLoading.
		if (showLoading) {
			mFragment.mLoading = new Loading(mActivity, vAccountBtn);
			mFragment.mLoading.setText("正在充值");
			mFragment.mLoading.show(false);
		}
		new Thread() {
			@Override
			public void run() {
				// The network call and the printing both run on this worker thread; only the view
				// updates below move to the UI thread.
				final BasicFragment.ResultClass rc = recharge(match_id, match_order_id, client_order_id);
				if (rc.result) {
					// Printing happens before the activity checks, so a ticket is still printed
					// even if the page is gone by the time the server answers.
					printRecharge(rc.doubleVal);
				}
				if (!isActive()) {
					return;
				}
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Checked again because the page may be detached between posting the
						// runnable and its run.
						if (!isActive()) {
							return;
						}
						if (!rc.result) {
							// showSalesResult removes the loading window itself, so this path
							// needs no removeLoading call of its own.
							showSalesResult(rc.mesg);
							return;
						}
						mFragment.removeLoading();
						// The stored member takes the server's new balance, so reopening the
						// window shows it.
						mMember.put("balance", rc.doubleVal);
						if (isClassFlag) {
							TextView balance = (TextView) mActivity.findViewById(R.id.member_balance);
							if (balance != null) {
								balance.setText("￥" + new DecimalFormat("0.00").format(rc.doubleVal));
							}
						}
						close();
						// the next recharge takes an order number of its own
						if (mFragment instanceof MemberManager) {
							((MemberManager) mFragment).getHttpOrderid();
						} else if (mFragment instanceof MemberOperate) {
							((MemberOperate) mFragment).getHttpOrderid();
						}
						mFragment.showTips(rc.mesg);
					}
				});
			}
		}.start();
	}

	/**
	 * 提交充值(memberRecharge)，成功时doubleVal为充值后的余额
	 */
	private BasicFragment.ResultClass recharge(String match_id, String match_order_id, String client_order_id) {
		BasicFragment.ResultClass rc = mRc != null ? mRc : mFragment.new ResultClass();
		Bundle userBundle = UserAuth.getLoginInfo();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("appversion", Function.getVersionCode(mActivity) + "_" + Function.getVersionName(mActivity));
		map.put("appos", "android_pad_food");
		map.put("oper", userBundle.getString("user"));
		map.put("deviceid", userBundle.getString("deviceid"));
		map.put("merchantid", userBundle.getInt("merchantid"));
		map.put("storeid", userBundle.getInt("storeid"));
		map.put("cardno", mMember.getAsString("mm_cardno"));
		map.put("mobile", mMember.getAsString("mm_mobile"));
		map.put("cli", mOrderid);
		map.put("price", mPrice);
		map.put("paytype", mPaytype);
		map.put("match_id", match_id);
		map.put("match_order_id", match_order_id);
		map.put("client_order_id", client_order_id);
		String act = "memberRecharge";
		String sign = Function.getSign(act, map);
		String postData = "act=" + act + "&p=" + Function.getP(map) + "&sign=" + sign + "&r=" + Math.random();
		String[] result = HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN, postData);
		rc.result = false;
		// A null result or a 0 in the first slot counts as a connection failure; otherwise the
		// second slot holds the reply body.
		if (result == null || Integer.valueOf(result[0]) == 0) {
			rc.mesg = "会员充值失败(连接失败)";
		} else {
			Bundle http = JsonParser.parseHttpRes(result[1]);
			if (http.getInt("state") != 1) {
				rc.mesg = http.getString("mesg");
				// An empty server message is replaced by a data-format notice, so the prompt never
				// shows the failure prefix alone.
				rc.mesg = "会员充值失败," + (rc.mesg.equals("") ? "数据格式错误." : rc.mesg);
			} else {
				try {
					JSONObject obj = new JSONObject(http.getString("mesg"));
					// On state 1, mesg holds a JSON object. Its mc_balance becomes doubleVal, the
					// balance that is then printed and shown.
					rc.doubleVal = obj.getDouble("mc_balance");
					rc.result = true;
					rc.mesg = "会员充值成功";
				} catch (JSONException e) {
					rc.mesg = "会员充值失败,数据格式错误.";
				}
			}
		}
		return rc;
	}

	/**
	 * 打印充值小票(现金充值时打开钱箱)
	 */
	private void printRecharge(double balance) {
		// Without an open printer the ticket is skipped silently; the recharge itself has already
		// succeeded by this point.
		if (mPrinterSalesTicket == null || !mPrinterSalesTicket.isOpenPrinter()) {
			return;
		}
		DecimalFormat df = new DecimalFormat("0.00");
		Bundle userBundle = UserAuth.getLoginInfo();
		// Each row is a label and a value, and every printer path below prints these same rows.
		String[][] lines = {
				{"充值单号:", mOrderid},
				{"会员:", mMember.getAsString("mm_member")},
				{"卡号:", mMember.getAsString("mm_cardno")},
				{"充值金额(元):", df.format(mPrice)},
				{"充值方式:", MemberManager.getPaytype(mPaytype)},
				{"卡内余额(元):", df.format(balance)},
				{"充值时间:", Function.getDateTime(0)},
				{"操作员:", userBundle.getString("user")}};
		String title = "会员充值小票";
		if (mPrinterSalesTicket.isBlue()) {
			List<String> record = new ArrayList<String>();
			record.add(DapuPrinter.printText("\n"));
			record.add(DapuPrinter.printTitleTop(title + "\n\n"));
			for (String[] line : lines) {
				record.add(DapuPrinter.printText(line[0] + line[1] + "\n"));
			}
			record.add(DapuPrinter.printTitle("\n谢谢惠顾\n\n\n\n\n"));
			PrintLooper loop = new PrintLooper();
			// The cash drawer opens only for cash recharges (pay type 0).
			loop.setIsOpenMoneyBox(mPaytype == 0);
			loop.setRecharge(record.toArray(new String[record.size()]));
			loop.setModule(PrintLooper.MODULE_RECHARGE);
			PrintLooper.initLooper(loop, true);
			PrintLooper.print();
		} else {
			SmartPrinter printer = mPrinterSalesTicket.getSmartPrinter();
			if (printer == null) {
				return;
			}
			if (printer.isHejie()) {
				printer.sendPrintShiftscontert(title);
				for (String[] line : lines) {
					printer.sendPrintShifts(line[0], line[1]);
				}
				printer.sendPrintShiftscontert("谢谢惠顾");
				printer.sendPrintShifts("\n\n", "");
			} else {
				// Rows are laid out 34 units apart starting from y = 40. The title sits at 40 and
				// the eight rows at 74 through 312. The closing line comes 68 further, at 380.
				int y = 40;
				printer.WriteData(140, y, title);
				for (String[] line : lines) {
					y = y + 34;
					printer.WriteData(40, y, line[0] + line[1]);
				}
				y = y + 68;
				printer.WriteData(150, y, "谢谢惠顾");
				// The page height is derived from the last y: with eight rows y ends at 380,
				// giving ceil(47.5) + 8 = 56.
				printer.SetParams(40, 40, 56, (int) Math.ceil(y / 8f) + 8, 56, 0);
				printer.DoPrint();
				printer.setIsPrintFinish(true);
			}
			if (mPaytype == 0) {
				printer.OpenMoneyBox();
			}
		}
	}

	/**
	 * 显示失败提示
	 */
	public void showSalesResult(final String mesg) {
		// Can be called from any thread. The prompt is built on the UI thread, and any loading
		// window is removed first.
		if (!isActive()) {
			return;
		}
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isActive()) {
					return;
				}
				mFragment.removeLoading();
				BasicFragment.mPrompt = new Prompt(mActivity, vAccountBtn)
						.setSureButton(mActivity.getResources().getString(R.string.confirm), null)
						.setText(mesg).show();
			}
		});
	}
}
