/*
 * Builds the sales section's side menu. It hides the sales and returns buttons the user lacks
 * permission for and checks the button named by an optional section value from the activity's
 * intent, stored in the static mClass. Permissions come from the login Bundle under the sales
 * module id as a string and are tested flag by flag with a bitwise AND. setMenuOn(int) also
 * handles four buttons that have no field by looking them up by id.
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

public class LeftMenuSales extends BasicFragment implements OnLeftMenuListener.setMenuOnInterface {

	public static String CLASS_SALES = "Sales";
	public static String CLASS_MEMBER = "Member";
	public static String CLASS_RETURNS = "ReturnsOrExchanges";
	public static String CLASS_SALESORDER = "SalesOrder";
	public static String CLASS_SHIFT = "ShiftManager";
	/**
	 * Static and shared by every instance; it keeps its last value when a later intent lacks the
	 * extra.
	 */
	public static String mClass = CLASS_SALES;

	private OnLeftMenuListener mLeftMenuListener;

	private RadioButton vMenuSales;
	private RadioButton vMenuMember;
	private RadioButton vMenuReturnsOrExchanges;
	private RadioButton vMenuSalesOrder;
	private RadioButton vMenuShiftManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.left_menu_sales, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Throws ClassCastException if the host activity does not implement OnLeftMenuListener.
		mLeftMenuListener = (OnLeftMenuListener) getActivity();
		if (getActivity().getIntent().hasExtra("com.solritro.food.pages.Main.class_key")) {
			mClass = getActivity().getIntent().getStringExtra("com.solritro.food.pages.Main.class_key");
		}
		// Finds the buttons and applies visibility before setMenuOn below, which dereferences the
		// fields.
		initView();
		mLeftMenuListener.onLeftMenuFinish();
		setMenuOn(mClass);
	}

	private void initView() {
		vMenuSales = (RadioButton) getActivity().findViewById(
				R.id.LeftMenu_sales);
		vMenuMember = (RadioButton) getActivity()
				.findViewById(R.id.LeftMenu_member);
		vMenuReturnsOrExchanges = (RadioButton) getActivity().findViewById(
				R.id.LeftMenu_returns);
		vMenuSalesOrder = (RadioButton) getActivity().findViewById(
				R.id.LeftMenu_salesOrder);
		vMenuShiftManager = (RadioButton) getActivity().findViewById(
				R.id.LeftMenu_shift);
		
		showView();
	}
	
	 private void showView(){
	    	// A missing module entry makes getInt return 0, hiding both buttons. The member, sales
	    	// order and shift buttons are not touched here, so they keep the visibility the layout
	    	// gives them.
	    	Bundle LoginInfo = UserAuth.getLoginInfo();
	    	int salesPermission = LoginInfo.getInt(Commission.MODULE_ID_SALES+"");
	    	
			if( (salesPermission & Commission.SALES_SALE ) > 0)  vMenuSales.setVisibility(View.VISIBLE);
			else vMenuSales.setVisibility(View.GONE);
			
			if( (salesPermission & Commission.SALES_RETURN_EXCHANGES )  > 0)  vMenuReturnsOrExchanges.setVisibility(View.VISIBLE);
			else vMenuReturnsOrExchanges.setVisibility(View.GONE);

	    }

	@Override
	public void setMenuOn(String className) {

		Bundle LoginInfo = UserAuth.getLoginInfo();
    	int salesPermission = LoginInfo.getInt(Commission.MODULE_ID_SALES+"");

		if (className.equals(CLASS_SALES) && (salesPermission & Commission.SALES_SALE )>0) {
			vMenuSales.setChecked(true);
		} else if (className.equals(CLASS_MEMBER) && (salesPermission & Commission.SALES_MEMBER )>0) {
			vMenuMember.setChecked(true);
		} else if (className.equals(CLASS_RETURNS) && (salesPermission & Commission.SALES_RETURN_EXCHANGES )>0) {
			vMenuReturnsOrExchanges.setChecked(true);
		} else if (className.equals(CLASS_SALESORDER)) {
			vMenuSalesOrder.setChecked(true);
		} else if (className.equals(CLASS_SHIFT)) {
			vMenuShiftManager.setChecked(true);
		}else if ( (salesPermission & Commission.SALES_SALE )>0 ){
			vMenuSales.setChecked(true);
		}
		else if ( (salesPermission & Commission.SALES_MEMBER )>0 ){
			vMenuMember.setChecked(true);
		}
		else if ( (salesPermission & Commission.SALES_RETURN_EXCHANGES )>0 ){
			vMenuReturnsOrExchanges.setChecked(true);
		}
	}

	@Override
	public void setMenuOn(int id) {

		// Checks and selects by id with no permission test; ids not listed change nothing.
		switch (id) {
		case R.id.LeftMenu_sales:
			vMenuSales.setChecked(true);
			vMenuSales.setSelected(true);
			break;
		case R.id.LeftMenu_salesOrder:
			vMenuSalesOrder.setChecked(true);
			vMenuSalesOrder.setSelected(true);
			break;
		case R.id.LeftMenu_member:
			vMenuMember.setChecked(true);
			vMenuMember.setSelected(true);
			break;
		case R.id.LeftMenu_returns:
			vMenuReturnsOrExchanges.setChecked(true);
			vMenuReturnsOrExchanges.setSelected(true);
			break;
		case R.id.LeftMenu_shift:
			vMenuShiftManager.setChecked(true);
			vMenuShiftManager.setSelected(true);
			break;
		// These four buttons have no field, so each call looks the button up in the activity, once
		// for each setter; an id absent from the activity's hierarchy yields null.
		case R.id.LeftMenu_counter:
		case R.id.LeftMenu_wholesale:
		case R.id.LeftMenu_presale:
		case R.id.LeftMenu_groupsale:
			((RadioButton) getActivity().findViewById(id)).setChecked(true);
			((RadioButton) getActivity().findViewById(id)).setSelected(true);
			break;
		}
	}

}
