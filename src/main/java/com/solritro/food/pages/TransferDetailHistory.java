/*
 * Shows a read-only history of one product transfer order, one row per product line.
 * onActivityCreated checks the arguments, sets up the views and progress panel, then starts
 * mThread, which runs queryList off the main thread and stores the outcome in the shared field rc.
 * About 500 ms later the mDelay handler either shows rc.mesg as an error prompt or starts
 * asyncTask, which parses rc.mesg into mList. onPostExecute then hides the progress panel,
 * attaches the adapter and enables the next button, which steps through the list. The isDestroy
 * flag is checked at each stage so that no step touches views after onDestroyView.
 */
package com.solritro.food.pages;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.ProductPrepare;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品调拨历史订单信息状态
 */
public class TransferDetailHistory extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
	public static final String TAG = "TransferDetailHistory";
	/**
	 * Message code for mDelay; it shares the value 1 with ASYNCTASK_KEY_GETLIST, but the two are
	 * read by different dispatchers and never meet.
	 */
	private static final int DELAYRUN_WHAT_LIST = 1;
	/**
	 * Job key passed to asyncTask and echoed back as "what" so onPostExecute knows which result it
	 * is handling.
	 */
	private static final int ASYNCTASK_KEY_GETLIST = 1;

	public static int PAGE_WIDTH = 615; // 页面宽度

	/**
	 * Argument keys: ORDERID is required; INSHOP is display text for the header; the two store ids
	 * are sent to the server and default to 0 when absent.
	 */
	public static final String PARAMS_ORDERID = "com.solritro.food.pages.TransferDetailHistory.ORDERID";
	public static final String PARAMS_INSHOP = "com.solritro.food.pages.TransferDetailHistory.INSHOP"; // 入货方
	public static final String PARAMS_INSHOP_ID = "com.solritro.food.pages.TransferDetailHistory.INSHOP.ID";
	public static final String PARAMS_OUTSHOP_ID = "com.solritro.food.pages.TransferDetailHistory.OUTSHOP.ID";

	private ListView vList;
	private Button vNext;
	private LinearLayout lProgress;
	private TextView vInshop;
	private TextView vState;

	/**
	 * Parsed rows that the adapter reads directly; the same list object is reused across parses
	 * and cleared in onDestroyView.
	 */
	private List<ContentValues> mList;
	private List<ContentValues> mPurchase;

	/**
	 * Created once by setListAdapter and kept for the life of the view.
	 */
	private ListAdapter mAdater;

	LinearLayout lProdTips = null;

	/**
	 * Written by mThread on its background thread and read later on the main thread by the handler
	 * and by asyncTask; rc.mesg holds either the JSON payload or an error text, depending on
	 * rc.result.
	 */
	private ResultClass rc = new ResultClass();

	/**
	 * Builds the request, fetches the order's transfer lines and returns the outcome. On success
	 * rc.mesg holds the server's "mesg" payload, which parseListJson later parses as a JSON array.
	 * On any failure rc.mesg holds a user-facing error text instead. When the fragment is already
	 * destroyed, the returned rc has result false and no request is made.
	 */
	private ResultClass queryList() {
		ResultClass rc = new ResultClass();
		// A destroyed fragment gets a ResultClass with its default values and no request is sent.
		if (!isDestroy) {
			// Success is assumed first; each failing branch below sets result back to false.
			rc.result = true;
			String errorMesg = "加载列表失败";
			Bundle loginInfo = UserAuth.getLoginInfo();
			JSONObject json = new JSONObject();
			String datas = null;
			// The version is sent as "code_name", for example code 12 and name "1.3" give
			// "12_1.3".
			final int version = Function.getVersionCode(getActivity());
			final String versionName = Function.getVersionName(getActivity());
			try {
				json.put("APPVERSION", "" + version + "_" + versionName);
				json.put("APPOS", "android_pad_food");
				json.put("OPER", loginInfo.getString("user"));
				json.put("DEVICEID", loginInfo.getString("deviceid"));
				json.put("PP_MERCHANTID", loginInfo.getInt("merchantid"));
				json.put("PP_STOREID", loginInfo.getInt("storeid"));
				json.put("PP_ORDERID", getArguments().getString(PARAMS_ORDERID));
				json.put("PP_TYPE", 6);
				// A missing store id argument is sent as 0 rather than left out of the request.
				json.put("PP_APPLY_STOREID", getArguments().containsKey(PARAMS_INSHOP_ID) ? getArguments().getInt(PARAMS_INSHOP_ID) : 0);
				json.put("PP_PREPARE_STOREID",
						getArguments().containsKey(PARAMS_OUTSHOP_ID) ? getArguments().getInt(PARAMS_OUTSHOP_ID) : 0);

				datas = json.toString();
			} catch (JSONException e) {
				e.printStackTrace();
				datas = null;
				Log.e(TAG, "queryList JSONException");
			} catch (NullPointerException e) {
				System.out.println("queryList->NullPointerException " + e.getMessage());
				datas = null;
			} catch (IllegalStateException e) {
				System.out.println("queryList->IllegalStateException " + e.getMessage());
				datas = null;
			}
			Log.e(TAG, "queryList json = " + datas);

			if (datas != null) {
				String method = "queryMoveGoodsInfo";
				// The sign is computed over the raw JSON text, and only afterwards is the payload
				// URL-encoded for the query string.
				String sign = Function.getSign(method, datas);
				try {
					// If encoding fails, datas stays as the unencoded JSON.
					datas = URLEncoder.encode(datas, "UTF-8");
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
				}
				String urlStr = Function.getHttpGetUrl(method, Ini._API_SERVER_CHAIN, datas, sign);
				Log.e(TAG, "queryList urlStr = " + urlStr);
				// result[0] is read as a numeric transport status and result[1] as the response
				// body.
				String[] result = HttpConnect.httpClientGet(urlStr);
				Log.e(TAG, "queryList result = " + Arrays.toString(result));
				// Checked again because the blocking request can outlast the fragment; if it was
				// destroyed meanwhile, rc keeps result true with no mesg and the handler's own
				// isDestroy check stops further use.
				if (!isDestroy) {
					// b is only logged; the body is parsed again below for the real check.
					Bundle b = JsonParser.parseHttpRes(result[1]);
					Log.e(TAG, "queryList b = " + b);
					int status = Integer.valueOf(result[0]);
					// A transport status other than 1 is reported as a connection failure, without
					// looking at the body.
					if (status != 1) {
						rc.result = false;
						rc.mesg = errorMesg + "：连接服务器失败。";
					} else {
						Bundle state = JsonParser.parseHttpRes(result[1]);
						status = state.getInt("state");
						if (status != 1) {
							rc.result = false;
							rc.mesg = state.getString("mesg");
							// An empty server message is replaced, e.g. "" becomes
							// "加载列表失败：,数据格式错误".
							rc.mesg = errorMesg + "：" + (rc.mesg.equals("") ? ",数据格式错误" : rc.mesg);
						} else {
							Log.d(TAG, "queryList mesg = " + state.getString("mesg"));
							// On success mesg is the raw list payload, not a message for the user.
							rc.mesg = state.getString("mesg");
						}
					}
				}
			} else {
				rc.result = false;
				rc.mesg = errorMesg + "：数据解析异常。";
			}
		}
		return rc;
	}

	/**
	 * Rebuilds mList from a JSON array string, one ContentValues per element. Invalid amounts or
	 * store ids become 0; for example pp_amount "abc" gives pk_count 0, while "2.5" gives 2.5.
	 * pk_outshopid is kept as a string, but pk_inshopid is stored as an integer. A JSON error in
	 * the middle stops the loop and keeps the rows added so far, because each row is added only
	 * after all its fields were read.
	 */
	private void parseListJson(final String xmlStr) {
		try {
			// The existing list is cleared rather than replaced so that an attached adapter keeps
			// reading the same object.
			if (mList == null) {
				mList = new ArrayList<ContentValues>();
			} else {
				mList.clear();
			}

			JSONArray jsonArr = new JSONArray(xmlStr);
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject jsonObj = jsonArr.getJSONObject(i);
				ContentValues cv = new ContentValues();
				cv.put("pk_orderid", jsonObj.getString("pp_orderid"));
				cv.put("pk_prodcode", jsonObj.getString("pp_prodcode"));
				cv.put("pk_prodsn", jsonObj.getString("pp_prodsn"));
				cv.put("pk_prodname", jsonObj.getString("pp_prodname"));
				String pp_amount = jsonObj.getString("pp_amount");
				if (ValidData.validAmount(pp_amount))
					cv.put("pk_count", Double.valueOf(pp_amount));
				else
					cv.put("pk_count", 0);
				String pk_realamount = jsonObj.getString("pp_real_amount");
				if (ValidData.validAmount(pk_realamount))
					cv.put("pk_realcount", Double.valueOf(pk_realamount));
				else
					cv.put("pk_realcount", 0);
				String shopId = jsonObj.getString("pp_apply_storeid");
				if (ValidData.validInt(shopId))
					cv.put("pk_inshopid", Integer.valueOf(shopId));
				else
					cv.put("pk_inshopid", 0);
				cv.put("pk_inshop", jsonObj.getString("pp_apply_storename"));
				cv.put("pk_outshopid", jsonObj.getString("pp_prepare_storeid"));
				cv.put("pk_outshop", jsonObj.getString("pp_prepare_storename"));
				cv.put("pk_date", jsonObj.getString("pp_addtime"));
				// Compared in getView against ProductPrepare.VALUE_TRANSFER_AGREE to pick the
				// agree or reject radio button.
				cv.put("pk_state", jsonObj.getInt("pp_agree"));
				cv.put("pk_remark", jsonObj.getString("pp_remark")); // 添加拒绝原因

				mList.add(cv); // 添加到历史订单状态列表中
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 处理延时加载
	 */
	private void initDelay() {
		// Created on the main thread, so the handler runs there. Messages posted from mThread
		// arrive here, where rc is acted on. Must exist before mThread starts, because the thread
		// posts to it.
		mDelay = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!isDestroy) {
					switch (msg.what) {
					case DELAYRUN_WHAT_LIST:
						// A successful query goes on to parsing in the background; a failed one
						// shows its error text.
						if (rc.result) {
							new asyncTask().execute(new Integer[] { ASYNCTASK_KEY_GETLIST });
						} else {
							showPrompt(rc.mesg);
						}
						break;
					default:
						break;
					}
				}
			}
		};
	}

	private void showPrompt(final String mesg) {
		// The prompt is anchored to lProgress, which is still visible on the error path because
		// hideProgress runs only after parsing.
		mPrompt = new Prompt(getActivity(), lProgress)
		.setText(mesg)
		.setSureButton("确定", null)
		.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.transfer_detail_history, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Reset so that a view recreated after onDestroyView works again.
		isDestroy = false;

		// 检查传参orderid
		if (getArguments() == null || !getArguments().containsKey(PARAMS_ORDERID))
			getActivity().finish();

		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		// The handler must exist before the thread posts to it, and the views must be bound before
		// showProgress and the header text use them.
		initDelay();
		initView();
		showProgress();

		if (getArguments() != null && getArguments().containsKey(PARAMS_INSHOP))
			vInshop.setText(getArguments().getString(PARAMS_INSHOP));

		// Keeps the blocking network request off the main thread.
		new mThread().start();
	}

	private void initView() {
		lProgress = (LinearLayout) getActivity().findViewById(R.id.transferDetailHistory_progress);
		vInshop = (TextView) getActivity().findViewById(R.id.transferDetailHistory_inshop);
		vState = (TextView) getActivity().findViewById(R.id.transferDetailHistory_state);
		vList = (ListView) getActivity().findViewById(R.id.transferDetailHistory_list);
		vNext = (Button) getActivity().findViewById(R.id.transferDetailHistory_next);

		// The state label is fixed for this page and is not taken from the loaded data.
		vState.setText("" + TransferDelivery.getStage(200));

		vList.setOnScrollListener(new LvScrollEvent());
		vNext.setOnClickListener(new Clicks());
		// Disabled until rows have loaded.
		setNextClickable(false);

		onTitle();
	}
	
	/**
	 * The button's tag caches the last applied state, so repeated calls from onScroll skip
	 * redundant resource changes; an untagged button always gets the new state applied.
	 */
	private void setNextClickable(Boolean valid) {
		if (vNext.getTag() == null || (Boolean) vNext.getTag() != valid) {
			if (valid) {
				vNext.setBackgroundResource(R.drawable.button_red_xml);
				vNext.setTextColor(getResources().getColor(R.color.text_theme_light));
			} else {
				vNext.setBackgroundResource(R.drawable.button_dark_background_xml);
				vNext.setTextColor(getResources().getColor(R.color.col_btn_dark_text));
			}
			vNext.setTag(valid);
			vNext.setClickable(valid);
		}
	}

	protected void setGetListDelayMessage() {
		// Delivers DELAYRUN_WHAT_LIST to mDelay after 500 ms.
		setDelayMessage(DELAYRUN_WHAT_LIST, 500);
	}

	protected void removeGetListMenuDelayMessage() {
		removeDelayMessage(DELAYRUN_WHAT_LIST);
	}

	/**
	 * 显示进度
	 */
	private void showProgress() {
		lProgress.setVisibility(View.VISIBLE);
		vList.setVisibility(View.GONE);
	}

	/**
	 * 隐藏进度
	 */
	private void hideProgress() {
		lProgress.setVisibility(View.GONE);
		vList.setVisibility(View.VISIBLE);
	}

	/**
	 * 顯示列表
	 */
	private void setListAdapter() {
		// Only the first call attaches an adapter; later calls change nothing.
		if (!isDestroy && mAdater == null) {
			mAdater = new ListAdapter(getActivity());
			vList.setAdapter(mAdater);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		closeShoftInputMode();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Moves the first visible row down by one. For example, with 5 rows and row 3 at the top, row
	 * 4 is selected; with row 4 at the top, nothing happens.
	 */
	private void setNext() {// 下一条数据

		if (!isDestroy && mList != null) {
			int onPosition = vList.getFirstVisiblePosition();
			if (onPosition < mList.size() - 1) {
				vList.setSelection(onPosition + 1);
			}
		}
	}

	/**
	 * Replaces rc with a fresh query result, then schedules the handler, so rc is complete before
	 * the message is read.
	 */
	private class mThread extends Thread {
		@Override
		public void run() {
			super.run();

			rc.result = true;
			rc = queryList();
			setGetListDelayMessage();
		}
	}

	/**
	 * Parses rc.mesg on a worker thread and hands a Bundle to onPostExecute. The "what" key is set
	 * only when a known job ran, so a destroyed fragment or an unknown key falls through to the
	 * default branch.
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);
			if (!isDestroy) {
				switch (params[0]) {
				case ASYNCTASK_KEY_GETLIST:
					bundle.putInt("what", ASYNCTASK_KEY_GETLIST);
					parseListJson(rc.mesg);
					break;
				default:
					break;
				}
			}

			return bundle;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Bundle result) {
			if (!isDestroy) {
				// Loading and progress are cleared whatever the parse produced; the next button is
				// enabled only when at least one row exists.
				removeLoading();
				hideProgress();
				int what = result.containsKey("what") ? result.getInt("what") : -1;
				switch (what) {
				case ASYNCTASK_KEY_GETLIST:
					setListAdapter();
			
					if (mList != null && mList.size() > 0)
						setNextClickable(true);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Reads rows straight from mList by position; getItem and getItemId return placeholders.
	 */
	public class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;

		private Context mContext;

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
			ViewHolder holder = null;
			// When destroyed or with no data, convertView is returned exactly as it was given.
			if (!isDestroy && mList != null) {
				if (convertView == null) {
					holder = new ViewHolder();

					convertView = mInflater.inflate(R.layout.transfer_detail_history_item, null);
					holder.vNo = (TextView) convertView.findViewById(R.id.transferDetailHistoryItem_no);
					holder.vNo2 = (TextView) convertView.findViewById(R.id.transferDetailHistoryItem_no2);
					holder.vNo3 = (TextView) convertView.findViewById(R.id.transferDetailHistoryItem_no3);
					holder.vNo4 = (TextView) convertView.findViewById(R.id.transferDetailHistoryItem_no4);
					holder.vNo5 = (TextView) convertView.findViewById(R.id.transferDetailHistoryItem_no5);
					holder.vNo6 = (TextView) convertView.findViewById(R.id.transferDetailHistoryItem_no6);
					holder.vNo7 = (TextView) convertView.findViewById(R.id.transferDetailHistoryItem_no7);
					holder.vNo8 = (TextView) convertView.findViewById(R.id.transferDetailHistoryItem_no8);

					holder.vProdcode = (TextView) convertView.findViewById(R.id.transferDetailHistoryItem_prodcode);
					holder.vProdname = (TextView) convertView.findViewById(R.id.transferDetailHistoryItem_prodname);
					holder.vCount = (TextView) convertView.findViewById(R.id.transferDetailHistoryItem_count);
					holder.vOutshop = (TextView) convertView.findViewById(R.id.transferDetailHistoryItem_outshop);
					holder.vRealcount = (TextView) convertView.findViewById(R.id.transferDetailHistoryItem_realcount);
					holder.vCheckAgree = (RadioButton) convertView.findViewById(R.id.transferDetailHistoryItem_agree);
					holder.vCheckRejest = (RadioButton) convertView.findViewById(R.id.transferDetailHistoryItem_rejest);
					holder.vRadio = (RadioGroup) convertView.findViewById(R.id.transferDetailHistoryItem_radiogroup);
					holder.vReason = (TextView) convertView.findViewById(R.id.transferDetailHistoryItem_rejest_reason);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				ContentValues cv = mList.get(position);

				// Each numbered label shows the 1-based row number, so position 0 shows "1".
				holder.vNo.setText("" + (position + 1));
				holder.vNo2.setText("" + (position + 1));
				holder.vNo3.setText("" + (position + 1));
				holder.vNo4.setText("" + (position + 1));
				holder.vNo5.setText("" + (position + 1));
				holder.vNo6.setText("" + (position + 1));
				holder.vNo7.setText("" + (position + 1));

				holder.vProdcode.setText("" + cv.getAsString("pk_prodcode"));
				holder.vProdname.setText("" + cv.getAsString("pk_prodname"));
				holder.vCount.setText(Function.getFormatAmount(cv.getAsDouble("pk_count")));
				holder.vOutshop.setText("" + cv.getAsString("pk_outshop"));
				holder.vRealcount.setText(Function.getFormatAmount(cv.getAsDouble("pk_realcount")));
				final RadioButton argee = holder.vCheckAgree;
				final RadioButton rejest = holder.vCheckRejest;
				final TextView reason = holder.vReason;
				// The buttons are unlocked so they can be checked, then locked again at the end,
				// which leaves the row read-only.
				argee.setClickable(true);
				rejest.setClickable(true);
				// Installed before setChecked below, so checking reject shows the reason row and
				// checking agree hides it.
				holder.vRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (!isDestroy) {
							if (checkedId == R.id.transferDetailHistoryItem_rejest) {
								((LinearLayout) reason.getParent()).setVisibility(View.VISIBLE);
							} else {
								((LinearLayout) reason.getParent()).setVisibility(View.GONE);
							}
						}
					}

				});

				// Any state other than agree is displayed as a rejection together with its remark.
				if (cv.getAsInteger("pk_state") == ProductPrepare.VALUE_TRANSFER_AGREE) {
					argee.setChecked(true);
				} else {
					rejest.setChecked(true);
					if (cv.containsKey("pk_remark")) {
						reason.setText("" + cv.getAsString("pk_remark"));
					} else {
						reason.setText("");
					}
				}
				argee.setClickable(false);
				rejest.setClickable(false);
			}

			return convertView;
		}

		/**
		 * Caches one row's views in the row's tag so they are not looked up again each time it is
		 * reused.
		 */
		public final class ViewHolder {

			public TextView vNo;
			public TextView vNo2;
			public TextView vNo3;
			public TextView vNo4;
			public TextView vNo5;
			public TextView vNo6;
			public TextView vNo7;
			public TextView vNo8;

			public TextView vSupply;
			public TextView vProdcode;
			public TextView vProdname;
			public TextView vCount;
			public TextView vOutshop;
			public TextView vReason;
			public TextView vRealcount;
			public RadioButton vCheckAgree;
			public RadioButton vCheckRejest;
			public RadioGroup vRadio;
		}

	}

	/**
	 * Only the next button is handled; any other id is ignored.
	 */
	private class Clicks implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (!isDestroy) {
				removeLoading();
				closeShoftInputMode();
				switch (v.getId()) {
				case R.id.transferDetailHistory_next:
					setNext();
					break;
				default:
					break;
				}
			}
		}
	}


	/**
	 * Turns the next button off while the last row is visible and on otherwise. For example, with
	 * 10 rows and last visible position 9 it is disabled; with an empty list, -1 equals 0 - 1, so
	 * it also stays disabled.
	 */
	class LvScrollEvent implements AbsListView.OnScrollListener {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (!isDestroy && mList != null) {
				if (((ListView) view).getLastVisiblePosition() == totalItemCount - 1) {
					// 是最后一条
					setNextClickable(false);
				} else {
					// 不是最后一条
					setNextClickable(true);
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			closeShoftInputMode();
		}
	}

	@Override
	public void onDestroyView() {
		// Set first so that the thread, handler, task and adapter stop touching views while
		// teardown runs.
		isDestroy = true;

		if (mList != null)
			mList.clear();
		if (mPurchase != null)
			mPurchase.clear();
		super.onDestroyView();
		Log.d(TAG, "onDestroyView");
	}

	@Override
	public void onBackClick() {
		// 返回
		if (!isDestroy) {
			// Closes the host activity with a slide-out animation instead of popping the fragment.
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		}
	}

	@Override
	public void onCloseClick() {
		// 关闭
	}

	@Override
	public void onConfirmClick() {
		// 确定
	}

	@Override
	public void onFinishClick() {
		// 完成
	}

	@Override
	public String getClassName() {
		return TAG;
	}

	@Override
	public void onTitle() {
		// The title combines the page title with a fixed state string.
		if (!isDestroy) {
			String state = getResources().getString(R.string.transferDetail_state_ok);
			TextView vTitle = (TextView) getActivity().findViewById(R.id.windowTop_center);
			vTitle.setText(getResources().getString(R.string.transferDetail_title) + "(" + state + ")");
		}
	}

	@Override
	public void setResults(Bundle bundle) {
	}

}
