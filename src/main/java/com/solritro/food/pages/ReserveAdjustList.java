/*
 * Shows a paged, pull-to-refresh list of stock-count rows read from a local database. The list can
 * be filtered to all, profit/loss or no-profit/loss rows, or narrowed to one product code that is
 * typed, picked from auto-search or scanned. onActivityCreated wires the views, resets paging with
 * initRc and posts a delayed message whose handler calls reLoadPage. reLoadPage maps the filter
 * tag on vExhibit to an asyncTask key; the task fills a copy of mProducts through one query method
 * on a worker thread, then swaps the copy in and sets the refresh mode. The shared state is
 * mProducts, rc, the Request_Start/Request_End window, isFirst and isDestroy.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.Function;
import com.solritro.food.pages.lib.AutoSearchProduct;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.ProductInventoryDetail;
import com.solritro.food.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：库存盘点列表
 */
public class ReserveAdjustList extends BasicFragment implements AutoSearchProduct.OnAutoSearchProductListener {
	/**
	 * Request code used both for the scanner and for the adjust screen opened by a row tap.
	 * onActivityResult therefore reloads for any code 0 and then looks for a "value" extra to
	 * detect a scan.
	 */
	public static final int _RESULT_SCANNER                   =  0;
	public static final int _RESULT_ADJUST                    =  0;
	public static final int ASYNCTASK_KEY_QUERYPRODUCT_LIST   =  0;
	/**
	 * The only message what that the mDelay handler acts on; it triggers reLoadPage.
	 */
	private static final int DELAYRUN_WHAT_QUERYPRODUCTLIST   =  0;// 延时加载列表
	/**
	 * Milliseconds used both as the first-load delay and as the worker-thread pause before the
	 * all-products and search queries.
	 */
	private static final int DELAYRUN_TIME_DEFAULT            =  500;
	/**
	 * Keys passed to asyncTask.execute. They are echoed back as "what" in the result bundle so
	 * onPostExecute picks the matching UI handling.
	 */
	private static final int ASYNCTASK_KEY_QUERYPRODUCT       =  0;// 查询全部商品
	private static final int ASYNCTASK_KEY_SEARCHPRODUCT      =  1; // 按编码查询商品
	private static final int ASYNCTASK_KEY_HAVE               =  2;//盈亏商品
	private static final int ASYNCTASK_KEY_NO                 =  3;//未盈亏商品
	

	/**
	 * Its tag holds the current filter key (8, 5 or 6 from getWareHouseLists), which reLoadPage
	 * and onActivityResult read to choose a query.
	 */
	private Button vExhibit;//商品筛选
	private Button vHistory;//历史记录
	private Button vProdSearch;//扫码
	private ListView vProductList;//内容
	private EditText vProdcode;//编码 
	private RelativeLayout lProgress;//旋转图
	LinearLayout lProdTips=null;
	/**
	 * Read by the adapter on the UI thread; asyncTask fills a copy of it and puts the copy in its
	 * place in onPostExecute. destroy() sets it to null, so readers must check for null.
	 */
	private List<ContentValues> mProducts=new ArrayList<ContentValues>();//产品结果集
	/**
	 * Only dismissed and cleared by hideFilterWindow.
	 */
	private PopupWindow mWarehouseWindow=null;
    /**
     * Created anew by each showExhibitWindow call and dismissed when a filter option is tapped.
     */
    private PopupWindow mExhibitWindow=null;
    private PullToRefreshListView mPullToRefreshListView;
    private ListAdapter mAdater;
    /**
     * Set true by pull-down and false by pull-up, and starts false. doInBackground empties its
     * copy when it is true, and onPostExecute picks a prompt from it.
     */
    private boolean isFirst;
	/**
	 * Paging window passed to the database queries. Pull-up moves both ends by 20 (0/20 becomes
	 * 20/40); initRc and pull-down reset them to 0/20.
	 */
	private int Request_End = 20;
	private int Request_Start = 0;
    private AutoSearchProduct mASP;
    /**
     * result true means append (paging) mode and false means replace mode; mesg is set non-empty
     * when the last query returned rows.
     */
    private ResultClass rc=null;

    
	/**
	 * Only inflates the layout; child views are looked up later through getActivity() in
	 * onActivityCreated, once the view is attached.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{  
		return inflater.inflate(R.layout.reserve_adjust, container, false);
	}  

	/**
	 * mProducts is recreated because destroy() from onDestroyView may have set it to null.
	 * initView must run before showProgress, which uses lProgress. initDelay installs the handler
	 * before the delayed load is requested.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		isDestroy=false;
		if(mProducts==null){
			mProducts=new ArrayList<ContentValues>();
		}
        initView();
        initPullToRefreshListView();
        showProgress();
        initRc();
        initDelay();
        setGetListDelayMessage();
        
        mASP=new AutoSearchProduct(getActivity(), vProdcode);
    	mASP.setListener(this);
	}  
	/**
	 * Labels are set only on the end (pull-up) loading layout. mAdater is cleared so that
	 * setListAdapter attaches a new adapter to this ListView after the view is recreated.
	 */
	@SuppressLint("NewApi")
	private void initPullToRefreshListView(){
		 mPullToRefreshListView=(PullToRefreshListView)getActivity().findViewById(R.id.reserveAdjust_PullToRefreshListView);
     	 mPullToRefreshListView.setOnRefreshListener(onListener2);
     	 mPullToRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉中");
    	 mPullToRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("刷新中");
    	 mPullToRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("释放刷新");
    	 vProductList=mPullToRefreshListView.getRefreshableView();
    	 mAdater=null;
    	 
    	 vProductList.setDivider(getResources().getDrawable(R.color.bgcolor_windowbg));
    	 vProductList.setDividerHeight(6);
    	
	}
	
	/**
	 * The handler ignores messages arriving after destroy, since it checks isDestroy first.
	 */
	@SuppressLint("HandlerLeak")
	private void initDelay(){
		 mDelay=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(!isDestroy){
					switch (msg.what) {
					case DELAYRUN_WHAT_QUERYPRODUCTLIST:
						reLoadPage();
						break;
					}
				}
			}
		};
		
	}
    
     /**
      * The default filter tag 8 ("全部商品") is what makes the first reLoadPage query all products.
      * Each button gets its own Clicks instance, which dispatches by view id.
      */
     private void initView(){
    	lProgress = (RelativeLayout)getActivity().findViewById(R.id.reserveAdjust_progress);
    	vProdcode=(EditText)getActivity().findViewById(R.id.reserveAdjust_prodcode);
    	vProdSearch=(Button) getActivity().findViewById(R.id.reserveAdjust_prodcode_search);
    	vExhibit=(Button)getActivity().findViewById(R.id.reserveAdjust_filter_exhibit);
    	vHistory=(Button)getActivity().findViewById(R.id.reserveAdjust_history);
    	
    	vExhibit.setTag(8);
		vExhibit.setText(getWareHouseLists().get(8));
    	
    	vProdcode.setFocusable(true);
    	vProdcode.setFocusableInTouchMode(true);
    	vProdcode.requestFocus();
    	
    	vExhibit.setOnClickListener(new Clicks());
        vHistory.setOnClickListener(new Clicks());
        vProdSearch.setOnClickListener(new Clicks());
        
    	
     }
	
    /**
     * Builds a new label table on each call. Only keys 5, 6 and 8 are used as filter tags here,
     * and keys 5 and 7 share the same label.
     */
    public static SparseArray<String> getWareHouseLists(){
		SparseArray<String> reserve=new SparseArray<String>();
		reserve.put(10, "不分仓");
		reserve.put(1, "后台库存仓");
		reserve.put(2, "店面销售仓");
		reserve.put(3, "退换货仓");
		reserve.put(4, "盘全部商品");
		reserve.put(9, "盘部分商品");
		reserve.put(8, "全部商品");
		reserve.put(7, "盈亏商品");
		reserve.put(6, "未盈亏商品");
		reserve.put(5, "盈亏商品");
		return reserve;
	}
	
    /**
     * Requests DELAYRUN_WHAT_QUERYPRODUCTLIST after 500 ms; the handler from initDelay then calls
     * reLoadPage.
     */
    private void setGetListDelayMessage()
	 { 
			setDelayMessage(DELAYRUN_WHAT_QUERYPRODUCTLIST,DELAYRUN_TIME_DEFAULT); 
			 
	 } 
	
	
	
	
	private void showProgress(){
		lProgress.setVisibility(View.VISIBLE);
	}
	
	private void hideProgress(){
		lProgress.setVisibility(View.GONE);
	}
	
	/**
	 * Blocks the calling thread; it is only called from doInBackground. An interrupt is printed
	 * and the method returns early.
	 */
	private void sleeps(int time){
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	
	
	
	 /**
	  * Creates and attaches the adapter once; later calls reuse it, and notifyProductChange
	  * follows with notifyDataSetChanged.
	  */
	 private void setListAdapter(){
	    	if(mAdater==null){
	    		mAdater=new ListAdapter(getActivity());
	    		vProductList.setAdapter(mAdater);
	    	};
	    }
	   
	 /**
	  * Reads mProducts afresh on every call, so swapping the list in onPostExecute followed by
	  * notifyDataSetChanged shows the new rows. getItem returns null and getItemId returns 0, so
	  * row data is read by position only inside getView.
	  */
	 public class ListAdapter extends BaseAdapter {
			private LayoutInflater mInflater;  
			private Context mContext;
			
			public ListAdapter (Context context){
				mContext=context;
				mInflater = LayoutInflater.from(mContext);  
			}
			@Override
			public int getCount() {
				return mProducts!=null?mProducts.size():0;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@SuppressWarnings("deprecation")
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// After destroy or with a null list, the recycled view is returned unchanged,
				// which may be null.
				if (isDestroy || mProducts==null)
					return convertView;
				ViewHolder holder = null; 
				if (convertView == null) {  
                      holder = new ViewHolder();   
                    convertView = mInflater.inflate(R.layout.reserve_adjust_item, null);   
                    holder.vMain=(RelativeLayout)convertView.findViewById(R.id.reserveAdjust_item);
                    holder.vProdcode=(TextView)convertView.findViewById(R.id.reserveAdjust_item_prodcode);
                    holder.vProdname=(TextView)convertView.findViewById(R.id.reserveAdjust_item_prodname);
                    holder.vCount=(TextView)convertView.findViewById(R.id.reserveAdjust_item_count);
                    holder.vSum=(TextView)convertView.findViewById(R.id.reserveAdjust_item_exhibitsum);
                    holder.vTime=(TextView)convertView.findViewById(R.id.reserveAdjust_item_time);
                    convertView.setTag(holder); 
                } else {   
                    holder = (ViewHolder) convertView.getTag();   
                }
                
                

                // Appending "" turns a missing string key into the text "null" rather than
                // throwing. The two numeric keys must be present, since a null Double fails when
                // unboxed.
                final String prodcode=(mProducts.get(position).getAsString("id_prodcode")+"").trim();
                final String prodsn=(mProducts.get(position).getAsString("id_prodsn")+"").trim();
                final String orderid=(mProducts.get(position).getAsString("id_orderid")+"").trim();
                String prodname=(mProducts.get(position).getAsString("id_prodname")+"").trim();
                String endTime=(mProducts.get(position).getAsString("id_invtime")+"").trim();
                double count=mProducts.get(position).getAsDouble("id_freserve");
                double real=mProducts.get(position).getAsDouble("id_frealnum");
                
                holder.vProdcode.setText(""+prodcode);
                holder.vProdname.setText(""+prodname);
                holder.vCount.setText(Function.getFormatAmount(count));
                
                // Surplus is counted minus book stock. For example, real 12 and stock 10 give "+2"
                // in the theme colour, while real 8 gives the formatted -2 in red; a zero
                // difference gets no sign.
                double yink=DoubleMethod.sub(real, count);
                if(yink > 0){
                	holder.vSum.setText("+"+Function.getFormatAmount(yink));
                	holder.vSum.setTextColor(getResources().getColor(R.color.text_theme));
                }else if(yink == 0){
                	holder.vSum.setText(Function.getFormatAmount(yink));
                	holder.vSum.setTextColor(getResources().getColor(R.color.text_theme));
                }else if(yink < 0){
                	holder.vSum.setText(Function.getFormatAmount(yink));
                	holder.vSum.setTextColor(getResources().getColor(R.color.text_theme_red));
                }
                holder.vTime.setText(""+endTime);
                // Each row captures its own code, sn and order id as final locals. It opens
                // WindowActivity hosting "ReserveAdjustNew" with warehouse 2, and the result comes
                // back to onActivityResult with request code 0.
                holder.vMain.setOnClickListener(new View.OnClickListener() {
  					@Override
  					public void onClick(View v) {
  						int val=2;
  						Intent intent = new Intent();
  						intent.setClass(getActivity(), WindowActivity.class);
  						intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "ReserveAdjustNew");
  						Bundle bd=new Bundle();
  						bd.putBoolean("className", true);
  						bd.putInt("com.solritro.food.pages.ReserveAdjustNew.warehouse", val);
  						bd.putString("com.solritro.food.pages.ReserveAdjustNew.product_code",prodcode+"");
  						bd.putString("com.solritro.food.pages.ReserveAdjustNew.product_sn",prodsn+"");
  						bd.putString("com.solritro.food.pages.ReserveAdjustNew.product_orderid",orderid+"");
  						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
  						intent.putExtra("com.solritro.food.pages.WindowActivity.PARAMETER", bd);
  						startActivityForResult(intent,_RESULT_SCANNER);  
  						getActivity().overridePendingTransition(R.anim.goin_right,0);
  					}
  				});
                
                
				return convertView;
			}

		   /**
		    * Caches the row's child views in the convertView tag, so recycled rows skip
		    * findViewById.
		    */
		   public final class ViewHolder {  
				 public RelativeLayout vMain;//主体
			     public TextView vProdcode;//条形码
			     public TextView vProdname;//商品名字
			     public TextView vCount;//库存
			     public TextView vTime;//最后盘点时间
			     public TextView vSum;//盈亏数
			   }  

	}   
	 
	 
	 
	 
	 
	
	/**
	 * Runs on the asyncTask worker thread and also straight from onActivityResult on the UI
	 * thread. In fresh mode it replaces the rows of products; in paging mode it appends the next
	 * window.
	 */
	private void queryProduct(List<ContentValues> products){
		if(!isDestroy && products!=null){
			
			DatabaseHelper dh=getDh();
			// In replace mode (rc.result false) earlier rows are dropped, so a filter change shows
			// only the first window.
			if(!isRCresult()){
				products.clear();
			}
			// Reads the rows for the current Request_Start/Request_End window. The helper is
			// closed right after, before the rows are appended.
			List<ContentValues> pageRows=ProductInventoryDetail.noAdjust(dh.getDb(), Request_Start, Request_End);
			
			dbDestory(dh);
			if(rc == null){
				rc=new ResultClass();
			}
			// The non-empty mesg lets onPostExecute tell "loaded next page" from "no more data"
			// after a pull-up.
			if(pageRows.size()>0){
		    	rc.mesg="有数据";
		    	 
		    	for(int i=0;i<pageRows.size();i++){
		    		products.add(pageRows.get(i));
		    	}
			}else{
				rc.mesg="";
			}
			
			pageRows.clear();
		}
	}
	
	/**
	 * Same flow as queryProduct for filter 5, reading ProductInventoryDetail.Mainhave. There is no
	 * isDestroy check here; doInBackground checks it before dispatching.
	 */
	private void queryHave(List<ContentValues> products){
		if(products==null){
			return;
		}
		DatabaseHelper dh=getDh();
		
		if(!isRCresult()){
			products.clear();
		}
		
		
		List<ContentValues> pageRows=ProductInventoryDetail.Mainhave(dh.getDb(), Request_Start, Request_End);
		
		dbDestory(dh);
		
		
		if(rc == null){
			rc=new ResultClass();
		}
		
		if(pageRows.size()>0){
	    	rc.mesg="有数据";
	    	 
	    	for(int i=0;i<pageRows.size();i++){
	    		products.add(pageRows.get(i));
	    	}
		}else{
			rc.mesg="";
		}
		
		pageRows.clear();
	}
	
	/**
	 * Same flow as queryProduct for filter 6, reading ProductInventoryDetail.Sellno.
	 */
	private void queryNo(List<ContentValues> products){
		if(products==null){
			return;
		}
		DatabaseHelper dh=getDh();
		
		if(!isRCresult()){
			products.clear();
		}
		
		
		List<ContentValues> pageRows=ProductInventoryDetail.Sellno(dh.getDb(), Request_Start, Request_End);
		
		dbDestory(dh);
		
		
		if(rc == null){
			rc=new ResultClass();
		}
		
		if(pageRows.size()>0){
	    	rc.mesg="有数据";
	    	 
	    	for(int i=0;i<pageRows.size();i++){
	    		products.add(pageRows.get(i));
	    	}
		}else{
			rc.mesg="";
		}
		
		pageRows.clear();
	}
	
	/**
	 * Replaces the list with at most one row, the first one returned for the code, and ignores the
	 * paging window. No match leaves the list empty; the caller passes a non-null list.
	 */
	private void searchProduct(String product, List<ContentValues> products){
		DatabaseHelper dh=getDh();
		if(products!=null){
			products.clear();
		}
		
		List<ContentValues> rows=ProductInventoryDetail.queryLastRecordByProdcode(dh.getDb(), product);
		if(rows.size()>0){
			ContentValues values=rows.get(0);
			products.clear();
			products.add(values);
		}
		dbDestory(dh);

	}
	
	
	 /**
	  * Each instance runs once: the copy is taken on the UI thread, filled on the worker, and then
	  * put in place and reflected in the pull-to-refresh mode and prompts.
	  */
	 private class asyncTask extends AsyncTask<Integer, Integer, Bundle>{
			/**
			 * The query fills this copy of the shown rows; onPostExecute puts it in place of
			 * mProducts, so the list the adapter reads changes on the UI thread only.
			 */
			private List<ContentValues> rows;

			@Override
			protected void onPreExecute() {
				// Runs on the UI thread inside execute(), so the copy reflects mProducts at the
				// moment the task starts.
				rows=mProducts!=null?new ArrayList<ContentValues>(mProducts):null;
			}

			@Override
			protected Bundle doInBackground(Integer... params) {
				Bundle bundle=new Bundle();
				bundle.putBoolean("result", true);
				if(isDestroy){
					return bundle;
				}
				// Pull-down sets rc.result true, so the query methods keep earlier rows; this
				// clear is what makes a pull-down replace the list.
				if(isFirst && rows!=null){
					rows.clear();
				}
					// The all-products and search keys pause 500 ms first; the profit/loss keys
					// query at once.
					switch (params[0]) {
					case ASYNCTASK_KEY_QUERYPRODUCT:
						bundle.putInt("what", ASYNCTASK_KEY_QUERYPRODUCT);
						sleeps(DELAYRUN_TIME_DEFAULT);
						queryProduct(rows);
					    break;
					    
					case ASYNCTASK_KEY_SEARCHPRODUCT:
						bundle.putInt("what", ASYNCTASK_KEY_SEARCHPRODUCT);
			    		String prodcode=vProdcode.getText().toString().trim();
			    		sleeps(DELAYRUN_TIME_DEFAULT);
			    		searchProduct(prodcode, rows);
			    		break;
			    		
					case ASYNCTASK_KEY_HAVE:
				    		 bundle.putInt("what", ASYNCTASK_KEY_HAVE);
				    		 queryHave(rows);
				    		 break;
				    		 
					case ASYNCTASK_KEY_NO:
						bundle.putInt("what", ASYNCTASK_KEY_NO);
						queryNo(rows);
							break;
					}
				return bundle;
			}
			@Override
			protected void onPostExecute(Bundle res) {
				// After destroy the result is dropped without touching mProducts or views.
				if (!isDestroy){
					if(rows!=null){
						mProducts=rows;
					}
					removeLoading();// 异步加载完成后取消加载动画
					hideProgress();
					mPullToRefreshListView.onRefreshComplete();
		        	// Pull-up is enabled by default, and each case below narrows it. An unknown
		        	// "what" leaves it enabled.
		        	mPullToRefreshListView.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_END);
		        	
		        	int what=-1;
		        	if(res.containsKey("what")){
		        		what =res.getInt("what");
		        	}
		        	switch (what) {
					case ASYNCTASK_KEY_QUERYPRODUCT:
						notifyProductChange();
						// A full window suggests more rows. For example, window 0/20 with 20 rows
						// keeps pull-up, while 13 rows disables it; after one pull-up, 40 rows
						// against Request_End 40 keeps it.
						if(mProducts.size() >= Request_End){
			        		mPullToRefreshListView.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_END);//显示上拉刷新
			        	}else{
			        		mPullToRefreshListView.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.DISABLED);//禁止刷新
			        	}
						 // A null tag marks the list as not showing a search result; the search
						 // case stores the searched code here instead.
						 vProdSearch.setTag(null);
					     break;
					     
					case ASYNCTASK_KEY_SEARCHPRODUCT:
						 mPullToRefreshListView.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.DISABLED);//禁止刷新
				    	 notifyProductChange();
				    	 String prodcode=vProdcode.getText().toString().trim();
				    	 vProdSearch.setTag(prodcode);
					     break;
					     
					case ASYNCTASK_KEY_HAVE:
						notifyProductChange();
						if(mProducts.size() >= Request_End){
			        		mPullToRefreshListView.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_END);//显示上拉刷新
			        	}else{
			        		mPullToRefreshListView.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.DISABLED);//禁止刷新
			        	}
						vProdSearch.setTag(null);
						
						 
						 break;
					case ASYNCTASK_KEY_NO:
				    	 notifyProductChange();
				    	 if(mProducts.size() >= Request_End){
			        		mPullToRefreshListView.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_END);//显示上拉刷新
			        	}else{
			        		mPullToRefreshListView.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.DISABLED);//禁止刷新
			        	}
				    	 vProdSearch.setTag(null);
					     break;
					};
					
					
					
					// With isFirst false, a paging load shows "loaded next page" when rows came
					// back or "no more data" when none did, and a replace-mode load shows nothing.
					// With isFirst true, "已是最新一页" is shown, and isFirst stays true until the next
					// pull-up.
					if (!isFirst) {
						if (isRCresult() && !isRCmesg().equals("")) {
							showTips("已成功加载下一页数据");
						} else if (isRCresult() && isRCmesg().equals("")) {
							showPrompt("没有更多数据");
						}
					} else {
						showPrompt("已是最新一页");
					}
					
					
					
				}
				
			}
			 
		 }
	 
	 

	 
		/**
		 * Labels the three options from keys 8, 5 and 6 and colours the current filter. Each
		 * option closes the popup, stores its key and label on vExhibit, resets paging with
		 * initRc, and starts the matching task.
		 */
		private void initExhibitSelect(LinearLayout layout){
			if(layout!=null){
         		Button vAll=(Button)layout.findViewById(R.id.manner_all);//全部
         		Button vHave=(Button)layout.findViewById(R.id.manner_most);//盈亏
         		Button vNo=(Button)layout.findViewById(R.id.manner_part);//未盈亏
         		vAll.setText(getWareHouseLists().get(8));
         		vHave.setText(getWareHouseLists().get(5));
         		vNo.setText(getWareHouseLists().get(6));
             	int filterKey=8;
             	
             	if(vExhibit.getTag()!=null){
             		filterKey=(Integer) vExhibit.getTag();
             	}
             	
             	if(filterKey==5){
             		vHave.setTextColor(getResources().getColor(R.color.text_orange));
             	}
             	if(filterKey==6){
             		vNo.setTextColor(getResources().getColor(R.color.text_orange));
             	}
             	if(filterKey==8){
             		vAll.setTextColor(getResources().getColor(R.color.text_orange));
             	}
             	
         		vAll.setOnClickListener(new View.OnClickListener() {
 					@Override
 					public void onClick(View v) {
 						hideFilterWindow();
 		            	showProgress();
 		            	vExhibit.setTag(8);
 		            	vExhibit.setText(getWareHouseLists().get(8));
 		                initRc();
 		                new asyncTask().execute(ASYNCTASK_KEY_QUERYPRODUCT);
 			    		
 			        }
 				});
         		
         		vNo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hideFilterWindow();
		            	showProgress();
		            	vExhibit.setTag(6);
		            	vExhibit.setText(getWareHouseLists().get(6));
		                initRc();
		                new asyncTask().execute(ASYNCTASK_KEY_NO);
			    		
			        }
				});
         		
         		vHave.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hideFilterWindow();
		            	showProgress();
		            	vExhibit.setTag(5);
		            	vExhibit.setText(getWareHouseLists().get(5));
		                initRc();
		                new asyncTask().execute(ASYNCTASK_KEY_HAVE);
			    		
			        }
				});
			}
		}
	
		 /*
		  * 展示商品筛选窗口
		 */
		private void showExhibitWindow(){
        	if (isDestroy)
				return;
        	LinearLayout  mSpinner=(LinearLayout)LayoutInflater.from(getActivity()).inflate(R.layout.manner_sponner,null);
			mExhibitWindow= new PopupWindow(mSpinner,ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			mExhibitWindow.setAnimationStyle(R.style.PopupAnimation);
			mExhibitWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			mExhibitWindow.setOutsideTouchable(true);  
			mExhibitWindow.setClippingEnabled(true);
			mExhibitWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED); 
			mExhibitWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); 
			initExhibitSelect(mSpinner);
			mExhibitWindow.showAsDropDown(vExhibit,0,0-vExhibit.getHeight());
        }
	
	

	private void hideFilterWindow(){
        if(mWarehouseWindow!=null){
        	mWarehouseWindow.dismiss();
        	mWarehouseWindow=null;
        }
        
        if(mExhibitWindow!=null){
        	mExhibitWindow.dismiss();
           	mExhibitWindow=null;
        }
        
    }
	
	/**
	 * Creates rc on first use, so callers never see null. true means append mode.
	 */
	private Boolean isRCresult(){
		if(rc == null){
			rc=new ResultClass();
		}
		return rc.result;
	}
	
	/**
	 * Returns the last query's message, which is empty when no rows came back or after initRc.
	 */
	private String isRCmesg(){
		if(rc == null){
			rc=new ResultClass();
		}
		return rc.mesg;
	}
	
	/**
	 * The centre spinner is shown only in replace mode, because pull-to-refresh shows its own
	 * indicator when paging. A tag other than 8, 5 or 6 (a null tag reads as 0) starts no task.
	 */
	private void reLoadPage(){
		if(!isRCresult()){
			showProgress();
    	}
		
		int exhibitid=0;
		exhibitid = vExhibit.getTag()!=null?(Integer)vExhibit.getTag():0;
		
		if(exhibitid == 8){
			new asyncTask().execute(ASYNCTASK_KEY_QUERYPRODUCT);
		}else if(exhibitid == 5){
			new asyncTask().execute(ASYNCTASK_KEY_HAVE);
		}else if(exhibitid == 6){
			new asyncTask().execute(ASYNCTASK_KEY_NO);
		}
		
	}
	
	/*
	 * 自定义提示框
	 */
	private void showPrompt(String mesg){
    	 // Modal message anchored on the list, with one confirm button that has no listener.
    	 mPrompt=new Prompt(getActivity(), vProductList).setText(mesg).setSureButton("确定", null).show();
     }
	
	/**
	 * Makes sure the adapter exists before notifying it, then shows a "no orders" tip when the
	 * list is null or empty.
	 */
	private void notifyProductChange(){
		if(!isDestroy){
			setListAdapter();
			mAdater.notifyDataSetChanged();
			
			if(mProducts == null || mProducts.size() <= 0){
				showTips(getResources().getString(R.string.wholeSaleNew_no_order));
			}
		}
	}
	
	
	/*
	 * 商品下拉的内容以及监听
	 */
	@Override
	public void onAutoSearchProductItemSelected(String prodcode) {
		if(vProdcode.getText().toString().trim().length()>0){
			new asyncTask().execute(ASYNCTASK_KEY_SEARCHPRODUCT);
		}
	}
	
	@Override
	public void onAutoSearchElebalanceProductItemSelected(String prodcode) {
		if(vProdcode.getText().toString().trim().length()>0){
			new asyncTask().execute(ASYNCTASK_KEY_SEARCHPRODUCT);
		}
	}
	
	@Override
	public void onAutoSearchProductItemSelected(String prodcode,
			String prodsn) {
		if(vProdcode.getText().toString().trim().length()>0){
			new asyncTask().execute(ASYNCTASK_KEY_SEARCHPRODUCT);
		}
	}

	@Override
	public void onAutoSearchProductTextChange(String text) {
		// Clearing the search text reloads the current filter with the current paging state and rc
		// mode.
		if(text.isEmpty()){
			reLoadPage();
		}
	}

	/**
	 * Errors from auto-search leave the list as it is.
	 */
	@Override
	public void onAutoSearchProductError(String mesg) {
		
	}

	/**
	 * A code with no match leaves the list as it is.
	 */
	@Override
	public void onAutoSearchNoProduct(String prodcode) {
        
	}
	
	/*
	 * 点击事件监听器
	 */
	private class Clicks implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(isDestroy) return;
			removeLoading();//取消加载动画
			closeShoftInputMode();//关闭键盘
			
			switch(v.getId()){
			case R.id.reserveAdjust_prodcode_search:
	    		Intent intent = new Intent();  
	    		intent.setClass(getActivity(), CaptureActivity.class);
	    	    startActivityForResult(intent, _RESULT_SCANNER); 
				break;
			case R.id.reserveAdjust_filter_exhibit:
				showExhibitWindow();
                break;
			case R.id.reserveAdjust_history:
					adjustHistory();
			    break;
			}
		}
		
	}
	
	/**
	 * Replaces the right-hand pane with the history fragment and adds the change to the back
	 * stack, so Back returns here. This fragment's view is destroyed in between, which runs
	 * destroy().
	 */
	private void adjustHistory(){
		if(isDestroy) return;
		FragmentTransaction mFt = getActivity().getFragmentManager().beginTransaction(); 
  		mFt.replace(R.id.main_RightMain, new ReserveAdjustHistory(),"fragment_RigntContent");  
  		mFt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
  		mFt.addToBackStack(null);
  		mFt.commit();
	}
	
	
	/**
	 * Pull-down resets the window to 0/20 and sets isFirst, so doInBackground empties the copy
	 * first. Pull-up moves the window by 20 and appends. Both set rc.result true, which marks
	 * paging mode for the prompts.
	 */
	PullToRefreshBase.OnRefreshListener2<ListView> onListener2 = new PullToRefreshBase.OnRefreshListener2<ListView>(){

    	@Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        	isFirst=true;
        	Request_Start = 0;
    		Request_End = 20;
    		
    		if(rc == null){
    			rc=new ResultClass();
    		}
    		rc.result=true;
        	reLoadPage();
        	
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        	Request_Start += 20;
        	Request_End += 20;
        	isFirst = false;
        	
        	if(rc == null){
    			rc=new ResultClass();
    		}
        	rc.result=true;
        	
        	reLoadPage();
        }
    
	};

	/**
	 * Puts the list in replace mode with an empty message and the first 0/20 window; every filter
	 * change and the first load pass through here.
	 */
	private void initRc(){
		if(rc == null){
			rc=new ResultClass();
		}
		rc.result=false;
		rc.mesg="";
		Request_Start = 0;
    	Request_End = 20;
	}
	/**
	 * A non-cancelled code 0 result starts reLoadPage, and a scan with a non-empty "value" also
	 * sets the text without firing the watcher and starts a search. The matching query then runs
	 * synchronously on mProducts on the UI thread. Tasks started above copied mProducts in
	 * onPreExecute, so their onPostExecute later replaces that list with their own results.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// RESULT_CANCELED leaves the list as it is.
		if(isDestroy) return;
		if(resultCode == Activity.RESULT_CANCELED)
		{
				return;
		}else{
			int exhibitid=0;
			exhibitid = vExhibit.getTag()!=null?(Integer)vExhibit.getTag():0;
			
			if(requestCode == 0){
				reLoadPage();
			}
			
			switch (requestCode){
		
			case _RESULT_SCANNER:
				String scanResult = "";  
				if(data.hasExtra("value")){
					scanResult = data.getStringExtra("value").trim(); 
				}
				if(scanResult.length()>0){
					mASP.setTextNoWather(""+scanResult, true);
					
					notifyProductChange();
					new asyncTask().execute(ASYNCTASK_KEY_SEARCHPRODUCT);
					
				}
			}
			notifyProductChange();
			if(exhibitid == 8){
				queryProduct(mProducts);
			}else if(exhibitid == 5){
				queryHave(mProducts);
			}else if(exhibitid == 6){
    			queryNo(mProducts);
    		}
	}
		
	}
	
	/**
	 * isDestroy makes queued messages, clicks and running tasks do nothing. mProducts is nulled
	 * only when it holds rows, so an empty list survives.
	 */
	private void destroy(){
		isDestroy=true;
		mDelay=null;
		
		if(mProducts!=null && mProducts.size()>0){
			mProducts.clear();
			mProducts=null;
		}

		if(mASP!=null){
			mASP.cancel();
		}
	
		removeLoading();//异步加载取消
	}
	
	/**
	 * destroy runs here as well as in onDestroyView. onActivityCreated resets isDestroy and
	 * recreates mProducts if the fragment's view is built again.
	 */
	@Override
	public void onDestroy() {
		destroy();
		super.onDestroy();
		System.gc();
	}
	
	/**
	 * Tears down before the view goes, for example when adjustHistory replaces this fragment.
	 */
	@Override
	public void onDestroyView() {
		destroy();
		super.onDestroyView();
		System.gc();
	}

}
