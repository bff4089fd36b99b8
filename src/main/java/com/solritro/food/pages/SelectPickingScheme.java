/*
 * Shows a list of picking schemes, lets the user mark one with a radio button and hands the choice
 * back to the caller. On activity creation the progress layout is shown and a delayed message is
 * posted; the handler starts a background task that fills mList, and on completion the progress
 * hides and the adapter is attached. A row tap stores its position as the ListView's tag and
 * redraws the rows. Confirm reads that tag and either sets an activity result or passes the pick
 * to a named fragment through setResults. Every callback checks the shared isDestroy flag first.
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

import com.solritro.food.R;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Prompt;

import java.util.ArrayList;
import java.util.List;

public class SelectPickingScheme extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
	public final static String TAG							= "SelectPickingScheme";
	static public int PAGE_WIDTH							= 615;
	/**
	 * Keys under which onConfirmClick stores the chosen entry's sc_id, sc_count and sc_name;
	 * PARAMS_COUNT is only written on the activity-result path.
	 */
	public static final String PARAMS_KEY					= "com.solritro.food.pages.SelectPickingScheme.SCHEME_KEY";
	public static final String PARAMS_COUNT					= "com.solritro.food.pages.SelectPickingScheme.SCHEME_COUNT";
	public static final String PARAMS_NAME					= "com.solritro.food.pages.SelectPickingScheme.SCHEME_NAME";
	
	/**
	 * Used as a Message.what, while ASYNCTASK_KEY_GETLIST is the task parameter; both equal 1 but
	 * are compared in separate switches.
	 */
	private static final int DELAYRUN_WHAT_LIST				= 1;
	private static final int ASYNCTASK_KEY_GETLIST			= 1;
	
	private RelativeLayout lProgress;
	private ListView vList;
	
	private ListAdapter mAdater;
	private List<ContentValues> mList;
	
	private void initDelay() {
		// The no-argument Handler binds to the calling thread's looper, here the main thread;
		// messages are dropped once isDestroy is set, so a delayed message arriving after
		// onDestroy starts no task.
		mDelay = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!isDestroy) {
					Log.d(TAG,"what = " + msg.what);
					switch(msg.what){
					case DELAYRUN_WHAT_LIST:
						new asyncTask().execute(ASYNCTASK_KEY_GETLIST);
						break;
					default:
						break;
					}
				}
			}
		};
	}
	
	public SelectPickingScheme(){}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    return inflater.inflate(R.layout.select_picking_scheme, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The flag is reset before anything else because every later step checks it; initView must
		// precede showProgress, which touches lProgress and vList.
		isDestroy = false;
		initDelay();
		initView();
		showProgress();
		setGetListDelayMessage();
	}
	
	private void initView() {
		lProgress		= (RelativeLayout) getActivity().findViewById(R.id.selectPickingScheme_progress);
		vList			= (ListView) getActivity().findViewById(R.id.selectPickingScheme_list);
		onTitle();
	}
	
	protected void setGetListDelayMessage() {
		// Posts DELAYRUN_WHAT_LIST with a 500 ms delay, so loading begins half a second after the
		// view appears.
		setDelayMessage(DELAYRUN_WHAT_LIST,500);
	}
	
	protected void removeGetListMenuDelayMessage() {
		removeDelayMessage(DELAYRUN_WHAT_LIST);
	}
	
	private void showProgress() {
		lProgress.setVisibility(View.VISIBLE);
		vList.setVisibility(View.GONE);
	}
	
	private void hideProgress() {
		lProgress.setVisibility(View.GONE);
		vList.setVisibility(View.VISIBLE);
	}
	
	private void setListAdapter() {
		// The adapter is created and attached once; later calls are no-ops while mAdater is set.
		if (!isDestroy && mAdater == null) {
			mAdater = new ListAdapter(getActivity());
			vList.setAdapter(mAdater);
		}
	}
	
	private void notifyProductChange() {
		if (!isDestroy) {
			// setListAdapter runs first so mAdater is non-null before notifyDataSetChanged.
			setListAdapter();
			mAdater.notifyDataSetChanged();
		}
	}
	
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {  
        @Override  
        protected Bundle doInBackground(Integer... params) {
        	Bundle bundle		= new Bundle();
        	bundle.putBoolean("result", true);
        	
        	// When destroyed, the bundle carries no "what" key, so onPostExecute's switch takes
        	// the default branch.
        	if (!isDestroy) {
	        	switch(params[0]){
	    		case ASYNCTASK_KEY_GETLIST:
	    			bundle.putInt("what", ASYNCTASK_KEY_GETLIST);
	    			// Runs on the background thread; the adapter is not attached until
	    			// onPostExecute, so no row reads mList while it is rebuilt.
	    			queryList();
	    			break;
	    		default:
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
        	if (!isDestroy) {
            removeLoading();
            hideProgress();
            
            // Defaults to -1 when the key is missing, which matches no case.
            int what = -1;
            if (res.containsKey("what")) {
            	what = res.getInt("what");
            }
            
            switch(what){
    		case ASYNCTASK_KEY_GETLIST:
    			// Attaching the adapter is enough to draw the rows, since getCount and getView
    			// read mList directly.
    			setListAdapter();
    			break;
    		default:
    			break;
    		}
            
        	}
        }
    }
	
	private void queryList() {
		// Each call replaces mList with two fixed entries: sc_id 1 with sc_count 150 and sc_id 2
		// with sc_count 200.
		mList				= new ArrayList<ContentValues>();
		ContentValues cv;
			
		cv					= new ContentValues();
		cv.put("sc_id",1);
		cv.put("sc_count",150);
		cv.put("sc_name","样板服饰(东门店铺)初始配送方案");
		mList.add(cv);
		
		cv					= new ContentValues();
		cv.put("sc_id",2);
		cv.put("sc_count",200);
		cv.put("sc_name","样板服饰(车公庙店铺)初始配送方案");
		mList.add(cv);
	}
	
	@Override
	public void onDestroy() {
		isDestroy = true;
	    if (mList != null) {
	    	mList.clear();
	    }
	    super.onDestroy();
	}
	
	@Override
	public void onBackClick() {
		Log.d(TAG,"onBackClick");
		if (!isDestroy) {
			closeShoftInputMode();
			
			String backClass				= null;
			// A missing or empty CLASS_KEY argument closes the activity with a slide-out
			// animation; otherwise the named fragment is fetched from WindowActivity and shown.
			if (getArguments() != null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY")) {
				backClass					= getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
			}
			if (backClass == null || backClass.equals("")) {
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.goout_right);
			} else {
				Fragment fragment			= ((WindowActivity)getActivity()).getFragment(backClass);
				((WindowActivity)getActivity()).showFragment(fragment, true);
			}
		}
	}
	
	@Override
	public void onConfirmClick() {
		if (!isDestroy) {
			closeShoftInputMode();
			// The ListView tag holds the selected row position set by a row click; null means
			// nothing is chosen yet, so a prompt asks for a choice.
			if (vList.getTag() == null) {
				mPrompt					= new Prompt(getActivity(),vList)
											.setSureButton(getResources().getString(R.string.close),null)
											.setText("请先选择方案")
											.show();
			} else {
				int position = (Integer) vList.getTag();
				
				// The size check skips confirmation if the position no longer indexes mList, for
				// example after onDestroy cleared it.
				if (mList != null && mList.size() > position) {
					String backClass			= null;
					if (getArguments() != null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY")) {
						backClass				= getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
					}
					if (backClass == null || backClass.equals("")) {
						// The result bundle is nested under the intent extra "bundle" and returned
						// with RESULT_OK before the activity finishes.
						Bundle res				= new Bundle();
						res.putInt(PARAMS_KEY,mList.get(position).getAsInteger("sc_id"));
						res.putInt(PARAMS_COUNT,mList.get(position).getAsInteger("sc_count"));
						res.putString(PARAMS_NAME,mList.get(position).getAsString("sc_name"));
						Intent intent			= new Intent();
				        intent.putExtra("bundle", res);
				        getActivity().setResult(Activity.RESULT_OK,intent);
						getActivity().finish();
						getActivity().overridePendingTransition(0, R.anim.goout_right);
					} else {
						// 直接调用
						Fragment fragment			= ((WindowActivity)getActivity()).getFragment(backClass);
						
						// 将数据传递回去
						Bundle params				= new Bundle();
						// The replace key from this fragment's arguments is passed through,
						// together with name and id but not count, and the same key is given to
						// showFragment.
						params.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
						params.putString(PARAMS_NAME, mList.get(position).getAsString("sc_name"));
						params.putInt(PARAMS_KEY, mList.get(position).getAsInteger("sc_id"));
						((WindowFrameTop.OnWindowFrameTopActionListener)fragment).setResults(params);
						
						// 调用 父页面
						((WindowActivity)getActivity()).showFragment(fragment,true,getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
					}
	            }
			}
		}
	}

	@Override
	public void onFinishClick() {
		Log.d(TAG,"onFinishClick");
	}
	
	@Override
	public void setResults(Bundle bundle) {
	}
	
	@Override
	public void onTitle() {
		if (!isDestroy) {
			TextView vTitle = (TextView) getActivity().findViewById(R.id.windowTop_center);
			vTitle.setText(getResources().getString(R.string.selectPickingScheme_title));
		}
	}
	
	public class ListAdapter extends BaseAdapter{
		private LayoutInflater mInflater = null;
		private Context mContext = null;
		
		public ListAdapter(Context context){
			mContext        		= context;
			mInflater       		= LayoutInflater.from(mContext);
		}
		
		@Override
		public int getCount() {
			// Reports zero rows until queryList has filled mList.
			return (mList != null ? mList.size() : 0);
		}

		@Override
		public Object getItem(int position) {
			// Rows are bound from mList by position, so getItem and getItemId return fixed
			// placeholders.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (!isDestroy && mList != null) {
				ViewHolder holder;
				// A new row is inflated only when no recycled view is offered; the holder cached
				// in the tag saves the findViewById lookups on reuse.
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.select_picking_scheme_item,null);
					
					holder.vRadio = (RadioButton) convertView.findViewById(R.id.selectPickingScheme_item_radio);
					holder.vName = (TextView) convertView.findViewById(R.id.selectPickingScheme_item_name);
					
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				// 显示数据
				ContentValues cv = mList.get(position);
				// Concatenating with "" turns a null sc_name into the text "null" instead of
				// passing null to setText.
				String sName = "" + cv.getAsString("sc_name");
				holder.vName.setText(sName);
				// -----radio_checked-----
				if (vList.getTag() != null && (Integer) vList.getTag() == position) {
					holder.vRadio.setChecked(true);
				} else {
					holder.vRadio.setChecked(false);
				}
				
				// 事件
				LinearLayout layout = (LinearLayout) holder.vName.getParent();
				// The listener is reset on every bind so it captures the current position; a click
				// stores it and refreshes the list, which unchecks the previously selected row.
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						vList.setTag(position);
						notifyProductChange();
					}
				});
			}
			
			return convertView;
		}
	
		public final class ViewHolder {
			public RadioButton vRadio;
			public TextView vName;
		}
	}
	
	@Override
	public void onCloseClick() {
	}

	@Override
	public String getClassName() {
		// Returns TAG, the same string used in the log calls.
		return TAG;
	}
}
