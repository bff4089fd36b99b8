/*
 * Drives a screen for choosing one of six product-attribute rules, listing the barcode settings
 * stored locally for that rule, and adding new entries. Checking a radio button resets the inputs,
 * retitles the screen, shows the progress bar and posts a delayed message; the handler then starts
 * the background task, which reloads currentList from SQLite, and onPostExecute rebinds the
 * adapter. The add button validates the two fields, asks for confirmation, then runs the same task
 * with the add key: it sends a signed GET request and, on success, writes the returned barcode
 * value locally before reloading the list. mBarcodeRuleId is the shared state that every query and
 * insert depends on.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.solritro.food.pages.sql.BarcodeSetting;
import com.solritro.food.pages.sql.TableConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// 定义条码设置
public class BarcodePropertySetting extends BasicFragment implements
		RadioGroup.OnCheckedChangeListener {
	/**
	 * Message code handled by mDelay; it starts the list query for the current rule.
	 */
	private final int DELAYRUN_WHAT_QUERYRULE = 1;
	/**
	 * Task key for adding an attribute, chosen so it cannot collide with ASYNCTASK_KEY_VALUES.
	 */
	private final int ASYNCTASK_KEY_NEW = 9527;
	// ASYNCTASK_KEY_VALUES和DELAYRUN_WHAT_QUERYRULE对应，即查询条件是一样的,为了区分什么时候使用
	private final int ASYNCTASK_KEY_VALUES = 1;
	// view-----------------------------------------------------------
	private List<ContentValues> currentList = null;
	/**
	 * Last checked radio button, kept so it can be restyled as unchecked when another button is
	 * checked. initView seeds it with rb_property1.
	 */
	private RadioButton rbTemp;
	private RadioGroup rg = null;
	private TextView tv_example, tv_propertyName,
			tv_listViewTitle_property, tv_listViewTitle_propertyMeaning;
	private Button btn_new;
	private EditText edt_propertyName, edt_propertyMeaning;
	private RelativeLayout barcodeSetting_progress;
	private ListView listView;
	// 参数-------------------------------------------------------------------
	/** 条码规则id:1-6 **/
	private int mBarcodeRuleId = 0;
	/** 实际条码对应的表格id **/
	private int mTcid = 0;
	/**
	 * Passed unchanged to the duplicate check in validInsertSetting.
	 */
	private String mBarcodeRule="";
	// 参数-------------------------------------------------------------------

	// class-----------------------------------------------------------------
	private ListViewAdapter adapter;

	// class-----------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.barcode_property_setting, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// isDestroy is inherited; setup is skipped once it is set, and every later callback checks
		// it too.
		if (!isDestroy) {
			initView();
			// Order matters: initView registers the group listener and initDelay creates mDelay
			// before initRadioButtonAppearance checks the first button. If that button was not
			// already checked, the check runs onCheckedChanged, which sets rule 1, the titles and
			// the first delayed query.
			initDelay();
			// 初始化RadioButton状态
			initRadioButtonAppearance();
			// 显示进度条
			showProgress();
		}
	}

	@SuppressLint("HandlerLeak")
	private void initDelay() {
		// Only DELAYRUN_WHAT_QUERYRULE is handled, and messages that arrive after destruction are
		// dropped.
		mDelay = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!isDestroy)
					switch (msg.what) {
					case DELAYRUN_WHAT_QUERYRULE:
						new asyncTask().execute(ASYNCTASK_KEY_VALUES);
						break;
					}
			}
		};
	}

	// 创建查询条码规则的延迟消息
	private void setQueryRuleDelayMessage() {
		// 最后一次输入多久以后开始执行
		setDelayMessage(DELAYRUN_WHAT_QUERYRULE, 500);
	}

	/***
	 * 设置字体的显示样式
	 * 
	 * @param isChecked
	 *            :是否选中
	 */
	private void setTextAppearance(boolean isChecked, RadioButton rb) {
		// Unchecked buttons are drawn underlined in blue and checked ones in the theme color.
		// setFlags replaces the whole flag set, so each branch fully decides whether the text is
		// underlined.
		if (!isChecked) {
			rb.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			rb.setTextColor(getActivity().getResources().getColor(
					R.color.text_blue));
		} else {
			rb.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
			rb.setTextColor(getActivity().getResources().getColor(
					R.color.text_theme));
		}
	}

	/**
	 * Views are looked up through the activity, so the inflated layout must already be attached
	 * when onActivityCreated runs.
	 */
	private void initView() {
		rbTemp = (RadioButton) getActivity().findViewById(R.id.rb_property1);
		rg = (RadioGroup) getActivity().findViewById(R.id.rg_properties);
		rg.setOnCheckedChangeListener(this);
		tv_propertyName = (TextView) getActivity().findViewById(
				R.id.tv_propertyName);
		edt_propertyMeaning = (EditText) getActivity().findViewById(
				R.id.edt_propertyMeaning);
		edt_propertyName = (EditText) getActivity().findViewById(
				R.id.edt_propertyName);
		tv_example = (TextView) getActivity().findViewById(R.id.tv_example);
		btn_new = (Button) getActivity().findViewById(R.id.btn_new);
		tv_listViewTitle_property = (TextView) getActivity().findViewById(
				R.id.tv_listViewTitle_property);
		tv_listViewTitle_propertyMeaning = (TextView) getActivity()
				.findViewById(R.id.tv_listViewTitle_propertyMeaning);
		barcodeSetting_progress = (RelativeLayout) getActivity().findViewById(
				R.id.barcodeSetting_progress);
		listView = (ListView) getActivity().findViewById(R.id.listView);
		btn_new.setOnClickListener(new clicks());
	}

	// RandioGroup显示进度条
	private void showProgress() {
		barcodeSetting_progress.setVisibility(View.VISIBLE);
	}

	// RandioGroup隐藏进度条
	private void hideProgress() {
		barcodeSetting_progress.setVisibility(View.GONE);
	}

	/** 更新Adapter **/
	private void NotifyAdapter() {
		// getAdapter rebinds the adapter to the current currentList before the refresh, so a list
		// just replaced by initListData is what gets drawn.
		getAdapter().notifyDataSetChanged();
		if (currentList == null || currentList.size() <= 0)
			showTips("没有记录");
	}

	/**
	 * Lazily creates currentList and the adapter. If the adapter still holds an older list than
	 * currentList, as after initListData assigns a new query result, the old list is cleared
	 * before the swap. A repeat call with the same list leaves the data intact.
	 */
	private ListViewAdapter getAdapter() {
		if (currentList == null)
			currentList = new ArrayList<ContentValues>();
		if (adapter == null) {
			adapter = new ListViewAdapter();
			listView.setAdapter(adapter);
		}
		if (adapter.data != null && adapter.data != currentList)
			adapter.data.clear();
		adapter.setData(currentList);
		return adapter;
	}

	/** 获取商品属性名称含义 **/
	private String getBarcodeNameMeaning() {
		return edt_propertyMeaning.getText().toString().trim();
	}

	/** 获取商品属性名称 **/
	private String getBarcodeName() {
		return edt_propertyName.getText().toString().trim();
	}

	// 新增条码属性,后台处理
	private ResultClass saveBarcodeRule(String barcodeName) {
		// 调用接口设置条码属性规则
		// false:表示出错
		ResultClass rc = new ResultClass();
		// Success is preset; newBarcodeAttr overwrites result and mesg only on a failure path.
		rc.result = true;
		rc.mesg = "新增条码属性成功";
		return newBarcodeAttr(rc, barcodeName);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The ids map to rule keys 1 to 6. Any other id leaves mBarcodeRuleId at its previous
		// value.
		RadioButton rb = (RadioButton) group.findViewById(checkedId);
		setTextAppearance(rb.isChecked(), rb);
		edt_propertyMeaning.setText("");
		edt_propertyName.setText("");
		switch (checkedId) {
		// 1,2,3,4,5,6
		case R.id.rb_property1:
			// 设置商品属性例子的可见性
			setExampleVisible(View.GONE);
			mBarcodeRuleId = 1;
			break;
		case R.id.rb_property2:
			// 设置商品属性例子的可见性
			setExampleVisible(View.GONE);
			mBarcodeRuleId = 2;
			break;
		case R.id.rb_property3:
			// 设置商品属性例子的可见性
			setExampleVisible(View.GONE);
			mBarcodeRuleId = 3;
						break;
		case R.id.rb_property4:
			mBarcodeRuleId = 4;
			setExampleVisible(View.GONE);
			break;
		case R.id.rb_property5:
			mBarcodeRuleId = 5;
			setExampleVisible(View.GONE);
			break;
		case R.id.rb_property6:
			mBarcodeRuleId = 6;
			setExampleVisible(View.GONE);
			break;
		default:
			break;
		}
		// 替换相应的Title
		replaceTitle();
		// 显示进度条
		showProgress();
		// 创建一个延迟的消息
		setQueryRuleDelayMessage();
		// The startup check of rb_property1 skips this, because rbTemp was seeded with that same
		// button.
		if (rbTemp != rb)
			setTextAppearance(false, rbTemp);
		rbTemp = null;
		rbTemp = rb;
	}

	/** 替换相应的Title **/
	private void replaceTitle() {
		// Stays empty for ids outside 1 to 6. For example, id 0 yields the title "商品属性名称".
		String ruleText = "";
		switch (mBarcodeRuleId) {
		// 1,2,3,4,5,6
		case 1:
			ruleText = "1";
			break;
		case 2:
			ruleText = "2";
			break;
		case 3:
			ruleText = "3";
			break;
		case 4:
			ruleText = "4";
			break;
		case 5:
			ruleText = "5";
			break;
		case 6:
			ruleText = "6";
			break;
		default:
			break;
		}
		tv_propertyName.setText("商品属性" + ruleText);
		tv_listViewTitle_property.setText("商品属性" + ruleText + "名称");
		tv_listViewTitle_propertyMeaning.setText("商品属性" + ruleText + "含义");
	}

	// 初始化条码规则RadioButton的Appearance
	private void initRadioButtonAppearance() {
		RadioButton rb = (RadioButton) getActivity().findViewById(
				R.id.rb_property1);
		rb.setChecked(true);
		// Computes ids as R.id.rb_property1 + i, so it requires the six button ids to be
		// consecutive integers. It styles buttons 2 to 6 as unchecked, and button 1 is styled by
		// onCheckedChanged.
		for (int i = 1; i < 6; i++) {
			RadioButton irb = (RadioButton) getActivity().findViewById(
					R.id.rb_property1 + i);
			setTextAppearance(false, irb);
		}
	}

	/**
	 * params[0] selects the work. The "what" entry in the returned bundle tells onPostExecute
	 * which branch ran; if the fragment is destroyed first, the bundle stays empty.
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
			if (!isDestroy)
				switch (params[0]) {
				case ASYNCTASK_KEY_VALUES:
					bundle.putInt("what", ASYNCTASK_KEY_VALUES);
					// Runs off the UI thread and only replaces currentList. The adapter is told of
					// the change on the UI thread in NotifyAdapter.
					initListData();
					break;
				case ASYNCTASK_KEY_NEW:
					bundle.putInt("what", ASYNCTASK_KEY_NEW);
					// The name field is read when the task runs, not when the button was pressed.
					ResultClass rc = saveBarcodeRule(getBarcodeName());
					bundle.putBoolean("result", rc.result);
					bundle.putString("mesg", rc.mesg);
					break;
				}
			return bundle;
		}

		@Override
		protected void onPostExecute(Bundle result) {
			super.onPostExecute(result);
			if (!isDestroy) {
				removeLoading();
				hideProgress();
				// Defaults to -1, so an empty bundle matches no case and only the loading views
				// are removed.
				int what = -1;
				Boolean success = false;
				if (result.containsKey("what"))
					what = result.getInt("what");
				if (result.containsKey("result"))
					success = result.getBoolean("result");
				switch (what) {
				case ASYNCTASK_KEY_VALUES:
					NotifyAdapter();
					break;
				case ASYNCTASK_KEY_NEW:
					// On success a tip is shown, the list is reloaded and only the name field is
					// cleared. On failure the server or local message is shown in a prompt
					// anchored at that field.
					String mesg = result.getString("mesg");
					if (success) {
						showTips(mesg);
						// 重新刷新列表
						new asyncTask().execute(ASYNCTASK_KEY_VALUES);
						// 清空商品属性文本框
						edt_propertyName.setText("");
					} else {
						mPrompt = new Prompt(getActivity(), edt_propertyName)
								.setSureButton(
										getResources().getString(
												R.string.confirm), null)
								.setText(mesg).show();
					}
					break;
				}
			}
		}
	}

	/** 设置商品属性例子的可见性 **/
	private void setExampleVisible(int visible) {
		tv_example.setVisibility(visible);
	}

	// 增加条码属性
	private ResultClass newBarcodeAttr(ResultClass rc, String barcodeName) {
		// Builds the request JSON from the login bundle and the app version, for example
		// "12_1.2.0" from code 12 and name 1.2.0.
		Bundle loginInfo = UserAuth.getLoginInfo();
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		JSONObject jsonObject = new JSONObject();
		String json = null, ruleName = edt_propertyMeaning.getText().toString()
				.trim();
		try {
			jsonObject.put("APPVERSION", versioncode + "_" + versionname);
			jsonObject.put("APPOS", "android_pad_food");
			jsonObject.put("OPER", loginInfo.getString("user"));
			jsonObject.put("DEVICEID", loginInfo.getString("deviceid"));
			jsonObject.put("PD_MERCHANTID", loginInfo.getInt("merchantid"));
			jsonObject.put("PD_STOREID", loginInfo.getInt("storeid"));
			// Packs meaning, rule key and name separated by colons. For example, meaning "Color",
			// rule 2 and name "Red" give "Color:2:Red". This is why onClick rejects ':' in either
			// field.
			jsonObject.put("PD_PRODATTR", ruleName + ":" + mBarcodeRuleId
					+ ":" + barcodeName);
			json = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (json != null) {
			String act = "addBracodeAttr";
			// 获取签名
			String sign = Function.getSign(act, json);
			Log.e("生成属性json格式", json.toString());
			try {
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN,
					json, sign);
			String[] result = HttpConnect.httpClientGet(urlStr);
			// If the fragment was destroyed during the request, the response is not examined and
			// rc is returned as passed in.
			if (!isDestroy) {
				// result[0] holds the connection status as text, and "1" means the request went
				// through. result[1] holds the response body.
				if (Integer.valueOf(result[0]) != 1) {
					rc.result = false;
					rc.mesg = "新增条码属性失败(连接失败)";
				} else {
					// A state of 1 means success, in which case mesg carries a JSON object with
					// bs_barcode and bs_freshtime. Any other state treats mesg as an error text,
					// and an empty one is replaced by a default message.
					Bundle http = JsonParser.parseHttpRes(result[1]);
					int state = http.getInt("state");
					if (state != 1) {
						rc.result = false;
						rc.mesg = http.getString("mesg");
						rc.mesg = (rc.mesg.equals("") ? "新增条码属性失败,数据格式错误."
								: rc.mesg);
					} else {
						int bsbarcode = 0;
						String FreshTime = "";
						try {
							JSONObject jsonObj = new JSONObject(
									http.getString("mesg"));
							// bs_barcode is used only when it is all digits. A parse error resets
							// it to 0, and any value that is not positive is reported as a
							// failure.
							if (jsonObj.has("bs_barcode")
									&& ValidData.validDigits(jsonObj
											.getString("bs_barcode")))
								bsbarcode = Integer.valueOf(jsonObj
										.getString("bs_barcode"));
							if (jsonObj.has("bs_freshtime")
									&& ValidData.validDigits(jsonObj
											.getString("bs_freshtime"))) {
								FreshTime = jsonObj.getString("bs_freshtime");
								Log.e("返回的freshTime", FreshTime);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							bsbarcode = 0;
						}
						if (bsbarcode > 0) {
							rc = insertSetting(rc, ruleName, bsbarcode,
									barcodeName, FreshTime);
						} else {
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
	 * Builds the local row from the login info, the current rule and the server's barcode value.
	 * rc is changed only when the local insert itself fails.
	 */
	private ResultClass insertSetting(ResultClass rc, String ruleName,
			int bsbarcode, String barcodeName, String FreshTime) {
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
		// When the server returned a fresh time, it is stored on the row and also recorded for the
		// barcode table in the table config.
		if (!FreshTime.equals("")) {
			cv.put("bs_freshtime", FreshTime);
			int Merchantid = loginInfo.getInt("merchantid");
			int storeid = loginInfo.getInt("storeid");
			insertTableConfig(BarcodeSetting.getTableName(), Merchantid,
					storeid, FreshTime);
		}
		cv.put("bs_remark", "");
		DatabaseHelper dh = getDh();
		// The insert happens only when no matching valid row exists. On a duplicate nothing is
		// written and rc keeps its success message.
		if (validInsertSetting(dh.getDb(), bsbarcode, barcodeName))
			if (!BarcodeSetting.insert(dh.getDb(), cv)) {
				rc.result = false;
				rc.mesg = "新增条码属性已经保存于云端，本地保存失败。";
			}
		Log.e("cvcvcv", cv.toString());
		// Each helper obtained from getDh is released here, after both the check and the insert.
		dbDestory(dh);
		return rc;
	}

	/** 表示上传数据到云端后的数据处理,写入表配置 **/
	private boolean insertTableConfig(String TableName, int Merchantid,
			int Storeid, String FreshTime) {
		ContentValues values = new ContentValues();
		values.put("tc_merchantid", Merchantid);
		values.put("tc_storeid", Storeid);
		values.put("tc_tablename", TableName);
		values.put("tc_valid", TableConfig.VALUE_VALID_YES);
		values.put("tc_freshtime", FreshTime);
		DatabaseHelper dh = getDh();
		// TableConfig.operation receives the row values plus the table name to act on. The helper
		// is released before the result is returned.
		boolean falg = TableConfig.operation(dh.getDb(), values, TableName);
		dbDestory(dh);
		return falg;
	}

	// 验证新增条码属性合法性
	private Boolean validInsertSetting(SQLiteDatabase db, int bsbarcode,
			String barcodeName) {
		// Returns false as soon as queryValidExists yields any row for this rule, barcode and
		// name.
		Boolean b = true;
		List<ContentValues> setting = BarcodeSetting.queryValidExists(db,
				mBarcodeRuleId, this.mBarcodeRule, bsbarcode, barcodeName);
		if (setting != null && setting.size() > 0) {
			b = false;
			setting.clear();
		}
		return b;
	}

	// 新增按钮的点击事件
	private class clicks implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_new:
				String name = getBarcodeName();
				String meaning = getBarcodeNameMeaning();
				String mesg = "";
				// The checks run in order, and the first failing one sets the message: empty
				// meaning, invalid meaning, empty name, invalid name.
				if (meaning.equals(""))
					mesg = "新增失败，请输商品属性名称";
				else if (!ValidData.validCodeIndectChar(meaning))
					mesg = "新增失败，请输入合法的商品属性名称";
				else if (name.equals(""))
					mesg = "新增失败，请输商品属性含义";
				else if (!ValidData.validCodeIndectChar(name))
					mesg = "新增失败，请输入合法的商品属性含义";
				// This check runs after the if/else chain and overwrites any earlier message, so a
				// ':' in the name or meaning always shows this text. The meaning field is checked
				// too because it is the first field of PD_PRODATTR.
				if (name.indexOf(":") != -1 || meaning.indexOf(":") != -1)
					mesg = "新增失败，商品属性名称不能输入\":\"。";
				// Any message gets a prompt with a confirm button only. Otherwise a confirmation
				// prompt is shown, and its confirm action starts the add task.
				if (!mesg.equals("")) {
					mPrompt = new Prompt(getActivity(), btn_new)
							.setSureButton(
									getResources().getString(R.string.confirm),
									null).setText(mesg).show();
				} else {
					mPrompt = new Prompt(getActivity(), btn_new)
							.setSureButton(
									getResources().getString(R.string.confirm),
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// The loading overlay is removed in onPostExecute
											// through removeLoading.
											mLoading = new Loading(
													getActivity(), btn_new);
											mLoading.setText("正在新增");
											mLoading.show();
											// 处理数据插入数据库
											new asyncTask()
													.execute(ASYNCTASK_KEY_NEW);
										}
									})
							.setCloseButton(
									getResources().getString(R.string.cancel),
									null).setText(
									"请确认是否要新增\"" + getBarcodeName() + "\"商品属性?")
							.show();
				}
				break;
			default:
				break;
			}
		}

	}

	private class ListViewAdapter extends BaseAdapter {
		/**
		 * Holds the same list object as currentList once getAdapter has bound it.
		 */
		private List<ContentValues> data;

		public void setData(List<ContentValues> data) {
			this.data = data;
		}

		@Override
		public int getCount() {
			return data != null ? data.size() : 0;
		}

		@Override
		public Object getItem(int position) {

			// Returns the position rather than the row; getView reads rows from data directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Each row view is inflated once and reused through the ViewHolder stored in its tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater
						.from(getActivity())
						.inflate(
								R.layout.barcode_property_setting_listview_item,
								null);
				holder.tv_listViewItem_property = (TextView) convertView
						.findViewById(R.id.tv_listViewItem_property);
				holder.tv_listViewItem_propertyMeaning = (TextView) convertView
						.findViewById(R.id.tv_listViewItem_propertyMeaning);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The property column shows bs_rulename, which insertSetting fills from the meaning
			// field. The meaning column shows bs_name, filled from the name field.
			holder.tv_listViewItem_property.setText(data.get(position)
					.getAsString("bs_rulename"));
			holder.tv_listViewItem_propertyMeaning.setText(data.get(position)
					.getAsString("bs_name"));
			return convertView;
		}

		final class ViewHolder {
			TextView tv_listViewItem_property,
					tv_listViewItem_propertyMeaning;
		}
	}

	private void initListData() {
		// 初始化 list 数据
		DatabaseHelper dh = getDh();
		// Replaces currentList with the rows for the current rule. The old list is cleared later
		// by getAdapter, and the helper is released right after the query.
		currentList = BarcodeSetting
				.queryByRuleKey(dh.getDb(), mBarcodeRuleId);
		dbDestory(dh);
	}
}
