/*
 * Shows a single-choice list of seven period labels and returns the chosen one to the page that
 * opened it. Rows are built in onActivityCreated under "tvContent" and passed to setData with
 * positon, and the title is set afterwards. Only onFinishClick sends a selection back; onBackClick
 * returns without one, and confirm and close taps do nothing. performBack routes the result to the
 * caller fragment named in the CLASS_KEY argument, or finishes the activity when that argument is
 * missing or empty.
 */
package com.solritro.food.pages;

import android.app.Fragment;
import android.content.ContentValues;
import android.os.Bundle;
import android.widget.TextView;

import com.solritro.food.pages.WindowFrameTop.OnWindowFrameTopActionListener;

import java.util.ArrayList;
import java.util.List;

public class MemberADDPeriod extends MemberTool implements
		OnWindowFrameTopActionListener {
	/**
	 * Key for the selected index in the result Bundle; MemberADDAge.TAG holds the same string.
	 */
	public static final String TAG = "MemberADDPeriod";
	/**
	 * Key for the selected label; MemberADDAge.ADD_AGE holds the same string.
	 */
	public static String ADD_PERIOD = "mmPeriod";
	private List<ContentValues> list;
	/**
	 * Labels are listed in this order, one row each.
	 */
	String[] date = { "一天", "一周", "半个月", "一个月", "三个月", "半年", "一年" };
	private int positon = -1;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		list = new ArrayList<ContentValues>();
		for (int i = 0; i < date.length; i++) {
			ContentValues values = new ContentValues();
			values.put("tvContent", date[i]);
			list.add(values);
		}
		setData(list, positon);
		onTitle();
	}

	/**
	 * With isBack true both result entries are skipped, so the caller receives a Bundle holding
	 * only CLASS_REPLACE_KEY.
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
				Fragment frag = ((WindowActivity) getActivity())
						.getFragment(backClass);
				
				// The CLASS_REPLACE_KEY value is copied into the result and also passed to
				// showFragment as its third argument.
				Bundle args = new Bundle();
				args.putString(
						"com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY",
						getArguments().getString(
								"com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
				if (!isBack) {
					args.putInt(TAG, position);
					args.putString(ADD_PERIOD, str);
				}
				((OnWindowFrameTopActionListener) frag)
						.setResults(args);
				((WindowActivity) getActivity()).showFragment(
						frag,
						true,
						getArguments().getString(
								"com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
			} else {
				// Reached when no caller was named; overridePendingTransition follows finish so
				// the right-slide exit animation applies to this close.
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

	/**
	 * Confirm taps are ignored here; a selection is only sent through onFinishClick.
	 */
	@Override
	public void onConfirmClick() {

	}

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
					.setText(getResources().getString(
							R.string.member_window_schual));
		}
	}

	@Override
	public String getClassName() {
		return "MemberADDPeriod";
	}
}
