/*
 * Binds the activity's date-filter button so that a tap hides the soft keyboard and opens a popup.
 * The popup holds a by-day/by-month toggle, begin and end buttons and a submit button, and one
 * click handler serves all of them by view id. Begin and end each open a DatePicker dialog. Its
 * confirm button writes the chosen date into the matching button and into begTime or endTime,
 * using vTimeNav to pick the target. Submit checks the button texts, dismisses the popup and hands
 * the mode and stored times to the listener, so setListener must be called before any submit.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solritro.food.libs.Function;
import com.solritro.food.pages.lib.LSToast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 报表时间段选择顶部
 *
 * 功能：修改时间
 */
public class ReportFilterDateTop {
	private Activity mActivity;
	protected LSToast mToast;
	/**
	 * Last confirmed begin and end values; the picker's confirm handler writes yyyy-MM-dd in day
	 * mode or yyyy-MM in month mode, and they refill the popup when it reopens.
	 */
	private String begTime="",endTime="";
	private Button vFilterDate,vTypeSelect,vSubmit;
	/**
	 * Static and rebound to the newly inflated popup's buttons each time it is shown; read by the
	 * picker's confirm handler and by submit.
	 */
	private static Button vBegin,vEnd;
	/**
	 * True selects month mode; the constructor resets it to false and each tap on the type toggle
	 * flips it.
	 */
	private static boolean isMonthType = false;
	/**
	 * Holds begin or end; set just before a picker opens and read by its confirm handler to choose
	 * which button and field to update.
	 */
	private static String vTimeNav;
	
	/**
	 * Stays true until a date is confirmed in a picker; while true, each opening of the popup
	 * shows the day label with default begin and end values.
	 */
	private boolean isFirst=true;
	/**
	 * Built by showDateFilterWindow; hideDateFilterWindow dismisses it and clears the reference.
	 */
	private PopupWindow mFilterDateWindow;
	/**
	 * Called by submit without a null check, so it must be set through setListener first.
	 */
	private OnReportTopTimeSelectedListener mListener;
	/**
	 * The activity's layout must already contain the basic_filter_date button, because initView
	 * looks it up at once.
	 */
	public ReportFilterDateTop (Activity ctx){
		mActivity = ctx;
		isMonthType = false;
		initView();
	}
	
	private void initView(){
		vFilterDate = (Button)mActivity.findViewById(R.id.basic_filter_date);
		vFilterDate.setOnClickListener(new Clicks());
	}
	public void setListener(OnReportTopTimeSelectedListener listener){
		mListener = listener;
	}
	/**
	 * A new instance is attached to the activity's filter button and to each popup button, and the
	 * switch on view id chooses the action.
	 */
	private class Clicks implements OnClickListener{

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.basic_filter_date:
				closeShoftInputMode();
				showDateFilterWindow();
				break;
				
			case R.id.report_dateFilter_type:
				// Flipping the mode clears both buttons' text, so a value in the old mode's format
				// is not left on screen; the toggle label then names the new mode.
				isMonthType=!isMonthType;
				if(!vBegin.equals(""))vBegin.setText("");
				if(!vEnd.equals(""))vEnd.setText("");
				
				if(isMonthType){
					vTypeSelect.setText(mActivity.getResources().getString(R.string.report_check_by_month));
				}else{
					vTypeSelect.setText(mActivity.getResources().getString(R.string.report_check_by_day));
				}
				break;
			case R.id.report_dateFilter_begin:
				getBegTime();
				break;
			case R.id.report_dateFilter_end:
				getEndTime();
				break;
			case R.id.report_dateFilter_sumbit:
				submit();
				break;
			}
		}
		
	}
	/**
	 * Inflates a fresh popup on every call; the last PopupWindow argument makes it focusable so it
	 * takes touches and keys.
	 */
	private void showDateFilterWindow(){
		RelativeLayout mSpinner = (RelativeLayout)LayoutInflater.from(mActivity).inflate(R.layout.report_date_filter, null);
		mFilterDateWindow = new PopupWindow(mSpinner,
				LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, true);
		mFilterDateWindow.setAnimationStyle(R.style.PopupAnimation);
		mFilterDateWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mFilterDateWindow.setOutsideTouchable(true);
		mFilterDateWindow.setClippingEnabled(true);
		mFilterDateWindow.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
		mFilterDateWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		// The window is created before this call because initFilterDateSelect returns early while
		// mFilterDateWindow is null.
		initFilterDateSelect(mSpinner);
		// A y offset of minus the button's height moves the popup from the button's bottom edge up
		// to its top edge, so the popup covers the button.
		mFilterDateWindow.showAsDropDown(vFilterDate,0,0-vFilterDate.getHeight());
	}
	private void hideDateFilterWindow(){
		if(mFilterDateWindow!=null){
			mFilterDateWindow.dismiss();
			mFilterDateWindow = null;
		}
	}
	
	private void initFilterDateSelect(RelativeLayout layout){
		if(mFilterDateWindow==null||layout==null)return;

		TextView mView = (TextView)layout.findViewById(R.id.report_dateFilter_nav); 
		mView.setText(mActivity.getResources().getString(R.string.reserveInventory_filter_date));
		vTypeSelect = (Button)layout.findViewById(R.id.report_dateFilter_type);
		vBegin = (Button)layout.findViewById(R.id.report_dateFilter_begin);
		vEnd = (Button)layout.findViewById(R.id.report_dateFilter_end);
		// On the first opening, begin gets the first seven characters of Function.getDateTime(1,
		// null) with -01 appended, and end gets that full value.
		if(isFirst){ 
			vTypeSelect.setText(mActivity.getResources().getString(R.string.report_check_by_day));
			begTime = Function.getDateTime(1, null).substring(0,7)+"-01";
			endTime = Function.getDateTime(1, null);
			vBegin.setText(begTime);
			vEnd.setText(endTime);
		}else{
			Log.e("cff","开始时间为:"+begTime+"结束时间为:"+endTime);
			// Later openings refill only values whose length fits the current mode, 7 for yyyy-MM
			// and 10 for yyyy-MM-dd; for example, a stored ten-character value shows as empty in
			// month mode.
			if (isMonthType) {
				vTypeSelect.setText(mActivity.getResources().getString(R.string.report_check_by_month));
				vBegin.setText(begTime.length() == 7 ? begTime.substring(0, 7) : "");
				vEnd.setText(endTime.length() == 7 ? endTime.substring(0, 7) : "");
			} else {
				vTypeSelect.setText(mActivity.getResources().getString(R.string.report_check_by_day));
				vBegin.setText(begTime.length() == 10 ? begTime : "");
				vEnd.setText(endTime.length() == 10 ? endTime : "");
			}
		}
		vSubmit = (Button)layout.findViewById(R.id.report_dateFilter_sumbit);
		
		vTypeSelect.setOnClickListener(new Clicks());
		vBegin.setOnClickListener(new Clicks());
		vEnd.setOnClickListener(new Clicks());
		vSubmit.setOnClickListener(new Clicks());
	}
	/*** 获取开始时间*/
	private void getBegTime(){
		// Must be set before the dialog opens, because the confirm handler reads it later to know
		// which field to fill.
		vTimeNav = "begin";
		showDatePickerDialog(vBegin);
	}
	/*** 获取结束时间*/
	private void getEndTime(){
		vTimeNav = "end";
		showDatePickerDialog(vEnd);
	}
	
	/*** 确认提交操作*/
	private void submit(){
		// Validation reads the button texts, while the listener is given begTime and endTime.
		String beg = vBegin.getText().toString().trim();
		String end = vEnd.getText().toString().trim();
		// The order check runs before the empty checks; DateCompare treats text it cannot parse as
		// in order, so an empty field still reaches its own message.
		if(isMonthType){
			// Month values are yyyy-MM, so -01 is appended to fit the yyyy-MM-dd parser; yyyy-MM
			// becomes yyyy-MM-01.
			if(!DateCompare(beg+"-01",end+"-01")){
				showTips("开始时间不能大于结束时间");return;
			}
			if(beg.equals("")){
				showTips("开始时间不能为空");return;
			}
			if(end.equals("")){
				showTips("结束时间不能为空");return;
			}
		}else{
			if(!DateCompare(beg,end)){
				showTips("开始时间不能大于结束时间");return;
			}
			if(beg.equals("")){
				showTips("开始时间不能为空");return;
			}
			if(end.equals("")){
				showTips("结束时间不能为空");return;
			}
		}
		// 隐藏对话框，拼装组合条件传递到报表主页面查询出结果
		hideDateFilterWindow();
		// In month mode the stored values get -01 appended before being passed on, so a yyyy-MM
		// value set by the picker reaches the listener as yyyy-MM-01.
		if (isMonthType) {
			begTime = begTime + "-01";
			endTime = endTime + "-01";
		}
		mListener.submitClick(isMonthType, begTime, endTime);
	}
	
	/**
	 * Returns false only when both strings parse as yyyy-MM-dd and begin is later than end; equal
	 * dates and any ParseException give true.
	 */
	private boolean DateCompare(String beginTime, String endTime) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");         
		Date d1 = null;  
		Date d2 = null;  
			try {  
				d1 = sdf.parse(beginTime);  
				d2 = sdf.parse(endTime);  
				long diff = d1.getTime() - d2.getTime();  
				if (diff > 0 ) {  
					return false;  
				}
			} catch (ParseException e) {  
				e.printStackTrace();  
			}  
		return true;
	}
	
	/**
	 * Builds an LSToast with the application context and a short duration; only the latest one is
	 * kept in mToast.
	 */
	public void showTips(String mesg){
		mToast = new LSToast(mActivity.getApplicationContext(), mesg,Toast.LENGTH_SHORT);
	}
	/**
	 * 关闭软键盘
	 */
	protected void closeShoftInputMode() {
		// Runs on the UI thread; the keyboard is hidden only when some view holds focus and the
		// input method reports itself active.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm  = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if(mActivity.getCurrentFocus() instanceof View) {
					if(imm.isActive()) 
						imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
	}
	
	/**
	 * 选择时间
	 */
	@SuppressLint("SimpleDateFormat")
	private AlertDialog showDatePickerDialog(final Button time){
		// Shown first, then its window content is replaced with datepicker_layout; the picker and
		// the YES and NO layouts are looked up in that window.
		final AlertDialog dlg = new AlertDialog.Builder(mActivity).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.datepicker_layout);
		DatePicker dp = (DatePicker)window.findViewById(R.id.dpPicker);
		final Calendar calendar = Calendar.getInstance();
		final String texttime = time.getText().toString().trim();
		// Existing button text seeds the picker: characters 0-3 give the year, 5-6 the month minus
		// one because Calendar months start at 0, and 8-9 the day. Month text has only seven
		// characters, so day 1 is used; a month part of 07 gives month index 6. Empty text leaves
		// the current date.
		if(texttime.length()>0){
			calendar.set(Integer.parseInt(texttime.substring(0,4)), 
					Integer.parseInt(texttime.substring(5,7))-1, 
					isMonthType?1 : Integer.parseInt(texttime.substring(8,10)));
		}
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		
		// 获取年月日的组件布局
		ViewGroup group = (ViewGroup) ((ViewGroup) dp.getChildAt(0)).getChildAt(0);
		// 在Android源码中，可以看到Calendar.YEAR = 1 / Calendar.MONTH = 2 / Calendar.DAY_OF_MONTH = 5
		if(isMonthType){
			// 隐藏"天"的选择
			group.getChildAt(2).setVisibility(View.GONE);
		}else{
			group.getChildAt(2).setVisibility(View.VISIBLE);
		}
		// Each change is copied into calendar, which the confirm handler formats; without this the
		// confirm would return the seeded date.
		dp.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), new OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year, int month,
							int day) {
						calendar.set(year, month, day);
					}
				});
		
		RelativeLayout ok = (RelativeLayout) window.findViewById(R.id.YES);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Formatting gives ten characters, yyyy-MM-dd; month mode keeps only the first
				// seven, the yyyy-MM part.
				String time = format.format(calendar.getTime());
				if(isMonthType){
					if(time.length()!=10)return;
					time = time.substring(0,7);
				}
				if (vTimeNav.equals("begin")) {
					begTime = time;
					vBegin.setText(time);
				}else if (vTimeNav.equals("end")) {
					endTime = time;
					vEnd.setText(time);
				}
				// Records that a date was confirmed, so later popups refill from begTime and
				// endTime instead of the defaults.
				isFirst=false;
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
	 * 
	 * 选择确定回调
	 */
	public interface OnReportTopTimeSelectedListener {
		/**
		 * Receives the mode with the begin and end text; in month mode submit has already appended
		 * -01 to both.
		 */
		void submitClick(boolean isMonth,String begTime,String endTime);
	}
}
