/*
 * Side menu for membership administration with five radio buttons: management, member type, count
 * card, balance payment settings and report. Once the activity exists, it reads an optional
 * class_key intent extra into the static mClass, binds the buttons, signals the host through
 * onLeftMenuFinish and checks the entry for that key. The host can then move the check by key or
 * by view id.
 */
package com.solritro.food.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.OnLeftMenuListener;

public class LeftMenuMenbershipManagement extends BasicFragment implements
		OnLeftMenuListener.setMenuOnInterface {

	// 会员管理
	public static String CLASS_MEMBERSHIP_MANAGEMENT = "MembershipManagement";
	// 批次卡会员类型
	public static String CLASS_MEMBERSHIP_TYPE = "MembershipType";
	// 次数卡管理
	public static String CLASS_MEMBERSHIP_CI_SHU_CA = "MembershipCiShuKa";
	// 余额支付设置
	public static String CLASS_MEMBERSHIP_YU_E_ZHI_FU = "MembershipYuEZhiFu";
	// 会员报表 
	public static String CLASS_MEMBERSHIP_REPORT = "MembershipReport";

	/**
	 * Static key shared by all instances of this menu and read on each activity creation.
	 */
	public static String mClass = CLASS_MEMBERSHIP_MANAGEMENT;

	private OnLeftMenuListener mLeftMenuListener;

	private RadioButton LeftMenu_membership_management;
	private RadioButton LeftMenu_menbership_type;
	private RadioButton LeftMenu_menbership_cishuka;
	private RadioButton LeftMenu_menbership_yuezhifu;
	private RadioButton LeftMenu_menbership_report;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.left_menu_membership_management,
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The cast fails with ClassCastException if the host activity does not implement
		// OnLeftMenuListener.
		mLeftMenuListener = (OnLeftMenuListener) getActivity();

		if (getActivity().getIntent().hasExtra(
				Main.class.getName() + ".class_key")) {
			mClass = getActivity().getIntent().getStringExtra(
					Main.class.getName() + ".class_key");
		}

		// Binding must happen before setMenuOn, which calls setChecked on these fields directly.
		initView();

		mLeftMenuListener.onLeftMenuFinish();

		setMenuOn(mClass);
	}

	private void initView() {

		// Each field takes the same name as the layout id it is bound to.
		LeftMenu_membership_management = (RadioButton) getActivity()
				.findViewById(R.id.LeftMenu_membership_management);

		LeftMenu_menbership_type = (RadioButton) getActivity().findViewById(
				R.id.LeftMenu_menbership_type);

		LeftMenu_menbership_cishuka = (RadioButton) getActivity().findViewById(
				R.id.LeftMenu_menbership_cishuka);

		LeftMenu_menbership_yuezhifu = (RadioButton) getActivity()
				.findViewById(R.id.LeftMenu_menbership_yuezhifu);

		LeftMenu_menbership_report = (RadioButton) getActivity().findViewById(
				R.id.LeftMenu_menbership_report);
	}

	@Override
	public void setMenuOn(String className) {
		// Each of the five keys checks its own button; any other key, including one meant for
		// another menu, falls back to management.
		if (className.equals(CLASS_MEMBERSHIP_MANAGEMENT))
			LeftMenu_membership_management.setChecked(true);
		else if (className.equals(CLASS_MEMBERSHIP_TYPE))
			LeftMenu_menbership_type.setChecked(true);
		else if (className.equals(CLASS_MEMBERSHIP_CI_SHU_CA))
			LeftMenu_menbership_cishuka.setChecked(true);
		else if (className.equals(CLASS_MEMBERSHIP_YU_E_ZHI_FU))
			LeftMenu_menbership_yuezhifu.setChecked(true);
		else if (className.equals(CLASS_MEMBERSHIP_REPORT))
			LeftMenu_menbership_report.setChecked(true);
		else
			LeftMenu_membership_management.setChecked(true);
		// Runs after whichever branch was taken, so the static key always reads management once
		// this returns. A later instance started without the extra therefore opens on management,
		// not on the last entry shown.
		mClass = CLASS_MEMBERSHIP_MANAGEMENT;
	}

	@Override
	public void setMenuOn(int id) {
		// Only the management, type and balance-payment ids are handled; the count-card and report
		// ids, like any other id, leave the buttons unchanged.
		switch (id) {
		case R.id.LeftMenu_membership_management:
			LeftMenu_membership_management.setChecked(true);
			LeftMenu_membership_management.setSelected(true);
			break;
		case R.id.LeftMenu_menbership_type:
			LeftMenu_menbership_type.setChecked(true);
			LeftMenu_menbership_type.setSelected(true);
			break;
		case R.id.LeftMenu_menbership_yuezhifu:
			LeftMenu_menbership_yuezhifu.setChecked(true);
			LeftMenu_menbership_yuezhifu.setSelected(true);
			break;
		}
	}
}
