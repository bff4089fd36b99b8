/*
 * Runs the point-of-sale screen. A product code that is typed, scanned or picked by auto-search is
 * looked up on a background ThreadTask through SaleClass and checked by isCanSale. It is then
 * shown in the detail fields and added as a row at the top of vProductList, and another ThreadTask
 * recalculates the total. The tag of vProductList ("sn_" plus a prodsn) marks the selected row,
 * which count edits, single-item discounts and row removal act on, while mSaleClass holds the
 * order data that every step reads and writes. An order can be paused into the local database and
 * later restored one detail row at a time, or handed to SaleAccount for checkout, whose callbacks
 * fetch a new order id, speak the total and clear the screen. Results arriving from threads
 * re-check isDestroy, so late results are dropped once the view is torn down.
 */
package com.solritro.food.pages;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solritro.food.inc.Commission;
import com.solritro.food.inc.Config;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.CreateCacheFile;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.NetworkUtils;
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
import com.solritro.food.pages.lib.PrinterSalesTicket;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.lib.SaleAccount;
import com.solritro.food.pages.lib.SaleClass;
import com.solritro.food.pages.lib.SaleView;
import com.solritro.food.pages.sql.ProductSellOrder;
import com.solritro.food.pages.sql.ProductSellOrderDetail;
import com.solritro.food.pages.sql.StoreElebalance;
import com.solritro.food.zxing.CaptureActivity;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives picked product codes from AutoSearchProduct, member and single-discount changes from
 * SaleView, and checkout results from SaleAccount. When hosted by Main, it also receives the
 * menu-switch checks that decide whether another page may replace it.
 */
public class Sales extends BasicFragment implements Interface.OnFrgmentDestroyTrigger, AutoSearchProduct.OnAutoSearchProductListener,
                                                    SaleView.OnSaleViewResultListener, SaleAccount.OnAccountResultListener{

    public static final String TAG             = "Sales";
    /**
     * The selected row is recorded on vProductList as SEP_SN + prodsn, while each row's own tag is
     * the bare prodsn. Lookups therefore strip this prefix with replace before searching rows or
     * SaleClass data.
     */
    public static final String SEP_SN          = "sn_";

    /**
     * What codes for the mDelay handler built in initDelay: one runs the debounced count edit, the
     * other connects the printer.
     */
    private final  int DELAYRUN_WHAT_EDITCOUNT = 2;
    private final  int DELAYRUN_WHAT_CONNECTPRINTER = 3;
    /**
     * Debounce delay in milliseconds between the last keystroke in the count field and
     * editProductCount applying the new amount.
     */
    public  final  int DELAYRUN_TIME_EDITCOUNT = 800;
    /**
     * Keys that select a branch in ThreadTask's background switch and the matching branch in its
     * runOnUiThread. A new key needs handling in both switches, or its result is silently ignored
     * on the UI side.
     */
    private final  int ASYNCTASK_KEY_QUERY_CODE = 2;
    private final  int ASYNCTASK_KEY_ACCOUNT    = 3;
    private final  int ASYNCTASK_KEY_ORDERID    = 4;
    private final  int ASYNCTASK_KEY_QUERY_MEMBER = 5;
    private final  int ASYNCTASK_KEY_SPENDING   = 6;
    private final  int ASYNCTASK_KEY_SPENDING_COUNT = 7;
    private final  int ASYNCTASK_KEY_TAKE_PENDING = 8;

    /**
     * Base name for the cached order id. setOrderidShare and getOrderidShare append
     * "_merchantid_storeid", so each merchant and store pair keeps its own cached id.
     */
    public  static final String  SP_KEY_ORDERID = "com.solritro.food.pages.Sales.SP_KEY_ORDERID";
    /**
     * Required length of a discount authorisation code. Both discount windows reject a code that
     * is not all digits or not exactly this long, before any network check.
     */
    public  static final int     AUTHCODE_LEN   = 6;

    private String mMoneySign   = "";
    /**
     * Written by queryPendOrderCount on a worker thread and read on the UI thread in the
     * SPENDING_COUNT branch, where a value above zero enables the take-order button.
     */
    private int mPendingCount   = 0;
    /**
     * Position in mPendingDetail of the next pending detail row to restore. It advances after each
     * TAKE_PENDING result and returns to 0 once getArgsBundle runs past the last row.
     */
    private int mTakePendingIndex = 0;
    private LinearLayout  vProductList;
    private EditText      vProdCode,vProdCount,vMember;
    private Button        vProdSearchBtn,vMemberSearchBtn;
    private TextView      vProdName,vProdPrice,vProdDiscount,vProdPayPrice,vAccountPrice,vMemberInfo;
    private TextView      vOrderid;
    private Button        vAccountBtn,vSpending,vTakeOrder,vSingleDiscount,vOrderDiscount,vOrderCancel;

    private SaleClass     mSaleClass;
    private SaleView      mSaleView;
    private AutoSearchProduct mASP;
    private ParseStoreElebalance mParseStoreElebalance;
    private TextWatcher   mCountWather;
    private PopupWindow   mSingleWindow;
    private PopupWindow   mOrderWindow;
    /**
     * Order id of the pending order currently restored onto the screen, or empty. pendingOrder
     * deletes that order's rows after saving the new one, and goAccount passes it to SaleAccount
     * as the paused order id.
     */
    private String        mPauseOrder = "";
    private SaleAccount   mSaleAccount;
    /**
     * Detail rows of the pending order being restored, filled by takePendingResult and read row by
     * row through getArgsBundle.
     */
    private List<ContentValues> mPendingDetail;
    private PrinterSalesTicket mPrinterSalesTicket;
    private TextToSpeech textToSpeech;
    /**
     * Parts of the spoken total that mySpeak builds: whole units, tenths word and hundredths word.
     * As fields, they keep their last values when the displayed total fails validPrice.
     */
    private String meneyInt;
    private String jiao,fen;
    public Sales() {}

    /**
     * Creates mDelay with the no-argument Handler constructor, so it binds to the looper of the
     * calling thread, which here is the main thread from onActivityCreated. The delayed count edit
     * and printer connection therefore run on the UI thread.
     */
    private void initDelay(){
        
        mDelay          = new Handler(){
            @Override
            public void handleMessage(android.os.Message msg) {
            	// Messages still queued when the view goes away are dropped here instead of
            	// touching released views.
            	if ( isDestroy ) return;
                switch (msg.what) {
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
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sales, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // isDestroy is cleared first, because every thread started further down, including the two
        // ThreadTasks and the balance loader, bails out while it is true.
        super.onActivityCreated(savedInstanceState);
        isDestroy           = false;
        initDelay();
        initView();

        // Only the Main activity is told about this fragment, so menu-switch confirmation through
        // OnFrgmentDestroy happens only under that host.
        if ( getActivity() instanceof Main ) {
            ((Main)getActivity()).setFrgmentDestroyTrigger(this);
        }

        mASP                = new AutoSearchProduct(getActivity(),vProdCode);
        mASP.setListener(this);
        // SaleClass needs the hosting activity as a BasicActivity; a different host activity would
        // make this cast fail.
        mSaleClass          = new SaleClass((com.solritro.food.pages.lib.BasicActivity) getActivity());

        // SaleView reports member and single-discount changes back through this fragment and
        // shares the same SaleClass. searchMemberChange hands it the member input field to watch.
        mSaleView           = new SaleView(this, new ResultClass());
        mSaleView.setIsWholeSale(false);
        mSaleView.setSaleViewResultListener(this);

        mSaleView.setSaleClass(mSaleClass);
        mSaleView.searchMemberChange(vMember);

        // Starts from an empty order: the total shows 0 and, through cancelSales, the detail
        // fields, SaleClass data and the order buttons are cleared and disabled.
        resetAccount(0,true);
        // get merchant's current order id
        new ThreadTask(ASYNCTASK_KEY_ORDERID,null);
        // Counts the locally paused orders so the take-order button is enabled only when there is
        // something to restore.
        new ThreadTask(ASYNCTASK_KEY_SPENDING_COUNT,null);

        // Loads the electronic balance settings on a worker thread; until that finishes,
        // mParseStoreElebalance stays null and balance picks fall back to defaults.
        initParseStoreElebalance();
        mPrinterSalesTicket = new PrinterSalesTicket(getActivity().getApplicationContext(),"");
        // The printer is connected half a second later through the handler, so the connection
        // attempt runs after the rest of the setup has finished.
        setDelayMessage(DELAYRUN_WHAT_CONNECTPRINTER,500);  // connect the printer after 500 milliseconds
        // Text-to-speech is prepared with a Chinese locale for mySpeak, which announces the paid
        // total after checkout. The engine is stopped and shut down in onDestroyView and
        // OnFrgmentDestroy.
        textToSpeech =  new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener(){
			
			@Override
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS) {
					int supported =textToSpeech.setLanguage(Locale.CHINA);
					if ((supported != TextToSpeech.LANG_AVAILABLE)&& (supported != TextToSpeech.LANG_COUNTRY_AVAILABLE)) {
						
					}
				}
			}
		});
    }

    /**
     * The view lookups go through the activity's findViewById, so the fragment layout must already
     * be attached, which holds in onActivityCreated after onCreateView. Each button gets its own
     * Clicks listener, and Clicks dispatches on the view id.
     */
    private void initView(){
        vProductList    = (LinearLayout)getActivity().findViewById(R.id.sales_product_list);
        vProdCode       = (EditText)getActivity().findViewById(R.id.sales_prodcode_search);
        vProdSearchBtn  = (Button)getActivity().findViewById(R.id.sales_prodcode_search_btn);
        vProdCount      = (EditText)getActivity().findViewById(R.id.sales_count);
        vMember         = (EditText)getActivity().findViewById(R.id.sales_member_search);
        vMemberSearchBtn= (Button)getActivity().findViewById(R.id.sales_member_search_btn);
        vProdName       = (TextView)getActivity().findViewById(R.id.sales_prodname);
        vProdPrice      = (TextView)getActivity().findViewById(R.id.sales_fixprice);
        vProdDiscount   = (TextView)getActivity().findViewById(R.id.sales_sale_discount);
        vProdPayPrice   = (TextView)getActivity().findViewById(R.id.sales_sale_price);
        vAccountPrice   = (TextView)getActivity().findViewById(R.id.sales_total_price);
        vMemberInfo     = (TextView)getActivity().findViewById(R.id.sales_memberinfo);
        vAccountBtn     = (Button)getActivity().findViewById(R.id.sales_account);
        vOrderid        = (TextView)getActivity().findViewById(R.id.sales_orderid);
        vSpending       = (Button)getActivity().findViewById(R.id.sales_pending);
        vTakeOrder      = (Button)getActivity().findViewById(R.id.sales_takeorder);
        vSingleDiscount = (Button)getActivity().findViewById(R.id.sales_single_discount);
        vOrderDiscount  = (Button)getActivity().findViewById(R.id.sales_order_discount);
        vOrderCancel    = (Button)getActivity().findViewById(R.id.sales_order_cancel);
        // Currency sign prefixed to the displayed prices and row totals.
        mMoneySign      = getResources().getString(R.string.tv_money_sign);

        vProdSearchBtn.setOnClickListener(new Clicks());
        vMemberSearchBtn.setOnClickListener(new Clicks());
        vAccountBtn.setOnClickListener(new Clicks());
        vSpending.setOnClickListener(new Clicks());
        vTakeOrder.setOnClickListener(new Clicks());
        vSingleDiscount.setOnClickListener(new Clicks());
        vOrderDiscount.setOnClickListener(new Clicks());
        vOrderCancel.setOnClickListener(new Clicks());
        // The count watcher is attached after the views are found, because it reads vProductList's
        // tag to decide whether to schedule an edit.
        searchCountChange();
    }

    /**
     * Checkout, pending, order-discount and cancel are enabled together while at least one product
     * row is listed, and disabled together when the list is empty.
     */
    private void setButtonClickable(){
        if ( isDestroy ) return;
        if ( vProductList.getChildCount() > 0 ){
            setOrangeBtnClickable(vAccountBtn,true);
            setOrangeBtnClickable(vSpending,true);
            setOrangeBtnClickable(vOrderDiscount,true);
            setOrangeBtnClickable(vOrderCancel,true);
        } else {
            setOrangeBtnClickable(vAccountBtn,false);
            setOrangeBtnClickable(vSpending,false);
            setOrangeBtnClickable(vOrderDiscount,false);
            setOrangeBtnClickable(vOrderCancel,false);
        }
    }

    /**
     * Hides both the member label and the member text, clearing the text, so a previous member's
     * details do not stay visible.
     */
    private void removeMemberInfo(){
        TextView vLabel = (TextView) getActivity().findViewById(R.id.sales_memberinfo_label);
        vLabel.setVisibility(View.INVISIBLE);
        vMemberInfo.setText("");
        vMemberInfo.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows name, level and discount for the member found by SaleClass. An empty member bundle
     * returns early and leaves the current display unchanged.
     */
    private void setMemberInfo(){
        if ( mSaleClass != null && mSaleClass.getMemberInfo() != null ) {
            Bundle member   = mSaleClass.getMemberInfo();
            if ( member.size() == 0 ) return;
            String mName    = member.getString("mm_member");
            String mLevel   = member.getString("mm_levelname");
            double mDiscount= member.getDouble("mm_discount");
            String sep      = "        ";
            // The stored discount is a fraction multiplied by 10 for display: 0.85 becomes 8.5,
            // followed by the discount suffix.
            vMemberInfo.setText("" + mName + sep + mLevel + sep + DoubleMethod.mul(mDiscount,10) + "折");
            TextView vLabel = (TextView) getActivity().findViewById(R.id.sales_memberinfo_label);
            vLabel.setVisibility(View.VISIBLE);
            vMemberInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the count typed for the selected row, running from the debounced handler. The row's
     * prodsn comes from vProductList's tag, and the previous amount defaults to 1 when the product
     * has no pd_amount. An invalid or non-positive entry shows a tip and puts the old count back
     * with the watcher detached. A valid entry is checked against the order maximum by its
     * difference: going from 2 to 5 asks isMaxCount(3), and a refusal restores 2.
     */
    private void editProductCount(){
        if ( isDestroy || vProductList.getTag() == null ) return;
        String sn = ((String)vProductList.getTag()).replace(SEP_SN,"");
        ContentValues product   = mSaleClass.getSaleData(sn);
        if ( product != null ){
            final double preNum = product.containsKey("pd_amount") ? product.getAsDouble("pd_amount") : 1;
            String num   = vProdCount.getText().toString().trim();
            if ( !ValidData.validAmount(num) ){
            	getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showTips(getResources().getString(R.string.sales_count_invalids));
						setCountNoWatcher("" + preNum,true);
					}
				});
            	
            } else if ( Double.valueOf(num) <= 0 ){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showTips(getResources().getString(R.string.sales_count_invalid));
                        setCountNoWatcher("" + preNum, true);
                    }
                });
            } else {
                final double newNum  = Double.valueOf(num);
                
                 if ( mSaleClass.isMaxCount(newNum-preNum) ){
                	
                    getActivity().runOnUiThread( new Runnable() {
						public void run() {
							setCountNoWatcher(""+preNum,true);
							String mesg = "修改数量失败："+"超过可销售最大商品数量。";
							mPrompt = new Prompt(getActivity(),vAccountBtn).setSureButton(getResources().getString(R.string.confirm),null)
	                		.setText(mesg).show();
						}
					});
                } else {
                    // The new amount is stored straight into the ContentValues held by SaleClass,
                    // so the row display and the total recalculation both see it.
                    product.put("pd_amount",newNum);
                    // For products that carry pd_isamount, editing the count switches the row to
                    // count mode and zeroes the stored pd_account. updateItemProduct then computes
                    // the row total as pay price times amount instead of showing the stored
                    // amount.
                    if ( product.containsKey("pd_isamount") ){
                        product.put("pd_isamount",true);
                        product.put("pd_account",0.0);
                    }
                    updateItemProduct(product);  // update account
                    new ThreadTask(ASYNCTASK_KEY_ACCOUNT,null);  // get the latest account
                }
            }
        }
    }

    /**
     * Debounces count typing: every change cancels the pending edit message and, while a row is
     * selected, schedules a new one 800 ms later. editProductCount therefore runs once, after
     * typing pauses.
     */
    private void searchCountChange(){
        mCountWather  = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	removeDelayMessage(DELAYRUN_WHAT_EDITCOUNT);
            	if ( vProductList.getTag() != null ){
            		setDelayMessage(DELAYRUN_WHAT_EDITCOUNT,DELAYRUN_TIME_EDITCOUNT);
            	}
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        };
        vProdCount.addTextChangedListener(mCountWather);
    }

    /**
     * Reads the enabled balance settings on a worker thread and closes the database before
     * building the parser. The parser is handed to mASP so auto-search can recognise balance
     * codes. isDestroy and the activity are checked again after the query because the fragment may
     * have gone away while it ran, and a null result leaves the parser unset.
     */
    private void initParseStoreElebalance(){
        new Thread(new Runnable() {
            @Override
            public void run() {
            	if ( isDestroy || getActivity() == null ) return;
                DatabaseHelper dh  = getDh();
                List<ContentValues> balances = StoreElebalance.queryEnable(dh.getDb());
                dbDestory(dh);
                logE(TAG,"initParseStoreElebalance balances"+balances);
                if ( isDestroy || getActivity() == null || balances == null ) return;
                mParseStoreElebalance   = new ParseStoreElebalance(balances);
                if ( mASP != null ) mASP.setParseStoreElebalance(mParseStoreElebalance);
            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Appends a line to the printer log file.
     * @param log 日志文本信息
     */
    public static void writeExceptionLog(String log){
    	String file = "Printer_log";
        file        = file + ".txt";
        CreateCacheFile confFile= new CreateCacheFile(file);
        // Each entry starts on a new line with a timestamp from Function.getDateTime(0,null),
        // followed by the message on the next line.
        log             = "\r\n"+ Function.getDateTime(0,null) +"\r\n "+ log;
        confFile.addData(log);
    }
    /**
     * Tries to connect the ticket printer. On failure, if printer warnings are enabled, SaleView
     * asks the user to open printer settings. The result is true only when connecting failed and
     * warnings are off; it is false when the printer connected, when warnings were shown, or when
     * no printer object exists.
     */
    private Boolean contentPrinter( ){
    	Boolean b = false;
    	if (mPrinterSalesTicket!=null){
    		if (!mPrinterSalesTicket.connectPrinter(false)){
    			if (UserAuth.isWarnPrinter()){
    				mSaleView.askSettingPrinter(vAccountBtn);
    				b=false;
    			} else {
    				b=true;
    			}
    		}
    	}
		return b;
    }
    /**
     *  get Order id
     */
    private ResultClass getOrderidFromNetwork(){
        ResultClass rc  = new ResultClass();
        rc.result       = true;
        rc.mesg         = "获取销售单号成功";  // mesg store the order id
        String buyno    = getOrderidShare();
        String date     = Function.getDateTime(2,null);
        if ( buyno != null && buyno.indexOf(date) == 0 ){
            rc.mesg     = buyno;
        } else {
            String[] result = PageFunction.getOrderNo(getActivity().getApplicationContext(),"");
            if (result!=null){
            	if ( isDestroy ) return rc;
            	if ( Integer.valueOf(result[0]) != 1 ){
            		rc.result   = false;
            		rc.mesg = "获取销售单号失败(连接失败)";
            	} else {
	                Bundle http = JsonParser.parseHttpRes(result[1]);
	                int state   = http.getInt("state");
	                if ( state != 1 ){
	                    rc.result   = false;
	                    rc.mesg = http.getString("mesg");
	                    // An empty server message is replaced by a generic data-format failure
	                    // text so the user always sees a reason.
	                    rc.mesg = rc.mesg.equals("") ? "获取销售单号失败,数据格式错误." : rc.mesg;
	                } else { // rc.mesg is order id
	                    rc.mesg = http.getString("mesg");
	                    setOrderidShare(rc.mesg,false);
	                }
                }
            } else {
            	rc.result = false;
            	rc.mesg = "获取销售单号失败(数据解析异常)";
            }
        }    
      
        return rc;
    }

    /**
     * Counts orders saved in the paused state. It runs on a ThreadTask worker, and the UI branch
     * then reads mPendingCount.
     */
    private void queryPendOrderCount(){
        DatabaseHelper dh   = getDh();
        mPendingCount       = ProductSellOrder.queryByStateCount(dh.getDb(),Config._ORDER_STATE_PAUSE);
        dbDestory(dh);
    }

    /**
     * Lookup without amount: the QUERY_CODE task defaults to amount 1 in count mode. The prodsn
     * may be null when only a code was picked.
     */
    private void getProductByProdcode(String prodcode,String prodsn){
        Bundle args = new Bundle();
        args.putString("prodcode", prodcode);
        args.putString("prodsn",prodsn);
        new ThreadTask(ASYNCTASK_KEY_QUERY_CODE,args);
    }

    /**
     * Lookup with an explicit amount. isAmount true treats the value as a count, false as a fee,
     * as with balance codes.
     */
    private void getProductByProdcode(String prodcode,String prodsn,double amount,Boolean isAmount){
        Bundle args = new Bundle();
        args.putString("prodcode", prodcode);
        args.putString("prodsn",prodsn);
        args.putDouble("amount",amount);
        args.putBoolean("isamount",isAmount);
        new ThreadTask(ASYNCTASK_KEY_QUERY_CODE,args);
    }

    /**
     * Fills the detail area from a product or clears it. Pay price is sell price times discount,
     * so 12.00 at 0.8 shows 9.60. The code field is rewritten without its watcher only when it
     * differs from the product's code. The empty branch also clears the member display and the
     * single-discount target, then returns focus to the code field for the next scan.
     */
    private void showProductDetail(ContentValues detail){
        if ( detail != null && detail.size() > 0 ){
            if ( !mASP.getText().equals(""+detail.getAsString("pd_prodcode")) ) {
                mASP.setTextNoWather("" + detail.getAsString("pd_prodcode"),true);
            }
            vProdName.setText(""+detail.getAsString("pd_prodname"));
            double sellprice    = detail.getAsDouble("pd_sellprice");
            vProdPrice.setText(mMoneySign + formatDouble(sellprice));
            double discount     = detail.getAsDouble("pd_discount");
            vProdDiscount.setText(formatDouble(discount));
            vProdPayPrice.setText(formatDouble(DoubleMethod.mul(sellprice,discount)));
            // Written without the count watcher so showing a product does not schedule an edit of
            // its amount.
            setCountNoWatcher(""+detail.getAsDouble("pd_amount"),false);

            // The single-discount window edits whichever product is tagged here.
            setSingleDiscountTag(""+detail.getAsString("pd_prodsn"));
        } else {
            vProdPrice.setText(mMoneySign + "0.00");
            vProdDiscount.setText("0.00");
            vProdPayPrice.setText("0.00");
            vProdName.setText("");
            mASP.setTextNoWather("",false);
            setCountNoWatcher("",false);

            removeMemberInfo();
            mSaleView.setMemberNoWatcher("",false);

            setSingleDiscountTag(null);

            
            vProdCount.setSelectAllOnFocus(true);
            vMember.setSelectAllOnFocus(true);
            vProdCode.setFocusable(true);
            vProdCode.setFocusableInTouchMode(true);
            vProdCode.requestFocus();
           
        }
    }

    /**
     * Detaches the count watcher while writing the field, so programmatic updates never trigger
     * editProductCount, then attaches it again. Selecting all lets the next keystroke replace the
     * whole count.
     */
    private void setCountNoWatcher(String count,Boolean selectAll){
        if ( mCountWather != null ) vProdCount.removeTextChangedListener(mCountWather);
        vProdCount.setText(Function.getFormatAmount(count));
        if ( mCountWather != null ) vProdCount.addTextChangedListener(mCountWather);
        if ( selectAll )    Selection.selectAll(vProdCount.getText());
    }

    /**
     * Removes the highlight from the currently selected row when a different prodsn is about to
     * become selected. The row is found by the tag with the prefix stripped.
     */
    private void removeProductItemOn(String prodsn,String snSep){
        if ( vProductList.getTag() != null && !((String)vProductList.getTag()).equals(snSep+prodsn) &&
                vProductList.findViewWithTag(vProductList.getTag()) != null ) {
            LinearLayout layout = (LinearLayout) vProductList.findViewWithTag(((String)vProductList.getTag()).replace(snSep,""));
            layout.setBackgroundResource(R.drawable.list_item_bg_def);
        }
    }

    /**
     * Creates or refreshes the list row for one product and makes it the selected one. An existing
     * row with the same prodsn tag is reused and highlighted; otherwise a new row is inflated. The
     * shown discount is pd_discount times authdiscount, which defaults to 1: 20.00 at 0.9 with
     * authdiscount 0.5 gives 0.45 and a pay price of 9.00, so amount 3 makes a row total of 27.00.
     * Exceptions are printed and swallowed, which can leave a row half updated.
     */
    private void updateItemProduct(ContentValues product){
        if ( isDestroy || product == null || product.size() == 0 ) return;
        logE(TAG,"updateItemProduct product = "+product);
        try {
            int id              = product.getAsInteger("pd_id");
            String prodsn       = product.getAsString("pd_prodsn").trim();
            LinearLayout layout;
            if ( vProductList.findViewWithTag(prodsn) != null ) {
                layout  = (LinearLayout)vProductList.findViewWithTag(prodsn);
                layout.setBackgroundResource(R.drawable.list_item_bg_foc);
            } else {
                LayoutInflater inflator = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                layout = (LinearLayout) inflator.inflate(R.layout.sales_list_item, null);
            }
            removeProductItemOn(prodsn, SEP_SN);

            double authDiscount = 1;
            if ( product.containsKey("authdiscount") ) {
                authDiscount = product.getAsDouble("authdiscount");
            }
            ((TextView) layout.findViewById(R.id.sales_prodname)).setText(product.getAsString("pd_prodname"));
            double sellprice = product.getAsDouble("pd_sellprice");
            ((TextView) layout.findViewById(R.id.sales_fixprice)).setText(mMoneySign + " " + formatDouble(sellprice));
            double discount = product.getAsDouble("pd_discount");
            double allDiscount = DoubleMethod.mul(discount, authDiscount);
            ((TextView) layout.findViewById(R.id.sales_discount)).setText(formatDouble(allDiscount));
            double payprice = DoubleMethod.mul(sellprice, allDiscount);
            ((TextView) layout.findViewById(R.id.sales_price)).setText(mMoneySign + " " + formatDouble(payprice));

            ((TextView) layout.findViewById(R.id.sales_count)).setText("" + Function.getFormatAmount(product.getAsDouble("pd_amount")));

            double account = 0;
            // In fee mode, where pd_isamount is false, the row total is the stored pd_account
            // rather than price times amount.
            if (product.containsKey("pd_isamount") && !product.getAsBoolean("pd_isamount")) {
                account = product.getAsDouble("pd_account");
            } else {
                account = DoubleMethod.mul(payprice, product.getAsDouble("pd_amount"));
            }
            ((TextView) layout.findViewById(R.id.sales_account)).setText(mMoneySign + " " + formatDouble(account));

            // Selection is recorded before the new-row check so later edits and removals target
            // this product.
            vProductList.setTag(SEP_SN + prodsn);
            // Listeners and insertion happen only for a row not yet in the list, so a refreshed
            // row keeps its original listeners and position.
            if (vProductList.findViewWithTag(product.getAsString("pd_prodsn")) == null) {
                layout.setId(id);
                layout.setTag(prodsn);
                // Tapping a row highlights it, moves the selection to its prodsn and shows its
                // current SaleClass data in the detail area.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if ( isDestroy ) return;
                        ((LinearLayout) v).setBackgroundResource(R.drawable.list_item_bg_foc);
                        removeProductItemOn(prodsn, SEP_SN);
                        vProductList.setTag(SEP_SN + prodsn);
                        showProductDetail(mSaleClass.getSaleData(prodsn));
                    }
                });
                Button remove = (Button) layout.findViewById(R.id.sales_remove);
                // The remove button sits two levels inside the row, so the row is its grandparent.
                // The row is dropped only when SaleClass removes the product. An empty order is
                // then fully reset; otherwise the total is recalculated, and if the removed row
                // was the selected one, the top row becomes selected.
                remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isDestroy) return;
                        LinearLayout ly = (LinearLayout) ((v.getParent()).getParent());
                        if (mSaleClass.removeProduct((String) ly.getTag())) {
                            vProductList.removeView(ly);
                            if (mSaleClass.getSaleDataCount() <= 0) {
                                resetAccount(0, true);
                            } else {
                                new ThreadTask(ASYNCTASK_KEY_ACCOUNT, null);  // get the latest account
                                LinearLayout first = (LinearLayout) vProductList.getChildAt(0);
                                if (first != null) {
                                    String firstSn = (String) first.getTag();
                                    String onSn = ((String) vProductList.getTag()).replace(SEP_SN, "");
                                    if (prodsn.equals(onSn)) {
                                        first.setBackgroundResource(R.drawable.list_item_bg_foc);
                                        vProductList.setTag(SEP_SN + firstSn);
                                        showProductDetail(mSaleClass.getSaleData(firstSn));
                                    }
                                }
                            }
                        }
                    }
                });
                // New rows go to index 0, so the newest product appears at the top.
                vProductList.addView(layout, 0);
                // addView has given the row default layout params, which are read back here and
                // converted to LinearLayout params to add a 7-pixel bottom margin.
                ViewGroup.LayoutParams lps = layout.getLayoutParams();
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(lps);
                lp.setMargins(0, 0, 0, 7);
                layout.setLayoutParams(lp);
            }
        } catch (NullPointerException np) {
            System.out.println("updateItemProduct->" + np.getMessage());
        } catch (ClassCastException cc) {
            System.out.println("updateItemProduct-> " + cc.getMessage());
        } catch (IllegalStateException is) {
            System.out.println("updateItemProduct-> " + is.getMessage());
        } catch (Resources.NotFoundException ne) {
            System.out.println("updateItemProduct-> " + ne.getMessage());
        } catch (Exception e) {
            System.out.println("updateItemProduct-> " + e.getMessage());
        }
    }

    /**
     * Discards the current sale: rows, selection, the restored pending order id and SaleClass data
     * are cleared, and the detail area and buttons are reset. resetAccount with cancelSell true,
     * destroy and destroyTrigger all end up here.
     */
    private void cancelSales(){
        if ( isDestroy ) return;
        vProductList.removeAllViews();
        vProductList.setTag(null);
        mPauseOrder     = "";
        mSaleClass.destory();
        showProductDetail(null);
        setButtonClickable();
    }

    /**
     * Shows the given total. With cancelSell true it also wipes the sale; with false, as after
     * each recalculation, it only refreshes which buttons are enabled.
     */
    private void resetAccount(double account,Boolean cancelSell){
        vAccountPrice.setText(formatDouble(account));
        if ( cancelSell ) cancelSales(); else setButtonClickable();
    }

    /**
     *  pending order
     */
    private ResultClass pendingOrder(){
        ResultClass rc  = new ResultClass();
        rc.result       = true;
        rc.mesg         = "挂单成功";
        DatabaseHelper dh   = getDh();
        dh.getDb().beginTransaction();
        try {
            // These checks throw with their own text, which the generic catch appends to the
            // failure message shown to the user.
            if ( isDestroy || mSaleClass == null || mSaleClass.getSaleData() == null || mSaleClass.getSaleData().size() == 0 ){
                throw new Exception("系统错误。");
            }
            if ( vProductList == null || vProductList.getChildCount() <= 0 ){
                throw new Exception("没有销售商品。");
            }
            String orderid  = vOrderid.getText().toString().trim();
            if ( orderid.equals("") ){
                throw new Exception("销售单号错误。");
            }
            Bundle account   = mSaleClass.getTotalAccount();
            if ( account == null || account.size() == 0 ){
                throw new Exception("统计错误。");
            }

            Bundle orderDiscount = mSaleClass.getOrderDiscount();
            Bundle memDiscount   = mSaleClass.getMemberInfo();
            Bundle discContact   = mSaleClass.getDiscountContact();

            ContentValues orderMain = ProductSellOrder.getInsertContentValues();
            orderMain.put("so_orderid",orderid);
            orderMain.put("so_title","挂单");
            orderMain.put("so_state",Config._ORDER_STATE_PAUSE);
            // Cash price and total price are both set to the discounted pay total from SaleClass.
            orderMain.put("so_cashprice",account.getDouble("payprice"));
            orderMain.put("so_totalprice",account.getDouble("payprice"));
            orderMain.put("so_sellprice",account.getDouble("sellprice"));
            orderMain.put("so_sellamount",account.getDouble("amount"));
            // An order discount is recorded only when it carries an auth code, so
            // takePendingResult can restore it by that code.
            if ( orderDiscount != null && orderDiscount.containsKey("authcode") ){
                orderMain.put("so_authcode",orderDiscount.getString("authcode"));
                orderMain.put("so_authdiscount",orderDiscount.getDouble("authdiscount"));
            }
            if ( memDiscount != null && memDiscount.size() > 0 ){
                orderMain.put("so_member",memDiscount.getString("mm_cardno"));
            }
            // Customer name and mobile go into so_remark as JSON, which takePendingResult parses
            // back into the discount contact.
            if ( discContact != null && discContact.size() > 0 ){
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("customer",discContact.containsKey("customer") ? discContact.getString("customer") : "");
                jsonObj.put("customer_mobile",discContact.containsKey("customer_mobile") ? discContact.getString("customer_mobile") : "");
                orderMain.put("so_remark",jsonObj.toString());
            }
            if ( !ProductSellOrder.insert(dh.getDb(),orderMain) ){
                throw new Exception(getResources().getString(R.string.sales_dboper_error)+"[ProductSellOrder]");
            }

            // insert ProductSellOrderDetail
            ContentValues orderChild    = ProductSellOrderDetail.getInsertContentValues();
            orderChild.put("sd_orderid",orderid);
            orderChild.put("sd_state",1);
            LinkedHashMap<String,ContentValues> saleData = mSaleClass.getSaleData();
            String[] keys = saleData.keySet().toArray(new String[saleData.size()]);
            ContentValues product;
            double memDisc = mSaleClass.getMemberDiscount();
            // Each detail row reuses the same orderChild values, each product's own sd_authcode
            // (or none) put over the previous one's.
            for (int i = 0;i < keys.length ;i++ ) {
                product   = saleData.get(keys[i]);
                double sellprice = product.getAsDouble("pd_sellprice");
                double authDiscount = 1;
                if ( product.containsKey("authdiscount") ) {
                    authDiscount = product.getAsDouble("authdiscount");
                }
                double discount  = product.getAsDouble("pd_discount");
                // Detail paid price stacks product discount, single auth discount and member
                // discount: 10.00 at 0.9, 1 and 0.95 gives 0.855, so 8.55.
                double newDiscount = DoubleMethod.mul(discount,authDiscount);
                newDiscount = DoubleMethod.mul(newDiscount,memDisc);
                double payprice  = DoubleMethod.mul(sellprice,newDiscount);
                orderChild.put("sd_prodname",""+product.getAsString("pd_prodname"));
                orderChild.put("sd_prodcode",""+product.getAsString("pd_prodcode"));
                orderChild.put("sd_prodsn",""+product.getAsString("pd_prodsn"));
                orderChild.put("sd_gift",product.getAsInteger("pd_gift"));
                orderChild.put("sd_unit",product.getAsInteger("pd_unit"));
                orderChild.put("sd_sellprice",sellprice);
                orderChild.put("sd_paidprice",payprice);
                orderChild.put("sd_discount",discount);
                orderChild.put("sd_sellamount",product.getAsDouble("pd_amount"));
                orderChild.put("sd_authcode",product.containsKey("authcode") ? product.getAsString("authcode") : "");
                orderChild.put("sd_authdiscount",authDiscount);

                if ( !ProductSellOrderDetail.insert(dh.getDb(),orderChild) ) {
                    throw new Exception(getResources().getString(R.string.sales_dboper_error)+"[ProductSellOrderDetail]");
                }
            }

        } catch( NullPointerException npe ){
            System.out.println("pendingOrder->"+npe.getMessage());
            rc.result   = false;
            rc.mesg     = "挂单失败";
        } catch( IllegalStateException ise ){
            System.out.println("pendingOrder-> "+ise.getMessage());
            rc.result   = false;
            rc.mesg     = "挂单失败";
        } catch( Resources.NotFoundException ne ) {
            System.out.println("pendingOrder-> "+ne.getMessage());
            rc.result   = false;
            rc.mesg     = "挂单失败";
        } catch( Exception e ) {
        	e.printStackTrace();
            System.out.println("pendingOrder-> "+e.getMessage());
            rc.result   = false;
            rc.mesg     = "挂单失败："+e.getMessage();
        }
        // Deleting the previous pending order happens only after the new one was saved without
        // error, before the commit.
        if ( rc.result && mPauseOrder.length() > 0 ){
            // delete previous order
            ProductSellOrder.deleteByOrderid(dh.getDb(),mPauseOrder);
            ProductSellOrderDetail.deleteByOrderid(dh.getDb(),mPauseOrder);
        }
        if ( rc.result )  dh.getDb().setTransactionSuccessful();
        dh.getDb().endTransaction();
        dbDestory(dh);
        return rc;
    }

    /**
     * Returns true when the product exists, is marked for sale and has a fixed price. Otherwise it
     * posts a prompt to the UI thread and returns false at once. An unknown code offers to create
     * the product, type 0. A product not for sale (type 1) or one without a fixed price (type 2)
     * offers to edit it. Because the prompt is posted, this can be called from the worker thread
     * in onActivityResult as well as from the UI thread.
     */
    private Boolean isCanSale(final ContentValues detail){
        if ( isDestroy || getActivity() == null ) return false;
        String sure = "";
        String close= getResources().getString(R.string.close);
        String text = null;
        int type    = 0;  // 0 => new , 1 => goto data , 2 => modify data
        Bundle loginInfo= UserAuth.getLoginInfo();
        Boolean clickable= true;
        if ( detail == null || detail.size() == 0 ){
            sure    = getResources().getString(R.string.sales_gonew);
            text    = getResources().getString(R.string.sales_nonew);
            type    = 0;
            // Jumping to the product page is only allowed when the product module permission has
            // the PRODUCT_NEW bit set.
            clickable= loginInfo.containsKey(""+Commission.MODULE_ID_PRODUCT) && ((loginInfo.getInt(""+Commission.MODULE_ID_PRODUCT)&Commission.PRODUCT_NEW)>0);
        } else if ( detail.getAsInteger("pd_sales") != 1 ){  // not sales
            sure    = getResources().getString(R.string.sales_gosale);
            text    = getResources().getString(R.string.sales_nosale);
            type    = 1;
            clickable= loginInfo.containsKey(""+Commission.MODULE_ID_PRODUCT) && ((loginInfo.getInt(""+Commission.MODULE_ID_PRODUCT)&Commission.PRODUCT_NEW)>0);
        } else if ( detail.getAsInteger("pd_fixprice") != 1 ){  // no fixed price
            sure    = getResources().getString(R.string.sales_unfixprice_fixprice);
            text    = getResources().getString(R.string.sales_unfixprice);
            type    = 2;
            clickable= loginInfo.containsKey(""+Commission.MODULE_ID_PRODUCT) && ((loginInfo.getInt(""+Commission.MODULE_ID_PRODUCT)&Commission.PRODUCT_NEW)>0);
        }
        // The prompt's confirm button is clickable only when the permission check above allows it;
        // close just dismisses.
        if ( text != null ){
            final String nSure  = sure;
            final String nClose = close;
            final String nText  = text;
            final int nType     = type;
            final Boolean canClick = clickable;
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                	if ( isDestroy ) return;
                    mPrompt = new Prompt(getActivity(),vProdSearchBtn,canClick).setSureButton(nSure, new View.OnClickListener() {
                        public void onClick(View v) {
                            if ( nType == 0 ){
                                // The new-product page is prefilled with whatever is currently
                                // typed in the code field.
                                String s = mASP != null ? mASP.getText() : "";
                                goAddProduct(s);
                            } else if ( nType == 1 || nType == 2 ){
                                goEditProduct(detail.getAsString("pd_prodcode"),detail.getAsString("pd_prodsn"));
                            }
                        }
                    }).setCloseButton(nClose, null).setText(nText).show();
                }
            });
            return false;
        }
        return true;
    }

    /**
     * Opens the product creation page hosted by WindowActivity, passing the code through the
     * PARAMETER bundle, with SaleClass._PROD_NEW as the request code.
     */
    private void goAddProduct(String prodcode){
        if ( isDestroy ) return;
        Bundle args  = new Bundle();
        args.putString(ProductNew.PARAMS_PRODCODE, prodcode);
        Intent intent= new Intent(getActivity(),WindowActivity.class);
        intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "ProductNew");
        intent.putExtra("com.solritro.food.pages.WindowActivity.PARAMETER", args);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent,SaleClass._PROD_NEW);
        getActivity().overridePendingTransition(R.anim.goin_right, 0);
    }

    /**
     * Opens the product edit page for the given code and prodsn inside WindowActivity, with
     * SaleClass._PROD_EDIT as the request code.
     */
    private void goEditProduct(String prodcode,String prodsn){
        if ( isDestroy ) return;
        Bundle args  = new Bundle();
        args.putString(ProductEdit.PARAMS_PRODCODE, prodcode);
        args.putString(ProductEdit.PARAMS_PRODSN,prodsn);
        Intent intent= new Intent(getActivity(),WindowActivity.class);
        intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "ProductEdit");
        intent.putExtra("com.solritro.food.pages.WindowActivity.PARAMETER", args);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent,SaleClass._PROD_EDIT);
        getActivity().overridePendingTransition(R.anim.goin_right, 0);
    }

    /**
     * Starts checkout. Without an order id, a prompt offers to fetch one again; go_account makes a
     * successful fetch call goAccount once more, and show_result shows a failure in a prompt. With
     * an id and non-empty totals, a new SaleAccount gets the id as both order and app order id. It
     * also gets the restored pending id, the shared SaleClass and printer, and this fragment for
     * results.
     */
    private void goAccount(){
        String orderid  = vOrderid.getText().toString().trim();
        if ( orderid == null || orderid.equals("") ){
            mPrompt = new Prompt(getActivity(),vAccountBtn).setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
                public void onClick(View v) {
                    mLoading = new Loading(getActivity(),vAccountBtn);
                    mLoading.setText("正在获取");
                    mLoading.show();
                    Bundle args = new Bundle();
                    args.putBoolean("show_result",true);
                    args.putBoolean("go_account",true);
                    new ThreadTask(ASYNCTASK_KEY_ORDERID,args);
                }
            }).setCloseButton(getResources().getString(R.string.cancel), null)
                    .setText("获取销售单号失败，确认重新获取?")
                    .show();
        } else {
            Bundle totalAccount = mSaleClass.getTotalAccount();
            if ( totalAccount != null && totalAccount.size() > 0 ){
                mSaleAccount = new SaleAccount(getActivity(), vAccountBtn);
                mSaleAccount.setOrderid(orderid);
                mSaleAccount.setAppOrderid(orderid);
                mSaleAccount.setPauseOrderid(mPauseOrder);
                mSaleAccount.setSaleClass(mSaleClass);
                mSaleAccount.setResultClass(((BasicActivity) getActivity()).new ResultClass());
                mSaleAccount.setAccountResultListener(this);
                mSaleAccount.setPrinterTicket(mPrinterSalesTicket);
                mSaleAccount.open();
            }
        }
    }

    /**
     * Builds the single-product discount form for the prodsn tagged on vSingleDiscount. An
     * existing auth code and discount are prefilled, with the discount shown as a whole percentage
     * (0.85 becomes 85). Submit checks code, percentage and optional mobile, and needs a network.
     * It then verifies the code on a worker thread with mSaleView.validAuthorCode, where null
     * means accepted and anything else is the error shown. The submit button is grey and not
     * clickable when no product is selected.
     */
    private void initSingleDiscountWindow(final LinearLayout mSpinner){
        if ( isDestroy || mSpinner == null ) return;
        final EditText  vAuthCode   = (EditText)mSpinner.findViewById(R.id.salesSingleDiscount_code);
        final EditText  vDiscount   = (EditText)mSpinner.findViewById(R.id.salesSingleDiscount_discount);
        final EditText  vCustomer   = (EditText)mSpinner.findViewById(R.id.salesSingleDiscount_customer);
        final EditText  vMobile     = (EditText)mSpinner.findViewById(R.id.salesSingleDiscount_mobile);
        Button  vSubmit   = (Button)mSpinner.findViewById(R.id.salesSingleDiscount_submit);

        vDiscount.setSelectAllOnFocus(true);

        vDiscount.setText("");
        vAuthCode.setText("");
        vCustomer.setText("");
        vMobile.setText("");

        vDiscount.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if ( !vDiscount.getText().toString().trim().equals("") ) Selection.selectAll(vDiscount.getText());
            }
        });

        // retrieve previous pendencies authcode discount
        String prodsn       = "";
        if ( vSingleDiscount.getTag() == null ){
            prodsn      = "";
        } else {
            prodsn      = (String)vSingleDiscount.getTag();
        }
        final String finalProdsn = prodsn;
        final ContentValues product = mSaleClass.getSaleData(prodsn);
        Bundle discContact          = mSaleClass.getDiscountContact();
        if ( !prodsn.equals("") && product != null && product.size() > 0 ) {
            if ( product != null ) {
                if ( product.containsKey("authcode") ) {
                    vAuthCode.setText(product.getAsString("authcode"));
                }
                if ( product.containsKey("authdiscount") ) {
                    // DecimalFormat "0" rounds the percentage to a whole number before
                    // Integer.valueOf parses it.
                    DecimalFormat df    = new DecimalFormat("0");
                    vDiscount.setText(""+Integer.valueOf(df.format(DoubleMethod.mul(product.getAsDouble("authdiscount"),100))));
                }
            }
            if ( discContact != null && discContact.containsKey("customer") ){
                vCustomer.setText(discContact.getString("customer"));
            }
            if ( discContact != null && discContact.containsKey("customer_mobile") ){
                vMobile.setText(discContact.getString("customer_mobile"));
            }
            // Changing an already applied auth code asks whether to remove the single discount.
            // Confirm deletes authcode and authdiscount from the product and refreshes its row and
            // the total; close puts the old code back.
            if ( product.containsKey("authcode") ){
                vAuthCode.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
                    @Override
                    public void afterTextChanged(Editable s) {
                        String disc = ""+s;
                        if ( !disc.equals(product.getAsString("authcode")) ){
                            closeShoftInputModeFocus(mSpinner);
                            mPrompt     = new Prompt(getActivity(),vSingleDiscount).setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
                                public void onClick(View v) {
                                    if ( isDestroy ) return;
                                    if ( product.containsKey("authcode") ) product.remove("authcode");
                                    if ( product.containsKey("authdiscount") ) product.remove("authdiscount");
                                    closeSingleDiscountWindow();
                                    // update product item
                                    updateItemProduct(mSaleClass.getSaleData(finalProdsn));
                                    new ThreadTask(ASYNCTASK_KEY_ACCOUNT,null);
                                    showTips(getResources().getString(R.string.sales_singleDiscount_remove_suc));
                                }
                            }).setCloseButton(getResources().getString(R.string.close), new View.OnClickListener() {
                                public void onClick(View v) {
                                    if (!isDestroy && product.containsKey("authcode") ) vAuthCode.setText(product.getAsString("authcode"));
                                }
                            }).setText(getResources().getString(R.string.sales_remove_single_discount)).show();
                        }
                    }
                });
            }
        }
        vSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeShoftInputModeFocus(mSpinner);
                final String authCode   = vAuthCode.getText().toString().trim();
                final String discount   = vDiscount.getText().toString().trim();
                final String customer   = vCustomer.getText().toString().trim();
                final String mobile     = vMobile.getText().toString().trim();
                if ( !ValidData.validDigits(authCode) || authCode.length() != AUTHCODE_LEN ){
                    showTips(getResources().getString(R.string.sales_error_authcode));
                } else if ( !ValidData.validPercent(discount) ){
                    showTips(getResources().getString(R.string.sales_error_authdiscount));
                } else if ( mobile.length() > 0 && !ValidData.validMobile(mobile) ){
                    showTips(getResources().getString(R.string.sales_error_customer_mobile));
                } else {
                    final String discPer    = discount;
                    if ( !NetworkUtils.isConnectInternet(getActivity()) ){
                        showTips(getResources().getString(R.string.network_error));
                        return;
                    }
                    mLoading = new Loading(getActivity(),vSingleDiscount);
                    mLoading.setText("正在验证授权码");
                    mLoading.show();
                    new Thread(){
                        public void run() {
                            final String author  = mSaleView.validAuthorCode(authCode);
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    if ( isDestroy ) return;
                                    removeLoading();
                                    if ( author == null ){
                                        // On acceptance, the percentage is stored on the product
                                        // as a fraction (80 becomes 0.8) next to its auth code.
                                        // The contact replaces SaleClass's discount contact, and
                                        // the row and total are refreshed.
                                        Bundle newDiscContact = new Bundle();
                                        product.put("authcode",authCode);
                                        product.put("authdiscount",DoubleMethod.div(Double.valueOf(discPer),100));
                                        newDiscContact.putString("customer",customer);
                                        newDiscContact.putString("customer_mobile",mobile);
                                        mSaleClass.setDiscountContact(newDiscContact);
                                        closeSingleDiscountWindow();
                                        // update product item
                                        updateItemProduct(mSaleClass.getSaleData(finalProdsn));
                                        new ThreadTask(ASYNCTASK_KEY_ACCOUNT, null);
                                        showTips(getResources().getString(R.string.sales_singleDiscount_suc));
                                    } else {
                                        new Prompt(getActivity(),vSingleDiscount).setSureButton(getResources().getString(R.string.close),null).setText(author).show();
                                    }
                                }
                            });
                        }
                    }.start();
                }
            }
        });

        if ( product != null && product.size() > 0 ) {
            vSubmit.setBackgroundResource(R.drawable.button_orange_xml);
            vSubmit.setClickable(true);
        } else {
            vSubmit.setBackgroundResource(R.drawable.button_gray_def_xml);
            vSubmit.setClickable(false);
        }
    }

    /**
     * Replaces any open single-discount popup with a new one that wraps its content and is
     * focusable. The transparent background together with outside-touchable lets a tap outside
     * dismiss it. It is shown below vSingleDiscount, shifted up by the button's height so it
     * covers the button.
     */
    private void openSingleDiscountWindow(){
        if ( isDestroy ) return;
        closeSingleDiscountWindow();
        LinearLayout mSpinner = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.sales_single_discount, null);
        mSingleWindow    = new PopupWindow(mSpinner,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,true);

        mSingleWindow.setAnimationStyle(R.style.PopupAnimation);
        mSingleWindow.setBackgroundDrawable(new ColorDrawable(0));
        mSingleWindow.setOutsideTouchable(true);
        mSingleWindow.setClippingEnabled(true);

        mSingleWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        mSingleWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        initSingleDiscountWindow(mSpinner);
        // hide the soft keyboard when the window content is touched
        mSpinner.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if ( !isDestroy )  closeShoftInputModeFocus(v);
                return false;
            }
        });
        mSingleWindow.showAsDropDown(vSingleDiscount,0,0-vSingleDiscount.getHeight());
    }

    /**
     * Dismisses the popup and drops the reference, so a later open starts from a fresh layout.
     */
    private void closeSingleDiscountWindow(){
        if ( mSingleWindow != null ){
            mSingleWindow.dismiss();
            mSingleWindow = null;
        }
    }

    /**
     * A null tag marks that no product is selected, which disables submit in the single-discount
     * window.
     */
    public void setSingleDiscountTag(String prodsn){
        if ( vSingleDiscount != null ) vSingleDiscount.setTag(prodsn);
    }

    /**
     * Builds the whole-order discount form when SaleClass totals contain payprice; otherwise the
     * form is left without values or listeners. Typing a percentage previews the discounted total,
     * payprice times percent / 100, so 200.00 at 85 shows 170.00, and an invalid entry previews
     * 100 percent. A stored order discount and contact are prefilled, and submit validates and
     * verifies the code like the single-discount form.
     */
    private void initOrderDiscountWindow(final LinearLayout window){
        if ( isDestroy || window == null ) return;
        final Bundle totalAccount = mSaleClass.getTotalAccount();
        if ( totalAccount != null && totalAccount.containsKey("payprice") ){
            ((EditText) window.findViewById(R.id.salesOrderDiscount_fee)).setText(formatDouble(totalAccount.getDouble("payprice")));
            final EditText vDiscount  = (EditText) window.findViewById(R.id.salesOrderDiscount_disc);
            final EditText vDescfee   = (EditText) window.findViewById(R.id.salesOrderDiscount_disfee);
            final EditText vAuthCode  = (EditText) window.findViewById(R.id.salesOrderDiscount_code);
            final EditText vCustomer  = (EditText) window.findViewById(R.id.salesOrderDiscount_customer);
            final EditText vMobile    = (EditText) window.findViewById(R.id.salesOrderDiscount_mobile);
            vDiscount.setSelectAllOnFocus(true);
            vDiscount.setText("");
            vDescfee.setText("");
            vAuthCode.setText("");
            vCustomer.setText("");
            vMobile.setText("");

            Button vBack = (Button) window.findViewById(R.id.windowTop_back);
            Button vSubmit= (Button) window.findViewById(R.id.windowTop_confirm);
            vBack.setVisibility(View.VISIBLE);
            vSubmit.setVisibility(View.VISIBLE);
            vDiscount.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if ( !vDiscount.getText().toString().trim().equals("") ) Selection.selectAll(vDiscount.getText());
                }
            });
            vBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    closeOrderDiscountWindow();
                }
            });
            vDiscount.addTextChangedListener(new TextWatcher(){
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
                @Override
                public void afterTextChanged(Editable s) {
                    String disc = ""+s;
                    if ( !ValidData.validPercent(disc) ) disc = "100";
                        double orderAmtDouble = totalAccount.getDouble("payprice");
                        double discDouble   = DoubleMethod.div(Double.valueOf(disc),100); ;
                    vDescfee.setText(""+formatDouble(DoubleMethod.mul(orderAmtDouble,discDouble)));
                }
            });

            final Bundle orderDiscount = mSaleClass.getOrderDiscount();
            Bundle discContact   = mSaleClass.getDiscountContact();

            if ( discContact != null && discContact.containsKey("customer") ){
                vCustomer.setText(discContact.getString("customer"));
            }
            if ( discContact != null && discContact.containsKey("customer_mobile") ){
                vMobile.setText(discContact.getString("customer_mobile"));
            }

            if ( orderDiscount != null && orderDiscount.size() > 0 ){
                String authcode = "";
                if ( orderDiscount.containsKey("authcode") ) {
                    authcode    = orderDiscount.getString("authcode");
                    vAuthCode.setText(authcode);
                }
                if ( orderDiscount.containsKey("authdiscount") ){
                    DecimalFormat df    = new DecimalFormat("0");
                    vDiscount.setText(""+Integer.valueOf(df.format(DoubleMethod.mul(orderDiscount.getDouble("authdiscount"),100))));
                }
                // The remove-on-change watcher is attached only when the stored auth code consists
                // of digits, matching the check takePendingResult uses to restore it.
                if ( ValidData.validDigits(authcode) ){
                    vAuthCode.addTextChangedListener(new TextWatcher() {
                        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                        @Override public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
                        @Override
                        public void afterTextChanged(Editable s) {
                            String disc = ""+s;
                            if ( !disc.equals(orderDiscount.getString("authcode")) ){
                                closeShoftInputModeFocus(window);
                                mPrompt     = new Prompt(getActivity(),vOrderDiscount).setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
                                    public void onClick(View v) {
                                        if ( isDestroy || mSaleClass == null ) return;
                                        mSaleClass.clearOrderDiscount();
                                        new ThreadTask(ASYNCTASK_KEY_ACCOUNT,null);
                                        showTips(getResources().getString(R.string.sales_orderDiscount_remove_suc));
                                        closeOrderDiscountWindow();
                                    }
                                }).setCloseButton(getResources().getString(R.string.close), new View.OnClickListener() {
                                    public void onClick(View v) {
                                        if (!isDestroy && orderDiscount.containsKey("authcode") ) vAuthCode.setText(orderDiscount.getString("authcode"));
                                    }
                                }).setText(getResources().getString(R.string.sales_remove_order_discount)).show();
                            }
                        }
                    });
                }
            }

            vSubmit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    closeShoftInputModeFocus(window);
                    final String authCode   = vAuthCode.getText().toString().trim();
                    final String discount   = vDiscount.getText().toString().trim();
                    final String customer   = vCustomer.getText().toString().trim();
                    final String mobile     = vMobile.getText().toString().trim();
                    if ( !ValidData.validDigits(authCode) || authCode.length() != AUTHCODE_LEN ){
                        showTips(getResources().getString(R.string.sales_error_authcode));
                    } else if ( !ValidData.validPercent(discount) ){
                        showTips(getResources().getString(R.string.sales_error_authdiscount));
                    } else if ( mobile.length() > 0 && !ValidData.validMobile(mobile) ){
                        showTips(getResources().getString(R.string.sales_error_customer_mobile));
                    } else {
                        if ( !NetworkUtils.isConnectInternet(getActivity()) ){
                            showTips(getResources().getString(R.string.network_error));
                            return;
                        }
                        mLoading = new Loading(getActivity(),vOrderDiscount);
                        mLoading.setText("正在验证授权码");
                        mLoading.show();
                        new Thread(){
                            public void run() {
                                final String author = mSaleView.validAuthorCode(authCode);
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        if ( isDestroy ) return;
                                        removeLoading();
                                        if ( author == null ){ // success
                                            // On acceptance, the order discount (code plus percent
                                            // / 100) and the contact replace SaleClass's values,
                                            // and the total is recalculated before the window
                                            // closes.
                                            Bundle newOrderDisc = new Bundle();
                                            Bundle newDiscContact= new Bundle();
                                            newOrderDisc.putString("authcode",authCode);
                                            newOrderDisc.putDouble("authdiscount",DoubleMethod.div(Double.valueOf(discount),100));
                                            newDiscContact.putString("customer",customer);
                                            newDiscContact.putString("customer_mobile",mobile);
                                            mSaleClass.setOrderDiscount(newOrderDisc);
                                            mSaleClass.setDiscountContact(newDiscContact);
                                            new ThreadTask(ASYNCTASK_KEY_ACCOUNT, null);
                                            showTips(getResources().getString(R.string.sales_orderDiscount_suc));

                                            closeOrderDiscountWindow();
                                        } else {  // some problems
                                            mPrompt = new Prompt(getActivity(), vOrderDiscount)
                                                    .setSureButton(getResources().getString(R.string.close), null)
                                                    .setText(author).show();
                                        }
                                    }
                                });
                            }
                        }.start();
                    }
                }
            });
        }
    }

    /**
     * open order discount settings window
     */
    private void openOrderDiscountWindow(){
        // Opens a full-screen discount popup over a translucent dark background, titled for
        // whole-order discounting. It is placed at the top-left of the window that vOrderDiscount
        // belongs to.
        if ( isDestroy ) return;
        closeOrderDiscountWindow();
        LinearLayout lWindow         = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.sales_order_discount, null);
        mOrderWindow = new PopupWindow(lWindow, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        mOrderWindow.setAnimationStyle(R.style.PopupAnimation);
        mOrderWindow.setBackgroundDrawable(new ColorDrawable(0xaa000000));
        mOrderWindow.setOutsideTouchable(true);
        mOrderWindow.setClippingEnabled(true);
        mOrderWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        mOrderWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        TextView tv = (TextView) lWindow.findViewById(R.id.windowTop_center);
        tv.setText("整单打折");
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_xlarge));
        initOrderDiscountWindow(lWindow);
        lWindow.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if ( !isDestroy ) closeShoftInputModeFocus(v);
                return false;
            }
        });
        mOrderWindow.showAtLocation(vOrderDiscount, Gravity.LEFT | Gravity.TOP, 0, 0);
    }

    /**
     * Dismisses the popup only if it is showing, but drops the reference in both cases.
     */
    private void closeOrderDiscountWindow(){
        if ( mOrderWindow != null && mOrderWindow instanceof PopupWindow ){
            if ( mOrderWindow.isShowing() ) mOrderWindow.dismiss();
            mOrderWindow = null;
        }
    }

    /**
     * select product with sn code
     */
    private void selectSnProduct(String json,String prodcode,String prodsn,double d,Boolean isAmount){
        if ( isDestroy ) return;
        closeShoftInputMode();
        Bundle args = new Bundle();
        Intent intent   = new Intent(getActivity(),WindowActivity.class);
        intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY","SelectProductAttr");
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if ( prodcode != null && prodsn != null ){
            args.putString("com.solritro.food.pages.SelectProductAttr.ATTR", json);
            args.putString("com.solritro.food.pages.SelectProductAttr.PRODCODE",prodcode);
            args.putString("com.solritro.food.pages.SelectProductAttr.PRODSN",prodsn);
            args.putDouble("com.solritro.food.pages.SelectProductAttr.AMOUNT",d);
            args.putBoolean("com.solritro.food.pages.SelectProductAttr.ISAMOUNT",isAmount);
            intent.putExtra("com.solritro.food.pages.WindowActivity.PARAMETER", args);
        }
        startActivityForResult(intent,SaleClass._GET_SN);
        getActivity().overridePendingTransition(R.anim.goin_right, 0);
    }

    /**
     * Opens the paused-order list; the chosen order id comes back with SaleClass._GET_ORDER.
     */
    private void getPendingOrder(){
        if ( isDestroy ) return;
        closeShoftInputMode();
        Intent intent   = new Intent(getActivity(),WindowActivity.class);
        intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "PendingOrder");
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent,SaleClass._GET_ORDER);
        getActivity().overridePendingTransition(R.anim.goin_right, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results without data, with request code 0, or arriving after destruction are ignored.
        if ( requestCode==0||isDestroy||getActivity()==null||data == null) return;
        // A scanned value is trimmed and, if not empty, handed to the auto-search field through
        // mASP.setTextNoWather.
        if (SaleClass._RESULT_SCANNER==requestCode){    	
        	String scanned="";
        	if (data.hasExtra("value")){
        		scanned=""+data.getStringExtra("value").trim();
        		}
        	if (scanned.length()>0) {
        		mASP.setTextNoWather(scanned,true);
        	}
        	
        }
        // Handles the card payment result: each extra present in the result bundle is copied into
        // a map. The map is signed with the pay key by Function.getPayAppResSign and upper-cased.
        // Payment is accepted only when error_code is "0", client_order_id is present and
        // openpos_sign matches that signature without regard to case; SaleAccount then records the
        // order, and otherwise it shows the payment failure.
        if (requestCode==SaleClass._YEAHKA_PAY){
        	
        	Bundle bundle = data.getExtras();
        	
        	String user_name="";
        	if (bundle.containsKey("user_name"))
        		user_name=bundle.getString("user_name");
         	        	 
        	String match_id="";
        	if (bundle.containsKey("match_id"))
        		match_id=data.getStringExtra("match_id");
         	
        	
        	String match_name="";
        	if (bundle.containsKey("match_name"))
        		match_name=data.getStringExtra("match_name");
         	
        	
        	String match_order_id="";
        	if (bundle.containsKey("match_order_id"))
        		match_order_id=data.getStringExtra("match_order_id");
        	
        	String batch_id="";
        	 if ( bundle.containsKey("batch_id"))
        		 batch_id=data.getStringExtra("batch_id");
         	
        	
        	String transaction_time="";
         	if ( bundle.containsKey("transaction_time"))
         		transaction_time=data.getStringExtra("transaction_time");
         	
         	String reference_id="";
         	if (bundle.containsKey("reference_id"))
         		reference_id=data.getStringExtra("reference_id");
         	
         	String bank_name="";
         	if (bundle.containsKey("bank_name"))
         		bank_name= data.getStringExtra("bank_name");
         	
         	String terminal_id="";
         	if (bundle.containsKey("terminal_id"))
         		terminal_id=data.getStringExtra("terminal_id");
         	
         	  String bank_no ="";
         	 if ( bundle.containsKey("bank_no"))
         		 bank_no=data.getStringExtra("bank_no");
         	
         	  String pay_amount="";
         	if ( bundle.containsKey("pay_amount"))
         		pay_amount=data.getStringExtra("pay_amount");
         	
         	String screen_show_type ="";
         	if (bundle.containsKey("screen_show_type"))
         		screen_show_type=data.getStringExtra("screen_show_type");
         	
         	String client_order_id="";
         	if (bundle.containsKey("client_order_id"))
         		client_order_id=data.getStringExtra("client_order_id");
         	
         	String client_content  ="";
         	if (bundle.containsKey("client_content"))
         		client_content=data.getStringExtra("client_content");
         	
         	String openpos_sign  ="";
         	if (bundle.containsKey("openpos_sign"))
         		openpos_sign=data.getStringExtra("openpos_sign");
         	
         	
         	String error_code ="";
         	if (bundle.containsKey("error_code"))
         		error_code=data.getStringExtra("error_code");

         	String pay_type  ="";
         	if (bundle.containsKey("pay_type"))
         		pay_type= data.getStringExtra("pay_type");

         	
         	Map<String,String> map = new HashMap<String,String>();
         	if (bundle.containsKey("user_name"))
         		map.put("user_name", user_name);
         	if (bundle.containsKey("match_id"))
         		map.put("match_id", match_id);
         	if (bundle.containsKey("match_name"))
         		map.put("match_name", match_name);
         	if (bundle.containsKey("match_order_id"))
         		map.put("match_order_id", match_order_id);
         	if (bundle.containsKey("batch_id"))
         		map.put("batch_id", batch_id);
         	if (bundle.containsKey("transaction_time"))
         		map.put("transaction_time", transaction_time);
         	if (bundle.containsKey("reference_id"))
         		map.put("reference_id", reference_id);
         	if (bundle.containsKey("terminal_id"))
         		map.put("terminal_id", terminal_id);
         	if (bundle.containsKey("bank_name"))
         		map.put("bank_name", bank_name);
         	if (bundle.containsKey("bank_no"))
         		map.put("bank_no",bank_no );
         	if (bundle.containsKey("pay_amount"))
         		map.put("pay_amount", pay_amount);
         	if (bundle.containsKey("screen_show_type"))
         		map.put("screen_show_type", screen_show_type);
         	if (bundle.containsKey("client_order_id"))
         		map.put("client_order_id",client_order_id );
         	if (bundle.containsKey("client_content"))
         		map.put("client_content", client_content);
         	if (bundle.containsKey("error_code"))
         		map.put("error_code",error_code);
         	if (bundle.containsKey("pay_type"))
         		map.put("pay_type",pay_type);
         	String payKey = "YOUR_PAY_KEY";
 			// The stored payment key from UserAuth is used whenever validLeShuaInfo reports the
 			// payment settings as valid.
 			if ( UserAuth.validLeShuaInfo() ) {
 				payKey = UserAuth.getLeshuaInfo().getString("paykey");
 			}
       	String s=Function.getPayAppResSign(map, payKey).toUpperCase();

       	// Without an open checkout, there is nothing to update, so the rest of the result handling
       	// is skipped.
       	if( mSaleAccount==null){
				
				return;
			}
			 if ((error_code.equals("0")&&(!client_order_id.equals("")))&&(openpos_sign.toUpperCase().equals(s))){
				
				 
			mSaleAccount.updateOrderAndSetResult(match_id,match_order_id,client_order_id,true);
		}else{

			
			mSaleAccount.showSalesResult( getResources().getString(R.string.sales_pay_fail));

		}
        }
        // A chosen pending order replaces the current sale. An empty id only refreshes the pending
        // count; otherwise the order is restored by takePendingResult.
        if ( requestCode == SaleClass._GET_ORDER ){
            if ( data.getExtras() != null && data.getExtras().containsKey("com.solritro.food.pages.PendingOrder.ORDERID") && mSaleClass != null ) {
                resetAccount(0,true);
                String orderid = data.getExtras().getString("com.solritro.food.pages.PendingOrder.ORDERID").trim();
                if ( orderid.equals("") ){
                    new ThreadTask(ASYNCTASK_KEY_SPENDING_COUNT,null);
                }else{
                    takePendingResult(orderid);
                }
            }
        } else if ( requestCode == SaleClass._SET_PRINTER ){
            // Back from printer settings, the printer is reconnected after 300 ms through the
            // handler.
            setDelayMessage(DELAYRUN_WHAT_CONNECTPRINTER,300);
        } else if ( requestCode == SaleClass._SET_LESHUA) {
            mSaleClass.setPayInfo();
        } else if ( requestCode == 8 ){ // reconnect the printer
            contentPrinter();
        } else if ( requestCode == SaleClass._GET_SN ){ // scan / search / select product with sn code
            // The picked product is added on a worker thread, with the amount defaulting to 1 and
            // count mode to true. If isCanSale refuses it, the product is removed from SaleClass
            // again by its prodsn. Otherwise the detail area, row and total are updated on the UI
            // thread.
            Bundle bundle       = data.getBundleExtra("bundle");
            final String prodsn = bundle.getString("com.solritro.food.pages.SelectProductAttr.PRODSN");
            final double amount = bundle.containsKey("com.solritro.food.pages.SelectProductAttr.AMOUNT") ? bundle.getDouble("com.solritro.food.pages.SelectProductAttr.AMOUNT") : 1;
            final boolean isAmount = bundle.containsKey("com.solritro.food.pages.SelectProductAttr.ISAMOUNT") ? bundle.getBoolean("com.solritro.food.pages.SelectProductAttr.ISAMOUNT") : true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(300);  }
                    catch (InterruptedException e) { e.printStackTrace(); }
                    if ( mSaleClass.filterProduct(prodsn,amount,isAmount) ){
                        ContentValues detail = mSaleClass.getDetail();
                        if ( isCanSale(detail) ){ // product can be sold
                            if ( !isDestroy && getActivity() != null ) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if ( !isDestroy && getActivity() != null ) {
                                            showProductDetail(mSaleClass.getDetail());
                                            updateItemProduct(mSaleClass.getDetail());
                                            new ThreadTask(ASYNCTASK_KEY_ACCOUNT,null);
                                        }
                                    }
                                });
                            }
                        } else {
                            if ( detail != null && detail.containsKey("pd_prodsn") ) {
                                mSaleClass.removeProduct(detail.getAsString("pd_prodsn"));
                            }
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Restores a paused order on a worker thread. The header supplies an order discount when
     * so_authcode is all digits; a null code, read as the text "null", counts as empty. It also
     * supplies the member, looked up by card number, and the contact parsed from the remark JSON.
     * Detail rows are kept in mPendingDetail, and a chain of TAKE_PENDING tasks adds them one at a
     * time starting at mTakePendingIndex, so rows appear in stored order. A missing header or
     * details shows a failure prompt.
     */
    private void takePendingResult(final String orderid){
        new Thread(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper dh   = getDh();
                List<ContentValues> Order   = ProductSellOrder.queryByOrderid(dh.getDb(),orderid);
                mPendingDetail = ProductSellOrderDetail.queryByOrderid(dh.getDb(), orderid);  // store for async task
                dbDestory(dh);
                if ( Order.size() > 0 && mPendingDetail != null && mPendingDetail.size() > 0 ) {
                    String so_authcode       = ""+Order.get(0).getAsString("so_authcode");
                    if ( so_authcode.equals("null") ) so_authcode = "";
                    if ( ValidData.validDigits(so_authcode) ){
                        Bundle orderDiscount = new Bundle();
                        orderDiscount.putString("authcode",so_authcode);
                        orderDiscount.putDouble("authdiscount",Order.get(0).getAsDouble("so_authdiscount"));
                        mSaleClass.setOrderDiscount(orderDiscount);
                    }

                    String strMember    = Order.get(0).containsKey("so_member") ? Order.get(0).getAsString("so_member") : "";
                    if ( strMember.length() > 0 ) {
                        mSaleClass.searchMember(strMember);
                    }

                    String remark = ""+Order.get(0).getAsString("so_remark");
                    if ( remark.equals("null") ) remark = ""; else remark = remark.trim();

                    Bundle discContact = new Bundle();
                    if ( !remark.equals("") ) {
                        try {
                            JSONObject jsonObj = new JSONObject(remark);
                            if (jsonObj.has("customer")) {
                                discContact.putString("customer",jsonObj.getString("customer"));
                            }
                            if (jsonObj.has("customer_mobile")) {
                                discContact.putString("customer_mobile",jsonObj.getString("customer_mobile"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    mSaleClass.setDiscountContact(discContact);
                    Order.clear();
                    // Recording the restored id lets a later re-save delete the old rows and lets
                    // checkout know which paused order it settles.
                    mPauseOrder         = orderid;
                    if ( !isDestroy ) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if ( !isDestroy )
                                    new ThreadTask(ASYNCTASK_KEY_TAKE_PENDING,getArgsBundle(mTakePendingIndex));
                            }
                        });
                    }
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isDestroy) {
                                mPrompt = new Prompt(getActivity(), vAccountBtn)
                                        .setSureButton(getResources().getString(R.string.confirm), null)
                                        .setText("提取挂单失败").show();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Packs one pending detail row into the arguments for SaleClass.queryProductDetail. An index
     * past the end returns null, which ends the restore chain. Null string columns become the text
     * "null" through concatenation.
     */
    private Bundle getArgsBundle(int index){
        if (isDestroy || mPendingDetail == null || mPendingDetail.size() <= index) return null;
        Bundle args = new Bundle();
        args.putString("prodcode",""+mPendingDetail.get(index).getAsString("sd_prodcode"));
        args.putString("prodsn",""+mPendingDetail.get(index).getAsString("sd_prodsn"));
        args.putDouble("sellamount",mPendingDetail.get(index).getAsDouble("sd_sellamount"));
        args.putInt("gift",mPendingDetail.get(index).getAsInteger("sd_gift"));
        args.putString("authcode",""+mPendingDetail.get(index).getAsString("sd_authcode"));
        args.putDouble("authdiscount",mPendingDetail.get(index).getAsDouble("sd_authdiscount"));
        return args;
    }

    /**
     * Hides the soft keyboard for the window holding v. Posting to the UI thread lets listeners
     * and popup code call it freely.
     */
    private void closeShoftInputModeFocus(final View v){
        getActivity().runOnUiThread(new Runnable(){
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });
    }

    /**
     * Caches the order id under a key per merchant and store, for example base key plus "_12_3"
     * for merchant 12 and store 3. An empty id is refused unless isRemove is true, in which case
     * the empty string is written to clear the cache.
     */
    private Boolean setOrderidShare(String buyno, Boolean isRemove){
        Boolean b       = false;
        if ( !isRemove && buyno.equals("") ) return b;
        SharedPreferenceUtil sp = new SharedPreferenceUtil(getActivity());
        Bundle loginInfo= UserAuth.getLoginInfo();
        String key      = SP_KEY_ORDERID +"_"+loginInfo.getInt("merchantid")+"_"+loginInfo.getInt("storeid");
        b      = sp.insert(key, buyno);
        return b;
    }

    /**
     * Reads the cached order id for the current merchant and store, with null as the default when
     * nothing is stored.
     */
    private String getOrderidShare(){
        SharedPreferenceUtil sp = new SharedPreferenceUtil(getActivity());
        Bundle loginInfo= UserAuth.getLoginInfo();
        String key      = SP_KEY_ORDERID +"_"+loginInfo.getInt("merchantid")+"_"+loginInfo.getInt("storeid");
        return sp.read(key,null);
    }

    /**
     * Releases the USB receiver when the printer is open, cancels a pending printer connection and
     * discards the current sale.
     */
    private void destroy(){
    	
    	if ((mPrinterSalesTicket!=null)&&(mPrinterSalesTicket.isOpenPrinter()))
    		mPrinterSalesTicket.destoryUsbDeviceBroadcastReceiver();
      
        removeDelayMessage(DELAYRUN_WHAT_CONNECTPRINTER);
        cancelSales();
    }

    @Override
    public void onDestroyView() {
        // The sale is discarded before the view is torn down, and the speech engine is stopped and
        // released afterwards.
        destroy();
        super.onDestroyView();
        if(textToSpeech != null){
        	textToSpeech.stop();
        	textToSpeech.shutdown();
        }
        System.gc();
    }

    /**
     * While products are listed, the old menu entry stays selected and a prompt asks whether to
     * drop the sale; confirm cancels it and switches to the new entry. With no products, the
     * switch happens straight away.
     */
    private void confirmDestroy(final OnLeftMenuListener.setMenuOnInterface menu,final int oldId,final int newId){
        if ( !isDestroy ){
            if ( !isFrgmentDestroy() ){
                menu.setMenuOn(oldId);
                mPrompt = new Prompt(getActivity(),vOrderCancel).setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
                    public void onClick(View v) {
                        cancelSales();
                        menu.setMenuOn(newId);
                    }
                }).setCloseButton(getResources().getString(R.string.close), null).setText(getResources().getString(R.string.sales_takeorder_nosale)).show();
            }else{
                menu.setMenuOn(newId);
            }
        }
    }

    /**
     * Called before another menu item replaces this fragment; asks for confirmation while products are listed.
     * @param menu
     * @param oldId
     * @param newId
     */
    @Override
    public void OnFrgmentDestroy(OnLeftMenuListener.setMenuOnInterface menu, int oldId, int newId) {
        if ( !isDestroy )   confirmDestroy(menu, oldId, newId);
        // The speech engine is stopped and shut down here as well as in onDestroyView.
        textToSpeech.stop();
    	textToSpeech.shutdown();
    	
    }

    @Override
    public Boolean isFrgmentDestroy() {
        // Reports true when there are no product rows, meaning the page can be left without losing
        // a sale.
        return vProductList == null || vProductList.getChildCount() <= 0 ? true : false;
    }

    @Override
    public void destroyTrigger() {
        // Lets the host discard the current sale without a prompt.
        if ( !isDestroy )   cancelSales();
    }

    /**
     * Shared click handler: each click first runs UserAuth.validToLogin and hides the keyboard,
     * then dispatches on the view id. The scan button opens CaptureActivity, whose result arrives
     * with SaleClass._RESULT_SCANNER.
     */
    private class Clicks implements View.OnClickListener{
        public void onClick(View v) {
            if ( isDestroy ) return;
            UserAuth.validToLogin(getActivity());
            closeShoftInputMode();
            switch (v.getId()) {
                case R.id.sales_account:
                    goAccount();
                    break;
                case R.id.sales_prodcode_search_btn:
                	
                	Intent intent= new Intent();
                	intent.setClass(getActivity(), CaptureActivity.class);
                	intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                	startActivityForResult(intent,SaleClass._RESULT_SCANNER);
                	
                    break;
                case R.id.sales_member_search_btn:      // search customer
                	if (mSaleClass!=null)
                	{
                		new ThreadTask(ASYNCTASK_KEY_QUERY_MEMBER,null);
                }
                    break;
                case R.id.sales_single_discount:
                    openSingleDiscountWindow();
                    break;
                case R.id.sales_pending:
                    // Pausing needs an order id. Without one, a prompt offers to fetch it; with
                    // one, the pending button is disabled while the save runs, which prevents a
                    // second submit, and is re-enabled only on failure.
                    String orderid  = vOrderid.getText().toString().trim();
                    if ( orderid == null || orderid.equals("") ){
                        mPrompt = new Prompt(getActivity(),vAccountBtn).setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
                            public void onClick(View v) {
                                mLoading = new Loading(getActivity(),vAccountBtn);
                                mLoading.setText("正在获取");
                                mLoading.show();
                                new ThreadTask(ASYNCTASK_KEY_ORDERID,null);
                            }
                        }).setCloseButton(getResources().getString(R.string.cancel), null)
                                .setText("获取销售单号失败，确认重新获取?")
                                .show();
                    }else {
                        setOrangeBtnClickable(vSpending,false);
                        mLoading = new Loading(getActivity(),vOrderDiscount);
                        mLoading.setText("正在挂单");
                        mLoading.show();
                        new ThreadTask(ASYNCTASK_KEY_SPENDING,null);
                    }
                    break;
                case R.id.sales_takeorder:
                    // Restoring a pending order replaces the current sale, so a listed sale must
                    // be confirmed away first.
                    if ( vProductList.getChildCount() > 0 ){
                        mPrompt = new Prompt(getActivity(),vTakeOrder).setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
                            public void onClick(View v) {
                                resetAccount(0,true);
                                getPendingOrder();
                            }
                        }).setCloseButton(getActivity().getResources().getString(R.string.close), null).setText(getResources().getString(R.string.sales_takeorder_nosale)).show();
                    } else {
                        getPendingOrder();
                    }
                    break;
                case R.id.sales_order_discount:
                    openOrderDiscountWindow();
                    break;
                case R.id.sales_order_cancel:
                    mPrompt = new Prompt(getActivity(),vOrderCancel).setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
                        public void onClick(View v) {
                            resetAccount(0,true);
                        }
                    }).setCloseButton(getResources().getString(R.string.close), null).setText("请确认是否要取消销售？").show();
                    break;
            }
        }
    }

    /**
     * Constructing a ThreadTask starts a worker thread for the keyed job, unless the fragment is
     * destroyed. The worker fills a ResultClass (result, mesg, args, doubleVal), and runOnUiThread
     * applies it to the views. Several tasks can run at once, and they share mSaleClass and the
     * fields they write.
     */
    private class ThreadTask {
        public ThreadTask(final int what, final Bundle args){
            if ( !isDestroy ){
                new Thread(new Runnable() {
                    public void run() {
                        if ( isDestroy ) return;
                        ResultClass rc   = new ResultClass();
                        rc.result   = true;
                        switch(what){
                            case ASYNCTASK_KEY_QUERY_CODE:      // query product
                                // A new product is refused when one more item would exceed the
                                // order's maximum count.
                                Boolean isMaxCount= mSaleClass != null && mSaleClass.isMaxCount(1);
                                rc.args = args;
                                if ( isMaxCount ) {
                                    rc.result   = false;
                                    rc.mesg = "单个订单销售数量已达到可销售最大商品数量，清结算后再继续销售。";
                                } else {
                                    double amount = args != null && args.containsKey("amount") ? args.getDouble("amount") : 1;
                                    boolean isAmount = args != null && args.containsKey("isamount") ? args.getBoolean("isamount") : true;
                                    mSaleClass.queryProductDetail(args.getString("prodcode"),args.getString("prodsn"),amount,isAmount);
                                    // When the code matches several products, mesg carries their
                                    // attribute JSON for the picker instead of an error; a single
                                    // match goes straight into the sale data.
                                    if ( mSaleClass.getProductsCount() > 1 ) {
                                        rc.mesg = SelectProductAttr.getAttrJson(mSaleClass.getProducts());
                                    } else {
                                        mSaleClass.putInSaleData(args.getString("prodsn"), amount, isAmount);
                                    }
                                }
                                break;
                            case ASYNCTASK_KEY_ACCOUNT: // account
                                // Recalculates the order total, discounts included, for
                                // resetAccount to display.
                                rc.doubleVal= mSaleClass.getAccount(true,false);
                                break;
                            case ASYNCTASK_KEY_ORDERID: // get order_id number
                                rc  = getOrderidFromNetwork();
                                rc.args = args;
                                break;
                            case ASYNCTASK_KEY_QUERY_MEMBER: // search member profile
                                String mesg = mSaleClass.searchMember(mSaleView.getMemberStr());
                                if ( mesg != null ) {
                                    rc.result   = false;
                                    rc.mesg = mesg;
                                } else {
                                    rc.mesg = "提取会员成功";
                                }
                                break;
                            case ASYNCTASK_KEY_SPENDING: // spending
                                rc  = pendingOrder();
                                break;
                            case ASYNCTASK_KEY_SPENDING_COUNT:
                                queryPendOrderCount();
                                break;
                            case ASYNCTASK_KEY_TAKE_PENDING:
                                mSaleClass.queryProductDetail(args);
                                break;
                        }
                        runOnUiThread(what, rc);
                    } // run method
                }).start();
            }
        }

        private void runOnUiThread(final int what,final ResultClass rc){
            if ( isDestroy) return;
            getActivity().runOnUiThread(new Runnable(){
                public void run() {
                    if ( isDestroy ) return;
                    // Any loading indicator is removed first, whichever task finished.
                    removeLoading();
                    switch (what) {
                        case ASYNCTASK_KEY_QUERY_CODE:
                            if (!rc.result) {
                                mPrompt = new Prompt(getActivity(),vAccountBtn).setSureButton(getResources().getString(R.string.confirm), null)
                                        .setText(rc.mesg).show();
                                // A refused lookup shows its reason and clears the code field so
                                // the next scan starts empty.
                                if ( mASP != null ) mASP.setTextNoWather("", false);
                            } else {
                                if ( mSaleClass.getProductsCount() > 1 ) {
                                    double amount = rc.args != null && rc.args.containsKey("amount") ? rc.args.getDouble("amount") : 1;
                                    boolean isAmount = rc.args != null && rc.args.containsKey("isamount") ? rc.args.getBoolean("isamount") : true;
                                    // The picker gets the typed code and an empty prodsn together
                                    // with the requested amount and mode.
                                    selectSnProduct(rc.mesg, mASP.getText(), "", amount, isAmount);
                                } else {
                                    ContentValues detail = mSaleClass.getDetail();
                                    if (isCanSale(detail)) { // product can be sold
                                        showProductDetail(detail);
                                        updateItemProduct(detail);
                                        new ThreadTask(ASYNCTASK_KEY_ACCOUNT, null);
                                    }else{
                                        if ( detail != null && detail.containsKey("pd_prodsn") ) {
                                            mSaleClass.removeProduct(detail.getAsString("pd_prodsn"));
                                        }
                                    }
                                }
                            }
                            break;
                        case ASYNCTASK_KEY_ACCOUNT:
                            resetAccount(rc.doubleVal,false);
                            break;
                        case ASYNCTASK_KEY_ORDERID:
                            if ( rc.result ) {
                                // The order id is kept both as text, which goAccount and
                                // pendingOrder read, and as the view's tag.
                                vOrderid.setTag(rc.mesg);
                                vOrderid.setText(rc.mesg);
                                if ( rc.args != null && rc.args.getBoolean("go_account") ){
                                    goAccount();
                                }
                            } else if ( rc.args != null && rc.args.getBoolean("show_result")){
                                mPrompt = new Prompt(getActivity(),vAccountBtn).setSureButton(getResources().getString(R.string.confirm), null).setText(rc.mesg).show();
                            } else {
                                showTips(rc.mesg);
                            }
                            break;
                        case ASYNCTASK_KEY_QUERY_MEMBER:  // search member
                            if ( rc.result ) {
                                // A found member changes the member discount, so the total is
                                // recalculated before the member details are shown.
                                new ThreadTask(ASYNCTASK_KEY_ACCOUNT, null);  // reload member discount
                                setMemberInfo();
                            }
                            if ( mSaleView != null ) {
                                mSaleView.setView(vMemberSearchBtn);
                                mSaleView.searchMemberResult(rc);
                            }
                            break;
                        case ASYNCTASK_KEY_SPENDING:    // spending result
                            if ( rc.result ){
                                showTips(rc.mesg);
                                // After a successful pause, the cached id is emptied and a fresh
                                // one fetched. The sale is cleared and take-order is enabled
                                // because a paused order now exists.
                                resetOrderid();
                                resetAccount(0,true);
                                setOrangeBtnClickable(vTakeOrder,true);
                                mPauseOrder = "";  // reset
                            } else {
                                setOrangeBtnClickable(vSpending,true);  // enable pending button
                                mPrompt = new Prompt(getActivity(),vOrderCancel).setSureButton(getResources().getString(R.string.close), null).setText(rc.mesg).show();
                            }
                            break;
                        case ASYNCTASK_KEY_SPENDING_COUNT:      // pending order count
                            if ( mPendingCount > 0 ) {
                                setOrangeBtnClickable(vTakeOrder,true);
                            } else {
                                setOrangeBtnClickable(vTakeOrder,false);
                            }
                            break;
                        // Shows the restored product and its member, then requests the next detail
                        // row. When none is left, the index goes back to 0 and the stored details
                        // are cleared.
                        case ASYNCTASK_KEY_TAKE_PENDING:
                            if ( mSaleClass.getDetail().size() > 0 ) {
                                showProductDetail(mSaleClass.getDetail());
                                updateItemProduct(mSaleClass.getDetail());
                                new ThreadTask(ASYNCTASK_KEY_ACCOUNT, null);
                                setMemberInfo();  // set member info
                                if ( mSaleView != null && mSaleClass != null && mSaleClass.getMemberInfo() != null ){
                                    Bundle memInfo = mSaleClass.getMemberInfo();
                                    if ( memInfo.containsKey("mm_mobile") ){
                                        mSaleView.setMemberNoWatcher(memInfo.getString("mm_mobile"),false);
                                    }
                                }
                            }
                            mTakePendingIndex ++;
                            Bundle args = getArgsBundle(mTakePendingIndex);
                            if ( args != null ) {
                                new ThreadTask(ASYNCTASK_KEY_TAKE_PENDING,args);
                            } else {
                                mTakePendingIndex = 0;
                                if ( mPendingDetail != null ) mPendingDetail.clear();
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
     * A plain pick passes a null prodsn, leaving SaleClass to resolve the product from its code.
     */
    @Override
    public void onAutoSearchProductItemSelected(String prodcode) {
        if ( !isDestroy ) {
            closeShoftInputMode();
            getProductByProdcode(prodcode, null);
        }
    }

    /**
     * For balance codes: when the parser's isW() is true, the code from getW() is searched as a
     * normal pick. Otherwise the parser supplies either an amount (getDN) in count mode or a fee
     * (getDE), chosen by isN(). Without a parser, the amount is 1 in count mode.
     */
    @Override
    public void onAutoSearchElebalanceProductItemSelected(String prodcode) {
        if ( isDestroy || getActivity() == null ) return;
        closeShoftInputMode();
        if ( mParseStoreElebalance!=null && mParseStoreElebalance.isW() ){
            onAutoSearchProductItemSelected(mParseStoreElebalance.getW());
        }else {
            double amount = mParseStoreElebalance != null ? mParseStoreElebalance.getDN() : 1;
            double fee = mParseStoreElebalance != null ? mParseStoreElebalance.getDE() : 0;
            Boolean isAmount = mParseStoreElebalance != null ? mParseStoreElebalance.isN() : true;
            getProductByProdcode(prodcode, null, isAmount ? amount : fee, isAmount);
        }
    }

    @Override
    public void onAutoSearchProductItemSelected(String prodcode, String prodsn) {
        if ( !isDestroy ) {
            closeShoftInputMode();
            getProductByProdcode(prodcode, prodsn);
        }
    }

    @Override
    public void onAutoSearchProductTextChange(String text) {}

    @Override
    public void onAutoSearchNoProduct(String prodcode) {}

    @Override
    public void onAutoSearchProductError(String mesg) {}

    /**
     * Clears the displayed and cached order id, then fetches a new one. With the cache emptied,
     * getOrderidFromNetwork asks the server.
     */
    private void resetOrderid(){
        vOrderid.setText("");
        vOrderid.setTag(null);
        setOrderidShare("",true);
        new ThreadTask(ASYNCTASK_KEY_ORDERID,null);
    }

    /**
     * After a successful checkout, a new order id is fetched and the displayed total is spoken.
     */
    public void onSetOrderid(BasicActivity.ResultClass rc) {
        if ( !isDestroy && rc.result ) {
            resetOrderid();
            mySpeak();
        }
    }

    /**
     * A failed order shows its message; a successful one reconnects the printer.
     */
    public void onOrderResult(BasicActivity.ResultClass rc) {
        if ( !isDestroy ) {
            if ( !rc.result ) {
                mPrompt = new Prompt(getActivity(), vAccountBtn).setSureButton(getResources().getString(R.string.confirm), null)
                        .setText(rc.mesg).show();
            } else  {
                contentPrinter();
            }
        }
    }

    /**
     * When the settled sale was a restored pending order, the pending count is refreshed before
     * the screen is cleared for the next sale.
     */
    public void onAccountResult(BasicActivity.ResultClass rc) {
        if ( !isDestroy && rc.result ) {
            if ( mPauseOrder != null && !mPauseOrder.equals("") ) {
                new ThreadTask(ASYNCTASK_KEY_SPENDING_COUNT, null);
            }
            resetAccount(0,true);
        }
    }

    // reset Member
    @Override
    public void onMemberListener(ResultClass rc) {
        // Result code 1 clears the member display and recalculates the total without the member
        // discount.
        if ( !isDestroy && rc.result ) {
            if ( rc.what == 1 ) {
                removeMemberInfo();
                new ThreadTask(ASYNCTASK_KEY_ACCOUNT, null);
            }
        }
    }

    @Override
    public void onSingleDiscountListener(ResultClass rc) {
        if ( !isDestroy && rc.result ) {
            // Codes 2 and 3 both refresh the row of the prodsn carried in rc.mesg and recalculate
            // the total.
            if ( rc.what == 2 ) { // remove modify single discount
                updateItemProduct(mSaleClass.getSaleData(rc.mesg));
                new ThreadTask(ASYNCTASK_KEY_ACCOUNT,null);
            } else if ( rc.what == 3 ){
                updateItemProduct(mSaleClass.getSaleData(rc.mesg));
                new ThreadTask(ASYNCTASK_KEY_ACCOUNT,null);
            }
        }
    }
    /**
     * Turns one digit into the spoken tenths (type 0) or hundredths (other types) word. A
     * non-integer counts as "0", which gives an empty string, and 1 and 2 have their own spoken
     * forms.
     */
    private String getSpeakStr(String num,int type){
    	if (!ValidData.validInt(num))   num = "0";
    	if ( type == 0 ) {
	     	if (num.equals("0"))
	        { 
	     		return "";   
	    	} 
	     	else  if(num.equals("1"))
	        	{
	        		return "一角";
	        	}
	     	else if (num.equals("2"))
	     	{
	     		return "两角";
	     	}
	     	else
	     		return num+"角";
    	}else{     
	        if (num.equals("0"))
	        { 
	     		return "";   
	    	}
	        else if (num.equals("1"))
	        {
	        	return "一分";
	        }
	        else if (num.equals("2"))
	        {
	        	return "两分";
	       	} 
	        else   return num+"分";
       }
    }
    /**
     * Announces the displayed total. 23.45 splits into 23 and 0.45, formatted as "0.45", whose
     * characters at positions 2 and 3 give the tenths and hundredths digits 4 and 5. A whole part
     * of 0 is dropped and 2 has its own spoken form. Nothing new is queued while the engine is
     * speaking. The sentence is spoken only when the saved "MySetting" preference is "0"; any
     * other value flushes with empty text.
     */
    private void mySpeak(){
    	String value = getActivity().getSharedPreferences("Leshou_Chain.SpeakStting", Context.MODE_PRIVATE).getString("MySetting","");
        String money = vAccountPrice.getText().toString().trim();
        if (ValidData.validPrice(money)){
			Double meneyDouble = Double.valueOf(money);
            double mendyBig=Math.floor(meneyDouble);
            double meneySmall=DoubleMethod.sub(meneyDouble, mendyBig);
			meneyInt=new DecimalFormat("0").format(mendyBig);
			String smallStr = new DecimalFormat("0.00").format(meneySmall);
			 jiao=getSpeakStr(smallStr.substring(2, 3),0);
			 fen=getSpeakStr(smallStr.substring(3,4),1);
		}
		if (meneyInt.equals("0"))
		{
			meneyInt="";
		}
		else if (meneyInt.equals("2"))
		{ meneyInt="两元";}
		else
		{meneyInt=meneyInt+"元";}
		
		if (textToSpeech != null && !textToSpeech.isSpeaking()) {
			textToSpeech.setSpeechRate(1.0f);	
			textToSpeech.setPitch(1.0f);
			if (value.equals("0")){
				
				textToSpeech.speak("您本次消费"+meneyInt+jiao+fen, TextToSpeech.QUEUE_FLUSH, null);
			}
			else {
				
				textToSpeech.speak("", TextToSpeech.QUEUE_FLUSH, null);
			}
			
		}
    }
    /**
     *  adapter 
     */
    public class ListAdapter extends BaseAdapter{

        private LayoutInflater mInflater;
        private Context mContext;

        public ListAdapter(Context context) {
            mContext    = context;
            mInflater   = LayoutInflater.from(mContext);
        }

        @Override public int getCount() {return 0;}
        @Override public Object getItem(int position) {return null;}
        @Override public long getItemId(int position) {return 0;}
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if ( isDestroy ) return convertView;
            ViewHolder holder ;
            if ( convertView == null ) {
                holder   = new ViewHolder();
                convertView = mInflater.inflate(R.layout.purchase_item, null);
                holder.vProdcode    = (TextView)convertView.findViewById(R.id.purchaseItem_prodcode);
                holder.vStorename   = (TextView)convertView.findViewById(R.id.purchaseItem_storename);
                holder.vProdname    = (TextView)convertView.findViewById(R.id.purchaseItem_prodname);
                holder.vBuyprice    = (TextView)convertView.findViewById(R.id.purchaseItem_buyprice);
                holder.vCount       = (TextView)convertView.findViewById(R.id.purchaseItem_count);
                holder.vRemove      = (Button)convertView.findViewById(R.id.purchaseItem_remove);
                convertView.setTag(holder);
            } else {
                holder   = (ViewHolder)convertView.getTag();
            }
            return convertView;
        }

        public final class ViewHolder{
            public TextView vProdcode;
            public TextView vStorename;
            public TextView vProdname;
            public TextView vBuyprice;
            public TextView vCount;
            public Button vRemove;
        }
    }
  }
