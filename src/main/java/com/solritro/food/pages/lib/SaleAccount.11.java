package com.solritro.food.pages.lib;

import android.app.Activity;
import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.R;
import com.solritro.food.pages.SaleCenter;
import com.solritro.food.pages.sql.MertailSellOrderDetail;
import com.solritro.food.pages.sql.ProductSellOrder;
import com.solritro.food.pages.sql.ProductSellOrderDetail;
import com.solritro.food.pages.sql.ProductSellOrderPay;

public class SaleAccount {
	private final Boolean isLog = false;
	private Activity mActivity;
	private Boolean mPayingInto = false;
	private Button vAccountBtn;
	private Boolean mOrderSave = false;
	
	private String mAppOrderid;


	/**
	 * Writes the sale order, its details, the combo details and the payment row in one
	 * transaction, committed only if every step that sets updateRs succeeds. Any false result
	 * rolls everything back. The combo-detail update's result is ignored, so an order with no
	 * combo rows still commits.
	 */
	private Boolean update_order(ContentValues cv, int state){
		Boolean updateRs = false;
		if (mActivity == null || mActivity.getApplicationContext() == null){
			return updateRs;
		}
		DatabaseHelper dh = ((SaleCenter) mActivity).getDh();
		SQLiteDatabase db = dh.getDb();
		db.beginTransaction();
		updateRs = update_DT_ProductSellOrder(db, cv, state);  //修改销售单
		if (updateRs){
			updateRs = update_DT_ProductSellOrderDetail(db, cv, state); //修改销售单明细
			update_DT_MertailSellOrderDetail(db, cv, state); //修改组合销售单
		}
		if (updateRs){
			// mOrderSave picks between updating an existing payment row and inserting a new one.
			// If it is wrong for the order, the update matches no row or a second payment row is
			// inserted.
			if (mOrderSave){
				updateRs = update_DT_ProductSellOrderPay(db, cv, state); //修改销售单支付
			}else{
				updateRs = insert_DT_ProductSellOrderPay(db, cv, state); //添加销售单支付
			}
		}
		if (db != null){
			if (updateRs){ db.setTransactionSuccessful(); }
			db.endTransaction();
		}
		// The database helper is released only while the activity is still attached. If the
		// activity is gone, dh is left open.
		if (mActivity != null && mActivity.getApplicationContext() != null){
			((SaleCenter) mActivity).dbDestory(dh);
		}
		return updateRs;
	}
	
	/**
	 * <b>function:</b>修改销售单
	 * @param db
	 * @param cv
	 * @param state
	 * @return
	 */
	private Boolean update_DT_ProductSellOrder(SQLiteDatabase db, ContentValues cv, int state){
		Boolean updateRs = false;
		if (mActivity == null || mActivity.getApplicationContext() == null || db == null ){
			return updateRs; 
		}
		try{
			ContentValues values = new ContentValues();
			String time = Function.getDateTime();
			values.put("so_state", state);
			values.put("so_freshtime", time);
			// State 200 stamps both the pay and success times and writes the same time back into
			// cv as "paytime". That write is visible to the caller and to the later payment step.
			if (state == 200 ){
				values.put("so_paytime", time);
				values.put("so_suctime", time);
				cv.put("paytime", time);
			}else if (state == -3){
				values.put("so_orderfrom", ProductSellOrder.VALUE_ORDERFROM_EXCEPTION);
			}else{
				if (mAppOrderid != null && !mAppOrderid.equals("")){ values.put("so_apporderid", mAppOrderid);}
				// The key is spelled "salespersion", as the caller stores it. Correcting the
				// spelling here alone would silently drop the salesperson.
				if (cv.containsKey("salespersion")){ values.put("so_salesperson", cv.getAsString("salespersion"));}
				values.put("so_paidprice", cv.getAsDouble("getprice"));
				values.put("so_totalprice", cv.getAsDouble("payprice"));
				values.put("so_fraction", cv.getAsDouble("fraction"));
				values.put("so_cashprice", cv.getAsDouble("xjPrice"));
				values.put("so_paytype", cv.getAsInteger("paytype"));
			}
			if(db != null){
				updateRs = ProductSellOrder.updateByOrderid(db, values, cv.getAsString("orderid"));
			}
		}catch(SQLiteException e){
			updateRs = false;
			e.printStackTrace();
		}catch(SQLException e){
			updateRs = false;
			e.printStackTrace();
		}catch(NullPointerException e){
			updateRs = false;
			e.printStackTrace();
		}
		return updateRs;
	}
	
	
	/**
	 * <b>function:</b>修改销售单明细
	 * @param db
	 * @param cv
	 * @param state
	 * @return
	 */
	private Boolean update_DT_ProductSellOrderDetail(SQLiteDatabase db, ContentValues cv, int state){
		Boolean updateRs = false;
		if (mActivity == null || mActivity.getApplicationContext() == null
				|| db == null ){ return updateRs; }
		try{
			ContentValues values = new ContentValues();
			String time = Function.getDateTime();
			// The app order id is copied to the detail rows only for state 0, and only when it is
			// non-empty.
			if (state == 0 && mAppOrderid != null && !mAppOrderid.equals("")){
				values.put("sd_apporderid", mAppOrderid);
			}
			values.put("sd_state", state);
			values.put("sd_freshtime", time);
			if(db != null){
				updateRs = ProductSellOrderDetail.updateByOrderid(db, values, cv.getAsString("orderid"));
			}
		}catch(SQLiteException e){
			updateRs = false;
			e.printStackTrace();
		}catch(SQLException e){
			updateRs = false;
			e.printStackTrace();
		}catch(NullPointerException e){
			updateRs = false;
			e.printStackTrace();
		}
		return updateRs;
	}
	
	/**
	 * <b>function:</b>修改组合销售单
	 * @param db
	 * @param cv
	 * @param state
	 * @return
	 */
	private Boolean update_DT_MertailSellOrderDetail(SQLiteDatabase db, ContentValues cv, int state){
		Boolean updateRs = false;
		if (mActivity == null || mActivity.getApplicationContext() == null
				|| db == null ){ return updateRs; }
		try{
			ContentValues values = new ContentValues();
			String time = Function.getDateTime();
			values.put("ms_state", state);
			values.put("ms_freshtime", time);
			if(db != null){
				updateRs = MertailSellOrderDetail.updateByOrderid(db, values, cv.getAsString("orderid"));
			}
		}catch(SQLiteException e){
			updateRs = false;
			e.printStackTrace();
		}catch(SQLException e){
			updateRs = false;
			e.printStackTrace();
		}catch(NullPointerException e){
			updateRs = false;
			e.printStackTrace();
		}
		return updateRs;
	}
	
	
	
	
	/**
	 * <b>function:</b>修改销售单支付
	 * @param db
	 * @param cv
	 * @param state
	 * @return
	 */
	private Boolean update_DT_ProductSellOrderPay(SQLiteDatabase db, ContentValues cv, int state){
		Boolean updateRs = false;
		if (mActivity == null || mActivity.getApplicationContext() == null
				|| db == null ){ return updateRs; }
		try{
			ContentValues values = new ContentValues();
			values.put("sp_state", state);
			String paytime = Function.getDateTime();
			// State 200 only records the success time. State 0 copies whichever amount keys cv
			// holds, so keys that are absent leave their columns unchanged.
			if (state == 200){ values.put("sp_paysuctime", paytime); 
			}else if (state == 0){
				if (cv != null && cv.containsKey("paytype")){ values.put("sp_paytype", cv.getAsInteger("paytype")); }
				if (cv != null && cv.containsKey("paysubtype")){ values.put("sp_paysubtype", cv.getAsInteger("paysubtype")); }
				if (cv != null && cv.containsKey("payprice")){ values.put("sp_totalprice", cv.getAsDouble("payprice")); }
				if (cv != null && cv.containsKey("fraction")){ values.put("sp_fraction", cv.getAsDouble("fraction")); }
				if (cv != null && cv.containsKey("xjPrice")){ values.put("sp_cashprice", cv.getAsDouble("xjPrice")); }
				if (cv != null && cv.containsKey("getprice")){ values.put("sp_paidprice", cv.getAsDouble("getprice")); }
				if (cv != null && cv.containsKey("yhkPrice")){ values.put("sp_cardprice", cv.getAsDouble("yhkPrice")); }
				if (cv != null && cv.containsKey("dhPrice")){ values.put("sp_integralprice", cv.getAsDouble("dhPrice")); }
				if (cv != null && cv.containsKey("dhScore")){ values.put("sp_usedintegral", cv.getAsInteger("dhScore")); }
				if (cv != null && cv.containsKey("fracPrice")){ values.put("sp_cashchange", cv.getAsDouble("fracPrice")); }
				if (cv != null && cv.containsKey("balancePrice")){ values.put("sp_balance", cv.getAsDouble("balancePrice")); }
				if (cv != null && cv.containsKey("couponPrice")){ values.put("sp_coupon", cv.getAsDouble("couponPrice")); }
				if (cv != null && cv.containsKey("couponid")){ values.put("sp_couponid", cv.getAsString("couponid")); }
			}
			values.put("sp_freshtime", paytime);
			// Third-party payment references are written for states 200 and 0 alone, and empty
			// strings are skipped so existing values are not blanked.
			if ((state == 200 || state == 0) ){
				//第三方支付
				if (cv != null && cv.containsKey("match_order_id") && !"".equals(cv.getAsString("match_order_id"))){
					values.put("sp_payorder", cv.getAsString("match_order_id"));
				}
				if (cv != null && cv.containsKey("match_id") && !"".equals(cv.getAsString("match_id"))){
					values.put("sp_thirdmerchantid", cv.getAsString("match_id"));
				}
				if (cv != null && cv.containsKey("client_order_id") && !"".equals(cv.getAsString("client_order_id"))){
					values.put("sp_apporderid", cv.getAsString("client_order_id"));
				}
			}
			// This only prints when isLog is true, which it never is here.
			logE("SaleAcount", "update_DT_ProductSellOrderPay values = " + values);
			if(db != null){
				updateRs = ProductSellOrderPay.updateByOrderid(db, values, cv.getAsString("orderid"));
			}
		}catch(SQLiteException e){
			updateRs = false;
			e.printStackTrace();
		}catch(SQLException e){
			updateRs = false;
			e.printStackTrace();
		}catch(NullPointerException e){
			updateRs = false;
			e.printStackTrace();
		}
		return updateRs;
	}
	
	/**
	 * <b>function:</b>隐藏软键盘
	 * @param v
	 */
	private void closeShoftInputModeFocus(final View v){
		if (mActivity == null || mActivity.getApplicationContext() == null){ return ;}
		// Posted to the UI thread because it is also called from click handling paths where the
		// keyboard must be hidden on the main thread.
		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});
	}
	
	private PopupWindow mAccountWindow = null;
	
	public interface OnAccountResultListener{
		public void onOrderResult(BasicActivity.ResultClass result);
		public void onAccountResult(BasicActivity.ResultClass result);
		public void onSetOrderid(BasicActivity.ResultClass result);
	}
	
	public final class ViewHolder{
		public TextView vMemberName ;
		public EditText vPayprice ;
		public EditText vReturnprice ;
		public EditText vGetprice ;
		public Button vSubmit;
		
		public EditText vAuthCode ;
		public RadioGroup vWechatPay ;
		public RadioGroup vAlipayPay ;
		public RadioGroup vBankCardPay ;
		public RadioGroup vManyBanks ;
		//支付方式添加，积分，现金，余额，银行卡
		public CheckBox vScoreCheckBox;
		public CheckBox vCashCheckBox;
		public CheckBox vBalanceCheckBox;
		public CheckBox vBankCheckBox;
		//使用积分，现金，余额，银行卡按钮
		public Button vScoreUse;
		public Button vCashUse;
		public Button vBalanceUse;
		public Button vBankUse;
		//整零按钮
		public Button vWipinyzero;
		//积分
		public TextView vIntegral;
		//输入的金额
		public EditText vYuan;
		public EditText vCashprice;
		public EditText vBalancePrice;
		public EditText vBankprice;
		public EditText vScore;
		//标题条的返回键 
		public Button vBack;
		
		public EditText vSalespersion;
		
		//新的支付方式
		public RadioGroup vPaytypeNew;
	}
	
	private class Clicks implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if (mActivity == null || mActivity.getApplicationContext() == null){ return ;}
			if (!UserAuth.validLogin()){ return ;}
			closeShoftInputModeFocus(vAccountBtn);
			switch (v.getId()) {
			case R.id.sales_account_wipingzero:// 整零抹零
				if (mAccountWindow != null){ closeShoftInputModeFocus(mAccountWindow.getContentView()); }
				wipingZero();
				break;
			case R.id.sales_account_submit:// 支付
				// This guards against a double submit. The flag clears itself after 3000 ms,
				// whether or not the payment has finished, so a slow payment can still be
				// submitted twice after three seconds.
				if (mPayingInto){ return ;}
				mPayingInto = true;
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run() { mPayingInto = false; }
				}, 3000);
				if (mAccountWindow != null){ closeShoftInputModeFocus(mAccountWindow.getContentView()); }
				// This assumes the window and its ViewHolder tag exist. If mAccountWindow is null
				// here, a NullPointerException is thrown.
				LinearLayout lAccount = (LinearLayout) mAccountWindow.getContentView();
				ViewHolder holder = (ViewHolder) lAccount.getTag();
				String salePerson = holder.vSalespersion.getText().toString().trim();
				// An empty salesperson, or one with characters rejected by validCodeIndectChar,
				// stops the submit. The 3-second lock still stays set until it expires.
				if (salePerson.length() <= 0){
					((SaleCenter)mActivity).showTips(mActivity.getResources().getString(R.string.wholeSaleNew_no_saleperson));
					return ;
				}else{
					if (!ValidData.validCodeIndectChar(salePerson)){
						((SaleCenter)mActivity).showTips("导购员不能输入特殊字符");
						return ;
					}
				}
				((SaleCenter) mActivity).mLoading = new Loading(mActivity, vAccountBtn);
				((SaleCenter) mActivity).mLoading.setText(mActivity.getResources().getString(R.string.sales_paying));
				((SaleCenter) mActivity).mLoading.show(false);
				
				// The payment runs off the UI thread, with the loading overlay shown first so the
				// user sees progress while onClickGoPayment works.
				new Thread(){
					public void run() {
						onClickGoPayment();
					};
				}.start();
				
				break;
			case R.id.windowTop_back: //结算窗口返回按钮
				closeAccountWindow(true);
				break;
			default:
				break;
			}
			
		}
	}
	
	class getPriceWatcher implements TextWatcher{
		@Override
		public void afterTextChanged(Editable s){}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Any text that fails validPrice counts as 0, so clearing the field recomputes the
			// change as if nothing were paid. For example, "12.5" gives 12.5, while "" or "abc"
			// gives 0.
			double getPrice = !ValidData.validPrice(s+"") ? 0 : Double.parseDouble(String.valueOf(s));
			returnPriceAutoPrice(getPrice); //自动计算找零
		}
	}
	
	/**
	 * <b>function:</b>log
	 * @param tag
	 * @param log
	 */
	public void logE(String tag, String log){
		// isLog is final false, so all logging through this method is off.
		if(isLog) Log.e(tag, log);
	}
}
