/*
 * Shows one store's sales totals per payment type, grouped by day or by month, as a scrolling list
 * with a summary row. On start the fragment picks the store, defaults the range to the current
 * month, and posts a delayed message that starts the background task. That task signs and sends
 * paged requests through getRepoetData, and parseListJson collects rows into catche and totals
 * into mTotal until the reported row total is reached. onPostExecute then makes catche the
 * adapter's list and fills the summary labels. The date popup and the store picker both reset this
 * shared state and rerun the task.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HVListView;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.MD5;
import com.solritro.food.pages.lib.BasicFragment;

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
 * Implements OnClickListener itself only for the date-filter and store buttons; the popup and list
 * rows install their own anonymous listeners.
 */
public class ReportTotalAdvanceSale extends BasicFragment implements OnClickListener{

	public static final String TAG="ReportTotalAdvanceSale";
	/**
	 * Request code for the store picker; onActivityResult matches it to apply the chosen store.
	 */
	public static final int _RESULT_NEW = 2;
	/**
	 * Request code used when a day row opens its detail window; onActivityResult has no case for
	 * it, so that result does nothing.
	 */
	public static final int _RESULT_ORDER = 3;
	
	/**
	 * Message code handled by the Handler built in initDelay; it starts a fresh report task.
	 */
	public static final int REPORT_DATA_REQUEST_DELAY = 0;
	/**
	 * Action code passed to AsyncTask.execute; doInBackground and onPostExecute only act when the
	 * first parameter, or the "what" key, equals this value.
	 */
	public static final int REPORT_DATA_REQUEST = 1;
	
	/**
	 * Rows parsed in the background are appended here, page by page; onPostExecute then makes data
	 * point at this same list, so later clears in reSetData empty both references.
	 */
	private List<ContentValues> catche=new ArrayList<ContentValues>();
	/**
	 * List the adapter reads; it is replaced by catche when a load finishes.
	 */
	private List<ContentValues> data = new ArrayList<ContentValues>();
	/**
	 * Summary columns from the server; each page overwrites the same keys, so only the last page's
	 * totals remain.
	 */
	private ContentValues mTotal = new ContentValues();
	
	private HVListView listView;
	private TextView Report_allOrder, Report_allcard, Report_allcash,
    Report_allprice, Report_allproNumber, Report_date;
	
	private TextView report_notice;
	
	private String MoneyS = "￥";
	
	/**
	 * Only "0" and "2" are handled by the formatters; any other value makes getTextDate return an
	 * empty string.
	 */
	private String type="0";        //查询类型：0按日，2按月
	private String beginTime = "";  //开始日期
	/**
	 * Exclusive end sent to the server: the day after the chosen end day, or the first day of the
	 * month after the chosen end month.
	 */
	private String endTime = "";    //结束日期
	/**
	 * Inclusive end as picked, in yyyy-MM-dd form (yyyy-MM-01 in month mode); used to refill the
	 * popup and to label the range.
	 */
	private String endTimeType = "";
	
	RelativeLayout selectStore;
	private Button vDateFilter,vFilter, vBegin, vEnd;
	private RelativeLayout Report_progress;
	
	/**
	 * Table name placed first in every request string; parseListJson also compares incoming table
	 * keys against it to pick which counters and totals layout apply.
	 */
	private String mDownTable = "DT_TotalSellOrderPay";
    /**
     * Row total reported by the server and rows received so far; the paging loop runs while the
     * first exceeds the second, and the second is also the next request's offset.
     */
    private int mDownsTotalCount, mDownsCount;
    /**
     * Kept so the submit button can refuse a new query while a previous one is still running.
     */
    private AsyncTask mReportTask = null;
    
    private ListViewAdapter adapter;
	private PopupWindow mFilterDateWindow=null;
	Button bStore;
	private int storeId=0;
	
    /**
     * Builds the Handler behind the base class's delayed messages; it must exist before
     * setDelayMessage is called in onActivityCreated.
     */
    public void initDelay( ){
        mDelay = new Handler(){
            @Override
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
                switch(msg.what){
                case REPORT_DATA_REQUEST_DELAY:
                    // A new task object is made for each request because an android.os.AsyncTask
                    // instance can only be executed once.
                    mReportTask = new AsyncTask();
                    mReportTask.execute(REPORT_DATA_REQUEST);
                    break;
                }
            };
        };
    }
	
	@Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ){
        return inflater.inflate(R.layout.report_advancesale_data, container, false );
    }
	
	@Override
    public void onActivityCreated( Bundle savedInstanceState ){
        super.onActivityCreated(savedInstanceState);
        
        initView();
        initDelay();
        
        hideSD_progress();
        
        setDelayMessage(REPORT_DATA_REQUEST_DELAY, 100);
        
    }
	
	/**
	 * Looks views up on the host activity rather than on this fragment's own view, so they must be
	 * present in the activity's layout by the time onActivityCreated runs.
	 */
	private void initView(){
		selectStore = (RelativeLayout) getActivity().findViewById(R.id.report_select_store);
		bStore = (Button) getActivity().findViewById(R.id.report_select_store_btn);
		
		Report_allOrder = (TextView) getActivity().findViewById(R.id.tv_advancesale_AllOrder);
		Report_allcard = (TextView) getActivity().findViewById(R.id.tv_advancesale_Allcard);
		Report_date  = (TextView)getActivity().findViewById(R.id.tv_total_advancesale_time);
		Report_allcash= (TextView) getActivity().findViewById(R.id.tv_advancesale_Allcash);
	    Report_allproNumber = (TextView) getActivity().findViewById(R.id.tv_advancesale_AllproNumber);
	    Report_allprice = (TextView) getActivity().findViewById(R.id.tv_advancesale_Allprice);
	    
	    report_notice = (TextView) getActivity().findViewById(R.id.report_notice);
	    
	    vDateFilter= (Button) getActivity().findViewById(R.id.report_date);
	    listView = (HVListView) getActivity().findViewById(R.id.listview);
	    listView.mListHead=(LinearLayout)getActivity().findViewById(R.id.layout_head);
		Report_progress = (RelativeLayout)getActivity().findViewById(R.id.TD_progress);
		
		// A positive StaffNew1.storeId wins; otherwise the store comes from the login info. The
		// store chooser row is hidden in both cases.
		if( StaffNew1.storeId>0 ){
    		storeId = StaffNew1.storeId;
    		selectStore.setVisibility(View.GONE);
    	}
    	else{
    		Bundle infos = UserAuth.getLoginInfo();
    		storeId = infos.getInt("storeid");
    		selectStore.setVisibility(View.GONE);
    	}
		
		Report_allOrder.setText("0");
	    Report_allcard.setText("0.00");
	    Report_allcash.setText("0.00");
	    Report_allproNumber.setText("0");
	    Report_allprice.setText("0.00");
		
		// The default range covers the current month up to today, with endTime exclusive; the
		// label passes endTime through getTextDateEnd, which steps back one day for display.
		beginTime = getNowBegintime();  //第一次默认查询这个月第一天
		endTime = getNowEndtime();
		Report_date.setText(getTextDate(beginTime)+"-"+getTextDateEnd(endTime));
	    
	    vDateFilter.setOnClickListener(this);
		selectStore.setOnClickListener(this);
		bStore.setOnClickListener(this);
		 
	    adapter = new ListViewAdapter(getActivity(), R.layout.report_advancesale_data_item);
	    listView.setAdapter(adapter);
	    
	}
	
	/**
	 * Shows the progress panel and hides the list while a load runs; showSD_progress reverses it
	 * once results arrive.
	 */
	private void hideSD_progress() {
	        listView.setVisibility(View.GONE);
	        Report_progress.setVisibility(View.VISIBLE);
	}
	
	private void showSD_progress() {
	    listView.setVisibility(View.VISIBLE);
	    Report_progress.setVisibility(View.GONE);
	}	
	
	//获取当前月的第一天
	private String getNowBegintime(){
		
		// Works on the "yyyy-MM-dd" text: characters 8-10 are the day and 0-8 are "yyyy-MM-". On
		// the 1st, the whole previous month is used, so the range is not empty; otherwise "01" is
		// appended to give the first of this month.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");     
	    Date curDate = new Date(System.currentTimeMillis());//获取当前时间     
	    String str = formatter.format(curDate);     
	    String day = str.substring(8,10);
	    String time = str.substring(0, 8);
	    if(day.equals("01")){         //如果是当月的第一天，那么查询开始时间就是上个月的第一天
	    	
	    	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");  
	    	try {
				Date date = format.parse(str);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				calendar.add(Calendar.MONTH, -1);            //获得上个月
				// java.sql.Date.toString prints yyyy-mm-dd, which keeps the string in the same
				// form the rest of the fragment slices by position.
				java.sql.Date sDate = new java.sql.Date(calendar.getTime().getTime());         //Date转java.sql.Date
				time = sDate.toString();
			} catch (ParseException e) {
				e.printStackTrace();
			}  
	    }
	    else{
	    	time = time+"01";
	    }
	    return time;
	}
	
	private String getNowEndtime(){                   //获取当前日期     
		
		// Pairs with getNowBegintime: on the 1st it returns today, the exclusive end of the
		// previous month; on any other day it returns tomorrow, so today is included. On the 15th,
		// for example, the range is the 1st up to but not including the 16th.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");     
	    Date curDate = new Date(System.currentTimeMillis());//获取当前时间     
	    String str = formatter.format(curDate);     
	    String day = str.substring(8,10);
	    String time = str.substring(0, 7);         //去掉当前天号数
	    if(day.equals("01")){         //如果是当月的第一天，那么查询结束时间就是当前天
	    	time = str;
	    }          
	    else{                     //否则查询结束时间就是当前天加一
	    	
	    	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");  
	    	try {
				Date date = format.parse(str);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				calendar.add(Calendar.DATE, 1);            //当前天加一
				java.sql.Date sDate = new java.sql.Date(calendar.getTime().getTime());         //Date转java.sql.Date
				time = sDate.toString();
			} catch (ParseException e) {
				e.printStackTrace();
			}  
	    }
	    return time;
	}
	
	/**
	 * Slices fixed positions, so the input must be yyyy-MM-dd (or at least yyyy-MM in month mode).
	 * Month mode gives "yyyy年MM月" (8 characters) and day mode gives "yyyy年MM月dd日" (11 characters).
	 */
	private String getTextDate(String date){         //格式化日期
		
		String dates = "";
		if(type.equals("2")){
			dates = date.substring(0, 4)+"年"+date.substring(5, 7)+"月";
			
		}
		else if(type.equals("0")){                     //默认按日查询
			dates = date.substring(0, 4)+"年"+date.substring(5, 7)+"月"+date.substring(8, 10)+"日";
		}
		return dates;
	}
	/**
	 * Same layout as getTextDate, but in day mode it first subtracts one day, because callers pass
	 * the exclusive endTime and the label must show the last included day.
	 */
	private String getTextDateEnd(String date){         //格式化日期
		
		String dates = "";
		if(type.equals("2")){
			dates = date.substring(0, 4)+"年"+date.substring(5, 7)+"月";
			
		}
		else if(type.equals("0")){                     //默认按日查询
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");         //定义Date格式
			try {
				Date datetime = formatter.parse(date);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(datetime);
				calendar.add(Calendar.DATE, -1);            //结束日期减一天显示
				java.sql.Date sDate = new java.sql.Date(calendar.getTime().getTime());         //Date转java.sql.Date
				date = sDate.toString();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			dates = date.substring(0, 4)+"年"+date.substring(5, 7)+"月"+date.substring(8, 10)+"日";
		}
		return dates;
	}
	
	/**
	 * Remembers the mode before the popup opens; dismissing without submitting restores it, so
	 * toggling day/month in the popup has no lasting effect unless the query is submitted.
	 */
	private void showDateFilterWindow() {
		
		if( isDestroy )return;
        RelativeLayout mSpinner = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.report_date_filter, null);
        mFilterDateWindow = new PopupWindow(mSpinner, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,true );
        mFilterDateWindow.setAnimationStyle(R.style.PopupAnimation);
        mFilterDateWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mFilterDateWindow.setOutsideTouchable(true);
        mFilterDateWindow.setClippingEnabled(true);
        mFilterDateWindow.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
        mFilterDateWindow.setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        final String oldType = type;
        mFilterDateWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
            @Override
            public void onDismiss(){
                type = oldType;
            }
        });
        initFilterDateSelect(mSpinner);
        // The negative y-offset places the popup over the date button rather than below it.
        mFilterDateWindow.showAsDropDown(vDateFilter, 0, 0-vDateFilter.getHeight());
    }
	
	/**
	 * Nulls the field after dismiss; the submit handler relies on the window still being set,
	 * since it calls setOnDismissListener before hiding.
	 */
	private void hideDateFilterWindow(){
    	
        if( mFilterDateWindow!=null ){
        	
            mFilterDateWindow.dismiss();
            mFilterDateWindow = null;
        }
    }
	
	/**
	 * Fills the popup from the current range. The label length shows which mode produced it: 8 or
	 * 17 characters are one month or a month range, 11 is one day, and more than 17 (23 for two
	 * full dates) is a day range.
	 */
	private void initFilterDateSelect( RelativeLayout layout ) {
		
		if( isDestroy )return;
        if( mFilterDateWindow==null )return;
        if( layout==null )return;
        
        TextView nav = (TextView) layout.findViewById(R.id.report_dateFilter_nav);
        nav.setText(getResources().getString(R.string.reserveInventory_filter_date));
        
        vFilter = (Button) layout.findViewById(R.id.report_dateFilter_type);
        vBegin  = (Button) layout.findViewById(R.id.report_dateFilter_begin);
        vEnd    = (Button) layout.findViewById(R.id.report_dateFilter_end);
        Button vSubmit = (Button) layout.findViewById(R.id.report_dateFilter_sumbit);
        
        if(type.equals("2")){
        	vFilter.setText("按月筛选");
        	// Prefills only when the label is in month form, which only happens after a month
        	// query has set endTimeType; otherwise the buttons keep their layout text.
        	if(Report_date.getText().toString().length() == 17 || Report_date.getText().toString().length() == 8){
        		vBegin.setText(beginTime.substring(0, 7));
            	vEnd.setText(endTimeType.substring(0, 7));
        	}        	    	
        }
        else if(type.equals("0")){
        	vFilter.setText("按天筛选");
        	if( Report_date.getText().toString().length() > 17 || Report_date.getText().toString().length() == 11 ){
        		vBegin.setText(beginTime);
        		// endTime is exclusive, so one day is subtracted to show the last included day on
        		// the end button.
        		String endtimes="";
        		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        		try {
					Date datetime = sdf.parse(endTime);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(datetime);
					calendar.add(Calendar.DATE, -1);            //当前天减一
					java.sql.Date sDate = new java.sql.Date(calendar.getTime().getTime());         //Date转java.sql.Date
					endtimes = sDate.toString();
				} catch (ParseException e) {
					e.printStackTrace();
				}
        		
        		vEnd.setText(endtimes);
        	}
        }
        
        if( vBegin== null )return;
        
        // A tag in "begin,end" form overrides both buttons; a tag without a comma leaves ss as two
        // empty strings, which clears both buttons.
        if( vDateFilter.getTag()!=null ){
            String dateStr = (String) vDateFilter.getTag();
            String ss[] = new String[]{ "", "" };
            if( dateStr.indexOf(",")!=-1 )ss = dateStr.split("\\,");
            if( ss.length>0 )vBegin.setText(ss[0]);
            if( ss.length>1 )vEnd.setText(ss[1]);
        }
        
        // Switching mode clears both dates because the text format differs: yyyy-MM in month mode
        // and yyyy-MM-dd in day mode.
        vFilter.setOnClickListener(new OnClickListener(){
        	
			@Override
			public void onClick(View v) {
				if(type.equals("0")){                     //按天筛选切换为按月筛选
					vFilter.setText("按月筛选");
					type="2";
					vBegin.setText("");
					vEnd.setText("");
				}
				else{                                      //按月筛选切换为按天筛选
					vFilter.setText("按天筛选");
					type="0";
					vBegin.setText("");
					vEnd.setText("");
				}
			}	
        });
        
        vBegin.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showDatePickerDialog(vBegin);
			}
        });
        
        vEnd.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showDatePickerDialog(vEnd);
			}
        });
        
        // Checks the dates, refuses to start while a load is running, then closes the popup,
        // resets all data and computes the new range before starting a new task.
        vSubmit.setOnClickListener(new OnClickListener(){
        	
			@Override
			public void onClick(View v) {
				
				String begin = vBegin.getText().toString().trim();
				String end   = vEnd.getText().toString().trim();
				if( type.endsWith("2") ){
					report_notice.setText("温馨提示：左右滑动查看更多内容");
					// Month values are yyyy-MM, so "-01" is appended to make them parseable; the
					// order check then compares first days of the months.
					if( !DateCompare(begin+"-01",end+"-01") ){
						
						showTips("开始时间不能大于结束日期");
						return;
					}
					
					if( begin.equals("") ){
						showTips("开始时间不能为空");
						return;
					}
					
					if( end.equals("") ){
						showTips("结束时间不能为空");
						return;
					}
				}
				else if( type.endsWith("0") ){
					report_notice.setText("温馨提示：左右滑动查看更多内容，点击查看详情");
					if( !DateCompare(begin,end) ){
						
						showTips("开始时间不能大于结束日期");
						return;
					}
					
					if( begin.equals("") ){
						showTips("开始时间不能为空");
						return;
					}
					
					if( end.equals("") ){
						showTips("结束时间不能为空");
						return;
					}
				}				
				
				// Runs before the popup is closed, so the user can still change the dates after
				// seeing the tip.
				if (mReportTask != null && mReportTask.getStatus() != android.os.AsyncTask.Status.FINISHED) {
					showTips("数据加载中，请稍候");
					return;
				}
				// The dismiss listener is removed first so the mode just chosen is not reverted to
				// oldType when the window closes.
				mFilterDateWindow.setOnDismissListener(null);
				hideDateFilterWindow();
				if( begin.equals("") || end.equals("") )return;      //如果有空值 什么都不做
				
				reSetData();
				hideSD_progress();
				if(type.equals("2")){              //如果是按月筛选的
					// Example: begin "yyyy-03" and end "yyyy-05" give beginTime yyyy-03-01,
					// endTimeType yyyy-05-01 and endTime yyyy-06-01, so May is fully included.
					beginTime = vBegin.getText().toString() + "-01";
					endTimeType = vEnd.getText().toString() + "-01";
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					try {
						Date date = sdf.parse(endTimeType);
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(date);
						calendar.add(Calendar.MONTH, 1);          //结束月份的下个月第一天
						java.sql.Date sDate = new java.sql.Date(calendar.getTime().getTime());  //Date转java.sql.Date
						endTime = sDate.toString();
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					// One month gives the 8-character label; a range gives the 17-character form
					// that initFilterDateSelect later recognizes.
					if(beginTime.equals(endTimeType)){            //同一个月显示为'XXXX年XX月'
						Report_date.setText(getTextDate(beginTime));
					}
					else{
						Report_date.setText(getTextDate(beginTime)+"-"+getTextDateEnd(endTimeType));
					}
					
				}
				
				else if(type.equals("0")){          //按天筛选的
					
					beginTime = vBegin.getText().toString();
					endTimeType = vEnd.getText().toString();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					try {
						Date date = sdf.parse(endTimeType);
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(date);
						// The server end is exclusive, so a picked end of the 10th becomes endTime
						// on the 11th; the label below subtracts the day again.
						calendar.add(Calendar.DATE, 1);          //当前天加一
						java.sql.Date sDate = new java.sql.Date(calendar.getTime().getTime());  //Date转java.sql.Date
						endTime = sDate.toString();
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					if(beginTime.equals(endTimeType)){           //当天显示为'XXXX年XX月XX日'
						Report_date.setText(getTextDate(beginTime));
					}
					else{
						Report_date.setText(getTextDate(beginTime)+"-"+getTextDateEnd(endTime));
					}
				}
				mReportTask = new AsyncTask();
				mReportTask.execute(REPORT_DATA_REQUEST);
			}
        });
    }

	/**
	 * Returns false only when both strings parse and begin is strictly later than end; equal
	 * dates, empty strings or unparseable text all return true, so the empty checks after it still
	 * run.
	 */
	private boolean DateCompare(String beginTime,String endTime){
		 
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try{
			Date d1 = sdf.parse(beginTime);
			Date d2 = sdf.parse(endTime);
			if(d1.getTime()-d2.getTime() > 0){
				return false;				
			}
		}		
		catch (ParseException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Clears rows, totals, both page counters and the summary labels so a new query starts from
	 * offset 0 and does not mix with earlier results.
	 */
	private void reSetData(){
		
		data.clear();
		mTotal.clear();
		catche.clear();
		
		mDownsTotalCount = 0;
		mDownsCount = 0;
		Report_allOrder.setText("0");
	    Report_allcard.setText("0.00");
	    Report_allcash.setText("0.00");
	    Report_allproNumber.setText("0");
	    Report_allprice.setText("0.00");
	}
	
	/**
	 * Opens a dialog whose picker starts at the button's current date, or today if the button is
	 * empty, and writes the chosen value back in the current mode's format.
	 */
	@SuppressLint("SimpleDateFormat") private AlertDialog showDatePickerDialog(final Button dateButton) {
        final AlertDialog dlg = new AlertDialog.Builder(getActivity()).create();
        dlg.show();

        Window window = dlg.getWindow();
        window.setContentView(R.layout.datepicker_layout);
        
        final DatePicker dp = (DatePicker) window.findViewById(R.id.dpPicker);
        
        final Calendar calendar = Calendar.getInstance();
        int year=0, month=0, day=0;
        String texttime = dateButton.getText().toString().trim();
        if( texttime.length()>0 ){
        	// Parses by fixed position; month mode text is yyyy-MM, so the day is forced to 1
        	// instead of reading characters 8-10.
        	year = Integer.parseInt(texttime.substring(0,4));
            month = Integer.parseInt(texttime.substring(5,7))-1;
            if(type.equals("2")){
            	day = 1;
            }else{
            	day = Integer.parseInt(texttime.substring(8,10));
            }
            // Calendar months are zero-based, hence the minus one above.
            calendar.set(year, month, day);
        }             
        
        SimpleDateFormat format = null;
    	// Month mode formats as yyyy-MM and hides the third child of the picker's inner layout;
    	// day mode and any other value use yyyy-MM-dd.
    	if(type.equals("2")){
        	format = new SimpleDateFormat("yyyy-MM");
        	((ViewGroup)((ViewGroup)dp.getChildAt(0)).getChildAt(0)).getChildAt(2).setVisibility(View.GONE);
        }
        else if(type.equals("0")){
        	format = new SimpleDateFormat("yyyy-MM-dd");
        }
        else{
        	format = new SimpleDateFormat("yyyy-MM-dd");
        }
        
        dp.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 
        		new OnDateChangedListener(){

					@Override
					public void onDateChanged(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// The shared calendar tracks the picker so the OK handler can format its
						// latest value.
						calendar.set(year, monthOfYear, dayOfMonth);
					}
        	
        });
        
        RelativeLayout ok = (RelativeLayout) window.findViewById(R.id.YES);
        final SimpleDateFormat format1 = format;
        ok.setOnClickListener(new OnClickListener() {
        	
            @Override
            public void onClick( View v ){
                // Writes text in the same format the submit handler and DateCompare parse.
                dateButton.setText(format1.format(calendar.getTime()));
                dlg.cancel();
            };
        });
        
        RelativeLayout cancel = (RelativeLayout) window.findViewById(R.id.NO);
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick( View v ) {
                dlg.cancel();
            };
        });

        return dlg;
    }
	
	/**
	 * Named like the platform class but nested and private; each instance runs one report load.
	 */
	private class AsyncTask extends android.os.AsyncTask<Integer, Integer, Bundle> {
        
        @Override
        protected Bundle doInBackground( Integer... params ) {
            
            Bundle bundle = new Bundle();
            // Returned unchanged when the fragment is destroyed; without a "what" key
            // onPostExecute ignores it.
            bundle.putBoolean("result", true);
            
            ResultClass rc = new ResultClass();
            rc.result = true;
            rc.mesg = null;
            
            if( isDestroy )return bundle;
            
            switch( params[0] ){
            case REPORT_DATA_REQUEST:
                bundle.putInt("what", REPORT_DATA_REQUEST);
                
                // Request format is table|begin|offset|end|type; the first page always asks from
                // offset 0.
                String tableStr = mDownTable + "|" + beginTime + "|0|" + endTime + "|" + type + ";";
                rc = getRepoetData(tableStr);
                // rc.mesg can be null here after an empty first page. There is then nothing to
                // parse, and the loop below does not run.
                if( rc.result && rc.mesg!=null )parseListJson(rc, rc.mesg);
                
                // Paging continues while the server's reported row total exceeds the rows received
                // so far. parseListJson updates both counters, so a page that adds no items and
                // leaves the total unchanged keeps this loop requesting the same offset until a
                // request fails.
                while( rc.result && mDownsTotalCount>mDownsCount ){
                    
                	logE(TAG, mDownsTotalCount + "------");
                    // Later pages use the received row count as the offset; for example, with 120
                    // rows reported and 50 per page, the offsets go 0, 50, 100.
                    tableStr = mDownTable + "|" + beginTime + "|" + mDownsCount + "|" + endTime + "|" + type + ";";
                    
                    rc = getRepoetData(tableStr);
                    if( rc.result )parseListJson(rc, rc.mesg);
                    
                }
                // The message is only shown by onPostExecute when no rows arrived; partial results
                // are displayed without it.
                if( !rc.result )bundle.putString("mesg", rc.mesg);
                
                break;
            }
            return bundle;
        }
        
        @Override
        protected void onPostExecute( Bundle result ) {
            
            super.onPostExecute(result);
            
            if( isDestroy )return;
            
            showSD_progress();
            
            int res = -1;
            if( result.containsKey("what") ){
                res = result.getInt("what");
            }
            
            switch( res ){
            case REPORT_DATA_REQUEST:
            	// Assigns the list reference rather than copying it, so data and catche become the
            	// same list.
            	data = catche;
            	if (data.size() == 0){
            		showTips(result.containsKey("mesg")?result.getString("mesg"):"没有记录");
            		report_notice.setVisibility(View.GONE);
            	}else{
            		report_notice.setVisibility(View.VISIBLE);
            	}
            	
                adapter.notifyDataSetChanged();
                Report_allOrder.setText(mTotal.containsKey("td_amount_sum")?Function.getFormatAmount(mTotal.getAsDouble("td_amount_sum")):"0");
                Report_allproNumber.setText(mTotal.containsKey("td_sellamount_sum")?Function.getFormatAmount(mTotal.getAsDouble("td_sellamount_sum")):"0");
                Report_allcard.setText(mTotal.containsKey("td_totalprice_sum_card")?new DecimalFormat("0.00").format(mTotal.getAsDouble("td_totalprice_sum_card")) :"0.0");
                Report_allcash.setText(mTotal.containsKey("td_totalprice_sum_0")?new DecimalFormat("0.00").format(mTotal.getAsDouble("td_totalprice_sum_0")):"0.0");
                Report_allprice.setText(mTotal.containsKey("td_totalprice_sum")?new DecimalFormat("0.00").format(mTotal.getAsDouble("td_totalprice_sum")):"0.0");
                break;
            }
        }
    }
	
	/**
	 * Builds a signed request for one page and returns success with the raw payload in rc.mesg, or
	 * failure with a message. result stays true with a null mesg when the first page is empty or
	 * the fragment is destroyed during the call.
	 */
	public ResultClass getRepoetData( String tableStr ) {
		
        ResultClass rc = new ResultClass();
        rc.result = true;
        
        String submitFail = "获取订单信息失败";
        Bundle loginInfo = UserAuth.getLoginInfo();
        
        String loginkey=loginInfo.getString("loginkey");
        int mMerchantid = loginInfo.getInt("merchantid");
        
        // The check value is an MD5 over the merchant, store, request string and login key in this
        // fixed order; changing the order or separators changes the hash.
        String checksign = MD5.md5("MU_MERCHANTID="+mMerchantid +"&MU_STOREID="+storeId+"&MU_DOWNTABLE="+tableStr+"&KEY="+loginkey);
   		JSONObject jsonObject = new JSONObject();
   		String json = null;
   		
   		int versioncode = Function.getVersionCode(getActivity());
   		String versionname = Function.getVersionName(getActivity());
   		try{
   			jsonObject.put("appversion", versioncode+"_"+versionname);
   			jsonObject.put("appos", "android_pad_food");
   			jsonObject.put("oper", loginInfo.getString("user"));
   			jsonObject.put("deviceid",loginInfo.getString("deviceid"));
   			jsonObject.put("merchantid", loginInfo.getInt("merchantid"));
   			jsonObject.put("storeid", storeId);
   			jsonObject.put("downtable", tableStr);
   			jsonObject.put("checksign", checksign);
   			json = jsonObject.toString();
   		}catch (JSONException e) {
   			e.printStackTrace();
   			Log.e(TAG, "iniDataDowanLoad JSONException");
   		}catch (NullPointerException np) {
   			System.out.println("iniDataDowanLoad->NullPointerException "+np.getMessage());
		}catch (IllegalStateException is){
			System.out.println("iniDataDowanLoad->IllegalStateException "+is.getMessage());
		}
   		
   		logE(TAG, "iniDataDowanLoad json = " + json);
   		if(json != null){
   			String act = "iniDataDowanLoad";
   			// The sign is computed over the plain JSON, before it is URL-encoded for the GET URL.
   			String sign = Function.getSign(act, json);
   			try {
   				json = URLEncoder.encode(json, "UTF-8");
   			} catch (UnsupportedEncodingException e) {
   				e.printStackTrace();
   			}
   			
   			String url = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
   			String[] result = HttpConnect.httpClientGet(url);
   			
   			if( isDestroy )return rc;
   			
   			// Index 0 of the HTTP helper's result is the connection status, with "1" meaning
   			// success; index 1 holds the response body.
   			if(Integer.valueOf(result[0]) != 1){
   				//服务器访问失败
   				rc.result = false;
   				rc.mesg = submitFail + "：连接服务器失败。";
   			}else{
   				Bundle http = JsonParser.parseHttpRes(result[1]);
   				int state = http.getInt("state");
   				if(state != 1){
   					rc.result = false;
   					rc.mesg = http.getString("mesg");
   					rc.mesg = submitFail + "：" + (rc.mesg.equals("")?",数据格式错误":rc.mesg);
   				}else{
   					// The server's empty-result text is treated as an error only after some rows
   					// have arrived (mDownsCount > 0); on the first page it leaves mesg null and
   					// the caller skips parsing.
   					if(!http.getString("mesg").equals("{[]}")){
   						logE(TAG, "iniDataDowanLoad mesg = " + http.getString("mesg"));
   						rc.mesg = http.getString("mesg");
   					}else{
   						if(mDownsCount > 0){
   							rc.result = false;
   							rc.mesg = "无数据";
   						}
   					}
   				}
   				http.clear();
   			}
   		}else{
   			rc.result = false;
   			rc.mesg = submitFail + "：数据解析异常。";
   		}
   		return rc;
	}

	/**
	 * Expects a JSON object keyed by table, each value an array of [total rows, rows in this page,
	 * row objects, totals]. Counters update only for the key equal to mDownTable, and every row's
	 * columns are copied as strings into a new ContentValues added to catche.
	 */
	private void parseListJson(ResultClass rc, String json) {
	
		try {
			JSONObject dataJson = new JSONObject(json);
			Iterator<?> tableKeys = dataJson.keys();
			while( tableKeys.hasNext() && rc.result ){
				String table = tableKeys.next().toString();
				logE(TAG, "downData table = " + table);
				JSONArray tableArrs = dataJson.getJSONArray(table);
				// An empty array for a table is skipped before indexes 0-3 are read.
				if( tableArrs.length()<=0 )continue;
				
				int lines = tableArrs.getInt(0);
				int items = tableArrs.getInt(1);
				if( table.equals(mDownTable) ){
					// The total is replaced on each page while the page count accumulates, which
					// is what the paging loop compares.
					mDownsTotalCount = lines;
					mDownsCount += items;
				}
				
				JSONArray itemArrs = tableArrs.getJSONArray(2);
				
				
				// These table names read totals from an array holding one object at index 3; the
				// pay table reads a plain object there instead.
				if(mDownTable.equals("DT_TotalPurchaseDetail")||mDownTable.equals("DT_TotalSale")||
				   mDownTable.equals("DT_TotalSellOrderRank")||mDownTable.equals("DT_TotalEmployeeSale")){
					JSONObject itemObj = tableArrs.getJSONArray(3).getJSONObject(0);
					Iterator<?> itemKeys = itemObj.keys();
					while( itemKeys.hasNext() ){
						String column = itemKeys.next().toString();
						mTotal.put(column, "" + itemObj.getString(column));
					}
					if(!rc.result)break;
					logE(TAG, "55555555"+mTotal);
				}else if(mDownTable.equals("DT_TotalSellOrderPay")){
					JSONObject totalObject = tableArrs.getJSONObject(3);
					Iterator<?> itemKey = totalObject.keys();
					while( itemKey.hasNext() ){
						String column = itemKey.next().toString();
						mTotal.put(column, "" + totalObject.getString(column));
					}
					if(!rc.result)break;
					logE(TAG, "666666"+mTotal);
				}
				
				
				int length = itemArrs.length();
				for(int i = 0; i < length; i++){
					ContentValues columnsCv = new ContentValues();
					if( !rc.result )break;
					JSONObject itemObj = itemArrs.getJSONObject(i);
					Iterator<?> itemKeys = itemObj.keys();
					while( itemKeys.hasNext() ){
						String column = itemKeys.next().toString();
						columnsCv.put(column, ""+itemObj.getString(column));
					}
					if( !rc.result )break;
					// Rows with no columns are dropped, so an empty object in the row array does
					// not add a blank line.
					if(columnsCv.size() > 0)catche.add(columnsCv);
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
		}catch (IllegalStateException e){
			e.printStackTrace();
			rc.result = false;
			rc.mesg = "数据异常";
		}
	}
	
	/**
	 * Binds one row per entry of data, reading each column by key; the row layout's second child
	 * scrolls horizontally in step with the list header.
	 */
	class ListViewAdapter extends BaseAdapter{
		
        private Context context;
        private int layoutId;
        
        public ListViewAdapter( Context context, int layoutId ){
            this.context = context;
            this.layoutId = layoutId;
        }
        
        @Override
        public int getCount() {
            return data != null ? data.size() : 0;
        }
        
        @Override
        public Object getItem( int position ) {
            // Returns the position rather than the row; callers needing the values read data
            // directly.
            return position;
        }
        
        @Override
        public long getItemId( int position ) {
            return position;
        }
        
        class ViewHolder {
            LinearLayout layout;
            TextView Report_tv_saleTime;
            TextView Report_tv_saleOrder; //订单数量
            TextView Report_tv_retailPrice; //零售金额
            TextView Report_tv_paytype0; //现金
            TextView Report_tv_paytype1;	//线上支付
            TextView Report_tv_paytype2;  //会员卡支付
            TextView Report_tv_paytype3;  //乐刷扣率
            TextView Report_tv_paytype4;
            TextView Report_tv_paytype5;  //会员余额支付
            TextView Report_tv_paytype6;  //乐刷微信支付
            TextView Report_tv_paytype7;  //乐刷支付宝支付
            TextView Report_tv_paytype8;  //微信刷卡
            TextView Report_tv_paytype9;  //支付宝刷卡
            TextView Report_tv_paytype10;  //积分抵换
            
        }
        
        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {
            final ViewHolder holder;
            // Views are looked up once per recycled row and kept in the ViewHolder tag;
            // Report_tv_paytype4 is never bound here.
            if( convertView==null ){
            	holder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(layoutId, null);
                holder.layout= (LinearLayout) convertView.findViewById(R.id.layout);
                holder.Report_tv_saleTime = (TextView)convertView.findViewById(R.id.TD_tv_saleTime);
                holder.Report_tv_saleOrder = (TextView)convertView.findViewById(R.id.TD_tv_saleOrder);
                holder.Report_tv_retailPrice = (TextView)convertView.findViewById(R.id.TD_tv_saleAllretail);
                holder.Report_tv_paytype0 = (TextView)convertView.findViewById(R.id.TD_tv_cashEnter);
                holder.Report_tv_paytype1 = (TextView)convertView.findViewById(R.id.TD_tv_onlinePay);
                holder.Report_tv_paytype2 = (TextView)convertView.findViewById(R.id.TD_tv_cardMember);
                holder.Report_tv_paytype3 = (TextView)convertView.findViewById(R.id.TD_tv_leshua);
                holder.Report_tv_paytype5 = (TextView)convertView.findViewById(R.id.TD_tv_cardEnter);
                holder.Report_tv_paytype6 = (TextView)convertView.findViewById(R.id.TD_tv_leshuaWeixin);
                holder.Report_tv_paytype7 = (TextView)convertView.findViewById(R.id.TD_tv_leshuaAlipay);
                holder.Report_tv_paytype8 = (TextView)convertView.findViewById(R.id.TD_tv_weinxinSao);
                holder.Report_tv_paytype9 = (TextView)convertView.findViewById(R.id.TD_tv_alipaySao);
                holder.Report_tv_paytype10 = (TextView)convertView.findViewById(R.id.TD_tv_memberPoint);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            final ContentValues map = data.get(position);
            
            // ContentValues.getAsDouble converts the stored strings to numbers; all twelve keys
            // are expected in every row.
            double orderNum = map.getAsDouble("td_amount");//订单数量
            double money = map.getAsDouble("td_totalprice");//零售金额
            double paytype0 = map.getAsDouble("td_paytype_0");
            double paytype1 = map.getAsDouble("td_paytype_1");
            double paytype2 = map.getAsDouble("td_paytype_2");
            double paytype3 = map.getAsDouble("td_paytype_3");
            double paytype5 = map.getAsDouble("td_paytype_5");
            double paytype6 = map.getAsDouble("td_paytype_6");
            double paytype7 = map.getAsDouble("td_paytype_7");
            double paytype8  = map.getAsDouble("td_paytype_8");
            double paytype9  = map.getAsDouble("td_paytype_9");
            double paytype10 = map.getAsDouble("td_paytype_10");
            String date  = "";

            
            // Month mode shows only the yyyy-MM part of the stat date; day mode shows it whole.
            if( type.equals("2") ){
            	date = map.getAsString("td_statdate").trim().substring(0, 7);
            }
            else if( type.equals("0") ){
            	date = map.getAsString("td_statdate").trim();
            }            
            
            holder.Report_tv_saleTime.setText(date);           //日期
            holder.Report_tv_saleOrder.setText(Function.getFormatAmount(orderNum));    //订单数量
            holder.Report_tv_retailPrice.setText(MoneyS+new DecimalFormat("0.00").format(money));   //零售金额
            holder.Report_tv_paytype0.setText(MoneyS+new DecimalFormat("0.00").format(paytype0));   //现金缴款
            holder.Report_tv_paytype1.setText(MoneyS+new DecimalFormat("0.00").format(paytype1));	  //线上支付
            holder.Report_tv_paytype2.setText(MoneyS+new DecimalFormat("0.00").format(paytype2));   //会员卡支付
            holder.Report_tv_paytype3.setText(MoneyS+new DecimalFormat("0.00").format(paytype3));  //乐刷扣率
            holder.Report_tv_paytype5.setText(MoneyS+new DecimalFormat("0.00").format(paytype5));  //会员余额支付
            holder.Report_tv_paytype6.setText(MoneyS+new DecimalFormat("0.00").format(paytype6));  //乐刷微信支付
            holder.Report_tv_paytype7.setText(MoneyS+new DecimalFormat("0.00").format(paytype7));  //乐刷支付宝支付
            holder.Report_tv_paytype8.setText(MoneyS+new DecimalFormat("0.00").format(paytype8));  //微信刷卡
            holder.Report_tv_paytype9.setText(MoneyS+new DecimalFormat("0.00").format(paytype9));  //支付宝刷卡
            holder.Report_tv_paytype10.setText(MoneyS+new DecimalFormat("0.00").format(paytype10)); //积分抵换
           

            LinearLayout layout = (LinearLayout) holder.Report_tv_saleOrder.getParent();
            // Rows are clickable only in day mode; the listener passes the row's stat date to the
            // detail window and exits early in month mode or after destruction.
            layout.setOnClickListener(new OnClickListener(){           //按日查询时点击查看当日详情
    			
    			@Override
    			public void onClick(View v) {
					if ( isDestroy || !type.equals("0") )return;
					
					Bundle args = new Bundle();
					args.putString("statdate", map.getAsString("td_statdate"));
					
	                Intent intent = new Intent(getActivity(), WindowActivity.class);
	                intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "TotalSellOrderPayDetial");
	                intent.putExtra("com.solritro.food.pages.WindowActivity.PARAMETER", args);
	                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	                startActivityForResult(intent, _RESULT_ORDER);
	                getActivity().overridePendingTransition(R.anim.goin_right,0);
    			}
            });
            
            // Child 1 of the row is its horizontally scrolling part; recycled rows are scrolled to
            // the header's current offset so all columns line up.
            ViewGroup viewGroup = (ViewGroup)convertView;
            final View child = viewGroup.getChildAt(1);
            int head = listView.getHeadScrollX();
            if( child.getScrollX()!=head )child.scrollTo(listView.getHeadScrollX(), 0);
            
            return convertView;
        }
    }
	
	/**
	 * Applies a store chosen in the picker: resets data, returns to day mode with the default
	 * range and starts a new load.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data){
    	
        super.onActivityResult(requestCode, resultCode, data);
        if( isDestroy )return;
        // A cancelled picker reloads nothing.
        if( resultCode==Activity.RESULT_CANCELED )return;
        
        switch (requestCode){
        case _RESULT_NEW:
            // Ends early when the result carries no extras, before the bundle is read.
            if( data.getExtras()==null )break;
            Bundle args = data.getBundleExtra("bundle");
            // An empty name leaves the current store and data unchanged.
            if(!(args.getString("com.solritro.food.pages.SelectShops.NAME").equals("")))
            {
            	bStore.setText(args.getString("com.solritro.food.pages.SelectShops.NAME"));
            	storeId = args.getInt("com.solritro.food.pages.SelectShops.KEY");
            	reSetData();
            	type="0";
            	beginTime = getNowBegintime();
        		endTime = getNowEndtime();
        		Report_date.setText(getTextDate(beginTime)+"-"+getTextDateEnd(endTime));
            	new AsyncTask().execute(REPORT_DATA_REQUEST);
            }
            break;
        }
    }
	
	@Override
    public void onClick( View v ) {
        
        // The store button opens the store picker for a result and the date button opens the
        // filter popup; other ids do nothing.
        switch( v.getId() ){
        
        case R.id.report_select_store_btn:
        	
            // Hides the soft keyboard before switching to the picker window.
            closeShoftInputMode();
            Intent intent = new Intent(getActivity(), WindowActivity.class);
            intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "SelectShops");
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivityForResult(intent, _RESULT_NEW);
            getActivity().overridePendingTransition(R.anim.goin_right,0);
			
			break;
			
        case R.id.report_date:
            showDateFilterWindow();
            break;
            
        default:
            break;
        }
    }

}
