/*
 * Shows a paged list of records fetched from a server and opens a detail screen for a tapped row.
 * onActivityCreated resets the paging state, shows the progress view and schedules a delayed
 * message; the handler from initDelay then starts a ThreadTask, which runs queryList on a
 * background thread and hands the result back to the UI thread. There, parseListJson either
 * replaces or extends mList, and ListAdapter draws mList. Pulling up asks for the next page by
 * moving Request_Cursor. isDestroy is checked before each step so that no work touches the views
 * after onDestroy.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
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

public class PickingInitHistory extends BasicFragment{
	public static final String TAG = "PickingInitHistory";
	private Button vInstructions,vBack;
	private RelativeLayout lProgress;
	private PullToRefreshListView mPullToRefreshListView;
	private ListView vList;
	/**
	 * Both constants are 1, but they are read by different switches: this one by the handler's
	 * message ids and the other by ThreadTask's work keys.
	 */
	private static final int DELAYRUN_WHAT_LIST = 1;
	private static final int ASYNCTASK_KEY_GETLIST = 1;
	private List<ContentValues> mList;
	private ListAdapter mAdater;
	/**
	 * isFirst chooses what parseListJson does with old rows: when true it clears mList, and when
	 * false it appends to it.
	 */
	private boolean isFirst,isUpPull = false;
	/**
	 * Request_Max is both the page size sent as PP_MAX and the step by which a pull-up moves the
	 * cursor.
	 */
	private final int mList_Max = 60,Request_Max = 10;//最大显示数量,每次请求最大数量
	/**
	 * Offset sent as PP_CURSOR; after two pull-ups from the first page it is 20.
	 */
	private int Request_Cursor = 0;//请求下标
	
	/**
	 * new Handler() binds to the looper of the calling thread, which is the UI thread here because
	 * this runs from onActivityCreated, so handleMessage may create the ThreadTask directly.
	 */
	private void initDelay(){
        mDelay = new Handler(){
			public void handleMessage(Message msg) {
                if(!isDestroy){
                	switch (msg.what) {
                		case DELAYRUN_WHAT_LIST:
                			// The ThreadTask constructor starts the worker thread itself, so the
                			// object is not kept.
                			new ThreadTask(ASYNCTASK_KEY_GETLIST,null);
                			break;
					}
                }
			};
		};
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.picking_init_history, container, false);
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isDestroy = false;
        // Back from the back stack the list view is a new one: the adapter is bound to it again
        // and the first page replaces the rows kept from before.
        mAdater = null;
        isFirst = true;
        Request_Cursor = 0;
        
        // Order matters: the handler must exist before a message is scheduled, and initView and
        // initPullToRefreshListView must find lProgress and vList before showProgress changes
        // their visibility.
        initDelay();
        initView();
        initPullToRefreshListView();
        showProgress();
        setGetListDelayMessage();
    }
	
	private void initView(){
		lProgress = (RelativeLayout)getActivity().findViewById(R.id.pickingInitHistory_progress);
		vInstructions = (Button)getActivity().findViewById(R.id.pickingInitHistory_instructions);
		vBack = (Button)getActivity().findViewById(R.id.pickingInitHistory_back);
		
		vInstructions.setOnClickListener(new Clicks());
		vBack.setOnClickListener(new Clicks());
	}
	
	@SuppressLint("NewApi")
	private void initPullToRefreshListView(){
		mPullToRefreshListView = (PullToRefreshListView) getActivity().findViewById(R.id.pickingHistory_PullToRefreshListView);
		mPullToRefreshListView.setOnRefreshListener(onListener2);
		
		// 设置上拉文本
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉中");
		// 设置模式
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		// 设置刷新中与释放刷新文本
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("刷新中");
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("释放刷新");
		
		// vList is the inner ListView that the pull-to-refresh wrapper holds; the adapter, divider
		// and visibility changes all go to it.
		vList = mPullToRefreshListView.getRefreshableView();
		vList.setDivider(getResources().getDrawable(R.color.bgcolor_windowbg));
		vList.setDividerHeight(6);
	}

	PullToRefreshBase.OnRefreshListener2<ListView> onListener2 = new PullToRefreshBase.OnRefreshListener2<ListView>() {
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// A pull-down starts again from offset 0, and isFirst makes the next parse drop the
			// rows already shown.
			isFirst = true;isUpPull = false;Request_Cursor = 0;
			new ThreadTask(ASYNCTASK_KEY_GETLIST,null);
		}
		
		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {//上拉 翻页
			// The cursor moves before the request, so queryList sends the new offset; from the
			// first page this sends PP_CURSOR 10.
			isFirst = false;isUpPull = true;Request_Cursor += Request_Max;
			new ThreadTask(ASYNCTASK_KEY_GETLIST,null);
		}
	};
	
	/**
	 * Schedules the first load 500 ms later, using the message id that the handler from initDelay
	 * turns into a ThreadTask.
	 */
	protected void setGetListDelayMessage(){
    	setDelayMessage(DELAYRUN_WHAT_LIST,500);
    }
    protected void removeGetListMenuDelayMessage(){
    	removeDelayMessage(DELAYRUN_WHAT_LIST);
    }
	
	/**
	 * The progress view and the list are shown one at a time; hideProgress reverses this once a
	 * result arrives.
	 */
	private void showProgress(){
		lProgress.setVisibility(View.VISIBLE);
		vList.setVisibility(View.GONE);
	}
	
	private void hideProgress(){
		lProgress.setVisibility(View.GONE);
		vList.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The adapter is created and bound only once per view; later loads only call
	 * notifyDataSetChanged on it.
	 */
	private void setListAdapter(){
		if(!isDestroy){
			if(mAdater == null){
				mAdater = new ListAdapter(getActivity());
				vList.setAdapter(mAdater);
			}
		}
	}
	
	/**
	 * Runs on the worker thread. It builds the request JSON from login info and paging state,
	 * signs it, sends a GET request and reduces the reply to a ResultClass. In that result, mesg
	 * is the error text when result is false and the list payload when it is true.
	 */
	private ResultClass queryList(){
		ResultClass rc = new ResultClass();
		rc.result = true;
		String submitFail = "加载列表失败";

		Bundle loginInfo = UserAuth.getLoginInfo();
		JSONObject jsonObject = new JSONObject();
		String json = null;
		// The version code and name are joined with an underscore, so code 12 and name "1.3"
		// become "12_1.3".
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		
		// If any put fails, or loginInfo is null and getString throws, json stays null and the
		// else branch below reports a data-parse failure.
		try {
			jsonObject.put("APPVERSION", versioncode + "_" + versionname);
			jsonObject.put("APPOS", "android_pad_food");
			jsonObject.put("OPER",loginInfo.getString("user"));//工号
			jsonObject.put("DEVICEID",loginInfo.getString("deviceid"));
			jsonObject.put("PP_MERCHANTID", loginInfo.getInt("merchantid"));//商户id
			jsonObject.put("PP_STOREID", loginInfo.getInt("storeid"));//营业点id
			jsonObject.put("PP_ORDERID","");
			jsonObject.put("PP_TYPE",ProductPrepare.VALUE_TYPE_NEW);
			jsonObject.put("PP_MAX",Request_Max);//请求数量
			jsonObject.put("PP_CURSOR",Request_Cursor);//游标
			json = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG,"queryList JSONException");
		}catch(NullPointerException npe){
	    	System.out.println("queryList->NullPointerException "+npe.getMessage());
	    }catch(IllegalStateException ise){
	    	System.out.println("queryList->IllegalStateException "+ise.getMessage());
	    }

		Log.e(TAG,"queryList json = " + json);
		if (json != null){
			String act = "queryApplyGoodsList";
			// The signature is computed over the raw JSON before URL encoding, so it covers the
			// content rather than its encoded form.
			String sign = Function.getSign(act,json); 
			try {
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String urlStr = Function.getHttpGetUrl(act,Ini._API_SERVER_CHAIN, json, sign);
			Log.e(TAG,"queryList urlStr = " + urlStr);
			// Index 0 of the reply is read as a status where 1 means the request got through, and
			// index 1 as the response body.
			String[] result = HttpConnect.httpClientGet(urlStr);
			Log.e(TAG,"queryList result = " + Arrays.toString(result));
			// If the fragment is destroyed while the request is waiting, rc is returned unchanged
			// and the UI step is skipped by its own isDestroy check.
			if (!isDestroy){
				Bundle b = JsonParser.parseHttpRes(result[1]);
				Log.e(TAG,"queryList b = " + b);
				if( Integer.valueOf(result[0]).intValue() !=1 ){
					rc.result = false;
					rc.mesg = submitFail+"：连接服务器失败。";
				}else{
					Bundle http = JsonParser.parseHttpRes(result[1]);
					int state = http.getInt("state");
					// A state other than 1 is a server-side failure; an empty mesg is replaced by
					// a generic format-error text, and the result always carries the submitFail
					// prefix.
					if(state != 1){
						rc.result = false;
						rc.mesg = http.getString("mesg");
						rc.mesg = (rc.mesg.equals(""))?"数据格式错误":rc.mesg;
						rc.mesg = submitFail + "：" + rc.mesg;
					}else{
						Log.d(TAG,"queryList mesg = " + http.getString("mesg"));
						// On success mesg holds the list payload rather than a message; the worker
						// passes it straight to parseListJson.
						rc.mesg = http.getString("mesg");
					}
				}
			}
		}else{
			rc.result = false;
			rc.mesg = submitFail+"：数据解析异常。";
		}   
		return rc;
	}
	
	/**
	 * The argument is the text of a JSON array of row objects. Each object becomes one
	 * ContentValues with fixed keys. A JSONException partway through keeps the rows added before
	 * it, including the clear when isFirst is set. For example, a first load of 10 rows followed
	 * by a pull-up returning 10 more leaves 20 rows.
	 */
	private void parseListJson(String xml){
		try {
			if(mList == null) mList = new ArrayList<ContentValues>();
			if(isFirst) mList.clear();
			JSONArray jsonArr = new JSONArray(xml);
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject jsonObj = jsonArr.getJSONObject(i);
				ContentValues cv = new ContentValues();
				cv.put("pp_orderid", jsonObj.getString("pp_orderid"));
				Double amount = jsonObj.getDouble("pp_amount");
				// The amount is checked through its string form, so 12.5 is validated as "12.5";
				// an invalid amount is stored as 0.
				if(ValidData.validAmount(amount + "")){
					cv.put("pp_amount", amount);
				}else{
					cv.put("pp_amount", 0);
				}
				
				String applyStoreid = jsonObj.getString("pp_apply_storeid");
				// A store id that is not a valid int is stored as 0, so getAsInteger in the row
				// click handler gets a value instead of null.
				if(ValidData.validInt(applyStoreid)){
					cv.put("pp_apply_storeid", Integer.valueOf(applyStoreid));
				}else{
					cv.put("pp_apply_storeid", 0);
				}
				
				cv.put("pp_apply_storename", jsonObj.getString("pp_apply_storename"));
				
				String prepareStoreid = jsonObj.getString("pp_prepare_storeid");
				if(ValidData.validInt(prepareStoreid)){
					cv.put("pp_prepare_storeid", Integer.valueOf(prepareStoreid));
				}else{
					cv.put("pp_prepare_storeid", 0);
				}
				
				cv.put("pp_prepare_storename", jsonObj.getString("pp_prepare_storename"));
				cv.put("pp_addtime", jsonObj.getString("pp_addtime"));
				mList.add(cv);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Ends the refresh animation and disables pulling; the caller sets the mode again once it
	 * knows whether any rows exist.
	 */
	private void getCompleteFresh(){
		//刷新 异步任务完成方法
		mPullToRefreshListView.onRefreshComplete();
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
	}
	
	/**
	 * Puts a new PickingInit in main_RightMain and adds the transaction to the back stack, so
	 * pressing back recreates this fragment's view and onActivityCreated runs again.
	 */
	private void goInit(){
	    //Create a new fragment and a transaction.
		FragmentTransaction mFt = getActivity().getFragmentManager().beginTransaction();
		mFt.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
		//Replace whatever is in the fragment_container view with this fragment,
		//and add the transaction to the back stack.
		mFt.replace(R.id.main_RightMain, new PickingInit(), "main_RightMain");
		mFt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		mFt.addToBackStack(null);
		//Commit the transaction.
		mFt.commit();
	}
	
	/**
	 * Each instance runs one unit of work chosen by what on a new thread, then posts the
	 * ResultClass back to the UI thread through runOnUiThread.
	 */
	private class ThreadTask {
		public ThreadTask(final int what, final Bundle args){
			if(!isDestroy){
				new Thread(new Runnable(){
		
					@Override
					public void run() {
						if(!isDestroy){
							ResultClass rc = new ResultClass();
							rc.result = true;
							switch(what){
								case ASYNCTASK_KEY_GETLIST://列表
									rc = queryList();
									break;
							}
							// The views may only be touched on the UI thread, so the result goes
							// through Activity.runOnUiThread.
							runOnUiThread(what,rc);
						}
			    	}
				}).start();
			}
		}
		
		private void runOnUiThread(final int what, final ResultClass rc){
			if(!isDestroy){
				//将进度条移除界面  		
				getActivity().runOnUiThread(new Runnable(){
		
					@Override
					public void run() {
						if(!isDestroy){
							// The refresh state and progress view are cleared before the result is
							// applied, whether or not the load succeeded.
							getCompleteFresh();
							removeLoading();
							hideProgress();
							switch(what){
								case ASYNCTASK_KEY_GETLIST:
									if( rc.result ){
										// On success the response message is parsed as a JSON
										// array of rows on the UI thread; a parse failure leaves
										// the list as it was, and the empty-list tip is shown if
										// nothing was loaded.
										parseListJson(rc.mesg);
									}
									// PULL_FROM_END allows loading another page only when at least
									// one row is present.
									if(mList != null && mList.size()>0){
										mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
									}else{
										showTips(getResources().getString(R.string.wholeSaleNew_no_order));
										mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
									}
									
									// The adapter is created once; later loads reuse it and
									// notify it that mList has changed.
									setListAdapter();
									// notifyDataSetChanged is needed because the adapter reads
									// mList directly and is not told when rows are added or
									// removed.
									if(mAdater != null) mAdater.notifyDataSetChanged();
									
									// On failure the error text is shown after the empty-list tip,
									// so it is the last message the user sees.
									if(!rc.result){
										showTips(rc.mesg);
									}else if(mList == null || mList.size() == 0){
										showTips("没有记录");
									}
									break;
							}
						}
					}
				});
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent){  
		if(!isDestroy){
		    if (resultCode == 0) {
		    }  
		}
	}
	
	@Override
	public void onDestroy() {
		// The flag is set first, so running threads, posted runnables and getView calls stop
		// touching the views and mList.
		isDestroy = true;
		if(mList != null) mList.clear();
		super.onDestroy();
	}
	
	/**
	 * One listener class serves both buttons and dispatches on the view id; the instructions
	 * button only closes the soft keyboard.
	 */
	private class Clicks implements View.OnClickListener{
		@Override
		public void onClick(View v) {
    		if(!isDestroy){
    			removeLoading();//将可能出现的进度条移除
        		switch (v.getId()){
	        		case R.id.pickingInitHistory_instructions://说明
	    				closeShoftInputMode();//关闭软键盘
	    				break;
					case R.id.pickingInitHistory_back://返回
						goInit();
						break;
	    		}
    		}
        }  
	}
	
	/**
	 * Reads the fragment's mList directly, so getCount is 0 until a load succeeds and follows
	 * every change made by parseListJson.
	 */
	public class ListAdapter extends BaseAdapter {  
        private LayoutInflater mInflater;
        private Context mContext;
        
        public ListAdapter(Context context) {  
        	mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }  
  
        public int getCount() {  
        	return (mList != null?mList.size():0);  
        }  
  
        public Object getItem(int position) {  
            return null;  
        }  
  
        public long getItemId(int position) {  
            return 0;  
        }  
  
        /**
         * Reuses recycled row views through the ViewHolder stored in the view tag, and creates and
         * inflates a holder only when convertView is null.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
        	if(!isDestroy && mList != null){
	        	final ViewHolder holder;
	  
	            if (convertView == null) {
	                holder = new ViewHolder();
	                convertView = mInflater.inflate(R.layout.picking_init_history_item, null);
	                holder.vOrderid = (TextView) convertView.findViewById(R.id.pickingInitHistory_item_orderid);
	                holder.vStorename = (TextView) convertView.findViewById(R.id.pickingInitHistory_item_storename);
	                holder.vCount = (TextView) convertView.findViewById(R.id.pickingInitHistory_item_count);
	                holder.vTime = (TextView) convertView.findViewById(R.id.pickingInitHistory_item_time);
	                holder.vOper = (TextView) convertView.findViewById(R.id.pickingInitHistory_item_oper);
	                convertView.setTag(holder);  
	            } else {  
	                holder = (ViewHolder) convertView.getTag();  
	            }
	  
	            final ContentValues cv = mList.get(position);
	            String orderid = cv.getAsString("pp_orderid");
	            holder.vOrderid.setText(orderid + "");
	            holder.vStorename.setText(cv.getAsString("pp_apply_storename") + "");
	            holder.vCount.setText(Function.getFormatAmount(cv.getAsDouble("pp_amount")));
	            holder.vTime.setText(cv.getAsString("pp_addtime") + "");
	            
	            // The click listener goes on the parent layout of the order id text. It is set
	            // again on every bind so that it captures the ContentValues of the row now shown,
	            // not a recycled row.
	            LinearLayout layout = (LinearLayout)holder.vOrderid.getParent();
	            layout.setOnClickListener(new View.OnClickListener(){
	            	@Override
					public void onClick(View v) {//进行跳转
	            		// The row's ids and names travel in a Bundle under the PARAMETER extra,
	            		// and the CLASS_KEY extra names the page that WindowActivity should show.
	            		Bundle args = new Bundle();
	            		args.putString("com.solritro.food.pages.PickingInitDetail.ORDERID", cv.getAsString("pp_orderid"));
	            		args.putInt("com.solritro.food.pages.PickingInitDetail.APPLYSTOREID", cv.getAsInteger("pp_apply_storeid"));
	            		args.putString("com.solritro.food.pages.PickingInitDetail.APPLYSTORENAME", cv.getAsString("pp_apply_storename"));
	            		args.putInt("com.solritro.food.pages.PickingInitDetail.PREPARESTOREID", cv.getAsInteger("pp_prepare_storeid"));
	            		args.putString("com.solritro.food.pages.PickingInitDetail.PREPARESTORENAME", cv.getAsString("pp_prepare_storename"));
	            		
	            		Intent intent = new Intent(getActivity(),WindowActivity.class);
	            		intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "PickingInitDetail");
	            		intent.putExtra("com.solritro.food.pages.WindowActivity.PARAMETER", args);
	            		// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing WindowActivity in the
	            		// task to the front instead of stacking a second one.
	            		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	            		startActivity(intent);
	            		getActivity().overridePendingTransition(R.anim.goin_right,0);
					}
	            });
        	}
  
            return convertView;  
        }  
  
        /**
         * Holds the row's text views so that a recycled row does not repeat the findViewById
         * lookups.
         */
        public final class ViewHolder {
        	public TextView vOrderid;
        	public TextView vStorename;
        	public TextView vCount;
        	public TextView vTime;
        	public TextView vOper;
        }
    }  
}
