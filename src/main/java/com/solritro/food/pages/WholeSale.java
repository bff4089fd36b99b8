/*
 * Shows the store's wholesale orders as a paged list fetched from the server, with pull-up paging,
 * date-range and salesperson filters in popup windows, and buttons that open an order's detail or
 * a new wholesale order. Every load goes through ThreadTask: a worker thread picks a query by key
 * and by the isFirst, isQueryAll and isUpPull flags, getListByNetWork sends it with Request_Cursor
 * and Request_Max, and parseListJson adds the rows to mOrders. Back on the UI thread the rows are
 * copied into mShownOrders for ListAdapter, whose getView also collects salesperson names for the
 * filter popup. The active filters live in the tags of the two filter buttons, and isDestroy stops
 * pending work once the view is torn down.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solritro.food.R;
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 批发模块类
 * 
 * 
 */
public class WholeSale extends BasicFragment {
	public static final String TAG = "WholeSale";
	/**
	 * Request code passed to startActivityForResult for the new-order screen and matched again in
	 * onActivityResult.
	 */
	public static final int _RESULT_NEW = 0;
	
	/**
	 * These keys pick the query branch in ThreadTask's worker and the matching branch of its
	 * UI-thread callback.
	 */
	private static final int ASYNCTASK_KEY_QUERYWHOLESALE = 0;
	private static final int ASYNCTASK_KEY_QUERYDATEFILTER = 1;
	private static final int ASYNCTASK_KEY_QUERYPERSONFILTER = 2;
	private static final int DELAYRUN_TIME_DEFAULT = 500;
	/**
	 * Message code handled by the Handler built in initDelay, which starts the first load.
	 */
	private static final int DELAYRUN_WHAT_QUERYWHOLESALES = 0;

	private final int ROWS_MAX = 30;

	private int mCursor = 0;
	private List<ContentValues> mOrders = new ArrayList<ContentValues>();// 订单列表
	private List<ContentValues> mShownOrders = new ArrayList<ContentValues>();// copy read by the adapter on the UI thread

	/**
	 * True when the next whole-list query should start over: ThreadTask then drops any filter and
	 * clears mOrders before querying.
	 */
	private boolean isFirst;
	/**
	 * Kept as ",a,b," with a comma before and after each name, so a name is looked up by searching
	 * for ",name,".
	 */
	private String mSalePerson = "";// 当前列表中所有的下单营业员
	private String moneySign = "";
	private Boolean isDestroy = false;
	/**
	 * Static so that the static DatePickerFragment, through getDates, can read the date filter
	 * held in this button's tag.
	 */
	private static Button vDateFilter;
	private Button vSalePersonFilter;
	private PopupWindow mFilterDateWindow = null;
	private PopupWindow mFilterWindow = null;
	private RelativeLayout lProgress;

	/**
	 * False while a date or salesperson filter produced the shown rows, so that pull-up paging
	 * repeats that filter.
	 */
	private boolean isQueryAll = true;
	/**
	 * Set by pull-up and cleared by pull-down; while set, parseListJson caps mOrders at mList_Max
	 * rows.
	 */
	private boolean isUpPull = false;

	private ListView vProductList;
	private PullToRefreshListView mPullToRefreshListView;
	private final int mList_Max = 60;// 上拉加载时列表保留的最大条数(超过时移除最先添加的项)

	private final int Request_Max = 5;// 每次请求的最大条数
	private int Request_Cursor = 0;// 每次请求的起始条数(默认为0)

	/**
	 * Created on the first noOrderChange call and afterwards only notified of changes.
	 */
	private ListAdapter mAdater;

	// "上拉加载更多"和"下拉刷新"监听器
	PullToRefreshBase.OnRefreshListener2<ListView> onListener2 = new PullToRefreshBase.OnRefreshListener2<ListView>() {

		// Restarts from the first page: with isFirst set, ThreadTask clears mOrders and drops any
		// filter before querying.
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

			WholeSale.this.isFirst = true;
			isUpPull = false;
			Request_Cursor = 0;
			new ThreadTask(
					ASYNCTASK_KEY_QUERYWHOLESALE,
					null);

		}

		// Asks for the next page by moving the cursor one request size on, from 0 to 5, then to
		// 10; isFirst false keeps mOrders and any active filter.
		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

			WholeSale.this.isFirst = false;

			isUpPull = true;

			Request_Cursor += Request_Max;
			new ThreadTask(
					ASYNCTASK_KEY_QUERYWHOLESALE,
					null);

		}
	};

	private void initDelay() {
		mDelay = new Handler() {
			public void handleMessage(Message msg) {
				// A message that arrives after destroy does nothing.
				if (!isDestroy) {
					switch (msg.what) {

					case DELAYRUN_WHAT_QUERYWHOLESALES: {
						new ThreadTask(
								ASYNCTASK_KEY_QUERYWHOLESALE,
								null);
						// The filter and new-order buttons get their listeners only here, after
						// the delayed first load has started, so clicks before that do nothing.
						vDateFilter.setOnClickListener(new Clicks());
						vSalePersonFilter.setOnClickListener(new Clicks());
						vWholeSaleNew.setOnClickListener(new Clicks());

						break;
					}

					}
				}
			}
		};
	}

	private Button vWholeSaleNew;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.whole_sale, container, false);
	}

	/**
	 * initView and initPullToRefreshListView must run before the delayed message fires, since its
	 * handler and the query results use the views they look up.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		isDestroy = false;
		isFirst = true;

		initDelay();
		initView();
		initPullToRefreshListView();
		showProgress();
		setqueryWholeSalesDelayMessage();

	}

	private void initView() {

		// Views are looked up through the activity, so the fragment's layout must already be
		// attached when this runs.
		lProgress = (RelativeLayout) getActivity().findViewById(
				R.id.wholeSale_progress);
		vDateFilter = (Button) getActivity().findViewById(
				R.id.wholeSale_filter_date);
		vSalePersonFilter = (Button) getActivity().findViewById(
				R.id.wholeSale_filter_saleperson);
		vWholeSaleNew = (Button) getActivity().findViewById(
				R.id.wholeSale_new);

		moneySign = getResources().getString(R.string.tv_money_sign);

	}

	@SuppressLint("NewApi")
	private void initPullToRefreshListView() {

		mPullToRefreshListView = (PullToRefreshListView) getActivity()
				.findViewById(R.id.wholeSale_PullToRefreshListView);
		mPullToRefreshListView.setOnRefreshListener(onListener2);

		// 设置拉动标签文本
		mPullToRefreshListView.getLoadingLayoutProxy(false, true)
				.setPullLabel("上拉中");// 上拉到底端
		// Pulling stays off until a load returns rows; ThreadTask's UI callback then switches it
		// to pull-up only.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		mPullToRefreshListView.getLoadingLayoutProxy(false, true)
				.setRefreshingLabel("刷新中");
		mPullToRefreshListView.getLoadingLayoutProxy(false, true)
				.setReleaseLabel("释放刷新");
		vProductList = mPullToRefreshListView.getRefreshableView();

		// 设置item之间的分隔线
		vProductList.setDivider(getResources().getDrawable(
				R.color.bgcolor_windowbg));
		// 设置分隔线的高度
		vProductList.setDividerHeight(6);

	}

	private void setqueryWholeSalesDelayMessage() {
		// Asks for DELAYRUN_WHAT_QUERYWHOLESALES with delay DELAYRUN_TIME_DEFAULT; the handler
		// from initDelay acts on that code.
		setDelayMessage(
				DELAYRUN_WHAT_QUERYWHOLESALES,
				DELAYRUN_TIME_DEFAULT);
	}

	private void showProgress() {
		lProgress.setVisibility(View.VISIBLE);
	}

	private void hideProgress() {
		lProgress.setVisibility(View.GONE);
	}

	/**
	 * 如果有小数点，则进行 0 , .的过滤 即 10.00000-->10
	 */
	public static String subZeroAndDot(String s) {
		// Only strings whose dot is past the first character are trimmed: "10.500" loses its
		// trailing zeros to give "10.5", "10.000" becomes "10." and then "10", while "100" and
		// ".50" come back unchanged.
		if (s.indexOf(".") > 0) {
			s = s.replaceAll("0+?$", "");// 去掉后面无用的零
			s = s.replaceAll("[.]$", "");// 如小数点后面全部是零则去掉小数点
		}
		return s;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void setListAdapter() {
		// The adapter is created once and reads mShownOrders directly, so later loads only need
		// notifyDataSetChanged.
		if (mAdater == null) {
			mAdater = new ListAdapter(getActivity());
			vProductList.setAdapter(mAdater);
		} 
	}

	/**
	 * Draws each row of mShownOrders and makes the whole row open that order's detail screen.
	 */
	public class ListAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;

		public final class ViewHolder {
			public RelativeLayout vMain;
			public TextView vTime;
			public TextView vOrderid;
			public TextView vCount;
			public TextView vPayfee;
			public TextView vSaleperson;
			public TextView vGoin;
		}

		public ListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return mShownOrders != null ? mShownOrders.size() : 0;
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
			// Once destroyed, the recycled view is returned as is, and it may be null.
			if (isDestroy || mShownOrders == null)
				return convertView;

			// A row is inflated and its text views cached in a ViewHolder tag only when no
			// recycled view is passed in.
			if (convertView == null) {
				ViewHolder holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.whole_sale_item, null);
				holder.vMain = (RelativeLayout) convertView
						.findViewById(R.id.wholeSale_item_main);
				holder.vTime = (TextView) convertView
						.findViewById(R.id.wholeSale_addtime);
				holder.vOrderid = (TextView) convertView
						.findViewById(R.id.wholeSale_orderid);
				holder.vCount = (TextView) convertView
						.findViewById(R.id.wholeSale_count);
				holder.vPayfee = (TextView) convertView
						.findViewById(R.id.wholeSale_payfee);
				holder.vSaleperson = (TextView) convertView
						.findViewById(R.id.wholeSale_saleperson);
				holder.vGoin = (TextView) convertView
						.findViewById(R.id.wholeSale_goin);
				convertView.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();

			String orderid = "" + mShownOrders.get(position).getAsString("so_orderid");
			orderid = orderid.trim();
			String addtime = "" + mShownOrders.get(position).getAsString("so_addtime");
			double count = DoubleMethod.round(mShownOrders.get(position).getAsDouble("so_amount"), 3);
			double totalfee = mShownOrders.get(position).getAsDouble("so_totalprice");
			String saleperson = mShownOrders.get(position).getAsString("so_salesperson");

			// Salesperson names are gathered only from rows as they are drawn, so the filter popup
			// lists just the names of rows shown so far.
			putSalePerson(saleperson);

			holder.vTime.setText(getCharSequenceUnNull(addtime, holder.vTime));
			holder.vOrderid.setText(orderid.equals("") ? "--" : orderid);
			
			Log.d("商品数量 ", Function.getFormatAmount(count));
			holder.vCount.setText(getCharSequenceUnNull(Function.getFormatAmount(count), holder.vCount));
			holder.vPayfee.setText(getCharSequence(moneySign + " " + formatDouble(totalfee), holder.vPayfee)); // 金额
			holder.vSaleperson.setText(getCharSequenceUnNull("" + saleperson, holder.vSaleperson));
			// The order id travels in vGoin's tag, rewritten on every call, so a recycled row
			// opens the order it now shows rather than the one it was built for.
			holder.vGoin.setTag(orderid);

			holder.vMain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the id from the clicked row's vGoin tag and passes it in a Bundle to
					// WindowActivity, whose CLASS_KEY extra names WholeOrderDetail.
					TextView vTgt = (TextView) ((RelativeLayout) v)
							.findViewById(R.id.wholeSale_goin);
					String orderid = (String) vTgt.getTag();
					Bundle args = new Bundle();
					args.putString(
							"com.solritro.food.pages.WholeOrderDetail.ORDERID",
							orderid);
					Intent intent = new Intent(getActivity(),
							WindowActivity.class);
					intent.putExtra(
						"com.solritro.food.pages.WindowActivity.CLASS_KEY", "WholeOrderDetail");
					intent.putExtra(
						"com.solritro.food.pages.WindowActivity.PARAMETER", args);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.goin_right, 0);
				}
			});

			return convertView;

		} // end getView
	} // end ListAdapter

	/**
	 * Runs one query on a new background thread, then posts the result handling back to the UI
	 * thread. mOrders is filled on the worker thread and copied for the adapter after the post,
	 * inside runOnUiThread. Nothing starts once isDestroy is set, and the flag is checked again at
	 * each stage.
	 */
	private class ThreadTask {

		public ThreadTask(final int what, final Bundle args) {
			if (isDestroy)
				return;

			new Thread(new Runnable() {
				@Override
				public void run() {
					if (isDestroy)
						return;

					// Starts as success; each branch replaces rc with its query's result.
					ResultClass rc = new ResultClass();
					rc.result = true;

					switch (what) {
					case ASYNCTASK_KEY_QUERYWHOLESALE: {

						// A fresh load drops any filter; a pull-up keeps the filter that produced
						// the rows already shown.
						if (isFirst && !isQueryAll) {
							isQueryAll = true;
						}

						if (isFirst && isQueryAll) {
							mOrders.clear();
						}
						// With isFirst false and isQueryAll false this repeats the active filter
						// for the next page instead of loading the whole list.
						rc = isQueryAll ? queryWholeSales() : queryFilteredWholeSales();

						if (rc.result) {
							parseListJson(rc.mesg);
						}

						break;
					}
					case ASYNCTASK_KEY_QUERYDATEFILTER: {
						// Filter queries always start over: the click handlers reset the cursor,
						// and here mOrders is cleared and isQueryAll turned off so a later pull-up
						// stays filtered.
						WholeSale.this.isFirst = true;
						isQueryAll = false;
						mOrders.clear();
						rc = dateFilterWholeSales();
						if (rc.result) {
							parseListJson(rc.mesg);
						}
						break;
					}
					case ASYNCTASK_KEY_QUERYPERSONFILTER: {
						WholeSale.this.isFirst = true;
						isQueryAll = false;
						mOrders.clear();
						rc = personFilterWholeSales();
						if (rc.result) {
							parseListJson(rc.mesg);
						}
						break;
					}
					}

					// Runs even when the query failed, so the refresh state and the progress view
					// are reset in every case.
					runOnUiThread(what, rc);

				}
			}).start();
		}

		private void runOnUiThread(final int what, final ResultClass rc) {
			if (isDestroy)
				return;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isDestroy)
						return;

					getCompleteFresh();// 刷新完毕
					removeLoading();// 去除所有加载框

					hideProgress();

					switch (what) {
					// All three keys are handled alike: pull-up is enabled when rows exist,
					// otherwise a no-order tip is shown, and noOrderChange hands the rows to the
					// adapter.
					case ASYNCTASK_KEY_QUERYWHOLESALE: {
						if (mOrders != null && mOrders.size() > 0) {
							mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);// 设置该列表可以上拉加载
							
						} else {
							showTips(getResources().getString(R.string.wholeSaleNew_no_order));
							mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
						}
						noOrderChange();
						break;
					}
					case ASYNCTASK_KEY_QUERYDATEFILTER: {
						if (mOrders != null && mOrders.size() > 0) {
							mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);// 设置该列表可以上拉加载
							
						} else {
							showTips(getResources().getString(R.string.wholeSaleNew_no_order));
							mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
						}
						noOrderChange();
						break;
					}
					case ASYNCTASK_KEY_QUERYPERSONFILTER: {
						if (mOrders != null && mOrders.size() > 0) {
							mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);// 设置该列表可以上拉加载
							
						} else {
							showTips(getResources().getString(R.string.wholeSaleNew_no_order));
							mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
						}
						noOrderChange();
						break;
					}
					}
					// The failure text comes after the list update, so a failed pull-up page
					// leaves the earlier rows on screen, since mOrders was not cleared for it.
					if (!rc.result) {
						showTips(rc.mesg);
					}
				}
			});
		}
	}

	/**
	 * Builds the JSON request with app version, login identity, store, optional salesperson and
	 * date bounds and the paging window, sends it as a signed GET to the chain API server, and
	 * returns the order array text in rc.mesg on success or an error text with rc.result false.
	 */
	private BasicFragment.ResultClass getListByNetWork(String oper, String beginDate, String endDate) {
		BasicFragment.ResultClass rc = new BasicFragment.ResultClass();
		rc.result = true;
		String submitFail = "加载列表失败";
		Bundle loginInfo = UserAuth.getLoginInfo();

		JSONObject jsonObject = new JSONObject();
		String json = null;

		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		try {
			jsonObject.put("APPVERSION", versioncode + "_" + versionname);
			jsonObject.put("APPOS", "android_pad_food");
			jsonObject.put("OPER", loginInfo.getString("user"));
			jsonObject.put("DEVICEID", loginInfo.getString("deviceid"));
			jsonObject.put("OS_MERCHANTID", loginInfo.getInt("merchantid"));
			jsonObject.put("OS_STOREID", loginInfo.getInt("storeid"));
			// Null filters are sent as empty strings, which is how queryWholeSales asks for the
			// unfiltered list.
			jsonObject.put("OS_SALESPERSON", oper == null ? "" : oper);
			jsonObject.put("OS_STARTDATE", beginDate == null ? "" :beginDate);
			jsonObject.put("OS_ENDDATE", endDate == null ? "" : endDate);
			// The paging window comes from the shared fields, so after two pull-ups Request_Cursor
			// is 10 and the request carries OS_CURSOR 10 with OS_MAX 5.
			jsonObject.put("OS_MAX", Request_Max);
			jsonObject.put("OS_CURSOR", Request_Cursor);
			json = jsonObject.toString();
		} catch (JSONException e) {
			// A missing login bundle raises NullPointerException above; each catch sets json to
			// null so the else branch below reports a data-parse failure.
			e.printStackTrace();
			json = null;
			Log.e(TAG, "getListByNetWork JSONException");
		} catch (NullPointerException np) {
			System.out.println("getListByNetWork->NullPointerException " + np.getMessage());
			json = null;
		} catch (IllegalStateException is) {
			System.out.println("getListByNetWork->IllegalStateException " + is.getMessage());
			json = null;
		}

		logE(TAG, "getListByNetWork json = " + json);

		// http请求
		if (json != null) {

			String act = "querySaleList";
			// The signature is taken over the plain JSON text, before it is URL-encoded for the
			// query string.
			String sign = Function.getSign(act, json);

			try {
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
			logE(TAG, "getListByNetWork urlStr = " + urlStr);

			// result[0] carries the transport status and result[1] the response body, as read
			// below.
			String[] result = HttpConnect.httpClientGet(urlStr);
			logE(TAG, "getListByNetWork result = " + Arrays.toString(result));

			// If the fragment was destroyed during the request, the result is dropped and rc stays
			// successful with a null message. parseListJson then receives null, and its exception
			// handling leaves the list untouched.
			if (!isDestroy) {
				// Success requires result[0] to be "1" at the transport level and "state" to be 1
				// in the body. On success the body's "mesg" holds the order array text that
				// parseListJson parses.
				if (Integer.valueOf(result[0]) != 1) {
					rc.result = false;
					rc.mesg = submitFail + "：连接服务器失败。";
				} else {
					Bundle res = JsonParser.parseHttpRes(result[1]);
					int state = res.getInt("state");
					if (state != 1) {
						rc.result = false;
						rc.mesg = res.getString("mesg");
						// An empty server message is replaced by a fixed format-error text.
						rc.mesg = submitFail
								+ "："
								+ (rc.mesg.equals("") ? ",数据格式错误" : rc.mesg);
					} else {
						logE(TAG,
								"getListByNetWork mesg = "
										+ res.getString("mesg"));
						rc.mesg = res.getString("mesg");
					}
					res.clear();
				}
			}

		} else {
			rc.result = false;
			rc.mesg = submitFail + "：数据解析异常。";
		}

		return rc;

	}

	/**
	 * 批发列表的查询
	 * 
	 * @return ResultClass
	 */
	private BasicFragment.ResultClass queryWholeSales() {
		// Recreates the list if it is null so parseListJson has somewhere to add rows.
		if (mOrders == null) {
			mOrders = new ArrayList<ContentValues>();
		}

		return getListByNetWork(null, null, null);
	}

	/**
	 * 按日期过滤查询
	 * 
	 * @return ResultClass
	 */
	private BasicFragment.ResultClass dateFilterWholeSales() {

		// Date tag "B,E" becomes begin "B 00:00:00" and end "E 23:59:59", covering both whole
		// days; with no tag, or the tag ",", which splits to an empty array, both stay empty and
		// the whole list is queried.
		String[] date = getDates();
		String begin = "", end = "";
		if (date.length > 0) {
			begin = date[0] + " 00:00:00";
		}
		if (date.length > 1) {
			end = date[1] + " 23:59:59";
		}

		return 
				(begin.equals("") && end.equals("")) ? 
						getListByNetWork(null, null, null) : 
						getListByNetWork(null, begin, end);

	}

	/**
	 * 根据操作员查询
	 * 
	 * @return ResultClass
	 */
	private BasicFragment.ResultClass personFilterWholeSales() {

		// An empty or missing tag, as left by the show-all button, queries the whole list instead.
		String person = (String) (vSalePersonFilter.getTag() != null ? vSalePersonFilter.getTag() : "");

		person = person.trim();

		return 
			person.equals("") ? 
					getListByNetWork(null, null, null) : 
					getListByNetWork(person, null, null);

	}

	/**
	 * The next page of the filter shown: the salesperson's when one is picked, else the dates'
	 * (picking one filter clears the other).
	 */
	private BasicFragment.ResultClass queryFilteredWholeSales() {
		String person = (String) (vSalePersonFilter.getTag() != null ? vSalePersonFilter.getTag() : "");
		return person.trim().equals("") ? dateFilterWholeSales() : personFilterWholeSales();
	}

	/**
	 * Appends one ContentValues per order in the array to mOrders; a JSON error or null input
	 * stops the loop and keeps the rows already added.
	 */
	private void parseListJson(String json) {

		try {

			if (mOrders == null) {
				mOrders = new ArrayList<ContentValues>();
			}

			JSONArray jsonArr = new JSONArray(json);
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject jsonObj = jsonArr.getJSONObject(i);
				ContentValues cv = new ContentValues();
				cv.put("so_orderid", jsonObj.getString("so_orderid"));
				cv.put("so_salesperson", jsonObj.getString("so_salesperson"));
				
				String totalprice = jsonObj.getString("so_totalprice");
				// Prices and amounts that fail validation are stored as zero, so getView always
				// finds a number.
				if (ValidData.validPrice(totalprice)) {
					cv.put("so_totalprice", Double.valueOf(totalprice));
				} else {
					cv.put("so_totalprice", 0.0D);
				}
				String amount = jsonObj.getString("so_amount");
				if (ValidData.validAmount(amount)) {
					cv.put("so_amount", Double.valueOf(amount));
				} else {
					cv.put("so_amount", 0);
				}
				
				cv.put("so_addtime", jsonObj.getString("so_addtime"));

				/* mOrders集合项删除操作 */
				if (isUpPull) {
					// During pull-up paging the list holds at most mList_Max (60) rows: once it
					// has 60, the oldest row is dropped before each new one is added.
					if (mOrders.size() == mList_Max) {
						mOrders.remove(0);
						mOrders.add(cv);
					} else {
						mOrders.add(cv);
					}
				} else {
					mOrders.add(cv);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Static for the static DatePickerFragment: vTime is the button that receives the picked date,
	 * and vTimeNav says whether it is the begin or the end button.
	 */
	private static Button vTime;
	private Button vBegin;
	private Button vEnd;
	private static String vTimeNav;

	/**
	 * Fills the date popup with default dates, the saved filter, picker dialogs on both date
	 * buttons and a submit button that starts the date query; it returns early unless the popup
	 * window already exists.
	 */
	private void initFilterDateSelect(RelativeLayout ly) {

		if (isDestroy || mFilterDateWindow == null || ly == null) {
			return;
		}

		vBegin = (Button) ly.findViewById(R.id.pendingOrder_filter_begin);
		vEnd = (Button) ly.findViewById(R.id.pendingOrder_filter_end);
		// Defaults are written first so a saved filter, when present, overwrites them.
		getDefaultTime();

		Button vSubmit = (Button) ly.findViewById(R.id.pendingOrder_filter_sumbit);

		if (vBegin != null) {

			if (vDateFilter.getTag() != null) {
				String[] ss = null;
				String dateStr = (String) vDateFilter.getTag();
				// Tag "B,E" fills both buttons; a tag with no comma blanks both.
				if (dateStr.indexOf(",") != -1) {
					ss = dateStr.split("\\,");
				} else {
					ss = new String[] { "", "" };
				}
				if (ss.length > 0) {
					vBegin.setText(ss[0]);
				}
				if (ss.length > 1) {
					vEnd.setText(ss[1]);
				}
			}

			vBegin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Target button and side are recorded before the dialog is shown, since its
					// onCreateDialog and onDateSet read these static fields.
					vTime = (Button) v;
					vTimeNav = "begin";
					DialogFragment newFragment = new DatePickerFragment();
					newFragment.show(getFragmentManager(), "StartPicker");
				}
			});

			vEnd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					vTime = (Button) v;
					vTimeNav = "end";
					DialogFragment newFragment = new DatePickerFragment();
					newFragment.show(getFragmentManager(), "StartPicker");
				}
			});

			vSubmit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String begin = vBegin.getText().toString().trim();
					String end = vEnd.getText().toString().trim();

					// The date filter replaces the salesperson filter: the person tag is cleared
					// and paging restarts at the first page.
					vDateFilter.setTag(begin + "," + end);

					hideFilterWindow();
					vSalePersonFilter.setTag("");
					Request_Cursor = 0;
					new ThreadTask(
							ASYNCTASK_KEY_QUERYDATEFILTER,
							null);
				}
			});
		}
	}

	/**
	 * Adds one button per collected salesperson, colouring the currently selected one, and wires
	 * the popup's first child as show-all; it does nothing while no name has been collected.
	 */
	private void initFilterPersonSelect(final LinearLayout ly) {

		// mSalePerson is either empty or at least ",x,", so a length of two or less means no
		// names.
		if (isDestroy || mFilterWindow == null || ly == null
				|| mSalePerson.length() <= 2) {
			return;
		}

		String oldPerson = (String) (vSalePersonFilter.getTag() != null ? vSalePersonFilter
						.getTag() : "");
		oldPerson = oldPerson.trim();

		// Strips the outer commas and splits: ",Li,Wang," gives "Li" and "Wang".
		String[] persons = mSalePerson.substring(1, mSalePerson.length() - 1)
				.split("\\,");
		int personLen = persons.length;

		LayoutInflater inflator = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		for (int i = 0; i < personLen; i++) {

			LinearLayout l = (LinearLayout) inflator.inflate(
					R.layout.whole_sale_persions_item, null);
			Button vB = null;

			// The last name uses the item layout's second child and every other name its first.
			if (i == personLen - 1) {
				vB = (Button) l.getChildAt(1);
			} else {
				vB = (Button) l.getChildAt(0);
			}

			vB.setText(getCharSequenceUnNull("" + persons[i], vB));
			vB.setVisibility(View.VISIBLE);
			vB.setTag("" + persons[i]);

			if (oldPerson.equals(persons[i])) {
				vB.setTextColor(getResources().getColor(R.color.text_orange));
			}

			vB.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Picking a name stores it as the salesperson filter, drops the date filter
					// and reloads from the first page.
					vSalePersonFilter.setTag((String) v.getTag());
					hidePersonFilterWindow();
					vDateFilter.setTag(null);
					Request_Cursor = 0;
					showProgress();
					new ThreadTask(
							ASYNCTASK_KEY_QUERYPERSONFILTER,
							null);
				}
			});

			ly.addView(l);
		}

		// The popup layout's first child acts as show-all: it clears both filters, so
		// personFilterWholeSales falls back to the whole list.
		Button vBAll = (Button) ly.getChildAt(0);
		vBAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hidePersonFilterWindow();
				vDateFilter.setTag(null);
				vSalePersonFilter.setTag("");
				Request_Cursor = 0;
				showProgress();
				new ThreadTask(
						ASYNCTASK_KEY_QUERYPERSONFILTER,
						null);
			}
		});
	}

	/**
	 * The default range ends today and starts the day before within the same month; on the first
	 * of a month both are day 1. Example: on day 15 of Calendar month 3, begin is day 14 and end
	 * day 15, both with month "04".
	 */
	public void getDefaultTime() {

		if (vBegin == null || vEnd == null)
			return;

		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		// Calendar months count from 0, hence month + 1, and values below 10 get a leading zero.
		vBegin.setText(year + "-" + ((month + 1 < 10) ? "0" : "")+ (month + 1)
				+ "-" + (((day == 1 ? day : day - 1) < 10) ? "0" : "") + (day == 1 ? day : day - 1));
		vEnd.setText(year + "-" + ((month + 1 < 10) ? "0" : "") + (month + 1)
				+ "-" + ((day < 10) ? "0" : "") + (day));
	}

	/**
	 * Date picker that opens on the saved begin or end date of the filter and writes the chosen
	 * date, as yyyy-MM-dd, into the button held in vTime.
	 */
	public static class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			Calendar c = Calendar.getInstance();
			if (vDateFilter != null && vDateFilter.getTag() != null) {
				String[] date = getDates();
				String[] d = { "", "", "" };
				// The == test compares references and matches because vTimeNav is only ever
				// assigned these same literals.
				if (date.length > 0 && vTimeNav == "begin"
						&& date[0].length() > 0 && date[0].indexOf("-") > 0) {
					d = date[0].split("-");
				}
				if (date.length > 1 && vTimeNav == "end"
						&& date[1].length() > 0 && date[1].indexOf("-") > 0) {
					d = date[1].split("-");
				}

				// Parts of a "yyyy-MM-dd" date override today's fields one by one; the month part
				// is lowered by one for Calendar's zero-based months.
				if (d[0].length() > 0) {
					c.set(Calendar.YEAR, Integer.valueOf(d[0]));
				}
				if (d.length > 1 && d[1].length() > 0) {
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

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// vTime stays null until a date button has been clicked.
			if (vTime != null) {
				Calendar c = Calendar.getInstance();
				c.set(Calendar.YEAR, year);
				c.set(Calendar.MONTH, monthOfYear);
				c.set(Calendar.DAY_OF_MONTH, dayOfMonth);

				Date date = c.getTime();
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

				vTime.setText(formatter.format(date));
			}
		}
	}

	/**
	 * Splits the date tag at the comma: empty with no tag, two blanks when the tag has no comma,
	 * otherwise the parts, with trailing empty parts dropped by split.
	 */
	private static String[] getDates() {
		String[] date = {};
		if (vDateFilter != null && vDateFilter.getTag() != null) {
			String dateStr = (String) vDateFilter.getTag();

			date = (dateStr.indexOf(",") != -1) ? dateStr.split("\\,")
					: new String[] { "", "" };
		}

		return date;
	}

	/**
	 * Handles the two filter buttons and the new-order button once initDelay has attached it to
	 * them.
	 */
	private class Clicks implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			if (!isDestroy) {
				removeLoading();
				closeShoftInputMode();

				switch (v.getId()) {
				case R.id.wholeSale_filter_date:

					showDateFilterWindow();

					break;
				case R.id.wholeSale_filter_saleperson:

					showPersonFilterWindow();

					break;
				case R.id.wholeSale_new: {

					Intent intent = new Intent(getActivity(), WholeSaleNewActivity.class);
					intent.putExtra(
						"com.solritro.food.pages.WindowActivity.CLASS_KEY",
						"WholeSaleNew");
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					// The request code lets onActivityResult reload the list when the new-order
					// screen returns anything but a cancel.
					startActivityForResult(intent, _RESULT_NEW);
					getActivity().overridePendingTransition(R.anim.goin_right, 0);
					
					break;
				}

				}
			}

		}
	}

	/**
	 * Builds a fresh popup on each show; the field is assigned before initFilterDateSelect, which
	 * returns early while it is null.
	 */
	private void showDateFilterWindow() {

		if (isDestroy)
			return;

		RelativeLayout mSpinner = (RelativeLayout) LayoutInflater.from(getActivity())
				.inflate(R.layout.pending_order_filter, null);

		mFilterDateWindow = new PopupWindow(mSpinner, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mFilterDateWindow.setAnimationStyle(R.style.PopupAnimation);
		mFilterDateWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mFilterDateWindow.setOutsideTouchable(true);
		mFilterDateWindow.setClippingEnabled(true);
		mFilterDateWindow.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
		mFilterDateWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		initFilterDateSelect(mSpinner);

		// A y offset of minus the button height lays the popup over the button instead of below
		// it.
		mFilterDateWindow.showAsDropDown(vDateFilter, 0, 0 - vDateFilter.getHeight());
	}

	private void hideFilterWindow() {
		// Nulling the field makes the next show build a new window.
		if (mFilterDateWindow != null) {
			mFilterDateWindow.dismiss();
			mFilterDateWindow = null;
		}
	}

	/**
	 * Same pattern as the date popup: the window field must be set before initFilterPersonSelect
	 * runs, or it adds no buttons.
	 */
	private void showPersonFilterWindow() {

		if (isDestroy)
			return;

		LinearLayout mSpinner = (LinearLayout) LayoutInflater.from(getActivity())
				.inflate(R.layout.whole_sale_persons, null);

		mFilterWindow = new PopupWindow(mSpinner, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

		mFilterWindow.setAnimationStyle(R.style.PopupAnimation);

		mFilterWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		mFilterWindow.setOutsideTouchable(true);

		mFilterWindow.setClippingEnabled(true);
		mFilterWindow.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
		mFilterWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		initFilterPersonSelect(mSpinner);

		mFilterWindow.showAsDropDown(vSalePersonFilter, 0, 0 - vSalePersonFilter.getHeight());
	}

	private void hidePersonFilterWindow() {
		if (mFilterWindow != null) {
			mFilterWindow.dismiss();
			mFilterWindow = null;
		}
	}

	/**
	 * Stops the pull indicator and turns pulling off; ThreadTask's UI callback turns pull-up back
	 * on only when rows exist.
	 */
	private void getCompleteFresh() {
		mPullToRefreshListView.onRefreshComplete();
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
	}

	/**
	 * 刷新列表，无订单时给出提示
	 */
	private void noOrderChange() {
		if (isDestroy)
			return;
		
		setListAdapter();
		// The adapter reads a copy made here on the UI thread, so worker threads can change
		// mOrders without touching rows being drawn.
		mShownOrders = new ArrayList<ContentValues>(mOrders);
		mAdater.notifyDataSetChanged();

		if (mOrders == null || mOrders.size() <= 0) {
			showTips(getResources().getString(
					R.string.wholeSaleNew_no_order));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code other than RESULT_CANCELED reloads the list from the first page.
		if (resultCode != Activity.RESULT_CANCELED) {
			switch (requestCode) {
			case _RESULT_NEW: {
				// A new order can change the first page, so the list reloads from cursor 0, and
				// isFirst drops any filter.
				isFirst = true;
				Request_Cursor = 0;
				showProgress();
				new ThreadTask (
						ASYNCTASK_KEY_QUERYWHOLESALE,
						null);
				break;
			}
			
			}
		}
	}

	/**
	 * Adds a non-blank name unless already present: "" plus "Li" gives ",Li,", then "Wang" gives
	 * ",Li,Wang,".
	 */
	private void putSalePerson(String saleperson) {
		if (mSalePerson == null)
			mSalePerson = "";
		if (saleperson.trim().length() > 0
				&& mSalePerson.indexOf("," + saleperson.trim() + ",") == -1) {
			mSalePerson = mSalePerson + (mSalePerson.length() == 0 ? "," : "")
					+ saleperson + ",";
		}
	}

	private void destroy() {
		// Set first so that pending handler messages, worker threads and UI callbacks see it and
		// return.
		isDestroy = true;
		mDelay = null;

		if (mToast != null) {
			mToast.cancel();
		}
		removeLoading();
	}

	/**
	 * Called when the view previously created by {@link #onCreateView} has
	 * been detached from the fragment. The next time the fragment needs
	 * to be displayed, a new view will be created. This is called
	 * after {@link #onStop()} and before {@link #onDestroy()}. It is called
	 * <em>regardless</em> of whether {@link #onCreateView} returned a
	 * non-null view. Internally it is called after the view's state has
	 * been saved but before it has been removed from its parent.
	 */
	@Override
	public void onDestroyView() {
		// Pending work is stopped before the base class tears down the view.
		destroy();
		super.onDestroyView();
		
		System.gc();
	}
}
