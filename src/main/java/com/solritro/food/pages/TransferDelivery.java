/*
 * A fragment that lists pending goods-transfer applications for the logged-in store and opens a
 * detail window for any row. After the view is created, a delayed handler message starts an
 * AsyncTask. The task's background step queries the server and parses the JSON into mList, and its
 * UI step hides the progress panel and refreshes the adapter or shows an error prompt. A
 * non-cancelled result from the detail window reloads the list the same way. The isDestroy flag is
 * checked at each asynchronous step so that late callbacks do nothing once the fragment is gone.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentTransaction;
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solritro.food.R;
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.ProductPrepare;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferDelivery extends BasicFragment {
	
	/**
	 * Request code passed to startActivityForResult from a row click; onActivityResult reloads the
	 * list only when this code comes back.
	 */
	public static final int _RESULT_CHECK = 1;
	
	/**
	 * Used both as the AsyncTask parameter that picks the list query and as the "what" tag of its
	 * result bundle.
	 */
	private final static int ASYNCTASK_KEY_GETLIST = 1;
	/**
	 * Result tag only, set when the server reports success with the literal body "[{}]", meaning
	 * there are no rows.
	 */
	private final int ASYNCTASK_KEY_NOMESSAGE = 3;
	private final static int DELAYRUN_WHAT_LIST = 1;
	
	/**
	 * Rows shown by ListAdapter, each a ContentValues with tf_-prefixed keys built by
	 * parseListJson; it stays null until the first successful parse.
	 */
	private List<ContentValues> mList;
	private RelativeLayout lProgress;
	private ListView vList;
	private ListAdapter mAdater;
	
	private Button vInstructions,vHistory;
	
	/**
	 * Result holder shared between the background query and onPostExecute, which reads rc.result
	 * and rc.mesg after doInBackground has replaced it.
	 */
	private ResultClass rc = new ResultClass();

	/* DelayRun */
	@SuppressLint("HandlerLeak")
	private void initDelay(){
		// Each DELAYRUN_WHAT_LIST message starts a fresh AsyncTask, because an AsyncTask instance
		// can be executed only once.
		mDelay = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(isDestroy)return;
				switch(msg.what){
				case DELAYRUN_WHAT_LIST:
					asyncTask atGetList = new asyncTask();
					atGetList.execute(ASYNCTASK_KEY_GETLIST);
					break;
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
		return inflater.inflate(R.layout.transfer, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		initDelay();
		initView();
		// The progress panel replaces the list until onPostExecute calls hideProgress.
		showProgress();
		setGetListDelayMessage();
	}
	
	private void initView(){
		lProgress = (RelativeLayout)getActivity().findViewById(R.id.transfer_progress);
		vList = ((PullToRefreshListView)getActivity().findViewById(R.id.transfer_PullToRefreshListView)).getRefreshableView();
		vInstructions = (Button)getActivity().findViewById(R.id.transfer_instructions);
		vHistory = (Button)getActivity().findViewById(R.id.transfer_history);
		Button vApply = (Button)getActivity().findViewById(R.id.transfer_apply);
		vApply.setBackgroundResource(R.drawable.tab_selected);

		vInstructions.setOnClickListener(new Clicks());
		vHistory.setOnClickListener(new Clicks());
	}
	
	protected void setGetListDelayMessage(){
		// Requests a delayed DELAYRUN_WHAT_LIST message with 500 as the delay, which the handler
		// from initDelay turns into a list load.
		setDelayMessage(DELAYRUN_WHAT_LIST,500);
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
	
	private void setListAdapter() {
		// The adapter is created only once; later loads just notify it, because it reads mList
		// directly.
		if (isDestroy || mAdater != null)return;
		mAdater = new ListAdapter(getActivity());
		vList.setAdapter(mAdater);
	}
	
	private void notifyListChange() {
		if (isDestroy)return;
		setListAdapter();
		mAdater.notifyDataSetChanged();
	}
	
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {
		@Override
		protected Bundle doInBackground(Integer... params) {
			
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);
			
			// If the fragment is already destroyed, the bundle carries no "what" key, so
			// onPostExecute matches no case.
			if(isDestroy)return bundle;
			
			switch(params[0]){
			case ASYNCTASK_KEY_GETLIST:
				bundle.putInt("what", ASYNCTASK_KEY_GETLIST);
				rc.result = true;
				rc = queryList();
				if(rc.result){
					// A successful reply whose message is exactly "[{}]" is treated as an empty
					// list rather than parsed, so mList stays as queryList left it: cleared, or
					// null.
					if(rc.mesg.equals("[{}]")){
						bundle.putInt("what", ASYNCTASK_KEY_NOMESSAGE);
					}else{
						parseListJson(rc.mesg);
					}
				}
				break;
				
			}
			return bundle;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Bundle res) {
			if(isDestroy)return;
			
			// The progress panel is hidden for every outcome, including a failure, so the prompt
			// or tip shows over the empty list.
			removeLoading();
			hideProgress();
			// -1 matches no case, for bundles without a "what" key.
			int what = -1;
			if(res.containsKey("what")){
				what = res.getInt("what");
			}
			switch(what){
			case ASYNCTASK_KEY_GETLIST:
				if(rc.result){
					notifyListChange();
				}else{
					showPrompt(rc.mesg);
				}
				break;
			case ASYNCTASK_KEY_NOMESSAGE:
				notifyListChange();
				// Tip text meaning that there are no records.
				showTips("没有记录");
				break;
			}
		}
	}
	
	/* 获取列表 */
	private ResultClass queryList(){
		// The old rows are cleared before the request, so a failed query leaves an empty list
		// instead of stale rows.
		if(mList!=null)mList.clear();
		
		ResultClass rc = new ResultClass();
		rc.result = true;
		// Prefix for every failure message returned from this method, meaning that loading the
		// list failed.
		String submitFail = "加载列表失败";
		
		Bundle loginInfo = UserAuth.getLoginInfo();
    	String json = null;
    	JSONObject jsonObject = new JSONObject();
    	int versioncode = Function.getVersionCode(getActivity());
    	String versionname = Function.getVersionName(getActivity());
    	try {
    		// The version is sent as "<code>_<name>", e.g. code 12 and name 1.3 give "12_1.3".
    		jsonObject.put("APPVERSION", versioncode+"_"+versionname);
    		jsonObject.put("APPOS","android_pad_food");
			jsonObject.put("OPER", loginInfo.getString("user"));
			jsonObject.put("DEVICEID", loginInfo.getString("deviceid"));
			jsonObject.put("PP_MERCHANTID", loginInfo.getInt("merchantid"));
			jsonObject.put("PP_STOREID", loginInfo.getInt("storeid"));
			jsonObject.put("PP_ORDERID", "");
			jsonObject.put("PP_TYPE", 6);
			jsonObject.put("PP_STATUS", ProductPrepare.VALUE_STATUS_INIT);
			json = jsonObject.toString();
		} catch (JSONException e) {
			json = null;
			e.printStackTrace();
			Log.e("BasicFragment", "queryList JSONException");
		} catch( NullPointerException np){
			json = null;
			System.out.println("queryList->NullPointerException "+np.getMessage());
		} catch(IllegalStateException is){
			json = null;
			System.out.println("queryList->IllegalStateException "+is.getMessage());
		}
    	
		if(json != null){
			String act = "queryApplyGoodsList";
			// The signature is computed over the raw JSON, before it is URL-encoded for the query
			// string.
			String sign = Function.getSign(act,json);
			
			try {
				json = URLEncoder.encode(json,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
			String[] result = HttpConnect.httpClientGet(urlStr);
			
			if(!isDestroy){
				// The first element is the connection status as a numeric string; only "1" counts
				// as a successful connection, and the second element holds the body.
				if(Integer.valueOf(result[0]) != 1){
					rc.result = false;
					rc.mesg = submitFail+"："+"连接服务器失败。";
				}else{
					Bundle http = JsonParser.parseHttpRes(result[1]);
					int state = http.getInt("state");
					if(state != 1){
						rc.result = false;
						rc.mesg = http.getString("mesg");
						// An empty server message is replaced with a data-format-error suffix, so
						// the prompt always shows some reason.
						rc.mesg = submitFail+"："+(rc.mesg.equals("")?",数据格式错误":rc.mesg);
					}else{
						// On success, mesg holds the list JSON that doInBackground passes to
						// parseListJson.
						rc.mesg = http.getString("mesg");
					}
				}
			}
		}else{
			rc.result = false;
			rc.mesg = submitFail+"："+"数据解析异常。";
		}
		
		return rc;
	}

	/* 解析列表JSON */
	private void parseListJson(String json){
		try {
			// mList is reused after the first load, so the adapter keeps pointing at the same list
			// instance.
			if(mList==null)mList = new ArrayList<ContentValues>();
			else mList.clear();
			JSONArray jsonArr = new JSONArray(json);
			for(int i=0;i<jsonArr.length();i++){
				JSONObject jsonObj = jsonArr.getJSONObject(i);
				ContentValues cv = new ContentValues();
				cv.put("tf_orderid",jsonObj.getString("pp_orderid"));
				
				String amountStr = jsonObj.getString("pp_amount");
				// Non-integer amount or store id strings fall back to 0, so later getAsInteger
				// calls in getView and the row click still find a number.
				if(ValidData.validInt(amountStr)){
					cv.put("tf_count",Integer.valueOf(amountStr));
				}else{
					cv.put("tf_count",0);
				}
				String applyStoreid = jsonObj.getString("pp_apply_storeid");
				if(ValidData.validInt(applyStoreid)){
					cv.put("tf_apply_storeid",Integer.valueOf(applyStoreid));
				}else{
					cv.put("tf_apply_storeid",0);
				}
				String tf_prepare_storeid = jsonObj.getString("pp_prepare_storeid");
				if(ValidData.validInt(tf_prepare_storeid)){
					cv.put("tf_prepare_storeid",Integer.valueOf(tf_prepare_storeid));
				}else{
					cv.put("tf_prepare_storeid",0);
				}
				cv.put("tf_apply_storename",jsonObj.getString("pp_apply_storename"));
				cv.put("tf_prepare_storename",jsonObj.getString("pp_prepare_storename"));
				cv.put("tf_addtime",jsonObj.getString("pp_addtime"));
				cv.put("tf_state", jsonObj.getInt("pp_status"));
				mList.add(cv);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	private void showPrompt(String mesg){
		// Shows a single-button dialog with the given message, anchored on the history button
		// view.
		mPrompt = new Prompt(getActivity(),vHistory).setText(mesg).setSureButton("确定",null).show();
	}
	
	/**
	 * Replaces the right-hand main container with the history fragment, sliding in from the right.
	 */
	private void goHistory(){
		FragmentTransaction mFt = getActivity().getFragmentManager().beginTransaction();
		mFt.setCustomAnimations(R.animator.slide_in_right,R.animator.slide_out_left);
		mFt.replace(R.id.main_RightMain,new TransferDeliveryHistory(),"main_RightMain");
		mFt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		mFt.addToBackStack(null);					// 允许按后退键回滚交易记录
		mFt.commit();
	}
	
	public static String getStage(int state) {
		String[] stateName = {"待审批", "已完成"};
		// A state equal to ProductPrepare.VALUE_TRANSFER_INIT gives the first label only when it
		// is also 0, and an empty string otherwise; any other state gives the second label. If
		// that constant is 0, state 0 maps to the first label and state 1 to the second.
		return (state == ProductPrepare.VALUE_TRANSFER_INIT) ? (state == 0 ? stateName[0] : "") : stateName[1];
	}

	public static String getStageSimple(int state) {
		String[] stateName = {"申请", "审批"};
		// Same mapping as getStage, with shorter labels.
		return (state == ProductPrepare.VALUE_TRANSFER_INIT) ? (state == 0 ? stateName[0] : "") : stateName[1];
	}
	
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		if(isDestroy)return;
		// A reload is triggered only for a non-cancelled result of the detail request that carries
		// extras.
		if(resCode != Activity.RESULT_CANCELED && _RESULT_CHECK == reqCode && data.getExtras() != null){
			showProgress();
			setGetListDelayMessage();
		}
	}
	
	public class ListAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;
		
		public ListAdapter(Context context) {
			this.mContext = context;
			this.mInflater = LayoutInflater.from(mContext);
		}
		
		public int getCount() {
			return mList != null?mList.size():0;
		}
		
		public Object getItem(int position) {
			return null;
		}
		public long getItemId(int position) {
			return 0;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			// After destroy, the recycled view is returned as is, without binding.
			if(isDestroy)return convertView;
			if(mList != null){
				ViewHolder holder = null;
				// Row views are inflated once and then reused; the ViewHolder stored in the tag
				// avoids repeated findViewById calls.
				if (null == convertView) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.transfer_item, null);
					holder.vOrderid =(TextView)convertView.findViewById(R.id.transferItem_orderid);
					holder.vInshop =(TextView)convertView.findViewById(R.id.transferItem_inshop);
					holder.vCount =(TextView)convertView.findViewById(R.id.transferItem_count);
					holder.vOutshop =(TextView)convertView.findViewById(R.id.transferItem_outshop);
					holder.vDate =(TextView)convertView.findViewById(R.id.transferItem_date);
					holder.vState =(TextView)convertView.findViewById(R.id.transferItem_state);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				
				final ContentValues cv = mList.get(position);
				// The "" prefix turns a missing value into the text "null" instead of failing on a
				// null CharSequence.
				holder.vOrderid.setText(""+cv.getAsString("tf_orderid"));
				holder.vInshop.setText(""+cv.getAsString("tf_apply_storename"));
				holder.vCount.setText(""+cv.getAsInteger("tf_count"));
				holder.vOutshop.setText(""+cv.getAsString("tf_prepare_storename"));
				holder.vDate.setText(""+cv.getAsString("tf_addtime"));
				holder.vState.setText(getStage(cv.getAsInteger("tf_state")));
				
				LinearLayout layout = (LinearLayout)holder.vOrderid.getParent();
				// The listener is set again on every bind, so a recycled row opens the row it
				// currently shows and not the one it first held.
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(isDestroy)return;
						Bundle args = new Bundle();
						// These extra keys are the parameters handed to TransferDetail through
						// WindowActivity's PARAMETER bundle.
						args.putString("com.solritro.food.pages.TransferDetail.ORDERID", cv.getAsString("tf_orderid"));
						args.putInt("com.solritro.food.pages.TransferDetail.INSHOP.ID", cv.getAsInteger("tf_apply_storeid"));
						args.putInt("com.solritro.food.pages.TransferDetail.OUTSHOP.ID", cv.getAsInteger("tf_prepare_storeid"));
						args.putString("com.solritro.food.pages.TransferDetail.INSHOP", cv.getAsString("tf_apply_storename"));
						
						Intent intent = new Intent(getActivity(),WindowActivity.class);
						intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY","TransferDetail");
						intent.putExtra("com.solritro.food.pages.WindowActivity.PARAMETER", args);
						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						// Started from the fragment, so the result comes back to this fragment's
						// onActivityResult with _RESULT_CHECK.
						startActivityForResult(intent,_RESULT_CHECK);
						getActivity().overridePendingTransition(R.anim.goin_right, 0);
					}
				});
			}
			return convertView;
		}
		
		public final class ViewHolder {
			public TextView vOrderid,vInshop,vCount,vOutshop,vDate,vState;
		}
	}
	
	private class Clicks implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(isDestroy)return;
			removeLoading();
			closeShoftInputMode();
			switch(v.getId()){
			// Only the history button navigates. Clicks on the instructions button run just the
			// shared steps above.
			case R.id.transfer_history:
				goHistory();
			
			default:break;
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// The flag is set first, so pending handler messages, a running task and late clicks or
		// callbacks all return early.
		isDestroy = true;
		if(mList != null)mList.clear();
		super.onDestroy();
	}
}
