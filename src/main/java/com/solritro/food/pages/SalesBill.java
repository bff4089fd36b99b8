/*
 * Shows the store's sales orders in one of three kinds (normal sales, group orders, or "wrong"
 * orders), chosen from a drop-down whose button tag holds the current kind. Normal and group
 * orders are fetched from the server a page at a time on worker threads started by ThreadTask,
 * parsed into cache, and then merged into mOrders on the main thread for ListAdapter to draw.
 * Wrong orders and their totals come from the local database through ProductSellOrder, all at
 * once. A count of pending offline orders for the current kind controls the sync button; a sync
 * broadcasts to NewsService and starts a polling thread that reports back through the mDelay
 * handler. isDestroy is checked at every stage, so background work stops touching the UI once the
 * view is gone.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solritro.food.R;
import com.solritro.food.inc.Config;
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.NetworkUtils;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.NewsService;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.ProductSellOrder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalesBill extends BasicFragment {

	/**
	 * Message code for the delayed first load; it has the same value as
	 * ASYNCTASK_KEY_QUERYPRODUCTSUCESS's neighbours only by chance, and mDelay tells them apart by
	 * value, so each code sent to it must stay distinct.
	 */
	private final static int DELAYRUN_WHAT_QUERYWHOLESALES = 0;

	
	/**
	 * The first three keys are equal to SALESBILL, GROUPBILL and WRONGBILL (0, 5, 10), so a filter
	 * kind can be passed straight to ThreadTask, and 0 or 5 is also what the server receives as
	 * OS_ORDERTYPE.
	 */
	private final static int ASYNCTASK_KEY_QUERYWHOLESALE  = 0;
	private final static int ASYNCTASK_KEY_QUERYWHOLEGROUP = 5;
	private final static int ASYNCTASK_KEY_QUERYWHOLEWRONG = 10;
	private final static int ASYNCTASK_KEY_SENDBROAD = 11;
	private final static int ASYNCTASK_KEY_QUERYPRODUCTOFFLINE = 12;
	private final static int ASYNCTASK_KEY_QUERYPRODUCTGROUP   = 13;
	private final static int ASYNCTASK_KEY_QUERYPRODUCTWRONG  = 14;
	private final static int ASYNCTASK_KEY_QUERYPRODUCTFAIL   = 15;
	private final static int ASYNCTASK_KEY_QUERYPRODUCTSUCESS = 16;
	
	/**
	 * Milliseconds that onActivityCreated waits before the first list request.
	 */
	private final static int DELAYRUN_TIME_DEFAULT 	  = 500;
	
	/**
	 * Values stored as the filter button's tag; every reader casts that tag to Integer, so only
	 * these ints may be stored there.
	 */
	public static final int SALESBILL = 0;
	public static final int GROUPBILL = 5;
	public static final int WRONGBILL = 10;
	
	public final static String TAG = "Sales_order";
	
	/**
	 * Header totals for the network kinds, taken from the first element of each server page; in
	 * the wrong view, getView adds to them instead.
	 */
	private double totalAmount 	  = 0;
	private double totalMoney 	  = 0;
	private int	   totalOrder 	  = 0;
	/**
	 * Totals for the wrong view; Allmoney and Allnumber come from database sums and AllOrder from
	 * the adapter row count.
	 */
	private double AllOrder        = 0;
	private double Allmoney        = 0;	
	private double Allnumber       = 0;
	
	private ImageView mSearch_image;
	private EditText mSearch_order;
	
	private PullToRefreshListView mPullToRefreshListView;
	private ListView vProductList;
	private RelativeLayout lProgress;
	private Button vSynchro;
	private TextView vSynchroNum;
	private Button vSalesFlagfilter;
	/**
	 * Selects which offline-count query ThreadTask runs, and which count the sync thread polls;
	 * each filter click sets it to match the chosen kind.
	 */
	private int ASYNCTASK_KEY_NOW_OFFLINESTATE = ASYNCTASK_KEY_QUERYPRODUCTOFFLINE;
	/**
	 * The list query that pull-down, pull-up, search and clearing the search box repeat for the
	 * current kind.
	 */
	private int ASYNCTASK_KEY_NOW_STATE = ASYNCTASK_KEY_QUERYWHOLESALE;
	private TextView moneyAll;
	private TextView amountAll;
	private TextView orderAll;
	
	
	
	
	/**
	 * Filled on a worker thread, then read on the main thread in runOnUiThread; each query first
	 * replaces it with a new list, so stale rows are never merged twice.
	 */
	private List<ContentValues> cache;
	
	/**
	 * The rows the adapter draws; network pages are appended to it, while the wrong view points it
	 * at cache itself.
	 */
	private List<ContentValues> mOrders = new ArrayList<ContentValues>();
	private ListAdapter mAdater;
	/**
	 * Comma-delimited set of the salespeople seen in getView, for example ",Ann,Bob,".
	 */
	private String mSalePerson = "";
	private String moneySign   = "";
	private Boolean isDestroy  = false;
	/**
	 * True when the next result should replace the rows, false when a pull-up page should be
	 * appended.
	 */
	private boolean isFirst;  
	private boolean isSingleSearch;  
	private PopupWindow mFilterFlagWindow = null;
	/**
	 * Works with isFirst: rows are cleared before a merge only when both are true.
	 */
	private boolean isQueryAll = true;
	private boolean isUpPull   = false;
	private TextWatcher mEditTextWather;
	private Thread mThread;
	

	//拓展读取更多
	private final int mList_Max = 60;   //显示最大数量
	private final int Request_Max = 10;	//请求最大数量
	/**
	 * Offset of the next page; pull-up advances it by Request_Max (0, then 10, then 20), and every
	 * reload resets it to 0.
	 */
	private int Request_Cursor = 0;     //请求游标
	private TextView mState;
	public final static String mySTATE = "mySTATE";


	private final  int REQUEST_CODE = 1;  //界面转入转出时识别添加,更新账单

	
	/**
	 * Latest count of pending offline orders for the current kind; above 0 it shows the sync
	 * button, and the sync thread compares new counts against it.
	 */
	private int offLineNum    = 0;
	private int offLineNumbrod = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sales_bill, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// isDestroy is cleared first because every worker, handler message and UI post checks it
		// before doing anything.
		isDestroy = false;
		isSingleSearch = false;
		initDelay();
		// The offline count runs on a worker thread and reports through a post to the main thread,
		// which runs only after this method returns, so the views set in initView exist by then.
		new ThreadTask(ASYNCTASK_KEY_NOW_OFFLINESTATE, null);
		initView();
		initPullToRefreshListView();
		showProgress();
		// initDelay above must run first, since the delayed message goes to mDelay; the filter
		// button gets its listener only when this message is handled.
		setqueryWholeSalesDelayMessage();
		
		
	}

	
	private void initView() {
		lProgress = (RelativeLayout) getActivity().findViewById(R.id.Sales_bill_progress);
		vSalesFlagfilter = (Button) getActivity().findViewById(R.id.Sales_bill_filter);
		moneyAll = (TextView) getActivity().findViewById(R.id.Sales_bill_moneyAll);
		amountAll = (TextView) getActivity().findViewById(R.id.Sales_bill_amountAll);
		orderAll = (TextView) getActivity().findViewById(R.id.Sales_bill_orderAll);
		vSynchroNum = (TextView) getActivity().findViewById(R.id.SalesBill_synchro_text);
		//标识当前营业员
		mState   = (TextView) getActivity().findViewById(R.id.Sales_bill_saleperson_state);
		vSynchro = (Button) getActivity().findViewById(R.id.SalesBill_synchro_btn);
		mSearch_order = (EditText) getActivity().findViewById(R.id.SalesBill_search_order);
		
		// Selecting all on focus lets a newly scanned or typed order id replace the old one.
		mSearch_order.setSelectAllOnFocus(true);
		
		addTextWatcher();
		
		mSearch_image = (ImageView) getActivity().findViewById(R.id.SalesBill_search_image);
		mSearch_image.setOnClickListener(new Clicks());
		vSynchro.setOnClickListener(new Clicks());
		// Normal sales is the starting kind; the adapter and workers read this tag, so it must be
		// set before the first query.
		vSalesFlagfilter.setTag(SALESBILL);
		//对输入框进行初始化  即显示---
		initAll();
		// Shows "--" in the three header fields until a result arrives.
		setinitAll();
		moneySign = getResources().getString(R.string.tv_money_sign);
		
	}
	
	//根据脱机单数显示同步按钮
	private void setVisiibleOn(){
		
			// The count is a list size, so it is never negative and one of these two branches
			// always runs.
			if(offLineNum > 0){
				vSynchro.setVisibility(View.VISIBLE);
				vSynchroNum.setVisibility(View.VISIBLE);
				vSynchroNum.setText("脱机销售单数：" + offLineNum + "单");
			}else if(offLineNum == 0){
				vSynchro.setVisibility(View.GONE);
				vSynchroNum.setVisibility(View.GONE);
			}
	}
	
	//初始化显示总记录
	private void initAll(){
		totalAmount = 0;
		totalMoney 	= 0;
		totalOrder 	= 0;
	}
	//对输入框进行总记录的设置
	private void setAll(){
		// The order count is shown as a whole number; money is given two decimals, for example
		// 12.5 becomes "￥ 12.50".
		orderAll.setText(new StringBuilder().append(totalOrder).toString());
		amountAll.setText(Function.getFormatAmount(totalAmount));
		moneyAll.setText("￥ "+new DecimalFormat("0.00").format(totalMoney));
	}
	//对输入框进行错误总记录的设置
	private void setAllWrong(){
		// The wrong view fills only amount and money here; its order count is written from
		// getView.
		amountAll.setText(Function.getFormatAmount(Allnumber));
		moneyAll.setText("￥ " + new DecimalFormat("0.00").format(Allmoney));
	}
	//对输入框进行初始化记录的设置
	private void setinitAll(){
		orderAll.setText("--");
		amountAll.setText("--");
		moneyAll.setText("--");
	}

	private String getOrderId(){
		return mSearch_order.getText().toString().trim();
	}
	/**
	 * The watcher is detached while the box is cleared; otherwise the empty text would start a
	 * second query alongside the one the filter click starts.
	 */
	private void initSearch(){
		isSingleSearch = false;
		mSearch_order.removeTextChangedListener(mEditTextWather);
		mSearch_order.setText("");
		mSearch_order.addTextChangedListener(mEditTextWather);
	}
	
	
	private void addTextWatcher(){

		// Cleans up scanned input and reloads the full list when the box is emptied.
		mEditTextWather = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				// trim() removes surrounding whitespace such as a trailing line break from a
				// scanner.
				String oriStr = s + "";
				String dstStr = oriStr.trim().replace("\\n", "").replace("\\r", "");
				dstStr = dstStr + "";
				// When cleaning changed non-empty text, it is written back and selected. That
				// write calls this method again, but then oriStr equals dstStr, so it does not
				// recurse further.
				if(!dstStr.isEmpty() && !oriStr.equals(dstStr)){
					mSearch_order.setText(dstStr);    //跳到搜索栏目  下同
					Selection.selectAll(mSearch_order.getText());
				}
				// Only an exactly empty box reloads; text made only of spaces does neither step.
				if(oriStr.equals("")){
					closeShoftInputMode();
					showProgress();
					isSingleSearch = false;
					isFirst = true;
					Request_Cursor = 0;
					new ThreadTask(ASYNCTASK_KEY_NOW_STATE,null);
				}
			}
			 
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			public void afterTextChanged(Editable s) {

			}
		};
		mSearch_order.addTextChangedListener(mEditTextWather);
	}
	
	
	@SuppressLint("NewApi")
	private void initPullToRefreshListView() {
		mPullToRefreshListView = (PullToRefreshListView) getActivity().findViewById(R.id.SalesBill_PullToRefreshListView);
		
		mPullToRefreshListView.setOnRefreshListener(onListener2);
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉中");
		// Pull-up stays disabled until a query returns rows; the UI step then switches it to
		// PULL_FROM_END.
		mPullToRefreshListView.setMode(Mode.DISABLED);
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("刷新中");
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("释放刷新");
		vProductList = mPullToRefreshListView.getRefreshableView();	
		vProductList.setDivider(getResources().getDrawable(R.color.bgcolor_windowbg));
		vProductList.setDividerHeight(6);
	}
	
	/**
	 * Pull-down reloads the first page; pull-up asks for the next page and appends it. For
	 * example, a second pull-up sends OS_CURSOR 20.
	 */
	OnRefreshListener2<ListView> onListener2 = new OnRefreshListener2<ListView>() {
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			isFirst = true;
			isUpPull = false;
			Request_Cursor = 0;
			new ThreadTask(ASYNCTASK_KEY_NOW_STATE,null);
		}
		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			isFirst = false;
			isUpPull = true;
			// The cursor moves before the request is built, so getListByNetWork reads the new
			// offset.
			Request_Cursor += Request_Max;
			new ThreadTask(ASYNCTASK_KEY_NOW_STATE,null);
		}
	};
	
	
	private void setqueryWholeSalesDelayMessage(){	
		setDelayMessage(DELAYRUN_WHAT_QUERYWHOLESALES,DELAYRUN_TIME_DEFAULT);
	}
	
	
	
	private void showProgress(){
		lProgress.setVisibility(View.VISIBLE);
		vProductList.setVisibility(View.GONE);
	}
	
	private void hideProgress(){
		lProgress.setVisibility(View.GONE);
		vProductList.setVisibility(View.VISIBLE);
	}
	
	private void initDelay(){
		// The handler is created on the main thread, so its messages, including those posted from
		// the sync thread, run there and may touch views.
		mDelay = new Handler(){
			public void handleMessage(Message msg) {
				// Messages that arrive after destroy() are dropped.
				if (isDestroy) {
					return;
				}
				switch (msg.what) {
					case DELAYRUN_WHAT_QUERYWHOLESALES:{
						new ThreadTask(ASYNCTASK_KEY_QUERYWHOLESALE,null);
						vSalesFlagfilter.setOnClickListener(new Clicks());
						
					} break;
					// Sent by the sync thread when no offline orders remain; it refreshes the
					// button and reloads the list from the first page.
					case ASYNCTASK_KEY_QUERYPRODUCTSUCESS:{
						setVisiibleOn();
						removeLoading(); 
						showTips("同步成功!");
						isFirst = true;
						new ThreadTask(ASYNCTASK_KEY_NOW_STATE,null);	
					}break;
					// Sent by the sync thread when a push left the count unchanged; offLineNum
					// then holds the number still pending.
					case ASYNCTASK_KEY_QUERYPRODUCTFAIL:{
						removeLoading(); 
						setVisiibleOn();
						showPrompt("当前还有" + offLineNum + "个订单同步失败!");
						isFirst = true;
						new ThreadTask(ASYNCTASK_KEY_NOW_STATE,null);
					}break;
				}
			};
		};
	}
	
	/**
	 * Strips trailing zeros after a decimal point and then a bare trailing dot. For example,
	 * "12.500" becomes "12.5" and "10.0" becomes "10". Text with no dot, or starting with a dot,
	 * is returned unchanged because indexOf must be above 0.
	 */
	public static String subZeroAndDot(String s){
        if(s.indexOf(".") > 0){
            s = s.replaceAll("0+?$", "");//去掉多余的0
            s = s.replaceAll("[.]$", "");//如最后一位是.则去掉
        }
        return s;
   }	
	
	@Override
	public void onResume() {

		super.onResume();
	}
	
	/**
	 * Creates the adapter only once; later calls only reuse it.
	 */
	private void setListAdapter(){
		if (mAdater == null) {
			mAdater = new ListAdapter(getActivity());
			vProductList.setAdapter(mAdater);
		}
	}
	
	/**
	 * Fetches one page of orders for the given order type. Paging uses OS_MAX = Request_Max and
	 * OS_CURSOR = Request_Cursor. On success, rc.mesg carries the server's data string for
	 * parseListJson. On failure, it carries a readable error and rc.result is false. The oper and
	 * date parameters are not read.
	 */
	private ResultClass getListByNetWork(String oper,String beginDate,String endDate,int State){
		ResultClass rc = new ResultClass();
		rc.result = true;
		String submitFail  = "加载列表失败";
		Bundle loginInfo = UserAuth.getLoginInfo();
		String json = null;
		JSONObject jsonObject = new JSONObject();

		// APPVERSION joins code and name with an underscore, for example 12 and "1.2" give
		// "12_1.2".
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		try {
			jsonObject.put("APPVERSION", versioncode + "_" + versionname);
			jsonObject.put("APPOS", "android_pad_food");
			jsonObject.put("OPER", loginInfo.getString("user"));
			jsonObject.put("APPIP", loginInfo.getString("serverip"));
			jsonObject.put("DEVICEID", loginInfo.getString("deviceid"));
			jsonObject.put("OS_MERCHANTID",loginInfo.getInt("merchantid"));
			jsonObject.put("OS_STOREID",loginInfo.getInt("storeid"));	
			jsonObject.put("OS_MAX", Request_Max);	
			jsonObject.put("OS_CURSOR", Request_Cursor);
			jsonObject.put("OS_ORDERTYPE", State);
			// A single search narrows the page to the order id in the search box.
			if(isSingleSearch){
				jsonObject.put("OS_ORDERID", getOrderId());
			}
			json = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
			logE(TAG,"getListByNetWork JSONException");
		}catch (NullPointerException np) {
			System.out.println("getListByNetWork->NullPointerException " + np.getMessage());
			json = null;
		}catch (IllegalStateException is) {
			System.out.println("getListByNetWork->IllegalStateException " + is.getMessage());
			json = null;
		}
		logE(TAG,"getListByNetWork json = " + json);
		if (json != null) {
			String act = "querySaleIdInfobyday";
			// The sign is computed over the raw JSON before URL-encoding, so the server must check
			// it against the decoded value.
			String sign = Function.getSign(act, json);
			try {
				// UTF-8 is a charset every Java platform must support, so this catch is not
				// reached in practice.
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
			logE(TAG,"getListByNetWork urlStr = " + urlStr);
			String[] result = HttpConnect.httpClientGet(urlStr);
			logE(TAG,"getListByNetWork result = " + Arrays.toString(result));
			// When the fragment has been destroyed, rc keeps result = true with a null mesg. The
			// caller's parseListJson then fails on null and its catch swallows the error.
			if (!isDestroy) {
				Bundle b = JsonParser.parseHttpRes(result[1]);
				logE(TAG,"getListByNetWork b = " + b);
				// result[0] is "1" when the HTTP exchange succeeded, and result[1] holds the body;
				// any other value is reported as a connection failure.
				if (Integer.valueOf(result[0]).intValue() != 1) {
					rc.result = false;
					rc.mesg = submitFail + "：连接服务器失败。";
				} else {
					Bundle httpBD = JsonParser.parseHttpRes(result[1]);
					int state = httpBD.getInt("state");
					// state 1 means the server accepted the query, and mesg then carries the JSON
					// array of orders.
					if (state == 1) { // 提交成功
						Log.d(TAG, "getListByNetWork mesg = " + httpBD.getString("mesg"));
						rc.mesg = httpBD.getString("mesg");    //查询营业员的服务器返回数据
					} else {
						rc.result = false;
						rc.mesg = httpBD.getString("mesg");
						// An empty server message is replaced by a generic data-format text after
						// the prefix.
						rc.mesg = submitFail + "："+ (rc.mesg.equals("")?",数据格式错误":rc.mesg);
					}
					httpBD.clear();
				}
			}
		} else {
			rc.result = false;
			rc.mesg = submitFail + "：数据解析异常。";
		}

		return rc;
	}

	/**
	 * cache is replaced before the request, so a failed request leaves it empty and the UI step
	 * appends nothing.
	 */
	private ResultClass queryWholeSales(int state){
		cache = new ArrayList<ContentValues>();
		return getListByNetWork(null,null,null,state);
	}
	
	
	//解析服务器返回的销售订单数据
	private void parseListJson(String json){
		try {
			// Expects a JSON array of order objects; the totals for the whole query repeat on each
			// element and are read from the first.
			JSONArray jsonArr = new JSONArray(json);
			JSONObject jsonObj;
			logE("jsonjson", json.toString());
			ContentValues cv;
			for (int i = 0; i < jsonArr.length(); i++) {
				jsonObj = jsonArr.getJSONObject(i);
				cv = new ContentValues();
				// An empty array leaves the previous totals in place.
				if(i == 0){
					totalOrder		= jsonObj.getInt("totalorder");
					totalMoney 	  	= jsonObj.getDouble("totalprice");
					totalAmount 	= jsonObj.getDouble("totalamount");
				}
				cv.put("so_orderid", jsonObj.getString("so_orderid"));
				cv.put("so_salesperson", jsonObj.getString("so_salesperson"));
				String totalprice = jsonObj.getString("so_totalprice");
				// A price that fails validation is stored as 0.0 instead of failing the row.
				if (ValidData.validPrice(totalprice)) {
					cv.put("so_totalprice", Double.valueOf(totalprice));
				} else {
					cv.put("so_totalprice", Double.valueOf(0));
				}
				String amountStr = jsonObj.getString("so_amount");
				if (ValidData.validAmount(amountStr)) {
					cv.put("so_amount", Double.valueOf(amountStr));
				} else {
					// Stored as an Integer, but getAsDouble in the adapter converts any Number, so
					// rows still read as 0.0.
					cv.put("so_amount", Integer.valueOf(0));
				}
				cv.put("so_addtime", jsonObj.getString("so_addtime"));
				cache.add(cv);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the kind picker as a focusable pop-up sized to its content (-2 is wrap content).
	 */
	private void showFilterFlagWindow(){
		if(!isDestroy){
			LinearLayout mSpinner = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.sales_bill_filter_spinner,null);
			mFilterFlagWindow = new PopupWindow(mSpinner, -2, -2, true);
			mFilterFlagWindow.setAnimationStyle(R.style.PopupAnimation); //设置动画
			// A transparent background drawable lets touches outside the window dismiss it.
			mFilterFlagWindow.setBackgroundDrawable(new ColorDrawable(0));
			mFilterFlagWindow.setOutsideTouchable(true);
			mFilterFlagWindow.setClippingEnabled(true);
			mFilterFlagWindow.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
			initFilterFlagSelect(mSpinner);
			// The negative y offset of one button height puts the pop-up over the filter button
			// instead of below it.
			mFilterFlagWindow.showAsDropDown(vSalesFlagfilter, 0, 0 - vSalesFlagfilter.getHeight());
		}
	}
	
	private void initFilterFlagSelect(LinearLayout mSpinner){  
		Button  vSale   = (Button) mSpinner.findViewById(R.id.SalesBill_flag_on);
		Button  vGroup  = (Button) mSpinner.findViewById(R.id.SalesBill_flag_off);
		Button  vWrong  = (Button) mSpinner.findViewById(R.id.SalesBill_flag_wrong);	
		
		
		// Highlights the current kind; any tag other than SALESBILL or GROUPBILL counts as the
		// wrong view.
		if(vSalesFlagfilter.getTag() != null){
			int tag = (Integer) vSalesFlagfilter.getTag();
			if(tag == SALESBILL){
				vSale.setTextColor(getResources().getColor(R.color.text_orange));
			}else if(tag == GROUPBILL){
				vGroup.setTextColor(getResources().getColor(R.color.text_orange));
			}else {   //标识为错误入库类型
				vWrong.setTextColor(getResources().getColor(R.color.text_orange));
			}
		}
		vSale.setOnClickListener(new Clicks());
		vGroup.setOnClickListener(new Clicks());
		vWrong.setOnClickListener(new Clicks());
	}
	
	/**
	 * Nulling the field lets showFilterFlagWindow build a fresh window next time.
	 */
	private void hideFilterFlagSelect(){
		if(mFilterFlagWindow != null){
			mFilterFlagWindow.dismiss();	
			mFilterFlagWindow = null;
		}
	}	
	
	//错误入库的数量查询
	private void LodingCount(){              
		// Each of these database helpers opens its own DatabaseHelper and releases it with
		// dbDestory before returning.
		DatabaseHelper dh = getDh();
		Allnumber = ProductSellOrder.QueryAllamount(dh.getDb());
		Allnumber = DoubleMethod.round(Allnumber, 2);//四舍五入取小数
		dbDestory(dh);
	}
	//错误入库的金额查询
	private void LodingMoney(){              
			DatabaseHelper dh = getDh();
			Allmoney = ProductSellOrder.QueryAllmoney(dh.getDb());
			Allmoney = DoubleMethod.round( Allmoney,2);
			dbDestory(dh);
	}
	
	//错误入库的显示
	private void queryProductList(){
		// Wrong orders are read whole from the local database; Request_Cursor and the search box
		// play no part here.
		cache = new ArrayList<ContentValues>();
		DatabaseHelper dh = getDh();
		cache = ProductSellOrder.queryWrong(dh.getDb());	
		dbDestory(dh);
	}
	
	//每次刷新完成后都应对mode进行操作
	private void getCompleteFresh(){
		// Pull is turned off after every completion; only a non-empty network result turns it back
		// on.
		mPullToRefreshListView.onRefreshComplete();
		mPullToRefreshListView.setMode(Mode.DISABLED);
	}
	
	//刷新列表显示
	private void noOrderChange(){
		// After destroy() the adapter is left untouched.
		if(!isDestroy){
			setListAdapter();
			mAdater.notifyDataSetChanged();	
		}	
	}
	
	//开启线程，去做同步操作
	private void newThreadSend(){	
		// Polls every 500 ms while the view lives and the user is logged in, and skips any round
		// while NewsService reports a push in progress. A lower but non-zero count pushes again
		// and keeps polling; an unchanged count ends with the failure message; zero ends with the
		// success message. For example, 5 pending, then 3 after a push, triggers another push; if
		// the count stays at 3, "当前还有3个订单同步失败!" is shown.
		mThread = new Thread(new Runnable() {
        	@Override
        	public void run() {		
        			while(!isDestroy && UserAuth.validLogin()){
        				
        				try {
        					Thread.sleep(500L);
        				} catch (InterruptedException e) {
        					e.printStackTrace();
        				}
        			
			        	// Marking the push state before each broadcast makes the next rounds wait
			        	// until NewsService clears it.
			        	if (!NewsService.getPushingState()){	
			        		int currentOffLineNum = 0; 
			        		if(ASYNCTASK_KEY_NOW_OFFLINESTATE == ASYNCTASK_KEY_QUERYPRODUCTOFFLINE){
			        			currentOffLineNum =  queryProductPmtOffline();
			        		}
			        		if(ASYNCTASK_KEY_NOW_OFFLINESTATE == ASYNCTASK_KEY_QUERYPRODUCTGROUP){
			        			currentOffLineNum =  queryProductPmtGroup();
			        		}
			        		if(ASYNCTASK_KEY_NOW_OFFLINESTATE == ASYNCTASK_KEY_QUERYPRODUCTWRONG){
			        			currentOffLineNum =  queryProductPmtWrong();
			        		}
			        		
			        		// A count that grew while staying non-zero matches none of these
			        		// branches, so polling just continues.
			        		if(offLineNum > currentOffLineNum && currentOffLineNum!=0 && offLineNum!=0){
			        			NewsService.setPushingState();	
			        			sendPushOrderBroad();
			        			offLineNum = currentOffLineNum;
			        		}else if(offLineNum == currentOffLineNum && offLineNum!=0 && currentOffLineNum!=0){
			        			setDelayMessage(ASYNCTASK_KEY_QUERYPRODUCTFAIL, 200); 
			        			offLineNum = currentOffLineNum;
			        			break;			
			        		}else if(currentOffLineNum == 0){
			        			setDelayMessage(ASYNCTASK_KEY_QUERYPRODUCTSUCESS, 200); 
			        			offLineNum = currentOffLineNum;
			        			break;			
			        		}else if(offLineNum == 0){
			        			break;
			        		}		        		
			        	}
        			}
        }
	});
		mThread.start();		 	
	}
	
	/**
	 * Makes sure NewsService is running and then asks it, by broadcast, to push offline orders.
	 */
	public void sendPushOrderBroad(){
		if(isDestroy || !UserAuth.validLogin() || getActivity() == null) return;
		ActivityManager mActivityManager = null;
		List<ActivityManager.RunningServiceInfo> mServiceList = null;
		mActivityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		if(mActivityManager != null){
			// Only the first 30 running services are checked for NewsService.
			mServiceList = mActivityManager.getRunningServices(30);
		}
		String serviceClass = "com.solritro.food.pages.lib.NewsService";
		int size = 0;
		if(mServiceList != null){ 
			size = mServiceList.size();
		}
		// The service is started only after the last entry has been checked without a match; an
		// empty list starts nothing.
		for(int i = 0; i < mServiceList.size(); i++){
			if(serviceClass.equals(mServiceList.get(i).service.getClassName())){
				break;
			}else if(i == size-1){
				if(getActivity() == null){
					continue;			
				}
				Intent intent = new Intent(getActivity(),NewsService.class);
				getActivity().startService(intent);
			}
		}
		
		if(getActivity() == null){
			return;
		}
		// The broadcast is sent whether the service was found or just started.
		Intent mIntent = new Intent(NewsService.ACTION_ORDER);
		getActivity().sendBroadcast(mIntent);
			
	}
	
	/**
	 * Returns the number of locally stored normal offline orders; the two methods below do the
	 * same for wrong and group orders.
	 */
	private int queryProductPmtOffline(){
		List<ContentValues> orders = new ArrayList<ContentValues>();
		DatabaseHelper dh = getDh();
		orders = ProductSellOrder.queryPmtOffline(dh.getDb());
		dbDestory(dh);
		Log.e(TAG, "脱机的销售单据数量有=" + orders.size() + orders);
		return orders.size();
	}
	private int queryProductPmtWrong(){
		List<ContentValues> orders = new ArrayList<ContentValues>();
		DatabaseHelper dh = getDh();
		orders = ProductSellOrder.queryPmtWrong(dh.getDb());
		dbDestory(dh);
		Log.e(TAG, "脱机的异常单据数量有=" + orders.size());
		return orders.size();
	}
	
	private int queryProductPmtGroup(){
		List<ContentValues> orders = new ArrayList<ContentValues>();
		DatabaseHelper dh = getDh();
		orders = ProductSellOrder.queryPmtGroup(dh.getDb());
		dbDestory(dh);
		Log.e(TAG, "脱机的团购单据数量有=" + orders.size());
		return orders.size();
	}
	
	
	/**
	 * Creating an instance starts the work at once; the object itself is never kept.
	 */
	private class ThreadTask{
		/**
		 * The worker does the blocking network or database step and then posts the result handling
		 * to the main thread.
		 */
		public ThreadTask(final int what,final Bundle b){
			if (!isDestroy) {
				Thread thread = new Thread(new Runnable() {
					public void run() {
						// Checked again because destroy() may have run between thread creation and
						// start.
						if (!isDestroy) {
							ResultClass rc = new ResultClass();
							rc.result = true;
							int tag = 0;
							// The key picks the query; the network cases fill cache, while the
							// offline cases only update offLineNum.
							switch (what) {
								case ASYNCTASK_KEY_QUERYWHOLESALE:  {
									if(!isQueryAll){
										isQueryAll = true;
									}
									rc = queryWholeSales(ASYNCTASK_KEY_QUERYWHOLESALE);
									// This reads the filter tag from the worker thread. The tag
									// may already have been switched to the wrong-bill view (WRONGBILL)
									// while the request was running, and in that case the network
									// result is not parsed into cache.
									tag = (Integer) vSalesFlagfilter.getTag();
									if(rc.result && tag != WRONGBILL){
										parseListJson(rc.mesg);
									}
								}break;
								case ASYNCTASK_KEY_QUERYWHOLEGROUP:  {
									if(!isQueryAll){
										isQueryAll = true;
									}
									rc = queryWholeSales(ASYNCTASK_KEY_QUERYWHOLEGROUP);
									tag = (Integer) vSalesFlagfilter.getTag();
									if(rc.result && tag != WRONGBILL){
										parseListJson(rc.mesg);
									}
								}break;
								case ASYNCTASK_KEY_QUERYWHOLEWRONG:  {
									// No network call here, so rc keeps result true.
									queryProductList();
								}break;
								case ASYNCTASK_KEY_QUERYPRODUCTOFFLINE:  {
									offLineNum = queryProductPmtOffline();
								}break;
								case ASYNCTASK_KEY_QUERYPRODUCTGROUP:  {
									offLineNum = queryProductPmtGroup();
								}break;
								case ASYNCTASK_KEY_QUERYPRODUCTWRONG:  {
									offLineNum = queryProductPmtWrong();
								}break;
							}
							// Posted for every key, including failures, so the spinner and pull
							// state are always cleared.
							runOnUiThread(what, rc);
						}
					}

				});
				thread.start();
			}
		}
		/**
		 * Merges worker results into the views; all reads of mOrders and cache for display happen
		 * here, on the main thread.
		 */
		private void runOnUiThread(final int what,final ResultClass rc){
			if (!isDestroy) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!isDestroy) {
							// Ends any refresh and hides loading and progress before the
							// key-specific step.
							getCompleteFresh();
							removeLoading();
							hideProgress();
							switch (what) {
								case ASYNCTASK_KEY_QUERYWHOLESALE: {
									if(mOrders == null){
										mOrders = new ArrayList<ContentValues>();
									}
									// A first page or reload replaces the rows; a pull-up page is
									// appended to them.
									if (isFirst && isQueryAll) {
										if(mOrders.size() > 0) mOrders.clear();
									}
									// cache may be empty after a failed request, and then nothing
									// is added.
									if (cache != null && cache.size() > 0) {
										mOrders.addAll(cache);
									}
									if ( ((Integer) vSalesFlagfilter.getTag()) != WRONGBILL) {
										if (mOrders != null && mOrders.size() > 0) {
											setAll();   //调用设置好显示的方法。    
											mPullToRefreshListView.setMode(Mode.PULL_FROM_END);
										} else {
											showTips(getResources().getString(R.string.wholeSaleNew_no_order));
											mPullToRefreshListView.setMode(Mode.DISABLED);
										}
										noOrderChange();
									}					
								} break;
								case ASYNCTASK_KEY_QUERYWHOLEGROUP: {
									if(mOrders == null){
										mOrders = new ArrayList<ContentValues>();
									}
									if (isFirst && isQueryAll) {
										if(mOrders.size() > 0) mOrders.clear();
									}
									// cache was replaced by queryWholeSales on the worker just
									// before, so it is not null here.
									mOrders.addAll(cache);
									if ( ((Integer) vSalesFlagfilter.getTag()) != WRONGBILL) {
										if (mOrders != null && mOrders.size() > 0) {
											setAll();   //调用设置好显示的方法。    
											mPullToRefreshListView.setMode(Mode.PULL_FROM_END);
										} else {
											showTips(getResources().getString(R.string.wholeSaleNew_no_order));
											mPullToRefreshListView.setMode(Mode.DISABLED);
										}
										noOrderChange();
									}					
								} break;
								//错误入库
								case ASYNCTASK_KEY_QUERYWHOLEWRONG: {
									if(mOrders == null){
										mOrders = new ArrayList<ContentValues>();
									}
									if (mOrders != null && mOrders.size() > 0) {
										mOrders.clear();
									}						
									// mOrders now refers to the same list as cache; the header
									// sums come from separate database queries.
									mOrders = cache;
									if (mOrders != null && mOrders.size() > 0) {
										LodingCount();
										LodingMoney();
										setAllWrong();
									} else {
										showTips(getResources().getString(R.string.wholeSaleNew_no_order));
									}
									noOrderChange();
								}break;
								// The three offline cases only refresh the sync button from the
								// new count.
								case ASYNCTASK_KEY_QUERYPRODUCTOFFLINE:	{
									setVisiibleOn();
								} break;
								case ASYNCTASK_KEY_QUERYPRODUCTGROUP:	{
									setVisiibleOn();
								} break;
								case ASYNCTASK_KEY_QUERYPRODUCTWRONG:	{
									setVisiibleOn();
								} break;
							}
						}
					} 
				});
			}
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_CANCELED means the detail screen changed nothing, so there is no reload.
		if (resultCode == Activity.RESULT_CANCELED) {
			return;
		} else if (requestCode == REQUEST_CODE) {
			mOrders.clear();
			isFirst = true;
			Request_Cursor = 0;
			initAll();
			if(vSalesFlagfilter.getTag() != null){
				int tag = (Integer) vSalesFlagfilter.getTag();
				if(tag==SALESBILL){
					new ThreadTask(ASYNCTASK_KEY_QUERYWHOLESALE,null);
					mState.setVisibility(View.GONE);
				}else if(tag==GROUPBILL){
					mState.setVisibility(View.GONE);
					new ThreadTask(ASYNCTASK_KEY_QUERYWHOLEGROUP,null);
				}else {
					mState.setVisibility(View.VISIBLE);
					setinitAll();           //标识信息为“---”

					new ThreadTask(ASYNCTASK_KEY_QUERYWHOLEWRONG,null);
				}
			}
		}
	}
	
	
	/**
	 * Adds a name once: "" plus "Ann" gives ",Ann,", then "Bob" gives ",Ann,Bob,", and "Ann" again
	 * is skipped because ",Ann," is found. The check uses the trimmed name, but the untrimmed one
	 * is appended.
	 */
	private void putSalePerson(String saleperson){
		if(mSalePerson == null){
			mSalePerson = "";
		}
		if(saleperson.trim().length() > 0){
			if(mSalePerson.indexOf("," + saleperson.trim() + ",") == -1){
				mSalePerson += ((mSalePerson.length() == 0)?",":"") + saleperson + ",";
			}
		}
	}
	
	private void destroy(){
		// Set first, so workers, posted UI steps, handler messages and the sync loop stop at their
		// next check.
		isDestroy = true;
		mDelay = null;
		if(mToast != null) {
			mToast.cancel();
		}
		removeLoading();
	}
	
	/**
	 * destroy() runs before the superclass call, so the flag is set before the views are released.
	 */
	public void onDestroyView() {
		destroy();
		super.onDestroyView();
		System.gc();
	}
	
	/**
	 * Handles the filter button, search, sync and the three kind buttons inside the pop-up.
	 */
	private class Clicks implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (isDestroy) return;
			removeLoading();
			closeShoftInputMode();
			int id = v.getId();
			switch (id) {
				case R.id.Sales_bill_filter: {
					showFilterFlagWindow();
				} break;
				case R.id.SalesBill_search_image: {
					String orderId = getOrderId();
					// An empty search box does nothing; clearing it reloads through the text
					// watcher instead.
					if(orderId.equals("") || orderId == null){
						return;
					}
					showProgress();
					// In the wrong view, NOW_STATE points at the local query, so the search flag
					// has no effect there.
					isSingleSearch = true; 
					isFirst = true;
					Request_Cursor = 0;
					new ThreadTask(ASYNCTASK_KEY_NOW_STATE,null);
				}break;
				case R.id.SalesBill_synchro_btn: {
					
						// Sync needs a connection; without one, only a prompt is shown.
						if (!NetworkUtils.isConnectInternet(getActivity())) {
							showPrompt(getResources().getString(R.string.network_error));
							return;
						}
						removeLoading();
						mLoading = new Loading(getActivity(), vSynchro);
						mLoading.setText("正在同步");
						mLoading.show();
						// The push state is set before the broadcast so the polling thread waits
						// for this push to finish.
						NewsService.setPushingState();
						sendPushOrderBroad();
						newThreadSend();
					
				}break;
				case R.id.SalesBill_flag_on: {
					
					initAll();
					setinitAll();
					// the rows shown before go, so none is drawn as the kind now chosen
					mOrders = new ArrayList<ContentValues>();
					noOrderChange();
					// Each kind button follows the same order: clear rows, pick the query, reset
					// the search and paging, set the tag, and only then start the list query,
					// because the worker and UI step read the tag.
					ASYNCTASK_KEY_NOW_STATE = ASYNCTASK_KEY_QUERYWHOLESALE;	
					// Clears the box without firing the watcher's reload.
					initSearch();
					isFirst = true;  	
					Request_Cursor = 0; 							
					// The button text takes the label of the chosen kind from the pop-up.
					vSalesFlagfilter.setTag(SALESBILL);
					vSalesFlagfilter.setText(((TextView)v).getText().toString().trim());
					//标识当前为正常订单界面，关闭状态
					
					hideFilterFlagSelect();
					showProgress();
					//每次重新请求网络都不会进行加载更多
					Request_Cursor = 0;
					mState.setVisibility(View.GONE);
					
					// SALESBILL equals ASYNCTASK_KEY_QUERYWHOLESALE, so this runs the sales query.
					new ThreadTask(SALESBILL,null);
					offLineNum = 0;
					ASYNCTASK_KEY_NOW_OFFLINESTATE = ASYNCTASK_KEY_QUERYPRODUCTOFFLINE;  //offlinestate
					// The offline count is redone for the new kind so the sync button matches it.
					new ThreadTask(ASYNCTASK_KEY_NOW_OFFLINESTATE,null);
				}break;
				case R.id.SalesBill_flag_off: {

					initAll();
					setinitAll();
					mOrders = new ArrayList<ContentValues>();
					noOrderChange();
					ASYNCTASK_KEY_NOW_STATE = ASYNCTASK_KEY_QUERYWHOLEGROUP;
					initSearch();
					isFirst = true;  						
					Request_Cursor = 0;
					vSalesFlagfilter.setTag(GROUPBILL);
					vSalesFlagfilter.setText(((TextView)v).getText().toString().trim());
					hideFilterFlagSelect();
					showProgress();
					//每次重新请求网络都不会进行加载更多
					Request_Cursor = 0;  //重置光标,必须在提交前重置，否则页面会自动加载更多
					mState.setVisibility(View.GONE);
					
					new ThreadTask(GROUPBILL,null);
					offLineNum = 0;
					ASYNCTASK_KEY_NOW_OFFLINESTATE = ASYNCTASK_KEY_QUERYPRODUCTGROUP;  
					new ThreadTask(ASYNCTASK_KEY_NOW_OFFLINESTATE,null);
				}break;
				case R.id.SalesBill_flag_wrong: {
					initAll();
					setinitAll();
					mOrders = new ArrayList<ContentValues>();
					noOrderChange();
					ASYNCTASK_KEY_NOW_STATE = ASYNCTASK_KEY_QUERYWHOLEWRONG;
					initSearch();
					isFirst = true;  					
					Request_Cursor = 0;
					vSalesFlagfilter.setTag(WRONGBILL);
					vSalesFlagfilter.setText(((TextView)v).getText().toString().trim());
					hideFilterFlagSelect();
					showProgress();
					//每次重新请求网络都不会进行加载更多
					Request_Cursor = 0;
					mState.setVisibility(View.VISIBLE);
					new ThreadTask(WRONGBILL,null);
					offLineNum = 0;
					ASYNCTASK_KEY_NOW_OFFLINESTATE = ASYNCTASK_KEY_QUERYPRODUCTWRONG; 
					new ThreadTask(ASYNCTASK_KEY_NOW_OFFLINESTATE,null);
				}break;
			}
		}
	}

	/**
	 * Draws mOrders; per-row clicks are handled on each row's layout, not through the list's
	 * item-click.
	 */
	public class ListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Context mContext;

		public ListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		public int getCount() {
			return mOrders != null ? mOrders.size() : 0;
		}

		/**
		 * Items are read from mOrders directly, so getItem and getItemId are not used.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Returns the recycled view unchanged once the fragment is destroyed.
			if (isDestroy || mOrders == null) {
				return convertView;
			}
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.sales_bill_item, null);
				holder.vMain = (RelativeLayout) convertView.findViewById(R.id.Sales_bill_item_main);
				
				holder.vTime 		= (TextView) convertView.findViewById(R.id.Sales_bill_addtime);
				holder.vOrderid 	= (TextView) convertView.findViewById(R.id.Sales_bill_orderid);
				holder.vCount 		= (TextView) convertView.findViewById(R.id.Sales_bill_count);
				holder.vPayfee 		= (TextView) convertView.findViewById(R.id.Sales_bill_payfee);
				holder.vSaleperson 	= (TextView) convertView.findViewById(R.id.Sales_bill_saleperson);
				holder.vState 		= (TextView) convertView.findViewById(R.id.Sales_bill_state);
				holder.vGoin 		= (TextView) convertView.findViewById(R.id.Sales_bill_goin);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			int vis = 0;
			
			//异常订单显示订单总数
			if (vSalesFlagfilter.getTag() != null && ((Integer) vSalesFlagfilter.getTag()) == WRONGBILL) {
				// In the wrong view the header order count is the row count, rewritten on each row
				// drawn.
				AllOrder = getCount();
				orderAll.setText( Function.getFormatAmount(AllOrder) + "");
			}
			String orderid = mOrders.get(position).getAsString("so_orderid") + "";
			orderid			= orderid.trim();
			String addtime 	= mOrders.get(position).getAsString("so_addtime") + "";
			double totalfee = mOrders.get(position).getAsDouble("so_totalprice");
			String saleperson = mOrders.get(position).getAsString("so_salesperson");
			putSalePerson(saleperson);
			holder.vTime.setText(getCharSequenceUnNull(addtime, holder.vTime));
			holder.vOrderid.setText(orderid.equals("")?"--":orderid);
			
			double count = 0;
			double state = 0;
			String myState = "";
			// Wrong rows show a paid or unpaid label and use so_sellamount; the other kinds hide
			// the label and use so_amount.
			if(vSalesFlagfilter.getTag() != null){
				int tag = (Integer) vSalesFlagfilter.getTag();
				if(tag==WRONGBILL){   //显示	异常订单的金额和金额
					vis = View.VISIBLE;
					holder.vState.setVisibility(vis);
					count = mOrders.get(position).getAsDouble("so_sellamount");
					state = mOrders.get(position).getAsDouble("so_state");
					if(state==Config._ORDER_STATE_SUCCESS){
						myState = "已付款";
						holder.vState.setText(myState + "");
					}else if(state==Config._ORDER_STATE_EXCEPTION){
						myState = "未付款";
						holder.vState.setText(myState + "");
					}
				}else{
					vis = View.GONE;
					holder.vState.setVisibility(vis);
					count = mOrders.get(position).getAsDouble("so_amount");
				}
			}		
			Log.d("商品数量 ",Function.getFormatAmount(count));
			holder.vCount.setText(getCharSequenceUnNull(Function.getFormatAmount(count), holder.vCount));
			holder.vPayfee.setText(getCharSequence(moneySign + " " + formatDouble(totalfee), holder.vPayfee));
			
			//为了完成提交数量，付款金额成功才增加数量和金额
			if(vSalesFlagfilter.getTag()!=null){
				int tags = (Integer) vSalesFlagfilter.getTag();
				if(tags==WRONGBILL){
					// Each draw of a wrong row adds to the totals; initAll and parseListJson are
					// their only other writers.
					totalOrder++;
					totalAmount += count;
					totalMoney 	+= totalfee;
				} 
			}
			holder.vSaleperson.setText(getCharSequenceUnNull(saleperson + "", holder.vSaleperson));
			// The order id rides on the row's tag so the click handler reads the id of the row it
			// was drawn for, even after recycling.
			holder.vGoin.setTag(orderid);
			holder.vMain.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Bundle b = new Bundle();
					//截取对应的tv的id值，本来有2个textview，会覆盖，截取用于跳转到下个界面进行订单显示
					TextView vGoin = (TextView) ((RelativeLayout) v).findViewById(R.id.Sales_bill_goin);
					String orderid = (String) vGoin.getTag();
					
					// The current kind goes to the detail screen both under mySTATE and under
					// "classNmae".
					int tag = (Integer) vSalesFlagfilter.getTag();
					
					b.putString("com.solritro.food.pages.SalesBillDetail.ORDERID", orderid);
					b.putInt(mySTATE, tag);
					logE("点点。。。", "" + (Integer) vSalesFlagfilter.getTag());
					
					b.putInt("classNmae", (Integer) vSalesFlagfilter.getTag());
						//记录当前来源于标识符,用于跳转的界面显示
						Intent intent = new Intent(getActivity(), WindowActivity.class);
		        		// WindowActivity is told which screen to show by name, with the order id
		        		// and kind in a parameter bundle.
		        		intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "SalesBillDetail");
		        		intent.putExtra("com.solritro.food.pages.WindowActivity.PARAMETER", b);
		        		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		        		// REQUEST_CODE brings the result back to onActivityResult, which reloads
		        		// the list unless it was canceled.
		        		startActivityForResult(intent, REQUEST_CODE);
		        		getActivity().overridePendingTransition(R.anim.goin_right, 0);
				}
			});
			return convertView;
		}

		public final class ViewHolder {
			public RelativeLayout vMain;
			public TextView vTime;
			public TextView vOrderid;
			public TextView vCount;
			public TextView vPayfee;
			public TextView vSaleperson;
			public TextView vState;
			public TextView vGoin;
		}

	}
	
	/**
	 * Shows a message dialog anchored to the sync button, with a single confirm button.
	 */
	private void showPrompt(String mesg) {
		mPrompt = new Prompt(getActivity(), vSynchro).setText(mesg).setSureButton("确定", null).show();
	}
	
}
