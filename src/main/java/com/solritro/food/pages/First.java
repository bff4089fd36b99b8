package com.solritro.food.pages;

import android.content.Intent;
import android.os.Bundle;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.pages.lib.BasicActivity;

/**
 * APP启动首个页面
 * 不要求登录，直接导向 Index
 */
public class First extends BasicActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first);

		getIntent();
		
		initView();
	}

	private void initView() {
	}

	protected void onResume() {
	    UserAuth.setContext(getApplicationContext());
	    // This page is open without login, and the flag is set before super.onResume() so the base
	    // class sees it.
	    setMustLogin(false);
		super.onResume();

		// Index is started and this page closes, so it does not stay under Index to open it again.
		goIndex();
		finish();
	}
	
	//去首页
    private void goIndex () {
    	startActivity(new Intent(this, com.solritro.food.pages.Index.class));
    }
	
	private void destroy_2(){
	}
	
	@Override
	protected void onDestroy() {
		destroy_2();
		super.onDestroy();
	}
}
