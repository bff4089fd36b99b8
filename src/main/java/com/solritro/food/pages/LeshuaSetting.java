/*
 * Collects a merchant ID, user name, password, SMS code and a separate sale password, and writes
 * the account to the MerchantStore table and to shared preferences. Getting a code takes two
 * stages. The button first checks the sale password with the server on a worker thread through
 * validIdentify. Only then does it start LeshouIntentService, whose answer comes back as a local
 * broadcast that GetValidCodeReceiver stores in mCode. save reports both success and failure as
 * exception messages; the success message also triggers navigation, either to a named fragment in
 * WindowActivity or by finishing the activity.
 */
package com.solritro.food.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.MD5;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.LeshouIntentService;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.PreferenceValues;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.MerchantStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 乐刷账号设置
 */
public class LeshuaSetting extends BasicFragment
		implements WindowFrameTop.OnWindowFrameTopActionListener {

	private LinearLayout leshuasetting_layout;
	
	private EditText vLeshuaid;
	private EditText vLeshuaUser;
	private EditText vLeshuaPass;
	private EditText vLeshuaCode;
	private EditText vLeshouPass;
	private Button vSend;

	/**
	 * Stays null until getLeshuaInfo has read the table and also when the query returns null, so
	 * onResume retries the load; it becomes an empty ContentValues when the table has no rows.
	 */
	private ContentValues mStore;// 数据对象
	/**
	 * Null or empty means no code has arrived yet; clearValue resets it to "" after a successful
	 * save, so a second save needs a new code.
	 */
	private String mCode;// 获取乐刷的 code
	private GetValidCodeReceiver mGetValidCodeReceiver = null;// 发送验证码广播

	/**
	 * Together with a non-empty cutClass, this makes back and save return to the calling fragment
	 * through performBack instead of only finishing the activity.
	 */
	private boolean isState = false;// 带 sales 参数启动时为 true

	public static String PARAMS_SETRESULT = "com.solritro.food.pages.LeshuaSetting.SETRESULT";
	public static String PARAMS_RESULT = "com.solritro.food.pages.LeshuaSetting.RESULT";

	/**
	 * One action string serves both the service request intent and the local broadcast filter; the
	 * status extra is 1 on success and CODE_VALUE carries the code.
	 */
	public final static String GET_VALID_CODE_ACTION = "com.solritro.food.pages.LeshuaSetting.GET_CODE_ACTION";
	public final static String GET_VALID_CODE_STATUS = "com.solritro.food.pages.LeshuaSetting.GET_CODE_STATUS";
	public final static String CODE_VALUE = "com.solritro.food.pages.LeshuaSetting.CODE_VALUE";

	private String cutClass; // sales 参数的值

	private Bundle launchArgs = null; // 直接调用所带的参数
	/**
	 * Handed to the calling fragment as "result" only when performBack is called with true.
	 */
	private boolean reslutFlag; // 设置返回结果 true 成功

	public LeshuaSetting() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.leshua_setting, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initView();

		// Read after initView because updateLayout needs leshuasetting_layout to be already bound.
		launchArgs = getArguments();

		if (launchArgs != null && launchArgs.containsKey("sales")) {
			reslutFlag = false;// 设置标志位
			this.cutClass = launchArgs.getString("sales");
			isState = true;
			updateLayout();// 更新布局
			onTitle();
			// 更改顶部按钮
			TextView vWindowTop_finish = (TextView) getActivity().findViewById(
					R.id.windowTop_finish);
			vWindowTop_finish.setText(getResources().getString(R.string.save));
		}

		// 判断用户登录信息
		UserAuth.validToLogin(getActivity());
		// 监听自定义广播
		IntentFilter getCodeFilter = new IntentFilter(GET_VALID_CODE_ACTION);
		getCodeFilter.addCategory(Intent.CATEGORY_DEFAULT);
		mGetValidCodeReceiver = new GetValidCodeReceiver();
		//注册
		LocalBroadcastManager.getInstance(getActivity())
				.registerReceiver(mGetValidCodeReceiver, getCodeFilter);

	}

	@Override
	public void onBackClick() {

		// cutClass is assigned in the same branch that sets isState, so the short-circuit reads it
		// only after it was set.
		if (isState && !this.cutClass.equals("")) {
			reslutFlag = false;// 设置不成功
			performBack(false);
		} else {
			// The optional PARAMS_SETRESULT argument decides whether the caller gets RESULT_OK
			// with PARAMS_RESULT set to true; a missing argument counts as false.
			Boolean result = (getArguments() != null && getArguments()
					.containsKey(PARAMS_SETRESULT)) ? getArguments()
					.getBoolean(PARAMS_SETRESULT) : false;
			if (result) {
				Intent intent = new Intent();
				intent.putExtra(PARAMS_RESULT, true);
				getActivity().setResult(Activity.RESULT_OK, intent);
			}
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		}
	}

	@Override
	public void onCloseClick() {
	}

	@Override
	public void onFinishClick() {

		// 获取登陆者的信息 这里判断用户是不是老板 如果不是做相应处理
		Bundle loginInfo = UserAuth.getLoginInfo();
		// Saving is allowed when usertype is 1 or the post string matches; any other user gets a
		// prompt anchored on vSend, and nothing is validated or saved.
		if ((loginInfo.containsKey("usertype") && loginInfo
				.getInt("usertype") == 1)
				|| (loginInfo.containsKey("post") && loginInfo.getString("post")
						.equals("店长"))) {
			// 保存设置
			save();
		} else {// 提示没有权限
			// 弹出提示框
			mPrompt = new Prompt(getActivity(), vSend)
					.setSureButton(getResources().getString(R.string.close),
							null)
					.setText(
							getResources().getString(
									R.string.leshuaSetting_no_permition))
					.show();
		}
	}

	@Override
	public void onConfirmClick() {
	}

	@Override
	public void onTitle() {
		if (!isDestroy) {
			TextView vWindowTop_center = (TextView) getActivity()
					.findViewById(R.id.windowTop_center);
			vWindowTop_center.setText(getResources().getString(
					R.string.title_activity_leshua_setting));
			vWindowTop_center.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void setResults(Bundle result) {
	}

	@Override
	public String getClassName() {
		return "LeshuaSetting";
	}

	/**
	 * 初始化控件
	 */
	private void initView() {

		leshuasetting_layout = (LinearLayout) getActivity().findViewById(
				R.id.leshuasetting_layout);
		vLeshuaid = (EditText) getActivity().findViewById(
				R.id.leshuaSetting_merchantid);
		vLeshuaUser = (EditText) getActivity().findViewById(
				R.id.leshuaSetting_user);
		vLeshuaPass = (EditText) getActivity().findViewById(
				R.id.leshuaSetting_pass);
		vLeshuaCode = (EditText) getActivity().findViewById(
				R.id.leshuaSetting_code);
		vLeshouPass = (EditText) getActivity().findViewById(R.id.leshuaSetting_lsalepass);
		vSend = (Button) getActivity().findViewById(R.id.leshuaSetting_getcode);
		vSend.setOnClickListener(new onClicks());
	}

	/**
	 * 调整界面 内容靠顶部
	 */
	private void updateLayout() {

		leshuasetting_layout.setGravity(Gravity.TOP);
	}

	/**
	 * 显示加载控件
	 */
	private void showLoding(String mesg) {

		if (mLoading == null) {
			mLoading = new Loading(getActivity(), vSend);
		}
		mLoading.setText(mesg);
		mLoading.show();
	}

	/**
	 * 判断是否发送过验证码
	 * 
	 * @return true 发送成功 false 失败
	 */
	private Boolean isGetLeshuaCode() {
		// Both null and "" count as not yet received, matching the reset done in clearValue.
		return (mCode != null && !mCode.equals("") )? true : false;
	}
	
	/**
	 * 验证用户填写的乐售密码
	 * @return
	 */
	private Boolean validLeshouPass() {
		return getLeshouPass().length() <= 0 ? false : true;
	}

	/**
	 * 验证身份号和乐售密码是否是正确的
	 * @return
	 */
	private int validIdentify() {
		// Stays 0 when the response has fewer than two parts or the first part is not "1";
		// getErrorTips maps 0 to the timeout text. This method blocks on the network, so it is
		// only called from a worker thread.
		int valid = 0;
		// 取得参数
		Bundle loginInfo = UserAuth.getLoginInfo();
		int merchantid = loginInfo.getInt("merchantid");
		int storeid = loginInfo.getInt("storeid");
		String user = "" + loginInfo.getString("user");
		String pass = MD5.md5(getLeshouPass());
		String loginKey = loginInfo.getString("loginkey");
		String serverip = loginInfo.getString("serverip");

		// 设置请求数据
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("MERCHANTID", "" + merchantid));
		params.add(new BasicNameValuePair("STOREID", "" + storeid));
		params.add(new BasicNameValuePair("USER", user));
		params.add(new BasicNameValuePair("PASSWORD", pass));
		params.add(new BasicNameValuePair("SERVERIP", serverip));

		// 生成 SIGN
		String signStr = "USER=" + user + "&" + "MERCHANTID=" + merchantid
				+ "&" + "STOREID=" + storeid + "&" + "PASSWORD=" + pass + "&"
				+ "KEY=" + loginKey;
		signStr = MD5.md5(signStr);

		params.add(new BasicNameValuePair("SIGN", signStr));

		// 提交登录请求
		String[] response = HttpConnect.httpClientPost(
				Ini._API_AUTHNO_URL + "?act=chkpwd",
				params);
		logE("BasicFragment", "validIdentify response = "
				+ Arrays.toString(response));
		// The response array holds a status flag first and the body second.
		if (response.length >= 2) {
			// 解析分析登录信息
			if (response[0].equals("1")) {
				Bundle http = JsonParser.parseHttpRes(response[1]);
				// Both branches return the server state unchanged; the caller treats only 1 as
				// passed.
				if (http.getInt("state") == 1) {// 登陆成功
					valid = http.getInt("state");
				} else {
					valid = http.getInt("state");
				}
			}
		}
		return valid;
	}

	/**
	 * 获取手机验证码
	 */
	private void getValidCode() {

		// Returns at once; the outcome arrives later as a GET_VALID_CODE_ACTION broadcast handled
		// by GetValidCodeReceiver.
		Intent mServiceIntent = new Intent(getActivity(),
				LeshouIntentService.class);
		mServiceIntent.setAction(GET_VALID_CODE_ACTION); // 验证码
		getActivity().startService(mServiceIntent);
	}

	/**
	 * 错误提示
	 * @param index 错误码
	 * @return
	 */
	private String getErrorTips(int index) {
		// Codes outside -9..0 leave this empty, so only the prefix text is returned.
		String tips = "";
		switch (index) {
		case -9:
			tips = "抱歉!老板没给您开通该权限";
			break;
		case -8:
			tips = "店铺无效";
			break;
		case -7:
			tips = "签名验证错误";
			break;
		case -6:
			tips = "账户失效";
			break;
		case -5:
			tips = "密码错误";
			break;
		case -4:
			tips = "账号未注册";
			break;
		case -3:
			tips = "过有效期";
			break;
		case -2:
			tips = "参数错误";
			break;
		case -1:
			tips = "数据库连接异常 (系统错误)";
			break;
		case 0:
			tips = "网络连接超时";
			break;
		default:
			break;
		}
		return "乐售密码验证失败：" + tips;
	}

	/**
	 * 保存修改
	 */
	private void save() {

		if (isDestroy) {
			return;
		}
		// Success is also reported by an exception: validInput throws only on bad input, but
		// saveInfo always throws, carrying either the success or the error string.
		try {
			// 验证输入
			validInput();
			// 保存信息
			saveInfo();
		} catch (Exception e) {
			showTips(e.getMessage()); // 显示提示信息

			// 保存成功后
			if (e.getMessage().equals(
					getResources().getString(R.string.leshuaSetting_saveSucess))) {
				// 返回判断
				if (isState && !cutClass.equals("")) {
					reslutFlag = true;// 设置返回成功
					performBack(true);
				} else {
					Boolean result = (getArguments() != null && getArguments()
							.containsKey(PARAMS_SETRESULT)) ? getArguments()
							.getBoolean(PARAMS_SETRESULT) : false;
					if (result) {
						// Without CLASS_KEY, performBack(false) finishes the activity with
						// RESULT_OK.
						performBack(false);
					}
				}
			}
		}
	}

	/**
	 * 返回到调用的页面
	 * 
	 * @param isBack
	 */
	private void performBack(boolean isBack) {
		if (isDestroy) {
			return;
		}
		closeShoftInputMode(); // 隐藏键盘
		String backClass = null;
		// CLASS_KEY names the fragment to return to; CLASS_REPLACE_KEY is passed through unchanged
		// to showFragment and the result Bundle.
		if (getArguments() != null
				&& getArguments().containsKey(
						"com.solritro.food.pages.WindowActivity.CLASS_KEY")) {
			backClass = getArguments().getString(
					"com.solritro.food.pages.WindowActivity.CLASS_KEY");
		}
		if (backClass != null && !backClass.equals("")) {
			Fragment fragment = ((WindowActivity) getActivity())
					.getFragment(backClass);
			Bundle args = new Bundle();
			args.putString(
					"com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY",
					getArguments()
							.getString(
									"com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
			if (isBack)
				args.putBoolean("result", reslutFlag);// 设置返回标志位

			/*
			 * 显示返回页面
			 */
			getActivity().findViewById(R.id.presaleNew_scroll)
					.setVisibility(View.VISIBLE);
			// 更改顶部button
			TextView finishTextView = (TextView) getActivity().findViewById(R.id.windowTop_finish);
			finishTextView.setText(getResources().getString(R.string.finish));
			((WindowFrameTop.OnWindowFrameTopActionListener) fragment).setResults(args);
			((WindowActivity) getActivity())
					.showFragment(
							fragment,
							true,
							getArguments()
									.getString(
											"com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
		} else {
			Boolean result = (getArguments() != null && getArguments()
					.containsKey(PARAMS_SETRESULT)) ? getArguments()
					.getBoolean(PARAMS_SETRESULT) : false;
			if (result) {
				Intent intent = new Intent();
				intent.putExtra(PARAMS_RESULT, true);
				getActivity().setResult(Activity.RESULT_OK, intent);
			}
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		}
	}

	/**
	 * 验证输入
	 * 
	 * @throws Exception
	 */
	private void validInput() throws Exception {
		// Checks run in a fixed order and the first failure wins. A missing code is reported
		// before any field error, and the code match is checked last.
		if(!isGetLeshuaCode()) {
			throw new Exception(getResources().getString(
					R.string.leshuaSetting_getCodeError));
		} else if (!validLeshuaid()) {
			throw new Exception(getResources().getString(
					R.string.leshuaSetting_idError));
		} else if (!validLeshuaUser()) {
			throw new Exception(getResources().getString(
					R.string.leshuaSetting_userError));
		} else if (!validLeshuaPass()) {
			throw new Exception(getResources().getString(
					R.string.leshuaSetting_passError));
		} else if (!validLeshouPass()) {
			throw new Exception(getResources().getString(
					R.string.leshuaSetting_error_lsalepass));
		} else if (!validLeshuaCode()) {
			throw new Exception(getResources().getString(
					R.string.leshuaSetting_codeError));
		}
	}

	/**
	 * 验证商户id是否合法
	 * 
	 * @return true 合法 false 不合法
	 */
	private Boolean validLeshuaid() {
		// An empty field returns false before ValidData is called; the same pattern is used for
		// the user name and password.
		return getLeshuaid().length() <= 0 ? false : ValidData
				.validDigits(getLeshuaid());
	}

	/**
	 * 验证商户用户名是否合法
	 * 
	 * @return true 合法 false 不合法
	 */
	private Boolean validLeshuaUser() {
		return getLeshuaUser().length() <= 0 ? false : ValidData
				.validIndectChar(getLeshuaUser());
	}

	/**
	 * 验证商户密码是否合法
	 * 
	 * @return true 合法 false 不合法
	 */
	private Boolean validLeshuaPass() {
		return getLeshuaPass().length() <= 0 ? false : ValidData
				.validIndectChar(getLeshuaPass());
	}

	/**
	 * 获取商户号
	 * 
	 * @return
	 */
	private String getLeshuaid() {
		// All getters trim, so surrounding spaces never reach validation, hashing or storage.
		return vLeshuaid.getText().toString().trim();
	}

	/**
	 * 获取商户用户名
	 * 
	 * @return
	 */
	private String getLeshuaUser() {
		return vLeshuaUser.getText().toString().trim();
	}

	/**
	 * 获取商户密码
	 * 
	 * @return
	 */
	private String getLeshuaPass() {
		return vLeshuaPass.getText().toString().trim();
	}

	/**
	 * 获取验证码
	 * 
	 * @return
	 */
	private String getLeshuaCode() {
		return vLeshuaCode.getText().toString().trim();
	}

	/**
	 * 获取乐售密码
	 * 
	 * @return
	 */
	private String getLeshouPass() {
		return vLeshouPass.getText().toString().trim();
	}
	
	/**
	 * 保存用户的乐刷账号信息
	 * 
	 * @throws Exception
	 */
	private void saveInfo() throws Exception {

		// Any earlier loading view is removed before the save message is shown.
		removeLoading(); // 取消加载框

		showLoding("正在保存乐刷账号信息");

		ContentValues cv = new ContentValues();
		cv.put("ms_paymeshid", getLeshuaid());
		// The pay key column gets the same constant that savaInSharedPreference writes into the
		// preference string.
		cv.put("ms_paykey", "YOUR_LESHUA_PAY_KEY");
		cv.put("ms_payuser", getLeshuaUser());
		// Only the MD5 hash of the password is stored; initValue therefore never fills the
		// password field.
		cv.put("ms_paypass", MD5.md5(getLeshuaPass()));

		String tips = "";

		DatabaseHelper dh = getDh();

		// Preferences are written and mCode cleared only when the table update succeeds.
		if (MerchantStore.update(dh.getDb(), cv)) {
			savaInSharedPreference();// 保存好配置信息
			// 清空缓存数据
			clearValue();
			tips = getResources().getString(R.string.leshuaSetting_saveSucess);
		} else {
			tips = getResources().getString(R.string.leshuaSetting_saveError);
		}
		// The database is released before throwing, so both outcomes close it.
		dbDestory(dh);
		removeLoading();
		throw new Exception(tips);
	}

	/**
	 * 保存乐刷的账户信息到 SharedPreference
	 */
	private void savaInSharedPreference() {

		// Stored as four semicolon-separated parts: ID, key, user, password hash. For example, ID
		// "123" and user "bob" give "123;<key>;bob;<hash>".
		String info = new StringBuilder().append(getLeshuaid()).append(";")
				.append("YOUR_LESHUA_PAY_KEY").append(";")
				.append(getLeshuaUser()).append(";")
				.append(MD5.md5(getLeshuaPass())).toString();

		PreferenceValues.setLeshuaAccount(getActivity()
				.getApplicationContext(), info);
	}

	/**
	 * 验证用户手动输入的验证码
	 * 
	 * @return true 合法 false 不合法
	 */
	private Boolean validLeshuaCode() {
		// Exact match of the trimmed input with the received code; a missing code always fails.
		return (isGetLeshuaCode() && mCode.equals(getLeshuaCode())) ? true
				: false;
	}

	/**
	 * 清空数据
	 */
	private void clearValue() {

		mCode = "";
		
		UserAuth.cleanLeShuaInfo();// 清空缓存的乐刷信息
	}

	@Override
	public void onDestroy() {
		// Set first so the loading thread, UI runnables and the receiver stop acting once teardown
		// starts.
		isDestroy = true;
		if (launchArgs != null) {
			launchArgs.clear();
		}
		if (mGetValidCodeReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity())
					.unregisterReceiver(mGetValidCodeReceiver);
			mGetValidCodeReceiver = null;
		}

		if (mPrompt != null) {
			mPrompt.dismiss();
		}
		if (mToast != null) {
			mToast.cancel();
		}

		removeLoading(); // 取消加载框
		
		vLeshuaid = null;
		vLeshuaUser = null;
		vLeshuaPass = null;
		vLeshuaCode = null;

		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loads only while mStore is null, so the read happens once unless the query returned
		// null.
		if (mStore == null) {
			initValue(getActivity());
		}
	}

	/**
	 * 初始化 乐刷账号信息
	 * 
	 * @param activity
	 */
	private void initValue(final Activity activity) {
		// The table is read on a worker thread and the fields are filled on the UI thread;
		// isDestroy is checked on both sides.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				if (isDestroy) {
					return;
				}
				getLeshuaInfo();
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (isDestroy) {
							return;
						}
						// Only the ID and user name are shown again; an empty store leaves the
						// fields untouched.
						if (mStore != null && mStore.size() > 0) {
							vLeshuaid.setText(mStore.getAsString("ms_paymeshid"));
							vLeshuaUser.setText(mStore.getAsString("ms_payuser"));
						}
					}
				});
			}
		});
		thread.start();
	}

	/**
	 * 获取乐刷信息
	 */
	private void getLeshuaInfo() {
		DatabaseHelper dh = getDh();
		List<ContentValues> store = MerchantStore.query(dh.getDb());
		dbDestory(dh);
		// A null query result leaves mStore null, so the next onResume tries again.
		if (store != null) {
			if (store.size() > 0) {
				mStore = store.get(0);
			} else {
				mStore = new ContentValues();
			}
		}
	}

	/**
	 * 点击事件监听
	 */
	private class onClicks implements Button.OnClickListener {

		@Override
		public void onClick(View view) {

			switch (view.getId()) {
			case R.id.leshuaSetting_getcode: { // 获取验证码

				removeLoading();
				
				// The sale password must be non-empty before any network call is made.
				if(!validLeshouPass()) {// 提示密码错误
					showTips(getResources().getString(R.string.leshuaSetting_error_lsalepass));
					return;
				}
				// 进度框
				showLoding("正在发送手机验证码");
				Thread thread = new Thread() {
					public void run() {
						// 验证是否合法
						final int index = validIdentify();
						
						// On success the loading view stays up until GetValidCodeReceiver removes
						// it; on failure the server state chooses the prompt text.
						if(index == 1) {
							// 获取验证码
							getValidCode();
						} else {
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (isDestroy) {
										return;
									}
									removeLoading();
									mPrompt = new Prompt(vSend.getContext(),
											vSend)
											.setSureButton(
													getResources().getString(
															R.string.close),
													null)
											.setText(getErrorTips(index))
											.show();
								}
							});
						}
					}
				};
				thread.start();
				break;
			}
			default: {
				break;
			}
			}
		}
	}

	private class GetValidCodeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (isDestroy) {
				return;
			}
			// 隐藏等待框
			removeLoading();
			// A missing status extra defaults to 0, which is treated as failure.
			switch (intent.getIntExtra(GET_VALID_CODE_STATUS, 0)) {
			case 1:
				mCode = intent.getStringExtra(CODE_VALUE);
				// Even with status 1, an empty or missing code is reported as a send failure.
				if (isGetLeshuaCode()) {

					showTips(getResources().getString(
							R.string.leshuaSetting_sendCodeSuccess));
				} else {
					showTips(getResources().getString(
							R.string.leshuaSetting_sendCodeError));
				}
				break;
			default: {
				showTips(getResources().getString(
						R.string.leshuaSetting_sendCodeError));
				break;
			}
			}
		}
	}

}
