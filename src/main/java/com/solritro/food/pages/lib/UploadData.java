/*
 * Shows a dialog-style screen that zips the log entry in the app folder on external storage, posts
 * it to the chain API server on a worker thread and reports the outcome. onCreate runs the login
 * check and then calls upload. upload's thread fills the identity fields, builds the signed query,
 * zips and sends the archive, and hands a Bundle to loadHandler on the main thread. The handler
 * deletes the log and zip, stores the outcome in mState and shows a SinglePrompt. onConfirmClick
 * later returns mState to the caller as the "state" extra.
 */
package com.solritro.food.pages.lib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.FileUtils;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.NetworkUtils;
import com.solritro.food.libs.SharedPreferenceUtil;
import com.solritro.food.libs.UploadFile;
import com.solritro.food.libs.ZipUtils;
import com.solritro.food.pages.R;
import com.solritro.food.pages.WindowFrameTop;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadData extends BasicActivity implements WindowFrameTop.OnWindowFrameTopActionListener{
	private LinearLayout lUpload;
	private SinglePrompt mPrompt;
	
	Context mContext = null;
	SharedPreferenceUtil sp = null;
	private String mDate = null;
	private int merchantid = 0;
	private String username = null;
	private int storeid = 0;
	private String deviceid = null;
	
	/**
	 * Upload outcome written by loadHandler and read by onConfirmClick; reset to false on create,
	 * confirm and destroy.
	 */
	private Boolean mState = false;
	/**
	 * Server "state" and "mesg" strings, written on the upload thread; the worker treats the
	 * upload as a success only when states was read as exactly "1".
	 */
	private String states = null;
	private String message = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_data);
		
		mContext = this;
		mState = false;
		
		initView();
		// Keeps a touch outside the dialog window from finishing the activity while the upload
		// runs.
		setFinishOnTouchOutside(false);
		
		// upload reads UserAuth.getLoginInfo on its thread, so the login check is made before it
		// starts.
		UserAuth.validToLogin(this);
		upload();
	}
	
	private void initView(){
		lUpload = (LinearLayout) findViewById(R.id.UploadData_uploading);
		
		// Keeps the window fully opaque while dimming what lies behind it by 0.4.
		WindowManager.LayoutParams p = getWindow().getAttributes();
		p.alpha = 1.0f;
		p.dimAmount = 0.4f;	
		getWindow().setAttributes(p);// 设置生效
	}
	
	private void upload(){
		// Offline: show the network error and close at once, so loadHandler never runs and no
		// result is set.
		if(!NetworkUtils.isConnectInternet(mContext)){
			showTips(getResources().getString(R.string.network_error));
			finish();
			overridePendingTransition(0, R.anim.goout_right);
		}else{
			// Network and file work runs off the main thread; results reach the UI only through
			// loadHandler.
			new Thread(new Runnable(){
				@Override
				public void run() {
					String act = "uploadFile";
					Bundle login = UserAuth.getLoginInfo();
					// Identity is kept in fields, so the preference helpers can key on merchantid
					// after this runs.
					merchantid = login.getInt("merchantid");
					username = (String)login.get("user");
					storeid = login.getInt("storeid");
					deviceid = (String)login.get("deviceid");
					mDate = Function.getDateTime(1, null);
					
					Boolean state=false;

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("merchantid", merchantid);
					map.put("username", username);
					map.put("storeid", storeid);
					map.put("date", mDate);
					map.put("flag", 1);
					map.put("deviceid", deviceid);

					String API_SERVER_CHAIN = Ini._API_SERVER_CHAIN;
					// The same map feeds both the p payload and the sign over act; the random r
					// makes each request URL differ.
					String p = Function.getP(map);
					String sign = Function.getSign(act, map);
			    	String param = "act="+act+"&p="+p+"&sign="+sign+"&r="+Math.random();
					
					String FILE_TYPE = ".log";
					// getZipFile(".log") finds no ".txt" to strip and only appends ".zip", so
					// zipFile writes .log.zip beside the log entry in the app folder.
					if(isFileExist(FILE_TYPE)){
						zipFile(FILE_TYPE);
						
						UploadFile uploadFile = new UploadFile(getPath()+getZipFile(FILE_TYPE));	
						if(mDate != null && mDate.length() > 0){
							if(uploadFile.isFileExist(getPath()+getZipFile(FILE_TYPE))){
								String res = uploadFile.uploadFile2(API_SERVER_CHAIN+"?"+param);
								// A non-JSON reply or a missing key is caught here and only
								// printed; state below then depends on whatever states holds.
								try{
									JSONObject jsonObj = new JSONObject(res);
									states = jsonObj.getString("state");
									message = jsonObj.getString("mesg");
								}catch (JSONException e) {
									e.printStackTrace();
								}
								state = (states!=null && states.equals("1"));
							}
						}
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}else{
						// No log to send: state stays false, so the handler shows the failure text
						// followed by this message.
						states = "0";
						message = "暂无生成日志";
					}
					
					Bundle bData = new Bundle();
					bData.putInt("merchantid", merchantid);
					bData.putString("date", mDate);
					bData.putBoolean("state", state);
					bData.putString("mesg", message);
					Message m = new Message();
					m.setData(bData);
					// The handler reads date, state and mesg from this Bundle; merchantid is sent
					// but not read there.
					loadHandler.sendMessage(m);
				}
			}).start();
		}
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs on that
	 * looper and may touch views.
	 */
	Handler loadHandler = new Handler() {
	  @Override
	  public void handleMessage(Message msg) {
		String resStr = "上传日志成功！";
		String date = msg.getData().getString("date");
		Boolean state =  msg.getData().getBoolean("state");
		String mesg =  msg.getData().getString("mesg");
		// Failure text ends with the server message, or with the local no-log message when nothing
		// was found.
		if(!state){
			resStr = "上传日志失败！"+mesg;
		}
		
		//清除日志
		String path = getPath();
		// Log and zip are deleted whether or not the upload succeeded; getZipFile turns
		// getPath()+".log" into getPath()+".log.zip".
		String filename = ".log";
		String fileName = path + filename;
		FileUtils fileUtils = new FileUtils();
		fileUtils.delete(fileName);
		fileUtils.delete(getZipFile(fileName));
		
		// Kept for onConfirmClick, which passes it back as the "state" result extra.
		mState = state;
		lUpload.setVisibility(View.INVISIBLE);
		
		TextView tv = (TextView) findViewById(R.id.UploadData_text);
		mPrompt = new SinglePrompt(mContext, tv, UploadData.this);
		mPrompt.setText(resStr);
		mPrompt.show();
	  }
	};
	
	/**
	 * Looks under the app folder on external storage; the upload thread calls it with ".log".
	 */
	public boolean isFileExist(String FILE_NAME) {
		File file = new File(Environment.getExternalStorageDirectory()+ "/com.leshou/"+ FILE_NAME);
		return file.exists();
	}
	
	private String getSdPath(){
		return Environment.getExternalStorageDirectory()+"/";
	}
	private String getPath(){
		return "com.leshou/";
	}
	private String getFileType(){
		return ".txt";
	}
	/**
	 * Strips ".txt" if present and appends ".zip": "a.txt" becomes "a.zip", ".log" becomes
	 * ".log.zip".
	 */
	private String getZipFile(String FILE_NAME){
		String name = FILE_NAME.replace(getFileType(), "")+".zip";
		return name;
	}
	/**
	 * Zips the named entry on external storage into its getZipFile name beside it; errors are only
	 * printed, so callers must check that the zip exists.
	 */
	private void zipFile(String FILE_NAME){
		try {
			ZipUtils.ZipFolder(getSdPath()+getPath()+FILE_NAME, getSdPath()+getPath()+FILE_NAME.replace(getFileType(),"")+".zip");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces the value stored under "_SHARED_PP_KEY_" plus merchantid, creating the helper on
	 * first use; it always returns true.
	 */
	private Boolean setUploadDateShare(String value){
		if(sp == null){
			sp = new SharedPreferenceUtil(mContext);
		}
		sp.remove("_SHARED_PP_KEY_"+merchantid);
		sp.insert("_SHARED_PP_KEY_"+merchantid, value);
		return true;
	}
	/**
	 * Same as setUploadDateShare, but under "_SHARED_PP_KEY_TODAY_" plus merchantid.
	 */
	private Boolean setIsUploadDateShare(String value){
		if(sp == null){
			sp = new SharedPreferenceUtil(mContext);
		}
		sp.remove("_SHARED_PP_KEY_TODAY_"+merchantid);
		sp.insert("_SHARED_PP_KEY_TODAY_"+merchantid, value);
		return true;
	}
	
	@Override
	protected void onDestroy() {
		// The prompt is dismissed before the activity goes, so its window is not left attached.
		if(mPrompt != null){
    		mPrompt.dismiss();
    	}
		super.onDestroy();
		mState = false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Back is consumed, so the user cannot leave while the upload runs or before
			// confirming.
			case KeyEvent.KEYCODE_BACK:// 点击返回键
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public String getClassName() {
		return null;
	}
	@Override
	public void onTitle() {
	}
	@Override
	public void onBackClick() {
	}
	@Override
	public void onConfirmClick() {
		// Always RESULT_OK; the caller tells success from failure by the "state" extra.
		Intent intent = new Intent();
		intent.putExtra("state", mState.booleanValue());
		setResult(RESULT_OK,intent);
		mState = false;
		
		finish();
		overridePendingTransition(0, R.anim.goout_right); 
	}
	@Override
	public void onFinishClick() {
	}
	@Override
	public void setResults(Bundle bData) {
	}
	@Override
	public void onCloseClick() {
	}
}
