/*
 * Builds the shop detail side menu of two buttons, staff and report, and checks one of them from a
 * section name that may come from the host activity's intent. The name is kept in the static
 * mClass, and the buttons are found through the activity once it exists. No permission check is
 * applied, so both buttons keep the layout's visibility.
 */
package com.solritro.food.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.OnLeftMenuListener;

public class LeftMenuShopDetail extends BasicFragment implements OnLeftMenuListener.setMenuOnInterface {

	public static String CLASS_RESERVE = "Reserve";
	public static String CLASS_REPORT = "Report";
	public static String CLASS_STAFF = "Staff";
	/**
	 * Static and shared by every instance. CLASS_RESERVE has no branch in setMenuOn(String), so
	 * "Reserve" checks staff.
	 */
	public static String mClass = CLASS_STAFF;

	private OnLeftMenuListener mLeftMenuListener;

	private RadioButton vMenuReport;
	private RadioButton vMenuStaff;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.left_menu_shopdetail, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Throws ClassCastException if the host activity does not implement OnLeftMenuListener.
		mLeftMenuListener = (OnLeftMenuListener) getActivity();
		if (getActivity().getIntent().hasExtra("com.solritro.food.pages.Main.class_key")) {
			mClass = getActivity().getIntent().getStringExtra("com.solritro.food.pages.Main.class_key");
		}
		// Fields must be filled before setMenuOn below dereferences them.
		initView();
		mLeftMenuListener.onLeftMenuFinish();
		setMenuOn(mClass);
	}

	private void initView() {
		vMenuReport = (RadioButton) getActivity().findViewById(
				R.id.LeftMenu_shopreport);
		vMenuStaff = (RadioButton) getActivity().findViewById(
				R.id.LeftMenu_shopstaff);
	}


	@Override
	public void setMenuOn(String mClass) {

		if (mClass.equals(CLASS_STAFF)) {
			vMenuStaff.setChecked(true);
		} else if (mClass.equals(CLASS_REPORT)) {
			vMenuReport.setChecked(true);
		} else {
			vMenuStaff.setChecked(true);
		}

	}

	@Override
	public void setMenuOn(int id) {
		// Sets both checked and selected; ids other than these two change nothing.
		switch (id) {
		case R.id.LeftMenu_shopstaff:
			vMenuStaff.setChecked(true);
			vMenuStaff.setSelected(true);
			break;
		case R.id.LeftMenu_shopreport:
			vMenuReport.setChecked(true);
			vMenuReport.setSelected(true);
			break;

		}
	}

}
