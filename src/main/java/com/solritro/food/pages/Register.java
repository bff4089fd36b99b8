/*
 * Shows a registration web page in a WebView, with a back-to-login button and a loading overlay
 * while the page loads. onCreate configures the WebView and installs a progress listener. It then
 * starts a thread that waits 300 ms and posts message 1 to mHandler, which shows the overlay and
 * loads Config._URL_LSALE_REGISTER. When progress reaches 100 the listener posts message 2, which
 * dismisses the overlay. The static isDestory flag is cleared in onCreate and onResume and set in
 * onStop and on destroy, and it makes the handler, thread and listener skip their work once the
 * activity is stopped.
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

public class Register extends Activity {
	
	private WebView mWebView;
	private Button mBackLogin;
	private Context mContext;
	private Loading mLoading = null;
	/**
	 * Static, so it is shared by every Register instance; it is checked before each step that
	 * touches the views.
	 */
	public static Boolean isDestory=false;
	
	/**
	 * Created while the activity is constructed on the main thread, so messages are handled there
	 * and may touch views. Message 1 shows loading and starts the page load, message 2 hides
	 * loading, and other values are ignored.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(!isDestory){
				if(msg.what == 1){
					appendLoading();
					if(!isDestory){
						 mWebView.loadUrl(Config._URL_LSALE_REGISTER);
					}
				}else if(msg.what == 2){
					removeLoading();
				}
			}
		}
		
	};
	
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.reginster);
		// Reset here because an earlier instance may have left the shared flag set in onStop.
		isDestory=false;
		mContext = this;
		initView();
		setBackLoginText();
		mWebView.getSettings().setJavaScriptEnabled(true);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setPluginState(WebSettings.PluginState.ON);
		
	    webSettings.setJavaScriptEnabled(true); 
	    webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
	    webSettings.setBlockNetworkImage(false);
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setSupportZoom(false);
		
	    // Every link is loaded in this same WebView instead of being handed to another app.
	    mWebView.setWebViewClient(new WebViewClient() {
	    	
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            view.loadUrl(url);
	            return true;
	        }
	        
	    });
	    // Installs the progress listener before the delayed load below starts, so the 100%
	    // callback is not missed.
	    loadUrl();
		
	    // load the register page after a short delay
	    new Thread(new Runnable() {
			@Override
			public void run() {
				if(!isDestory){
					try {
						// The sleep runs on the background thread; the view work itself is handed
						// to mHandler.
						Thread.sleep(300);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					Message message = new Message();
					message.what = 1;
					// mHandler is null after destroy_2, so the send is skipped then.
					if (!isDestory && mHandler != null) {
						mHandler.sendMessage(message);
					}
				}
			}

	    }).start();
	    
        
	}

	private void initView(){
		mWebView = (WebView)findViewById(R.id.mwebview);
		mBackLogin = (Button)findViewById(R.id.register_back_login);
	}
	
	private void loadUrl(){
		mWebView.setWebChromeClient(new WebChromeClient(){
			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if(!isDestory){
					 // Only the final value of 100 posts message 2; intermediate progress leaves
					 // the overlay up.
					 if (newProgress == 100) {
						 Message message = new Message();
						 message.what = 2;
						 if(isDestory || mHandler == null){
							 return;
						 }
						 mHandler.sendMessage(message);
					}
				}
		        super.onProgressChanged(view, newProgress);
			}
			
		});
	}
	
	private void setBackLoginText(){
		mBackLogin.setText("返回登录");
		mBackLogin.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				Register.this.finish();
				// Set right after finish so the closing screen slides out to the right.
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
			
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		isDestory=false;
		// If the page finished while the activity was stopped, the flag made the listener skip
		// message 2, so the overlay is removed here instead.
		if(mWebView != null && mWebView.getProgress() == 100){
			removeLoading();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		isDestory=true;
	}
	
	private void appendLoading(){
		mLoading = new Loading(mContext, mBackLogin);
		mLoading.setText("正在打开");
		mLoading.show();
	}
	
	private void removeLoading(){
		// instanceof is false for null, so calling this twice or before appendLoading does
		// nothing.
		if(mLoading instanceof Loading){
			mLoading.dismiss();
			mLoading = null;
		}
	}
	
	private void destroy_2(){
		// The flag is set first so background callbacks stop, then references are dropped; with
		// mHandler null, later sends from the thread or listener are skipped.
		isDestory = true;
		removeLoading();
		mWebView = null;
		mBackLogin = null;
		mContext = null;
		mLoading = null;
		mHandler = null;
	}
	
	@Override
	protected void onDestroy() {
		destroy_2();
		super.onDestroy();
	}
	
}
