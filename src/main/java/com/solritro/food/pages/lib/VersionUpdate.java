/*
 * Activity that checks the server for a newer app version and hands off to UpdateApp when one
 * exists. onCreate reads the login info in initView before getVersion, because the background
 * thread in getVersion reads the merchant ID from it. That thread sends an HTTP GET and posts the
 * status and body to mHandler on the main thread. The handler hides the loading block and either
 * shows an error prompt or passes the body to getVersionResponse, which opens UpdateApp or reports
 * that the app is current. Each prompt's confirm button finishes the activity.
 */
package com.solritro.food.pages.lib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.NetworkUtils;
import com.solritro.food.pages.R;

import java.util.HashMap;
import java.util.Map;

public class VersionUpdate extends BasicActivity {
	/**
	 * The message.what value the worker thread posts and the handler checks for.
	 */
	private static final int _CHECK_VERSION    = 1;
	
	private TextView mText;                               // 中央提示文字
	private Bundle mLoginInfo                      = null;// 用户登录信息
	private Context mContext;
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Drops replies that arrive after the activity is destroyed.
			if (!isDestroy) {
				int state = msg.getData().getInt("state");
				String mesg = "";
				if (msg.getData().containsKey("mesg")) {
					mesg = msg.getData().getString("mesg");
				}
				
				LinearLayout lLoading = (LinearLayout) findViewById(R.id.VersionUpdate_loading_block);
				lLoading.setVisibility(View.INVISIBLE);
				// 获取版本
				if (msg.what == _CHECK_VERSION) {
					// A state other than 1 from HttpConnect means the request itself failed, so
					// the JSON body is not parsed.
					if (state != 1) {
						mPrompt = new Prompt(VersionUpdate.this, lLoading).setSureButton(VersionUpdate.this.getResources().getString(R.string.confirm), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								VersionUpdate.this.finish();
								VersionUpdate.this.overridePendingTransition(0, R.anim.goout_right);
							}
						}).setText("网络连接异常").show();
					} else {
						getVersionResponse(mesg);
					}
				}
			}
		}
	};
	
	/**
	 * 初始化
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.version_update);

		mContext = this;
		initView();
		// Keeps the dialog-styled window from closing on outside touches while the check is
		// running.
		this.setFinishOnTouchOutside(false);
		UserAuth.validToLogin(this);
		getVersion();
	}

	/**
	 * 初始化组件
	 */
	private void initView() {
		mText = (TextView) findViewById(R.id.VersionUpdate_text);
		mLoginInfo = UserAuth.getLoginInfo();
		WindowManager.LayoutParams p = getWindow().getAttributes();// 获取对话框当前的参数值
		p.alpha = 1.0f;// 设置本身透明度
		p.dimAmount = 0.4f;// 设置黑暗度
		getWindow().setAttributes(p);// 设置生效
	}

	private void getVersion() {
		// With no connection, the prompt replaces the request and its button closes the activity.
		if(!checkNetWork()) {
			mPrompt = new Prompt(this, mText).setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					VersionUpdate.this.finish();
					VersionUpdate.this.overridePendingTransition(0, R.anim.goout_right);
				}
			}).setText("当前网络不可用，请检查网络是否打开").show();
			
			return;
		}
		
		Thread ts = new Thread(new Runnable() {
			@Override
			public void run() {
				// isDestroy is checked before the request and again before posting, because the
				// activity may be destroyed while the GET blocks.
				if (!isDestroy) {
					String act = "getVersion";
					
					// 公有变量
					int version = Function.getVersionCode(mContext);
					// Level is always sent as 0, and the platform is fixed to "Food".
					int level = 0;
					
					int merchantid = mLoginInfo.getInt("merchantid");
					
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("merchantid", merchantid);
					map.put("version", version);
					map.put("level", level);
					map.put("platform", "Food");
					
					// 获取请求参数
					String url = Function.getHttpGetUrl(act, Function.getP(map), Function.getSign(act, map));
					String[] result = HttpConnect.httpClientGet(url);
	
					Bundle bundle = new Bundle();
					// result[0] is parsed as an integer status, and Integer.valueOf throws if it
					// is not numeric.
					bundle.putInt("state", Integer.valueOf(result[0]));
					bundle.putString("mesg", result[1]);
					bundle.putInt("merchantid", merchantid);
					if (!isDestroy) {
						Message message = new Message();
						message.what = _CHECK_VERSION;
						message.setData(bundle);
						mHandler.sendMessage(message);
					}
				}
			}
		});
		ts.start();
	}
	
	private void getVersionResponse(String mesg) {
		Bundle http = JsonParser.parseHttpRes(mesg);
		int state = http.getInt("state");
		String version = http.getString("mesg");

		// A state other than 1 in the parsed JSON is shown as "already the latest version", not as
		// an error.
		if (state != 1) {
			mPrompt = new Prompt(this, mText).setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					VersionUpdate.this.finish();
					VersionUpdate.this.overridePendingTransition(0, R.anim.goout_right);
				}
			}).setText("已是最新版本").show();
		} else {
			// The message is expected as code_name, e.g. "25_2.1.0" gives versionCode 25 and
			// versionName "2.1.0". Without an underscore, split returns one element and
			// versionCode stays 0.
			String[] arrVersion = version.split("\\_");
			int versionCode = 0;
			if(arrVersion.length > 1)
				versionCode = Integer.valueOf(arrVersion[0]);
			
			String versionName = "";
			if(arrVersion.length > 1)
				versionName = arrVersion[1];
			
			Bundle loginInfo = UserAuth.getLoginInfo();
			int merchantid = loginInfo.getInt("merchantid");
			int storeid = loginInfo.getInt("storeid");
			updateApp(merchantid, storeid, versionCode, "", "");
		}
	}
	
	/**
	 * 跳转到更新页面
	 * @param merchantid
	 * @param storeid
	 */
	private void updateApp(int merchantid, int storeid, int version, String user,
			String password) {
		// The user and password extras are sent empty and bug is fixed at 0. This activity
		// finishes after starting UpdateApp, so back navigation does not return here.
		Intent intent = new Intent(this, UpdateApp.class);
		intent.putExtra("com.solritro.food.pages.WindowFrame.class_key", "UpdateApp");
		intent.putExtra("merchantid", merchantid);
		intent.putExtra("storeid", storeid);
		intent.putExtra("version", version);
		intent.putExtra("bug", 0);
		intent.putExtra("user", user);
		intent.putExtra("password", password);
		startActivity(intent);
		this.overridePendingTransition(R.anim.goin_right, 0);
		this.finish();

	}
	
	/**
	 * 检查网络
	 * @return
	 */
	private Boolean checkNetWork() { 
		// Returns true when mContext is still null, so it only reports offline once onCreate has
		// set the context.
		if (mContext != null) {
			if (!NetworkUtils.isConnectInternet(mContext)) {
				return false;
			}
		}
		return true;
	}
}
