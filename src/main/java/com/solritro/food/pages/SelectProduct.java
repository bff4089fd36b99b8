/*
 * Shows a product list from the local database, lets the user narrow it with a search box, pick
 * one row by radio button, and hand the chosen name, code and serial number back to the caller.
 * Loading runs in steps: a 500 ms message goes to the handler from initDelay, the handler starts a
 * ThreadTask worker, and a query method writes mResultList. Back on the UI thread that list is
 * copied into mList and bound to the adapter. The chosen row index lives in the list view's tag,
 * and isDestroy is checked at every step so nothing runs after onDestroy.
 */
package com.solritro.food.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.R;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.PageFunction;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.ProductDetail;
import com.solritro.food.pages.WindowFrameTop.OnWindowFrameTopActionListener;

import java.util.List;

/**
 * Besides the list page itself, it answers the top bar's back, confirm and finish actions; confirm
 * and finish both deliver the selection.
 */
public class SelectProduct extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener{
	
	public static final String TAG = "SelectProduct";
	
	public static int PAGE_WIDTH = 615;	// 页面宽度
	
	public static final String PARAMS_NAME = "com.solritro.food.pages.SelectProduct.NAME";
	public static final String PARAMS_CODE = "com.solritro.food.pages.SelectProduct.CODE";
	public static final String PARAMS_SN = "com.solritro.food.pages.SelectProduct.SN";
	public static final String PARAMS_POSITION = "com.solritro.food.pages.SelectProduct.POSITION";
	public static final String PARAMS_REQID = "com.solritro.food.pages.SelectProduct.REQID";
	
	private List<ContentValues> mList;			// 列表信息
	private volatile List<ContentValues> mResultList;	// 查询结果(在UI线程中赋给mList)
	private ListAdapter mAdater;				// 列表适配器
	
	private RelativeLayout lProgress;			// 进度层
	private ListView vList;						// 列表层
	
	private EditText vSearch;					// 查询框
	private Button vSearchBtn;					// 查询按钮
	
	private static final int DELAYRUN_WHAT_LIST = 1;
	private static final int DELAYRUN_WHAT_LIKE = 2;
	
	private static final int ASYNCTASK_KEY_GETLIST = 1;
	private static final int ASYNCTASK_KEY_LIKE = 2;
	
	/**
	 * The constructor starts the work at once, so callers only write "new ThreadTask(...)" and
	 * keep no reference; the Bundle argument is not read.
	 */
	private class ThreadTask{
		
		public ThreadTask(final int what, Bundle b){
			if(!isDestroy){
				new Thread(new Runnable(){
					public void run(){
						if(!isDestroy){
							ResultClass rc = new ResultClass();
							rc.result = true;
							rc.mesg = null;
							switch(what){
								case ASYNCTASK_KEY_GETLIST:
									// Clearing the tag drops the previous selection, because row
									// indexes from the old result no longer match the new list.
									vList.setTag(null);
									queryList();
									break;
								case ASYNCTASK_KEY_LIKE:
									vList.setTag(null);
									queryLikeList();
									break;
								default:
									break;
							}
							runOnUiThread(what, rc);
						}
					}
				}).start();
			}
		}
		
		/**
		 * mList is only replaced here on the UI thread, so the adapter never sees the list change
		 * in the middle of a layout pass.
		 */
		private void runOnUiThread(final int what, final ResultClass rc){
			if(!isDestroy){
				getActivity().runOnUiThread(new Runnable(){
					public void run(){
						if(!isDestroy){
							mList = mResultList;
							removeLoading();
							hideProgress();
							// 在Adapter没有实例化之前,无法使用notifyDataSetChanged()
							switch(what){
								case ASYNCTASK_KEY_GETLIST:
									if(mList == null || mList.size() <= 0){
										showTips("没有商品");
									}
									setListAdapter();
									break;
								case ASYNCTASK_KEY_LIKE:
									if(mList == null || mList.size() <= 0){
										showTips("没有搜索到商品");
									}
									setListAdapter();
									break;
								default:
									break;
							}
						}
					}
				});
			}
		}
	}	
	
	/**
	 * Must run before initView and setGetListDelayMessage, since the text watcher and the first
	 * load both post to mDelay.
	 */
	private void initDelay(){
		mDelay = new Handler(){
        	public void handleMessage(Message msg){
        		if(!isDestroy){
        			switch (msg.what){
	        			case DELAYRUN_WHAT_LIST:
	        				// 加载列表
	        				new ThreadTask(ASYNCTASK_KEY_GETLIST, null);
	        				break;
	        			case DELAYRUN_WHAT_LIKE:
	        				// 模糊查询列表
	        				new ThreadTask(ASYNCTASK_KEY_LIKE, null);
	        				break;
	        			default:
	        				break;
	        		}
        		}
        	}
        };
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.select_product, container, false);
	}
	
	/**
	 * Order matters: views are looked up in initView before showProgress touches them, and the
	 * first list load is queued 500 ms later with the search box still empty.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
    	super.onActivityCreated(savedInstanceState);
    	isDestroy = false;
    	initDelay();
    	initView();
    	showProgress();
    	setGetListDelayMessage();
    }
	
	// 初始化控件，绑定相应的事件
	private void initView(){
		
		lProgress = (RelativeLayout) getActivity().findViewById(R.id.selectProduct_progress);
		vList = (ListView) getActivity().findViewById(R.id.selectProduct_list);
		
		vSearch  = (EditText) getActivity().findViewById(R.id.selectProduct_search);
		vSearchBtn = (Button) getActivity().findViewById(R.id.selectProduct_search_btn);
		// The button runs the full query, which with non-empty text uses ProductDetail.queryTwo
		// rather than the fuzzy query that typing triggers.
		vSearchBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){	
				new ThreadTask(ASYNCTASK_KEY_GETLIST, null);
			}
		});
		
		setSearchBtnEnabled(false);
		addTextWatcher();
		onTitle();
	}
	
	// 设置搜索按钮是否可用,同时修改按钮的背景色
	private void setSearchBtnEnabled(Boolean valid){
		// The tag caches the last applied state, so restyling happens only when it changes; the
		// first call (tag null) always applies.
		if(vSearchBtn.getTag() == null || 
				(vSearchBtn.getTag() != null && (Boolean) vSearchBtn.getTag() != valid)){
			if(valid){
				vSearchBtn.setEnabled(true);
				vSearchBtn.setBackgroundResource(R.drawable.button_orange_xml);
				vSearchBtn.setTextColor(getResources().getColor(R.color.white));
			}else{
				vSearchBtn.setEnabled(false);
				vSearchBtn.setBackgroundResource(R.drawable.button_dark_background_xml);
				vSearchBtn.setTextColor(getResources().getColor(R.color.col_btn_dark_text));
			}
			vSearchBtn.setTag(valid);
		}
	}
	
	// 添加编辑框监视器，同时改变按钮及颜色
	private void addTextWatcher(){
		if(!isDestroy){
			vSearch.addTextChangedListener(new TextWatcher(){
	            public void onTextChanged(CharSequence s, int start, int before, int count) {
	            	// Cancelling the pending fuzzy query on each keystroke makes the 500 ms delay
	            	// a debounce: only the last edit within the window runs a query.
	            	removeLikeListDelayMessage();
	            	String prod = "" + s, dest;
	            	if(prod.trim().length() > 0){
	            		setSearchBtnEnabled(true);
	            	}else{
	            		setSearchBtnEnabled(false);
	            	}
	            	// The replace calls remove the two-character sequences backslash-n and
	            	// backslash-r, not real line breaks; trim removes surrounding whitespace.
	            	dest = prod.trim().replace("\\n", "").replace("\\r", "");
					// If cleaning changed the text (for example "abc " becomes "abc"), the field
					// is rewritten through PageFunction.getAllBarcode and fully selected; setText
					// fires this watcher again with the new text, and that pass decides which
					// query to queue.
					if(!dest.isEmpty() && !prod.equals(dest)){
						dest = PageFunction.getAllBarcode(dest);	// 强制处理成一关产品条码
						vSearch.setText(dest);
						Selection.selectAll(vSearch.getText());
					}else if(!dest.isEmpty()){
	            		// 延迟执行模糊查询操作
						setLikeListDelayMessage();
					}else{
						// 获取字典
						setGetListDelayMessage();
					}
	            }
	            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	            public void afterTextChanged(Editable s) {}
			});
		}
	}
	
	/**
	 * Both the initial load and clearing the search box use this, so an empty box always goes back
	 * to the full list after 500 ms.
	 */
	protected void setGetListDelayMessage(){
		setDelayMessage(DELAYRUN_WHAT_LIST, 500);
	}
	
	protected void removeGetListDelayMessage(){
		removeDelayMessage(DELAYRUN_WHAT_LIST);
	}
	
	protected void setLikeListDelayMessage(){
		setDelayMessage(DELAYRUN_WHAT_LIKE, 500);
	}
	
	protected void removeLikeListDelayMessage(){
		removeDelayMessage(DELAYRUN_WHAT_LIKE);
	}
	
	// 显示进度层(列表不显示)
	private void showProgress(){
		lProgress.setVisibility(View.VISIBLE);
		vList.setVisibility(View.GONE);
	}
	
	// 隐藏进度层(列表显示)
	private void hideProgress(){
		lProgress.setVisibility(View.GONE);
		vList.setVisibility(View.VISIBLE);
	}
	
	// 绑定商品列表信息
	private void setListAdapter(){
		// The first result creates and attaches the adapter; later results only refresh it,
		// because the adapter reads mList directly.
		if(!isDestroy){
			if(mAdater == null){
				mAdater = new ListAdapter(getActivity());
				vList.setAdapter(mAdater);
			}else{
				mAdater.notifyDataSetChanged();
			}
		}
	}
	
	// 列表适配器类
	public class ListAdapter extends BaseAdapter {
		
		private Context mContext;
		private LayoutInflater mInflater;
		
		@Override
		public int getCount() {
			// getItem and getItemId are placeholders; rows are read straight from mList by
			// position in getView and confirm.
			return mList != null ? mList.size() : 0;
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
		public View getView(final int position, View convertView, 
				ViewGroup parent) {
			
			if(!isDestroy){
				ViewHolder holder;
				if(mList != null){
					if(convertView == null){
						holder = new ViewHolder();
						convertView = mInflater.inflate(R.layout.select_product_item, null);
						holder.vRadio = (RadioButton) convertView.findViewById(R.id.selectProductItem_radio);
						holder.vName = (TextView) convertView.findViewById(R.id.selectProductItem_name);
						convertView.setTag(holder);
					}else{
						holder = (ViewHolder) convertView.getTag();
					}
					// The size check guards against a position from before mList was replaced by a
					// shorter result.
					if(mList != null && position < mList.size()){
						ContentValues cv = mList.get(position);
						
						holder.vName.setText("" + cv.getAsString("pd_prodname"));

						// The radio state is set on every bind, not only when checked, because
						// recycled row views keep the old check mark.
						if(vList.getTag() != null && (Integer) vList.getTag() == position){
							holder.vRadio.setChecked(true);
						}else{
							holder.vRadio.setChecked(false);
						}
						
						// The click listener is set again on each bind so a recycled row reports
						// its current position; clicking stores it and redraws the rows to move
						// the check mark.
						LinearLayout layout = (LinearLayout) holder.vName.getParent();
						layout.setOnClickListener(new View.OnClickListener(){
							public void onClick(View v) {
								vList.setTag(position);
								setListAdapter();
							}
						});
					}
				}
			}
			return convertView;
		}
		
		public final class ViewHolder {
			public RadioButton vRadio;
			public TextView vName;
		}
		
		public ListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}
	}
	
	// 查询本地字典，获取产品列表信息
	private void queryList(){
		DatabaseHelper dh = getDh();
		String product = vSearch.getText().toString().trim();
		// With empty text the simple full list is loaded; otherwise queryTwo filters by the typed
		// text.
		if(product.equals("")){
			mResultList = ProductDetail.querySimpleList(dh.getDb());
		}else{
			mResultList = ProductDetail.queryTwo(dh.getDb(), product);
		}
		dbDestory(dh);
	}
	
	// 模糊查询本地字典，获取相应的产品信息
	private void queryLikeList(){
		DatabaseHelper dh = getDh();
		String product = vSearch.getText().toString().trim();
		// With empty text mResultList is left as it was, so the UI step shows the previous result
		// again.
		if(!product.equals("")){
			mResultList = ProductDetail.likeQueryTwo(dh.getDb(), product);
		}
		dbDestory(dh);
	}
	
	@Override 
	public void onDestroy() {
		// isDestroy is set first so queued handler messages, running workers and UI callbacks that
		// check it stop touching views.
		isDestroy = true;
		if(mList != null)
			mList.clear();
		super.onDestroy();
	}
	
	@Override
	public void onBackClick() {
		if(!isDestroy && getActivity() != null){
			String backClass = null;
			closeShoftInputMode();
			// When the caller passed a fragment class name, back returns to that fragment inside
			// WindowActivity; otherwise the whole activity closes with a slide-out animation.
			if(getArguments() != null && 
					getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY")){
				backClass = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
			}
			if(backClass != null && !backClass.equals("")){
				Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
				((WindowActivity) getActivity()).showFragment(
						fragment, 
						true, 
						getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
			}else{
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.goout_right);
			}
		}
	}
	
	/**
	 * 传递结果回引用对象里面
	 * */
	private void confirm(){
		if(!isDestroy && getActivity() != null){
			String backClass = null;
			closeShoftInputMode();
			// The tag is null until a row is clicked and is reset by every new query, so a
			// selection is needed after each search.
			if(vList.getTag() == null){
				mPrompt = new Prompt(getActivity(), vList)
					.setSureButton(getResources().getString(R.string.close), null)
					.setText("请先选择商品")
					.show();
			}else{
				int position = (Integer) vList.getTag();
				// The index is checked against the current list size before it is used, since the
				// list may have been replaced since the click.
				if(mList != null && mList.size() > position){
					if(getArguments() != null && 
							getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY")){
						backClass = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
					}
					Bundle args = new Bundle();
					// Concatenating with "" turns a missing column into the text "null" rather
					// than a null string.
					args.putString(PARAMS_NAME, "" + mList.get(position).getAsString("pd_prodname"));
					args.putString(PARAMS_CODE, "" + mList.get(position).getAsString("pd_prodcode"));
					args.putString(PARAMS_SN, "" + mList.get(position).getAsString("pd_prodsn"));
					// Position and request id are passed back unchanged only when the caller
					// supplied them, letting the caller match the answer to its request.
					if(getArguments() != null && getArguments().containsKey(PARAMS_POSITION)){
						args.putInt(PARAMS_POSITION, getArguments().getInt(PARAMS_POSITION));
					}
					if(getArguments() != null && getArguments().containsKey(PARAMS_REQID)){
						args.putString(PARAMS_REQID, getArguments().getString(PARAMS_REQID));
					}
					// In fragment mode the result goes straight to the target fragment through
					// setResults before it is shown; in activity mode it is returned as RESULT_OK
					// with the Bundle under the "bundle" extra.
					if(backClass != null && !backClass.equals("")){
						Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
						args.putString(
								"com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", 
								getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
						((OnWindowFrameTopActionListener) fragment).setResults(args);
						((WindowActivity) getActivity()).showFragment(
								fragment, 
								true, 
								getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
					}else{
						Intent intent = new Intent();
						intent.putExtra("bundle", args);
						getActivity().setResult(Activity.RESULT_OK, intent);
						getActivity().finish();
						getActivity().overridePendingTransition(0, R.anim.goout_right);
					}
				}
			}
		}
	}

	@Override
	public void onConfirmClick() {
		confirm();
	}
	
	@Override
	public void onFinishClick(){
		confirm();
	}

	@Override
	public void onCloseClick() {
		
	}

	@Override
	public String getClassName() {
		return TAG;
	}

	/**
	 * Results sent to this page are ignored; it only produces them.
	 */
	@Override
	public void setResults(Bundle bundle) {
		
	}

	@Override
	public void onTitle() {
		// Sets the shared title text view in the window's top bar, which belongs to the activity
		// layout rather than this fragment's view.
		if(!isDestroy && getActivity() != null){
			((TextView) getActivity().findViewById(R.id.windowTop_center))
				.setText(getResources().getString(R.string.selectProduct_title));
		}
	}
}
