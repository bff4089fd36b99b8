/*
 * A fragment that shows a paged product sales ranking for one store over a date range, with
 * summary totals, fetched from a remote API. On start it binds views, builds the list and posts a
 * delayed message. That message starts the inner AsyncTask, which builds a downtable string from
 * mDownTable, beginTime, mDownsCount, endTime and type, sends it signed through getRepoetData and
 * parses the reply with parseListJson into catche and mTotal. onPostExecute then appends catche to
 * data, which the adapter reads, and refreshes the totals. The date filter popup, the barcode
 * scanner, product auto-search and the store picker each reset this shared state through reSetData
 * and start a fresh request. Pulling up the list requests the next page.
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
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.MD5;
import com.solritro.food.pages.lib.AutoSearchProduct;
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
 * Ranking report fragment. It handles its own button clicks and the product auto-search callbacks.
 * Fields here are read by the background task and written on the UI thread.
 */
public class ReportTotalProduct extends BasicFragment implements OnClickListener, AutoSearchProduct.OnAutoSearchProductListener 
{
	public static final String TAG = "ReportTotalProduct";
	
	/**
	 * The "what" code of the delayed start message; the handler turns it into a
	 * REPORT_DATA_REQUEST task.
	 */
	public static final int REPORT_DATA_REQUEST_DELAY = 0;
	/**
	 * The task parameter for a report download. It is also echoed in the result bundle so
	 * onPostExecute knows which branch to run.
	 */
	public static final int REPORT_DATA_REQUEST = 1;
	
	/**
	 * The request code for the store picker started in onClick; it is matched in onActivityResult.
	 */
	public static final int _RESULT_NEW = 3;
	/**
	 * The request code for the barcode scanner started in onClick; it is matched in
	 * onActivityResult.
	 */
	public static final int _RESULT_SCANNER = 4;
	
	private PullToRefreshListView mPullToRefreshListView;
	private ListView listView = null;
	private ListViewAdapter adapter;
	private RelativeLayout Report_progress;
	private RelativeLayout searchProduct;
	private RelativeLayout selectStore;
	private Button vScanning;
	private EditText vProductSearch;
	private AutoSearchProduct mASP;
	Button bStore;
	
	/**
	 * Rows parsed from the latest response only. parseListJson replaces this list on each request,
	 * and onPostExecute copies it into data.
	 */
	private List<ContentValues> catche = new ArrayList<ContentValues>();
	/**
	 * Rows the adapter displays. Its order gives the rank shown, which is position + 1.
	 */
	private List<ContentValues> data = new ArrayList<ContentValues>();
	/**
	 * Summary sums keyed by server field names, stored as strings. They are filled by
	 * parseListJson and cleared by reSetData.
	 */
	private ContentValues mTotal = new ContentValues();
	
	private TextView Report_allMoeny;
	private TextView Report_allNumber;
	private TextView Report_allPurchaseMoeny;
	private TextView Report_date;
	/**
	 * A prefix put before every money value shown in the list rows.
	 */
	private String MoneyS = "\uffe5";	
	/**
	 * When true, onPostExecute clears data before appending, so the reply replaces the list
	 * instead of adding a page to it.
	 */
	private boolean isFirst;
	/**
	 * The total line count the server reports for mDownTable. It is compared with mDownsCount to
	 * tell whether more pages exist.
	 */
	private int mDownsTotalCount = 0;
	/**
	 * Rows received so far. It is sent as the offset in the downtable string, so the next request
	 * continues after them.
	 */
	private int mDownsCount = 0;
	/**
	 * The filter mode: "0" filters by day and "2" by month. It changes the date formats, the
	 * labels and how endTime is derived.
	 */
	private String type="0";
	/**
	 * The first day of the range, in yyyy-MM-dd form, sent to the server as given.
	 */
	private String beginTime="";
	/**
	 * The end of the range sent to the server, one past the last included day: the next day in day
	 * mode, or the first day of the following month in month mode.
	 */
	private String endTime="";
	/**
	 * The last chosen day, or the first day of the last chosen month. It is used for labels and to
	 * refill the popup in month mode.
	 */
	private String endTimeType="";
	
	private Button vDateFilter;
	private Button vFilter;
	private Button vBegin;
	private Button vEnd;
	
	/**
	 * The table name sent first in the downtable string. Only the response entry under this key
	 * updates the paging counters.
	 */
	private String mDownTable="DT_TotalSellOrderRank";
	private PopupWindow mFilterDateWindow = null;
	
	/**
	 * The store the report is for. It goes into both the checksign and the request body.
	 */
	private int storeId=0;
	
	/**
	 * Set false when a product-code search starts and back to true only on a successful reply, so
	 * further scans or picks are ignored until then.
	 */
	private boolean searchFlag=true;
	/**
	 * The product code sent as prodcode; an empty string means no product filter.
	 */
	private String searchCode="";
	
	/**
	 * A result shared between doInBackground and onPostExecute; onPostExecute reads its flag and
	 * message after the task finishes.
	 */
	private ResultClass rc = new ResultClass();
	
	/**
	 * Inflates only the layout; views are looked up later through the activity once it exists.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.report_product_data, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Starts in replace mode so the first reply fills an empty list.
		isFirst = true; 
		initView();
		// The handler must exist before setDelayMessage posts to it.
		initDelay();
		initPullToRefreshListView();
		// Must run after initPullToRefreshListView, because it uses listView, which that method
		// assigns.
		hideSD_progress();
		// Defers the first download by 100 ms through the handler rather than starting the task
		// inline.
		setDelayMessage(REPORT_DATA_REQUEST_DELAY, 100);
		
	}
	
	/**
	 * Looks up the header and search views, chooses the store, attaches auto-search and sets the
	 * default date range and its label.
	 */
	private void initView()
	{
		vProductSearch = (EditText) getActivity().findViewById(R.id.report_search_product_edt);
		vScanning = (Button) getActivity().findViewById(R.id.report_search_product_btn);
		selectStore = (RelativeLayout) getActivity().findViewById(R.id.report_select_store);
		searchProduct = (RelativeLayout) getActivity().findViewById(R.id.report_search_product);
		bStore = (Button) getActivity().findViewById(R.id.report_select_store_btn);

		Report_allNumber = (TextView) getActivity().findViewById(R.id.TD_allNumber);
		Report_allMoeny = (TextView) getActivity().findViewById(R.id.TD_Moeny);
		Report_date = (TextView) getActivity().findViewById(R.id.td_total_product_time);
		Report_allPurchaseMoeny = (TextView) getActivity().findViewById(R.id.td_total_Allpurchase);
		vDateFilter = (Button) getActivity().findViewById(R.id.report_date);
		
		Report_progress = (RelativeLayout) getActivity().findViewById(R.id.TD_progress);
		
		// A positive store id from StaffNew1 takes priority; otherwise the logged-in user's store
		// is used. The store picker is hidden in both cases.
		if(StaffNew1.storeId > 0){
			storeId = StaffNew1.storeId;
			selectStore.setVisibility(View.GONE);
		}
		else{
			storeId =  UserAuth.getLoginInfo().getInt("storeid");
			selectStore.setVisibility(View.GONE);
		}
		searchProduct.setVisibility(View.VISIBLE);
		mASP = new AutoSearchProduct(getActivity(), vProductSearch);
		mASP.setListener(this);
		
		// Totals start at zero until the first reply fills mTotal.
		Report_allNumber.setText("0");
		Report_allMoeny.setText("0.00");
		Report_allPurchaseMoeny.setText("0.00");
		
		// beginTime and endTime must be set before the label is built, because getTextDateEnd
		// parses endTime.
		beginTime = getNowBegintime();
		endTime = getNowEndtime();
		
		Report_date.setText(getTextDate(beginTime)+"-"+getTextDateEnd(endTime));
		
		vScanning.setOnClickListener(this);
		vDateFilter.setOnClickListener(this);
		selectStore.setOnClickListener(this);
		bStore.setOnClickListener(this);
	}
	
	
	/**
	 * Pull-up loads the next page. isFirst is cleared so onPostExecute appends instead of
	 * replacing, and a tip is shown once mDownsCount has reached the server total.
	 */
	PullToRefreshBase.OnRefreshListener2<ListView> onListener2 = new PullToRefreshBase.OnRefreshListener2<ListView>()
	{
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) 
		{
		}
		
		@Override
		public void onPullUpToRefresh(
				PullToRefreshBase<ListView> refreshView) 
		{
			isFirst = false; 
			
			// For example, with 45 lines on the server and 20 loaded, the request is sent with
			// offset 20.
			if(mDownsTotalCount > mDownsCount)
			{
				new AsyncTask().execute(REPORT_DATA_REQUEST);
			}
			else
			{
				showTips("\u5df2\u7ecf\u5230\u5e95\u4e86");
                new AsyncTask().execute(REPORT_DATA_REQUEST);
			}
		}
	};
	
	/**
	 * Finds the pull-to-refresh list and sets the labels for pulling from the end. Pulling stays
	 * disabled until a reply with rows enables it.
	 */
	private void initPullToRefreshListView()
	{
		mPullToRefreshListView = (PullToRefreshListView) getActivity().findViewById(R.id.report_product_list);
		mPullToRefreshListView.setOnRefreshListener(this.onListener2);
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("\u4e0a\u62c9\u4e2d");
		mPullToRefreshListView.setMode(Mode.DISABLED);
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("\u5237\u65b0\u4e2d");
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("\u91ca\u653e\u5237\u65b0");
		
		listView = mPullToRefreshListView.getRefreshableView();
		listView.setDivider(getResources().getDrawable(R.color.bgcolor_windowbg));
		listView.setDividerHeight(6);
	}
	
	/**
	 * Creates the handler that turns the delayed message into a background download.
	 */
	public void initDelay()
	{
		mDelay = new Handler()
		{
			@Override
			public void handleMessage(Message msg) 
			{
				super.handleMessage(msg);
				switch (msg.what) 
				{
					case REPORT_DATA_REQUEST_DELAY:
					{
						new AsyncTask().execute(REPORT_DATA_REQUEST);
						break;
					}
				}
			}
		};
	}
	
	/**
	 * Hides the list and shows the progress layout while a request runs.
	 */
	private void hideSD_progress() {
		listView.setVisibility(View.GONE);
		Report_progress.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Shows the list again and hides the progress layout; onPostExecute calls it when a task ends.
	 */
	private void showSD_progress()
	{
		listView.setVisibility(View.VISIBLE);
		Report_progress.setVisibility(View.GONE);
	}
	
	/**
	 * Creates the adapter once and attaches it. Later calls keep the same adapter, which reads
	 * data directly.
	 */
	private void setListAdapter() 
	{
		if (isDestroy)
		{
			return;
		}
		
		if (adapter == null)
		{
			adapter = new ListViewAdapter(getActivity(), R.layout.report_product_data_item);
			listView.setAdapter(adapter);
		}
	}

	
	/**
	 * Makes sure an adapter exists, then redraws from data. It does nothing after the fragment is
	 * destroyed.
	 */
	private void notifyListChange() 
	{
		if (isDestroy)
		{
			return;
		}
		
		setListAdapter();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Binds each ContentValues row in data to a list item, using a ViewHolder kept in the view tag
	 * so recycled views skip the lookups.
	 */
	class ListViewAdapter extends BaseAdapter 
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
			return data != null ? data.size() : 0;
		}
		
		@Override
		public Object getItem(int position) 
		{
			// Returns the position itself rather than the row; the rows are reached through data.
			return position;
		}
		
		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			
			if (convertView == null) 
			{
				holder = new ViewHolder();

				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(layoutId, null);
				
				holder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
				holder.TP_tv_saleRank = (TextView) convertView.findViewById(R.id.TP_tv_saleRank);
				holder.TP_tv_saleName = (TextView) convertView.findViewById(R.id.TP_tv_saleName);
				holder.TP_tv_saleNumber = (TextView) convertView.findViewById(R.id.TP_tv_saleNumber);
				holder.TP_tv_purchasePrice = (TextView) convertView.findViewById(R.id.TP_tv_purchase_price);
				holder.TP_tv_salePrice = (TextView) convertView.findViewById(R.id.RN_tv_saleMoney);
				holder.TP_tv_saleMaoli = (TextView) convertView.findViewById(R.id.tv_sales_maolilv);
				holder.TP_tv_nowStock = (TextView) convertView.findViewById(R.id.tv_sales_nowStock);
				
				convertView.setTag(holder);
			} 
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Values are stored as strings by parseListJson, and getAsDouble converts them here
			// for formatting.
			ContentValues map = data.get(position);
			 double num = map.getAsDouble("td_totalamount");
		     double money = map.getAsDouble("td_sellprice");
		     double purchaseprice = map.getAsDouble("td_purchaseprice");
		     double grossprofit = map.getAsDouble("td_grossprofit");
		     double stock = map.getAsDouble("td_whamount");
			
		     // The rank is the 1-based list position, so it follows the server's row order across
		     // appended pages.
		     holder.TP_tv_saleRank.setText(position + 1 + "");
		     holder.TP_tv_saleName.setText(map.getAsString("td_prodname") + "");
		     holder.TP_tv_saleNumber.setText(Function.getFormatAmount(num));
		     holder.TP_tv_salePrice.setText(MoneyS+ new DecimalFormat("0.00").format(money)+ "");
		     holder.TP_tv_purchasePrice.setText(MoneyS+ new DecimalFormat("0.00").format(purchaseprice)+ "");
		     holder.TP_tv_saleMaoli.setText(MoneyS+ new DecimalFormat("0.00").format(grossprofit)+ "");
		     holder.TP_tv_nowStock.setText(Function.getFormatAmount(stock) + "");
		     
			return convertView;
		}
		
		class ViewHolder 
		{
			LinearLayout layout;
			TextView TP_tv_saleRank;
			TextView TP_tv_saleName;
			TextView TP_tv_saleNumber;
			TextView TP_tv_salePrice;
			TextView TP_tv_purchasePrice;
			TextView TP_tv_saleMaoli;
			TextView TP_tv_nowStock;
		}
	}
	

	/**
	 * Default start of the range. On any day other than the 1st it returns the 1st of the current
	 * month, for example the 15th gives yyyy-MM-01 of the same month. On the 1st it steps back one
	 * month, so the default covers the whole previous month.
	 */
	private String getNowBegintime(){
        SimpleDateFormat formatter   =   new SimpleDateFormat("yyyy-MM-dd");       
        Date curDate  =   new   Date(System.currentTimeMillis());   
        String str = formatter.format(curDate); 
        String day = str.substring(8, 10);
        String time = str.substring(0, 8);
        // The day is read by fixed position from the yyyy-MM-dd string, characters 8 to 10.
        if (day.equals("01")) {
         	 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");  
         	   
             java.util.Date date;  
			try {
				date = sdf.parse(str);
				Calendar calendar = Calendar.getInstance();  
	            calendar.setTime(date);  
	            calendar.add(Calendar.MONTH, -1);  
	            java.sql.Date sDate = new java.sql.Date(calendar.getTime().getTime());  
	            time = sDate.toString();
			} catch (ParseException e) {
				e.printStackTrace();
			}  
		}else{
			time+="01";
		}
        return time;
    }
    /**
     * Default exclusive end of the range. On the 1st it returns today, which closes the previous
     * month that getNowBegintime starts. On any other day it returns tomorrow, so today is
     * included.
     */
    private String getNowEndtime(){
        SimpleDateFormat   formatter   =   new SimpleDateFormat("yyyy-MM-dd");       
        Date   curDate  =   new   Date(System.currentTimeMillis());   
        String str = formatter.format(curDate); 
        String day = str.substring(8, 10);
        String time = str.substring(0, 7);
         if(day.equals("01")){
         time = str;
        }else{
        	 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");  
           	   
             java.util.Date date;
			try {
				date = sdf.parse(str);
				Calendar calendar = Calendar.getInstance();  
	             calendar.setTime(date);  
	             calendar.add(Calendar.DAY_OF_MONTH, +1);  
	             java.sql.Date sDate = new java.sql.Date(calendar.getTime().getTime());  
	             time = sDate.toString();
			} catch (ParseException e) {
				e.printStackTrace();
			}  
        }
        return time;
    }
    /**
     * Builds a label from a yyyy-MM-dd string by taking its digits at fixed positions and adding
     * fixed suffix characters. Month mode drops the day, and any type other than "0" or "2" yields
     * an empty string.
     */
    private String getTextDate(String date){
    	String dates="";
    	if(type.equals("2")){
    		dates=date.substring(0, 4)+"\u5e74"+date.substring(5, 7)+"\u6708";
    	}else if(type.equals("0")){
    		 dates =date.substring(0, 4)+"\u5e74"+date.substring(5, 7)+"\u6708"+date.substring(8, 10)+"\u65e5";
    	}
    	return dates;
    }
    
    /**
     * Label for the end of a range. In day mode it first subtracts one day, because endTime is
     * exclusive, so the label shows the last day included.
     */
    private String getTextDateEnd(String date){
    	String dates="";
    	if(type.equals("2")){
    		dates=date.substring(0, 4)+"\u5e74"+date.substring(5, 7)+"\u6708";
    	}else if(type.equals("0")){
    		SimpleDateFormat   formatter   =   new SimpleDateFormat("yyyy-MM-dd");   
    		java.util.Date date1;
			try {
				date1 = formatter.parse(date);
				Calendar calendar = Calendar.getInstance();  
	            calendar.setTime(date1);  
	            calendar.add(Calendar.DAY_OF_MONTH, -1);  
	            java.sql.Date sDate = new java.sql.Date(calendar.getTime().getTime());  
	            date = sDate.toString();
			} catch (ParseException e) {
				e.printStackTrace();
			}  
    		
    		dates =date.substring(0, 4)+"\u5e74"+date.substring(5, 7)+"\u6708"+date.substring(8, 10)+"\u65e5";
    	}
    	return dates;
    }
    
    
    /**
     * Opens the date filter as a focusable popup placed over the filter button, by a vertical
     * offset of minus the button's height.
     */
    private void showDateFilterWindow() 
	{
		if (isDestroy)
		{
			return;
		}
		RelativeLayout mSpinner = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.report_date_filter, null);
		
		mFilterDateWindow = new PopupWindow(mSpinner, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		mFilterDateWindow.setAnimationStyle(R.style.PopupAnimation);
    	mFilterDateWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    	mFilterDateWindow.setOutsideTouchable(true);
    	mFilterDateWindow.setClippingEnabled(true);
    	mFilterDateWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
    	mFilterDateWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    	// The type toggle inside the popup writes the type field at once. Restoring oldType when
    	// the popup is dismissed undoes a toggle the user did not submit.
    	final String oldType = type;
    	mFilterDateWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
    	{
    		@Override
    		public void onDismiss()
    		{
    			type = oldType;
    		}
    	});
    	
    	initFilterDateSelect(mSpinner);
		
		mFilterDateWindow.showAsDropDown(vDateFilter, 0, 0 - vDateFilter.getHeight());
	}
    
    private void hideDateFilterWindow()
    {
    	if (mFilterDateWindow != null)
    	{
    		mFilterDateWindow.dismiss();
    		mFilterDateWindow = null;
    	}
    }
    
    /**
     * Fills the popup's mode button and date fields from the current state, then wires the toggle,
     * the two date pickers and submit.
     */
    private void initFilterDateSelect(RelativeLayout layout)
    {
    	if (isDestroy || mFilterDateWindow == null || layout == null)
    	{
    		return;
    	}
    	
    	TextView vNav = (TextView) layout.findViewById(R.id.report_dateFilter_nav);
    	vNav.setText(this.getResources().getString(R.string.reserveInventory_filter_date));
    	vFilter=(Button)layout.findViewById(R.id.report_dateFilter_type);
    	vBegin=(Button)layout.findViewById(R.id.report_dateFilter_begin);
    	vEnd=(Button)layout.findViewById(R.id.report_dateFilter_end);
    	
    	
    	Button vSubmit = (Button)layout.findViewById(R.id.report_dateFilter_sumbit);
    	if(type.equals("2"))
    	{
			vFilter.setText("\u6309\u6708\u7b5b\u9009");
			// Fields are refilled only if the current label matches the month format. A single
			// month label is 8 characters (4+1+2+1) and a month range is 17 (8+1+8).
			if(Report_date.getText().toString().length()==17||Report_date.getText().toString().length()==8){
				vBegin.setText(beginTime.substring(0,7));
				vEnd.setText(endTimeType.substring(0,7));
			}
		}else if(type.equals("0")){
			vFilter.setText("\u6309\u5929\u7b5b\u9009");
			// A day label is 11 characters (4+1+2+1+2+1), and a day range is longer than 17. The
			// end shown is endTime minus one day, the last day included.
			if(Report_date.getText().toString().length()>17||Report_date.getText().toString().length()==11){
				vBegin.setText(beginTime);
				String endtimes="";
				SimpleDateFormat   sdf   =   new SimpleDateFormat("yyyy-MM-dd");   
				java.util.Date datetime;
				try {
					datetime = sdf.parse(endTime);
					Calendar calendar = Calendar.getInstance();  
		            calendar.setTime(datetime);  
		            calendar.add(Calendar.DAY_OF_MONTH, -1);  
		            java.sql.Date sDate = new java.sql.Date(calendar.getTime().getTime());  
		            endtimes = sDate.toString();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				vEnd.setText(endtimes);
			}
		}
    	
    	// A "begin,end" string in the filter button's tag overrides the refilled fields; a tag
    	// without a comma blanks both.
    	if (vBegin != null)
    	{
    		if (vDateFilter.getTag() != null)
    		{
    			String dateStr = (String)vDateFilter.getTag();
    			String[] ss;
    			
    			if (dateStr.indexOf(",") != -1)
    			{
    				ss = dateStr.split("\\,");
    			}
    			else
    			{
    				ss = new String[] {"", ""};
    			}
    			
    			if(ss.length > 0)
    			{
    				vBegin.setText(ss[0]);
    			}
    			
    			if(ss.length > 1)
    			{
    				vEnd.setText(ss[1]);
    			}
    		}
    		

    		// Switching mode clears both fields, because the stored text is in the other mode's
    		// date format.
    		vFilter.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(type.equals("0")){
						vFilter.setText("\u6309\u6708\u7b5b\u9009");
						type="2";
						vBegin.setText("");
						vEnd.setText("");
					}else{
						vFilter.setText("\u6309\u5929\u7b5b\u9009");
						type="0";
						vBegin.setText("");
						vEnd.setText("");
					}
					
				}
			});
    		vBegin.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showDatePickerDialog(vBegin);
				}
			});
    		
    		vEnd.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showDatePickerDialog(vEnd);
				}
			});
    		
    		vSubmit.setOnClickListener(new OnClickListener()
    		{
				public void onClick(View v) 
				{
					String begin = vBegin.getText().toString().trim();
					String end = vEnd.getText().toString().trim();
					
					// Month values are completed with "-01" so DateCompare can parse them as
					// yyyy-MM-dd.
					if(type.endsWith("2"))
					{
						if(!DateCompare(begin+"-01",end+"-01"))
						{
							showTips("\u5f00\u59cb\u65f6\u95f4\u4e0d\u80fd\u5927\u4e8e\u7ed3\u675f\u65f6\u95f4");
						
							return;
						}
						else if(begin.equals(""))
						{
							showTips("\u5f00\u59cb\u65f6\u95f4\u4e0d\u80fd\u4e3a\u7a7a");
						
							return;
						}
						else if(end.equals(""))
						{
							showTips("\u7ed3\u675f\u65f6\u95f4\u4e0d\u80fd\u4e3a\u7a7a");
						
							return;
						}
					}
					else if(type.endsWith("0"))
					{
						if(!DateCompare(begin,end))
						{
							showTips("\u5f00\u59cb\u65f6\u95f4\u4e0d\u80fd\u5927\u4e8e\u7ed3\u675f\u65f6\u95f4");
						
							return;
						}
						else if(begin.equals(""))
						{
							showTips("\u5f00\u59cb\u65f6\u95f4\u4e0d\u80fd\u4e3a\u7a7a");
						
							return;
						}
						else if(end.equals(""))
						{
							showTips("\u7ed3\u675f\u65f6\u95f4\u4e0d\u80fd\u4e3a\u7a7a");
						
							return;
						}
					}
					// The dismiss listener is removed before closing, so the submitted type is
					// kept rather than rolled back to oldType.
					mFilterDateWindow.setOnDismissListener(null);
					hideDateFilterWindow();
					
					if(!begin.equals("") && !end.equals(""))
					{
						// Clears rows, totals and paging, so the new range starts at offset 0.
						reSetData();
						hideSD_progress();
						if(type.equals("2"))
						{
							// Month mode. For example, an end month of yyyy-05 gives endTimeType
							// yyyy-05-01 and endTime yyyy-06-01, one past the last included month.
							beginTime = vBegin.getText().toString()+"-01";
							endTimeType = vEnd.getText().toString()+"-01";
							
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");  
							   
				             java.util.Date date;  
				             
							try {
								date = sdf.parse(endTimeType);
								Calendar calendar = Calendar.getInstance();  
					            calendar.setTime(date);  
					            calendar.add(Calendar.MONTH, 1);  
					            java.sql.Date sDate = new java.sql.Date(calendar.getTime().getTime());  
					            endTime = sDate.toString();
							} catch (ParseException e) {
								 e.printStackTrace();
							}  
			                // When the begin and end months are equal, a single month label is
			                // shown instead of a range.
			                if(beginTime.equals(endTimeType)){
			                	Report_date.setText(getTextDate(beginTime));
			                }else{
			   				 Report_date.setText(getTextDate(beginTime)+"-"+getTextDateEnd(endTimeType));
			                }
						}
						else if(type.equals("0"))
						{
							// Day mode. endTime is the chosen end day plus one; the range label
							// takes one day back off it through getTextDateEnd.
							beginTime = vBegin.getText().toString();
							endTimeType = vEnd.getText().toString();
							
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");  
							   
				            java.util.Date date;  
				            
							try {
								date = sdf.parse(endTimeType);
								Calendar calendar = Calendar.getInstance();  
					            calendar.setTime(date);  
					            calendar.add(Calendar.DAY_OF_MONTH, +1);  
					            java.sql.Date sDate = new java.sql.Date(calendar.getTime().getTime());  
					            endTime = sDate.toString();
							} catch (ParseException e) {
								e.printStackTrace();
							}  
			                if(beginTime.equals(endTimeType)){
			                	Report_date.setText(getTextDate(beginTime));
			                }else{
				                Report_date.setText(getTextDate(beginTime)+"-"+getTextDateEnd(endTime));
			                }
						}
						
						// The new range replaces the list instead of appending to it.
						isFirst = true;
						new AsyncTask().execute(REPORT_DATA_REQUEST);
					}
				}
			});
    	}
    }
    
    /**
     * Returns false only when both strings parse and begin is strictly later than end. A parse
     * failure, such as an empty field, returns true, which lets the emptiness checks in submit
     * report it.
     */
    private boolean DateCompare(String beginTime,String endTime){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date d1;
		try {
			d1 = sdf.parse(beginTime);
			Date d2 = sdf.parse(endTime);
			long diff = d1.getTime() - d2.getTime();
			if(diff > 0){
				return false;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Empties the shown rows, the parsed page and the totals, and zeroes both counters so the next
	 * request is a first page.
	 */
	private void reSetData()
	{
		data.clear();
		mTotal.clear();
		catche.clear();
		
		mDownsTotalCount = 0;
		mDownsCount = 0;
		
		Report_allNumber.setText("0");
		Report_allMoeny.setText("0.00");
		Report_allPurchaseMoeny.setText("0.00");
	}
	
	 @SuppressLint("SimpleDateFormat")
	private AlertDialog showDatePickerDialog(final Button dateButton) {
		final AlertDialog dlg = new AlertDialog.Builder( getActivity()).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.datepicker_layout);
		DatePicker dp = (DatePicker) window.findViewById(R.id.dpPicker);
		final Calendar calendar = Calendar.getInstance();
		
		String texttime=dateButton.getText().toString().trim();
		// Existing text is parsed by fixed positions. The month is reduced by 1 because Calendar
		// months start at 0, and month mode always uses day 1.
		if(texttime.length()>0){
			int year=Integer.parseInt(texttime.substring(0,4));
			int month=Integer.parseInt(texttime.substring(5,7))-1;
			int day;
			if(type.equals("2")){
				day=1;
			}else{
				day=Integer.parseInt(texttime.substring(8,10));
			}
			calendar.set(year,month,day);
		}
		
		final SimpleDateFormat format;
		if(type.equals("2")){
			format = new SimpleDateFormat("yyyy-MM");
			// hide the day column of the picker when filtering by month
			ViewGroup vParent1 = (ViewGroup)dp.getChildAt(0);
			// Reaches the day column by child position inside the picker's own view tree.
			ViewGroup vParent2 = (ViewGroup)vParent1.getChildAt(0);
			vParent2.getChildAt(2).setVisibility(View.GONE);
		}else if(type.equals("0")){
			format = new SimpleDateFormat("yyyy-MM-dd");
		}else {
			format = new SimpleDateFormat("yyyy-MM-dd");
		}
		dp.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH),
				new OnDateChangedListener() {
					public void onDateChanged(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// The calendar tracks each change, so OK formats whatever the picker last
						// showed.
						calendar.set(year, monthOfYear, dayOfMonth);
					}
				});
		RelativeLayout ok = (RelativeLayout) window.findViewById(R.id.YES);
		ok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dateButton.setText(format.format(calendar.getTime()));
				dlg.cancel();
			}
		});
		RelativeLayout cancel = (RelativeLayout) window.findViewById(R.id.NO);
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dlg.cancel();
			}
		});
		return dlg;
	}
	
	/**
	 * Shows a message in the base class's prompt, anchored to the date filter button, with a
	 * single confirm button.
	 */
	private void showPrompt(String mesg)
	{
		mPrompt = new Prompt(getActivity(), vDateFilter)
		.setText(mesg)
		.setSureButton("\u786e\u5b9a", null)
		.show();
	}
	
	/**
	 * Runs one report download off the UI thread, then merges the reply into the list on the UI
	 * thread.
	 */
	private class AsyncTask extends android.os.AsyncTask<Integer, Integer, Bundle>
	{
	    protected Bundle doInBackground(Integer... params) 
	    {
	    	Bundle bundle = new Bundle();
	    	bundle.putBoolean("result", true);
	    	// The shared result is reset before each run, so an earlier failure does not carry
	    	// over when the fragment is already destroyed.
	    	rc.result = true;
	    	rc.mesg = null;
	    	
	    	if(!isDestroy){
	    	switch(params[0])
	    	{
		    	case REPORT_DATA_REQUEST:
		    	{
		    		bundle.putInt("what", REPORT_DATA_REQUEST);
	    			// For example, a first page in day mode sends
	    			// "DT_TotalSellOrderRank|<begin>|0|<end>|0;".
	    			String tableStr = mDownTable+"|"+beginTime+"|"+mDownsCount+"|"+endTime+"|"+type+";";
	    			
					rc = getRepoetData(tableStr);
	    			
					if(rc.result)
					{
		    			if(rc.mesg != null)
		    			{
		    				// Parsing can turn rc.result false and set an error message, which
		    				// onPostExecute then shows.
		    				parseListJson(rc, rc.mesg);
		    			}
		    			else
		    			{
		    				// A null message means the server returned no rows, so an empty page
		    				// replaces the last one.
		    				catche = new ArrayList<ContentValues>();
		    			}
		    			// The product code is kept after a successful request, so later pages of
		    			// a scanned or picked code stay filtered by it.
					}
					else
					{
		    			// A failed request drops the product filter, so the next request is
		    			// unfiltered.
		    			searchCode="";
					}
					
					break;
		    	}
		    }
	    	}
	    	return bundle;
	    }
	    
	    protected void onPostExecute(Bundle result)
	    {
	    	super.onPostExecute(result);
	    	if (!isDestroy)
	    	{
		    	mPullToRefreshListView.onRefreshComplete();
		    	// Pulling is disabled first and re-enabled below only when rows exist.
		    	mPullToRefreshListView.setMode(Mode.DISABLED);
		    	
		    	showSD_progress();
		    	
		    	int res;
		    	
		    	if (result.containsKey("what"))
		    	{
		    		res = result.getInt("what");
		    	}
		    	else
		    	{
		    		res = -1;
		    	}
		    	
		    	boolean responseResult = rc.result;
		    	
		    	switch (res) 
		    	{
		    		case REPORT_DATA_REQUEST:
		    		{
		    			if(responseResult)
						{
		    				// A finished successful request allows product-code searches again.
		    				searchFlag=true;
		    				
			    			if (data == null)
			    			{
				    			data = new ArrayList<ContentValues>();
			    			}
			    			
		    				if(isFirst)
		    				{
		    					if(data.size() > 0)
		    					{
		    						data.clear();
		    					}
		    		        }
		    				
		    				// In replace mode data was just cleared; otherwise this page is added
		    				// after the rows already shown.
		    				data.addAll(catche);
		    				
		    				if(data != null && data.size() > 0)
			                {
			                    mPullToRefreshListView.setMode(Mode.PULL_FROM_END);
			                }
			                else
			                {
			                	showTips(getResources().getString(R.string.wholeSaleNew_no_order));
			                	mPullToRefreshListView.setMode(Mode.DISABLED);
			                }
		    				notifyListChange();
		    				// A missing sum key falls back to a zero text; values present are
		    				// parsed from strings.
		    				Report_allNumber.setText(mTotal.containsKey("td_totalamount_sum")?Function.getFormatAmount(mTotal.getAsDouble("td_totalamount_sum")):"0");
		    				Report_allMoeny.setText(mTotal.containsKey("td_totalprice_sum")?new DecimalFormat("0.00").format(mTotal.getAsDouble("td_totalprice_sum")):"0.0");
		    				Report_allPurchaseMoeny.setText(mTotal.containsKey("td_purchaseprice_sum")?new DecimalFormat("0.00").format(mTotal.getAsDouble("td_purchaseprice_sum")):"0.0");
		    			}
		    			else
		    			{
		        			// On failure the list keeps its current rows and the error message
		        			// from rc is shown.
		        			showPrompt(rc.mesg);
		    			}
		    			
		    			break;
		    		}
		    	}
	    	}
	    }
	}
	

	/**
	 * Builds a signed request for the downtable string, sends it as an HTTP GET and maps the reply
	 * into a ResultClass. On success mesg holds the raw data JSON; on failure it holds a message
	 * to show.
	 */
	public ResultClass getRepoetData(String tableStr) 
	{
		ResultClass rc = new ResultClass();
		rc.result = true;
		
		String submitFail = "\u83b7\u53d6\u8ba2\u5355\u4fe1\u606f\u5931\u8d25";
		Bundle loginInfo = UserAuth.getLoginInfo();
		String loginkey = loginInfo.getString("loginkey");
		int mMerchantid = loginInfo.getInt("merchantid");

		// The checksign is an MD5 hash of the merchant, the store, the downtable string and the
		// user's login key, joined in this fixed order.
		String checksign = MD5.md5("MU_MERCHANTID=" + mMerchantid + "&MU_STOREID=" + storeId + "&MU_DOWNTABLE=" + tableStr + "&KEY=" + loginkey);
		
		String json = null;
		
		JSONObject jsonObject = new JSONObject();
		
		int versioncode = Function.getVersionCode(getActivity());
		
		String versionname = Function.getVersionName(getActivity());
		
		try 
		{
			jsonObject.put("appversion", versioncode + "_" + versionname);
			jsonObject.put("appos", "android_pad_food");
			jsonObject.put("oper", loginInfo.getString("user"));
			jsonObject.put("deviceid", loginInfo.getString("deviceid"));
			jsonObject.put("merchantid", loginInfo.getInt("merchantid"));
			jsonObject.put("storeid", storeId);
			jsonObject.put("downtable", tableStr);
			jsonObject.put("checksign", checksign);
			// The current product filter; an empty value asks for all products.
			jsonObject.put("prodcode", searchCode);
			 
			json = jsonObject.toString();
		}
		catch (JSONException e1) 
		{
			e1.printStackTrace();
			
			json = null;
			
			Log.e(TAG, "iniDataDowanLoad JSONException");
		}
		catch (NullPointerException np)
		{
			System.out.println("iniDataDowanLoad->NullPointerException " + np.getMessage());
			
			json = null;
		}
		catch (IllegalStateException is)
		{
			System.out.println("iniDataDowanLoad->IllegalStateException " + is.getMessage());
			
			json = null;
		}
		logE(TAG, "iniDataDowanLoad json = " + json);
		
		if(json != null)
		{
			String act = "iniDataDowanLoad";
			
			// The sign is computed over the JSON before URL encoding.
			String sign = Function.getSign(act, json);
			
			try 
			{
				json = URLEncoder.encode(json, "UTF-8");
			} 
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}

			String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
			
			String[] httpRes = HttpConnect.httpClientGet(urlStr);
			
			if(!isDestroy)
			{
				// A first element other than 1 means the connection itself failed.
				if(Integer.valueOf(httpRes[0]) != 1)
				{
					rc.result = false;
					
					rc.mesg = submitFail + "\uff1a\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25\u3002";
				}
				else
				{
					Bundle jsonBundle = JsonParser.parseHttpRes(httpRes[1]);
					
					int state = jsonBundle.getInt("state");
	
					if(state != 1)
					{
						rc.result = false;
						
						rc.mesg = jsonBundle.getString("mesg");
						
						// An empty server message is replaced with a fixed explanation.
						rc.mesg = submitFail + "\uff1a" + (rc.mesg.equals("") ? ",\u6570\u636e\u683c\u5f0f\u9519\u8bef" : rc.mesg);
					}
					else
					{
						// A marker for no rows. On the first page this stays a success with a null
						// message, giving an empty list. On later pages it becomes a failure, so
						// the user is told there is nothing more.
						if (jsonBundle.getString("mesg").equals("{[]}"))
						{
							if(mDownsCount > 0)
							{
								rc.result = false;
								
								rc.mesg = "\u65e0\u6570\u636e";
							}
						}
						else
						{
							logE(TAG, "iniDataDowanLoad mesg = " + jsonBundle.getString("mesg"));
							
							rc.mesg = jsonBundle.getString("mesg");
						}
					}
					
					jsonBundle.clear();
				}
			}
		}
		else
		{
			rc.result = false;
			
			rc.mesg = submitFail + "\uff1a\u6570\u636e\u89e3\u6790\u5f02\u5e38\u3002";
		}
		
		return rc;
	}

	/**
	 * Parses a reply object keyed by table name. Each value is an array: [total lines, items in
	 * this page, row objects, totals]. Rows go into a new catche, totals into mTotal, and the
	 * counters are updated for mDownTable. Any exception sets rc to a failure with a message, and
	 * onPostExecute then ignores catche.
	 */
	private void parseListJson(ResultClass rc,String json){
		catche = new ArrayList<ContentValues>();
		
		try 
		{
			JSONObject dataJson = new JSONObject(json);
			
			for (Iterator<?> tableKeys = dataJson.keys(); tableKeys.hasNext() && rc.result;) 
			{
				String table = tableKeys.next().toString();
				
				logE(TAG, "downData table = " + table);
				
				JSONArray tableArrs = dataJson.getJSONArray(table);
				
				if(tableArrs.length() > 0)
				{
					int lines = tableArrs.getInt(0);
					
					int items = tableArrs.getInt(1);
					
					if(table.equals(mDownTable))
					{
						mDownsTotalCount = lines;
						// The page size is added to the offset. For example, 20 items after 20
						// already loaded makes the next request start at 40.
						mDownsCount += items; 
					}
					
					JSONArray itemArrs = tableArrs.getJSONArray(2);
					
					// These four tables carry their totals as the first object of an array at
					// index 3.
					if(mDownTable.equals("DT_TotalPurchaseDetail") || mDownTable.equals("DT_TotalSale")|| mDownTable.equals("DT_TotalSellOrderRank") || mDownTable.equals("DT_TotalEmployeeSale"))
					{
						JSONObject itemObj = tableArrs.getJSONArray(3).getJSONObject(0);
						
						for (Iterator<?> indexKeys = itemObj.keys(); indexKeys.hasNext();) 
						{
							String index = indexKeys.next().toString();
							
							mTotal.put(index, "" + itemObj.getString(index));
						}
						if(!rc.result)
						{
							break;
						}
						logE(TAG, "55555555"+mTotal);
					}else if(mDownTable.equals("DT_TotalSellOrderPay")){
						JSONObject totalObject = tableArrs.getJSONObject(3);
						for (Iterator<?> itemKey = totalObject.keys(); itemKey.hasNext();) 
						{
							String index = itemKey.next().toString();
							
							mTotal.put(index, "" + totalObject.getString(index));
						}
						if(!rc.result)
						{
							break;
						}
						logE(TAG, "666666"+mTotal);
					}
					
					
					
					for (int i = 0, length = itemArrs.length(); i < length; i++) 
					{
						ContentValues columnsCv = new ContentValues();
						
						if(!rc.result)
						{
							break;
						}
						
						JSONObject itemObj = itemArrs.getJSONObject(i);

						for (Iterator<?> indexKeys = itemObj.keys(); indexKeys.hasNext();) 
						{
							String index = indexKeys.next().toString();
							
							// Every value is stored as a string, whatever its JSON type.
							columnsCv.put(index, "" + itemObj.getString(index));
						}
						
						if(!rc.result)
						{
							break;
						}
						
						// Objects with no keys are skipped, so they take no rank.
						if(columnsCv.size() > 0)
						{
							catche.add(columnsCv);
						}
					}
				}
			}
		} 
		catch (SQLException e) 
		{
			e.printStackTrace();
			rc.result = false;
			rc.mesg = "\u6570\u636e\u5e93\u5f02\u5e38";
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
			rc.result = false;
			rc.mesg = "\u6570\u636e\u89e3\u6790\u5f02\u5e38";
		}
		catch (NullPointerException e) 
		{
			e.printStackTrace();
			rc.result = false;
			rc.mesg = "\u6570\u636e\u5f02\u5e38";
		}
		catch (IllegalStateException e) 
		{
			e.printStackTrace();
			rc.result = false;
			rc.mesg = "\u6570\u636e\u5f02\u5e38";
		}
	}
	
	/**
	 * Handles the store picker and the scanner results. Each resets the report and reloads it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled store picker or scanner changes nothing.
		if (!isDestroy && resultCode != Activity.RESULT_CANCELED)
		{
			if(_RESULT_NEW == requestCode)
			{
				if(data.getExtras()!=null)
				{
					Bundle args =data.getBundleExtra("bundle");
					
					// An empty store name leaves everything unchanged. Choosing a store resets the
					// mode to days and the range to the default.
					if(!args.getString("com.solritro.food.pages.SelectShops.NAME").equals(""))
					{
						bStore.setText(args.getString("com.solritro.food.pages.SelectShops.NAME"));
						storeId=args.getInt("com.solritro.food.pages.SelectShops.KEY");
						reSetData();
						type="0";
						beginTime = getNowBegintime();
    		  			endTime = getNowEndtime();
						Report_date.setText(getTextDate(beginTime)+"-"+getTextDateEnd(endTime));
						isFirst = true;
						new AsyncTask().execute(REPORT_DATA_REQUEST);
					}
				}
				
			}
			else if(_RESULT_SCANNER == requestCode)
			{
				String s;
				
				if (data.hasExtra("value"))
				{
					s = data.getStringExtra("value").trim();
				}
				else
				{
					s = "";
				}
				
				// The scan is ignored while an earlier product search is still running, as tracked
				// by searchFlag.
				if(s.length() > 0 && searchFlag)
				{	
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
	
	/**
	 * Routes the header buttons: the store picker and the scanner open activities for a result,
	 * and the date button opens the filter popup.
	 */
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.report_select_store_btn: 
			{
				closeShoftInputMode();
				// The picker is opened through WindowActivity, with the page to show passed under
				// the class-key extra.
				Intent intent=new Intent(getActivity(), WindowActivity.class);
		        intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "SelectShops");
		        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivityForResult(intent, _RESULT_NEW);
				getActivity().overridePendingTransition(R.anim.goin_right, 0);
				break;
			}
			case R.id.report_date:
			{
				showDateFilterWindow();
				break;
			}
			case R.id.report_search_product_btn:
			{
				Intent intent = new Intent();
				intent.setClass(v.getContext(), CaptureActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivityForResult(intent, _RESULT_SCANNER);
				getActivity().overridePendingTransition(R.anim.goin_right, 0);
				break;
			}
		}
	}

	/**
	 * A product chosen from auto-search becomes the prodcode filter and the report reloads from
	 * the first page.
	 */
	@Override
	public void onAutoSearchProductItemSelected(String prodcode)
	{
		if(prodcode.length() > 0 && searchFlag)
		{	
			searchCode = prodcode;
			isFirst = true; 
			searchFlag = false;
			reSetData();
			hideSD_progress();
			new AsyncTask().execute(REPORT_DATA_REQUEST);
		}
	}

	@Override
	public void onAutoSearchProductItemSelected(String prodcode, String prodsn) 
	{
		// a product picked from the suggestions is searched as one typed or scanned
		onAutoSearchProductItemSelected(prodcode);
	}

	/**
	 * Clearing the search text removes the product filter and reloads. Unlike a pick, this does
	 * not wait for searchFlag.
	 */
	@Override
	public void onAutoSearchProductTextChange(String text) {
		if (!isDestroy)
		{
			if(text.equals(""))
			{
				closeShoftInputMode();
				isFirst = true; 
				searchCode = "";
				reSetData();
				hideSD_progress();
				new AsyncTask().execute(REPORT_DATA_REQUEST);
			}
		}
	}
	
	@Override
	public void onAutoSearchProductError(String mesg) {
		
	}
	
	@Override
	public void onAutoSearchNoProduct(String prodcode) {
		
	}

	@Override
	public void onAutoSearchElebalanceProductItemSelected(String prodcode) {
		
	}

}
