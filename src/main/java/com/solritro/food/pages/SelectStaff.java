/*
 * Shows a list of staff rows loaded from the local database and returns the one the user picks.
 * After the view exists, a 500 ms delayed handler message starts asyncTask. Its doInBackground
 * fills mList on a worker thread, and onPostExecute swaps the progress view for the list and binds
 * ListAdapter. Tapping a row stores its position as the ListView's tag and refreshes the adapter,
 * so only that row's radio is checked. Confirm or finish sends the chosen mu_user and mu_id either
 * to the fragment named by the CLASS_KEY argument or back as the activity result. The isDestroy
 * flag is checked in the handler, the task, the adapter and the click paths, so none of them touch
 * views after onDestroy.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.MerchantUser;

import java.util.ArrayList;
import java.util.List;

public class SelectStaff extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener{
	public static final String TAG = "SelectStaff";
	/**
	 * Bundle keys under which the chosen row's mu_id and mu_user are handed back.
	 */
	public static final String PARAMS_ID = "com.solritro.food.pages.SelectStaff.ID";
	public static final String PARAMS_NAME = "com.solritro.food.pages.SelectStaff.NAME";
	public static int PAGE_WIDTH = 615;
	
	/**
	 * The what code of the delayed message that starts loading; initDelay's handler is the only
	 * place it is handled.
	 */
	private static final int DELAYRUN_WHAT_LIST = 1;
	/**
	 * Key passed to asyncTask and echoed back under "what", so onPostExecute knows which step ran.
	 */
	private static final int ASYNCTASK_KEY_GETLIST = 1;
	
	/**
	 * Null until the first load; queryList always leaves it non-null, and onDestroy empties it.
	 */
	private List<ContentValues> mList;
	
	private RelativeLayout lProgress;
	
	private ListView vList;
	
	private void initDelay(){
		// mDelay is inherited rather than declared here; a message that arrives after onDestroy is
		// dropped by the isDestroy check.
		mDelay = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(!isDestroy){
					switch (msg.what) {
					case DELAYRUN_WHAT_LIST:
						new asyncTask().execute(ASYNCTASK_KEY_GETLIST);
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
		// Reset before any work starts, since every handler, task, adapter and click path returns
		// early while it is true.
		isDestroy = false;
		// The order matters: the handler must exist before the delayed message is posted, and
		// showProgress needs the views that initView looks up.
		initDelay();
		initView();
		showProgress();
		setGetListDelayMessage();
	}
	
	private void initView() {
		// Views are looked up through the activity, not this fragment's own root, so the inflated
		// list layout must already be attached.
		lProgress = (RelativeLayout) getActivity().findViewById(R.id.list_progress);
		vList = (ListView) getActivity().findViewById(R.id.list_list);
		((TextView) getActivity().findViewById(R.id.tv_tip)).setVisibility(View.GONE);
		((LinearLayout) getActivity().findViewById(R.id.list_new_line)).setVisibility(View.GONE);
		onTitle();
	}
	
	protected void setGetListDelayMessage() {
		setDelayMessage(DELAYRUN_WHAT_LIST, 500);
	}
	
	protected void removeGetListMenuDelayMessage() {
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
	
	private ListAdapter mAdater;
	/**
	 * The first call creates and attaches the adapter; later calls only refresh rows, which is how
	 * a new radio selection gets redrawn.
	 */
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
	 * Runs on the AsyncTask worker thread. The helper from getDh is released with dbDestory right
	 * after the query, and a null result becomes an empty list so that getCount and success can
	 * size it.
	 */
	private void queryList(){
		mList = new ArrayList<ContentValues>();
		DatabaseHelper dh = getDh();
		mList = MerchantUser.querySimpleUser(dh.getDb());
		dbDestory(dh);
		if(mList == null){
			mList = new ArrayList<ContentValues>();
		}
	}
	
	@Override
	public void onDestroy() {
		isDestroy = true;
		// Emptied before super, so any later redraw sees a count of 0.
		if(mList != null){
			mList.clear();
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackClick() {
		if(!isDestroy){
			closeShoftInputMode();
			// Going back returns to the page named by CLASS_KEY without sending any result. With
			// no such argument, the activity finishes and slides out to the right.
			String backClass = null;
			if(getArguments() != null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY")){
				backClass = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
			}
			if(backClass != null && !backClass.equals("")){
				Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
				((WindowActivity) getActivity()).showFragment(fragment, true, getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
			}else{
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.goout_right);
			}
		}
	}
	
	/**
	 * Shared by confirm and finish. The selection is the row position kept as the ListView's tag;
	 * with none, a prompt with a close button appears and nothing else happens.
	 */
	private void success(){
		if(!isDestroy){
			closeShoftInputMode();
			if(vList.getTag() == null){
				mPrompt = new Prompt(getActivity(), vList).setSureButton(getResources().getString(R.string.close),
						null).setText("请先选择员工").show();
			}else{
				int position = (Integer) vList.getTag();
				// A stored position at or past the end of the list is ignored without any message.
				if(mList != null && mList.size()>position){
					String backClass = null;
					if(getArguments() != null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY")){
						backClass = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
					}
					Bundle args = new Bundle();
					args.putString(PARAMS_NAME, mList.get(position).getAsString("mu_user"));
					args.putInt(PARAMS_ID, mList.get(position).getAsInteger("mu_id"));
					// With a non-empty CLASS_KEY, that fragment gets args, including the copied
					// replace key, through setResults and is then shown. Otherwise, args travels
					// as the "bundle" extra with RESULT_OK and the activity closes.
					if(backClass != null && !backClass.equals("")){
						Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
						args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
						((WindowFrameTop.OnWindowFrameTopActionListener) fragment).setResults(args);
						((WindowActivity) getActivity()).showFragment(fragment, true, getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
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
		success();
	}
	
	@Override
	public void onFinishClick() {
		success();
	}
	
	@Override
	public void onCloseClick() {}
	
	@Override
	public String getClassName() {
		return TAG;
	}
	
	@Override
	public void setResults(Bundle bundle) {}
	
	@Override
	public void onTitle() {
		if(!isDestroy){
			((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(
					getResources().getString(R.string.selectStaff_title));
		}
	}
	
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle>{
		
		@Override
		protected Bundle doInBackground(Integer... params) {
			// result is always true. "what" is only added while the fragment is live and the key
			// is known; otherwise onPostExecute switches on -1 and binds nothing.
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);
			if(!isDestroy){
				switch (params[0]) {
				case ASYNCTASK_KEY_GETLIST:
					bundle.putInt("what", ASYNCTASK_KEY_GETLIST);
					queryList();
					break;
				}
			}
			return bundle;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			
		} 
		
		@Override
		protected void onPostExecute(Bundle result) {
			// The progress view is hidden even when no list step ran.
			if(!isDestroy){
				removeLoading();
				hideProgress();
				switch (result.containsKey("what")?result.getInt("what"):-1) {
				case ASYNCTASK_KEY_GETLIST:
					setListAdapter();
					break;
				}
			}
		}
	}
	
	/**
	 * Reads the outer mList directly. getItem and getItemId return placeholders because selection
	 * goes through the ListView tag, not through item ids.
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
			// as it is, which may be null.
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
				ContentValues cv = mList.get(position);
				// Concatenating with "" turns a missing value into the text null, which the next
				// check maps to empty.
				String contact = ""+cv.getAsString("mu_contact");
				if(contact.equals("null")){
					contact = "";
				}
				String post = ""+cv.getAsString("mu_post");
				if(post.equals("null")){
					post = "";
				}
				// Example: post Chef and contact 555 give "A [Chef:555]". No post with contact 555
				// gives "A [:555]". Neither gives just "A".
				post += contact != null && !contact.equals("")?":"+contact:"";
				String user = ""+cv.getAsString("mu_user");
				if(post.equals("")){
					holder.vName.setText(user);
				}else{
					holder.vName.setText(user+" ["+post+"]");
				}
				// Recycled rows are explicitly unchecked, so only the row matching the tag shows
				// as selected.
				if(vList.getTag() != null && (Integer)vList.getTag() == position){
					holder.vRadio.setChecked(true);
				}else{
					holder.vRadio.setChecked(false);
				}
				LinearLayout layout = (LinearLayout) holder.vName.getParent();
				// The listener is reset on every bind so that it captures this row's position,
				// even in a recycled view.
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Storing the position and refreshing redraws the radio of every visible
						// row.
						vList.setTag(position);
						setListAdapter();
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
}
