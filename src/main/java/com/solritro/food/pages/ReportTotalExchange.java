/*
 * Shows an employee sales report for one store: it fetches paged summary rows for a date range
 * from the chain API server, sorts each page by total price, matches each salesperson mobile to a
 * staff name from the local database, and lists the rows with totals for quantity, amount and
 * order count. onActivityCreated builds the views and posts a delayed message, and the Handler
 * then starts an AsyncTask. That task builds and sends the signed request through getReportData
 * and loads staff in the background, then on the UI thread parses the reply into cache and appends
 * it to data and cache2. Pulling up fetches the next page, using mDownsCount as the offset. A new
 * date pick, or clearing the search box, calls reSetData and starts again with isFirst set, while
 * the name search filters cache2 into data.
 */
package com.solritro.food.pages;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solritro.food.R;
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.MD5;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.MerchantUser;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：员工销售统计
 */
public class ReportTotalExchange extends BasicFragment implements ReportFilterDateTop.OnReportTopTimeSelectedListener {
	private RelativeLayout Report_progress; // 进度条

	private ListViewAdapter adapter;
	private ListView listView;
	private PullToRefreshListView mPullToRefreshListView;
	/**
	 * Rows the list shows: either every fetched row, or only the rows matching a name search.
	 */
	private List<ContentValues> data;
	/**
	 * Rows parsed from the latest reply only; parseListJson replaces this list for each page.
	 */
	private List<ContentValues> cache;
	/**
	 * Every row fetched since the last reset; the name search filters this list, not the server.
	 */
	private List<ContentValues> cache2;

	private TextView vDate; // 日期显示
    private String MoneyS = "￥ "; // 货币单位
	
	private double allNumber = 0.00; // 数量合计
	private double allPrice = 0.00; // 金额合计
	private double allOrderNumber = 0.00; // 单据合计

	private TextView Report_allNumber; // 数量合计
	private TextView Reprt_allPrice; // 金额合计
	private TextView Report_allOrderNumber; // 单据合计
	/**
	 * Total row count the server reports for mDownTable (element 0 of its array); pull-up compares
	 * it with mDownsCount.
	 */
	private int mDownsTotalCount = 0;
	/**
	 * Rows received so far; it is sent as the offset field of the request string and zeroed by
	 * reSetData, so the next request starts from the first row.
	 */
	private int mDownsCount = 0;
	
	private int storeId = 0;

	/**
	 * Used both as an AsyncTask parameter and as the "what" value that onPostExecute switches on.
	 */
	public static final int REPORT_DATA_REQUEST = 4; // 获取数据
	public static final int REPORT_DATA_REQUEST_DELAY = 5; // 延迟获取数据
	
	private EditText vStaffSearch;
	private ImageView vSearchBtn;
	
	// 标识是否是搜索状态
	private boolean searchFlag = true;
	/**
	 * True when the next result must replace the shown rows; false on pull-up, so a page is
	 * appended.
	 */
	private boolean isFirst;
	/**
	 * Staff rows holding mu_mobile and mu_contact, reloaded after each successful fetch;
	 * fillStaffName reads them.
	 */
	private List<ContentValues> mStaff;
	private String searchCode = ""; // 搜索产品时的商品码
	
	/**
	 * Shared between the task's two halves: doInBackground assigns it and onPostExecute reads it;
	 * on success its mesg holds the raw table JSON, not a message.
	 */
	private ResultClass rc = new ResultClass();
	// The request last started; reSetData cancels it, so its page is not applied to the new query.
	private AsyncTask mTask;

	/**
	 * Collects the summary columns from element 3 of the table array; reSetData clears it.
	 */
	private ContentValues mTotal = new ContentValues();
	/**
	 * Table requested from the server; parseListJson also uses it to choose how the summary
	 * element is read.
	 */
	private String mDownTable = "DT_TotalEmployeeSale";
	/**
	 * "0" for a day range and "2" for a month range; sent as the last field of the request string.
	 */
	private String type = "0";
	private boolean isMonth;
	/**
	 * Both bounds are yyyy-MM-dd; endTime is one day (or, in month mode, one month) past the
	 * picked end.
	 */
	private String beginTime = "";
	private String endTime = "";
	private String endTimeType = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.report_exchange_data, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initView();
		initDelay();
		initPullToRefreshListView();
		setListener();
		
		// hideSD_progress uses listView, which exists only after initPullToRefreshListView, and
		// the delayed message needs the mDelay handler that initDelay creates, so this order must
		// be kept.
		hideSD_progress();
		setDelayMessage(REPORT_DATA_REQUEST_DELAY, 100);
	}

	private void initView() {
		Report_allNumber = (TextView) getActivity().findViewById(R.id.tv_exchange_all_count);
		Reprt_allPrice = (TextView) getActivity().findViewById(R.id.tv_exchange_all_price);
		Report_allOrderNumber = (TextView) getActivity().findViewById(R.id.tv_exchange_order_count);
		Report_allOrderNumber.setText(Function.getFormatAmount("0"));
		Report_allNumber.setText(Function.getFormatAmount("0"));
		Reprt_allPrice.setText("0.00");
		
		
		vStaffSearch = (EditText) getActivity().findViewById(R.id.exchange_staff_et_number);
		
		vSearchBtn = (ImageView) getActivity().findViewById(R.id.exchange_staff_search);
		vSearchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeShoftInputMode();
				hideSD_progress();
				isFirst = true;
				// 根据员工姓名进行搜索
				queryProductByStaffName(vStaffSearch.getText().toString().trim());
			}
		});
		vDate = (TextView) getActivity().findViewById(R.id.tv_exchange_date);
		
		// By default the request covers the first of this month up to tomorrow, while the label
		// shows today; e.g. for a today value of YYYY-MM-15 the request spans YYYY-MM-01 to
		// YYYY-MM-16.
		beginTime = getDefaultBegTime();
        endTime = dayAddOne(getDefaultEndTime());
		setSelectDate(getDefaultBegTime(), getDefaultEndTime());
		// A positive StaffNew1.storeId takes precedence; otherwise the store comes from the login
		// info.
		if(StaffNew1.storeId > 0){
			storeId = StaffNew1.storeId;
		}else{
			storeId = UserAuth.getLoginInfo().getInt("storeid");
		}
		Report_progress = (RelativeLayout) getActivity().findViewById(R.id.TE_progress);
		addTextChanged();
	}

	public void initDelay() {
		// Only REPORT_DATA_REQUEST_DELAY is handled; it starts a fetch, and any other what code is
		// ignored.
		mDelay = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case REPORT_DATA_REQUEST_DELAY:
					new AsyncTask().execute(REPORT_DATA_REQUEST);
					break;
				}
			}
		};
	}

	private void initPullToRefreshListView() {
		mPullToRefreshListView = (PullToRefreshListView) getActivity().findViewById(R.id.report_exchange_list);
		mPullToRefreshListView.setOnRefreshListener(onListener2);
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉中");
		// Pulling starts disabled; onPostExecute switches it to PULL_FROM_END only once rows are
		// present.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("刷新中");
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("释放刷新");

		listView = mPullToRefreshListView.getRefreshableView();
		listView.setDivider(getResources().getDrawable(R.color.bgcolor_windowbg));
		listView.setDividerHeight(6);
		listView.setAdapter(initDataAndAdapter());
	}

	private ListViewAdapter initDataAndAdapter() {
		// Creates each list and the adapter only when it is null, so repeated calls reuse the same
		// instances.
		if (data == null)
			data = new ArrayList<ContentValues>();
		if (cache == null)
			cache = new ArrayList<ContentValues>();
		if (cache2 == null)
			cache2 = new ArrayList<ContentValues>();
		if (adapter == null)
			adapter = new ListViewAdapter(getActivity(), R.layout.report_exchange_data_item);
		return adapter;
	}

	/**
	 * 获取月的第一天
	 * 
	 * @return
	 */
	public String getDefaultBegTime() {
		String todayStr = Function.getDateTime(1, null);
		// Keeps the first seven characters (year and month) and appends "-01"; this gives the
		// month's first day only when the date string begins with yyyy-MM.
		return todayStr.substring(0, 7) + "-01";
	}

	public String getDefaultEndTime() {
		return Function.getDateTime(1, null);
	}

	private String dayAddOne(String endtime) {
		// Calendar rolls over month and year ends, so the last day of a month becomes the 1st of
		// the next; on a parse failure the input is returned unchanged.
		Calendar calendar = new GregorianCalendar();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date dayend = df.parse(endtime);
			calendar.setTime(dayend);
			calendar.add(Calendar.DATE, 1);
			endtime = df.format(calendar.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
			logE("cff", "解析日期异常!!!");
		}
		return endtime;
	}

	/**
	 * 设置内部类的监听器
	 */
	private void setListener() {
		// The picker is not kept; it only registers this fragment so that date picks arrive in
		// submitClick.
		ReportFilterDateTop reportDateTop = new ReportFilterDateTop(getActivity());
		reportDateTop.setListener(this);
	}

	/**
	 * 根据员工姓名查询员工所售商品
	 */
	private void queryProductByStaffName(String staffName) {
		if (data != null) {
			data.clear();
		}
		// With no rows fetched yet, the search returns early and leaves data cleared, with the
		// list shown again.
		if (cache2 == null || cache2.size() == 0) {
			showSD_progress();
			adapter.notifyDataSetChanged();
			return;
		} else {
			for (ContentValues cv : cache2) {
				// Rows not yet rendered get their staffname here, as getView does; the
				// match is exact, case-sensitive and on the trimmed text.
				if (!cv.containsKey("staffname")) {
					fillStaffName(mStaff, cv);
				}
				if (cv.containsKey("staffname") && cv.getAsString("staffname").equals(staffName)) {
					data.add(cv);
				}
			}
			// The totals are recomputed over the matches alone; with no match, countNumberAndMoney
			// sets all three to zero.
			countNumberAndMoney();
			showSD_progress();
			Report_allNumber.setText(Function.getFormatAmount(allNumber));
			Reprt_allPrice.setText(""+new DecimalFormat("0.00").format(allPrice));
			Report_allOrderNumber.setText(Function.getFormatAmount(allOrderNumber));
			// Paging stays off while filtered rows are shown; clearing the search box reloads
			// through a fresh fetch.
			mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
			if(data != null && data.size() > 0){
				adapter.notifyDataSetChanged();
			}else {
				showTips("没有记录!");
				adapter.notifyDataSetChanged();
			}
		}
		
	}

	/**
	 * Puts the contact name of the staff member whose mobile is the row's salesperson into the
	 * row as "staffname"; also used by ChainReportTotalExchange.
	 */
	static void fillStaffName(List<ContentValues> staff, ContentValues map) {
		String mobile = map.getAsString("es_salesperson");
		// A row with no salesperson is left without a staffname, which getView shows as "--";
		// among staff, the first matching mobile wins.
		if (mobile == null || mobile.equals("")) {
			return;
		}
		for (ContentValues cv : staff) {
			if (mobile.equals(cv.getAsString("mu_mobile"))) {
				map.put("staffname", cv.getAsString("mu_contact"));
				break;
			}
		}
	}

	private void addTextChanged(){
		vStaffSearch.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
			}
			@Override
			public void afterTextChanged(Editable arg0) {
				// Only a box emptied to blank text triggers a full reload from offset zero;
				// non-empty text waits for the search button.
				if(!isDestroy){
					if(vStaffSearch.getText().toString().trim().equals("")){
						closeShoftInputMode();
						isFirst = true;
						reSetData();
						hideSD_progress();
						new AsyncTask().execute(REPORT_DATA_REQUEST);
					}
				}
			}
		});
	}
	
	/**
	 * 设置日期
	 * 
	 * @param begTime
	 * @param endTime
	 */
	private void setSelectDate(String begTime,String endTime) {
		// Both strings must split into year, month and day; day mode reads the third part, and a
		// string without "-" leaves the label unchanged.
		if (begTime.contains("-") && endTime.contains("-")) {
			String[] begParts = begTime.split("\\-");
			String[] endParts = endTime.split("\\-");
			
			// 当选择月份时，不显示日期信息
			String begtime;
			String endtime;
			if(isMonth){
				begtime = begParts[0] + "年" + begParts[1] + "月";
				endtime = endParts[0] + "年" + endParts[1] + "月";
			}else{
				begtime = begParts[0] + "年" + begParts[1] + "月" + begParts[2] + "日";
				endtime = endParts[0] + "年" + endParts[1] + "月" + endParts[2] + "日";
			}
			vDate.setText(begtime + "-" + endtime);
		}
	}
	
	private void hideSD_progress() {
		// Hides the list and shows the progress overlay while a request runs; showSD_progress
		// reverses this.
		listView.setVisibility(View.GONE);
		Report_progress.setVisibility(View.VISIBLE);
	}

	private void showSD_progress() {
		listView.setVisibility(View.VISIBLE);
		Report_progress.setVisibility(View.GONE);
	}
	
	private void queryStaffAndMobile() {
		if(mStaff == null){
			mStaff = new ArrayList<ContentValues>();
		}
		DatabaseHelper dh = getDh();
		// Runs on the background thread; the list created when null is replaced by the query
		// result, and the helper is closed afterwards.
		mStaff = MerchantUser.queryStaffName(dh.getDb());
		dbDestory(dh);
	}
	
	/**
	 * 给list排序
	 */
	private void sortData() {
		if (cache != null && cache.size() > 0) {
			// Sorts by es_totalprice in descending order, using BigDecimal so that string amounts
			// compare exactly; only the current page is sorted, so data and cache2 are ordered
			// within each page.
			Collections.sort(cache, new Comparator<ContentValues>() {
				@Override
				public int compare(ContentValues lhs, ContentValues rhs) {
					final BigDecimal lhsPrice = new BigDecimal(lhs.getAsString("es_totalprice"));
					final BigDecimal rhsPrice = new BigDecimal(rhs.getAsString("es_totalprice"));
					if (lhsPrice.compareTo(rhsPrice) > 0) {
						return -1;
					} else if (lhsPrice.compareTo(rhsPrice) < 0) {
						return 1;
					} else {
						return 0;
					}
				}
			});
		}
	}
	
	PullToRefreshBase.OnRefreshListener2<ListView> onListener2 = new PullToRefreshBase.OnRefreshListener2<ListView>() {

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Results are appended to the shown rows; once mDownsCount has reached
				// mDownsTotalCount, a tip is shown before the request goes out.
				isFirst = false;
				if (mDownsTotalCount > mDownsCount) {
					new AsyncTask().execute(REPORT_DATA_REQUEST);
				} else {
					showTips("已经到底了");
					new AsyncTask().execute(REPORT_DATA_REQUEST);
				}
		}
	};

	private void showPrompt(String mesg){
		// A dialog anchored on the search button with a single confirm button and no action.
		mPrompt = new Prompt(getActivity(), vSearchBtn)
				.setText(mesg)
				.setSureButton("确定", null).show();
	}
	
	/**
	 * 从服务器获取报表信息
	 */
	public ResultClass getReportData(String tableStr){
		ResultClass rc = new ResultClass();
		rc.result = true;
		String submitFail = "获取报表信息失败";

		Bundle loginInfo = UserAuth.getLoginInfo();
		String loginkey = loginInfo.getString("loginkey");
		int mMerchantid = loginInfo.getInt("merchantid");
		// Signs the merchant, store, request string and login key, e.g.
		// "MU_MERCHANTID=12&MU_STOREID=3&MU_DOWNTABLE=<tableStr>&KEY=<loginkey>", hashed with MD5.
		String checksign = MD5.md5("MU_MERCHANTID=" + mMerchantid + "&MU_STOREID=" + storeId + "&MU_DOWNTABLE=" + tableStr + "&KEY=" + loginkey);

		String json = "";
		JSONObject jsonObject = new JSONObject();

		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		try {
			jsonObject.put("appversion", versioncode + "_" + versionname);
			jsonObject.put("appos", "android_pad_food");
			jsonObject.put("oper", loginInfo.getString("user")); // 员工账号
			jsonObject.put("deviceid", loginInfo.getString("deviceid"));// 设备ID
			jsonObject.put("merchantid", loginInfo.getInt("merchantid"));// 商户ID
			jsonObject.put("storeid", storeId);// 门店ID
			jsonObject.put("downtable", tableStr); // 下载表名和时间
			jsonObject.put("checksign", checksign); // 校验码
			jsonObject.put("prodcode", searchCode); // 商品码
			
			json = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
			Log.e("BasicFragment", "iniDataDowanLoad JSONException");
		} catch (NullPointerException np) {
			System.out.println("iniDataDowanLoad->NullPointerException " + np.getMessage());
			json = null;
		} catch (IllegalStateException is) {
			System.out.println("iniDataDowanLoad->IllegalStateException " + is.getMessage());
			json = null;
		}
		
		logE("BasicFragment", "iniDataDowanLoad json = " + json);

		if(json != null){
			String act = "iniDataDowanLoad";
			// The sign is computed over the JSON before URL encoding; only the encoded text goes
			// into the GET URL.
			String sign = Function.getSign(act, json);
			try {
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
			String[] result = HttpConnect.httpClientGet(urlStr);

			if (!isDestroy) {
				// result[0] equal to 1 means the server was reached; result[1] is the body, which
				// JsonParser turns into state and mesg.
				if (Integer.valueOf(result[0]) != 1) {
					rc.result = false;
					rc.mesg = submitFail + "：连接服务器失败。";
				} else {
					Bundle http = JsonParser.parseHttpRes(result[1]);

					int state = http.getInt("state");
					if (state != 1) {
						rc.result = false;
						rc.mesg = http.getString("mesg");
						rc.mesg = submitFail + "：" + (rc.mesg.equals("") ? ",数据格式错误" : rc.mesg);
					} else {
						String mesg = http.getString("mesg");
						// An empty reply counts as a failure only once rows have already been
						// loaded, so running out of pages shows "无数据".
						if(mesg.equals("{[]}")){
							if(mDownsCount > 0){
								rc.result = false;
								rc.mesg = "无数据";
							}
						}else{
							logE("BasicFragment", "iniDataDowanLoad mesg = " + http.getString("mesg"));
							rc.mesg = http.getString("mesg");
						}
					}
					http.clear();
				}
			}
		}else{
			rc.result = false;
			rc.mesg = submitFail + "：数据解析异常。";
		}
		
		return rc;
	}
	
	/**
	 * 解析JSON数据
	 */
	private void parseListJson(ResultClass rc,String json) {
		// The reply maps table names to arrays of [total lines, items in this reply, row objects,
		// summary]; e.g. [120, 20, [...], [...]] sets mDownsTotalCount to 120 and adds 20 to
		// mDownsCount.
		cache=new ArrayList<ContentValues>();
		try {
			JSONObject array = new JSONObject(json);

			Iterator<?> tableKeys = array.keys();
			while(tableKeys.hasNext() && rc.result){
				String table = tableKeys.next().toString();
				
				logE("BasicFragment", "downData table = " + table);
				
				JSONArray tableArrs = array.getJSONArray(table);
				if (tableArrs.length() > 0) {
					int lines = tableArrs.getInt(0);
					int items = tableArrs.getInt(1);
					
					// Only the requested table moves the paging counters; other tables in the
					// reply still add rows.
					if (table.equals(mDownTable)) {
						mDownsTotalCount = lines;
						mDownsCount += items;
					}

					JSONArray itemArrs = tableArrs.getJSONArray(2);
					JSONObject itemObj;
					Iterator<?> itemKeys;
					int length;
					if (mDownTable.equals("DT_TotalPurchaseDetail") || mDownTable.equals("DT_TotalSale") || mDownTable.equals("DT_TotalSellOrderRank") || mDownTable.equals("DT_TotalEmployeeSale")) {
						// For these tables the summary is the first object of the array in element
						// 3; for DT_TotalSellOrderPay, element 3 is the object itself.
						itemObj = tableArrs.getJSONArray(3).getJSONObject(0);
						itemKeys = itemObj.keys();
						while(itemKeys.hasNext()){
							String column = itemKeys.next().toString();
							mTotal.put(column, "" + itemObj.getString(column));
						}
						if (!rc.result) {
							break;
						}
						logE("BasicFragment", "55555555" + mTotal);
					} else if (mDownTable.equals("DT_TotalSellOrderPay")) {
						JSONObject totalObject = tableArrs.getJSONObject(3);
						Iterator<?> itemKey = totalObject.keys();
						while(itemKey.hasNext()){
							String column = itemKey.next().toString();
							mTotal.put(column, "" + totalObject.getString(column));
						}
						if (!rc.result) {
							break;
						}
						logE("BasicFragment", "666666" + mTotal);
					}
					
					length = itemArrs.length();
					
					// Each row becomes a ContentValues holding every column as a string; empty
					// objects are dropped.
					for (int i = 0; i < length; i++) {
						ContentValues columnsCv = new ContentValues();
						
						if (!rc.result) {
							break;
						}
						
						itemObj = itemArrs.getJSONObject(i);
						itemKeys = itemObj.keys();
						
						while(itemKeys.hasNext()){
							String column = itemKeys.next().toString();
							columnsCv.put(column, "" + itemObj.getString(column));
						}
						
						if (!rc.result) {
							break;
						}
						
						if(columnsCv.size() > 0){
							cache.add(columnsCv);
						}
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			rc.result = false;
			rc.mesg = "数据库异常";
		} catch (JSONException e) {
			e.printStackTrace();
			rc.result = false;
			rc.mesg = "数据解析异常";
		} catch (NullPointerException e) {
			e.printStackTrace();
			rc.result = false;
			rc.mesg = "数据异常";
		} catch (IllegalStateException e) {
			e.printStackTrace();
			rc.result = false;
			rc.mesg = "数据异常";
		}
	}

	/**
	 * 计算数量和金额
	 */
	private void countNumberAndMoney() {
		logE("cff","统计的data为:"+data.toString().trim());
		// Sums price, quantity and order count over data with DoubleMethod.add; when data is
		// empty, all three totals are zero.
		if (data != null && data.size() > 0) {
			allNumber = 0.00;
			allPrice = 0.00;
			allOrderNumber = 0.00;
			
			for(int i=0;i<data.size();i++){
				String salePrice = data.get(i).getAsString("es_totalprice");
				if (ValidData.validPrice(salePrice)) {
					allPrice = DoubleMethod.add(allPrice, Double.valueOf(salePrice));
				} else {
					allPrice = 0.00;
				}
				String saleNum = data.get(i).getAsString("es_totalamount");
				if (ValidData.validAmount(saleNum)) {
					allNumber = DoubleMethod.add(allNumber, Double.valueOf(saleNum));
				} else {
					allNumber = 0.00;
				}
				String saleOrderNum = data.get(i).getAsString("es_totalcount");
				if (ValidData.validAmount(saleOrderNum)) {
					allOrderNumber = DoubleMethod.add(allOrderNumber, Double.valueOf(saleOrderNum));
				} else {
					allOrderNumber = 0.00;
				}
			}
		} else {
			allNumber = 0.00;
			allPrice = 0.00;
			allOrderNumber = 0.00;
		}
	}
	
	// 当需要重新查询时初始化数据
	private void reSetData(){
		if(data != null){
			data.clear();
		}
		if(mTotal != null){
			mTotal.clear();
		}
		if(cache != null){
			cache.clear();
		}
		if(cache2 != null){
			cache2.clear();
		}

		// 下载记录数清0，重新下载
		mDownsTotalCount = 0;
		mDownsCount = 0;
		// cancel(false) lets a running doInBackground finish, but Android then calls onCancelled
		// instead of onPostExecute, so that page is dropped.
		if (mTask != null) {
			mTask.cancel(false);
		}
		Report_allOrderNumber.setText(Function.getFormatAmount("0"));
		Report_allNumber.setText(Function.getFormatAmount("0"));
		Reprt_allPrice.setText("0.00");
	}
	
	private class AsyncTask extends android.os.AsyncTask<Integer, Integer, Bundle> {
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background step, so mTask always refers to the
			// newest request.
			mTask = this;
		}

		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bd = new Bundle();
			if (!isDestroy) {
				switch (params[0]) {
				case REPORT_DATA_REQUEST: {
					bd.putInt("what", REPORT_DATA_REQUEST);
					// For a first page this reads "DT_TotalEmployeeSale|<begin>|0|<end>|0;", where
					// the middle number is the offset given by mDownsCount.
					String tableStr = mDownTable + "|" + beginTime + "|" + mDownsCount + "|" + endTime + "|" + type +";";
					rc = getReportData(tableStr);
					// Staff are loaded only after a successful fetch, so the names stay current
					// with each page.
					if (rc.result) {
						queryStaffAndMobile();
					}
				}
				break;
				case 1:{
					bd.putInt("what", 1);
				}
				break;
				}
			}
			return bd;
		}

		@Override
		protected void onPostExecute(Bundle result) {
			super.onPostExecute(result);
			
			if (!isDestroy) {
				// Each response first ends the refresh and disables pulling; it is re-enabled
				// below only when rows exist.
				mPullToRefreshListView.onRefreshComplete();
				mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
				
				showSD_progress();
				int res = -1;
				
				if (result.containsKey("what")) {
					res = result.getInt("what");
				}
				
				switch (res) {
				case REPORT_DATA_REQUEST: {
					// Parsed here on the UI thread, where reSetData clears the paging counters and
					// lists, so a page never lands in them after a new query has cleared them.
					if (rc.result) {
						parseListJson(rc, rc.mesg);
						sortData();
					}
					if (rc.result) {

						searchFlag = true;
						
						if (data == null) {
							data = new ArrayList<ContentValues>();
						}
						if(cache2==null){
							cache2=new ArrayList<ContentValues>();
						}

						// A new query clears the shown rows and the search source before the first
						// page is added.
						if (isFirst){	
							if(data != null && data.size() > 0){
								data.clear();
								if(cache2 != null &&cache2.size()>0){
									cache2.clear();
								}
							}
						}
						// The page goes into both lists: data for display and cache2 for later
						// name searches.
						if (cache != null && cache.size() > 0){							
							data.addAll(cache);
							cache2.addAll(cache);
						}

						countNumberAndMoney();
						
						if (data != null && data.size() > 0) {
							
							mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
						} else {
							showTips(getResources().getString(R.string.wholeSaleNew_no_order));
							mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
						}
						
						adapter.notifyDataSetChanged();
						Report_allNumber.setText(Function.getFormatAmount(allNumber));
						Reprt_allPrice.setText(""+new DecimalFormat("0.00").format(allPrice));
						Report_allOrderNumber.setText(Function.getFormatAmount(allOrderNumber));
					}else{
						// On failure the rows already shown are kept and only the prompt appears.
						showPrompt(rc.mesg);
						break;
					}
				}
				break;
				case 1: {
					adapter.notifyDataSetChanged();
					Report_allNumber.setText(Function.getFormatAmount(allNumber));
					Reprt_allPrice.setText(""+new DecimalFormat("0.00").format(allPrice));
					Report_allOrderNumber.setText(Function.getFormatAmount(allOrderNumber));
				}
				break;
				default:
				break;
				}
			}
		}
	}
	class ListViewAdapter extends BaseAdapter {
		private int layoutId;
		private Context context;

		public ListViewAdapter(Context context, int layoutId) {
			this.context = context;
			this.layoutId = layoutId;
		}

		@Override
		public int getCount() {
			return data != null ? data.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the row; callers use data directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(layoutId, null);

				holder.layout = (LinearLayout) convertView.findViewById(R.id.ll_prepare_layout);
				holder.Prepare_tv_rank = (TextView) convertView.findViewById(R.id.tv_prepare_rank);
				holder.Prepare_tv_name = (TextView) convertView.findViewById(R.id.tv_prepare_name);
				holder.Prepare_tv_purchase_price = (TextView) convertView.findViewById(R.id.tv_prepare_purchase_price);
				holder.Prepare_tv_sale_count = (TextView) convertView.findViewById(R.id.tv_prepare_sale_count);
				holder.Prepare_tv_prod_count = (TextView) convertView.findViewById(R.id.tv_prepare_prod_count);
				holder.Prepare_tv_sale_price = (TextView) convertView.findViewById(R.id.tv_prepare_sale_price);
				holder.Prepare_tv_gross_margin = (TextView) convertView.findViewById(R.id.tv_prepare_gross_margin);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ContentValues map = data.get(position);
			
			// The rank comes from list position, so it follows the current order of data,
			// including the filtered order during a search.
			holder.Prepare_tv_rank.setText((position + 1) + "");
			// Salespersons are matched by mobile number against the staff loaded in the
			// background; rows with no match show "--". 记录员工姓名，供按姓名搜索使用
			fillStaffName(mStaff, map);
			holder.Prepare_tv_name.setText(map.containsKey("staffname") ? map.getAsString("staffname") : "--");
			
			holder.Prepare_tv_purchase_price.setText(MoneyS + map.getAsString("es_purchaseprice"));
			holder.Prepare_tv_sale_count.setText(Function.getFormatAmount(map.getAsString("es_totalcount")));
			holder.Prepare_tv_prod_count.setText(Function.getFormatAmount(map.getAsString("es_totalamount")));
			// Amounts are shown as received, prefixed by MoneyS; only the totals are reformatted
			// to two decimals.
			holder.Prepare_tv_sale_price.setText(MoneyS + map.getAsString("es_totalprice"));
			holder.Prepare_tv_gross_margin.setText(getDecimalToPercent(map.getAsDouble("es_grossrate"))+"%");
			return convertView;
		}

		class ViewHolder {
			LinearLayout layout;
			TextView Prepare_tv_rank; // 排名
			TextView Prepare_tv_name; // 员工姓名
			TextView Prepare_tv_purchase_price; // 进价
			TextView Prepare_tv_sale_count; // 单据数
			TextView Prepare_tv_prod_count; // 销售数量
			TextView Prepare_tv_sale_price; // 实际销售额
			TextView Prepare_tv_gross_margin; // 毛利率
		}
	}

	@Override
	public void submitClick(boolean isMonth, String beg, String end) {
		isFirst = true;
		// Clears the old rows and counters before the new range is stored, so the request starts
		// from offset zero.
		reSetData();
		this.isMonth = isMonth;
		if(isMonth){
			type = "2";
		}else{
			type = "0";
		}
		// The label uses the dates as picked; only endTime is shifted for the request.
		setSelectDate(beg, end);
		beginTime = beg;
		// The end date is moved one day forward for the request, as in initView, while the label
		// keeps the picked date; in month mode (end on the 1st of the last month) to the 1st of
		// the month after it, so the whole last month is in.
		endTime = dayAddOne(end);
		if (isMonth) {
			Calendar c = Calendar.getInstance();
			// Calendar months count from zero, so the month text "03" parsed as 3 selects the
			// fourth month, and setting day 1 gives the 1st of the month after the picked end
			// month.
			c.set(Integer.parseInt(end.substring(0, 4)), Integer.parseInt(end.substring(5, 7)), 1);
			endTime = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
		}
		hideSD_progress();
		new AsyncTask().execute(REPORT_DATA_REQUEST);
	}
	
}
