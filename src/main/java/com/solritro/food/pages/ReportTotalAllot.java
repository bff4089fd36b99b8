/*
 * Shows a paged purchase-total report for one store over a chosen day or month range, optionally
 * narrowed to one product code. onActivityCreated binds the views, sets a default range and posts
 * a delayed message; the mDelay handler turns it into a background AsyncTask. The task builds a
 * request string, fetches the data through getRepoetData, and parseListJson fills catche, mTotal
 * and the row counters. onPostExecute then merges catche into data, refreshes the adapter and
 * writes the summary totals. The date popup, store picker, barcode scanner and product auto-search
 * each restart this cycle through reSetData with isFirst set, while pulling up at the list end
 * fetches the next page at offset mDownsCount.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.MD5;
import com.solritro.food.pages.lib.AutoSearchProduct;
import com.solritro.food.pages.lib.AutoSearchProduct.OnAutoSearchProductListener;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.zxing.CaptureActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as click listener for the store, date and scan buttons, and as listener for the product
 * auto-search box created in initView.
 */
public class ReportTotalAllot extends BasicFragment implements OnClickListener, OnAutoSearchProductListener{
	public static final String TAG = "ReportTotalAllot";
	/**Load data with delay time*/
	public static final int REPORT_DATA_REQUEST_DELAY = 0;
	/**Load data*/
	public static final int REPORT_DATA_REQUEST = 1;
	/**
	 * Request codes passed to startActivityForResult in onClick and matched again in
	 * onActivityResult.
	 */
	public static final int _RESULT_NEW = 3;  //跳转选择店铺返回key
	public static final int _RESULT_SCANNER = 4;  //跳转到扫描界面
	private ListViewAdapter adapter;
	/**
	 * Rows parsed from the latest response only; parseListJson replaces this list and onPostExecute
	 * appends it to data.
	 */
	private List<ContentValues> catche = new ArrayList<ContentValues>();//页面数据缓存
	/**
	 * Rows the adapter renders. They grow by catche on each page and are emptied by reSetData or
	 * when a result arrives with isFirst set.
	 */
	private List<ContentValues> data = new ArrayList<ContentValues>();//页面数据
	/**
	 * Summary columns taken from element 3 of the response table array; onPostExecute reads
	 * tp_totalamount_sum, tp_ocupyprice_sum and tp_totalprice_sum from it.
	 */
	private ContentValues mTotal = new ContentValues();
	private PullToRefreshListView mPullToRefreshListView;
	private ListView listView;
	private RelativeLayout Report_progress;
	private RelativeLayout selectStore;
	private RelativeLayout searchProduct;
	private EditText vProductSearch;//扫描商品
	private Button vFilter;
	private Button vBegin;
	private Button vEnd;
	private Button vDateFilter;
	private Button vScanning;
	Button bStore; //店铺选择
	private TextView Report_allNumber;
	private TextView Report_allMoeny;
	private TextView Report_allPurchaseMoeny;
	private TextView Report_date;//月或日期显示范围
	private String MoneyS = "￥";
	/**
	 * Taken from element 0 of the matching table array on every parsed page.
	 */
	private int mDownsTotalCount;//数据总条数
	/**
	 * Sum of the element 1 page counts; it is also the offset field of the request string, so
	 * reSetData must zero it to restart from the first row.
	 */
	private int mDownsCount;//已下插了多少条数据
	/**
	 * getTextDate and getTextDateEnd return an empty string for any value other than "0" or "2".
	 */
	private String type = "0";//筛选类型：0:按天；2：按月
	private String beginTime = "";//开始时间
	/**
	 * Exclusive upper bound sent to the server: the day after the chosen end day, or the first of
	 * the month after the chosen end month.
	 */
	private String endTime = "";//结束时间
	/**
	 * Inclusive end the user picked, as yyyy-MM-dd (a "-01" day in month mode); it is only written
	 * by the date popup's submit handler.
	 */
	private String endTimeType = "";//结束时间按天的
	/**
	 * Used both as the table field of the request string and as the key parseListJson matches for
	 * counters and the totals layout.
	 */
	private String mDownTable = "DT_TotalPurchaseDetail";
	private PopupWindow mFilterDateWindow = null;//按天或按月筛选
	private AutoSearchProduct mASP;
	private int storeId = 0;// 店铺ID
	/**
	 * Cleared when a product search starts and set again only by a successful result in
	 * onPostExecute, so a second search is ignored while one is pending or after one failed.
	 */
	private boolean searchFlag = true;//控制频繁搜索
	/**
	 * Sent as prodcode in the request JSON; doInBackground empties it after the request returns.
	 */
	private String searchCode = "";//存储搜索到的商品条码
	/**
	 * Holds the outcome of the latest request; doInBackground replaces it on the worker thread and
	 * onPostExecute reads it on the UI thread.
	 */
	private ResultClass rc = new ResultClass();
	/**
	 * When true, the next successful result replaces data instead of appending to it.
	 */
	private boolean isFirst;
	/**
	 * Only the end-of-list pull is ever enabled (PULL_FROM_END or DISABLED in onPostExecute), so
	 * the pull-down callback is empty.
	 */
	OnRefreshListener2<ListView> onListener2 = new OnRefreshListener2<ListView>() {

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// A pull-up is paging, so the new page must be appended to the rows already shown.
			isFirst = false;
			// mDownsCount is the offset sent with the next request, so the task asks for rows
			// after those already loaded; when the server total is reached a tip is shown first.
			if(mDownsTotalCount > mDownsCount){
				new AsyncTask().execute(REPORT_DATA_REQUEST);
			}else {
				showTips("已经到底了");
				new AsyncTask().execute(REPORT_DATA_REQUEST);
			}
		}
	};
	/**
	 * The list starts with pulling disabled; onPostExecute turns on PULL_FROM_END only once rows
	 * exist. The labels are set on the end loading layout only (start false, end true).
	 */
	private void initPullToRefreshListView(){
		mPullToRefreshListView = (PullToRefreshListView) getActivity().findViewById(R.id.report_allot_list);
		mPullToRefreshListView.setOnRefreshListener(onListener2);
		mPullToRefreshListView.getLoadingLayoutProxy(false,true).setPullLabel("上拉中");
		mPullToRefreshListView.setMode(Mode.DISABLED);
		mPullToRefreshListView.getLoadingLayoutProxy(false,true).setRefreshingLabel("刷新中");
		mPullToRefreshListView.getLoadingLayoutProxy(false,true).setReleaseLabel("释放刷新");
		listView = mPullToRefreshListView.getRefreshableView();
		listView.setDivider(getResources().getDrawable(R.color.bgcolor_windowbg));
		listView.setDividerHeight(6);
	}
	/**
	 * Builds the handler stored in the inherited mDelay; a REPORT_DATA_REQUEST_DELAY message
	 * starts a load and any other code is ignored.
	 */
	public void initDelay() {
		mDelay = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case REPORT_DATA_REQUEST_DELAY:
					new AsyncTask().execute(REPORT_DATA_REQUEST);
					break;
				default:
					break;
				}
			}
		};
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.report_allot_data, container, false);
	}
	/**
	 * initView runs first so the default range and storeId exist before any request.
	 * initPullToRefreshListView must precede hideSD_progress because that method uses listView,
	 * which is assigned there.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isFirst = true;
		initView();
		initDelay();
		initPullToRefreshListView();
		hideSD_progress();
		// The first load is posted with a 100 ms delay instead of being run inline.
		setDelayMessage(REPORT_DATA_REQUEST_DELAY, 100);
	}
	/**初始化*/
	private void initView(){
		vProductSearch = (EditText)getActivity().findViewById(R.id.report_search_product_edt);
		vScanning = (Button) getActivity().findViewById(R.id.report_search_product_btn);
		selectStore = (RelativeLayout) getActivity().findViewById(R.id.report_select_store);
		searchProduct = (RelativeLayout) getActivity().findViewById(R.id.report_search_product);
		bStore = (Button)getActivity().findViewById(R.id.report_select_store_btn);
		Report_allNumber = (TextView) getActivity().findViewById(R.id.TP_purchase_Number);
		Report_allMoeny = (TextView) getActivity().findViewById(R.id.TP_ALLcostMoeny);//已付金额
		Report_date = (TextView) getActivity().findViewById(R.id.tp_total_purchase_time);//显示时间
		Report_allPurchaseMoeny = (TextView) getActivity().findViewById(R.id.tp_total_Allpurchase);//总费用
		vDateFilter = (Button) getActivity().findViewById(R.id.report_date);//时间选择
		Report_progress = (RelativeLayout) getActivity().findViewById(R.id.TP_progress);
		if(StaffNew1.storeId>0){
			storeId = StaffNew1.storeId;
			selectStore.setVisibility(View.GONE);
		}else{
			Bundle mBundle = UserAuth.getLoginInfo();
			storeId = mBundle.getInt("storeid");
			selectStore.setVisibility(View.GONE);
		}
		searchProduct.setVisibility(View.VISIBLE);
		mASP = new AutoSearchProduct(getActivity(), vProductSearch);
		mASP.setListener(this);
		Report_allNumber.setText("0");
		Report_allMoeny.setText("0.00");
		Report_allPurchaseMoeny.setText("0.00");
		beginTime = getNowBegintime();//开始时间
		endTime = getNowEndtime();//结束时间
		// endTime is exclusive, so getTextDateEnd shifts it back one day to show the last day
		// covered.
		Report_date.setText(getTextDate(beginTime) + "-" + getTextDateEnd(endTime));
		vScanning.setOnClickListener(this);
		vDateFilter.setOnClickListener(this);
		selectStore.setOnClickListener(this);
		bStore.setOnClickListener(this);
	}
	
	/**隐藏列表，显示加载框*/
	private void hideSD_progress() {
		listView.setVisibility(View.GONE);
		Report_progress.setVisibility(View.VISIBLE);
	}
	/**显示列表，隐藏加载框*/
	private void showSD_progress() {
		listView.setVisibility(View.VISIBLE);
		Report_progress.setVisibility(View.GONE);
	}

	/**设置adapter*/
	private void setListAdapter() {
		if (!isDestroy) {
			if (adapter == null) {
				adapter = new ListViewAdapter(getActivity(),
						R.layout.report_allot_data_item);
				listView.setAdapter(adapter);
			}
		}
	}
	/**刷新adapter*/
	private void notifyListChange() {
		if (!isDestroy) {
			setListAdapter();
			adapter.notifyDataSetChanged();
		}
	}
	   /**获得当前月份的第一天；当天为1号时取上个月的1号*/
		private String getNowBegintime(){
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			Date curDate = new Date(System.currentTimeMillis());//获取当前时间
			String str = formatter.format(curDate);
			String day = str.substring(8,10);
			String time = str.substring(0, 8);
			if(day.equals("01")){
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				Date date;
				try {
					date = format.parse(str);
					Calendar calendars = Calendar.getInstance();
					calendars.setTime(date);
					calendars.add(Calendar.MONTH, -1);
					java.sql.Date sDate = new java.sql.Date(calendars.getTime().getTime());
					time = sDate.toString();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}else{
				time = time + "01";
			}
			return time;
		}
	/**获得查询结束日期：当天为1号时取当天，否则取明天*/
	private String getNowEndtime(){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date curDate = new Date(System.currentTimeMillis());//获取当前时间
		String str = formatter.format(curDate);
		String day = str.substring(8,10);
		String time = str.substring(0, 7);
		if(day.equals("01")){
			time = str;
		}else{
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			Date date;
			try {
				date = format.parse(str);
				Calendar calendars = Calendar.getInstance();
				calendars.setTime(date);
				calendars.add(Calendar.DATE, 1);
				java.sql.Date sDate = new java.sql.Date(calendars.getTime().getTime());
				time = sDate.toString();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return time;
	}
	//数据库年月日，格式化显示处理
		private String getTextDate(String date) {
			String dates = "";
			if(type.equals("2")){
				dates = date.substring(0, 4) + "年" + date.substring(5, 7) + "月";
			}else if(type.equals("0")){
				dates = date.substring(0, 4) + "年" + date.substring(5, 7) + "月" + date.substring(8, 10) + "日";
			}
			return dates;
		}
		/**
		 * In day mode the argument is an exclusive end, so one day is subtracted before
		 * formatting. In month mode it is printed as given, which is why callers pass endTimeType
		 * there.
		 */
		private String getTextDateEnd(String date) {
			String dates = "";
			if(type.equals("2")){
				dates = date.substring(0, 4) + "年" + date.substring(5, 7) + "月";
			}else if(type.equals("0")){
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				Date dateTime;
				try {
					dateTime = format.parse(date);
					Calendar calendars = Calendar.getInstance();
					calendars.setTime(dateTime);
					calendars.add(Calendar.DATE, -1);
					java.sql.Date sDate = new java.sql.Date(calendars.getTime().getTime());
					date = sDate.toString();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				dates = date.substring(0, 4) + "年" + date.substring(5, 7) + "月" + date.substring(8, 10) + "日";
			}
			return dates;
		}
	/** 显示弹出窗体：日期选择框 */
	private void showDateFilterWindow() {
		if (!isDestroy) {
			RelativeLayout mSpinner = (RelativeLayout) LayoutInflater.from(
					getActivity()).inflate(
					R.layout.report_date_filter, null);
			mFilterDateWindow = new PopupWindow(mSpinner, LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, true);
			mFilterDateWindow.setAnimationStyle(R.style.PopupAnimation);
			mFilterDateWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			mFilterDateWindow.setOutsideTouchable(true);
			mFilterDateWindow.setClippingEnabled(true);
			mFilterDateWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
			mFilterDateWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			final String oldType = type;
			mFilterDateWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					type = oldType;
				}
			});
			initFilterDateSelect(mSpinner);
			// The negative y offset of one button height lifts the drop-down so it opens over the
			// date button instead of below it.
			mFilterDateWindow.showAsDropDown(vDateFilter,0, 0-vDateFilter.getHeight());
		}
	}

	private void hideDateFilterWindow() {
		if (mFilterDateWindow != null) {
			mFilterDateWindow.dismiss();
			mFilterDateWindow = null;
		}
	}
	/**初始化时间选择*/
	private void initFilterDateSelect(RelativeLayout layout) {
		if (!isDestroy && mFilterDateWindow != null && layout != null) {
			((TextView) layout
					.findViewById(R.id.report_dateFilter_nav))
					.setText(getResources() // 设置title
							.getString(R.string.reserveInventory_filter_date));
			vFilter= (Button) layout.findViewById(R.id.report_dateFilter_type);
			vBegin = (Button) layout.findViewById(R.id.report_dateFilter_begin);//开始时间
			vEnd = (Button) layout.findViewById(R.id.report_dateFilter_end);//结束时间
			Button vSubmit = (Button) layout.findViewById(R.id.report_dateFilter_sumbit);
			if(type.equals("2")){
				vFilter.setText("按月筛选");
				if (Report_date.getText().toString().length()==17||Report_date.getText().toString().length()==8) {
					// Month mode shows yyyy-MM, the first 7 chars of the stored dates.
					vBegin.setText(beginTime.substring(0, 7));
					vEnd.setText(endTimeType.substring(0, 7));
				}
			}else if (type.equals("0")){
				vFilter.setText("按天筛选");
				// In day mode the end button shows endTime minus one day, the inclusive end the
				// user chose.
				if (Report_date.getText().toString().length()>17||Report_date.getText().toString().length()==11) {
					vBegin.setText(beginTime);
					String endtimes = "";
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					try {
						Date datetime = sdf.parse(endTime);
						Calendar calendarTime = Calendar.getInstance();
						calendarTime.setTime(datetime);
						calendarTime.add(Calendar.DATE, -1);
						java.sql.Date sDate = new java.sql.Date(
								calendarTime.getTime().getTime());
						endtimes = sDate.toString();
					} catch (ParseException e) {
						e.printStackTrace();
					}
					vEnd.setText(endtimes);
				}
			}

			if (vBegin != null) {
				// A tag of the form "begin,end" overrides the prefilled values; a tag without a
				// comma blanks both fields.
				if (vDateFilter.getTag() != null) {
					String[] ss = null;
					String dateStr = (String) vDateFilter.getTag();
					if (dateStr.indexOf(",") != -1) {
						ss = dateStr.split("\\,");
					} else // 作默认处理
						ss = new String[] { "", "" };
					if (ss.length > 0)
						vBegin.setText(ss[0]);
					if (ss.length > 1)
						vEnd.setText(ss[1]);
				}
				
				// The two modes use different text formats (yyyy-MM and yyyy-MM-dd), so toggling
				// clears both fields rather than keeping text the other mode cannot parse.
				vFilter.setOnClickListener(new OnClickListener() {
								
					@Override
					public void onClick(View v) {
						//切换按天/按月筛选并清空已选时间
						if(type.equals("0")){
							vFilter.setText("按月筛选");
							type = "2";
							vBegin.setText("");
							vEnd.setText("");
						}else{
							vFilter.setText("按天筛选");
							type = "0";
							vBegin.setText("");
							vEnd.setText("");
						}
					}
				});
						
				vBegin.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						//开始时间
						showDatePickerDialog(vBegin);										
					}
				});
				
				vEnd.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						//结束时间
						showDatePickerDialog(vEnd);
					}
				});
				
				// DateCompare returns true when a string fails to parse, so empty fields pass the
				// order check and are then caught by the emptiness checks. In month mode "-01" is
				// appended so yyyy-MM text parses as a full date.
				vSubmit.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						final String begin = vBegin.getText().toString().trim();
						final String end = vEnd.getText().toString().trim();
						if(type.endsWith("2")){
							//按月筛选
							if(!DateCompare(begin + "-01",end + "-01")){
								showTips("开始时间不能大于结束时间");
								return;
							}else{
								if(begin.equals("")){
									showTips("开始时间不能为空");
									return;
								}else if(end.equals("")){
									showTips("结束时间不能为空");
									return;
								}
							}
						}else if (type.endsWith("0")){
							//按天筛选
							if(!DateCompare(begin,end)){
								showTips("开始时间不能大于结束时间");
								return;
							}else{
								if(begin.equals("")){
									showTips("开始时间不能为空");
									return;
								}else if(end.equals("")){
									showTips("结束时间不能为空");
									return;
								}
							}
						}
						// The dismiss listener is removed before dismissing so the onDismiss
						// callback does not put the old type back.
						mFilterDateWindow.setOnDismissListener(null);
						hideDateFilterWindow();
						if (!begin.equals("") && !end.equals("")){
							//数据重新显示、清空、重新加载数据
							reSetData();
							hideSD_progress();
							// Month mode converts the picked months into a half-open day range.
							// For example, begin "yyyy-03" and end "yyyy-05" give beginTime
							// yyyy-03-01, endTimeType yyyy-05-01 and endTime yyyy-06-01.
							if(type.equals("2")){
								beginTime = vBegin.getText().toString() + "-01";
								endTimeType = vEnd.getText().toString() + "-01";
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
								try {
									Date date = sdf.parse(endTimeType);
									Calendar calendar = Calendar.getInstance();
									calendar.setTime(date);
									calendar.add(Calendar.MONTH, 1);
									java.sql.Date sDate = new java.sql.Date(
											calendar.getTime().getTime());
									endTime = sDate.toString();
								} catch (ParseException e) {
									e.printStackTrace();
								}
								// When begin and end are equal the header shows one date instead
								// of a range.
								if(beginTime.equals(endTimeType)){
									Report_date.setText(getTextDate(beginTime));
								}else{
									Report_date.setText(getTextDate(beginTime) + "-" + getTextDateEnd(endTimeType));
								}
							}else if(type.equals("0")){
								// Day mode sends the day after the chosen end as the exclusive
								// endTime; getTextDateEnd(endTime) below turns it back into the
								// chosen end for display.
								beginTime = vBegin.getText().toString();
								endTimeType = vEnd.getText().toString();
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
								try {
									Date date = sdf.parse(endTimeType);
									Calendar calendar = Calendar.getInstance();
									calendar.setTime(date);
									calendar.add(Calendar.DATE, 1);
									java.sql.Date sDate = new java.sql.Date(
											calendar.getTime().getTime());
									endTime = sDate.toString();
								} catch (ParseException e) {
									e.printStackTrace();
								}
								if(beginTime.equals(endTimeType)){
									Report_date.setText(getTextDate(beginTime));
								}else{
									Report_date.setText(getTextDate(beginTime) + "-" + getTextDateEnd(endTime));
								}
							}
							// Marks the result as a replacement of the list, not a further page.
							isFirst = true;
							new AsyncTask().execute(REPORT_DATA_REQUEST);
						}
					}
				});
			}
		}
	}
	/**
	 * 判断开始时间不能大于结束时间
	 */
	private boolean DateCompare(String beginTime,String endTime){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date d1 = sdf.parse(beginTime);
			Date d2 = sdf.parse(endTime);
			long diff =  d1.getTime() - d2.getTime();
			if(diff>0){  
				return false;
				}
		}catch (ParseException e) {
			e.printStackTrace();
		}
		return true;
	}
	/**
	 * 重置显示数据
	 */
	private void reSetData(){
		data.clear();
		mTotal.clear();
		catche.clear();
		mDownsTotalCount = 0;
		mDownsCount = 0;
		Report_allNumber.setText("0");
		Report_allMoeny.setText("0.00");
		Report_allPurchaseMoeny.setText("0.00");
	}
	/**打开选择时间Dialog*/
	@SuppressLint("SimpleDateFormat")
	private AlertDialog showDatePickerDialog(final Button dateButton) {

		final AlertDialog dlg = new AlertDialog.Builder(getActivity()).create();
		dlg.show();
		Window window = dlg.getWindow();
		// 设置窗口的内容页面,datepicker_layout.xml文件中定义view内容

		window.setContentView(R.layout.datepicker_layout);

		final DatePicker dp = (DatePicker) window
				.findViewById(R.id.dpPicker);
		final Calendar calendar = Calendar.getInstance(); // 获得日历类的一个实例,默认为当前时间
		final String texttime = dateButton.getText().toString().trim();
		if(texttime.length()>0){
			int year = Integer.parseInt(texttime.substring(0,4));
			// Calendar months are zero-based, so the text's month is decreased by one.
			int month = Integer.parseInt(texttime.substring(5,7))-1;
			int day;
			if(type.equals("2")){
				day = 1;
			}else{
				day = Integer.parseInt(texttime.substring(8,10));
			}
			calendar.set(year, month, day);
		}
		SimpleDateFormat format;
		if(type.equals("2")){
			format = new SimpleDateFormat("yyyy-MM");
			// 按月筛选时隐藏日的选择
			View dayPicker = ((ViewGroup)((ViewGroup) dp.getChildAt(0)).getChildAt(0)).getChildAt(2);
			dayPicker.setVisibility(View.GONE);
		}else if(type.equals("0")){
			format = new SimpleDateFormat("yyyy-MM-dd");
		}else{
			format = new SimpleDateFormat("yyyy-MM-dd");
		}
		dp.init(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
				new DatePicker.OnDateChangedListener() {

					@Override
					public void onDateChanged(DatePicker view,
							int year, int monthOfYear, int dayOfMonth) {

						// The calendar tracks every picker change, and the OK handler formats it,
						// so the result matches what was last shown.
						calendar.set(year, monthOfYear, dayOfMonth);
						// 月份是零基的
					}

				});

		RelativeLayout ok = (RelativeLayout) window.findViewById(R.id.YES);
		final SimpleDateFormat format1 = format;
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dateButton.setText(format1.format(calendar
						.getTime())); // getTime是得到一个date值 通过sdf的format方法 格式化
				dlg.cancel();

			}
		});
		RelativeLayout cancel = (RelativeLayout) window.findViewById(R.id.NO);
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.cancel();

			}
		});
		return dlg;

	}
	/**
	 * 提示信息
	 * @param mesg
	 */
	private void showPrompt(String mesg) {
		mPrompt = new Prompt(getActivity(), vDateFilter).setText(
				mesg).setSureButton("确定", null).show();
	}
	/**
	* 获取相应表单的数据
	* @param tableStr
	* @return
	*/
	public ResultClass getRepoetData(String tableStr){
	String checksign;
	ResultClass rc = new ResultClass();
	rc.result = true;
	String submitFail = "获取订单信息失败";
	Bundle loginParam = UserAuth.getLoginInfo();
	String loginkey = loginParam.getString("loginkey");
	int mMerchantid = loginParam.getInt("merchantid");
	checksign =
			"MU_MERCHANTID=" + mMerchantid
			+ "&MU_STOREID=" + storeId
			+ "&MU_DOWNTABLE=" + tableStr
			+ "&KEY=" + loginkey;
	checksign = MD5.md5(checksign);

	JSONObject jsonObject = new JSONObject();
	int versioncode =  Function.getVersionCode(getActivity());
	String versionname =  Function.getVersionName(getActivity());
	String json = null;
	try {
		jsonObject.put("appversion", versioncode + "_" + versionname);
		jsonObject.put("appos", "android_pad_food");
		jsonObject.put("oper", loginParam.getString("user"));
		jsonObject.put("deviceid", loginParam.getString("deviceid"));
		jsonObject.put("merchantid", loginParam.getInt("merchantid"));
		jsonObject.put("storeid", storeId);	
		jsonObject.put("downtable", tableStr);
		jsonObject.put("checksign", checksign);
		jsonObject.put("prodcode", searchCode);
		json = jsonObject.toString();
	} catch (JSONException e) {
		e.printStackTrace();
		json = null;
		Log.e(TAG, "iniDataDowanLoad JSONException");
	}catch(NullPointerException np){
		System.out.println("iniDataDowanLoad->NullPointerException "+ np.getMessage());
		json = null;
	}catch (IllegalStateException is){
		System.out.println("iniDataDowanLoad->IllegalStateException "+ is.getMessage());
		json = null;
	}
	
	logE(TAG,"iniDataDowanLoad json = " + json);
	
	if(json != null){
		String act = "iniDataDowanLoad";
		String sign = Function.getSign(act, json);
		try {
			json = URLEncoder.encode(json, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
		String[] result = HttpConnect.httpClientGet(urlStr);
		if(!isDestroy){
			// result[0] equal to 1 means the HTTP exchange succeeded; any other value is treated
			// as a connection failure.
			if (Integer.valueOf(result[0]) != 1) {
				rc.result = false;
				rc.mesg = submitFail + "：连接服务器失败。";
			} else {
				Bundle http = JsonParser.parseHttpRes(result[1]);
				int state = http.getInt("state");
				// A server state other than 1 is an application error; its message is shown, or a
				// format-error note when the message is empty.
				if (state != 1) {
					rc.result = false;
					rc.mesg = http.getString("mesg");
					rc.mesg = submitFail + "："
							+ (rc.mesg.equals("") ? ",数据格式错误"
									: rc.mesg);
				} else {
					// The literal "{[]}" means no rows. It counts as an error ("无数据") only after
					// earlier pages have loaded (mDownsCount > 0); on a first page rc stays
					// successful.
					if(http.getString("mesg").equals("{[]}")){
						if(mDownsCount > 0){
							rc.result = false;
							rc.mesg = "无数据";
						}
					}else{
						logE(TAG,"iniDataDowanLoad mesg = " + http.getString("mesg"));
						// On success the raw data JSON is passed back in mesg for parseListJson to
						// parse.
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
	 * 解析数据
	 * @param rc
	 * @param json
	 */
	private void parseListJson(ResultClass rc, String json) {
	catche = new ArrayList<ContentValues>();
	try {
		JSONObject dataJson = new JSONObject(json);
		Iterator<?> tableKeys = dataJson.keys();
		while (tableKeys.hasNext() && rc.result) {
			String table = tableKeys.next().toString();
			logE(TAG,"downData table = " + table);
			JSONArray tableArrs = dataJson.getJSONArray(table);
			if (tableArrs.length() > 0) {
				int lines = tableArrs.getInt(0);
				int items = tableArrs.getInt(1);
				// Only the table named by mDownTable drives paging, so other tables in the
				// response never change the offset.
				if (table.equals(mDownTable)) {
					mDownsTotalCount = lines;//数据总条数
					mDownsCount += items;//下插的数据条数
				}
				JSONArray itemArrs = tableArrs.getJSONArray(2);
				JSONObject itemObj;
				if(mDownTable.equals("DT_TotalPurchaseDetail") || mDownTable.equals("DT_TotalSale") 
						|| mDownTable.equals("DT_TotalSellOrderRank") || mDownTable.equals("DT_TotalEmployeeSale")){
					JSONArray totalArr = tableArrs.getJSONArray(3);
					itemObj = totalArr.getJSONObject(0);
					Iterator<?> itemKeys = itemObj.keys();
					while (itemKeys.hasNext()) {
						String column = itemKeys.next().toString();
						// put overwrites, so mTotal always holds the latest page's totals instead
						// of a running sum.
						mTotal.put(column, itemObj.getString(column) + "");
					}
					if (!rc.result)
						break;
					logE(TAG,"55555555" + mTotal);
				}else if(mDownTable.equals("DT_TotalSellOrderPay")){
					JSONObject totalObject = tableArrs.getJSONObject(3);
					Iterator<?> itemKey = totalObject.keys();
					while (itemKey.hasNext()) {
							String column = itemKey.next().toString();
							mTotal.put(column, totalObject.getString(column) + "");
					}
					if (!rc.result)
							break;
					logE(TAG,"666666" + mTotal);
				}
				int l = itemArrs.length();
				for (int j = 0; j < l; ++j) {
					ContentValues columnsCv = new ContentValues();
					if (!rc.result)
						break;
					itemObj = itemArrs.getJSONObject(j);
					Iterator<?> itemKeys = itemObj.keys();
					while (itemKeys.hasNext()) {
						String column = itemKeys.next().toString();
						columnsCv.put(column, itemObj.getString(column) + "");
					}
					if (!rc.result)
						break;					
					// Rows without any columns are skipped so the adapter never gets an empty
					// ContentValues.
					if (columnsCv.size() > 0) {
						catche.add(columnsCv);
					}
				}
			}
		}

	} catch (SQLException e) {
		e.printStackTrace();
		rc.result = false;
		rc.mesg = "数据库异常";
	} catch (JSONException e){
		e.printStackTrace();
		rc.result = false;
		rc.mesg = "数据解析异常";
	}catch (NullPointerException e) {
		e.printStackTrace();
		rc.result = false;
		rc.mesg = "数据异常";
	} catch (IllegalStateException e) {
		e.printStackTrace();
		rc.result = false;
		rc.mesg = "数据异常";
	}
	}
	/** 异步任务 */
	private class AsyncTask extends android.os.AsyncTask<Integer, Integer, Bundle> {
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);
			rc = new ResultClass();
			rc.result = true;
			rc.mesg = null;
			if (!isDestroy) {
				switch (params[0]) {
				case REPORT_DATA_REQUEST:
					bundle.putInt("what", REPORT_DATA_REQUEST);
					// Request string fields are table|begin|offset|end|type; for example, a second
					// day-mode page after 20 rows reads
					// "DT_TotalPurchaseDetail|<begin>|20|<end>|0;".
					String tableStr = mDownTable + 
							"|" + beginTime +
							"|" + mDownsCount +
							"|" + endTime +
							"|" + type +
							";";
					// Replaces rc, so onPostExecute sees this request's outcome, with the parse
					// errors that parseListJson writes into the same object.
					rc = getRepoetData(tableStr);
					if (rc.result) {
						parseListJson(rc, rc.mesg);
						searchCode = "";
					}else{
						searchCode = "";
					}
					break;
				default:
					break;
				}
			}
			return bundle;
		}

		@Override
		protected void onPostExecute(Bundle result) {
			super.onPostExecute(result);
			if (!isDestroy) {
				mPullToRefreshListView.onRefreshComplete();
				mPullToRefreshListView.setMode(Mode.DISABLED);
				showSD_progress();
				int res;
				if (result.containsKey("what"))
					res = result.getInt("what");
				else
					res = -1;
				switch (res) {
				case REPORT_DATA_REQUEST:
					if (rc.result) {
						searchFlag = true;
						if (data == null)
							data = new ArrayList<ContentValues>();
						// A first page after a filter change drops the rows from the previous
						// query.
						if(isFirst && data.size()>0){
							data.clear();
						}
						// 列表
						if (catche != null && catche.size() > 0)
							data.addAll(catche);

						if (data != null) {
							if (data.size() > 0) {
								mPullToRefreshListView.setMode(Mode.PULL_FROM_END);
							} else {
								showTips(getResources().getString(R.string.wholeSaleNew_no_order));
								mPullToRefreshListView.setMode(Mode.DISABLED);
							}
						}
						notifyListChange();
						// Quantity uses Function.getFormatAmount, and both money totals use two
						// decimals; a missing key leaves a placeholder.
						Report_allNumber.setText(mTotal.containsKey("tp_totalamount_sum")?Function.getFormatAmount(mTotal.getAsDouble("tp_totalamount_sum")):"0");
						Report_allMoeny.setText(mTotal.containsKey("tp_ocupyprice_sum")?new DecimalFormat("0.00").format(mTotal.getAsDouble("tp_ocupyprice_sum")):"0.0");
						Report_allPurchaseMoeny.setText(mTotal.containsKey("tp_totalprice_sum")?new DecimalFormat("0.00").format(mTotal.getAsDouble("tp_totalprice_sum")):"0.0");
					} else {
						showPrompt(rc.mesg);
					}

					break;
				default:
					break;
				}
			}
		}
	}
	/**
	 * Renders rows straight from the fragment's data list, so it needs no copy and always reflects
	 * the latest merge. getItem returns the position, not the row.
	 */
	class ListViewAdapter extends BaseAdapter {
		private Context context;
		private int layoutId;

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
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Views are recycled through the ViewHolder tag, so findViewById runs only when a row
			// view is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(layoutId, null);
				holder.layout = (LinearLayout) convertView 
						.findViewById(R.id.layout);
				holder.Report_tv_purchaseName =  (TextView) convertView
						.findViewById(R.id.TP_tv_saleName);
				holder.Report_tv_purchaseNumber =  (TextView) convertView
						.findViewById(R.id.TP_tv_purchaseNumber);
				holder.Report_tv_purchaseMoney =  (TextView) convertView
						.findViewById(R.id.TS_tv_purchaseMoney);
				holder.Report_tv_purchaseTimes =  (TextView) convertView
						.findViewById(R.id.TP_tv_purchaseTimes);
				holder.Report_tv_stock = (TextView) convertView
						.findViewById(R.id.TP_tv_salesStock);
				holder.Report_tv_getMoney = (TextView) convertView
						.findViewById(R.id.TP_tv_getPrice);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ContentValues map = data.get(position);
			// parseListJson stored every value as a string; getAsDouble converts it back to a
			// number.
			double num = map.getAsDouble("tp_totalamount");//进货数量
			double money = map.getAsDouble("tp_totalprice");//成本
			double ocupyprice = map.getAsDouble("tp_ocupyprice");//已付金额
			double overstockamount = map.getAsDouble("tp_overstockamount");//库存
			double totalcount = map.getAsDouble("tp_totalcount");//单据数量
			holder.Report_tv_purchaseName.setText(map.getAsString("tp_prodname").trim());
			holder.Report_tv_purchaseNumber.setText(Function.getFormatAmount(num));
			holder.Report_tv_purchaseMoney.setText(MoneyS + new DecimalFormat("0.00").format(money));
			// The document count is shown as a whole number by truncating the double.
			holder.Report_tv_purchaseTimes.setText((int)totalcount+"");
			holder.Report_tv_stock.setText(Function.getFormatAmount(overstockamount)+"");
			holder.Report_tv_getMoney.setText(MoneyS + new DecimalFormat("0.00").format(ocupyprice));

			return convertView;
		}
		class ViewHolder {
			LinearLayout layout;
			TextView Report_tv_purchaseName;
			TextView Report_tv_purchaseNumber;
			TextView Report_tv_purchaseMoney;
			TextView Report_tv_purchaseTimes;
			TextView Report_tv_stock;
			TextView Report_tv_getMoney;
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (!isDestroy && resultCode != Activity.RESULT_CANCELED) {
			if (_RESULT_NEW == requestCode) {
				if (data.getExtras() != null) {
					Bundle b = data.getBundleExtra("bundle");
					if(!b.getString("com.solritro.food.pages.SelectShops.NAME").equals("")){
						bStore.setText(b.getString("com.solritro.food.pages.SelectShops.NAME"));
						storeId = b.getInt("com.solritro.food.pages.SelectShops.KEY");
						reSetData();
						type = "0";
						beginTime = getNowBegintime();//开始时间
						endTime = getNowEndtime();//结束时间
						Report_date.setText(getTextDate(beginTime) + "-" + getTextDateEnd(endTime));
						isFirst = true;
						new AsyncTask().execute(REPORT_DATA_REQUEST);
					}
				}
			}else if(_RESULT_SCANNER == requestCode){
				String s = "";
				if (data.hasExtra("value"))
					s = data.getStringExtra("value").trim();
				if (s.length() > 0 && searchFlag) {
					// 条码搜索
					searchCode = s;
					isFirst = true;
					searchFlag = false;
					reSetData();
					hideSD_progress();
					new AsyncTask().execute(REPORT_DATA_REQUEST);
				}
			}
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.report_select_store_btn: // 店铺选择	
			closeShoftInputMode();
			Intent wl = new Intent(getActivity(),WindowActivity.class);
			wl.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "SelectShops");
			wl.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivityForResult(wl,_RESULT_NEW);
			getActivity().overridePendingTransition(R.anim.goin_right, 0);
			break;
		case R.id.report_date:
			showDateFilterWindow();
			break;
		case R.id.report_search_product_btn:
			// 跳转到扫描界面
			Intent intent = new Intent();
			intent.setClass(v.getContext(), CaptureActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivityForResult(intent, _RESULT_SCANNER);
			getActivity().overridePendingTransition(R.anim.goin_right, 0);
			break;
		}
	}
	@Override
	public void onAutoSearchProductItemSelected(String prodcode) {
		if (prodcode.length() > 0 && searchFlag) {
			// 条码搜索
			searchCode = prodcode;
			isFirst = true;
			searchFlag = false;
			reSetData();
			hideSD_progress();
			new AsyncTask().execute(REPORT_DATA_REQUEST);
		}		
	}
	@Override
	public void onAutoSearchProductItemSelected(String prodcode, String prodsn) {
		// a product picked from the suggestions is searched as one typed or scanned
		onAutoSearchProductItemSelected(prodcode);
	}
	/**
	 * Callbacks for electronic-scale products, no match, and errors are ignored here.
	 */
	@Override
	public void onAutoSearchElebalanceProductItemSelected(String prodcode) {
		
	}
	@Override
	public void onAutoSearchNoProduct(String prodcode) {
		
	}
	@Override
	public void onAutoSearchProductTextChange(String text) {
		if (!isDestroy) {
			if (text.equals("")) {
				closeShoftInputMode();
				isFirst = true;
				reSetData();//输入框内容删除完后的事件
				hideSD_progress();
				new AsyncTask().execute(REPORT_DATA_REQUEST);
			}
		}		
	}
	@Override
	public void onAutoSearchProductError(String mesg) {
		
	}
}
