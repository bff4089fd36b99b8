/*
 * Lets a shop manager open the cash drawer from a tablet: the manager's account is picked from the
 * locally stored staff list, the typed password is checked by the server, the opening is logged,
 * and only then is the drawer opened through the ticket printer. onCreate starts a delayed printer
 * connection and a background staff-list load, and both report back to the main thread through
 * handlers. Pressing the confirm button runs validUser, then uploadopen, then the drawer command
 * on a worker thread. The thread leaves its outcome in index and mesg for myHandler to show.
 * isDestroy is checked at every step so late callbacks do nothing after the screen closes.
 */
package com.solritro.food.pages;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solritro.food.R;
import com.solritro.food.inc.Commission;
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.MD5;
import com.solritro.food.pages.lib.BasicActivity;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.PrinterSalesTicket;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.MerchantUser;
import com.solritro.food.pages.sql.VirtualDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class OpenMoneyBox extends BasicActivity {
	public static final String TAG = "OpenMoneyBox";
	private Context ctx;
	private EditText pass;
	private TextView userName;
	/**
	 * Account of the manager, taken from the staff list in myHandler case 0; it stays empty until
	 * that load finishes.
	 */
	private String manager = "";
	/**
	 * Written by the worker thread and read by myHandler case 1; only the value 1 counts as
	 * success, and any other value makes the text in mesg appear.
	 */
	private int index = 0;// 标识，判断请求成功或失败的标识
	/**
	 * Error text for the last failed step; validUser first sets it to its default, and uploadopen
	 * overwrites it only when it fails.
	 */
	private String mesg = "";
	private Button sure;
	private Button back;

	private PrinterSalesTicket mPrinterSalesTicket;
	/**
	 * Message what-code for mDelay; the handler answers it by calling contentPrinter.
	 */
	private final int DELAYRUN_WHAT_CONNECTPRINTER = 1;// 用于延时连接打印机的通知标志

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.open_moneybox);
		ctx = this;
		UserAuth.validToLogin(this);// 检测登录状态
		this.setCanBack(false);

		// The delay handler must exist before setDelayMessage below posts to it.
		initDelay();
		initView();

		mPrinterSalesTicket = PrinterSalesTicket.getInstance(
				ctx.getApplicationContext(), "");// 初始化打印机连接
		// The connection attempt is started 500 ms later instead of at once; getStaffList then
		// fills manager in the background.
		setDelayMessage(DELAYRUN_WHAT_CONNECTPRINTER, 500);
		getStaffList();// 获取员工列表
	}

	public String getClassName() {
		return TAG;
	}

	private void initDelay() {
		mDelay = new Handler() {
			public void handleMessage(Message msg) {
				if (!isDestroy && ctx != null) {
					switch (msg.what) {
					case DELAYRUN_WHAT_CONNECTPRINTER:
						// No extra wait here, so a failed connection raises the printer prompt as
						// soon as the attempt returns.
						contentPrinter(UserAuth.getPrinterReset(), 0);
						break;
					default:
						break;
					}
				}
			}
		};
	}

	private void initView() {
		sure = (Button) findViewById(R.id.sure);
		sure.setOnClickListener(new BtnListener());
		back = (Button) findViewById(R.id.windowTop_back);
		back.setOnClickListener(new BtnListener());
		back.setVisibility(Button.VISIBLE);
		pass = (EditText) findViewById(R.id.open_pass);
		userName = (TextView) findViewById(R.id.open_username);
		TextView vTitle = (TextView) findViewById(R.id.windowTop_center);
		vTitle.setText(this.getResources().getString(R.string.OpenMeneyBox_title));
		vTitle.setVisibility(TextView.VISIBLE);

		// The confirm button starts disabled and is enabled only by the watcher below.
		setRedBtnClickable(sure, false);

		pass.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The raw text length is counted before trimming, so 5 characters leave the button
				// off and 6 turn it on, even when some are spaces that getLeshouPass later strips.
				if (s.length() >= 6) {
					setRedBtnClickable(sure, true);
				} else {
					setRedBtnClickable(sure, false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}

	private void destroy_2() {// 销毁方法
		sure = null;
		pass = null;
		userName = null;
		manager = null;
		staffList = null;
		// Setting this flag makes pending threads, handlers and clicks return without touching the
		// cleared views.
		isDestroy = true;
	}

	@Override
	protected void onDestroy() {
		destroy_2();// 执行销毁方法
		super.onDestroy();
	}

	private class BtnListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (!isDestroy) {
				closeShoftInputMode();
				if (v.getId() == R.id.sure) {
					// The password is checked only while the printer is open; otherwise the user
					// is sent to the printer settings prompt.
					if (mPrinterSalesTicket != null
							&& mPrinterSalesTicket.isOpenPrinter()) {
						UserAuth.validToLogin(OpenMoneyBox.this);// 检测登录状态
						removeLoading();
						mLoading = new Loading(ctx, sure);
						mLoading.setText("正在验证");
						mLoading.show();
						new Thread(new Runnable() {
							public void run() {
								if (!isDestroy) {
									// Each step runs only if the one before returned 1: the
									// password and rights check, then the log upload, then the
									// drawer command. A failure at any step leaves that step's
									// state in index.
									index = validUser();
									if (index == 1) {// 验证通过
										index = uploadopen();

										if (index == 1
												&& mPrinterSalesTicket != null
												&& mPrinterSalesTicket
														.isOpenPrinter()) {
											mPrinterSalesTicket.operMoneyBox();// 打开钱箱
										}
									}

									// Message 1 is sent whatever the outcome, so the loading
									// dialog is always removed and the form reset.
									Message msg = new Message();
									msg.what = 1;
									myHandler.sendMessage(msg);

								}
							}
						}).start();
					} else {
						noConnectPrinterTips();
					}
				} else if (v.getId() == R.id.windowTop_back) {
					finish();
					overridePendingTransition(0, R.anim.goout_right);// 动画
				}
			}
		}
	}

	// 从本地数据库获取该店铺的员工信息
	private List<ContentValues> staffList = null;

	private void getStaffList() {
		if (!isDestroy) {
			new Thread(new Runnable() {
				public void run() {
					if (!isDestroy) {
						DatabaseHelper dh = getDh();
						staffList = MerchantUser.query(dh.getDb());
						dbDestory(dh);
						Message msg = new Message();
						msg.what = 0;
						myHandler.sendMessage(msg);
					}
				}
			}).start();
		}
	}

	// 主线程中的Handler
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!isDestroy) {
				switch (msg.what) {
				case 0:
					if (staffList != null) {
						for (int i = 0; i < staffList.size(); i++) {
							// The first staff member with user type 1 wins and ends the loop. A
							// match on the post label is stored but the loop goes on, so a later
							// type-1 entry replaces it. Example: [post match A, type 1 B] gives B.
							if ((Integer) staffList.get(i).get("mu_usertype") == 1) {
								manager = staffList.get(i).get("mu_mobile").toString();
								userName.setText(manager
										+ "["
										+ staffList.get(i).get("mu_post")
												.toString() + "]");
								break;
							} else if (((String) staffList.get(i).get("mu_post"))
									.equals("店长")) {
								manager = staffList.get(i).get("mu_mobile").toString();
								userName.setText(manager + "[店长]");
							}
						}
					}
					break;
				case 1:
					removeLoading();
					// The password is cleared after every attempt, so the button is disabled again
					// and the next try needs a fresh entry.
					pass.setText("");
					setRedBtnClickable(sure, false);
					if (index != 1) {
						showTips("" + mesg);
					}
					break;
				default:
					super.handleMessage(msg);
					break;
				}
			}
		}
	};

	// 通过接口去验证密码是否正确
	protected int validIdentify() {
		// Stays 0 when the request itself fails, so callers cannot tell a network failure from a
		// zero state sent by the server.
		int valid = 0;// 验证结果,1为通过
		Bundle loginInfo = UserAuth.getLoginInfo();
		int merchantid = loginInfo.getInt("merchantid");
		int storeid = loginInfo.getInt("storeid");
		String pass = MD5.md5(getLeshouPass());// 乐收密码
		String loginKey = loginInfo.getString("loginkey");
		String serverip = loginInfo.getString("serverip");// 获取ip地址
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("MERCHANTID", merchantid + ""));
		params.add(new BasicNameValuePair("STOREID", storeid + ""));
		params.add(new BasicNameValuePair("USER", manager));
		params.add(new BasicNameValuePair("PASSWORD", pass));

		// 添加ip地址参数
		params.add(new BasicNameValuePair("SERVERIP", serverip));

		// The signature covers USER, MERCHANTID, STOREID, PASSWORD and the login key in this fixed
		// order; the key is used only inside the signature and is never sent as a parameter of its
		// own.
		String signStr = "USER=" + manager + "&MERCHANTID=" + merchantid
				+ "&STOREID=" + storeid + "&PASSWORD=" + pass + "&KEY="
				+ loginKey;
		params.add(new BasicNameValuePair("SIGN", MD5.md5(signStr)));
		String[] response = HttpConnect.httpClientPost(
				"http://www.shop.example/pages/interface/authno/?act=chkpwd", params);
		logE(TAG, "validIdentify response = " + Arrays.toString(response));
		if (response.length >= 2 && response[0].equals("1")) {// 请求成功
			Bundle http = JsonParser.parseHttpRes(response[1]);
			// Both branches take the same server state, so the result is the server's state
			// whenever the request succeeds.
			if (http.getInt("state") != 1) {// 验证失败
				valid = http.getInt("state");
			} else {
				valid = http.getInt("state");// 验证通过
			}
		}
		return valid;
	}

	// 通过接口去验证权限和密码是否正确
	private int validUser() {
		int state = 0;
		// The default message is set up front, so a return of 0 caused by missing login info still
		// has text to show.
		mesg = "权限验证失败";
		String act = "queryEmployeeInfo";
		Bundle loginInfo = UserAuth.getLoginInfo();
		if (!isDestroy && loginInfo != null && loginInfo.size() != 0) {

			int versioncode = Function
					.getVersionCode(getApplicationContext());// 获取应用程序版本（code）
			String versionname = Function
					.getVersionName(getApplicationContext());// 获取版本名

			Map<String, Object> map = new HashMap<String, Object>();
			// Version code and name are joined with an underscore, e.g. code 12 and name 1.2 give
			// "12_1.2".
			map.put("appversion", versioncode + "_" + versionname);
			map.put("appos", "android_pad_food");
			map.put("oper", loginInfo.getString("user"));// 获取当前用户
			map.put("deviceid", loginInfo.getString("deviceid"));
			map.put("merchantid", loginInfo.getInt("merchantid"));
			map.put("storeid", loginInfo.getInt("storeid"));
			map.put("user", manager);// 管理员账号
			map.put("validkey", loginInfo.getString("loginkey"));
			map.put("password", MD5.md5(getLeshouPass()));

			String sign = Function.getSign(act, map);
			String ts = Function.getPostParam(act, Function.getP(map), sign);

			String[] result = HttpConnect.urlConnectPost(
					Ini._API_SERVER_CHAIN, ts);
			// The first element is the transport status, parsed as a number; anything but 1 is
			// shown as a connection error and state stays 0.
			if (Integer.valueOf(result[0]) != 1) {
				mesg = "连接服务器异常";
			} else {
				Bundle http = JsonParser.parseHttpRes(result[1]);

				logE(TAG, "validUser result = " + http);

				if (http.getInt("state") != 1) {
					mesg = http.getString("mesg");
					if (mesg == null || mesg.equals("")) {
						mesg = "权限验证失败";
					}
				}
				// The server state is returned as-is, and only 1 lets the drawer flow go on.
				state = http.getInt("state");
			}
		}
		return state;
	}

	// 上传打开钱箱日志
	private int uploadopen() {
		int valid = 0;// 判断通讯是否成功,1为成功
		Bundle loginInfo = UserAuth.getLoginInfo();
		if (!isDestroy && loginInfo != null && loginInfo.size() != 0) {
			int merchantid = loginInfo.getInt("merchantid");

			int storeid = loginInfo.getInt("storeid");
			String operUser = loginInfo.getString("user");

			int versioncode = Function
					.getVersionCode(getApplicationContext());// 获取应用程序版本（code）
			String versionname = Function
					.getVersionName(getApplicationContext());// 获取版本名
			DatabaseHelper dh = getDh();
			// The device id comes from the local virtual-device table rather than from the login
			// info, and null is sent as an empty string.
			String mDeviceid = VirtualDevice.queryDeviceid(dh.getDb());
			dbDestory(dh);

			String act = "RecordAppCashboxOp";
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("merchantid", merchantid);
			map.put("storeid", storeid);

			map.put("appversion", "" + versioncode + "_" + versionname);
			map.put("appos", "android_pad_food");
			map.put("manager", manager);
			map.put("oper", operUser);
			map.put("deviceid", mDeviceid == null ? "" : mDeviceid);

			logE(TAG, "" + act + " map = " + map);

			String sign = Function.getSign(act, map);
			String urlStr = Function.getHttpGetUrl(act,
					Ini._API_SERVER_CHAIN, Function.getP(map), sign);

			// Unlike validUser, this call sends a signed GET request built by
			// Function.getHttpGetUrl.
			String[] response = HttpConnect.httpClientGet(urlStr);

			logE(TAG, "" + act + " response = " + Arrays.toString(response));

			if (response.length >= 2 && response[0].equals("1")) {// 获取数据成功
				Bundle http = JsonParser.parseHttpRes(response[1]);
				if (http.getInt("state") != 1) {
					mesg = http.getString("mesg");
					if (mesg == null || mesg.equals("")) {
						mesg = "记录操作钱箱日志失败";
					}
				}
				valid = http.getInt("state");
			} else {
				mesg = "连接服务器异常";
			}
		} else {
			// Reached when the screen is closing or no one is logged in; valid stays 0.
			mesg = "系统异常";
		}
		return valid;
	}

	private String getLeshouPass() {
		// Trimmed, so the MD5 in both checks is taken over the password without surrounding
		// spaces.
		return pass.getText().toString().trim();
	}

	// 未连接上打印机的提示
	private void noConnectPrinterTips() {
		if (!isDestroy) {
			Bundle loginInfo = com.solritro.food.inc.UserAuth.getLoginInfo();
			if (loginInfo != null && loginInfo.size() != 0) {
				// True only when the settings module's entry exists and has bit 1 (value 2) set;
				// e.g. 3 gives 3 & 2 = 2, true, and 1 gives false. The result is passed to Prompt.
				Boolean Permission = loginInfo.containsKey(""
						+ Commission.MODULE_ID_SETTING)
						&& (loginInfo.getInt(""
								+ Commission.MODULE_ID_SETTING) & (1 << 1)) > 0;
				mPrompt = new Prompt(ctx, sure, Permission)
						.setSureButton(
								getResources().getString(
										R.string.sales_settingprinter),
								new View.OnClickListener() {
									public void onClick(View v) {
										closeShoftInputMode();// 关闭软键盘
										Bundle bParams = new Bundle();
										bParams.putBoolean(
												"com.solritro.food.pages.PrinterSetting.SETRESULT", true);
										Intent intent = new Intent(ctx,
												WindowActivity.class);
										intent.putExtra(
												"com.solritro.food.pages.WindowActivity.CLASS_KEY",
												"PrinterSetting");
										intent.putExtra(
												"com.solritro.food.pages.WindowActivity.PARAMETER",
												bParams);
										intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);// 已存在则移到前台
										startActivityForResult(intent, 6);
										overridePendingTransition(
												R.anim.goin_right, 0);// 动画
									}
								})
						.setCloseButton(
								getResources().getString(R.string.close),
								new View.OnClickListener() {
									public void onClick(View v) {
										closeShoftInputMode();// 关闭软键盘
									}
								}).setText("连接打印机失败，会导致无法打开钱箱。").show();
			}
		}
	}

	/**
	 * The connection is made on a worker thread. delayTime is slept after the attempt, before the
	 * result is reported, and a failed attempt shows the printer prompt on the UI thread.
	 */
	public void contentPrinter(final Boolean reset, final int delayTime) {
		if (!isDestroy) {
			new Thread(new Runnable() {
				public void run() {
					if (!isDestroy) {
						Boolean connect = false;
						if (mPrinterSalesTicket != null
								&& mPrinterSalesTicket.connectPrinter(reset)) {
							connect = true;
						}
						if (delayTime > 0) {
							try {
								Thread.sleep(delayTime);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						final Boolean connectRs = connect;

						// The screen may have been closed during the connection attempt or the
						// sleep, so this is checked again here and once more inside the UI
						// runnable.
						if (isDestroy || ctx == null
								|| ctx.getApplicationContext() == null) {
							return;
						}
						runOnUiThread(new Runnable() {
							public void run() {
								if (isDestroy || ctx == null
										|| ctx.getApplicationContext() == null) {
									return;
								}
								if (!connectRs) {
									noConnectPrinterTips();
								}
							}
						});
					}
				}
			}).start();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any return from the printer settings window triggers a reconnect 100 ms later, whatever
		// resultCode says.
		if (!isDestroy && requestCode == 6) {
			// 再次登录打印机
			contentPrinter(UserAuth.getPrinterReset(), 100);
		}
	}
}
