/*
 * Shows a paged list of return orders fetched from the server, lets the user search it, open one
 * order's detail screen or start a new return. Every load takes one path: a trigger sets the flags
 * and Request_Cursor/Request_Max, a ThreadTask runs getListByNetWork on a background thread,
 * paseListXmlBack fills cache, and a posted UI runnable merges cache into mOrders and refreshes
 * the ListAdapter. isFirst decides whether new rows replace mOrders or are appended,
 * isSingleSearch adds the search text to the request, and isDestroy makes threads, handlers and
 * callbacks stop once the view is gone. The first load is queued as a delayed message after
 * onActivityCreated has built the views.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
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
import com.solritro.food.pages.lib.AutoSearchProduct;
import com.solritro.food.pages.lib.BasicFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReturnsBill extends BasicFragment implements
	AutoSearchProduct.OnAutoSearchProductListener  {
	public static final String TAG="ReturnsBill";
	public static final int _RESULT_NEW = 0;//新建退换单页面的请求码，返回后刷新一次列表
	private static final int ASYNCTASK_KEY_QUERYBACK=1;
	private static final int DELAYRUN_WHAT_QUERY=0;
	private static final int DELAYRUN_TIME_DEFAULT=500;
	private final int ROWS_MAX=30;
	private int mCursor=0;
	private ListAdapter mAdater;	
	private List<ContentValues> mOrders=new ArrayList<ContentValues>(); 	//订单列表数据的存储
	
	/**
	 * Holds the rows parsed by the latest query; queryWholeSales swaps in a new list each time, so
	 * it stays null until the first query runs.
	 */
	private List<ContentValues> cache; //pase 文件缓存
	private AutoSearchProduct mASP;
	
	//---------layout------------------------------
	private Button vReturnsNew,vReturnsFind;
	private EditText vReturn_prod;
	private ListView vProductList;
	private RelativeLayout lProgress;
	private PullToRefreshListView mPullToRefreshListView;
	//---------data param---------------------------
	private String
		moneySign="";  //货币的表示 ￥ $
	private Boolean
	isDestroy=false; //标志该页面是否destroy  之后也就不handler，runnable，asynctask的句柄就 不对其做什么处理；
	private boolean isSingleSearch,isFirst,isUpPull,isSwitch;
	/**
	 * Reads rows straight from the outer mOrders, so calling notifyDataSetChanged after mOrders
	 * changes is all it needs; getItem and getItemId return null and 0.
	 */
	public class ListAdapter extends BaseAdapter{  //自定义的ListView的Adapter
		private LayoutInflater mInflater;         //动态布局映射
		private Context mContext;        		//上下文
	
		public final class ViewHolder{  //自定义控件集合  
			public RelativeLayout vMain;
			public TextView vOrderid,vTime,vProdName,vCount,vPayfee;
			public TextView vGoin;
		}
		
		public ListAdapter(Context context){
			mContext=context;
			mInflater=LayoutInflater.from(mContext);             //初始化mlayoutlnflater的XML布局文件。
		}
		@Override
		public int getCount() {
			return mOrders!=null ? mOrders.size() : 0; 
		}
		@Override	public Object getItem(int position) {return null;}
		@Override	public long getItemId(int position) {	return 0;	}
		@Override
		public View getView(int position,View convertView,ViewGroup parent){
			// Once destroyed, the recycled view is handed back as is, which may be null.
			if(isDestroy||mOrders==null) return  convertView;
			ViewHolder holder;
			if(convertView==null){
				holder=new ViewHolder();
				convertView=mInflater.inflate(R.layout.returns_item, null);
				holder.vMain=(RelativeLayout)convertView.findViewById(R.id.returns_item_main);
				holder.vTime=(TextView)convertView.findViewById(R.id.returns_addtime);  //下单时间
				holder.vOrderid=(TextView)convertView.findViewById(R.id.returns_orderid);  //订单编号
				holder.vProdName=(TextView)convertView.findViewById(R.id.returns_prodnam); //商品名字
				holder.vCount=(TextView)convertView.findViewById(R.id.returns_count);
				holder.vPayfee=(TextView)convertView.findViewById(R.id.returns_payfee);
				holder.vGoin=(TextView)convertView.findViewById(R.id.returns_goin);//进入订单
				
				convertView.setTag(holder);                      //为View设置标签
			}else {
				holder=(ViewHolder)convertView.getTag();        //取出holder   //快速读取
			}
			
			String str_head="";
			
			// The row must hold an so_freshtime of at least 10 characters; only the first 10 are
			// shown.
			str_head=""+mOrders.get(position).getAsString("so_freshtime");
			holder.vTime.setText(""+str_head.substring(0, 10));  //获取下单时间
				
			str_head=""+mOrders.get(position).getAsString("so_orderid");
			str_head=str_head.trim();
			holder.vOrderid.setText(""+str_head);
			
			// A comma-separated value such as "A,B" shows only "A"; a missing value shows "null"
			// because of the "" prefix.
			String []prodNames = (""+mOrders.get(position).getAsString("sd_prodname")).split(",") ;//只显示第一个商品名字
			holder.vProdName.setText(""+prodNames[0]);
			
			// ContentValues converts the stored string to a Double, so "3" is displayed as 3.0.
			holder.vCount.setText(""+mOrders.get(position).getAsDouble("so_sellamount"));//数量
			
			String sototalfee=mOrders.get(position).getAsString("so_totalprice");//金额
			// so_totalprice must parse as a number; formatDouble from the base class formats it
			// behind a fixed ￥ sign.
			double so_totalfee=Double.valueOf(sototalfee);
			holder.vPayfee.setText("￥"+formatDouble(so_totalfee));
			// The trimmed order id is captured for the click listener, which is set again on every
			// bind so a recycled row never opens the order it showed before.
			final String orderid=str_head;
			holder.vGoin.setTag(str_head); //订单编号
			
			
			holder.vMain.setOnClickListener(new OnClickListener(){@Override
				public void onClick(View v) {
					isFirst = true;
					Intent intent = new Intent();
					intent.setClass(getActivity(), WindowActivity.class);
					intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "ReturnBill_Detil");
					Bundle bd = new Bundle();
					Log.e(TAG, "详情-------------------------------------");
					bd.putString("com.solritro.food.pages.ReturnBill_Detil.orderid","" + orderid);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("com.solritro.food.pages.WindowActivity.PARAMETER", bd);
					// Request code 123456 matches no case in onActivityResult, so coming back from
					// the detail screen does not reload the list.
					startActivityForResult(intent, 123456);
					getActivity().overridePendingTransition(R.anim.goin_right, 0);
				}});
			return convertView;
		}
		
	}
	/**
	 * Each instance starts one background query from its constructor and is not kept afterwards;
	 * the what code picks the job and para is not read.
	 */
	private class ThreadTask{  //异步线程控制
		public ThreadTask(final int what,final Bundle para){
			if(isDestroy) return;
			new Thread(new Runnable() {
				@Override
				public void run() {
					if(isDestroy) return;
					// Locking on the fragment runs queries one at a time, so one thread cannot
					// replace cache while another is still parsing into it or handing it to the
					// UI.
					synchronized(ReturnsBill.this){
					ResultClass rc=new ResultClass();
					rc.result=true;
					switch(what){case ASYNCTASK_KEY_QUERYBACK:
						rc=queryWholeSales(0);
						
						if(isFirst&&cache.size()>0)
						{
							cache.clear();
						}
						
						// On failure rc.mesg holds the error text; on success it holds the server
						// payload, which is parsed into cache.
						if(rc.result) {
							
							Log.e(TAG, "退货解析开始............................."+rc.mesg);
							paseListXmlBack( rc.mesg);
						}
						break;
					}
					runOnUiThread(what,rc);
					}
				}
			}).start();
		}
		private void runOnUiThread(final int what,final ResultClass rc){
			if(isDestroy) return ;
			// Captures this query's list before posting, so a later query that replaces cache
			// cannot change what this runnable adds.
			final List<ContentValues> rows=cache;
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(isDestroy) return ;
					// Pulling is switched off while the result is applied; the code below turns
					// PULL_FROM_END back on only when there are rows to show.
					getCompleteFresh();
					removeLoading();
					switch(what){
					case ASYNCTASK_KEY_QUERYBACK:
						
						hideProgress();
						if(!rc.result)
						{
							showTips(rc.mesg);
							// A failed page keeps the rows already shown and still allows pulling
							// up for more.
							if(mOrders!=null&&mOrders.size()>0) mPullToRefreshListView.setMode(Mode.PULL_FROM_END);
							noOrderChange();
							break;
						}
						
							
							if(mOrders==null)
							{
								mOrders=new ArrayList<ContentValues>();
							}
							
							// Example: a pull-up sets isFirst false, so a second page of 5 rows is
							// appended after the first 5; any load with isFirst true replaces them
							// instead.
							if(isFirst&&mOrders.size() > 0)
							{
								mOrders.clear();
							}
							 
							if(rows != null&& rows.size() > 0)
							{
								mOrders.addAll(rows);
							}
							 if (mOrders != null && mOrders.size() > 0) 
							 {
								 mPullToRefreshListView.setMode(Mode.PULL_FROM_END);
							}
							 else 
							 {//自动显示没有对应的记录
									showTips(getResources().getString(R.string.wholeSaleNew_no_order));
									mPullToRefreshListView.setMode(Mode.DISABLED);
							 }
							noOrderChange();
						break;
					}
				}
			});
		}
	}
	/**
	 * Asks the base class for message DELAYRUN_WHAT_QUERY after 500 ms; the handler built in
	 * initDelay starts the query when that what code arrives.
	 */
	private void setGetListDelayMessage(){
		setDelayMessage(DELAYRUN_WHAT_QUERY, DELAYRUN_TIME_DEFAULT);
	}
	private void hideProgress(){
		lProgress.setVisibility(View.GONE);
		vProductList.setVisibility(View.VISIBLE);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	public View onCreateView(android.view.LayoutInflater inflater,android.view.ViewGroup container,Bundle savedInstanceState) {	
		return inflater.inflate(R.layout.return_bill, container,false);
	};	
	/**
	 * Looks views up through the activity, so it needs the fragment's layout already attached;
	 * both buttons share the Clicks handler class.
	 */
	private void initView(){
		lProgress=(RelativeLayout) getActivity().findViewById(R.id.returnBill_progress);
		vReturnsNew=(Button)getActivity().findViewById(R.id.returnBill_new);
		vReturn_prod=(EditText)getActivity().findViewById(R.id.returnBill_search_product);
		vReturnsFind=(Button)getActivity().findViewById(R.id.returnBill_search_product_btn);
		
		moneySign=getResources().getString(R.string.tv_money_sign);
		vReturnsNew.setOnClickListener(new Clicks());
		vReturnsFind.setOnClickListener(new Clicks());
	}
	private String getOrderId(){
		return vReturn_prod.getText().toString().trim();
	}
	@SuppressLint("NewApi")
	private void initPullToRefreshListView(){
		this.mPullToRefreshListView = (PullToRefreshListView) getActivity().findViewById(R.id.returnBill_PullToRefreshListView);
		mPullToRefreshListView.setOnRefreshListener(onListener2);
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉中");
		mPullToRefreshListView.setMode(Mode.DISABLED);
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("刷新中");
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("释放刷新");
		vProductList = mPullToRefreshListView.getRefreshableView();
		vProductList.setDivider(this.getResources().getDrawable(R.color.bgcolor_windowbg));
		vProductList.setDividerHeight(6);
	}
	
	/**
	 * Trims only when a dot appears after the first character: "12.500" becomes "12.5", and
	 * "12.00" becomes "12." then "12", while "100" and ".50" come back unchanged. The lazy "0+?$"
	 * still removes every trailing zero because it is anchored at the end.
	 */
	public static String subZeroAndDot(String s){ if(s.indexOf(".") > 0){s = s.replaceAll("0+?$", "");//去掉多余的0
	s = s.replaceAll("[.]$", "");//如最后一位是.则去掉
	}
	return s;
	}


	@Override
		 public void onActivityCreated(Bundle savedInstanceState) {
			 super.onActivityCreated(savedInstanceState);
			 getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING|   //软键盘不调整界面，且始终隐藏
					    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
			// Order matters below: initDelay must come before the queued message, initView before
			// AutoSearchProduct, which needs the search EditText, and initPullToRefreshListView
			// before showProgress, which hides vProductList.
			isDestroy=false;
			isSingleSearch=false;
			isFirst = true;
			isSwitch=false;
			initDelay();
			
			initView();
			mASP = new AutoSearchProduct(getActivity(), vReturn_prod);
			mASP.setListener(this);
			initPullToRefreshListView();
			showProgress();
			setGetListDelayMessage();
		}
	private void showProgress(){
		lProgress.setVisibility(View.VISIBLE);
		vProductList.setVisibility(View.GONE);
	}
	@Override
	public void onResume() {
		super.onResume();
	}	
	private void setListAdapter(){
		// Created once and bound to the list; later loads only call notifyDataSetChanged.
		if(mAdater==null){
			mAdater=new ListAdapter(getActivity());
			vProductList.setAdapter(mAdater);
		}
	}
	
	/**
	 * Runs on the worker thread and blocks on the HTTP call. On success it returns result true
	 * with the server's mesg payload. It returns false with a Chinese error text when the request
	 * JSON cannot be built, when the connection status is not 1, or when the response state is not
	 * 1.
	 */
	private ResultClass getListByNetWork(int type) {
		
		ResultClass rc=new ResultClass();
		rc.result=true;
		
		String submitFail="加载列表失败", json=null;
		 Bundle loginInfo = UserAuth.getLoginInfo();
		JSONObject jsonObject = new JSONObject();
		int versioncode=Function.getVersionCode(getActivity());
		String versionname=Function.getVersionName(getActivity());
		try {
			jsonObject.put("appversion", versioncode+"_"+versionname);
			jsonObject.put("appos", "android_pad_food");
			jsonObject.put("oper", loginInfo.getString("user"));
			jsonObject.put("deviceid", loginInfo.getString("deviceid"));
			
			jsonObject.put("merchantid",loginInfo.getInt("merchantid"));
			jsonObject.put("storeid",loginInfo.getInt("storeid"));
			
			// Only searches send searchstr, which is the current text of the search box.
			if(isSingleSearch) jsonObject.put("searchstr", getOrderId());
			
			// max and cursor page the list: cursor 10 with max 5 asks for the five rows after the
			// first 10.
			jsonObject.put("max", Request_Max);// 查询的个数
			jsonObject.put("cursor", Request_Cursor);//游标
			json = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			// A NullPointerException, for example from a null login Bundle, also leaves json null
			// because it is assigned last, so the request is reported as a parse failure.
			json=null;
		}catch (NullPointerException e) {
		}catch (IllegalStateException e) {
		}

		if(json!=null){//发送请求并解析返回结果
			String act;
			// Type 0 queries returns and any other value queries exchanges; this class only ever
			// passes 0.
			if(type==0){
				act="queryReturnGoodsList";
			}else{
				act="querySwitchGoodsList";
			}
			// The signature is computed over the raw JSON, before it is URL-encoded.
			String sign = Function.getSign(act, json);
			try {
				json=URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			String url = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
			String []retval = HttpConnect.httpClientGet(url);
			// If the fragment was destroyed during the request, rc comes back as successful with
			// no mesg; runOnUiThread then stops at its isDestroy check.
			if(isDestroy){
	
			}else if(Integer.valueOf(retval[0])!=1){
				rc.result=false;
				rc.mesg=submitFail+"：连接服务器失败。";
			}else{
				Bundle http=JsonParser.parseHttpRes(retval[1]);  //解析后返回的Bundle 方便读取
				int state=http.getInt("state");
	
				if(state!=1) {
					rc.result=false;
					rc.mesg=http.getString("mesg");
					// An empty server message is replaced by a generic data-format error.
					rc.mesg=submitFail+"："+(rc.mesg.equals("") ? ",数据格式错误" : rc.mesg);
				}else{
					rc.mesg=http.getString("mesg");
				}
				http.clear();
			}
		}else{
			rc.result=false;
			rc.mesg=submitFail+"：数据解析异常。";
		}
		return rc;
	}
	
	/**
	 * Resets cache to a new empty list so each query's rows start fresh, then fetches.
	 */
	private ResultClass queryWholeSales(int type) {
		cache = new ArrayList<ContentValues>();
		return getListByNetWork(type);
		
	};
	
	
	/**
	 * Expects a JSON array of [total pages, page size, rows]; element 2 is turned into text and
	 * parsed again, so it may be an array or a string holding one. Each row's eight fields are
	 * copied into a ContentValues appended to cache. A missing field stops parsing at that row,
	 * and the rows already added stay.
	 */
	private void paseListXmlBack(String json) {
		try {
			final JSONArray jsonArr = new JSONArray(json);
			String totalpage= ""+jsonArr.getInt(0);
			String pagesize= ""+jsonArr.getInt(1);
			
			JSONArray jsonArr1 = new JSONArray(""+jsonArr.get(2));
			for(int i=0;i<jsonArr1.length();i++)
			{
				final JSONObject jsonObj=jsonArr1.getJSONObject(i);
				final ContentValues cv = new ContentValues();
				cv.put("so_orderid", jsonObj.getString("so_orderid"));//单据号
				cv.put("so_salesperson", jsonObj.getString("so_salesperson"));//促销员
				cv.put("sd_prodname", jsonObj.getString("sd_prodname"));//商品名字
				cv.put("so_ordertype", jsonObj.getString("so_ordertype"));//单据类型
				cv.put("so_paytype", jsonObj.getString("so_paytype"));//支付方式
				cv.put("so_totalprice", jsonObj.getString("so_totalprice"));//支付金额
				cv.put("so_sellamount", jsonObj.getString("so_sellamount"));//数量
				cv.put("so_freshtime", jsonObj.getString("so_freshtime"));//下单时间
					
				cache.add(cv);
			}
			logE(TAG, "Back=jsonArr1.length()==当前个数=="+jsonArr1.length()+"==Request_Cursor="+Request_Cursor+"===cache="+cache.size());
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Uses the same layout as paseListXmlBack, but so_orderid is taken from so_oldorderid, and the
	 * barcode, product code and paid amount are kept as well.
	 */
	private void paseListXmlReturn(String json) {
		try {
			final JSONArray jsonArr = new JSONArray(json);
			String totalpage= ""+jsonArr.getInt(0);
			String pagesize= ""+jsonArr.getInt(1);
			
			JSONArray jsonArr1 = new JSONArray(""+jsonArr.get(2));
			for(int i=0;i<jsonArr1.length();i++)
			{
				final JSONObject jsonObj=jsonArr1.getJSONObject(i);
				final ContentValues cv = new ContentValues();
				cv.put("so_orderid", jsonObj.getString("so_oldorderid"));//单据号
				cv.put("so_salesperson", jsonObj.getString("so_salesperson"));//促销员
				cv.put("sd_prodname", jsonObj.getString("sd_prodname"));//商品名字
				cv.put("sd_prodsn", jsonObj.getString("sd_prodsn"));//商品条码
				cv.put("sd_prodcode", jsonObj.getString("sd_prodcode"));//Prodid
				cv.put("so_ordertype", jsonObj.getString("so_ordertype"));//单据类型
				cv.put("so_paytype", jsonObj.getString("so_paytype"));//支付方式
				cv.put("so_totalprice", jsonObj.getString("so_totalprice"));//支付金额
				cv.put("totalprice", jsonObj.getString("totalprice"));//实付金额
				cv.put("so_sellamount", jsonObj.getString("so_sellamount"));//数量
				cv.put("so_freshtime", jsonObj.getString("so_freshtime"));//下单时间
					
				cache.add(cv);
			}
			logE(TAG, "Return=jsonArr1.length()==当前个数=="+jsonArr1.length()+"==Request_Cursor="+Request_Cursor+"===cache="+cache.size());
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	private void getCompleteFresh(){
		mPullToRefreshListView.onRefreshComplete();
		mPullToRefreshListView.setMode(Mode.DISABLED);
	}
	/**
	 * Binds the adapter on first use and redraws the rows from mOrders.
	 */
	private void noOrderChange() {
		if(isDestroy) return;
		setListAdapter();
		mAdater.notifyDataSetChanged();
	}
	private void initDelay(){
		// Only the query message is handled, and after destroy any queued message does nothing.
		mDelay=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(isDestroy) return;
				switch(msg.what){
				case DELAYRUN_WHAT_QUERY:
					new ThreadTask(ASYNCTASK_KEY_QUERYBACK,null);
					break;
				}
			}
		};
	}
	private class Clicks implements OnClickListener{
		@Override
		public void onClick(View v) {
			if(isDestroy) return ;
			removeLoading();
			closeShoftInputMode();
			switch(v.getId()){
			case R.id.returnBill_new:
				Intent intent=new Intent(getActivity(),WindowActivity.class);
				Bundle bd=new Bundle();
				intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "Returns");
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("com.solritro.food.pages.WindowActivity.PARAMETER", bd);
				startActivityForResult(intent,ReturnsBill._RESULT_NEW);
				getActivity().overridePendingTransition(R.anim.goin_right, 0);
				break;
			case R.id.returnBill_search_product_btn:
			{
				String orderid = getOrderId();
				
				// Empty search text only shows a tip and sends nothing.
				if(!orderid.equals("") && orderid!=null)
				{
					// The old rows are dropped before the search, and paging restarts at cursor 0
					// with 5 rows; isSwitch lets a later clearing of the box reload the list.
					cache.clear();
					mOrders.clear();
					showProgress();
					isSingleSearch=true;
					isFirst = true;
					isSwitch=true;
					Request_Cursor=0;
					Request_Max=5;
					showProgress();
					new ThreadTask(ASYNCTASK_KEY_QUERYBACK,null);
				}
				else
				{
					showTips("请输入退换单的单号!");
				}
				
			}
							
				break;
			}
				
			
			}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled child screen changes nothing; after a new return the list reloads from
		// cursor 0, and isSingleSearch keeps whatever value it had.
		if(resultCode!=Activity.RESULT_CANCELED){
			switch(requestCode){
			case _RESULT_NEW:
				isFirst = true;
				Request_Cursor=0;
				Request_Max=5;
				showProgress();
				new ThreadTask(ASYNCTASK_KEY_QUERYBACK,null);
				break;
			}
		}
	}
	private void destroy(){
		// Setting isDestroy first makes pending threads, handlers and callbacks return early.
		isDestroy=true;
		mDelay=null;
		if(mToast!=null)mToast.cancel();
		removeLoading();
	}
	@Override
	public void onDestroyView() {
		destroy();
		super.onDestroyView();
		System.gc();
	}
	@Override
	public void onAutoSearchProductItemSelected(String prodcode) {
		if(isDestroy) return ;
		if(!prodcode.equals(""))
		{
			showProgress();
			isSingleSearch=true;
			isFirst = true;
			isSwitch=true;
			Request_Cursor=0;
			new ThreadTask(ASYNCTASK_KEY_QUERYBACK,null);
		}
	}

	@Override
	public void onAutoSearchProductItemSelected(String prodcode, String prodsn) {
		if(isDestroy) return ;
		if(!prodcode.equals(""))
		{
			showProgress();
			isSingleSearch=true;
			isFirst = true;
			isSwitch=true;
			Request_Cursor=0;
			new ThreadTask(ASYNCTASK_KEY_QUERYBACK,null);
		}
	}

	@Override
	public void onAutoSearchProductError(String mesg) {
		if(isDestroy) return ;
		
	}

	@Override
	public void onAutoSearchNoProduct(String prodcode) {
		if(isDestroy) return ;
	}

	@Override
	public void onAutoSearchProductTextChange(String prodcode) {
		if(isDestroy) return ;
		if(isSwitch){
			if(prodcode.equals(""))
			{
				showProgress();
				isSingleSearch=true;
				isFirst = true;
				Request_Cursor=0;
				new ThreadTask(ASYNCTASK_KEY_QUERYBACK,null);
				Log.e(TAG, "onAutoSearchProductTextChange-------------------------");
			}
		}
	}

	@Override
	public void onAutoSearchElebalanceProductItemSelected(String element) {
		if(isDestroy) return ;
		
		if(!element.equals(""))
		{
			showProgress();
			isSingleSearch=true;
			isFirst = true;
			isSwitch=true;
			Request_Cursor=0;
			new ThreadTask(ASYNCTASK_KEY_QUERYBACK,null);
		}
		
	}
	/**
	 * Pull-down restarts at cursor 0 and replaces the rows; pull-up moves the cursor on by one
	 * page and appends. Example with Request_Max 5: the first pull-up asks from cursor 5, the next
	 * from 10.
	 */
	PullToRefreshBase.OnRefreshListener2<ListView> onListener2 = new PullToRefreshBase.OnRefreshListener2<ListView>() {
	    @Override
	    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		    	//重置
		    	isFirst = true;
		    	isUpPull = false;
		    	Request_Cursor=0;
		    	new ThreadTask(ASYNCTASK_KEY_QUERYBACK,null);
	    }
	    @Override
	    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			   isFirst = false;
			   isUpPull = true;
			   Request_Cursor=Request_Cursor+Request_Max;
			   
			   new ThreadTask(ASYNCTASK_KEY_QUERYBACK,null);
	    }
	};
	
	private final int mList_Max=60;
	/**
	 * Page size sent as max; searches and reloads after a new return reset it to 5.
	 */
	private int Request_Max=5;//请求订单数
	/**
	 * Offset of the first requested row; each pull-up advances it by Request_Max, and every fresh
	 * load resets it to 0.
	 */
	private int Request_Cursor=0;

	
}
