/*
 * Shows the product lines of one purchase batch, whose number comes from the fragment arguments as
 * "inputBuyno", in a list that can be pulled down or up. onActivityCreated builds the views and
 * the handler, then starts mThread for cursor 0 with 60 rows. mThread posts a signed request and
 * stores the parsed reply in the shared field bd. It then hands an outcome code to mDelay, whose
 * OK branch runs mAsyncTask. onPostExecute turns bd's "mesg" JSON into rows in data and refreshes
 * the adapter. The fields bd, result, currentHeadPage, isFirst and isUpPull are written on worker
 * threads and read on the handler thread.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Prompt;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 历史采购 -- 列表（批次）点击之后，展现采购商品详情
 *
 */
public class PurchaseHistoryDetails extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener{
	//适配器
	private Adapater adapter;
	/**
	 * The only code mAsyncTask acts on: execute passes it in, doInBackground echoes it as "what",
	 * and onPostExecute loads rows only when it sees it.
	 */
	private final int ASYNCTASK_LODING = 9527;//异步线程
	/**
	 * The outcome codes mThread passes on and mDelay switches on.
	 */
	private final int REQUEST_OK = 1;
	private final int REQUEST_ERROR = 0;
	private RelativeLayout progress;//进度条
	/**
	 * Holds the reply from HttpConnect.urlConnectPost: index 0 is read as a status, where 0 means
	 * error, and index 1 is the body handed to JsonParser.
	 */
	private String[] result = null;
	/**
	 * The parsed reply, written by mThread and read by mDelay and getDatas through its "state" and
	 * "mesg" keys.
	 */
	private Bundle bd = null;
	private PullToRefreshListView mPullToRefreshListView;
	private ListView list;
	private List<ContentValues> data;
	/**
	 * Sent as PP_CURSOR. A pull up increments it, and a page that proves empty steps it back.
	 */
	private int currentHeadPage = 0;
	//最大容量
	private final int mList_Max = 60;
	//本页最大
	private final int Request_Max = 10;
	//是否是上拉刷新
	private boolean isUpPull = false;
	//是否请求第一页
	private boolean isFirst;
	//上一个界面传过来的批次号
	private String inputBuyno;
	//!刷新监听器
	/**
	 * 上拉刷新、下拉刷新回调函数
	 */
	OnRefreshListener2<ListView> onListener2 = new OnRefreshListener2<ListView>(){
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			isUpPull = false;
			isFirst = true;
			currentHeadPage = 0;
			// The refresh asks for mList_Max (60) rows, the same page size as the first load in
			// onActivityCreated.
			new mThread(mList_Max,currentHeadPage).start();
		}
		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			isUpPull = true;
			isFirst = false;
			// The increment happens before the thread starts. For example, after the first load
			// the cursor is 0, so a pull up asks for cursor 1. If that page is empty, the cursor
			// drops back to 0, and the next pull up asks for 1 again.
			new mThread(mList_Max,++currentHeadPage).start();
		}
	};
	public static final int PAGE_WIDTH = 1055;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.purchase_history_details, container,false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This local shadows the field bd, so the arguments bundle is used only to read
		// inputBuyno.
		Bundle bd = getArguments();
    	if(bd != null){
    		inputBuyno = bd.getString("inputBuyno");
    	}
		// onTitle needs inputBuyno, which is set above. show() needs the views that initView
		// finds.
		onTitle();
		initView();
		show();
		// The handler must exist before the first mThread starts, since that thread's result is
		// delivered to it.
		initDelay();
		isFirst = true;
		new mThread(mList_Max,0).start();
	}
	@SuppressLint("HandlerLeak")
	private void initDelay() {
		mDelay = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Messages that arrive after onDestroyView are dropped.
				if(!isDestroy){
					String msgs = "";
					if(bd != null && bd.containsKey("mesg")){
						msgs = bd.getString("mesg");
					}
					//是最后一页,并且不是初始优化查询
					if(msgs.equals("[{}]") && !isFirst){
						if(currentHeadPage != 0){
							currentHeadPage --;
						}else{
							currentHeadPage = 0;
						}
						mPullToRefreshListView.onRefreshComplete();
						showPrompt("没有更多数据");
					}else{
						switch (msg.what) {
							case REQUEST_OK://有值
								// Parsing, hide() and the list refresh happen in onPostExecute,
								// on the UI thread.
								new mAsyncTask().execute(ASYNCTASK_LODING);
								break;
							case REQUEST_ERROR://无值
								mPullToRefreshListView.onRefreshComplete();
								hide();
								showPrompt(msgs);
								break;
							default:
								break;
						}
					}
				}						
			}
		};
	}
	/**
	 * The prompt is anchored to the progress view, and its confirm button has no listener.
	 */
	private void showPrompt(String mesg) {
		mPrompt = new Prompt(getActivity(), progress)
		.setText(mesg)
		.setSureButton("确定", null)
		.show();
	}

	/**
	 * Builds a form body from act, p (the JSON parameters) and sign. The extra r value is a fresh
	 * random number on each call.
	 */
	private String getPostParam(String act,String p,String sign){
		String str = "";
		str = "act="+act+"&p="+p+"&sign="+sign + "&r="+Math.random();
		return str;
	}
	//显示进度条
	private void show() {
		// The list is hidden until the first reply arrives. hide() shows it again.
		progress.setVisibility(View.VISIBLE);
		mPullToRefreshListView.setVisibility(View.GONE);
	}
	//隐藏进度条
	private void hide() {
		progress.setVisibility(View.GONE);
		mPullToRefreshListView.setVisibility(View.VISIBLE);
	}
	//!数据获得
	private void getDatas(){
		if(!isDestroy){
			if(data == null){
				data = new ArrayList<ContentValues>();
			}
			try {
				// If a JSONException occurs, the loop stops, and rows added before it stay in
				// data.
				JSONArray arr = new JSONArray(bd.getString("mesg"));
				for (int i = 0; i < arr.length(); i++) {
					ContentValues values = new ContentValues();
					// A row without pp_buydate ends parsing and steps the cursor back. "[{}]"
					// yields exactly such a row, so an empty first page adds nothing and leaves
					// the cursor at 0.
					if(arr.getJSONObject(i).isNull("pp_buydate")){
						if(currentHeadPage != 0){
							currentHeadPage --;
						}else{
							currentHeadPage = 0;
						}
						break;
					}else{
						// Keeps the first ten characters of the date, so the value must be at
						// least ten characters long.
						values.put("date",arr.getJSONObject(i).getString("pp_buydate").substring(0, 10));
					}
					values.put("code", arr.getJSONObject(i).getString("pp_prodcode"));
					values.put("number", arr.getJSONObject(i).getDouble("pp_amount"));
					values.put("money", arr.getJSONObject(i).getDouble("pp_buyprice"));
					values.put("name", arr.getJSONObject(i).getString("pp_prodname"));
					values.put("supplier", arr.getJSONObject(i).getString("pp_supplier"));
					// When the list is exactly 60 rows long, each pulled-up row first evicts the
					// oldest. For example, 60 rows plus a full page of 60 ends as only the new
					// page. A pull down instead clears the list first, in onPostExecute.
					if(isUpPull){
						if(data.size() == mList_Max ){
							data.remove(0);
							data.add(values);
						}else{
							data.add(values);
						}
					}else{
						data.add(values);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}		
	}
	@SuppressLint("NewApi")
	private void initPullToRefreshListView() {
		mPullToRefreshListView = (PullToRefreshListView) getActivity().findViewById(R.id.history_details_PullToRefreshListView);
		mPullToRefreshListView.setOnRefreshListener(onListener2);
		
		// BOTH enables pull down and pull up. The labels below go only to the end proxy (start
		// false, end true), that is, the bottom pull-up footer.
		mPullToRefreshListView.setMode(Mode.BOTH);
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉中");
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("刷新中");
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("释放刷新");
		list = mPullToRefreshListView.getRefreshableView();
		// The divider is drawn from a color resource, 6 pixels high.
		list.setDivider(getResources().getDrawable(R.color.bgcolor_windowbg));
		list.setDividerHeight(6);
	}
	private void initView() {
		//进度条
		progress = (RelativeLayout) getActivity().findViewById(R.id.purchaseHistory_progress_details);
		//!初始化刷新
		initPullToRefreshListView();
		// data and the adapter are created only if they don't exist yet, so repeated calls reuse
		// the same adapter.
		list.setAdapter(initDataAndAdapter());
		
	}
	//通知
	private void adapterNotify(){
		if(adapter != null){adapter.notifyDataSetChanged();}
	}
	//初始化数据和适配器
	private Adapater initDataAndAdapter(){
		if(data == null){
			data = new ArrayList<ContentValues>();
		}
		if(adapter == null){
			adapter = new Adapater(getActivity());
		}
		return adapter;
	}
	//子view
	private class ViewHolder{
		TextView his_date;
		TextView his_code;
		TextView his_name;//商品名称
		TextView his_number;
		TextView his_money;
		TextView his_supplier;
	}
	//适配器
	private class Adapater extends BaseAdapter{
		private Context context;
		public Adapater(Context context){
			this.context = context;
		}
		@Override
		public int getCount() {
			// data is null after onDestroyView, so the count falls back to 0 then.
			return data == null ? 0 : data.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the row; rows are read from data directly in getView.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView,ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row only when there is no recycled view. Otherwise it reuses the holder
			// stored in the view's tag.
			if(null == convertView){
				holder=new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.history_details_item, null);
				holder.his_date = (TextView) convertView.findViewById(R.id.history_item_date);
				holder.his_code = (TextView) convertView.findViewById(R.id.history_item_code);
				holder.his_name = (TextView) convertView.findViewById(R.id.history_item_name);
				holder.his_number = (TextView) convertView.findViewById(R.id.history_item_number);
				holder.his_money = (TextView) convertView.findViewById(R.id.history_item_money);
				holder.his_supplier = (TextView) convertView.findViewById(R.id.history_item_supplier);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.his_date.setText(data.get(position).getAsString("date"));
			holder.his_code.setText(data.get(position).getAsString("code"));

			holder.his_code.setText(getCharSequenceUnNull(data.get(position).getAsString("code"),holder.his_code));
			holder.his_name.setText(data.get(position).getAsString("name"));
			holder.his_number.setText(Function.getFormatAmount(data.get(position).getAsDouble("number")));
			// Always shows two decimals after the yuan sign, for example 12.5 becomes "￥12.50".
			holder.his_money.setText("￥"+new DecimalFormat("0.00").format(data.get(position).getAsDouble("money")));
			holder.his_supplier.setText(data.get(position).getAsString("supplier"));
			return convertView;
		}
	}
	//!子线程
	/**
	 * 网络请求
	 */
	private class mThread extends Thread{
		/**
		 * Sent as PP_MAX (row count) and PP_CURSOR (page cursor).
		 */
		int pp_max;
		int pp_cursor;
		public mThread(int pp_max, int pp_cursor) {
			super();
			this.pp_max = pp_max;
			this.pp_cursor = pp_cursor;
		}
		@Override
		public void run() {
			super.run();
			// Runs on this worker thread. The login identity and device id come from UserAuth on
			// each request.
			if(!isDestroy){
				int what = 0;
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
				map.put("PP_MERCHANTID", merchantid);
				map.put("PP_STOREID", storeid);
				map.put("PP_BUYNO", inputBuyno);
				map.put("PP_MAX", pp_max);
				map.put("PP_CURSOR", pp_cursor);
				String act = "queryBatchStockInfo";
				//签名参数
				String sign = Function.getSign(act, map);
				//p值（Json方式的请求字符串）
				String p = Function.getP(map);
				String postData = getPostParam(act,p,sign);
				// A blocking POST on this thread. Its result is kept in a field.
				result = HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN,postData);
				
				// 处理请求后的信息
				bd = JsonParser.parseHttpRes(result[1]);
				// bd is parsed before the status is checked, so on error the handler can still
				// show bd's "mesg" as the prompt text. A body state other than 1 is also an error.
				if(Integer.valueOf(result[0]) == 0){
					what = REQUEST_ERROR;
				}else{
					if(bd.getInt("state") == 1){
						what = REQUEST_OK;
					}else{
						what = REQUEST_ERROR;
					}
				}
				// The code passed here is the msg.what that mDelay switches on.
				setDelayMessage(what,200);
			}
		}
	}
	//异步线程
	private class mAsyncTask extends AsyncTask<Integer, Integer, Bundle>{

		@Override
		protected Bundle doInBackground(Integer... params) {
			// The background step only echoes the code. If the fragment is destroyed, the bundle
			// is empty, and onPostExecute takes the default branch.
			Bundle bundle = new Bundle();
			if(!isDestroy){
				switch (params[0]) {
					case ASYNCTASK_LODING:
						bundle.putInt("what",ASYNCTASK_LODING);
						break;
					default:
						break;
				}
			}
			return bundle;
		}
		//加载完成之后进行更新UI
		@Override
		protected void onPostExecute(Bundle result) {
			super.onPostExecute(result);
			if(isDestroy){
				return;
			}
			// The progress view is hidden on every completion, before the code is checked.
			hide();
			int res = 0;
			if(result.containsKey("what")){
				res = result.getInt("what");
			}else{
				res = 0;
			}
			switch (res) {
				case ASYNCTASK_LODING:
					// A reload replaces the list instead of appending to it.
					if(isFirst && data != null && data.size() > 0){
						//清空
						data.clear();
					}
					getDatas();
					// After an empty result, both pull directions are disabled, and no code here
					// turns them back on.
					if(data == null || data.size() <= 0){
						mPullToRefreshListView.setMode(Mode.DISABLED);
					}
					adapterNotify();
					// Ends the pull spinner for both the first load and later refreshes.
					mPullToRefreshListView.onRefreshComplete();
					break;
				default:
					break;
			}
		}
		
	}
	/**
	 * 返回点击
	 */
	@Override
	public void onBackClick() {
		// Back closes the whole host activity, not just this fragment.
		getActivity().finish();
	}
	//确认
	@Override
	public void onConfirmClick() {}
	//完成
	@Override
	public void onFinishClick() {}
	//关闭
	@Override
	public void onCloseClick() {}
	/**
	 * 标题栏双标题
	 */
	@Override
	public void onTitle() {
		((TextView)getActivity().findViewById(R.id.windowTop_center_top)).setText(getResources().getString(R.string.history_purchaseDetails));
		((TextView)getActivity().findViewById(R.id.windowTop_center_bottom)).setText("批次号："+inputBuyno);
	}
	//返回自身class
	@Override
	public String getClassName() {
		return "PurchaseHistoryDetails";
	}
	//此类不需要供外传递参数
	@Override
	public void setResults(Bundle bundle) {}
	
	@Override
	public void onDestroyView() {
		// The flag is set first so that a thread, message or task still in flight stops at its
		// isDestroy check. data is nulled so the adapter reports 0 rows.
		isDestroy = true;
		if(null != data){
			data.clear();
			data = null;
		}
		super.onDestroyView();
		// Only a request to the VM to collect garbage.
		System.gc();
	}
	
}
