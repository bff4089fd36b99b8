/*
 * Shows a member card's recharge records in a pull-to-refresh list. onCreate reads the card number
 * from the "mesg" bundle extra, shows a progress view and starts a ThreadTask. Its worker thread
 * calls queryRecharge, which sends a signed JSON GET request, then hands the result to the UI
 * thread. There parseListJson appends rows to Data, vListData is pointed at Data and the adapter
 * redraws. Pulling up from the list end requests the next page, using the last row's
 * customPosition as the cursor, and the print button passes the same Data list to
 * MemberPrintRecharge.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.solritro.food.pages.lib.BasicActivity;
import com.solritro.food.pages.lib.PrinterSalesTicket;
import com.solritro.food.pages.lib.Prompt;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 会员充值明细查询
 */
public class MemberQueryRecharge extends BasicActivity {
	public static final String TAG = "MemberQueryRecharge";
	public static final int _SET_PRINTER = 1;
	private Button vBack;
	private Button vPrint; // 打印
	private RelativeLayout progress; // 提示框
	private TextView vTitle;
	private Bundle args;
	private PrinterSalesTicket mPrinterSalesTicket;
	public List<ContentValues> Data;
	public List<ContentValues> vListData;
	private Adapater adapter;
	private ListView vList;
	private PullToRefreshListView mPullToRefreshListView;
	/**
	 * Request code for the recharge query; ThreadTask switches on it both in the worker thread and
	 * in the UI callback.
	 */
	private final int DELAYRUN_WHAT_QUERYDATA = 1;
	/**
	 * When true, parseListJson takes the prepend branch; the assignment in this class sets it to
	 * false before each pull-up request.
	 */
	private boolean isDown = false;
	private final int Request_Max = 60;
	/**
	 * Sent as "cursor": 0 for the first query, then the customPosition of the last loaded row,
	 * e.g. 20 after twenty rows have loaded.
	 */
	private int Request_Cursor = 0; // Request_Cursor 用户游标
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member_query_recharge);
		mPrinterSalesTicket = PrinterSalesTicket.getInstance(
				getApplicationContext(), "");
		initView();
		initPullToRefreshListView();
		getIntents();
		// getIntents may already have called finish, in which case no progress view is shown and
		// no query starts.
		if (isFinishing()) {
			return;
		}
		showProgress();
		// The constructor itself starts the worker thread, so the object does not need to be kept.
		new ThreadTask(DELAYRUN_WHAT_QUERYDATA, null);
	}
	
	/**
	 * 接受参数
	 */
	private void getIntents() {
		// A null intent or a missing card number ends the screen, and onCreate then stops.
		if (getIntent() == null) {
			finishs();
			return;
		}
		args = getIntent().getBundleExtra("mesg");
		if(args == null || !args.containsKey("mm_cardno")){
			finishs();
		}
	}

	@SuppressLint("NewApi")
	private void initPullToRefreshListView() {
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.recharge_PullToRefreshListView);
		mPullToRefreshListView.setOnRefreshListener(onListener2);
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel(
				"上拉中");
		// Pulling stays off until a load returns rows; the UI callback then switches to
		// PULL_FROM_END.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		mPullToRefreshListView.getLoadingLayoutProxy(false, true)
				.setRefreshingLabel("刷新中");
		mPullToRefreshListView.getLoadingLayoutProxy(false, true)
		 		.setReleaseLabel("释放刷新");
		vList = mPullToRefreshListView.getRefreshableView();
		vList.setDivider(getResources().getDrawable(R.color.bgcolor_windowbg));
		vList.setDividerHeight(6);
		// initDataAndAdapter also creates the empty Data list, so Data is non-null before the
		// first result arrives.
		vList.setAdapter(initDataAndAdapter()) ;
	}
	
	private void initView(){
		vBack = (Button) findViewById(R.id.windowTop_back);
		vBack.setVisibility(View.VISIBLE);
		vPrint = (Button) findViewById(R.id.windowTop_finish);
		vPrint.getLayoutParams().width = 150;
		vPrint.setText("打印明细");
		// The button stays hidden until a load returns rows while the printer is open.
		hidePrint();
		vTitle = (TextView) findViewById(R.id.windowTop_center);
		vTitle.setVisibility(View.VISIBLE);
		vTitle.setText("会员充值明细详情");
		progress = (RelativeLayout) findViewById(R.id.MemberQueryRecharge_progressRoot);
		vPrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isDestroy) {
					logE(TAG, "打印。。。");
					// Printing needs an open printer; it receives Data, the same list the adapter
					// shows.
					if (isPrinter()) {
						new MemberPrintRecharge(MemberQueryRecharge.this,
								Data, mPrinterSalesTicket);
					}
				}
			}
		});
		vBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishs();
			}
		});
	}
	
	private boolean isPrinter() {
		if (mPrinterSalesTicket != null && mPrinterSalesTicket.isOpenPrinter()) {
			return true;
		}
		return false;
	}
	
	private void showPrint() {
		vPrint.setVisibility(View.VISIBLE);
	}

	private void hidePrint() {
		vPrint.setVisibility(View.GONE);
	}
	
	private void showProgress() {
		progress.setVisibility(View.VISIBLE);
	}

	/** 隐藏加载提示 */
	private void hideProgress() {
		progress.setVisibility(View.GONE);
	}
	
	private void finishs() {
		finish();
		overridePendingTransition(R.anim.slide_out_right, 0);
	}
	
	/**
	 * Creates Data and the adapter lazily; adapterNotify calls this again only if the adapter is
	 * still null.
	 */
	private Adapater initDataAndAdapter() {
		if (Data == null) {
			Data = new ArrayList<ContentValues>();
		}
		if (adapter == null) {
			adapter = new Adapater(this);
		}
		return adapter;
	}

	private class Adapater extends BaseAdapter{

		private Context context;
		
		public Adapater(Context context) {
			this.context = context;
		}
		
		@Override
		public int getCount() {
			// vListData stays null until the first successful load, so the list shows no rows
			// before then.
			return vListData == null ? 0 : vListData.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem returns the position rather than the row; rows are read directly from
			// vListData in getView.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView == null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.member_query_recharge_item, null);
				holder.vTime = (TextView) convertView.findViewById(R.id.member_query_recharge_time);
				holder.vOrder = (TextView) convertView.findViewById(R.id.member_query_recharge_order);
				holder.vPrice = (TextView) convertView.findViewById(R.id.member_query_recharge_sellprice);
				holder.vType = (TextView) convertView.findViewById(R.id.member_query_recharge_type);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			if(vListData != null && vListData.size() > position){
				holder.vTime.setText(vListData.get(position).getAsString("mw_addtime"));
				holder.vOrder.setText(vListData.get(position).getAsString("mw_orderid"));
				// getAsDouble returns a boxed Double. A row without "mw_totalprice" would fail
				// here on unboxing; parseListJson always stores the key, using 0 when the price is
				// invalid.
				double price = vListData.get(position).getAsDouble("mw_totalprice");
				holder.vPrice.setText("￥ "+new DecimalFormat("0.00").format(price));
				// The integer pay type is turned into a label by MemberManager.getPaytype.
				holder.vType.setText(MemberManager.getPaytype(vListData.get(position).getAsInteger("mw_paytype")));
			}
			return convertView;
		}
		
	}

	private final class ViewHolder {
		TextView vTime;
		TextView vOrder;
		TextView vPrice;
		TextView vType;
	}
	
	private class ThreadTask {
		
		
		public ThreadTask(int what,Bundle args){
			if( !isDestroy){
				new Thread(new Runnable() {
					@Override
					public void run() {
						if( !isDestroy){
							ResultClass rc = new ResultClass();
							rc.result = true;
							rc.mesg = null;
							switch (what) {
							case DELAYRUN_WHAT_QUERYDATA:
								// Only the request runs here. Parsing appends to Data, which the
								// adapter reads, so it runs after the handoff to the UI thread.
								rc = queryRecharge();
								break;
							}
							// The handoff also happens on failure, so the UI side can hide the
							// progress view and show the error.
							runOnUiThread(what,rc);
						}
					}
				}).start();
			}
			
		}
		
		private void runOnUiThread(final int what,final ResultClass rc){
			if( !isDestroy){
				MemberQueryRecharge.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if( !isDestroy){
							hideProgress();
                            // getCompleteFresh sets the mode to DISABLED on every result; the
                            // branch below turns pulling back on only when Data has rows.
                            getCompleteFresh() ;
							switch (what) {
							case DELAYRUN_WHAT_QUERYDATA:
								if(rc.result){
									parseListJson(rc.mesg);
									// Data accumulates across pages, so an empty later page still
									// counts as having records and keeps pull-up enabled.
									if( Data != null && Data.size()>0 ){
										if(isPrinter()){
											showPrint();
										}
									}else{
										logE(TAG, Data.toString());
										showTips("没有记录");
										mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
									}
									 if(Data != null && !Data.isEmpty()){
						        		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
						        	}
									// vListData becomes the same list object as Data, so rows
									// added by later pages show up on the next notify.
									vListData = Data;
									adapterNotify();
									logE(TAG, "DATA.tostring = " + Data.toString());
									logE(TAG, "DATA.SIZE = " + Data.size());
								}else{
									// rc.mesg holds the prefixed failure text set in
									// queryRecharge.
									showPrompt(rc.mesg);
								}
								break;
							}
						}
					}
				});
			}
			
		}
		
	}
	
	private void adapterNotify(){
		if(adapter == null){
			adapter = initDataAndAdapter();
		}
		adapter.notifyDataSetChanged();
	}
	
	private void getCompleteFresh(){
        mPullToRefreshListView.onRefreshComplete() ;
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
	}

	/**
	 * Any open prompt is dismissed first so only one is on screen.
	 */
	private void showPrompt(String mesg) {
		if(!isDestroy){
			if (mPrompt != null) {
				mPrompt.dismiss();
				mPrompt = null;
			}
			mPrompt = new Prompt(this, this.vList).setText(mesg)
					.setSureButton("确定", null).show();
		}
		
	}
	
	/**
	 * 查询充值明细
	 */
	public ResultClass queryRecharge() {
		// Runs on the worker thread; it returns a ResultClass rather than touching views.
		ResultClass rc = new ResultClass();
		rc.result = true;
		String _FailStr = "查询消费明细失败";
		Bundle loginInfo = UserAuth.getLoginInfo();
		JSONObject jsonObject = new JSONObject();
		String data = null;
		int versioncode = Function.getVersionCode(getApplicationContext());
		String versionname = Function.getVersionName(getApplicationContext());
		try {
			jsonObject.put("appversion", versioncode + "_" + versionname);
			jsonObject.put("appos", "android_pad_food");
			jsonObject.put("oper", loginInfo.getString("user"));
			jsonObject.put("deviceid", loginInfo.getString("deviceid"));
			jsonObject.put("merchantid", loginInfo.getInt("merchantid"));
			jsonObject.put("storeid", loginInfo.getInt("storeid"));
			logE(TAG, "args = " + this.args.toString());
			jsonObject.put("cardno", this.args.getString("mm_cardno")); // 卡号
			jsonObject.put("mobile", this.args.getString("mm_mobile")); // 手机号码
			// Server paging cursor, taken from Request_Cursor as set before the request.
			jsonObject.put("cursor", Request_Cursor); // 查询条件，第一次数据游标，传0，之后的查询条件传返回值customPosition
			data = jsonObject.toString();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if(data != null){
			logE(TAG, data);
			String act = "queryRecharge";
			// The signature is computed over the raw JSON text, before URL encoding.
			String sign = Function.getSign(act, data);
			try {
				data = URLEncoder.encode(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String urlStr = Function.getHttpGetUrl(act,
					Ini._API_SERVER_CHAIN, data, sign);
			logE(TAG, "savePicking urlStr = " + urlStr);
			// result[0] carries the connection status, where "1" means the server answered, and
			// result[1] carries the response body.
			String result[] = HttpConnect.httpClientGet(urlStr);
			logE(TAG, "result = " + Arrays.toString(result));
			if(!isDestroy){
				if (Integer.valueOf(result[0]) != 1) {
					rc.result = false;
					rc.mesg = _FailStr + "：连接服务器失败。";
				} else {
					Bundle mBundle = JsonParser.parseHttpRes(result[1]);
					int state = mBundle.getInt("state");
					// A state other than 1 is a server-side failure; an empty message becomes e.g.
					// "查询消费明细失败：数据格式错误".
					if (state != 1) {
						rc.result = false;
						rc.mesg = mBundle.getString("mesg");
						rc.mesg = _FailStr
								+ "："
								+ (rc.mesg.equals("") ? "数据格式错误"
										: rc.mesg);
					} else {
						Log.d(TAG,"savePicking mesg = " + mBundle.getString("mesg"));
						// On success mesg holds the JSON array text that parseListJson reads
						// later.
						rc.mesg = mBundle.getString("mesg"); // 数据
					}
				}
			}else{
				// If the screen closed during the request the result is marked failed with no
				// message; the UI callback then does nothing because it checks isDestroy too.
				rc.result = false;
			}
		}else{
			rc.result = false;
			rc.mesg = _FailStr + "：数据解析异常。";
		}
		return rc;
	}
	
	private void parseListJson(String json){
		// Empty bodies and the placeholder array texts are skipped, leaving Data unchanged.
		if(!json.equals("[{}]") && !json.equals("") && !json.equals("[[{}]")){
			logE(TAG, json);
			try {
				if(Data == null){
					Data = new ArrayList<ContentValues>();
				}
				ContentValues cv = null;
				JSONArray jsonArr = new JSONArray(json);
				JSONObject jsonObj = null;
				String totalprice;
				int isDownCount = 0;
				if(isDown){
	        		// In prepend mode new rows may not outnumber the first row's customPosition,
	        		// since each prepended row takes one less than the current first row.
	        		isDownCount = Data != null && Data.size() > 0 ?  Data.get(0).getAsInteger("customPosition") : 0 ;
	        	}
				// i runs from 1 to the array length, so element i-1 is read for each row.
				for(int i=1; Data!=null && i<=jsonArr.length() ;i++){
					jsonObj = jsonArr.getJSONObject(i-1);
					cv = new ContentValues();
					if(isDown){
		        		if(isDownCount < i){
		        			logE(TAG,"从上部向下拉，请求数据or Left, depending on the scrolling direction.过多");
		        			return ;
		        		}
		        		jsonObj = jsonArr.getJSONObject(json.length() - i);
		        		cv.put("customPosition", Data.get(0).getAsInteger("customPosition")-1);
		        	}else{
		        		// Rows are numbered consecutively across pages: a first page of 3 rows
		        		// gets 1, 2, 3, the next cursor is 3, and the next page continues at 4, 5
		        		// and so on.
		        		if (Data.isEmpty()) {// 首次请求
							cv.put("customPosition", 1);
						} else{//上次请求customPosition的最后一个
							cv.put("customPosition", Data.get(Data.size() - 1).getAsInteger("customPosition") + 1);
						}
		        	}
					cv.put("mw_addtime", jsonObj.getString("mw_addtime"));//充值日期
					cv.put("mw_orderid", jsonObj.getString("mw_orderid"));// 单号
					totalprice = jsonObj.getString("mw_totalprice");// 充值金额
					// An invalid price is stored as 0 so that the adapter always finds the key.
					if (ValidData.validPrice(totalprice)) {
	        			cv.put("mw_totalprice", Double.valueOf(totalprice).doubleValue());
	        		} else {
	        			cv.put("mw_totalprice", Double.valueOf(0).doubleValue());
	        		}
					cv.put("mw_paytype", jsonObj.getInt("mw_paytype"));// 支付方式
					if(isDown){
						Data.add(0, cv);
					}else{
						Data.add(cv);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/****************************************************** 下拉刷新 *************************************************************/
    PullToRefreshBase.OnRefreshListener2<ListView> onListener2 = new PullToRefreshBase.OnRefreshListener2<ListView>() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        }
        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        	isDown = false;
    		// The last row's customPosition tells the server where the next page starts.
    		Request_Cursor = Data != null && Data.size()>0 ? Data.get(Data.size()-1).getAsInteger("customPosition") : 0;
    		new ThreadTask(DELAYRUN_WHAT_QUERYDATA, null);
        }
    };
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Worker threads and the UI callback check isDestroy, so results arriving after this point
		// are dropped.
		isDestroy = true;
		if(Data != null){
			// After a load Data and vListData are the same list, so clearing either empties both.
			Data.clear();
		}
		if(vListData != null){
			vListData.clear();
		}
		System.gc();
	}
}
