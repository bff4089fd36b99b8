/*
 * Runs a stock-count (inventory) screen. It loads product stock rows from the local database into
 * mWay and shows them in a list. Each scan or chosen product code bumps that row's counted
 * quantity and moves the row to the top, and a typed quantity replaces it after a one-second pause
 * and a confirmation. Finishing writes an inventory header and its detail rows in one database
 * transaction, and first writes adjustment records for rows in mNotloss. The inventory order
 * number is fetched over HTTP on a worker thread and cached in shared preferences per merchant and
 * store. Background work and the handler in initDelay share the fields below and check isDestroy
 * before touching the views.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.SharedPreferenceUtil;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.AutoSearchProduct;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.InventoryNewSql;
import com.solritro.food.pages.sql.ProductInventory;
import com.solritro.food.pages.sql.ProductInventoryDetail;
import com.solritro.food.pages.sql.ReserveAdjust;
import com.solritro.food.zxing.CaptureActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that takes part in the host window's top bar (back/finish) and receives product picks
 * from AutoSearchProduct wrapped around the product-code field.
 */
public class InventoryNew extends BasicFragment implements  WindowFrameTop.OnWindowFrameTopActionListener,AutoSearchProduct.OnAutoSearchProductListener{
	/**
	 * The DELAYRUN_* codes are message "what" values handled by the handler built in initDelay.
	 * The ASYNCTASK_* codes select a branch in asyncTask or ThreadTask.
	 */
	private static final int DELAYRUN_TIME_DEFAULT                     	= 500;
	private static final int DELAYRUN_WHAT_INITUI                      	= 0;
	private static final int DELAYRUN_WHAT_ALL                         	= 3 ;
	private static final int DELAYRUN_WHAT_SCANNERINPUT				 	= 2;
	private static final int ASYNCTASK_KEY_QUERYPRODUCT                 = 0;	
	private static final int ASYNCTASK_KEY_SAVEINVENTO                  = 1;	
	public static final int ASYNCTASK_KEY_QUERYPRODUCT_EDITPRICE		= 3;
	/**
	 * These two codes are debounced by setWatchChange: a pending message is removed before a new
	 * one is queued, so only the last keystroke within a second triggers a check.
	 */
	private final int DELAYRUN_WATCH_CHANGE_OK 							= 9527; 
	private final int DELAYRUN_WATCH_CHANGE_NO 							= 9528;
	/**
	 * Code query key shared by asyncTask (look up an already known code and sn) and ThreadTask
	 * (resolve a code that may have several sn variants).
	 */
	private final int ASYNCTASK_CODE_QUERY								= 4;	
	public static final String 	SP_KEY_ORDERID                          = "com.solritro.food.pages.PI_ORDERID";
	/**
	 * Request code for the barcode scanner activity, matched in onActivityResult.
	 */
	public static final int		_RESULT_SCANNER							= 0;	
	/**
	 * Rows from ProductInventoryDetail.AdjustAsk. A non-empty result makes the screen ask the user
	 * to go to adjustments instead.
	 */
	private List<ContentValues> mAskDatas = new ArrayList<ContentValues>();
	/**
	 * Rows from ProductInventoryDetail.Notloss. On save, each one becomes a ReserveAdjust record
	 * built from its id_* columns.
	 */
	private List<ContentValues> mNotloss  = new ArrayList<ContentValues>();
	/**
	 * Working list behind the adapter. Rows carry pb_prodcode, pb_prodsn, pb_prodname and the
	 * reserve columns, plus "realsell" (counted quantity) once counted and "click" while
	 * highlighted. Index 0 is always the last matched product.
	 */
	private List<ContentValues> mWay      = new ArrayList<ContentValues>();	
	public static final int		_SET_PRINTER							        = 5;
	/**
	 * Candidates for a typed code. More than one means the code has several sn variants and the
	 * user must pick one.
	 */
	private List<ContentValues> mProducts;
	private AutoSearchProduct  	mASP;
	private ListAdapter 		mAdater;
	private TextWatcher         vNumberWatcher;
	private Button              vProductSearch		;// 搜索按钮	
	private TextView  		    vReserve			;// 商品库存
	private EditText  		    vReserveReal		;// 实盘数量
	/**
	 * Set to 1 when the save produced adjustment records. setInsertResult passes it back as the
	 * "ask" extra.
	 */
	private int Loss = 0 ;
	private EditText  		    vProdcode			;// 商品代码
	private TextView            vOrderid			;// 盘点单号
	private TextView            vOper				;// 操作员
	private Button              vWarehouse			;// 仓库选择
	private Button              vManner				;// 盘点方式
	private TextView 	        vAddtime			;// 录单时间
	/**
	 * The chosen row from mProducts, whose pd_prodsn becomes the code field's tag.
	 */
	private ContentValues mDetail;	
	private ListView            vProductList		;
	private EditText vNumber; //手动输入商品数量
	static int PAGE_WIDTH = 1115;
	private RelativeLayout InventoryNew_progress;
	/**
	 * Set when a whole-list lookup matches. A failed save uses it to choose which message to show.
	 */
	private Boolean hasQueried = false;//判断是否已经查询数据
	private LinearLayout Layout_listvie;
	/**
	 * Counted quantity of the head row. It is mirrored into vNumber and written to "realsell" by
	 * handInventoryNumber.
	 */
	private double realNum = 0.00;
	private PopupWindow mMannerWindow = null;
	private PopupWindow mWarehouseWindow = null;
	/**
	 * Order number from getBuyNoFromNetwork. While it is null or empty, onFinishClick refuses to
	 * save and offers to fetch it again.
	 */
	private String SellNumber = "";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return inflater.inflate(R.layout.inventory_new,container,false);
	}
	
	/**
	 * Order matters here. initDelay must create the handler before the two delayed messages are
	 * queued. The init-UI message (delay 0) builds the views before the load message (500 ms)
	 * needs them. setBuyNo runs in parallel on its own thread.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		onTitle();
		UserAuth.validToLogin(getActivity());
		initDelay();
		setInitUiDelayMessage();
		setBuyNo();
		setInitUiAll();
	}
	
	/**
	 * Runs the fetch on a plain thread and re-checks isDestroy before the network call, after it
	 * and again on the UI thread, because the fragment can be destroyed while waiting. On success
	 * the number goes into vOrderid's text and tag, and the tag is what the save reads as the
	 * order id.
	 */
	private void setBuyNo(){
		if (UserAuth.validLogin()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (!isDestroy) {
						final ResultClass rc = getBuyNoFromNetwork();
						if (!isDestroy) {
							getActivity().runOnUiThread(new Runnable() {
	
								@Override
								public void run() {
									if (!isDestroy) {
										// Also closes the spinner that onFinishClick shows when
										// the user retries the fetch.
										removeLoading();
										if (rc.result) {
											vOrderid.setText(String.valueOf(SellNumber));
											vOrderid.setTag(SellNumber);
										} else {
											showTips(rc.mesg);
										}
									}
								}
							});
						}
					}
				}
			}).start();
		}
	}
	
	/**
	 * Called on a worker thread. It returns the cached number when it is still valid, or asks the
	 * server for a new one. SellNumber is updated as a side effect.
	 */
	private ResultClass getBuyNoFromNetwork(){
		final ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = "销售单号成功";
		
		SellNumber = getBuyNoShare();
		String date = Function.getDateTime(2, null);
		// The cache is reused only when it starts with today's date string. If getDateTime(2)
		// gives D, then "D0007" is reused, while null, an empty string or a number from another
		// day triggers a fetch.
		if (SellNumber == null	|| SellNumber.indexOf(date) != 0) {
			final Bundle loginInfo = UserAuth.getLoginInfo();
			
			JSONObject jsonObject = new JSONObject();
			String json = null;
			int versioncode = Function.getVersionCode(getActivity());
			String versionname = Function.getVersionName(getActivity());
			try {
				jsonObject.put("appversion", versioncode + "_" + versionname);
				jsonObject.put("appos", "android_pad_food");
				jsonObject.put("oper", loginInfo.getString("user"));
				jsonObject.put("deviceid", loginInfo.getString("deviceid"));
				jsonObject.put("OS_MERCHANTID", loginInfo.getInt("merchantid"));
				jsonObject.put("OS_STOREID", loginInfo.getInt("storeid"));
				jsonObject.put("OS_TYPE", "buyno");
				json = jsonObject.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (json != null) {
				final String act = "getBatchNum";
				// The signature is computed over the raw JSON before URL-encoding, so these two
				// steps must stay in this order.
				final String sign = Function.getSign(act, json);
				try {
					json = URLEncoder.encode(json, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				String urlStr = Function.getHttpGetUrl(act,	Ini._API_SERVER_CHAIN, json, sign);
				String[] result = HttpConnect.httpClientGet(urlStr);
				if (!isDestroy) {
					// Element 0 of the response is the connection status, where "1" means the
					// request went through. Element 1 is the body.
					if (Integer.valueOf(result[0]) != 1) {
						rc.result = false;
						rc.mesg = "获取盘点单号失败(连接失败)";
					} else {
						Bundle http = JsonParser.parseHttpRes(result[1]);
						int state = http.getInt("state");
						if (state != 1) {
							rc.result = false;
							rc.mesg = http.getString("mesg");
							// An empty server message is replaced by a generic format-error text
							// so the tip is never blank.
							rc.mesg = rc.mesg.equals("") ? "获取盘点单号失败,数据格式错误." : rc.mesg;
						} else {
							rc.mesg = http.getString("mesg");
							if (rc.mesg != null) {
								// On success the server's mesg is the new number. It is cached for
								// the same merchant and store and reused for the rest of the day.
								setBuyNoShare(rc.mesg, false);
								SellNumber = rc.mesg;
							}
						}
					}
				}
			} else {
				rc.result = false;
				rc.mesg = "获取盘点单号失败(数据解析异常)";
			}
		} else {
			// Cached path: the number itself is returned as mesg, and the caller then shows
			// SellNumber.
			rc.mesg = SellNumber;
		}
		return rc;
	}
	
	/**
	 * The key combines SP_KEY_ORDERID with merchantid and storeid, so each store keeps its own
	 * number. A missing key reads as null, which forces a fetch.
	 */
	private String getBuyNoShare(){
		SharedPreferenceUtil sp = new SharedPreferenceUtil(getActivity());
		Bundle loginInfo = UserAuth.getLoginInfo();
		String key = SP_KEY_ORDERID + "_" + loginInfo.getInt("merchantid")
				+ "_" + loginInfo.getInt("storeid");
		return sp.read(key, null);
	}
	
	/**
	 * Refuses to store an empty number unless isRemove is true. setInsertResult writes "" that way
	 * to clear the cache, and since "".indexOf(date) is -1 for a non-empty date, the next fetch
	 * goes to the server.
	 */
	private Boolean setBuyNoShare(String buyno, Boolean isRemove) {
		if (!isRemove) {
			if (buyno.equals("")) {
				return false;
			}
		}
		SharedPreferenceUtil sp = new SharedPreferenceUtil(getActivity());
		Bundle loginInfo = UserAuth.getLoginInfo();
		String key = SP_KEY_ORDERID + "_" + loginInfo.getInt("merchantid")
				+ "_" + loginInfo.getInt("storeid");
		return sp.insert(key, buyno);
	}
	
	/**
	 * Simple one-button notice anchored to the operator view.
	 */
	private void showPrompt(String mesg){
		mPrompt = new Prompt(getActivity(),vOper)
		.setText(mesg)
		.setSureButton("确定", null).show();
	}
	
	/**
	 * Builds the handler that runs every delayed step on the UI thread. Messages that arrive after
	 * destroy are ignored.
	 */
	@SuppressLint("HandlerLeak")
	private void initDelay(){
		mDelay = new Handler(){
			public void handleMessage(Message msg){
				if(!isDestroy){
					switch(msg.what){
						case DELAYRUN_WHAT_INITUI:
							// initView must come first because every later step here uses the view
							// fields. showProgress hides the list until the first product query
							// finishes.
							initView();
							showProgress();
							mASP = new AutoSearchProduct(getActivity(),vProdcode);
							mASP.setListener(InventoryNew.this);
							initUi();
							initEvent();
							// The code field takes focus so scanner or keyboard input goes
							// straight into it.
							vProdcode.setFocusable(true);   
							vProdcode.setFocusableInTouchMode(true);  
							vProdcode.requestFocus();
						break;
						case DELAYRUN_WHAT_SCANNERINPUT:
						break;
						case DELAYRUN_WHAT_ALL:
							// The product load runs in the background, while both database checks
							// below run here on the UI thread. Any pending adjustment triggers the
							// prompt that leaves the screen.
							new asyncTask().execute(ASYNCTASK_KEY_QUERYPRODUCT);
							queryForWhetherAdjust();
							int askNum = mAskDatas.size();
							if(askNum > 0){
								askAdjustment();
							}	
							queryForNotloss();
						break;
							case DELAYRUN_WATCH_CHANGE_OK:
								// Reached one second after the last edit of a matched product's
								// quantity. The value must pass ValidData.validAmount (at most
								// three decimals per the tip) and be above zero before the user is
								// asked to confirm.
								if(!ValidData.validAmount(vNumber.getText().toString().trim())){
									showTips("请输入正确的盘点数量，最多3位小数");
								}else{
									if(Double.valueOf(vNumber.getText().toString().trim()) <= 0){
										showTips("请输入大于0的盘点数量");
									}else{
										mPrompt = new Prompt(getActivity(),vProductSearch)
										.setSureButton(getResources().getString(R.string.prompt_confirm), new View.OnClickListener() {
											@Override
											public void onClick(View v) {										
												handInventoryNumber();
											}
										}).setCloseButton(getResources().getString(R.string.cancel),null)
										.setText(getResources().getString(R.string.inventoryNew_hand_OK)).show();
								}
							}
							break;
						// Reached when a quantity is typed while no product is matched. It only
						// tells the user.
						case DELAYRUN_WATCH_CHANGE_NO:
							mPrompt = new Prompt(getActivity(),vProductSearch)
							.setSureButton(getResources().getString(R.string.prompt_confirm), null)
							.setText(getResources().getString(R.string.inventoryNew_hand_NO)).show();	
							break;
					}
				}
			}
		};
	}

	/**
	 * vNumber and vReserveReal are bound to the same view id, hence the lint suppression. Text
	 * written through either field changes the same box.
	 */
	@SuppressLint("CutPasteId")
	private void initView(){
		vNumber = (EditText) getActivity().findViewById(R.id.inventoryNew_reserve_scanner);
		vOrderid             = (TextView)        getActivity().findViewById(R.id.inventoryNew_orderid);       	 	   // 盘点单号
		vAddtime             = (TextView)        getActivity().findViewById(R.id.inventoryNew_addtime);    	 	      // 录单时间
		vOper                = (TextView)        getActivity().findViewById(R.id.inventoryNew_oper);                   // 操作员
		vProdcode            = (EditText)        getActivity().findViewById(R.id.inventoryNew_prodcode);			  // 商品代码
		vProductSearch       = (Button)          getActivity().findViewById(R.id.inventoryNew_prodcode_search);    // 搜索按钮
		vWarehouse           = (Button)          getActivity().findViewById(R.id.inventoryNew_warehouse);    	  // 盘点库位
		vManner              = (Button)          getActivity().findViewById(R.id.inventoryNew_warehouse_waychoice);// 盘点方式
		vReserve             = (TextView)        getActivity().findViewById(R.id.inventoryNew_reserve);  		      // 商品库存
		vReserveReal         = (EditText)        getActivity().findViewById(R.id.inventoryNew_reserve_scanner);    // 实盘数量
		InventoryNew_progress= (RelativeLayout) getActivity().findViewById(R.id.InventoryNew_progress);           // 加载进度条
		Layout_listvie       = (LinearLayout)    getActivity().findViewById(R.id.inventoryNew_Layout_listview);    // 列表布局
		vProductList         = (ListView)        getActivity().findViewById(R.id.inventoryNew_product_listview);   // listview显示列表
		vNumberAddTextwatch();
	}

	/**
	 * Creates the quantity watcher but does not attach it. setTextNoWather attaches it after its
	 * first programmatic write.
	 */
	private void vNumberAddTextwatch(){
		vNumberWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// For a matched product, a parsable number updates realNum and queues the confirm
				// step. Text that does not parse, such as "1.2.3", is dropped with no tip.
				if (!String.valueOf(s).equals("")) {
					if (isExist) {
						try {
							realNum = Double.valueOf(String.valueOf(s));
						} catch (NumberFormatException e) {
							return;
						}
						setWatchChange(true);
					} else {
						// The unmatched notice fires only while the field is editable.
						// onPostExecute and onAutoSearchProductTextChange lock it when no product
						// matches.
						if (vNumber.isFocusableInTouchMode()) {
							setWatchChange(false);
						}
					}
				}
			}
		};
	}

	private void inputProductCode(String code){
		mASP.setTextNoWather(code, true);
	}

	/**
	 * The number from Function.getOrderNo("", 0) is a placeholder that setBuyNo overwrites once
	 * the server number arrives. Only the last four characters of the user are shown, so
	 * "operator01" displays as "or01".
	 */
	private void initUi(){
		String orderid = "" + Function.getOrderNo("", 0);
		vOrderid.setText(getCharSequenceUnNull(""+ orderid, vOrderid)); 
		vOrderid.setTag(orderid);
		Bundle loginInfo = UserAuth.getLoginInfo();
		String user = "";
		if (loginInfo.containsKey("user")) {
			user = loginInfo.getString("user");
		}else{
			user = "";
		}
		vOper.setText(""+ (user.length() > 4 ? user.substring(user.length() - 4, user.length()) : user));
		resetUi();
	}
	/**
	 * Always selects warehouse tag 2, the only warehouse for which scans and typed quantities are
	 * written into "realsell". Its label comes from ReserveAdjustList's list entry 2.
	 */
	public void resetUi(){
		String firsttime =  ""+ Function.getDateTime(0, null);
		vAddtime.setText(firsttime);
		vAddtime.setTag(firsttime);
		vProductSearch.setTag(null);
		inputProductCode("");
		vWarehouse.setText(ReserveAdjustList.getWareHouseLists().get(2)); 
		vWarehouse.setTag(2);
		vReserve.setText("0");
		vReserveReal.setText("0");
	}

	/**
	 * One Clicks listener per view, dispatching on the view id.
	 */
	private void initEvent(){
		vProductSearch.setOnClickListener(new Clicks());
		vManner.setOnClickListener(new Clicks());
		vWarehouse.setOnClickListener(new Clicks());
		vProdcode.setOnClickListener(new Clicks());
		setButtonClickable();
	}
	private void setButtonClickable(){
		if(isDestroy){
			return;		}
	}
	private void removeScannerInputDelayMessage(){
		removeDelayMessage(DELAYRUN_WHAT_SCANNERINPUT);
	}
	/**
	 * Delay 0 still goes through the handler, so the views are built after onActivityCreated
	 * returns.
	 */
	private void setInitUiDelayMessage(){
		setDelayMessage(DELAYRUN_WHAT_INITUI, 0);
	}
	private void setInitUiAll(){
		setDelayMessage(DELAYRUN_WHAT_ALL, DELAYRUN_TIME_DEFAULT);
	}
	//实盘数量输入监听
	private void setWatchChange(boolean ok){
		if(ok){
			removeDelayMessage(DELAYRUN_WATCH_CHANGE_OK);	
			setDelayMessage(DELAYRUN_WATCH_CHANGE_OK, 1000);	
		}else{
			removeDelayMessage(DELAYRUN_WATCH_CHANGE_NO);	
			setDelayMessage(DELAYRUN_WATCH_CHANGE_NO, 1000);	
		}
	}
	/**
	 * One Loading dialog is created lazily, anchored to the search button, and reused with new
	 * text.
	 */
	private void showLoding(String mesg){
		if(mLoading == null){
			mLoading = new Loading(getActivity(),vProductSearch);
		}
		mLoading.setText(mesg);
		mLoading.show();
	}
	private void hideProgress(){
		Layout_listvie.setVisibility(View.VISIBLE);
		InventoryNew_progress.setVisibility(View.GONE);
	}
	private void showProgress(){
		Layout_listvie.setVisibility(View.GONE);
		InventoryNew_progress.setVisibility(View.VISIBLE);
	}
	//设置列表适配器
	private void setListAdapter(){
		if(mAdater == null){
			mAdater = new ListAdapter(getActivity());
			vProductList.setAdapter(mAdater); 
		}
	}
	
	public void onResume(){
		super.onResume();
	}
	//判断盘点是否生成,和查询出相应的库存,和已经盈亏的数量
	private void queryForWhetherAdjust(){
		DatabaseHelper dh = getDh();
		if( mAskDatas != null){
			mAskDatas.clear();
		}
		 mAskDatas = ProductInventoryDetail.AdjustAsk(dh.getDb());
		dbDestory(dh);
	}
	/**
	 * Replaces mNotloss with the rows that insertReserveAdjustOrder turns into adjustment records
	 * on save.
	 */
	private void queryForNotloss(){
		DatabaseHelper dh = getDh();
		if( mAskDatas != null){
			mAskDatas.clear();
		}
		mNotloss = ProductInventoryDetail.Notloss(dh.getDb());
		dbDestory(dh);
	}
	//判断是否生成调整单
	@SuppressWarnings("deprecation")
	private void askAdjustment() {
		removeLoading();
		mPrompt = new Prompt(getActivity(),vProductSearch)
		.setSureButton(getResources().getString(R.string.Gotodajust), 
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent=new Intent();
						Bundle bundle = new Bundle();
						bundle.putBoolean("package com.solritro.food.pages.ReserveInventory.GOAJUST",true);
						intent.putExtras(bundle);
						getActivity().setResult(Activity.RESULT_OK,intent);
						getActivity().finish();				
					}
		}).setText(getResources().getString(R.string.inventoryNew_ask))
			.show();
		}

	/**
	 * Highlights the current mode in the popup. Tag 4 (whole list, the default when untagged) and
	 * tag 9 (single items) double as indices into ReserveAdjustList's label list.
	 */
	private void initWaySelect(LinearLayout layout){
		if (layout != null) {
			Button vAll = (Button) layout.findViewById(R.id.manner_twoall);
			Button vPart = (Button) layout.findViewById(R.id.manner_twopart);
			vAll.setText(ReserveAdjustList.getWareHouseLists().get(4));
			vPart.setText(ReserveAdjustList.getWareHouseLists().get(9));
			int tag = 4;
			if (vManner.getTag() != null) {
				tag = (Integer) vManner.getTag();
			}
			if (tag == 9) {
				vPart.setTextColor(getResources().getColor(R.color.text_orange));
			}
			if (tag == 4) {
				vAll.setTextColor(getResources().getColor(R.color.text_orange));
			}
			vAll.setOnClickListener(new Clicks());
			vPart.setOnClickListener(new Clicks());
		}

	}
	/**
	 * A new popup is inflated on every open. The negative y offset of the button's height places
	 * it over the mode button rather than below it.
	 */
	private void showMannerWindow(){
		if (!isDestroy) {
			LinearLayout mSpinner = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.manner_two, null);
			mMannerWindow = new PopupWindow(mSpinner, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
			mMannerWindow.setAnimationStyle(R.style.PopupAnimation);
			mMannerWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			mMannerWindow.setOutsideTouchable(true);
			mMannerWindow.setClippingEnabled(true);
			mMannerWindow.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
			mMannerWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			initWaySelect(mSpinner);
			mMannerWindow.showAsDropDown(vManner, 0 , 0 - vManner.getHeight());
		}
	}
	/**
	 * Dismisses and nulls both popups so a later open starts fresh.
	 */
	private void hideFilterWindow() {
		if (mWarehouseWindow != null) {
			mWarehouseWindow.dismiss();
			mWarehouseWindow = null;
		}
		if (mMannerWindow != null) {
			mMannerWindow.dismiss();
			mMannerWindow = null;
		}
	}

	/**
	 * Creates the adapter on first use, then redraws the list from mWay.
	 */
	private void notifyProductChange(){
		if (!isDestroy) {
			setListAdapter();
			mAdater.notifyDataSetChanged();
		}
	}

	/**
	 * Becomes true once any product lookup runs. It gates saving and makes mode switches ask
	 * before discarding counts.
	 */
	private boolean isInventory = false;
	/**
	 * Runs in asyncTask's background thread and replaces mWay with every product row for the
	 * whole-list mode.
	 */
	private void queryProductAll(){
		DatabaseHelper dh = getDh();
		
		if (mWay != null) {
			mWay.clear();
		}
		
		mWay = InventoryNewSql.InventoryQuery(dh.getDb());
		Log.e("全部数据 ---", mWay.toString());
		dbDestory(dh);
	}

	//按条码中商品查询盘点
	private void queryProducByid(String prodcode,String prodsn){
		int tag = 4;
		if(vManner.getTag() != null){
			tag = (Integer) vManner.getTag();
		}
		if(tag == 4){
		queryWayAll(prodcode,prodsn);		
		}else if(tag == 9){
		queryWayPart(prodcode,prodsn);		
		}
	}
	/**
	 * Writes the confirmed typed quantity into the head row, which queryWayAll keeps as the last
	 * matched product. The warehouse tag is compared as a double, so tag 2 gives 2.0 == 2.
	 */
	private void handInventoryNumber(){
		
		isExist = true;
		Double warehouse = Double.valueOf(vWarehouse.getTag().toString());
		if(warehouse == 2){
			mWay.get(0).put("realsell", realNum);
		}
		
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				notifyProductChange();
			}
		});		
	}
	

	/**
	 * Whether the current code matched a row in mWay. It decides how the quantity watcher reacts
	 * and whether the quantity field is unlocked.
	 */
	private boolean isExist = false; 
	/**
	 * Three paths. A repeat scan of the head row adds one to its count. An empty code or missing
	 * sn does nothing. Any other code is searched for, moved to the top and counted. An empty list
	 * leaves isExist false and returns at once.
	 */
	private void queryWayAll(String prodcode, String prodsn) {
		if (mWay == null || mWay.size() == 0) {
			isExist = false;
			return;
		}
		//扫描其他商品时清零实盘数量
		if(!prodcode.equals(mWay.get(0).getAsString("pb_prodcode")) && !prodsn.equals(mWay.get(0).getAsString("pb_prodsn"))){
			realNum = 0;
		}
		
		isInventory = true;
		hasQueried = true;
		
		//判断再次盘点
		if (vProductList.getTag() != null
				&& ((String) vProductList.getTag()).equals(prodsn)
				&& prodsn != null && vProdcode.getTag() != null) {
			String headCode = mWay.get(0).getAsString("pb_prodcode");
			String headSn = mWay.get(0).getAsString("pb_prodsn");
			//点击
			if (headCode.equals(prodcode) && headSn.equals(prodsn)) {
				isExist = true;
				if (((Integer) vWarehouse.getTag()).intValue() == 2) {
					if (mWay.get(0).containsKey("realsell")) {
						//实盘数量
						realNum = mWay.get(0).getAsDouble("realsell");
						mWay.get(0).put("realsell",mWay.get(0).getAsDouble("realsell") + 1);
					} else {
						mWay.get(0).put("realsell", 1);
					}
				}
				// realNum is the value from before the increment plus 1, so it matches the new
				// realsell.
				realNum += 1;
				// Marks the row so getView paints it with the focused background.
				mWay.get(0).put("click", "true");
			}
		} else if (prodcode.equals("") || mWay == null || prodsn == null
				|| vProdcode.getTag() == null) {
			return;
		} else {
			isExist = false;
			int size = mWay.size();
			for (int i = 0; i < size; i++) {
				String code = mWay.get(i).getAsString("pb_prodcode");
				String sn = mWay.get(i).getAsString("pb_prodsn");
				if (code.equals(prodcode) && sn.equals(prodsn)) {
					isExist = true;
					// Only these keys are copied into the moved row, so any other key on the
					// original row is dropped when it moves to the top.
					ContentValues cv = new ContentValues();
					cv.put("pb_prodcode", code);
					cv.put("pb_prodname", mWay.get(i).getAsString("pb_prodname"));
					cv.put("pb_prodsn", mWay.get(i).getAsString("pb_prodsn"));
					cv.put("reserve", mWay.get(i).getAsDouble("reserve"));
					cv.put("freserve", mWay.get(i).getAsDouble("freserve"));
					cv.put("rreserve", mWay.get(i).getAsDouble("rreserve"));
					cv.put("click", "true");
					double realsell = 0 ;
					//判断仓库
					if (((Integer) vWarehouse.getTag()).intValue() == 2) {
						if (mWay.get(i).containsKey("realsell")) {
							realsell = mWay.get(i).getAsDouble("realsell") + 1;
							cv.put("realsell",realsell);
						} else {
							realsell = 1 ;
							cv.put("realsell", realsell);
						}
						realNum = realsell;
					}
					mWay.remove(i);
					mWay.add(0, cv);					
					isExist = true;
					// Records the sn so that the next scan of the same product takes the repeat
					// branch above.
					vProductList.setTag(sn);				
					break;
				}else{
					//判断是否点击事件
					if (mWay.get(i).containsKey("click")) {
						mWay.get(i).remove("click");
					}
					
					isExist = false;
				}
			}	
			if(!isExist){
				return;
			}
		}

	}
	/**
	 * Single-item mode starts from an empty list, because initVariable clears it. A product
	 * already in the list is handled by queryWayAll. Otherwise it is read from the database,
	 * placed at the top and then counted by queryWayAll.
	 */
	private void queryWayPart(String prodcode, String prodsn) {// 单品
		if (mWay == null) {
			mWay = new ArrayList<ContentValues>();
		}
		isInventory = true;
		for (int i = 0; i < mWay.size(); i++) {
			// The presence check reads the code field's text and tag instead of the parameters.
			// asyncTask passes exactly those values, so they agree.
			if (mWay.get(i).getAsString("pb_prodcode").equals(vProdcode.getText().toString().trim())
				&& mWay.get(i).getAsString("pb_prodsn").equals(vProdcode.getTag().toString().trim())) {
				queryWayAll(prodcode,prodsn);
				return;
			}
		}
		//查询数据库
		DatabaseHelper dh = getDh();
		List<ContentValues> product = InventoryNewSql.InventoryCodeQuery(dh.getDb(),prodcode, prodsn);
		dbDestory(dh);
		if (product != null && product.size() > 0) {
			isExist = true;
			// Only the first matching row is used when the query returns several.
			mWay.add(0, product.get(0));	
			queryWayAll(prodcode,prodsn);
		} else {
			isExist = false;
		}

	}

	
	//保存盘点单及明细
	private Boolean insertInventoryOrderAll(int states){
		if (!UserAuth.validLogin()) {
			return false;
		}
		String orderid = (String) vOrderid.getTag();
		String starttime = (String) vAddtime.getTag();
		if (orderid.equals("") || orderid == null) {
			return false;
		}
		if (orderid.length() <= 0) {
			return false;
		}
		//查询调整单
		int notloss = mNotloss.size();
			// insertReserveAdjustOrder opens its own helper outside the transaction below, so its
			// rows are not rolled back if the inventory insert fails.
			if (notloss > 0) {
				Loss = 1;
				//生成调整单
				insertReserveAdjustOrder();
			}
		if( mWay.size() >= 0 || mWay != null){}else{return false;}
				ContentValues inventory = ProductInventory.getInsertColumn();

				Bundle loginInfo = UserAuth.getLoginInfo();
							
				String time = Function.getDateTime(0,null);
				Boolean stimeNull = starttime.length() <= 0 ? true : false;
				inventory.put("pi_merchantid",loginInfo.getInt("merchantid"));
				inventory.put("pi_storeid", loginInfo.getInt("storeid"));
				inventory.put("pi_operuser", loginInfo.getString("user"));
				inventory.put("pi_orderid", orderid);
				inventory.put("pi_state",ProductInventory.VALUE_STATE_FINISH);
				inventory.put("pi_starttime", starttime);
				inventory.put("pi_endtime", time);

				boolean result = true;
				// Rows with no "realsell" or a count of 0 get no detail row. For counts of 3, 0,
				// missing and 1.5 there are two detail rows and pi_amount is 4.5.
				int len = mWay.size();
				double invamount = 0.00;
				
				ContentValues detail;
				
				DatabaseHelper dh = getDh();
				// Header and details share one transaction. The commit flag is set only when every
				// insert reported success, so a single failure discards them all when
				// endTransaction runs.
				dh.getDb().beginTransaction();
				double sell;
				for (int i = 0; i < len; i++) {
					ContentValues cv = mWay.get(i);
					if (cv.containsKey("realsell")) {
						sell = cv.getAsDouble("realsell");
					} else {
						continue;
					}
					
					Log.e("实盘数量", sell + ".........");
					if (sell == 0) {
						continue;// 实盘为0跳过
					}
					detail = ProductInventoryDetail.getInsertColumn();
					invamount = DoubleMethod.add(invamount, sell);
					detail.put("id_operuser",loginInfo.getString("user"));
					detail.put("id_merchantid",loginInfo.getInt("merchantid"));
					detail.put("id_storeid", loginInfo.getInt("storeid"));					
					detail.put("id_orderid", orderid);
					detail.put("id_prodname", cv.getAsString("pb_prodname"));
					detail.put("id_prodcode", cv.getAsString("pb_prodcode"));
					detail.put("id_prodsn", cv.getAsString("pb_prodsn"));
					// Only the front columns (freserve against the counted realsell) carry values.
					// The other reserve and real columns are written as 0.
					detail.put("id_freserve",cv.getAsDouble("freserve"));
					detail.put("id_frealnum",cv.getAsDouble("realsell"));
					detail.put("id_reserve", 0);
					detail.put("id_realnum", 0);
					detail.put("id_rreserve", 0);
					detail.put("id_rrealnum",0);					
					detail.put("id_inventory",ProductInventoryDetail.VALUE_INVENTORY_YES);
					detail.put("id_invtime", starttime);
					detail.put("id_addtime", time);
					if(!ProductInventoryDetail.insert(dh.getDb(), detail)){
						result = false;
					};							
				}
				if(stimeNull){inventory.put("pi_starttime", starttime);}
				inventory.put("pi_amount", invamount);
				if(!ProductInventory.insert(dh.getDb(), inventory)){result = false;};                
				if(result){dh.getDb().setTransactionSuccessful();}
				dh.getDb().endTransaction();
				dbDestory(dh);
				return result;
	}
	//调整单生成
	private Boolean insertReserveAdjustOrder(){
		Boolean result = true;
		int notloss = mNotloss.size();
		DatabaseHelper dh = getDh();
		for (int i = 0; i < notloss; i++) {
			ContentValues cv = ReserveAdjust.getInsertColumn();
			Bundle loginInfo = UserAuth.getLoginInfo();
			String adjustOrderid = Function.getOrderNo(""+ loginInfo.getInt("merchantid"),loginInfo.getInt("storeid"));
			cv.put("ra_merchantid", loginInfo.getInt("merchantid"));
			cv.put("ra_storeid", loginInfo.getInt("storeid"));
			cv.put("ra_orderid", adjustOrderid);
			cv.put("ra_operuser", loginInfo.getString("user"));
			cv.put("ra_prodname",mNotloss.get(i).getAsString("id_prodname"));
			cv.put("ra_prodcode",mNotloss.get(i).getAsString("id_prodcode"));
			cv.put("ra_prodsn", mNotloss.get(i).getAsString("id_prodsn"));
			cv.put("ra_unit","0");
			cv.put("ra_inventoryno", mNotloss.get(i).getAsString("id_orderid"));
			cv.put("ra_reserve", 2);
			cv.put("ra_adjustaccount", 0.0);
			cv.put("ra_reserveamount", mNotloss.get(i).getAsDouble("id_freserve"));
			cv.put("ra_realamount", mNotloss.get(i).getAsDouble("id_frealnum"));
			cv.put("ra_remark", "系统自动调整");
			String time = Function.getDateTime(0, null);
			cv.put("ra_adjustime", time);
			cv.put("ra_addtime", time);
			if(!ReserveAdjust.insert(dh.getDb(),cv)){result = false;};
			if (cv != null && cv.size() > 0) {
				cv.clear();
			}
		}
		dbDestory(dh);
		return result;
	}
	@SuppressLint("SimpleDateFormat")
	private int TimeSubtract(String downData_Time) {
		int hours = 0;
		SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String nowtime = Function.getDateTime(0, null);
		String oldtime =downData_Time;
		try {
			Long result = (d.parse(nowtime).getTime() - d.parse(oldtime.toString()).getTime()) / (1000 * 60 *60);
			hours = result.intValue();
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		return hours;
	}
	private void mWayclear(){
		if(mWay.size() >0 && mWay != null ){
			mWay.clear();
		}
	}
	
	/**
	 * Clears the selection, count and list before a mode switch. State 0 selects whole-list mode
	 * (tag 4), and its callers then reload every product. State 1 selects single-item mode (tag 9)
	 * and leaves the list empty.
	 */
	private void initVariable(int state){
		vProdcode.setText("");
		vProdcode.setTag(null);
		isExist = false;
		isInventory = false;
		realNum = 0.0;
		setTextNoWather(""+realNum,false);
		mWayclear();
		switch (state) {
			case 0:
				vManner.setTag(4);
				vManner.setText(ReserveAdjustList.getWareHouseLists().get(4));
			break;
			case 1:
				vManner.setTag(9);
				vManner.setText(ReserveAdjustList.getWareHouseLists().get(9));
				notifyProductChange();
			break;

		}
	}
	/**
	 * Detaches the watcher around a programmatic write so it does not queue the confirm or
	 * not-found prompts. The first call is also what attaches the watcher.
	 */
	public void setTextNoWather(String text,Boolean selectAll){
		stopTextWather();
		setText(text,selectAll);
		reStartTextWather();
	}
	public void reStartTextWather(){
		if(!isDestroy){
			if(vNumberWatcher != null){
				if(vNumberWatcher != null){
					vNumber.addTextChangedListener(vNumberWatcher);		
				}
			}
		}
	}
	/**
	 * Formats the value through Function.getFormatAmount. Unlike setTextNoWather, this leaves any
	 * attached watcher active.
	 */
	public void setText(String text,Boolean selectAll){
		vNumber.setText(Function.getFormatAmount(text));
		if(selectAll){
			Selection
			.selectAll(vNumber.getText());
		}
	}
	public void stopTextWather(){
		if(!isDestroy){
			if(vNumberWatcher != null){
				if(vNumberWatcher != null){
					vNumber.removeTextChangedListener(vNumberWatcher);	
				}
			}
		}
	}
	/**
	 * A cancelled scan is ignored. The scanned code arrives in the "value" extra. resetUi clears
	 * the previous product first, and the lookup passes no sn, so ThreadTask resolves it.
	 */
	@Override
	public void onActivityResult(int reqCode,int resCode,Intent data){
		if(isDestroy){return;	}
		if(resCode == Activity.RESULT_CANCELED){
			return;
		}
		if(reqCode == _RESULT_SCANNER){
			String s = "";
			if(data.hasExtra("value")){
				s = data.getStringExtra("value").toString().trim();
			}		
			resetUi();
			if (s.length() > 0) {
				mASP.setTextNoWather("" + s, true);
				getProductByProdcode(s, null, false);// 根据代码获取商品信息
				
			}
		}
	}
	/**
	 * isDestroy is set first so that running threads and queued callbacks see it and stop before
	 * touching views.
	 */
	private void destroy(){
		isDestroy = true;
		removeScannerInputDelayMessage();
		mDelay = null;
		if(mPrompt != null){	mPrompt.dismiss();	}
		if(mToast != null){		mToast.cancel();	}
		if(mASP != null){		mASP.cancel();	}
		removeLoading();
	}
	@Override
	public void onDestroy(){
		destroy();
		super.onDestroy();
		System.gc();
	}
	/**
	 * A touch-down hides the soft keyboard, and the event is then passed on to the activity.
	 */
	public boolean onTouchEvent(MotionEvent event){
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			closeShoftInputMode();
		}
		return super.getActivity().onTouchEvent(event);
	}
	@Override
	public void onBackClick(){
		getActivity().finish();
		getActivity().overridePendingTransition(0,R.anim.goout_right);
	}
	@Override
	public void onConfirmClick(){
	}
	
	/**
	 * Clears the cached order number so the next count fetches a fresh one, then starts that
	 * fetch. The "ask" extra is "1" when adjustment records were written.
	 */
	private void setInsertResult(Boolean state){
		setBuyNoShare("",true);
		setBuyNo();
		Intent intent=new Intent();
		intent.putExtra("state", state);
		if(Loss == 0){
			intent.putExtra("ask", "0");	
		}else{
			intent.putExtra("ask", "1");	
		}
		
		getActivity().setResult(Activity.RESULT_OK,intent);
		getActivity().finish();
		getActivity().overridePendingTransition(0,R.anim.goout_right);
	}
	
	/**
	 * Saving needs at least one lookup (isInventory) and a server order number. If the number is
	 * missing, the user can retry the fetch, and the spinner closes when setBuyNo finishes.
	 */
	@Override
	public void onFinishClick(){
		if(isDestroy){	return;		}
		if(vProductSearch.getTag() != null){
			resetUi();
		}
		// Rewrites the search text without firing the search listener, as the save result handler
		// also does.
		mASP.setTextNoWather(mASP.getText(), true);
		// 判断盘点是否有效
		if (isInventory) {
			if (SellNumber == null || SellNumber.equals("")) {
				mPrompt = new Prompt(getActivity(), vOper)
				.setText("盘点单号获取失败，请点击确定重新获取，否则不能完成盘点！")
				.setSureButton("确定", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showLoding("正在获取盘点单号");
						setBuyNo();
					}
				}).setCloseButton("取消", null).show();

			} else {
				showLoding("正在提交");
				new asyncTask().execute(ASYNCTASK_KEY_SAVEINVENTO);
			}
		} else {
			showPrompt("请先进行盘点操作");
		}
	}
	

	@Override
	public void onCloseClick(){
	}
	@Override
	public void onAutoSearchProductItemSelected(final String prodcode){
		if(isDestroy){
			return;
		}
		getProductByProdcode(prodcode,null,false);
	}
	@Override
	public void onAutoSearchElebalanceProductItemSelected(String prodcode){
		if(isDestroy){
			return;
		}
		getProductByProdcode(prodcode,null,false);
	}
	@Override
	public void onAutoSearchProductError(String mesg){

	}
	/**
	 * Clearing the search text drops the current product. It locks the quantity field, zeroes it
	 * without triggering the watcher and removes the head row's highlight.
	 */
	@Override
	public void onAutoSearchProductTextChange(String keyword){
		if(isDestroy){
			return;
		}
		if(keyword.equals("")){ 
			vProdcode.setTag(null);
			isExist = false;
			vNumber.setFocusable(false);
			realNum = 0.0;
			setTextNoWather(""+realNum,false);
			if(mWay.size() > 0 && mWay != null ){
				if (mWay.get(0).containsKey("click")) {
					mWay.get(0).remove("click");
				}
			}
		}
	}
	@Override
	public void onAutoSearchProductItemSelected(String prodcode, String prodsn){
		if(isDestroy){
			return;
		}
		getProductByProdcode(prodcode,prodsn,true);
	}
	@Override
	public void onAutoSearchNoProduct(String prodcode){
	}
	/**
	 * Only the length of code is checked. The query reads the code field's text and tag, so
	 * callers must set the tag first, as getProductByProdcode and setResults do.
	 */
	private void searCodeChange(String code){
		if(isDestroy){
			return;
		}
		if(code.length() > 0){
			showProgress();
			new asyncTask().execute(ASYNCTASK_CODE_QUERY);
		}
	}
	//输入代码查询
	private void getProductByProdcode(String prodcode, String prodsn,boolean isFlag){
		if(isFlag){
			vProdcode.setTag(prodsn);					//设置EditView的TAG	
			searCodeChange(prodcode);				//查询操作
		}else{
			Bundle args = new Bundle();
			args.putString("prodcode",prodcode);
			args.putString("prodsn", prodsn);
			new ThreadTask(ASYNCTASK_CODE_QUERY,args);
		}
	}
	/**
	 * Background runner for the three ASYNCTASK keys. The result Bundle carries "what" and
	 * "result". "result" defaults to true, so only the save branch can report failure.
	 */
	private class asyncTask extends AsyncTask<Integer, Bundle, Bundle>{
		@Override
		protected Bundle doInBackground(Integer... params){
			Bundle bundle = new Bundle();
			bundle.putBoolean("result",true);
			if(!isDestroy){
				switch (params[0]) {
					case ASYNCTASK_KEY_QUERYPRODUCT:
						bundle.putInt("what",ASYNCTASK_KEY_QUERYPRODUCT);
						queryProductAll();
						break;
					case ASYNCTASK_KEY_SAVEINVENTO:
						bundle.putInt("what",ASYNCTASK_KEY_SAVEINVENTO);
						int tag = 4;
						if(vManner.getTag() != null){
							tag = (Integer) vManner.getTag();
						}
						bundle.putBoolean("result",insertInventoryOrderAll(tag));
						break;
					case ASYNCTASK_CODE_QUERY:
						String prodcode = vProdcode.getText().toString().trim();
						// The code field's tag must already hold an sn, because toString() is
						// called on it.
						String prodsn = vProdcode.getTag().toString();
						bundle.putInt("what",ASYNCTASK_CODE_QUERY);
						queryProducByid(prodcode,prodsn);
						break;
				} 
			}
			return bundle;
		}
		@Override
		protected void onPostExecute(Bundle res){
			if(isDestroy){
				return;
			}
			
			hideProgress();
			removeLoading();
			int what = res.containsKey("what") ? res.getInt("what") : -1;
			Boolean result = res.containsKey("result") ? res.getBoolean("result") : false;
			switch(what){
				case ASYNCTASK_KEY_QUERYPRODUCT:
					notifyProductChange();
					// Shows realNum after the product load. This write goes through setText, not
					// setTextNoWather.
					setText(realNum+"",false);
				break;
				case ASYNCTASK_KEY_SAVEINVENTO:
						if(result){
							showTips(getResources().getString(R.string.inventoryNew_save_suc));
							setInsertResult(result);
						} else {
							// Failure messages are chosen in this order: no whole-list lookup yet,
							// then missing order number, then a generic save failure.
							if(!hasQueried){
								showTips(getResources().getString(R.string.inventoryNew_firstpd));
							}else{
								if(SellNumber == null || SellNumber.equals("")){
									showTips(getResources().getString(R.string.inventoryNew_save_orderid));
								}else{
									showTips(getResources().getString(R.string.inventoryNew_save_fail));
								}
							}
						}
					setButtonClickable();
					mASP.setTextNoWather(mASP.getText(), true);
				break;
				case ASYNCTASK_CODE_QUERY:
						// A match unlocks the quantity field. Only whole-list mode (tag 4) marks
						// hasQueried. No match locks the field and zeroes realNum.
						if(isExist){
							int tag = 4;
							if(vManner.getTag() != null){
								tag = (Integer) vManner.getTag();	
							}
							if(tag == 4){
								hasQueried = true;
							}
							vNumber.setFocusable(true);
							vNumber.setFocusableInTouchMode(true);
							notifyProductChange();
						}else{
							notifyProductChange();
							vNumber.setFocusable(false);
							showTips("此商品不存在");
							realNum = 0.0;
						}
					
					setTextNoWather(""+realNum,false);
				break;
			}
		}
	}
	/**
	 * The constructor itself starts the worker thread, so callers only create an instance. It
	 * loads candidates for a code and then hands the outcome to the UI thread.
	 */
	private class ThreadTask{
		public ThreadTask(final int what, final Bundle args){
			if(isDestroy){
				return;
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					if(isDestroy){
						return;
					}
					final ResultClass rc = new ResultClass();
					rc.result = true;
					rc.mesg = null;
					switch(what){
						case ASYNCTASK_CODE_QUERY:
							queryProductDetail(args.getString("prodcode"), args.getString("prodsn"), true);
							// Two or more candidates are turned into attribute JSON for the sn
							// picker. rc.mesg stays null otherwise.
							if(mProducts !=null && mProducts.size() > 1){
								rc.mesg = SelectProductAttr.getAttrJson(mProducts);
							}
						break;
					}  
					runOnUiThread(what, rc);
				}
			}).start();
		}
		private void runOnUiThread(final int what, final ResultClass rc){
			if(isDestroy){
				return;
			}
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(isDestroy){
						return;
					}
					removeLoading();
					switch(what){
						case ASYNCTASK_CODE_QUERY:
							// Several candidates open the picker. One candidate with mDetail set
							// gets its sn stored as the tag and is queried. Anything else shows
							// the not-found tip.
							if(rc.mesg != null && mProducts != null && mProducts.size() > 1){	
								selectSnProduct(rc.mesg,mProducts.get(0).getAsString("wh_prodcode"), "");
							}else if(mProducts != null && mProducts.size() > 0 && mDetail !=null && mDetail.size() > 0){
								vProdcode.setTag(mDetail.getAsString("pd_prodsn"));
								new asyncTask().execute(ASYNCTASK_CODE_QUERY);					
							}else{
								getCodeVerification();
							}
						break;
					}
				}
			}); 
		}
	}
	/**
	 * Only the isCode path queries. With false, mProducts keeps its previous value.
	 */
	private void queryProductDetail(String product,Boolean isCode){
		DatabaseHelper dh = getDh();
		if(isCode){
			mProducts = ProductDetailJoinProductBaseInfo.queryByProdcode(dh.getDb(),product);
		}
		dbDestory(dh);
	}
	/**
	 * Acts only when no sn is given. A single candidate becomes mDetail, while several are left
	 * for filterDetail after the user picks one.
	 */
	private void queryProductDetail(String product,String prodsn,Boolean isCode){
		if(prodsn ==null){
			queryProductDetail(product, isCode);
			if(mProducts != null && mProducts.size() >1 ){
				
			}else if(mProducts != null &&  mProducts.size() > 0){
				mDetail = mProducts.get(0);
			}
		}
	}
	private void getCodeVerification(){
		showTips(getResources().getString(R.string.purchaseNew_no_product));
	}
	/**
	 * Opens SelectProductAttr inside the host, which must be a WindowActivity. The chosen sn comes
	 * back through setResults under the PRODSN key.
	 */
	private void selectSnProduct(String json,String prodcode,String prodsn){
		if(isDestroy){
			return;
		}
		closeShoftInputMode();
		Bundle args = new Bundle();
		args.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", "InventoryNew");
		args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY","SelectProductAttr");
		args.putString("com.solritro.food.pages.SelectProductAttr.ATTR",json);
		args.putString("com.solritro.food.pages.SelectProductAttr.PRODCODE",prodcode);
		args.putString("com.solritro.food.pages.SelectProductAttr.PRODSN",prodsn);
		Fragment fragment = new SelectProductAttr();
		fragment.setArguments(args);
		((WindowActivity)getActivity()).showFragment(fragment, false);
	}
	/**
	 * Finds the candidate whose pd_prodsn equals the picked sn and stores it in mDetail. Returns
	 * false with no candidates, no sn or no match.
	 */
	private Boolean filterDetail(String prodsn){
		if(isDestroy || mProducts == null || prodsn == null){
			return false;
		}
		for(int i = 0,l = mProducts.size();i<l;i++){
			if(mProducts.get(i).getAsString("pd_prodsn").equals(prodsn)){
				mDetail = mProducts.get(i);
				return true;
			}
		}
		return false;
	}
	@Override
	public void setResults(Bundle bundle) {
		if(bundle.containsKey("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY") && bundle.getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY").equals("SelectProductAttr")){
			String prodsn = bundle.getString("com.solritro.food.pages.SelectProductAttr.PRODSN");
			if(filterDetail(prodsn)){
			vProdcode.setTag(prodsn);					//设置标记
				searCodeChange(prodsn);					//查询操作
			}else{
				vProdcode.setText("");
				vProdcode.setTag(null);
				isExist = false;
				realNum = 0.0;
				setTextNoWather(""+realNum,false);
			}
		}
	}
	@Override
	public void onTitle(){	
		((TextView)getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.inventoryNew_title));
	}
	@Override
	public String getClassName(){
		return "InventoryNew";
	}

	/**
	 * Every click first closes the loading dialog. A click on the code field keeps the keyboard
	 * open, while any other clicked view hides it.
	 */
	private class Clicks implements View.OnClickListener{
		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View v){
			if(!isDestroy){
				removeLoading();
				if(v.getId() != R.id.inventoryNew_prodcode){
					closeShoftInputMode();
				}
				switch(v.getId()){
					case R.id.inventoryNew_prodcode_search:
						Intent intent = new Intent();
						intent.setClass(getActivity(), CaptureActivity.class);
						// The scan result returns through onActivityResult under request code
						// _RESULT_SCANNER.
						startActivityForResult(intent, _RESULT_SCANNER);
						break;
					case R.id.inventoryNew_warehouse_waychoice:
						showMannerWindow();
						break;
					case R.id.manner_twoall:
						hideFilterWindow();
						// Switching mode resets all counts, so once counting has started the user
						// must confirm first. Whole-list mode then reloads every product.
						if (isInventory) {
							removeLoading();
							mPrompt = new Prompt(getActivity(),vProductSearch)
								.setSureButton(getResources().getString(
												R.string.confirm),
												new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														initVariable(0);
														new asyncTask().execute(ASYNCTASK_KEY_QUERYPRODUCT);
													}
												}).setCloseButton(
												getResources()
														.getString(
																R.string.close),
												null)
								.setText(getResources().getString(R.string.inventoryNew_asksave)).show();
						}else{
							initVariable(0);
							new asyncTask().execute(ASYNCTASK_KEY_QUERYPRODUCT);
						}
					break;
					case R.id.manner_twopart:
						hideFilterWindow();
						// Single-item mode only clears state. Products are added to the list as
						// they are scanned.
						if(isInventory){
							removeLoading();
							mPrompt = new Prompt(getActivity(),
									vProductSearch)
									.setSureButton(
											getResources().getString(
													R.string.confirm),
													new View.OnClickListener() {
														@Override
														public void onClick(
																View v) {
															initVariable(1);
														}
													})
					.setCloseButton(getResources().getString(R.string.close),null)
					.setText(getResources().getString(R.string.inventoryNew_asksave)).show();
						}else{
							initVariable(1);
						}
					break;
				}
			}
		}
	}
	/**
	 * Draws mWay directly: getCount follows its size, while getItem and getItemId are placeholders
	 * that are not used for rows.
	 */
	public class ListAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		private Context mContext;
		public ListAdapter(Context context){
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}
		@Override
		public int getCount(){
			return mWay != null ? mWay.size() : 0;
		}
		@Override
		public Object getItem(int position){
			return null;
		}
		@Override
		public long getItemId(int position){
			return 0;
		}
		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			if(!isDestroy){
				if(mWay !=null){ // mWay查询所有商品库存数量
				ViewHolder holder = null;
				double frontReserve = 0;
				if(convertView ==null){
					holder= new ViewHolder();
					convertView = mInflater.inflate(R.layout.inventory_new_item,null);
					holder.Vlistview_item   = (RelativeLayout)convertView.findViewById(R.id.inventoryNew_item_list);
					holder.vCode            = (TextView)      convertView.findViewById(R.id.inventoryNew_item_prodcode);
					holder.vName 	        = (TextView) 	  convertView.findViewById(R.id.inventoryNew_item_prodname);
					holder.vFront 	        = (TextView) 	  convertView.findViewById(R.id.inventoryNew_item_warehouse_front);
					holder.vFrontactual     = (TextView) 	  convertView.findViewById(R.id.inventoryNew_item_reserve_real_front);
					holder.vFrontloss 	    = (TextView) 	  convertView.findViewById(R.id.inventoryNew_item_yingkui_front);
					convertView.setTag(holder);
				}
				else{
					holder = (ViewHolder) convertView.getTag();
				}
				String code = (""+mWay.get(position).getAsString("pb_prodcode")).trim();
				String sn = (""+mWay.get(position).getAsString("pb_prodsn")).trim();
				String name = (""+mWay.get(position).getAsString("pb_prodname")).trim();
				if(mWay.get(position).containsKey("freserve")){
					frontReserve     = mWay.get(position).getAsDouble("freserve");
				}
				holder.vFront.setText(Function.getFormatAmount(frontReserve));						
				holder.vCode.setText(""+code);
				holder.vCode.setTag(""+sn);		
				holder.vName.setText(""+name);
				if(mWay.get(position).containsKey("realsell")){
					holder.vFrontactual.setText(Function.getFormatAmount(mWay.get(position).getAsDouble("realsell")));	
					holder.vFrontactual.setTextColor(getResources().getColor(R.color.text_theme_red));
				}else{
					holder.vFrontactual.setText(Function.getFormatAmount("0"));			
					holder.vFrontactual.setTextColor(getResources().getColor(R.color.text_theme));
				}
					// The counted value is read back from the formatted text, so it is 0 for rows
					// that have not been counted yet.
					double frontReal = Double.valueOf(""+(holder.vFrontactual.getText().toString().trim()));
			
				double yink = DoubleMethod.sub(frontReal,frontReserve);
				if(yink > 0){
				holder.vFrontloss.setText("+"+Function.getFormatAmount(yink));	
				holder.vFrontloss.setTextColor(getResources().getColor(R.color.text_theme));
				}else if(yink == 0){
				holder.vFrontloss.setText(Function.getFormatAmount(yink));	
				holder.vFrontloss.setTextColor(getResources().getColor(R.color.text_theme));
				}else if(yink < 0){
				holder.vFrontloss.setText(Function.getFormatAmount(yink));	
				holder.vFrontloss.setTextColor(getResources().getColor(R.color.text_theme_red));
				}
					//判断商品点击事件
					if(mWay.get(position).containsKey("click")){
						holder.Vlistview_item.setBackground(getResources().getDrawable(R.drawable.list_item_bg_foc));
					}else{
						holder.Vlistview_item.setBackground(getResources().getDrawable(R.drawable.list_item_bg_xml));
					}				
				}

			}
		return convertView;
		}	
		public final class ViewHolder {
			public TextView vCode;  				//商品代码
			public TextView vName;					//商品名字 
			public TextView vFront;					//库存
			public TextView vFrontactual;			//实盘数量
			public TextView vFrontloss;				//盈亏
			private RelativeLayout Vlistview_item;  //列表
		}
	}
}
