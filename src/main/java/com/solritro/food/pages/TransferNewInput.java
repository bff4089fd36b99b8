/*
 * Collects one product line for a stock transfer: the product code, the name and spec (prodsn),
 * the requested count, and the outgoing store's stock of that product. A product arrives from a
 * barcode scan, the auto-search box, or a result returned by SelectProduct or SelectProductAttr.
 * Lookups run through ThreadTask: a worker thread reads the local database or calls the warehouse
 * API, then posts the result back to the UI thread. Worker and UI steps share mProducts and
 * mDetail, and every step checks isDestroy first. Confirm validates the inputs and hands a Bundle
 * to the caller fragment named by CLASS_KEY through its setResults.
 */
package com.solritro.food.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.AutoSearchProduct;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.ProductDetail;
import com.solritro.food.zxing.CaptureActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferNewInput extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener, AutoSearchProduct.OnAutoSearchProductListener{
	public static final String TAG = "TransferNewInput";
	
	/**
	 * Task keys that pick the worker branch in ThreadTask and the matching UI branch in its
	 * runOnUiThread.
	 */
	private static final int ASYNCTASK_KEY_PRODUCT = 1;
	private static final int ASYNCTASK_KEY_RESERVE = 2;
	private static final int DELAYRUN_WHAT_QUERY = 1;
	public static int PAGE_WIDTH = 615;

	/**
	 * Bundle keys used both for the edit-mode arguments read by initInput and for the result
	 * Bundle sent back by onConfirmClick.
	 */
	public static final String PARAMS_EDIT = "com.solritro.food.pages.transferNewInput.EDIT";
	public static final String PARAMS_POSITION = "com.solritro.food.pages.transferNewInput.POSITION";
	public static final String PARAMS_PRODCODE = "com.solritro.food.pages.transferNewInput.PRODCODE";
	public static final String PARAMS_PRODNAME = "com.solritro.food.pages.transferNewInput.PRODNAME";
	public static final String PARAMS_PRODSN = "com.solritro.food.pages.transferNewInput.PRODSN";
	public static final String PARAMS_COUNT = "com.solritro.food.pages.transferNewInput.COUNT";
	public static final String PARAMS_STORE = "com.solritro.food.pages.transferNewInput.STORE";
	public static final String PARAMS_STOREID = "com.solritro.food.pages.transferNewInput.STOREID";
	
	public static final String PARAMS_STOREADDRESS = "com.solritro.food.pages.SelectShops.STOREADDRESS";
	public static final String PARAMS_RESERVE = "com.solritro.food.pages.transferNewInput.RESERVE";
	public static final String PARAMS_INSHOP	= "com.solritro.food.pages.transferNewInput.INSHOP";
	
	/**
	 * Request code passed to startActivityForResult for the scanner and matched again in
	 * onActivityResult.
	 */
	public final static int _RESULT_SCANNER = 2;
	
	/**
	 * Rows found by queryProductDetail on a worker thread and read afterwards on the UI thread;
	 * cleared in onDestroyView.
	 */
	private List<ContentValues> mProducts;
	/**
	 * The single matching row when exactly one product matched; emptied, not nulled, when a later
	 * lookup matches zero or several.
	 */
	private ContentValues mDetail;
	/**
	 * Id of the store stock leaves from, taken from the arguments; sent as storeid in the
	 * warehouse query and returned on confirm.
	 */
	private int mOutStoreId;
	/**
	 * Codes already in the caller's list, read by ValidCode to block duplicates; null when the
	 * argument is absent.
	 */
	private ArrayList<String> ArrayListCode;
	
	private Button			vScanner;
	private EditText		vProdcode;
	private EditText		vProdname;
	private EditText		vCount;
	private TextView		vReserve;
	private ProgressBar 	vPb;
	
	private AutoSearchProduct mASP;//自动搜索商品
	

	/**
	 * Builds the Handler that runs queryProduct when a DELAYRUN_WHAT_QUERY message arrives, unless
	 * the view is already destroyed.
	 */
	private void initDelay(){
		mDelay = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(isDestroy) return;
				switch(msg.what){
					case DELAYRUN_WHAT_QUERY:
						queryProduct();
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
		return inflater.inflate(R.layout.transfer_new_input, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onDestroyView sets the flag to true, so it is reset here before any step that checks it.
		isDestroy = false;
		// The outgoing store id is required; without it the host activity is finished.
		if(getArguments() != null 
				&& getArguments().containsKey(TransferNewInput.PARAMS_STOREID)){
			mOutStoreId = getArguments().getInt(TransferNewInput.PARAMS_STOREID);
		}else{
			this.getActivity().finish();
		}
		if(getArguments().containsKey("ArrayListCode")){
			ArrayListCode = getArguments().getStringArrayList("ArrayListCode");
		}else{
			ArrayListCode = null;
		}
		
		// Order matters: initInput and AutoSearchProduct both use the views that initView looks
		// up, and initView also sets the title.
		initDelay();
		initView();
		initInput();
		
		mASP = new AutoSearchProduct(this.getActivity(), vProdcode);
		mASP.setListener(this);
	}
	
	/**
	 * Views are found through the activity, not this fragment's own root; one Clicks listener
	 * class serves the scan button and the name field.
	 */
	private void initView(){
		vProdcode	= (EditText) this.getActivity().findViewById(R.id.transferNewInput_prodcode);
		vProdname	= (EditText) this.getActivity().findViewById(R.id.transferNewInput_prodname);
		vCount	= (EditText) this.getActivity().findViewById(R.id.transferNewInput_count);
		vScanner	= (Button) this.getActivity().findViewById(R.id.transferNewInput_search);
		vReserve	= (TextView) this.getActivity().findViewById(R.id.transferNewInput_reserve);
		vPb	= (ProgressBar) this.getActivity().findViewById(R.id.transferNewInput_loading);
		
		vScanner.setOnClickListener(new Clicks());
		vProdname.setOnClickListener(new Clicks());
		
		onTitle();
	}
	
	/**
	 * Scan opens CaptureActivity for a result. Tapping the name opens SelectProduct, reusing the
	 * instance the WindowActivity already holds if there is one. The new instance gets this class
	 * name as CLASS_KEY so it can hand its choice back through setResults.
	 */
	private class Clicks implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if(isDestroy) return;
			removeLoading();
			Fragment fragment;
			Bundle args = new Bundle();
			switch(v.getId()){
				case R.id.transferNewInput_search:
					closeShoftInputMode();
					Intent intent = new Intent();
					intent.setClass(getActivity(), CaptureActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivityForResult(intent, _RESULT_SCANNER);
					break;
				case R.id.transferNewInput_prodname:
					closeShoftInputMode();
					if(((WindowActivity) getActivity()).hasFragment("SelectProduct")){
						fragment = ((WindowActivity) getActivity()).getFragment("SelectProduct");
					}else{
						args.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", getClassName());
						args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectProduct");
						fragment = new SelectProduct();
						fragment.setArguments(args);
					}
					((WindowActivity) getActivity()).showFragment(fragment, false);
					break;
			}
		}
	}
	
	/**
	 * Edit mode pre-fills the form. The code field's tag holds the confirmed code, and the name
	 * field's tag holds prodsn. A negative PARAMS_RESERVE means the stock is unknown: -1 starts a
	 * server query, while 12.5 is shown directly.
	 */
	private void initInput(){
		if((getArguments().containsKey(PARAMS_EDIT))
				&& (getArguments().getBoolean(PARAMS_EDIT))){
			vProdcode.setText(getArguments().getString(PARAMS_PRODCODE));
			vProdcode.setTag(getArguments().getString(PARAMS_PRODCODE));
			
			vProdname.setText(getArguments().getString(PARAMS_PRODNAME));
			vProdname.setTag(getArguments().getString(PARAMS_PRODSN));
			
			//存储库存 加载时 用这种方式取出来
			
			vCount.setTag(getArguments().getDouble(PARAMS_RESERVE));
			// Text comes from a double, so a count of 3 is shown as 3.0.
			vCount.setText(""+getArguments().getDouble(PARAMS_COUNT));
			
			double reserve = getArguments().getDouble(PARAMS_RESERVE);
			if(reserve < 0){
				queryReserve(getArguments().getString(PARAMS_PRODCODE), getArguments().getString(PARAMS_PRODSN));
			}else{
				vReserve.setText(Function.getFormatAmount(reserve));
			}
		}
	}
	
	/**
	 * Schedules queryProduct 500 ms later through mDelay; removeQueryDelayMessage cancels a
	 * pending one.
	 */
	protected void setQueryDelayMessage(){
		setDelayMessage(DELAYRUN_WHAT_QUERY, 500);
	}
	
	protected void removeQueryDelayMessage(){
		removeDelayMessage(DELAYRUN_WHAT_QUERY);
	}
	
	/**
	 * Looks up the typed code with ProductDetail.queryTwo on a worker thread and uses the first
	 * row. On a hit, the code field's tag becomes the code and the name field's tag becomes pd_id
	 * (not prodsn). On a miss, both tags and the name are cleared and a tip is shown.
	 */
	private void queryProduct(){
		if(isDestroy) return;
		new Thread(new Runnable(){
			@Override
			public void run() {
				if(isDestroy) return;
				final String prodcode = vProdcode.getText().toString().trim();
				String name = "";
				String key = "";
				Boolean res = false;
				// The database helper is opened and released around the single query.
				DatabaseHelper dh = getDh();
				List<ContentValues> list = ProductDetail.queryTwo(dh.getDb(), prodcode);
				dbDestory(dh);
				if(list != null && list.size()>0){
					name = list.get(0).getAsString("pd_prodname");
					key = ""+list.get(0).getAsInteger("pd_id");
					res = true;
				}
				final String prodname = name;
				final String prodkey = key;
				final Boolean result = res;
				TransferNewInput.this.getActivity().runOnUiThread(new Runnable(){
					public void run() {
						if(isDestroy) return;
						if(result){
							vProdcode.setTag(prodcode);
							mASP.setTextNoWather(prodcode, true);
							
							vProdname.setText(prodname);
							vProdname.setTag(prodkey);
						}else{
							vProdcode.setTag(null);
							vProdname.setText("");
							vProdname.setTag(null);
							showTips("没有此商品");
						}
					}
				});
			}
		}).start();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * A null prodsn makes queryProductDetail search by code alone.
	 */
	private void getProductByProdcode(String prodcode, String prodsn){
		Bundle args = new Bundle();
		args.putString("prodcode", prodcode);
		args.putString("prodsn", prodsn);
		new ThreadTask(ASYNCTASK_KEY_PRODUCT, args);
	}
	
	/**
	 * Runs on the ThreadTask worker. Exactly one row becomes mDetail. Otherwise an existing
	 * mDetail is cleared, so the UI step sees size 0 and does not fill the fields. With 3 rows,
	 * mDetail is emptied and ThreadTask builds the attribute JSON instead.
	 */
	private void queryProductDetail(String prodcode, String prodsn){
		DatabaseHelper dh = getDh();
		if(prodsn == null){
			mProducts = ProductDetailJoinProductBaseInfo.queryByProdcode(dh.getDb(), prodcode);
		}else{
			mProducts = ProductDetailJoinProductBaseInfo.queryByProdcodeAndProdsn(dh.getDb(), prodcode, prodsn);
		}
		dbDestory(dh);
		if(mProducts != null && mProducts.size() == 1){
			mDetail = mProducts.get(0);
		}else if(mDetail != null){
			mDetail.clear();
		}
	}
	
	/**
	 * 查询出库门店的商品库存
	 */
	private ResultClass queryWarehouse(String prodcode, String prodsn){
		// Starts as success. The result stays true with a null mesg if the fragment is destroyed
		// after the request; ThreadTask then skips parsing.
		ResultClass rc = new ResultClass();
		rc.result = true;
		String submitFail = "获取库存成功";
		String json = null;
		
		Bundle loginInfo = UserAuth.getLoginInfo();
		JSONObject jsonObject = new JSONObject();
		// The request JSON carries app version, login identity, merchant, outgoing store, code and
		// prodsn. Any exception while building it leaves json null, which is reported below as a
		// parse failure.
		int versioncode = Function.getVersionCode(this.getActivity());
		String versionname = Function.getVersionName(this.getActivity());
		try {
			jsonObject.put("appversion", ""+versioncode+"_"+versionname);
			jsonObject.put("appos", "android_pad_food");
			jsonObject.put("oper", loginInfo.getString("user"));
			jsonObject.put("deviceid", loginInfo.getString("deviceid"));
			jsonObject.put("merchantid", loginInfo.getInt("merchantid"));
			jsonObject.put("storeid", mOutStoreId);
			jsonObject.put("prodcode", prodcode);
			jsonObject.put("prodsn", prodsn);
			jsonObject.put("houseid", 2);
			json = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException np){
			np.printStackTrace();
		} catch (IllegalStateException is){
			is.printStackTrace();
		}
		Log.e("TransferNewInput", "queryWarehouse json = "+json);
		if(json != null){
			String action = "QryProdWarehouse";
			// The sign is computed over the unencoded JSON. If UTF-8 encoding throws, the raw JSON
			// is sent instead.
			String sign = Function.getSign(action, json);
			String json_req = json;
			try {
				json_req = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			String urlStr = Function.getHttpGetUrl(action, Ini._API_SERVER_CHAIN, json_req, sign);
			Log.e("TransferNewInput", "queryWarehouse urlStr = "+urlStr);
			// result[0] is the connection status, where "1" means a reply arrived; result[1] is
			// the body.
			String[] result = HttpConnect.httpClientGet(urlStr);
			Log.e("TransferNewInput", "queryWarehouse result = "+Arrays.toString(result));
			if(isDestroy) return rc;
			// This first parse is only logged; the body is parsed again in the success branch.
			Bundle b = JsonParser.parseHttpRes(result[1]);
			Log.e("TransferNewInput", "queryWarehouse b = "+b);
			if(Integer.valueOf(result[0]) != 1){
				rc.result = false;
				rc.mesg = submitFail+"：连接服务器失败。";
			}else{
				Bundle http = JsonParser.parseHttpRes(result[1]);
				int state = http.getInt("state");
				// A state other than 1 is a server-side failure. An empty mesg is replaced by a
				// data-format message.
				if(state != 1){
					rc.result = false;
					rc.mesg = http.getString("mesg");
					rc.mesg = submitFail+"："+(rc.mesg.equals("") ? "数据格式错误" : rc.mesg);
				}else{
					// On success mesg carries the payload, which parseWarehouse reads as a JSON
					// array.
					rc.mesg = http.getString("mesg");
				}
			}
		}else{
			rc.result = false;
			rc.mesg = submitFail+"：数据解析异常。";
		}
		return rc;
	}
	
	/**
	 * Reads wh_amount from the first array element. [{"wh_amount":"12.5"}] gives 12.5. A missing
	 * field, an empty array or malformed JSON gives -1, which the UI shows as "--".
	 */
	private double parseWarehouse(String json){
		double wareHouse = -1;
		try {
			JSONArray jsonArr = new JSONArray(json);
			JSONObject jsonObj = jsonArr.getJSONObject(0);
			if(jsonObj.has("wh_amount")){
				wareHouse = Double.valueOf(""+jsonObj.getString("wh_amount"));
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			wareHouse = -1;
		}
		
		return wareHouse;
	}
	
	/**
	 * Needs both code and prodsn to be non-empty. The progress bar replaces the stock text until
	 * the reserve UI step restores both; confirm reads the stock only once the bar is GONE again.
	 */
	private void queryReserve(String prodcode, String prodsn){
		if(prodcode.equals("") || prodsn.equals("")) return;
		
		vReserve.setVisibility(View.INVISIBLE);
		vPb.setVisibility(View.VISIBLE);
		Bundle args = new Bundle();
		args.putString("prodcode", prodcode);
		args.putString("prodsn", prodsn);
		new ThreadTask(ASYNCTASK_KEY_RESERVE, args);
	}
	
	/**
	 * Opens SelectProductAttr with the attribute JSON. Its choice returns through setResults under
	 * the replace key SelectProductAttr, which repeats the lookup with the chosen prodsn.
	 */
	private void selectSnProduct(String json, String prodcode, String prodsn){
		if(isDestroy) return;
		closeShoftInputMode();
		Bundle args = new Bundle();
		args.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", TransferNewInput.this.getClassName());
		args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectProductAttr");
		args.putString("com.solritro.food.pages.SelectProductAttr.ATTR", json);
		args.putString("com.solritro.food.pages.SelectProductAttr.PRODCODE", prodcode);
		args.putString("com.solritro.food.pages.SelectProductAttr.PRODSN", prodsn);
		Fragment fragment = new SelectProductAttr();
		fragment.setArguments(args);
		((WindowActivity) TransferNewInput.this.getActivity()).showFragment(fragment, false);
	}
	
	/**
	 * A cancelled scan is ignored. A non-empty trimmed "value" extra is put into the code field
	 * and looked up by code alone.
	 */
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		if(isDestroy) return;
		if(resCode == Activity.RESULT_CANCELED) return;
		switch(reqCode){
			case _RESULT_SCANNER:
				String s = "";
				if(data.hasExtra("value")){
					s = data.getStringExtra("value").toString().trim();
				}
				if(s.length() > 0){
					mASP.setTextNoWather(""+s, true);
					getProductByProdcode(s,null);
				}
				break;
		}
	}
	
	//验证单品是否存在
	private boolean ValidCode(){
		if(ArrayListCode != null && ArrayListCode.size() > 0){
			for(int i = 0; i < ArrayListCode.size(); i++){
				if(vProdname.getTag() == null) continue;
				if(ArrayListCode.get(i).equals((String)vProdcode.getTag())) return true; 
			}
		}
		return false;
	}
	
	@Override
	public void onDestroyView() {
		// Set before anything else, so pending worker runnables, UI runnables and handler messages
		// stop at their isDestroy checks.
		isDestroy = true;
		removeQueryDelayMessage();
		if(mProducts != null){
			mProducts.clear();
		}
		if(mDetail != null){
			mDetail.clear();
		}
		super.onDestroyView();
	}
	
	@Override
	public void onBackClick() {
		if(isDestroy) return;
		closeShoftInputMode();
		String backClass = null;
		if(getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY")){
			backClass = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
		}
		
		if(backClass == null || backClass.equals("")){
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		}else{
			Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
			((WindowActivity) getActivity()).showFragment(fragment, true,
					getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
		}
	}

	@Override
	public void onConfirmClick() {
		if(isDestroy) return;
		closeShoftInputMode();
		String mesg = null;
		String backClass = null;
		String count = ""+vCount.getText().toString().trim();
		String reserveStr = ""+vReserve.getText().toString().trim();
		double reserve = 0;
		// Stock stays 0 while the progress bar is showing, so confirming during a pending query
		// fails the stock check.
		if(vPb.getVisibility() == View.GONE && ValidData.validAmount(reserveStr)){
			reserve = Double.valueOf(reserveStr);
		}
		//验证商品编号、数量
		if((vProdcode.getTag() == null) || ((String)vProdcode.getTag()).equals("")){
			mesg = "请先选择商品";
		}else if((vProdname.getText().toString().trim()).equals("")){
			mesg = "请先选择商品";
		}else if(ValidData.validAmount(count) && Double.valueOf(count) <= 0){
			mesg = "请输入大于0的申请数量";
		}else if(!ValidData.validAmount(count)){
			mesg = "请输入正确的数量，最多3位小数";
		}else if(!ValidData.validAmount(reserveStr) || reserve <= 0){
			mesg = "此商品没有剩余库存";
		}else if(Double.valueOf(count) > reserve){
			mesg = "申请数量不能大于库存数量";
		}else if(ValidCode()){
			mesg = "此商品已存在商品列表中";
		}
		
		if(mesg != null){
			mPrompt = new Prompt(getActivity(), vScanner)
					.setSureButton(getResources().getString(R.string.close), null)
					.setText(mesg)
					.show();
		}else{
			if(getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY")){
				backClass = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
			}
			if(backClass != null && !backClass.equals("")){
				Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
				Bundle args = new Bundle();
				args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", 
						getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
				if(getArguments().containsKey(PARAMS_POSITION)){
					args.putInt(PARAMS_POSITION, getArguments().getInt(PARAMS_POSITION));
				}
				args.putString(PARAMS_PRODCODE, (String)vProdcode.getTag());
				args.putString(PARAMS_PRODNAME, vProdname.getText().toString().trim());
				args.putString(PARAMS_PRODSN, vProdname.getTag()==null ? "" : (String)vProdname.getTag());
				args.putDouble(PARAMS_COUNT, Double.valueOf(count));
				args.putString(PARAMS_STORE, "");
				args.putInt(PARAMS_STOREID, mOutStoreId);
				args.putString(PARAMS_STOREADDRESS, "");
				// initInput shows a non-negative PARAMS_RESERVE directly, so a caller that passes
				// this value back in edit mode avoids a new query.
				args.putDouble(PARAMS_RESERVE, reserve);
				((WindowFrameTop.OnWindowFrameTopActionListener) fragment).setResults(args);
				((WindowActivity) getActivity()).showFragment(fragment, true,
						getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
			}
		}
		
	}
	
	@Override
	public void onFinishClick() {
		if(isDestroy) return;
	}
	
	@Override
	public void onCloseClick() {
		if(isDestroy) return;
	}
	
	@Override
	public void onTitle() {
		if(isDestroy) return;
		if((getArguments().containsKey(PARAMS_EDIT))
				&& (getArguments().getBoolean(PARAMS_EDIT))){
			((TextView)getActivity().findViewById(R.id.windowTop_center))
					.setText(getResources().getString(R.string.pickingNew_edit));
		}else{
			((TextView)getActivity().findViewById(R.id.windowTop_center))
					.setText(getResources().getString(R.string.pickingNew_add));
		}
	}

	@Override
	public String getClassName() {
		return TAG;
	}

	@Override
	public void setResults(Bundle bundle) {
		if(isDestroy) return;
		String replace = bundle.getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY");
		if(replace.equals("SelectProduct")){
			vProdcode.setTag(bundle.getString("com.solritro.food.pages.SelectProduct.CODE"));
			mASP.setTextNoWather(bundle.getString("com.solritro.food.pages.SelectProduct.CODE"), true);
			vProdname.setTag(bundle.getString("com.solritro.food.pages.SelectProduct.SN"));
			vProdname.setText(bundle.getString("com.solritro.food.pages.SelectProduct.NAME"));
			queryReserve(bundle.getString("com.solritro.food.pages.SelectProduct.CODE"),
					bundle.getString("com.solritro.food.pages.SelectProduct.SN"));
		}else if(replace.equals("SelectProductAttr")){
			String prodcode = bundle.getString("com.solritro.food.pages.SelectProductAttr.PRODCODE");
			String prodsn = bundle.getString("com.solritro.food.pages.SelectProductAttr.PRODSN");
			getProductByProdcode(prodcode, prodsn);
		}
	}
	
	
	/**
	 * The constructor starts the work immediately, and the object itself is not kept. The worker
	 * fills a ResultClass, then hands it to the UI step. The product branch leaves the attribute
	 * JSON in mesg when several rows match. The reserve branch replaces mesg with the parsed
	 * amount as text, such as 12.5 or -1.0.
	 */
	private class ThreadTask{
		public ThreadTask(final int what, final Bundle args){
			if(isDestroy) return;
			if(TransferNewInput.this.getActivity() == null) return;
			new Thread(new Runnable(){
				@Override
				public void run() {
					if(isDestroy) return;
					if(TransferNewInput.this.getActivity() == null) return;
					ResultClass rc = new ResultClass();
					rc.result = true;
					rc.mesg = null;
					switch(what){
						case ASYNCTASK_KEY_PRODUCT:
							queryProductDetail(args.getString("prodcode"), args.getString("prodsn"));
							if((mProducts != null) && (mProducts.size() > 1)){
								rc.mesg = SelectProductAttr.getAttrJson(mProducts);
							}
							break;
						case ASYNCTASK_KEY_RESERVE:
							//查询库存
							rc = queryWarehouse(args.getString("prodcode"), args.getString("prodsn"));
							if(rc.result && rc.mesg != null){
								rc.mesg = parseWarehouse(rc.mesg)+"";
							}
							break;
					}
					runOnUiThread(what, rc);
				}
			}).start();
		}
		
		/**
		 * On the UI thread the loading view is removed first. Several products open
		 * SelectProductAttr with the first row's code and an empty prodsn. One product fills the
		 * fields and starts the stock query. Zero products change nothing. For stock, a failure, a
		 * non-numeric value or a negative amount shows "--".
		 */
		private void runOnUiThread(final int what, final ResultClass rc){
			if(isDestroy) return;
			TransferNewInput.this.getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(isDestroy) return;
					removeLoading();
					switch(what){
						case ASYNCTASK_KEY_PRODUCT:
							if(rc.mesg != null && mProducts != null && mProducts.size() > 1){//多个商品时跳转到选择规格页面
								selectSnProduct(rc.mesg, mProducts.get(0).getAsString("pd_prodcode"),"");
							}else if(mProducts != null && mProducts.size() > 0
									&& mDetail != null && mDetail.size() > 0){//单个商品时显示并查询库存
								vProdname.setText(mDetail.getAsString("pd_prodname"));
								vProdname.setTag(mDetail.getAsString("pd_prodsn"));
								vProdcode.setTag(mDetail.getAsString("pd_prodcode"));
								queryReserve(mDetail.getAsString("pd_prodcode"), mDetail.getAsString("pd_prodsn"));
							}
							break;
						case ASYNCTASK_KEY_RESERVE:
							if(rc.result){
								if(ValidData.validAmount(""+rc.mesg)){
									double reserve = Double.valueOf(rc.mesg);
									if(reserve >= 0){
										vReserve.setText(Function.getFormatAmount(reserve));
									}else{
										vReserve.setText("--");
									}
								}else{
									vReserve.setText("--");
								}
							}else{
								vReserve.setText("--");
							}
							// Restored after every stock reply so confirm can read the stock
							// again.
							vReserve.setVisibility(View.VISIBLE);
							vPb.setVisibility(View.GONE);
							break;
					}
				}
			});
		}
	}
	
	

	@Override
	public void onAutoSearchProductTextChange(String text) {
		
	}

	@Override
	public void onAutoSearchProductItemSelected(String prodcode) {
		if(isDestroy) return;
		getProductByProdcode(prodcode, null);
	}

	@Override
	public void onAutoSearchElebalanceProductItemSelected(String prodcode) {
		if(isDestroy) return;
		getProductByProdcode(prodcode, null);
	}

	@Override
	public void onAutoSearchProductItemSelected(String prodcode, String prodsn) {
		if(isDestroy) return;
		getProductByProdcode(prodcode, prodsn);
	}

	@Override
	public void onAutoSearchProductError(String mesg) {
		
	}

	@Override
	public void onAutoSearchNoProduct(String prodcode) {
		
	}
}
