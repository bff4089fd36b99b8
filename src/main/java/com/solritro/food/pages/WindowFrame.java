/*
 * Full-screen host that keeps the screen on, checks login and lays out up to three fragment levels
 * inside a MovePager that slides between them. The CLASS_KEY extra chooses the level-0 content
 * fragment. Fragments later call onNewFragmentAdd to place a level-1 or level-2 fragment, which
 * replaces the previous one at that level, goes on the back stack and scrolls the pager to it.
 * Each placed fragment is registered in mFragmentListener under its level index, so
 * onResultToFragment can deliver a Bundle back to it. Once onDestroy sets isDestroy, the fragment
 * and pager methods stop acting.
 */
package com.solritro.food.pages;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.pages.lib.Interface;
import com.solritro.food.pages.lib.MovePager;

public class WindowFrame extends Activity implements Interface.OnNewFragmentLoadListener, MovePager.ScreenMoveListener{

	/**
	 * Maps a screen index to its result listener: 0 is content, 1 is attachment and 2 is the third
	 * level. Placing a new fragment at a level overwrites the earlier entry.
	 */
	private SparseArray<Interface.OnStartFragmentForResultListener> mFragmentListener =
	         new SparseArray<Interface.OnStartFragmentForResultListener>();
	private Boolean isDestroy = false;
	public static final String CLASS_KEY = "com.solritro.food.pages.WindowFrame.class_key";
	
	/**
	 * Static, so every instance scrolls the pager of the most recently created one.
	 */
	private static MovePager vFilterLayout;
	
	public static String mClass;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps the display awake while this window is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		//禁止自动锁屏

		setContentView(R.layout.window_frame);
		isDestroy = false;
		
		if (getIntent().hasExtra(CLASS_KEY)) {
			mClass = getIntent().getStringExtra(CLASS_KEY);
		}
		
		//判断登录情况
		UserAuth.validToLogin(this);	
		
		initView();
		// mClass is static, so when the intent lacks CLASS_KEY the value from an earlier launch is
		// reused; if none was ever set, no content fragment is added.
		initContentFragment(mClass);
		
		// The pager reports screen moves here, though the three move callbacks are empty.
		vFilterLayout.setmScreenMoveListener(this);
	}
	
	private void initView() {
		vFilterLayout = (MovePager) findViewById(R.id.main_filter);
	}

	//创建头部fragment
	private void initContentFragment(String string) {
		if (!isDestroy) {
			Fragment fragment = null;
				
			if ("ProductEdit".equals(string)) {
			} else if ("PrinterSetting".equals(string)) {
				fragment = new PrinterSetting();
			}
				
			// A null or unmatched name leaves fragment null, so nothing is added or registered.
			if (fragment != null) {
				setFragment(fragment);
				// The cast requires the fragment to implement OnStartFragmentForResultListener.
				mFragmentListener.put(0, (Interface.OnStartFragmentForResultListener) fragment);
			}
		}
	}
	
	//加载头部fragment
	private void setFragment(Fragment fragment) {
		if (! isDestroy) {
			FragmentManager mFm = getFragmentManager();
			FragmentTransaction mFt = mFm.beginTransaction();
				
			mFt.add(R.id.windowFrame_Content, fragment, "fragment_Content");
			mFt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			mFt.addToBackStack(null);
			mFt.commit();
		}
	}
	
	//加载第二层面板的fragment
	private void replaceAttachment(Fragment fragment) {
		if (!isDestroy) {
			int i = 1;
			Bundle bundle = new Bundle();
			// Existing arguments are reused so the caller's keys survive. For example, {"id":5}
			// becomes {"id":5,"index":1}.
			if (fragment.getArguments()!=null && fragment.getArguments() instanceof Bundle) {
				bundle = fragment.getArguments();
			}
			bundle.putInt("index", i);
			fragment.setArguments(bundle);
			
			FragmentManager mFm = getFragmentManager();
			FragmentTransaction mFt = mFm.beginTransaction();
			mFt.replace(R.id.windowFrame_attachment, fragment, "attachment_Content");
			mFt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			mFt.addToBackStack(null);
			mFt.commit();
			// Registers this fragment at index 1, replacing the previous attachment's listener,
			// then snaps the pager from screen 0 to 1.
			mFragmentListener.put(i, (Interface.OnStartFragmentForResultListener) fragment);
			//移动屏幕
			vFilterLayout.snapToScreen(0, i, false);
		}
	}
	
	//加载第三层fragment
	private void replaceThreeFragment(Fragment fragment) {
		if (!isDestroy) {
			int i = 2;
			Bundle bundle = new Bundle();
			if (fragment.getArguments()!=null && fragment.getArguments() instanceof Bundle) {
				bundle = fragment.getArguments();
			}
			// The third level stores its level under "frgIndex", not "index".
			bundle.putInt("frgIndex", i);
			fragment.setArguments(bundle);
			
			FragmentManager mFm = getFragmentManager();
			FragmentTransaction mFt = mFm.beginTransaction();
			mFt.replace(R.id.windowFrame_threeFragment, fragment, "threeFragment_Content");
			mFt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			mFt.addToBackStack(null);
			mFt.commit();
			// Registers at index 2, then snaps the pager from screen 1 to 2.
			mFragmentListener.put(i, (Interface.OnStartFragmentForResultListener) fragment);
			//移动屏幕
			vFilterLayout.snapToScreen(1, i, false);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	private void destroy_2() {
		// After this, onNewFragmentAdd returns false and the pager methods do nothing. Clearing
		// the map drops the fragment references.
		isDestroy = true;
		if (mFragmentListener != null) {
			mFragmentListener.clear();
		}
	}
	
	@Override
	protected void onDestroy() {
		destroy_2();
		
		System.gc();
		
		super.onDestroy();
	}
	
	private void closeSoftInput() {
		  if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
		     InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		     imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		  }
		}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Activity.onTouchEvent only receives touches no view consumed, so tapping empty space
		// hides the keyboard.
		if (event.getAction()==MotionEvent.ACTION_DOWN) {
			closeSoftInput();
		}
		return super.onTouchEvent(event);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b;
		switch (keyCode) {
		// Returning true consumes Back, so the default back action never runs from the key; other
		// keys get default handling.
		case KeyEvent.KEYCODE_BACK:
			b = true;
			break;
		default:
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

	@Override
	public Boolean onNewFragmentAdd(int level, Fragment fragment ) {
		if (isDestroy) {
			return false;
		} else {
			// Levels below 2, including 0 and negatives, go to the attachment slot at index 1, and
			// all others go to index 2. For example, level 1 goes to index 1 and level 5 to index
			// 2.
			if (level<2) {
				replaceAttachment(fragment);
			} else {
				replaceThreeFragment(fragment);
			}
			return true;
		}
	}

	@Override
	public void screenMoveLeft() {
		
	}

	@Override
	public void screenMoveRight() {
		
	}

	@Override
	public void MoveFinish() {
		
	}

	@Override
	public void onBackToFragment(int currentScreen,int index) {
		// Only moves the pager; no data is delivered.
		if (!isDestroy) {
			//移动屏幕
			vFilterLayout.snapToScreen(currentScreen, index, false);
		}
	}

	@Override
	public void onResultToFragment(Bundle bundle, int currentScreen,int index) {
		if (!isDestroy) {
			//传递数据
			if (mFragmentListener.get(index) != null) {
				mFragmentListener.get(index).OnFragmentSetResult(bundle);
			}
			//移动屏幕
			vFilterLayout.snapToScreen(currentScreen, index, false);
		}
	}
}
