/*
 * Builds the settings section's side menu of base info, system setting and about-us buttons. After
 * the host activity is created, it reads an optional section name from the intent into the static
 * mClass and finds the buttons through the activity. It hides base info and system setting
 * according to the user's setting permission bits, notifies the host, and checks a button.
 * Permissions come from the login Bundle under the setting module id as a string and are tested
 * with a bitwise AND.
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

public class LeftMenuSetting extends BasicFragment implements OnLeftMenuListener.setMenuOnInterface {
	
	public static String CLASS_STAFF = "Staff";
	public static String CLASS_BASEINFO = "BaseInfo";
	public static String CLASS_SYSTEMSETTING = "SystemSetting";
	public static String CLASS_ABOUTUS = "AboutUs";
	/**
	 * Static and shared by every instance. The default "Staff" has no branch in setMenuOn(String),
	 * so it always lands on the first permitted fallback.
	 */
	public static String mClass = CLASS_STAFF;
	
	private OnLeftMenuListener mLeftMenuListener;
	
	
	private RadioButton vMenuBaseInfo;
	private RadioButton vMenuSystemSetting;
	private RadioButton vMenuAboutUs;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    }
    
    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	return inflater.inflate(R.layout.left_menu_setting, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
    	super.onActivityCreated(savedInstanceState);
    	// Throws ClassCastException if the host activity does not implement OnLeftMenuListener.
    	mLeftMenuListener = (OnLeftMenuListener) getActivity();
    	if(getActivity().getIntent().hasExtra("com.solritro.food.pages.Main.class_key")){
    		mClass =  getActivity().getIntent().getStringExtra("com.solritro.food.pages.Main.class_key");
    	}
    	// Finds the buttons and applies visibility before setMenuOn below, which dereferences the
    	// fields.
    	initView();
    	mLeftMenuListener.onLeftMenuFinish();
    	setMenuOn(mClass);
    }

    private void initView(){
    	vMenuBaseInfo = (RadioButton) getActivity().findViewById(R.id.LeftMenu_baseinfo);
    	vMenuSystemSetting = (RadioButton) getActivity().findViewById(R.id.LeftMenu_systemsetting);
    	vMenuAboutUs = (RadioButton) getActivity().findViewById(R.id.LeftMenu_aboutus);
    	
    	showView();
    }
    
    private void showView(){
    	// A missing module entry makes getInt return 0, hiding both buttons. The about-us button
    	// is left at the layout's visibility.
    	Bundle LoginInfo = UserAuth.getLoginInfo();
    	int settingPermission = LoginInfo.getInt(Commission.MODULE_ID_SETTING+"");
    	
		if( (settingPermission & Commission.SETTING_BASIC_INFO ) > 0)  vMenuBaseInfo.setVisibility(View.VISIBLE);
		else vMenuBaseInfo.setVisibility(View.GONE);
		
		if( (settingPermission & Commission.SETTING_SYSTEM_SETTING )  > 0) vMenuSystemSetting.setVisibility(View.VISIBLE);
		else vMenuSystemSetting.setVisibility(View.GONE);
    }
    
    @Override
	public void setMenuOn(String className) {
    	Bundle LoginInfo = UserAuth.getLoginInfo();
    	int settingPermission = LoginInfo.getInt(Commission.MODULE_ID_SETTING+"");
    	
    	if(className.equals(CLASS_BASEINFO) && (settingPermission & Commission.SETTING_BASIC_INFO )>0){
    		vMenuBaseInfo.setChecked(true);
    	}else if(className.equals(CLASS_SYSTEMSETTING) && (settingPermission & Commission.SETTING_SYSTEM_SETTING )>0){
    		vMenuSystemSetting.setChecked(true);
    	}else if(className.equals(CLASS_ABOUTUS) && (settingPermission & Commission.SETTING_ABOUT_US )>0){
    		vMenuAboutUs.setChecked(true);
    	}
    	else if( (settingPermission & Commission.SETTING_BASIC_INFO )>0 ){
    		vMenuBaseInfo.setChecked(true);
    	}
    	else if( (settingPermission & Commission.SETTING_SYSTEM_SETTING )>0 ){
    		vMenuSystemSetting.setChecked(true);
    	}
    	else if( (settingPermission & Commission.SETTING_ABOUT_US )>0 ){
    		vMenuAboutUs.setChecked(true);
    	}
	}

    @Override
	public void setMenuOn(int id) {
		// Checks and selects by id without consulting permissions; other ids change nothing.
		switch(id){
    	case R.id.LeftMenu_baseinfo:
    		vMenuBaseInfo.setChecked(true);
    		vMenuBaseInfo.setSelected(true);
    		break;
    	case R.id.LeftMenu_systemsetting:
    		vMenuSystemSetting.setChecked(true);
    		vMenuSystemSetting.setSelected(true);
    		break;
    	case R.id.LeftMenu_aboutus:
    		vMenuAboutUs.setChecked(true);
    		vMenuAboutUs.setSelected(true);
    		break;
    	}
	}
}
