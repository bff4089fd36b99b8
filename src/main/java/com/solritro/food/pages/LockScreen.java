/*
 * Blocks the app behind a dialog-style activity until the unlock password is entered. onCreate
 * sets the UserAuth lock state and disables back and outside-touch dismissal. The sure button
 * compares the MD5 hash of the typed text with UserAuth.getUnLockPass, and only a match clears the
 * lock state and closes the screen.
 */
package com.solritro.food.pages;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.MD5;
import com.solritro.food.pages.lib.BasicActivity;

public class LockScreen extends BasicActivity {

	public static final String TAG = "LockScreen";

	private Button sure;
	private EditText pass;
	public boolean login_flag = false;
	public String login_pass = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lockscreen);

		// 监听登录信息
		UserAuth.validToLogin(this);

		initView();

		setFinishOnTouchOutside(false);//禁止点击对话框外关闭对话框
		
		setCanBack(false); // 禁止返回事件
		//锁定界面
		UserAuth.setLockState(true);
	}

	/**
	 * init all view
	 */
	private void initView() {

		sure = (Button) findViewById(R.id.sure);
		sure.setOnClickListener(new BtnListener());

		pass = (EditText) findViewById(R.id.sc_pass);

		TextView vTitle = (TextView) findViewById(R.id.windowTop_center);
		vTitle.setText(getResources().getString(R.string.lackscreen_title)); // 设置窗口标题
		vTitle.setVisibility(View.VISIBLE);
		
		pass.setOnClickListener(new BtnListener());
	}

	/**
	 * destory
	 */
	private void destroy_2() {

		sure = null;
		pass = null;
		login_pass = null;

		Log.e(TAG, "destroy");
	}

	@Override
	protected void onDestroy() {
		destroy_2();
		super.onDestroy();
	}

	private class BtnListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {

			case R.id.sure: {
				
				String password = pass.getText().toString();
				
				// The login check runs again before each attempt, so the comparison uses the
				// current login's unlock password.
				UserAuth.validToLogin(LockScreen.this);
				
				// The input is hashed untrimmed, so leading or trailing spaces cause a mismatch.
				if(UserAuth.getUnLockPass().equals(MD5.md5(password))) {
					
					// 解锁
					UserAuth.setLockState(false);
					
					finish();
					
					overridePendingTransition(0, R.anim.goout_right); // 关闭动画
					
				} else {
					
					// On mismatch the field is cleared and the lock state stays true.
					pass.setText("");
					
					showTips("密码错误，解锁失败！");
				}
				
				break;
			}
			}
		}
	}
}
