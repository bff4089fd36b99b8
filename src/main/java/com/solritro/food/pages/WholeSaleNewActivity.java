/*
 * Hosts a single WholeSaleNew fragment in a fixed-width panel under a custom top bar whose buttons
 * are passed on to that fragment. onCreate binds the bar views, sets which bar items show, then
 * reuses the fragment already in the container or creates one with the intent's PARAMETER bundle.
 * The fragment is cast to the top-bar listener and kept in a static field, so a click on back,
 * confirm, finish or close goes through TopClicks to the matching onXClick method and then to that
 * fragment. The fragment can change the bar afterwards through the public show, hide and set
 * methods.
 */
package com.solritro.food.pages;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solritro.food.pages.lib.BasicActivity;

public class WholeSaleNewActivity extends BasicActivity implements WindowFrameTop.OnWindowFrameTopActionListener {
	public static final String TAG = "WholeSaleNewActivity";
	/**
	 * Intent extra key whose Bundle becomes the new fragment's arguments; it is ignored when a
	 * fragment is restored.
	 */
	public static final String PARAMETER = "com.solritro.food.pages.WholeSaleNewActivity.PARAMETER";
	
	private LinearLayout vMain;
	private Button vBack, vConfirm, vFinish, vClose;
	/**
	 * Static, so it is shared by every instance and holds whichever listener setTopActionListener
	 * received last.
	 */
	private static WindowFrameTop.OnWindowFrameTopActionListener mTopActionListener;
	private TextView vCenterTitle, vCenterTopTitle, vCenterBottomTitle;
	private ProgressBar vCenterRightLoading;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.whole_sale_new_activity);
		isDestroy = false;
		setCanBack(false);
	
		// initView must run first because initWindowTop and initFragment use the views it binds,
		// such as the bar buttons and vMain.
		initView();
		initWindowTop();
		initFragment();
	}
	
	private void initView() {
		vMain			= (LinearLayout) findViewById(R.id.wholeSaleNewActivity_main);
		vBack			= (Button) findViewById(R.id.wholeSaleNewActivity_back);
		vCenterTitle	= (TextView) findViewById(R.id.wholeSaleNewActivity_center);
		vCenterTopTitle	= (TextView) findViewById(R.id.wholeSaleNewActivity_center_top);
		vCenterBottomTitle = (TextView) findViewById(R.id.wholeSaleNewActivity_center_bottom);
		vCenterRightLoading	= (ProgressBar) findViewById(R.id.wholeSaleNewActivity_center_right_loading);
		vConfirm	= (Button) findViewById(R.id.wholeSaleNewActivity_confirm);
		vFinish		= (Button) findViewById(R.id.wholeSaleNewActivity_finish);
		vClose		= (Button) findViewById(R.id.wholeSaleNewActivity_close);
		
		// The title text is set here, and initWindowTop then makes the title visible.
		setCenterTitle(getResources().getString(R.string.wholeSale_new));
		
		// Each listener picks its action from the clicked view's id, so the same class serves all
		// four buttons.
		vBack.setOnClickListener(new TopClicks());
		vConfirm.setOnClickListener(new TopClicks());
		vFinish.setOnClickListener(new TopClicks());
		vClose.setOnClickListener(new TopClicks());
	}
	
	/**************************Top标题栏*/
	public void showBack() {
		vBack.setVisibility(View.VISIBLE);
	}
	public void hideBack() {
		vBack.setVisibility(View.GONE);
	}
	public void showCenterTitle() {
		vCenterTitle.setVisibility(View.VISIBLE);
	}
	public void hideCenterTitle() {
		vCenterTitle.setVisibility(View.GONE);
	}
	public void showCenterTopTitle() {
		vCenterTopTitle.setVisibility(View.VISIBLE);
	}
	public void hideCenterTopTitle() {
		vCenterTopTitle.setVisibility(View.GONE);
	}
	public void showCenterBottomTitle() {
		vCenterBottomTitle.setVisibility(View.VISIBLE);
	}
	public void hideCenterBottomTitle() {
		vCenterBottomTitle.setVisibility(View.GONE);
	}
	public void showConfirm() {
		vConfirm.setVisibility(View.VISIBLE);
	}
	public void hideConfirm() {
		vConfirm.setVisibility(View.GONE);
	}
	public void showFinish() {
		vFinish.setVisibility(View.VISIBLE);
	}
	public void hideFinish() {
		vFinish.setVisibility(View.GONE);
	}
	public void showClose() {
		vClose.setVisibility(View.VISIBLE);
	}
	public void hideClose() {
		vClose.setVisibility(View.GONE);
	}
	public void showCenterRightLoading() {
		vCenterRightLoading.setVisibility(View.VISIBLE);
	}
	public void hideCenterRightLoading() {
		vCenterRightLoading.setVisibility(View.GONE);
	}
	public void setCenterTitle(String t) {
		vCenterTitle.setText(t);
	}
	public void setCenterTopTitle(String t) {
		vCenterTopTitle.setText(t);
	}
	/**************************Top标题栏*/
	
	private class TopClicks implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Ids not listed here are ignored.
			switch (v.getId()) {
			case R.id.wholeSaleNewActivity_back:
				onBackClick();
				break;
			case R.id.wholeSaleNewActivity_confirm:
				onConfirmClick();
				break;
			case R.id.wholeSaleNewActivity_finish:
				onFinishClick();
				break;
			case R.id.wholeSaleNewActivity_close:
				onCloseClick();
				break;
			}
		}
	}
	
	//设置窗口标题栏
	private void initWindowTop() {
		// Starting bar state: only the center title and the close button are visible, and the rest
		// stays hidden until something calls the show methods.
		hideBack();
		showCenterTitle();
		hideCenterTopTitle();
		hideCenterBottomTitle();
		hideCenterRightLoading();
		hideConfirm();
		hideFinish();
		showClose();
	}
	private void initFragment() {
		// After the activity is recreated, the framework has already put the fragment back in the
		// container, so a new WholeSaleNew is created only when none is found.
		Fragment restored = getFragmentManager().findFragmentById(R.id.wholeSaleNewActivity_fragment);
		Fragment fragment = restored != null ? restored : new WholeSaleNew();
		// Only a fresh fragment gets the intent bundle; a restored one keeps its own arguments.
		if (restored == null && getIntent().hasExtra(PARAMETER))
			fragment.setArguments(getIntent().getBundleExtra(PARAMETER));
		int i = WholeSaleNew.PAGE_WIDTH;
		
		// The cast requires the fragment to implement the top-bar listener, or a
		// ClassCastException is thrown. It runs for restored fragments too, so clicks still reach
		// the fragment after recreation.
		setTopActionListener((WindowFrameTop.OnWindowFrameTopActionListener) fragment);
		// A restored fragment is already in the container, so only a new one is added.
		if (restored == null)
			setDefaultFragment(fragment);
		// The width comes from WholeSaleNew.PAGE_WIDTH, is converted by getPixels, and is applied
		// to vMain.
		setPageWidth(i);
	}
	
	/**********************加载fragment*/
	private void addFragment(Fragment fragment, Boolean b) {
		FragmentManager mFm = getFragmentManager();
		FragmentTransaction mFt = mFm.beginTransaction();
		
		// true gives a fade transition and false gives the slide animators; setDefaultFragment
		// always passes true.
		if (b)
			mFt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		else
			mFt.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
		
		// The transaction adds the fragment without a back stack entry.
		mFt.add(R.id.wholeSaleNewActivity_fragment, fragment);
		mFt.commit();
	}
	
	public void setDefaultFragment(Fragment fragment) {
		addFragment(fragment, true);
	}
	/**********************加载fragment*/
	
	//设置top标题栏事件
	public void setTopActionListener(WindowFrameTop.OnWindowFrameTopActionListener listener) {
		mTopActionListener = listener;
	}
	
	//设置窗口宽度
	private void setPageWidth(int i) {
		// Nothing changes once isDestroy is true.
		if (!isDestroy) {
			int w = getPixels(i);
			
			// The cast requires vMain's parent to be a LinearLayout.
			LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) vMain.getLayoutParams();
			lps.width = w;
			vMain.setLayoutParams(lps);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	private void destroy_2() {
		isDestroy = false;
	}
	
	@Override
	protected void onDestroy() {
		destroy_2();
		super.onDestroy();
		System.gc();
	}

	@Override
	public void setResults(Bundle b) {

	}

	@Override
	public void onBackClick() {
		// A click does nothing while no listener has been set.
		if (mTopActionListener != null)
			mTopActionListener.onBackClick();
	}

	@Override
	public void onConfirmClick() {
		if (mTopActionListener != null)
			mTopActionListener.onConfirmClick();
	}

	@Override
	public void onFinishClick() {
		if (mTopActionListener != null)
			mTopActionListener.onFinishClick();
	}

	@Override
	public void onCloseClick() {
		if (mTopActionListener != null)
			mTopActionListener.onCloseClick();
	}

	@Override
	public void onTitle() {

	}

	@Override
	public String getClassName() {
		return TAG;
	}

}
