/*
 * Shows a sales report for one store over a day- or month-based date range, with one list row per
 * period and summed totals above the list. A Handler message from onActivityCreated starts the
 * nested AsyncTask, which calls getRepoetData page by page and passes each JSON reply to
 * parseListJson. Off the UI thread, that fills catche, mTotal and the row counters; onPostExecute
 * then hands catche to the adapter and writes the totals. The date popup and the store picker
 * reset this shared state with reSetData, change type, beginTime and endTime, and start a new
 * task.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;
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

public class ReportTotalSale extends BasicFragment implements OnClickListener {
	/**
	 * The first is the Handler message code that triggers the initial load. The second is the
	 * request code passed to the task and echoed back in its result bundle under "what".
	 */
	public static final int REPORT_DATA_REQUEST_DELAY = 0;
	public static final int REPORT_DATA_REQUEST = 0X01;
	public static final String TAG = "ReportTotalSale";
	/**
	 * Request code for the store picker started in onClick and matched in onActivityResult.
	 */
	public static final int _RESULT_NEW = 2;//!< 返回码
	
	private RelativeLayout Report_progress;
	
	private TextView Report_allNumber;
	
	private TextView Report_allMoeny;
	
	private TextView Report_date;
	
	private TextView Report_allPurchaseMoeny;
	
	private TextView Report_allMaoli;
	
	private  Button  vDateFilter;
	
	private ListView listView;
	private ListViewAdapter adapter;
	/**
	 * Rows are parsed into catche during a load, and onPostExecute then assigns it to data. After
	 * the first load both fields refer to the same list, so clearing one clears what the adapter
	 * shows.
	 */
	private List<ContentValues> catche = new ArrayList<ContentValues>();
	private List<ContentValues> data = new ArrayList<ContentValues>();
	
	/**
	 * Holds summary columns such as ts_totalprice_sum from the reply's totals entry; a later page
	 * overwrites keys of the same name.
	 */
	private ContentValues mTotal = new ContentValues();
	
	private String MoneyS="￥";		
	/**
	 * "0" selects day mode (yyyy-MM-dd values) and "2" month mode (yyyy-MM values). It picks the
	 * date format used by the labels, the picker, the list rows and the request string.
	 */
	private String type="0";
	/**
	 * beginTime is the first day of the range as yyyy-MM-dd. endTime is one day after the chosen
	 * end in day mode, or the first day of the month after it in month mode. endTimeType keeps the
	 * chosen end itself and is empty until the first filter submit.
	 */
	private String beginTime="";
	private String endTime="";
	private String endTimeType="";
	
	/**
	 * Table name sent as the first field of each request and matched against the reply's table
	 * keys in parseListJson.
	 */
	private String mDownTable = "DT_TotalSale";
	private PopupWindow mFilterDateWindow = null;	 
	
	/**
	 * mDownsCount counts rows received so far and doubles as the offset of the next page.
	 * mDownsTotalCount is the total the server reports, and the paging loop runs while it is
	 * larger.
	 */
	private int mDownsCount = 0;
	private int mDownsTotalCount = 0;
	/**
	 * This type is the nested loader class below, which shadows android.os.AsyncTask; that is why
	 * the status check in submit spells out android.os.AsyncTask.Status.
	 */
	private AsyncTask mReportTask = null;
	
	RelativeLayout selectStore;
	Button bStore;
	/**
	 * Store whose report is requested; it goes into both the request body and the checksign.
	 */
	private int storeId = 0;
			
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.report_data_sale, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initView must run first because it assigns listView and Report_progress, which
		// hideSD_progress uses. initDelay must create the handler before setDelayMessage asks for
		// REPORT_DATA_REQUEST_DELAY with 100 as its delay argument; that handler turns the message
		// into the first load.
		this.initView();
		this.initDelay();
		this.hideSD_progress();
		this.setDelayMessage(REPORT_DATA_REQUEST_DELAY, 100);
	}
	
	private void initView()
	{
		selectStore = (RelativeLayout) getActivity().findViewById(R.id.report_select_store);
		bStore = (Button) getActivity().findViewById(R.id.report_select_store_btn);
		Report_allNumber = (TextView) this.getActivity().findViewById(R.id.TS_allNumber);
		Report_allMoeny = (TextView) this.getActivity().findViewById(R.id.TS_Moeny);
		Report_date = (TextView) this.getActivity().findViewById(R.id.tv_total_sales_time);
		Report_allPurchaseMoeny = (TextView) this.getActivity().findViewById(R.id.tv_total_Allpurchase);
		Report_allMaoli = (TextView) this.getActivity().findViewById(R.id.TS_all_Maoli);
		vDateFilter = (Button) this.getActivity().findViewById(R.id.report_date);
		
		listView = (ListView) this.getActivity().findViewById(R.id.listview);
		Report_progress = (RelativeLayout) this.getActivity().findViewById(R.id.TS_progress);
		
		// A positive StaffNew1.storeId takes precedence over the login's storeid; the store
		// selector is hidden either way.
		if(StaffNew1.storeId >0){
			storeId = StaffNew1.storeId;
			selectStore.setVisibility(View.GONE);
		}else{
			Bundle loginInfo = UserAuth.getLoginInfo();
			storeId = loginInfo.getInt("storeid");
			selectStore.setVisibility(View.GONE);
		}
		Report_allNumber.setText("0");
		Report_allMoeny.setText("0.00");
		Report_allPurchaseMoeny.setText("0.00");
		Report_allMaoli.setText("0.00");
		
		// Default range in day mode: on the 17th of a month, begin is that month's 01 and end is
		// the 18th, and the label shows the 1st to the 17th because getTextDateEnd subtracts a
		// day. On the 1st the range runs from the previous month's 01 to today, so the label
		// covers the whole previous month.
		beginTime=getNowBegintime();
		endTime=getNowEndtime(); 
		Report_date.setText(getTextDate(beginTime)+"-"+getTextDateEnd(endTime));
		
		vDateFilter.setOnClickListener(this);
		
		selectStore.setOnClickListener(this);		
		bStore.setOnClickListener(this);
		
		adapter = new ListViewAdapter(getActivity(),R.layout.report_sale_data_item);
		listView.setAdapter(adapter);
	}
	public void initDelay() {
		// The handler is created in onActivityCreated, so it runs on the UI thread, where the task
		// must be started.
		this.mDelay = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case REPORT_DATA_REQUEST_DELAY:
					// mReportTask keeps the task so the filter's submit can refuse a new load
					// while it runs.
					mReportTask = new AsyncTask();
					mReportTask.execute(REPORT_DATA_REQUEST);
					break;
				default:
					break;
				}
			}
		};
	}
	/**
	 * Shows the progress layout and hides the list while a load runs; showSD_progress below does
	 * the reverse when onPostExecute runs.
	 */
	private void hideSD_progress() {
		listView.setVisibility(View.GONE);
		Report_progress.setVisibility(View.VISIBLE);
	}
	private void showSD_progress() {
		listView.setVisibility(View.VISIBLE);
		Report_progress.setVisibility(View.GONE);
	}
	@SuppressLint("SimpleDateFormat")
	private String getNowBegintime() {
	    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
	    Date curDate = new Date(System.currentTimeMillis());
	    String str = formatter.format(curDate);
	     
	    // Characters 8-10 of yyyy-MM-dd are the day. Characters 0-8 keep "yyyy-MM-", so appending
	    // "01" gives the first of the month.
	    String day=str.substring(8, 10);
	    String time="";
	    time=str.substring(0, 8);
	    if(day.equals("01")){ 	
	    	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			try {
				Date  date = format.parse(str);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				// On the 1st, stepping one month back lands on the previous month's 01, and
				// java.sql.Date.toString gives it back as yyyy-MM-dd.
				calendar.add(Calendar.MONTH, -1);//月份减一
				java.sql.Date d = new java.sql.Date(calendar.getTime().getTime());
				time=d.toString();
			} catch (ParseException e) {
				e.printStackTrace();
			}
	    }else{
	    	time=time+"01";
	    }
	    
	    return  time;
	}
	
	private String getNowEndtime() {
	    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
	    Date curDate = new Date(System.currentTimeMillis());
	    String str = formatter.format(curDate);
	     
	    String day=str.substring(8, 10);
	    String time="";
	    // On the 1st the end is today itself; on any other day it is today plus one day, e.g. the
	    // 18th when today is the 17th.
	    time=str.substring(0, 7);
	    if(day.equals("01")){ 	
	    	time=str;
	    }else{
	    	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			try {
				Date  date = format.parse(str);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				calendar.add(Calendar.DATE, 1);//日加一
				java.sql.Date d = new java.sql.Date(calendar.getTime().getTime());
				time=d.toString();
			} catch (ParseException e) {
				e.printStackTrace();
			}
	    }
	    
	    return  time;
	}
	
	/**
	 * Builds the label for one date: month mode gives yyyy年MM月 (8 characters) and day mode gives
	 * yyyy年MM月dd日 (11 characters). Any other type yields an empty string. initFilterDateSelect
	 * relies on these lengths.
	 */
	private String getTextDate(String date){
		
		String dates="";
		if (type.equals("2")) {	    		
			dates = date.substring(0, 4) + "年" + date.substring(5, 7)+ "月";
        } else if (type.equals("0")) {
        	dates = date.substring(0, 4) + "年" + date.substring(5, 7)+ "月"+ date.substring(8, 10)+"日" ;
        }		
		return dates;			
	}
	
	/**
	 * Same label as getTextDate, but in day mode it first steps back one day. That turns an end
	 * value one day past the chosen end back into the chosen end; in month mode the date is used
	 * as given.
	 */
	private String getTextDateEnd(String date){
		
		String dates="";
		if (type.equals("2")) {	    		
			dates = date.substring(0, 4) + "年" + date.substring(5, 7)+ "月";
        } else if (type.equals("0")) {
        	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			try {
				Date  datetime = format.parse(date);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(datetime);
				calendar.add(Calendar.DATE, -1);//日减一
				java.sql.Date d = new java.sql.Date(calendar.getTime().getTime());
				date = d.toString();
			} catch (ParseException e) {
				e.printStackTrace();
			}
        	dates = date.substring(0, 4) + "年" + date.substring(5, 7)+ "月"+ date.substring(8, 10)+"日" ;
        }		
		return dates;			
	}
	
	private void showDateFilterWindow() {
		if (!isDestroy) {
			RelativeLayout mSpinner = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.report_date_filter, null);
			// The popup is focusable with a transparent background and outside touches enabled, so
			// tapping elsewhere dismisses it.
			mFilterDateWindow = new PopupWindow(mSpinner, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
			mFilterDateWindow.setAnimationStyle(R.style.PopupAnimation);
			mFilterDateWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			mFilterDateWindow.setOutsideTouchable(true);
			mFilterDateWindow.setClippingEnabled(true);
			mFilterDateWindow.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
			mFilterDateWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			// Toggling mode inside the popup changes type at once. Closing the popup without
			// submitting restores the type it opened with, while submit removes this listener so
			// the new type stays.
			final String oldType = type;
			mFilterDateWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					type = oldType;
				}
			});
	
			initFilterDateSelect(mSpinner);
			// The negative y offset of the button's height places the popup over the date button
			// instead of below it.
			mFilterDateWindow.showAsDropDown(vDateFilter, 0, 0 - vDateFilter.getHeight());
		}
	}
	
	private void hideDateFilterWindow() {
		// Nulling the field lets initFilterDateSelect's guard tell an open popup from a closed
		// one.
		if (mFilterDateWindow != null) {
			mFilterDateWindow.dismiss();
			mFilterDateWindow = null;
		}
	}
	private Button vFilter;
	private Button vBegin;
	private Button vEnd;
	/**
	 * Runs right after showDateFilterWindow creates mFilterDateWindow, so its non-null check
	 * passes. It fills the begin and end buttons from the current range and wires the mode toggle,
	 * both pickers and submit.
	 */
	private void initFilterDateSelect(RelativeLayout layout) {
		if(!isDestroy && mFilterDateWindow != null && layout != null) {
			//导航按钮
			TextView vDateTitle = (TextView)layout.findViewById(R.id.report_dateFilter_nav);
			vDateTitle.setText(this.getResources().getString(R.string.reserveInventory_filter_date));
		    vFilter = (Button)layout.findViewById(R.id.report_dateFilter_type);
		    vBegin = (Button)layout.findViewById(R.id.report_dateFilter_begin);
		    vEnd = (Button)layout.findViewById(R.id.report_dateFilter_end);
		    Button vSubmit = (Button)layout.findViewById(R.id.report_dateFilter_sumbit);
		    
		    if (type.equals("2")) {
		    	this.vFilter.setText("按月筛选");
		    	// A month label is 8 characters and a month range is 8+1+8 = 17, so this prefills
		    	// only when the label is in month form. The buttons get yyyy-MM from beginTime and
		    	// endTimeType.
		    	if(Report_date.getText().toString().length()==17 || Report_date.getText().toString().length()==8)
		    	{
			    	vBegin.setText(beginTime.substring(0, 7));
				    vEnd.setText(endTimeType.substring(0, 7));
		    	}			    			    
            } else if (type.equals("0")) {
            	this.vFilter.setText("按天筛选");
            	// A day label is 11 characters and a day range is 11+1+11 = 23, hence the checks
            	// for 11 and for more than 17. The end button gets endTime minus one day, which is
            	// the day the user chose.
            	if(Report_date.getText().toString().length()>17 || Report_date.getText().toString().length()==11)
		    	{
            		vBegin.setText(beginTime);
                    String endtimes="";
                    
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                            Date datetime = sdf.parse(endTime);
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(datetime);
                            calendar.add(Calendar.DAY_OF_MONTH, -1);// 日减一
                            java.sql.Date d = new java.sql.Date(calendar.getTime().getTime());
                            endtimes = d.toString();
                    } catch (ParseException e) {
                            e.printStackTrace();
                    }
                    vEnd.setText(endtimes);
		    	}        			    	
           }
		    
		    if(this.vBegin != null) {
		    	// A comma-separated tag on the date button replaces the prefilled values with its
		    	// two parts; a tag without a comma blanks both buttons.
		    	if(this.vDateFilter.getTag() != null) {   //已有时间
		    		String dateStr = (String) this.vDateFilter.getTag();
		    		String[] ss;
		    		if (dateStr.indexOf(",") != -1) {
		    			ss = dateStr.split("\\,");
		    		}
		    		else {
		    			ss = new String[]{"", ""};
		    		}
		    		if(ss.length >0)
		    			this.vBegin.setText(ss[0]);
		    		if(ss.length >1)
		    			this.vEnd.setText(ss[1]);
		    	}
		    	
                this.vFilter.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						 // Switching mode clears both buttons, since a value in one format is
						 // misread by the other. In day mode the picker reads characters 8-10 as
						 // the day, which a yyyy-MM text does not have.
						 if (type.equals("0")) {
							 vFilter.setText("按月筛选");
							 type="2";
							 vBegin.setText("");
							 vEnd.setText("");
						 } else {
							 vFilter.setText("按天筛选");
							 type="0";
							 vBegin.setText("");
							 vEnd.setText("");
						 }
					}
			    });
		    	this.vBegin.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showDatePickerDialog(vBegin);
					}
			    });
		    	this.vEnd.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showDatePickerDialog(vEnd);
					}
			    });
		    	vSubmit.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String begin = vBegin.getText().toString().trim();
						String end = vEnd.getText().toString().trim();
						 if (type.endsWith("2")) {							 
							 // Months are compared as their first days. DateCompare returns true
							 // when a value fails to parse, so an empty field passes this check
							 // and is caught by the empty checks after it.
							 if (!DateCompare(begin+"-01", end+"-01")) {
			                    showTips("开始时间不能大于结束时间");
			                    return;
							 } else {
			                    if (begin.equals("")) {
			                            showTips("开始时间不能为空");
			                            return;
			                    }
			                    if (end.equals("")) {
			                            showTips("结束时间不能为空");
			                            return;
			                    }
							 }
			          } else if (type.endsWith("0")) {
			                if (!DateCompare(begin, end)) {
			                        showTips("开始时间不能大于结束时间");
			                        return;
			                } else {
			                        if (begin.equals("")) {
			                                showTips("开始时间不能为空");
			                                return;
			                        }
			                        if (end.equals("")) {
			                                showTips("结束时间不能为空");
			                                return;
			                        }
			                }
			          }
			          // A submit while mReportTask is still pending or running shows a tip and
			          // leaves the popup open.
			          if (mReportTask != null && mReportTask.getStatus() != android.os.AsyncTask.Status.FINISHED) {
			                  showTips("数据加载中，请稍候");
			                  return;
			          }
			          // Removing the dismiss listener before closing keeps the newly chosen type
			          // instead of restoring the old one.
			          mFilterDateWindow.setOnDismissListener(null);
			          hideDateFilterWindow();
			          if(!begin.equals("") && !end.equals("")){
			        	  // reSetData must run before the new task, because parsing appends to
			        	  // catche and adds to mDownsCount.
			        	  reSetData();
			        	  hideSD_progress();
			        	  if(type.equals("2"))
			        	  {
				        	    // For example, picking months 03 to 05 of a year gives beginTime
				        	    // at 03-01, endTimeType at 05-01 and endTime at 06-01. A single
				        	    // month shows one label; otherwise the range ends in endTimeType's
				        	    // month.
				        	    beginTime=vBegin.getText().toString()+"-01";
				        	    endTimeType=vEnd.getText().toString()+"-01";
				        	    
				        	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				        	    try {
				        	            Date date = sdf.parse(endTimeType);
				        	            Calendar calendar = Calendar.getInstance();
				        	            calendar.setTime(date);
				        	            calendar.add(Calendar.MONTH, 1);// 月份加一
				        	            java.sql.Date d = new java.sql.Date(calendar.getTime().getTime());
				        	            endTime = d.toString();
				        	    } catch (ParseException e) {
				        	            e.printStackTrace();
				        	    }
				        	    if(beginTime.equals(endTimeType))
					        	  {
				        		  	Report_date.setText(getTextDate(beginTime));
					        	  }else{
					        		  Report_date.setText(getTextDate(beginTime)+"-"+getTextDateEnd(endTimeType));
					        	  }
			        	  }else if(type.equals("0"))
			        	  {
			        		  // In day mode endTime is the chosen end plus one day, e.g. ending on
			        		  // the 10th sends the 11th. The label passes endTime through
			        		  // getTextDateEnd, which shows the 10th again.
			        		  beginTime=vBegin.getText().toString();
			        		  endTimeType=vEnd.getText().toString();
				        	  
				        	  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				        	  try {
				        	          Date date = sdf.parse(endTimeType);
				        	          Calendar calendar = Calendar.getInstance();
				        	          calendar.setTime(date);
				        	          calendar.add(Calendar.DATE, 1);// 日加一
				        	          java.sql.Date d = new java.sql.Date(calendar.getTime().getTime());
				        	          endTime = d.toString();
				        	  } catch (ParseException e) {
				        	          e.printStackTrace();
				        	  }				        	  
				        	  if(beginTime.equals(endTimeType))
				        	  {
				        		  Report_date.setText(getTextDate(beginTime));
				        	  }else{
				        		  Report_date.setText(getTextDate(beginTime)+"-"+getTextDateEnd(endTime));
				        	  }
			        	  }
			        	  mReportTask = new AsyncTask();
			        	  mReportTask.execute(REPORT_DATA_REQUEST); // 请求数据
					  }
					}
				});
		    }
		}
	}
	
	/**
	 * Returns false only when both strings parse and begin is strictly later than end; equal dates
	 * and unparseable input give true.
	 */
	private boolean DateCompare(String beginTime,String endTime)
	{
		boolean flag=true;
		
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date d1=sdf.parse(beginTime);
			Date d2=sdf.parse(endTime);
			long diff=d1.getTime()-d2.getTime();
			if(diff>0)
			{				flag=false;
			}
				
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return flag;
	}
	
	/**
	 * The counters must return to zero because the paging loop compares them, and getRepoetData
	 * treats an empty "{[]}" reply as success only while mDownsCount is 0.
	 */
	private void reSetData() {
		this.data.clear();
		this.mTotal.clear();
		this.catche.clear();
		this.mDownsTotalCount = 0;
		this.mDownsCount = 0;
		
		this.Report_allNumber.setText("0");
		this.Report_allMoeny.setText("0.00");
		this.Report_allPurchaseMoeny.setText("0.00");
		this.Report_allMaoli.setText("0.00");
	}
	
	//建立dialog,并设置显示内容style
	@SuppressLint("SimpleDateFormat")
	private AlertDialog showDatePickerDialog(final Button dateButton) {
		// The dialog is shown before its window content is replaced with the picker layout, and
		// the ok and cancel views are looked up in that window.
		final AlertDialog dlg = new AlertDialog.Builder(getActivity()).create();
		dlg.show();
		Window window = dlg.getWindow();
		// 设置窗口的内容页面
		window.setContentView(R.layout.datepicker_layout);
		
		DatePicker dp = (DatePicker) window.findViewById(R.id.dpPicker);
		final Calendar calendar = Calendar.getInstance();
		
		String texttime = dateButton.getText().toString().trim();
		// Preloads the picker from the button's text. Characters 0-4 are the year and 5-7 the
		// month minus one, because Calendar months start at 0. Characters 8-10 are the day in day
		// mode; month mode uses day 1, since its text is only yyyy-MM. Empty text leaves today.
		if(texttime.length()>0)
		{
			int year=Integer.parseInt(texttime.substring(0,4));
			int month=Integer.parseInt(texttime.substring(5,7))-1;
			int day;
			if(type.equals("2"))
			{
				day=1;
			}
			else
			{
				day=Integer.parseInt(texttime.substring(8,10));
			}
			calendar.set(year, month, day); 
		}
		
		SimpleDateFormat format=null;
		//按月筛选时隐藏日的选择
		if (type.equals("2")) {	    		
			// Month mode writes yyyy-MM back to the button; every other type writes yyyy-MM-dd.
			format = new SimpleDateFormat("yyyy-MM");
			((ViewGroup) ((ViewGroup) dp.getChildAt(0)).getChildAt(0)).getChildAt(2).setVisibility(View.GONE);
        } else if (type.equals("0")) {
        	format = new SimpleDateFormat("yyyy-MM-dd");
        }else{
        	format = new SimpleDateFormat("yyyy-MM-dd");
        }
		//初始化时显示已选时间，未选则为今天
		dp.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), new OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear,
							int dayOfMonth) {
						// The listener keeps the shared calendar in step with the picker, and ok
						// formats that calendar into the button.
						calendar.set(year, monthOfYear, dayOfMonth);
					}
				});
		final SimpleDateFormat format1 = format;
		// 确定按钮
		RelativeLayout ok = (RelativeLayout) window.findViewById(R.id.YES);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dateButton.setText(format1.format(calendar.getTime()));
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
	 * Fetches one page of report data. On success rc.mesg holds the raw JSON for parseListJson. The
	 * checksign is an MD5 of merchant, store, table string and login key, in that order.
	 */
	public ResultClass getRepoetData(
			String tableStr
	) {
		// rc starts as success. Each failure path sets result false and puts a message in rc.mesg,
		// while success leaves the raw reply text there.
		ResultClass rc = new ResultClass();
		rc.result = true;
		String submitFail = "获取订单信息失败";
		
		Bundle loginInfo = UserAuth.getLoginInfo();
		String loginkey = loginInfo.getString("loginkey");
		int mMerchantid = loginInfo.getInt("merchantid");
        	
        String checksign = MD5.md5(
    		"MU_MERCHANTID=" + mMerchantid + "&MU_STOREID=" + storeId
    		+ "&MU_DOWNTABLE=" + tableStr + "&KEY=" + loginkey
    	);
	    	
    	JSONObject jsonObject = new JSONObject();
		String json = null;
		
		// appversion is sent as versionCode_versionName.
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
	 		
		try {
			 jsonObject.put("appversion", String.valueOf(versioncode)+"_"+versionname);
			 jsonObject.put("appos", "android_pad_food");
			 jsonObject.put("oper", loginInfo.getString("user"));
			 jsonObject.put("deviceid", loginInfo.getString("deviceid"));
			 jsonObject.put("merchantid", loginInfo.getInt("merchantid"));
			 jsonObject.put("storeid", storeId);
			 jsonObject.put("downtable",  tableStr);
			 jsonObject.put("checksign", checksign);
			 json = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, "iniDataDowanLoad JSONException");
		} catch (NullPointerException np) {
			System.out.println("iniDataDowanLoad->NullPointerException "+ np.getMessage());
		} catch (IllegalStateException is) {
			System.out.println("iniDataDowanLoad->IllegalStateException " + is.getMessage());
		}
		logE(TAG, "iniDataDowanLoad json = " + json);
		if (json != null) {
			String act = "iniDataDowanLoad";
			// The sign is computed over the raw JSON before that JSON is URL-encoded for the query
			// string.
			String sign = Function.getSign(act, json);
			try {
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String[] result = HttpConnect.httpClientGet(
				Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign)
			);
			// Once the fragment is marked destroyed, the reply is ignored and rc keeps its initial
			// success flag.
			if (!this.isDestroy) {
				// result[0] is the connection status, with 1 meaning the HTTP call succeeded.
				// result[1] is the body, which parseHttpRes splits into state and mesg.
				if (Integer.valueOf(result[0]) != 1) {
					rc.result = false;
					rc.mesg = submitFail + "：连接服务器失败。";
				} else {
					Bundle http = JsonParser.parseHttpRes(result[1]);
					int state = http.getInt("state");
					if (state != 1) {
						rc.result = false;
						rc.mesg = http.getString("mesg");
						// An empty server message is replaced by a data-format error text.
						rc.mesg = submitFail + "："
								+ (rc.mesg.equals("") ? ",数据格式错误" : rc.mesg);
					} else {
						// A "{[]}" reply on the first page counts as success without setting
						// rc.mesg. On a later page it fails with "无数据", which ends the paging
						// loop.
						if (http.getString("mesg").equals("{[]}"))
	                    {
	                          if (mDownsCount == 0) {
	                                
	                          } else {
	                                rc.result = false;
	                                rc.mesg = "无数据";
	                          }
	                    }else{	                                            		
	                		logE(TAG, "iniDataDowanLoad mesg = " + http.getString("mesg"));
	                		rc.mesg = http.getString("mesg");	                          
	                    }
					}
					http.clear();
				}
			}
		} else {
			rc.result = false;
			rc.mesg = submitFail + "：数据解析异常。";
		}
		return rc;
	}
	
	/**
	 * Each top-level key of the reply is a table name whose array holds, in order, the total row
	 * count, this page's row count, the rows and the totals. Only mDownTable's entry moves the
	 * counters: a reply of 250 total and 100 items sets mDownsTotalCount to 250 and adds 100 to
	 * mDownsCount.
	 */
	private void parseListJson(ResultClass rc, String json) {
		try {
			JSONObject dataJson  = new JSONObject(json);
			Iterator<?> tableKeys = dataJson.keys();
			while (tableKeys.hasNext() && rc.result) {
				String table = tableKeys.next().toString();
				logE(TAG, "downData table = " + table);
				JSONArray tableArrs = dataJson.getJSONArray(table);
				
				if (tableArrs.length() > 0) {
					int lines = tableArrs.getInt(0);
					int items = tableArrs.getInt(1);
					if ((table.equals(mDownTable))
					) {
					  //必须获取啊需要下载的表的总行和已经请求的下载了多少行//
							mDownsTotalCount = lines;
							mDownsCount += items;
					}
					JSONArray itemArrs = tableArrs.getJSONArray(2);
					JSONObject itemObj;
					Iterator<?> itemKeys;
					
					if (
							mDownTable.equals("DT_TotalPurchaseDetail")
							|| mDownTable.equals("DT_TotalSale")
							|| mDownTable.equals("DT_TotalSellOrderRank")
							|| mDownTable.equals("DT_TotalEmployeeSale")
					) {
						    // For these tables the totals are an array whose first object holds
						    // the sum columns; for DT_TotalSellOrderPay below they are a single
						    // object.
						    itemObj = tableArrs.getJSONArray(3).getJSONObject(0);
							itemKeys = itemObj.keys();
							while (itemKeys.hasNext()) {
							    String column = itemKeys.next().toString();
							    mTotal.put(column, "" + itemObj.getString(column));
							}
							if (!rc.result) {
								break;
							}
							logE(TAG, "55555555" + mTotal);
					} else if (mDownTable.equals("DT_TotalSellOrderPay")) {
						 JSONObject totalObject = tableArrs.getJSONObject(3);
						 Iterator<?> itemKey = totalObject.keys();
						 while(itemKey.hasNext()){
							 String columns = itemKey.next().toString();
							 mTotal.put(columns, "" + totalObject.getString(columns));
						 }
						 if (!rc.result) {
								break;
						 }
						 logE(TAG, "666666" +mTotal);
					}
					int length = itemArrs.length();
					// Every row object becomes a ContentValues of string values, and only
					// non-empty ones are appended to catche.
					for (int i = 0; i < length; i++) {
						ContentValues columnsCv = new ContentValues();
						if (!rc.result) {
							break;
						}
						itemObj = itemArrs.getJSONObject(i);
						itemKeys = itemObj.keys();
						while (itemKeys.hasNext()) {
						    String column = itemKeys.next().toString();
						    columnsCv.put(column, "" + itemObj.getString(column));
						}
						if (!rc.result) {
							break;
						}			
						if (columnsCv.size() > 0) {
							catche.add(columnsCv);
						}
					}
				}
			}
		} catch (SQLException e) {
			// Each catch marks rc failed with its own message, which stops the paging loop in
			// doInBackground.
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
		} catch (java.lang.IllegalStateException e) {
			e.printStackTrace();
			rc.result = false;
			rc.mesg = "数据异常";
		}
	}
	
	/**
	 * Holds the row views, looked up once per inflated row and reused through the view's tag.
	 */
	class ViewHolder {  
        LinearLayout layout;  
        TextView Report_tv_saleTime;  
        TextView Report_tv_saleNumber;  
        TextView Report_tv_saleMoney;  
        TextView Report_tv_saleMaoli;
        TextView Report_tv_saleMaoliLv;
        TextView Report_tv_salePurchase;
    }  

	//自定义Adapter  
    class ListViewAdapter extends BaseAdapter{  
        
		private Context context;  
        private int layoutId;  
  
        public ListViewAdapter(Context context,int layoutId){  
            this.context = context;  
            this.layoutId = layoutId;  
        }  
  
        @Override  
        public int getCount() {  
            // Reads data live, so after onPostExecute swaps in catche, notifyDataSetChanged makes
            // the list show the new rows.
            return data!=null? data.size():0;  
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
            if(convertView == null){  
                holder = new ViewHolder();  
                LayoutInflater inflater = LayoutInflater.from(context);  
                convertView = inflater.inflate(layoutId, null);   
                
                holder.layout=(LinearLayout) convertView.findViewById(R.id.layout);  
                holder.Report_tv_saleTime = (TextView) convertView.findViewById(R.id.TS_tv_saleTime);  
                holder.Report_tv_saleNumber = (TextView) convertView.findViewById(R.id.TS_tv_saleNumber);  
                holder.Report_tv_saleMoney = (TextView) convertView.findViewById(R.id.TS_tv_saleMoney);  
                holder.Report_tv_saleMaoli = (TextView) convertView.findViewById(R.id.tv_sales_maoli);
                holder.Report_tv_saleMaoliLv = (TextView) convertView.findViewById(R.id.tv_sales_maolilv);
                holder.Report_tv_salePurchase = (TextView) convertView.findViewById(R.id.tv_purchase_price);
                convertView.setTag(holder);
            }else{  
                holder = (ViewHolder) convertView.getTag();  
            }  
            // Missing numeric columns show as 0. ts_grossrate is a fraction, rounded to a whole
            // percent, e.g. 0.29 shows 29%.
            if (data!=null && data.size()>position) {   
            		ContentValues map = data.get(position);
            		double num;
            		if (map.containsKey("ts_totalamount2")) {
            			num = map.getAsDouble("ts_totalamount2");
            		}
            		else {
            			num = 0;
            		}
            		double money;
            		if (map.containsKey("ts_totalprice")) {
            			money = map.getAsDouble("ts_totalprice");
            		}
            		else {
            			money=0;
            		}
            		double purchaseprice;
            		if (map.containsKey("ts_purchaseprice")) {
            			purchaseprice = map.getAsDouble("ts_purchaseprice");
            		}
            		else {
            			purchaseprice=0;
            		}
            		double grossprofit;
            		if (map.containsKey("ts_grossprofit")) {
            			grossprofit = map.getAsDouble("ts_grossprofit");
            		}
            		else {
            			grossprofit=0;
            		}
            		double grossrate;
            		if (map.containsKey("ts_grossrate")) {
            			grossrate = map.getAsDouble("ts_grossrate");
            		}
            		else {
            			grossrate =0;
            		}
            		
            		String date="";
            		// Month mode shows the first 7 characters of ts_statdate (yyyy-MM); day mode
            		// shows the whole trimmed value.
            		if(map.containsKey("ts_statdate")&& type.equals("2")){
            			date=map.getAsString("ts_statdate").trim().substring(0,7);
            		}			            		
            		else if(map.containsKey("ts_statdate")&& type.equals("0")){
            			date=map.getAsString("ts_statdate").trim();
            		}		         					
            		holder.Report_tv_saleTime.setText(date);  
            		holder.Report_tv_saleNumber.setText(Function.getFormatAmount(Double.valueOf(num)));
            		// Amounts are formatted to two decimals and prefixed with MoneyS.
            		holder.Report_tv_saleMoney.setText(MoneyS+(new DecimalFormat("0.00").format(money)));
            		holder.Report_tv_saleMaoli.setText(MoneyS+(new DecimalFormat("0.00").format(grossprofit)));
            		holder.Report_tv_saleMaoliLv.setText(Math.round(grossrate*100)+"%");
               		holder.Report_tv_salePurchase.setText(MoneyS+(new DecimalFormat("0.00").format(purchaseprice))); 
            }
            
            return convertView;  
        }  
    }     
      
	 /**
	    * Asynchronous task for load data.
	    *
	    */
	    private class AsyncTask extends android.os.AsyncTask<Integer, Integer, Bundle> {
	    	
			@Override
			protected Bundle doInBackground(Integer... params) {
				// The bundle starts as success and switches to failure with the message only when
				// the first page fails; a failure on a later page just ends the loop.
				Bundle bundle = new Bundle();
				bundle.putBoolean("result", true);
				ResultClass rc = new ResultClass();
				rc.result = true;
				rc.mesg = null;
				if (!isDestroy) {
					switch (params[0]) {
						case REPORT_DATA_REQUEST:
							bundle.putInt("what", REPORT_DATA_REQUEST);
													
							// The request string is table|begin|offset|end|type; the first page
							// uses offset 0 and later pages use mDownsCount. After 100 rows of
							// 250, the next request sends 100, and the loop continues until
							// mDownsCount reaches 250.
							String tableStr =  mDownTable+"|"+beginTime+"|0|"+endTime+"|"+type+";";
								
							rc = getRepoetData(tableStr);							
							if(!rc.result){
								bundle.putBoolean("result", false);
								bundle.putString("mesg", rc.mesg);
							}
							if(rc.result){
								//解析json 解析数据区//								
								parseListJson(rc, rc.mesg);
							}
							
							// 分页继续下载，直到取完全部行
							while(rc.result && mDownsTotalCount > mDownsCount){
								logE(TAG,mDownsTotalCount+"------");
									rc = getRepoetData(mDownTable+"|"+beginTime+"|"+mDownsCount+"|"+endTime+"|"+type+";");
							if(rc.result){
								//解析json 解析数据区//								
								parseListJson(rc, rc.mesg);
							}
							}
							
							break;
					}
				}
				return bundle;
			}
			
			@Override
			protected void onPostExecute(Bundle result) {
				super.onPostExecute(result);
				if (!isDestroy) {
					showSD_progress();
					int res = -1;
					// A bundle without "what" comes from a task that skipped the request because
					// the fragment was destroyed; res then stays -1 and the switch does nothing.
					if (result.containsKey("what")) {
						res = result.getInt("what");
					}
					
					switch (res) {
					case REPORT_DATA_REQUEST:
						 // Hands the parsed list to the adapter. A failure tip takes precedence
						 // over the empty-list tip.
						 data=catche;
						  
						  if(!result.getBoolean("result")){
								showTips(result.getString("mesg"));
						  }else if(data.size() == 0){
								showTips("没有记录");
						   }
						   
						  adapter.notifyDataSetChanged();
						  
						  // Each total falls back to a literal text when its sum column is
						  // missing; present sums are shown with two decimals.
						  Report_allNumber.setText(mTotal.containsKey("ts_totalamount_sum")?Function.getFormatAmount(mTotal.getAsDouble("ts_totalamount_sum")):"0");
						  Report_allMoeny.setText(mTotal.containsKey("ts_totalprice_sum")? new DecimalFormat("0.00").format(mTotal.getAsDouble("ts_totalprice_sum")):"0.0");
						  Report_allPurchaseMoeny.setText(mTotal.containsKey("ts_purchaseprice_sum")? new DecimalFormat("0.00").format(mTotal.getAsDouble("ts_purchaseprice_sum")):"0.0");
						  Report_allMaoli.setText(mTotal.containsKey("ts_grossprofit_sum")? new DecimalFormat("0.00").format(mTotal.getAsDouble("ts_grossprofit_sum")):"0.0");
					    break;
					}
				}
			}

	    }
	    
	    
	    @Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Only a result that is not cancelled and arrives while the fragment is alive is
			// handled.
			if (!this.isDestroy && resultCode != Activity.RESULT_CANCELED) {
				switch(requestCode) {
					case _RESULT_NEW:
						if(data.getExtras() == null)
							break;
						Bundle args = data.getBundleExtra("bundle");
						// A non-empty store name switches storeId, clears previous results,
						// returns to day mode with the default current-month range and starts a
						// fresh load.
						if(!(args.getString("com.solritro.food.pages.SelectShops.NAME").equals(""))){
						    bStore.setText(args.getString("com.solritro.food.pages.SelectShops.NAME"));
						    storeId=args.getInt("com.solritro.food.pages.SelectShops.KEY");
							
						    reSetData();
						    
						    type="0";
					    	beginTime=getNowBegintime();
					    	endTime=getNowEndtime(); 
					    	Report_date.setText(getTextDate(beginTime)+"-"+getTextDateEnd(endTime));
					    	
						    (new AsyncTask()).execute(REPORT_DATA_REQUEST);
						}
						break;
				}
			}
		}
	    
	    @Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.report_select_store_btn:
				// The picker opens through WindowActivity with the SelectShops class key and
				// answers through onActivityResult with request code _RESULT_NEW.
				closeShoftInputMode();
				Intent intent = new Intent(getActivity(), WindowActivity.class);
				intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "SelectShops");
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivityForResult(intent, _RESULT_NEW);
				getActivity().overridePendingTransition(R.anim.goin_right, 0);
				break;
				
			case R.id.report_date:
				showDateFilterWindow();
				break;
			}
		}
}
