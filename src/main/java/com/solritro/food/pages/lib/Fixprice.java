/*
 * Builds a pricing panel: an inflated layout with a sale price field, a discount field entered as
 * a percentage, and a read-only payable total. Watchers on both fields recompute the total as
 * price times discount/100 whenever either changes, formatting it to two decimals after
 * mMoneySign, or blanking it when not positive. The getters parse the fields with fallbacks (price
 * 0, discount 1.0 when invalid), setters push values back in, and validInput checks the pair
 * before saving. setLineHeight and setMarginTop adjust label sizing after construction.
 */
package com.solritro.food.pages.lib;

import android.app.Activity;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.R;

import java.text.DecimalFormat;

/*
 * 定价模块
 */
public class Fixprice extends ViewModle{

	private EditText vETFixprice, vETDiscount;
	private TextView vTVSaleprice;
	private TextWatcher mSellPriceWatcher, mDiscountWatcher;
	
	public Fixprice(Activity activity) {
		super(activity);
		initView();
	}
	
	@Override
	protected void initView() {
		super.initView();
		// vLayout and mActivity come from ViewModle; every findViewById below depends on this
		// inflate happening first.
		vLayout = (RelativeLayout)(LayoutInflater.from(mActivity)).inflate(R.layout.fixprice, null);
		vETFixprice = (EditText)vLayout.findViewById(R.id.fixprice_saleprice);
		vETDiscount = (EditText)vLayout.findViewById(R.id.fixprice_salediscount);
		vTVSaleprice = (TextView) vLayout.findViewById(R.id.fixprice_payprice);
		vETFixprice.setSelectAllOnFocus(true);
		vETDiscount.setSelectAllOnFocus(true);
		vETFixprice.setOnClickListener(new Clicks());
		vETDiscount.setOnClickListener(new Clicks());
		salePriceInputChangeListener();
		saleDiscountInputChangeListener();
		// The discount watcher is already attached, so this initial value also runs the total
		// calculation once.
		vETDiscount.setText("" + getDecimalToPercent(1.0));
	}
	
	/**
	 * Hides the sale-price label and sets all three label heights to the given value converted by
	 * getPixels; the layout params are edited in place.
	 */
	public void setLineHeight(int height) {
		int heightPixels = getPixels(height);
		TextView labelObj = (TextView)vLayout.findViewById(R.id.fixprice_saleprice_label);
		labelObj.setVisibility(View.GONE);
		labelObj.getLayoutParams().height = heightPixels;
		labelObj = (TextView)vLayout.findViewById(R.id.fixprice_salediscount_label);
		labelObj.getLayoutParams().height = heightPixels;
		labelObj = (TextView)vLayout.findViewById(R.id.fixprice_payprice_label);
		labelObj.getLayoutParams().height = heightPixels;
	}
	
	/**
	 * Only the discount and payable labels get the new top margin; their left, right and bottom
	 * margins are kept.
	 */
	public void setMarginTop(int marginTop) {
		int marginTopPixels = getPixels(marginTop);
		TextView labelObj = (TextView)vLayout.findViewById(R.id.fixprice_salediscount_label);
		RelativeLayout.LayoutParams layoutParamsObj = (android.widget.RelativeLayout.LayoutParams) labelObj.getLayoutParams();  
		layoutParamsObj.setMargins(layoutParamsObj.leftMargin, marginTopPixels, layoutParamsObj.rightMargin, layoutParamsObj.bottomMargin); 
		labelObj = (TextView)vLayout.findViewById(R.id.fixprice_payprice_label);
		layoutParamsObj = (android.widget.RelativeLayout.LayoutParams) labelObj.getLayoutParams();  
		layoutParamsObj.setMargins(layoutParamsObj.leftMargin, marginTopPixels, layoutParamsObj.rightMargin, layoutParamsObj.bottomMargin); 
	}
	
	public String getFixPrice() {
		return vETFixprice.getText().toString().trim();
	}
	
	public String getDiscount() {
		return vETDiscount.getText().toString().trim();
	}
	
	/**
	 * Empty or invalid text yields 0, so the payable total stays blank until a valid price is
	 * typed.
	 */
	public double getDoubleFixPrice() {
		String fixin_price = getFixPrice();
		return ValidData.validPrice(fixin_price) ? 
				Double.valueOf(fixin_price) : 0;
	}
	
	/**
	 * The field holds a percentage, so a valid entry is divided by 100 through DoubleMethod.div
	 * with scale 2; invalid text falls back to 1.0, the full price. Example: price 20 and discount
	 * 85 give 20 × 0.85 = 17.00 on the total line.
	 */
	public double getDoubleDiscount() {
		String fixin_discount = getDiscount();
		return ValidData.validPercent(fixin_discount) ? 
				DoubleMethod.div(Double.valueOf(fixin_discount), 100.0, 2) : 1.0;
	}
	
	/**
	 * The value is formatted by Function.getFormatPrice before display, and setting it fires the
	 * price watcher.
	 */
	public void setFixPrice(String sellPrice) {
		vETFixprice.setText(Function.getFormatPrice(sellPrice));;
	}
	
	public void setDiscount(String discount) {
		vETDiscount.setText(discount);
	}
	
	/**
	 * Takes a fraction and shows the percent form from getDecimalToPercent, the reverse of what
	 * getDoubleDiscount reads back.
	 */
	public void setDiscount(double discount) {
		vETDiscount.setText("" + getDecimalToPercent(discount));
	}
	
	private void salePriceInputChangeListener() {
		mSellPriceWatcher = new TextWatcher() {           
            @Override   
            public void onTextChanged(CharSequence s, int start, int before, int count) {   
            	// Both watchers run the same calculation so editing either field refreshes the
            	// total; a zero or unparsable price, or any non-positive product, clears it.
            	double fixpayin_price = DoubleMethod.mul(getDoubleFixPrice(), getDoubleDiscount());
            	if (fixpayin_price > 0) {
            		vTVSaleprice.setText(mMoneySign + " " + 
    		   	    	new DecimalFormat("0.00").format(fixpayin_price));
            	} else {
            		vTVSaleprice.setText("");
            	}
            }           
            @Override   
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {   
            }
			@Override
			public void afterTextChanged(Editable s) {
				
			}    
        }; 
        vETFixprice.addTextChangedListener(mSellPriceWatcher); 
	}
	
	private void saleDiscountInputChangeListener() {
		mDiscountWatcher = new TextWatcher() {           
            @Override   
            public void onTextChanged(CharSequence s, int start, int before, int count) {   
            	double fixpayin_price = DoubleMethod.mul(getDoubleFixPrice(), getDoubleDiscount());
            	if (fixpayin_price > 0) {
	            	vTVSaleprice.setText(mMoneySign + " " + 
		    		   	    	new DecimalFormat("0.00").format(fixpayin_price));
            	} else {
            		vTVSaleprice.setText("");
            	}
            }           
            @Override   
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {   
            }
			@Override
			public void afterTextChanged(Editable s) {
				
			}   
        }; 
        vETDiscount.addTextChangedListener(mDiscountWatcher); 
	}
	
	/**
	 * Returns null when the input is acceptable or the activity is gone, otherwise the first error
	 * string: a non-empty invalid price, then an invalid discount, then a discount below 1.0
	 * applied to a price of 0 (an empty price counts as 0).
	 */
	public String validInput(Boolean isFixprice) {
		String result = null;
		if (mActivity != null && mActivity.getApplicationContext() != null) {
			if (!getFixPrice().equals("")
					&& !ValidData.validPrice(getFixPrice()))
				result = mActivity.getResources().getString(R.string.productEdit_error_saleprice);
			
			if (result == null) {
				if (!ValidData.validPercent(getDiscount())) {
					result = mActivity.getResources().getString(R.string.productEdit_error_discount);
				}
			}
			
			if (result == null) {
				if (getDoubleFixPrice() == 0
						&& getDoubleDiscount() < 1) {
					result = mActivity.getResources().getString(R.string.productEdit_error_saleprice_zero);
				}
			}
		}
		return result;
	}
	
	/**
	 * Setting the trimmed text back and selecting all lets a tap on an already focused field
	 * select its contents again, which setSelectAllOnFocus only does on focus gain; the setText
	 * also fires the watchers.
	 */
	private class Clicks implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (mActivity != null && mActivity.getApplicationContext() != null) {
				switch (v.getId()) {
					case R.id.fixprice_saleprice: 
						vETFixprice.setText(getFixPrice());
						Selection.selectAll(vETFixprice.getText());
						break;
					case R.id.fixprice_salediscount: 
						vETDiscount.setText(getDiscount());
						Selection.selectAll(vETDiscount.getText());
						break;
				}
			}
		}
		
	}

}
