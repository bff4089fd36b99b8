/*
 * Runs a shared login through an external app, then lets the user complete registration with a
 * phone number and shop name, and hands the outcome back to the calling activity. onCreate
 * launches the external app with a signed request. onActivityResult checks the fields it returns
 * and recomputes their MD5 signature. On a match it asks the server, on a background thread,
 * whether the returned ID is already registered, and finishes with state 2 if so. Otherwise the
 * form's button validates the input and sends a register request on a worker thread, whose answer
 * reaches handlReturnData through mHandler message 2.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.Loading;

import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

@SuppressLint("HandlerLeak")
public class ShareLoginReturn extends Activity {
	/**
	 * Static, so it outlives the instance. It is set only by onActivityResult after a signature
	 * match, registation refuses to submit while it is null, and onDestroy clears it.
	 */
	private static String user_name = null;

	private EditText et_phone;// 电话输入框
	private EditText et_shopName;// 店铺名输入框
	private ImageView phone_clear;// 电话输入框清除按钮
	private ImageView shopName_clear;// 店铺名输入框清除按钮
	private Button down;// 完善按钮
	private ImageView iv_close;// 关闭按钮

	private Context mContext = null;// 当前环境上下文
	private Toast mToast = null;
	private Loading loading = null;

	/**
	 * Written by the lookup thread started in isExists. It becomes true only when the server
	 * reports a positive ID together with a non-empty phone.
	 */
	private boolean isExists = false;

	private String token = null;
	private String expire_time = null;
	private String timestamp = null;
	private String merchantid = null;
	private String existPhone = null;
	private String inputPhone = null;

	/**
	 * Raw register response written by resi's worker thread and read by mHandler after message 2.
	 * Element 0 is a status where 0 means the connection failed; element 1 is the body that
	 * JsonParser parses.
	 */
	private String[] result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on for as long as this window is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.perfectinformation);
		initView();
		// showToast builds its toasts from this context, and onDestroy sets it back to null.
		mContext = getApplicationContext();
		// Runs as soon as the form is built; the external app's answer arrives in onActivityResult
		// with request code 0.
		callShareLogin();

	}

	/**
	 * 捕获点击事件,点击实现输入法的收回
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch not consumed by a child view hides the keyboard through the phone field's
		// window token; the event still goes on to the default handling.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et_phone.getWindowToken(), 0);
		return super.onTouchEvent(event);

	}

	/**
	 * 完善页面的所有控件实例化
	 */
	private void initView() {

		down = (Button) findViewById(R.id.share_login_down);
		et_phone = (EditText) findViewById(R.id.share_login_phone);
		et_shopName = (EditText) findViewById(R.id.share_login_shopname);
		phone_clear = (ImageView) findViewById(R.id.share_login_phone_clear);
		shopName_clear = (ImageView) findViewById(R.id.share_login_shopname_clear);

		// One _clicks class serves the clear icons, the submit button and the close icon,
		// dispatching on view ID.
		phone_clear.setOnClickListener(new _clicks());

		shopName_clear.setOnClickListener(new _clicks());

		down.setOnClickListener(new _clicks());

		et_phone.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear icon shows only while the field has focus and non-blank text, so input
				// of spaces alone keeps it hidden.
				if (et_phone.getText().toString().trim().length() > 0
						&& et_phone.isFocused()) {
					phone_clear.setVisibility(View.VISIBLE);
				} else {
					phone_clear.setVisibility(View.GONE);
				}
			}
		});

		et_shopName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (et_shopName.getText().toString().trim().length() > 0
						&& et_shopName.isFocused()) {
					shopName_clear.setVisibility(View.VISIBLE);
				} else {
					shopName_clear.setVisibility(View.GONE);
				}
			}
		});

		iv_close = (ImageView) findViewById(R.id.shareloginclose);
		iv_close.setOnClickListener(new _clicks());
	}

	/**
	 * 检查提交的数据是否有效
	 * 
	 * @param mobile
	 * @return
	 */
	private boolean validData(String mobile) {
		// Returns true only for a non-null number that passes ValidData.validMobile. The second
		// test checks the view reference, not its text; shop-name content is checked in onClick.
		if (mobile != null && ValidData.validMobile(mobile)) {
			if (et_shopName != null) {

				return true;
			}
		}
		return false;
	}

	/**
	 * 注册请求
	 * 
	 * @param mobile
	 */
	@SuppressWarnings("unused")
	private void registation(String mobile) {

		// The mobile argument is not used; resi reads the phone field again.
		Log.e("YYYY", String.valueOf(user_name));
		if (user_name == null) {
			showToast("乐刷数据异常!");
		} else {
			resi();
		}
	}

	/**
	 * Created on the main thread, so handleMessage runs on the UI thread. Only what == 2, sent by
	 * resi's worker, is handled. A null result or a status of 0 shows a toast and finishes without
	 * calling setResult.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 2) {
				if (loading != null)
					loading.dismiss();
				if (result == null) {
					showToast("连接服务器失败！");
					ShareLoginReturn.this.finish();
					return;
				}

				if (Integer.valueOf(result[0]) == 0) {
					showToast("连接服务器失败！");
					ShareLoginReturn.this.finish();
					return;
				}

				handlReturnData(JsonParser.parseHttpRes(result[1]));// 处理http请求返回的结果
			}
		}
	};

	
	/**
	 * 当点击完善按钮时就调用该方法
	 */
	private void resi(){
		// The register request reuses user_name for both user and leshuaid and sends an empty
		// password. flag 1 sets it apart from the flag 2 lookup in isExists.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("mobile", et_phone.getText().toString().trim());
		map.put("user",user_name);
		map.put("password", "");
		map.put("leshuaid", user_name);
		map.put("flag", 1);
		map.put("company", et_shopName.getText().toString().trim());
		try {
			// If reading the local IP throws SocketException, addip is left out of the map and the
			// request still goes out.
			map.put("addip", Function.getLocalIPAddress());
		} catch (SocketException e1) {
			e1.printStackTrace();
		}

		// The loading view is anchored to the submit button; mHandler dismisses it once the
		// response is in.
		loading = new Loading(this, down);
		loading.show();
		loading.setFix("正在处理数据...");
		new Thread() {
			@Override
			public void run() {
				super.run();
				Looper.prepare();
				// The same map feeds both the encoded parameters and the signature for the
				// "register" action, so any key added later must go in before this point.
				result = HttpConnect.httpClientGet(Function.getHttpGetUrl(
						"register", Function.getP(map), Function
								.getSign("register", map)));
				System.out.println(Function.getHttpGetUrl("register",
						Function.getP(map), Function.getSign("register", map)));
				Message msg = new Message();
				msg.what = 2;
				mHandler.sendMessage(msg);
			}
		}.start();

	}
	
	/**
	 * The parameter shadows the field: result here is the parsed Bundle, while
	 * ShareLoginReturn.this.result is the raw response array. State 1 is passed back as 1 and any
	 * other state as 0. merchantid is always 0 on this path, and mobile is the number typed at
	 * click time.
	 */
	private void handlReturnData(Bundle result) {
		Bundle bundle = new Bundle();
		bundle.putInt("loginType", 1);// 标识为共享登录返回
		Intent intent = new Intent();
		bundle.putString("leshuaid", user_name);

		// mesg is split on commas only for logging on success.
		String[] strs = result.getString("mesg").split(",");

		if (result.getInt("state") == 1) {
			showToast("注册成功!");
			Log.e("新数据", Arrays.toString(ShareLoginReturn.this.result));
			for (int i = 0; i < strs.length; i++) {
				Log.e("result", strs[i] + "------------");
			}
			bundle.putInt("state", 1);//将存入到bundle中的state设置为1.表示注册成功
		} else if (result.getInt("state") != 1) {
			showToast("此号码已经注册!");
			
			bundle.putInt("state", 0);//将state设置为0,有可能是注册过了
			
		}

		bundle.putString("mobile", inputPhone);//将用户输入的手机号码存入
		
		
		bundle.putInt("merchantid",0);//将商户号设为0
		
		
		intent.putExtra("bundle", bundle);
		this.setResult(RESULT_OK, intent);
		this.finish();

	}

	/**
	 * 跳转到登录页面并关闭当前页面
	 */

	private void toLogin() {
		// Opens the normal login screen and closes this one, used whenever the external app's
		// reply is unusable.
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), Login.class);
		startActivity(intent);
		finish();
	}

	/**
	 * 共享登录返回数据
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode and resultCode are ignored. No data, no error_code key or a null user_name
		// leads to toLogin. An error_code other than "0" returns and leaves the form open. Only
		// call_for "1" goes on to verification.
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("数据结果返回", "---------");
		if (data == null) {
			toLogin();
		} else if (!data.getExtras().containsKey("error_code")) {
			toLogin();
		} else if (data.getExtras().getString("user_name") == null) {
			toLogin();
		} else if (!data.getExtras().getString("error_code").equals("0")) {
			return;
		} else
		{
			
			String call_for = "";// 出参
			String openpos_signs = "";// 出参
			Bundle Loginbundle;
			if ((Loginbundle = data.getExtras()) != null) {

				if ((call_for = Loginbundle.getString("call_for")) != null) {
					if (call_for.equals("1")) {
						user_name = Loginbundle.getString("user_name");
						
						token = data.getStringExtra("token");
						expire_time = data.getStringExtra("expire_time");
						timestamp = data.getStringExtra("timestamp");

						String error_code = "";// 出参
						String screen_show_type = data
								.getStringExtra("screen_show_type");// 出参

						openpos_signs = data.getStringExtra("openpos_sign");

						// TreeMap orders keys alphabetically, so the signed string is built in
						// sorted key order, the same order callShareLogin uses. A field is
						// included only when its key is present in the extras, for example
						// "call_for=1&error_code=0&expire_time=…&key=…".
						Map<String, String> mapParam = new TreeMap<String, String>();
						if (Loginbundle.containsKey("call_for")) {
							mapParam.put("call_for", call_for);
						}
						
						if (Loginbundle.containsKey("user_name")) {
							mapParam.put("user_name", user_name);
						}
						if (Loginbundle.containsKey("token")) {
							mapParam.put("token", token);
						}
						if (Loginbundle.containsKey("expire_time")) {
							mapParam.put("expire_time", expire_time);
						}
						if (Loginbundle.containsKey("timestamp")) {
							mapParam.put("timestamp", timestamp);
						}

						if (Loginbundle.containsKey("error_code")) {
							error_code = Loginbundle.getString("error_code");
							mapParam.put("error_code", error_code);
							Log.e("状态吗", error_code + "------");
						}
						if (Loginbundle.containsKey("screen_show_type")) {
							mapParam.put("screen_show_type", screen_show_type);
						}

						String keys = "YOUR_SIGN_KEY";
						String newsign = createInputParamSign(mapParam, keys);
						Log.e("openpos_sign", openpos_signs);
						Log.e("newsign", newsign);
						// The comparison is case-sensitive against the uppercase hex that
						// bytesToBCD produces.
						if (openpos_signs.equals(newsign)) {

							Log.e("UUUUU", user_name);

							if (user_name == null) {
								showToast("乐刷数据异常!");
							}
							// Starts the lookup thread and returns at once, before the server has
							// answered.
							isExists(user_name);// 将检查乐刷ID的方法的结果设置为全局变量

							if (isExists) {

							}

						} else {

							showToast("共享登录失败！");

						}
					}
				}
			}

		}
	}

	/**
	 * 查询乐刷ID是否已注册
	 * 
	 * @param user_name
	 */
	private void isExists(final String user_name) {
		// The lookup sends the ID with flag 2, the app version and platform "Pad". The user_name
		// parameter shadows the static field of the same name.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("leshuaid", user_name);
		map.put("flag", 2);
		map.put("versioncode", UserAuth.getVersion());
		map.put("platform", "Pad");

		Log.e("检查乐刷ID是否存在", "-----");

		new Thread() {
			@Override
			public void run() {
				super.run();
				Looper.prepare();
				System.out.println(Function.getHttpGetUrl("leshuaLogin",
						Function.getP(map), Function
								.getSign("leshuaLogin", map)));
				String[] result = HttpConnect.httpClientGet(Function
						.getHttpGetUrl("leshuaLogin", Function.getP(map),
								Function.getSign("leshuaLogin", map)));

				if (result == null) {
					isExists = false;

				} else {
					Log.e("state",
							JsonParser.parseHttpRes(result[1])
									.getInt("state") + "");
					// On state 1, mesg is read as "id,phone". For example, "35,p" with a non-empty
					// p gives merchantid "35" and existPhone "p", and because 35 > 0 the lookup
					// ends in returnFailure. An id of 0 or an empty phone leaves isExists false,
					// and the form stays open.
					if (JsonParser.parseHttpRes(result[1]).getInt("state") == 1) {
						Bundle bundle = JsonParser.parseHttpRes(result[1]);
						String[] rs = bundle.getString("mesg").split(",");
						Log.e("ff", bundle.toString());
						Log.e("xx", Arrays.toString(rs));
						String id = rs[0];
						merchantid = id;
						String phone = rs[1];
						existPhone = phone;
						System.out.println(id);
						System.out.println(phone);
						if (Integer.valueOf(id) > 0 && phone != null && phone.length() > 0) {
							isExists = true;
							System.out.println("已经注册!");
							// Called on the lookup thread; it sets the result and finishes the
							// activity with state 2.
							returnFailure();
						} else {

							System.out.println("还没有注册!");
							isExists = false;
						}
					} else {
						System.out.println("false");
						isExists = false;
						Looper.myLooper();
					}

				}
			}
		}.start();
	}

	/**
	 * Single click handler whose behaviour is chosen by the clicked view's ID.
	 */
	private class _clicks implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.share_login_down:// 完善按钮
				Log.e("处理注册数据", "----");
				inputPhone = et_phone.getText().toString().trim();
				String  name = et_shopName.getText().toString().trim();
				
				// The shop name must be non-empty and pass validIndectChar, and the phone must be
				// non-empty and pass validData. Any failure shows one combined error toast.
				if (inputPhone != null && name.length() > 0
						&& ValidData.validIndectChar(name)
						&& inputPhone.length() > 0 && validData(inputPhone)) {// 当手机号码不为空，并且手机号长度大于0

					registation(et_phone.getText().toString()
							.trim());// 提交注册
				} else {
					showToast("手机号或店铺名输入有误!");
				}
				break;
			case R.id.shareloginclose:// 关闭
				finish();
				break;
			case R.id.share_login_phone_clear:
				et_phone.setText("");
				break;
			case R.id.share_login_shopname_clear:
				et_shopName.setText("");
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 显示提示信息
	 * 
	 * @param title
	 */
	private void showToast(String title) {
		// Cancels the previous toast so a new message replaces it instead of queuing behind it;
		// instanceof is also false while mToast is null.
		if (mToast instanceof Toast)
			mToast.cancel();

		mToast = Toast.makeText(mContext, title, Toast.LENGTH_SHORT);
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.show();

	}

	// 共享登录返回
	private void returnFailure() {
		// Returns state 2 for an ID that is already registered. mobile holds the phone stored on
		// the server, not the typed one, and merchantid is parsed from the ID found by the lookup.
		Bundle bundle = new Bundle();
		bundle.putString("mobile", existPhone);
		bundle.putInt("loginType", 1);

		bundle.putInt("state", 2);// 表示已注册
        bundle.putInt("merchantid", Integer.valueOf(merchantid));//加入到bundle中去
       
        
		bundle.putString("leshuaid", user_name);
		Intent intent = new Intent();
		intent.putExtra("bundle", bundle);
		this.setResult(RESULT_OK, intent);
		this.finish();

	}

	/**
	 * Joins each entry as key=value& in the map's iteration order, appends key= and the secret,
	 * and returns the MD5 digest as uppercase hex. For example, {a=1,b=2} with secret k hashes
	 * "a=1&b=2&key=k". If MD5 is unavailable it returns "".
	 */
	public static String createInputParamSign(Map<String, String> mapParam,
			String strParamKey) {

		StringBuilder tmpString = new StringBuilder();
		for (Map.Entry<String, String> entry : mapParam.entrySet()) {

			String strKey = entry.getKey();
			String strValue = entry.getValue();
			tmpString.append(strKey);
			tmpString.append("=");
			tmpString.append(strValue);
			tmpString.append("&");
		}
		tmpString.append("key=");
		tmpString.append(strParamKey);
		
		String tmpSign = "";
		try {

			MessageDigest md = MessageDigest.getInstance("Md5");
			md.update(tmpString.toString().getBytes());
			byte[] tmpStr = md.digest();

			tmpSign = bytesToBCD(tmpStr);

		} catch (NoSuchAlgorithmException ex) {

		}

		return tmpSign;

	}

	/**
	 * Turns each byte into two uppercase hex digits, high nibble first. Masking with 0xf0 before
	 * the shift keeps sign extension out of negative bytes. For example, 0xAF gives high 10 → 'A'
	 * and low 15 → 'F'. A 16-byte MD5 digest gives 32 characters.
	 */
	public static String bytesToBCD(byte[] bytes) {

		StringBuilder tmpString = new StringBuilder();

		for (int i = 0; i < bytes.length; i++) {

			byte high = (byte) ((bytes[i] & 0xf0) >> 4);
			if (high >= 10) {

				tmpString.append((char) (high - 10 + 'A'));

			} else {

				tmpString.append((char) (high + '0'));
			}

			byte low = (byte) (bytes[i] & 0x0f);
			if (low >= 10) {

				tmpString.append((char) (low - 10 + 'A'));

			} else {

				tmpString.append((char) (low + '0'));
			}

		}

		return tmpString.toString();
	}

	// 调用共享
	private void callShareLogin() {

		Log.e(" 登录共享", "xxxx");

		Intent intent = new Intent();
		// An explicit component targets the external app's entry activity. If it is not installed,
		// ActivityNotFoundException is caught and printed, and the form stays open without a
		// shared login.
		intent.setComponent(new ComponentName("com.yeahka.mach.android.openpos",
				"com.yeahka.mach.android.openpos.CallFromApp"));
		intent.putExtra("partner_id", "YOUR_PARTNER_ID");
		intent.putExtra("call_for", "1");
		intent.putExtra("screen_show_type", "0");
		String keys = "YOUR_SIGN_KEY";
		// The signed fields are exactly the three extras sent above, sorted by key.
		Map<String, String> mapParam = new TreeMap<String, String>();
		mapParam.put("partner_id", "YOUR_PARTNER_ID");
		mapParam.put("call_for", "1");
		mapParam.put("screen_show_type", "0");
		String newsign = createInputParamSign(mapParam, keys);
		intent.putExtra("openpos_sign", newsign);
		try {
			startActivityForResult(intent, 0);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static ID so a later instance does not start with the previous login's value.
		user_name = null;
		token = null;
		expire_time = null;
		timestamp = null;
		merchantid = null;
		existPhone = null;
		mContext = null;
	}

}
