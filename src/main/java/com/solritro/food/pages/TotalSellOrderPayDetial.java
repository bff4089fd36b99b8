/*
 * Shows an hour-by-hour sales report. A left expandable list groups orders under the hours
 * returned for a chosen hour range, and a right pane shows the lines and totals of one selected
 * order. A search, or the automatic first load over hours 0 to 24, runs the cashierPortLeft
 * request in an AsyncTask and fills dataParent. A worker thread then requests each hour's orders
 * with querySaleIdInfobyday one at a time, using isFlag as a gate that onPostExecute clears. When
 * the result for the last hour index arrives, the adapter is attached, the overall totals are
 * summed and the first order of the first hour, if any, is requested. Order detail comes from
 * querySaleIdInfo in pages of 30 into mOrders and mDetail, while rightFlag keeps a second detail
 * request from starting before the first finishes.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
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
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.R;
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Of the window-top callbacks implemented here, onBackClick and onTitle do work; the confirm,
 * finish, close and setResults handlers are empty.
 */
public class TotalSellOrderPayDetial extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener{
	public static final String TAG = "TotalSellOrderPayDetial";
	
	public static final int PAGE_WIDTH = 1215;
	/**
	 * Argument key for the report day; getDataParent sends its value as "statdate", or an empty
	 * string when the arguments lack it.
	 */
	public static final String STAT_DATE = "statdate";
	private TextView Report_allNumber;//总计流水
	private TextView Report_allOrder;//总计笔数
	private RelativeLayout Report_progress;
	private TextView edBegin;
	private TextView edEnd;
	private Button btnSearch;
	private ExpandableListView listView;
	private ExpandleAdapter expandleAdapter;
	/**
	 * Index i of dataChild holds the orders of hour i of dataParent. Both lists are cleared before
	 * each search and when the view is destroyed.
	 */
	private List<ContentValues>  dataParent = new ArrayList<ContentValues>();//父节点 
	private List<List<ContentValues>> dataChild= new ArrayList<List<ContentValues>>();//子节点
	/**
	 * Set by the worker thread before it starts one hourly order request and cleared in
	 * onPostExecute, so at most one hourly request from that loop is in flight.
	 */
	private boolean isFlag = false;
	/**
	 * Holds the report day followed by a two-digit hour, as built by the worker thread;
	 * getDataChild appends ":00:00" and ":59:59" to turn it into a one-hour window.
	 */
	private String beginTime = "";//搜索时带入
	/**
	 * Index of the hour most recently dispatched; the list is built only when the result for index
	 * dataParent.size()-1 comes back.
	 */
	private int successFlag = 0;//判断哪个加载完毕
	protected String MoneyS = "￥ ";
    /**
     * Sum of is_totalamount over all hours, shown as the order count.
     */
    private double allNumber = 0;
    /**
     * Sum of is_totalprice over all hours, shown as the money total.
     */
    private double allSale = 0;
    /**
     * Defaults match the initial "00" and "24" field texts, so the start-up query covers the whole
     * day before any search is made.
     */
    private int parentBeginTime = 0;
    private int parentEndTime = 24;
    
    private ListView listViewRight;
    private RelativeLayout Report_progressright;
    private ListViewAdapter adapter;
    
	public static final int GET_TOTAL_SELL_ORDER_PAY_DETIAL = 0;
	public static final int GET_TOTAL_SELL_ORDER_PAY_DETIAL_CHILD = 1;
	public static final int GET_TOTAL_SELL_ORDER_PAY_DETIAL_LIST = 2;
	public static final int GET_TOTAL_SELL_ORDER_PAY_DETIAL_CHILD_DETIAL = 3;
    
	/**
	 * Paging state for order detail: TotNum is the server's "tot" and CurNum the count of rows
	 * fetched so far, which queryOrder sends as OS_CURSOR.
	 */
	private int TotNum = 0;
	private int CurNum = 0;
	/**
	 * Order id of the order shown in the right pane, sent as OS_ORDERID by queryOrder.
	 */
	private String mOrderid = "";
	/**
	 * Header fields of the current order, taken from the first element of the first detail page.
	 */
	private ContentValues mOrders = new ContentValues();
	/**
	 * Product lines of the current order, accumulated over all pages and read by ListViewAdapter.
	 */
	private List<ContentValues> mDetail = new ArrayList<ContentValues>();
	/**
	 * True while no detail request is running. Row clicks and the automatic first-order load both
	 * check it, and onPostExecute sets it back when the detail task ends.
	 */
	private boolean rightFlag = true;
    
    private TextView sellPeople;
    private TextView sellOrder;
    private TextView sellNumber;
    private TextView sellPaytype;
    private TextView sellXiaoji;
    private TextView sellMember;
    private TextView sellZhengdan;
    private TextView sellTotalprice;
    
    /**
     * Feeds the right-pane list straight from mDetail, so callers must call notifyDataSetChanged
     * after changing that list.
     */
    class ListViewAdapter extends BaseAdapter{

		private Context context;
		private int layoutId;

		public ListViewAdapter(Context context, int layoutId){
			this.context = context;
			this.layoutId = layoutId;
		}

		@Override
		public int getCount() {
			// This guards against a null list. parseListJson can recreate mDetail when it is null.
			return mDetail != null ? mDetail.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the row; getView reads mDetail directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflated rows are reused through the ViewHolder tag, so only the text values are set
			// on each call.
			ViewHolder holder;
			if(convertView == null){
				holder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(layoutId, null);
				
				holder.Total_child_name = (TextView) convertView.findViewById(R.id.total_child_item_name);
				holder.Total_child_count = (TextView) convertView.findViewById(R.id.total_child_item_count);
				holder.Total_child_price = (TextView) convertView.findViewById(R.id.total_child_item_price);
				holder.Total_child_discount = (TextView) convertView.findViewById(R.id.total_child_item_discount);
				holder.Total_child_xiaoji = (TextView) convertView.findViewById(R.id.total_child_item_xiaoji);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			logE(TAG,mDetail.toString());
			ContentValues map = mDetail.get(position);
			double orderNum = map.getAsDouble("sd_amount");
			double money = map.getAsDouble("sd_sellprice");
			double zhekou = map.getAsDouble("sd_discount");	
			// A line without sd_subtotal is shown with 0.00; parseListJson always stores it, so
			// this covers rows from other sources.
			double subtotal = map.containsKey("sd_subtotal")?map.getAsDouble("sd_subtotal"):0.00;
			
			holder.Total_child_name.setText(map.getAsString("sd_prodname"));
			holder.Total_child_count.setText(Function.getFormatAmount(orderNum));
			holder.Total_child_price.setText(MoneyS +new DecimalFormat("0.00").format(money));
			// The discount factor is shown multiplied by ten. For example, 0.5 prints as "5.0"
			// followed by the suffix.
			holder.Total_child_discount.setText(10*zhekou + "折");
			holder.Total_child_xiaoji.setText(MoneyS + new DecimalFormat("0.00").format(subtotal));
			return convertView;
		}
		
		class ViewHolder{
			TextView Total_child_name ;
			TextView Total_child_count ;
			TextView Total_child_price ;
			TextView Total_child_discount ;
			TextView Total_child_xiaoji ;
		}
		
	}
    
	/**
	 * The handler made here answers GET_TOTAL_SELL_ORDER_PAY_DETIAL_LIST by starting the task with
	 * 0, which equals GET_TOTAL_SELL_ORDER_PAY_DETIAL, so that message runs an hourly query. It
	 * also serves as the main-thread target for the worker thread's posts.
	 */
	public void initDelay() {
		mDelay = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case GET_TOTAL_SELL_ORDER_PAY_DETIAL_LIST:
					new AsyncTask().execute(0);
					break;
				}
			}
		};
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.total_sell_orderpay, container, false);
	}
	
	/**
	 * Order matters: mDelay must exist before the delayed message is queued, and initView must
	 * bind listView before showSD_progress changes its visibility.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initDelay();
		
		onTitle();
		initView();
		showSD_progress();
		// Starts the first load shortly after set-up, using the default range of 0 to 24.
		setDelayMessage(GET_TOTAL_SELL_ORDER_PAY_DETIAL_LIST,100);
	}

	/**
	 * Binds the left report pane and the right order-detail pane from the activity layout; the
	 * three clickable views share one click listener type that switches on the view id.
	 */
	public void initView(){
		Report_allNumber=(TextView)getActivity().findViewById(R.id.IS_allSellNumber);
		Report_allOrder = (TextView)getActivity().findViewById(R.id.IS_allSellOrder);
		edBegin = (TextView)getActivity().findViewById(R.id.report_search_begin);
		edEnd = (TextView)getActivity().findViewById(R.id.report_search_end);
		btnSearch = (Button)getActivity().findViewById(R.id.total_time_search_btn);
		listView = (ExpandableListView)getActivity().findViewById(R.id.report_expand_listview);
		listView.setGroupIndicator(null);//用自己的箭头
		Report_progress = (RelativeLayout)getActivity().findViewById(R.id.IS_progress);
		
		edBegin.setOnClickListener(new click());
		edEnd.setOnClickListener(new click());
		btnSearch.setOnClickListener(new click());
		
		// These texts are later parsed as integers by the search button and by the hour picker, so
		// they must stay numeric.
		edBegin.setText("00");
    	edEnd.setText("24");
    	
    	listViewRight  = (ListView)getActivity().findViewById(R.id.report_child_listview);
    	sellPeople = (TextView)getActivity().findViewById(R.id.total_sell_child_people);
	    sellOrder = (TextView)getActivity().findViewById(R.id.total_sell_child_order);
	    sellNumber = (TextView)getActivity().findViewById(R.id.total_sell_child_amount);
	    sellPaytype = (TextView)getActivity().findViewById(R.id.total_sell_child_paytype);
	    sellXiaoji = (TextView)getActivity().findViewById(R.id.total_sell_child_xiaoji);
	    sellMember = (TextView)getActivity().findViewById(R.id.total_sell_child_member);
	    sellZhengdan = (TextView)getActivity().findViewById(R.id.total_sell_child_zhengdan);
	    sellTotalprice = (TextView)getActivity().findViewById(R.id.total_sell_child_totalprice);
	    Report_progressright = (RelativeLayout)getActivity().findViewById(R.id.C_progress);
	    
	    adapter = new ListViewAdapter(getActivity(), R.layout.total_sell_order_child_detial_item);
	    listViewRight.setAdapter(adapter);
	}
	
	/**
	 * The four helpers below toggle each list against its progress view, so at any moment a pane
	 * shows either its list or its spinner.
	 */
	private void hideSD_progress(){
		listView.setVisibility(View.VISIBLE);
		Report_progress.setVisibility(View.GONE);
	}
	private void showSD_progress(){
		listView.setVisibility(View.GONE);
		Report_progress.setVisibility(View.VISIBLE);
	}
	private void hideSD_progressright(){
		listViewRight.setVisibility(View.VISIBLE);
		Report_progressright.setVisibility(View.GONE);
	}
	private void showSD_progressright(){
		listViewRight.setVisibility(View.GONE);
		Report_progressright.setVisibility(View.VISIBLE);
	}
	private class click implements OnClickListener{

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.report_search_begin:
				showHourPickerDialog(edBegin);
				break;
			case R.id.report_search_end:
				showHourPickerDialog(edEnd);
				break;
			case R.id.total_time_search_btn:
				// Parses the two-digit field texts, for example "08" gives 8.
				parentBeginTime = Integer.valueOf(edBegin.getText().toString());
				parentEndTime = Integer.valueOf(edEnd.getText().toString());
				// The range must be strictly increasing; a range from 10 to 10 or from 12 to 9 is
				// rejected with a tip and no request.
				if(parentBeginTime>parentEndTime){
					showTips("起始时间不能大于结束时间");
					break;
				}
				if(parentBeginTime==parentEndTime){
					showTips("起始时间不能等于于结束时间");
					break;
				}
				// The button stays disabled until either the last hour's orders arrive or the
				// no-records branch runs; both re-enable it.
				btnSearch.setClickable(false);
				showSD_progress();
				
				// Collapses every open group before the lists are cleared and refilled, so no
				// group stays expanded at an index whose data is replaced.
				if(dataParent.size()>0){
					for(int i=0;i<dataParent.size();i++){
						listView.collapseGroup(i);
					}
				}
				
				dataParent.clear();
				dataChild.clear();
				// Starts the hourly query for the chosen range; the per-hour order requests follow
				// from onPostExecute.
				new AsyncTask().execute(GET_TOTAL_SELL_ORDER_PAY_DETIAL);
				break;
			}
			
		}
		
	}
	
	@SuppressLint("SimpleDateFormat")
	private void showHourPickerDialog(final TextView editext) {
		final AlertDialog dlg = new AlertDialog.Builder(getActivity()).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.hourpicker_layout);
		final NumberPicker dp = (NumberPicker) window
				.findViewById(R.id.houPicker);
		dp.getChildAt(1).setEnabled(false);
		dp.setMaxValue(24);
		dp.setMinValue(0);
		// The field text must be numeric here; "00" starts the picker at 0.
		dp.setValue(Integer.parseInt(editext.getText().toString()));
		editext.setTag(null);
		
		final Calendar calendar = Calendar.getInstance();
		final SimpleDateFormat format = new SimpleDateFormat("HH");
		final String hour = format.format(calendar.getTime());
		
		dp.setOnValueChangedListener(
			    new  NumberPicker.OnValueChangeListener() {
					
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						calendar.set(2015, 1, 1, newVal,0);
						editext.setTag(newVal);
					}

				}
		);
		
		RelativeLayout ok = (RelativeLayout) window.findViewById(R.id.YES);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The field is updated only if an hour was picked in this dialog. The tag is
				// cleared at opening and set by the change listener, so without a change the tag
				// is missing.
				if(editext.getTag() != null){
					// Keeps the two-digit form the search expects. For example, 7 becomes "07" and
					// 12 stays "12".
					if(Integer.valueOf(editext.getTag().toString())<10){
						editext.setText("0"+editext.getTag().toString());
					}else{
						editext.setText(editext.getTag().toString());
					}
					
				}
				dlg.cancel();
			}
		});
		RelativeLayout cancel = (RelativeLayout) window.findViewById(R.id.NO);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.cancel();
			}
		});
	}
	
	/**
	 * Recomputes both totals from scratch over all hours; with no hours the previous totals are
	 * left as they were. For example, hours with amounts 3 and 5 and prices 10.5 and 20 give 8 and
	 * 30.5.
	 */
	private void countNumberAndMoney(){
		if(dataParent != null && dataParent.size() > 0){
			allNumber = allSale = 0;
			for (int i = 0; i < dataParent.size(); i++) {
				allNumber = allNumber + dataParent.get(i).getAsDouble("is_totalamount");
				allSale = allSale + dataParent.get(i).getAsDouble("is_totalprice");
			}
		}
	}
	
	/**
	 * Builds the cashierPortLeft request for the hour range, signs the plain JSON, URL-encodes it
	 * and performs a GET. On success rc.mesg carries the server's data string for
	 * analysisDataParent; on failure rc.result is false and rc.mesg holds error text. If the view
	 * is destroyed during the call, rc stays true with a null message.
	 */
	public ResultClass getDataParent(int begintime,int endtime) {	
		ResultClass rc = new ResultClass();
		rc.result = true;

		/* 用户登陆信息 */
		Bundle loginInfo = UserAuth.getLoginInfo();
		JSONObject jsonObject = new JSONObject();
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		String json = null;

		try {
			jsonObject.put("appversion",versioncode+"_"+versionname);
			jsonObject.put("appos", "android_pad_food");
			jsonObject.put("oper", loginInfo.getString("user"));
			jsonObject.put("deviceid", loginInfo.getString("deviceid"));
			jsonObject.put("merchantid", loginInfo.getInt("merchantid"));
			// A positive StaffNew1.storeId takes priority over the store id from the login info.
			jsonObject.put("storeid", (StaffNew1.storeId>0) ? StaffNew1.storeId : UserAuth.getLoginInfo().getInt( "storeid"));
			jsonObject.put("timebegin",begintime);
			jsonObject.put("timeend",endtime);
			jsonObject.put("cursor",0);
			// Asks for at most 24 rows, which is enough for one row per hour of a day.
			jsonObject.put("max",24);
			jsonObject.put("statdate", (getArguments().containsKey(STAT_DATE)?getArguments().getString(STAT_DATE):""));
			json = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Log.e(TAG,"cashierPortLeft json = "+json);
		if (json != null) {

			String act = "cashierPortLeft";

			// The sign is computed over the JSON before URL-encoding, so the two steps must stay
			// in this order.
			String sign = Function.getSign(act, json);

			try {
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			String urlStr = Function.getHttpGetUrl(act,
					Ini._API_SERVER_CHAIN, json, sign);
			Log.e(TAG,"cashierPortLeft urlStr = "+urlStr);
			// 执行GET请求
			String[] result = HttpConnect.httpClientGet(urlStr);
			Log.e(TAG,"cashierPortLeft result = "+Arrays.toString(result));
			if(!isDestroy){
				// This parsed bundle is only logged; the response is parsed again below for the
				// state check.
				Bundle b = JsonParser.parseHttpRes(result[1]);
				Log.e(TAG,"cashierPortLeft b = "+b);	
				// result[0] equal to 1 marks a successful connection, and result[1] holds the
				// body.
				if (Integer.valueOf(result[0]) != 1) { // 网络连接错误
					
					rc.result = false;
					rc.mesg = "：连接服务器失败。";

				} else {
					
					Bundle http = JsonParser.parseHttpRes(result[1]);

					if (http.getInt("state") != 1) {

						rc.result = false;
						rc.mesg = http.getString("mesg");
						// An empty server message is replaced with a default error text so callers
						// always get something to show.
						rc.mesg = (rc.mesg.equals("") ? "数据格式错误" : rc.mesg);

					} else {
						Log.d(TAG,"cashierPortLef mesg = "+http.getString("mesg"));
						rc.mesg = http.getString("mesg");
					}

				}
			}
			
		} else {
			rc.result = false;
			rc.mesg = "数据解析异常。";
		}

		return rc;
	}

	/**
	 * Reads the element at index 2 of the top-level array as the list of hour rows and appends
	 * each one to dataParent. Every field is stored as a string, and later
	 * ContentValues.getAsDouble calls parse those strings. On a parse error, rows added before the
	 * failure remain.
	 */
	public void analysisDataParent(String json) {
		try {
			  JSONArray jsonArr = new JSONArray(json);
			  JSONArray jsonArrytwo=jsonArr.getJSONArray(2);
			  for(int i=0;i< jsonArrytwo.length();i++){
				  JSONObject jsonObject =  jsonArrytwo.getJSONObject(i);
				  ContentValues values = new ContentValues();
					
					Iterator<?> itemKeys = jsonObject.keys();
					while (itemKeys.hasNext()) {
						String column = itemKeys.next().toString();
						values.put(column, "" + jsonObject.getString(column));
					}
					dataParent.add(values);
			  }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same request flow as getDataParent, but for querySaleIdInfobyday with upper-case keys,
	 * covering one hour. For example, a time ending in " 09" asks for 09:00:00 to 09:59:59.
	 */
	public ResultClass getDataChild(String time) {
		ResultClass rc = new ResultClass();
		rc.result = true;

		/* 用户登陆信息 */
		Bundle loginInfo = UserAuth.getLoginInfo();
		JSONObject jsonObject = new JSONObject();
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		String json = null;

		try {
			jsonObject.put("APPVERSION",versioncode+"_"+versionname);
			jsonObject.put("APPOS", "android_pad_food");
			jsonObject.put("OPER", loginInfo.getString("user"));
			jsonObject.put("DEVICEID", loginInfo.getString("deviceid"));
			jsonObject.put("OS_MERCHANTID", loginInfo.getInt("merchantid"));
			jsonObject.put("OS_STOREID", (StaffNew1.storeId > 0) ? StaffNew1.storeId : UserAuth.getLoginInfo().getInt( "storeid"));
			jsonObject.put("OS_BEGDATE",time+":00:00");
			jsonObject.put("OS_ENDDATE",time+":59:59");
			jsonObject.put("OS_ORDERTYPE",0);
			json = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Log.e(TAG,"querySaleIdInfobyday  json = "+json);
		if (json != null) {

			String act = "querySaleIdInfobyday";

			String sign = Function.getSign(act, json);

			try {
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
			Log.e(TAG,"querySaleIdInfobyday  urlStr = "+urlStr);
			// 执行GET请求
			String[] result = HttpConnect.httpClientGet(urlStr);
			Log.e(TAG,"querySaleIdInfobyday  result = "+Arrays.toString(result));
			
			if(!isDestroy){
				Bundle b = JsonParser.parseHttpRes(result[1]);
				Log.e(TAG,"querySaleIdInfobyday  b = "+b);	
				if (Integer.valueOf(result[0]) != 1) { // 网络连接错误
					rc.result = false;
					rc.mesg = "：连接服务器失败。";

				} else {
					
					Bundle http = JsonParser.parseHttpRes(result[1]);

					if (http.getInt("state") != 1) {

						rc.result = false;
						rc.mesg = http.getString("mesg");
						rc.mesg = (rc.mesg.equals("") ? "数据格式错误" : rc.mesg);
					} else {
						Log.d(TAG,"querySaleIdInfobyday  mesg = "+http.getString("mesg"));
						rc.mesg = http.getString("mesg");
					}

				}
			}
			
		} else {
			rc.result = false;
			rc.mesg = "数据解析异常。";
		}

		return rc;
	}

	/**
	 * Parses a top-level array of order objects into one list of string-valued rows.
	 */
	public void analysisDataChild(String json) {
		List<ContentValues>  datachild = new ArrayList<ContentValues>();
		try {
			JSONArray jsonArry = new JSONArray(json);
			for(int i=0;i<jsonArry.length();i++){
				JSONObject  jsonObject = jsonArry.getJSONObject(i);
				  ContentValues values = new ContentValues();
					
					Iterator<?> itemKeys = jsonObject.keys();
					while (itemKeys.hasNext()) {
						String column = itemKeys.next().toString();
						values.put(column, ""+jsonObject.getString(column));
					}
					datachild.add(values);
			}
			// Exactly one list is added per call, even when it is empty or parsing fails, so
			// dataChild stays in step with dataParent.
			dataChild.add(datachild);
		}catch(JSONException e){
			e.printStackTrace();
			dataChild.add(datachild);
	
		}
	}

	@SuppressLint("NewApi")
	class ExpandleAdapter extends BaseExpandableListAdapter {
		@Override
		public int getGroupCount() {
			return dataParent.size();
		}
		@Override
		public int getChildrenCount(int groupPosition) {
			return dataChild.get(groupPosition).size();
		}
		@Override
		public Object getGroup(int groupPosition) {
			return dataParent.get(groupPosition);
		}
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return dataChild.get(groupPosition).get(childPosition);
		}
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
		@Override
		public boolean hasStableIds() {
			return false;
		}
		@SuppressLint("NewApi")
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// A new row is inflated on every call, so the arrow image always reflects isExpanded
			// for this group.
			GroupViewHolder holder = new GroupViewHolder();
			convertView = LayoutInflater.from(getActivity()).inflate(R.layout.total_sell_orderpay_parent_item, null);
			holder.linearlayout = (LinearLayout) convertView.findViewById(R.id.report_linearlayout);
			holder.imageview = (ImageView) convertView.findViewById(R.id.report_img);
			holder.parent_time = (TextView) convertView.findViewById(R.id.total_partent_time);
			holder.parent_order = (TextView) convertView.findViewById(R.id.IS_parent_allSellOrder);
			holder.parent_money = (TextView) convertView.findViewById(R.id.IS_parent_allSellMoney);
			
			ContentValues map = dataParent.get(groupPosition);
			double money = map.getAsDouble("is_totalprice");
			double order =  map.getAsDouble("is_totalamount");
			holder.parent_time.setText(map.getAsString("is_integraltime")+"点");
			// The count is stored as a string such as "3.0" and shown as the integer 3.
			holder.parent_order.setText((int) order+"");
			holder.parent_money.setText(MoneyS+new DecimalFormat("0.00").format(money));
			if(isExpanded)
			holder.imageview.setBackgroundDrawable(getResources().getDrawable(R.drawable.report_open));
			else
			holder.imageview.setBackgroundDrawable(getResources().getDrawable(R.drawable.report_close));
			
			return convertView;
		}
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ChildViewHolder  holder;
			if(convertView == null){
				convertView =  LayoutInflater.from(getActivity()).inflate(R.layout.total_sell_orderpay_child_item, null);
				holder = new ChildViewHolder();
				holder.child_time = (TextView) convertView.findViewById(R.id.OS_tv_Child_time);
				holder.child_code = (TextView) convertView.findViewById(R.id.OS_tv_Child_code);
				holder.child_money = (TextView) convertView.findViewById(R.id.OS_tv_Child_money);
				
				convertView.setTag(holder);
			}else{
				holder = (ChildViewHolder) convertView.getTag();
			}
			final ContentValues map = dataChild.get(groupPosition).get(childPosition);
			// The listener is set on the row's parent layout and rebound on every call, so a
			// recycled row always opens the order it currently shows.
			LinearLayout linear = (LinearLayout)holder.child_time.getParent();
			linear.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Taps are ignored while a detail request is running, and the right pane is
					// emptied before the new request starts.
					if(!isDestroy && rightFlag){
						if(mDetail.size()>0){
							mDetail.clear();
							mOrders.clear();
						}
						showSD_progressright();
						mOrderid  = map.getAsString("so_orderid");
						rightFlag = false;
						new AsyncTask().execute(GET_TOTAL_SELL_ORDER_PAY_DETIAL_CHILD_DETIAL);	
				}
				}
			});
			
			double money = map.getAsDouble("so_totalprice");
			// For a timestamp laid out as "YYYY-MM-DD 14:05:33", characters 11 to 15 give "14:05".
			holder.child_time.setText(map.getAsString("so_addtime").substring(11,16).toString());
			holder.child_code.setText(map.getAsString("so_orderid"));
			holder.child_money.setText(MoneyS+new DecimalFormat("0.00").format(money));
			return convertView;
		}
		
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		final class GroupViewHolder {
	        TextView parent_order;
	        TextView parent_money;
	        TextView parent_time;
	        LinearLayout linearlayout;
	        ImageView imageview;
	    }
		
		final class ChildViewHolder {
			TextView child_time;
			TextView child_code;
			TextView child_money;
	    }	
	}
	
	/**
	 * Runs one network request per execute call. doInBackground records the request kind under
	 * "what", and onPostExecute dispatches on it back on the main thread.
	 */
	public class AsyncTask extends android.os.AsyncTask<Integer, Integer, Bundle> {

		@Override
		protected Bundle doInBackground(Integer... params) {

			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);

			ResultClass rc = new ResultClass();
			rc.result = true;
			rc.mesg = null;
			// When the view is already destroyed, no "what" is stored, so onPostExecute keeps -1
			// and does nothing.
			if(!isDestroy){
				switch (params[0]) {
				case GET_TOTAL_SELL_ORDER_PAY_DETIAL:
					bundle.putInt("what", GET_TOTAL_SELL_ORDER_PAY_DETIAL);
					rc = getDataParent(parentBeginTime,parentEndTime);
					// Parsing runs whatever rc.result says; parse exceptions are caught inside
					// analysisDataParent.
					analysisDataParent(rc.mesg);
					break;
				case GET_TOTAL_SELL_ORDER_PAY_DETIAL_CHILD:
					bundle.putInt("what", GET_TOTAL_SELL_ORDER_PAY_DETIAL_CHILD);
					rc = getDataChild(beginTime);
					// analysisDataChild adds an entry to dataChild even when this request failed,
					// which keeps the hour and order lists aligned.
					analysisDataChild(rc.mesg);
					break;
				case GET_TOTAL_SELL_ORDER_PAY_DETIAL_CHILD_DETIAL:
					bundle.putInt("what", GET_TOTAL_SELL_ORDER_PAY_DETIAL_CHILD_DETIAL);
					// Resets the cursor so a new order's detail starts from its first page.
					CurNum = 0;
					rc = queryOrder();
					if(rc.result)
					parseListJson(rc.mesg);
					// Order detail is paged by 30 rows (OS_MAX). parseListJson adds each page's
					// "cur" to CurNum, and requests repeat until CurNum reaches "tot". Example:
					// tot 65 takes pages of 30, 30 and 5. If a page fails, CurNum does not
					// advance and the requests stop.
					while(TotNum - CurNum>0){
						int lastNum = CurNum;
						rc = queryOrder();
						if(rc.result)
							parseListJson(rc.mesg);
						if(CurNum == lastNum)
							break;
					}
					break;
				}
			}

			return bundle;
		}
		@Override
		protected void onPostExecute(Bundle result) {
			if(!isDestroy && getActivity() != null){
				int what = -1;
				if(result.containsKey("what"))
					what = result.getInt("what");
				
				switch (what) {
				case GET_TOTAL_SELL_ORDER_PAY_DETIAL:
					
					if(dataParent.size()>0){
						// load each hour's orders one after another; isFlag is cleared when a child load finishes
						new Thread(new Runnable(){
							// The loop runs off the main thread, waits in 50 ms steps while an
							// hourly request is pending, then sets the shared fields and posts the
							// task start to mDelay so execute is called on the main thread.
							@Override
							public void run() {
								for(int i=0;i< dataParent.size();i++){
									while(isFlag){
										try {
											Thread.sleep(50);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									isFlag = true;
									String integraltime = dataParent.get(i).getAsString("is_integraltime").toString();
									// Pads a one-digit hour so the time string has two digits, for
									// example "9" becomes "09".
									if(integraltime.length() == 1)
							   		integraltime = "0"+ integraltime;
									beginTime = dataParent.get(i).getAsString("is_statdate").toString()+ " " +integraltime;
								    successFlag = i;
							     	mDelay.post(new Runnable(){
							    	@Override
							    	public void run() {
								    if(!isDestroy && getActivity() != null)
										new AsyncTask().execute(GET_TOTAL_SELL_ORDER_PAY_DETIAL_CHILD);
							    	}});	
								}
							}
						}).start();
					}else{
					// With no hours returned, the right pane is cleared as well, the totals are
					// reset, the button is re-enabled and the method returns early.
					if(dataParent.size()==0){
					    hideSD_progress();
						showTips("没有记录");
						if(mDetail.size()>0){
							mDetail.clear();
							mOrders.clear();
						}
						resetData();
						adapter.notifyDataSetChanged();
						btnSearch.setClickable(true);
						return;
					}
					}
					break;
				case GET_TOTAL_SELL_ORDER_PAY_DETIAL_CHILD:
					// Clearing isFlag releases the worker thread to dispatch the next hour.
					isFlag = false;
					if(successFlag==dataParent.size()-1){
						// The adapter is created once and reused; later searches notify it and set
						// it again so the list reflects the refilled data.
						if(expandleAdapter == null){
							expandleAdapter = new ExpandleAdapter();
						}else{
							expandleAdapter.notifyDataSetChanged();
						}
						listView.setAdapter(expandleAdapter);

					    countNumberAndMoney();
					    Report_allOrder.setText(Function.getFormatAmount(allNumber));
					    // Shows the money total with two decimals, for example 30.5 as "30.50"
					    // after the currency prefix.
					    Report_allNumber.setText(MoneyS + new DecimalFormat("0.00").format(allSale));
					    hideSD_progress();
					    btnSearch.setClickable(true);
					    // After a search, the first order of the first hour is loaded into the
					    // right pane automatically. This happens only if no detail request is
					    // already running (rightFlag) and the first hour has orders.
					    if(!isDestroy && rightFlag && dataChild.size()>0 && dataChild.get(0).size()>0){
					    	if(mDetail.size()>0){
								mDetail.clear();
								mOrders.clear();
							}
					    	showSD_progressright();
							mOrderid  = dataChild.get(0).get(0).getAsString("so_orderid");
							rightFlag = false;
							new AsyncTask().execute(GET_TOTAL_SELL_ORDER_PAY_DETIAL_CHILD_DETIAL);	
					    }
					}
					break;
				case GET_TOTAL_SELL_ORDER_PAY_DETIAL_CHILD_DETIAL:
					// Reopens the right pane for new requests once this order's pages are all
					// fetched.
					rightFlag = true;
					hideSD_progressright();
					initData();
					adapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}
	
	/**
	 * Fills the right-pane summary only when the order has product lines, reading the header
	 * fields that parseListJson stored in mOrders.
	 */
	private void initData(){
		if(mOrders != null && mDetail.size() > 0){
			logE(TAG,mOrders.toString());
			double num = mOrders.getAsDouble("sellamount");
            double xiaoji = mOrders.containsKey("sd_subtotal_sum")?mOrders.getAsDouble("sd_subtotal_sum"):0.00;
            double totalprice = mOrders.getAsDouble("so_totalprice");
            double authdiscount = mOrders.getAsDouble("authdiscount");
            double memdiscount = mOrders.getAsDouble("memdiscount");

            String salespeople = mOrders.getAsString("so_salesperson");
            
            sellOrder.setText(mOrders.getAsString("so_orderid"));
            // An 11-character salesperson value shows only its last four characters, for example
            // "abcdefghijk" gives "hijk"; other lengths are shown whole.
            if(salespeople.length()==11){
            sellPeople.setText(salespeople.substring(7, 11));
            }else{
            sellPeople.setText(salespeople);
            }
            sellNumber.setText(Function.getFormatAmount(num)+"");
            sellPaytype.setText(getpayTypeName());
            sellXiaoji.setText(MoneyS + new DecimalFormat("0.00").format(xiaoji));
            // Discount factors are shown times ten, as in the product rows.
            sellMember.setText(10*memdiscount+"折");
            sellZhengdan.setText(10*authdiscount + "折");
            sellTotalprice.setText(MoneyS + new DecimalFormat("0.00").format(totalprice));
		}
	}
	
	/**
	 * Puts the totals and the order summary back to zero values. Note that MoneyS + 0.00
	 * concatenates the double, so the text reads with "0.0".
	 */
	private void resetData(){
		 Report_allOrder.setText("0");
		 Report_allNumber.setText(MoneyS + 0.00);
		 sellOrder.setText("");
         sellPeople.setText("");
         sellNumber.setText("0");
         sellPaytype.setText("");
         sellXiaoji.setText(MoneyS +0.00);
         sellMember.setText("0.0"+"折");
         sellZhengdan.setText("0.0" + "折");
         sellTotalprice.setText(MoneyS + 0.00);
	}
	
	/***** 获取支付项中文名称 *****/
 	public String getpayTypeName() {
 		String payTypeName = "";
 		if (mOrders.getAsInteger("paytype") == 0) {
 			
 			payTypeName = "现金";
 		} else if (mOrders.getAsInteger("paytype") == 1) {
 			
 			payTypeName = "在线支付";
 			
 		} else if (mOrders.getAsInteger("paytype") == 2) {
 			
 			payTypeName = "会员卡[充值卡]";
 		} else if (mOrders.getAsInteger("paytype") == 3) {
 			
 			payTypeName = "乐刷";
 		} else if (mOrders.getAsInteger("paytype") == 4) {
 			
 			payTypeName = "多样性";
 		} else if (mOrders.getAsInteger("paytype") == 5) {
 			
 			payTypeName = "银行卡刷卡";
 		} else if (mOrders.getAsInteger("paytype") == 6) {
 			
 			payTypeName = "微信付款码";
 		} else if (mOrders.getAsInteger("paytype") == 7) {
 			
 			payTypeName = "支付宝付款码";
 		} else if (mOrders.getAsInteger("paytype") == 8) {
 			
 			payTypeName = "微信扫码付";
 		} else if (mOrders.getAsInteger("paytype") == 9) {
 			
 			payTypeName = "支付宝扫码付";
 		} else if (mOrders.getAsInteger("paytype") == 10) {
 			
 			payTypeName = "会员积分";
 		}
 		return payTypeName;
 	}

	/**
	 * Fetches one page of at most 30 rows for mOrderid starting at cursor CurNum, and returns the
	 * raw data string in rc.mesg on success. Error messages are prefixed with the shared failure
	 * text.
	 */
	private ResultClass queryOrder(){
		ResultClass rc = new ResultClass();
		rc.result = true;

		String submitFail = "获取订单信息失败";

		/* 用户登陆信息 */
		Bundle loginInfo = UserAuth.getLoginInfo();
		JSONObject jsonObject = new JSONObject();
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		String json = null;

		try {
			jsonObject.put("APPVERSION",versioncode+"_"+versionname);
			jsonObject.put("APPOS", "android_pad_food");
			jsonObject.put("OPER", loginInfo.getString("user"));
			jsonObject.put("DEVICEID", loginInfo.getString("deviceid"));
			jsonObject.put("OS_MERCHANTID", loginInfo.getInt("merchantid"));
			// Same store choice as the other requests: a positive StaffNew1.storeId wins over the
			// login value.
			jsonObject.put("OS_STOREID", (StaffNew1.storeId > 0) ? StaffNew1.storeId : loginInfo.getInt("storeid"));
			jsonObject.put("OS_ORDERID", mOrderid);
			jsonObject.put("OS_OPTYPE", "1");
			jsonObject.put("OS_MAX", "30");
			jsonObject.put("OS_CURSOR", CurNum);

			json = jsonObject.toString();
		} catch (JSONException e) {
			
			e.printStackTrace();
			Log.e(TAG, "querySaleIdInfo JSONException");
			
		} catch (NullPointerException np) {
			System.out.println("querySaleIdInfo->NullPointerException " + np.getMessage());
        } catch (IllegalStateException is) {
        	System.out.println("querySaleIdInfo->IllegalStateException " + is.getMessage());
        } 
		
		if (json != null) {

			String act = "querySaleIdInfo";

			String sign = Function.getSign(act, json);

			try {
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			String urlStr = Function.getHttpGetUrl(act,
					Ini._API_SERVER_CHAIN, json, sign);

			// 执行GET请求
			String[] result = HttpConnect.httpClientGet(urlStr);

			// If the view was destroyed during the request, rc keeps result true with a null
			// message.
			if(!isDestroy){
				if (Integer.valueOf(result[0]) != 1) { // 网络连接错误

					rc.result = false;

					rc.mesg = submitFail
							+ "：连接服务器失败。";

				} else {

					int state;

					Bundle http = JsonParser.parseHttpRes(result[1]);
					state = http.getInt("state");

					if (state != 1) {

						rc.result = false;
						rc.mesg = http.getString("mesg");
						rc.mesg = submitFail
								+ "："
								+ (rc.mesg.equals("") ? ",数据格式错误"
										: rc.mesg);

					} else {

						rc.mesg = http.getString("mesg");
					}

					http.clear();
				}
			}
			

		} else {

			rc.result = false;
			rc.mesg = submitFail
					+ "："
					+ "数据解析异常。";

		}

		return rc;
	
	}
	
	/**
	 * Element 0 of each page carries the paging counts and the order header; every later element
	 * is one product line added to mDetail. The header is stored only while mOrders is empty, so
	 * later pages update only TotNum, CurNum, the lines and the running paid total.
	 */
	private void parseListJson(String json){
		  try {
		  if(mOrders==null){
		  mOrders = new ContentValues();
	     }
		  if(mDetail==null){
		   mDetail = new ArrayList<ContentValues>();
		  }
		  JSONArray jsonArr = new JSONArray(json);
		  
		  for(int i=0;i<jsonArr.length();i++){
		  JSONObject jsonObj = jsonArr.getJSONObject(i);
			  
			  if(i==0){
			   //分页
			   TotNum = jsonObj.getInt("tot");
			   // CurNum grows by this page's "cur", which drives the paging loop in
			   // doInBackground.
			   CurNum = CurNum + jsonObj.getInt("cur");
			   
			   //可以复用
			   if(mOrders.size()== 0){
				   if(!mOrders.containsKey("totalpaidprice"))
					   mOrders.put("totalpaidprice", 0.00);
					
				    int paysubtype = jsonObj.getInt("paysubtype");
					double balancePrice = 0;//余额支付
					double couponPrice = 0;//优惠券支付
					// The paysubtype bit 8 selects a balance amount and bit 0x10 a coupon amount.
					// For example, 24 has both set, so both are read; missing bits leave 0.
					if((paysubtype&8)>0){
						balancePrice = jsonObj.getDouble("balance");
					}
					if((paysubtype&0x10)>0){
						couponPrice = jsonObj.getDouble("coupon");
					}
					mOrders.put("balancePrice", balancePrice);
					mOrders.put("couponPrice", couponPrice);
				   
			   mOrders.put("so_orderid", mOrderid);
			   mOrders.put("so_salesperson", jsonObj.getString("salesperson"));
		       mOrders.put("so_sellprice",jsonObj.getDouble("so_sellprice"));
		       mOrders.put("sd_subtotal_sum",jsonObj.getDouble("sd_subtotal_sum"));
		
		       String totalprice = jsonObj.getString("totalprice");
		  	   // When ValidData.validPrice rejects the string, 0.00 is stored so later getAsDouble
		  	   // calls get a number.
		  	   if(ValidData.validPrice(totalprice)){
		    		mOrders.put("so_totalprice", Double.valueOf(totalprice));
		    	}else{
		    		mOrders.put("so_totalprice", 0.00);
		    	}		  	 
		  	   String sellamount = jsonObj.getString("sellamount");
		  	   if(ValidData.validAmount(sellamount)){
		    		mOrders.put("sellamount", Double.valueOf(sellamount));
		    	}else{
		    		mOrders.put("sellamount", 0.00);
		    	}
		       mOrders.put("mch_id", jsonObj.getString("mch_id"));
		       mOrders.put("payorderid", jsonObj.getString("payorderid"));
		       mOrders.put("client_orderid", jsonObj.getString("client_orderid"));
		       mOrders.put("so_paytime", jsonObj.getString("paysuctime"));
		       mOrders.put("paytime", jsonObj.getString("paysuctime"));
		       mOrders.put("so_member", jsonObj.getString("member"));
		       if(jsonObj.has("fraction")){
		       mOrders.put("fraction", jsonObj.getDouble("fraction"));
			   }else{
		       mOrders.put("fraction", 0.00);
			   }
			   if(jsonObj.has("remark")){
			   mOrders.put("so_remark", jsonObj.getString("remark"));
			   }else{
			   mOrders.put("so_remark", "");
			   }
			   if(jsonObj.has("cash")){
			   mOrders.put("xjPrice",jsonObj.getDouble("cash"));
			   }else{
			   mOrders.put("xjPrice", 0.00);
			   }
			   if(jsonObj.has("card")){
			   mOrders.put("yhkPrice", jsonObj.getDouble("card"));
			   }else{
			   mOrders.put("yhkPrice", 0.00);
			   }
			   mOrders.put("memdiscount",jsonObj.getDouble("memdiscount"));
			   mOrders.put("authdiscount", jsonObj.getDouble("authdiscount"));
			   mOrders.put("ordertype", 0);
			   mOrders.put("paytype", jsonObj.getInt("paytype"));
			   mOrders.put("dhScore", jsonObj.getDouble("usedintegral"));
			   mOrders.put("dhPrice", jsonObj.getDouble("integralprice"));
			   mOrders.put("cardno", jsonObj.getString("member"));
			   mOrders.put("getprice", jsonObj.getDouble("paidprice"));
			   mOrders.put("fracPrice", jsonObj.getDouble("cashchange"));
			   // payprice copies the validated so_totalprice stored just above.
			   mOrders.put("payprice", mOrders.getAsDouble("so_totalprice"));
			   mOrders.put("sellprice", 0.00);
			   mOrders.put("cheap", 0.00);
			   }
			 }else{
			  ContentValues cv = new ContentValues();
			  cv.put("sd_prodname", jsonObj.getString("sd_prodname"));
			  cv.put("sd_prodcode", jsonObj.getString("sd_prodcode"));
			  cv.put("sd_prodsn", jsonObj.getString("sd_prodsn"));
			  
			  String costprice = jsonObj.getString("sd_costprice");
			  if(ValidData.validPrice(costprice)){
				  cv.put("sd_costprice", Double.valueOf(costprice));
			  }else{
				  cv.put("sd_costprice",0.00);
			  }
			  
			  String subtotal = jsonObj.getString("sd_subtotal");
			  if(ValidData.validPrice(subtotal)){
				  cv.put("sd_subtotal", Double.valueOf(subtotal));
			  }else{
				  cv.put("sd_subtotal", 0.00);
			  }

			  String sellprice = jsonObj.getString("sd_sellprice");
			  if(ValidData.validPrice(sellprice)){
				  cv.put("sd_sellprice", Double.valueOf(sellprice));
			  }else{
				  cv.put("sd_sellprice", 0.00);
			  }

			  cv.put("sd_totalprice", 0.00);
			  String wholeprice = jsonObj.getString("sd_wholeprice");
		      if(ValidData.validPrice(wholeprice)){
		    	  cv.put("sd_wholeprice", Double.valueOf(wholeprice));
		      }else{
		    	  cv.put("sd_wholeprice", 0.00);
		      }
		      
		      String wholeamount =  jsonObj.getString("sd_wholeamount");
		      if(ValidData.validAmount(wholeamount)){
		    	  cv.put("sd_wholeamount", Double.valueOf(wholeamount));
		      }else{
		    	  cv.put("sd_wholeamount", 0);
		      }
		      
			  String paidprice = jsonObj.getString("sd_paidprice");
			  if(ValidData.validPrice(paidprice)){
				  cv.put("sd_paidprice", Double.valueOf(paidprice));
			  }else{
				  cv.put("sd_paidprice", 0.00);
			  }
			  
			  // Keeps a running paid total across all pages, for example lines of 2.50 and 3.00
			  // give 5.50.
			  mOrders.put("totalpaidprice", DoubleMethod.add(mOrders.getAsDouble("totalpaidprice"), 
					  cv.getAsDouble("sd_paidprice")));
			   
			  cv.put("sd_discount", jsonObj.getDouble("sd_discount"));
			  String amount = jsonObj.getString("sd_amount");
			  if(ValidData.validAmount(amount)){
				  cv.put("sd_amount",Double.valueOf(amount));
			  }else{
				  cv.put("sd_amount", 0);
			  }

			  cv.put("sd_unit", jsonObj.getInt("sd_unit"));
			  mDetail.add(cv);

		 	 }
		  }
		  } catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	
	
	}

	/**
	 * Returns to the fragment named in the arguments when one is given, using WindowActivity;
	 * otherwise it finishes the activity with RESULT_OK and a slide-out animation.
	 */
	@Override
	public void onBackClick() {
		if(!isDestroy){
			closeShoftInputMode();
			String backClass = null;
			if (getArguments() != null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY")) {
				backClass = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
			}
			if (backClass == null || backClass.equals("")) {
				
				// return to caller activity
				getActivity().setResult(Activity.RESULT_OK, new Intent());
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.goout_right);
			} else {
				// return to last fragment
				Fragment fragment = ((WindowActivity)getActivity()).getFragment(backClass);
				((WindowActivity)getActivity()).showFragment(fragment,true,getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
			}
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
	public void setResults(Bundle bundle) {

	}

	/**
	 * Sets the shared top-bar title; skipped once the view is destroyed.
	 */
	@Override
	public void onTitle() {
		if(!isDestroy){
			TextView titleTextView = (TextView) getActivity().findViewById(R.id.windowTop_center);
			titleTextView.setText(getResources().getString(R.string.staff_edit_mode_reports_checkout_data));
		}
	}
	/**
	 * Setting isDestroy makes pending background work and post-execute steps skip their UI and
	 * network steps, and the cleared lists drop the report data.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		isDestroy = true;
		dataParent.clear();
		dataChild.clear();
	}
	
	@Override
	public String getClassName() {
		return TAG;
	}
    
}
