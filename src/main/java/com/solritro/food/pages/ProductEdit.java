/*
 * Edits one product's details and saves them first to the server and then to the local database.
 * When the view is ready, a delayed handler message starts a background thread. That thread loads
 * the product row, walks the category parent chain and looks up the unit name, and then the form
 * is filled in on the UI thread. The category and unit fields open selector fragments through
 * WindowActivity, and their choices come back through setResults. On confirm, a second thread
 * compares the form with the loaded row, sends the changed fields to chgProdInfo, and writes the
 * same changes locally only after the server accepts them. The isDestroy flag is checked at every
 * step so that late callbacks do nothing once the view is gone.
 */
package com.solritro.food.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Fixprice;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.lib.SaleWhole;
import com.solritro.food.pages.sql.CheapType;
import com.solritro.food.pages.sql.PictureInfo;
import com.solritro.food.pages.sql.ProductDetail;
import com.solritro.food.pages.sql.ProductDetailJoinProductAttr;
import com.solritro.food.pages.sql.ProductType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductEdit extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {

	/**
	 * Keys that tell ThreadTask which job to run; CONFIRM is INIT+1, so the two keys are always
	 * distinct.
	 */
	private static final int ASYNCTASK_KEY_INIT=1;
	private static final int ASYNCTASK_KEY_CONFIRM=ASYNCTASK_KEY_INIT+1;
	/**
	 * The message what and the delay in milliseconds used to start the first load after
	 * onActivityCreated.
	 */
	private static final int DELAYRUN_WHAT_INIT=1;
	private static final int DELAYRUN_TIME_DEFAULT=100;
	/**
	 * Request code passed to startActivityForResult in takePhoto.
	 */
	public static final int RESULT_PHOTO_GRAPH = 1; //摄影
	/**
	 * 根据商家,店铺和产品的唯一标识,编辑商品详细信息
	 */
	public static final String TAG = "ProductEdit";
	/**
	 * Argument keys for the product's code and sn; onActivityCreated calls goBack if either one is
	 * missing from the arguments.
	 */
	public static String PARAMS_PRODCODE = "com.solritro.food.pages.ProductEdit.PRODCODE";
	public static String PARAMS_PRODSN = "com.solritro.food.pages.ProductEdit.PRODSN ";
	/**
	 * Set to true in the bundle returned by success, so the caller can tell that a save happened.
	 */
	public static final String PARAMS_CONFIRM = "com.solritro.food.pages.ProductEdit.CONFIRM";
	
	private TextView vProdname;
	private EditText vProdtype;
	private EditText vUnit;
	private TextView vIosBarcode;
	private CheckBox vGiftBtn;//是否赠品
	private ContentValues mProduct;
	private Fixprice mFixprice;
	private SaleWhole mSaleWhole;
	public static String[] LEVELS_NAME = new String[] { "一级", "二级", "三级" };
	public static int PAGE_WIDTH = 615;
	public static final int DIFF_MOST = 3;
	/**
	 * Names and ids for the three category levels, indexed by pt_level 0 to 2; an id of -1 marks
	 * an empty level, and setProductType stops at the first negative id.
	 */
	private String[] mTypeNames = new String[] {"","",""};
	private int[] mTypeIds = new int[]{-1,-1,-1};
	/**
	 * Unit name for pd_unit, filled in by queryUnits on the load thread and shown by
	 * initProductInfo.
	 */
	private String mUnitName = "";
	/**
	 * Unit passed to SelectUnit as "name,id" and replaced by the string SelectUnit sends back; it
	 * stays empty when no unit name was found.
	 */
	private String units="";
	
	/**
	 * Builds the handler for delayed start messages; it is created in onActivityCreated, so it
	 * handles messages on the UI thread and starts the INIT thread only while the view is alive.
	 */
	private void initDelay() {
		mDelay = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!isDestroy)
				switch (msg.what) {
				case DELAYRUN_WHAT_INIT:
					new ThreadTask(ASYNCTASK_KEY_INIT,null);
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
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.product_edit, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reset here because onDestroyView sets the flag to true, and the same fragment object may
		// build a new view.
		isDestroy=false;
		//检查必传参数
		if (getArguments()==null || (!getArguments().containsKey(PARAMS_PRODCODE)
				|| !getArguments().containsKey(PARAMS_PRODSN))) {
			goBack();
		}
		// initDelay must run before setDelayMessage, and initView must run before initProductInfo
		// later reads the views.
		initDelay();
		initView();
		
		//为价格方案增加菜单
		mFixprice = new Fixprice(getActivity());
		((LinearLayout)getActivity().findViewById(R.id.ProductNew_price)).addView(mFixprice.getLayout());
		
		//加入批量设置功能
		mSaleWhole = new SaleWhole(getActivity());
		((LinearLayout)getActivity().findViewById(R.id.ProductNew_saleWhole)).addView(mSaleWhole.getLayout());
		
		// Asks for DELAYRUN_WHAT_INIT after 100 ms; the handler from initDelay answers it by
		// starting the INIT ThreadTask, so the database is not read during view creation.
		setDelayMessage(DELAYRUN_WHAT_INIT, DELAYRUN_TIME_DEFAULT);

	}
	
	private void initView() {
		
		vProdname = (TextView) getActivity().findViewById(R.id.productEdit_prodname);
		vProdtype = (EditText) getActivity().findViewById(R.id.productEdit_producttype);
		vUnit = (EditText) getActivity().findViewById(R.id.productEdit_unit);
		vIosBarcode = (TextView) getActivity().findViewById(R.id.productEdit_barcode);
		vGiftBtn = (CheckBox) getActivity().findViewById(R.id.btn_gift);
		
		// Both fields only respond to clicks; Clicks sends each one to its selector page by view
		// id.
		vProdtype.setOnClickListener(new Clicks());
		vUnit.setOnClickListener(new Clicks());
		onTitle();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Runs on the UI thread after the INIT thread finishes; if no row was found, the form is left
	 * empty. The pd_prodtype tag is set first, but setProductType then replaces it with the
	 * deepest category id found by queryProductType.
	 */
	private void initProductInfo(){
		if (isDestroy||mProduct==null||mProduct.size()<=0) return;
		vProdname.setText(mProduct.getAsString("pd_prodname")+"");
		vProdtype.setTag(mProduct.getAsInteger("pd_prodtype"));
		this.setProductType();
		vUnit.setTag(mProduct.getAsInteger("pd_unit"));
		this.vUnit.setText(mUnitName+"");
		// Example: a resolved name "box" with pd_unit 5 gives units "box,5".
		if(!mUnitName.equals("")){
			units=mUnitName+","+mProduct.getAsInteger("pd_unit");
		}
		vIosBarcode.setText(mProduct.getAsString("pd_prodcode")+"");
		//价格
		int isFixprice = mProduct.getAsInteger("pd_fixprice");
		Double fixPrice = mProduct.getAsDouble("pd_sellprice");
		if(isFixprice==1){
			mFixprice.setFixPrice(new DecimalFormat("0.00").format(fixPrice));
		}else{
			mFixprice.setFixPrice("");
		}
		mFixprice.setDiscount(mProduct.getAsDouble("pd_discount"));
		//是否参与特价
		mSaleWhole.setIsSale(mProduct.getAsInteger("pd_sales") == 1);
		mSaleWhole.setIsWhole(mProduct.getAsInteger("pd_whole") == 1);
		mSaleWhole.setWholePrice(mProduct.getAsString("pd_wholeprice"));
		mSaleWhole.setWholeNum(mProduct.getAsString("pd_wholeamount"));
		//是否赠送
		vGiftBtn.setChecked(mProduct.getAsInteger("pd_gift") == 1);
	}
	
	//从本地DB查询商品信息
	private void queryProduct(String prodcode,String prodsn){
		// Runs on the worker thread; only the first matching row is kept, and mProduct keeps its
		// old value when no row matches.
		DatabaseHelper dh = getDh();
		//查询本地商品
		List<ContentValues> list = ProductDetailJoinProductAttr.queryByProdcodeAndProdsn(dh.getDb(), prodcode, prodsn);
		dbDestory(dh);
		if(list!=null && list.size()>0){
			mProduct = list.get(0);
		}
		Log.e( TAG, "queryProduct mProduct = "+mProduct);
	}
	
	//从本地DB查询商品类别信息
	private void queryProductType(int id){
		// Starts at the product's category and follows pt_parentid upward until the parent id is
		// not positive or a lookup finds nothing. Each row found goes into the slot for its
		// pt_level, and other levels are ignored. Example: id 37 (level 2, parent 12), then 12
		// (level 1, parent 3), then 3 (level 0, parent 0) gives ids {3,12,37}. An id that is not
		// positive leaves all slots at -1.
		if(id<=0) return;
		List<ContentValues> types = new ArrayList<ContentValues>();
		DatabaseHelper dh = getDh();
        Boolean continues = true;
        while(continues){
        	List<ContentValues> type = ProductType.queryById(dh.getDb(), id);
        	if(type!=null && type.size()>0){
        		types.add(type.get(0));
        		if(type.get(0).getAsInteger("pt_parentid")>0){
        			id = type.get(0).getAsInteger("pt_parentid");
        		}else{
        			continues = false;
        		}
        	}else{
        		continues = false;
        	}
        }
        dbDestory(dh);
        for (int i = 0; types!=null && i < types.size(); i++) {
        	if(types.get(i).getAsInteger("pt_level")==0){
    			mTypeIds[0] =  types.get(i).getAsInteger("pt_typeid");
    			mTypeNames[0] =  types.get(i).getAsString("pt_name");
    		}else if(types.get(i).getAsInteger("pt_level")==1){
    			mTypeIds[1] =  types.get(i).getAsInteger("pt_typeid");
    			mTypeNames[1] =  types.get(i).getAsString("pt_name");
    		}else if(types.get(i).getAsInteger("pt_level")==2){
    			mTypeIds[2] =  types.get(i).getAsInteger("pt_typeid");
    			mTypeNames[2] =  types.get(i).getAsString("pt_name");
    		}
		}
        
	}
	
	
	/**
	 * Loads the map of unit ids to names; with no product loaded, unitId stays -1 and mUnitName is
	 * not changed.
	 */
	private void queryUnits(){
		DatabaseHelper dh = getDh();
		LinkedHashMap<Integer, String> units = CheapType.queryUnit(dh.getDb());
		dbDestory(dh);
		int unitId = -1;
		if(mProduct!=null && mProduct.size()>0){
			unitId = mProduct.getAsInteger("pd_unit");
		}
		if(units!=null && units.containsKey(unitId)) mUnitName = units.get(unitId);
	}
	
	/**
	 * Writes the same change set that was sent to the server; freshtime is only added when it is
	 * not null. A failed local write turns rc into a failure whose message says the cloud copy was
	 * already saved.
	 */
	private ResultClass updateProduct(ResultClass rc,String prodcode,String prodsn,String freshtime,ContentValues update){
		DatabaseHelper dh = getDh();
	
		if (freshtime!=null) {
			update.put("pd_freshtime", freshtime);
		}
		
		if(!ProductDetail.updateByProdcodeAndProdsn(dh.getDb(), prodcode, prodsn, update)){
			rc.result = false;
			rc.mesg = "云端商品信息已经保存修改，本地修改商品信息失败。";
		}
		
		dbDestory(dh);
		return rc;
	}
	
	/**
	 * Called on the worker thread because it blocks on HTTP. rc starts as success and is only
	 * overwritten on failure. The change set cv collects only the columns that differ from
	 * mProduct, and the JSON carries those columns.
	 */
	private ResultClass editProduct(String prodcode,String prodsn){
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = "保存商品信息成功";
		Bundle loginInfo = UserAuth.getLoginInfo();
		JSONObject jsonObject = new JSONObject();
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		
		ContentValues cv = new ContentValues();
		// pd_prodtype is put unconditionally (0 when the field has no tag), so prodtype is sent on
		// every save.
		cv.put("pd_prodtype", vProdtype.getTag()!=null?(Integer)vProdtype.getTag():0);
		int isSale= mSaleWhole.getIsSale() ? 1:0;
		if(mProduct.getAsInteger("pd_sales")!=isSale){
			cv.put("pd_sales", isSale);
		}
		int unitId = vUnit.getTag()!=null?(Integer)vUnit.getTag():0;
		if(mProduct.getAsInteger("pd_unit")!=unitId){
			cv.put("pd_unit", unitId);
		}
		int isWhole = mSaleWhole.getIsWhole() ? 1:0;
		if(mProduct.getAsInteger("pd_whole")!=isWhole){
			cv.put("pd_whole", isWhole);
		}
		if(mProduct.getAsDouble("pd_wholeprice")!=mSaleWhole.getDoubleWholePrice()){
			cv.put("pd_wholeprice", mSaleWhole.getDoubleWholePrice());
		}
		if(mProduct.getAsDouble("pd_wholeamount")!=mSaleWhole.getDoubleWholeNum()){
			cv.put("pd_wholeamount", mSaleWhole.getDoubleWholeNum());
		}
		
		// Price cases: with no fixed price before and a price entered, the price, discount, fixed
		// flag and operator are all set. With a fixed price already set, the flag and operator are
		// put again only if the price or discount changed, and only the changed values are put.
		// With no fixed price and an empty field, no price columns are put.
		if(mProduct.getAsInteger("pd_fixprice")==0&&!mFixprice.getFixPrice().equals("")){
			cv.put("pd_sellprice", mFixprice.getDoubleFixPrice());
			cv.put("pd_discount",mFixprice.getDoubleDiscount());
			cv.put("pd_fixprice", 1);
			cv.put("pd_fixuser", loginInfo.getString("user"));
		}else if(mProduct.getAsInteger("pd_fixprice")==1){
			if((mProduct.getAsDouble("pd_sellprice"))!=mFixprice.getDoubleFixPrice()
					||(mProduct.getAsDouble("pd_discount"))!=mFixprice.getDoubleDiscount()){
				cv.put("pd_fixprice", 1);
				cv.put("pd_fixuser", loginInfo.getString("user"));
			}
			if((mProduct.getAsDouble("pd_sellprice"))!=mFixprice.getDoubleFixPrice()){
				cv.put("pd_sellprice", mFixprice.getDoubleFixPrice());
			}
			if((mProduct.getAsDouble("pd_discount"))!=mFixprice.getDoubleDiscount()){
				cv.put("pd_discount", mFixprice.getDoubleDiscount());
			}
		}
		
		// pd_gift, pd_fixprice and pd_fixuser have no JSON key below; they reach only the local
		// row through updateProduct.
		int isGift = vGiftBtn.isChecked()?1:0;
		if(mProduct.getAsInteger("pd_gift")!=isGift){
			cv.put("pd_gift", isGift);
		}
		
		/**
		 * 以下打包json串
		 * 必传: 商家号,店号,设备号,产品code,产品sn,版本号,版本名,操作员user
		 * 非必传：售價、折扣、批量售、批量售價、批量售量、促销、类别、规格
		 */
		String json = null;
		try {
			// These keys are sent on every request; the optional keys below follow only when cv
			// holds the matching column.
			jsonObject.put("appversion", versioncode+"_"+versionname);
			jsonObject.put("appos", "android_pad_food");
			jsonObject.put("oper", loginInfo.getString("user"));
			jsonObject.put("deviceid", loginInfo.getString("deviceid"));
			jsonObject.put("merchantid", loginInfo.getInt("merchantid"));
			jsonObject.put("storeid", loginInfo.getInt("storeid"));
			jsonObject.put("prodcode", prodcode);
			jsonObject.put("prodsn", prodsn);
			
			if(cv.containsKey("pd_prodtype")){
				jsonObject.put("prodtype", cv.getAsInteger("pd_prodtype"));
			}
			if(cv.containsKey("pd_unit")){
				jsonObject.put("produnit", cv.getAsInteger("pd_unit"));
			}
			if(cv.containsKey("pd_discount")){
				jsonObject.put("discount", cv.getAsDouble("pd_discount"));
			}
			if(cv.containsKey("pd_sellprice")){
				jsonObject.put("sellprice", cv.getAsDouble("pd_sellprice"));
			}
			if(cv.containsKey("pd_sales")){
				jsonObject.put("onsale", cv.getAsInteger("pd_sales"));
			}
			if(cv.containsKey("pd_whole")){
				jsonObject.put("batchsale", cv.getAsInteger("pd_whole"));
			}
			if(cv.containsKey("pd_wholeprice")){
				jsonObject.put("batchprice", cv.getAsDouble("pd_wholeprice"));
			}
			if(cv.containsKey("pd_wholeamount")){
				jsonObject.put("batchamount", cv.getAsDouble("pd_wholeamount"));
			}
			json = jsonObject.toString();
			logE(TAG, "editProduct json = "+json);
		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
		}
		
		if (json!=null) {
			String act = "chgProdInfo";
			// The sign is computed from the unencoded JSON; only afterwards is the JSON
			// URL-encoded for the GET query.
			String sign = Function.getSign(act, json);
			try {
				json = URLEncoder.encode(json, "UTF-8"); // 转化为url编码格式
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
			logE(TAG, "editProduct urlStr = "+urlStr);
			// result[0] is read as the connection status (1 means connected), and result[1] is the
			// response body parsed below.
			String[] result = HttpConnect.httpClientGet(urlStr);
			logE(TAG, "editProduct result = "+Arrays.toString(result));
			// If the view was destroyed during the request, rc still holds the success defaults,
			// but runOnUiThread drops it.
			if (isDestroy) return rc;
			//与云端通信的返回
			if (Integer.valueOf(result[0])!=1) {
				rc.result = false;
				rc.mesg = "保存商品信息失败(连接失败)";
			}else {
				
				Bundle res = JsonParser.parseHttpRes(result[1]);
				int state = res.getInt("state");
				// A state other than 1 is a server error; its mesg is shown, or a format error
				// text when mesg is empty.
				if (state!=1) { //ERROR
					rc.result = false;
					rc.mesg = res.getString("mesg");
					rc.mesg = rc.mesg.equals("")?"保存商品信息失败,数据格式错误.":rc.mesg;
				}else {//OK
					
					logE(TAG, "editProduct mesg = "+res.getString("mesg"));
					
					/**
					 * 返回后，更新数据库
					 */
					String freshtime = null;
					// The local row is updated only after the server reports state 1, and
					// freshtime is null here, so pd_freshtime is not touched.
					rc = this.updateProduct(rc, prodcode, prodsn, freshtime, cv);
				}
			}
		}else {
			rc.result = false;
			rc.mesg = "保存商品信息失败(数据解析异常)";
		}
		return rc;
	}

	
	/**
	 * If CLASS_KEY names a calling fragment, CONFIRM=true and the replace key are passed through
	 * that fragment's setResults before it is shown again. Otherwise the activity finishes with
	 * RESULT_OK and the result under the extra "bundle".
	 */
	private void success(){
		if (isDestroy) return;
		closeShoftInputMode();
		/**
		 * 底层fragment,通过类名获取fragment对象,并刷新
		 */
		
		String backClass = null;
		if (getArguments()!=null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY")) {
			backClass = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
		}
		if (backClass!=null && !backClass.equals("")) {
			Fragment fragment = ((WindowActivity)getActivity()).getFragment(backClass);
			Bundle args = new Bundle();
			args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
			args.putBoolean(PARAMS_CONFIRM, true);
			((WindowFrameTop.OnWindowFrameTopActionListener)fragment).setResults(args);
			((WindowActivity)getActivity()).showFragment(fragment, true,getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
		}else {
			Bundle res = new Bundle();
			res.putBoolean(PARAMS_CONFIRM, true);
			
			// 设置需要返回的值并返回
			Intent intent = new Intent();
			intent.putExtra("bundle", res);
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		}
	}
	
	/**
	 * CLASS_KEY carries this fragment's name so SelectUnit can return here; the replace key
	 * "SelectUnit" is the branch setResults takes for its answer.
	 */
	private void goSelectUnit(){
		Bundle args = new Bundle();
		args.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", this.getClassName());
		args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectUnit");
		args.putString("com.solritro.food.pages.SelectUnit.NAME", vUnit.getText().toString());
		args.putInt("com.solritro.food.pages.SelectUnit.ID", vUnit.getTag()!=null?(Integer)vUnit.getTag():0);
		args.putString("com.solritro.food.pages.SelectUnit.TAG", units);
		Fragment fragment = new SelectUnit();
		fragment.setArguments(args);
		((WindowActivity)getActivity()).showFragment(fragment, false);
	}
	/**
	 * The current three-level names and ids are passed in so the selector can start from the
	 * current category.
	 */
	private void goSelectCategory(){
		Bundle args = new Bundle();
		args.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", this.getClassName());
		args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectCategoryOne");
	    args.putStringArray("com.solritro.food.pages.SelectCategoryOne.NAME", mTypeNames);
		args.putIntArray("com.solritro.food.pages.SelectCategoryOne.ID", mTypeIds);
		Fragment fragment = new SelectCategoryOne();
		fragment.setArguments(args);
		((WindowActivity)getActivity()).showFragment(fragment, false);
	}
	
	//进入打印板签页面
	private void printTag(){
		if(mProduct!=null && mProduct.size()>0){
			Bundle args = new Bundle();
			args.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", this.getClassName());
			args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "PrintTag");
			args.putString("com.solritro.food.pages.PrintTag.PRODCODE", mProduct.getAsString("pd_prodcode"));
			args.putString("com.solritro.food.pages.PrintTag.PRODSN", mProduct.getAsString("pd_prodsn"));
			Fragment fragment = new PrintTag();
			fragment.setArguments(args);
			((WindowActivity)getActivity()).showFragment(fragment, false);
		}
	}
	
	//进入拍照页面
		private void takePhoto(){
			if(PictureInfo.createDirSDCard()){
				// 选择图片来源,相册或相机
				Intent it = new Intent(getActivity(), SelectPhoto.class);
				it.putExtra(SelectPhoto.PHOTO_FROM, 10001);
				it.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivityForResult(it, RESULT_PHOTO_GRAPH);
				getActivity().overridePendingTransition(R.anim.goin_right, 0);
			}
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent it) {
		}
		
	@Override
	public void onDestroyView() {
		// The flag is set before the view goes away, so threads, handler messages and UI posts
		// that arrive later return early.
		isDestroy = true;
		if (mProduct!=null) {
			mProduct.clear();
		}
		super.onDestroyView();
	}
	
	/**
	 * Uses the same routing as success, but hands no result to the caller.
	 */
	private void goBack(){
		if (isDestroy) return;
		closeShoftInputMode();
		String backClass = null;
		if (getArguments()!=null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY")) {
			backClass = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
		}
		if (backClass!=null && !backClass.equals("")) {
			Fragment fragment = ((WindowActivity)getActivity()).getFragment(backClass);
			((WindowActivity)getActivity()).showFragment(fragment, true, getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
		}else {
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		}
	}

	@Override
	public void onBackClick() {
		goBack();
	}

	/**
	 * Fixprice is validated first, and SaleWhole only when Fixprice passes, so only the first
	 * error message is shown. If both pass, the user must confirm before a loading dialog appears
	 * and the CONFIRM thread starts.
	 */
	private void confirm(){
		if (isDestroy) return;
		if(mProduct == null || mProduct.size()==0) return;
		String mesg = this.mFixprice.validInput(true);
		if(mesg==null) mesg = this.mSaleWhole.validInput();
		if(mesg!=null){
			mPrompt = new Prompt(getActivity(), vProdname).setSureButton(getResources().getString(R.string.confirm), null)
			.setText(mesg)
			.show();
		}else{
			mPrompt = new Prompt(getActivity(), vProdname).setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mLoading = new Loading(getActivity(), vProdname);
					mLoading.setText("正在保存");
					mLoading.show();
					new ThreadTask(ASYNCTASK_KEY_CONFIRM,null);
				}
			}).setCloseButton(getResources().getString(R.string.cancel), null)
			.setText("请确认是否要保存商品信息?")
			.show();
		}
	}
	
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
	@Override
	public void onTitle() {
		if (!isDestroy) {
			TextView title = (TextView) getActivity().findViewById(R.id.windowTop_center);
			title.setText(getResources().getString(R.string.productEdit_title));
		}
	}

	@Override
	public String getClassName() {
		return TAG;
	}
	
	/**
	 * Clears any loading view and the soft keyboard before opening a selector, so neither stays
	 * over the next page.
	 */
	private class Clicks implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (isDestroy) return;
			removeLoading();
			closeShoftInputMode();
			switch (v.getId()) {
			case R.id.productEdit_producttype:
				goSelectCategory();
				break;
			case R.id.productEdit_unit:
				goSelectUnit();
				break;
			default:
				break;
			}	
			
		}
		
	}

	/**
	 * Creating a ThreadTask starts its worker thread at once; the object itself is not kept. The
	 * thread always posts back through runOnUiThread, whatever the value of what.
	 */
	private class ThreadTask{
	
		public ThreadTask(final int what,final Bundle args) {
			if (isDestroy) return;
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (isDestroy) return;
					
					// For INIT, rc keeps this default and is not read; only CONFIRM replaces it
					// with editProduct's result.
					ResultClass rc = new ResultClass();
					rc.result = true;
					String prodcode = getArguments().getString(ProductEdit.PARAMS_PRODCODE);
					String prodsn = getArguments().getString(ProductEdit.PARAMS_PRODSN);
					
					switch (what) {
						case ASYNCTASK_KEY_INIT:
							queryProduct(prodcode,prodsn);
							if(mProduct!=null && mProduct.size()>0){
								queryProductType(mProduct.getAsInteger("pd_prodtype"));
								queryUnits();
							}
							break;
						case ASYNCTASK_KEY_CONFIRM:
							rc = editProduct(prodcode,prodsn);
							break;
						default:
							break;
					}
					runOnUiThread(what,rc);
				}
			}).start();
		}
		
		
		/**
		 * isDestroy is checked both before posting and inside the Runnable, because the view can
		 * be destroyed between the two.
		 */
		private void runOnUiThread(final int what,final ResultClass rc){
			if (isDestroy) return;
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (isDestroy) return;
					removeLoading();
					switch (what) {
						
						case ASYNCTASK_KEY_INIT:
							initProductInfo();
							break;
						case ASYNCTASK_KEY_CONFIRM:
							// On success a tip is shown and success navigates away; on failure a
							// prompt shows the message and the user stays on the form.
							if(rc.result){
								showTips(rc.mesg);
								success();
							}else{
								mPrompt = new Prompt(getActivity(), vProdname).setSureButton(getResources().getString(R.string.close), null)
								.setText(rc.mesg)
								.show();
							}
							break;
						default:
							break;
					}
				}
			});
		}
	}

	/**
	 * 处理 fragment之间 调用返回的 回调函数
	 */
	@Override
	public void setResults(Bundle bundle) {
		// Routes a selector's answer by its CLASS_REPLACE_KEY. Category answers replace both
		// arrays as a whole and redraw the field; unit answers set the tag, the text and units. A
		// SelectTradTemplate answer changes nothing.
		if (isDestroy) return;
			
		String replace = bundle.getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY");
		if (replace.equals("SelectCategoryOne")) {
			Log.e("类别 id ",bundle.getIntArray("com.solritro.food.pages.SelectCategoryOne.ID").toString());
			Log.e("类别 name ",bundle.getStringArray("com.solritro.food.pages.SelectCategoryOne.NAME").toString());
	
			this.mTypeNames = bundle.getStringArray("com.solritro.food.pages.SelectCategoryOne.NAME");
			this.mTypeIds = bundle.getIntArray("com.solritro.food.pages.SelectCategoryOne.ID");
			this.setProductType();
			
		}  else if (replace.equals("SelectCategoryTwo")) {
			this.mTypeNames = bundle.getStringArray("com.solritro.food.pages.SelectCategoryTwo.NAME");
			this.mTypeIds = bundle.getIntArray("com.solritro.food.pages.SelectCategoryTwo.ID");
			this.setProductType();
		}  else if (replace.equals("SelectCategoryThree")) {
			this.mTypeNames = bundle.getStringArray("com.solritro.food.pages.SelectCategoryThree.NAME");
			this.mTypeIds = bundle.getIntArray("com.solritro.food.pages.SelectCategoryThree.ID");
			this.setProductType();
		} else if (replace.equals("SelectTradTemplate")) {
			
		} else if (replace.equals("SelectUnit")) {
			vUnit.setTag(bundle.getInt("com.solritro.food.pages.SelectUnit.ID"));
			vUnit.setText(bundle.getString("com.solritro.food.pages.SelectUnit.NAME"));
			units = bundle.getString("com.solritro.food.pages.SelectUnit.TAG");
		}else if (replace.equals("PrintTag")) {
			//显示完成按钮,隐藏取消按钮
			((Button)getActivity().findViewById(R.id.windowTop_finish)).setVisibility(View.VISIBLE);
			((Button)getActivity().findViewById(R.id.windowTop_close)).setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Joins the names of each level up to the first negative id with two spaces, and stores the
	 * deepest id as the field's tag. Example: ids {3,12,-1} with names {"Food","Fruit",""} give
	 * the text "Food  Fruit" and the tag 12. A negative first id gives empty text and a null tag,
	 * which editProduct saves as category 0.
	 */
	private void setProductType() {
		if (isDestroy||mTypeNames==null||mTypeNames.length==0) return;
		String name = "";
		String br = "  ";
		int _id=-1;
		for (int i = 0; i < this.mTypeIds.length; i++) {
			if(mTypeIds[i]<0) break;
			_id = mTypeIds[i];
			name += i == 0 ? "" : br;
			name += i<this.LEVELS_NAME.length?"":"";
			name += this.mTypeNames[i];
		}
		SpannableStringBuilder style = new SpannableStringBuilder(name);
		int start = 0;
		int len = 0;
		for (int i = 0; i < this.mTypeIds.length; i++) {
			if(mTypeIds[i]<0) break;
			if(i==0){
				start = 0;
			}else{
				start = start+br.length();
			}
			//小号字体
			style.setSpan(new AbsoluteSizeSpan(12), start, start+len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			start = start+len+this.mTypeNames[i].length();
		}
		vProdtype.setTag(_id<0?null:_id);
		vProdtype.setText(_id<0?"":style);
	}
	
}
