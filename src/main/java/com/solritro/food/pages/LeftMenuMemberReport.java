/*
 * Side menu for member reports. It binds recharge, consumption and statistics radio buttons from
 * the host activity and checks one according to the key in the static mClass, which the launching
 * intent's class_key extra can override. At startup it binds the buttons, notifies the host
 * through onLeftMenuFinish, then applies the key. The int overload lets the host check a button by
 * view id.
 */
package com.solritro.food.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.OnLeftMenuListener;

public class LeftMenuMemberReport extends BasicFragment implements
		OnLeftMenuListener.setMenuOnInterface {

	public static String CLASS_RECHARGE = "recharge";
	public static String CLASS_CONSUMPTION = "consumption";
	public static String CLASS_STAFF = "Staff";

	/**
	 * The default key Staff maps to the statistics button in setMenuOn(String).
	 */
	public static String mClass = CLASS_STAFF;

	private OnLeftMenuListener mLeftMenuListener;

	private RadioButton vMenuRecharge;
	private RadioButton vMenuConsumption;
	private RadioButton vMenuStatistics;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.left_menu_member_report, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Throws ClassCastException unless the host activity implements OnLeftMenuListener.
		mLeftMenuListener = (OnLeftMenuListener) getActivity();

		if (getActivity().getIntent().hasExtra(
				Main.class.getName() + ".class_key")) {
			mClass = getActivity().getIntent().getStringExtra(
					Main.class.getName() + ".class_key");
		}

		// The buttons must exist before setMenuOn dereferences them below.
		initView();

		mLeftMenuListener.onLeftMenuFinish();

		setMenuOn(mClass);
	}

	private void initView() {
		vMenuRecharge = (RadioButton) getActivity().findViewById(
				R.id.LeftMenu_member_recharge);
		vMenuConsumption = (RadioButton) getActivity().findViewById(
				R.id.LeftMenu_member_consumption);
		vMenuStatistics = (RadioButton) getActivity().findViewById(
				R.id.LeftMenu_member_statistics);
	}

	@Override
	public void setMenuOn(String mClass) {
		// Keys map as follows: recharge to recharge, Staff to statistics, consumption to
		// consumption. Any other key, such as Shops, checks recharge.
		if (mClass.equals(CLASS_RECHARGE))
			vMenuRecharge.setChecked(true);
		else if (mClass.equals(CLASS_STAFF))
			vMenuStatistics.setChecked(true);
		else if (mClass.equals(CLASS_CONSUMPTION))
			vMenuConsumption.setChecked(true);
		else
			vMenuRecharge.setChecked(true);
	}

	@Override
	public void setMenuOn(int id) {
		// Matches the ids LeftMenu_shopstaff, LeftMenu_shopreserve and LeftMenu_shopreport,
		// mapping them to statistics, recharge and consumption in that order; other ids leave the
		// buttons unchanged.
		switch (id) {
		case R.id.LeftMenu_shopstaff:
			vMenuStatistics.setChecked(true);
			vMenuStatistics.setSelected(true);
			break;
		case R.id.LeftMenu_shopreserve:
			vMenuRecharge.setChecked(true);
			vMenuRecharge.setSelected(true);
			break;
		case R.id.LeftMenu_shopreport:
			vMenuConsumption.setChecked(true);
			vMenuConsumption.setSelected(true);
			break;

		}
	}
}
