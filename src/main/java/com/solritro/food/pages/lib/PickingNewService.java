/*
 * An Android started service that uploads picking-list lines to the server in batches of ten. A
 * caller fills the static data through setData while no upload is running, then starts the service
 * with an action. onStartCommand launches a single worker thread, which calls savePicking for each
 * batch, advances mFinishLen and broadcasts progress under that action. Progress and flags live in
 * static volatile fields, so other components read them through the static getters. A failed batch
 * pauses the worker until setPause(false), and destroyService ends the worker, which stops the
 * service.
 */
package com.solritro.food.pages.lib;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.pages.PickingInit;
import com.solritro.food.pages.R;
import com.solritro.food.pages.sql.ProductPrepare;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickingNewService extends Service {
	
	public static final String TAG = "PickingNewService";
	private String mAction;
	public static final String PARAM_RESULT = "com.solritro.food.pages.lib.PickingNewService.PARAM_RESULT";
	public static final String PARAM_MESG = "com.solritro.food.pages.lib.PickingNewService.PARAM_MESG";
	public static final String PARAM_FINISH_LEN = "com.solritro.food.pages.lib.PickingNewService.PARAM_FINISH_LEN";
	public static final String PARAM_TOTAL_LEN = "com.solritro.food.pages.lib.PickingNewService.PARAM_TOTAL_LEN";
	public static final String PARAM_FAIL_LEN = "com.solritro.food.pages.lib.PickingNewService.PARAM_FAIL_LEN";
	public static final String PARAM_ONE_LEN = "com.solritro.food.pages.lib.PickingNewService.PARAM_ONE_LEN";
	/**
	 * Once true, both worker loops exit and the service stops itself.
	 */
	private static volatile Boolean mDestroyState = false;
	/**
	 * True while the worker is uploading; setData and onStartCommand ignore calls while it is set.
	 */
	private static volatile Boolean mState = false;
	private static volatile Boolean mPause = false;
	private int mVersionCode;
	private String mVersionName;
	private static List<ContentValues> mPickingData;
	/**
	 * mFinishLen is the index of the next line to upload; mTotalLen is the list size captured by
	 * setData.
	 */
	private static volatile int mFinishLen;
	private static volatile int mTotalLen;
	private static volatile int mFail;
	private static String mOrderid;
	private static ContentValues mShop;
	private static final int ONE_UPLOAD_COUNT = 10;
	private static volatile ResultClass mRc;
	private static Thread mWorker;
	
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			
		};
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// While an upload runs, further start intents are ignored; otherwise the intent's action
		// becomes the broadcast action.
		if( !mState ){
			if( intent!=null&&intent.getAction()!=null ){
				mAction = intent.getAction();
				upLoadThread();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	public static Boolean getState(){
		return mState ;
	}
	
	public static void setState( Boolean state ){
		mState = state;
	}
	
	public static int getTotalLen(){
		return mTotalLen ;
	}
	
	public static int getFinishLen(){
		return mFinishLen ;
	}
	
	public static int getFailLen(){
		return mFail ;
	}
	
	public static Boolean getResultState(){
		// Reports success until the first batch has produced a result.
		return mRc != null ? mRc.result : true ;
	}
	
	public static String getResultMesg(){
		return mRc != null ? mRc.mesg : null ;
	}
	
	public static void setPause( Boolean state ){
		mPause = state ;
	}
	
	/**
	 * Static synchronized locks the class object, the same lock the worker holds when it adds
	 * thisLen, so the two updates never interleave.
	 */
	public static synchronized void setNext(){
		mFinishLen++;
		mFail++;
	}
	
	/**
	 * Ignored while uploading; otherwise resets all counters and flags, so 25 lines gives total 25
	 * and finish 0.
	 */
	public static void setData( String orderid , List<ContentValues> data , ContentValues shop ){
		if( !mState ){
			mPickingData = data;
			mFinishLen = 0;
			mTotalLen = mPickingData==null ? 0 : mPickingData.size() ;
			mFail = 0;
			mOrderid = orderid ;
			mShop = shop ;
			mDestroyState = false ;
			mPause = false ;
		}
	}
	
	private int getVersionCode(){
		// Looked up once and cached after the first positive value.
		if( mVersionCode<=0 ){
			mVersionCode = Function.getVersionCode( this.getApplicationContext() );
		}
		return mVersionCode ;
	}
	private String getVersionName(){
		if( mVersionName==null||mVersionName.equals("") ){
			mVersionName = Function.getVersionName( this.getApplicationContext() );
		}
		return mVersionName ;
	}
	
	/**
	 * Sends lines [i, min(i+noe, size)); for example, i=20, noe=10 and size 25 sends five lines.
	 * An empty range returns success without any request.
	 */
	private ResultClass savePicking( int i , int noe ){
		ResultClass rc = new ResultClass();
		rc.result = true ;
		rc.mesg =  getResources().getString(R.string.sales_pay_success);
		ContentValues product;
		String submitFail = "出单失败";
		JSONObject jsonObject ;
		int start = i;
		int end = (i + noe) ;
		end = mPickingData!=null&&end >= mPickingData.size() ? mPickingData.size() : end;
		JSONArray jsonArray;
		if( start>=end ) return rc;
		Bundle loginInfo = UserAuth.getLoginInfo();
		jsonObject = new JSONObject();
		int versioncode = this.getVersionCode();
		String versionname = this.getVersionName();
		String json = null ;
		String sign;
		try {
			jsonObject.put( "APPVERSION", ""+versioncode+"_"+versionname );
			jsonObject.put( "APPOS", "android_pad_food" );
			jsonObject.put( "OPER", loginInfo.getString("user") );
			jsonObject.put( "DEVICEID", loginInfo.getString("deviceid") );
			jsonObject.put( "PP_MERCHANTID", loginInfo.getInt("merchantid") );
			jsonObject.put( "PP_STOREID", loginInfo.getInt("storeid") );
			jsonObject.put("PP_ORDERID", mOrderid );
			jsonObject.put( "PP_TYPE", ProductPrepare.VALUE_TYPE_INIT );
			jsonObject.put( "PP_APPLYUSER", loginInfo.getString("user") );
			// A shop without an id or name sends 0 or an empty string.
			jsonObject.put( "PP_APPLY_STOREID", mShop.containsKey("st_id")?mShop.getAsInteger("st_id") : Integer.valueOf(0) );
			jsonObject.put( "PP_APPLY_STORENAME", mShop.containsKey("st_storename")?mShop.getAsString("st_storename") : "" );
			jsonArray = new JSONArray();
			for (int j = start; j < end; j++) {
				product = mPickingData.get(j);
				JSONObject js = new JSONObject();
				js.put( "PP_PRODCODE", ""+product.getAsString("pd_prodcode") );
				js.put( "PP_PRODSN", ""+product.getAsString( "pd_prodsn" ) );
				js.put( "PP_PRODNAME", ""+product.getAsString( "pd_prodname" ) );
				// A per-line count wins; otherwise the shop's "count" applies, or 0.0 when absent.
				if( product.containsKey("pd_count") ){
					js.put( "PP_AMOUNT", product.getAsDouble( "pd_count" ) );
				}else{
					js.put( "PP_AMOUNT", mShop.containsKey("count")?mShop.getAsDouble("count").doubleValue():0.0 );
				}
				js.put( "PP_PREPARE_STOREID", loginInfo.getInt("storeid") );
				js.put( "PP_PREPARE_STORENAME", loginInfo.getString("storename") );
				js.put( "PP_PREPAREUSER", "" );
				jsonArray.put( js );
			}
			jsonObject.put( "prod", jsonArray );
			json = jsonObject.toString();
		} catch (JSONException e) {
			// Any of the caught exceptions leaves json null, which is reported below as a parse
			// failure and skips the request.
			e.printStackTrace();
			json = null ;
			Log.e( TAG , "savePicking JSONException" );
		} catch (NullPointerException np) {
			System.out.println( "savePicking->NullPointerException "+np.getMessage() );
			json = null ;
		} catch (IllegalStateException is) {
			System.out.println( "savePicking->IllegalStateException "+is.getMessage() );
			json = null ;
		} catch (ArrayIndexOutOfBoundsException e) {
			System.out.println( "savePicking->IllegalStateException "+e.getMessage() );
			json = null ;
		}
		if( json!=null ){
			String act = "applyGoods";
			// The signature covers the JSON before URL-encoding; the encoded JSON and the
			// signature are then sent as one GET request.
			sign = Function.getSign(act, json);
			try {
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			String[] result = HttpConnect.httpClientGet(
					Function.getHttpGetUrl(act,
							Ini._API_SERVER_CHAIN, json, sign));
			int statusCode = Integer.valueOf(result[0]);
			// A first result element of 1 means the connection succeeded; the parsed response
			// state must then also be 1, and an empty server message gets fixed fallback text.
			if (statusCode != 1) {
				rc.result = false;
				rc.mesg = submitFail + "：" + "连接服务器失败。";
			} else {
				Bundle http = JsonParser.parseHttpRes(result[1]);
				int state = http.getInt("state");
				if (state != 1) {
					rc.result = false;
					rc.mesg = http.getString("mesg");
					rc.mesg = submitFail + "：" + (rc.mesg.equals("") ? "数据格式错误" :rc.mesg);
				} else {
					rc.mesg = http.getString("mesg");
				}
			}
		}else{
			rc.result = false;
			rc.mesg = submitFail + "：" + "数据解析异常。";
		}
		return rc ;
	}
	
	class ResultClass {
		/**
		 * Defaults to success, so savePicking only flips it on a failure path.
		 */
		public Boolean result = true;
		public String mesg;
		public Object obj;
	}
	
	private synchronized void upLoadThread(){
		// Synchronized so that two starts cannot both see no live worker and create two threads.
		if( mWorker!=null&&mWorker.isAlive() ) return;
		mWorker = new Thread(){
			@Override
			public void run() {
				super.run();
				// The outer loop keeps the thread alive after all lines are sent, so data loaded
				// later through setData is picked up until destroyService.
				while( !mDestroyState ){
					while( mFinishLen < mTotalLen && !mDestroyState ){
						if( mPause )continue ;
						mState = true;
						ResultClass rc = savePicking( mFinishLen , ONE_UPLOAD_COUNT );
						int thisLen = 0 ;
						// On success the position moves forward by the batch size, or by what is
						// left. On failure it moves back one line and uploading pauses; resuming
						// (PickingUpload: setNext, then setPause(false)) moves it forward again, so
						// the same batch is retried.
						mRc = rc ;
						// For example, with total 25 and finish 20, the final batch is 5.
						thisLen = mTotalLen-mFinishLen > ONE_UPLOAD_COUNT ? ONE_UPLOAD_COUNT : ( mTotalLen-mFinishLen ) ;
						if( !rc.result ){
							mPause = true ;
							thisLen = -1 ;
						}
						synchronized( PickingNewService.class ){
							mFinishLen += thisLen ;
						}
						// A failed batch is broadcast with a batch length of 0.
						sendBroadCast(rc,thisLen<0?0:thisLen);
					}
					// Runs only when this pass attempted at least one batch (mState set) and the
					// position is past zero.
					if( mState && mFinishLen>0 ){
						PickingInit.setOrderidShare( getApplicationContext() , "" , true );
					}
					mState = false ;
				}
				// The flag is cleared after stopping, so a later start can run a new worker.
				stopSelf();
				mDestroyState = false ;
			}
		};
		mWorker.start();
	}
	
	public static void destroyService(){
		// Only raises the flag; the worker sees it at its next loop check, so a request already in
		// progress finishes first.
		mDestroyState = true ;
	}

	@Override
	public void onDestroy() {
		// Clears the shared upload data and flags; mState is not touched here.
		mPickingData = null ;
		mFinishLen = 0 ;
		mTotalLen = 0 ;
		mFail = 0 ;
		mOrderid = null ;
		mShop = null ;
		mDestroyState = false ;
		mPause = false ;
		super.onDestroy();
	}
	
	private void sendBroadCast( ResultClass rc , int thisLen ){
		Intent intent = new Intent();
		intent.setAction( this.mAction );
		intent.putExtra( PARAM_RESULT, rc.result );
		intent.putExtra( PARAM_MESG, rc.mesg );
		// Counters are read at send time, after this batch's position update.
		intent.putExtra( PARAM_FINISH_LEN, mFinishLen );
		intent.putExtra( PARAM_TOTAL_LEN, mTotalLen );
		intent.putExtra( PARAM_FAIL_LEN, mFail );
		intent.putExtra( PARAM_ONE_LEN, thisLen );
		this.sendBroadcast(intent);
		Message msg = mHandler.obtainMessage();
		msg.obj = rc.mesg ;
		mHandler.sendMessage(msg);
	}
	
}
