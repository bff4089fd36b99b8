/*
 * Shows the product catalog kept in the local SQLite database, lets the user narrow it by price
 * kind or by search, and deletes products on the server and then locally. Every list load runs
 * through asyncTask: doInBackground calls one query method that fills the shared cache field, and
 * onPostExecute either appends cache to mProdList (full list, numbered by a "position" value for
 * paging) or replaces mProdList with it (filters and searches). After that, ListAdapter draws the
 * rows. mAsynctaskType records the last kind of list shown, so pull-up paging and the reload after
 * a delete repeat it. isFirst decides whether a load restarts from the first page. isDestroy is
 * checked before background work and UI updates so nothing runs after onDestroy.
 */
package com.solritro.food.pages;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solritro.food.R;
import com.solritro.food.inc.Config;
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.pages.lib.AutoSearchProduct;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.CheapType;
import com.solritro.food.pages.sql.ProductAttr;
import com.solritro.food.pages.sql.ProductBaseInfo;
import com.solritro.food.pages.sql.ProductDetail;
import com.solritro.food.pages.sql.ProductDetailJoinProductAttr;
import com.solritro.food.pages.sql.ProductType;
import com.solritro.food.pages.sql.Warehouse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductList extends BasicFragment 
					implements AutoSearchProduct.OnAutoSearchProductListener{//catalog-商品目录
	
	/**
	 * Log tag passed to logE and Log.e.
	 */
	public static final String TAG = "ProductList";

	/**
	 * Argument key whose int value, one of the ASYNCTASK_KEY_ constants, picks the first list to
	 * load in onActivityCreated.
	 */
	public static final String PARAMS_FILTER = "com.solritro.food.pages.ProductList.FILTER";//参数接收
	/**
	 * Request codes matched in onActivityResult. The new and edit screens are started with
	 * _RESULT_NEW and _RESULT_EDIT.
	 */
	public static final int _RESULT_CHECK = 1;
	public static final int _RESULT_NEW = 2;		 //新建
	public static final int _RESULT_EDIT = 3;		//修改
	public static final int _RESULT_SCANNER = 4;		 //扫描
	/**
	 * Task kinds passed as the single parameter of asyncTask. doInBackground copies the value into
	 * the result bundle as "what" so onPostExecute knows how to apply cache.
	 */
	public static final int ASYNCTASK_KEY_GETLIST = 1; //商品列表	
	public static final int ASYNCTASK_KEY_SEARCH = 2;	  //搜索
	public static final int ASYNCTASK_KEY_UNFIX = 3;		//非标准
	public static final int ASYNCTASK_KEY_FIX = 4;		//标准
	private static final int ASYNCTASK_KEY_SEARCH_MOHU = 6;		//模糊查询
	
	/**
	 * Message "what" codes handled by the handler built in initDelay.
	 */
	private static final int DELAYRUN_WHAT_INITLIST = 0;
	private static final int DELAYRUN_WHAT_LIST = 1;
	private static final int DELAYRUN_WHAT_CLICK_TRUE = 2;
	
	/**
	 * Kind of the last list applied in onPostExecute. Pull-up and the reload after a delete run it
	 * again, and delete-all uses it to choose between a server-wide wipe and deleting only the
	 * listed rows.
	 */
	private int mAsynctaskType = ASYNCTASK_KEY_GETLIST;
	/**
	 * Rows the adapter shows. In the full-list mode each row carries an integer "position",
	 * starting at 1, that paging reads.
	 */
	private List<ContentValues> mProdList = null;
	/**
	 * Selected rows keyed by pd_prodsn. autoSelect adds and removes entries, and
	 * deleteSelectProduct reads them.
	 */
	private Map<String,ContentValues> mSelect = new HashMap<String,ContentValues>();
	private PopupWindow mFilterWindow = null;
	/**
	 * Click debounce flag. Clicks sets it false, and it turns true again 1000 ms later through
	 * DELAYRUN_WHAT_CLICK_TRUE.
	 */
	private Boolean isClick = true;
	/**
	 * Set when the fragment is opened with the UNFIX filter argument. An empty unfixed result then
	 * falls back once to the full list instead of showing the empty tip.
	 */
	private Boolean isFromParamFilterUnFix = false;

	private Button vProductFilter;
	private EditText vProductSearch;
	private Button vNew;
	private Button vDeleteSelect;
	private ImageView vScanning;//扫描
	private Button vDeleteAll;
	private Button vInstructions;
	private RelativeLayout lProgress;
	
	/**
	 * Rows returned by the most recent background query, handed over to onPostExecute. addData
	 * clears and nulls it after copying.
	 */
	private List<ContentValues> cache;
	private AutoSearchProduct mASP;
	/**
	 * True when the next load should start at the first page. The query methods then reset
	 * mList_LimitSta, and addData clears mProdList before adding.
	 */
	private boolean isFirst;
	private PullToRefreshListView mPullToRefreshListView;
	private ListView listView = null;
	
	private ListAdapter mAdapter = null;	
	/**
	 * Bounds passed to ProductDetailJoinProductAttr.queryAllLimit. On pull-up the start becomes
	 * the "position" of the last loaded row. For example, after a first page numbered 1..20, the
	 * next call starts at 20.
	 */
	private int mList_LimitSta = 0 ;
	private int mList_LimitEnd = 20 ;
 	/**
 	 * When true, addData puts rows from the end of cache before the current first row instead of
 	 * after the last row. Pull-up sets it false.
 	 */
 	private boolean isDown=false;

	// 设定适配器
	private void initPullToRefreshListView() {
	    mPullToRefreshListView = (PullToRefreshListView) getActivity().findViewById(R.id.productList_list);
	    mPullToRefreshListView.setOnRefreshListener(onListener2);	
	    mPullToRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉中");
	    mPullToRefreshListView.setMode(Mode.DISABLED); // 是否具备上下拉功能
	    mPullToRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("刷新中");  
	    mPullToRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("释放刷新");  
	    listView = mPullToRefreshListView.getRefreshableView();
	    listView.setDivider(getResources().getDrawable(R.color.bgcolor_windowbg));
	    listView.setDividerHeight(6); // 设置分割线
	    listView.setAdapter(initDataAndAdapter());
	}

	// 上拉下拉监听
	    PullToRefreshBase.OnRefreshListener2<ListView> onListener2 = new OnRefreshListener2<ListView>(){
	
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		}
		
		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Pull-up always continues downward, so new rows are appended after the last one.
			isDown = false;
			
			// The next page starts at the last row's "position", or at 0 when nothing is loaded
			// yet.
			mList_LimitSta =  (mProdList!=null && mProdList.size()!=0 ) ?
					 mProdList.get(mProdList.size()-1).getAsInteger("position") : 0;
			
			// isFirst false keeps the loaded rows. addData then appends, and the query method does
			// not reset the start.
			isFirst=false;
			new asyncTask().execute(mAsynctaskType);
		}
};
	
	// 初始化adapter 与数据
	private ListAdapter initDataAndAdapter(){
		if(mProdList==null){
			mProdList = new ArrayList<ContentValues>();
		}
		if(cache==null){
			cache =  new ArrayList<ContentValues>();
		}
		if(mAdapter==null){
			mAdapter =new ListAdapter(getActivity());
		}
		return mAdapter;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.product_list, container,false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		

		// The order matters. The handler must exist before any delayed message is posted, and the
		// views must be found before the progress view, the list and AutoSearchProduct use them.
		isDestroy = false;
		isFirst = true;
		initDelay();
		initView();
		
		initPullToRefreshListView();
		showProgress();
		mASP = new AutoSearchProduct(getActivity(),vProductSearch);
		mASP.setListener(this);
		// The instanceof test is also false when getArguments() returns null, so a fragment
		// without arguments keeps the default full-list type.
		if(getArguments() instanceof Bundle && getArguments().containsKey(PARAMS_FILTER)){
				mAsynctaskType = getArguments().getInt(PARAMS_FILTER);
				
				if(mAsynctaskType == ASYNCTASK_KEY_UNFIX)
					isFromParamFilterUnFix = true;
		}
		
		// Runs after the argument is read so the filter button's tag and label match the first
		// list to be loaded.
		setDefaultProductFilterIndex();
		
		// The first load runs through the handler 100 ms later instead of directly. productFilter
		// then starts the task of the filter set above.
		setInitListDelayMessage();
	}
	
	/**
	 * Looks the views up through the activity, so it needs onActivityCreated to have run. Each
	 * button gets its own Clicks instance, but all of them share the fragment's isClick flag.
	 */
	private void initView(){
		lProgress = (RelativeLayout)getActivity().findViewById(R.id.productList_progress);
		vProductFilter = (Button) getActivity().findViewById(R.id.productList_filter_product);
		vProductSearch = (EditText) getActivity().findViewById(R.id.productList_search_product);
		vScanning = (ImageView) getActivity().findViewById(R.id.productList_search_product_btn);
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

			// Delete-selected starts disabled. The row select handler enables it once mSelect is
			// not empty.
			vDeleteSelect.setClickable(false);
	}
	

	/**
	 * The handler from initDelay answers DELAYRUN_WHAT_INITLIST by calling productFilter.
	 */
	protected void setInitListDelayMessage(){
		setDelayMessage(DELAYRUN_WHAT_INITLIST,100);
	}
	
	protected void removeInitListMenuDelayMessage(){
		removeDelayMessage(DELAYRUN_WHAT_INITLIST);
	}

	/**
	 * Ends the click lockout started in Clicks after one second.
	 */
	private void setClickTrue(){
		setDelayMessage(DELAYRUN_WHAT_CLICK_TRUE,1000);
	}
	
	/**
	 * While a load runs, the progress view replaces the list. hideProgress in onPostExecute swaps
	 * them back.
	 */
	private void showProgress(){
		lProgress.setVisibility(View.VISIBLE);
		mPullToRefreshListView.setVisibility(View.GONE);
	}
	private void hideProgress(){
		lProgress.setVisibility(View.GONE);
		mPullToRefreshListView.setVisibility(View.VISIBLE);
	}
	

	/**
	 * Skips the refresh once the fragment is destroyed or detached, because background callbacks
	 * can arrive after that.
	 */
	private void adapterNotify(){
		if(!isDestroy && getActivity()!=null && mAdapter!=null){
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Maps mAsynctaskType to the filter tag and label that productFilter and initFilterSelect
	 * read. SEARCH and any unknown type map to "all".
	 */
	private void setDefaultProductFilterIndex(){
		int i =  Config._PM_FILTER_ALL;
		String filterName = getResources().getString(R.string.productList_filter_product_all);
		switch(mAsynctaskType){
			case ASYNCTASK_KEY_SEARCH:
				 i =  Config._PM_FILTER_ALL;
				 filterName = getResources().getString(R.string.productList_filter_product_all);
				break;
			case ASYNCTASK_KEY_UNFIX:
				 i =  Config._PM_FILTER_UNFIX;
				 filterName = getResources().getString(R.string.productList_filter_product_unfix);
				break;
			case ASYNCTASK_KEY_FIX:
				 i =  Config._PM_FILTER_FIX;
				 filterName = getResources().getString(R.string.productList_filter_product_fix);
				break;
			default:
				i =  Config._PM_FILTER_ALL;
				break;
		}	
		vProductFilter.setTag(i);
		vProductFilter.setText(filterName);
	}
	
	/**
	 * Reads the filter tag through its string form. A button with no tag counts as "all".
	 */
	private int getFilterIndex(){//获取筛选的
		int i =  Config._PM_FILTER_ALL;
		if(vProductFilter.getTag()!=null){
			i = Integer.valueOf(vProductFilter.getTag()+"");
		}
		return i;
	}
	
	private String getSerch(){//获取搜索字符串
		return vProductSearch.getText().toString().trim();

	}
	
	private void clearProductList(){
		if(mProdList!=null && mProdList.size()>0){
			mProdList.clear();
		}
	}
	
	/**
	 * Returns a new list in reverse order, so [a,b,c] gives [c,b,a]. A null or empty input gives
	 * an empty list, never null.
	 */
	private List<ContentValues> changeOrder(List<ContentValues> prodList){
		List<ContentValues> change = new ArrayList<ContentValues>();
		if(prodList instanceof List && prodList!=null && prodList.size()>0){

			for(int i=prodList.size()-1;i>=0;i--){
				change.add(prodList.get(i));
			}
			return change;
		}else{
			return change;
		}
	}
	
	//获取商品列表
	private void queryList(){
		if(!isDestroy){
			if(isFirst){
				mList_LimitSta = 0 ;
			}
			cache = new ArrayList<ContentValues>();
			DatabaseHelper dh = getDh();
			cache = 
			 ProductDetailJoinProductAttr.queryAllLimit(dh.getDb(),mList_LimitSta,mList_LimitEnd);
			dbDestory(dh);
		}
	}
	
	/**
	 * Runs in the full-list load before rows are shown. The adapter gets category text through
	 * ProductType.queryTypeStrs.
	 */
	private void queryTypeNames(){
		DatabaseHelper dh = getDh();
		ProductType.queryTypeNames(dh.getDb());
		dbDestory(dh);
	}
	
	/**
	 * Runs in the full-list load before rows are shown. The adapter gets unit text through
	 * CheapType.queryUnitStrs.
	 */
	private void queryUnitNames(){
		DatabaseHelper dh = getDh();
		CheapType.queryUnit(dh.getDb());
		dbDestory(dh);
	}
	
					/**
					 * 精确搜索产品
					 */
					private void searchProduct(){
						// Matches the trimmed search text against product code or name. No page
						// bounds are passed, so the result replaces the list in one piece.
						if(!isDestroy){
							if(isFirst){
								mList_LimitSta = 0 ;
							}
							cache = new ArrayList<ContentValues>();
							DatabaseHelper dh = getDh();
							cache =  ProductDetailJoinProductAttr.
								  queryByProdcodeOrProdname(dh.getDb(),getSerch());
							dbDestory(dh);
						}
				}
				
				/**
				 * 模糊搜索产品
				 */
				private void searchProductMohu(){
					// Same as searchProduct, but it calls queryLikeProdcodeOrProdname. It is
					// reached through ASYNCTASK_KEY_SEARCH_MOHU.
					if(!isDestroy){
						if(isFirst){
							mList_LimitSta = 0 ;
						}
						cache = new ArrayList<ContentValues>();
						DatabaseHelper dh = getDh();
						cache =  ProductDetailJoinProductAttr.
							  queryLikeProdcodeOrProdname(dh.getDb(),getSerch());
						dbDestory(dh);
					}
				}

	/**
	 * Loads every unfixed-price row at once. The paging start is reset but not used by this query.
	 */
	private void queryUnfixProduct(){
		if(!isDestroy){
			if(isFirst){
				mList_LimitSta = 0 ;
			}
			cache = new ArrayList<ContentValues>();
			DatabaseHelper dh = getDh();
			cache =  ProductDetailJoinProductAttr.queryUnFix(dh.getDb());
			dbDestory(dh);
		}
	}
	
	/**
	 * Loads every fixed-price row at once, with no paging bounds.
	 */
	private void queryFixProduct(){
		if(!isDestroy){
			if(isFirst){
				mList_LimitSta = 0 ;
			}
			cache = new ArrayList<ContentValues>();
			DatabaseHelper dh = getDh();
			cache =  ProductDetailJoinProductAttr.queryFix(dh.getDb());
			dbDestory(dh);
		}
	}
	
	/**
	 * Merges cache into mProdList for the full-list mode and numbers the rows. On a first load the
	 * list is cleared first.
	 */
	private void addData(){
		if(isFirst){
			clearProductList();
		}
		
		if(cache!=null && cache.size()>0){
			
			int isDownCount = 0 ;
			if(isDown)
				isDownCount = mProdList.get(0).getAsInteger("position");
			
				// The loop runs i from 1 to cache.size(), so cache.get(i-1) walks cache in order.
				// The isDown path uses cache.size()-i to walk it backward.
				for (int i = 1; i <= cache.size(); i++) {
					
					
					if(mProdList==null){
						mProdList = new ArrayList<ContentValues>();
					}
					
					ContentValues cv = cache.get(i-1);
					
					if(isDown){
						logE(TAG,"mProdList.get(0)."+"= "+mProdList.get(0).getAsInteger("position"));
						
						//请求返回的数据多出本地的数据
						if(isDownCount < i){
							logE(TAG,"从上部向下拉，请求数据or Left, depending on the scrolling direction.过多");
							break;
						}
						
						cv = cache.get(cache.size()-i);
						logE(TAG,"mProdList.get(0)."+"-1= "+(mProdList.get(0).getAsInteger("position")-1));
						
						cv.put("position", mProdList.get(0).getAsInteger("position")-1);
					}else{
						
						// Appended rows count on from the last row. An empty list with 3 cached
						// rows gives positions 1, 2 and 3, and a later page of 2 rows gives 4 and
						// 5.
						if(mProdList.isEmpty())
							cv.put("position", 1);//初始化
						else
						cv.put("position", mProdList.get(mProdList.size()-1).getAsInteger("position")+1);
					}
					
					mProdList.add(cv);
				}
			}
		
		logE(TAG,"mProdList.size = "+mProdList.size());
		// Drops the handed-over rows so the next query starts from a fresh cache.
		cache.clear();
		cache = null;
	}
	
	/**
	 * Runs after every load. A non-empty list enables delete-all. An empty one shows "no
	 * products", disables pulling and disables delete-all.
	 */
	private void tipsNoProduct(){//商品列表为空时提示可创建商品
		if(mProdList!=null && mProdList.size()>0){
			setOrangeBtnClickable(vDeleteAll,true);
		}else{
			showTips("没有商品");
			mPullToRefreshListView.setMode(Mode.DISABLED);
			setOrangeBtnClickable(vDeleteAll,false);
		}
	}
	
	/**
	 * Opens WindowActivity with the "ProductNew" class key. onActivityResult reloads the current
	 * filter when that screen returns extras.
	 */
	private void goNewProduct(){
		Intent intent=new Intent(getActivity(),WindowActivity.class);
		intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY" , "ProductNew");
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivityForResult(intent,_RESULT_NEW);
		getActivity().overridePendingTransition(R.anim.goin_right, 0);  
	}

	/**
	 * Marks the current filter in orange. Any tag other than fixed or unfixed highlights "all". A
	 * null tag highlights nothing.
	 */
	private void initFilterSelect(LinearLayout mSpinner){
		Button vAll = (Button) mSpinner.findViewById(R.id.productList_filter_product_all);
		Button vFix = (Button) mSpinner.findViewById(R.id.productList_filter_product_fix);
		Button vUnFix = (Button) mSpinner.findViewById(R.id.productList_filter_product_unfix);
		if(vProductFilter.getTag()!=null){
			int tag = (Integer) vProductFilter.getTag();
			if(tag == Config._PM_FILTER_FIX){
				vFix.setTextColor( getResources().getColor(R.color.text_orange));
			}else if(tag == Config._PM_FILTER_UNFIX){
				vUnFix.setTextColor( getResources().getColor(R.color.text_orange));
			}else{
				vAll.setTextColor( getResources().getColor(R.color.text_orange));
			}
		}
		vAll.setOnClickListener(new Clicks());
		vFix.setOnClickListener(new Clicks());
		vUnFix.setOnClickListener(new Clicks());
	}
	
	/**
	 * Builds a new focusable popup on each open. The transparent background together with
	 * outside-touchable lets a tap outside close it.
	 */
	private void showFilterWindow(){
		if(!isDestroy){

				LinearLayout mSpinner  = (LinearLayout) LayoutInflater.from(getActivity())
						.inflate(R.layout.product_list_filter_spinner, null);
				
			mFilterWindow = new PopupWindow(mSpinner, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			mFilterWindow.setAnimationStyle(R.style.PopupAnimation);
			mFilterWindow.setBackgroundDrawable(new ColorDrawable(0)); 
			mFilterWindow.setOutsideTouchable(true);	  	  
			mFilterWindow.setClippingEnabled(true);
			mFilterWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
			mFilterWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			
				initFilterSelect(mSpinner);
			// A y offset of minus the button height moves the drop-down up so it opens over the
			// filter button instead of below it.
			mFilterWindow.showAsDropDown(vProductFilter, 0, 0-vProductFilter.getHeight());
		}
	}
	
	/**
	 * Nulls the field so later calls do nothing until the popup is shown again.
	 */
	private void hideFilterWindow(){
		if(mFilterWindow!=null){
			mFilterWindow.dismiss();
			mFilterWindow = null;
		}
	}
	
	/**
	 * Reloads from the first page the list of the filter tag set: all, fixed-price or the others.
	 */
	private void productFilter(){
		int i = getFilterIndex();
		isFirst = true;
			new asyncTask().execute(i == Config._PM_FILTER_FIX ? ASYNCTASK_KEY_FIX
					: i == Config._PM_FILTER_UNFIX ? ASYNCTASK_KEY_UNFIX : ASYNCTASK_KEY_GETLIST);
	}
	
	/**
	 * The tag is the Bundle set in getView with the product code and serial number. It is passed
	 * to the edit screen as its parameter. A view without a tag does nothing.
	 */
	private void goEditProduct(View v){
		if(v.getTag()!=null){
			Bundle tag = (Bundle) v.getTag();
			Intent intent=new Intent(getActivity(),WindowActivity.class);
			intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY",  "ProductEdit");
			intent.putExtra("com.solritro.food.pages.WindowActivity.PARAMETER",  tag);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivityForResult(intent,_RESULT_EDIT);
			getActivity().overridePendingTransition(R.anim.goin_right, 0);  
		}
	}
	
	/**
	 * "-1" for both code and serial number is the marker updateDelete reads as "clear every local
	 * product table". The server gets it as a single item.
	 */
	private void deleteAllProduct(){
		deleteProductThread("-1","-1");
	}
	
	/**
	 * Joins the codes and serial numbers of the listed rows into two comma lists in the same
	 * order, so the i-th code pairs with the i-th serial number. For example, rows (A,1) and (B,2)
	 * give "A,B" and "1,2". An empty list sends nothing.
	 */
	private void deleteFilterAllProduct(){
		if(mProdList!=null && mProdList.size()>0){
			StringBuilder codeBuilder = new StringBuilder();
			StringBuilder snBuilder = new StringBuilder();
			for(int i=0,len=mProdList.size();i<len;i++){
				String prodcode = mProdList.get(i).getAsString("pd_prodcode");
				String prodsn = mProdList.get(i).getAsString("pd_prodsn");
				codeBuilder.append((i>0?",":"")+prodcode);
				snBuilder.append((i>0?",":"")+prodsn);
			}
			deleteProductThread(codeBuilder.toString(),snBuilder.toString());
		}
	}
	
	/**
	 * Builds the paired comma lists from the selection. The map's order is arbitrary, but both
	 * builders are filled in the same pass, so the pairs stay aligned.
	 */
	private void deleteSelectProduct(){
		if(mSelect!=null && mSelect.size()>0){
			StringBuilder codeBuilder = new StringBuilder();
			StringBuilder snBuilder = new StringBuilder();
			Set<String> keys = mSelect.keySet();
			int n = 0;
			for(String str:keys){
				String prodcode = mSelect.get(str).getAsString("pd_prodcode");
				String prodsn =  mSelect.get(str).getAsString("pd_prodsn");
				codeBuilder.append((n>0?",":"")+prodcode);
				snBuilder.append((n>0?",":"")+prodsn);
				n++;
			}
			deleteProductThread(codeBuilder.toString(),snBuilder.toString());
		}else{
			mPrompt=new Prompt(getActivity(), vNew).
    		setSureButton(getResources().getString(R.string.confirm), null)
    		.setText("请先选中要删除的商品").show();
		}
		
	}
	
	/**
	 * Deletes the detail rows first and the base info only if that worked. Attribute and warehouse
	 * deletes run last and do not change the result. A false result makes updateDelete roll back
	 * the whole transaction.
	 */
	private ResultClass updateDeleteAll(SQLiteDatabase db, ResultClass rc, String freshtime) {
		boolean isDelDetail = ProductDetail.delete(db);
		if (!isDelDetail) {
			rc.result = false;
			rc.mesg = "云端商品已经删除，本地删除商品信息失败。";
		} else {
			boolean isDelBaseInfo = ProductBaseInfo.delete(db);
			if (!isDelBaseInfo) {
				rc.result = false;
				rc.mesg = "云端商品已经删除，本地删除商品基础信息失败。";
			} else {
				ProductAttr.delete(db);
				Warehouse.delete(db);//删除商品仓位信息
			}
		}
		return rc;
	}
	
	/**
	 * Same order as updateDeleteAll, but for one code and serial number pair.
	 */
	private ResultClass updateDeleteItem(SQLiteDatabase db, ResultClass rc, String prodcode, String prodsn, String freshtime) {
		boolean isDelDetail = ProductDetail.deleteByProdcodeAndProdsn(db, prodcode , prodsn);
		if (!isDelDetail) {
			rc.result = false;
			rc.mesg = "云端商品已经删除，本地删除商品信息失败。";
		} else {
			boolean isDelBaseInfo = ProductBaseInfo.deleteByProdcodeAndProdsn(db, prodcode, prodsn);
			if (!isDelBaseInfo) {
				rc.result = false;
				rc.mesg = "云端商品已经删除，本地删除商品基础信息失败。";
			} else {
				ProductAttr.deleteByProdcodeAndProdsn(db, prodcode, prodsn);
				Warehouse.deleteByProdcodeAndProdsn(db, prodcode, prodsn);
			}
		}
		return rc;
	}
	
	/**
	 * Runs every local delete in one transaction and commits only when rc.result is still true, so
	 * a failure on any item leaves all local rows in place.
	 */
	private ResultClass updateDelete(ResultClass rc,String prodcode,String prodsn,String freshtime) {
		DatabaseHelper dh = getDh();
		dh.getDb().beginTransaction();

		if (prodcode.equals("-1") && prodsn.equals("-1")) {
			rc = updateDeleteAll(dh.getDb(), rc, freshtime);
		} else {
			// More than one pair is sent as comma lists and split into parallel arrays. For
			// example, "A,B" and "1,2" delete (A,1) and then (B,2), stopping at the first failure.
			// A single pair has no comma and is deleted directly.
			if (prodsn.indexOf(",") != -1) {
				String[] codes = prodcode.split("\\,");
				String[] sns = prodsn.split("\\,");
				for (int i = 0, len = sns.length; i < len; i++) {
					rc = updateDeleteItem(dh.getDb(), rc, codes[i], sns[i], freshtime);
					if (!rc.result)
						break;
				}
			} else {
				rc = updateDeleteItem(dh.getDb(), rc, prodcode, prodsn, freshtime);
			}
		}
			if(rc.result)
				dh.getDb().setTransactionSuccessful();
			
		dh.getDb().endTransaction();
		dbDestory(dh);
		return rc;
	}
	/**
	 * 连接服务器删除商品，成功后删除本地数据
	 */
	private ResultClass deleteProduct(String prodcode,String prodsn){
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg 	  = "删除商品成功";
		//---获取登陆信息
		Bundle loginInfo = UserAuth.getLoginInfo();
		
		JSONObject jsonObject = new JSONObject();
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		String json = null;
		try {
			jsonObject.put("APPVERSION",versioncode+"_"+versionname);
			jsonObject.put("APPOS","android_pad_food");
			jsonObject.put("OPER",loginInfo.getString("user"));//当前操作的user
			jsonObject.put("DEVICEID",loginInfo.getString("deviceid"));//设备ID
			jsonObject.put("PD_MERCHANTID",loginInfo.getInt("merchantid"));//商家ID
			jsonObject.put("PD_STOREID",loginInfo.getInt("storeid"));//分店ID

			// The same code and serial number lists go into the ATTR array, one object per index.
			// The "-1" marker becomes a single item.
			String[] codes = prodcode.split("\\,");
			String[] sns = prodsn.split("\\,");
			JSONArray jsonArray = new JSONArray();
			for(int i=0;i<codes.length;i++){
				JSONObject itemObject=new JSONObject();
				itemObject.put("PD_PRODCODE",codes[i]);
				itemObject.put("PD_PRODSN",sns[i]);
				jsonArray.put(itemObject);
			}
			jsonObject.put("ATTR",jsonArray);
			json = jsonObject.toString();
			Log.e(TAG, "deleteProduct json = "+json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(json!=null){
			//----向系统层服务器发送json
			String act = "delProd" ;
			// The signature is computed over the plain JSON before it is URL-encoded for the GET
			// query string.
			String sign = Function.getSign(act, json);
			try {
				json=URLEncoder.encode(json,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
			String[] res = HttpConnect.httpClientGet(urlStr);
			// If the fragment was destroyed during the request, the result is returned as set at
			// the start and no local delete runs.
			if(isDestroy){
				return rc;
			}
			// res[0] equal to 1 marks a completed request. Anything else is reported as a
			// connection failure.
			if(Integer.valueOf(res[0])!=1){
				rc.result = false;
				rc.mesg   = "删除商品失败(连接失败)";
				
			}else{
			
				Bundle http = JsonParser.parseHttpRes(res[1]);
				int state = http.getInt("state");
				if(state!=1){//删除失败
					rc.result = false;
					rc.mesg=http.getString("mesg");
					// An empty server message is replaced with a generic data-format error text.
					rc.mesg = rc.mesg.equals("")  ? "删除商品失败,数据格式错误." : rc.mesg;
				}else{
					
					String freshtime = null;
					try {
						// The server message is read as JSON to take pt_freshtime when present. A
						// parse error only leaves freshtime null and the local delete still runs.
						JSONObject jsonObj = new JSONObject(http.getString("mesg"));
						if (jsonObj.has("pt_freshtime")) {
							freshtime = jsonObj.getString("pt_freshtime");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					rc = updateDelete(rc,prodcode,prodsn,freshtime);
				}
			}
		}else{
			rc.result = false;
			rc.mesg   = "删除商品失败(数据解析异常)";
		}
		
		return rc;
	}
	
	/**
	 * Shows a blocking "deleting" overlay, runs deleteProduct off the UI thread, and posts the
	 * result back with runOnUiThread. Success reloads the current list type from its first page.
	 */
	private void deleteProductThread(final String prodcode,final String prodsn){
		if(!isDestroy){
			mLoading =new Loading(getActivity(),vNew);
			mLoading.setText("正在删除");
			mLoading.show();
			Thread thread = new Thread(){
				public void run(){
					if(!isDestroy){
						final ResultClass rc = deleteProduct(prodcode,prodsn);
						if(rc.result){
							// A successful delete empties the selection before the UI update, so
							// the button state computed afterwards reflects that.
							if(mSelect!=null){
								mSelect.clear();
							}
						}
					  if(!isDestroy){
						   getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(!isDestroy){
									removeLoading();
									if(rc.result){
										showTips(rc.mesg);
										isFirst=true;
										new asyncTask().execute(mAsynctaskType);//刷新
							
										setOrangeBtnClickable(vDeleteSelect,mSelect!=null && mSelect.size()>0);
									}else{
										mPrompt=new Prompt(getActivity(), vNew).
										setSureButton(getResources().getString(R.string.confirm), null)
										.setText(rc.mesg).show();
									}
								}
							}
							
							});
					   }
					}
				}
			};
			thread.start();
		}
		
	}		
	
	/**
	 * Toggles one row in the selection by serial number. Rows that share a serial number share one
	 * entry.
	 */
	private void autoSelect(String prodsn,ContentValues cv){
		if(!isDestroy){
			if(mSelect==null){
				mSelect = new HashMap<String,ContentValues>();
			}
			if(mSelect.containsKey(prodsn)){
				mSelect.remove(prodsn);
			}else{
				mSelect.put(prodsn, cv);
			}
		}
	}
	
	/**
	 * One handler for the toolbar, the filter popup and the search button. A click is ignored
	 * while an earlier one is still inside its one-second lockout. Any loading overlay and the
	 * soft keyboard are closed before the action.
	 */
	private class Clicks implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(!isDestroy && isClick){
				isClick = false;
				setClickTrue();
				removeLoading();
				closeShoftInputMode();
				switch(v.getId()){
					case R.id.productList_new:
						goNewProduct();
						break;
					case R.id.productList_delete_select:
						mPrompt=new Prompt(getActivity(), vNew).setSureButton(
								getResources().getString(R.string.confirm),
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												deleteSelectProduct();
											}
									  }
								).setCloseButton(getResources().getString(R.string.close), null)
								.setText(getResources().getString(R.string.productList_delete_tips)).show();
						break;
					case R.id.productList_delete_all:
						mPrompt=new Prompt(getActivity(), vNew).setSureButton(
								getResources().getString(R.string.confirm),
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												
												// In the full-list mode the marker wipe clears every
												// product. In a filtered or searched list only the
												// rows currently shown are deleted.
												if(mAsynctaskType!=ASYNCTASK_KEY_GETLIST){
													deleteFilterAllProduct();
												}else{
													deleteAllProduct();
												}
											}
									  }
								).setCloseButton(getResources().getString(R.string.close), null)
								.setText(getResources().getString(R.string.productList_delete_tips)).show();
						break;
					case R.id.productList_filter_product:
						showFilterWindow();
						break;
					case R.id.productList_search_product_btn:
						// The search button does nothing with empty text. Otherwise it runs an
						// exact search from the first page.
						if(!getSerch().equals("")){
							isFirst = true;
							new asyncTask().execute(ASYNCTASK_KEY_SEARCH);
						}
						break;
					case R.id.productList_filter_product_all:
						// Every filter choice clears the selection and closes the popup. The list
						// is reloaded only when the chosen filter differs from the current tag.
						mSelect.clear();
						hideFilterWindow();
						if(vProductFilter.getTag()!=null &&
								Integer.valueOf(vProductFilter.getTag()+"")!= Config._PM_FILTER_ALL){
							vProductFilter.setTag(Config._PM_FILTER_ALL);
							vProductFilter.setText(getResources().getString(R.string.productList_filter_product_all));
							productFilter();
						}
						break;
					case R.id.productList_filter_product_unfix:
						mSelect.clear();
						hideFilterWindow();
						if(vProductFilter.getTag()!=null&&
								Integer.valueOf(vProductFilter.getTag()+"")!= Config._PM_FILTER_UNFIX){
							vProductFilter.setTag(Config._PM_FILTER_UNFIX);
							vProductFilter.setText(getResources().getString(R.string.productList_filter_product_unfix));
							productFilter();
						}
						break;
					case R.id.productList_filter_product_fix:
						mSelect.clear();
						hideFilterWindow();
						if(vProductFilter.getTag()!=null&&
								Integer.valueOf(vProductFilter.getTag()+"")!= Config._PM_FILTER_FIX){
							vProductFilter.setTag(Config._PM_FILTER_FIX);
							vProductFilter.setText(getResources().getString(R.string.productList_filter_product_fix));
							productFilter();
						}
						break;
				}
			}
		}
	}
	
	
	//列表适配
	public class ListAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		private Context mContext;
		/**
		 * Currency sign read once from resources and put before each price.
		 */
		private String mMoneySign = "";//金额符号
		public ListAdapter(Context context){
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			mMoneySign = getActivity().getResources().getString(
					R.string.tv_money_sign);
		}
		
		@Override
		public int getCount() {
			return mProdList!=null ? mProdList.size():0;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			if(!isDestroy && mProdList!=null){
				ViewHolder holder;
				// Recycles row views. The holder keeps the looked-up child views in the view's tag
				// so later binds skip findViewById.
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.product_list_item, null);
					holder.vMain = (LinearLayout) convertView.findViewById(R.id.productList_product_main);
					
					holder.vCheck = (CheckBox) convertView.findViewById(R.id.productList_product_checked);
					holder.vSelect = (Button) convertView.findViewById(R.id.productList_product_select);
									holder.vCode=(TextView) convertView.findViewById(R.id.productList_product_prodcode);
					holder.vName = (TextView) convertView.findViewById(R.id.productList_product_prodname);
					holder.vPrice = (TextView) convertView.findViewById(R.id.productList_product_sellprice);
					holder.vProductUnit = (TextView) convertView.findViewById(R.id.productList_product_unit);
					holder.vProductCategory = (TextView)convertView.findViewById(R.id.productList_product_category);
					holder.vGoin = (Button) convertView.findViewById(R.id.productList_product_goin);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				
				if(mProdList!=null && mProdList.size()>position){
					final ContentValues cv = mProdList.get(position);
					final String prodsn=cv.getAsString("pd_prodsn");
					final String prodcode = cv.getAsString("pd_prodcode")+"";
					String prodname = cv.getAsString("pd_prodname")+"";
					prodname = prodname.trim();
					int fixprice = cv.getAsInteger("pd_fixprice");
					double zhekou = cv.getAsDouble("pd_discount");
					double sellPrice = cv.getAsDouble("pd_sellprice");
					// A row with pd_fixprice 0 shows "--". Otherwise it shows the sign and
					// DoubleMethod.mul of the sell price and discount, formatted with two
					// decimals, so a value of 10 shows as "10.00".
					String s = fixprice==0 ? "--":mMoneySign+" "+
							new DecimalFormat("0.00").format(DoubleMethod.mul(sellPrice,zhekou));
					
					
					// Unit and category are stored as integer ids and turned into display text
					// here on every bind.
					int mUnit = cv.getAsInteger("pd_unit");
					String mProductUnit =CheapType.queryUnitStrs(mUnit);
					int mCategory = cv.getAsInteger("pd_prodtype");
					String mProductCategory =ProductType.queryTypeStrs(mCategory);
					
					holder.vProductUnit.setText(mProductUnit);
					holder.vProductCategory.setText(mProductCategory);
					
					holder.vCode.setText(getCharSequenceUnNull(prodcode,holder.vCode));
					holder.vName.setText(prodname);
					holder.vPrice.setText(s);
					// The code and serial number travel on the go-in button's tag. The row click
					// reads them back through goEditProduct.
					Bundle tag = new Bundle();
					tag.putString(ProductEdit.PARAMS_PRODCODE, prodcode);
					tag.putString(ProductEdit.PARAMS_PRODSN, prodsn);
					Button goIn = (Button) holder.vMain.findViewById(R.id.productList_product_goin);
					goIn.setTag(tag);
					
					holder.vMain.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Button goIn = (Button) ((LinearLayout)v).findViewById(R.id.productList_product_goin);
							goEditProduct(goIn);
						}
					});

						//重置选中状态
						holder.vCheck.setChecked(false);
						// Recycled rows may still be checked from an earlier item. The box is
						// therefore reset to unchecked first and rechecked from mSelect. The
						// position is stored for the bounds test in the click handler.
						holder.vSelect.setTag(position);
						if(mSelect!=null && mSelect.containsKey(prodsn)){
							holder.vCheck.setChecked(true);
						}
						holder.vSelect.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(v.getTag()!=null){
									int position = (Integer) v.getTag();
									// Accepts the click only while the stored position is still
									// inside the current list, then toggles the selection, updates
									// delete-selected and redraws the rows.
									if(position >= 0 && position < mProdList.size()){
										autoSelect(prodsn,cv);
										setOrangeBtnClickable(vDeleteSelect,(mSelect!=null 
												&& mSelect.size()>0));
										
										adapterNotify();
									}
								}
							}
						});
						// A long press asks for confirmation and then deletes only this row's code
						// and serial number pair.
						holder.vMain.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
									mPrompt=new Prompt(getActivity(), vNew).setSureButton(
											getResources().getString(R.string.confirm),
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {
														deleteProductThread(prodcode,prodsn);
												}
										  }
									).setCloseButton(getResources().getString(R.string.close), null)
									.setText(getResources().getString(R.string.productList_delete_tips)).show();
								// Returning true consumes the long press, so the row click does
								// not also fire after the prompt opens.
								return true;
							}
						});
				}
			}
			return convertView;
		}
		
		/**
		 * Child views of one recycled row, kept in the row view's tag.
		 */
		public final class ViewHolder{
			public LinearLayout vMain;
			public 		TextView vCode;
			public 		TextView vName;
			public 		TextView vPrice;
			public 		TextView vProductUnit;
			public 		TextView vProductCategory;
			public 		Button vGoin;
			
			public Button vSelect;
			public CheckBox vCheck;
		}
	}
	
	/**
	 * The handler is created on the UI thread in onActivityCreated, so its messages run there.
	 * Messages that arrive after destruction are ignored.
	 */
	private void initDelay(){
		mDelay = new Handler(){
			@Override
			public void handleMessage(Message msg){
				if(!isDestroy){
					switch(msg.what){
						case DELAYRUN_WHAT_INITLIST:
							productFilter();
							break;
						case DELAYRUN_WHAT_LIST:
							new asyncTask().execute(ASYNCTASK_KEY_GETLIST);
							break;
						case DELAYRUN_WHAT_CLICK_TRUE:
							isClick = true;
							break;
					}
				}
			}
		};
	}
	
	@Override
	public void onActivityResult(int reqCode, int resCode,Intent data) {
		// Cancelled results are ignored. The new and edit screens trigger a reload of the current
		// filter only when they return extras.
		if(!isDestroy && resCode!=Activity.RESULT_CANCELED ){
			if(_RESULT_CHECK == reqCode){
				if(data.getExtras()!=null){
					adapterNotify();
				}
			}else if(_RESULT_NEW == reqCode || _RESULT_EDIT == reqCode){
				if(data.getExtras()!=null){
						productFilter();
				}
			}else if(_RESULT_SCANNER == reqCode){
				// A scan result is put into the search box, fully selected, and then searched for
				// exactly from the first page. Blank or missing values do nothing.
				String s = "";
				if(data.hasExtra("value"))
					s=data.getStringExtra("value").trim();
				if(s.length()>0){
					vProductSearch.requestFocus();
					mASP.setTextNoWather(""+s,true);
					Selection.selectAll(vProductSearch.getText());
					isFirst = true;
					new asyncTask().execute(ASYNCTASK_KEY_SEARCH);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// The flag is set first so worker threads, tasks and handler messages that are still
		// running stop touching the views.
		isDestroy = true;
		if(cache!=null){
			cache.clear();
		}
		if(mProdList!=null){
			mProdList.clear();
		}
		super.onDestroy();
	}
	
	/**
	 * Does the database query for one list type off the UI thread and applies it on the UI thread.
	 * Only the full-list type goes through addData; every other type makes cache the new
	 * mProdList.
	 */
	private class asyncTask extends AsyncTask<Integer,Integer,Bundle>{
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("result",true);
			// If the fragment is gone before the query, the bundle has no "what" key.
			// onPostExecute then reads -1 and changes nothing.
			if(!isDestroy && getActivity() != null){
				switch(params[0]){
					case ASYNCTASK_KEY_GETLIST:
						bundle.putInt("what",ASYNCTASK_KEY_GETLIST);
						queryList();
						queryTypeNames();//产品分类
						queryUnitNames();
						break;
					case ASYNCTASK_KEY_SEARCH:
						bundle.putInt("what",ASYNCTASK_KEY_SEARCH);
						if(!getSerch().equals("")){
							searchProduct();
						}
						break;
					case ASYNCTASK_KEY_SEARCH_MOHU:
								bundle.putInt("what",ASYNCTASK_KEY_SEARCH_MOHU);
								searchProductMohu();
								break;
					case ASYNCTASK_KEY_UNFIX:
						bundle.putInt("what",ASYNCTASK_KEY_UNFIX);
						queryUnfixProduct();
						break;
					case ASYNCTASK_KEY_FIX:
						bundle.putInt("what",ASYNCTASK_KEY_FIX);
						queryFixProduct();
						break;
				}
			}
			return bundle;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
		}
		
		@Override
		protected void onPostExecute(Bundle res) {
			if(!isDestroy && getActivity() != null){
				mPullToRefreshListView.onRefreshComplete();
				// Pulling is turned off after every load and turned on again below only for a full
				// list that starts at position 1.
				mPullToRefreshListView.setMode(Mode.DISABLED);//默认不具备上下拉功能;

				removeLoading();
				hideProgress();
				int what = res.containsKey("what") ? res.getInt("what") : -1;
				switch(what){
					case ASYNCTASK_KEY_GETLIST:
						mAsynctaskType = ASYNCTASK_KEY_GETLIST;
						addData();
						adapterNotify();
						
						if(mProdList!=null &&!mProdList.isEmpty()&&mProdList.get(0).getAsInteger("position")==1)
						{
							logE(TAG, "坐标==1");
							mPullToRefreshListView.setMode(Mode.PULL_FROM_END);
						}
						tipsNoProduct();
					break;
					case ASYNCTASK_KEY_SEARCH:
						mAsynctaskType = ASYNCTASK_KEY_SEARCH;
						mProdList = cache;
						adapterNotify();
						vProductFilter.setTag(Config._PM_FILTER_ALL);
						vProductFilter.setText(getResources().getString(R.string.productList_filter_product_all));
						tipsNoProduct();
					break;
					case ASYNCTASK_KEY_UNFIX:
						mAsynctaskType = ASYNCTASK_KEY_UNFIX;
						if(!isDestroy){
							mProdList = cache;
							adapterNotify();
							vProductFilter.setTag(Config._PM_FILTER_UNFIX);
							vProductFilter.setText(getResources().getString(R.string.productList_filter_product_unfix));
							// While the UNFIX argument flag is set, the empty tip is not shown. An
							// empty result clears the flag and switches to the full list through
							// productFilter.
							if(!isFromParamFilterUnFix)
								tipsNoProduct();
							else if(mProdList==null || mProdList.size()==0){
								isFromParamFilterUnFix = false;
								
								mAsynctaskType = ASYNCTASK_KEY_GETLIST;
								vProductFilter.setTag(Config._PM_FILTER_ALL);
								vProductFilter.setText(getResources().getString(R.string.productList_filter_product_all));
								productFilter();
							}
						}
					break;
					case ASYNCTASK_KEY_FIX:
						mAsynctaskType = ASYNCTASK_KEY_FIX;
						if(!isDestroy){
							mProdList = cache;
							adapterNotify();
							vProductFilter.setTag(Config._PM_FILTER_FIX);
							vProductFilter.setText(getResources().getString(R.string.productList_filter_product_fix));
							tipsNoProduct();
						}
					break;
					case ASYNCTASK_KEY_SEARCH_MOHU:
								mAsynctaskType = ASYNCTASK_KEY_SEARCH_MOHU;
								if(!isDestroy){
									mProdList = cache;
									adapterNotify();
									vProductFilter.setTag(Config._PM_FILTER_ALL);
									vProductFilter.setText(getResources().getString(R.string.productList_filter_product_all));
									tipsNoProduct();
								}
							break;
				}
			}
		}
	}

	@Override
	public void onAutoSearchElebalanceProductItemSelected(String prodcode) {
		if(!isDestroy && !prodcode.equals("")){
			isFirst = true;
			closeShoftInputMode();
			new asyncTask().execute(ASYNCTASK_KEY_SEARCH);
		}
	}
	@Override
	public void onAutoSearchProductItemSelected(String prodcode,String prodsn) {
		if(!isDestroy && !prodcode.equals("")){
			isFirst = true;
			closeShoftInputMode();
			new asyncTask().execute(ASYNCTASK_KEY_SEARCH);
		}
	}
	@Override
	public void onAutoSearchProductItemSelected(String prodcode) {
		if(!isDestroy && !prodcode.equals("")){
			isFirst = true;
			closeShoftInputMode();
			new asyncTask().execute(ASYNCTASK_KEY_SEARCH);
		}
	}
	@Override
	public void onAutoSearchProductTextChange(String text) {
		if(!isDestroy && text.equals("")){
			closeShoftInputMode();
			isFirst = true;
			new asyncTask().execute(ASYNCTASK_KEY_GETLIST);
		}
	}
	@Override
	public void onAutoSearchNoProduct(String prodcode) {
	}
	@Override
	public void onAutoSearchProductError(String mesg) {
	}

}
