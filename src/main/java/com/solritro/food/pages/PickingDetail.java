/*
 * Displays the detail rows of one order in a list fragment, loaded in the background from the
 * chain API server. onActivityCreated reads the order and store ids from the arguments, shows a
 * progress panel and posts a delayed message. The handler then starts a worker thread that builds
 * and signs a JSON request, sends it as an HTTP GET and parses the returned array into mList. Back
 * on the UI thread, the adapter is bound and any error is shown. The next button scrolls the list
 * one row and is enabled only while rows remain below. Every callback checks the shared isDestroy
 * flag, so work arriving after the view is gone does nothing.
 */
package com.solritro.food.pages;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solritro.food.R;
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.sql.ProductPrepare;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 单据详情
public class PickingDetail extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {

	/**
	 * Returned by getClassName and used as the tag for every log line here.
	 */
	public static final String TAG = "PickingDetail";

	/**
	 * Bundle keys that callers fill; onActivityCreated reads the order id, both store ids and the
	 * applying store name, and any absent key leaves that field at its default.
	 */
	public static final String PARAMS_ORDERID = "com.solritro.food.pages.PickingDetail.ORDERID";
	public static final String PARAMS_STATUS = "com.solritro.food.pages.PickingDetail.STATUS";
	public static final String PARAMS_APPLYSTOREID = "com.solritro.food.pages.PickingDetail.APPLYSTOREID";
	public static final String PARAMS_APPLYSTORENAME = "com.solritro.food.pages.PickingDetail.APPLYSTORENAME";
	public static final String PARAMS_PREPARESTOREID = "com.solritro.food.pages.PickingDetail.PREPARESTOREID";
	public static final String PARAMS_PREPARESTORENAME = "com.solritro.food.pages.PickingDetail.PREPARESTORENAME";

	public static int PAGE_WIDTH = 615;

	/**
	 * Handler message code that triggers loading; ASYNCTASK_KEY_GETLIST picks the matching branch
	 * inside ThreadTask, so the two share a value but belong to different switches.
	 */
	private static final int DELAYRUN_WHAT_LIST = 1;
	private static final int ASYNCTASK_KEY_GETLIST = 1;

	/**
	 * Detail rows, each a ContentValues keyed by the server field names; written by parseListJson
	 * on the worker thread and read by the adapter, setNext and the scroll listener.
	 */
	private List<ContentValues> mList;

	private String mOrderid;
	/**
	 * Stays 0 when the argument is missing, and that 0 is sent to the server as PP_APPLY_STORE_ID.
	 */
	private int mApplyStoreId = 0;
	private String mApplyStoreName;
	private int mPrepareStoreId = 0;

	private LinearLayout lProgress;
	private ListView vList;
	private TextView vInshop;
	private Button vNext;

	/**
	 * Created on the first successful bind; later loads only call notifyDataSetChanged on it.
	 */
	private ListAdapter mAdater = null;

	/**
	 * Stored in the inherited mDelay field; a DELAYRUN_WHAT_LIST message starts the list load on a
	 * new thread, and messages that arrive after onDestroyView are dropped.
	 */
	private void initDelay() {
		mDelay = new Handler() {
			public void handleMessage(Message msg) {
				if (!isDestroy) {

					switch (msg.what) {
					case DELAYRUN_WHAT_LIST:
						new ThreadTask(ASYNCTASK_KEY_GETLIST, null);
						break;
					default:
						break;
					}
				}
			}
		};
	}

	@Override
	public String getClassName() {
		return TAG;
	}

	@Override
	public void setResults(Bundle params) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.picking_detail, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reset because onDestroyView sets the flag, and a recreated view must be able to load
		// again.
		isDestroy = false;

		// initDelay must run before setGetListDelayMessage posts to mDelay, and initView before
		// showProgress and the store name text, which use the views it finds.
		initDelay();
		initView();

		showProgress();

		if (getArguments() != null) {
			if (getArguments().containsKey(PARAMS_ORDERID)) {
				mOrderid = getArguments().getString(PARAMS_ORDERID);
			}

			if (getArguments().containsKey(PARAMS_APPLYSTOREID)) {
				mApplyStoreId = getArguments().getInt(PARAMS_APPLYSTOREID);
			}

			if (getArguments().containsKey(PARAMS_APPLYSTORENAME)) {
				mApplyStoreName = getArguments().getString(PARAMS_APPLYSTORENAME);
			}

			if (getArguments().containsKey(PARAMS_PREPARESTOREID)) {
				mPrepareStoreId = getArguments().getInt(PARAMS_PREPARESTOREID);
			}
		}

		if (mApplyStoreName != null) {
			// Prefixing "" makes the argument a String for setText.
			vInshop.setText("" + mApplyStoreName);
		}

		// The load is posted 500 ms later rather than started here.
		setGetListDelayMessage();
	}

	/**
	 * Views are looked up in the activity's hierarchy; the next button starts disabled until a
	 * load yields more than one row.
	 */
	private void initView() {
		lProgress = (LinearLayout) getActivity().findViewById(R.id.pickingDetail_progress);
		vInshop = (TextView) getActivity().findViewById(R.id.pickingDetail_inshop);
		vList = (ListView) getActivity().findViewById(R.id.pickingDetail_list);
		vNext = (Button) getActivity().findViewById(R.id.pickingDetail_next);

		vList.setOnScrollListener(new LvScrollEvent());

		vNext.setOnClickListener(new Clicks());

		setNextClickable(false);
	}

	/**
	 * The button's tag caches the last applied state, so repeated scroll callbacks skip restyling;
	 * a null tag means nothing is cached yet, and the state is always applied.
	 */
	private void setNextClickable(Boolean valid) {
		if (vNext.getTag() == null || (Boolean) vNext.getTag() != valid) {
			if (valid) {
				vNext.setBackgroundResource(R.drawable.button_red_xml);
				vNext.setTextColor(getResources().getColor(
						R.color.text_theme_light));
			} else {
				vNext.setBackgroundResource(R.drawable.button_dark_background_xml);
				vNext.setTextColor(getResources().getColor(
						R.color.col_btn_dark_text));
			}

			vNext.setTag(valid);
			vNext.setClickable(valid);
		}
	}

	/**
	 * Queues the load message with a 500 ms delay.
	 */
	protected void setGetListDelayMessage() {
		setDelayMessage(DELAYRUN_WHAT_LIST, 500);
	}

	protected void removeGetListMenuDelayMessage() {
		removeDelayMessage(DELAYRUN_WHAT_LIST);
	}

	private class Clicks implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Clears the loading indicator and the soft keyboard before acting on the click.
			if (!isDestroy) {
				removeLoading();
				closeShoftInputMode();

				switch (v.getId()) {
				case R.id.pickingDetail_next:
					setNext();
					break;
				default:
					break;
				}
			}
		}

	}

	/**
	 * The progress panel and the list are shown in turn, never both at once.
	 */
	private void showProgress() {
		lProgress.setVisibility(View.VISIBLE);
		vList.setVisibility(View.GONE);
	}

	private void hideProgress() {
		lProgress.setVisibility(View.GONE);
		vList.setVisibility(View.VISIBLE);
	}

	private void setListAdapter() {
		if (!isDestroy) {
			if (mAdater == null) {
				mAdater = new ListAdapter(getActivity());
				vList.setAdapter(mAdater);
			} else {
				mAdater.notifyDataSetChanged();
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Runs on the worker thread and returns a ResultClass: on success result is true and mesg
	 * holds the JSON payload; on failure result is false and mesg holds the error text.
	 */
	private ResultClass queryList() {
		ResultClass rc = new ResultClass();
		rc.result = true;

		// Prefix placed before every failure message from this method.
		String submitFail = "加载列表失败";
		String[] result = null;
		Bundle b = null;
		Bundle http = null;

		Bundle loginInfo = UserAuth.getLoginInfo();
		String json = null;

		JSONObject jsonObject = new JSONObject();

		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		// A null order id is sent as an empty string.
		String orderid = "";
		if (mOrderid != null) {
			orderid = mOrderid;
		}
		try {
			jsonObject.put("APPVERSION", versioncode + "_" + versionname);
			jsonObject.put("APPOS", "android_pad_food");
			// A null loginInfo throws NullPointerException, which is caught below; json stays null
			// and the method returns the data error branch.
			jsonObject.put("OPER", loginInfo.getString("user"));
			jsonObject.put("DEVICEID", loginInfo.getString("deviceid"));
			jsonObject.put("PP_MERCHANTID", loginInfo.getInt("merchantid"));
			jsonObject.put("PP_STOREID", loginInfo.getInt("storeid"));
			jsonObject.put("PP_ORDERID", orderid);
			jsonObject.put("PP_TYPE", ProductPrepare.VALUE_TYPE_NEW);
			jsonObject.put("PP_APPLY_STOREID", mApplyStoreId);
			jsonObject.put("PP_PREPARE_STOREID", mPrepareStoreId);
			json = jsonObject.toString();
		} catch (JSONException e){
			json = null;
			e.printStackTrace();
			Log.e(TAG, "queryList JSONException");
		} catch (NullPointerException e) {
			json = null;
			System.out.println("queryList->NullPointerException "+e.getMessage());
		} catch (IllegalStateException e) {
			json = null;
			System.out.println("queryList->IllegalStateException "+e.getMessage());
		}
		Log.e(TAG, "queryList json = " + json);
		if (json != null) {
			String act = "queryMoveGoodsInfo";
			// The signature covers the raw JSON, so it is computed before URL encoding.
			String sign = Function.getSign(act, json);

			try {
				// If encoding throws, the unencoded JSON is sent.
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
			Log.e(TAG, "queryList urlStr = " + urlStr);
			// result[0] holds the connection status as a string, where 1 means connected, and
			// result[1] holds the response body.
			result = HttpConnect.httpClientGet(urlStr);
			Log.e(TAG, "queryList result = " + Arrays.toString(result));
			// If the view was destroyed during the request, parsing is skipped and rc keeps result
			// true with no mesg.
			if (!isDestroy) {
				// b is parsed only for the log line; the else branch parses the body again into
				// http.
				b = JsonParser.parseHttpRes(result[1]);
				Log.e(TAG, "queryList b = " + b);
				if (Integer.valueOf(result[0]) != 1) {
					rc.result = false;
					rc.mesg = submitFail + "：" + "连接服务器失败。";
				} else {
					http = JsonParser.parseHttpRes(result[1]);

					int state = http.getInt("state");
					// Any state other than 1 is a server-side failure, reported with the server's
					// own message.
					if (state != 1) {
						rc.result = false;
						rc.mesg = http.getString("mesg");
						// An empty server message is replaced by a generic data format error text.
						rc.mesg = submitFail + "：" + (rc.mesg.equals("") ? "数据格式错误" : rc.mesg);
					} else {
						Log.d(TAG, "queryList mesg = " + http.getString("mesg"));
						// On success the server's mesg field carries the JSON array of detail
						// rows, which the worker thread passes on to parseListJson.
						rc.mesg = http.getString("mesg");
					}
				}
			}
		} else {
			rc.result = false;
			rc.mesg = submitFail + "：数据解析异常。";
		}

		return rc;
	}

	/**
	 * Empties mList, then appends one ContentValues per array element; an invalid amount or apply
	 * store id is stored as 0. On a JSON error the rows added so far are kept. For example, in a
	 * 3-element array whose second object lacks pp_prodname, only the first row survives.
	 */
	private void parseListJson(String json) {
		JSONArray jsonArr = null;
		try {

			// The existing list is reused and cleared, so it does not keep rows from an earlier
			// load.
			if (mList == null) {
				mList = new ArrayList<ContentValues>();
			} else {
				mList.clear();
			}

			jsonArr = new JSONArray(json);
			JSONObject jsonObj;
			ContentValues cv;
			for (int i = 0; i < jsonArr.length(); i++) {
				jsonObj = jsonArr.getJSONObject(i);
				cv = new ContentValues();
				cv.put("pp_orderid",
						jsonObj.getString("pp_orderid"));
				cv.put("pp_prodcode", jsonObj
						.getString("pp_prodcode"));
				cv.put("pp_prodname", jsonObj
						.getString("pp_prodname"));
				String amountStr = jsonObj.getString("pp_amount");
				if(ValidData.validAmount(amountStr)) {
					cv.put("pp_amount", Double.valueOf(amountStr));
				} else {
					cv.put("pp_amount", 0);
				}
				String applyStoreid = jsonObj.getString("pp_apply_storeid");
				if(ValidData.validInt(applyStoreid)) {
					cv.put("pp_apply_storeid", Integer.valueOf(applyStoreid));
				} else {
					cv.put("pp_apply_storeid", 0);
				}
				cv.put("pp_apply_storename",
						jsonObj.getString("pp_apply_storename"));
				cv.put("pp_prepare_storename",
						jsonObj.getString("pp_prepare_storename"));
				cv.put("pp_addtime",
						jsonObj.getString("pp_addtime"));

				mList.add(cv);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Building an instance starts a new thread at once; the object itself is not kept.
	 */
	private class ThreadTask {
		public ThreadTask(final int what, final Bundle params) {
			if (!isDestroy) {
				new Thread(new Runnable() {
					public void run() {
						if (!isDestroy) {
							// Defaults to success, so an unknown key still reaches the UI step
							// with result true.
							ResultClass rc = new ResultClass();
							rc.result = true;
							switch (what) {
							case ASYNCTASK_KEY_GETLIST:
								rc = queryList();
								// Parses only on success; after a failure mList keeps whatever
								// rows it already had.
								if (rc.result) {
									parseListJson(rc.mesg);// 解析返回json
								}
								break;
							default:
								break;
							}

							// Called even on failure, so the progress panel is hidden and the
							// error tip is shown.
							runOnUiThread(what, rc);
						}
					}
				}).start();
			}
		}

		private void runOnUiThread(final int what, final ResultClass rc) {
			if (!isDestroy) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						if (!isDestroy) {
							removeLoading();
							hideProgress();
							switch (what) {
							case ASYNCTASK_KEY_GETLIST:
								setListAdapter();
								if (!rc.result) {
									showTips(rc.mesg);
								}
								// With a single row there is nothing to scroll to, so the button
								// stays disabled; two or more rows enable it.
								if (mList != null && mList.size() > 1) {
									setNextClickable(true);
								}
								break;
							default:
								break;
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Scrolls so the row after the first visible one is at the top. With 10 rows and row 3 first
	 * visible, the selection becomes 4; once row 9 is first, nothing moves.
	 */
	private void setNext() {
		if (!isDestroy) {
			if (mList != null) {
				int onPosition = vList.getFirstVisiblePosition();
				if (onPosition < mList.size() - 1) {
					vList.setSelection(onPosition + 1);
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		// The flag is raised before the views go, so pending handler messages, the worker thread
		// and UI callbacks all stop.
		isDestroy = true;
		if (mList != null) {
			mList.clear();
		}
		super.onDestroyView();
	}

	@Override
	public void onBackClick() {
		if (!isDestroy) {
			getActivity().finish();
			// Called right after finish so the exit plays goout_right with no enter animation.
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		}
	}

	@Override
	public void onConfirmClick() {

	}

	@Override
	public void onFinishClick() {

	}

	@Override
	public void onCloseClick() {

	}

	@Override
	public void onTitle() {
		// Fills the shared top bar's center text with this page's title.
		if (!isDestroy) {
			TextView vCenter = (TextView) getActivity().findViewById(
					R.id.windowTop_center);
			vCenter.setText(getResources().getString(R.string.pickingDetail_title));
		}
	}

	/**
	 * Disables the next button once the last row is visible and enables it otherwise. With 10
	 * rows, a last visible position of 9 disables it; a position of 7 enables it.
	 */
	class LvScrollEvent implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView listview, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (!isDestroy) {
				if (mList != null) {
					int last = ((ListView)listview).getLastVisiblePosition();
					if(last == totalItemCount - 1) {
						setNextClickable(false);
					} else {
						setNextClickable(true);
					}
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}

	public class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;

		public ListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {

			int size = 0;
			if (mList != null) {
				size = mList.size();
			}
			return size;
		}

		@Override
		public Object getItem(int position) {
			// Items are not exposed through the adapter; getView reads mList directly by position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (!isDestroy) {
				if (mList != null) {
					ViewHolder holder = null;
					// A new row view is inflated only when none is recycled; its child views are
					// cached in the tag for reuse.
					if (convertView == null) {
						holder = new ViewHolder();
						convertView = mInflater.inflate(R.layout.picking_detail_item, null);
						holder.vNo = (TextView) convertView.findViewById(R.id.pickingDetail_item_no);
						holder.vNo2 = (TextView) convertView.findViewById(R.id.pickingDetail_item_no2);
						holder.vNo3 = (TextView) convertView.findViewById(R.id.pickingDetail_item_no3);
						holder.vNo4 = (TextView) convertView.findViewById(R.id.pickingDetail_item_no4);
						holder.vProdcode = (TextView) convertView.findViewById(R.id.pickingDetail_item_prodcode);
						holder.vProdname = (TextView) convertView.findViewById(R.id.pickingDetail_item_prodname);
						holder.vCount = (TextView) convertView.findViewById(R.id.pickingDetail_item_count);
						holder.vOutshop = (TextView) convertView.findViewById(R.id.pickingDetail_item_outshop);
						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}

					ContentValues cv = mList.get(position);
					// The same 1-based row number goes into all four number views; position 0
					// shows "1".
					holder.vNo.setText("" + (position + 1));
					holder.vNo2.setText("" + (position + 1));
					holder.vNo3.setText("" + (position + 1));
					holder.vNo4.setText("" + (position + 1));
					holder.vProdcode.setText("" + cv.getAsString("pp_prodcode"));
					holder.vProdname.setText("" + cv.getAsString("pp_prodname"));
					// The amount is parsed to a Double in parseListJson, or set to 0 when invalid,
					// and formatted for display here.
					holder.vCount.setText(Function.getFormatAmount(cv.getAsDouble("pp_amount")));
					holder.vOutshop.setText("" + cv.getAsString("pp_prepare_storename"));
				}
			}

			return convertView;
		}

		public final class ViewHolder {
			public TextView vNo;
			public TextView vNo2;
			public TextView vNo3;
			public TextView vNo4;
			public TextView vProdcode;
			public TextView vProdname;
			public TextView vCount;
			public TextView vOutshop;
		}
	}
}
