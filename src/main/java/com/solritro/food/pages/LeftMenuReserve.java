/*
 * Builds the reserve section's side menu and hides or checks its three buttons according to the
 * logged-in user's reserve permission bits. After the host activity is created, it reads an
 * optional section name from the intent into the static mClass, finds the buttons through the
 * activity, and applies visibility in showView. It then notifies the host and checks a button.
 * showView and setMenuOn(String) both read the permission int from the login Bundle, keyed by the
 * module id turned into a string, and test each item with a bitwise AND against its flag.
 */
package com.solritro.food.pages;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.solritro.food.inc.Commission;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.pages.lib.OnLeftMenuListener;

public class LeftMenuReserve extends Fragment implements OnLeftMenuListener.setMenuOnInterface {
	
	public static String CLASS_RESERVE = "Reserve";
	public static String CLASS_ALLOCATION = "Allocation";
	public static String CLASS_INVENTORY = "ReserveInventory";
	public static String CLASS_ADJUST = "ReserveAdjust";
	public static String CLASS_OPERATE = "Operate";
	public static String CLASS_NOTICES = "BusinessNote";
	/**
	 * Static and shared by every instance; it keeps its last value when a later intent lacks the
	 * extra.
	 */
	public static String mClass = CLASS_RESERVE;
	
	private OnLeftMenuListener mLeftMenuListener;
	
	private RadioButton vMenuReserve;
	private RadioButton vMenuInventory;
	private RadioButton vMenuAdjust;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	return inflater.inflate(R.layout.left_menu_reserve, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
    	super.onActivityCreated(savedInstanceState);
    	// Throws ClassCastException if the host activity does not implement OnLeftMenuListener.
    	mLeftMenuListener = (OnLeftMenuListener) getActivity();
    	if(getActivity().getIntent().hasExtra("com.solritro.food.pages.Main.class_key")){
    		mClass =  getActivity().getIntent().getStringExtra("com.solritro.food.pages.Main.class_key");
    	}
    	// Finds the buttons and applies visibility before setMenuOn below, which uses both the
    	// fields and the permissions.
    	initView();
    	mLeftMenuListener.onLeftMenuFinish();
    	setMenuOn(mClass);
    }
    
    private void initView(){
    	vMenuReserve = (RadioButton) getActivity().findViewById(R.id.LeftMenu_reserve);
    	vMenuInventory = (RadioButton) getActivity().findViewById(R.id.LeftMenu_inventory);
    	vMenuAdjust = (RadioButton) getActivity().findViewById(R.id.LeftMenu_adjust);
    	
    	
    	showView();
    }
    
    private void showView(){
    	// A Bundle holding no entry for the module key makes getInt return 0, so all three buttons
    	// are hidden.
    	Bundle LoginInfo = UserAuth.getLoginInfo();
    	int reservePermission = LoginInfo.getInt(Commission.MODULE_ID_RESERVE+"");
    	
		// A nonzero AND means the user holds that flag; GONE removes the button from the layout
		// rather than leaving an empty gap.
		if( (reservePermission & Commission.RESERVE_RESERVE ) > 0)  vMenuReserve.setVisibility(View.VISIBLE);
		else vMenuReserve.setVisibility(View.GONE);
		
		if( (reservePermission & Commission.RESERVE_INVENTORY )  > 0) vMenuInventory.setVisibility(View.VISIBLE);
		else vMenuInventory.setVisibility(View.GONE);
		
		if( (reservePermission & Commission.RESERVE_ADJUSTMENT ) > 0)  vMenuAdjust.setVisibility(View.VISIBLE);
		else vMenuAdjust.setVisibility(View.GONE);
    }
    
    @Override
	public void setMenuOn(String className) {
    	
    	Bundle LoginInfo = UserAuth.getLoginInfo();
    	int reservePermission = LoginInfo.getInt(Commission.MODULE_ID_RESERVE+"");
    	if(className.equals(CLASS_RESERVE) && (reservePermission & Commission.RESERVE_RESERVE )>0){
    		vMenuReserve.setChecked(true);
    	}else if(className.equals(CLASS_INVENTORY) && (reservePermission & Commission.RESERVE_INVENTORY )>0){
    		vMenuInventory.setChecked(true);
    	}else if(className.equals(CLASS_ADJUST) && (reservePermission & Commission.RESERVE_ADJUSTMENT )>0){
    		vMenuAdjust.setChecked(true);
    	}
    	else if( (reservePermission & Commission.RESERVE_RESERVE )>0 ){
    		vMenuReserve.setChecked(true);
    	}
    	else if( (reservePermission & Commission.RESERVE_INVENTORY )>0 ){
    		vMenuInventory.setChecked(true);
    	}
    	else if( (reservePermission & Commission.RESERVE_ADJUSTMENT )>0 ){
    		vMenuAdjust.setChecked(true);
    	}
    }

    @Override
	public void setMenuOn(int id) {
		switch(id){
    	case R.id.LeftMenu_reserve:
    		vMenuReserve.setChecked(true);
    		vMenuReserve.setSelected(true);
    		break;
    	case R.id.LeftMenu_inventory:
    		vMenuInventory.setChecked(true);
    		vMenuInventory.setSelected(true);
    		break;
    	case R.id.LeftMenu_adjust:
    		vMenuAdjust.setChecked(true);
    		vMenuAdjust.setSelected(true);
    		break;
    	}
	}
}
