/*
 * Builds the report section's side menu of radio buttons. Once the host activity exists, it reads
 * an optional report name from the activity's intent into the static mClass, looks up the buttons
 * through the activity, notifies the host, then checks the button matching that name. The host
 * must implement OnLeftMenuListener. Both setMenuOn variants dereference the button fields, so
 * they work only after initView has run. setMenuOn(String) maps report names to buttons, while
 * setMenuOn(int) maps button ids and also marks the button selected.
 */
package com.solritro.food.pages;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.solritro.food.pages.lib.OnLeftMenuListener;

public class LeftMenuReport extends Fragment implements OnLeftMenuListener.setMenuOnInterface {
	
	public static String CLASS_SALESDATA = "SalesData";
	public static String CLASS_PRODUCTRANKING = "ProductRanking";
	public static String CLASS_COSTS = "Costs";
	public static String CLASS_CASHIERDATA = "CashierData";
	public static String CLASS_RETURNEDDATA = "ReturnedData";
	/**
	 * CLASS_TOTALBATCH, CLASS_TOTALPREPARE and CLASS_TOTALALLOT have no branch of their own in
	 * setMenuOn(String), so those names reach its final else.
	 */
	public static String CLASS_TOTALBATCH = "TotalBatch";
	public static String CLASS_TOTALPRODUCT = "TotalProduct";
	public static String CLASS_TOTALADVANCESALE = "TotalAdvanceSale";
	public static String CLASS_TOTALEXCHANHE = "TotalExchange";
	public static String CLASS_TOTALPREPARE = "TotalPrepare";
	public static String CLASS_TOTALALLOT = "TotalAllot" ;
	public static String CLASS_SALE_COLLECT = "ReportTotalExchange";
	/**
	 * Static, so one value is shared by every instance of this fragment and outlives any of them;
	 * an intent without the extra leaves the value from the last one that had it, starting at
	 * sales data.
	 */
	public static String mClass = CLASS_SALESDATA;
	
	private OnLeftMenuListener mLeftMenuListener;
	
	
	private RadioButton vMenuSalesData;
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	// attachToRoot is false because the framework adds the returned view to container itself.
    	return inflater.inflate(R.layout.left_menu_report, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
    	super.onActivityCreated(savedInstanceState);
    	// Throws ClassCastException if the host activity does not implement OnLeftMenuListener.
    	mLeftMenuListener = (OnLeftMenuListener) getActivity();
    	if(getActivity().getIntent().hasExtra("com.solritro.food.pages.Main.class_key")){
    		mClass =  getActivity().getIntent().getStringExtra("com.solritro.food.pages.Main.class_key");
    	}
    	// Must come before setMenuOn below, which calls setChecked on the fields this fills.
    	initView();
    	mLeftMenuListener.onLeftMenuFinish();
    	setMenuOn(mClass);
    }
    
    private void initView(){
    	// The buttons are found through the activity, which works here because onCreateView has
    	// already supplied this fragment's layout; an id absent from the activity's hierarchy
    	// yields null.
    	vMenuSalesData = (RadioButton) getActivity().findViewById(R.id.LeftMenu_salesdata);
    	vMenuReturnedData = (RadioButton) getActivity().findViewById(R.id.LeftMenu_returneddata);
    	vMenuTotalProduct = (RadioButton) getActivity().findViewById(R.id.LeftMenu_TotalProduct);
    	vMenuTotalAdvanceSale = (RadioButton) getActivity().findViewById(R.id.LeftMenu_TotalAdvanceSale);
    	vMenuTotalExchange = (RadioButton) getActivity().findViewById(R.id.LeftMenu_TotalExchange);
    	vMenuStaffSales = (RadioButton) getActivity().findViewById(R.id.LeftMenu_salecollect);
    	
    	showView();
    }

    private void showView(){
    	
    }
    
    @Override
	public void setMenuOn(String className) {
    	
    	if(className.equals(CLASS_SALESDATA)){
    		vMenuSalesData.setChecked(true);
    	}
    	else if(className.equals(CLASS_PRODUCTRANKING) || className.equals(CLASS_COSTS) || className.equals(CLASS_CASHIERDATA)){
    		// these reports have no menu item to check
    	}else if(className.equals(CLASS_RETURNEDDATA)){
    		vMenuReturnedData.setChecked(true);
    	}else if(className.equals(CLASS_TOTALPRODUCT)){
    		vMenuTotalProduct.setChecked(true);
    	}else if(className.equals(CLASS_TOTALADVANCESALE)){
    		vMenuTotalAdvanceSale.setChecked(true);
    	}
    	else if(className.equals(CLASS_TOTALEXCHANHE)){
    		vMenuTotalExchange.setChecked(true);
    	}else if(className.equals(CLASS_SALE_COLLECT)){
    		vMenuStaffSales.setChecked(true);
    	}
    	else{
    		vMenuSalesData.setChecked(true);
    	}
    }

    @Override
	public void setMenuOn(int id) {
		
		switch(id){
    	case R.id.LeftMenu_salesdata:
    		vMenuSalesData.setChecked(true);
    		vMenuSalesData.setSelected(true);
    		break;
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
    	case R.id.LeftMenu_salecollect:
    		vMenuStaffSales.setChecked(true);
    		vMenuStaffSales.setSelected(true);
    		break;
    	case R.id.LeftMenu_TotalExchange:
    		vMenuTotalExchange.setChecked(true);
    		vMenuTotalExchange.setSelected(true);
    		break;
    	
    	}
	}
    
    
}
