/*
 * Base helper for views backed by an Activity, sharing money-sign text, toast, prompt and loading
 * handling, database access and dip-to-pixel conversion. The constructor calls the overridable
 * initView, so a subclass override runs before that subclass's own field initializers. vLayout is
 * never assigned here, so setPadding, setBackground and getLayout depend on something else setting
 * it first. cancel clears whatever prompt, toast and loading indicator are currently held.
 */
package com.solritro.food.pages.lib;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DatabaseManager;
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.ScreenSize;
import com.solritro.food.pages.R;

import java.text.DecimalFormat;

public class ViewModle {
	protected Activity mActivity;                      // Activity
	protected String mMoneySign;                       // 货币符号
	protected LSToast mToast;                          // Toast
	protected Prompt mPrompt;                          // 提示框
	protected Loading mLoading = null;                 // 加载进度条
	
	/**
	 * Root layout; it stays null until assigned elsewhere.
	 */
	public RelativeLayout vLayout;
	/**
	 * 构造函数
	 * @param activity Activity
	 */
	public ViewModle(Activity activity) {
		mActivity = activity;
		initView();
	}

	/**
	 * 初始化View
	 */
	protected void initView() {
		mMoneySign = mActivity.getResources().getString(R.string.tv_money_sign);
	}

	/**
	 * 获取DataBase
	 */
	protected DatabaseHelper getDh() {
		return DatabaseManager.getInstance(mActivity);
	}

	/**
	 * 销毁数据库
	 */
	protected void dbDestory(DatabaseHelper dh) {
		DatabaseManager.dbDestory();
	}
	
	/**
	 * Toast提示
	 */
	protected void showTips(String mesg) {
		// Keeps the toast so cancel can dismiss it later.
		mToast = new LSToast(mActivity, mesg, LSToast.LENGTH_SHORT);
	}
	
	/**
	 * 去掉加载动画
	 */
	protected void removeLoading() {
		if (mLoading != null && mLoading instanceof Loading) {
			mLoading.dismiss();
			mLoading = null;
		}
	}
	
	/**
	 * 设置 Padding
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 */
	public void setPadding(int left, int top, int right, int bottom) {
		// Each value is in dip and is converted through getPixels.
		vLayout.setPadding(getPixels(left), getPixels(top), getPixels(right), getPixels(bottom));
	}
	
	/**
	 * 设置背景颜色
	 * @param color
	 */
	public void setBackground(int color) {
		vLayout.setBackgroundColor(color);
	}
	
	/**
	 * 小数转百分比
	 * @param dble
	 * @return
	 */
	protected int getDecimalToPercent(Double dble) {
		// Multiplies by 100 and rounds with DecimalFormat's default half-even mode, e.g. 0.256 →
		// 25.6 → "26" → 26.
		return Integer.valueOf(new DecimalFormat("0").format(DoubleMethod.mul(dble, 100)));
	}
	
	/**
	 * 获取组件
	 * @return
	 */
	public RelativeLayout getLayout() {
		return vLayout;
	}
	
	/**
	 * 尺寸根据密度进行转换
	 * @param dip
	 * @return
	 */
	protected int getPixels(int dip) {
		// Returns 0 instead of throwing when there is no activity or application context.
		if (mActivity == null) {
			return 0;
		}
		
		if (mActivity.getApplicationContext() == null) {
			return 0;
		}

		// 设备像素（px） = 设备独立像素（dip）* dpi / 160
		
		int pixels = ScreenSize.getIntDensity(mActivity);		
		
		// Integer arithmetic truncates, e.g. 10 dip at density 240 gives 2400/160 = 15, and 1 dip
		// gives 240/160 = 1.
		return dip * pixels / 160;
	}
	
	public void cancel() {
		if (mPrompt != null) {
			mPrompt.dismiss();
		}
		
		if (mToast != null) {
			mToast.cancel();
		}
		
		removeLoading();
	}
	
	/**
	 * 关闭软键盘
	 */
	protected void closeShoftInputMode() {
		if (mActivity != null) {
			if (mActivity.getApplicationContext() != null) {
				// Posted to the UI thread so it can be called from worker threads; the keyboard is
				// hidden only when some view holds focus and the input method is active.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						if (mActivity.getCurrentFocus() instanceof View) {
							if (inputMethodManager.isActive()) {
								inputMethodManager.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
							}
						}
					}
				});
			}
		}
	}
}
