/*
 * Drives the sales-ticket printer chosen in the printer settings, stored as one comma-joined
 * preference string. connectPrinter creates either a Bluetooth printer, which this class formats
 * with DapuPrinter and writes to directly, or a USB SmartPrinter, which formats its own tickets.
 * One shared instance is kept in UserAuth, and connecting must succeed before any sendPrint,
 * printLeshuaOrder or operMoneyBox call has an effect. Card-payment slips are fetched by
 * getLeshuaOrderInfo with the ids set beforehand and printed in two copies.
 */
package com.solritro.food.pages.lib;

import ObmeRio.PRTAndroidPrint;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.sql.ProductSellOrder;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 销售小票打印机：连接打印机设置里保存的打印机(getPrinterInfo)，打印销售小票、乐刷银行卡小票，打开钱箱。
 * 蓝牙(大谱)打印机在这里直接驱动，USB打印机经SmartPrinter。
 * 打印机信息：[0]型号 [1]连接方式(USB/Bluetooth/WiFi) [2]USB vendor id或蓝牙地址 [3]USB product id
 */
public class PrinterSalesTicket {
	/**
	 * These preference file and key names hold the saved printer info, so changing them would lose
	 * existing settings.
	 */
	private static final String SP_NAME = "com.solritro.food.pages.lib.PrinterSalesTicket";
	private static final String KEY_PRINTER = "com.solritro.food.pages.lib.PrinterSalesTicket.KEY_PRINTER";
	/**
	 * Every text sent through send() is encoded with this charset before being written.
	 */
	private static final String printCodePage = "gb2312";//打印编码格式

	private Context mContext;
	private SmartPrinter mSmartPrinter;			// USB打印机
	private PRTAndroidPrint mBluePrinter;		// 蓝牙打印机
	private String mOrderid = "";
	private String mLeshuaMerchantid = "";
	private String mLeshuaOrderid = "";

	public PrinterSalesTicket(Context context, String name) {
		this.mContext = context;
	}

	/** 当前登录共用的打印机 */
	public static synchronized PrinterSalesTicket getInstance(Context context, String name) {
		PrinterSalesTicket printer = UserAuth.getPrinter();
		if (printer == null) {
			printer = new PrinterSalesTicket(context, name);
			UserAuth.setPrinter(printer);
		}
		return printer;
	}

	/** 打印机设置保存的打印机信息，未设置时为null */
	public static String[] getPrinterInfo(Context context) {
		if (context == null) return null;
		String info = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(KEY_PRINTER, "");
		return info.equals("") ? null : info.split(",", -1);
	}

	/** 保存打印机信息(打印机设置) */
	public static void setPrinterInfo(Context context, String[] info) {
		SharedPreferences.Editor editor = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit();
		// Saving null stores an empty string, which getPrinterInfo then reports as no printer.
		editor.putString(KEY_PRINTER, info == null ? "" : TextUtils.join(",", info));
		editor.commit();
	}

	/**
	 * 连接打印机
	 * @param reset 重新连接
	 */
	public synchronized Boolean connectPrinter(Boolean reset) {
		if (!reset && isOpenPrinter()) {
			UserAuth.setPrinter(this);
			return true;
		}
		destoryConnect();
		String[] printer = getPrinterInfo(mContext);
		// Settings with fewer than two fields return false and leave no printer connected, because
		// the old connection was already closed.
		if (printer == null || printer.length < 2) return false;
		if (printer[1].equals("Bluetooth")) {
			mBluePrinter = new PRTAndroidPrint(mContext, printer[1], printer[0]);
			mBluePrinter.OpenPort(printer.length > 2 ? printer[2] : "");
		} else {
			mSmartPrinter = new SmartPrinter(mContext, printer[1], printer[0]);
			// The USB ids are passed to InitDevice only when four fields are present and both ids
			// are whole numbers; otherwise the port is opened without them.
			if (printer.length >= 4 && ValidData.validInt(printer[2]) && ValidData.validInt(printer[3])) {
				mSmartPrinter.InitDevice(Integer.valueOf(printer[2]), Integer.valueOf(printer[3]));
			}
			mSmartPrinter.OpenPort();
		}
		if (!isOpenPrinter()) return false;
		UserAuth.setPrinter(this);
		UserAuth.setPrinterReset(false);
		return true;
	}

	/**
	 * When a Bluetooth printer exists, its state decides the result and the USB printer is not
	 * checked.
	 */
	public Boolean isOpenPrinter() {
		if (mBluePrinter != null) return mBluePrinter.IsOpen();
		return mSmartPrinter != null && mSmartPrinter.IsOpen();
	}

	/** 是否蓝牙打印机 */
	public Boolean isBlue() {
		return mBluePrinter != null;
	}

	public SmartPrinter getSmartPrinter() {
		return mSmartPrinter;
	}

	/** 是否带切刀 */
	public Boolean isCutPrinter() {
		// Cutting is offered only by a Bluetooth printer that reports the capability.
		return mBluePrinter != null && mBluePrinter.PRTCapPaperCut();
	}

	/** 发送一段文本 */
	public void send(String text) {
		// Text is dropped silently when it is null or no printer is open.
		if (text == null || !isOpenPrinter()) return;
		try {
			byte[] data = text.getBytes(printCodePage);
			if (mBluePrinter != null) {
				mBluePrinter.WriteData(data, data.length);
			} else {
				mSmartPrinter.WriteData(data, data.length);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/** 半切 */
	public void sendKnifeHalf() {
		if (mBluePrinter != null && mBluePrinter.IsOpen()) mBluePrinter.PRTPaperCut(false);
	}

	/** 打开钱箱 */
	public void operMoneyBox() {
		if (mBluePrinter != null && mBluePrinter.IsOpen()) {
			// On Bluetooth the drawer command bytes are written directly; the USB printer uses its
			// own OpenMoneyBox.
			byte[] cmd = {0x1b, 0x70, 1, 0x10, 10};
			mBluePrinter.WriteData(cmd, cmd.length);
		} else if (mSmartPrinter != null) {
			mSmartPrinter.OpenMoneyBox();
		}
	}

	/**
	 * This order id and the ids from setLeshuaIds are read by printLeshuaOrder(), and mOrderid is
	 * also the fallback order number on the ticket.
	 */
	public void setOrderid(String orderid) {
		this.mOrderid = orderid;
	}

	public void setLeshuaIds(String leposMerchantid, String leposOrderid) {
		this.mLeshuaMerchantid = leposMerchantid;
		this.mLeshuaOrderid = leposOrderid;
	}

	/**
	 * 打印销售小票
	 * @param isOpenMoneyBox 是否打开钱箱
	 * @param orders 订单头
	 * @param products 商品
	 */
	public Boolean sendPrint(Boolean isOpenMoneyBox, ContentValues orders, LinkedHashMap<String, ContentValues> products) {
		// A USB printer receives the whole order and formats it itself; only the Bluetooth path
		// checks for an empty order or product list and formats the lines here.
		if (!isOpenPrinter()) return false;
		if (mBluePrinter == null) return mSmartPrinter.sendPrint(isOpenMoneyBox, orders, products);
		if (orders == null || orders.size() == 0 || products == null || products.size() == 0) return false;
		if (isOpenMoneyBox) operMoneyBox();
		DecimalFormat df = new DecimalFormat("0.00");
		List<String> lines = new ArrayList<String>();
		lines.add(DapuPrinter.printTitle(orders.getAsString("storename") + "\n"));
		// If the order lacks its own id or pay time, the id from setOrderid and the current time
		// are printed instead.
		lines.add(DapuPrinter.printText((orders.containsKey("orderlistno") ? "序号：" + orders.getAsInteger("orderlistno") + "\n" : "")
				+ "单号：" + (orders.containsKey("orderid") ? orders.getAsString("orderid") : mOrderid) + "\n员工：" + orders.getAsString("contact")
				+ "\n时间：" + (orders.containsKey("paytime") ? orders.getAsString("paytime") : Function.getDateTime(0, null)) + "\n"));
		lines.add(DapuPrinter.printText("商品          数量    金额(元)\n"));
		// A wholesale order uses pd_wholeprice. Otherwise the unit price is sell price × discount
		// × authdiscount, where authdiscount counts as 1 when absent, and any material fee is
		// added per unit. For example, 10 × 0.9 × 0.5 + 1 = 5.5, and 2 units print 11.00.
		boolean isWhole = orders.containsKey("ordertype") && orders.getAsInteger("ordertype") == ProductSellOrder.VALUE_ORDERTYPE_WHOLE;
		for (ContentValues product : products.values()) {
			String prodcode = DapuPrinter.getProdcodePrintStr(("" + product.getAsString("pd_prodcode")).trim());
			double amount = product.getAsDouble("pd_amount");
			String sellAmount = DapuPrinter.getAmountPrintStr(prodcode, Function.getFormatAmount(amount));
			double discount = DoubleMethod.mul(product.getAsDouble("pd_discount"), product.containsKey("authdiscount") ? product.getAsDouble("authdiscount") : 1);
			double payprice = isWhole ? product.getAsDouble("pd_wholeprice") : DoubleMethod.mul(product.getAsDouble("pd_sellprice"), discount);
			if (product.containsKey("pd_materialfee")) payprice = DoubleMethod.add(payprice, product.getAsDouble("pd_materialfee"));
			String price = DapuPrinter.getPricePrintStr(prodcode, sellAmount, df.format(DoubleMethod.mul(payprice, amount)));
			lines.add(DapuPrinter.printText(product.getAsString("pd_prodname") + "\n" + prodcode + sellAmount + price + "\n"));
		}
		int paytype = orders.containsKey("paytype") ? orders.getAsInteger("paytype") : 0;
		String total = "总数量：" + Function.getFormatAmount(orders.getAsDouble("sellamount"))
				+ "\n订单金额(元)：" + df.format(orders.getAsDouble("payprice"))
				+ "\n抹零(元)：" + df.format(orders.getAsDouble("fraction"));
		// Cash lines appear only when xjPrice is positive; pay type 4 prints xjPrice as the cash,
		// and other types print getprice.
		if (orders.getAsDouble("xjPrice") > 0) {
			total += "\n现金(元)：" + df.format(paytype == 4 ? orders.getAsDouble("xjPrice") : orders.getAsDouble("getprice"))
					+ "\n找零(元)：" + df.format(orders.getAsDouble("fracPrice"));
		}
		// With pay type 2 the card amount is labelled as a member stored-value card, otherwise as
		// a bank card.
		if (orders.getAsDouble("yhkPrice") > 0) {
			total += (paytype == 2 ? "\n会员储值卡消费(元)：" : "\n银行卡(元)：") + df.format(orders.getAsDouble("yhkPrice"));
		}
		// A missing card number becomes the text "null", which is then removed, so the member
		// lines print only when a card number is present.
		String cardno = ("" + orders.getAsString("cardno")).replace("null", "");
		if (!cardno.equals("")) {
			total += "\n会员：" + orders.getAsString("member") + "\n会员折扣：" + df.format(orders.getAsDouble("memdiscount"));
		}
		String phone = "" + orders.getAsString("phone");
		// An empty phone field falls back to the mobile number.
		lines.add(DapuPrinter.printText(total + "\n\n电话：" + (phone.equals("") ? orders.getAsString("mobile") : phone)
				+ "\n地址：" + orders.getAsString("address") + "\n\n"));
		lines.add(DapuPrinter.printTitle("谢谢惠顾\n\n\n\n"));
		// Lines go out in order, and a cut follows only on a cutter-capable Bluetooth printer.
		for (String line : lines) {
			send(line);
		}
		if (isCutPrinter()) sendKnifeHalf();
		return true;
	}

	/** 查询并打印乐刷银行卡小票 */
	public void printLeshuaOrder() {
		printLeshuaOrder(getLeshuaOrderInfo(mLeshuaMerchantid, mLeshuaOrderid, mOrderid));
	}

	/**
	 * 打印乐刷银行卡小票(持卡人存根、商户存根)
	 * @param leshuaOrder getLeshuaOrderInfo的结果
	 */
	public void printLeshuaOrder(String leshuaOrder) {
		// A USB printer gets the raw response bytes twice, with the last argument 2 and then 3.
		// The Bluetooth path instead parses the "mesg" object and prints two labelled copies.
		if (leshuaOrder == null || leshuaOrder.equals("") || !isOpenPrinter()) return;
		if (mBluePrinter == null) {
			Bundle login = UserAuth.getLoginInfo();
			mSmartPrinter.SetStoreName(login != null && login.containsKey("storename") ? login.getString("storename") : "");
			byte[] data = leshuaOrder.getBytes();
			mSmartPrinter.WriteData(data, data.length, 2);
			mSmartPrinter.WriteData(data, data.length, 3);
			return;
		}
		try {
			JSONObject data = new JSONObject(leshuaOrder).getJSONObject("mesg");
			StringBuilder card = new StringBuilder(data.getString("card_id"));
			// Characters 6 to 11 of the card number become six asterisks; for example,
			// 1234567890123456 prints as 123456******3456.
			if (card.length() > 6) card.replace(6, Math.min(12, card.length()), "******");
			String amount = data.getString("amount");
			String text = "机具号：" + data.getString("pinpad_id") + "\n银  行：" + data.getString("F_card_bank")
					+ "\n卡  号：" + card + "\n流水号：" + data.getString("transaction_id")
					+ "\n参考号：" + data.getString("reference_number") + "\n交易时间：" + data.getString("trade_date")
					+ "\n交易金额：" + new DecimalFormat("0.00").format(ValidData.validPrice(amount) ? Double.valueOf(amount) / 100 : 0) + "\n";
			String[] remarks = {"持卡人存根", "商户存根"};
			for (String remark : remarks) {
				send(DapuPrinter.printTitleTop("银行卡签购单\n"));
				send(DapuPrinter.printText(text + "备  注：" + remark + "\n持卡人签名：\n\n\n\n"));
				if (isCutPrinter()) sendKnifeHalf();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 向乐刷查询银行卡订单信息
	 * @return 查询成功时为乐刷返回的JSON，否则为""
	 */
	public String getLeshuaOrderInfo(String leposMerchantid, String leposOrderid, String orderid) {
		if (leposMerchantid == null || leposMerchantid.equals("") || leposOrderid == null || leposOrderid.equals("")) return "";
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("cmd", "QueryOrder");
		map.put("merchant_id", leposMerchantid);
		map.put("leshua_order_id", leposOrderid);
		if (orderid != null && !orderid.equals("")) map.put("third_order_id", orderid);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("act", "statusquery"));
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			params.add(new BasicNameValuePair(entry.getKey(), "" + entry.getValue()));
		}
		params.add(new BasicNameValuePair("sign", Function.getLeshuaOrderSignByThirdOrderId(map)));
		String[] result = HttpConnect.httpClientPost(Ini._API_LESHUA_ORDER_URL, params);
		if (result == null || result.length < 2 || !"1".equals(result[0])) return "";
		Bundle b = JsonParser.parseHttpRes(result[1]);
		return b.getInt("state") == 1 ? result[1] : "";
	}

	/** 注销USB设备广播 */
	public void destoryUsbDeviceBroadcastReceiver() {
		if (mSmartPrinter != null) mSmartPrinter.destoryUsbDeviceBroadcastReceiver();
	}

	/** 断开打印机 */
	public void destoryConnect() {
		// Both connections are closed and cleared, so isOpenPrinter reports false until the next
		// connectPrinter call.
		if (mBluePrinter != null) {
			mBluePrinter.CloseProt();
			mBluePrinter = null;
		}
		if (mSmartPrinter != null) {
			mSmartPrinter.closeSmartPrinter();
			mSmartPrinter = null;
		}
	}
}
