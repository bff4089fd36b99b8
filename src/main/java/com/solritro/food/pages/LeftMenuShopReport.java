/*
 * Fragment for the shop-report left menu, which inflates a layout of radio buttons and marks one
 * of them checked from a report-class key. Once the activity exists, it takes the hosting activity
 * as its listener, lets an intent extra override the stored key, looks the buttons up, tells the
 * listener it is done, then checks the matching entry. Later changes come through the two
 * setMenuOn methods, by string key or by view id.
 */
package com.solritro.food.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.OnLeftMenuListener;

public class LeftMenuShopReport extends BasicFragment implements OnLeftMenuListener.setMenuOnInterface{
	
	public static String CLASS_SALEDATA = "SaleData";
	public static String CLASS_COSTS ="Costs";
	public static String CLASS_CASHIER = "Cashier";
	public static String CLASS_RETURNEDDATA = "ReturnedData";
	public static String CLASS_TOTALBATCH = "TotalBatch";
	public static String CLASS_TOTALPRODUCT = "TotalProduct";
	public static String CLASS_TOTALADVANCESALE = "TotalAdvanceSale";
	public static String CLASS_TOTALEXCHANHE = "TotalExchange";
	public static String CLASS_TOTALPREPARE = "TotalPrepare";
	public static String CLASS_TOTALALLOT = "TotalAllot";
	public static String CLASS_SALE_COLLECT = "ChainReportTotalExchange";
	
	
	/**
	 * Static, so the last key survives fragment recreation and is shared by every instance; an
	 * intent extra replaces it, and it starts as the sale-data key.
	 */
	public static String mClass = CLASS_SALEDATA;

	private OnLeftMenuListener mLeftMenuListener;
	private RadioButton vMenuSaleData;
	private RadioButton vMenuReturnedData;
	private RadioButton vMenuTotalProduct;
	private RadioButton vMenuTotalAdvanceSale;
	private RadioButton vMenuTotalExchange;
	private RadioButton vMenuStaffSales;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Passing false for attachToRoot leaves attaching the view to the fragment manager.
		return inflater.inflate(R.layout.left_menu_shopreport, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast throws ClassCastException unless the hosting activity implements
		// OnLeftMenuListener.
		mLeftMenuListener = (OnLeftMenuListener) getActivity();	
		// The hosting activity may request which menu entry starts checked
		if(getActivity().getIntent().hasExtra("com.solritro.food.pages.Main.class_key"))
			mClass = getActivity().getIntent().getStringExtra("com.solritro.food.pages.Main.class_key");
		// The buttons must be looked up before setMenuOn runs, because setMenuOn calls methods on
		// these fields.
		initView();
		mLeftMenuListener.onLeftMenuFinish();
		setMenuOn(mClass);
	}

	private void initView() {
		// Buttons are found through the activity's view tree, which already contains this
		// fragment's view by onActivityCreated.
		vMenuSaleData 		= (RadioButton) getActivity().findViewById(R.id.LeftMenu_shopsalesdata);
		vMenuReturnedData 	= (RadioButton) getActivity().findViewById(R.id.LeftMenu_shopreturneddata);
		vMenuTotalProduct 	= (RadioButton) getActivity().findViewById(R.id.LeftMenu_shopTotalProduct);
		vMenuTotalAdvanceSale 	= (RadioButton) getActivity().findViewById(R.id.LeftMenu_shopTotalAdvanceSale);
		vMenuTotalExchange  	= (RadioButton) getActivity().findViewById(R.id.LeftMenu_shopTotalExchange);
		vMenuStaffSales = (RadioButton) getActivity().findViewById(R.id.LeftMenu_shopsalecollect);
	}

	@Override
	public void setMenuOn(String mClass) {
		// A null key throws NullPointerException; any key not matched here, such as "Costs", falls
		// through to checking sale data.
		if (mClass.equals(CLASS_SALEDATA)) {
			vMenuSaleData.setChecked(true);
		} else if (mClass.equals(CLASS_RETURNEDDATA)) {
			vMenuReturnedData.setChecked(true);
		} else if (mClass.equals(CLASS_TOTALADVANCESALE)) {
			vMenuTotalAdvanceSale.setChecked(true);
		} else if (mClass.equals(CLASS_SALE_COLLECT)) {
			vMenuStaffSales.setChecked(true);
		} else 
			vMenuSaleData.setChecked(true);
		
	}

	@Override
	public void setMenuOn(int id) {
		// An id that matches no case leaves every button unchanged; matched buttons are both
		// checked and marked selected.
		switch (id) {
		case R.id.LeftMenu_TotalProduct:
			vMenuTotalProduct.setChecked(true);
			vMenuTotalProduct.setSelected(true);
			break;
		case R.id.LeftMenu_TotalAdvanceSale:
			vMenuTotalAdvanceSale.setChecked(true);
			vMenuTotalAdvanceSale.setSelected(true);
			break;
		case R.id.LeftMenu_returneddata:
			vMenuReturnedData.setChecked(true);
			vMenuReturnedData.setSelected(true);
			break;
		case R.id.LeftMenu_shopsalesdata:
			vMenuSaleData.setChecked(true);
			vMenuSaleData.setSelected(true);
			break;
		case R.id.LeftMenu_shopsalecollect:
			vMenuStaffSales.setChecked(true);
			vMenuStaffSales.setSelected(true);
			break;
		}
	}
	
		

}
