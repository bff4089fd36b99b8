/*
 * Shows a replenishment order as a list of editable rows and checks the user's approve or reject
 * choices before closing the screen. onActivityCreated wires the views, shows a progress bar and
 * posts a delayed message; the handler then runs asyncTask, which fills mList and, in
 * onPostExecute, attaches ListAdapter. Each row is a ContentValues in mList that the adapter, the
 * quantity and price popup, the date picker and setResults read and write by list position.
 * Confirming runs asyncTask again to validate all rows through saveChecked, then either finishes
 * the activity or shows the first problem found. The isDestroy flag is checked in delayed and
 * asynchronous callbacks so they do nothing once onDestroyView has run.
 */
package com.solritro.food.pages;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.Prompt;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**补货详情页面
 *	说明：
 *	onPause时未关闭键盘
 */
public class PurchaseAppendDetail extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {

	/**
	 * Returned by getClassName and passed under the WindowActivity class key when the reason
	 * selector is opened, so it identifies this page as the sender.
	 */
	public static final String TAG = "PurchaseAppendDetail";
	
	/**
	 * Argument keys: ORDERID must be present or the activity is finished; INSHOP, when present, is
	 * the text shown in the applying-shop field.
	 */
	public static final String PARAMS_INSHOP = "com.solritro.food.pages.purchaseAppendDetail.INSHOP";
	public static final String PARAMS_ORDERID = "com.solritro.food.pages.purchaseAppendDetail.ORDERID";
	
	public static int PAGE_WIDTH = 615;
	
	/**
	 * What-code of the delayed message that starts loading the list; it is handled by the handler
	 * built in initDelay.
	 */
	private static final int DELAYRUN_WHAT_LIST = 1;	//显示查询页面
	
	/**
	 * Request codes for asyncTask: the first loads mList, the second validates the rows. Each is
	 * echoed back under "what" so onPostExecute can branch on it.
	 */
	private static final int ASYNCTASK_KEY_GETLIST = 1; 
	private static final int ASYNCTASK_KEY_CHECKED = 2; 
	
	private LinearLayout lProgress;		//进度条
	private ListView vList;				//列表
	/**
	 * Created once by setListAdapter; it reads mList directly, so later data changes only need
	 * notifyDataSetChanged.
	 */
	private ListAdapter mAdater;
	private Button vNext;				//下一条
	private TextView vApplyshop;		//申请店铺
	
	//数据
	private List<ContentValues> mList;
	
	//自动提示
	LinearLayout lProdTips = null;
	/**
	 * The quantity/price popup and its inflated content. Both are nulled by removeInput, and
	 * displayInput only builds a new popup when none is showing.
	 */
	private PopupWindow mAutoWindow = null;	
	
	public PurchaseAppendDetail() {
		super();
	}
	
	@Override	
	public String getClassName() {
		return TAG;
	}

	//防止延迟运行到销毁Fragment之后
	private void initDelay() {
		// Handler messages are delivered later on the UI thread, possibly after onDestroyView, so
		// handleMessage checks isDestroy before starting the list query.
		mDelay = new Handler()
		{
			@Override
			public void handleMessage(Message msg)	//从UI进程调用
			{
				if(!isDestroy) {
					Log.d(TAG, "what = " + msg.what);
					switch(msg.what) {	
					case DELAYRUN_WHAT_LIST:
						//异步任务
						new asyncTask().execute(ASYNCTASK_KEY_GETLIST);
						break;
					} // End switch
				}
			}
		};
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.purchase_append_detail, container, false);
	}

	/**
	 * Setup order matters: initDelay must create the handler before setGetListDelayMessage posts
	 * to it, and initView must find the views before showProgress and the applying-shop text use
	 * them.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated");
		// Cleared here so the guards in the handler, the task and the list listeners allow work
		// once the views exist.
		isDestroy = false;
		// finish() only schedules the activity to close and returns normally, so the remaining
		// setup below still runs when the order ID is absent.
		if(getArguments() == null || !getArguments().containsKey(PARAMS_ORDERID)) { 	//没有ID，则退出
			getActivity().finish();
		}
		//软键盘显示模式：SOFT_INPUT_ADJUST_PAN
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		initDelay();
		initView();

		//显示
		showProgress();	//默认是一开始就显示loading进度条
		
		if(getArguments() != null && getArguments().containsKey(PARAMS_INSHOP)) {	//申请店铺
			vApplyshop.setText(getArguments().getString(PARAMS_INSHOP));
		}
		//查询数据
		setGetListDelayMessage();
	}
	
	/**
	 * 初始化控件
	 */
	private void initView() {
		
		// Views are looked up on the activity rather than on the fragment's own view, so these IDs
		// must be unique in the activity's layout. The Next button starts disabled until the list
		// has loaded.
		lProgress = (LinearLayout)getActivity().findViewById(R.id.purchaseAppendDetail_progress);
		vApplyshop = (TextView)getActivity().findViewById(R.id.purchaseAppendDetail_applyshop);
		vList = (ListView)getActivity().findViewById(R.id.purchaseAppendDetail_list);
		vNext = (Button)getActivity().findViewById(R.id.purchaseAppendDetail_next);

		vList.setOnScrollListener(new LvScrollEvent());
		vNext.setOnClickListener(new Clicks());
		setNextClickable(false);
		
		onTitle();
	}
	
	/**
	 * 设置下一条按钮是否可点击
	 * @param valid
	 */
	private void setNextClickable(Boolean valid) {
		// The tag caches the last applied state: a null tag on the first call always applies the
		// style, and repeating the current state skips restyling.
		if(vNext.getTag() == null || (Boolean)vNext.getTag() != valid) {
			if(valid) {	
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
	
	//////////////////////////退出销毁部分/////////////////////////
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		
		//关闭软键盘
		closeShoftInputMode();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}
	
	@Override
	public void onDestroyView() {
		// Set first so any handler message, task result or list callback arriving during or after
		// teardown is ignored; clearing mList also drops the adapter's row count to zero.
		isDestroy = true;
		if(mList != null) {
			mList.clear();
		}
		super.onDestroyView();
		Log.d(TAG, "onDestroyView");
	}
	
	/**
	 * 列表消息发送接口，消除消息
	 */
	protected void setGetListDelayMessage() {
		// The list query starts 500 ms after setup, through the handler built in initDelay.
		setDelayMessage(DELAYRUN_WHAT_LIST, 500);
	}
	protected void removeGetListMenuDelayMessage() {
		removeDelayMessage(DELAYRUN_WHAT_LIST);
	}
	
	/**
	 * 显示进度条
	 */
	private void showProgress() {
		// The progress bar and the list are shown alternately; hideProgress reverses both.
		lProgress.setVisibility(View.VISIBLE);
		vList.setVisibility(View.GONE);
	}
	
	/**
	 * 隐藏进度条
	 */
	private void hideProgress() {
		lProgress.setVisibility(View.GONE);
		vList.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 设置表单列表
	 */
	private void setListAdapter() {
		// Creates the adapter at most once; later calls do nothing, so it can be called before
		// every refresh.
		if(!isDestroy) {
			if(mAdater == null) {
				mAdater = new ListAdapter(getActivity());
				vList.setAdapter(mAdater);
			}
		}
	}
	
	/**
	 * 通知列表更新
	 */
	private void notifyListChange() {
		// setListAdapter runs first so mAdater is not null here, even when the list had not been
		// attached yet.
		if(!isDestroy) {
			setListAdapter();
			mAdater.notifyDataSetChanged();
		}
	}
	
	/**
	 * 查询补货单数据
	 */
	private void queryList() {
		//数据重置
		mList = new ArrayList<ContentValues>();
		
		// mList is replaced by a new list each time, so edits made to earlier rows are discarded.
		// Each row stores pk_count as an Integer and pk_buyprice as a Double, matching the
		// adapter's getAsInteger and getAsDouble reads; no row gets pk_outshopid, pk_agree or
		// pk_reasonid here, so those come only from user actions.
		ContentValues cv = new ContentValues();
		cv.put("pk_prodcode", "201235455454556");
		cv.put("pk_prodname", "男款红色时尚衬衫"); 
		cv.put("pk_inshop", "样板服饰(甲分部)");
		cv.put("pk_count", 10000000);
		cv.put("pk_buyprice", 50d);
		cv.put("pk_buydate", "2015-01-23");
		cv.put("pk_supplier", "远帆贸易集团");
		cv.put("pk_outshop", "样板服饰(乙分部)");
		cv.put("pk_date", "2015-01-08");
		mList.add(cv);
		
		ContentValues cv1 = new ContentValues();
		cv1.put("pk_prodcode", "201235455454511");
		cv1.put("pk_prodname", "男款白色时尚衬衫"); 
		cv1.put("pk_inshop", "样板服饰(甲分部)");
		cv1.put("pk_count", 500);
		cv1.put("pk_buyprice", 50d);
		cv1.put("pk_buydate", "2015-01-23");
		cv1.put("pk_supplier", "远帆贸易集团");
		cv1.put("pk_outshop", "样板服饰(乙分部)");
		cv1.put("pk_date", "2015-01-08");
		mList.add(cv1);
		
		ContentValues cv2 = new ContentValues();
		cv2.put("pk_prodcode", "201235455454599");
		cv2.put("pk_prodname", "男款红色时尚T恤"); 
		cv2.put("pk_inshop", "样板服饰(甲分部)");
		cv2.put("pk_count", 85);
		cv2.put("pk_buyprice", 50d);
		cv2.put("pk_buydate", "2015-01-23");
		cv2.put("pk_supplier", "远帆贸易集团");
		cv2.put("pk_outshop", "样板服饰(乙分部)");
		cv2.put("pk_date", "2015-01-08");
		mList.add(cv2);
		
		ContentValues cv3 = new ContentValues();
		cv3.put("pk_prodcode", "2012354554545245");
		cv3.put("pk_prodname", "更宽容赔付额度开端口费飞啊飞撒风大发的萨芬的飞儿飞飞飞飞飞飞非的飞飞丰富的非飞儿飞飞"); 
		cv3.put("pk_inshop", "样板服饰(甲分部)");
		cv3.put("pk_count", 120);
		cv3.put("pk_buyprice", 50d);
		cv3.put("pk_buydate", "2015-01-23");
		cv3.put("pk_supplier", "远帆贸易集团");
		cv3.put("pk_outshop", "样板服饰(乙分部)");
		cv3.put("pk_date", "2015-01-08");
		mList.add(cv3);

		ContentValues cv4 = new ContentValues();
		cv4.put("pk_prodcode", "201235455451428");
		cv4.put("pk_prodname", "该如何要一口花岗岩他或她各位"); 
		cv4.put("pk_inshop", "样板服饰(甲分部)");
		cv4.put("pk_count", 20);
		cv4.put("pk_buyprice", 50d);
		cv4.put("pk_buydate", "2015-01-23");
		cv4.put("pk_supplier", "远帆贸易集团");
		cv4.put("pk_outshop", "样板服饰(乙分部)");
		cv4.put("pk_date", "2015-01-08");
		mList.add(cv4);
		
		//另一组
		ContentValues cv5 = new ContentValues();
		// This group repeats product codes already in the list, so rows are told apart by list
		// position, never by pk_prodcode.
		cv5.put("pk_prodcode", "201235455454511");
		cv5.put("pk_prodname", "男款白色时尚衬衫"); 
		cv5.put("pk_inshop", "样板服饰(甲分部)");
		cv5.put("pk_count", 500);
		cv5.put("pk_buyprice", 50d);
		cv5.put("pk_buydate", "2015-01-23");
		cv5.put("pk_supplier", "远帆贸易集团");
		cv5.put("pk_outshop", "样板服饰(乙分部)");
		cv5.put("pk_date", "2015-01-08");
		mList.add(cv5);
		
		ContentValues cv6 = new ContentValues();
		cv6.put("pk_prodcode", "201235455454599");
		cv6.put("pk_prodname", "男款红色时尚T恤"); 
		cv6.put("pk_inshop", "样板服饰(甲分部)");
		cv6.put("pk_count", 85);
		cv6.put("pk_buyprice", 50d);
		cv6.put("pk_buydate", "2015-01-23");
		cv6.put("pk_supplier", "远帆贸易集团");
		cv6.put("pk_outshop", "样板服饰(乙分部)");
		cv6.put("pk_date", "2015-01-08");
		mList.add(cv6);
		
		ContentValues cv7 = new ContentValues();
		cv7.put("pk_prodcode", "2012354554545245");
		cv7.put("pk_prodname", "更宽容赔付额度开端口费飞啊飞撒风大发的萨芬的飞儿飞飞飞飞飞飞非的飞飞丰富的非飞儿飞飞"); 
		cv7.put("pk_inshop", "样板服饰(甲分部)");
		cv7.put("pk_count", 120);
		cv7.put("pk_buyprice", 50d);
		cv7.put("pk_buydate", "2015-01-23");
		cv7.put("pk_supplier", "远帆贸易集团");
		cv7.put("pk_outshop", "样板服饰(乙分部)");
		cv7.put("pk_date", "2015-01-08");
		mList.add(cv7);

		ContentValues cv8 = new ContentValues();
		cv8.put("pk_prodcode", "201235455451428");
		cv8.put("pk_prodname", "该如何要一口花岗岩他或她各位"); 
		cv8.put("pk_inshop", "样板服饰(甲分部)");
		cv8.put("pk_count", 20);
		cv8.put("pk_buyprice", 50d);
		cv8.put("pk_buydate", "2015-01-23");
		cv8.put("pk_supplier", "远帆贸易集团");
		cv8.put("pk_outshop", "样板服饰(乙分部)");
		cv8.put("pk_date", "2015-01-08");
		mList.add(cv8);
		
		//另一组
		ContentValues cv9 = new ContentValues();
		cv9.put("pk_prodcode", "201235455454511");
		cv9.put("pk_prodname", "男款白色时尚衬衫"); 
		cv9.put("pk_inshop", "样板服饰(甲分部)");
		cv9.put("pk_count", 500);
		cv9.put("pk_buyprice", 50d);
		cv9.put("pk_buydate", "2015-01-23");
		cv9.put("pk_supplier", "远帆贸易集团");
		cv9.put("pk_outshop", "样板服饰(乙分部)");
		cv9.put("pk_date", "2015-01-08");
		mList.add(cv9);
		
		ContentValues cv10 = new ContentValues();
		cv10.put("pk_prodcode", "201235455454599");
		cv10.put("pk_prodname", "男款红色时尚T恤"); 
		cv10.put("pk_inshop", "样板服饰(甲分部)");
		cv10.put("pk_count", 85);
		cv10.put("pk_buyprice", 50d);
		cv10.put("pk_buydate", "2015-01-23");
		cv10.put("pk_supplier", "远帆贸易集团");
		cv10.put("pk_outshop", "样板服饰(乙分部)");
		cv10.put("pk_date", "2015-01-08");
		mList.add(cv10);
		
		ContentValues cv11 = new ContentValues();
		cv11.put("pk_prodcode", "2012354554545245");
		cv11.put("pk_prodname", "更宽容赔付额度开端口费飞啊飞撒风大发的萨芬的飞儿飞飞飞飞飞飞非的飞飞丰富的非飞儿飞飞"); 
		cv11.put("pk_inshop", "样板服饰(甲分部)");
		cv11.put("pk_count", 120);
		cv11.put("pk_buyprice", 50d);
		cv11.put("pk_buydate", "2015-01-23");
		cv11.put("pk_supplier", "远帆贸易集团");
		cv11.put("pk_outshop", "样板服饰(乙分部)");
		cv11.put("pk_date", "2015-01-08");
		mList.add(cv11);

		ContentValues cv12 = new ContentValues();
		cv12.put("pk_prodcode", "201235455451428");
		cv12.put("pk_prodname", "该如何要一口花岗岩他或她各位"); 
		cv12.put("pk_inshop", "样板服饰(甲分部)");
		cv12.put("pk_count", 20);
		cv12.put("pk_buyprice", 50d);
		cv12.put("pk_buydate", "2015-01-23");
		cv12.put("pk_supplier", "远帆贸易集团");
		cv12.put("pk_outshop", "样板服饰(乙分部)");
		cv12.put("pk_date", "2015-01-08");
		mList.add(cv12);		
		
		//另一组
		ContentValues cv13 = new ContentValues();
		cv13.put("pk_prodcode", "201235455454511");
		cv13.put("pk_prodname", "男款白色时尚衬衫"); 
		cv13.put("pk_inshop", "样板服饰(甲分部)");
		cv13.put("pk_count", 500);
		cv13.put("pk_buyprice", 50d);
		cv13.put("pk_buydate", "2015-01-23");
		cv13.put("pk_supplier", "远帆贸易集团");
		cv13.put("pk_outshop", "样板服饰(乙分部)");
		cv13.put("pk_date", "2015-01-08");
		mList.add(cv13);
		
		ContentValues cv14 = new ContentValues();
		cv14.put("pk_prodcode", "201235455454599");
		cv14.put("pk_prodname", "男款红色时尚T恤"); 
		cv14.put("pk_inshop", "样板服饰(甲分部)");
		cv14.put("pk_count", 85);
		cv14.put("pk_buyprice", 50d);
		cv14.put("pk_buydate", "2015-01-23");
		cv14.put("pk_supplier", "远帆贸易集团");
		cv14.put("pk_outshop", "样板服饰(乙分部)");
		cv14.put("pk_date", "2015-01-08");
		mList.add(cv14);
		
		ContentValues cv15 = new ContentValues();
		cv15.put("pk_prodcode", "2012354554545245");
		cv15.put("pk_prodname", "更宽容赔付额度开端口费飞啊飞撒风大发的萨芬的飞儿飞飞飞飞飞飞非的飞飞丰富的非飞儿飞飞"); 
		cv15.put("pk_inshop", "样板服饰(甲分部)");
		cv15.put("pk_count", 120);
		cv15.put("pk_buyprice", 50d);
		cv15.put("pk_buydate", "2015-01-23");
		cv15.put("pk_supplier", "远帆贸易集团");
		cv15.put("pk_outshop", "样板服饰(乙分部)");
		cv15.put("pk_date", "2015-01-08");
		mList.add(cv15);

		ContentValues cv16 = new ContentValues();
		cv16.put("pk_prodcode", "201235455451428");
		cv16.put("pk_prodname", "该如何要一口花岗岩他或她各位"); 
		cv16.put("pk_inshop", "样板服饰(甲分部)");
		cv16.put("pk_count", 20);
		cv16.put("pk_buyprice", 50d);
		cv16.put("pk_buydate", "2015-01-23");
		cv16.put("pk_supplier", "远帆贸易集团");
		cv16.put("pk_outshop", "样板服饰(乙分部)");
		cv16.put("pk_date", "2015-01-08");
		mList.add(cv16);
		
		//另一组
		ContentValues cv17 = new ContentValues();
		cv17.put("pk_prodcode", "201235455454511");
		cv17.put("pk_prodname", "男款白色时尚衬衫"); 
		cv17.put("pk_inshop", "样板服饰(甲分部)");
		cv17.put("pk_count", 500);
		cv17.put("pk_buyprice", 50d);
		cv17.put("pk_buydate", "2015-01-23");
		cv17.put("pk_supplier", "远帆贸易集团");
		cv17.put("pk_outshop", "样板服饰(乙分部)");
		cv17.put("pk_date", "2015-01-08");
		mList.add(cv17);
		
		ContentValues cv18 = new ContentValues();
		cv18.put("pk_prodcode", "201235455454599");
		cv18.put("pk_prodname", "男款红色时尚T恤"); 
		cv18.put("pk_inshop", "样板服饰(甲分部)");
		cv18.put("pk_count", 85);
		cv18.put("pk_buyprice", 50d);
		cv18.put("pk_buydate", "2015-01-23");
		cv18.put("pk_supplier", "远帆贸易集团");
		cv18.put("pk_outshop", "样板服饰(乙分部)");
		cv18.put("pk_date", "2015-01-08");
		mList.add(cv18);
		
		ContentValues cv19 = new ContentValues();
		cv19.put("pk_prodcode", "2012354554545245");
		cv19.put("pk_prodname", "更宽容赔付额度开端口费飞啊飞撒风大发的萨芬的飞儿飞飞飞飞飞飞非的飞飞丰富的非飞儿飞飞"); 
		cv19.put("pk_inshop", "样板服饰(甲分部)");
		cv19.put("pk_count", 120);
		cv19.put("pk_buyprice", 50d);
		cv19.put("pk_buydate", "2015-01-23");
		cv19.put("pk_supplier", "远帆贸易集团");
		cv19.put("pk_outshop", "样板服饰(乙分部)");
		cv19.put("pk_date", "2015-01-08");
		mList.add(cv19);

		ContentValues cv20 = new ContentValues();
		cv20.put("pk_prodcode", "201235455451428");
		cv20.put("pk_prodname", "该如何要一口花岗岩他或她各位"); 
		cv20.put("pk_inshop", "样板服饰(甲分部)");
		cv20.put("pk_count", 20);
		cv20.put("pk_buyprice", 50d);
		cv20.put("pk_buydate", "2015-01-23");
		cv20.put("pk_supplier", "远帆贸易集团");
		cv20.put("pk_outshop", "样板服饰(乙分部)");
		cv20.put("pk_date", "2015-01-08");
		mList.add(cv20);
	}	
	
	/**
	 * 移除输入框
	 */
	private void removeInput() {
		// The dismissal is posted with runOnUiThread; clearing both references lets the next
		// displayInput call build a fresh popup.
		if(!isDestroy) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(mAutoWindow != null && mAutoWindow instanceof PopupWindow && mAutoWindow.isShowing()) {
						mAutoWindow.dismiss();
						mAutoWindow = null;
					}
					lProdTips = null;
				}
			});
		}
	}
	
	/**
	 * 设置button是否可以点击
	 * @param button
	 * @param valid
	 */
	private void setButtonClickable(Button button, Boolean valid) {
		// Same tag-cached styling as setNextClickable, for any button; here it drives the popup's
		// submit button.
		if(button.getTag() == null || (Boolean)button.getTag() != valid) {
			if(valid) {	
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
	
	/**
	 * 放大显示输入框内容，并输入数字
	 * @param position	列表位置
	 * @param input		当前值
	 * @param act		count或price
	 */
	private void displayInput(final int position, final String input, final String act) {
		// Builds and shows the popup only when none is currently showing, so tapping another count
		// or price field while the popup is open does nothing.
		if(!isDestroy) {
			//查看是否弹出自动补全窗口
			if(mAutoWindow == null || !(mAutoWindow instanceof PopupWindow) || !mAutoWindow.isShowing() || 
					lProdTips == null || !(lProdTips instanceof LinearLayout)) {
				LayoutInflater minflater = LayoutInflater.from(getActivity());
				lProdTips = (LinearLayout)minflater.inflate(R.layout.transfer_detail_real_count, null);
				mAutoWindow = new PopupWindow(lProdTips, 
						ViewGroup.LayoutParams.WRAP_CONTENT, 
						ViewGroup.LayoutParams.WRAP_CONTENT, 
						true);
				mAutoWindow.setAnimationStyle(R.style.PopupAnimation); 	
				mAutoWindow.setBackgroundDrawable(new ColorDrawable(0xaa000000));
				mAutoWindow.setOutsideTouchable(true); 						//设置是否允许在外点击使其消失
				mAutoWindow.setClippingEnabled(true);						//不允许超出屏幕范围
				mAutoWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED); 
				mAutoWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); 
				
				//设置事件
				final EditText et = (EditText)lProdTips.findViewById(R.id.transferDetail_realcount_input);
				TextView label = (TextView)lProdTips.findViewById(R.id.transferDetail_label);
				// act selects the field: "count" accepts digits only, up to 8 characters; "price"
				// also allows a decimal point, up to 9 characters. Any other act leaves the label
				// and input type as the layout defines them.
				if(act.equals("count")) {
					label.setText(getResources().getString(R.string.purchaseAppendDetail_count));
					et.setInputType(InputType.TYPE_CLASS_NUMBER); 
					et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
				} else if(act.equals("price")) {
					label.setText(getResources().getString(R.string.purchaseAppendDetail_purchase_price));
					et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); 
					et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
				}

				// Tapping the field trims it and selects everything, so the next keystroke
				// replaces the whole value.
				et.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((EditText)v).setText(((EditText)v).getText().toString().trim());
						Selection.selectAll(((EditText)v).getText());
					}
				});
				
				final Button btn = (Button)lProdTips.findViewById(R.id.transferDetail_realcount_sub);
				// The submit button starts disabled; the TextWatcher below enables it only while
				// the text passes the validator for the current act.
				setButtonClickable(btn, false);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Writes an Integer for count and a Double for price, matching the types
						// the adapter reads. An out-of-range position skips the write but still
						// closes the popup and refreshes the list.
						if(position >= 0 && position < mList.size()) {
							if(act.equals("count")) {
								mList.get(position).put("pk_count", Integer.valueOf(et.getText().toString()));
							} else if(act.equals("price")) {
								mList.get(position).put("pk_buyprice", Double.valueOf(et.getText().toString()));
							}
						}
						removeInput();
						//刷新
						notifyListChange();
					}
				});

				// Added before the initial value is set below, so that setText already runs
				// afterTextChanged and enables submit when the prefilled value is valid.
				et.addTextChangedListener(new TextWatcher() {
					@Override  
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}
					
					@Override
					public void afterTextChanged(Editable s) {
						// s + "" turns the Editable into a String for the ValidData checks.
						if(act.equals("count") && ValidData.validInt(s + "")) {
							setButtonClickable(btn, true);
						} else if(act.equals("price") && ValidData.validPrice(s + "")) {
							setButtonClickable(btn, true);
						} else {
							setButtonClickable(btn, false);
						}
					}
				});

				//当前数
				if(act.equals("count") || act.equals("price")) {
					if(ValidData.validDigits("" + input)) {
						et.setText("" + input);
					} else if(ValidData.validPrice("" + input)){
						et.setText("" + (new DecimalFormat("0.00")).format(Double.valueOf(input)));
					}
					Selection.selectAll(et.getText());
				}

				// The popup is anchored to the bottom centre of the fragment's root view, then the
				// keyboard is toggled with no delay.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(mAutoWindow instanceof PopupWindow && mAutoWindow != null) {
							mAutoWindow.showAtLocation(getView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
							//弹出
							openKeyboard(new Handler(), 0);
						}
					}
				});
			}
		}
	}
	
	/**打开软键盘
 	*@param  mHandler	用于延迟执行
 	*@param  s			延迟毫秒数
 	*/
	private void openKeyboard(Handler mHandler, int s) {
		// toggleSoftInput flips the keyboard's current state instead of forcing it open, so it
		// shows the keyboard only when it was hidden. The Runnable runs on the given Handler's
		// looper after s milliseconds.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, s);
	}

	/**
	 * 审批条件检查
	 * pk_agree = 该项是否审批通过
	 * pk_reasonid = 商品驳回原因，审批未通过时需要填
	 */
	private ResultClass saveChecked() {
		// Validates every row and returns the first failure as result false with a message naming
		// the 1-based item; result stays true only when all rows pass. A null or empty list fails
		// at once.
		ResultClass rc = new ResultClass();
		rc.result = true;
		//检查数据
		if(mList == null || mList.size() <= 0) {
			rc.result = false;
			rc.mesg = "审批失败：请重新选择补货单";
			return rc;
		}
		
		//补数值
		int size = mList.size();
		// First pass: any row without pk_realcount gets pk_count copied in, so the second pass
		// always has a quantity. This writes into the shared rows, so the copied value stays after
		// the check.
		int n = 0;
		for(n = 0; n < size; n++) {
			if(!mList.get(n).containsKey("pk_realcount")) {
				mList.get(n).put("pk_realcount", mList.get(n).getAsInteger("pk_count"));
			}
		}

		Boolean checked = true;			//数据是否审批通过
		Boolean isPurchase;
		int count = 0;
		ContentValues cv;
		for(int i = 0; i < size; i++) {
			cv = mList.get(i);
			// A row with no pk_agree counts as approved, matching the adapter, which checks the
			// approve button when the key is absent.
			checked = cv.containsKey("pk_agree") ? cv.getAsBoolean("pk_agree") : true;
			count = cv.containsKey("pk_realcount") ? cv.getAsInteger("pk_realcount") : 0;

			// Approved rows need an out-shop ID, set only by setResults, and a positive real
			// count; rejected rows need a reason ID. For example, if the row at index 2 is
			// rejected without pk_reasonid, the message names item 3 and later rows are not
			// checked.
			if(checked) {
				//审核通过，审核实配数量
				if(!cv.containsKey("pk_outshopid")) {
					rc.result = false;
					rc.mesg = "审批失败：请重新选择商品" + (i + 1) + "的配出店铺";
					return rc;
				} else if(count <= 0) {
					rc.result = false;
					rc.mesg = "审批失败：请先输入商品" + (i + 1) + "的实配数量";
					return rc;
				}
			} else {
				//数据不通过，存在驳回原因
				if(!cv.containsKey("pk_reasonid")) {
					rc.result = false;
					rc.mesg = "审批失败：请填写商品" + (i + 1) + "的驳回原因";
					return rc;
				}
			}

			//判断商品是否可审核
			isPurchase = cv.containsKey("pk_ispurchase") ? cv.getAsBoolean("pk_ispurchase") : false;
			if(isPurchase && !checked) {
				rc.result = false;
				rc.mesg = "审批失败：请先审批商品" + (i + 1);
				return rc;
			}
		}
		
		return rc;
	}	
	
	///////////////////////////逻辑部分//////////////////////
	/**
	 * 下一条
	 */
	private void setNext() {
		//不在本页面时，则退出
		if(!isDestroy && mList != null) {
			//当前位置
			int onPosition = vList.getFirstVisiblePosition();
			// Moves one row down from the first visible row; when that row is already the last
			// one, nothing happens.
			if(onPosition < mList.size() - 1) {
				vList.setSelection(onPosition + 1);
			}
		}
	}
	
	/**
	 * 选择驳回原因
	 */
	private void selectRejestReason(int position, ContentValues cv) {
		// setResults later dispatches on the same replace-key value and reads the same position
		// key to find the row that receives the chosen reason.
		Bundle args = new Bundle();
		args.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", TAG);
		args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectRejestReason");
		args.putInt("com.solritro.food.pages.SelectRejestReason.POSITION", position);
		
		//打开
		Fragment fragment = new SelectRejestReason();
		fragment.setArguments(args);
		
		((WindowActivity)getActivity()).showFragment(fragment, false);
	}
	
	/**
	 * 选择供应商
	 */
	private void selectSupplier(int position, ContentValues cv) {
	}


	@Override
	public void onBackClick() {
		// Closes the activity with a slide-out exit animation and no enter animation.
		if(!isDestroy) {
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		}
	}

	@Override
	public void onConfirmClick() {
		//提交
		if(!isDestroy) {
			// Asks for confirmation first; only the confirm button shows the loading overlay and
			// starts validation, and onPostExecute calls removeLoading when the check returns.
			mPrompt = new Prompt(getActivity(), vNext)
							.setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									mLoading = new Loading(getActivity(), vNext);
									mLoading.setText("正在提交");
									mLoading.show();
									
									new asyncTask().execute(ASYNCTASK_KEY_CHECKED);
								}
							})
							.setCloseButton(getResources().getString(R.string.cancel), null)
							.setText("请确认是否要审批补货单？")
							.show();
		}
	}

	@Override
	public void onFinishClick() {

	}

	@Override
	public void onCloseClick() {

	}
	
	@Override
	public void onTitle() {
		// The title view belongs to the hosting activity's top bar, so it is looked up on the
		// activity.
		if(!isDestroy) {
			((TextView)getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.purchaseAppendDetail_title));
		}
	}	
	
	@Override
	public void setResults(Bundle bundle) {
		// Dispatches on the replace key naming the selector that produced the bundle. Values are
		// written into the row at the returned position, checked only against the list size, and
		// the list is then redrawn.
		if(!isDestroy) {
			String replace = bundle.getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY");	//返回结果的页面
			int position;
			
			if(replace.equals("SelectShops")) {	//选择了配出店铺
				String reqid = bundle.getString("com.solritro.food.pages.SelectShops.REQID");
				// Only a shop selection tagged "outshop" fills the out-shop ID, name and address;
				// saveChecked requires that ID for every approved row.
				if(reqid != null && reqid.equals("outshop")) {
					position = bundle.getInt("com.solritro.food.pages.SelectShops.POSITION");
					if(mList != null && position < mList.size()) {
						mList.get(position).put("pk_outshopid", bundle.getInt("com.solritro.food.pages.SelectShops.KEY"));
						mList.get(position).put("pk_outshop", bundle.getString("com.solritro.food.pages.SelectShops.NAME"));
						mList.get(position).put("pk_outshopaddrss", bundle.getString("com.solritro.food.pages.SelectShops.ADDRESS"));
					}
					//更新补货信息
					notifyListChange();
				}
			} else if(replace.equals("SelectRejestReason")) {	//选择了驳回原因
				// Stores the reason ID that saveChecked requires for rejected rows and the name
				// the adapter shows in the reason field.
				position = bundle.getInt("com.solritro.food.pages.SelectRejestReason.POSITION");
				if(mList != null && position < mList.size()) {
					mList.get(position).put("pk_reasonid", bundle.getInt("com.solritro.food.pages.SelectRejestReason.ID"));
					mList.get(position).put("pk_reason", bundle.getString("com.solritro.food.pages.SelectRejestReason.NAME"));
				}
				//更新补货信息
				notifyListChange();
			}
		}
	}
	
	/**
	 * 自定义异步任务
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle>
	{
		@Override
		protected Bundle doInBackground(Integer... params) {
			// The request code picks the work, and the bundle echoes it under "what". "result"
			// defaults to true and only validation overwrites it; if the page was destroyed, no
			// work runs and "what" is left out, so onPostExecute matches no case.
			Bundle bundle = new Bundle();
			//默认执行成功
			bundle.putBoolean("result", true);
			
			if(!isDestroy) {
				switch(params[0])
				{
				case ASYNCTASK_KEY_GETLIST:
					bundle.putInt("what", ASYNCTASK_KEY_GETLIST);
					queryList();
					break;
				case ASYNCTASK_KEY_CHECKED:
					bundle.putInt("what", ASYNCTASK_KEY_CHECKED);
					ResultClass rc = saveChecked();
					bundle.putBoolean("result", rc.result);
					bundle.putInt("iWhat", rc.what);
					bundle.putString("mesg", rc.mesg);
					break;
				}
			}
			
			return bundle;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) 
		{
			//可以用进度条提示
		}
		
		@Override
		protected void onPostExecute(Bundle res) 
		{
			// Runs on the UI thread; both requests first remove any loading overlay and swap the
			// progress bar for the list.
			if(!isDestroy) {
				//更新数据
				removeLoading();
				hideProgress();	

				int what = res.containsKey("what") ? res.getInt("what") : -1;
				
				switch(what)
				{
				case ASYNCTASK_KEY_GETLIST:	//查询单据成功
					//适配列表
					setListAdapter();
					// Next is enabled only when rows exist; the scroll listener adjusts it
					// afterwards.
					if(mList != null && mList.size() > 0) {
						setNextClickable(true);
					}
					break;
				case ASYNCTASK_KEY_CHECKED:
					Boolean result = res.getBoolean("result");	//审批检查结果
					String mesg = res.getString("mesg");
					
					// On success the activity finishes with the same exit animation as
					// onBackClick; on failure the rows stay as they are and the first message from
					// saveChecked is shown.
					if(result) {
						showTips("审批成功");
						//返回
						getActivity().finish();
						getActivity().overridePendingTransition(0, R.anim.goout_right);
					} else {
						//提示
						mPrompt = new Prompt(getActivity(), vNext)
								.setSureButton(getResources().getString(R.string.close), null)
								.setText(mesg)
								.show();
					}
					break;
				}
			}
		}
	}	
	
	/**
	 * 按钮点击事件
	 */
	private class Clicks implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Any click first drops the loading overlay and hides the keyboard; only the Next
			// button has an action.
			if(!isDestroy) {
				removeLoading();
				closeShoftInputMode();
				
				switch(v.getId()){
					case R.id.purchaseAppendDetail_next:	//下一条
						setNext();
					break;
				}
			}
		}
	}	
	
	/**
	 * 列表滚动监听
	 */
	class LvScrollEvent implements AbsListView.OnScrollListener {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Next is disabled while the last row is on screen, because setNext only shifts the
			// first visible row and could not reveal anything further. For example, with 21 rows a
			// last visible position of 20 disables it and 19 enables it.
			if(!isDestroy && mList != null) {
				//判断按钮是否真的可以
				if(((ListView)view).getLastVisiblePosition() == totalItemCount - 1) {
					setNextClickable(false);
				} else {
					setNextClickable(true);
				}
			}
		}
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Any change of scroll state hides the keyboard so it does not stay over the list
			// while scrolling.
			closeShoftInputMode();
		}
	}
	
	/**
	 * 列表适配器
	 */
	public class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;
		
		/**
		 * 
		 * @param context
		 */
		public ListAdapter(Context context){
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}	 
		
		@Override
		public int getCount() {
			// Reads mList at call time, so replacing or clearing the list changes the row count on
			// the next refresh; a null list gives zero rows.
			return mList != null ? mList.size() : 0;
		}
		
		@Override
		public Object getItem(int position) {
			// Returns no item and a constant ID; row data is read from mList by position in
			// getView instead.
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Holder reuse: a row view is inflated and its children cached in a ViewHolder only
			// when no recycled view is given. When the page is destroyed or mList is null, the
			// given view, possibly null, is returned unfilled.
			if(!isDestroy && mList != null) {
				ViewHolder holder = null;
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.purchase_append_detail_item, null);
					
					holder.vNo = (TextView)convertView.findViewById(R.id.purchaseAppendDetailItem_no);
					holder.vNo2 = (TextView)convertView.findViewById(R.id.purchaseAppendDetailItem_no2);
					holder.vNo3 = (TextView)convertView.findViewById(R.id.purchaseAppendDetailItem_no3);
					holder.vNo4 = (TextView)convertView.findViewById(R.id.purchaseAppendDetailItem_no4);
					holder.vNo5 = (TextView)convertView.findViewById(R.id.purchaseAppendDetailItem_no5);
					holder.vNo6 = (TextView)convertView.findViewById(R.id.purchaseAppendDetailItem_no6);
					holder.vNo7 = (TextView)convertView.findViewById(R.id.purchaseAppendDetailItem_no7);
					
					holder.vProdcode = (TextView)convertView.findViewById(R.id.purchaseAppendDetailItem_prodcode);
					holder.vProdname = (TextView)convertView.findViewById(R.id.purchaseAppendDetailItem_prodname);
					holder.vCount = (TextView)convertView.findViewById(R.id.purchaseAppendDetailItem_count);
					holder.vPrice = (EditText)convertView.findViewById(R.id.purchaseAppendDetailItem_price);
					holder.vTime = (EditText)convertView.findViewById(R.id.purchaseAppendDetailItem_time);
					holder.vSupplier = (EditText)convertView.findViewById(R.id.purchaseAppendDetailItem_supplier);
					holder.vCheckAgree = (RadioButton)convertView.findViewById(R.id.purchaseAppendDetailItem_agree);
					holder.vCheckRejest = (RadioButton)convertView.findViewById(R.id.purchaseAppendDetailItem_rejest);
					holder.vRadio = (RadioGroup)convertView.findViewById(R.id.purchaseAppendDetailItem_radiogroup);
					holder.vReason = (EditText)convertView.findViewById(R.id.purchaseAppendDetailItem_rejest_reason);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder)convertView.getTag();
				}
				ContentValues cv = mList.get(position);

				
				//设置数据
				holder.vNo.setText("" + (position + 1));
				holder.vNo2.setText("" + (position + 1));
				holder.vNo3.setText("" + (position + 1));
				holder.vNo4.setText("" + (position + 1));
				holder.vNo5.setText("" + (position + 1));
				holder.vNo6.setText("" + (position + 1));
				holder.vNo7.setText("" + (position + 1));
				
				holder.vProdcode.setText("" + cv.getAsString("pk_prodcode"));
				holder.vProdname.setText("" + cv.getAsString("pk_prodname"));
				holder.vTime.setText("" + cv.getAsString("pk_buydate"));
				holder.vSupplier.setText("" + cv.getAsString("pk_supplier"));
				RadioButton argee = holder.vCheckAgree;
				RadioButton rejest = holder.vCheckRejest;
				final EditText reason = holder.vReason;
				
				//数量，锁定点击
				final int count = cv.getAsInteger("pk_count");
				// count and buyprice are captured when the row is bound, so the popup opens with
				// the value at that binding; notifyListChange after an edit rebinds the row with
				// the new value.
				holder.vCount.setText("" + count);
				
				//进价
				final double buyprice = cv.getAsDouble("pk_buyprice");
				// Price always shows two decimals, for example 50.0 becomes 50.00.
				holder.vPrice.setText((new DecimalFormat("0.00")).format(buyprice));
				
				//显示输入框
				holder.vCount.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(!isDestroy) {
							displayInput(position, "" + count, "count");
						}
					}
				});

				holder.vPrice.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(!isDestroy) {
							displayInput(position, "" + buyprice, "price");
						}
					}
				});
				
				//日历填入日期时间
				holder.vTime.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A second tap is ignored while vTimeView is set, that is, while a picker
						// is still pending; onDateSet or dismissing the picker clears it again.
						if(vTimeView == null) {
							vTimeView = (EditText)v;
							isDateSet = false;
							// The row position is parked on the ListView's tag for onDateSet,
							// because the dialog is not given it directly.
							vList.setTag(position);
							// The field stays unclickable until onDateSet runs or the picker is dismissed.
							vTimeView.setClickable(false);
							//弹出日历
							dateDialog = new DatePickerFragment();
							dateDialog.show(getActivity().getFragmentManager(), "DatePicker");
						}
					}
				});
				
				holder.vSupplier.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(!isDestroy) {
							selectSupplier(position, mList.get(position));
						}
					}
				});

				//设置审批单选按钮
				holder.vRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if(!isDestroy) {
							// Each binding replaces the listener with one bound to the current
							// position, and it is set before the saved choice is restored below,
							// so a recycled view's earlier listener cannot write into a different
							// row.
							group.setTag(checkedId);
							
							Log.e(TAG, "checkedId = " + checkedId + " position = " + position);
							// Rejecting shows the reason row and any other choice hides it;
							// pk_agree is stored as true for every button except reject.
							if(checkedId == R.id.purchaseAppendDetailItem_rejest) {//拒绝
								Log.e(TAG, "rejest");
								((RelativeLayout)reason.getParent()).setVisibility(View.VISIBLE);
							} else {
								((RelativeLayout)reason.getParent()).setVisibility(View.GONE);
							}
						
							if(mList != null && position < mList.size()) {
								mList.get(position).put("pk_agree", checkedId != R.id.purchaseAppendDetailItem_rejest);
							}
						}
					}
				});
				
				// Restores the saved choice: only an explicit pk_agree of false checks reject and
				// shows the stored reason name, clearing text left in a recycled view; otherwise
				// approve is checked and the reason row hidden.
				if(cv.containsKey("pk_agree") && !cv.getAsBoolean("pk_agree")) {
					rejest.setChecked(true);
					((RelativeLayout)reason.getParent()).setVisibility(View.VISIBLE);
					if(cv.containsKey("pk_reason")) {
						reason.setText("" + cv.getAsString("pk_reason"));
					} else {
						reason.setText("");
					}
				} else {
					argee.setChecked(true);
					((RelativeLayout)reason.getParent()).setVisibility(View.GONE);
				}
				
				holder.vReason.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(!isDestroy && mList != null && position < mList.size()) {
							selectRejestReason(position, mList.get(position));
						}
					}
				});
			}
			
			return convertView;
		}
		
		/**
		 * 输入项
		 */
		public final class ViewHolder {
			/**
			 * vNo to vNo7 are separate labels that all show the row number.
			 */
			public TextView vNo;
			public TextView vNo2;
			public TextView vNo3;
			public TextView vNo4;
			public TextView vNo5;
			public TextView vNo6;
			public TextView vNo7;
			public TextView vProdcode;
			public TextView vProdname;
			public TextView vCount;
			public EditText vPrice;
			public EditText vTime;
			public EditText vSupplier;

			public RadioGroup vRadio;
			public RadioButton vCheckAgree;
			public RadioButton vCheckRejest;
			public EditText vReason;
		}
	}
	

	/*
	 * 日期选择
	 */

	private DialogFragment dateDialog;
	private EditText vTimeView;		//用于日历的接受时间输入框
	/**
	 * Set once onDateSet has written a date, so a repeated onDateSet for the same picker does
	 * nothing; reset to false on each date-field tap.
	 */
	private Boolean isDateSet = false;
	
	/**
	 * Date picker for the tapped purchase-date field; it reads and clears the shared vTimeView and
	 * writes the chosen date into the row whose position was stored on the list's tag.
	 */
	public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
		    // Use the current date as the default date in the picker
		    final Calendar c = Calendar.getInstance();
		    String s = (vTimeView == null ? "" : vTimeView.getText().toString().trim());
		    // Prefills only when the field holds a 10-character value that splits on "-" into
		    // three parts, read as year, month and day; Calendar months count from 0, so a month
		    // part of 01 becomes 0. Anything else keeps the current date.
		    if(!s.equals("") && s.length() == 10) {
		    	String[] date = s.split("\\-");
				if(date.length == 3) {
					c.set(Calendar.YEAR, Integer.valueOf(date[0]));
					c.set(Calendar.MONTH, Integer.valueOf(date[1]) - 1);
					c.set(Calendar.DAY_OF_MONTH, Integer.valueOf(date[2]));
				}
		    }
		    int year = c.get(Calendar.YEAR);
		    int month = c.get(Calendar.MONTH);
		    int day = c.get(Calendar.DAY_OF_MONTH);

		    // Create a new instance of DatePickerDialog and return it

		    return new DatePickerDialog(getActivity(), this, year, month, day);
		}
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			// Re-enables the field and clears vTimeView when the picker closes without onDateSet
			// having cleared it, so another tap can open a new picker.
			if(vTimeView != null) {
				vTimeView.setClickable(true);
				vTimeView = null;
			}
		}
		
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// The field is re-enabled either way; the rest runs only for the first onDateSet after
			// a tap. Clearing vTimeView here leaves nothing for onDismiss to do and lets a new tap
			// open the picker.
			if(vTimeView != null) {
				vTimeView.setClickable(true);
			}
			if(!isDateSet && vTimeView != null) {
				vTimeView = null;
				isDateSet = true;
				Calendar c = Calendar.getInstance();
				//设置时间
				c.set(Calendar.YEAR, year);
				c.set(Calendar.MONTH, month);
				c.set(Calendar.DAY_OF_MONTH, day);
				Date date = c.getTime();
				// Stored as yyyy-MM-dd, the same 10-character form onCreateDialog parses when the
				// picker is opened again.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

				// Uses the position parked on the list tag by the field's click listener, then
				// redraws so the row shows the new date.
				if(vList.getTag() != null) {
					int position = (Integer)vList.getTag();
					if(mList != null && position < mList.size()) {
						mList.get(position).put("pk_buydate", formatter.format(date));
						notifyListChange();
					}
				}
			}
		}
	}
}
