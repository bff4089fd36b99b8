/*
 * Shows the stored suppliers as a radio list and returns the chosen one's sd_id and sd_supplier. A
 * 500 ms delayed handler message calls queryList, which reads on a plain Thread and applies the
 * rows to mList on the UI thread, then binds the adapter or shows a tip when there are no rows. A
 * "new" button opens SupplierNew with arguments that point back here. setResults reloads the list
 * when it receives the matching replace key. The chosen row lives in the ListView's tag, and
 * confirm and finish both pass it either to the page named by CLASS_KEY or to the activity result.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.SupplierDetail;

import java.util.List;

public class SelectSupplier extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener{					
	public static final String TAG = "SelectSupplier";
	/**
	 * Bundle keys for the chosen row's sd_id and sd_supplier.
	 */
	public static final String PARAMS_KEY = "com.solritro.food.pages.SelectSupplier.KEY";
	public static final String PARAMS_NAME = "com.solritro.food.pages.SelectSupplier.NAME";
	public static int PAGE_WIDTH = 615;
	
	private static final int DELAYRUN_WHAT_LIST = 1;
	
	/**
	 * Replaced on the UI thread by each load. It can be null if the query returns null, and the
	 * adapter and the confirm paths check for that.
	 */
	private List<ContentValues> mList;
	
	private RelativeLayout lProgress;
	
	private ListView vList;
	/**
	 * Opens the new-supplier page; initView makes its container row visible.
	 */
	private Button vNew;
	
	private void initDelay(){
		// The message calls queryList directly, and queryList does its own threading.
		mDelay = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(!isDestroy){
					switch (msg.what) {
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list, container,false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		initDelay();
		initView();
		showProgress();
		// The first load is posted 500 ms after setup, while the progress view is showing.
		setDelayMessage(DELAYRUN_WHAT_LIST,500);
	}
	
	private void initView() {
		lProgress = (RelativeLayout) getActivity().findViewById(R.id.list_progress);
		vList = (ListView) getActivity().findViewById(R.id.list_list);
		vNew = (Button) getActivity().findViewById(R.id.list_new);
		((LinearLayout) getActivity().findViewById(R.id.list_new_line)).setVisibility(View.VISIBLE);
		vNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isDestroy){
					newSupplier();
				}
			}
		});
		onTitle();
	}
	
	/**
	 * Opens SupplierNew in the same activity with CLASS_KEY set to this TAG and the replace key
	 * SupplierNew. setResults below reloads only when given that same replace key.
	 */
	private void newSupplier() {
		Bundle args = new Bundle();
		args.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", TAG);
		args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "SupplierNew");
		Fragment fragment = new SupplierNew();
		fragment.setArguments(args);
		((WindowActivity) getActivity()).showFragment(fragment,false);
	}
	
	private void showProgress(){
		lProgress.setVisibility(View.VISIBLE);
		vList.setVisibility(View.GONE);
	}
	
	private void hideProgress(){
		lProgress.setVisibility(View.GONE);
		vList.setVisibility(View.VISIBLE);
	}
	
	private ListAdapter mAdater;
	private void setListAdapter() {
		if(!isDestroy){
			if (mAdater == null) {
				mAdater = new ListAdapter(getActivity());
				vList.setAdapter(mAdater);
			} else{
				mAdater.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * The query runs on a new Thread and its result is applied on the UI thread. isDestroy and
	 * getActivity are checked again at each hop because the fragment may be destroyed or detached
	 * while the query runs; in that case the result is dropped.
	 */
	private void queryList(){
		if(!isDestroy && getActivity() != null){
			new Thread(new Runnable() {
				@Override
				public void run() {
					if(!isDestroy && getActivity() != null){
						DatabaseHelper dh = getDh();
						// The -1, 0 arguments are passed to SupplierDetail.queryList as they
						// stand. The result is read on the worker thread and assigned to mList
						// only inside the UI runnable below.
						final List<ContentValues> list = SupplierDetail.queryList(dh.getDb(),-1,0);
						dbDestory(dh);
						if(!isDestroy && getActivity() != null){
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(!isDestroy && getActivity() != null){
										mList = list;
										hideProgress();
										setListAdapter();
										// A null or empty result still binds the adapter, which
										// then reports 0 rows, and a tip is shown as well.
										if(mList == null || mList.size()<=0){
											showTips("没有供应商");
										}
									}
								}
							});
						}
					}
				}
			}).start();
		}
	}
	
	@Override
	public void onDestroy() {
		// This only sets the flag; the load thread and the handler check it and stop.
		isDestroy = true;
		super.onDestroy();
	}
	
	@Override
	public void onBackClick() {
		if(!isDestroy && getActivity() != null){
			closeShoftInputMode();
			// Before going back to the page named by CLASS_KEY, that page receives an empty Bundle
			// through setResults, with no supplier name or key in it.
			String backClass = null;
			if(getArguments() != null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY")){
				backClass = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
			}
			if(backClass != null && !backClass.equals("")){
				Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
				((WindowFrameTop.OnWindowFrameTopActionListener) fragment).setResults(new Bundle());
				((WindowActivity) getActivity()).showFragment(fragment, true, getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
			}else{
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.goout_right);
			}
		}
	}
	
	@Override 
	public void onConfirmClick() {
		// Without a stored position, a prompt with a close button is shown and nothing else
		// happens.
		if(!isDestroy && getActivity() != null){
			closeShoftInputMode();
			if(vList.getTag() == null){
				mPrompt = new Prompt(getActivity(), vList).setSureButton(getResources().getString(R.string.close),
						null).setText("请先选择供应商").show();
			}else{
				int position = (Integer) vList.getTag();
				// A stored position at or past the end of mList, for example after a reload
				// returns fewer rows, is ignored without any message.
				if(mList != null && mList.size()>position){
					String backClass = null;
					if(getArguments() != null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY")){
						backClass = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
					}
					// Example: with CLASS_KEY set, that fragment gets the name, key and copied
					// replace key through setResults and is shown. Otherwise the same name and key
					// go back as the "bundle" extra with RESULT_OK and the activity closes.
					if(backClass != null && !backClass.equals("")){
						Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
						Bundle args = new Bundle();
						args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY",getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
						args.putString(PARAMS_NAME, mList.get(position).getAsString("sd_supplier"));
						args.putInt(PARAMS_KEY, mList.get(position).getAsInteger("sd_id"));
						((WindowFrameTop.OnWindowFrameTopActionListener) fragment).setResults(args);
						((WindowActivity) getActivity()).showFragment(fragment, true, getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
					}else{
						Bundle res = new Bundle();
						res.putInt(PARAMS_KEY, mList.get(position).getAsInteger("sd_id"));
						res.putString(PARAMS_NAME, mList.get(position).getAsString("sd_supplier"));
						Intent intent = new Intent();
						intent.putExtra("bundle", res);
						// The caller finds name and key inside the "bundle" extra.
						getActivity().setResult(Activity.RESULT_OK, intent);
						getActivity().finish();
						getActivity().overridePendingTransition(0, R.anim.goout_right);
					}
				}
			}
		}
	}
	
	@Override
	public void onFinishClick() {
		// Runs the same steps as onConfirmClick, so either top-bar button submits the selection.
		if(!isDestroy && getActivity() != null){
			closeShoftInputMode();
			if(vList.getTag() == null){
				mPrompt = new Prompt(getActivity(), vList).setSureButton(getResources().getString(R.string.close),
						null).setText("请先选择供应商").show();
			}else{
				int position = (Integer) vList.getTag();
				if(mList != null && mList.size()>position){
					String backClass = null;
					if(getArguments() != null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY")){
						backClass = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
					}
					if(backClass != null && !backClass.equals("")){
						Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
						Bundle args = new Bundle();
						args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY",getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
						args.putString(PARAMS_NAME, mList.get(position).getAsString("sd_supplier"));
						args.putInt(PARAMS_KEY, mList.get(position).getAsInteger("sd_id"));
						((WindowFrameTop.OnWindowFrameTopActionListener) fragment).setResults(args);
						((WindowActivity) getActivity()).showFragment(fragment, true, getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
					}else{
						Bundle res = new Bundle();
						res.putInt(PARAMS_KEY, mList.get(position).getAsInteger("sd_id"));
						res.putString(PARAMS_NAME, mList.get(position).getAsString("sd_supplier"));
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
	public void setResults(Bundle bundle) {
		// The reload runs only when the bundle's replace key equals SupplierNew, which is the
		// value newSupplier sets; the bundle must carry that key. The reload does not show the
		// progress view again.
		if(!isDestroy && getActivity() != null){
			if(bundle.getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY").equals("SupplierNew")){
				queryList();
			}
		}
	}
	
	@Override
	public void onTitle() {
		if(!isDestroy && getActivity() != null){
			// If the top bar shows neither finish nor confirm, finish is made visible so the
			// selection can be submitted.
			if(((TextView) getActivity().findViewById(R.id.windowTop_finish)).getVisibility() != View.VISIBLE
					&& ((TextView) getActivity().findViewById(R.id.windowTop_confirm)).getVisibility() != View.VISIBLE){
				((TextView) getActivity().findViewById(R.id.windowTop_finish)).setVisibility(View.VISIBLE);
			}
			((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(
					getResources().getString(R.string.selectSupplier_title));
		}		
	}
	
	/**
	 * Reads the outer mList directly. Each row shows sd_supplier, and its radio is checked when
	 * its position equals the ListView's tag.
	 */
	public class ListAdapter extends BaseAdapter{
		
		private LayoutInflater mInflater;
		private Context mContext;
		
		public ListAdapter(Context context){
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}
		
		@Override
		public int getCount() {
			return mList!=null?mList.size():0;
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
			// When the fragment is destroyed or mList is null, the given convertView is returned
			// unchanged and may be null.
			if(!isDestroy && mList != null){
				ViewHolder holder;
				if(convertView == null){
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.list_item_radio, null);
					holder.vRadio = (RadioButton) convertView.findViewById(R.id.listItemRadio_radio);
					holder.vName = (TextView) convertView.findViewById(R.id.listItemRadio_name);
					convertView.setTag(holder);
				}else{
					holder = (ViewHolder) convertView.getTag();
				}
				// mList can be replaced between getCount and getView. This
				// bound check skips binding rather than indexing past the end, so a recycled row
				// keeps its old content.
				if(mList != null && mList.size()>position){
					holder.vName.setText(mList.get(position).getAsString("sd_supplier"));
					
					// Recycled rows are explicitly unchecked, so only the tagged row shows as
					// selected.
					if(vList.getTag() != null && (Integer)vList.getTag() == position){
						holder.vRadio.setChecked(true);
					}else{
						holder.vRadio.setChecked(false);
					}
					LinearLayout layout = (LinearLayout) holder.vName.getParent();
					// The listener is reset on each bind to capture this position. A click stores
					// the position and refreshes, which redraws every visible radio.
					layout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							vList.setTag(position);
							setListAdapter();
						}
					});
				}
			}
			return convertView;
		}
		
		public final class ViewHolder {
			public RadioButton vRadio;
			public TextView vName;
		}
	}
}
