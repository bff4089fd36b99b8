/*
 * Shows the handover summary for the current shift. onCreate reads operator, device, merchant and
 * store values from the intent extras, and a delayed handler message then starts a ThreadTask.
 * That task calls queryShiftInfo on a worker thread and passes the server's mesg text to
 * paseSiftInfo, which fills the shared mShiftInfo map. The UI thread then either fills the labels
 * through initInput or shows a Prompt with the error text. mShiftInfo is written on the worker
 * thread before the UI runnable is posted, and initInput reads it on the UI thread.
 */
package com.solritro.food.pages;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solritro.food.R;
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicActivity;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.Shift;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShiftsView extends BasicActivity {
	public static final String TAG="ShiftsView";
	public static final String PARAMS_TYPE = "com.solritro.food.pages.ShiftsView.PARAMS_TYPE";
	public static final String PARAMS_OPER = "com.solritro.food.pages.ShiftsView.PARAMS_OPER";
	public static final String PARAMS_DEVICEID = "com.solritro.food.pages.ShiftsView.PARAMS_DEVICEID";
	public static final String PARAMS_MERCHANTID = "com.solritro.food.pages.ShiftsView.PARAMS_MERCHANTID";
	public static final String PARAMS_STOREID = "com.solritro.food.pages.ShiftsView.PARAMS_STOREID";
	public static final String PARAMS_NEXTONUSER = "com.solritro.food.pages.ShiftsView.PARAMS_NEXTONUSER";
	public static final String PARAMS_RESULT = "com.solritro.food.pages.ShiftsView.PARAMS_RESULT";
	/**
	 * Task key given to ThreadTask; both switch statements in ThreadTask act only on this value.
	 */
	private static final int ASYNCTASK_KEY_SHIFTINFO = 2;	
	/**
	 * Message what value for the delayed start; the handler from initDelay turns it into a
	 * shift-info ThreadTask.
	 */
	private static final int DELAYRUN_WHAT_SHIFTINFO = 1;
	private int mType;
	private TextView vOnFee,vNextShift,vShiftNo,vOnShift,vDeviceNo,vShiftTime,vOnShiftTime
	,vDiscountFee,vCashFee,vGiftFee,vShiftFee,vRealFee,vBankFee,vTimes,vTickets;
	private Button vClose;
	private String mOper = "";
	private String mNextOnUser = "";
	private String mDevice = "";
	private int mMerchantid,mStoreid;
	/**
	 * Parsed shift record keyed by the server's field names. It is null until the first response
	 * and emptied when parsing fails, so readers test both null and size.
	 */
	private ContentValues mShiftInfo;
	
	private void initDelay(){
		mDelay = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Messages that arrive after isDestroy is set start no network thread.
				if(!isDestroy){
					switch(msg.what){
					case DELAYRUN_WHAT_SHIFTINFO:
						new ThreadTask(ASYNCTASK_KEY_SHIFTINFO, null);
						break;
					}
				}					
			}
		};
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shifts_view);
		this.isDestroy = false;
		// Without PARAMS_TYPE only the layout is set: no handler, no view wiring and no request.
		if(getIntent()==null || !getIntent().hasExtra(PARAMS_TYPE))return;
	
		if(getIntent().hasExtra(PARAMS_OPER)) this.mOper = getIntent().getStringExtra(PARAMS_OPER);
		if(getIntent().hasExtra(PARAMS_NEXTONUSER)) this.mNextOnUser = getIntent().getStringExtra(PARAMS_NEXTONUSER);
		if(getIntent().hasExtra(PARAMS_MERCHANTID)) this.mMerchantid = getIntent().getIntExtra(PARAMS_MERCHANTID, 0);
		if(getIntent().hasExtra(PARAMS_STOREID)) this.mStoreid = getIntent().getIntExtra(PARAMS_STOREID, 0);
		if(getIntent().hasExtra(PARAMS_DEVICEID)) this.mDevice = getIntent().getStringExtra(PARAMS_DEVICEID);		
		this.mType = getIntent().getIntExtra(PARAMS_TYPE, 0);
		
		initDelay();
		initView();
		// mShiftInfo is still null here, so this returns at once; the labels are filled later from
		// ThreadTask's UI runnable.
		initInput();
		
		this.setMustLogin(false);
		// Asks for the DELAYRUN_WHAT_SHIFTINFO message with a 200 delay; the handler built by
		// initDelay above turns it into the request.
		this.setDelayMessage(DELAYRUN_WHAT_SHIFTINFO, 200);
		return;
	}
	
	private void initView(){		
		vOnFee = (TextView) findViewById(R.id.shiftsView_danban_fee);
		vNextShift = (TextView) findViewById(R.id.shiftsView_nextshift);
		vShiftNo = (TextView) findViewById(R.id.shiftsView_banci);
		vOnShift = (TextView) findViewById(R.id.shiftsView_onshift);
		vDeviceNo = (TextView) findViewById(R.id.shiftsView_device);
		
		vRealFee = (TextView) findViewById(R.id.shiftsView_real_fee);
		vBankFee = (TextView) findViewById(R.id.shiftsView_bank_fee);
		vTickets = (TextView) findViewById(R.id.shiftsView_tickets);
		vGiftFee = (TextView) findViewById(R.id.shiftsView_gift_fee);
		vShiftFee = (TextView) findViewById(R.id.shiftsView_shift_fee);
		vCashFee = (TextView) findViewById(R.id.shiftsView_cash_fee);
		vDiscountFee = (TextView) findViewById(R.id.shiftsView_discount_fee);
	
		vShiftTime = (TextView) findViewById(R.id.shiftsView_shift_time);
		vOnShiftTime = (TextView) findViewById(R.id.shiftsView_on_time);
		vTimes = (TextView) findViewById(R.id.shiftsView_times);
		
		vClose = (Button) findViewById(R.id.shiftsView_close);
		vClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void initInput(){
		if(isDestroy)return;
		// Nothing is shown until a parsed, non-empty record exists.
		if(mShiftInfo == null || mShiftInfo.size() == 0 )return;
		
		try{
			double curamount = mShiftInfo.getAsDouble("sf_curamount");
			vOnFee.setText(""+new DecimalFormat("0.00").format(curamount));
			vNextShift.setText(""+mNextOnUser);
			vShiftNo.setText(""+mShiftInfo.getAsString("sf_shiftno"));
			String oper,deviceid = "--";
			// With a logged-in user outside view mode, the login user name is shown and the device
			// stays "--". Otherwise the operator and device from the intent are shown.
			if(UserAuth.validLogin() && this.mType != Shift.VALUE_TYPE_VIEW){
				Bundle b = UserAuth.getLoginInfo();
				oper = b.getString("user");
				if("null".equals(oper)) oper = "";
			}else{
				oper = this.mOper;
				deviceid = this.mDevice;
			}
			double cashamount =  mShiftInfo.getAsDouble("sf_cashamount");
			double bankamount =  mShiftInfo.getAsDouble("sf_bankamount");
			// The collected amount is cash plus bank, and the handover total also adds
			// sf_curamount. For example, cash 100.5, bank 50 and current 20 give 150.50 and
			// 170.50.
			double realAmount =  DoubleMethod.add(cashamount, bankamount);
			double shiftFee = DoubleMethod.add(cashamount, bankamount);
			shiftFee = DoubleMethod.add(shiftFee, curamount);
			// longer operator names are shown without their first 7 characters
			vOnShift.setText(""+ (oper.length()>7 ? oper.substring(7) : oper));
			vDeviceNo.setText(""+ deviceid);
			
			vRealFee.setText(""+new DecimalFormat("0.00").format(realAmount));
			vBankFee.setText(""+new DecimalFormat("0.00").format(bankamount));
			vTickets.setText(""+mShiftInfo.getAsInteger("sf_invoice"));
			vGiftFee.setText(""+new DecimalFormat("0.00").format(mShiftInfo.getAsDouble("sf_giftamount")));
			vShiftFee.setText(""+new DecimalFormat("0.00").format(shiftFee));
			vCashFee.setText(""+new DecimalFormat("0.00").format(cashamount));
			vDiscountFee.setText(""+new DecimalFormat("0.00").format(mShiftInfo.getAsDouble("sf_disamount")));
		
			vShiftTime.setText(""+mShiftInfo.getAsString("sf_shifttime"));	
			vOnShiftTime.setText(""+mShiftInfo.getAsString("sf_curtime"));
			
			// Indexes 0 to 2 are read as days, hours and minutes. For example, {1, 3, 5} shows
			// "1天3小时5分", while {0, 3, 5} leaves out the day part.
			int[] times = Function.getTimeBetween(mShiftInfo.getAsString("sf_curtime"), mShiftInfo.getAsString("sf_shifttime"));
			String mTimer = times[1]+"小时"+times[2]+"分";
			if(times[0]> 0){
				mTimer = times[0]+"天"+mTimer;
			}
			vTimes.setText(""+mTimer);
		}catch(NullPointerException e1){
			e1.getMessage();
		}catch(IllegalStateException e2){
			e2.getMessage();
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Applied on every resume rather than once in onCreate.
		this.setCanBack(false);
	}
	
	/**
	 * Carries a worker-thread outcome to the UI thread: result marks success, and mesg holds
	 * either the raw shift data or the error text for the prompt.
	 */
	protected class ResultClass {
		public Boolean result = false;
		public int what = 0;
		public String mesg = "";
		public Double doubleVal = 0.00;
		public Bundle args;
		public ResultClass(){}
	}
		
	private ResultClass queryShiftInfo() {
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = "获取交接班信息成功";
		String errMesg = "获取交接班信息失败";
		
		// The same action name feeds both the signature and the request URL.
		final String action = "queryHandOver";
		String json = null;
		JSONObject jsonObject = new JSONObject();		
		int versioncode = Function.getVersionCode(getApplicationContext());
		String versionname = Function.getVersionName(getApplicationContext());
		try {
			jsonObject.put("APPVERSION", versioncode+"_"+versionname);
			jsonObject.put("APPOS","android_pad_food");
			jsonObject.put("OPER", mOper);
			jsonObject.put("DEVICEID", mDevice);
			jsonObject.put("SF_MERCHANTID", mMerchantid);
			jsonObject.put("SF_STOREID", mStoreid);
			json = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
			Log.e(TAG, "queryShiftInfo JSONException");
		}catch(NullPointerException e1){
			e1.getMessage();
			json = null;
		}catch(IllegalStateException e2){
			e2.getMessage();
			json = null;
		}
		
		this.logE(TAG,"queryShiftInfo json = "+json);
		if(json != null){
			// The signature is computed over the JSON before URL encoding; if encoding throws, the
			// unencoded text is sent.
			String sign = Function.getSign(action,json);			
			try {
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			String urlStr = Function.getHttpGetUrl(action,Ini._API_SERVER_CHAIN,json,sign);
			this.logE(TAG,"queryShiftInfo urlStr = "+urlStr);
			String[] resultArr = HttpConnect.httpClientGet(urlStr);	
			
			this.logE(TAG,"queryShiftInfo result = "+Arrays.toString(resultArr));
			// If the activity was destroyed during the request, the default result is returned;
			// the UI runnable checks isDestroy again and drops it.
			if(isDestroy)return rc;
			// resultArr[0] is the connection status, and 1 means the body in resultArr[1] arrived.
			if(Integer.valueOf(resultArr[0])!=1){
				rc.result = false;
				rc.mesg = errMesg+"：连接服务器失败。";
			}else{
				Bundle httpRes = JsonParser.parseHttpRes(resultArr[1]);
				int state = httpRes.getInt("state");
				if (state != 1) {
					rc.result = false;
					rc.mesg = httpRes.getString("mesg");
					// An empty server message is replaced by a generic data-format text, so the
					// prompt never shows the prefix alone.
					rc.mesg = errMesg+"："+(rc.mesg.equals("")? "数据格式错误":rc.mesg);
				}else{
					this.logE(TAG,"queryShiftInfo mesg = "+httpRes.getString("mesg"));
					// On success the server's mesg field is the shift data itself, which
					// ThreadTask passes to paseSiftInfo.
					rc.mesg = httpRes.getString("mesg");
				}
			}
		}else{
			// Reached only when building the JSON payload failed, so no request is sent.
			rc.result = false;
			rc.mesg = errMesg+"：数据解析异常。";
		}
		
		return rc;
	}
	
	private void paseSiftInfo(String data){
		// Null or empty data leaves mShiftInfo exactly as it was.
		if( data == null || data.equals("")) return;
		// The map is reused but cleared, so no field from an earlier response survives a new
		// parse.
		if( mShiftInfo == null){
			mShiftInfo = new ContentValues();
		}else{
			mShiftInfo.clear();
		}
		try{
			JSONArray jsonArray = new JSONArray(data);
			// Only the first record is read. An empty array or any missing key throws
			// JSONException and ends in the clearing branch below.
			JSONObject jsonObj = jsonArray.getJSONObject(0);
			mShiftInfo.put("sf_nextuser", jsonObj.getString("sf_nextuser"));				
			mShiftInfo.put("sf_shiftno", jsonObj.getString("sf_shiftno"));
			String invoice = jsonObj.getString("sf_invoice");
			// Each numeric field that fails validation is stored as 0, so the getAsInteger and
			// getAsDouble reads in initInput find a value for these keys.
			if( ValidData.validInt(invoice) ){
				mShiftInfo.put("sf_invoice", Integer.valueOf(invoice));
			}else{
				mShiftInfo.put("sf_invoice", Integer.valueOf(0));
			}
			String giftamount = jsonObj.getString("sf_giftamount");
			if( ValidData.validPrice(giftamount) ){
				mShiftInfo.put("sf_giftamount", Double.valueOf(giftamount));
			}else{
				mShiftInfo.put("sf_giftamount", Double.valueOf(0));
			}
			String bankamount = jsonObj.getString("sf_bankamount");
			if( ValidData.validPrice(bankamount) ){
				mShiftInfo.put("sf_bankamount", Double.valueOf(bankamount));
			}else{
				mShiftInfo.put("sf_bankamount", Double.valueOf(0));
			}
			String cashamount = jsonObj.getString("sf_cashamount");
			if( ValidData.validPrice(cashamount) ){
				mShiftInfo.put("sf_cashamount", Double.valueOf(cashamount));
			}else{
				mShiftInfo.put("sf_cashamount", Double.valueOf(0));
			}
			String disamount = jsonObj.getString("sf_disamount");
			if( ValidData.validPrice(disamount) ){
				mShiftInfo.put("sf_disamount", Double.valueOf(disamount));
			}else{
				mShiftInfo.put("sf_disamount", Double.valueOf(0));
			}
			String allamount = jsonObj.getString("sf_allamount");
			if( ValidData.validPrice(allamount) ){
				mShiftInfo.put("sf_allamount", Double.valueOf(allamount));
			}else{
				mShiftInfo.put("sf_allamount", Double.valueOf(0));
			}
			String curamount = jsonObj.getString("sf_curamount");
			if( ValidData.validPrice(curamount) ){
				mShiftInfo.put("sf_curamount", Double.valueOf(curamount));
			}else{
				mShiftInfo.put("sf_curamount", Double.valueOf(0));
			}
			

			mShiftInfo.put("sf_curtime", jsonObj.getString("sf_curtime"));				
			// The shift time is not taken from the response but from Function.getDateTime(0,
			// null), so the shown duration runs from sf_curtime to that value.
			mShiftInfo.put("sf_shifttime", Function.getDateTime(0, null));
			String status = jsonObj.getString("sf_status");
			if( ValidData.validInt(status) ){
				mShiftInfo.put("sf_status", Integer.valueOf(status));
			}else{
				mShiftInfo.put("sf_status", Integer.valueOf(0));
			}
									
		}catch(JSONException e){
			e.printStackTrace();			
			// The emptied map is what ThreadTask treats as a failed fetch.
			mShiftInfo.clear();
		}
	}
	
	private class ThreadTask{
		/**
		 * Creating the object starts the work at once; callers do not keep the instance.
		 */
		public ThreadTask(final int what,final Bundle args) {
			if(!isDestroy){
				new Thread(new Runnable() {					
					@Override
					public void run() {
						if(isDestroy)return;
						ResultClass rc = new ResultClass();
						rc.result = true;
						rc.mesg = null;
						
						switch (what) {
						case ASYNCTASK_KEY_SHIFTINFO:
							rc = queryShiftInfo();
							// A parse that leaves the map empty turns the reported success into a
							// failure with the generic message.
							if( rc.result == true && rc.mesg != null && !rc.mesg.equals("")){
								paseSiftInfo(rc.mesg);
								if( mShiftInfo == null || mShiftInfo.size() == 0 ){
									rc.result = false;
									rc.mesg = "获取交接班信息失败";
								}
							}							
							break;
						default:
							break;
						}
						
						// The result is posted even on failure, so the loading indicator is
						// removed and the error can be shown.
						runOnUiThread(what, rc);					
					}
				}).start();
			}
		}
		
		private void runOnUiThread(final int what,final ResultClass rc){
			if(!isDestroy){
				ShiftsView.this.runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						if(isDestroy)return;
						// Loading is removed before either outcome, so it never stays on screen
						// once a result arrives.
						removeLoading();
						switch (what) {
						case ASYNCTASK_KEY_SHIFTINFO:
							if ( rc.result && mShiftInfo != null && mShiftInfo.size() > 0 ){
								initInput();
							} else {
								// The failure prompt, anchored to vNextShift, offers only a close
								// button and shows the error text from rc.mesg.
								mPrompt = new Prompt(ShiftsView.this,vNextShift).setSureButton(getResources().getString(R.string.close), null).setText(rc.mesg).show();
							}
							break;
						default:
							break;
						}
						
					}
				});
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
