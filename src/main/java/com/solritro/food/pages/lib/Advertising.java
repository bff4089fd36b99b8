/*
 * Shows an advertisement screen that keeps the display awake while open. Tapping the close view
 * finishes the activity, and tapping the picture view opens a web page through IntentFunction.
 * ForegroundService.setListener is called in onResume, and removeListener is called just before
 * the web page starts.
 */
package com.solritro.food.pages.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.solritro.food.libs.IntentFunction;
import com.solritro.food.pages.R;

public class Advertising extends Activity {
	//=============================view=============================
	private TextView vAdclose;
	private TextView vAdpic;
	//=============================view=============================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The keep-screen-on flag belongs to this activity's window, so it lasts only while this
		// screen is shown.
		getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON, LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.advertising);
		// Views must be looked up before bindEvent runs, because the listener setters dereference
		// both fields.
		initView();
		bindEvent();
	}
	
	private void initView(){
		vAdclose = (TextView)findViewById(R.id.adclose);
		vAdpic = (TextView)findViewById(R.id.adpic);
	}
	
	private void bindEvent(){
		adcloseEvent();
		adpicEvent();
	}
	
	private void adcloseEvent(){
		vAdclose.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				finish();
			}
		});
	}
	
	private void adpicEvent(){
		vAdpic.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// Paired with setListener in onResume: removed before leaving for the web page,
				// and set again when this screen comes back to the front.
				ForegroundService.removeListener();
				String url = "http://www.adsite.example/";
				startActivity(IntentFunction.webView(url));
			}
		});
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		ForegroundService.setListener();
	}
	
	@Override
	protected void onDestroy() {
		vAdclose  = null;
		vAdpic  = null;
		super.onDestroy();
	}
}
