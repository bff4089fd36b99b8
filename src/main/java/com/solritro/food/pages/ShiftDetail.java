/*
 * Read-only page that shows one shift record passed in the fragment arguments under
 * "shift_detail". Each of ten shift fields is copied into its text view, and the back action
 * closes the hosting activity with a slide-out animation.
 */
package com.solritro.food.pages;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solritro.food.pages.lib.BasicFragment;

/**
 * 班次详情：显示交班管理列表传来的班次("shift_detail")
 */
public class ShiftDetail extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
	public static final String TAG = "ShiftDetail";

	/**
	 * KEYS and IDS are parallel: the value under KEYS[i] goes into the view IDS[i], so both arrays
	 * must keep the same length and order.
	 */
	private static final String[] KEYS = {"sf_operuser", "sf_nextuser", "sf_shiftno", "sf_curtime", "sf_shifttime",
			"sf_invoice", "sf_cashamount", "sf_bankamount", "sf_disamount", "sf_allamount"};
	private static final int[] IDS = {R.id.shiftDetail_operuser, R.id.shiftDetail_nextuser, R.id.shiftDetail_shiftno,
			R.id.shiftDetail_curtime, R.id.shiftDetail_shifttime, R.id.shiftDetail_invoice, R.id.shiftDetail_cash_fee,
			R.id.shiftDetail_bank_fee, R.id.shiftDetail_discount_fee, R.id.shiftDetail_all_fee};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.shift_detail, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		// With no arguments or no "shift_detail" entry, the views keep whatever text the layout
		// gives them.
		ContentValues shift = getArguments() != null ? (ContentValues) getArguments().getParcelable("shift_detail") : null;
		if (shift == null) return;
		for (int i = 0; i < KEYS.length; i++) {
			// A null or empty value is shown as "--", so a shift that was never handed over still
			// fills every field.
			String value = shift.getAsString(KEYS[i]);
			((TextView) getActivity().findViewById(IDS[i])).setText(value == null || value.equals("") ? "--" : value);
		}
	}

	@Override
	public String getClassName() {
		return TAG;
	}

	@Override
	public void setResults(Bundle b) {
	}

	@Override
	public void onTitle() {
	}

	@Override
	public void onBackClick() {
		// The isDestroy guard keeps a late click from touching an activity that is already being
		// torn down.
		if (!isDestroy) {
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		}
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
	public void onDestroy() {
		isDestroy = true;
		super.onDestroy();
	}
}
