/*
 * Shows a pageable list of past stock records for the logged-in store, with filtering by batch
 * number or by a begin/end date range. Each load runs on a worker mThread that posts a signed
 * request, stores the reply in the shared result and response fields, and reports a message code
 * to mDelay. The handler checks the network and end-of-data, then starts asyncTask, whose
 * onPostExecute parses response into mList through queryList and refreshes the ListAdapter. The
 * flags isFirst, isAllSelect and currentHeadPage decide whether the list is replaced or appended,
 * which request kind a pull repeats and which cursor is sent. isDestroy, set in onDestroyView,
 * makes later callbacks skip their work.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.NetworkUtils;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Prompt;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistory extends BasicFragment {
	/**
	 * Request kinds. Each is both the mThread STATE and the Message what that mDelay dispatches to
	 * asyncTask, which echoes it back so onPostExecute knows how to set the pull mode.
	 */
	private static final int ASYNCTASK_KEY_GETLIST = 1;
	private static final int ASYNCTASK_KEY_SEARCH = 2;
	private static final int ASYNCTASK_KEY_DATE_SEARCH = 3;

	private RelativeLayout lProgress;
	/**
	 * Static so the static DatePickerFragment and getDates can read its tag, which holds the
	 * chosen range as "begin,end" once a date filter is submitted.
	 */
	private static Button vFilter;
	private EditText vSearchBuyno;
	private ImageButton vSearchBuynoBtn;
	private ListView vList;
	private TextWatcher mEditTextWather;

	private PurchaseTab mPurchaseTab;

	private PullToRefreshListView mPullToRefreshListView;// 下拉刷新组件
	/**
	 * Page cursor sent as PP_CURSOR. Pull-up increments it before the request, and the failure and
	 * end-of-data paths step it back so the same page is requested again on the next pull.
	 * Example: at 2, a pull sends 3; if the server answers "[{}]", it returns to 2.
	 */
	private int currentHeadPage = 0;
	/**
	 * Set only after a batch-number search starts, so that clearing the search box afterwards
	 * reloads the full list once.
	 */
	private boolean isClicks = false;
	private boolean isUpPull = false;// 判断是否为上拉刷新操作
	/**
	 * Message code for a failed or rejected request. It is kept apart from the three request kinds
	 * so mDelay takes its error branch.
	 */
	private final int REQUEST_ERROR = 12580;// 错误提示
	/**
	 * Delay passed with each result code to setDelayMessage.
	 */
	private final int REQUEST_TIME = 200;
	private final int mList_Max = 60;
	/**
	 * Page size for list and date requests; a batch search asks for 1 instead.
	 */
	private final int Request_Max = 10;// 每次请求的最大条数
	private ListAdapter mAdater;
	private List<ContentValues> mList;
	private PopupWindow mFilterDateWindow = null;
	/**
	 * True when the next result replaces mList (first load, pull-down, new filter or search),
	 * false when a pull-up appends a page.
	 */
	private boolean isFirst;
	/**
	 * True while the unfiltered list is shown; pulls then repeat GETLIST instead of DATE_SEARCH.
	 */
	private boolean isAllSelect;
	/**
	 * Written by the worker thread and read on the main thread by mDelay and queryList. result[0]
	 * is the connection status and result[1] the body that is parsed into response.
	 */
	private String[] result = null;
	private Bundle response = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.purchase_history, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Cleared here so a view recreated after onDestroyView runs its callbacks again.
		isDestroy = false;
		// mDelay must exist before the first mThread reports back, and initView must bind the list
		// before showProgress hides it.
		initDelay();
		initView();
		showProgress();

		mPurchaseTab = new PurchaseTab(getActivity(), PurchaseTab.TAB_HISTORY);
		mPurchaseTab.setLayout((RelativeLayout) getActivity().findViewById(
				R.id.purchaseHistory_tabs));
		mPurchaseTab.load();

		isAllSelect = true;
		isFirst = true;
		// First load: page 0 of the full list, replacing whatever mList holds.
		new mThread(Request_Max, 0, ASYNCTASK_KEY_GETLIST).start();
	}

	@SuppressLint("HandlerLeak")
	private void initDelay() {
		// Runs on the main thread for each code the worker sends. It checks connectivity first,
		// then whether a later page came back empty, and only then dispatches the code.
		mDelay = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String megs = "";
				if (!isDestroy) {
					// megs is the mesg text of the latest reply, or empty when there is none.
					if (response != null && response.containsKey("mesg")) {
						megs = response.getString("mesg");
					}
					if (!NetworkUtils.isConnectInternet(getActivity())) {
						// 检查网络
						showPrompt(getResources().getString(
								R.string.network_error));
						// Only a paging request moved the cursor forward, so only then is it
						// stepped back for a retry.
						if (!isFirst && currentHeadPage != 0) {
							currentHeadPage--;
						}
						mPullToRefreshListView.onRefreshComplete();
						hideProgress();
					} else if (megs.equals("[{}]") && !isFirst) {
						// 判断数据最后值
						if (currentHeadPage != 0) {
							// A later page came back as "[{}]": undo the pull-up increment so the
							// next pull asks for the same page again.
							currentHeadPage--;
						} else {
							currentHeadPage = 0;
						}
						mPullToRefreshListView.onRefreshComplete();
						showPrompt("没有更多数据");
					} else {
						// The request succeeded, so asyncTask carries the list update to its
						// onPostExecute.
						switch (msg.what) {
						case ASYNCTASK_KEY_GETLIST:
							new asyncTask().execute(ASYNCTASK_KEY_GETLIST);
							break;
						case ASYNCTASK_KEY_SEARCH:
							new asyncTask().execute(ASYNCTASK_KEY_SEARCH);
							break;
						case ASYNCTASK_KEY_DATE_SEARCH:
							new asyncTask().execute(ASYNCTASK_KEY_DATE_SEARCH);
							break;

						// The server or connection failed: show its message, which may be empty,
						// and restore the cursor as in the offline case.
						case REQUEST_ERROR:
							if (!isFirst && currentHeadPage != 0) {
								currentHeadPage--;
							}
							mPullToRefreshListView.onRefreshComplete();
							showPrompt(megs);
							hideProgress();
							break;

						default:
							break;
						}
					}
				}
			}
		};
	}

	private void showPrompt(String mesg) {
		mPrompt = new Prompt(getActivity(), vSearchBuyno).setText(mesg)
				.setSureButton("确定", null).show();
	}

	/**
	 * Builds the form body. p and sign come from Function over the same field map, and r adds a
	 * random number to each request.
	 */
	private String getPostParam(String act, String p, String sign) {
		return "act=" + act // 对象名称
				+ "&p=" + p
				+ "&sign=" + sign // 数字签名
				+ "&r=" + (Math.random()); // 随机数
	}

	@SuppressLint("NewApi")
	private void initPullToRefreshListView() {
		mPullToRefreshListView = (PullToRefreshListView) getActivity()
				.findViewById(R.id.History_PullToRefreshListView);
		mPullToRefreshListView.setOnRefreshListener(onListener2);
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel(
				"上拉中");
		mPullToRefreshListView.getLoadingLayoutProxy(false, true)
				.setRefreshingLabel("刷新中");
		mPullToRefreshListView.getLoadingLayoutProxy(false, true)
				.setReleaseLabel("释放刷新");
		vList = mPullToRefreshListView.getRefreshableView();
		vList.setDivider(getResources().getDrawable(R.color.bgcolor_windowbg));
		vList.setDividerHeight(6);
	}

	/**
	 * Pull-down reloads page 0 of the current mode and replaces the list; pull-up requests the
	 * next cursor and appends. A batch search disables pulling, so only GETLIST and DATE_SEARCH
	 * are repeated here.
	 */
	PullToRefreshBase.OnRefreshListener2<ListView> onListener2 = new PullToRefreshBase.OnRefreshListener2<ListView>() {
		// 下拉
		public void onPullDownToRefresh(
				PullToRefreshBase<ListView> refreshView) {
			isFirst = true;
			isUpPull = false;
			if (isAllSelect) {
				new mThread(Request_Max, 0, ASYNCTASK_KEY_GETLIST).start();
			} else {
				new mThread(Request_Max, 0, ASYNCTASK_KEY_DATE_SEARCH).start();
			}
		}

		// 上拉
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			isUpPull = true;
			isFirst = false;
			if (isAllSelect) {
				new mThread(Request_Max, ++currentHeadPage,
						ASYNCTASK_KEY_GETLIST).start();
			} else {
				new mThread(Request_Max, ++currentHeadPage,
						ASYNCTASK_KEY_DATE_SEARCH).start();
			}
		}
	};

	private void initView() {
		lProgress = (RelativeLayout) getActivity().findViewById(
				R.id.purchaseHistory_progress);
		vFilter = (Button) getActivity().findViewById(
				R.id.purchaseHistory_filter_date);
		vSearchBuyno = (EditText) getActivity().findViewById(
				R.id.purchaseHistory_search_buyno);
		vSearchBuynoBtn = (ImageButton) getActivity().findViewById(
				R.id.purchaseHistory_search_buyno_btn);

		// Both buttons go through Clicks, which branches on the view id.
		vFilter.setOnClickListener(new Clicks());
		vSearchBuynoBtn.setOnClickListener(new Clicks());

		initPullToRefreshListView();
		addTextWatcher();
	}

	private void showProgress() {
		lProgress.setVisibility(View.VISIBLE);
		mPullToRefreshListView.setVisibility(View.GONE);
	}

	private void hideProgress() {
		lProgress.setVisibility(View.GONE);
		mPullToRefreshListView.setVisibility(View.VISIBLE);
	}

	private void addTextWatcher() {
		if (!isDestroy) {
			// Watches the batch box. Once a search has run (isClicks), emptying the box returns to
			// the full list from page 0; typing alone starts no request.
			mEditTextWather = new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					String buyno = (s + "").trim();
					if (buyno.isEmpty() && isClicks) {
						isClicks = false;
						isAllSelect = true;
						isFirst = true;
						showProgress();
						closeShoftInputMode();
						new mThread(Request_Max, 0, ASYNCTASK_KEY_GETLIST)
								.start();
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			};
			vSearchBuyno.addTextChangedListener(mEditTextWather);
		}
	}

	/**
	 * Creates the adapter once and attaches it to vList. Later calls only notify it, because the
	 * adapter reads mList directly.
	 */
	private void setListAdapter() {
		if (!isDestroy) {
			if (!isDestroy && mAdater == null) {
				mAdater = new ListAdapter(getActivity());
				vList.setAdapter(mAdater);
			} else {
				mAdater.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Renders mList rows. getCount returns 0 while mList is null, so the list shows nothing before
	 * the first reply or after onDestroyView.
	 */
	public class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;

		public final class ViewHolder {
			public TextView vAddtime;
			public TextView vBuyno;
			public TextView vCount;
			public TextView vFee;
			public ImageView vPic;
		}

		public ListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return mList != null ? mList.size() : 0;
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
			if (!isDestroy && mList != null) {
				ViewHolder holder = null;
				// Rows are recycled through the ViewHolder tag, so the views are looked up only
				// when a row is first inflated.
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(
							R.layout.purchase_history_item, null);
					holder.vAddtime = (TextView) convertView
							.findViewById(R.id.purchaseHistoryItemItem_addtime);
					holder.vBuyno = (TextView) convertView
							.findViewById(R.id.purchaseHistoryItem_buyno);
					holder.vCount = (TextView) convertView
							.findViewById(R.id.purchaseHistoryItem_totalcount);
					holder.vFee = (TextView) convertView
							.findViewById(R.id.purchaseHistoryItem_totalfee);
					holder.vPic = (ImageView) convertView
							.findViewById(R.id.purchaseHistoryItem_viewpic);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				final ContentValues cv = mList.get(position);
				holder.vAddtime.setText(cv.getAsString("tf_addtime") + "");
				holder.vBuyno.setText(cv.getAsString("tf_buyno") + "");
				// tf_count goes through Function.getFormatAmount, while tf_fee is shown with two
				// decimals, e.g. 12.5 as "12.50".
				holder.vCount.setText(Function.getFormatAmount(cv
						.getAsDouble("tf_count")));
				holder.vFee.setText(new DecimalFormat("0.00").format(cv
						.getAsDouble("tf_fee")));
				holder.vPic.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});

				// The row container sits three parents above the time view in
				// purchase_history_item, and a tap anywhere on the row opens the detail screen.
				LinearLayout layout = (LinearLayout) holder.vAddtime
						.getParent().getParent().getParent();
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!isDestroy) {
							// Opens WindowActivity, which receives the page name under CLASS_KEY
							// and this row's tf_buyno as inputBuyno in the PARAMETER bundle.
							Intent intent = new Intent();
							intent.putExtra(
									"com.solritro.food.pages.WindowActivity.CLASS_KEY",
									"PurchaseHistoryDetails");
							Bundle bundle = new Bundle();
							bundle.putString("inputBuyno",
									cv.getAsString("tf_buyno"));
							intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							intent.putExtra(
									"com.solritro.food.pages.WindowActivity.PARAMETER",
									bundle);
							intent.setClass(getActivity(), WindowActivity.class);
							startActivity(intent);
							getActivity().overridePendingTransition(
									R.anim.goin_right, 0); // 动画
						}
					}
				});
			}
			return convertView;
		}
	}

	/**
	 * Carries no network work. doInBackground only echoes the request kind, and onPostExecute
	 * updates the list on the main thread after the worker has already stored response.
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);
			// Without a what key, onPostExecute leaves the list untouched.
			if (!isDestroy) {
				switch (params[0]) {
				case ASYNCTASK_KEY_GETLIST:
					bundle.putInt("what", ASYNCTASK_KEY_GETLIST);
					break;
				case ASYNCTASK_KEY_SEARCH:
					bundle.putInt("what", ASYNCTASK_KEY_SEARCH);
					break;
				case ASYNCTASK_KEY_DATE_SEARCH:
					bundle.putInt("what", ASYNCTASK_KEY_DATE_SEARCH);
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
				hideProgress();
				mPullToRefreshListView.onRefreshComplete();
				int what = -1;
				if (res.containsKey("what")) {
					what = res.getInt("what");
				}
				if (what != -1) {
					// isFirst decides between replacing and appending; queryList then adds the
					// rows from the latest response.
					if (isFirst && mList != null) {
						mList.clear();
					}
					queryList();
				}
				switch (what) {
				// Pull-up stays enabled only while the list has rows. An empty result disables
				// pulling and shows a tip.
				case ASYNCTASK_KEY_GETLIST:
					setListAdapter();
					if (mList != null && mList.size() > 0) {
						mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
					} else {
						showTips("没有记录");
						mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
					}
					break;
				// Search results never page, so pulling is disabled here whatever the result.
				case ASYNCTASK_KEY_SEARCH:
					setListAdapter();
					if (mList == null || mList.size() <= 0) {
						showTips("没有搜索到记录");
					}
					mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
					break;
				case ASYNCTASK_KEY_DATE_SEARCH:
					setListAdapter();
					if (mList != null && mList.size() > 0) {
						mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
					} else {
						showTips("没有记录");
						mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
					}
					break;
				}
			}
		}
	}

	/**
	 * Worker that builds and posts one queryHistoricalStockInfo request. pp_max is the page size,
	 * pp_cursor the page cursor, and STATE the request kind, which also picks which filter fields
	 * are filled.
	 */
	private class mThread extends Thread {
		String sDate;
		String eDate;
		String nBuyno;
		int pp_max, pp_cursor, STATE;

		public mThread(int max, int cursor, int state) {
			pp_max = max;
			pp_cursor = cursor;
			STATE = state;
		}

		@Override
		public void run() {
			super.run();
			if (!isDestroy) {
				switch (STATE) {
				case ASYNCTASK_KEY_GETLIST:
					sDate = "";
					eDate = "";
					nBuyno = "";
					break;
				case ASYNCTASK_KEY_SEARCH:
					sDate = "";
					eDate = "";
					nBuyno = vSearchBuyno.getText().toString().trim();
					break;
				case ASYNCTASK_KEY_DATE_SEARCH:
					// The tag is "begin,end": text before the first comma is the start date, and
					// the rest is the end date.
					String strDate = (String) vFilter.getTag();
					sDate = strDate.substring(0, strDate.indexOf(","));
					eDate = strDate.substring(strDate.indexOf(",") + 1,
							strDate.length());
					nBuyno = "";
					break;
				default:
					break;
				}
				Map<String, Object> map = new HashMap<String, Object>();
				int versioncode = Function.getVersionCode(getActivity());
				String versionname = Function.getVersionName(getActivity());

				// Login info supplies the merchant, store, operator and device id fields.
				Bundle userBundle = UserAuth.getLoginInfo();
				int merchantid = userBundle.getInt("merchantid");
				String oper = userBundle.getString("user");
				String mDeviceid = userBundle.getString("deviceid");
				int storeid = userBundle.getInt("storeid");

				// 安装 apk 版本号
				map.put("APPVERSION", versioncode + "_" + versionname);
				map.put("APPOS", "android_pad_food");

				// 必要字段
				map.put("OPER", oper);
				map.put("DEVICEID", mDeviceid);

				map.put("PP_MERCHANTID", merchantid);
				map.put("PP_STOREID", storeid);
				map.put("PP_MAX", pp_max);
				map.put("PP_CURSOR", pp_cursor);
				map.put("PP_STARTDATE", sDate);
				map.put("PP_ENDDATE", eDate);
				map.put("PP_BUYNO", nBuyno);

				String act = "queryHistoricalStockInfo";
				// The signature is computed over the same map that becomes p.
				String sign = Function.getSign(act, map);
				String postData = getPostParam(act, Function.getP(map), sign);
				result = HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN,
						postData);
				response = JsonParser.parseHttpRes(result[1]);

				// A status of 0 in result[0] or a reply state other than 1 reports REQUEST_ERROR.
				// Otherwise the request kind is sent on so mDelay starts asyncTask.
				int what = REQUEST_ERROR;
				if (Integer.valueOf(result[0]) == 0) {
					what = REQUEST_ERROR;
				} else if (response.getInt("state") == 1) {
					what = STATE;
				} else {
					what = REQUEST_ERROR;
				}
				setDelayMessage(what, REQUEST_TIME);
			}
		}
	}

	/**
	 * Appends the rows of response's mesg, a JSON array, to mList, renaming keys from pp_ to tf_.
	 * An empty mesg adds nothing, and a JSON error stops at that row while keeping the rows
	 * already added.
	 */
	private void queryList() {
		if (!isDestroy) {
			if (null == mList) {
				mList = new ArrayList<ContentValues>();
			}
			String strData = response.getString("mesg");
			if (!strData.equals("")) {
				try {
					JSONArray arrJson = new JSONArray(strData);
					for (int i = 0; i < arrJson.length(); i++) {
						ContentValues cv = new ContentValues();
						JSONObject obj = arrJson.getJSONObject(i);
						// An element without pp_buyno marks the end of data: step the cursor back
						// and stop, so earlier rows stay and later ones are skipped.
						if (obj.isNull("pp_buyno")) {
							if (currentHeadPage != 0) {
								currentHeadPage--;
							} else {
								currentHeadPage = 0;
							}
							return;
						}
						cv.put("tf_buyno", obj.getString("pp_buyno"));
						cv.put("tf_count", obj.getDouble("pp_amount"));
						cv.put("tf_fee", obj.getDouble("pp_totalprice"));
						cv.put("tf_addtime", obj.getString("pp_addtime"));
						mList.add(cv);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Static so the static DatePickerFragment can write back to the button that opened it.
	 * vTimeNav is "begin" or "end" and picks which half of the saved range seeds the dialog.
	 */
	private static Button vTime;
	private static String vTimeNav;

	public static class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Calendar c = Calendar.getInstance();
			if (vFilter != null && vFilter.getTag() != null) {
				String d[] = { "", "", "" };
				String[] date = getDates();
				if (date.length > 0 && vTimeNav == "begin"
						&& date[0].length() > 0) {
					if (date[0].indexOf("-") > 0) {
						d = date[0].split("-");
					}
				}
				if (date.length > 1 && vTimeNav == "end" && date[1].length() > 0) {
					if (date[1].indexOf("-") > 0) {
						d = date[1].split("-");
					}
				}
				if (d[0].length() > 0) {
					c.set(Calendar.YEAR, Integer.valueOf(d[0]));
				}
				if (d.length > 1 && d[1].length() > 0) {
					c.set(Calendar.MONTH, Integer.valueOf(d[1]) - 1);
					if (d.length > 2 && d[2].length() > 0) {
						c.set(Calendar.DATE, Integer.valueOf(d[2]));
					}
				}
			}
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		@SuppressLint("SimpleDateFormat")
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
	 * Splits vFilter's tag on commas. No tag gives an empty array, and a tag without a comma gives
	 * two empty strings. Since split drops trailing empties, "x," gives one element, so callers
	 * check the length first.
	 */
	private static String[] getDates() {
		String[] ss = {};
		if (vFilter != null && vFilter.getTag() != null) {
			String dateStr = (String) vFilter.getTag();
			if (dateStr.indexOf(",") != -1) {
				ss = dateStr.split("\\,");
			} else {
				ss = new String[] { "", "" };
			}
		}
		return ss;
	}

	private Button vBegin;
	private Button vEnd;

	/**
	 * Fills the popup with today's defaults first, then with the saved range if vFilter has a tag.
	 * mFilterDateWindow must be set before this runs.
	 */
	private void initFilterDateSelect(RelativeLayout layout) {
		if (!isDestroy && mFilterDateWindow != null && layout != null) {
			TextView nav = (TextView) layout.findViewById(R.id.dateFilter_nav);
			nav.setText(getResources().getString(
					R.string.reserveInventory_filter_date));
			vBegin = (Button) layout.findViewById(R.id.dateFilter_begin);
			vEnd = (Button) layout.findViewById(R.id.dateFilter_end);
			getDefaultTime();
			Button vSubmit = (Button) layout.findViewById(R.id.dateFilter_sumbit);
			vSubmit.setOnClickListener(new Clicks());
			if (vBegin != null) {
				if (vFilter.getTag() != null) {
					String[] ss = {};
					String dateStr = (String) vFilter.getTag();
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

				vBegin.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						vTime = (Button) v;
						vTimeNav = "begin";
						DialogFragment newFragment = new DatePickerFragment();
						newFragment.show(getFragmentManager(), "StartPicker");
					}
				});
				vEnd.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						vTime = (Button) v;
						vTimeNav = "end";
						DialogFragment newFragment = new DatePickerFragment();
						newFragment.show(getFragmentManager(), "StartPicker");
					}
				});
				// Submitting an unchanged range only closes the popup. A new range is saved on
				// vFilter and loaded from page 0, replacing the list and making later pulls use
				// DATE_SEARCH.
				vSubmit.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						final String begin = vBegin.getText().toString()
								.trim();
						final String end = vEnd.getText().toString().trim();
						hideDateFilterWindow();
						if (vFilter.getTag() == null
								|| !((String) vFilter.getTag()).equals(begin
										+ "," + end)) {
							vFilter.setTag(begin + "," + end);
							showProgress();
							isFirst = true;
							isAllSelect = false;
							// A new range starts again from cursor 0.
							currentHeadPage = 0;
							new mThread(Request_Max, 0,
									ASYNCTASK_KEY_DATE_SEARCH).start();
						}
					}
				});
			}
		}
	}

	/**
	 * Fills begin with yesterday and end with today, zero-padded. Example: on day 15 of Calendar
	 * month 2, begin gets month 03 and day 14, and end gets day 15. On day 1 both show the same
	 * day rather than crossing into the previous month.
	 */
	public void getDefaultTime() {
		if (vBegin != null && vEnd != null) {
			Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			int beginDay = day == 1 ? day : day - 1;
			vBegin.setText(year + "-" + ((month + 1) < 10 ? "0" : "")
					+ (month + 1) + "-" + (beginDay < 10 ? "0" : "")
					+ beginDay);
			vEnd.setText(year + "-" + ((month + 1) < 10 ? "0" : "")
					+ (month + 1) + "-" + (day < 10 ? "0" : "") + day);
		}
	}

	/**
	 * Builds a fresh popup each time. The field is set before initFilterDateSelect because that
	 * method returns early while it is null. The y offset of minus the button height places the
	 * popup over the button.
	 */
	private void showDateFilterWindow() {
		if (!isDestroy) {
			RelativeLayout mSpinner = (RelativeLayout) LayoutInflater.from(
					getActivity()).inflate(R.layout.date_filter, null);
			mFilterDateWindow = new PopupWindow(mSpinner,
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
			mFilterDateWindow.setAnimationStyle(R.style.PopupAnimation);
			mFilterDateWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));// 设置背景
			mFilterDateWindow.setOutsideTouchable(true);// 点击外面时取消
			mFilterDateWindow.setClippingEnabled(true);
			mFilterDateWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
			mFilterDateWindow
					.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			initFilterDateSelect(mSpinner);
			// 显示出pop窗口
			mFilterDateWindow.showAsDropDown(vFilter, 0, 0 - vFilter.getHeight());
		}
	}

	/**
	 * Clearing the field lets the next showDateFilterWindow build a new window.
	 */
	private void hideDateFilterWindow() {
		if (mFilterDateWindow != null) {
			mFilterDateWindow.dismiss();
			mFilterDateWindow = null;
		}
	}

	/**
	 * Shared by the filter button and the search button. A batch number shorter than 10 characters
	 * only shows a prompt. Otherwise one record (max 1) is requested at cursor 0, and isClicks
	 * arms the reset in the TextWatcher.
	 */
	private class Clicks implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (!isDestroy) {
				removeLoading();
				closeShoftInputMode();
				switch (v.getId()) {
				case R.id.purchaseHistory_filter_date:
					showDateFilterWindow();
					break;
				case R.id.purchaseHistory_search_buyno_btn:
					final String buyno = vSearchBuyno.getText().toString()
							.trim();
					if (buyno.length() >= 10) {
						isClicks = true;
						isFirst = true;
						showProgress();
						new mThread(1, 0, ASYNCTASK_KEY_SEARCH).start();
					} else {
						mPrompt = new Prompt(getActivity(), vSearchBuynoBtn)
								.setSureButton(
										getResources().getString(
												R.string.confirm), null)
								.setText("请输入正确的批次号").show();
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Maps a state code to a label: 200 gives the second name, 0 the first, and any other value an
	 * empty string.
	 */
	public static String getStage(int state) {
		String[] stateName = { "待审核", "已完成" };
		if (state == 200) {
			return stateName[1];
		}
		if (state == 0) {
			return stateName[0];
		}
		return "";
	}

	/**
	 * Same codes as getStage, with shorter labels.
	 */
	public static String getStageSimple(int state) {
		String[] stateName = { "申请", "审批" };
		if (state == 200) {
			return stateName[1];
		}
		if (state == 0) {
			return stateName[0];
		}
		return "";
	}

	public static final int _RESULT_CHECK = 1;
	public static final int _RESULT_NEW = 2;

	public void onActivityResult(final int requestCode, final int resultCode,
			Intent data) {
		// Either request code refreshes the adapter, but only when the result is not cancelled and
		// carries extras.
		if (!isDestroy && resultCode != Activity.RESULT_CANCELED) {
			if (_RESULT_CHECK == requestCode) {
				if (data.getExtras() != null) {
					setListAdapter();
				}
			} else if (_RESULT_NEW == requestCode) {
				if (data.getExtras() != null) {
					setListAdapter();
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Setting isDestroy first makes pending handler messages, workers and tasks skip their
		// work. mList and the adapter are then released, so getCount reports 0.
		isDestroy = true;
		if (mList != null) {
			mList.clear();
			mList = null;
		}
		mAdater = null;
		super.onDestroyView();
		System.gc();
	}
}
