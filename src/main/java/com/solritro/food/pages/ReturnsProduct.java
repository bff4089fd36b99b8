/*
 * Handles the return of one product from an order. The chosen line is copied from Returns.Data
 * into mLines with a return amount that starts at the full sold amount and follows the amount
 * field. Submit checks the amount, shows a loading view and posts a message whose handler starts a
 * background thread. That thread sends the return and prints the ticket on success. Back on the UI
 * thread it shows the outcome, closing the window with RESULT_OK or leaving it open with the
 * error.
 */
package com.solritro.food.pages;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.DapuPrinter;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.PrintLooper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 退货处理：退回 Returns 选中的一件商品（可改退货数量）。
 * Reads the order that Returns loaded (Returns.Data: the header at 0, product lines after it),
 * sends the return to the server (returnGoods), prints the return ticket and closes the window.
 */
public class ReturnsProduct extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {

	public static final String TAG = "ReturnsProduct";
	public final static String PARAMS_PRODUCT_POSITION = "com.solritro.food.pages.ReturnsProduct.PARAMS_PARAMS_PRODUCT_POSITION";
	public static int PAGE_WIDTH = 615;

	/**
	 * The what code of the delayed message that starts the submit thread.
	 */
	private final int DELAYRUN_WHAT_SUBMIT = 0;

	protected String orderid = "";
	/** 退货商品行：Returns.Data 的商品行，加上本次退货数量 ret_amount */
	protected List<ContentValues> mLines = new ArrayList<ContentValues>();
	protected LinearLayout vList;
	protected EditText vAmount, vRemark;
	protected TextView vMoney;

	/**
	 * The handler is built on the UI thread in onActivityCreated; a message that arrives after the
	 * view is gone is dropped.
	 */
	private void initDelay() {
		mDelay = new Handler() {
			public void handleMessage(Message msg) {
				if (isDestroy || getActivity() == null) {
					return;
				}
				switch (msg.what) {
				case DELAYRUN_WHAT_SUBMIT:
					new ThreadTask();
					break;
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.returns_product, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		initDelay();
		// Without the order id, the header shows empty and the server receives an empty orderid.
		if (getArguments() != null && getArguments().containsKey(Returns.PARAMS_ORDERID)) {
			orderid = getArguments().getString(Returns.PARAMS_ORDERID);
		}
		vList = (LinearLayout) getView().findViewById(R.id.returnsProduct_list);
		vAmount = (EditText) getView().findViewById(R.id.returnsProduct_amount);
		vRemark = (EditText) getView().findViewById(R.id.returnsProduct_remark);
		vMoney = (TextView) getView().findViewById(R.id.returnsProduct_money);
		((TextView) getView().findViewById(R.id.returnsProduct_orderid)).setText(orderid);
		initLines();
		showLines();
		onTitle();
	}

	/** 选中的一件商品，默认全部数量 */
	protected void initLines() {
		// Row 0 of Returns.Data is the order header, so only positions 1 to size-1 take a product.
		// The default 0, or any position out of range, leaves mLines empty and the amount field
		// blank.
		int position = getArguments() != null ? getArguments().getInt(PARAMS_PRODUCT_POSITION, 0) : 0;
		if (Returns.Data != null && position > 0 && position < Returns.Data.size()) {
			// The row is copied, so editing ret_amount leaves Returns.Data unchanged.
			ContentValues cv = new ContentValues(Returns.Data.get(position));
			// For example, a line sold with sd_amount 3 starts with ret_amount 3.
			cv.put("ret_amount", cv.getAsDouble("sd_amount"));
			mLines.add(cv);
		}
		vAmount.setVisibility(View.VISIBLE);
		if (mLines.size() > 0) {
			vAmount.setText(subZero(mLines.get(0).getAsDouble("ret_amount")));
		}
		vAmount.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void afterTextChanged(Editable s) {
				// Text that is not a valid amount leaves ret_amount at its last valid value. The
				// range is only checked at submit, so 5 against sd_amount 3 is displayed until
				// then.
				if (mLines.size() > 0 && ValidData.validAmount(s.toString().trim())) {
					mLines.get(0).put("ret_amount", Double.valueOf(s.toString().trim()));
					showLines();
				}
			}
		});
	}

	protected void showLines() {
		// The list is rebuilt on every change; each row shows returned/sold, for example "2/3",
		// and its refund.
		vList.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for (ContentValues cv : mLines) {
			View item = inflater.inflate(R.layout.returns_product_item, vList, false);
			((TextView) item.findViewById(R.id.returnsProduct_item_name)).setText(cv.getAsString("sd_prodname"));
			((TextView) item.findViewById(R.id.returnsProduct_item_amount)).setText(subZero(cv.getAsDouble("ret_amount")) + "/" + subZero(cv.getAsDouble("sd_amount")));
			((TextView) item.findViewById(R.id.returnsProduct_item_money)).setText(formatDouble(lineMoney(cv)));
			vList.addView(item);
		}
		vMoney.setText(getResources().getString(R.string.tv_money_sign) + formatDouble(totalMoney()));
	}

	/** 退款 = 退货数量 × 实际成交单价 */
	protected double lineMoney(ContentValues cv) {
		// For example, ret_amount 2 at sd_paidprice 12.5 refunds 25.
		return DoubleMethod.mul(cv.getAsDouble("ret_amount"), cv.getAsDouble("sd_paidprice"));
	}

	protected double totalMoney() {
		// Sum of each line's refund; with no lines it is 0.
		double total = 0;
		for (ContentValues cv : mLines) {
			total = DoubleMethod.add(total, lineMoney(cv));
		}
		return total;
	}

	private String subZero(Double d) {
		// A null amount is shown as 0; the text then goes through ReturnsBill.subZeroAndDot.
		return ReturnsBill.subZeroAndDot(String.valueOf(d == null ? 0 : d));
	}

	/** 检查退货数量：必须是大于0且不超过可退数量的数字 */
	protected String validInput() {
		if (mLines.size() <= 0) {
			return "请选中退货商品";
		}
		String amount = vAmount.getText().toString().trim();
		// For example, "0" fails here, "4" fails below against sd_amount 3, and "2.5" passes.
		if (!ValidData.validAmount(amount) || Double.valueOf(amount) <= 0) {
			return "请输入正确的退货数量";
		}
		if (Double.valueOf(amount) > mLines.get(0).getAsDouble("sd_amount")) {
			return "退货数量不能大于可退数量";
		}
		// Stores the checked amount, so the request and the ticket use exactly the value just
		// validated.
		mLines.get(0).put("ret_amount", Double.valueOf(amount));
		return "";
	}

	private void submit() {
		String mesg = validInput();
		if (!mesg.equals("")) {
			showTips(mesg);
			return;
		}
		// A loading view that is already showing is kept, so a second submit does not add another.
		if (mLoading == null) {
			mLoading = new Loading(getActivity(), vList);
			mLoading.setText("正在提交退货");
			mLoading.show();
		}
		// The network thread is started from the handler, not here.
		setDelayMessage(DELAYRUN_WHAT_SUBMIT, 0);
	}

	/** 提交退货单，成功时 mesg 为退货单号 */
	private ResultClass returnGoods() {
		// rc.result starts true and is set false on each failure; on success mesg carries the
		// return id from the server.
		ResultClass rc = new ResultClass();
		rc.result = true;
		String submitFail = "提交退货失败";
		Bundle loginInfo = UserAuth.getLoginInfo();
		String json = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("appversion", Function.getVersionCode(getActivity()) + "_" + Function.getVersionName(getActivity()));
			jsonObject.put("appos", "android_pad_food");
			jsonObject.put("oper", loginInfo.getString("user"));
			jsonObject.put("deviceid", loginInfo.getString("deviceid"));
			jsonObject.put("merchantid", loginInfo.getInt("merchantid"));
			jsonObject.put("storeid", loginInfo.getInt("storeid"));
			jsonObject.put("orderid", orderid);
			jsonObject.put("totalprice", totalMoney());
			jsonObject.put("remark", vRemark.getText().toString().trim());
			JSONArray prodlist = new JSONArray();
			for (ContentValues cv : mLines) {
				JSONObject prod = new JSONObject();
				prod.put("prodsn", cv.getAsString("sd_prodsn"));
				prod.put("prodcode", cv.getAsString("sd_prodcode"));
				prod.put("amount", cv.getAsDouble("ret_amount"));
				prod.put("price", cv.getAsDouble("sd_paidprice"));
				prodlist.put(prod);
			}
			jsonObject.put("prodlist", prodlist);
			json = jsonObject.toString();
		} catch (JSONException e) {
			json = null;
		}
		if (json == null) {
			rc.result = false;
			rc.mesg = submitFail + "：数据解析异常。";
			return rc;
		}
		String act = "returnGoods";
		// The sign is computed over the raw JSON before it is URL-encoded for the query.
		String sign = Function.getSign(act, json);
		try {
			json = URLEncoder.encode(json, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String[] result = HttpConnect.httpClientGet(Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign));
		// result[0] is the connection state, with 1 meaning connected, and result[1] is the reply
		// body.
		if (Integer.valueOf(result[0]) != 1) {
			rc.result = false;
			rc.mesg = submitFail + "：连接服务器失败。";
		} else {
			Bundle http = JsonParser.parseHttpRes(result[1]);
			// A state of 1 means accepted. Otherwise the server's mesg follows the submit-failure
			// prefix, or a format-error text when mesg is empty.
			rc.result = http.getInt("state") == 1;
			rc.mesg = http.getString("mesg");
			if (!rc.result) {
				rc.mesg = submitFail + "：" + (rc.mesg == null || rc.mesg.equals("") ? "数据格式错误" : rc.mesg);
			}
		}
		return rc;
	}

	/** 打印退货小票 */
	private void printReturn(String returnid) {
		// Ticket amounts use two decimals, for example 25 prints as 25.00.
		DecimalFormat df = new DecimalFormat("0.00");
		List<String> lines = new ArrayList<String>();
		lines.add(DapuPrinter.printTitle("退货单\n"));
		lines.add(DapuPrinter.printText("退货单号：" + returnid + "\n原销售单号：" + orderid + "\n"));
		for (ContentValues cv : mLines) {
			lines.add(DapuPrinter.printText(cv.getAsString("sd_prodname") + "  x" + subZero(cv.getAsDouble("ret_amount")) + "  " + df.format(lineMoney(cv)) + "\n"));
		}
		lines.add(DapuPrinter.printText("退款合计(元)：" + df.format(totalMoney()) + "\n\n\n\n"));
		PrintLooper loop = new PrintLooper();
		// The money-box flag, the return lines and the return module are all set before the looper
		// is started.
		loop.setIsOpenMoneyBox(true);
		loop.setReturnData(lines.toArray(new String[lines.size()]));
		loop.setModule(PrintLooper.MODULE_RETURN);
		PrintLooper.initLooper(loop, true);
		PrintLooper.print();
	}

	private class ThreadTask {
		public ThreadTask() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// returnGoods reads views and the activity, so the thread quits if the page is
					// already gone.
					if (isDestroy || getActivity() == null) {
						return;
					}
					final ResultClass rc = returnGoods();
					// Printing runs on this background thread, and only after the server accepted
					// the return.
					if (rc.result) {
						printReturn(rc.mesg);
					}
					// The page may have gone during the request, so the UI step is posted only if
					// it still exists, and it checks again when it runs.
					if (isDestroy || getActivity() == null) {
						return;
					}
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (isDestroy || getActivity() == null) {
								return;
							}
							removeLoading();
							// On success the whole window closes with RESULT_OK; on failure the
							// page stays open with the error tip, so the user can submit again.
							if (rc.result) {
								showTips("退货成功，退货单号：" + rc.mesg);
								getActivity().setResult(Activity.RESULT_OK);
								getActivity().finish();
								getActivity().overridePendingTransition(0, R.anim.goout_right);
							} else {
								showTips(rc.mesg);
							}
						}
					});
				}
			}).start();
		}
	}

	@Override
	public void onDestroyView() {
		isDestroy = true;
		// The loading view is removed together with the page.
		removeLoading();
		super.onDestroyView();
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
		if (isDestroy || getActivity() == null) {
			return;
		}
		((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.changing_title));
	}

	/** 返回退货向导 */
	@Override
	public void onBackClick() {
		// Returns to the CLASS_KEY fragment if the window has it, or else closes the window; no
		// result is set either way.
		if (isDestroy || getActivity() == null) {
			return;
		}
		closeShoftInputMode();
		String backClass = getArguments() != null ? getArguments().getString(WindowActivity.CLASS_KEY) : null;
		android.app.Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
		if (fragment != null) {
			((WindowActivity) getActivity()).showFragment(fragment, true, getClassName());
		} else {
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		}
	}

	@Override
	public void onConfirmClick() {
		// Confirm submits just as finish does.
		onFinishClick();
	}

	@Override
	public void onFinishClick() {
		if (isDestroy || getActivity() == null) {
			return;
		}
		closeShoftInputMode();
		submit();
	}

	@Override
	public void onCloseClick() {
	}
}
