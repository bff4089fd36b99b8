/*
 * Turns an EditText into a material search box with a drop-down list of matches. Each edit cancels
 * any pending search and, when the text is not empty, schedules a new one on a Handler 500 ms
 * later, so a query runs only after typing pauses. The handler starts an AsyncTask that runs a
 * LIKE query through MaterialDetail on a worker thread. Matches are shown in a PopupWindow below
 * the field through runOnUiThread, one row per material. Picking a row writes the code back with
 * the watcher detached, closes the popup and keyboard, and reports the code; empty text or no
 * match closes the popup and reports that no material was found.
 */
package com.solritro.food.pages;

import android.app.Activity;
import android.content.ContentValues;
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

import com.solritro.food.R;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DatabaseManager;
import com.solritro.food.libs.ScreenSize;
import com.solritro.food.pages.sql.MaterialDetail;

import java.util.ArrayList;
import java.util.List;

public class AutoSearchMaterial 
{
	/**
	 * 物料搜索框改变事件监听接口
	 * 1. 动态搜索列表响应
	 * 2. 动态文本框改变的响应
	 *
	 */
	public interface OnAutoSearchMaterialListener
	{
		//选择动态列表对应的物料
		public void onAutoSearchMaterialItemSelected(String materialCode);
		//物料输入框文本改变
		public void onAutoSearchMaterialChangeText(String materialCode);
		//搜索不到物料的通知
		public void onAutoSearchNoMaterial(String materialCode);
	}
	
	/**
	 * Holds the inflated popup content; it is reset to null whenever the popup is removed, which
	 * forces displaySearchTips to build a fresh window.
	 */
	LinearLayout lProdTips = null;
	
	private EditText vEditTextMaterial;
	/**
	 * Kept in a field so setTextNoWather can detach and reattach the same watcher instance.
	 */
	private TextWatcher mEditTextWather;
	
	//延长执行搜索商品
	private final int DELAYRUN_WHAT_QUERYMATERIAL = 0;
	//延长执行搜索商品默认时间
	private final int DELAYRUN_TIME_DEFAULT = 500;
	
	/**
	 * Passed to asyncTask to select its job; doInBackground switches on this value.
	 */
	private final int ASYNCTASK_KEY_QUERYMATERIAL = 1;
	
	private OnAutoSearchMaterialListener mListener;
	
	private Activity mActivity;
	private PopupWindow mAutoWindow = null;
	
	private boolean isShow = false;  //正在显示动态列表
	
	/**
	 * The watcher is attached immediately, so searches start with the first edit after
	 * construction; the listener is optional and can be supplied later through setListener.
	 */
	public AutoSearchMaterial(Activity activity, EditText editText){
		this.vEditTextMaterial = editText;
		this.mActivity = activity;
		initView();
	}
	
	private void initView(){
		// Focusing the field selects its current code, so new typing replaces it instead of
		// appending to it.
		vEditTextMaterial.setSelectAllOnFocus(true);
		
		addTextWatcher();
	}
	
	public void setListener(OnAutoSearchMaterialListener listener){
		mListener = listener;
	}
	
	/**
	 * 添加输入框文本改变监听
	 */
	private void addTextWatcher(){
		// Without an activity or a field, no watcher is attached and the box never searches.
		if (mActivity == null || mActivity.getApplicationContext() == null || vEditTextMaterial == null) {
			return;
		}

			mEditTextWather = new TextWatcher() {

				public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {

				}

				public void beforeTextChanged(CharSequence arg0, int arg1,
                                              int arg2, int arg3) {

				}

                public void afterTextChanged(Editable s) {
					// Cancelling first restarts the 500 ms wait on every keystroke; typing "A" and
					// then "AB" 200 ms apart leads to a single query, run 500 ms after "AB".
					removeQueryMaterialDelayMessage();
					String code = s+"";
					if(!code.isEmpty())
					{
						setQueryMaterialDelayMessage();
					}else
					{
						// Cleared text closes the popup and, because noProduct is true, reports
						// onAutoSearchNoMaterial with the empty string.
						removeSearchTips(true, code);
					}

					if (mActivity == null|| mActivity.getApplicationContext() == null) {
						return;
					}
					if(mListener != null){
						// The listener hears every change, including the empty string, whether or
						// not a search gets scheduled.
						mListener.onAutoSearchMaterialChangeText(""+code);
					}
				}
			};
			vEditTextMaterial.addTextChangedListener(mEditTextWather);
	    	
	}
	//搜索商品
	private void queryMaterial(String strSearch){
		if (mActivity == null|| mActivity.getApplicationContext() == null) {
			return;
		}
		List<ContentValues> list = new ArrayList<ContentValues>();
		DatabaseHelper dh = getDh();
		
		List<ContentValues> prod = MaterialDetail.LikeQuery(dh.getDb(), strSearch);
		// The database is released right after the query and before any UI work, so the result
		// list must be complete at this point.
		dbDestory(dh);
		// A non-empty result shows the list; a null or empty result closes the popup and reports
		// the search text as having no material.
		if (prod instanceof List && prod.size() > 0) {
			final List<ContentValues> result = prod;
			mActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					displaySearchTips(result);
				}
			});
		}
		else
		{
			removeSearchTips(true, strSearch);
		}
	}
	
	/**
	 * 获取sqllite连接对象
	 * @return DatabaseHelper
	 */
	private DatabaseHelper getDh(){
	    return DatabaseManager.getInstance(mActivity);
	}
	
	/**
	 * 注销sqllite
	 */
	private void dbDestory(DatabaseHelper dh)
	{
	    	// The release goes through DatabaseManager.dbDestory() rather than through the dh
	    	// instance that was passed in.
	    	DatabaseManager.dbDestory();
	}
	
	/**
	 * Runs on the UI thread, posted from queryMaterial. When a popup is already showing with
	 * content, only its rows are rebuilt; otherwise a new window is built and shown.
	 */
	private void displaySearchTips(final List<ContentValues> list){
		
		if (mActivity == null || mActivity.getApplicationContext() == null) {
			return;
		}
		
		// An empty list closes the popup without the no-material notice.
		if (list == null || list.size() == 0) {
			isShow = false;
			removeSearchTips(false, null);
			return;
		}	
				
	    if(mAutoWindow instanceof PopupWindow && mAutoWindow!= null && mAutoWindow.isShowing() &&
				lProdTips instanceof LinearLayout && lProdTips != null){
			 //刷新
			 listTipsMaterial(list);
		}else{
				//新产生
		lProdTips = (LinearLayout) LayoutInflater.from(mActivity).
													        inflate(R.layout.auto_search_list_bg, null);

		mAutoWindow = new PopupWindow(lProdTips,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);

		mAutoWindow.setAnimationStyle(R.style.PopupAnimation);

		// A background drawable is set together with setOutsideTouchable, which on older platform
		// versions is needed before a touch outside the popup can dismiss it.
		mAutoWindow.setBackgroundDrawable(new ColorDrawable(0x66000000));

		mAutoWindow.setOutsideTouchable(true);

		mAutoWindow.setClippingEnabled(true) ;

		int s[] = new int[2];
		vEditTextMaterial.getLocationOnScreen(s);

		// INPUT_METHOD_NEEDED keeps the soft keyboard usable while the list is open, so the user
		// can keep typing.
		mAutoWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		mAutoWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		// The rows are filled before the popup is shown, but listTipsMaterial posts its own
		// runnable, so they are added in a later UI pass.
		listTipsMaterial(list);
		
		if (mActivity == null || mActivity.getApplicationContext() == null) {
			return;
		}
		
		mActivity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				if(!(mAutoWindow instanceof PopupWindow) || mAutoWindow == null || mActivity == null || vEditTextMaterial == null
						|| (mActivity == null || mActivity.getApplicationContext() == null)){
		  		    return;
   	            }
				try{
				   // The popup drops down 2 px below the field; a BadTokenException, thrown when
				   // the activity's window can no longer host it, is swallowed, and the list then
				   // simply does not appear.
				   mAutoWindow.showAsDropDown(vEditTextMaterial, 0, 2);
				}
				catch(WindowManager.BadTokenException e)
				{
					
				}
				
			}
			
		});
		}

	}
	
	/**
	 * Rebuilds the popup body as one clickable TextView per entry, showing "code/name".
	 */
	private void listTipsMaterial(final List<ContentValues> list)
	{
		if (mActivity == null || mActivity.getApplicationContext() == null) {
			return;
		}
		mActivity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				if(lProdTips instanceof LinearLayout && lProdTips != null  
                    && list instanceof List && list.size() > 0){
					LinearLayout lLine = (LinearLayout)lProdTips.findViewById(R.id.autoSearch_list);
				// Old rows are removed so a refresh replaces the list instead of appending to it.
				if(lLine.getChildCount() > 0){lLine.removeAllViews();}
				
				TextView layout = null;
				int density = ScreenSize.getIntDensity(mActivity);
				LayoutInflater inflator = (LayoutInflater) mActivity.getSystemService(mActivity.LAYOUT_INFLATER_SERVICE);
				int listSize = list.size();
				for (int i=0; i < listSize ;i++) {
					layout = (TextView)inflator.inflate(R.layout.sales_prodtips_list,null);
					final String materialCode = list.get(i).getAsString("md_materialcode");
					String prodname = list.get(i).getAsString("md_materialname");
					// An empty name is shown as dashes, so code "M01" with an empty name shows as
					// "M01/------".
					prodname = prodname.equals("") ? "------" : prodname;
					layout.setText(materialCode + "/" + prodname);
					lLine.addView(layout, i);
					isShow = true;	

					ViewGroup.LayoutParams lps = layout.getLayoutParams();
					
					LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(lps);
					
					// Each row after the first gets a 1 px top margin.
					if( i > 0) lp.setMargins(0, 1, 0, 0);
					
					// Row height is 9600 divided by the value from ScreenSize.getIntDensity, with
					// a floor of 45: a value of 160 gives 60, while 320 gives 30, which is raised
					// to 45.
					int h = 9600 / density;
					
					h = h < 45 ? 45 : h;
					
					lp.height = h;
					
					layout.setLayoutParams(lp);

					layout.setOnClickListener(new View.OnClickListener(){

						public void onClick(View arg0) {
							if (mActivity == null || mActivity.getApplicationContext() == null) {
								return;
							}
							// The code is written without the watcher; otherwise setting the text
							// would schedule a new search and reopen the list.
							setTextNoWather(materialCode,true);
							removeQueryMaterialDelayMessage();
							// Passing false closes the list without the no-material notice, since
							// a match was just chosen.
							removeSearchTips(false, null);
							closeShoftInputMode();
							if(mListener != null){
								mListener.onAutoSearchMaterialItemSelected(materialCode);
							}
						}
						
					});
				}
				
				// Clears the caller's list once the rows are built; this is the same list object
				// returned by MaterialDetail.LikeQuery.
				list.clear();
					
				}
				
			}
			
		});

	}

	/**
	 * 关闭动态提示框
	 * @param noProduct 是否通知搜索不到物料
	 * @param strSearch 搜索条件
	 */
	private void removeSearchTips(final Boolean noProduct, final String strSearch)
	{
		if (mActivity == null || mActivity.getApplicationContext() == null) {
			return;
		}
		mActivity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				 // The window is dismissed and nulled only if it is showing, but lProdTips is
				 // always cleared, so the next result always builds a new popup.
				 if((mAutoWindow instanceof PopupWindow) && mAutoWindow != null && mActivity != null
							&& (mActivity != null && mActivity.getApplicationContext() != null)){
					 try{
						 if(mAutoWindow.isShowing()){
							 mAutoWindow.dismiss();
							 mAutoWindow = null;
						 }
					 }catch(WindowManager.BadTokenException e)
					 {
						 
					 }
					
				}

				lProdTips = null;

				// noProduct is unboxed here; callers pass literals, and a null value would throw.
				if(noProduct && mListener != null){
					mListener.onAutoSearchNoMaterial(strSearch);
				}
				
			}
			
		});

	}
	
	private void setQueryMaterialDelayMessage()
	{
		setDelayMessage(DELAYRUN_WHAT_QUERYMATERIAL,DELAYRUN_TIME_DEFAULT);
	}
	
	private void removeQueryMaterialDelayMessage()
	{ 
		removeDelayMessage(DELAYRUN_WHAT_QUERYMATERIAL);
	}
	
	/**
	 * 删除延迟事件
	 * @param what
	 */
	private void removeDelayMessage(int what)
	{ 
		if (mActivity == null || mActivity.getApplicationContext() == null) {
			return;
		}
		// Only the message with this what code is cancelled; the search message is the only one
		// used.
		if (mDelay!= null && mDelay.hasMessages(what))
		{
			mDelay.removeMessages(what);
		}
	}
	
	/**
	 * 获取延时器对象
	 */
	Handler mDelay = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mActivity == null || mActivity.getApplicationContext() == null) {
				return;
			}
			switch (msg.what) {
			case DELAYRUN_WHAT_QUERYMATERIAL:
				// A new AsyncTask is created for each search because an AsyncTask instance can be
				// executed only once.
				new asyncTask().execute(ASYNCTASK_KEY_QUERYMATERIAL);
				break;
			}
		}
	};
	
	/**
	 * 设置延时器内容
	 * 
	 */
	private void setDelayMessage(int what,int time)
	{
		if (mActivity == null || mActivity.getApplicationContext() == null) {
			return;
		}
		if (mDelay == null) return;
		// Removing the message first guarantees at most one pending search.
		removeDelayMessage(what);
		mDelay.sendEmptyMessageDelayed(what, time);
	}
	
	//================ editText修改 无监听 start =================//
	public void setTextNoWather(String text,Boolean selectAll)
	{
		// The order matters: if the watcher were reattached before the text is set,
		// afterTextChanged would fire and schedule a search for the new text.
		stopTextWather();
		setText(text, selectAll);
		reStartTextWather();
	}
	
	public void stopTextWather()
	{
		if (mActivity == null || mActivity.getApplicationContext() == null) {
			return;
		}
		if (vEditTextMaterial != null && mEditTextWather != null) {
			vEditTextMaterial.removeTextChangedListener(mEditTextWather);
		}
	}
	
	public void reStartTextWather()
	{
		if (mActivity == null || mActivity.getApplicationContext() == null) {
			return;
		}
		if (vEditTextMaterial != null && mEditTextWather != null) {
			vEditTextMaterial.addTextChangedListener(mEditTextWather);
		}
	}
	
	/**
	 * Goes through the watcher, so calling this directly triggers the normal delayed search.
	 */
	public void setText(String text,Boolean selectAll)
	{
		vEditTextMaterial.setText(text);
		if(selectAll)
		{
			Selection.selectAll(vEditTextMaterial.getText());
		}
	}
	//================ editText修改 无监听 end =================//
	
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
			if (mActivity == null || mActivity.getApplicationContext() == null) {
				return bundle;
			}
			bundle.putBoolean("result", true);
			// Only ASYNCTASK_KEY_QUERYMATERIAL is handled; any other key returns a bundle with
			// "result" set to true and does nothing else.
			switch (params[0]) {
			case ASYNCTASK_KEY_QUERYMATERIAL:
				Log.d("vEditTextProduct.getText().toString().trim()",vEditTextMaterial.getText().toString().trim());
				// The search uses the field's trimmed text at the moment the task runs, not the
				// text at the moment the message was scheduled.
				queryMaterial(vEditTextMaterial.getText().toString().trim());
				break;
			}
			return bundle;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		@Override
		protected void onPostExecute(Bundle res) {
			if (mActivity == null || mActivity.getApplicationContext() == null) {
				return;
			}
		}
	}
	
	/**
	 * 隐藏软键盘
	 */
	private void closeShoftInputMode()
	{
		if (mActivity == null || mActivity.getApplicationContext() == null) {
			return;
		}
		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				//隐藏软键盘
				InputMethodManager inputMethodManager = (InputMethodManager)mActivity.getSystemService(mActivity.INPUT_METHOD_SERVICE);
				// The keyboard is hidden only when some view has focus and the input method is
				// active; HIDE_NOT_ALWAYS leaves it open if the user explicitly forced it open.
				if(mActivity.getCurrentFocus() instanceof View && inputMethodManager.isActive()){
					inputMethodManager.hideSoftInputFromWindow (mActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
			
		});

	}
}
