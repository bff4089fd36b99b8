/*
 * Shows the sell orders stored with state 1 in one list and the detail rows of the selected order
 * in a second list, all read from the local database on background tasks. After the view exists, a
 * delayed message starts the order query, and its result builds the order rows and selects the
 * first one, which in turn loads that order's details. Two view tags carry the shared state: the
 * order list's tag holds the selected order id, and the filter button's tag holds a "begin,end"
 * date range. The filter popup and the static date-picker dialog edit that range before a filtered
 * reload. The top bar's buttons return the selected id to the calling activity or delete that
 * order after a confirm prompt.
 */
package com.solritro.food.pages;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.R;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.Function;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.ProductSellOrder;
import com.solritro.food.pages.sql.ProductSellOrderDetail;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 暂停的订单
 */
public class PendingOrder extends BasicFragment implements
		WindowFrameTop.OnWindowFrameTopActionListener {
	/**
	 * Runs one of three database queries off the UI thread, chosen by the first execute argument,
	 * and rebuilds the matching list on the UI thread; the query methods store their rows in
	 * mPendOrder or mOrderDetail rather than returning them.
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {
		@Override
		protected Bundle doInBackground(final Integer... key) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);
			// Once the fragment is destroyed, no query runs and no "what" key is stored, so
			// onPostExecute falls to -1 and touches no view.
			if (!isDestroy) {
				switch (key[0]) {
				case ASYNCTASK_KEY_QUERYPEND:
					bundle.putInt("what", ASYNCTASK_KEY_QUERYPEND);
					getPendOrder();
					break;
				case ASYNCTASK_KEY_QUERYDETAIL:
					bundle.putInt("what", ASYNCTASK_KEY_QUERYDETAIL);
					getOrderDetial();
					break;
				case ASYNCTASK_KEY_QUERYFILTER:
					bundle.putInt("what", ASYNCTASK_KEY_QUERYFILTER);
					getFilterPending();
					break;
				}
			}
			return bundle;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
		}
		
		@Override
		protected void onPostExecute(Bundle res) {
			if (!isDestroy) {
				removeLoading();
				int what;
				// A bundle without "what" maps to -1, which matches no case.
				if(res.containsKey("what")) {
					what = res.getInt("what");
				} else {
					what = -1;
				}
				switch (what) {
					case ASYNCTASK_KEY_QUERYPEND:
						if(vOrderList != null) {
							vOrderList.removeAllViews();
				        }
						if(vDetailList != null) {
							vDetailList.removeAllViews();
				        }
						if (mPendOrder != null && mPendOrder.size() > 0) {
							setPendOrderList(mPendOrder);
							// This queues a second detail load on top of the one started when
							// setPendOrderList selects the first row.
							setQueryDetailDelayMessage();
						} else {
							showTips(getResources().getString(R.string.pendingOrder_noorder));
				        }
						
						// Each unfiltered load resets the filter range to yesterday through today.
						initFilterDate();
						break;
					case ASYNCTASK_KEY_QUERYFILTER:
						if(vOrderList != null) {
							vOrderList.removeAllViews();
							// Clearing the selected id makes setListOn treat the first filtered
							// row as a new selection, so its details are loaded.
							vOrderList.setTag(null);
				        }
						if(vDetailList != null) {
							vDetailList.removeAllViews();
				        }
						if (mPendOrder != null && mPendOrder.size() > 0) {
							setPendOrderList(mPendOrder);
							setQueryDetailDelayMessage();
						} else {
							showTips(getResources().getString(R.string.pendingOrder_noorder));
				        }
						
						break;
					case ASYNCTASK_KEY_QUERYDETAIL:
						if(vDetailList != null) {
							vDetailList.removeAllViews();
				        }
						if (mOrderDetail != null && mOrderDetail.size() > 0) {
							setOrderDetailList(mOrderDetail);
						}
						break;
				}
			}
		}
	}
	
	/**
	 * Intent extra key under which unlock returns the selected order id; the value is an empty
	 * string when nothing is selected.
	 */
	public static final String PARAMETER_ORDERID = "com.solritro.food.pages.PendingOrder.ORDERID";
	
	// 页面宽度
	public static final int PAGE_WIDTH = 1120;
	
	/**
	 * Query codes passed to asyncTask and echoed back under "what" so onPostExecute knows which
	 * list to rebuild.
	 */
	private static final int ASYNCTASK_KEY_QUERYPEND = 0;
	private static final int ASYNCTASK_KEY_QUERYDETAIL = 1;
	private static final int ASYNCTASK_KEY_QUERYFILTER = 2;
	/**
	 * Message codes for the mDelay handler; each one is turned into a query task.
	 */
	private static final int DELAYRUN_WHAT_QUERYPEND = 0;
	private static final int DELAYRUN_WHAT_QUERYDETAIL = 1;
	/**
	 * Delay in milliseconds before a queued query starts.
	 */
	private static final int DELAYRUN_TIME_DEFAULT = 500;
	
	/**
	 * Rows of the order list and of the selected order's details, replaced by the background
	 * queries and read by onPostExecute.
	 */
	private List<ContentValues> mPendOrder = new ArrayList<ContentValues>();
	private List<ContentValues> mOrderDetail = new ArrayList<ContentValues>();
	private PopupWindow mFilterWindow = null;
	/**
	 * Static so the static DatePickerFragment can read the filter range and write the chosen date
	 * onto the button that opened it.
	 */
	private static Button vFilter, vTime;
	/**
	 * Holds "begin" or "end" to tell the date dialog which half of the range to start from.
	 */
	private static String vTimeNav;
	private LinearLayout vOrderList, vDetailList;
	
	/**
	 * Set by destroy; checked by the handler, the tasks and the click listeners so late callbacks
	 * do nothing.
	 */
	private Boolean isDestroy = false;
	
	/**
	 * Maps delayed message codes to new query tasks, skipping them once the fragment is destroyed.
	 */
	private void initDelay() {
		mDelay = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!isDestroy) {
					switch (msg.what) {
					case DELAYRUN_WHAT_QUERYPEND:
						new asyncTask().execute(ASYNCTASK_KEY_QUERYPEND);
						break;
					case DELAYRUN_WHAT_QUERYDETAIL:
						new asyncTask().execute(ASYNCTASK_KEY_QUERYDETAIL);
						break;
					}
				}
			}
		};
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.pending_order, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		initDelay();
		initView();
		// The first order query starts after the default delay instead of immediately.
		setQueryPendDelayMessage();
	}
	
	private void initView() {
		vFilter = (Button)getActivity().findViewById(R.id.pendingOrder_filter);
		vOrderList = (LinearLayout)getActivity().findViewById(R.id.pendingOrder_order_list);
		vDetailList = (LinearLayout)getActivity().findViewById(R.id.pendingOrder_detail_list);
		onTitle();
	}
	
	/**
	 * Relabels the shared top bar: the back button becomes the unlock action and the finish
	 * button, widened to 150 scaled by getPixels, becomes the remove action.
	 */
	private void resetTop() {
		Button remove = (Button)getActivity().findViewById(R.id.windowTop_back);
		remove.setText(getResources().getString(R.string.pendingOrder_unlock));
		
		remove = (Button)getActivity().findViewById(R.id.windowTop_finish);
		int w = getPixels(150);
		remove.getLayoutParams().width = w;
		remove.setText(getResources().getString(R.string.pendingOrder_remove));
	}
	
	private void setQueryPendDelayMessage() {
		setDelayMessage(DELAYRUN_WHAT_QUERYPEND, DELAYRUN_TIME_DEFAULT);
	}
	
	private void setQueryDetailDelayMessage() {
		setDelayMessage(DELAYRUN_WHAT_QUERYDETAIL, DELAYRUN_TIME_DEFAULT);
	}
	
	/**
	 * Besides the default range, this is where the filter button first gets its click listener, so
	 * the filter stays inactive until the first order query has finished.
	 */
	private void initFilterDate() {
		vFilter.setOnClickListener(new Clicks());
		
		String today = Function.getDateTime(1, null);
		Calendar c = Calendar.getInstance();
		// Going back one day via Calendar handles month and year boundaries, so on the first of a
		// month the start is the last day of the previous month.
		c.add(Calendar.DAY_OF_MONTH, -1);
		Date date = c.getTime();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String yestoday = formatter.format(date);
		// Stored as "yesterday,today" in yyyy-MM-dd form, the format getDates and the date dialog
		// expect.
		vFilter.setTag(yestoday + "," + today);
	}
	
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Handles the filter button; any pending loading indicator is removed before the popup opens.
	 */
	private class Clicks implements OnClickListener {
		
		@Override
		public void onClick(View v) {
			if (!isDestroy) {
				removeLoading();
				switch (v.getId()) {
				case R.id.pendingOrder_filter:
					showFilterWindow();
					break;
				}
			}
		}
		
	}
	
	/**
	 * Makes the given order row the selected one: its tag becomes the order list's tag, its
	 * details are loaded, and the highlight moves from the previous row to this one.
	 */
	private void setListOn(View v) {
		String orderid = "";
		if(vOrderList.getTag() != null) {
			orderid = (String)vOrderList.getTag();
		}
		// The new id is stored before the task starts because getOrderDetial reads the selected id
		// from this tag.
		vOrderList.setTag(v.getTag());
		// Clicking the row that is already selected passes back the same tag object, so nothing
		// reloads; otherwise the details are queried.
		if (orderid != v.getTag()) {
			new asyncTask().execute(ASYNCTASK_KEY_QUERYDETAIL);
			// With no previous selection the id is empty, no row matches, the index is -1 and the
			// guard below skips un-highlighting.
			int index = findOrderByOrderList(orderid);
			if (vOrderList.getChildCount() > index && index >= 0) {
				((RelativeLayout)vOrderList.getChildAt(index)).setBackgroundResource(R.drawable.list_item_bg_def);
			}
			v.setBackgroundResource(R.drawable.list_item_bg_foc);
		}
	}
	
	// 挂单列表
	private void setPendOrderList(List<ContentValues> order) {
		// Builds one inflated row per pending order into vOrderList; the caller clears the list
		// first.
		String moneySign = getResources().getString(R.string.tv_money_sign);
		LayoutInflater inflator = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int pendSize = order.size();
		for ( int i = 0; i < pendSize; i++ ) {
			ContentValues row = order.get(i);
			int id = row.getAsInteger("so_id");
			String orderid = row.getAsString("so_orderid");
			double count = DoubleMethod.round(row.getAsDouble("so_sellamount"), 3);
			double totalprice = row.getAsDouble("so_totalprice");
			String operuser = row.getAsString("so_operuser");
			// Only the last four characters of the operator name are shown, so "cashier01" appears
			// as "er01".
			if(operuser.length() > 4) {
				operuser = operuser.substring(operuser.length() - 4, operuser.length());
			}
			String addtime = row.getAsString("so_addtime");
			RelativeLayout layout = (RelativeLayout)inflator.inflate(R.layout.pending_order_item, null);
			((TextView)layout.findViewById(R.id.pendingOrder_time)).setText(addtime + "");
			((TextView)layout.findViewById(R.id.pendingOrder_count)).setText("" + Function.getFormatAmount(count));
			((TextView)layout.findViewById(R.id.pendingOrder_amount)).setText(moneySign + " " + formatDouble(totalprice));
			((TextView)layout.findViewById(R.id.pendingOrder_oper)).setText(operuser + "");
			// The row's view id is the database row id and its tag is the order id; the tag is
			// what selection, detail loading, lookup and removal use.
			layout.setId(id);
			layout.setTag(orderid);
			layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isDestroy) {
						setListOn(v);
					}
				}
			});
			vOrderList.addView(layout);
			// The first order is selected as soon as its row is added, which loads its details.
			if(i == 0) {
				setListOn(layout);
			}
			// The inflated row has no parent, so after addView its params are copied into
			// LinearLayout params to add a 5-pixel bottom gap between rows.
			ViewGroup.LayoutParams lps = layout.getLayoutParams();
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(lps);
			lp.setMargins(0, 0, 0, 5);
			layout.setLayoutParams(lp);
		}
	}
	
	// 挂单明细
	private void setOrderDetailList(List<ContentValues> detail) {
		// Builds one detail row per item into vDetailList, showing the list price and the paid
		// price side by side; the caller clears the list first.
		String moneySign = getResources().getString(R.string.tv_money_sign);
		LayoutInflater inflator = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int pendSize = detail.size();
		for ( int i = 0; i < pendSize; i++ ) {
			ContentValues row = detail.get(i);
			int id = row.getAsInteger("sd_id");
			String prodname = row.getAsString("sd_prodname");
			double count = DoubleMethod.round(row.getAsDouble("sd_sellamount"), 3);
			double sellprice = row.getAsDouble("sd_sellprice");
			double paidprice = row.getAsDouble("sd_paidprice");
			RelativeLayout layout = (RelativeLayout)inflator.inflate(R.layout.pending_order_detail_item, null);
			((TextView)layout.findViewById(R.id.pendingOrder_prodname)).setText(prodname + "");
			((TextView)layout.findViewById(R.id.pendingOrder_count)).setText("" + Function.getFormatAmount(count));
			((TextView)layout.findViewById(R.id.pendingOrder_fixprice)).setText(moneySign + " " + formatDouble(sellprice));
			((TextView)layout.findViewById(R.id.pendingOrder_salesprice)).setText(moneySign + " " + formatDouble(paidprice));
			// The detail row's tag is the detail row id, unlike order rows, which are tagged with
			// the order id.
			layout.setTag(id);
			vDetailList.addView(layout);
		}
	}
	
	private void getPendOrder() {
		DatabaseHelper dh = getDh();
		// State 1 selects the pending orders; the result replaces the list object that
		// onPostExecute reads.
		mPendOrder = ProductSellOrder.queryByState(dh.getDb(), 1);
		dbDestory(dh);
	}
	
	private void getOrderDetial() {
		DatabaseHelper dh = getDh();
		// With no selected order, mOrderDetail keeps its previous rows.
		if(vOrderList.getTag() != null && ((String)vOrderList.getTag()).length() > 0) {
			String orderid = (String)vOrderList.getTag();
			mOrderDetail = ProductSellOrderDetail.queryByOrderid(dh.getDb(), orderid);
		}
		dbDestory(dh);
	}
	
	/**
	 * Splits the filter button's tag into begin and end strings; returns an empty array when there
	 * is no tag and two empty strings when the tag has no comma.
	 */
	private static String[] getDates() {
		String[] ss;
		if(vFilter != null && vFilter.getTag() != null) {
			String dateStr = (String)vFilter.getTag();
			if(dateStr.indexOf(",") != -1) {
				// Java's split drops trailing empty strings, so a tag with an empty end gives a
				// one-element array, while an empty begin gives an empty first element.
				ss = dateStr.split("\\,");
			} else {
				String start = "", end = "";
				ss = new String[]{start, end};
			}
		} else {
			ss = new String[]{};
		}
		
		return ss;
	}
	
	/**
	 * Queries state-1 orders inside the filter range, widening the begin date to the start of its
	 * day and the end date to the last second of its day; a missing end part leaves the end bound
	 * empty.
	 */
	private void getFilterPending() {
		if(vFilter != null && vFilter.getTag() != null) {
			String[] date = getDates();
			
			String begin = "", end = "";
			if (date.length > 0) {
				begin = date[0] + " 00:00:00";
			}
			if (date.length > 1) {
				end = date[1] + " 23:59:59";
			}
			
			if (mPendOrder != null) {
				mPendOrder.clear();
			}
			DatabaseHelper dh = getDh();
			mPendOrder = ProductSellOrder.queryPauseOrderByTime(dh.getDb(), 1, begin, end);
			dbDestory(dh);
		}
	}
	
	// 初始化筛选框内容
	private void initFilterSelect() {
		// Fills the popup's begin and end buttons from the current range and wires them: each date
		// button opens the picker, and submit stores the shown dates as the new range and reloads.
		if (!isDestroy) {
			if (mFilterWindow != null && mFilterWindow.getContentView() != null) {
				RelativeLayout layout = (RelativeLayout)mFilterWindow.getContentView();
				final Button vBegin = (Button)layout.findViewById(R.id.pendingOrder_filter_begin);
				final Button vEnd = (Button)layout.findViewById(R.id.pendingOrder_filter_end);
				Button vSubmit = (Button)layout.findViewById(R.id.pendingOrder_filter_sumbit);
				if (vBegin != null) {
					if (vFilter.getTag() != null) {
						String dateStr = (String)vFilter.getTag();
						String[] ss;
						if(dateStr.indexOf(",") != -1) {
							ss = dateStr.split("\\,");
						} else {
							String start = "", end = "";
							ss = new String[]{start, end};
						}
						// Guarded because the tag may split into fewer than two parts, in which
						// case the layout's own button text stays.
						if (ss.length > 0) vBegin.setText(ss[0]);
						if (ss.length > 1) vEnd.setText(ss[1]);
					}
	
					vBegin.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The clicked button and the half of the range are kept in the static
							// fields that DatePickerFragment reads when it opens and writes to
							// when a date is set.
							vTime = (Button) v;
							vTimeNav = "begin";
							DialogFragment newFragment = new DatePickerFragment();
							newFragment.show(getFragmentManager(), "StartPicker");
						}
					});
	
					vEnd.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							vTime = (Button) v;
							vTimeNav = "end";
							DialogFragment newFragment = new DatePickerFragment();
							newFragment.show(getFragmentManager(), "StartPicker");
						}
					});
	
					vSubmit.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							String begin = vBegin.getText().toString().trim();
							String end = vEnd.getText().toString().trim();
							// The picker only changes the button text; the range is committed
							// here, as "begin,end" in the buttons' yyyy-MM-dd text, before the
							// filtered query runs.
							vFilter.setTag(begin + "," + end);
							hideFilterWindow();
							new asyncTask().execute(ASYNCTASK_KEY_QUERYFILTER);
						}
					});
				}
			}
		}
	}
	
	/**
	 * Creates a new focusable popup on every click and fills it before showing it.
	 */
	private void showFilterWindow() {
		if (!isDestroy) {
			// 顶层
			RelativeLayout mSpinner = (RelativeLayout)LayoutInflater.from(getActivity()).inflate(R.layout.pending_order_filter, null);
			mFilterWindow = new PopupWindow(mSpinner, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			mFilterWindow.setAnimationStyle(R.style.PopupAnimation);
			mFilterWindow.setBackgroundDrawable(new ColorDrawable(0));
			mFilterWindow.setOutsideTouchable(true);
			mFilterWindow.setClippingEnabled(true);
			mFilterWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
			mFilterWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			
			initFilterSelect();
			// The negative vertical offset equal to the filter button's height places the popup
			// over the button instead of below it.
			mFilterWindow.showAsDropDown(vFilter, 0, 0 - vFilter.getHeight());
		}
	}
	
	// 隐藏筛选框
	private void hideFilterWindow() {
		// Nulling the reference lets initFilterSelect's guard skip a dismissed window.
		if (mFilterWindow != null) {
			mFilterWindow.dismiss();
			mFilterWindow = null;
		}
	}
	
	/**
	 * Marks the fragment destroyed so pending handler messages, tasks and clicks stop touching
	 * views, and closes the prompt, toast and loading indicator.
	 */
	private void destroy() {
		isDestroy = true;
		if (mPrompt != null) {
			mPrompt.dismiss();
		}
		if (mToast != null) {
			mToast.cancel();
		}
		removeLoading();
		if (mPendOrder != null) {
			mPendOrder.clear();
		}
	}
	
	public void onDestroy() {
		destroy();
		super.onDestroy();
	}
	
	/** 使用Fragment DialogFragment
	 * DatePickerFragment extends DialogFragment implements OnDateSetListener
	 */
	public static class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {
		/**
		 * Starts the dialog on the date stored for the half that opened it, or on today when that
		 * part is missing or has no "-" after its first character.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Calendar c = Calendar.getInstance();
			
			if(vFilter != null && vFilter.getTag() != null) {
				String[] date = getDates();
				String[] d = new String[]{"", "", ""};
				if (date.length > 0 && vTimeNav == "begin"
						&& date[0].length() > 0 && date[0].indexOf("-") > 0) {
					d = date[0].split("-");
				}
				if (date.length > 0 && vTimeNav == "end"
						&& date[1].length() > 0 && date[1].indexOf("-") > 0) {
					d = date[1].split("-");
				}
				if (d[0].length() > 0) {
					c.set(Calendar.YEAR, Integer.valueOf(d[0]));
				}
				if (d.length > 1 && d[1].length() > 0) {
					// The stored month is 1-based text while Calendar.MONTH is 0-based, so "03"
					// becomes 2.
					c.set(Calendar.MONTH, Integer.valueOf(d[1]) - 1);
					
					if (d.length > 2 && d[2].length() > 0) {
						c.set(Calendar.DAY_OF_MONTH, Integer.valueOf(d[2]));
					}
				}
			}
			
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		/**
		 * Writes the chosen date in yyyy-MM-dd onto the button that opened the dialog; the month
		 * arrives 0-based, matching Calendar.MONTH.
		 */
		public void onDateSet(DatePicker view, int year, int month, int day) {
			if (vTime != null) {
				Calendar c = Calendar.getInstance();
				c.set(Calendar.YEAR, year);
				c.set(Calendar.MONTH, month);
				c.set(Calendar.DAY_OF_MONTH, day);
				Date date = c.getTime();
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				vTime.setText(formatter.format(date));
			}
		}
	}
	
	/**
	 * Hands the selected order id back to the calling activity with RESULT_OK and closes it with a
	 * slide-out animation.
	 */
	private void unlock() {
		Intent intent = new Intent();
		String orderid = "";
		if(vOrderList.getTag() != null) {
			orderid = (String)vOrderList.getTag();
		}
		intent.putExtra(PARAMETER_ORDERID, orderid);
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
		getActivity().overridePendingTransition(0, R.anim.goout_right);
	}
	
	/**
	 * Returns the position of the order row whose tag equals the id, or -1 when none matches.
	 */
	private int findOrderByOrderList(String orderid) {
		int index = -1;
		for (int i = 0; i < vOrderList.getChildCount(); i++) {
			if (vOrderList.getChildAt(i) != null && vOrderList.getChildAt(i).getTag() != null) {
				String tagOrder = (String) vOrderList.getChildAt(i).getTag();
				if (tagOrder.equals(orderid)) {
					return i;
				}
			}
		}
		return index;
	}
	
	/**
	 * Runs on the UI thread after a delete: on failure it only shows a tip; on success it removes
	 * the row at the given index and moves the selection to the new first row.
	 */
	private void updateRemoveUi(final String orderid, final Boolean delete,
			final int index) {
		if (!isDestroy) {
			if (!delete) {
				showTips(getResources().getString(R.string.pendingOrder_remove_fail));
			} else {
				if(vOrderList != null && vOrderList.getChildCount() > index && index >= 0) {
					vOrderList.removeViewAt(index);
					
					// The detail list is cleared when the removed id is the same object as the
					// selected tag, which holds when the removal came from onFinishClick.
					if (vOrderList.getTag() != null && (String)vOrderList.getTag() == orderid && vDetailList != null) {
						vDetailList.removeAllViews();
					}
					
					// The first remaining row becomes the selection and its details are loaded; an
					// empty list leaves no selection.
					if (vOrderList.getChildCount() > 0) {
						String orderidNew = (String)((RelativeLayout)vOrderList.getChildAt(0)).getTag();
						setListOn((RelativeLayout)vOrderList.getChildAt(0));
						vOrderList.setTag(orderidNew);
						
						// 展开明细
						new asyncTask().execute(ASYNCTASK_KEY_QUERYDETAIL);
					} else {
						vOrderList.setTag(null);
					}
				}
				showTips(getResources().getString(R.string.pendingOrder_remove_suc));
			}
		}
	}
	
	/**
	 * Deletes an order and its detail rows on a plain thread inside one database transaction, then
	 * reports back to the UI thread.
	 */
	private void removeSendOrder(final String orderid) {
		new Thread() {
			public void run() {
				Boolean result = true;
				DatabaseHelper dh = getDh();
				// The detail delete is attempted only if the order delete succeeded.
				dh.getDb().beginTransaction();
				if (!ProductSellOrder.deleteByOrderid(dh.getDb(), orderid)) {
					result = false;
				}
				if (result) {
					if (!ProductSellOrderDetail.deleteByOrderid(dh.getDb(), orderid)) {
						result = false;
					}
				}
				int i = -1;
				// The row index is found before the transaction ends so updateRemoveUi knows which
				// row to drop.
				if (result) {
					i = findOrderByOrderList(orderid);
					dh.getDb().setTransactionSuccessful();
				}
				// Without setTransactionSuccessful, endTransaction rolls back, so a failed detail
				// delete also restores the order row.
				dh.getDb().endTransaction();
				dbDestory(dh);
				
				final Boolean delete = result;
				final int index = i;
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						updateRemoveUi(orderid, delete, index);
					}
				});
			}
		}.start();
	}
	
	/**
	 * The back button, relabeled unlock by resetTop, returns the selected order to the caller.
	 */
	@Override
	public void onBackClick() {
		unlock();
	}
	
	@Override
	public void onConfirmClick() {
		
	}
	
	/**
	 * The finish button, relabeled remove by resetTop, asks for confirmation and deletes the
	 * selected order; nothing happens when no order is selected.
	 */
	@Override
	public void onFinishClick() {
		String orderid = "";
		if(vOrderList.getTag() != null) {
			orderid = (String)vOrderList.getTag();
		}
		if(orderid.trim().length() > 0) {
			final String orderids = orderid;
			mPrompt = new Prompt(getActivity(), vFilter).setSureButton(getResources().getString(R.string.confirm),
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							removeSendOrder(orderids);
						}
					}).setCloseButton(getResources().getString(R.string.close), null)
					.setText(getResources().getString(R.string.pendingOrder_confirm_remove)).show();
		}
	}
	
	@Override
	public void onCloseClick() {
		
	}
	
	/**
	 * Relabels the top bar and sets the page title; skipped once destroyed.
	 */
	@Override
	public void onTitle() {
		if (!isDestroy) {
			resetTop();
			((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.pendingOrder_title));
		}
	}
	
	/**
	 * Returns a fixed name rather than the runtime class name.
	 */
	@Override
	public String getClassName() {
		return "PendingOrder";
	}
	
	@Override
	public void setResults(Bundle bundle) {
		
	}
}
