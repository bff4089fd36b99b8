/*
 * Shows a list of rejection reasons, lets the user pick one by tapping a row, add a new one, and
 * confirm to pass the choice back. onActivityCreated sets up the handler and views, shows a
 * spinner, and posts a delayed message. That message starts asyncTask, whose list job fills mList
 * with preset rows; onPostExecute then hides the spinner and attaches ListAdapter. The chosen row
 * position is kept as the list view's tag. Confirming sends the chosen id and name, plus forwarded
 * arguments, to a named fragment or back as the activity result. The isDestroy flag makes late
 * callbacks do nothing.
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
import android.view.View.OnClickListener;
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
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.Prompt;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择驳回原因
 */
public class SelectRejestReason extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener{
	public static final String TAG = "SelectRejestReason";
	/**
	 * Bundle keys under which onConfirmClick hands back the chosen reason's id and name, and
	 * forwards the caller's position and request id when present.
	 */
	public static final String PARAMS_ID = "com.solritro.food.pages.SelectRejestReason.ID";
	public static final String PARAMS_NAME = "com.solritro.food.pages.SelectRejestReason.NAME";
	public static final String PARAMS_POSITION = "com.solritro.food.pages.SelectRejestReason.POSITION";
	public static final String PARAMS_REQID = "com.solritro.food.pages.SelectRejestReason.REQID";
	public static int PAGE_WIDTH = 615;
	
	/**
	 * Passed as the single AsyncTask parameter; doInBackground echoes it as "what" so
	 * onPostExecute knows which job finished.
	 */
	private static final int ASYNCTASK_KEY_GETLIST = 1;
	private static final int ASYNCTASK_KEY_NEW = 2;
	
	/**
	 * Message code for the delayed list load posted through setDelayMessage.
	 */
	private static final int DELAYRUN_WHAT_LIST = 1;
	
	/**
	 * Each row is a ContentValues with an integer sc_id and a string sc_name; the adapter reads
	 * this list directly, and the list view's tag stores a position into it.
	 */
	private List<ContentValues> mList;
	
	/**
	 * Null until setListAdapter creates it on the first list load or list change.
	 */
	private ListAdapter mAdater;
	
	private RelativeLayout lProgress;
	private ListView vList;
	private EditText vReason;
	private Button vNew;
	
	/**
	 * The handler is built on the thread running onActivityCreated, so the list task is executed
	 * from the UI thread as AsyncTask requires; messages that arrive after onDestroy are ignored.
	 */
	private void initDelay(){
		mDelay = new Handler() {
			@Override
		    public void handleMessage(Message msg) {
				if (!isDestroy){
					Log.d(TAG, "what = " + msg.what);
			        switch (msg.what) {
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.select_rejest_reason, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Cleared before the delayed load is posted, since every callback here returns early while
		// it is true.
		isDestroy = false;
		// Order matters: initDelay must run before setGetListDelayMessage posts to mDelay, and
		// initView before showProgress touches the views.
		initDelay();
		initView();
		showProgress();
		setGetListDelayMessage();
	}
	
	/**
	 * 加载控件
	 */
	private void initView(){
		// Looked up through the activity, so these ids must be in the activity's view tree once
		// the layout from onCreateView is attached.
		lProgress = (RelativeLayout) getActivity().findViewById(R.id.selectRejestReason_progress);
		vList = (ListView) getActivity().findViewById(R.id.selectRejestReason_list);
		vReason = (EditText) getActivity().findViewById(R.id.selectRejestReason_name);
		vNew = (Button) getActivity().findViewById(R.id.selectRejestReason_new);
		//设置监听
		vNew.setOnClickListener(new Clicks());
		onTitle();// 标题
	}
	
	/**
	 * 设置获取列表延迟加载
	 */
	protected void setGetListDelayMessage(){		
		// After 500 ms the handler receives DELAYRUN_WHAT_LIST and starts the list task.
		setDelayMessage(DELAYRUN_WHAT_LIST, 500);
	}
	
	/**
	 * 移除获取列表延迟加载
	 */
	protected void removeGetListMenuDelayMessage(){
		removeDelayMessage(DELAYRUN_WHAT_LIST);
	}
	
	/**
	 * The spinner and the list are shown one at a time; hideProgress swaps them back.
	 */
	private void showProgress(){
		lProgress.setVisibility(View.VISIBLE);
		vList.setVisibility(View.GONE);
	}
	
	private void hideProgress(){
		lProgress.setVisibility(View.GONE);
		vList.setVisibility(View.VISIBLE);
	}
	
	private void setListAdapter(){
		// The adapter is created and attached only once; later calls reuse it.
		if (!isDestroy && mAdater == null){
			mAdater = new ListAdapter(getActivity());
			vList.setAdapter(mAdater);
		}
	}
	
	/**
	 * Calls setListAdapter first, so this also works before the initial load has created the
	 * adapter.
	 */
	private void notifyListChange(){
		if (!isDestroy){
			setListAdapter();
			mAdater.notifyDataSetChanged();
		}
	}
	
	/**
	 * Runs on the background thread and replaces mList with two preset reasons, ids 1 and 2, which
	 * appear once onPostExecute attaches the adapter.
	 */
	private void queryList(){
		mList = new ArrayList<ContentValues>();
		
		ContentValues cv = new ContentValues();
		cv.put("sc_id", 1);
		cv.put("sc_name", "商品缺货");
		
		mList.add(cv); 
		
		ContentValues cv1 = new ContentValues();
		cv1.put("sc_id", 2);
		cv1.put("sc_name", "商品已停产");
		
		mList.add(cv1); 
	}
	
	/**
	 * This runs on the AsyncTask's background thread. The new reason goes back in rc.args, and
	 * onPostExecute adds it to mList on the UI thread just before notifyListChange.
	 */
	private ResultClass saveReason(){
		ResultClass rc = new ResultClass();
		// When mList is null, args is not filled in, and onPostExecute only adds a row when args
		// is non-null.
		if (mList != null){
			ContentValues cv1 = new ContentValues();
			// The new id follows the last one. With the two preset entries (1, 2), the new
			// reason gets id 3.
			cv1.put("sc_id", mList.size() + 1);
			cv1.put("sc_name", vReason.getText().toString().trim());
		
			rc.args = new Bundle();
			rc.args.putParcelable("reason", cv1);
		}
		
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Set unconditionally, so onPostExecute takes the success branch.
		rc.result = true;
		return rc;
	}
	
	private void newReason(){
		// Empty or all-whitespace input only brings up a prompt asking for a reason. Otherwise the
		// user is asked to confirm; on confirm a loading dialog appears and the NEW task runs.
		if (vReason.getText().toString().trim().equals("")){
			mPrompt = new Prompt(getActivity(), vNew).setSureButton(getResources().getString(R.string.close), null).setText("请先输入" + getResources().getString(R.string.selectRejestReason_input)).show();
		}else{
			// With a null or empty mList, nothing is shown or started.
			if (mList != null && mList.size() > 0){
				mPrompt = new Prompt(getActivity(), vNew).setSureButton(getResources().getString(R.string.confirm), new OnClickListener() {
					@Override
					public void onClick(View v) {
						mLoading = new Loading(getActivity(), vNew);
						mLoading.setText("正在新增");
						mLoading.show();
						new asyncTask().execute(ASYNCTASK_KEY_NEW);
					}
				}).setCloseButton(getResources().getString(R.string.cancel), null).setText("请确认是否要新增驳回原因？").show();
			}
		}
	}
	
	@Override
	public void onDestroy(){
		// Set first so later handler messages, task callbacks and row clicks do nothing.
		isDestroy = true;
		if (mList != null)mList.clear();	
		super.onDestroy();
	}

	/**
	 * Goes back without a result: to the fragment named by the CLASS_KEY argument when one is
	 * given, otherwise by finishing the activity with a slide-out animation.
	 */
	@Override
	public void onBackClick() {
		Log.d(TAG, "onBackClick");
		if (!isDestroy){
			closeShoftInputMode();
			String backClass = null;
			if (getArguments() != null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY")){
				backClass = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
			}
			if (backClass != null && !backClass.equals("")){
				Fragment f = ((WindowActivity)getActivity()).getFragment(backClass);
				((WindowActivity)getActivity()).showFragment(f, true, getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
			}else{
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.goout_right);
			}
		}
	}

	@Override
	public void onConfirmClick() {
		if (!isDestroy){
			closeShoftInputMode();
			// A row click sets this tag to the row position; null means nothing has been picked
			// yet.
			if (vList.getTag() == null){
				mPrompt = new Prompt(getActivity(), vList).setSureButton(getResources().getString(R.string.close), null).setText("请先选择驳回原因").show();
			}else{
				int position = (Integer) vList.getTag();
				// A stored position at or beyond the list size leads to no action.
				if (mList != null && mList.size() > position){
					String backClass = null;
					if (getArguments() != null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY")){
						backClass = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
					}
					// With a named fragment, the result reaches it through setResults before it is
					// shown. Otherwise the activity finishes with RESULT_OK and the Bundle under
					// the "bundle" extra.
					if (backClass != null && !backClass.equals("")){
						Fragment f = ((WindowActivity)getActivity()).getFragment(backClass);
						
						Bundle b = new Bundle();
						b.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
						b.putInt(PARAMS_ID, mList.get(position).getAsInteger("sc_id"));
						b.putString(PARAMS_NAME, mList.get(position).getAsString("sc_name"));
						// Position and request id are copied only when present in the arguments.
						if (getArguments().containsKey(PARAMS_POSITION))b.putInt(PARAMS_POSITION, getArguments().getInt(PARAMS_POSITION));
						if (getArguments().containsKey(PARAMS_REQID))b.putString(PARAMS_REQID, getArguments().getString(PARAMS_REQID));
						((WindowFrameTop.OnWindowFrameTopActionListener)f).setResults(b);
						((WindowActivity)getActivity()).showFragment(f, true, getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
					}else{
						Bundle b = new Bundle();
						b.putInt(PARAMS_ID, mList.get(position).getAsInteger("sc_id"));
						b.putString(PARAMS_NAME, mList.get(position).getAsString("sc_name"));
						if (getArguments() != null)b.putInt(PARAMS_POSITION, getArguments().getInt(PARAMS_POSITION));
						if (getArguments() != null && getArguments().containsKey(PARAMS_POSITION))b.putInt(PARAMS_POSITION, getArguments().getInt(PARAMS_POSITION));
						if (getArguments() != null && getArguments().containsKey(PARAMS_REQID))b.putString(PARAMS_REQID, getArguments().getString(PARAMS_REQID));
						
						Intent intent = new Intent();
						intent.putExtra("bundle", b);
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
		Log.d(TAG, "onFinishClick");
	}

	@Override
	public void onCloseClick() {
		
	}

	@Override
	public String getClassName() {
		return TAG;
	}

	@Override
	public void setResults(Bundle bundle) {
		
	}

	@Override
	public void onTitle() {
		if (!isDestroy){
			// The title view belongs to the activity's shared top bar, not to this fragment's
			// layout.
			TextView t = (TextView)getActivity().findViewById(R.id.windowTop_center);
			t.setText(getResources().getString(R.string.selectRejestReason_title));
		}
	}
	
	/**
	 * 按键监听
	 */
	private class Clicks implements OnClickListener{

		@Override
		public void onClick(View v) {
			if (!isDestroy){
				// Any open loading dialog is removed before the click is handled.
				removeLoading();
				switch(v.getId()){
				
				case R.id.selectRejestReason_new:// 新增
					closeShoftInputMode();
					newReason();
				break;
				}
			}
		}
		
	}
	
	/**
	 * List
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
			// The count follows mList directly, so callers must call notifyDataSetChanged after it
			// changes.
			return mList != null?mList.size():0;
		}

		@Override
		public Object getItem(int position) {
			// getView reads mList by position directly, so these return placeholders.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (!isDestroy && mList != null){
				ViewHolder holder = null;
		        // Rows are recycled: a row is inflated and its child views cached in a ViewHolder
		        // only when convertView is null.
		        if(convertView==null){
		        	holder=new ViewHolder();
		        	convertView = mInflater.inflate(R.layout.select_rejest_reason_item,null);
		        	holder.vRadio=(RadioButton)convertView.findViewById(R.id.selectRejestReasonItem_radio);
		        	holder.vName=(TextView)convertView.findViewById(R.id.selectRejestReasonItem_name);
		        	convertView.setTag(holder);
		        }else{
		        	holder = (ViewHolder) convertView.getTag();
		        }
				
				ContentValues cv = mList.get(position);
				// Prefixing with an empty string turns a missing sc_name into the text "null"
				// instead of passing null.
				String name = "" + cv.getAsString("sc_name");
				holder.vName.setText(name);
				
				// The check is set on every bind, because a recycled row may still show the check
				// of the position it last held. With tag 1, only row 1 is checked.
				if (vList.getTag() != null && (Integer)vList.getTag() == position){
					holder.vRadio.setChecked(true);
				}else{
					holder.vRadio.setChecked(false);
				}
				
				// The listener sits on the name's parent layout and is replaced on each bind so it
				// captures the current position. A click stores that position as the list tag and
				// redraws, so only that row shows as checked.
				LinearLayout layout = (LinearLayout) holder.vName.getParent();
                layout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						vList.setTag(position);
						notifyListChange();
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
	
	/**
	 * Runs either the list load or the save off the UI thread. The result Bundle carries "what"
	 * for dispatch plus the save outcome.
	 */
	private class asyncTask extends AsyncTask<Integer,Integer,Bundle>{

		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("result", true); 
			
			// If destroyed before running, "what" is never set, so onPostExecute matches no case.
			if (!isDestroy){
				switch(params[0]){
					case ASYNCTASK_KEY_GETLIST:
						bundle.putInt("what", ASYNCTASK_KEY_GETLIST);
						queryList();
					break;
					case ASYNCTASK_KEY_NEW:
						bundle.putInt("what", ASYNCTASK_KEY_NEW);
						ResultClass rc = saveReason();
						bundle.putBoolean("result", rc.result);
						bundle.putInt("iWhat", rc.what);
						bundle.putString("mesg", rc.mesg);
						bundle.putBundle("args", rc.args);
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
			// The loading dialog and the spinner are cleared for either job before dispatching.
			if (!isDestroy){
				removeLoading();
				hideProgress();
	
				int what = -1;
				if (result.containsKey("what")){
					what = result.getInt("what");
				}
				switch (what) {
				case ASYNCTASK_KEY_GETLIST:
					setListAdapter();
				break;
				case ASYNCTASK_KEY_NEW:
					Boolean success = result.getBoolean("result");
					String mesg = result.getString("mesg");
					if (success){
						showTips("新增成功");
						// The new reason is added to mList here on the UI thread, then the list is
						// redrawn; with the two preset rows it lands at position 2.
						if (result.getBundle("args") != null)mList.add((ContentValues) result.getBundle("args").getParcelable("reason"));
						notifyListChange();
					}else{
						// The failure prompt shows the message carried back as "mesg".
						mPrompt = new Prompt(getActivity(), vNew).setSureButton(getResources().getString(R.string.close), null).setText(mesg).show();
					}
				break;
				}
			}
		}
		
	}

}
