/*
 * Provides a form page that either creates a supplier or, when its arguments carry the edit flag,
 * loads an existing supplier and saves changes to it. In edit mode, onActivityCreated starts
 * querySupplierInfo on a background thread. That method fills mDetail from the server and copies
 * it into the text fields on the UI thread. Saving goes from confirm to a confirmation prompt to
 * asyncTask, whose background step calls saveSupplier or editSupplier; each sends a signed GET
 * request to the chain API server and, on success, writes the same columns to the local database
 * through SupplierDetail. The isDestroy flag is cleared in onActivityCreated and set in
 * onDestroyView, and work that finishes late checks it and returns early instead of touching the
 * page.
 */
package com.solritro.food.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Selection;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import com.solritro.food.pages.WindowFrameTop.OnWindowFrameTopActionListener;
import com.solritro.food.pages.sql.SupplierDetail;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 功能：新建供应商
 */

public class SupplierNew extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener{

	public static final String TAG = "SupplierNew"; 
	
	/**
	 * Key that success puts as true into the Bundle handed back to the calling fragment or
	 * activity, so the caller can tell that a save happened rather than a plain exit.
	 */
	public static final String PARAMS_CONFIRM = "com.solritro.food.pages.SupplierNew.CONFIRM";
	/**
	 * Boolean argument that switches the page into edit mode. The title, the initial query, the
	 * confirmation text and the choice between editSupplier and saveSupplier all test it the same
	 * way: present and true.
	 */
	public static final String PARAMS_EDIT = "com.solritro.food.pages.SupplierNew.EDIT";
	/**
	 * querySupplierInfo needs this ID and the supplier name below, with the ID above 0 and the
	 * name non-empty, or it sends nothing.
	 */
	public static final String PARAMS_ID = "com.solritro.food.pages.SupplierNew.ID";  //编辑的供应商ID
	public static final String PARAMS_SUPPLIER = "com.solritro.food.pages.SupplierNew.SUPPLIER"; //供应商名称

	public static int PAGE_WIDTH = 615; //页面宽度
	
	/**
	 * Passed to asyncTask.execute and echoed back under "what", so onPostExecute knows which job
	 * produced the result Bundle.
	 */
	private static final int ASYNCTASK_KEY_CONFIRM = 1; //异步任务	
	
	/**
	 * Keyed by the sd_ column names; editSupplier compares the form against it to decide whether
	 * anything changed.
	 */
	private ContentValues mDetail; //存放供应商详情数据
	
	private EditText vName; //名称
	private EditText vContact; //联系人
	private EditText vMobile; //手机号
	private EditText vQQ; //QQ号	
	private EditText vWechat; //微信号
	private EditText vZipcode; //邮编
	private EditText vAddress; //地址
	private EditText vBank; //开户行
	private EditText vAccount; //银行账户名
	private EditText vBankno; //银行卡号	
	private EditText vRemark; //备注
	
/* ---------------------------------------------------- 初始化 ---------------------------------------------------- */	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	// 设置layout
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.supplier_new, container, false);
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Cleared here so the guards throughout the class let work run; onDestroyView sets it
		// again when the view goes away.
		isDestroy = false; // 初始化
		// Views must be bound before querySupplierInfo, because its UI-thread step writes into
		// them.
		initView();   			
		// Edit mode needs the flag present and true; null arguments mean a new supplier.
		if(getArguments() != null && getArguments().containsKey(SupplierNew.PARAMS_EDIT) == true && getArguments().getBoolean(SupplierNew.PARAMS_EDIT) == true){
			querySupplierInfo();
		}
	}
	
	/*
	 * 初始化组件
	 */
	private void initView(){	
		vName = (EditText) getActivity().findViewById(R.id.supplierNew_name);
		vContact = (EditText) getActivity().findViewById(R.id.supplierNew_contact);
		vMobile = (EditText) getActivity().findViewById(R.id.supplierNew_mobile);
		vWechat = (EditText) getActivity().findViewById(R.id.supplierNew_wechat);
		vQQ = (EditText) getActivity().findViewById(R.id.supplierNew_qq);
		vZipcode = (EditText) getActivity().findViewById(R.id.supplierNew_zipcode);
		vAddress = (EditText) getActivity().findViewById(R.id.supplierNew_address);
		vBank = (EditText) getActivity().findViewById(R.id.supplierNew_bank);
		vAccount = (EditText) getActivity().findViewById(R.id.supplierNew_bankaccount);
		vBankno = (EditText) getActivity().findViewById(R.id.supplierNew_bankno);
		vRemark = (EditText) getActivity().findViewById(R.id.supplierNew_remark);
		// Selecting all on focus, and again on each click through Clicks, lets a new mobile number
		// replace the old one in one step.
		vMobile.setSelectAllOnFocus(true); //键盘弹出手机文本框默认选中
		vMobile.setOnClickListener(new Clicks()); //手机专用点击操作		
		// The title depends on the edit flag, so it is set here, once the arguments and the
		// activity views are available.
		onTitle();
	}	
	
	@Override
	public void onResume() {
		super.onResume();
	}	
	
/* ---------------------------------------------------- 供应商信息查询 ------------------------------------------------- */
	
	/*
	 * 查询供应商信息--（方法）
	 */	
	private void querySupplierInfo(){
		// Checked on the calling thread and again inside the worker, since the page can be
		// destroyed between the two.
		if(isDestroy == true){ return; }  //判断页面解绑
		// Without a valid login there is no user, device or store to put in the signed request, so
		// nothing is loaded and the form stays empty.
		if(UserAuth.validLogin() == false){ return; } //判断登陆		
		// The lookup runs on a plain thread rather than asyncTask, and its results reach the views
		// only through runOnUiThread.
		new Thread(new Runnable(){
			@Override
			public void run() {
				String urlStr = null;
				String[] result = null;				
				if(isDestroy == true){ return; }  //判断页面解绑
				// If either the ID or the name is missing, the thread ends silently and mDetail
				// stays null.
				if(getArguments().containsKey(PARAMS_ID) == false){ return;} //判断带入的供应商ID
				if(getArguments().containsKey(PARAMS_SUPPLIER) == false){ return;} //判断带入的供应商名称
				int id = getArguments().getInt(PARAMS_ID); 				
				String supp = getArguments().getString(PARAMS_SUPPLIER);
				// For example, id 12 with a non-empty name sends the request, while id 0 or an
				// empty name sends none.
				if(id > 0 && !supp.equals("")) {					
					String act = "querySupplierInfo"; //接口名称					
					//生成URL参数
					Bundle loginInfo = UserAuth.getLoginInfo();
					int versioncode = Function.getVersionCode(getActivity());
					String versionname = Function.getVersionName(getActivity());
					
					Map<String, Object> map = new HashMap<String, Object>();
					// Version code and name are joined with an underscore; code 5 and name 1.2
					// give "5_1.2".
					map.put("appversion", versioncode+"_"+versionname);
					map.put("appos", "android_pad_food");
					map.put("oper", loginInfo.getString("user"));
					map.put("deviceid", loginInfo.getString("deviceid"));
					map.put("merchantid", loginInfo.getInt("merchantid"));
					map.put("storeid", loginInfo.getInt("storeid"));
					map.put("id", id);
					map.put("supplier", supp);

					//生成sign和p
					String sign = Function.getSign(act, map);
					String p = Function.getP(map);

					// Here the parameters travel as p in a GET URL; saveSupplier and editSupplier
					// pass a URL-encoded JSON string in the same slot instead.
					urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, p, sign);
					result = HttpConnect.httpClientGet(urlStr); //发送请求					
					//返回处理
					if(isDestroy == true){ return; } //判断页面解绑					
					// A first element of 1 marks a completed exchange, with the body in result[1].
					// Anything else, including a null or short array, is dropped without feedback.
					if(result != null && result.length >= 2 && Integer.valueOf(result[0]) == 1){										
						Bundle http = JsonParser.parseHttpRes(result[1]); //解析
						int state = http.getInt("state");
						// State 1 is the server's success code, and its mesg field then carries a
						// JSON array of supplier rows.
						if(state == 1){
							// mDetail is created only after a successful lookup. If the lookup
							// fails, it stays null, and editSupplier then reports a failure
							// instead of saving.
							if(mDetail == null){ mDetail = new ContentValues(); }
							try {
								JSONArray jsonArr = new JSONArray(http.getString("mesg"));
								// Only the first row is used. An empty array leaves mDetail empty,
								// and the UI step below then writes nothing because its size is 0.
								if(jsonArr.length() > 0){
									JSONObject jsonObj = jsonArr.getJSONObject(0);
									if(jsonObj.has("sd_id") == true){
										// Numbers are read as strings and parsed. Each missing key
										// gets a default (the requested id, 0 or an empty string),
										// so every sd_ column that editSupplier compares is
										// present.
										mDetail.put("sd_id", Integer.valueOf(""+jsonObj.getString("sd_id")));
									}else{
										mDetail.put("sd_id", id); 
									}
									if(jsonObj.has("sd_merchantid") == true){ 
										mDetail.put("sd_merchantid", Integer.valueOf(""+jsonObj.getString("sd_merchantid"))); 
									}else{ 
										mDetail.put("sd_merchantid", 0); 
									} 									
									if(jsonObj.has("sd_storeid") == true){ 
										mDetail.put("sd_storeid", Integer.valueOf(""+jsonObj.getString("sd_storeid"))); 
									}else{ 
										mDetail.put("sd_storeid", 0); 
									}                   
									if(jsonObj.has("sd_supplier") == true){ 
										mDetail.put("sd_supplier", ""+jsonObj.getString("sd_supplier")); 
									}else{ 
										mDetail.put("sd_supplier", ""); 
									}                   
									if(jsonObj.has("sd_contact") == true){ 
										mDetail.put("sd_contact", ""+jsonObj.getString("sd_contact")); 
									}else{ 
										mDetail.put("sd_contact", ""); 
									}                   
									if(jsonObj.has("sd_mobile") == true){ 
										mDetail.put("sd_mobile", ""+jsonObj.getString("sd_mobile")); 
									}else{ 
										mDetail.put("sd_mobile", ""); 
									}                   
									if(jsonObj.has("sd_qqmsn") == true){ 
										mDetail.put("sd_qqmsn", ""+jsonObj.getString("sd_qqmsn")); 
									}else{ 
										mDetail.put("sd_qqmsn", ""); 
									}                   
									if(jsonObj.has("sd_wechat") == true){ 
										mDetail.put("sd_wechat", ""+jsonObj.getString("sd_wechat")); 
									}else{ 
										mDetail.put("sd_wechat", ""); 
									}                   
									if(jsonObj.has("sd_zipcode") == true){ 
										mDetail.put("sd_zipcode", ""+jsonObj.getString("sd_zipcode")); 
									}else{ 
										mDetail.put("sd_zipcode", ""); 
									}                   
									if(jsonObj.has("sd_address") == true){ 
										mDetail.put("sd_address", ""+jsonObj.getString("sd_address")); 
									}else{ 
										mDetail.put("sd_address", ""); 
									}                   
									if(jsonObj.has("sd_bank") == true){ 
										mDetail.put("sd_bank", ""+jsonObj.getString("sd_bank")); 
									}else{ 
										mDetail.put("sd_bank", ""); 
									}                   
									if(jsonObj.has("sd_bankown") == true){ 
										mDetail.put("sd_bankown", ""+jsonObj.getString("sd_bankown")); 
									}else{ 
										mDetail.put("sd_bankown", ""); 
									}                   
									if(jsonObj.has("sd_bankno") == true){ 
										mDetail.put("sd_bankno", ""+jsonObj.getString("sd_bankno")); 
									}else{ 
										mDetail.put("sd_bankno", ""); 
									} 									
									if(jsonObj.has("sd_remark") == true){ 
										mDetail.put("sd_remark", ""+jsonObj.getString("sd_remark")); 
									}else{ 
										mDetail.put("sd_remark", ""); 
									}
								}							
							} catch (JSONException e) {
								// A malformed mesg is only logged; any keys put before the error
								// stay in mDetail.
								e.printStackTrace();
							}
							// Checked again before getActivity is used, since the request and
							// parsing may take long enough for the page to close.
							if(isDestroy == true){ return; } //判断页面解绑
							getActivity().runOnUiThread(new Runnable(){
								@Override
								public void run() {
									if(mDetail != null && mDetail.size() > 0){
										// Each sd_ column goes into its matching field. This
										// mapping must stay in step with saveSupplier and
										// editSupplier, which read the same fields back under the
										// same keys.
										vName.setText(""+mDetail.getAsString("sd_supplier"));
										vContact.setText(""+mDetail.getAsString("sd_contact"));
										vMobile.setText(""+mDetail.getAsString("sd_mobile"));
										vQQ.setText(""+mDetail.getAsString("sd_qqmsn"));
										vWechat.setText(""+mDetail.getAsString("sd_wechat"));
										vZipcode.setText(""+mDetail.getAsString("sd_zipcode"));
										vAddress.setText(""+mDetail.getAsString("sd_address"));
										vBank.setText(""+mDetail.getAsString("sd_bank"));
										vAccount.setText(""+mDetail.getAsString("sd_bankown"));
										vBankno.setText(""+mDetail.getAsString("sd_bankno"));
										vRemark.setText(""+mDetail.getAsString("sd_remark"));
									}
								}});

						}
					}
				}				
			}}).start();		
	}		
	
/* ---------------------------------------------------- 数据处理 ------------------------------------------------- */
	
	/*
	 * 新增供应商----插入本地数据库
	 */
	private ResultClass insertRow(ResultClass rc, ContentValues cv){		
		// Called only after the server returned a new sd_id. rc stays successful unless the local
		// insert fails.
		DatabaseHelper dh = getDh(); //获取数据库控制类		
		if(SupplierDetail.insert(dh.getDb(), cv) == false){
			rc.result = false;
			rc.mesg = "新增供应商信息已经保存于云端，本地保存失败。"; 
		}	
		// The helper is released whether or not the insert succeeded.
		dbDestory(dh); //释放数据库控制类		
		return rc;
	} 	
	
	/*
	 * 新增供应商
	 */
	private ResultClass saveSupplier(){
		// rc starts as success, and each failure branch below overwrites both the flag and the
		// message.
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = "新增供应商成功";

		Bundle loginInfo = UserAuth.getLoginInfo();
		JSONObject jsonObject = new JSONObject();
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity()); 
		
		// Starts from SupplierDetail's insert column set, then fills the store identity and the
		// trimmed form text. sd_id and sd_freshtime are added only after the server answers.
		ContentValues cv = SupplierDetail.getInsertColumn(); 
		cv.put("sd_merchantid", loginInfo.getInt("merchantid")); 
		cv.put("sd_storeid", loginInfo.getInt("storeid"));
		cv.put("sd_supplier", vName.getText().toString().trim());  
		cv.put("sd_contact", vContact.getText().toString().trim()); 
		cv.put("sd_mobile", vMobile.getText().toString().trim()); 
		cv.put("sd_qqmsn", vQQ.getText().toString().trim()); 
		cv.put("sd_wechat", vWechat.getText().toString().trim()); 
		cv.put("sd_zipcode", vZipcode.getText().toString().trim()); 
		cv.put("sd_address", vAddress.getText().toString().trim()); 
		cv.put("sd_bank", vBank.getText().toString().trim()); 
		cv.put("sd_bankown", vAccount.getText().toString().trim()); 
		cv.put("sd_bankno", vBankno.getText().toString().trim()); 
		cv.put("sd_remark", vRemark.getText().toString().trim()); 
		
		String json = null; 
		try {
			// The payload also carries fixed values the form does not collect: valid 1, sex 0, and
			// empty phone, fax, buscard and icon.
			jsonObject.put("appversion", versioncode+"_"+versionname);
			jsonObject.put("appos", "android_pad_food"); 
			jsonObject.put("oper", loginInfo.getString("user")); 
			jsonObject.put("deviceid", loginInfo.getString("deviceid"));
			jsonObject.put("merchantid", loginInfo.getInt("merchantid"));
			jsonObject.put("storeid", loginInfo.getInt("storeid"));
			jsonObject.put("supplier", vName.getText().toString().trim());
			jsonObject.put("valid", 1); 
			jsonObject.put("contact", vContact.getText().toString().trim());
			jsonObject.put("sex", 0); 
			jsonObject.put("mobile", vMobile.getText().toString().trim());
			jsonObject.put("phone", ""); 
			jsonObject.put("fax", ""); 
			jsonObject.put("qqmsn", vQQ.getText().toString().trim());
			jsonObject.put("wechat", vWechat.getText().toString().trim()); 
			jsonObject.put("zipcode", vZipcode.getText().toString().trim()); 
			jsonObject.put("address", vAddress.getText().toString().trim()); 
			jsonObject.put("buscard", ""); 
			jsonObject.put("icon", ""); 
			jsonObject.put("bank", vBank.getText().toString().trim()); 
			jsonObject.put("bankown", vAccount.getText().toString().trim()); 
			jsonObject.put("bankno", vBankno.getText().toString().trim()); 
			// addtime and freshtime both come from the same Function.getDateTime(0, null) call.
			jsonObject.put("addtime", Function.getDateTime(0, null));  
			jsonObject.put("freshtime", Function.getDateTime(0, null));  
			jsonObject.put("remark", vRemark.getText().toString().trim()); 
			json = jsonObject.toString();
		} catch (JSONException e) { 
			e.printStackTrace(); 
			json = null;
		}		
		if(json != null){
			String act = "addSupplier";//接口名称
			// The signature is taken over the raw JSON text; only the copy placed in the URL is
			// encoded afterwards.
			String sign = Function.getSign(act, json); //生成sign和p
			String urlStr = null;
			String[] result = null;
			try {
				// UTF-8 is a required charset on every Java platform, so the catch only logs.
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} 
			urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
			result = HttpConnect.httpClientGet(urlStr); //发送请求
			//返回处理
			if(isDestroy == true){ return rc; } //判断页面解绑
			// Failures are told apart: a null or short reply is a connection exception, a first
			// element other than 1 is a connection failure, and a state other than 1 uses the
			// server's own message.
			if(result != null && result.length >= 2){
				if(Integer.valueOf(result[0]) == 1){
					Bundle http = JsonParser.parseHttpRes(result[1]); //解析
					int state = http.getInt("state");
					if(state == 1){ 
						int id = 0; String freshtime = null;
						JSONObject jsonObj;
						try {
							jsonObj = new JSONObject(http.getString("mesg"));
							// The server's mesg is a JSON object holding the new sd_id. If it
							// cannot be parsed, id stays 0 and the branch below reports that no ID
							// came back.
							id = Integer.valueOf(""+jsonObj.getString("sd_id"));
							if(jsonObj.has("sd_freshtime") == true){
								freshtime = jsonObj.getString("sd_freshtime");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if(id > 0){
							cv.put("sd_id", id);
							if(freshtime != null){ cv.put("sd_freshtime", freshtime); }
							rc = insertRow(rc, cv);
						}else{
							rc.result = false; 
							rc.mesg = "新增供应商失败,供应商ID获取失败.";
						}
					}else{ 
						rc.result = false;	
						rc.mesg = http.getString("mesg");
						// An empty server message is replaced by a generic data-format text, so
						// the prompt never shows blank.
						rc.mesg = (rc.mesg.equals(""))?"新增供应商失败,数据格式错误.":rc.mesg;
					}
				}else{ rc.result = false; rc.mesg = "新增供应商失败(连接失败)"; }
			}else{ rc.result = false; rc.mesg = "新增供应商失败(连接异常)"; }
		}else{ rc.result = false; rc.mesg = "新增供应商失败(数据解析异常)"; }
		// cv is cleared on every path before returning; by then the local insert has already used
		// it.
		cv.clear(); 	
		return rc;
	}

	/*
	 * 编辑供应商信息----保存本地数据库
	 */
	private ResultClass editRow(ResultClass rc, ContentValues cv,  int id){		
		// Updates by the ID from the arguments, using only the edited columns plus sd_freshtime
		// when the server returned one, so other local columns keep their values.
		DatabaseHelper dh = getDh(); //获取数据库控制类		
		if(SupplierDetail.updateById(dh.getDb(), cv, id) == false){
			rc.result = false;
			rc.mesg = "修改供应商信息已经保存于云端，本地保存失败。"; 
		}	
		dbDestory(dh); //释放数据库控制类		
		return rc;
	}
	
	/*
	 * 编辑供应商信息
	 */
	private ResultClass editSupplier(){
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = "修改供应商信息成功";
		if(mDetail == null){ rc.result = false; rc.mesg = "修改供应商信息失败,供应商信息未加载。"; return rc; }

		Bundle loginInfo = UserAuth.getLoginInfo();
		JSONObject jsonObject = new JSONObject();
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity()); 
		// This is the same PARAMS_ID that querySupplierInfo used; it is sent as id and used for
		// the local update.
		int id = getArguments().getInt(PARAMS_ID); 
		
		// Unlike saveSupplier, cv starts empty, so the local update touches only these
		// user-editable columns.
		ContentValues cv = new ContentValues();	
		cv.put("sd_supplier", vName.getText().toString().trim());  
		cv.put("sd_contact", vContact.getText().toString().trim()); 
		cv.put("sd_mobile", vMobile.getText().toString().trim()); 
		cv.put("sd_qqmsn", vQQ.getText().toString().trim()); 
		cv.put("sd_wechat", vWechat.getText().toString().trim()); 
		cv.put("sd_zipcode", vZipcode.getText().toString().trim()); 
		cv.put("sd_address", vAddress.getText().toString().trim()); 
		cv.put("sd_bank", vBank.getText().toString().trim()); 
		cv.put("sd_bankown", vAccount.getText().toString().trim()); 
		cv.put("sd_bankno", vBankno.getText().toString().trim()); 
		cv.put("sd_remark", vRemark.getText().toString().trim()); 
		
		String json = null; 
		// isEdit becomes true if any trimmed field differs from the loaded value in mDetail. Every
		// field is still sent, changed or not.
		Boolean isEdit = false;
		try {
			jsonObject.put("appversion", versioncode+"_"+versionname);
			jsonObject.put("appos", "android_pad_food"); 
			jsonObject.put("oper", loginInfo.getString("user")); 
			jsonObject.put("deviceid", loginInfo.getString("deviceid"));
			jsonObject.put("merchantid", loginInfo.getInt("merchantid"));
			jsonObject.put("storeid", loginInfo.getInt("storeid"));
			jsonObject.put("id", id);
			
			// For example, loaded sd_supplier "Li" and a field holding " Li " compare equal after
			// trimming, so that field alone does not count as a change.
			if(mDetail.getAsString("sd_supplier").equals(vName.getText().toString().trim()) == false){ isEdit = true; } 
			jsonObject.put("supplier", vName.getText().toString().trim());
			
			if(mDetail.getAsString("sd_contact").equals(vContact.getText().toString().trim()) == false){ isEdit = true; }  
			jsonObject.put("contact", vContact.getText().toString().trim());
			
			if(mDetail.getAsString("sd_mobile").equals(vMobile.getText().toString().trim()) == false){ isEdit = true; }  
			jsonObject.put("mobile", vMobile.getText().toString().trim());
			
			if(mDetail.getAsString("sd_qqmsn").equals(vQQ.getText().toString().trim()) == false){ isEdit = true; }  
			jsonObject.put("qqmsn", vQQ.getText().toString().trim());
			
			if(mDetail.getAsString("sd_wechat").equals(vWechat.getText().toString().trim()) == false){ isEdit = true; }  
			jsonObject.put("wechat", vWechat.getText().toString().trim());
			
			if(mDetail.getAsString("sd_zipcode").equals(vZipcode.getText().toString().trim()) == false){ isEdit = true; }  
			jsonObject.put("zipcode", vZipcode.getText().toString().trim());
			
			if(mDetail.getAsString("sd_address").equals(vAddress.getText().toString().trim()) == false){ isEdit = true; }  
			jsonObject.put("address", vAddress.getText().toString().trim());
			
			if(mDetail.getAsString("sd_bank").equals(vBank.getText().toString().trim()) == false){ isEdit = true; }  
			jsonObject.put("bank", vBank.getText().toString().trim());
			
			if(mDetail.getAsString("sd_bankown").equals(vAccount.getText().toString().trim()) == false){ isEdit = true; }  
			jsonObject.put("bankown", vAccount.getText().toString().trim());
			
			if(mDetail.getAsString("sd_bankno").equals(vBankno.getText().toString().trim()) == false){ isEdit = true; }  
			jsonObject.put("bankno", vBankno.getText().toString().trim());
			
			if(mDetail.getAsString("sd_remark").equals(vRemark.getText().toString().trim()) == false){ isEdit = true; }  
			jsonObject.put("remark", vRemark.getText().toString().trim()); 
			
			json = jsonObject.toString();
		} catch (JSONException e) { 
			e.printStackTrace(); 
			json = null;
		}
		
		// No request is made when nothing changed; the user gets a failure prompt and stays on the
		// page.
		if(isEdit == false){
			rc.result = false;
			rc.mesg = "修改供应商信息失败,没有修改任何信息。";
		}else if(json != null){
			String act = "chgSupplierInfo";//接口名称
			String sign = Function.getSign(act, json); //生成sign和p
			String urlStr = null;
			String[] result = null;
			try {
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} 
			urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
			result = HttpConnect.httpClientGet(urlStr); //发送请求
			//返回处理
			if(isDestroy == true){ return rc; } //判断页面解绑
			if(result != null && result.length >= 2){
				if(Integer.valueOf(result[0]) == 1){
					Bundle http = JsonParser.parseHttpRes(result[1]); //解析
					int state = http.getInt("state");
					if(state == 1){ 
						String freshtime = null;
						JSONObject jsonObj;
						try {
							// Here the server's mesg matters only for sd_freshtime; a parse error
							// just leaves the local timestamp out of the update.
							jsonObj = new JSONObject(http.getString("mesg"));							
							if(jsonObj.has("sd_freshtime") == true){
								freshtime = jsonObj.getString("sd_freshtime");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if(freshtime != null){ cv.put("sd_freshtime", freshtime); }
						rc = editRow(rc, cv, id);
					}else{ 
						rc.result = false;	
						rc.mesg = http.getString("mesg");
						rc.mesg = (rc.mesg.equals(""))?"修改供应商信息失败,数据格式错误.":rc.mesg;
					}
				}else{ rc.result = false; rc.mesg = "修改供应商信息失败(连接失败)"; }
			}else{ rc.result = false; rc.mesg = "修改供应商信息失败(连接异常)"; }
		}else{ rc.result = false; rc.mesg = "修改供应商信息失败(数据解析异常)"; }
		// Cleared on every path; editRow has already used it by this point.
		cv.clear(); 	
		return rc;
	}	
	
/* ---------------------------------------------------- UI事件 ---------------------------------------------------- */
	
	/*
	 * 保存成功--（方法）
	 */	
	private void success(){
		// Reached only from onPostExecute after a save reported success.
		if(isDestroy == true){ return; } 
		closeShoftInputMode(); //关闭键盘
		String backClass = null;
		// If the arguments name a class to go back to, the result goes to that fragment inside
		// WindowActivity; otherwise the activity finishes with RESULT_OK.
		if(getArguments() != null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY") == true){
			backClass = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
		}		
		if(backClass != null && backClass.equals("") == false){
			Fragment fragment = ((WindowActivity)getActivity()).getFragment(backClass);						
			Bundle args = new Bundle();
			// The replace key is passed through unchanged, so the returning fragment and
			// showFragment work on the same target.
			args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
			args.putBoolean(SupplierNew.PARAMS_CONFIRM, true); //保存点击了确定按钮所带先过去的参数设置为true
			((OnWindowFrameTopActionListener)fragment).setResults(args);	//设置页面取得的数据
			((WindowActivity)getActivity()).showFragment(fragment, true, getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
		}else{
			Bundle res = new Bundle();
			res.putBoolean(SupplierNew.PARAMS_CONFIRM, true); //保存点击了确定按钮所带先过去的参数设置为true	
			Intent intent = new Intent();
			// The result Bundle is nested under the extra "bundle", so the caller reads it from
			// there rather than from top-level extras.
			intent.putExtra("bundle", res);
			getActivity().setResult(Activity.RESULT_OK, intent);	
			getActivity().finish();
			// Called after finish so the closing activity slides out to the right instead of using
			// the default transition.
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		}	
	}	
	
	/*
	 * 退出页面解绑
	 */
	@Override
	public void onDestroyView() {		
		// Set before the parent call, so any background step that checks the flag stops before
		// touching views being released.
		isDestroy = true;
		super.onDestroyView();
	}	
	
	/*
	 * 退出按钮逻辑
	 */
	@Override
	public void onBackClick() {
		// Uses the same navigation as success but sends no result, so the caller receives no
		// PARAMS_CONFIRM.
		if(isDestroy == true){ return; }
		closeShoftInputMode(); //关闭键盘
		String backClass = null;
		if(getArguments() != null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY") == true){
			backClass = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
		}		
		if(backClass != null && backClass.equals("") == false){
			Fragment fragment = ((WindowActivity)getActivity()).getFragment(backClass);
			((WindowActivity)getActivity()).showFragment(fragment, true, getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
		}else{
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		}	
	}	
	
	/*
	 * 确认添加
	 */
	private void confirm(){		
		if(isDestroy == true){ return; }		
		// Validation stops at the first failing rule, in the order below, so only one message is
		// shown at a time.
		String mesg = null;
		String mobile = vMobile.getText().toString().trim();
		String qq = vQQ.getText().toString().trim();
		String bankno = vBankno.getText().toString().trim();
		String zipcode = vZipcode.getText().toString().trim();
		String address = vAddress.getText().toString().trim();
		String bank = vBank.getText().toString().trim();
		String account = vAccount.getText().toString().trim();
		String remark = vRemark.getText().toString().trim();
		if(vName.getText().toString().trim().equals("")){
			mesg = "请输入供应商名称";
		}else if(ValidData.validCodeIndectChar(vName.getText().toString().trim()) == false){
			mesg = "供应商名称不能输入特殊字符。";
		}else if(vContact.getText().toString().trim().equals("")){
			mesg = "请输入联系人";
		}else if(ValidData.validCodeIndectChar(vContact.getText().toString().trim()) == false){
			mesg = "联系人不能输入特殊字符。";
		}else if(mobile.equals("")){
			mesg = "请输入手机号码";
		}else if(ValidData.validMobile(mobile) == false){
			mesg = "请输入正确的手机号码";
		}else if(qq.equals("") == false && qq.length() < 5){
			mesg = "请输入正确的QQ号，最少5位。";
		}else if(zipcode.equals("") == false && zipcode.length() != 6){
			mesg = "请输入6位邮编";
		}else if((bankno.equals("") == false && bankno.length() < 16) || bankno.length() > 24){
			mesg = "请输入正确的16-24位卡号";
		}else if(address.equals("") == false && ValidData.validCodeIndectChar(address) == false){
			mesg = "地址不能输入特殊字符";
		}else if(bank.equals("") == false && ValidData.validCodeIndectChar(bank) == false){
			mesg = "开户行不能输入特殊字符";
		}else if(account.equals("") == false && ValidData.validCodeIndectChar(account) == false){
			mesg = "户名不能输入特殊字符";
		}else if(remark.equals("") == false && ValidData.validCodeIndectChar(remark) == false){
			mesg = "备注不能输入特殊字符";
		}
		if(mesg != null){
			mPrompt = new Prompt(getActivity(), vMobile).setSureButton(
					getResources().getString(R.string.close), null).setText(mesg).show();
		}else{
			String confirm = null;
			// The confirmation text follows the same edit flag that later picks editSupplier or
			// saveSupplier.
			if(getArguments() != null && getArguments().containsKey(SupplierNew.PARAMS_EDIT) == true && getArguments().getBoolean(SupplierNew.PARAMS_EDIT) == true){
				confirm = "确认要修改供应商信息吗？";
			}else{
				confirm = "确认要新增供应商吗？";
			}
			// The save starts only after the user confirms. The loading overlay stays up until
			// onPostExecute removes it.
			mPrompt = new Prompt(getActivity(), vMobile).setSureButton(
					getResources().getString(R.string.confirm), new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							mLoading = new Loading(getActivity(), vMobile);
							mLoading.setText("正在保存");
							mLoading.show();
							new asyncTask().execute(ASYNCTASK_KEY_CONFIRM);
						}}).setCloseButton(
							getResources().getString(R.string.close), null).setText(confirm).show();
		}	
	}
	
	/*
	 * 确认按钮逻辑
	 */
	@Override
	public void onConfirmClick() { 	
		// The confirm and finish buttons both run the same validation and save flow.
		confirm();
	}		
	
	/*
	 * 完成按钮逻辑
	 */
	@Override
	public void onFinishClick() { 
		confirm();
	}	
	
	/*
	 * 关闭按钮逻辑
	 */
	@Override
	public void onCloseClick() { 
	}
	
/* ---------------------------------------------------- 标题设置 ---------------------------------------------------- */
	
	/*
	 * 设置标题
	 */
	@Override
	public void onTitle(){
		// Writes into the activity's top bar, so it must run after the activity views exist, as it
		// does from initView.
		if(isDestroy == true){ return; }
		String title = null;
		if(getArguments() != null && getArguments().containsKey(SupplierNew.PARAMS_EDIT) == true && getArguments().getBoolean(SupplierNew.PARAMS_EDIT) == true){
			title = getResources().getString(R.string.supplierEdit_title);
		}else{
			title = getResources().getString(R.string.supplierNew_title);
		}
		((TextView)getActivity().findViewById(R.id.windowTop_center)).setText(title);
	}
	
/* ---------------------------------------------------- 方法 ---------------------------------------------------- */		
	
	@Override
	public String getClassName(){
		return TAG;
	}	
	
	/*
	 * 获取数据
	 */
	@Override
	public void setResults(Bundle bundle) {
	}		
	
/* ---------------------------------------------------- 异步调用 --------------------------------------------------- */	
	
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {
		@Override
		protected Bundle doInBackground(Integer... params) {
			// result defaults to true, and "what" is set only for a known key. An early return on
			// a destroyed page therefore gives a Bundle that onPostExecute's switch does not
			// match.
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);
			if(isDestroy == true){ return bundle; } //判断页面解绑
			switch (params[0]) {
			case ASYNCTASK_KEY_CONFIRM:
				bundle.putInt("what", ASYNCTASK_KEY_CONFIRM); 
				ResultClass rc = null;
				// Both save methods block on the network and the database, which is why they run
				// here off the UI thread.
				if(getArguments() != null && getArguments().containsKey(SupplierNew.PARAMS_EDIT) == true && getArguments().getBoolean(SupplierNew.PARAMS_EDIT) == true){		
					rc = editSupplier();
				}else{
					rc = saveSupplier();
				}
				bundle.putBoolean("result", rc.result);
				bundle.putString("mesg", rc.mesg); 
			}
			return bundle;
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {
		}
		@Override
		protected void onPostExecute(Bundle res) {
			// Checked first because the page may have closed while saving; in that case the
			// loading overlay is not removed here.
			if(isDestroy == true){ return; }
			removeLoading();
			int what = -1;
			if(res.containsKey("what") == true){
				what = res.getInt("what");
			}
			switch(what){
			case ASYNCTASK_KEY_CONFIRM:
				// On success the message is shown as a tip and the page closes; on failure a
				// prompt shows it and the form stays open for correction.
				Boolean result = res.getBoolean("result");
				String mesg = res.getString("mesg");
				if(result == true){
					showTips(mesg);
					success();
				}else{
					mPrompt = new Prompt(getActivity(), vMobile).setSureButton(
							getResources().getString(R.string.close), null).setText(mesg).show();
				}
			}
		}
	}	
	
/* --------------------------------------------------- 点击类 --------------------------------------------------- */
	
	//手机专用点击操作
	private class Clicks implements View.OnClickListener {
		@Override
		public void onClick(View v) {	
			if(isDestroy == true){ return; }
			// Calls removeLoading first, then trims the mobile text and selects all of it, so
			// typing replaces the whole number.
			removeLoading();
			switch (v.getId()) {
			case R.id.supplierNew_mobile: vMobile.setText(vMobile.getText().toString().trim()); Selection.selectAll(vMobile.getText()); break;
			}
		}	
	}	
	
}
