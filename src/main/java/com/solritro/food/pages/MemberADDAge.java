/*
 * Shows a single-choice list of three age ranges and sends the chosen entry back to the fragment
 * that opened it. onActivityCreated builds one row per range under the "tvContent" key, hands the
 * rows to setData along with positon, then sets the window title. Back, confirm and finish taps
 * from the top frame all go through performBack. performBack either delivers a result Bundle to
 * the caller named in the arguments and shows that caller, or finishes the activity when no caller
 * is named.
 */
package com.solritro.food.pages;

import android.app.Fragment;
import android.content.ContentValues;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.solritro.food.pages.WindowFrameTop.OnWindowFrameTopActionListener;

import java.util.ArrayList;
import java.util.List;

public class MemberADDAge extends MemberTool implements
		OnWindowFrameTopActionListener {

	/**
	 * Key for the selected row index in the result Bundle; its value is the same string as
	 * MemberADDPeriod.TAG.
	 */
	public static final String TAG = "MemberADDPeriod";
	/**
	 * Key for the selected text in the result Bundle; it holds the same string as
	 * MemberADDPeriod.ADD_PERIOD.
	 */
	public static String ADD_AGE = "mmPeriod";
	private List<ContentValues> list;

	String[] ageRanges = { "0-20", "20-40", "40-60" };
	/**
	 * Never reassigned in this class, so setData always receives -1 from here.
	 */
	private int positon = -1;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		list = new ArrayList<ContentValues>();
		for (int i = 0; i < ageRanges.length; i++) {
			ContentValues values = new ContentValues();
			values.put("tvContent", ageRanges[i]);
			list.add(values);
		}
		setData(list, positon);
		Log.d("son--Age","----->>.");
		onTitle();
	}

	/**
	 * isBack true (a back tap) returns to the caller without a selection; false adds the row index
	 * under TAG and the text under ADD_AGE. The caller class comes from the CLASS_KEY argument,
	 * and a null or empty value closes the activity with the right-slide exit animation instead.
	 */
	private void performBack(boolean isBack) {
		if (!isDestroy) {
			closeShoftInputMode();
			int position = getPositions();
			String str = getContent();
			String backClass = null;
			if (getArguments() != null
					&& getArguments().containsKey(
							"com.solritro.food.pages.WindowActivity.CLASS_KEY")) {
				backClass = getArguments().getString(
						"com.solritro.food.pages.WindowActivity.CLASS_KEY");
			}
			if (backClass != null && !backClass.equals("")) {
				// The fragment returned here must implement OnWindowFrameTopActionListener, or the
				// cast before setResults throws ClassCastException.
				Fragment frag = ((WindowActivity) getActivity())
						.getFragment(backClass);
				
				// getArguments is non-null at this point, because backClass can only be set when
				// the arguments exist.
				Bundle args = new Bundle();
				args.putString(
						"com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY",
						getArguments().getString(
								"com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
				if (!isBack) {
					args.putInt(TAG, position);
					args.putString(ADD_AGE, str);
				}
				((OnWindowFrameTopActionListener) frag)
						.setResults(args);
				((WindowActivity) getActivity()).showFragment(
						frag,
						true,
						getArguments().getString(
								"com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
			} else {
				getActivity().finish();
				getActivity().overridePendingTransition(0,
						R.anim.goout_right);
			}
		}
	}

	@Override
	public void onBackClick() {
		if (!isDestroy && getActivity() != null) {
			performBack(true);
		}
	}

	@Override
	public void onConfirmClick() {
		if (!isDestroy && getActivity() != null) {
			performBack(false);
		}
	}

	/**
	 * Close taps do nothing on this page.
	 */
	@Override
	public void onCloseClick() {

	}

	@Override
	public void onFinishClick() {
		if (!isDestroy && getActivity() != null) {
			performBack(false);
		}
	}

	@Override
	public void setResults(Bundle results) {

	}

	@Override
	public void onTitle() {
		if (!isDestroy && getActivity() != null) {
			((TextView) getActivity().findViewById(R.id.windowTop_center))
					.setText(getResources()
							.getString(R.string.member_window_age));
		}
	}

	@Override
	public String getClassName() {
		return "MemberADDAge";
	}
}
