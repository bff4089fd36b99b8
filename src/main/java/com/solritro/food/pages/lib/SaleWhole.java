/*
 * Wraps the sale_whole layout: a for-sale checkbox, a wholesale checkbox, and the wholesale price
 * and quantity fields, with typed getters, formatted setters and validation. Toggling the
 * wholesale checkbox hides the soft keyboard and slides the price and quantity block in or out.
 * validInput belongs before the numeric getters, because they quietly return 0 for text that fails
 * validation, the same as a real zero. vLayout, mActivity and closeShoftInputMode come from
 * ViewModle.
 */
package com.solritro.food.pages.lib;

import android.app.Activity;
import android.text.Selection;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.solritro.food.libs.Function;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.R;

public class SaleWhole extends ViewModle {

	private CheckBox  vCBSale = null ;
	private CheckBox  vCBIsWhole = null ;
	private EditText vETWholePrice = null ;
	private EditText vETWholeNum = null ;
	
	public SaleWhole(Activity activity) {
		super(activity);
		initView();
	}
	
	/**
	 * Runs from the constructor after the superclass setup; inflates the layout, binds the views
	 * and gives each edit field its own Clicks instance.
	 */
	protected void initView() {
		super.initView();
		vLayout = (RelativeLayout)LayoutInflater.from(mActivity).inflate(R.layout.sale_whole, null);
		vCBSale = (CheckBox)vLayout.findViewById(R.id.saleWhole_issale) ;
		vCBIsWhole = (CheckBox)vLayout.findViewById(R.id.saleWhole_iswholesale) ;
		vETWholePrice = (EditText)vLayout.findViewById(R.id.saleWhole_wholesaleprice);
		vETWholeNum = (EditText)vLayout.findViewById(R.id.saleWhole_wholesalenum);
		vETWholePrice.setSelectAllOnFocus(true);
		vETWholeNum.setSelectAllOnFocus(true);
		vETWholePrice.setOnClickListener(new Clicks());
		vETWholeNum.setOnClickListener(new Clicks());
		vCBIsWhole.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				closeShoftInputMode();
				wholeCheckedChange(isChecked);
			}
		});
	}
	
	private void wholeCheckedChange(Boolean checked){
		// Both the checkbox listener and the guard here stop work once the activity or its
		// application context is gone.
		if(mActivity == null || mActivity.getApplicationContext() == null ) return ;
		
		// Setting a checkbox to the state it already has does not fire its listener again, so this
		// call cannot loop back into this method.
		vCBIsWhole.setChecked(checked);
		
		int visit = 0;
		if(checked){
			visit = View.VISIBLE;
		}else{
			visit = View.GONE;
		}
		
		RelativeLayout whole = (RelativeLayout)vLayout.findViewById(R.id.saleWhole_editWhole_all);

        if(checked){
			// Showing slides the block down from one own height above its place over 600 ms;
			// hiding slides it up by one height. Visibility is switched after the animation is
			// started.
			TranslateAnimation mShowAction =  new TranslateAnimation(  
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,  
			        Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f  
			 );  
			mShowAction.setDuration(600);
			whole.clearAnimation();
			whole.startAnimation(mShowAction);  
        }else{
			TranslateAnimation mHiddenAction =  
					new TranslateAnimation(  
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,  
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f  
			 );  
			mHiddenAction.setDuration(600);
			whole.clearAnimation();
			whole.startAnimation(mHiddenAction);  
        }
        
        whole.setVisibility(visit);	
	}
	
	public Boolean getIsSale(){
		return vCBSale.isChecked() ;
	}
	
	public Boolean getIsWhole(){
		return vCBIsWhole.isChecked() ;
	}
	
	public String getWholePrice(){
		return vETWholePrice.getText().toString().trim() ;
	}
	
	public String getWholeNum(){
		return vETWholeNum.getText().toString().trim() ;
	}
	
	public double getDoubleWholePrice(){
		String wholePrice = getWholePrice();
		// "12.5" returns 12.5; empty or non-numeric text returns 0.
		return  ValidData.validPrice(wholePrice) ? Double.valueOf(wholePrice) : 0 ;
	}
	
	public int getIntWholeNum(){
		String wholeNum = getWholeNum() ;
		// Both the integer check and the digits check must pass, otherwise the result is 0.
		return ValidData.validInt(wholeNum)&&ValidData.validDigits(wholeNum)? Integer.valueOf(wholeNum) : 0 ;
	}
	
	public double getDoubleWholeNum(){
		String wholeNum = getWholeNum() ;
		return ValidData.validAmount(wholeNum) ? Double.valueOf(wholeNum) : 0 ;
	}
	
	public void setIsSale(Boolean sale){
		vCBSale.setChecked(sale);
	}
	
	public void setIsWhole(Boolean whole){
		vCBIsWhole.setChecked(whole);
	}
	
	public void setWholePrice(String wholePrice){
		vETWholePrice.setText(Function.getFormatPrice( wholePrice ) );
	}
	
	public void setWholeNum(String wholeNum){
		vETWholeNum.setText(Function.getFormatAmount( wholeNum ) );
	}
	
	public String validInput(){
		String mesg = null ;
		// Returns null both when the input is valid and when the activity is gone. Checks run only
		// while wholesale is ticked, in the order price, quantity format, then quantity above
		// zero, and the first failure's message wins. Double.valueOf is reached only after the
		// format check passed.
		if( mActivity == null || mActivity.getApplicationContext() == null ) return mesg ;
		
		if(mesg == null && vCBIsWhole.isChecked()){
			if(!ValidData.validPrice(getWholePrice())) mesg = vLayout.getResources().getString(R.string.productEdit_error_wholeprice);
			if(mesg == null && !ValidData.validAmount(getWholeNum())) mesg = vLayout.getResources().getString(R.string.productEdit_error_wholenums) ;
			if(mesg == null && Double.valueOf(getWholeNum()) <= 0 ) mesg = vLayout.getResources().getString(R.string.productEdit_error_wholenum) ;
		}
		return mesg ;
	}

	private class Clicks implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if( mActivity == null || mActivity.getApplicationContext() == null ) return ;
			
			switch(v.getId()){
			case R.id.saleWhole_wholesaleprice : 
				// Re-setting the trimmed text and selecting all on each click matters because
				// select-on-focus acts only when focus arrives, so a click on an already focused
				// field still selects its whole value.
				vETWholePrice.setText(getWholePrice());
				Selection.selectAll( vETWholePrice.getText() );
				break;
			case R.id.saleWhole_wholesalenum : 
				vETWholeNum.setText(getWholeNum());
				Selection.selectAll( vETWholeNum.getText() );
				break ;
			}
		}
	}
}
