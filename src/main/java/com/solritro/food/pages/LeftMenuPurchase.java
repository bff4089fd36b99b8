/*
 * Side menu for the purchase module with purchase and supplier radio buttons, each shown only when
 * its bit is set in the user's purchase permission mask. onActivityCreated reads an optional
 * class_key extra into the static mClass, binds the buttons and applies their visibility. It then
 * calls onLeftMenuFinish on the host and checks a permitted entry. After that, setMenuOn(int) lets
 * the host check a button by view id.
 */
package com.solritro.food.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.solritro.food.inc.Commission;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.OnLeftMenuListener;

public class LeftMenuPurchase extends BasicFragment implements
		OnLeftMenuListener.setMenuOnInterface {

	public static String CLASS_PURCHASE = "Purchase";
	public static String CLASS_SUPPLIER = "Supplier";

	/**
	 * Static, so the last key persists across instances whenever the launching intent lacks the
	 * class_key extra.
	 */
	public static String mClass = CLASS_PURCHASE;

	private OnLeftMenuListener mLeftMenuListener;

	private RadioButton vMenuPurchase;
	private RadioButton vMenuSupplier;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.left_menu_purchase, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The cast throws ClassCastException if the host activity does not implement
		// OnLeftMenuListener.
		mLeftMenuListener = (OnLeftMenuListener) getActivity();

		if (getActivity().getIntent().hasExtra(
				Main.class.getName() + ".class_key")) {
			mClass = getActivity().getIntent().getStringExtra(
					Main.class.getName() + ".class_key");
		}

		// Binding and visibility must be done before setMenuOn, which touches both buttons
		// directly.
		initView();

		mLeftMenuListener.onLeftMenuFinish();

		setMenuOn(mClass);
	}

	private void initView() {

		vMenuPurchase = (RadioButton) getActivity().findViewById(
				R.id.LeftMenu_purchase);
		vMenuSupplier = (RadioButton) getActivity().findViewById(
				R.id.LeftMenu_supplier);
		
		showView();
	}
	
	private void showView(){
		
		Bundle LoginInfo = UserAuth.getLoginInfo();
		
		// Bundle.getInt returns 0 for a missing key, so without the purchase module entry both
		// buttons are hidden.
		int purchasePermission = LoginInfo.getInt(Commission.MODULE_ID_PURCHASE + "");
		
		if((purchasePermission & Commission.PURCHASE_NEW) > 0){
			vMenuPurchase.setVisibility(View.VISIBLE);
		}else{
			vMenuPurchase.setVisibility(View.GONE);
		}
		
		if((purchasePermission & Commission.PURCHASE_SUPPLIER) > 0){
			vMenuSupplier.setVisibility(View.VISIBLE);
		}else{
			vMenuSupplier.setVisibility(View.GONE);
		}
		
	}

	@Override
	public void setMenuOn(String className) {
		Bundle LoginInfo = UserAuth.getLoginInfo();
		
		int purchasePermission = LoginInfo.getInt(Commission.MODULE_ID_PURCHASE + "");
		
		// A requested key wins only when its bit is set; otherwise purchase, then supplier, is
		// checked if permitted. For example, key Supplier without PURCHASE_SUPPLIER but with
		// PURCHASE_NEW checks purchase, and with neither bit set nothing is checked.
		if (className.equals(CLASS_PURCHASE) && ((purchasePermission & Commission.PURCHASE_NEW) > 0))
			vMenuPurchase.setChecked(true);
		else if (className.equals(CLASS_SUPPLIER) && ((purchasePermission & Commission.PURCHASE_SUPPLIER) > 0))
			vMenuSupplier.setChecked(true);
		else if((purchasePermission & Commission.PURCHASE_NEW) > 0)
			vMenuPurchase.setChecked(true);
		else if((purchasePermission & Commission.PURCHASE_SUPPLIER) > 0)
			vMenuSupplier.setChecked(true);
	}

	@Override
	public void setMenuOn(int id) {
		// Checks and selects the matching button without consulting the permission mask; other ids
		// are ignored.
		switch (id) {
		case R.id.LeftMenu_purchase:
			vMenuPurchase.setSelected(true);
			vMenuPurchase.setChecked(true);
			break;
		case R.id.LeftMenu_supplier:
			vMenuSupplier.setChecked(true);
			vMenuSupplier.setSelected(true);
			break;

		}
	}
}
