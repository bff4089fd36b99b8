/*
 * Lets the user tick food preference categories stored in the local MaterialType table, add new
 * ones and delete existing ones, then hands the ticked names back to whoever opened the page. On
 * activity creation a delayed handler message starts an AsyncTask that reads all rows off the UI
 * thread into mQueryList. Its onPostExecute moves them into mList, ticks rows whose name appears
 * in the incoming "IncomingData" list, and binds ListAdapter. Adding and deleting first send a
 * signed GET request to the chain API server and touch the local table only after the server
 * reports state 1; the list is then reloaded. The isDestroy flag is checked at the asynchronous
 * entry points, so work that arrives after onDestroy is dropped.
 */
package com.solritro.food.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.R;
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
import com.solritro.food.pages.sql.MaterialType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectPreferenceCategory extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener{
	public static final String TAG = "SelectPreferenceCategory";
	/**
	 * Stored as mt_level on every category this page creates.
	 */
	public static final int VALUE_LEVEL = 0;
	//page option
	public static int PAGE_WIDTH = 615;
	
	/**
	 * Stored as mt_parentid for new categories. It stays 0 in this class, so every added category
	 * sits at the top level.
	 */
	private int mParentid = 0;
	private ListView vList;
	private ListAdapter mAdater;
	private RelativeLayout lProgress;
	/**
	 * Rows bound to the list. Each is a MaterialType row that carries an extra "isCheck" key while
	 * ticked, and that key is the only selection state the page keeps.
	 */
	private List<ContentValues> mList;
	/**
	 * Filled by queryList on the AsyncTask's worker thread and read on the UI thread in
	 * onPostExecute, hence volatile. mList is replaced by it only there.
	 */
	private volatile List<ContentValues> mQueryList;
	private EditText vCategory;
	private Button vNew;
	/**
	 * Category names passed in through the "IncomingData" argument. They pre-tick matching rows
	 * and are returned unchanged when the user backs out; the field is null when the argument is
	 * absent.
	 */
	private ArrayList<String> IncomingData; //选择框已选中的数据
	
	/**
	 * Task keys go in as the first AsyncTask parameter and come back as "what", so onPostExecute
	 * knows which result it is handling.
	 */
	private static final int ASYNCTASK_KEY_GETLIST = 1;
	private static final int ASYNCTASK_KEY_NEW = 2;
	private static final int ASYNCTASK_KEY_DELETE = 3;
	
	//Delay operation
	private static final int DELAYRUN_WHAT_LIST = 1;
	
	/**
	 * 生成延时操作
	 */
	private void initDelay(){
		// handleMessage checks isDestroy first because onDestroy sets that flag before nulling
		// mDelay. A message that is already queued must therefore not start a query on a destroyed
		// fragment.
		mDelay = new Handler(){
			@Override
        	public void handleMessage(Message msg) {
        		if(isDestroy)
        			return;
        		switch(msg.what){
        			case DELAYRUN_WHAT_LIST:
        				new asyncTask().execute(ASYNCTASK_KEY_GETLIST);
        				break;
        			default:break;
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
		View v = inflater.inflate(R.layout.select_preference,container,false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reset so that the guards in the callbacks below let work through for this view.
		isDestroy = false;
		if(getArguments()!=null && getArguments().containsKey("IncomingData")){
			IncomingData = new ArrayList<String>();
			IncomingData = getArguments().getStringArrayList("IncomingData");
			logE("IncomingData", IncomingData.toString());
		}
		// The handler must exist before setGetListDelayMessage schedules on it, and the views must
		// exist before showProgress touches them.
		initDelay();
		initView();
		
		// The progress panel replaces the list until the first GETLIST task finishes and
		// onPostExecute calls hideProgress.
		showProgress();
		setGetListDelayMessage();
	}
	
	/**
	 * 初始化views
	 */
	private void initView(){
		// Views are looked up through the activity rather than the inflated view, so this works
		// only once the fragment's layout is attached to the activity, as it is by
		// onActivityCreated.
		lProgress = (RelativeLayout) getActivity().findViewById(R.id.list_progress);
		vList = (ListView) getActivity().findViewById(R.id.list_list);
		vNew = (Button) getActivity().findViewById(R.id.list_new);
        vNew.setOnClickListener(new Clicks());
        vCategory = (EditText) getActivity().findViewById(R.id.list_new_name);
        
        onTitle();
	}
	
	/**
	 * 发送获得数据列表延时操作
	 */
	protected void setGetListDelayMessage(){
		// Queues DELAYRUN_WHAT_LIST with 500 as the delay. The handler from initDelay then starts
		// the GETLIST task.
		setDelayMessage(DELAYRUN_WHAT_LIST,500);
	}
	
	protected void removeGetListMenuDelayMessage(){
		removeDelayMessage(DELAYRUN_WHAT_LIST);
	}
	
	/**
	 * 关闭List，开启ProgressBar
	 */
	private void showProgress(){
		lProgress.setVisibility(View.VISIBLE);
		vList.setVisibility(View.GONE);
	}
	
	private void hideProgress(){
		lProgress.setVisibility(View.GONE);
		vList.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 加载List
	 */
	private void setListAdapter(){
		// Skipped after destroy. Otherwise the adapter is created once and later calls only
		// refresh it, since it reads mList directly and needs no new data passed in.
		if(isDestroy)
			return;
		if(mAdater == null){
			mAdater = new ListAdapter(getActivity());
			
			vList.setAdapter(mAdater);
		}else{
			mAdater.notifyDataSetChanged();
		}
	}
	
	/**
	 * 查找所有原料列表
	 */
	private void queryList(){
		// Runs on the worker thread. The helper from getDh is opened and handed to dbDestory
		// within this one call.
		mQueryList = new ArrayList<ContentValues>();
		DatabaseHelper dh = getDh();
		mQueryList = MaterialType.queryAll(dh.getDb());
		dbDestory(dh);
		Log.e(TAG, "queryList mList = " + mQueryList);
			
	}
	
	private void JoinIncomingData(){
		// Ticks every row whose mt_name equals any incoming name. With IncomingData ["Spicy"] and
		// rows "Sweet", "Spicy", only the second row gains "isCheck". Incoming names with no
		// matching row are ignored, and a duplicated name just puts the same key twice.
		for(int i = 0;i<mList.size();i++){
			for(int j = 0;j<IncomingData.size();j++){
				if(IncomingData.get(j).equals(mList.get(i).get("mt_name"))){
					mList.get(i).put("isCheck", "isCheck");
				}
			}
		}
		logE("SelectPreferenceCategoryJoinIncomingData", mList.toString());
	}
	
	
	/**
	 * 添加原料類別
	 * @param rc
	 * @param cv
	 * @return
	 */
	private ResultClass insertCategory(ResultClass rc,ContentValues cv){
		DatabaseHelper dh = getDh();
		// This runs only after the server accepted the new category, so a local failure is
		// reported as saved in the cloud but not locally, rather than as a plain failure.
		if(!MaterialType.insert(dh.getDb(), cv)){
			rc.result = false;
			rc.mesg = "新增偏好已经保存于云端，本地保存失败。";
		}
		dbDestory(dh);
		return rc;
	}
	
	/**
	 * 
	 * @param type 0 为用户添加；其他值使用默认名称添加
	 * @return
	 */
	private ResultClass newCategory(int type){
		
		// Starts optimistic with result true, and each failing step overwrites result and mesg.
		// The caller shows mesg either way.
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = "新增偏好成功";
		Bundle loginInfo = UserAuth.getLoginInfo();
		JSONObject jsonObject = new JSONObject();
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		String category;
		// Type 0 takes the trimmed text field, read here on the worker thread, so the name sent is
		// whatever the field holds when the task runs. Any other type uses the default category
		// string.
		if(type == 0)
			category = getCategoryName();
		else
			category = getResources().getString(R.string.productCategory_default);
		
		String json = null;
		// The local row is prepared up front but written only after the server returns a type id.
		// mt_typeid 0 and the placeholder fresh time are then replaced by the server's values.
		ContentValues cv = MaterialType.getInsertColumn();
		cv.put("mt_merchantid", loginInfo.getInt("merchantid"));
		cv.put("mt_storeid", loginInfo.getInt("storeid"));
		cv.put("mt_deviceid", loginInfo.getString("deviceid"));
		cv.put("mt_operuser", loginInfo.getString("user"));
		cv.put("mt_parentid", mParentid);
		cv.put("mt_level", VALUE_LEVEL);
		cv.put("mt_name", category);
		cv.put("mt_freshtime", "0000-00-00 00:00:00");
		cv.put("mt_valid", 1);
		cv.put("mt_typeid", 0);
		cv.put("mt_addtime", Function.getDateTime(0,null));
		
		try {
			jsonObject.put("appversion", versioncode + "_" + versionname);
			jsonObject.put("appos","android_pad_food");
			jsonObject.put("oper", loginInfo.getString("user"));
			jsonObject.put("deviceid", loginInfo.getString("deviceid"));
			jsonObject.put("merchantid", loginInfo.getInt("merchantid"));
			jsonObject.put("storeid", loginInfo.getInt("storeid"));
			jsonObject.put("name",category);
			json = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A failure while building the JSON leaves json null before anything is sent, so the
		// method stops here with a parse-error message.
		if(json == null){
			rc.result = false;
			rc.mesg = "新增偏好失败(数据解析异常)";
			cv.clear();
			return rc;
		}
		final String act = "addRawMaterialsClass";
		Log.e(TAG, "newCategory json = " + json);
		// The signature is computed over the raw JSON before URL encoding, and encoding first
		// would sign a different string. If encoding throws, the unencoded JSON is sent.
		String sign = Function.getSign(act, json);
		try {
			json = URLEncoder.encode(json,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
		Log.e(TAG, "newCategory urlStr = " + urlStr);
		// The response is read as [status, body]. result[0] equal to 1 means the request went
		// through, and result[1] is the body that JsonParser turns into a Bundle with "state" and
		// "mesg".
		String[] result = HttpConnect.httpClientGet(urlStr);
		Log.e(TAG, "newCategory result = " + Arrays.toString(result));
		
		// If the fragment was destroyed during the request, the default success result is returned
		// without a local insert. onPostExecute also returns early on isDestroy, so nothing reads
		// it.
		if(isDestroy)
			return rc;
		// The null/length check guards every read of result below.
		if(result != null && result.length >= 2){
			Bundle b = JsonParser.parseHttpRes(result[1]);
			Log.e(TAG, "newCategory b = " + b);
			if(Integer.valueOf(result[0]) !=1){
				rc.result = false;
				rc.mesg = "新增偏好失败(连接失败)";
			}else{
				Bundle http = JsonParser.parseHttpRes(result[1]);
				int state = http.getInt("state");
				// A state other than 1 is a server-side refusal. Its mesg is shown, or a
				// format-error text when mesg is empty.
				if(state != 1){
					rc.result = false;
					rc.mesg = http.getString("mesg");
					rc.mesg = rc.mesg.equals("") ? "新增偏好失败,数据格式错误." : rc.mesg;
				}else{
					int typeid = 0;
					String freshtime = null;
					try {
						// On success mesg holds a JSON object in which mt_typeid is required and
						// freshtime is optional. A JSONException leaves typeid at 0, which falls
						// into the "ID not obtained" branch below.
						JSONObject jsonObj = new JSONObject(http.getString("mesg"));
						typeid = Integer.valueOf("" + jsonObj.getString("mt_typeid"));
						if(jsonObj.has("freshtime")){
							freshtime = jsonObj.getString("freshtime");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Only a positive id from the server is written locally, so the local row
					// shares the server's key.
					if(typeid > 0){
						cv.put("mt_typeid", typeid);
						if(freshtime != null)
							cv.put("mt_freshtime", freshtime);
						
						rc = insertCategory(rc, cv);
					}else{
						rc.result = false;
						rc.mesg = "新增偏好失败,偏好ID获取失败.";
					}
						
				}
			}
		}else{
			rc.result = false;
			rc.mesg = "新增偏好失败(连接异常)";
		}
		cv.clear();
		return rc;
	}
	
	/**
	 * 
	 * @return 返回添加类别的名称
	 */
	private String getCategoryName(){
		return vCategory.getText().toString().trim();
	}
	
	/**
	 * 递归查找当前分类以及其下所有子类ID
	 * @param db SQLiteDatabase
	 * @param parentid 父分类ID
	 * @return 分类ID,分隔(,)
	 */
	private String queryIds(SQLiteDatabase db,int parentid){
		// Depth-first walk. For each child of parentid it appends the child's mt_typeid and a
		// comma, then that child's own descendants, so parent 0 with children 5 and 7, where 5 has
		// child 9, yields "5,9,7,". parentid itself is not included, and a cycle in parent links
		// would recurse without end.
		String ids = "";
		List<ContentValues> category = MaterialType.queryIdByParentid(db, parentid);
		Log.e("cff", "删除原料偏好category=" + category);
		for(int i=0;i<category.size();i++){
			int id = category.get(i).getAsInteger("mt_typeid");
			ids += id + ",";
			ids += queryIds(db, id);
		}
		return ids;
	}
	

	
	/**
	 * 删除原料类别(云端及本地数据)
	 * @param id 类别ID
	 * @return
	 */
	private ResultClass deleteCategory(int id){
		// Same optimistic pattern as newCategory. The server is asked to set valid 0 on the type
		// id, and the local row is deleted only after state 1 comes back.
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = "删除商品偏好成功";
		
		final String act = "chgRawMaterialsClass";
		Bundle loginInfo = UserAuth.getLoginInfo();
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		
		ContentValues cv = new ContentValues();
		cv.put("mt_valid", 0);
		
		Map<String, Object>map = new HashMap<String, Object>();
		map.put("appversion", versioncode + "_" + versionname);
		map.put("appos","android_pad_food");
		map.put("oper", loginInfo.getString("user"));
		map.put("deviceid", loginInfo.getString("deviceid"));
		map.put("merchantid", loginInfo.getInt("merchantid"));
		map.put("storeid", loginInfo.getInt("storeid"));
		// Deletion goes through the change API with empty names and valid 0. Here the map, not a
		// JSON string, is both signed and turned into the request payload by Function.getP.
		map.put("oldname","");//原名称
		map.put("newname","");//新名称
		map.put("typeid",id);
		map.put("valid",0);
		
		String sign = Function.getSign(act, map);
		Log.e(TAG, "deleteCategory map = " + map);
		String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN,
				Function.getP(map), sign);
		Log.e(TAG, "deleteCategory urlStr = " + urlStr);
		String[] result = HttpConnect.httpClientGet(urlStr);
		Log.e(TAG, "deleteCategory result = " + Arrays.toString(result));
		
		// As in newCategory, a destroyed fragment gets the default success result and the local
		// table is left untouched.
		if(isDestroy)
			return rc;
		// The null/length check guards every read of result below.
		if(result != null && result.length >= 2){
			Bundle b = JsonParser.parseHttpRes(result[1]);
			Log.e(TAG, "deleteCategory b = " + b);
			if(Integer.valueOf(result[0]) !=1){
				rc.result = false;
				rc.mesg = "删除失败(连接失败)";
			}else{
				Bundle http = JsonParser.parseHttpRes(result[1]);
				int state = http.getInt("state");
				if(state != 1){
					rc.result = false;
					rc.mesg = "" + http.getString("mesg");
					rc.mesg = rc.mesg.equals("") ? "删除失败,数据格式错误." : rc.mesg;
				}else{
					Log.d(TAG,"deleteCategory mesg = " + http.getString("mesg"));
					String freshtime = null;
					try {
						JSONObject jsonObj = new JSONObject(http.getString("mesg"));
						if(jsonObj.has("freshtime")){
							freshtime = jsonObj.getString("freshtime");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(freshtime != null)
						cv.put("mt_freshtime", freshtime);
					DatabaseHelper dh = getDh();
					// Local removal uses the same id the server accepted. A failure here is
					// reported as deleted in the cloud but not locally.
					if(!MaterialType.delete(dh.getDb(), id)){
						rc.result = false;
						rc.mesg = "商品偏好已从云端删除，本地删除失败。";
					}
					dbDestory(dh);
				}
			}
		}else{
			rc.result = false;
			rc.mesg = "删除失败(连接异常)";
		}
		return rc;
	}
	
	/**
	 * 设置新增按钮可使用状态
	 * @param valid true可用
	 */
	private void setNewButtonClickable(Boolean valid){
		setRedBtnClickable(vNew, valid);
	}
	
	
	@Override
	public void onDestroy() {
		// isDestroy is set before mList is cleared and mDelay is nulled, so an AsyncTask or
		// handler message still in flight returns early instead of touching the cleared state.
		if(mPrompt != null)
			mPrompt.dismiss();
		isDestroy = true;
		// mList is also the adapter's data, so clearing it makes getCount report 0.
		if(mList != null)
			mList.clear();
		removeLoading();
		mDelay = null;
		super.onDestroy();
	}
	
	//asyncTask
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle>{

		@Override
		protected Bundle doInBackground(Integer... params) {
			// "result" starts true, so GETLIST, which sets no result of its own, reports success.
			// An early return on isDestroy omits "what", which makes onPostExecute match no case.
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);
			if(isDestroy)
				return bundle;
			switch(params[0]){
				case ASYNCTASK_KEY_GETLIST:
					bundle.putInt("what", ASYNCTASK_KEY_GETLIST);
					queryList();
					
					break;
				case ASYNCTASK_KEY_NEW:
					bundle.putInt("what", ASYNCTASK_KEY_NEW);
					ResultClass rcn = newCategory(0);
					bundle.putBoolean("result", rcn.result);
					bundle.putString("mesg", rcn.mesg);
					break;
				case ASYNCTASK_KEY_DELETE:
					bundle.putInt("what", ASYNCTASK_KEY_DELETE);
					DatabaseHelper dh = getDh();
					
					dbDestory(dh);
					
					// params[1] is the type id supplied by the long-press confirm. DELETE is the
					// only key that reads a second parameter.
					ResultClass rc = deleteCategory(params[1]);
					bundle.putBoolean("result", rc.result);
					bundle.putString("mesg", rc.mesg);
					break;
			}
			return bundle;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			
		}
		@Override
		protected void onPostExecute(Bundle res) {
			if(isDestroy)
				return;
			// The loading overlay and the progress panel are both cleared for every task kind
			// before dispatching on "what". A missing "what" maps to -1 and matches no case.
			removeLoading();
			hideProgress();
			int what = res.containsKey("what") ? res.getInt("what") : -1;
			Boolean result = res.containsKey("result") ? res.getBoolean("result") : false; 
			String mesg;
			switch(what){
				case ASYNCTASK_KEY_GETLIST:
					// The worker thread's list becomes the adapter's data only here on the UI
					// thread. Ticks from IncomingData are reapplied to each fresh query, so ticks
					// made on screen since the last load do not survive a reload.
					mList = mQueryList;
					if(IncomingData != null)
						JoinIncomingData();
					setListAdapter();
					break;
				case ASYNCTASK_KEY_NEW:
					mesg = res.getString("mesg");
					if(result){
						// After an add, the list is reloaded from the local table, the input is
						// cleared, and the shared MaterialType.TYPE collection is cleared and
						// nulled.
						new asyncTask().execute(ASYNCTASK_KEY_GETLIST);
						vCategory.setText("");
						showTips(mesg);
						if(MaterialType.TYPE != null){
							MaterialType.TYPE.clear();
							MaterialType.TYPE = null;
						}
					}else{
						// On failure the add button is re-enabled and the server or local message
						// is shown in a prompt anchored to it.
						setNewButtonClickable(true);
						int length = (mList != null) ? mList.size() : 0;
						mPrompt = new Prompt(getActivity(),vNew)
						.setSureButton(getResources().getString(R.string.confirm),null)
						.setText(mesg)
						.show();
					}
					break;
				case ASYNCTASK_KEY_DELETE:
					mesg = res.getString("mesg");
					if(result){
						showTips(mesg);
						// A successful delete reloads the list from the local table so the removed
						// row disappears.
						new asyncTask().execute(ASYNCTASK_KEY_GETLIST);
					}else{
						setNewButtonClickable(true);
						int length = (mList != null) ? mList.size() : 0;
						mPrompt = new Prompt(getActivity(),vList)
						.setSureButton(getResources().getString(R.string.close),null)
						.setText(mesg)
						.show();
					}
					break;
			}

		}	
	}
	
	private class Clicks implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Any open loading overlay and the soft keyboard are dismissed before the click is
			// handled.
			if(isDestroy)
				return;
			removeLoading();
			closeShoftInputMode();
			switch(v.getId()){
				case R.id.list_new:
					String category = getCategoryName();
					String defCategory = getResources().getString(R.string.productCategory_default);
					
					String mesg = "";
					// Checks run in order and the first hit wins: empty name, then the reserved
					// default name, then characters rejected by ValidData.validCodeIndectChar.
					// Only a name that passes all three reaches the confirmation prompt.
					if(category.equals("")){
						mesg = "新增失败，请输入偏好名称。";
					}else if(category.equals(defCategory)){
						mesg = "新增失败，不能输入\"" + defCategory + "\"。";
					}else if(!ValidData.validCodeIndectChar(category)){
						mesg = "新增失败，偏好名称不能输入特殊字符。";
					}
					if(!mesg.equals("")){
						mPrompt = new Prompt(getActivity(),vNew)
						.setSureButton(getResources().getString(R.string.confirm),null)
						.setText(mesg)
						.show();
					}else{
						mPrompt = new Prompt(getActivity(),vNew)
						.setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The add task starts only after the user confirms. The overlay
								// shown here is removed in onPostExecute.
								mLoading = new Loading(getActivity(), vNew);
								mLoading.setText("正在新增");
								mLoading.show();
								new asyncTask().execute(ASYNCTASK_KEY_NEW);
							}
						})
						.setCloseButton(getResources().getString(R.string.cancel),null)
						.setText(getResources().getString(R.string.productCategory_new_confirm))
						.show();
					}
					break;
			}
		}
	}
	
	/**
	 * Adapter over the fragment's mList. Rows are read from mList by position, and getItem and
	 * getItemId are not used for lookup.
	 */
	public class ListAdapter extends BaseAdapter {  
		        
		    private LayoutInflater mInflater;
		    public ListAdapter(Context context) { 
		        this.mContext = context;   
		        mInflater = LayoutInflater.from(mContext);    
		    }
		    
		    public final class ViewHolder{  
		    	public CheckBox vCheck;  
		    	public Button vButton;  
		    	public TextView vName; 
		    	public ImageView vGoin;
		    }  
		    
		    @Override  
		    public int getCount() {
		    	return (mList != null) ? mList.size() : 0;
		    }  
		    
		    @Override 
		    public Object getItem(int position) {
		    	return null;
		    }
		    
		    @Override
		    public long getItemId(int position) {
		    	return 0; 
		    }
		    
		    //create view
		    @Override
			public View getView(final int position, View convertView, ViewGroup parent) {

		    	// Returns convertView unchanged after destroy or before the first load, so a
		    	// missing list is never indexed.
		    	if(isDestroy)
		    		return convertView;
		    	if(mList == null){
		    		return convertView;
		    	}
		    	ViewHolder holder = null;  
		        // Row views are recycled, so the holder caches the child views and every value and
		        // listener below is set again on each bind.
		        if (convertView == null) {     
		            holder=new ViewHolder();    
		            convertView = mInflater.inflate(R.layout.list_item_checkbox_in,null);   
		            holder.vCheck=(CheckBox)convertView.findViewById(R.id.listItemCheckboxIn);
		            holder.vButton=(Button)convertView.findViewById(R.id.listItemRadioIn_button);
		            holder.vName = (TextView)convertView.findViewById(R.id.listItemRadioIn_name);
		            holder.vGoin = (ImageView) convertView.findViewById(R.id.listItemRadioIn_goin);
		            convertView.setTag(holder);  
		        }else {
		        	holder = (ViewHolder)convertView.getTag();
		        }
		        ContentValues cv =  mList.get(position);
		        final int typeid = cv.getAsInteger("mt_typeid");
		        final String name = "" + cv.getAsString("mt_name");
		    	holder.vName.setText(name);
		    	
		        // The check box is set from the row's "isCheck" key on every bind, so a recycled
		        // view does not keep another row's tick.
		        if(mList.get(position).containsKey("isCheck")){
		        	 holder.vCheck.setChecked(true);
		        }else{
		        	 holder.vCheck.setChecked(false);
		        }
		    	holder.vGoin.setVisibility(View.INVISIBLE);
		    	final ViewHolder boundHolder = holder;
		        // Both the button and the whole row toggle the same row through setType, using the
		        // holder captured for this bind.
		        holder.vButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
		        		setType(mList.get(position), boundHolder.vCheck);
		        		
					}
				});
		        
		        RelativeLayout relativeLayout = (RelativeLayout) holder.vName.getParent();
		        // 用类别ID作为行布局的ID，长按删除时取回
		        relativeLayout.setId(typeid);
		        relativeLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
		        		//设置更改状态
		        		setType(mList.get(position), boundHolder.vCheck);
					}
				});
		        relativeLayout.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						// The type id is read back from the row layout's view id set above, not
						// from the position, so the deleted category is the one this view was last
						// bound to.
						int tid = Integer.valueOf(v.getId());
						String delete = "确认要删除\"*\"偏好吗？";
						delete = delete.replace("*", name);
						mPrompt = new Prompt(getActivity(),vNew)
						.setSureButton(getResources().getString(R.string.confirm),new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mLoading = new Loading(getActivity(), vNew);
								mLoading.setText("正在删除");
								mLoading.show();
								new asyncTask().execute(ASYNCTASK_KEY_DELETE,tid);
							}
						})
						.setCloseButton(getResources().getString(R.string.cancel),null)
						.setText(delete)
						.show();
						// The long press is consumed, so the click listener does not also toggle
						// the row's check state.
						return true;
					}
				});
		        return convertView;
			}
		    
		    //修改类别属性
		    private void setType(ContentValues cv,CheckBox cb){
		    	// Toggles the key and the box together. getCheckedNames reads only the key, so the
		    	// box on its own never changes the result.
		    	if(cv.containsKey("isCheck")){
    				cv.remove("isCheck");
    				cb.setChecked(false);
    			}else{
    				cv.put("isCheck", "isCheck");
    				cb.setChecked(true);
    			}
		    }
		    
		    private Context mContext;  
		}

	@Override
	public String getClassName() {
		return TAG;
	}


	@Override
	public void setResults(Bundle bundle) {
		// A null bundle only re-binds the adapter, and any non-null bundle is ignored.
		if(isDestroy)
			return;
		if(bundle == null){
			setListAdapter();
		}
	}

	@Override
	public void onTitle() {
		// The activity check keeps a detached fragment from dereferencing a null activity.
		if(isDestroy || getActivity() == null)
			return;
		((TextView)getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.member_lv_perfect_setting));
	}

	@Override
	public void onBackClick() {
		// Back discards the ticks made on screen and returns IncomingData unchanged, which may be
		// null.
		if(isDestroy)
			return;
		closeShoftInputMode();
		
		String backClass = null;
		if(getArguments() != null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY")){
			backClass = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
		}
		
		// With a back class, the named fragment receives the result through setResults and is
		// shown again using the replace key. Otherwise the activity finishes with RESULT_OK and
		// puts the data under the "bundle" extra.
		if(backClass != null && !backClass.equals("")){
			Fragment fragment = ((WindowActivity)getActivity()).getFragment(backClass);
			Bundle bundle = new Bundle();
			bundle.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
			bundle.putStringArrayList("OutgoingData", IncomingData);
			((WindowFrameTop.OnWindowFrameTopActionListener)fragment).setResults(bundle);
			((WindowActivity)getActivity()).showFragment(fragment, true, getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
		}else{
			Bundle data = new Bundle();
			data.putStringArrayList("OutgoingData", IncomingData);
			Intent intent = new Intent();
			intent.putExtra("bundle", data);
			getActivity().setResult(Activity.RESULT_OK,intent);			
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		}
	}

	@Override
	public void onConfirmClick() {
		// Confirm and finish both go through success, which returns the ticked names.
		success();		
	}
	
	private ArrayList<String> getCheckedNames(){
		ArrayList<String> data = new ArrayList<String>();
		// Returns an empty list, never null, when there are no rows or the fragment is destroyed.
		// Names come out in mList order.
		if(mList == null || mList.size() <= 0)
			return data;
		if(isDestroy)
			return data;
		ArrayList<String> isCheck = new ArrayList<String>();
		for(int i = 0;i<mList.size();i++){
			if(mList.get(i).containsKey("isCheck")){
				isCheck.add(mList.get(i).getAsString("mt_name"));
			}
		}
		data = isCheck;
		return data;
		
	}
	
	@Override
	public void onFinishClick() {
		success();
		
	}
	
	/**
	 * Routes the result the same way as onBackClick, but the payload is the names currently ticked
	 * on screen.
	 */
	private void success(){
		if(isDestroy)
			return;
		closeShoftInputMode();
		ArrayList<String> OutgoingData = getCheckedNames();
		
		String backClass = null;
		if(getArguments() != null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY")){
			backClass = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
		}	
		if(backClass != null && !backClass.equals("")){
			Fragment fragment = ((WindowActivity)getActivity()).getFragment(backClass);
			Bundle bundle = new Bundle();
			bundle.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
			Log.e("要传入的数据 ", OutgoingData.toString());
			bundle.putStringArrayList("OutgoingData", OutgoingData);
			((WindowFrameTop.OnWindowFrameTopActionListener)fragment).setResults(bundle);
			((WindowActivity)getActivity()).showFragment(fragment, true, getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
		}else{
			Bundle data = new Bundle();
			data.putStringArrayList("OutgoingData", OutgoingData);
			Intent intent = new Intent();
			intent.putExtra("bundle", data);
			getActivity().setResult(Activity.RESULT_OK,intent);			
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		}
	}
	
	@Override
	public void onCloseClick() {
		
		
	}
	
}
