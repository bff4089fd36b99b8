/*
 * Runs a barcode-generation screen that loads six groups of attribute options from the local
 * database and lets the user pick one option per group from popup lists on six buttons. It then
 * sends the picks to a server command that creates barcodes. Control follows a fixed chain:
 * onActivityCreated posts a delayed message, and the Handler starts asyncTask to load the options.
 * Each onPostExecute step then starts the next task, so click listeners are attached only after
 * their data is loaded. Each button's selected code lives in its view tag, which insertNew reads
 * back when building the request. The shared isDestroy flag guards every step, and the leave
 * prompt with its per-store preference decides whether the menu may switch away.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.SharedPreferenceUtil;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Interface;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.OnLeftMenuListener;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.BarcodeSetting;
import com.solritro.food.pages.sql.Barcodes;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that also answers the left menu's leave check through OnFrgmentDestroy,
 * isFrgmentDestroy and destroyTrigger, so the menu can be held on this page until the user
 * confirms.
 */
public class BarcodeGenerate extends BasicFragment implements Interface.OnFrgmentDestroyTrigger {

	private Button barcodeGenerate_btn_value1;
	private Button barcodeGenerate_btn_value2;
	private Button barcodeGenerate_btn_value3;
	private Button barcodeGenerate_btn_value4;
	private Button barcodeGenerate_btn_value5;
	private Button barcodeGenerate_btn_value6;
	private Button barcodeGenerate_btn_generate;

	private static final int ASYNCTASK_KEY_QUERYRULE = 0;
	private static final int ASYNCTASK_KEY_QUERYSETTING = 1;
	private static final int ASYNCTASK_KEY_VALIDBARCODE = 2;
	private static final int ASYNCTASK_KEY_CREATEBARCODE = 3;
	private static final int DELAYRUN_WHAT_QUERYRULE = 0;
	
	private final int CREATE_PRODCODE_ALL = -1;//创建产品代码全部的数字
	public static final int RULE_MOST = 4;
	public static final int BARCODE_LENGTH = 13;
	/**
	 * Option lists for rule keys 1 to 6, one per value button; after the settings step each
	 * non-empty list holds an extra leading "all" entry.
	 */
	private List<ContentValues> mSettingOne = new ArrayList<ContentValues>();
	private List<ContentValues> mSettingTwo = new ArrayList<ContentValues>();
	private List<ContentValues> mSettingThree = new ArrayList<ContentValues>();
	private List<ContentValues> mSettingFour = new ArrayList<ContentValues>();
	private List<ContentValues> mSettingFive = new ArrayList<ContentValues>();
	private List<ContentValues> mSettingSix = new ArrayList<ContentValues>();
	/**
	 * Product code to product name map, filled lazily by queryProdNmes before the first create
	 * request; stays null until then.
	 */
	private HashMap<String,String> mProdNames = null;
	private List<String> properityName;
	private PopupWindow mWinsow = null;
	
	/**
	 * Tag value given to the synthetic "all" entry that addAllToList puts at the head of each
	 * option list.
	 */
	private String allCode = "0";
	private String allName = "";
	public static final String SHARE_NAME_PRINT = "BarcodeSetup.printShare_";
	/**
	 * Set once the user has confirmed leaving or destroyTrigger ran; isFrgmentDestroy falls back
	 * to it when the do-not-ask preference is off.
	 */
	private Boolean isLeave = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Skips setup entirely if the fragment was already flagged destroyed, so no views are
		// looked up and no task is queued.
		if (!isDestroy) {
			initView();
			initDelay();
			setQueryRuleDelayMessage();
		}
	}

	@Override
	public void onDestroy() {
		// The flag is raised before super so that Handler messages, task callbacks and clicks
		// arriving later all see it and do nothing.
		isDestroy = true;
		super.onDestroy();
	}

	//设置Handler
	@SuppressLint("HandlerLeak")
	private void initDelay() {
		// Only DELAYRUN_WHAT_QUERYRULE is handled; it starts the background load of all six option
		// lists, and any other what value is ignored.
		mDelay = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!isDestroy) {
					switch (msg.what) {
					case DELAYRUN_WHAT_QUERYRULE:
						new asyncTask().execute(ASYNCTASK_KEY_QUERYRULE);
						break;
					}
				}
			}
		};
	}

	private void setQueryRuleDelayMessage() {
		// Asks the base class to deliver DELAYRUN_WHAT_QUERYRULE to mDelay after 500 ms, so
		// initDelay must run before this call.
		this.setDelayMessage(DELAYRUN_WHAT_QUERYRULE, 500);
	}

	//设置View
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.barcode_genetate, container, false);
	}

	/*
		刷新界面
    */
	private void initView() {
		//找到相应的按钮
		barcodeGenerate_btn_value1 = (Button) getActivity().findViewById(
				R.id.barcodeGenerate_btn_value1);
		barcodeGenerate_btn_value2 = (Button) getActivity().findViewById(
				R.id.barcodeGenerate_btn_value2);
		barcodeGenerate_btn_value3 = (Button) getActivity().findViewById(
				R.id.barcodeGenerate_btn_value3);
		barcodeGenerate_btn_value4 = (Button) getActivity().findViewById(
				R.id.barcodeGenerate_btn_value4);
		barcodeGenerate_btn_value5 = (Button) getActivity().findViewById(
				R.id.barcodeGenerate_btn_value5);
		barcodeGenerate_btn_value6 = (Button) getActivity().findViewById(
				R.id.barcodeGenerate_btn_value6);
		barcodeGenerate_btn_generate = (Button) getActivity().findViewById(
				R.id.barcodeGenerate_btn_generate);

		// Builds the six attribute labels only once; their count decides below whether the second
		// row of buttons is hidden.
		if (properityName == null) {
			properityName = new ArrayList<String>();
			properityName.add("商品属性1");
			properityName.add("商品属性2");
			properityName.add("商品属性3");
			properityName.add("商品属性4");
			properityName.add("商品属性5");
			properityName.add("商品属性6");
		}

		setViewInvisibleOrGone(properityName);
		// Label used for the leading "all" entry that addAllToList adds to each option list.
		allName = this.getResources().getString(R.string.barcodeSetup_all);
	}
	
	//设置View Visibility
	private void setViewInvisibleOrGone(List<String> list) {
		// A null argument becomes an empty list, but the row check below reads the properityName
		// field, not this argument.
		if (list == null) {
			list = new ArrayList<String>();
		}
		// 隐藏基准id之后连续id的视图
		for (int i=3;i<6;i++) {
			getActivity().findViewById(2131165246+i).setVisibility(View.GONE);
		}
		// With three or fewer labels the second button row is hidden; initView always supplies
		// six, so the row stays visible in that path.
		if (properityName.size() <= 3) {
			getActivity().findViewById(R.id.barcodeGenerate_linearlayout2).setVisibility(View.GONE);
		}
	}

	//显示属性窗口
	private void showWindow(final Button button) {
		// Any open popup is dismissed first, so at most one attribute list is shown at a time.
		if (!isDestroy) {
			removeWindow();
			// 一个自定义的布局，作为显示的内容
			final ScrollView mSpinner = (ScrollView) LayoutInflater.from(
					getActivity()).inflate(R.layout.barcode_rule_hold, null);
	
			mWinsow = new PopupWindow(mSpinner, WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT, true);
	
			// 设置动画
			mWinsow.setAnimationStyle(R.style.PopupAnimation);
	
			mWinsow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			mWinsow.setOutsideTouchable(true);// 设置允许在外点击消失
	
			mWinsow.setClippingEnabled(true);
	
			mWinsow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
			mWinsow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	
			// The rows are added by a Runnable posted to the UI thread, so they appear after
			// showAsDropDown has already shown the popup.
			new Thread(){
				public void run(){
					getActivity().runOnUiThread(new Runnable(){
						public void run() {
							initWindow(button, (LinearLayout) mSpinner
									.findViewById(R.id.barcode_rule_hole));
						}
					});
				}
			}.start();
			// A vertical offset of minus the button height lines up the popup's top edge with the
			// button's top edge, so the list covers the button.
			mWinsow.showAsDropDown(button, 0, 0 - button.getHeight());
		}
	}

	//清除属性窗口
	private void removeWindow() {
		// Clearing the field after dismiss lets showWindow and the row click handlers call this
		// safely when no popup is open.
		if (mWinsow != null) {
			mWinsow.dismiss();
			mWinsow = null;
		}
	}

	//刷新属性窗口
	private Boolean initWindow(final Button button, LinearLayout layoutLead) {
		// Returns true once all rows are added; it returns false for a null layout or button, or
		// when a NullPointerException or IllegalStateException is caught.
		if ((layoutLead != null) && (button != null)) {
			try {
				List<ContentValues> mList = new ArrayList<ContentValues>();
				// The button id picks which option list to show; an id outside the six value
				// buttons leaves an empty list, and no rows are added.
				switch (button.getId()) {
				case R.id.barcodeGenerate_btn_value1:
					mList = mSettingOne;
					break;
				case R.id.barcodeGenerate_btn_value2:
					mList = mSettingTwo;
					break;
				case R.id.barcodeGenerate_btn_value3:
					mList = mSettingThree;
					break;
				case R.id.barcodeGenerate_btn_value4:
					mList = mSettingFour;
					break;
				case R.id.barcodeGenerate_btn_value5:
					mList = mSettingFive;
					break;
				case R.id.barcodeGenerate_btn_value6:
					mList = mSettingSix;
					break;
				}

				final int itemLen = mList.size();
				final int width = getPixels(166);
				int height;
				for (int i = 0; i < itemLen; i++) {
					final Button item = new Button(getActivity());
					// The first row gets getPixels(48), middle rows 50 and the last row 53; a
					// one-item list takes the first-row height because i == 0 is tested first.
					if (i == 0) {
						height = getPixels(48);
					} else if (i < itemLen - 1) {
						height = getPixels(50);
					} else {
						height = getPixels(53);
					}
					item.setWidth(width);
					item.setHeight(height);
					item.setSingleLine(true);
					item.setEllipsize(TextUtils.TruncateAt.END);
					// Background is chosen by position, for example top, middle, middle and bottom
					// for a four-item list.
					item.setBackgroundResource(getItemBgResource(i,itemLen));
					item.setText(mList.get(i).getAsString("bs_name") + "");
					item.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
							R.dimen.text_size));
					item.setTextColor(getResources().getColor(
							R.color.text_theme));
					// The row's tag carries the option's code, which a click copies onto the
					// owning button for insertNew to read later.
					item.setTag(mList.get(i).getAsString("bs_barcode"));

					// The option whose code matches the button's current tag is drawn in orange to
					// mark the current choice.
					if (button.getTag() != null
							&& ((String) button.getTag()).equals(mList.get(i)
									.getAsString("bs_barcode"))) {
						item.setTextColor(getResources().getColor(
								R.color.text_orange));
					}
					item.setPadding(0, 0, getPixels(23), 0);
					// Picking a row writes its code and text onto the value button and closes the
					// popup.
					item.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							button.setTag((String) view.getTag());
							button.setText((String) ((Button) view).getText());
							removeWindow();
						}
					});
					layoutLead.addView(item);
				}
				
				return true;
			} catch (NullPointerException e) {
				System.out.println("initWindow->NullPointerException "+e.getMessage());
			} catch (IllegalStateException e) {
				System.out.println("initWindow->IllegalStateException "+e.getMessage());
			}
		}
		return false;
	}

	//刷新属性窗口物品及背景
	private int getItemBgResource(int i,int itemLen) {
		// The top drawable wins when i is 0, so a single row always gets the top background; the
		// bottom drawable is used only for the last of two or more rows.
		if(i == 0){
			return R.drawable.spinner_top;
		}
		if(i == itemLen-1){
			return R.drawable.spinner_bottom;
		}
		return R.drawable.spinner_middle;
	}

	//获取属性值
	private void querySettingOne() {
		// Each querySetting method opens a helper, reads the settings for one rule key and closes
		// the helper; they run on the background thread of asyncTask.
		DatabaseHelper dh = getDh();
		mSettingOne = BarcodeSetting.queryByRuleKey(dh.getDb(), 1);
		dbDestory(dh);
  }

	//获取属性值
	private void querySettingTwo() {
		DatabaseHelper dh = getDh();
		mSettingTwo = BarcodeSetting.queryByRuleKey(dh.getDb(), 2);
		dbDestory(dh);
	}
	//获取属性值
	private void querySettingThree() {
		DatabaseHelper dh = getDh();
		mSettingThree = BarcodeSetting.queryByRuleKey(dh.getDb(), 3);
		dbDestory(dh);
	}
	//获取属性值
	private void querySettingFour() {
		DatabaseHelper dh = getDh();
		mSettingFour = BarcodeSetting.queryByRuleKey(dh.getDb(), 4);
		dbDestory(dh);
	}
	//获取属性值
	private void querySettingFive() {
		DatabaseHelper dh = getDh();
		mSettingFive = BarcodeSetting.queryByRuleKey(dh.getDb(), 5);
		dbDestory(dh);
	}
	//获取属性值
	private void querySettingSix() {
		DatabaseHelper dh = getDh();
		mSettingSix = BarcodeSetting.queryByRuleKey(dh.getDb(), 6);
		dbDestory(dh);
	}
	/**
	 * 根据条码，获取全条码
	 * 
	 * @param barcode
	 * @return
	 */
	public static String getWholeBarcode(String barcode) {
		int length = barcode.length();
		int odd = 0;
		int even = 0;
		// Sums digits at even indexes with weight 1 and odd indexes with weight 3, as in the
		// EAN-13 check digit; for example, 400638133393 gives 20 + 23*3 = 89, so the appended
		// digit is 10 - 9 = 1.
		for (int i = 0; i < length; i++) {
			if (i % 2 == 0) {
				odd += Integer.valueOf(barcode.substring(i, i+1));
			} else {
				even += Integer.valueOf(barcode.substring(i, i+1));
			}
		}
		// Only the last decimal digit of the weighted sum is used; a sum ending in 0 gives 10,
		// which is turned into 0 so the result stays one digit longer than the input.
		String sumStr = odd + even*3 + "";
		String lastNum = sumStr.substring(sumStr.length()-1, sumStr.length());
		int int_lastNum = Integer.valueOf(lastNum);
		int wholeNum = 10-int_lastNum;
		return barcode + (wholeNum>=10 ? 0 : wholeNum);
	}
	
	//条码生成时调用此方法
	private void queryProdNmes() {
		DatabaseHelper dh = getDh();
		List<ContentValues> barcodes = Barcodes.queryProductNames(dh.getDb());
		dbDestory(dh);
		// An empty or null query leaves an existing map untouched rather than clearing it.
		if((barcodes!=null) && (barcodes.size() > 0)){
			int size = barcodes.size();
			if(mProdNames==null){
				mProdNames = new HashMap<String, String>();
			}else{
				mProdNames.clear();
			}
			for(int i=0;i<size;i++){
				// Appending "" turns a null column into the text "null"; a repeated product code
				// keeps the name of the last row.
				String prodcode = barcodes.get(i).getAsString("bc_prodcode")+"";
				String prodname = barcodes.get(i).getAsString("bc_prodname")+"";
				mProdNames.put(prodcode, prodname);
			}
			barcodes.clear();
		}
	}
	
	//生成条码指令
	private ResultClass insertNew(){
		// Builds the signed create command from the login details and the six button picks, sends
		// it as an HTTP GET, and reports the outcome in a ResultClass.
		String cmd = "createBracode";
		String mesgFailHead = "生成条码失败";
		String json = null;
		final ResultClass rc = new ResultClass();
		rc.result = true;
	 	// Login details come from UserAuth; the merchant and store ids go in as ints, while user
	 	// and device id go in as strings.
	 	Bundle loginInfo = UserAuth.getLoginInfo();

		JSONObject jsonObject = new JSONObject();
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		try {
			jsonObject.put("APPVERSION", versioncode + "_" + versionname);
			jsonObject.put("APPOS", "android_pad_food");
			jsonObject.put("OPER", loginInfo.getString("user"));
			jsonObject.put("DEVICEID", loginInfo.getString("deviceid"));
			jsonObject.put("PD_MERCHANTID", loginInfo.getInt("merchantid"));
			jsonObject.put("PD_STOREID", loginInfo.getInt("storeid"));
			
			JSONArray jsonArray = new JSONArray();
   	 
			// Builds one entry per rule key 1 to 6 in order, each holding the key as BR_KEY and
			// the chosen code as BR_VALUE.
			int i = 1;
			int maxSize = 7;
			for(;i<maxSize;i++){
				JSONObject itemObject = new JSONObject();
				
				String value = "";
				String ProdName = "";
				switch(i){
					case 1:
						// A button with no tag sends "000" for key 1 and "00" for keys 2 to 6.
						value = barcodeGenerate_btn_value1.getTag()==null?"000":barcodeGenerate_btn_value1.getTag().toString().trim();
						ProdName = barcodeGenerate_btn_value1.getText().toString().trim();
						break;
					case 2:
						value = barcodeGenerate_btn_value2.getTag()==null?"00":barcodeGenerate_btn_value2.getTag().toString().trim();
						ProdName = barcodeGenerate_btn_value2.getText().toString().trim();
						break;
					case 3:
						value = barcodeGenerate_btn_value3.getTag()==null?"00":barcodeGenerate_btn_value3.getTag().toString().trim();
						ProdName = barcodeGenerate_btn_value3.getText().toString().trim();
						break;
					case 4:
						value = barcodeGenerate_btn_value4.getTag()==null?"00":barcodeGenerate_btn_value4.getTag().toString().trim();
						ProdName = barcodeGenerate_btn_value4.getText().toString().trim();
						break;
					case 5:
						value = barcodeGenerate_btn_value5.getTag()==null?"00":barcodeGenerate_btn_value5.getTag().toString().trim();
						ProdName = barcodeGenerate_btn_value5.getText().toString().trim();
						break;
					case 6:
						value = barcodeGenerate_btn_value6.getTag()==null?"00":barcodeGenerate_btn_value6.getTag().toString().trim();
						ProdName = barcodeGenerate_btn_value6.getText().toString().trim();
						break;
				}
				
				// When the button text equals this literal, the value sent is CREATE_PRODCODE_ALL
				// (-1) instead of the button's tag.
				if(ProdName.equals("全部")){
					value = CREATE_PRODCODE_ALL +"";
				}
				
				itemObject.put("BR_KEY", i);
				itemObject.put("BR_VALUE", value);
				jsonArray.put(itemObject);
			}
			
			jsonObject.put("bracode", jsonArray);
			
			json = jsonObject.toString();
		} catch (JSONException e) {
			json = null;
			e.printStackTrace();
		} catch (NullPointerException e) {
		} catch (IllegalStateException e) {
		}
	 	if(json!=null){
		    Log.e("生成条码json格式  ", json.toString());
     	// The signature is computed over the raw JSON before URL encoding, so the server must
     	// decode the parameter before it checks the signature.
     	String sign = Function.getSign(cmd,json);
     	try {
	        json = URLEncoder.encode(json,"UTF-8");
        } catch (UnsupportedEncodingException e) {
	        e.printStackTrace();
        }
			String url = Function.getHttpGetUrl(cmd, Ini._API_SERVER_CHAIN, json, sign);
			
			String[] result = HttpConnect.httpClientGet(url);
			if(!isDestroy){
				// The first result element is 1 when the request succeeded; then state 1 from the
				// parsed body means success, and mesg holds a JSON payload read later for BARCODE
				// and FRESHTIME.
				if (Integer.valueOf(result[0]) == 1) {
					Bundle http = JsonParser.parseHttpRes(result[1]);
					int state = http.getInt("state");	
					if(state==1){
						rc.mesg = http.getString("mesg");
					}else{
						rc.result = false;
						rc.mesg = http.getString("mesg");
						// A failure with an empty server message gets a data-format-error suffix
						// after the failure heading.
						rc.mesg = mesgFailHead+"："+((rc.mesg.equals(""))?",数据格式错误":rc.mesg);
					}
				}else{                            
					rc.result = false;
					rc.mesg = mesgFailHead+"：连接服务器失败。";
				}
			}
	 	}else{
	 		rc.result = false;
	 		rc.mesg = mesgFailHead+"：数据解析异常。";
	 	}
	 	return rc;
	}

	private void initDisplay() {
		// 初始化条码：
		TextView barcodeGenerate_tb_barcode = (TextView) getActivity()
				.findViewById(R.id.barcodeGenerate_tv_titileCode);
		barcodeGenerate_tb_barcode.setVisibility(View.VISIBLE);
		// Runs the settings step, which does no background work; its onPostExecute fills the
		// buttons from the lists already loaded.
		new asyncTask().execute(ASYNCTASK_KEY_QUERYSETTING);
	}

	private List<ContentValues> addAllToList(List<ContentValues> setting) {
		// Returns a new list whose head is the "all" entry (code allCode, name allName) followed
		// by the given settings, so index 0 becomes each button's default choice.
		List<ContentValues> list = new ArrayList<ContentValues>();
		ContentValues cv = new ContentValues();
		cv.put("bs_barcode", allCode);
		cv.put("bs_name", allName);
		list.add(cv);
		list.addAll(setting);
		return list;
	}

	private String getJsonCode(String json) {
		String code = "";
		try {
			JSONObject obj = new JSONObject(json); 
			// Returns an empty string when BARCODE is absent or null, or when the text is not
			// valid JSON.
			if(!obj.isNull("BARCODE")){
				code = obj.getString("BARCODE");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		return code;
	}
	
	private String getJsonFreshTime(String json) {
		String Time = "";
		try {
			JSONObject obj = new JSONObject(json); 
			if(!obj.isNull("FRESHTIME")){
				Time = obj.getString("FRESHTIME");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		return Time;
	}
	
	/**
	 * One task class serves four steps picked by the first argument; doInBackground records the
	 * step under "what", and onPostExecute switches on it to update the UI or chain the next step.
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {

		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
			// Result starts true, so only the create step can report failure; if the fragment is
			// already destroyed, no "what" is stored and onPostExecute matches no case.
			bundle.putBoolean("result", true);
			if(!isDestroy){
				switch (params[0]){
				case ASYNCTASK_KEY_QUERYRULE:
					bundle.putInt("what", ASYNCTASK_KEY_QUERYRULE);
					querySettingOne();
					querySettingTwo();
					querySettingThree();
					querySettingFour();
					querySettingFive();
					querySettingSix();
					
					break;
				case ASYNCTASK_KEY_QUERYSETTING:
					bundle.putInt("what", ASYNCTASK_KEY_QUERYSETTING);
					break;
				case ASYNCTASK_KEY_VALIDBARCODE:
					bundle.putInt("what", ASYNCTASK_KEY_VALIDBARCODE);
					break;
				case ASYNCTASK_KEY_CREATEBARCODE:
					bundle.putInt("what", ASYNCTASK_KEY_CREATEBARCODE);
					
					
					// Product names are loaded from the database only when the map is still null
					// or empty, so later create requests reuse it.
					if(mProdNames==null || mProdNames.size()<=0){
						queryProdNmes();
					}
					
					ResultClass rc = insertNew();
					bundle.putBoolean("result", rc.result);
					// Code and time are pulled from the server payload only on success with a
					// non-empty message; on failure the bundle carries only result false.
					if(!rc.mesg.equals("") && rc.result){
						bundle.putString("code", getJsonCode(rc.mesg));
						bundle.putString("Time", getJsonFreshTime(rc.mesg));
					}
					break;
				}
			}
			return bundle;
		}

		@Override
		protected void onPostExecute(Bundle res) {
			if(!isDestroy){
				int what = -1;
				// Missing keys fall back to what -1 and result false, so a bundle without them
				// changes nothing on screen.
				if(res.containsKey("what")){
					what = res.getInt("what");
				}
				Boolean result = false;
				if(res.containsKey("result")){
					result = res.getBoolean("result");
				}
				switch(what){
				case ASYNCTASK_KEY_QUERYRULE:
					// The generate button gets its listener only here, after the six lists are
					// loaded, so it cannot start a request before the settings exist.
					removeLoading();
					initDisplay();
					barcodeGenerate_btn_generate.setOnClickListener(new Clicks());
					break;
				case ASYNCTASK_KEY_QUERYSETTING:
					removeLoading();
					// Each non-empty list gets the "all" entry, its button shows that entry as the
					// default, and only then becomes clickable; buttons with empty lists never get
					// a listener.
					if (mSettingOne != null && mSettingOne.size() > 0) {
						mSettingOne = addAllToList(mSettingOne);
						barcodeGenerate_btn_value1.setTag(mSettingOne.get(0)
								.getAsString("bs_barcode") + "");
						barcodeGenerate_btn_value1.setText(mSettingOne.get(0)
								.getAsString("bs_name") + "");
						barcodeGenerate_btn_value1.setOnClickListener(new Clicks());
					}
					if (mSettingTwo != null && mSettingTwo.size() > 0) {
						mSettingTwo = addAllToList(mSettingTwo);
						barcodeGenerate_btn_value2.setTag(mSettingTwo.get(0)
								.getAsString("bs_barcode") + "");
						barcodeGenerate_btn_value2.setText(mSettingTwo.get(0)
								.getAsString("bs_name") + "");
						barcodeGenerate_btn_value2.setOnClickListener(new Clicks());
					}
					if (mSettingThree != null && mSettingThree.size() > 0) {
						mSettingThree = addAllToList(mSettingThree);
						barcodeGenerate_btn_value3.setTag(mSettingThree.get(0)
								.getAsString("bs_barcode") + "");
						barcodeGenerate_btn_value3.setText(mSettingThree.get(0)
								.getAsString("bs_name"));
						barcodeGenerate_btn_value3.setOnClickListener(new Clicks());
					}
					if (mSettingFour != null && mSettingFour.size() > 0) {
						mSettingFour = addAllToList(mSettingFour);
						barcodeGenerate_btn_value4.setTag(mSettingFour.get(0)
								.getAsString("bs_barcode") + "");
						barcodeGenerate_btn_value4.setText(mSettingFour.get(0)
								.getAsString("bs_name"));
						barcodeGenerate_btn_value4.setOnClickListener(new Clicks());
					}
					if (mSettingFive != null && mSettingFive.size() > 0) {
						mSettingFive = addAllToList(mSettingFive);
						barcodeGenerate_btn_value5.setTag(mSettingFive.get(0)
								.getAsString("bs_barcode") + "");
						barcodeGenerate_btn_value5.setText(mSettingFive.get(0)
								.getAsString("bs_name"));
						barcodeGenerate_btn_value5.setOnClickListener(new Clicks());
					}
					if (mSettingSix != null && mSettingSix.size() > 0) {
						mSettingSix = addAllToList(mSettingSix);
						barcodeGenerate_btn_value6.setTag(mSettingSix.get(0)
								.getAsString("bs_barcode") + "");
						barcodeGenerate_btn_value6.setText(mSettingSix.get(0)
								.getAsString("bs_name"));
						barcodeGenerate_btn_value6.setOnClickListener(new Clicks());
					}
					break;
				case ASYNCTASK_KEY_VALIDBARCODE:
					// The validation step only changes the loading text and chains straight into
					// the create step.
					mLoading.updateText(getResources().getString(R.string.barcodeSetup_generateing));
					new asyncTask().execute(ASYNCTASK_KEY_CREATEBARCODE);
					break;
				case ASYNCTASK_KEY_CREATEBARCODE:
					removeLoading();
					
					// Success shows a close-only prompt; failure shows the fail text together with
					// the barcode-exists text, since the reason is not told apart here.
					if(result){
						mPrompt = new Prompt(getActivity(), barcodeGenerate_btn_generate)
						.setSureButton(getResources().getString(R.string.close), null)
						.setText(getResources().getString(R.string.barcodeSetup_generate_all)).show();
						
					}else{
						String exist = getResources().getString(R.string.barcodeSetup_barcode_exist);
						mPrompt = new Prompt(getActivity(), barcodeGenerate_btn_generate)
						.setSureButton(getResources().getString(R.string.close), null)
						.setText(getResources().getString(R.string.barcodeSetup_generate_fail)+"(或"+exist+")").show();
					}
					
					break;
				}
			}
		}
	}

	/**
	 * Shared click handler for the six value buttons, which open their option popup, and for the
	 * generate button, which asks for confirmation first.
	 */
	public class Clicks implements View.OnClickListener {

		public void onClick(View v) {
			if(!isDestroy){
				// Any loading view and the soft keyboard are cleared before handling the click, so
				// a popup or prompt is not covered by them.
				removeLoading();
				closeShoftInputMode();
				switch (v.getId()) {
				case R.id.barcodeGenerate_btn_value1:
					showWindow((Button) v);
					break;
				case R.id.barcodeGenerate_btn_value2:
					showWindow((Button) v);
					break;
				case R.id.barcodeGenerate_btn_value3:
					showWindow((Button) v);
					break;
				case R.id.barcodeGenerate_btn_value4:
					showWindow((Button) v);
					break;
				case R.id.barcodeGenerate_btn_value5:
					showWindow((Button) v);
					break;
				case R.id.barcodeGenerate_btn_value6:
					showWindow((Button) v);
					break;
				case R.id.barcodeGenerate_btn_generate:
					// Nothing is sent until the user confirms; the confirm action shows a loading
					// view, which the create step's onPostExecute removes.
					mPrompt = new Prompt(getActivity(), barcodeGenerate_btn_generate)
					.setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener(){
						public void onClick(View v) {
							mLoading = new Loading(getActivity(), barcodeGenerate_btn_generate);
							mLoading.setText(getResources().getString(R.string.barcodeSetup_generateing));
							mLoading.show();
							new asyncTask().execute(ASYNCTASK_KEY_CREATEBARCODE);
						}})
					.setCloseButton(getResources().getString(R.string.cancel), null)
					.setText("请确认是否要生成条码？").show();
					break;
				}
			}
		}
	}
	
	public class ViewHolder {
		public TextView vBarcode;
		public LinearLayout vItem;// 一行展示：
		public TextView vCodeOne;
		public TextView vCodeTwo;
		public TextView vCodeThree;
		public TextView vCodeFour;
	}

	@Override
	public void OnFrgmentDestroy(final OnLeftMenuListener.setMenuOnInterface menu, final int oldId, final int newId) {
		// The menu moves to newId at once when the do-not-ask preference is set; otherwise it
		// stays on oldId until the user confirms.
		if (!isDestroy) {
			if(getPrintShare()){
				menu.setMenuOn(newId);
			} else {
				// Keeps the menu on the current page while the prompt is open; cancelling leaves
				// it there.
				menu.setMenuOn(oldId);// 屏蔽点击
				mPrompt = new Prompt(getActivity(), barcodeGenerate_btn_generate)
				.setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener(){
					public void onClick(View v) {
						// Marks the page as left before switching, so a later isFrgmentDestroy
						// call returns true.
						isLeave = true;
						menu.setMenuOn(newId);
					}
				})
				.setCloseButton(getResources().getString(R.string.cancel), null)
				.setCheckedChange("下次不再提示", new CompoundButton.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The checkbox writes the preference immediately, even if the user then
						// cancels.
						setPrintShare(isChecked);
					}
					
				})
				.setText("已生成条码，可进行打印条码").show();
			}
		}
	}
	@Override
	public Boolean isFrgmentDestroy() {
		// True when the do-not-ask preference is set for this store, otherwise whether the user
		// has confirmed leaving.
		return getPrintShare() ? true : isLeave;
	}
	
	private Boolean setPrintShare(Boolean set){
		SharedPreferenceUtil sp = new SharedPreferenceUtil(getActivity());
	 	Bundle loginInfo = UserAuth.getLoginInfo();
		// The preference key is per merchant and store, for example BarcodeSetup.printShare_12_3
		// for merchant 12 and store 3, so each store keeps its own setting.
		String name = SHARE_NAME_PRINT+loginInfo.get("merchantid")+"_"+loginInfo.get("storeid");
		return sp.insert(name, set);
	}
	
	private Boolean getPrintShare(){
		SharedPreferenceUtil sp = new SharedPreferenceUtil(getActivity());
	 	Bundle loginInfo = UserAuth.getLoginInfo();
		String name = SHARE_NAME_PRINT+loginInfo.get("merchantid")+"_"+loginInfo.get("storeid");
		return sp.read(name, false);
	}

	@Override
	public void destroyTrigger() {
		// Lets the menu mark the page as left without showing the prompt.
		isLeave = true;
	}
}
