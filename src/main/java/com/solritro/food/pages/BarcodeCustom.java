/*
 * Hosts the barcode customization page: the fragment inflates barcode_custom and wires its
 * set-properties radio button so that checking it adds a BarcodePropertySetting fragment into the
 * page's container through the activity's FragmentManager. onResume checks the button each time,
 * which is what first brings up the property page. onDestroyView removes that fragment, drops the
 * references and sets the inherited isDestroy flag, which the other callbacks check before
 * touching views.
 */
package com.solritro.food.pages;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.solritro.food.R;
import com.solritro.food.pages.lib.BasicFragment;

import java.util.ArrayList;

public class BarcodeCustom extends BasicFragment
{
	//属性设置
	private RadioButton barcodeCustom_RadioB_SetRule;
	/**
	 * Index 0 is a null placeholder and index 1 is the property fragment; the radio listener reads
	 * index 1.
	 */
	private ArrayList<BasicFragment> fragments;

	private BarcodePropertySetting propertyFargment;
	private FragmentManager manager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.barcode_custom, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
	}
	
	@Override
	public void onResume() {
	    super.onResume();
		if(!isDestroy)
		{
			// CompoundButton calls its listener only when the checked state changes, so later
			// resumes with the button already checked do not add the fragment a second time.
			barcodeCustom_RadioB_SetRule.setChecked(true);
		}
	}
	
	private void initView()
	{
		if(!isDestroy)
		{
			fragments = new ArrayList<BasicFragment>();
			propertyFargment = new BarcodePropertySetting();
			fragments.add(null);
			fragments.add(propertyFargment);
			
			barcodeCustom_RadioB_SetRule = (RadioButton) getActivity().
							findViewById(R.id.barcodeCustom_RadioB_SetProperties);
			
			barcodeCustom_RadioB_SetRule.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked && !isDestroy)
					{
						// The activity's fragment manager is used and kept in a field, so
						// onDestroyView can remove the same fragment; it stays null until the
						// button has been checked once.
						manager = getActivity().getFragmentManager();
						FragmentTransaction transaction = manager.beginTransaction();
						transaction.add(R.id.barcodeCustom_Layout_Container, fragments.get(1), "BarcodePropertySetting");
						transaction.commit();
					}
				}
				
			});
		}

	}
	
	@Override
	public void onDestroyView() 
	{
		if(manager != null)
		{
			// commitAllowingStateLoss lets the removal go through even after the activity's state
			// has been saved, where a plain commit would throw.
			manager.beginTransaction().remove(propertyFargment).commitAllowingStateLoss();
			manager = null;
		}
		
		if(propertyFargment != null)
		{
			propertyFargment = null;
		}
		
		if(fragments != null)
		{
			fragments.clear();
		}
		
		isDestroy = true;
		super.onDestroyView();
		System.gc();
		
	}
	
}
