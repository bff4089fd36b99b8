/*
 * Shows the local stock list in a pull-to-refresh list, lets the user narrow it by category or by
 * a typed or scanned product code, and lets them refresh one row's amount from the server. Loads
 * and searches are posted as message codes to the mDelay handler. The handler starts an asyncTask
 * that fills the shared data list and Allnumber off the UI thread; onPostExecute then gives the
 * adapter a copy of data, sets paging and writes the total. Paging state (mList_LimitSta,
 * mList_LimitEnd, isFirst) decides whether a list load replaces or appends rows, and
 * mAsynctaskType decides whether a pull loads more. A row's refresh button starts a worker thread
 * that queries the server, writes a changed amount to the local table and adjusts the total, then
 * updates the row on the UI thread.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solritro.food.R;
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.NetworkUtils;
import com.solritro.food.pages.lib.AutoSearchProduct;
import com.solritro.food.pages.lib.AutoSearchProduct.OnAutoSearchProductListener;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.sql.Warehouse;
import com.solritro.food.zxing.CaptureActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the AutoSearchProduct listener, so its callbacks at the end turn a selected or
 * cleared search text into a fuzzy search or a list reload.
 */
public class RestoreList extends BasicFragment implements OnAutoSearchProductListener {

	private PullToRefreshListView mPullToRefreshListView;
	private Context mContext = null;
	private EditText inputBox = null;
	/**
	 * Rows currently listed. asyncTask fills and clears it off the UI thread, while MyAdapter
	 * draws only the copy taken in notifyDataSetChanged.
	 */
	private List<ContentValues> data = null;
	private MyAdapter myAdapter = null;
	public static final int ASYNCTASK_KEY_QUERYPRODUCT_LIST = 1;
	private static final int ASYNCTASK_KEY_SEARCH = 2;
	public static final int ASYNCTASK_KEY_QUERYPRODUCT_CLASS = 2;
	static final int DELAYRUN_WHAT_QUERYPRODUCT = 4;
	private TextView tt_all_count;
	private ImageView iv_search;

	private static final int ASYNCTASK_KEY_SEARCH_MOHU = 5; // 进行模糊查询
	public static final int _RESULT_SCANNER = 0; // 扫描
	private Button restore_class_search;
	/**
	 * Paging bounds passed as they stand to Warehouse.queryColumn. They start at 0 and 20 and move
	 * together by 20 on each pull-up, so after two pull-ups they are 40 and 60.
	 */
	private int mList_LimitSta = 0;
	private int mList_LimitEnd = 20;
	/**
	 * Total shown in the title: the rounded warehouse total after a list load, the sum of the
	 * matched rows after a search, and moved by the difference after a row refresh.
	 */
	private double Allnumber;
	private RelativeLayout lProgress;
	private ListView listView = null;
	/**
	 * When true, the next initData clears data before adding a page, so a load replaces the list;
	 * pull-up sets it false so pages are appended.
	 */
	private boolean isFirst;
	private AutoSearchProduct mASP;
	/**
	 * Kind of the last finished load; LoadingNext fetches another page only when it is the plain
	 * list.
	 */
	private int mAsynctaskType = ASYNCTASK_KEY_QUERYPRODUCT_LIST;
	LinearLayout lProdTips = null;
	/**
	 * Set by a code search; once set, clearing the search text reloads the full list from the
	 * first page.
	 */
	private boolean flagSearch = false;

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		return inflater.inflate(R.layout.restore_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Order matters: the handler must exist before any message is sent, initView sets mContext
		// and lProgress, which the adapter and showProgress use, and initTitle must run before
		// showProgress touches the count text.
		initDelay();
		initView();
		initTitle();
		initPullToRefreshListView();
		showProgress();
		// The first page is loaded through the handler, so the database work runs inside asyncTask
		// rather than here.
		setDelayMessage(ASYNCTASK_KEY_QUERYPRODUCT_LIST, 500, true);

	}

	/**
	 * With flag false the code is dispatched to mDelay at once and time is ignored; with flag true
	 * it goes to the two-argument overload with the given time. Every call in this class passes
	 * true and 500.
	 */
	private void setDelayMessage(int what, int time, boolean flag) {
		if (!flag) {
			mDelay.sendEmptyMessage(what);
		} else {
			setDelayMessage(what, time);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	private void initTitle() {
		tt_all_count = (TextView) getActivity().findViewById(
				R.id.restore_view_all_count);
	}

	/**
	 * The total is hidden while the progress panel shows; hideProgress reverses both.
	 */
	private void showProgress() {
		tt_all_count.setVisibility(View.INVISIBLE);
		lProgress.setVisibility(View.VISIBLE);
	}

	private void hideProgress() {
		tt_all_count.setVisibility(View.VISIBLE);
		lProgress.setVisibility(View.GONE);
	}

	@SuppressLint("HandlerLeak")
	private void initDelay() {
		// Maps each message code to a new asyncTask with the same key; messages that arrive after
		// destroy has set isDestroy are dropped.
		mDelay = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!isDestroy) {
					switch (msg.what) {
					case ASYNCTASK_KEY_QUERYPRODUCT_LIST:
						new asyncTask().execute(ASYNCTASK_KEY_QUERYPRODUCT_LIST);
						break;
					// ASYNCTASK_KEY_SEARCH and ASYNCTASK_KEY_QUERYPRODUCT_CLASS are both 2, so this
					// case serves either name.
					case ASYNCTASK_KEY_SEARCH:
						new asyncTask().execute(ASYNCTASK_KEY_SEARCH);
						break;
					case ASYNCTASK_KEY_SEARCH_MOHU:
						new asyncTask().execute(ASYNCTASK_KEY_SEARCH_MOHU);
						break;
					}
				}
			}
		};
	}

	/**
	 * Trimmed box text; the fuzzy search and the guards in the auto-search callbacks all read it
	 * from here.
	 */
	private String getSearchProdStr() {
		return inputBox.getText().toString().trim();
	}

	/**
	 * Builds the adapter on first use, and again after onDestroyView has cleared it; it needs
	 * mContext, so initView must have run first.
	 */
	private MyAdapter getAdapter() {
		if (myAdapter == null || !(myAdapter instanceof MyAdapter)) {
			myAdapter = new MyAdapter(mContext);
		}
		return myAdapter;
	}

	/**
	 * Makes the adapter copy data again; it must run on the UI thread, as it does from
	 * onPostExecute.
	 */
	private void NotifyAdapter() {
		getAdapter().notifyDataSetChanged();
	}

	/**
	 * Views are looked up through the activity rather than through this fragment's own view.
	 */
	private void initView() {
		mContext = getActivity();
		lProgress = (RelativeLayout) getActivity().findViewById(
				R.id.newsRestoreDeliver_progress);
		iv_search = (ImageView) getActivity()
				.findViewById(R.id.restore_search);
		iv_search.setClickable(true);
		iv_search.setOnClickListener(new _clicks());
		inputBox = (EditText) getActivity().findViewById(R.id.store_input);
		inputBox.setMaxLines(1);
		inputBox.setSelectAllOnFocus(true);
		restore_class_search = (Button) getActivity().findViewById(
				R.id.restore_class_search);
		restore_class_search.setOnClickListener(new _clicks());
		inputBox.setFocusable(true);
		inputBox.setFocusableInTouchMode(true);
		inputBox.requestFocus();
	}

	private class _clicks implements OnClickListener {
		@Override
		public void onClick(View v) {
			// The scan icon opens the barcode screen; its answer comes back to onActivityResult
			// under _RESULT_SCANNER.
			if (v.getId() == R.id.restore_search) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), CaptureActivity.class);
				startActivityForResult(intent, _RESULT_SCANNER);
			}
			// The category button opens ClassSearch with request 888; onActivityResult acts only
			// when it answers with result code 999.
			if (v.getId() == R.id.restore_class_search) {
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.setClass(mContext, ClassSearch.class);
				startActivityForResult(intent, 888);
			}
		}
	}

	/**
	 * Runs the category search at once on the tag stored by onActivityResult, without going
	 * through mDelay.
	 */
	public void searchProduct(View v) {
		closeShoftInputMode();
		showProgress();
		new asyncTask().execute(ASYNCTASK_KEY_SEARCH);
	}

	/**
	 * Reads the whole warehouse total, regardless of the current page, and rounds it to two
	 * decimals. The helper from getDh is released with dbDestory after use, as in the other
	 * database methods.
	 */
	private void LodingCount() {
		DatabaseHelper dh = getDh();
		Allnumber = Warehouse.QueryAllamount(dh.getDb());
		Allnumber = DoubleMethod.round(Allnumber, 2);
		Log.e("全部了 ", Allnumber + "");
		dbDestory(dh);
	}

	/**
	 * Appends one page from Warehouse.queryColumn to data, on the asyncTask thread. data is
	 * created on the first call and is cleared first only when isFirst is true, so a pull-up keeps
	 * the earlier pages.
	 */
	private void initData() {
		if (data == null) {
			data = new ArrayList<ContentValues>();
		}
		if (isFirst)
			cliearData();
		DatabaseHelper dh = getDh();
		// 在此查询库存列表
		List<ContentValues> temporary = Warehouse
				.queryColumn(dh.getDb(), mList_LimitSta, mList_LimitEnd);
		dbDestory(dh);
		if (temporary.size() > 0) {
			for (int i = 0; i < temporary.size(); i++) {
				ContentValues cv = temporary.get(i);
				data.add(cv);
			}
		}
		temporary.clear();
	}

	/**
	 * Turns a comma-separated category id list into a product query. One trailing comma is
	 * dropped, and each id is trimmed and quoted with sqlEscapeString, so "3, 7," becomes the IN
	 * list '3','7'. The matching codes and serials, newest first, are then resolved to stock rows
	 * by getClassData.
	 */
	public void getProdtype(String pt_typeid) {
		// data and the total are cleared up front, so a category with no products leaves an empty
		// list and a total of 0.
		cliearData();
		String id = "";
		if (pt_typeid.lastIndexOf(",") == pt_typeid.length() - 1) {
			id = pt_typeid.substring(0, pt_typeid.length() - 1);
		} else {
			id = pt_typeid;
		}
		String[] ids = id.split(",");
		StringBuilder inList = new StringBuilder();
		for (int i = 0; i < ids.length; i++) {
			if (i > 0) {
				inList.append(",");
			}
			inList.append(DatabaseUtils.sqlEscapeString(ids[i].trim()));
		}
		String sql = " select pd_prodcode,pd_prodsn from DT_ProductDetail where pd_prodtype in("
				+ inList.toString() + ")  order by pd_addtime desc";
		System.out.println(sql);
		DatabaseHelper dh = getDh();
		Cursor cursor = dh.Select(sql);
		List<ContentValues> codeList = new ArrayList<ContentValues>();
		// A key is copied only when its column is present, so a pair may lack code or sn.
		while (cursor.moveToNext()) {
			ContentValues cv = new ContentValues();
			if (cursor.getColumnIndex("pd_prodcode") != -1) {
				cv.put("code", cursor.getString(cursor
						.getColumnIndex("pd_prodcode")));
			}
			if (cursor.getColumnIndex("pd_prodsn") != -1) {
				cv.put("sn", cursor.getString(cursor.getColumnIndex("pd_prodsn")));

			}
			codeList.add(cv);
		}
		dbDestory(dh);
		if (cursor != null) {
			cursor.close();
		}
		if (codeList != null && codeList.size() > 0) {
			getClassData(codeList);
		}
	}

	/**
	 * Adds the stock rows of each code/serial pair in the given order, then sums wh_amount over
	 * all of them into Allnumber, which cliearData has just set to 0. isFirst is set so that a
	 * later list load replaces these rows.
	 */
	private void getClassData(List<ContentValues> codes) {
		cliearData();
		DatabaseHelper dh = getDh();
		for (int i = 0; i < codes.size(); i++) {
			List<ContentValues> rows = Warehouse.CodeQuery(dh.getDb(), codes.get(i).getAsString(
					"code"), codes.get(i).getAsString("sn"));
			if (rows != null && rows.size() > 0) {
				data.addAll(rows);
			}
			rows.clear();

		}
		dbDestory(dh);
		if (data.size() > 0 && data != null) {
			for (int i = 0; i < data.size(); i++) {
				Allnumber = DoubleMethod.add(Allnumber, data.get(i)
						.getAsDouble("wh_amount"));
			}

		}
		isFirst = true;
	}

	/**
	 * Fuzzy search on the typed code through the one-argument Warehouse.CodeQuery; the total
	 * becomes the sum of the matched rows, and flagSearch records that a code search has replaced
	 * the list.
	 */
	private void searchByCode(String code) {
		if (!isDestroy) {
			cliearData();
			DatabaseHelper dh = getDh();
			List<ContentValues> temporary = Warehouse.CodeQuery(dh.getDb(), code);
			dbDestory(dh);
			flagSearch = true;
			if (temporary.size() > 0) {
				for (int i = 0; i < temporary.size(); i++) {
					ContentValues cv = temporary.get(i);
					Allnumber = DoubleMethod.add(Allnumber, cv
							.getAsDouble("wh_amount"));
					data.add(cv);
				}
			}
			temporary.clear();
			isFirst = true;
		}
	}

	/**
	 * Asks the server for one row's current stock, keyed by product code, serial and house id. On
	 * success mesg holds the server payload, which LodingData parses as a JSON array; on failure
	 * result is false and mesg is prefixed by submitFail. It blocks on the network, so it runs on
	 * the refresh worker thread.
	 */
	private ResultClass QryProdWarehouse(ContentValues values) {
		ResultClass rc = new ResultClass();
		if (!isDestroy) {
			rc.result = true;
			String submitFail = "更新状态成功";
			Bundle loginInfo = UserAuth.getLoginInfo();
			JSONObject jsonObject = new JSONObject();
			int versioncode = Function.getVersionCode(getActivity());
			String versionname = Function.getVersionName(getActivity());
			String json = "";
			try {
				jsonObject.put(
						"appversion",
						versioncode + "_" + versionname);
				jsonObject.put("appos", "android_pad_food");
				jsonObject.put("oper", loginInfo.getString("user"));
				jsonObject.put("deviceid", loginInfo.getString("deviceid"));
				jsonObject.put("merchantid", loginInfo.getInt("merchantid"));
				jsonObject.put("storeid", loginInfo.getInt("storeid"));
				jsonObject.put("prodcode", values.getAsString("wh_prodcode"));
				jsonObject.put("prodsn", values.getAsString("wh_prodsn"));
				jsonObject.put("houseid", values.getAsInteger("wh_houseid")
						+ "");
				json = jsonObject.toString();
			} catch (JSONException e) {
				e.printStackTrace();
				json = null;
			} catch (NullPointerException np) {
				System.out.println("RestoreList->NullPointerException "
						+ np.getMessage());
				json = null;
			} catch (IllegalStateException is) {
				System.out.println("RestoreList->IllegalStateException "
						+ is.getMessage());
				json = null;
			}
			if (json != null) {
				String act = "QryProdWarehouse";
				// The signature is computed over the raw JSON before URL encoding; encoding first
				// would sign different text.
				String sign = Function.getSign(act, json);
				Log.e(act, json);
				try {
					json = URLEncoder.encode(json, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				String uriStr = Function.getHttpGetUrl(act,
						Ini._API_SERVER_CHAIN, json, sign);
				// The first element is the connection status and the second the body; only status
				// 1 counts as a connection.
				String[] result = HttpConnect.httpClientGet(uriStr);
				Log.e("result", Arrays.toString(result));
				// The reply is ignored if the fragment was destroyed during the request.
				if (!isDestroy) {
					if (Integer.valueOf(result[0]) != 1) {
						rc.result = false; // 网络请求失败
						rc.mesg = submitFail + "：连接服务器失败。";
					} else {
						Bundle http = JsonParser.parseHttpRes(result[1]);
						int state = http.getInt("state");
						// A server state other than 1 is a failure, and an empty server message is
						// replaced by a format-error text.
						if (state != 1) {
							rc.result = false; // 数据返回错误
							rc.mesg = http.getString("mesg");
							rc.mesg = submitFail
									+ "："
									+ (rc.mesg.equals("") ? "数据格式错误" : rc.mesg);
						} else {
							rc.mesg = http.getString("mesg");
						}
					}
				}
			} else {
				rc.result = false;
				rc.mesg = submitFail + "：数据解析异常。";
			}
		}
		return rc;
	}

	/**
	 * Writes the server's amount, read from the first object of the JSON array in json, to the
	 * local row with the same code, serial and house id. An empty json or a destroyed fragment
	 * returns the ResultClass as constructed; a parse error or an empty amount returns result
	 * false with a message.
	 */
	private ResultClass UPdateSql(String json, ContentValues values) {
		ResultClass rc = new ResultClass();
		String wh_amount = "";
		if (!isDestroy && !json.equals("")) {
			try {
				JSONArray jsonArray = new JSONArray(json);
				JSONObject dataObject = jsonArray.getJSONObject(0);
				wh_amount = dataObject.getString("wh_amount");
			} catch (JSONException e1) {
				rc.result = false;
				rc.mesg = "解析出错";
				e1.printStackTrace();
				return rc;
			}
			if (wh_amount.equals("")) {
				rc.result = false; // 数据返回错误
				rc.mesg = "下载的库存数量为" + wh_amount;
			} else {
				DatabaseHelper dh = getDh();
				ContentValues amount = new ContentValues();
				amount.put("wh_amount", Double.valueOf(wh_amount));
				try {
					// "mesg" is a display-only key added by the refresh flow. It is removed here.
					if (values.containsKey("mesg")) {
						values.remove("mesg");
					}
					// The server's amount is that of the row's house only; the row shows the
					// product's amount summed over its houses, read back after the update.
					rc.result = Warehouse.updateByProdcodeAndProdsnAndHouseid(dh.getDb(), values.getAsString("wh_prodcode"),
							values.getAsString("wh_prodsn"), values.getAsInteger("wh_houseid"), amount);
					if (rc.result) {
						values.put("wh_amount", Warehouse.CodeQuery(dh.getDb(), values.getAsString("wh_prodcode"),
								values.getAsString("wh_prodsn")).get(0).getAsDouble("wh_amount"));
					}
				} catch (NullPointerException e) {
					rc.mesg = "更新本地数据库出错";
				}
				dbDestory(dh);
				if (rc.result) {
					// On success, mesg carries the product's new amount so the caller can show it.
					rc.mesg = values.getAsString("wh_amount");
				}
			}
		}
		return rc;
	}

	/**
	 * Empties the list in place, keeping the same object the adapter copies from, and resets the
	 * total to 0.
	 */
	private void cliearData() {
		if (data != null) {
			data.clear();
		}
		Allnumber = 0.0;
	}

	/**
	 * isDestroy is set first: the handler, asyncTask, searchByCode, QryProdWarehouse and UPdateSql
	 * check it before acting, so late work is dropped.
	 */
	private void destroy() {
		isDestroy = true;
		mDelay = null;
		if (mASP != null) {
			mASP.cancel();
		}
		removeLoading();
	}

	/**
	 * Pulling stays disabled until a load finds a full page. The labels are set on the end-side
	 * loading layout, and pull-from-end is the only mode enabled here.
	 */
	@SuppressLint("NewApi")
	private void initPullToRefreshListView() {
		mPullToRefreshListView = (PullToRefreshListView) getActivity()
				.findViewById(R.id.restore_PullToRefreshListView);
		mPullToRefreshListView.setOnRefreshListener(onListener2);
		mPullToRefreshListView.getLoadingLayoutProxy(false, true)
				.setPullLabel("上拉中");
		mPullToRefreshListView.setMode(Mode.DISABLED);
		mPullToRefreshListView.getLoadingLayoutProxy(false, true)
				.setRefreshingLabel("刷新中");
		mPullToRefreshListView.getLoadingLayoutProxy(false, true)
				.setReleaseLabel("释放刷新");
		listView = mPullToRefreshListView.getRefreshableView();
		listView.setDivider(getResources().getDrawable(
				R.color.bgcolor_windowbg));
		listView.setDividerHeight(6);
		// The adapter is attached here, after initView has set mContext.
		listView.setAdapter(getAdapter());
	}

	/**
	 * Cached child views of one row, stored as the row view's tag so that recycled rows skip
	 * findViewById.
	 */
	public final class ViewHolder {
		private LinearLayout _freshBtn;
		private TextView _name;
		private TextView _prodcode;
		private TextView request_mesg;
		private TextView _total;
		private RelativeLayout restoreItem_progress;
	}

	/**
	 * Draws rows from shown, a copy of data taken on each notifyDataSetChanged, so rows that
	 * asyncTask adds or clears reach the list only when the UI thread notifies. The copy shares
	 * its ContentValues objects with data, so a row refresh that changes a row's values shows on
	 * the next redraw.
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<ContentValues> shown = new ArrayList<ContentValues>();

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public void notifyDataSetChanged() {
			shown = data != null ? new ArrayList<ContentValues>(data) : new ArrayList<ContentValues>();
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return shown.size();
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
		public View getView(final int position, View convertView, ViewGroup arg2) {
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.restore_listview, null);
				holder._name = (TextView) convertView
						.findViewById(R.id.item_restore_title_name);
				holder._total = (TextView) convertView
						.findViewById(R.id.item_restore_title_total);
				holder.request_mesg = (TextView) convertView
						.findViewById(R.id.request_mesg);
				holder._prodcode = (TextView) convertView
						.findViewById(R.id.item_restore_title_code);
				holder._freshBtn = (LinearLayout) convertView
						.findViewById(R.id.Restore_freshBtn);
				holder.restoreItem_progress = (RelativeLayout) convertView
						.findViewById(R.id.restoreItem_progress);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Each row must carry a numeric wh_amount, since the result of getAsDouble is unboxed
			// to a double.
			final ContentValues cv = shown.get(position);
			double number = cv.getAsDouble("wh_amount");
			holder._total.setText(Function.getFormatAmount(number));
			holder._prodcode.setText(cv.getAsString("wh_prodcode"));
			holder._name.setText(cv.getAsString("wh_prodname"));
			// mesg is the status left by a row refresh; rows without it hide the status line.
			if (cv.containsKey("mesg")) {
				holder.request_mesg.setText(cv.getAsString("mesg"));
				holder.request_mesg.setVisibility(View.VISIBLE);
				holder.request_mesg.setTextColor(getResources().getColor(
						R.color.color_hint));
			} else {
				holder.request_mesg.setTextColor(getResources().getColor(
						R.color.red));
				holder.request_mesg.setVisibility(View.INVISIBLE);
			}
			// A new listener is set on every bind, so a recycled view refreshes the row now at
			// position rather than the one it first showed; each click starts its own NewObject
			// and thread.
			holder._freshBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v.isClickable()) {
						new NewObject(shown.get(position),
								holder.restoreItem_progress, holder._total,
								holder.request_mesg);
					}
				}
			});
			return convertView;
		}
	}

	/**
	 * destroy runs before super.onDestroy, so pending work already sees isDestroy.
	 */
	@Override
	public void onDestroy() {
		destroy();
		super.onDestroy();
		System.gc();
	}

	/**
	 * The views are gone after this, so the context and adapter are dropped; getAdapter builds a
	 * new adapter if one is needed.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mContext = null;
		myAdapter = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled screen leaves nothing to do.
		if (resultCode == Activity.RESULT_CANCELED) {
			return;
		}
		if (resultCode == 999 && requestCode == 888) { // 为分类搜索
			if (data != null) {
				// The chosen category ids are kept as the button's tag, which asyncTask reads when
				// the search runs; an empty id list starts nothing.
				restore_class_search.setTag(data.getStringExtra("pt_typeid"));
				if (!restore_class_search.getTag().toString().equals("")) {
					showProgress();
					setDelayMessage(ASYNCTASK_KEY_SEARCH, 500, true);
				}
			}
		} else if (requestCode == _RESULT_SCANNER) { // 为扫描键
			// value stays empty when the scanner returned no value extra, and then nothing
			// happens.
			String value = "";
			if (data.hasExtra("value")) {
				value = data.getStringExtra("value").trim();
			}
			if (value.length() > 0) {
				// The scanned code is put into the search box through the auto-search helper and
				// searched.
				if (mASP == null) {
					mASP = new AutoSearchProduct(getActivity(), inputBox);
					mASP.setListener(RestoreList.this);
				}
				mASP.setTextNoWather(value + "", true);
				// onAutoSearchProductItemSelected ignores its argument and searches the box text,
				// so the box must be filled first.
				onAutoSearchProductItemSelected(value);
			}
		}
	}

	/**
	 * Runs the database loads off the UI thread and reports which one ran under "what";
	 * onPostExecute then updates the views on the UI thread.
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);
			if (!isDestroy) {
				switch (params[0]) {
				case ASYNCTASK_KEY_QUERYPRODUCT_LIST:
					initData();
					LodingCount();
					bundle.putInt("what", ASYNCTASK_KEY_QUERYPRODUCT_LIST);
					break;
				case ASYNCTASK_KEY_SEARCH:
					// The category search reads the button tag set by onActivityResult.
					getProdtype(restore_class_search.getTag().toString().trim());
					bundle.putInt("what", ASYNCTASK_KEY_SEARCH);
					break;
				case ASYNCTASK_KEY_SEARCH_MOHU:
					bundle.putInt("what", ASYNCTASK_KEY_SEARCH_MOHU);
					searchByCode(getSearchProdStr());
					break;
				}
			}
			return bundle;
		}

		protected void onPostExecute(Bundle res) {
			if (!isDestroy) {
				hideProgress();
				removeLoading();
				int what = -1; // 次数的 1 为默认加载数据，2为搜索物品
				if (res.containsKey("what")) {
					what = res.getInt("what");
				}
				// Pulling is reset to disabled before each case decides whether another page may
				// be loaded.
				mPullToRefreshListView.onRefreshComplete();
				mPullToRefreshListView.setMode(Mode.DISABLED);
				NotifyAdapter();
				switch (what) {
				case ASYNCTASK_KEY_QUERYPRODUCT_LIST:
					mAsynctaskType = ASYNCTASK_KEY_QUERYPRODUCT_LIST;
					if (!isDestroy) {
						// Pull-up is enabled only when data holds at least mList_LimitEnd rows. A
						// first page of 20 rows with mList_LimitEnd 20 allows it, while 35 rows
						// after one pull-up, with mList_LimitEnd 40, stop it.
						if (data.size() > 0) {
							NotifyAdapter();
							// Each list load that finds rows attaches a new search helper to
							// inputBox.
							mASP = new AutoSearchProduct(getActivity(),
									inputBox);
							mASP.setListener(RestoreList.this);
							if (data.size() >= mList_LimitEnd)
								mPullToRefreshListView.setMode(Mode.PULL_FROM_END);
							else {
								mPullToRefreshListView.setMode(Mode.DISABLED);
							}
						} else {
							showTips("没有记录");
						}
					} else {
						return;
					}
					break;
				case ASYNCTASK_KEY_SEARCH:
					// After a category search, a later pull only completes the refresh without
					// loading more rows, because LoadingNext checks this type.
					mAsynctaskType = ASYNCTASK_KEY_SEARCH;
					if (data.size() >= mList_LimitEnd)
						mPullToRefreshListView.setMode(Mode.PULL_FROM_END);
					else {
						mPullToRefreshListView.setMode(Mode.DISABLED);
					}
					if (data.size() <= 0) {
						showTips("没有记录");
					}
					NotifyAdapter();
					break;
				case ASYNCTASK_KEY_SEARCH_MOHU:
					// A fuzzy search leaves pulling disabled, as set above.
					mAsynctaskType = ASYNCTASK_KEY_SEARCH_MOHU;
					if (!isDestroy) {
						if (data.size() <= 0) {
							showTips("没有记录");
						}
						NotifyAdapter();
					} else {
						return;
					}
					break;
				}
				// The total is written after every kind of load, once Allnumber has been set in
				// the background.
				tt_all_count.setText(Function.getFormatAmount(Allnumber));
			}
		}
	}

	/**
	 * Pull-down restarts at the first page with isFirst set, so the next initData clears data.
	 * Pull-up moves both bounds by 20 and clears isFirst, so the next page is appended.
	 */
	OnRefreshListener2<ListView> onListener2 = new OnRefreshListener2<ListView>() {
		@Override
		public void onPullDownToRefresh(
				PullToRefreshBase<ListView> refreshView) {
			isFirst = true;
			mList_LimitSta = 0;
			mList_LimitEnd = 20;
			LoadingNext();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			mList_LimitSta = mList_LimitSta + 20;
			mList_LimitEnd = mList_LimitEnd + 20;
			isFirst = false;
			LoadingNext();
		}
	};

	/**
	 * Refreshes one row. The constructor shows the row's spinner, hides its status line and starts
	 * the worker thread at once, so creating the object is the whole action.
	 */
	private class NewObject {
		ContentValues values;
		private String mesg = "";

		public NewObject(ContentValues cv,
				final RelativeLayout item_progress, final TextView itemCount,
				final TextView itemRequest) {
			this.values = cv;
			itemRequest.setVisibility(View.INVISIBLE);
			item_progress.setVisibility(View.VISIBLE);

			LodingData(item_progress, itemCount, itemRequest, values);
		}

		private void LodingData(final RelativeLayout item_progress,
				final TextView itemCount, final TextView itemRequest,
				final ContentValues values) {
			new Thread() {
				@Override
				public void run() {
					// Runs on the worker thread; the first entry of the server's array holds the
					// server amount.
					ResultClass rc = QryProdWarehouse(values);
					if (rc.result) {
						String localAmount = values.getAsString("wh_amount");
						String serverAmount = "";
						try {
							JSONArray jsonArray = new JSONArray(rc.mesg);
							JSONObject dataObject = jsonArray.getJSONObject(0);
							serverAmount = dataObject.getString("wh_amount");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (rc.result) {
							// Amounts are compared as text, so the same number written two ways,
							// such as "5" and "5.0", still takes the update path.
							if (serverAmount.equals(localAmount)) {
								rc.mesg = serverAmount;
							} else {
								// When the amounts differ, the local row is updated first, and the
								// total changes only if that write succeeded. The total moves by
								// the product's difference: with local 5 and now 8, Allnumber goes
								// up by 3.
								rc = UPdateSql(rc.mesg, values);
								if (rc.result) {
									Allnumber = DoubleMethod.add(Allnumber,
											Double.valueOf(rc.mesg));
									Allnumber = DoubleMethod.sub(Allnumber,
											Double.valueOf(localAmount));
								}
							}
						}
					}
					final ResultClass finalRc = rc;
					// The activity is checked both before posting and inside the runnable, since
					// the fragment may be detached while the thread runs.
					final Activity activity = getActivity();
					if (activity == null) {
						return;
					}
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (getActivity() == null) {
								return;
							}
							// With no connection only the spinner is hidden and a tip is shown;
							// the status line stays hidden.
							if (!NetworkUtils.isConnectInternet(getActivity())) { // 网络异常
								item_progress.setVisibility(View.GONE);
								showTips(getResources().getString(
										R.string.network_error));
							} else {
								if (finalRc.result) {
									tt_all_count.setText(Function
											.getFormatAmount(Allnumber));
									itemRequest.setTextColor(getResources()
											.getColor(R.color.color_hint));
									mesg = "刷新成功";
									itemCount.setText(Function
											.getFormatAmount(finalRc.mesg));
								} else {
									itemRequest.setTextColor(getResources()
											.getColor(R.color.red));
									mesg = "刷新失败";
									showTips(finalRc.mesg);
								}
								item_progress.setVisibility(View.GONE);
								itemRequest.setVisibility(View.VISIBLE);
								// Storing mesg in the row's values lets getView redraw this status
								// after the row scrolls away and back.
								values.put("mesg", mesg);
								itemRequest.setText(mesg);
							}
						}
					});
					System.gc();
				}
			}.start();
		}
	}

	/**
	 * Only the plain list can load more; after any search, a pull just ends the refresh.
	 */
	private void LoadingNext() {
		switch (mAsynctaskType) {
		case ASYNCTASK_KEY_QUERYPRODUCT_LIST:
			setDelayMessage(ASYNCTASK_KEY_QUERYPRODUCT_LIST, 500, true);
			break;
		default:
			mPullToRefreshListView.onRefreshComplete();
			break;
		}
	}

	@Override
	public void onAutoSearchProductItemSelected(String prodcode) {
		String kw = getSearchProdStr();
		if (kw != null && kw.trim().length() > 0) {
			showProgress();
			setDelayMessage(ASYNCTASK_KEY_SEARCH_MOHU, 500, true);
		}
	}

	@Override
	public void onAutoSearchProductItemSelected(String prodcode, String prodsn) {
		String kw = getSearchProdStr();
		if (kw != null && kw.trim().length() > 0) {
			showProgress();
			setDelayMessage(ASYNCTASK_KEY_SEARCH_MOHU, 500, true);
		}
	}

	@Override
	public void onAutoSearchProductTextChange(String text) {
		if (text.equals("")) {
			closeShoftInputMode();
			if (flagSearch) {
				mList_LimitSta = 0;
				mList_LimitEnd = 20;
				showProgress();
				setDelayMessage(ASYNCTASK_KEY_QUERYPRODUCT_LIST, 500, true);
			}
		}
	}

	@Override
	public void onAutoSearchProductError(String mesg) {

	}

	@Override
	public void onAutoSearchNoProduct(String keyword) {

	}

	@Override
	public void onAutoSearchElebalanceProductItemSelected(String prodcode) {
		String kw = getSearchProdStr();
		if (kw != null && kw.trim().length() > 0) {
			showProgress();
			setDelayMessage(ASYNCTASK_KEY_SEARCH_MOHU, 500, true);
		}
	}
}
