/*
 * Runs the shift wizard in one of two modes taken from the arguments. In on-duty mode it records
 * the float, uploads the shift, and only then inserts it locally. In hand-over mode it totals this
 * operator's paid sales since the shift started, requires a successor name, uploads, updates the
 * local row, prints a hand-over slip and logs out. The upload and database work run on a worker
 * thread, and results come back to the UI thread behind isDestroy checks. Every exit goes through
 * finish(), which returns the mode and a success flag in the "bundle" extra.
 */
package com.solritro.food.pages;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.DapuPrinter;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.PrintLooper;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.Shift;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 班次向导：当班(PARAMS_TYPE为Shift.VALUE_TYPE_ON)登记备用金，上传(handOver)后保存本班；交班(Shift.VALUE_TYPE_OFF)
 * 统计本班销售，填写接班人后上传交班、保存、打印交班小票并退出登录。结果经Intent的"bundle"返回(PARAMS_TYPE、PARAMS_RESULT)。
 */
public class Shifts extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
	public static final String TAG = "Shifts";
	public static final String PARAMS_TYPE = "com.solritro.food.pages.Shifts.PARAMS_TYPE";
	public static final String PARAMS_RESULT = "com.solritro.food.pages.Shifts.PARAMS_RESULT";

	/**
	 * Either Shift.VALUE_TYPE_ON or Shift.VALUE_TYPE_OFF; it picks the branch in onConfirmClick
	 * and which inputs are enabled or shown.
	 */
	private int mType;
	/**
	 * Holds sf_id only once the shift has been saved locally, and onDuty and handOver both branch
	 * on that key.
	 */
	private ContentValues mShift;		// 本班
	private TextView vOper, vShiftNo, vCurTime, vInvoice, vCashFee, vBankFee, vDiscountFee, vAllFee;
	private EditText vCurrmount, vNextUser;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.shifts, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		// With no arguments or no PARAMS_TYPE, the page opens in on-duty mode.
		mType = getArguments() != null ? getArguments().getInt(PARAMS_TYPE, Shift.VALUE_TYPE_ON) : Shift.VALUE_TYPE_ON;
		vOper = (TextView) getActivity().findViewById(R.id.shifts_oper);
		vShiftNo = (TextView) getActivity().findViewById(R.id.shifts_shiftno);
		vCurTime = (TextView) getActivity().findViewById(R.id.shifts_curtime);
		vInvoice = (TextView) getActivity().findViewById(R.id.shifts_invoice);
		vCashFee = (TextView) getActivity().findViewById(R.id.shifts_cash_fee);
		vBankFee = (TextView) getActivity().findViewById(R.id.shifts_bank_fee);
		vDiscountFee = (TextView) getActivity().findViewById(R.id.shifts_discount_fee);
		vAllFee = (TextView) getActivity().findViewById(R.id.shifts_all_fee);
		vCurrmount = (EditText) getActivity().findViewById(R.id.shifts_currmount);
		vNextUser = (EditText) getActivity().findViewById(R.id.shifts_nextuser);
		initShift();
		onTitle();
	}

	/** 读取本人未交班的班次；当班时没有则新建(未保存) */
	private void initShift() {
		DatabaseHelper dh = getDh();
		// Only the first row the query returns is used as the current shift.
		List<ContentValues> list = Shift.shiftQuery(dh.getDb());
		mShift = list.size() > 0 ? list.get(0) : null;
		// Sales are totalled only in hand-over mode and only for an existing shift, since the
		// totals need its start time and ids.
		if (mShift != null && mType == Shift.VALUE_TYPE_OFF) {
			sumSales(dh, mShift);
		}
		// The helper is closed before any fallback shift is built, so the new shift has never
		// touched the database.
		dbDestory(dh);
		if (mShift == null) {
			// The fresh shift has no sf_id, which makes onDuty upload and insert it rather than
			// just confirm it.
			mShift = Shift.getStartShiftContentValues();
		}
		DecimalFormat df = new DecimalFormat("0.00");
		vOper.setText(mShift.getAsString("sf_operuser"));
		vShiftNo.setText(mShift.getAsString("sf_shiftno"));
		vCurTime.setText(mShift.getAsString("sf_curtime"));
		vCurrmount.setText(df.format(mShift.getAsDouble("sf_currmount")));
		// The float can be edited only when going on duty with an unsaved shift; a saved shift
		// keeps its recorded float.
		vCurrmount.setEnabled(mType == Shift.VALUE_TYPE_ON && !mShift.containsKey("sf_id"));
		vNextUser.setVisibility(mType == Shift.VALUE_TYPE_OFF ? View.VISIBLE : View.GONE);
		vInvoice.setText("" + mShift.getAsInteger("sf_invoice"));
		vCashFee.setText(df.format(mShift.getAsDouble("sf_cashamount")));
		vBankFee.setText(df.format(mShift.getAsDouble("sf_bankamount")));
		vDiscountFee.setText(df.format(mShift.getAsDouble("sf_disamount")));
		vAllFee.setText(df.format(mShift.getAsDouble("sf_allamount")));
	}

	/**
	 * 统计本班(开班以后本人已付款的)销售：单数、现金、非现金、优惠、合计
	 */
	private void sumSales(DatabaseHelper dh, ContentValues shift) {
		// Counts orders and sums totals, cash, and sell price minus total price (the discount) for
		// this merchant, store and operator. It takes only orders in state 200 whose pay time is
		// not earlier than the shift's start time, compared as text.
		String sql = "SELECT COUNT(*), SUM(so_totalprice), SUM(so_cashprice), SUM(so_sellprice - so_totalprice) FROM DT_ProductSellOrder"
				+ " WHERE so_merchantid = ? AND so_storeid = ? AND so_operuser = ? AND so_state = ? AND so_paytime >= ?";
		String[] args = new String[]{"" + shift.getAsInteger("sf_merchantid"), "" + shift.getAsInteger("sf_storeid"),
				shift.getAsString("sf_operuser"), "200", shift.getAsString("sf_curtime")};
		Cursor c = dh.getDb().rawQuery(sql, args);
		if (c.moveToFirst()) {
			// The non-cash amount is derived as total minus cash; for example a total of 150.00
			// with 100.00 in cash stores 50.00 as sf_bankamount.
			double all = c.getDouble(1);
			double cash = c.getDouble(2);
			shift.put("sf_invoice", c.getInt(0));
			shift.put("sf_allamount", all);
			shift.put("sf_cashamount", cash);
			shift.put("sf_bankamount", DoubleMethod.sub(all, cash));
			shift.put("sf_disamount", c.getDouble(3));
		}
		c.close();
	}

	@Override
	public String getClassName() {
		return TAG;
	}

	@Override
	public void setResults(Bundle b) {
	}

	@Override
	public void onTitle() {
	}

	/** 返回：当班未完成时结果为false */
	@Override
	public void onBackClick() {
		// Leaving by back always reports a false result, whatever the mode.
		if (!isDestroy) {
			closeShoftInputMode();
			finish(false);
		}
	}

	@Override
	public void onConfirmClick() {
		if (isDestroy) return;
		closeShoftInputMode();
		if (mType == Shift.VALUE_TYPE_OFF) {
			handOver();
		} else {
			onDuty();
		}
	}

	/** 当班：登记备用金，上传后保存本班 */
	private void onDuty() {
		// A shift already saved locally needs no upload; only the shift state is set before
		// returning success.
		if (mShift.containsKey("sf_id")) {
			UserAuth.setShiftState(Shift.VALUE_VALID_ON);
			finish(true);
			return;
		}
		String currmount = vCurrmount.getText().toString().trim();
		// An empty float is allowed and stored as 0; any other text must pass
		// ValidData.validPrice.
		if (!currmount.equals("") && !ValidData.validPrice(currmount)) {
			mPrompt = new Prompt(getActivity(), vCurrmount).setSureButton(getResources().getString(R.string.close), null).setText("备用金格式错误").show();
			return;
		}
		mShift.put("sf_currmount", currmount.equals("") ? 0d : Double.valueOf(currmount));
		mLoading = new Loading(getActivity(), vCurrmount);
		mLoading.setText("正在当班");
		mLoading.show();
		// Network and database work run off the UI thread while the loading dialog is shown.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String mesg = uploadShift(Shift.VALUE_VALID_ON, "");
				if (mesg == null) {
					DatabaseHelper dh = getDh();
					// The local insert happens only after the server accepted the upload, so a
					// failed upload leaves no local shift row.
					if (!Shift.insert(dh.getDb(), mShift)) mesg = "当班失败";
					dbDestory(dh);
				}
				final String rs = mesg;
				// If the fragment was destroyed while the upload ran, the result is dropped; the
				// check is repeated on the UI thread because destruction can happen in between.
				if (isDestroy || getActivity() == null) return;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isDestroy) return;
						removeLoading();
						if (rs != null) {
							mPrompt = new Prompt(getActivity(), vCurrmount).setSureButton(getResources().getString(R.string.close), null).setText(rs).show();
							return;
						}
						UserAuth.setShiftState(Shift.VALUE_VALID_ON);
						finish(true);
					}
				});
			}
		}).start();
	}

	/** 交班 */
	private void handOver() {
		// Handing over needs a shift that was saved locally; a freshly built one has no sf_id.
		if (!mShift.containsKey("sf_id")) {
			mPrompt = new Prompt(getActivity(), vNextUser).setSureButton(getResources().getString(R.string.close), null).setText("没有未交班的班次").show();
			return;
		}
		final String nextUser = vNextUser.getText().toString().trim();
		if (nextUser.equals("")) {
			mPrompt = new Prompt(getActivity(), vNextUser).setSureButton(getResources().getString(R.string.close), null).setText("请输入接班人").show();
			return;
		}
		mLoading = new Loading(getActivity(), vNextUser);
		mLoading.setText("正在交班");
		mLoading.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// On success the local row is updated and the slip printed on this worker thread,
				// before the UI is told anything.
				final String mesg = uploadShift(Shift.VALUE_VALID_OFF, nextUser);
				if (mesg == null) {
					ContentValues end = Shift.getEndShiftContentValues();
					// The totals worked out by sumSales are copied into the end-of-shift values so
					// they are stored with the row; the successor's name goes into sf_memo.
					String[] keys = {"sf_invoice", "sf_cashamount", "sf_bankamount", "sf_disamount", "sf_allamount"};
					for (String key : keys) {
						end.put(key, mShift.getAsString(key));
					}
					end.put("sf_memo", nextUser);
					DatabaseHelper dh = getDh();
					Shift.updateById(dh.getDb(), end, mShift.getAsInteger("sf_id"));
					dbDestory(dh);
					// Merging the end values back into mShift lets printShift read the hand-over
					// fields, such as sf_shifttime.
					mShift.putAll(end);
					printShift(nextUser);
				}
				if (isDestroy || getActivity() == null) return;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isDestroy) return;
						removeLoading();
						if (mesg != null) {
							mPrompt = new Prompt(getActivity(), vNextUser).setSureButton(getResources().getString(R.string.close), null).setText(mesg).show();
							return;
						}
						UserAuth.setShiftState(Shift.VALUE_VALID_OFF);
						// The activity is held before finish(true) so that loginOut gets the same
						// activity the result was set on.
						Activity activity = getActivity();
						finish(true);
						UserAuth.loginOut(activity);
					}
				});
			}
		}).start();
	}

	/**
	 * 上传班次：valid为Shift.VALUE_VALID_ON时当班，Shift.VALUE_VALID_OFF时交班
	 * @return 失败信息，成功为null
	 */
	private String uploadShift(int valid, String nextUser) {
		// Every failure message begins with this prefix, so the user can tell whether going on
		// duty or handing over failed.
		String errMesg = valid == Shift.VALUE_VALID_ON ? "当班失败" : "交班失败";
		Bundle login = UserAuth.getLoginInfo();
		String json;
		try {
			JSONObject jsonObject = new JSONObject();
			// The payload carries app, operator, device and store identity plus every shift total,
			// so both modes send the same fields.
			jsonObject.put("APPVERSION", Function.getVersionCode(getActivity()) + "_" + Function.getVersionName(getActivity()));
			jsonObject.put("APPOS", "android_pad_food");
			jsonObject.put("OPER", login.getString("user"));
			jsonObject.put("DEVICEID", login.getString("deviceid"));
			jsonObject.put("SF_MERCHANTID", login.getInt("merchantid"));
			jsonObject.put("SF_STOREID", login.getInt("storeid"));
			jsonObject.put("SF_SHIFTNO", mShift.getAsString("sf_shiftno"));
			jsonObject.put("SF_VALID", valid);
			jsonObject.put("SF_NEXTUSER", nextUser);
			jsonObject.put("SF_INVOICE", mShift.getAsInteger("sf_invoice"));
			jsonObject.put("SF_CASHAMOUNT", mShift.getAsDouble("sf_cashamount"));
			jsonObject.put("SF_BANKAMOUNT", mShift.getAsDouble("sf_bankamount"));
			jsonObject.put("SF_DISAMOUNT", mShift.getAsDouble("sf_disamount"));
			jsonObject.put("SF_ALLAMOUNT", mShift.getAsDouble("sf_allamount"));
			jsonObject.put("SF_CURAMOUNT", mShift.getAsDouble("sf_currmount"));
			jsonObject.put("SF_CURTIME", mShift.getAsString("sf_curtime"));
			json = jsonObject.toString();
		} catch (JSONException e) {
			return errMesg + "：数据解析异常。";
		}
		String act = "handOver";
		// The signature is computed over the raw JSON before it is URL-encoded, so this order must
		// stay.
		String sign = Function.getSign(act, json);
		try {
			json = URLEncoder.encode(json, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String[] res = HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN, Function.getPostParam(act, json, sign));
		// A null response, one with fewer than two parts, or a first part other than "1" counts as
		// a connection failure; the second part is the response body.
		if (res == null || res.length < 2 || !"1".equals(res[0])) {
			return errMesg + "：连接服务器失败。";
		}
		Bundle b = JsonParser.parseHttpRes(res[1]);
		// Only state 1 counts as success; otherwise the server's mesg is shown, or a format-error
		// text when mesg is missing or empty.
		if (b.getInt("state") != 1) {
			String er = b.getString("mesg");
			return errMesg + "：" + (er == null || er.equals("") ? "数据格式错误" : er);
		}
		return null;
	}

	/** 打印交班小票 */
	private void printShift(String nextUser) {
		// The slip shows the cash to hand over as cash sales plus the float; for example 320.50 in
		// cash and a 200.00 float print 520.50.
		DecimalFormat df = new DecimalFormat("0.00");
		String[] lines = {
				DapuPrinter.printTitle("交班单\n"),
				DapuPrinter.printText("班次：" + mShift.getAsString("sf_shiftno") + "\n交班人：" + mShift.getAsString("sf_operuser")
						+ "\n接班人：" + nextUser + "\n当班时间：" + mShift.getAsString("sf_curtime")
						+ "\n交班时间：" + mShift.getAsString("sf_shifttime") + "\n"),
				DapuPrinter.printText("单数：" + mShift.getAsInteger("sf_invoice") + "\n备用金(元)：" + df.format(mShift.getAsDouble("sf_currmount"))
						+ "\n现金(元)：" + df.format(mShift.getAsDouble("sf_cashamount")) + "\n非现金(元)：" + df.format(mShift.getAsDouble("sf_bankamount"))
						+ "\n优惠(元)：" + df.format(mShift.getAsDouble("sf_disamount")) + "\n合计(元)：" + df.format(mShift.getAsDouble("sf_allamount"))
						+ "\n应交现金(元)：" + df.format(DoubleMethod.add(mShift.getAsDouble("sf_cashamount"), mShift.getAsDouble("sf_currmount"))) + "\n\n\n\n")};
		// The lines are given to PrintLooper as a shift-module job, then printing starts.
		PrintLooper loop = new PrintLooper();
		loop.setShiftOrder(lines);
		loop.setModule(PrintLooper.MODULE_SHIFT);
		PrintLooper.initLooper(loop, true);
		PrintLooper.print();
	}

	/**
	 * Sets RESULT_OK in every case; the caller must read PARAMS_RESULT inside the "bundle" extra
	 * to learn whether the step succeeded.
	 */
	private void finish(Boolean result) {
		Bundle b = new Bundle();
		b.putInt(PARAMS_TYPE, mType);
		b.putBoolean(PARAMS_RESULT, result);
		Intent intent = new Intent();
		intent.putExtra("bundle", b);
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
		getActivity().overridePendingTransition(0, R.anim.goout_right);
	}

	@Override
	public void onFinishClick() {
	}

	@Override
	public void onCloseClick() {
	}

	@Override
	public void onDestroy() {
		// isDestroy is set before teardown so the worker threads' UI callbacks return without
		// touching the fragment.
		isDestroy = true;
		super.onDestroy();
	}
}
