/*
 * Fetches the store's sale orders that still need printing from the server, skips any order
 * already in the local database, and prints each remaining order as receipt tickets. initSaleOrder
 * calls getListByNetWork, which posts a signed request and passes the returned array to
 * parseListJson. parseListJson loads one order at a time into mOrders and mDetail. For each copy,
 * getContent and getProduct turn those fields into a print header and a product map, and
 * printSaleOrder and send hand them to PrintLooper. mFreshtime carries the server's refresh time
 * from one poll to the next, and destroy sets isDestroy so that every later step returns early.
 */
package com.solritro.food.pages.lib;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DatabaseManager;
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.sql.MerchantUser;
import com.solritro.food.pages.sql.ProductSellOrder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrintCenter {
	private final String TAG = "PrintCenter";		// 声明日志标签
    /**
     * logE writes to the log only when this is true; with the declared false, nothing is logged.
     */
    private final Boolean isLog = false;			// 标志是否打印日志
    
    private Context mContext;						// 声明上下文
    private PrinterSalesTicket mPrinterSalesTicket;
    /**
     * Each querySalePersonByUser call replaces this list with the rows from
     * MerchantUser.queryByUser; getContent reads only the first row's mu_contact.
     */
    private List<ContentValues> mSaleUser;	// 业务员
    private List<ContentValues> mOperUser;	// 操作员

	
	/**
	 * Set by destroy and checked before printing, before building products and after the HTTP
	 * call; no code in this class sets it back to false.
	 */
	private boolean isDestroy = false;
	/**
	 * Passed to the first ticket in send; nothing in this class changes it from false.
	 */
	private Boolean mIsOpenMoneyBox = false;			// 标志是否开启钱箱
	/**
	 * Header fields of the order currently being printed; parseListJson replaces it for each new
	 * order and getContent reads it.
	 */
	private ContentValues mOrders = new ContentValues();	// 存储订单
	/**
	 * Detail rows of the current order; parseListJson clears and refills it for each order, and
	 * getProduct reads it.
	 */
	private List<ContentValues> mDetail = new ArrayList<ContentValues>();
	/**
	 * Refresh time from the first element of the last server response, sent as OS_FRESHTIME on the
	 * next poll; destroy resets it to an empty string.
	 */
	private String mFreshtime = "";	// 更新时间 
	/**
	 * Ticket sequence number for the current order, read from Function.getOrderListNo just before
	 * its copies print, so every copy carries the same number.
	 */
	private int mOrderListNo;
	
	public PrintCenter(Context context) {
		this.mContext = context;
		// Fetched with an empty second argument; initSaleOrder fetches it again before each poll.
		mPrinterSalesTicket = PrinterSalesTicket.getInstance(mContext, "");
	}
	

	/**
	 * 打印回调
	 * @param cv 订单头
	 * @param list 订单体
	 */
	private void printSaleOrder(ContentValues cv, LinkedHashMap<String,ContentValues> list, int pn) {
		// Returns silently if the object was destroyed, has no printer, or the printer is not
		// open. Both branches below call send, so the printer type does not change what gets
		// printed.
		if(isDestroy) return ;
		if(mPrinterSalesTicket == null) return;
		if(!mPrinterSalesTicket.isOpenPrinter()) return;
		if(mPrinterSalesTicket.isBlue())
			printSaleOrder_blue(cv, list,pn);
		else 
			printSaleOrder_usb(cv, list,pn);
	}

	private void printSaleOrder_blue(ContentValues cv, LinkedHashMap<String,ContentValues> list, int pn){
		send(cv, list,pn);
	}
	
	private void printSaleOrder_usb(ContentValues cv, LinkedHashMap<String,ContentValues> list, int pn){
		send(cv, list,pn);
	}
	
	/**
	 * 发送打印信息第一条是订单头，第二条是订单体 
	 * @param cv 订单头
	 * @param list 订单体
	 */
	private void send(ContentValues cv, LinkedHashMap<String,ContentValues> list, int pn) {
		// Does nothing for an empty header or an empty product map, so an order whose products all
		// lack a serial number prints nothing.
		if(isDestroy) return ;
		if(mPrinterSalesTicket == null) return;
		if(cv == null || cv.size() == 0) return;
		if(list == null || list.size() == 0) return ;
		String orderid = cv.getAsString("so_orderid");
		// paytype falls back to 0 when absent, and the card amount falls back to 0; both only
		// decide whether the second ticket prints.
		int paytype = (cv.containsKey("paytype"))?cv.getAsInteger("paytype") : 0;
		double yhkprice = (cv.containsKey("card"))?cv.getAsDouble("card") : 0;
		
		String mch_id = (cv.containsKey("mch_id"))?cv.getAsString("mch_id"):"";
		String payorderid = (cv.containsKey("payorderid"))?cv.getAsString("payorderid"):"";
		
		
		// The first ticket (module 1) carries the order header and products. initLooper is called
		// right before the static print, so each job is set up before it is printed.
		PrintLooper pl1 = new PrintLooper();
		pl1.setOrderid(orderid);
		pl1.setIsOpenMoneyBox(mIsOpenMoneyBox);
		pl1.setSaleOrder(cv,list);
		pl1.setModule(1);
		PrintLooper.initLooper(pl1, true);
		PrintLooper.print();
		//----打印第二张小票------ 乐刷对账
		if((paytype == 3 || (paytype == 4 && yhkprice > 0)) && pn == 0){
			// The order text comes from mPrinterSalesTicket using the merchant id and payment
			// order id taken from the header; both are empty strings when absent.
			String leshuastr = mPrinterSalesTicket.getLeshuaOrderInfo(mch_id, payorderid, "");
			PrintLooper plooper = new PrintLooper();
			plooper.setLeshuaIds(mch_id, payorderid);
			plooper.setLeshuaOrderStr(leshuastr);
			plooper.setIsOpenMoneyBox(false);
			// The second ticket uses module 5 and never opens the money box.
			plooper.setModule(5);
			PrintLooper.initLooper(plooper, true);
			PrintLooper.print();
		}
		try {
			// A 50 ms pause follows every send, so consecutive copies and orders are spaced apart.
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 构建打印订单
	 * @return ContentValues;订单头
	 */
	private ContentValues getContent(){
		// Copies mOrders into the key names the print header uses. All puts share one try, so a
		// missing key that fails unboxing or the subtraction skips every put after it and returns
		// a partial header.
		ContentValues cv = new ContentValues();
		try{
			cv.put("paytype", mOrders.getAsInteger("paytype"));								//支付方式
			cv.put("ordertype", mOrders.getAsInteger("so_ordertype"));					//订单来源
			cv.put("so_orderid", mOrders.getAsString("so_orderid"));						//订单号
			cv.put("paytime", mOrders.getAsString("paysuctime"));							//成交时间
			cv.put("member", mOrders.getAsString("member"));								//会员
			String cardno = mOrders.getAsString("mm_cardno");
			cardno=(cardno==null)?"":cardno.trim();
			cv.put("cardno", cardno);														//卡号
			cv.put("sellamount", mOrders.getAsDouble("so_amount"));						//销售数量
			// doubleValue() needs the key to be present. parseListJson always stores
			// so_totalprice, authdiscount and memdiscount, so on that path these succeed.
			cv.put("payprice", mOrders.getAsDouble("so_totalprice").doubleValue());			//实付金额
			cv.put("fraction", mOrders.getAsDouble("fraction"));							//抹零金额
			cv.put("xjPrice", mOrders.getAsDouble("cash"));								//现金支付
			cv.put("yhkPrice", mOrders.getAsDouble("card"));								//银行卡支付
			cv.put("authdiscount", mOrders.getAsDouble("authdiscount").doubleValue());		//授权折扣
			cv.put("memdiscount", mOrders.getAsDouble("memdiscount").doubleValue());		//会员折扣
			cv.put("dhScore", mOrders.getAsDouble("usedintegral"));						//积分可用积分数量
			cv.put("dhPrice", mOrders.getAsDouble("integralprice"));						//积分可抵现金
			// Sale amount and discount amount are always printed as 0.0.
			cv.put("sellprice", 0.0);														//销售金额
			cv.put("cheap", 0.0);															//优惠金额
			cv.put("getprice", mOrders.getAsDouble("paidprice"));							//实收金额
			cv.put("fracPrice", mOrders.getAsDouble("cashchange"));						//找零金额
			cv.put("debtprice", mOrders.getAsDouble("so_debtprice"));			// 拖欠金额
			cv.put("debtpstat", mOrders.getAsInteger("so_debtpstat"));			// 清结状态
			// Passes the order's total debt and this order's own debt to DoubleMethod.sub; the
			// result is printed as totaldebtprice.
			Double totaldebtprice = DoubleMethod.sub(mOrders.getAsDouble("totaldebtprice"),mOrders.getAsDouble("so_debtprice"));
			cv.put("totaldebtprice", totaldebtprice);
			cv.put("mch_id", mOrders.getAsString("mch_id"));
			cv.put("payorderid", mOrders.getAsString("payorderid"));
	        
			
			// Store name and contact details come from the login bundle; each one is an empty
			// string when the bundle or its key is missing.
			Bundle b = UserAuth.getLoginInfo();
			cv.put("orderid", mOrders.getAsString("so_orderid"));				//订单号
			cv.put("storename" ,(b != null && b.containsKey("storename")?""+b.getString("storename"):""));	//门店名称
			cv.put("mobile", (b != null && b.containsKey("storeMobile")?""+b.getString("storeMobile"):""));		//手机
			cv.put("phone", (b != null && b.containsKey("storePhone")?""+b.getString("storePhone"):""));		//电话
			cv.put("address", (b != null && b.containsKey("storeAddress")?""+b.getString("storeAddress"):""));	//地址

			// Replaces mOperUser with a fresh lookup, then uses the first row's contact name, or
			// an empty string when no row matches.
			this.queryOperPersonByUser(mOrders.getAsString("so_operuser"));
			String userContact = (mOperUser != null && mOperUser.size() > 0)?mOperUser.get(0).getAsString("mu_contact"):"";
			cv.put("userContact", userContact);													//操作员姓名
			cv.put("contact", mOrders.getAsString("so_operuser"));							//操作员
			this.querySalePersonByUser(mOrders.getAsString("so_salesperson"));
			String salesperson = (mSaleUser != null && mSaleUser.size() > 0)?mSaleUser.get(0).getAsString("mu_contact"):"";
			// Printed as the contact name, a space, then the username; when no user row matches,
			// the line starts with the space.
			cv.put("salespersion", salesperson+" "+mOrders.getAsString("so_salesperson"));	//业务员
			cv.put("remark", mOrders.getAsString("so_remark"));							//备注
			cv.put("orderlistno", mOrderListNo);
		}catch(NullPointerException np){
			np.printStackTrace();
		}
		return cv;
	}
	
	/**
	 * 构建打印订单详情
	 * @return LinkedHashMap<String,ContentValues>;订单详情
	 */
	private LinkedHashMap<String,ContentValues> getProduct(){
		// Returns an empty map once destroyed. Otherwise the map is keyed by product serial number
		// and keeps the order of mDetail.
		LinkedHashMap<String,ContentValues> mPrintData = new LinkedHashMap<String,ContentValues>();
		if(isDestroy) return mPrintData;
		if(mDetail != null){
			for(int i = 0; i < mDetail.size(); i ++){
				try{
					ContentValues pdcv = mDetail.get(i);
					ContentValues cv = new ContentValues();
					cv.put("pd_prodname", pdcv.getAsString("sd_prodname"));
					cv.put("pd_prodcode", pdcv.getAsString("sd_prodcode"));
					cv.put("pd_prodsn", pdcv.getAsString("sd_prodsn"));
					cv.put("pd_amount", pdcv.getAsDouble("sd_amount"));		//销售数量
					cv.put("pd_sellprice", pdcv.getAsDouble("sd_sellprice"));
					cv.put("pd_wholeprice", pdcv.getAsDouble("sd_wholeprice"));
					cv.put("pd_material", "");
					cv.put("pd_materialfee", 0.0);
					cv.put("pd_discount", pdcv.getAsDouble("sd_discount"));
					cv.put("pd_totalprice", pdcv.getAsDouble("sd_subtotal"));
					cv.put("authcode", pdcv.getAsString("sd_authcode"));
					cv.put("authdiscount", pdcv.getAsDouble("sd_authdiscount"));
					// singlediscfee holds the line subtotal, because parseListJson copies
					// sd_subtotal into it.
					cv.put("singlediscfee", pdcv.getAsDouble("singlediscfee"));
					cv.put("pb_attrval1",pdcv.getAsString("pb_attrval1"));
					cv.put("pb_attrval2",pdcv.getAsString("pb_attrval2"));
						// Rows with an empty serial number are left out. A later row with the same
						// serial number replaces the value but keeps the first row's place in the
						// LinkedHashMap. A null serial number throws here, and the catch skips
						// that row.
						if(!pdcv.getAsString("sd_prodsn").equals(""))
							mPrintData.put(""+pdcv.getAsString("sd_prodsn"),cv);
					
				}catch(NullPointerException np){
					np.printStackTrace();
				}
			}
		}
		return mPrintData;
	}
	
	private void querySalePersonByUser(String username){
		// The list created here is replaced at once by the query result. The database is fetched
		// and then closed around each lookup.
		if(mSaleUser == null) 
			mSaleUser = new ArrayList<ContentValues>();
		DatabaseHelper dh = this.getDh();
		mSaleUser = MerchantUser.queryByUser(dh.getDb(), username);
		this.dbDestory();
	}
	
	private void queryOperPersonByUser(String username){
		// Same pattern as the salesperson lookup, storing the result in mOperUser.
		if(mOperUser == null) 
			mOperUser = new ArrayList<ContentValues>();
		DatabaseHelper dh = this.getDh();
		mOperUser = MerchantUser.queryByUser(dh.getDb(), username);
		this.dbDestory();
	}
	
	public void initSaleOrder() {
        // The printer instance is refreshed only when a context exists, but getListByNetWork runs
        // either way, sending the last stored refresh time.
        if(mContext != null)
            mPrinterSalesTicket = PrinterSalesTicket.getInstance(mContext, "");
        	getListByNetWork(mFreshtime);
    }
	
	/**
	 * 访问网络获取待打印的销售列表
	 */
    private String getListByNetWork(String freshtime){
    	// Returns null when the list was fetched and parsed, or a failure message otherwise.
    	String mesg = null;
    	String SUBMITFAIL = "加载列表失败";
    	Bundle login = UserAuth.getLoginInfo();
    	// Without a login or a context, returns a status message and sends no request.
    	if(login == null || login.size() == 0) return "已退出登录";
    	if(mContext == null) return "服务已退出";
    	
    	// 组装JSON数据 
		JSONObject jsonObject = new JSONObject();
		int versioncode = Function.getVersionCode(mContext);
		String versionname = Function.getVersionName(mContext);
		String string = null;

		try {
			// Joins version code and name with an underscore; for example, code 12 and name "1.2"
			// give "12_1.2".
			jsonObject.put("APPVERSION",String.valueOf(versioncode) + "_" + versionname);
			jsonObject.put("APPOS", "android_pad_food");
			jsonObject.put("OPER", login.getString("user"));
			jsonObject.put("DEVICEID", login.getString("deviceid"));
			jsonObject.put("OS_MERCHANTID", login.getInt("merchantid"));
			jsonObject.put("OS_STOREID", login.getInt("storeid"));
			jsonObject.put("OS_FRESHTIME", freshtime);
			string = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			string = null;
		} catch(NullPointerException np) {
            System.out.println("getListByNetWork->NullPointerException "+np.getMessage());
        	string = null;
        } catch(IllegalStateException is) {
            System.out.println("getListByNetWork->IllegalStateException "+is.getMessage());
            string = null;
        }
		this.logE(TAG, "getListByNetWork json = "+string);
		if(string != null){
			String act = "querySaleListToPrint";
			// The signature is computed over the raw JSON text, before URL encoding.
			String signature = Function.getSign(act, string);
			try {
				string = URLEncoder.encode(string, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String param = Function.getPostParam(act, string, signature);
			// res[0] is read as the connection status and res[1] as the response body.
			String[]  res = HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN, param);
			this.logE(TAG, "getListByNetWork result = "+Arrays.toString(res));
			// These checks run after the request returns, so a destroy or a closed printer during
			// the request discards the response and leaves mesg null.
			if(isDestroy) return mesg;
			if(mPrinterSalesTicket == null) return mesg;
			if(!mPrinterSalesTicket.isOpenPrinter()) return mesg; 
			// Any status other than 1 becomes a connection failure message.
			if (Integer.valueOf(res[0]) != 1) {
				mesg = SUBMITFAIL+"：连接服务器失败。";
			}else{
				Bundle b = JsonParser.parseHttpRes(res[1]);
				int state = b.getInt("state");
				if(state != 1){
					String er = b.getString("mesg");
					// An empty server message produces SUBMITFAIL, "：", then "，数据格式错误".
					mesg = SUBMITFAIL+"："+(er.equals("")?"，数据格式错误":er);
				}else {
					// On state 1, the mesg field holds the JSON array text of refresh time and
					// orders.
					parseListJson(b.getString("mesg"));
				}
				b.clear();
			}
		}else{
			// Reached when building the request JSON threw, so no request is sent.
			mesg = SUBMITFAIL+"：数据解析异常。";
		}
		return mesg;
    }
    
    /**
     * 解析销售订单返回数据，打印本地没有的订单
     * @param string
     */
    private void parseListJson(String string){
		// Element 0 carries only the new refresh time, and every later element is one order. A
		// JSONException or NullPointerException in any entry ends processing of all remaining
		// entries, while the refresh time stays updated.
		try {
			JSONArray jsonArr = new JSONArray(string);
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject jsonObj = jsonArr.getJSONObject(i);
				if(i==0){//更新时间
					mFreshtime = jsonObj.getString("freshtime");
				} else {
					// The previous order's fields are cleared before each entry, so an order found
					// locally leaves mOrders empty.
					if(mOrders == null) 
						mOrders = new ContentValues();
					else 
						mOrders.clear();
					
					String so_orderid = jsonObj.getString("so_orderid");
					// Orders already stored locally are skipped and not printed.
					List<ContentValues> mList = this.getLocalOrder(so_orderid);
					if(mList == null || mList.size() == 0){
						ContentValues cv = new ContentValues();
						cv.put("so_orderid", so_orderid);
						cv.put("so_addtime", jsonObj.getString("so_addtime"));
						// Each numeric field passes through ValidData first. Invalid prices and
						// amounts fall back to 0; discounts fall back to 1.0.
						cv.put("so_totalprice", (ValidData.validPrice(jsonObj.getString("so_totalprice")))?Double.valueOf(jsonObj.getString("so_totalprice")):0.0);
						cv.put("totalprice", (ValidData.validPrice(jsonObj.getString("totalprice")))?Double.valueOf(jsonObj.getString("totalprice")):0.0);
						// The raw fraction string is kept under so_fraction, and the parsed value
						// is stored as fraction below.
						cv.put("so_fraction", jsonObj.getString("fraction"));	// 抹零暂存
						if(ValidData.validAmount(jsonObj.getString("so_amount")))
							cv.put("so_amount", Double.valueOf(jsonObj.getString("so_amount")));
						else
							cv.put("so_amount", 0);
						cv.put("so_operuser", jsonObj.getString("so_operuser"));
						cv.put("mm_cardno", jsonObj.getString("mm_cardno"));
						cv.put("member", jsonObj.getString("member"));
						cv.put("memdiscount", (ValidData.validPrice(jsonObj.getString("memdiscount")))?Double.valueOf(jsonObj.getString("memdiscount")):1.0);
						cv.put("card", (ValidData.validPrice(jsonObj.getString("card")))?Double.valueOf(jsonObj.getString("card")):0.0);
						cv.put("paytype", (ValidData.validDigits(jsonObj.getString("paytype")))?Integer.valueOf(jsonObj.getString("paytype")):0);
						cv.put("so_ordertype", (ValidData.validDigits(jsonObj.getString("so_ordertype")))?Integer.valueOf(jsonObj.getString("so_ordertype")):0);
						cv.put("paysuctime", jsonObj.getString("paysuctime"));
						cv.put("fraction", (ValidData.validPrice(jsonObj.getString("fraction")))?Double.valueOf(jsonObj.getString("fraction")):0.0);
						cv.put("cash", (ValidData.validPrice(jsonObj.getString("cash")))?Double.valueOf(jsonObj.getString("cash")):0.0);
						cv.put("authdiscount", (ValidData.validPrice(jsonObj.getString("authdiscount")))?Double.valueOf(jsonObj.getString("authdiscount")):1.0);
						// An invalid value stores Integer 0 rather than a Double;
						// ContentValues.getAsDouble converts a Number when getContent reads it.
						cv.put("usedintegral", (ValidData.validAmount(jsonObj.getString("usedintegral")))?Double.valueOf(jsonObj.getString("usedintegral")):0);
						cv.put("integralprice", (ValidData.validPrice(jsonObj.getString("integralprice")))?Double.valueOf(jsonObj.getString("integralprice")):0.0);
						cv.put("paidprice", (ValidData.validPrice(jsonObj.getString("paidprice")))?Double.valueOf(jsonObj.getString("paidprice")):0.0);
						cv.put("cashchange", (ValidData.validPrice(jsonObj.getString("cashchange")))?Double.valueOf(jsonObj.getString("cashchange")):0.0);
						
						// 拖欠
						cv.put("so_debtprice", (ValidData.validPrice(jsonObj.getString("so_debtprice")))?Double.valueOf(jsonObj.getString("so_debtprice")):0.0);
						cv.put("so_debtpstat", (ValidData.validDigits(jsonObj.getString("so_debtpstat")))?Integer.valueOf(jsonObj.getString("so_debtpstat")):0);
						cv.put("totaldebtprice", (ValidData.validPrice(jsonObj.getString("totaldebtprice")))?Double.valueOf(jsonObj.getString("totaldebtprice")):0.0);
						cv.put("so_operuser", jsonObj.getString("so_operuser"));
						cv.put("so_salesperson", jsonObj.getString("so_salesperson"));
						if(jsonObj.has("so_remark")){
							cv.put("so_remark", ""+jsonObj.getString("so_remark"));
						} else cv.put("so_remark", "");
						
						cv.put("mch_id", jsonObj.getString("mch_id"));
						cv.put("payorderid", jsonObj.getString("payorderid"));
						mOrders = cv;
						
						// 订单详情
						JSONArray detail = new JSONArray(jsonObj.getString("so_orderdetail"));
						if(mDetail == null) 
							mDetail = new ArrayList<ContentValues>();
						else 
							mDetail.clear();
						
						for(int j = 0; j < detail.length(); j ++){
							ContentValues detailRow = new ContentValues();
							detailRow.put("sd_wholeamount", (ValidData.validAmount(detail.getJSONObject(j).getString("sd_wholeamount")))?Double.valueOf(detail.getJSONObject(j).getString("sd_wholeamount")) : 0);
							detailRow.put("sd_sellprice", (ValidData.validPrice(detail.getJSONObject(j).getString("sd_sellprice")))?Double.valueOf(detail.getJSONObject(j).getString("sd_sellprice")):0.0);
							detailRow.put("pb_attrkey1", detail.getJSONObject(j).getString("pb_attrkey1"));
							detailRow.put("pb_attrkey2", detail.getJSONObject(j).getString("pb_attrkey2"));
							detailRow.put("pb_attrval1", detail.getJSONObject(j).getString("pb_attrval1"));
							detailRow.put("pb_attrval2", detail.getJSONObject(j).getString("pb_attrval2"));
							detailRow.put("sd_authcode", detail.getJSONObject(j).getString("sd_authcode"));
							detailRow.put("sd_costprice", (ValidData.validPrice(detail.getJSONObject(j).getString("sd_costprice")))?Double.valueOf(detail.getJSONObject(j).getString("sd_costprice")):0.0);
							detailRow.put("sd_prodcode", detail.getJSONObject(j).getString("sd_prodcode"));
							detailRow.put("sd_prodsn", detail.getJSONObject(j).getString("sd_prodsn"));
							detailRow.put("sd_amount", (ValidData.validAmount(detail.getJSONObject(j).getString("sd_amount")))?Double.valueOf(detail.getJSONObject(j).getString("sd_amount")) : 0);
							detailRow.put("sd_orderid", detail.getJSONObject(j).getString("sd_orderid"));
							detailRow.put("sd_discount", (ValidData.validPrice(detail.getJSONObject(j).getString("sd_discount")))?Double.valueOf(detail.getJSONObject(j).getString("sd_discount")):1.0);
							detailRow.put("sd_paidprice", (ValidData.validPrice(detail.getJSONObject(j).getString("sd_paidprice")))?Double.valueOf(detail.getJSONObject(j).getString("sd_paidprice")):0.0);
							detailRow.put("sd_wholeprice", (ValidData.validPrice(detail.getJSONObject(j).getString("sd_wholeprice")))?Double.valueOf(detail.getJSONObject(j).getString("sd_wholeprice")):0.0);
							detailRow.put("sd_prodname", detail.getJSONObject(j).getString("sd_prodname"));
							detailRow.put("sd_subtotal", (ValidData.validPrice(detail.getJSONObject(j).getString("sd_subtotal")))?Double.valueOf(detail.getJSONObject(j).getString("sd_subtotal")):0.0);
							detailRow.put("sd_unit", (ValidData.validDigits(detail.getJSONObject(j).getString("sd_unit")))?Integer.valueOf(detail.getJSONObject(j).getString("sd_unit")):0);
							detailRow.put("sd_authcode", detail.getJSONObject(j).getString("sd_authcode"));
							detailRow.put("sd_authdiscount", (ValidData.validPrice(detail.getJSONObject(j).getString("sd_authdiscount")))?Double.valueOf(detail.getJSONObject(j).getString("sd_authdiscount")):1.0);
							// Reads back the subtotal just stored, so singlediscfee always equals
							// sd_subtotal.
							detailRow.put("singlediscfee", detailRow.getAsDouble("sd_subtotal"));
							mDetail.add(detailRow);
						}
						// These returns exit the whole method, so the remaining orders in this
						// response are neither checked nor printed.
						if(mPrinterSalesTicket == null) return;
						if(!mPrinterSalesTicket.isOpenPrinter()) return;
						if(mOrders != null && mOrders.size() > 0 
								&& mDetail != null && mDetail.size() > 0){
							// The copy count defaults to 1 and is taken from the login bundle when
							// it has prt; a value of 0 prints nothing.
							int prt = 1;
							if(UserAuth.getLoginInfo() != null && UserAuth.getLoginInfo().containsKey("prt")){
								prt = UserAuth.getLoginInfo().getInt("prt");
							}
							// The stored counter is bumped before printing. For example, if
							// getOrderListNo gives 5, this order prints 5 and 6 is saved for the
							// next order on that date.
							String date = Function.getDateTime(1,null);
							mOrderListNo = Function.getOrderListNo(mContext, date);
							PreferenceValues.setOrderListNo(mContext, date, mOrderListNo+1);
							for(int m =0; m<prt; m++){
								// Each copy rebuilds the header and products, repeating both user
								// lookups; m is passed as pn so only copy 0 can add the second
								// ticket.
								this.printSaleOrder(this.getContent(), this.getProduct(),m);
							}
						}
					}else{
						mList.clear();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Opens the database, looks up rows with this order id, then closes it before returning.
     */
    private List<ContentValues> getLocalOrder(String orderid){
    	DatabaseHelper dh = this.getDh();
		List<ContentValues> mResult = ProductSellOrder.queryByOrderid(dh.getDb(), orderid);
		this.dbDestory();
		return mResult;
    }
    
	protected DatabaseHelper getDh(){
		// Protected so that subclasses can supply another database source.
		return DatabaseManager.getInstance(mContext);
	}
	
	protected void dbDestory(){
		DatabaseManager.dbDestory();
	}
	
	/**
     * 销毁，清空缓存数据
     */
    public void destroy() {
    	// Setting the flag and dropping the printer makes the running poll and any later calls
    	// return early. The cached lists are cleared, but the object stays marked destroyed.
    	isDestroy = true;
    	mPrinterSalesTicket = null;
    	mFreshtime = "";
    	if(mSaleUser != null) mSaleUser.clear();
    	if(mOperUser != null) mOperUser.clear();
    	if(mOrders != null) mOrders.clear();
    	if(mDetail != null) mDetail.clear();
    }
    
    private void logE(String tag,String s){
        // Used only for the request JSON and the HTTP result in getListByNetWork.
        if (isLog) {Log.e(tag,s);}
    }
}
