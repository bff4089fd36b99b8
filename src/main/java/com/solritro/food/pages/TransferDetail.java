/*
 * Shows the product lines of one transfer order, lets the user set a real quantity and agree or
 * reject each line, and submits the approval. onActivityCreated checks the arguments, binds the
 * views and starts mThread. mThread runs a signed GET through queryList, stores the outcome in rc
 * and posts a 500 ms delayed message. The handler then starts asyncTask, which parses the reply
 * into mList off the main thread and attaches ListAdapter. Row listeners and two popups edit the
 * ContentValues in mList directly. The title-bar confirm runs saveChecked and savePurchase in
 * asyncTask. Every callback checks isDestroy first, because onDestroyView sets it and clears the
 * list.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.R;
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.ProductPrepare;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the title-bar listener: the confirm action starts the approval flow and the back action
 * closes the host activity with a slide-out animation.
 */
public class TransferDetail extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
	
	/**
	 * Also returned by getClassName, which selectRejestReason passes to WindowActivity as the
	 * class key.
	 */
	public static final String TAG = "TransferDetail";
	
	/**
	 * Required argument: without it onActivityCreated asks the activity to finish. Both queryList
	 * and savePurchase send its value as PP_ORDERID.
	 */
	public static final String PARAMS_ORDERID = "com.solritro.food.pages.TransferDetail.ORDERID";
	/**
	 * Store name shown at the top. When it equals the logged-in store name, the page becomes
	 * read-only.
	 */
	public static final String PARAMS_INSHOP = "com.solritro.food.pages.TransferDetail.INSHOP";
	/**
	 * Sent by queryList as PP_APPLY_STOREID, and PARAMS_OUTSHOP_ID as PP_PREPARE_STOREID; each
	 * defaults to 0 when absent.
	 */
	public static final String PARAMS_INSHOP_ID = "com.solritro.food.pages.TransferDetail.INSHOP.ID";
	public static final String PARAMS_OUTSHOP_ID = "com.solritro.food.pages.TransferDetail.OUTSHOP.ID";
	
	// Delay Message
	private static final int DELAYRUN_WHAT_LIST = 1;
	
	// AsyncTask Message
	private static final int ASYNCTASK_KEY_GETLIST = 1;
	/**
	 * Job keys for asyncTask. They share the value 1 with DELAYRUN_WHAT_LIST without clashing,
	 * because one set travels through the Handler and the other through AsyncTask parameters.
	 */
	private static final int ASYNCTASK_KEY_CHECKED = 2;
	
	public static int PAGE_WIDTH = 615;
	
	/**
	 * Content views of the two popups. removInput resets them to null, and a null value is one of
	 * the conditions that lets a display method build a fresh popup.
	 */
	LinearLayout lProdTips = null;
	LinearLayout lRejestReason = null;
	
	/**
	 * mAutoWindow edits the real quantity and mRejestReasonWindow edits the reject reason; at most
	 * one instance of each is kept.
	 */
	private PopupWindow mAutoWindow = null;
	private PopupWindow mRejestReasonWindow = null;
	
	private LinearLayout lProgress;
	private TextView vInshop;
	private ListView vList;
	private Button vNext;
	/**
	 * Created once by setListAdapter; after that, list changes only trigger notifyDataSetChanged.
	 */
	private ListAdapter mAdater;

	/**
	 * One ContentValues per product line with pk_* keys. parseListJson fills it on a background
	 * thread, row listeners and popups edit it, and saveChecked and savePurchase read it for
	 * submission.
	 */
	private List<ContentValues> mList;
	private List<ContentValues> mPurchase;
	
	/**
	 * Hands the list query outcome from mThread to the delay handler and asyncTask. On success,
	 * its mesg holds the raw list JSON rather than display text.
	 */
	private ResultClass rc = new ResultClass();
	
	/**
	 * True when the requested store is the logged-in store. Rows then lose their edit listeners
	 * and the confirm button is hidden.
	 */
	private boolean isSelfStore = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.transfer_detail, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		/*-- 销毁开关 --*/
		isDestroy = false;
		
		// finish() only asks the activity to close; the remaining steps of this method still run
		// in this call.
		if (getArguments() == null || !getArguments().containsKey(PARAMS_ORDERID)) {
			getActivity().finish();
		}
		
		// Pan mode moves the window content instead of resizing it when the keyboard appears.
		getActivity().getWindow().setSoftInputMode(
			    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		// The handler must exist before mThread starts, because the thread ends by posting
		// DELAYRUN_WHAT_LIST to it.
		initDelay();
		
		initView();
		
		// The progress view stays visible until onPostExecute calls hideProgress, whichever job
		// finishes.
		showProgress();
		
		if (getArguments() != null && getArguments().containsKey(PARAMS_INSHOP)) {
			String storeName = getArguments().getString(PARAMS_INSHOP);
			vInshop.setText(getArguments().getString(PARAMS_INSHOP));
			// initView has already run onTitle while isSelfStore was still false, so onTitle is
			// called again here to hide the confirm button.
			if (storeName.equals(UserAuth.getLoginInfo().getString("storename"))) {
				isSelfStore = true;
				onTitle();
			}
		}
		
		// Keeps the network query off the main thread; its result comes back only through the
		// delayed message.
		new mThread().start();
	}
	
	private void initDelay() {
		// Created on the main thread, so handleMessage runs there and may touch views and start
		// the AsyncTask.
		mDelay = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Messages that arrive after onDestroyView are dropped.
				if (!isDestroy) {
					switch (msg.what) {
						case DELAYRUN_WHAT_LIST:
							// On success, parsing continues in asyncTask. On failure, rc.mesg
							// already holds the error text built by queryList.
							if (rc.result) {
								asyncTask myTask = new asyncTask();
								myTask.execute(ASYNCTASK_KEY_GETLIST);
							} else {
								showPrompt(rc.mesg);
							}
							break;
						default :
							break;
					}
				}
			}
		};
	}
	
	@SuppressLint("NewApi")
	private void initView() {
		// Views are found through the activity, so these ids must be unique in the whole window.
		lProgress = (LinearLayout) getActivity().findViewById(R.id.transferDetail_progress);
		vInshop = (TextView) getActivity().findViewById(R.id.transferDetail_inshop);
		vList = (ListView) getActivity().findViewById(R.id.transferDetail_list);
		vNext = (Button) getActivity().findViewById(R.id.transferDetail_next);
		
		vList.setOnScrollListener(new LvScrollEvent());
		vNext.setOnClickListener(new Clicks());
		
		// Next stays disabled until a non-empty list has been loaded.
		setNextClickable(false);
		
		onTitle();
	}
	
	private void setNextClickable(Boolean valid) {
		// The tag stores the last applied state, so styles change only when the state changes.
		// Example: two calls with false in a row restyle only on the first call, or on none if the
		// tag was already false.
		if (vNext.getTag() == null || (Boolean)vNext.getTag() != valid) {
			if (valid) {
				vNext.setBackgroundResource(R.drawable.button_red_xml);
				vNext.setTextColor(getResources().getColor(R.color.text_theme_light));
			} else {
				vNext.setBackgroundResource(R.drawable.button_dark_background_xml);
				vNext.setTextColor(getResources().getColor(R.color.col_btn_dark_text));
			}
			vNext.setTag(valid);
			vNext.setClickable(valid);
		}
	}

	/**
	 * 设置显示Message
	 */
	protected void setGetListDelayMessage() {
		// Schedules the list message 500 ms ahead; mThread calls this after queryList returns,
		// whatever the outcome.
		setDelayMessage(DELAYRUN_WHAT_LIST, 500);
	}
	/**
	 * 清除加载列表Message
	 */
	protected void removeGetListMenuDelayMessage() {
		removeDelayMessage(DELAYRUN_WHAT_LIST);
	}
	
	private void showProgress() {
		// The progress panel and the list are never visible at the same time.
		lProgress.setVisibility(View.VISIBLE);
		vList.setVisibility(View.GONE);
	}
	
	private void hideProgress() {
		lProgress.setVisibility(View.GONE);
		vList.setVisibility(View.VISIBLE);
	}
	
	private void setListAdapter() {
		// The adapter is created only once and is skipped after destruction.
		if (!isDestroy) {
			if (mAdater == null) {
				mAdater = new ListAdapter(getActivity());
				vList.setAdapter(mAdater);
			}
		}
	}
	
	private void notifyListChange() {
		if (!isDestroy) {
			// Ensures the adapter exists before notifying it.
			setListAdapter();
			mAdater.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Hides any keyboard left open when the page comes back to the front.
		closeShoftInputMode();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Binds each mList entry to a transfer_detail_item row. It reads the outer mList directly, so
	 * its count follows the list after every parse. getItem and getItemId return placeholders, so
	 * callers must index mList themselves.
	 */
	public class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;
		
		public ListAdapter(Context context) {
			mContext= context;
			mInflater = LayoutInflater.from(mContext);
		}
		
		public int getCount() {
			// Reports 0 before the first parse, so an attached adapter shows nothing until data
			// arrives.
			return (mList != null) ? mList.size() : 0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}
		
		/**
		 * Caches the child views of one inflated row so that recycled rows skip the findViewById
		 * lookups.
		 */
		public final class ViewHolder{
			// 序号
			public TextView vNo;
			public TextView vNo2;
			public TextView vNo3;
			public TextView vNo4;
			public TextView vNo5;
			public TextView vNo6;
			public TextView vNo7;
			public TextView vNo8;
			// 商品条码
			public TextView vProdcode;
			// 商品名称
			public TextView vProdname;
			// 调拨数量
			public TextView vCount;
			
			// 配出店铺
			public EditText vOutshop;
			
			public EditText vRealcount;//实配数量
			
			public CheckBox vSupply;
			
			public RadioButton vCheckAgree;
			public RadioButton vCheckRejest;
			public RadioGroup vRadio;
			public EditText vReason;
		}

		@SuppressLint("NewApi")
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			final double realCount;
			// After destruction or before any list exists, convertView is returned as given and
			// not bound.
			if (!isDestroy && mList != null) {
				// A new row is inflated and its holder stored in the tag; a recycled row reuses
				// the stored holder.
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.transfer_detail_item, null);
					// 序号
					holder.vNo = (TextView) convertView.findViewById(R.id.transferDetail_item_no);
					holder.vNo2 = (TextView) convertView.findViewById(R.id.transferDetail_item_no2);
					holder.vNo3 = (TextView) convertView.findViewById(R.id.transferDetail_item_no3);
					holder.vNo4 = (TextView) convertView.findViewById(R.id.transferDetail_item_no4);
					holder.vNo5 = (TextView) convertView.findViewById(R.id.transferDetail_item_no5);
					holder.vNo6 = (TextView) convertView.findViewById(R.id.transferDetail_item_no6);
					holder.vNo7 = (TextView) convertView.findViewById(R.id.transferDetail_item_no7);
					holder.vNo8 = (TextView) convertView.findViewById(R.id.transferDetail_item_no8);
					// 商品条码
					holder.vProdcode = (TextView) convertView.findViewById(R.id.transferDetail_item_prodcode);
					// 商品名称
					holder.vProdname = (TextView) convertView.findViewById(R.id.transferDetail_item_prodname);
					// 调拨数量
					holder.vCount = (TextView) convertView.findViewById(R.id.transferDetail_item_count);
					
					// 配出店铺
					holder.vOutshop = (EditText) convertView.findViewById(R.id.transferDetail_item_outshop);
					
					holder.vRealcount = (EditText) convertView.findViewById(R.id.transferDetail_item_realcount);
					
					holder.vSupply = (CheckBox) convertView.findViewById(R.id.transferDetail_supply);
					
					holder.vCheckAgree = (RadioButton) convertView.findViewById(R.id.transferDetail_agree);
					holder.vCheckRejest = (RadioButton) convertView.findViewById(R.id.transferDetail_rejest);
					
					holder.vRadio = (RadioGroup) convertView.findViewById(R.id.transferDetail_radiogroup);
					
					holder.vReason = (EditText) convertView.findViewById(R.id.transferDetail_rejest_reason);
					
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder)convertView.getTag();
				}
				
				ContentValues cv = mList.get(position);
				
				// 调拨状态
				int status = cv.getAsInteger("pk_state");
				
				// 序号
				holder.vNo.setText(""+(position+1));
				// Every number view shows the 1-based row index; for example, position 0 shows 1.
				holder.vNo2.setText(""+(position+1));
				holder.vNo3.setText(""+(position+1));
				holder.vNo4.setText(""+(position+1));
				holder.vNo5.setText(""+(position+1));
				holder.vNo6.setText(""+(position+1));
				holder.vNo7.setText(""+(position+1));
				// 商品条码
				holder.vProdcode.setText(""+cv.getAsString("pk_prodcode"));
				// 商品名称
				holder.vProdname.setText(""+cv.getAsString("pk_prodname"));
				// 调拨数量
				holder.vCount.setText(Function.getFormatAmount(cv.getAsDouble("pk_count")));
				
				// 配出店铺名称
				holder.vOutshop.setText(""+cv.getAsString("pk_outshop"));
				// Copied into final locals so that the anonymous listeners below can capture this
				// row's widgets.
				final RadioButton argee = holder.vCheckAgree;
				final RadioButton rejest = holder.vCheckRejest;
				final EditText reason = holder.vReason;
				
				// Own-store pages and lines whose state is not VALUE_TRANSFER_INIT lock the agree
				// and reject choice.
				if (isSelfStore || status != ProductPrepare.VALUE_TRANSFER_INIT){
					argee.setClickable(false);
					rejest.setClickable(false);
				}
				
				/*-- 实配数量 --*/
				if (!cv.containsKey("pk_realcount")) {
					// A line that was never edited defaults its real quantity to the requested
					// quantity. The value is written back, so later edits and submission see it.
					cv.put("pk_realcount", cv.getAsDouble("pk_count"));
				}
				// Captured as a final value so the click listener can prefill the quantity popup
				// with it.
				realCount = cv.getAsDouble("pk_realcount");
				holder.vRealcount.setText(Function.getFormatAmount(realCount));
				
				
				if (isSelfStore || status != ProductPrepare.VALUE_TRANSFER_INIT){
					// Locked rows lose their edit backgrounds and get no click listener, so they
					// read as plain text.
					holder.vRealcount.setBackground(null);
					holder.vOutshop.setBackground(null);
				}else{
					// Tapping the quantity opens the popup instead of editing in place; the popup
					// writes the result into mList.
					holder.vRealcount.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (!isDestroy) {
								displayRealCountInput(position, realCount);
							}
						}
					});
				}
				
				/*----- 同意/驳回 -----*/
				holder.vRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (!isDestroy && getActivity() != null) {
							// The group tag records the last checked id for this row.
							group.setTag(checkedId);
							Log.e(TAG,"checkedId = "+checkedId+" position = "+position);
							// The reason field's parent container is shown only for reject and
							// hidden for agree.
							if(checkedId == R.id.transferDetail_rejest){
								Log.e(TAG,"rejest");
								((RelativeLayout) reason.getParent()).setVisibility(View.VISIBLE);
							}else{
								((RelativeLayout) reason.getParent()).setVisibility(View.GONE);
							}
							if (mList != null && position >= 0 && position < mList.size()) {
								// pk_agree becomes false only for reject. Because this listener is
								// set before the setChecked calls below, restoring a recycled row
								// can also fire it and rewrite pk_agree for this position.
								mList.get(position).put("pk_agree", (checkedId == R.id.transferDetail_rejest ? false : true));
							}
						}
					}
				});
				
				// A missing pk_agree counts as agreed, which matches how saveChecked and
				// savePurchase read the key.
				if (cv.containsKey("pk_agree") && !cv.getAsBoolean("pk_agree")) {
					rejest.setChecked(true);
					((RelativeLayout) reason.getParent()).setVisibility(View.VISIBLE);
					if (cv.containsKey("pk_reason")) {
						reason.setText(""+cv.getAsString("pk_reason"));
					} else {
						reason.setText("");
					}
				} else {
					argee.setChecked(true);
					((RelativeLayout) reason.getParent()).setVisibility(View.GONE);
				}
				
				// Checking supply forces agree and locks both radio buttons; unchecking unlocks
				// them. The state is kept as pk_ispurchase.
				holder.vSupply.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (!isDestroy && getActivity() != null) {
							Log.e(TAG,"vSupply isChecked = "+isChecked+" position = "+position);
							if(isChecked){
								argee.setChecked(true);
								argee.setClickable(false);
								rejest.setClickable(false);
								mList.get(position).put("pk_agree", true);
							}else {
								argee.setClickable(true);
								rejest.setClickable(true);
							}
							if (mList != null && position < mList.size() ) {
								mList.get(position).put("pk_ispurchase", isChecked);
							}
						}
					}
				});
				// The listener is already attached, so restoring a recycled row to unchecked also
				// runs its unlock branch.
				if (cv.containsKey("pk_ispurchase")) {
					holder.vSupply.setChecked(cv.getAsBoolean("pk_ispurchase"));
				} else {
					holder.vSupply.setChecked(false);
				}
				
				// Same read-only rule as above: locked rows show the reason as plain text with no
				// popup.
				if (isSelfStore || status != ProductPrepare.VALUE_TRANSFER_INIT){
					holder.vReason.setBackground(null);
				}else {
					holder.vReason.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (!isDestroy && mList != null && position < mList.size()) {
								// Opens the reason popup prefilled with the field's current
								// trimmed text.
								displayRejectReasonInput(position, ((EditText) v).getText().toString().trim());
							}
						}
					});
				}
			}
			
			return convertView;
		}
	}

	/**
	 * Next jumps one row down, so it is disabled while the last row is on screen. Example: with 10
	 * rows, a last visible position of 9 equals 10 - 1, so Next turns off.
	 */
	class LvScrollEvent implements AbsListView.OnScrollListener {

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (!isDestroy && mList != null) {
				if (((ListView)view).getLastVisiblePosition() == totalItemCount-1) {
					setNextClickable(false);
				} else {
					setNextClickable(true);
				}
			}
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Any scroll state change hides the keyboard.
			closeShoftInputMode();
		}
	}

	/**
	 * Dismisses whichever popup is showing and drops all popup references, so the next display
	 * call builds a fresh window. The work is posted to the UI thread.
	 */
	private void removInput() {
		if (!isDestroy && getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if (mAutoWindow != null && mAutoWindow instanceof PopupWindow && mAutoWindow.isShowing()) {
						/*--- 消除输入环境 --*/
						mAutoWindow.dismiss();
						mAutoWindow = null;
					}
					if (mRejestReasonWindow != null && mRejestReasonWindow instanceof PopupWindow && mRejestReasonWindow.isShowing()) {
						/*--- 消除输入环境 --*/
						mRejestReasonWindow.dismiss();
						mRejestReasonWindow = null;
					}
					// Cleared even when no popup was showing, which allows the display methods to
					// rebuild.
					lProdTips = null;
					lRejestReason = null;
				}
			});
		}
	}
	
	/**
	 * Same tag-cached styling as setNextClickable, applied to any button; here it is used for the
	 * quantity popup's submit button.
	 */
	private void setButtonClickable(Button button, Boolean valid) {
		if (button.getTag() == null || (Boolean)button.getTag() != valid) {
			if (valid) {
				button.setBackgroundResource(R.drawable.button_red_xml);
				button.setTextColor(getResources().getColor(R.color.text_theme_light));
			} else {
				button.setBackgroundResource(R.drawable.button_dark_background_xml);
				button.setTextColor(getResources().getColor(R.color.col_btn_dark_text));
			}
			button.setTag(valid);
			button.setClickable(valid);
		}
	}
	
	/*-- 输入实配数量--*/
	@SuppressLint("InflateParams")
	private void displayRealCountInput(final int position, final double count) {
		if (!isDestroy && getActivity() != null) {
			// A new popup is built whenever none is currently showing; while one is showing, a
			// second tap does nothing.
			if (mAutoWindow == null || !(mAutoWindow instanceof PopupWindow) || !mAutoWindow.isShowing() || lProdTips == null || !(lProdTips instanceof LinearLayout)) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				lProdTips = (LinearLayout) inflater.inflate(R.layout.transfer_detail_real_count, null);

				// The last argument makes the popup focusable, so its EditText can receive
				// keyboard input.
				mAutoWindow = new PopupWindow(lProdTips, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);

				mAutoWindow.setAnimationStyle(R.style.PopupAnimation);
				mAutoWindow.setBackgroundDrawable(new ColorDrawable(0xAA000000)); // 背景色
				mAutoWindow.setOutsideTouchable(true); // 可点击
				mAutoWindow.setClippingEnabled(true); // 限制在屏幕范围内
				mAutoWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
				mAutoWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

				final EditText et = (EditText) lProdTips.findViewById(R.id.transferDetail_realcount_input);
				// Tapping trims the text and selects all of it, so typing replaces the old value.
				et.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((EditText) v).setText(((EditText) v).getText().toString().trim());
						Selection.selectAll(((EditText) v).getText());
					}
				});
				
				final Button btn = (Button) lProdTips.findViewById(R.id.transferDetail_realcount_sub);
				// Submit starts disabled; afterTextChanged enables it only while the text passes
				// ValidData.validAmount.
				setButtonClickable(btn, false);
				
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Empty text is ignored. Otherwise the parsed value replaces pk_realcount,
						// the popup closes and the list redraws to show it.
						if (position >= 0 && position < mList.size() && et.getText().toString().length() > 0) {
							mList.get(position).put("pk_realcount", Double.valueOf(et.getText().toString()));
							removInput();
							notifyListChange();
						}
					}
				});
				
				et.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					@Override
					public void afterTextChanged(Editable s) {
						if (ValidData.validAmount(""+s)) {
							setButtonClickable(btn, true);
						} else {
							setButtonClickable(btn, false);
						}
					}
				});
				
				// The check runs on Java's default text for a double; for example, 5.0 becomes
				// "5.0". If it fails, the field is not prefilled and submit stays disabled. If it
				// passes, setText triggers afterTextChanged, which may enable submit right away.
				if (ValidData.validDigits(""+count)) {
					et.setText(Function.getFormatAmount(count));
					Selection.selectAll(et.getText());
				}
				
				/*--- 显示输入环境 --*/
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						if (mAutoWindow instanceof PopupWindow && mAutoWindow != null) {
							mAutoWindow.showAtLocation(getView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
							/*-- 弹出软键盘 --*/
							openKeyboard(new Handler(), 0);
						}
					}
				});
			}
		}
	}
	
	/*-- 输入驳回原因--*/
	@SuppressLint("InflateParams")
	private void displayRejectReasonInput(final int position, final String reject) {
		if (!isDestroy && getActivity() != null) {
			if (mRejestReasonWindow == null || !(mRejestReasonWindow instanceof PopupWindow) || !mRejestReasonWindow.isShowing() || lRejestReason == null || !(lRejestReason instanceof LinearLayout)) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				lRejestReason = (LinearLayout) inflater.inflate(R.layout.transfer_detail_rejest_reason, null);
	
				mRejestReasonWindow = new PopupWindow(lRejestReason, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);
	
				mRejestReasonWindow.setAnimationStyle(R.style.PopupAnimation);
				mRejestReasonWindow.setBackgroundDrawable(new ColorDrawable(0xAA000000)); // 背景色
				mRejestReasonWindow.setOutsideTouchable(true); // 可点击
				mRejestReasonWindow.setClippingEnabled(true); // 限制在屏幕范围内
				mRejestReasonWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
				mRejestReasonWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	
				final EditText et = (EditText) lRejestReason.findViewById(R.id.transferDetail_rejectreason_input);
				// Concatenating with an empty string turns a null reason into the text "null"
				// instead of passing null.
				et.setText(""+reject);
				
				final Button btn = (Button) lRejestReason.findViewById(R.id.transferDetail_rejectreason_sub);
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The reason is stored only for a valid position, but the popup closes and
						// the list redraws in every case.
						if (position >= 0 && position < mList.size()) {
							mList.get(position).put("pk_reason", et.getText().toString());
						}
						removInput();
						notifyListChange();
					}
				});
				
				/*--- 显示输入环境 --*/
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						if (mRejestReasonWindow instanceof PopupWindow && mRejestReasonWindow != null) {
							mRejestReasonWindow.showAtLocation(getView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
							/*-- 弹出软键盘 --*/
							openKeyboard(new Handler(), 0);
						}
					}
				});
			}
		}
	}
		
	/*-- 弹出键盘 --*/
	private void openKeyboard(Handler mHandler, int s) {
		// Posts a keyboard toggle after s milliseconds; callers pass 0, so it runs on the next
		// loop pass after the popup appears. toggleSoftInput shows the keyboard if it is hidden
		// and hides it if it is shown.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, s);
	}
	
	/*-- 提交审批 --*/
	private ResultClass savePurchase(ResultClass rc) {
		rc.result = true;
		rc.mesg = this.getResources().getString(R.string.sales_pay_success);
		
		String submitFail = "审批失败";
		String json = null;
		String param = null;

		Bundle bundle;
		int state;
		
		int sumAmount = 0;
		
		/*-- 获取登录信息 --*/
		bundle = UserAuth.getLoginInfo();
		
		
		/*------ 解析数据 ------*/
		JSONObject jsonObject = new JSONObject();
		
		/*-- 当前版本号 -- */
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());

		try {
			// Sent as version code and version name joined by an underscore.
			jsonObject.put("APPVERSION", new StringBuilder().append(versioncode).append("_").append(versionname).toString());
			jsonObject.put("APPOS", "android_pad_food");
			
			jsonObject.put("OPER", bundle.getString("user"));
			jsonObject.put("DEVICEID", bundle.getString("deviceid"));
			
			jsonObject.put("PP_MERCHANTID", bundle.getInt("merchantid"));
			jsonObject.put("PP_STOREID", bundle.getInt("storeid"));
			jsonObject.put("PP_ORDERID", getArguments().getString(PARAMS_ORDERID));
			jsonObject.put("PP_TYPE", 6);
			
			/*-- 商品列表 --*/
			JSONArray jsonArray = new JSONArray();
			JSONObject itemObject;
			
			ContentValues product;
			
			int listLen = mList.size();
			// One item per line. Lines with pk_agree set to false go out as VALUE_TRANSFER_REJECT
			// with pk_reason as PP_REMARK; every other line goes out as VALUE_TRANSFER_AGREE.
			for (int i=0; i<listLen; i++) {
				product = mList.get(i);
				itemObject = new JSONObject();
				/*-- 商品条码 --*/
				itemObject.put("PP_PRODCODE", ""+product.getAsString("pk_prodcode"));
				/*-- 商品串码 --*/
				itemObject.put("PP_PRODSN", ""+product.getAsString("pk_prodsn"));
				/*-- 实配数量 --*/
				sumAmount += product.getAsDouble("pk_realcount");//发放总量
				itemObject.put("PP_AMOUNT", product.getAsDouble("pk_realcount"));
				/*-- 是否同意 --*/
				if(product.containsKey("pk_agree") && !product.getAsBoolean("pk_agree")){
					itemObject.put("PP_STATUS", ProductPrepare.VALUE_TRANSFER_REJECT);
					itemObject.put("PP_REMARK", product.getAsString("pk_reason"));
				}else{
					itemObject.put("PP_STATUS", ProductPrepare.VALUE_TRANSFER_AGREE);
				}
				
				jsonArray.put(itemObject);
			}
			// The order-level PP_AMOUNT carries the sum of all real quantities.
			jsonObject.put("PP_AMOUNT", sumAmount);//发放总量放到发放单里面
			jsonObject.put("prod", jsonArray);
			
			json = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
			Log.e(TAG, "TransferDetail JSONException");
		} catch (NullPointerException np) {
			System.out.println("TransferDetail->NullPointerException " + np.getMessage());
		} catch (IllegalStateException is) {
			System.out.println("TransferDetail->IllegalStateException " + is.getMessage());
		}
		
		Log.e(TAG, "TransferDetail json = " + json);
		
		if (json != null) {
			String act = "chgMoveGoodsInfo";
			// The signature is computed over the raw JSON before URL encoding; the encoded text is
			// what gets posted.
			String sign = Function.getSign(act, json);
			
			try {
				json = URLEncoder.encode(json, "UTF-8"); 
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} 
			
			param = Function.getPostParam(act, json, sign);
			
			logE(TAG, "TransferDetail postParams = "+param);
			
			String[] res = HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN, param);
			
			logE(TAG, "TransferDetail result = "+Arrays.toString(res));
			
			// res[0] equal to 1 means a reply arrived and res[1] holds its body. A state of 1 in
			// that body means success; otherwise the server text, or a fallback when it is empty,
			// is appended to the failure prefix.
			if (Integer.valueOf(res[0]) == 1) {
				bundle = JsonParser.parseHttpRes(res[1]);
				state = bundle.getInt("state");
				if (state == 1) {
					Log.d(TAG, "TransferDetail mesg = "+bundle.getString("mesg"));
					rc.mesg = bundle.getString("mesg");
				} else {
					rc.result = false;
					rc.mesg = bundle.getString("mesg");
			    	rc.mesg = submitFail+"："+(rc.mesg.equals("") ? "数据格式错误" : rc.mesg);
				}
			} else {
				rc.result = false;
		    	rc.mesg = submitFail+"：连接服务器失败。";
			}
			
		} else {
			rc.result = false;
	    	rc.mesg = submitFail+"：数据解析异常。";
		}
		
		return rc;
	}
	
	/*-- 数据验证  --*/
	private ResultClass saveChecked() {
		ResultClass rc = new ResultClass();
		
		rc.result = true;
		double count;
		Boolean checked;
		
		if (mList != null && mList.size() > 0) {
			ContentValues cv;
			
			int size = mList.size();
			for (int n=0; n<size; n++) {

				// Rows that were never scrolled into view have no pk_realcount yet, so they get
				// the requested count here before validation.
				if (!mList.get(n).containsKey("pk_realcount")) {
					mList.get(n).put("pk_realcount", mList.get(n).getAsDouble("pk_count"));
				}
			}

			for (int i=0; i<size; i++) {
				cv = mList.get(i);
				
				// A missing pk_agree counts as agreed, so such lines are validated.
				checked = (cv.containsKey("pk_agree")) ? cv.getAsBoolean("pk_agree") : true;
				
				count = cv.containsKey("pk_realcount") ? cv.getAsDouble("pk_realcount") : 0;
				
				if (checked) {
					if (!cv.containsKey("pk_outshopid")) {
						rc.result = false;
						rc.mesg = "审核失败：请重新选择商品"+(i+1)+"的配出店铺";
						break;
					}
					if (count <= 0) {
						rc.result = false;
						rc.mesg = "审核失败：请先输入商品"+(i+1)+"的实配数量";
						break;
					}
				} else {
					Log.d(TAG,"驳回");
				}
			}
		} else {
			rc.result = false;
			rc.mesg = "审核失败：请重新选择调货单";
		}
		
		// The network submit runs only when validation passed; otherwise rc carries the validation
		// message.
		if (rc.result && mList != null && mList.size() > 0) {
			rc = savePurchase(rc);
		}
		
		return rc;
	}
	
	
	/*-- 实配数量跳转 --*/
	private void setNext() {
		// Scrolls so that the row after the first visible one becomes the top row, stopping at the
		// last row. Example: with 5 rows and first visible position 2, the selection moves to 3.
		if (!isDestroy && mList != null) {
			int onPosition = vList.getFirstVisiblePosition();
			if (onPosition < mList.size()-1) {
				vList.setSelection(onPosition+1);
			}
		}
	}

	protected void selectRejestReason(int position, ContentValues cv,
			Fragment fragment) {
		Fragment fragment1;
		// An existing SelectRejestReason fragment is reused by name. Otherwise a new one is
		// created with the class key, the replace key and the row position as arguments.
		if (((WindowActivity)getActivity()).hasFragment("SelectRejestReason")) {
			/*-- 渲染替换界面 --*/
			fragment1 = ((WindowActivity)getActivity()).getFragment("SelectRejestReason");
		} else {
			/*-- 生成替换界面 --*/
			Bundle args = new Bundle();
			args.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", TransferDetail.this.getClassName());
			args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectRejestReason");
			args.putInt("com.solritro.food.pages.SelectRejestReason.POSITION", position);
			
			fragment1 = new SelectRejestReason();
			fragment1.setArguments(args);
		}
		/*-- 填入窗口 --*/
		((WindowActivity)getActivity()).showFragment(fragment1, false);
	}

	/**
	 * Runs queryList in the background and always posts the delayed list message; the handler
	 * decides between parsing and showing an error.
	 */
	private class mThread extends Thread {
		@Override
		public void run() {
			super.run();
			
			rc.result = true;
			// The result of queryList replaces rc entirely, so the true set just above is
			// discarded. On success rc.mesg holds the raw list JSON that parseListJson parses later.
			rc = queryList();
			
			setGetListDelayMessage();
		}
	}

	/**
	 * Uses the same request envelope as savePurchase, adds the apply and prepare store ids, and
	 * sends a signed GET. After destruction it returns a new ResultClass without setting any
	 * field.
	 */
	private ResultClass queryList() {
		ResultClass rc = new ResultClass();
		String json = null;
		String param = null;
		String[] res;
		Bundle bundle;
		int state;
		
		if (!isDestroy) {
			rc.result = true;
			String submitFail = "加载列表失败";
			
			/*-- 获取登录信息  --*/
			bundle = UserAuth.getLoginInfo();
			
			/*------ 解析数据 ------*/
			JSONObject jsonObject = new JSONObject();
			
			/*-- 当前版本号 -- */
			int versioncode = Function.getVersionCode(getActivity());
			String versionname = Function.getVersionName(getActivity());

			try {
				jsonObject.put("APPVERSION", new StringBuilder().append(versioncode).append("_").append(versionname).toString());
				jsonObject.put("APPOS", "android_pad_food");
				
				jsonObject.put("OPER", bundle.getString("user"));
				jsonObject.put("DEVICEID", bundle.getString("deviceid"));
				
				jsonObject.put("PP_MERCHANTID", bundle.getInt("merchantid"));
				jsonObject.put("PP_STOREID", bundle.getInt("storeid"));
				jsonObject.put("PP_ORDERID", getArguments().getString(PARAMS_ORDERID));
				jsonObject.put("PP_TYPE", 6);
				jsonObject.put("PP_APPLY_STOREID", getArguments().containsKey(PARAMS_INSHOP_ID) ? getArguments().getInt(PARAMS_INSHOP_ID) : 0);
				jsonObject.put("PP_PREPARE_STOREID", getArguments().containsKey(PARAMS_OUTSHOP_ID) ? getArguments().getInt(PARAMS_OUTSHOP_ID) : 0);
				
				json = jsonObject.toString();
			} catch (JSONException e) {
				e.printStackTrace();
				json = null;
				Log.e(TAG, "queryList JSONException");
			} catch (NullPointerException np) {
				System.out.println("queryList->NullPointerException " + np.getMessage());
			} catch (IllegalStateException is) {
				System.out.println("queryList->IllegalStateException " + is.getMessage());
			}
			
			Log.e(TAG, "queryList json = " + json);
			
			if (json != null) {
				String act = "queryMoveGoodsInfo";
				String sign = Function.getSign(act, json);
				
				try {
					json = URLEncoder.encode(json, "UTF-8"); 
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} 
				
				param = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
				
				Log.e(TAG, "queryList urlStr = "+param);
				
				res = HttpConnect.httpClientGet(param);
				
				Log.e(TAG, "queryList result = "+Arrays.toString(res));
				
				// If the page was destroyed while waiting, the reply is left unread.
				if (!isDestroy) {
					// The body is parsed here only for the log line and parsed again below once
					// the status flag is checked.
					bundle = JsonParser.parseHttpRes(res[1]);
					Log.e(TAG, "queryList b = "+bundle);
					if (Integer.valueOf(res[0]) == 1) {
						bundle = JsonParser.parseHttpRes(res[1]);
						state = bundle.getInt("state");
						if (state == 1) {
							Log.d(TAG, "queryList mesg = "+bundle.getString("mesg"));
							// On success, mesg carries the list payload that parseListJson later
							// reads as a JSON array.
							rc.mesg = bundle.getString("mesg");
						} else {
							rc.result = false;
							rc.mesg = bundle.getString("mesg");
					    	rc.mesg = submitFail+"："+(rc.mesg.equals("") ? "数据格式错误" : rc.mesg);
						}
					} else {
						rc.result = false;
				    	rc.mesg = submitFail+"：连接服务器失败。";
					}
				}
			} else {
				rc.result = false;
		    	rc.mesg = submitFail+"：数据解析异常。";
			}
		}
		
		return rc;
	}
	
	/**
	 * Runs either the list parse or the approval submit off the main thread. The what key tells
	 * onPostExecute which job finished, and result defaults to true.
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {

		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle b = new Bundle();

			b.putBoolean("result", true);
			
			if (!isDestroy) {
				switch (params[0]) {
					case ASYNCTASK_KEY_GETLIST:
						b.putInt("what", ASYNCTASK_KEY_GETLIST);
						// Fills mList on the background thread from the field rc; the adapter is
						// attached only afterwards, in onPostExecute.
						parseListJson(rc.mesg);
						break;
					case ASYNCTASK_KEY_CHECKED:
						b.putInt("what", ASYNCTASK_KEY_CHECKED);
						// This local rc shadows the field, so the list-load result stays untouched
						// by the submit.
						ResultClass rc = saveChecked();
						b.putBoolean("result", rc.result);
						b.putInt("iWhat", rc.what);
						b.putString("mesg", rc.mesg);
						break;
					default :
						break;
				}
			}
			
			return b;
		}

		@Override
		protected void onProgressUpdate(Integer... params) {
		}

		@Override
		protected void onPostExecute(Bundle res) {
			if (!isDestroy) {
				// Clears both the submit loading dialog and the list progress panel, whichever job
				// just ran.
				removeLoading();
				hideProgress();
				
				int what = -1;
				
				if (res.containsKey("what")) {
					what = res.getInt("what");
				}

				switch(what) {
					case ASYNCTASK_KEY_GETLIST:
						setListAdapter();
						// Next is enabled only when at least one line was parsed.
						if (mList != null && mList.size() > 0) {
							setNextClickable(true);
						}
						break;
					case ASYNCTASK_KEY_CHECKED :
						Boolean result = res.getBoolean("result");
						String mesg = res.getString("mesg");
						// On success, the activity returns RESULT_OK with a state extra and closes
						// with a slide-out. On failure, the message is shown in a prompt and the
						// page stays open.
						if (result) {
							showTips("审核成功");
						    Intent intent = new Intent();
						    intent.putExtra("state", "OK");
						    getActivity().setResult(Activity.RESULT_OK, intent);
							getActivity().finish();
		        			getActivity().overridePendingTransition(0, R.anim.goout_right);
						} else {
							mPrompt = new Prompt(getActivity(), vNext)
							.setSureButton(getResources().getString(R.string.close), null)
							.setText(mesg).show();
						}
						break;
					default :
						break;
				}
			}
		}
		
	}

	/**
	 * Reuses or creates mList and adds one ContentValues per array element. A JSONException stops
	 * the loop, so the lines parsed before the error stay and later ones are dropped. Invalid
	 * amount, apply store or status text falls back to 0. Example: a pp_amount of "abc" gives
	 * pk_count 0, so the line defaults to a real quantity of 0 and an agreed line fails
	 * saveChecked.
	 */
	private void parseListJson(String json) {
		try {

			if (mList == null) {
				mList = new ArrayList<ContentValues>();
			} else {
				mList.clear();
			}

			JSONArray jsonArr = new JSONArray(json);

			for(int i=0;i<jsonArr.length();i++){
				JSONObject jsonObj = jsonArr.getJSONObject(i);
				
				ContentValues cv = new ContentValues();
				
				// 订单号
				cv.put("pk_orderid", jsonObj.getString("pp_orderid"));
				// 商品条码
				cv.put("pk_prodcode", jsonObj.getString("pp_prodcode"));
				// 商品串码
				cv.put("pk_prodsn", jsonObj.getString("pp_prodsn"));
				// 商品名称
				cv.put("pk_prodname", jsonObj.getString("pp_prodname"));
				// 调货数量
				String amountStr = jsonObj.getString("pp_amount");
				if (ValidData.validAmount(amountStr)) {
					cv.put("pk_count", Double.valueOf(amountStr));
				} else {
					cv.put("pk_count", 0);
				}
				
				/*-- 店铺 --*/
				
				// 申请店铺
				String applyStoreid = jsonObj.getString("pp_apply_storeid");
				if (ValidData.validInt(applyStoreid)) {
					cv.put("pk_inshopid", Integer.valueOf(applyStoreid));
				} else {
					cv.put("pk_inshopid", 0);
				}
				
				cv.put("pk_inshop", jsonObj.getString("pp_apply_storename"));
				
				// 准备店铺
				cv.put("pk_outshopid", jsonObj.getString("pp_prepare_storeid"));
				cv.put("pk_outshop", jsonObj.getString("pp_prepare_storename"));
				
				// 添加时间
				cv.put("pk_date", jsonObj.getString("pp_addtime"));
				
				// 调货状态
				String statusStr = jsonObj.getString("pp_status");
				if (ValidData.validInt(statusStr)) {
					cv.put("pk_state", Integer.valueOf(statusStr));
				} else {
					cv.put("pk_state", 0);
				}

				
				mList.add(cv);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
	}
	
	private void showPrompt(String mesg) {
		// Anchored to the store-name view, and only a sure button is shown.
		mPrompt = new Prompt(getActivity(), vInshop)
		.setText(mesg).setSureButton("确定", null).show();
	}
	
	@Override
	public void onCloseClick() {
		
	}
	@Override
	public void onConfirmClick() {
		// Asks for confirmation first. Sure shows a loading dialog and starts the CHECKED job;
		// cancel does nothing.
		if (!isDestroy) {
			mPrompt = new Prompt(getActivity(), vNext)
		    .setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mLoading = new Loading(getActivity(), vNext);
					mLoading.setText("正在提交");
					mLoading.show();
					asyncTask myTask = new asyncTask();
					myTask.execute(ASYNCTASK_KEY_CHECKED);
				}
			})
			.setCloseButton(getResources().getString(R.string.cancel), null)
			.setText("请确认是否要审批调货单？").show();
		}
	}
	/*-- 返回 --*/
	@Override
	public void onBackClick() {
		if (!isDestroy) {
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		}
	}
	/*-- 完成 --*/
	@Override
	public void onFinishClick() {
		
	}

	@Override
	public void onTitle() {
		// Sets the window title. On own-store pages it also hides the confirm action, which is why
		// it runs again after isSelfStore is set.
		if (!isDestroy) {
			((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.transferDetail_title));
			if (isSelfStore) {
				Log.e("本店进入", "--->>>>>");
				getActivity().findViewById(R.id.windowTop_confirm).setVisibility(View.GONE);
			}
		}
	}
	
	/*-- 清除窗口视图 --*/
	@Override
	public void onDestroyView() {
		// The flag is set first so that pending handler messages, task results and row listeners
		// all bail out once the list is cleared.
		isDestroy = true;
		// 清楚数据
		if (mList != null) {
			mList.clear();
		}
		if (mPurchase != null) {
			mPurchase.clear();
		}
		
		super.onDestroyView();
		Log.d(TAG, "onDestroyView");
	}
	@Override
	public String getClassName() {
		return TAG;
	}

	/*-- 设置上页回传 --*/
	@Override
	public void setResults(Bundle bundle) {
		// Has no effect in either state.
		if (isDestroy) {
		}
	}

	/**
	 * Handles the Next button: clears any loading dialog, hides the keyboard and advances the list
	 * by one row.
	 */
	private class Clicks implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (!isDestroy) {
				removeLoading();
				
				closeShoftInputMode();
				
				switch (v.getId()) {
					case R.id.transferDetail_next:
						setNext(); 
						break;
					default :
						break;
				}
			}
		}
	}
}
