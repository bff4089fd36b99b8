/*
 * Shows sale materials from the database as a horizontal pager of grid pages, each holding a fixed
 * number of items, and reports page changes, load completion and item clicks to the hosting
 * activity through SaleCenterMaterialWallListener. After the view is ready, a delayed handler
 * message starts a background thread that queries the materials into mMaterialList and
 * mMaterialCount. A UI-thread runnable then builds one GridView page per slice in addViewMaterial
 * and refreshes GuidePageAdapter. A type change from SaleCenter clears the pages and runs the same
 * query-then-build sequence filtered by type. Page size, page count, material count and type live
 * in static fields reset in onDestroyView, and isDestroy is checked at each asynchronous step so
 * work arriving after destruction is dropped.
 */
package com.solritro.food.pages;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.util.LruCache;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.sql.MaterialDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered with SaleCenter in onActivityCreated, so type changes chosen there arrive in
 * onMaterialTypeChange.
 */
public class SaleCenterMaterialWall extends BasicFragment implements SaleCenterMaterialTypeChangerListener {

	private final String TAG = "SaleCenterMaterialWall";
	/*适配器*/
	private GuidePageAdapter mAdapter;
	private GestureDetector gestureDetector;//手势
	private SaleCenterMaterialWallListener mSaleCenterMaterialWallListener;
	private LayoutInflater inflater;
	
	/**
	 * Index of the selected page; set by onPageSelected, reset to 0 on a type change, and compared
	 * with the last page index in onFling.
	 */
	private int currPage = 0;
	// 存储原料Item
	private List<ContentValues> mMaterialList;

	/**
	 * Static, so these cached values are shared by all instances; zero means not yet computed, and
	 * onDestroyView sets all four back to zero so the next view recomputes them.
	 */
	private static int mPageItemCount = 0;
	private static int mPageCount = 0;
	private static int mMaterialCount = 0;
	private static int mMarterialType = 0;
	
	/**
	 * Select which query the background thread runs and which UI step follows it.
	 */
	private final static int ASYNCTASK_KEY_QUERYMATERIALCOUNT = 0;
	private final static int ASYNCTASK_KEY_QUERYTYPEMATERIAL = 1;
	
	private String mMoneySign = "";

	/*延时*/
	private final static int DELAYRUN_TIME_INITPAGER = 500;
	private static final int DELAYRUN_TIME_DEFAULT = 500;//默认的runnable延时为0.5s
	
	private final static int DELAYRUN_WHAT_INITPAGER = 0 ;
	
	// 所有ViewPager页数组
	private ArrayList<View> pageViews;

	private ViewPager viewPager;// 页卡内容
	
	private RelativeLayout lProgressRoot;
	private TextView vItemCount;

	/**
	 * Set in onDestroyView and checked by the handler, the thread, the UI runnable and the
	 * listeners, so late work does nothing once the view is gone.
	 */
	private Boolean isDestroy = false;
	
	private void initDelay(){
		// Created in onActivityCreated, so it handles messages on the main thread; the init
		// message starts the unfiltered material query unless the view was destroyed during the
		// delay.
		mDelay = new Handler(){
			public void handleMessage(Message msg) {
				if(!isDestroy){
					switch (msg.what) {
						case DELAYRUN_WHAT_INITPAGER:
							new ThreadTask(ASYNCTASK_KEY_QUERYMATERIALCOUNT,null);
							break;
					}
				}
			}
		};
	}
	
	public SaleCenterMaterialWall() {
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sale_center_material_wall_list,
				container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		// initDelay and initView must run before showProgress and setInitPagerDelayMessage, which
		// use the progress view and the handler they set up.
		initDelay();
		initView();
		
		showProgress();
		
		// The listener is optional; without it page, load and click events are not reported.
		if (getActivity() instanceof SaleCenterMaterialWallListener) {
			mSaleCenterMaterialWallListener = (SaleCenterMaterialWallListener)getActivity();
		}
		if(getActivity() instanceof SaleCenter){
			((SaleCenter)getActivity()).setSaleCenterMaterialTypeChangerListener(this);
		}

		inflater = getActivity().getLayoutInflater();

		// 设置手势
		gestureDetector = new GestureDetector(getActivity(),
				new MyOnGestureListener());
		
		// 初始化adapter
		mAdapter = new GuidePageAdapter();
		viewPager.setAdapter(mAdapter);
		viewPager.setOnPageChangeListener(new GuidePageChangeListener());

		// 延时加载原料列表到viewpager
		setInitPagerDelayMessage();
	}
	
	/**
	 * 初始化控件
	 * */
	private void initView(){
		// Views are found through the activity, so this needs the fragment's layout attached,
		// which holds by onActivityCreated.
		lProgressRoot = (RelativeLayout)getActivity().findViewById(R.id.saleCenter_materialWall_progressRoot);
		vItemCount = (TextView)getActivity().findViewById(R.id.saleCenter_materialWall_pageitem_count);
		viewPager = (ViewPager)getActivity().findViewById(R.id.saleCenter_materialWall_pager);
		mMoneySign = getResources().getString(R.string.tv_money_sign);
	}
	
	/**
	 * 显示进度
	 * */
	private void showProgress(){
		lProgressRoot.setVisibility(View.VISIBLE);
	}
	/**
	 * 隐藏进度
	 * */
	private void hideProgress(){
		lProgressRoot.setVisibility(View.GONE);
	}
	
	/**
	 * 设置延时加载Adapter
	 * */
	private void setInitPagerDelayMessage(){
		setDelayMessage(DELAYRUN_WHAT_INITPAGER, DELAYRUN_TIME_INITPAGER);
	}
	
	/**
	 * get item count per page 
	 * 页中的item数量
	 * @return int item count per page
	 * */
	private int getPageItemCount(){
		// Read once from the text of a layout TextView and cached; for text "12" each page holds
		// 12 items. If the text is not a valid integer the value stays 0 and the read is retried
		// on the next call.
		if(mPageItemCount<=0){
			String countStr = vItemCount.getText().toString().trim();
			if(ValidData.validInt(countStr)){
				mPageItemCount	= Integer.valueOf(countStr);
			}
		}
		return mPageItemCount;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * 查询原料数量
	 * */
	private void queryMaterialCount(){
		// Runs on the ThreadTask background thread; the list stays in mMaterialList for getView,
		// and only its size is stored here.
		mMaterialCount = queryMaterialList().size();
		logE(TAG,"queryMaterialCount mMaterialCount = "+mMaterialCount);
	}
	/**
	 * 获取原料列表
	 * @return List<ContentValues> marterial
	 * */
	private List<ContentValues> queryMaterialList() {
		// The helper is released right after the query while the returned list stays in use.
		DatabaseHelper dh = getDh();
		mMaterialList = MaterialDetail.querySimpleSales(dh.getDb());
		dbDestory(dh);
		logE(TAG,"queryMaterialList mMaterialList = " + mMaterialList);
		return mMaterialList;
	}
	/**
	 * 查询原料数量
	 * */
	private void queryMaterialCount(int materialType){
		mMaterialCount = queryMaterialList(materialType).size();
	}
	
	/**
	 * 获取原料列表
	 * @param materialType 原料类型
	 * @return List<ContentValues> marterial
	 * */
	private List<ContentValues> queryMaterialList(int materialType) {
		DatabaseHelper dh = getDh();
		mMaterialList = MaterialDetail.querySimpleSales(dh.getDb(),materialType);
		dbDestory(dh);
		logE(TAG,"queryMarterialList mMaterialList = " + mMaterialList);
		return mMaterialList;
	}
	
	/**
	 * 设置页面个数
	 * */
	private void setPageCount(){
		// Rounds up so a partial last page still counts: 25 materials at 12 per page gives
		// ceil(2.08) = 3 pages, and 0 materials gives 0 pages.
		mPageCount = (int) Math.ceil((double)mMaterialCount/getPageItemCount());
	}
	/**
	 * get pagecount
	 * 
	 * @return int pagecount
	 * */
	private int getPageCount(){
		// Computed lazily only while the cached value is not positive, which is how the initial
		// load gets its count; the type-change path calls setPageCount directly so a new filter
		// replaces the old value.
		if(mPageCount<=0){
			setPageCount();				
		}
		return mPageCount ;
	}

	private void addViewMaterial() {
		// Any of the caught exceptions ends page building silently, leaving pageViews with the
		// pages added before it.
		try {
			// Replaces any earlier page list; the argument is only an initial capacity.
			pageViews = new ArrayList<View>(mMaterialCount);
			// 分页获取数据，并填充viewPager
			int pageCount = getPageCount();
			for (int i = 0; i < pageCount; i++) {
				LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.sale_center_material_wall_gridview, null);
				GridView vGridView = (GridView) layout.findViewById(R.id.saleCenter_materialWall_item);

				// 本页item数
				int itemCount = (i + 1 < pageCount) ? getPageItemCount():(mMaterialCount - getPageItemCount() * i);
				// Every page but the last is full and the last takes the remainder: 25 items at 12
				// per page gives 12, 12 and 25 - 24 = 1. The String array only sets the item
				// count; its entries stay null and getView reads rows from mMaterialList by page
				// offset.
				PictureWallAdapter wallAdapter = new PictureWallAdapter(
						getActivity(), 0, new String[itemCount], vGridView, i);
				vGridView.setAdapter(wallAdapter);
				wallAdapter.notifyDataSetChanged();
				vGridView.setVisibility(View.VISIBLE);
				vGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

					}
				});
				vGridView.setTag(true);
				layout.setTag(wallAdapter);
				pageViews.add(layout);
			}
		} catch (NullPointerException e) {
		} catch (ClassCastException e) {
		} catch (IllegalStateException e) {
		} catch (NegativeArraySizeException e) {
		}
	}

	/**
	 * OnTouch
	 * */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// When onFling consumes an event it becomes ACTION_CANCEL before the activity dispatches
		// it, so the views below see the gesture cancelled.
		if (!isDestroy) {
			if (gestureDetector != null) {
				if (gestureDetector.onTouchEvent(ev)) {
					ev.setAction(MotionEvent.ACTION_CANCEL);
				}
			}
			return getActivity().dispatchTouchEvent(ev);
		}
		return false;
	}
	
	/**
	 * 原料类型被改变
	 * 
	 * @param prodtype
	 *            原料类型
	 * */
	@Override
	public void onMaterialTypeChange(int prodtype){
		logE(TAG, "onMaterialTypeChange prodtype = "+prodtype);
		// Ignored once the view is destroyed or the fragment detached.
		if(isDestroy||getActivity() == null){
			return ;
		}
		mMarterialType = prodtype;
		currPage = 0;
		// Each page is removed from the pager at index 0 and then dropped from the list, so
		// destroyItem finds the page still present at that index.
		if (pageViews != null) {
			while (pageViews.size() > 0) {
				if (mAdapter != null) {
					mAdapter.destroyItem(viewPager, 0, pageViews.get(0));
				}
				pageViews.remove(0);
			}
			// The pager is told before it lays out again without these pages.
			mAdapter.notifyDataSetChanged();
		}

		// The progress view stays visible until the filtered query's UI step hides it.
		showProgress();
		new ThreadTask(ASYNCTASK_KEY_QUERYTYPEMATERIAL,null);
	}
	
	@Override
	public void onDestroyView() {		
		// Set first so that pending messages, running threads and queued UI runnables return early
		// instead of touching the views cleared below.
		isDestroy = true;
		
		mPageItemCount = 0;
		mPageCount = 0;
		mMaterialCount = 0;
		mMarterialType = 0;

		mMoneySign = null;
		if(mMaterialList != null){
			mMaterialList.clear();
			mMaterialList = null;
		}
		mSaleCenterMaterialWallListener = null;
		if(viewPager!=null){
			viewPager.removeAllViews();
			viewPager = null;
		}
		if(pageViews!=null){
			pageViews.clear();
			pageViews = null;
		}
		System.gc();
		super.onDestroyView();
	}
	
	/**
	 * GuidePageAdapter
	 * */
	class GuidePageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// The page list is the adapter's only data; while it is null, as after onDestroyView,
			// the pager has no pages.
			return (pageViews!=null)?pageViews.size():0;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as the key, so identity comparison is
			// enough.
			return arg0 == arg1;
		}

		@Override
		public int getItemPosition(Object object) {
			// Keeps PagerAdapter's default of POSITION_UNCHANGED, so pages already shown are not
			// rebuilt on notifyDataSetChanged; the type-change path also sets the adapter on the
			// pager again after rebuilding.
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			// Bounds check for onMaterialTypeChange, which calls this with position 0 while
			// removing pages one at a time.
			if (getCount() > position)
				((ViewPager) container).removeView(pageViews.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, and restoreState ignores what it receives.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {

		}

		@Override
		public void finishUpdate(View arg0) {

		}

	}

	/**
	 * GuidePageChangeListener
	 * */
	class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int position) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			if(!isDestroy){
				// Kept for onFling's last-page test and passed with the page total to the
				// listener.
				currPage = position;
				//获取到currpage，传递给saleCenter
				if(mSaleCenterMaterialWallListener!=null){
					mSaleCenterMaterialWallListener.onMaterialPageChange(currPage,(pageViews!=null)?pageViews.size():0);
				}
			}
		}

	}

	/**
	 * MyOnGestureListener on Touch Event
	 * */

	public class MyOnGestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Consumes a fling only on the last page and only when the finger moves left by more than
		 * 150 pixels: from x 600 to x 400 is 200 and qualifies, a rightward fling does not.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			// 当页面到了最后一页，且有左滑的时候,
			return !isDestroy
					&& currPage == pageViews.size() - 1
					&& (e1.getX() - e2.getX()) > 150;
		}
	}

	public class PictureWallAdapter extends ArrayAdapter<String> implements
			AbsListView.OnScrollListener {

		public LruCache<Integer, Bitmap> mMemoryCache;
		private GridView mPhotoWall;
		/**
		 * Cell size before getPixels conversion, applied to each newly inflated item view.
		 */
		private int mColumnWidth = 143;
		private int mColumnHeight = 83;
		/**
		 * With getPageItemCount this gives the offset of the page's first row in mMaterialList.
		 */
		private int pageIndex = 0;
		
		public PictureWallAdapter(Context context, int textViewResourceId,
				String[] objects, GridView photoWall,int pageIndex) {
			super(context, textViewResourceId, objects);
			mPhotoWall = photoWall;
			this.pageIndex = pageIndex;
			mPhotoWall.setOnScrollListener(this);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			View view;
			if (convertView == null) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.sale_center_material_item, null);
				view.setLayoutParams(new AbsListView.LayoutParams(
						getPixels(mColumnWidth), getPixels(mColumnHeight)));
			} else {
				view = convertView;
			}
			
			// The row index is pageIndex * perPage + position, so pageIndex 2, position 3 at 12
			// per page reads row 27; when the list is gone or shorter, the view is returned
			// unfilled.
			if(mMaterialList == null||!(mMaterialList.size()>(pageIndex*getPageItemCount()+position)) ){
				return view;
			}
			final ContentValues cv = mMaterialList.get(pageIndex*getPageItemCount()+position);
			TextView prodnameTv = (TextView) view.findViewById(R.id.saleCenter_material_wall_item_name);
			TextView sellpriceTv = (TextView) view.findViewById(R.id.saleCenter_material_wall_item_price);
			String materialcode = cv.getAsString("md_materialcode");
			double sellprice = cv.getAsDouble("md_sellprice");
			double discount = cv.getAsDouble("md_discount");
			prodnameTv.setText(""+cv.getAsString("md_materialname"));
			// The material code rides on the name view as a keyed tag.
			prodnameTv.setTag(R.id.sales_material_item_id, materialcode);
			// Shows the sell price combined with the discount through DoubleMethod.mul, formatted
			// and prefixed with the money sign from resources.
			sellpriceTv.setText(mMoneySign+formatDouble(DoubleMethod.mul(sellprice, discount)));
			// The click listener is set again on each bind, so a reused view reports the row it
			// currently shows.
			setOnClick((LinearLayout)view, cv);
			return view;
		}

		private void setOnClick(LinearLayout layout,final ContentValues cv){
			layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clicks after destruction or detachment are dropped; otherwise the row's
					// ContentValues goes to the activity listener.
					if(!isDestroy&&getActivity()!=null){
						if(mSaleCenterMaterialWallListener!=null)
							mSaleCenterMaterialWallListener.onClickMaterial(cv);
					}
				}

			});
		}
		
		/**
		 * 向缓存添加bitmap
		 * */
		public void addBitmapToMemoryCache(int position, Bitmap bitmap) {
			if (getBitmapFromMemoryCache(position) == null) {
				mMemoryCache.put(position, bitmap);
			}
		}

		/**
		 * 从缓存获取bitmap
		 * 
		 * @param position
		 * @return
		 */
		public Bitmap getBitmapFromMemoryCache(int position) {
			return mMemoryCache.get(position);
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if(isDestroy){
				return ;
			}
		}
	}
	private class ThreadTask{
		
		/**
		 * Creating a ThreadTask starts a new thread at once, which runs the query for what and
		 * then posts the UI step; nothing starts when the view is destroyed or detached.
		 */
		public ThreadTask(final int what,final Bundle args){
			if(isDestroy || getActivity()==null){
				return ;
			}
			
			new Thread(new Runnable() {
				public void run() {
					// Checked again because the view can be destroyed between start and run.
					if(isDestroy || getActivity()==null){
						return ;
					}
					ResultClass rc = new ResultClass();
					rc.result = true;
					
					switch (what) {
						case ASYNCTASK_KEY_QUERYMATERIALCOUNT:
							//初始化item加载
							queryMaterialCount();
							break;
						case ASYNCTASK_KEY_QUERYTYPEMATERIAL:
							//点击了某种类型的原料
							if(mMarterialType<=0){//所有原料类型
								queryMaterialCount();
							}else{//明确原料类型
								queryMaterialCount(mMarterialType);
							}
							if (mAdapter == null) {
								mAdapter = new GuidePageAdapter();
							}
							// Recomputed from the new count because getPageCount would keep the
							// previous filter's value.
							setPageCount();
							break;
					}

					runOnUiThread(what, rc);
				}
			}).start();
		}
		
		/**
		 * Posts to the activity's main thread, where views may be touched; the checks before and
		 * inside the runnable drop the step if the view is destroyed in between.
		 */
		private void runOnUiThread(final int what,final ResultClass rc){
			if(isDestroy||getActivity() == null){
				return ;
			}
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if(isDestroy||getActivity() == null){
						return ;
					}
					removeLoading();
					hideProgress();
					switch(what){
				      case ASYNCTASK_KEY_QUERYMATERIALCOUNT:
				    	//初始化加载item
				    	addViewMaterial();
				    	// Pages are built from the count the thread stored, then the pager is told
				    	// the page list changed.
				    	mAdapter.notifyDataSetChanged();
				    	if(mMaterialList == null || mMaterialList.size() <=0){
				    		showTips("没有原料");
						}
				    	// Reports the number of pages built, 0 when none.
				    	if(mSaleCenterMaterialWallListener!=null)
				    		mSaleCenterMaterialWallListener.onLoadMaterialFinish((pageViews!=null)?pageViews.size():0);
							break;
				      case ASYNCTASK_KEY_QUERYTYPEMATERIAL:
				    	//点击了某种类型的原料
				    	addViewMaterial();
				    	// The adapter and a new page listener are set on the pager again after the
				    	// pages are rebuilt for the new type.
				    	viewPager.setAdapter(mAdapter);
				    	viewPager.setOnPageChangeListener(new GuidePageChangeListener());
				    	if(mMaterialList == null || mMaterialList.size() <=0){
				    		showTips("没有原料");
						}
				    	if(mSaleCenterMaterialWallListener!=null)
				    		mSaleCenterMaterialWallListener.onLoadMaterialFinish((pageViews!=null)?pageViews.size():0);
				    	break;
					}
				}
			});
		}
	}
	/**
	 * MaterialWall Listener
	 * */
	public interface SaleCenterMaterialWallListener {
		/**
		 * Receives the selected page index and the total page count.
		 */
		void onMaterialPageChange(int nowPage,int maxPage);
		/**
		 * Receives the number of pages built after a load.
		 */
		void onLoadMaterialFinish(int curr);
		/**
		 * Receives the clicked material's row.
		 */
		void onClickMaterial(ContentValues cv);
	}
}
