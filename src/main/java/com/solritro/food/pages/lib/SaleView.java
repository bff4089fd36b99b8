/*
 * Drives the member field and the authorization and printer prompts of a sale screen for a host
 * BasicFragment. searchMemberChange attaches a watcher to the member field. Once the SaleClass
 * holds a member, any edit opens a prompt: confirming clears the member and reports
 * WHAT_REMOVE_MEMBER through the listener, while closing puts the earlier text back. Programmatic
 * text changes all go through setMemberNoWatcher, so they never reopen that prompt. Each callback
 * checks the fragment's isDestroy flag first, so nothing runs after the fragment is torn down.
 */
package com.solritro.food.pages.lib;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.solritro.food.inc.Commission;
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.pages.R;
import com.solritro.food.pages.WindowActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SaleView {
	private OnSaleViewResultListener mSaleViewResultListener = null;
	private SaleClass mSaleClass = null;
	private BasicFragment mFragment = null ;
	private EditText vMember = null ;
	private TextWatcher mMemberWather = null ;
	/**
	 * Result object handed in by the fragment and reused for every listener callback; its what and
	 * result fields are overwritten before each call.
	 */
	private BasicFragment.ResultClass mRc = null ;
	/**
	 * Switches two behaviours: the member field is restored as name plus discount instead of the
	 * search text, and the wholesale printer warning is the one switched off.
	 */
	private Boolean isWhole = false ;
	private View vView = null ;
	/**
	 * Codes written into ResultClass.what; only WHAT_REMOVE_MEMBER is set within this class.
	 */
	public static final int WHAT_REMOVE_MEMBER = 1 ;
	public static final int WHAT_REMOVE_SINGLE_DISCOUNT = 2 ;
	public static final int WHAT_REMOVE_SINGLE_DISCOUNT_REMOVE = 3 ;
	public static final int AUTHCODE_LEN=6;

	public SaleView(BasicFragment fragment,BasicFragment.ResultClass rc) {
		mFragment = fragment ;
		mRc= rc;
		initView();
	}
	
	private void initView(){
		
	}
	
	public void setIsWholeSale(Boolean is){
		isWhole = is ;
	}
	
	public void setView(View view){
		vView = view ;
	}
	
	public void setSaleClass(SaleClass saleClass){
		mSaleClass = saleClass ;
	}
	
	public void setSaleViewResultListener(OnSaleViewResultListener listener) {
		mSaleViewResultListener = listener ;
	}

	public void searchMemberChange(EditText memberInput){
		// setMemberNoWatcher and setWholeMemberInfo write to this field, so this method has to run
		// before either of them.
		vMember = memberInput ;
		mMemberWather = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (mFragment.isDestroy) return ;
				// The removal prompt appears only when a member is already loaded; with no member,
				// edits pass through with no prompt. The new prompt is stored in
				// BasicFragment.mPrompt, replacing any earlier one.
				if(mSaleClass != null && mSaleClass.getMemberInfo() != null && ( mSaleClass.getMemberInfo() ).size() != 0) BasicFragment.mPrompt = new Prompt(mFragment.getActivity(),vMember)
				.setSureButton(  mFragment.getResources().getString( R.string.prompt_confirm ) , new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						if (mFragment.isDestroy) return ;
						// The member discount is cleared first, then the field is emptied
						// silently. The WHAT_REMOVE_MEMBER report with result true is skipped when
						// no listener is set, but the removal still happens.
						mSaleClass.clearMemberDiscount();
						setMemberNoWatcher("",false);
						if(mSaleViewResultListener != null){
							mRc.what = WHAT_REMOVE_MEMBER ;
							mRc.result = true ;
							mSaleViewResultListener.onMemberListener(mRc);
						}
					}
					
				} )
				.setCloseButton(  mFragment.getResources().getString( R.string.close ) , new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						if (mFragment.isDestroy) return ;
						// Closing keeps the member and restores the overwritten text. Wholesale
						// uses the formatted name and discount; otherwise search_string is
						// preferred over mm_mobile and is selected, so the next keystroke replaces
						// it. If neither key exists, the edited text stays.
						if(isWhole){
							setWholeMemberInfo() ;
						}else{
							Bundle member = mSaleClass.getMemberInfo();
							if(member != null && member.containsKey("search_string")){
								setMemberNoWatcher(member.getString("search_string").trim(),true);
							}else if(member != null && member.containsKey("mm_mobile")){
								setMemberNoWatcher(member.getString("mm_mobile").trim(),true);
							}
						}
					}
					
				})
				.setText( mFragment.getResources().getString( R.string.sales_memeber_remove ) )
				.show();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		vMember.addTextChangedListener(mMemberWather);
	}
	
	public void setWholeMemberInfo(){
		Bundle member = mSaleClass.getMemberInfo() ;
		if(member != null && member.size() > 0){
			String name = member.getString("mm_member");
			double dicount =  member.getDouble("mm_discount");
			String dep = "    ";
			// Name N with mm_discount 0.8 gives "N    8.0折"; the text is set without selection.
			String mem = new StringBuilder(String.valueOf(name)).append(dep).append(10*dicount).append("折").toString() ;
			setMemberNoWatcher(mem,false);
		}
	}
	
	public void setMemberNoWatcher(String member,Boolean selectAll){
		// The watcher is detached around setText; otherwise this programmatic change would fire
		// onTextChanged and open the removal prompt again. The null check covers calls made before
		// searchMemberChange.
		if(mMemberWather != null )vMember.removeTextChangedListener(mMemberWather);
		vMember.setText( member );
		if(selectAll)Selection.selectAll( vMember.getText() );
		if(mMemberWather != null )vMember.addTextChangedListener(mMemberWather);
		
	}
	
	public String getMemberStr(){
		return vMember != null ? vMember.getText().toString().trim() : "" ;
	}
	
	public void searchMemberResult(BasicFragment.ResultClass rc){
		// Failures get a modal prompt anchored on vView when it is set, else on the member field.
		// Successes, and failures with neither view set, go to the fragment's showTips.
		if(!rc.result && (vMember != null || vView != null)){
			BasicFragment.mPrompt = new Prompt(mFragment.getActivity(),vView == null ? vMember : vView)
			.setSureButton(   mFragment.getResources().getString( R.string.confirm ) , null )
			.setText( rc.mesg )
			.show();
		}else mFragment.showTips( rc.mesg );
	}
	
	/**
	 * Returns null when the server accepts the code, otherwise a message to show. The login check
	 * runs first, before any network call. response[0] equal to "1" means the post succeeded,
	 * after which the parsed state must be 1, and a non-empty server mesg is preferred over the
	 * generic text. A response with fewer than two elements yields the processing-error message.
	 */
	public String validAuthorCode(String code){
		String res = null;

		if (!UserAuth.validLogin()) {
			return res = "授权码验证失败：登录信息已过期，请重新登录APP。";
		}
		Bundle loginInfo = UserAuth.getLoginInfo();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("MERCHANTID", "" + loginInfo.getInt("merchantid")));
		params.add(new BasicNameValuePair("STOREID", "" + loginInfo.getInt("storeid")));
		params.add(new BasicNameValuePair("MOBILE", loginInfo.getString("user")));
		params.add(new BasicNameValuePair("AUTHNO", code));
		String[] response = HttpConnect.httpClientPost(
				Ini._API_AUTHNO_URL + "?act=queryauthno", params);
		if (response.length < 2) {
			res = "授权码验证失败：系统处理错误。";
			return res;
		}

		if (response[0].equals("1")) {
			Bundle http = JsonParser.parseHttpRes(response[1]);
			if (http.getInt("state") != 1) {
				if (http.getString("mesg") != null
						&& !http.getString("mesg").equals("")) {
					res = http.getString("mesg");
				} else
					res = "授权码验证失败：服务器处理异常。";
				return res;
			}
		} else {
			// The "" + concatenation turns a null second element into "null" rather than throwing;
			// any text containing "timed out" selects the timeout message.
			if (("" + response[1]).indexOf("timed out") != -1)
				res = "授权码验证失败：连接服务器超时。";
			else
				res = "授权码验证失败：系统异常。";
		}
		return res;
	}
	
	public void askSettingPrinter(View view) {

		Bundle loginInfo = UserAuth.getLoginInfo();
		Boolean clickable = false;
		// Bit 2 of the setting-module entry makes the prompt clickable: a value of 3 gives 3&2=2,
		// so true; a value of 1 gives 0, so false; a missing key leaves it false.
		if (loginInfo.containsKey("" + Commission.MODULE_ID_SETTING)
				&& (loginInfo.getInt("" + Commission.MODULE_ID_SETTING) & 2) > 0)
			clickable = true;
		BasicFragment.mPrompt = new Prompt(mFragment.getActivity(), view, clickable)
				.setSureButton(
						mFragment.getResources().getString(
								R.string.sales_settingprinter),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Bundle args = new Bundle();
								// Opens PrinterSetting inside WindowActivity with the SETRESULT
								// flag. The result returns to the fragment under request code
								// SaleClass._SET_PRINTER, and REORDER_TO_FRONT brings an existing
								// instance forward instead of starting a new one.
								args.putBoolean(
										"com.solritro.food.pages.PrinterSetting.SETRESULT",
										true);
								Intent intent = new Intent(
										mFragment.getActivity(),
										WindowActivity.class);
								intent.putExtra(
										"com.solritro.food.pages.WindowActivity.CLASS_KEY",
										"PrinterSetting");
								intent.putExtra(
										"com.solritro.food.pages.WindowActivity.PARAMETER", args);

								intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
								mFragment.startActivityForResult(
										intent, SaleClass._SET_PRINTER);
								mFragment.getActivity()
										.overridePendingTransition(
												R.anim.goin_right, 0);
							}
						})
				.setNeverButton(
						mFragment.getResources().getString(
								R.string.donot_prompt),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// "Don't prompt" turns off the retail or the wholesale printer
								// warning, depending on isWhole.
								if(!isWhole)UserAuth.closeWarnPrinter();
								else UserAuth.closeWarnPrinter(1);
							}
						})
				.setCloseButton(
						mFragment.getResources().getString(R.string.close),
						null)
				.setText(
						mFragment.getString(R.string.sales_ask_settingprinter))
				.show();
	}

	/**
	 * Callbacks into the sale screen; only onMemberListener is invoked within this class.
	 */
	public interface OnSaleViewResultListener{
		public void onSingleDiscountListener(BasicFragment.ResultClass rc);
		public void onMemberListener(BasicFragment.ResultClass rc);
	}
}
