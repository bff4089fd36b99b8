/*
 * Runs a form for entering a pre-sale (deposit) order: it fills the salesperson from the login,
 * collects product, quantity, total price, deposit, pay type, similar barcode, photo, supplier and
 * remark, and keeps the balance-due field in step with total and deposit. When the view is ready
 * it fetches the day's sale number on a background thread, caching it in shared preferences per
 * merchant and store, and shows it in the window title. Finishing validates the form, then either
 * asks for confirmation and posts the order, or for card pay starts an external payment app and
 * posts only after its signed reply checks out. The mDelay handler joins the steps: a delayed
 * setup message wires listeners and the printer, and the posting thread reports success or error
 * back through it. On success the fragment opens the cash drawer, clears the cached number and
 * closes its activity with RESULT_OK.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solritro.food.inc.Commission;
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.NetworkUtils;
import com.solritro.food.libs.SharedPreferenceUtil;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.PageFunction;
import com.solritro.food.pages.lib.PrinterSalesTicket;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.lib.SmartPrinter;
import com.solritro.food.pages.sql.MerchantStore;
import com.solritro.food.pages.sql.PictureInfo;
import com.solritro.food.zxing.CaptureActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Driven by the host WindowActivity through the top-bar listener (onFinishClick, onBackClick,
 * onTitle, setResults); isDestroy, mDelay, mPrompt and mLoading are inherited and shared by every
 * thread and callback here, so each asynchronous step re-checks isDestroy before touching views.
 */
@SuppressLint("DefaultLocale")
public class PreSaleNew extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
	public static final int PAGE_WIDTH = 615;
	/**
	 * Keys passed to asyncTask.execute; doInBackground echoes the key back as "what" so
	 * onPostExecute knows which job finished.
	 */
	private static final int ASYNCTASK_KEY_NEWPRESALE = 0;
	private static final int ASYNCTASK_KEY_QUERYLESHUA = 1;
	/**
	 * Setup message posted 300 ms after onActivityCreated so listeners and the printer are wired
	 * once the views exist.
	 */
	private static final int DELAYRUN_TIME_DEFAULT = 300;
	private static final int DELAYRUN_WHAT_DELAY = 0;
	/**
	 * Printer check runs 1500 ms after setup, giving OpenPort time before IsOpen is tested.
	 */
	private static final int DELAYRUN_TIME_CONNECTPRINTER = 1500;
	private static final int DELAYRUN_WHAT_CONNECTPRINTER = 1;
	/**
	 * Prefix of the preference key; the merchant and store ids are appended, e.g. merchant 12 and
	 * store 3 give "..._12_3", so each store keeps its own cached number.
	 */
	public static final String SP_KEY_ORDERID = "com.solritro.food.pages.AS_ORDERID";

	/**
	 * Message sent by mThread through mDelay when the server accepts the order; its handler starts
	 * the ASYNCTASK_KEY_NEWPRESALE job.
	 */
	private final int REQUEST_SALE_COMPLETE = 12580;
	/**
	 * Message sent by mThread when the server answers with a state other than 1; the handler shows
	 * resultBundle's "mesg".
	 */
	private final int REQUEST_ERROR = -1;
	/**
	 * Delay, in ms, before mThread's outcome is delivered to the UI handler.
	 */
	private final int REQUEST_TIME = 200; // 线程交互时间

	/**
	 * Request codes for startActivityForResult; onActivityResult branches on these values.
	 */
	public static final int _RESULT_SCANNING_PRODCODE = 0x0;// 扫描商品条码
	public static final int _SET_PRINTER = 0x2;// 设置打印机
	public static final int _SET_LESHUA = 0x3;// 设置乐刷
	public static final int _YEAHKA_PAY = 4;// 手刷支付
	public static final int RESULT_PHOTO_GRAPH = 1;// 拍照
	private ScrollView presaleNew_scroll;
	private EditText vSalePerson;
	private EditText vProdname;
	private EditText vCount;
	private EditText vTotalFee;
	private EditText vDeposit;
	/**
	 * Written only by the two fee watchers as "moneySign amount"; never read back for the order.
	 */
	private EditText vBalanDue;
	/**
	 * Tag holds the pay code, 0 for cash and 3 for bank card; getPayType reads it and
	 * onFinishClick routes code 3 to the card payment app.
	 */
	private TextView vPayType;
	private Button vCash;
	private Button vBank;
	private EditText vLikeCode;
	private Button vSearchCode;
	private ImageView vCodePic;
	/**
	 * Tag holds the chosen supplier id set by LeshuaSettingResult; it is sent as AS_SUPPLIER and
	 * stays null when no supplier was chosen.
	 */
	private EditText vSupplierInfo;
	private Button vSupplierInfoBtn;
	private EditText vRemark;
	private TextWatcher mDepositWather;
	private TextWatcher mTotalFeeWather;
	private String moneySign = "";
	/**
	 * Stays null when no printer is configured; every use checks for null and IsOpen first.
	 */
	private SmartPrinter mSmartPrinter = null;
	/**
	 * Empty until the sale number arrives, so validInput rejects finishing before then; written
	 * from both the worker thread in getBuyNoFromNetwork and the UI thread.
	 */
	private String SellNumber = "";
	/**
	 * Photo file name relative to PictureInfo.getPictureSrc(); when set, tapping the picture opens
	 * the viewer instead of taking a new photo.
	 */
	private String mPicName;
	/**
	 * Raw reply and parsed reply of the last order post, written by mThread; resultBundle supplies
	 * the error text to the REQUEST_ERROR handler.
	 */
	private String[] result = null;
	private Bundle resultBundle = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.pre_sale_new, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Order matters: views must be bound before the delayed setup message touches them, and
		// the sale-number fetch runs last because its result only updates the title.
		super.onActivityCreated(savedInstanceState);
		// Cleared here and set by destroy(); background threads, the handler and asyncTask drop
		// their work once it is true.
		isDestroy = false;
		initView();
		initDelay();
		setDelayLoadMessage();
		setBuyNo();
	}

	/**
	 * Returns the cached sale number for the logged-in merchant and store, or null when none was
	 * stored.
	 */
	private String getBuyNoShare() {
		SharedPreferenceUtil sp = new SharedPreferenceUtil(getActivity());
		Bundle loginInfo = UserAuth.getLoginInfo();
		String key = SP_KEY_ORDERID + "_" + loginInfo.getInt("merchantid") + "_" + loginInfo.getInt("storeid");
		return sp.read(key, null);
	}

	/**
	 * Fetches the number off the UI thread and re-checks isDestroy before the fetch, after it and
	 * again on the UI thread, since the fragment may be destroyed at any point; success stores the
	 * number and refreshes the title, failure shows the message as a tip.
	 */
	private void setBuyNo() {
		if (UserAuth.validLogin()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (!isDestroy) {
						final Purchase.ResultClass rc = getBuyNoFromNetwork();
						if (!isDestroy) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (!isDestroy) {
										if (rc.result) {
											SellNumber = rc.mesg;
											onTitle();
										} else {
											showTips(rc.mesg);
										}
									}
								}
							});
						}
					}
				}
			}).start();
		}
	}

	/**
	 * Reuses the cached number when it begins with today's date string from
	 * Function.getDateTime(2, null); otherwise asks the server with act "getBatchNum". On success
	 * rc.mesg carries the number, on failure a readable error.
	 */
	private Purchase.ResultClass getBuyNoFromNetwork() {
		Purchase.ResultClass rc = new Purchase.ResultClass();
		rc.result = true;
		rc.mesg = "销售单号成功";
		// Also assigns SellNumber as a side effect, from the calling worker thread.
		SellNumber = getBuyNoShare();
		String date = Function.getDateTime(2, null);
		// indexOf(date) == 0 is a prefix test, so a number cached on an earlier day is ignored and
		// a new one requested.
		if (SellNumber != null && SellNumber.indexOf(date) == 0) {
			rc.mesg = SellNumber;
		} else {
			Bundle loginInfo = UserAuth.getLoginInfo();
			JSONObject jsonObject = new JSONObject();
			String p = null;
			int versioncode = Function.getVersionCode(getActivity());
			String versionname = Function.getVersionName(getActivity());
			try {
				jsonObject.put("appversion", versioncode + "_" + versionname);
				jsonObject.put("appos", "android_pad_food");
				jsonObject.put("oper", loginInfo.getString("user"));
				jsonObject.put("deviceid", loginInfo.getString("deviceid"));
				jsonObject.put("OS_MERCHANTID", loginInfo.getInt("merchantid"));
				jsonObject.put("OS_STOREID", loginInfo.getInt("storeid"));
				jsonObject.put("OS_TYPE", "buyno");
				p = jsonObject.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (p != null) {
				String act = "getBatchNum";
				// The signature is computed over the plain JSON text, before URL encoding changes
				// it.
				String sign = Function.getSign(act, p);
				try {
					// If encoding fails, p stays as plain JSON and is still sent.
					p = URLEncoder.encode(p, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, p, sign);
				String[] result;
				// result[0] is "1" on a successful connection and result[1] holds the body.
				result = HttpConnect.httpClientGet(urlStr);
				// When destroyed meanwhile, rc keeps result true with the default text; setBuyNo
				// checks isDestroy before using it.
				if (!isDestroy) {
					if (Integer.valueOf(result[0]).intValue() != 1) {
						rc.result = false;
						rc.mesg = "获取销售单号失败(连接失败)";
					} else {
						Bundle http = JsonParser.parseHttpRes(result[1]);
						int state = http.getInt("state");
						if (state != 1) {
							rc.result = false;
							rc.mesg = http.getString("mesg");
							// An empty server message is replaced so the user never sees a blank
							// tip.
							rc.mesg = rc.mesg.equals("") ? "获取销售单号失败,数据格式错误." : rc.mesg;
						} else {
							rc.mesg = http.getString("mesg");
							// Caches the new number so later openings on the same day skip the
							// network.
							setBuyNoShare(rc.mesg, false);
						}
					}
				}
			} else {
				rc.result = false;
				rc.mesg = "获取销售单号失败(数据解析异常)";
			}
		}
		return rc;
	}

	/**
	 * With isRemove true the given string (callers pass "") is written, clearing the cache;
	 * otherwise an empty number is never stored. Returns what sp.insert returns, or false when
	 * nothing was written.
	 */
	private Boolean setBuyNoShare(String buyno, Boolean isRemove) {
		Boolean b = false;
		if (isRemove || !buyno.equals("")) {
			SharedPreferenceUtil sp = new SharedPreferenceUtil(getActivity());
			Bundle loginInfo = UserAuth.getLoginInfo();
			String key = SP_KEY_ORDERID + "_" + loginInfo.getInt("merchantid") + "_" + loginInfo.getInt("storeid");
			b = sp.insert(key, buyno);
		}
		return b;
	}

	private String getPostParam(String act, String param, String sign) {
		// The random "r" value makes every request string differ from the previous one.
		return "act=" + act + "&p=" + param + "&sign=" + sign + "&r=" + Math.random();
	}

	@SuppressLint("HandlerLeak")
	private void initDelay() {
		// Created on the UI thread, so messages sent from mThread are handled on the UI thread.
		mDelay = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!isDestroy) {
					switch (msg.what) {
					// Deferred setup: fee watchers, default cash pay, click listeners for the pay
					// and picture buttons, then the printer.
					case DELAYRUN_WHAT_DELAY:
						totalFeeChangeListener();
						depositFeeChangeListener();
						setCashPay();
						vCash.setOnClickListener(new Clicks());
						vBank.setOnClickListener(new Clicks());
						vSearchCode.setOnClickListener(new Clicks());
						vCodePic.setOnClickListener(new Clicks());
						// printer[1] and printer[0] build the SmartPrinter; printer[2] and
						// printer[3] are passed to InitDevice only when both parse as ints.
						String[] printer = PrinterSalesTicket.getPrinterInfo(getActivity());
						if (printer != null && printer.length >= 2) {
							mSmartPrinter = new SmartPrinter(getActivity().getApplicationContext(), printer[1], printer[0]);
							if (printer.length >= 4 && ValidData.validInt(printer[2] + "") && ValidData.validInt(printer[3] + "")) {
								mSmartPrinter.InitDevice(Integer.valueOf(printer[2] + ""), Integer.valueOf(printer[3] + ""));
							}
							mSmartPrinter.OpenPort();
							// Both branches schedule the printer check, so a missing printer still
							// leads to the setup prompt.
							setConnectPrinterDelayMessage();
						} else {
							setConnectPrinterDelayMessage();
						}
						break;
					case REQUEST_SALE_COMPLETE:
						// The server has already accepted the order; the task only opens the cash
						// drawer and then closes the page.
						new asyncTask().execute(ASYNCTASK_KEY_NEWPRESALE);
						break;
					case REQUEST_ERROR:
						String megs = "";
						if (resultBundle != null && resultBundle.containsKey("mesg")) {
							megs = resultBundle.getString("mesg");
						}
						// Error path: hide the loading view and show the server message, or an
						// empty prompt when none came back.
						removeLoading();
						showPrompt(megs);
						break;
					case DELAYRUN_WHAT_CONNECTPRINTER:
						// Asks to set up the printer only when no open printer exists and warning
						// 6 is still enabled; "do not prompt" in askSettingPrinter turns that
						// warning off.
						if ((mSmartPrinter != null && (mSmartPrinter == null || mSmartPrinter.IsOpen())) || !UserAuth.isWarnPrinter(6)) {
							break;
						}
						askSettingPrinter();
						break;
					}
				}
			}
		};
	}

	/**
	 * Runs either the cash-drawer step after a saved order or the local lookup of card-payment
	 * settings, chosen by params[0].
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);
			if (!isDestroy) {
				Boolean result = false;
				switch (params[0]) {
				case ASYNCTASK_KEY_NEWPRESALE:
					bundle.putInt("what", ASYNCTASK_KEY_NEWPRESALE);
					result = true;
					bundle.putBoolean("result", result);
					// Opens the drawer only on an open printer, so a missing printer never blocks
					// the save.
					if (result && mSmartPrinter != null && mSmartPrinter.IsOpen()) {
						mSmartPrinter.OpenMoneyBox();
					}
					break;
				case ASYNCTASK_KEY_QUERYLESHUA:
					bundle.putInt("what", ASYNCTASK_KEY_QUERYLESHUA);
					// Reads the settings from the local database, which is why this runs off the
					// UI thread.
					getPayInfo();
					break;
				}
			}
			return bundle;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Bundle res) {
			// If the fragment was destroyed before doInBackground ran, no "what" is set and what
			// stays -1, so nothing happens.
			if (!isDestroy) {
				removeLoading();
				int what = -1;
				if (res.containsKey("what")) {
					what = res.getInt("what");
				}
				switch (what) {
				case ASYNCTASK_KEY_QUERYLESHUA:
					removeLoading();
					break;
				case ASYNCTASK_KEY_NEWPRESALE:
					//清除保存的订单号
					setBuyNoShare("", true); 
					// Starts fetching a fresh number; the cache was just cleared, so the server is
					// asked.
					setBuyNo();
					showTips("新增预售单成功");
					Intent intent = new Intent();
					intent.putExtra("result", true);
					// Returns RESULT_OK with result=true to the caller before finishing the
					// activity.
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
					getActivity().overridePendingTransition(0, R.anim.goout_right);
					break;
				}
			}
		}
	}

	private void showPrompt(String mesg) {
		mPrompt = new Prompt(getActivity(), vSalePerson).setText(mesg).setSureButton("确定", null).show();
	}

	/**
	 * Binds all views, fills the salesperson from the login (empty when absent) and sets
	 * select-all-on-focus so typing replaces old values.
	 */
	private void initView() {
		presaleNew_scroll = (ScrollView) getActivity().findViewById(R.id.presaleNew_scroll);
		vSalePerson = (EditText) getActivity().findViewById(R.id.preSaleNew_saleperson);
		vProdname = (EditText) getActivity().findViewById(R.id.preSaleNew_prodname);
		vCount = (EditText) getActivity().findViewById(R.id.preSaleNew_count);
		vTotalFee = (EditText) getActivity().findViewById(R.id.preSaleNew_fee_total);
		vDeposit = (EditText) getActivity().findViewById(R.id.preSaleNew_fee_deposit);
		vBalanDue = (EditText) getActivity().findViewById(R.id.preSaleNew_fee_balance_due);
		vPayType = (TextView) getActivity().findViewById(R.id.preSaleNew_paytype);
		vCash = (Button) getActivity().findViewById(R.id.preSaleNew_paytype_cash);
		vBank = (Button) getActivity().findViewById(R.id.preSaleNew_paytype_bank);
		vLikeCode = (EditText) getActivity().findViewById(R.id.preSaleNew_likecode);
		vSearchCode = (Button) getActivity().findViewById(R.id.preSaleNew_likecode_search);
		vCodePic = (ImageView) getActivity().findViewById(R.id.preSaleNew_likecode_pic);
		vSupplierInfo = (EditText) getActivity().findViewById(R.id.preSaleNew_supplier_info);
		vSupplierInfoBtn = (Button) getActivity().findViewById(R.id.preSaleNew_supplier_info_get);
		vRemark = (EditText) getActivity().findViewById(R.id.preSaleNew_record);
		moneySign = getResources().getString(R.string.tv_money_sign);
		// saleperson
		Bundle loginInfo = UserAuth.getLoginInfo();
		String s = loginInfo.containsKey("user") ? loginInfo.getString("user") : "";
		vSalePerson.setText(s + "");
		vSalePerson.setSelectAllOnFocus(true);
		vCount.setSelectAllOnFocus(true);
		vTotalFee.setSelectAllOnFocus(true);
		vDeposit.setSelectAllOnFocus(true);
		vLikeCode.setSelectAllOnFocus(true);
		vSalePerson.setOnClickListener(new Clicks());
		vCount.setOnClickListener(new Clicks());
		vTotalFee.setOnClickListener(new Clicks());
		vDeposit.setOnClickListener(new Clicks());
		vSupplierInfoBtn.setOnClickListener(new Clicks());
		vLikeCode.setOnClickListener(new Clicks());
		// The barcode watcher is attached here, before the delayed setup, so scanner input is
		// cleaned from the first keystroke.
		setLikeCodeChange();
	}

	/**
	 * Cash uses pay code 0; only the opposite button stays visible, so the two buttons act as one
	 * toggle.
	 */
	private void setCashPay() {
		vPayType.setText(getResources().getString(R.string.preSaleNew_paytype_cash));
		vPayType.setTag(0);
		vCash.setVisibility(View.GONE);
		vBank.setVisibility(View.VISIBLE);
	}

	private void setBankPay() {
		vPayType.setText(getResources().getString(R.string.preSaleNew_paytype_bank));
		// Pay code 3 makes onFinishClick go to goLeshua instead of the confirmation prompt.
		vPayType.setTag(3);
		vCash.setVisibility(View.VISIBLE);
		vBank.setVisibility(View.GONE);
	}

	/**
	 * Recomputes balance due as total minus deposit; e.g. total 100 and deposit 30 show "moneySign
	 * 70", while deposit 120 shows a tip and leaves the balance unchanged.
	 */
	private void totalFeeChangeListener() {
		mTotalFeeWather = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String fee = (s + "").trim();
				// An invalid price leaves the balance as it was.
				if (ValidData.validPrice(fee)) {
					double balandue = getDouble(fee) - getDouble(getDeposit());
					if (balandue < 0) {
						showTips("定金不能大于总货款");
					} else {
						vBalanDue.setText(moneySign + " " + formatDouble(balandue));
					}
				}
			}
		};
		vTotalFee.addTextChangedListener(mTotalFeeWather);
	}

	/**
	 * Recomputes balance due from the typed deposit; this path has no negative check, and
	 * validInput rejects a deposit larger than the total when finishing.
	 */
	private void depositFeeChangeListener() {
		mDepositWather = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String fee = (s + "").trim();
				if (ValidData.validPrice(fee)) {
					vBalanDue.setText(moneySign + " " + formatDouble(getDouble(getTotalFee()) - getDouble(fee)));
				}
			}
		};
		vDeposit.addTextChangedListener(mDepositWather);
	}

	private void removeConnectPrinterDelayMessage() {
		removeDelayMessage(DELAYRUN_WHAT_CONNECTPRINTER);
	}

	private void setDelayLoadMessage() {
		setDelayMessage(DELAYRUN_WHAT_DELAY, DELAYRUN_TIME_DEFAULT);
	}

	private void setConnectPrinterDelayMessage() {
		setDelayMessage(DELAYRUN_WHAT_CONNECTPRINTER, DELAYRUN_TIME_CONNECTPRINTER);
	}

	/**
	 * The settings button is clickable only when bit 2 of the setting-module permission is set,
	 * e.g. permission 3 gives 3 & 2 = 2 and is clickable, permission 1 is not.
	 */
	private void askSettingPrinter() {
		Bundle loginInfo = UserAuth.getLoginInfo();
		Boolean clickable = loginInfo.containsKey(Commission.MODULE_ID_SETTING + "") && (loginInfo.getInt(Commission.MODULE_ID_SETTING + "") & 2) > 0;
		mPrompt = new Prompt(getActivity(), vBank, clickable).setSureButton(getResources().getString(R.string.sales_settingprinter), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment fragment = null;
				// SkipLeshua replaces the null with a new fragment chosen by the class name.
				SkipLeshua(fragment, new Bundle(), "PrinterSetting");
			}
		}).setNeverButton(getActivity().getResources().getString(R.string.donot_prompt), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserAuth.closeWarnPrinter(6);
			}
		}).setCloseButton(getActivity().getResources().getString(R.string.close), null).setText(getResources().getString(R.string.sales_ask_settingprinter)).show();
	}
	
	/**
	 * trim() removes surrounding whitespace, including newlines a scanner may append; when
	 * cleaning changes the text, the value goes through PageFunction.getAllBarcode, is written
	 * back and fully selected, and the keyboard closes.
	 */
	private void setLikeCodeChange() {
		TextWatcher likeCodeWather = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String prod = s + "";
				String dest = prod.trim().replace("\\n", "").replace("\\r", "") + "";
				// Text that is blank after cleaning is left as typed.
				if (!dest.isEmpty() && !prod.equals(dest)) {
					dest = PageFunction.getAllBarcode(dest);
					vLikeCode.setText(dest);
					Selection.selectAll(vLikeCode.getText());
					closeShoftInputModeNew();
				}
			}
		};
		vLikeCode.addTextChangedListener(likeCodeWather);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	private String getSellNumber() {
		return SellNumber;
	}

	private String getSalePerson() {
		return vSalePerson.getText().toString().trim();
	}

	private String getProdname() {
		return vProdname.getText().toString().trim();
	}

	private String getCount() {
		return vCount.getText().toString().trim();
	}

	private String getTotalFee() {
		return vTotalFee.getText().toString().trim();
	}

	private String getDeposit() {
		return vDeposit.getText().toString().trim();
	}

	private int getPayType() {
		// Without a tag the pay type counts as cash (0).
		return vPayType.getTag() != null ? (Integer) vPayType.getTag() : 0;
	}

	private String getLikeCode() {
		return vLikeCode.getText().toString().trim();
	}

	private String getRemark() {
		return vRemark.getText().toString().trim();
	}

	/**
	 * Yields 0 for anything that is neither a valid price nor amount, and for strings starting
	 * with "0" whose second character is not "."; e.g. "05" gives 0, "0.5" gives 0.5.
	 */
	private Double getDouble(String numStr) {
		numStr = (ValidData.validPrice(numStr) || ValidData.validAmount(numStr)) && !(numStr.indexOf("0") == 0 && numStr.indexOf(".") != 1) ? numStr : "0";
		return Double.valueOf(numStr + "");
	}

	/**
	 * The first failing check throws with its message, shown as a tip; the runtime exceptions
	 * caught below fail the check without a tip.
	 */
	private Boolean validInput() {
		Boolean result = true;
		StringBuffer mesg = new StringBuffer();
		try {
			// Fails until setBuyNo has delivered a number.
			if (getSellNumber().equals("")) {
				throw new Exception("销售单号错误");
			}
			if (getSalePerson().equals("") || !ValidData.validIndectChar(getSalePerson())) {
				throw new Exception("请输入合法的导购员信息");
			}
			if (getProdname().equals("") || !ValidData.validIndectChar(getProdname())) {
				throw new Exception("请输入合法的商品名称");
			}
			if (!ValidData.validAmount(getCount())) {
				throw new Exception("请输入正确的数量，最多3位小数");
			}
			// Parsing is safe here because validAmount passed on the line before.
			if (Double.valueOf(getCount()) <= 0) {
				throw new Exception("请输入大于0的数量");
			}

			// 总货款
			if (!ValidData.validPrice(getTotalFee()) || (getTotalFee().indexOf("0") == 0 && getTotalFee().indexOf(".") != 1) || Double.valueOf(getTotalFee()) <= 0) {
				throw new Exception("请输入合法的总货款");
			}
			// Same rules as the total: no leading zero unless followed by ".", and the value must
			// be above 0, so a deposit is required.
			if (!ValidData.validPrice(getDeposit()) || (getDeposit().indexOf("0") == 0 && getDeposit().indexOf(".") != 1) || Double.valueOf(getDeposit()) <= 0) {
				throw new Exception("请输入合法的订金金额");
			}
			// Uses getDouble, so both sides have passed the leading-zero rule above.
			if (getDouble(getDeposit()) > getDouble(getTotalFee())) {
				throw new Exception("定金不能大于总货款");
			}
			// Only cash (0) and bank card (3) are accepted.
			if (getPayType() != 0 && getPayType() != 3) {
				throw new Exception("请选择支付方式");
			}
			// Optional fields are checked only when filled in.
			if (!getLikeCode().equals("") && !ValidData.validIndectChar(getLikeCode())) {
				throw new Exception("请输入合法的相似条码");
			}
			if (!getRemark().equals("") && !ValidData.validIndectChar(getRemark())) {
				throw new Exception("请输入合法的备注信息");
			}
		} catch (NullPointerException np) {
			System.out.println("validInput->NullPointerException " + np.getMessage());
			result = false;
		} catch (ClassCastException cc) {
			System.out.println("validInput->ClassCastException " + cc.getMessage());
			result = false;
		} catch (IllegalStateException is) {
			System.out.println("validInput->IllegalStateException " + is.getMessage());
			result = false;
		} catch (Resources.NotFoundException ne) {
			System.out.println("validInput->NotFoundException " + ne.getMessage());
			result = false;
		} catch (Exception e) {
			mesg.append(e.getMessage() + "");
			result = false;
		}
		if (!result && !mesg.toString().equals("")) {
			showTips(mesg.toString());
		}
		return result;
	}

	/**
	 * Takes the first MerchantStore row and stores its payment settings with
	 * UserAuth.setLeshuaInfo only when all four values are non-empty; goLeshua and
	 * onActivityResult read them back through getLeshuaInfo.
	 */
	private void getPayInfo() {
		DatabaseHelper dh = getDh();
		List<ContentValues> store = MerchantStore.query(dh.getDb());
		// The database is released right after the query; the rows are already in the returned
		// list.
		dbDestory(dh);
		String paymeshid = "";
		String payuser = "";
		String paypass = "";
		String paykey = "";
		if (store.size() > 0) {
			paymeshid = store.get(0).getAsString("ms_paymeshid").trim();
			payuser = store.get(0).getAsString("ms_payuser").trim();
			paypass = store.get(0).getAsString("ms_paypass").trim();
			paykey = store.get(0).getAsString("ms_paykey").trim();
		}
		if (paymeshid.length() > 0 && payuser.length() > 0 && paypass.length() > 0 && paykey.length() > 0) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("status", true);
			bundle.putString("paymeshid", paymeshid);
			bundle.putString("payuser", payuser);
			bundle.putString("paypass", paypass);
			bundle.putString("paykey", paykey);
			UserAuth.setLeshuaInfo(bundle);
		}
	}

	// 拍照
	private void photoGraph() {
		// Nothing happens when the picture directory cannot be used.
		if (PictureInfo.createDirSDCard()) {
			// An existing photo opens in ViewPhoto; otherwise GetPhoto is started and its file
			// name comes back under RESULT_PHOTO_GRAPH.
			if (mPicName != null && mPicName.length() > 0) {
				Intent intent = new Intent(getActivity(), ViewPhoto.class);
				intent.putExtra(GetPhoto.PHOTO_PATH, PictureInfo.getPictureSrc() + "/" + mPicName);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.goin_right, 0);
			} else {
				Intent intent = new Intent(getActivity(), GetPhoto.class);
				intent.putExtra(GetPhoto.PHOTO_FROM, 10004);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(intent, RESULT_PHOTO_GRAPH);
				getActivity().overridePendingTransition(R.anim.goin_right, 0);
			}
		}
	}

	// 选择供应商
	private void selectSupplier() {
		// The class and replace keys let the host route the chosen supplier back;
		// LeshuaSettingResult expects "SelectSupplier" as the replace key in the bundle given to
		// setResults.
		Bundle args = new Bundle();
		args.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", "PreSaleNew");
		args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectSupplier");
		Fragment fragment = new SelectSupplier();
		fragment.setArguments(args);
		((TextView)getActivity().findViewById(R.id.windowTop_center_bottom)).setVisibility(View.GONE);
		((TextView)getActivity().findViewById(R.id.windowTop_center_top)).setVisibility(View.GONE);
		((TextView)getActivity().findViewById(R.id.windowTop_center)).setVisibility(View.VISIBLE);
		((WindowActivity)getActivity()).showFragment(fragment,false);
	}
	/**
	 * Reuses one Loading view and only changes its text.
	 */
	private void showLoding(String mesg) {
		if (mLoading == null)
			mLoading = new Loading(getActivity(), vSalePerson);
		mLoading.setText(mesg);
		mLoading.show();
	}

	@Override
	@SuppressLint("DefaultLocale")
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		if (!isDestroy) {
			// A result code of 0 (cancelled) ends handling for every request type.
			if (resCode == 0) {
				return;
			}
			// Reply from the card payment app: rebuilds a map from the keys present, signs it with
			// the stored pay key and accepts the payment only when all checks below pass.
			if (reqCode == _YEAHKA_PAY) {
				Bundle bundle = data.getExtras();
				String user_name = bundle.containsKey("user_name") ? bundle.getString("user_name") : "";// 用户名//
				// Presence is tested on the bundle, while the value is read through getStringExtra
				// on the same extras.
				String match_id = bundle.containsKey("match_id") ? data.getStringExtra("match_id") : "";// match_id//
				String match_name = bundle.containsKey("match_name") ? data.getStringExtra("match_name") : "";// 商户名称//
				String match_order_id = bundle.containsKey("match_order_id") ? data.getStringExtra("match_order_id") : "";// 商户订单号//
				String batch_id = bundle.containsKey("batch_id") ? data.getStringExtra("batch_id") : "";// 批次号//
				String transaction_time = bundle.containsKey("transaction_time") ? data.getStringExtra("transaction_time") : "";// 交易时间//
				String reference_id = bundle.containsKey("reference_id") ? data.getStringExtra("reference_id") : "";// 参考号//
				String bank_name = bundle.containsKey("bank_name") ? data.getStringExtra("bank_name") : "";// 银行名称//
				String terminal_id = bundle.containsKey("terminal_id") ? data.getStringExtra("terminal_id") : "";// 终端号//
				String bank_no = bundle.containsKey("bank_no") ? data.getStringExtra("bank_no") : "";// 卡号//
				String pay_amount = bundle.containsKey("pay_amount") ? data.getStringExtra("pay_amount") : "";// 交易金额//
				String screen_show_type = bundle.containsKey("screen_show_type") ? data.getStringExtra("screen_show_type") : "";
				String client_order_id = bundle.containsKey("client_order_id") ? data.getStringExtra("client_order_id") : "";// 商户订单号//
				String client_content = bundle.containsKey("client_content") ? data.getStringExtra("client_content") : "";// 客户内容//
				String openpos_sign = bundle.containsKey("openpos_sign") ? data.getStringExtra("openpos_sign") : "";// 签名//
				String error_code = bundle.containsKey("error_code") ? data.getStringExtra("error_code") : "";// 错误代码 0 交易成功 其他都是失败//
				String pay_type = bundle.containsKey("pay_type") ? data.getStringExtra("pay_type") : "";// 支付交易类型//

				// Only keys the reply carried go into the map, and openpos_sign is left out
				// because it is the value being checked.
				Map<String, String> map = new HashMap<String, String>();
				if (bundle.containsKey("user_name")) {
					map.put("user_name", user_name);
				}
				if (bundle.containsKey("match_id")) {
					map.put("match_id", match_id);
				}
				if (bundle.containsKey("match_name")) {
					map.put("match_name", match_name);
				}
				if (bundle.containsKey("match_order_id")) {
					map.put("match_order_id", match_order_id);
				}
				if (bundle.containsKey("batch_id")) {
					map.put("batch_id", batch_id);
				}
				if (bundle.containsKey("transaction_time")) {
					map.put("transaction_time", transaction_time);
				}
				if (bundle.containsKey("reference_id")) {
					map.put("reference_id", reference_id);
				}
				if (bundle.containsKey("terminal_id")) {
					map.put("terminal_id", terminal_id);
				}
				if (bundle.containsKey("bank_name")) {
					map.put("bank_name", bank_name);
				}
				if (bundle.containsKey("bank_no")) {
					map.put("bank_no", bank_no);
				}
				if (bundle.containsKey("pay_amount")) {
					map.put("pay_amount", pay_amount);
				}
				if (bundle.containsKey("screen_show_type")) {
					map.put("screen_show_type", screen_show_type);
				}
				if (bundle.containsKey("client_order_id")) {
					map.put("client_order_id", client_order_id);
				}
				if (bundle.containsKey("client_content")) {
					map.put("client_content", client_content);
				}
				if (bundle.containsKey("error_code")) {
					map.put("error_code", error_code);
				}
				if (bundle.containsKey("pay_type")) {
					map.put("pay_type", pay_type);
				}
				String payKey = "YOUR_PAY_KEY";
				if (UserAuth.validLeShuaInfo()) {
					Bundle leshuaInfo = UserAuth.getLeshuaInfo();
					payKey = leshuaInfo.getString("paykey");
				}
				// Both signatures are upper-cased, so the comparison ignores letter case.
				String sign = Function.getPayAppResSign(map, payKey).toUpperCase();
				// The payment counts only when error_code is "0", the order id matches the current
				// SellNumber and the signature matches; any mismatch shows the failure prompt and
				// nothing is saved.
				if (!error_code.equals("0") || !getSellNumber().equals(client_order_id) || !openpos_sign.toUpperCase().equals(sign)) {
					// Waits 300 ms on a worker thread, then shows the prompt on the UI thread.
					new Thread() {
						public void run() {
							try {
								Thread.sleep(300);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mPrompt = new Prompt(getActivity(), vBank).setSureButton(getResources().getString(R.string.confirm), null).setText(getResources().getString(R.string.sales_pay_fail)).show();
								}
							});
						}
					}.start();
				} else {
					saveNewPresale();
				}
			} else if (reqCode == _RESULT_SCANNING_PRODCODE) {
				// A non-empty scan is written into the barcode field, which runs the barcode
				// watcher.
				String prodcode = data.hasExtra("value") ? data.getStringExtra("value").trim() : "";
				if (prodcode.length() > 0)
					vLikeCode.setText(prodcode + "");
			} else if (reqCode == RESULT_PHOTO_GRAPH) {
				// A returned file name is kept only if the file exists; otherwise mPicName is
				// reset so the next tap takes a new photo.
				if (resCode == Activity.RESULT_OK) {
					mPicName = data.getStringExtra(GetPhoto.PHOTO_PATH);
					if (mPicName != null && mPicName.length() != 0) {
						File f = new File(PictureInfo.getPictureSrc(), mPicName);
						if (!f.exists()) {
							mPicName = null;
						} else {
							showPic();
						}
					}
				}
			}
		}
	}

	/**
	 * Decodes the saved photo and crops it to the image view's current size before showing it.
	 */
	private void showPic() {
		if (mPicName != null && mPicName.length() > 0) {
			Bitmap bitmap = BitmapFactory.decodeFile(PictureInfo.getPictureSrc() + "/" + mPicName);
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, vCodePic.getWidth(), vCodePic.getHeight());
			if (bitmap != null) {
				vCodePic.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Unregisters the printer's USB receiver when open, cancels a pending printer check and marks
	 * the fragment destroyed so queued work stops.
	 */
	private void destroy() {
		if (mSmartPrinter != null && mSmartPrinter.IsOpen()) {
			mSmartPrinter.destoryUsbDeviceBroadcastReceiver();
		}
		removeConnectPrinterDelayMessage();
		isDestroy = true;
	}

	@Override
	public void onDestroy() {
		destroy();
		super.onDestroy();
		System.gc();
	}

	/**
	 * A press hides the keyboard; the event is then passed on to the activity.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			closeShoftInputModeNew();
		}
		return getActivity().onTouchEvent(event);
	}

	private void closeShoftInputModeNew() {
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// getCurrentFocus() returns null when nothing has focus, and the instanceof test is then
		// false, so no token is read from null.
		if (getActivity().getCurrentFocus() instanceof View) {
			if (inputMethodManager.isActive()) {
				inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	/**
	 * Prompts to enter card-payment settings; the confirm button is clickable only with bit 2 of
	 * the setting-module permission, as in askSettingPrinter.
	 */
	private void goSetLeshuaInfo() {
		Bundle loginInfo = UserAuth.getLoginInfo();
		Boolean clickable = loginInfo.containsKey(Commission.MODULE_ID_SETTING + "") && (loginInfo.getInt(Commission.MODULE_ID_SETTING + "") & 2) > 0;
		mPrompt = new Prompt(getActivity(), vSalePerson, clickable).setSureButton(getResources().getString(R.string.prompt_confirm), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment fragment = null;
				SkipLeshua(fragment, new Bundle(), "LeshuaSetting");
			}
		}).setCloseButton(getResources().getString(R.string.close), null).setText(getResources().getString(R.string.sales_isset_payinfo)).show();
	}

	/**
	 * The fragment argument is ignored and replaced: "LeshuaSetting" opens LeshuaSetting, any
	 * other name opens PrinterSetting with SETRESULT set. The form is hidden; showScroll is the
	 * public call that shows it again.
	 */
	private void SkipLeshua(Fragment fragment, Bundle args, String className) {
		args.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", "PreSaleNew");
		args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", className);
		args.putString("sales", "PreSaleNew");
		if (className.equals("LeshuaSetting")) {
			fragment = new LeshuaSetting();
		} else {
			fragment = new PrinterSetting();
			args.putBoolean("com.solritro.food.pages.PrinterSetting.SETRESULT", true);
		}
		fragment.setArguments(args);
		hideScroll();
		((TextView)getActivity().findViewById(R.id.windowTop_center_bottom)).setVisibility(View.GONE);
		((TextView)getActivity().findViewById(R.id.windowTop_center_top)).setVisibility(View.GONE);
		((TextView)getActivity().findViewById(R.id.windowTop_center)).setVisibility(View.VISIBLE);
		((WindowActivity)getActivity()).showFragment(fragment,false);
		getActivity().overridePendingTransition(R.anim.goin_right, 0);
	}
	
	public void showScroll() {
		presaleNew_scroll.setVisibility(View.VISIBLE);
	}
	
	private void hideScroll() {
		presaleNew_scroll.setVisibility(View.GONE);
	}

	/**
	 * Sends the deposit in cents: e.g. "12.5" becomes 1250.0, whose text before "." gives "1250".
	 */
	private void goLeshua() {
		Map<String, String> map = new HashMap<String, String>();
		// 金额转换为分
		String onlinePay = Double.valueOf(getDeposit() + "") * 100 + "";
		map.put("client_content", "优购支付");
		map.put("client_order_id", getSellNumber());
		map.put("match_id", "");
		map.put("pay_amount", onlinePay.substring(0, onlinePay.indexOf(".")));
		map.put("screen_show_type", "0");
		map.put("user_name", "");
		map.put("user_pwd", "");
		map.put("paytype", "0");
		// Without stored payment settings the user is asked to set them up instead.
		if (UserAuth.validLeShuaInfo()) {
			Bundle leshuaInfo = UserAuth.getLeshuaInfo();
			map.put("match_id", leshuaInfo.getString("paymeshid"));
			map.put("user_name", leshuaInfo.getString("payuser"));
			map.put("user_pwd", leshuaInfo.getString("paypass"));
			String payKey = leshuaInfo.getString("paykey");
			// Only shows a prompt when the payment app is not installed.
			if (!PageFunction.leposAppIsInstall(getActivity())) {
				mPrompt = new Prompt(getActivity(), vSalePerson).setSureButton(getResources().getString(R.string.prompt_confirm), null).setText(getResources().getString(R.string.sales_no_leshua)).show();
			} else {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName("com.yeahka.mach.android.openpos", "com.yeahka.mach.android.openpos.CallFromApp"));
				intent.putExtra("user_name", map.get("user_name"));
				intent.putExtra("user_pwd", map.get("user_pwd"));
				intent.putExtra("match_id", map.get("match_id"));
				intent.putExtra("pay_amount", map.get("pay_amount"));
				intent.putExtra("pay_type", 0);
				intent.putExtra("client_order_id", map.get("client_order_id"));
				intent.putExtra("client_content", map.get("client_content"));
				intent.putExtra("screen_show_type", map.get("screen_show_type"));
				intent.putExtra("pay_type", map.get("pay_type"));
				// The signature covers the whole map and is computed before map.clear() empties
				// it.
				intent.putExtra("openpos_sign", Function.getPayAppSign(map, payKey));
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				map.clear();
				// The cached sale number is cleared and a new fetch started before the payment app
				// opens.
				setBuyNoShare("", true); 
				setBuyNo();
				try {
					// If the app cannot be started, the exception is only printed.
					startActivityForResult(intent, _YEAHKA_PAY);
					getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		} else {
			goSetLeshuaInfo();
		}
	}

	/**
	 * Builds the order map from the form and login, signs it with act "advance", posts it, and
	 * reports the outcome to mDelay: state 1 sends REQUEST_SALE_COMPLETE, other states send
	 * REQUEST_ERROR.
	 */
	public class mThread extends Thread {
		@Override
		public void run() {
			super.run();
			Map<String, Object> map = new HashMap<String, Object>();
			int versioncode = Function.getVersionCode(getActivity());
			String versionname = Function.getVersionName(getActivity());
			Bundle userBundle = UserAuth.getLoginInfo();
			int merchantid = userBundle.getInt("merchantid");
			String oper = userBundle.getString("user");
			String mDeviceid = userBundle.getString("deviceid");
			int storeid = userBundle.getInt("storeid");

			map.put("APPVERSION", versioncode + "_" + versionname);
			map.put("APPOS", "android_pad_food");
			map.put("OPER", oper);
			map.put("DEVICEID", mDeviceid);
			map.put("AS_MERCHANTID", merchantid);
			map.put("AS_STOREID", storeid);
			map.put("AS_SALES", getSalePerson());
			map.put("AS_ORDERID", SellNumber);
			map.put("AS_PRODNAME", getProdname());
			map.put("AS_PRODCODE", getLikeCode());
			map.put("AS_PAYTYPE", getPayType());
			// validInput has checked these formats on every path that reaches saveNewPresale.
			map.put("AS_AMOUNT", Double.valueOf(getCount()));
			map.put("AS_TOTALPRICE", Double.valueOf(getTotalFee()));
			map.put("AS_DEPOSIT", Double.valueOf(getDeposit()));
			map.put("AS_SUPPLIER", vSupplierInfo.getTag());
			map.put("AS_REMARK", getRemark());

			String act = "advance";
			// Sign and encoded parameters come from the same map, so the map must not change
			// between these two calls.
			String sign = Function.getSign(act, map);
			String p = Function.getP(map);
			String temp = getPostParam(act, p, sign);
			result = HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN, temp);
			// Stored in the field so the REQUEST_ERROR handler can read the server message later.
			resultBundle = JsonParser.parseHttpRes(result[1]);
			int what = REQUEST_ERROR;
			if (Integer.valueOf(result[0]) == 0) {
				what = 0;
			} else {
				if (resultBundle.getInt("state") == 1) {
					what = REQUEST_SALE_COMPLETE;
				} else {
					what = REQUEST_ERROR;
				}
			}
			// Runs on a worker thread, so the outcome is handed to the UI thread through the
			// handler after REQUEST_TIME ms.
			setDelayMessage(what, REQUEST_TIME);
		}
	}

	/**
	 * Shows the loading view, then posts on mThread; the handler clears the loading view on error.
	 */
	private void saveNewPresale() {
		showLoding("正在保存预售单");
		new mThread().start();
	}

	/**
	 * Requires a network, then a valid form; card pay goes to the payment app first, cash asks for
	 * confirmation before posting.
	 */
	public void onFinishClick() {
		if (!NetworkUtils.isConnectInternet(getActivity())) {
			showTips(getResources().getString(R.string.network_error));
		} else {
			if (validInput()) {
				if (getPayType() == 3) {
					goLeshua();
				} else {
					mPrompt = new Prompt(getActivity(), vSalePerson).setSureButton(getResources().getString(R.string.prompt_confirm), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							saveNewPresale();
						}
					}).setCloseButton(getResources().getString(R.string.close), null).setText("请确认是否要生成预售单？").show();
				}
			}
		}
	}

	/**
	 * Closes without setting a result.
	 */
	public void onBackClick() {
		getActivity().finish();
	}

	public void onConfirmClick() {

	}

	public void onCloseClick() {

	}

	/**
	 * Shows the page title and the current sale number, which is empty before the fetch ends.
	 */
	@Override
	public void onTitle() {
		((TextView)getActivity().findViewById(R.id.windowTop_center_top)).setText(getResources().getString(R.string.preSale_new));
		((TextView)getActivity().findViewById(R.id.windowTop_center_bottom)).setText("销售单号：" + SellNumber);
	}

	@Override
	public String getClassName() {
		return "PreSaleNew";
	}

	/**
	 * Restores the two-line title hidden by selectSupplier and SkipLeshua, then handles the
	 * returned bundle.
	 */
	@Override
	public void setResults(Bundle bundle) {
		onTitle();
		((TextView)getActivity().findViewById(R.id.windowTop_center)).setVisibility(View.GONE);
		((TextView)getActivity().findViewById(R.id.windowTop_center_bottom)).setVisibility(View.VISIBLE);
		((TextView)getActivity().findViewById(R.id.windowTop_center_top)).setVisibility(View.VISIBLE);
		LeshuaSettingResult(bundle);
	}
	
	/**
	 * Dispatches on the replace key; each branch clears the bundle so the same result is handled
	 * only once.
	 */
	private void LeshuaSettingResult(Bundle bundle) {
		if(bundle.containsKey("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY")) {
			String replace = bundle.getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY");
			if(replace.equals("LeshuaSetting")) {
				if (bundle.containsKey("result")) {
					if (bundle.getBoolean("result")) {
						// After settings were saved, reloads them from the local store.
						getPayInfo();
					}
					bundle.clear();
				}
			}else if (replace.equals("PrinterSetting") || replace.equals("PrinterNames")) {
				if (bundle.containsKey("result")) {
					// After printer setup the existing mSmartPrinter is not rebuilt, so the prompt
					// appears again while it is null or closed and warning 6 is on.
					if (bundle.getBoolean("result") && (mSmartPrinter == null || (mSmartPrinter != null && !mSmartPrinter.IsOpen())) && UserAuth.isWarnPrinter(6)) {
						askSettingPrinter();
					}
					bundle.clear();
				}
			}else if (replace.equals("SelectSupplier")) {
				// Keeps the supplier id in the tag for AS_SUPPLIER and shows the name.
				vSupplierInfo.setTag(bundle.getInt("com.solritro.food.pages.SelectSupplier.KEY"));
				vSupplierInfo.setText(bundle.getString("com.solritro.food.pages.SelectSupplier.NAME"));
				bundle.clear();
			}
		}
	}
	
	/**
	 * One listener for all form views, keyed by view id; it first removes any loading view.
	 */
	private class Clicks implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (!isDestroy) {
				removeLoading();
				switch (v.getId()) {
				case R.id.preSaleNew_saleperson:
					// Re-setting the text and selecting it all makes a tap select the whole value,
					// so typing replaces it.
					vSalePerson.setText(vSalePerson.getText());
					Selection.selectAll(vSalePerson.getText());
					break;
				case R.id.preSaleNew_count:
					vCount.setText(vCount.getText());
					Selection.selectAll(vCount.getText());
					break;
				case R.id.preSaleNew_fee_total:
					vTotalFee.setText(vTotalFee.getText());
					Selection.selectAll(vTotalFee.getText());
					break;
				case R.id.preSaleNew_fee_deposit:
					vDeposit.setText(vDeposit.getText());
					Selection.selectAll(vDeposit.getText());
					break;
				case R.id.preSaleNew_likecode:
					vLikeCode.setText(vLikeCode.getText());
					Selection.selectAll(vLikeCode.getText());
					break;
				case R.id.preSaleNew_paytype_cash:
					closeShoftInputModeNew();
					setCashPay();
					break;
				case R.id.preSaleNew_paytype_bank:
					closeShoftInputModeNew();
					setBankPay();
					// When no payment settings are held yet, they are loaded from the local store
					// in the background.
					if (!UserAuth.validLeShuaInfo()) {
						showLoding("正在获取刷卡信息");
						new asyncTask().execute(ASYNCTASK_KEY_QUERYLESHUA);
					}
					break;
				case R.id.preSaleNew_likecode_pic:
					closeShoftInputModeNew();
					photoGraph();
					break;
				case R.id.preSaleNew_supplier_info_get: 
					closeShoftInputModeNew();
					selectSupplier();
					break;
				// Opens the barcode scanner; its value returns through onActivityResult under
				// _RESULT_SCANNING_PRODCODE.
				case R.id.preSaleNew_likecode_search:
					closeShoftInputModeNew();
					Intent intent = new Intent();
					intent.setClass(v.getContext(), CaptureActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivityForResult(intent, _RESULT_SCANNING_PRODCODE);
					getActivity().overridePendingTransition(R.anim.goin_right, 0);
					break;
				}
			}
		}
	}
}
