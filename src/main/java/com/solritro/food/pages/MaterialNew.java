/*
 * A form for adding a raw material. It collects a code, name, category, unit and price, validates
 * them on confirm, and asks the user to confirm. A background thread then sends the material to
 * the server and, once the server assigns a code, stores the same row in the local database. The
 * outcome is handled back on the UI thread: a failure is shown in a prompt, and a success hands
 * the new code to the caller, either a fragment inside WindowActivity or the activity's result.
 * Category and unit are picked in other fragments, which answer through setResults; the chosen ids
 * are kept in the view tags.
 */
package com.solritro.food.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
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
import com.solritro.food.pages.lib.PageFunction;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.MaterialDetail;
import com.solritro.food.pages.sql.TradeConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosted by WindowActivity as its top-bar listener; fragments it opens report back through
 * setResults, keyed by the replace key they were given.
 */
public class MaterialNew extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
	public static final String TAG = "MaterialNew";
	
	/**
	 * Set to true in the result bundle on success, next to PARAMS_PRODCODE holding the
	 * server-assigned code.
	 */
	public static final String PARAMS_CONFIRM = "com.solritro.food.pages.MaterialNew.CONFIRM";
	/**
	 * Read from the arguments to prefill the code field, and reused as the key for the new code in
	 * the result.
	 */
	public static String PARAMS_PRODCODE = "com.solritro.food.pages.MaterialNew.PRODCODE";
	public static String PARAMS_PRODNAME = "com.solritro.food.pages.MaterialNew.PRODNAME";
	public static String[] LEVELS_NAME = new String[] {"一级","二级","三级"};
	public static int PAGE_WIDTH = 615;
	
	/**
	 * Task keys, dispatched both in the worker thread and on the UI thread; only CONFIRM does any
	 * work.
	 */
	private static final int ASYNCTASK_KEY_INIT = 1;
	private static final int ASYNCTASK_KEY_CONFIRM = 2;
	
	/**
	 * Message id handled by mDelay; it is posted 100 ms after onActivityCreated.
	 */
	private static final int DELAYRUN_WHAT_INIT = 1;
	private static final int DELAYRUN_TIME_DEFAULT = 100;
	
	//差异
	public static final int DIFF_MOST = 3;
	
	private EditText vMaterialCode;
	private EditText vMaterialName;
	/**
	 * The category and unit fields are filled by picker fragments, and each keeps the chosen id as
	 * an Integer tag; a missing tag is treated as 0.
	 */
	private EditText vMaterialType;
	private EditText vMaterialUnit;
	private EditText vPrice;
	
	private TextWatcher mBarcodeWather;
	
	private List<ContentValues> mList;
	
	/**
	 * Code returned by the server for the saved material, kept so success() can pass it back.
	 */
	private String newBarcode = "";
	/**
	 * Opaque value received from SelectUnit and handed back to it the next time it opens.
	 */
	private String units = "";
	
	/*****************
	 * Private Method
	 *****************/
	private void initDelay(){
		// Created in onActivityCreated, so it runs on the UI thread; messages that arrive after
		// the view is destroyed are ignored.
		mDelay = new Handler(){
			public void handleMessage(Message msg){
				if(isDestroy || getActivity() == null){
					return;
				}else{
					switch(msg.what){
					case DELAYRUN_WHAT_INIT:
						new ThreadTask(ASYNCTASK_KEY_INIT,null);
						break;
					}
				}
			}
		};
	}
	
	/*****************
	 * Public Method
	 *****************/
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.material_new, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// onDestroyView sets this flag, so it must be cleared when the view is created again, or
		// every guard in the class would stay closed.
		isDestroy = false;
		
		// initView must run before the arguments are applied, because it assigns the EditText
		// fields used just below.
		initDelay();
		initView();
		
		if(getArguments() != null){
			if(getArguments().containsKey(PARAMS_PRODCODE)){
				vMaterialCode.setText(getArguments().getString(PARAMS_PRODCODE));
			}
			if(getArguments().containsKey(PARAMS_PRODNAME)){
				vMaterialName.setText(getArguments().getString(PARAMS_PRODNAME));
			}
		}
		
		// Asks for the DELAYRUN_WHAT_INIT message with a 100 ms delay; mDelay's switch handles
		// that id.
		setDelayMessage(DELAYRUN_WHAT_INIT,DELAYRUN_TIME_DEFAULT);
	}
	
	private void initView(){
		// Views are looked up through the activity, which works because the inflated layout is
		// attached to it by this point.
		vMaterialCode = (EditText)getActivity().findViewById(R.id.materialNew_productcode);
		vMaterialName = (EditText)getActivity().findViewById(R.id.materialNew_prodname);
		vMaterialType = (EditText)getActivity().findViewById(R.id.materialNew_producttype);
		vPrice = (EditText)getActivity().findViewById(R.id.materialNew_Price);
		// The price field selects all its text on focus and again on click, so new input replaces
		// the old price.
		vPrice.setSelectAllOnFocus(true);
		vPrice.setOnClickListener(new Clicks());
		vMaterialUnit = (EditText)getActivity().findViewById(R.id.materialNew_unit);
		// The category and unit fields open pickers on click instead of being typed into.
		vMaterialType.setOnClickListener(new Clicks());
		vMaterialUnit.setOnClickListener(new Clicks());
		
		iosBarcodeListener();
		
		onTitle();
	}
	
	private void iosBarcodeListener(){
		mBarcodeWather = new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Treats input whose trimmed form differs from the raw text, such as " 6901234 ",
				// as scanner input.
				String prod = s+"";
				String dest = prod.trim().replace("\\n", "").replace("\\r", "") + "";
				if(!dest.isEmpty() && !prod.equals(dest)){
					// The code is normalized, written back, fully selected so the next scan
					// overwrites it, and the keyboard is hidden. The nested afterTextChanged call
					// caused by setText does nothing further once the text equals its trimmed
					// form.
					dest = PageFunction.getAllBarcode(dest);
					
					vMaterialCode.setText(dest);
					Selection.selectAll(vMaterialCode.getText());
				
					closeShoftInputMode();
				}
			}
		};
		vMaterialCode.addTextChangedListener(mBarcodeWather);
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	/**
	 * If the server sent a freshtime, it becomes both the fresh time and the add time; otherwise
	 * the add time is the current date-time from Function.getDateTime. A failed insert only flips
	 * rc to failure, with a message that the server copy exists. cv is cleared afterwards, so it
	 * cannot be reused.
	 */
	private ResultClass insertRow(ResultClass rc,ContentValues cv,String prodcode,String freshtime){
		DatabaseHelper dh = getDh();
		if(freshtime != null){
			cv.put("md_freshtime", freshtime);
			cv.put("md_addtime", freshtime);
		}else{
			cv.put("md_addtime", Function.getDateTime(0, null));
		}
		if(!MaterialDetail.insert(dh.getDb(), cv)){
			rc.result = false;
    		rc.mesg = "新增原料已经保存于云端，本地保存原料信息失败。";
		}
		
		dbDestory(dh);
        cv.clear();
		return rc;
	}
	
	/**
	 * Runs on the worker thread. The result starts as success and is overwritten by whichever
	 * failure path is taken.
	 */
	private ResultClass newMaterial(){
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = "新增原料成功";
		
		Bundle b;
		Bundle loginInfo = UserAuth.getLoginInfo();
		
		String json = null;
		JSONObject jsonObject = new JSONObject();
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		
		// An empty code field marks the code as DIY, and an empty code is then sent and stored.
		int diyprodcode = TradeConfig.VALUE_DIV_BARCODE_NO;
		String barcode = vMaterialCode.getText().toString().trim();
		if(TextUtils.isEmpty(barcode)){
			diyprodcode = TradeConfig.VALUE_DIV_BARCODE_YES;
		}
		
		ContentValues cv = MaterialDetail.getInsertColumn();
		cv.put("md_merchantid", loginInfo.getInt("merchantid"));
		cv.put("md_storeid", loginInfo.getInt("storeid"));
		cv.put("md_materialtype", vMaterialType.getTag() != null?(Integer)vMaterialType.getTag():0);
		cv.put("md_materialname", vMaterialName.getText().toString().trim());
		cv.put("md_materialcode",diyprodcode==TradeConfig.VALUE_DIV_BARCODE_NO?barcode:"");
		cv.put("md_unit",vMaterialUnit.getTag() != null?(Integer)vMaterialUnit.getTag():0);
		// Falls back to 0 when the price is empty or rejected by validPrice.
		cv.put("md_sellprice", getDoubleFixPrice());
		// Fixed defaults for columns the form does not expose.
		cv.put("md_discount",1);
		cv.put("md_gift",0);
		cv.put("md_cheaptype",0);
		cv.put("md_describe","");
		cv.put("md_memo","");
		cv.put("md_sales",1);
		cv.put("md_keywords",0);
		cv.put("md_valid",1);
		try{
			jsonObject.put("appversion", versioncode + "_" + versionname);
			jsonObject.put("appos", "android_pad_food");
			jsonObject.put("oper", loginInfo.getString("user"));
			jsonObject.put("deviceid", loginInfo.getString("deviceid"));
			jsonObject.put("merchantid", loginInfo.getInt("merchantid"));
			jsonObject.put("storeid", loginInfo.getInt("storeid"));
			// The request fields are read back from cv, so the server and the local row are built
			// from the same values.
			jsonObject.put("materialname", cv.getAsString("md_materialname"));
			jsonObject.put("materialcode", cv.getAsString("md_materialcode"));
			jsonObject.put("materialtype", cv.getAsInteger("md_materialtype"));
			jsonObject.put("unit", cv.getAsInteger("md_unit"));
			jsonObject.put("costprice", 0);
			jsonObject.put("sellprice", cv.getAsDouble("md_sellprice"));
    		
    		json = jsonObject.toString();
    		
    		Log.e("cff","newProduct json = " + json);
		}catch(JSONException e){
			e.printStackTrace();
			json = null;
		}
		
		// json is null only when building the JSON object threw.
		if(json != null){
			String action = "addRawMaterials";
			// The signature is computed over the raw JSON text, before URL-encoding.
			String sign = Function.getSign(action, json);
			try {
				json = URLEncoder.encode(json,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String urlStr = Function.getHttpGetUrl(action, Ini._API_SERVER_CHAIN,json,sign);
			// result[0] is read as the connection state (1 means connected), and result[1] is the
			// response body.
			String []result = HttpConnect.httpClientGet(urlStr);
			Log.e("cff","newMaterial result = " + Arrays.toString(result));
			
			// If the view was destroyed during the blocking request, rc is returned unchanged, and
			// the UI runnable then drops it.
			if(isDestroy){
				return rc;
			}
			
			b = JsonParser.parseHttpRes(result[1]);
			Log.e(TAG,"newProduct b = " + b);
			
			int state = Integer.valueOf(result[0]);
			if(state != 1){
				rc.result = false;
	    		rc.mesg = "新增原料失败(连接失败)";
			}else{
				Bundle http = JsonParser.parseHttpRes(result[1]);
				// A server state other than 1 shows the server's message, or a default text when
				// that message is empty.
				if(http.getInt("state") != 1){
					rc.result = false;
		    		rc.mesg = http.getString("mesg");
		    		rc.mesg = rc.mesg.equals("")?"新增原料失败,数据格式错误.":rc.mesg;
				}else{
					newBarcode = "";
					String freshtime = null;
					try {
						// On success the mesg field is itself a JSON object carrying
						// MD_MATERIALCODE and freshtime; if parsing fails, the code stays empty
						// and the add is reported as failed.
						JSONObject jo = new JSONObject(http.getString("mesg"));
						newBarcode = jo.getString("MD_MATERIALCODE");
						freshtime = jo.getString("freshtime");
					} catch (JSONException e) {
						e.printStackTrace();
						newBarcode = "";
					}
					// The server-assigned code replaces the form's code in the local row, which is
					// written only when that code is non-empty.
					cv.put("md_materialcode", newBarcode);
					if(!newBarcode.equals("")){
						rc = insertRow(rc, cv ,newBarcode,freshtime);
					}else{
						rc.result = false;
			    		rc.mesg = "新增原料失败。";
					}
				}
			}
		}else{
			rc.result = false;
    		rc.mesg = "新增原料失败(数据解析异常)";
		}
		
		return rc;
	}
	
	public String getPrice(){
		return this.vPrice.getText().toString().trim() ;
	}
	
	/**
	 * 新增原料成功
	 */
	private void success(){
		// Returns to the caller named by CLASS_KEY in the arguments when present; otherwise it
		// ends the activity with RESULT_OK and the result bundle under the "bundle" extra.
		if(isDestroy || getActivity() == null){
			return;
		}
		
		this.closeShoftInputMode();
		
		String backClass = null;
		if(getArguments() != null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY")){
			backClass = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
		}
		
		Bundle args = new Bundle();
		args.putBoolean(PARAMS_CONFIRM, true);
		args.putString(PARAMS_PRODCODE,newBarcode);
		if(backClass != null && !backClass.equals("")){
			Fragment f = ((WindowActivity)getActivity()).getFragment(backClass);
			// Forwards this fragment's own replace key, which the caller's setResults dispatches
			// on, as setResults here does.
			args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
			((WindowFrameTop.OnWindowFrameTopActionListener) f).setResults(args);
			
			((WindowActivity)getActivity()).showFragment(f, true,getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
		}else{
			Intent intent = new Intent();
			intent.putExtra("bundle", args);
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		}
    	
	}
	
	private void goSelectUnit(){
		Bundle args = new Bundle();
		// Passes this class's name so SelectUnit can come back here, plus "SelectUnit" as the
		// replace key that setResults matches; the current name, id (0 if none) and units are
		// passed too.
		args.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", getClassName());
		args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectUnit");
		args.putString("com.solritro.food.pages.SelectUnit.NAME", vMaterialUnit.getText().toString());
		args.putInt("com.solritro.food.pages.SelectUnit.ID",vMaterialUnit.getTag() != null?(Integer)vMaterialUnit.getTag():0);
		args.putString("com.solritro.food.pages.SelectUnit.TAG", units);
		Fragment newFragment = new SelectUnit();
		newFragment.setArguments(args);
		((WindowActivity)getActivity()).showFragment(newFragment, false);
	}
	
	private void goSelectCategory(){
		Bundle args = new Bundle();
		args.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", getClassName());
		args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectMaterialCategory");
		// The current category is passed only when one has been picked; its tag is converted
		// through toString into an int.
		if(vMaterialType.getTag() != null){
			args.putString("mt_name", vMaterialType.getText().toString().trim());
			args.putInt("mt_typeid", Integer.valueOf(vMaterialType.getTag().toString()));
		}
		Fragment newFragment = new SelectMaterialCategory();
		newFragment.setArguments(args);
		((WindowActivity)getActivity()).showFragment(newFragment, false);
	}
	
	private class Clicks implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if(isDestroy || getActivity() == null){
				return;
			}
			
			// Any loading indicator is removed before acting on the click.
			removeLoading();
			
			switch(v.getId()){
			case R.id.materialNew_producttype:
				closeShoftInputMode();
				goSelectCategory();
				break;
			case R.id.materialNew_unit:
				closeShoftInputMode();
				goSelectUnit();
				break;
			case R.id.materialNew_Price:
				// Rewrites the price trimmed and selects it all, so typing replaces it.
				vPrice.setText(getPrice());
				Selection.selectAll(vPrice.getText());
				break;
			}
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	@Override
	public void onDestroyView(){
		// Set before super so that worker threads and handlers that check the flag stop touching
		// views.
		isDestroy = true;
		
		if(mList != null) mList.clear();
		
		super.onDestroyView();
	}
	
	/*****************
	 * Callback Method
	 *****************/
	@Override
	public void onBackClick() {
		// Uses the same return routing as success(), but passes no result.
		if(isDestroy || getActivity() == null){
			return;
		}else{
			closeShoftInputMode();
			
			String backClass = null;
			if(getArguments() != null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY")){
				backClass = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
			}
			if(backClass != null && !backClass.equals("")){
				Fragment f = ((WindowActivity)getActivity()).getFragment(backClass);
				((WindowActivity)getActivity()).showFragment(f, true,getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
			}else{
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.goout_right);
			}
		}
	}
	
	public String getFixPrice(){
		return this.vPrice.getText().toString().trim();
	}
	
	/**
	 * Parses the text only when validPrice accepts it and gives 0 otherwise; for example, "12.50",
	 * if accepted, yields 12.5, and "" yields 0.
	 */
	public double getDoubleFixPrice(){
		String fixprice = this.getFixPrice();
		return ValidData.validPrice(fixprice)?Double.valueOf(fixprice+""):0;
	}
	
	private void confirm(){
		if(isDestroy || getActivity() == null){
			return;
		}else{
			String mesg = null;
			// Checks run in order: an empty name, then special characters in the name, then a
			// non-empty price that validPrice rejects. An empty price passes and is saved as 0.
			if(this.vMaterialName.getText().toString().trim().equals("")){
				mesg = "请输入原料名称";
			}else if(!ValidData.validCodeIndectChar(this.vMaterialName.getText().toString().trim())){
				mesg = "原料名称不能输入特殊字符。";
			}else if(!getFixPrice().equals("") && !ValidData.validPrice(getFixPrice())){
				mesg = getResources().getString(R.string.productEdit_error_saleprice);
			}
			
			if(mesg != null){
				mPrompt = new Prompt(getActivity(),vMaterialName)
				.setSureButton(getResources().getString(R.string.confirm), null)
				.setText(mesg)
				.show();
			}else{
				mPrompt = new Prompt(getActivity(),vMaterialName)
					.setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							// The loading indicator is removed by removeLoading when the task
							// result reaches the UI thread.
							mLoading = new Loading(getActivity(),vMaterialName);
							mLoading.setText("正在新增");
							mLoading.show();
							
							new ThreadTask(ASYNCTASK_KEY_CONFIRM,null);
						}
						
					})
					.setCloseButton(getResources().getString(R.string.cancel), null)
					.setText("请确认是否要新增原料?")
					.show();
			}
		}
	}
	
	@Override
	public void onConfirmClick(){
		// The confirm and finish buttons on the top bar both run the same validation and save.
		confirm();
	}
	
	@Override
	public void onFinishClick() {
		confirm();
	}
	
	@Override
	public void onCloseClick() {
		
	}
	
	/*****************
	 * Control Method
	 *****************/
	@Override
	public void onTitle() {
		if(isDestroy || getActivity() == null){
			return;
		}else{
			TextView v = (TextView)getActivity().findViewById(R.id.windowTop_center);
			v.setText(getResources().getString(R.string.materialNew_title));
		}
	}
	
	@Override
	public String getClassName() {
		// Passed as CLASS_KEY to the pickers; the same kind of name is given to getFragment to
		// find the fragment to return to.
		return TAG;
	}

	@Override
	public void setResults(Bundle b) {
		if(isDestroy || getActivity() == null){
			return;
		}else{
			// The replace key names which picker answered; each branch copies that picker's fields
			// back.
			String replace = b.getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY");
			if(replace.equals("SelectMaterialCategory")){
				if(b.containsKey("mt_name")){
					Log.e("名",b.getString("mt_name"));
					Log.e("id", b.getInt("mt_typeid") + "");
					vMaterialType.setText(b.getString("mt_name"));
					// The stored id is read later by newMaterial and goSelectCategory.
					vMaterialType.setTag(b.getInt("mt_typeid"));
				}
			}else if(replace.equals("SelectTradTemplate")){
				
			}else if(replace.equals("SelectUnit")){
				vMaterialUnit.setTag(b.getInt("com.solritro.food.pages.SelectUnit.ID"));
				vMaterialUnit.setText(b.getString("com.solritro.food.pages.SelectUnit.NAME"));
				units = b.getString("com.solritro.food.pages.SelectUnit.TAG");
			}
		}
	}

	/*****************
	 * inner classes
	 *****************/
	
	private class ThreadTask{
		/**
		 * The constructor starts the thread itself, so callers do not keep the instance. The
		 * destroyed check runs before the thread starts and again inside it.
		 */
		public ThreadTask(final int what,final Bundle args){
			if(isDestroy || getActivity() == null){
				return;
			}else{
				new Thread(new Runnable(){
					@Override
					public void run() {
						if(isDestroy || getActivity() == null){
							return;
						}
						
						ResultClass rc = new ResultClass();
						rc.result = true;
						switch(what){
						case ASYNCTASK_KEY_INIT:
							break;
						case ASYNCTASK_KEY_CONFIRM:
							rc = newMaterial();
							break;
						}
						
						// The result is posted to the UI thread for every key, including INIT.
						runOnUiThread(what, rc);
					}
				}).start();
			}
		}
		
		private void runOnUiThread(final int what,final ResultClass rc){
			if(isDestroy || getActivity() == null){
				return;
			}else{
				getActivity().runOnUiThread(new Runnable(){
					@Override
					public void run() {
						// Checked again because the view may be destroyed between posting the
						// runnable and its running.
						if(isDestroy || getActivity() == null){
							return;
						}else{
							removeLoading();
							
							switch(what){
							case ASYNCTASK_KEY_INIT:
								break;
							case ASYNCTASK_KEY_CONFIRM:
								// On success a tip is shown and success() navigates away; on
								// failure the message is shown in a prompt and the form stays open
								// for edits.
								if(rc.result){
									showTips(rc.mesg);
									success();
								}else{
									mPrompt = new Prompt(getActivity(),vMaterialName)
											.setSureButton(getResources().getString(R.string.close), null)
											.setText(rc.mesg)
											.show();
								}
								break;
							}
						}
					}
				});
			}
		}
	}
	
}
