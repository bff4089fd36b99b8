/*
 * Shows a paged list of transfer applications loaded from the server, and lets the user open one,
 * view the history or start a new application. onActivityCreated builds the views, shows the
 * progress panel and posts a delayed message to mDelay. The handler starts asyncTask, whose
 * background step calls queryList to send a signed GET request carrying paging fields. Its
 * onPostExecute then parses the reply into mList with parseListJson and notifies ListAdapter.
 * Pull-down restarts at cursor 0 and pull-up advances by Request_Max; rc, mList, Request_Cursor,
 * isFirst and isUpPull carry state between these steps, and most of them check isDestroy first.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solritro.food.R;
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

public class Transfer  extends BasicFragment{
	/**
	 * Passed to asyncTask and written back under "what" in its result Bundle;
	 * ASYNCTASK_KEY_NOMESSAGE replaces it when the server message is exactly "[{}]".
	 */
	private static final int ASYNCTASK_KEY_GETLIST = 1;
	private final int ASYNCTASK_KEY_NOMESSAGE = 3;
	/**
	 * The message what that triggers a list fetch through mDelay.
	 */
	private static final int DELAYRUN_WHAT_LIST = 1;
	
	private RelativeLayout lProgress;
	private Button vInstructions;
	private Button vHistory;
	private Button vNew;
	private ListView vList;
	private PullToRefreshListView mPullToRefreshListView;
	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult: _RESULT_CHECK
	 * for a detail, _RESULT_NEW for a new application.
	 */
	public final static int _RESULT_CHECK=1;
	public final static int _RESULT_NEW=2;
	/**
	 * Last queryList result, assigned on the background thread in doInBackground and read in
	 * onPostExecute.
	 */
	private ResultClass rc = new ResultClass();
	/**
	 * True only for pull-up loads, so parseListJson applies the mList_Max cap.
	 */
	private boolean isUpPull = false;
	/**
	 * When true, parseListJson and the empty-reply branch clear mList before use, so the load
	 * replaces the list instead of appending.
	 */
	private boolean isFirst;
	private List<ContentValues> mList;
	private ListAdapter mAdater;
	private final int mList_Max = 60;
	/**
	 * Page size sent as PP_MAX; Request_Cursor is the offset sent as PP_CURSOR, going 0, 10, 20
	 * with each pull-up and back to 0 on any reload.
	 */
	private final int Request_Max = 10;
	private int Request_Cursor = 0;

	/**
	 * Creates the inherited mDelay handler; onActivityCreated calls it before the first delayed
	 * message is posted.
	 */
	private void initDelay() {
		mDelay = new Handler() {
			public void handleMessage(Message msg) {
				if (!isDestroy) {
					switch (msg.what) {
					case DELAYRUN_WHAT_LIST:
						// A new task for every message, since an AsyncTask instance can execute
						// only once.
						asyncTask task01 = new asyncTask();
						task01.execute(ASYNCTASK_KEY_GETLIST);
						break;
					default:
						break;
					}
				}
			}
		};
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.transfer, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reset so a recreated view (for example after Back from the history) loads the first page
		// again.
		isDestroy = false;
		isFirst = true;
		initDelay();
		// Views must be looked up before showProgress, which touches lProgress and vList.
		initView();
		initPullToRefreshListView();
		showProgress();
		setGetListDelayMessage();
	}
	
	private void initView(){
		lProgress = (RelativeLayout) getActivity().findViewById(R.id.transfer_progress);
		vInstructions = (Button) getActivity().findViewById(R.id.transfer_instructions);
		vHistory = (Button) getActivity().findViewById(R.id.transfer_history);
		vNew = (Button) getActivity().findViewById(R.id.transfer_new); 
		Button tag_transfer = (Button)(getActivity().findViewById(R.id.transfer_apply));
		// Marks the transfer tab as the selected one.
		tag_transfer.setBackgroundResource(R.drawable.tab_selected);
		LinearLayout parentNew = (LinearLayout) vNew.getParent();
		parentNew.setVisibility(View.VISIBLE);

		vInstructions.setOnClickListener(new Transfer.Clicks());
		vHistory.setOnClickListener(new Transfer.Clicks());
		vNew.setOnClickListener(new Transfer.Clicks() );
	}
	
	@SuppressLint("NewApi")
	private void initPullToRefreshListView(){
		PullToRefreshBase.OnRefreshListener2<ListView> onListener2 = new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down reloads the first page and replaces the list.
				isFirst = true;
				isUpPull = false;
				Request_Cursor = 0;
				setGetListDelayMessage();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-up requests the next page, which parseListJson appends.
				isFirst = false;
				isUpPull = true;
				Request_Cursor = Request_Cursor + Request_Max;
				setGetListDelayMessage();
			}
		};
		
		mPullToRefreshListView = (PullToRefreshListView) getActivity().findViewById(R.id.transfer_PullToRefreshListView);
		mPullToRefreshListView.setOnRefreshListener(onListener2);
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉中");
		// Pulling stays off until a non-empty result switches it to PULL_FROM_END in
		// onPostExecute.
		mPullToRefreshListView.setMode(Mode.DISABLED);
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("刷新中");
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("释放刷新");
		vList = mPullToRefreshListView.getRefreshableView();
		vList.setDivider(this.getResources().getDrawable(R.color.bgcolor_windowbg));
		vList.setDividerHeight(6);
	}
	
	protected void setGetListDelayMessage() {
		// The fetch starts 500 ms after the message is posted.
		setDelayMessage(DELAYRUN_WHAT_LIST, 500);
	}

	protected void removeGetListMenuDelayMessage() {
		removeDelayMessage(DELAYRUN_WHAT_LIST);
	}
	
	private void showProgress() {
		lProgress.setVisibility(View.VISIBLE);
		vList.setVisibility(View.GONE);
	}

	private void hideProgress() {
		lProgress.setVisibility(View.GONE);
		vList.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The adapter is created once and reused, and later changes only notify it; a list view built
	 * anew (Back from the history) is given it again.
	 */
	private void setListAdapter() {
		if (!isDestroy) {
			if (mAdater == null || vList.getAdapter() == null) {
				mAdater = new ListAdapter(getActivity());
				vList.setAdapter(mAdater);
			}
		}
	}
	
	private void notifyListChange() {
		if (!isDestroy) {
			setListAdapter();
			mAdater.notifyDataSetChanged();
		}
	}
	
	/**
	 * Fetches one page off the UI thread and applies it on the UI thread, where the list and the
	 * pull mode change.
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {
		@Override
		protected Bundle doInBackground(Integer... params) {

			final Bundle args = new Bundle();
			args.putBoolean("result", true);
			if (!isDestroy) {
				switch (params[0]) {
				case ASYNCTASK_KEY_GETLIST:
					args.putInt("what", ASYNCTASK_KEY_GETLIST);
					rc.result = true;
					
					rc = queryList();
					if (rc.result) {
						// A reply of exactly "[{}]" is treated as no records instead of being
						// parsed.
						if (rc.mesg.equals("[{}]")) {
							args.putInt("what",ASYNCTASK_KEY_NOMESSAGE);
						}
					}
					break;
				}
			}
			return args;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Bundle res) {
			if (!isDestroy) {
				// Every finished fetch clears the loading state and disables pulling through
				// getCompleteFresh; only the branch at PULL_FROM_END turns pull-up back on.
				removeLoading();
				hideProgress();
				getCompleteFresh();
				int what = -1;
				if (res.containsKey("what")) {
					what = res.getInt("what");
				}
				switch (what) {
				case ASYNCTASK_KEY_GETLIST:
					if (rc.result) {
						// the rows the adapter reads change here, on the UI thread, with its notify
						parseListJson(rc.mesg);
						// Pull-up is offered only while the list holds rows.
						if ((mList != null) && (mList.size() > 0)) {
							mPullToRefreshListView.setMode(Mode.PULL_FROM_END);
						} else {
							showTips(getResources().getString(R.string.wholeSaleNew_no_order));
							mPullToRefreshListView.setMode(Mode.DISABLED);
						}
						notifyListChange();
					} else {
						// rc.mesg already holds the prefixed error text built in queryList.
						showPrompt(rc.mesg);
					}
					break;
				case ASYNCTASK_KEY_NOMESSAGE:
					// On a pull-up page with no records the loaded rows stay; only a first-page
					// load empties the list.
					if (isFirst && (mList != null)) {
						mList.clear();
					}
					notifyListChange();
					showTips("没有记录");
					break;
				}
			}
		}
	}
	
	/**
	 * Builds the request from app version, login info, merchant and store ids, type 6, the initial
	 * transfer status and the paging fields. rc.result is false with a message starting "加载列表失败"
	 * when the JSON cannot be built, the transport code is not 1, or the server state is not 1. On
	 * success rc.mesg holds the list JSON text.
	 */
	private ResultClass queryList() {
		if (mList == null) {
			mList = new ArrayList<ContentValues>();
		}

		ResultClass rc = new ResultClass();
		rc.result = true;
		String act = "queryApplyGoodsList";
		String errorMesg = "加载列表失败";
		Bundle loginInfo = UserAuth.getLoginInfo();

		// Overwritten on success; set to null by any caught exception, which leads to the
		// data-parse error branch.
		String json = "null";
		JSONObject jsonObject = new JSONObject();

		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());

		try {
			jsonObject.put("APPVERSION", versioncode + "_"+ versionname);
			jsonObject.put("APPOS","android_pad_food");
			jsonObject.put("OPER",loginInfo.getString("user"));
			jsonObject.put("DEVICEID",loginInfo.getString("deviceid"));
			jsonObject.put("PP_MERCHANTID",loginInfo.getInt("merchantid"));
			jsonObject.put("PP_STOREID",loginInfo.getInt("storeid"));
			jsonObject.put("PP_ORDERID","");
			jsonObject.put("PP_TYPE",6);
			jsonObject.put("PP_STATUS",ProductPrepare.VALUE_STATUS_TRANSFER_ORDER_INIT);
			jsonObject.put("PP_MAX",Request_Max);
			jsonObject.put("PP_CURSOR",Request_Cursor);
			json = jsonObject.toString();
		} catch (JSONException e1) {
			e1.printStackTrace();
			json = null;
			Log.e("BasicFragment", "queryList JSONException");
		} catch (NullPointerException np) {
			System.out.println("queryList->NullPointerException " + np.getMessage());
			json = null;
		} catch (IllegalStateException is) {
			System.out.println("queryList->IllegalStateException " + is.getMessage());
			json = null;
		}

		Log.e("BasicFragment", "queryList json = " + json);
		if (null != json) {
			// The sign is computed over the unencoded JSON, before URL encoding.
			String sign = Function.getSign(act, json);
			try {
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
			Log.e("BasicFragment", "queryList urlStr = " + urlStr);

			// result[0] is a status code string and result[1] the body; only code 1 counts as a
			// reply.
			String[] result = HttpConnect.httpClientGet(urlStr);
			Log.e("BasicFragment", "queryList result = " + Arrays.toString(result));

			if (!isDestroy) {
				Bundle b = JsonParser.parseHttpRes(result[1]);
				Log.e("BasicFragment", "queryList b = " + b);
				int http_code = Integer.valueOf(result[0]);
				if (http_code == 1) {
					Bundle http = JsonParser.parseHttpRes(result[1]);
					int state = http.getInt("state");
					if (state != 1) {
						rc.result = false;
						rc.mesg = http.getString("mesg");
						// An empty server message gets a default, e.g. state 0 with mesg "" yields
						// "加载列表失败：,数据格式错误".
						if (rc.mesg.equals("")) {
							rc.mesg = ",数据格式错误";
						}
						errorMesg += "：" + rc.mesg;
						rc.mesg = errorMesg;
					} else {
						Log.d("BasicFragment","queryList mesg = " + http.getString("mesg"));
						rc.mesg = http.getString("mesg");
					}
				} else {
					rc.result = false;
					// E.g. a code other than 1 yields "加载列表失败：连接服务器失败。".
					errorMesg += "：连接服务器失败。";
					rc.mesg = errorMesg;
				}
			}
		} else {
			rc.result = false;
			errorMesg += "：数据解析异常。";
			rc.mesg = errorMesg;
		}
		return rc;
	}

	/**
	 * Ends the refresh animation and disables pulling until the next result decides the mode.
	 */
	private void getCompleteFresh() {
		mPullToRefreshListView.onRefreshComplete();
		mPullToRefreshListView.setMode(Mode.DISABLED);
	}
	
	private void showPrompt(String mesg) {
		// One-button prompt anchored to vNew and kept in the inherited mPrompt field.
		mPrompt = new Prompt(getActivity(), vNew).setText(mesg).setSureButton(
				"确定", null).show();
	}
	
	/**
	 * Copies each server object's pp_* fields into a ContentValues under the tf_* keys ListAdapter
	 * reads. A JSON or null error stops the loop, keeping the rows added so far; on a first-page
	 * load that is after the clear.
	 */
	private void parseListJson(String json) {
		try {
			if (mList == null) {
				mList = new ArrayList<ContentValues>();
			}
			if (isFirst) {
				mList.clear();
			}

			JSONArray jsonArr = new JSONArray(json);
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject jsonObj = jsonArr.getJSONObject(i);
				ContentValues cv = new ContentValues();
				cv.put("tf_orderid", jsonObj.getString("pp_orderid"));
				
				String amountStr = jsonObj.getString("pp_amount");
				// An invalid amount becomes 0; the adapter's getAsDouble accepts both the Double
				// and the Integer form.
				if (ValidData.validAmount(amountStr)) {
					cv.put("tf_count", Double.valueOf(amountStr));
				} else {
					cv.put("tf_count", 0);
				}
				String applyStoreid = jsonObj.getString("pp_apply_storeid");
				if (ValidData.validInt(applyStoreid)) {
					cv.put("tf_apply_storeid", Integer.valueOf(applyStoreid));
				} else {
					cv.put("tf_apply_storeid", 0);
				}
				
				String tf_prepare_storeid = jsonObj.getString("pp_prepare_storeid");
				if (ValidData.validInt(tf_prepare_storeid)) {
					cv.put("tf_prepare_storeid", Integer.valueOf(tf_prepare_storeid));
				} else {
					cv.put("tf_prepare_storeid", 0);
				}
				
				cv.put("tf_apply_storename", jsonObj.getString("pp_apply_storename"));
				cv.put("tf_prepare_storename", jsonObj.getString("pp_prepare_storename"));
				cv.put("tf_addtime", jsonObj.getString("pp_addtime"));
				// pp_status must be numeric, or getInt throws and ends the loop.
				cv.put("tf_state", jsonObj.getInt("pp_status"));

				// When paging up, keep the list at most mList_Max entries by dropping the oldest
				if (isUpPull) {
					// E.g. with 60 rows and a page of 10, each add removes index 0, so the list
					// stays at 60 and its first 10 rows are gone.
					if (mList.size() == mList_Max) {
						mList.remove(0);
						mList.add(cv);
					} else {
						mList.add(cv);
					}
				} else {
					mList.add(cv);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Dismisses any loading overlay and the soft keyboard before routing by view id.
	 */
	private class Clicks implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (!isDestroy) {
				Transfer.this.removeLoading();
				Transfer.this.closeShoftInputMode();
				switch (v.getId()) {
				case R.id.transfer_new:
					goTransferNew();
					break;
				case R.id.transfer_history:
					goHistory();
					break;
				}
			}
		}
	}
	
	/**
	 * Replaces the main_RightMain fragment with the history in module 7; addToBackStack lets Back
	 * bring this fragment back.
	 */
	private void goHistory() {
		Bundle args = new Bundle();
		args.putInt("com.solritro.food.pages.TransferDeliveryHistory.MODULE", 7);
		TransferDeliveryHistory mFragment = new TransferDeliveryHistory();
		mFragment.setArguments(args);

		FragmentTransaction mFt = getActivity().getFragmentManager().beginTransaction();
		mFt.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
		mFt.replace(R.id.main_RightMain, mFragment, "main_RightMain");
		mFt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		mFt.addToBackStack(null);
		mFt.commit();
	}
	
	/**
	 * Opens WindowActivity on the TransferNew page; its result returns under _RESULT_NEW.
	 */
	private void goTransferNew() {
		Intent intent = new Intent(getActivity(), WindowActivity.class);
		intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "TransferNew");
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivityForResult(intent, _RESULT_NEW);
		getActivity().overridePendingTransition(R.anim.goin_right, 0);
	}
	
	/**
	 * Reads mList directly, so getCount follows every change once notifyDataSetChanged runs;
	 * getItem and getItemId return fixed values.
	 */
	public class ListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Context mContext;

		public ListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			if (mList != null) {
				return mList.size();
			} else {
				return 0;
			}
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
			if (!isDestroy && (mList != null)) {
				ViewHolder holder;
				// Rows are inflated once and their text views cached in a ViewHolder tag for
				// reuse.
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.transfer_item, null);
					holder.vOrderid = (TextView) convertView.findViewById(R.id.transferItem_orderid);
					holder.vInshop = (TextView) convertView.findViewById(R.id.transferItem_inshop);
					holder.vCount = (TextView) convertView.findViewById(R.id.transferItem_count);
					holder.vOutshop = (TextView) convertView.findViewById(R.id.transferItem_outshop);
					holder.vDate = (TextView) convertView.findViewById(R.id.transferItem_date);
					holder.vState = (TextView) convertView.findViewById(R.id.transferItem_state);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				final ContentValues cv = mList.get(position);
				holder.vOrderid.setText(cv.getAsString("tf_orderid") + "");
				holder.vInshop.setText(cv.getAsString("tf_apply_storename") + "");
				holder.vCount.setText(Function.getFormatAmount(cv.getAsDouble("tf_count")));
				holder.vOutshop.setText(cv.getAsString("tf_prepare_storename") + "");
				// Shows only the first ten characters of tf_addtime.
				holder.vDate.setText(cv.getAsString("tf_addtime").substring(0, 10) + "");
				holder.vState.setText(getStage(cv.getAsInteger("tf_state")));

				LinearLayout layout = (LinearLayout) holder.vOrderid.getParent();
				// The listener is set on every bind, so a recycled row opens the detail of the row
				// it now shows.
				layout.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!isDestroy) {
							String mOrderid = cv.getAsString("tf_orderid");
							int mInshopid = cv.getAsInteger("tf_apply_storeid");
							int mOutshopid = cv.getAsInteger("tf_prepare_storeid");
							String mInshopName = cv.getAsString("tf_apply_storename");
							
							Bundle args = new Bundle();
							args.putString("com.solritro.food.pages.TransferDetail.ORDERID",mOrderid);
							args.putInt("com.solritro.food.pages.TransferDetail.INSHOP.ID",mInshopid);
							args.putInt("com.solritro.food.pages.TransferDetail.OUTSHOP.ID",mOutshopid);
							args.putString("com.solritro.food.pages.TransferDetail.INSHOP",mInshopName);

							Intent intent = new Intent(getActivity(),WindowActivity.class);
							intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY","TransferDetail");
							intent.putExtra("com.solritro.food.pages.WindowActivity.PARAMETER",args);
							intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							// An OK result here makes onActivityResult reload the first page.
							startActivityForResult(intent,_RESULT_CHECK);
							getActivity().overridePendingTransition(R.anim.goin_right, 0);
						}
					}
				});
			}
			return convertView;
		}

		public final class ViewHolder {
			public TextView vOrderid;
			public TextView vInshop;
			public TextView vCount;
			public TextView vOutshop;
			public TextView vDate;
			public TextView vState;
		}
	}
	
	/**
	 * Any state other than ProductPrepare.VALUE_TRANSFER_INIT gives "已完成"; a state equal to it
	 * gives "待审批" only when that constant is 0, otherwise an empty string.
	 */
	public static String getStage(int state) {
		String[] stateName = { "待审批", "已完成" };
		String stage = "";
		if (state != ProductPrepare.VALUE_TRANSFER_INIT) {
			stage = stateName[1];
		} else if (state == 0) {
			stage = stateName[0];
		}
		return stage;
	}
	  
	/**
	 * Same branching as getStage, with the labels "申请" and "审批".
	 */
	public static String getStageSimple(int state) {
		String[] stateName = { "申请", "审批" };
		String stage = "";
		if (state != ProductPrepare.VALUE_TRANSFER_INIT) {
			stage = stateName[1];
		} else if (state == 0) {
			stage = stateName[0];
		}
		return stage;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// A cancelled child and a destroyed fragment change nothing.
		if (isDestroy || (resultCode == Activity.RESULT_CANCELED))  return;

		if (_RESULT_CHECK == requestCode) {
			if (resultCode == Activity.RESULT_OK) {
				Log.e("审批", "---");
				showProgress();
				isFirst = true;
				Request_Cursor = 0;
				setGetListDelayMessage();
			}
		} else if (_RESULT_NEW == requestCode) {
			// A new application triggers a reload only when the result Intent carries extras.
			if (data.getExtras() != null) {
				Log.e("新建", "---");
				isFirst = true;
				showProgress();
				Request_Cursor = 0;
				setGetListDelayMessage();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// Set first, so delayed messages, running tasks and click handlers that check it do
		// nothing after this point.
		isDestroy = true;
		if (mList != null) {
			mList.clear();
		}
		super.onDestroy();
	}
	
}
