/*
 * Lists the child categories of a chosen second-level category and lets the user pick one as the
 * third level. The arguments carry two three-slot arrays, ids under PARAMS_ID and names under
 * PARAMS_NAME, one slot per level; without PARAMS_ID the page goes back at once. As with the other
 * pickers, a delayed handler message starts asyncTask, which loads rows through
 * ProductType.queryLevelByParentId using the level-two id and then attaches the adapter. Picking a
 * row stores its index in the ListView tag and writes its pt_typeid and pt_name into slot 2.
 * Finish or confirm then sends both full arrays back, either to the fragment named in the
 * arguments or as the activity result.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.pages.WindowFrameTop.OnWindowFrameTopActionListener;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.ProductType;

import java.util.ArrayList;
import java.util.List;

public class SelectCategoryThree extends BasicFragment implements OnWindowFrameTopActionListener{
	
	// TAG
	public static final String TAG = "SelectCategoryThree";
	
	// PAGE_WIDTH
	public static int PAGE_WIDTH = 615;
	
	// PARAMS
	public static final String PARAMS_NAME = "com.solritro.food.pages.SelectCategoryThree.NAME";
	/**
	 * Key for the int array of level ids; PARAMS_NAME above holds the matching string array of
	 * names.
	 */
	public static final String PARAMS_ID = "com.solritro.food.pages.SelectCategoryThree.ID";
	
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
	
	// 分类名字
	private String[] mTypeNames = {"", "", ""};
	/**
	 * -1 marks a level with no id yet; the arguments replace both arrays, and setType fills slot
	 * 2.
	 */
	private int[] mTypeIds = {-1, -1, -1};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.select_category_three, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		// Both arrays are taken whole from the arguments, so slots 0 and 1 keep the levels chosen
		// on earlier pages and are returned unchanged.
		if(getArguments() != null && getArguments().containsKey(PARAMS_ID)){
			mTypeIds = getArguments().getIntArray(PARAMS_ID);
			mTypeNames = getArguments().getStringArray(PARAMS_NAME);
			
			initDelay();
			initView();
			
			showProgress();
			setGetListDelayMessage();
		}else{
			// Without the level ids there is no parent to query, so the page leaves without
			// loading anything.
			goBack();
		}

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
		// Views are looked up through the activity, so the select_category_three layout must
		// already be attached.
		lProgress = (RelativeLayout) getActivity().findViewById(R.id.selectCategoryThree_progress);
		vList = (ListView) getActivity().findViewById(R.id.selectCategoryThree_list);
		
		onTitle();
	}
	
	/*
	 * 获取列表
	 */
	protected void setGetListDelayMessage(){
		// Queues DELAYRUN_WHAT_LIST with 500 through setDelayMessage; mDelay turns it into the
		// background load.
		setDelayMessage(DELAYRUN_WHAT_LIST, 500);
	}
	protected void removeGetListMenuDelayMessage(){
		removeDelayMessage(DELAYRUN_WHAT_LIST);
	}
	
	/**
	 * 控制读取圆圈显示或隐藏
	 */
	private void showProgress(){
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
		// The first call creates and attaches the adapter; each later call, such as one from
		// setType, only rebinds the rows so the radios follow the tag.
		if(!isDestroy){
			if(mAdater == null){
				mAdater = new ListAdapter(getActivity());
				vList.setAdapter(mAdater);
			}else{
				mAdater.notifyDataSetChanged();
			}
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
			// Returns 0 until queryList has run.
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
			
			if(!isDestroy && mList != null){
				ViewHolder holder;
				if (convertView == null) {
					holder = new ViewHolder();
					
					convertView = mInflater.inflate(R.layout.list_item_radio_in, null);
					holder.vRadio = (RadioButton) convertView.findViewById(R.id.listItemRadioIn_radio);
					holder.vButton = (Button) convertView.findViewById(R.id.listItemRadioIn_button);
					holder.vName = (TextView) convertView.findViewById(R.id.listItemRadioIn_name);
					holder.vGoin = (ImageView) convertView.findViewById(R.id.listItemRadioIn_goin);
		
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				
				ContentValues cv = mList.get(position);
				// Captured as final locals so the two click listeners below select this row's
				// values and not those of a row the view showed earlier.
				final int typeid = cv.getAsInteger("pt_typeid");
				final String name = "" + cv.getAsString("pt_name");
				holder.vName.setText(name);
					
				// 设置radio
				if(vList.getTag() != null && (Integer) vList.getTag() == position){
					// Recycled rows keep their old check state, so each bind sets it: only the row
					// whose index equals the list tag is checked.
					holder.vRadio.setChecked(true);
				}else{
					holder.vRadio.setChecked(false);
				}

				// The button and the whole row both call setType, so tapping either one selects
				// the row.
				holder.vButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						setType(position, typeid, name);
					}
				});
				
				RelativeLayout layout = (RelativeLayout) holder.vName.getParent();
				layout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						setType(position, typeid, name);
					}
				});
				// The arrow is hidden because this is the last level and no row opens a deeper
				// list.
				holder.vGoin.setVisibility(ImageView.GONE);
			}
			
			return convertView;
		}
		
		public final class ViewHolder {	
			public TextView vName;
			public ImageView vGoin;
			public RadioButton vRadio;
			public Button vButton;
		}
		
		private void setType(int position, int typeid, String name){
			// For example, tapping position 2 whose pt_typeid is 57 sets the tag to 2 and slot 2
			// of mTypeIds to 57, then refreshes the list to move the check mark.
			vList.setTag(position);
			
			mTypeIds[2] = typeid;
			mTypeNames[2] = name;
			
			setListAdapter();
		}
	}
	
	/*
	 * 数据
	 */
	private void queryList(){
		// The empty list is replaced at once by the query result; the parent id is the level-two
		// id in mTypeIds[1].
		mList = new ArrayList<ContentValues>();	
		DatabaseHelper dh = getDh();
		mList = ProductType.queryLevelByParentId(dh.getDb(), mTypeIds[1]);
		// The helper from getDh is handed to dbDestory as soon as the rows are read.
		dbDestory(dh);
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
		// Set first so pending handler messages and task callbacks see the page as gone.
		isDestroy = true;
		if(mList != null)mList.clear();
		super.onDestroy();
	}

	/*	
	 * 过渡事件控制
	 */
	private void goBack(){
		if(!isDestroy){
			closeShoftInputMode();

			String backClass = null;
			if(getArguments() != null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY")){
				backClass = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
			}
			if(backClass != null && ! backClass.equals("")){
				// Any non-empty back target is replaced by SelectCategoryTwo, so back always
				// returns to the level-two page; a missing or empty target finishes the activity
				// instead.
				if(! backClass.equals("SelectCategoryTwo")){
					backClass = "SelectCategoryTwo";
				}
				Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);

				((WindowActivity) getActivity()).showFragment(fragment, true, getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
			}
			else{
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.goout_right);
			}
		}
	}
	@Override
	public void onBackClick() {
		goBack();
	}

	@Override
	public void onFinishClick() {
		// Finish and confirm run the same path.
		success();
	}

	@Override
	public void onConfirmClick() {
		success();
	}
	
	private void success(){
		if(!isDestroy){
			closeShoftInputMode();
			
			// With no selection, a Prompt asks the user to pick a category and nothing is
			// returned.
			if(vList.getTag() == null){
				mPrompt = new Prompt(getActivity(), vList)
				.setSureButton(getResources().getString(R.string.close), null)
				.setText("请先选择类别")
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
						
						// The bundle is built first; then the SelectCategoryOne and
						// SelectCategoryTwo pages are removed from WindowActivity, and only then
						// does the target get setResults and come to the front.
						Bundle res = new Bundle();
						res.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
						res.putStringArray(PARAMS_NAME, mTypeNames);
						res.putIntArray(PARAMS_ID, mTypeIds);
						
						((WindowActivity) getActivity()).removeFragment("SelectCategoryOne");
						((WindowActivity) getActivity()).removeFragment("SelectCategoryTwo");
						
						((OnWindowFrameTopActionListener) fragment).setResults(res);

						((WindowActivity) getActivity()).showFragment(fragment, true, getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
					}else{
						// Without a back fragment both arrays go to the calling activity as
						// RESULT_OK, under the extra named "bundle".
						Bundle res = new Bundle();
						res.putIntArray(PARAMS_ID, mTypeIds);
						res.putStringArray(PARAMS_NAME, mTypeNames);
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
		// Also checks getActivity, since onTitle can be called when the fragment is not attached.
		if(!isDestroy && getActivity() != null){
			// 设置标题
			((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.selectCategoryThree_title));
		}
	}

	/**
	 * Results sent to this page are ignored; it only produces them.
	 */
	@Override
	public void setResults(Bundle bundle) {}
}
