/*
 * Builds and drives the filter bar at the top of a report screen, where the user picks a summary
 * by day (start and end date fields) or by month (a year, a start month and an end month). Year
 * and month options run from the logged-in user's "addtime" value in the login info up to the
 * current date. They are kept in lists that popup ListViews read through the inner adapter. Each
 * choice is stored as field text and as an Integer view tag, and later steps read the tags, so the
 * year must be set before the start-month list is rebuilt, and the start month before the
 * end-month list. Date fields open a picker fragment that writes into whichever field is current,
 * and changes are reported to an optional listener.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 报表统计页面顶部类
 *
 */
public class ReportTop {
	
	private Activity mActivity;
	private ListView vList;//日期选择列表
	
	/**
	 * Adapter for the popup list currently shown; replaced each time a year or month popup opens.
	 */
	private ListAdapter mAdater;
	
	/**
	 * Null until getYearsList finds a usable registration time; every reader checks for null
	 * first.
	 */
	private List<Integer> mYears;//年
	private List<Integer> mMonths;//月
	/**
	 * Subset of mMonths that are not before the start month held in vMonth's tag; rebuilt by
	 * getMonthsEndList.
	 */
	private List<Integer> mMonthsEnd;//月
	private OnReportTopSelectedListener mListener;
	
	/**
	 * Its tag holds VALUE_TYPE_DAY or VALUE_TYPE_MONTH, and the click handlers compare against
	 * that tag to decide whether the type really changed.
	 */
	private Button vType;//汇总方式
	private EditText vStartTime;//开始时间
	private EditText vEndTime;//结束时间
	/**
	 * Year and month fields keep the chosen number as an Integer tag; month text is zero-padded to
	 * two digits, so "03" pairs with tag 3.
	 */
	private EditText vYear;//年
	private EditText vMonth;//月
	private EditText vMonthEnd;//月
	
	private RelativeLayout vByDay;
	private RelativeLayout vByMonth;
	
	private static final String WINDOW_YEAR = "YEAR";
	private static final String WINDOW_MONTH = "MONTH";
	private static final String WINDOW_MONTH_END = "MONTH_END";
	
	public static final int VALUE_TYPE_DAY 		= 1;//按天统计
	public static final int VALUE_TYPE_MONTH 	= 2;//按月统计
	
	private DialogFragment dateDialog;
	/**
	 * Date field that the open date picker writes into; set just before the picker is shown.
	 */
	private EditText vTimeView;
	private PopupWindow mTypeWindow = null;//汇总方式点击后显示的浮动框
	private PopupWindow mWindow = null;//选择框tab点击后显示的浮动框

	/**
	 * Cleared each time a picker opens and set on the first accepted date, so a dialog writes its
	 * field at most once.
	 */
	private Boolean isDateSet = false;
	
	/**
	 * 构造
	 */
	public ReportTop(Activity activity){
		// initView must run before getMonthsList, because that method reads vYear's tag and the
		// arrow image views of the same activity.
		this.mActivity = activity;
		initView();

		getYearsList();
		getMonthsList();
		
		// The year arrow gets the enabled image unless there is exactly one year; a null list (no
		// login or no usable registration time) gets the disabled image.
		if (mYears != null && mYears.size() != 1){
			((ImageView)mActivity.findViewById(R.id.report_check_year_go)).setBackgroundResource(R.drawable.goin);
		}else{
			((ImageView)mActivity.findViewById(R.id.report_check_year_go)).setBackgroundResource(R.drawable.goin_desable);
		}
	}
	
	/**
	 * Day mode is the starting state: the type tag is set to VALUE_TYPE_DAY before setCheckByDay
	 * fills a default start date.
	 */
	private void initView(){
		vType 		= (Button)mActivity.findViewById(R.id.report_check_type);
		vStartTime 	= (EditText)mActivity.findViewById(R.id.report_check_begin);
		vEndTime 	= (EditText)mActivity.findViewById(R.id.report_check_end);
		vYear 		= (EditText)mActivity.findViewById(R.id.report_check_year);
		vMonth 		= (EditText)mActivity.findViewById(R.id.report_check_month);
		vMonthEnd 	= (EditText)mActivity.findViewById(R.id.report_check_month_end);
		
		vByDay		= (RelativeLayout)mActivity.findViewById(R.id.report_check_by_day);
		vByMonth	= (RelativeLayout)mActivity.findViewById(R.id.report_check_by_month);
		
		vType.setTag(VALUE_TYPE_DAY);
		vType.setText(mActivity.getResources().getString(R.string.report_check_by_day));
		
		setCheckByDay();
		
		//控件点击事件
		vType.setOnClickListener(new Clicks());
		vStartTime.setOnClickListener(new Clicks());
		vEndTime.setOnClickListener(new Clicks());
		vYear.setOnClickListener(new Clicks());
		vMonth.setOnClickListener(new Clicks());
		vMonthEnd.setOnClickListener(new Clicks());
		
	}
	
	//获取年份列表
	private void getYearsList(){
		// Needs a registration time longer than 10 characters whose first four characters are the
		// year; otherwise mYears stays as it was. Example: addtime "2019-03-15 10:00:00" in 2021
		// gives [2019, 2020, 2021]; a year after the current one is capped, giving a single entry.
		if(UserAuth.validLogin()){
			Bundle loginInfo 	= UserAuth.getLoginInfo();
			
			String addTime = "";
			if (loginInfo.containsKey("addtime")){
				addTime = loginInfo.getString("addtime");
			}
			addTime = addTime.trim();
			
			
			//如果注册日期無符合要求
			if (addTime.length() <= 10){
				return;
			}
			
			int begin = Integer.valueOf(addTime.substring(0, 4));
			int cYear = Calendar.getInstance().get(Calendar.YEAR);
			
			// 传递的日期要验证
			if (begin > cYear) {
				begin = cYear;
			}
			
			mYears = new ArrayList<Integer>();
			for (int i = begin; i <= cYear; i++){
				mYears.add(i);
			}
		}
	}
	
	//获取开始月份列表(mMonths)
	private void getMonthsList(){
		// The year comes from vYear's tag, falling back to the current year when the tag is
		// missing or not positive.
		if(!UserAuth.validLogin()){
			return;
		}
		
		Calendar cal 	= Calendar.getInstance();
		int cYear 		= cal.get(Calendar.YEAR);
		int cMonth 		= cal.get(Calendar.MONTH) + 1;
		
		int year = 0;
		if (vYear.getTag() != null){
			year 			= (Integer) vYear.getTag();
		}
		if (year <= 0){
			year 		= cYear;
		}
		
		int begin = 1;
		int endM 		= 12;
		
		Bundle loginInfo 	= UserAuth.getLoginInfo();
		
		String addTime = "";
		if (loginInfo.containsKey("addtime")){
			addTime = loginInfo.getString("addtime");
		}
		addTime = addTime.trim();
		
		String beginMonthStr = "";
		int beginYear = 0;
		int beginM = 1;
		
		// Characters 5 to 7 of addtime are the two-digit month; a leading "0" is dropped before
		// parsing, so "03" gives 3 and "10" gives 10. A short addtime leaves beginYear 0, so every
		// year counts as after registration.
		if (addTime.length() > 10){
			beginYear = Integer.valueOf(addTime.substring(0, 4));
			beginMonthStr = addTime.substring(5, 7);
			beginM = beginMonthStr.indexOf("0") == 0 ? Integer.valueOf(beginMonthStr.substring(1, 2)) : Integer.valueOf(beginMonthStr);
		}
		
		// Example with registration 2019-03 and today 2021-06: year 2021 gives months 1 to 6, year
		// 2020 gives 1 to 12, and year 2019 gives 3 to 12, because that year is not the current
		// one.
		if (year > beginYear){
			begin 	= 1;
			if (year == cYear){
				endM 	= cMonth;
			}
		}else{
			begin 	= beginM;
			if (year == beginYear && cYear == year){
				endM 	= cMonth;
			}
		}
		
		mMonths = new ArrayList<Integer>();
		
		for (int i = begin; i <= endM; i++){
			mMonths.add(i);
		}
		
		// Same rule as the year arrow: it looks enabled unless the list has exactly one month.
		if (mMonths != null && mMonths.size() != 1){
			((ImageView)mActivity.findViewById(R.id.report_check_month_go)).setBackgroundResource(R.drawable.goin);
		}else{
			((ImageView)mActivity.findViewById(R.id.report_check_month_go)).setBackgroundResource(R.drawable.goin_desable);
		}
	}
	
	//获取结束月份列表(mMonthsEnd)
	private void getMonthsEndList(){
		// Reads mMonths, so getMonthsList must already have run for the chosen year. With mMonths
		// 3 to 12 and start month 5, the end list is 5 to 12; with no start-month tag it stays
		// empty.
		if(!UserAuth.validLogin()){
			return;
		}
		
		mMonthsEnd = new ArrayList<Integer>();
		
		int begin;
		if (vMonth.getTag() != null){
			begin = (Integer) vMonth.getTag();
		}else{
			begin = 0;
		}
		
		if (mMonths != null && mMonths.size() > 0 && begin > 0) {
			for (int i = 0; i < mMonths.size(); i++){
				//mMonths是已经筛选后的月列表
				if (mMonths.get(i) >= begin) {
					mMonthsEnd.add(mMonths.get(i));
				}
			}
		}
		
		if (mMonthsEnd != null && mMonthsEnd.size() != 1){
			((ImageView)mActivity.findViewById(R.id.report_check_month_end_go)).setBackgroundResource(R.drawable.goin);
		}else {
			((ImageView)mActivity.findViewById(R.id.report_check_month_end_go)).setBackgroundResource(R.drawable.goin_desable);
		}
	}
	
	//汇总方式选择
	private void initTypeSelect(LinearLayout mSpinner){
		// Marks the current summary type in orange inside the freshly inflated popup and wires
		// both choices to the shared click handler.
		Button vDay		= (Button)mSpinner.findViewById(R.id.report_check_byday);
		Button vMonth	= (Button)mSpinner.findViewById(R.id.report_check_bymonth);
		
		if (vType.getTag() != null){
			if ((Integer)vType.getTag() == VALUE_TYPE_DAY){
				vDay.setTextColor(mActivity.getResources().getColor(R.color.text_orange));
			}else{
				vMonth.setTextColor(mActivity.getResources().getColor(R.color.text_orange));
			}
		}

		//控件点击事件
		vDay.setOnClickListener(new Clicks());
		vMonth.setOnClickListener(new Clicks());
	}
	
	/**
	 * 汇总方式点击后浮动框内容
	 */
	private void showTypeWindow(){
		// A new focusable popup is built on every click; showing it with a negative y offset equal
		// to the button height places it over the type button rather than below it.
		LinearLayout mSpinner = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.report_check_type_list, null);
		
		mTypeWindow = new PopupWindow(mSpinner, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		mTypeWindow.setAnimationStyle(R.style.PopupAnimation);
		mTypeWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); //要为popWindow设置一个背景才有效
		mTypeWindow.setOutsideTouchable(true); //设置可以点击
		mTypeWindow.setClippingEnabled(true);
		mTypeWindow.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
		mTypeWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);		
		initTypeSelect(mSpinner);
		mTypeWindow.showAsDropDown(vType, 0, 0 - vType.getHeight());
	}
	
	/**
	 * 年、月点击后浮动框内容（列表）
	 */
	private void initList(LinearLayout mSpinner, String type){
		// The list view belongs to the newly inflated popup, so vList always points at the latest
		// popup.
		vList = (ListView)mSpinner.findViewById(R.id.report_check_list);
		
		setListAdapter(type);
	}
	
	/**
	 * Callers pass one of the WINDOW_* constants, which the adapter and the positioning below
	 * compare by reference. The popup opens to the right of the chosen field (x offset equals its
	 * width) and is lifted by the field's height plus 4 so its top lines up with the field.
	 */
	private void showWindow(String type){
		LinearLayout mSpinner = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.report_check_list, null);
		
		mWindow = new PopupWindow(mSpinner, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		mWindow.setAnimationStyle(R.style.PopupAnimation);
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); //要为popWindow设置一个背景才有效
		mWindow.setOutsideTouchable(true); //设置可以点击
		mWindow.setClippingEnabled(true);
		mWindow.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
		mWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		initList(mSpinner, type);
		
		if (type == WINDOW_YEAR){
			mWindow.showAsDropDown(vYear, vYear.getWidth() + 0, 0 - vYear.getHeight() - 4);
		}else if (type == WINDOW_MONTH){
			mWindow.showAsDropDown(vMonth, vMonth.getWidth() + 0, 0 - vMonth.getHeight() - 4);
		}else if (type == WINDOW_MONTH_END){
			mWindow.showAsDropDown(vMonthEnd, vMonthEnd.getWidth() + 0, 0 - vMonthEnd.getHeight() - 4);
		}
	}
	
	/**
	 * 隐藏汇总方式
	 */
	private void hideFilterWindow(){
		// Nulling the field after dismissing makes a repeat call do nothing until a new type popup
		// is shown.
		if (null != mTypeWindow){
			mTypeWindow.dismiss();
			mTypeWindow = null;
		}
	}

	/**
	 * 隐藏下拉列表
	 */
	private void hideWindow(){
		// Called after every item click in the popup list, whether or not the value changed.
		if (null != mWindow){
			mWindow.dismiss();
			mWindow = null;
		}
	}
	
	//设定按日汇总（默认近7天）
	@SuppressLint("SimpleDateFormat")
	private void setCheckByDay() {
		// Only fills a default start date when either date field is empty; otherwise it just
		// switches the visible layout to day mode.
		String start 	= vStartTime.getText().toString().trim();
		String end 		= vEndTime.getText().toString().trim();

		// 如果页面上两个时间有一个没有值
		if (start.equals("") || end.equals("")){
			//当前时间（今天）
			String nowDate = Function.getDateTime(1, null);
			
			//传递的日期要进行验证
			if (nowDate.length() != 10){
				return;
			}
			
			// Removing the dashes turns a date such as "2021-06-15" into the integer 20210615.
			int today 		= Integer.valueOf(nowDate.replace("-", ""));
			int startInt 	= 0;
			int endInt 		= 0;
			
			if (start.equals("")){
				startInt 	= today;
			}else{
				startInt 	= Integer.valueOf(start.replace("-", ""));
			}
			if (end.equals("")){
				endInt 		= today;
			}else{
				endInt 		= Integer.valueOf(end.replace("-", ""));
			}

			String addtime = "";
			if (UserAuth.validLogin() && UserAuth.getLoginInfo().containsKey("addtime")) {
				addtime = UserAuth.getLoginInfo().getString("addtime");
			}

			// Without an addtime of at least 10 characters there is no registration date limit.
			int beginDateInt = 0;
			if (addtime != null && addtime.length() >= 10) {
				String beginDate = addtime.substring(0, 10);
				beginDateInt = Integer.valueOf(beginDate.replace("-", ""));
			}

			// 若今天-注册日期<7天，取注册日期部分
			int daysBack = today - beginDateInt;
			
			Calendar c	= Calendar.getInstance();

			// The start date is today minus the computed step back, and it is written to the start
			// field formatted as "yyyy-MM-dd".
			if (daysBack >= 7) {
				c.add(Calendar.DATE, -7);
			} else {
				c.add(Calendar.DATE, -daysBack);
			}
			Date date = c.getTime();//往前退最多7天
			
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			String startDate = format.format(date);
			
			vStartTime.setText(startDate);//开始时间显示计算出的日期
		}
		
		vByMonth.setVisibility(View.GONE);
		vByDay.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 设定按月汇总（默认最后一个月）
	 */
	private void setCheckByMonth(){
		// Defaults are only filled when the year or month tag is missing. Example: with no tags on
		// 2021-06-xx, the fields become "2021", "06" and "06", with tags 2021, 6 and 6.
		int y 	= 0;
		int m 	= 0;
		
		if (vYear.getTag() != null){
			y 		= (Integer) vYear.getTag();
		}
		if (vMonth.getTag() != null){
			m 		= (Integer) vMonth.getTag();
		}
		
		if (y <= 0 || m <= 0){
			Calendar now 	= Calendar.getInstance();
			int year 		= now.get(Calendar.YEAR);
			int month 		= now.get(Calendar.MONTH) + 1;

			// A year after the current one is pulled back to the current year, and in the current
			// year a month past the current one becomes the current month.
			if (y <= 0 || y > year){
				y = year;
			}
			if (m <= 0 || (year == y && m > month)){
				m = month;
			}
			
			vYear.setText("" + y);
			vYear.setTag(y);
			
			vMonth.setText(((m < 10) ? "0" : "") + m);
			vMonth.setTag(m);
			
			vMonthEnd.setText(((m < 10) ? "0" : "") + m);
			vMonthEnd.setTag(m);
		}
		
		vByDay.setVisibility(View.GONE);
		vByMonth.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * 适配浮动框List
	 */
	private void setListAdapter(String type){
		 // A new adapter is created each time, so the popup always shows the list for the given
		 // type as it stands now.
		 mAdater = new ListAdapter(mActivity, type);
		 vList.setAdapter(mAdater);
	}
	
	
	/**
	 * 选择日期的Fragment
	 * Static so the fragment manager can show and recreate it; handed the report top whose date
	 * field it writes (none when the system recreated it).
	 */
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		/**
		 * Set by the click handler before showing; when the fragment is recreated by the system it
		 * is null, and the callbacks below then do nothing.
		 */
		ReportTop top;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Opens on the date already in the target field when it reads as "yyyy-MM-dd" (10
			// characters, three dash-separated parts); otherwise on today. Calendar months are
			// zero-based, so "2021-06-15" sets MONTH to 5.
			Calendar c 		= Calendar.getInstance();
			String s 		= "";
			
			if (top != null && top.vTimeView != null){
				s = top.vTimeView.getText().toString().trim();
			}
			
			if (! s.equals("") && s.length() == 10){
				String[] date = s.split("\\-");
				if (date.length == 3){
					c.set(Calendar.YEAR, Integer.valueOf(date[0]));
					c.set(Calendar.MONTH, Integer.valueOf(date[1]) - 1);
					c.set(Calendar.DAY_OF_MONTH, Integer.valueOf(date[2]));
				}
			}

			int year	= c.get(Calendar.YEAR);
			int month	= c.get(Calendar.MONTH);
			int day		= c.get(Calendar.DAY_OF_MONTH);
			
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling restores the start and end field listeners that the click handler removed
			// while the picker was open.
			super.onCancel(dialog);
			if (top != null){
				top.vStartTime.setOnClickListener(top.new Clicks());
				top.vEndTime.setOnClickListener(top.new Clicks());
			}
		}

		@Override
		@SuppressLint("SimpleDateFormat")
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// The listeners are restored before the isDateSet check, so even a second callback
			// leaves the date fields clickable.
			if (top == null) return;
			
			//选择日期后之前注销的点击事件重新注册上去
			top.vStartTime.setOnClickListener(top.new Clicks());
			top.vEndTime.setOnClickListener(top.new Clicks());
			
			if (!top.isDateSet){
				if (top.vTimeView != null){
					top.isDateSet = true;
					Calendar c = Calendar.getInstance();
					c.set(Calendar.YEAR, year);
					c.set(Calendar.MONTH, month);
					c.set(Calendar.DAY_OF_MONTH, day);
					Date date = c.getTime();
					
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
					top.vTimeView.setText(formatter.format(date));
					
					// The fragment tag given at show time tells whether the start or the end
					// listener callback fires.
					if(getTag() == "StartPicker"){
						if (top.mListener != null){
							top.mListener.onStartTimeSelected();
						}
					}else if(getTag() == "EndPicker"){
						if (top.mListener != null){
							top.mListener.onEndTimeSelected();
						}
					}
				}
			}
		}
	}
	
	/**
	 * 返回月列表中是否原始Text的月份<br>
	 * 记得以 mMonths.size()>1 条件判断！
	 */
	private Boolean isRresetMonthText(){
		// Returns true when vMonth's text matches none of mMonths written as two-digit strings,
		// meaning the shown month must be replaced; a null list also gives true.
		Boolean isReset = true;

		String month = vMonth.getText().toString().trim();
		
		if(mMonths != null){
			for (int i = 0; i < mMonths.size(); i++){
				int m = mMonths.get(i);
				String mStr = (m < 10) ? "0" + m : "" + m;
				if (month.equals(mStr)){
					isReset = false;
					break;
				}
			}
		}
		
		return isReset;
	}
	
	/**
	 * 返回月列表中是否原始Text的月份<br>
	 * 记得以 mMonthsEnd.size()>1 条件判断！
	 */
	private Boolean isRresetMonthEndText(){
		// Same check as isRresetMonthText, against vMonthEnd's text and mMonthsEnd.
		Boolean isReset = true;

		String month = vMonthEnd.getText().toString().trim();
		
		if(mMonthsEnd != null){
			for (int i = 0; i < mMonthsEnd.size(); i++){
				int m = mMonthsEnd.get(i);
				String mStr = (m < 10) ? "0" + m : "" + m;
				if (month.equals(mStr)){
					isReset = false;
					break;
				}
			}
		}
		
		return isReset;
	}
	
	
	/**
	 * 修改月结束时间<br>
	 * 须先修改月初始时间
	 */
	private void resetMonthEnd(){
		// Needs vMonth's tag set to a month from mMonths first, so the rebuilt end list holds at
		// least that month. If the shown end month is no longer in it, the last entry is taken;
		// with mMonthsEnd 5 to 12 and end "03", the end becomes "12".
		getMonthsEndList();
		
		if (isRresetMonthEndText()){
			vMonthEnd.setText(((mMonthsEnd.get(mMonthsEnd.size() - 1) < 10) ? "0" : "") + mMonthsEnd.get(mMonthsEnd.size() - 1));
			vMonthEnd.setTag(mMonthsEnd.get(mMonthsEnd.size() - 1));
		}
	}
	
	//控件事件
	private class Clicks implements View.OnClickListener{
		/**
		 * Dispatches on the clicked view id, for both the bar's fields and the buttons inside the
		 * type popup.
		 */
		@Override
		public void onClick(View v) {
			switch (v.getId()){
				case R.id.report_check_type:
					showTypeWindow();
					break;
				case R.id.report_check_begin:
					if (dateDialog != null && ! dateDialog.isCancelable() && dateDialog.getTag() == "StartPicker"){
						//如果是重复点击了当前未选好的开始时间，则直接返回
						break;
					}else if (dateDialog != null && ! dateDialog.isCancelable()){
						//如果是点击了结束时间去修改，则先销毁上一个结束时间对话框
						dateDialog.dismiss();
					}
					// While a picker is open both date fields lose their click listeners, so no
					// second picker can be opened; onDateSet and onCancel put them back.
					vTimeView = vStartTime;
					isDateSet = false;
					// 日期选择框是选择过程中，不响应日期选择框以外的事件
					vStartTime.setOnClickListener(null);
					vEndTime.setOnClickListener(null);
					dateDialog = new DatePickerFragment();
					((DatePickerFragment) dateDialog).top = ReportTop.this;
					dateDialog.show(mActivity.getFragmentManager(), "StartPicker");
					break;
				case R.id.report_check_end:
					if (dateDialog != null && ! dateDialog.isCancelable() && dateDialog.getTag() == "EndPicker"){
						//如果是重复点击已打开的结束时间
						break;
					}else if (dateDialog != null && ! dateDialog.isCancelable()){
						//如果是点击了开始时间去修改，则先销毁上一个开始时间对话框
						dateDialog.dismiss();
					}
					vTimeView = vEndTime;
					isDateSet = false;
					// 日期选择框是选择过程中，不响应日期选择框以外的事件
					vStartTime.setOnClickListener(null);
					vEndTime.setOnClickListener(null);
					dateDialog = new DatePickerFragment();
					((DatePickerFragment) dateDialog).top = ReportTop.this;
					dateDialog.show(mActivity.getFragmentManager(), "EndPicker");
					break;
				case R.id.report_check_byday:
					// The listener only hears a type change when the stored tag differs, so the
					// tag is updated after the comparison, not before.
					hideFilterWindow();
					setCheckByDay();
					if (mListener != null && vType.getTag() != null && (Integer)vType.getTag() != VALUE_TYPE_DAY){
						mListener.onTypeSelected(VALUE_TYPE_DAY);
					}
					
					vType.setTag(VALUE_TYPE_DAY);
					vType.setText(mActivity.getResources().getString(R.string.report_check_by_day));
					
					break;
				case R.id.report_check_bymonth:
					hideFilterWindow();
					// Order matters: setCheckByMonth sets the year and month tags, getMonthsList
					// reads the year tag, and getMonthsEndList reads the month tag and mMonths.
					setCheckByMonth();
					getMonthsList();
					getMonthsEndList();
					if (mListener != null && vType.getTag() != null && (Integer)vType.getTag() != VALUE_TYPE_MONTH){
						mListener.onTypeSelected(VALUE_TYPE_MONTH);
					}
					
					vType.setTag(VALUE_TYPE_MONTH);
					vType.setText(mActivity.getResources().getString(R.string.report_check_by_month));
					
					break;
				case R.id.report_check_year:
					// A popup with a single year would offer no choice, so it only opens for two
					// or more years.
					if (mYears != null && mYears.size() > 1){

						showWindow(WINDOW_YEAR);
					}
					
					break;
				case R.id.report_check_month:
					if (mMonths != null && mMonths.size() > 1){

						showWindow(WINDOW_MONTH);
					}
					
					break;
				case R.id.report_check_month_end:
					// The end list is rebuilt from the current start month before deciding whether
					// there is more than one end month to offer.
					if (mMonths != null && mMonths.size() > 1){
						int begin;
						if (vMonth.getTag() != null){
							begin = (Integer) vMonth.getTag();
						}else{
							begin = 0;
						}
						if (begin > 0) {
							// 重新获取列表
							getMonthsEndList();
						} else {
							// 置空列表
							mMonthsEnd = new ArrayList<Integer>();
						}
						
						if(mMonthsEnd != null && mMonthsEnd.size() > 1) {
							showWindow(WINDOW_MONTH_END);
						}
					}
					break;
				default:
					break;
			}
		}
	}
	
	//浮动列表适配器
	public class ListAdapter extends BaseAdapter{
		/**
		 * mType is one of the WINDOW_* constants and selects which list backs this adapter.
		 */
		private Context mContext;
		private LayoutInflater mInflater;
		private String mType = "";
		
		public ListAdapter(Context context, String type) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			mType = type;
			
		}

		@Override
		public int getCount() {
			// Counts the list that matches mType; an unknown type or a null list gives 0.
			int i = 0;
			if (mType == WINDOW_YEAR) {
				if (mYears != null){
					i =  mYears.size();
				}
			}
			else if (mType == WINDOW_MONTH) {
				if (mMonths != null){
					i =  mMonths.size();
				}
			}
			else if (mType == WINDOW_MONTH_END) {
				if (mMonthsEnd != null){
					i =  mMonthsEnd.size();
				}
			}
			
			return i;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 年/月/日未获取时不进行初始化
			if (mType == WINDOW_YEAR) {
				if (mYears == null || mYears.size() == 0) {
					return convertView;
				}
			}
			else if (mType == WINDOW_MONTH) {
				if (mMonths == null || mMonths.size() == 0) {
					return convertView;
				}
			}
			else if (mType == WINDOW_MONTH_END) {
				if (mMonthsEnd == null || mMonthsEnd.size() == 0) {
					return convertView;
				}
			}
			
			// Rows are reused through a ViewHolder stored in the row's tag, so the text view is
			// looked up only when a row is first inflated.
			ViewHolder holder;
		
			if(null == convertView){
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.report_check_list_item, null);
	
				holder.vItem = (TextView) convertView.findViewById(R.id.report_check_list_item);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			List<Integer> list;
			
			if (mType == WINDOW_YEAR){
				list = mYears;
			}
			else if (mType == WINDOW_MONTH){
				list = mMonths;
			}
			else{
				list = mMonthsEnd;
			}
			
			// An unknown type falls back to mMonthsEnd; years are shown as plain numbers and
			// months padded to two digits.
			final int num = list.get(position);
			
			if (mType == WINDOW_MONTH){
				holder.vItem.setText(((num < 10) ? "0" : "") + num);
			}
			else if (mType == WINDOW_MONTH_END){
				holder.vItem.setText(((num < 10) ? "0" : "") + num);
			}
			else{
				holder.vItem.setText("" + num);
			}
			
			// The click listener is reset on every bind, so a reused row reports its current
			// number.
			holder.vItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mType == WINDOW_YEAR) {
						// Nothing happens when the same year is picked again. A new year rebuilds
						// mMonths; if the shown month is no longer in it, the first month is taken
						// and the end month recalculated. Example: registration 2019-03 and month
						// "01", picking 2019 gives month "03".
						int y = 0;
						if (vYear.getTag() != null){
							y = (Integer) vYear.getTag();
						}
						if (y != num) {
							vYear.setTag(num);
							vYear.setText("" + num);
							// 重新生成月列表
							getMonthsList();
							
							if (isRresetMonthText() && mMonths.size() > 0) {
								vMonth.setText(((mMonths.get(0) < 10) ? "0" : "") + mMonths.get(0));
								vMonth.setTag(mMonths.get(0));
								
								// 修改月结束时间
								resetMonthEnd();
								
								if (mListener != null){
									mListener.onMonthSelected();
								}
							} else {
								if (mListener != null){
									mListener.onYearSelected();
								}
							}
						}
					}
					else if (mType == WINDOW_MONTH){
						// A changed start month also rebuilds the end-month list and may move the
						// end month forward.
						String month = vMonth.getText().toString().trim();
						String mStr = (num < 10) ? "0" + num : "" + num;
						if (!month.equals(mStr)) {
							vMonth.setText(mStr);
							vMonth.setTag(num);
							// 修改月结束时间
							resetMonthEnd();
							
							if (mListener != null){
								mListener.onMonthSelected();
							}
						}
					}
					else if (mType == WINDOW_MONTH_END){
						// The end month only updates its own field; the start month and lists are
						// left as they are.
						String month = vMonthEnd.getText().toString().trim();
						String mStr = (num < 10) ? "0" + num : "" + num;
						if (!month.equals(mStr)) {
							vMonthEnd.setText(mStr);
							vMonthEnd.setTag(num);
							
							if (mListener != null){
								mListener.onMonthSelected();
							}
						}
					}
					
					hideWindow();
				}
			});
			
			return convertView;
		}
		
		public final class ViewHolder {
			public TextView vItem;
		}
	}
	
	//监听接口
	public interface OnReportTopSelectedListener {
		/**
		 * Callbacks fire only after a value actually changed; every call site checks that a
		 * listener is set.
		 */
		void onYearSelected();
		void onMonthSelected();
		void onTypeSelected(int type);
		void onStartTimeSelected();
		void onEndTimeSelected();
		void onError(String error);
	}
	
	/**
	 * 设置选择监听
	 */
	public void setListener(OnReportTopSelectedListener listener){
		// May be called after construction; until then changes are not reported.
		mListener = listener;
	}
}
