/*
 * Builds the top bar fragment, which shows the store name, date and operator, a news-count badge,
 * a network warning and a printer status icon, and offers lock screen, shift handover and a "more"
 * menu. Views are looked up in the host Activity, and every refresh is guarded by isDestroy and
 * getActivity() so that late callbacks leave detached views alone. Three receivers feed the UI:
 * news counts drive the badge, printer broadcasts re-read the printer state, and NewsService
 * broadcasts toggle the network warning. Tapping the badge loads messages on a worker thread and
 * shows them in a popup; tapping a message routes to system settings after a permission-bit check.
 * onActivityCreated wires views and receivers, and onDestroyView unregisters them and marks the
 * fragment destroyed.
 */
package com.solritro.food.pages;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.WindowManager.BadTokenException;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.inc.Commission;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.ScreenSize;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Interface;
import com.solritro.food.pages.lib.NewsService;
import com.solritro.food.pages.lib.PrinterSalesTicket;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.PushMessage;
import com.solritro.food.pages.sql.Shift;

import java.util.ArrayList;
import java.util.List;

public class TitleBar extends BasicFragment {
	public static final String TAG = "TitleBar";
	/**
	 * Cached in a static, so it is measured once per process, by the first news popup that finds
	 * it still at 0 or below, and reused by every TitleBar instance afterwards.
	 */
	private static int mStatusBarHeight = 0;

	//防抖动控制（连续点击）
	private static Boolean mEventClick = true;
	/**
	 * What code for the message that turns the shared click flag back on after the debounce delay.
	 */
	private static final int DELAYRUN_WHAT_CLICK_TRUE = 1;
	/**
	 * The flag and this handler are static, so a click in any TitleBar instance blocks clicks in
	 * all of them until the delayed message arrives.
	 */
	static Handler mDelayHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
        	switch (msg.what){
            case DELAYRUN_WHAT_CLICK_TRUE:
            	mEventClick = true;
            	break;
            default:
        		break;
			}
        }
    };
    /**
     * 设置点击事件延迟可用
     * @param valid
     */
    public static void setClickEventable(Boolean valid){
    	// Both branches post the re-enable message 1000 ms ahead; only false clears the flag
    	// immediately. Passing true re-enables a blocked flag one second later and leaves it
    	// unchanged right away.
    	if (valid){
    		mDelayHandler.sendEmptyMessageDelayed(DELAYRUN_WHAT_CLICK_TRUE, 1000);
    	}else{
    		mEventClick = valid;
    		mDelayHandler.sendEmptyMessageDelayed(DELAYRUN_WHAT_CLICK_TRUE, 1000);
    	}
    }
    public static Boolean getClickEventable(){
    	return mEventClick;
    }
    
	/**
	 * UI部分
	 */
	private TextView vShopName, vDate, vOperator;
	private TextView vNewsNum;
	private Button vLockScreen, vTakeOver, vNewsBtn, vPlusBtn;// 锁屏 , 交接班, 消息
	private RelativeLayout rel;
	private ImageView vPrinterStatus;

	private TextView vIsConnect;

	/**
	 * 变量部分
	 */
	private List<ContentValues> mNews;
	/**
	 * Created once on the first popup and kept across popups; it reads mNews live, so reassigning
	 * the list changes what it shows.
	 */
	private ListAdapter mAdater;

	// 消息弹窗
	private PopupWindow mNewsWindow = null;
	/**
	 * The "more" menu popup; it is replaced on every open and nulled only when removePlusTips
	 * dismisses it while it is showing.
	 */
	private PopupWindow mAutoWindow = null;
	private LinearLayout lProdTips = null;

	/**
	 * Both receivers are null while unregistered, and that null is the test used to avoid
	 * registering them twice.
	 */
	private NewsReceiver mNewsReceiver;
	private PrinterStatusReceiver mPrinterStatusReceiver;
	private PrinterSalesTicket mPrinterSalesTicket;

	private ListView vList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.title_bar, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Reset first because initView, inputData and the other guarded helpers return early while
		// isDestroy is true.
		isDestroy = false;
		
		// 控件
		initView();

		// 补加数据
		inputData();
		
		// The news, network-state and printer receivers, and the first printer icon refresh, are
		// set up only when logged in; the NewsService receiver is registered in every case.
		if (UserAuth.validLogin()){
			// 消息弹窗接收
			registerNewsReceiver();

			NewsService.setResetCount(true);
			// Shows the last connection state kept by NewsService at once, without waiting for the
			// next broadcast.
			showNetWorkTips(NewsService.isConnecteState);
			
			// 打印机连接状态的变动监听注册
			if (mPrinterStatusReceiver == null) {
				registerPrinterStatusReceiver();
			}
			// Sets the icon right away so it reflects the current printer state even before any
			// change broadcast arrives.
			PrinterConnectStateChange();
			
		}
		// 接收服务的广播
		registerBoradcastReceiver();
	}

	private void initView() {
		// Views are found in the Activity rather than in the fragment's own view, which only works
		// once the layout is attached, as it is by onActivityCreated.
		vShopName = (TextView) getActivity().findViewById(R.id.TitleBar_dianming_enter);// 店名
		vDate = (TextView) getActivity().findViewById(R.id.TitleBar_riqi_enter);// 日期
		vOperator = (TextView) getActivity().findViewById(R.id.TitleBar_caozuoyuan_enter);// 操作员
		vNewsNum = (TextView) getActivity().findViewById(R.id.TitleBar_news_number);// 消息数
		vLockScreen = (Button) getActivity().findViewById(R.id.TitleBar_suopin);// 锁屏
		vTakeOver = (Button) getActivity().findViewById(R.id.TitleBar_tackover);// 交接班
		vNewsBtn = (Button) getActivity().findViewById(R.id.TitleBar_news_btn);// 消息
		vPlusBtn = (Button) getActivity().findViewById(R.id.TitleBar_plus_btn);// 更多系统设置
		vPrinterStatus = (ImageView) getActivity().findViewById(R.id.TitleBar_printer_status);// 打印机图标
		
		vIsConnect = (TextView)getActivity().findViewById(R.id.isConnect);
		vIsConnect.setVisibility(View.GONE);
		
		//更多系统设置所在的布局
		rel =(RelativeLayout)getActivity().findViewById(R.id.TitleBar_plus_rel);
		
		
		
		// The badge starts at "0", so getNewsList will not query until a broadcast sets a positive
		// count.
		vNewsNum.setText("0");

		// Each button gets its own Clicks instance, and the handler picks the action by view id.
		vLockScreen.setOnClickListener(new Clicks());
		vTakeOver.setOnClickListener(new Clicks());
		vNewsBtn.setOnClickListener(new Clicks());
		vPlusBtn.setOnClickListener(new Clicks());

		vNewsBtn.setFocusable(false);
		// 设置获取消息按钮 消息个数 默认不可见
		togleNewsNum(View.GONE);
		
		// 根据交接班状态显示或隐藏交接班按钮
		setShiftAutoShow();

		// If the session is already locked, the lock screen is raised as soon as the bar is built.
		if(UserAuth.getIsLock()){
			//锁定屏幕
			lockScreen();
		}
	}
	private void setShiftAutoShow(){
		if (isDestroy||getActivity() == null){
			return;
		}
		
		// Any shift state other than Shift.VALUE_VALID_ON hides the handover button.
		if (UserAuth.getShiftState() != Shift.VALUE_VALID_ON) {
			vTakeOver.setVisibility(View.GONE);
		} else {
			vTakeOver.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * 控制显示 获取消息 按钮 消息个数 显示和隐藏的方法
	 * 
	 * @param visibility
	 *            ： View.VISIBLE 和 View.GONE
	 */
	private void togleNewsNum(int visibility) {
		// The badge and the button always change visibility together, so the button is never shown
		// without a count.
		vNewsNum.setVisibility(visibility);// 设置消息个数 的显示
		vNewsBtn.setVisibility(visibility);// 设置消息 按钮 显示或隐藏
	}

	private void registerNewsReceiver() {
		// 消息弹窗接收

		mNewsReceiver = new NewsReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(NewsReceiver.ACTION_NEWS_CHANGE);
		// Registered on the Activity, so it must be unregistered through the same Activity in
		// onDestroyView.
		getActivity().registerReceiver(mNewsReceiver, filter);
	}

	private void registerPrinterStatusReceiver() {
		// 打印机连接状态的变动监听注册
		mPrinterStatusReceiver = new PrinterStatusReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(PrinterStatusReceiver.ACTION_CONNECT_STATE_CHANGE);
		getActivity().registerReceiver(mPrinterStatusReceiver, filter);
	}

	/**
	 * 初始化数据
	 */
	private void inputData() {
		if (isDestroy||getActivity() == null||!UserAuth.validLogin()){
			return;
		}
		
			Bundle bundle = UserAuth.getLoginInfo();// 获取登陆信息
			// Appending "" turns a missing value into the text "null" rather than passing null to
			// setText.
			vShopName.setText(bundle.getString("storename") + "");// 店名

			String busDate = Function.getDateTime(1, null);
			vDate.setText(busDate + "");// 日期

			String operator = bundle.getString("user") + "";// 操作员
			// Drops the first seven characters of the stored user value; for example "abcdefg123"
			// shows as "123".
			vOperator.setText(operator.substring(7));// 去掉前7个字符
			rel.setVisibility(View.VISIBLE);//显示更多系统设置的布局
	}

	/**
	 * 更新消息
	 */
	private void updateNewsNumUi(int num) {
		if (isDestroy||getActivity() == null){
			return;
		}
		
		// Clears the NewsService broadcast flag every time a count arrives, whatever the count is.
		NewsService.setIsBroadcast(false);
		
		// A count of 3 shows the badge reading "3"; 0 or a negative count hides both badge and
		// button.
		if (num > 0) {
			togleNewsNum(View.VISIBLE);// 显示 消息和获取消息的按钮
			vNewsNum.setText(num + "");
		} else {
			togleNewsNum(View.GONE);
		}
	}

	/**
	 * 刷新数据
	 */
	public void onNewIntent() {
		
		// Public refresh for the host Activity; it repeats the data load and receiver setup, and
		// registers receivers only where the field is null so repeated calls do not
		// double-register.
		if (isDestroy||getActivity() == null){
			return;
		}
		
		inputData();

		setShiftAutoShow();

		if (mNewsReceiver == null) {
			registerNewsReceiver();
		}

		// 检测消息
		NewsService.setResetCount(true);

		// 打印机连接状态的变动监听注册
		mPrinterSalesTicket = PrinterSalesTicket.getInstance(getActivity().getApplicationContext(), "");

		// Same guard as onActivityCreated: register only if no printer receiver is held yet.
		if (mPrinterStatusReceiver == null) {
			registerPrinterStatusReceiver();
		}
		PrinterConnectStateChange();
		
		if(UserAuth.getIsLock()){
			//锁定屏幕
			lockScreen();
		}
	}

	private class Clicks implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Drops the click if the shared debounce flag is off; otherwise turns it off for one
			// second before acting.
			if(isDestroy || !getClickEventable()){
				return;
			}else{
				setClickEventable(false);
			}
			
			// Any loading state and the soft keyboard are cleared before each action opens another
			// screen or popup.
			removeLoading();
			closeShoftInputMode();

			switch (v.getId()) {
			case R.id.TitleBar_suopin:// 锁屏
				lockScreen();
				break;
			case R.id.TitleBar_tackover:// 交接班
				shift();
				break;
			case R.id.TitleBar_news_btn:
				// 消息获取
				getNewsList();
				break;
			case R.id.TitleBar_plus_btn://其他功能选择
				displayPlusTips();
				break;
			default:
				break;
			}
		}

	}

	private void shift() {
		Bundle bundle = new Bundle();
		// Asks the Shifts page, hosted in WindowActivity, to open in the "off" (handover) mode.
		bundle.putInt("com.solritro.food.pages.Shifts.PARAMS_TYPE", Shift.VALUE_TYPE_OFF);

		Intent intent = new Intent(getActivity(), WindowActivity.class);
		intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "Shifts");
		intent.putExtra("com.solritro.food.pages.WindowActivity.PARAMETER", bundle);
		// Brings an existing instance of the activity to the front instead of stacking a new copy;
		// the other navigation helpers do the same.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.goin_right, 0);
	}

	/**
	 * 锁屏操作
	 */
	private void lockScreen() {
		Intent intent = new Intent(getActivity(), LockScreen.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.goin_right, 0);
	}
	
	/**
	 * 钱币盒
	 */
	private void openMoneyBox(){
		Intent intent = new Intent(getActivity(),OpenMoneyBox.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.goin_right, 0);
	}
	/**
	 * 跳转同步商品下载
	 */
	private void proDownLoad(){
		Intent intent = new Intent(getActivity(),ProdDetialDownLoad.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.goin_right, 0);
	}

	/**
	 * 获取消息列表，并显示消息窗
	 */
	private void getNewsList() {
		// Reuses one list across taps, but the query replaces it with a new list anyway.
		if (mNews == null) {
			mNews = new ArrayList<ContentValues>();
		} else {
			mNews.clear();
		}
		// The count comes from the badge text, so the query runs only when a broadcast has set a
		// positive number; "3" queries, while "0" or text ValidData.validInt rejects does not.
		String num = vNewsNum.getText().toString().trim();
		int numInt = 0;

		if (ValidData.validInt(num + "")) {
			numInt = Integer.valueOf(num);
		}
		
		if(numInt > 0){
			queryNewsList();
		}
		
	}

	
	/**
	 * 查询消息列表
	 */
	private void queryNewsList() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Checked before the query, after it, and again on the UI thread, because the
				// fragment can be destroyed at any point while the worker runs.
				if (isDestroy||getActivity() == null){
					return;
				}
				
				DatabaseHelper dh = getDh();
				// Replaces mNews from the worker thread; the adapter sees the new list the next
				// time it is asked for rows.
				mNews = PushMessage.queryList(dh.getDb());// 获取消息列表
				dbDestory(dh);
				
				if (isDestroy||getActivity() == null){
					return;
				}
				
				//切换UI线程显示消息弹框
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isDestroy||getActivity() == null){
							return;
						}
						
						openNewsWindow();// 打开popup
						
					}
				});
			}
		}).start();
		
	}
	

	@Override
	public void onDestroyView() {
		logE(TAG,"onDestroyView");
		// Each receiver is unregistered only if held and then nulled, so a second teardown does
		// not unregister twice.
		if(mNewsReceiver!=null){
			getActivity().unregisterReceiver(mNewsReceiver);//解绑广播
			mNewsReceiver = null;
		}
		if(mBroadcastReceiver!=null){
			// 网络状态的广播
			getActivity().unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
		}
		// Resets the printer icon to "off" and tags it false, so a rebuilt bar starts from the off
		// state until a refresh.
		vPrinterStatus.setImageResource(R.drawable.printer_state_off);
		vPrinterStatus.setTag(false);
		
		if(mPrinterStatusReceiver !=null ){
			getActivity().unregisterReceiver(mPrinterStatusReceiver);//解绑广播
			mPrinterStatusReceiver = null;
		}
		// Must run before isDestroy is set, because closeNewsWindow returns early once the
		// fragment is marked destroyed.
		closeNewsWindow();//消息弹框
		if(mNews!=null){
			mNews.clear();
			mNews = null;
		}
		mPrinterSalesTicket = null;
		
		isDestroy = true;
		super.onDestroyView();
	}

	/**
	 * 打开消息 窗 弹框
	 */
	private void openNewsWindow() {
		// Dismisses any earlier popup first so only one news window is open and the field always
		// holds the visible one.
		closeNewsWindow();// 先关闭，后打开
		LinearLayout windowView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(
				R.layout.news_popupwindow, null);
		mNewsWindow = new PopupWindow(windowView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		mNewsWindow.setAnimationStyle(R.style.PopupAnimation);
		// A translucent black background; a PopupWindow needs a background for outside touches to
		// dismiss it.
		mNewsWindow.setBackgroundDrawable(new ColorDrawable(0xaa000000));
		mNewsWindow.setOutsideTouchable(true);
		mNewsWindow.setClippingEnabled(true);

		mNewsWindow.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
		mNewsWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		// Status bar height is the screen height minus the visible frame height; for example 800 −
		// 760 gives 40.
		if(mStatusBarHeight <= 0){
			Rect rc = new Rect();
			getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rc);
			int screenHeight = ScreenSize.getHeightPx(getActivity());
			mStatusBarHeight = screenHeight - rc.height();
		}
		
		// Anchors the popup at the top right, pushed down by the bar's height plus the status bar;
		// for example a 60 px bar and a 40 px status bar place it 100 px from the top.
		mNewsWindow.showAtLocation(vNewsNum, Gravity.RIGHT | Gravity.TOP, 0, ((RelativeLayout)vNewsNum.getParent()).getHeight() + mStatusBarHeight);
		setListAdapter(windowView);
		
		
	}

	/**
	 * 关闭消息 列表窗口
	 */
	private void closeNewsWindow() {
		if (isDestroy||getActivity() == null){
			return;
		}
		
		// Nulling the field after dismissing lets later calls treat "no window" and "closed
		// window" the same way.
		if (mNewsWindow != null && mNewsWindow instanceof PopupWindow) {
			if (mNewsWindow.isShowing()) {
				mNewsWindow.dismiss();
			}
			mNewsWindow = null;
		}
	}

	/**
	 * 设置列表的适配器
	 */
	private void setListAdapter(LinearLayout layout) {
		if (layout == null||isDestroy){
			return;
		}
		
		vList = (ListView) layout.findViewById(R.id.newsPopupWindow_list);
		if (vList != null) {
			// The ListView is inflated again with every popup, so the shared adapter must be set
			// on each new list, not only when it is first created.
			if (mAdater == null) {
				mAdater = new ListAdapter(getActivity());
				vList.setAdapter(mAdater);
			}
			vList.setAdapter(mAdater);
		}
	}

	/**
	 * mAdapter列表适配器
	 * 
	 */

	public class ListAdapter extends BaseAdapter {
		/**
		 * 上下文
		 */
		private Context mContext;
		private LayoutInflater mInflater;

		public ListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			// Row count follows the current mNews; a null list shows as empty.
			return mNews != null ? mNews.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Rows are built straight from mNews by position, so item and id lookups are not used.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// When destroyed or with no data, the recycled view is returned unchanged.
			if (isDestroy||mNews==null){
				return convertView;
			}
			
			final ViewHolder holder;
			// Holder pattern: a new row view is inflated only when no recycled one is given, and
			// its title TextView is kept in the tag.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.news_item, null);
				holder.vName = (TextView) convertView.findViewById(R.id.newsItem_name);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Guards against the list shrinking between getCount and getView.
			if (mNews != null && mNews.size() > position) {
				String name = "" + mNews.get(position).getAsString("pm_msgtitle");

				holder.vName.setText(name);// 设置消息标题

				LinearLayout layout = (LinearLayout) holder.vName.getParent();

				// 列表条目点击
				layout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Closes the popup first, whatever the permission result.
						closeNewsWindow();

						Bundle bundle = UserAuth.getLoginInfo();
						
						// Nothing happens when the login info lacks the settings-module key.
						if (bundle != null
								&& bundle.containsKey(Commission.MODULE_ID_SETTING + "")) {
							int access = bundle.getInt(Commission.MODULE_ID_SETTING + "");
							
							// Tests the second bit of the access mask: 3 or 2 pass, while 1 or 0
							// show the "no permission to update" prompt.
							if ((access & 2) > 0) {
								// From Index a fresh Main is started on the settings module;
								// inside Main the current intent is rewritten instead, after
								// isCanToNews checks for unfinished work.
								if (getActivityName().equals("Index")) {// 跳转到系统消息设置
									Intent mintent = new Intent(getActivity(), Main.class);
									mintent.putExtra("com.solritro.food.pages.Main.module_key", 9);
									mintent.putExtra("com.solritro.food.pages.Main.class_key", "SystemSetting");
									startActivity(mintent);
									getActivity().overridePendingTransition(R.anim.slide_in_right,
											R.anim.slide_out_left);// 向左移动效果
								} else if (getActivityName().equals("Main")) {
									if (isCanToNews()){
										mainToNews();
									}
								}
							} else {
								mPrompt = new Prompt(getActivity(), vLockScreen)
										.setSureButton(getResources().getString(R.string.confirm),
												null).setText("您没有更新信息的权限").show();
							}
						}
					}
				});
			}
			return convertView;
		}

		public final class ViewHolder {
			public TextView vName;// 消息标题
		}
	}

	/**
	 * 切换到消息设置
	 */
	private void mainToNews(){
		if (isDestroy||getActivity() == null){
			return;
		}
		
		// Reuses and rewrites the Activity's own intent, then asks Main to reload from it, so the
		// settings page opens without starting a new Activity.
		Intent mintent = getActivity().getIntent();
		mintent.putExtra("com.solritro.food.pages.Main.module_key", 9);
		mintent.putExtra("com.solritro.food.pages.Main.class_key", "SystemSetting");
		mintent.putExtra("com.solritro.food.pages.Main.module_from_key", 0);
		mintent.putExtra("com.solritro.food.pages.Main.module_parent_key", "");
		
		getActivity().setIntent(mintent);
		
		((Main)getActivity()).onNewIntentSet();
	}
	
	/**
	 * 获取当前可用状态
	 * @return true: 可以切换到消息设置
	 */
	private Boolean isCanToNews(){

		if (isDestroy||getActivity() == null){
			return false;
		}
		
		Boolean b = true;
		// The fragment currently in the right-hand main slot decides whether leaving needs
		// confirmation.
		Fragment oldFragment = getFragmentManager().findFragmentByTag("main_RightMain");
		
		String mesg = null;
		
		// The trigger reports whether the current page has already been torn down; without a
		// trigger no warning is shown.
		Interface.OnFrgmentDestroyTrigger trigger = ((Main)getActivity()).getFrgmentDestroyTrigger();
		
		// A sales or group-sale page that is still active gets its own warning message.
		if(oldFragment != null && oldFragment instanceof Sales){
			if (trigger != null && !trigger.isFrgmentDestroy()){
				mesg = getResources().getString(R.string.sales_takeorder_nosale);
			}
		}else if(oldFragment != null && oldFragment instanceof GroupsSale){
			if (trigger != null && !trigger.isFrgmentDestroy()){
				mesg = getResources().getString(R.string.sales_takeorder_nogroupssale);
			}
		}
		
		// Checked separately from the sales pages; if both tests matched, this message would be
		// the one shown.
		if (oldFragment != null && oldFragment instanceof Purchase){
            if (trigger != null && !trigger.isFrgmentDestroy()){
			mesg = "您还未完成采购，请确认是否要离开采购页面？";
            }
		}
		
		// With a message the switch is deferred to the prompt, and the method returns false so the
		// caller does not switch straight away.
		if (mesg != null){
			mPrompt = new Prompt(getActivity(), vNewsBtn)
				.setSureButton(getResources().getString(R.string.confirm), new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Confirming first tears down the current page through the trigger, then
						// performs the switch.
						trigger.destroyTrigger();
						mainToNews();
					}
				}).setCloseButton(getResources().getString(R.string.close), null)
				.setText(mesg).show();
			b = false;
		}
		
		return b;
	}
	/**
	 * 获取当前活动名称
	 */
	private String getActivityName() {
		// Returns null for any other host, so callers comparing it must use the literal on the
		// left or accept a failed match.
		if (getActivity() instanceof Index) {
			return "Index";
		} else if (getActivity() instanceof Main) {
			return "Main";
		} else {
			return null;
		}
	}
	
	/**
	 * 显示其他系统功能选择
	 */
	@SuppressWarnings("deprecation")
	private void displayPlusTips() {
		if (isDestroy||getActivity() == null){
			return;
		}
		lProdTips = (LinearLayout) LayoutInflater.from(getActivity()).inflate(
				R.layout.main_plus_poupwindow, null);
		
		// The final true makes the popup focusable, so it takes touch and back-key input until
		// dismissed.
		mAutoWindow = new PopupWindow(lProdTips, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		mAutoWindow.setAnimationStyle(R.style.PopupAnimation);
		mAutoWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mAutoWindow.setOutsideTouchable(true);
		mAutoWindow.setClippingEnabled(true);
		mAutoWindow.update();
		
		int[] location = new int[2];
		vPlusBtn.getLocationOnScreen(location);
		
		mAutoWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		mAutoWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		try{
			// Drops down from the "more" button, shifted 97 px left; a BadTokenException, raised
			// when the window cannot be attached, is ignored and the menu simply does not appear.
			mAutoWindow.showAsDropDown(vPlusBtn, -97, 0);
		}catch (BadTokenException e){}
		
		//锁定屏幕
		LinearLayout lock = (LinearLayout) lProdTips.findViewById(R.id.poup_lock);
		// Each menu entry runs its action and then closes the menu.
		lock.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				lockScreen();
				removePlusTips();
			}
		});
		
		//钱币盒
		LinearLayout moneybox = (LinearLayout) lProdTips.findViewById(R.id.poup_moneybox);
		moneybox.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openMoneyBox();
				removePlusTips();
			}
		});
		//跳转商品同步下载
		LinearLayout prodownload = (LinearLayout) lProdTips.findViewById(R.id.poup_pro_download);
		prodownload.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				proDownLoad();
				removePlusTips();
			}
		});
		
		//交接班记录明细
		LinearLayout shiftmanager = (LinearLayout) lProdTips.findViewById(R.id.poup_shiftmanager);
		shiftmanager.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gotoShiftManager();
				removePlusTips();
			}
		});
		
		LinearLayout scanner = (LinearLayout) lProdTips.findViewById(R.id.poup_scanner_setting);
		scanner.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gotoScannerSetting();
				removePlusTips();
			}
		});
	}
	
	/**
	 * 关闭其他系统功能选择
	 */
	public void removePlusTips(){
		if(isDestroy||getActivity() == null){
			return;
		}
		
		try{
			// The field is cleared only when the window was showing; a menu that is not showing
			// stays referenced.
			if(mAutoWindow != null && mAutoWindow.isShowing()){
				mAutoWindow.dismiss();
				mAutoWindow = null;
			}
		}catch (BadTokenException e){
		}
	}
	
	private void gotoShiftManager(){
		Intent intent = new Intent(getActivity(), ShiftManager.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.goin_right, 0);
	}
	
	private void gotoScannerSetting(){
		Intent intent = new Intent(getActivity(), WindowActivity.class);
		intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "ScannerSetting");
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.goin_right, 0);
	}
	
	private void showNetWorkTips(int state){
		// networkState：-2 无法连接到服务器，-1 网络不可用， 0 默认
		if(state == -1){
			// NewsService state −1 means no network and −2 means the server cannot be reached,
			// each with its own message.
			vIsConnect.setVisibility(View.VISIBLE);
			vIsConnect.setText("当前网络不可用，请检查你的网络设置。");
		} else if(state == -2){
			vIsConnect.setVisibility(View.VISIBLE);
			vIsConnect.setText("无法连接服务器，请检查网络是否正常。");
		}else{
			// Any other state, including the default 0, hides the warning.
			vIsConnect.setVisibility(View.GONE);
}
	}
	
	public class NewsReceiver extends BroadcastReceiver {
		public static final String ACTION_NEWS_CHANGE = "com.solritro.food.pages.TitleBar.NewsReceiver.ACTION_NEWS_CHANGE";

		@Override
		public void onReceive(Context context, Intent intent) {
			// 获取Extra传递的参数
			int num = intent.getIntExtra("num", 0);

			// A missing "num" extra counts as 0 and hides the badge.
			updateNewsNumUi(num);
		}
	}

	public class PrinterStatusReceiver extends BroadcastReceiver {
		public static final String ACTION_CONNECT_STATE_CHANGE = "com.solritro.food.pages.lib.PrinterStatusReceiver.ACTION_CONNECT_STATE_CHANGE";

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "PrinterStatusReceiver.onReceive");
			// Only the declared action triggers a refresh; other actions are ignored.
			if (intent.getAction() != null
					&& ACTION_CONNECT_STATE_CHANGE.equals(intent.getAction())) {
				PrinterConnectStateChange();
			}
		}
	}

	/**
	 * 打印机状态发生变化，更新显示
	 */
	private void PrinterConnectStateChange() {

		if (isDestroy||getActivity() == null){
			return;
		}

		// The icon is driven by isOpenPrinter on the instance from PrinterSalesTicket.getInstance;
		// a null instance shows "off".
		mPrinterSalesTicket = PrinterSalesTicket.getInstance(getActivity().getApplicationContext(),
				"");

		if (mPrinterSalesTicket != null && mPrinterSalesTicket.isOpenPrinter()) {
			vPrinterStatus.setImageResource(R.drawable.printer_state_on);
		} else {
			vPrinterStatus.setImageResource(R.drawable.printer_state_off);
		}
	}
	/**
     * 网络状态广播接收者
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Skips updates once destroyed; a missing "isConnect" extra reads as 0 and hides the
            // warning.
            if(!isDestroy&&action.equals(NewsService.ACTION_NAME)){
            	int isConnect = intent.getIntExtra("isConnect", 0);
            	logE(TAG,"onReceive isConnect = " + isConnect);
            	showNetWorkTips(isConnect);
            }
        }
    };
    
	/**
	 * Registers the NewsService receiver on the Activity; onDestroyView unregisters it and nulls
	 * the field.
	 */
	public void registerBoradcastReceiver(){
		IntentFilter myIntentFilter = new IntentFilter();
        //添加网络状态的Action
		myIntentFilter.addAction(NewsService.ACTION_NAME);
        //注册广播
        getActivity().registerReceiver(mBroadcastReceiver, myIntentFilter);
	}
}
