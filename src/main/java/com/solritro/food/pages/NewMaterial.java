/*
 * Shows the local material list as a fragment page. Rows are read from the SQLite database on an
 * AsyncTask into cache, and then either merged into mProdList with running position numbers or
 * swapped in whole; the inner ListAdapter draws them inside a pull-to-refresh list. The mode field
 * mAsynctaskType picks which query runs: paged list, code search, unfix join or fix join.
 * onPostExecute sets it to the mode just loaded, so pull-ups and post-delete reloads repeat it.
 * Deletes first call the delAccessories server action on a plain thread, then remove the rows
 * locally in one transaction and reload. The isDestroy flag guards the callbacks against a page
 * that has gone.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solritro.food.R;
import com.solritro.food.inc.Config;
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.CheapType;
import com.solritro.food.pages.sql.MaterialDetail;
import com.solritro.food.pages.sql.MaterialType;
import com.solritro.food.pages.sql.ProductDetailJoinProductAttr;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also listens to an AutoSearchMaterial bound to the search field. A picked item runs a search,
 * and clearing the text after a search reloads the full list.
 */
public class NewMaterial extends BasicFragment implements AutoSearchMaterial.OnAutoSearchMaterialListener{

	/**
	 * Argument key whose int value is one of the ASYNCTASK_KEY_ codes; onActivityCreated reads it
	 * to pick the first query mode.
	 */
	public final static String PARAMS_FILTER = "com.solritro.food.pages.MaterialList.FILTER";

	/**
	 * Request codes for startActivityForResult. NEW and EDIT results carrying extras reload the
	 * full list, and CHECK results only refresh the adapter.
	 */
	public final static int _RESULT_CHECK = 1;
	public final static int _RESULT_NEW = 2;
	public final static int _RESULT_EDIT = 3;
	public final static int _RESULT_SCANNER = 4;

	public static final String TAG = "NewMaterial";

	/**
	 * Query modes passed to asyncTask. doInBackground echoes each one back under "what", so
	 * onPostExecute knows whether to merge the rows or replace the list.
	 */
	public static final int ASYNCTASK_KEY_GETLIST = 1;
	public static final int ASYNCTASK_KEY_SEARCH = 2;
	public static final int ASYNCTASK_KEY_UNFIX = 3;
	public static final int ASYNCTASK_KEY_FIX = 4;

	/**
	 * Message codes for the mDelay handler. initDelay handles only LIST and CLICK_TRUE.
	 */
	private static final int DELAYRUN_WHAT_INITLIST = 0;
	private static final int DELAYRUN_WHAT_LIST = 1;
	private static final int DELAYRUN_WHAT_CLICK_TRUE = 2;

	/**
	 * Current query mode. Pull-up, the delayed first load and post-delete reloads all reuse it,
	 * and onPostExecute overwrites it with the mode that just finished.
	 */
	private int mAsynctaskType = ASYNCTASK_KEY_GETLIST;

	// 列表
	private List<ContentValues> mProdList = null;
	/**
	 * Checked rows keyed by material code. The Delete selected button is enabled only while this
	 * map is non-empty, and a successful delete clears it.
	 */
	private Map<String, ContentValues> mSelect = new HashMap<String, ContentValues>();
	private PopupWindow mFilterWindow = null;
	/**
	 * Click throttle. Clicks clears it and a CLICK_TRUE message sets it back after 1000 ms, so
	 * further taps within that second are ignored.
	 */
	private Boolean isClick = true;
    private AutoSearchMaterial mASP;
    /**
     * Set when the page opens in unfix mode from its arguments. If that first unfix query comes
     * back empty, onPostExecute switches to the full-list mode instead of showing the empty tip.
     */
    private Boolean isFromParamFilterUnFix = false;
	// 分页
	private boolean isFirst;
	/**
	 * When true, addData takes rows from the end of cache and numbers them below the first row's
	 * position; pull-up sets it false.
	 */
	private boolean isDown = false;
	/**
	 * Offset and page size, passed as the start and end arguments of MaterialDetail.queryAllLimit.
	 * Only the full-list query is paged this way.
	 */
	private int mList_LimitStart = 0;
	private int mList_LimitEnd = 20;
	/**
	 * Set once a search result is shown, so that clearing the search text afterwards reloads the
	 * full list exactly once.
	 */
	private boolean isSearch = false;
	private ListView listView = null;
	private ListAdapter mAdapter = null;

	/**
	 * Rows from the latest query. The background thread fills it, and onPostExecute on the UI
	 * thread either merges it through addData or takes it over as mProdList.
	 */
	private List<ContentValues> cache;	
	/**
	 * 视图
	 */
	private RelativeLayout lProgress;

	// listview
	private PullToRefreshListView mPullToRefreshListView;

	// 查询条件
	private Button vProductFilter;
	private EditText vProductSearch;
	private ImageView vScanning; 

	// 功能按钮
	private Button vInstructions, vNew, vDeleteAll, vDeleteSelect;

	/**
	 * Binds the list view and adapter. onActivityCreated calls this before showProgress, which
	 * needs mPullToRefreshListView to be set.
	 */
	private void initPullToRefreshListView() {
		mPullToRefreshListView = (PullToRefreshListView) getActivity().findViewById(R.id.productList_list);

		// Set a listener to be invoked when the list should be refreshed.
		mPullToRefreshListView.setOnRefreshListener(onListener2);

		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉中");
		// Pulling starts disabled. onPostExecute enables PULL_FROM_END only when a full-list load
		// leaves position 1 as the first row.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("刷新中");
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("释放刷新");

		listView = mPullToRefreshListView.getRefreshableView();
		listView.setDivider(getResources().getDrawable(R.color.bgcolor_windowbg));
		listView.setDividerHeight(6);
		// initDataAndAdapter creates mProdList, cache and the adapter if they are missing.
		listView.setAdapter(initDataAndAdapter());
	}

	/**
	 * Only pull-up does any work here: it loads the next page after the last row shown.
	 */
	PullToRefreshBase.OnRefreshListener2<ListView> onListener2 = new PullToRefreshBase.OnRefreshListener2<ListView>() {

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			if (!isDestroy && getActivity() != null) {
				isDown = false;
				// The next offset is the last row's position number; for example, with rows
				// numbered 1 to 20 shown, the query starts at 20. An empty list starts at 0.
				mList_LimitStart = (mProdList == null || mProdList.size() == 0) ? 0 : mProdList.get(mProdList.size() - 1).getAsInteger("position");
				// Clearing isFirst makes addData append to the current rows instead of clearing
				// them.
				isFirst = false;
				new asyncTask().execute(mAsynctaskType);
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private void initDelay() {
		// The Handler is built without a looper, so it runs on the thread calling initDelay, which
		// is the UI thread via onActivityCreated. Messages arriving after destroy are dropped.
		mDelay = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (!isDestroy) {
					switch (msg.what) {
					case DELAYRUN_WHAT_LIST:
						// Runs the current mode; the first load after onActivityCreated arrives
						// through this case.
						new asyncTask().execute(mAsynctaskType);
						break;
					case DELAYRUN_WHAT_CLICK_TRUE:
						isClick = true;
						break;
					}
				}
			}
		};
	}

	/**
	 * Creates the list holders and the adapter only once, so repeated calls return the same
	 * adapter with its data intact.
	 */
	private ListAdapter initDataAndAdapter() {
		// 加载数据
		if (mProdList == null) {
			mProdList = new ArrayList<ContentValues>();
		}
		if(cache == null){
			cache = new ArrayList<ContentValues>();
		}
		// 初始化ListAdapter并关联
		if (mAdapter == null) {
			mAdapter = new ListAdapter(getActivity());
		}

		return mAdapter;
	}

	/**
	 * Fragment life cycle
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.material_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// These flags are reset on each attach because the same fragment object can be created
		// again.
		isDestroy = false;
		isFirst = true;
		initDelay();
		initView();
		initPullToRefreshListView();
		// The progress panel stays up until the first onPostExecute calls hideProgress.
		showProgress();
		mASP = new AutoSearchMaterial(getActivity(),vProductSearch);	
		mASP.setListener(this);		
		// instanceof is false for a null argument bundle, so a page opened with no arguments keeps
		// the full-list mode.
		if (getArguments() instanceof Bundle) {
			if (getArguments().containsKey(PARAMS_FILTER)) {
				// Any int is accepted. A value outside the four modes makes doInBackground run no
				// query, and onPostExecute then only hides the progress.
				mAsynctaskType = getArguments().getInt(PARAMS_FILTER);
				if (mAsynctaskType == ASYNCTASK_KEY_UNFIX){
					isFromParamFilterUnFix = true;
				}
			}
		}
		// Must follow the mode choice above, since the filter label and tag are taken from
		// mAsynctaskType.
		setDefaultProductFilterIndex();
		// The first load is posted with a 100 ms delay through the handler and queries the type
		// picked above.
		setInitListDelayMessage();
	}
	
	/**
	 * Each button gets its own Clicks instance, but they all share the fragment's isClick
	 * throttle.
	 */
	private void initView() {
		lProgress = (RelativeLayout) getActivity().findViewById(R.id.productList_progress);
		vProductFilter = (Button) getActivity().findViewById(R.id.productList_filter_product);
		vProductSearch = (EditText) getActivity().findViewById(R.id.Material_search_product);
		vScanning = (ImageView) getActivity().findViewById(R.id.Material_search_image);
		vInstructions = (Button) getActivity().findViewById(R.id.productList_instructions);
		vNew = (Button) getActivity().findViewById(R.id.productList_new);
		vDeleteSelect = (Button) getActivity().findViewById(R.id.productList_delete_select);
		vDeleteAll = (Button) getActivity().findViewById(R.id.productList_delete_all);
		vInstructions.setOnClickListener(new Clicks());
		vNew.setOnClickListener(new Clicks());
		vDeleteSelect.setOnClickListener(new Clicks());
		vDeleteAll.setOnClickListener(new Clicks());
		vProductFilter.setOnClickListener(new Clicks());
		vScanning.setOnClickListener(new Clicks());
		// Stays off until a row is checked; the row select handler and post-delete code toggle it.
		vDeleteSelect.setClickable(false);
	}
	// set message to delay to select
	protected void setInitListDelayMessage() {
		// The posted message runs asyncTask with whatever mode is current when it fires.
		setDelayMessage(DELAYRUN_WHAT_LIST, 100);
	}

	protected void removeInitListMenuDelayMessage() {
		removeDelayMessage(DELAYRUN_WHAT_INITLIST);
	}

	private void setClickTrue() {
		setDelayMessage(DELAYRUN_WHAT_CLICK_TRUE, 1000);
	}

	/**
	 * The progress panel and the list are shown alternately, never both.
	 */
	private void showProgress() {
		lProgress.setVisibility(View.VISIBLE);
		mPullToRefreshListView.setVisibility(View.GONE);
	}

	private void hideProgress() {
		lProgress.setVisibility(View.GONE);
		mPullToRefreshListView.setVisibility(View.VISIBLE);
	}

	private void adapterNotify() {
		if (!isDestroy && getActivity() != null) {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Maps the mode to a Config filter constant, stored in the button's tag, and to its label.
	 * SEARCH and unknown modes show All.
	 */
	private void setDefaultProductFilterIndex() {
		int i = Config._PM_FILTER_ALL;
		String filterName = getResources().getString(R.string.productList_filter_product_all);
		switch (mAsynctaskType) {
		case ASYNCTASK_KEY_SEARCH:
			i = Config._PM_FILTER_ALL;
			filterName = getResources().getString(R.string.productList_filter_product_all);
			break;
		case ASYNCTASK_KEY_UNFIX:
			i = Config._PM_FILTER_UNFIX;
			filterName = getResources().getString(R.string.productList_filter_product_unfix);
			break;
		case ASYNCTASK_KEY_FIX:
			i = Config._PM_FILTER_FIX;
			filterName = getResources().getString(R.string.productList_filter_product_fix);
			break;
		default:
			i = Config._PM_FILTER_ALL;
		}

		vProductFilter.setTag(i);
		vProductFilter.setText(filterName);
	}

	/**
	 * The trimmed search text; the searches below run only when it is non-empty.
	 */
	private String getSerch() {
		return vProductSearch.getText().toString().trim();
	}

	
	private void clearProductList() {
		if (mProdList != null && mProdList.size() > 0) {
			mProdList.clear();
		}
	}
	
	/**
	 * Returns a reversed copy in a new list; null or empty input gives an empty list, and the
	 * input list is left unchanged.
	 */
	private List<ContentValues> changeOrder(List<ContentValues> prodList){
		List<ContentValues> change = new ArrayList<ContentValues>();
		if(prodList instanceof List && prodList!=null && prodList.size()>0){  
		    for(int i=prodList.size()-1;i>=0;i--){     
		    	change.add(prodList.get(i));  
		    }   
		}
		return change;
	}

	
	/**
	 * Runs on the background thread. When isFirst is set, the offset resets to 0 before the paged
	 * query. The database helper is opened and released for each query.
	 */
	private void queryList() {
		if (!isDestroy) {
			if (isFirst) {
				mList_LimitStart = 0;
			}
			cache = new ArrayList<ContentValues>();
			DatabaseHelper dh = getDh();
			cache = MaterialDetail.queryAllLimit(dh.getDb(), mList_LimitStart, mList_LimitEnd);
			dbDestory(dh);
		}
	}	
	
	/**
	 * The return value is not kept; getView later reads type labels through
	 * MaterialType.queryTypeStrs.
	 */
	private void queryTypeNames(){
		DatabaseHelper dh = getDh();
		MaterialType.queryTypeNames(dh.getDb());
		dbDestory(dh);
	}
	
	/**
	 * Same pattern for units, which getView reads back through CheapType.queryUnitStrs.
	 */
	private void queryUnitNames(){
		DatabaseHelper dh = getDh();
		CheapType.queryUnit(dh.getDb());
		dbDestory(dh);
	}
	
	/**
	 * Looks up materials matching the search text through MaterialDetail.codeQuery. This query is
	 * not paged, so resetting the offset does not change its result.
	 */
	private void searchProduct() {
		if (!isDestroy) {
			if (isFirst) {
				mList_LimitStart = 0;
			}
			cache = new ArrayList<ContentValues>();
			DatabaseHelper dh = getDh();
			cache = MaterialDetail.codeQuery(dh.getDb(), getSerch());
			dbDestory(dh);
		}
	}

	/**
	 * The unfix and fix loaders are unpaged queries over the product join; their results replace
	 * the list in onPostExecute.
	 */
	private void queryUnfixProduct() {
		if (!isDestroy) {
			if (isFirst) {
				mList_LimitStart = 0;
			}
			cache = new ArrayList<ContentValues>();
			DatabaseHelper dh = getDh();
			cache = ProductDetailJoinProductAttr.queryUnFix(dh.getDb());
			dbDestory(dh);
		}
	}

	private void queryFixProduct() {
		if (!isDestroy) {
			if (isFirst) {
				mList_LimitStart = 0;
			}
			cache = new ArrayList<ContentValues>();
			
			DatabaseHelper dh = getDh();
			cache = ProductDetailJoinProductAttr.queryFix(dh.getDb());
			dbDestory(dh);
		}
	}

	/**
	 * Merges cache into mProdList and numbers each row. With isFirst set, the list is cleared
	 * first. When appending, each row gets the last row's position plus one, or 1 on an empty
	 * list; for example, with rows 1 to 20 present, 20 new rows become 21 to 40.
	 */
	private void addData() {
		if (isFirst) {
			clearProductList();
		}
		if(cache != null && cache.size() >0){
			int isDownCount = 0;
			if(isDown){
				// Taken before the loop. The isDown branch stops once the loop index passes this
				// value.
				isDownCount = mProdList.get(0).getAsInteger("position");
			}
			
			for ( int i =1; i <= cache.size(); i++){
				if(mProdList == null){
					cache = new ArrayList<ContentValues>();					
				}

				ContentValues cv = cache.get(i-1);
				if (isDown) {
					// 下拉时从缓存末尾倒序取出，位置依次递减
					logE("NewMaterial","mProdList.get(0).= "+mProdList.get(0).getAsInteger("position"));
					// With the first row at position 3, at most three rows are taken, from cache's
					// end backward.
					if (isDownCount <i) {
						logE("NewMaterial","从上部向下拉，请求数据or Left, depending on the scrolling direction.过多");
						break;
					}else{

						cv = cache.get(cache.size()-i);
						logE("NewMaterial","mProdList.get(0).-1= "+(mProdList.get(0).getAsInteger("position")-1));
						cv.put("position", mProdList.get(0).getAsInteger("position")-1);
					}
				} else {
					if (mProdList.isEmpty()) {						
						cv.put("position", 1);
					}else{	
						cv.put("position", mProdList.get(mProdList.size()-1).getAsInteger("position")+1);
					}
				}
				mProdList.add(cv);
			}
		}
		// mProdList is dereferenced here unguarded; initDataAndAdapter creates it before any load
		// runs.
		logE("NewMaterial",  "mProdList.size = "+mProdList.size());
		// cache is cleared and dropped after merging, and the next query assigns a fresh list.
		cache.clear();
		cache = null;
	}

	/**
	 * Enables Delete all when rows exist. Otherwise it shows the empty tip and turns pull-up off.
	 */
	private void tipsNoProduct() {
		if (mProdList != null && mProdList.size() > 0) {
			setOrangeBtnClickable(vDeleteAll, true);
		} else {
			showTips("没有原料");
			mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
			setOrangeBtnClickable(vDeleteAll, false);
		}
	}

	/**
	 * Opens MaterialNew inside WindowActivity. REORDER_TO_FRONT reuses a running WindowActivity
	 * instead of stacking another one.
	 */
	private void goNewMaterial() {
		Intent intent = new Intent(getActivity(), WindowActivity.class);
		intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "MaterialNew");
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivityForResult(intent, _RESULT_NEW);
		getActivity().overridePendingTransition(R.anim.goin_right, 0);
	}

	/**
	 * Builds the filter popup's choices and highlights the current one in orange, based on the
	 * filter button's tag.
	 */
	private void initFilterSelect(LinearLayout mSpinner) {
		Button vAll = (Button) mSpinner.findViewById(R.id.productList_filter_product_all);
		Button vFix = (Button) mSpinner.findViewById(R.id.productList_filter_product_fix);
		Button vUnFix = (Button) mSpinner.findViewById(R.id.productList_filter_product_unfix);
		// Materials have no fixed price, so the product list's fix and unfix choices are hidden.
		vFix.setVisibility(View.GONE);
		vUnFix.setVisibility(View.GONE);
		if (vProductFilter.getTag() != null) {
			// The tag always holds an Integer here, because setDefaultProductFilterIndex and
			// onPostExecute set it from int constants.
			int tag = (Integer) vProductFilter.getTag();
			if (tag == Config._PM_FILTER_FIX) {
				vFix.setTextColor(getResources().getColor(R.color.text_orange));
			} else if (tag == Config._PM_FILTER_UNFIX) {
				vUnFix.setTextColor(getResources().getColor(R.color.text_orange));
			} else {
				vAll.setTextColor(getResources().getColor(R.color.text_orange));
			}
		}
		vAll.setOnClickListener(new Clicks());
		vFix.setOnClickListener(new Clicks());
		vUnFix.setOnClickListener(new Clicks());
	}

	/**
	 * Builds a new focusable popup on each open. It closes on an outside touch, and
	 * hideFilterWindow drops it after a choice.
	 */
	private void showFilterWindow() {
		if (!isDestroy) {
			LinearLayout mSpinner = (LinearLayout) LayoutInflater.from(getActivity()).inflate(
					R.layout.product_list_filter_spinner, null);
			mFilterWindow = new PopupWindow(mSpinner, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			mFilterWindow.setAnimationStyle(R.style.PopupAnimation);
			// A transparent background drawable is set along with outside-touchable, so touches
			// outside the popup dismiss it.
			mFilterWindow.setBackgroundDrawable(new ColorDrawable(0));
			mFilterWindow.setOutsideTouchable(true);
			mFilterWindow.setClippingEnabled(true);
			mFilterWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
			mFilterWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			initFilterSelect(mSpinner);
			// A y offset of minus the button's height puts the popup's top at the button's top,
			// over the button rather than below it.
			mFilterWindow.showAsDropDown(vProductFilter, 0, 0 - vProductFilter.getHeight());
		}
	}

	private void hideFilterWindow() {
		if (mFilterWindow != null) {
			mFilterWindow.dismiss();
			mFilterWindow = null;
		}
	}

	/**
	 * Passes the row's fields, the resolved unit and type labels and its list index to
	 * MaterialEdit. An index past the list's end opens nothing.
	 */
	private void goEditMaterial(int position) {
		if (position < mProdList.size()) {
			ContentValues cv = mProdList.get(position);
			Intent intent = new Intent(getActivity(), WindowActivity.class);
			intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "MaterialEdit");
			Bundle args = new Bundle();

			args.putString("md_materialname",cv.getAsString("md_materialname") );
			args.putString("md_materialcode", cv.getAsString("md_materialcode"));
			args.putDouble("md_sellprice", cv.getAsDouble("md_sellprice"));
			args.putInt("md_unit", cv.getAsInteger("md_unit"));
			
			args.putString("md_unitStr", CheapType.queryUnitStrs(cv.getAsInteger("md_unit")));
			
			args.putInt("md_materialtype", cv.getAsInteger("md_materialtype"));
			
			args.putString("md_materialtypeStr",MaterialType.queryTypeStrs(cv.getAsInteger("md_materialtype")));
			
			args.putInt("position", position);

			intent.putExtra("com.solritro.food.pages.WindowActivity.PARAMETER", args);

			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivityForResult(intent, _RESULT_EDIT);
			getActivity().overridePendingTransition(R.anim.goin_right, 0);
		}
	}

	/**
	 * The shared click handler for the page buttons and the filter popup. The throttle closes any
	 * loading dialog and the soft keyboard before handling the tap.
	 */
	private class Clicks implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (!isDestroy && getActivity() != null && isClick) {
				isClick = false;
				setClickTrue();
				removeLoading();
				closeShoftInputMode();
				switch (v.getId()) {
				case R.id.Material_search_image:
					// The search icon does nothing when the text is empty.
					if (!getSerch().equals("")) {
						isFirst = true;
						new asyncTask().execute(ASYNCTASK_KEY_SEARCH);
					}
					break;
				case R.id.productList_filter_product:
					showFilterWindow();
					break;
				case R.id.productList_filter_product_all:
					hideFilterWindow();
					if (vProductFilter.getTag() != null) {
						// The tag is parsed through its string form, which works for the Integer
						// stored there.
						int tag = Integer.valueOf("" + vProductFilter.getTag());
						// Choosing All while All is already active only closes the popup.
						if (tag != Config._PM_FILTER_ALL) {
							vProductFilter.setTag(Config._PM_FILTER_ALL);
							vProductFilter.setText(getResources().getString(R.string.productList_filter_product_all));
							isFirst = true;
							new asyncTask().execute(ASYNCTASK_KEY_GETLIST);
						}
					}
					break;
				case R.id.productList_new:
					goNewMaterial();
					break;
				case R.id.productList_delete_select:
					mPrompt = new Prompt(getActivity(), vNew)
							.setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									deleteSelectMaterial();
								}
							}).setCloseButton(getResources().getString(R.string.close), null)
							.setText(getResources().getString(R.string.materialList_delete_tips)).show();
					break;
				case R.id.productList_delete_all:
					mPrompt = new Prompt(getActivity(), vNew)
							.setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// In a filtered or search mode, this deletes only the codes
									// currently listed. In full-list mode it sends the -1 marker,
									// which removes everything.
									if (mAsynctaskType != ASYNCTASK_KEY_GETLIST) {
										deleteFilterAllMaterial();
									} else {
										deleteAllMaterial();
									}
								}
							}).setCloseButton(getResources().getString(R.string.close), null)
							.setText(getResources().getString(R.string.materialList_delete_tips)).show();
					break;
				}
			}
		}
	}

	/**
	 * Reads mProdList directly. getItem and getItemId return fixed placeholders, so each row wires
	 * its own click, long-press and select handlers.
	 */
	public class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;
		private String mMoneySign = "";

		public ListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			// The currency sign is read once here, rather than on every getView call.
			mMoneySign = getActivity().getResources().getString(R.string.tv_money_sign);
		}

		@Override
		public int getCount() {
			return (mProdList != null) ? mProdList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (!isDestroy && mProdList != null) {
				ViewHolder holder;
				// Rows are recycled through a ViewHolder kept in the view's tag, so the
				// findViewById lookups run only for new views.
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.material_list_item, null);
					holder.vMain = (LinearLayout) convertView.findViewById(R.id.materialList_main);
					holder.vCheck = (CheckBox) convertView.findViewById(R.id.materialList_checked);
					holder.vSelect = (Button) convertView.findViewById(R.id.materialList_select);
					holder.vCode = (TextView) convertView.findViewById(R.id.materialList_prodcode);
					holder.vName = (TextView) convertView.findViewById(R.id.materialList_prodname);
					holder.vPrice = (TextView) convertView.findViewById(R.id.materialList_sellprice);
					holder.vProductUnit = (TextView) convertView.findViewById(R.id.materialList_unit);
					holder.vProductCategory = (TextView) convertView.findViewById(R.id.materialList_category);
					holder.vGoin = (Button) convertView.findViewById(R.id.materialList_goin);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				// 加载数据
				if (mProdList != null && mProdList.size() > position) {
					final ContentValues cv = mProdList.get(position);
					// Prefixing "" turns a null code into the text "null" rather than a null
					// reference.
					final String prodcode = "" + cv.getAsString("md_materialcode");
					final String prodname = ("" + cv.getAsString("md_materialname")).trim();
					final double sellPrice = cv.getAsDouble("md_sellprice");
					final int mUnit = cv.getAsInteger("md_unit");
					final String mProductUnit = CheapType.queryUnitStrs(mUnit);
					final int mCategory = cv.getAsInteger("md_materialtype");
					Log.e("cff","mCategory="+mCategory);
					final String mProductCategory = MaterialType.queryTypeStrs(mCategory);
					Log.e("cff","mProductCategory="+mProductCategory);
					holder.vProductUnit.setText(mProductUnit);				
					holder.vProductCategory.setText(mProductCategory);
					holder.vCode.setText(getCharSequenceUnNull(prodcode, holder.vCode));
					holder.vName.setText(prodname);
					// Always shows two decimals; for example, 3.5 is drawn as the money sign, a
					// space and 3.50.
					holder.vPrice.setText(mMoneySign + " " + new DecimalFormat("0.00").format(sellPrice));

					holder.vMain.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Log.e("NewMaterial", "getView holder.vMain onClick");
							goEditMaterial(position);
						}
					});

					// 选择原料
					holder.vCheck.setChecked(false);
					holder.vSelect.setTag(position);
					// The checked state comes from mSelect, keyed by code, so it follows the
					// material and not the recycled view.
					if (mSelect != null && mSelect.containsKey(prodcode)) {
						holder.vCheck.setChecked(true);
					}
					holder.vSelect.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (v.getTag() != null) {
								int position = (Integer) v.getTag();
								if (position >= 0 && position < mProdList.size()) {
									// autoSelect toggles the code, then the Delete selected button
									// is enabled only while something is still checked.
									autoSelect(prodcode, cv);
									setOrangeBtnClickable(vDeleteSelect, (mSelect != null && mSelect.size() > 0));
									adapterNotify();
								}
							}
						}
					});

					// 长按删除原料
					holder.vMain.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							mPrompt = new Prompt(getActivity(), vNew)
									.setSureButton(getResources().getString(R.string.confirm),
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													// The code is passed as both code and sn, so the two
													// comma lists split alike in updateDelete.
													deleteProductThread(prodcode, prodcode);
												}
											})
									.setCloseButton(getResources().getString(R.string.close), null)
									.setText(getResources().getString(R.string.productList_delete_tips)).show();
							// Returning true consumes the event, so no normal click fires after
							// the long press.
							return true;
						}
					});
				}
			}
			return convertView;
		}

		public final class ViewHolder {
			public CheckBox vCheck;
			public TextView vCode, vProductUnit, vProductCategory, vName, vPrice;
			public Button vGoin, vSelect;
			public LinearLayout vMain;
		}
	}

	/**
	 * Runs inside updateDelete's transaction after the server has confirmed. A local failure marks
	 * rc as failed, so the transaction is not committed.
	 */
	private BasicFragment.ResultClass updateDeleteAll(SQLiteDatabase db, BasicFragment.ResultClass rc,
			String freshtime) {	
		if (!MaterialDetail.delete(db)) {
			rc.result = false;
			rc.mesg = "云端原料已经删除，本地删除原料信息失败。";
		}
		return rc;
	}

	private BasicFragment.ResultClass updateDeleteItem(SQLiteDatabase db, BasicFragment.ResultClass rc, String prodcode,
			String prodsn, String freshtime) {
		if (!MaterialDetail.deleteByMaterialcode(db, prodcode)) {
			rc.result = false;
			rc.mesg = "云端原料已经删除，本地删除原料信息失败。";
		}
		return rc;
	}

	/**
	 * Deletes the local rows in one transaction. A "-1" code and sn wipe all rows, comma lists
	 * delete pair by pair and stop at the first failure, and anything else deletes one code. The
	 * commit happens only if rc.result is still true; otherwise endTransaction rolls back.
	 */
	private BasicFragment.ResultClass updateDelete(BasicFragment.ResultClass rc, String prodcode, String prodsn,
			String freshtime) {
		DatabaseHelper dh = getDh();
		dh.getDb().beginTransaction();
		if (prodcode.equals("-1") && prodsn.equals("-1")) {
			rc = updateDeleteAll(dh.getDb(), rc, freshtime);
		} else if (prodsn.indexOf(",") != -1) {
			// The code and sn arrays are read with the same index, so both lists need the same
			// count. The callers here pass one string for both.
			String[] codes = prodcode.split("\\,");
			String[] sns = prodsn.split("\\,");
			int len = sns.length;
			for (int i = 0; i < len; i++) {
				rc = updateDeleteItem(dh.getDb(), rc, codes[i], sns[i], freshtime);
				if (!rc.result) {
					break;
				}
			}
		} else {
			rc = updateDeleteItem(dh.getDb(), rc, prodcode, prodsn, freshtime);
		}
		if (rc.result) {
			dh.getDb().setTransactionSuccessful();
		}
		dh.getDb().endTransaction();
		dbDestory(dh);
		return rc;
	}

	/**
	 * Runs on the worker thread. It builds the request JSON from app and login info plus an attr
	 * array, signs it, URL-encodes it and sends a GET. For example, codes "A,B" give attr
	 * [{"md_prodcode":"A"},{"md_prodcode":"B"}], and the wipe marker "-1" gives one item holding
	 * -1. Local rows are deleted only when the server's state is 1.
	 */
	private BasicFragment.ResultClass deleteProduct(final String prodcode, String prodsn) {
		BasicFragment.ResultClass rc = new BasicFragment.ResultClass();
		rc.result = true;
		rc.mesg = "删除原料成功";
		Bundle loginInfo = UserAuth.getLoginInfo();
		JSONObject jsonObject = new JSONObject();
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());

		String json = null;
		try {
			jsonObject.put("appversion", versioncode + "_" + versionname);
			jsonObject.put("appos", "android_pad_food");
			jsonObject.put("oper", loginInfo.getString("user"));
			jsonObject.put("deviceid", loginInfo.getString("deviceid"));
			jsonObject.put("merchantid", loginInfo.getInt("merchantid"));
			jsonObject.put("storeid", loginInfo.getInt("storeid"));

			String codes[] = prodcode.split("\\,");
			JSONArray jsonArray = new JSONArray();
			for (int i = 0; i < codes.length; i++) {
				JSONObject itemObject = new JSONObject();
				itemObject.put("md_prodcode", codes[i]);
				jsonArray.put(itemObject);
			}

			jsonObject.put("attr", jsonArray);

			json = jsonObject.toString();
			logE(TAG, json);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (json != null) {
			String act = "delAccessories";
			// The sign is computed over the raw JSON, before URL-encoding.
			String sign = Function.getSign(act, json);
			try {
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
			String[] result = HttpConnect.httpClientGet(urlStr);
			// The local rows follow the server's answer even when the page has gone meanwhile.
			if (Integer.valueOf(result[0]) != 1) {
				rc.result = false;
				rc.mesg = "删除原料失败(连接失败)";
			} else {
				Bundle http = JsonParser.parseHttpRes(result[1]);
				int state = http.getInt("state");
				if (state != 1) {
					rc.result = false;
					rc.mesg = http.getString("mesg");
					// An empty server message is replaced with a default failure text.
					rc.mesg = rc.mesg.equals("") ? "删除原料失败,数据格式错误." : rc.mesg;
				} else {

					String freshtime = null;
					try {
						// freshtime is read from the mesg JSON if present. A parse failure leaves
						// it null, and the local delete still runs.
						JSONObject jsonObj = new JSONObject(http.getString("mesg"));
						Log.e("cff","jsonObj="+jsonObj);
						if (jsonObj.has("freshtime")) {
							freshtime = jsonObj.getString("freshtime");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					rc = updateDelete(rc, prodcode, prodsn, freshtime);
				}
			}
		} else {
			rc.result = false;
			rc.mesg = "删除原料失败(数据解析异常)";
		}

		return rc;
	}

	/**
	 * Shows a loading dialog and runs deleteProduct off the UI thread. Back on the UI thread,
	 * success reloads the current mode from the first page; failure shows the server or connection
	 * message in a prompt.
	 */
	private void deleteProductThread(final String prodcode, final String prodsn) {
		if (!isDestroy && getActivity() != null) {
			mLoading = new Loading(getActivity(), vNew);
			mLoading.setText("正在删除");
			mLoading.show();
			new Thread() {
				@Override
				public void run() {
					if (!isDestroy && getActivity() != null) {
						final BasicFragment.ResultClass rc = deleteProduct(prodcode, prodsn);
						// On success the selection is cleared here, on the worker thread, before
						// the UI update reads its size.
						if (rc.result && mSelect != null) {
							mSelect.clear();
						}
						if (!isDestroy) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (!isDestroy && getActivity() != null) {
										removeLoading();
										if (rc.result) {
											showTips(rc.mesg);
											isFirst = true;
											new asyncTask().execute(mAsynctaskType);
											setOrangeBtnClickable(vDeleteSelect, (mSelect != null && mSelect.size() > 0));
										} else {
											mPrompt = new Prompt(getActivity(), vNew).setSureButton(
													getResources().getString(R.string.confirm), null).setText(rc.mesg)
													.show();
										}
									}
								}
							});
						}
					}
				}
			}.start();
		}
	}

	/**
	 * "-1" for both arguments is the marker that deleteProduct sends and that updateDelete turns
	 * into a full local wipe.
	 */
	private void deleteAllMaterial() {
		deleteProductThread("-1", "-1");
	}

	/**
	 * Joins the listed codes with commas; for example, rows A1 and B2 give "A1,B2". An empty list
	 * sends nothing.
	 */
	private void deleteFilterAllMaterial() {
		if (mProdList != null && mProdList.size() > 0) {
			StringBuilder codeBuilder = new StringBuilder();
			int len = mProdList.size();
			for (int i = 0; i < len; i++) {
				String prodcode = mProdList.get(i).getAsString("md_materialcode");
				codeBuilder.append((i > 0 ? "," : "") + prodcode);
			}
			deleteProductThread(codeBuilder.toString(), codeBuilder.toString());
		}
	}

	/**
	 * Builds the comma list from the selected rows' codes. With nothing selected, it shows a
	 * prompt instead.
	 */
	private void deleteSelectMaterial() {
		if (mSelect != null && mSelect.size() > 0) {
			StringBuilder codeBuilder = new StringBuilder();
			int n = 0;
			Set<String> keys = mSelect.keySet();
			Iterator<String> it = keys.iterator();
			while (it.hasNext()) {
				String str = it.next();
				String prodcode = mSelect.get(str).getAsString("md_materialcode");
				Log.e("cff","prodcode="+prodcode);
				codeBuilder.append((n > 0 ? "," : "") + prodcode);
				n++;
			}
			deleteProductThread(codeBuilder.toString(), codeBuilder.toString());
		} else {
			mPrompt = new Prompt(getActivity(), vNew).setSureButton(getResources().getString(R.string.confirm), null)
					.setText("请先选中要删除的商品").show();
		}
	}

	/**
	 * Toggles a code in mSelect, so a second tap on the same row unchecks it.
	 */
	private void autoSelect(String prodsn, ContentValues cv) {
		if (!isDestroy && getActivity() != null) {
			if (mSelect == null) {
				mSelect = new HashMap<String, ContentValues>();
			}
			if (mSelect.containsKey(prodsn)) {
				mSelect.remove(prodsn);
			} else {
				mSelect.put(prodsn, cv);
			}
		}
	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		// resCode 0 is Activity.RESULT_CANCELED, so cancelled or data-less returns change nothing.
		if (!isDestroy && resCode != 0 && data != null) {
			if (_RESULT_CHECK == reqCode) {
				if (null != data.getExtras()) {
					adapterNotify();
				}
			} else if (_RESULT_NEW == reqCode || _RESULT_EDIT == reqCode) {
				if (null != data.getExtras()) {
					isFirst = true;
					// The reload always uses the full-list mode, whatever filter was active before
					// the edit.
					new asyncTask().execute(ASYNCTASK_KEY_GETLIST);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// Set first so that in-flight tasks, threads and handler messages stop touching the page.
		isDestroy = true;
		if (cache != null) {
			cache.clear();
		}
		if (mProdList != null) {
			mProdList.clear();
		}
		super.onDestroy();
	}

	/**
	 * doInBackground only queries into cache and tags the mode in the bundle. onPostExecute
	 * applies that result on the UI thread.
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {

		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);

			if (!isDestroy && getActivity() != null) {
				switch (params[0]) {
				case ASYNCTASK_KEY_GETLIST:
					bundle.putInt("what", ASYNCTASK_KEY_GETLIST);
					// A full-list load also refreshes the type and unit names behind getView's
					// labels.
					queryList();
					queryTypeNames();
					queryUnitNames();
					break;
				case ASYNCTASK_KEY_SEARCH:
					bundle.putInt("what", ASYNCTASK_KEY_SEARCH);
					// With empty search text, no query runs and cache is left as it is.
					if (!getSerch().equals("")) {
						searchProduct();
					}
					break;
				case ASYNCTASK_KEY_UNFIX:
					bundle.putInt("what", ASYNCTASK_KEY_UNFIX);
					queryUnfixProduct();
					break;
				case ASYNCTASK_KEY_FIX:
					bundle.putInt("what", ASYNCTASK_KEY_FIX);
					queryFixProduct();
					break;
				}
			}
			return bundle;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPostExecute(Bundle res) {
			if (!isDestroy && getActivity() != null) {
				// Each load ends the refresh and disables pulling; only the full-list case below
				// turns pull-up back on.
				mPullToRefreshListView.onRefreshComplete();
				mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
				removeLoading();
				hideProgress();
				int what = -1;
				if (res.containsKey("what")) {
					what = res.getInt("what");
				}

				switch (what) {
				case ASYNCTASK_KEY_GETLIST:
					
					// Only the full-list mode merges pages through addData. The other modes below
					// replace mProdList with cache outright.
					mAsynctaskType = ASYNCTASK_KEY_GETLIST;
					addData();
					adapterNotify();
					if(mProdList != null && !mProdList.isEmpty()){
						if(mProdList.get(0).getAsInteger("position") == 1){//首条为第一行时，开启上拉加载
							logE(TAG, "坐标==1");
							mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
						}
					}
					tipsNoProduct();
					break;
				case ASYNCTASK_KEY_SEARCH:
					mAsynctaskType = ASYNCTASK_KEY_SEARCH;
					// The search result replaces the list, and the filter label returns to All.
					mProdList = cache;
					isSearch = true;
					adapterNotify();
					vProductFilter.setTag(Config._PM_FILTER_ALL);
					vProductFilter.setText(getResources().getString(R.string.productList_filter_product_all));
					tipsNoProduct();
					break;
				case ASYNCTASK_KEY_UNFIX:
					mAsynctaskType = ASYNCTASK_KEY_UNFIX;
					if (!isDestroy) {
						mProdList = cache;
						adapterNotify();
						vProductFilter.setTag(Config._PM_FILTER_UNFIX);
						vProductFilter.setText(getResources().getString(R.string.productList_filter_product_unfix));
						// A page opened in unfix mode shows no empty tip. An empty first result
						// switches the mode and label to the full list without running a query
						// here.
						if (!isFromParamFilterUnFix){
							tipsNoProduct();
						}else{
							if (mProdList == null || mProdList.size() == 0){
								isFromParamFilterUnFix = false;
								mAsynctaskType = ASYNCTASK_KEY_GETLIST;
								vProductFilter.setTag(Config._PM_FILTER_ALL);
								vProductFilter.setText(getResources().getString(R.string.productList_filter_product_all));
							}
						}
					}
					break;
					
				case ASYNCTASK_KEY_FIX:
					mAsynctaskType = ASYNCTASK_KEY_FIX;
					if (!isDestroy && getActivity() != null) {
						mProdList = cache;
						adapterNotify();
						vProductFilter.setTag(Config._PM_FILTER_FIX);
						vProductFilter.setText(getResources().getString(R.string.productList_filter_product_fix));
						tipsNoProduct();
					}
					break;
				}
			}
		}
	}

	/**
	 * An empty pick is ignored. Otherwise the search uses the current field text, not the code
	 * passed in.
	 */
	@Override
	public void onAutoSearchMaterialItemSelected(String md_materialcode) {
		if (!isDestroy && getActivity() != null) {
			if(md_materialcode.equals("")){
				return ;
			}
			isFirst = true;
			closeShoftInputMode();
			new asyncTask().execute(ASYNCTASK_KEY_SEARCH);
		}
	}

	@Override
	public void onAutoSearchNoMaterial(String md_materialcode) {
	}

	@Override
	public void onAutoSearchMaterialChangeText(String text) {
		if (!isDestroy && getActivity() != null) {
			if(text.equals("")){
				if(isSearch){
					isSearch = false;
					closeShoftInputMode();
					isFirst = true;
					// 1 is ASYNCTASK_KEY_GETLIST; isFirst makes the reload start again from the
					// first page.
					new asyncTask().execute(1);
				}
			}
		}
	}
}
