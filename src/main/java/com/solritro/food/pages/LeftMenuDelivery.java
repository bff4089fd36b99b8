/*
 * Side menu for the delivery section with picking, transfer and reserve radio buttons and no
 * permission filtering. When the activity is created it reads the class_key intent extra into the
 * static mClass, binds the buttons, notifies the host through onLeftMenuFinish, then checks the
 * matching entry; the host may later call either setMenuOn overload.
 */
package com.solritro.food.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.OnLeftMenuListener;

public class LeftMenuDelivery extends BasicFragment implements OnLeftMenuListener.setMenuOnInterface {

	public static String CLASS_PICKING = "Picking";
	/**
	 * The value differs from the chain menu's Transfer key, so a Transfer key reaching this menu
	 * falls back to picking.
	 */
	public static String CLASS_TRANSFER = "TransferDelivery";
	public static String CLASS_RESERVE = "Reserve";

	/**
	 * Static and shared across instances; it keeps the last key read from an intent until another
	 * extra replaces it.
	 */
	public static String mClass = CLASS_PICKING;

	private OnLeftMenuListener mLeftMenuListener;

	private RadioButton vMenuPicking;
	private RadioButton vMenuTransfer;
	private RadioButton vMenuReserve;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.left_menu_delivery, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mLeftMenuListener = (OnLeftMenuListener) getActivity();
		
		if (getActivity().getIntent().hasExtra(
				Main.class.getName() + ".class_key")) {
			mClass = getActivity().getIntent().getStringExtra(
					Main.class.getName() + ".class_key");
		}

		// Must come before setMenuOn, which uses the bound buttons without null checks.
		initView();

		mLeftMenuListener.onLeftMenuFinish();
		
		setMenuOn(mClass);
	}

	private void initView() {

		vMenuPicking = (RadioButton) getActivity().findViewById(
				R.id.LeftMenu_picking);
		vMenuTransfer = (RadioButton) getActivity().findViewById(
				R.id.LeftMenu_transferDelivery);

		vMenuReserve = (RadioButton) getActivity().findViewById(
				R.id.LeftMenu_reserve);

	}

	@Override
	public void setMenuOn(String mClass) {
		// Unknown keys fall back to picking. A null mClass, possible if the extra is not a String,
		// throws NullPointerException at equals.
		if (mClass.equals(CLASS_PICKING))
			vMenuPicking.setChecked(true);
		else if (mClass.equals(CLASS_TRANSFER))
			vMenuTransfer.setChecked(true);
		else if (mClass.equals(CLASS_RESERVE))
			vMenuReserve.setChecked(true);
		else
			vMenuPicking.setChecked(true);
	}

	@Override
	public void setMenuOn(int id) {
		// Checks and marks selected the button with the given id; any other id does nothing.
		switch (id) {
		case R.id.LeftMenu_picking:
			vMenuPicking.setChecked(true);
			vMenuPicking.setSelected(true);
			break;
		case R.id.LeftMenu_transferDelivery:
			vMenuTransfer.setChecked(true);
			vMenuTransfer.setSelected(true);
			break;
		case R.id.LeftMenu_reserve:
			vMenuReserve.setChecked(true);
			vMenuReserve.setSelected(true);
			break;
		
		}
	}
}
