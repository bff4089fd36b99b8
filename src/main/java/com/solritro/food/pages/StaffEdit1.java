/*
 * Edits one existing staff member: their login name, contact name, post, sex, store and module
 * permissions. When the view is ready, the fragment reads the staff map from the launching Intent
 * and builds a header form and an expandable list of permission modules. A background MyThread
 * then fetches the staff record, fills the shared groupChecked and mModuleItem state from
 * permission bitmasks, and posts the result to the mDelay handler on the UI thread. On confirm, a
 * second MyThread sends header fields and changed bitmasks to the server. On success it updates
 * the local MerchantUser row when the staff belongs to the logged-in store, returns result code 2
 * with the edited map and finishes the activity.
 */
package com.solritro.food.pages;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.inc.Commission;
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
import com.solritro.food.pages.sql.MerchantUser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StaffEdit1 extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
	
	/**
	 * Not read anywhere in this class.
	 */
	public static int PAGE_WIDTH = 615;

	/**
	 * Used both as the MyThread job selector and as Message.what, so the handler can tell which
	 * job finished.
	 */
	public static final int QUERY_STAFF = 1;
	public static final int EDIT_STAFF = 2;
	
	private String merchantid;
	private String oper;
	private String loginkey;
	private String user;
	private String storename;
	private String storeId;
	private String mDeviceid;
	private int versioncode;
	private String versionname;
	private String name;
	private String post;
	/**
	 * Parsed from mu_sex; it falls back to 0 when the value is not all digits.
	 */
	private int sex;
	/**
	 * Login user type; 1 allows permission checkboxes to be toggled for other staff, and it also
	 * shows the finish button.
	 */
	private int purview;
	
	private ExpandableListView listView;
	private StaffNewHeadView headView;
	private RelativeLayout progressBar;
	
	private MyAdapter adapter;
	//模块分组数据
	private List<Map<String,Object>> mModule;
	/**
	 * Keyed by module id as a string. Each item map holds name, value (one bit of the module
	 * mask), checked and clickable, and the adapter and parser change checked in place.
	 */
	private Map<String,List<Map<String, Object>>> mModuleItem;
	/**
	 * Module id string to the current permission bitmask, where 0 means the module is off; it is
	 * recomputed from checked items whenever a checkbox changes.
	 */
	private Map<String,Integer> groupChecked = new HashMap<String,Integer>();//模块被选中项数据
	/**
	 * Bitmask per module exactly as the server returned it, before any local adjustment;
	 * chgEmployeeInfo compares against it to decide whether to send powers.
	 */
	private Map<String,Integer> groupCheckedOld = new HashMap<String,Integer>();//模块被选中项数据
	/**
	 * Not read anywhere in this class.
	 */
	public static final int SHOW_LOADING = 3;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.staff_new_1, container, false);
	}
	/**
	 * Order matters: groupChecked and groupCheckedOld must hold a 0 entry for every module before
	 * any adapter row or parse step unboxes them with get().
	 */
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		this.listView = (ExpandableListView)this.getActivity().findViewById(R.id.expandableListView);
		this.isDestroy = false;
		//初始化权限菜单
		Commission.initMoudleAndItem();
		// Both collections come from Commission after initMoudleAndItem, and onDestroyView resets
		// them again.
		this.mModule = Commission.getModules();
		this.mModuleItem = Commission.getModuleItems();
		// Every module starts at 0 (no permission), so modules absent from the server reply stay
		// unchecked.
		int mLen = this.mModule.size();
		for (int i = 0; i < mLen; i++) {
			this.groupChecked.put(this.mModule.get(i).get("id")+"", 0);
			this.groupCheckedOld.put(this.mModule.get(i).get("id")+"", 0);
		}
		// initView starts the query thread, so the login bundle it reads is already in place at
		// this point.
		this.initView();
		Bundle bundle = UserAuth.getLoginInfo();
		purview = bundle.getInt("usertype");
	}
	
	/**
	 * Shows the finish (save) button when the operator has usertype 1 or is editing their own
	 * account; otherwise editing cannot be submitted.
	 */
	public void onResume(){
		super.onResume();
		if(this.purview==1||this.oper.equals(this.user)){
			this.getActivity().findViewById(R.id.windowTop_finish).setVisibility(View.VISIBLE);			
		}else{
			this.getActivity().findViewById(R.id.windowTop_finish).setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Reads the login fields that every request needs. Then it loads the target staff from the
	 * Intent, builds the header and adapter, and starts the query in the background with a
	 * progress bar shown.
	 */
	private void initView(){
		Bundle bundle = UserAuth.getLoginInfo();
		this.merchantid = bundle.getInt("merchantid") + "";
		this.oper = bundle.getString("user");
		this.mDeviceid = bundle.getString("deviceid");
		this.versioncode = Function.getVersionCode(this.getActivity());
		this.versionname = Function.getVersionName(this.getActivity());
		this.storename = bundle.getString("storename");
		this.loginkey = bundle.getString("loginkey");
		
		this.initHandle();
		// Must run before the header is built, because it sets storeId and the next call parses it
		// as an int.
		this.startNetworkQueryThread();
		
		// Gives the header the current store id and this fragment's class name; the header is
		// added as a full-size list header above the module groups.
		this.headView = StaffNewHeadView.getStaffNewHeadView(R.layout.staff_new_headview, null, this.getClassName(), null, Integer.parseInt(this.storeId), this);
		this.headView.getHolder().setStaffPassHint("请输入修改后的密码");
		View view = this.headView.getView();
		view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
		this.listView.addHeaderView(view);
		this.listView.setGroupIndicator(null);
		// The adapter is bound before the staff data arrives; the QUERY_STAFF handler later calls
		// notifyDataSetChanged so rows reflect the parsed checked states.
		this.adapter = new MyAdapter();
		this.listView.setAdapter(this.adapter);
		
		//启动异步线程加载员工数据
		new MyThread(QUERY_STAFF).start();
		
		// Shown here and hidden only in the QUERY_STAFF handler branch, whether that query
		// succeeds or fails.
		this.progressBar = (RelativeLayout)this.getActivity().findViewById(R.id.progressBar);
		this.progressBar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Runs on the UI thread and receives the ResultClass that MyThread built off that thread, so
	 * all view updates happen here.
	 */
	private void initHandle() {
		this.mDelay = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Drops late replies after onDestroyView has set isDestroy, so no views are
				// touched once the fragment is torn down.
				if(isDestroy) return;
				removeLoading();//移除进度条
				switch(msg.what){
					case QUERY_STAFF:	
						ResultClass rc_query = (ResultClass)msg.obj;
						// name, post and sex were set by parseQueryStaff on the worker thread
						// before this message was sent, so they are ready to copy into the header.
						if(rc_query.result==true){
							if(adapter!=null){
								adapter.notifyDataSetChanged();
							}
							headView.getHolder().setStaffNew_login_name(user);
							headView.getHolder().setStaffNew_name(name);
							headView.getHolder().setStaffNew_post(post);
							headView.setShop(storename);
							headView.getHolder().setStaffNew_sex(sex);
						}else{
							// A failed load leaves nothing to edit, so confirming the prompt
							// closes the page.
							mPrompt = new Prompt(getActivity(),listView)
								.setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener(){
									public void onClick(View arg0) {
										back();
									}
								})
								.setText(rc_query.mesg).show();
						}
						progressBar.setVisibility(View.GONE);
					break;
					// Sent only after chgEmployeeInfo has run; rc.result is true only when the
					// connection succeeded and the server state was 1.
					case EDIT_STAFF:
						ResultClass rc = (ResultClass)msg.obj;
						if(rc.result==true){									
							Intent edtIntent = new Intent();  
							Bundle bundle = new Bundle();
							// Adds merchant and store ids to the header's success map so the
							// caller receives a complete record under the map key with result code
							// 2.
							HashMap<String, Object> mapEdit = headView.getMapSuccess();
							mapEdit.put("mu_merchantid", Integer.valueOf(""+merchantid));
							mapEdit.put("mu_storeid", Integer.valueOf(""+storeId));
							bundle.putSerializable("map", mapEdit);
							edtIntent.putExtras(bundle);
							getActivity().setResult(2, edtIntent);
							
							getActivity().finish();
							getActivity().overridePendingTransition(0, R.anim.goout_right);
						}else{
							mPrompt = new Prompt(getActivity(),listView)
								.setSureButton(getResources().getString(R.string.confirm), null)
								.setText(rc.mesg).show();
						}
					break;
				}
			}
		};
	}
	
	/**
	 * Finishes the host activity with a slide-out animation, and does nothing once the view is
	 * destroyed.
	 */
	private void back(){
		if(this.isDestroy) return;
		this.getActivity().finish();
		this.getActivity().overridePendingTransition(0, R.anim.goout_right);
	}
	
	@Override
	public void onBackClick() {
		this.back();
	}
	@Override
	public void onConfirmClick() {
		
	}
	/**
	 * Starts the edit only when the header reports complete input, and only after the user
	 * confirms in a second prompt.
	 */
	@Override
	public void onFinishClick() {
		if(this.isDestroy) return;
		if(this.headView.hasInputComplete()){
			this.mPrompt = new Prompt(this.getActivity(),this.listView)
				.setSureButton(this.getResources().getString(R.string.confirm), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The thread starts first and the loading dialog shows right after; the
						// handler removes it when EDIT_STAFF comes back.
						new MyThread(EDIT_STAFF).start();
						mLoading = new Loading(getActivity(),listView);
						mLoading.setText("修改信息中\n");
						mLoading.show();
					}
				})
				.setCloseButton(this.getResources().getString(R.string.cancel), null)
				.setText("请确认是否要修改员工信息?").show();
		}
	}
	@Override
	public void onCloseClick() {
		
	}
	
	@Override
	public void onTitle() {
		if(this.isDestroy) return;
		((TextView)this.getActivity().findViewById(R.id.windowTop_center)).setText(this.getResources().getString(R.string.staff_edit));
	}

	@Override
	public String getClassName() {
		return "StaffEdit1";
	}
	
	@Override
	public void setResults(Bundle bundle) {
		if(this.isDestroy) return;
		this.initSelectValues(bundle);
	}
	//处理选择职位、门店页面返回的数据
	private void initSelectValues(Bundle bundle) {
		// The replace key names which selection page returned. A post is applied only when its
		// name is non-empty; a shop name comes with its id as a string, parsed into an int.
		if(bundle.containsKey("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY")){
			String replace = bundle.getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY");
			if(replace.equals("SelectPosts")){
				if(bundle.containsKey("com.solritro.food.pages.SelectPosts.POST_NAME")){
					String tempPost = bundle.getString("com.solritro.food.pages.SelectPosts.POST_NAME");
					int tempPostId = bundle.getInt("com.solritro.food.pages.SelectPosts.POST_KEY");
					if(tempPost!=null&&!"".equals(tempPost)) {
						this.headView.setPost(tempPost);
						this.headView.setPostId(tempPostId);
					}
				}
			}
			if(replace.equals("SelectShops")){
				if(bundle.containsKey("com.solritro.food.pages.SelectShops.NAME")){
					this.headView.setShop(bundle.getString("com.solritro.food.pages.SelectShops.NAME"));
					this.headView.setStoreIdAndStoreName(Integer.parseInt(bundle.getString("com.solritro.food.pages.SelectShops.KEY")),bundle.getString("com.solritro.food.pages.SelectShops.NAME"));
				}
			}
		}
	}
	
	//累加该模块已选中ITEM的权限值
	private int getModuleValues(int module_id){
		// Sums the value of each checked item in one module, giving its bitmask. For example,
		// items 1, 2 and 4 with 1 and 4 checked give 5. An unknown module or empty item map gives
		// 0.
		int sum = 0;
		if(this.mModuleItem==null||this.mModuleItem.size()==0){
			return sum;
		}
		if(!this.mModuleItem.containsKey(module_id+"")){
			return sum;
		}
		List<Map<String, Object>> items = this.mModuleItem.get(module_id+"");
		for(int i = 0; i < items.size(); i++){
			Map<String, Object> itemMap = items.get(i);
			if((Boolean)itemMap.get("checked")){
				sum += (Integer)itemMap.get("value");
			}
		}
		return sum;
	}
	
	/**
	 * Takes the target staff from the Intent's map extra (mu_storeid, mu_user) and the storename
	 * extra; storeId and user are turned into strings with +"".
	 */
	private void startNetworkQueryThread(){
		Bundle bundle = this.getActivity().getIntent().getExtras();
		HashMap<String, Object> map = (HashMap<String, Object>)bundle.get("map");
		this.storeId = map.get("mu_storeid")+"";
		this.user = map.get("mu_user")+"";
		// The +"" turns a missing extra into the text "null", not a Java null.
		this.storename = bundle.getString("storename")+"";
	}
	
	//查询员工信息
	private String[] queryEmployeeInfo(){
		// Synchronous POST, so it runs only on MyThread. It returns the HttpConnect result array,
		// where index 0 is "1" on a connection and index 1 is the body.
		String act = "queryEmployeeInfo";
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("appversion", this.versioncode+"_"+this.versionname);
		map.put("appos", "android_pad_food");
		map.put("oper", oper);
		map.put("deviceid", this.mDeviceid);
		map.put("merchantid", this.merchantid);
		map.put("storeid", this.storeId);
		map.put("user", this.user);
		map.put("validkey", this.loginkey);
		// The signature is built from the action and the same parameter map that getP encodes, so
		// both must use the same map.
		String sign = Function.getSign(act,map);
		String p = Function.getP(map);
		return HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN,this.getPostParam(act, p, sign));
	}
	//解析员工信息
	private Boolean parseQueryStaff(String json){		
		// Returns false on any JSON error, and MyThread reports that as a parse failure. Fields
		// set before the error stay changed.
		try {
			JSONArray mesgArray = new JSONArray(json);
			int mesgLength = mesgArray.length();
			
			// Each array element overwrites name, post and sex, so with several records the last
			// one wins.
			for(int j = 0; j < mesgLength; j++){
				JSONObject mesgObj = (JSONObject)mesgArray.get(j);
				this.name = mesgObj.getString("mu_contact");//员工名称
				this.post = mesgObj.getString("mu_post");//员工职位
				String sexStr = mesgObj.getString("mu_sex")+"";
				if(ValidData.validDigits(sexStr)){
					this.sex = Integer.valueOf(sexStr);
				}else{
					this.sex = 0;
				}
				JSONArray array = mesgObj.getJSONArray("mu_privi");//员工权限
				int length = array.length();
				for (int i = 0; i < length; i++) {
					JSONObject arrayObj = (JSONObject)array.get(i);
					int pu_moduleid = 0;//模块id值
					int pu_menuid = 0;//该模块权限
					String moduleidStr = arrayObj.getString("pu_moduleid");
					if(ValidData.validInt(moduleidStr)){
						pu_moduleid = Integer.valueOf(moduleidStr);
					}
					String menuidStr = arrayObj.getString("pu_menuid");
					if(ValidData.validInt(menuidStr)){
						pu_menuid = Integer.valueOf(menuidStr);
					}
					// The raw server mask is kept before the setting-module adjustment below,
					// which chgEmployeeInfo relies on for its change check.
					this.groupCheckedOld.put(pu_moduleid+"", pu_menuid);
					// In the setting module, bit 4 is always forced on; for example a server mask
					// of 3 becomes 7, while 5 stays 5.
					if(pu_moduleid == Commission.MODULE_ID_SETTING){//特殊模块
						if((pu_menuid&4)<=0){
							pu_menuid += 4;
						}
					}
					List<Map<String, Object>> commissions = null;
					if(this.mModuleItem.containsKey(pu_moduleid+"")){
						commissions = this.mModuleItem.get(pu_moduleid+"");
					}
					// A module id with no local items still gets its mask stored below, but no
					// checkboxes are marked.
					int len = commissions==null?0:commissions.size();
					
					for(int m = 0; m < len; m++) {
						Map<String, Object> map = commissions.get(m);
						int cmVal = (Integer)map.get("value");
						// An item is checked only if all of its bits are in the mask: with mask 6,
						// value 2 is checked (2&6=2) and value 1 is not (1&6=0).
						if((cmVal&pu_menuid)==cmVal){
							map.put("checked", true);
						}else{
							map.put("checked", false);
						}
					}
					// This may differ from groupCheckedOld for the setting module, and then the
					// powers array gets sent on save.
					this.groupChecked.put(pu_moduleid+"", pu_menuid);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	/**
	 * Math.random() appends a changing r value, so no two request strings are the same.
	 */
	public String getPostParam(String act,String p,String sign){
		return "act="+act+"&p="+p+"&sign="+sign+"&r="+Math.random();
	}
	
	/**
	 * Builds the change request as JSON and sends it by GET. It returns a ResultClass whose
	 * message comes from the server on success, or a local failure text for JSON, connection or
	 * state errors.
	 */
	private ResultClass chgEmployeeInfo(){
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = "修改员工信息成功";
		String act = "chgEmployeeInfo";
		JSONObject obj = new JSONObject();
		String json = null;
		try {
			obj.put("appversion", this.versioncode+"_"+this.versionname);
			obj.put("appos", "android_pad_food");
			obj.put("oper", oper);//操作者
			obj.put("deviceid", mDeviceid);
			obj.put("merchantid", merchantid);//商家id
			
			// The header writes its own staff fields into obj.
			this.headView.getStaffJSONObject(obj);
			
			JSONArray jArr = new JSONArray();
			int changeCount = 0;
			// Every module's current mask goes into jArr, but the array is attached only if at
			// least one module differs from its original server value; otherwise permissions are
			// left out of the request.
			for(int i = 0; i < this.mModule.size(); i++){
				int module_id = (Integer)this.mModule.get(i).get("id");
				int val = this.groupChecked.get(module_id+"");
				int valOld = this.groupCheckedOld.get(module_id+"");
				if(val != valOld){
					changeCount++;
				}
				JSONObject objItem = this.getJSON(module_id,this.groupChecked.get(module_id+""));
				jArr.put(objItem);
			}
			if(changeCount > 0){
				obj.put("powers", jArr);
			}
			json = obj.toString();
		} catch (JSONException e1) {
			e1.printStackTrace();
			json = null;
		}
		if(json!=null){
			// The signature is taken over the raw JSON text, before URL encoding.
			String sign = Function.getSign(act,json);
			try {
				json = URLEncoder.encode(json,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
			String[] result = HttpConnect.httpClientGet(urlStr);
			// result[0] other than "1" means no usable response, so the body is not parsed.
			if(Integer.valueOf(result[0])!=1){ //连接失败
				rc.result = false;
				rc.mesg = "修改员工信息失败(连接失败)";
			}else{ //连接成功
				Bundle http = JsonParser.parseHttpRes(result[1]);
				int state = http.getInt("state");
				if(state!=1){
					rc.result = false;
					rc.mesg = http.getString("mesg");
					// An empty server message is replaced by a generic data-format error text.
					rc.mesg = rc.mesg.equals("")?"修改员工信息失败，数据格式错误。":rc.mesg;
				}else{
					rc.mesg = http.getString("mesg");
				}
			}
		}else{
			rc.result = false;
			rc.mesg = "修改员工信息失败(数据解析异常)";
		}
		return rc;
	}
	
	/**
	 * Builds one entry of the powers array, with upper-case key names.
	 */
	private JSONObject getJSON(int MU_MODULEID,int MU_MENUID) throws JSONException{
		JSONObject obj = new JSONObject(); 
		obj.put("MU_MODULEID",MU_MODULEID);//模块id
		obj.put("MU_MENUID",MU_MENUID);//模块权限
		return obj;
	}
	
	/**
	 * Setting isDestroy first makes the handler and back() ignore later events. Commission's
	 * shared module data is reset so the next screen starts fresh.
	 */
	public void onDestroyView() {
		this.isDestroy = true;
		Commission.resetMoudleAndItem();
		if(this.groupChecked!=null){
			this.groupChecked.clear();
		}
		super.onDestroyView();
		System.gc(); 
	}
	
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Runs one network job chosen by which, off the UI thread, and always ends by posting a
	 * Message whose what equals that job code.
	 */
	private class MyThread extends Thread {
		private int which;
		
		public MyThread(int which) {
			this.which = which;
		}
		public void run() {
			super.run();
			// Taken from mDelay, so sendMessage delivers the result to the handler set up in
			// initHandle.
			Message mesg = mDelay.obtainMessage();
			switch(this.which){
			case QUERY_STAFF:
				String[] result = queryEmployeeInfo();
				ResultClass rc = new ResultClass();
				rc.result = true;
				// A failed connection, a state other than 1 and a parse failure each give result
				// false with a message. Only a parsed reply gives true.
				if(Integer.valueOf(result[0])!=1){ //连接失败
					rc.result = false;
					rc.mesg = "获取员工信息失败(连接失败)";
				}else{
					Bundle http = JsonParser.parseHttpRes(result[1]);
					int state = http.getInt("state");
					if(state!=1){
						rc.result = false;
						rc.mesg = http.getString("mesg");
						rc.mesg = rc.mesg.equals("")?"获取员工失败,数据格式错误.":rc.mesg;
					}else{
						// On success mesg holds the JSON array text of staff records, not a
						// display message.
						rc.result = parseQueryStaff(http.getString("mesg"));
						if(!rc.result){
							rc.mesg = "解析员工信息数据失败";
						}
					}
				}
				
				mesg.what = QUERY_STAFF;
				mesg.obj = rc;
				mDelay.sendMessage(mesg);
			break;
			case EDIT_STAFF:
				// The local database is changed only after the server accepted the edit and while
				// the login is still valid.
				rc = chgEmployeeInfo();
				//修改的员工属于当前登录门店时，同步更新本地数据
				if(rc.result){	
					Bundle loginInfo = UserAuth.getLoginInfo();
					if(UserAuth.validLogin()){
						// Only staff of the store that is logged in on this device have a local
						// MerchantUser row to sync; other stores are skipped.
						if(Integer.parseInt(storeId) == loginInfo.getInt("storeid"))
						{
							DatabaseHelper dh = getDh();
							MerchantUser.update(dh.getDb(), headView.getEditInfo(), user);
							dbDestory(dh);
						}
					}
				}
				mesg.what = EDIT_STAFF;
				mesg.obj = rc;
				mDelay.sendMessage(mesg);
			break;
			}
		}
	}
	
	//适配器
	private class MyAdapter extends BaseExpandableListAdapter{
		@Override
		public int getGroupCount() {
			// One group per module; with no modules, the list shows only the header.
			return mModule!=null?mModule.size():0;
		}
		@Override
		public int getChildrenCount(int groupPosition) {
			// Each expanded module has exactly one child row, which holds all its item checkboxes;
			// with no item data, no group can expand.
			return mModuleItem==null||mModuleItem.size()<=0?0:1;
		}
		@Override
		public Object getGroup(int groupPosition) {
			return groupPosition;
		}
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return groupPosition;
		}
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return groupPosition;
		}
		@Override
		public boolean hasStableIds() {
			return false;
		}
		/**
		 * Draws one module checkbox; checking it selects or restores items and expands the group,
		 * while unchecking clears every item, sets the mask to 0 and collapses.
		 */
		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) {
			final int module_id = (Integer)mModule.get(groupPosition).get("id");//模块id值
			final int itemCount = mModuleItem.containsKey(module_id+"")?mModuleItem.get(module_id+"").size():0;//子元素数量
				GroupViewHolder holder = new GroupViewHolder();
				// A new row is inflated on each call, so each checkbox gets its listener before
				// its state is set.
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.expanded_listview_adapter_group_item, null);
				holder.groupCB = (CheckBox) convertView.findViewById(R.id.expand_listview_group_cb);
				// The tag lets child-row listeners find this group's checkbox through
				// findViewWithTag.
				holder.groupCB.setTag(groupPosition + "CB");
				holder.groupCB.setText((String)mModule.get(groupPosition).get("name"));
				holder.groupCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(!isChecked){//取消模块时，该模块所有item均取消选中
							for(int i = 0; i < itemCount; i++){
								mModuleItem.get(module_id+"").get(i).put("checked", false);
							}
							groupChecked.put(module_id+"", 0);
							listView.collapseGroup(groupPosition);
							return;
						}else{
							// Turning a module on selects all its items only when it had no
							// permission yet; otherwise the existing item choices are kept.
							if(groupChecked.get(module_id+"") <= 0){						
								for(int i = 0; i < itemCount; i++){
									mModuleItem.get(module_id+"").get(i).put("checked", true);
								}
							}
							
						}
						// A module with no items is stored as mask 1 so it counts as enabled;
						// otherwise the mask is the sum of checked item values.
						if(itemCount == 0){
							groupChecked.put(module_id+"", 1);
						}else{
							int moduleVal = getModuleValues(module_id);
							groupChecked.put(module_id+"", moduleVal);
							listView.expandGroup(groupPosition);
						}
					}
				});
				// Any nonzero mask shows as checked; calling setChecked here runs the listener
				// above whenever the state changes.
				holder.groupCB.setChecked(groupChecked.get(module_id+"") == 0?false:true);
				if(holder.groupCB.isChecked()){
					// Only usertype 1 editing someone else gets a clickable box; otherwise it
					// shows a gray checked or unchecked box.
					if(purview==1&&!oper.equals(user)){
						holder.groupCB.setButtonDrawable(getResources().getDrawable(R.drawable.checkbox_xml));
						holder.groupCB.setClickable(true);
					}else{
						holder.groupCB.setButtonDrawable(getResources().getDrawable(R.drawable.checkbox_check_gray_bg));
						holder.groupCB.setClickable(false);
					}
				}else{
					if(purview==1&&!oper.equals(user)){
						holder.groupCB.setButtonDrawable(getResources().getDrawable(R.drawable.checkbox_xml));
						holder.groupCB.setClickable(true);
					}else{
						holder.groupCB.setButtonDrawable(getResources().getDrawable(R.drawable.checkbox_gray_bg));
						holder.groupCB.setClickable(false);
					}					
				}
				// A module marked not clickable is always drawn gray and locked, whatever the
				// operator's rights.
				if(!(Boolean)mModule.get(groupPosition).get("clickable")){
					if(holder.groupCB.isChecked()){
						holder.groupCB.setButtonDrawable(getResources().getDrawable(R.drawable.checkbox_check_gray_bg));
						holder.groupCB.setClickable(false);
					}else{
						holder.groupCB.setButtonDrawable(getResources().getDrawable(R.drawable.checkbox_gray_bg));
						holder.groupCB.setClickable(false);
					}
				}
			return convertView;
		}
		/**
		 * Fills the single child row of a module with up to 12 item checkboxes laid out 3 per
		 * line, and keeps each item's checked flag and the module mask in sync with user clicks.
		 */
		@Override
		public View getChildView(final int groupPosition, final int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {
			final ChildViewHolder holder;
			// The child row is reused through its tag, so listeners are reattached on every call
			// below.
			if (convertView == null) {
				holder = new ChildViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.expanded_listview_adapter_child_item, null);
				holder.checkBoxs[0] = (CheckBox) convertView.findViewById(R.id.expand_child_cb0);
				holder.checkBoxs[1] = (CheckBox) convertView.findViewById(R.id.expand_child_cb1);
				holder.checkBoxs[2] = (CheckBox) convertView.findViewById(R.id.expand_child_cb2);
				holder.checkBoxs[3] = (CheckBox) convertView.findViewById(R.id.expand_child_cb3);
				holder.checkBoxs[4] = (CheckBox) convertView.findViewById(R.id.expand_child_cb4);
				holder.checkBoxs[5] = (CheckBox) convertView.findViewById(R.id.expand_child_cb5);
				holder.checkBoxs[6] = (CheckBox) convertView.findViewById(R.id.expand_child_cb6);
				holder.checkBoxs[7] = (CheckBox) convertView.findViewById(R.id.expand_child_cb7);
				holder.checkBoxs[8] = (CheckBox) convertView.findViewById(R.id.expand_child_cb8);
				holder.checkBoxs[9] = (CheckBox) convertView.findViewById(R.id.expand_child_cb9);
				holder.checkBoxs[10] = (CheckBox) convertView.findViewById(R.id.expand_child_cb10);
				holder.checkBoxs[11] = (CheckBox) convertView.findViewById(R.id.expand_child_cb11);

				convertView.setTag(holder);
			} else {
				holder = (ChildViewHolder) convertView.getTag();
			}
			// Fixed at 12, so only the first 12 items of a module can be shown.
			final int slotCount = holder.checkBoxs.length;//item的数量
			final int module_id = (Integer)mModule.get(groupPosition).get("id");//模块id值
			final int itemCount = mModuleItem.containsKey(module_id+"")?mModuleItem.get(module_id+"").size():0;//子元素数量
			for(int i = 0; i < slotCount; i++){
				final int j = i;
				holder.checkBoxs[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Clicks change state only while the group checkbox is found and checked;
						// otherwise the item map is left as is.
						final CheckBox checkBox = (CheckBox)listView.findViewWithTag(groupPosition+"CB");
						if(checkBox != null && checkBox.isChecked()){
							if(isChecked){
								// The mask is recomputed only when the stored flag really changes,
								// so setChecked calls made while binding do not change
								// groupChecked.
								final Boolean isCheck = (Boolean)(mModuleItem.get(module_id+"").get(j)).get("checked");
								mModuleItem.get(module_id+"").get(j).put("checked", true);
								if(!isCheck){
									int tc = getModuleValues(module_id);
									groupChecked.put(module_id+"", tc);
								}
							}else{
								final Boolean isCheck = (Boolean)(mModuleItem.get(module_id+"").get(j)).get("checked");
								mModuleItem.get(module_id+"").get(j).put("checked", false);
								if(isCheck){
									int tc = getModuleValues(module_id);
									groupChecked.put(module_id+"", tc);
								}
							}
							// Clearing the last item also collapses the group and unchecks its
							// module box, whose listener then stores 0.
							if(groupChecked.get(module_id+"") <= 0) {
								listView.collapseGroup(groupPosition);
								((CheckBox)listView.findViewWithTag(groupPosition+"CB")).setChecked(false);
							}
						}
					}
				});
			}
			// (i+1)/line_len is double division, so Math.ceil gives the 1-based row number of slot
			// i.
			final double line_len = 3;//每一行能摆放几个数据
			double line = 0;//用于定位
			for(int i = 0; i < slotCount; i++){
				if(i < itemCount){
					holder.checkBoxs[i].setText((String)mModuleItem.get(module_id+"").get(i).get("name"));
					holder.checkBoxs[i].setChecked((Boolean)mModuleItem.get(module_id+"").get(i).get("checked"));
					holder.checkBoxs[i].setVisibility(View.VISIBLE);
					//设置是否能被选择
					if(purview==1&&!oper.equals(user)){
						if(!(Boolean)mModuleItem.get(module_id+"").get(i).get("clickable")){
							if((Boolean)mModuleItem.get(module_id+"").get(i).get("checked")){
								holder.checkBoxs[i].setButtonDrawable(getResources().getDrawable(R.drawable.checkbox_check_gray_bg));
							}else{
								holder.checkBoxs[i].setButtonDrawable(getResources().getDrawable(R.drawable.checkbox_gray_bg));
							}
							holder.checkBoxs[i].setClickable(false);
						}else{
							holder.checkBoxs[i].setButtonDrawable(getResources().getDrawable(R.drawable.checkbox_xml));
							holder.checkBoxs[i].setClickable(true);
							if((Boolean)mModuleItem.get(module_id+"").get(i).get("checked")){
								holder.checkBoxs[i].setChecked(true);
							}else{
								holder.checkBoxs[i].setChecked(false);
							}
						}
					}else{
						if((Boolean)mModuleItem.get(module_id+"").get(i).get("checked")){
							holder.checkBoxs[i].setButtonDrawable(getResources().getDrawable(R.drawable.checkbox_check_gray_bg));
						}else{
							holder.checkBoxs[i].setButtonDrawable(getResources().getDrawable(R.drawable.checkbox_gray_bg));
						}
						holder.checkBoxs[i].setClickable(false);						
					}
					//数据行击定位
					line = Math.ceil((i+1) / line_len);
				}else{
					// Empty slots on the last used row stay INVISIBLE to keep its columns aligned,
					// and later rows are GONE. With 4 items, the last row is 2, slots 4 and 5 are
					// invisible and slots 6 to 11 are gone.
					if(Math.ceil((i+1) / line_len) <= line){
						holder.checkBoxs[i].setVisibility(View.INVISIBLE);
					}else{
						holder.checkBoxs[i].setVisibility(View.GONE);
					}
				}
			}
			return convertView;
		}
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		/**
		 * Holds the group checkbox for one row; it is not stored as the row tag.
		 */
		final class GroupViewHolder {
			CheckBox groupCB;
		}
		/**
		 * Holds the 12 checkboxes of a child row and is stored as its view tag.
		 */
		final class ChildViewHolder {
			/**
			 * These placeholder CheckBoxes are replaced by layout views when a row is inflated.
			 */
			CheckBox[] checkBoxs = {new CheckBox(getActivity()),new CheckBox(getActivity()),new CheckBox(getActivity()),new CheckBox(getActivity()),
									new CheckBox(getActivity()),new CheckBox(getActivity()),new CheckBox(getActivity()),new CheckBox(getActivity()),
									new CheckBox(getActivity()),new CheckBox(getActivity()),new CheckBox(getActivity()),new CheckBox(getActivity())};
		}
	}
}
