/*
 * Shows a notice about the remaining free or service period that cannot be left by Back or an
 * outside touch, with a recharge button and a continue button. onCreate runs initView, initValue,
 * getExtra, setContent and setListener in that order. The extras must be read before setContent
 * picks which of four layout panels to show and before setListener decides which buttons get click
 * handlers. The type extra selects either the service panel or one of three free-trial panels,
 * chosen by day count. With zero or fewer days the continue button is drawn disabled and gets no
 * handler.
 */
package com.solritro.food.pages.lib;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solritro.food.libs.IntentFunction;
import com.solritro.food.pages.R;

import java.util.Calendar;

public class NoticeGetcdkey extends BasicActivity {

	/**
	 * Holds whichever content panel a visibility helper looked up most recently; each toggle
	 * overwrites it and nothing else reads it.
	 */
	private LinearLayout lContent;
	
	private Button	vGetCDkey;
	private Button	vContinue;
	
	private TextView vUser;
	
	/**
	 * Filled from intent extras in getExtra; these defaults are set again by initValue before the
	 * extras are read.
	 */
	private int mDays = 0;
	private String mUser = "";
	private int mType = 0;
	/**
	 * Type codes compared against mType; any other value skips all panel toggling in setContent,
	 * leaving the layout's own visibility.
	 */
	private final int _TYPE_FREE = 1;
	private final int _TYPE_SERVICE = 2;
	private int mParentId = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_getcdkey);
		
		// Cleared on creation and set again by destroy_2 when onDestroy runs.
		isDestroy = false;
		
		initView();
		initValue();
		getExtra();
		setContent();
		setListener();
		
		// Together with onKeyDown consuming Back, this means the notice is left only through one
		// of its buttons.
		setFinishOnTouchOutside(false);
	}
	
	private void initView() {
		vUser = (TextView) findViewById(R.id.NoticeGetcdkey_name);
		
		vGetCDkey = (Button) findViewById(R.id.NoticeGetcdkey_getcdkey);
		vContinue = (Button) findViewById(R.id.NoticeGetcdkey_continue);
		
		vGetCDkey.setText("\u7acb\u5373\u5145\u503c");
	}
	
	/**
	 * Must run before getExtra, because the type and parent-id getters fall back to the current
	 * field value when an extra is absent.
	 */
	private void initValue() {
		mDays = 0;
		mUser = "";
		mType = 0;
		mParentId = 0;
	}
	
	private void getExtra() {
		// Starts from an empty Intent so that, without a launching intent, every getter below sees
		// no extras and keeps its default.
		Intent intent = new Intent();
		if( getIntent() != null && getIntent() instanceof Intent ) {
			intent = getIntent();
		}
		getDays( intent );
		getUser( intent );
		getType( intent );
		getParentId( intent );
	}
	
	private void getDays( Intent i ) {
		// An absent extra gives 0 days, which later disables the continue button.
		mDays = i.hasExtra( "days" ) ? i.getIntExtra("days", 0) : 0;
	}
	
	private void getUser( Intent i ) {
		mUser = i.hasExtra( "user" ) ? i.getStringExtra( "user" ) : "";
	}
	
	private void getType( Intent i ) {
		mType = i.hasExtra( "type" ) ? i.getIntExtra( "type" , mType ) : mType;
	}
	
	private void getParentId( Intent i ) {
		mParentId = i.hasExtra( "parentid" ) ? i.getIntExtra( "parentid", mParentId ) : mParentId;
	}
	
	/**
	 * Free-type panel choice by mDays: 5 days shows panel 1, 2 days shows panel 2, and 0 or
	 * negative shows panel 3; panel 4 is hidden in every free case.
	 */
	private void setContent() {
		vUser.setText( "  \u5c0a\u8d35\u7684\u7528\u6237" + mUser + "\uff1a" );
		
		if( mType == _TYPE_SERVICE ) {
			setServiceContent();
		}
		else if( mType == _TYPE_FREE ) {
			setFourContentGone();
			if( mDays > 3 ) {
				setBaseContentVisity();
				setThreeContentGone();
				setCloseContentGone();
				setBaseContent();
			}
			else if( mDays > 0 ) {
				setThreeContentVisity();
				setCloseContentGone();
				setBaseContentGone();
				setThreeContent();
			}
			else {
				setCloseContentVisity();
				setBaseContentGone();
				setThreeContentGone();
				setCloseContent();
			}
		}
		
		// Applies to every type; this only changes the button's look, and setListener separately
		// withholds its handler.
		if( mDays <= 0 ) {
			setContinueBackgroundDisabled();
		}
	}
	
	/**
	 * Each visibility helper looks its panel up by id again and stores it in lContent.
	 */
	private void setBaseContentVisity() {
		lContent = (LinearLayout) findViewById(R.id.NoticeGetcdkey_content1);
		lContent.setVisibility(View.VISIBLE);
	}
	
	private void setBaseContentGone() {
		lContent = (LinearLayout) findViewById(R.id.NoticeGetcdkey_content1);
		lContent.setVisibility(View.GONE);
	}
	
	private void setThreeContentVisity() {
		lContent = (LinearLayout) findViewById(R.id.NoticeGetcdkey_content2);
		lContent.setVisibility(View.VISIBLE);
	}
	
	private void setThreeContentGone() {
		lContent = (LinearLayout) findViewById(R.id.NoticeGetcdkey_content2);
		lContent.setVisibility(View.GONE);
	}
	
	private void setCloseContentVisity() {
		lContent = (LinearLayout) findViewById(R.id.NoticeGetcdkey_content3);
		lContent.setVisibility(View.VISIBLE);
	}
	
	private void setCloseContentGone() {
		lContent = (LinearLayout) findViewById(R.id.NoticeGetcdkey_content3);
		lContent.setVisibility(View.GONE);
	}
	
	private void setBaseContent() {
		TextView tv = (TextView) findViewById(R.id.NoticeGetcdkey_content1_1);
		tv.setText( "\u6211\u4eec\u975e\u5e38\u611f\u8c22\u60a8\u4f7f\u7528\u6211\u4eec\u7684\u4e50\u552e\u6536\u94f6\u5b9d" );
		
		// The prefix is 13 characters, so the day count starts at index 13, and ending at length-1
		// highlights the number and the space after it; for example, 7 days gives length 16 and
		// span 13..15.
		String str = "\u60a8\u76ee\u524d\u7684\u514d\u8d39\u4f53\u9a8c\u65f6\u95f4\u8fd8\u5269\uff1a" + mDays + " \u5929";
		tv = (TextView) findViewById(R.id.NoticeGetcdkey_content1_2);
		tv.setText( getLightStyle( str, 13, str.length() - 1) );
		
		tv = (TextView) findViewById(R.id.NoticeGetcdkey_content1_3);
		tv.setText( "\u5982\u9700\u7ee7\u7eed\u4f7f\u7528\uff0c\u8bf7\u5145\u503c\u670d\u52a1\u8d39!" );
	}
	
	private void setThreeContent() {
		// The prefix is 11 characters, so index 11 is the first digit, and length-2 ends just
		// after the space; for example, 2 days gives length 15 and span 11..13.
		String str = "\u60a8\u7684\u514d\u8d39\u4f53\u9a8c\u65f6\u95f4\u4ec5\u5269\uff1a" + mDays + " \u5929\uff0c";
		TextView tv = (TextView) findViewById(R.id.NoticeGetcdkey_content2_1);
		tv.setText( getLightStyle(str, 11, str.length() - 2) );
		
		str = mDays + "\u5929\u540e\u5982\u4e0d\u5145\u503c\u670d\u52a1\u8d39\uff0c";
		tv = (TextView) findViewById(R.id.NoticeGetcdkey_content2_2);
		// The day count leads this string, and this branch runs only for 1 to 3 days, so span 0..1
		// covers the whole single digit.
		tv.setText( getLightStyle(str, 0, 1) );
		
		tv = (TextView) findViewById(R.id.NoticeGetcdkey_content2_3);
		tv.setText( "\u6211\u4eec\u5c06\u975e\u5e38\u9057\u61be\u7684\u5173\u95ed\u5e94\u7528\u4f7f\u7528\u6743" );
	}
	
	private void setCloseContent() {
		TextView tv = (TextView) findViewById(R.id.NoticeGetcdkey_content3_1);
		tv.setText( "\u60a8\u7684\u514d\u8d39\u4f53\u9a8c\u65f6\u95f4\u5df2\u5230\u671f\uff0c" );
		
		tv = (TextView) findViewById(R.id.NoticeGetcdkey_content3_2);
		tv.setText( "\u5982\u9700\u7ee7\u7eed\u4f7f\u7528\uff0c\u8bf7\u5145\u503c\u670d\u52a1\u8d39!" );
	}
	
	private void setGetCDkeyBackgroundDisabled() {
		vGetCDkey.setBackgroundResource( R.drawable.continue_disable_btn );
	}
	
	private void setContinueBackgroundDisabled() {
		vContinue.setBackgroundResource( R.drawable.continue_disable_btn );
	}
	
	/**
	 * Continue gets a handler only while days remain. A free-type notice with a positive parent id
	 * shows the recharge button disabled and gives it no handler; every other case wires it.
	 */
	private void setListener() {
		if( mDays > 0 ) {
			setContinueListener();
		}
		if( mType == _TYPE_FREE && mParentId > 0 ) {
			setGetCDkeyBackgroundDisabled();
		}
		else {
			setGetCDkeyListener();
		}
	}
	
	private void setGetCDkeyListener() {
		vGetCDkey.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				
				ForegroundService.removeListener();
				
				// The query target depends on type: the free type opens the getcdkey target and
				// any other type opens the server target.
				String url = "http://www.vendor.example//?to=" + ( mType == _TYPE_FREE ? "getcdkey" : "server" );
				startActivity( IntentFunction.webView(url) );
				
			}
		});
	}
	
	private void setContinueListener() {
		vContinue.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				
				// The transition call comes right after finish so that the exit uses no enter
				// animation and the goout_right exit animation.
				finish();
				overridePendingTransition(0, R.anim.goout_right);
				
			}
		});
	}
	
	/**
	 * Returning true for Back consumes the key so the activity stays open; every other key goes to
	 * the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		switch( keyCode ) {
		case KeyEvent.KEYCODE_BACK:
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	
	private void setFourContentVisity() {
		lContent = (LinearLayout) findViewById(R.id.NoticeGetcdkey_content4);
		lContent.setVisibility(View.VISIBLE);
	}
	
	private void setFourContentGone() {
		lContent = (LinearLayout) findViewById(R.id.NoticeGetcdkey_content4);
		lContent.setVisibility(View.GONE);
	}
	
	/**
	 * The service type hides the three free panels, shows panel 4 and then relabels both buttons.
	 */
	private void setServiceContent() {
		setCloseContentGone();
		setBaseContentGone();
		setThreeContentGone();
		setFourContentVisity();
		setFourContent();
		
		setServiceButtonText();
	}
	
	/**
	 * Positive days show the countdown text; zero or negative days show the expired text.
	 */
	private void setFourContent() {
		if( mDays > 0 ) {
			setServiceThreeContent();
		}
		else {
			setServiceCloseContent();
		}
	}
	
	private void setServiceThreeContent() {
		String str = "\u60a8\u4f7f\u7528\u7684\u4e50\u552e\u6536\u94f6\u5b9d\u5c06\u4e8e" + mDays + "\u5929\u540e";
		TextView tv = (TextView) findViewById(R.id.NoticeGetcdkey_content4_1);
		tv.setText( getLightStyle(str, 11, str.length() - 2) );
		
		str = getDate() + "\u5230\u671f\uff0c\u4e3a\u4e0d\u5f71\u54cd\u60a8\u7684";
		tv = (TextView) findViewById(R.id.NoticeGetcdkey_content4_2);
		// getDate yields yyyy-MM-dd, which is ten characters for a four-digit year, so span 0..10
		// highlights exactly the date.
		tv.setText( getLightStyle(str, 0, 10) );
		
		str = "\u6b63\u5e38\u4f7f\u7528\u8bf7\u5728" + mDays + "\u5929\u5185\u53ca\u65f6\u5145\u503c\u670d\u52a1\u8d39\u3002";
		tv = (TextView) findViewById(R.id.NoticeGetcdkey_content4_3);
		// The prefix is 6 characters and the suffix 10, so the span covers exactly the digits of
		// mDays; for example, 15 days gives length 18 and span 6..8.
		tv.setText( getLightStyle(str, 6, str.length() - 10) );
	}
	
	private void setServiceCloseContent() {
		String str = "\u60a8\u8d26\u53f7\u5df2\u5230\u671f\uff0c\u5982\u9700\u7ee7\u7eed\u4f7f\u7528\uff0c";
		TextView tv = (TextView) findViewById(R.id.NoticeGetcdkey_content4_1);
		tv.setText( str );
				
		str = "\u8bf7\u5145\u503c\u670d\u52a1\u8d39\uff01\u4e50\u552e\u6536\u94f6\u5b9d\u4f1a\u5728";
		tv = (TextView) findViewById(R.id.NoticeGetcdkey_content4_2);
		tv.setText( str );
		
		str = "\u6bcf\u6708\u76841\u53f7\u6263\u53d6\u672c\u6708\u7684\u670d\u52a1\u8d39\u3002";
		tv = (TextView) findViewById(R.id.NoticeGetcdkey_content4_3);
		// The string is 14 characters, so length-10 is 4 and span 3..4 highlights only the ASCII
		// digit at index 3.
		tv.setText( getLightStyle(str, 3, str.length() - 10) );
	}
	
	private void setServiceButtonText() {
		vGetCDkey.setText( "\u7acb\u5373\u5145\u503c" );
		vContinue.setText( "\u5173\u95ed" );
	}
	
	/**
	 * Colours red and bolds the half-open range start..end. Both indices must lie within str with
	 * start no greater than end, or setSpan throws. The colour span is exclusive at both edges
	 * while bold is inclusive at both, which matters only if text is later inserted at a boundary.
	 */
	private SpannableStringBuilder getLightStyle( String str, int start, int end ) {
		SpannableStringBuilder ssb = new SpannableStringBuilder( str );
		ssb.setSpan(
				new ForegroundColorSpan(Color.RED), 
				start, 
				end, 
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
		ssb.setSpan(
				new StyleSpan(Typeface.BOLD), 
				start,
				end,
				Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		return ssb;
	}
	
	/**
	 * Adds mDays to the current date so month and year roll over as needed; Calendar.MONTH is
	 * zero-based, hence the +1 before padding.
	 */
	private String getDate() {
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.add(Calendar.DAY_OF_MONTH, mDays);
		int mYear = mCalendar.get(Calendar.YEAR);
		int mMonth = mCalendar.get(Calendar.MONTH);
		int mDate = mCalendar.get(Calendar.DAY_OF_MONTH);
		return mYear + "-" + getDateText(mMonth + 1) + "-" + getDateText(mDate);
	}
	
	/**
	 * Pads to two digits: 3 becomes 03, while 12 stays 12.
	 */
	private String getDateText( int date ) {
		return (date < 10 ? "0" : "") + date;
	}
	
	/**
	 * Marks the activity destroyed before the superclass teardown runs in onDestroy.
	 */
	private void destroy_2() {
		isDestroy = true;
		
	}
	
	@Override
	protected void onDestroy() {
		destroy_2();
		super.onDestroy();
	}
}
