/*
 * Lets the user pick one raw-material category from a list read out of the local database, add a
 * category, delete one by long press, and filter the list by a search text; the pick is handed
 * back to the calling screen. onActivityCreated reads any preselected id and name from the
 * arguments, builds the views, shows the progress bar and posts a delayed message that starts the
 * first list load. Every load, search, add and delete runs in asyncTask: database and network work
 * fills mQueried or a result bundle off the UI thread, and onPostExecute moves mQueried into mList
 * and refreshes the adapter. The chosen row is kept as a position in the ListView's tag, and
 * success() reads that tag back.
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
import com.solritro.food.pages.sql.MaterialType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 原料类别选择
 * 
 */
public class SelectMaterialCategory  extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener{
	/**
	 * LOG识别TAG
	 */
	public static final String TAG = "SelectMaterialCategory";
	/**
	 * 类别层级
	 */
	public static final int VALUE_LEVEL = 0;
	/**
	 * 页面宽度
	 */
	public static  int PAGE_WIDTH = 615;
	/**
	 * list进度条
	 */
	private RelativeLayout lProgress;
	/**
	 * Search bar container; each full list load shows it only when more than six categories come
	 * back.
	 */
	private RelativeLayout lSearch;
	/**
	 * list名
	 */
	private ListView vList;
	/**
	 * 数据源
	 */
	private List<ContentValues> mList;
	/**
	 * Rows of the last background query, taken as mList on the UI thread when its task ends
	 */
	private List<ContentValues> mQueried;
	/**
	 * ListAdapter
	 */
	private ListAdapter mAdater;
	/**
	 * 新增按钮
	 */
	private Button vNew;
	/**
	 * 新增类别名称
	 */
	private EditText vCategory;
    
    /**
     * Search text box; both the like query and the exact query read its trimmed text, and its tag
     * holds the raw text while it is non-empty.
     */
    private EditText material_category_search;
    
	/**
	 * Created and attached on the first notifyCategoryChange call only, so later list refreshes do
	 * not add more listeners to the search box.
	 */
	private TextWatcher mCategoryWatcher;
	
	/**
	 * Starts the exact-match query for the text in the search box.
	 */
	private Button materialCategory_search_btn;
    
    /**
     * delay get list 消息
     */
    private static final int DELAYRUN_WHAT_LIST = 1;
    /**
	 * 选中的类别ID和名称
	 */
	private int mt_materialtypeid = 0;
	/**
	 * Seeded from the arguments and returned as is by onBackClick; deleting the row whose name
	 * matches sets the id to -1 and the name to empty.
	 */
	private String mt_materialname = "";
	/**
     * Asynctask get List 消息
     */
    private static final int ASYNCTASK_KEY_GETLIST = 1;
    /**
     * Asynctask new
     */
    private static final int ASYNCTASK_KEY_NEW = 2;
    /**
     * Asynctask delete
     */
    private static final int ASYNCTASK_KEY_DELETE = 3;
    /**
     * Asynctask search
     */
    private static final int ASYNCTASK_KEY_SEARCH = 4;
    /**
     * Exact-match search. DELAYRUN_WHAT_LIST and ASYNCTASK_KEY_GETLIST both equal 1, but they are
     * read by different switches, one in the handler and one in the task.
     */
    private static final int ASYNCTASK_KEY_ACCURATE = 5;

	/**
	 * Not reassigned in this class, so every new category is saved with parent 0 and level
	 * VALUE_LEVEL.
	 */
	private int mParentid = 0;
    /**
     * 初始化delaymessage
     */
    private void initDelay() {
		// Built without a Looper argument, so it binds to the thread calling initDelay, the UI
		// thread from onActivityCreated; the list task is therefore started from the UI thread.
		mDelay = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Drops messages that arrive after onDestroy or after the fragment has left its
				// activity.
				if (!isDestroy && getActivity() != null) {
					switch (msg.what) {
					case DELAYRUN_WHAT_LIST:// GetList
						new asyncTask().execute(ASYNCTASK_KEY_GETLIST);
						break;
					default:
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the framework attaches the view returned by onCreateView.
		View v = inflater.inflate(R.layout.materiallist, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		// The name is read only when the id key is present, so both fields keep their defaults (0
		// and "") when no preselection is passed.
		if(getArguments()!=null && getArguments().containsKey("mt_typeid")){
			mt_materialtypeid = getArguments().getInt("mt_typeid");
			mt_materialname = getArguments().getString("mt_name");
		}
		// Order matters: the handler must exist before the delayed message is posted, and initView
		// must set lProgress and vList before showProgress touches them.
		initDelay();
		initView();
		showProgress();
		setGetListDelayMessage();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		// Views are found through the activity, which works because by onActivityCreated this
		// fragment's layout is attached to the activity's view tree.
		lProgress = (RelativeLayout) getActivity().findViewById(R.id.list_progress);
		lSearch = (RelativeLayout) getActivity().findViewById(R.id.materialCategory_search);
		material_category_search = (EditText)getActivity().findViewById(R.id.material_category_search);
		materialCategory_search_btn = (Button)getActivity().findViewById(R.id.materialCategory_search_btn);
		materialCategory_search_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Runs the exact query without showing the progress bar; onPostExecute hides the
				// bar either way.
				new asyncTask().execute(ASYNCTASK_KEY_ACCURATE);
			}
		});
		vList = (ListView) getActivity().findViewById(R.id.list_list);
		vNew = (Button) getActivity().findViewById(R.id.list_new);
		vNew.setOnClickListener(new Clicks());
		vCategory = (EditText) getActivity().findViewById(R.id.list_new_name);
		onTitle();
	}

	/**
     * 延时获取分类列表
     */
	protected void setGetListDelayMessage() {
		// The first list load starts 500 ms after the page is set up.
		setDelayMessage(DELAYRUN_WHAT_LIST, 500);
	}
	/**
	 * 去掉分类延时消息
	 */
	protected void removeGetListMenuDelayMessage() {
		removeDelayMessage(DELAYRUN_WHAT_LIST);
	}
	/**
	 * 显示进度条
	 */
	private void showProgress() {
		lProgress.setVisibility(View.VISIBLE);
		vList.setVisibility(View.GONE);
	}

	/**
	 * 隐藏进度条
	 */
	private void hideProgress() {
		lProgress.setVisibility(View.GONE);
		vList.setVisibility(View.VISIBLE);
	}

	/**
	 * 设置adapter
	 */
	private void setListAdapter() {
		// The adapter is created and set only once; later calls just tell the ListView that mList
		// changed.
		if (!isDestroy && getActivity() != null) {
			if (mAdater == null) {
				mAdater = new ListAdapter(getActivity());
				vList.setAdapter(mAdater);
			} else {
				mAdater.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 数据库查询类别
	 */
	private void queryList() {
		DatabaseHelper dh = getDh();
		// Runs on the background thread and writes only mQueried; the adapter reads mList, so the
		// rows on screen change only when onPostExecute swaps the lists on the UI thread.
		mQueried = MaterialType.queryAll(dh.getDb());
		dbDestory(dh);
		Log.e(TAG, "queryList mList = "+mQueried);
	}
	private void queryCategory() {
		DatabaseHelper dh = getDh();
		// Matches categories against the trimmed search text with a like query; the result waits
		// in mQueried like a full load.
		mQueried = MaterialType.LikeQuery(dh.getDb(),getSearch());
		dbDestory(dh);
	}
	private void queryCategoryAccurate() {
		DatabaseHelper dh = getDh();
		// Same as queryCategory but with the exact-match query, started from the search button.
		mQueried = MaterialType.AccurateQuery(dh.getDb(),getSearch());
		dbDestory(dh);
	}    
	private String getSearch() {
		// Leading and trailing whitespace is dropped, so "  Flour " searches for "Flour".
		return material_category_search.getText().toString().trim();
	}

	/**
	 * 通知分类改变
	 */
	public void notifyCategoryChange() {
		// Called after each list swap in onPostExecute; it refreshes the list, attaches the search
		// watcher on the first call, and shows a tip when the list is null or empty.
		if (!isDestroy && getActivity() != null) {
			setListAdapter();
			mAdater.notifyDataSetChanged();
			if (mCategoryWatcher == null)
				searchCategoryChange();
			// The non-empty branch is left empty on purpose; only the empty case reports anything.
			if (mList != null && mList.size() > 0) {
			}else{
				showTips(getResources().getString(R.string.wholeSaleNew_no_order));
			}
		}
	}
	/**
	 * 搜索类别改变
	 */
	private void searchCategoryChange(){
		mCategoryWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				if (!isDestroy && getActivity() != null) {
					//去掉空白字符后判断是否为空
					String attr = ""+ s;
					String dest = ""+ attr.trim().replace("\\n", "").replace("\\r","");
					if(dest.isEmpty()){
						material_category_search.setTag(null);
						reLoadPage();
					}else if(!isDestroy && !dest.isEmpty()){
						material_category_search.setTag(attr);
						new asyncTask().execute(ASYNCTASK_KEY_SEARCH);
					}
				}
			}
		};
		material_category_search.addTextChangedListener(mCategoryWatcher);
	}

	/**
	 * 重新加载界面
	 */
	private void reLoadPage() {
		// The progress bar stays up until this task's onPostExecute hides it.
		showProgress();
		new asyncTask().execute(ASYNCTASK_KEY_GETLIST);
	}

	/**
	 * 插入新类别到本地数据库
	 * @param rc
	 * @param cv
	 * @return
	 */
	private ResultClass insertCategory(ResultClass rc, ContentValues cv) {
		DatabaseHelper dh = getDh();
		// A failed local insert turns the result into a failure whose message says the server kept
		// the category but the local save failed.
		if (!MaterialType.insert(dh.getDb(), cv)) {
			rc.result = false;
			rc.mesg = "新增类别已经保存于云端，本地保存失败。";
		}
		dbDestory(dh);
		return rc;
	}
	/**
	 * 新增类别
	 * @return 新增结果
	 */
	private ResultClass newCategory(int type) {
		// rc starts as success, and each failure branch below replaces both flag and message; type
		// 0 uses the typed name, any other value uses the default category name.
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = "新增类别成功";
		String act = "addRawMaterialsClass";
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
		// 本地数据库数据插入
		ContentValues cv = MaterialType.getInsertColumn();
		cv.put("mt_merchantid", loginInfo.getInt("merchantid")); // 商户ID
		cv.put("mt_storeid", loginInfo.getInt("storeid")); // 门店ID
		cv.put("mt_deviceid", loginInfo.getString("deviceid")); // 登录设备串号
		cv.put("mt_operuser", loginInfo.getString("user"));// 操作人
		cv.put("mt_parentid",mParentid);
		cv.put("mt_level", VALUE_LEVEL);
		cv.put("mt_name", category);
		cv.put("mt_freshtime", "0000-00-00 00:00:00");
		cv.put("mt_valid", 1); // 启用状态1-正常
		cv.put("mt_typeid", 0); // 默认本地id = 0
		cv.put("mt_addtime", Function.getDateTime(0, null));
		// json stays null if building the object throws, which leads to the data-parse failure
		// message at the end.
		String json = null;
		try {
			jsonObject.put("appversion", versioncode + "_" + versionname);
			jsonObject.put("appos", "android_pad_food"); // 应用系统
			jsonObject.put("oper", loginInfo.getString("user")); // 操作人,登陆商户用户
			jsonObject.put("deviceid", loginInfo.getString("deviceid")); // 登录设备串号
			jsonObject.put("merchantid", loginInfo.getInt("merchantid")); // 商户ID
			jsonObject.put("storeid", loginInfo.getInt("storeid")); // 门店ID
			jsonObject.put("name", category); // 类别名称
			json = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (json != null) {
			Log.e(TAG, "newCategory json = " + json);
			// The signature is computed over the raw JSON before URL encoding, so the server must
			// check it against the decoded text.
			String sign = Function.getSign(act, json);
			try {
				// If encoding throws, json keeps its raw, unencoded form.
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN,
					json, sign);
			Log.e(TAG, "newCategory urlStr = " + urlStr);
			String[] result = HttpConnect.httpClientGet(urlStr);
			Log.e(TAG, "newCategory result = " + Arrays.toString(result));
			Bundle b = JsonParser.parseHttpRes(result[1]);
			Log.e(TAG, "newCategory b = " + b);
			if (result != null && result.length >= 2) {
				// result[0] equal to 1 marks a completed request, and result[1] is the body handed
				// to JsonParser.
				if (Integer.valueOf(result[0]) == 1) {
					Bundle http = JsonParser.parseHttpRes(result[1]);
					// state 1 means the server accepted the category, and its mesg then carries a
					// JSON object with the new id.
					int state = http.getInt("state"); // 返回码
					if (state == 1) {
						// 本地数据库数据插入
						int typeid = 0;
						String freshtime = null;
						try {
							JSONObject jsonObj = new JSONObject(http.getString("mesg"));
							// The id comes back as a string and is parsed; if reading the JSON
							// throws, typeid stays 0 and the id-failure branch below is taken.
							typeid = Integer.valueOf(""+ jsonObj.getString("mt_typeid"));
							if(jsonObj.has("freshtime"))
								freshtime = jsonObj.getString("freshtime");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						//更新ID
						if(typeid > 0){
	    					// Example: the server returns mt_typeid "37", so the row is saved
	    					// locally with mt_typeid 37 and the server's freshtime if present.
	    					cv.put("mt_typeid", typeid);
	    					if(freshtime != null)
	    						cv.put("mt_freshtime", freshtime);
	    					rc = insertCategory(rc, cv);
	    				}else{
	    					rc.result = false;
							rc.mesg = "新增类别失败,类别ID获取失败.";
	    				}
					} else {
						rc.result = false;
						rc.mesg = http.getString("mesg");
						// An empty server message is replaced by a generic data-format failure
						// text.
						rc.mesg = rc.mesg.equals("") ? "新增类别失败,数据格式错误."
								: rc.mesg;
					}
				} else {
					rc.result = false;
					rc.mesg = "新增类别失败(连接失败)";
				}
			} else {
				rc.result = false;
				rc.mesg = "新增类别失败(连接异常)";
			}
		} else {
			rc.result = false;
			rc.mesg = "新增类别失败(数据解析异常)";
		}
		// The values are cleared only after insertCategory has used them.
		cv.clear();
		return rc;
	}
	/**
	 * 取得类别名称
	 * @return
	 */
	private String getCategoryName() {
		return vCategory.getText().toString().trim();
	}
	/**
	 * 取得要删除类别ids
	 * 
	 * @param db
	 * @param parentid
	 * @return
	 */
	private String queryIds(SQLiteDatabase db, int parentid) {
		// Recursively collects descendant ids depth-first as a comma-terminated string, excluding
		// parentid itself. Example: parent 5 has children 8 and 9, and 8 has child 12, which gives
		// "8,12,9,".
		String ids = "";
		List<ContentValues> category = MaterialType.queryIdByParentid(db, parentid);
		Log.e("cff","删除原料类别category="+category);
		for (int i = 0; i < category.size(); i++) {
			int id = category.get(i).getAsInteger("mt_typeid");
			ids += id + ",";
			ids += queryIds(db, id);
		}
		return ids;
	}
	/**
	 * 删除原料类别
	 */
	private ResultClass deleteCategory(int id) {
		// Disables the category on the server first and deletes the local row only after the
		// server reports state 1.
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = "删除商品类别成功";
		String act = "chgRawMaterialsClass";
		Bundle loginInfo = UserAuth.getLoginInfo();
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		// 本地数据库数据插入
		ContentValues cv = new ContentValues();
		cv.put("mt_valid", 0); // 启用状态1-正常 0-删除
					
		// Empty oldname and newname with valid 0 ask the server to disable the category without
		// renaming it; the same map is both signed and encoded into the query string.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("appversion", versioncode + "_" + versionname);
		map.put("appos", "android_pad_food"); // 应用系统
		map.put("oper", loginInfo.getString("user")); // 操作人,登陆商户用户
		map.put("deviceid", loginInfo.getString("deviceid")); // 登录设备串号
		map.put("merchantid", loginInfo.getInt("merchantid")); // 商户ID
		map.put("storeid", loginInfo.getInt("storeid")); // 门店ID
		map.put("oldname", ""); // 类别原始名称
		map.put("newname", ""); // 类别新名称,新名称与原始名称不同时修改
		map.put("typeid", id); // 类别ID
		map.put("valid", 0); // 类别启用状态 1-启用(正常) 0-禁用(删除)
		String sign = Function.getSign(act, map);
		Log.e(TAG,"deleteCategory map = "+map);
		String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN,
					Function.getP(map), sign);
		Log.e(TAG, "deleteCategory urlStr = " + urlStr);
		String[] result = HttpConnect.httpClientGet(urlStr);
		Log.e(TAG, "deleteCategory result = " + Arrays.toString(result));
			Bundle b = JsonParser.parseHttpRes(result[1]);
			Log.e(TAG, "deleteCategory b = " + b);
			if (result != null && result.length >= 2) {
				if (Integer.valueOf(result[0]) == 1) {
					Bundle http = JsonParser.parseHttpRes(result[1]);
					int state = http.getInt("state"); // 返回码
					// Only the server's state 1 leads to the local delete; any other state leaves
					// the local row in place.
					if (state == 1) {
						Log.d(TAG,"deleteCategory mesg = "+http.getString("mesg"));
						String freshtime = null;
						try {
							JSONObject jsonObj = new JSONObject(http.getString("mesg"));
							if(jsonObj.has("freshtime"))
								freshtime = jsonObj.getString("freshtime");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						//更新freshtime
						if(freshtime != null)
							cv.put("mt_freshtime", freshtime);
						//删除本地类别
						DatabaseHelper dh = getDh();
						// A failed local delete is reported as deleted on the server but not
						// locally.
						if (!MaterialType.delete(dh.getDb(), id)) {
							rc.result = false;
							rc.mesg = "商品类别已从云端删除，本地删除失败。";
						}
						dbDestory(dh);
					} else {
						rc.result = false;
						rc.mesg = ""+http.getString("mesg");
						rc.mesg = rc.mesg.equals("") ? "删除失败,数据格式错误."
								: rc.mesg;
					}
				} else {
					rc.result = false;
					rc.mesg = "删除失败(连接失败)";
				}
			} else {
				rc.result = false;
				rc.mesg = "删除失败(连接异常)";
			}
		return rc;
	}

	/**
	 * 设置新增按钮是否可以点击
	 */
	private void setNewButtonClickable(Boolean valid) {
		// Re-enables the add button after a failed add or delete.
		setRedBtnClickable(vNew, valid);
	}
	
	@Override
	public void onDestroy() {
		//防止dimiss,但是dialog依旧显示
		if(mPrompt != null)
			mPrompt.dismiss();
		// isDestroy is set before super.onDestroy so pending handler messages and running tasks
		// see it and skip their UI work.
		isDestroy = true;
		if(mList != null)
			mList.clear();
		removeLoading();
		mDelay = null;
		super.onDestroy();
	}
	
	/**
     * 返回
     */
	@Override
	public void onBackClick() {
		// Returns the id and name held in the fields (the preselection, or -1 and "" after the
		// selected category was deleted), not the row picked in the list.
		if (!isDestroy && getActivity() != null) {
			closeShoftInputMode();
			String backClass = null;
			if (getArguments() != null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY")) 
				backClass = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
			// When the arguments name a fragment to return to, the result goes to that fragment;
			// otherwise it becomes the activity result and the activity closes.
			if (backClass != null && !backClass.equals("")) {
				Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
				Bundle args = new Bundle();
				// The replace key from this fragment's arguments is passed on so that
				// WindowActivity swaps back in the right place.
				args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
				// 结果传入
				args.putInt("mt_typeid", mt_materialtypeid);
				args.putString("mt_name", mt_materialname);
				((WindowFrameTop.OnWindowFrameTopActionListener) fragment).setResults(args);
				((WindowActivity) getActivity()).showFragment(fragment, true,getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
			} else {
				Bundle res = new Bundle();
				res.putInt("mt_typeid", mt_materialtypeid);
				res.putString("mt_name", mt_materialname);
				Intent intent = new Intent();
				intent.putExtra("bundle", res);
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.goout_right);
			}
		}
	}
	
	/**
	 * 结束类别选择
	 */
	private void success() {
		if (!isDestroy && getActivity() != null) {
			closeShoftInputMode();
			// A null tag means no row has been tapped since the list was last loaded or searched.
			if (vList.getTag() == null) {
				mPrompt = new Prompt(getActivity(), vList)
						.setSureButton(
								getResources().getString(R.string.close), null)
						.setText("请先选择类别").show();
			}else{
				int position = (Integer) vList.getTag();
				// Each reload or search of the list clears the stored position, so it names a row
				// of the list on screen; past the end nothing is returned and the page stays open.
				if (mList != null && mList.size() > position){
					String backClass = null;
					if (getArguments() != null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY")) 
						backClass = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
					// i is the same position as above, read again from the tag.
					int i = Integer.valueOf(vList.getTag().toString());
					ContentValues cv = mList.get(i);
					if (backClass != null && !backClass.equals("")) {
						Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
						Bundle args = new Bundle();
						args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY",
								getArguments().getString(
										"com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
						// 结果传入
						Log.e("要传入的数据 ", cv.toString());
						args.putString("mt_name", cv.getAsString("mt_name"));
						// Returns the tapped row's id and name instead of the preselected fields
						// used by onBackClick.
						args.putInt("mt_typeid", cv.getAsInteger("mt_typeid"));
						((WindowFrameTop.OnWindowFrameTopActionListener) fragment)
								.setResults(args);
						((WindowActivity) getActivity())
								.showFragment(
										fragment,
										true,
										getArguments()
												.getString(
														"com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
					} else {
						Bundle res = new Bundle();
						res.putString("mt_name", cv.getAsString("mt_name"));
						res.putInt("mt_typeid", cv.getAsInteger("mt_typeid"));
						Intent intent = new Intent();
						intent.putExtra("bundle", res);
						getActivity().setResult(Activity.RESULT_OK, intent);
						getActivity().finish();
						getActivity().overridePendingTransition(0,
								R.anim.goout_right);
					}
				}
			}
		}
	}
	/**
     * 确定按钮
     */
	@Override
	public void onConfirmClick() {
		success();
	}
	
	/**
	 * Confirm and finish both go through success, so both need a chosen row.
	 */
	@Override
	public void onFinishClick() {
		success();
	}
	/**
	 * Closing does nothing on this page.
	 */
	@Override
	public void onCloseClick() {
		
	}
	/**
     * 获取当前class名称,为加入回退栈使用
     * @return class name
     */
	@Override
	public String getClassName() {
		return TAG;
	}
	
	@Override
	public void setResults(Bundle b) {
		// Only a null bundle does anything: it rebinds or refreshes the list; a non-null bundle is
		// ignored.
		if (!isDestroy && getActivity() != null) {
			if (b == null) {
				setListAdapter();
			}
		}
	}
	/**
     * 设置标题
     */
	@Override
	public void onTitle() {
		if (!isDestroy && getActivity() != null) {
			((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.selectCategoryOne_title));
		}
	}
	
	/**
	 * 相应点击事件类
	 */
	private class Clicks implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Clears any loading view left over and hides the keyboard before the click is
			// handled.
			if (!isDestroy && getActivity() != null) {
				removeLoading();
				closeShoftInputMode();
				switch (v.getId()) {
				case R.id.list_new:// 新增list
					String category = getCategoryName();
					String defCategory = getResources().getString(
							R.string.productCategory_default);
					String mesg = "";
					// Checks run in order (empty name, the default name, special characters), and
					// the first failure sets the message shown.
					if (category.equals("")) {
						mesg = "新增失败，请输入类别名称。";
					} else if (category.equals(defCategory)) {
						mesg = "新增失败，不能输入\"" + defCategory + "\"。";
					}
					else if(!ValidData.validCodeIndectChar(category)){
						mesg = "新增失败，类别名称不能输入特殊字符。";
					}
					if(!mesg.equals("")){
						mPrompt = new Prompt(getActivity(), vNew)
						.setSureButton(
								getResources().getString(R.string.confirm),
								null).setText(mesg).show();
					}else{
						// Asks for confirmation first; only the confirm button shows the loading
						// view and starts the add task.
						mPrompt = new Prompt(getActivity(), vNew)
						.setSureButton(getResources().getString(R.string.confirm),new View.OnClickListener() {
							@Override
							public void onClick(View v) { // 确认新增
								mLoading = new Loading(getActivity(), vNew);
								mLoading.setText("正在新增");
								mLoading.show();
								new asyncTask().execute(ASYNCTASK_KEY_NEW);
							}
						})
						.setCloseButton(getResources().getString(R.string.cancel), null)// 取消
						.setText(getResources().getString(R.string.productCategory_new_confirm)).show();
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Reads the outer mList directly; getItem returns null and getItemId 0, so callers must index
	 * mList themselves.
	 */
	public class ListAdapter extends BaseAdapter {
		// 填充器
		private LayoutInflater mInflater;
		private Context mContext;

		/**
		 * 构造adapter
		 */
		public ListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return mList != null ? mList.size() : 0;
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (!isDestroy && mList != null) {
				ViewHolder holder;
				// Reuses the holder stored in a recycled row, so findViewById runs once per
				// inflated row.
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(
							R.layout.list_item_radio_in, null);
					holder.vRadio = (RadioButton) convertView
							.findViewById(R.id.listItemRadioIn_radio);
					holder.vButton = (Button) convertView
							.findViewById(R.id.listItemRadioIn_button);
					holder.vName = (TextView) convertView
							.findViewById(R.id.listItemRadioIn_name);
					holder.vGoin = (ImageView) convertView
							.findViewById(R.id.listItemRadioIn_goin);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				// Skips binding when the position is past the end of mList, which can happen if
				// the list changes between getCount and getView.
				if (mList != null && mList.size() > position) {
					final ContentValues cv = mList.get(position);
					final int typeid = cv.getAsInteger("mt_typeid");
					final String name ="" + cv.getAsString("mt_name");
					holder.vName.setText(name);
					// Only the row whose position equals the ListView tag shows a checked radio
					// button; every other row is unchecked so recycled rows keep no stale check.
					if (vList.getTag() != null
							&& (Integer) vList.getTag() == position) {
						holder.vRadio.setChecked(true);
					} else {
						holder.vRadio.setChecked(false);
					}
					//隐藏下级入口
					holder.vGoin.setVisibility(View.INVISIBLE);
					holder.vButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							setType(position);
						}
					});
					// The row container's view id is set to the category id so the long-click
					// handler can read the id back from the clicked view.
					RelativeLayout layout = (RelativeLayout) holder.vName.getParent();
					layout.setId(typeid);
					layout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							setType(position);
						}
					});
					layout.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							// The id to delete comes from the view id set above, not from the row
							// position.
							final int tid = Integer.valueOf(v.getId());
							String deleteStr = "确认要删除\""+"*"+"\"类别吗？";
							deleteStr = deleteStr.replace("*", name);
							mPrompt = new Prompt(getActivity(),vNew)
							.setSureButton(getResources().getString(R.string.confirm),new View.OnClickListener() {
								@Override
								public void onClick(View v) { // 确认删除
									 mLoading = new Loading(getActivity(),vNew);
									 mLoading.setText("正在删除");
									 mLoading.show();
									new asyncTask().execute(ASYNCTASK_KEY_DELETE, tid);
									// If the deleted category has the same name as the
									// preselection, the fields are reset so onBackClick will not
									// return it.
									if (name.equals(mt_materialname)) {
										mt_materialname = "";
										mt_materialtypeid = -1;
										}	
								}
							}).setCloseButton(getResources().getString(R.string.cancel), null)// 取消
							.setText(deleteStr)
							.show();       
							// Returning true consumes the long click so the click handler does not fire.
							return true;
						}
					});
				}
			}
			return convertView;
		}

		/**
		 * 设置list的tag
		 */
		private void setType(int position) {
			// Stores the tapped position and refreshes the rows so that only that row's radio
			// shows as checked.
			vList.setTag(position);
			setListAdapter();
		}

		public final class ViewHolder {
			// 选中
			public RadioButton vRadio;
			public Button vButton;
			public TextView vName;
			public ImageView vGoin;
		}
	}

	/**
	 * 异步任务：网络及数据库操作用
	 * 
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {
		@Override
		protected Bundle doInBackground(Integer... params) {
			// result defaults to true, and only the add and delete branches replace it; every
			// branch records its key as "what".
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);
			if (!isDestroy && getActivity() != null) {
				switch (params[0]) {
				case ASYNCTASK_KEY_GETLIST:
					bundle.putInt("what", ASYNCTASK_KEY_GETLIST);
					queryList();
					break;
				case ASYNCTASK_KEY_NEW:
					bundle.putInt("what", ASYNCTASK_KEY_NEW);
					ResultClass rc = newCategory(0);
					bundle.putBoolean("result", rc.result);
					bundle.putString("mesg", rc.mesg);
					break;
				case ASYNCTASK_KEY_DELETE:
					bundle.putInt("what", ASYNCTASK_KEY_DELETE);
					DatabaseHelper dh = getDh();
					dbDestory(dh);
					rc = deleteCategory(params[1]);
					bundle.putBoolean("result", rc.result);
					bundle.putString("mesg", rc.mesg);
					break;
				case ASYNCTASK_KEY_SEARCH:
					bundle.putInt("what", ASYNCTASK_KEY_SEARCH);
					queryCategory();
					break;
				case ASYNCTASK_KEY_ACCURATE:
					bundle.putInt("what", ASYNCTASK_KEY_ACCURATE);
					queryCategoryAccurate();
					break;
				default:
					break;
				}
			}
			return bundle;
		}
		@Override
		protected void onProgressUpdate(Integer... val) {
		}
		@Override
		protected void onPostExecute(Bundle res) {
			if (!isDestroy && getActivity() != null) {
				removeLoading();
				hideProgress();
				// what is -1 when the background step was skipped because the fragment had gone,
				// which matches no case.
				int what = res.containsKey("what") ? res.getInt("what") : -1;
				Boolean result = res.containsKey("result") ? res.getBoolean("result") : false;
				String mesg;
				switch (what) {
					case ASYNCTASK_KEY_GETLIST:
						// The rows are replaced here, on the UI thread, with the adapter's
						// notification; a row position chosen in the old rows is dropped.
						mList = mQueried;
						vList.setTag(null);
						// Example: 7 categories show the search bar, 6 or fewer hide it.
						if(mList.size() > 6)
							lSearch.setVisibility(View.VISIBLE);
						else
							lSearch.setVisibility(View.GONE);
						notifyCategoryChange();
						break;
					case ASYNCTASK_KEY_NEW:
						mesg = res.getString("mesg");
						if (result) {// 新增类别成功
							// After a successful add, the list is loaded again, the name box is
							// cleared, and the shared MaterialType.TYPE list is cleared and set to
							// null.
							new asyncTask().execute(ASYNCTASK_KEY_GETLIST);
							vCategory.setText("");
							showTips(mesg);
							if (MaterialType.TYPE != null) {
								MaterialType.TYPE.clear();
								MaterialType.TYPE = null;
							}
						} else {// 新增类别失败
							setNewButtonClickable(true);
							if (mList != null)
								mList.size();
							mPrompt = new Prompt(getActivity(), vNew)
									.setSureButton(getResources().getString(R.string.confirm),null).setText(mesg).show();
						}
						break;
					case ASYNCTASK_KEY_DELETE:
						mesg = res.getString("mesg");
						if (result) {
							showTips(mesg);
							// After a successful delete, the list is loaded again from the local
							// database.
							new asyncTask().execute(ASYNCTASK_KEY_GETLIST);
						} else {
							setNewButtonClickable(true);
							if (mList != null)
								mList.size();
							mPrompt = new Prompt(getActivity(), vList)
							.setSureButton(getResources().getString(R.string.close),null).setText(mesg).show();
						}
						break;
					case ASYNCTASK_KEY_SEARCH:
						// Search results replace mList without changing the search bar's
						// visibility, and the earlier pick is cleared because its position no
						// longer names the same row.
						mList = mQueried;
						vList.setTag(null);
						notifyCategoryChange();
						break;
					case ASYNCTASK_KEY_ACCURATE:
						mList = mQueried;
						vList.setTag(null);
						notifyCategoryChange();
						break;
					default:
						break;
				}
			}
		}
	}
}
