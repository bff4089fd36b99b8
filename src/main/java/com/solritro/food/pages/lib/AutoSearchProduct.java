/*
 * Turns an EditText into a product search box with a debounced dropdown of matches. Each text
 * change cancels any pending query. Text that differs from its trimmed form, such as a scan ending
 * in a newline, is taken as a finished code and sent straight to the listener. Other non-empty
 * text restarts a 500 ms timer, after which an AsyncTask runs a LIKE query against Barcodes or
 * ProductDetail, depending on mGetType. Matches appear in a PopupWindow below the field, and
 * tapping a row writes its code back without re-triggering the watcher. An empty result dismisses
 * the popup and reports onAutoSearchNoProduct.
 */
package com.solritro.food.pages.lib;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DatabaseManager;
import com.solritro.food.libs.ScreenSize;
import com.solritro.food.pages.R;
import com.solritro.food.pages.sql.Barcodes;
import com.solritro.food.pages.sql.ProductDetail;

import java.util.ArrayList;
import java.util.List;

public class AutoSearchProduct {
	private static final int ASYNCTASK_KEY_QUERYPRODUCT = 1;

	private static final int DELAYRUN_TIME_DEFAULT = 500;
	private static final int DELAYRUN_WHAT_QUERYPRODUCT = 0;
	
	public static final int GET_TYPE_DETAIL = 0;
	public static final int GET_TYPE_BARCODES = 1;
	/**
	 * Chooses both the table queried and the column names read in listTipsProduct, so it should be
	 * set before the first query.
	 */
	private int mGetType = GET_TYPE_DETAIL;
	
	/**
	 * Root of the popup content; nulled on every dismissal so that the next display inflates a
	 * fresh layout.
	 */
	LinearLayout lProdTips = null;
	private PopupWindow mAutoWindow = null;
	private EditText vEditTextProduct;
	private ParseStoreElebalance mParseStoreElebalance;
	
	private Activity mActivity;
	/**
	 * Set true once at least one row has been added, and reset to false only when
	 * displaySearchTips receives an empty list.
	 */
	private boolean isShow = false;
	public interface OnAutoSearchProductListener{  
		public abstract void onAutoSearchProductTextChange(String str);
		public abstract void  onAutoSearchProductItemSelected(String res);
		public abstract void  onAutoSearchProductItemSelected(String ref,String sn);
		public abstract void  onAutoSearchElebalanceProductItemSelected(String bc);
		public abstract void  onAutoSearchProductError(String errorDetail);
		public abstract void  onAutoSearchNoProduct(String strSearch);
	}
	private OnAutoSearchProductListener mListener;  

	
	/**
	 * Created without a Looper argument, so it binds to the thread that constructs this object;
	 * construction must happen on a thread with a Looper, normally the UI thread.
	 */
	Handler mDelay = new Handler() {
		@Override
		public void handleMessage (Message msg) {
			if(mActivity != null && mActivity.getApplicationContext() != null){
				switch (msg.what) {
					case DELAYRUN_WHAT_QUERYPRODUCT:					
						// A new task is required each time, because an AsyncTask instance can be
						// executed only once.
						new asyncTask().execute(ASYNCTASK_KEY_QUERYPRODUCT);
						break;
				}
			}
			
		}
	};

	private TextWatcher mEditTextWather;
	public AutoSearchProduct(Activity activity, EditText vEditText){
		vEditTextProduct = vEditText;
		mActivity = activity;
		initView();
	}
	
	private void initView(){
		
		vEditTextProduct.setSelectAllOnFocus(true);
		addTextWatcher();
	}
	
	public void setParseStoreElebalance(ParseStoreElebalance pse){
		Log.d("AutoSearchProduct", "setParseStoreElebalance pse = " + pse);
		mParseStoreElebalance  = pse;
	}
	
	public EditText getEditText(){
		return vEditTextProduct;
	}
	
	/**
	 * The old watcher is removed first; otherwise the previous field would keep scheduling queries
	 * and firing callbacks.
	 */
	public void resetEditText(EditText vEditText){

		if(vEditTextProduct != null && mEditTextWather != null){
			vEditTextProduct.removeTextChangedListener(mEditTextWather);
		}
		vEditTextProduct = vEditText;
		// initView builds a new watcher object, so mEditTextWather always refers to the one on the
		// current field.
		initView();
	}
	
	private void removeDelayMessage(int what){
		if(mActivity != null && mActivity.getApplicationContext() != null){
			if(mDelay != null && mDelay.hasMessages(what)){
				mDelay.removeMessages(what);
			}
		}
	}
	
	/**
	 * Removing before sending makes each keystroke restart the timer: keys at 0 ms and 300 ms
	 * produce one query at 800 ms.
	 */
	private void setDelayMessage(int what,int time){
		if(mActivity != null && mActivity.getApplicationContext() != null){
			if(mDelay != null){
				removeDelayMessage(what);
				mDelay.sendEmptyMessageDelayed(what, time);	
			}
		}
	}
	
	private void setQuerProductDelayMessage(){
		setDelayMessage(DELAYRUN_WHAT_QUERYPRODUCT, DELAYRUN_TIME_DEFAULT);	
	}
	
	private void removeQueryProductDelayMessage(){
		removeDelayMessage(DELAYRUN_WHAT_QUERYPRODUCT);	
	}
	
	private DatabaseHelper getDh() {
		return DatabaseManager.getInstance(mActivity);
	}

	/**
	 * The helper argument is ignored; release goes through DatabaseManager as a whole.
	 */
	private void dbDestory(DatabaseHelper dh) {
		DatabaseManager.dbDestory();
	}
	
	private void addTextWatcher(){
		if(mActivity != null && mActivity.getApplicationContext() != null){
			if(vEditTextProduct != null){
				mEditTextWather = new TextWatcher(){
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						
						removeQueryProductDelayMessage();

						String prod = ""+s;
						String dest  = prod.trim().replace("\\n","").replace("\\r","");
						// A non-empty value that changed when trimmed, for example a trailing
						// newline from a scanner, counts as a completed entry and skips the
						// dropdown.
						if(!dest.isEmpty() && !prod.equals(dest)){
							Boolean isBalanceBarcode  = false;
							if(mParseStoreElebalance != null && mParseStoreElebalance.isBalanceBarcode(dest)){
								isBalanceBarcode = mParseStoreElebalance.isBalanceBarcode(dest);
								if(isBalanceBarcode){
									// If the code is a balance barcode but parsing fails, the raw
									// text is kept, yet the balance callback is still used.
									if(mParseStoreElebalance.parse(dest)){
										dest = mParseStoreElebalance.getW();
									}
								}
							}
							// This setText re-enters onTextChanged with already-trimmed text,
							// which takes the debounce branch and schedules a query.
							vEditTextProduct.setText(dest);
							Selection.selectAll(vEditTextProduct.getText());
							// Cancels the query that the re-entrant call above just scheduled, so
							// a completed entry never opens the dropdown.
							removeQueryProductDelayMessage();
							if(mActivity != null && mActivity.getApplicationContext() != null){						
								if(mListener != null){
									if(isBalanceBarcode){
										mListener.onAutoSearchElebalanceProductItemSelected(dest);
									}else{
										mListener.onAutoSearchProductItemSelected(dest);
									}
								}
							}
							removeSearchTips(false,null);
						}else{
							if(!dest.isEmpty()){
								setQuerProductDelayMessage();
							}else {
								removeSearchTips(false,null);
							}
						}
						
						if(mActivity != null && mActivity.getApplicationContext() != null){						
							if(mListener != null){
								mListener.onAutoSearchProductTextChange(""+s);
							}
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

					@Override
					public void afterTextChanged(Editable s) { }
				};
				vEditTextProduct.addTextChangedListener(mEditTextWather);
			}
		}
	}
	
	public void stopTextWather(){
		
		if(mActivity != null && mActivity.getApplicationContext() != null){
			if(vEditTextProduct != null && mEditTextWather != null){
				vEditTextProduct.removeTextChangedListener(mEditTextWather);
			}
		}
		
	}
	
	public void reStartTextWather(){
		
		if(mActivity != null && mActivity.getApplicationContext() != null){
			if(vEditTextProduct != null && mEditTextWather != null){
				vEditTextProduct.addTextChangedListener(mEditTextWather);
			}
		}
	}
	
	public void setText(String text,Boolean b){
		vEditTextProduct.setText(text);
		if(b){
			Selection.selectAll(vEditTextProduct.getText());
		}
	}
	
	/**
	 * Detaching the watcher around setText keeps programmatic text from scheduling a query or
	 * firing listener callbacks.
	 */
	public void setTextNoWather(String text,Boolean b){
		stopTextWather();
		setText(text, b);
		reStartTextWather();
	}
	
	public boolean isShow(){
		return isShow;
	}
	
	public String getText(){
		return vEditTextProduct.getText().toString().trim();
	}
	
	public void cancel(){
		removeQueryProductDelayMessage();
		removeSearchTips(false, null);
	}
	
	/**
	 * Row building is posted to the UI thread; when the caller is already on it, runOnUiThread
	 * runs the block immediately.
	 */
	private void listTipsProduct(final List<ContentValues> list) {
		
		if(mActivity != null && mActivity.getApplicationContext() != null){
			mActivity.runOnUiThread(new Runnable() {
					public void run() {
						// Does nothing if the popup was dismissed in the meantime, since
						// removeSearchTips nulls lProdTips.
						if(lProdTips != null && list instanceof List && list.size() > 0){			
							
							LinearLayout lLine = (LinearLayout)lProdTips.findViewById(R.id.autoSearch_list);
							if(lLine.getChildCount() > 0){
								lLine.removeAllViews();
							}	
							
							int density =  ScreenSize.getIntDensity(mActivity);
							
							LayoutInflater inflator =(LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
							final int listSize = list.size();
							for (int i = 0; i < listSize; i++) {
								
								TextView tipText = null;
								
								tipText = (TextView) inflator.inflate(R.layout.sales_prodtips_list, null);
								
								final String prodcode;
								if(mGetType == GET_TYPE_BARCODES){
									prodcode = ((ContentValues)list.get(i)).getAsString("bc_prodcode");
								}else {
									prodcode = ((ContentValues)list.get(i)).getAsString("pd_prodcode");
								}
								final String prodsn;
								if(mGetType == GET_TYPE_BARCODES){
									// Barcode rows carry no serial number, so the selection
									// callback receives an empty string.
									prodsn ="";
								}else {
									prodsn = ((ContentValues)list.get(i)).getAsString("pd_prodsn");
								}
								String prodname ;
								if(mGetType == GET_TYPE_BARCODES){
									prodname = ((ContentValues)list.get(i)).getAsString("bc_prodname");
								}else {
									prodname = ((ContentValues)list.get(i)).getAsString("pd_prodname");
								}
								// A blank name would show as "code/", so a dash placeholder is
								// used instead.
								if(prodname.equals("")){
									prodname = "------";
								}
								tipText.setText(prodcode + "/" + prodname);
								
								lLine.addView(tipText, i);
								
								isShow = true;  //have tip show
								
								ViewGroup.LayoutParams lps = tipText.getLayoutParams();	
								
								LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(lps);
								if(i > 0){
									// A 1 px top margin on every row after the first leaves a thin
									// gap of popup background between rows.
									lp.setMargins(0, 1, 0,  0);
								}
								
								// Row height is 9600 divided by the integer from
								// ScreenSize.getIntDensity, floored at 45: 160 gives 60, and 320
								// gives 30, which becomes 45.
								int h = 9600/density;
								if(h < 45){
									h = 45;
								}
								lp.height = h;
								tipText.setLayoutParams(lp);
								
								tipText.setOnClickListener(new View.OnClickListener(){
									public void onClick(View v) {
										if(mActivity != null && mActivity.getApplicationContext() != null){					
											// The code is written without triggering the watcher,
											// and any pending query and the popup are cleared
											// before the listener is told.
											setTextNoWather(prodcode,true);
											removeQueryProductDelayMessage();
											removeSearchTips(false,null);
											closeShoftInputMode();
											if(mListener != null){
												mListener.onAutoSearchProductItemSelected(prodcode,prodsn);
											}
										}
									}
								});
								
								
							}
							// The list passed in is emptied after rendering, so callers must not
							// rely on its contents afterwards.
							list.clear();
						}
						
					}
			});
		}
	}

	private void removeSearchTips(final Boolean noProduct,final String strSearch){
		
		if(mActivity != null && mActivity.getApplicationContext() != null){

			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (mAutoWindow != null && mAutoWindow instanceof PopupWindow
							&& mActivity != null && mActivity.getApplicationContext() != null) {
						try {
							// The window is nulled only if it was showing. BadTokenException is
							// swallowed because the activity's window may already be gone.
							if (mAutoWindow.isShowing()) {
								mAutoWindow.dismiss();
								mAutoWindow = null;
							}
						} catch (WindowManager.BadTokenException e) {
						}
					}
					
					lProdTips = null;
					
					// Only queryProduct passes true here, so onAutoSearchNoProduct fires only
					// after an actual search found nothing.
					if(noProduct){
						if(mListener != null){
							mListener.onAutoSearchNoProduct(strSearch);
						}
					}
				}
			});
	
		}

	}
	
	private void displaySearchTips(final List<ContentValues> list) {
		if(mActivity != null && mActivity.getApplicationContext() != null){

		if(list == null || list.size() == 0){
				isShow = false;
				removeSearchTips(false,null);
		}else{
			// An open popup is reused and only its rows are replaced; otherwise a new popup is
			// built and anchored below the field.
			if (mAutoWindow != null && mAutoWindow instanceof PopupWindow &&
				mAutoWindow.isShowing() &&
				lProdTips != null && lProdTips instanceof LinearLayout) {
		
				listTipsProduct(list);
		
			} else {
		
				lProdTips = (LinearLayout)LayoutInflater.from(mActivity).inflate(R.layout.auto_search_list_bg, null);
		
				mAutoWindow = new PopupWindow(lProdTips,ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				mAutoWindow.setAnimationStyle(R.style.PopupAnimation);
			    ColorDrawable dw = new ColorDrawable(0x66000000);
			    mAutoWindow.setBackgroundDrawable(dw);
			    mAutoWindow.setOutsideTouchable(true); 
			    mAutoWindow.setClippingEnabled(true);
		
				int[] s = new int[2];
				vEditTextProduct.getLocationOnScreen(s);
		
			    mAutoWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
			    mAutoWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
			    // Called from the UI thread via queryProduct, so both this and the show below run
			    // at once, filling rows before the popup appears.
			    listTipsProduct(list);
			    
				if(mActivity != null && mActivity.getApplicationContext() != null){
			
					mActivity.runOnUiThread(new Runnable() {
						public void run() {      
							if(mAutoWindow instanceof PopupWindow && mAutoWindow != null
									&& mActivity != null
									&& vEditTextProduct != null
									&& mActivity != null && mActivity.getApplicationContext() != null){
								try {
									// The 2 px vertical offset places the dropdown just below the
									// EditText.
									mAutoWindow.showAsDropDown(vEditTextProduct, 0, 2);
								} catch (WindowManager.BadTokenException e) {
								}
							}
						}
					}); 
				}
				
			}   
			}
		}

	}
	
	/**
	 * Runs on the AsyncTask's background thread; only the display step is sent back to the UI
	 * thread.
	 */
	private void queryProduct(String strSearch){
		
		if(mActivity != null && mActivity.getApplicationContext() != null){

			List<ContentValues> prod = new ArrayList<ContentValues>();
			
			DatabaseHelper dh = getDh();
			
			if(mGetType == GET_TYPE_BARCODES){
				prod = Barcodes.likeQuery(dh.getDb(), strSearch);
			}else{
				prod = ProductDetail.likeQuery(dh.getDb(), strSearch);
			}
			// The database is released right after the single query, before any UI work.
			dbDestory(dh);
		
			if(prod instanceof List && prod.size() > 0){
				final List<ContentValues> result = prod;
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						displaySearchTips(result);
					}
				});
			}else{
				removeSearchTips(true,strSearch);
			}
		}
	}
	
	private class asyncTask extends AsyncTask<Integer,Integer,Bundle>{
        @Override
        protected Bundle doInBackground(Integer... params){
        	Bundle bundle = new Bundle();  
        	if(mActivity != null && mActivity.getApplicationContext() != null){
	            bundle.putBoolean("result", true);
	            switch(params[0]){ 
	            case ASYNCTASK_KEY_QUERYPRODUCT:
	        		// The field is read when the task runs, not when the key was pressed, so the
	        		// query uses the latest text after the delay.
	        		queryProduct(vEditTextProduct.getText().toString().trim());
	            break;
	            }
        	}
            return bundle;  
        }
        
        @Override  
        protected void onProgressUpdate(Integer... progress){

        }
        
        @Override  
        protected void onPostExecute(Bundle res){
			if(mActivity != null && mActivity.getApplicationContext() != null){

			}
		}
	}
	
	public void setListener(OnAutoSearchProductListener listener) {
		mListener = listener;
	}
	
	public void setGetType(int type) {
		mGetType = type;
	}
	
	/**
	 * The keyboard is hidden only when some view has focus, because its window token is needed for
	 * the call.
	 */
	private void closeShoftInputMode(){
		if(mActivity != null && mActivity.getApplicationContext() != null){
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
			        //set  hidden  softinputmode
					InputMethodManager inputMethodManager = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			        if(mActivity.getCurrentFocus() instanceof View){
			        	if (inputMethodManager.isActive()) {
						    inputMethodManager.hideSoftInputFromWindow(mActivity.getCurrentFocus()
						    		.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS
						    		);
			        	}
			        }
				}
			});
		}
	}

}
