/*
 * A fragment form that collects a new branch store's details, validates them, asks for
 * confirmation, then on a worker thread posts a signed request to the chain API server, reads the
 * new store id from the reply and writes an allotment-limit row into the local database. The
 * worker sends one ResultClass back through the mDelay handler, which either finishes the activity
 * with RESULT_OK and PARAMS_RESULT set to true, or shows a prompt with the failure message.
 * checkComplete sets isallot and allotnum, which getMap and getInsertContentValues read later on
 * the worker thread, so validation must run before the thread starts.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solritro.food.R;
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.MD5;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.MerchantLimit;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新建店铺页面（新建分店）
 */
public class NewStore extends BasicFragment implements
				WindowFrameTop.OnWindowFrameTopActionListener, OnClickListener{
	/**
	 * Selects the task in DBOrNetWorkThread; HANDLE_REQUEST_NEW_STORE is the matching message code
	 * checked in the handler's own switch.
	 */
	private static final int THREAD_REQUEST_NEW_STORE = 1;
	private static final int HANDLE_REQUEST_NEW_STORE = 1;
	
	/**
	 * Intent extra key, put as true when the activity finishes after a successful creation.
	 */
	public static final String PARAMS_RESULT = "com.solritro.food.pages.NewStore.PARAMS_RESULT";
	public static final int PAGE_WIDTH = 615;
	
	public static String KEY_STORE_NAME = "shop_name";
	
	public static String KEY_LOGIN_ACCOUNT = "login_account";
	
	public static String KEY_LOGIN_PASSWORD = "password";
	
	public static String KEY_SHOPKEEPER_NAME = "shopperkeep_name";
	
	public static String KEY_CAN_ADJUST = "canadjust";
	
	public static String KEY_MAX_NUMBER = "max_number";
	
	// 输入框相关
	private EditText edt_store_name,		// 店铺名称输入框
					 edt_store_address,		// 店长地址输入框
					 edt_login_account,     // 登录账号输入框
					 edt_login_password,	// 登录密码输入框
					 edt_shopkeeper_name,	// 店长姓名输入框
					 edt_default_number;	// 默认调拨数量
	private CheckBox cb_allow_adjust_number;
	private TextView tv_show_ask;
	
	private PopupWindow mAskWindow = null;
	
	/**
	 * Stored as a string built from the int in the login bundle; it goes into both the request map
	 * and the local row.
	 */
	private String merchantid;
	
	private String oper;
	
	private String mDeviceid;
	
	private int mUserType;
	
	private int versioncode;
	
	private String versionname;
	
	private String storeName;
	
	/**
	 * Replaced on the worker thread by the map getMap builds, and cleared in onDestroyView.
	 */
	private Map<String, Object> map;
	
	/**
	 * 1 when the allow-adjust checkbox is checked, else 0; set by checkComplete.
	 */
	private int isallot;
	
	/**
	 * Parsed default allot count, forced to 0 whenever isallot is 0.
	 */
	private int allotnum;
	
	// 新建店铺后获得的门店id
	private int mNewStoreId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.new_store, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Handler, click and title code all check isDestroy, so it is reset before any of them can
		// run.
		isDestroy = false;
		initView();
	}
	
	/**
	 * 初始化必要资源
	 */
	private void initView(){
		edt_store_name = (EditText)getActivity().findViewById(R.id.edt_store_name);
		edt_store_address = (EditText)getActivity().findViewById(R.id.edt_shopkeeper_address);
		edt_login_account = (EditText)getActivity().findViewById(R.id.edt_login_account);
		edt_login_password = (EditText)getActivity().findViewById(R.id.edt_login_password);
		edt_shopkeeper_name = (EditText)getActivity().findViewById(R.id.edt_shopkeeper_name);
		cb_allow_adjust_number = (CheckBox)getActivity().findViewById(R.id.cb_allow_adjust_number);
		tv_show_ask = (TextView)getActivity().findViewById(R.id.tv_show_ask);
		edt_default_number = (EditText)getActivity().findViewById(R.id.edt_default_number);

		// 获取版本信息及登录用户信息
		versioncode = Function.getVersionCode(getActivity());
		versionname = Function.getVersionName(getActivity());
		
		Bundle userBundle = UserAuth.getLoginInfo();
		// The int merchant id is turned into a string by appending "".
		merchantid = userBundle.getInt("merchantid")+"";
		oper = userBundle.getString("user");
		mDeviceid = userBundle.getString("deviceid");
		mUserType = userBundle.getInt("usertype");
		
		// Each of these fields hides its hint while focused and restores it when focus leaves.
		edt_login_account.setOnFocusChangeListener(new FocusChange());
		edt_login_password.setOnFocusChangeListener(new FocusChange());
		edt_shopkeeper_name.setOnFocusChangeListener(new FocusChange());
		tv_show_ask.setOnClickListener(this);
		
		// onTitle reads mUserType, so it runs after the login info above has been loaded.
		initMap();
		initHandler();
		onTitle();
	}
	
	/**
	 * 初始化map
	 */
	private void initMap(){
		// Creates the map only once; a rotation or second call keeps the existing one.
		if(map == null) map = new HashMap<String, Object>();
	}
 	/**
	 * 初始化必要的变量
	 */
	private void initHandler(){
		// The no-argument Handler binds to the creating thread's looper, here the main thread, so
		// handleMessage may touch views.
		mDelay = new Handler(){
			@SuppressLint("ShowToast") @Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Results that arrive after the fragment is torn down are dropped without touching
				// the UI.
				if(!isDestroy){
					// Dismisses the loading dialog for every message before dispatch, including
					// failures.
					removeLoading();
					switch (msg.what) {
					case HANDLE_REQUEST_NEW_STORE:
						// 新建店铺
						ResultClass rc = (ResultClass)msg.obj;
						if(rc.result){
							Intent intent = new Intent();
							intent.putExtra(PARAMS_RESULT, true);
							getActivity().setResult(Activity.RESULT_OK, intent);
							getActivity().finish();
							getActivity().overridePendingTransition(0, R.anim.goout_right);
						}else{
							// Failure keeps the page open and shows rc.mesg, which may come from
							// the server or from the local fallbacks.
							mPrompt = new Prompt(getActivity(), tv_show_ask).setSureButton(getResources().getString(R.string.confirm), null)
								.setText(rc.mesg).show();
						}
						break;

					default:
						break;
					}
				}
			}
		};
	}
	
	/**
	 * 关闭当前页面
	 */
	private void setActionResult(){
		if(!isDestroy){
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		}
	}
	
	// 窗口顶部的监听器
	@Override
	public void onBackClick() {
		// 返回
		setActionResult();
	}

	@Override
	public void onFinishClick() {
		
	}

	/**
	 * 窗口顶部的确定按钮监听事件 //新建店铺
	 */
	@Override
	public void onConfirmClick() {
		if(!isDestroy){
			// 关闭自带虚拟键盘
			closeShoftInputMode();
			// Only a fully valid form reaches the confirmation dialog; checkComplete shows its own
			// prompt otherwise.
			if(checkComplete()){
				// 信息录入完成，请确认新建店铺
				mPrompt = new Prompt(getActivity(), tv_show_ask).setSureButton(getResources().getString(R.string.confirm), new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Runs only when the user confirms; the loading dialog is shown before the
						// thread starts so the handler's removeLoading can close it.
						mLoading = new Loading(getActivity(), tv_show_ask);
						mLoading.setText("正在新建店铺");
						mLoading.show();
						new DBOrNetWorkThread(THREAD_REQUEST_NEW_STORE).start();
					}
				}).setCloseButton(getResources().getString(R.string.cancel), null).setText("请确认是否要新建店铺?").show();
			}
		}
	}
	
	@Override
	public void onCloseClick() {
	}
	
	private boolean checkComplete(){
		// isallot and allotnum are fixed here, at validation time, and reused by the worker
		// thread.
		isallot = ((CheckBox)getActivity().findViewById(R.id.cb_allow_adjust_number)).isChecked()?1:0;
		String allotnumStr = edt_default_number.getText().toString().trim();
		// Non-numeric text becomes 0; for example "abc" gives 0 and "5" gives 5, and with the box
		// unchecked the next line turns 5 into 0.
		allotnum = ValidData.validInt(allotnumStr)?Integer.parseInt(allotnumStr):0;
		allotnum = isallot==1?allotnum:0;
		String mesg = null;
		// Checks run in a fixed order and only the first failure is reported; an empty name with a
		// short password shows only the name message.
		if("".equals(edt_store_name.getText().toString().trim())){
			mesg = "店铺名称不能为空";
		}else if(!ValidData.validCodeIndectChar(edt_store_name.getText().toString().trim())){
			mesg = "店铺名称不能输入特殊字符";
		}else if("".equals(edt_login_account.getText().toString().trim())){
			mesg = "登录账号不能为空";
		}else if(!ValidData.validMobile(edt_login_account.getText().toString().trim())){
			mesg = "请输入正确的手机号码";
		}else if("".equals(edt_login_password.getText().toString().trim())){
			mesg = "登录密码不能为空";
		}else if(edt_login_password.getText().toString().trim().length()<6){
			mesg = "密码不能少于6位数";
		}else if("".equals(edt_shopkeeper_name.getText().toString().trim())){
			mesg = "店长姓名不能为空";
		}else if(!ValidData.validCodeIndectChar(edt_shopkeeper_name.getText().toString().trim())){
			mesg = "店长姓名不能输入特殊字符";
		}else if(isallot == 1 && allotnum <= 0){
			mesg = "请输入大于0的默认调拨商品数";
		}
		if(mesg != null){
			mPrompt = new Prompt(getActivity(), tv_show_ask).setSureButton(getResources().getString(R.string.confirm), null)
				.setText(mesg).show();
			return false;
		}
		return true;
	}


	@Override
	public String getClassName() {
		return "NewStore";
	}

	@Override
	public void setResults(Bundle bundle) {
	
	}

	/**
	 * 新建店铺
	 * @param map
	 * @return
	 */
	public ResultClass openBranch(Map<String, Object> map){ 
		// Starts as success; every branch below overwrites mesg, either with an error or with the
		// server's payload.
		ResultClass rc = new ResultClass();rc.result = true; 
		rc.mesg = "新建店铺成功";
		String act = "openBranch";
		//加入签名
		String sign = Function.getSign(act, map);
		//转换成POST参数
		String p = Function.getP(map);
		String temp = getPostParam(act, p, sign);
		// temps[0] is read as the connection status, where 1 means connected, and temps[1] as the
		// response body.
		String temps[] = HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN, temp);
		Log.e("BasicFragment", "openBranch temps = "+Arrays.toString(temps));
		
		if(Integer.valueOf(temps[0])!=1 ){
			rc.result = false;
			rc.mesg = "新建店铺失败(连接失败)";
		}else{
			Bundle http  = JsonParser.parseHttpRes(temps[1]);
			
			// A state other than 1 reports the server's mesg, or a format-error fallback when that
			// mesg is empty.
			if (http.getInt("state")!= 1) {
				rc.result = false;
				rc.mesg = http.getString("mesg");
				rc.mesg = rc.mesg.equals("") ? "新建店铺失败，数据格式错误。" : rc.mesg;
			}else{
				// 处理反馈结果
				rc.mesg = http.getString("mesg");
			}
		}
		// On success rc.mesg holds the server's mesg string, which parseNewStore then reads as a
		// JSON object.
		return rc;
	} 
	
	/**
	 * 解析新建店铺返回的门店id
	 * @param rc
	 */
	private  ResultClass parseNewStore(ResultClass rc) {
		try {
			// A reply without ms_storeid leaves mNewStoreId at 0 while result stays true, so the
			// local row is saved with store id 0.
			JSONObject obj = new JSONObject(rc.mesg);
    		mNewStoreId = obj.has("ms_storeid")?obj.getInt("ms_storeid"):0;
		} catch (JSONException e) {
			e.printStackTrace();
			// Text that is not a JSON object turns the outcome into a failure, so no local row is
			// written.
			rc.result = false;
			rc.mesg = "新建店铺失败,解析数据失败.";
		}
		return rc;
	}
	
	
	/**
	 * 执行网络请求及数据库操作的子线程
	 */
	private class DBOrNetWorkThread extends Thread {
		private int which = 0;
		
		public DBOrNetWorkThread(int which){
			this.which = which;
		}
		
		@Override
		public void run() {
			super.run();
			// The message is taken from mDelay, so sending it delivers the result to the
			// main-thread handler.
			Message msg = mDelay.obtainMessage();
			switch (which) {
				case THREAD_REQUEST_NEW_STORE: // 请求新建分店
					storeName = edt_store_name.getText().toString().trim();
					map = getMap(storeName, edt_login_account.getText().toString().trim(),
							     edt_shopkeeper_name.getText().toString().trim(),
							     edt_store_address.getText().toString().trim(),
							     edt_login_password.getText().toString().trim());
					// Only a copy with the password entry removed is logged; the map actually sent
					// keeps the MD5 value.
					Map<String, Object> logMap = new HashMap<String, Object>(map);
					logMap.remove("password");
					Log.e("传入的地址", logMap.toString());
					ResultClass rc = openBranch(map);
					
					// The id is parsed only after the server reported success.
					if (rc.result)
						rc = parseNewStore(rc);
					
					if(rc.result){
						// 保存到本地数据库中
						DatabaseHelper dh = getDh();
						// The row uses the id just parsed and the allotnum fixed during
						// validation.
						boolean inserted  = MerchantLimit.insert(dh.getDb(), getInsertContentValues(mNewStoreId, allotnum));
						// Server-side creation has already succeeded here, but a failed local
						// insert is still reported as a failure.
						if(!inserted){
							rc.result = false;
							rc.mesg = "后台新建店铺成功，本地保存店铺信息失败。";
						}
						// The database is released after the insert whether it succeeded or not.
						dbDestory(dh);
					}
					// Every path through this case sends exactly one message, so the loading
					// dialog is always dismissed.
					msg.what = HANDLE_REQUEST_NEW_STORE;
					msg.obj = rc;
					mDelay.sendMessage(msg);
					break;
			}
		}
	}
	/**
	 * 焦点切换事件实现
	 */
	private class FocusChange implements OnFocusChangeListener{

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Stays empty for any other id, so losing focus there would clear the hint.
			String hint = "";
			EditText edit = (EditText)v; 
			if(!hasFocus){
				switch (v.getId()) {
				case R.id.edt_login_account:
					hint = getResources().getString(R.string.new_store_shopkeeper_login_account_hint);
					break;
				case R.id.edt_shopkeeper_name:
					hint = getResources().getString(R.string.new_store_shopkeeper_name_hint);
					break;
				case R.id.edt_login_password:
					hint = getResources().getString(R.string.new_store_shopkeeper_login_password_hint);
					break;
				default:
					break;
				}
				edit.setHint(hint);
			}else{
				edit.setHint("");
			}
		}
	};
	/**
	 * 组装新建店铺的请求参数
	 * @param storename
	 * @param mobile
	 * @param contact
	 * @param address
	 * @param password
	 * @return
	 */
	public Map<String, Object>getMap(String storename,String mobile,String contact,String address,String password){
		// A new local map, separate from the field; the caller assigns the result to the field.
		Map<String, Object> map = new HashMap<String, Object>();
		// Joins code and name with an underscore, for example code 12 and name "1.2" give
		// "12_1.2".
		map.put("appversion", versioncode+"_"+versionname);
		map.put("appos", "android_pad_food");
		map.put("oper", oper);
		map.put("deviceid", mDeviceid);
		map.put("merchantid", merchantid);
		map.put("storename", storename);
		map.put("mobile", mobile);
		map.put("contact", contact);
		map.put("address", address);
		// Only the MD5 digest of the trimmed password is sent.
		map.put("password", MD5.md5(password));
		// Both values come from the most recent checkComplete call.
		map.put("isallot", isallot);
		map.put("allotnum", allotnum);
		return map;
	}
	/**
	 * 拼接POST参数
	 * @param act
	 * @param p
	 * @param sign
	 * @return
	 */
	public String getPostParam(String act, String p, String sign){
		// The random r value makes each request string differ, for example
		// "act=openBranch&p=...&sign=...&r=0.372...".
		return "act="+act+"&p="+p+"&sign="+sign+"&r="+Math.random();
	}
	@Override
	public void onClick(View v) {
		if(!isDestroy){
			switch (v.getId()) {
			case R.id.tv_show_ask://帮助按钮
				showAskWindow(true);
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public void onTitle() {
		// The top confirm button is shown only when mUserType is 1, so other user types cannot
		// submit the form.
		if(!isDestroy){
			//更改标题
			TextView centerTitle = (TextView)getActivity().findViewById(R.id.windowTop_center);
			centerTitle.setText(getResources().getString(R.string.new_store_title));
			//根据用户类型，更改顶部确认按钮的显示
			if(mUserType == 1){
				((Button)getActivity().findViewById(R.id.windowTop_confirm)).setVisibility(View.VISIBLE);
			}else{
				((Button)getActivity().findViewById(R.id.windowTop_confirm)).setVisibility(View.GONE);
			}
		}
	}
	@SuppressLint("InflateParams") 
	private void showAskWindow(Boolean isExample){
		if(!isDestroy){
			// Any open help window is dismissed first, so at most one is showing.
			if (mAskWindow != null) {
				hideAskWindow();
			}
			LinearLayout layout = null;
			LayoutInflater mInflate = LayoutInflater.from(getActivity());
			layout = (LinearLayout)mInflate.inflate(R.layout.new_store_help_popwindows, null);
			// 创建PopupWindow实例,宽高随内容自适应
			mAskWindow = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
			// 设置动画效果
			mAskWindow.setAnimationStyle(R.style.PopupAnimation);
			// A transparent background drawable is set together with outside touch so a tap
			// outside dismisses the window.
			mAskWindow.setBackgroundDrawable(new ColorDrawable(0));
			// 点击其他地方消失
			mAskWindow.setOutsideTouchable(true);
			mAskWindow.setClippingEnabled(true);//表示popwindow是否在下面剪辑掉内容。(不能超出屏幕)
			mAskWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
			// This second call replaces the mode set by the line before, so
			// SOFT_INPUT_ADJUST_RESIZE is what takes effect.
			mAskWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			// 把“帮助”框显示在帮助按钮下方，与复选框左侧对齐
			float x  = cb_allow_adjust_number.getX() - tv_show_ask.getX();
			// showAsDropDown already places the window below the anchor; this adds a further drop
			// of the help text's own height.
			float y = tv_show_ask.getHeight();
			mAskWindow.showAsDropDown(tv_show_ask, (int)x, (int)y);
		}
	}
	
	private void hideAskWindow(){
		if (mAskWindow != null) {
			mAskWindow.dismiss();
			mAskWindow = null;
		}
	}
	
	private ContentValues getInsertContentValues(int id,int num){
		ContentValues args = new ContentValues();
		// One timestamp is used for both the add and refresh times, so they are equal on insert.
		String time = Function.getDateTime(0, null);
		args.put("ml_merchantid", merchantid);
		args.put("ml_storeid", id);
		args.put("ml_limit_type",  9);
		// Limit number and count start at the same value.
		args.put("ml_limit_num", num);
		args.put("ml_limit_count", num);
		args.put("ml_valid", isallot);//是否分配，1-是 0-否
		args.put("ml_addtime", time);
		args.put("ml_freshtime",time);
		return args;
	}
	
	@Override
	public void onDestroyView() {
		// Dialogs are dismissed before super so none outlives the view.
		if(map!=null)map.clear();
		if (mLoading != null) mLoading.dismiss();
		if(mPrompt != null)mPrompt.dismiss();
		super.onDestroyView();
		System.gc();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
