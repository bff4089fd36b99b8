/*
 * Lets the user pick one store from a list fetched from the server and hands the choice back to
 * whoever opened the page. onActivityCreated reads the login info, binds ListAdapter and starts
 * asyncTask, which posts the queryBranchList request off the main thread and then fills data on
 * the main thread. The current choice is kept in three shared places: the list view's tag (the
 * store id text that getView compares rows against), tempReturnStr (name and id) and
 * mTransferAcount. performBack reads these to build the result Bundle, then either passes it to
 * another fragment of WindowActivity or finishes the activity with it; goBack leaves without a
 * choice.
 */
package com.solritro.food.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectShops extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
	
	public static final String TAG = "SelectShops";
	public static final String PARAMS_NAME = "com.solritro.food.pages.SelectShops.NAME";
	public static final String PARAMS_KEY = "com.solritro.food.pages.SelectShops.KEY";
	public static final String PARAMS_ADDRESS = "com.solritro.food.pages.SelectShops.ADDRESS";
	public static final String PARAMS_PRODUCT = "com.solritro.food.pages.SelectShops.PRODUCT";
	public static final String PARAMS_RESERVE = "com.solritro.food.pages.SelectShops.RESERVE";
	public static final String PARAMS_REQID = "com.solritro.food.pages.SelectShops.REQID";
	
	public static final String PARAMS_GETRESERVE = "com.solritro.food.pages.SelectShops.GETRESERVE";
	public static final String PARAMS_POSITION = "com.solritro.food.pages.SelectShops.POSITION";
	/**
	 * When true, a row with id "0" and limit "0" is put at the top of the list, ahead of the
	 * server's stores.
	 */
	public static final String PARAMS_SHOW_ALL = "com.solritro.food.pages.SelectShops.PARAMS_SHOW_ALL"; // 是否显示全部选项
	
	public static final String PARAMS_SHOW_PICKING = "com.solritro.food.pages.SelectShops.PARAMS_SHOW_PICKING"; // 是否转入门店，提货点列表
	/**
	 * Sent back with the chosen store's transferable count, or 0 when nothing is chosen.
	 */
	public static final String PARAMS_TRANSFER_AMOUNT = "com.solritro.food.pages.SelectShops.PARAMS_TRANSFER_AMOUNT"; // 选择的门店可转货的数量 
	
	public static int PAGE_WIDTH = 615;
	
	private static final int ASYNCTASK_KEY_GET_NETWORK_LIST = 2;
	
	private String merchantid;
	private String oper;
	private String mDeviceid;
	private int versioncode;
	private String versionname;
	private List<HashMap<String,Object>> data;
	private RelativeLayout lProgress; // 列表读取提示信息 
	private ListView vList; // 列表
	private ListAdapter mAdater;
	/**
	 * Index 0 holds the chosen store name and index 1 its id; both start null, which performBack
	 * treats as no choice.
	 */
	private String[] tempReturnStr = new String[2];	
	
	private int mTransferAcount; // 选中门店可转货数量
	
	public SelectShops() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.select_shops, container, false);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// The task callbacks, onTitle and the back handlers check this flag so they do nothing
		// after onDestroy has set it.
		isDestroy = false;
		initView();
		// initView has already started the task, but this order still works because onPostExecute,
		// which calls hideProgress, is posted to the main thread and cannot run before this method
		// returns.
		showProgress();
		
		if (getArguments() != null && getArguments().containsKey(SelectShops.PARAMS_KEY)){
			// Preselects a store passed as an int: for PARAMS_KEY 12 the tag becomes "12", and
			// getView checks the row whose ms_storeid is "12" and copies it into tempReturnStr
			// once that row is drawn.
			vList.setTag(""+getArguments().getInt(SelectShops.PARAMS_KEY));
		}
	}
	
	private void initView(){
		// Views are looked up through the activity, so the fragment's layout must already be
		// attached; that is why this runs from onActivityCreated.
		lProgress = (RelativeLayout)getActivity().findViewById(R.id.selectShops_progress);
		vList = (ListView)getActivity().findViewById(R.id.selectShops_list);
		
		Bundle userBundle  =  UserAuth.getLoginInfo();
		merchantid	 = 	String.valueOf(userBundle.getInt("merchantid"));
		oper =  userBundle.getString("user");
		mDeviceid =  userBundle.getString("deviceid");
		
		versioncode  = Function.getVersionCode(getActivity());
		versionname = Function.getVersionName(getActivity());
		
		// An existing list and adapter are kept if the view is rebuilt while the fragment instance
		// survives.
		if (data == null)
			data = new ArrayList<HashMap<String,Object>>();
		
		if (mAdater == null)
			mAdater = new ListAdapter(getActivity());
		
		vList.setAdapter(mAdater);
		
		new asyncTask().execute(ASYNCTASK_KEY_GET_NETWORK_LIST);
		
		onTitle();
	}
	
	// 显示查询PROGRESS
	private void showProgress(){
		lProgress.setVisibility(View.VISIBLE);
		vList.setVisibility(View.GONE);
	}
	
	// 隐藏
	private void hideProgress(){
		lProgress.setVisibility(View.GONE);
		vList.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 是否为实例化转货界面
	 */
	private boolean isPickingNewInput(){
		boolean isPickingNew = false;
		// An "isTransferNew" argument of true makes onPostExecute drop stores whose ms_limit_num
		// is not above zero.
		if (getArguments() != null && getArguments().containsKey("isTransferNew")){
			if (getArguments().getBoolean("isTransferNew")){
				isPickingNew = true;
			}
		}
		return isPickingNew;
	}
	
	private String[] queryBranchList(){
		String act 		   = "queryBranchList";
		Map<String,Object> map		= new HashMap<String,Object>();
		// The version is sent as versioncode_versionname, and the whole map is signed together
		// with the action name.
		map.put("appversion", String.valueOf(versioncode)+"_"+versionname);
		map.put("appos", "android_pad_food");
		map.put("oper", oper);
		map.put("deviceid",mDeviceid);
		map.put("merchantid", merchantid);
		
		String sign   = Function.getSign(act,map);
		String ts			 = getPostParam(act,Function.getP(map),sign);
		// Runs on the worker thread; onPostExecute reads the returned array as [status, body].
		String temps[]			 = HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN, ts);
		return temps;
	}
	
	public String getPostParam(String act, String p, String sign){
		// The random r value makes each request string differ from the previous one.
		return  "act="+act+"&p="+p+"&sign="+sign+"&r="+Math.random();
	}
	
    private class asyncTask extends AsyncTask<Integer,Integer,Bundle> {
    	
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);

			// If the fragment was destroyed before the work started, no request is sent and the
			// bundle carries no storeArray.
			if (isDestroy) return bundle;
			
			switch(params[0]){
			case ASYNCTASK_KEY_GET_NETWORK_LIST:
				String ss[]= queryBranchList();
				bundle.putStringArray("storeArray", ss);
				break;
			}
			
			return bundle;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Bundle res) {
			// Returning here also covers the bundle built without storeArray when the destroy flag
			// was already set in doInBackground.
			if (isDestroy) return;
			removeLoading();
			
			hideProgress();
			
			String ss[] = res.getStringArray("storeArray");
			// ss[0] is the transport status, where only 1 counts as success, and ss[1] is the
			// response body.
			int state = Integer.valueOf(ss[0]);
			String mesg=ss[1];
			if (state != 1){
				showTips("获取店铺失望，请检查网络是否正常。");
				return;
			}
			try {
				JSONObject obj = new JSONObject(mesg);
				// A missing state defaults to -100, so such a reply takes the error branch and
				// shows its mesg, or an empty tip.
				int returnState = -100;
				if (obj.has("state")){
					returnState = obj.getInt("state");
				}
				String returnMsg = "";
				if (obj.has("mesg")){
					returnMsg = obj.getString("mesg");
				}
				if (returnState == 1){
					// On success, mesg is itself JSON array text of store objects rather than a
					// message.
					JSONArray jsonArr  = new JSONArray(returnMsg);
					HashMap<String,Object> map;
					JSONObject ajson;
					String ms_storeid;
					String ms_storename;
					String ms_limit_num;
					// An empty list is reused and a filled one replaced, so a reload never appends
					// to old rows. The adapter reads the data field on each call, so it sees the
					// new list.
					if (data == null || data.size() > 0)
						data = new ArrayList<HashMap<String,Object>>();
					
					if (SelectShops.this.getArguments() != null	&& SelectShops.this.getArguments().containsKey(SelectShops.PARAMS_SHOW_ALL) && SelectShops.this.getArguments().getBoolean(SelectShops.PARAMS_SHOW_ALL)){
						map = new HashMap<String,Object>();
						map.put("ms_storeid", "0");
						map.put("ms_storename", "所有店铺");
						map.put("ms_limit_num", "0");
						data.add(map);
					}
					
					for(int i=0; i < jsonArr.length(); i++){
						ajson  = jsonArr.getJSONObject(i);
						ms_storeid = "";
						if(ajson.has("ms_storeid")){
							ms_storeid = ajson.getString("ms_storeid");
						}
						ms_storename = "";
						if(ajson.has("ms_storename")){
							ms_storename = ajson.getString("ms_storename");
						}
						// A missing or non-integer ms_limit_num becomes 0. For example, "abc"
						// gives limitNum 0, and in transfer mode that store is left out.
						ms_limit_num = "0";
						if (ajson.has("ms_limit_num")){
							ms_limit_num = ajson.getString("ms_limit_num");
						}
						int limitNum = 0;
						if (ValidData.validInt(ms_limit_num+"")){
							limitNum = Integer.valueOf(ms_limit_num);
						}
						map = new HashMap<String,Object>();
						map.put("ms_storeid", ms_storeid);
						map.put("ms_storename", ms_storename);
						// This is stored as an Integer here but as the String "0" for the
						// all-stores row; readers go through String.valueOf, so both parse.
						map.put("ms_limit_num", limitNum); // 可转货库存
						if (!isPickingNewInput()){ // 非转货 - 返回所有店铺选项
							data.add(map);
						}else if (limitNum > 0){ // 成品转货 - 返回有转货则存的项目
							data.add(map);
						}
					}
				
					mAdater.notifyDataSetChanged();
				}else {
					String s = "";
					if (obj.has("mesg")){
						s = obj.getString("mesg");
					}
					showTips(s);
				}
			} catch (JSONException e) {
				// A malformed reply only prints the trace; the list keeps its old rows and the
				// progress panel stays hidden.
				e.printStackTrace();
			}
		}
    }
	
	@Override
	public void onDestroy() {
		// The flag is set before clearing so that late callbacks stop; clearing data also empties
		// what the adapter reports.
		isDestroy = true;
        if (data != null)
        	data.clear();
		super.onDestroy();
	}
	
	@Override
	public void onBackClick() {
		goBack();
	}

	@Override
	public void onConfirmClick() {
		// Confirm and finish both return the current choice.
		performBack();
	}
	
	@Override
	public void onFinishClick() {
		performBack();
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
		if (!isDestroy && getActivity() != null)
		((TextView)getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.title_select_shops));
	}
	
	private void performBack(){
		if (isDestroy || getActivity() == null) return;
		closeShoftInputMode();
		
		String backClass = null;
		// The caller's class key decides where the result goes: to a fragment inside
		// WindowActivity, or to the activity result when the key is absent or empty.
		if (getArguments() != null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY"))
			backClass = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
		
		Bundle args = new Bundle();
		
		// Name and id must both be set; otherwise an empty name, id 0 and amount 0 are returned.
		// The id text is parsed to an int, so it has to be numeric, as with "0" for the all-stores
		// row.
		if (tempReturnStr != null && tempReturnStr.length > 1 && tempReturnStr[0] != null && tempReturnStr[1] != null){
			args.putString(PARAMS_NAME, tempReturnStr[0]);
			args.putInt(PARAMS_KEY, Integer.valueOf(tempReturnStr[1]));
			args.putInt(PARAMS_TRANSFER_AMOUNT, mTransferAcount);
		}else{
			args.putString(PARAMS_NAME, "");
			args.putInt(PARAMS_KEY, 0);
			args.putInt(PARAMS_TRANSFER_AMOUNT, 0);
		}
		args.putString(PARAMS_ADDRESS, "");

		// The caller's request id is echoed back unchanged, or "" when none was given.
		if (getArguments() != null && getArguments().containsKey(PARAMS_REQID)){
			args.putString(PARAMS_REQID, getArguments().getString(PARAMS_REQID));
		}else{
			args.putString(PARAMS_REQID, "");
		}
		
		if (backClass != null && !backClass.equals("")){
			// The target fragment must implement OnWindowFrameTopActionListener; it receives the
			// bundle through setResults before it is shown again under the caller's replace key.
			Fragment area = ((WindowActivity)getActivity()).getFragment(backClass);
			args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
			((WindowFrameTop.OnWindowFrameTopActionListener)area).setResults(args);
			((WindowActivity)getActivity()).showFragment(area, true, getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
		}else{
			// Without a target class, the bundle goes back under the extra "bundle" and the
			// activity closes with a slide-out animation.
			Intent intent = new Intent();
			intent.putExtra("bundle", args);
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		}
	}
	
	/**
	 * Leaves without a selection; on the activity path it still returns RESULT_OK, but with no
	 * "bundle" extra.
	 */
	private void goBack(){
		if (isDestroy || getActivity() == null) return;
		closeShoftInputMode();
		String backClass = null;
		if (getArguments() != null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY"))
			backClass = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
		
		if (backClass != null && !backClass.equals("")){
			Fragment area = ((WindowActivity)getActivity()).getFragment(backClass);
			((WindowActivity)getActivity()).showFragment(area, true, getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
		}else{
			Intent intent = new Intent();
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		}
	}
	
	/*
	 * 通过传进来的字符串相应的ITEM设置为点击
	 */
	public void setListItemSeleted(String shop){
		
		if (shop == null || shop.equals("")) return;
		
		// Rows are matched by store name, so every row with the same name is selected in turn and
		// the last one wins. The selection is applied to the data, so it works for rows off screen.
		for(int i=0;i<data.size();i++){
			// An empty shop string has already returned, so rows whose name defaulted to "" can
			// never match.
			if (shop.equals(data.get(i).get("ms_storename"))){
				HashMap<String,Object> map = data.get(i);
				String storeid = (String)map.get("ms_storeid");
				// Records the transferable amount, tag and return values the same way a row click
				// does.
				mTransferAcount = Integer.valueOf(String.valueOf(map.get("ms_limit_num"))); // 可转货数量
				vList.setTag(storeid);
				tempReturnStr[0] = String.valueOf(map.get("ms_storename")); // 传回名字
				tempReturnStr[1] = String.valueOf(storeid); //传回ID 
				if (!isDestroy && getActivity() != null && mAdater != null)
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

    	public int getCount() {
    		// Rows are read straight from data by position; getItem and getItemId return null and
    		// 0.
    		return data.size();
    	}

    	public Object getItem(int position) {
    		return null;
    	}

    	public long getItemId(int position) {
    		return 0;
    	}

    	public View getView(int position, View convertView, ViewGroup parent) {
    		
    		ViewHolder holder;
    		
  
    		// A recycled row keeps its views in its tag, so only a row's first use inflates the
    		// layout.
    		if (convertView == null){
    			holder = new ViewHolder();
       			convertView = mInflater.inflate(R.layout.list_item_radio, null);
       			holder.vRadio = (RadioButton)convertView.findViewById(R.id.listItemRadio_radio);
       			holder.vName = (TextView)convertView.findViewById(R.id.listItemRadio_name);
    			convertView.setTag(holder);
    		}else{
    			holder = (ViewHolder)convertView.getTag();
    		}
    		
    		// If data shrank after the list was laid out, a position past its end returns the
    		// recycled row unchanged.
    		if(data == null || data.size()<=position) return convertView;
    		
    			final HashMap<String, Object> map = data.get(position);
    			final String storeid = (String)map.get("ms_storeid");
				String storename = ""+map.get("ms_storename");
				holder.vName.setText(storename);
				
				// The tag and storeid are compared as text, which is why an int argument key is
				// stored with ""+ so that it matches.
				if (vList.getTag() != null && ((String)vList.getTag()).equals(""+storeid)){
					holder.vRadio.setChecked(true);
	    			// Drawing the checked row also refreshes the return values, so a preselected
	    			// id becomes the result without a click.
	    			tempReturnStr[0] = ""+map.get("ms_storename"); // 传回名字
	    			tempReturnStr[1] = String.valueOf(storeid); //传回ID 
				}else{
					holder.vRadio.setChecked(false);
				}
				LinearLayout layout = (LinearLayout)holder.vName.getParent();
				// The listener is reattached on every bind because recycled rows change position;
				// it captures this row's map and id. Clicks are taken by the name's parent
				// container, not only by the radio button.
				layout.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						if (map == null || map.size() == 0) return;
						mTransferAcount = Integer.valueOf(String.valueOf(map.get("ms_limit_num"))); // 可转货数量
						// Setting the tag and redrawing moves the check mark, because getView
						// checks only the row whose id equals the tag.
						vList.setTag(storeid);
						if (!isDestroy && getActivity() != null && mAdater != null)
						mAdater.notifyDataSetChanged();
						
		    			tempReturnStr[0] = String.valueOf(map.get("ms_storename")); // 传回名字
		    			tempReturnStr[1] = String.valueOf(storeid); //传回ID 
					}
					
				});
    		
    		return convertView;
    	}

    	public final class ViewHolder{
    		public RadioButton vRadio;
    		public TextView vName;
    	}
    }
	
}
