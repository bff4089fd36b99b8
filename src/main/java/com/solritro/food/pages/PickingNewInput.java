/*
 * Fragment screen for entering one product line of a picking order: the user identifies a product
 * by typing with auto-search, scanning a barcode, or choosing from a product list screen, and then
 * enters a quantity that is checked against warehouse stock. Lookups run on background threads,
 * mostly through ThreadTask, and their results are posted back to the UI thread. The isDestroy
 * flag is checked at each step so that work finishing after onDestroyView is dropped. The chosen
 * identity is kept in view tags: the code field's tag holds the confirmed product code and the
 * name field's tag holds the sn. When a code matches several records, the fragment opens
 * SelectProductAttr and picks up again in setResults. On confirm, the values are bundled and
 * handed to the calling fragment named in the arguments.
 */
package com.solritro.food.pages;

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

import com.solritro.food.R;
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
import com.solritro.food.pages.ProductDetailJoinProductBaseInfo;
import com.solritro.food.zxing.CaptureActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the window top bar's action listener (back, confirm, title) and as the listener for
 * AutoSearchProduct's selection callbacks.
 */
public class PickingNewInput extends BasicFragment
	implements WindowFrameTop.OnWindowFrameTopActionListener, AutoSearchProduct.OnAutoSearchProductListener {
	public static final String TAG = "PickingNewInput";
	/**
	 * Request code passed to startActivityForResult for the scanner; onActivityResult only handles
	 * results carrying this code.
	 */
	public static final int _RESULT_SCANNER = 2;
	public static int PAGE_WIDTH = 615;
	
	public static final String PARAMS_EDIT = "com.solritro.food.pages.PickingNewInput.EDIT";
	public static final String PARAMS_RESERVE = "com.solritro.food.pages.PickingNewInput.RESERVE";
	public static final String PARAMS_POSITION = "com.solritro.food.pages.PickingNewInput.POSITION";
	public static final String PARAMS_PRODNAME ="com.solritro.food.pages.PickingNewInput.PRODNAME";
	public static final String PARAMS_PRODCODE ="com.solritro.food.pages.PickingNewInput.PRODCODE";
	public static final String PARAMS_PRODSN ="com.solritro.food.pages.PickingNewInput.PRODSN";
	public static final String PARAMS_INSHOP ="com.solritro.food.pages.PickingNewInput.INSHOP";
	public static final String PARAMS_COUNT ="com.solritro.food.pages.PickingNewInput.COUNT";
	public static final String PARAMS_STORE ="com.solritro.food.pages.PickingNewInput.STORE";
	public static final String PARAMS_STOREID ="com.solritro.food.pages.PickingNewInput.STOREID";
	public static final String PARAMS_STOREADDRESS = "com.solritro.food.pages.SelectShops.STOREADDRESS";
	private EditText vProdcode;
	private EditText vProdname;
	private EditText vCount;
	private Button vScanner;
	private TextView vReserve;
	private ProgressBar vPb;
	private AutoSearchProduct mASP;
	
	/**
	 * Read from PARAMS_STOREID at start; sent as storeid in the warehouse request and returned to
	 * the caller on confirm.
	 */
	private int mOutStoreId;
	
	private static final int ASYNCTASK_KEY_PRODUCT  = 1;
	private static final int ASYNCTASK_KEY_RESERVE  = 2;
	/**
	 * Optional list of entries already chosen by the caller; ValidCode compares the name field's
	 * tag against it to reject duplicates.
	 */
	private ArrayList<String> ArrayListCode;
	
	private static final int DELAYRUN_WHAT_QUERY = 1;
	/**
	 * The handler runs queryProduct when a DELAYRUN_WHAT_QUERY message arrives, and does nothing
	 * once the view is destroyed.
	 */
	private void initDelay(){
		mDelay = new Handler() {
			public void handleMessage(Message msg) {
				if (!isDestroy) {
					switch (msg.what) {
					case DELAYRUN_WHAT_QUERY: queryProduct();   	break;
					}
				}
			}
		};
	}

	/**
	 * Last result of queryProductDetail, written on a worker thread and read by the UI callback
	 * that follows it.
	 */
	private List<ContentValues> mProducts;
	/**
	 * Holds the single matching row, and only when exactly one row matched; otherwise it is
	 * cleared, so the UI callback uses size() > 0 to tell the two cases apart.
	 */
	private ContentValues mDetail;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.picking_new_input, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		// A store id is required; without one the hosting activity is finished.
		if(getArguments() != null && getArguments().containsKey(PARAMS_STOREID)){
			mOutStoreId = getArguments().getInt(PARAMS_STOREID);
		}else{
			getActivity().finish();
		}
		if(getArguments().containsKey("ArrayListCode")){
			ArrayListCode=getArguments().getStringArrayList("ArrayListCode");
		}else{
			ArrayListCode=null;
		}

		// Order matters: the views must exist before initInput fills them and before
		// AutoSearchProduct attaches to the code field.
		initDelay();
		initView();
		initInput();
		// AutoSearchProduct watches the code field and reports selections through the onAutoSearch
		// callbacks further down.
		mASP = new AutoSearchProduct(getActivity(), vProdcode);
		mASP.setListener(this);
	}
	
	private void initView(){
		vProdcode = (EditText)getActivity().findViewById(R.id.pickingNewInput_prodcode);
		vProdname = (EditText)getActivity().findViewById(R.id.pickingNewInput_prodname);
		vCount = (EditText)getActivity().findViewById(R.id.pickingNewInput_count);
		vScanner = (Button)getActivity().findViewById(R.id.pickingNewInput_search);
		vReserve = (TextView)getActivity().findViewById(R.id.pickingNewInput_reserve);
		vPb = (ProgressBar)getActivity().findViewById(R.id.pickingNewInput_loading);

		vScanner.setOnClickListener(new Clicks());
		vProdname.setOnClickListener(new Clicks());

		onTitle();		
	}
	
	private void initInput(){
		// Edit mode pre-fills the fields and sets both tags, so confirming works without choosing
		// the product again.
		if(getArguments().containsKey(PARAMS_EDIT) && getArguments().getBoolean(PARAMS_EDIT)){
			vProdcode.setText(getArguments().getString(PARAMS_PRODCODE));
			vProdcode.setTag(getArguments().getString(PARAMS_PRODCODE));
			vProdname.setText(getArguments().getString(PARAMS_PRODNAME));
			vProdname.setTag(getArguments().getString(PARAMS_PRODSN));
			vCount.setText(Function.getFormatAmount(getArguments().getDouble(PARAMS_COUNT)));
			
			double reserve = getArguments().getDouble(PARAMS_RESERVE);
			// A negative reserve marks stock as unknown and triggers a fetch. For example, -1
			// starts queryReserve, while 12.5 is formatted and shown directly.
			if(reserve < 0){
				queryReserve(getArguments().getString(PARAMS_PRODCODE), getArguments().getString(PARAMS_PRODSN));
			}else{
				vReserve.setText(Function.getFormatAmount(reserve));
			}
		}
	}

	
	/**
	 * Posts DELAYRUN_WHAT_QUERY so that queryProduct runs 500 ms later; removeQueryDelayMessage
	 * cancels a message that is still pending.
	 */
	protected void setQueryDelayMessage() {
		setDelayMessage(DELAYRUN_WHAT_QUERY, 500);
	}
	
	protected void removeQueryDelayMessage() {
		removeDelayMessage(DELAYRUN_WHAT_QUERY);
	}
	/**
	 * Looks up the typed code in the local database with ProductDetail.queryTwo on a worker thread
	 * and uses only the first row. On the UI thread it then either fills the name and tags or
	 * clears them and shows a tip.
	 */
	private void queryProduct() {
		if (!isDestroy) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (!isDestroy) {
						String prodcode = vProdcode.getText().toString().trim();
						String prodname = "";
						String prodkey = "";
						Boolean result = false;
						
						//数据库查询
						final DatabaseHelper dh = getDh();
						List<ContentValues> list = ProductDetail.queryTwo(dh.getDb(), prodcode);
						// The database helper is released before the UI is updated, so the UI
						// runnable works only with the copied strings.
						dbDestory(dh);
						
						if(list != null && list.size() > 0) {
							prodname = list.get(0).getAsString("pd_prodname");
							// On this path the name field's tag receives pd_id rather than an sn;
							// ValidCode and the confirm bundle read whatever value that tag holds.
							prodkey = list.get(0).getAsInteger("pd_id") + "";
							result = true;
						}
						final String prodname2 = prodname;
						final String prodkey2  = prodkey;
						final Boolean result2  = result;
						
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (!isDestroy) {
									if(result2) {
										vProdcode.setTag(prodcode);
										
										// Rewrites the code field through AutoSearchProduct's
										// setTextNoWather with true instead of calling setText
										// directly.
										mASP.setTextNoWather(prodcode, true);
										vProdname.setText(prodname2);
										vProdname.setTag(prodkey2);
									} else {
										vProdcode.setTag(null);
										
										vProdname.setText("");
										vProdname.setTag(null);
										showTips("没有此商品");
									}
								}
							}
						});						

					}
				}
			}).start();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Starts a ThreadTask product lookup. A null prodsn means the lookup matches by code alone,
	 * which may return several rows.
	 */
	private void getProductByProdcode(String prodcode, String prodsn){
		Bundle args = new Bundle();
		args.putString("prodcode", prodcode);
		args.putString("prodsn", prodsn);
		new ThreadTask(ASYNCTASK_KEY_PRODUCT, args);
	}

	/**
	 * Runs on the worker thread and picks the query by whether prodsn is null. With one row,
	 * mDetail becomes that row. With zero or, say, three rows, mDetail is cleared, and three rows
	 * lead ThreadTask to build attribute JSON for the selection screen.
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
	 * Builds a signed JSON request with the login info, store and product, sends it as an HTTP
	 * GET, and reports the outcome in a ResultClass. On success, mesg holds the server's mesg
	 * field, which parseWarehouse reads as a JSON array.
	 */
	private ResultClass queryWarehouse(String prodcode, String prodsn){
		ResultClass rc = new ResultClass();
		// Starts as success; only the failure branches below set it to false.
		rc.result = true;
		
		String act = "QryProdWarehouse";
		String json = null;
		String urlStr = null;
		String[] result;
		String submitFail = "获取库存成功";
		
		Bundle InfoBundle=UserAuth.getLoginInfo();
		JSONObject jsonObject = new JSONObject();
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		try {
			jsonObject.put("appversion", versioncode + "_" + versionname);
			jsonObject.put("appos", "android_pad_food");
			jsonObject.put("oper", InfoBundle.getString("user"));
			jsonObject.put("deviceid", InfoBundle.getString("deviceid"));
			jsonObject.put("merchantid", InfoBundle.getInt("merchantid"));
			jsonObject.put("storeid", mOutStoreId);
			jsonObject.put("prodcode", prodcode);
			jsonObject.put("prodsn", prodsn);
			jsonObject.put("houseid", 2);
			json = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
		} catch(NullPointerException np){
			np.printStackTrace();
			json = null;
		} catch(IllegalStateException is){
			is.printStackTrace();
			json = null;
		}		
		Log.e(TAG, "queryWarehouse json = " + json);

		if(json != null) {
			// The signature is computed over the raw JSON, so it has to be taken before URL
			// encoding changes the string.
			String sign = Function.getSign(act, json);
			try {
				// If encoding throws, the unencoded JSON is still used to build the URL.
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
			Log.e(TAG, "queryWarehouse urlStr = " + urlStr);
			
			result = HttpConnect.httpClientGet(urlStr);
			Log.e(TAG, "queryWarehouse result = " + Arrays.toString(result));
			
			if(!isDestroy){
				Bundle b = JsonParser.parseHttpRes(result[1]);
				Log.e(TAG, "queryWarehouse b = " + b);
				
				// result[0] is the connection status, where 1 counts as reached, and result[1] is
				// the response body given to JsonParser.
				if(Integer.valueOf(result[0]) != 1){
					rc.result = false;
					rc.mesg = submitFail + "：连接服务器失败。";
				}else{
					Bundle httpRes = JsonParser.parseHttpRes(result[1]);
					int state = httpRes.getInt("state");
					// A parsed state other than 1 is a server-side failure; an empty server
					// message is replaced by a fixed fallback text.
					if(state != 1){ //请求数据失败
						rc.result = false;
						String ex = httpRes.getString("mesg");
						rc.mesg = submitFail + "：" + (ex.equals("") ? "数据格式错误" : ex);
					}else{
						Log.d(TAG, "queryWarehouse mesg = " + httpRes.getString("mesg"));
						rc.mesg = httpRes.getString("mesg");
					}
				}
			}
		}else{
			rc.result = false;
			rc.mesg = submitFail + "：数据解析异常。";
		}
		
		return rc;
	}
	
	/**
	 * Reads wh_amount from the first element of a JSON array, and returns -1 whenever it cannot.
	 * For example, [{"wh_amount":8.5}] gives 8.5, while [{}], [] and unparsable text all give -1.
	 */
	private double parseWarehouse(String json){
		double wareHouse = -1;
		try {
			JSONArray jsonArr = new JSONArray(json);
			JSONObject jsonObj = jsonArr.getJSONObject(0);
			if(jsonObj.has("wh_amount"))
				wareHouse = Double.valueOf(jsonObj.getDouble("wh_amount")+"");
		} catch (JSONException e) {
			e.printStackTrace();
			wareHouse = -1;
		} catch (NullPointerException np) {
			np.printStackTrace();
			wareHouse = -1;
		}
		
		return wareHouse;
	}
	
	
	/**
	 * Skips the request when the code or the sn is empty. Otherwise it swaps the stock text for
	 * the progress bar until the ThreadTask callback restores them.
	 */
	private void queryReserve(final String prodcode, final String prodsn){
		if(prodcode.equals("") || prodsn.equals("")){
			return;
		}
		vReserve.setVisibility(View.INVISIBLE);
		vPb.setVisibility(View.VISIBLE);

		Bundle args = new Bundle();
		args.putString("prodcode", prodcode);
		args.putString("prodsn", prodsn);
		new ThreadTask(ASYNCTASK_KEY_RESERVE, args);
	}
	
	/**
	 * Opens SelectProductAttr with the attribute JSON. Its replace key, SelectProductAttr, is what
	 * setResults uses to route the choice back into a new lookup.
	 */
	private void selectSnProduct(String json, final String prodcode, final String prodsn){
		if(!isDestroy){
			closeShoftInputMode();
			
			Bundle args = new Bundle();
			args.putString(WindowActivity.PARAMS_CLASS_KEY, getClassName());
			args.putString(WindowActivity.PARAMS_CLASS_REPLACE_KEY, "SelectProductAttr");
			args.putString(SelectProductAttr.PARAMS_ATTR, json);
			args.putString(SelectProductAttr.PARAMS_PRODCODE, prodcode);
			args.putString(SelectProductAttr.PARAMS_PRODSN, prodsn);
			
			Fragment fragment = new SelectProductAttr();
			fragment.setArguments(args);
			((WindowActivity)getActivity()).showFragment(fragment, false);
		}
	}
	/**
	 * A scan result carries the code in the "value" extra. A non-empty code is written into the
	 * field and then looked up by code only.
	 */
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		if(!isDestroy){
			if(resCode != getActivity().RESULT_CANCELED) {
				 switch (reqCode) {
				 case _RESULT_SCANNER:
					String s = data.hasExtra("value") ? data.getStringExtra("value").trim() : "";
					if(s.length() > 0) {
						
						mASP.setTextNoWather(s+"",true);
						
						getProductByProdcode(s, null);
					}
					break;
				}
			}
		}
	}
	/**
	 * Returns true only when the name field's tag equals an entry in ArrayListCode; a null or
	 * empty list, or a null tag, gives false.
	 */
	private boolean ValidCode(){
		if(ArrayListCode==null||ArrayListCode.size()<=0){ 
			return false; 
		}else{
			for(int i=0;i<ArrayListCode.size();++i){
				if(vProdname.getTag()!=null&&ArrayListCode.get(i).equals((String)vProdname.getTag())){
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * isDestroy is set first so that running threads and queued UI runnables discard their
	 * results; the pending delayed query is also cancelled.
	 */
	@Override
	public void onDestroyView() {
		isDestroy = true;
		removeQueryDelayMessage();
		if(mProducts != null)
			mProducts.clear();
		if(mDetail != null)
			mDetail.clear();
		super.onDestroyView();
	}

	/**
	 * Returns to the calling fragment named in PARAMS_CLASS_KEY, passing the replace key along.
	 * With no caller named, it finishes the activity with an exit animation.
	 */
	@Override
	public void onBackClick() {
		if(!isDestroy){
			closeShoftInputMode();
			String backClass = null;
			if(getArguments().containsKey(WindowActivity.PARAMS_CLASS_KEY)){
				backClass = getArguments().getString(WindowActivity.PARAMS_CLASS_KEY);
			}
			if(backClass != null && !backClass.equals("")){
				Fragment fragment = ((WindowActivity)getActivity()).getFragment(backClass);
				((WindowActivity)getActivity()).showFragment(
						fragment, true, 
						getArguments().getString(WindowActivity.PARAMS_CLASS_REPLACE_KEY));
			}else{
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.goout_right);
			}
		}
	}

	/**
	 * Checks run in order and the first failing one sets the message. When any check fails, a
	 * prompt is shown and nothing is returned.
	 */
	@Override
	public void onConfirmClick() {
		if(!isDestroy){
			closeShoftInputMode();
			
			String mesg = null;
			String backClass = null;
			String count = "" + vCount.getText().toString().trim();
			String reserveStr = "" + vReserve.getText().toString().trim();
			double reserve = 0;
			// Stock is read only after loading has finished, meaning the progress bar is GONE. For
			// example, the text "--" fails validAmount, so reserve stays 0 and the no-stock
			// message appears.
			if(vPb.getVisibility() == View.GONE && ValidData.validAmount(reserveStr)){
				reserve = Double.valueOf(reserveStr);
			}
			if(vProdcode.getTag() == null || ((String)vProdcode.getTag()).equals("")){
				mesg = "请先选择商品";
			}else if(vProdname.getText().toString().trim().equals("")){
				mesg = "请先选择商品";
			}else if(!ValidData.validAmount(count)){
				mesg = "请输入正确的数量，最多3位小数";
			}else if(Double.valueOf(count) <= 0){
				mesg = "请输入大于0的配送数量";
			}else if(!ValidData.validAmount(reserveStr) || reserve <= 0){
				mesg = "此商品没有剩余库存";
			}else if(Double.valueOf(count) > reserve){
				mesg = "配送数量不能大于库存数量";
			}else if(ValidCode()){
				mesg = "此商品已存在商品列表中";
			}
			
			
			if(mesg != null){
				mPrompt = new Prompt(
					getActivity(), 
					vScanner)
					.setSureButton(getResources().getString(R.string.close), null)
					.setText(mesg).show();
			}else{
				// A valid entry is returned only when a calling fragment is named; its setResults
				// receives the bundle before that fragment is shown.
				if(getArguments().containsKey(WindowActivity.PARAMS_CLASS_KEY)){
					backClass = getArguments().getString(WindowActivity.PARAMS_CLASS_KEY);
				}
				if(backClass != null && !backClass.equals("")){
					Fragment fragment = ((WindowActivity)getActivity()).getFragment(backClass);
					Bundle args = new Bundle();
					args.putString(
						WindowActivity.PARAMS_CLASS_REPLACE_KEY, 
						getArguments().getString(WindowActivity.PARAMS_CLASS_REPLACE_KEY));
					// The position is passed back unchanged so the caller can match the result to
					// the row that was edited.
					if(getArguments().containsKey(PARAMS_POSITION))
						args.putInt(
							PARAMS_POSITION, 
							getArguments().getInt(PARAMS_POSITION));
					
					args.putString(
							PARAMS_PRODCODE, 
							(String)vProdcode.getTag());
					args.putString(
							PARAMS_PRODNAME, 
							vProdname.getText().toString().trim());
					args.putString(
							PARAMS_PRODSN, 
							vProdname.getTag() != null ? (String)vProdname.getTag() : "");
					args.putDouble(
							PARAMS_COUNT, 
							Double.valueOf(count));
					// Store name and store address are always returned as empty strings; only the
					// store id carries a value.
					args.putString(
							PARAMS_STORE, 
							"");
					args.putInt(
							PARAMS_STOREID,
							mOutStoreId);
					args.putString(
							PARAMS_STOREADDRESS,
							"");
					args.putDouble(
							PARAMS_RESERVE,
							reserve);
					
					((WindowFrameTop.OnWindowFrameTopActionListener)fragment).setResults(args);
					((WindowActivity)getActivity()).showFragment(
							fragment, true, 
							getArguments().getString(WindowActivity.PARAMS_CLASS_REPLACE_KEY));
				}
			}
		}
	}

	@Override
	public void onFinishClick() {}

	@Override
	public void onCloseClick() {}

	@Override
	public void onTitle() {
		if(!isDestroy){
			if(getArguments().containsKey(PARAMS_EDIT) && getArguments().getBoolean(PARAMS_EDIT)){
				((TextView)getActivity().findViewById(R.id.windowTop_center))
					.setText(getResources().getString(R.string.pickingNew_edit));
			}else{
				((TextView)getActivity().findViewById(R.id.windowTop_center))
					.setText(getResources().getString(R.string.pickingNew_add));
			}
		}
	}

	@Override
	public String getClassName() {
		return TAG;
	}

	/**
	 * Routes by the replace key. From SelectProduct, the code, sn and name arrive directly and
	 * only the stock is fetched. From SelectProductAttr, the chosen code and sn go through a new
	 * product lookup.
	 */
	@Override
	public void setResults(Bundle bundle) {
		if(!isDestroy){
			String replace = bundle.getString(WindowActivity.PARAMS_CLASS_REPLACE_KEY);
			if(replace.equals("SelectProduct")){
				vProdcode.setTag(bundle.getString("com.solritro.food.pages.SelectProduct.CODE"));
				mASP.setTextNoWather(bundle.getString("com.solritro.food.pages.SelectProduct.CODE"),true);

				vProdname.setTag(bundle.getString("com.solritro.food.pages.SelectProduct.SN"));
				vProdname.setText(bundle.getString("com.solritro.food.pages.SelectProduct.NAME"));
				queryReserve(bundle.getString("com.solritro.food.pages.SelectProduct.CODE"), bundle.getString("com.solritro.food.pages.SelectProduct.SN"));				
			}else if(replace.equals("SelectProductAttr")){
				String prodcode = bundle.getString(SelectProductAttr.PARAMS_PRODCODE);
				String prodsn = bundle.getString(SelectProductAttr.PARAMS_PRODSN);
				
				getProductByProdcode(prodcode, prodsn);
			}
		}
	}


	////////////////////////////////////////////////////////////
	// 后台任务
	// 1 : queryProductDetail - 查询商品
	// 2 : queryWarehouse - 仓库库存
	////////////////////////////////////////////////////////////
	private class ThreadTask{
		/**
		 * Creating an instance starts the work at once: the worker runs the query selected by
		 * what, and then hands a ResultClass to the UI thread.
		 */
		public ThreadTask(final int what, final Bundle args){
			if(!isDestroy && getActivity() != null){
				new Thread(new Runnable() {
					@Override
					public void run() {
						if(!isDestroy && getActivity() != null){
							ResultClass rc = new ResultClass();
							rc.result = true;
							rc.mesg = null;
							
							switch(what){
							case ASYNCTASK_KEY_PRODUCT:
								queryProductDetail(args.getString("prodcode"), args.getString("prodsn"));
								// Several rows mean the user must choose one, so their attributes
								// are packed into JSON for SelectProductAttr.
								if(mProducts != null && mProducts.size() > 1){
									rc.mesg = SelectProductAttr.getAttrJson(mProducts);
								}
								break;
							case ASYNCTASK_KEY_RESERVE:
								rc = queryWarehouse(args.getString("prodcode"), args.getString("prodsn"));
								if(rc.result){
									// mesg is replaced by the parsed amount as text, for example
									// "8.5", or "-1.0" when parsing failed.
									rc.mesg = "" + parseWarehouse(rc.mesg);
								}
								break;
							}
							runOnUiThread(what, rc);
						}
					}
				}).start();
			}
		}
		
		/**
		 * With several rows, this opens the attribute selection using the first row's code. With
		 * one row, it fills the fields and fetches stock. With no rows, the fields stay as they
		 * are.
		 */
		private void runOnUiThread(final int what, final ResultClass rc){
			if(!isDestroy){
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(!isDestroy && getActivity() != null){
							removeLoading();
							switch(what){
							case ASYNCTASK_KEY_PRODUCT:
								if(rc.mesg != null && mProducts != null && mProducts.size() > 1){
									selectSnProduct(
										rc.mesg, 
										mProducts.get(0).getAsString("pd_prodcode"), "");
								}else if(mProducts != null && mProducts.size() > 0 && mDetail != null && mDetail.size() > 0){
									vProdname.setText(mDetail.getAsString("pd_prodname"));
									vProdname.setTag(mDetail.getAsString("pd_prodsn"));
									vProdcode.setTag(mDetail.getAsString("pd_prodcode"));
									queryReserve(mDetail.getAsString("pd_prodcode"), mDetail.getAsString("pd_prodsn"));
								}
								break;
							case ASYNCTASK_KEY_RESERVE:
								if(rc.result){
									if(ValidData.validAmount("" + rc.mesg)){
										double reserve = Double.valueOf(rc.mesg);
										// The -1 sentinel from parseWarehouse, or any negative
										// amount, is shown as "--", which onConfirmClick then
										// treats as no stock.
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
								// Hiding the progress bar here is what allows onConfirmClick to
								// trust the stock text.
								vReserve.setVisibility(View.VISIBLE);
								vPb.setVisibility(View.GONE);
								break;
							}
						}
					}
				});
			}
		}
	}


	////////////////////////////////////////////////////////////
	// AutoSearchProduct 回调
	////////////////////////////////////////////////////////////
	@Override
	public void onAutoSearchProductItemSelected(String str) {
		// Each auto-search selection starts a product lookup, by code alone or with the sn when
		// the callback supplies one.
		if(!isDestroy){
			getProductByProdcode(str, null);
		}
	}

	@Override
	public void onAutoSearchElebalanceProductItemSelected(String prodcode) {
		if(!isDestroy){
			getProductByProdcode(prodcode, null);
		}
	}

	@Override
	public void onAutoSearchProductItemSelected(String prodcode, String prodsn) {
		if(!isDestroy){
			getProductByProdcode(prodcode, prodsn);
		}
	}

	@Override
	public void onAutoSearchProductTextChange(String str) {}

	@Override
	public void onAutoSearchNoProduct(String str) {}

	@Override
	public void onAutoSearchProductError(String str) {}

	/////////////////////////////////////////////
	// private clicks
	/////////////////////////////////////////////
	private class Clicks implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Tapping the name field opens SelectProduct, and tapping the search button starts the
			// barcode scanner for a result.
			if(!isDestroy){
				removeLoading();
				Bundle args = new Bundle();
				switch (v.getId()) {
				case R.id.pickingNewInput_prodname:
					closeShoftInputMode();
					
					Fragment fragment;
					// A SelectProduct fragment the activity already holds is reused with its
					// earlier arguments; a new one gets keys that route its result back to
					// setResults here.
					if(((WindowActivity)getActivity()).hasFragment("SelectProduct")){
						fragment = ((WindowActivity)getActivity()).getFragment("SelectProduct");
					}else{
						args.putString(WindowActivity.PARAMS_CLASS_KEY, getClassName());
						args.putString(WindowActivity.PARAMS_CLASS_REPLACE_KEY, "SelectProduct");
						
						fragment = new SelectProduct();
						fragment.setArguments(args);
					}
					((WindowActivity)getActivity()).showFragment(fragment, false);
					break;
				case R.id.pickingNewInput_search:
					closeShoftInputMode();
					
					Intent intent = new Intent();
					intent.setClass(
						getActivity(), 
						CaptureActivity.class);
					// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing scanner activity to the
					// front instead of stacking a new one.
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivityForResult(intent, _RESULT_SCANNER);
					break;
				}
			}
		}
	}
}
