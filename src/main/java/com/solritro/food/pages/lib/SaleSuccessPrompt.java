/*
 * Shows a full-screen popup summarising a finished sale: the visible payment rows, their amounts,
 * a confirm button and an optional cash-drawer password row. The view, the popup and the live
 * instance sit in static fields. The first constructor call inflates the layout, and any later
 * call while that instance is live leaves its own fields null. Callers construct it, switch rows
 * with the show* methods, fill amounts with the set* methods through formatDouble, attach buttons
 * and then call show(). Dismissing, whether through dismiss() or the popup's own listener, clears
 * mPrompt so the next construction builds a fresh popup.
 */
package com.solritro.food.pages.lib;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.MD5;
import com.solritro.food.pages.R;

import java.text.DecimalFormat;

public class SaleSuccessPrompt {
	private View mParentViwe;
	private Context mContext = null;
	private Activity mActivity = null;
	/**
	 * Static, so every instance reads the one inflated layout. createWinsow replaces it and
	 * mWindow on each fresh construction.
	 */
	private static LinearLayout mView;
	private static PopupWindow mWindow = null;
	
	/**
	 * The live instance. The fluent methods return it rather than this, so a chain started on a
	 * second instance continues on the live one.
	 */
	private static SaleSuccessPrompt mPrompt = null;
	
	public SaleSuccessPrompt(Activity activity,View pView,Boolean clickable){
		// When a prompt is already live, this instance keeps mActivity null, so every method
		// called on it returns early.
		if(mPrompt==null){
			mActivity = activity;
			mContext = activity;
			mParentViwe = pView;
			createWinsow();
			mPrompt = this;
		}
	}

	public SaleSuccessPrompt(Activity activity,View pView){
		if(mPrompt==null){
			mActivity = activity;
			mContext = activity;
			mParentViwe = pView;
			createWinsow();
			mPrompt = this;
		}
	}

	public void showGettop(String str){
		// Like the other methods here, this does nothing when this instance's mActivity is null or
		// the view or popup does not exist.
		if(mActivity==null || mView==null || mWindow==null) return;
		final TextView vGetTop = (TextView)mView.findViewById(R.id.saleSuccessPromp_center);
		vGetTop.setText(str);
	}

	/**
	 * 显示或隐藏找零行
	 */
	public void showGetPriceCharge(Boolean b){
		if(mActivity==null || mView==null || mWindow==null) return;
		
		// Each show* toggle maps true to VISIBLE and false to GONE, so a hidden row takes no space
		// in the layout.
		int visibility = b?LinearLayout.VISIBLE:LinearLayout.GONE;
		final LinearLayout vPayWay = (LinearLayout)mView.findViewById(R.id.saleSuccessPrompt_getprice_line_change);
		vPayWay.setVisibility(visibility);
	}
	
	/**
	 * 显示应收行
	 */
	public void showOwePrice(Boolean b){
		if(mActivity==null || mView==null || mWindow==null) return;
		
		int visibility = b?LinearLayout.VISIBLE:LinearLayout.GONE;
		// Targets the same oweprice row that showOwe toggles.
		final LinearLayout vGetBayLine = (LinearLayout)mView.findViewById(R.id.saleSuccessPrompt_oweprice_line);
		vGetBayLine.setVisibility(visibility);
	}
	/**
	 * 显示或隐藏成本行
	 */
	public void showGetBayPrice(Boolean b){
		if(mActivity==null || mView==null || mWindow==null) return;
		
		int visibility = b?LinearLayout.VISIBLE:LinearLayout.GONE;
		final LinearLayout vGetBayLine = (LinearLayout)mView.findViewById(R.id.saleSuccessPrompt_bayprice_line);
		vGetBayLine.setVisibility(visibility);
	}
	
	/**
	 * 显示或隐藏实收行
	 */
	public void showGetPrice(Boolean b){
		if(mActivity==null || mView==null || mWindow==null) return;
		
		int visibility = b?LinearLayout.VISIBLE:LinearLayout.GONE;
		final LinearLayout vGetPriceLine = (LinearLayout)mView.findViewById(R.id.saleSuccessPrompt_getprice_line);
		vGetPriceLine.setVisibility(visibility);
	}
	
	/**
	 * 显示微信扫码
	 */
	public void showWechatScanner(Boolean b){
		if(mActivity==null || mView==null || mWindow==null) return;
		
		int visibility = b?LinearLayout.VISIBLE:LinearLayout.GONE;
		final LinearLayout vLine = (LinearLayout)mView.findViewById(R.id.saleSuccessPrompt_wechat_scanner_line);
		vLine.setVisibility(visibility);
	}
	
	/**
	 * 显示微信刷卡
	 */
	public void showWechatCard(Boolean b){
		if(mActivity==null || mView==null || mWindow==null) return;
		
		int visibility = b?LinearLayout.VISIBLE:LinearLayout.GONE;
		final LinearLayout vLine = (LinearLayout)mView.findViewById(R.id.saleSuccessPrompt_wechat_card_line);
		vLine.setVisibility(visibility);
	}
	
	/**
	 * 显示微信现金
	 */
	public void showWechatFrom(Boolean b){
		if(mActivity==null || mView==null || mWindow==null) return;
		
		int visibility = b?LinearLayout.VISIBLE:LinearLayout.GONE;
		final LinearLayout vLine = (LinearLayout)mView.findViewById(R.id.saleSuccessPrompt_wechat_from_line);
		vLine.setVisibility(visibility);
	}
	
	/**
	 * 显示支付宝扫码
	 */
	public void showAlipayScanner(Boolean b){
		if(mActivity==null || mView==null || mWindow==null) return;
		
		int visibility = b?LinearLayout.VISIBLE:LinearLayout.GONE;
		final LinearLayout vLine = (LinearLayout)mView.findViewById(R.id.saleSuccessPrompt_alipay_scanner_line);
		vLine.setVisibility(visibility);
	}
	
	/**
	 * 显示支付宝刷卡
	 */
	public void showAlipayCard(Boolean b){
		if(mActivity==null || mView==null || mWindow==null) return;
		
		int visibility = b?LinearLayout.VISIBLE:LinearLayout.GONE;
		final LinearLayout vLine = (LinearLayout)mView.findViewById(R.id.saleSuccessPrompt_alipay_card_line);
		vLine.setVisibility(visibility);
	}
	/**
	 * 显示支付宝现金
	 */
	public void showAlipayFrom(Boolean b){
		if(mActivity==null || mView==null || mWindow==null) return;
		
		int visibility = b?LinearLayout.VISIBLE:LinearLayout.GONE;
		final LinearLayout vLine = (LinearLayout)mView.findViewById(R.id.saleSuccessPrompt_alipay_from_line);
		vLine.setVisibility(visibility);
	}
	
	/**
	 * 显示Yeahka刷卡
	 */
	public void showYeahka(Boolean b){
		if(mActivity==null || mView==null || mWindow==null) return;
		
		int visibility = b?LinearLayout.VISIBLE:LinearLayout.GONE;
		final LinearLayout vLine = (LinearLayout)mView.findViewById(R.id.saleSuccessPrompt_yeahka_line);
		vLine.setVisibility(visibility);
	}
	
	/**
	 * 显示其他刷卡
	 */
	public void showOther(Boolean b){
		if(mActivity==null || mView==null || mWindow==null) return;
		
		int visibility = b?LinearLayout.VISIBLE:LinearLayout.GONE;
		final LinearLayout vLine = (LinearLayout)mView.findViewById(R.id.saleSuccessPrompt_other_line);
		vLine.setVisibility(visibility);
	}
	
	/**
	 * 显示网银汇款
	 */
	public void showOnlineBank(Boolean b){
		if(mActivity==null || mView==null || mWindow==null) return;
		
		int visibility = b?LinearLayout.VISIBLE:LinearLayout.GONE;
		final LinearLayout vLine = (LinearLayout)mView.findViewById(R.id.saleSuccessPrompt_onlinebank_line);
		vLine.setVisibility(visibility);
	}

	
	/**
	 * 显示现金账户
	 */
	public void showBalance(Boolean b){
		if(mActivity==null || mView==null || mWindow==null) return;
		
		int visibility = b?LinearLayout.VISIBLE:LinearLayout.GONE;
		final LinearLayout vBalanceLine = (LinearLayout)mView.findViewById(R.id.saleSuccessPrompt_balance_line);
		vBalanceLine.setVisibility(visibility);
	}
	
	/**
	 * 显示卡券
	 */
	public void showCoupon(Boolean b){
		if(mActivity==null || mView==null || mWindow==null) return;
		
		int visibility = b?LinearLayout.VISIBLE:LinearLayout.GONE;
		final LinearLayout vCouponLine = (LinearLayout)mView.findViewById(R.id.saleSuccessPrompt_coupon_line);
		vCouponLine.setVisibility(visibility);
	}
	
	/**
	 * 显示积分
	 */
	public void showScore(Boolean b){
		if(mActivity==null || mView==null || mWindow==null) return;
		
		int visibility = b?LinearLayout.VISIBLE:LinearLayout.GONE;
		final LinearLayout vScoreLine = (LinearLayout)mView.findViewById(R.id.saleSuccessPrompt_score_line);
		vScoreLine.setVisibility(visibility);
	}
	
	/**
	 * 显示现金
	 */
	public void showCash(Boolean b){
		if(mActivity==null || mView==null || mWindow==null) return;
		
		int visibility = b?LinearLayout.VISIBLE:LinearLayout.GONE;
		final LinearLayout vCashLine = (LinearLayout)mView.findViewById(R.id.saleSuccessPrompt_cash_line);
		vCashLine.setVisibility(visibility);
	}
	
	/**
	 * 显示现欠款
	 */
	public void showOwe(Boolean b){
		if(mActivity==null || mView==null || mWindow==null) return;
		
		int visibility = b?LinearLayout.VISIBLE:LinearLayout.GONE;
		final LinearLayout vOweLine = (LinearLayout)mView.findViewById(R.id.saleSuccessPrompt_oweprice_line);
		vOweLine.setVisibility(visibility);
	}

	/**
	 * 显示找零行
	 */
	public void showReturnPrice(Boolean b){
		if(mActivity==null || mView==null || mWindow==null) return;
		
		int visibility = b?LinearLayout.VISIBLE:LinearLayout.GONE;
		final LinearLayout vPayWay = (LinearLayout)mView.findViewById(R.id.saleSuccessPrompt_returnprice_line);
		vPayWay.setVisibility(visibility);
	}
	
	/**
	 * 设置支付金额
	 */
	public void setPayChargePrice(double Price){
		if(mActivity==null || mView==null || mWindow==null) return;

		final TextView vPriceTitle = (TextView)mView.findViewById(R.id.saleSuccessPrompt_payprice_Charge);
		// Each amount setter prefixes the formatted value. For example, 12.5 is written as "¥
		// 12.50" when DoubleMethod.round leaves it at 12.5.
		vPriceTitle.setText("¥ "+formatDouble(Price));
	}
	
	/**
	 * 设置支付金额
	 */
	public void setPayPrice(double Price){
		if(mActivity==null || mView==null || mWindow==null) return;

		final TextView vPriceTitle = (TextView)mView.findViewById(R.id.saleSuccessPrompt_payprice);
		vPriceTitle.setText("¥ "+formatDouble(Price));
	}
	/**
	 * 设置实收价
	 */
	public void setGetPrice(double Price){
		if(mActivity==null || mView==null || mWindow==null) return;

		final TextView vPriceTitle = (TextView)mView.findViewById(R.id.saleSuccessPrompt_getprice);
		vPriceTitle.setText("¥ "+formatDouble(Price));
	}
	/**
	 * 设置应收价
	 */
	public void setOwePrice(double Price){
		if(mActivity==null || mView==null || mWindow==null) return;

		final TextView vPriceTitle = (TextView)mView.findViewById(R.id.saleSuccessPrompt_oweprice);
		vPriceTitle.setText("¥ "+formatDouble(Price));
	}
	
	/**
	 * 设置微信扫码
	 */
	public void setWechatScannerPrice(double Price){
		if(mActivity==null || mView==null || mWindow==null) return;

		final TextView vPriceTitle = (TextView)mView.findViewById(R.id.saleSuccessPrompt_wechat_scanner);
		vPriceTitle.setText("¥ "+formatDouble(Price));
	}
	/**
	 * 设置微信刷卡
	 */
	public void setWechatCardPrice(double Price){
		if(mActivity==null || mView==null || mWindow==null) return;

		final TextView vPriceTitle = (TextView)mView.findViewById(R.id.saleSuccessPrompt_wechat_card);
		vPriceTitle.setText("¥ "+formatDouble(Price));
	}
	/**
	 * 设置微信现金
	 */
	public void setWechatFromPrice(double Price){
		if(mActivity==null || mView==null || mWindow==null) return;

		final TextView vPriceTitle = (TextView)mView.findViewById(R.id.saleSuccessPrompt_wechat_from);
		vPriceTitle.setText("¥ "+formatDouble(Price));
	}
	
	/**
	 * 设置支付宝扫码
	 */
	public void setAlipayScannerPrice(double Price){
		if(mActivity==null || mView==null || mWindow==null) return;

		final TextView vPriceTitle = (TextView)mView.findViewById(R.id.saleSuccessPrompt_alipay_scanner);
		vPriceTitle.setText("¥ "+formatDouble(Price));
	}
	/**
	 * 设置支付宝刷卡
	 */
	public void setAlipayCardPrice(double Price){
		if(mActivity==null || mView==null || mWindow==null) return;

		final TextView vPriceTitle = (TextView)mView.findViewById(R.id.saleSuccessPrompt_alipay_card);
		vPriceTitle.setText("¥ "+formatDouble(Price));
	}
	/**
	 * 设置支付宝现金
	 */
	public void setAlipayFromPrice(double Price){
		if(mActivity==null || mView==null || mWindow==null) return;

		final TextView vPriceTitle = (TextView)mView.findViewById(R.id.saleSuccessPrompt_alipay_from);
		vPriceTitle.setText("¥ "+formatDouble(Price));
	}
	
	/**
	 * 设置Yeahka出卡模式刷卡
	 */
	public void setYeahkaPrice(double Price){
		if(mActivity==null || mView==null || mWindow==null) return;

		final TextView vPriceTitle = (TextView)mView.findViewById(R.id.saleSuccessPrompt_yeahka);
		vPriceTitle.setText("¥ "+formatDouble(Price));
	}
	
	/**
	 * 设置其他方式刷卡
	 */
	public void setOtherPrice(double Price){
		if(mActivity==null || mView==null || mWindow==null) return;

		final TextView vPriceTitle = (TextView)mView.findViewById(R.id.saleSuccessPrompt_other);
		vPriceTitle.setText("¥ "+formatDouble(Price));
	}

	/**
	 * 设置网银汇款
	 */
	public void setOnlineBankPrice(double Price){
		if(mActivity==null || mView==null || mWindow==null) return;

		final TextView vPriceTitle = (TextView)mView.findViewById(R.id.saleSuccessPrompt_onlinebank);
		vPriceTitle.setText("¥ "+formatDouble(Price));
	}
	/**
	 * 设置现金账户
	 */
	public void setBalancePrice(double Price){
		if(mActivity==null || mView==null || mWindow==null) return;

		final TextView vPriceTitle = (TextView)mView.findViewById(R.id.saleSuccessPrompt_balance);
		vPriceTitle.setText("¥ "+formatDouble(Price));
	}
	/**
	 * 设置卡券
	 */
	public void setCouponPrice(double Price){
		if(mActivity==null || mView==null || mWindow==null) return;

		final TextView vPriceTitle = (TextView)mView.findViewById(R.id.saleSuccessPrompt_coupon);
		vPriceTitle.setText("¥ "+formatDouble(Price));
	}
	/**
	 * 设置积分
	 */
	public void setScorePrice(int score,double Price){
		if(mActivity==null || mView==null || mWindow==null) return;
		
		final TextView vPriceTitle = (TextView)mView.findViewById(R.id.saleSuccessPrompt_score);
		// For example, score 200 and price 2 give "200积分抵2.00元", which has no currency prefix,
		// unlike the other setters.
		vPriceTitle.setText(score+"积分抵"+formatDouble(Price)+"元");
	}
	/**
	 * 设置现金
	 */
	public void setCashPrice(double Price){
		if(mActivity==null || mView==null || mWindow==null) return;

		final TextView vPriceTitle = (TextView)mView.findViewById(R.id.saleSuccessPrompt_cash);
		vPriceTitle.setText("¥ "+formatDouble(Price));
	}
	

	/**
	 * 设置找零
	 */
	public void setReturnPrice(double Price){
		if(mActivity==null || mView==null || mWindow==null) return;

		final TextView vPriceTitle = (TextView)mView.findViewById(R.id.saleSuccessPrompt_returnprice);
		vPriceTitle.setText("¥ "+formatDouble(Price));
	}
	
	/**
	 * 设置确定按钮是否可见
	 * @param visibleType
	 * @return
	 */
	public SaleSuccessPrompt setButtonComfirmViewVisible(int visibleType){
		if(mActivity==null || (mView==null && mWindow==null)) return mPrompt;
		// visibleType goes straight to setVisibility, so it takes View constants such as VISIBLE
		// or GONE.
		mView.findViewById(R.id.prompt_sure).setVisibility(visibleType);
		return mPrompt;
	}
	
	/**
	 * 创建弹出框，只能创建一次
	 */
	private void createWinsow(){
		// Returns without building anything when the constructor got no activity.
		if(mActivity==null || mContext==null) return;
		mView = (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.sale_success_prompt, null);
		// The last argument makes the popup focusable, so its password field can take typing and
		// key events reach the popup.
		mWindow = new PopupWindow(mView,LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT,true);
		mWindow.setAnimationStyle(R.style.PopupAnimation);
		// Outside touches are ignored; the popup closes through dismiss() or the back key.
		mWindow.setOutsideTouchable(false);
		mWindow.setClippingEnabled(true);
		// Clears the shared instance however the popup closes, so a later constructor builds a new
		// popup.
		mWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mPrompt = null;
			}
		});
		
		mView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Hiding the keyboard here closes it when the user taps the popup outside the
				// field. Returning false lets the touch continue to the touched child.
				if(mActivity==null) return false;
				closeShoftInputModeFocus(v);
				return false;
			}
		});
        
        mView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// The popup's own frame takes the back key first and dismisses the popup; the
				// dismiss listener above then clears mPrompt.
				if ((keyCode == KeyEvent.KEYCODE_BACK)) {
					return true;
				}else{
					return false;
				}
			}
		});
	}
	/**
	 * 监听密码的输入等
	 */
	private void openBoxPassListener(){
		if(mActivity==null || (mView==null && mWindow==null)) return;
		final Button vOpen = (Button)mView.findViewById(R.id.saleSuccessPrompt_open_moneybox);
		final EditText vOperMoneyBoxPass = (EditText)mView.findViewById(R.id.saleSuccessPrompt_pass);
		final TextView vTips = (TextView)mView.findViewById(R.id.saleSuccessPrompt_tips);
		
		// Resets the password row each time a drawer button is attached: the field is emptied and
		// the open button is greyed and unclickable until input arrives.
		vOperMoneyBoxPass.setText("");
		vOpen.setTextColor(mContext.getResources().getColor(R.color.col_btn_dark_text));
		vOpen.setBackgroundResource(R.drawable.button_dark_background_xml);
		vOpen.setClickable(false);
		
		TextWatcher mPassWather = new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(mActivity==null || (mView==null && mWindow==null)) return;
				// Any edit clears a tip left by an earlier failed check.
				vTips.setText("");
				// The input is trimmed, so a field holding only spaces keeps the button disabled.
				String pass = ""+s.toString().trim();
				if(!pass.equals("")){
					vOpen.setTextColor(mContext.getResources().getColor(R.color.text_theme_light));
					vOpen.setBackgroundResource(R.drawable.button_orange_xml);
					vOpen.setClickable(true);
				}else{
					vOpen.setTextColor(mContext.getResources().getColor(R.color.col_btn_dark_text));
					vOpen.setBackgroundResource(R.drawable.button_dark_background_xml);
					vOpen.setClickable(false);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {}
			
		};
		vOperMoneyBoxPass.addTextChangedListener(mPassWather);
	}
	/**
	 * 设置确认销售按钮
	 * @param title
	 * @param listener
	 * @return
	 */
	public SaleSuccessPrompt setSureButton(String title,final View.OnClickListener listener){
		if(mActivity==null || (mView==null && mWindow==null)) return mPrompt;

		Button vSure = (Button)mView.findViewById(R.id.saleSuccessPrompt_sure);
		vSure.setText(title);
		vSure.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mActivity==null || (mView==null && mWindow==null)) return;
				// The listener receives null as its view, so it must not use that argument. The
				// popup is dismissed after the listener returns.
				if(listener!=null) listener.onClick(null);
				dismiss();
			}
		});
		vSure.setVisibility(Button.VISIBLE);
		
		return mPrompt;
	}
	
	/**
	 * 设置打开钱箱
	 * @param title
	 * @param listener 先检查输入框中的密码是否正确,成功后执行listener
	 * @return
	 */
	public SaleSuccessPrompt setOpenMoneyBoxButton(String title,final View.OnClickListener listener){
		if(mActivity==null || (mView==null && mWindow==null)) return mPrompt;

		Button vOpen = (Button)mView.findViewById(R.id.saleSuccessPrompt_open_moneybox);
		vOpen.setText(title);
		vOpen.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mActivity==null || (mView==null && mWindow==null)) return;

				// Hides the keyboard before checking the password.
				closeShoftInputModeFocus(v);
				final EditText vOperMoneyBoxPass = (EditText)mView.findViewById(R.id.saleSuccessPrompt_pass);
				final TextView vTips = (TextView)mView.findViewById(R.id.saleSuccessPrompt_tips);

				String password = vOperMoneyBoxPass.getText().toString().trim();
				
				// Compares the stored unlock value with what MD5.md5 returns for the trimmed
				// input. On a match the field is cleared and the listener runs with a null view,
				// but the popup stays open.
				if(!UserAuth.getUnLockPass().equals(MD5.md5(password))){
					// This reset fires the watcher, which clears the tip and disables the button.
					// The next line then writes the error tip, so the tip stays visible.
					vOperMoneyBoxPass.setText("");
					vTips.setText("密码错误");
				}else if(listener!=null){
					vOperMoneyBoxPass.setText("");
					listener.onClick(null);
				}
			}
		});
		vOpen.setVisibility(Button.VISIBLE);
		// Runs after the click handler is set, so the open button starts disabled with an empty
		// field.
		openBoxPassListener();
		return mPrompt;
	}
	
	/**
	 * 设置打开钱箱输入行的显示
	 * @param show
	 */
	public void showOpenMoneyBoxButton(Boolean show){
		if(mActivity==null || mView==null || mWindow==null) return;
		int visibility = show?LinearLayout.VISIBLE:LinearLayout.GONE;
		final LinearLayout vTemp = (LinearLayout)mView.findViewById(R.id.saleSuccessPrompt_moneybox_line);
		vTemp.setVisibility(visibility);
	}

	
	/**
	 * 显示弹出框
	 */
	public SaleSuccessPrompt show(){
		if(mActivity==null || (mView==null && mWindow==null)) return mPrompt;
		// Hides any keyboard left open by the activity's focused view before the popup covers the
		// screen.
		InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (mActivity.getCurrentFocus() instanceof View){
		    if (imm.isActive()){
			    imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		    }
		}
		
		// Anchors at the top-left of the parent's window with no offset. With its FILL_PARENT
		// size, the popup covers that window.
		mWindow.showAtLocation(mParentViwe, Gravity.TOP | Gravity.LEFT,0, 0);
		return mPrompt;
	}
	public SaleSuccessPrompt show(Context pContext){
		// pContext is used only when mContext is null. An instance that built the popup already
		// has a context from its constructor.
		if(mContext==null) mContext = pContext;
		return show();
	}

    public String formatDouble(double doubleVal)
    {
            // This value is returned unchanged when rounding or formatting throws
            // IllegalArgumentException.
            String doubleStr = "0.00";
            try {
            	double rounded = DoubleMethod.round(doubleVal,2);
                // The pattern always shows two decimals: a rounded 3 gives "3.00" and 0.5 gives
                // "0.50".
                DecimalFormat decimalFormat=new DecimalFormat("0.00");
                doubleStr = decimalFormat.format(rounded);
            }catch(IllegalArgumentException e){
                System.out.println("formatDouble->IllegalArgumentException " + e.getMessage() );
            }
            return doubleStr;
    }
    
	//关闭输入法自动弹出
	private void closeShoftInputModeFocus(final View v){
		if(mActivity==null || (mView==null && mWindow==null)) return;
		// Posted to the UI thread so the method can be called from any thread. The window token of
		// v decides which window's keyboard is hidden.
		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(mActivity==null) return;
				InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});
	}

	public void dismiss(){
		if(mWindow!=null){
			// Only the live popup is closed. mView and mWindow stay set until the next fresh
			// construction replaces them.
			mPrompt = null;
			mWindow.dismiss();
		}
	}
	
}
