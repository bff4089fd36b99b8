/*
 * Runs a point-of-sale screen for group orders. A product code, scan result or weighing-scale
 * barcode is looked up, added as a row to a list of sale items, and the sale total is recomputed
 * after each change. Lookups, totals, member searches and order-number fetches run on background
 * threads through ThreadTask and post their results back to the UI thread, while SaleClass holds
 * the sale data they all share. The selected row is tracked as a tag on the product list, and
 * count edits are debounced through the delay handler before they are applied. Checkout needs an
 * order number, which is cached per merchant and store and refetched after each saved order;
 * cancelling, leaving the page or destroying the view clears the whole sale.
 */
package com.solritro.food.pages;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solritro.food.inc.Commission;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.CreateCacheFile;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.SharedPreferenceUtil;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.AutoSearchProduct;
import com.solritro.food.pages.lib.BasicActivity;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Interface;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.OnLeftMenuListener;
import com.solritro.food.pages.lib.PageFunction;
import com.solritro.food.pages.lib.ParseStoreElebalance;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.lib.SaleAccount;
import com.solritro.food.pages.lib.SaleClass;
import com.solritro.food.pages.lib.SaleView;
import com.solritro.food.pages.sql.ProductSellOrder;
import com.solritro.food.pages.sql.StoreElebalance;
import com.solritro.food.zxing.CaptureActivity;

import java.util.List;

/**
 * 销售页面
 *
 */
public class GroupsSale extends BasicFragment implements
		Interface.OnFrgmentDestroyTrigger,
		AutoSearchProduct.OnAutoSearchProductListener,
		SaleView.OnSaleViewResultListener,
		SaleAccount.OnAccountResultListener{

	/**
	 * Log tag passed to logE when the scale rules are loaded.
	 */
	final public static String TAG = "GroupsSales";
	
	/**
	 * Search box helper bound to vProdCode. Its selection callbacks below start product lookups,
	 * and it receives the scale-barcode parser once that has loaded.
	 */
	private AutoSearchProduct mASP;
	private SaleAccount mSaleAccount;		//结算封装类
	private SaleClass mSaleClass;			//销售封装类
	/**
	 * Built on a background thread from the enabled StoreElebalance rows. It stays null until that
	 * load finishes, or if the query returns null, and callers fall back to defaults in that case.
	 */
	private ParseStoreElebalance mParseStoreElebalance;
	private SaleView mSaleView;
	
	/**
	 * Prefix put before a product sn in the product list's tag to mark the selected row, e.g.
	 * "sn_A12"; row views themselves are tagged with the bare sn.
	 */
	final static public String SEP_SN = "sn_";
	/**
	 * Base of the preferences key for the cached order number. The merchant and store ids are
	 * appended, so each store keeps its own number.
	 */
	final static public String SP_KEY_ORDERID = "com.solritro.food.pages.Sales.SP_KEY_ORDERID";
	
	/**
	 * Holds one row per sale item, newest first. Its tag is SEP_SN plus the selected row's sn, or
	 * null when no row is selected.
	 */
	private LinearLayout vProductList;	
	private EditText vProdCode;
	private Button vProdSearchBtn;
	private EditText vProdCount;
	private EditText vMember;
	private Button vMemberSearchBtn;
	private TextView vProdName;
	private TextView vProdPrice;
	private TextView vProdDiscount;
	private TextView vProdPayPrice;
	private EditText vAccountPrice;
	/**
	 * Tag holds the chosen order source key and the text holds its name; cancelSales clears both.
	 */
	private EditText vOrderFrom;
	private TextView vMemberInfo;
	
	private Button vAccountBtn;		//结算按钮
	/**
	 * goAccount reads its text as the order number, and an empty text makes checkout fetch a
	 * number first.
	 */
	private TextView vOrderid;		//结算单号
	private Button vOrderCancel;	//取消销售按钮
	
	/**
	 * Kept so setCountNoWatcher can detach it while the count is set from code, which stops a
	 * programmatic update from scheduling another count edit.
	 */
	private TextWatcher mCountWather;
	
	private String mMoneySign = "";
	
	/**  延迟消息 start ******************************************/
	private final int DELAYRUN_WHAT_EDITCOUNT = 2;
	/**
	 * Debounce delay in milliseconds: a count edit is applied only after the user has stopped
	 * typing for this long.
	 */
	public final int DELAYRUN_TIME_EDITCOUNT = 800;	
	/**  延迟消息 end ******************************************/
	
	/**  异步任务结标识ID start ******************************************/	
	private final int ASYNCTASK_KEY_QUERY_CODE = 2;
	private final int ASYNCTASK_KEY_ACCOUNT = 3;
	private final int ASYNCTASK_KEY_ORDERID = 4;
	private final int ASYNCTASK_KEY_QUERY_MEMBER = 5;
	/**  异步任务结标识ID end ******************************************/
	
	private class Clicks implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Each click first checks login and hides the keyboard, and nothing happens once the
			// fragment is marked destroyed or detached.
			if(!isDestroy && getActivity() != null){
				UserAuth.validToLogin(getActivity());		//跳转到登录
				closeShoftInputMode();
				switch(v.getId()){
				case R.id.groupsSale_prodcode_search_btn:
					//链接到扫描页面
					Intent intent = new Intent();
					intent.setClass(getActivity(), CaptureActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					// Request code 4 is handled in onActivityResult, which copies the scanned
					// value into the product search box.
					GroupsSale.this.startActivityForResult(intent, 4);
					break;
				case R.id.groupsSale_member_search_btn:
					//会员搜索
					if(mSaleClass != null){
						new ThreadTask(ASYNCTASK_KEY_QUERY_MEMBER, null);
					}
					break;
				case R.id.groupsSale_account:
					//直接结算
					goAccount();
					break;
				case R.id.groupsSale_order_cancel:
					mPrompt = new Prompt(getActivity(), vOrderCancel).
							setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// A total of 0 with cancelSell true clears the whole sale
									// through cancelSales, not just the total field.
									resetAccount(0.0, true);
								}
							}).
							setCloseButton(getResources().getString(R.string.close), null).
							setText("请确认是否要取消销售？").
							show();	
					break;
				case R.id.groupsSale_order_from:
					selectOrderFrom();
					break;
				case R.id.groupsSale_total_price:
					Selection.selectAll(vAccountPrice.getText());		//全选总价
					break;					
				default:
					break;
				
				}
			}
		}		
		
	}
	
	/**
	 * 延迟消息初始化
	 */
	private void initDelay(){
		// The Handler is created on the thread running onActivityCreated, so handleMessage, and
		// with it editProductCount, runs there; messages that arrive after destroy are dropped.
		mDelay = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(!isDestroy){
					switch(msg.what){
					case DELAYRUN_WHAT_EDITCOUNT:
						editProductCount();
						break;
					default:
						break;
					}
				}
			}
		};
	}
		
	/**
	 * view 初始化
	 */
	private void initView(){
		vProductList = (LinearLayout)getActivity().findViewById(R.id.groupsSale_product_list);
		vProdCode = (EditText)getActivity().findViewById(R.id.groupsSale_prodcode_search);
		vProdSearchBtn = (Button)getActivity().findViewById(R.id.groupsSale_prodcode_search_btn);
		vProdCount = (EditText)getActivity().findViewById(R.id.groupsSale_count);
		vMember = (EditText)getActivity().findViewById(R.id.groupsSale_member_search);
		vMemberSearchBtn = (Button)getActivity().findViewById(R.id.groupsSale_member_search_btn);
		vProdName = (TextView)getActivity().findViewById(R.id.groupsSale_prodname);
		vProdPrice = (TextView)getActivity().findViewById(R.id.groupsSale_fixprice);
		vProdDiscount = (TextView)getActivity().findViewById(R.id.groupsSale_sale_discount);
		vProdPayPrice = (TextView)getActivity().findViewById(R.id.groupsSale_sale_price);
		vAccountPrice = (EditText)getActivity().findViewById(R.id.groupsSale_total_price);
		vOrderFrom = (EditText)getActivity().findViewById(R.id.groupsSale_order_from);
		vMemberInfo = (TextView)getActivity().findViewById(R.id.groupsSale_memberinfo);
		
		vAccountBtn = (Button)getActivity().findViewById(R.id.groupsSale_account);
		vOrderid = (TextView)getActivity().findViewById(R.id.groupsSale_orderid);
		vOrderCancel = (Button)getActivity().findViewById(R.id.groupsSale_order_cancel);
		
		// Read once here and put before every price shown.
		mMoneySign = getResources().getString(R.string.tv_money_sign);
		
		vProdSearchBtn.setOnClickListener(new Clicks());
		vMemberSearchBtn.setOnClickListener(new Clicks());
		vAccountBtn.setOnClickListener(new Clicks());
		vOrderCancel.setOnClickListener(new Clicks());
		vOrderFrom.setOnClickListener(new Clicks());
		
		// Installs the count watcher, so it must come after vProdCount is looked up above.
		searchCountChange();
		
	}		
	
	/**
	 * 设置结算状态
	 */
	private void setButtonClickable(){
		if(!isDestroy){
			// Checkout and cancel are enabled only while at least one sale row is shown.
			if(vProductList.getChildCount() > 0){
				setOrangeBtnClickable(vAccountBtn, true);
				setOrangeBtnClickable(vOrderCancel, true);
			}else{
				setOrangeBtnClickable(vAccountBtn, false);
				setOrangeBtnClickable(vOrderCancel, false);
			}
		}
	}
	
	/**
	 * 消除会员详细信息
	 */
	private void removeMemberInfo(){
		getActivity().findViewById(R.id.groupsSale_memberinfo_label).setVisibility(View.INVISIBLE);
		vMemberInfo.setText("");
		vMemberInfo.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * 设置会员信息
	 */
	private void setMemberInfo(){
		if(mSaleClass != null && mSaleClass.getMemberInfo() != null){
			Bundle member = mSaleClass.getMemberInfo();
			// An empty member bundle counts as no member, and the info stays hidden.
			if(member.size() == 0){
				return;
			}
			String name = member.getString("mm_member");
			String level = member.getString("mm_levelname");
			double dicount = member.getDouble("mm_discount");
			String spacer = "        ";
			// The discount is shown multiplied by ten, so a member discount of 0.85 appears as 8.5
			// followed by the discount suffix.
			vMemberInfo.setText(name + spacer + level + spacer + DoubleMethod.mul(dicount,10) + "折");
			
			getActivity().findViewById(R.id.groupsSale_memberinfo_label).setVisibility(View.VISIBLE);
			vMemberInfo.setVisibility(View.VISIBLE);
		}
	}
		
	/**
	 * 发送数量更改
	 */
	private void editProductCount(){
		// Acts only on the selected row; with no selection (null tag) a count edit is ignored.
		if(!isDestroy && vProductList.getTag() != null){
			// Strips the selection prefix to get the sn, e.g. "sn_A12" becomes "A12", which is the
			// key into the sale data.
			String sn = ((String)vProductList.getTag()).replace(SEP_SN, "");
			ContentValues product = mSaleClass.getSaleData(sn);
			if(product != null){
				// Previous count, 1 when the row has no pd_amount. It is put back into the field
				// whenever the new count is rejected.
				double preNum = 1;
				if(product.containsKey("pd_amount")){
					preNum = product.getAsDouble("pd_amount");
				}
				String num = vProdCount.getText().toString().trim();
				// Malformed input and zero or negative counts get different tips. Both restore the
				// old count with all text selected for retyping.
				if(!ValidData.validAmount(num)){
					final double d = preNum;
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {							
							showTips(getResources().getString(R.string.sales_count_invalids));
							setCountNoWatcher(d+"", true);
						}
					});
				}else if(Double.valueOf(num) <= 0){
					final double d = preNum;
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showTips(getResources().getString(R.string.sales_count_invalid));
							setCountNoWatcher(d+"", true);
						}
					});
				}else{
					double newNum = Double.valueOf(num);
					// Only the increase is checked against the sale limit: going from 2 to 5 asks
					// isMaxCount(3), while lowering the count passes a negative difference.
					if(mSaleClass.isMaxCount(newNum - preNum)){
						final double d = preNum;
						getActivity().runOnUiThread(new Runnable() {							
							public void run() {						
								setCountNoWatcher(d+"", true);
								String mesg = "修改数量失败：超过可销售最大商品数量。";
								mPrompt = new Prompt(getActivity(), vAccountBtn).
										setSureButton(getResources().getString(R.string.confirm), null).
										setText(mesg).
										show();
							}
						});
					}else{
						product.put("pd_amount", newNum);
						// For a row that carries pd_isamount, a manual count edit switches it to
						// count-based pricing and zeroes pd_account, so updateItemProduct
						// recomputes the amount as unit pay price times count.
						if(product.containsKey("pd_isamount")){
							product.put("pd_isamount", true);		//修改数量后按数量计价
							product.put("pd_account", 0.0);
						}
						// The row is refreshed at once and the total is recomputed on a background
						// thread.
						updateItemProduct(product);
						new ThreadTask(ASYNCTASK_KEY_ACCOUNT, null);
					}
				}
			}
		}
	}
		
	/**
	 * 销售数量更改
	 */
	private void searchCountChange(){
		mCountWather = new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each keystroke cancels the pending edit and schedules it again, so only the last
				// change within the debounce window is applied.
				removeDelayMessage(DELAYRUN_WHAT_EDITCOUNT);
				// With no selected row there is no product to apply the count to, so nothing is
				// scheduled.
				if(vProductList.getTag() != null){
					setDelayMessage(DELAYRUN_WHAT_EDITCOUNT, DELAYRUN_TIME_EDITCOUNT);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}};
		vProdCount.addTextChangedListener(mCountWather);		
	}
		
	/**
	 * 重量电子码 初始化
	 */
	private void initParseStoreElebalance(){
		new Thread(new Runnable(){
			public void run() {
				// The destroyed check is repeated after the query because the fragment may be torn
				// down while the query runs.
				if(!isDestroy && getActivity() != null){
					DatabaseHelper dh = getDh();
					List<ContentValues> balances = StoreElebalance.queryEnable(dh.getDb());
					dbDestory(dh);
					logE(TAG, "initParseStoreElebalance balances" + balances);
					if(!isDestroy && getActivity() != null){
						if(balances != null){
							mParseStoreElebalance = new ParseStoreElebalance(balances);
							// mASP is assigned in onActivityCreated before this thread starts, so
							// the parser reaches the search box as soon as it is built.
							if(mASP != null){
								mASP.setParseStoreElebalance(mParseStoreElebalance);
							}
						}
					}
				}
			}
		}).start();
	}
		
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.groups_sale, container, false);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Order matters here. initView must run before resetAccount and the SaleView setup, which
		// use the views. mSaleClass must exist before resetAccount, whose cancel path calls
		// mSaleClass.destory().
		isDestroy = false;
		initDelay();
		initView();
		// Registers for menu-change callbacks only when the host is Main, so OnFrgmentDestroy can
		// ask before the sale is discarded.
		if(getActivity() instanceof Main){
			((Main)getActivity()).setFrgmentDestroyTrigger(this);
		}
		mASP = new AutoSearchProduct(getActivity(), vProdCode);
		mASP.setListener(this);
		mSaleClass = new SaleClass((com.solritro.food.pages.lib.BasicActivity) getActivity());
		mSaleView = new SaleView(this, new ResultClass());
		mSaleView.setIsWholeSale(false);
		mSaleView.setSaleViewResultListener(this);
		mSaleView.setSaleClass(mSaleClass);
		mSaleView.searchMemberChange(vMember);
		// Starts with an empty sale and a zero total, then fetches an order number and loads the
		// scale-barcode rules in the background.
		resetAccount(0, true);		
		new ThreadTask(ASYNCTASK_KEY_ORDERID, null);
		initParseStoreElebalance();
	}

	
	
	@Override
	public void onResume() {	
		super.onResume();
	}
	
	
	/**
	 * 写入Printer log
	 * @param log
	 */
	static public void writeExceptionLog(String log){
		// Appends a timestamped entry to a text cache file; each call adds to the same file.
		String file = "Printer_log";
		file += ".txt";
		CreateCacheFile confFile = new CreateCacheFile(file);
		confFile.addData("\r\n" + Function.getDateTime(0, null) + "\r\n " + log);
	}
	
	
	/**
	 * 从网络获取订单号，销售前获取
	 * 
	 * 如果在当天内，获取缓存里面的
	 * @return
	 */
	private ResultClass getOrderidFromNetwork(){
		// Runs on a ThreadTask thread. On success rc.mesg carries the order number itself rather
		// than a message; on failure it carries the error text and rc.result is false.
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = "获取销售单号成功";

		String buyno = getOrderidShare();
		String date = Function.getDateTime(2, null);
		// A cached number is reused only when it begins with the current Function.getDateTime(2,
		// null) value. Otherwise a fresh one is requested and cached.
		if(buyno != null && buyno.indexOf(date) == 0){
			rc.mesg = buyno;
		}else{
			String[] result = PageFunction.getOrderNo(getActivity().getApplicationContext(), "");		
			if(result != null){
				if(!isDestroy){
					// A result[0] other than 1 means the request itself failed. With 1, result[1]
					// holds the JSON response, whose state must also be 1.
					if(Integer.valueOf(result[0]) != 1){
						rc.result = false;
						rc.mesg = "获取销售单号失败(连接失败)";
					}else{
						Bundle http = JsonParser.parseHttpRes(result[1]);
						int state = http.getInt("state");
						if(state != 1){
							rc.result = false;
							rc.mesg = http.getString("mesg");			
							// An empty server message is replaced with a generic format-error
							// text, so a failure never shows a blank message.
							rc.mesg = rc.mesg.equals("") ? "获取销售单号失败,数据格式错误." : rc.mesg; 
						}else{
							rc.mesg = http.getString("mesg");
							setOrderidShare(rc.mesg, false);
						}
					}
				}
			}else{
				rc.result = false;
				rc.mesg = "获取销售单号失败(数据解析异常)";
			}
		}
		
		return rc;
	}
	

	/**
	 * 异步查询产品
	 * @param prodcode
	 * @param prodsn
	 */
	private void getProductByProdcode(String prodcode, String prodsn){
		// Only code and sn are passed, so the lookup uses the default amount of 1 with count
		// pricing.
		Bundle args = new Bundle();
		args.putString("prodcode", prodcode);
		args.putString("prodsn", prodsn);
		new ThreadTask(ASYNCTASK_KEY_QUERY_CODE, args);
	}
	
	
	/**
	 * 异步查询产品，重量电子码用
	 * @param prodcode
	 * @param prodsn
	 */
	private void getProductByProdcode(String prodcode, String prodsn, double amount, Boolean isAmount){
		// Used for scale barcodes: amount is either a quantity or a fee, and isAmount tells
		// ThreadTask which one it is.
		Bundle args = new Bundle();
		args.putString("prodcode", prodcode);
		args.putString("prodsn", prodsn);
		args.putDouble("amount", amount);
		args.putBoolean("isamount", isAmount);
		new ThreadTask(ASYNCTASK_KEY_QUERY_CODE, args);
	}
	
	
	/**
	 * 显示结果
	 * @param detail
	 */
	private void showProductDetail(ContentValues detail){
		// A null or empty detail clears the detail panel, the search text, the count and the
		// member info, and puts focus back on the product code field for the next entry.
		if(detail != null && detail.size() > 0){
			// The search text is rewritten only when it differs from the product code, and the
			// search watcher is not fired.
			if(!mASP.getText().equals(detail.getAsString("pd_prodcode") + "")){
				mASP.setTextNoWather(detail.getAsString("pd_prodcode") + "", true);
			}
			vProdName.setText(detail.getAsString("pd_prodname") + "");
			double sellprice = detail.getAsDouble("pd_sellprice");
			vProdPrice.setText(mMoneySign + formatDouble(sellprice));
			double discount = detail.getAsDouble("pd_discount");
			vProdDiscount.setText(formatDouble(discount));
			// Pay price is sell price times discount, e.g. 12.5 × 0.8 = 10.00.
			vProdPayPrice.setText(formatDouble(DoubleMethod.mul(sellprice, discount)));
			setCountNoWatcher("" + detail.getAsDouble("pd_amount"),false);			
		}else{
			vProdPrice.setText(mMoneySign + "0.00");
			vProdDiscount.setText("0.00");
			vProdPayPrice.setText("0.00");
			vProdName.setText("");		
			mASP.setTextNoWather("", false);
			setCountNoWatcher("", false);		
			removeMemberInfo();
			mSaleView.setMemberNoWatcher("", false);
			vProdCount.setSelectAllOnFocus(true);
			vMember.setSelectAllOnFocus(true);
			vAccountPrice.setSelectAllOnFocus(true);
			vProdCode.setFocusable(true);            //获取焦点
			vProdCode.setFocusableInTouchMode(true); //获取焦点
			vProdCode.requestFocus();
		}
	}
	
	
	/**
	 * 设置商品数量
	 * @param count
	 */
	private void setCountNoWatcher(String count, Boolean selectAll){
		// Removing the watcher before setText and adding it back afterwards keeps a count set from
		// code from being treated as a user edit.
		if(mCountWather != null){
			vProdCount.removeTextChangedListener(mCountWather);
		}
		vProdCount.setText(Function.getFormatAmount(count));
		if(mCountWather != null){
			vProdCount.addTextChangedListener(mCountWather);
		}
		if(selectAll){
			Selection.selectAll(vProdCount.getText());
		}
	}
	
	
	/**
	 * 取消之前选中的产品记录的选中状态
	 * @param prodsn
	 */
	private void removeProductItemOn(String prodsn, String snSep){
		// Acts only when a row other than prodsn is recorded as selected; that row's background is
		// reset to the default.
		if(vProductList.getTag() != null && !((String)vProductList.getTag()).equals(snSep + prodsn)){
			if(vProductList.findViewWithTag(vProductList.getTag()) != null){
				// The list tag holds the prefixed sn while rows are tagged with the bare sn, so
				// the prefix is stripped to find the row.
				vProductList.findViewWithTag(((String)vProductList.getTag()).replace(snSep, ""))
						.setBackgroundResource(R.drawable.list_item_bg_def);
			}
		}
	}
	
	
	/**
	 * 产品记录更新
	 * @param product
	 */
	private void updateItemProduct(ContentValues product){
		if(!isDestroy){
			// Updates the existing row for this sn if there is one, or else inflates a new row.
			// Either way the row becomes the selected one.
			if(product != null && product.size() != 0){
				try{
					int id = product.getAsInteger("pd_id");
					final String prodsn = product.getAsString("pd_prodsn").toString().trim();		
					LinearLayout layout;
					if(vProductList.findViewWithTag(prodsn) != null){
						layout = (LinearLayout)vProductList.findViewWithTag(prodsn);
						layout.setBackgroundResource(R.drawable.list_item_bg_foc);
					}else{
						LayoutInflater inflator = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						layout = (LinearLayout)inflator.inflate(R.layout.sales_list_item, null);
					}
					removeProductItemOn(prodsn, SEP_SN);
					
					// An authorised extra discount multiplies the item discount; without one the
					// factor is 1.
					double authDiscount = 1.0;
					if(product.containsKey("authdiscount")){
						authDiscount = product.getAsDouble("authdiscount");
					}				
					((TextView)layout.findViewById(R.id.sales_prodname)).setText(product.getAsString("pd_prodname"));
					
					double sellprice = product.getAsDouble("pd_sellprice");
					((TextView)layout.findViewById(R.id.sales_fixprice)).setText(mMoneySign + " " + formatDouble(sellprice));
					
					double discount = product.getAsDouble("pd_discount");
					double allDiscount = DoubleMethod.mul(discount, authDiscount);
					((TextView)layout.findViewById(R.id.sales_discount)).setText(formatDouble(allDiscount));
					
					// Example: sell price 20, discount 0.9 and authdiscount 0.8 give 0.72 overall
					// and a pay price of 14.40; with amount 3 the row total is 43.20.
					double payprice = DoubleMethod.mul(sellprice, allDiscount);
					((TextView)layout.findViewById(R.id.sales_price)).setText(mMoneySign + " " + formatDouble(payprice));
					
					((TextView)layout.findViewById(R.id.sales_count)).setText(Function.getFormatAmount(product.getAsDouble("pd_amount")) 
							+ "");
					
					double account;
					// Rows explicitly marked as not priced by count show the stored pd_account
					// instead of pay price times amount.
					if(product.containsKey("pd_isamount") && !product.getAsBoolean("pd_isamount")){		//重量码，不按数量
						account = product.getAsDouble("pd_account");
					}else{
						account = DoubleMethod.mul(payprice, product.getAsDouble("pd_amount"));
					}
					((TextView)layout.findViewById(R.id.sales_account)).setText(mMoneySign + " " + formatDouble(account));			
					
					// Marks this row as selected in the list tag, so count edits and removals know
					// which sn is active.
					vProductList.setTag(SEP_SN + prodsn);
					
					// Listeners and layout params are attached only to a newly inflated row, which
					// is not yet in the list under its sn.
					if(vProductList.findViewWithTag(product.getAsString("pd_prodsn")) == null){
						layout.setId(id);
						layout.setTag(prodsn);
						layout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(!isDestroy){
									v.setBackgroundResource(R.drawable.list_item_bg_foc);
									removeProductItemOn(prodsn, SEP_SN);
									vProductList.setTag(SEP_SN + prodsn);
									showProductDetail(mSaleClass.getSaleData(prodsn));
								}
							}
						});
						Button remove = (Button)layout.findViewById(R.id.sales_remove);
						remove.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(!isDestroy){
									// The remove button sits two levels below the row layout, so
									// its grandparent is the row whose tag holds the sn.
									LinearLayout ly = (LinearLayout)v.getParent().getParent();
									if(mSaleClass.removeProduct((String)ly.getTag())){
										vProductList.removeView(ly);
										// Removing the last row resets the whole sale. Otherwise
										// the total is recomputed, and if the removed row was the
										// selected one, the top row becomes selected and is shown.
										if(mSaleClass.getSaleDataCount() <= 0){
											resetAccount(0.0, true);
										}else{
											new ThreadTask(ASYNCTASK_KEY_ACCOUNT, null);
											LinearLayout first = (LinearLayout)vProductList.getChildAt(0);
											if(first != null){
												String firstSn = (String)first.getTag();
												String onSn = ((String)vProductList.getTag()).replace(SEP_SN, "");
												if(prodsn.equals(onSn)){
													first.setBackgroundResource(R.drawable.list_item_bg_foc);
													vProductList.setTag(SEP_SN + firstSn);
													showProductDetail(mSaleClass.getSaleData(firstSn));
												}
											}
										}
									}
								}
							}
						});
						// New rows are inserted at index 0, so the newest item is on top and
						// getChildAt(0) above returns it.
						vProductList.addView(layout, 0);
						ViewGroup.LayoutParams lps = layout.getLayoutParams();
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(lps);
						lp.setMargins(0, 0, 0, 7);
						layout.setLayoutParams(lp);
					}
					
				}catch(NullPointerException np){
					System.out.println("updateItemProduct->" + np.getMessage());
				}catch(ClassCastException cc){
					System.out.println("updateItemProduct-> " + cc.getMessage());
				}catch(IllegalStateException is){
					System.out.println("updateItemProduct-> " + is.getMessage());
				}catch(Resources.NotFoundException ne){
					System.out.println("updateItemProduct-> " + ne.getMessage());
				}catch(Exception e){
					System.out.println("updateItemProduct-> " + e.getMessage());
				}			
			}
		}
	}
	
	
	/**
	 * 订单作废
	 */
	private void cancelSales(){
		if(!isDestroy){
			// Clears the rows, the selection, the order source and the sale data, then blanks the
			// detail panel and disables checkout and cancel.
			vProductList.removeAllViews();
			vProductList.setTag(null);
			vOrderFrom.setTag(null);
			vOrderFrom.setText("");
			mSaleClass.destory();
			showProductDetail(null);
			setButtonClickable();
		}
	}
	
	
	/**
	 * 设置总价
	 * @param account
	 */
	private void resetAccount(double account, Boolean cancelSell){
		// The total is always written. With cancelSell true the sale is also wiped; otherwise only
		// the button state is refreshed from the row count.
		vAccountPrice.setText(formatDouble(account));
		if(cancelSell){
			cancelSales();
		}else{
			setButtonClickable();
		}
	}
	
	
	/**
	 * 判断商品是否可销售，如果不可销售，进行提示
	 * @param detail
	 * @return
	 */
	private Boolean isCanSale(final ContentValues detail){
		// Returns true only when the product exists and both pd_sales and pd_fixprice equal 1.
		// Otherwise it shows a prompt on the UI thread and returns false, and callers then drop
		// the product from the sale data. It also returns false once the fragment is destroyed or
		// detached.
		if(!isDestroy && getActivity() != null){
			String text = null;
			String sure = "";
			String close = getResources().getString(R.string.close);
			int type = 0; 
			Bundle loginInfo = UserAuth.getLoginInfo();
			Boolean clickable = true;
			if(detail != null && detail.size() != 0){
				if(detail.getAsInteger("pd_sales") != 1){
					sure = getResources().getString(R.string.sales_gosale);
					text = getResources().getString(R.string.sales_nosale);	
					type = 1;
					// The prompt's confirm button is clickable only when the login info grants the
					// PRODUCT_NEW bit in the product module entry.
					clickable = (loginInfo.containsKey(Commission.MODULE_ID_PRODUCT + "")
							&& ((loginInfo.getInt(Commission.MODULE_ID_PRODUCT + "") & Commission.PRODUCT_NEW) > 0))
							? true
							: false;
				}else if(detail.getAsInteger("pd_fixprice") != 1){
					sure = getResources().getString(R.string.sales_unfixprice_fixprice);
					text = getResources().getString(R.string.sales_unfixprice);
					type = 2;
					clickable = (loginInfo.containsKey(Commission.MODULE_ID_PRODUCT + "")
							&& ((loginInfo.getInt(Commission.MODULE_ID_PRODUCT + "") & Commission.PRODUCT_NEW) > 0))
							? true
							: false;
				}
			}else{
				sure = getResources().getString(R.string.sales_gonew);
				text = getResources().getString(R.string.sales_nonew);
				type = 0;
				clickable = (loginInfo.containsKey(Commission.MODULE_ID_PRODUCT + "")
						&& ((loginInfo.getInt(Commission.MODULE_ID_PRODUCT + "") & Commission.PRODUCT_NEW) > 0))
						? true
						: false;
			}
			if(text != null){
				final String nSure = sure;
				final String nClose = close;
				final String nText = text;
				final int nType = type;
				final Boolean canClick = clickable;
				getActivity().runOnUiThread(new Runnable() {					
					public void run() {
						if(!isDestroy){
							mPrompt = new Prompt(getActivity(), vProdSearchBtn, canClick).
									setSureButton(nSure, new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// Type 0 (product not found) opens the add page with
											// the current search text; types 1 and 2 open the edit
											// page for the found product.
											if(nType == 0){
												String s = "";
												if(mASP != null){
													s = mASP.getText();
												}
												goAddProduct(s);
											}else if(nType == 1 || nType == 2){
												goEditProduct(detail.getAsString("pd_prodcode"), detail.getAsString("pd_prodsn"));
											}												
										}
								}).
									setCloseButton(nClose, null).
									setText(nText).
									show();
						}
					}
				});				
				return false;
			}else{
				return true;
			}
		}
		return false;		
	}
	
	
	/**
	 * 商品没查到，进入商品添加页面
	 */
	private void goAddProduct(String prodcode){
		if(!isDestroy){
			Bundle args = new Bundle();
			args.putString(ProductNew.PARAMS_PRODCODE, prodcode);
			Intent intent = new Intent(getActivity(), WindowActivity.class);
			intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "ProductNew");
			intent.putExtra("com.solritro.food.pages.WindowActivity.PARAMETER", args);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			// Request code 12, for which onActivityResult takes no action.
			startActivityForResult(intent, 12);
			getActivity().overridePendingTransition(R.anim.goin_right, 0);
		}
	}
	
	
	/**
	 * 进入商品编辑页面
	 */
	private void goEditProduct(String prodcode, String prodsn){
		if(!isDestroy){
			Bundle args = new Bundle();
			args.putString(ProductEdit.PARAMS_PRODCODE, prodcode);
			args.putString(ProductEdit.PARAMS_PRODSN, prodsn);
			Intent intent = new Intent(getActivity(), WindowActivity.class);
			intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "ProductEdit");
			intent.putExtra("com.solritro.food.pages.WindowActivity.PARAMETER", args);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			// Request code 11, also not acted on in onActivityResult.
			startActivityForResult(intent, 11);
			getActivity().overridePendingTransition(R.anim.goin_right, 0);
		}
	}
	
	
	/**
	 * 选择订单来源
	 */
	private void selectOrderFrom(){
		if(!isDestroy && getActivity() != null){
			//跳转到订单来源选择页面
			Intent intent = new Intent(getActivity(), WindowActivity.class);
			intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "SelectOrderFrom");
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			// Request code 13. The returned key is stored as vOrderFrom's tag and its name as the
			// text, and goAccount later passes the tag to SaleAccount.
			startActivityForResult(intent, 13);
			getActivity().overridePendingTransition(R.anim.goin_right, 0);
		}
	}
	
	
	/**
	 * 结算按钮
	 * 	没有销售单号时，提示重新获取
	 */
	private void goAccount(){				
		String orderid = vOrderid.getText().toString().trim();		
		// With no order number, the user is offered a refetch. The fetch carries go_account, so a
		// successful fetch calls goAccount again and checkout goes on.
		if(orderid == null || orderid.equals("")){
			mPrompt = new Prompt(getActivity(), vAccountBtn).
					setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mLoading = new Loading(getActivity(), vAccountBtn);
					mLoading.setText("正在获取");
					mLoading.show();
					Bundle args = new Bundle();
					args.putBoolean("show_result", true);
					args.putBoolean("go_account", true);
					new ThreadTask(ASYNCTASK_KEY_ORDERID, args);
				}
			}).
					setCloseButton(getResources().getString(R.string.cancel), null).
					setText("获取销售单号失败，确认重新获取?").
					show();
		}else{
			String payFeeStr = "" + vAccountPrice.getText().toString().trim();
			// The total field must pass ValidData.validPrice before checkout opens.
			if(!ValidData.validPrice(payFeeStr)){
				mPrompt = new Prompt(getActivity(), vAccountBtn).
						setSureButton(getResources().getString(R.string.confirm), null).
						setText("请输入正确的总价，最多2位小数。").
						show();
			}else{				
				Bundle totalAccount = mSaleClass.getTotalAccount();
				// Checkout opens only when SaleClass reports a non-empty total; the same order
				// number is used as both order id and app order id.
				if(totalAccount != null){
					if(totalAccount.size() != 0){
						mSaleAccount = new SaleAccount(getActivity(), vAccountBtn);
						mSaleAccount.setOrderid(orderid);
						mSaleAccount.setAppOrderid(orderid);
						mSaleAccount.setOrderType(ProductSellOrder.VALUE_ORDERTYPE_GROUPS);
						mSaleAccount.setOrderFrom((String) vOrderFrom.getTag());
						mSaleAccount.setSaleClass(mSaleClass);
						mSaleAccount.setResultClass(((BasicActivity) getActivity()).new ResultClass());
						mSaleAccount.setAccountResultListener(this);
						mSaleAccount.open();
					}
				}
				
			}
		}

	}
	
	/**
	 * 产品有多个规格，需要首先弹出选择规格
	 * @param prodcode
	 * @param json
	 */
	private void selectSnProduct(String json, String prodcode, String prodsn, double amount, Boolean isAmount){
		if(!isDestroy){	
			closeShoftInputMode();
			Bundle args = new Bundle();
			Intent intent = new Intent(getActivity(), WindowActivity.class);
			intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "SelectProductAttr");
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			// Selection arguments are attached only when both code and sn are non-null; ThreadTask
			// passes an empty sn here, which still counts.
			if(prodcode != null && prodsn != null){
				args.putString("com.solritro.food.pages.SelectProductAttr.ATTR", json);
				args.putString("com.solritro.food.pages.SelectProductAttr.PRODCODE", prodcode);
				args.putString("com.solritro.food.pages.SelectProductAttr.PRODSN", prodsn);
				args.putDouble("com.solritro.food.pages.SelectProductAttr.AMOUNT", amount);
				args.putBoolean("com.solritro.food.pages.SelectProductAttr.ISAMOUNT", isAmount);		//重量码传过来的定量或者定额
				intent.putExtra("com.solritro.food.pages.WindowActivity.PARAMETER", args);
			}
			// Request code 10. The chosen sn comes back through onActivityResult and is added to
			// the sale.
			startActivityForResult(intent, 10);
			getActivity().overridePendingTransition(R.anim.goin_right, 0);
		}
	}
	
	
	
	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result without a data intent is ignored, whatever its request code.
		if(requestCode != 0 && !isDestroy && getActivity() != null && data != null){
			if(4 == requestCode){
				String barcode = "";
				if(data.hasExtra("value")){
					barcode = "" + data.getStringExtra("value").toString().trim();
				}
				if(barcode.length() > 0){
					mASP.setTextNoWather(barcode, true);
				}
			}else if(7 == requestCode){
				// Request code 7 refreshes the payment info in SaleClass.
				mSaleClass.setPayInfo();
			}else if(10 == requestCode){
				Bundle bundle = data.getBundleExtra("bundle");
				final String prodsn = bundle.getString("com.solritro.food.pages.SelectProductAttr.PRODSN");
				// A missing amount or isamount falls back to 1 and count pricing, the same
				// defaults ThreadTask uses.
				final double amount = bundle.containsKey("com.solritro.food.pages.SelectProductAttr.AMOUNT")
						? bundle.getDouble("com.solritro.food.pages.SelectProductAttr.AMOUNT")
						: 1;
				final Boolean isAmount = bundle.containsKey("com.solritro.food.pages.SelectProductAttr.ISAMOUNT")
						? bundle.getBoolean("com.solritro.food.pages.SelectProductAttr.ISAMOUNT")
						: true;
				// filterProduct and isCanSale run on a new thread after a 300 ms pause. Only a
				// saleable detail is shown, added as a row and totalled on the UI thread; a
				// rejected one is removed from the sale data by its sn.
				new Thread(new Runnable(){
					@Override
					public void run() {
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if(mSaleClass.filterProduct(prodsn, amount, isAmount)){
							final ContentValues detail = mSaleClass.getDetail();
							if(isCanSale(detail)){
								if(!isDestroy && getActivity() != null){
									getActivity().runOnUiThread(new Runnable(){
										@Override
										public void run() {
											if(!isDestroy && getActivity() != null){
												showProductDetail(mSaleClass.getDetail());
												updateItemProduct(mSaleClass.getDetail());
												new ThreadTask(ASYNCTASK_KEY_ACCOUNT, null);
											}
										}
									});
								}
							}else{
								if(detail != null && detail.containsKey("pd_prodsn")){
									mSaleClass.removeProduct(detail.getAsString("pd_prodsn"));
								}
							}
						}
					}}).start();
			}else if(requestCode == 12 || requestCode == 11){
				;	//无需处理
			}else if(requestCode == 13){
				if(data != null && data.hasExtra("com.solritro.food.pages.SelectOrderFrom.PARAMS")){
					Bundle args = data.getBundleExtra("com.solritro.food.pages.SelectOrderFrom.PARAMS");
					vOrderFrom.setTag(args.getString("com.solritro.food.pages.SelectOrderFrom.PARAMS_KEY"));
					vOrderFrom.setText(args.getString("com.solritro.food.pages.SelectOrderFrom.PARAMS_NAME"));
				}
			}
		}
	}
	
    
    /**
     * 保存当前的订单
     * @param buyno
     * @return
     */
    private Boolean setOrderidShare(String buyno, Boolean isRemove){        
        // An empty number is stored only when isRemove is true, which is how resetOrderid clears
        // the cache. Otherwise an empty number is not written and false is returned.
        if(isRemove || !buyno.equals("")){
            SharedPreferenceUtil sp = new SharedPreferenceUtil(getActivity());
            Bundle loginInfo = UserAuth.getLoginInfo();
            // Example: merchant 12 and store 3 give SP_KEY_ORDERID + "_12_3", so stores do not
            // share cached numbers.
            String key = SP_KEY_ORDERID + "_" + loginInfo.getInt("merchantid") + "_" + loginInfo.getInt("storeid");
            return sp.insert(key, buyno);
        }else{
        	return false;
        }
    }
    
    
    /**
     * 获取本地的订单号
     * @return
     */
    private String getOrderidShare(){
        SharedPreferenceUtil sp = new SharedPreferenceUtil(getActivity());
        Bundle loginInfo = UserAuth.getLoginInfo();
        String key = SP_KEY_ORDERID + "_" + loginInfo.getInt("merchantid") + "_" + loginInfo.getInt("storeid");
        // Returns null when nothing is cached for this merchant and store.
        return sp.read(key, null);
    }
    
	
	
	private void destroy(){
		cancelSales();
	}

	@Override
	public void onDestroyView() {
		// Clears the sale before the view goes away.
		destroy();
		super.onDestroyView();
		System.gc();
	}
	
	
	/**
	 * 确认是否离开此页面
	 * @param menu
	 * @param oldId
	 * @param newId
	 */
	private void confirmDestroy(final OnLeftMenuListener.setMenuOnInterface menu, final int oldId, final int newId){
		if(!isDestroy){
			// With rows on screen, the menu is first set back to oldId, and the switch to newId
			// happens only after the user confirms, which also clears the sale. With no rows the
			// switch is immediate.
			if(!isFrgmentDestroy()){
				menu.setMenuOn(oldId);
				mPrompt = new Prompt(getActivity(), vOrderCancel).
						setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								cancelSales();
								menu.setMenuOn(newId);
							}
						}).
						setCloseButton(getResources().getString(R.string.close), null).
						setText(getResources().getString(R.string.sales_takeorder_nosale)).
						show();
			}else{
				menu.setMenuOn(newId);
			}
		}
	}
	
	
	@Override
	public void OnFrgmentDestroy(OnLeftMenuListener.setMenuOnInterface menu, int oldId,
			int newId) {
		if(!isDestroy){
			confirmDestroy(menu, oldId, newId);
		}
	}

	@Override
	public Boolean isFrgmentDestroy() {
		// Returns false while any row is shown, so leaving asks first; returns true when the list
		// is empty or not yet created.
		if(vProductList != null){
			if(vProductList.getChildCount() > 0){
				return false;		//可以提示
			}
		}
		return true;
	}
	
	@Override
	public void destroyTrigger() {
		if(!isDestroy){
			cancelSales();
		}
	}

	@Override
	public void onAutoSearchProductItemSelected(String prodcode) {
		if(!isDestroy){
			closeShoftInputMode();
			getProductByProdcode(prodcode, null);
		}
	}

	@Override
	public void onAutoSearchElebalanceProductItemSelected(String prodcode) {
		if(!isDestroy && getActivity() != null){
			closeShoftInputMode();
			// When the parser's isW() is true, its getW() value is looked up as a plain product
			// code. Otherwise getDN() is sent as the amount if isN() is true, or getDE() as a fee
			// if not; with no parser the defaults are amount 1 with count pricing.
			if(mParseStoreElebalance != null && mParseStoreElebalance.isW()){			//条码
				onAutoSearchProductItemSelected(mParseStoreElebalance.getW());
			}else{		//电子码
				double amount = (mParseStoreElebalance != null ? mParseStoreElebalance.getDN() : 1);
				double fee = (mParseStoreElebalance != null) ? mParseStoreElebalance.getDE() : 0;
				Boolean isAmount = (mParseStoreElebalance != null ? mParseStoreElebalance.isN() : true);
				getProductByProdcode(prodcode, null, isAmount ? amount : fee, isAmount);
			}
		}
	}
	
	@Override
	public void onAutoSearchProductItemSelected(String prodcode, String prodsn) {
		if(!isDestroy){
			closeShoftInputMode();
			getProductByProdcode(prodcode, prodsn);
		}
	}

	@Override
	public void onAutoSearchProductTextChange(String text) {
	}

	@Override
	public void onAutoSearchNoProduct(String prodcode) {
	}
	
	@Override
	public void onAutoSearchProductError(String mesg) {
		
	}
	
	
	/**
	 * 重置结算订单号
	 */
	private void resetOrderid(){
		// Clears the shown number and the cached one, then fetches a new one, so the next fetch
		// does not reuse the old cache.
		vOrderid.setText("");
		vOrderid.setTag(null);
		setOrderidShare("", true);
		new ThreadTask(ASYNCTASK_KEY_ORDERID, null);
	}
	
	/**
	 * Once the checkout has saved the order the cached number is cleared and a new one is fetched;
	 * the sale is reset when it is paid (onAccountResult).
	 */
	public void onSetOrderid(BasicActivity.ResultClass rc) {
		if(!isDestroy){
			if(rc.result){
				resetOrderid();
			}
		}
	}	
	
	
	public void onOrderResult(BasicActivity.ResultClass rc) {
		if(!isDestroy){
			// Only failures are reported, as a prompt showing the checkout's message.
			if(!rc.result){
				mPrompt = new Prompt(getActivity(), vAccountBtn).
						setSureButton(getResources().getString(R.string.confirm), null).
						setText(rc.mesg).
						show();
			}
		}
	}
	
	public void onAccountResult(BasicActivity.ResultClass rc) {
		if(!isDestroy){
			if(rc.result){
				// A paid order clears the sale and zeroes the total.
				resetAccount(0.0, true);
			}
		}
	}
	
	
	@Override
	public void onMemberListener(ResultClass rc) {
		if(!isDestroy){
			// A successful result with what 1 clears the shown member info and recomputes the
			// total.
			if(rc.result && rc.what == 1){
				removeMemberInfo();
				new ThreadTask(ASYNCTASK_KEY_ACCOUNT, null);			//重新统计结算
			}
		}
	}
	

	@Override
	public void onSingleDiscountListener(ResultClass rc) {
		if(!isDestroy){
			if(rc.result){
				// For what 2 and 3, rc.mesg carries the sn of the changed item; its row is
				// refreshed and the total recomputed.
				if(rc.what == 2){
					updateItemProduct(mSaleClass.getSaleData(rc.mesg));
					new ThreadTask(ASYNCTASK_KEY_ACCOUNT, null);
				}else if(rc.what == 3){
					updateItemProduct(mSaleClass.getSaleData(rc.mesg));
					new ThreadTask(ASYNCTASK_KEY_ACCOUNT, null);
				}				
			}
		}
	}
	
	/**
	 * 异步任务 查询销售商品作用
	 *
	 */
	private class ThreadTask{
		
		/**
		 * Creating a ThreadTask starts its work at once on a new thread, and the object is not
		 * kept. Each branch fills rc, which runOnUiThread then applies to the views. Nothing
		 * starts once the fragment is destroyed.
		 */
		public ThreadTask(final int what, final Bundle args){
			if(!isDestroy){
				new Thread(new Runnable(){
					public void run() {
						if(!isDestroy){
							ResultClass rc = new ResultClass();
							rc.result = true;
							switch(what){
							case ASYNCTASK_KEY_QUERY_CODE:
								// A new item is refused when one more unit would exceed the sale
								// limit.
								Boolean isMaxCount = (mSaleClass != null && mSaleClass.isMaxCount(1));
								rc.args = args;
								if(isMaxCount){
									rc.result = false;
									rc.mesg = "单个订单销售数量已达到可销售最大商品数量，清结算后再继续销售。";
								}else{
									double amount = 1;
									if(args != null && args.containsKey("amount")){
										amount = args.getDouble("amount");
									}
									Boolean isAmount = (args != null && args.containsKey("isamount")) 
											? args.getBoolean("isamount")
											: true;
									// args must be non-null here; both getProductByProdcode
									// overloads always supply it.
									mSaleClass.queryProductDetail(args.getString("prodcode"), 
											args.getString("prodsn"),
											amount,
											isAmount);
									// Several matching products mean a variant must be chosen, so
									// the attribute JSON goes back in rc.mesg and nothing is added
									// yet. A single match goes straight into the sale data.
									if(mSaleClass.getProductsCount() > 1){
										rc.mesg = SelectProductAttr.getAttrJson(mSaleClass.getProducts());
									}else{
										mSaleClass.putInSaleData(args.getString("prodsn"), amount, isAmount);
									}
								}
								break;
							case ASYNCTASK_KEY_ACCOUNT:
								// rc.doubleVal carries the recomputed total to resetAccount.
								rc.doubleVal = mSaleClass.getAccount(true, false);
								break;
							case ASYNCTASK_KEY_ORDERID:
								// getOrderidFromNetwork builds its own rc, so the args flags are
								// copied onto it afterwards.
								rc = getOrderidFromNetwork();
								rc.args = args;
								break;
							case ASYNCTASK_KEY_QUERY_MEMBER:
								// A non-null return is an error message; null means the member was
								// found.
								String mesg = mSaleClass.searchMember(mSaleView.getMemberStr());
								if(mesg != null){
									rc.result = false;
									rc.mesg = mesg;
								}else{
									rc.mesg = "提取会员成功";
								}
								break;
							}
							runOnUiThread(what, rc);
						}
					}
				}).start();
			}
		}
		
		private void runOnUiThread(final int what, final ResultClass rc){
			if(!isDestroy){
				getActivity().runOnUiThread(new Runnable(){
					public void run() {
						if(!isDestroy){
							// Any loading dialog is closed before each result is applied.
							removeLoading();
							switch(what){
							case ASYNCTASK_KEY_QUERY_CODE:
								if(!rc.result){
									mPrompt = new Prompt(getActivity(), vAccountBtn).
											setSureButton(getResources().getString(R.string.confirm), null).
											setText(rc.mesg).
											show();
									if(mASP != null){
										// When an add is refused, the search box is cleared.
										mASP.setTextNoWather("", false);
									}
								}else{
									if(mSaleClass.getProductsCount() > 1){
										final double amount = rc.args != null && rc.args.containsKey("amount")
												? rc.args.getDouble("amount")
												: 1;
										final Boolean isAmount = rc.args != null && rc.args.containsKey("isamount")
												? rc.args.getBoolean("isamount")
												: true;
										// Opens variant selection with the typed code and an empty
										// sn, passing on the amount and pricing mode so they come
										// back with the choice.
										selectSnProduct(rc.mesg, mASP.getText(), "", amount, isAmount);
									}else{
										final ContentValues detail = mSaleClass.getDetail();
										if(isCanSale(detail)){
											showProductDetail(detail);
											updateItemProduct(detail);
											new ThreadTask(ASYNCTASK_KEY_ACCOUNT, null);
										}else{
											if(detail != null && detail.containsKey("pd_prodsn")){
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
								if(rc.result){
									// The order number is kept as both tag and text; goAccount
									// reads the text.
									vOrderid.setTag(rc.mesg);
									vOrderid.setText(rc.mesg);
									if(rc.args != null && rc.args.getBoolean("go_account")){
										goAccount();
									}
								}else{
									// A failure shows a prompt when the user asked for the fetch,
									// and a short tip for the automatic fetch.
									if(rc.args != null && rc.args.getBoolean("show_result")){
										mPrompt = new Prompt(getActivity(), vAccountBtn).
												setSureButton(getResources().getString(R.string.confirm), null).
												setText(rc.mesg).
												show();
									}else{
										showTips(rc.mesg);
									}
								}
								break;
							case ASYNCTASK_KEY_QUERY_MEMBER:
								// A found member triggers a new total and shows the member info;
								// SaleView gets the result either way.
								if(rc.result){
									new ThreadTask(ASYNCTASK_KEY_ACCOUNT, null);
									setMemberInfo();
								}
								if(mSaleView != null){
									mSaleView.setView(vMemberSearchBtn);
									mSaleView.searchMemberResult(rc);
								}
								break;
							}
						}
					}				
				});			
			}
		}
		
	};
	
	public class ListAdapter extends BaseAdapter {  
		private LayoutInflater mInflater;
		private Context mContext;
		
		public ListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}  

		public int getCount() {
			return 0;
		}  

		public Object getItem(int position) {  
			return null;
		}  

		public long getItemId(int position) {  
			return 0;  
		}  

		/**
		 * Inflates purchase_item only when no view is recycled, caching its child views in a
		 * ViewHolder stored as the view's tag, and reuses that holder otherwise.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if(!isDestroy){
				ViewHolder holder = null;
				if (convertView == null) {
					holder = new ViewHolder();  
					convertView = mInflater.inflate(R.layout.purchase_item, null);
					holder.vProdcode = (TextView)convertView.findViewById(R.id.purchaseItem_prodcode);
					holder.vStorename = (TextView)convertView.findViewById(R.id.purchaseItem_storename);
					holder.vProdname = (TextView)convertView.findViewById(R.id.purchaseItem_prodname);
					holder.vBuyprice = (TextView)convertView.findViewById(R.id.purchaseItem_buyprice);
					holder.vCount = (TextView)convertView.findViewById(R.id.purchaseItem_count);
					holder.vRemove = (Button)convertView.findViewById(R.id.purchaseItem_remove);
					convertView.setTag(holder);  
				}else {  
					holder = (ViewHolder)convertView.getTag();  
				}
			}		
			return convertView;
		} 

		public final class ViewHolder {  
			public TextView vProdcode;  
			public TextView vStorename;
			public TextView vProdname;
			public TextView vBuyprice; 
			public TextView vCount;
			public Button vRemove;
		}  

	}	
	
}
