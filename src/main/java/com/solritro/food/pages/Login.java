/*
 * Signs a store employee into the app and hands off to the loading screen or a first-time data
 * setup. A typed or shared login is validated, its password is MD5-hashed, and beginLogin sends it
 * to the server on a worker thread together with the store identity from the local database.
 * loginHandler then parses the reply on the main thread into the m* fields. It either opens
 * InitData for first-time setup (finished in onActivityResult), opens UpdateApp, or builds store
 * details from the local database and passes them to setLogin, which fills UserAuth. The m* fields
 * are shared across these threads: intiValue resets them before each attempt, and isDestroy makes
 * late callbacks do nothing once the activity is torn down.
 */
package com.solritro.food.pages;

import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.R;
import com.solritro.food.inc.Commission;
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.FileUtils;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.MD5;
import com.solritro.food.libs.NetworkUtils;
import com.solritro.food.libs.SharedPreferenceUtil;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicActivity;
import com.solritro.food.pages.lib.ForegroundListener;
import com.solritro.food.pages.lib.ForegroundService;
import com.solritro.food.pages.lib.InitData;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.PreferenceValues;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.lib.SinglePrompt;
import com.solritro.food.pages.lib.UpdateApp;
import com.solritro.food.pages.sql.CompanyInfo;
import com.solritro.food.pages.sql.MerchantStore;
import com.solritro.food.pages.sql.MerchantUser;
import com.solritro.food.pages.sql.VirtualDevice;
import com.tencent.android.tpush.XGBasicPushNotificationBuilder;
import com.tencent.android.tpush.XGCustomPushNotificationBuilder;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.service.XGPushService;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen activity; the Back key is swallowed, so it can only be left by logging in, by the
 * Cancel flow, or by opening the forget, register or share screens.
 */
public class Login extends BasicActivity {

	private LinearLayout lRoot;
	private RelativeLayout lOther;
	private EditText vUser;
	private EditText vPass;
	private Button vLogin;
	private Button vCancel;
	private TextView vUserClear;
	private Button vUserClearBtn;
	private TextView vPassClear;
	private Button vPassClearBtn;
	private TextView vForget;
	private TextView vRegister;
	
	private TextView vShareLogin;
	/**
	 * MD5 hex of the password of the current attempt (or of the share id); setLogin hands it to
	 * UserAuth.setUnLockPass, and updateApp forwards it as the password.
	 */
	private String oldPass = "";

	private String mServerIp = "";
	/**
	 * Default used until the server's "expire" value replaces it; insertExpireDate passes it to
	 * UserAuth as both expire-day settings.
	 */
	private int mExpire = 10000;
	/**
	 * 0 means unknown. beginLogin first fills it from the local store row, and a successful server
	 * reply then overwrites it; savaInSharedPreference needs both ids above 0.
	 */
	private int mMerchantid = 0;
	private int mStoreid = 0;
	/**
	 * Read from the VirtualDevice table in beginLogin and again after InitData returns; sent as
	 * "deviceid" and stored through setLogin.
	 */
	private String mDeviceid = "";
	/**
	 * Push token; treated as missing unless it is exactly 40 characters long.
	 */
	private String mToken = "";
	private String mLoginKey = "";
	private int roundup = 0;
	private String mUser = "";
	private int mUserType = 0;
	private String mPost = "";
	private String mOrderidTem = "";
	private String mUserNo = "";	
	/**
	 * Server time in milliseconds, from the "stm" field; when the server sends 0 or less it falls
	 * back to mLocalTime.
	 */
	private long mServerTime = 0;
	/**
	 * Wall clock taken right after the HTTP reply arrives in beginLogin; passed to UserAuth beside
	 * mServerTime.
	 */
	private long mLocalTime = 0;
	private int mPrt = 1;
	private int mVersion = 0;
	private int mStoreValid = 0;
	private int mAgentid = 0;
	private int mFreeUseTips = 0;
	private int mServiceUseTips = 0;
	
	private Context mContext = null;
	private SharedPreferenceUtil sp = null;
	private SinglePrompt mPrompt = null;
	/**
	 * Maps each module id string to its menu bitmask from "mu_priv". When it is null, setLogin
	 * writes default permissions instead.
	 */
	private Bundle mCommission;
	/**
	 * Set true first thing in destroy_2; every handler, thread and click path checks it, because
	 * views and context are nulled afterwards.
	 */
	private Boolean isDestroy = false;
	
	/**
	 * "what" codes for loginHandler: a login reply from beginLogin, or an owner check from
	 * _clickCancel.
	 */
	private final static int _HANDLER_WHATE_LOGIN = 0;
	private final static int _HANDLER_WHATE_CANCEL = 1;
	
	/**
	 * "what" codes for the delayed messages handled by the mDelay handler built in initDelay.
	 */
	private final static int DELAYRUN_WHAT_SET_DEFAULT_USER = 1;
	private final static int DELAYRUN_WHAT_REGISTER_XINGE = 2;
	
	/**
	 * Request codes telling the two startActivityForResult flows apart in onActivityResult.
	 */
	private final static int ACTION_SHARE_LOGIN = 1;
	private final static int ACTION_INIT_DATA = 2;

    private final static int SHARE_STATE_FAIL = 0;
    /**
     * loginType value in the ShareLoginReturn result that marks a share login; any other value is
     * ignored.
     */
    private final static int LOGIN_TYPE_SHARE = 1;
	
	/**
	 * Builds the mDelay handler that setDelayMessage posts to. It must exist before initView and
	 * onCreate schedule their messages, which is why onCreate calls this first.
	 */
	private void initDelay() {
		mDelay= new Handler() { 
			@Override
			public void handleMessage(Message msg) {
				if (!isDestroy) {
					switch (msg.what) {
						case DELAYRUN_WHAT_SET_DEFAULT_USER:
							//设置默认用户名
							vUser.setText(PreferenceValues.getLastLoginUser(getApplicationContext()));
							break;
						case DELAYRUN_WHAT_REGISTER_XINGE:
							mToken = PreferenceValues.getXinGeToken(getApplicationContext());
							logE("BasicActivity", "initDelay mToken = " + mToken);
							// Registers for push only when no usable 40-character token is stored
							// yet, so a device that already has one skips registration.
							if (mToken == null || mToken.length() != 40) {
								registerXinGe();
							}
							break;
					}
				}
			} 
		}; 
	}
	
	/**
	 * Runs initDelay, then initView, then resize. The order matters because initView schedules a
	 * delayed message and resize needs lRoot from initView.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.login); 
		
		mContext = this;
		isDestroy = false;
		initDelay();
		initView();
		setFinishOnTouchOutside(false);
		resize();
		
		// Any launch extras go to the referer check, even if a user is already logged in. Only a
		// launch with no extras skips straight to the loading screen when UserAuth reports a valid
		// login.
		if (getIntent().getExtras() != null) {
			validReferer(getIntent().getExtras());
		} else if (UserAuth.validLogin()) {
			_closeWindow();
		}
		
		// Push registration is postponed 500 ms, and it is skipped if the activity is destroyed
		// before then.
		setDelayMessage(DELAYRUN_WHAT_REGISTER_XINGE, 500);
	} 
	
	private void initView() {
		lRoot = (LinearLayout) findViewById(R.id.login_root);
		lOther = (RelativeLayout) findViewById(R.id.login_other);
		vUser = (EditText) findViewById(R.id.login_user);
		vUserClear = (TextView) findViewById(R.id.login_user_clear);
		vUserClearBtn = (Button) findViewById(R.id.login_user_clear_btn);
		vPass = (EditText) findViewById(R.id.login_pass);
		vPassClear = (TextView) findViewById(R.id.login_pass_clear);
		vPassClearBtn = (Button) findViewById(R.id.login_pass_clear_btn);
		
		vLogin = (Button) findViewById(R.id.login_submit_login);
		vCancel = (Button) findViewById(R.id.login_submit_cancel);
		vForget = (TextView) findViewById(R.id.login_forget);
		vRegister = (TextView) findViewById(R.id.login_register);
		
		vShareLogin = (TextView) findViewById(R.id.login_shareLogin);
		
		// Gives focus to the Cancel button, so neither text field holds focus when the screen
		// opens.
		vCancel.setFocusableInTouchMode(true);
		vCancel.requestFocus();
	 
		// Each button gets its own onClicks instance; they all dispatch on the view id.
		vLogin.setOnClickListener(new onClicks());
		vCancel.setOnClickListener(new onClicks());
		vForget.setOnClickListener(new onClicks());
		vShareLogin.setOnClickListener(new onClicks());
		vRegister.setOnClickListener(new onClicks());
		vUserClearBtn.setOnClickListener(new onClicks());
		vPassClearBtn.setOnClickListener(new onClicks());
		
		vUser.addTextChangedListener(new TextWatcher() {				
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				//不做任何动作
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				//不做任何动作
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The user text is not trimmed here but the password text is. Typing two spaces
				// therefore shows the user clear icon, while in the password field it hides the
				// clear icon.
				String user = s.toString();
				
				// The visibility checks mean setVisibility only runs when the field moves between
				// empty and non-empty, not on every keystroke.
				if (user.length() > 0 && vUserClear.getVisibility() != View.VISIBLE) {
					showUserClearIcn();
				} else if (user.length() <= 0 && vUserClear.getVisibility() == View.VISIBLE) {
					hideUserClearIcn();
				}	
			}
		});
		
		vPass.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				//不做任何动作
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				//不做任何动作
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String pass = s.toString().trim();
				
				if (pass.length() > 0 && vPassClear.getVisibility() != View.VISIBLE) {
					showPassClearIcn();
				} else if (pass.length() <= 0 && vPassClear.getVisibility() == View.VISIBLE) {
					hidePassClearIcn();
				}
			}
		});
		
		// Fills the user field half a second after the views are bound, through the handler case
		// DELAYRUN_WHAT_SET_DEFAULT_USER.
		setDelayMessage(DELAYRUN_WHAT_SET_DEFAULT_USER, 500);
	} 
	
	/**
	 * Puts every per-attempt field back to its declared default. It runs before each login click,
	 * before a share result is read, after a database wipe and on destroy, so ids from an earlier
	 * attempt never reach beginLogin. mToken and mCommission are not reset here.
	 */
	private void intiValue() {
		oldPass = "";
		mServerIp = "";
		mExpire = 10000;
		mMerchantid = 0;
		mStoreid = 0;
		mLoginKey = "";
		mVersion = 0;
		mStoreValid = 0;
		mAgentid = 0;
		mFreeUseTips = 0;
		mServiceUseTips = 0;
		mDeviceid = "";
		roundup = 0;
		mUser = "";
		mUserType = 0;
		mPost = "";
		mOrderidTem = "";
		mUserNo = "";	
		mServerTime = 0;
		mLocalTime = 0;
		mPrt = 1;
	}
	
	/**
	 * On a worker thread, checks the "referer" extra against one fixed value. On a match it waits
	 * 100 ms and then opens the share login screen on the UI thread with the same extras. A
	 * missing or different referer does nothing.
	 */
	private void validReferer(final Bundle extras) {
		new Thread( new Runnable(){
			public void run() {
				String referer = "";
				
				if (extras.containsKey("referer")) {
					referer = extras.getString("referer").trim();
				} 
				
				if (referer.equals("yeahka")) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					runOnUiThread( new Runnable(){
						public void run() {
							shareLogin(extras);
						}
					});
				}
			}
		}).start();
	}

	private void clearUser() {
		vUser.setText("");
	}
	
	private void clearPass() {
		vPass.setText("");
	}

	private void hideUserClearIcn() {
		vUserClear.setVisibility(View.INVISIBLE);
		vUserClearBtn.setVisibility(View.INVISIBLE);
	}
	
	private void showUserClearIcn() {
		vUserClear.setVisibility(View.VISIBLE);
		vUserClearBtn.setVisibility(View.VISIBLE);
	}

	private void hidePassClearIcn() {
		vPassClear.setVisibility(View.INVISIBLE);
		vPassClearBtn.setVisibility(View.INVISIBLE);
	}

	private void showPassClearIcn() {
		vPassClear.setVisibility(View.VISIBLE);
		vPassClearBtn.setVisibility(View.VISIBLE);
	}

	/***
	 * 获取输入框的值
	 * @return
	 */
	private Bundle getInputValue() {
		// Both values are trimmed, so surrounding spaces never reach validation or hashing.
		Bundle bundle = new Bundle();
		String user = vUser.getText().toString().trim();
		String pass = vPass.getText().toString().trim();
		
		bundle.putString("user", user);
		bundle.putString("pass", pass);
			
		return bundle;
	}
	
	/**
	 * 效验输入框的值
	 * @return
	 */
	private Boolean validInputValue(Bundle b) {
		// Checks run in a fixed order and only the first failure is shown: an empty user, then the
		// user format through ValidData.validUser, then an empty password. An empty user with an
		// empty password therefore reports only the empty-user tip.
		Boolean valid = false;
		
		if (!b.containsKey("user") || b.getString("user").equals("")) {
			setTips("\u767b\u5f55\u8d26\u53f7\u4e0d\u80fd\u4e3a\u7a7a");
			valid = false;
		} else if (!ValidData.validUser(b.getString("user"))) {
			setTips("\u624b\u673a\u53f7\u7801\u683c\u5f0f\u9519\u8bef\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165");
			valid = false;
		} else if (!b.containsKey("pass") || b.getString("pass").equals("")) {
			setTips("\u767b\u5f55\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a");
			valid = false;
		} else {
			valid = true;
		}
		
		return valid;
	}

	/**
	 * 温馨提示：该设备已经被绑定了店铺，
	 * 本次登录的账号不属于本店铺，需要先清空设备里的缓存数据才能继续登录，
	 * 是否清空缓存？
	 */
	private void noticeClearDb() {
		// One button carries the cancel label and no listener; only the other button runs
		// deleteDbFileAndToLogin, which wipes the local database and retries the login.
		if (!isDestroy) {
			new Prompt(this, vLogin).setSureButton(getResources().getString(R.string.cancel), null).setCloseButton("\u6e05\u7a7a\u7ee7\u7eed\u767b\u5f55", new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					deleteDbFileAndToLogin();
				}
			}).setText("\u8be5\u8bbe\u5907\u5df2\u7ecf\u7ed1\u5b9a\u4e86\u5e97\u94fa\uff0c\u672c\u6b21\u767b\u5f55\u7684\u8d26\u53f7\u4e0d\u5c5e\u4e8e\u672c\u5e97\u94fa\uff0c\u987b\u6e05\u7a7a\u8bbe\u5907\u91cc\u7684\u7f13\u5b58\u6570\u636e\u624d\u80fd\u7ee7\u7eed\u767b\u5f55\uff0c\u662f\u5426\u6e05\u7a7a\u7f13\u5b58\u6570\u636e\uff1f").show();
		}
	}
	
	private void savaInSharedPreference() {
		try {
			// Copies the first store row's payment account into preferences keyed by the merchant
			// and store ids, so it outlives the database deletion that follows.
			if (mMerchantid > 0 && mStoreid > 0) {
				DatabaseHelper dh = getDh();
				List<ContentValues> stores = MerchantStore.query(dh.getDb());
				
				// The database is released right after the query; the rows already read into the
				// list stay usable.
				dbDestory(dh);
				
				logE("BasicActivity", "savaInSharedPreference stores = " + (null == stores ? 0 : stores.size()));
				
				if (null != stores && stores.size() > 0 && stores.get(0) != null && stores.get(0).size() > 0) {
		        	String ms_paymeshid = stores.get(0).getAsString("ms_paymeshid");
		        	String ms_paykey = stores.get(0).getAsString("ms_paykey");
		        	String ms_payuser = stores.get(0).getAsString("ms_payuser");
		        	String ms_paypass = stores.get(0).getAsString("ms_paypass");
		        	
		        	// Saves only when both the mesh id and the key are non-empty and not the
		        	// literal text "null". The four parts are joined with ";" as
		        	// "id;key;user;pass", and a null user or pass becomes the text "null".
		        	if (null != ms_paymeshid && !ms_paymeshid.equals("") && !ms_paymeshid.equals("null") && null != ms_paykey && !ms_paykey.equals("") && !ms_paykey.equals("null")) {
		        		String info = ms_paymeshid + ";" + ms_paykey + ";" + ms_payuser + ";" + ms_paypass;
		        		
		        		Boolean set = PreferenceValues.setLeshuaAccount(getApplicationContext(), info, mMerchantid, mStoreid);
		        		logE("BasicActivity", "savaInSharedPreference set = " + set);
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * 清空db文件再进行登录
	 */
	private void deleteDbFileAndToLogin() {
		// On a worker thread, saves the payment account, then deletes the main and the cache
		// database files. Back on the UI thread it resets the fields and runs _clickLogin again
		// with whatever is still typed. With no store row left, beginLogin sends the retry as a
		// first login.
		if (!isDestroy) {
			new Thread( new Runnable(){
				public void run() {
					if (!isDestroy) {
						savaInSharedPreference();
																		
						String dbPath = DatabaseHelper.getDbPath();
						String dbName = DatabaseHelper.getDbName();
						String cacheDbName = DatabaseHelper.getCacheDbName();
						File file = new File( dbPath + dbName );
						
						if( file.exists() ) { 
						    file.delete();
						}
						
						File cacheFile = new File( dbPath + cacheDbName );
						
						if( cacheFile.exists() ) { 
							cacheFile.delete();
						}
						
						// Checked again because the activity may have been destroyed while the
						// files were being deleted.
						if (!isDestroy) {
							runOnUiThread( new Runnable(){
								public void run() {
									if (!isDestroy) {
										intiValue();
										_clickLogin(vLogin);
									}
								}
							});
						}
					}
				}
			}).start();
		}
	}
	
	private void iniData(String oper, String pass) {
		// Starts first-time data setup for the merchant and store returned by the server. Its
		// answer comes back to onActivityResult under ACTION_INIT_DATA.
		Intent intent=new Intent(this, InitData.class);
		intent.putExtra("com.solritro.food.pages.InitData.MERCHANTID", mMerchantid);
		intent.putExtra("com.solritro.food.pages.InitData.STOREID", mStoreid);
		intent.putExtra("com.solritro.food.pages.InitData.OPER", oper);
		intent.putExtra("com.solritro.food.pages.InitData.LOGINSIGN", mLoginKey);
		intent.putExtra("com.solritro.food.pages.InitData.TOKEN", mToken);
		startActivityForResult(intent, ACTION_INIT_DATA);  
		overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
	}
  
	private void updateApp(int merchantid,int storeid,int version,String user,String password) {
		// Hands the session to UpdateApp, including the push token, and finishes this screen so it
		// is not returned to.
		Intent intent=new Intent(this, UpdateApp.class);
		intent.putExtra("com.solritro.food.pages.WindowFrame.class_key", "UpdateApp");
		intent.putExtra("merchantid", merchantid);
		intent.putExtra("storeid", storeid);
		intent.putExtra("version", version);
		intent.putExtra("bug", 1);
		intent.putExtra("user", user);
		intent.putExtra("password", password);
		intent.putExtra("token", mToken);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
		finish();
	}
   
	/**
	 * intent返回值处理
	 */
	@Override  
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {  
		// Results with RESULT_CANCELED are ignored, and so is everything after destroy.
		if (!isDestroy) {
			if (resultCode != RESULT_CANCELED) {
				if (requestCode == ACTION_INIT_DATA) {
					if (intent.hasExtra("bundle")) {
						final Bundle bundle = intent.getBundleExtra("bundle");
						// Setup counts as done only when RESULT is true and OPER is present.
						// Otherwise the fail tip is shown, with MESG appended when it is given.
						if (bundle.containsKey("com.solritro.food.pages.InitData.RESULT") && bundle.getBoolean("com.solritro.food.pages.InitData.RESULT") && bundle.containsKey("com.solritro.food.pages.InitData.OPER")) {					   
							DatabaseHelper dh = getDh();
							
							// Reads company and store rows for the merchant id from the server
							// reply, which InitData has just written into the local database.
							Cursor c= dh.getDb().query("DT_CompanyInfo", null, "ci_id=?", new String[] {"" + mMerchantid}, null, null, null);
					         
							List<ContentValues> company = CompanyInfo.cursorToList(c);
							c = dh.getDb().query("DT_MerchantStore", null, "ms_merchantid=?", new String[] {"" + mMerchantid}, null, null, null);
							List<ContentValues> store = MerchantStore.cursorToList(c);
							List<ContentValues> user = MerchantUser.queryByUser(dh.getDb(), mUser == null ? "" : mUser);
							mDeviceid = VirtualDevice.queryDeviceid(dh.getDb());
							
							c.close();
							
							dbDestory(dh);
   							
							// Both a company row and a store row are required; if either is
							// missing, only the connection-failure tip is shown.
							if (company.size() > 0 && store.size() > 0 ) {
								ContentValues val = new ContentValues();
								
								String ciContact = company.get(0).getAsString("ci_contact");
								String ciMobile = company.get(0).getAsString("ci_mobile");
								String ciPhone = company.get(0).containsKey("ci_phone") ? company.get(0).getAsString("ci_phone") : "";
								String ciEmail = company.get(0).getAsString("ci_email");
								String storename = store.get(0).getAsString("ms_storename");
								String addtime = store.get(0).getAsString("ms_addtime");
								String describe = store.get(0).getAsString("ms_describe");
								String wechatgh = store.get(0).getAsString("ms_wechatgh");
								String qrcodegh = store.get(0).getAsString("ms_qrcodegh");
								
								val.put("ci_contact", ciContact);
								val.put("ci_mobile", ciMobile);
								val.put("ms_describe", describe);
							    val.put("ci_phone", ciPhone);
								val.put("ci_email", ciEmail);
								val.put("ms_storename", storename);
								val.put("ms_addtime", addtime);
								val.put("ms_contact", store.get(0).getAsString("ms_contact"));
								val.put("ms_mobile", store.get(0).getAsString("ms_mobile"));
								val.put("ms_phone", store.get(0).getAsString("ms_phone"));
								val.put("ms_email", store.get(0).getAsString("ms_email"));
								val.put("ms_address", store.get(0).getAsString("ms_address"));
								val.put("ms_wechatgh", wechatgh);
								val.put("ms_qrcodegh", qrcodegh);
								// Falls back to an empty contact when no MerchantUser row matches
								// the login name.
								val.put("mu_contact", user != null && user.size() > 0 ? user.get(0).getAsString("mu_contact") : "");
								
								company.clear();
								store.clear();
								
								if (null != user)  {
									user.clear();
								}
								
								// On success the first-login date is written only once per
								// merchant; after that the loading screen opens and this activity
								// finishes.
								if (setLogin(val)) {
									String firstDate = getFirstLoginTimeShare();
									
									if (firstDate == null || firstDate.equals("")) {
										setFirstLoginTimeShare();
									}
									
									downLoadData();
									_closeWindow();
								} else {
									if(null != company) {
										company.clear();
							        }
									
									if(null != store) {
										store.clear();
							        }
									
									setTips( getResources().getString(R.string.Login_fail_connect));
								}
							} else {
								setTips( getResources().getString(R.string.Login_fail_connect));
							}
						} else {
							String tips = getResources().getString(R.string.Login_fail_connect);
							
							if (bundle.containsKey("com.solritro.food.pages.InitData.MESG")) {
								tips += "\uff1a" + bundle.getString("com.solritro.food.pages.InitData.MESG");
							}
							
							setTips(tips);
						}
					} else {
						setTips( getResources().getString(R.string.Login_fail));
					}
				} else if (requestCode == ACTION_SHARE_LOGIN) {
					// The share result starts from clean fields, and only merchantid is taken over
					// from the returned bundle.
					intiValue();
					
					if (intent.hasExtra("bundle")) {
						Bundle bundle = intent.getBundleExtra("bundle");
						
						String user = bundle.containsKey("mobile") ? bundle.getString("mobile").toString().trim() : "";
						String leshuaid = bundle.containsKey("leshuaid") ? bundle.getString("leshuaid").toString().trim() : "";
						int loginType = bundle.containsKey("loginType") ? bundle.getInt("loginType") : 0;
						mMerchantid = bundle.containsKey("merchantid") ? bundle.getInt("merchantid") : 0;
						int state = bundle.containsKey("state") ? bundle.getInt("state") : 0;
						
						// Only a share-type result with a non-empty id goes on. A state above 0
						// then logs in with the id as the password, and any other state shows the
						// share-failure tip.
						if (LOGIN_TYPE_SHARE == loginType && leshuaid.length() > 0 ) {
							if (state > 0) {
								vUser.setText("" + user);
								vPass.setText("" + leshuaid);
								
								// The id is hashed the same way a typed password is in
								// _clickLogin, so beginLogin sends an MD5 value in both flows.
								oldPass = MD5.md5(leshuaid);
								
								Bundle input = new Bundle();
								input.putString("user", user);
								input.putString("pass", oldPass);
								 
								oldPass = input.getString("pass");
								shareLoginReturn(input);
							} else {
								setTips( getResources().getString(R.string.Login_fail_share));
							}
						}
					}
				} 
			} 
		}
	}
	
	private void downLoadData() {
	}
	
	/**
	 * Same as queryUser except for the loading text. The old overlay is removed first, so only one
	 * is ever on screen.
	 */
	private void shareLoginReturn(Bundle b) {
		if (!isDestroy) {
			removeLoading();
			mLoading = new Loading(mContext, vLogin);
			mLoading.setText("\u6b63\u5728\u8fdb\u5165");
			mLoading.show();
			
			beginLogin(b);
		}
	}
	
	private void queryUser(Bundle b) {
		if (!isDestroy) {
			removeLoading();
			mLoading = new Loading(mContext, vLogin);
			mLoading.setText("\u6b63\u5728\u767b\u5f55");
			mLoading.show();
	
			beginLogin(b);
		}
	}

	/**
	 * Created in a field initializer, so it handles messages on the thread that builds the
	 * activity. Both background flows, beginLogin and the owner check in _clickCancel, report back
	 * through it.
	 */
	final Handler loginHandler = new Handler() { 
		public void handleMessage(Message inputMsg) { 
			if (!isDestroy) {
				removeLoading();
				
				if (inputMsg.what == _HANDLER_WHATE_CANCEL) {
					// An owner check with state 1 leaves to the home screen; anything else shows
					// the message, which may be empty.
					int cancelState = inputMsg.getData().containsKey("state") ? inputMsg.getData().getInt("state") : 0;
					
					if (cancelState == 1) {
						appCancel();
					} else  {
						String mesg = inputMsg.getData().containsKey("mesg") ? inputMsg.getData().getString("mesg") : "";
						
						setTips(mesg + "");
					}
				} else {
					// state comes from the first element of the HTTP result and mesg is the raw
					// reply body. Both are 0 or an error text when beginLogin caught an exception.
					int state = inputMsg.getData().containsKey("state") ? inputMsg.getData().getInt("state") : 0;
					String mesg = inputMsg.getData().containsKey("mesg") ? inputMsg.getData().getString("mesg") : "";
					mUser = inputMsg.getData().getString("user");
					
					int re = 0;
					String pass = "";
					String tips = "";
					int isBlack = 0;   //是否为黑名单
					
					// A success reply is split by JsonParser.parseHttpRes into the server code
					// (re) and its payload text (mesStr).
					if (state == 1 && mesg.length() > 0) {
						Bundle http = JsonParser.parseHttpRes(mesg);

						re = http.getInt("state");
						String mesStr = http.getString("mesg");
						
						//设备已绑定其他店铺
						if (re == -99) {
							noticeClearDb();
							
							return;
						} else if (re != 1) {
							// Known codes map to fixed tips. An unknown code falls back to mesStr,
							// and if that is itself a negative integer it is mapped too. For re -7
							// with mesStr "-5" the password tip is shown; with mesStr "locked" the
							// text "locked" is shown.
							tips = getLoginFailTips(re);
							
							if (tips.equals("")) {
								tips = ValidData.validInt(mesStr + "") && Integer.valueOf(mesStr + "") < 0 ? getLoginFailTips(Integer.valueOf(mesStr + "")) : mesStr;
							}
						} else {
							try {
								// The required keys are read with getString and getInt, which
								// throw when a key is absent; the catch then turns the whole reply
								// into a failure. Optional keys are guarded with has().
								JSONObject loginJson = new JSONObject(mesStr);
								mLoginKey = loginJson.getString("key");
								mMerchantid = loginJson.getInt("merchantid");
								mStoreid = loginJson.getInt("storeid");
								
								if (loginJson.has("mu_roundup")) {
									roundup = loginJson.getInt("mu_roundup");
								}
								
								if (loginJson.has("usertype")) {
									mUserType = loginJson.getInt("usertype");
								}
								
								if (loginJson.has("post")) {
									mPost = loginJson.getString("post");
								}
								
								pass = loginJson.getString("password");
								mServerIp = loginJson.getString("serverIp");
								mExpire = loginJson.getInt("expire");
								mVersion = loginJson.getInt("version");
								isBlack = loginJson.getInt("backcode");
								mStoreValid = Integer.valueOf(loginJson.getString("valid"));
								mAgentid = loginJson.getInt("agentid");
								mFreeUseTips = loginJson.getInt("freeday");
								mServiceUseTips= loginJson.getInt("serviceday");
								
								if (loginJson.has("por")) {
									mOrderidTem = loginJson.getString("por");
								}
								
								if (loginJson.has("dsn")) {
									mUserNo = loginJson.getString("dsn");
									
									// Pads the dsn to two characters: "" becomes "00", "5" becomes
									// "05", and "12" stays as it is.
									if (mUserNo == null || mUserNo.equals("")) {
										mUserNo = "00";
									} else if (mUserNo.length() == 1) {
										mUserNo = "0" + mUserNo;
									}
								}	
								
								if (loginJson.has("stm")) {
									mServerTime = loginJson.getLong("stm");
									
									//服务端时间换算成毫秒
									if (mServerTime <= 0 ) {
										mServerTime = mLocalTime;
									} else {
										mServerTime = mServerTime*1000;
									}
								}
								
								if (loginJson.has("prt")) {
									mPrt = loginJson.getInt("prt");						
								}
								// The shift state goes straight to UserAuth here, before setLogin,
								// so it is set even if a later step fails.
								UserAuth.setShiftState(loginJson.getInt("shift"));
								JSONArray jsonArr = loginJson.getJSONArray("mu_priv");
								
								mCommission = new Bundle();
								
								for (int i = 0; i < jsonArr.length(); i++) {
									JSONObject jsonObj = jsonArr.getJSONObject(i);
									String moduleidStr = jsonObj.getString("pu_moduleid");
									String menuidStr = jsonObj.getString("pu_menuid");
									int moduleid = ValidData.validInt(moduleidStr) ? Integer.valueOf(moduleidStr) : 0;
									int menuid = ValidData.validInt(menuidStr) ? Integer.valueOf(menuidStr) : 0;
									
									// The settings module always gets bit 4. A menuid of 3 becomes
									// 7 (3 & 4 is 0), while 6 stays 6 because the bit is already
									// set.
									if (moduleid == Commission.MODULE_ID_SETTING && (menuid & 4) <= 0) {
										menuid += 4;
									}
									
									mCommission.putInt(moduleidStr, menuid);
								}
							} catch (JSONException e){
								e.printStackTrace();
								state = 0;
								mesg = "\u8d26\u53f7\u4fe1\u606f\u5f02\u5e38";
							}
						}
					}

					// For a successful reply there are three paths: backcode 1 opens the update
					// screen; no local store row ("one") starts first-time setup; otherwise the
					// session is built from the local database.
					if (state == 1) {
						if (re == 1) {
							ContentValues val = new ContentValues();
							Boolean one = inputMsg.getData().getBoolean("one");
							
							if(isBlack == 1) {
								updateApp(mMerchantid, mStoreid, mVersion, mUser, oldPass);
							} else if (one) {
								// Hides the form while InitData runs; setTips makes it visible
								// again on any failure.
								hideLoginRect();
								iniData(mUser, pass);
							} else {															
						        DatabaseHelper dh = getDh();
				            	List<ContentValues> company = CompanyInfo.query(dh.getDb());
								List<ContentValues> store = MerchantStore.query(dh.getDb());
								List<ContentValues> user = MerchantUser.queryByUser(dh.getDb(), mUser == null ? "" : mUser);
								
								dbDestory(dh);
			
								// When the local tables are empty, val stays empty, so setLogin
								// returns false and the login-failure tip is shown.
								if (company.size() > 0 && store.size() > 0) {
									String ciContact = company.get(0).getAsString("ci_contact");
									String ciMobile = company.get(0).getAsString("ci_mobile");
									String ciPhone = company.get(0).containsKey("ci_phone") ? company.get(0).getAsString("ci_phone") : "";
									String ciEmail = company.get(0).getAsString("ci_email");
									String storename = store.get(0).getAsString("ms_storename");
									String addtime = store.get(0).getAsString("ms_addtime");
									String describe = store.get(0).getAsString("ms_describe");
									String wechatgh = store.get(0).getAsString("ms_wechatgh");
									String qrcodegh = store.get(0).getAsString("ms_qrcodegh");
									
									val.put("ci_contact", ciContact);
									val.put("ci_mobile", ciMobile);
									val.put("ms_describe", describe);
								    val.put("ci_phone", ciPhone);
									val.put("ci_email", ciEmail);
									val.put("ms_storename", storename);
									val.put("ms_addtime", addtime);
									val.put("ms_contact", store.get(0).getAsString("ms_contact"));
									val.put("ms_mobile", store.get(0).getAsString("ms_mobile"));
									val.put("ms_phone", store.get(0).getAsString("ms_phone"));
									val.put("ms_email", store.get(0).getAsString("ms_email"));
									val.put("ms_address", store.get(0).getAsString("ms_address"));
									val.put("ms_wechatgh", wechatgh);
									val.put("ms_qrcodegh", qrcodegh);
									val.put("mu_contact", user != null && user.size() > 0 ? user.get(0).getAsString("mu_contact") : "");
								}

								company.clear();
								store.clear();
								
								if (null != user)  {
									user.clear();
								}
								
								if (val.size() > 0 &&  setLogin(val)) {
									String firstDate = getFirstLoginTimeShare();
									
									if (firstDate == null || firstDate.equals("")) {
										setFirstLoginTimeShare();
									}
									
									downLoadData();
									_closeWindow();
								} else {
									setTips( getResources().getString(R.string.Login_fail));
									
									return; 
								}
							}
						} else {
							setTips( tips.length() > 0 ? tips : getResources().getString(R.string.Login_fail_connect));
						}
					} else {
						// A failed request with no message is reported with a fixed text in place
						// of an empty prompt.
						if (mesg == null || mesg.equals("")) {
							mesg = "\u8fde\u63a5\u670d\u52a1\u5668\u8d85\u65f6\uff0c\u8bf7\u68c0\u67e5\u4f60\u7684\u7f51\u7edc\u662f\u5426\u53ef\u7528\u3002";
						}
						
						setTips(mesg + "");
					}
				}
			}
		} 
	};
	
	private Boolean setLogin( ContentValues c ) {
		// Returns false on null or empty values without touching UserAuth. On success it also
		// stores the unlock password, deletes a local init file, saves the expiry and version,
		// starts the push service and remembers the user name.
		if( c == null || c.size() <= 0 ){
			return false;
		}
		
		Bundle val = new Bundle();
		val.putString("user", mUser == null ? "" : mUser);
		val.putString("post", mPost == null ? "" : mPost);
		val.putInt("usertype", mUserType);
		// "contact" carries the login name; the contact stored in MerchantUser goes under
		// "userContact".
		val.putString("contact", mUser == null ? "" : mUser);
		val.putInt("merchantid", mMerchantid);
		val.putInt("storeid", mStoreid);
		val.putString("storename", c.getAsString("ms_storename"));
		val.putString("companyContact", c.getAsString("ci_contact"));
		val.putString("companyMobile",c.getAsString("ci_mobile") );
		val.putString("describe",c.getAsString("ms_describe") );
		val.putString("companyPhone", c.getAsString("ci_phone"));
		val.putString("companyEmail", c.getAsString("ci_email"));
		val.putString("companyAddress", "");
		val.putString("storeContact", c.getAsString("ms_contact"));
		val.putString("storeMobile", c.getAsString("ms_mobile"));
		val.putString("storePhone", c.getAsString("ms_phone"));
		val.putString("storeEmail", c.getAsString("ms_email"));
		val.putString("storeWechatgh", c.getAsString("ms_wechatgh"));
		val.putString("storeQrcodegh", c.getAsString("ms_qrcodegh"));
		
		val.putString("storeAddress", c.getAsString("ms_address"));
		val.putString("userContact", c.getAsString("mu_contact"));
		val.putString("serverip", mServerIp);
		val.putString("purview", "");
		val.putString("loginkey", mLoginKey);
		val.putInt("storevalid", mStoreValid);
		val.putInt( "agentid", mAgentid);
		val.putString("deviceid", mDeviceid == null ? "" : mDeviceid);
		val.putInt( "freeusetips", mFreeUseTips);
		val.putInt( "serviceusetips", mServiceUseTips );
		val.putString("addtime", c.getAsString("ms_addtime"));
		val.putString( "por", mOrderidTem);
		val.putString( "dsn", mUserNo);
    	val.putLong( "servertime", mServerTime);
    	val.putLong( "localtime", mLocalTime);
    	val.putInt( "roundup", roundup);
    	val.putInt( "prt", mPrt);

		// Without a permission list every module gets 0, except settings, which gets 4; this
		// matches the bit loginHandler forces for that module.
		if( mCommission != null ){
			val.putAll(mCommission);
		} else {
			val.putInt(""+Commission.MODULE_ID_BARCODE, 0);
			val.putInt(""+Commission.MODULE_ID_CHAIN, 0);
			val.putInt(""+Commission.MODULE_ID_PRODUCT, 0);
			val.putInt(""+Commission.MODULE_ID_PURCHASE, 0);
			val.putInt(""+Commission.MODULE_ID_REPORT, 0);
			val.putInt(""+Commission.MODULE_ID_RESERVE, 0);
			val.putInt(""+Commission.MODULE_ID_SALES, 0);
			
			val.putInt(""+Commission.MODULE_ID_SETTING, 4);
		}
		
		logE("BasicActivity", "setLogin val = " + val);
		
		if (UserAuth.setLogin(val)){

			UserAuth.setUnLockPass(oldPass);
			//将本地初始化数据清空
			String fileName = "com.leshou/leshou_init_" + c.getAsInteger("mu_merchantid")+".txt";
			FileUtils fileUtils = new FileUtils();
			fileUtils.delete(fileName);
			//保存过期天数
			insertExpireDate();
			setVersion(mContext);
			//开启信鸽推送服务
			startXinGeService();
			
			PreferenceValues.setLastLoginUser(getApplicationContext(), val.getString("user"));
			return true;				
		}
		
		return false;
	}

	public void _clickLogin(View v) {
		if (!isDestroy) {
			// Network availability is checked before any validation, so an offline device gets the
			// network tip even when the fields are empty.
			if( !NetworkUtils.isConnectInternet(mContext ) ){
				setTips( getResources().getString(R.string.network_error) );
			} else {
				Bundle input = getInputValue();
					
				if (validInputValue(input)){
					// The plain password in the bundle is replaced by its MD5 hex, and oldPass
					// keeps the same hash.
					input.putString("pass", MD5.md5(input.getString("pass")));
					
					oldPass = input.getString("pass");
					queryUser(input);
				} 
			}
		}
	}
	
	private void appCancel() {
		// Clears both fields and brings up the home screen; this activity is not finished.
		if (!isDestroy) {
			clearUser();
			clearPass();
			
			Intent MyIntent = new Intent(Intent.ACTION_MAIN); 
			MyIntent.addCategory(Intent.CATEGORY_HOME); 
			startActivity(MyIntent); 
		}
	}
	
	/**
	 * 判断应用在前台还是后台，
	 * 在后台直接退出，在前台须验证店主账号才能退出
	 */
	public void _clickCancel(View v) {
		if (!isDestroy) {
			// In the background it exits straight away. In the foreground the typed account must
			// either match the virtual account or be a local owner with a matching password.
			Boolean isForeground = ForegroundListener.getIsForeground(getApplicationContext());
			
			if (!isForeground) {
				appCancel();
			} else {
				final Bundle input = getInputValue();
				
				if (validInputValue(input)) {
					// Comparing with the virtual credentials uses the plain typed password, and a
					// match leaves without any database lookup.
					String mobile = Function.getVirtualMobile();
					String pass = Function.getVirtualPassword();
					
					if (mobile.equals(input.getString("user")) && pass.equals(input.getString("pass"))) {
						ForegroundService.removeListener();
						appCancel();
					} else {
						removeLoading();
						mLoading = new Loading(mContext, vLogin);
						mLoading.setText("\u6b63\u5728\u9000\u51fa");
						mLoading.show();
						new Thread( new Runnable(){
		         	         public void run() {
								try {
									// The short pause gives the loading overlay time to appear
									// before the database work begins.
									Thread.sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								DatabaseHelper dh = getDh();
								// The stored hash is MD5 of (MD5 of the plain password followed by
								// a fixed salt). Typing "abc" therefore looks up md5(md5("abc") +
								// salt).
								String password = MD5.md5(MD5.md5(input.getString("pass")) + "LOGIN_PASS_SALT_PLACEHOLDER");
								List<ContentValues> User = MerchantUser.queryByUserPass(dh.getDb(), input.getString("user"), password);
								Bundle mesBundle = new Bundle();
								mesBundle.putInt("state", 0);
								mesBundle.putString("mesg", "");
								int userType = 0;
								Boolean passError = false;
								
								// A second lookup by name alone separates a wrong password from an
								// unknown user.
								if (User.size() <= 0) {
									User = MerchantUser.queryByUser(dh.getDb(), input.getString("user"));
									
									if (User.size() > 0){
										passError = true;
									}
								}
								
								if (User.size() > 0 && User.get(0).containsKey("mu_usertype")) {
									userType = User.get(0).getAsInteger("mu_usertype");
								}
								
								dbDestory(dh);
								
								// Only an owner (usertype 1) with the right password gets state 1.
								// A non-owner gets the cancel-denied tip, an owner with a wrong
								// password gets the password tip, and a name not found gets the
								// no-user tip.
								if (User.size() > 0 && userType == 1 && !passError) {
									mesBundle.putInt("state", 1);
									ForegroundService.removeListener();
								} else if (User.size() > 0 && userType != 1) {
									mesBundle.putString("mesg", getResources().getString(R.string.Login_fail_cancel));
								} else if (User.size() > 0 && userType == 1 && passError) {
									mesBundle.putString("mesg", getResources().getString(R.string.Login_fail_pass));
								} else {
									mesBundle.putString("mesg", getResources().getString(R.string.Login_fail_nouser));
								}
								
								User.clear();
								
								Message message = loginHandler.obtainMessage();
								message.what = _HANDLER_WHATE_CANCEL;
								message.setData(mesBundle);
								loginHandler.sendMessage(message);
								}
						}).start();
					}
				}
			}
		}
	}

	private class onClicks implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (!isDestroy) {
				switch (v.getId()) {
				
					case R.id.login_user_clear_btn:
						clearUser();
					break;
					case R.id.login_pass_clear_btn:
						clearPass();
					break;
					case R.id.login_submit_login:
						// Fields are reset before every button login, so nothing from an earlier
						// attempt is sent.
						intiValue();
						_clickLogin(v);
					break;
					
					case R.id.login_submit_cancel:
						_clickCancel(v);
					break;
					
					case R.id.login_forget:
						goForget();
					break;
					case R.id.login_register:						
						goRegister();
					break;	
					case R.id.login_shareLogin:
						shareLogin(null);
					break;
				}
			}
		}
	}
	
	
	private void _closeWindow() {
		// Opens the loading screen and finishes this one, so the login screen is not left on the
		// back stack.
		Intent it=new Intent(this, LodingDataActivity.class);
		startActivity(it);	
		this.finish();		
		overridePendingTransition( 0, R.anim.goout_right);
	}
	
	private void beginLogin( Bundle b ) {
		// Runs the login request off the UI thread and always posts one LOGIN message to
		// loginHandler, including when an exception is caught.
		new Thread( new Runnable(){
  	         public void run() {
  	         	if (!isDestroy) {
	  				Bundle bundle = new Bundle();
	  				
	  				bundle.putBundle("input", b);
	  				
	  				try {
						bundle.putString("user", b.getString("user"));
						
						int versioncode = Function.getVersionCode(mContext);
						String versionname = Function.getVersionName(mContext);
						DatabaseHelper dh = getDh();
				        List<ContentValues> store = MerchantStore.query(dh.getDb());
				        // "one" means no store row exists locally, which marks a first login on
				        // this device and later sends the reply to InitData.
				        Boolean one = true;
				        
				        if (store.size() > 0){
				        	one = false;
				        	mMerchantid = store.get(0).getAsInteger("ms_merchantid");				        	
				        	mStoreid = store.get(0).getAsInteger("ms_id");
				        }
				        
				        mDeviceid = VirtualDevice.queryDeviceid(dh.getDb());
				        
				        dbDestory(dh);
               	    	
				        bundle.putBoolean("one", one);
				        bundle.putInt("merchantid", mMerchantid);
                    	String act = "loginByEmployee";
			  	 		Map<String, Object> map = new HashMap<String, Object>();
			  	 		map.put("user", b.getString("user"));
			  	 		map.put("password", b.getString("pass"));
			  	 		// On a first login the user name stands in for the merchant id, for
			  	 		// example "13800000000" in place of 42. The store id becomes "" while it
			  	 		// is 0.
			  	 		map.put("merchantid", one ? b.getString("user") : Integer.valueOf(mMerchantid));
			  	 		map.put("storeid", mStoreid > 0 ? Integer.valueOf(mStoreid) : "");
			  	 		map.put("flag", one ? 1 : 0);
			  	 		map.put("appversion", versioncode + "_" +versionname);
						map.put("appos", "android_pad_food");
						map.put("platform", "Food");
						map.put("oper", "");
			            map.put("deviceid", mDeviceid == null ? "" : mDeviceid);
			            map.put("devicetoken", getXingeToken());
			            // The signature is computed over the action and the full parameter map, so
			            // every parameter must be in the map before this line runs.
			            String sign =  Function.getSign(act, map);
			            String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, Function.getP(map), sign);
				        String result[] = HttpConnect.httpClientGet(urlStr);
				        logE("BasicActivity", "beginLogin result = " + Arrays.toString(result));
				        mLocalTime = System.currentTimeMillis();
				        
	                    // A non-numeric status makes Integer.valueOf throw; the generic catch then
	                    // reports state 0 with the exception text.
	                    bundle.putInt("state", Integer.valueOf(result[0]) );
	  		        	bundle.putString("mesg", result[1]);
	  				} catch (SQLException e) {
						dbDestory(null);
						bundle.putInt("state", 0);
						bundle.putString("mesg", getResources().getString(R.string.Login_fail_connect));
					} catch ( Exception e) {
						bundle.putInt("state", 0 );
	  		        	bundle.putString("mesg", getResources().getString(R.string.Login_fail) + "\uff1a" + e.getMessage());
					}
	  				
			        Message message = new Message();  
			        message.what = _HANDLER_WHATE_LOGIN;  
			        message.setData(bundle);  
			        //处理消息  
			        loginHandler.sendMessage(message);  
  	         	}
	         }
		}).start();
	}
	
	/**
	 * 进入共享登录界面
	 */
	private void shareLogin(Bundle extras) {
		// Extras are forwarded only when a referer launch supplies them; the share-login button
		// passes null.
		Intent shareIntent = new Intent(this, ShareLoginReturn.class);
		
		if (extras != null) {
			shareIntent.putExtras(extras);
		}

		startActivityForResult(shareIntent, ACTION_SHARE_LOGIN);  
		overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
	}
	
	/**
	 * 获取首次登陆APP的日期
	 * @return
	 */
	private String getFirstLoginTimeShare() {
		// The key includes the merchant id, so each merchant keeps its own first-login date; null
		// means none is stored yet.
		if (null == sp) {
			sp= new SharedPreferenceUtil( mContext );
		}
		
		return sp.read( "_SHARED_FIRST_LOGIN_DAY_" + mMerchantid, null );
	}
	
	/**
	 * 保存首次登陆时间到本地化文件
	 * @return
	 */
	private Boolean setFirstLoginTimeShare() {
		if (null == sp) {
			sp= new SharedPreferenceUtil( mContext );
		}
		
		// The old entry is removed before the insert, so the value is always rewritten.
		sp.remove( "_SHARED_FIRST_LOGIN_DAY_" + mMerchantid );
		return sp.insert( "_SHARED_FIRST_LOGIN_DAY_" + mMerchantid, Function.getDateTime( 0, null ) );
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// Back presses are consumed and do nothing; every other key goes to the default handling.
		switch(keyCode) { 
			case KeyEvent.KEYCODE_BACK: 
				return true; 
			default: 
				return super.onKeyDown(keyCode, event); 
		} 
	}
	
	private void removePrompt() {
		if (mPrompt != null && mPrompt instanceof SinglePrompt) {
			mPrompt.dismiss();
			mPrompt = null;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that reaches the activity hides the soft keyboard from the focused window.
		if (event.getAction()==MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				InputMethodManager manager = (InputMethodManager)  getSystemService(Context.INPUT_METHOD_SERVICE);
		        manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		
		return super.onTouchEvent(event); 
	}
	
	private void goForget() {
		Intent it= new Intent();
		it.setClass(getApplicationContext(), Forget.class);
		startActivity( it );
		overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
	}
	
	private void goRegister() {
		if (!isDestroy) {
			Intent it= new Intent();
			it.setClass(getApplicationContext(), Register.class);
			startActivity( it );
			overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
		}
	}
	
	
	private void insertExpireDate() {
		// The same expire value goes to both UserAuth settings.
		UserAuth.setExpireDays(mExpire);
		UserAuth.setValidExpireDays(mExpire);
	}
	
	private void setVersion(Context context) {
		// Records a version only when the server's version is higher than the installed version
		// code, and marks it with version state 1.
		if (mVersion > 0 && mVersion > Function.getVersionCode(context)) {
			UserAuth.setVersion(mVersion);
			UserAuth.setVersionState(1);
		}
	}
	
	private void resize() {
		if (!isDestroy && lRoot != null) {
			// The first height seen is only stored as a baseline. After that, a shrink (say 800 to
			// 500) hides lOther and a growth shows it again; an unchanged height does nothing.
			lRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				private int preHeight = 0;
				
				@Override
				public void onGlobalLayout() {
					if (!isDestroy && lRoot != null) {
						int height = lRoot.getHeight();
						
						if (preHeight != height) {
							if (preHeight==0) {
								preHeight = height;
								return;
							}
							
				            if (preHeight > height){
				            	hideLoginOther();
				            } else {
				            	showLoginOther();
				            }
				            
			                preHeight = height;
		            	}
					}
				}
			});
		}
	}
	
	private void hideLoginOther() {
		lOther.setVisibility(View.GONE);
	}
	
	private void showLoginOther() {
		lOther.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onResume() {
		setMustLogin(false);
		super.onResume(); 
		
		// A negative value starts the foreground listener; any other value re-attaches it through
		// ForegroundService.
		if (UserAuth.isForeground() < 0) {
			ForegroundListener.startListener(getApplicationContext());
		} else {
			ForegroundService.setListener();
		}
	}
	
	/**
	 * Maps the server's negative login codes to tips; any other code returns "", which callers use
	 * as the signal to fall back to the server text.
	 */
	private String getLoginFailTips(int re) {
		String tips = "";
		
		switch (re) {
			case -11:
				tips = getResources().getString(R.string.Login_fail_store_nouser);
				break;
			
			case -10:
				tips = getResources().getString(R.string.Login_fail_nostore);
				break;
			
			case -6:
				tips = getResources().getString(R.string.Login_fail_valid);
				break;
			
			case -5:
				tips = getResources().getString(R.string.Login_fail_pass);
				break;
			
			case -4:
				tips = getResources().getString(R.string.Login_fail_unregister);
				break;
			
			case -3:
				tips = getResources().getString(R.string.Login_fail_expire);
				break;
			
			case -2:
				tips = getResources().getString(R.string.Login_fail_paramter);
				break;
			
			case -1:
				tips = getResources().getString(R.string.Login_fail_connect);
				break;
		}
		
		return tips;
	}
	
	private void showLoginRect() {
		lRoot.setVisibility(View.VISIBLE);
	}
	
	private void hideLoginRect() {
		lRoot.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Makes the form visible and dismisses any loading overlay and earlier prompt before showing
	 * the new one, so only one prompt is ever on screen.
	 */
	private void setTips(String str) {
		showLoginRect();
		removeLoading();
		removePrompt();

		mPrompt = new SinglePrompt(mContext, vLogin);
		mPrompt.setText(str);
		mPrompt.show();
	}
	
	private void destroy_2() {
		// isDestroy is set before anything is nulled, so callbacks already queued see it and
		// return without touching the cleared views.
		isDestroy = true;
		intiValue();
		vUser = null;
		vUserClear = null;
		vPass = null;
		vPassClear = null;
		vLogin = null;
		vCancel = null;
		oldPass = null;
		mServerIp = null;
		mLoginKey = null;
		mContext = null;
		sp = null;
		mLoading = null;
		
		removePrompt();
	}
	
	@Override
	protected void onDestroy() { 
		destroy_2();
		super.onDestroy(); 
	} 
	
	 // 注册推送服务
	private void registerXinGe() { 
    	// Sets two tags and requests push registration for the application context; the token is
    	// read later through getXingeToken.
    	logE("BasicActivity", "registerXinGe");
		Context context = getApplicationContext();
		XGPushManager.setTag(context, "abc"); 
		XGPushManager.setTag(context, "123"); 
		  
		XGPushManager.registerPush(context); 
    }
    
    private String getXingeToken() {
    	// Prefers the stored token. Otherwise it asks the push library and saves the answer only
    	// when it is exactly 40 characters; the listed exceptions are ignored, and whatever mToken
    	// holds is returned.
    	try {
			Context context = getApplicationContext();
			mToken = PreferenceValues.getXinGeToken(context);
			logE("BasicActivity", "getXingeToken getXinGeToken = " + mToken);
			
			if (mToken == null || mToken.length() != 40) {
				mToken = XGPushConfig.getToken(context);
				logE("BasicActivity", "getXingeToken getToken = " + mToken);
				
				if (mToken != null && mToken.length() == 40) {
					PreferenceValues.setXinGeToken(context, mToken);
				}
			}
		} catch (NullPointerException e) {
        } catch (ClassCastException ec) {
        	
		} catch (IllegalStateException ei) {

		} catch (Resources.NotFoundException en) {}
    	
    	return mToken;
    }
    
    /**
     * 开启信鸽推送服务
     */
    private void startXinGeService() {
    	// Starts the push service and installs two notification styles, under ids 2 and 3.
    	Context context = getApplicationContext();
	    Intent service = new Intent(context, XGPushService.class);
	    context.startService(service);
	    
	  //初始化基础通知样式
        initNotificationBuilder(context);
	    //初始化自定义通知样式
        initCustomPushNotificationBuilder(context);
    }
    
    
    /** 
     * 基础通知样式自定义 
     */ 
    private void initNotificationBuilder(Context context) { 
      // Basic style id 2 uses the alarm ringtone, vibration and auto-cancel, so tapping the
      // notification clears it.
      XGBasicPushNotificationBuilder build = new XGBasicPushNotificationBuilder(); 
      //设置通知图标 
      build.setIcon(R.drawable.small);
      //设置通知铃声 
      build.setSound(RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_ALARM));
      //设置通知的提醒方式：振动 
      build.setDefaults(Notification.DEFAULT_VIBRATE);
      //设置通知为点击后自动清除 
      build.setFlags(Notification.FLAG_AUTO_CANCEL);
      //将通知样式设置到信鸽中，第二个参数为样式编号 
      XGPushManager.setPushNotificationBuilder(getApplicationContext(), 2, build); 
     } 
    
    /** 
     * 自定义通知样式 
     */ 
    private void initCustomPushNotificationBuilder(Context context) { 
      XGCustomPushNotificationBuilder build = new XGCustomPushNotificationBuilder();
      
      build.setSound(RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_ALARM));
      build.setDefaults(Notification.DEFAULT_VIBRATE);
      // Unlike style 2, this style's notifications cannot be cleared by the user.
      build.setFlags(Notification.FLAG_NO_CLEAR);
      
      //设置通知栏view 布局 , 及其对应的控件 ID 
      build.setLayoutId(R.layout.notification); 
      build.setLayoutTextId(R.id.content); 
      build.setLayoutTitleId(R.id.title); 
      build.setLayoutIconId(R.id.icon); 
      
      //设置通知栏默认显示的图标 
      build.setLayoutIconDrawableId(R.drawable.ic_launcher);
      build.setIcon(R.drawable.ic_launcher); 
      
      // Registered under id 3 with the activity as context, while the basic style uses the
      // application context.
      XGPushManager.setPushNotificationBuilder(this, 3, build); 
    }
}
