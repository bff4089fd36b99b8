/*
 * Shows a single-choice list of template rows and returns the chosen row's id and name.
 * onActivityCreated builds the mDelay handler, finds the views, shows the progress layout and
 * queues a DELAYRUN_WHAT_LIST message. The handler starts asyncTask, whose doInBackground fills
 * mList through queryList and whose onPostExecute hides the progress layout and attaches
 * ListAdapter. The selected row index lives in the ListView's tag, which getView reads to check
 * radios and onConfirmClick reads to pick the row. Most steps first test isDestroy, so work queued
 * before onDestroy does nothing afterwards.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.pages.WindowFrameTop.OnWindowFrameTopActionListener;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Prompt;

import java.util.ArrayList;
import java.util.List;

public class SelectBarcodeRule extends BasicFragment implements OnWindowFrameTopActionListener{
	
	// TAG
	public static final String TAG = "SelectBarcodeRule";
	
	// PAGE_WIDTH
	public static int PAGE_WIDTH = 615;
	
	// PARAMS
	public static final String PARAMS_KEY = "com.solritro.food.pages.SelectBarcodeRule.KEY";
	/**
	 * Result Bundle key for the chosen row's sc_name string; PARAMS_KEY above carries its sc_id as
	 * an int.
	 */
	public static final String PARAMS_NAME = "com.solritro.food.pages.SelectBarcodeRule.NAME";
	
	/* 
	 * 延迟加载
	 */
	// delay wthat
	private static final int DELAYRUN_WHAT_LIST = 1;
		
	/*
	 * 基础页面元素
	 */
	// 读取中
	private RelativeLayout lProgress;
	
	// 列表
	private ListView vList;
	
	// Adapter
	private ListAdapter mAdater;
	
	/*
	 * 基础变量
	 */
	// list
	private List<ContentValues> mList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment container adds the returned view itself.
		return inflater.inflate(R.layout.list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reset here so the isDestroy checks in the handler, task and click paths pass while this
		// view is live, even if onDestroy already ran on this instance.
		isDestroy = false;
		// mDelay must exist before the message is queued, and the views must be found before
		// showProgress touches them.
		initDelay();
		initView();
		
		showProgress();
		// Queues DELAYRUN_WHAT_LIST with 500 through setDelayMessage; when it reaches mDelay it
		// starts the background load.
		setGetListDelayMessage();

	}
	
	private void initDelay(){
		mDelay = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A message that arrives after onDestroy is dropped, so no task starts for a dead
				// page.
				if(!isDestroy){
					switch(msg.what){
					// 获取列表
					case DELAYRUN_WHAT_LIST:
					new asyncTask().execute(ASYNCTASK_KEY_GETLIST);
					break;
					}
				}
			}
		};
	}
	
	private void initView(){
		// Views are looked up through the activity, so this only works once the inflated layout is
		// in the activity's hierarchy, which onActivityCreated ensures.
		lProgress = (RelativeLayout) getActivity().findViewById(R.id.list_progress);
		vList = (ListView) getActivity().findViewById(R.id.list_list);
		
		onTitle();
	}
	
	/*
	 * 获取列表
	 */
	protected void setGetListDelayMessage(){
		setDelayMessage(DELAYRUN_WHAT_LIST, 500);
	}
	protected void removeGetListMenuDelayMessage(){
		// Removing the pending message stops a list load that has not started yet.
		removeDelayMessage(DELAYRUN_WHAT_LIST);
	}
	
	/**
	 * 控制读取圆圈显示或隐藏
	 */
	private void showProgress(){
		// The progress layout and the list are shown one at a time: the list stays hidden until
		// onPostExecute calls hideProgress.
		lProgress.setVisibility(RelativeLayout.VISIBLE);
		vList.setVisibility(ListView.GONE);
	}
	private void hideProgress(){
		lProgress.setVisibility(RelativeLayout.GONE);
		vList.setVisibility(ListView.VISIBLE);
	}
	
	/*
	 * 列表相关
	 */
	private void setListAdapter() {
		// The adapter is created once and attached to the current list view; a refresh must go
		// through notifyDataSetChanged.
		if(!isDestroy){
			if(mAdater == null) mAdater = new ListAdapter(getActivity());
			if(vList.getAdapter() != mAdater) vList.setAdapter(mAdater);
		}
	}
	
	public class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;
		
		public ListAdapter(Context context) {
			
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}
		
		// item count
		@Override
		public int getCount() {
			// Returns 0 while mList is null, that is before queryList has run.
			return mList != null ? mList.size() : 0;
		}

		// items are not exposed
		@Override
		public Object getItem(int position) {
			return null;
		}

		// item ids are not used
		@Override
		public long getItemId(int position) {
			return 0;
		}

		// create and fill the row
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			// After destroy or before data exists, the recycled view, possibly null, is returned
			// unchanged.
			if(!isDestroy && mList != null){
				ViewHolder holder;
				if (convertView == null) {
					holder = new ViewHolder();
					
					convertView = mInflater.inflate(R.layout.list_item_radio, null);
					holder.vRadio = (RadioButton) convertView.findViewById(R.id.listItemRadio_radio);
					holder.vName = (TextView) convertView.findViewById(R.id.listItemRadio_name);
		
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				
				final ContentValues cv = mList.get(position);
				// Prefixing "" turns a missing sc_name into the text "null" instead of passing
				// null to setText.
				String name = "" + cv.getAsString("sc_name");
				holder.vName.setText(name);
					
				// 设置radio
				if(vList.getTag() != null && (Integer) vList.getTag() == position){
					// Recycled rows keep the check state of the row they showed last, so each bind
					// sets it explicitly: only the row whose index equals the list tag is checked,
					// e.g. tag 1 checks the second template.
					holder.vRadio.setChecked(true);
				}else{
					holder.vRadio.setChecked(false);
				}
				
				// The listener is set again on every bind so a recycled row reports its current
				// position, not the one it was created for.
				LinearLayout layout = (LinearLayout) holder.vName.getParent();
				layout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The tag is the only record of the selection; onConfirmClick and getView
						// both read it.
						vList.setTag(position);
						notifyProductChange();
					}
				});
				
			}
			
			return convertView;
		}
		
		public final class ViewHolder {	
			public TextView vName;
			public RadioButton vRadio;
		}
	}
	
	/**
	 * setListAdapter makes sure the adapter is attached, then notifyDataSetChanged rebinds every
	 * visible row so the radio states follow the new tag.
	 */
	private void notifyProductChange(){
		if(!isDestroy){
			setListAdapter();
			mAdater.notifyDataSetChanged();
		}
	}
	
	/*
	 * 数据
	 */
	private void queryList(){
		// Each call replaces mList with the same two fixed rows, ids 1 and 2, so the tag index
		// maps to those positions.
		mList = new ArrayList<ContentValues>();
		
		ContentValues cv = new ContentValues();
		cv.put("sc_id", 1);
		cv.put("sc_count", 150);
		cv.put("sc_name", "示例商行(一号店)初始配送模板");
		mList.add(cv);
		
		ContentValues cv1 = new ContentValues();
		cv1.put("sc_id", 2);
		cv1.put("sc_count", 200);
		cv1.put("sc_name", "示例商行(二号店)初始配送模板");
		mList.add(cv1);
	}

	/*
	 * Main Asyntask
	 */
	// Asyntask key
	private static final int ASYNCTASK_KEY_GETLIST = 1;
	
	// Asyntask
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle>{

		@Override
		protected Bundle doInBackground(Integer... params) {
			
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);
			
			if(!isDestroy){
				switch(params[0]){
				// 获取列表
				case ASYNCTASK_KEY_GETLIST:
				// onPostExecute reads what to decide whether to attach the adapter; if the page
				// was destroyed this key is never set, what stays -1 and nothing is attached.
				bundle.putInt("what", DELAYRUN_WHAT_LIST);
				queryList();
				break;
				}
			}
			
			return bundle;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {}

		@Override
		protected void onPostExecute(Bundle res) {
			if(!isDestroy){
				// Runs on the UI thread after the load, so it can hide the progress layout and
				// show the list.
				removeLoading();
				hideProgress();
				
				int what = -1;
				if(res.containsKey("what"))
					what = res.getInt("what");
				switch(what){
				case DELAYRUN_WHAT_LIST:
				setListAdapter();
				break;
				}
			}	
		};
	}
	
	@Override
	public void onDestroy() {
		// Set before anything else so pending handler messages and task callbacks see the page as
		// gone.
		isDestroy = true;
		if(mList != null)mList.clear();
		super.onDestroy();
	}

	/*	
	 * 过渡事件控制
	 */
	@Override
	public void onBackClick() {
		if(!isDestroy){
			closeShoftInputMode();
			
			String backClass = null;
			// The back target comes from the WindowActivity CLASS_KEY argument; a missing or empty
			// value means this page runs as its own activity.
			if(getArguments() != null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY")){
				backClass = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
			}
			if(backClass != null && ! backClass.equals("")){
				// Returns to the named fragment inside WindowActivity, passing on the
				// CLASS_REPLACE_KEY argument.
				Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);

				((WindowActivity) getActivity()).showFragment(fragment, true, getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
			}
			else{
				// Ends the activity and plays the right slide-out animation.
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.goout_right);
			}
		}
	}

	@Override
	public void onFinishClick() {}

	@Override
	public void onConfirmClick() {
		if(!isDestroy){
			closeShoftInputMode();
			
			// With no selection, a Prompt asks the user to pick a template and nothing is
			// returned.
			if(vList.getTag() == null){
				mPrompt = new Prompt(getActivity(), vList)
				.setSureButton(getResources().getString(R.string.close), null)
				.setText("请先选择模板")
				.show();
			}
			else{
				int position = (Integer) vList.getTag();
				// The size check keeps a stale tag from indexing past the end of mList.
				if(mList != null && mList.size() > position){
					String backClass = null;
					if(getArguments() != null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY")){
						backClass = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
					}
					if(backClass != null && ! backClass.equals("")){
						Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
						
						// The target fragment gets the replace key, name and id through setResults
						// before it is shown.
						Bundle res = new Bundle();
						res.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
						res.putString(PARAMS_NAME, mList.get(position).getAsString("sc_name"));
						res.putInt(PARAMS_KEY, mList.get(position).getAsInteger("sc_id"));
						((OnWindowFrameTopActionListener) fragment).setResults(res);

						((WindowActivity) getActivity()).showFragment(fragment, true, getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
					}else{
						// Without a back fragment the result goes to the calling activity as
						// RESULT_OK, under the extra named "bundle".
						Bundle res = new Bundle();
						res.putInt(PARAMS_KEY, mList.get(position).getAsInteger("sc_id"));
						res.putString(PARAMS_NAME, mList.get(position).getAsString("sc_name"));
				        Intent intent = new Intent();
				        intent.putExtra("bundle", res);
				        getActivity().setResult(Activity.RESULT_OK, intent);
						getActivity().finish();
						getActivity().overridePendingTransition(0, R.anim.goout_right);
					}
				}
			}
		}
	}

	@Override
	public void onCloseClick() {}


	@Override
	public String getClassName() {
		return TAG;
	}

	@Override
	public void onTitle() {
		if(!isDestroy){
			// 设置标题
			((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.selectBarcodeRule_title));
		}
	}

	/**
	 * Results sent to this page are ignored; it only produces them.
	 */
	@Override
	public void setResults(Bundle bundle) {}
}
