package com.solritro.food.pages.lib;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.LSLog;
import com.solritro.food.libs.ValidData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts a card payment and polls the payment state; both calls write into the same mRc, so every
 * return hands back that one shared object, not a new result.
 */
public class SaleAccount {

	private Activity mActivity;

	private BasicActivity.ResultClass mRc;

	// data submit
	private ContentValues mSubmit = new ContentValues();

	// Yeahka微信扫码付：发起支付后轮询支付状态
	private BasicActivity.ResultClass yeahkaWechatCardPay(ContentValues cv) {
		if (mActivity == null || mActivity.getApplicationContext() == null) {
			mRc.result = false;
			return mRc;
		}
		String sucString = "请求微信扫码付成功";
		mRc.result = true;
		mRc.mesg = sucString;
		String errString = "请求微信扫码付失败";
		Bundle b = UserAuth.getLoginInfo();
		if (cv == null || cv.size() == 0 || b == null || b.size() <= 0 ) {
			mRc.result = false;
			mRc.mesg = errString;
			return mRc;
		}
		JSONObject j = new JSONObject();
		int versionCode = Function.getVersionCode(mActivity.getApplicationContext());
		String versionName = Function.getVersionName(mActivity.getApplicationContext());
		String orderId = "";
		logE("SaleAcount","yeahkaWechatCardPay cv = "+cv);
		try {
			j.put("appversion", versionCode + "_" + versionName);
			j.put("appos", "android_pad_food");

			j.put("oper", b.getString("user"));
			j.put("deviceid", b.getString("deviceid"));
			j.put("merchantid", b.getInt("merchantid"));
			j.put("storeid", b.getInt("storeid"));
			orderId = cv.getAsString("orderid");
			j.put("third_order_id", cv.getAsString("client_order_id"));
			j.put("tdcode", cv.getAsString("wechatAuthcode"));
			double yp = 0.0d;
			// A "yhkPrice" entry takes priority over "payprice". If neither key exists,
			// getAsDouble returns null and unboxing throws NullPointerException, which is caught
			// below and turns into the "数据处理异常" result.
			if(cv.containsKey("yhkPrice")){
				yp = cv.getAsDouble("yhkPrice");
			}else{
				yp = cv.getAsDouble("payprice");
			}
			// 金额以分为单位
			String dp = DoubleMethod.getDoubleString(DoubleMethod.mul(yp, 100));
			// Keeps only the whole-fen part by cutting at the first dot, so a decimal point must
			// be present. For example, 12.34 becomes 1234.0 and then "1234". A string without a
			// dot makes indexOf return -1, and substring then throws
			// StringIndexOutOfBoundsException, which none of the catches below handles.
			dp = dp.substring(0, dp.indexOf("."));
			if(!ValidData.validInt(dp)){
				mRc.result = false;
				mRc.mesg = "支付金额错误";
				return mRc;
			}
			j.put("amount", Integer.valueOf(dp+""));
		} catch (JSONException e1) {
			e1.printStackTrace();
			j = null;
		}catch (NullPointerException e) {
			e.printStackTrace();
			j = null;
		}catch (IllegalStateException e) {
			e.printStackTrace();
			j = null;
		}
		String json = null;
		if (j != null) {
			json = j.toString();
		}
		logE("SaleAcount","yeahkaWechatCardPay json = "+json);
		if (json != null) {
			String actionName = "wxswepted";
			String sign = Function.getSign(actionName, json);
			try {
				// If encoding fails, the unencoded JSON is still posted, with the sign that was
				// computed over the raw JSON.
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String postParam = Function.getPostParam(actionName, json, sign);
			logE("SaleAcount","yeahkaWechatCardPay postParams = " + postParam);
			String[] result = HttpConnect.urlConnectPost(Ini._API_PAY_CALLBACK_URL, postParam, 60000, 60000);
			logE("SaleAcount","yeahkaWechatCardPay result = " + Arrays.toString(result));
			LSLog mLSLog = LSLog.getInstance();
			mLSLog.setLogPathFileName("Sales_yeahkaWechatCardPay.txt");
			mLSLog.append("Merchantid -> " + (b != null && b.containsKey("merchantid") ? b.getInt("merchantid") : ""));
			mLSLog.append("Storeid -> " + (b != null && b.containsKey("storeid") ? b.getInt("storeid") : ""));
			mLSLog.append("User -> " + (b != null && b.containsKey("user") ? b.getString("user") : ""));
			mLSLog.append("Deviceid -> " + (b != null && b.containsKey("deviceid") ? b.getString("deviceid") : ""));
			mLSLog.append("orderid -> " + orderId);
			mLSLog.append("HttUrl -> " + Ini._API_SERVER_CHAIN);
			mLSLog.append("HttpRequest -> " + postParam);
			mLSLog.append("HttpResponse -> " + Arrays.toString(result));
			mLSLog.append("appos -> android_pad_food");
			mLSLog.doWrite();
			// result[0] must be a numeric string; only "1" counts as a connection that succeeded.
			if (Integer.valueOf(result[0]) != 1) {
				mRc.result = false;
				mRc.mesg = errString + ",连接失败。";
				return mRc;
			}
			Bundle result_b = JsonParser.parseHttpRes(result[1]);
			int state = result_b.getInt("state");
			String mesg = result_b.getString("mesg");
			logE("SaleAcount","yeahkaWechatCardPay mesg = " + mesg);
			String mch_id = "", out_trade_no = "", jsonStr = "";
			// The server "mesg" may be plain text or an embedded JSON object; only the JSON form
			// gives order ids. A JSON parse failure clears mesg, so the generic format error is
			// shown.
			if (mesg.indexOf("{") >= 0) {
				try {
					JSONObject j_res = new JSONObject(result_b.getString("mesg"));
					if(j_res.has("error_code")){
						j_res.getString("error_code");
					}
					if(j_res.has("merchant_id")){
						mch_id = j_res.getString("merchant_id");
					}
					if(j_res.has("leshua_order_id")){
						jsonStr = j_res.getString("leshua_order_id");
					}
					if(j_res.has("third_order_id")){
						out_trade_no = j_res.getString("third_order_id");
					}
					if(j_res.has("mesg")){
						mesg = j_res.getString("mesg");
					}else{
						mesg = "";
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mesg = "";
				}
			}
			// Polling starts only when the server returned a non-empty order id. The ids are saved
			// into mSubmit because the state query reads "out_trade_no" and "match_order_id" from
			// it.
			if (state == 1 && jsonStr != null && !jsonStr.equals("")) {
				if(mSubmit != null){
					mSubmit.put("out_trade_no", out_trade_no);
					mSubmit.put("match_id", mch_id);
					mSubmit.put("match_order_id", jsonStr);
				}
				// Polls at most 10 times, 5 seconds apart, so the wait is about 50 seconds plus
				// the time of each request. The loop stops early on status 2 (paid) or on -1 (a
				// non-numeric status).
				int retry = 10;
				for (int i = 0; i < retry; i++) {
					try {
						// An interrupt only cuts this sleep short; polling keeps going.
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mRc = yeahkaWechatCardPayState(mSubmit);
					if (mRc.result && mRc.what == 2) { // 成功
						break;
					}
					// Any other status, including expired (3), is reported as a failure but does
					// not stop the loop. After the last try, mRc holds the result of the final
					// query.
					if (mRc.result) { // 未完成支付
						mRc.result = false;
						if (mRc.what == -1) {
							break;
						}
					}
				}
			} else {
				mRc.result = false;
				mRc.mesg = mesg;
				mRc.mesg = errString + ","
						+ (mRc.mesg.equals("") ? "数据格式错误。" : mRc.mesg);
			}
		} else {
			mRc.result = false;
			mRc.mesg = errString + ",数据处理异常。";
		}

		return mRc;
	}
	
	// Yeahka微信扫码付结果查询
	private BasicActivity.ResultClass yeahkaWechatCardPayState(ContentValues cv) {
		if (mActivity == null || mActivity.getApplicationContext() == null) {
			mRc.result = false;
			return mRc;
		}
		String sucString = "微信扫码付成功";
		mRc.result = true;
		mRc.mesg = sucString;
		String errString = "微信扫码付失败";
		Bundle b = UserAuth.getLoginInfo();
		if (cv == null || cv.size() == 0 || b == null || b.size() <= 0 ) {
			mRc.result = false;
			mRc.mesg = errString;
			return mRc;
		}
		JSONObject j = new JSONObject();
		int versionCode = Function.getVersionCode(mActivity.getApplicationContext());
		String versionName = Function.getVersionName(mActivity.getApplicationContext());
		String orderId = "";
		logE("SaleAcount","yeahkaWechatCardPayState cv = "+cv);
		try {
			j.put("appversion", versionCode + "_" + versionName);
			j.put("appos", "android_pad_food");

			j.put("oper", b.getString("user"));
			j.put("deviceid", b.getString("deviceid"));
			j.put("merchantid", b.getInt("merchantid"));
			j.put("storeid", b.getInt("storeid"));
			j.put("third_order_id", cv.getAsString("out_trade_no"));
			j.put("leshua_order_id", cv.getAsString("match_order_id"));
		} catch (JSONException e1) {
			e1.printStackTrace();
			j = null;
		}catch (NullPointerException e) {
			e.printStackTrace();
			j = null;
		}catch (IllegalStateException e) {
			e.printStackTrace();
			j = null;
		}
		String json = null;
		if (j != null) {
			json = j.toString();
		}
		logE("SaleAcount","yeahkaWechatCardPayState json = "+json);
		if (json != null) {
			String actionName = "querypaystate";
			String sign = Function.getSign(actionName, json);
			try {
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String postParam = Function.getPostParam(actionName, json, sign);
			logE("SaleAcount","yeahkaWechatCardPayState postParams = " + postParam);
			// The read timeout here is 20 s, against 60 s for the initial payment request, because
			// each poll must come back before the next sleep.
			String[] result = HttpConnect.urlConnectPost(Ini._API_PAY_CALLBACK_URL, postParam, 60000, 20000);
			logE("SaleAcount","yeahkaWechatCardPayState result = " + Arrays.toString(result));
			LSLog mLSLog = LSLog.getInstance();
			mLSLog.setLogPathFileName("Sales_yeahkaWechatCardPayState.txt");
			mLSLog.append("Merchantid -> " + (b != null && b.containsKey("merchantid") ? b.getInt("merchantid") : ""));
			mLSLog.append("Storeid -> " + (b != null && b.containsKey("storeid") ? b.getInt("storeid") : ""));
			mLSLog.append("User -> " + (b != null && b.containsKey("user") ? b.getString("user") : ""));
			mLSLog.append("Deviceid -> " + (b != null && b.containsKey("deviceid") ? b.getString("deviceid") : ""));
			mLSLog.append("orderid -> " + orderId);
			mLSLog.append("HttUrl -> " + Ini._API_SERVER_CHAIN);
			mLSLog.append("HttpRequest -> " + postParam);
			mLSLog.append("HttpResponse -> " + Arrays.toString(result));
			mLSLog.append("appos -> android_pad_food");
			mLSLog.doWrite();
			if (Integer.valueOf(result[0]) != 1) {
				mRc.result = false;
				mRc.mesg = errString + ",连接失败。";
				return mRc;
			}
			Bundle result_b = JsonParser.parseHttpRes(result[1]);
			int state = result_b.getInt("state");
			String mesg = result_b.getString("mesg");
			logE("SaleAcount","yeahkaWechatCardPay mesg = " + mesg);
			String status = "", error_code = "";
			if (mesg.indexOf("{") >= 0) {
				try {
					JSONObject j_res = new JSONObject(result_b.getString("mesg"));
					if(j_res.has("error_code")){
						error_code = j_res.getString("error_code");
					}
					if(j_res.has("status")){
						status = j_res.getString("status");
					}
					if(j_res.has("mesg")){
						mesg = j_res.getString("mesg");
					}else{
						mesg = "";
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mesg = "";
				}
			}
			// Both the outer state 1 and an inner error_code of "0" are required. A mesg with no
			// JSON leaves error_code empty and always lands in the failure branch.
			if (state == 1 && error_code.equals("0")) {
				mRc.what = ValidData.validInt(status) ? Integer.valueOf(status) : -1;
				// result stays true even when the status is unpaid, and callers tell the cases
				// apart through what. A status of 2 is the only one that means the payment is
				// complete.
				mRc.result = true;
				if (status.equals("2")) {
					mRc.mesg = sucString;
				} else {
					if (status.equals("0")) {
						mesg = "二维码/条形码已初始化但没有完成支付";
					} else if (status.equals("1")) {
						mesg = "二维码/条形码已被扫但没有完成支付";
					} else if (status.equals("3")) {
						mesg = "二维码/条形码已过期";
					} else {
						mesg = "请重新发起支付";
					}
					mRc.mesg = errString + (mesg.equals("") ? "" : ","+mesg+"。");
				}
			} else {
				mRc.result = false;
				mRc.mesg = mesg;
				mRc.mesg = errString + ","
						+ (mRc.mesg.equals("") ? "数据格式错误。" : mRc.mesg);
			}
		} else {
			mRc.result = false;
			mRc.mesg = errString + ",数据处理异常。";
		}

		return mRc;
	}
}
