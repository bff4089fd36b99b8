/*
 * Shows one sales order's header and item lines, and lets staff delete it, print its ticket or
 * bank card slip, start a return, and, for orders from the local exception list, verify the
 * payment or re-send the paid state. Buttons post a delayed Handler message, and the message code
 * also serves as a ThreadTask key. Each task runs on its own thread inside a lock on the fragment,
 * then passes its ResultClass to a UI-thread switch on the same code. In normal mode the header
 * and lines come from the server in pages and are parsed into mOrders and mDetail; in exception
 * mode they are read from local tables into mWrong, mPays and mDetail. The isDestroy flag is
 * checked before most view, network and database steps, so callbacks that arrive after onDestroy
 * do nothing.
 */
package com.solritro.food.pages;

import android.app.Activity;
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
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.inc.Commission;
import com.solritro.food.inc.Config;
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.LSLog;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.PreferenceValues;
import com.solritro.food.pages.lib.PrinterSalesTicket;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.CheapType;
import com.solritro.food.pages.sql.ProductSellOrder;
import com.solritro.food.pages.sql.ProductSellOrderDetail;
import com.solritro.food.pages.sql.ProductSellOrderPay;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosted in WindowActivity and reacting to its title bar; the printer settings page opened from
 * here returns its result through setResults.
 */
public class SalesBillDetail extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener{
	public static final String TAG="SalesBillDetail";
	/**
	 * Argument key that holds the order id; onActivityCreated trims the value and closes the host
	 * when the key is missing.
	 */
	public static final String PARAMS_ORDERID="com.solritro.food.pages.SalesBillDetail.ORDERID";
	public static int PAGE_WIDTH=1075;
	/**
	 * Request code tested in onActivityResult, where a cancelled result with this code is ignored.
	 */
	public static final int _RESULT_SCANNING_PRODCODE=0;
	/**
	 * Task keys and delay codes share one number space with CANCLE_ORDER, UPDATE_ORDER and
	 * PROVE_ORDER. handleMessage turns a delay code into a ThreadTask with the same value, and the
	 * UI switch reads that value back, so 0 must mean the order query in both roles and the values
	 * 0 to 4 must stay distinct.
	 */
	private static final int ASYNCTASK_KEY_QUERYORDER=0;
	/**
	 * Milliseconds to wait before a query, delete, update or verify task starts; a printer
	 * reconnect waits longer, 1000 ms.
	 */
	private static final int DELAYRUN_TIME_DEFAULT=500;
	private static final int DELAYRUN_TIME_CONNECTPRINTER=1000;
	private static final int DELAYRUN_WHAT_QUERYORDER=0;
	private static final int DELAYRUN_WHAT_CONNECTPRINTER=1;
	private RelativeLayout lProgress;
	private String moneySign="";
	private ListView vProductList;
	private TextView vOrderid;
	private TextView vSalePerson;
	private TextView vPaytime;
	private TextView vPayfee;
	private TextView vMemberNo;
	private TextView vAddscore;
	private TextView vRemark;
	private Button vReturn;
	private Button vBtnCancelOrder;
	private Button vPrintBtn;
	private ListAdapter mAdater;
	private PrinterSalesTicket mPrinterSalesTicket;
	private Button vBtnPrintCard;
	private Button vBtnWrongUpdate;
	private Button vBtnWrongProve;
	//有问题的订单
	private RelativeLayout vRelativeLayoutWrong;
	//非问题订单
	private RelativeLayout vRelativeLayout;
	/**
	 * Mode from the optional mySTATE argument: SalesBill.WRONGBILL reads the order from local
	 * tables, and any other value, including the default 0, queries the server.
	 */
	private int myState=0;
	private String mOrderid;
	/**
	 * Paging counters for queryOrder: TotNum is the tot field of the latest page, and CurNum is
	 * the sum of every page's cur field, which is also sent as the next cursor.
	 */
	private int TotNum;
	/**
	 * Ticket sequence number; it is drawn on the first print and reused for reprints from this
	 * screen.
	 */
	private int mOrderid_Num=0;
	/**
	 * Third-party ids copied from the first local pay row by payAdd; the verify task passes them
	 * to checkOnLinePay.
	 */
	private String mOrderid_id;
	private String mMatch_id;
	private int CurNum=0;
	/**
	 * Order header built by parseListJson from the first server page only. It stays empty when the
	 * server query fails, and both initOrder and the print buttons check it.
	 */
	private ContentValues mOrders=new ContentValues();
	/**
	 * First local order row in exception mode. It is the same object as the first element of
	 * mOrderWrong, and updateStateSuccess changes it in memory.
	 */
	private ContentValues mWrong=new ContentValues();
	/**
	 * First local pay row; the verify task reads and writes its sp_paystate and sp_payorder
	 * entries.
	 */
	private ContentValues mPays=new ContentValues();
	private List<ContentValues> mOrderWrong=new ArrayList<ContentValues>();
	private List<ContentValues> mOrderPay=new ArrayList<ContentValues>();
	/**
	 * Item lines shown by ListAdapter and printed through getProduct. Server pages append to this
	 * list, while the local query replaces it.
	 */
	private List<ContentValues> mDetail=new ArrayList<ContentValues>();
	private Boolean isDestroy=false;
	private static final int CANCLE_ORDER=2;
	private static final int UPDATE_ORDER=3;
	private static final int PROVE_ORDER=4;
	/**
	 * Passed as the first argument to PrinterSalesTicket.sendPrint when the ticket is printed.
	 */
	private Boolean mIsOpenMoneyBox=false;
	/**
	 * The handler is created here and stored in the inherited mDelay; setDelayMessage posts to it,
	 * so it must exist before the first query is scheduled.
	 */
	private void initDelay(){
		mDelay=new Handler(){@Override public void handleMessage(Message msg){
			// Every message checks isDestroy first, so codes still queued when the fragment is
			// destroyed start nothing. The query, delete, update and verify codes each become a
			// ThreadTask keyed by the message code.
			if(!isDestroy){	switch(msg.what){
				case DELAYRUN_WHAT_QUERYORDER://加载订单数据
					new ThreadTask(ASYNCTASK_KEY_QUERYORDER,null);
					break;
				case DELAYRUN_WHAT_CONNECTPRINTER://打开连接打印机
					contentPrinter(UserAuth.getPrinterReset(),0,true);
					break;
				case CANCLE_ORDER://删除订单
					new ThreadTask(CANCLE_ORDER,null);
					break;
				case UPDATE_ORDER://更新订单状态
					new ThreadTask(UPDATE_ORDER,null);
					break;
				case PROVE_ORDER://验证订单状态
					new ThreadTask(PROVE_ORDER,null);
					break;
				}
			}
		}};
	}
	/**
	 * 连接打印机
	 * getPrinterReset false=cache;true=new;
	 * isWarning 测试失败，是否需要提示。
	 */
	public void contentPrinter(final Boolean reset,final int delayTime,final boolean isWarning){
		// Connecting may block, so it runs on a new thread. The reset flag goes straight to
		// connectPrinter, and a null printer counts as a failed connection.
		new Thread(new Runnable(){public void run(){ if(!isDestroy&&getActivity()!=null){
			Boolean connect=false;
			if(mPrinterSalesTicket!=null&&mPrinterSalesTicket.connectPrinter(reset))
				connect=true;
			final Boolean connectRs=connect;
			// The fragment and its activity are checked again after connecting, because the
			// fragment may have been detached while the thread waited.
			if(!isDestroy&&getActivity()!=null)
				getActivity().runOnUiThread(new Runnable(){public void run(){
					//判断测试是否成功
					if(!isDestroy&&getActivity()!=null){
						// The settings prompt appears only when the caller passed isWarning and
						// warning flag 9 is still on. The first connect from onActivityCreated
						// passes false, so that call never prompts.
						if(isWarning&&!connectRs){//连接失败
							if(UserAuth.isWarnPrinter(9))
								askSettingPrinter(false);}
					}
				}});
		}}}).start();
	}
	/**
	 * Used after the printer settings page reports success, so the reconnect waits 1000 ms instead
	 * of running at once.
	 */
	private void setConnectPrinterDelayMessage(){//延时打开打印机
		setDelayMessage(DELAYRUN_WHAT_CONNECTPRINTER,DELAYRUN_TIME_CONNECTPRINTER);}
	@Override public void onCreate(Bundle state){
		super.onCreate(state);
	}
	@Override public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle state){
		return inflater.inflate(R.layout.sales_bill_detail,container,false);
	}
	/**
	 * Setup order matters here: initDelay must create the handler before setQueryOrderDelayMessage
	 * posts to it, and initView must find the progress views before showProgress uses them.
	 */
	@Override public void onActivityCreated(Bundle state){
		super.onActivityCreated(state);
		isDestroy=false;
		if(getArguments()!=null&&getArguments().containsKey(PARAMS_ORDERID))
		{
				// Adding the value to an empty string turns a null argument into the text null, so
				// trim does not throw. Without the key, close finishes the host, but the rest of
				// this method still runs.
				mOrderid=(""+getArguments().getString(PARAMS_ORDERID)).trim();
		}else close();
		// mySTATE is optional; without it, myState stays 0 and the server mode is used.
		if(getArguments()!=null&&getArguments().containsKey("mySTATE"))
	    {
		  myState=getArguments().getInt("mySTATE");
	    }
		// The shared ticket printer is fetched with the application context; the connect at the
		// end of this method then runs with the failure prompt turned off.
		mPrinterSalesTicket=PrinterSalesTicket.getInstance(getActivity().getApplicationContext(),"");
		initDelay();
		initView();
		showProgress();
		setQueryOrderDelayMessage();
		contentPrinter(UserAuth.getPrinterReset(),0,false);
	}
	/**
	 * Binds every view from the activity, then sets which actions the logged-in user may use
	 * before attaching the click handlers.
	 */
	private void initView(){
		lProgress=(RelativeLayout)getActivity().findViewById(R.id.orderDetail_progress);
		vOrderid=(TextView)getActivity().findViewById(R.id.orderDetail_orderid);
		vSalePerson=(TextView)getActivity().findViewById(R.id.orderDetail_saleperson);
		vPaytime=(TextView)getActivity().findViewById(R.id.orderDetail_paytime);
		vPayfee=(TextView)getActivity().findViewById(R.id.orderDetail_payfee);
		vMemberNo=(TextView)getActivity().findViewById(R.id.orderDetail_memberno);
		vAddscore=(TextView)getActivity().findViewById(R.id.orderDetail_addscore);
		vRemark=(TextView)getActivity().findViewById(R.id.orderDetail_remark);
		vProductList=(ListView)getActivity().findViewById(R.id.orderDetail_product_list);
	    vRelativeLayout=(RelativeLayout)getActivity().findViewById(R.id.orderDetail_RelativeLayout);
	    vRelativeLayoutWrong=(RelativeLayout)getActivity().findViewById(R.id.orderDetail_RelativeLayoutwrong);
		//权限
		Bundle loginInfo=UserAuth.getLoginInfo();
		// Without a post entry in the login info, usertype stays 0 and post stays empty, which
		// leaves the delete button disabled below.
		int usertype=0;
		String post = "";
		if(loginInfo!=null&&loginInfo.containsKey("post")){
			usertype=loginInfo.getInt("usertype");
			post=loginInfo.getString("post").trim();
		}
		vReturn=(Button)getActivity().findViewById(R.id.orderDetail_return);
		vBtnCancelOrder=(Button)getActivity().findViewById(R.id.btn_cancel_order);
		vBtnPrintCard=(Button)getActivity().findViewById(R.id.orderDetail_printCard);
		vBtnWrongUpdate=(Button)getActivity().findViewById(R.id.orderDetail_update_wrong);
		vBtnWrongProve =(Button)getActivity().findViewById(R.id.orderDetail_prove_wrong);
		
		// Delete stays enabled only for usertype 1 or when the post equals the fixed title string;
		// any other user gets a disabled grey button.
		if(usertype!=1&&!post.equals("店长"))
		{
			vBtnCancelOrder.setEnabled(false);
			vBtnCancelOrder.setBackgroundResource(R.drawable.button_gray);	
		}
		Bundle LoginInfo = UserAuth.getLoginInfo();
		// The sales module permission is read with the module id as a string key. Bundle.getInt
		// returns 0 for a missing key, and 0 has no bits set, so the return button is then
		// disabled.
		int salesPermission = LoginInfo.getInt(Commission.MODULE_ID_SALES+"");
		// Returns require the SALES_RETURN_EXCHANGES bit in the sales module permissions.
		if((salesPermission&Commission.SALES_RETURN_EXCHANGES)<=0)
		{
			vReturn.setEnabled(false);
			vReturn.setBackgroundResource(R.drawable.button_gray);	
		}
		
		vBtnCancelOrder.setOnClickListener(new Clicks());
		vBtnPrintCard.setOnClickListener(new Clicks());
		vBtnWrongUpdate.setOnClickListener(new Clicks());
		vBtnWrongProve.setOnClickListener(new Clicks());
		vReturn.setOnClickListener(new Clicks());
		vPrintBtn=(Button)getActivity().findViewById(R.id.orderDetail_printBtn);
		vPrintBtn.setOnClickListener(new Clicks());
		// The currency sign is cached because initOrder, initOrderWrong and the adapter put it in
		// front of every amount.
		moneySign=getResources().getString(R.string.tv_money_sign);
		onTitle();
	}
	/**
	 * With isFlag true it prints the bank card slip using the header's mch_id and payorderid; with
	 * false it prints the full sales ticket. The Loading dialog is shown on the UI thread before
	 * the print thread starts, and the thread removes it on the UI thread after printing returns.
	 */
	private void printData(final boolean isFlag){
		mLoading=new Loading(getActivity(),vPaytime);
		mLoading.setText("正在打印");
		mLoading.show();
		new Thread(){@Override public void run(){
					if(!isDestroy){
						if(isFlag)
							sendPrintCard(mOrders.getAsString("mch_id"),mOrders.getAsString("payorderid"),true);
						else 
						   sendPrint();
					// The dialog is removed only while the fragment is alive; a destroyed fragment
					// skips the UI post entirely.
					if(!isDestroy){
					getActivity().runOnUiThread(new Runnable(){public void run(){
						if(!isDestroy)removeLoading();
					}});}
				}
		}}.start();
	}
	/**
	 * The progress overlay and the product list swap visibility. The UI callback of every
	 * ThreadTask calls hideProgress.
	 */
	private void showProgress(){
		lProgress.setVisibility(View.VISIBLE);
		vProductList.setVisibility(View.GONE);}
	private void hideProgress(){
		lProgress.setVisibility(View.GONE);
		vProductList.setVisibility(View.VISIBLE);}
	private void setQueryOrderDelayMessage(){
		setDelayMessage(DELAYRUN_WHAT_QUERYORDER,DELAYRUN_TIME_DEFAULT);}
	/**
	 * Delete, update and verify go through the delayed handler like the query. The Loading dialog
	 * shown in the click handler appears before the 500 ms delay and is removed by the task's UI
	 * callback.
	 */
	private void cancelOrderDetail(){
		setDelayMessage(CANCLE_ORDER,DELAYRUN_TIME_DEFAULT);
	}
	private void updateOrderDetail(){
		setDelayMessage(UPDATE_ORDER,DELAYRUN_TIME_DEFAULT);
	}
	private void proveOrderDetail(){
		setDelayMessage(PROVE_ORDER,DELAYRUN_TIME_DEFAULT);
	}
	/**
	 * Trailing zeros are removed only when a dot sits after the first character, then a dangling
	 * dot goes too. For example, 12.500 gives 12.5, and 12.00 gives 12. then 12. The value 100 has
	 * no dot and stays as it is, and .5 has its dot at index 0 and is also left alone.
	 */
	public static String subZeroAndDot(String s){
		if(s.indexOf(".")>0){
			s=s.replaceAll("0+?$","");
			s=s.replaceAll("[.]$","");
		}
		return s;
	}
	@Override public void onResume(){
		super.onResume();
	}
	/**
	 * The adapter reads mDetail directly, so the adapter is created on the first load and later
	 * loads only notify it.
	 */
	private void setListAdapter(){if(!isDestroy){
		if(mAdater==null){
			mAdater=new ListAdapter(getActivity());
			vProductList.setAdapter(mAdater);
		}else mAdater.notifyDataSetChanged();
	}}
	/**
	 * Fills the header from the first local order row and picks one action button by state:
	 * success shows update, to re-send the paid state, and exception shows verify. Any other state
	 * leaves both buttons as the layout set them.
	 */
	private void initOrderWrong(){
		if(!isDestroy&&mOrderWrong!=null&&mOrderWrong.size()>0){
			double state=mOrderWrong.get(0).getAsDouble("so_state");
			vRelativeLayout.setVisibility(View.GONE);
			vRelativeLayoutWrong.setVisibility(View.VISIBLE);
			if(state==Config._ORDER_STATE_SUCCESS){
				vBtnWrongUpdate.setVisibility(View.VISIBLE);
				vBtnWrongProve.setVisibility(View.GONE);
			}else if(state==Config._ORDER_STATE_EXCEPTION){
				vBtnWrongProve.setVisibility(View.VISIBLE);
				vBtnWrongUpdate.setVisibility(View.GONE);
			}
			
			double orderfee=mOrderWrong.get(0).getAsDouble("so_totalprice");
			
			vOrderid.setText(""+mOrderid);
			vSalePerson.setText(""+mOrderWrong.get(0).getAsString("so_salesperson"));
			// Pay time shows -- when the value is missing, null or the all-zero date text. It also
			// shows -- for any state other than success, even when a time is stored.
			if(!mOrderWrong.get(0).containsKey("so_paytime")||mOrderWrong.get(0).getAsString("so_paytime")==null
					||"0000-00-00 00:00:00".equals(mOrderWrong.get(0).getAsString("so_paytime")))
				vPaytime.setText("--");
			else {
				if(state==Config._ORDER_STATE_SUCCESS){
					vPaytime.setText(""+mOrderWrong.get(0).getAsString("so_paytime"));
				}else{
					vPaytime.setText("--");
				}
			}
			vPayfee.setText(moneySign+formatDouble(orderfee));
			// so_member may be null; adding it to a string turns null into the text null, which is
			// cleared here so that -- is shown.
			String member=(""+mOrderWrong.get(0).getAsString("so_member")).trim();
			if(member.equals("null"))
				member="";
			vMemberNo.setText(member.equals("")?"--":member);
			// The points shown are the order total cut to an int, so 25.80 shows as 25; with no
			// member number, -- is shown instead.
			vAddscore.setText(""+(member.length()==0?"--":(int)orderfee));
			String remark=(""+mOrderWrong.get(0).getAsString("so_remark"));
			vRemark.setText(remark.equals("")?"--":remark);
		}
	}
	/**
	 * Fills the header from the server data in mOrders, then decides which action areas and
	 * buttons the calling page allows.
	 */
	private void initOrder(){
		if(!isDestroy&&mOrders!=null&&mOrders.size()>0){
			double orderfee=mOrders.getAsDouble("so_totalprice");
			vOrderid.setText(""+mOrderid);
			vSalePerson.setText(""+mOrders.getAsString("so_salesperson"));
			if(!mOrders.containsKey("so_paytime")||mOrders.getAsString("so_paytime")==null
					||"0000-00-00 00:00:00".equals(mOrders.getAsString("so_paytime")))
				vPaytime.setText("--");
			else vPaytime.setText(""+mOrders.getAsString("so_paytime"));
			vPayfee.setText(moneySign+formatDouble(orderfee));
			String member=(""+mOrders.getAsString("so_member")).trim();
			if(member.equals("null"))
				member="";
			vMemberNo.setText(member.equals("")?"--":member);
			vAddscore.setText(""+(member.length()==0?"--":(int)orderfee));
			String remark=(""+mOrders.getAsString("so_remark"));
			vRemark.setText(remark.equals("")?"--":remark);

			// The normal action area is visible only when classNmae and mySTATE both equal
			// SalesBill.SALESBILL. getInt returns 0 for a missing key, so a caller that omits
			// either one hides the area.
			if(getArguments()!=null){
					if(getArguments().getInt("classNmae")==SalesBill.SALESBILL){
						if(myState==SalesBill.SALESBILL){
							vRelativeLayout.setVisibility(View.VISIBLE);
						}else{
							vRelativeLayout.setVisibility(View.GONE);
						}
						// The card slip button appears for a bank card order, or for a mixed
						// payment with a positive card part. For example, paytype many with
						// yhkPrice 50.0 shows it, and yhkPrice 0 keeps it hidden.
						if(mOrders.getAsInteger("paytype")==Config._ORDER_PAY_BANKCARD
								||(mOrders.getAsInteger("paytype")==Config._ORDER_PAY_MANY&&mOrders.containsKey("yhkPrice")&&mOrders.getAsDouble("yhkPrice")>0)
								)
							vBtnPrintCard.setVisibility(View.VISIBLE);
					}
			}
		}
	}
	/**删除订单信息*/ 
	private BasicFragment.ResultClass cancelOrder(){
		// rc starts as success and is cleared on any failure, so result true together with the
		// server's mesg means the delete was accepted.
		ResultClass rc=new ResultClass();
		rc.result=true;
		String submitFail="删除订单信息失败";
		Bundle loginInfo=UserAuth.getLoginInfo();
		JSONObject jsonObject=new JSONObject();
		int versioncode=Function.getVersionCode(getActivity());
		String versionname=Function.getVersionName(getActivity());
		String json=null;
		// Missing login info shows up here as a NullPointerException. It is caught, json stays
		// null, and the method returns the data error text.
		try{
			jsonObject.put("appversion",""+versioncode+"_"+versionname);
			jsonObject.put("appos","android_pad_food");
			jsonObject.put("oper",loginInfo.getString("user"));
			jsonObject.put("deviceid",loginInfo.getString("deviceid"));
			jsonObject.put("merchantid",loginInfo.getInt("merchantid"));
			jsonObject.put("storeid",loginInfo.getInt("storeid"));
			jsonObject.put("orderid",mOrderid);
			json=jsonObject.toString();
		}catch(JSONException e){
			e.printStackTrace();
			Log.e(TAG,"cancelOrder JSONException");
		}catch(NullPointerException np){
			System.out.println("cancelOrder->NullPointerException "+np.getMessage());
		}catch(IllegalStateException is){
			System.out.println("cancelOrder->IllegalStateException "+is.getMessage());
		}
		if(json!=null){
			String act="delSaleIdInfobyday";
			// The sign is computed over the raw JSON; the JSON is URL-encoded only afterwards, for
			// the GET query.
			String sign=Function.getSign(act,json);
			String urlStr;
			try{
				json=URLEncoder.encode(json,"UTF-8");
			}catch(UnsupportedEncodingException e){
				e.printStackTrace();
			}
			urlStr=Function.getHttpGetUrl(act,Ini._API_SERVER_CHAIN,json,sign);
			// result[0] holds the connection status as text and result[1] holds the body; any
			// status other than 1 is reported as a connection failure.
			String result[]=HttpConnect.httpClientGet(urlStr);
			// If the fragment was destroyed during the request, rc keeps result true with no
			// message, and the UI callback skips it anyway.
			if(!isDestroy){
				if(Integer.valueOf(result[0])!=1){
					rc.result=false;
					rc.mesg=submitFail+"：连接服务器失败。";
				}else{
					Bundle http=JsonParser.parseHttpRes(result[1]);
					int state=http.getInt("state");
					// A server state other than 1 means the request was refused. Its message is
					// added after the failure text, or a fixed format-error text is used when the
					// message is empty.
					if(state!=1){
						rc.result=false;
						rc.mesg=http.getString("mesg");
						rc.mesg=submitFail+"："
								+(rc.mesg.equals("")?",数据格式错误":rc.mesg);
					}else{
						logE(TAG,"cancelOrder mesg = "+http.getString("mesg"));
						rc.mesg=http.getString("mesg");
					}
					http.clear();
				}
			}
		}else{
			rc.result=false;
			rc.mesg=submitFail
					+"：数据解析异常。";
		}
		return rc;
	}
	/**获取订单信息*/
	private BasicFragment.ResultClass queryOrder(){
		// Fetches one page of the order. On success, rc.mesg holds the JSON array text that
		// parseListJson reads.
		ResultClass rc=new ResultClass();
		rc.result=true;
		String submitFail="获取订单信息失败";
		Bundle loginInfo=UserAuth.getLoginInfo();
		JSONObject jsonObject=new JSONObject();
		int versioncode=Function.getVersionCode(getActivity());
		String versionname=Function.getVersionName(getActivity());
		String json=null;
		try{
			jsonObject.put("APPVERSION",""+versioncode+"_"+versionname);
			jsonObject.put("APPOS","android_pad_food");
			jsonObject.put("OPER",loginInfo.getString("user"));
			jsonObject.put("DEVICEID",loginInfo.getString("deviceid"));
			jsonObject.put("OS_MERCHANTID",loginInfo.getInt("merchantid"));
			jsonObject.put("OS_STOREID",loginInfo.getInt("storeid"));
			jsonObject.put("OS_ORDERID",mOrderid);
			// Pages are requested 30 rows at a time, starting from cursor CurNum, which
			// parseListJson advances by each page's cur.
			jsonObject.put("OS_OPTYPE","1");
			jsonObject.put("OS_MAX","30");
			jsonObject.put("OS_CURSOR",CurNum);
			json=jsonObject.toString();
		}catch(JSONException e){
			e.printStackTrace();
			Log.e(TAG,"querySaleIdInfo JSONException");
		}catch(NullPointerException np){
			System.out.println("querySaleIdInfo->NullPointerException "+np.getMessage());
		}catch(IllegalStateException is){
			System.out.println("querySaleIdInfo->IllegalStateException "+is.getMessage());
		}
		logE(TAG,"querySaleIdInfo json = "+json);
		if(json!=null){
			String act="querySaleIdInfo";
			String sign=Function.getSign(act,json);
			String urlStr;
			try{
				json=URLEncoder.encode(json,"UTF-8");
			}catch(UnsupportedEncodingException e){
				e.printStackTrace();
			}
			urlStr=Function.getHttpGetUrl(act,Ini._API_SERVER_CHAIN,json,sign);
			String result[]=HttpConnect.httpClientGet(urlStr);
			if(!isDestroy){
				if(Integer.valueOf(result[0])!=1){
					rc.result=false;
					rc.mesg=submitFail+"：连接服务器失败。";
				}else{
					Bundle http=JsonParser.parseHttpRes(result[1]);
					int state=http.getInt("state");
					if(state!=1){
						rc.result=false;
						rc.mesg=http.getString("mesg");
						rc.mesg=submitFail+"："
								+(rc.mesg.equals("")?",数据格式错误":rc.mesg);
					}else{
						logE(TAG,"querySaleIdInfo mesg = "+http.getString("mesg"));
						rc.mesg=http.getString("mesg");
					}
					http.clear();
				}
			}
		}else{
			rc.result=false;
			rc.mesg=submitFail
					+"：数据解析异常。";
		}
		return rc;
	}
	/**解析得到的订单数据*/
	private void parseListJson(String json){try{if(mOrders==null)mOrders=new ContentValues();if(mDetail==null)mDetail=new ArrayList<ContentValues>();
			JSONArray jsonArr=new JSONArray(json);
			for(int i=0;i<jsonArr.length();i++){
				JSONObject jsonObj=jsonArr.getJSONObject(i);
				if(i==0){//订单主表
					// For example, with tot 70 and pages of 30, CurNum goes 30, 60 and then 70,
					// and the loop in ThreadTask stops after the third page.
					TotNum=jsonObj.getInt("tot");
					CurNum+=jsonObj.getInt("cur");
					if(mOrders.size()==0){//第一次时拷贝
						int paysubtype=jsonObj.getInt("paysubtype");
						double balancePrice=0,couponPrice=0;
						// The balance and coupon amounts are read only when their bit is set in
						// paysubtype; otherwise they stay 0.
						if((ProductSellOrderPay.VALUE_PAYTYPE_MANY_BALANCE&paysubtype)>0)
						balancePrice=jsonObj.getDouble("balance");
						if((ProductSellOrderPay.VALUE_PAYTYPE_MANY_COUPON&paysubtype)>0)
						couponPrice=jsonObj.getDouble("coupon");
						mOrders.put("balancePrice",balancePrice);
						mOrders.put("couponPrice",couponPrice);
						mOrders.put("so_orderid",mOrderid);
						mOrders.put("so_salesperson",jsonObj.getString("salesperson"));
						String totalprice=jsonObj.getString("totalprice");
						// Prices and amounts that fail ValidData are stored as 0, so later
						// getAsDouble calls always find a value for these keys.
						if(ValidData.validPrice(totalprice)){
							mOrders.put("so_totalprice",Double.valueOf(totalprice));
						}else{
							mOrders.put("so_totalprice",Double.valueOf(0));
						}
						String sellamount=jsonObj.getString("sellamount");
						if(ValidData.validAmount(sellamount)){
							mOrders.put("sellamount",Double.valueOf(sellamount));
						}else{
							mOrders.put("sellamount",Double.valueOf(0));
						}
						mOrders.put("mch_id",jsonObj.getString("mch_id"));
						mOrders.put("payorderid",jsonObj.getString("payorderid"));
						mOrders.put("client_orderid",jsonObj.getString("client_orderid"));
						mOrders.put("so_paytime",jsonObj.getString("paysuctime"));
						mOrders.put("paytime",jsonObj.getString("paysuctime"));
						mOrders.put("so_member",jsonObj.getString("member"));
						if(jsonObj.has("fraction")){
							mOrders.put("fraction",Double.valueOf(jsonObj.getDouble("fraction")));
						}else{
							mOrders.put("fraction",Double.valueOf(0));
						}
						if(jsonObj.has("remark")){
							mOrders.put("so_remark",jsonObj.getString("remark"));
						}else{
							mOrders.put("so_remark","");
						}
						if(jsonObj.has("cash")){
							mOrders.put("xjPrice",Double.valueOf(jsonObj.getDouble("cash")));
						}else{
							mOrders.put("xjPrice",Double.valueOf(0));
						}
						if(jsonObj.has("card")){
							mOrders.put("yhkPrice",Double.valueOf(jsonObj.getDouble("card")));
						}else{
							mOrders.put("yhkPrice",Double.valueOf(0));
						}
						mOrders.put("memdiscount",Double.valueOf(jsonObj.getDouble("memdiscount")));
						mOrders.put("authdiscount",jsonObj.getString("authdiscount"));
						mOrders.put("ordertype",Integer.valueOf(ProductSellOrder.VALUE_ORDERTYPE_DEFAULT));
						mOrders.put("paytype",Integer.valueOf(jsonObj.getInt("paytype")));
						mOrders.put("dhScore",Double.valueOf(jsonObj.getDouble("usedintegral")));
						mOrders.put("dhPrice",Double.valueOf(jsonObj.getDouble("integralprice")));
						mOrders.put("cardno",jsonObj.getString("member"));
						mOrders.put("getprice",Double.valueOf(jsonObj.getDouble("paidprice")));
						mOrders.put("fracPrice",Double.valueOf(jsonObj.getDouble("cashchange")));

						// payprice copies the total, while sellprice and cheap are fixed at 0 for
						// the ticket.
						mOrders.put("payprice",mOrders.getAsDouble("so_totalprice"));
						mOrders.put("sellprice",Double.valueOf(0));
						mOrders.put("cheap",Double.valueOf(0));
					}
				}
				else{//订单详细内容
					// Each item line becomes a new ContentValues appended to mDetail, so later
					// pages extend the list rather than replace it.
					ContentValues cv=new ContentValues();
					cv.put("sd_prodname",jsonObj.getString("sd_prodname"));
					cv.put("sd_prodcode",jsonObj.getString("sd_prodcode"));
					cv.put("sd_prodsn",jsonObj.getString("sd_prodsn"));
					String costprice=jsonObj.getString("sd_costprice");
					if(ValidData.validPrice(costprice)){
						cv.put("sd_costprice",Double.valueOf(costprice));
					}else{
						cv.put("sd_costprice",Double.valueOf(0));
					}
					String sellprice=jsonObj.getString("sd_sellprice");
					if(ValidData.validPrice(sellprice)){
						cv.put("sd_sellprice",Double.valueOf(sellprice));
					}else{
						cv.put("sd_sellprice",Double.valueOf(0));
					}
					// sd_totalprice is always 0 here; the adapter works out each line total from
					// the paid price times the count.
					cv.put("sd_totalprice",Double.valueOf(0));
					String wholeprice=jsonObj.getString("sd_wholeprice");
					if(ValidData.validPrice(wholeprice)){
						cv.put("sd_wholeprice",Double.valueOf(wholeprice));
					}else{
						cv.put("sd_wholeprice",Double.valueOf(0));
					}
					String wholeamount=jsonObj.getString("sd_wholeamount");
					if(ValidData.validAmount(wholeamount)){
						cv.put("sd_wholeamount",Double.valueOf(wholeamount));
					}else{
						// An invalid amount is stored as an Integer 0 rather than a Double;
						// getAsDouble still reads it as 0.0.
						cv.put("sd_wholeamount",Integer.valueOf(0));
					}
					String paidprice=jsonObj.getString("sd_paidprice");
					if(ValidData.validPrice(paidprice)){
						cv.put("sd_paidprice",Double.valueOf(paidprice));
					}else{
						cv.put("sd_paidprice",Double.valueOf(0));
					}
					cv.put("sd_discount",Double.valueOf(jsonObj.getDouble("sd_discount")));
					String amount=jsonObj.getString("sd_amount");
					if(ValidData.validAmount(amount)){
						cv.put("sd_amount",Double.valueOf(amount));
					}else{
						cv.put("sd_amount",Integer.valueOf(0));
					}
					cv.put("sd_unit",jsonObj.getInt("sd_unit"));
					mDetail.add(cv);
				}
			}
		}catch(JSONException e){
		    e.printStackTrace();
		}catch(NullPointerException e){
			e.printStackTrace();
		}
	}
    /**填入商品明细列表*/
	private void queryProductList(String orderid){
	   // The local query below replaces the whole list instead of appending to it; the database
	   // helper is released right after.
	   if(mDetail==null)
		   mDetail=new ArrayList<ContentValues>();
	   DatabaseHelper dh=getDh();
	   mDetail=ProductSellOrderDetail.queryByOrderid(dh.getDb(),orderid);
	   dbDestory(dh);
	}
	private void queryWrong(String orderid){
		  if(mOrderWrong==null)
			   mOrderWrong=new ArrayList<ContentValues>();
		DatabaseHelper dh=getDh();
		// All order rows for this id from the local order table; wrongAdd and initOrderWrong use
		// only the first.
		mOrderWrong=ProductSellOrder.queryByOrderid(dh.getDb(),orderid);
		dbDestory(dh);
	}
	private void queryPay(String orderid){
		if(mOrderPay==null)
			mOrderPay=new ArrayList<ContentValues>();
		DatabaseHelper dh=getDh();
		// All pay rows for this id; payAdd keeps only the first.
		mOrderPay=ProductSellOrderPay.queryByOrderid(dh.getDb(),orderid);
		dbDestory(dh);
	}
	/**读取订单支付信息*/
	private void payAdd(){
		if(mPays==null)mPays=new ContentValues();
		if(mOrderPay!=null&&mOrderPay.size()>0){
		   // The first pay row is used; with no pay row the current values are kept.
		   mPays=mOrderPay.get(0);
		   mMatch_id=mOrderPay.get(0).getAsString("sp_thirdmerchantid");
		   mOrderid_id=mOrderPay.get(0).getAsString("sp_apporderid");
		}
	}
	/**有问题的订单*/
	private void wrongAdd(){
		if(mWrong==null)mWrong=new ContentValues();
		// mWrong becomes the list's first row itself, so changes made by updateStateSuccess also
		// appear in the row that initOrderWrong reads.
		if(mOrderWrong!=null)
		   mWrong=mOrderWrong.get(0);
	}
	/**填入计量单位*/
	private void LodingUnit(){
		// Loads the unit table into CheapType before the list is built, because the adapter turns
		// each line's sd_unit into text through CheapType.queryUnitStr.
		DatabaseHelper dh=getDh();
		CheapType.queryUnit(dh.getDb());
		dbDestory(dh);
	}
	/**
	 * 修改支付状态
	 * @param orderid 订单主号
	 * @param paystate 当前支付状态
	 * @param state 体现支付方式的标示值
	 * @param payorder 银行订单号
	 * */
	private void updatePayState(String orderid,int paystate,int state,String payorder){
		//更新订单支付表中的支付状态
		DatabaseHelper dh=getDh();
		// Writes the new pay state, the bank order number and a fresh timestamp to the local pay
		// table.
		ContentValues spCv=new ContentValues();
		// The flag value is added to the current pay state. Callers pass a flag only after
		// checking that its bit is clear, so the sum equals setting that bit.
		spCv.put("sp_paystate",paystate+state);
		// The bank order number is written only when one is given; the balance step passes null
		// and leaves the stored value untouched.
		if(payorder!=null&&!payorder.equals(""))
		spCv.put("sp_payorder",payorder);
		spCv.put("sp_freshtime",Function.getDateTime());
		// Rows are matched by mOrderid.
		ProductSellOrderPay.updateByOrderid(dh.getDb(),spCv,mOrderid);
		dbDestory(dh);
	}

	/**
	 * Only a cancelled result from the scan request code is recognised, and it leads to no action.
	 */
	@Override public void onActivityResult(int reqCode,int resCode,Intent data){
		if(!isDestroy){
			if(resCode==Activity.RESULT_CANCELED){
				switch(reqCode){
				case _RESULT_SCANNING_PRODCODE:
			        break;
			    }
			}
		}
	}
	/**
	 * isDestroy is set before anything else, so queued handler messages, running threads and
	 * pending UI posts that check it stop acting.
	 */
	private void destroy(){
		isDestroy=true;
		mDelay=null;
	}
	@Override public void onDestroy(){
		destroy();
		super.onDestroy();
	}
	/**
	 * Returns RESULT_OK with state OK to the caller and finishes with a slide-out animation;
	 * nothing happens once the fragment is destroyed.
	 */
	private void close(){
		if(!isDestroy){
			Intent intent=new Intent();
			intent.putExtra("state","OK");
			getActivity().setResult(Activity.RESULT_OK,intent);
			getActivity().finish();
			getActivity().overridePendingTransition(0,R.anim.goout_right);
		}
	}
	/****** WindowTop ******/
	@Override public void onBackClick(){
		close();
	}
	@Override public void onConfirmClick(){}
	@Override public void onFinishClick(){}
	@Override public void onCloseClick(){
		close();
	}
	/**
	 * Sets the title bar text, unless the fragment is already destroyed.
	 */
	@Override public void onTitle(){
		if(!isDestroy)
		((TextView)getActivity().findViewById(R.id.windowTop_center))
			.setText(getActivity().getResources().getString(R.string.orderDetail_title));
	}

	/****** Abstract Methods ******/
	@Override public String getClassName(){
		return TAG;
	}
	/**
	 * Receives the result of the printer settings page opened by SkipLeshua, switches the title
	 * buttons back to close, and hands the bundle on.
	 */
	@Override public void setResults(Bundle results){
		((Button)getActivity().findViewById(R.id.windowTop_close)).setVisibility(View.VISIBLE);
		((Button)getActivity().findViewById(R.id.windowTop_back)).setVisibility(View.GONE);
		((Button)getActivity().findViewById(R.id.windowTop_finish)).setVisibility(View.GONE);
		PrinterSettingResult(results);
	}
	/**
	 * One listener handles every button, choosing the action by view id; nothing happens after
	 * destroy.
	 */
	private class Clicks implements View.OnClickListener{
		public void onClick(View view){if(!isDestroy){
			switch(view.getId()){
			case R.id.btn_cancel_order: 
				// Delete, update and verify each ask for confirmation first. Only the sure button
				// shows the Loading dialog and posts the delayed task; close just dismisses the
				// prompt.
				mPrompt=new Prompt(getActivity(),vPaytime)
		        .setSureButton(getResources().getString(R.string.confirm),new View.OnClickListener(){
		        @Override public void onClick(View v){
		        	mLoading=new Loading(getActivity(),vPaytime);
		    		mLoading.setText("正在删除");
		    		mLoading.show();
					cancelOrderDetail();
		          }
		        }).setCloseButton(getResources().getString(R.string.close),null)
		        .setText(getResources().getString(R.string.cancel_order_tips)).show();break;
		   case R.id.orderDetail_update_wrong:
			   mPrompt=new Prompt(getActivity(),vPaytime)
		        .setSureButton(getResources().getString(R.string.confirm),new View.OnClickListener(){
		        @Override public void onClick(View v){
		        	mLoading=new Loading(getActivity(),vPaytime);
		    		mLoading.setText("正在 更新");
		    		mLoading.show();
					updateOrderDetail();
		          }
		        }).setCloseButton(getResources().getString(R.string.close),null)
		        .setText(getResources().getString(R.string.printView_Order_update_tips)).show();break;
		    case R.id.orderDetail_prove_wrong:
		    	  mPrompt=new Prompt(getActivity(),vPaytime)
		          .setSureButton(getResources().getString(R.string.confirm),new View.OnClickListener(){
		          @Override public void onClick(View v){
		        	mLoading=new Loading(getActivity(),vPaytime);
		  	    	mLoading.setText("正在验证");
		  	        mLoading.show();
		        	proveOrderDetail();
		            }
		          }).setCloseButton(getResources().getString(R.string.close),null)
		          .setText(getResources().getString(R.string.printView_Order_prove_tips)).show();break;
		     case R.id.orderDetail_printCard:if(!isDestroy){
					// Printing needs an open printer and a loaded header, otherwise the printer
					// settings prompt is shown. mOrders is filled only by parseListJson, so in
					// local-table mode this branch does nothing.
					if(mPrinterSalesTicket!=null&&mPrinterSalesTicket.isOpenPrinter()){
						if(mOrders!=null&&mOrders.size()>0){
							printData(true);
						}
					}else askSettingPrinter(false);
				}break;
			case R.id.orderDetail_printBtn:if(!isDestroy){
					if(mPrinterSalesTicket!=null&&mPrinterSalesTicket.isOpenPrinter()){
						if(mOrders!=null&&mOrders.size()>0){
							printData(false);
						}
					}else askSettingPrinter(false);
				}break;
			// Brings Main to the front, then opens WindowActivity on the Returns page with this
			// order id. Request code 66666 comes back to onActivityResult, which takes no action
			// for it.
			case R.id.orderDetail_return:{//返货
				Intent intent=new Intent(getActivity(),Main.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				Intent returnsIntent=new Intent(getActivity(),WindowActivity.class);
				Bundle args=new Bundle();
				returnsIntent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY","Returns");
				returnsIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				if(!mOrderid.equals("")){args.putString("com.solritro.food.pages.Returns.PARAMS_ORDERID",""+mOrderid);}
				returnsIntent.putExtra("com.solritro.food.pages.WindowActivity.PARAMETER",args);
				startActivityForResult(returnsIntent,66666);
				getActivity().overridePendingTransition(R.anim.goin_right,0);
		    	break;
			}
		}}
	}
	}
	   
	/**
	 * Rows come straight from mDetail. getItem and getItemId return fixed placeholders, so code
	 * that needs a row must index mDetail itself.
	 */
	public class ListAdapter extends BaseAdapter{
		private Context mContext;
		private LayoutInflater mInflater;
		public ListAdapter(Context context){
			mContext=context;
			mInflater=LayoutInflater.from(mContext);
		}
		@Override public int getCount(){
			return mDetail!=null?mDetail.size():0;
		}
		@Override public Object getItem(int position){
			return null;
		}
		@Override public long getItemId(int position){
			return 0;
		}
		/**
		 * A recycled row keeps its TextViews in a ViewHolder stored as its tag, so only new rows
		 * are inflated and looked up.
		 */
		@Override public View getView(int position,View convertView,ViewGroup parent){
			if(!isDestroy&&mDetail!=null){
				ViewHolder holder;
				if(convertView==null){
					holder=new ViewHolder();
					convertView=mInflater.inflate(R.layout.sales_bill_detail_item,null);
					holder.vProdcode=(TextView)convertView.findViewById(R.id.orderDetailItem_prodcode);
					holder.vProdname=(TextView)convertView.findViewById(R.id.orderDetailItem_prodname);
					holder.vCount=(TextView)convertView.findViewById(R.id.orderDetailItem_count);
					holder.vFixprice=(TextView)convertView.findViewById(R.id.orderDetialItem_fixprice);
					holder.vWholeprice=(TextView)convertView.findViewById(R.id.orderDetailItem_wholeprice);
					holder.vAccount=(TextView)convertView.findViewById(R.id.orderDetailItem_account);
					convertView.setTag(holder);
				}else{
					holder=(ViewHolder)convertView.getTag();
				}
				String unit=CheapType.queryUnitStr(mDetail.get(position).getAsInteger("sd_unit"));
			    String prodcode=(""+mDetail.get(position).getAsString("sd_prodcode")).trim();
			    String prodname=(mDetail.get(position).getAsString("sd_prodname")).trim();
				// In exception mode the count comes from the local row's sd_sellamount; otherwise
				// it comes from the server's sd_amount.
				double count=0d;
				if(myState==SalesBill.WRONGBILL)
					count=mDetail.get(position).getAsDouble("sd_sellamount");
				else
					count=mDetail.get(position).getAsDouble("sd_amount");
				double fixprice=mDetail.get(position).getAsDouble("sd_sellprice");
				double paidprice=mDetail.get(position).getAsDouble("sd_paidprice");
				// The line total is the paid price times the count, rounded by doubleRound; for
				// example, a paid price of 3.5 and a count of 2 give 7.0.
				double account=doubleRound(paidprice*count);
				holder.vProdcode.setText(getCharSequenceUnNull(prodcode,holder.vProdcode));
				holder.vProdname.setText(""+prodname);
				holder.vCount.setText(getCharSequenceUnNull(Function.getFormatAmount(count),holder.vCount)+unit);
				holder.vFixprice.setText(getCharSequenceUnNull(moneySign+formatDouble(fixprice),holder.vFixprice));
				holder.vWholeprice.setText(getCharSequenceUnNull(moneySign+formatDouble(paidprice),holder.vWholeprice));
				holder.vAccount.setText(getCharSequenceUnNull(moneySign+formatDouble(account),holder.vAccount));
			}
			return convertView;
		}
		public final class ViewHolder{
			public TextView vProdcode;
			public TextView vProdname;
			public TextView vCount;
			public TextView vFixprice;
			public TextView vWholeprice;
			public TextView vAccount;
		}
	}
	/**
	 * The sure button is clickable only when the setting module permission has the system setting
	 * bit, and it opens the printer settings page.
	 */
	private void askSettingPrinter(boolean isNever){
		Bundle loginInfo=UserAuth.getLoginInfo();
		Boolean clickable=loginInfo.containsKey(Commission.MODULE_ID_SETTING+"")
				&&(loginInfo.getInt(Commission.MODULE_ID_SETTING+"")&Commission.SETTING_SYSTEM_SETTING)>0;
		
		mPrompt=new Prompt(getActivity(),vOrderid,clickable)
				.setSureButton(getResources().getString(R.string.sales_settingprinter),new View.OnClickListener(){
					@Override public void onClick(View v){
						Fragment fragment;
						fragment=null;
						SkipLeshua(fragment,new Bundle(),"PrinterSetting");
					}
				}).setNeverButton(getActivity().getResources().getString(R.string.donot_prompt),new View.OnClickListener(){
					@Override public void onClick(View v){
						UserAuth.closeWarnPrinter(7);
					}
				}).setCloseButton(getActivity().getResources().getString(R.string.close),null)
				.setText(getResources().getString(R.string.sales_ask_settingprinter));
		// Warning flag 7 controls the reconnect in PrinterSettingResult, and flag 9 controls the
		// failure prompt in contentPrinter. With isNever, the never button is replaced so that it
		// turns off flag 9 instead of 7.
		if(isNever)
		mPrompt.setNeverButton(getActivity().getResources().getString(R.string.donot_prompt),new View.OnClickListener(){
			@Override public void onClick(View v){
				UserAuth.closeWarnPrinter(9);
			}
		});
		mPrompt.show();
	}
	/**
	 * The fragment argument is overwritten with a new PrinterSetting. SETRESULT asks that page to
	 * send its result back, which arrives through setResults and PrinterSettingResult. While the
	 * page is shown, the title bar shows back instead of close.
	 */
	private void SkipLeshua(Fragment fragment,Bundle args,String className){
		args.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY",TAG);// 本类名称
        args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY",className);
		args.putString(TAG,TAG);// 本类名称
		fragment=new PrinterSetting();
		args.putBoolean("com.solritro.food.pages.PrinterSetting.SETRESULT",true);//接收返回值
		fragment.setArguments(args);
		//转换标题按钮。
		((Button)getActivity().findViewById(R.id.windowTop_close)).setVisibility(View.GONE);
		((Button)getActivity().findViewById(R.id.windowTop_back)).setVisibility(View.VISIBLE);
		((WindowActivity)getActivity()).showFragment(fragment,false);
	    getActivity().overridePendingTransition(R.anim.goin_right,0);
	}
	/**
	 * Acts only on results marked as coming from PrinterSetting. A successful setting with flag 7
	 * on schedules the delayed reconnect, and the bundle is cleared so the same result is not
	 * handled twice.
	 */
	private void PrinterSettingResult(Bundle bundle){Log.e(TAG,"PrinterSettingResult");
			if(bundle.containsKey("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY")&&bundle.getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY").equals("PrinterSetting")){
				if(bundle.containsKey("result")&&bundle.getBoolean("result")
						&&UserAuth.isWarnPrinter(7)){//需要重新连接打印机
					setConnectPrinterDelayMessage();
				}
				bundle.clear();
			}
	}
	/**
	 * The first print takes today's ticket number from the preferences and stores the next one. A
	 * reprint from this screen reuses the number, while the next order gets a new one.
	 */
	private void sendPrint(){
		if(!isDestroy&&mPrinterSalesTicket!=null){
			if(mOrderid_Num==0){
				String date=Function.getDateTime(1,null);
				int orderListNo=Function.getOrderListNo(getActivity().getApplicationContext(),date);
				PreferenceValues.setOrderListNo(getActivity().getApplicationContext(),date,orderListNo+1);
				mOrderid_Num=orderListNo;
			}
			ContentValues mPrint=getContent();
			Log.e("其它",mPrint.toString()+">?????>>>>");
			String orderid=mOrderid;
			Boolean isOpenMoneyBox=mIsOpenMoneyBox;//是否开钱箱
			// The item lines are turned into print rows keyed by serial and sent together with the
			// header. The 500 ms sleep afterwards keeps the Loading dialog up at least that long.
			if(mDetail!=null){
			LinkedHashMap<String,ContentValues> productData=getProduct();
			LinkedHashMap<String,ContentValues> products=productData;
			mPrinterSalesTicket.setOrderid(orderid);
			Log.e("其它2",products.toString());
			mPrinterSalesTicket.sendPrint(isOpenMoneyBox,mPrint,products);
			try{
		    Thread.sleep(500);
			}catch(InterruptedException e){
			   e.printStackTrace();
			}
		  }
		}
	}
	/**
	 * The bank slip is printed only when both ids are non-empty and printBankOrder is true;
	 * printData passes the header's mch_id and payorderid.
	 */
	private void sendPrintCard(String leposMerchantid,String leposOrderid,Boolean printBankOrder){
		if(!isDestroy&&mPrinterSalesTicket!=null){
			String orderid=mOrderid;
			mPrinterSalesTicket.setOrderid(orderid);
			if(!leposMerchantid.equals("")&&!leposOrderid.equals("")&&printBankOrder){
				mPrinterSalesTicket.setLeshuaIds(leposMerchantid,leposOrderid);
				mPrinterSalesTicket.printLeshuaOrder();
			}
			try{
			   Thread.sleep(500);
			 }catch(InterruptedException e){
			    e.printStackTrace();
			}
		}
	}
	/**
	 * Builds the ticket header from mOrders plus the store details in the login info. The store
	 * fields are added to an empty string, so a missing entry prints as the text null.
	 */
	private ContentValues getContent(){
		ContentValues cv=new ContentValues();
		Log.e("mOrdersmOrders",mOrders.toString());
		cv.put("paytype",mOrders.getAsInteger("paytype"));
		cv.put("ordertype",mOrders.getAsInteger("ordertype"));
		cv.put("so_orderid",mOrders.getAsString("so_orderid"));
		cv.put("orderlistno",mOrderid_Num);cv.put("paytime",mOrders.getAsString("paytime"));
		String cardno=mOrders.getAsString("cardno");

		// A null card number is sent as an empty string; any other card number is trimmed.
		if(cardno==null){cardno="";}else cardno=cardno.trim();

		cv.put("cardno",cardno);cv.put("sellamount",mOrders.getAsDouble("sellamount"));
		double totalprice=mOrders.getAsDouble("so_totalprice");
		cv.put("payprice",totalprice);
		cv.put("fraction",mOrders.getAsDouble("fraction"));cv.put("xjPrice",mOrders.getAsDouble("xjPrice"));
		// authdiscount was stored as a string by parseListJson; getAsDouble parses it into a
		// number here.
		cv.put("yhkPrice",mOrders.getAsDouble("yhkPrice"));cv.put("authdiscount",Double.valueOf(mOrders.getAsDouble("authdiscount")));
		double memdiscount=mOrders.getAsDouble("memdiscount");
		DoubleMethod.div(totalprice,memdiscount);
		cv.put("memdiscount",memdiscount);
		cv.put("dhScore",mOrders.getAsDouble("dhScore"));cv.put("dhPrice",mOrders.getAsDouble("dhPrice"));
		cv.put("sellprice",Double.valueOf(0d));cv.put("cheap",Double.valueOf(0d));
		cv.put("getprice",mOrders.getAsDouble("getprice"));cv.put("fracPrice",mOrders.getAsDouble("fracPrice"));
		Bundle loginInfo=UserAuth.getLoginInfo();
		cv.put("orderid",mOrderid);
		//店铺信息
		cv.put("storename",""+loginInfo.getString("storename"));
		cv.put("contact",""+loginInfo.getString("contact"));
		cv.put("mobile",""+loginInfo.getString("storeMobile"));
		cv.put("phone",""+loginInfo.getString("storePhone"));
		cv.put("address",""+loginInfo.getString("storeAddress"));
		return cv;
	}
	/**
	 * Turns each item line into a print row with an empty flavour entry and a flavour fee of 0.
	 */
	private LinkedHashMap<String,ContentValues> getProduct(){
		LinkedHashMap<String,ContentValues> mPrintData=new LinkedHashMap<String,ContentValues>();
		ContentValues product,print;
		for (int i=0;i<mDetail.size();i++) {
				product=mDetail.get(i);
				print=new ContentValues();
				print.put("pd_prodname",product.getAsString("sd_prodname"));
				print.put("pd_prodcode",product.getAsString("sd_prodcode"));
				print.put("pd_prodsn",product.getAsString("sd_prodsn"));
				print.put("pd_amount",product.getAsDouble("sd_amount"));
				print.put("pd_sellprice",product.getAsDouble("sd_sellprice"));
				print.put("pd_wholeprice",product.getAsDouble("sd_wholeprice"));
				//打印口味
				print.put("pd_material","");
				print.put("pd_materialfee",0d);		
				print.put("pd_discount",product.getAsDouble("sd_discount"));
				// Lines with an empty serial are left off the ticket. Each key adds the row index,
				// so serial A1 on rows 0 and 2 gives A1_0 and A1_2; repeated serials stay separate
				// and keep their list order.
				if (!print.getAsString("pd_prodsn").trim().equals("")) {
					String sn=print.getAsString("pd_prodsn").trim();
					mPrintData.put(sn+"_"+i,print);
				}
			}
		return mPrintData;
	}
	/**
	 * Marks the order paid in memory, then optionally in the local tables, using one timestamp for
	 * every field.
	 */
	private void updateStateSuccess(Boolean update,String pay_order_id){
		String datetime=Function.getDateTime();
		if(mWrong==null)mWrong=new ContentValues();
		mWrong.put("so_state",Integer.valueOf(Config._ORDER_STATE_SUCCESS));
		mWrong.put("so_paytime",datetime);
		mWrong.put("so_suctime",datetime);
		mWrong.put("so_freshtime",datetime);
		if(mPays==null)mPays=new ContentValues();
		if(pay_order_id!=null&&!pay_order_id.equals(""))
			mPays.put("sp_payorder",pay_order_id);
		// Only when update is true are the local tables written. The order table is always written
		// in that case, while the detail and pay tables are written only when mDetail exists.
		if(update){
			DatabaseHelper dh=getDh();
			ContentValues updateCv=new ContentValues();
			updateCv.put("so_state",Integer.valueOf(Config._ORDER_STATE_SUCCESS));
			updateCv.put("so_paytime",datetime);
			updateCv.put("so_suctime",datetime);
			updateCv.put("so_freshtime",datetime);
			ProductSellOrder.updateByOrderid(dh.getDb(),updateCv,mOrderid);//更新订单状态
			if(mDetail!=null){
				updateCv.clear();
				updateCv.put("sd_state",Integer.valueOf(Config._ORDER_STATE_SUCCESS));
				updateCv.put("sd_freshtime",datetime);
				ProductSellOrderDetail.updateByOrderid(dh.getDb(),updateCv,mOrderid);//更新订单详情表状态
				updateCv.clear();
				updateCv.put("sp_state",Integer.valueOf(Config._ORDER_STATE_SUCCESS));
				// sp_payorder gets the bank order number recorded in mPays above or the one
				// already there; an empty string is written when neither exists.
				updateCv.put("sp_payorder",mPays.containsKey("sp_payorder")?mPays.getAsString("sp_payorder"):"");
				updateCv.put("sp_paysuctime",datetime);
				updateCv.put("sp_freshtime",datetime);
				ProductSellOrderPay.updateByOrderid(dh.getDb(),updateCv,mOrderid);//更新订单支付表状态
			}
			dbDestory(dh);
		}
	}		
	
	/**查询乐刷实时接口 返回是否已经扣款成功
	 * @param orderid 本地订单号码
	 * @param match_id 乐刷商户号
	 * @param client_order_id 乐刷订单号id
	 */
	private BasicFragment.ResultClass checkOnLinePay(String orderid,String match_id,String client_order_id){
		// Returns result true with the pay order id in mesg only when the query reports a finished
		// charge. Every failure leaves result false, and mesg is -1 when the query answered but
		// the order did not meet the success check.
		ResultClass rc=new ResultClass();
		if(getActivity()!=null&&!isDestroy){
			// Ids may hold the text null, which string conversion produces from a missing value,
			// so that text is rejected like an empty id.
			if(match_id==null||match_id.equals("")||match_id.equals("null")){
				rc.result=false;
				rc.mesg="支付商户号错误";
			}else{
				if(client_order_id==null||client_order_id.equals("")||client_order_id.equals("null")){
					rc.result=false;
					rc.mesg="支付单号错误";
				}else{
					String leshuaInfo;
					
					String host=Ini._API_LESHUA_ORDER_URL;
					String act="statusquery";
					Map<String,Object> map=new HashMap<String,Object>();
			        map.put("cmd","QueryOrder");
			        map.put("merchant_id",match_id);
			        map.put("third_order_id",client_order_id);
			        // The sign is built from the same three fields that are posted, and is sent as
			        // the sign parameter.
			        String get=Function.getLeshuaOrderSignByThirdOrderId(map);
			        String postUrl=Function.getLeshuaOrderHttpGetUrl(act,Function.getLeshuaOrderSignP(map),get);
			      	logE(TAG,"checkOnLinePay urlStr ="+postUrl);
					List<NameValuePair> params=new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("act",act));
					params.add(new BasicNameValuePair("cmd","QueryOrder"));
			        params.add(new BasicNameValuePair("merchant_id",match_id));
			        params.add(new BasicNameValuePair("third_order_id",client_order_id));
			        params.add(new BasicNameValuePair("sign",get));
					
			        String result[]=HttpConnect.httpClientPost(host,params);
					logE(TAG,"checkOnLinePay result ="+Arrays.toString(result));
					//写入日志。
					LSLog mLSLog=LSLog.getInstance();
					// Each query is appended to a log file named after this class, together with
					// the login ids, the request ids and the raw response.
					mLSLog.setLogPathFileName(TAG+"_CheckOnlinePayOrder.txt");
					Bundle loginInfo=UserAuth.getLoginInfo();
		    		mLSLog.append("Merchantid -> "+(loginInfo==null||!loginInfo.containsKey("merchantid")?"":loginInfo.getInt("merchantid")));
		    		mLSLog.append("Storeid -> "+(loginInfo==null||!loginInfo.containsKey("storeid")?"":loginInfo.getInt("storeid")));
		    		mLSLog.append("User -> "+(loginInfo==null||!loginInfo.containsKey("user")?"":loginInfo.getString("user")));
		    		mLSLog.append("Deviceid -> "+(loginInfo==null||!loginInfo.containsKey("deviceid")?"":loginInfo.getString("deviceid")));
		    		mLSLog.append("orderid -> "+orderid);
		    		mLSLog.append("HttUrl -> "+host);
		    		mLSLog.append("merchant_id -> "+match_id);
		    		mLSLog.append("third_order_id -> "+client_order_id);
		    		mLSLog.append("HttpResponse -> "+Arrays.toString(result));
		    		mLSLog.doWrite();
		    		
			        // The response is parsed only when the connection status is 1 and a body
			        // exists; otherwise the connection error text is returned.
			        if(Integer.valueOf(result[0])==1&&result.length>1){//乐刷返回的信息
						Bundle http=JsonParser.parseHttpRes(result[1]);
						int httpState=http.getInt("state");
						leshuaInfo=http.getString("mesg");
						logE(TAG,"checkOnLinePay leshuaInfo ="+leshuaInfo);
						if(httpState!=1){
							rc.result=false;
							rc.mesg=leshuaInfo;
							// A lone | message becomes the not-charged text and then gets the
							// failure prefix, while an empty message becomes the not-charged text
							// on its own.
							if(rc.mesg.equals("|")) rc.mesg="银行未扣款";
							rc.mesg=rc.mesg.equals("")?"银行未扣款":"验证银行扣款失败，"+rc.mesg;
						}else{
							if(leshuaInfo==null||leshuaInfo.equals("null")){
								rc.result=false;
								rc.mesg="银行未扣款";
							}else{
								try{
									JSONObject jsonObj=new JSONObject(leshuaInfo);
									String state=new StringBuilder().append(jsonObj.has("state")?jsonObj.getString("state"):"").toString();
									String pay_order_id;
									if(jsonObj.has("pay_order_id"))
										pay_order_id=jsonObj.getString("pay_order_id");
									else pay_order_id="";
									// Success needs both a non-empty pay_order_id and a state
									// equal to 5; anything else returns -1 in mesg.
									if(pay_order_id==null||pay_order_id.equals("")||!state.equals("5")){
										rc.result=false;
										rc.mesg="-1";
									}else{
										rc.result=true;
										rc.mesg=pay_order_id;
									}
								}catch(JSONException e){
									rc.result=false;
									rc.mesg="验证银行扣款失败，数据信息错误";
									e.printStackTrace();
								}
							}
						}
					}else{
						rc.result=false;
						rc.mesg="连接服务器异常";
					}
				}
			}
		}else rc.result=false;
		return rc;
	}
	
	/**
	 * 会员卡下单接口 返回是否已经扣款成功
	 * @param orders {@link ProductSellOrder} 数据表
	 * @param pays {@link ProductSellOrderPay} 数据表
	 */
	@SuppressWarnings("null")
	private BasicFragment.ResultClass membershipCardPay(ContentValues orders,ContentValues pays){
		// Asks the chain server to take the balance part of the payment from the member card. The
		// request carries the pay row's order id, pay type and balance amount, plus the member
		// number.
		ResultClass rc=new ResultClass();
		if(getActivity()!=null&&!isDestroy){
			String updateSuc="扣除余额成功";
			rc.result=true;
			rc.mesg=updateSuc;
			String updateFail="扣除余额失败";
			Bundle loginInfo=UserAuth.getLoginInfo();
			// Empty order or pay rows, or missing login info, fail at once without sending a
			// request.
			if(orders==null||orders.size()==0||pays==null||pays.size()==0||loginInfo==null||loginInfo.size()<=0){
				rc.result=false;
				rc.mesg=updateFail;
			}else{
				JSONObject jsonObject=new JSONObject();
				int versioncode=Function.getVersionCode(getActivity());
				String versionname=Function.getVersionName(getActivity());
				String json=null,orderid="";
				try{
					jsonObject.put("appversion",""+versioncode+"_"+versionname);
					jsonObject.put("appos","android_pad_food");
					jsonObject.put("oper",loginInfo.getString("user"));
					jsonObject.put("deviceid",loginInfo.getString("deviceid"));
					jsonObject.put("merchantid",loginInfo.getInt("merchantid"));
					jsonObject.put("storeid",loginInfo.getInt("storeid"));
					String cardno=""+orders.getAsString("so_member");
					if(cardno.equals("null")) cardno="";
					orderid=pays.getAsString("sp_orderid");
					jsonObject.put("cli",orderid);
					jsonObject.put("pty",pays.getAsInteger("sp_paytype"));
					jsonObject.put("cdp",pays.getAsDouble("sp_balance"));
					jsonObject.put("mem",cardno);
					json=jsonObject.toString();
				}catch(JSONException e){
					e.printStackTrace();
				}catch(NullPointerException e){
					e.printStackTrace();
				}catch(IllegalStateException e){
					e.printStackTrace();
				}
				logE(TAG,"membershipCardPay json = "+json);
				if(json!=null){
					String act="membershipCardPay";
					String sign=Function.getSign(act,json);
					try{
						json=URLEncoder.encode(json,"UTF-8");
					}catch(UnsupportedEncodingException e){
						e.printStackTrace();
					}
					// Unlike the GET requests above, this one is posted as a form body built by
					// getPostParam, after signing the raw JSON.
					String postParams=Function.getPostParam(act,json,sign);
					logE(TAG,"membershipCardPay postParams = "+postParams);
					String result[]=HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN,postParams);
					logE(TAG,"membershipCardPay result = "+Arrays.toString(result));
					//写入日志。
					LSLog mLSLog=LSLog.getInstance();
					mLSLog.setLogPathFileName(TAG+"_MembershipCardPay.txt");
		    		mLSLog.append("Merchantid -> "+(loginInfo==null||!loginInfo.containsKey("merchantid")?"":loginInfo.getInt("merchantid")));
		    		mLSLog.append("Storeid -> "+(loginInfo==null||!loginInfo.containsKey("storeid")?"":loginInfo.getInt("storeid")));
		    		mLSLog.append("User -> "+(loginInfo==null||!loginInfo.containsKey("user")?"":loginInfo.getString("user")));
		    		mLSLog.append("Deviceid -> "+(loginInfo==null||!loginInfo.containsKey("deviceid")?"":loginInfo.getString("deviceid")));
		    		mLSLog.append("orderid -> "+orderid);
		    		mLSLog.append("HttUrl -> "+Ini._API_SERVER_CHAIN);
		    		mLSLog.append("HttpRequest -> "+postParams);
		    		mLSLog.append("HttpResponse -> "+Arrays.toString(result));
		    		mLSLog.doWrite();
		    		
					// The request and the response are logged before the result is checked, so a
					// failed call is also recorded.
					if(Integer.valueOf(result[0])!=1){
						rc.result=false;
						rc.mesg=updateFail+",连接失败。";
					}else{
						Bundle http=JsonParser.parseHttpRes(result[1]);
						int state=http.getInt("state");
						if(state!=1){
							rc.result=false;
							rc.mesg=http.getString("mesg");
							rc.mesg=updateFail+","+(rc.mesg.equals("")?"数据格式错误。":rc.mesg);
						}else{
							logE(TAG,"membershipCardPay mesg = "+http.getString("mesg"));
							rc.mesg=updateSuc;
						}
					}
				}else{
					rc.result=false;
					rc.mesg=updateFail+",数据处理异常。";
				}
			}
		}else rc.result=false;
		return rc;
	}
	
	/**
	 * 更新订单支付状态接口 返回是否已经更新成功
	 * @param orders {@link ProductSellOrder} 数据表
	 * @param pays {@link ProductSellOrderPay} 数据表
	 */
	private BasicFragment.ResultClass updateOrderState(ContentValues orders,ContentValues pays){
		// Sends the order as paid to the server, built from the local order and pay rows; the
		// status field always holds the success constant.
		ResultClass rc=new ResultClass();
		if(getActivity()!=null&&!isDestroy){
			if(orders==null||orders.size()==0||pays==null||pays.size()==0){
				rc.result=false;
				rc.mesg="订单信息错误";
			}else{
				rc.result=true;
				rc.mesg="更新销售订单状态成功";
				String updateFail="更新销售订单状态失败";
				Bundle loginInfo=UserAuth.getLoginInfo();
				JSONObject jsonObject=new JSONObject();
				int versioncode=Function.getVersionCode(getActivity());
				String versionname=Function.getVersionName(getActivity());
				String json=null;
				try{
					jsonObject.put("APPVERSION",""+versioncode+"_"+versionname);
					jsonObject.put("APPOS","android_pad_food");
					jsonObject.put("OPER",loginInfo.getString("user"));
					jsonObject.put("DEVICEID",loginInfo.getString("deviceid"));
					jsonObject.put("SO_MERCHANTID",loginInfo.getInt("merchantid"));
					jsonObject.put("SO_STOREID",loginInfo.getInt("storeid"));
					String cardno=""+orders.getAsString("so_member");
					if(cardno.equals("null")) cardno="";
					jsonObject.put("SO_ORDERID",orders.getAsString("so_orderid"));
					jsonObject.put("SO_STATUS",Config._ORDER_STATE_SUCCESS);
					jsonObject.put("SO_PAYTYPE",orders.getAsInteger("so_paytype"));
					jsonObject.put("SO_PAYTIME",orders.getAsString("so_paytime"));
					jsonObject.put("SO_TOTALPRICE",pays.getAsDouble("sp_totalprice"));
					jsonObject.put("SO_CASHPRICE",pays.getAsDouble("sp_cashprice"));
					jsonObject.put("SO_PAIDPRICE",pays.getAsDouble("sp_paidprice"));
					jsonObject.put("SO_CARDPRICE",pays.getAsDouble("sp_cardprice"));
					jsonObject.put("SO_INTEGRALPRICE",pays.getAsDouble("sp_integralprice"));
					jsonObject.put("SO_USEDINTEGRAL",pays.getAsInteger("sp_usedintegral"));
					jsonObject.put("SO_FRACTION",pays.getAsDouble("sp_fraction"));
					jsonObject.put("SO_CASHCHANGE",pays.getAsDouble("sp_cashchange"));
					jsonObject.put("SO_MEMBER",cardno);
					jsonObject.put("SO_PAYORDERID",pays.getAsString("sp_payorder"));
					jsonObject.put("MATCH_ID",pays.getAsString("sp_thirdmerchantid"));
					jsonObject.put("CLIENT_ORDER_ID",pays.getAsString("sp_apporderid"));
					jsonObject.put("SO_TITLE","");
					jsonObject.put("SO_CONTENT","");
					json=jsonObject.toString();
				}catch(JSONException e){
					e.printStackTrace();
					Log.e(TAG,"updateOrderState JSONException");
				}catch(NullPointerException np){
					System.out.println("updateOrderState->NullPointerException "+np.getMessage());
				}catch(IllegalStateException is){
					System.out.println("updateOrderState->IllegalStateException "+is.getMessage());
				}
				logE(TAG,"updateOrderState json = "+json);
				if(json!=null){
					String act="ExceptionOrderVerification";
					String sign=Function.getSign(act,json);
					try{
						json=URLEncoder.encode(json,"UTF-8");
					}catch(UnsupportedEncodingException e){
						e.printStackTrace();
					}
					String postParams=Function.getPostParam(act,json,sign);
					logE(TAG,"updateOrderState postParams = "+postParams);
					String result[]=HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN,postParams);
					logE(TAG,"updateOrderState result = "+Arrays.toString(result));
					//写入日志。
					LSLog mLSLog=LSLog.getInstance();
					mLSLog.setLogPathFileName(TAG+"_UpdateOrderState.txt");
		    		mLSLog.append("Merchantid -> "+(loginInfo==null||!loginInfo.containsKey("merchantid")?"":loginInfo.getInt("merchantid")));
		    		mLSLog.append("Storeid -> "+(loginInfo==null||!loginInfo.containsKey("storeid")?"":loginInfo.getInt("storeid")));
		    		mLSLog.append("User -> "+(loginInfo==null||!loginInfo.containsKey("user")?"":loginInfo.getString("user")));
		    		mLSLog.append("Deviceid -> "+(loginInfo==null||!loginInfo.containsKey("deviceid")?"":loginInfo.getString("deviceid")));
		    		mLSLog.append("HttUrl -> "+Ini._API_SERVER_CHAIN);
		    		mLSLog.append("HttpRequest -> "+postParams);
		    		mLSLog.append("HttpResponse -> "+Arrays.toString(result));
		    		mLSLog.doWrite();
		    		
					if(Integer.valueOf(result[0])!=1){
						rc.result=false;
						rc.mesg=updateFail+"：连接失败。";
					}else{
						Bundle http=JsonParser.parseHttpRes(result[1]);
						int state=http.getInt("state");
						// Server states 1 and -4 both count as success; any other state fails with
						// the server's message.
						if(state==1||state==-4){
							logE(TAG,"updateOrderState mesg = "+http.getString("mesg"));
						}else{
							rc.result=false;
							rc.mesg=http.getString("mesg");
							rc.mesg=updateFail+":"
									+(rc.mesg.equals("")?"数据格式错误。":rc.mesg);
						}
					}
				}else{
					rc.result=false;
					rc.mesg=updateFail+"：数据处理异常。";
				}
			}
		}else rc.result=false;
		return rc;
	}
	/**
	 * Creating a ThreadTask starts its thread at once; there is no separate start call, and
	 * nothing starts after destroy.
	 */
	private class ThreadTask{
		public ThreadTask(final int what,Bundle args){
			if(!isDestroy){
				// One task at a time: a reload (confirming a failed verify) replaces mPays and
				// mWrong, which a verify running beside it would then send without its pay order id.
				new Thread(new Runnable(){public void run(){synchronized(SalesBillDetail.this){if(!isDestroy){
					ResultClass rc=new ResultClass();
					rc.result=true;
					switch(what){
					// Loads the units first, then either the local rows in exception mode or
					// server pages until CurNum reaches TotNum. A failed page stops the loop and
					// keeps what was already parsed.
					case(ASYNCTASK_KEY_QUERYORDER):{
						        LodingUnit();
						        if(myState==SalesBill.WRONGBILL){
						        	queryWrong(mOrderid);
						        	queryProductList(mOrderid);
						        	queryPay(mOrderid);
						        	payAdd();
						        	wrongAdd();
						        }
							    else{
						        	rc=queryOrder();
						        	if(rc.result)
						        		parseListJson(rc.mesg);
						        	while(TotNum-CurNum>0){
						        		rc=queryOrder();
							        	if(rc.result)
							        		parseListJson(rc.mesg);
							        	else
							        		break;
						        	}
        			    }
						break;
					}
					case(CANCLE_ORDER):{
						rc=cancelOrder();//删除订单
				    break;}
					case(UPDATE_ORDER):{
						// The in-memory rows are always marked paid on success, but the local
						// tables are written only when the order is marked for push.
						rc=updateOrderState(mWrong,mPays);//重新更新状态。
						if(rc.result){
							Boolean update=mWrong.containsKey("so_push")&&mWrong.getAsInteger("so_push")==ProductSellOrder.VALUE_PUSH_YES?true:false;
							updateStateSuccess(update,"");
						}
					break;}
					case(PROVE_ORDER):{
						// Verification moves through stages recorded as bits in sp_paystate: the
						// bank charge, then the member balance, then the server update. Each stage
						// is saved locally as soon as it succeeds, so a later attempt skips the
						// stages already done.
						int paystate=mPays.containsKey("sp_paystate")?mPays.getAsInteger("sp_paystate"):0;
						String pay_order_id=mPays.containsKey("sp_payorder")?mPays.getAsString("sp_payorder"):"";
						// The third-party query runs only while the bank bit is clear. A confirmed
						// charge stores the pay order id and sets the bank bit both locally and in
						// mPays.
						if((paystate&ProductSellOrderPay.VALUE_PAYTYPE_MANY_BANK)<=0){
							logE(TAG,"PROVE_ORDER 1");
							rc=checkOnLinePay(mOrderid,mMatch_id,mOrderid_id);
							if(rc.result){
								logE(TAG,"PROVE_ORDER 2");
								pay_order_id=rc.mesg;
								mPays.put("sp_payorder",pay_order_id);
								updatePayState(mOrderid,paystate,ProductSellOrderPay.VALUE_PAYTYPE_MANY_BANK,pay_order_id);
								paystate+=ProductSellOrderPay.VALUE_PAYTYPE_MANY_BANK;
								mPays.put("sp_paystate",paystate);
							}
						}
						if((paystate&ProductSellOrderPay.VALUE_PAYTYPE_MANY_BANK)>0){
							int pst=mPays.containsKey("sp_paysubtype")?mPays.getAsInteger("sp_paysubtype"):0;
							// The balance stage applies only when the pay subtype includes the
							// balance bit; other orders go straight to the final update.
							Boolean isBalance=(pst&ProductSellOrderPay.VALUE_PAYTYPE_MANY_BALANCE)>0;//是否使用了余额支付
							if(isBalance){
								logE(TAG,"PROVE_ORDER 3");
								if((paystate&ProductSellOrderPay.VALUE_PAYTYPE_MANY_BALANCE)<=0){
									logE(TAG,"PROVE_ORDER 4");
									rc=membershipCardPay(mWrong,mPays);
									if(rc.result){
										updatePayState(mOrderid,paystate,ProductSellOrderPay.VALUE_PAYTYPE_MANY_BALANCE,null);
										paystate+=ProductSellOrderPay.VALUE_PAYTYPE_MANY_BALANCE;
										mPays.put("sp_paystate",paystate);
									}
								}
								if((paystate&ProductSellOrderPay.VALUE_PAYTYPE_MANY_BALANCE)>0){
									logE(TAG,"PROVE_ORDER 5");
								    // With push on, the local success update waits for the server
								    // update to succeed; without it, the local tables are updated
								    // at once.
								    if(mWrong.containsKey("so_push")&&mWrong.getAsInteger("so_push")==ProductSellOrder.VALUE_PUSH_YES){
								    	rc=updateOrderState(mWrong,mPays);
										if(rc.result){
											logE(TAG,"PROVE_ORDER 6");
											updateStateSuccess(true,pay_order_id);
										}
									}else{
						   				updateStateSuccess(true,pay_order_id);
									}
								}
							}else{//其他方式
								if(mWrong.containsKey("so_push")&&mWrong.getAsInteger("so_push")==ProductSellOrder.VALUE_PUSH_YES){
									rc=updateOrderState(mWrong,mPays);
									if(rc.result)
										updateStateSuccess(true,pay_order_id);
						        }else{
						   			updateStateSuccess(true,pay_order_id);
						        }
							}
						}
						// rc.what carries the final pay state so the UI can say which stages
						// finished, for example bank done but balance not.
						rc.what=paystate;
					break;}
					}
					runOnUiThread(what,rc);
				}}}}).start();
			}
		}
		/**UI线程操作*/
		private void runOnUiThread(final int what,final ResultClass rc){
			// Every task ends here: the Loading dialog and the progress overlay are removed before
			// the result is handled.
			if(getActivity()!=null&&!isDestroy)
			   getActivity().runOnUiThread(new Runnable(){public void run(){if(!isDestroy){
				   removeLoading();
				   hideProgress();
				   switch(what){
				   case(ASYNCTASK_KEY_QUERYORDER):{//订单信息
					   // In exception mode the header is shown only when item lines were found; in
					   // server mode it is shown only when the query succeeded and a header was
					   // parsed.
					   if(myState==SalesBill.WRONGBILL){
						   if(mDetail!=null&&mDetail.size()>0){
							   initOrderWrong();
							   setListAdapter();
						   }
					   }else{
						   if(rc.result&&mOrders!=null&&mOrders.size()>0){
							   initOrder();
							   setListAdapter();
						   }
					   }
					   break;
				   }
				   case(CANCLE_ORDER):{
					   // On success the screen closes with RESULT_OK; on failure the message is
					   // shown and the screen stays open.
					   if(rc.result){
						  showTips("删除订单成功!");
						  close();
					   }else{
							mPrompt=new Prompt(getActivity(),vPaytime)
								.setSureButton(getResources().getString(R.string.confirm),null)
								.setText(rc.mesg).show();
					   }
					   break;
				   }
				   case(UPDATE_ORDER):{
					   if(rc.result){
							showTips("更新状态成功!");
							close();
					   }else{
								mPrompt=new Prompt(getActivity(),vPaytime)
									.setSureButton(getResources().getString(R.string.confirm),null)
									.setText(rc.mesg).show();
					   }
					   break;
				   }
				   case(PROVE_ORDER):{
					   if(rc.result){
							showTips("验证订单付款成功!");
							close();
					   }else{
						    // The failure text lists the stages from rc.what. With the bank bit
						    // set, it says the bank charge is done and then reports the balance
						    // stage or the update stage; without that bit, only the bank check
						    // result is shown.
						    int paystate=rc.what;
							int pst=mPays.containsKey("sp_paysubtype")?mPays.getAsInteger("sp_paysubtype"):0;
							Boolean isBalance=(pst&ProductSellOrderPay.VALUE_PAYTYPE_MANY_BALANCE)>0;//是否使用了余额支付
							String mesg="";
							if((paystate&ProductSellOrderPay.VALUE_PAYTYPE_MANY_BANK)>0){
								mesg+="验证银行扣款："+"银行已扣款\n\r";
								if(isBalance){
									if((paystate&ProductSellOrderPay.VALUE_PAYTYPE_MANY_BALANCE)>0){
										mesg+="验证是否已从储值卡中扣除金额："+"已扣款\n\r";
										mesg+="更新订单状态："+rc.mesg;
									}else{
										mesg+="验证是否已从储值卡中扣除金额："+rc.mesg;
									}
								}else{
									mesg+="更新订单状态："+rc.mesg;
								}
							}else{
								mesg="验证银行扣款： "+rc.mesg;
							}
							mPrompt=new Prompt(getActivity(),vPaytime)
							.setSureButton(getResources().getString(R.string.confirm),new View.OnClickListener(){
								@Override
								public void onClick(View v){
									// Confirming reloads the order from the local tables, so the
									// next verify starts from the stored pay state.
									new ThreadTask(ASYNCTASK_KEY_QUERYORDER,null);
								}
							}).setText(mesg).show();
					   }
					   break;
				   }
				   }
			   }}});
		}
	}
}
