/*
 * Shows a pull-to-refresh list of advance-sale orders, fetched a page at a time from
 * Ini._API_SERVER_CHAIN and filtered by order state. A fetch runs in MyThread, which posts a
 * signed queryAdvance request, stores the parsed reply in bd and passes a message code to
 * setDelayMessage. The handler built in initDelay turns that code into an error prompt, a "no more
 * data" page rollback, or an asyncTask run. That task parses bd into mNewOrders off the UI thread,
 * then in onPostExecute replaces or appends to mOrders depending on isFirst before refreshing the
 * adapter. STATE_ORDERS, isFirst, currentHeadPage, bd and isNetwork are shared across these
 * threads, and isDestroy, set in onDestroyView, makes each later callback do nothing.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.NetworkUtils;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.AdvanceSales;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreSales extends BasicFragment {

	/**
	 * Message code for a failed request. It differs from the three state codes, so the handler's
	 * switch can tell an error apart from a successful load.
	 */
	private final int REQUEST_ERROR = 9527;
	/**
	 * The three state codes serve as message codes, asyncTask parameters and the AS_ORDERSTATUS
	 * value. MyThread never sends RESULT_ALL_ORDERS as a status; it leaves the key out instead.
	 */
	private final int RESULT_COMPLETE_ORDERS = 200;//已完成
	private final int RESULT_UNFINISHED_ORDERS = 0;//未完成
	private final int RESULT_ALL_ORDERS = 1;//全部
	/**
	 * Filter currently in force. Pull refreshes and returns from the new or detail screens reuse
	 * it, and only the three filter buttons change it.
	 */
	private int STATE_ORDERS = RESULT_ALL_ORDERS;
	private String moneySign = "￥";
	public final static int _RESULT_DETAIL = 1;
	public final static int _SET_DANGBAN = 6;
	public final int _RESULT_NEW = 0;
	/**
	 * Checked by the handler, threads, task and adapter so that nothing touches views or resources
	 * after destroy() has run.
	 */
	private Boolean isDestroy = false;
	/**
	 * Delay passed with every message code that MyThread hands to setDelayMessage.
	 */
	private final static int DELAYRUN_TIME_DEFAULT = 300;
	private ListAdapter mAdater;
	/**
	 * Reply from HttpConnect.urlConnectPost. Element 0 is read as an integer status, where 0 means
	 * failure, and element 1 is the body that JsonParser turns into bd.
	 */
	private String[] result;
	/**
	 * Latest parsed reply, written by MyThread and read by the handler (its "mesg" text) and by
	 * queryPreSales (the order rows).
	 */
	private Bundle bd;
	private PopupWindow mFilterWindow = null;
	private Button vPreSaleFilter;
	private Button vPreSaleNew;
	private RelativeLayout lProgress;
	private PullToRefreshListView mPullToRefreshListView;
	private ListView vProductList;
	private boolean isUpPull = false;
	/**
	 * mOrders backs the adapter. mNewOrders holds only the rows of the latest reply until
	 * onPostExecute merges them in and clears it.
	 */
	private List<ContentValues> mOrders;
	private List<ContentValues> mNewOrders;
	private final int mList_Max = 60;
	/**
	 * Page cursor sent as AS_CURSOR on pull-up. It is rolled back when a page comes back empty and
	 * reset to 0 on every fresh load.
	 */
	private int currentHeadPage = 0;
	/**
	 * Sent as AS_MAX, so each request asks for up to 10 rows.
	 */
	private final int Request_Max = 10;
	private RelativeLayout preSale_titlenav;
	/**
	 * isFirst true means the next result replaces the list, and false means it is appended.
	 * isNetwork is true when the last connectivity check found no connection.
	 */
	private boolean isFirst, isNetwork = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	PullToRefreshBase.OnRefreshListener2<ListView> onListener2 = new PullToRefreshBase.OnRefreshListener2<ListView>() {

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			isFirst = true;
			isUpPull = false;
			// Pull-down reloads from cursor 0 with the current filter, so the result replaces the
			// whole list.
			new MyThread(STATE_ORDERS, Request_Max, 0).start();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			isFirst = false;
			isUpPull = true;
			// Pull-up advances the cursor before sending it. The first pull-up sends 1, the next
			// sends 2, and so on, and the result is appended.
			new MyThread(STATE_ORDERS, Request_Max, ++currentHeadPage).start();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.pre_sale, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The two init methods must run before showProgress, which uses lProgress and
		// mPullToRefreshListView. initDelay creates the handler before the first request is
		// started.
		isDestroy = false;
		initView();
		initPullToRefreshListView();
		showProgress();
		initDelay();
		setQueryPreSalesDelayMessage();
	}

	@SuppressLint("HandlerLeak")
	private void initDelay() {
		// Runs on the UI thread and interprets the message code from MyThread. Network failure is
		// checked first, then an empty page, then the code itself.
		mDelay = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String megs = "";
				if (!isDestroy) {
					if (isNetwork) {
						removeLoading();
						showPrompt("" + getResources().getString(R.string.network_error));
					} else {
						if (bd != null && bd.containsKey("mesg"))megs = bd.getString("mesg");
						// "[{}]" on a pull-up means the server had no rows past the cursor. For
						// example, cursor 3 returning "[{}]" puts currentHeadPage back to 2, so
						// the next pull-up asks for 3 again.
						if (megs.equals("[{}]") && !isFirst) {
							if (currentHeadPage != 0) {
								currentHeadPage--;
							} else {
								currentHeadPage = 0;
							}
							mPullToRefreshListView.onRefreshComplete();
							showPrompt("没有更多数据");
						} else {
							// The order-state codes start the parse in asyncTask. REQUEST_ERROR
							// shows the server's "mesg" text and restores the list view, because
							// no parse will follow.
							switch (msg.what) {
							case RESULT_UNFINISHED_ORDERS:
								new asyncTask().execute(RESULT_UNFINISHED_ORDERS);
								break;
							case RESULT_COMPLETE_ORDERS:
								new asyncTask().execute(RESULT_COMPLETE_ORDERS);
								break;
							case RESULT_ALL_ORDERS:
								new asyncTask().execute(RESULT_ALL_ORDERS);
								break;
							case REQUEST_ERROR:
								showPrompt("" + megs);
								removeLoading();
								hideProgress();
								mPullToRefreshListView.onRefreshComplete();
								break;
							}
						}
					}
				}
			}
		};
	}
	
	private void showLoding(String mesg) {
		// The Loading overlay is created once, lazily, on the parent of the title bar, and is then
		// reused with new text.
		if (mLoading == null) {
			mLoading = new Loading(getActivity(),
					(View) preSale_titlenav.getParent());
		}
		mLoading.setText(mesg);
		mLoading.show();
	}

	private void showPrompt(String mesg) {
		// Any earlier prompt is dismissed first, so at most one prompt, anchored to the filter
		// button, is shown at a time.
		if (mPrompt != null) {
			mPrompt.dismiss();
			mPrompt = null;
		}
		mPrompt = new Prompt(getActivity(), vPreSaleFilter).setText(mesg)
				.setSureButton("确定", null).show();
	}
	
	private void showProgress() {
		lProgress.setVisibility(View.VISIBLE);
		mPullToRefreshListView.setVisibility(View.GONE);
	}

	private void hideProgress() {
		mPullToRefreshListView.setVisibility(View.VISIBLE);
		lProgress.setVisibility(View.GONE);
	}
	
	private void initView() {
		lProgress = (RelativeLayout) getActivity().findViewById(R.id.preSale_progress);
		vPreSaleFilter = (Button) getActivity().findViewById(R.id.preSale_filter);
		vPreSaleNew = (Button) getActivity().findViewById(R.id.preSale_new);
		preSale_titlenav = (RelativeLayout) getActivity().findViewById(R.id.preSale_titlenav);
		// -2 matches none of the filter option tags, so initFilterSelect highlights "All" until
		// the user picks a filter.
		vPreSaleFilter.setTag(-2);
		moneySign = getResources().getString(R.string.tv_money_sign);
		vPreSaleNew.setOnClickListener(new Clicks());
		vPreSaleFilter.setOnClickListener(new Clicks());
	}
	
	@SuppressLint("NewApi")
	private void initPullToRefreshListView() {
		mPullToRefreshListView = (PullToRefreshListView) getActivity().findViewById(R.id.presales_PullToRefreshListView);
		mPullToRefreshListView.setOnRefreshListener(onListener2);
		// The proxy with start false and end true relabels only the bottom (pull-up) loading
		// layout.
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉中");
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("刷新中");
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("释放刷新");
		vProductList = mPullToRefreshListView.getRefreshableView();
		vProductList.setDivider(getResources().getDrawable(R.color.bgcolor_windowbg));
		vProductList.setDividerHeight(6);
	}
	
	private void setQueryPreSalesDelayMessage() {
		isFirst = true;
		// The initial load and the _SET_DANGBAN return always fetch all orders from cursor 0,
		// whatever STATE_ORDERS holds.
		new MyThread(RESULT_ALL_ORDERS, Request_Max, 0).start();
	}
	
	/**
	 * Trims trailing zeros after a decimal point, then a bare trailing point: "12.50" becomes
	 * "12.5" and "30.0" becomes "30". A string without a dot, or one starting with the dot, is
	 * returned unchanged.
	 */
	public static String subZeroAndDot(String s) {
		if (s.indexOf(".") > 0) {
			s = s.replaceAll("0+?$", "");
			s = s.replaceAll("[.]$", "");
		}
		return s;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	
	public class ListAdapter extends BaseAdapter {
		private  LayoutInflater mInflater;
		private  Context mContext;

		public ListAdapter(Context context) {
			this.mContext = context;
			this.mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public  int getCount() {
			// An empty or null mOrders gives zero rows, so getView only runs for indexes inside
			// mOrders.
			return mOrders != null ? mOrders.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Uses the holder pattern. A recycled row keeps its looked-up views in the tag, and
			// only its text, tags and listener are rewritten.
			if (!isDestroy && mOrders != null) {
				ViewHolder holder;
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.pre_sale_item, null);
					holder.vMain = (RelativeLayout) convertView.findViewById(R.id.preSale_item_main);
					holder.vName = (TextView) convertView.findViewById(R.id.preSale_item_prodname_label);
					holder.vTime = (TextView) convertView.findViewById(R.id.preSale_item_addtime_label);
					holder.vCount = (TextView) convertView.findViewById(R.id.preSale_item_count_label);
					holder.vDeposit = (TextView) convertView.findViewById(R.id.preSale_item_deposit_label);
					holder.vBalandue = (TextView) convertView.findViewById(R.id.preSale_item_balance_due_label);
					holder.vOper = (TextView) convertView.findViewById(R.id.preSale_item_oper_label);
					holder.vCheck = (Button) convertView.findViewById(R.id.preSale_item_operstate_label);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				// Concatenating with "" turns a missing value into the text "null" instead of a
				// null reference.
				String orderid = (""+mOrders.get(position).getAsString("as_orderid")).trim();
				String prodname = (""+mOrders.get(position).getAsString("as_prodname")).trim();
				String prodcode = (""+mOrders.get(position).getAsString("as_prodcode")).trim();
				if (prodcode.equals("null")) {
				}
				String addtime = mOrders.get(position).getAsString("as_addtime");
				double count = mOrders.get(position).getAsDouble("as_amount");
				double deposit = mOrders.get(position).getAsDouble("as_advancepay");
				String oper = mOrders.get(position).getAsString("as_operuser");
				// Keeps only the last four characters of the operator name, so "cashier01" is
				// shown as "er01".
				if (oper.length() > 4) {
					oper = oper.substring(oper.length() - 4, oper.length());
				}
				int state = mOrders.get(position).getAsInteger("as_state");
 				holder.vName.setText(prodname);
				holder.vTime.setText(addtime);
				holder.vCount.setText(Function.getFormatAmount(count));
				// The deposit goes through subZeroAndDot and back to a double before formatting. A
				// deposit of 30.0 is shown as the money sign followed by "30.00".
				holder.vDeposit.setText(moneySign+ " "+ new DecimalFormat("0.00").format(Double.valueOf(subZeroAndDot(""+deposit))));
				holder.vBalandue.setText(moneySign+ " "+ new DecimalFormat("0.00").format(mOrders.get(position).getAsDouble("as_restpay")));
				holder.vOper.setText(oper);
				// The order id rides on the name label's tag. The button's click handler reads it
				// back from there, so a recycled row always opens its current order.
				holder.vName.setTag(orderid);
				holder.vCheck.setTag(state);
				holder.vCheck.setText(getActionString(state));
				holder.vCheck.setBackgroundResource(getActionBackground(state));
				holder.vCheck.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY","PreSaleDetail");
						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intent.setClass(getActivity(), WindowActivity.class);
						Bundle bd = new Bundle();
						// Finds the name label in the button's parent layout and reads its tag.
						// The button must stay a direct child of the layout that holds that label.
						bd.putString("orderid",""+ ((TextView) ((RelativeLayout) v.getParent()).findViewById(R.id.preSale_item_prodname_label)).getTag());
						intent.putExtra("com.solritro.food.pages.WindowActivity.PARAMETER",bd);
						// A non-cancel result from the detail screen reloads the list in
						// onActivityResult.
						startActivityForResult(intent,_RESULT_DETAIL);
						getActivity().overridePendingTransition(
								R.anim.goin_right, 0);
					}
				});
			}
			return convertView;
		}

		public final class ViewHolder {
			public RelativeLayout vMain;
			public TextView vName;
			public TextView vTime;
			public TextView vOper;
			public TextView vCount;
			public TextView vDeposit;
			public TextView vBalandue;
			public Button vCheck;
		}
	}

	private void setListAdapter() {
		// The adapter is created and attached only once. Later loads just call
		// notifyDataSetChanged on the same instance.
		if (!isDestroy && mAdater == null) {
			mAdater = new ListAdapter(getActivity());
			vProductList.setAdapter(mAdater);
		}
	}
	
	private void getCompleteFresh(){
		// Ends the refresh animation and disables pulling. onPostExecute re-enables pull-up only
		// when rows exist.
		mPullToRefreshListView.onRefreshComplete();
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
	}

	/**
	 * Runs on the AsyncTask worker thread and collects the rows from bd into mNewOrders, which
	 * onPostExecute moves into mOrders on the UI thread. Backslashes are removed from
	 * the payload before it is parsed as a JSON array.
	 */
	private void queryPreSales() {
		// When offline it only sets isNetwork and leaves mNewOrders as it was, so onPostExecute
		// shows the network tip instead of merging.
		if (!NetworkUtils.isConnectInternet(getActivity())) {
			isNetwork = true;
		} else {
			if (!isDestroy) {
				List<ContentValues> rows = new ArrayList<ContentValues>();
				// mNewOrders is assigned before parsing. A reply that fails to parse therefore
				// still yields an empty or partial list rather than an older one.
				mNewOrders = rows;
				JSONArray arrJson;
				String strData = bd.getString("mesg").replace("\\", "");
				if (!strData.equals("")) {
					try {
						arrJson = new JSONArray(strData);
						for (int i = 0; i < arrJson.length(); i++) {
							ContentValues cv = new ContentValues();
							JSONObject obj = arrJson.getJSONObject(i);
							// A row without as_state (the "[{}]" empty page has one) ends parsing.
							// Rows already collected are kept, and the cursor is stepped back
							// unless it is already 0.
							if(obj.isNull("as_state")){
								if(currentHeadPage != 0){
									currentHeadPage--;
									return;
								}else{
									currentHeadPage = 0;
									return;
								}
							}
							// Each getter throws JSONException for a missing or mistyped key. The
							// catch below then leaves only the rows parsed before the bad one.
							cv.put("as_state", obj.getInt("as_state"));
							cv.put("as_operuser",obj.getString("as_operuser"));
							cv.put("as_prodname",obj.getString("as_prodname"));
							cv.put("as_prodcode",obj.getString("as_prodcode"));
							cv.put("as_addtime", obj.getString("as_addtime"));
							cv.put("as_totalprice",obj.getDouble("as_totalprice"));
							cv.put("as_restpay", obj.getDouble("as_restpay"));
							cv.put("as_advancepay",obj.getDouble("as_advancepay"));
							cv.put("as_likecode", obj.getString("as_likecode"));
							cv.put("as_orderid", obj.getString("as_orderid"));
							cv.put("as_amount", obj.getDouble("as_amount"));
							rows.add(cv);
						}
					}catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private void initFilterSelect(LinearLayout mSpinner) {
		Button vAll = (Button) mSpinner.findViewById(R.id.preSale_filter_all);
		Button vHandle = (Button) mSpinner.findViewById(R.id.preSale_filter_handle);
		Button vUnHandle = (Button) mSpinner.findViewById(R.id.preSale_filter_unhandle);
		// These tags only decide which option is highlighted when the popup reopens. The request
		// state comes from which button id was clicked, not from the tag.
		vAll.setTag(0);
		vUnHandle.setTag(1);
		vHandle.setTag(AdvanceSales.VALUE_STATE_ADDCODE);
		// The filter button's tag holds the last chosen option's tag, so that option is drawn
		// orange; any other value highlights "All".
		if(vPreSaleFilter.getTag() != null){
			int tag = (Integer) vPreSaleFilter.getTag();
			if(tag == AdvanceSales.VALUE_STATE_ADDCODE){
				vHandle.setTextColor(getResources().getColor(R.color.text_orange));
			}else if(tag == 1){
				vUnHandle.setTextColor(getResources().getColor(R.color.text_orange));
			}else{
				vAll.setTextColor(getResources().getColor(R.color.text_orange));
			}
		}
		vAll.setOnClickListener(new Clicks());
		vHandle.setOnClickListener(new Clicks());
		vUnHandle.setOnClickListener(new Clicks());
	}

	private void showFilterWindow() {
		if (!isDestroy) {
			LinearLayout mSpinner = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.pre_sale_filter_spinner, null);
			// A new popup is built on each open, and it is focusable so it takes touches from the
			// page.
			mFilterWindow = new PopupWindow(mSpinner, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT, true);
			mFilterWindow.setAnimationStyle(R.style.PopupAnimation);
			// PopupWindow needs a background drawable, here transparent, before outside touches
			// can dismiss it.
			mFilterWindow.setBackgroundDrawable(new ColorDrawable(0));
			mFilterWindow.setOutsideTouchable(true);
			mFilterWindow.setClippingEnabled(true);
			mFilterWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
			mFilterWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			initFilterSelect(mSpinner);
			// The negative y offset of the button's height places the popup over the filter button
			// instead of below it.
			mFilterWindow.showAsDropDown(vPreSaleFilter, 0,0 - vPreSaleFilter.getHeight());
		}
	}

	private void hideFilterWindow() {
		if (mFilterWindow != null) {
			mFilterWindow.dismiss();
			mFilterWindow = null;
		}
	}

	@Override
	public void onActivityResult(final int reqCode, final int resCode,Intent data) {
		if (!isDestroy) {
			// A result code of 0 (cancelled) is ignored, and any other code is acted on. The
			// new-order case also shows the progress view, while the detail case reloads quietly.
			if (resCode != 0) {
				if (reqCode == _RESULT_NEW) {
					showProgress();
					isFirst = true;
					new MyThread(STATE_ORDERS, Request_Max, 0).start();
				} else if (reqCode == _RESULT_DETAIL) {
					isFirst = true;
					new MyThread(STATE_ORDERS, Request_Max, 0).start();
				} else if (reqCode == _SET_DANGBAN) {
					Boolean result = false;
					// The "result" extra defaults to false when absent, which finishes the host
					// activity.
					if (data.getExtras().containsKey("result")) {
						result = data.getExtras().getBoolean("result");
					}
					if (!result) {//取消结账，退回前一页
						getActivity().finish();
					} else {
						setQueryPreSalesDelayMessage();
					}
				}
			}
		}
	}

	private String getActionString(int state) {
		String actionStr = getResources().getString(R.string.preSale_state_confirm);//订金确认中
		// VALUE_STATE_SEND and VALUE_STATE_ADDCODE get their own label. Every other state falls
		// back to the confirm label, and getActionBackground maps the same states to orange, gray
		// and red.
		if (state == AdvanceSales.VALUE_STATE_SEND) {
			actionStr = getResources().getString(R.string.preSale_state_addcode);//待补码
		} else if (state == AdvanceSales.VALUE_STATE_ADDCODE) {//待取货
			actionStr = getResources().getString(R.string.preSale_state_checkout);
		}
		return actionStr;
	}

	private int getActionBackground(int state) {
		int background = R.drawable.button_red_xml;
		if (state == AdvanceSales.VALUE_STATE_SEND) {
			background = R.drawable.button_orange_xml;
		} else if (state == AdvanceSales.VALUE_STATE_ADDCODE) {
			background = R.drawable.button_gray_def_xml;
		}
		return background;
	}

	private class Clicks implements View.OnClickListener {
		@Override
		public void onClick(final View v) {
			if (!isDestroy) {
				removeLoading();
				closeShoftInputMode();
				switch (v.getId()) {
				// Opens WindowActivity on the new-order page with _RESULT_NEW, so returning with a
				// result reloads the list.
				case R.id.preSale_new:
					Intent intent = new Intent();
					intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "PreSaleNew");
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.setClass(getActivity(), WindowActivity.class);
					startActivityForResult(intent, _RESULT_NEW);
					getActivity().overridePendingTransition(R.anim.goin_right,0);
					break;
				case R.id.preSale_filter:
					showFilterWindow();
					break;
				case R.id.preSale_filter_all:
					// Each filter option sets isFirst so the reply replaces the list, copies its
					// tag and label onto the filter button, and requests cursor 0.
					isFirst = true;
					// STATE_ORDERS has to stay in step with the request sent below.
					STATE_ORDERS = RESULT_ALL_ORDERS;
					if(v.getTag() != null){
						vPreSaleFilter.setTag((Integer)v.getTag());
						vPreSaleFilter.setText(((TextView) v).getText().toString().trim());
					}
					hideFilterWindow();
					showProgress();
					new MyThread(RESULT_ALL_ORDERS, Request_Max, 0).start();
					break;
				case R.id.preSale_filter_handle:
					isFirst = true;
					STATE_ORDERS = RESULT_COMPLETE_ORDERS;
					if(v.getTag() != null){
						vPreSaleFilter.setTag((Integer)v.getTag());
						vPreSaleFilter.setText(((TextView) v).getText().toString().trim());
					}
					hideFilterWindow();
					showProgress();
					new MyThread(RESULT_COMPLETE_ORDERS, Request_Max, 0).start();
					break;
				case R.id.preSale_filter_unhandle:
					isFirst = true;
					STATE_ORDERS = RESULT_UNFINISHED_ORDERS;
					if(v.getTag() != null){
						vPreSaleFilter.setTag((Integer)v.getTag());
						vPreSaleFilter.setText(((TextView) v).getText().toString().trim());
					}
					showProgress();
					hideFilterWindow();
					new MyThread(RESULT_UNFINISHED_ORDERS, Request_Max, 0).start();
					break;
				}
			}
		}
	}

	private void destroy() {
		if (mOrders != null) {
			// Clears the shared list and sets isDestroy before the view goes away, so in-flight
			// threads and tasks see it and stop.
			mOrders.clear();
			mOrders = null;
		}
		isDestroy = true;
		mDelay = null;
		removeLoading();
	}

	@Override
	public void onDestroyView() {
		// destroy() runs before super so the guards are set while the views still exist.
		destroy();
		super.onDestroyView();
		System.gc();
	}

	private String getPostParam(String act, String p, String sign) {
		// Builds the form body, for example "act=queryAdvance&p=...&sign=...&r=0.42". The random r
		// makes each body differ.
		return "act=" + act + "&p=" + p + "&sign=" + sign + "&r="+ Math.random();
	}

	
	private class MyThread extends Thread {
		/**
		 * page carries the row limit sent as AS_MAX, and count carries the cursor sent as
		 * AS_CURSOR.
		 */
		int state, page, count;
		public MyThread(int state, int page, int count) {
			this.state = state;
			this.page = page;
			this.count = count;
		}
		@Override
		public void run() {
			super.run();
			if (!isDestroy) {
				// isNetwork is refreshed on every run, so the handler and onPostExecute see the
				// result of the latest check.
				if (!NetworkUtils.isConnectInternet(getActivity())) {
					isNetwork = true;
				} else {
					isNetwork = false;
				}
				Map<String, Object> map = new HashMap<String, Object>();
				int versioncode = Function.getVersionCode(getActivity());
				String versionname = Function.getVersionName(getActivity());
				Bundle userBundle = UserAuth.getLoginInfo();
				int merchantid = userBundle.getInt("merchantid");
				String oper = userBundle.getString("user");
				String mDeviceid = userBundle.getString("deviceid");
				int storeid = userBundle.getInt("storeid");
				map.put("APPVERSION", versioncode + "_" + versionname);
				map.put("APPOS", "android_pad_food");
				map.put("OPER", oper);
				map.put("DEVICEID", mDeviceid);
				map.put("AS_MERCHANTID", merchantid);
				map.put("AS_STOREID", storeid);
				map.put("AS_MAX", page);
				map.put("AS_CURSOR", count);
				// The status filter is only added for the unfinished (0) and complete (200)
				// states; "all" omits the key.
				if(state != RESULT_ALL_ORDERS)map.put("AS_ORDERSTATUS", state);
				map.put("AS_STARTDATE", "");
				map.put("AS_ENDDATE", "");
				String act = "queryAdvance";
				// The signature is computed over the act name and the same parameter map that
				// Function.getP encodes into p.
				String sign = Function.getSign(act, map);
				String temp = getPostParam(act, Function.getP(map), sign);
				result = HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN, temp);
				bd = JsonParser.parseHttpRes(result[1]);
				int what = 0;
				// A zero transport status, or a reply whose "state" is not 1, becomes
				// REQUEST_ERROR. Otherwise the requested state code is reported.
				if (Integer.valueOf(result[0]) == 0) {
					what = REQUEST_ERROR;
				} else if (bd.getInt("state") == 1) {
					what = state;
				} else {
					what = REQUEST_ERROR;
				}
				// isDestroy is checked again because the blocking request may outlast the view.
				if (!isDestroy) {
					setDelayMessage(what, DELAYRUN_TIME_DEFAULT);
				}
			}
		}
	}
	
	
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {
		@Override
		protected Bundle doInBackground(Integer... params) {
			// "what" echoes the state code so onPostExecute knows to refresh the adapter. An
			// unknown code leaves it out.
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);
			if (!isDestroy) {
				switch (params[0]) {
				case RESULT_UNFINISHED_ORDERS:
					bundle.putInt("what", RESULT_UNFINISHED_ORDERS);
					queryPreSales();
					break;
				case RESULT_COMPLETE_ORDERS:
					bundle.putInt("what", RESULT_COMPLETE_ORDERS);
					queryPreSales();
					break;
				case RESULT_ALL_ORDERS:
					bundle.putInt("what", RESULT_ALL_ORDERS);
					queryPreSales();
					break;
				}
			}
			return bundle;
		}

		@Override
		protected void onPostExecute(Bundle res) {
			if (!isDestroy){
			// queryPreSales sets isNetwork when offline, so the tip replaces the merge and list
			// update.
			if (isNetwork) {
				showTips("" +getResources().getString(R.string.network_error));
			}else{	
				hideProgress();
				removeLoading();
				// Pulling is disabled first and set again below, so it ends up enabled only for a
				// non-empty list.
				getCompleteFresh();
				if (mNewOrders != null) {
					if (mOrders == null)
						mOrders = new ArrayList<ContentValues>();
					// A fresh load replaces the rows and restarts paging. A page load (isFirst
					// false) appends to them.
					if (isFirst) {
						mOrders.clear();
						currentHeadPage = 0;
					}
					// For example, a first load of 10 rows followed by a pull-up returning 10 more
					// leaves 20 rows, while a pull-down resets to the 10 from the new reply.
					mOrders.addAll(mNewOrders);
					mNewOrders = null;
				}
				int what= -1;
				if(res.containsKey("what"))what = res.getInt("what");
				// PULL_FROM_END leaves only pull-up paging available once rows exist. An empty
				// list shows the no-order tip and disables pulling.
				if(mOrders != null && mOrders.size() > 0){
					mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
				}else{
					showTips(""+getResources().getString(R.string.wholeSaleNew_no_order));
					mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
				}
				// Every state code gets the same handling. The adapter is attached on first use,
				// then told its data changed.
				switch (what) {
				case RESULT_UNFINISHED_ORDERS:
					setListAdapter();
					mAdater.notifyDataSetChanged();
					break;
				case RESULT_COMPLETE_ORDERS:
					setListAdapter();
					mAdater.notifyDataSetChanged();
					break;
				case RESULT_ALL_ORDERS:
					setListAdapter();
					mAdater.notifyDataSetChanged();
					break;
				}
			}
		}
		}
	}

}
