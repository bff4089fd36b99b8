/*
 * Runs a wholesale sale screen. Products are looked up by code through SaleClass, checked for
 * wholesale eligibility, added as rows to a product list, and the order total is recomputed. Each
 * ThreadTask runs one keyed request on a worker thread and hands a ResultClass to its
 * runOnUiThread step, which updates the views. A Handler debounces edits to the count field and
 * schedules the printer connection. The order number is cached in shared preferences per merchant
 * and store and reused while it matches the current date. Checkout goes through SaleAccount, whose
 * callbacks reset the order number, speak the total and clear the sale. The flag isDestroy is
 * checked along every async path so late callbacks do nothing.
 */
package com.solritro.food.pages;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.R;
import com.solritro.food.inc.Commission;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.SharedPreferenceUtil;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.AutoSearchProduct;
import com.solritro.food.pages.lib.BasicActivity;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.PageFunction;
import com.solritro.food.pages.lib.PrinterSalesTicket;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.lib.SaleAccount;
import com.solritro.food.pages.lib.SaleClass;
import com.solritro.food.pages.lib.SaleView;
import com.solritro.food.zxing.CaptureActivity;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Fragment that receives callbacks from the window header, the product autocomplete, SaleView
 * member handling and SaleAccount checkout; several of the header callbacks below are left empty.
 */
public class WholeSaleNew extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener,
		AutoSearchProduct.OnAutoSearchProductListener, SaleView.OnSaleViewResultListener,
		SaleAccount.OnAccountResultListener{
	public static int PAGE_WIDTH = 1115;
	/**
	 * Request keys passed as the what code of ThreadTask and switched on again in its
	 * runOnUiThread step, so each key must be handled in both switches.
	 */
	private static final int ASYNCTASK_KEY_QUERY_CODE = 2;
	private static final int ASYNCTASK_KEY_ACCOUNT=3;
	private static final int ASYNCTASK_KEY_ORDERID=4;
	private static final int ASYNCTASK_KEY_QUERY_MEMBER=5;
	/**
	 * The startup message waits 500 ms and then schedules the printer connection 1500 ms later, so
	 * the first connection attempt comes about 2000 ms after creation.
	 */
	private static final int DELAYRUN_WHAT_DANGBAN=1;
	private static final int DELAYRUN_TIME_DEFAULT=500;
	/**
	 * Debounce delay for the count field: each keystroke restarts an 800 ms wait before
	 * editProductCount runs.
	 */
	private static final int DELAYRUN_WHAT_EDITCOUNT=2;
	private static final int DELAYRUN_TIME_EDITCOUNT=800;
	private static final int DELAYRUN_WHAT_CONNECTPRINTER=3;
	private static final int DELAYRUN_TIME_CONNECTPRINTER=1500;
	/**
	 * Prefix only; the stored key adds the merchant id and store id, so each store keeps its own
	 * cached order number.
	 */
	public static final String SP_KEY_ORDERID="com.solritro.food.pages.WholeSaleNew.SP_KEY_ORDERID";
	/**
	 * Extra set to true in the close result once at least one wholesale checkout has succeeded.
	 */
	public static final String PARAMS_FINISH="com.solritro.food.pages.WholeSaleNew.FINISH";
	private SaleAccount mSaleAccount;
	private AutoSearchProduct mASP;
	private String mmMoneySign="";
	/**
	 * Loaded from resources in initView and placed before the prices and line totals of each list
	 * row.
	 */
	private String mMoneySign="";
	private TextToSpeech textToSpeech;
	private EditText vSalePerson;
	private Button vProdSearchBtn;
	private EditText vProdCode;
	private Button vMemberSearchBtn;
	private EditText vMember;
	private EditText vProdCount;
	private TextView vOrderid;
	private TextView vProdName;
	private TextView vProdPrice;
	private TextView vWholeprice;
	private Button vAccountBtn;
	private EditText vRemark;
	PrinterSalesTicket mPrinterSalesTicket;
	private LinearLayout vProductList;
	private TextView vAccountPrice;
	public static final String TAG="WholeSaleNew";
	private SaleView mSaleView;
	/**
	 * Set first in destroy; worker threads, posted runnables and click handlers check it and drop
	 * their work once it is true.
	 */
	private Boolean isDestroy=false;
	/**
	 * Becomes true in onAccountResult after a successful checkout; onCloseClick then returns
	 * RESULT_OK with PARAMS_FINISH.
	 */
	private Boolean isNewWhole=false;
	private SaleClass mSaleClass;
	/**
	 * Messages scheduled with setDelayMessage are dispatched here by their what code. Messages
	 * that arrive after destroy are ignored.
	 */
	private void initDelay(){
		mDelay = new Handler() {  
			@Override
			public void handleMessage(Message msg) {
				if(!isDestroy){
					switch (msg.what) {
					case DELAYRUN_WHAT_DANGBAN:
						// The startup message only chains into the printer connection, adding its
						// 1500 ms delay.
						setDelayMessage(DELAYRUN_WHAT_CONNECTPRINTER, DELAYRUN_TIME_CONNECTPRINTER);
						break;
					case DELAYRUN_WHAT_EDITCOUNT:
						editProductCount();
						break;
					case DELAYRUN_WHAT_CONNECTPRINTER:
						contentPrinter();
						break;
					default:
						break;
					}
				}
			};  
		};
	}
	
	@Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  
            Bundle savedInstanceState) {
        
        return inflater.inflate(R.layout.whole_sale_new, container, false);  
    }
    
    /**
     * Setup order matters: the handler must exist before initView installs the count watcher, the
     * views must be bound before AutoSearchProduct and SaleView receive them, and mSaleClass must
     * exist before resetAccount clears the sale through cancelSales.
     */
    public void onActivityCreated(Bundle savedInstanceState) {  
        super.onActivityCreated(savedInstanceState);  
		Log.e(TAG, "onResume");
		isDestroy=false;
		initDelay();
		initView();
		mASP=new AutoSearchProduct(getActivity(),vProdCode);
		mASP.setListener(this);
		
		mSaleClass = new SaleClass((com.solritro.food.pages.lib.BasicActivity) getActivity());
		mSaleView=new SaleView(this, new ResultClass());
		mSaleView.setIsWholeSale(true);
		mSaleView.setSaleViewResultListener(this);
		mSaleView.setSaleClass(mSaleClass);
		mSaleView.searchMemberChange(vMember);
		// With cancelSell true this empties the list, clears the sale data and resets the product
		// fields, so the screen starts with the checkout button disabled.
		resetAccount(0,true);
		// The null args mean a failed fetch only shows a toast here, with no prompt and no
		// automatic checkout.
		new ThreadTask(ASYNCTASK_KEY_ORDERID, null);
		
		mPrinterSalesTicket=new PrinterSalesTicket(getActivity().getApplicationContext(), "");
		setDelayMessage(DELAYRUN_WHAT_DANGBAN, DELAYRUN_TIME_DEFAULT);
		
		// Speech is used only by mySpeak; the language is switched to Chinese once the engine
		// reports SUCCESS.
		textToSpeech=new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {
            
            @Override
            public void onInit(int status) {
                if(status == TextToSpeech.SUCCESS) 
                {
                    textToSpeech.setLanguage(Locale.CHINA);
                }
            }
        });
    }  
	
	/**
	 * Views are looked up on the activity, not on the fragment view. One Clicks handler per
	 * button, each switching on the view id.
	 */
	private void initView() {
		vSalePerson=(EditText)getActivity().findViewById(R.id.wholeSaleNew_saleperson);
		vProdCount=(EditText)getActivity().findViewById(R.id.wholeSaleNew_count);
		vProdCode=(EditText)getActivity().findViewById(R.id.wholeSaleNew_prodcode);
		vProdSearchBtn=(Button)getActivity().findViewById(R.id.wholeSaleNew_prodcode_search);
		vMember=(EditText)getActivity().findViewById(R.id.wholeSaleNew_member_search);
		vMemberSearchBtn=(Button)getActivity().findViewById(R.id.wholeSaleNew_member_search_btn);
		vOrderid=(TextView)getActivity().findViewById(R.id.wholeSaleNew_orderid);
		vProdName=(TextView)getActivity().findViewById(R.id.wholeSaleNew_prodname);
		vProdPrice=(TextView)getActivity().findViewById(R.id.wholeSaleNew_fixprice);
		vWholeprice=(TextView)getActivity().findViewById(R.id.wholeSaleNew_wholeprice);
		vAccountPrice=(TextView)getActivity().findViewById(R.id.wholeSaleNew_account_price);
		vAccountBtn=(Button)getActivity().findViewById(R.id.wholeSaleNew_account);
		vRemark=(EditText)getActivity().findViewById(R.id.wholeSaleNew_remark);
		
		vProductList=(LinearLayout)getActivity().findViewById(R.id.wholeSaleNew_product_list);
		
		mMoneySign=getResources().getString(R.string.tv_money_sign);
		vProdSearchBtn.setOnClickListener(new Clicks());
		vMemberSearchBtn.setOnClickListener(new Clicks());
		vAccountBtn.setOnClickListener(new Clicks());
		// Installed last because the watcher needs vProdCount to be bound.
		searchCountChange();
	}
	/**
	 * Checkout can be clicked only while the list holds at least one product row.
	 */
	private void setButtonClickable(){
		if(!isDestroy){
			if(vProductList.getChildCount()>0){
				setOrangeBtnClickable(vAccountBtn, true);
			}else{
				setOrangeBtnClickable(vAccountBtn, false);
			}
		}
	}
	/**
	 * Every click first removes any loading overlay and hides the soft keyboard.
	 */
	private class Clicks implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(!isDestroy){
				removeLoading();
				closeShoftInputMode();
				switch (v.getId()) {
				case R.id.wholeSaleNew_prodcode_search:
					Intent it = new Intent();
					it.setClass(getActivity(), CaptureActivity.class);
					it.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
					// The scanner's result returns as request code 4 and is written into the
					// product code field in onActivityResult.
					startActivityForResult(it, 4);
					break;
				case R.id.wholeSaleNew_member_search_btn:
					if(mSaleClass!=null){
						new ThreadTask(ASYNCTASK_KEY_QUERY_MEMBER, null);
					}
					break;
				case R.id.wholeSaleNew_account:
					// Checkout needs at least one row, a non-empty salesperson without special
					// characters, and a remark that is either empty or free of special characters;
					// each failure shows a tip and stops.
					if(vProductList.getChildCount()>0){
						String salePerson=vSalePerson.getText().toString().trim();
						String remark=vRemark.getText().toString().trim();
						if(salePerson.length()<=0){
							showTips(getResources().getString(R.string.wholeSaleNew_no_saleperson));
							break;
						}
						if (!ValidData.validCodeIndectChar(salePerson)) {
							showTips("导购员不能输入特殊字符");
							break;
						}
						if (!remark.equals("") && !ValidData.validCodeIndectChar(remark)) {
							showTips("备注不能输入特殊字符");
							break;
						}
						goAccount();
					}
					break;
				default:
					break;
				}
			}
		}
	}
	/**
	 * Creating an instance is the call: the constructor starts the worker thread at once.
	 * rc.result starts as true and each branch clears it only on failure.
	 */
	private class ThreadTask{
		public ThreadTask(final int what,final Bundle args) {
			if(!isDestroy){
				new Thread(new Runnable() {
					@Override
					public void run() {
						if(!isDestroy){
						ResultClass rc=new ResultClass();
						rc.result=true;
						
						switch (what) {
						case ASYNCTASK_KEY_QUERY_CODE:
							// prodsn is null when only a code was picked, so the query may return
							// several variants.
							mSaleClass.queryProductDetail(args.getString("prodcode"), args.getString("prodsn"), 0, true);
							// Several variants: rc.mesg carries their attribute JSON for the
							// picker. Exactly one: it is added at its minimum wholesale quantity,
							// e.g. pd_wholeamount 10 adds 10 units, unless that would pass the
							// order maximum. With zero products nothing is added and result stays
							// true, leaving the verdict to isCanSale.
							if(mSaleClass.getProductsCount()>1){
								rc.mesg=SelectProductAttr.getAttrJson(mSaleClass.getProducts());
							}else if(mSaleClass.getProductsCount()==1) {
								double start=mSaleClass.getProducts().get(0).getAsDouble("pd_wholeamount");
								Boolean isMaxCount=mSaleClass!=null?mSaleClass.isMaxCount(start):false;
								if(isMaxCount){
									rc.result=false;
									rc.mesg="单个订单销售数量"+"已达到可销售最大商品数量，清结算后再继续销售。";
								}else{
									mSaleClass.putInSaleData(args.getString("prodsn"), start, true);
								}
							}
							break;
						case ASYNCTASK_KEY_ACCOUNT:
							// The total is computed off the UI thread and shown by resetAccount in
							// the UI step.
							rc.doubleVal=mSaleClass.getAccount(true,true);
							break;
						case ASYNCTASK_KEY_ORDERID:
							// rc is replaced by the fetched result, so args are attached
							// afterwards for the UI step to read the show_result and go_account
							// flags.
							rc=getOrderidFromNetwork();
							rc.args=args;
							break;
						case ASYNCTASK_KEY_QUERY_MEMBER:
							// searchMember returns null on success or an error text, which
							// replaces the success message.
							String mesg=mSaleClass.searchMember(mSaleView.getMemberStr());
							rc.mesg="提取会员成功";
							if(mesg!=null){
								rc.result=false;
								rc.mesg=mesg;
							}
							break;
						default:
							break;
						}
						
						runOnUiThread(what,rc);
						}
						
					}
				}).start();
			}
		}
		/**
		 * isDestroy is checked before posting and again inside the runnable, because the fragment
		 * can be destroyed while the runnable waits in the queue.
		 */
		private void runOnUiThread(final int what,final ResultClass rc){
			if(!isDestroy){
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(!isDestroy){
							removeLoading();
							switch (what) {
							case ASYNCTASK_KEY_QUERY_CODE:
								if(!rc.result){
									mPrompt = new Prompt(getActivity(), vAccountBtn)
									.setSureButton(getResources().getString(R.string.confirm), null)
									.setText(rc.mesg)
									.show();
									if(mASP!=null){
										// The code field is cleared without starting a new search.
										mASP.setTextNoWather("", false);
									}
								}else{
									if(mSaleClass.getProductsCount()>1){
										// Several variants open the attribute picker; the empty
										// prodsn still counts as non-null, so the JSON and code
										// are passed along.
										selectSnProduct(rc.mesg,mASP.getText(),"");
									}else{
										ContentValues detail=mSaleClass.getDetail();
										// isCanSale shows its own prompt when it refuses. The
										// refused product's sn entry is then removed from
										// SaleClass so it does not stay in the sale data.
										if(isCanSale(detail)){
											showProductDetail(detail);
											updateItemProduct(detail);
											new ThreadTask(ASYNCTASK_KEY_ACCOUNT, null);
										}else{
											if(detail!=null&&detail.containsKey("pd_prodsn")){
												mSaleClass.removeProduct(detail.getAsString("pd_prodsn"));
											}
										}
									}
								}
								break;
							case ASYNCTASK_KEY_ACCOUNT:
								resetAccount(rc.doubleVal, false);
								break;
							case ASYNCTASK_KEY_ORDERID:
								Log.v(TAG, "runOnUiThread rc.args = "+rc.args);
								if(rc.result){
									// The order number is kept as both the tag and the text;
									// goAccount reads the text.
									vOrderid.setTag(rc.mesg);
									vOrderid.setText(rc.mesg);
									// go_account is set only by the retry path in goAccount, so a
									// successful retry goes straight on to checkout.
									if(rc.args!=null&&rc.args.getBoolean("go_account")){
										goAccount();
									}
								}else{
									// A retry started by the user gets a modal prompt on failure;
									// the silent startup fetch only shows a toast.
									if(rc.args!=null&&rc.args.getBoolean("show_result")){
										mPrompt = new Prompt(getActivity(), vAccountBtn)
										.setSureButton(getResources().getString(R.string.confirm), null)
										.setText(rc.mesg)
										.show();
									}else{
										showTips(rc.mesg);
									}
								}
								break;
							case ASYNCTASK_KEY_QUERY_MEMBER:
								if(rc.result){
									// A found member triggers a new total and refreshes the member
									// fields before SaleView shows the result.
									new ThreadTask(ASYNCTASK_KEY_ACCOUNT, null);
									setMemberInfo();
								}
								if(mSaleView!=null){
									mSaleView.setView(vMemberSearchBtn);
									mSaleView.searchMemberResult(rc);
								}
							default:
								break;
							}
							
						}
					}
				});
			}
		}
	}
	/**
	 * Runs after the count field has been idle for 800 ms. The selected row's sn comes from the
	 * list tag, stored as "sn_" plus prodsn. Invalid or zero input restores the previous count, a
	 * count below the minimum wholesale quantity is refused with a prompt, and an increase past
	 * the order maximum is refused; otherwise the new amount is stored, the row redrawn and the
	 * total recomputed.
	 */
	private void editProductCount(){
		if(!isDestroy&&vProductList.getTag()!=null){
			String sn=((String) vProductList.getTag()).replace("sn_", "");
			final ContentValues product=mSaleClass.getSaleData(sn);
			if(product!=null){
				// Falls back to 1 when the sale entry has no amount yet.
				double preNum=1;
				if(product.containsKey("pd_amount")){
					preNum=product.getAsDouble("pd_amount");
				}
				final double minNum=product.getAsDouble("pd_wholeamount");
				final double d=preNum;
				
				String num=vProdCount.getText().toString().trim();
				if(!ValidData.validAmount(num)){
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showTips(getResources().getString(R.string.sales_count_invalids));
							// The restore goes through setCountNoWatcher, so it does not start
							// another debounce cycle.
							setCountNoWatcher(""+d, true);
						}
					});
				}else if(Double.valueOf(num)<=0){
					showTips(getResources().getString(R.string.sales_count_invalid));
					setCountNoWatcher(""+preNum, true);
				}else if(Double.valueOf(num)<minNum){
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mPrompt = new Prompt(getActivity(),vAccountBtn).setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									setCountNoWatcher(""+d, true);
								}
							}).setText(getResources().getString(R.string.wholeSaleNew_lesswhole)+Function.getFormatAmount(minNum)).show();
						}
					});
				}else {
					double newNum=Double.valueOf(num);
					// Only the change is checked, since the previous amount is already counted:
					// going from 10 to 15 checks 5, and a decrease checks a negative value.
					if(mSaleClass.isMaxCount(newNum-preNum)){
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setCountNoWatcher(d+"", true);
								String mesg="修改数量失败："+"超过可销售最大商品数量。";
								mPrompt = new Prompt(getActivity(), vAccountBtn)
								.setSureButton(getResources().getString(R.string.confirm), null)
								.setText(mesg)
								.show();
							}
						});
					}else{
						// pd_amount is written on the ContentValues returned by getSaleData before
						// the row and total are refreshed.
						product.put("pd_amount", newNum);
						updateItemProduct(product);
						new ThreadTask(ASYNCTASK_KEY_ACCOUNT, null);
					}
				}
			}
		}
	}
	private TextWatcher mCountWather;
	private void searchCountChange(){
		mCountWather =new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each change cancels the pending edit message and schedules a new one, and only
				// when a row is selected, so editProductCount runs once after typing pauses.
				removeDelayMessage(DELAYRUN_WHAT_EDITCOUNT);
				if(vProductList.getTag()!=null){
					setDelayMessage(DELAYRUN_WHAT_EDITCOUNT, DELAYRUN_TIME_EDITCOUNT);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		vProdCount.addTextChangedListener(mCountWather);
	}
	@Override
	public void onResume() {
		super.onResume();
		Log.e(TAG, "onResume");
	}
	
	/**
	 * Returns true only when connecting fails and UserAuth.isWarnPrinter(1) is false. A failure
	 * with the warning enabled asks for printer settings and returns false, as do a successful
	 * connection and a null printer.
	 */
	private Boolean contentPrinter(){
		Boolean isContent=false;
		if(mPrinterSalesTicket!=null&&!mPrinterSalesTicket.connectPrinter(false)){
			if(UserAuth.isWarnPrinter(1)){
				mSaleView.askSettingPrinter(vAccountBtn);
				isContent=false;
			}else{
				isContent=true;
			}
		}
		return isContent;
	}
	/**
	 * Runs on a worker thread. A cached order number is reused when it begins with the current
	 * date string from Function.getDateTime(2, null). Otherwise PageFunction.getOrderNo is called:
	 * result[0] equal to 1 means the request went through, and result[1] holds JSON whose state 1
	 * carries the new number in mesg.
	 */
	private ResultClass getOrderidFromNetwork(){
		ResultClass rc=new ResultClass();
		rc.result=true;
		rc.mesg="获取销售单号成功";
		
		String buyno =getOrderidShare();
		String date = Function.getDateTime(2,null);
		if (buyno!=null&&buyno .indexOf(date)==0) {
			rc.mesg=buyno;
		}else{
			String[] result = PageFunction.getOrderNo(getActivity().getApplicationContext(),"");
			if (result!=null) {
				Log.e(TAG, "getOrderidFromNetwork result = "+Arrays.toString(result));
				// When destroyed during the request, the reply is not parsed and rc keeps its
				// default success values; the UI step then drops it through its own isDestroy
				// check.
				if(!isDestroy){
					Bundle b = JsonParser.parseHttpRes(result[1]);
					Log.e(TAG, "getOrderidFromNetwork b = "+b);
					if (Integer.valueOf(result[0]) != 1) {
						rc.result=false;
						rc.mesg="获取销售单号失败(连接失败)";
					}else{
						Bundle http = JsonParser.parseHttpRes(result[1]);
						int state = http.getInt("state");
						if (state != 1) {
							rc.result=false;
							rc.mesg=http.getString("mesg");
							// An empty server message is replaced by a generic format error text.
							rc.mesg=(rc.mesg.equals("")?"获取销售单号失败,数据格式错误.":rc.mesg);
						} else {
							Log.d(TAG, "getOrderidFromNetwork mesg = "+ http.getString("mesg"));
							rc.mesg=http.getString("mesg");
							// Caching the new number lets later fetches on the same date skip the
							// network.
							setOrderidShare(rc.mesg, false);
						}
					}
				}
			}else{
				rc.result=false;
				rc.mesg="获取销售单号失败(数据解析异常)";
			}
		}
		return rc;
	}
	/**
	 * prodsn is null when the user picked by code only; the query then decides between one product
	 * and a variant list.
	 */
	private void getProductByProdcode(String prodcode,String prodsn){
		Bundle args=new Bundle();
		args.putString("prodcode", prodcode);
		args.putString("prodsn", prodsn);
		Log.e(TAG, "getProductByProdcode args = "+args);
		new ThreadTask(ASYNCTASK_KEY_QUERY_CODE, args);
	}
	/**
	 * A non-empty detail fills the top fields for that product. Null or empty resets the form for
	 * the next sale: the code, count and member are cleared, the salesperson goes back to the
	 * logged-in user, and focus moves to the code field.
	 */
	private void showProductDetail(ContentValues detail){
		Log.e(TAG, "showProductDetail detail = "+detail);
		if(detail!=null&&detail.size()>0){
			// The code is rewritten only when it differs and without the autocomplete watcher, so
			// showing a product does not start a new search.
			if(!mASP.getText().equals(""+detail.getAsString("pd_prodcode"))){
				mASP.setTextNoWather(""+detail.getAsString("pd_prodcode"), true);
			}
			vProdName.setText(""+detail.getAsString("pd_prodname"));
			double sellprice=detail.getAsDouble("pd_sellprice");
			vProdPrice.setText(mmMoneySign+formatDouble(sellprice));
			double wholeprice=detail.getAsDouble("pd_wholeprice");
			vWholeprice.setText(formatDouble(wholeprice));
			
			// The count is set without its watcher, so showing a product does not schedule
			// editProductCount.
			setCountNoWatcher(""+detail.getAsDouble("pd_amount"), false);
		}else{
			vProdPrice.setText(mmMoneySign+"0.00");
			vWholeprice.setText("0.00");
			vProdName.setText("");
			
			mASP.setTextNoWather("", false);
			setCountNoWatcher("", false);
			mSaleView.setMemberNoWatcher("", false);
			Bundle b=UserAuth.getLoginInfo();
			String s="";
			if(b.containsKey("user")){
				s=b.getString("user");
			}
			vSalePerson.setText(""+s);
			// Select-all on focus lets the next keystrokes replace the whole value.
			vProdCount.setSelectAllOnFocus(true);
			vMember.setSelectAllOnFocus(true);
			vProdCode.setFocusable(true);
			vProdCode.setFocusableInTouchMode(true);
			vProdCode.requestFocus();
		}
	}
	/**
	 * 设置数量，不触发监听器
	 * @param num
	 */
	private void setCountNoWatcher(String num,Boolean isFocus){
		// Detaching the watcher around the set stops a programmatic change from scheduling
		// editProductCount, which would itself set the count again.
		if(mCountWather!=null){
			vProdCount.removeTextChangedListener(mCountWather);
		}
		vProdCount.setText(Function.getFormatAmount(num));
		if(mCountWather!=null){
			vProdCount.addTextChangedListener(mCountWather);
		}
		if(isFocus){
			// The whole count is selected so the user can type over it.
			Selection.selectAll(vProdCount.getText());
		}
	}
	/**
	 * Prefix for the list's selection tag, telling it apart from row tags, which are the bare
	 * prodsn.
	 */
	private static final String onParamSep="sn_";
	/**
	 * Un-highlights the previously selected row when the selection is moving to a different
	 * prodsn. It must run before the list tag is set to the new prodsn.
	 */
	private void removeProductItemOn(String prodsn,String snSep){
		Log.e(TAG, "removeProductItemOn prodsn = "+prodsn);
		Log.e(TAG, "removeProductItemOn vProductList.getTag() = "+vProductList.getTag());
		if(vProductList.getTag()!=null&&!((String)vProductList.getTag()).equals(snSep+prodsn)){
			if(vProductList.findViewWithTag(((String)vProductList.getTag()))!=null){
				RelativeLayout ly=(RelativeLayout) vProductList.findViewWithTag(((String)vProductList.getTag()).replace(snSep, ""));
				ly.setBackgroundResource(R.drawable.list_item_bg_def);
			}
		}
	}
	/**
	 * Reuses the row tagged with prodsn or inflates a new one, fills in the product's fields and
	 * marks it selected. The line total is the wholesale price times the amount through
	 * DoubleMethod.mul, e.g. 2.5 × 12 = 30.00. Any exception, such as a missing key when unboxing,
	 * is printed and swallowed, which can leave a row partly filled.
	 */
	private void updateItemProduct(ContentValues product){
		if(!isDestroy&&product!=null&&product.size()!=0){
			try {
				RelativeLayout layout;
				int id=product.getAsInteger("pd_id");
				String prodsn=product.getAsString("pd_prodsn").toString().trim();
				
				if(vProductList.findViewWithTag(prodsn)!=null){
					layout	= (RelativeLayout) vProductList.findViewWithTag(prodsn);
					layout.setBackgroundResource(R.drawable.list_item_bg_foc);
				}else{
					LayoutInflater inflator = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					layout = (RelativeLayout)inflator.inflate(R.layout.whole_sale_new_item, null);
				}
				
				// Called before the list tag is updated, since it compares the new prodsn with the
				// old selection.
				removeProductItemOn(prodsn, onParamSep);
				
				TextView vProdCode=(TextView)layout.findViewById(R.id.wholeSaleNew_item_prodcode);
				vProdCode.setText(product.getAsString("pd_prodcode"));
				
				TextView vProdName=(TextView)layout.findViewById(R.id.wholeSaleNew_item_prodname);
				vProdName.setText(product.getAsString("pd_prodname"));
				
				TextView vCount=(TextView)layout.findViewById(R.id.wholeSaleNew_item_count);
				vCount.setText(Function.getFormatAmount(product.getAsDouble("pd_amount")));
				
				double sellprice=product.getAsDouble("pd_sellprice");
				TextView vSellprice=(TextView)layout.findViewById(R.id.wholeSaleNew_item_fixprice);
				vSellprice.setText(mMoneySign+" "+formatDouble(sellprice));
				
				double wholeprice=product.getAsDouble("pd_wholeprice");
				TextView vWholeprice=(TextView)layout.findViewById(R.id.wholeSaleNew_item_wholeprice);
				vWholeprice.setText(mMoneySign+" "+formatDouble(wholeprice));
				
				double account=DoubleMethod.mul(wholeprice, product.getAsDouble("pd_amount"));
				TextView vAccount=(TextView)layout.findViewById(R.id.wholeSalesNew_item_account);
				vAccount.setText(mMoneySign+" "+formatDouble(account));
				
				vProductList.setTag(onParamSep+prodsn);
				// Listeners and the top-of-list insert apply only to new rows; an existing row
				// already has them.
				if(vProductList.findViewWithTag(product.getAsString("pd_prodsn"))==null){
					// The row's view id is the product's pd_id and its tag is the bare prodsn,
					// which later lookups rely on.
					layout.setId(id);
					layout.setTag(prodsn);
					layout.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if(!isDestroy){
								((RelativeLayout)v).setBackgroundResource(R.drawable.list_item_bg_foc);
								// A click highlights the row, un-highlights the previous one,
								// records the selection and shows the stored sale data.
								removeProductItemOn(prodsn, onParamSep);
								vProductList.setTag(onParamSep+prodsn);
								showProductDetail(mSaleClass.getSaleData(prodsn));
							}
						}
					});
					
					Button remove=(Button)layout.findViewById(R.id.wholeSalesNew_item_remove);
					remove.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(!isDestroy){
								RelativeLayout ly=(RelativeLayout) v.getParent();
								// The row is removed only if SaleClass removed the product.
								// Removing the last product cancels the whole sale. Otherwise the
								// total is recomputed, and if the removed row was selected, the
								// selection moves to the first remaining row.
								if(mSaleClass.removeProduct((String)ly.getTag())){
									vProductList.removeView(ly);
									if(mSaleClass.getSaleDataCount()<=0){
										resetAccount(0, true);
									}else{
										new ThreadTask(ASYNCTASK_KEY_ACCOUNT, null);
										
										RelativeLayout first=(RelativeLayout) vProductList.getChildAt(0);
										if(first!=null){
											String firstSn=(String) first.getTag();
											String onSn=((String)vProductList.getTag()).replace(onParamSep, "");
											Log.e(TAG, "updateItemProduct prodsn,firstSn,onSn = "+prodsn+","+firstSn+","+onSn);
											if(prodsn.equals(onSn)){
												first.setBackgroundResource(R.drawable.list_item_bg_foc);
												vProductList.setTag(onParamSep+firstSn);
												showProductDetail(mSaleClass.getSaleData(firstSn));
											}
										}
									}
								}
							}
						}
					});
					// Inserting at index 0 puts the newest product at the top, which is the row
					// picked after a selected row is removed.
					vProductList.addView(layout,0);
					//对布局的间隔进行调整
					android.view.ViewGroup.LayoutParams lps = layout.getLayoutParams();
					// The params are copied into LinearLayout params to add a 7 px bottom gap
					// between rows.
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(lps);
					lp.setMargins(0, 0, 0, 7);
					layout.setLayoutParams(lp);
				}
			}catch (NullPointerException np) {
				System.out.println("updateItemProduct->"+np.getMessage());
			} catch (ClassCastException cc) {
				System.out.println("updateItemProduct-> "+cc.getMessage());
			} catch (IllegalStateException is) {
				System.out.println("updateItemProduct-> "+is.getMessage());
			} catch (Resources.NotFoundException ne) {
				System.out.println("updateItemProduct-> "+ne.getMessage());
			} catch (Exception e) {
				System.out.println("updateItemProduct-> "+e.getMessage());
			}
		}
	}
	/**
	 * Always writes the given total; cancelSell true also clears the whole sale, while false only
	 * updates the checkout button.
	 */
	private void resetAccount(double account,Boolean cancelSell){
		vAccountPrice.setText(formatDouble(account));
		if(cancelSell){
			cancelSales();
		}else{
			setButtonClickable();
		}
	}
	private void setMemberInfo(){
		if(mSaleView!=null){
			mSaleView.setWholeMemberInfo();
		}
	}
	/**
	 * Clearing the list tag also stops count edits from being scheduled, since the count watcher
	 * checks that tag.
	 */
	private void cancelSales(){
		if(!isDestroy){
			vProductList.removeAllViews();
			vProductList.setTag(null);
			mSaleClass.destory();
			showProductDetail(null);
			setButtonClickable();
		}
	}
	/**
	 * Checks run in order and the first failure wins: no product (offer to add it), pd_sales not 1
	 * (offer to edit), pd_fixprice not 1 (offer to edit), or a wholesale price at or below zero or
	 * pd_whole not 1 (offer to edit). Any failure posts a prompt on the UI thread, so this may be
	 * called from a worker thread, and returns false before the prompt appears.
	 */
	private Boolean isCanSale(final ContentValues detail){
		Boolean isCan=false;
		if(!isDestroy&&getActivity()!=null){
			String sure="";
			String close=getResources().getString(R.string.close);
			String mText=null;
			int type=0;
			Bundle loginInfo=UserAuth.getLoginInfo();
			Boolean clickable=true;
			if(detail==null||detail.size()==0){
				sure=getResources().getString(R.string.sales_gonew);
				mText=getResources().getString(R.string.sales_nonew);
				type=0;
				// The confirm button is enabled only when the product module permission has bit 2
				// set: 3 & 2 = 2 allows it, while 1 & 2 = 0 disables it.
				if(loginInfo.containsKey(""+Commission.MODULE_ID_PRODUCT)&&
						((loginInfo.getInt(""+Commission.MODULE_ID_PRODUCT)&2)>0)){
					clickable=true;
				}else{
					clickable=false;
				}
			}else if(detail.getAsInteger("pd_sales")!=1){
				sure=getResources().getString(R.string.sales_gosale);
				mText=getResources().getString(R.string.sales_nosale);
				type=1;
				if(loginInfo.containsKey(""+Commission.MODULE_ID_PRODUCT)&&
						((loginInfo.getInt(""+Commission.MODULE_ID_PRODUCT)&2)>0)){
					clickable=true;
				}else{
					clickable=false;
				}
			}else if(detail.getAsInteger("pd_fixprice")!=1){
				sure=getResources().getString(R.string.sales_unfixprice_fixprice);
				mText=getResources().getString(R.string.sales_unfixprice);
				type=2;
				
				if(loginInfo.containsKey(""+Commission.MODULE_ID_PRODUCT)&&
						((loginInfo.getInt(""+Commission.MODULE_ID_PRODUCT)&2)>0)){
					clickable=true;
				}else{
					clickable=false;
				}
			}else if(detail.getAsDouble("pd_wholeprice")<=0||detail.getAsInteger("pd_whole")!=1){
				sure=getResources().getString(R.string.setting_atone);
				mText=getResources().getString(R.string.wholeSaleNew_no_whole);
				type=2;
				
				if(loginInfo.containsKey(""+Commission.MODULE_ID_PRODUCT)&&
						((loginInfo.getInt(""+Commission.MODULE_ID_PRODUCT)&2)>0)){
					clickable=true;
				}else{
					clickable=false;
				}
				// When the wholesale flag is set but the wholesale price is not above zero, the
				// message text changes.
				if(detail.getAsInteger("pd_whole")==1){
					mText=getResources().getString(R.string.wholeSaleNew_no_wholeamount);
				}
			}else {
				isCan=true;
			}
			
			if(mText!=null){
				final String nSure=sure;
				final String nClose=close;
				final String nText=mText;
				final int nType=type;
				final Boolean canClick=clickable;
				
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(!isDestroy){
							View.OnClickListener listener=new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Type 0 opens product creation with the typed code; types 1
									// and 2 open editing for this product.
									if(nType==0){
										String s=mASP!=null?mASP.getText():"";
										goAddProduct(s);
									}else if(nType==2||nType==1){
										goEditProduct(detail.getAsString("pd_prodcode"),detail.getAsString("pd_prodsn"));
									}
								}
							};
							mPrompt=new Prompt(getActivity(), vProdSearchBtn, canClick)
							.setSureButton(nSure, listener)
							.setCloseButton(nClose, null)
							.setText(nText)
							.show();
						}
					}
				});
				isCan=false;
			}
		}
		return isCan;
	}
	/**
	 * Opens ProductNew inside WindowActivity through its class key, using request code 12.
	 */
	private void goAddProduct(String prodcode){
		if(!isDestroy){
			Bundle args=new Bundle();
			args.putString(ProductNew.PARAMS_PRODCODE, prodcode);
			Intent it=new Intent(getActivity(),WindowActivity.class);
			it.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "ProductNew");
			it.putExtra("com.solritro.food.pages.WindowActivity.PARAMETER", args);
			it.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
			startActivityForResult(it, 12);
			getActivity().overridePendingTransition(R.anim.goin_right,0);
		}
	}
	/**
	 * Opens ProductEdit for the code and sn inside WindowActivity, using request code 11.
	 */
	private void goEditProduct(String prodcode,String prodsn){
		if(!isDestroy){
			Bundle args=new Bundle();
			args.putString(ProductEdit.PARAMS_PRODCODE, prodcode);
			args.putString(ProductEdit.PARAMS_PRODSN, prodsn);
			Intent it=new Intent(getActivity(),WindowActivity.class);
			it.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "ProductEdit");
			it.putExtra("com.solritro.food.pages.WindowActivity.PARAMETER", args);
			it.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
			startActivityForResult(it, 11);
			getActivity().overridePendingTransition(R.anim.goin_right,0);
		}
	}
	
	/**
	 * An empty order number offers to fetch it again, and after a successful fetch it returns
	 * here. A present order number opens the wholesale checkout on the total.
	 */
	private void goAccount(){
		String orderid=vOrderid.getText().toString().trim();
		if(orderid==null||orderid.equals("")){
			mPrompt = new Prompt(getActivity(), vAccountBtn)
			.setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The loading overlay is removed by the order-number task's UI step, on
					// success or failure.
					mLoading = new Loading(getActivity(), vAccountBtn);
					mLoading.setText("正在获取");
					mLoading.show();
					Bundle args=new Bundle();
					args.putBoolean("show_result", true);
					args.putBoolean("go_account", true);
					new ThreadTask(ASYNCTASK_KEY_ORDERID, args);
				}})
			.setCloseButton(getResources().getString(R.string.cancel), null)
			.setText("获取销售单号失败，确认重新获取?")
			.show();
		}else{
			// SaleAccount opens only when the sale has a non-empty total. It is given the same
			// order number as both order id and app order id, along with the remark, the
			// salesperson, the sale data, this fragment as result listener, and the printer.
			Bundle totalAccount=mSaleClass.getTotalAccount();
			if(totalAccount!=null&&totalAccount.size()>0){
				mSaleAccount=new SaleAccount(getActivity(), vAccountBtn);
				mSaleAccount.setOrderid(orderid);
				mSaleAccount.setAppOrderid(orderid);
				mSaleAccount.setIsWholeSale(true);
				mSaleAccount.setRemark(vRemark.getText().toString().trim());
				mSaleAccount.setSalesperson(vSalePerson.getText().toString().trim());
				mSaleAccount.setSaleClass(mSaleClass);
				// Building the inner ResultClass needs the host activity to be a BasicActivity.
				mSaleAccount.setResultClass(((BasicActivity) getActivity()).new ResultClass());
				mSaleAccount.setAccountResultListener(this);
				mSaleAccount.setPrinterTicket(mPrinterSalesTicket);
				mSaleAccount.open();
			}
		}
	}
	/**
	 * The picker's result returns as request code 10. The arguments are attached only when both
	 * code and sn are non-null.
	 */
	private void selectSnProduct(String json,String prodcode,String prodsn){
		if(!isDestroy){
			closeShoftInputMode();
			Bundle args=new Bundle();
			Intent it=new Intent(getActivity(),WindowActivity.class);
			it.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "SelectProductAttr");
			it.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
			if(prodcode != null && prodsn != null){
				args.putString("com.solritro.food.pages.SelectProductAttr.ATTR", json);
				args.putString("com.solritro.food.pages.SelectProductAttr.PRODCODE", prodcode);
				args.putString("com.solritro.food.pages.SelectProductAttr.PRODSN", prodsn);
				it.putExtra("com.solritro.food.pages.WindowActivity.PARAMETER", args);
			} 
			startActivityForResult(it, 10);
			getActivity().overridePendingTransition(R.anim.goin_right,0);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results, results with no data and results that arrive after destroy are
		// ignored.
		if(resultCode != Activity.RESULT_CANCELED && !isDestroy && 
				getActivity() != null && data != null){
			// A non-empty scanned value is placed in the product code field through the
			// autocomplete.
			if(4==requestCode){
				String s="";
				if(data.hasExtra("value")){
					s=s+data.getStringExtra("value").toString().trim();
				}
				if(s.length()>0){
					mASP.setTextNoWather(s, true);
				}
			}
			// Payment result: each extra that is present is read into a string, which defaults to
			// empty, and only the present keys go into the map. openpos_sign stays out of the map
			// because it is the value checked. Success needs error_code "0", a non-empty
			// client_order_id, and openpos_sign matching the uppercased signature computed over
			// the map.
			if(requestCode == 9 ){
				Bundle bundle = data.getExtras();
				Log.e(TAG,"onActivityResult bundle = "+bundle);
				String user_name = "";
				if (bundle.containsKey("user_name")) {
					user_name = bundle.getString("user_name");
		        }		
				String match_id = "";
				if (bundle.containsKey("match_id")) {
					match_id = data.getStringExtra("match_id");
		        }		
				String match_name = "";
				if (bundle.containsKey("match_name")) {
					match_name = data.getStringExtra("match_name");
		        }			
				String match_order_id = "";
				if (bundle.containsKey("match_order_id")) {
					match_order_id = data.getStringExtra("match_order_id");
		        }
				String batch_id = "";
				if (bundle.containsKey("batch_id")) {
					batch_id = data.getStringExtra("batch_id");
		        }
				String transaction_time = "";
				if (bundle.containsKey("transaction_time")) {
					transaction_time = data.getStringExtra("transaction_time");
		        }
				String reference_id = "";
				if (bundle.containsKey("reference_id")) {
					reference_id = data.getStringExtra("reference_id");
		        }
				String bank_name = "";
				if (bundle.containsKey("bank_name")) {
					bank_name = data.getStringExtra("bank_name");
		        }
				String terminal_id = "";
				if (bundle.containsKey("terminal_id")) {
					terminal_id = data.getStringExtra("terminal_id");
		        }
				String bank_no = "";
				if (bundle.containsKey("bank_no")) {
					bank_no = data.getStringExtra("bank_no");
		        }
				String pay_amount = "";
				if (bundle.containsKey("pay_amount")) {
					pay_amount = data.getStringExtra("pay_amount");
		        }
				String screen_show_type = "";
				if (bundle.containsKey("screen_show_type")) {
					screen_show_type = data.getStringExtra("screen_show_type");
		        }
				String client_order_id = "";
				if (bundle.containsKey("client_order_id")) {
					client_order_id = data.getStringExtra("client_order_id");
		        }
				String client_content = "";
				if (bundle.containsKey("client_content")) {
					client_content = data.getStringExtra("client_content");
		        }
				String openpos_sign = "";
				if (bundle.containsKey("openpos_sign")) {
					openpos_sign = data.getStringExtra("openpos_sign");
		        }
				String error_code = "";
				if (bundle.containsKey("error_code")) {
					error_code = data.getStringExtra("error_code");
		        }
				String pay_type = "";
				if (bundle.containsKey("pay_type")) {
					pay_type = data.getStringExtra("pay_type");
		        }
				Map<String, String> map = new HashMap<String, String>();
				if (bundle.containsKey("user_name")) {
					map.put("user_name", user_name);
		        }
				if (bundle.containsKey("match_id")) {
					map.put("match_id", match_id);
		        }
				if (bundle.containsKey("match_name")) {
					map.put("match_name", match_name);
		        }
				if (bundle.containsKey("match_order_id")) {
					map.put("match_order_id", match_order_id);
		        }
				if (bundle.containsKey("batch_id")) {
					map.put("batch_id", batch_id);
		        }
				if (bundle.containsKey("transaction_time")) {
					map.put("transaction_time", transaction_time);
		        }
				if (bundle.containsKey("reference_id")) {
					map.put("reference_id", reference_id);
		        }
				if (bundle.containsKey("terminal_id")) {
					map.put("terminal_id", terminal_id);
		        }
				if (bundle.containsKey("bank_name")) {
					map.put("bank_name", bank_name);
		        }
				if (bundle.containsKey("bank_no")) {
					map.put("bank_no", bank_no);
		        }
				if (bundle.containsKey("pay_amount")) {
					map.put("pay_amount", pay_amount);
		        }
				if (bundle.containsKey("screen_show_type")) {
					map.put("screen_show_type", screen_show_type);
		        }
				if (bundle.containsKey("client_order_id")) {
					map.put("client_order_id", client_order_id);
		        }
				if (bundle.containsKey("client_content")) {
					map.put("client_content", client_content);
		        }
				if (bundle.containsKey("error_code")) {
					map.put("error_code", error_code);
		        }
				if (bundle.containsKey("pay_type")) {
					map.put("pay_type", pay_type);
		        }
				// The default key is replaced by the paykey from UserAuth's payment info when that
				// info is valid.
				String payKey = "YOUR_PAY_KEY";
				if(UserAuth.validLeShuaInfo()){
					Bundle mLeShuaInfo=UserAuth.getLeshuaInfo();
					payKey=mLeShuaInfo.getString("paykey");
				}
				String sign = Function.getPayAppResSign(map, payKey).toUpperCase();
				if (error_code.equals("0")&& !client_order_id.equals("")
						&& openpos_sign.toUpperCase().equals(sign)) {
					// Relies on goAccount having created mSaleAccount before the payment result
					// arrives.
					mSaleAccount.updateOrderAndSetResult(match_id, match_order_id, client_order_id, true);
				} else {
					mSaleAccount.showSalesResult(getResources().getString(R.string.sales_pay_fail));
				}
			}
			
			// Request 6 retries the printer after 300 ms, request 7 refreshes the pay info, and
			// request 8 does nothing.
			if(requestCode==6){
				setDelayMessage(DELAYRUN_WHAT_CONNECTPRINTER, 300);
			}else if(requestCode == 7){
				mSaleClass.setPayInfo();
			}else if (requestCode == 8){
			}else if (requestCode == 10){
				// The picked variant sn is applied on a worker thread after 300 ms. isCanSale runs
				// off the UI thread here because it posts its own prompt, and a refused variant is
				// removed from the sale data as in the single-product path.
				final Bundle bundle = data.getBundleExtra("bundle");
				final String prodsn = bundle.getString("com.solritro.food.pages.SelectProductAttr.PRODSN");
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if(mSaleClass.filterProduct(prodsn, 0, true)){
							final ContentValues detail=mSaleClass.getDetail();
							if(isCanSale(detail)){
								if(!isDestroy&&getActivity()!=null){
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if(!isDestroy&&getActivity()!=null){
												showProductDetail(mSaleClass.getDetail());
												updateItemProduct(mSaleClass.getDetail());
												new ThreadTask(ASYNCTASK_KEY_ACCOUNT, null);
											}
										}
									});
								}
							}else{
								if(detail!=null&&detail.containsKey("pd_prodsn")){
									mSaleClass.removeProduct(detail.getAsString("pd_prodsn"));
								}
							}
						}
					}
				}).start();
			}
		}
	}
	/**
	 * Writes when removing, with the value "" used by resetOrderid, or when the number is
	 * non-empty. The key adds the merchant and store ids, e.g. prefix + "_12_3". Returns the
	 * insert result, or false when nothing was written.
	 */
	private Boolean setOrderidShare(String buyno,Boolean isRemove){
		Boolean isSave=false;
		if(isRemove||(!isRemove&&!buyno.equals(""))){
			SharedPreferenceUtil sp = new SharedPreferenceUtil(getActivity());
			Bundle b=UserAuth.getLoginInfo();
			String key=SP_KEY_ORDERID+"_"+b.getInt("merchantid")+"_"+b.getInt("storeid");
			isSave = sp.insert(key, buyno);
		}
		return isSave;
	}
	/**
	 * Returns null when nothing is stored, so the first fetch goes to the network.
	 */
	private String getOrderidShare(){
		SharedPreferenceUtil sp = new SharedPreferenceUtil(getActivity());
		Bundle b=UserAuth.getLoginInfo();
		String key=SP_KEY_ORDERID+"_"+b.getInt("merchantid")+"_"+b.getInt("storeid");
		return sp.read(key, null);
	}
	/**
	 * isDestroy is set before anything is released, so in-flight threads and queued runnables stop
	 * acting on the views.
	 */
	private void destroy(){
		isDestroy=true;
		if(mPrinterSalesTicket!=null&&mPrinterSalesTicket.isOpenPrinter()){
			mPrinterSalesTicket.destoryUsbDeviceBroadcastReceiver();
		}
		removeConnectPrinterDelayMessage();
		if (mPrompt!=null) {
			mPrompt.dismiss();
		}
		if(mToast!=null){
			mToast.cancel();
		}
		if(mASP!=null){
			mASP.cancel();
		}
	}
	private void removeConnectPrinterDelayMessage(){
		removeDelayMessage(DELAYRUN_WHAT_CONNECTPRINTER);
	}
	@Override
	public void onDestroy() {
		destroy();
		super.onDestroy();
		if (textToSpeech != null) {
			textToSpeech.stop();
			textToSpeech.shutdown();
		}
		System.gc();
		Log.e(TAG, "onDestroy");
	}
	@Override
	public void onBackClick() {}
	@Override
	public void onConfirmClick() {	}
	@Override
	public void onFinishClick() {}
	/**
	 * Reports completion to the caller when a sale finished, shuts down speech and closes the
	 * activity with the slide-out animation.
	 */
	@Override
	public void onCloseClick() {
		if(isNewWhole){
			Intent it=new Intent();
			it.putExtra(PARAMS_FINISH, true);
			getActivity().setResult(Activity.RESULT_OK, it);
		}
		textToSpeech.stop();
		textToSpeech.shutdown();
		getActivity().finish();
		getActivity().overridePendingTransition(0, R.anim.goout_right);
	}
	@Override
	public void onAutoSearchProductItemSelected(String prodcode) {
		// An empty code is ignored; otherwise the product is looked up by code alone.
		if(!isDestroy&&!prodcode.equals("")){
			closeShoftInputMode();
			getProductByProdcode(prodcode, null);
		}
	}
	@Override
	public void onAutoSearchElebalanceProductItemSelected(String prodcode) {
		if(!isDestroy&&!prodcode.equals("")){
			closeShoftInputMode();
			getProductByProdcode(prodcode, null);
		}
	}
	@Override
	public void onAutoSearchProductTextChange(String text) {}
	@Override
	public void onAutoSearchProductError(String mesg) {}
	@Override
	public void onAutoSearchProductItemSelected(String prodcode, String prodsn) {
		if(!isDestroy){
			closeShoftInputMode();
			getProductByProdcode(prodcode, prodsn);
		}
	}
	@Override
	public void onAutoSearchNoProduct(String prodcode) {}
	@Override
	public void onTitle() {}
	@Override
	public String getClassName() {
		return null;
	}

	@Override
	public void setResults(Bundle bundle) {		
	}
	/**
	 * A member result with what code 1 triggers a new total; other codes are ignored.
	 */
	@Override
	public void onMemberListener(ResultClass rc) {
		if(!isDestroy){
			if(rc.result){
				switch (rc.what) {
				case 1:
					new ThreadTask(ASYNCTASK_KEY_ACCOUNT, null);
					break;
				default:
					break;
				}
			}
		}
	}
	@Override
	public void onSingleDiscountListener(ResultClass rc) {}
	
	/**
	 * The cached number is cleared before the fetch, so getOrderidFromNetwork cannot reuse it and
	 * has to request a new one.
	 */
	private void resetOrderid(){
		vOrderid.setText("");
		vOrderid.setTag(null);
		setOrderidShare("", true);
		new ThreadTask(ASYNCTASK_KEY_ORDERID, null);
	}
	/**
	 * Once SaleAccount reports the order set, a new order number is fetched and the total is
	 * spoken.
	 */
	public void onSetOrderid(BasicActivity.ResultClass rc) {
		if(!isDestroy){
			if(rc.result){
				resetOrderid();
				mySpeak();
			}
		}
	}
	/**
	 * A failed order shows its message; a successful one retries the printer connection.
	 */
	public void onOrderResult(BasicActivity.ResultClass rc) {
		if(!isDestroy){
			if(!rc.result){
				mPrompt = new Prompt(getActivity(), vAccountBtn)
				.setSureButton(getResources().getString(R.string.confirm), null)
				.setText(rc.mesg)
				.show();
				return;
			}
			contentPrinter();
		}
	
	}
	/**
	 * A successful checkout marks the session as having a completed sale and clears the sale for
	 * the next one.
	 */
	public void onAccountResult(BasicActivity.ResultClass rc) {
		if(!isDestroy){
			if(rc.result){
				isNewWhole=true;
				resetAccount(0, true);
			}
		}
	}
	/**
	 * Turns one digit into a spoken fraction: type 0 gives jiao and any other type gives fen.
	 * Non-integer input is treated as "0", which yields an empty string; 1 and 2 get fixed words,
	 * and other digits are followed by the unit, e.g. "5" with type 0 gives "5角".
	 */
	private String getSpeakStr(String num ,int type){
		if(!ValidData.validInt(num)){num = "0";} 
		if (type==0){
			String s = "";
			if (num.equals("0")) {
				s = "";
			} else if (num.equals("1")) {
				s = "一角";
			} else if (num.equals("2")) {
				s = "两角";
			} else {
				s = num + "角";
			}
			return s;		
		}else{
			String s = "";
			if (num.equals("0")) {
				s = "";
			} else if (num.equals("1")) {
				s = "一分";
			} else if (num.equals("2")) {
				s = "两分";
			} else {
				s = num + "分";
			} 
			return s;
		}
	} 
	/**
	 * These parts are kept between calls, so an invalid total speaks the parts from the previous
	 * call.
	 */
	private String fen ;
	private String jiao ;
	private String meneyInt;
	/**
	 * Speaks the shown total when the "MySetting" preference is "0", and speaks an empty string
	 * otherwise. E.g. 12.35: the floor is 12 and the remainder 0.35 formats to "0.35"; index 2
	 * gives "3角", index 3 gives "5分", and 12 becomes "12元". Nothing is spoken while speech is
	 * already playing.
	 */
	private void mySpeak(){
		String value =getActivity().getSharedPreferences("Leshou_Chain.SpeakStting", Context.MODE_PRIVATE).getString("MySetting", "");
		String money =vAccountPrice.getText().toString().trim();
		if (ValidData.validPrice(money)) {
			Double meneyDouble= Double.valueOf(money);
			double mendyBig =Math.floor(meneyDouble);
			double meneySmall=DoubleMethod.sub(meneyDouble, mendyBig);
			meneyInt=new DecimalFormat("0").format(mendyBig);
			// The "0.00" format guarantees two digits after the point, which the substrings at
			// indices 2 and 3 read.
			String smallStr=new DecimalFormat("0.00").format(meneySmall);
			jiao=getSpeakStr(smallStr.substring(2, 3),0);
			fen=getSpeakStr(smallStr.substring(3, 4),1);
			}
		// A whole part of 0 is dropped and 2 gets its own word; any other value is followed by 元.
		if(meneyInt.equals("0")){
			meneyInt="";
		}else if(meneyInt.equals("2")){
			meneyInt="两元";
		}
		else{
			meneyInt+="元";
		}
		if(textToSpeech!=null&&!textToSpeech.isSpeaking()){
			textToSpeech.setSpeechRate(1);
			textToSpeech.setPitch(1);
			if(value.equals("0")){
				textToSpeech.speak("您本次消费" + meneyInt+jiao+fen, TextToSpeech.QUEUE_FLUSH, null);
			}else{
				textToSpeech.speak("", TextToSpeech.QUEUE_FLUSH, null);
			}
		}
	
	}
}
