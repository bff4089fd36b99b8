/*
 * Base fragment for the member report screens, which loads one statistics list for a date range
 * and hands it to the subclass. Setup finds the date and member fields, builds a main-thread
 * handler and registers itself with a ReportMebmerTop, then starts a first load. Each later type,
 * date, year or month callback schedules a delayed message, and each message starts a new worker
 * thread. The worker picks the statistics table from ClassName(), builds StartDate and EndDate
 * from either the day fields or the year and month fields, and queries. It then delivers the rows
 * on the UI thread through OnReportDatas, which each subclass must implement.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;

import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.StatisticsList;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 功能：会员详细数据查看统一界面
 *
 */
public abstract class MemberReportParent extends BasicFragment implements ReportMebmerTop.OnMemberReportTopSelectedListener{
	private EditText vStartTime, vEndTime, vYear, vMonth,vMonthEnd;
	private EditText vMebmerEdit;
	private ImageView vMebmerSearh;
	/**
	 * Set by getDay or getMonth on the worker thread and read by the same thread in the query that
	 * follows.
	 */
	private String StartDate = "", EndDate = "";
	private final String DayFirst = "01";
	protected String MoneyS = "￥ ";
	/**
	 * A value of 1 selects the year-and-month range, and any other value selects the start and end
	 * day fields; it starts at 0, so the first load uses days.
	 */
	private int RequestType = 0;
	/**
	 * Evaluated once when the fragment is constructed, through the subclass override, so the
	 * worker's table choice is fixed for the fragment's life.
	 */
	private final String classNames =ClassName();
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are looked up before any worker runs, because getDay and getMonth read them.
		initEditView();
		initDelay();
		ReportMebmerTop reportTop=new ReportMebmerTop(getActivity());
		reportTop.setListener(this);
		// First load runs at once with the default day range.
		new mThread().start();
	}

	@SuppressLint("HandlerLeak")
	private void initDelay(){
		// The no-argument Handler binds to the calling thread's looper; onActivityCreated runs on
		// the main thread, so messages are handled there.
		mDelay =new Handler(){
		    @Override
		    public void handleMessage(Message msg) {
		    	if (isDestroy || getActivity() == null)
					return;
		    	switch(msg.what){
		    	case DELAYRUN_THREAD_DAY:
		    		// Every delayed message starts a fresh worker, so each refresh re-reads the
		    		// current field values.
		    		new mThread().start();
		    		break;
		    	}
		    }
		};
	}
	protected void initEditView() {
		vStartTime = (EditText) getActivity().findViewById(R.id.report_check_begin);
		vEndTime = (EditText) getActivity().findViewById(R.id.report_check_end);
		vYear = (EditText) getActivity().findViewById(R.id.report_check_year);
		vMonth = (EditText) getActivity().findViewById(R.id.report_check_month);
		vMonthEnd = (EditText) getActivity().findViewById(R.id.report_check_month_end);
		vMebmerEdit = (EditText) getActivity().findViewById(R.id.Member_search);
		vMebmerSearh =(ImageView) getActivity().findViewById(R.id.Member_search_image);
	}
	
	
	private void setRequestType(int types){
		RequestType=types;
	}
	private int getRequestType(){
		return RequestType;
	}
	
	/**
	 * Raw field text is used as is, with no parsing or format check.
	 */
	private void getDay() {
		StartDate = vStartTime.getText().toString();
		EndDate = vEndTime.getText().toString();
	}
	
	
	private void getMonth(){
		// Integer.valueOf throws NumberFormatException on empty or non-numeric text; months below
		// 10 get a leading zero.
		int month = Integer.valueOf(vMonth.getText().toString());
		StartDate = vYear.getText().toString() + "-"
				+ (month < 10 ? ("0" + month) : month) + "-"+DayFirst;
		logE("开始时间月",StartDate);
		int monthEnd = Integer.valueOf(vMonthEnd.getText().toString());
		// Both ends use the first day, so month 3 and end month 11 give "<year>-03-01" and
		// "<year>-11-01".
		EndDate = vYear.getText().toString() + "-"
				+ (monthEnd < 10 ? ("0" + monthEnd) : monthEnd) + "-"+DayFirst;
		logE("开始结束月",EndDate);
	}
	
	
	/**
	 * 默认七天时间 start
	 * 
	 */
	@SuppressLint("SimpleDateFormat")
	private String getStartTimes(boolean isTimeSelected) {
		String strTime;
		if (isTimeSelected) {
			strTime = vStartTime.getText().toString().trim();
		} else {
			Calendar c = Calendar.getInstance();
			// Going back six days makes an inclusive seven-day span ending today.
			c.add(Calendar.DATE, -6);
			Date date = c.getTime();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			strTime = format.format(date);
		}
		return strTime;
	}

	@Override
	public void onTypeSelected(int typeId) {
		Log.e("--onTypeSelected", typeId+"");
		// The top bar's ids are one higher than RequestType, so typeId 2 becomes 1, the month
		// mode.
		setRequestType(typeId-1);
		// The refresh is scheduled through the handler rather than run inline on the callback.
		setDelayMessage(DELAYRUN_THREAD_DAY, 500);
	}

	@Override
	public void onStartTimeSelected() {
		Log.e("--onStartTimeSelected+开始时间", vStartTime.getText().toString()+"");
		setDelayMessage(DELAYRUN_THREAD_DAY, 500);
	}

	@Override
	public void onEndTimeSelected() {
		Log.e("--onStartTimeSelected+结束时间", vEndTime.getText().toString()+"");
		setDelayMessage(DELAYRUN_THREAD_DAY, 500);
	}

	@Override
	public void onYearSelected() {
		Log.e("--onStartTimeSelected+开始年份", vYear.getText().toString()+"");
		setDelayMessage(DELAYRUN_THREAD_DAY, 500);
	}

	@Override
	public void onMonthSelected() {
		Log.e("--onStartTimeSelected+开始月份", vMonth.getText().toString()+"");
		setDelayMessage(DELAYRUN_THREAD_DAY, 500);
	}
    
	private final int DELAYRUN_THREAD_DAY=1;
   
	@Override
	public void onError(String err) {
		if (isDestroy || getActivity() == null)
			return;
		// A pending refresh is dropped before the error is shown.
		removeDelayMessage(DELAYRUN_THREAD_DAY);
		showTips(err);
	}
	
    abstract String ClassName();
    
    /**
     * Each instance runs one query and posts one result.
     */
    private class mThread extends Thread {
    	private String className=classNames;
    	public mThread(){
    	}
		private List<ContentValues> data;
		@Override
		public void run() {
			// Bails out if the view was destroyed before the thread started.
			if (isDestroy || getActivity() == null)
				return;
			super.run();
			// "MemberRecharge" queries DT_TotalMemberSaving, "MemberConsumption" queries
			// DT_TotalMemberPaying, and any other name queries DT_TotalMember.
			if(className.equals("MemberRecharge")){
				logE("BasicFragment开始日期",StartDate);
				logE("BasicFragment结束日期",EndDate);
				StatisticsList stati = new StatisticsList(getActivity());
				int type=getRequestType();
				if(type==1){
					getMonth();
					data = stati.getList("DT_TotalMemberSaving", 
							StartDate
							, EndDate, 0, type, 0);
				}else{
					getDay();
					data = stati.getList("DT_TotalMemberSaving", 
							StartDate
							, EndDate, 0, type, 0);
				}
			}else if(className.equals("MemberConsumption")){
				StatisticsList stati = new StatisticsList(getActivity());
				int type=getRequestType();
				if(type==1){
					getMonth();
					data = stati.getList("DT_TotalMemberPaying", 
							StartDate  
							, EndDate, 0, type, 0);
				}else{
					getDay();
					data = stati.getList("DT_TotalMemberPaying", 
							StartDate
							,  EndDate, 0, type, 0);
				}
			}else{
				StatisticsList stati = new StatisticsList(getActivity());
				int type=getRequestType();
				if(type==1){
					getMonth();
					data = stati.getList("DT_TotalMember", 
							StartDate
							, EndDate, 0, type, 0);
				}else{
					getDay();
					data = stati.getList("DT_TotalMember", 
							StartDate
							, EndDate, 0, type, 0);
				}
			}
			// The query can outlast the view, so the destroyed state is checked again.
			if (isDestroy || getActivity() == null)
				return;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isDestroy || getActivity() == null)
						return;
					((OnReportDatas) MemberReportParent.this).OnDataRequest(data);
				}
			});
			
			
			
		}
	}
   
	@Override
	public void onDestroyView(){
		// The flag is set before teardown, so running workers and pending handler messages see it
		// and return early.
		isDestroy = true;
		super.onDestroyView();
    	System.gc();
	}
    
    
}
