/*
 * Backs a screen for editing an existing store's name, address, contact, login mobile and
 * transfer-limit settings, filled from a map passed in the launching intent. Confirming runs
 * checkComplete, which also sets isallot and allotnum, then shows a prompt; accepting starts a
 * MyThread that posts the change and updates local tables. The mDelay handler then returns the
 * edited map to the caller with result code 2. A separate path, open only when usertype is 1,
 * resets the store login's password through its own request. isDestroy is checked before any UI
 * work from threads or callbacks.
 */
package com.solritro.food.pages;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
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
import com.solritro.food.pages.WindowFrameTop.OnWindowFrameTopActionListener;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.MerchantLimit;
import com.solritro.food.pages.sql.MerchantStore;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreEdit extends BasicFragment implements OnWindowFrameTopActionListener,
	OnClickListener, OnCheckedChangeListener
{
	private final String TAG = "StoreEdit";
	public static final int PAGE_WIDTH = 615; //页面宽度
	private EditText edt_store_name, edt_store_address, edt_shopkeeper_name,
		edt_default_number;
	private TextView tv_show_ask, tv_em_name, tv_em_phone, edt_login_account;
	private CheckBox cb_allow_adjust_number;
	private Button btn_reset_pwd;
	private LinearLayout layout_adjust_content, linearlayout;
	private ScrollView scrollview;
	
	/**
	 * Both ids come from the incoming map in setData and are sent with every request and local
	 * update.
	 */
	private int merchantid, ms_storeid;
	private String oper;
	
	private final static int THREAD_UPDATE_NETWORK = 1;
	private final static int THREAD_UPDATE_PASSWORD = 2;
	/**
	 * Set only by checkComplete from the checkbox (1 checked, 0 not) and read later by getMap,
	 * getUpdateContentValues and getBundle.
	 */
	private int isallot = 0;
	private int allotnum;
	/**
	 * em_pwd is empty except after a password reset is confirmed; getMap sends a password only
	 * when it is non-empty.
	 */
	private String em_pwd = "", mDeviceid;
	/**
	 * Set in initView; mUserType 1 is the only value that shows the confirm button and allows a
	 * password reset.
	 */
	private int versioncode, mUserType;
	private String versionname;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.edit_store, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		this.isDestroy = false;
		initView();
	}

	/**
	 * Posts the map to the chain API and folds both failure kinds into a ResultClass; the result
	 * starts as success and is downgraded. It runs on MyThread, not the UI thread.
	 */
	public ResultClass chgBranchInfo(Map<String, Object> map)
	{
		Log.e(TAG, "chgBranchInfo map keys = " + map.keySet());
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = "修改店铺信息成功";
		String act = "chgBranchInfo";
		// The sign is computed from the action name and the raw map, and sent alongside the
		// encoded parameters.
		String sign = Function.getSign(act, map);
		String param = Function.getP(map);
		String temp = getPostParam(act, param, sign);
		String[] temps = HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN, temp);
		logE(TAG, "chgBranchInfo temps = " + Arrays.toString(temps));
		// temps[0] is a status code where 1 means the connection succeeded; temps[1] holds the
		// response body parsed below.
		if(Integer.valueOf(temps[0]) != 1)
		{
			rc.result = false;
			rc.mesg = "修改店铺信息失败(连接失败)";
		}
		else
		{
			Bundle http = JsonParser.parseHttpRes(temps[1]);
			int state = http.getInt("state");
			// A server state other than 1 is a rejection; its message is shown, or a default "data
			// format error" text when the server sent an empty one.
			if(state != 1)
			{
				rc.result = false;
				rc.mesg = http.getString("mesg");
				rc.mesg = rc.mesg.equals("") ? "修改店铺信息失败,数据格式错误." : rc.mesg;
			}
			else
			{
				logE(TAG, "chgBranchInfo mesg = " + http.getString("mesg"));
				rc.mesg = http.getString("mesg");
			}
		}
		return rc;
	}
	
	/*
	 * 初始化UI控件
	 */
	private void initView()
	{
		edt_store_name = (EditText)getActivity().findViewById(R.id.edt_store_name);
		edt_store_address = (EditText)getActivity().findViewById(R.id.edt_em_address);
		edt_login_account = (TextView)getActivity().findViewById(R.id.edt_login_account);
		edt_shopkeeper_name = (EditText)getActivity().findViewById(R.id.edt_shopkeeper_name);

		cb_allow_adjust_number = (CheckBox)getActivity().findViewById(R.id.cb_allow_adjust_number);
		cb_allow_adjust_number.setOnCheckedChangeListener(this);
		tv_show_ask = (TextView)getActivity().findViewById(R.id.tv_show_ask);
		
		edt_default_number = (EditText)getActivity().findViewById(R.id.edt_default_number);
		
		// The handler must exist before any MyThread can run, because both thread paths post to
		// mDelay.
		initHandle();
		versioncode = Function.getVersionCode(getActivity());
		versionname = Function.getVersionName(getActivity());
		edt_shopkeeper_name.setOnFocusChangeListener(new FocusChange());
		tv_show_ask.setOnClickListener(this);
		
		btn_reset_pwd = (Button)getActivity().findViewById(R.id.btn_reset_pwd);
		tv_em_name = (TextView)getActivity().findViewById(R.id.tv_em_name);
		tv_em_phone = (TextView)getActivity().findViewById(R.id.tv_em_phone);
		btn_reset_pwd.setOnClickListener(this);
		
		scrollview = (ScrollView)getActivity().findViewById(R.id.scrollview);
		linearlayout = (LinearLayout)getActivity().findViewById(R.id.linearlayout);
		layout_adjust_content = (LinearLayout)getActivity().findViewById(R.id.layout_adjust_content);
		// Without a "bundle" extra the page closes at once and no login fields are read, so
		// merchantid and ms_storeid stay 0.
		if(!getActivity().getIntent().hasExtra("bundle"))	// 没有数据传递过来则关闭页面
		{
			setActionResult();
		}
		else
		{
			Intent intent = getActivity().getIntent();
			setData(intent);
			// The operator, device id and user type read here are sent with each request and
			// decide what onTitle shows.
			Bundle userBundle = UserAuth.getLoginInfo();
			Log.e(TAG, "userBundle = " + userBundle);
			oper = userBundle.getString("user");
			mDeviceid = userBundle.getString("deviceid");
			mUserType = userBundle.getInt("usertype");
			Log.e(TAG, "mUserType0 = " + mUserType);
			onTitle();
		}
	}
	
	/*
	 * 传递过来的是一个封装了页面要显示的数据的捆绑包
	 * 将捆绑包中的数据分别显示在相应的控件中
	 */
	@SuppressWarnings("unchecked")
	private void setData(Intent intent)
	{
		// Expects a serializable HashMap under "map"; ms_merchantid and ms_storeid are unboxed as
		// Integer, so a missing key fails here.
		Bundle bundle = intent.getBundleExtra("bundle"); // 根据上个页面传递过来的Bundle，完成数据的拆分
		Log.e(TAG, "setData bundle = " + bundle);
		HashMap<String, Object> map = (HashMap<String, Object>)bundle.getSerializable("map");
		Log.e(TAG, "setData map = " + map);
		merchantid = (Integer)map.get("ms_merchantid");
		ms_storeid = (Integer)map.get("ms_storeid");
		edt_store_name.setText((String)map.get("ms_storename"));
		edt_store_address.setText((String)map.get("ms_address"));
		
		edt_login_account.setText((String)map.get("ms_mobile"));
		edt_shopkeeper_name.setText((String)map.get("ms_contact"));
		tv_em_name.setText((String)map.get("ms_contact"));
		tv_em_phone.setText((String)map.get("ms_mobile"));

		// Concatenating with "" lets ms_limit_num arrive as either a number or a string; e.g. 5
		// checks the box and fills "5", while 0 unchecks it and leaves the field unchanged.
		int adjustNum = Integer.valueOf(""+map.get("ms_limit_num"));
		if(adjustNum > 0)
		{
			cb_allow_adjust_number.setChecked(true);
			edt_default_number.setText(""+adjustNum);
		}
		else
		{
			cb_allow_adjust_number.setChecked(false);
		}
	}
	
	/**
	 * Closes the page with a slide-out animation; skipped once the view is destroyed, since the
	 * activity may be gone.
	 */
	private void setActionResult()
	{
		if(!isDestroy)
		{
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		}
	}
	
	
	@Override
	public void onBackClick()
	{
		setActionResult();
	}


	/*
	 * 配置信息
	 */
	private void config()
	{
		// Validation runs first because it also sets isallot and allotnum, which the background
		// request reads.
		if(checkComplete())
		{
			closeShoftInputMode() ;
			mPrompt = new Prompt(getActivity(), tv_show_ask)
				.setSureButton(getResources().getString(R.string.confirm), new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						mLoading = new Loading(getActivity(), tv_show_ask);
						mLoading.setText("正在修改店铺信息");
						mLoading.show();
						// The loading dialog stays until the mDelay handler calls removeLoading on
						// the result.
						new MyThread(THREAD_UPDATE_NETWORK).start();
					}
				})
				.setCloseButton(getResources().getString(R.string.cancel), null)
				.setText("请确认是否要修改店铺信息?")
				.show();
		}
	} 
	@Override
	public void onConfirmClick()
	{
		if(!isDestroy)
		{
			config(); 
		}
	}
	
	/*
	 * 在数据变化的时候使用，数据还是手动传的
	 */
	private Bundle getBundle()
	{
		// Mirrors the keys setData reads, so the caller can redisplay the edited store with the
		// same parser.
		Bundle bundle = new Bundle();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("ms_merchantid", merchantid);
		map.put("ms_storeid", ms_storeid);
		map.put("ms_address", getAddress());
		map.put("ms_storename", edt_store_name.getText().toString().trim());
		map.put("ms_mobile",edt_login_account.getText().toString());
		// em_pwd has already been cleared by the handler before this runs, so this entry is empty
		// on return.
		map.put(NewStore.KEY_LOGIN_PASSWORD, em_pwd);
		map.put("ms_contact", edt_shopkeeper_name.getText().toString().trim());
		
		// 默认调拨数
		edt_default_number.setText(""+allotnum);
		map.put("ms_limit_num", allotnum);
		// 是否可调拨
		if(isallot == 1)
		{
			map.put(NewStore.KEY_CAN_ADJUST, "允许");
		}
		else
		{
			map.put(NewStore.KEY_CAN_ADJUST, "不允许");
		}
		
		bundle.putSerializable("map", map);
		return bundle;
	}

	/**
	 * The random r value makes each request body differ even when the same change is sent twice.
	 */
	public String getPostParam(String act, String p, String sign)
	{
		return "act=" + act + "&p=" + p + "&sign=" + sign + "&r=" + Math.random();
	}
	
	/**
	 * Builds the local limit row for the store; the limit and count both start at num, and the
	 * valid flag follows isallot.
	 */
	private ContentValues getUpdateContentValues(int storeId, int num) {
		ContentValues values = new ContentValues();

		values.put("ml_merchantid", merchantid);
		values.put("ml_storeid", storeId);
		values.put("ml_limit_type", 9);
		values.put("ml_limit_num", num);
		// Counting starts at the full limit, so a fresh update resets any used-up count.
		values.put("ml_limit_count", num);
		values.put("ml_valid", isallot);
		Calendar c = Calendar.getInstance();
		values.put("ml_freshtime", Function.getDateTime(0, c));
		
		return values;
	}
	
	@Override
	public void onFinishClick()
	{
		if(!isDestroy)
		{
			config();
		}
	}
	
	@Override
	public void onCloseClick()
	{
		
	}
	
	/*
	 * 判断输入数据的有效性
	 */
	private boolean checkComplete()
	{
		// Returns false after showing a prompt with the first failing rule; only the first message
		// is shown.
		boolean re;
		isallot = ((CheckBox)getActivity().findViewById(R.id.cb_allow_adjust_number)).isChecked() ? 1 : 0;
		String allotnumStr = edt_default_number.getText().toString().trim();
		// Non-integer text, such as "abc" or an empty field, becomes 0.
		allotnum = ValidData.validInt(allotnumStr) ? Integer.parseInt(allotnumStr) : 0;
		// Unchecked discards the typed value: box off with "5" gives allotnum 0 and passes
		// validation.
		allotnum = isallot == 1 ? allotnum : 0;
		String mesg = null;
		if("".equals(edt_store_name.getText().toString().trim()))
		{
			mesg = "店铺名称不能为空";
		}
		else if(!ValidData.validCodeIndectChar(edt_store_name.getText().toString().trim()))
		{
			mesg = "店铺名称不能输入特殊字符";
		}
		else if("".equals(edt_login_account.getText().toString().trim()))
		{
			mesg = "登录账号不能为空";
		}
		else if(!ValidData.validMobile(edt_login_account.getText().toString().trim()))
		{
			mesg = "请输入正确的手机号码";
		}
		else if("".equals(edt_shopkeeper_name.getText().toString().trim()))
		{
			mesg = "店长姓名不能为空";
		}
		else if(!ValidData.validCodeIndectChar(edt_shopkeeper_name.getText().toString().trim()))
		{
			mesg = "店长姓名不能输入特殊字符";
		}
		else if(cb_allow_adjust_number.isChecked() && isallot == 1 && allotnum <= 0)
		{
			mesg = "请输入大于0的默认调拨商品数";
		}

		if(mesg != null)
		{
			mPrompt = new Prompt(getActivity(), tv_show_ask)
				.setSureButton(getResources().getString(R.string.confirm), null)
				.setText(mesg)
				.show();
			re = false;
		}
		else
		{
			re = true;
		}
		return re;
	}
	private PopupWindow mAskWindow = null;
	/**
	 * Only one help popup exists at a time; any previous one is dismissed and replaced.
	 */
	private void showAskWindow(Boolean isExample)
	{
		if(!isDestroy)
		{
			hideAskWindow();
			LinearLayout mSpinner = (LinearLayout)LayoutInflater.from(getActivity()).inflate(R.layout.new_store_help_popwindows, null);
			mAskWindow = new PopupWindow(mSpinner, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
			//添加动画效果
			mAskWindow.setAnimationStyle(R.style.PopupAnimation);
			mAskWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));	
			mAskWindow.setOutsideTouchable(true);
			mAskWindow.setClippingEnabled(true);
			// 设置软件输入模式
			mAskWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
			mAskWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			// 设置坐标
			float x = cb_allow_adjust_number.getX() - tv_show_ask.getX();
			float y = tv_show_ask.getHeight();
			mAskWindow.showAsDropDown(tv_show_ask,(int)x , (int)y);
		}
	}
	
	private void hideAskWindow()
	{
		if(mAskWindow != null)
		{
			mAskWindow.dismiss();
			mAskWindow = null;
		}
	}
	
	/*
	 * EditText的点击焦点改变事件
	 */
	private class FocusChange implements OnFocusChangeListener
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			// Attached only to the shopkeeper-name field; the hint is cleared while focused and
			// restored when focus leaves.
			EditText editText = (EditText)v;
			String hint = "";
			if(hasFocus == false)
			{
				switch(v.getId())
				{
					case R.id.edt_login_account:
						hint = getResources().getString(R.string.new_store_shopkeeper_login_account_hint);
						break;
					case R.id.edt_shopkeeper_name:
						hint = getResources().getString(R.string.new_store_shopkeeper_name_hint);
						break;
					case R.id.edt_login_password:
						hint = getResources().getString(R.string.new_store_shopkeeper_login_password_hint);
						break;
				}
			}
			else
			{
				hint = "";
			}
			editText.setHint(hint);
		}
	}
	
	/*
	 * show the example
	 */
	@Override
	public void onClick(View v)
	{
		if(!isDestroy && getActivity() != null)
		{
			switch(v.getId())
			{
				case R.id.tv_show_ask:
					// Scrolls to the content height so the help text sits near the bottom before
					// the popup opens below it.
					float f = linearlayout.getHeight();
					scrollview.scrollTo(0,(int) f);
					showAskWindow(true);
					break;
				case R.id.btn_reset_pwd:
					// Other user types get no response from this button.
					if(mUserType == 1)
					{
						closeShoftInputMode() ;
						mPrompt = new Prompt(getActivity(), tv_show_ask)
							.setSureButton(getResources().getString(R.string.confirm), new OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									if(checkComplete())
									{
										// Validation runs again inside the confirmation, so
										// isallot and allotnum are fresh for any later request;
										// the fixed password is hashed before it is sent.
										em_pwd = "000000";
										Log.e(TAG, "onClick em_pwd = ******");
										mLoading = new Loading(getActivity(), tv_show_ask);
										mLoading.setText("正在重置密码");
										mLoading.show();
										new MyThread(THREAD_UPDATE_PASSWORD).start();
									}
								}
							})
							.setCloseButton(getResources().getString(R.string.cancel), null)
							.setText("请确认是否要重置密码？")
							.show();
					}
			}
		}
	}
	
	@Override
	public void onTitle()
	{
		// The confirm button, the only way to start an info update, appears only for usertype 1.
		if(!isDestroy && getActivity() != null)
		{
			TextView centerTitle = (TextView)getActivity().findViewById(R.id.windowTop_center);
			centerTitle.setText(getResources().getString(R.string.edit_store_edit_info));
			
			Log.e(TAG, "mUserType = " + mUserType);
			if(mUserType == 1)
			{
				getActivity().findViewById(R.id.windowTop_confirm).setVisibility(View.VISIBLE);
			}
			else
			{
				getActivity().findViewById(R.id.windowTop_confirm).setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public String getClassName()
	{
		return null;
	}
	@Override
	public void setResults(Bundle bundle)
	{
		
	}
	/**
	 * which selects the job: THREAD_UPDATE_NETWORK replies through a Message,
	 * THREAD_UPDATE_PASSWORD through a posted Runnable. The view fields are read from this thread.
	 */
	private class MyThread extends Thread
	{
		private int which;
		public MyThread(int which)
		{
			super();
			this.which = which;
		}
		@Override
		public void run()
		{
			super.run();
			if(!isDestroy)
			{
				Message msg = new Message();
				switch(which)
				{
					case THREAD_UPDATE_NETWORK:
						// If em_pwd is still set from an earlier reset, this map carries the
						// hashed password too.
						Map<String, Object> map = 
							getMap(merchantid, ms_storeid,
								edt_store_name.getText().toString().trim(), edt_login_account.getText().toString(), edt_shopkeeper_name.getText().toString().trim());
						ResultClass rc = chgBranchInfo(map);
						if(rc.result)
						{
							// The local limit row is updated only after the server accepted the
							// change.
							DatabaseHelper dh = getDh();
							MerchantLimit.update(
								dh.getDb(), getUpdateContentValues(ms_storeid, allotnum), merchantid, ms_storeid);
							dbDestory(dh);
							// 修改店铺信息成功。还要判断当前修改的店铺信息是否是此店铺本身的信息。如果是需要改变用户信息
							Bundle loginInfo = UserAuth.getLoginInfo();
							// Only when the edited store is the logged-in store are the local
							// store table and the login bundle updated, keeping displayed store
							// details in step.
							if(loginInfo != null && loginInfo.getInt("storeid") == ms_storeid )
							{
								String address = getAddress();
								// 更新店铺信息表
								DatabaseHelper dh2 = getDh();
								ContentValues cv = new ContentValues();
								cv.put("ms_storename", edt_store_name.getText().toString().trim());
								cv.put("ms_contact", edt_shopkeeper_name.getText().toString().trim());
								cv.put("ms_address", address);
								boolean flag = MerchantStore.update(dh2.getDb(), cv);
								dbDestory(dh2);
								// The login bundle changes only if the local table update reports
								// success.
								if(flag)
								{
									loginInfo.putString("storeAddress", address);
									loginInfo.putString("storename", cv.getAsString("ms_storename"));
									loginInfo.putString("storeContact", cv.getAsString("ms_contact"));
								}
								logE(TAG, " MyThreadloginInfo = " + loginInfo);
								cv.clear();
							}
						}
						// The message is sent whether or not the request succeeded; the handler
						// picks the outcome from rc.
						msg.what = which;
						msg.obj = rc;
						mDelay.sendMessage(msg);
						break;
					case THREAD_UPDATE_PASSWORD:
						ResultClass rcs = resetPassWord();
						final Boolean result = rcs.result;
						final String mes = rcs.mesg;
						// Only the result and message are captured, so the Runnable does not touch
						// rcs on the UI thread.
						mDelay.post(new Runnable()
						{
							@Override
							public void run()
							{
								if(!isDestroy && getActivity() != null)
								{
									removeLoading();
									if(result)
									{
										showTips("重置密码成功");
									}
									else
									{
										mPrompt = new Prompt(getActivity(), btn_reset_pwd)
										.setSureButton(getResources().getString(R.string.confirm), null)
										.setText(mes.equals("重置密码失败") ? "" : mes)
										.show();
									}
								}
							}
						});
						break;
				}
			}
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Any check change hides the adjust panel, whatever the new state.
		layout_adjust_content.setVisibility(View.GONE);
	}
	private void initHandle()
	{
		// Handles only THREAD_UPDATE_NETWORK results; the loading dialog is removed for every
		// message that arrives while the view is alive.
		mDelay = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				if(!isDestroy)
				{
					removeLoading();
					switch(msg.what)
					{
						case THREAD_UPDATE_NETWORK:
							ResultClass rc = (ResultClass)msg.obj;
							if(rc.result)
							{
								// Cleared before getBundle runs, so the returned map does not
								// carry the password.
								em_pwd = "";
								Intent intent = new Intent();
								intent.putExtra("bundle", getBundle());
								// Result code 2 together with the "bundle" extra tells the caller
								// to refresh the store.
								getActivity().setResult(2, intent);
								getActivity().finish();
								getActivity().overridePendingTransition(0, R.anim.goout_right);
							}
							else
							{
								mPrompt = new Prompt(getActivity(), btn_reset_pwd)
								.setSureButton(getResources().getString(R.string.confirm), null)
								.setText(rc.mesg)
								.show();
							}
							break;
					}
				}
			}
		};
	}
	/** 
	 * 功能：获取店铺地址
	 */
	private String getAddress()
	{
		return edt_store_address.getText().toString().trim();
	}
	
	@Override
	public void onDestroyView() 
	{
		// Set first so threads still running, and handler callbacks, skip their UI work.
		isDestroy = true;
		if(mLoading != null)
		{
			mLoading.dismiss();
		}
		if (mPrompt != null)
		{
			mPrompt.dismiss();
			mPrompt = null;
		}
		super.onDestroyView();
	}
	/*
	 * 修改店铺信息的map
	 */
	public Map<String, Object> getMap(int merchantid, int storeid, String storename,
		 String mobile, String contact)
	{
		// Field names differ from the ms_ keys of the local map; address is read from the form
		// here, not from the parameters.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("appversion", versioncode + "_" + versionname);
		map.put("appos", "android_pad_food");
		map.put("oper", oper);
		map.put("deviceid", mDeviceid);
		map.put("merchantid", merchantid);
		map.put("storeid", storeid);
		map.put("storename", storename);
		map.put("mobile", mobile);
		map.put("contact", contact);
		map.put("address", getAddress());
		Log.e(TAG,"getMap em_pwd = ******");
		// The password is sent only as an MD5 hash and only after a reset set em_pwd.
		if(em_pwd != null && !em_pwd.equals(""))
		{
			map.put("password", MD5.md5(em_pwd));
		}
		
		map.put("isallot", isallot);
		map.put("allotnum", allotnum);
		map.put("MS_PHONE", "");
		map.put("MS_DESCRIBE", "");
		return map;
	}

	/**
	 * Builds the request as JSON, signs it, and sends it by GET; the result starts as success with
	 * a resource message and is downgraded on any failure.
	 */
	private ResultClass resetPassWord()
	{
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = getResources().getString(R.string.sales_pay_success);
		String submitFail = "重置密码失败";
		Bundle loginInfo = UserAuth.getLoginInfo();
		JSONObject jsonObject = new JSONObject();
		// Version values are read again here instead of using the fields set in initView.
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		String json = null;
		try
		{
			jsonObject.put("appversion", versioncode + "_" + versionname);
			jsonObject.put("appos", "android_pad_food");
			jsonObject.put("oper", loginInfo.getString("user"));
			jsonObject.put("deviceid", loginInfo.getString("deviceid"));
			jsonObject.put("merchantid", this.merchantid);
			jsonObject.put("storeid", this.ms_storeid);
			jsonObject.put("user", edt_login_account.getText().toString());
			jsonObject.put("password", MD5.md5(em_pwd));
			json = jsonObject.toString();
		}
		catch (JSONException ex)
		{
			ex.printStackTrace();
			json = null;
			logE(TAG, "resetPassWord JSONException");
		}
		catch (NullPointerException e)
		{
			System.out.println("savePicking->NullPointerException " + e.getMessage());
			json = null;
		}
		catch (IllegalStateException ex)
		{
			System.out.println("savePicking->IllegalStateException " + ex.getMessage());
			json = null;
		}
		logE(TAG, "resetPassWord json = " + (json != null ? "******" : null));
		if(json != null)
		{
			String act = "chgEmployeeInfo";

			// The sign is taken over the raw JSON before URL encoding, so encoding must come after
			// it.
			String sign = Function.getSign(act, json);
			try
			{
				// If UTF-8 encoding throws, the unencoded JSON is used as it is.
				json = URLEncoder.encode(json, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}

	
			String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
			logE(TAG, "resetPassWord act = " + act);
			String[] result = HttpConnect.httpClientGet(urlStr);
			logE(TAG, "resetPassWord result = " +Arrays.toString(result));
			// If the view was destroyed during the request, rc keeps its initial success values
			// and nothing is shown.
			if(!isDestroy)
			{
				// This parse feeds only the log line below; the branch parses result[1] again.
				Bundle b = JsonParser.parseHttpRes(result[1]);
				logE(TAG, "resetPassWord b = " +b);
		
				if(Integer.valueOf(result[0]) != 1)
				{
					rc.result = false;
					rc.mesg = submitFail + "：连接服务器失败。";
				}
				else
				{
					Bundle http = JsonParser.parseHttpRes(result[1]);
					int state = http.getInt("state");
					if(state != 1)
					{
						rc.result = false;
						rc.mesg = http.getString("mesg");
						rc.mesg = submitFail + "："
								+ (rc.mesg.equals("") ? "数据格式错误" : rc.mesg);

					}
					else
					{
						logE(TAG, "resetPassWord mesg = " + http.getString("mesg"));
						rc.mesg = http.getString("mesg");
					}

				
				}
			}
		}
		else
		{
			// Reached when building the JSON threw, for example when the login bundle was null.
			rc.result = false;
			rc.mesg = submitFail + "：数据解析异常。";
		}
		return rc;
	}

	
}
