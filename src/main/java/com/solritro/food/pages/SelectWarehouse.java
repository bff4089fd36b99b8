/*
 * Shows a fixed list of warehouses as single-choice radio rows and hands the chosen name and key
 * back to the page that opened it. After the activity is created, a delayed handler message
 * triggers queryList. queryList builds the list on a worker thread, then on the UI thread hides
 * the progress panel and attaches or refreshes the adapter. The selected row index is kept as the
 * ListView's tag, which the adapter and the confirm and finish handlers all read. On confirmation
 * the result goes either to a fragment in the hosting WindowActivity, named by a class-key
 * argument, or back to the calling activity through setResult.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Prompt;

import java.util.ArrayList;
import java.util.List;

public class SelectWarehouse extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener{
	public static final String TAG = "SelectWarehouse";
	
	public static final String PARAMS_NAME = "com.solritro.food.pages.SelectWarehouse.NAME";
	public static final String PARAMS_KEY = "com.solritro.food.pages.SelectWarehouse.KEY";
	public static final String PARAMS_SHOW_RETURN = "com.solritro.food.pages.SelectWarehouse.SHOW_RETURN";
	
	private static final int DELAYRUN_WHAT_LIST = 1;
	/**
	 * Names and ids are parallel arrays matched by index; the entry with id 3 is the one
	 * getWarehouse drops when return warehouses are excluded.
	 */
	private static String[] mListName = new String[]{"后台库存仓","前台销售仓","退换货仓"};
	private static Integer[] mListId = new Integer[]{1,2,3};
	
	public static int PAGE_WIDTH = 615;
	
	private RelativeLayout lProgress;
	private ListView vList;
	private List<ContentValues> mList;
	private ListAdapter mAdater;
	
	private void initDelay(){
		// Messages are ignored once isDestroy is set, so a delayed list request that fires after
		// onDestroy does nothing.
		mDelay = new Handler(){
			public void handleMessage(Message msg){
				if(!isDestroy){
					Log.d(TAG, "what = " + msg.what);
					switch(msg.what){
					case DELAYRUN_WHAT_LIST:
						queryList();
						break;
					}
				}
			}
		};
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.list, container, false);
	    return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
		// Order matters: the handler must exist before setGetListDelayMessage posts to it, and
		// initView must look up the progress and list views before showProgress changes their
		// visibility.
		isDestroy = false;
	    initDelay();
	    initView();
	    showProgress();
	    setGetListDelayMessage();
	}
	
	private void initView(){
		lProgress = (RelativeLayout)getActivity().findViewById(R.id.list_progress);
		vList = (ListView)getActivity().findViewById(R.id.list_list);
		onTitle();
	}
	
	protected void setGetListDelayMessage(){
		// The list load is deferred by 500 ms through the base class's setDelayMessage, so the
		// progress panel is shown first.
		setDelayMessage(DELAYRUN_WHAT_LIST, 500);
	}
	protected void removeGetListMenuDelayMessage(){
		removeDelayMessage(DELAYRUN_WHAT_LIST);
	}
	private void showProgress(){
		lProgress.setVisibility(View.VISIBLE);
		vList.setVisibility(View.GONE);
	}
	private void hideProgress(){
		lProgress.setVisibility(View.GONE);
		vList.setVisibility(View.VISIBLE);
	}
	private void setListAdapter(){
		if(!isDestroy){
			// The adapter is created once. Later calls, such as after a row tap changes the
			// selection tag, only call notifyDataSetChanged so the rows redraw their radio state.
			if(mAdater == null){
				mAdater = new ListAdapter(getActivity());
				vList.setAdapter(mAdater);
			}else{
				mAdater.notifyDataSetChanged();
			}
		}
	}
	private void queryList(){
		if(!isDestroy && getActivity() != null){
	        new Thread(new Runnable(){
				public void run() {
					if(!isDestroy && getActivity() != null){
						// The return warehouse is included unless the arguments explicitly carry
						// PARAMS_SHOW_RETURN set to false; missing arguments or a missing key both
						// mean include it.
						if(getArguments() != null && getArguments().containsKey(PARAMS_SHOW_RETURN) && !getArguments().getBoolean(PARAMS_SHOW_RETURN)){
							// mList is assigned on the worker thread, and the adapter reads it on
							// the UI thread; the adapter is attached only after this assignment,
							// through runOnUiThread.
							mList = getWarehouse(false);
						}else{
							mList = getWarehouse(true);
						}
						// isDestroy and getActivity are checked again at each thread hop because
						// the fragment can be destroyed or detached while the worker runs.
						if(!isDestroy && getActivity() != null){
							getActivity().runOnUiThread(new Runnable(){
								public void run() {
									if(!isDestroy && getActivity() != null){
										hideProgress();
										setListAdapter();
									}
								}
							});
						}
					}
				}
				
			}).start();
		}
	}
	/**
	 * Builds a new list with one ContentValues per warehouse, holding "name" and "key". Example:
	 * isReturn false yields keys 1 and 2, and true yields 1, 2 and 3. Because the parameter is a
	 * boxed Boolean, passing null throws when it is unboxed in the condition.
	 */
	public static List<ContentValues> getWarehouse(Boolean isReturn){
		List<ContentValues> list = new ArrayList<ContentValues>();
		for(int i = 0; i < mListName.length; i++){
			// Only indexes present in both arrays are used, so the two arrays differing in length
			// cannot cause an index error.
			if(mListId.length > i){
				if(isReturn || mListId[i] != 3){
					ContentValues cv = new ContentValues();
					cv.put("name", mListName[i]);
					cv.put("key", mListId[i]);
					list.add(cv);
				}
			}
		}
		return list;
	}
	/**
	 * Linear lookup from id to name; an id that is not in mListId, such as 4, returns null.
	 */
	public static String getWareHouseName(int key){
		for(int i = 0; i < mListId.length; i++){
			if(key == mListId[i] && mListName.length > i){
				return mListName[i];
			}
		}
		return null;
	}
	/**
	 * Reverse lookup by exact string equality; it returns -1 when no name matches and throws
	 * NullPointerException for a null name, since equals is called on it.
	 */
	public static int getWareHouseKey(String name){
		for(int i = 0; i < mListName.length; i++){
			if(name.equals(mListName[i]) && mListId.length > i){
				return mListId[i];
			}
		}
		return -1;
	}
	@Override
	public void onDestroy() {
		// Setting the flag stops pending handler messages, worker-thread callbacks and adapter
		// binding from touching the views.
		isDestroy = true;
		super.onDestroy();
	}

	public void onBackClick() {
		Log.d(TAG, "onBackClick");
		if(!isDestroy && getActivity() != null){
			closeShoftInputMode();
			String name = null;
			// Inside WindowActivity, the CLASS_KEY argument names the fragment to return to;
			// CLASS_REPLACE_KEY is passed through to showFragment unchanged.
			if(getArguments() != null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY")){
				name = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
			}
			if(name != null && !name.equals("")){
				Fragment fg = ((WindowActivity)getActivity()).getFragment(name);
				((WindowActivity)getActivity()).showFragment(fg, true, getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
			}else{
				// Without a return fragment, the activity closes with a slide-out animation and no
				// result is set.
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.goout_right);
			}
		}
	}

	public void onConfirmClick() {
		if(!isDestroy && getActivity() != null){
			closeShoftInputMode();
			// The ListView tag holds the selected row index; null means no row has been tapped
			// yet, so a prompt is shown instead of returning.
			if(vList.getTag() == null){
				mPrompt = new Prompt(getActivity(), vList).setSureButton(getResources().getString(R.string.close), null).setText("请先选择仓库").show();
			}else{
				int position = (Integer)vList.getTag();
				// The stored index is checked against the current list size before any entry is
				// read.
				if(mList != null && mList.size() > position){
					String name = null;
					if(getArguments() != null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY")){
						name = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
					}
					if(name != null && !name.equals("")){
						// The target fragment receives the choice through its setResults before it
						// is shown, so it must implement OnWindowFrameTopActionListener or the
						// cast throws.
						Fragment fg = ((WindowActivity)getActivity()).getFragment(name);
						Bundle params = new Bundle();
						params.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
						params.putString(PARAMS_NAME, mList.get(position).getAsString("name"));
						params.putInt(PARAMS_KEY, mList.get(position).getAsInteger("key"));
						((WindowFrameTop.OnWindowFrameTopActionListener)fg).setResults(params);
						((WindowActivity)getActivity()).showFragment(fg, true, getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
					}else{
						// The caller receives the key and name inside a Bundle stored under the
						// extra "bundle", with RESULT_OK.
						Bundle params = new Bundle();
						params.putInt(PARAMS_KEY, mList.get(position).getAsInteger("key"));
						params.putString(PARAMS_NAME, mList.get(position).getAsString("name"));
						Intent intent = new Intent();
						intent.putExtra("bundle", params);
						getActivity().setResult(Activity.RESULT_OK, intent);
						getActivity().finish();
						getActivity().overridePendingTransition(0, R.anim.goout_right);
					}
				}
			}
		}
	}
	/**
	 * Follows the same steps as onConfirmClick, so either title-bar button delivers the selection
	 * in the same way.
	 */
	public void onFinishClick() {
		if(!isDestroy && getActivity() != null){
			closeShoftInputMode();
			if(vList.getTag() == null){
				mPrompt = new Prompt(getActivity(), vList).setSureButton(getResources().getString(R.string.close), null).setText("请先选择仓库").show();
			}else{
				int position = (Integer)vList.getTag();
				if(mList != null && mList.size() > position){
					String name = null;
					if(getArguments() != null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY")){
						name = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
					}
					if(name != null && !name.equals("")){
						Fragment fg = ((WindowActivity)getActivity()).getFragment(name);
						Bundle params = new Bundle();
						params.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
						params.putString(PARAMS_NAME, mList.get(position).getAsString("name"));
						params.putInt(PARAMS_KEY, mList.get(position).getAsInteger("key"));
						((WindowFrameTop.OnWindowFrameTopActionListener)fg).setResults(params);
						((WindowActivity)getActivity()).showFragment(fg, true, getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
					}else{
						Bundle params = new Bundle();
						params.putInt(PARAMS_KEY, mList.get(position).getAsInteger("key"));
						params.putString(PARAMS_NAME, mList.get(position).getAsString("name"));
						Intent intent = new Intent();
						intent.putExtra("bundle", params);
						getActivity().setResult(Activity.RESULT_OK, intent);
						getActivity().finish();
						getActivity().overridePendingTransition(0, R.anim.goout_right);
					}
				}
			}
		}
	}
	public void onCloseClick() {
		
	}
	public String getClassName() {
		return TAG;
	}
	/**
	 * Results sent to this page are ignored.
	 */
	public void setResults(Bundle bundle) {
		
	}
	public void onTitle() {
		if(!isDestroy && getActivity() != null){
			// The finish button is shown only when neither finish nor confirm is visible, so a
			// confirm button already shown by the host keeps its place and the page still has one
			// submit button.
			if(((TextView)getActivity().findViewById(R.id.windowTop_finish)).getVisibility() != View.VISIBLE && ((TextView)getActivity().findViewById(R.id.windowTop_confirm)).getVisibility() != View.VISIBLE){
				((TextView)getActivity().findViewById(R.id.windowTop_finish)).setVisibility(View.VISIBLE);
			}
			((TextView)getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.selectWarehouse_title));
		}
	}
	
	   /**
	    * The adapter reads the outer fragment's mList and vList directly, so every rebind reflects
	    * the latest list and selection tag.
	    */
	   public class ListAdapter extends BaseAdapter {
			private LayoutInflater mInflater;
			private Context mContext;

			public ListAdapter(Context context) {
				this.mContext = context;
				mInflater = LayoutInflater.from(mContext);
			}
			
			@Override
			public int getCount() {
				return mList != null?mList.size():0;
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
	        	if(!isDestroy && mList != null){
	        		ViewHolder holder;  
	                // Inflated rows keep their radio and name views in a ViewHolder tag, so
	                // recycled rows skip findViewById.
	                if (convertView == null) {  
	                	holder = new ViewHolder();  
	                    convertView = mInflater.inflate(R.layout.list_item_radio, null);  
	                    holder.vRadio = (RadioButton) convertView.findViewById(R.id.listItemRadio_radio);
	                    holder.vName = (TextView) convertView.findViewById(R.id.listItemRadio_name);
	                    convertView.setTag(holder);  
	                } else {  
	                    holder = (ViewHolder) convertView.getTag();  
	                }
	        		
	        		if(mList != null && mList.size() > position){
	        			holder.vName.setText(mList.get(position).getAsString("name"));
	        			// The checked state is recomputed on each bind because a recycled row
	        			// keeps the radio state of the row it last showed.
	        			if(vList.getTag() != null && (Integer)vList.getTag() == position){
	        				holder.vRadio.setChecked(true);
	        			}else{
	        				holder.vRadio.setChecked(false);
	        			}
		        		LinearLayout layout = (LinearLayout)holder.vName.getParent();
		        		// The listener is set on the row containing the name and replaced on each
		        		// bind, so it captures the current position. Example: tapping row 2 and
		        		// then row 0 sets the tag to 0, and the refresh rebinds row 2 as
		        		// unchecked.
		        		layout.setOnClickListener(new View.OnClickListener(){
							public void onClick(View v) {
								vList.setTag(position);
								setListAdapter();
							}
		        		});
	        		}
	        	}
	            return convertView;  
	        }
			
	        public final class ViewHolder{  
	        	public TextView vName;
	        	public RadioButton vRadio;
	        } 
	   }
}
