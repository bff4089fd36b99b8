/*
 * Builds and submits a stock-transfer request from the logged-in store to another store the user
 * picks. On start it reuses an order number cached in shared preferences for this merchant and
 * store, or requests a new one if the cached one is missing or not from today. The user picks the
 * outgoing shop in a SelectShops fragment and adds or edits product rows in a TransferNewInput
 * fragment. Both report back through setResults, which fills mList with one ContentValues per row
 * and arrayList with the rows' serial numbers. Confirming runs saveTransferNew on an AsyncTask; on
 * success the cached number is cleared and the host activity finishes with RESULT_OK. Every async
 * step checks isDestroy so that results arriving after the view is destroyed are dropped.
 */
package com.solritro.food.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solritro.food.R;
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.SharedPreferenceUtil;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.Prompt;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosted in a WindowActivity and driven by its top bar: the confirm action submits the transfer
 * and the back action closes the activity.
 */
public class TransferNew extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener{
	public static final String TAG = "TransferNew";
	/**
	 * Used both as the prefix of the shared-preference key for the cached order number and as the
	 * boolean key in the bundle returned to the caller on success.
	 */
	public static final String PARAMS_COMPLETE_NEW = "com.solritro.food.pages.TransferNew";
	public static final String SP_KEY_ORDERID = "com.solritro.food.pages.TransferNew";
	/**
	 * Task key passed to asyncTask.execute; it selects the submit branch in doInBackground and
	 * again in onPostExecute.
	 */
	private static final int ASYNCTASK_KEY_NEW = 2;

	public static int PAGE_WIDTH = 615;

	private LinearLayout lProgress;
	private TextView vApplyShop;
	private EditText vApplyOutshop;
	private ListView vList;
	private Button vNext;
	private LinearLayout transfer_new_title;

	/** 行列表数据集合 */
	private List<ContentValues> mList;
	/**
	 * Created lazily by setListAdapter on the first row change, not in initView.
	 */
	private ListAdapter mAdater;
	/**
	 * Result of the last submission, written on the background thread in doInBackground and read
	 * on the UI thread in onPostExecute.
	 */
	private ResultClass rcs;

	/**
	 * Serial numbers of the rows added so far, passed to TransferNewInput as "ArrayListCode";
	 * appending a new row adds one entry and deleting a row removes the first matching entry.
	 */
	private ArrayList<String> arrayList;

	/**
	 * Maximum total quantity allowed from the chosen outgoing shop, set from the SelectShops
	 * result; it stays 0 until a shop is chosen.
	 */
	private int mOutLimitAccount;
	/**
	 * Order number sent as PP_ORDERID; the worker thread in getBuyNoFromNetwork and the UI
	 * callback in setBuyNo both write it, and a successful submit resets it to null.
	 */
	private String mOrderid = "";
	private String  mOutStoreName;

	/**
	 * Sets up mDelay so any message that arrives after the view is destroyed returns immediately.
	 */
	private void initDelay(){
		mDelay = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(isDestroy) return;
				int what = msg.what;
			};
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.transfer_new, container, false);
	}

	/**
	 * isDestroy is reset before initView and setBuyNo because both check it; the views are bound
	 * before the order-number fetch starts.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		initDelay();
		initView();
		setBuyNo();
	}
	
	/**
	 * Runs only when the user is logged in. getBuyNoFromNetwork does blocking I/O, so it runs on a
	 * plain thread and the outcome is posted back with runOnUiThread. isDestroy is checked before
	 * the fetch, after it and again on the UI thread, so a screen closed in between ignores the
	 * result. On success mOrderid takes the number; on failure the message is shown as a tip.
	 */
	private void setBuyNo(){
		if(UserAuth.validLogin()){
			new Thread(new Runnable() {
				@Override
				public void run() {
					if(isDestroy) return ;
					final ResultClass rc = getBuyNoFromNetwork();
					if(isDestroy) return ;
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(isDestroy) return ;
							if(rc.result){
								mOrderid = rc.mesg;
							}else{
								showTips(rc.mesg);
							}
						}
					});
				}
			}).start();
		}
	}
	
	/**
	 * Returns a ResultClass whose mesg holds the order number on success and the error text on
	 * failure. A cached number is reused only if it starts with today's date string from
	 * Function.getDateTime(2,null); otherwise the "getBatchNum" call is made with a signed GET and
	 * the new number is cached.
	 */
	private ResultClass getBuyNoFromNetwork(){
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = "销售单号成功";
		
		// This also sets mOrderid directly from the worker thread, before the UI callback assigns
		// it again.
		mOrderid = getBuyNoShare();
		String date = Function.getDateTime(2,null);
		// A missing preference gives null, and a number from an earlier day fails the index-0
		// check; either case makes a new request.
		if(mOrderid ==null  || mOrderid.indexOf(date)!=0){
			Bundle userAuthLogin = UserAuth.getLoginInfo();
			JSONObject obj = new JSONObject();
			int versioncode = Function.getVersionCode(getActivity());
			String versionname = Function.getVersionName(getActivity());
			String json = null;
			try {
				obj.put("appversion",versioncode+"_"+versionname);
				obj.put("appos", "android_pad_food");
				obj.put("oper", userAuthLogin.getString("user"));
				obj.put("deviceid", userAuthLogin.getString("deviceid"));
				obj.put("OS_MERCHANTID", userAuthLogin.getInt("merchantid"));
				obj.put("OS_STOREID", userAuthLogin.getInt("storeid"));
				obj.put("OS_TYPE", "buyno");
				json = obj.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(json != null){
				String appfun = "getBatchNum";
				// The signature is computed over the raw JSON, and only afterwards is the JSON
				// URL-encoded for the query string.
				String sign = Function.getSign(appfun, json);
				try {
					json = URLEncoder.encode(json, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				String url = Function.getHttpGetUrl(appfun, Ini._API_SERVER_CHAIN, json, sign);
				String[] result = HttpConnect.httpClientGet(url);
				// If the view was destroyed during the request, rc comes back still marked
				// successful, and setBuyNo's own isDestroy checks discard it.
				if(isDestroy) return rc;
				// result[0] holds the connection status as text, with "1" meaning connected, and
				// result[1] holds the response body.
				if(Integer.valueOf(result[0])!=1){
					rc.result = false;
					rc.mesg = "获取盘点单号失败(连接失败)";
				}else{
					// On state 1 the server message is the new order number, which is cached so
					// later screens on the same day reuse it.
					Bundle http = JsonParser.parseHttpRes(result[1]);
					if(http.getInt("state")==1){
						rc.mesg = http.getString("mesg");
						setBuyNoShare(rc.mesg,false);
					}else{
						rc.result = false;
						rc.mesg =  http.getString("mesg");
						// An empty server message is replaced by a fixed error text so the tip is
						// never blank.
						rc.mesg = rc.mesg.equals("")?"获取盘点单号失败,数据格式错误.":rc.mesg;
					}
				}
			}else{
				rc.result = false;
				rc.mesg = "获取盘点单号失败(数据解析异常)";
			}
		}else{
			// The reused number is returned in mesg so the caller assigns it to mOrderid like a
			// fresh one.
			rc.mesg = mOrderid;
		}
		return rc;
	}
	
	/**
	 * The key is the prefix plus merchant id and store id, so each store keeps its own cached
	 * number; the result is null when nothing has been stored.
	 */
	private String getBuyNoShare(){
		SharedPreferenceUtil sp = new SharedPreferenceUtil(getActivity());
		Bundle userAuthLogin = UserAuth.getLoginInfo();
		String key = PARAMS_COMPLETE_NEW+"_"+userAuthLogin.getInt("merchantid")+"_"+userAuthLogin.getInt("storeid");
		return sp.read(key, null);
	}
	
	/**
	 * With deleteFlag false an empty value is refused and false is returned. With deleteFlag true
	 * an empty string is written, which is how a used number is cleared after a successful submit.
	 */
	private Boolean setBuyNoShare(String value,Boolean deleteFlag){
		boolean result ;
		if(deleteFlag==false && value.equals("")){
			result =false;
		}else{
			SharedPreferenceUtil sp = new SharedPreferenceUtil(getActivity());
			Bundle userAuthLogin = UserAuth.getLoginInfo();
			String key = PARAMS_COMPLETE_NEW+"_"+userAuthLogin.getInt("merchantid")+"_"+userAuthLogin.getInt("storeid");
			result = sp.insert(key, value);
		}
		return result;
	}
	

	/**
	 * The apply-shop view's tag holds the store id as an Integer, which later code reads back as
	 * the in-shop id.
	 */
	private void initView(){
		lProgress = (LinearLayout) getActivity().findViewById(R.id.transferNew_progress);
		vApplyShop = (TextView) getActivity().findViewById(R.id.transferNew_applyshop);
		vApplyOutshop = (EditText) getActivity().findViewById(R.id.transferNew_outshop);
		vList = (ListView) getActivity().findViewById(R.id.transferNew_list);
		vNext = (Button) getActivity().findViewById(R.id.transferNew_next);
		transfer_new_title = (LinearLayout) getActivity().findViewById(R.id.transfer_new_title);
		hideTransferTitle();
		Bundle userAuthLogin = UserAuth.getLoginInfo();
		if(userAuthLogin!=null && userAuthLogin.size()>0){
			vApplyShop.setText(""+userAuthLogin.getString("storename"));
			vApplyShop.setTag(userAuthLogin.getInt("storeid"));
		}
		// Each view gets its own Clicks instance; onClick tells the two apart by view id.
		vApplyOutshop.setOnClickListener(new Clicks());
		vNext.setOnClickListener(new Clicks());
		onTitle();
	}

	/**
	 * The list header and delete hint are shown only while at least one row exists: setResults
	 * shows them and the long-click delete hides them again.
	 */
	private void showTransferTitle(){
		transfer_new_title.setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.transferNew_tips_delete).setVisibility(View.VISIBLE);
	}

	private void hideTransferTitle(){
		transfer_new_title.setVisibility(View.GONE);
		getActivity().findViewById(R.id.transferNew_tips_delete).setVisibility(View.GONE);
	}

	private void hideProgress(){
		lProgress.setVisibility(View.GONE);
		vList.setVisibility(View.VISIBLE);
	}

	/**
	 * Creates the adapter only once; later calls just reuse it.
	 */
	private void setListAdapter(){
		if(isDestroy) return;
		if(mAdater==null){
			mAdater = new ListAdapter(getActivity());
			vList.setAdapter(mAdater);
		}
	}

	/**
	 * Goes through setListAdapter so the first row added also attaches the adapter before the
	 * refresh.
	 */
	private void notifyListChange(){
		if(isDestroy) return;
		setListAdapter();
		mAdater.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Keeps the keyboard hidden on entry and resizes the layout when it opens.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	/**
	 * Runs on the AsyncTask's background thread. It builds a header with the user, store and order
	 * number, then one prod item per row, each naming the chosen outgoing shop from
	 * vApplyOutshop's tag. The request is sent only when the JSON was built and the summed
	 * quantity does not exceed mOutLimitAccount. The returned mesg is the success text or a reason
	 * prefixed with a fixed failure word.
	 */
	private ResultClass saveTransferNew(){
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = getResources().getString(R.string.sales_pay_success);
		String tipsWord = "调货失败";

		Bundle userAuthLogin = UserAuth.getLoginInfo();
		JSONObject obj = new JSONObject();
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		int totalNum = 0;
		String json = null;
		try {
			obj.put("APPVERSION",versioncode+"_"+versionname);
			obj.put("APPOS", "android_pad_food");
			obj.put("OPER", userAuthLogin.getString("user"));
			obj.put("DEVICEID", userAuthLogin.getString("deviceid"));
			obj.put("PP_MERCHANTID", userAuthLogin.getInt("merchantid"));
			obj.put("PP_STOREID", userAuthLogin.getInt("storeid"));
			obj.put("PP_ORDERID", mOrderid);
			obj.put("PP_TYPE", 6);
			obj.put("PP_APPLYUSER", userAuthLogin.getString("user"));
			obj.put("PP_APPLY_STOREID", userAuthLogin.getInt("storeid"));
			obj.put("PP_APPLY_STORENAME", userAuthLogin.getString("storename"));
			JSONArray array = new JSONArray();
			int listLen = mList.size();
			for(int i=0; i<listLen; i++){
				ContentValues cv = mList.get(i);
				JSONObject prodItem = new JSONObject();
				Double pk_amount = cv.getAsDouble("pk_amount");
				// The compound assignment narrows to int at each step: amounts 1.5 and 2.5 give
				// (int)(0+1.5)=1, then (int)(1+2.5)=3, so totalNum is 3.
				totalNum += pk_amount;
				prodItem.put("PP_PRODCODE", ""+cv.getAsString("pk_prodcode"));
				prodItem.put("PP_PRODSN", ""+cv.getAsString("pk_prodsn"));
				prodItem.put("PP_PRODNAME", ""+cv.getAsString("pk_prodname"));
				prodItem.put("PP_AMOUNT", pk_amount);
				// The tag is an Integer set in setResults; it is turned into a string and parsed
				// back here.
				prodItem.put("PP_PREPARE_STOREID", Integer.valueOf(TransferNew.this.vApplyOutshop.getTag().toString()));
				prodItem.put("PP_PREPARE_STORENAME", mOutStoreName);
				prodItem.put("PP_PREPAREUSER", "");
				array.put(prodItem);
			}
			obj.put("prod", array);
			json = obj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("TransferNew", "TransferNew JSONException");
		} catch (NullPointerException np){
			System.out.println("TransferNew->NullPointerException "+np.getMessage());
		}catch (IllegalStateException is){
			System.out.println("TransferNew->IllegalStateException "+is.getMessage());
		}

		// Example: with a limit of 10 and rows of 4 and 7, totalNum is 11, so no request is sent
		// and the message quotes the limit of 10.
		if(json!=null && totalNum<=mOutLimitAccount){
			String appfun = "applyGoods";
			String sign = Function.getSign(appfun, json);
			try {
				json = URLEncoder.encode(json,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String url = Function.getHttpGetUrl(appfun, Ini._API_SERVER_CHAIN, json, sign);
			String[] result = HttpConnect.httpClientGet(url);
			if(isDestroy) return rc;
			if(Integer.valueOf(result[0])!=1){
				rc.result = false;
				rc.mesg = tipsWord+"：连接服务器失败。";
			}else{
				Bundle http = JsonParser.parseHttpRes(result[1]);
				if(http.getInt("state")==1){
					rc.mesg = http.getString("mesg");
				}else{
					rc.result = false;
					rc.mesg = http.getString("mesg");
					rc.mesg = tipsWord+"："+(rc.mesg.equals("")?"数据格式错误":rc.mesg);
				}
			}
		}else{
			// When the total exceeds the limit, that message is chosen even if the JSON also
			// failed to build.
			if(totalNum>mOutLimitAccount){
				rc.result = false;
				rc.mesg = tipsWord+"：调拨数量超过店铺限制最大可调拨商品数 "+mOutLimitAccount+" 件。";
			}else{
				rc.result = false;
				rc.mesg = tipsWord+"：数据解析异常。";
			}
		}
		return rc;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(isDestroy) return;
		if (resultCode == Activity.RESULT_CANCELED) {
		}
	}

	/**
	 * isDestroy is set first so pending threads, the AsyncTask and adapter callbacks all bail out;
	 * then both row lists are emptied.
	 */
	@Override
	public void onDestroyView() {
		isDestroy = true;
		if(mList!=null){
			mList.clear();
		}
		if(arrayList!=null){
			arrayList.clear();
		}
		super.onDestroyView();
	}

	/******************Action bottons********************************/
	@Override
	public void onBackClick() {
		// Closes the host activity without a result and plays the slide-out animation.
		if(isDestroy) return;
		getActivity().finish();
		getActivity().overridePendingTransition(0,R.anim.goout_right);
	}

	/**
	 * Needs at least one row; otherwise only a notice is shown. Choosing confirm shows a loading
	 * overlay and starts asyncTask with the submit key; choosing cancel just closes the prompt.
	 */
	@Override
	public void onConfirmClick() {
		if(isDestroy) return;
		closeShoftInputMode();
		if(mList!=null && mList.size()>0){
			mPrompt = new Prompt(getActivity(),vNext)
			.setSureButton(getResources().getString(R.string.confirm), new OnClickListener() {
				@Override
				public void onClick(View v) {
					mLoading = new Loading(getActivity(),vNext);
					mLoading.setText("正在提交");
					mLoading.show();
					new asyncTask().execute(ASYNCTASK_KEY_NEW);
				}
			}).setCloseButton(getResources().getString(R.string.cancel), null)
			.setText("请确认是否要新建调货单？")
			.show();
		}else{
			mPrompt = new Prompt(getActivity(),vList)
          .setSureButton(getResources().getString(R.string.close), null)
          .setText("请先增加商品")
			.show();
		}
	}

	@Override
	public void onFinishClick() {

	}

	@Override
	public void onCloseClick() {

	}

	@Override
	public void onTitle() {
		if(isDestroy) return;
		((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.transferNew_title));
	}

	@Override
	public String getClassName() {
		return TAG;
	}

	/**
	 * Receives results from child fragments and dispatches on the CLASS_REPLACE_KEY value. For
	 * SelectShops, an id of 0 or less or a blank name is ignored silently, and a shop equal to the
	 * applying shop is rejected with a tip. Otherwise the name, transfer limit and id are stored,
	 * and the id goes in the outshop view's tag.
	 */
	@Override
	public void setResults(Bundle bundle) {
		if(isDestroy) return;
		String from = bundle.getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY");
		if(from.equals("SelectShops")){
			int outShopid = bundle.getInt("com.solritro.food.pages.SelectShops.KEY");
			String outShopName = bundle.getString("com.solritro.food.pages.SelectShops.NAME").trim();
			if(outShopid<=0 || outShopName.equals("")) return;
			int inShopid = Integer.valueOf(vApplyShop.getTag().toString());
			if(inShopid==outShopid){
      	showTips("不能选择和申请店铺一样的店铺");
      	return;
			}
			mOutStoreName = outShopName;
			mOutLimitAccount = bundle.getInt("com.solritro.food.pages.SelectShops.PARAMS_TRANSFER_AMOUNT");
			int tag_outid = outShopid;
			vApplyOutshop.setTag(tag_outid);
			vApplyOutshop.setText(mOutStoreName);
		}
		// A POSITION inside the list edits that row in place, because cv is the same object held
		// in mList. Any other value appends a new row and records its serial. Example: with 2
		// rows, position 1 edits the second row, while a missing key gives -1 and appends a third.
		if(from.equals("TransferNewInput")){
			if(mList==null) mList = new ArrayList<ContentValues>();
			if(arrayList==null) arrayList = new ArrayList<String>();
			int position = -1;
			if(bundle.containsKey("com.solritro.food.pages.transferNewInput.POSITION")){
				position = bundle.getInt("com.solritro.food.pages.transferNewInput.POSITION");
			}

			ContentValues cv =new ContentValues();
			if((position>=0 && position<mList.size())){
				cv = mList.get(position);
			}else{
				arrayList.add(bundle.getString("com.solritro.food.pages.transferNewInput.PRODSN"));
				mList.add(cv);
			}
			
			cv.put("pk_prodcode", bundle.getString("com.solritro.food.pages.transferNewInput.PRODCODE"));
			cv.put("pk_prodsn", bundle.getString("com.solritro.food.pages.transferNewInput.PRODSN"));
			cv.put("pk_prodname", bundle.getString("com.solritro.food.pages.transferNewInput.PRODNAME"));
			cv.put("pk_amount", bundle.getDouble("com.solritro.food.pages.transferNewInput.COUNT"));
			// pk_outshop and pk_prepare_storename both take the STORE value, and the address is
			// read under a SelectShops key.
			cv.put("pk_outshop",bundle.getString("com.solritro.food.pages.transferNewInput.STORE"));
			cv.put("pk_prepare_storename", bundle.getString("com.solritro.food.pages.transferNewInput.STORE"));
			cv.put("pk_outshopaddress", bundle.getString("com.solritro.food.pages.SelectShops.STOREADDRESS"));
			cv.put("pk_outshopid", bundle.getInt("com.solritro.food.pages.transferNewInput.STOREID"));
			cv.put("pp_reserve", bundle.getDouble("com.solritro.food.pages.transferNewInput.RESERVE"));
			if(mList!=null && mList.size()>0){
				showTransferTitle();
			}
			notifyListChange();
		}
	}

	/**
	 * Runs one background job chosen by the key in params[0]. The job's result goes into the rcs
	 * field, and the returned bundle carries only which job ran under "what".
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle>{
		/**
		 * If the view was already destroyed, the bundle has no "what", so onPostExecute matches no
		 * case.
		 */
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);
			if(isDestroy) return bundle;
			switch (params[0]) {
			case ASYNCTASK_KEY_NEW:
				rcs = saveTransferNew();
				bundle.putInt("what", ASYNCTASK_KEY_NEW);
				break;
			}
			return bundle;
		}

		@Override
		protected void onProgressUpdate(Integer... params) {
		}

		/**
		 * The loading overlay is removed before the outcome is shown, whether it succeeded or
		 * failed.
		 */
		@Override
		protected void onPostExecute(Bundle result) {
			if(isDestroy) return;
			removeLoading();
			hideProgress();
			int what = -1;
			if(result.containsKey("what")){
				what = result.getInt("what");
			}
			switch (what) {
			case ASYNCTASK_KEY_NEW:
				// On success the rows and order number are cleared, and so are PickingInit's
				// stored order id and this store's cached number. A new number is then requested,
				// the activity gets RESULT_OK with PARAMS_COMPLETE_NEW set to true, and it
				// finishes.
				if(rcs.result){
					if(TransferNew.this.mList!=null && TransferNew.this.mList.size()>0){
						TransferNew.this.mList.clear();
					}
					mOrderid = null;
					PickingInit.setOrderidShare(getActivity().getApplicationContext(), "", true);
					showTips("新建调货单成功");
					Bundle bundle = new Bundle();
					bundle.putBoolean(TransferNew.PARAMS_COMPLETE_NEW, true);
					setBuyNoShare("", true);
					setBuyNo();
					Intent intent = new Intent();
					intent.putExtra("bundle", bundle);
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
					getActivity().overridePendingTransition(0,R.anim.goout_right);
				}else{
					mPrompt = new Prompt(getActivity(),vNext)
									.setSureButton(getResources().getString(R.string.close), null)
									.setText(rcs.mesg)
									.show();
				}
				break;
			}
		}
	}

	/**
	 * Opens the child fragments. An existing SelectShops or TransferNewInput in the WindowActivity
	 * is shown as it is, without new arguments. The next button needs an outgoing shop chosen
	 * first, and a new input fragment gets the existing serials, the in-shop id and the out-shop
	 * id.
	 */
	private class Clicks implements OnClickListener{
		@Override
		public void onClick(View v) {
			if(isDestroy) return;
			Fragment fragment ;
			Bundle bundle =new Bundle();
			switch (v.getId()) {
        case R.id.transferNew_outshop:
        	closeShoftInputMode();
        	if(((WindowActivity) getActivity()).hasFragment("SelectShops")){
        		fragment = ((WindowActivity) getActivity()).getFragment("SelectShops");
        	}else{
        		bundle.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", getClassName());
        		bundle.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectShops");
        		bundle.putBoolean("isTransferNew", true);
        		bundle.putBoolean("com.solritro.food.pages.SelectShops.PARAMS_SHOW_ALL",false);
        		bundle.putString("com.solritro.food.pages.SelectShops.REQID", "outshop");
        		fragment = new SelectShops();
        		fragment.setArguments(bundle);
        	}
        	((WindowActivity) getActivity()).showFragment(fragment, false);
        break;
        case R.id.transferNew_next:
        	closeShoftInputMode();
        	if(TransferNew.this.vApplyOutshop.getTag()==null){
        		mPrompt = new Prompt(getActivity(),vNext)
        				.setSureButton(getResources().getString(R.string.close), null)
        				.setText("请先选择配出店铺")
        				.show();
        		return;
        	}
        	if(((WindowActivity) getActivity()).hasFragment("TransferNewInput")){
        		fragment = ((WindowActivity) getActivity()).getFragment("TransferNewInput");
        	}else{
        		bundle.putStringArrayList("ArrayListCode",arrayList);
        		bundle.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", TAG);
        		bundle.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "TransferNewInput");
        		bundle.putInt("com.solritro.food.pages.transferNewInput.INSHOP", (Integer) TransferNew.this.vApplyShop.getTag());
        		bundle.putInt("com.solritro.food.pages.transferNewInput.STOREID", TransferNew.this.vApplyOutshop.getTag()!=null?(Integer) TransferNew.this.vApplyOutshop.getTag():0);
        		fragment = new TransferNewInput();
        		fragment.setArguments(bundle);
        	}
        	((WindowActivity) getActivity()).showFragment(fragment, false);
        break;
			}
		}
	}

	/**
	 * listview适配器
	 */
	public class ListAdapter extends BaseAdapter{
		/**
		 * Inflates one transfer_new_item layout per row that has no recycled view.
		 */
		private LayoutInflater mInflater;
		private Context mContext;

		public ListAdapter(Context context){
			this.mContext = context;
			this.mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return mList!=null? mList.size():0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Binds one row from mList and reuses views through the ViewHolder stored in the view's
		 * tag. The click handlers are attached again on every bind so they capture the current
		 * position and row values.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(isDestroy) return convertView;
			if(mList==null) return convertView;
			ViewHolder holder = null;
			if(convertView == null){
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.transfer_new_item, null);
				holder.vProdcode = (TextView) convertView.findViewById(R.id.transferNewItem_prodcode);
				holder.vProdname = (TextView) convertView.findViewById(R.id.transferNewItem_prodname);
				holder.vCount  = (TextView) convertView.findViewById(R.id.transferNewItem_count);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			final ContentValues cv = mList.get(position);
			String prodcode = ""+cv.getAsString("pk_prodcode");
			holder.vProdcode.setText(prodcode);
			// The row code's tag is set only when the code is not blank.
			if(!cv.getAsString("pk_prodcode").trim().equals("")){
				holder.vProdcode.setTag(cv.getAsString("pk_prodcode"));
			}

			holder.vProdname.setText(""+cv.getAsString("pk_prodname"));
			double count = cv.getAsDouble("pk_amount");
			holder.vCount.setText(Function.getFormatAmount(count));

			// The handlers go on the parent of the code text view, so a tap anywhere on that
			// layout counts.
			LinearLayout viewParent = (LinearLayout) holder.vProdcode.getParent();
			viewParent.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", TAG);
	      	bundle.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "TransferNewInput");
	      	// Sending POSITION makes setResults overwrite this row instead of appending a new one.
	      	bundle.putInt("com.solritro.food.pages.transferNewInput.POSITION", position);
	      	bundle.putInt("com.solritro.food.pages.transferNewInput.INSHOP", (Integer) TransferNew.this.vApplyShop.getTag());
	      	bundle.putString("com.solritro.food.pages.transferNewInput.PRODCODE", ""+cv.getAsString("pk_prodcode"));
	      	bundle.putString("com.solritro.food.pages.transferNewInput.PRODSN", ""+cv.getAsString("pk_prodsn"));
	      	bundle.putString("com.solritro.food.pages.transferNewInput.PRODNAME", ""+cv.getAsString("pk_prodname"));
	      	bundle.putDouble("com.solritro.food.pages.transferNewInput.COUNT", cv.getAsDouble("pk_amount"));
	      	bundle.putString("com.solritro.food.pages.transferNewInput.STORE", ""+cv.getAsString("pk_outshop"));
	      	bundle.putInt("com.solritro.food.pages.transferNewInput.STOREID", cv.getAsInteger("pk_outshopid"));
	      	bundle.putString("com.solritro.food.pages.SelectShops.STOREADDRESS",""+cv.getAsString("pk_outshopaddress"));
	      	// -1 is sent when the row has no reserve value.
	      	if(cv.containsKey("pp_reserve")){
	      		bundle.putDouble("com.solritro.food.pages.transferNewInput.RESERVE", cv.getAsDouble("pp_reserve"));
	      	}else{
	      		bundle.putDouble("com.solritro.food.pages.transferNewInput.RESERVE", -1);
	      	}
	      	bundle.putBoolean("com.solritro.food.pages.transferNewInput.EDIT", true);
       		Fragment fragment = new TransferNewInput();
       		fragment.setArguments(bundle);
       		((WindowActivity) getActivity()).showFragment(fragment, false);
				}
			});

			// Returns true to consume the long press so the normal click does not also fire. The
			// row is deleted only after the user confirms.
			viewParent.setOnLongClickListener(new OnLongClickListener() {
	  		@Override
	  		public boolean onLongClick(View arg0) {
	  			mPrompt = new Prompt(getActivity(),vNext)
	  							.setSureButton(getResources().getString(R.string.confirm), new OnClickListener() {
	  								@Override
	  								public void onClick(View v) {
	  									// Deletion runs on the UI thread and then reports the
	  									// outcome. The row is removed by index only
	  									// if the index is still within the list.
	  									new Runnable(){
	  										@Override
	  										public void run() {
	  											if(isDestroy == null) return;
	  											if(getActivity()==null) return;
	  											String prodsn = "";
	  											Boolean delete = true;
	  											// Checks that the position is still inside the list,
	  											// since rows may have been removed since this view
	  											// was bound.
	  											if(mList!=null && position<mList.size()){
	  												prodsn = mList.get(position).getAsString("pk_prodsn");
	  												TransferNew.this.mList.remove(position);
	  											}else{
	  												delete = false;
	  											}
	  											// Only the first serial equal to the deleted row's
	  											// serial is removed, so a duplicate serial keeps its
	  											// other entry.
	  											if((!prodsn.equals("")) && delete &&(arrayList!=null)){
	  												for(int i=0;i<arrayList.size();i++){
	  													if(prodsn.equals(arrayList.get(i))){
	  														arrayList.remove(i);
	  														break;
	  													}
	  												}
	  											}
	  											if(isDestroy) return ;
	  											final boolean isDelete = delete;
	  											getActivity().runOnUiThread(new Runnable() {
	  												@Override
	  												public void run() {
	  													if(isDestroy) return;
	  													if(isDelete){
	  														showTips("删除成功");
	  	  											notifyDataSetChanged();
	  	  											// Hides the header and delete hint once the last row
	  	  											// is gone.
	  	  											if(mList.size()<1){
	  	  												hideTransferTitle();
	  	  											}
	  	  										}else{
	  	  											mPrompt = new Prompt(getActivity(),vNext)
	  	  															.setSureButton(getResources().getString(R.string.confirm), null)
	  	  															.setText("删除失败")
	  	  															.show();
	  	  										}
	  												}
	  											});
	  										}
	  									}.run();
	  								}
	  							}).setCloseButton(getResources().getString(R.string.cancel), null)
	  							.setText("请确认是否要删除？")
	  							.show();
	  		    return true;
	  			}
	  		});
			return convertView;
		}

		/**
		 * Holds the three text views of a row so getView avoids calling findViewById on recycled
		 * views.
		 */
		public final class ViewHolder{
			public TextView vProdcode;
			public TextView vProdname;
			public TextView vCount;
		}
	}
}
