/*
 * Shows the second level of a three-level product category picker, listing the children of the
 * first-level category held in mTypeIds[0]. On activity creation it reads parallel id and name
 * arrays from its arguments, shows a progress layout and posts a delayed message. The handler then
 * starts an AsyncTask that queries the database off the UI thread and counts each row's level-2
 * children, after which the UI thread hides progress and binds the adapter. Tapping a row writes
 * the choice into slot 1 of the shared arrays and clears slot 2, and tapping the row body of a
 * category with children also opens SelectCategoryThree. Confirm or finish hands the arrays back
 * to a named fragment or as an activity result, while back returns to SelectCategoryOne or
 * finishes the activity.
 */
package com.solritro.food.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.ProductType;

import java.util.ArrayList;
import java.util.List;

/** 
 * ClassName:SelectCategoryTwo. <br/>
 * 选择类别2 <br/>
 */
public class SelectCategoryTwo extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener{

	/** 
	 * 打印标签
	 */
	public static final String TAG = "SelectCategoryTwo";
	/** 
	 * 页面宽度
	 */
	public static int PAGE_WIDTH = 615;
	/** 
	 * 传递参数类别  
	 */
	public static final String PARAMS_ID = "com.solritro.food.pages.SelectCategoryTwo.ID";
	/**
	 * Key for the name array that runs parallel to the PARAMS_ID id array; both are read in
	 * onActivityCreated and written back in success.
	 */
	public static final String PARAMS_NAME = "com.solritro.food.pages.SelectCategoryTwo.NAME";
	
	/** 
	 * 获取列表  
	 */
	private static final int DELAYRUN_WHAT_LIST = 1;
	/**
	 * Passed to execute and echoed back as "what" in the result bundle, so onPostExecute knows
	 * which branch ran.
	 */
	private static final int ASYNCTASK_KEY_GETLIST = 1;
	
	/** 
	 * 页面类别数据
	 */
	private String[] mTypeNames = new String[]{"","",""}; 
	/**
	 * One slot per category level: index 0 is the first-level parent used for the query, index 1
	 * is set here and index 2 is reset here; -1 and "" mean no choice. Arrays from the arguments
	 * replace these and need at least three entries, because setType writes index 2.
	 */
	private int[] mTypeIds = new int[]{-1,-1,-1};
	
    /** 
     * 进度  
     */
	private RelativeLayout lProgress;
	
	/** 
	 * 列表  
	 */  
	private ListView vList;
	
	/** 
	 * 列表适配器   
	 */
	private ListAdapter mAdater;
	/**
	 * Rows from ProductType, each with pt_typeid and pt_name plus pt_childs added by queryList.
	 * The list is filled on the background thread and read by the adapter on the UI thread.
	 */
	private List<ContentValues> mList;
	
	/** 
	 * 延时器初始化  
	 */
	private void initDelay(){
		// The handler is created in onActivityCreated on the main thread, so handleMessage also
		// runs there, where AsyncTask.execute must be called. The isDestroy check drops a message
		// that arrives after onDestroy.
		mDelay = new Handler(){
		   public void handleMessage(Message msg) {
			   if(!isDestroy){
			       switch(msg.what){
			           case DELAYRUN_WHAT_LIST:
			        	   new asyncTask().execute(ASYNCTASK_KEY_GETLIST);
			               break;	
			       }
			   }
		   }
		};
	}
	
	/** 
	 * 函数名: onCreate.<br/>
	 * 功能描述: Called when a fragment is first created. <br/>
	 * @param savedInstanceState
	 * @see android.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/** 
	 * 函数名: onCreateView.<br/>
	 * 功能描述: Called to have the fragment instantiate its user interface view. <br/>
	 * @param inflater
	 * @param container
	 * @param savedInstanceState
	 * @return
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.select_category_two, container, false);
	}
	
	/** 
	 * 函数名: onActivityCreated.<br/>
	 * 功能描述: Called when the fragment's activity has been created and this fragment's view hierarchy instantiated.<br/>
	 * @param savedInstanceState
	 * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		isDestroy = false;
		
		// Only the id key is checked, and the name array is expected to come with it. With no
		// arguments the screen leaves at once through goBack.
		if(getArguments() != null && getArguments().containsKey(PARAMS_ID
				)){
			mTypeIds = getArguments().getIntArray(PARAMS_ID);
			mTypeNames = getArguments().getStringArray(PARAMS_NAME);
			
			// Order matters: mDelay must exist before the delay message is posted, and initView
			// must set lProgress and vList before showProgress uses them.
			initDelay(); 
			initView();
			showProgress();	
			setGetListDelayMessage();	
		}else{
			goBack();
		}
	}
	
	/** 
	 * 初始化视图  
	 */
	private void initView(){
		// 进度
		lProgress = (RelativeLayout)getActivity().findViewById(R.id.selectCategoryTwo_progress);
		
		// 列表
		vList = (ListView)getActivity().findViewById(R.id.selectCategoryTwo_list);
		
		onTitle();
	}
	
	/** 
	 * 设置获取列表延时消息  
	 */
	protected void setGetListDelayMessage(){
		// The list query starts 500 ms after this call, through the handler built in initDelay.
		setDelayMessage(DELAYRUN_WHAT_LIST, 500);
	}
	
	/** 
	 * 移除获取列表延时消息    
	 */
	protected void removeGetListMenuDelayMessage(){
		removeDelayMessage(DELAYRUN_WHAT_LIST);
	}
	
	/** 
	 * 显示进度  
	 */
	private void showProgress(){
		lProgress.setVisibility(View.VISIBLE);
		vList.setVisibility(View.GONE);
	}
	
	/** 
	 * 隐藏进度  
	 */
	private void hideProgress(){
		lProgress.setVisibility(View.GONE);
		vList.setVisibility(View.VISIBLE);
	}
	
	/** 
	 * 设置适配器或刷新列表   
	 */
	private void setListAdapter(){
		// The first call creates and attaches the adapter; later calls from setType only notify,
		// so the radio buttons redraw from the new list tag.
		if(!isDestroy){
			if(mAdater == null){
				mAdater = new ListAdapter(getActivity());
				vList.setAdapter(mAdater);
			}
			else{
				mAdater.notifyDataSetChanged();
			}
		}
	}
	
	/** 
	 * 查询列表   
	 */
	private void queryList(){
		mList = new ArrayList<ContentValues>();
		DatabaseHelper dh = getDh();
		mList = ProductType.queryLevelByParentId(dh.getDb(), mTypeIds[0]);
		if(mList != null){
		    int len = mList.size();
		    for(int i=0; i<len; i++){
		    	// Each row's typeid is used as the parent for a level-2 child count, stored as
		    	// pt_childs; for example, a row with 3 children gets pt_childs 3, which shows the
		    	// arrow icon and lets a row tap descend.
		    	int typeid = mList.get(i).getAsInteger("pt_typeid");
		    	// 计算子代数量
		    	int count = ProductType.queryCountByParentidAndLevel(dh.getDb(), typeid, 2);
		    	mList.get(i).put("pt_childs", count);
		    }
		}
		
		// The helper is released only after the main query and all the per-row counts have run.
		dbDestory(dh);
	}
	
	/** 
	 * 跳转到选择类别3 <br/>
	 *
	 */
	private void goSelectCategoryThree(){
		Bundle args = new Bundle();
		// The back-class key is passed on unchanged so the third page returns to the same target,
		// and its replace key is set to "SelectCategoryThree".
		String backClass = (getArguments() != null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY"))
				? getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY")
				: null;
		args.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", backClass);
		args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectCategoryThree");
		args.putStringArray("com.solritro.food.pages.SelectCategoryThree.NAME", mTypeNames);
		args.putIntArray("com.solritro.food.pages.SelectCategoryThree.ID", mTypeIds);
		Fragment fragment = new SelectCategoryThree();
		fragment.setArguments(args);
		((WindowActivity)getActivity()).showFragment(fragment, false);
	}
	
	/** 
	 * 函数名: onDestroy.<br/>
	 * 功能描述: Called when the fragment is no longer in use. <br/>
	 * @see android.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		isDestroy = true;
		
		// 删除列表
		if(mList != null){
			// Clears the row data on destroy; isDestroy is already true, so a late handler
			// message, task or bind does nothing.
			mList.clear();
		}
		super.onDestroy();
	}

	/**
	 * 返回上一级
	 */
	private void goBack(){
		if(!isDestroy){
			closeShoftInputMode();
			String backClass = (getArguments() != null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY"))
					? getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY")
					: null;
			
			// Any non-empty back class is sent to SelectCategoryOne instead, so "Foo" becomes
			// "SelectCategoryOne". An empty or missing one finishes the activity with the exit
			// animation.
			if(backClass != null && !backClass.equals("")){
				if(!backClass.equals("SelectCategoryOne")){
					backClass = "SelectCategoryOne";
				}

				Fragment fragment =((WindowActivity)getActivity()).getFragment(backClass);
				((WindowActivity)getActivity()).showFragment(fragment, true, getArguments().getString(
						"com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
			}else{
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.goout_right);
			}
		}
	}
	
	/** 
	 * 返回事件   
	 */
	@Override
	public void onBackClick() {
		// The back action and a missing-arguments start both run through goBack.
		goBack();
	}
	
	/** 
	 * 完成事件   
	 */
	private void success(){
		if(!isDestroy){
			closeShoftInputMode();
			// The list tag holds the selected position set by setType; null means no row was
			// chosen, so only a prompt is shown.
			if(vList.getTag() == null){
				mPrompt = new Prompt(getActivity(), vList)
				.setSureButton(getResources().getString(R.string.close), null)
				.setText("请先选择类别")
				.show();
			}else{
			    int position = (Integer)vList.getTag();
			    // The position is checked against the current list size before the result is
			    // returned.
			    if(mList != null && mList.size() > position){
				    String backClass = (getArguments() != null && getArguments()
						.containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY"))?getArguments()
						.getString("com.solritro.food.pages.WindowActivity.CLASS_KEY"):null;
			
				    // With a back class, SelectCategoryOne is removed, the arrays are handed to
				    // the target through setResults and the target is shown. Otherwise they go
				    // back in the Intent extra "bundle" with RESULT_OK.
				    if(backClass != null && !backClass.equals("")){
					    Fragment fragment = ((WindowActivity)getActivity()).getFragment(backClass);
					    // 返回上一页并携带数据 
					    Bundle args = new Bundle();
					    args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments()
							    .getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
					    args.putStringArray(PARAMS_NAME, mTypeNames);
						args.putIntArray(PARAMS_ID, mTypeIds);
					    ((WindowActivity)getActivity()).removeFragment("SelectCategoryOne");
					    ((WindowFrameTop.OnWindowFrameTopActionListener)fragment).setResults(args);
					    ((WindowActivity)getActivity()).showFragment(
					    		fragment, true, getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
				    }else{
				    	Bundle res = new Bundle();
				    	res.putIntArray(PARAMS_ID, mTypeIds);
				    	res.putStringArray(PARAMS_NAME, mTypeNames);         
				    	
				    	Intent intent = new Intent();
				    	intent.putExtra("bundle", res);
						// setResult comes before finish so the calling activity receives the
						// arrays.
						getActivity().setResult(Activity.RESULT_OK, intent);
				    	getActivity().finish();
				    	getActivity().overridePendingTransition(0, R.anim.goout_right);
				    }
			    }
		    }
		}
	}
	
	/** 
	 * 确认按钮事件   
	 */
	@Override
	public void onConfirmClick() {
		// Confirm and finish both run success.
		success();
	}
	
	/** 
	 * 函数名: onFinishClick.<br/>
	 * 功能描述: 完成事件<br/>
	 * @see com.solritro.food.pages.WindowFrameTop.OnWindowFrameTopActionListener#onFinishClick()
	 */
	@Override
	public void onFinishClick() {
		success();
	}
	
	/** 
	 * 关闭事件   
	 */
	@Override
	public void onCloseClick() { 
	}
	
	/**
	 * 设置返回的bundle
	 * @see com.solritro.food.pages.WindowFrameTop.OnWindowFrameTopActionListener#setResults(android.os.Bundle)
	 */
	@Override
	public void setResults(Bundle bundle) {
	}
	
	/** 
	 * 获取页面名称  
	 */
	@Override
	public String getClassName() {
		return TAG;
	}
	
	/** 
	 * 标题
	 */
	@Override
	public void onTitle(){
		// Guards against a title update after destroy or once the fragment is detached from its
		// activity.
		if(!isDestroy && getActivity() != null){
			TextView tvTitle = (TextView)getActivity().findViewById(R.id.windowTop_center);
		    tvTitle.setText(getResources().getString(R.string.selectCategoryTwo_title));
		}
	}
	
	/** 
	 * 操作数据库异步线程    
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle>{

		/** 
		 * 函数名: doInBackground.<br/>
		 * 功能描述: Run on a background thread. <br/>
		 * @param params
		 * @return
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Bundle doInBackground(Integer... params) {
			// "result" is always true. "what" is set only when the fragment is still alive, so
			// onPostExecute otherwise sees -1 and binds nothing.
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);
			
			if(!isDestroy){
			    switch(params[0]){
			        case ASYNCTASK_KEY_GETLIST:
			    	    bundle.putInt("what", ASYNCTASK_KEY_GETLIST);
			    	    // queryList runs on the background thread and assigns mList there.
			    	    queryList();
			        break;
			    }
			}
		
			return bundle;
		}
		
		/** 
		 * 函数名: onProgressUpdate.<br/>
		 * 功能描述: Runs on the UI thread.<br/>
		 * @param progress
		 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
		 */
		@Override
	    protected void onProgressUpdate(Integer... progress) {
	    }
		
		/** 
		 * 函数名: onPostExecute.<br/>
		 * 功能描述: Runs on the UI thread after doInBackground(Params...). <br/>
		 * @param res
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Bundle res) {
			if(!isDestroy){
			    removeLoading();
			    hideProgress();
					
			    // A missing "what" maps to -1, which matches no case.
			    int what = res.containsKey("what") ? res.getInt("what") : -1;
			    switch(what){
			        case ASYNCTASK_KEY_GETLIST:
			    	    // 设置适配器
			    	    setListAdapter();
			        break;
			    }
			}
		}
		
	}
	
	/** 
	 * ClassName:SelectCategoryTwo. <br/> 
	 * 列表适配器 <br/> 
	 */
	public class ListAdapter extends BaseAdapter{
        
		private LayoutInflater mInflater;
		private Context mContext;
		        
		public ListAdapter(Context context){
		    mContext = context;
		    mInflater = LayoutInflater.from(mContext);
		}
		        
		public int getCount() {
	        // Row count follows mList directly, so a null list shows an empty list.
	        return (mList != null) ? mList.size() : 0;
		}
		        
		public Object getItem(int position) {
		    // getItem returns null and getItemId returns 0; rows read mList by position instead.
		    return null;
		}
		        
		public long getItemId(int position) {
		    return 0;
	    }
		        
		public View getView(final int position, View convertView, ViewGroup parent) {
		    // When the fragment is destroyed or there is no data, the passed convertView is
		    // returned unbound.
		    if(!isDestroy && mList != null){
		        ViewHolder holder;
		                
		        // The holder is created once per inflated view and reused when the ListView
		        // recycles the row.
		        if (convertView == null){
		            holder = new ViewHolder();  
		            convertView = mInflater.inflate(R.layout.list_item_radio_in, null);
		            holder.vRadio = (RadioButton)convertView.findViewById(R.id.listItemRadioIn_radio);
		            holder.vButton = (Button)convertView.findViewById(R.id.listItemRadioIn_button);
		            holder.vName = (TextView)convertView.findViewById(R.id.listItemRadioIn_name);
		            holder.vGoin = (ImageView)convertView.findViewById(R.id.listItemRadioIn_goin);
		            convertView.setTag(holder);
		        }else{
		             holder = (ViewHolder)convertView.getTag();
		        }
		                
		        // 类别编号和名称
		        final ContentValues cv = mList.get(position);
		        final int typeid = cv.getAsInteger("pt_typeid");
		        final int childs = cv.getAsInteger("pt_childs");
		        final String name = ""+cv.getAsString("pt_name");
		                
		        // 名称
		        holder.vName.setText(name);
		
		        // The check state comes from the list tag rather than the recycled view; with tag
		        // 2, only row 2 is checked.
		        if(vList.getTag() != null && (Integer)vList.getTag() == position){
		            holder.vRadio.setChecked(true);
		        }else{
		        	holder.vRadio.setChecked(false);
		        }
		
		        //是否有子，有的话显示进入图标
		        final Boolean hasChilds = (childs > 0) ? true : false;
		        if(!hasChilds){
		            holder.vGoin.setVisibility(View.INVISIBLE);
		        }else{
		        	holder.vGoin.setVisibility(View.VISIBLE);
		        }
		                
		        // Listeners are reset on every bind because a recycled view may now show a
		        // different position. The button only selects the row.
		        holder.vButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						setType(position, typeid, name);
					}
				});

				// The name's parent layout is the row body; a tap there selects the row and also
				// opens the third level when the category has children.
				RelativeLayout layout = (RelativeLayout) holder.vName.getParent();
				layout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(!hasChilds){
						    setType(position, typeid, name);
					    }else{
						    setType(position, typeid, name);
						    // 进入下一级
						    goSelectCategoryThree();
					    }
					}
				});
		    }
		
		    return convertView;
	    }
		        
		/**
		 * Caches the four child views of one row so getView avoids repeated findViewById calls.
		 */
		public final class ViewHolder{
		    public RadioButton vRadio;
		    public Button vButton;
		    public TextView vName;
		    public ImageView vGoin;
	    }
		
		/** 
		 * 函数名:setType <br/> 
		 * 功能描述: 设置类别   <br/> 
		 * @param position
		 * @param typeid
		 * @param name   
		 */
		private void setType(int position, int typeid, String name){
			// 更改标记
			vList.setTag(position);
			
			// 更改数值
			mTypeIds[1] = typeid;
			// Slot 1 takes the second-level choice, and slot 0 keeps the first-level parent.
			mTypeNames[1] = name;
			
			// 重置子代数值
			mTypeIds[2] = -1;
			// Slot 2 is cleared so a third-level choice made under another parent is not returned
			// with this one.
			mTypeNames[2] = "";
			
			// Redraws the rows so the radio button follows the new list tag.
			setListAdapter();
		}
	}

}
