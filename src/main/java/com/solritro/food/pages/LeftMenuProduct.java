/*
 * Side menu for the product module with category and product-list radio buttons. At activity
 * creation it clears the inherited isDestroy flag and takes an optional class_key extra into the
 * static mClass. It then binds both buttons, always shows the category entry, and shows the list
 * entry only when the product permission mask has PRODUCT_NEW. Finally it notifies the host
 * through onLeftMenuFinish and checks an entry the user's product permissions allow.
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

public class LeftMenuProduct extends BasicFragment implements
		OnLeftMenuListener.setMenuOnInterface {

	public static String CLASS_PRODUCTCATEGORY = "ProductCategory";
	public static String CLASS_PRODUCTLIST = "ProductList";

	/**
	 * Static, so it keeps the last key across fragment instances when no intent extra overrides
	 * it.
	 */
	public static String mClass = CLASS_PRODUCTLIST;

	private OnLeftMenuListener mLeftMenuListener;

	private RadioButton vMenuProductCategory;
	private RadioButton vMenuProductList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.left_menu_product, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Paired with onDestroyView, which sets it back to true, so the flag is false only while
		// this fragment's view exists.
		isDestroy = false;

		mLeftMenuListener = (OnLeftMenuListener) getActivity();

		if (getActivity().getIntent().hasExtra(
				Main.class.getName() + ".class_key")) {
			mClass = getActivity().getIntent().getStringExtra(
					Main.class.getName() + ".class_key");
		}

		// Must run before setMenuOn, which uses both buttons without null checks.
		initView();

		mLeftMenuListener.onLeftMenuFinish();

		setMenuOn(mClass);
	}

	private void initView() {

		vMenuProductCategory = (RadioButton) getActivity().findViewById(
				R.id.LeftMenu_productcategory);
		vMenuProductList = (RadioButton) getActivity().findViewById(
				R.id.LeftMenu_productlist);
		
		showView();
	}
	
	private void showView(){
		Bundle LoginInfo = UserAuth.getLoginInfo();
		
		// Bundle.getInt yields 0 when the product module key is absent, which hides the list
		// entry.
		int productPermission = LoginInfo.getInt(Commission.MODULE_ID_PRODUCT + "");
		
		// Category stays visible whatever the mask holds; only the list entry depends on a bit.
		vMenuProductCategory.setVisibility(View.VISIBLE);
		
		if((productPermission & Commission.PRODUCT_NEW) > 0){
			vMenuProductList.setVisibility(View.VISIBLE);
		}else{
			vMenuProductList.setVisibility(View.GONE);
		}
	}

	@Override
	public void setMenuOn(String mClass) {
		
		Bundle LoginInfo = UserAuth.getLoginInfo();
		
		int productPermission = LoginInfo.getInt(Commission.MODULE_ID_PRODUCT + "");
		
		// Category needs PRODUCT_CATEGORY and list needs PRODUCT_NEW. A key that is not allowed,
		// or unknown, falls back to category, then to list. With only PRODUCT_NEW set, key
		// ProductCategory checks the list; with neither bit set, nothing is checked.
		if (mClass.equals(CLASS_PRODUCTCATEGORY) && ((productPermission & Commission.PRODUCT_CATEGORY) > 0))
			vMenuProductCategory.setChecked(true);
		else if (mClass.equals(CLASS_PRODUCTLIST) && ((productPermission & Commission.PRODUCT_NEW) > 0))
			vMenuProductList.setChecked(true);
		else if((productPermission & Commission.PRODUCT_CATEGORY) > 0)
			vMenuProductCategory.setChecked(true);
		else if((productPermission & Commission.PRODUCT_NEW) > 0)
			vMenuProductList.setChecked(true);
	}

	@Override
	public void setMenuOn(int id) {
		// Checks and selects by view id without any permission test; other ids are ignored.
		switch (id) {
		case R.id.LeftMenu_productlist:
			vMenuProductList.setChecked(true);
			vMenuProductList.setSelected(true);
			break;
		case R.id.LeftMenu_productcategory:
			vMenuProductCategory.setChecked(true);
			vMenuProductCategory.setSelected(true);
			break;
		}
	}

	@Override
	public void onDestroyView() {
		// Set before the superclass teardown so the flag already reads true during it.
		isDestroy = true;
		super.onDestroyView();
	}
}
