/*
 * Runs a purchase-entry panel with fields for purchase price, quantity, fixed (tag) price, a price
 * multiplier, a percent discount, the derived retail price and a purchase date. Callers fill it
 * from a ContentValues record through setViewValuesFromPRODUCT_MAP or setViewData, read values
 * back through the getters, and call hasNotInput before saving. Text watchers link the fields.
 * Editing the purchase price resets the multiplier. Editing the fixed price resets the multiplier
 * and sets retail to fixed × discount / 100, and editing the discount recomputes retail from the
 * fixed price. The plus/minus buttons step the multiplier and write multiplier × purchase price
 * into the fixed price without firing its watcher, and a nested dialog fragment writes a picked
 * date into the date view.
 */
package com.solritro.food.pages.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 
 *	采购新建/修改的定价／售价控件
 *
 */
public class PurFixPrice extends ViewModle {
	
	private EditText purchaseNew_price,purchaseNew_count,purchaseNew_fixprice,pur_new_discount;
	private TextView purchaseNew_unit,purchaseNew_saleprice,purchaseNew_times_label;
	/**
	 * Static, so one reference is shared by all instances and each initView replaces it with its
	 * own view; the date fragment checks it for null before writing.
	 */
	private static TextView purchaseNew_time;
	private LinearLayout purchaseNew_time_line;
	private Button purchase_price_add,purchaseNew_lessen;
	private TextView pur_numbers;
	/**
	 * Decides in hasNotInput whether the fixed price is mandatory, and in setViewData whether a
	 * retail price is computed or "--" is shown.
	 */
	private boolean hasFixPrice = false;
	private String mProdsn = "";
	/**
	 * Sell price as loaded: setViewData stores it formatted, or "" when the product has no fixed
	 * price, and then fills the fixed price field from it.
	 */
	private String initpricingNum = "0.00";
	private int initdiscountNum = 100;
	/**
	 * Date receives the formatted current date from getDate/getSystemDate; purchaseCost keeps the
	 * last purchase price text read or set, even when invalid.
	 */
	private String Date = null,purchaseCost="";
	/**
	 * Written only by the discount watcher, which falls back to 100 when the text is not a valid
	 * percent.
	 */
	private int discountNum = 100;
	/**
	 * Created on the first tap of the date row and reused on later taps.
	 */
	private DatePickerFragment newFragment = null;
    /**
     * Kept in a field so setSalePriceNoWatcher can detach and reattach the same watcher.
     */
    private TextWatcher salePriceWatcher = null;

	public PurFixPrice(Activity activity){
		super(activity);
		// Views must exist before any getter or setter runs, so inflation happens in the
		// constructor.
		initView();
	}
	public String getSn() {
		return mProdsn;
	}
	public void setSn(String sn) {
		this.mProdsn = sn;
	}
	public String getInitpricingNum() {
		return initpricingNum;
	}
	public void setInitpricingNum(String initpricingNum) {
		this.initpricingNum = initpricingNum;
	}
	public int getInitdiscountNum() {
		return initdiscountNum;
	}
	public void setInitdiscountNum(int initdiscountNum) {
		this.initdiscountNum = initdiscountNum;
	}

	@Override
	protected void initView() {
		super.initView();
		// Inflated with a null parent; every findViewById below depends on ids defined in this
		// layout.
		vLayout = (RelativeLayout) mActivity.getLayoutInflater().inflate(R.layout.pur_new_time_price, null);
		purchaseNew_price = (EditText) vLayout.findViewById(R.id.purchaseNew_price);
		purchaseNew_count = (EditText) vLayout.findViewById(R.id.purchaseNew_count);
		purchaseNew_unit = (TextView) vLayout.findViewById(R.id.purchaseNew_unit);
		
		purchaseNew_time_line = (LinearLayout) vLayout.findViewById(R.id.purchaseNew_time_line);
		purchaseNew_fixprice = (EditText) vLayout.findViewById(R.id.purchaseNew_fixprice);
		purchaseNew_lessen = (Button) vLayout.findViewById(R.id.purchaseNew_lessen);
		purchase_price_add = (Button) vLayout.findViewById(R.id.purchase_price_add);
		pur_numbers = (TextView) vLayout.findViewById(R.id.purchaseNew_times);
		purchaseNew_times_label = (TextView) vLayout.findViewById(R.id.purchaseNew_times_label);
		
		pur_new_discount = (EditText) vLayout.findViewById(R.id.purchaseNew_discount);
		purchaseNew_saleprice = (TextView) vLayout.findViewById(R.id.purchaseNew_saleprice);
		purchaseNew_time  = (TextView) vLayout.findViewById(R.id.purchaseNew_time);
		
		// The multiplier starts at 1, and the watchers are attached only after this, so setting
		// initial text triggers no recomputation.
		setTimes(1);
		// Select-all on focus lets typing replace the old value instead of appending to it.
		purchaseNew_price.setSelectAllOnFocus(true);
		purchaseNew_count.setSelectAllOnFocus(true);
		purchaseNew_fixprice.setSelectAllOnFocus(true);
		pur_new_discount.setSelectAllOnFocus(true);
		
		// Must run after the views are found; setOnClickListener makes a view clickable, so the
		// button disabling inside it has to follow those calls.
		setClickListener();
		purchasePriceListener();
		salePriceListener();
		discountListener();
	}
	
	/**
	 * Expects pd_discount as an integer percent (for example 80), unlike setViewData. The setters
	 * below fire the watchers, but setRetailPrice runs last and overwrites whatever retail they
	 * computed.
	 */
	public void setViewValuesFromPRODUCT_MAP(ContentValues map){
		
		setPurchasePrice(Function.getFormatPrice(new DecimalFormat("0.00").format(map.getAsDouble("pp_buyprice"))));
		setTextViewDate(map.getAsString("pp_buydate"));
		setHasFixPrice((map.getAsInteger("pd_fixprice").intValue()==1));
		
		// A sell price of -1.0 marks "no fixed price": the field is cleared and retail shows "--".
		if(map.getAsDouble("pd_sellprice").doubleValue()==-1.0){
			setFixedPrice("");
		}else{
			setFixedPrice(Function.getFormatPrice(new DecimalFormat("0.00").format(map.getAsDouble("pd_sellprice"))));
		}
		// Stores the raw double text, e.g. "-1.0" when there is no fixed price.
		setInitpricingNum(""+map.getAsDouble("pd_sellprice"));
		setMunaulDiscount(""+map.getAsInteger("pd_discount"));
		initdiscountNum = map.getAsInteger("pd_discount");
		
		if(map.getAsDouble("pd_sellprice").doubleValue()==-1.0){
			setRetailPrice("--");
		}else{
			// Retail = sell price × discount / 100, e.g. 50.00 × 80 / 100 = 40.00.
			double lingshou = DoubleMethod.mul(map.getAsDouble("pd_sellprice"),
					DoubleMethod.div(
							Double.valueOf(map.getAsInteger("pd_discount").intValue()).doubleValue(), 100.0));
			setRetailPrice(new DecimalFormat("0.00").format(lingshou));
		}
		
		// The quantity key is optional; without it the count shows "0".
		if(map.containsKey("pp_buyamount"))
			setPurchaseCount(map.getAsDouble("pp_buyamount")+"");
		else
			setPurchaseCount("0");
		
		purchaseNew_unit.setText(map.getAsString("pd_unitname"));
	}
	
	//采购价:
	public double getDoublePurchasePrice() {
		// Empty or invalid text counts as 0, which keeps the plus button path from computing with
		// garbage.
		return ( getStringPurchasePrice().equals("")? 0 : Double.parseDouble(getStringPurchasePrice()) );
	}
	public String getStringPurchasePrice() {
		purchaseCost = purchaseNew_price.getText().toString().trim();
		return (ValidData.validPrice(purchaseCost)? purchaseCost : "");
	}
	/**设置采购价：值经过了make用于文本框显示*/
	public void setPurchasePrice(String purchasePrice){
		purchaseCost = purchasePrice;
		purchaseNew_price.setText(Function.getFormatPrice(purchaseCost));
	}
	
	//采购数量:
	public int getIntPurchaseCount() {
		String countStr = purchaseNew_count.getText().toString().trim();
		// Text that is not an integer (e.g. "2.5") yields 0 here, while getDoublePurchaseCount may
		// still return it as an amount.
		return (ValidData.validInt(countStr)? Integer.valueOf(countStr) : 0 );
	}
	public double getDoublePurchaseCount() {
		String countStr = purchaseNew_count.getText().toString().trim();
		return (ValidData.validAmount(countStr)? Double.valueOf(countStr) : 0 );
	}
	public void setPurchaseCount(String count){
		purchaseNew_count.setText(Function.getFormatAmount(count));
	}
	
	//一口价
	public String getStringFixedPrice() {
		return purchaseNew_fixprice.getText().toString().trim();
	}
	public double getDoubleFixedPrice() {
		String fixPriceStr = getStringFixedPrice();
		// Returns -1 for empty or invalid text, so callers can tell "no fixed price" from 0.
		return (ValidData.validPrice(fixPriceStr)? Double.valueOf(fixPriceStr) : -1);
	}
	public void setFixedPrice(String fixedPrice){
		// Invalid input clears the field; either way the text change fires the sale price watcher
		// unless it is detached.
		if(ValidData.validPrice(fixedPrice))
			purchaseNew_fixprice.setText(Function.getFormatPrice(fixedPrice+""));
		else
			purchaseNew_fixprice.setText("");
	}
	
	//购入倍数
	public int getTimes() {
		String timesStr = pur_numbers.getText().toString().trim();
		// The multiplier lives only in the label text and is read back from it; non-integer text
		// gives 0.
		return (ValidData.validInt(timesStr)? Integer.parseInt(timesStr) : 0 );
	}
	public void setTimes(int n){
		pur_numbers.setText(n+"");
	}
	/**
	 * INVISIBLE, not GONE, so the layout keeps its space when the label hides.
	 */
	private void setBeiVisi(boolean bl){
		if(bl) purchaseNew_times_label.setVisibility(RelativeLayout.VISIBLE);
		else purchaseNew_times_label.setVisibility(RelativeLayout.INVISIBLE);
	}
	
	//手工折扣（%）
	public String getManualDiscount() {
		return pur_new_discount.getText().toString().trim();
	}
	public int getPercentDiscount() {
		String discountStr = getManualDiscount().trim();
		// An invalid or empty discount is treated as 100, meaning no discount.
		if(!ValidData.validPercent(discountStr)) return 100;
		return Integer.valueOf(discountStr);
	}
	public void setMunaulDiscount(String dis){
		pur_new_discount.setText(dis);
	}
	
	//零售价
	public String getRetailPrice() {
		return purchaseNew_saleprice.getText().toString().trim();
	}
	public void setRetailPrice(String retailPrice) {
		purchaseNew_saleprice.setText(retailPrice);
	}

	/**
	 * One listener class dispatches by view id; setClickListener gives each view its own instance.
	 */
	private class _clicks implements View.OnClickListener{
		
		@Override
		public void onClick(View v) {
			
			if(null == mActivity || null == mActivity.getApplicationContext())
				return;
			
			switch(v.getId()){
				case R.id.purchaseNew_time_line:
					// Dismissing first keeps repeated taps from stacking dialogs; the same
					// fragment instance is shown again.
					if(newFragment != null){
						newFragment.dismiss();
					}
					if(newFragment == null)
						newFragment = new DatePickerFragment();
					newFragment.show(mActivity.getFragmentManager(), "StartPicker");
					break;
				case R.id.purchaseNew_price:
					// Rewrites the field with its formatted value; invalid text becomes "" and the
					// rewrite fires the purchase price watcher, resetting the multiplier.
					setPurchasePrice(getStringPurchasePrice());
					Selection.selectAll(purchaseNew_price.getText());
					break;
				case R.id.purchaseNew_count:
					// Invalid text becomes 0 through getDoublePurchaseCount before being formatted
					// back into the field.
					setPurchaseCount(""+getDoublePurchaseCount());
					Selection.selectAll(purchaseNew_count.getText());
					break;
				case R.id.purchaseNew_fixprice:
					// Reformats the fixed price with its watcher detached, so the current
					// multiplier survives.
					setSalePriceNoWatcher(getStringFixedPrice());
					Selection.selectAll(purchaseNew_fixprice.getText());
					break;
				case R.id.purchaseNew_discount:
					// Writing the same text back fires the discount watcher and recomputes retail.
					setMunaulDiscount(getManualDiscount());
					Selection.selectAll(pur_new_discount.getText());
					break;
				case R.id.purchase_price_add:
					addNumbers();
					break;
				case R.id.purchaseNew_lessen:
					lessenNumbers();
					break;
			}
		}
		
	}
	
	private void setClickListener(){
		purchaseNew_time_line.setOnClickListener(new _clicks());
		pur_new_discount.setOnClickListener(new _clicks());
		purchaseNew_fixprice.setOnClickListener(new _clicks());
		purchaseNew_price.setOnClickListener(new _clicks());
		purchase_price_add.setOnClickListener(new _clicks());
		purchaseNew_lessen.setOnClickListener(new _clicks());
		purchaseNew_count.setOnClickListener(new _clicks());
		
		// Both step buttons start disabled and are enabled only through
		// setAddButtonValid/setSubButtonValid.
		purchase_price_add.setClickable(false);
		purchaseNew_lessen.setClickable(false);
	}
	
	private void addNumbers(){
		// Stepping up needs a positive purchase price; otherwise only a toast is built.
		if(getDoublePurchasePrice() > 0){
			
			int pur_num = Integer.valueOf(pur_numbers.getText().toString());
			// Keeps the multiplier within 1..10: going from 9 to 10 disables plus, and at 10
			// nothing happens.
			if(pur_num<=9){
				pur_num += 1;
				setSubButtonValid(true);
				if(pur_num>=10){
					setAddButtonValid(false);
				}
				
				setTimes(pur_num);
				pur_numbers.setVisibility(TextView.VISIBLE);
				setBeiVisi(true);
				
				// For example, price 12.50 with multiplier 3 gives 37.50 written into the fixed
				// price.
				double money = DoubleMethod.round(DoubleMethod.mul(pur_num, getDoublePurchasePrice()), 2);
				Log.d("money", new DecimalFormat("0.00").format(money)+"");
				// The watcher is detached so the multiplier is not reset, which also means retail
				// is not recomputed here.
				setSalePriceNoWatcher(new DecimalFormat("0.00").format(money));
				
				// Re-setting the discount fires the discount watcher, which recomputes retail from
				// the new fixed price.
				setMunaulDiscount(""+getPercentDiscount());
				
			}
		}else{
			showToast("\u8bf7\u5148\u8bbe\u7f6e\u91c7\u8d2d\u4ef7\uff01");
		}
	}
	
	private void lessenNumbers(){
		int pur_num = Integer.valueOf(pur_numbers.getText().toString());
		// Values of 1 or less are clamped to 1 first, so the decrement never goes below 0.
		if(pur_num<=1) pur_num=1;
		pur_num -= 1;
		setAddButtonValid(true);
		if(pur_num<2){
			setTimes(1);	
			setSubButtonValid(false);
			// Done with the watcher attached, so the sale price watcher runs on "" and blanks the
			// retail price.
			setFixedPrice("");
			pur_numbers.setVisibility(TextView.INVISIBLE);
			setBeiVisi(false);
		}else{
			setTimes(pur_num);
			// For example, going from 3 to 2 with price 12.50 writes 25.00 into the fixed price.
			double money = DoubleMethod.round(DoubleMethod.mul(pur_num, getDoublePurchasePrice()), 2);
			Log.d("money2", new DecimalFormat("0.00").format(money)+"");
			setSalePriceNoWatcher(new DecimalFormat("0.00").format(money));
			
			setMunaulDiscount(""+getPercentDiscount());
		}
	}
	
	private void showToast(String showText){
		// Builds a short-duration LSToast with the message and stores it in mToast.
		mToast = new LSToast(mActivity, showText, LSToast.LENGTH_SHORT);
	}
	
	public void getDate(){
		// The pattern gives a zero-padded year-month-day text with the same separators that
		// onDateSet builds; only the Date field is set, not the view.
		SimpleDateFormat   formatter   =   new   SimpleDateFormat("yyyy\u5e74MM\u6708dd\u65e5");
		Date   curDate   =   new   Date(System.currentTimeMillis());
		Date = formatter.format(curDate);
	}
	public String getTextViewDate() {
		return purchaseNew_time.getText().toString().trim();
	}
	public void setTextViewDate(String date){
		purchaseNew_time.setText(date);
	}
	
	private void setAddButtonValid(Boolean bl){

		// The tag holds the last applied state so repeated calls skip the background change; the
		// first call sees a null tag and always applies.
		if(purchase_price_add.getTag() != null && (Boolean)purchase_price_add.getTag() == bl)
			return;
		
		if(bl){
			purchase_price_add.setBackgroundResource(R.drawable.small_add);
		}else{
			purchase_price_add.setBackgroundResource(R.drawable.small_add_gray);
		}
		
		purchase_price_add.setClickable(bl);
		purchase_price_add.setTag(bl);
	}
	
	private void setSubButtonValid(Boolean bl){

		if(purchaseNew_lessen.getTag() != null && (Boolean)purchaseNew_lessen.getTag() == bl)
			return;
		
		if(bl){
			purchaseNew_lessen.setBackgroundResource(R.drawable.small_lessen);
		}else{
			purchaseNew_lessen.setBackgroundResource(R.drawable.small_lessen_gray);
		}
		
		purchaseNew_lessen.setClickable(bl);
		purchaseNew_lessen.setTag(bl);
	}
	
	private void purchasePriceListener() {

		// Any edit to the purchase price cancels the multiplier: it goes back to 1, minus is
		// disabled, and plus is enabled only for a price above 0. The fixed price is left as it
		// was.
		purchaseNew_price.addTextChangedListener(new TextWatcher(){  
            @Override  
            public void onTextChanged(CharSequence s, int start, int before, int count) {  
            	if(ValidData.validPrice(s+"")){
            		if(Double.valueOf(s+"")>0){
                   		setAddButtonValid(true);
                   	}else{
                   		setAddButtonValid(false);
                   	}
            	}else{
            		setAddButtonValid(false);
            	}  
            	setSubButtonValid(false);
				setTimes(1);	
				pur_numbers.setVisibility(TextView.INVISIBLE);
				setBeiVisi(false);
            }  
  
            @Override  
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }  
  
            @Override  
            public void afterTextChanged(Editable s) { }  
        });
	}

    public void salePriceListener(){
    	// Fires both for typing and for setFixedPrice calls while attached; only
    	// setSalePriceNoWatcher bypasses it.
    	salePriceWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
            	setTimes(1);	
            	setSubButtonValid(false);
            	pur_numbers.setVisibility(TextView.INVISIBLE);
            	setBeiVisi(false);
            	
            	// Plus is re-enabled only when the current purchase price is valid and above 0.
            	String pu_price = "" + getStringPurchasePrice();
            	if(ValidData.validPrice(pu_price)){
            		if(Double.valueOf(pu_price)>0){
            	   		setAddButtonValid(true);
            	   	}else{
            	   		setAddButtonValid(false);
            	   	}
            	}else{
            		setAddButtonValid(false);
            	}
            	
				if(ValidData.validPrice(""+s)){
					int dis = getPercentDiscount();
					// Retail = discount × fixed / 100 rounded to 2 places, e.g. 85 × 200 / 100 =
					// 170.00.
					double num = DoubleMethod.div(DoubleMethod.mul(dis, Double.valueOf(s.toString())), 100, 2);
					purchaseNew_saleprice.setText(Function.getFormatPrice(
							new DecimalFormat("0.00").format(num)));
				}else{
					purchaseNew_saleprice.setText("");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void afterTextChanged(Editable s) { }

    	};
    	purchaseNew_fixprice.addTextChangedListener(salePriceWatcher);
    }
    
    /**
     * Detach, set, reattach, so programmatic changes keep the multiplier; before salePriceListener
     * has run it just sets the text.
     */
    private void setSalePriceNoWatcher(String salePrce){
    	if(null != salePriceWatcher){
    		purchaseNew_fixprice.removeTextChangedListener(salePriceWatcher);
    		setFixedPrice(salePrce);
    		purchaseNew_fixprice.addTextChangedListener(salePriceWatcher);
    	}else{
    		setFixedPrice(salePrce);
    	}
    }
    
    private void discountListener() {

		pur_new_discount.addTextChangedListener(new TextWatcher(){  
            @Override  
            public void onTextChanged(CharSequence s, int start, int before, int count) {  
            	// Falls back to 100 for an invalid percent, so retail then equals the fixed price.
            	if(ValidData.validPercent(s+""))
            		discountNum = Integer.valueOf(s.toString());
            	else
            		discountNum = 100;
            	
            	// With an empty fixed price, getDoubleFixedPrice returns -1, so discount 80
            	// computes 80 × -1 / 100 = -0.80 before formatting.
            	double num = DoubleMethod.div(DoubleMethod.mul(discountNum, getDoubleFixedPrice()), 100, 2);
				purchaseNew_saleprice.setText(Function.getFormatPrice(
						new DecimalFormat("0.00").format(num)));
            }  
  
            @Override  
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }  
  
            @Override  
            public void afterTextChanged(Editable s) { }  
        });
	}
	
	public void getSystemDate(){
		SimpleDateFormat   formatter   =   new   SimpleDateFormat("yyyy\u5e74MM\u6708dd\u65e5");
		Date   curDate   =   new   Date(System.currentTimeMillis());
		Date = formatter.format(curDate);
	}
	/**
	 * getSystemDate must run first, because Date stays null until one of the date getters fills
	 * it.
	 */
	public void setSystemDate() {
		getSystemDate();
	    setTextViewDate(Date);
	}
	
	public void setViewDataFromMDetail(ContentValues mDetail) {
		
		 setViewData(mDetail);
	}
	
	/**
	 * Expects pd_discount as a fraction (for example 0.85) and pd_fixprice present; the setters
	 * below fire the watchers before the final retail price is written.
	 */
	public void setViewData(ContentValues mDetail)
	{	
		if(mDetail.getAsInteger("pd_fixprice")==1){
			setInitpricingNum(new DecimalFormat("0.00").format(mDetail.getAsDouble("pd_sellprice")));
			setHasFixPrice(true);
		}else{
			setHasFixPrice(false);
			setInitpricingNum("");
		}
		
		// When there is no fixed price initpricingNum is "", so the field is cleared.
		setFixedPrice((ValidData.validPrice(initpricingNum)? Function.getFormatPrice(initpricingNum) : ""));
		
		// setPurchasePrice fires the price watcher, so loading also resets the multiplier to 1.
		if(mDetail.containsKey("pp_buyprice"))
			setPurchasePrice(mDetail.getAsString("pp_buyprice"));
		else
			setPurchasePrice("0.00");
		
		if(mDetail.containsKey("pp_buyamount")){
			setPurchaseCount(Function.getFormatAmount(mDetail.getAsDouble("pp_buyamount")));
		}else{
			setPurchaseCount("0");
		}
		
		purchaseNew_unit.setText(mDetail.getAsString("pd_unitname"));
		
		// Without a stored date the view shows today's date.
		if(mDetail.containsKey("pp_buydate"))
			setTextViewDate(mDetail.getAsString("pp_buydate"));
		else
			setSystemDate();
		
		// Fraction to percent text, e.g. 0.85 × 100 formatted with "0" gives "85".
		setMunaulDiscount(new DecimalFormat("0").format(
				DoubleMethod.mul(mDetail.getAsDouble("pd_discount"), 100)));
		    	
		// Parsed back from the field, which the "0" pattern above makes integer text.
		initdiscountNum = Integer.parseInt(""+getManualDiscount());
		
		// Written last, overwriting what the watchers set, e.g. 50.00 × 0.85 = 42.50.
		if(getHasFixPrice()){
			double dm = DoubleMethod.mul(mDetail.getAsDouble("pd_sellprice"),
					mDetail.getAsDouble("pd_discount"));
			setRetailPrice(new DecimalFormat("0.00").format(dm));
		}else{
			setRetailPrice("--");
		}
	}
	
	/**
	 * Returns the first failing check's message, in the order price, quantity, discount, fixed
	 * price, or null when all pass.
	 */
	public String hasNotInput(){
		//采购成本
		if(!ValidData.validPrice(getStringPurchasePrice())){
			return "\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u91c7\u8d2d\u4ef7\uff0c\u6700\u591a2\u4f4d\u5c0f\u6570\u3002";
		}
		
		//采购数量
		String countStr = purchaseNew_count.getText().toString().trim();
		// The positive check comes before the format check, so a well-formed 0 gets its own
		// message.
		if(ValidData.validAmount(countStr) && Double.valueOf(countStr)<=0){
			return "\u8bf7\u8f93\u5165\u5927\u4e8e0\u7684\u91c7\u8d2d\u6570\u91cf";
		}
		
		if(!ValidData.validAmount(countStr)){
			return "\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u91c7\u8d2d\u6570\u91cf\uff0c\u6700\u591a3\u4f4d\u5c0f\u6570\u3002";
		}
		
		//手工折扣
		if(!ValidData.validPercent(getManualDiscount())){
			return "\u96f6\u552e\u6298\u6263\u57281-100\u4e4b\u95f4\uff0c\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u6298\u6263\u3002";
		}
		
		// The fixed price is required when the product has one, or when the discount text is
		// anything other than exactly "100".
		if(getHasFixPrice()){
			//定价/吊牌价
			if(!ValidData.validPrice(getStringFixedPrice())){
				return "\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u5b9a\u4ef7/\u540a\u724c\u4ef7\uff0c\u6700\u591a2\u4f4d\u5c0f\u6570\u3002";
			}
		}else{
			if(!"100".equals(getManualDiscount())){
				//定价/吊牌价
				if(!ValidData.validPrice(getStringFixedPrice())){
					return "\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u5b9a\u4ef7/\u540a\u724c\u4ef7\uff0c\u6700\u591a2\u4f4d\u5c0f\u6570\u3002";
				}
			}
		}
		
		return null;
	}
	
	public void setHasFixPrice(boolean bl){
		hasFixPrice = bl;
	}
	public boolean getHasFixPrice(){
		return hasFixPrice;
	}
	
	/**
	 * An inner class, so it can call the outer setTextViewDate. It opens on today's date, not on
	 * the date already shown.
	 */
	@SuppressLint("ValidFragment")	//打开时取当前日期
	public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		public void onDateSet(DatePicker view, int year, int month, int day) {
			// DatePicker months are zero-based, hence +1; month and day are zero-padded, e.g. 3
			// becomes "03".
			month += 1;
			if(purchaseNew_time!=null)
				setTextViewDate(year+"\u5e74"+(month<10?"0":"")+month+"\u6708"+(day<10?"0":"")+day+"\u65e5");
		}
	}
	
}
