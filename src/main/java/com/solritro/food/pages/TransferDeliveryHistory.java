/*
 * Shows a paged list of records that the server returns for the logged-in store, and lets the user
 * pull up to load more. onActivityCreated builds the views and posts a delayed message, and the
 * Handler from initDelay then starts an asyncTask. Its doInBackground calls queryList, which sends
 * a signed HTTP GET, and its onPostExecute passes the returned JSON array to parseListJson and
 * refreshes ListAdapter. The fields isFirst, isUpPull and Request_Cursor are set before each load
 * and read later by queryList and parseListJson. Tapping a row opens a detail page in
 * WindowActivity, and the apply button replaces this fragment with another page.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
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
import com.handmark.pulltorefresh.library.PullToRefreshListView;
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

/** 调货申请历史 **/
public class TransferDeliveryHistory extends BasicFragment {
	
	/** 参数定义--模块（...MODULE）**/
	public static final String PARAMS_MODULE = "com.solritro.food.pages.TransferDeliveryHistory.MODULE";
	
	/** 请求码**/ 
	public static final int _RESULT_CHECK = 1;
	
	/**
	 * Loading panel; showProgress and hideProgress always show either this panel or vList, never
	 * both.
	 */
	private RelativeLayout lProgress;
	/**
	 * Gets a Clicks listener like vApply, but Clicks has no case for its id, so a click only runs
	 * removeLoading and closeShoftInputMode.
	 */
	private Button vInstructions;
	private Button vApply;
	
	//-----
	private BasicFragment.ResultClass rc = new BasicFragment.ResultClass();
	
	/**
	 * Rows that ListAdapter reads, one ContentValues per record with tf_ keys. parseListJson
	 * creates it on first use and onDestroy clears it.
	 */
	private List<ContentValues> mList;
	/**
	 * When true, parseListJson caps mList at mList_Max by dropping the oldest rows.
	 */
	private boolean isUpPull = false;	//上拉时为true,下拉时为false
	/**
	 * Null until setListAdapter first creates it; onActivityCreated resets it to null so a rebuilt
	 * view gets a new adapter.
	 */
	private ListAdapter mAdater;
	
	//---<延时消息>---
	private static final int DELAYRUN_WHAT_LIST = 1;			//Mlist
	
	//---<异步任务>---
	private static final int ASYNCTASK_KEY_GETLIST = 1;			//配送申请单列表
	
	//---<请求数量控制>---
	private final int mList_Max = 60;							// 配送订单列表加载上限
	/**
	 * Sent as PP_MAX, and also the step by which a pull-up advances Request_Cursor.
	 */
	private final int Request_Max = 10;		// 每次请求列表数
	/**
	 * Sent as PP_CURSOR. The first load resets it to 0 and each pull-up adds Request_Max, giving
	 * offsets 0, 10, 20 and so on.
	 */
	private int Request_Cursor = 0;	//列表请求游标
	/**
	 * When true, parseListJson empties mList before adding the new page, so the page replaces the
	 * list instead of being appended.
	 */
	private boolean isFirst;
	
	//---<刷新列表组件>--- 
	private PullToRefreshListView mPullToRefreshListView;
	/**
	 * Both callbacks only set the paging state and schedule DELAYRUN_WHAT_LIST, so the network
	 * request always runs in asyncTask and never on the gesture itself.
	 */
	PullToRefreshBase.OnRefreshListener2<ListView> onListener2 = new PullToRefreshBase.OnRefreshListener2<ListView>() {
		
		/**
		 * ==<p>onPullDownToRefresh</p>
		 * Description:刷新列表<br>
		 * isFirst=true时，表示重新执行，刷新列表且删除全部, <br>
		 * isUpPull=false,Request_Cursor=0；（下拉刷新）
		 * 否则，刷新列表不删除之前数据
		 * 
		 */
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			isFirst = true;
			isUpPull = false;
			Request_Cursor = 0;
			setGetListDelayMessage();
		}
		
		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// isFirst false keeps the rows already shown; isUpPull true turns on the mList_Max cap
			// in parseListJson.
			isFirst = false;
			isUpPull = true;
			// Example: after the first page the cursor is 0, so the first pull-up asks for records
			// 10 to 19 with PP_CURSOR 10.
			Request_Cursor = Request_Cursor + Request_Max;
			setGetListDelayMessage();
		}
	};
	
	private ListView vList;
	
	/**
	 * 
	 * ==<p>Clicks</p>
	 * Description:界面点击事件<br>
	 * R.id.transfer_apply->goApply<br>
	 */
	private class Clicks implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Clicks that arrive after onDestroy has set isDestroy are ignored.
			if(!isDestroy){
				removeLoading();
				closeShoftInputMode();
				switch (v.getId()) {
				case R.id.transfer_apply:
					goApply();
					break;

				default:
					break;
				}
				
			}
		}
		
	}
	
	/**
	 * <p>
	 * </p>
	 * Title: onCreate
	 * </p>
	 * <p>
	 * Description:ActivityUI加载
	 * </p>
	 * 
	 * @param savedInstanceState
	 * @see android.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * <p>
	 * </p>
	 * Title: onCreateView
	 * </p>
	 * <p>
	 * Description:初始android.app.Fragment显示布局
	 * </p>
	 * 
	 * @param inflater
	 * @param container
	 * @param savedInstanceState
	 * @return
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater,
	 *      android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the Fragment framework adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.transfer_history, container, false);
	}
	
	/**
	 * <p>
	 * </p>
	 * Title: onActivityCreated
	 * </p>
	 * <p>
	 * Description:android.app.Fragment资源加载
	 * </p>
	 * 
	 * @param savedInstanceState
	 * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onDestroy sets isDestroy to true, and every callback here checks it, so it must be
		// cleared again when the fragment is reused.
		isDestroy = false;
		mAdater = null;
		// The Handler must exist before setGetListDelayMessage posts to it, and initView and
		// initPullToRefreshListView must run before showProgress reads lProgress and vList.
		initDelay();
		initView();
		initPullToRefreshListView();
		showProgress();
		// The first load runs with isFirst true, isUpPull false and Request_Cursor 0, so the
		// list is replaced with the first page.
		isFirst = true;
		isUpPull = false;
		Request_Cursor = 0;
		setGetListDelayMessage();
	}
	
	/**
	 * 
	 * ==<p>initDelay</p>
	 * Description:消息运行控制<br>
	 * 1). DELAYRUN_WHAT_LIST: 异步获取配送订单单头数据<br>
	 */
	private void initDelay() {
		// Created on the UI thread, so handleMessage runs there; AsyncTask.execute requires that
		// thread.
		mDelay = new Handler() {
			public void handleMessage(Message msg) {
				if (!isDestroy) {
					switch (msg.what) {
						case DELAYRUN_WHAT_LIST:
							// A new task is built each time because an AsyncTask instance can run
							// only once.
							new asyncTask().execute(ASYNCTASK_KEY_GETLIST);
							break;
					}
				}
			}
		};
	}
	
	
	private void initView() {
		// The views are looked up through the Activity, which works here because the fragment's
		// view is already attached when onActivityCreated runs.
		lProgress = (RelativeLayout) getActivity().findViewById(R.id.transfer_progress);
		vInstructions = (Button) getActivity().findViewById(R.id.transfer_instructions);
		vApply = (Button) getActivity().findViewById(R.id.transfer_apply);
		// Marks the history tab as the selected one.
		getActivity().findViewById(R.id.transfer_history).setBackgroundResource(R.drawable.tab_selected);
		//---事件监听---
		vInstructions.setOnClickListener(new Clicks());
		vApply.setOnClickListener(new Clicks());
	}
	
	/**
	 * 
	 * ==<p>initPullToRefreshListView</p>
	 * Description:列表刷新控制，添加滑动事件<br>
	 */
	@SuppressLint("NewApi")
	private void initPullToRefreshListView() {
		// The list starts in DISABLED mode so no pull gestures work until a load returns rows;
		// onPostExecute then switches it to PULL_FROM_END.
		mPullToRefreshListView = (PullToRefreshListView)getActivity().findViewById(R.id.transferHistory_PullToRefreshListView);
		mPullToRefreshListView.setOnRefreshListener(onListener2);
		// The (false, true) arguments set these labels on the end-of-list indicator only, which is
		// the one PULL_FROM_END uses.
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉中");
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("刷新中");
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("释放刷新");
		vList = mPullToRefreshListView.getRefreshableView();
		//分割线
		vList.setDivider(getResources().getDrawable(R.color.bgcolor_windowbg));
		// The divider height is in pixels.
		vList.setDividerHeight(6);
	}
	
	/**
	 * Posts DELAYRUN_WHAT_LIST with a 500 ms delay; the mDelay Handler from initDelay then starts
	 * the list task.
	 */
	protected void setGetListDelayMessage() {	
		setDelayMessage(DELAYRUN_WHAT_LIST, 500);
	}
	
	/**
	 * Uses the same what code as setGetListDelayMessage.
	 */
	protected void removeGetListMenuDelayMessage() {			
		removeDelayMessage(DELAYRUN_WHAT_LIST);
	}
	
	/**
	 * 
	 * ==<p>showProgress</p>
	 * Description:显示加载动画，<br>
	 * 及显示列表加载组件GONE，不显示列表
	 */
	private void showProgress() {		
		lProgress.setVisibility(View.VISIBLE);
		vList.setVisibility(View.GONE);
	}
	
	/**
	 * 
	 * ==<p>hideProgress</p>
	 * Description:隐藏加载动画，<br>
	 * 及显示列表加载组件VISIBLE，显示列表
	 */
	private void hideProgress() {
		lProgress.setVisibility(View.GONE);
		vList.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 
	 * ==<p>setListAdapter</p>
	 * Description:列表控制设置<br>
	 */
	private void setListAdapter() {
		// Creates and attaches the adapter only once, so notifyListChange can call this on every
		// refresh.
		if (!isDestroy) {
			if (mAdater == null) {
				mAdater = new ListAdapter(getActivity());
				vList.setAdapter(mAdater);
			}
		}
	}
	
	/**
	 * 
	 * ==<p>notifyListChange</p>
	 * Description:刷新列表数据<br>
	 */
	private void notifyListChange() {
		if (!isDestroy) {
			setListAdapter();
			// Makes the ListView call getCount and getView again, which read mList directly.
			mAdater.notifyDataSetChanged();
		}
	}
	
	/**
	 * 
	 * ==<p>parseListJson</p>
	 * Description:列表数据添加<br>
	 * @param json
	 */
	private void parseListJson(String json) {
		try {
			if (mList == null) {				
				mList = new ArrayList<ContentValues>();
			}
			if (isFirst) {	//isFirst=true表示重新加载数据
				mList.clear();	//之前数据清空
			}
			// The text must be a JSON array of objects with pp_ fields. A missing key or malformed
			// text throws JSONException, and any rows added before the failure stay in mList.
			JSONArray jsonArr = new JSONArray(json);
			JSONObject jsonObj;
			for (int i = 0;i < jsonArr.length(); i++) {
				jsonObj = jsonArr.getJSONObject(i);
				ContentValues cv = new ContentValues();
				//---列表所需要显示的数据---
				cv.put("tf_orderid", jsonObj.getString("pp_orderid"));
				String amountStr = jsonObj.getString("pp_amount");
				// An invalid amount is stored as Integer 0; getView reads it with getAsDouble,
				// which converts any Number.
				if(ValidData.validAmount(amountStr)) {
					cv.put("tf_count", Double.valueOf(amountStr));
				} else {
					cv.put("tf_count", Integer.valueOf(0));
				}
				String applyStoreid =  jsonObj.getString("pp_apply_storeid");
				// Store ids that are not valid integers are stored as 0; the row click passes them
				// on as extras.
				if (ValidData.validInt(applyStoreid)) {
					cv.put("tf_apply_storeid", Integer.valueOf(applyStoreid));
				} else {
					cv.put("tf_apply_storeid",Integer.valueOf(0));
				}
				String tf_prepare_storeid = jsonObj.getString("pp_prepare_storeid");
				if (ValidData.validInt(tf_prepare_storeid)) {
					cv.put("tf_prepare_storeid", Integer.valueOf(tf_prepare_storeid));
				} else {
					cv.put("tf_prepare_storeid", Integer.valueOf(0));
				}
				cv.put("tf_applyshop", jsonObj.getString("pp_apply_storename"));
				cv.put("tf_outshop", jsonObj.getString("pp_prepare_storename"));
				// Keeps the first ten characters, the date part of a timestamp, so each time
				// string must be at least ten characters long.
				cv.put("tf_checkdate", jsonObj.getString("pp_freshtime").substring(0, 10));
				cv.put("tf_date", jsonObj.getString("pp_addtime").substring(0, 10));
				cv.put("tf_state", Integer.valueOf(jsonObj.getInt("pp_status")));  //调货状态
				
				// Example: with 60 rows shown and a page of 10 arriving from a pull-up, each add
				// removes index 0, so the list stays at 60 with the 10 oldest rows gone. The first
				// load and pull-down never cap the list.
				if (isUpPull) { //上拉
					if (mList.size() == mList_Max) { //列表满
						mList.remove(0);	//之前数据去掉
						mList.add(cv);
					} else {
						mList.add(cv);
					}	
				} else {
					mList.add(cv);
				}
				
			}
		} catch (JSONException e) {
			// Failures are only printed; onPostExecute still shows whatever mList holds.
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * ==<p>queryList</p>
	 * Description:异步获取配送申请历史列表<br>
	 * rc.result, mesg<br>
	 * @return rc:请求返结果
	 */
	private BasicFragment.ResultClass queryList(){
		// This local rc shadows the field; doInBackground stores the returned value into the
		// field. On success, result is true and mesg holds the list JSON text. This method runs on
		// the background thread.
		BasicFragment.ResultClass rc = new BasicFragment.ResultClass();
			rc.result = true;
			String submitFail = "加载列表失败";
			// If getLoginInfo returns null, the first getString call throws NullPointerException;
			// the catch below sets json to null, which leads to the "数据解析异常" failure.
			Bundle loginInfo = UserAuth.getLoginInfo();
			JSONObject jsonObject = new JSONObject();
			int versioncode = Function.getVersionCode(getActivity());
			String versionname = Function.getVersionName(getActivity());
			String json = null;
			try {
				// Version code and version name joined by an underscore.
				jsonObject.put("APPVERSION", versioncode+"_"+versionname);
				jsonObject.put("APPOS", "android_pad_food");
				jsonObject.put("OPER", loginInfo.getString("user"));
				jsonObject.put("DEVICEID", loginInfo.getString("deviceid"));
				jsonObject.put("PP_MERCHANTID",loginInfo.getInt("merchantid"));
				jsonObject.put("PP_STOREID", loginInfo.getInt("storeid"));
				jsonObject.put("PP_ORDERID", "");
				jsonObject.put("PP_TYPE", 6);  //订货调货
				jsonObject.put("PP_STATUS",ProductPrepare.VALUE_STATUS_TRANSFER_ORDER_CHECKED); //审核完毕-->已配货
				// Page size and offset, as managed by the refresh listeners.
				jsonObject.put("PP_MAX", Request_Max);
				jsonObject.put("PP_CURSOR", Request_Cursor);
				json = jsonObject.toString();			
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("BasicFragment", "queryList JSONException");
			} catch (NullPointerException np) {
				System.out.println("queryList->NullPointerException " + np.getMessage());
				json = null;
			} catch (IllegalStateException is) {
				System.out.println("queryList->IllegalStateException " + is.getMessage());
				json = null;
			}
			
			Log.e("BasicFragment", "queryList json = " + json);
			
			if (json != null) {
				String act = "queryApplyGoodsList";
				// The signature is computed from the raw JSON text, before the URL-encoding below
				// changes it.
				String sign = Function.getSign(act, json);
				try {
					// URL-encoding lets the JSON travel in a GET query string. UTF-8 is a charset
					// Java always supports, so the catch does not fire in practice.
					json = URLEncoder.encode(json, "UTF-8"); //转换URLencode格式
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
				Log.e("BasicFragment", "queryList urlStr = " + urlStr);
				// Element 0 holds a status code as text, where 1 means the server was reached;
				// element 1 holds the response body.
				String[] result = HttpConnect.httpClientGet(urlStr);
				Log.e("BasicFragment", "queryList result = " + Arrays.toString(result));
				// Once the fragment is destroyed the response is ignored, but rc.result stays true
				// with mesg null; parseListJson then fails on new JSONArray(null), which its
				// NullPointerException catch swallows.
				if (!isDestroy) {
					// This Bundle is only logged; the body is parsed again as http below.
					Bundle b = JsonParser.parseHttpRes(result[1]);
					Log.e("BasicFragment", "queryList b = " + b);
					int httpCode = Integer.valueOf(result[0]);
					if (httpCode != 1) {
						rc.result = false;
						rc.mesg = submitFail+"：连接服务器失败。";
					} else {
						Bundle http = JsonParser.parseHttpRes(result[1]);
						int state = http.getInt("state");
						// A state other than 1 in the parsed body is a server-side failure, and
						// its mesg is reported. Example: an empty mesg yields "加载列表失败：,数据格式错误".
						if (state != 1) { //state!=1-->业务服务器异常
							rc.result = false;
							rc.mesg = http.getString("mesg");
							rc.mesg = submitFail + "：" + (rc.mesg.equals("") ? ",数据格式错误" : rc.mesg);
						}else{
							Log.d("BasicFragment", "queryList mesg = "+http.getString("mesg")); //mesg保存返回的列表数据
							// On success mesg carries the JSON array text of the list, which
							// doInBackground hands to parseListJson.
							rc.mesg = http.getString("mesg");//保存返回的列表数据
						}
					}
				}
			} else {
				// json is null only when building the request parameters threw.
				rc.result = false;
				rc.mesg = submitFail + "：数据解析异常。";
			}
		
		return rc;
	}
	
	/**
	 * 
	 * ==<p>asyncTask</p>
	 * Description:异步加载执行控制<br>
	 *
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {

		/** 
		 * <p>Title: doInBackground</p>
		 * <p>Description:后台执行列表请求</p>
		 * @param params
		 * @return
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Bundle doInBackground(Integer... params) {
			// The returned Bundle always has result true. It has "what" only for the list key, and
			// "json" only when the query succeeded; onPostExecute branches on both keys.
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);
			if (!isDestroy) {
				switch (params[0]) {
					case ASYNCTASK_KEY_GETLIST:
						bundle.putInt("what", DELAYRUN_WHAT_LIST);
						rc.result = true;
						rc = queryList();
						if (rc.result) {
							// The list text is handed to onPostExecute, which runs parseListJson
							// on the UI thread where the adapter reads mList.
							bundle.putString("json", rc.mesg);
						}
						break;
				}
			}
			
			return bundle;
		}
		
		/** 
		 * <p>Title: onProgressUpdate</p>
		 * <p>Description:处理异步任务更新</p>
		 * @param progress
		 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
		 */
		@Override
		protected void onProgressUpdate(Integer... progress) {
			
		}

		/** 
		 * <p>Title: onPostExecute</p>
		 * <p>Description:新界面数据显示</p>
		 * @param res
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Bundle res) {
			// Runs on the UI thread, so changes to mList and the views are made here and not in
			// doInBackground.
			if (!isDestroy) {
				// Ends the refresh indicator and disables pulling; the mode is switched back to
				// PULL_FROM_END below only if rows exist.
				getCompleteFresh();
				removeLoading();
				hideProgress();
				int what;
				if (res.containsKey("what")) {
					what = res.getInt("what");
				} else {
					what = -1;
				}
				switch (what) {
					case DELAYRUN_WHAT_LIST:
						// On failure there is no json, so mList keeps its earlier rows, and the
						// error text in rc.mesg is not shown here.
						if (res.containsKey("json")) {
							parseListJson(res.getString("json"));
						}
						// PULL_FROM_END enables only the pull-up gesture. An empty list shows a
						// tip and keeps pulling disabled.
						if (mList != null && mList.size() > 0) {
							mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
						} else {
							showTips(getResources().getString(R.string.wholeSaleNew_no_order));
							mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
						}
						// notifyListChange attaches the adapter if needed and tells it that
						// mList changed.
						notifyListChange();
						break;
				}
			}
		}
		
	}
	
	/**
	 * 
	 * ==<p>ListAdapter</p>
	 * Description:列表参数--历史调货列表记录<br>
	 */
	public class ListAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		private Context mContext;
		
		public ListAdapter(Context context) {
			this.mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}
		
		/** 
		 * <p>Title: getCount</p>
		 * <p>Description:列表项个数</p>
		 * @return
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			// Reads the fragment's mList directly, so any change from parseListJson appears after
			// notifyDataSetChanged.
			return mList != null ? mList.size() : 0;
		}

		/** 
		 * <p>Title: getItem</p>
		 * <p>Description:获取列表项</p>
		 * @param position
		 * @return
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			// Returns no data; rows handle taps through the listener that getView sets on each
			// row's layout.
			return null;
		}

		/** 
		 * <p>Title: getItemId</p>
		 * <p>Description:列表项位置</p>
		 * @param position
		 * @return
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		/**
		 * <p>
		 * )
		 * </p>
		 * Title: getView
		 * </p>
		 * <p>
		 * Description:视图控制
		 * </p>
		 * 
		 * @param position
		 * @param convertView
		 * @param parent
		 * @return
		 * @see android.widget.Adapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (!isDestroy) {
				if (mList != null) {
					ViewHolder holder;
					// A new view is inflated only when none is recycled; its TextViews are cached
					// in a ViewHolder stored as the view's tag.
					if (convertView == null) {
						holder = new ViewHolder();
						convertView = mInflater.inflate(R.layout.transfer_history_item, null);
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
					//---列表项数据显示---
					final ContentValues cv = mList.get(position);
					holder.vOrderid.setText(""+cv.getAsString("tf_orderid")); //订单号
					holder.vInshop.setText(""+cv.getAsString("tf_applyshop"));//调入门店
					holder.vCount.setText(Function.getFormatAmount(cv.getAsDouble("tf_count")));//配送数量
					holder.vOutshop.setText(""+cv.getAsString("tf_outshop"));//调出门店
					String date = cv.getAsString("tf_date");//申请时间
					String cdate = cv.getAsString("tf_checkdate");//配送时间
					
					// These two stage labels are fixed for every row; the row's own status comes
					// from tf_state in vState below.
					String state = TransferDelivery.getStageSimple(ProductPrepare.VALUE_TRANSFER_INIT);//待审核
					String cstate = TransferDelivery.getStageSimple(ProductPrepare.VALUE_TRANSFER_AGREE);//已配货
					holder.vDate.setText(date+"("+state+")"+"\n"+cdate+"("+cstate+")");
					
					holder.vState.setText(TransferDelivery.getStage(cv.getAsInteger("tf_state")));//申请状态
					
					// The listener is set again on every getView call, so a recycled view always
					// opens the row it currently shows; cv is captured as final for that purpose.
					LinearLayout layout = (LinearLayout) holder.vOrderid.getParent();
					layout.setOnClickListener(new View.OnClickListener() {	
						@Override
						public void onClick(View v) {
							if (!isDestroy) { //没有销毁该Fragment
								Bundle args = new Bundle();
								// Passes the row's order id, both store ids and the applying
								// store's name to WindowActivity, inside the PARAMETER bundle,
								// with CLASS_KEY naming the page to show.
								args.putString("com.solritro.food.pages.TransferDetailHistory.ORDERID", cv.getAsString("tf_orderid")); //订单号
								args.putInt("com.solritro.food.pages.TransferDetailHistory.INSHOP.ID", cv.getAsInteger("tf_apply_storeid"));
								args.putInt("com.solritro.food.pages.TransferDetailHistory.OUTSHOP.ID", cv.getAsInteger("tf_prepare_storeid"));
								args.putString("com.solritro.food.pages.TransferDetailHistory.INSHOP", cv.getAsString("tf_applyshop"));
								Intent intent = new Intent(getActivity(), WindowActivity.class);
								intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "TransferDetailHistory");
								intent.putExtra("com.solritro.food.pages.WindowActivity.PARAMETER", args);
								// REORDER_TO_FRONT brings an existing WindowActivity instance
								// forward instead of starting another one.
								intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								// _RESULT_CHECK lets onActivityResult recognise the return from
								// this page.
								startActivityForResult(intent, _RESULT_CHECK);
								getActivity().overridePendingTransition(R.anim.goin_right, 0);
							}
						}
					});
				}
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
	 * 
	 * ==<p>goApply</p>
	 * Description:切换到调货申请页面<br>
	 */
	private void goApply() {
		Fragment fragment = null;
		// Module value 7 opens Transfer; any other value, or no arguments at all, opens
		// TransferDelivery.
		if (getArguments() != null && getArguments().containsKey(
				PARAMS_MODULE)
			&& getArguments().getInt(PARAMS_MODULE) == 7){
			fragment = new Transfer();
		}
		else{
			fragment = new TransferDelivery();
		}
		FragmentTransaction mFt = getActivity().getFragmentManager()
				.beginTransaction();
		mFt.setCustomAnimations(R.animator.slide_in_left,
				R.animator.slide_out_right);
		mFt.replace(R.id.main_RightMain, fragment, "main_RightMain");
		mFt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// Adding the transaction to the back stack lets Back restore this fragment.
		mFt.addToBackStack(null);
		mFt.commit();
	}
	
	private void getCompleteFresh() {
		// Stops the refresh indicator; the mode is then DISABLED until onPostExecute decides
		// otherwise.
		mPullToRefreshListView.onRefreshComplete();
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
	}
	
	/**
	 * 
	 * ==<p>@see android.app.Fragment#onActivityResult(int, int, Intent)</p>
	 * Description:从详情页返回后刷新列表<br>
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!isDestroy) {
			// Only a result that is not cancelled, carries _RESULT_CHECK and has extras triggers
			// notifyListChange. That call redraws the current mList without sending a new request.
			if (resultCode != Activity.RESULT_CANCELED) {
				if (_RESULT_CHECK == requestCode) {
					if (data.getExtras() != null) {
						notifyListChange();
					}
				}
			}
		}
	}
	
	/**
	 * 
	 * ==<p>@see android.app.Fragment#onDestroy()</p>
	 * Description:Fragment销毁处理<br>
	 */
	@Override
	public void onDestroy() {
		// isDestroy is set first so that pending Handler messages, a running task's onPostExecute
		// and later clicks all stop before the list is cleared.
		isDestroy = true;
		if (mList != null) {
			mList.clear();
		}
		super.onDestroy();
			
	}
	
}
