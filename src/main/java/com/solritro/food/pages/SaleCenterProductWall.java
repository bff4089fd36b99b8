/*
 * Shows the sale-center product wall as pages of product grids inside a ViewPager. After the
 * activity is created, a delayed Handler message starts a worker thread. That thread queries
 * product rows, works out the page count from an items-per-page number read out of a layout
 * TextView, and inflates one GridView page per page into mBuiltPages. The UI thread then adopts
 * those pages as pageViews, hides the progress view and tells the adapter and listener. A
 * product-type change from the hosting SaleCenter removes the current pages and reruns the query
 * filtered by that type. The isDestroy flag is checked at each entry point so that queued work
 * stops once the view is destroyed.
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
import com.solritro.food.pages.sql.ProductDetail;

import java.util.ArrayList;
import java.util.List;

public class SaleCenterProductWall extends BasicFragment implements SaleCenterProductTypeChangerListener{

	private final String TAG = "SaleCenterProductWall" ;
	
	//收银台商品墙分页界面列表
	private ArrayList<View> pageViews;
	//后台线程构建的分页界面列表，在UI线程中交给pageViews
	private ArrayList<View> mBuiltPages;
	//收银台商品墙分页界面适配器
	private GuidePageAdapter mAdapter;
	//当前页码
	private int currPage = 0;
	
	private ViewPager viewPager;
	private LayoutInflater inflater;
	
	//收银台商品墙每页商品条目数
	private static int mPageItemCount = 0;
	//收银台商品墙总页数
	private static int mPageCount = 0;
	//收银台商品墙总商品数
	private static int mProductCount = 0;
	/**
	 * Product type filter used by the worker thread; 0 or less means the unfiltered query.
	 */
	private static int mProductType = 0;
	
	//收银台商品墙进度提示控件
	private RelativeLayout lProgressRoot;
	//收银台商品墙个商品条目布局显式项数控件
	private TextView vItemCount;
	//滑动监听
	private GestureDetector gestureDetector;
	//收银台商品墙金额符号
	private String mMoneySign = "";
	
	//收银台商品信息列表
	private List<ContentValues> mProductList;
	//收银台商品墙监听器
	private SaleCenterProductWallListener mSaleCenterProductWallListener;
	
	//延迟运行键（加载收银台商品墙页面布局）
	private static final int DELAYRUN_WHAT_INITPAGER = 0;
	//延迟运行键（加载图片）
	private static final int DELAYRUN_WHAT_LOADPICTURE = 1;
	//初始化商品墙分页延迟时间
	private static final int DELAYRUN_TIME_INITPAGER = 500;
	private static final int DELAYRUN_TIME_DEFAULT = 500;
	//异步处理键（查询商品数量）
	private static final int ASYNCTASK_KEY_QUERYPRODUCTCOUNT = 0;
	//异步处理键（查询类型商品）
	private static final int ASYNCTASK_KEY_QUERYTYPEPRODUCT = ASYNCTASK_KEY_QUERYPRODUCTCOUNT + 1;
	//异步处理键（加载图片）
	private static final int ASYNCTASK_KEY_LOADPICTURE = ASYNCTASK_KEY_QUERYTYPEPRODUCT + 1;
	
	/**
	 * Set true in onDestroyView; the handler, worker threads, UI runnables and listeners all
	 * return early once it is set.
	 */
	private Boolean isDestroy = false;
	
	//初始化延迟运行
	private void initDelay(){
		// Each delayed message only starts a ThreadTask, so the database query and page building
		// run off the UI thread.
		mDelay = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Messages still queued after the view is destroyed are dropped here.
				if(isDestroy){return ;}
				
				switch(msg.what){
				case DELAYRUN_WHAT_INITPAGER:
					
					logE(TAG, "initDelay DELAYRUN_WHAT_INITPAGER");
					
					new ThreadTask(ASYNCTASK_KEY_QUERYPRODUCTCOUNT, null);
					
					break;
				case DELAYRUN_WHAT_LOADPICTURE:
					new ThreadTask(ASYNCTASK_KEY_LOADPICTURE, null);
					break ;
				}
			}
		};
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sale_center_product_wall, container, false);	
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Must run before setInitPagerDelayMessage at the end of this method, so the handler
		// exists when the delayed message is posted.
		initDelay();
		
		// initView looks its views up through the activity, so it depends on this fragment's
		// layout already being attached to the activity.
		initView();
		//显示加载进度
		showProgress();
		
		if(getActivity() instanceof SaleCenterProductWallListener){
			mSaleCenterProductWallListener = (SaleCenterProductWallListener)getActivity();
		}
		
		if(getActivity() instanceof SaleCenter){
			((SaleCenter)getActivity()).setSaleCenterProductTypeChangerListener(this);
		}
		
		// Kept in a field because addViewProduct inflates the pages on the worker thread.
		inflater = getActivity().getLayoutInflater();
		gestureDetector = new GestureDetector(getActivity(), new MyOnGestureListener());
		
		mAdapter = new GuidePageAdapter();
		// The adapter is attached while pageViews is still null, so getCount returns 0 and the
		// pager stays empty until the first load finishes.
		viewPager.setAdapter(mAdapter);
		viewPager.setOnPageChangeListener(new GuidePageChangeListener());
		
		//延迟初始化分页
		setInitPagerDelayMessage();
		
	}
	
	private void initView(){
	
		lProgressRoot = (RelativeLayout)getActivity().findViewById(R.id.saleCenter_productWall_progressRoot);
		vItemCount = (TextView)getActivity().findViewById(R.id.saleCenter_productWall_pageitem_count);
		
		viewPager = (ViewPager)getActivity().findViewById(R.id.saleCenter_productWall_pager);
		mMoneySign = getResources().getString(R.string.tv_money_sign);
	}
	
	private void showProgress(){
		lProgressRoot.setVisibility(View.VISIBLE);
	}
	private void hideProgress(){
		lProgressRoot.setVisibility(View.GONE);
	}
	
	//保存从布局条目数控件获取到的条目数值
	private int getPageItemCount(){
	
		// The count is read from the text of vItemCount only while it is not positive. For
		// example, the text "12" yields 12 items per page; text that is not a valid int leaves it
		// at 0, and it is read again on the next call.
		if(mPageItemCount <= 0){
			String countStr = vItemCount.getText().toString().trim();
			if(ValidData.validInt(countStr)){
				mPageItemCount = Integer.valueOf(countStr);
			}
		}
		
		return mPageItemCount;
	}
	
	//设置初始化分页延迟运行消息
	private void setInitPagerDelayMessage(){
		setDelayMessage(DELAYRUN_WHAT_INITPAGER, DELAYRUN_TIME_INITPAGER);
	}
	
	//设置页数
	private void setPageCount(){
		// Rounds up so that a partial last page still counts. For example, 25 products at 12 per
		// page gives ceil(2.08) = 3 pages, and 0 products gives 0 pages.
		mPageCount = (int)Math.ceil((double)mProductCount/getPageItemCount());
	}
	//获取页数
	private int getPageCount(){
		
		if(mPageCount <= 0){
			setPageCount();
		}
		
		return mPageCount;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	private void queryProductCount(){
		
		//更新商品列表
		queryProductList();
		
		// queryProductList replaces mProductList first, so the count always matches the list that
		// getView reads.
		mProductCount = mProductList.size();
		
	}
	
	private List<ContentValues> queryProductList(){
	
		DatabaseHelper dh = getDh();
		// Each query opens its own helper and releases it through dbDestory straight after.
		mProductList = ProductDetail.querySimpleSales(dh.getDb());
		dbDestory(dh);
		
		return mProductList;
	}
	
	private void queryProductCount(int type){
		
		//更新商品列表
		queryProductList(type);
		
		mProductCount = mProductList.size();
		
	}
	
	private List<ContentValues> queryProductList(int type){
	
		DatabaseHelper dh = getDh();
		mProductList = ProductDetail.querySimpleSales(dh.getDb(), type);
		dbDestory(dh);
		
		return mProductList;
	}
	
	//添加产品墙
	private void addViewProduct(){
		
		try
		{
			// A fresh list is filled on the worker thread and stored in mBuiltPages. runOnUiThread
			// later hands it to pageViews, so the list the pager reads is only swapped on the UI
			// thread.
			ArrayList<View> pages = new ArrayList<View>(mProductCount);
			mBuiltPages = pages;
			
			int page = getPageCount();
			
			for(int i=0; i<page; i++){
				
				 // 添加view  
		        LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.sale_center_product_wall_gridview, null);
		        
		        GridView vGridView = (GridView)layout.findViewById(R.id.saleCenter_productWall_item);
		        
		        int productCount = 0;
		        
		        //判断当前页，计算条目数
		        if(i+1 < page){
					productCount = getPageItemCount();
				}
				else{
					productCount = mProductCount - getPageItemCount()*i;
				}
		        // Clamped so that the array size below is never negative.
		        if(productCount < 0){
		        	productCount = 0;
		        }
		        
		        //页码最大条目
	        	String[] content = new String[(productCount)];
		        
		        // The page index lets getView turn a grid position into an index in the whole
		        // product list.
		        PictureWallAdapter wallAdapter = new PictureWallAdapter(getActivity(), 0, content, vGridView, i);
		        vGridView.setAdapter(wallAdapter);
		        wallAdapter.notifyDataSetChanged();
		        
		        vGridView.setVisibility(View.VISIBLE);
		 
		        //空点击监听器
		        vGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		            @Override
		            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		            	
		            	return ;
		            } 
		        });
		        
		        vGridView.setTag(Boolean.valueOf(true));
		        
		        // The page layout carries its own adapter as its tag.
		        layout.setTag(wallAdapter);
		  
		        pages.add(layout);
			}
			
		}
		catch(NullPointerException e){}
		catch(ClassCastException e){}
		catch(IllegalStateException e){}
		catch(NegativeArraySizeException e){}
	}
	
	//监听分发点击屏幕事件
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(isDestroy){return false;}
		// When the gesture detector reports a handled fling, the event is changed to ACTION_CANCEL
		// before the activity dispatches it, so its children see it as cancelled.
		if(gestureDetector != null 
		&& gestureDetector.onTouchEvent(ev)){
			ev.setAction(MotionEvent.ACTION_CANCEL);
		}
		return getActivity().dispatchTouchEvent(ev);
	}
	
	//收银台商品墙翻页监听类
	class GuidePageChangeListener implements ViewPager.OnPageChangeListener{

		
		@Override
		public void onPageScrollStateChanged(int arg0) {
			
			
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			 
		}

		@Override
		public void onPageSelected(int position) {
			if(isDestroy){return;}
			currPage = position;
			if(mSaleCenterProductWallListener != null){
				// Reports the selected index together with the current number of pages.
				mSaleCenterProductWallListener.onPageChange(currPage, pageViews != null ? pageViews.size() : 0);
			}
		}
		
	}
	

	
	//收银台商品墙分页滑动效果类
	public class MyOnGestureListener extends GestureDetector.SimpleOnGestureListener{

		@Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,  
	            float velocityY) {
			if(isDestroy){return false;}
			// Only true on the last page with a leftward fling: the start x minus the end x must
			// exceed 150 px. For example, 400 → 200 gives 200 > 150. dispatchTouchEvent then
			// cancels that event.
			if(pageViews != null && currPage == pageViews.size()-1 && (e1.getX()-e2.getX() > 150)){
				return true;  
			}
			else{
				return false;
			}
		}
	}
	
	//自定义ArrayAdapter类
	public class PictureWallAdapter extends ArrayAdapter<String> implements AbsListView.OnScrollListener {
		
		/**
		 * Cleared by onScroll the first time the grid reports any visible item.
		 */
		private boolean isFirstEnter	= true;
		
		//条目宽度
		private int mColumnWidth	= 143;
		//条目高度
		private int mColumnHeight	= 83;
		
		private GridView mPhotoWall;
		
		private int pageIndex = 0;
		
		public LruCache<Integer, Bitmap> mMemoryCache;
		
		public PictureWallAdapter(Context context, int textViewResourceId,
				String[] objects, GridView photoWall, int pageIndex) {
			super(context, textViewResourceId, objects);
			mPhotoWall = photoWall;
			this.pageIndex = pageIndex;
			mPhotoWall.setOnScrollListener(this);
			
			
			return ;
			
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view;
			
			if (convertView == null) {
				view = LayoutInflater.from(getContext()).inflate(
						R.layout.sale_center_product_item, null);
				// Layout params are set only on newly inflated cells; recycled cells keep the ones
				// they already have.
				view.setLayoutParams(new AbsListView.LayoutParams(
						getPixels(mColumnWidth), getPixels(mColumnHeight)));
			} else {
				view = convertView;
			}
			
			
			// Global index = pageIndex × items per page + position; for example, page 2 at 12 per
			// page, position 0 → row 24. If the list is shorter, the cell is returned without
			// being filled.
			if(mProductList != null && mProductList.size() > pageIndex*getPageItemCount()+position){
				
				final ContentValues cv = mProductList.get(pageIndex*getPageItemCount()+position);
				
				
				TextView prodnameTv = (TextView)view.findViewById(R.id.saleCenter_product_wall_item_name);
				TextView sellpriceTv = (TextView)view.findViewById(R.id.saleCenter_product_wall_item_price);
				
				String prodcode = cv.getAsString("pd_prodcode");
				double sellprice = cv.getAsDouble("pd_sellprice");
				double discount = cv.getAsDouble("pd_discount");
				
				prodnameTv.setText(cv.getAsString("pd_prodname"));
				prodnameTv.setTag(R.id.sales_product_item_id, prodcode);
				
				// The displayed price is the sell price multiplied by the discount through
				// DoubleMethod.mul, then formatted and prefixed with the money sign; for example,
				// 20 × 0.8 shows 16.
				sellpriceTv.setText(mMoneySign+formatDouble(DoubleMethod.mul(sellprice, discount)));
				
				// The click listener is set again on every getView call, so a recycled cell
				// reports the product it currently shows. The cast expects the item layout's root
				// to be a LinearLayout.
				setOnClick((LinearLayout)view, cv);
				
			}
			
			return view;
			
		}
		
		
		private void setOnClick(LinearLayout layout, final ContentValues cv){
			
			layout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					if(isDestroy || getActivity() == null){return;}
					
					if(mSaleCenterProductWallListener != null){
						mSaleCenterProductWallListener.onClickProduct(cv);
					}
					
				}
			});
		}
		
		/**
		 * 针对二维图进行缓存
		 * @param key 图片资源id
		 * @param bitmap 二维图对象  
		 */
		public void addBitmapToMemoryCache(int key, Bitmap bitmap) {  
		    // The bitmap is only stored when the key is absent, so an existing entry for that key
		    // is kept.
		    if (getBitmapFromMemoryCache(key) == null) {  
		    	mMemoryCache.put(key, bitmap);  
		    }  
		}  
		
		/**
		 * 获取二维图缓存
		 * @param key 图片资源id
		 * @return 二维图对象
		 */
		public Bitmap getBitmapFromMemoryCache(int key) {  
		    return mMemoryCache.get(key);  
		}
		

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(isDestroy){return;}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if(isDestroy){return;}
			if (isFirstEnter && visibleItemCount > 0) {
				isFirstEnter = false;
			}
		}
	}
	
	//收银台商品墙监听器
	public interface SaleCenterProductWallListener{
		void onLoadProductFinish(int pageCount);
		void onPageChange(int currentPage, int pageCount);	
		void onClickProduct(ContentValues contentValues);
	}
	
	@Override
	public void onProductTypeChange(int prodtype) {
		logE(TAG, "onProductTypeChange prodtype = "+prodtype);
		
		if(isDestroy || getActivity() == null){return;}
		
		// Stored in a field for the worker thread to read; paging starts again from the first
		// page.
		mProductType = prodtype;
		currPage = 0;
		
		if(pageViews != null){
			// Always removes the front page: destroyItem detaches pageViews.get(0) from the pager,
			// then the list drops it, until the list is empty.
			while(pageViews.size() > 0){
				if(mAdapter != null){
					mAdapter.destroyItem(viewPager, 0, pageViews.get(0));
				}
				pageViews.remove(0);
			}
			// The pager is told before it lays out again without these pages.
			mAdapter.notifyDataSetChanged();
		}
		
		//显示加载进度
		showProgress();
		
		// The type-specific task both queries and rebuilds the pages.
		new ThreadTask(ASYNCTASK_KEY_QUERYTYPEPRODUCT, null);
	}
	
	
	
	class GuidePageAdapter extends PagerAdapter {  
		  
	    @Override  
	    public int getCount() {  
	    	return pageViews != null ? pageViews.size() : 0;
	    	
	    }  
	  
	    @Override  
	    public boolean isViewFromObject(View arg0, Object arg1) {  
	        // instantiateItem returns the page view itself, so the key object and the view are the
	        // same instance.
	        return arg0 == arg1;  
	    }  

	    @Override  
	    public int getItemPosition(Object object) {  
	    	// The PagerAdapter default reports POSITION_UNCHANGED, so existing pages are not moved
	    	// on notifyDataSetChanged; the type-change path sets the adapter again to rebuild
	    	// them.
	    	return super.getItemPosition(object);
	    }
	  
	    @Override  
	    public void destroyItem(View container, int position, Object object) {  
	    	// Ignores positions at or beyond the current page count.
	    	if(getCount() > position){
	    		((ViewPager) container).removeView(pageViews.get(position));  
	    	}  
	    }  
	    
	    @Override  
	    public Object instantiateItem(View container, int position){  
	        ((ViewPager) container).addView(pageViews.get(position));  
	        return pageViews.get(position);  
	    }  
	    
	    @Override  
	    public void restoreState(Parcelable arg0, ClassLoader arg1) {  
	    }  

	    @Override  
	    public Parcelable saveState() {  
	        // Returning null means no pager state is saved or restored.
	        return null;  
	    }  
	    
	    @Override  
	    public void startUpdate(View arg0) {  
	    }  
	  
	    @Override  
	    public void finishUpdate(View arg0) {  
	    }  
	}  
	
	
	@Override
	public void onDestroyView() {
		
		// Set first so that any handler message, thread or callback arriving during teardown
		// returns early.
		isDestroy = true;
		
		// The static counters are cleared so the next instance reads the items-per-page count and
		// page count again.
		mPageItemCount = 0;
		mPageCount = 0;
		mProductCount = 0;
		mProductType = 0;
		mMoneySign = null;
		
		
		if(mProductList != null){
			mProductList.clear();
		}
		mProductList = null;
		
		mSaleCenterProductWallListener = null;
		
		
		if(viewPager != null){
			viewPager.removeAllViews();
		}
		viewPager = null;
		if(pageViews != null){
			pageViews.clear();
		}
		pageViews = null;
		
		
		System.gc();
		
		super.onDestroyView();
	};
	
	/**
	 * 功能：异步线程
	 */
	private class ThreadTask {
		
		/**
		 * 构造函数
		 * @param what KEY
		 * @param object 传参
		 */
		public ThreadTask(final int what, final Bundle object){
			
			// Checked here and again inside the thread, because the view can be destroyed between
			// scheduling the task and running it.
			if(isDestroy || getActivity() == null){return;}
			
			new Thread(new Runnable() {
				public void run() {
					
					if(isDestroy || getActivity() == null){return;}
					
					ResultClass rc = new ResultClass();
					rc.result = true;
					
					switch(what){
					
					case ASYNCTASK_KEY_QUERYPRODUCTCOUNT:
						logE(TAG, "ThreadTask DELAYRUN_WHAT_INITPAGER");
						
						//查询商品个数
						queryProductCount();
						
						 //加载商品墙
						addViewProduct();
						
						break ;
						
					case ASYNCTASK_KEY_QUERYTYPEPRODUCT:
						
						//切换商品墙商品
						
						//查询商品个数
						if(mProductType <= 0){
							queryProductCount();
						}
						else{
							queryProductCount(mProductType);
						}
						
						if(mAdapter == null){
							mAdapter = new GuidePageAdapter();
						}
						
						//设置总页数
						setPageCount();
						
						//加载商品墙
						addViewProduct();
						
						break;
					}
					
					// Called only after addViewProduct has returned, so mBuiltPages is complete by
					// the time it is read.
					runOnUiThread(what, rc);
					
				}
			}).start();
			
		}
		
		/**
		 * 功能：在UI线程处理结果
		 * @param what KEY
		 * @param rc 传参
		 */
		private void runOnUiThread(final int what, final ResultClass rc){
			if(isDestroy || getActivity() == null){return;}
			// Captured on the worker thread right after the build, and handed to the UI runnable.
			final ArrayList<View> pages = mBuiltPages;
			getActivity().runOnUiThread(new Runnable() {
				public void run(){
					if(isDestroy || getActivity() == null){return;}
					removeLoading();
					hideProgress();
					// The pager's page list is replaced only here, on the UI thread.
					pageViews = pages;
					
					
					switch(what){
					
					case ASYNCTASK_KEY_QUERYPRODUCTCOUNT:
						
						 //商品墙更新内容
						mAdapter.notifyDataSetChanged();
						
						if(mProductList == null || mProductList.size() <= 0){
							showTips("没有商品");
						}
						
						if(mSaleCenterProductWallListener != null){
							mSaleCenterProductWallListener.onLoadProductFinish(pageViews != null ? pageViews.size() : 0);
						}
						break;

						
					case ASYNCTASK_KEY_QUERYTYPEPRODUCT:
						
						//切换商品墙商品
						viewPager.setAdapter(mAdapter);
						viewPager.setOnPageChangeListener(new GuidePageChangeListener());
						
						if(mProductList == null || mProductList.size() <= 0){
							showTips("没有商品");
						}
						
						if(mSaleCenterProductWallListener != null){
							mSaleCenterProductWallListener.onLoadProductFinish(pageViews != null ? pageViews.size() : 0);
						}
						
						break;
						
						
					}
					
				}
			});
		}

	}
}
