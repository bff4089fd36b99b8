/*
 * Shows one advance-sale order and lets the user attach a product barcode or confirm that the
 * balance has been paid. Network work runs on mThread: it posts a signed request, stores the
 * parsed reply in the shared field bd, and passes a result code to setDelayMessage, which the
 * mDelay handler receives. When the reply is an order, the handler starts asyncTask, which parses
 * bd into mOrders and renders it. Rendering may start a second asyncTask that reads the supplier
 * from the local database into mSupplier. The finish button asks for confirmation and sends a
 * state change; on success the host activity finishes with RESULT_OK. Once onDestroy sets
 * isDestroy, the handler, tasks and click handlers leave the views alone.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.R;
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.PageFunction;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.AdvanceSales;
import com.solritro.food.pages.sql.SupplierDetail;
import com.solritro.food.zxing.CaptureActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreSaleDetail extends BasicFragment implements
		WindowFrameTop.OnWindowFrameTopActionListener {

	/**
	 * These codes serve three roles: mThread's request type, the what of handler messages and
	 * asyncTask's parameter. COMPLETE is 999, so it never collides with REQUEST_ERROR (-1).
	 */
	private final static int ASYNCTASK_KEY_QUERYPRESALES = 0;
	private final static int ASYNCTASK_KEY_QUERYSUPPLIER = 1;
	private final static int ASYNCTASK_KEY_COMPLETE = 999;

	/**
	 * Request code for the barcode scanner, matched in onActivityResult.
	 */
	public static final int _RESULT_SCANNING_PRODCODE = 0;
	public final static int PAGE_WIDTH = 615;

	private String mOrderid, moneySign = "";
	/**
	 * Order fields keyed by as_* names. queryPreSales replaces the whole object, and the render
	 * and finish logic read it.
	 */
	private ContentValues mOrders;
	/**
	 * Starts empty so size checks report no supplier until querySupplierInfo finds a row.
	 */
	private ContentValues mSupplier = new ContentValues();
	private RelativeLayout layout_parent;
	/**
	 * Set in destroy; every callback checks it before touching views.
	 */
	private Boolean isDestroy = false;

	private TextView vOrderid, vSalePerson, vProdname, vCount,
			vTotalFee, vDeposit, vBalanDue, vOrderSucDes, vPaytime, vProdcode,
			vSupplierInfo, vContact, vBankname, vBankAccount, vBankCode, vRemark;

	private Button vProdcodeSearch;
	private EditText vProdcodeInput;
	/**
	 * Raw reply from HttpConnect: index 0 is a status parsed as an integer (0 means the request
	 * failed), and index 1 is the body.
	 */
	private String[] result = null;
	private final int REQUEST_ERROR = -1;
	private final int REQUEST_TIME = 200;
	/**
	 * Parsed reply, written by mThread on its own thread. The handler later reads its error text,
	 * and queryPreSales reads the order JSON under "mesg". Each request overwrites it.
	 */
	private Bundle bd = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.pre_sale_detail, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		// The first call runs before the order id is known; the call after the id is read writes
		// the header again with the real id.
		onTitle();
		// The handler must exist before any request starts, since mThread reports through
		// setDelayMessage.
		initDelay();
		initView();
		setOrderId();
		if (getArguments() != null && getArguments().containsKey("orderid")) {
			// Concatenating with "" means a missing string value becomes the text "null" rather
			// than throwing.
			mOrderid = ("" + getArguments().getString("orderid")).trim();
			onTitle();
			// Only the network request runs here. Parsing and rendering follow once the handler
			// receives the reply code.
			new mThread(ASYNCTASK_KEY_QUERYPRESALES).start();
		}
	}

	/**
	 * Reuses a single Loading overlay attached to layout_parent.
	 */
	private void showLoding(String text) {
		if (mLoading == null) {
			mLoading = new Loading(getActivity(), layout_parent);
		}
		mLoading.setText(text);
		mLoading.show();
	}
	
	@SuppressLint("HandlerLeak")
	private void initDelay() {
		mDelay = new Handler() {
			public void handleMessage(Message msg) {
				if (!isDestroy) {
					switch (msg.what) {
					case REQUEST_ERROR:
						removeLoading();
						String megs = "";
						// The error text comes from the last parsed reply in bd; a reply without
						// mesg shows an empty prompt.
						if (bd != null && bd.containsKey("mesg")) {
							megs = bd.getString("mesg");
						}
						showPrompt(megs);
						break;
					case ASYNCTASK_KEY_QUERYPRESALES:
						// The reply has already arrived. The overlay covers asyncTask's one-second
						// pause and the parse.
						showLoding("正在加载");
						new asyncTask().execute(ASYNCTASK_KEY_QUERYPRESALES);
						break;

					case ASYNCTASK_KEY_COMPLETE:
						removeLoading();
						showTips("修改成功");
						// Reports state OK to the caller through the activity result, then closes
						// the screen.
						Intent intent = new Intent();
						intent.putExtra("state", "OK");
						getActivity().setResult(Activity.RESULT_OK, intent);
						getActivity().finish();
						getActivity().overridePendingTransition(
								R.anim.goin_right, 0);
						break;
					default:
						break;
					}
				}
			}
		};
	}
	
	private void showPrompt(String mesg) {
		mPrompt = new Prompt(getActivity(), vSalePerson)
				.setText(mesg)
				.setSureButton("确定", null)
				.show();
	}
	
	/**
	 * Builds the form body. r gets a fresh random number, so no two request bodies are identical.
	 * Values are concatenated exactly as given.
	 */
	private String getPostParam(String act, String p, String sign) {
		return "act=" + act 
				+ "&p=" + p 
				+ "&sign=" + sign
				+ "&r=" + Math.random();
	}
	
	/**
	 * 初始化控件
	 */
	private void initView() {
		layout_parent = (RelativeLayout) getActivity().findViewById(
				R.id.layout_parent);
		// This is the same header view that onTitle writes.
		vOrderid = (TextView) getActivity().findViewById(
				R.id.windowTop_center_bottom);
		vSalePerson = (TextView) getActivity().findViewById(
				R.id.preSaleDetail_saleperson);
		vProdname = (TextView) getActivity().findViewById(
				R.id.preSaleDetail_prodname);
		vCount = (TextView) getActivity()
				.findViewById(R.id.preSaleDetail_count);
		vTotalFee = (TextView) getActivity().findViewById(
				R.id.preSaleDetail_fee_total);
		vDeposit = (TextView) getActivity().findViewById(
				R.id.preSaleDetail_fee_deposit);
		vBalanDue = (TextView) getActivity().findViewById(
				R.id.preSaleDetail_fee_balance_due);
		vOrderSucDes = (TextView) getActivity().findViewById(
				R.id.preSaleDetail_ordersuc_des);
		vPaytime = (TextView) getActivity().findViewById(
				R.id.preSaleDetail_paytime);

		vProdcode = (TextView) getActivity().findViewById(
				R.id.preSaleDetail_addcode);

		vProdcodeInput = (EditText) getActivity().findViewById(
				R.id.preSaleDetail_addcode_input);
		vProdcodeSearch = (Button) getActivity().findViewById(
				R.id.preSaleDetail_addcode_search);

		vSupplierInfo = (TextView) getActivity().findViewById(
				R.id.preSaleDetail_supplier_name);
		vContact = (TextView) getActivity().findViewById(
				R.id.preSaleDetail_contact);
		vBankname = (TextView) getActivity().findViewById(
				R.id.preSaleDetail_bank_name);
		vBankAccount = (TextView) getActivity().findViewById(
				R.id.preSaleDetail_bank_account);
		vBankCode = (TextView) getActivity().findViewById(
				R.id.preSaleDetail_bank_code);
		vRemark = (TextView) getActivity().findViewById(
				R.id.preSaleDetail_remark);

		// Amounts are shown as sign, space, number; mThread later drops the first character to
		// read them back.
		moneySign = getResources().getString(R.string.tv_money_sign);
		
		// Focus goes to the code field so scanner input lands there, and a tap selects the whole
		// text for overwriting.
		vProdcodeInput.setSelectAllOnFocus(true);
		vProdcodeInput.setFocusable(true);
		vProdcodeInput.setFocusableInTouchMode(true);
		vProdcodeInput.requestFocus();
		
		vProdcodeInput.setOnClickListener(new Clicks());
		
		setLikeCodeChange();
	}

	/**
	 * 订单号显示
	 */
	private void setOrderId() {
		// Writes only when an id is set; during onActivityCreated it runs before mOrderid is read,
		// so it leaves the header as onTitle set it.
		Resources res = getResources();
		if (mOrderid != null && mOrderid.length() > 0) {
			vOrderid.setText(String.valueOf(res
					.getString(R.string.sales_orderid)) + mOrderid);
		}
	}

	/**
	 * 监听输入框，如果输入回车，自动去除
	 */
	private void setLikeCodeChange() {
		TextWatcher likeCodeWather = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {
				// trim removes real line breaks at the ends. The replace calls remove the
				// two-character texts backslash-n and backslash-r.
				String prod = "" + s, dest = "" + prod.trim().replace("\\n", "")
						.replace("\\r", "");
				// Rewrites only when cleaning changed the text. The setText fires this watcher
				// again, and it stops once the text equals its cleaned form. Example: a scanner
				// typing 6901234567890 followed by Enter leaves a trailing newline; trim removes
				// it, the cleaned code is written back and selected, and the keyboard closes.
				if (!dest.isEmpty() && !prod.equals(dest)) {
					dest = PageFunction.getAllBarcode(dest);
					vProdcodeInput.setText(dest);
					Selection.selectAll(vProdcodeInput.getText());
					closeShoftInputMode();
				}

			}
		};
		vProdcodeInput.addTextChangedListener(likeCodeWather);
	}

	/**
	 * 切换显示商品条码
	 */
	private void showProdcode(String prodcode) {
		// Shows the code as fixed text and hides the input and scan button.
		vProdcode.setText(("" + prodcode).trim());
		vProdcode.setVisibility(View.VISIBLE);

		vProdcodeInput.setText("");
		vProdcodeInput.setVisibility(View.GONE);
		vProdcodeSearch.setVisibility(View.GONE);
	}

	/**
	 * 切换显示商品输入框
	 */
	private void showProdcodeInput() {
		vProdcode.setText("");
		vProdcode.setVisibility(View.GONE);

		vProdcodeInput.setText("");
		vProdcodeInput.setVisibility(View.VISIBLE);
		vProdcodeSearch.setVisibility(View.VISIBLE);
		// The scan button gets its listener only when the input is shown.
		vProdcodeSearch.setOnClickListener(new Clicks());
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * 初始化预售单据
	 */
	private void initPreSaleDetail() {
		if (!isDestroy) {
			if (mOrders != null && mOrders.size() > 0) {
				// The getAs* values are unboxed, so each key must be present; queryPreSales puts
				// all of them except as_paytime.
				double totalprice = mOrders.getAsDouble("as_totalprice");
				double deposit = mOrders.getAsDouble("as_advancepay");
				int state = mOrders.getAsInteger("as_state");
				String prodcode = ("" + mOrders.getAsString("as_likecode"))
						.trim();
				
				// A missing like-code arrives here as the text "null" and is treated as empty.
				if (prodcode.equals("null")) {
					prodcode = "";
				}

				// When a code exists, the label switches to the like-code wording.
				if (!prodcode.equals("")) {
					((TextView) getActivity().findViewById(R.id.preSaleDetail_addcode_label)).setText(getResources().getString(R.string.preSaleNew_likecode) + "：");
				}

				vSalePerson.setText(mOrders.getAsString("as_salesperson"));
				vProdname.setText(mOrders.getAsString("as_prodname"));
				vCount.setText(Function.getFormatAmount(mOrders.getAsDouble("as_sellamount")));
				vTotalFee.setText(moneySign + " " + formatDouble(totalprice));
				vDeposit.setText(moneySign + " " + formatDouble(deposit));
				// Balance due is total minus deposit; for example, a total of 120 and a deposit of
				// 30 show 90.
				vBalanDue.setText(moneySign + " " + formatDouble(totalprice - deposit));
				// queryPreSales stores as_paytime only for state 200.
				vPaytime.setText(mOrders.getAsString("as_paytime"));

				// In the ADDCODE state the code is read-only, the success text is shown and the
				// finish button is hidden, so this screen offers no further action.
				if (state == AdvanceSales.VALUE_STATE_ADDCODE) {
					showProdcode("" + prodcode);
					vOrderSucDes.setVisibility(View.VISIBLE);
					((Button) getActivity().findViewById(R.id.windowTop_finish)).setVisibility(View.GONE);
				} else {
					if (!prodcode.equals("")) {
						showProdcode("" + prodcode);
					} else {
						showProdcodeInput();
					}
				}
				vRemark.setText(mOrders.getAsString("as_remark"));
				// When the order carries a supplier id, the supplier is loaded in a second
				// background step.
				if (mOrders.containsKey("as_supplier")&& !mOrders.getAsInteger("as_supplier").toString().equals("")) {
					new asyncTask().execute(ASYNCTASK_KEY_QUERYSUPPLIER);
				}
			}
		}
	}

	/**
	 * 初始化供应商信息
	 */
	private void initSupplierInfo() {
		if (mSupplier != null && mSupplier.size() > 0) {
			vSupplierInfo.setText("" + mSupplier.getAsString("sd_supplier"));
			vContact.setText("" + mSupplier.getAsString("sd_contact"));
			vBankname.setText("" + mSupplier.getAsString("sd_bank"));
			vBankAccount.setText("" + mSupplier.getAsString("sd_bankown"));

			// Masks the bank number as its first four and last four characters. For example,
			// 6222021234567890 becomes 6222***7890. A 6-character number becomes 1234*** because
			// the tail needs at least 8 characters. Three characters show all three before ***. An
			// empty number leaves the field untouched.
			String bankno = ("" + mSupplier.getAsString("sd_bankno")).trim(), begin, end = "";
			if (bankno.length() > 4) {
				begin = bankno.substring(0, 4);
			} else {
				begin = bankno;
			}
			if (bankno.length() >= 8) {
				end = bankno.substring(bankno.length() - 4, bankno.length());
			}
			if (!begin.equals("")) {
				vBankCode
						.setText(begin + "***" + end);
			}
		}
	}

	/**
	 * 查询指定预售单据
	 */
	private void queryPreSales() {
		
		// mOrders is never null after this point. A failed parse leaves it empty or with its
		// previous contents, and onPostExecute then skips rendering.
		if (mOrders == null) {
			mOrders = new ContentValues();
		}
		
		if (mOrderid != null && mOrderid.length() > 0) {
			// Reads the reply stored by mThread and removes every backslash before parsing.
			String strData = bd.getString("mesg").replace("\\","");

			Log.e("预售解析数据为", strData);
			if (!strData.equals("")) {
				try {
					JSONArray array = new JSONArray(strData);
					// Only the first order object in the array is used.
					JSONObject obj = array.getJSONObject(0);
					ContentValues cv = new ContentValues();
					
					cv.put("as_operuser", obj.getInt("as_operuser"));
					
					int as_state = obj.getInt("as_state");
					cv.put("as_state",as_state);
					if(as_state == 200){
						cv.put("as_paytime", obj.getString("as_paytime"));
					}
					cv.put("as_salesperson", obj.getString("as_salesperson"));
					cv.put("as_operuser", obj.getInt("as_operuser"));
					cv.put("as_orderid", obj.getInt("as_orderid"));
					cv.put("as_ordertype", obj.getString("as_ordertype"));
					cv.put("as_prodname", obj.getString("as_prodname"));
					cv.put("as_prodcode", obj.getString("as_prodcode"));
					cv.put("as_advancepay", obj.getDouble("as_advancepay"));
					cv.put("as_paidprice", obj.getDouble("as_paidprice"));
					cv.put("as_totalprice", obj.getDouble("as_totalprice"));
					cv.put("as_discount", obj.getDouble("as_discount"));
					cv.put("as_wholeprice", obj.getDouble("as_wholeprice"));
					cv.put("as_wholeamount", obj.getInt("as_wholeamount"));
					cv.put("as_sellamount", obj.getDouble("as_sellamount"));
					cv.put("as_costprice", obj.getDouble("as_costprice"));
					cv.put("as_paytype", obj.getDouble("as_paytype"));
					cv.put("as_likecode", obj.getString("as_likecode"));
					cv.put("as_remark", obj.getString("as_remark"));
					cv.put("as_freshtime", obj.getString("as_freshtime"));
					cv.put("as_addtime", obj.getString("as_addtime"));
					cv.put("as_memo", obj.getString("as_memo"));
					cv.put("as_supplier", obj.getInt("as_supplier"));
					// mOrders is replaced only after every field has been read. A missing field
					// throws JSONException, and the previous contents stay.
					mOrders = cv;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 查询指定供应商信息
	 */
	private void querySupplierInfo(int id) {
		// Ids of zero or below skip the lookup.
		if (id > 0) {
			DatabaseHelper dh = getDh();
			List<ContentValues> supplier = SupplierDetail.queryById(dh.getDb(),id);
			// The helper is released before the result is inspected; the rows are already in the
			// returned list.
			dbDestory(dh);
			if (supplier != null && supplier.size() > 0) {
				// Keeps the first row. When none is found, mSupplier keeps its previous value.
				mSupplier = supplier.get(0);
			}
		}
	}

	/**
	 * 修改预售单据状态，发货确认单
	 */
	private void updatePreSaleSend() {
		// Confirming starts the COMPLETE request with a loading overlay; closing does nothing
		// else.
		mPrompt = new Prompt(getActivity(), vPaytime)
				.setSureButton(getResources().getString(R.string.prompt_confirm),
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								showLoding("正在修改");
								new mThread(ASYNCTASK_KEY_COMPLETE).start();
								
							}
						})
				.setCloseButton(getResources().getString(R.string.close), null)
				.setText("是否已收全部款项？").show();
	}

	/**
	 * 修改预售单据，补上商品条码
	 */
	private void updatePreSaleAddcode() {
		// Uses as_prodcode to pick the prompt: with no code it asks whether to add one, otherwise
		// it asks whether full payment was received. Either way, confirming sends the same
		// request.
		String prodcode = ("" + mOrders.getAsString("as_prodcode")).trim();
		if (prodcode.equals("null")) {
			prodcode = "";
		}
		String confirmText = "";
		if (prodcode.equals("")) {
			confirmText = "确认要补上条码吗？";
		} else {
			confirmText = "是否已收全部款项？";
		}

		mPrompt = new Prompt(getActivity(), vPaytime)
				.setSureButton(getResources().getString(R.string.prompt_confirm),new OnClickListener() {
							@Override
							public void onClick(View v) {
								showLoding("正在修改");
								new mThread(ASYNCTASK_KEY_COMPLETE).start();
							}
						})
				.setCloseButton(getResources().getString(R.string.close), null)
				.setText(confirmText).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(!isDestroy){
			String s = "";
			// Canceled scans are ignored. For any other result, data is read without a null check.
			if ((resultCode != Activity.RESULT_CANCELED)) {
				switch (requestCode) {
				case _RESULT_SCANNING_PRODCODE:
					if (data.hasExtra("value")) {
						s = data.getStringExtra("value").trim();
					}
					if (s.length() > 0) {
						// Setting the text fires the text watcher, which cleans the scanned code.
						vProdcodeInput.setText("" + s);
					}
					break;
				default:
					break;
				}
			}
		}
	}

	private class Clicks implements OnClickListener {
		@Override
		public void onClick(View v) {
			if(!isDestroy){
				// Any visible loading overlay is dismissed before the click is handled.
				removeLoading();
				switch (v.getId()) {
				case R.id.preSaleDetail_addcode_input:
					// Writing the same text back and then selecting all lets the next input
					// replace the whole code.
					vProdcodeInput.setText(vProdcodeInput.getText());
					Selection.selectAll(vProdcodeInput.getText());
					break;
	
				case R.id.preSaleDetail_addcode_search:
					Intent intent = new Intent();
					intent.setClass(v.getContext(), CaptureActivity.class);
					// REORDER_TO_FRONT brings an existing scanner in the task forward instead of
					// stacking a new one.
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivityForResult(intent, _RESULT_SCANNING_PRODCODE);
					getActivity().overridePendingTransition(R.anim.goin_right, 0);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Runs the local step after a reply. The returned bundle carries what, so onPostExecute knows
	 * which views to fill.
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);
			if (!isDestroy) {
				switch (params[0]) {
				case ASYNCTASK_KEY_QUERYPRESALES:
					try {
						// A one-second pause runs before the reply is parsed.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					bundle.putInt("what", ASYNCTASK_KEY_QUERYPRESALES);
					queryPreSales();
					break;
				case ASYNCTASK_KEY_QUERYSUPPLIER:
					bundle.putInt("what", ASYNCTASK_KEY_QUERYSUPPLIER);
					if (mOrders != null && mOrders.size() > 0) {
						querySupplierInfo(mOrders.getAsInteger("as_supplier"));
					}
					break;
				default:
					break;
				}
			}
			return bundle;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		/**
		 * Runs on the UI thread, so it is the place where views are filled.
		 */
		protected void onPostExecute(Bundle res) {
			if (!isDestroy) {
				removeLoading();
				int what = -1;
				// If the task was destroyed before its switch, the bundle has no what, so -1
				// selects nothing.
				if (res.containsKey("what")) {
					what = res.getInt("what");
				}
				switch (what) {
				case ASYNCTASK_KEY_QUERYPRESALES:
					if (mOrders != null && mOrders.size() > 0) {
						initPreSaleDetail();
					}
					break;
				case ASYNCTASK_KEY_QUERYSUPPLIER:
					if (mSupplier != null && mSupplier.size() > 0) {
						initSupplierInfo();
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The flag is set first so messages and tasks that finish afterwards drop their work. The
	 * handler reference is released too.
	 */
	private void destroy() {
		isDestroy = true;
		mDelay = null;
		removeLoading();
	}

	@Override
	public void onDestroy() {
		destroy();
		super.onDestroy();
		// System.gc is only a request to the runtime.
		System.gc();
	}

	/**
	 * Closes the keyboard on touch-down, then passes the event to the activity.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			closeShoftInputMode();
		}
		return super.getActivity().onTouchEvent(event);
	}

	@Override
	public void onBackClick() {
		// Closes the host activity without setting a result.
		getActivity().finish();
	}

	@Override
	public void onFinishClick() {
		if (!isDestroy) {
			if (mOrders != null && mOrders.size() > 0) {
				int state = mOrders.getAsInteger("as_state");
				String prodcode = ("" + mOrders.getAsString("as_prodcode")).trim();
				if (prodcode.equals("null")) {
					prodcode = "";
				}

				// State below SEND with no product code gets the payment prompt; every other case
				// gets the add-code prompt. Both send chgAdvanceState on confirmation.
				if (state < AdvanceSales.VALUE_STATE_SEND && prodcode.equals("")) {
					updatePreSaleSend();
				} else {
					updatePreSaleAddcode();
				}
			}
		}
	}

	@Override
	public void onTitle() {
		((TextView) getActivity().findViewById(R.id.windowTop_center_top))
				.setText(getResources().getString(R.string.preSaleDetail_title));
		((TextView) getActivity().findViewById(
				R.id.windowTop_center_bottom))
				.setText("销售单号：" + mOrderid);
	}

	@Override
	public void onConfirmClick() {
	}

	@Override
	public void onCloseClick() {
		
	}

	@Override
	public void setResults(Bundle bundle) {
		
	}
	
	@Override
	public String getClassName() {
		return "PreSaleDetail";
	}
	
	/**
	 * Performs one signed POST for its state code and reports the outcome through setDelayMessage.
	 * It does not touch views except to read their text.
	 */
	public class mThread extends Thread {
		
		int state;
		
		
		public mThread(int state){
			this.state = state;
		}
		
		@Override
		public void run() {
			super.run();
			Map<String, Object> map = new HashMap<String, Object>();
			// getActivity is called off the UI thread, so the fragment must still be attached
			// while this runs.
			int versioncode = Function.getVersionCode(getActivity());
			String versionname = Function.getVersionName(getActivity());
			// Login fields from UserAuth are sent with every request.
			Bundle userBundle = UserAuth.getLoginInfo();
			int merchantid = userBundle.getInt("merchantid");
			String oper = userBundle.getString("user");
			String mDeviceid = userBundle.getString("deviceid");
			int storeid = userBundle.getInt("storeid");
			map.put("APPVERSION", String.valueOf(versioncode) + "_"+ versionname);
			map.put("APPOS", "android_pad_food");
			map.put("OPER", oper);
			map.put("DEVICEID", mDeviceid);
			map.put("AS_MERCHANTID", merchantid);
			map.put("AS_STOREID", storeid);
			String act = null;
			switch (state) {
			case ASYNCTASK_KEY_QUERYPRESALES:
				map.put("AS_SALES", oper);
				map.put("AS_ORDERID", mOrderid);
				act= "queryAdvanceInfo";
				break;
			case ASYNCTASK_KEY_COMPLETE:
				map.put("AS_SALES", oper);
				// Sends whatever code is in the input field, whether it was typed or scanned.
				map.put("AS_PRODCODE", vProdcodeInput.getText().toString()
						.trim());
				// The displayed count is parsed back, so it must be a plain number.
				map.put("AS_AMOUNT", Double.valueOf(vCount.getText().toString()
						.trim()));

				String balan = vBalanDue.getText().toString().trim();
				// Drops the first character, the money sign. With a one-character sign, "$ 90.00"
				// becomes " 90.00", and Double.valueOf ignores the surrounding space, giving 90.0.
				map.put("AS_FINALPAY ", Double.valueOf(balan.substring(1,
						balan.length())));

				String total = vTotalFee.getText().toString().trim();
				map.put("AS_TOTALPRICE ", Double.valueOf(total.substring(1,
						total.length())));

				map.put("AS_ORDERID", mOrderid);
				act = "chgAdvanceState";
				break;
			default:
				break;
			}
			// The signature covers act and the map before the map is serialized into p.
			String sign = Function.getSign(act, map);

			String temp = getPostParam(act, Function.getP(map), sign);
			result = HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN, temp);
			// bd is set before the status check so an error prompt can show the server's message.
			bd = JsonParser.parseHttpRes(result[1]);

			int what = REQUEST_ERROR;
			// A transport status of 0 is an error. Otherwise the server's state must be 1 for this
			// thread's own code to be reported.
			if (Integer.valueOf(result[0]) == 0) {
				/* 请求错误 */
				what = REQUEST_ERROR;
			} else {
				int returnstate = bd.getInt("state");
				if (returnstate == 1) {
					what = state;
				} else {
					what = REQUEST_ERROR;
				}
			}
			// A failed request, or any server state other than 1, sends REQUEST_ERROR, and the
			// handler shows a prompt.
			setDelayMessage(what, REQUEST_TIME);
		}
	}
	
}
