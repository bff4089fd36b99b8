/*
 * Shows the store's members in a pull-up paged list read from the local database, narrows it by
 * member category or by a typed search, deletes a member on the server and then locally, and opens
 * a recharge flow that needs an order number. Each load runs as an AsyncTask. A query method fills
 * cache on the worker thread and attaches each row's discount. onPostExecute then merges cache
 * into data through addData and refreshes the adapter. The flag field lets one load run at a time,
 * isFirst decides whether a load replaces or extends the list, and isDestroy makes background and
 * posted steps stop once the view is gone.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solritro.food.inc.Config;
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.SharedPreferenceUtil;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.MemberType;
import com.solritro.food.pages.sql.MerchantMember;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * The view fields are looked up through the activity in initView and initPullToRefreshListView, so
 * they stay null until onActivityCreated has run those two methods.
 */
public class MemberManager extends BasicFragment {

	/**
	 * Task code and the initial value of mAsynctaskType; setDefaultFilterIndex maps it to filter
	 * tag 0.
	 */
	public static final int ASYNCTASK_KEY_GETLIST = 1;
	/** 按会员分类获取会员列表 */
	public static final int QUERY_MEMBER_FILTER = 2;
	/**
	 * Set true before opening an existing member's screen and false before opening the add screen,
	 * both of which go through WindowActivity.
	 */
	public static boolean isUpdate = false;

	/**
	 * Recharge dialog for the member whose recharge button was pressed last; onActivityResult
	 * forwards payment and printer results to it.
	 */
	private RechargeAccounts	mRechargeAccounts;
	
	/**
	 * data is the list the adapter shows. cache holds the rows a query just produced until addData
	 * merges them, and after a search it is the same list object as data.
	 */
	private List<ContentValues>	data,cache;
	private Adapater			adapter;
	private Button				mm_add;
	private boolean searchFlag = false;
	private Button				memberList_filter_category;
	private LinearLayout		container;
	private RelativeLayout		progress;
	private ImageView			iv_search;
	private EditText			et_phone;
	/**
	 * Raw reply of the last delete request: element 0 is read as a connection flag and element 1
	 * as the JSON body.
	 */
	private String[] result;
	/**
	 * Request code for the member add and edit screens; a result carrying it reloads the first
	 * page of the current filter.
	 */
	private int resultCodes = 999;

	/**
	 * Handler message codes: MESSAGE starts a full load task and FILTER starts a category load.
	 */
	private final int MESSAGE = 9527;
	private final int FILTER = 9528;
	/**
	 * Task codes passed as the first AsyncTask parameter; ASYNCTASK_ADD also reloads category
	 * names and makes an order number.
	 */
	private final int		  ASYNCTASK_ADD = 168;
	private final int		  ASYNCTASK_SEARCH = 168168168;
    /**
     * Paging window passed to the member queries. The start is the position of the last shown row,
     * and the end is reset to 20 after every task. For example, once rows 1 to 20 are shown, a
     * pull up sets the start to 20.
     */
    private int				  mList_LimitSta		= 0;
	private int				  mList_LimitEnd		= 20;
	private final int		  mList_LimitEnd_final	= 20;
	private final int		  mList_max				= 60;
	/**
	 * When true, addData prepends rows above the first one instead of appending them; a pull-up
	 * load sets it false first.
	 */
	private boolean			  isDown				= false;
	/**
	 * Category popup. A new window is built each time it is shown and nulled when hidden, and
	 * initFilterMemberSelect returns early while it is null.
	 */
	private PopupWindow		  mFilterWindow			= null;
	private int				  mAsynctaskType		= ASYNCTASK_KEY_GETLIST;
	private String vMember = "";
	/**
	 * Busy guard shared by all load tasks: a task runs its query only if it finds this false, and
	 * onPostExecute clears it again in each case it handles.
	 */
	private boolean flag = false;
	
	private PullToRefreshListView mPullToRefreshListView;
	private ListView			  listView;
	
	/**
	 * Prefix of the SharedPreferences key for the saved order number; the merchant and store ids
	 * are appended to it.
	 */
	public final String SP_KEY_ORDERID = "com.solritro.food.pages.MemberManager.SP_KEY_ORDERID";
	/**
	 * Order number for the next recharge; getHttpOrderid fills it on the UI thread and goAccount
	 * reads it.
	 */
	public String	sellOrder				= "";
	 private final int   Member_Default_level	= 0;
	
	/**
	 * True when the next load must restart from the first page. In that case initStart and addData
	 * both clear the shown rows, and a pull up sets it false.
	 */
	private boolean isFirst;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.member_manager, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
		isDestroy = false;
		isFirst = true;	
		// The handler must exist before the mDelaySendMessge call below, which does nothing while
		// mDelay is null.
		initDelay();
		// initView finds the progress view and the filter button that show and
		// setDefaultFilterIndex use next.
		initView();
		initPullToRefreshListView();
		show();
		setDefaultFilterIndex();
		// The first load starts after 100 ms: the MESSAGE handler runs an ASYNCTASK_ADD task,
		// which loads page one, the category names and an order number.
		mDelaySendMessge(MESSAGE, 100);
	}
	
	/**
	 * Creates one Loading over the container on first use, then reuses it and replaces its text
	 * each time.
	 */
	private void showLoding(String mesg){
		if (mLoading == null) {		
			mLoading = new Loading(getActivity(),container);
		}
		mLoading.setText(mesg);
		mLoading.show();
	}

	
	private void initDelay(){
		// Messages that arrive after isDestroy is set are dropped, so no task starts on a
		// torn-down view.
		mDelay = new Handler(){
			public void handleMessage(Message msg) {
				if (!isDestroy) {
					switch (msg.what) {				
					case MESSAGE:
						new mAsyncTask().execute(ASYNCTASK_ADD);		
						break;
					case FILTER:
						new mAsyncTask().execute(QUERY_MEMBER_FILTER);
						break;
					default:
						break;
					}
				}
			};
		};
	}
	
	/**
	 * A pending message with the same code is removed first, so rapid calls collapse into one. For
	 * example, two calls for MESSAGE within 500 ms start a single load, 500 ms after the second
	 * call.
	 */
	private void mDelaySendMessge(int what,int Time){
		if (mDelay != null) {
			removemDelay(what);
			mDelay.sendEmptyMessageDelayed(what, Time);
		}
	}
	
	private void removemDelay(int what){
		mDelay.removeMessages(what);
	}
	
	/**
	 * 设置默认的会员筛选项
	 */
	private void setDefaultFilterIndex() {
		int index = 0;
		String filterName = getResources().getString(R.string.member_filter_category);
	
		// The tag is the category level that a later load reads. The list type maps to 0 and any
		// other type to 1, while the label is always the default category text.
		switch (mAsynctaskType) {
		case ASYNCTASK_KEY_GETLIST:
			index = 0;
			break;
		default:
			index = 1;
			break;
		}
	
		memberList_filter_category.setTag(index);
		memberList_filter_category.setText(filterName);
	}
	
	/**
	 * Runs on the task's worker thread. It replaces cache with the members matching the trimmed
	 * search text, sets mm_discount on each, and leaves the display to onPostExecute, which shows
	 * cache directly.
	 */
	private void getSearchData(){
		if (cache == null) {
			cache = new ArrayList<ContentValues>();
		}
		final DatabaseHelper dh = getDh();
		cache = MerchantMember.queryByDetail(dh.getDb(), et_phone.getText().toString().trim());
		LinkedHashMap<Integer, String[]> cheap = MemberType.getMemberDiscount(dh.getDb());
		// zhekou is reset for each member. A member whose level has no discount entry gets 1.
		for (int i = 0; i < cache.size(); i++) {
			double zhekou = 1;
			int level = cache.get(i).getAsInteger("mm_level");
			if (cheap.size()>0&&cheap.containsKey(level)) {
				// Index 1 of the level's entry is parsed as the discount. For example, an entry
				// whose second element is "0.9" gives mm_discount "0.9", while a level with no
				// entry gives "1.0", because the double 1 is turned into text.
				zhekou = Double.valueOf(cheap.get(level)[1]);
			}
			cache.get(i).put("mm_discount", zhekou+"");
		}
		cheap.clear();
		// dbDestory releases the helper taken by getDh, so every database read above has to come
		// before it.
		dbDestory(dh);

	}
	
	/**
	 * 初始化弹出spinner
	 */
	private void initFilterMemberSelect(LinearLayout layout) {
		// Needs the window built by showFilterWindow; without a window or a layout there is
		// nothing to fill.
		if (isDestroy || mFilterWindow == null || layout == null) {
			return;
		}
		
		((Button)layout.findViewById(R.id.member_filter_category)).setText(getResources().getString(R.string.member_filter_category));
		Log.e("cff", "vMember="+vMember);
		// Label of the filter button when the popup opens. The buttons compare against it so that
		// picking the category already shown does not reload.
		final String oldPerson = (memberList_filter_category.getText().toString().equals("") ? "" :memberList_filter_category.getText().toString());
		logE("BasicFragment","oldPerson  :"+oldPerson);
		Button vButton;
		
		// Category names are loaded by QueryMemberCategory during an ASYNCTASK_ADD load; when none
		// are loaded, the method returns before any listener is attached.
		if (MemberType.CATEGORY == null || MemberType.CATEGORY.size() == 0) {
			return;
		}		
		final int memberLen = MemberType.CATEGORY.size();
		
		// 动态加载会员
		LayoutInflater inflator = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int j = 0;
		for (Entry<Integer, String> entry : MemberType.CATEGORY.entrySet()) {
			LinearLayout ly = (LinearLayout) inflator.inflate(R.layout.whole_members_item, null);
			// The last category uses the row's second child button and the others use its first;
			// the chosen button is made visible and carries the level key as its tag.
			if (j == memberLen - 1) {
				vButton = (Button) ly.getChildAt(1);
			} else {
				vButton = (Button) ly.getChildAt(0);
			}
			String member = "";
			String num = (member.length() > 7 ? member.substring(0, 3)+"*"+member.substring(member.length()- 4, member.length()) : "");
			vButton.setText(entry.getValue().toString());
			vButton.setVisibility(Button.VISIBLE);
			vButton.setTag(entry.getKey());
			final String savedOldPerson = oldPerson;
			vButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					isFirst = true;
					hideFilterWindow();
					final String name  = MemberType.CATEGORY.get((Integer) v.getTag());
					// Picking the category already shown only closes the popup. Otherwise the
					// button's tag and text are switched, paging is disabled until the load
					// finishes, and the load runs.
					if (!savedOldPerson.equals(name)) {
						mPullToRefreshListView.setMode(Mode.DISABLED);
						memberList_filter_category.setTag(Integer.valueOf(v.getTag().toString()));
						Log.e("cff", "点击了old");
						memberList_filter_category.setTag((Integer) v.getTag());
						memberList_filter_category.setText(name);
						Log.e("cff2", "点击了old");
						show();
						isFirst = true;
						if (MemberType.CATEGORY != null && MemberType.CATEGORY.containsKey((Integer)v.getTag())) {
							int level = (Integer)v.getTag();
							// The level is passed as a second parameter, but doInBackground reads
							// the level from the filter button's tag, which was just set to the
							// same value.
							new mAsyncTask().execute(QUERY_MEMBER_FILTER, level);
						} else {
							showTips("查不到该类会员");
						}
					}
				}
			});
			layout.addView(ly);
			

			// The category that matches the current label is drawn in orange to mark the active
			// choice.
			if (oldPerson.equals(entry.getValue().toString())) {
				vButton.setTextColor(getResources().getColor(R.color.text_orange));
			}
			j++;
		}
		
		/* 不限的按钮监听 */
		final String savedOldPersonAll = oldPerson;
		((Button) layout.getChildAt(0)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				isFirst = true;
				hideFilterWindow();
				mPullToRefreshListView.setMode(Mode.DISABLED);
				// The all button is the popup layout's first child. It resets the tag to 0 and the
				// label to the default, then reloads through ASYNCTASK_ADD, but only when the
				// label read at opening was not empty.
				if (!savedOldPersonAll.equals("")) {
					memberList_filter_category.setTag(Integer.valueOf(0));
					memberList_filter_category.setText(getResources().getString(R.string.member_filter_category));
					show();
					new mAsyncTask().execute(ASYNCTASK_ADD);
				}
			}
		});
	}
	
	/**
	 * 显示筛选会员的弹出窗口.
	 */
	@SuppressLint("InflateParams")
	private void showFilterWindow() {
		// The popup is built anew on each show and is focusable, so it takes touches while open.
		if (!isDestroy) {			
			LinearLayout mSpinner = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.member_filter_list_spinner, null);
			mFilterWindow = new PopupWindow(mSpinner, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
			mFilterWindow.setAnimationStyle(R.style.PopupAnimation);
			// A background drawable combined with outside-touchable lets a tap outside the popup
			// dismiss it.
			Drawable background = new ColorDrawable(0x0000000);
			mFilterWindow.setBackgroundDrawable(background);
			mFilterWindow.setOutsideTouchable(true);
			mFilterWindow.setClippingEnabled(true);
			// 设置键盘模式
			mFilterWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
			mFilterWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			
			initFilterMemberSelect(mSpinner);
			// A y offset of minus the button's height moves the drop-down up, so the popup's top
			// lines up with the button's top instead of its bottom.
			mFilterWindow.showAsDropDown(memberList_filter_category, 0, 0 - memberList_filter_category.getHeight());
		}
	}
	
	/**
	 * 隐藏弹出窗口.
	 */
	private void hideFilterWindow() {
		// Nulling the window lets initFilterMemberSelect and the next show tell that no popup is
		// open.
		if (mFilterWindow != null) {
			mFilterWindow.dismiss();
			mFilterWindow = null;
		}
	}

	/*
	 *@Description 加载全部会员
	 */
	private void QueryAll() {
		if (isDestroy || getActivity() == null) {
			return;
		}		
		// Runs on the task's worker thread. On a first-page load, initStart clears the shown rows
		// and resets the start to 0 before the query, so the query reads from the top.
		if (isFirst) {
			initStart();
		}
		cache = new ArrayList<ContentValues>();
		final DatabaseHelper dh = getDh();
		// Reads one window of members starting at mList_LimitSta with mList_LimitEnd, then sets
		// each row's mm_discount from its own level, as getSearchData does.
		cache = MerchantMember.queryAll(dh.getDb(), mList_LimitSta,mList_LimitEnd);
		LinkedHashMap<Integer, String[]> cheap = MemberType.getMemberDiscount(dh.getDb());
		for (int i = 0; i < cache.size(); i++) {
			double zhekou = 1;
			int level = cache.get(i).getAsInteger("mm_level");
			if (cheap.size()>0&&cheap.containsKey(level)) {
				zhekou = Double.valueOf(cheap.get(level)[1]);
			}
			cache.get(i).put("mm_discount", zhekou+"");
		}
		cheap.clear();
		dbDestory(dh);
	}
	
	/**
	 * 初始化设置.
	 */
	private void initStart() {
		// After a search cache is the shown list, so it is left to addData on the UI thread.
		if (cache != null && cache != data && cache.size() > 0) {
			cache.clear();			
		}	
		// The shown list is cleared on the UI thread because this method runs on a worker thread
		// and the adapter reads data on the UI thread.
		if (data != null && data.size() > 0) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (data != null) {
						data.clear();
						adapterNotify();
					}
				}
			});
		}
		// The first page always starts at row 0.
		mList_LimitSta = 0;
	}
	
	/**
	 * 按照缓存情况更新会员显示
	 */
	private void addData() {
		// A first-page load drops the shown rows again here, on the UI thread, before merging.
		if (isFirst) {
			if (data != null) {
				data.clear();
			}
			mList_LimitSta = 0;
		}
		// Each row gets a 1-based position that the pull-up handler later uses as the next start.
		// For example, with rows 1 to 20 shown and 5 new rows, the new rows get positions 21 to
		// 25.
		if (cache != null && cache.size() > 0) {
			int isDownCount = 0;
			if (isDown) {
				isDownCount = data.get(0).getAsInteger("position");
			}
			for (int i = 1; i <= cache.size(); i++) {
				if (data == null) {
					cache = new ArrayList<ContentValues>();
				}
				ContentValues cv = cache.get(i-1);
				if (isDown) {
					logE("BasicFragment","data.get(0).= " + data.get(0).getAsInteger("position"));
					// When prepending, rows are taken from the end of cache and numbered one below
					// the current first row. The loop stops once i passes the first row's starting
					// position. For example, a first position of 3 with 5 cached rows gives
					// prepended positions 2, 1 and 0.
					if (isDownCount < i) {
						logE("BasicFragment","从上部向下拉，请求数据or Left, depending on the scrolling direction.过多");
						break;
					}
					cv = cache.get(cache.size()-i);
					logE("BasicFragment","data.get(0).-1= " + (data.get(0).getAsInteger("position")-1));
					cv.put("position", data.get(0).getAsInteger("position")-1);
				} else {
					if (data.isEmpty() ) {
						cv.put("position", 1);
					} else {
						cv.put("position", data.get(data.size()-1).getAsInteger("position")+1);
					}
				}				
				if (isDown) {
					data.add(0, cv);
				} else {
					data.add(cv);
				}				
			}
		}		
		// cache has to be non-null when this runs, since it is cleared here; nulling it makes the
		// next query build a fresh list.
		cache.clear();
		cache = null;
	}

	/**
	 * @Description 根据等级查询会员列表
	 */
	private void QueryMembersByLevel(int level) {
		if (isDestroy || getActivity() == null) {
			return;
		}	
		if (isFirst){
			initStart();
		}
		cache =new ArrayList<ContentValues>();
		DatabaseHelper dh = getDh();
		cache = MerchantMember.queryMembersByLevel(dh.getDb(), level,mList_LimitSta, mList_LimitEnd);
		LinkedHashMap<Integer, String[]> cheap = MemberType.getMemberDiscount(dh.getDb());
		// Uses the same paging and first-page reset as QueryAll but is limited to one level.
		// Because every row shares that level, the discount is looked up once from the filter
		// level rather than from each row.
		double zhekou = 1;
		for (int i = 0; i < cache.size(); i++) {
			if (cheap.size()>0&&cheap.containsKey(level)) {
				zhekou = Double.valueOf(cheap.get(level)[1]);
			}
			cache.get(i).put("mm_discount", zhekou+"");
		}
		cheap.clear();
		dbDestory(dh);
	}
	
	/**
	 * @Description 查询会员类别名称
	 */
	private void QueryMemberCategory() {
		// Runs inside an ASYNCTASK_ADD task after QueryAll and holds its own database helper.
		DatabaseHelper dh = getDh();
		MemberType.queryMemberNames(dh.getDb());
		dbDestory(dh);
	}
	
	private void show() {		

		progress.setVisibility(View.VISIBLE);
	}

	private void hide() {

		progress.setVisibility(View.GONE);
	}
	
	private void initView() {
		et_phone = (EditText) getActivity().findViewById(R.id.member_manager_phone_input);
		iv_search = (ImageView) getActivity().findViewById(R.id.member_manage_search);
		container = (LinearLayout) getActivity().findViewById(R.id.membermanage_container);
		progress = (RelativeLayout) getActivity().findViewById(R.id.membermanage_progressRoot);
		mm_add = (Button) getActivity().findViewById(R.id.member_manager_add);
		// Each view gets its own Clicks instance, and Clicks dispatches on the clicked view's id.
		mm_add.setOnClickListener(new Clicks());
		memberList_filter_category = (Button) getActivity().findViewById(R.id.memberList_filter_category);
		memberList_filter_category.setOnClickListener(new Clicks());
		iv_search.setOnClickListener(new Clicks());
		addTextChanged();		
	}
	/*
	 *@Description (初始化下拉刷新类表)
	 */
	@SuppressLint("NewApi")
	private void initPullToRefreshListView() {

		mPullToRefreshListView = (PullToRefreshListView) getActivity().findViewById(R.id.memberManager_PullToRefreshListView);
		mPullToRefreshListView.setOnRefreshListener(onListener2);
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉中");// 设置正在载入：下拉更新，放开更新显现的文字
		// Paging stays disabled until a load returns rows; onPostExecute then turns on
		// pull-from-end.
		mPullToRefreshListView.setMode(Mode.DISABLED);
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(	"刷新中");
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel(	"释放刷新");
		
		listView = mPullToRefreshListView.getRefreshableView();
		listView.setDivider(getResources().getDrawable(R.color.bgcolor_windowbg));
		listView.setDividerHeight(6);
		// initDataAndAdapter also creates the empty data and cache lists before the adapter first
		// reads them.
		listView.setAdapter(initDataAndAdapter());
	}
	/*
	 *@Description(给phone设置文字改变时间)
	 */
	private void addTextChanged() {
		et_phone.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				// Acts only when the box becomes empty after a search. It resets the filter to
				// all, hides the keyboard and reloads the first page, so typing alone never starts
				// a load.
				if (et_phone.getText().toString().trim().length() == 0 && searchFlag) {
					isFirst = true;
					searchFlag = false;
					memberList_filter_category.setTag(Integer.valueOf(0));
					memberList_filter_category.setText(getResources().getString(R.string.member_filter_category));
					closeShoftInputMode();
					getAllData();
				}
				
			}
		});
	}
	
	/*
	 *@Description (加载全部数据)
	 */
	private void getAllData() {
		new mAsyncTask().execute(ASYNCTASK_ADD);
	}
	
	/*
	 *@Description(每次调转窗口时，返回都会执行此处根据回带的值来进行页面的显示方式)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every branch below needs a non-null result intent because of this early return,
		// including the printer branch.
		if (isDestroy || data == null) {
			logE("BasicFragment", "data为空......................");
			return;
		}
		logE("BasicFragment", "requestCode="+requestCode+"、resultCode="+resultCode);
		// Back from the member add or edit screen: reload the first page of whatever filter the
		// button shows, where the default label means all members.
		if(resultCodes == requestCode){
			show();
			isFirst = true;
			String str = memberList_filter_category.getText().toString().trim();
			int TagLevel = (Integer)memberList_filter_category.getTag();
			if(str.equals(getResources().getString(R.string.member_filter_category))){
				LoadingNext();
			}else{
				if(MemberType.CATEGORY!=null&&MemberType.CATEGORY.containsKey(TagLevel)){
					LoadingFilter(TagLevel);
				}else{
					showTips("查不到该类型下面的会员");
				}
			}
		}else if(requestCode == 9){
			logE("onActivityResult+返回", String.valueOf(data.getExtras()));
			onYeahkaPayReturn(data == null? null : data.getExtras());
		}else if(requestCode == 7){
			logE("onActivityResult+返回", data.getExtras().toString());
			if (mRechargeAccounts != null) {
				mRechargeAccounts.setPayInfo();
			}
		}else if(requestCode == 6 && !isDestroy){
			//设置完成后重新设置打印机
			mRechargeAccounts.contentPrinter(UserAuth.getPrinterReset(), 800);	
		}
	}
	
	/*
	 *@Description(乐刷支付返回)
	 */
	public void onYeahkaPayReturn(Bundle bundle){
		logE("BasicFragment", "onYeahkaPayReturn bundle = " + bundle);
		// A null bundle is reported as a failed payment.
		if(bundle == null){
			mRechargeAccounts.showSalesResult(getResources().getString(R.string.sales_pay_fail));
		}else{
			/* 获取乐刷返回的参数  start */
			String user_name = bundle.containsKey("user_name") ? bundle.getString("user_name") : "";
			// Each field defaults to an empty string when its key is absent from the bundle.
			String match_id = bundle.containsKey("match_id") ? bundle.getString("match_id") : "";
			String match_name = bundle.containsKey("match_name") ? bundle.getString("match_name") : "";
			String match_order_id = bundle.containsKey("match_order_id") ? bundle.getString("match_order_id") : "";
			String batch_id = bundle.containsKey("batch_id") ? bundle.getString("batch_id") : "";
			String transaction_time = bundle.containsKey("transaction_time") ? bundle.getString("transaction_time") : "";
			String reference_id = bundle.containsKey("reference_id") ? bundle.getString("reference_id") : "";
			String bank_name = bundle.containsKey("bank_name") ? bundle.getString("bank_name") : "";
			String terminal_id = bundle.containsKey("terminal_id") ? bundle.getString("terminal_id") : "";
			String bank_no = bundle.containsKey("bank_no") ? bundle.getString("bank_no") :"";
			String pay_amount = bundle.containsKey("pay_amount") ? bundle.getString("pay_amount") : "";
			String screen_show_type = bundle.containsKey("screen_show_type") ? bundle.getString("screen_show_type") : "";
			String client_order_id = bundle.containsKey("client_order_id") ? bundle.getString("client_order_id") : "";
			String client_content = bundle.containsKey("client_content") ? bundle.getString("client_content") : "";
			String openpos_sign = bundle.containsKey("openpos_sign") ? bundle.getString("openpos_sign") : "";
			String error_code = bundle.containsKey("error_code") ? bundle.getString("error_code") : "";
			String pay_type = bundle.containsKey("pay_type") ? bundle.getString("pay_type") : "";
			/* 获取乐刷返回的参数end */
			
			/* 包装map start */
			Map<String,String> map = new HashMap<String,String>();
			// The map holds only keys present in the bundle. openpos_sign is left out because it
			// is the value the computed signature is compared against.
			if(bundle.containsKey("user_name")) map.put("user_name",user_name);
			if(bundle.containsKey("match_id")) map.put("match_id", match_id);
			if(bundle.containsKey("match_name")) map.put("match_name", match_name);
			if(bundle.containsKey("match_order_id")) map.put("match_order_id", match_order_id);
			if(bundle.containsKey("batch_id")) map.put("batch_id", batch_id);
			if(bundle.containsKey("transaction_time")) map.put("transaction_time", transaction_time);
			if(bundle.containsKey("reference_id")) map.put("reference_id", reference_id);
			if(bundle.containsKey("terminal_id")) map.put("terminal_id", terminal_id);
			if(bundle.containsKey("bank_name")) map.put("bank_name", bank_name);
			if(bundle.containsKey("bank_no")) map.put("bank_no", bank_no);
			if(bundle.containsKey("pay_amount")) map.put("pay_amount", pay_amount); 	
			if(bundle.containsKey("screen_show_type")) map.put("screen_show_type", screen_show_type);
			if(bundle.containsKey("client_order_id")) map.put("client_order_id", client_order_id);
			if(bundle.containsKey("client_content")) map.put("client_content", client_content);
			if(bundle.containsKey("error_code")) map.put("error_code", error_code);
			if(bundle.containsKey("pay_type")) map.put("pay_type", pay_type);
			/* 包装map end */
			logE("BasicFragment", "onActivityResult map = "+map);
			String payKey = "YOUR_LESHUA_PAY_KEY";
			if(UserAuth.validLeShuaInfo()){
				final Bundle leshuaInfo = UserAuth.getLeshuaInfo();
				payKey = leshuaInfo.getString("paykey");
			}
			/*用payKey生成签名，与openpos_sign比对*/
			String sign = Function.getPayAppResSign(map, payKey).toUpperCase();
			Log.e("BasicFragment", "onActivityResult sign = "+ sign);
			Log.e("BasicFragment", "onActivityResult openpos_sign = "+ openpos_sign);
			if(mRechargeAccounts != null){
				// Success needs all three conditions: error_code "0", a non-empty client_order_id
				// and a signature match. Both signatures are upper-cased, so letter case does not
				// matter. Anything else shows the failure text, and without a recharge dialog
				// nothing is shown.
				if(error_code.equals("0") && !client_order_id.equals("") && openpos_sign.toUpperCase().equals(sign)){
					mRechargeAccounts.updateOrderAndSetResult(match_id, match_order_id, client_order_id, true);
				}else{
					mRechargeAccounts.showSalesResult(getResources().getString(R.string.sales_pay_fail));
				}				
			}	
		}
	}
	
	/*
	 *@Description(删除指定数据时会出现确认删除的提示框点击确定调用datadelect)
	 */
	private void showPrompt(String mesg,final int position) {
		// Only one prompt is kept, so an open one is dismissed first.
		if (mPrompt != null) {
			mPrompt.dismiss();
			mPrompt = null;
		}
		// A position of -1 shows a plain message with a confirm button only. Any other position
		// asks to confirm deleting that row and runs Delect on confirm, and the later setText call
		// replaces mesg with the fixed delete text.
		if (position != -1) {
			mPrompt = new Prompt(getActivity(), mm_add)
			.setText(mesg)
			.setSureButton(getResources().getString(R.string.prompt_confirm), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showLoding("正在删除");
					new Delect(position).start();
				}
			})
			.setCloseButton(getResources().getString(R.string.close), null)
			.setText(getResources().getString(R.string.reserveInventory_delete_member)).show();
		}else {
			mPrompt = new Prompt(getActivity(), mm_add)
			.setText(mesg)
			.setSureButton("确定", null).show();		
		}
	}
	
	/*
	 *@Description(删除会员)
	 */
	private void MemberDelect(int position) {
		Map<String, Object> map = new HashMap<String, Object>();
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		Bundle userBundle = UserAuth.getLoginInfo();
		// Runs on the Delect thread, and nothing is sent when login info is missing or empty. The
		// request carries the row's member fields plus MM_OPTYPE 1 and MM_VALID 0 for the
		// chgMemberInfo action.
		if (userBundle != null && userBundle.size() > 0) {
			int merchantid = userBundle.getInt("merchantid");
			String oper = userBundle.getString("user");
			String mDeviceid = userBundle.getString("deviceid");
			int storeid = userBundle.getInt("storeid");
			String name = data.get(position).getAsString("mm_member");
			String mm_cardno  = data.get(position).getAsString("mm_cardno");
			map.put("APPVERSION", ""+versioncode+"_"+versionname);	
			map.put("APPOS", "android_pad_food");					
			map.put("OPER",oper);
			map.put("DEVICEID",mDeviceid);
			map.put("MM_MERCHANTID",merchantid);
			map.put("MM_STOREID",storeid);
			map.put("MM_OPERUSER", oper);
			map.put("MM_MEMBER",name);
			map.put("MM_PHONE",data.get(position).getAsString("mm_phone"));
			map.put("MM_BIRTHDAY",data.get(position).getAsString("mm_birthday"));
			map.put("MM_OPTYPE",1);
			map.put("MM_CARDNO", mm_cardno);
			map.put("MM_VALID",0);
		
			final String act = "chgMemberInfo";
			// The sign is computed over act and the parameter map before the map is encoded into
			// p.
			String sign = Function.getSign(act, map);
			String temp = getPostParam(act, Function.getP(map), sign);
			
			result = HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN, temp);	
			if(isDestroy || getActivity() == null){
				return;
			}
			ResultClass rc = new ResultClass();
			rc.result = true;
			rc.mesg = "删除会员成功";
			int removeAt = -1;
			
			// Element 0 equal to 0 is treated as a failed connection. Otherwise element 1 is
			// parsed as JSON, and state 1 counts as success.
			if (Integer.valueOf(result[0]) == 0) {
				rc.result = false;
				rc.mesg = "删除会员失败(连接失败)";
			} else {
				Bundle http = JsonParser.parseHttpRes(result[1]);
				if (http.getInt("state") == 1) {
					ContentValues update = new ContentValues();
					update.put("mm_valid", "-1");
					final DatabaseHelper dh = getDh();
					// The local row is deleted by card number. The list row is removed only if
					// that deletion reported success and the position is still inside data.
					final boolean deleted = MerchantMember.delete(dh.getDb(), mm_cardno);
					dbDestory(dh);
					if (deleted && data !=null&&data.size()>position&&position>=0) {
						removeAt = position;
					}
				} else {
					rc.result = false;
					rc.mesg = http.getString("mesg");
					// An empty server message is replaced with a generic format-error text.
					rc.mesg = rc.mesg.equals("")?"删除会员失败,数据格式错误.": rc.mesg ;
				}
			}
			//校验
			if (isDestroy || getActivity() == null) {
				return;
			}
			final Boolean result = rc.result;
			final String mesg = rc.mesg;
			final int removePosition = removeAt;
			// This method runs on the Delect worker thread, so the loading indicator, the row
			// removal and the list refresh are posted to the UI thread.
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					if (isDestroy || getActivity() == null) {
						return;
					}
					removeLoading();
					if (result) {
						if (removePosition >= 0 && data != null && data.size() > removePosition) {
							data.remove(removePosition);
						}
						adapterNotify();
						showTips(mesg);
					}else {	
						mPrompt = new Prompt(getActivity(), mm_add)
						.setSureButton(getResources().getString(R.string.close), null)
						.setText(mesg).show();	
					}
					
				}
			});
		
		}
	}
	
	private String getPostParam(String act, String p, String sign) { 
		// A random r value is appended so each request body differs, for example
		// act=chgMemberInfo&p=...&sign=...&r=0.42.
		return "act=" + act + "&p=" + p + "&sign=" + sign + "&r=" + Math.random();
	}
	
	/*
	 *@Description(获取销售单号)
	 */
	public void getHttpOrderid(){
		// Fills sellOrder from a worker thread and removes any loading view once it is done. It is
		// also called inside the ASYNCTASK_ADD task, where it starts a further thread.
		if (!isDestroy) {
		logE("BasicFragment", "onSetOrderid");
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (isDestroy || getActivity() == null) {
					return;
				}
				//非UI线程
				final ResultClass rc = getOrderidFromNetwork();
				
				if (isDestroy || getActivity() == null) {
					return;
				}
				
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						
						if (isDestroy || getActivity() == null) {
							return;
						}
						
						removeLoading();
						if (rc.result) {
							sellOrder = rc.mesg;
						}
					}
				});
			}
		});
		thread.start();
		}
	}
	
	public String getOrderid(){
		logE("BasicFragment", "onSetOrderid_OK");
		return sellOrder;
	}
	
	/**
	 * 生成销售单号
	 * 
	 * @return
	 */
	private ResultClass getOrderidFromNetwork() {
		// The order number is made locally by Function.getOrderNo, so result is always true here.
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = Function.getOrderNo();
		return rc;
	}

	/**
	 * 读取保存的销售单号 <br/>
	 * key：SP_KEY_ORDERID_商户id_门店id
	 * 
	 * @return 保存的销售单号
	 */
	public String getOrderidShare() {
		// For merchant 12 and store 3 the key is SP_KEY_ORDERID followed by "_12_3"; null is
		// passed as the value to read when the key has nothing saved.
		SharedPreferenceUtil sp = new SharedPreferenceUtil(getActivity().getApplicationContext());
		Bundle loginInfo = UserAuth.getLoginInfo();
		String key = SP_KEY_ORDERID + "_" + loginInfo.getInt("merchantid")+ "_" + loginInfo.getInt("storeid");
		return sp.read(key, null);
	}

	/**
	 * 保存销售单号 <br/>
	 * key：SP_KEY_ORDERID_商户id_门店id
	 * 
	 * @param buyno
	 *            要保存的销售单号
	 * @param isRemove
	 *            是否允许保存空值
	 * @return 是否插入成功
	 */
	public Boolean setOrderidShare(String buyno,Boolean isRemove) {
		logE(buyno, "dsf"+isRemove);
		// An empty order number is refused unless isRemove allows storing it.
		if(!isRemove&&buyno.equals("")){
			return false;
		}
		SharedPreferenceUtil sp = new SharedPreferenceUtil(getActivity().getApplicationContext());
		logE("BasicFragment", "dsf");
		Bundle loginInfo = UserAuth.getLoginInfo();
		String key = SP_KEY_ORDERID + "_" + loginInfo.getInt("merchantid")+ "_" + loginInfo.getInt("storeid");
		logE("BasicFragment", "key"+key);
		logE("BasicFragment", "buyno"+buyno);
		return sp.insert(key, buyno);
	}
	
	
	/**
	 * 初始化Listview
	 * @return
	 */
	private Adapater initDataAndAdapter() {
		// Each piece is created only once, so a later call keeps the current rows and the adapter.
		if (data == null) {
			data = new ArrayList<ContentValues>();
		}
		if (cache == null) {
			cache = new ArrayList<ContentValues>();
		}
		if (adapter == null) {
			adapter = new Adapater(getActivity());
		}
		return adapter;
	}
	
	/*
	 *@Description(刷新列表)
	 */
	private void adapterNotify(){
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}		
	}

	
	private class Adapater extends BaseAdapter{

		private Context context;
		
		public Adapater(Context context){
			this.context = context;
		}
		
		
		
		@Override
		public int getCount() {
			// Counts data at draw time, so replacing or nulling data only needs a notify
			// afterwards.
			return data == null ? 0 : data.size();
		}
		
		@Override
		public Object getItem(int position) {
			// Items are addressed by position only; callers read the row from data directly.
			return position;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Child views are looked up once per inflated row and kept in a ViewHolder tag for
			// reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.member_manager_item, null);
				holder.mm_card = (TextView) convertView.findViewById(R.id.member_manage_lv_card);
				holder.mm_name = (TextView) convertView.findViewById(R.id.member_manage_lv_name);
				holder.mm_phone = (TextView)convertView.findViewById(R.id.member_manage_lv_phone);
				holder.mm_category = (TextView) convertView.findViewById(R.id.member_manage_lv_category);
				holder.btn_recharge= (Button) convertView.findViewById(R.id.btn_recharge);
				holder.delect_iv = (LinearLayout) convertView.findViewById(R.id.member_manage_lv_x);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A recycled view is returned unchanged when the position is past the end of the
			// current data.
			if (data == null || data.size() <= position) {
				return convertView;
			}
			holder.mm_card.setText(data.get(position).getAsString("mm_cardno"));
			holder.mm_name.setText(data.get(position).getAsString("mm_member"));
			holder.mm_phone.setText(data.get(position).getAsString("mm_mobile"));	
			
			int level = data.get(position).getAsInteger("mm_level");
			String category = MemberType.queryMemberCategory(level).trim();
			holder.mm_category.setText(category);
			
			// Delete is offered only for members of the logged-in store; INVISIBLE keeps the row's
			// layout the same size.
			if (UserAuth.getLoginInfo().getInt("storeid") == data.get(position).getAsInteger("mm_storeid")) {
				holder.delect_iv.setVisibility(View.VISIBLE);
			}else {
				holder.delect_iv.setVisibility(View.INVISIBLE);
			}
			
			setOrangeBtnClickable(holder.btn_recharge, true);
			// Listeners are set again on every bind because rows are reused for other positions.
			holder.btn_recharge.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The position is checked again at click time, since data may have shrunk or
					// been replaced since the bind.
					if (!isDestroy && getActivity() != null && data != null && data.size() > position) {
						goAccount(arg0, data.get(position));
					}
				}
			});
			
			LinearLayout layout = (LinearLayout) holder.mm_card.getParent();
			final ViewHolder holderRef = holder;
			layout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "MemberOperate");
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					
					Bundle bundle = new Bundle();
					bundle.putString("mm_cardno", data.get(position).getAsString("mm_cardno"));
					// isStoreid repeats the delete control's visibility, telling the edit screen
					// whether the member belongs to this store.
					if (holderRef.delect_iv.getVisibility() == View.VISIBLE) {
						bundle.putBoolean("isStoreid", true);
					}else {
						bundle.putBoolean("isStoreid", false);
					}
					intent.putExtra("com.solritro.food.pages.WindowActivity.PARAMETER", bundle);
			
					isUpdate = true;
					intent.setClass(getActivity(), WindowActivity.class);
					// The shared request code makes onActivityResult reload the list on return.
					startActivityForResult(intent, resultCodes);
					getActivity().overridePendingTransition(R.anim.goin_right, 0);
				}
			});
			
			holder.delect_iv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showPrompt("", position);
				}
			});
			
			return convertView;
		}
		
	}
	
	//滑动监听	
	PullToRefreshBase.OnRefreshListener2<ListView> onListener2 = new PullToRefreshBase.OnRefreshListener2<ListView>() {

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			isDown = false;
			Log.e("上拉","-v-");
			// The next start is the position of the last shown row, or 0 when no rows are shown.
			mList_LimitSta = (data != null && data.size() != 0 ? data.get(data.size()-1).getAsInteger("position") : 0);
			isFirst = false;
			String strList = memberList_filter_category.getText().toString().trim();
			int TagLevel = (Integer) memberList_filter_category.getTag();
			// The default label means all members, which load through the delayed MESSAGE. A
			// category label loads that level, and an unknown tag ends the refresh with a tip.
			if (strList.equals(getResources().getString(R.string.member_filter_category))) {				
				LoadingNext();
			}else{
				if (MemberType.CATEGORY != null && MemberType.CATEGORY.containsKey(TagLevel)) {
					LoadingFilter(TagLevel);
				}else {
					mPullToRefreshListView.onRefreshComplete();	
					showTips("查不到该类会员");
				}
			}

			
		};	
	};
	
	/*
	 *(加载下一页)
	 */
	private void LoadingNext(){			
		// Goes through the handler with a 500 ms delay, so repeated pulls within that time make a
		// single load.
		mDelaySendMessge(MESSAGE, 500);		
	}
	
	/*
	 *@Description(加载指定级别会员)
	 */
	private void LoadingFilter(int level){		
		new mAsyncTask().execute(QUERY_MEMBER_FILTER,level);	
	}
	
	/**
	 * (支付部分)
	 *@Description(充值方法)
	 */
	private void goAccount(View button, ContentValues member) {	
		// Ignores the press while a recharge dialog is already open.
		if (mRechargeAccounts != null && mRechargeAccounts.getIsShow()) {
			logE("BasicFragment", "我已经启动了");
			return;
		}
		final String orderid = getOrderid();
		// With no order number yet, the user is asked to fetch one, and recharge has to be pressed
		// again after it arrives.
		if (orderid == null || orderid.equals("")) {
			mPrompt = new Prompt(getActivity(), mm_add)
			.setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mLoading = new Loading(getActivity(),mm_add);
					mLoading.setText("正在获取");
					mLoading.show();
					Bundle args = new Bundle();
					args.putBoolean("show_result", true);
					args.putBoolean("go_account", true);
					getHttpOrderid();
					return;
				}
			})
			.setCloseButton(getResources().getString(R.string.cancel), null)
			.setText("获取销售单号失败，确认重新获取?").show();
			return;
		}
		
		// The dialog gets the pressed button as its anchor and this fragment for callbacks. It is
		// then connected to the printer, marked as shown and given the order and the member before
		// it opens.
		mRechargeAccounts = new RechargeAccounts(getActivity(), (Button)button, this);
		mRechargeAccounts.connetPrinter();
		mRechargeAccounts.setIsShow(true);
		mRechargeAccounts.setOrderid(orderid);
		mRechargeAccounts.setResultClass(new ResultClass());	
		mRechargeAccounts.setMember(member);
		mRechargeAccounts.open();
		
	}
	
	/**
	 * Maps a pay type code to its display label. Codes 0, 3, 5, 6, 7, 8 and 9 have labels, and any
	 * other code gets the same label as 0.
	 */
	public static String getPaytype(int payType){
		String s = "现金";
		switch (payType) {
		case 0:
			s = "现金";
			break;
		case 3:
			s = "乐刷刷卡";
			break;
		case 5:
			s = "其他刷卡";
			break;
		case 6:
			s = "微信付款码";
			break;
		case 7:
			s = "支付宝付款码";
			break;
		case 8:
			s = "微信扫码付";
			break;
		case 9:
			s = "支付宝扫码付";
			break;
		default:
			s = "现金";
			break;
		}
		return s;
	}
	
	private class Clicks implements OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Compares the filter tag with Config._PM_FILTER_ALL and, when they differ, resets it
			// to tag 1 with the default label.
			case R.id.member_filter_category:
				hideFilterWindow();
				if (memberList_filter_category.getTag() != null && Integer.valueOf("" + memberList_filter_category.getTag()) != Config._PM_FILTER_ALL) {
					memberList_filter_category.setTag(Integer.valueOf(1));
					memberList_filter_category.setText(getResources().getString(R.string.member_filter_category));
				}
				Log.e("cff", "会员类别");
				break;
			case R.id.member_manage_search:
				// Search runs only for non-empty text; searchFlag lets a later cleared box reload
				// the full list.
				if (et_phone.getText().toString().trim().length() > 0) {
					searchFlag = true;
					new mAsyncTask().execute(ASYNCTASK_SEARCH);
				}
				break;
			case R.id.memberList_filter_category:
				showFilterWindow();
				break;
			case R.id.member_manager_add:
				Intent intent = new Intent();
				intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "MemberOperate");
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				isUpdate = false;
				intent.setClass(getActivity(), WindowActivity.class);
				startActivityForResult(intent, resultCodes);
				getActivity().overridePendingTransition(R.anim.goin_right, 0);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Thread for MemberDelect, whose network request cannot run on the Android UI thread.
	 */
	public class Delect extends Thread{
		int position;
	
		public Delect(int position) {
			this.position = position;
		}
		
		@Override
		public void run() {
			super.run();
			// 非UI线程			
			if (!isDestroy && getActivity() != null) {
				MemberDelect(position);
			}
		}
		
	}
	
	private final class ViewHolder{
		TextView mm_card,mm_name,mm_phone,mm_category;
		Button btn_recharge;
		LinearLayout delect_iv;
	}
	
	
	// 异步任务
	private class mAsyncTask extends AsyncTask<Integer, Integer, Bundle> {


		@Override
		protected Bundle doInBackground(Integer... params) {
			
			Bundle bundle = new Bundle();
			
			if (isDestroy || getActivity() == null) {
				return bundle;
			}
			
			// Each case runs its query only if flag was false, and sets flag first, so each while
			// loop runs at most once. A task that finds flag set returns a bundle without what,
			// which onPostExecute handles only by hiding progress.
			switch (params[0]) {
			
			case QUERY_MEMBER_FILTER:
				while (!flag) {
					flag = true;
					// The level comes from the filter button's tag, not from the second execute
					// parameter.
					QueryMembersByLevel((Integer) memberList_filter_category.getTag());
					bundle.putInt("what", QUERY_MEMBER_FILTER);
				} 
				break;
			
			case ASYNCTASK_KEY_GETLIST:
				while (!flag) {				
					flag = true;
					QueryAll();
					bundle.putInt("what", ASYNCTASK_KEY_GETLIST);
				}	
				break;
			case ASYNCTASK_ADD:
				while (!flag) {
					flag = true;
					QueryAll();
					QueryMemberCategory();
					// getHttpOrderid starts its own thread, so the order number may arrive after
					// this task ends.
					getHttpOrderid();
					bundle.putInt("what", ASYNCTASK_ADD);
				}			

				break;
			case ASYNCTASK_SEARCH:
				while (!flag) {
					flag = true;
					getSearchData();
					bundle.putInt("what", ASYNCTASK_SEARCH);
				}		
				break;

			default:
				break;
			}	
			return bundle;
		}
		
		@Override
		protected void onPostExecute(Bundle result) {
			super.onPostExecute(result);
			
			if (isDestroy || getActivity() == null) {
				return;
			}
			
			// Runs on the UI thread. It stops the progress and refresh views and disables paging
			// before each case decides whether the rows allow pulling for more.
			hide();
			mPullToRefreshListView.onRefreshComplete();
			mPullToRefreshListView.setMode(Mode.DISABLED);
			
			int res = 0;
			if(result.containsKey("what")){
				res = result.getInt("what");
			}
			// The page size goes back to 20 after every task.
			mList_LimitEnd = mList_LimitEnd_final; // 单次显示个数
			switch (res) {
			case ASYNCTASK_KEY_GETLIST: 
				addData();			
				//若返回数据为空则提示
				if (data == null || data.size() <= 0) {
					showTips("没有会员");
				}
				if (data != null && !data.isEmpty()) {
					mPullToRefreshListView.setMode(Mode.PULL_FROM_END);
				}else {
					mPullToRefreshListView.setMode(Mode.DISABLED);
				}			
				flag = false;
				adapterNotify();
				break;
			case ASYNCTASK_ADD:					
				addData();
				if (data == null || data.size() <= 0) {
					showTips("没有会员");
				}
				if (data != null && !data.isEmpty()) {
					mPullToRefreshListView.setMode(Mode.PULL_FROM_END);
				}else {
					mPullToRefreshListView.setMode(Mode.DISABLED);
				}			
				flag = false;
				adapterNotify();
				break;
			case QUERY_MEMBER_FILTER:
				addData();
				if (data == null || data.size() <= 0) {
					showTips("没有会员");
				}
				if (data != null && !data.isEmpty()) {
					mPullToRefreshListView.setMode(Mode.PULL_FROM_END);
				}else {
					mPullToRefreshListView.setMode(Mode.DISABLED);
				}			
				flag = false;
				adapterNotify();
				break;
			case ASYNCTASK_SEARCH:
				// Search results replace the shown list object outright and are not paged, so
				// pulling stays disabled.
				data = cache;				
				if (data.size() <= 0) {
					showTips("没有此会员");
				}
				adapterNotify();
				flag = false;
				mPullToRefreshListView.setMode(Mode.DISABLED);
				break;

			default:
				break;
			}
		}
	}
	
	
	
	/**
	 * Setting isDestroy first makes background tasks and posted runnables skip their work. The
	 * shown list is nulled afterwards; cache is left to a query task still running, which reads it
	 * while it holds the database (getDh to dbDestory).
	 */
	public void Destroy() {
		isDestroy = true;
		if (data != null) {
			data.clear();
			data = null;
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Destroy sets isDestroy, so pending handler messages, tasks and threads stop touching the
		// views.
		Destroy();
		System.gc();
	}
}
