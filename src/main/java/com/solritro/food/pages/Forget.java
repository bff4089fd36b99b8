/*
 * Activity that shows the page at Config._URL_LSALE_FORGET in a WebView with JavaScript on, a
 * loading dialog, and a button that finishes back to the previous screen. After onCreate
 * configures the WebView, a worker thread waits 300 ms and posts message 1. The main-thread
 * handler then shows the dialog and loads the URL. When the chrome client reports progress 100, it
 * posts message 2 to hide the dialog. The static isDestory flag is set on stop and destroy and
 * cleared on create and resume; while it is set, the thread, the handler and the progress callback
 * drop their work.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.solritro.food.R;
import com.solritro.food.inc.Config;
import com.solritro.food.pages.lib.Loading;

public class Forget extends Activity {
	/**
	 * Static, so every instance of this activity shares it, and one instance's onStop or onDestroy
	 * also silences another.
	 */
	public static  Boolean isDestory = false;
	private Loading mLoading = null;
	private Context mContext;
	private WebView mWebView;
	private Button mBackLogin;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// If the activity stops before the delayed message 1 arrives, that message is dropped
			// and onResume does not post it again, so the URL is not loaded then.
			if (!isDestory) {
				if (msg.what == 1) {
					appendLoading();
					if (!isDestory) {
						mWebView.loadUrl(Config._URL_LSALE_FORGET);
					}
				} else if (msg.what == 2) {
					if (!isDestory)
						removeLoading();
				}
			}
		}
	};

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		this.setContentView(R.layout.reginster);
		isDestory = false;
		mContext = this;
		initView();
		setBackLoginText();

		mWebView.getSettings().setJavaScriptEnabled(true);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setPluginState(WebSettings.PluginState.ON);// 可以打开插件
		webSettings.setJavaScriptEnabled(true);// 允许与javascript脚本进行交互
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);// 提高网页渲染的优先级
		webSettings.setBlockNetworkImage(false);// 允许加载网络图片
		webSettings.setSavePassword(false);// 不存储用户输入过的密码
		webSettings.setSaveFormData(false);// 不保存表单数据
		webSettings.setSupportZoom(false);// 不支持变焦

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

		loadUrl();

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!isDestory) {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Message message = new Message();
					message.what = 1;
					if (!isDestory && mHandler != null)
						mHandler.sendMessage(message);
				}
			}
		}).start();
	}

	private void initView() {
		mWebView = (WebView) findViewById(R.id.mwebview);
		mBackLogin = (Button) findViewById(R.id.register_back_login);
	}

	private void loadUrl() {

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Progress reaches 100 for each page loaded, and each time message 2 is posted.
				// removeLoading does nothing when no dialog is shown.
				if (!isDestory && newProgress == 100) {
					Message message = new Message();
					message.what = 2;
					if (!isDestory && mHandler != null)
						mHandler.sendMessage(message);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
	}

	private void setBackLoginText() {
		mBackLogin.setText("返回登录");
		mBackLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Forget.this.finish();
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume(); 
		isDestory = false;
		// A page that finished loading while the screen was stopped sent no message to hide
		// the loading dialog, so it is hidden here.
		if (mWebView != null && mWebView.getProgress() == 100) {
			removeLoading();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		isDestory = true;
	}

	private void appendLoading(){
		mLoading = new Loading(mContext, mBackLogin);
		mLoading.setText("正在打开");
		mLoading.show();
	}
	
	private void removeLoading() {
		// The instanceof test is false for null, so a second call does nothing.
		if (mLoading instanceof Loading) {
			mLoading.dismiss();
			mLoading = null;
		}
	}

	private void destroy_2() {
		Forget.isDestory = true;
		mWebView = null;
		mBackLogin = null;
		mContext = null;
		// With mHandler null, the worker thread and the progress callback no longer send messages,
		// since both check it first.
		mHandler = null;
		removeLoading();
	}
	
	@Override
	protected void onDestroy() {
		destroy_2();
		super.onDestroy();
	}
}
