/*
 * Lists supplier records from the local database in a pull-to-refresh list and lets the user add,
 * edit or delete a supplier. Loads run on an AsyncTask started by a delayed handler message, a
 * pull gesture or an activity result: queryList builds a new list off the main thread into
 * mQueriedList, and onPostExecute swaps it into mList and refreshes the adapter. Deletion sends a
 * signed GET request to the server, then marks the local row with sd_valid 0 and reloads from the
 * start. The flags isDestroy and isFirst are shared by the UI thread and the task: one stops work
 * after destruction, the other chooses reset or append.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solritro.food.R;
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.SupplierDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Supplier extends BasicFragment{
	public static final String TAG = "Supplier";
	/**
	 * Request codes for startActivityForResult; onActivityResult treats both the same and reloads
	 * the list.
	 */
	public static final int _RESULT_NEW = 1;
	public static final int _RESULT_EDIT = 2;
	/**
	 * Each task is started with one of these keys, which doInBackground echoes back as "what" so
	 * onPostExecute knows which result it holds.
	 */
	private static final int ASYNCTASK_KEY_GETLIST = 1;
	private static final int ASYNCTASK_KEY_REMOVE = 2;
	/**
	 * Message code posted to mDelay with a 500 ms delay by both setGetListDelayMessage and
	 * LoadingNext.
	 */
	private static final int DELAYRUN_WHAT_LIST = 1;
	
	private RelativeLayout lProgress;
	private Button vNew;
	private ListAdapter mAdater;
	/**
	 * mList is what the adapter shows and is only replaced on the UI thread; mQueriedList is
	 * filled by the background query and handed over in onPostExecute.
	 */
	private List<ContentValues> mList;
	private List<ContentValues> mQueriedList;
	
	private PullToRefreshListView mPullToRefreshListView;
	private ListView vList;
	
	/**
	 * When true the next query resets the window and drops shown rows; when false new rows are
	 * appended.
	 */
	private boolean isFirst;
	/**
	 * Window bounds passed to SupplierDetail.queryList; each pull-up moves both by 20, so the
	 * second load asks for 20 and 40.
	 */
	private int mList_LimitSta = 0;
	private int mList_LimitEnd = 20;
	
	private void initDelay(){
		// The task is started only while the fragment is alive, so a delayed message that arrives
		// after onDestroy does nothing.
		mDelay = new Handler() {
			public void handleMessage(Message msg) {
				if(isDestroy == false){
					switch (msg.what) {
					case DELAYRUN_WHAT_LIST: new asyncTask().execute(ASYNCTASK_KEY_GETLIST);break;
					default:break;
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
		return inflater.inflate(R.layout.supplier, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The handler must exist before setGetListDelayMessage posts to it, and the views must be
		// found before showProgress touches lProgress.
		isDestroy = false;
		isFirst = true;
		initDelay();
		initView();
		initPullToRefreshListView();
		showProgress();
		setGetListDelayMessage();
	}
	
	private void initView(){
		lProgress = (RelativeLayout) getActivity().findViewById(R.id.supplier_progress);
		vNew = (Button) getActivity().findViewById(R.id.supplier_new);
		vNew.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (isDestroy == false){
					goSupplierNew(null, _RESULT_NEW);
				}
			}
		});
	}
	

	@SuppressLint("NewApi")
	private void initPullToRefreshListView(){
		// Pulling starts disabled; onPostExecute enables pull-from-end only after a load fills the
		// whole window. The labels are set on the end (footer) loading layout.
		mPullToRefreshListView = (PullToRefreshListView) getActivity().findViewById(R.id.supplier_PullToRefreshListView);
		mPullToRefreshListView.setOnRefreshListener(onListener2);
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉中");
		mPullToRefreshListView.setMode(Mode.DISABLED);
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("刷新中");
	    mPullToRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("释放刷新");
	    vList = mPullToRefreshListView.getRefreshableView();
		vList.setDivider(getResources().getDrawable(R.color.bgcolor_windowbg));
		vList.setDividerHeight(6);
	}
	
	/**
	 * Opens WindowActivity on the SupplierNew page; bundle is null for a new supplier and carries
	 * the edit flag, id and name for an edit, and reqId comes back in onActivityResult.
	 */
	private void goSupplierNew(Bundle bundle, int reqId){
		Intent intent = new Intent(getActivity(), WindowActivity.class);
		intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "SupplierNew");
		if (bundle != null){
			intent.putExtra("com.solritro.food.pages.WindowActivity.PARAMETER", bundle);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivityForResult(intent, reqId);
		getActivity().overridePendingTransition(R.anim.goin_right, 0);
	}
	
	protected void setGetListDelayMessage(){
		setDelayMessage(DELAYRUN_WHAT_LIST, 500);
	}
	
	protected void removeGetListMenuDelayMessage(){
		removeDelayMessage(DELAYRUN_WHAT_LIST);
	}
	
	
	private void showProgress(){
		lProgress.setVisibility(RelativeLayout.VISIBLE);
	}
	
	
	private void hideProgress(){
		lProgress.setVisibility(RelativeLayout.GONE);
	}
	
	/**
	 * The adapter is made once; later loads only notify it because it reads mList directly.
	 */
	private void setListAdapter(){
		if (isDestroy == false){
			if(mAdater == null ){
				mAdater = new ListAdapter(getActivity());
				vList.setAdapter(mAdater);
				mAdater.notifyDataSetChanged();
			}else{
				mAdater.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Runs on the background thread, so it builds a separate list instead of changing mList while
	 * the adapter may be reading it.
	 */
	private void queryList(){
		List<ContentValues> newList = new ArrayList<ContentValues>();
		
		// A fresh load starts from an empty list and resets the window to rows 0..20. Otherwise the rows for
		// the current window are appended to those already shown.
		if (isFirst){
			mList_LimitSta = 0;
			mList_LimitEnd = 20;
		}else if (mList != null){
			newList.addAll(mList);
		}
		DatabaseHelper dh = getDh();
		List<ContentValues> list = SupplierDetail.queryList(dh.getDb(), mList_LimitSta, mList_LimitEnd);
		// The database helper is released straight after the query, before the rows are copied.
		dbDestory(dh);
		if (list != null && list.size() > 0){
			for(int i=0; i<list.size(); i++){
				newList.add(list.get(i));
			}
		}
		// Only the returned list is cleared; newList already holds the same ContentValues objects.
		if (list != null){
			list.clear();
		}
		mQueriedList = newList;
	}
	
	/**
	 * Runs on the background thread. The target comes from vList's tag as "position_id", so "3_57"
	 * gives position 3 and id 57; with no tag or no such pair no request is sent and rc is
	 * returned as first set.
	 */
	private ResultClass deleteSupplier(){
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = "删除供应商信息成功";
		String sTag;
		if (vList.getTag() != null){
			sTag = (String) vList.getTag();
		}else{
			sTag = "";
		}
		int position = -1;
		int id = 0;
		// indexOf > 0 requires the underscore after at least one character, so "_57" is not
		// parsed.
		if (sTag.indexOf("_") > 0){
			String[] tags = sTag.split("\\_");
			position = Integer.valueOf(tags[0]);
			if (tags.length > 1){
				id = Integer.valueOf(tags[1]);
			}
		}
		if (position >= 0 && id > 0){
			Bundle loginInfo;
			String act = "chgSupplierInfo";
			String urlStr;
			String[] result;
			int code;
			int versioncode = Function.getVersionCode(getActivity());
			String versionname = Function.getVersionName(getActivity());
			ContentValues cv = new ContentValues();
			// The local row is kept and marked with sd_valid 0 rather than removed.
			cv.put("sd_valid", 0);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("appversion", versioncode+"_"+versionname);
			map.put("appos", "android_pad_food");
			loginInfo = UserAuth.getLoginInfo();
			map.put("oper", loginInfo.getString("user"));
			map.put("deviceid", loginInfo.getString("deviceid"));
			map.put("merchantid", loginInfo.getInt("merchantid"));
			map.put("storeid", loginInfo.getInt("storeid"));
			map.put("id", id);
			map.put("valid", 0);
			// The signature is computed over the action and the same map that Function.getP
			// encodes into the URL.
			String sign = Function.getSign(act, map);
			
			urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, Function.getP(map), sign);
			
			result = HttpConnect.httpClientGet(urlStr);
			
			// If the fragment was destroyed during the request the response is not examined and rc
			// keeps its starting values.
			if(isDestroy == false){ 
				if (result != null && result.length >= 2){
					// result[0] holds the connection status and result[1] the body; only status 1
					// leads to parsing, and only a parsed state of 1 counts as server success.
					code = Integer.valueOf(result[0]);
					if (code != 1){
						rc.result = false;
						rc.mesg = "删除失败(连接失败)";
					}else{
						Bundle http = JsonParser.parseHttpRes(result[1]);
						int state = http.getInt("state");
						if (state != 1){
							rc.result = false;
							rc.mesg = ""+http.getString("mesg");
							// An empty server message is replaced by a default text.
							rc.mesg = rc.mesg.equals("") ? "删除失败,数据格式错误.":rc.mesg;
						}else{
							DatabaseHelper dh = getDh();
							// By this point the server has accepted the change, so a local update
							// failure gets its own message.
							if(!SupplierDetail.updateById(dh.getDb(), cv, id)){
								rc.result = false;
								rc.mesg = "供应商信息已从云端删除，本地删除失败。";
							}
							dbDestory(dh);
						}
					}
				}else{
					rc.result = false;
					rc.mesg = "删除失败(连接异常)";
				}
			}
		}
		return rc;
	}
	
	
	
	
	//load tail
	
	private void LoadingNext(){
		setDelayMessage(DELAYRUN_WHAT_LIST, 500);
	}
	
	
	/**
	 * Pull-down resets to the first window; pull-up advances both bounds by 20 and appends, so
	 * after loading 0 to 20 the next load adds rows from the window 20 to 40. Both post the
	 * delayed list message.
	 */
	OnRefreshListener2<ListView> onListener2 = new OnRefreshListener2<ListView>() {
		//下拉刷新(最新)
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			Log.e("下拉", "-v-");
			isFirst = true;
			LoadingNext();
		}
		//上拉刷新（更多）
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			Log.e("上拉", "-v-");
			mList_LimitSta += 20;
			mList_LimitEnd += 20;
			isFirst = false;
			LoadingNext();
		}

	};

	
	
	//ui
	
	public class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;

		public ListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		public int getCount() {
			// The count comes straight from mList, so it changes as soon as onPostExecute swaps
			// the list.
			return mList != null ? mList.size():0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			if (isDestroy == false){
				if (mList != null){
					ViewHolder holder;
					// Row views are reused; the ViewHolder kept in the tag saves repeated
					// findViewById calls.
					if (convertView == null) {
						holder = new ViewHolder();
						convertView = mInflater.inflate(R.layout.supplier_item,null);
						holder.vName = (TextView) convertView.findViewById(R.id.supplierItemItem_name);
						holder.vContact = (TextView) convertView.findViewById(R.id.supplierItem_contact);
						holder.vMobile = (TextView) convertView.findViewById(R.id.supplierItem_mobile);
						holder.vBank = (TextView) convertView.findViewById(R.id.supplierItem_bank);
						holder.vBankaccount = (TextView) convertView.findViewById(R.id.supplierItem_bankaccount);
						holder.vBankno = (TextView) convertView.findViewById(R.id.supplierItem_bankno);
						holder.vRemove = (Button) convertView.findViewById(R.id.supplierItem_remove);
						convertView.setTag(holder);
					}else{
						holder = (ViewHolder) convertView.getTag();
					}
					
					ContentValues cv = mList.get(position); 
					// Concatenating with "" turns a missing value into the text "null" rather than
					// a null reference.
					final String supplier = ""+cv.getAsString("sd_supplier");
					holder.vName.setText(supplier);
					holder.vContact.setText(getCharSequenceUnNull(""+cv.getAsString("sd_contact"), holder.vContact));
					holder.vMobile.setText(""+cv.getAsString("sd_mobile"));
					holder.vBank.setText(getCharSequenceUnNull(""+cv.getAsString("sd_bank"), holder.vBank));
					holder.vBankaccount.setText(getCharSequenceUnNull(""+cv.getAsString("sd_bankown"), holder.vBankaccount));
					holder.vBankno.setText(getCharSequenceUnNull(""+cv.getAsString("sd_bankno"), holder.vBankno));
					final int id = cv.getAsInteger("sd_id");
					holder.vRemove.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							mPrompt = new Prompt(getActivity(), vNew).setSureButton(getResources().getString(R.string.confirm), new OnClickListener() {
								public void onClick(View v) {
									// The task takes only an int key, so the row position and id
									// reach deleteSupplier through vList's tag.
									vList.setTag(""+position+"_"+id);
									mLoading = new Loading(getActivity(), vNew);
									mLoading.setText("正在删除");
									mLoading.show();
									new asyncTask().execute(ASYNCTASK_KEY_REMOVE);
								}
							}).setCloseButton(getResources().getString(R.string.cancel), null).setText("确定要删除供应商信息吗？").show();
						}
					});
					
					// Tapping the layout that holds the name opens the edit page with this row's
					// id and name.
					LinearLayout layout = (LinearLayout) holder.vName.getParent();
					layout.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if (isDestroy == false){
								Bundle bundle = new Bundle();
								bundle.putBoolean("com.solritro.food.pages.SupplierNew.EDIT", true);
								bundle.putInt("com.solritro.food.pages.SupplierNew.ID", id);
								bundle.putString("com.solritro.food.pages.SupplierNew.SUPPLIER", supplier);
								goSupplierNew(bundle, _RESULT_EDIT);
							}
						}
					});
					
				}
			}
			return convertView;
		}

		public final class ViewHolder {
			public TextView vName;
			public TextView vContact;
			public TextView vMobile;
			public TextView vBank;
			public TextView vBankaccount;
			public TextView vBankno;
			public Button vRemove;
		}
	}
	

	

	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A reload from the first window happens only if the page did not cancel and returned
		// extras.
		if (isDestroy == false){
			if (resultCode != Activity.RESULT_CANCELED){
				if (_RESULT_NEW == requestCode || _RESULT_EDIT == requestCode){
					if (data.getExtras() != null)	{
						showProgress();
						isFirst = true;
						new asyncTask().execute(ASYNCTASK_KEY_GETLIST);
					}
				}
			}
		}
	}
	

	
	@Override
	public void onDestroy() {
		// isDestroy is set first so pending handler messages and running tasks stop touching the
		// views.
		isDestroy = true;
		if (mList != null){
			mList.clear();
		}
		super.onDestroy();
	}
	


	/**
	 * The single parameter picks the job; doInBackground always returns a bundle with "result",
	 * and with "what" unless the fragment was already destroyed.
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle>{
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);
			if (isDestroy == false){
				switch (params[0]) {
				case ASYNCTASK_KEY_GETLIST:
					bundle.putInt("what", ASYNCTASK_KEY_GETLIST);
					queryList();
					break;
				case ASYNCTASK_KEY_REMOVE:
					bundle.putInt("what", ASYNCTASK_KEY_REMOVE);
					ResultClass rc = deleteSupplier();
					bundle.putBoolean("result", rc.result);
					bundle.putInt("iWhat", rc.what);
					bundle.putString("mesg", rc.mesg);
					break;
				}
			}
			return bundle;
		}
		protected void onProgressUpdate(Integer... progress) {
			
		}
		@Override
		protected void onPostExecute(Bundle res) {
			if(isDestroy == false){
				removeLoading();
				int what;
				hideProgress();
				// Any refresh in progress is ended and pulling disabled before the result decides
				// whether to enable it again.
				mPullToRefreshListView.onRefreshComplete();
				mPullToRefreshListView.setMode(Mode.DISABLED);
				if(res.containsKey("what")){
					what = res.getInt("what");
				}else{
					what = -1;
				}
				switch (what) {
				case ASYNCTASK_KEY_GETLIST:
					if (mQueriedList != null){
						mList = mQueriedList;
						mQueriedList = null;
					}
					if (mList == null || mList.size() <= 0)
					{
						showTips("没有供应商");
					}
					// A load that fills the window may have more rows: with end 20, 20 rows enable
					// pull-up and 15 disable it; after one pull-up, end 40 and 35 rows disable it.
					if (mList.size() >= mList_LimitEnd){
						mPullToRefreshListView.setMode(Mode.PULL_FROM_END);
					}else{
						mPullToRefreshListView.setMode(Mode.DISABLED);
					}
					setListAdapter();
					break;
				case ASYNCTASK_KEY_REMOVE:
					Boolean result = res.getBoolean("result");
					String mesg = res.getString("mesg");
					// On success the message is shown as a tip and the list reloads from the first
					// window; on failure it is shown in a prompt with a close button.
					if (result){
						showTips(mesg);
						isFirst = true;
						new asyncTask().execute(ASYNCTASK_KEY_GETLIST);
					}else{
						mPrompt = new Prompt(getActivity(), vList).setSureButton(getResources().getString(R.string.close), null).setText(mesg).show();
					}
					break;
				}
			}
		}
	}
	


}
