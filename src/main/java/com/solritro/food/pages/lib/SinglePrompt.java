/*
 * Shows a full-screen, one-button message popup over a parent view and can notify a WindowFrameTop
 * listener when it closes. The popup is built from single_prompt on the first show and discarded
 * on dismiss, so setText must come before show, and a later show rebuilds with the current text.
 * The context must be an Activity, because show casts it to find the focused view.
 */
package com.solritro.food.pages.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solritro.food.pages.R;
import com.solritro.food.pages.WindowFrameTop;

public class SinglePrompt {
	private PopupWindow mWindow = null ;
	private Context mContext = null ;
	private View mParentViwe = null ;
	private String mText = null ;
	/**
	 * Optional close callback; when one is present, the popup is also created non-focusable.
	 */
	private WindowFrameTop.OnWindowFrameTopActionListener mListener = null ;
	
	public SinglePrompt(Context context,View pView){
		mContext = context ;
		mParentViwe = pView ;
	}

	public SinglePrompt(Context context,View pView,WindowFrameTop.OnWindowFrameTopActionListener listener){
		mContext = context ;
		mParentViwe = pView ;
		mListener = listener ;
	}
	
	public void setText(String pText){
		mText = pText ;
	}
	
	/**
	 * 窗口数据初始化
	 */
	private void createWinsow() {
		LinearLayout lLoading = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.single_prompt, null);
		// The last argument is focusability, so the window is focusable only when there is no
		// listener.
		mWindow = new PopupWindow(lLoading, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT , mListener == null );
		mWindow.setAnimationStyle(R.style.PopupAnimation);
		mWindow.setBackgroundDrawable(new ColorDrawable(0x7a000000));
		mWindow.setOutsideTouchable(false);
		mWindow.setClippingEnabled(true);

		(((TextView) lLoading.findViewById(R.id.windowTop_center))).setText(mContext.getResources().getString(R.string.prompt));
		(((TextView) lLoading.findViewById(R.id.windowTop_center))).setVisibility(View.VISIBLE);
		(((TextView) lLoading.findViewById(R.id.singlePrompt_content)) ).setText(mText);
		Button vSure = ((Button) lLoading.findViewById(R.id.singlePrompt_sure));

		vSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

	}
	
	public void show(){
		/*-----先隐藏软键盘------*/
		InputMethodManager inputMethodManager = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The soft keyboard is hidden before showing, using whichever view currently has focus;
		// with no focused view this step is skipped.
		if (((Activity) mContext).getCurrentFocus() != null
				&& inputMethodManager.isActive()) {
			inputMethodManager.hideSoftInputFromWindow(((Activity) mContext)
					.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		
		if(mWindow == null) createWinsow();
		try {
			// BadTokenException is raised when the parent window has no valid token, for example
			// while the activity is not attached or is finishing; it is caught so the prompt is
			// skipped instead of crashing.
			mWindow.showAtLocation(mParentViwe, Gravity.TOP|Gravity.LEFT, 0 , 0);
		} catch (WindowManager.BadTokenException e) {
			System.out.println(e.getStackTrace());
		}
	}
	
	public void dismiss(){
		// The listener fires at most once and is then cleared, even when the window is not
		// showing; the window is nulled so the next show rebuilds it.
		if(mListener != null){ 
			mListener.onConfirmClick();
			mListener = null ;
		}
		if(mWindow != null && mWindow.isShowing()) {
			mWindow.dismiss() ;
			mWindow = null ;
		}
	}
	
}
