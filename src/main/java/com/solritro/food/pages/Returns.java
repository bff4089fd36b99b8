/*
 * Lets staff look up a sales order by its number and pick goods to return. A search, or an order
 * id passed in the arguments, reaches the mDelay handler, which starts a background thread. That
 * thread calls the querySaleIdInfo API page by page with a running cursor, parses each reply into
 * the static Data_cache, and then copies it into the static Data list on the UI thread. Entry 0 of
 * Data is the order header and the later entries are product lines, which ListViewAdapter shows
 * from index 1. Confirm opens ReturnsProduct for the picked line, or ReturnsProductAll when the
 * select-all box is set, unless the header's paytype is 4; isDestroy is tested at each async step
 * so late callbacks stop after teardown.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.Prompt;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the window top bar listener, so the frame's back, confirm and finish buttons arrive
 * in onBackClick, onConfirmClick and onFinishClick.
 */
@SuppressLint("NewApi")
@SuppressWarnings("unused")
public class Returns extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {

	public static final String TAG = "Returns";
	/**
	 * Argument key for the sales order number; the same key carries the number on to
	 * ReturnsProduct and ReturnsProductAll.
	 */
	public final static String PARAMS_ORDERID = "com.solritro.food.pages.Returns.PARAMS_ORDERID";
	
	public final static String PARAMS_PRODNAME = "com.solritro.food.pages.Returns.PARAMS_PRODNAME";
	
	public final static String PARAMS_PRODAMOUNT = "com.solritro.food.pages.Returns.PARAMS_PRODAMOUNT";
	
	public final static String PARAMS_PRODPRICE = "com.solritro.food.pages.Returns.PARAMS_PRODPRICE";
	
	public final static String PARAMS_PRODIMG = "com.solritro.food.pages.Returns.PARAMS_PRODIMG";

	public final static String PARAMS_PRODCODE = "com.solritro.food.pages.Returns.PARAMS_PRODCODE";

	public final static String PARAMS_PRODSN = "com.solritro.food.pages.Returns.PARAMS_PRODSN";

	public static int  PAGE_WIDTH = 615;
	private ListViewAdapter mAdapter;
	/**
	 * 待处理销售单数据
	 */
	public static List<ContentValues> Data;
	/**
	 * Filled by the worker thread as pages arrive and copied into Data on the UI thread; like
	 * Data, index 0 is the order header and the rest are product lines. Being static, it outlives
	 * this fragment.
	 */
	public static List<ContentValues> Data_cache;
	/**
	 * 是否已输入订单号，可以查询
	 */
	public static boolean isOrder = false;
	/**
	 * 是否是勾选了全部退货
	 */
	private boolean isCheck = false;
	
	/**
	 * Number of the loaded order: taken from the arguments or set after a successful load, then
	 * passed to the next page.
	 */
	private String orderid;
	
	private final String SP_KEY_ORDERID = "com.solritro.food.pages.RETURNS_ORDERID";
	
	private LinearLayout vLinearLayout;
	private EditText vOrder;
	
	private Button vSearch;
	
	private CheckBox vCheckBox;
	
	private ListView vListView;
	
	private TextWatcher mTextWatcher;
	
	private TextView vProd;

    /**
     * Message codes: INIT goes to mDelay, which starts a ThreadTask with QUERYDATA; QUERYDATA
     * selects the fetch in the thread and the screen update afterwards.
     */
    private final int DELAYRUN_WHAT_INIT 			= 0;
    private final int DELAYRUN_TIME_DEFAULT 		= 1000;
    // Delay
    private final static int DELAYRUN_WHAT_QUERYDATA = 1;

	// AsyncTask
	private final int ASYNCTASK_KEY_RETURNS = 2;
	
	/**
	 * Set by destroy; the handler, the worker thread and the UI callback each test it together
	 * with getActivity() before touching the fragment.
	 */
	private Boolean isDestroy = false;
	
	/**
	 * 订单总条数
	 */
	private int TotNum = 0;
	/**
	 * 已获取到的订单条数
	 */
	private int CurNum = 0;
	
	/**
	 * The handler binds to the thread that calls initDelay, here the main thread in
	 * onActivityCreated; an INIT message starts the order query, and messages that arrive after
	 * destroy or without an activity are dropped.
	 */
	@SuppressLint("HandlerLeak")
	private void initDelay() {
		mDelay = new Handler() {
			public void handleMessage(Message msg) {
				if (isDestroy || getActivity() == null) {
					return;
				}
				switch (msg.what) {
					// 初始化
					case DELAYRUN_WHAT_INIT:
						new ThreadTask(DELAYRUN_WHAT_QUERYDATA, null);
						break;
				}
			}
		};
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.return_product, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Cleared so that a view created again after an earlier destroy runs its callbacks.
		isDestroy = false;
		initDelay();
		initView();
		// An order number in the arguments fills the box and sets the static isOrder flag, which
		// leads to an immediate query with delay 0.
		if (getArguments() != null) {
			if (getArguments().containsKey(Returns.PARAMS_ORDERID)) {
				Returns.isOrder = true;
				orderid =  getArguments().getString(Returns.PARAMS_ORDERID);
			}
		}
		vOrder.setText(orderid);
		// Queries only when the trimmed text is non-empty and isOrder is set; otherwise the page
		// waits for the search button.
		if (!getOrder().equals("") && isOrder) {
			setDelayMessage(DELAYRUN_WHAT_INIT, 0);
		}
	}
	
	@SuppressLint("NewApi")
	private String getOrder() {
		// Trimmed, so an entry of only spaces counts as empty in every check.
		return vOrder.getText().toString().trim();
	}
	
	/**
	 * Attached after a successful load, so any edit of the loaded number asks whether to drop that
	 * order.
	 */
	private void vOrderAddTextWatcher() {
		if (mTextWatcher == null) {
			mTextWatcher = new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Any edit, even of one character, opens this prompt. Confirm drops the loaded
					// order and leaves the watcher detached until the next successful load; close
					// restores the old number.
					mPrompt = new Prompt(getActivity(), vOrder).setSureButton(
							getResources().getString(R.string.confirm),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Detached first so clearing the text does not open this
									// prompt again.
									vOrder.removeTextChangedListener(mTextWatcher);
									vOrder.setText("");
									// Clearing the tag removes the saved number that the close
									// button would restore.
									vOrder.setTag(null);
									if (Data != null) {
										Data.clear();
									}
									// Hides the hint and the select-all box and redraws the list,
									// so no rows of the dropped order stay on screen.
									hideProd();
									setHeight(false);
									NotifyAdapter();
								}
							}).setCloseButton(
							getResources().getString(R.string.close),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Puts back the loaded order number kept in the tag. The
									// watcher is detached while the text is set, so the prompt is
									// not shown again.
									vOrder.removeTextChangedListener(mTextWatcher);
									vOrder.setText(vOrder.getTag().toString());
									Selection.selectAll(vOrder.getText());
									vOrder.addTextChangedListener(mTextWatcher);
								}
							}).setText(getResources().getString(R.string.changing_remove_order))
							.show();
				}
			};
		}
		// Removing before adding keeps a single registration when several searches succeed in
		// turn.
		vOrder.removeTextChangedListener(mTextWatcher);
		vOrder.addTextChangedListener(mTextWatcher);
	}
	
	/**
	 * Views are found through the activity, which by onActivityCreated already holds this
	 * fragment's inflated layout.
	 */
	private void initView() {
		vOrder = (EditText)getActivity().findViewById(R.id.returns_sellorder);
		vCheckBox = (CheckBox)getActivity().findViewById(R.id.returns_checkBox);
		vSearch = (Button)getActivity().findViewById(R.id.returns_search);
		vListView = (ListView)getActivity().findViewById(R.id.returns_listview);
		vLinearLayout = (LinearLayout)getActivity().findViewById(R.id.return_linearLayout);
		vProd = (TextView)getActivity().findViewById(R.id.returns_prod);
		// The hint stays hidden until an order loads.
		hideProd();
		vSearch.setOnClickListener(new Clicks());
		onTitle();
		chechListener();
	}
	/**
	 * 显示提示退货单信息
	 */
	private void showProd() {
		vProd.setVisibility(View.VISIBLE);
	}
	/**
	 * 隐藏提示退货单信息
	 */
	private void hideProd() {
		vProd.setVisibility(View.GONE);
	}
	
	private void chechListener() {
		vCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking select-all makes every row show as picked; unchecking also clears the
				// single-row pick kept in the list view tag, so a row must be picked again.
				if (isChecked) {
					isCheck = true;
				} else {
					isCheck = false;
					vListView.setTag(null);
				}
				NotifyAdapter();
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * 跳转到退货处理页面
	 */
	private void goReturns() {
		if (isDestroy || getActivity() == null) {
			return;
		}
		// 如果勾选了全部退货的，是不需要弹出警告提示框的！
		if (isCheck) { 
			// Select-all needs only a loaded order, while a single return needs ValidSelected to
			// pass, that is a typed number and a picked row.
			if (getOrder().equals("") || Data == null || Data.size() <= 0) {
				showTips("请输入销售订单号");
			} else {
				// paytype is read from the header at Data index 0; the value 4 stops the return
				// with a prompt.
				if (Data != null && Data.size() > 0 && Data.get(0).getAsInteger("paytype") == 4) {	// 商品付款方式为‘多样性支付’
					// 多样性付款，目前不支持退货
					showPrompt("该商品付款方式为多样性支付，暂不支持退货。");
				}else {
					goReturnsProductAll();
				}
			}
		} else {
			String mesg = ValidSelected();
			if (!mesg.equals("")) {
				showTips(mesg);
			} else {
				if (Data != null && Data.size() > 0 && Data.get(0).getAsInteger("paytype") == 4) {// 商品付款方式为‘多样性支付’
					// 多样性付款，目前不支持退货
					showPrompt("该商品付款方式为多样性支付，暂不支持退货。");
				}else {
					goReturnsProduct();
				}
			}
		}
	}
	
	/**
	 * 查询销售单信息
	 */
	private ResultClass queryOrder() {
		// Builds one page request: OS_CURSOR is CurNum, the number of rows already received, and
		// OS_MAX asks for 30 rows. rc.result starts true and turns false on a JSON build,
		// connection or server-state failure, with mesg holding the error text; on success mesg
		// holds the reply body.
		ResultClass rc = new ResultClass();
		rc.result = true;
		String submit = "获取订单信息";
		String submitFail = submit + "失败";
		Bundle loginInfo = UserAuth.getLoginInfo();
		JSONObject jsonObject = new JSONObject();
		String json = null;
		int versioncode = Function.getVersionCode(getActivity()); // APP版本号
		String versionname = Function.getVersionName(getActivity()); // APP版本名称
		// A null loginInfo ends in the NullPointerException branch, which leaves json null so no
		// request is sent.
		try {
			jsonObject.put("APPVERSION", versioncode + "_" + versionname); // APP版本号_版本名称
			jsonObject.put("APPOS", "android_pad_food");
			jsonObject.put("OPER", loginInfo.getString("user")); 
			jsonObject.put("DEVICEID", loginInfo.getString("deviceid"));
			jsonObject.put("OS_MERCHANTID", loginInfo.getInt("merchantid")); 
			jsonObject.put("OS_STOREID", loginInfo.getInt("storeid")); 
			jsonObject.put("OS_ORDERID", getOrder());
			jsonObject.put("OS_OPTYPE", "1");
			jsonObject.put("OS_MAX", "30");
			jsonObject.put("OS_CURSOR", CurNum);
			json = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
			Log.e(TAG, "querySaleIdInfo JSONException");
		} catch (NullPointerException np) {
			System.out.println("querySaleIdInfo->NullPointerException "
					+ np.getMessage());
			json = null;
		}catch (IllegalStateException is) {
			System.out.println("querySaleIdInfo->IllegalStateException "
					+ is.getMessage());
			json = null;
		}
		logE(TAG, "querySaleIdInfo json = " + json);
		if (json != null) { 
			String act = "querySaleIdInfo";
			// The signature is computed over the raw JSON text, before URL encoding.
			String sign = Function.getSign(act, json);
			try {
				json = URLEncoder.encode(json,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
			logE(TAG, "querySaleIdInfo urlStr = " + urlStr);
			String[] result = HttpConnect.httpClientGet(urlStr);
			logE(TAG, "querySaleIdInfo result = " + Arrays.toString(result));
			// If the fragment went away during the request, the reply is not read and rc comes
			// back still marked true.
			if (isDestroy || getActivity() == null) {
				return rc;
			}
			// result[0] is the connection status, where 1 means the server answered, and result[1]
			// is the body.
			if (Integer.valueOf(result[0]) != 1) {
				rc.result = false;
				rc.mesg = submitFail + "：连接服务器失败。";
			} else {
				Bundle http = JsonParser.parseHttpRes(result[1]);
				int state = http.getInt("state");
				// A state other than 1 is a server-side failure; its mesg, or a format-error text
				// when mesg is empty, follows the failure prefix.
				if (state != 1) {
					rc.result = false;
					rc.mesg = http.getString("mesg");
					rc.mesg = submitFail + "：" + (rc.mesg.equals("")? ",数据格式错误" : rc.mesg);
				} else {
					logE(TAG, "querySaleIdInfo mesg = " + http.getString("mesg"));
					// On success mesg holds the JSON array of the order that parseListJson parses.
					rc.mesg = http.getString("mesg");
				}
				http.clear();
			}
		} else {
			rc.result = false;
			rc.mesg = submitFail + "：数据解析异常。";
		}
		return rc;
	}
	
	/**
	 * 解析数据
	 * @param json
	 */
	private void parseListJson(String json) {
		// Reads one page: element 0 carries tot, the rows in the order, and cur, the rows in this
		// page, plus the header on the first page; every later element is a product line. Example:
		// with tot 70 and pages reporting cur 30, 30 and 10, CurNum goes 30, 60, 70 and the
		// caller's loop stops.
		try {
			if (Data_cache == null) {
				Data_cache = new ArrayList<ContentValues>();
			}
			JSONArray jsonArr = new JSONArray(json);
			Log.d("vcxdsfsdf", "" + jsonArr);
			JSONObject jsonObj = null;
			for (int i = 0; i < jsonArr.length(); i++) {
				jsonObj = jsonArr.getJSONObject(i);
				ContentValues cv = new ContentValues();
				if (i == 0) {
					TotNum = jsonObj.getInt("tot");
					CurNum += jsonObj.getInt("cur");
					// The header is added only while the cache is empty, so later pages add lines
					// but no second header and the header stays at index 0.
					if (Data_cache.size() == 0) {
						cv.put("so_orderid", orderid);
						cv.put("so_salesperson", jsonObj.getString("salesperson"));
						cv.put("paytype", jsonObj.getInt("paytype"));
						String totalprice = jsonObj.getString("totalprice");
						// A price that fails validPrice is stored as 0.0 rather than failing the
						// whole parse.
						if (ValidData.validPrice(totalprice)) {
							cv.put("so_totalprice", Double.valueOf(totalprice));
						} else {
							cv.put("so_totalprice", Double.valueOf(0));
						}
						cv.put("so_paytime", jsonObj.getString("paysuctime"));
						cv.put("so_member", jsonObj.getString("member"));
						if (jsonObj.has("remark")) {
							cv.put("so_remark", jsonObj.getString("remark"));
						} else {
							cv.put("so_remark", "");
						}
						Data_cache.add(cv);
					}
				} else {
					cv.put("sd_prodname", jsonObj.getString("sd_prodname"));
					cv.put("sd_prodcode", jsonObj.getString("sd_prodcode"));
					cv.put("sd_prodsn", jsonObj.getString("sd_prodsn"));
					String costprice = jsonObj.getString("sd_costprice");
					if (ValidData.validPrice(costprice)) {
						cv.put("sd_costprice", Double.valueOf(costprice));
					} else {
						cv.put("sd_costprice", Double.valueOf(0));
					}
					String sellprice = jsonObj.getString("sd_sellprice");
					if (ValidData.validPrice(sellprice)) {
						cv.put("sd_sellprice", Double.valueOf(sellprice));
					} else {
						cv.put("sd_sellprice", Double.valueOf(0));
					}
					String wholeprice = jsonObj.getString("sd_wholeprice");
					if (ValidData.validPrice(wholeprice)) {
						cv.put("sd_wholeprice", Double.valueOf(wholeprice));
					} else {
						cv.put("sd_wholeprice", Double.valueOf(0));
					}
					String wholeamount = jsonObj.getString("sd_wholeamount");
					// An invalid amount is stored as Integer 0 and a valid one as Double;
					// ContentValues.getAsDouble converts either.
					if (ValidData.validAmount(wholeamount)) {
						cv.put("sd_wholeamount", Double.valueOf(wholeamount));
					} else {
						cv.put("sd_wholeamount", Integer.valueOf(0));
					}
					String paidprice = jsonObj.getString("sd_paidprice");
					if (ValidData.validPrice(paidprice)) {
						cv.put("sd_paidprice", Double.valueOf(paidprice));
					} else {
						cv.put("sd_paidprice", Double.valueOf(0));
					}
					String discount = jsonObj.getString("sd_discount");
					if (ValidData.validPrice(discount)) {
						cv.put("sd_discount", Double.valueOf(discount));
					} else {
						cv.put("sd_discount", Double.valueOf(0));
					}
					String amount = jsonObj.getString("sd_amount");
					if (ValidData.validAmount(amount)) {
						cv.put("sd_amount", Double.valueOf(amount));
					} else {
						cv.put("sd_amount", Integer.valueOf(0));
					}
					// getInt throws JSONException on a missing or non-numeric unit, which discards
					// the whole cache.
					cv.put("sd_unit", jsonObj.getInt("sd_unit"));
					Data_cache.add(cv);
				}
			}

		} catch (JSONException e) {
			// A JSON or null error clears the cache and both counters; TotNum - CurNum is then 0,
			// so the paging loop ends, and the empty cache is reported as a parse failure.
			e.printStackTrace();
			Data_cache.clear();
			TotNum = 0;
			CurNum = 0;
		} catch (NullPointerException e) {
			e.printStackTrace();
			Data_cache.clear();
			TotNum = 0;
			CurNum = 0;
		}
	}
	
	/**
	 * Returns to the fragment named by CLASS_KEY in the arguments, using CLASS_REPLACE_KEY for the
	 * swap; without such a name it closes the activity with a slide-out animation.
	 */
	private void goBack() {
		String backClass = null;
		if (getArguments() != null) {
			if (getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY")) {
				backClass = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
			}
		}
		if (backClass != null && !backClass.equals("")) {
			Fragment fragment = ((WindowActivity)getActivity()).getFragment(backClass);
			((WindowActivity)getActivity()).showFragment(fragment, true, getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
		} else {
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		}
	}
	/**
	 * 设置‘全部退货’选项是否显示
	 * @param isFlag : 是否要显示‘全部退货’选项
	 */
	private void setHeight(boolean isFlag) {
		if (isFlag) {
			vCheckBox.setVisibility(View.VISIBLE);
		} else {
			vCheckBox.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	/**
	 * 点击确认按钮
	 */
	private void finish() {
		// 如果勾选了全部退货的，是不需要弹出警告提示框的！
		if (isCheck) { 
			// Reached from both the confirm and finish buttons, with the same checks as goReturns.
			if (getOrder().equals("") || Data == null || Data.size() <= 0) {
				showTips("请输入销售订单号");
			} else {
				// Data.size() was checked just above, so get(0) reads the header.
				if (Data != null && Data.get(0).getAsInteger("paytype") == 4) {	// 商品付款方式为‘多样性支付’
					// 多样性付款，目前不支持退货
					showPrompt("该商品付款方式为多样性支付，暂不支持退货。");
				}else {
					goReturnsProductAll();
				}
			}
		} else {
			String mesg = ValidSelected();
			if (!mesg.equals("")) {
				showTips(mesg);
			} else {
				// Here Data may be non-null but empty, for example after the order box is cleared,
				// so its size is checked before get(0).
				if (Data != null && Data.size() > 0 && Data.get(0).getAsInteger("paytype") == 4) {// 商品付款方式为‘多样性支付’
					// 多样性付款，目前不支持退货
					showPrompt("该商品付款方式为多样性支付，暂不支持退货。");
				}else {
					goReturnsProduct();
				}
			}
		}
	}
	
	private String ValidSelected() {
		// Returns the first problem as a message, or an empty string when a number is typed and a
		// row is picked.
		if (getOrder().equals("")) {
			return "请输入销售订单号";
		}
		if (vListView.getTag() == null) {
			return "请选中退货商品";
		}
		return "";
	}
	
	private void goReturnsProduct() {
		if (isDestroy) {
			return;
		}
		Bundle args = new Bundle();
		args.putString(PARAMS_ORDERID, orderid);
		// The tag holds position + 1, an index into Data where 0 is the header, so the first row
		// passes 1.
		args.putInt("com.solritro.food.pages.ReturnsProduct.PARAMS_PARAMS_PRODUCT_POSITION", Integer.valueOf(vListView.getTag().toString()));
		// Same keys goBack reads: CLASS_KEY names this page as the one to return to.
		args.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", getClassName());
		args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "ReturnsProduct");
		ReturnsProduct fragment = new ReturnsProduct();
		fragment.setArguments(args);
		((WindowActivity)getActivity()).showFragment(fragment, false);
	}
	
	private void goReturnsProductAll() {
		if (isDestroy) {
			return;
		}
		Bundle args = new Bundle();
		// No position is passed; the all-lines page gets only the order number.
		args.putString(PARAMS_ORDERID, orderid);
		args.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", getClassName());
		args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "ReturnsProductAll");
		ReturnsProductAll fragment = new ReturnsProductAll();
		fragment.setArguments(args);
		((WindowActivity)getActivity()).showFragment(fragment, false);
	}
	
	private ListViewAdapter getAdapter() {
		if (mAdapter == null || !(mAdapter instanceof ListViewAdapter)) {
			// Created once and reused; it reads the static Data at draw time, so
			// notifyDataSetChanged is enough after Data changes.
			mAdapter = new ListViewAdapter(getActivity(), R.layout.return_product_item);
		}
		return mAdapter;
	}
	/**
	 * 通知适配器更改了数据
	 */
	private void NotifyAdapter() {
		getAdapter().notifyDataSetChanged();
	}

	@Override
	public void setResults(Bundle bundle) {
		if (isDestroy || getActivity() == null) {
			
		} else {
			
		}
	}
	
	@Override
	public void onTitle() {
		if (isDestroy || getActivity() == null) {
			return;
		}
		// 修改标题
		((TextView) getActivity().findViewById(R.id.windowTop_center))
				.setText(getResources().getString(R.string.changing_title));
	}

	@Override
	public String getClassName() {
		return TAG;
	}
	
	private void showPrompt(String mesg) {
		// A prompt with only an OK button; it replaces the mPrompt reference that destroy
		// dismisses.
		mPrompt = new Prompt(getActivity(), vOrder)
				.setText(mesg).setSureButton("确定", null).show();
	}
	
	private void showLoding() {
		// Shows an indicator only when none is held, so pressing search twice does not stack them.
		if (mLoading == null) {
			mLoading = new Loading(getActivity(), vLinearLayout);
			mLoading.setText("正在查询销售单");
			mLoading.show();
		}
	}
	
	private void destroy() {
		// Set first so the worker thread and any pending handler or UI callback stop before
		// touching the views.
		isDestroy = true;
		if (mPrompt != null) {
			mPrompt.dismiss();
		}
		if (mToast != null) {
			mToast.cancel();
		}
		// Only Data is released. Data_cache is static and keeps the last order until the next
		// query clears it.
		if (Data != null) {
			Data.clear();
			Data = null;
		}
		removeLoading();
	}
	
	@Override
	public void onDestroyView() {
		destroy();
		super.onDestroyView();
		System.gc();
	}

	@Override
	public void onBackClick() {
		if (isDestroy || getActivity() == null) {
			return;
		}
		// Hides the keyboard before leaving the page.
		closeShoftInputMode();
		goBack();
	}

	@Override
	public void onConfirmClick() {
		if (isDestroy || getActivity() == null) {
			return;
		}
		closeShoftInputMode();
		finish();
	}

	@Override
	public void onCloseClick() {
	}
	
	@Override
	public void onFinishClick() {
		if (isDestroy || getActivity() == null) {
			return;
		}
		closeShoftInputMode();
		finish();
	}
	
	private class Clicks implements View.OnClickListener
	{
		public void onClick(View v)
		{
			switch (v.getId()) {
			case R.id.returns_search:
				// A new search resets CurNum, the cursor sent to the server, along with the
				// select-all box and the picked row; this runs only when a previous load left Data
				// non-null.
				if (Data != null) {
					Data.clear();
					TotNum = 0;
					CurNum = 0;
					vCheckBox.setChecked(false);
					isCheck = false;
					vListView.setTag(null);
				}
				// An empty box shows a no-such-order prompt without querying; otherwise the
				// indicator appears and INIT is passed to setDelayMessage with
				// DELAYRUN_TIME_DEFAULT.
				if (getOrder().equals("")) {
					showPrompt("没有此销售单");
				} else {
					showLoding();
					setDelayMessage(DELAYRUN_WHAT_INIT, DELAYRUN_TIME_DEFAULT);
				}
				break;
				
			default:
				break;
			}
		}
	}
	/** 
	 * 后台查询销售单
	 */
	private class ThreadTask {
		/**
		 * The constructor does the work: it starts a thread that runs the query and posts the
		 * outcome to the UI thread, and nothing keeps the object.
		 */
		public ThreadTask(final int what, final Bundle args) {
			if (isDestroy || getActivity() == null) {
				return;
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (isDestroy || getActivity() == null) {
						return;
					}
					ResultClass rc = new ResultClass();
					rc.result = true;
					rc.mesg = null;
					switch (what) {
					case DELAYRUN_WHAT_QUERYDATA:
						// 开启线程，获取数据
						rc = queryOrder();
						// The cache is cleared before the result is checked, so a failed query
						// does not show the lines from the previous search.
						if (Data_cache != null) {
							Data_cache.clear();
						}
						if (rc.result) {
							parseListJson(rc.mesg);
						}
						// 获取剩下的订单信息
						while (rc.result && !isDestroy && TotNum - CurNum > 0) {
							rc = queryOrder();
							if (rc.result) {
								parseListJson(rc.mesg);
							} 
						}
						// A failure on any page drops the partial cache, so a part-loaded order is
						// not shown.
						if (!rc.result && Data_cache != null) {
							Data_cache.clear();
						}
						// A successful reply that yields no rows becomes a parse failure, so the
						// UI shows an error prompt.
						if (rc.result && (Data_cache == null || Data_cache.size() == 0)) {
							rc.result = false;
							rc.mesg = "获取订单信息失败：数据解析异常。";
						}
						break;
					}
					runOnUiThread(what, rc);
				}
			}).start();
		}

		/**
		 * 和UI有关的就放在这里
		 * 
		 * @param what
		 * @param rc
		 */
		private void runOnUiThread(final int what, final ResultClass rc) {
			// On the UI thread Data is emptied and refilled from Data_cache, so the adapter reads
			// only the list that this thread fills.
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
					switch (what) {
					case DELAYRUN_WHAT_QUERYDATA:
						// 更新界面
						if (Data != null) {
							Data.clear();
						}
						if (Data == null) {
							Data = new ArrayList<ContentValues>();
						}
						if (Data_cache != null && Data_cache.size() > 0) {
							Data.addAll(Data_cache);
						}
						if (rc.result && Data != null && Data.size() > 0) {
							showProd();
							setHeight(true);
							// orderid changes only on success; the tag saves the loaded number for
							// the watcher's close button to restore.
							orderid = getOrder();
							vOrder.setTag(getOrder());
							vOrderAddTextWatcher();
						} else {
							// On failure the prompt shows rc.mesg, the error text set in
							// queryOrder or in the thread.
							hideProd();
							setHeight(false);
							showPrompt(rc.mesg);
						}
						vListView.setAdapter(getAdapter());
						NotifyAdapter();
						break;
					}
				}
			});
		}
	}
	/**
	 * Listview适配器类
	 *
	 */
	private class ListViewAdapter extends BaseAdapter
	{
		private Context context;
		
		private int layoutId;

		public ListViewAdapter(Context context, int layoutId)
		{
			this.context = context;
			this.layoutId = layoutId;
		}

		@Override
		public int getCount()
		{
			// One row fewer than Data because index 0 is the header; a header and 3 lines give 3
			// rows.
			return Data != null ? (Data.size() - 1) : 0;
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder mHolder;
			String prodname;
			if (convertView == null) {
				mHolder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(layoutId, null);
				mHolder.Returns_item_prodname = (TextView)convertView.findViewById(R.id.returns_item_prodname);
				mHolder.Returns_item_radio = (RadioButton)convertView.findViewById(R.id.returns_item_radioBtn);
				mHolder.layout = (LinearLayout)convertView.findViewById(R.id.returns_item_layout);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			if (Data != null && Data.size() > position)
			{ 
				if (isCheck) {
					mHolder.Returns_item_radio.setChecked(true);
					mHolder.layout.setBackground(getResources().getDrawable(R.drawable.return_layout_off));
				} else {
					// The picked row is stored as position + 1, so row 0 matches tag 1.
					if (vListView.getTag() != null && Integer.valueOf(vListView.getTag().toString()) == position+1) {
						mHolder.Returns_item_radio.setChecked(true);
						mHolder.layout.setBackground(getResources().getDrawable(R.drawable.return_layout_off));
					} else {
						mHolder.Returns_item_radio.setChecked(false);
						mHolder.layout.setBackground(getResources().getDrawable(R.drawable.return_layout_on));
					}
				}
				// position + 1 skips the header at Data index 0.
				prodname = Data.get(position+1).getAsString("sd_prodname");
				mHolder.Returns_item_prodname.setText(prodname);
				// Row clicks are wired only when select-all is off; a click stores position + 1 in
				// the list view tag and redraws the list.
				if (!isCheck) {
					mHolder.layout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							vListView.setTag(position+1);
							NotifyAdapter();
						}
					});
				}
			}
			return convertView;
		}

		/**
		 * Kept in the row's tag so a recycled row reuses its views without findViewById.
		 */
		private class ViewHolder
		{
			TextView Returns_item_prodname;
			RadioButton Returns_item_radio;
			LinearLayout layout;
		}
	}
}
