/*
 * Shows the stored attribute values for one barcode rule, lets the user pick one, and lets them
 * add a new value through the server. onActivityCreated reads the arguments, builds the views,
 * shows the progress panel and posts a delayed message. The handler then starts asyncTask, which
 * loads rows from SQLite into mBarcodeValue off the UI thread, and onPostExecute hides the
 * progress panel and refreshes ListAdapter. Adding a value first validates the two text fields and
 * asks for confirmation. It then sends a signed HTTP GET, stores the server-assigned code locally
 * and reloads the list. Tapping a row records the chosen rule name, code and name, and goFinish
 * hands them back to the caller. The isDestroy flag is checked by the handler, the task, the
 * adapter and the click handlers so that late callbacks do nothing once the view is gone.
 */
package com.solritro.food.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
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
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.BarcodeRule;
import com.solritro.food.pages.sql.BarcodeSetting;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the top-bar callbacks, so back, finish and title updates come from WindowFrameTop.
 * The fields below are shared by UI-thread code and asyncTask background work.
 */
public class SelectBarcodeValue extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {

	public static final String TAG = "SelectBarcodeValue";

	public static final int PAGE_WIDTH = 615;

	/**
	 * Argument keys are read in onActivityCreated and written again in goFinish. The same keys
	 * carry the chosen rule, code and name both ways, so a caller can reopen the page with its
	 * earlier choice already checked.
	 */
	public static final String PARAMS_RULE = "com.solritro.food.pages.SelectBarcodeValue.RULE";
	public static final String PARAMS_RULE_ID = "com.solritro.food.pages.SelectBarcodeValue.RULE_ID";
	public static final String PARAMS_TC_ID = "com.solritro.food.pages.SelectBarcodeValue.TC_ID";
	public static final String PARAMS_TC_NAME = "com.solritro.food.pages.SelectBarcodeValue.TC_NAME";
	public static final String PARAMS_CODE = "com.solritro.food.pages.SelectBarcodeValue.CODE";
	public static final String PARAMS_NAME = "com.solritro.food.pages.SelectBarcodeValue.NAME";

	public static final int _RESULT_SCANNING_PRODCODE = 1;

	/**
	 * Delay in milliseconds before the first load is started through the handler.
	 */
	private static final int DELAYRUN_TIME_DEFAULT = 100;

	/**
	 * Message code handled in initDelay's handler to start the initial value query.
	 */
	private static final int DELAYRUN_WHAT_VALUES = 0;

	private RelativeLayout lProgress;
	private ListView vList;
	private ListAdapter mAdater;
	private Button vNew;
	private EditText vRuleName, vBarcodeName;
	private EditText et_attribute_search;
	private Button btn_attribute_search;

	/**
	 * mCheckedCode of -1 means nothing is selected, and goFinish refuses to return while it is
	 * below zero. mBarcodeValue is replaced as a whole by each background query and read directly
	 * by the adapter. mRule is filled lazily before a save.
	 */
	private String mBarcodeRule = "";
	private int mBarcodeRuleId = 0, mTcid = 0, mCheckedCode = -1;
	private String mCheckedName = "";
	private List<ContentValues> mBarcodeValue = new ArrayList<ContentValues>(), mRule = new ArrayList<ContentValues>();

	/**
	 * Task keys are passed to asyncTask.execute and echoed back under "what" in the result bundle,
	 * so onPostExecute knows which branch ran.
	 */
	private static final int ASYNCTASK_KEY_VALUES = 1;
	private static final int ASYNCTASK_KEY_NEW = 2;
	private static final int ASYNCTASK_KEY_SEARCH = 3;
	private static final int ASYNCTASK_KEY_ACCURATE = 4;

	/**
	 * Stays null until the search watcher is attached; notifyAttributeChange uses it as a
	 * once-only flag.
	 */
	private TextWatcher mAttributeWatcher;

	/**
	 * The handler is created on the UI thread. It checks isDestroy because a delayed message can
	 * arrive after the view was torn down, and destroy also nulls mDelay.
	 */
	private void initDelay() {
		mDelay = new Handler() {
			public void handleMessage(Message msg) {

				if (!isDestroy) {

					asyncTask task;

					switch (msg.what) {
					case DELAYRUN_WHAT_VALUES:
						task = new asyncTask();
						task.execute(ASYNCTASK_KEY_VALUES);
						break;
					}

				}

			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.select_barcode_value, container, false);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reset here because onDestroyView sets the flag, and the same fragment instance can be
		// shown again.
		isDestroy = false;

		// get params
		if (getArguments() != null) {
			if (getArguments().containsKey(PARAMS_RULE))
				mBarcodeRule = getArguments().getString(PARAMS_RULE);
			if (getArguments().containsKey(PARAMS_RULE_ID))
				mBarcodeRuleId = getArguments().getInt(PARAMS_RULE_ID);
			if (getArguments().containsKey(PARAMS_TC_ID))
				mTcid = getArguments().getInt(PARAMS_TC_ID);
			if (getArguments().containsKey(PARAMS_CODE))
				mCheckedCode = getArguments().getInt(PARAMS_CODE);
			if (getArguments().containsKey(PARAMS_NAME))
				mCheckedName = getArguments().getString(PARAMS_NAME).trim();
		}
		// Every query filters by the rule id, so without a positive id the page leaves at once.
		if (mBarcodeRuleId <= 0)
			goBack();

		// Creates the handler that receives DELAYRUN_WHAT_VALUES before the load message is posted
		// below.
		initDelay();
		initView();

		// loading
		showProgress();
		setQueryValuesDelayMessage();

	}

	private void initView() {

		// Views are looked up through the activity, not the fragment's root, which works because
		// the inflated layout is attached by the time onActivityCreated runs.
		lProgress = (RelativeLayout) getActivity().findViewById(R.id.selectBarcodeValue_progress);
		vList = (ListView) getActivity().findViewById(R.id.selectBarcodeValue_list);
		vRuleName = (EditText) getActivity().findViewById(R.id.selectBarcodeValue_rule);
		vBarcodeName = (EditText) getActivity().findViewById(R.id.selectBarcodeValue_name);
		vNew = (Button) getActivity().findViewById(R.id.selectBarcodeValue_new);
		vBarcodeName.setHint("商品属性");
		// init UI
		vList.setTag(null);
		vRuleName.setHint(getRuleNameHint());
		vNew.setOnClickListener(new Clicks());
		// The Add button starts disabled; the text watchers enable it only while both fields hold
		// text.
		setVNewEnable(false);
		addTextWatcher();

		onTitle();

	}

	/**
	 * Maps the rule id to its label resource; any id outside the six known keys yields an empty
	 * hint. The same text is reused inside the validation messages in Clicks.
	 */
	private String getRuleNameHint() {
		String hint = "";
		if (mBarcodeRuleId == BarcodeRule.VALUE_KEY_STYLE)
			hint = getResources().getString(R.string.productNew_custom_one);
		else if (mBarcodeRuleId == BarcodeRule.VALUE_KEY_COLOR)
			hint = getResources().getString(R.string.productNew_custom_two);
		else if (mBarcodeRuleId == BarcodeRule.VALUE_KEY_SIZE)
			hint = getResources().getString(R.string.productNew_custom_three);
		else if (mBarcodeRuleId == BarcodeRule.VALUE_KEY_CUSTOM_ONE)
			hint = getResources().getString(R.string.productNew_custom_four);
		else if (mBarcodeRuleId == BarcodeRule.VALUE_KEY_CUSTOM_TWO)
			hint = getResources().getString(R.string.productNew_custom_five);
		else if (mBarcodeRuleId == BarcodeRule.VALUE_KEY_CUSTOM_THREE)
			hint = getResources().getString(R.string.productNew_custom_six);
		return hint;
	}

	private void setVNewEnable(boolean enable) {
		setRedBtnClickable(vNew, enable);
	}

	private void setQueryValuesDelayMessage() {
		setDelayMessage(DELAYRUN_WHAT_VALUES, DELAYRUN_TIME_DEFAULT);
	}

	/**
	 * Progress and list are toggled as a pair so only one of them is visible.
	 */
	private void showProgress() {
		vList.setVisibility(View.GONE);
		lProgress.setVisibility(View.VISIBLE);
	}

	private void hideProgress() {
		lProgress.setVisibility(View.GONE);
		vList.setVisibility(View.VISIBLE);
	}

	private String getBarcodeName() {
		return vBarcodeName.getText().toString().trim();
	}

	/**
	 * Each watcher tests its own new text plus the other field's current trimmed text. The new
	 * text is not trimmed, so a field holding only spaces still enables the button; the click
	 * handler checks trimmed values again.
	 */
	private void addTextWatcher() {

		if (!isDestroy) {

			vBarcodeName.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

					String ruleName = "" + vRuleName.getText().toString().trim();
					if ((ruleName.length() > 0) && (("" + s).length() > 0))
						setVNewEnable(true);
					else
						setVNewEnable(false);

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			vRuleName.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

					String barcodeName = "" + vBarcodeName.getText().toString().trim();
					if ((barcodeName.length() > 0) && (("" + s).length() > 0))
						setVNewEnable(true);
					else
						setVNewEnable(false);

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * doInBackground runs the database and network work and returns a Bundle with "what", "result"
	 * and optionally "mesg". onPostExecute then dispatches on the UI thread. If the page was
	 * destroyed first, no "what" is stored and no branch runs.
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {

		@Override
		protected Bundle doInBackground(Integer... data) {

			Bundle bundle = new Bundle();
			// Defaults to success; only the NEW branch overwrites it.
			bundle.putBoolean("result", true);

			if (!isDestroy) {

				ResultClass rc;

				switch (data[0]) {

				case ASYNCTASK_KEY_VALUES:
					bundle.putInt("what", ASYNCTASK_KEY_VALUES);
					queryValues();
					break;
				case ASYNCTASK_KEY_NEW:
					bundle.putInt("what", ASYNCTASK_KEY_NEW);
					// Rules for mTcid are loaded once before the first save; a non-empty mRule is
					// reused.
					if ((mRule == null) || (mRule.size() == 0))
						queryRules();
					// rc carries the success flag and the message that onPostExecute shows.
					rc = saveBarcodeRule(getBarcodeName());
					bundle.putBoolean("result", rc.result);
					bundle.putString("mesg", rc.mesg);
					break;
				case ASYNCTASK_KEY_SEARCH:
					bundle.putInt("what", ASYNCTASK_KEY_SEARCH);
					searchAttributes();
					break;
				case ASYNCTASK_KEY_ACCURATE:
					bundle.putInt("what", ASYNCTASK_KEY_ACCURATE);
					searchAttributesAccurate();
					break;
				}

			}

			return bundle;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Bundle res) {

			if (!isDestroy) {

				// Dismisses the "adding" dialog opened in Clicks before the save started.
				removeLoading();

				hideProgress();

				int what = -1;
				if (res.containsKey("what"))
					what = res.getInt("what");
				// A missing result key counts as failure.
				Boolean result = (res.containsKey("result")) ? res.getBoolean("result") : false;

				switch (what) {
				case ASYNCTASK_KEY_VALUES:
					notifyAttributeChange();
					break;
				case ASYNCTASK_KEY_NEW:
					String mesg = res.getString("mesg");
					// On success it shows the tip, reloads the full list and clears the name
					// field. Clearing the field fires the name watcher with empty text, which
					// disables the Add button again.
					if (result) {
						showTips(mesg);
						asyncTask task = new asyncTask();
						task.execute(ASYNCTASK_KEY_VALUES);
						vBarcodeName.setText("");
					} else
						mPrompt = new Prompt(getActivity(), vNew).setSureButton(getResources().getString(R.string.confirm), null).setText(mesg).show();
					break;
				case ASYNCTASK_KEY_SEARCH:
					notifyAttributeChange();
					break;
				case ASYNCTASK_KEY_ACCURATE:
					notifyAttributeChange();
					break;
				}

			}

		}

	}

	/**
	 * The first call creates the adapter and binds it; later calls only notify. The adapter reads
	 * mBarcodeValue directly, so a replaced list is picked up on the next notify.
	 */
	private void setListAdapter() {
		if (!isDestroy) {
			if (mAdater == null) {
				mAdater = new ListAdapter(getActivity());
				vList.setAdapter(mAdater);
			} else
				mAdater.notifyDataSetChanged();
		}
	}

	/**
	 * Each query opens a helper, runs, then releases it through dbDestory.
	 */
	private void queryRules() {
		DatabaseHelper dh = getDh();
		mRule = BarcodeRule.query(dh.getDb(), mTcid, BarcodeRule.VALUE_CHECK_YES);
		dbDestory(dh);
	}

	/**
	 * Loads every stored setting for the current rule id.
	 */
	private void queryValues() {
		DatabaseHelper dh = getDh();
		mBarcodeValue = BarcodeSetting.queryByRuleKey(dh.getDb(), mBarcodeRuleId);
		dbDestory(dh);
	}

	/**
	 * Pattern match on the search text within the current rule.
	 */
	private void searchAttributes() {
		DatabaseHelper dh = getDh();
		mBarcodeValue = BarcodeSetting.LikeQuery(dh.getDb(), getSearch(), mBarcodeRuleId);
		dbDestory(dh);
	}

	/**
	 * Exact match on the search text within the current rule, used by the search button.
	 */
	private void searchAttributesAccurate() {
		DatabaseHelper dh = getDh();
		mBarcodeValue = BarcodeSetting.AccurateQuery(dh.getDb(), getSearch(), mBarcodeRuleId);
		dbDestory(dh);
	}

	private String getSearch() {
		return et_attribute_search.getText().toString().trim();
	}

	/**
	 * Builds rows from mBarcodeValue by position. getItem and getItemId return null and 0, so any
	 * caller must index mBarcodeValue itself.
	 */
	public class ListAdapter extends BaseAdapter {

		public final class ViewHolder {
			public TextView vName;
			public RadioButton vRadio;
		}

		private Context mContext;
		private LayoutInflater mInflater;

		public ListAdapter(Context context) {
			this.mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			// destroy can set the list to null, so a null list counts as empty.
			return (mBarcodeValue != null) ? mBarcodeValue.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// After destroy, or with no list, the recycled view is returned untouched.
			if (!isDestroy && mBarcodeValue != null) {

				ViewHolder holder;

				// Holder pattern: inflate once, cache the child views in the tag and reuse them on
				// recycled rows.
				if (convertView == null) {

					holder = new ViewHolder();

					convertView = mInflater.inflate(R.layout.list_item_radio, null);
					holder.vName = (TextView) convertView.findViewById(R.id.listItemRadio_name);
					holder.vRadio = (RadioButton) convertView.findViewById(R.id.listItemRadio_radio);

					convertView.setTag(holder);

				} else
					holder = (ViewHolder) convertView.getTag();

				// Concatenating with "" turns a missing column into the text "null" instead of a
				// null reference.
				final String ruleName = "" + mBarcodeValue.get(position).getAsString("bs_rulename");
				final String name = "" + mBarcodeValue.get(position).getAsString("bs_name");
				final int code = mBarcodeValue.get(position).getAsInteger("bs_barcode");

				// A full-width colon joins rule and value, e.g. rule "Color" and name "Red"
				// display as "Color：Red".
				holder.vName.setText(ruleName + "：" + name);

				// The radio only shows whether this row's code is the selected one. It is made
				// unclickable so taps reach the row layout instead.
				Boolean checked = ((mCheckedCode == code) ? true : false);
				holder.vRadio.setChecked(checked);
				holder.vRadio.setClickable(false);

				// The listener is reassigned on every bind so a recycled row captures the current
				// position's values.
				LinearLayout layout = (LinearLayout) holder.vName.getParent();

				layout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Selecting copies the row's rule name into the rule field, then redraws
						// the list so only rows with the chosen code stay checked.
						mBarcodeRule = ruleName;
						mCheckedCode = code;
						mCheckedName = name;

						vRuleName.setText(mBarcodeRule);

						setListAdapter();
					}
				});

			}

			return convertView;
		}

	}

	/**
	 * Results sent back from other pages are ignored here.
	 */
	@Override
	public void setResults(Bundle bundle) {

	}

	/**
	 * Maps indexes 0 to 5 to the rule keys in order. Each line overwrites only on a match, so any
	 * other index returns 0.
	 */
	public static int getRuleKey(int index) {
		int ruleKey = 0;
		ruleKey = (index == 0) ? BarcodeRule.VALUE_KEY_STYLE : ruleKey;
		ruleKey = (index == 1) ? BarcodeRule.VALUE_KEY_COLOR : ruleKey;
		ruleKey = (index == 2) ? BarcodeRule.VALUE_KEY_SIZE : ruleKey;
		ruleKey = (index == 3) ? BarcodeRule.VALUE_KEY_CUSTOM_ONE : ruleKey;
		ruleKey = (index == 4) ? BarcodeRule.VALUE_KEY_CUSTOM_TWO : ruleKey;
		ruleKey = (index == 5) ? BarcodeRule.VALUE_KEY_CUSTOM_THREE : ruleKey;
		return ruleKey;
	}

	/**
	 * Builds a full settings row and inserts it only when validInsertSetting finds no matching
	 * row. A duplicate is skipped and rc keeps its incoming values; a failed insert turns rc into
	 * a failure that says the server copy exists but the local save failed.
	 */
	private ResultClass insertSetting(ResultClass rc, String ruleName, int bsbarcode, String barcodeName, String freshtime) {
		Bundle loginInfo = UserAuth.getLoginInfo();

		ContentValues cv = BarcodeSetting.getInsertColumn();
		cv.put("bs_merchantid", loginInfo.getInt("merchantid"));
		cv.put("bs_storeid", loginInfo.getInt("storeid"));
		cv.put("bs_tcid", mTcid);
		cv.put("bs_operuser", loginInfo.getString("user"));
		cv.put("bs_rulekey", mBarcodeRuleId);
		cv.put("bs_rulename", ruleName);
		cv.put("bs_barcode", bsbarcode);
		cv.put("bs_name", barcodeName);
		cv.put("bs_valid", BarcodeSetting.VALUE_VALID_YES);
		cv.put("bs_addtime", Function.getDateTime(0, null));
		cv.put("bs_remark", "");
		// bs_freshtime is set only when the server returned one.
		if (freshtime != null)
			cv.put("bs_freshtime", freshtime);

		DatabaseHelper dh = getDh();
		if (validInsertSetting(dh.getDb(), bsbarcode, barcodeName)) {
			if (!BarcodeSetting.insert(dh.getDb(), cv)) {
				rc.result = false;
				rc.mesg = "新增条码属性已经保存于云端，本地保存失败。";
			}
		}
		dbDestory(dh);

		return rc;
	}

	/**
	 * Returns true when no stored row matches the rule id, mBarcodeRule, code and name; the
	 * returned list is only used for this test and then cleared.
	 */
	private Boolean validInsertSetting(SQLiteDatabase db, int bsbarcode, String barcodeName) {
		Boolean b = true;
		List<ContentValues> setting = BarcodeSetting.queryValidExists(db, mBarcodeRuleId, mBarcodeRule, bsbarcode, barcodeName);
		if ((setting != null) && (setting.size() > 0)) {
			b = false;
			setting.clear();
		}
		return b;
	}

	/**
	 * Builds the JSON payload, signs it, URL-encodes it and sends it as an HTTP GET. On success it
	 * stores the server-assigned barcode locally through insertSetting. rc passes through and is
	 * overwritten only on failure.
	 */
	private ResultClass newBarcodeAttr(ResultClass rc, String barcodeName) {
		Bundle loginInfo = UserAuth.getLoginInfo();

		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());

		// data
		String json = "", act = "";
		JSONObject jsonObject = new JSONObject();
		String ruleName = vRuleName.getText().toString().trim();
		try {
			// 版本代号
			jsonObject.put("APPVERSION", new StringBuilder(String.valueOf(versioncode)).append("_").append(versionname).toString());
			// 操作系统
			jsonObject.put("APPOS", "android_pad_food");
			// 操作员
			jsonObject.put("OPER", loginInfo.getString("user"));
			// 设备号
			jsonObject.put("DEVICEID", loginInfo.getString("deviceid"));
			// 商家
			jsonObject.put("PD_MERCHANTID", loginInfo.getInt("merchantid"));
			// 店面
			jsonObject.put("PD_STOREID", loginInfo.getInt("storeid"));
			// 条码
			jsonObject.put("PD_PRODATTR", new StringBuilder(String.valueOf(ruleName)).append(":").append(mBarcodeRuleId).append(":").append(barcodeName).toString());
			// to string
			json = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			// A null json marks a serialization failure, which the outer else branch reports.
			json = null;
		}

		if (json != null) {

			// act name
			act = "addBracodeAttr";
			// sign
			String sign = Function.getSign(act, json);
			// encode
			try {
				// If encoding throws, the unencoded JSON is sent as is.
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// url
			String urlData = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
			// http get
			String[] result = HttpConnect.httpClientGet(urlData);

			if (!isDestroy) {

				// result
				if (Integer.valueOf(result[0]) != 1) {
					rc.result = false;
					rc.mesg = "新增条码属性失败(连接失败)";
				} else {

					Bundle http = JsonParser.parseHttpRes(result[1]);
					int state = http.getInt("state");
					// Any state other than 1 is a failure; the server message is used, or a
					// default text when it is empty.
					if (state != 1) {
						rc.result = false;
						rc.mesg = http.getString("mesg");
						rc.mesg = (rc.mesg.equals("")) ? "新增条码属性失败,数据格式错误." : rc.mesg;
					} else {

						int bsbarcode = 0;
						String freshtime = null;
						try {
							// On success the "mesg" field itself holds a JSON object with
							// bs_barcode and an optional bs_freshtime.
							JSONObject jsonObj = new JSONObject(http.getString("mesg"));
							// bs_barcode is accepted only when ValidData.validDigits passes;
							// otherwise it stays 0 and the save fails below.
							if (jsonObj.has("bs_barcode") && ValidData.validDigits(jsonObj.getString("bs_barcode")))
								bsbarcode = Integer.valueOf(jsonObj.getString("bs_barcode"));
							if (jsonObj.has("bs_freshtime"))
								freshtime = jsonObj.getString("bs_freshtime");
						} catch (JSONException e) {
							e.printStackTrace();
							bsbarcode = 0;
						}

						// Zero means no usable code was returned, so nothing is stored locally.
						if (bsbarcode > 0)
							rc = insertSetting(rc, ruleName, bsbarcode, barcodeName, freshtime);
						else {
							rc.result = false;
							rc.mesg = "新增条码属性失败,条码值获取失败.";
						}

					}

				}

			}

		} else {
			rc.result = false;
			rc.mesg = "新增条码属性失败(数据解析异常)";
		}

		return rc;

	}

	/**
	 * Seeds rc with success and its message, then lets newBarcodeAttr replace them on any failure.
	 */
	private ResultClass saveBarcodeRule(String barcodeName) {
		ResultClass rc = new ResultClass();

		rc.result = true;
		rc.mesg = "新增条码属性成功";

		rc = newBarcodeAttr(rc, barcodeName);

		return rc;

	}

	/**
	 * Maps a rule key to its code length constant; an unknown key returns 0.
	 */
	public static int getRuleCodeLen(int ruleKey) {
		int ruleValue = 0;
		ruleValue = (ruleKey == BarcodeRule.VALUE_KEY_STYLE) ? BarcodeRule.VALUE_LENGTH_STYLE : ruleValue;
		ruleValue = (ruleKey == BarcodeRule.VALUE_KEY_COLOR) ? BarcodeRule.VALUE_LENGTH_COLOR : ruleValue;
		ruleValue = (ruleKey == BarcodeRule.VALUE_KEY_SIZE) ? BarcodeRule.VALUE_LENGTH_SIZE : ruleValue;
		ruleValue = (ruleKey == BarcodeRule.VALUE_KEY_CUSTOM_ONE) ? BarcodeRule.VALUE_LENGTH_CUSTOM_ONE : ruleValue;
		ruleValue = (ruleKey == BarcodeRule.VALUE_KEY_CUSTOM_TWO) ? BarcodeRule.VALUE_LENGTH_CUSTOM_TWO : ruleValue;
		ruleValue = (ruleKey == BarcodeRule.VALUE_KEY_CUSTOM_THREE) ? BarcodeRule.VALUE_LENGTH_CUSTOM_THREE : ruleValue;
		return ruleValue;
	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
	}

	/**
	 * Dismisses open dialogs and sets isDestroy so pending handler messages, tasks and listeners
	 * skip their work. The value list is cleared and nulled only when it holds rows.
	 */
	private void destroy() {

		if (mPrompt != null)
			mPrompt.dismiss();
		if (mToast != null)
			mToast.cancel();
		removeLoading();

		isDestroy = true;

		mDelay = null;

		if ((mBarcodeValue != null) && (mBarcodeValue.size() > 0)) {
			mBarcodeValue.clear();
			mBarcodeValue = null;
		}

	}

	@Override
	public void onDestroyView() {
		// destroy runs before super so the flag is already set while the views are torn down.
		destroy();
		super.onDestroyView();
		System.gc();
	}

	/**
	 * Runs after every load or search: it refreshes the list and, once, wires the search button
	 * and watcher when those views exist. It shows a tip when no rows came back.
	 */
	public void notifyAttributeChange() {

		if (!isDestroy && getActivity() != null) {

			setListAdapter();
			mAdater.notifyDataSetChanged();

			if (mAttributeWatcher == null && btn_attribute_search != null && et_attribute_search != null) {

				btn_attribute_search.setOnClickListener(new Clicks());

				vNew.setOnClickListener(new Clicks());

				searchAttributeChange();

			}

			// A null or empty result shows the "no records" tip from resources.
			if ((mBarcodeValue == null) || (mBarcodeValue.size() <= 0))
				showTips(getResources().getString(R.string.wholeSaleNew_no_order));

		}

	}

	/**
	 * On each edit, text that is blank after trimming and removing the two-character sequences
	 * backslash-n and backslash-r reloads the full list. Any other text starts a pattern search.
	 */
	private void searchAttributeChange() {

		mAttributeWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String attr = "" + s;
				String dest = "" + attr.trim().replace("\\n", "").replace("\\r", "");

				if (dest.isEmpty()) {
					et_attribute_search.setTag(null);
					reLoadPage();
				} else if (!isDestroy && !dest.isEmpty()) {
					// While searching, the tag holds the raw text; it is null after the field is
					// cleared.
					et_attribute_search.setTag(attr);
					asyncTask task = new asyncTask();
					task.execute(ASYNCTASK_KEY_SEARCH);
				}
			}
		};

		et_attribute_search.addTextChangedListener(mAttributeWatcher);

	}

	/**
	 * Shows the progress panel and reloads every value for the rule, as on first open.
	 */
	private void reLoadPage() {

		showProgress();

		asyncTask task = new asyncTask();
		task.execute(ASYNCTASK_KEY_VALUES);

	}

	/**
	 * One listener class serves the search button and the Add button, told apart by view id.
	 */
	private class Clicks implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			if (!isDestroy) {
				removeLoading();
				closeShoftInputMode();

				switch (v.getId()) {
				case R.id.selectAttribute_search_btn:
					asyncTask task = new asyncTask();
					task.execute(ASYNCTASK_KEY_ACCURATE);
					break;

				case R.id.selectBarcodeValue_new:
					String category = getBarcodeName();
					String mesg = "";
					// Checks run in order: rule empty, rule has invalid characters, name empty,
					// name has invalid characters. The colon check runs separately afterwards and
					// replaces any earlier message, e.g. name "a:b" always gets the colon message.
					if (vRuleName.getText().toString().trim().equals(""))
						mesg = "新增失败，请输" + getRuleNameHint() + "。";
					else if (!ValidData.validCodeIndectChar(vRuleName.getText().toString().trim()))
						mesg = "新增失败，" + getRuleNameHint() + "不能输入特殊字符。";
					else if (category.equals(""))
						mesg = "新增失败，请输商品属性名称。";
					else if (!ValidData.validCodeIndectChar(category))
						mesg = "新增失败，商品属性不能输入特殊字符。";
					if (category.indexOf(":") != -1)
						mesg = "新增失败，商品属性名称不能输入\":\"。";
					if (!mesg.equals(""))
						mPrompt = new Prompt(getActivity(), vNew).setSureButton(getResources().getString(R.string.confirm), null).setText(mesg).show();
					else {
						// The NEW task starts only after the user confirms. The loading dialog
						// stays open until onPostExecute removes it.
						mPrompt = new Prompt(getActivity(), vNew).setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mLoading = new Loading(getActivity(), vNew);
								mLoading.setText("正在新增");
								mLoading.show();
								asyncTask task = new asyncTask();
								task.execute(ASYNCTASK_KEY_NEW);
							}
						}).setCloseButton(getResources().getString(R.string.cancel), null).setText("请确认是否要新增\"" + getBarcodeName() + "\"商品属性?").show();
					}
					break;

				}

			}

		}
	}

	@Override
	public void onBackClick() {
		if (!isDestroy) {
			goBack();
		}
	}

	@Override
	public void onConfirmClick() {
	}

	@Override
	public void onFinishClick() {
		if (!isDestroy) {
			goFinish();
		}
	}

	@Override
	public void onCloseClick() {
	}

	/**
	 * Without a CLASS_KEY argument it finishes the activity with a slide-out animation. Otherwise
	 * it asks WindowActivity for the fragment under that key and shows it, passing
	 * CLASS_REPLACE_KEY.
	 */
	private void goBack() {
		if (!isDestroy && getActivity() != null) {

			closeShoftInputMode();
			String backClass = null;
			if ((getArguments() != null) && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY"))
				backClass = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
			if ((backClass == null) || backClass.equals("")) {
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.goout_right);
			} else {
				Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
				((WindowActivity) getActivity()).showFragment(fragment, true, getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));

			}

		}
	}

	/**
	 * Requires a selection, then returns rule, rule id, tcid, name and code either as RESULT_OK
	 * with the bundle under "bundle", or through setResults on the previous fragment before
	 * showing it.
	 */
	private void goFinish() {
		if (!isDestroy) {
			closeShoftInputMode();
			if (mCheckedCode < 0)
				mPrompt = new Prompt(getActivity(), vList).setSureButton(getResources().getString(R.string.close), null).setText("请先选择商品属性").show();
			else {

				Bundle args = new Bundle();
				args.putString(PARAMS_RULE, mBarcodeRule);
				args.putInt(PARAMS_RULE_ID, mBarcodeRuleId);
				args.putInt(PARAMS_TC_ID, mTcid);
				args.putString(PARAMS_NAME, mCheckedName);
				args.putInt(PARAMS_CODE, mCheckedCode);

				String backClass = null;
				if ((getArguments() != null) && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY"))
					backClass = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
				if ((backClass == null) || backClass.equals("")) {
					Intent intent = new Intent();
					intent.putExtra("bundle", args);
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
					getActivity().overridePendingTransition(0, R.anim.goout_right);
				} else {
					Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
					// The replace key is copied into the returned args so the receiving fragment
					// gets it as well.
					args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
					((WindowFrameTop.OnWindowFrameTopActionListener) fragment).setResults(args);
					((WindowActivity) getActivity()).showFragment(fragment, true, getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
				}

			}
		}
	}

	@Override
	public void onTitle() {
		if (!isDestroy && getActivity() != null)
			((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.selectBarcodeValue_title) + mBarcodeRuleId);
	}

	@Override
	public String getClassName() {
		return TAG;
	}

}
