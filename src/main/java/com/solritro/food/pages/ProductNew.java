/*
 * Runs the Android screen that creates a new product and saves it first on the server, then in the
 * local database. The user enters a barcode, a name, a category, a unit, a fixed price and
 * wholesale settings, and the category and unit arrive back from picker fragments through
 * setResults. On confirmation, a worker thread rejects barcodes that carry an enabled label-scale
 * prefix, then sends an "addProd" request. When the server accepts it, the thread writes the
 * product code and serial number the server returned into four local tables inside one
 * transaction. Each callback and thread step checks the shared isDestroy flag, so work that
 * finishes after the view is gone is dropped.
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
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.solritro.food.pages.lib.Fixprice;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.PageFunction;
import com.solritro.food.pages.lib.ParseStoreElebalance;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.lib.SaleWhole;
import com.solritro.food.pages.sql.Barcodes;
import com.solritro.food.pages.sql.ProductAttr;
import com.solritro.food.pages.sql.ProductBaseInfo;
import com.solritro.food.pages.sql.ProductDetail;
import com.solritro.food.pages.sql.StoreElebalance;
import com.solritro.food.pages.sql.TradeConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductNew extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {

	/**
	 * Also returned by getClassName and sent to pickers as CLASS_KEY, so they know which fragment
	 * to return their results to.
	 */
	public static final String TAG							= "ProductNew";
	/**
	 * ThreadTask uses these keys to choose both its background branch and its UI-thread result
	 * handling.
	 */
	private static final int ASYNCTASK_KEY_INIT				= 1;
	private static final int ASYNCTASK_KEY_CONFIRM			= 2;
	/**
	 * Set to true in the result bundle that success() hands back to the caller.
	 */
	public static final String PARAMS_CONFIRM				= "com.solritro.food.pages.ProductNew.CONFIRM";
	/**
	 * Used both ways: as an incoming argument that prefills the barcode field, and as the outgoing
	 * key that carries newBarcode back in success().
	 */
	public static String PARAMS_PRODCODE					= "com.solritro.food.pages.ProductNew.PRODCODE";	//条码
	public static String PARAMS_PRODNAME					= "com.solritro.food.pages.ProductNew.PRODNAME";	//商品名称
	public static String[] LEVELS_NAME						= {"一级", "二级", "三级",};
	public static int PAGE_WIDTH							= 615;
	public static final int DIFF_MOST						= 3;
	private EditText productcode;				//商品条码
	private EditText vProdname;					//商品名称
	private EditText vProdtype;					//商品分类
	private EditText vUnit;						//商品单位
	private Fixprice mFixprice;
	private SaleWhole mSaleWhole;
	private TextWatcher mBarcodeWather;			//条码输入监听
	/**
	 * Parallel to mTypeIds, with one slot per category level; setProductType shows only the
	 * leading levels whose ids are not negative.
	 */
	private String[] mTypeNames			= new String[]{"", "", ""};	//分类名称
	/**
	 * -1 marks an unselected level; setProductType reads the deepest non-negative id as the
	 * category id.
	 */
	private int[] mTypeIds					= new int[]{-1, -1, -1};		//分类ID
	/**
	 * Filled from the server's PD_PRODCODE in newProduct, before the local save, and returned to
	 * the caller by success().
	 */
	private String newBarcode					= "";						//生成的新条码
	/**
	 * An opaque string received from SelectUnit and passed back to it unchanged the next time it
	 * opens.
	 */
	private String units									= "";
	private List<ContentValues> mList;	//数据列表
	/**
	 * Filled by queryTradTemplate on the init thread.
	 */
	private List<ContentValues> mTemplate;			//交易模板
	
	private static final int DELAYRUN_TIME_DEFAULT	= 100;
	private static final int DELAYRUN_WHAT_INIT			= 1;
	/**
	 * The handler defers the database init: onActivityCreated asks for DELAYRUN_WHAT_INIT after
	 * 100 ms through setDelayMessage, and on arrival this handler starts the init ThreadTask.
	 */
	private void initDelay() {
		mDelay = new Handler() {
			public void handleMessage(Message msg) {
				// The message can arrive after onDestroyView, so it is ignored once the view is
				// gone.
				if (isDestroy || getActivity() == null) {
					return;
				}
				switch (msg.what) {
				case DELAYRUN_WHAT_INIT:
					new ThreadTask(ASYNCTASK_KEY_INIT, null);
					break;
				default:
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
		return inflater.inflate(R.layout.product_new, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onDestroyView sets the flag to true, so it must be cleared again whenever a new view is
		// built.
		isDestroy					= false;
		initDelay();
		// initView must run before the arguments are applied, because it looks up the EditTexts
		// and attaches the barcode watcher; a prefilled barcode therefore also passes through that
		// watcher.
		initView();
		
		if (getArguments() != null) {
			if (getArguments().containsKey(PARAMS_PRODCODE)) {
				productcode.setText(getArguments().getString(PARAMS_PRODCODE));
			}
			if (getArguments().containsKey(PARAMS_PRODNAME)) {
				vProdname.setText(getArguments().getString(PARAMS_PRODNAME));
			}
		}
		//价格
		mFixprice			= new Fixprice(getActivity());
		// Fixprice and SaleWhole build their own layouts, which are appended into placeholder
		// containers; confirm and newProduct later read prices and flags from these objects.
		LinearLayout ll			= (LinearLayout) getActivity().findViewById(R.id.ProductNew_price);
		ll.addView(mFixprice.getLayout());
		//批发
		mSaleWhole			= new SaleWhole(getActivity());
		ll							= (LinearLayout) getActivity().findViewById(R.id.ProductNew_saleWhole);
		ll.addView(mSaleWhole.getLayout());
		//数据库数据初始化
		setDelayMessage(DELAYRUN_WHAT_INIT, DELAYRUN_TIME_DEFAULT);
	}
	
	/**
	 * Looks up the four input fields from the activity's view tree, gives the category and unit
	 * fields a click handler that opens a picker, and sets the title.
	 */
	private void initView() {
		productcode	= (EditText) getActivity().findViewById(R.id.productNew_productcode);
		vProdname		= (EditText) getActivity().findViewById(R.id.productNew_prodname);
		vProdtype		= (EditText) getActivity().findViewById(R.id.productNew_producttype);
		vUnit				= (EditText) getActivity().findViewById(R.id.productNew_unit);
		
		vProdtype.setOnClickListener(new Clicks());
		vUnit.setOnClickListener(new Clicks());
		iosBarcodeListener();
		onTitle();
	}
	
	/**
	 * Handles scanner input that ends in a line break. For example, "6901234567892\n" trims to
	 * "6901234567892"; the two differ, so the field is replaced with PageFunction.getAllBarcode of
	 * the trimmed code, all of it is selected, and the keyboard closes.
	 */
	private void iosBarcodeListener() {
		mBarcodeWather			= new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				if (isDestroy || getActivity() == null) {
					return;
				}
				String code					= s + "";
				String trimBar			= code;
				String baseBar			= "";
				String allBar				= "";
				// trim removes real line breaks at either end; the replace calls remove the
				// two-character sequences backslash-n and backslash-r.
				trimBar							= trimBar.trim().replace("\\n", "").replace("\\r", "");
				// setText below fires this watcher again; that second pass does nothing only when
				// the new text already equals its trimmed form.
				if (!trimBar.isEmpty() && !code.equals(trimBar)) {
					baseBar								= trimBar;
					allBar								= PageFunction.getAllBarcode(baseBar);
					productcode.setText(allBar);
					// Selecting all makes the next scan replace the old code rather than append to
					// it.
					Selection.selectAll(productcode.getText());
					closeShoftInputMode();
				}
			}
		};
		productcode.addTextChangedListener(mBarcodeWather);
	}
	
	/**
	 * Clears any loading view and closes the keyboard before opening the category or unit picker.
	 */
	private class Clicks implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (isDestroy || getActivity() == null) {
				return;
			}
			removeLoading();
			closeShoftInputMode();
			switch(v.getId()) {
			case R.id.productNew_producttype:	//商品分类 
				goSelectCategory();
				break;
			case R.id.productNew_unit: //单位
				goSelectUnit();
				break;
			}
			
		}
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	

	/**
	 * 插入一条新的商品
	 */
	private ResultClass insertRow(ResultClass resultClass, ContentValues pdCv, ContentValues pbCv, ContentValues bcCv, List<ContentValues> paList, String prodcode, String prodsn, String freshtime) {
		DatabaseHelper dh						= getDh();
		dh.getDb().beginTransaction();
		// newProduct always passes null here, so the add time becomes the current time from
		// Function.getDateTime.
		if (freshtime != null) {
			pdCv.put("pd_freshtime", freshtime);
			pdCv.put("pd_addtime", freshtime);
		} else {
			pdCv.put("pd_addtime", Function.getDateTime(0, null));
		}
		if (!ProductDetail.insert(dh.getDb(), pdCv)) {
			resultClass.result				= false;
			resultClass.mesg					= "新增商品已经保存于云端，本地保存商品信息失败。";
		} else {
			if (freshtime != null) {
				pbCv.put("pb_freshtime", freshtime);
				pbCv.put("pb_addtime", freshtime);
			} else {
				pbCv.put("pb_addtime", Function.getDateTime(0, null));
			}
			if (!ProductBaseInfo.insert(dh.getDb(), pbCv)) {
				resultClass.result			= false;
				resultClass.mesg				= "新增商品已经保存于云端，本地保存商品基础信息失败。";
			} else {
				for (int i = 0; i < paList.size(); i++) {
					// Attribute rows with an empty key or value are skipped; newProduct builds all
					// six rows with empty keys, so that caller inserts no attribute rows.
					if (paList.get(i).getAsString("pa_attrkey").equals("") || paList.get(i).getAsString("pa_attrvalue").equals("")) {
						continue;
					}
					paList.get(i).put("pa_prodcode", prodcode);
					paList.get(i).put("pa_prodsn", prodsn);
					if (freshtime != null) {
						paList.get(i).put("pa_freshtime", freshtime);
						paList.get(i).put("pa_addtime", freshtime);
					} else {
						paList.get(i).put("pa_addtime", Function.getDateTime(0, null));
					}
					if (!ProductAttr.insert(dh.getDb(), paList.get(i))) {
						resultClass.result	= false;
						resultClass.mesg		= "新增商品已经保存于云端，本地保存商品属性信息失败。";
						break;
					}
				}
				// The barcode row is inserted only if no attribute insert failed.
				if (resultClass.result && !Barcodes.insert(dh.getDb(), bcCv)) {
					resultClass.result	= false;
					resultClass.mesg		= "新增商品已经保存于云端，本地保存商品条码信息失败。";
				}
			}
		}
		if (resultClass.result) {
			dh.getDb().setTransactionSuccessful();
		}
		// Without setTransactionSuccessful, endTransaction rolls back everything inserted above.
		dh.getDb().endTransaction();
		dbDestory(dh);
		// The value sets are cleared after use, so callers must not reuse them.
		pdCv.clear();
		pbCv.clear();paList.clear();
		if (bcCv != null) {
			bcCv.clear();
		}
		return resultClass;
	}
	
	/**
	 * 新增商品
	 */
	private ResultClass newProduct() {
		ResultClass resultClass				= new ResultClass();
		resultClass.result						= true;
		resultClass.mesg							= "新增商品成功";
		Bundle loginInfo					= UserAuth.getLoginInfo();
		String paramsJson					= null;			//参数
		JSONObject jsonObject			= new JSONObject();
		Bundle http								= null;
		Bundle b									= null;
		int state									= 0;
		String newProdCode				= "";	//新产生的prodcode
		String newProdSn					= "";	//新产生的prodsn
		String freshtime					= null;
		
		int versionCode					= Function.getVersionCode(getActivity());			//版本号
		String versionName				= Function.getVersionName(getActivity());		//版本描述
		
		//商品条码
		String vBarcode						= productcode.getText().toString().trim();
		//未填写条码时为自编码
		int isdiybarcode						= TradeConfig.VALUE_DIV_BARCODE_NO;
		// An empty barcode marks the product as self-coded: the request then sends an empty
		// prodcode with diyprodcode set to YES, and the server supplies the code.
		if (TextUtils.isEmpty(vBarcode)) {
			isdiybarcode						= TradeConfig.VALUE_DIV_BARCODE_YES;
		}
		//是否固定价格
		Boolean isFixPrice				= !mFixprice.getFixPrice().equals("");
		//单品表数据
		ContentValues pdCv					= ProductDetail.getInsertColumn();
		List<ContentValues> paList	= new ArrayList<ContentValues>();
		pdCv.put("pd_merchantid", loginInfo.getInt("merchantid"));	//商户
		pdCv.put("pd_storeid", loginInfo.getInt("storeid"));				//商铺
		// The tag is set by setProductType; without a selection the category id is 0, and the unit
		// id below follows the same rule.
		int prodtypeid						= vProdtype.getTag() != null ? (Integer) vProdtype.getTag() : 0;
		pdCv.put("pd_prodtype", prodtypeid);					      //商品分类
		int salestatus						= mSaleWhole.getIsSale() ? 1 : 0;
		pdCv.put("pd_sales", salestatus);								//可售状态(0:停售,1:可售)
		pdCv.put("pd_prodname", vProdname.getText().toString().trim());	//商品名称
		pdCv.put("pd_prodcode", vBarcode);								//商品代码(条码)
		pdCv.put("pd_prodsn", "");										//商品唯一序列码
		pdCv.put("pd_valid", 1);										//有效标示
		int unitid							= vUnit.getTag() != null ? (Integer) vUnit.getTag() : 0;
		pdCv.put("pd_unit", unitid);                           				//本品计价单位
		pdCv.put("pd_fixprice", isFixPrice ? 1 : 0);           //是否有固定价格标示(0无价格,1有价格)
		pdCv.put("pd_fixuser", isFixPrice ? loginInfo.getString("user") : "");               //固定价格操作人
		pdCv.put("pd_sellprice", mFixprice.getDoubleFixPrice());									//销售价格
		pdCv.put("pd_discount", mFixprice.getDoubleDiscount());												//结算折扣
		pdCv.put("pd_gift", 0);					    		                    //是否属于赠品
		pdCv.put("pd_cheaptype", 0);		                            //优惠标示
		Boolean isWhole							= mSaleWhole.getIsWhole();
		pdCv.put("pd_whole", isWhole ? 1 : 0);                    //是否允许批发计价
		pdCv.put("pd_wholeprice", mSaleWhole.getDoubleWholePrice());
		pdCv.put("pd_wholeamount", mSaleWhole.getDoubleWholeNum());
		
		//属性
		int MAXRULES							= 6;
		String[] prodattr					= new String[MAXRULES];	//规则值{颜色:蓝色:,尺码:S:,}
		String[] prodcode					= new String[MAXRULES];	//规则id{颜色:1:,尺码:2:,}
		Integer[] ruleids					= new Integer[MAXRULES];	//产品规则的id{颜色:7:,尺码:8:,}
		String[] rulenames				= new String[MAXRULES];	//产品规则的名称{颜色:,尺码:,}
		try {
			for (int i = 0; i < MAXRULES; i ++) {
				prodattr[i]						= "";
				prodcode[i]					= "";
				ruleids[i]					= 0;
				rulenames[i]				= "";
				ContentValues paCv		= ProductAttr.getInsertColumn();
				paCv.put("pa_merchantid", pdCv.getAsInteger("pd_merchantid"));
				paCv.put("pa_storeid", pdCv.getAsInteger("pd_storeid"));
				paCv.put("pa_prodname", pdCv.getAsString("pd_prodname"));
				paCv.put("pa_prodcode", pdCv.getAsString("pd_prodcode"));
				paCv.put("pa_attrkey", "");
				paCv.put("pa_attrvalue", "");
				paCv.put("pa_is_barcode", isdiybarcode);
				paCv.put("pa_valid", ProductAttr.VALUE_VALID_YES);
				paList.add(paCv);
			}
		} catch (StringIndexOutOfBoundsException e) {
			e.printStackTrace();
			Log.d(TAG, "newProduct StringIndexOutOfBoundsException");
			resultClass.result				= false;
			resultClass.mesg					= "新增商品失败(数据异常)";
			return resultClass;
		}
		//商品基础表
		ContentValues pbCv						= ProductBaseInfo.getInsertColumn();
		pbCv.put("pb_merchantid", pdCv.getAsInteger("pd_merchantid"));					//商户
		pbCv.put("pb_storeid", pdCv.getAsInteger("pd_storeid"));								//商铺
		pbCv.put("pb_prodname", pdCv.getAsString("pd_prodname"));							//商品名称
		pbCv.put("pb_prodcode", pdCv.getAsString("pd_prodcode"));							//商品条码
		pbCv.put("pb_prodsn", pdCv.getAsString("pd_prodsn"));							//唯一序列码
		pbCv.put("pb_attrid1", ruleids[0]);	//规则
		pbCv.put("pb_attrid2", ruleids[1]);
		pbCv.put("pb_attrid3", ruleids[2]);
		pbCv.put("pb_attrid4", ruleids[3]);
		pbCv.put("pb_attrid5", ruleids[4]);
		pbCv.put("pb_attrid6", ruleids[5]);
		pbCv.put("pb_attrkey1", rulenames[0]);	//规则
		pbCv.put("pb_attrval1", prodattr[0]);
		pbCv.put("pb_attrkey2", rulenames[1]);
		pbCv.put("pb_attrval2", prodattr[1]);
		pbCv.put("pb_attrkey3", rulenames[2]);
		pbCv.put("pb_attrval3", prodattr[2]);
		pbCv.put("pb_attrkey4", rulenames[3]);
		pbCv.put("pb_attrval4", prodattr[3]);
		pbCv.put("pb_attrkey5", rulenames[4]);
		pbCv.put("pb_attrval5", prodattr[4]);
		pbCv.put("pb_attrkey6", rulenames[5]);
		pbCv.put("pb_attrval6", prodattr[5]);
		pbCv.put("pb_valid", ProductBaseInfo.VALUE_VALID_YES);	//有效标示
		//商品条码表
		ContentValues bcCv						= Barcodes.getInsertColumn();
		bcCv.put("bc_merchantid", pdCv.getAsInteger("pd_merchantid"));					//商户
		bcCv.put("bc_storeid", pdCv.getAsInteger("pd_storeid"));									//商铺
		bcCv.put("bc_prodsn", pdCv.getAsString("pd_prodsn"));										//商品唯一序列码
		bcCv.put("bc_prodcode", pdCv.getAsString("pd_prodcode"));									//商品条码
		bcCv.put("bc_prodname", pdCv.getAsString("pd_prodname"));									//商品名称
		bcCv.put("bc_valid", Barcodes.VALUE_VALID_YES);
		bcCv.put("bc_operuser", loginInfo.getString("user"));
		try {
			jsonObject.put("appversion", versionCode + "_" + versionName);
			jsonObject.put("appos", "android_pad_food");
			jsonObject.put("oper", loginInfo.getString("user"));													//操作员
			jsonObject.put("deviceid", loginInfo.getString("deviceid"));									//设备
			jsonObject.put("merchantid", pdCv.getAsInteger("pd_merchantid"));	//商户号
			jsonObject.put("storeid", pdCv.getAsInteger("pd_storeid"));				//商铺号
			jsonObject.put("tcid", 0);															//分类
			jsonObject.put("prodname", pdCv.getAsString("pd_prodname"));		//商品名称
			jsonObject.put("prodcode", isdiybarcode == TradeConfig.VALUE_DIV_BARCODE_NO ? vBarcode : "");	//商品条码
			jsonObject.put("prodsn", "");	//唯一序列码
			jsonObject.put("valid", 1);																					//有效标示
			jsonObject.put("prodtype", pdCv.getAsInteger("pd_prodtype"));							//商品分类
			jsonObject.put("produnit", pdCv.getAsInteger("pd_unit"));					//产品单位ID
			// A filled slot would be sent as name:value:id:, for example "Color:Blue:1:", while an
			// empty rule name sends "".
			jsonObject.put("prodattr1", rulenames[0].equals("") ? "" : rulenames[0] + ":" + prodattr[0] + ":" + prodcode[0] + ":");//产品参数 (名称:值:id:)
			jsonObject.put("prodattr2", rulenames[1].equals("") ? "" : rulenames[1] + ":" + prodattr[1] + ":" + prodcode[1] + ":");
			jsonObject.put("prodattr3", rulenames[2].equals("") ? "" : rulenames[2] + ":" + prodattr[2] + ":" + prodcode[2] + ":");
			jsonObject.put("prodattr4", rulenames[3].equals("") ? "" : rulenames[3] + ":" + prodattr[3] + ":" + prodcode[3] + ":");
			jsonObject.put("prodattr5", rulenames[4].equals("") ? "" : rulenames[4] + ":" + prodattr[4] + ":" + prodcode[4] + ":");
			jsonObject.put("prodattr6", rulenames[5].equals("") ? "" : rulenames[5] + ":" + prodattr[5] + ":" + prodcode[5] + ":");
			jsonObject.put("exprodattr1", "");//产品唯一参数
			jsonObject.put("exprodattr2", "");
			jsonObject.put("discount", pdCv.getAsDouble("pd_discount")); //结算折扣
			// Sends the price only when pd_fixprice is 1; otherwise it sends an empty string.
			jsonObject.put("sellprice", pdCv.getAsInteger("pd_fixprice") == 1 ? pdCv.getAsDouble("pd_sellprice") : ""); //固定价格
			jsonObject.put("onsale", pdCv.getAsInteger("pd_sales"));	//是否可售
			jsonObject.put("batchsale", pdCv.getAsInteger("pd_whole"));	//是否允许批发
			jsonObject.put("batchprice", pdCv.getAsDouble("pd_wholeprice"));	//批发单价
			jsonObject.put("batchamount", pdCv.getAsDouble("pd_wholeamount"));	//批发件数
			jsonObject.put("diyprodcode", isdiybarcode);//是否自编码
			jsonObject.put("gift", pdCv.getAsInteger("pd_gift"));	//赠品
			jsonObject.put("cheaptype", pdCv.getAsInteger("pd_cheaptype"));	//优惠标示
			paramsJson							= jsonObject.toString();
			Log.e(TAG, "newProduct json = " + paramsJson);
		} catch (JSONException e) {
			e.printStackTrace();
			// A null here leads to the "data parse" failure branch below instead of a request.
			paramsJson						= null;
		}
		if (paramsJson != null) {
			String action						= "addProd";
			// The signature is computed over the raw JSON text, and only afterwards is that text
			// URL-encoded for the query string.
			String sign							= Function.getSign(action, paramsJson);
			try {
				paramsJson					= URLEncoder.encode(paramsJson, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String url								= Function.getHttpGetUrl(action, Ini._API_SERVER_CHAIN, paramsJson, sign);				
			// result[0] is the connection status, where "1" means connected, and result[1] is the
			// response body.
			String[] result						= HttpConnect.httpClientGet(url);
			Log.e(TAG, "newProduct result = "  + Arrays.toString(result));
			// If the fragment was destroyed during the request, the method returns without saving
			// locally, and runOnUiThread then drops the result.
			if (isDestroy || getActivity() == null) {
				return resultClass;
			}
			// This parse is used only for the log line below.
			b										= JsonParser.parseHttpRes(result[1]);
			Log.e(TAG, "newProduct b = "  + b);
			if (Integer.valueOf(result[0]) != 1) {	//连接失败
				resultClass.result			= false;
				resultClass.mesg				= "新增商品失败(连接失败)";
			} else {
				http								= JsonParser.parseHttpRes(result[1]);
				state								= http.getInt("state");
				// A server state other than 1 shows the server's own message, or a format-error
				// text when that message is empty.
				if (state != 1) {
					resultClass.result		= false;
					resultClass.mesg			= http.getString("mesg");
					resultClass.mesg			= resultClass.mesg.equals("") ? "新增商品失败,数据格式错误." : resultClass.mesg;
				} else {
					newProdCode				= "";
					newProdSn					= "";
					freshtime					= null;
					try {
						// On state 1, mesg holds a JSON object with PD_PRODCODE and an optional
						// PD_PRODSN; a missing code throws, which resets both values to empty.
						JSONObject obj			= new JSONObject(http.getString("mesg"));
						newProdCode			= obj.getString("PD_PRODCODE");
						if (obj.has("PD_PRODSN")) {
							newProdSn			= obj.getString("PD_PRODSN");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						newProdCode		= "";
						newProdSn			= "";
					}
					newBarcode					= newProdCode;
					// The server's code and serial replace the form values in all three value
					// sets; the attribute rows receive them inside insertRow.
					pdCv.put("pd_prodcode", newProdCode);		//生成的商品条码
					pdCv.put("pd_prodsn", newProdSn);				//唯一序列码
					pbCv.put("pb_prodcode", newProdCode);	//商品条码
					pbCv.put("pb_prodsn", newProdSn);				//唯一序列码
					bcCv.put("bc_prodsn", newProdSn);								//唯一序列码
					bcCv.put("bc_prodcode", newProdCode);						//商品条码
					// Both values must be non-empty; otherwise nothing is written locally and a
					// "generate barcode failed" message is returned.
					if (!newProdCode.equals("") && !newProdSn.equals("")) {
						resultClass				= insertRow(resultClass, pdCv, pbCv, bcCv, paList, newProdCode, newProdSn, freshtime);
					} else {
						resultClass.result	= false;
						resultClass.mesg		= "新增商品失败,生成条码失败。";
					}
				}
			}
		} else {
			resultClass.result				= false;
			resultClass.mesg					= "新增商品失败(数据解析异常)";
		}
		return resultClass;
	}
	
	/**
	 * 查询交易模板
	 */
	private void queryTradTemplate() {
		DatabaseHelper dh							= getDh();
		mTemplate										= TradeConfig.query(dh.getDb(), TradeConfig.VALUE_VALID_YES);
		dbDestory(dh);
	}
	
	/**
	 * 校验条码是否以条码标签秤的标记位开头
	 */
	private ResultClass validStoreElebalance(ResultClass resultClass, String barcode) {
		DatabaseHelper dh					= getDh();
		List<ContentValues> balances			= StoreElebalance.queryEnable(dh.getDb());
		dbDestory(dh);
		ParseStoreElebalance pse			= new ParseStoreElebalance(balances);
		if (balances != null && balances.size() > 0 && pse.isBalanceBarcode(barcode)) {
			pse.parse(barcode);
			String preset					= pse.getF();
			resultClass.result				= false;
			resultClass.mesg				= ("新增商品失败，不能输入以" + preset + "开头的商品条码，"
					+ preset + "为条码标签秤的标记位。");
			balances.clear();
		} else {
			resultClass.result				= true;
		}
		return resultClass;
	}

	/**
	 * Returns to whoever opened the screen. If the arguments name a caller fragment in CLASS_KEY,
	 * that fragment receives the bundle through setResults and is shown again. Otherwise the
	 * bundle is set as the activity result under the "bundle" extra and the activity finishes with
	 * a slide-out animation.
	 */
	private void success() {
		if (isDestroy || getActivity() == null) {
			return;
		}
		closeShoftInputMode();
		String title							= null;
		if (getArguments() != null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY")) {
			title									= getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
		}
		Bundle bundle						= new Bundle();
		bundle.putBoolean(PARAMS_CONFIRM, true);
		bundle.putString(PARAMS_PRODCODE, newBarcode);
		if (title != null && !title.equals("")) {
			Fragment fragment				= ((WindowActivity) getActivity()).getFragment(title);
			bundle.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
			((WindowFrameTop.OnWindowFrameTopActionListener) fragment).setResults(bundle);
			((WindowActivity) getActivity()).showFragment(fragment, true, getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
		} else {
			Intent intent					= new Intent();
			intent.putExtra("bundle", bundle);
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		}
	}
	
	private void goSelectBarcodeValue(String barcode, int key, int isdiybarcode) {
		Bundle bundle					= new Bundle();
		bundle.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", getClassName());
		bundle.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectBarcodeValue");
	}
	
	private void goSelectBarcodeRule() {
		Bundle bundle					= new Bundle();
		bundle.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", getClassName());
		bundle.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectBarcodeRule");
		bundle.putString("com.solritro.food.pages.SelectBarcodeRule.NAME", "");
		bundle.putInt("com.solritro.food.pages.SelectBarcodeRule.KEY", 0);
		Fragment fragment				= new SelectBarcodeRule();
		fragment.setArguments(bundle);
		((WindowActivity) getActivity()).showFragment(fragment, false);
	}
	
	/**
	 * Passes the current unit name, id (0 when none) and the units string so the picker can
	 * preselect them; its answer comes back to setResults under "SelectUnit".
	 */
	private void goSelectUnit() {
		Bundle bundle					= new Bundle();
		bundle.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", getClassName());
		bundle.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectUnit");
		bundle.putString("com.solritro.food.pages.SelectUnit.NAME", vUnit.getText().toString());
		bundle.putInt("com.solritro.food.pages.SelectUnit.ID", vUnit.getTag() != null ? (Integer) vUnit.getTag() : 0);
		bundle.putString("com.solritro.food.pages.SelectUnit.TAG", units);
		Fragment fragment				= new SelectUnit();
		fragment.setArguments(bundle);
		((WindowActivity) getActivity()).showFragment(fragment, false);
	}
	
	/**
	 * Passes the current three-level name and id arrays; the answer can come back from any of the
	 * three category pickers handled in setResults.
	 */
	private void goSelectCategory() {
		Bundle bundle					= new Bundle();
		bundle.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", getClassName());
		bundle.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectCategoryOne");
		bundle.putStringArray("com.solritro.food.pages.SelectCategoryOne.NAME", mTypeNames);
		bundle.putIntArray("com.solritro.food.pages.SelectCategoryOne.ID", mTypeIds);
		Fragment fragment				= new SelectCategoryOne();
		fragment.setArguments(bundle);
		((WindowActivity) getActivity()).showFragment(fragment, false);
	}
	
	/**
	 * Shows mesg in a prompt whose only button closes it.
	 */
	private void alert(String mesg) {
		mPrompt									= new Prompt(getActivity(), vProdname)
		.setSureButton(getResources().getString(R.string.close), null)
		.setText(mesg)
		.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	@Override
	public void onDestroyView() {
		// The flag is set first so that pending handler messages, threads and UI callbacks stop at
		// their guards.
		isDestroy					= true;
		if (mList != null) {
			mList.clear();
		}
		super.onDestroyView();
	}
	
	/**
	 * Uses the same routing as success() but sends no result: it either reshows the caller
	 * fragment or finishes the activity.
	 */
	@Override
	public void onBackClick() {
		if (isDestroy || getActivity() == null) {
			return;
		}
		closeShoftInputMode();
		String title								= null;
		if (getArguments() != null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY")) {
			title									= getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
		}
		if (title != null && !title.equals("")) {
			Fragment fragment				= ((WindowActivity) getActivity()).getFragment(title);
			((WindowActivity) getActivity()).showFragment(fragment, true, getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
		} else {
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		}
	}
	
	/**
	 * Checks, in order, a required name, special characters in the name, the fixed-price input and
	 * the wholesale input. The first non-null message is shown and stops the save. Only when all
	 * checks pass does a confirmation dialog appear, whose OK button shows the loading view and
	 * starts the confirm task.
	 */
	private void confirm() {
		if (isDestroy || getActivity() == null) {
			return;
		}
		String vAlert								= null;
		//商品名称校验
		if (vProdname.getText().toString().trim().equals("")) {
			vAlert										= "请输入商品名称";
		} else if (!ValidData.validCodeIndectChar(vProdname.getText().toString().trim())) {
			vAlert										= "商品名称不能输入特殊字符。";
		} else {
			vAlert										= mFixprice.validInput(false);
			if (vAlert == null) {
				vAlert									= mSaleWhole.validInput();
			}
		}
		if (vAlert != null) {
			mPrompt										= new Prompt(getActivity(), vProdname)
			.setSureButton(getResources().getString(R.string.confirm), null)
			.setText(vAlert)
			.show();
		} else {
			mPrompt										= new Prompt(getActivity(), vProdname)
			.setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mLoading								= new Loading(getActivity(), vProdname);
					mLoading.setText("正在新增");
					mLoading.show();
					new ThreadTask(ASYNCTASK_KEY_CONFIRM, null);
				}
			}).setCloseButton(getResources().getString(R.string.cancel), null)
			.setText("请确认是否要新增商品?")
			.show();
		}
	}

	/**
	 * The confirm and finish buttons in the top bar both lead to the same validation.
	 */
	@Override
	public void onConfirmClick() {
		confirm();
	}

	@Override
	public void onFinishClick() {
		confirm();
	}
	@Override
	public void onCloseClick() {
		
	}

	/**
	 * Sets the shared top-bar title view to this screen's title.
	 */
	@Override
	public void onTitle() {
		if (isDestroy || getActivity() == null) {
			return;
		}
		TextView vTitle						= (TextView) getActivity().findViewById(R.id.windowTop_center);
		vTitle.setText(getResources().getString(R.string.productNew_title));
	}

	@Override
	public String getClassName() {
		return TAG;
	}

	/**
	 * The constructor itself starts the thread, so creating an instance is enough and no reference
	 * is kept.
	 */
	private class ThreadTask {
		public ThreadTask(final int key, final Bundle params) {
			if (isDestroy || getActivity() == null) {
				return;
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (isDestroy || getActivity() == null) {
						return;
					}
					ResultClass resultClass		= new ResultClass();
					resultClass.result				= true;
					switch (key) {
					case ASYNCTASK_KEY_INIT:
						queryTradTemplate();
						break;
					case ASYNCTASK_KEY_CONFIRM:
						String vBarcode			= productcode.getText().toString().trim();
						//先校验商品条码是否以电子秤标记位开头
						if (!vBarcode.equals("")) {
							resultClass			= validStoreElebalance(resultClass, vBarcode);
						}
						if (resultClass.result) {
							resultClass			= newProduct();
						}
						break;
					}
					// Results for both keys are posted, but only the confirm key shows anything
					// beyond removing the loading view.
					runOnUiThread(key, resultClass);
				}
			}).start();
		}
		/**
		 * The guard is repeated inside the posted Runnable because the fragment can be destroyed
		 * between posting and running it.
		 */
		private void runOnUiThread(final int key, final ResultClass rc) {
			if (isDestroy || getActivity() == null) {
				return;
			}
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isDestroy || getActivity() == null) {
						return;
					}
					removeLoading();
					switch (key) {
					case ASYNCTASK_KEY_CONFIRM:
						if(rc.result) {
							// On success, rc.mesg holds the "added" text from newProduct, which is
							// shown before control returns to the caller.
							showTips(rc.mesg);
							success();
						} else {
							mPrompt		= new Prompt(getActivity(), vProdname)
							.setSureButton(getResources().getString(R.string.close), null)
							.setText(rc.mesg).show();
						}
						break;
					}
				}
			});
		}
	}

	/**
	 * Dispatches on CLASS_REPLACE_KEY, which names the picker that answered. Category pickers
	 * replace both arrays wholesale and refresh the field, the unit picker sets the tag, the text
	 * and the units string, and a trade-template answer changes nothing.
	 */
	@Override
	public void setResults(Bundle bundle) {
		if (isDestroy || getActivity() == null) {
			return;
		}
		String title							= bundle.getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY");
		if (title.equals("SelectCategoryOne")) {
			mTypeNames							= bundle.getStringArray("com.solritro.food.pages.SelectCategoryOne.NAME");
			mTypeIds								= bundle.getIntArray("com.solritro.food.pages.SelectCategoryOne.ID");
			setProductType();
		} else if (title.equals("SelectCategoryTwo")) {
			mTypeNames							= bundle.getStringArray("com.solritro.food.pages.SelectCategoryTwo.NAME");
			mTypeIds								= bundle.getIntArray("com.solritro.food.pages.SelectCategoryTwo.ID");
			setProductType();
		} else if (title.equals("SelectCategoryThree")) {
			mTypeNames							= bundle.getStringArray("com.solritro.food.pages.SelectCategoryThree.NAME");
			mTypeIds								= bundle.getIntArray("com.solritro.food.pages.SelectCategoryThree.ID");
			setProductType();
		} else if (title.equals("SelectTradTemplate")) {
		} else if (title.equals("SelectUnit")) {
			vUnit.setTag(bundle.getInt("com.solritro.food.pages.SelectUnit.ID"));
			vUnit.setText(bundle.getString("com.solritro.food.pages.SelectUnit.NAME"));
			units = bundle.getString("com.solritro.food.pages.SelectUnit.TAG");
		}
	}
	
	/**
	 * Joins the names of the leading levels whose ids are not negative, using two spaces, and tags
	 * the field with the deepest id. For example, ids {5, 12, -1} with names {"Drinks", "Tea", ""}
	 * give "Drinks  Tea" and tag 12. If the first id is negative, the tag becomes null and the
	 * text empty, so newProduct sends category 0.
	 */
	private void setProductType() {
		if (isDestroy || getActivity() == null) {
			return;
		}
		if (mTypeNames == null || mTypeNames.length == 0) {
			return;
		}
		String protype							= "";
		String lab									= "  ";
		int id										= -1;
		// The loop stops at the first negative id, so any level after an unselected one is
		// ignored.
		for (int i = 0; i < mTypeIds.length && mTypeIds[i] >= 0; i++) {
			id											= mTypeIds[i];
			protype									= protype + (i == 0 ? "" : lab)
							+ (i < LEVELS_NAME.length ? "" : "") + mTypeNames[i];
		}
		SpannableStringBuilder ssb		= new SpannableStringBuilder(protype);
		CharSequence cs								= ssb;
		int start									= 0;
		int atrributeLen					= 0;
		// Walks the same layout as the first loop so that each start offset lands where that
		// level's name begins.
		for (int i = 0; i < mTypeIds.length && mTypeIds[i] >= 0; i++) {
			if (i == 0) {
				start						= 0;
			} else {
				start						= start + lab.length();
			}
			// atrributeLen is 0, so every span has zero length.
			int en									= start + atrributeLen;
			ssb.setSpan(new AbsoluteSizeSpan(12), start, en, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Moves past the current name; the next pass then adds the two-space separator.
			start									= start + mTypeNames[i].length() + atrributeLen;
		}
		vProdtype.setTag(id < 0 ? null : id);
		vProdtype.setText(id < 0 ? "" : cs);
	}
	
}
