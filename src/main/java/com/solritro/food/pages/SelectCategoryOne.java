/*
 * Lists the top-level (level 0) product categories stored on the device, lets the user pick,
 * search, add or delete one, and hands the pick back to the caller. Loading starts from a delayed
 * handler message. Every database or network job runs in asyncTask: doInBackground fills the
 * shared mLoadedList, and onPostExecute moves it on the UI thread into mList, which the adapter
 * reads. Choosing a row writes level 0 of mTypeIds/mTypeNames and clears levels 1 and 2, and rows
 * with children open SelectCategoryTwo. Confirm returns the picked arrays; back returns the arrays
 * received in the arguments.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.solritro.food.pages.sql.ProductType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectCategoryOne extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {

	public final static String TAG = "SelectCategoryOne";

	/**
	 * Bundle keys for the three-element id and name arrays, one slot per category level, read on
	 * entry and written on return.
	 */
	public final static String PARAMS_ID 			= "com.solritro.food.pages.SelectCategoryOne.ID";
	public final static String PARAMS_NAME 			= "com.solritro.food.pages.SelectCategoryOne.NAME";

	
	/**
	 * Level this page shows; children counted for the arrow are at VALUE_LEVEL + 1.
	 */
	public final static int VALUE_LEVEL = 0;

	/**
	 * Task keys passed as the first asyncTask parameter and echoed back as "what" so onPostExecute
	 * knows which result it holds.
	 */
	private final static int ASYNCTASK_KEY_GETLIST 	= 1;
	private final static int ASYNCTASK_KEY_NEW 		= 2;
	private final static int ASYNCTASK_KEY_DELETE 	= 3;
	private final static int ASYNCTASK_KEY_SEARCH 	= 4;
	private final static int ASYNCTASK_KEY_ACCURATE = 5;

	private final static int DELAYRUN_WHAT_LIST 	= 1;
	
	
	public static int PAGE_WIDTH = 615;
	
	
	private ListView vList;
	private Button vNew;
	private RelativeLayout lProgress;
	private RelativeLayout lSearch;
	private EditText vCategory;

	/**
	 * Working selection, changed by setType and returned on confirm; each array holds levels 0, 1
	 * and 2.
	 */
	private String[] mTypeNames = { "", "", "" };
	/**
	 * Selection received on entry, returned unchanged on back except when its level-0 category is
	 * deleted.
	 */
	private String[] mCategoryName = { "", "", "" };
	private int[] mCategoryId = { -1, -1, -1 };
	private int[] mTypeIds = { -1, -1, -1 };
	/**
	 * Parent id sent for new and deleted categories; it stays 0 here, matching the top level.
	 */
	private int mParentid = 0;
	
	/**
	 * Rows the adapter shows; assigned only in onPostExecute so it changes on the UI thread.
	 */
	private List<ContentValues> mList; // 整个类别列表
	/**
	 * Filled by the query methods on the background thread, then picked up by the task as mResult.
	 */
	private List<ContentValues> mLoadedList;
	private ListAdapter mAdater;
	/**
	 * Stays null until the first list arrives, so the search box has no listener before then.
	 */
	private TextWatcher mCategoryWatcher;
	private EditText et_category_search;
	private Button selectCategory_search_btn;

	/**
	 * The handler only starts a list task, and drops the message once the fragment is destroyed or
	 * detached, because the task would touch views that no longer exist.
	 */
	private void initDelay() {
		mDelay = new Handler() {
			public void handleMessage(Message msg) {
				if (isDestroy || getActivity() == null) {
					return;
				}
				switch (msg.what) {
				case DELAYRUN_WHAT_LIST:
					new asyncTask().execute(ASYNCTASK_KEY_GETLIST);
					break;
				default:
					break;
				}
			}
		};
	}
	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list, container, false);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		// The arguments carry three-level arrays of ids and names. All three levels are copied
		// into the current category, which going back returns unchanged.
		if ( getArguments() != null && getArguments().containsKey(PARAMS_ID) ) {
			mTypeIds = getArguments().getIntArray(PARAMS_ID);
			mTypeNames = getArguments().getStringArray(PARAMS_NAME);
			// Cloned so setType's writes to mTypeIds/mTypeNames do not reach the arrays back
			// returns.
			mCategoryName = mTypeNames.clone();
			mCategoryId = mTypeIds.clone();
		}
		
		initDelay();
		initView();
		// The progress view stays up until the first task's onPostExecute calls hideProgress.
		showProgress();
		setGetListDelayMessage();
	}
	
	
	private void initView() {
		lProgress = (RelativeLayout) getActivity().findViewById(R.id.list_progress);

		
		lSearch = (RelativeLayout)getActivity().findViewById(R.id.selectCategory_search);
		et_category_search = (EditText) getActivity().findViewById(R.id.et_category_search);
		selectCategory_search_btn = (Button) getActivity().findViewById(R.id.selectCategory_search_btn);
		
		selectCategory_search_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The exact-match search runs only for non-blank trimmed text.
				if (!(getSearch().equals("")) && (getSearch()!=null)){
					asyncTask task = new asyncTask();
					task.execute(ASYNCTASK_KEY_ACCURATE);
				}
				
			}
		});
		
		
		vList = (ListView) getActivity().findViewById(R.id.list_list);

			
		vNew = (Button) getActivity().findViewById(R.id.list_new);
		vNew.setOnClickListener(new Clicks());
		
		vCategory = (EditText) getActivity().findViewById(R.id.list_new_name);
		
		onTitle();
	}

	
	/**
	 * 设置延时加载列表消息
	 */
	protected void setGetListDelayMessage() {
		// Posts DELAYRUN_WHAT_LIST with a 500 ms delay; the handler from initDelay then starts the
		// list task.
		setDelayMessage(DELAYRUN_WHAT_LIST, 500);
	}

	
	/**
	 * 删除延时加载列表消息
	 */
	protected void removeGetListMenuDelayMessage() {
		removeDelayMessage(DELAYRUN_WHAT_LIST);
	}

	
	/**
	 * 显示加载进度
	 */
	private void showProgress(){
		lProgress.setVisibility(View.VISIBLE);
		vList.setVisibility(View.GONE);
	}
	
	
	private void hideProgress(){
		lProgress.setVisibility(View.GONE);
		vList.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * 列表设置 Adapter
	 */
	private void setListAdapter() {
		if (isDestroy || getActivity() == null) {
			return;
		}
		// The first call creates and attaches the adapter; later calls only refresh it, because it
		// reads mList directly.
		if (mAdater == null) {
			mAdater = new ListAdapter(getActivity());
			vList.setAdapter(mAdater);
		} else {
			mAdater.notifyDataSetChanged();
		}
	}
	

	/**
	 * 从数据库中查询类别列表
	 */
	private void queryList() {
		// The query result goes to mLoadedList and may be null; onPostExecute hands it to mList
		// on the UI thread. The adapter and the callers handle null.
		List<ContentValues> mList;
		// This local mList shadows the field, so the background thread never writes the list the
		// adapter is reading.
		DatabaseHelper dh = getDh();
		mList = ProductType.querySuperLevel(dh.getDb());
		if ( mList != null ) {
			int typeid;
			int count;
			int len = mList.size();
			for (int i = 0; i < len; i++) {
				typeid = mList.get(i).getAsInteger("pt_typeid");
				// Counts the level-1 children whose parent is this row, for example 3 for a
				// category with three subcategories, and stores the count as pt_childs, which
				// drives the arrow in getView.
				count 			= ProductType.queryCountByParentidAndLevel(dh.getDb(), typeid, VALUE_LEVEL + 1);
				mList.get(i).put("pt_childs", count);
			}
		}
		mLoadedList = mList;
		dbDestory(dh);
	}
	
	/**
	 * Same as queryList, but rows and child counts both come from the like-match queries on the
	 * search text.
	 */
	private void queryCategory() {
		List<ContentValues> mList;
		DatabaseHelper dh = getDh();
		mList = ProductType.LikeQuery(dh.getDb(), getSearch());
		if ( mList != null ) {
			int typeid;
			int count;
			int len = mList.size();
			for (int i = 0; i < len; i++) {
				typeid = mList.get(i).getAsInteger("pt_typeid");
				count 			= ProductType.likeQueryCountByParentidAndLevel(dh.getDb(), typeid, VALUE_LEVEL + 1,getSearch());
				mList.get(i).put("pt_childs", count);
			}
		}
		mLoadedList = mList;
		dbDestory(dh);
	}
	
	
	
	/**
	 * Same as queryCategory, but with the exact-match queries; started only from the search
	 * button.
	 */
	private void queryCategoryAccurate() {
		List<ContentValues> mList;
		DatabaseHelper dh = getDh();
		mList = ProductType.AccurateQuery(dh.getDb(), getSearch());
		if ( mList != null ) {
			int typeid;
			int count;
			int len = mList.size();
			for (int i = 0; i < len; i++) {
				typeid = mList.get(i).getAsInteger("pt_typeid");
				count 			= ProductType.accurateQueryCountByParentidAndLevel(dh.getDb(), typeid, VALUE_LEVEL + 1,getSearch());
				mList.get(i).put("pt_childs", count);
			}
		}
		mLoadedList = mList;
		dbDestory(dh);
	}
	
	private String getSearch(){
		return et_category_search.getText().toString().trim();
	}
	
	/**
	 * Changes rc only on failure, so the success message set by newCategory survives a good
	 * insert.
	 */
	private ResultClass insertCategory(ResultClass rc, ContentValues cv) {
		DatabaseHelper dh = getDh();
		boolean ok = ProductType.insert(dh.getDb(), cv);
		if ( !ok ) {
			rc.result = false;
			rc.mesg = "新增类别已经保存于云端，本地保存失败。";
		}
		dbDestory(dh);
		return rc;
	}
	
	
	/**
	 * Creates a level-0 category on the server, then stores it locally under the id the server
	 * returns. Type 0 takes the typed name, any other type the default category name. Runs on the
	 * background thread and reports through the returned ResultClass.
	 */
	private ResultClass newCategory(int type) {
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = "新增类别成功";
		
		Bundle loginInfo = UserAuth.getLoginInfo();
		JSONObject jsonObject = new JSONObject();
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		String category;
		if (type == 0) {
			category = getCategoryName();
		} else {
			category = getResources().getString(R.string.productCategory_default);
		}
		String json = null;
		ContentValues cv = ProductType.getInsertColumn();
		cv.put("pt_merchantid", loginInfo.getInt("merchantid"));
		cv.put("pt_storeid", loginInfo.getInt("storeid"));
		cv.put("pt_operuser", loginInfo.getString("user"));
		cv.put("pt_parentid", mParentid);
		cv.put("pt_level", VALUE_LEVEL);
		cv.put("pt_name", category);
		
		// 获取 JSON
		try {
			jsonObject.put("appversion", versioncode + "_" + versionname);
			jsonObject.put("appos", "android_pad_food");
			jsonObject.put("oper", loginInfo.getString("user"));
			jsonObject.put("deviceid", loginInfo.getString("deviceid"));
			jsonObject.put("merchantid", loginInfo.getInt("merchantid"));
			jsonObject.put("storeid", loginInfo.getInt("storeid"));
			jsonObject.put("parentid", mParentid);
			jsonObject.put("level", VALUE_LEVEL);
			jsonObject.put("name", category);
			json = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if ( json != null ) {
			String act = "addProdClass";
			// The signature is computed over the raw JSON, before it is URL-encoded for the query
			// string.
			String sign = Function.getSign(act, json);
			try {
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
			String[] result = HttpConnect.httpClientGet(urlStr);
			// If the page went away during the request, rc still holds the success defaults set
			// above.
			if (isDestroy || getActivity() == null) {
				return rc;
			}
			// result[0] holds the connection status ("1" means a response arrived), and result[1]
			// holds the body, which JsonParser splits into state and mesg.
			if ( result == null || result.length < 2 ){
				rc.result = false;
				rc.mesg = "新增类别失败(连接异常)";
			} else {
				if ( Integer.valueOf(result[0]) != 1 ) {
					rc.result = false;
					rc.mesg = "新增类别失败(连接失败)";
				} else {
					Bundle http = JsonParser.parseHttpRes(result[1]);
					int state = http.getInt("state");
					if ( state != 1 ) {
						rc.result = false;
						rc.mesg = http.getString("mesg");
						// An empty server message is replaced by a generic format-error text.
						rc.mesg = rc.mesg.equals("") ? "新增类别失败,数据格式错误." : rc.mesg;
					} else {
						int typeid = 0;
						String freshtime = null;
						try {
							// On success mesg is itself JSON carrying the new pt_typeid and an
							// optional freshtime.
							JSONObject jsonObj = new JSONObject(http.getString("mesg"));
							typeid = Integer.valueOf( "" + jsonObj.getString("pt_typeid") );
							if ( jsonObj.has("freshtime") ) {
								freshtime = jsonObj.getString("freshtime");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Without an id above 0 nothing is inserted locally, so the local table
						// only gains rows the server accepted.
						if ( typeid > 0 ) {
							cv.put("pt_typeid", typeid);
							if ( freshtime != null ) {
								cv.put("pt_freshtime", freshtime);
							}
							rc = insertCategory(rc, cv);
						} else {
							rc.result = false;
							rc.mesg = "新增类别失败,类别ID获取失败.";
						}
					}
				}
			}
		} else {
			rc.result = false;
			rc.mesg = "新增类别失败(数据解析异常)";
		}
		cv.clear();
		return rc;
	}
	
	
	/**
	 * Opens the level-1 page with the current selection. CLASS_KEY is passed through unchanged so
	 * that page can return to the original caller, and the replace key names SelectCategoryTwo.
	 */
	private void goSelectCategoryTwo() {
		Bundle args = new Bundle();
		args.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY"));
		args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectCategoryTwo");
		args.putStringArray(SelectCategoryTwo.PARAMS_NAME, mTypeNames);
		args.putIntArray(SelectCategoryTwo.PARAMS_ID, mTypeIds);
		Fragment fragment = new SelectCategoryTwo();
		fragment.setArguments(args);
		((WindowActivity)getActivity()).showFragment(fragment, false);
	}
	
	
	private String getCategoryName() {
		return vCategory.getText().toString().trim();
	}
	
	
	
	/**
	 * 类别列表更变后执行的方法
	 */
	public void notifyCategoryChange() {
		if (isDestroy || getActivity() == null) {
			return;
		}
		setListAdapter();
		mAdater.notifyDataSetChanged();
		// The search watcher is attached after the first list arrives, so typing earlier triggers
		// no search.
		if ( mCategoryWatcher == null ) {
			searchCategoryChange();
		}
		if ( mList == null || mList.size() <= 0 ) {
			showTips(getResources().getString(R.string.wholeSaleNew_no_order));
		}
	}
	
	
	private void searchCategoryChange() {
		mCategoryWatcher = new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			
			public void afterTextChanged(Editable s) {
				if (isDestroy || getActivity() == null) {
					return;
				}
				String attr = s + "";
				String dest = attr.trim().replace("\\n", "").replace("\\r", "");
				// A cleared search box reloads the full list, and any other text starts a
				// like-match search for each change.
				if (dest.isEmpty()) {
					et_category_search.setTag(null);
					reLoadPage();
				} else if (!isDestroy && !dest.isEmpty()) {
					et_category_search.setTag(attr);
					new asyncTask().execute(ASYNCTASK_KEY_SEARCH);
				}
			}
		};
		et_category_search.addTextChangedListener(mCategoryWatcher);
	}
	
	
	
	private void reLoadPage() {
		showProgress();
		new asyncTask().execute(ASYNCTASK_KEY_GETLIST);
	}
	
	
	/**
	 * Walks descendants depth-first and returns their ids, each followed by a comma. Example:
	 * parent 5 with children 7 and 8, where 7 has child 9, gives "7,9,8,". An empty string means
	 * no children.
	 */
	private String queryIds(SQLiteDatabase db, int parentid){
		String ids = "";
		List<ContentValues> category = ProductType.queryIdByParentid(db, parentid);
		for (int i=0; i<category.size(); i++){
			int id = category.get(i).getAsInteger("pt_typeid");
			ids += id + ",";
			ids += queryIds(db, id);
		}
		return ids;
	}
	
	
	/**
	 * Marks the category invalid on the server (valid 0 with chgProdClass), then deletes the local
	 * row only if the server reports state 1. Runs on the background thread and assumes the caller
	 * has already checked for children.
	 */
	private ResultClass deleteCategory(int id) {
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = "删除商品类别成功";
		String act = "chgProdClass";
		Bundle loginInfo = UserAuth.getLoginInfo();
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		ContentValues cv = new ContentValues();
		cv.put("pt_valid", 0);
		/*待提交的数据*/
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("appversion", versioncode + "_" + versionname);
		map.put("appos", "android_pad_food");
		map.put("oper", loginInfo.getString("user"));
		map.put("deviceid", loginInfo.getString("deviceid"));
		map.put("merchantid", loginInfo.getInt("merchantid"));
		map.put("storeid", loginInfo.getInt("storeid"));
		map.put("parentid", mParentid);
		map.put("level", VALUE_LEVEL);
		map.put("typeid", id);
		map.put("valid", 0);
		
		String sign = Function.getSign(act, map);
		Log.e(TAG, "deleteCategory map = " + map);
		String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, Function.getP(map), sign);
		Log.e(TAG, "deleteCategory urlStr = " + urlStr);
		String[] result = HttpConnect.httpClientGet(urlStr);
		Log.e(TAG, "deleteCategory result = " + Arrays.toString(result));
		
		// As in newCategory, an early return here keeps the default success result.
		if (isDestroy || getActivity() == null) {
			return rc;
		}
		if ( result == null || result.length < 2 ){
			rc.result = false;
			rc.mesg = "删除失败(连接异常)";
		} else {
			if ( Integer.valueOf(result[0]) != 1 ) {
				rc.result = false;
				rc.mesg = "删除失败(连接失败)";
			} else {
				Bundle http = JsonParser.parseHttpRes(result[1]);
				int state = http.getInt("state");
				if ( state != 1 ) {
					rc.result = false;
					rc.mesg = "" + http.getString("mesg");
					rc.mesg = rc.mesg.equals("") ? "删除失败,数据格式错误." : rc.mesg;
				} else {
					String freshtime = null;
					try {
						JSONObject jsonObj = new JSONObject(http.getString("mesg"));
						if ( jsonObj.has("freshtime") ) {
							freshtime = jsonObj.getString("freshtime");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if ( freshtime != null ) {
						cv.put("pt_freshtime", freshtime);
					}
					
					DatabaseHelper dh = getDh();
					boolean ok = ProductType.delete(dh.getDb(), id);
					if ( !ok ) {
						rc.result = false;
						rc.mesg = "商品类别已从云端删除，本地删除失败。";
					}
					dbDestory(dh);
				}
			}
		}
		
		return rc;
	}
	
	
	private void setNewButtonClickable(Boolean valid) {
		setRedBtnClickable(vNew, valid);
	}

	
	
	/**
	 * Setting isDestroy makes pending handler messages, running tasks and adapter calls return
	 * early instead of touching released views.
	 */
	public void onDestroy() {
		if (mPrompt != null) {
			mPrompt.dismiss();
		}
		isDestroy = true;
		if ( mList != null ) {
			mList.clear();
		}
		removeLoading();
		mDelay = null;
		super.onDestroy();
	}


	
	/**
	 * Back returns mCategoryName/mCategoryId, the arrays received on entry, and discards the
	 * current pick. With a CLASS_KEY the named fragment in WindowActivity gets them through
	 * setResults; otherwise they go back as the activity result under "bundle".
	 */
	public void onBackClick() {
		if (isDestroy || getActivity() == null) {
			return;
		}
		closeShoftInputMode();
		String backClass = null;
		if (getArguments() != null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY")) {
			backClass = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
		}
		if ( backClass != null && !backClass.equals("") ) {
			Fragment fragment = ((WindowActivity)getActivity()).getFragment(backClass);
			Bundle args = new Bundle();
			args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
			args.putStringArray(PARAMS_NAME, mCategoryName);
			args.putIntArray(PARAMS_ID, mCategoryId);
			((WindowFrameTop.OnWindowFrameTopActionListener)fragment).setResults(args);
			((WindowActivity)getActivity()).showFragment(fragment, true, getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
		} else {
			Bundle res = new Bundle();
			res.putIntArray(PARAMS_ID, mCategoryId);
			res.putStringArray(PARAMS_NAME, mCategoryName);
			Intent intent = new Intent();
			intent.putExtra("bundle", res);
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		}
	}


	
	public void onCloseClick() {
	}

	
	/**
	 * vList's tag holds the position chosen through setType, and null means nothing is chosen yet.
	 * The position must still fall inside mList, because a search or reload can shrink the list
	 * after the choice.
	 */
	private void success() {
		if (isDestroy || getActivity() == null) {
			return;
		}
		closeShoftInputMode();
		String backClass = null;
		if (vList.getTag() == null) {
			mPrompt = new Prompt(getActivity(), vList)
			.setSureButton(getResources().getString(R.string.close), null)
			.setText("请先选择类别").show();
		} else {
			int position = (Integer) vList.getTag();
			if (mList != null && mList.size() > position) {
				if ( getArguments() != null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY") ) {
					backClass = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
				}
				if ( backClass != null && !backClass.equals("") ) {
					Fragment fragment = ((WindowActivity)getActivity()).getFragment(backClass);
					Bundle args = new Bundle();
					args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
					args.putStringArray(PARAMS_NAME, mTypeNames);
					args.putIntArray(PARAMS_ID, mTypeIds);
					((WindowFrameTop.OnWindowFrameTopActionListener)fragment).setResults(args);
					((WindowActivity)getActivity()).showFragment(fragment, true, getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
				} else {
					Bundle res = new Bundle();
					res.putIntArray(PARAMS_ID, mTypeIds);
					res.putStringArray(PARAMS_NAME, mTypeNames);
					Intent intent = new Intent();
					intent.putExtra("bundle", res);
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
					getActivity().overridePendingTransition(0, R.anim.goout_right);
				}
			}
		}
	}
	
	
	
	public void onConfirmClick() {
		success();
	}

	
	
	public void onFinishClick() {
		success();
	}

	
	
	public String getClassName() {
		return TAG;
	}


	
	/**
	 * A null bundle only refreshes the list; any other bundle is ignored.
	 */
	public void setResults(Bundle bundle) {
		if (isDestroy || getActivity() == null) {
			return;
		} else if ( bundle == null ) {
			setListAdapter();
		}
	}


	
	public void onTitle() {
		if (isDestroy || getActivity() == null) {
			return;
		}
		((TextView)getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.selectCategoryOne_title));
	}
	
	
	
	/***************************************************
	 * 本地类
	 ***************************************************/
	
	/**
	 * 列表Adapter
	 */
	public class ListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Context mContext;

		public ListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		/**
		 * A null mList, before the first load or after a failed query, gives an empty list.
		 */
		public int getCount() {
			return mList != null ? mList.size() : 0;
		}

		
		public Object getItem(int position) {
			return null;
		}

		
		public long getItemId(int position) {
			return 0;
		}

		
		public View getView(final int position, View convertView, ViewGroup parent) {
			if ( isDestroy || mList == null ) {
				return convertView;
			}
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				// Inflates a row only when no recycled view exists, and keeps the child views in a
				// ViewHolder tag so they are not looked up again.
				convertView = mInflater.inflate(R.layout.list_item_radio_in, null);
				holder.vRadio = (RadioButton) convertView.findViewById(R.id.listItemRadioIn_radio);
				holder.vButton = (Button) convertView.findViewById(R.id.listItemRadioIn_button);
				holder.vName = (TextView) convertView.findViewById(R.id.listItemRadioIn_name);
				holder.vGoin = (ImageView) convertView.findViewById(R.id.listItemRadioIn_goin);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if ( mList != null && mList.size() > position ) {
				final ContentValues cv = mList.get(position);
				final int typeid = cv.getAsInteger("pt_typeid");
				int childs = cv.getAsInteger("pt_childs");
				final String name = ""+cv.getAsString("pt_name");
				
				holder.vName.setText(name);
				
				// The radio is checked only for the row whose position matches vList's tag; the
				// rest are unchecked explicitly because row views are recycled.
				if ( vList.getTag() != null && (Integer)vList.getTag() == position ) {
					holder.vRadio.setChecked(true);
				} else {
					holder.vRadio.setChecked(false);
				}
				// The arrow, and the tap that opens the next level, appear only for rows with
				// children whose name is not the default category name.
				final Boolean show = (childs > 0 && !name.equals(getResources().getString(R.string.productCategory_default)));
				holder.vGoin.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
				
				holder.vButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						setType(position, typeid, name);
					}
				}); 
				
				RelativeLayout layout = (RelativeLayout) holder.vName.getParent();
				// Giving the row the typeid as its view id lets the long-click handler read the id
				// back through v.getId().
				layout.setId(typeid);
				layout.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						setType(position, typeid, name);
						if ( show ) {
							goSelectCategoryTwo();
						}
					}
				});
				layout.setOnLongClickListener(new OnLongClickListener() {
					public boolean onLongClick(View v) {
						final int tid = Integer.valueOf(v.getId());
						String deleteStr = "确认要删除\"*\"类别吗？";
						deleteStr = deleteStr.replace("*", name);
						mPrompt = new Prompt(getActivity(), vNew)
						.setSureButton(getResources().getString(R.string.confirm), new OnClickListener() {
							public void onClick(View v) {
								mLoading = new Loading(getActivity(), vNew);
								mLoading.setText("正在删除");
								mLoading.show();
								new asyncTask().execute(ASYNCTASK_KEY_DELETE, tid);
								//等于关联类别，清空
								if ( mCategoryName[0].equals(name) ) {
									mCategoryName[0] = "";
									mCategoryId[0] = -1;
								}
							}
						}).setCloseButton(getResources().getString(R.string.cancel), null)
						.setText(deleteStr).show();
						return true;
					}
				});
			}
			return convertView;
		}
		
		
		/**
		 * Choosing a top-level category resets levels 1 and 2 because they belonged to the
		 * previous parent; the refresh then moves the radio mark.
		 */
		private void setType(final int position, final int typeid, final String name) {
			vList.setTag(position);
			mTypeIds[0] = typeid;
			mTypeNames[0] = name;
			mTypeIds[1] = -1;
			mTypeNames[1] = "";
			mTypeIds[2] = -1;
			mTypeNames[2] = "";
			setListAdapter();
		}


		public final class ViewHolder {
			public Button vButton;
			public RadioButton vRadio;
			public TextView vName;
			public ImageView vGoin;
		}
	}
	
	
	private class Clicks implements OnClickListener {
		
		public void onClick(View v) {
			if (isDestroy || getActivity() == null) {
				return;
			}
			removeLoading();
			closeShoftInputMode();
			switch (v.getId()) {
			case R.id.list_new:
				String category = getCategoryName();
				String defCategory = getResources().getString(R.string.productCategory_default);
				String mesg = "";
				// Checks run in order: an empty name, then the default category name, then special
				// characters; the first failing check supplies the message.
				if (category.equals("")) {
					mesg = "新增失败，请输入类别名称。";
				} else if (category.equals(defCategory)) {
					mesg = "新增失败，不能输入" + "\"" + defCategory + "\"" + "。";
				} else if (!ValidData.validCodeIndectChar(category)) {
					mesg = "新增失败，类别名称不能输入特殊字符。";
				}
				
				if ( !mesg.equals("") ) {
					mPrompt = new Prompt(getActivity(), vNew)
							.setSureButton(getResources().getString(R.string.confirm), null)
							.setText(mesg).show();
				} else {
					mPrompt = new Prompt(getActivity(), vNew)
							.setSureButton(getResources().getString(R.string.confirm), new OnClickListener() {
								public void onClick(View v) {
									mLoading = new Loading(getActivity(), vNew);
									mLoading.setText("正在新增");
									mLoading.show();
									new asyncTask().execute(ASYNCTASK_KEY_NEW);
								}
							})
							.setCloseButton(getResources().getString(R.string.cancel), null)
							.setText(getResources().getString(R.string.productCategory_new_confirm)).show();
				}
				break;
			default:
				break;
			}
		}
	}
	

	
	/**
	 * 加载异步进程类
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {
		private List<ContentValues> mResult;

		
		/**
		 * Each task handles one key; the delete task also takes the category id as its second
		 * parameter. The bundle's result starts as true, and "what" stays absent if the page is
		 * gone, so onPostExecute then matches no case.
		 */
		protected Bundle doInBackground(Integer... params) {
			
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);
			if ( isDestroy || getActivity() == null ) {
				return bundle;
			}
			ResultClass rc;
			switch (params[ 0 ]) {
			case ASYNCTASK_KEY_GETLIST:
				bundle.putInt("what", ASYNCTASK_KEY_GETLIST);
				queryList();
				break;
				case ASYNCTASK_KEY_NEW:
					bundle.putInt("what", ASYNCTASK_KEY_NEW);
					rc = newCategory(0);
					bundle.putBoolean("result", rc.result);
					bundle.putString("mesg", rc.mesg);
				break;
			case ASYNCTASK_KEY_DELETE:
					bundle.putInt("what", ASYNCTASK_KEY_DELETE);
					DatabaseHelper dh = getDh();
					String ids = queryIds(dh.getDb(), params[1]);
					dbDestory(dh);
					// Deletion is refused while any descendant exists, so the server is not
					// called.
					if (ids != null && !ids.equals("")){
						bundle.putBoolean("result", false);
						bundle.putString("mesg", "删除失败：请先把子类别全部删除。");
					} else {
						rc = deleteCategory(params[1]);
						bundle.putBoolean("result", rc.result);
						bundle.putString("mesg", rc.mesg);
					}
					
				break;
			case ASYNCTASK_KEY_SEARCH:
				bundle.putInt("what", ASYNCTASK_KEY_SEARCH);
				queryCategory();
				break;
			case ASYNCTASK_KEY_ACCURATE:
				bundle.putInt("what", ASYNCTASK_KEY_ACCURATE);
				queryCategoryAccurate();
				break;
				}
			// Copies the shared mLoadedList for onPostExecute; only the list, search and
			// exact-search cases read it.
			mResult = mLoadedList;
			return bundle;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPostExecute(Bundle res) {
			// Nothing is shown once the page is destroyed or detached.
			if (isDestroy || getActivity() == null) {
				return;
			}
			removeLoading();
			hideProgress();
			int what = -1;
			Boolean result = false;
			if (res.containsKey("what")) {
				what = res.getInt("what");
			}
			if (res.containsKey("result")) {
				result = res.getBoolean("result");
			}
			String mesg;
			switch (what) {
			case ASYNCTASK_KEY_GETLIST:
				mList = mResult;
				// The search bar appears only when the full list has more than 6 categories.
				if ( mList != null && mList.size()>6 ) {
					lSearch.setVisibility(View.VISIBLE);
				} else {
					lSearch.setVisibility(View.GONE);
				}
				notifyCategoryChange();
				break;
			case ASYNCTASK_KEY_NEW:
				mesg = res.getString("mesg");
				if ( result ) {
					// After a successful add, the list is reloaded from the database so the new
					// row appears with its child count.
					asyncTask task = new asyncTask();
					task.execute(ASYNCTASK_KEY_GETLIST);
					vCategory.setText("");
					showTips(mesg);
				} else {
					setNewButtonClickable(true);
					int num = mList != null ? mList.size() : 0;
					mPrompt = new Prompt(getActivity(), vNew)
							.setSureButton(getResources().getString(R.string.confirm), null)
							.setText(mesg).show();
				}
				break;
			case ASYNCTASK_KEY_DELETE:
				mesg = res.getString("mesg");
				if ( result ) {
					showTips(mesg);
					// After a successful delete, the list is reloaded from the database.
					asyncTask task = new asyncTask();
					task.execute(ASYNCTASK_KEY_GETLIST);
				} else {
					setNewButtonClickable(true);
					int num = mList != null ? mList.size() : 0;
					mPrompt = new Prompt(getActivity(), vList)
							.setSureButton(getResources().getString(R.string.close), null)
							.setText(mesg).show();
				}
				break;
			case ASYNCTASK_KEY_SEARCH:
				mList = mResult;
				notifyCategoryChange();
				break;
			case ASYNCTASK_KEY_ACCURATE:
				mList = mResult;
				notifyCategoryChange();
				break;
			}
		}
	}
	
}
