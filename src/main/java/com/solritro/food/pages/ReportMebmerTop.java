/*
 * Drives a report period selector inside an activity, where a type button switches between a
 * by-day panel (start and end date fields) and a by-month panel (year, start month and end month
 * fields). Date fields open a DatePickerFragment that writes into whichever field vTimeView holds,
 * and the year and month fields open a popup list filled by ListAdapter from mYears, mMonths or
 * mMonthsEnd. The chosen values live in the views' tags, and the lists are rebuilt from them:
 * mMonths from the year tag, mMonthsEnd from the start month tag, so the year must be settled
 * before the start month and the start month before the end list. Changes are reported to an
 * OnMemberReportTopSelectedListener when one is set.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import com.solritro.food.R;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReportMebmerTop {
	/**
	 * These values are stored as the type button's tag and passed to onTypeSelected.
	 */
	public static final int VALUE_TYPE_DAY = 1;
	public static final int VALUE_TYPE_MONTH = 2;
	
	/**
	 * Window kinds are compared with == in showWindow and ListAdapter, so callers must pass these
	 * constants rather than equal strings.
	 */
	private static final String WINDOW_YEAR = "YEAR";
	private static final String WINDOW_MONTH = "MONTH";
	private static final String WINDOW_MONTH_END = "MONTH_END";
	
	private PopupWindow mTypeWindow = null;
	private PopupWindow mWindow = null;
	private ListView vList;

	private DialogFragment dateDialog;
	/**
	 * Set once a picked date is accepted and cleared whenever a picker opens, so each picker
	 * applies at most one date.
	 */
	private Boolean isDateSet = false;
	/**
	 * The date field the open picker writes into, either vStartTime or vEndTime.
	 */
	private EditText vTimeView;

	private Activity mActivity;

	private Button vType;
	private EditText vStartTime;
	private EditText vEndTime;
	private EditText vYear;
	private EditText vMonth;
	private EditText vMonthEnd;
	
	private RelativeLayout vByDay;
	private RelativeLayout vByMonth;
	
	private List<Integer> mYears;
	private List<Integer> mMonths;
	private List<Integer> mMonthsEnd;
	
	/**
	 * Its first four characters give the earliest selectable year and characters 5 to 7 the
	 * starting month; the list builders only run while its length is over 10.
	 */
	private final String defaultTime = "2013-01-01 23:59:59";
 	private OnMemberReportTopSelectedListener mListener;
 	
	public ReportMebmerTop (Activity activity) {
		mActivity = activity;
		
		// Views must be bound first, because getMonthsList reads the year field's tag and every
		// list builder sets arrow images.
		initView();
		
		getYearsList();
		getMonthsList();
		
		// The year arrow uses goin_desable when there is no year list (no valid login) or just one
		// year, matching the year click, which only opens a popup for more than one year.
		if (mYears == null || mYears.size() == 1) {
			((ImageView) mActivity.findViewById(R.id.report_check_year_go)).setBackgroundResource(R.drawable.goin_desable);
		} else {
			((ImageView) mActivity.findViewById(R.id.report_check_year_go)).setBackgroundResource(R.drawable.goin);
		}
	}
	
	private void initView() {
		vType = (Button) mActivity.findViewById(R.id.report_check_type);
		vStartTime = (EditText) mActivity.findViewById(R.id.report_check_begin);
		vEndTime = (EditText) mActivity.findViewById(R.id.report_check_end);
		vYear = (EditText) mActivity.findViewById(R.id.report_check_year);
		vMonth = (EditText) mActivity.findViewById(R.id.report_check_month);
		vMonthEnd = (EditText) mActivity.findViewById(R.id.report_check_month_end);
		vByDay = (RelativeLayout) mActivity.findViewById(R.id.report_check_by_day);
		vByMonth = (RelativeLayout) mActivity.findViewById(R.id.report_check_by_month);
		
		vType.setTag(VALUE_TYPE_DAY);
		vType.setText(mActivity.getResources().getString(R.string.report_check_by_day));
		setCheckByDay();
		
		vType.setOnClickListener(new Clicks());
		vStartTime.setOnClickListener(new Clicks());
		vEndTime.setOnClickListener(new Clicks());
		vYear.setOnClickListener(new Clicks());
		vMonth.setOnClickListener(new Clicks());
		vMonthEnd.setOnClickListener(new Clicks());
	}
	
	/**
	 * Builds consecutive years from defaultTime's year through the current year; a start year
	 * after the current one is clamped, so the list always has at least one entry.
	 */
	private void getYearsList() {
		// Without a valid login mYears keeps its previous value, which is null on first use.
		if(!UserAuth.validLogin()) return;
		
		String addTime = defaultTime;
		
		if (addTime.length() > 10) {
			int begin = Integer.valueOf(addTime.substring(0, 4));
			int cYear = Calendar.getInstance().get(Calendar.YEAR);
			
			if (begin > cYear) begin = cYear;
			
			mYears = new ArrayList<Integer>();
			for(int i = begin; i <= cYear; i++) {
				mYears.add(i);
			}
		}
	}
	
	/**
	 * Months offered depend on the year tag, which falls back to the current year when missing or
	 * not positive. A year between the start year and the current one gives 1 to 12, the current
	 * year gives 1 to the current month (May gives 1 to 5), and the start year gives its starting
	 * month to 12.
	 */
	private void getMonthsList() {
		if(!UserAuth.validLogin()) return;

		Calendar cal = Calendar.getInstance();
		int cYear = cal.get(Calendar.YEAR);
		int cMonth = cal.get(Calendar.MONTH) + 1;
		int year = 0;
		
		if (vYear.getTag() != null) {
			year = (Integer) vYear.getTag();
		}
		if (year <= 0) year = cYear;
		
		String addTime = defaultTime;
		
		int beginYear = 0;
		int beginMonth = 1;
		int endMonth = 12;
		
		if (addTime.length() > 10) {
			beginYear = Integer.valueOf(addTime.substring(0, 4));
			
			String beginMonthStr = addTime.substring(5, 7);
			// Strips a leading zero before parsing, so "07" becomes 7 while "10" is parsed as is.
			if (beginMonthStr.indexOf("0") == 0) {
				beginMonth = Integer.valueOf(beginMonthStr.substring(1, 2));
			} else {
				beginMonth = Integer.valueOf(beginMonthStr);
			}
		}
		
		// In any year after the start year the list begins in January, and only the current year
		// is cut off at the current month.
		if (year > beginYear) {
			beginMonth = 1;
			if (year == cYear) {
				endMonth = cMonth;
			}
		} else if (year == beginYear && cYear == year){
			endMonth = cMonth;
		}
		
		mMonths = new ArrayList<Integer>();
		for(int i = beginMonth; i <= endMonth; i++) {
			mMonths.add(i);
		}
		
		// The month arrow uses goin_desable when just one month is offered.
		if (mMonths == null || mMonths.size() == 1) {
			((ImageView) mActivity.findViewById(R.id.report_check_month_go)).setBackgroundResource(R.drawable.goin_desable);
		} else {
			((ImageView) mActivity.findViewById(R.id.report_check_month_go)).setBackgroundResource(R.drawable.goin);
		}
	}
	
	/**
	 * Keeps the entries of mMonths at or after the start month tag, so months 1 to 5 with start 3
	 * give 3, 4, 5. With no positive start tag or no mMonths the list stays empty.
	 */
	private void getMonthsEndList() {
		if(!UserAuth.validLogin()) return;

		mMonthsEnd = new ArrayList<Integer>();
		int monthBegin = 0;
		
		if (vMonth.getTag() != null) {
			monthBegin = (Integer) vMonth.getTag();
		}
		
		if (mMonths != null && mMonths.size() > 0 && monthBegin > 0) {
			for (int i = 0; i < mMonths.size(); i++) {
				if (mMonths.get(i) >= monthBegin) {
					mMonthsEnd.add(mMonths.get(i));
				}
			}
		}
		
		if (mMonthsEnd == null || mMonthsEnd.size() == 1) {
			((ImageView) mActivity.findViewById(R.id.report_check_month_end_go)).setBackgroundResource(R.drawable.goin_desable);
		} else {
			((ImageView) mActivity.findViewById(R.id.report_check_month_end_go)).setBackgroundResource(R.drawable.goin);
		}
	}
	
	/**
	 * Colours whichever option matches the type tag orange and routes both options through Clicks.
	 */
	private void initTypeSelect(LinearLayout mSpinner) {
		Button vDay = (Button) mSpinner.findViewById(R.id.report_check_byday);
		Button vMonth = (Button) mSpinner.findViewById(R.id.report_check_bymonth);
		
		if (vType.getTag() != null) {
			if ((Integer)vType.getTag() == VALUE_TYPE_DAY) {
				vDay.setTextColor(mActivity.getResources().getColor(R.color.text_orange));
			} else {
				vMonth.setTextColor(mActivity.getResources().getColor(R.color.text_orange));
			}
		}
		
		vDay.setOnClickListener(new Clicks());
		vMonth.setOnClickListener(new Clicks());
	}
	
	private void showTypeWindow() {
		LinearLayout mSpinner = (LinearLayout) LayoutInflater.from(mActivity)
				.inflate(R.layout.report_check_type_list, null);

		// The true argument makes the popup focusable, so it takes touches until dismissed.
		mTypeWindow = new PopupWindow(mSpinner, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);

		mTypeWindow.setAnimationStyle(R.style.PopupAnimation);
		mTypeWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mTypeWindow.setOutsideTouchable(true);
		mTypeWindow.setClippingEnabled(true);
		mTypeWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
		mTypeWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		initTypeSelect(mSpinner);

		// A y offset of minus the button's height lays the popup over the button instead of below
		// it.
		mTypeWindow.showAsDropDown(vType, 0, 0 - vType.getHeight());
	}

	/**
	 * Binds the popup's list view and gives it a fresh adapter for the requested kind.
	 */
	private void initList(LinearLayout mSpinner, String type) {
		vList = (ListView) mSpinner.findViewById(R.id.report_check_list);
		setListAdapter(type);
	}
	
	private void showWindow(String type) {
		LinearLayout mSpinner = (LinearLayout) LayoutInflater.from(mActivity)
				.inflate(R.layout.report_check_list, null);

		mWindow = new PopupWindow(mSpinner, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);

		mWindow.setAnimationStyle(R.style.PopupAnimation);
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setOutsideTouchable(true);
		mWindow.setClippingEnabled(true);
		mWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
		mWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		initList(mSpinner, type);

		// Each list opens to the right of its field (x offset equals the field's width) and 4
		// pixels above the field's top edge.
		if (type == WINDOW_YEAR) mWindow.showAsDropDown(vYear, vYear.getWidth() + 0, 0 - vYear.getHeight() - 4);
		else if (type == WINDOW_MONTH) mWindow.showAsDropDown(vMonth, vMonth.getWidth() + 0, 0 - vMonth.getHeight() - 4);
		else if (type == WINDOW_MONTH_END) mWindow.showAsDropDown(vMonthEnd, vMonthEnd.getWidth() + 0, 0 - vMonthEnd.getHeight() - 4);
	}
	
	/**
	 * Clearing the reference after dismissing makes repeated calls do nothing.
	 */
	private void hideFilterWindow() {
		if (mTypeWindow != null) {
			mTypeWindow.dismiss();
			mTypeWindow = null;
		}
	}

	private void hideWindow() {
		if (mWindow != null) {
			mWindow.dismiss();
			mWindow = null;
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	private void setCheckByDay() {
		// Defaults are filled only when either date field is empty; two filled fields are kept as
		// they are.
		String start = vStartTime.getText().toString().trim();
		String end = vEndTime.getText().toString().trim();
		
		if (start.equals("") || end.equals("")) {
			int today = 0;
			String todayStr = Function.getDateTime(1, null);
			// If the returned date text is not 10 characters long, nothing is filled and the
			// panels are not switched.
			if (todayStr.length() != 10) return;
			today = Integer.valueOf(todayStr.replace("-", ""));

			int startInt = 0;
			int endInt = 0;
			
			if (!start.equals("")) {
				startInt = Integer.valueOf(start.replace("-", ""));
			} else {
				startInt = today;
			}
			
			if (!end.equals("")) {
				endInt = Integer.valueOf(end.replace("-", ""));
			} else {
				endInt = today;
			}
			
			// A start at or after today becomes today's date text.
			if (startInt == today || startInt > today) {
				start = todayStr;
			}
			
			// The end falls back to the start when it is today, before the start or after today.
			if (endInt == today || endInt < startInt|| endInt > today) {
				end = start;
			}
			
			String addtime = defaultTime;
			
			// An addtime entry in the login info replaces defaultTime, and its first ten
			// characters are read as the begin date.
			if (UserAuth.getLoginInfo().containsKey("addtime")) {
				addtime = UserAuth.getLoginInfo().getString("addtime");
			}
			
			String beginDate = addtime.substring(0, 10);
			int beginDateInt = Integer.valueOf(beginDate.replace("-", ""));
			int daysBack = today - beginDateInt;
			
			// start at most 7 days back, but not before the account's add date
			Calendar c = Calendar.getInstance();
			if (daysBack >= 7) {
				c.add(Calendar.DATE, -7);
			} else {
				c.add(Calendar.DATE, -daysBack);
			}
			Date date = c.getTime();
			
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			String startDate = format.format(date);
			
			// The start field takes the date computed from the calendar, and the end field takes
			// the end value worked out above.
			vStartTime.setText(startDate);
			vEndTime.setText(end);
		}

		vByMonth.setVisibility(View.GONE);
		vByDay.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Fills in a default period only when the year or start month tag is missing or not positive.
	 * The start month is the month before the end month, or January itself when the end month is
	 * January. For example, in May of the current year
	 * this gives start 4 and end 5. A stored year after the current year falls back to the current
	 * year.
	 */
	private void setCheckByMonth() {
		int year = 0;
		int month = 0;
		if (vYear.getTag() != null) year = (Integer)vYear.getTag();
		if (vMonth.getTag() != null) month = (Integer)vMonth.getTag();
				
		if (year <= 0 || month <= 0) {
			Calendar cal = Calendar.getInstance();
			int cYear = cal.get(Calendar.YEAR);
			int cMonth = cal.get(Calendar.MONTH) + 1;
			
			if (year <= 0 || year > cYear) year = cYear;
			if (month <= 0 || (cYear == year && month > cMonth)) month = cMonth;
			
			vYear.setText("" + year);
			vYear.setTag(year);
			
			// The start month is one less than the end month (or the same in January), so these
			// two tags are the preset range shown by month.
			int monthBegin = month > 1 ? month - 1 : month;
			vMonth.setText(((monthBegin < 10) ? "0" : "") + monthBegin);
			vMonth.setTag(monthBegin);
			
			vMonthEnd.setText(((month < 10) ? "0" : "") + month);
			vMonthEnd.setTag(month);
		}
		
		vByDay.setVisibility(View.GONE);
		vByMonth.setVisibility(View.VISIBLE);
	}

	/**
	 * A new adapter is made each time a list popup opens, so it reads the lists as they are at
	 * that moment.
	 */
	private void setListAdapter(String type) {
		mAdater = new ListAdapter(mActivity, type);
		vList.setAdapter(mAdater);
	}
	
	/**
	 * Sets the listener notified when the report period selection changes.
	 */
	public void setListener(OnMemberReportTopSelectedListener listener) {
		mListener = listener;
	}
	
	/**
	 * Dispatches by view id and holds no state, so each view gets its own instance and the date
	 * picker can attach new ones.
	 */
	private class Clicks implements View.OnClickListener {
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.report_check_byday:
					hideFilterWindow();
					setCheckByDay();
					if (mListener != null) {
						// The old tag is read before being overwritten below, so the listener
						// hears only a real change of type.
						if (vType.getTag() != null && (Integer) vType.getTag() != VALUE_TYPE_DAY) {
							mListener.onTypeSelected(VALUE_TYPE_DAY);
						}
					}
					vType.setTag(VALUE_TYPE_DAY);
					vType.setText(mActivity.getResources().getString(R.string.report_check_by_day));
					break;
				case R.id.report_check_bymonth:
					hideFilterWindow();
					// setCheckByMonth runs first so the year and start month tags exist before the
					// month lists are rebuilt from them.
					setCheckByMonth();
					getMonthsList();
					getMonthsEndList();
					if (mListener != null) {
						if (vType.getTag() != null && (Integer) vType.getTag() != VALUE_TYPE_MONTH) {
							mListener.onTypeSelected(VALUE_TYPE_MONTH);
						}
					}
					vType.setTag(VALUE_TYPE_MONTH);
					vType.setText(mActivity.getResources().getString(R.string.report_check_by_month));
					break;
				case R.id.report_check_type:
					showTypeWindow();
					break;
				case R.id.report_check_begin:
					// Both date fields lose their click listeners while a picker is open, so a
					// second tap cannot stack another dialog. Closing the picker restores them. The tag is
					// compared by identity against the same literal used in show().
					if (dateDialog == null || dateDialog.isCancelable() 
							|| dateDialog.getTag() != "StartPicker") {
						if (dateDialog != null && !dateDialog.isCancelable()) {
							dateDialog.dismiss();
						}
						
						// Records the field the picker will fill and clears the one-date guard for
						// the new dialog.
						vTimeView = vStartTime;
						isDateSet = false;
						
						vStartTime.setOnClickListener(null);
						vEndTime.setOnClickListener(null);
						
						dateDialog = new DatePickerFragment();
						((DatePickerFragment) dateDialog).top = ReportMebmerTop.this;
						dateDialog.show(mActivity.getFragmentManager(), "StartPicker");
					}
					break;
				case R.id.report_check_end:
					if (dateDialog == null || dateDialog.isCancelable()
							|| dateDialog.getTag() != "EndPicker") {
						if (dateDialog != null && !dateDialog.isCancelable()) {
							dateDialog.dismiss();
						}
						
						vTimeView = vEndTime;
						isDateSet = false;
						
						vStartTime.setOnClickListener(null);
						vEndTime.setOnClickListener(null);
						
						dateDialog = new DatePickerFragment();
						((DatePickerFragment) dateDialog).top = ReportMebmerTop.this;
						dateDialog.show(mActivity.getFragmentManager(), "EndPicker");
					}
					break;
				case R.id.report_check_year:
					// A single year leaves nothing to choose, so no popup opens.
					if (mYears != null && mYears.size() > 1) {
						showWindow(WINDOW_YEAR);
					}
					break;
				case R.id.report_check_month:
					if (mMonths != null && mMonths.size() > 1) {
						showWindow(WINDOW_MONTH);
					}
					break;
				case R.id.report_check_month_end:
					// The end list is rebuilt from the current start month; with no start month it
					// is emptied, so no popup opens.
					if (mMonths != null && mMonths.size() > 1) {
						int month = 0;
						if (vMonth.getTag() != null) month = (Integer)vMonth.getTag();
						
						if (month > 0) {
							getMonthsEndList();
						} else {
							mMonthsEnd = new ArrayList<Integer>();
						}
						
						if (mMonthsEnd != null && mMonthsEnd.size() > 1) {
							showWindow(WINDOW_MONTH_END);
						}
					}
					break;
			}
		}
	};
	
	/** Static so the fragment manager can show it; handed the report top whose date field it writes. */
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		/**
		 * Set by Clicks after construction and before show; while it is null the picker opens at
		 * today's date and picked dates are ignored.
		 */
		ReportMebmerTop top;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			String s = top == null || top.vTimeView == null ? "" : top.vTimeView.getText().toString().trim();
			if (!s.equals("") && s.length() == 10) {
				String[] date = s.split("\\-");
				if (date.length == 3) {
					// Field text is yyyy-MM-dd; Calendar months start at zero, so the month part
					// is reduced by one.
					c.set(Calendar.YEAR, Integer.valueOf(date[0]));
					c.set(Calendar.MONTH, Integer.valueOf(date[1]) - 1);
					c.set(Calendar.DATE, Integer.valueOf(date[2]));
				}
			}
				
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DATE);
			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			// Dismissal, whether cancelled or after a date is set, restores the click listeners
			// removed when the picker opened.
			if (top != null) {
				top.vStartTime.setOnClickListener(top.new Clicks());
				top.vEndTime.setOnClickListener(top.new Clicks());
			}
		}

		@SuppressLint("SimpleDateFormat")
		public void onDateSet(DatePicker view, int year, int month, int day) {
			if (top == null) return;
			top.vStartTime.setOnClickListener(top.new Clicks());
			top.vEndTime.setOnClickListener(top.new Clicks());
			
			// A second callback for the same dialog, or one with no target field, is ignored after
			// the listeners are restored.
			if (top.isDateSet || top.vTimeView == null) {
				return;
			}
			
			top.isDateSet = true;
			
			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, month);
			c.set(Calendar.DATE, day);
			
			// Builds a yyyyMMdd number for comparison; a month index of 2 and a day of 7 append
			// "03" and then "07", so larger numbers are later dates.
			String sDate = "" + year + (month + 1 < 10 ? "0" : "") + (month + 1)+ (day < 10 ? "0" : "") + day;
			int sDateInt = 0;
			
			if (!sDate.equals("")) {
				sDateInt = Integer.valueOf(sDate);
			}
			
			if (top.vTimeView == top.vEndTime) {
				String startTime = top.vStartTime.getText().toString().trim();
				int startTimeInt = 0;
				if (!startTime.equals("")) startTimeInt = Integer.valueOf(startTime.replace("-", ""));
				
				// An end date before the start date is rejected: the listener gets an error
				// message and the field is left unchanged.
				if (startTimeInt > sDateInt) {
					String mesg =  "设置日期失败，结束时间不能小于开始时间。";
					if (top.mListener != null) {
						top.mListener.onError(mesg);
					}
					return;
				}
			}
			
			Date date = c.getTime();
			
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			top.vTimeView.setText(formatter.format(date));
			
			// The fragment's tag tells which field was set, so the matching listener method is
			// called.
			if (getTag() == "StartPicker") {
				if (top.mListener != null) {
					top.mListener.onStartTimeSelected();
				}
			} else if (getTag() == "EndPicker") {
				if (top.mListener != null) {
					top.mListener.onEndTimeSelected();
				}
			}
		}
	}
	
	/**
	 * onYearSelected is called when a new year leaves the start month valid; year changes that
	 * reset the start month, and all month changes, call onMonthSelected.
	 */
	public interface OnMemberReportTopSelectedListener {
		public void onStartTimeSelected();
		public void onEndTimeSelected();
		public void onYearSelected();
		public void onMonthSelected();
		public void onTypeSelected(int type);
		public void onError(String mesg);
	}
	
	/**
	 * One adapter per popup; mType selects which of the three lists it shows and which field a tap
	 * updates.
	 */
	public class ListAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;
		private String mType = "";
		
		public ListAdapter (Context context, String type) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			mType = type;
		}
		
		public int getCount() {
			int i = 0;
			
			if (mType == WINDOW_YEAR) {
				if (mYears != null) i = mYears.size();
			} else if (mType == WINDOW_MONTH) {
				if (mMonths != null) i = mMonths.size();
			} else if (mType == WINDOW_MONTH_END) {
				if (mMonthsEnd != null) i = mMonthsEnd.size();
			}
			
			return i;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			
			// With an empty list the given view is returned unchanged.
			if ((mType == WINDOW_YEAR && (mYears == null || mYears.size() == 0))
					|| (mType == WINDOW_MONTH && (mMonths == null || mMonths.size() == 0))
					|| (mType == WINDOW_MONTH_END && (mMonthsEnd == null || mMonthsEnd.size() == 0))) {
				return convertView;
			}
			
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.report_check_list_item, null);

				holder.vItem = (TextView) convertView
						.findViewById(R.id.report_check_list_item);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			List<Integer> list = null;
			
			if (mType == WINDOW_YEAR) {
				list = mYears;
			} else if (mType == WINDOW_MONTH) {
				list = mMonths;
			} else {
				list = mMonthsEnd;
			}
			
			// Month entries are zero-padded to two digits so they match the field text the click
			// handlers compare with.
			final int num = list.get(position);
			if (mType == WINDOW_MONTH) {
				holder.vItem.setText(((num < 10) ? "0" : "") + num);
			} else if (mType == WINDOW_MONTH_END) { 
				holder.vItem.setText(((num < 10) ? "0" : "") + num);
			} else {
				holder.vItem.setText("" + num);
			}

			holder.vItem.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mType == WINDOW_YEAR) {
						int year = 0;
						if (vYear.getTag() != null) year = (Integer)vYear.getTag();
						
						// Only a different year counts; the month list is then rebuilt for it.
						if (year != num) {
							vYear.setTag(num);
							vYear.setText("" + num);
							getMonthsList();
							
							// If the start month text is not in the new month list, the start
							// jumps to its first entry and the end month is re-checked, which is
							// reported as a month change.
							if (isRresetMonthText() && mMonths.size() > 0) {
								vMonth.setText(((mMonths.get(0) < 10) ? "0" : "") + mMonths.get(0));
								vMonth.setTag(mMonths.get(0));
								resetMonthEnd();
								if (mListener != null) {
									mListener.onMonthSelected();
								}
							} else {
								if (mListener != null) {
									mListener.onYearSelected();
								}
							}
						}
					} else if (mType == WINDOW_MONTH) {
						String month = vMonth.getText().toString().trim();
						String mStr = ((num < 10) ? "0" : "") + num;
						
						// Comparing by padded text means picking the month already shown does
						// nothing.
						if (!month.equals(mStr)) {
							vMonth.setText(mStr);
							vMonth.setTag(num);
							resetMonthEnd();
							if (mListener != null) {
								mListener.onMonthSelected();
							}
						}
					} else if (mType == WINDOW_MONTH_END) {
						String month = vMonthEnd.getText().toString().trim();
						String mStr = ((num < 10) ? "0" : "") + num;
						
						if (!month.equals(mStr)) {
							vMonthEnd.setText(mStr);
							vMonthEnd.setTag(num);
							if (mListener != null) {
								mListener.onMonthSelected();
							}
						}
					}
					
					// The popup closes after any tap, including one that changed nothing.
					hideWindow();
				}
			});
			
			return convertView;
		}
		
		public final class ViewHolder {
			public TextView vItem;
		}
	}
	
	private ListAdapter mAdater;
	
	/**
	 * Returns true when the start month text matches no entry of mMonths, or mMonths is null; for
	 * example "12" against months 1 to 5 gives true.
	 */
	private Boolean isRresetMonthText() {
		Boolean isReset = true;
		String month = vMonth.getText().toString().trim();
		
		if (mMonths != null) {
			for (int i = 0; i < mMonths.size(); i++) {
				int m = mMonths.get(i);
				String mStr = ((m < 10) ? "0" : "") + m;
				
				if (month.equals(mStr)) {
					isReset = false;
					break;
				}
			}
		}
		
		return isReset;
	}
	
	/**
	 * Same test as above for the end month text against mMonthsEnd.
	 */
	private Boolean isRresetMonthEndText() {
		Boolean isReset = true;
		String month = vMonthEnd.getText().toString().trim();
		
		if (mMonthsEnd != null) {
			for (int i = 0; i < mMonthsEnd.size(); i++) {
				int m = mMonthsEnd.get(i);
				String mStr = ((m < 10) ? "0" : "") + m;
				
				if (month.equals(mStr)) {
					isReset = false;
					break;
				}
			}
		}
		
		return isReset;
	}
	
	/**
	 * Rebuilds the end list from the start month and, if the shown end month is no longer in it,
	 * moves to its last entry: start 3 with months up to 5 turns an end of 02 into 05. The start
	 * tag must be positive and offered, or the list is empty and its last entry cannot be read.
	 */
	private void resetMonthEnd() {
		getMonthsEndList();
		
		if (isRresetMonthEndText()) { 
			vMonthEnd.setText(((mMonthsEnd.get(mMonthsEnd.size() - 1) < 10) ? "0" : "") + mMonthsEnd.get(mMonthsEnd.size() - 1));
			vMonthEnd.setTag(mMonthsEnd.get(mMonthsEnd.size() - 1));
		} 
	}
}
