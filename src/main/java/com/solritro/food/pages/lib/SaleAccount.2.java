package com.solritro.food.pages.lib;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.R;
import com.solritro.food.pages.SaleCenter;

public class SaleAccount {
	private PopupWindow mAccountWindow = null;
	private SaleClass mSaleClass;
	private TextWatcher mDuihuanWather; 
	private TextWatcher mCashWather; 
	private TextWatcher mBankWather;
	private Activity mActivity;
	private String mMomeySign;
	private static String mOrderid;
	public final class ViewHolder {
		public TextView vMemberName;
		public TextView vIntegral;
		public EditText vPayprice;
		public EditText vGetprice;
		public EditText vReturnprice;
		public RadioGroup vPaytypeNew;
		public RadioGroup vWechatPay;
		public RadioGroup vAlipayPay;
		public RadioGroup vBankCardPay;
		public EditText vSalespersion;
		public EditText vAuthCode;
		public Button vBack;
		public Button vSubmit;
		public Button vWipinyzero;

		public EditText vYuan;
		public Button vScoreUse;
		public EditText vScore;
		public Button vCashUse;
		public Button vBankUse;
		public Button vBalanceUse;
		public EditText vCashprice;
		public EditText vBankprice;

		public EditText vBalancePrice;
		public RadioGroup vManyBanks;
		public CheckBox vScoreCheckBox;
		public CheckBox vCashCheckBox;
		public CheckBox vBankCheckBox;
		public CheckBox vBalanceCheckBox;
	}
	/**
	 * Recomputes the change field each time the tendered amount is edited.
	 */
	class getPriceWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
			// Text that fails validPrice, including an empty field, counts as 0, so the change
			// shown becomes minus the amount due.
			double price = 0.00;
			if(ValidData.validPrice(s+"") == false){
				price = 0.00;
			}else{
				price = Double.parseDouble(String.valueOf(s));
			}
			returnPriceAutoPrice(price);

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}
	private void initAccountWindow(){
		if(mActivity == null || (mActivity.getApplicationContext()) == null || mSaleClass == null || mAccountWindow == null){
			return;
		}
		final LinearLayout lAccount = (LinearLayout) mAccountWindow.getContentView();
		//顶部抬头
		TextView vCenterTop = (TextView)lAccount.findViewById(R.id.windowTop_center_top);
		vCenterTop.setText(mActivity.getResources().getString(R.string.sales_account_payaccount));
		vCenterTop.setVisibility(View.VISIBLE);
		TextView vCenterBottom = (TextView)lAccount.findViewById(R.id.windowTop_center_bottom);
		vCenterBottom.setText(mActivity.getResources().getString(R.string.sales_orderid)+mOrderid);
		vCenterBottom.setVisibility(View.VISIBLE);
		// The holder is expected as the content view's tag; the window must be inflated with it
		// before this runs.
		final ViewHolder holder = (ViewHolder)lAccount.getTag();
		final Bundle bundle = mSaleClass.getTotalAccount();
		// With no totals the window keeps its header, but no listeners or amounts are set.
		if(bundle == null || bundle.size() == 0){
			return;
		}

		// The display text carries the currency sign, so the numeric amount is also kept in the
		// tag for later arithmetic.
		holder.vPayprice.setText(mMomeySign+" "+ ((SaleCenter) mActivity).formatDouble(bundle.getDouble("payprice")));
		holder.vPayprice.setTag(bundle.getDouble("payprice"));
		holder.vGetprice.setText(Function.getFormatPrice(((SaleCenter) mActivity).formatDouble(bundle.getDouble("payprice"))));
		holder.vReturnprice.setText("0.00");
		holder.vReturnprice.setTag(0.00);
		holder.vWipinyzero.setTag(0.00);
		// Paytype 0 is the starting state; getPriceWatcher and wipingZero compute only for 0 or 3,
		// and the split watchers only for 4.
		holder.vPaytypeNew.setTag(0);
		Bundle urs = UserAuth.getLoginInfo();
		String user = urs.containsKey("user") ? urs.getString("user") : "";
		holder.vSalespersion.setText(user+"");
		holder.vAuthCode.setText("");
		holder.vBack.setVisibility(View.VISIBLE);

		holder.vGetprice.setSelectAllOnFocus(true);
		holder.vSalespersion.setSelectAllOnFocus(true);
		holder.vScore.setSelectAllOnFocus(true);
		holder.vYuan.setSelectAllOnFocus(true);
		holder.vBankprice.setSelectAllOnFocus(true);
		holder.vCashprice.setSelectAllOnFocus(true);
		holder.vBalancePrice.setSelectAllOnFocus(true);
		holder.vAuthCode.setSelectAllOnFocus(true);

		// All split-payment inputs start disabled and the bank choices unclickable until their
		// checkbox is turned on.
		setManyTypInputFocusable(holder);

		View.OnClickListener getPriceOnClick = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Setting the text to itself before selecting all makes a tap select the whole
				// value, so the next keystroke replaces it.
				holder.vGetprice.setText(holder.vGetprice.getText());
				Selection.selectAll(holder.vGetprice.getText());
			}
		};
		holder.vGetprice.setOnClickListener(getPriceOnClick);
		View.OnClickListener salespersionOnClick = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				holder.vSalespersion.setText(holder.vSalespersion.getText());
				Selection.selectAll(holder.vSalespersion.getText());
			}
		};
		holder.vSalespersion.setOnClickListener(salespersionOnClick);
		holder.vScore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Selection.selectAll(holder.vScore.getText());
			}
		});
		holder.vYuan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Selection.selectAll(holder.vYuan.getText());
			}
		});
		holder.vBankprice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Selection.selectAll(holder.vBankprice.getText());
			}
		});
		holder.vCashprice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Selection.selectAll(holder.vCashprice.getText());
			}
		});
		holder.vBalancePrice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Selection.selectAll(holder.vBalancePrice.getText());
			}
		});
		holder.vScoreUse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(holder.vScoreCheckBox.isChecked()){
					// Watchers are detached while the fields are changed in code, so those changes
					// do not trigger the split recalculation; they are attached again once the
					// fields are set.
					removePayTypeWather(holder);
					holder.vScoreCheckBox.setChecked(false);
					holder.vScore.setText("");
					holder.vYuan.setText("");
					holder.vScore.setEnabled(false);
					holder.vYuan.setEnabled(false);
					addPayTypeWather(holder);
				}else{
					int checknum = getManyTypeNum(holder);
					// At most two split-payment methods may be checked at once; a third is refused
					// with a message.
					if(checknum >= 2){
						showSalesResult("最多可以使用两种方式组合支付");
						return;
					}
					removePayTypeWather(holder);
					holder.vScoreCheckBox.setChecked(true);
					// Points start at 0, so the cash value field is filled with the amount due by
					// setPayTypePrice.
					holder.vScore.setText("0");
					setPayTypePrice(holder,holder.vYuan);
					holder.vScore.setEnabled(true);
					holder.vYuan.setEnabled(true);
					addPayTypeWather(holder);
				}
			}
		});
		holder.vCashUse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(holder.vCashCheckBox.isChecked()){
					removePayTypeWather(holder);
					holder.vCashCheckBox.setChecked(false);
					holder.vCashprice.setText("");
					holder.vCashprice.setEnabled(false);
					addPayTypeWather(holder);
				}else{
					int checknum = getManyTypeNum(holder);
					if(checknum >= 2){
						showSalesResult("最多可以使用两种方式组合支付");
						return;
					}
					removePayTypeWather(holder);
					holder.vCashCheckBox.setChecked(true);
					setPayTypePrice(holder,holder.vCashprice);
					holder.vCashprice.setEnabled(true);
					addPayTypeWather(holder);
				}
			}
		});
		holder.vBankUse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int childcount = holder.vManyBanks.getChildCount();
				if(holder.vBankCheckBox.isChecked()){
					removePayTypeWather(holder);
					holder.vBankCheckBox.setChecked(false);
					holder.vBankprice.setText("");
					holder.vBankprice.setEnabled(false);
					// Turning bank payment off also clears the chosen bank and locks the bank
					// radio buttons.
					holder.vManyBanks.clearCheck();
					for(int i=0;i<childcount;i++){
						((RadioButton)holder.vManyBanks.getChildAt(i)).setClickable(false);
					}
					addPayTypeWather(holder);
				}else{
					int checknum = getManyTypeNum(holder);
					if(checknum >= 2){
						showSalesResult("最多可以使用两种方式组合支付");
						return;
					}
					removePayTypeWather(holder);
					holder.vBankCheckBox.setChecked(true);
					setPayTypePrice(holder,holder.vBankprice);
					holder.vBankprice.setEnabled(true);
					for(int i=0;i<childcount;i++){
						((RadioButton)holder.vManyBanks.getChildAt(i)).setClickable(true);
						// Turning bank payment on selects the first bank by default.
						if(i == 0){
							((RadioButton)holder.vManyBanks.getChildAt(i)).setChecked(true);
						}
					}
					addPayTypeWather(holder);
				}
			}
		});
		holder.vBalanceUse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(holder.vBalanceCheckBox.isChecked()){
					removePayTypeWather(holder);
					holder.vBalanceCheckBox.setChecked(false);
					holder.vBalancePrice.setText("");
					holder.vBalancePrice.setEnabled(false);
					addPayTypeWather(holder);
				}else{
					int checknum = getManyTypeNum(holder);
					if(checknum >= 2){
						showSalesResult("最多可以使用两种方式组合支付");
						return;
					}
					removePayTypeWather(holder);
					holder.vBalanceCheckBox.setChecked(true);
					setPayTypePrice(holder,holder.vBalancePrice);
					holder.vBalancePrice.setEnabled(true);
					addPayTypeWather(holder);
				}
			}
		});


		holder.vBack.setOnClickListener(new Clicks());
		holder.vWipinyzero.setOnClickListener(new Clicks());
		holder.vSubmit.setOnClickListener(new Clicks());
		holder.vPaytypeNew.setOnCheckedChangeListener(checkedChangeListener);
		holder.vWechatPay.setOnCheckedChangeListener(checkedChangeListener);
		holder.vAlipayPay.setOnCheckedChangeListener(checkedChangeListener);

		addTextWatcher(holder.vAuthCode);
		// Added after the initial texts are set, so filling vGetprice earlier does not trigger a
		// change calculation.
		holder.vGetprice.addTextChangedListener(new getPriceWatcher());

		scorePriceInputListener();
		cashPriceInputListener();
		bankPriceInputListener();
		balancePriceInputListener();
		// Watchers are attached only after all fields are set, so the setup itself does not set
		// off recalculation.
		addPayTypeWather(holder);
		holder.vGetprice.setFocusable(true);
		holder.vGetprice.setFocusableInTouchMode(true);
		if(mActivity == null || (mActivity.getApplicationContext()) == null){
			return;
		}
		// Checking the cash option is posted to the UI thread, after all listeners are registered,
		// so checkedChangeListener handles it.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mActivity == null || (mActivity.getApplicationContext()) == null){
					return;
				}
				((RadioButton)holder.vPaytypeNew.findViewById(R.id.sales_account_paytype_cash_n)).setChecked(true);
			}
		});
	}
	private void setManyTypInputFocusable(final ViewHolder holder){
		if(mActivity == null || (mActivity.getApplicationContext()) == null || holder == null){
			return;
		}
		holder.vScore.setEnabled(false);
		holder.vYuan.setEnabled(false);
		holder.vCashprice.setEnabled(false);
		holder.vBankprice.setEnabled(false);
		holder.vBalancePrice.setEnabled(false);
		int childcount = holder.vManyBanks.getChildCount();
		holder.vManyBanks.clearCheck();
		for(int i=0;i<childcount;i++){
			((RadioButton)holder.vManyBanks.getChildAt(i)).setClickable(false);
		}
	}
	/**
	 * Counts how many split-payment checkboxes are on; returns 0 when the activity or holder is
	 * gone.
	 */
	private int getManyTypeNum(final ViewHolder holder){
		int result = 0;
		if(mActivity == null || (mActivity.getApplicationContext()) == null || holder == null){
			return result;
		}
		if(holder.vScoreCheckBox.isChecked()){
			result++;
		}
		if(holder.vCashCheckBox.isChecked()){
			result++;
		}
		if(holder.vBankCheckBox.isChecked()){
			result++;
		}
		if(holder.vBalanceCheckBox.isChecked()){
			result++;
		}
		return result;
	}
	private void addTextWatcher(final EditText et) {
		if(mActivity == null || (mActivity.getApplicationContext()) == null){
			return;
		}
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(mActivity == null || (mActivity.getApplicationContext()) == null){
					return;
				}
				String cardString = s + "";
				// These replace the literal two-character texts backslash-n, backslash-r and
				// backslash-s, not real line breaks or whitespace; only trim removes real outer
				// whitespace.
				String cleanStr = "" + cardString.trim().replace("\\n", "").replace("\\r", "").replace("\\s", "");
				// Text is reset only when cleaning changed it and left something; an input that
				// cleans to nothing is left as typed, and the text reset by setText does not
				// change again, which ends the loop.
				if (!cleanStr.isEmpty() && !cardString.equals(cleanStr)) {
					et.setText(cleanStr);
					Selection.selectAll(et.getText());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * 抹分处理
	 */
	private void wipingZero(){
		new Thread(){
			public void run(){
				if(mActivity == null || (mActivity.getApplication()) == null || mSaleClass ==null || mAccountWindow == null){
					return;
				}
				final LinearLayout lAccount = (LinearLayout) mAccountWindow.getContentView();
				Bundle bundle = mSaleClass.getTotalAccount();
				// This check does not cover a null bundle, unlike initAccountWindow.
				if(bundle.size() == 0){
					return;
				}
				double payprice = bundle.getDouble("payprice");
				// Rounds the amount due down to one decimal place, e.g. payprice 23.47 gives
				// floor(234.7)/10 = 23.4; the dropped fraction (0.07) is kept in the tag of
				// vWipinyzero.
				double wpzero = DoubleMethod.div(Math.floor(DoubleMethod.mul(payprice,10)), 10);
				if(lAccount.getTag() != null){
					ViewHolder holder = (ViewHolder)lAccount.getTag();
					int paytype = (Integer)holder.vPaytypeNew.getTag();
					double fraction = DoubleMethod.sub(bundle.getDouble("payprice"),wpzero);
					holder.vWipinyzero.setTag(fraction);
					// From here on the vPayprice tag holds the rounded amount, so
					// returnPriceAutoPrice and the split-payment watchers subtract from the
					// reduced total, not the bundle's payprice.
					holder.vPayprice.setTag(wpzero);

					// This runs on a background thread, so every view update is posted back to the
					// UI thread.
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							holder.vPayprice.setText(mMomeySign+" "+((SaleCenter) mActivity).formatDouble(wpzero));
							holder.vCashprice.setText(Function.getFormatPrice(((SaleCenter) mActivity).formatDouble(wpzero)));
							// Paytypes 0 and 3 are the ones where the tendered amount tracks the
							// amount due; other types leave vGetprice untouched.
							if(paytype == 0 || paytype == 3) {
								holder.vGetprice.setText(Function.getFormatPrice(((SaleCenter) mActivity).formatDouble(wpzero)));
							}
						}
					});
				}

			}
		}.start();
	}
	private void returnPriceAutoPrice(double getPrice){
		if(mActivity == null || (mActivity.getApplicationContext()) == null || mAccountWindow == null){
			return;
		}
		final LinearLayout lAccount = (LinearLayout) mAccountWindow.getContentView();
		if(lAccount.getTag() != null){
			ViewHolder holder = (ViewHolder)lAccount.getTag();
			// Assumes initAccountWindow has already set Double and Integer tags on vPayprice and
			// vPaytypeNew; a missing tag would throw on unboxing.
			double payprice = (Double) holder.vPayprice.getTag();
			int paytype = (Integer)holder.vPaytypeNew.getTag();
			// Change is only worked out for paytypes 0 and 3, e.g. tendered 50.00 against 23.40
			// due gives 26.60; a negative value is shown as it is when too little is tendered.
			if(paytype == 0 || paytype == 3) {
				double returnPrice = DoubleMethod.sub(getPrice, payprice);
				holder.vReturnprice.setText(Function.getFormatPrice(((SaleCenter) mActivity).formatDouble(returnPrice)));
				holder.vReturnprice.setTag(returnPrice);
			}
		}
	}

	private void scorePriceInputListener(){
		mDuihuanWather = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				double price = 0.00;
				if(ValidData.validPrice(s+"") == false){
					price = 0.00;
				}else{
					price = Double.parseDouble(String.valueOf(s));
				}
				if(mActivity == null || (mActivity.getApplicationContext() == null || mAccountWindow == null)){
					return;
				}
				LinearLayout lAccount = (LinearLayout) mAccountWindow.getContentView();

				if(lAccount.getTag() != null){
					ViewHolder holder = (ViewHolder)lAccount.getTag();
					// Points only adjust the other method when the points checkbox is on; the cash
					// and bank watchers do not check their own boxes.
					if(holder.vScoreCheckBox.isChecked()){
						double payprice = (Double) holder.vPayprice.getTag();
						int paytype = (Integer)holder.vPaytypeNew.getTag();
						// Split-payment mode is paytype 4: the other checked method is given the
						// rest, e.g. 100.00 due with 30 in this field leaves 70.00.
						if(paytype == 4){
							double pay = DoubleMethod.sub(payprice,price);
							// vYuan is passed as the field being edited, so setOtherPayTypePrice
							// can fill a different one.
							setOtherPayTypePrice(holder,holder.vYuan,pay);
						}
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
	}


	private void cashPriceInputListener(){
		mCashWather = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				double price = 0.00;
				if(ValidData.validPrice(s+"") == false){
					price = 0.00;
				}else{
					price = Double.parseDouble(String.valueOf(s));
				}
				if(mActivity == null || (mActivity.getApplicationContext() == null || mAccountWindow == null)){
					return;
				}
				LinearLayout lAccount = (LinearLayout) mAccountWindow.getContentView();

				if(lAccount.getTag() != null){
					ViewHolder holder = (ViewHolder)lAccount.getTag();
					double payprice = (Double) holder.vPayprice.getTag();
					int paytype = (Integer)holder.vPaytypeNew.getTag();
					if(paytype == 4){
						double pay = DoubleMethod.sub(payprice,price);
						setOtherPayTypePrice(holder,holder.vCashprice,pay);
					}
				}

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
	}
	private void bankPriceInputListener(){
		mBankWather = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				double price = 0.00;
				if(ValidData.validPrice(s+"") == false){
					price = 0.00;
				}else{
					price = Double.parseDouble(String.valueOf(s));
				}
				if(mActivity == null || (mActivity.getApplicationContext() == null || mAccountWindow == null)){
					return;
				}
				LinearLayout lAccount = (LinearLayout) mAccountWindow.getContentView();

				if(lAccount.getTag() != null){
					ViewHolder holder = (ViewHolder)lAccount.getTag();
					double payprice = (Double) holder.vPayprice.getTag();
					int paytype = (Integer)holder.vPaytypeNew.getTag();
					if(paytype == 4){
						double pay = DoubleMethod.sub(payprice,price);
						setOtherPayTypePrice(holder,holder.vBankprice,pay);
					}
				}

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
	}
}
