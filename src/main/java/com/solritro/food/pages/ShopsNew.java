/*
 * Shows the merchant's stores in a pull-to-refresh list that is loaded in the background from the
 * chain API, and lets the user create, edit and delete stores. initView reads the login info,
 * builds the adapter over the shared data list, installs the handler and then starts the first
 * load. Worker threads do only the network call, plus local MerchantLimit cleanup on delete, and
 * post a ResultClass to mDelay. Parsing into data and adapter notification happen in that handler
 * on the UI thread. Child screens report back through onActivityResult: a create triggers a
 * reload, and an edit replaces the row at delOrEditIndex.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.MerchantLimit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the store list; the click listener handles only the new-store button, while row
 * clicks are wired in the adapter.
 */
public class ShopsNew extends BasicFragment implements View.OnClickListener {
	
	/**
	 * Kept as text because it goes straight into the request parameter map; the login bundle
	 * stores it as an int.
	 */
	private String merchantid;
	private String oper;
	private String mDeviceid;
	private int mUserType;
	private int versioncode;
	private String versionname;
	private Prompt pp;
	private int currentPage = 0;

	private Button shops_new_btn_new_shop;
	private RelativeLayout progressParent;
	private PullToRefreshListView mPullToRefreshListView;
    private ListView listView;
    private ListViewItemAdapter adapter;
    
    /**
     * Row last opened for editing; it stays null when the tapped position is out of range.
     */
    private HashMap<String, Object> editMap = null;
    /**
     * Row captured when its delete icon is tapped, read later by the prompt's confirm button.
     */
    private HashMap<String, Object> deleteMap = null;
    public HashMap<String, Object> tempHashMap = null;
    /**
     * Position of the row being edited or deleted, or -1 before any tap; every use checks it
     * against the list bounds first.
     */
    int delOrEditIndex = -1;
	
	/**
	 * Request codes that tell onActivityResult whether the child screen was the create screen or
	 * the edit screen.
	 */
	public static final int REQUEST_CODE_NEW = 1;
	public static final int REQUEST_CODE_EDIT = 2;
	
	/**
	 * Message codes that select both the worker thread's job and the handler's branch.
	 */
	private final static int THREAD_DELETE_REQUEST = 1;
	private final static int THREAD_REQUEST_ALL_SHOP = 3;
	
	/**
	 * The adapter is given this same list instance, so it is cleared in place rather than
	 * reassigned once created.
	 */
	private List<HashMap<String, Object>> data = null;
	private SQLiteDatabase db = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment framework attaches the returned view itself.
		return inflater.inflate(R.layout.shops_new, container, false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		// Worker threads, the handler and click listeners all check this flag to skip work after
		// the fragment is destroyed.
		isDestroy = false;
		// Views are looked up through the activity, so this has to wait until the fragment's
		// layout is attached to it.
		initView();
	}
	
	@SuppressLint("NewApi")
	private void initView(){
		
		shops_new_btn_new_shop = (Button) getActivity().findViewById(R.id.shops_new_btn_new_shop);
    	shops_new_btn_new_shop.setOnClickListener(this);
    	
    	progressParent = (RelativeLayout) getActivity().findViewById(R.id.progressParent);
    	
    	mPullToRefreshListView = (PullToRefreshListView) getActivity().findViewById(R.id.mPullToRefreshListView);
    	//仅滚动到底部响应
    	mPullToRefreshListView.setOnRefreshListener(new MyOnRefreshListener2());
    	mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
    	
    	listView = mPullToRefreshListView.getRefreshableView();
    	// A null divider with a height of 6 leaves a 6-pixel empty gap between rows.
    	listView.setScrollBarSize(2);
    	listView.setDivider(null);
    	listView.setDividerHeight(6);
    	
    	Bundle userBundle = UserAuth.getLoginInfo();
		// Concatenating with an empty string turns the int into its decimal text.
		merchantid = "" + userBundle.getInt("merchantid");
		oper = userBundle.getString("user");
		mDeviceid = userBundle.getString("deviceid");
		mUserType = userBundle.getInt("usertype");
		
		versioncode = Function.getVersionCode(getActivity());
		versionname = Function.getVersionName(getActivity());

		initData();
		
		// initData has just run, so the adapter receives a non-null list.
		adapter = new ListViewItemAdapter(getActivity(), R.layout.shops_new_item, data);
		// The handler must exist before any MyThread starts, because run() posts its result to
		// mDelay.
		initHandle();
		
		listView.setAdapter(adapter);
		
		//按用户类型控制新建店铺按钮的点击性
		if(mUserType==1){
			
			setRedBtnClickable(shops_new_btn_new_shop, true);
		}else{
			
			setRedBtnClickable(shops_new_btn_new_shop, false);
		}
		// First load; the progress overlay stays until the handler receives the result.
		new MyThread(THREAD_REQUEST_ALL_SHOP).start();
	}
	/**
	 * Creates the list on first use and otherwise clears the existing instance, keeping the
	 * adapter's reference valid.
	 */
	private void initData(){
		
    	if(data == null) {
    		
    		data = new ArrayList<HashMap<String,Object>>();
    	}else{
    		
    		data.clear();
    	}
    }
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// The parameter shadows the data field, which is why the row list is reached as this.data
		// below.
		if(requestCode==REQUEST_CODE_NEW && data != null) {
			
			//新建店铺回调
			Boolean result = false;
			if(data.hasExtra("com.solritro.food.pages.NewStore.PARAMS_RESULT")) {
				
				result = data.getBooleanExtra("com.solritro.food.pages.NewStore.PARAMS_RESULT", false);
			}
			
			if(result) {
				
				showTips("新建店铺成功");
				// Shows the overlay again while the reload runs; the handler hides it on success
				// or failure.
				progressParent.setVisibility(View.VISIBLE);
				new MyThread(THREAD_REQUEST_ALL_SHOP).start();
			}
		}else if(requestCode==REQUEST_CODE_EDIT && data != null) {
			
			//编辑店铺回调
			if(data.hasExtra("bundle") && data.getBundleExtra("bundle").size() != 0) {
				
				// The edit screen returns the updated row map, which replaces the old row in place
				// without a server reload.
				HashMap<String, Object> map = (HashMap<String, Object>) data.getBundleExtra("bundle").getSerializable("map");
				// Skips the replacement when no row was captured (-1) or the list has since shrunk
				// below that index.
				if(this.data != null && this.data.size() > delOrEditIndex && delOrEditIndex>=0) {
					this.data.set(delOrEditIndex, map);
				}
				showTips("修改店铺信息成功");
				adapter.notifyDataSetChanged();
			}
		}
	}
	@Override
	public void onClick(View v) {
		
		// Taps that arrive after destroy are ignored.
		if(!isDestroy){
			
			closeShoftInputMode();
			switch (v.getId()) {
			//点击新建店铺按钮
			case R.id.shops_new_btn_new_shop:
				
				// No bundle is passed because only the StoreEdit screen receives one.
				gotoWindowActivity("NewStore", REQUEST_CODE_NEW, null);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Opens the named screen inside WindowActivity, passing the class name as an extra so that
	 * activity knows which screen to show.
	 */
	public void gotoWindowActivity(String className, int requestCode, Bundle bundle) {
		
		Intent intent = new Intent(getActivity(), WindowActivity.class);
		intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", className);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		if (className.equals("StoreEdit")) {
			
			intent.putExtra("bundle", bundle);
		}
		
		// Started from the fragment, so the result comes back to this fragment's onActivityResult.
		startActivityForResult(intent, requestCode);
		
		//进入的动画，重新处理，退出的动画，无处理。
		getActivity().overridePendingTransition(R.anim.goin_right, 0);
	}
	
	/**
	 * Runs on a worker thread and only performs the request; on success mesg holds the raw store
	 * JSON text, which parseShops reads later on the UI thread. For example, temps[0] "1" with a
	 * body whose state is 1 gives result true and mesg set to the returned array text.
	 */
	private ResultClass queryBranchList(int page) {
		
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = "获取店铺列表成功";
		
    	String act = "queryBranchList";
    	Map<String, Object> map = new HashMap<String, Object>();
    	map.put("appversion", versioncode + "_" + versionname);
    	map.put("appos", "android_pad_food");
    	map.put("oper", oper);
    	map.put("deviceid", mDeviceid);
    	map.put("merchantid", merchantid);
    	// The signature is computed over the same map that getP encodes, so any key added after
    	// this line would not be signed.
    	String sign = Function.getSign(act, map);
    	String ts = getPostParam(act, Function.getP(map), sign);
    	String temps[] = HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN, ts);
		logE("BasicFragment", "queryBranchList temps = " + Arrays.toString(temps));
		// temps[0] carries the connection status and temps[1] the response body.
		if(Integer.valueOf(temps[0]) != 1) {
			//连接失败
			rc.result = false;
			rc.mesg = "获取店铺列表失败(连接失败)";
		}else {
			Bundle http = JsonParser.parseHttpRes(temps[1]);
			int state = http.getInt("state");
			if(state != 1) {
				rc.result = false;
				rc.mesg = http.getString("mesg");
				// An empty server message is replaced by a generic format-error text so the prompt
				// never shows a blank message.
				rc.mesg = rc.mesg.equals("")?"获取店铺列表失败,数据格式错误.":rc.mesg;
			}else{
				
				logE("BasicFragment", "queryBranchList mesg = " + http.getString("mesg"));
				rc.mesg = http.getString("mesg");
			}
		}
		return rc;
	}
	
	/**
	 * Builds the form body, for example act=queryBranchList&p=...&sign=...&r=0.42; the random r
	 * makes every body different.
	 */
	public String getPostParam(String act , String p , String sign) {
		
		return "act=" + act + "&p=" + p + "&sign="
				+ sign + "&r=" + Math.random();
	}
	
	/**
	 * Clears the list when rc.what is 1, and initData clears it again in every case, so each
	 * successful parse replaces the whole list rather than appending to it.
	 */
	private ResultClass parseShops(ResultClass rc){
		
		try {
			
			if(rc.what == 1&& data != null) {
				
				data.clear();
			}
			
			initData();
			
			// The server's "mesg" must be a JSON array of store objects. Anything else throws
			// JSONException and turns this into a failed result. The list has already been cleared
			// by then, so the handler's failure branch also notifies the adapter.
			JSONArray jsonArr = new JSONArray(rc.mesg);
			
			Log.d("ajsonajsonajsonajson", jsonArr.toString());
			
			// A missing key becomes an empty string, except ms_limit_num, which defaults to "0".
			for(int i=0;i<jsonArr.length();i++){
				
				JSONObject ajson = jsonArr.getJSONObject(i);
				String ms_merchantid;
				if(ajson.has("ms_merchantid")) {
					
					ms_merchantid = ajson.getString("ms_merchantid");
				}else{
					
					ms_merchantid = "";
				}
				
				String ms_storeid;
				if(ajson.has("ms_storeid")) {
					
					ms_storeid = ajson.getString("ms_storeid");
				}else{
					
					ms_storeid = "";
				}
				
				String ms_storename;
				if(ajson.has("ms_storename")) {
					
					ms_storename = ajson.getString("ms_storename");
				}else{
					
					ms_storename = "";
				}
				
				String ms_address;
				if(ajson.has("ms_address")) {
					
					ms_address = ajson.getString("ms_address");
				}else{
					
					ms_address = "";
				}
				
				String ms_phone;
				if(ajson.has("ms_phone")) {

					ms_phone = ajson.getString("ms_phone");

				}else{
					
					ms_phone = "";
				}
				Log.e("phone", ms_phone);

				String ms_mobile;
				if(ajson.has("ms_mobile")) {
					
					ms_mobile = ajson.getString("ms_mobile");
				}else{
					
					ms_mobile = "";
				}
				
				String ms_contact;
				if(ajson.has("ms_contact")) {
					
					ms_contact = ajson.getString("ms_contact");
				}else{
					
					ms_contact = "";
				}
				
				String ms_limit_num;
				if(ajson.has("ms_limit_num")) {
					
					// Trimmed so that a whitespace-only value becomes empty and then falls back to
					// "0" below.
					ms_limit_num = ajson.getString("ms_limit_num").trim();
				}else{
					
					ms_limit_num = "0";
				}
				if(ms_limit_num.equals("")) ms_limit_num = "0";
				
				HashMap<String, Object> map = new HashMap<String, Object>();
				// Numeric ids are stored as Integer and anything invalid as 0; the delete button
				// later casts these values straight to Integer.
				if(ValidData.validInt("" + ms_merchantid)) {
					
					map.put("ms_merchantid", Integer.valueOf(ms_merchantid));
				}else {
					
					map.put("ms_merchantid", 0);
				}
				if(ValidData.validInt("" + ms_storeid)) {
					
					map.put("ms_storeid", Integer.valueOf(ms_storeid));
				}else {
					
					map.put("ms_storeid", 0);
				}
				map.put("ms_address", ms_address);
				map.put("ms_phone", ms_phone);
				map.put("ms_storename", ms_storename);
				map.put("ms_mobile", ms_mobile);
				map.put("ms_contact", ms_contact);
				
				if(ValidData.validInt("" + ms_limit_num)) {
					
					map.put("ms_limit_num", Integer.valueOf(ms_limit_num));
				}else {
					
					map.put("ms_limit_num", 0);
				}
				// The adapter reads ms_storename, ms_contact and ms_mobile from this map.
				data.add(map);
			}
		} catch (JSONException e) {
			
			e.printStackTrace();
			rc.result = false;
			rc.mesg = "获取店铺列表失败,解析数据失败.";
		}
		
		return rc;
	}
	
	/**
	 * Uses the same common fields as the list query, but merchantid here is the row's int value
	 * rather than the logged-in text field.
	 */
	public Map<String, Object> getMapDelete(int merchantid, int storeid) {
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("appversion", versioncode + "_" + versionname);
		map.put("appos", "android_pad_food");
		map.put("oper", oper);
		map.put("deviceid", mDeviceid);
		map.put("merchantid", merchantid);
		map.put("storeid", storeid);
		return map;
	}
	
	/**
	 * Follows the same steps and status checks as queryBranchList, with the act delBranch.
	 */
	private ResultClass delBranch(Map<String, Object> map) {
		
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = "删除店铺成功";
		
    	String act = "delBranch";
    	String sign = Function.getSign(act, map);
    	String temp = getPostParam(act, Function.getP(map), sign);
    	String[] temps = HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN, temp);
    	
    	if(Integer.valueOf(temps[0]) != 1) {
			//连接失败
			rc.result = false;
			rc.mesg = "删除店铺失败(连接失败)";
    	}else {
    		
			Bundle http = JsonParser.parseHttpRes(temps[1]);
			int state = http.getInt("state");
			if(state != 1) {
				
				rc.result = false;
				rc.mesg = http.getString("mesg");
				rc.mesg = rc.mesg.equals("")?"删除店铺失败,数据格式错误.":rc.mesg;
			}else{
				
				rc.mesg = http.getString("mesg");
			}
    	}
		return rc;
	}
	
	/**
	 * One thread class for both jobs; each constructor sets only the fields its job needs, and the
	 * others stay 0.
	 */
	private class MyThread extends Thread{
		
		private int which;
		private int page;
		private int th_merchantid;
		private int th_storeid;
		
		public MyThread(int which) {
			
			this.which = which;
		}
		public MyThread(int which, int th_merchantid, int th_storeid) {
			
			this.which = which;
			this.th_merchantid = th_merchantid;
			this.th_storeid = th_storeid;
		}
		public MyThread(int which, int page) {
			
			this.which = which;
			this.page = page;
		}
		
		@Override
		public void run() {
			
			super.run();
			// A thread started just before destroy does nothing and posts nothing.
			if(!isDestroy){
				
				Message msg = new Message();
				ResultClass rc;
				switch(which) {
					case THREAD_REQUEST_ALL_SHOP:
						
						rc = queryBranchList(page);
						
						msg.what = THREAD_REQUEST_ALL_SHOP;
						msg.obj = rc;
						mDelay.sendMessage(msg);
						break;
					case THREAD_DELETE_REQUEST:
						
						rc = delBranch(getMapDelete(th_merchantid, th_storeid));
						// Local MerchantLimit rows for the store are removed only after the server
						// confirms, and this happens on the worker thread before the UI is
						// notified.
						if(rc.result) {
							
							DatabaseHelper dh = getDh();
							MerchantLimit.deleteByStoreId(dh.getDb(), th_merchantid, th_storeid);
							dbDestory(dh);
							
						}
						msg.what = THREAD_DELETE_REQUEST;
						msg.obj = rc;
						mDelay.sendMessage(msg);
						break;
				}
			}
		}
	}
	
	/*事件监听器声明部分*/
	private class MyOnRefreshListener2 implements PullToRefreshBase.OnRefreshListener2<ListView>{

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			
			// Passes page 1 explicitly, while the pull-up path passes the running counter.
			new MyThread(THREAD_REQUEST_ALL_SHOP, 1).start();
		}
		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			
			// currentPage++ runs here and again in the handler after a successful load, so one
			// pull-up can advance the counter by two. The page value is passed to queryBranchList,
			// which never adds it to the request, so every pull still fetches the full list.
			new MyThread(THREAD_REQUEST_ALL_SHOP, currentPage++).start();
		}
    	
    }
	
	private void initHandle() {
		
		// Created on the UI thread inside initView, so handleMessage runs on the main looper,
		// where touching views and data is allowed.
		mDelay = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				
				super.handleMessage(msg);
				if(!isDestroy){
					
					ResultClass rc;
					removeLoading();
					
					switch(msg.what) {
						case THREAD_REQUEST_ALL_SHOP:
							
							rc = (ResultClass) msg.obj;
							// the rows the adapter reads change here, on the UI thread, with its notify
							if(rc.result){
								
								// Only a successful network result is parsed; parsing can still
								// turn it into a failure.
								rc = parseShops(rc);
							}
							if(rc.result){
								
								currentPage ++;
								mPullToRefreshListView.onRefreshComplete();
								progressParent.setVisibility(View.GONE);
								adapter.notifyDataSetChanged();
							}else{
								
								// On failure the pull-to-refresh indicator is completed too, and the
								// adapter is told that the list may have been cleared.
								mPullToRefreshListView.onRefreshComplete();
								progressParent.setVisibility(View.GONE);
								adapter.notifyDataSetChanged();
								// The prompt is anchored to the new-store button's view.
								mPrompt = new Prompt(getActivity(), shops_new_btn_new_shop).
									setSureButton(getResources().getString(R.string.confirm), null).
									setText(rc.mesg).show();
							}
							break;
						case THREAD_DELETE_REQUEST:
							
							rc = (ResultClass) msg.obj;
							// On a failed delete the row and the overlay are left unchanged, and
							// only the error prompt is shown.
							mPullToRefreshListView.onRefreshComplete();
							if(rc.result) {
								
								// delOrEditIndex is the position captured when the delete prompt was confirmed
								if(data != null && data.size() > delOrEditIndex && delOrEditIndex>=0) {
									
									// Removes the row by the index captured at tap time, not by
									// store id.
									data.remove(delOrEditIndex);
								}
								progressParent.setVisibility(View.GONE);
								adapter.notifyDataSetChanged();
								showTips("删除店铺成功");
							}else {
								
								mPrompt = new Prompt(getActivity(), shops_new_btn_new_shop).
										setSureButton(getResources().getString(R.string.confirm), null).
										setText(rc.mesg).show();
							}
							break;
					}
				}
			}
			
		};
	}
	
	/**
	 * Caches the row's child views in the recycled view's tag, so findViewById runs only when a
	 * row is first inflated.
	 */
	private class ViewHoler {
		
		public LinearLayout shops_new_item_lv_contain;
		public LinearLayout shops_new_item_lv_delete;
		public TextView shops_new_item_tv_shop_name;
		public TextView shops_new_item_tv_shopperkeep_name;
		public TextView shops_new_tv_shop_edit;
	}
	
	/**
	 * Holds the same list reference as the fragment, so in-place changes followed by
	 * notifyDataSetChanged are enough to refresh it.
	 */
	private class ListViewItemAdapter extends BaseAdapter{
        
        private Context context;
        private List<HashMap<String, Object>> data;
        private int layoutId;
        
        public ListViewItemAdapter(Context context, int layoutId, List<HashMap<String, Object>> data) {
            
        	this.context = context;
        	this.layoutId = layoutId;
            this.data = data;
        }

        @Override
        public int getCount() {
            
        	return data != null?data.size():0;
        }

        @Override
        public Object getItem(int position) {
            
        	// Returns the position itself rather than the row map.
        	return position;
        }

        @Override
        public long getItemId(int position) {
            
        	return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
        	
        	ViewHoler viewHolder;
        	if(convertView == null){
        		
        		convertView = LayoutInflater.from(context).inflate(layoutId,null);
        		viewHolder = new ViewHoler();
        		viewHolder.shops_new_item_lv_contain = (LinearLayout) convertView.findViewById(R.id.shops_new_item_lv_contain);
        		viewHolder.shops_new_item_lv_delete = (LinearLayout) convertView.findViewById(R.id.shops_new_item_lv_delete);
        		viewHolder.shops_new_item_tv_shop_name = (TextView) convertView.findViewById(R.id.shops_new_item_tv_shop_name);
        		viewHolder.shops_new_item_tv_shopperkeep_name = (TextView) convertView.findViewById(R.id.shops_new_item_tv_shopperkeep_name);
        		viewHolder.shops_new_tv_shop_edit = (TextView) convertView.findViewById(R.id.shops_new_tv_shop_edit);
                convertView.setTag(viewHolder);
            }else{
            	viewHolder = (ViewHoler) convertView.getTag();
            }
        	
            HashMap<String, Object> map = data.get(position);
            viewHolder.shops_new_item_tv_shop_name.setText((String)map.get("ms_storename"));
            viewHolder.shops_new_item_tv_shopperkeep_name.setText((String)map.get("ms_contact"));
            //点击编辑
            viewHolder.shops_new_item_lv_contain.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					gotoEditFragment(position);
				}
			});
            //点击编辑
            viewHolder.shops_new_tv_shop_edit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					gotoEditFragment(position);
				}
			});
			//只有总部可以删除
			String mobile = (String)map.get("ms_mobile");
			// Reduces to a user type of 1 whose ms_mobile differs from oper. For example, a type-1
			// user "X" sees delete on every store except the one whose mobile is "X", and other
			// user types never see it.
			if(mUserType == 1 && (mUserType != 1 || !mobile.equals(oper))) {//1 为总店
				
				//工号和总部不得删除
				viewHolder.shops_new_item_lv_delete.setVisibility(View.VISIBLE);
				viewHolder.shops_new_item_lv_delete.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// position is captured when the view is bound, so the bound is checked
						// again at tap time in case the list was reloaded.
						if(!isDestroy && data != null && data.size() > position) {//data有可能为空
							
							// Stored in fields because the confirm listener runs later, after the
							// prompt is answered.
							deleteMap = data.get(position);
							delOrEditIndex = position;
							
							mPrompt = new Prompt(getActivity(), shops_new_btn_new_shop).
									setSureButton(getResources().getString(R.string.sure), new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											
											mLoading = new Loading(getActivity(), shops_new_btn_new_shop);
											mLoading.setText("正在删除店铺");
											mLoading.show();
											
											new MyThread(THREAD_DELETE_REQUEST, (Integer) deleteMap.get("ms_merchantid"), (Integer) deleteMap.get("ms_storeid")).start();
										}
								
									}).setCloseButton(getResources().getString(R.string.cancel), null).
									setText("是否删除该店铺所有数据，数据一经删除不可恢复。").show();
						}
					}
				});
			}else{
				
				// It must be hidden explicitly, because a recycled row may have shown the delete
				// button for an earlier store.
				viewHolder.shops_new_item_lv_delete.setVisibility(View.GONE);
			}
        	
        	return convertView;
        }
        
        //处理点击编辑
        private void gotoEditFragment(int position) {
			
        	// Reset first, so an out-of-range position opens the editor with a null map in the
        	// bundle.
        	editMap = null;
        	if(data != null && data.size()>position) {
        		
        		editMap = data.get(position);
        		delOrEditIndex = position;
        	}
        	
        	gotoWindowActivity("StoreEdit", REQUEST_CODE_EDIT, getBundle(editMap));
        }
        
        //bundle形式
        private Bundle getBundle(HashMap<String, Object> map){
			
        	Bundle bundle = new Bundle();
        	bundle.putSerializable("map", map);
			return bundle;
		}
    }
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		// Closed only when it was opened.
		if(db != null){
			
			db.close();
		}
		
		if(pp != null){
			
			pp.dismiss();
			pp = null;
		}
		
		// Clears the references to the loading dialog and the prompt.
		if(mLoading != null){
			
			mLoading = null;
		}
		
		if(mPrompt != null){
			
			mPrompt = null;
		}
	}
}
