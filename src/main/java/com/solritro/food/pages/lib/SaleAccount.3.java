package com.solritro.food.pages.lib;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.inc.Commission;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.LeshuaSetting;
import com.solritro.food.pages.R;
import com.solritro.food.pages.SaleCenter;
import com.solritro.food.pages.WindowActivity;

/**
 * Drives the checkout popup of the sale screen. The popup's content view is a LinearLayout whose
 * tag holds a ViewHolder, and most methods here do nothing until that tag is set.
 */
public class SaleAccount {

	private Activity mActivity = null;
	private Button vAccountBtn;
	private TextWatcher mDuihuanWather,mCashWather,mBankWather,mBalanceWather;
	private PopupWindow mAccountWindow = null;
	private SaleClass mSaleClass;
	private String mCardno = "";
	private Boolean mIsOpenMoneyBox = false;
	private ContentValues mUpdateMember = new ContentValues();
	private ContentValues mSubmit = new ContentValues();
	public final class ViewHolder {
		public TextView  	vMemberName,vIntegral;
		public EditText  	vPayprice,vGetprice,vReturnprice,vYuan,vCashprice,vBankprice,vBalancePrice,vSalespersion,vScore,vAuthCode;
		public Button    	vSubmit,vWipinyzero,vScoreUse,vCashUse,vBankUse,vBalanceUse,vBack;
		public CheckBox		vScoreCheckBox,vCashCheckBox,vBankCheckBox,vBalanceCheckBox;
		public RadioGroup	vPaytypeNew,vAlipayPay,vWechatPay;
		public RadioGroup 	vManyBanks,vBankCardPay;
	}

	//计算支付方式余额改变的数据
		private void balancePriceInputListener(){
			// When a typed balance amount changes and the pay-type tag is 4 (the multi-payment
			// panel), the rest of the due amount goes to another checked payment field. For
			// example, 100.00 due with 30 typed here puts 70.00 into the first other checked
			// field.
			mBalanceWather = new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					double balance = 0;;
					// Text that fails validPrice counts as 0, so clearing the field hands the
					// whole due amount to the other field.
					if(ValidData.validPrice(s+"") == true ){
						balance = Double.parseDouble(String.valueOf(s));
					}
					if(mActivity != null && mActivity.getApplicationContext() != null && mAccountWindow != null){
						LinearLayout lAccount = (LinearLayout) mAccountWindow.getContentView();
						if (lAccount.getTag() != null) {
						ViewHolder holder = (ViewHolder) lAccount.getTag();
						// The vPayprice tag must already hold a Double and the vPaytypeNew tag an
						// Integer. Unboxing a null tag here throws.
						double payprice = (Double) holder.vPayprice.getTag();
						int payTypeFlag = (Integer) holder.vPaytypeNew.getTag();
						if(payTypeFlag == 4){
							double pay = DoubleMethod.sub(payprice,balance);
							setOtherPayTypePrice(holder,holder.vBalancePrice, pay);
							}
						}
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}

			};
		}

	// 计算当前支付方式的应收款
	private void setPayTypePrice(ViewHolder holder,EditText et) {
		if(mActivity != null && mActivity.getApplicationContext() != null && holder != null ){
			double payprice = (Double) holder.vPayprice.getTag();
			double fee = 0;
			String strFee = "";
			// Each checked method other than et adds its amount to fee, and invalid or empty text
			// adds 0. For example, 100 due with cash 40 and bank 25 leaves 35 for et.
			if(holder.vScoreCheckBox.isChecked() && holder.vYuan != et){
				strFee = "" + holder.vYuan.getText().toString().trim();
				fee = DoubleMethod.add(fee, (ValidData.validPrice(strFee) == true)?Double.valueOf(strFee):0);
			}
			if(holder.vCashCheckBox.isChecked() && holder.vCashprice != et){
				strFee = "" + holder.vCashprice.getText().toString().trim();
				fee = DoubleMethod.add(fee, (ValidData.validPrice(strFee) == true)?Double.valueOf(strFee):0);
			}
			if(holder.vBankCheckBox.isChecked() && holder.vBankprice != et){
				strFee = "" + holder.vBankprice.getText().toString().trim();
				fee = DoubleMethod.add(fee, (ValidData.validPrice(strFee) == true)?Double.valueOf(strFee):0);
			}
			if(holder.vBalanceCheckBox.isChecked() && holder.vBalancePrice != et){
				strFee = "" + holder.vBalancePrice.getText().toString().trim();
				fee = DoubleMethod.add(fee, (ValidData.validPrice(strFee) == true)?Double.valueOf(strFee):0);
			}
			// The result can be negative when the other fields already cover more than the due
			// amount. Nothing clamps it at zero.
			if(et != null){ 
				et.setText(Function.getFormatPrice(((SaleCenter) mActivity).formatDouble(DoubleMethod.sub(payprice,fee))));
			}
		}
	}
	
	//计算除了当前支付方式以外的其他支付方式价格
	private void setOtherPayTypePrice(ViewHolder holder,EditText et,double pay){
		if(mActivity != null && mActivity.getApplicationContext() != null && holder != null){
			
			if(holder.vScoreCheckBox.isChecked() && holder.vYuan != et){
				// The field's own watcher is detached during setText so the write does not start
				// that watcher's recalculation. Without this, two fields would keep rewriting each
				// other.
				holder.vYuan.removeTextChangedListener(mDuihuanWather);
				holder.vYuan.setText(Function.getFormatPrice(((SaleCenter) mActivity).formatDouble(pay)));				
				holder.vYuan.addTextChangedListener(mDuihuanWather);
			}
			else if(holder.vCashCheckBox.isChecked() && holder.vCashprice != et){
				holder.vCashprice.removeTextChangedListener(mCashWather);
				holder.vCashprice.setText(Function.getFormatPrice(((SaleCenter) mActivity).formatDouble(pay)));
				holder.vCashprice.addTextChangedListener(mCashWather);
			}
			else if(holder.vBankCheckBox.isChecked() && holder.vBankprice != et){
				holder.vBankprice.removeTextChangedListener(mBankWather);
				holder.vBankprice.setText(Function.getFormatPrice(((SaleCenter) mActivity).formatDouble(pay)));
				holder.vBankprice.addTextChangedListener(mBankWather);
			}
			else if(holder.vBalanceCheckBox.isChecked() && holder.vBalancePrice != et){
				holder.vBalancePrice.removeTextChangedListener(mBalanceWather);
				holder.vBalancePrice.setText(Function.getFormatPrice(((SaleCenter) mActivity).formatDouble(pay)));
				holder.vBalancePrice.addTextChangedListener(mBalanceWather);
			}
		}
	}
	
	/**
	 * Calling this twice adds each watcher twice, and every edit then recalculates twice. It
	 * should be paired with removePayTypeWather.
	 */
	private void addPayTypeWather(ViewHolder holder){
		if(holder != null){
			// The watcher fields may still be null if their listeners have not been built yet.
			// Adding a null watcher throws.
			holder.vYuan.addTextChangedListener(mDuihuanWather);
			holder.vCashprice.addTextChangedListener(mCashWather);
			holder.vBankprice.addTextChangedListener(mBankWather);
			holder.vBalancePrice.addTextChangedListener(mBalanceWather);
		}
	}
	
	private void removePayTypeWather(ViewHolder holder){
		if(holder != null){
		holder.vYuan.removeTextChangedListener(mDuihuanWather);
		holder.vCashprice.removeTextChangedListener(mCashWather);
		holder.vBankprice.removeTextChangedListener(mBankWather);
		holder.vBalancePrice.removeTextChangedListener(mBalanceWather);
		}
	}
	
	// 设置RadioButton样式
	
	private void setPayTypeRadioStyle(int checkedId) {
		if(mActivity != null && mActivity.getApplicationContext() != null && mAccountWindow != null){
			LinearLayout vAccount = (LinearLayout) mAccountWindow.getContentView();
			if (vAccount.getTag() != null) {
			ViewHolder holder = (ViewHolder) vAccount.getTag();
			final int len = holder.vPaytypeNew.getChildCount();
			for (int i = 0; i < len; i++) {
				final RadioButton rb = (RadioButton) holder.vPaytypeNew
						.getChildAt(i);
				if (checkedId == rb.getId()) {
					rb.setBackgroundResource(R.drawable.tab_selected);
					rb.setTextColor(mActivity.getResources().getColor(R.color.text_theme));
				} else {
					rb.setBackgroundResource(R.color.Sales_paytype_default_bg);
					rb.setTextColor(mActivity.getResources().getColor(R.color.text_theme_gray));
				}
			}
			}
		}
	}
	
	private void displayCashPay() {
		if (mActivity != null && mActivity.getApplicationContext() != null && mAccountWindow != null) {
			LinearLayout vAccount = (LinearLayout) mAccountWindow.getContentView();
			if (vAccount.getTag() != null) {
			ViewHolder holder = (ViewHolder) vAccount.getTag();
			RelativeLayout vCash = (RelativeLayout) vAccount.findViewById(R.id.sales_account_change_cash);
			RelativeLayout vMore = (RelativeLayout) vAccount.findViewById(R.id.sales_account_change_more);
			vMore.setVisibility(View.GONE);
			vCash.setVisibility(View.VISIBLE);
			holder.vBankCardPay.setVisibility(View.GONE);
			holder.vAlipayPay.setVisibility(View.GONE);
			holder.vWechatPay.setVisibility(View.GONE);
			holder.vAuthCode.setVisibility(View.GONE);
			TextView vAuthCodeLabel = (TextView) vAccount.findViewById(R.id.sales_account_authcode_label);
			vAuthCodeLabel.setVisibility(View.GONE);
			// The vPaytypeNew tag records the active payment panel: 0 for cash, 4 for
			// multi-payment, 3 for bank card, 7 for Alipay and 6 for WeChat. The balance watcher
			// only acts on 4.
			holder.vPaytypeNew.setTag(Integer.valueOf(0));
			}
		}
	}

	private void displayMorePay() {
		if (mActivity != null && mActivity.getApplicationContext() != null && mAccountWindow != null) {
			LinearLayout vAccount = (LinearLayout) mAccountWindow.getContentView();
			if (vAccount.getTag() != null) {
			ViewHolder holder = (ViewHolder) vAccount.getTag();
			RelativeLayout vCash = (RelativeLayout) vAccount.findViewById(R.id.sales_account_change_cash);
			RelativeLayout vMore = (RelativeLayout) vAccount.findViewById(R.id.sales_account_change_more);
			vCash.setVisibility(View.GONE);
			vMore.setVisibility(View.VISIBLE);
			holder.vBankCardPay.setVisibility(View.GONE);
			holder.vAlipayPay.setVisibility(View.GONE);
			holder.vWechatPay.setVisibility(View.GONE);
			holder.vAuthCode.setVisibility(View.GONE);
			TextView vAuthCodeLabel = (TextView) vAccount.findViewById(R.id.sales_account_authcode_label);
			vAuthCodeLabel.setVisibility(View.GONE);
			// This tag value of 4 is what lets the balance watcher split the amount across the
			// other fields.
			holder.vPaytypeNew.setTag(Integer.valueOf(4));
			}
		}
	}
	private void displayBankCardPay() {
		if (mActivity != null && mActivity.getApplicationContext() != null && mAccountWindow != null) {
			LinearLayout vAccount = (LinearLayout) mAccountWindow.getContentView();
			if (vAccount.getTag() != null) {
			ViewHolder holder = (ViewHolder) vAccount.getTag();
			RelativeLayout vCash = (RelativeLayout) vAccount.findViewById(R.id.sales_account_change_cash);
			RelativeLayout vMore = (RelativeLayout) vAccount.findViewById(R.id.sales_account_change_more);
			vCash.setVisibility(View.GONE);
			vMore.setVisibility(View.GONE);
			holder.vBankCardPay.setVisibility(View.VISIBLE);
			holder.vAlipayPay.setVisibility(View.GONE);
			holder.vWechatPay.setVisibility(View.GONE);
			holder.vAuthCode.setVisibility(View.GONE);
			TextView vAuthCodeLabel = (TextView) vAccount
					.findViewById(R.id.sales_account_authcode_label);
			vAuthCodeLabel.setVisibility(View.GONE);
			RadioButton rbBankCardPay = (RadioButton) holder.vBankCardPay
					.findViewById(R.id.sales_account_paytype_yeahka);
			// Checking the bank card option here makes it the default choice whenever this panel
			// opens.
			rbBankCardPay.setChecked(true);
			holder.vPaytypeNew.setTag(Integer.valueOf(3));
			}
		}
	}

	private void displayAlipayPay() {
		if (mActivity != null && mActivity.getApplicationContext() != null && mAccountWindow != null) {
			LinearLayout vAccount = (LinearLayout) mAccountWindow.getContentView();
			if (vAccount.getTag() != null) {
			ViewHolder holder = (ViewHolder) vAccount.getTag();
			RelativeLayout vCash = (RelativeLayout) vAccount
					.findViewById(R.id.sales_account_change_cash);
			RelativeLayout vMore = (RelativeLayout) vAccount.findViewById(R.id.sales_account_change_more);
			vCash.setVisibility(View.GONE);
			vMore.setVisibility(View.GONE);
			holder.vAlipayPay.setVisibility(View.VISIBLE);
			holder.vBankCardPay.setVisibility(View.GONE);
			holder.vWechatPay.setVisibility(View.GONE);
			holder.vAuthCode.setVisibility(View.GONE);
			TextView vAuthCodeLabel = (TextView) vAccount.findViewById(R.id.sales_account_authcode_label);
			vAuthCodeLabel.setVisibility(View.GONE);
			RadioButton rbAlipayPay = (RadioButton) holder.vAlipayPay.findViewById(R.id.sales_account_paytype_alipay_scanner);
			// The scanner option becomes the default every time the Alipay panel is shown.
			rbAlipayPay.setChecked(true);
			holder.vPaytypeNew.setTag(Integer.valueOf(7));
			}
		}
	}

	private void displayWechatPay() {
		if (mActivity != null && mActivity.getApplicationContext() != null && mAccountWindow != null) {
			LinearLayout vAccount = (LinearLayout) mAccountWindow.getContentView();
			if (vAccount.getTag() != null) {
			ViewHolder holder = (ViewHolder) vAccount.getTag();
			RelativeLayout vCash = (RelativeLayout) vAccount
					.findViewById(R.id.sales_account_change_cash);
			RelativeLayout vMore = (RelativeLayout) vAccount.findViewById(R.id.sales_account_change_more);
			vCash.setVisibility(View.GONE);
			vMore.setVisibility(View.GONE);
			holder.vAlipayPay.setVisibility(View.GONE);
			holder.vBankCardPay.setVisibility(View.GONE);
			holder.vWechatPay.setVisibility(View.VISIBLE);
			holder.vAuthCode.setVisibility(View.GONE);
			TextView vAuthCodeLabel = (TextView) vAccount.findViewById(R.id.sales_account_authcode_label);
			vAuthCodeLabel.setVisibility(View.GONE);
			RadioButton rbWechatPay = (RadioButton) holder.vWechatPay.findViewById(R.id.sales_account_paytype_wechat_scanner);
			// The scanner option becomes the default every time the WeChat panel is shown.
			rbWechatPay.setChecked(true);
			holder.vPaytypeNew.setTag(Integer.valueOf(6));
			}
		}
	}

	private void setPayInfo() {
		// setPayInfo runs on a plain background thread. Anything it touches in the UI must be sent
		// back to the main thread, as goSetLeshuaInfo does with runOnUiThread.
		new Thread() {
			@Override
			public void run() {
				if (mActivity != null
						&& mActivity.getApplicationContext() != null
						&& mSaleClass != null) {
					mSaleClass.setPayInfo();
				}
			}
		}.start();
	}

	/**
	 * The containers are replaced with new instances rather than cleared. Any code still holding
	 * the old ContentValues keeps the previous payment's data.
	 */
	private void resetPayInit() {
		mCardno = "";
		mIsOpenMoneyBox = false;
		mUpdateMember = new ContentValues();
		mSubmit = new ContentValues();
	}

	private void goSetLeshuaInfo() {
		if (mActivity != null && mActivity.getApplicationContext() != null) {
			
			// This may be called from the background thread, so the dialog is built on the UI
			// thread. The activity is checked again because it may have gone away by the time the
			// runnable runs.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mActivity != null	&& mActivity.getApplicationContext() != null) {
				((SaleCenter) mActivity).removeLoading();
				Bundle loginInfo = UserAuth.getLoginInfo();
				// The bind button is only clickable when the login info has the settings module
				// and bit 2 of its permission value is set. For example, a value of 6 enables it
				// and a value of 5 does not.
				boolean clickable = loginInfo
						.containsKey(""
								+ Commission.MODULE_ID_SETTING)
						&& (loginInfo.getInt(""
								+ Commission.MODULE_ID_SETTING) & 2) > 0;
				((SaleCenter) mActivity).mPrompt = new Prompt(mActivity, vAccountBtn,
						clickable).setSureButton(mActivity.getResources()
						.getString(R.string.sales_bind_leshua),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (mActivity != null	&& mActivity.getApplicationContext() != null) {
								Bundle args = new Bundle();
								args.putBoolean(LeshuaSetting.PARAMS_SETRESULT, true);
								Intent intent = new Intent(((SaleCenter) mActivity),WindowActivity.class);
								intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY",
								"LeshuaSetting");
								intent.putExtra("com.solritro.food.pages.WindowActivity.PARAMETER",
								args);
								// REORDER_TO_FRONT brings back an existing WindowActivity instead
								// of stacking a new one on top.
								intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								// Request code 7 marks this result, so the activity's result
								// handler has to use the same code.
								mActivity.startActivityForResult(intent,7);
								mActivity.overridePendingTransition(
								R.anim.goin_right, 0);
							}
							}
						})
						.setCloseButton(mActivity.getResources().
						getString(R.string.close), null)
						.setText(mActivity.getResources().
						getString(R.string.sales_isset_payinfo)).show();
					}
				}
			});
		}
	}

}
