/*
 * Shows the scanner settings screen inside a window that has a top frame bar. When the activity is
 * created it clears the isDestroy flag and sets the bar's title; the back action finishes the
 * activity with a slide-out animation, and the other frame actions do nothing.
 */
package com.solritro.food.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solritro.food.pages.lib.BasicFragment;

public class ScannerSetting extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener{

	public static final int PAGE_WIDTH = 615;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.scanner_setting, container, false);	
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Cleared here because onDestroyView sets it, and the fragment can create its view again.
		isDestroy = false;
		
		onTitle();
		
	}
	
	@Override
	public void onDestroyView() {
		
		isDestroy = true;
		
		super.onDestroyView();
	};
	
	@Override
	public void setResults(Bundle bundle) {
		
	}

	@Override
	public void onBackClick() {
		if(isDestroy || getActivity() == null){return;}
		
		getActivity().finish();
		// No enter animation is used (0), and the closing activity leaves with the goout_right
		// animation.
		getActivity().overridePendingTransition(0, R.anim.goout_right);
	}

	@Override
	public void onConfirmClick() {
		
	}

	@Override
	public void onFinishClick() {
		
	}

	@Override
	public void onCloseClick() {
	
	}

	@Override
	public void onTitle() {
		if(isDestroy || getActivity() == null){return;}
		
		// The title view belongs to the activity's top frame, so it is looked up through the
		// activity, not through this fragment's view.
		TextView title = (TextView)getActivity().findViewById(R.id.windowTop_center);
		
		title.setText(getResources().getString(R.string.scannerSetting_title));
	}

	@Override
	public String getClassName() {
		return "ScannerSetting";
	}

	
	
}
