/*
 * Shows a notice that the user's permissions have changed and a new login is required, along with
 * a 15-second countdown. Either the logout button or the countdown reaching zero calls
 * UserAuth.loginOut and finishes the activity. The countdown runs on the mDelay handler, which
 * initDelay must create before onCreate posts the first DELAYRUN_TIMING message. Each tick
 * decrements the counter and reposts itself one second later.
 */
package com.solritro.food.pages;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.pages.lib.BasicActivity;

public class LogoutTipsWindow extends BasicActivity {
	
	private TextView vTips;// 提示信息
	
	private TextView vTiming;
	
	private Button vLogout;
	
	private final int DELAYRUN_TIMING        = 1;

	private int mTotalTiming = 15;// 倒计时秒数，结束后自动退出登录
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logout_tips_window);
		isDestroy = false;
		
		initDelay();
		
		/* [首先]初始化页面元素 */
		initView();
		
		// Clears any pending tick before posting the first one at 100 ms, so only one countdown
		// chain runs.
		removeDelayMessage(DELAYRUN_TIMING);
		setDelayMessage(DELAYRUN_TIMING, 100);
	}
	
	private void initView() {
		// 提示信息
		vTips                    = (TextView)findViewById(R.id.logoutTipsWindow_content);
		// 倒计时
		vTiming                    = (TextView)findViewById(R.id.logoutTipsWindow_times);
		// 退出登录按钮
		vLogout                     = (Button)findViewById(R.id.logoutTipsWindow_logout);
		vLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Removing the pending tick stops the countdown from calling loginOut again after
				// the button has already done so.
				removeDelayMessage(DELAYRUN_TIMING);
				UserAuth.loginOut(LogoutTipsWindow.this);
				finish();
			}
		});
		vTips.setText("您的乐售操作权限已经被修改，必须重新登录乐售以使得新权限生效。");
		updateUi();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		setCanBack(false);
	}
	private void updateUi() {
		vTiming.setText(mTotalTiming +"");
	}

	@Override
	protected void onDestroy() {
		removeDelayMessage(DELAYRUN_TIMING);
		super.onDestroy();
	}
	
	/* [方法，表] 一些deley地调用方法 */
	private void initDelay() {
		mDelay = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Ignores ticks delivered after the activity has been destroyed.
				if (LogoutTipsWindow.this.isDestroy) {
					return;
				}
				switch (msg.what) {
					case DELAYRUN_TIMING: {
						// Starting from 15, the display shows 14 down to 1. The tick that reaches
						// 0 logs out instead of reposting, about 14.1 seconds after start (0.1 s
						// plus 14 one-second steps).
						mTotalTiming--;
						if (mTotalTiming <= 0) {
							UserAuth.loginOut(LogoutTipsWindow.this);
							finish();
						} else {
							updateUi();
							setDelayMessage(DELAYRUN_TIMING, 1000);
						}
					}
						break;
					default:
						break;
				}
			}
		};
	}
}
