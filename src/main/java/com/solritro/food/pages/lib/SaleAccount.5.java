package com.solritro.food.pages.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.LSLog;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.R;
import com.solritro.food.pages.SaleCenter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SaleAccount
{

	private Activity mActivity;

	private static String mOrderid;
	private String payOrderid = "";
	private SaleClass mSaleClass;
	private BasicActivity.ResultClass mRc; // 返回类
	private ContentValues mSubmit = new ContentValues();
	private Boolean mOrderSave = false;//包含了订单结束的判断
	

	/**
	 * 乐刷在线支付
	 * 
	 * @param cv
	 *            ContentValues 提交支付乐刷的数据
	 */
	private void goLeshuaPay(final ContentValues cv)
	{

		if (mActivity == null || mActivity.getApplicationContext() == null) return;

		if (((SaleCenter) mActivity).mLoading != null) ((SaleCenter) mActivity).mLoading.updateText("进入支付中");

		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				if (mActivity == null || mActivity.getApplicationContext() == null) return;

				String mesg = "数据处理出错";
				try
				{
					Map<String, String> sign_map = new HashMap<String, String>();

					logE("SaleAcount", "goLeshuaPay payOrderid = " + payOrderid);

					// Amount is converted to integer fen for the POS app: "yhkPrice" takes
					// precedence over "payprice" when present, e.g. 12.34 becomes "1234.0"-style
					// text and then "1234" after cutting at the dot.
					String price = DoubleMethod.getDoubleString(DoubleMethod
							.mul( cv.containsKey( "yhkPrice" ) ? cv.getAsDouble("yhkPrice") : cv.getAsDouble( "payprice" ) ,100));
					// Cutting at the first dot truncates rather than rounds; if the formatted
					// string has no dot, indexOf returns -1 and substring throws, which the
					// generic catch turns into the message shown to the user.
					price = price.substring(0, price.indexOf("."));

					if (!ValidData.validInt(price))
					{
						throw new Exception("支付金额错误");
					}

					// 乐刷
					sign_map.put("client_content", "乐售支付");
					sign_map.put("client_order_id", cv.getAsString("client_order_id"));
					sign_map.put("match_id", "");
					sign_map.put("pay_amount", price);
					sign_map.put("screen_show_type", "0");

					// paytype 6 maps to pay_type "1" and 7 to "2"; every other paytype, including
					// a missing one, ends in "0" unless getAsInteger returns null, which unboxes
					// into a NullPointerException.
					if (cv.getAsInteger("paytype") == 6)
					{
						sign_map.put("pay_type", "1");
					}
					else if (cv.getAsInteger("paytype") == 7)
					{
						sign_map.put("pay_type", "2");
					}
					else
					{
						sign_map.put("pay_type", "0");
					}

					sign_map.put("user_name", "");
					sign_map.put("user_pwd", "");
					if (UserAuth.validLeShuaInfo())
					{
						Bundle paybundle = UserAuth.getLeshuaInfo();
						sign_map.put("match_id", paybundle.getString("paymeshid"));
						sign_map.put("user_name", paybundle.getString("payuser"));
						sign_map.put("user_pwd", paybundle.getString("paypass"));
						String paykey = paybundle.getString("paykey");

						// The order is written with status -3 and the merchant match id before the
						// POS app is launched, so the saved record exists even if the app call
						// never returns.
						mSubmit.put("match_id", paybundle.getString("paymeshid"));
						Boolean result = update_order(mSubmit, -3);
						if (!result)
						{
							throw new Exception("数据库操作异常，请重试！");
						}
						
						// From here on the order is treated as saved; later result handling relies
						// on this flag to know the order reached its end state.
						mOrderSave = true;

						final Intent intent = new Intent();

						// 如果没有安装乐刷
						if (!PageFunction.leposAppIsInstall(mActivity))
						{
							throw new Exception(mActivity.getResources().getString(
									R.string.sales_no_leshua));
						}

						intent.setComponent(new ComponentName("com.yeahka.mach.android.openpos",
								"com.yeahka.mach.android.openpos.CallFromApp"));
						intent.putExtra("user_name", sign_map.get("user_name"));
						intent.putExtra("user_pwd", sign_map.get("user_pwd"));
						intent.putExtra("match_id", sign_map.get("match_id"));
						intent.putExtra("pay_amount", sign_map.get("pay_amount"));
						intent.putExtra("client_order_id",sign_map.get("client_order_id"));
						intent.putExtra("client_content", sign_map.get("client_content"));
						intent.putExtra("screen_show_type", sign_map.get("screen_show_type"));
						intent.putExtra("pay_type", sign_map.get("pay_type"));
						// The signature is computed over every entry of sign_map with the merchant
						// key, so any value changed after this line would no longer match the
						// signature sent.
						intent.putExtra("openpos_sign", Function.getPayAppSign(sign_map, paykey));

						/* 支付日志文件输出 */
						final LSLog lslog = LSLog.getInstance();

						lslog.setLogPathFileName("Pay_OnlinePay.txt");

						Bundle sysinfo = UserAuth.getLoginInfo();

						lslog.append("Merchantid -> "
								+ (sysinfo != null && sysinfo.containsKey("merchantid") ? sysinfo
										.getInt("merchantid") : ""));
						lslog.append("Storeid -> "
								+ (sysinfo != null && sysinfo.containsKey("storeid") ? sysinfo
										.getInt("storeid") : ""));
						lslog.append("User -> "
								+ (sysinfo != null && sysinfo.containsKey("user") ? sysinfo
										.getString("user") : ""));
						lslog.append("Deviceid -> "
								+ (sysinfo != null && sysinfo.containsKey("deviceid") ? sysinfo
										.getString("deviceid") : ""));

						lslog.append("orderid -> " + mOrderid);
						lslog.append("client_order_id -> " + payOrderid);

						lslog.append("package -> com.yeahka.mach.android.openpos");

						// 日志中不输出密码
						Map<String, String> log_map = new HashMap<String, String>(sign_map);
						log_map.put("user_pwd", "***");
						lslog.append("intentExtra -> " + log_map);

						lslog.doWrite();

						/* 支付日志文件输出 < end > */

						sign_map.clear();

						// The activity may have gone away while the order was saved and the log
						// written on this worker thread.
						if (mActivity == null || mActivity.getApplicationContext() == null) return;
						
						// Starting an activity and removing the loading view must happen on the UI
						// thread; request code 9 identifies this payment result in the activity's
						// onActivityResult.
						mActivity.runOnUiThread(new Runnable()
						{

							@Override
							public void run()
							{
								if (mActivity == null || mActivity.getApplicationContext() == null) return;
								((SaleCenter) mActivity).removeLoading();
								intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								try
								{
									((SaleCenter) mActivity).startActivityForResult(intent, 9);
									((SaleCenter) mActivity).overridePendingTransition(
											R.anim.slide_in_right, R.anim.slide_out_left);
								}
								catch (ActivityNotFoundException e)
								{
									e.printStackTrace();
								}
							}
						});

						// Returning here skips showSalesResult, because the outcome arrives later
						// from the launched app rather than now.
						return;
					}
					else
					{
						// Without stored merchant credentials no payment is attempted; the user is
						// sent to set them up instead.
						goSetLeshuaInfo();
						return;
					}
				}
				catch (NullPointerException npe)
				{

				}
				catch (Exception e)
				{
					mesg = "" + e.getMessage();
				}

				// Reached only on failure; every success path has already returned.
				showSalesResult(mesg);
			}

		}).start();
	}
	
	/**
	 * 会员卡消费
	 * 
	 * @param cv
	 *            ContentValues 会员卡消费提交的数据
	 */
	private BasicActivity.ResultClass membershipCardPay(final ContentValues cv)
	{
		if (mActivity == null || mActivity.getApplicationContext() == null)
		{
			mRc.result = false;
			return mRc;
		}

		String ok = "扣除余额成功";
		// Starts optimistic and every failure branch below clears the flag, so any new early
		// return must set result to false itself.
		mRc.result = true;
		mRc.mesg = ok;

		String err = "扣除余额失败";

		// 商户信息
		Bundle sysInfo = UserAuth.getLoginInfo();

		// 判断商家登录信息和参数
		if (cv == null || cv.size() == 0)
		{
			mRc.result = false;
			mRc.mesg = err;
			return mRc;
		}

		// 判断商家登录信息
		if (sysInfo != null && sysInfo.size() > 0)
		{
			JSONObject json = new JSONObject();
			int vcode = Function.getVersionCode(mActivity.getApplicationContext());
			String vise = Function.getVersionName(mActivity.getApplicationContext());
			String orderid = "";
			
			logE( "SaleAcount" , "membershipCardPay cv = " + cv );

			// 提交信息转换 json
			try
			{
				json.put("appversion", vcode + "_" + vise);
				json.put("appos", "android_pad_food");
				json.put("oper", sysInfo.getString("user"));
				json.put("deviceid", sysInfo.getString("deviceid"));
				json.put("merchantid", sysInfo.getInt("merchantid"));
				json.put("storeid", sysInfo.getInt("storeid"));
				
				String cardno = "" ;
				Bundle cli = mSaleClass != null ? mSaleClass.getMemberInfo() : null ;
				// With no member info the card number is sent empty and the server decides what to
				// do.
				if( cli != null && cli.size() > 0 ) cardno = cli.getString("mm_cardno") ;

				orderid = cv.getAsString( "orderid" ) ;
				//client no
				json.put("cli", orderid );
				//payment type
				json.put("pty", cv.getAsInteger( "paytype" ));
				//character money
				json.put("cdp", cv.getAsDouble( "balancePrice" ));
				//member
				json.put("mem", cardno);
			}
			catch (JSONException e)
			{
				// Any failure while building the request leaves json null, which the branch below
				// reports as a data processing error.
				e.printStackTrace();
				json = null;
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
				json = null;
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
				json = null;
			}

			logE( "SaleAcount" , "membershipCardPay json = " + json );

			if (json != null)
			{
				String str = "membershipCardPay";
				String cry = Function.getSign(str, json.toString());

				String code = "UTF-8";
				String reqStr = json.toString();
				try
				{
					// If UTF-8 encoding were ever unsupported, the raw JSON would be posted
					// unencoded.
					reqStr = URLEncoder.encode(reqStr, code);
				}
				catch (UnsupportedEncodingException e1)
				{
					e1.printStackTrace();
				}

				String param = Function.getPostParam(str, reqStr, cry);

				logE( "SaleAcount" , "membershipCardPay postParams = " + param );

				// 提交请求，获得返回值
				String[] result = HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN, param);

				logE( "SaleAcount" , "membershipCardPay result = " + Arrays.toString( result ) );

				/* 会员卡消费日志文件输出 */
				final LSLog lslog = LSLog.getInstance();

				lslog.setLogPathFileName("Sales_MembershipCardPay.txt");

				lslog.append("Merchantid -> "
						+ (sysInfo != null && sysInfo.containsKey("merchantid") ? sysInfo
								.getInt("merchantid") : ""));
				lslog.append("Storeid -> "
						+ (sysInfo != null && sysInfo.containsKey("storeid") ? sysInfo
								.getInt("storeid") : ""));
				lslog.append("User -> "
						+ (sysInfo != null && sysInfo.containsKey("user") ? sysInfo
								.getString("user") : ""));
				lslog.append("Deviceid -> "
						+ (sysInfo != null && sysInfo.containsKey("deviceid") ? sysInfo
								.getString("deviceid") : ""));

				lslog.append("orderid -> " + orderid);
				lslog.append("HttUrl -> " + Ini._API_SERVER_CHAIN);
				lslog.append("HttpRequest -> " + param);
				lslog.append("HttpResponse -> " + Arrays.toString(result));

				lslog.doWrite();

				/* 会员卡消费日志文件输出 < end > */

				if (Integer.valueOf(result[0]) == 1)
				{
					Bundle http = JsonParser.parseHttpRes(result[1]);

					int state = http.getInt("state");

					// 失败
					if (state != 1)
					{
						mRc.result = false;
						mRc.mesg = http.getString("mesg");
						mRc.mesg = err
								+ ","
								+ (mRc.mesg.equals("") ? "数据格式错误。" : mRc.mesg);
					}
					// 成功
					else
					{

						logE( "SaleAcount" , "membershipCardPay mesg = " + http.getString("mesg") );

						double balance = 0 ;
						try
						{
							// On success the server's mesg is itself JSON; if it cannot be parsed,
							// the balance stays 0 but the payment still counts as successful.
							JSONObject data = new JSONObject( http.getString("mesg") );
							if( data.has( "balance" ) ) balance = data.getDouble( "balance" );
						}
						catch( JSONException e )
						{
							e.printStackTrace();
						}

						// The remaining balance is kept on the submitted order so it can be shown
						// or saved with the sale.
						if( mSubmit != null ) mSubmit.put( "validBalance", balance );

						mRc.mesg = ok;
					}
				}
				// 失败
				else
				{
					mRc.result = false;
					mRc.mesg = err + ",连接失败。";
				}
			}
			else
			{
				mRc.result = false;
				mRc.mesg = err + ",数据处理异常。";
			}

		}
		// 用户数据为空
		else
		{
			mRc.result = false;
			mRc.mesg = err;
		}

		return mRc;
	}

	/**
	 * 微信扫码付
	 * 
	 * @param cv
	 *            ContentValues 提交数据
	 * 
	 * @return BasicActivity.ResultClass 成功、失败返回类
	 */
	private BasicActivity.ResultClass wechatCardPay(final ContentValues cv)
	{
		if (mActivity == null || mActivity.getApplicationContext() == null)
		{
			mRc.result = false;
			return mRc;
		}

		String ok = "微信扫码付成功";
		mRc.result = true;
		mRc.mesg = ok;

		String err = "微信扫码付失败";

		// 商户信息
		Bundle sysInfo = UserAuth.getLoginInfo();

		// 判断商家登录信息和参数
		if (cv == null || cv.size() == 0)
		{
			mRc.result = false;
			mRc.mesg = err;
			return mRc;
		}

		// 判断商家登录信息
		if (sysInfo != null && sysInfo.size() > 0)
		{
			JSONObject json = new JSONObject();
			int vcode = Function.getVersionCode(mActivity.getApplicationContext());
			String vise = Function.getVersionName(mActivity.getApplicationContext());
			String orderid = "";
			
			logE( "SaleAcount" , "wechatCardPay cv = " + cv );

			// 提交信息转换 json
			try
			{
				json.put("appversion", vcode + "_" + vise);
				json.put("appos", "android_pad_food");
				json.put("oper", sysInfo.getString("user"));
				json.put("deviceid", sysInfo.getString("deviceid"));
				json.put("merchantid", sysInfo.getInt("merchantid"));
				json.put("storeid", sysInfo.getInt("storeid"));
				orderid = cv.getAsString( "orderid" ) ;
				json.put("orderid", orderid );
				json.put("app_orderid", cv.getAsString( "client_order_id" ));
				//auth_code
				json.put("auth_code", cv.getAsString("wechatAuthcode") );

				// Same fen conversion as in goLeshuaPay, e.g. 5.00 becomes "500"; a value that
				// fails validation returns at once with "支付金额错误" and no request is sent.
				double price = cv.containsKey( "yhkPrice" ) ? cv.getAsDouble("yhkPrice") : cv.getAsDouble( "payprice" ) ;
				String total_fee = DoubleMethod.getDoubleString(DoubleMethod.mul( price ,100));
				total_fee = total_fee.substring(0, total_fee.indexOf("."));

				if (!ValidData.validInt(total_fee))
				{
					mRc.result = false;
					mRc.mesg = "支付金额错误";
					return mRc;
				}
				//total_fee
				json.put("total_fee", Integer.valueOf( total_fee ));
				//body
				json.put("body", "乐售收银安卓版");
				//attach
				json.put("attach", cv.getAsString("wechatAuthcode"));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				json = null;
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
				json = null;
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
				json = null;
			}

			logE( "SaleAcount" , "wechatCardPay json = " + json );

			if (json != null)
			{
				String str = "wxmicropay";
				String cry = Function.getSign(str, json.toString());

				String code = "UTF-8";
				String reqStr = json.toString();
				try
				{
					reqStr = URLEncoder.encode(reqStr, code);
				}
				catch (UnsupportedEncodingException e1)
				{
					e1.printStackTrace();
				}

				String param = Function.getPostParam(str, reqStr, cry);

				logE( "SaleAcount" , "wechatCardPay postParams = " + param );

				// 提交请求，获得返回值
				String[] result = HttpConnect.urlConnectPost(Ini._API_PAY_CALLBACK_URL, param , 60000 , 100000 );

				logE( "SaleAcount" , "wechatCardPay result = " + Arrays.toString( result ) );

				/* 微信扫码付日志文件输出 */
				final LSLog lslog = LSLog.getInstance();

				lslog.setLogPathFileName("Sales_WechatCardPay.txt");

				lslog.append("Merchantid -> "
						+ (sysInfo != null && sysInfo.containsKey("merchantid") ? sysInfo
								.getInt("merchantid") : ""));
				lslog.append("Storeid -> "
						+ (sysInfo != null && sysInfo.containsKey("storeid") ? sysInfo
								.getInt("storeid") : ""));
				lslog.append("User -> "
						+ (sysInfo != null && sysInfo.containsKey("user") ? sysInfo
								.getString("user") : ""));
				lslog.append("Deviceid -> "
						+ (sysInfo != null && sysInfo.containsKey("deviceid") ? sysInfo
								.getString("deviceid") : ""));

				lslog.append("orderid -> " + orderid);
				lslog.append("HttUrl -> " + Ini._API_PAY_CALLBACK_URL);
				lslog.append("HttpRequest -> " + param);
				lslog.append("HttpResponse -> " + Arrays.toString(result));

				lslog.doWrite();

				/* 微信扫码付日志文件输出 < end > */

				if (Integer.valueOf(result[0]) == 1)
				{
					Bundle http = JsonParser.parseHttpRes(result[1]);

					int state = http.getInt("state");
					String mesg = http.getString("mesg");
					
					String mch_id = "" ;
					String transaction_id = "" ;
					String out_trade_no = "" ;
					
					// A non-JSON mesg is dropped entirely, so the failure text falls back to
					// "数据格式错误。".
					if( mesg.indexOf( "{" ) >= 0 )
					{
						try
						{
							JSONObject data = new JSONObject( http.getString( "mesg" ) ) ;
							if( data.has( "mch_id" ) ) mch_id = data.getString( "mch_id" );
							if( data.has( "transaction_id" ) ) transaction_id = data.getString( "transaction_id" ) ;
							if( data.has( "out_trade_no" ) ) out_trade_no = data.getString( "out_trade_no" ) ;
							//如果存在mesg信息
							mesg = data.has( "mesg" ) ? data.getString( "mesg" ) : "" ;
						}
						catch( JSONException je )
						{
							je.printStackTrace();
							mesg = "" ;
						}
					}else{
						mesg = "";
					}

					// 失败
					if (state != 1)
					{
						mRc.result = false;
						mRc.mesg = mesg;
						mRc.mesg = err
								+ ","
								+ (mRc.mesg.equals("") ? "数据格式错误。" : mRc.mesg);
					}
					// 成功
					else
					{
						// The WeChat trade identifiers are stored on the order only on success,
						// with empty strings for any field the response lacked.
						if( mSubmit != null )
						{
							mSubmit.put( "out_trade_no" , out_trade_no );
							mSubmit.put( "match_id" , mch_id );
							mSubmit.put( "match_order_id" , transaction_id );
						}

						mRc.mesg = ok;
					}
				}
				// 失败
				else
				{
					mRc.result = false;
					mRc.mesg = err + ",连接失败。";
				}
			}
			else
			{
				mRc.result = false;
				mRc.mesg = err + ",数据处理异常。";
			}

		}
		// 用户数据为空
		else
		{
			mRc.result = false;
			mRc.mesg = err;
		}

		return mRc;
	}
}
