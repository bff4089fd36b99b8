/*
 * Lists stored product barcodes in a searchable list and prints them as labels. After the view is
 * built, a Handler delay loads every row from the local database on an AsyncTask, then tries 1500
 * ms later to open the printer configured through PrinterSalesTicket, offering the setup page when
 * that fails. Typing or scanning a code stores it in the search field's tag and reruns the query;
 * each result replaces mList, which the adapter renders and whose bc_checked flags drive
 * selection. Printing runs on a plain thread: each 8- or 13-digit code is sent to a web service
 * that returns an encoded image, which SmartPrinter writes and prints. isDestroy, set in
 * onDestroy, is checked throughout so late messages, tasks and threads stop touching the page.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.R;
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.NetworkUtils;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.PageFunction;
import com.solritro.food.pages.lib.PrinterSalesTicket;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.lib.SmartPrinter;
import com.solritro.food.pages.sql.Barcodes;
import com.solritro.food.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class BarcodePrint extends BasicFragment implements OnClickListener{
	/**
	 * Label origin passed both to SetParams when the port opens and to WriteBmp for every barcode
	 * image, so the two stay aligned.
	 */
	private static final int printX = 20;
	private static final int printY = 40;
    
	/**
	 * Message codes for mDelay; ASYNCTASK_KEY_SEARCH (5) is also posted as a message code by the
	 * search delays, so the three values handled in initHandler must stay distinct.
	 */
	private static final int DELAYRUN_WHAT_QUERYLIST = 0;
	private static final int DELAYRUN_WHAT_CONNECTPRINTER = 1;
	
	/**
	 * Task keys passed to asyncTask and echoed back in the result Bundle under "what" so
	 * onPostExecute knows which query ran.
	 */
	private static final int ASYNCTASK_KEY_QUERYLIST = 0;
	private static final int ASYNCTASK_KEY_SEARCH = 5;
	
	private static final int DELAYRUN_TIME_CONNECTPRINTER = 1500;
	/**
	 * Pause after a print run before the UI is told the outcome; each label that gets an image
	 * adds a further 2000 ms in sendPrintBarcode.
	 */
	public static final int DELAYRUN_TIME_PRINTBARCODE = 1000;

	/**
	 * Request codes for startActivityForResult, told apart in onActivityResult.
	 */
	public static final int _RESULT_SCANNER = 0;
	public static final int _SET_PRINTER = 1;

	private Button barcodePrint_btn_search;
	private Button barcodePrint_btn_printSelect;
	private Button barcodePrint_btn_printAll;
	private EditText barcodePrint_edit_search;
	private EditText barcodePrint_edit_print_num;
	private ListView barcodePrint_list;
    private RelativeLayout lProgress;
    
    private TextWatcher mProductWather;
	private MyAdapter mAdater;
	
	/**
	 * Count of rows ticked since the list was last loaded; raised and lowered by the row
	 * checkboxes and reset to 0 by notifyProductChange, it only decides whether print-selected is
	 * enabled.
	 */
	private int mSelectNum = 0;
	
	/**
	 * Rows the adapter shows and the print loops read; each ContentValues may hold bc_prodcode,
	 * bc_prodname, pb_attrval1 to pb_attrval3 and the bc_checked flag written by the row checkbox.
	 */
	private List<ContentValues> mList = new ArrayList<ContentValues>();
	/**
	 * Written by the background query and copied into mList only in onPostExecute, so the list the
	 * adapter reads changes on the UI thread.
	 */
	private List<ContentValues> mLoadedList = null;
	/**
	 * Kept between connection attempts so connectPrinter reuses an open port; null until a
	 * supported model is configured.
	 */
	private SmartPrinter mSmartPrinter = null;
	
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	  }
	  
	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container,
	      Bundle savedInstanceState) {
	    return inflater.inflate(R.layout.barcode_print, container, false);
	 }
	  
	  /**
	   * Views must be found before the Handler's messages use them, and the progress panel is
	   * shown before the delayed load replaces it with the list.
	   */
	  @Override
	  public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    initView();
		initHandler();
	    showProgress();
	    setQueryListDelayMessage();
	 }
	  
	private void initView() {
		lProgress = (RelativeLayout)getActivity().findViewById(R.id.barcodeList_progress);
		barcodePrint_edit_search = (EditText)getActivity().findViewById(R.id.barcodePrint_edit_search);
		barcodePrint_edit_search.selectAll();
		barcodePrint_edit_search.setFocusable(true);
		barcodePrint_edit_search.setFocusableInTouchMode(true);
		barcodePrint_edit_search.requestFocus();
		barcodePrint_btn_search = (Button)getActivity().findViewById(R.id.barcodePrint_btn_search);
		barcodePrint_edit_print_num = (EditText)getActivity().findViewById(R.id.barcodePrint_edit_print_num);
		barcodePrint_btn_printSelect = (Button)getActivity().findViewById(R.id.barcodePrint_btn_printSelect);
		barcodePrint_btn_printAll = (Button)getActivity().findViewById(R.id.barcodePrint_btn_printAll);
		barcodePrint_list = (ListView)getActivity().findViewById(R.id.barcodePrint_list);
		barcodePrint_edit_search.setFocusable(true);
		barcodePrint_edit_search.setFocusableInTouchMode(true);
		barcodePrint_edit_search.requestFocus();	
		
		// These listeners point at the empty onClick below; notifyProductChange replaces them with
		// Clicks once the first load finishes, so clicks before then are not acted on.
		barcodePrint_btn_printSelect.setOnClickListener(this);
		barcodePrint_btn_printAll.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
	}
	
	private void showProgress() {
		lProgress.setVisibility(View.VISIBLE);
		barcodePrint_list.setVisibility(View.GONE);
	}
	
	/**
	 * The first load is posted 500 ms later rather than run at once.
	 */
	private void setQueryListDelayMessage() {
		setDelayMessage(DELAYRUN_WHAT_QUERYLIST, 500);
	}
	
	/**
	 * Used when trimming changed the typed text, as with scanner input; the shorter 500 ms wait.
	 */
	private void setQueryCodeDelayMessage() {
		setDelayMessage(ASYNCTASK_KEY_SEARCH, 500);
	}
	
	/**
	 * Used for ordinary typing, waiting 1000 ms; afterTextChanged removes any pending search
	 * first, so only the latest edit triggers a query.
	 */
	private void setQueryCodeDelayMessages() {
		setDelayMessage(ASYNCTASK_KEY_SEARCH, 1000);
	}
	
	@SuppressLint("HandlerLeak")
	private void initHandler() {
		// Runs on the UI thread; returns early after onDestroy so messages queued earlier neither
		// start tasks nor open the printer.
		mDelay = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (isDestroy) return;
				switch(msg.what){
				case DELAYRUN_WHAT_QUERYLIST:
					new asyncTask().execute(ASYNCTASK_KEY_QUERYLIST);
					// The printer connection is scheduled from here, so it starts 1500 ms after
					// the list load has been launched.
					setConnectPrinterDelayMessage();
					break;
				case DELAYRUN_WHAT_CONNECTPRINTER:
					if (!connectPrinter()) {
						// Key 3 is the same one closeWarnPrinter(3) clears from the "don't prompt"
						// button, so that choice silences this dialog.
						if (UserAuth.isWarnPrinter(3))
							askSettingPrinter();
					}
					break;
				case ASYNCTASK_KEY_SEARCH:
					new asyncTask().execute(ASYNCTASK_KEY_SEARCH);
					break;
				}
			}
		};
	}
	
	/**
	 * Runs on the asyncTask worker thread; opens a DatabaseHelper, reads every barcode row into
	 * mLoadedList and releases the helper before returning.
	 */
	private void queryProductDetail() {
		DatabaseHelper dh = getDh();
		mLoadedList = Barcodes.queryAll(dh.getDb());
		dbDestory(dh);
	}
	
	/**
	 * Searches by the field's tag, not its visible text; the watcher and the scanner result set
	 * the tag before any search starts.
	 */
	private void searchBarcodes() {
		DatabaseHelper dh = getDh();
		mLoadedList = Barcodes.queryLikeProdcode(dh.getDb(), (String) barcodePrint_edit_search.getTag());
		dbDestory(dh);
	}
	
	private void setConnectPrinterDelayMessage() {
		setDelayMessage(DELAYRUN_WHAT_CONNECTPRINTER, DELAYRUN_TIME_CONNECTPRINTER);
	}
	
    private Boolean connectPrinter(){
    	// An already open port is reused, so repeated calls from the handler and from
    	// onActivityResult do not reopen it.
    	if (mSmartPrinter != null && mSmartPrinter.IsOpen()) {
    		return true;
    	}
		String[] printer = PrinterSalesTicket.getPrinterInfo(getActivity());
		if (printer != null && printer.length >=2) {//printer[0] 型号 printer[1] ip
			// Only the two listed models, compared ignoring case, get a SmartPrinter; any other
			// model or fewer than two entries returns false and leads to the setup prompt.
			if (printer[0].equalsIgnoreCase("gp3120tl") || printer[0].equalsIgnoreCase("gp3120tn")){
				mSmartPrinter = new SmartPrinter(getActivity().getApplicationContext(), printer[1], printer[0]);
				// Entries 2 and 3 are optional; InitDevice is called only when both parse as
				// integers, otherwise it is skipped.
				if (printer != null && printer.length >= 4 &&
					ValidData.validInt(""+printer[2]) && ValidData.validInt(""+printer[3])) {
					mSmartPrinter.InitDevice(Integer.valueOf(""+printer[2]), Integer.valueOf(""+printer[3]));
				}
				mSmartPrinter.OpenPort();
				if (mSmartPrinter.IsOpen())	mSmartPrinter.SetParams(printX, printY, 30, 20, 30, 3);
				// The result is whether OpenPort succeeded; a port that failed stays in
				// mSmartPrinter and is tried again on the next call.
				return mSmartPrinter.IsOpen();
			} 
		}
		return false;
    }
	
	private void askSettingPrinter() {
		// The sure button opens WindowActivity on the PrinterSetting page with "result" set, and
		// its answer returns to onActivityResult under _SET_PRINTER.
		mPrompt = new Prompt(getActivity(), barcodePrint_btn_printAll).setSureButton(getResources().getString(R.string.sales_settingprinter), new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), WindowActivity.class);
				intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "PrinterSetting");
				intent.putExtra("result", true);
				startActivityForResult(intent, _SET_PRINTER);	
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		}).setNeverButton(getResources().getString(R.string.donot_prompt), new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UserAuth.closeWarnPrinter(3);
			}
			
		}).setCloseButton(getResources().getString(R.string.close), null)
		.setText(getResources().getString(R.string.sales_ask_settingprinter)).show();
	}
    
    /**
     * Blocking wait, called only from worker threads (asyncTask and the print threads), never from
     * the UI thread; an interruption just ends the wait early.
     */
    private void sleeps(int millis) {
    	try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }

	private void hideProgress() {
		barcodePrint_list.setVisibility(View.VISIBLE);
		lProgress.setVisibility(View.GONE);
	}
	
	/**
	 * Creates the adapter once; later loads only swap mList and notify, since getCount reads mList
	 * directly.
	 */
	private void setListAdapter() {
		if (mAdater == null) {
			mAdater = new MyAdapter();
			barcodePrint_list.setAdapter(mAdater);
		}		
	}
	
	private void notifyProductChange() {
		// Runs after each load or search; after destruction the views may be gone, so it stops
		// here.
		if (isDestroy) return;
		setListAdapter();
		mAdater.notifyDataSetChanged();
		// mProductWather is set by searchBarcodeChange, so this block runs only on the first
		// completed load: the buttons switch to Clicks and the search watcher is attached.
		if (mProductWather == null) {
			barcodePrint_btn_search.setOnClickListener(new Clicks());
			barcodePrint_btn_printAll.setOnClickListener(new Clicks());
			barcodePrint_btn_printSelect.setOnClickListener(new Clicks());
			searchBarcodeChange();
		}
		// Every new list starts with print-selected disabled and mSelectNum at 0; an empty or null
		// result shows the no-order tip and disables both print buttons.
		if (mList != null && mList.size() > 0) {
			barcodePrint_btn_printAll.setEnabled(true);
			barcodePrint_btn_printSelect.setEnabled(false);
			mSelectNum = 0;
		} else {
			showTips(getResources().getString(R.string.wholeSaleNew_no_order));
			barcodePrint_btn_printAll.setEnabled(false);
			barcodePrint_btn_printSelect.setEnabled(false);
			mSelectNum = 0;
		}
	}
	
	private void searchBarcodeChange() {
		mProductWather = new TextWatcher() {
			
	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        }
	        
	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count,
	                int after) {
	        }
	        
	        @Override
	        public void afterTextChanged(Editable s) {
	        	// Cancels a pending search so only the latest edit is queried.
	        	removeDelayMessage(ASYNCTASK_KEY_SEARCH);
	        	String prod = "" + s;
	        	// Whitespace is trimmed from both ends; when that changes non-empty text, as with
	        	// a code followed by a line break, the input is treated as a finished scan.
	        	String dest = ("" + prod.trim().replace("\\n", "").replace("\\r", ""));
	        	if (!dest.isEmpty() && !prod.equals(dest)) {
	        		// The cleaned code goes through PageFunction.getAllBarcode and is stored as
	        		// both tag and text; setText calls this watcher again with the cleaned text,
	        		// which then takes the typing branch below.
	        		dest = PageFunction.getAllBarcode(dest);
	        		barcodePrint_edit_search.setTag(dest);
	        		barcodePrint_edit_search.setText(dest);
	        		// Selecting the whole code lets the next scan overwrite it.
	        		Selection.selectAll(barcodePrint_edit_search.getText());
		            setQueryCodeDelayMessage();
		            closeShoftInputMode();
	    			return;
	        	}	        	
	        	// Clearing the field drops the search tag and reloads the full list at once, with
	        	// the progress panel shown.
	        	if (dest.isEmpty()) {
	        		barcodePrint_edit_search.setTag(null);
	        		reLoadPage();
	        	} else if (!isDestroy && !dest.isEmpty()) {
	        		barcodePrint_edit_search.setTag(prod);
	        		setQueryCodeDelayMessages();
	        	}
	        }
	    };
	    
	    barcodePrint_edit_search.addTextChangedListener(mProductWather);
	}
    
	private void reLoadPage() {
		showProgress();
		new asyncTask().execute(ASYNCTASK_KEY_QUERYLIST);
	}
	
	/**
	 * Checked before the confirm dialog: the list must have rows on screen, the copy count must be
	 * an integer not starting with "0" (so "3" passes, "0" and "03" fail), and a network
	 * connection is needed because each label image is fetched over HTTP.
	 */
	private Boolean isPrint() {
		Boolean rs = true;
		if (barcodePrint_list == null || barcodePrint_list.getChildCount() <= 0) {
			return false;
		}
		String printNum = barcodePrint_edit_print_num.getText().toString().trim();
		if (!ValidData.validInt(printNum) || printNum.indexOf("0")==0) {
			showTips(getResources().getString(R.string.barcodeSetup_error_printnum));
			return false;
		}
		if (!NetworkUtils.isConnectInternet(getActivity())) {
			showTips(getResources().getString(R.string.network_error));
			return false;
		}
		return rs;
	}
	
	/**
	 * Runs on a worker thread after the confirm dialog; the copy count is read from the field
	 * again here and applied to every label.
	 */
	private void startPrintBarcodes(Boolean isAll) {
		if (isDestroy || barcodePrint_list == null) return;
		int len = mList != null ? mList.size() : 0;
		int select = 0;
		int suc = 0;
		int count = Integer.valueOf("" + barcodePrint_edit_print_num.getText().toString().trim());
		for (int i=0; i<len;i++) {
			if (isDestroy) break;
			// A row counts as selected only when bc_checked is present and true; with isAll every
			// row is sent.
			Boolean isChecked = (mList.get(i).containsKey("bc_checked") && mList.get(i).getAsBoolean("bc_checked"));
			if (!isAll && !isChecked) continue;
			// select counts rows attempted and suc those printed; for three checked rows where one
			// code has 12 digits, select is 3 and suc at most 2.
			select ++;
			String prodcode = "";
			if (mList.get(i).containsKey("bc_prodcode"))
				prodcode = "" + mList.get(i).getAsString("bc_prodcode");
			if (sendPrintBarcode(prodcode, count))	suc ++;
		}
		// Partial success shows no tip; only a select of 0 or a suc of 0 is reported after this
		// pause.
		sleeps(DELAYRUN_TIME_PRINTBARCODE);
		final int select_ = select;
		final int suc_ = suc;
		if (!isDestroy) {
		getActivity().runOnUiThread(new Runnable(){

			@Override
			public void run() {
				removeLoading();
				if (select_ == 0) {
					showTips(getResources().getString(R.string.barcodeList_no_select));
				}
				else if (suc_ == 0) {
					showTips(getResources().getString(R.string.barcodeSetup_print_fail));
				}
			 }});
		  }
	}
	
	/**
	 * Sends one label and waits; true only when the code has 8 or 13 digits, the image service
	 * returns a non-empty encoding, the port is open and DoPrint returns zero or more.
	 */
	private Boolean sendPrintBarcode(String prodcode, int count) {
		if (isDestroy) return false;
		if (!(prodcode.length() == 13 || prodcode.length() == 8)) {
			return false;
		}
		if (!ValidData.validDigits(prodcode)) {
			return false;
		}
		String imageEncode = getBarcodeImage(prodcode);
		if (imageEncode != null && !imageEncode.equals("")) {
			if (mSmartPrinter == null || !mSmartPrinter.IsOpen()) {
				return false;
			}
			Boolean rs = false;
			mSmartPrinter.WriteBmp(printX, printY, imageEncode);
			// When isHejie() is true the image is written but DoPrint is not called, so rs stays
			// false.
			if (!mSmartPrinter.isHejie()) {
				int result = mSmartPrinter.DoPrint(count);
				// resetData follows each DoPrint, before the next label is written.
				mSmartPrinter.resetData();
				if (result>=0) rs = true;
			}
			// Fixed 2000 ms pause after each label that got an image, printed or not, so n such
			// labels take at least 2n seconds plus the final 1000 ms.
			sleeps(2000);
			return rs;
		}
		return false;
	}
	
	/**
	 * Appends the check digit to a 7- or 12-digit code, giving an EAN-8 or EAN-13 code. Counting
	 * from the last digit, the last digit and every second one before it are added into even with
	 * weight 3, the others into odd with weight 1. For example, "690123456789" gives odd = 26 and even = 34, so sum = 34*3
	 * + 26 = 128. The last digit is 8, so 10 - 8 = 2 and the result is "6901234567892".
	 */
	public static String getWholeBarcode(String barcode) {
		// Every character must be a digit, or Integer.valueOf throws NumberFormatException.
		int length = barcode.length();
		int odd = 0;//偶数位和
		int even = 0;//奇数位和
		
		for(int i=0;i<length;i++){
			if((length - i)%2 == 0){
				odd += Integer.valueOf(barcode.substring(i, i+1));
			}else{
				even += Integer.valueOf(barcode.substring(i, i+1));
			}
		}
		
		int sum = even*3+odd;
		String sumStr = ""+sum;
		String lastNum = sumStr.substring(sumStr.length() -1, sumStr.length());
		int int_lastNum = Integer.valueOf(lastNum);
		// When the sum already ends in 0, 10 - 0 gives 10 and the check digit becomes 0: "1234567"
		// gives odd = 12 and even = 16, sum 60, so the result is "12345670".
		int wholeNum = 10 - int_lastNum;
		return barcode+(wholeNum>=10 ? 0 : wholeNum);
	}
	
	/**
	 * Posts the code and its length to the URL in Ini through HttpConnect and returns the "mesg"
	 * field of the JSON reply, which WriteBmp takes as the image; a reply body that is null or
	 * reads "null" gives null.
	 */
	private String getBarcodeImage(String barcode) {
		if (!(barcode.length() == 13 || barcode.length() == 8)) return null;
		List<NameValuePair> params = Function.getBarcodeImageNameValuePare(barcode, barcode.length());
		String url = Ini._API_LESHUA_ORDER_URL;
		String str[] = HttpConnect.httpClientPost(url, params);
		if (str[0] != "0" && !(""+str[1]).trim().replace("null", "").equals("")) {
			Bundle rs = JsonParser.parseHttpRes(str[1]);
			return "" + rs.getString("mesg");
		}
		return null;
	}
	
	@SuppressLint("NewApi")
	private void setDeleteSelectButtonBg() {
		if (mSelectNum > 0) {
			barcodePrint_btn_printSelect.setEnabled(true);
		} else {
			barcodePrint_btn_printSelect.setEnabled(false);
		}
	}
	
	/**
	 * Runs a database query off the UI thread; params[0] picks the query, and onPostExecute on the
	 * UI thread swaps the result into mList.
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {

		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true); 
			// After destruction the bundle carries no "what"; onPostExecute also returns early on
			// isDestroy.
			if (isDestroy) return bundle; 
			switch (params[0]) {
			case ASYNCTASK_KEY_QUERYLIST:
				bundle.putInt("what",ASYNCTASK_KEY_QUERYLIST); 
				queryProductDetail();
				break;
			case ASYNCTASK_KEY_SEARCH:
				bundle.putInt("what", ASYNCTASK_KEY_SEARCH);
				// A search waits another 500 ms on the worker before querying.
				sleeps(500);
				searchBarcodes();
				break;
			}
			return bundle;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Bundle res) {
			if (isDestroy) return;
			removeLoading();
			hideProgress();
			int what = -1;
			if (res.containsKey("what")) {
				what = res.getInt("what"); 
			}
			switch (what) {
			case ASYNCTASK_KEY_QUERYLIST:
				// A full load also sets print-all from the list size, matching what
				// notifyProductChange has just set.
				mList = mLoadedList;
				notifyProductChange();
				if (mList.size() > 0) {
					barcodePrint_btn_printAll.setEnabled(true);
				} else {
					barcodePrint_btn_printAll.setEnabled(false);
				}
				break;
			case ASYNCTASK_KEY_SEARCH:
				mList = mLoadedList;
				notifyProductChange();
				break;
			}
		}
	}
	
	/**
	 * Installed by notifyProductChange after the first load; every click first closes any loading
	 * dialog and the soft keyboard.
	 */
	private class Clicks implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (isDestroy) return;
			removeLoading();
			closeShoftInputMode();
			switch(v.getId()){
			case R.id.barcodePrint_btn_search:
				Intent intent = new Intent();
				intent.setClass(getActivity(),CaptureActivity.class);
				// The scanned value comes back through onActivityResult under _RESULT_SCANNER.
				startActivityForResult(intent, _RESULT_SCANNER);
				break;
			case R.id.barcodePrint_btn_printSelect:
				if (isPrint()) {
					// Printing starts only after the user confirms; the work runs on a new thread
					// because it sleeps and makes HTTP calls, and startPrintBarcodes posts its
					// outcome back with runOnUiThread.
					mPrompt = new Prompt(getActivity(), barcodePrint_btn_printAll).setSureButton(getResources().getString(R.string.confirm), new OnClickListener() {
						@Override
						public void onClick(View v) {
							//Start Loading
							mLoading = new Loading(getActivity(), barcodePrint_btn_printAll);
							mLoading.setText(getResources().getString(R.string.barcodeSetup_printting));
							mLoading.show();
							new Thread(){
								public void run() {
									startPrintBarcodes(false);
								}
							}.start();
						}
					}).setCloseButton(getResources().getString(R.string.close), null)
					.setText(getResources().getString(R.string.barcodeSetup_confirm_print_select)).show();
				}
				break;
			case R.id.barcodePrint_btn_printAll:
				if (isPrint()) {
					// Same flow as print-selected, but isAll is true so every row is sent
					// regardless of bc_checked.
					mPrompt = new Prompt(getActivity(), barcodePrint_btn_printAll).setSureButton(getResources().getString(R.string.confirm), new OnClickListener() {
						@Override
						public void onClick(View v) {
							//Start Loading
							mLoading = new Loading(getActivity(), barcodePrint_btn_printAll);
							mLoading.setText(getResources().getString(R.string.barcodeSetup_printting));
							mLoading.show();
							new Thread(){
								public void run() {
									startPrintBarcodes(true);
								}
							}.start();
						}
					}).setCloseButton(getResources().getString(R.string.close), null)
					.setText(getResources().getString(R.string.barcodeSetup_confirm_print_all)).show();
				}
				break;
			}
		}
		
	}
	
	/**
	 * Binds mList rows to barcode_print_list views; getItem returns the position itself, so the
	 * code reads rows from mList directly.
	 */
	private class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {		
			return mList != null ? mList.size() : 0;			
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Row views are recycled: the holder is built once per inflated view and kept in its
			// tag, and each bind below resets every field.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.barcode_print_list, null);
				holder.barcodePrintList_btn__print = (Button)convertView.findViewById(R.id.barcodePrintList_btn__print);
				holder.barcodePrintList_cb_select = (CheckBox)convertView.findViewById(R.id.barcodePrintList_cb_select);
				holder.barcodePrintList_cb_code = (TextView)convertView.findViewById(R.id.barcodePrintList_cb_code);
				holder.barcodePrintList_tv_code = (TextView)convertView.findViewById(R.id.barcodePrintList_tv_code);
				holder.barcodePrintList_tv_code_title1 = (TextView)convertView.findViewById(R.id.barcodePrintList_tv_code_title1);
				holder.barcodePrintList_tv_code_title2 = (TextView)convertView.findViewById(R.id.barcodePrintList_tv_code_title2);
				holder.barcodePrintList_tv_code_title3 = (TextView)convertView.findViewById(R.id.barcodePrintList_tv_code_title3);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ContentValues cv = mList.get(position);
			holder.barcodePrintList_tv_code_title1.setText(cv.getAsString("pb_attrval1") != null ? cv.getAsString("pb_attrval1") : "--");
			holder.barcodePrintList_tv_code_title2.setText(cv.getAsString("pb_attrval2") != null ? cv.getAsString("pb_attrval2") : "--");
			holder.barcodePrintList_tv_code_title3.setText(cv.getAsString("pb_attrval3") != null ? cv.getAsString("pb_attrval3") : "--");
			String prodname = (cv.containsKey("bc_prodname") ? cv.getAsString("bc_prodname").toString().trim() : "--");
			// The box is cleared first and re-ticked only from bc_checked, because a recycled view
			// may still show the previous row's state.
			holder.barcodePrintList_cb_select.setChecked(false);
			if (prodname.equals("")) {
				
			}				
			// A row without bc_prodcode shows "--", which sendPrintBarcode rejects for its length.
			String prodcode = (cv.containsKey("bc_prodcode") ? cv.getAsString("bc_prodcode").toString().trim() : "--");
			holder.barcodePrintList_cb_code.setText("" + prodcode);
			holder.barcodePrintList_tv_code.setText("" + prodcode);
			// The position is stored in the tags so the click listener finds its row in mList.
			holder.barcodePrintList_cb_code.setTag(position);
			holder.barcodePrintList_cb_select.setTag(position);
			if (cv.containsKey("bc_checked") && cv.getAsBoolean("bc_checked")) {
				holder.barcodePrintList_cb_select.setChecked(true);
			}
			holder.barcodePrintList_cb_select.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v.getTag() != null) {
						int position = (Integer)v.getTag();
						// The bounds check covers a tag from before mList was replaced by a
						// shorter list; the tick is stored in the row, so it survives recycling
						// and is read by startPrintBarcodes.
						if (position>=0 && position<mList.size()){
							mList.get(position).put("bc_checked",((CheckBox)v).isChecked());
							mSelectNum += ((CheckBox)v).isChecked() ? 1 : -1;
							setDeleteSelectButtonBg();
						}
					}
				}
			});			
			// The row's own print button prints one copy of its code, ignoring the count field,
			// after confirmation and a network check; only failure shows a tip.
			holder.barcodePrintList_btn__print.setTag("" + prodcode);
			holder.barcodePrintList_btn__print.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final String rowProdcode = (String) v.getTag();
					mPrompt = new Prompt(getActivity(), barcodePrint_btn_printAll).setSureButton(getResources().getString(R.string.confirm), new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!NetworkUtils.isConnectInternet(getActivity())) {
								showTips(getResources().getString(R.string.network_error));
								return;
							}
							//Start Loading
							mLoading = new Loading(getActivity(), barcodePrint_btn_printAll);
							mLoading.setText(getResources().getString(R.string.barcodeSetup_printting));
							mLoading.show();
							new Thread(){
								public void run() {
									final Boolean print = sendPrintBarcode(rowProdcode, 1);
									if (!isDestroy) {
										getActivity().runOnUiThread(new Runnable() {
											@Override
											public void run() {
												removeLoading();
												if (!print) showTips(getResources().getString(R.string.barcodeSetup_print_fail));
											}});
									}
								}
							}.start();
						}
					}).setCloseButton(getResources().getString(R.string.close), null)
					.setText(getResources().getString(R.string.barcodeSetup_confirm_print)).show();
				}
			});
			return convertView;
		}
		
		/**
		 * Holds one row's child views so getView looks them up once per inflated view.
		 */
		public final class ViewHolder {
			TextView barcodePrintList_cb_code;
			TextView barcodePrintList_tv_code;
			CheckBox barcodePrintList_cb_select;
			Button barcodePrintList_btn__print;
			TextView barcodePrintList_tv_code_title1;
			TextView barcodePrintList_tv_code_title2;
			TextView barcodePrintList_tv_code_title3;
		}
	}
	
	@Override
	public void onDestroy() {
		// The label printer's USB receiver goes with the page, and the delayed messages (the
		// printer connection among them) that arrive later are ignored.
		if (mSmartPrinter != null) mSmartPrinter.destoryUsbDeviceBroadcastReceiver();
		isDestroy = true;
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled printer setup or scanning is ignored.
		if (resultCode==Activity.RESULT_CANCELED) return;
		// Printer setup reports success through the "result" extra; only then is the connection
		// retried, with the same warning rule as the delayed first attempt.
		if (requestCode == _SET_PRINTER) {
			Boolean result = false;
			if (data.getExtras().containsKey("result")) result = data.getExtras().getBoolean("result");
			if (result) {
				if (!connectPrinter()) {
					if (UserAuth.isWarnPrinter(3))
						askSettingPrinter();
				}
			}
		}
		// A scanned code becomes the search tag and is queried at once without the typing delay;
		// the visible field text is left unchanged.
		if (requestCode == _RESULT_SCANNER) {
			String value="";
			if (data.hasExtra("value")) value = data.getStringExtra("value").toString().trim();
	    	if (value.length() > 0) {
	    		barcodePrint_edit_search.setTag(value);
	    		new asyncTask().execute(ASYNCTASK_KEY_SEARCH);
	    	}
		}
	}
}
