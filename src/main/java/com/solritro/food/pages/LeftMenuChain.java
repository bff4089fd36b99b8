/*
 * Builds the chain-module side menu. It inflates its layout and finds three radio buttons in the
 * host activity. It hides each button whose bit is missing from the logged-in user's chain
 * permission mask, then checks the entry named by the static mClass. The host activity must
 * implement OnLeftMenuListener. It is told through onLeftMenuFinish once the buttons exist and
 * before the first selection, and it can later call either setMenuOn overload to move the check.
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

public class LeftMenuChain extends BasicFragment implements OnLeftMenuListener.setMenuOnInterface {

	public static String CLASS_SHOPS = "Shops";
	public static String CLASS_NEWSHOP = "NewShop";
	public static String CLASS_STAFF = "Staff";
	public static String CLASS_PICKING = "Picking";
	public static String CLASS_TRANSFER = "Transfer";
	public static String CLASS_INVENTORY = "Inventory";
	public static String CLASS_REPORT = "Report";
	public static String CLASS_ADVANCEDSEARCH = "AdvancedSearch";

	/**
	 * Static, so the last key outlives this fragment instance; when the launching intent has no
	 * class_key extra, the value left by an earlier instance, or the default Shops, is used.
	 */
	public static String mClass = CLASS_SHOPS;

	private OnLeftMenuListener mLeftMenuListener;

	private RadioButton vMenuShops;
	private RadioButton vMenuStaff;
	private RadioButton vMenuNewShop;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.left_menu_chain, container, false);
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

		// Buttons must be bound before setMenuOn runs, because both overloads use the fields
		// without null checks.
		initView();

		mLeftMenuListener.onLeftMenuFinish();

		setMenuOn(mClass);
	}

	private void initView() {

		vMenuShops = (RadioButton) getActivity().findViewById(
				R.id.LeftMenu_shops);
		vMenuStaff = (RadioButton) getActivity().findViewById(
				R.id.LeftMenu_chainstaff);
		vMenuNewShop = (RadioButton) getActivity().findViewById(
				R.id.LeftMenu_newshop);
		
		
		showView();
	}
	
	private void showView(){
		Bundle LoginInfo = UserAuth.getLoginInfo();
		
		// Bundle.getInt returns 0 for a missing key, so a login bundle without the chain module
		// entry hides all three entries.
		int chainPermission = LoginInfo.getInt(Commission.MODULE_ID_CHAIN + "");
		
		if((chainPermission & Commission.CHAIN_STORES) > 0){
			vMenuShops.setVisibility(View.VISIBLE);
		}else{
			vMenuShops.setVisibility(View.GONE);
		}
		
		if((chainPermission & Commission.CHAIN_NEW_STORE) > 0){
			vMenuNewShop.setVisibility(View.VISIBLE);
		}else{
			vMenuNewShop.setVisibility(View.GONE);
		}
		
		if((chainPermission & Commission.CHAIN_STAFF) > 0){
			vMenuStaff.setVisibility(View.VISIBLE);
		}else{
			vMenuStaff.setVisibility(View.GONE);
		}

	}

	@Override
	public void setMenuOn(String mClass) {
	
		Bundle LoginInfo = UserAuth.getLoginInfo();
		
		int chainPermission = LoginInfo.getInt(Commission.MODULE_ID_CHAIN + "");
	
		// A requested key is honored only if its permission bit is set; otherwise the first
		// permitted entry in the order shops, new shop, staff is checked. For example, key Shops
		// with only CHAIN_STAFF set falls through to staff, and with no bits set nothing is
		// checked.
		if (mClass.equals(CLASS_SHOPS) && ((chainPermission & Commission.CHAIN_STORES) > 0) ) {
			vMenuShops.setChecked(true);
		}else if (mClass.equals(CLASS_NEWSHOP) && ((chainPermission & Commission.CHAIN_NEW_STORE) > 0)) {
			vMenuNewShop.setChecked(true);
		}else if (mClass.equals(CLASS_STAFF) && ((chainPermission & Commission.CHAIN_STAFF) > 0)) {
			vMenuStaff.setChecked(true);
		}else if((chainPermission & Commission.CHAIN_STORES) > 0){
			vMenuShops.setChecked(true);
		}else if((chainPermission & Commission.CHAIN_NEW_STORE) > 0){
			vMenuNewShop.setChecked(true);
		}else if((chainPermission & Commission.CHAIN_STAFF) > 0){
			vMenuStaff.setChecked(true);
		}
	}

	@Override
	public void setMenuOn(int id) {
		// Unlike the string overload, this skips the permission test; ids outside the three cases
		// change nothing.
		switch (id) {
		case R.id.LeftMenu_shops:
			vMenuShops.setChecked(true);
			vMenuShops.setSelected(true);
			break;
		case R.id.LeftMenu_newshop:
			vMenuNewShop.setChecked(true);
			vMenuNewShop.setSelected(true);
			break;
		case R.id.LeftMenu_chainstaff:
			vMenuStaff.setChecked(true);
			vMenuStaff.setSelected(true);
			break;
		}
	}

}
