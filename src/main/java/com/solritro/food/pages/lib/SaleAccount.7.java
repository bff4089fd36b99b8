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
 * Handles card-scan pay through the billing server: pay, then poll the result, then cancel if the
 * buyer never pays. It holds mutable state in mRc and mSubmit, so calls must not overlap.
 */
public class SaleAccount {
    private BasicActivity.ResultClass         mRc;            
    private ContentValues       mSubmit = new ContentValues();
    private Activity            mActivity;
    
    /*** 支付宝刷卡支付 ***/
    private BasicActivity.ResultClass alipayCardPay(ContentValues cv) {
        // Every failure path returns the shared mRc, with result false set in place. Callers
        // should read the fields right away, because later calls change the same object.
        if (mActivity == null || mActivity.getApplicationContext() == null) {
            mRc.result = false; return mRc;
        }
        String SUCCESS                  = "支付宝扫码付成功";
        String FAILE                    = "支付宝扫码付失败";
        mRc.result                      = true;
        mRc.mesg                        = SUCCESS;
        
        Bundle loginBun                 = UserAuth.getLoginInfo();
        
        // A missing or empty cv, or no login info, ends the call before anything is sent.
        if (cv == null || cv.size()==0   || loginBun == null || loginBun.size()<=0) {
            mRc.result = false; mRc.mesg = FAILE;
            return mRc;
        }
        
        JSONObject json                 = new JSONObject();
        int appVersionCode              = Function.getVersionCode(mActivity.getApplicationContext());
        String appVersionName           = Function.getVersionName(mActivity.getApplicationContext());
        String orderid                  = "";
        
        // cv and the request body are logged in full, and this includes the payment auth code.
        logE("SaleAcount", "alipayCardPay cv = "+cv);
        String jsonStr;
        try {
            
            // 通用参数
            json.put("appversion",      appVersionCode + "_" + appVersionName);
            json.put("appos",           "android_pad_food");
            json.put("oper",            loginBun.getString("user"));                    // 操作员
            json.put("deviceid",        loginBun.getString("deviceid"));                // 设备Id
            json.put("merchantid",      loginBun.getInt("merchantid"));                 // 商家标示
            json.put("storeid",         loginBun.getInt("storeid"));                    // 门店标示
            orderid                     = cv.getAsString("orderid");
            json.put("orderid",         orderid);                                       // 订单号
            json.put("app_orderid",     cv.getAsString("client_order_id"));             // 店内点单号
            json.put("auth_code",       cv.getAsString("alipayAuthcode"));              // 付款条码
            
             // 提交参数
            double payprice             = 0.00d;
            // yhkPrice, when present, takes the place of payprice. If neither key is set,
            // getAsDouble returns null and unboxing it throws the NullPointerException that is
            // caught below.
            if (cv.containsKey("yhkPrice")) {
                payprice                = cv.getAsDouble("yhkPrice");
            } else {                    payprice = cv.getAsDouble("payprice");          }
            // The amount is turned into whole fen by scaling by 100 and cutting off everything
            // after the point, with no rounding. For example, 12.34 gives "1234.0" and then
            // "1234". This needs getDoubleString to always return a string with a '.', or
            // substring throws with an index of -1.
            String tmpprive             = DoubleMethod.getDoubleString( DoubleMethod.mul(payprice,100.0) );
            tmpprive                    = tmpprive.substring(0, tmpprive.indexOf("."));
            // A string that is not a valid int, such as one too large, is turned away here before
            // Integer.valueOf can throw.
            if (!ValidData.validInt(tmpprive)) {
                mRc.result              = false;
                mRc.mesg                = "支付金额错误";
                return mRc;
            }
            json.put("total_amount",    Integer.valueOf(tmpprive+""));                  // 订单总金额，单位为分
            json.put("subject",         "示例收银安卓版");                                   // 订单标题
            json.put("body",            "示例收银安卓版");                                   // 订单描述
            json.put("extend_params",   cv.getAsString("alipayAuthcode"));              // 扩展参数
            jsonStr                     = json.toString();
        } catch (JSONException e)           { e.printStackTrace(); jsonStr = null;
        } catch (NullPointerException e)    { e.printStackTrace(); jsonStr = null;
        } catch (IllegalStateException e)   { e.printStackTrace(); jsonStr = null;
        }
        
        logE("SaleAcount", "alipayCardPay json = "+jsonStr);
        if (jsonStr == null) {
            mRc.result = false; mRc.mesg = FAILE + "，数据处理异常。";
            return mRc;
        }
        
        /*** 向计费服务器发送支付请求  ***/
        String      method              = "aliMicropay";
        // The sign is made from the raw JSON before URL encoding. If encoding throws, the raw JSON
        // is posted with that same sign.
        String      signValue           = Function.getSign(method, jsonStr);
        try {     
            jsonStr                     = URLEncoder.encode(jsonStr, "UTF-8");  } catch (UnsupportedEncodingException e)  {    e.printStackTrace();
        }
        String      postParam           = Function.getPostParam(method, jsonStr, signValue); 
        logE("SaleAcount", "alipayCardPay postParams = "+postParam);
        
        String []   result              = HttpConnect.urlConnectPost(Ini._API_PAY_CALLBACK_URL, postParam, 60000, 60000);    
        logE("SaleAcount", "alipayCardPay result = "+Arrays.toString(result)); 
        
        /*** 记录支付过程日志 ***/
        LSLog       mLSLog              = LSLog.getInstance();
        mLSLog.setLogPathFileName       ("Sales_AlipayCardPay.txt");
        mLSLog.append("Merchantid -> "  + ((loginBun!=null && loginBun.containsKey("merchantid")) ? loginBun.getInt("merchantid") : ""));
        mLSLog.append("Storeid -> "     + ((loginBun!=null && loginBun.containsKey("storeid"))    ? loginBun.getInt("storeid")    : ""));
        mLSLog.append("User -> "        + ((loginBun!=null && loginBun.containsKey("user"))       ? loginBun.getString("user")    : ""));
        mLSLog.append("Deviceid -> "    + ((loginBun!=null && loginBun.containsKey("deviceid"))   ? loginBun.getString("deviceid"): ""));
        mLSLog.append("orderid -> "     + orderid);
        mLSLog.append("HttUrl -> "      + Ini._API_SERVER_CHAIN);
        mLSLog.append("HttpRequest -> " + postParam);
        mLSLog.append("HttpResponse -> "+ Arrays.toString(result));
        mLSLog.doWrite();
        
       
        /*** 访问失败 ***/
        if (Integer.valueOf(result[0]) != 1) {
            mRc.result  = false; 
            mRc.mesg    = FAILE + "，连接失败。";
            return mRc;
        }
        
        
        /***  开始处理返回值  ***/
        Bundle      http                = JsonParser.parseHttpRes(result[1]);
        
        int         state               = http.getInt("state");
        String      mesg                = http.getString("mesg");
        String      mch_id              = "";
        String      trade_no            = "";
        String      out_trade_no        = "";
        // mesg may be plain text or a JSON object. Only text with a '{' is parsed. If parsing
        // fails, the text is cleared, so the caller shows its data-format message instead.
        if (mesg.indexOf("{") >= 0) {
            JSONObject  j2;
            try {       j2              = new JSONObject(http.getString("mesg"));
                            
                if (j2.has("mch_id"))        mch_id    = j2.getString("mch_id");
                if (j2.has("trade_no"))      trade_no  = j2.getString("trade_no");
                if (j2.has("out_trade_no"))  out_trade_no  = j2.getString("out_trade_no");
                // When the reply has no out_trade_no of its own, app_orderid is used in its place.
                if ( (out_trade_no == null || out_trade_no.equals(""))
                     && j2.has("app_orderid") ) 
                    out_trade_no         = j2.getString("app_orderid");
                // After the JSON is parsed, mesg becomes the inner "mesg" field, or empty if that
                // field is missing.
                mesg                = j2.has("mesg")      ?j2.getString("mesg"):"";
            } catch (JSONException e) {     e.printStackTrace();
                mesg                = "";
            }    
        }
                                
        // 请求成功
        if (state  == 1){
            if (mSubmit != null) {
                // out_trade_no is the key that the later query and cancel requests send. If the
                // reply held neither out_trade_no nor app_orderid, an empty string is stored and
                // sent on.
                mSubmit.put("out_trade_no",   out_trade_no);
                mSubmit.put("match_id",        mch_id);
                mSubmit.put("match_order_id",  trade_no);
            }
            mRc.mesg                        = SUCCESS;
            
            /*****************  扫码进入循环接收结果   *******************/ 
            int     sencode                 = 10;
            // The query is tried at most 10 times, with a 5000 ms sleep between tries, so waiting
            // alone adds up to about 45 seconds, on top of up to 60 s connect and 60 s read for
            // each request. This blocks the calling thread, so the method must not run on the UI
            // thread.
            while (sencode > 0) {
                sencode--;
                // Each query overwrites mRc with its own result, so after the loop mRc holds the
                // last query's outcome: what 200 means paid, what 0 means the trade failed, and
                // what 1 means the buyer has still not paid.
                mRc                         = alipayCardPayQuery(mSubmit);
                // 仍在等待付款
                if (mRc.result == true && mRc.what != 0 && mRc.what != 200) {
                    // On the last waiting try, the sale is reported as failed and a cancel is
                    // started for the same out_trade_no. The cancel result is never checked, so
                    // the message says cancelled even if the cancel request fails.
                    if (sencode <= 0) {
                        mRc.result      = false;
                        mRc.mesg        = FAILE + "，交易已撤销。";
                        
                        // 发起新线程撤销交易
                        alipayCancelThread(mSubmit);
                        break;
                    }
                    try {       Thread.sleep(5000);
                    } catch (InterruptedException e) {      e.printStackTrace();       }
                }
                else break;
            }
        // 支付失败
        } else {
            mRc.result                      = false;
            mRc.mesg                        = mesg;
            // The server message is shown after the fail prefix. An empty message is replaced with
            // a data-format text.
            mRc.mesg                        = FAILE+"，" + ((mRc.mesg.equals(""))?"数据格式错误。":mRc.mesg);
        }
        
        return mRc;                        
    }             
    
    
    /*** 支付宝刷卡支付结果查询 （TRADE_SUCCESS 表示支付成功， WAIT_BUYER_PAY 表示交易创建，等待买家付款。 ）***/
    private BasicActivity.ResultClass alipayCardPayQuery(ContentValues cv) {
        if (mActivity == null || mActivity.getApplicationContext() == null) {
            mRc.result = false; return mRc;
        }
        String SUCCESS                  = "支付宝扫码付成功";
        String FAILE                    = "支付宝扫码付失败";
        mRc.result                      = true;
        mRc.mesg                        = SUCCESS;
        
        Bundle loginBun                 = UserAuth.getLoginInfo();
        
        if (cv == null || cv.size()==0   || loginBun == null || loginBun.size()<=0) {
            mRc.result = false; mRc.mesg = FAILE;
            return mRc;
        }
        
        JSONObject json                 = new JSONObject();
        int appVersionCode              = Function.getVersionCode(mActivity.getApplicationContext());
        String appVersionName           = Function.getVersionName(mActivity.getApplicationContext());
        String orderid                  = "";
        
        logE("SaleAcount", "alipayCardPayQuery cv = "+cv);
        String jsonStr;
        try {
            
            // 通用参数
            json.put("appversion",      appVersionCode + "_" + appVersionName);
            json.put("appos",           "android_pad_food");
            json.put("oper",            loginBun.getString("user"));                    // 操作员
            json.put("deviceid",        loginBun.getString("deviceid"));                // 设备Id
            json.put("merchantid",      loginBun.getInt("merchantid"));                 // 商家标示
            json.put("storeid",         loginBun.getInt("storeid"));                    // 门店标示
            json.put("out_trade_no",    cv.getAsString("out_trade_no"));                // 商户系统订单号
            jsonStr                     = json.toString();
        } catch (JSONException e)           { e.printStackTrace(); jsonStr = null;
        } catch (NullPointerException e)    { e.printStackTrace(); jsonStr = null;
        } catch (IllegalStateException e)   { e.printStackTrace(); jsonStr = null;
        }
        
        logE("SaleAcount", "alipayCardPayQuery json = "+jsonStr);
        if (jsonStr == null) {
            mRc.result = false; mRc.mesg = FAILE + "，数据处理异常。";
            return mRc;
        }
        
        /*** 向计费服务器发送查询请求  ***/
        String      method              = "aliMicropayQuery";
        String      signValue           = Function.getSign(method, jsonStr);
        try {     
            jsonStr                     = URLEncoder.encode(jsonStr, "UTF-8");  } catch (UnsupportedEncodingException e)  {    e.printStackTrace();
        }
        String      postParam           = Function.getPostParam(method, jsonStr, signValue); 
        logE("SaleAcount", "alipayCardPayQuery postParams = "+postParam);
        
        String []   result              = HttpConnect.urlConnectPost(Ini._API_PAY_CALLBACK_URL, postParam, 60000, 60000);    
        logE("SaleAcount", "alipayCardPayQuery result = "+Arrays.toString(result)); 
        
        /*** 记录支付过程日志 ***/
        LSLog       mLSLog              = LSLog.getInstance();
        mLSLog.setLogPathFileName       ("Sales_AlipayCardPayQuery.txt");
        mLSLog.append("Merchantid -> "  + ((loginBun!=null && loginBun.containsKey("merchantid")) ? loginBun.getInt("merchantid") : ""));
        mLSLog.append("Storeid -> "     + ((loginBun!=null && loginBun.containsKey("storeid"))    ? loginBun.getInt("storeid")    : ""));
        mLSLog.append("User -> "        + ((loginBun!=null && loginBun.containsKey("user"))       ? loginBun.getString("user")    : ""));
        mLSLog.append("Deviceid -> "    + ((loginBun!=null && loginBun.containsKey("deviceid"))   ? loginBun.getString("deviceid"): ""));
        mLSLog.append("orderid -> "     + orderid);
        mLSLog.append("HttUrl -> "      + Ini._API_SERVER_CHAIN);
        mLSLog.append("HttpRequest -> " + postParam);
        mLSLog.append("HttpResponse -> "+ Arrays.toString(result));
        mLSLog.doWrite();
        
       
        /*** 访问失败 ***/
        if (Integer.valueOf(result[0]) != 1) {
            mRc.result  = false; 
            mRc.mesg    = FAILE + "，连接失败。";
            return mRc;
        }
        
        
        /***  开始处理返回值  ***/
        Bundle      http                = JsonParser.parseHttpRes(result[1]);
        
        int         state               = http.getInt("state");
        String      mesg                = http.getString("mesg");
        String      trade_status        = "";
        if (mesg.indexOf("{") >= 0) {
            JSONObject  j2;
            try {       j2              = new JSONObject(mesg);
                            
                if (j2.has("trade_status"))  trade_status  = j2.getString("trade_status");
                mesg                = j2.has("mesg")      ?j2.getString("mesg"):"";
            } catch (JSONException e) {     e.printStackTrace();
                mesg                = "";
            }    
        }
                                
        // 查询失败
        if (state  != 1){
            // A rejected query leaves what as it was, but result is false, so the caller's loop
            // stops.
            mRc.result                      = false;
            mRc.mesg                        = mesg;
            mRc.mesg                        = FAILE+"，" + ((mRc.mesg.equals(""))?"数据格式错误。":mRc.mesg);
        }
        // 查询成功
        else {
            mRc.result                      = true;
            // A missing trade_status stays "" and so falls to what = 1, which the caller treats as
            // still waiting.
            if      ( trade_status.equals("TRADE_SUCCESS") )            mRc.what = 200;     // 表示支付成功
            else if ( trade_status != null && !trade_status.equals("") 
                    && !trade_status.equals("WAIT_BUYER_PAY") )         mRc.what = 0;       // 表示交易失败
            else                                                        mRc.what = 1;       // WAIT_BUYER_PAY 表示交易创建，等待买家付款
            mRc.mesg                        = mesg;
        }    
        
        return mRc;                        
    }  
    /*** 支付宝刷卡支付撤销（新线程） ***/
    private void alipayCancelThread(final ContentValues cv) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                alipayCardPayCancel(cv);
            }
        }).start();     
    }
    
    /*** 支付宝刷卡支付撤销接口 ***/
    private Boolean alipayCardPayCancel(ContentValues cv) {
        if (mActivity == null || mActivity.getApplicationContext() == null) {
            return false;
        }
        
        Bundle loginBun                 = UserAuth.getLoginInfo();
        
        if (cv == null || cv.size()==0   || loginBun == null || loginBun.size()<=0) {
            return false;
        }
        
        JSONObject json                 = new JSONObject();
        int appVersionCode              = Function.getVersionCode(mActivity.getApplicationContext());
        String appVersionName           = Function.getVersionName(mActivity.getApplicationContext());
        String orderid                  = "";
        
        logE("SaleAcount", "alipayCardPayCancel cv = "+cv);
        String jsonStr;
        try {
            
            // 通用参数
            json.put("appversion",      appVersionCode + "_" + appVersionName);
            json.put("appos",           "android_pad_food");
            json.put("oper",            loginBun.getString("user"));                    // 操作员
            json.put("deviceid",        loginBun.getString("deviceid"));                // 设备Id
            json.put("merchantid",      loginBun.getInt("merchantid"));                 // 商家标示
            json.put("storeid",         loginBun.getInt("storeid"));                    // 门店标示
            json.put("out_trade_no",    cv.getAsString("out_trade_no"));                // 商户系统订单号
            jsonStr                     = json.toString();
        } catch (JSONException e)           { e.printStackTrace(); jsonStr = null;
        } catch (NullPointerException e)    { e.printStackTrace(); jsonStr = null;
        } catch (IllegalStateException e)   { e.printStackTrace(); jsonStr = null;
        }
        
        logE("SaleAcount", "alipayCardPayCancel json = "+jsonStr);
        if (jsonStr == null) {
            return false;
        }
        
        /*** 向计费服务器发送撤销请求  ***/
        String      method              = "aliMicropayCancel";
        String      signValue           = Function.getSign(method, jsonStr);
        try {     
            jsonStr                     = URLEncoder.encode(jsonStr, "UTF-8");  } catch (UnsupportedEncodingException e)  {    e.printStackTrace();
        }
        String      postParam           = Function.getPostParam(method, jsonStr, signValue); 
        logE("SaleAcount", "alipayCardPayCancel postParams = "+postParam);
        
        String []   result              = HttpConnect.urlConnectPost(Ini._API_PAY_CALLBACK_URL, postParam, 60000, 60000);    
        logE("SaleAcount", "alipayCardPayCancel result = "+Arrays.toString(result)); 
        
        /*** 记录支付过程日志 ***/
        LSLog       mLSLog              = LSLog.getInstance();
        mLSLog.setLogPathFileName       ("Sales_AlipayCardPayCancel.txt");
        mLSLog.append("Merchantid -> "  + ((loginBun!=null && loginBun.containsKey("merchantid")) ? loginBun.getInt("merchantid") : ""));
        mLSLog.append("Storeid -> "     + ((loginBun!=null && loginBun.containsKey("storeid"))    ? loginBun.getInt("storeid")    : ""));
        mLSLog.append("User -> "        + ((loginBun!=null && loginBun.containsKey("user"))       ? loginBun.getString("user")    : ""));
        mLSLog.append("Deviceid -> "    + ((loginBun!=null && loginBun.containsKey("deviceid"))   ? loginBun.getString("deviceid"): ""));
        mLSLog.append("orderid -> "     + orderid);
        mLSLog.append("HttUrl -> "      + Ini._API_SERVER_CHAIN);
        mLSLog.append("HttpRequest -> " + postParam);
        mLSLog.append("HttpResponse -> "+ Arrays.toString(result));
        mLSLog.doWrite();
        
       
        /*** 访问失败 ***/
        if (Integer.valueOf(result[0]) != 1) {
            return false;
        }
        
        
        /***  开始处理返回值  ***/
        Bundle      http                = JsonParser.parseHttpRes(result[1]);
        
        int         state               = http.getInt("state");
                                
        // 撤销失败
        if (state  != 1){
            return false;
        }
        // 撤销成功
        else {
            return true;
        }    
        
    }
    
}
