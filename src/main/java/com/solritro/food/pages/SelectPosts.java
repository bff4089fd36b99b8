/*
 * Shows a selectable list of posts for one store, lets a user whose usertype is 1 add a new post,
 * and hands the chosen name and id back to whoever opened the page. onActivityCreated builds the
 * main-thread handler, then the views, then starts an OperatePost worker for the server query.
 * Each worker result comes back to that handler as a ResultClass message whose what equals the
 * operation code. The parallel lists data and mIdData are shared by the adapter, the click
 * handlers and the worker's follow-up. The selected row is kept as an index in the ListView's tag,
 * plus the tempPost and tempPostId fields that finish returns.
 */
package com.solritro.food.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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
import com.solritro.food.pages.sql.RolesConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the window's top-bar listener: back leaves without a result, finish returns the
 * selection, and confirm and close do nothing. Clicks on the add button also arrive through
 * onClick.
 */
public class SelectPosts extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener,View.OnClickListener {
	/**
	 * 本类名称
	 */
	public static final String TAG = "SelectPosts";
	
	
	
	/**
	 * 返回结果Bundle的键名
	 */
	public static final String PARAMS = "com.solritro.food.pages.SelectPosts.PARAMS";
	/**
	 * 获取职位名称(返回的列名)
	 */
	public static final String PARAMS_NAME = "com.solritro.food.pages.SelectPosts.POST_NAME";
	
	/**
	 * 获取职位ID(返回的列名)
	 */
	public static final String PARAMS_KEY = "com.solritro.food.pages.SelectPosts.POST_KEY";
	
	/**
	 * 门店ID(传入的列名)
	 */
	public static final String PARAMS_STORE_ID = "com.solritro.food.pages.SelectPosts.STORE_ID";
	
	/**
	 * 被选中的职位(传入的列名)
	 */
	public static final String SELECTED_POST = "selectedPost";
	
	/**
	 * 调用者名称
	 */
	public static  String parentFragment = "";
	
	/**
	 * 目标页面的宽度
	 */
	public static int PAGE_WIDTH = 615;
	
	
	private ListView selectPosts_list;
	
	private EditText selectPosts_name;
	private Button selectPosts_new;
	/**
	 * 当前选择的职位
	 */
	private String tempPost = "";
	/**
	 * 当前选择的职位ID
	 */
	private int	tempPostId = 0;
	
	/**
	 * Post names shown by the adapter, while mIdData holds the matching role ids at the same
	 * indexes. Both are created empty on first use, grown by parsing or by adding a post, and
	 * cleared in onDestroyView.
	 */
	private List<String> data;
	
	/**
	 * 角色ID列表
	 */
	private List<Integer> mIdData;
	
	private SelectPostListAdapter adapter;	
	/**
	 * Used both as the OperatePost operation code and as the what of the message the worker sends
	 * back, so the handler knows which result it holds.
	 */
	private final int  ADD_POST = 0;
	private final int QUERY_POST_LIST = 1;
	
	/**
	 * Progress overlay, visible from show() until the first worker message arrives.
	 */
	private RelativeLayout selectPosts_progress;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.select_posts, container, false);
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reset here because the handler and the navigation methods check it, so that nothing
		// touches views after onDestroyView.
		isDestroy = false;
		
		UserAuth.validToLogin(getActivity());
		// initHandle must run before the worker starts, since the worker sends to mDelay; initView
		// must run before show, which needs selectPosts_progress.
		initHandle();
		initView();
		show();
		new OperatePost(QUERY_POST_LIST).start();
	}
	
	
	
	private void initHandle(){
		// Created on the main thread here, so handleMessage runs there and may touch views and the
		// lists.
		mDelay = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(!isDestroy){
					// Every message, success or failure, dismisses the add-post loading dialog and
					// the list progress overlay.
					removeLoading();
					hide();
					switch (msg.what) {
					case ADD_POST:
						ResultClass rc = (ResultClass)msg.obj;
						if(rc.result){
							selectPosts_name.setText("");
							notifyAdapter();
						}else{
							showPrompt(rc.mesg);
						}
						break;
					case QUERY_POST_LIST:
						ResultClass iRc = (ResultClass)msg.obj;
						if(iRc.result){
							// On success mesg carries the post list JSON, not a display text.
							QueryListJson(iRc.mesg);
							// the post the page was opened with is ticked once the list is here
							initSelectPosition(getArguments().getString(SELECTED_POST));
							notifyAdapter();
						}else{
							showPrompt(iRc.mesg);							
						}
						break;
					default:
						break;
					} 
					
				}
			}
		};
	}		
	
	/**
	 * Reads rc_roleid from the addPost response into roleid; on a parse error roleid keeps its
	 * earlier value, which is -1 until one has been read.
	 */
	private void jsonRoleid(String json){
		try {
			JSONObject jsonObj = new JSONObject(json);  
			roleid = jsonObj.getInt("rc_roleid");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * 解析职位列表json
	 * @param json
	 */
	private void QueryListJson(String json){
		if(data == null){
			data = new ArrayList<String>();
			mIdData = new ArrayList<Integer>();
		}

		// Expects an array of objects with rc_role and rc_roleid; an element with rc_role Cook and
		// rc_roleid 7 appends Cook to data and 7 to mIdData. Rows are appended, not replaced, and
		// a null or empty string adds nothing.
		if(json != null && !json.equals("")){
			try {
				JSONArray jsArray = new JSONArray(json);  
				for (int i = 0; i < jsArray.length(); i++) {
					data.add(jsArray.getJSONObject(i).getString("rc_role"));
					String roleidStr = jsArray.getJSONObject(i).getString("rc_roleid");
					// A roleid that fails ValidData.validInt is stored as 0, so each name still
					// gets an id at the same index.
					if(ValidData.validInt(roleidStr)){
						mIdData.add(Integer.valueOf(roleidStr));
					}else{
						mIdData.add(0);
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}			
	}

	
	private DatabaseHelper dh = null;
	/**
	 * Fetches the helper from getDh once and reuses the stored one while dh is non-null.
	 */
	private DatabaseHelper getDhs(){
		if(dh == null){
			dh = getDh();
		}
		return dh;
	}
	
	/**
	 * Runs on the OperatePost worker: calls queryPostList on the server and sends a
	 * QUERY_POST_LIST message with the outcome, with the list JSON as mesg on success.
	 */
	private void QueryPostList(){
		ResultClass rc = new ResultClass();	   		
		rc.result = true;
		rc.mesg = "查询职位列表成功";
		Map<String,Object> map = new HashMap<String,Object>();
		
		Bundle userBundle = UserAuth.getLoginInfo();
		int merchantid = (Integer)userBundle.getInt("merchantid");
		String oper = userBundle.getString("user");
		String mDeviceid = userBundle.getString("deviceid");
		int storeid = userBundle.getInt("storeid");
		
		// The store comes from the login info unless the page was opened with a PARAMS_STORE_ID
		// above 0; for example, an argument of 0 keeps the login store.
		if(getArguments()!=null && getArguments().containsKey(PARAMS_STORE_ID) && getArguments().getInt(PARAMS_STORE_ID)>0){
			storeid = getArguments().getInt(PARAMS_STORE_ID);
		}
		
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		
		
		map.put("appversion",versioncode+"_"+versionname);
		map.put("appos","android_pad_food");
		map.put("oper",oper);					
		map.put("deviceid",mDeviceid);
		map.put("merchantid",merchantid);
		map.put("storeid",storeid);
		String act = "queryPostList";
		// sign and p are both derived from the finished map, so entries put in after these lines
		// would not be sent.
		String sign = Function.getSign(act,map);						
		String p = Function.getP(map);
		String temp = getPostParam(act,p,sign);						
		String[] result = HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN, temp);
		// result[0] must be numeric text; only 1 counts as a completed connection, and result[1]
		// then holds the response body.
		int res = Integer.valueOf(result[0]).intValue();
		if(res != 1){
			rc.result = false;
			rc.mesg = "查询职位列表失败"+"(连接失败)";
		}else{
			Bundle http = JsonParser.parseHttpRes(result[1]);
			int state = http.getInt("state");
			// A state other than 1 is a server-side refusal; its mesg is shown, or a format-error
			// text when mesg is empty.
			if(state != 1){
				rc.result = false;
				rc.mesg = http.getString("mesg");
				rc.mesg = (rc.mesg.equals(""))?"查询职位列表失败,数据格式错误.":rc.mesg;
			}else{
				rc.mesg = http.getString("mesg");
			}	
		}
		

		result = null;
		
		// The outcome is handed to the main thread rather than applied here, because this runs off
		// the UI thread.
		Message mesg = mDelay.obtainMessage();
		mesg.what = QUERY_POST_LIST;
		mesg.obj = rc;
		mDelay.sendMessage(mesg);		
		
	}

	/**
	 * 新增职位后返回的角色ID
	 */
	private int roleid = -1;
	
	/**
	 * Runs on the worker: sends the trimmed name from selectPosts_name to addPost, using the same
	 * store choice as QueryPostList. On success it reads the new role id and records the post
	 * locally before sending ADD_POST.
	 */
	private void Addpost(){
		ResultClass rc = new ResultClass();	   		
		rc.result = true;
		rc.mesg = "新增职位成功";
		Map<String,Object> map = new HashMap<String,Object>();
		
	
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		
		Bundle userBundle = UserAuth.getLoginInfo();
		int merchantid = (Integer)userBundle.getInt("merchantid");
		String oper = userBundle.getString("user");
		String mDeviceid = userBundle.getString("deviceid");
		int storeid = userBundle.getInt("storeid");
		
		if(getArguments()!=null && getArguments().containsKey(PARAMS_STORE_ID) && getArguments().getInt(PARAMS_STORE_ID)>0){
			storeid = getArguments().getInt(PARAMS_STORE_ID);
		}
			
		
		map.put("appversion",versioncode+"_"+versionname);
		map.put("appos","android_pad_food");
		map.put("oper",oper);					
		map.put("deviceid",mDeviceid);
		map.put("merchantid",merchantid);
		map.put("storeid",storeid);
		map.put("role",selectPosts_name.getText().toString().trim());			
		map.put("remark","");
		String act = "addPost";
		
		String sign = Function.getSign(act,map);						
		String p = Function.getP(map);
		String temp = getPostParam(act,p,sign);						
		String[] result = HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN, temp);
		int res = Integer.valueOf(result[0]).intValue();
		if(res != 1){
			rc.result = false;
			rc.mesg = "新增职位失败"+"(连接失败)";
		}else{
			Bundle http = JsonParser.parseHttpRes(result[1]);
			int state = http.getInt("state");
			if(state != 1){
				rc.result = false;
				rc.mesg = http.getString("mesg");
				rc.mesg = (rc.mesg.equals(""))?"新增职位失败,数据格式错误.":rc.mesg;					
			}else{
				rc.mesg = http.getString("mesg");
			}	
		}
		
		// Only a server success reaches the local write; a failed insert then turns the result
		// into a failure even though the server already holds the post.
		if(rc.result){
			jsonRoleid(rc.mesg);
			
			if(!WriteDT_RolesConfig(storeid)){
				rc.result = false;
				rc.mesg = "后台新增职位成功，本地保存职位信息失败。";
			}
		}
		

		result = null;
		
		// Sent after WriteDT_RolesConfig posted its list update to the same handler, so the new
		// row is already in the lists when the handler clears the name field.
		Message mesg = mDelay.obtainMessage();
		mesg.what = ADD_POST;
		mesg.obj = rc;
		mDelay.sendMessage(mesg);		
	}
	
	private String getPostParam(String act,String p,String sign){
		// Builds a form body such as act=addPost&p=...&sign=...&r=0.42; r is a fresh random
		// number, so the request string differs on each call.
		return "act="+act+"&p="+p+"&sign="+sign+"&r="+Math.random();
	}		
	
	
	/**
	 * Writes the new post to the local roles table and puts it at index 0 of both lists, keeping
	 * them aligned. The lists are updated even when the insert returns false. storeid is the store
	 * Addpost sent the post for.
	 */
	private boolean WriteDT_RolesConfig(int storeid){
		boolean inserted = false;
		final String rc_role = selectPosts_name.getText().toString().trim();
		ContentValues values = new ContentValues();
		values.put("rc_merchantid",UserAuth.getLoginInfo().getInt("merchantid"));
		values.put("rc_storeid",storeid);
		values.put("rc_role",rc_role);		
		// roleid was set by jsonRoleid just before this call in Addpost.
		values.put("rc_roleid",roleid);
		values.put("rc_valid",1);					
		values.put("rc_remark","");
		values.put("rc_addtime",Function.getDateTime(0,null));
		values.put("rc_freshtime","0000-00-00 00:00:00");
		
		inserted = RolesConfig.insert(getDhs().getDb(),values);
		dbDestory(dh);
		// The lists are the adapter's: they change on the main thread, where it is notified, ahead
		// of the ADD_POST message.
		mDelay.post(new Runnable() {
			@Override
			public void run() {
				data.add(0,rc_role);
				mIdData.add(0,roleid);
				notifyAdapter();
			}
		});
		return inserted;
	}
	private void initView(){
		// Read before the views exist. The list is still empty here, so initSelectPosition below
		// matches nothing until the QUERY_POST_LIST handler calls it again.
		String selectedPosition = getArguments().getString(SELECTED_POST);
		selectPosts_list = (ListView)getActivity().findViewById(R.id.selectPosts_list);
		selectPosts_list.setAdapter(initDataAndAdapter());
		selectPosts_new = (Button)getActivity().findViewById(R.id.selectPosts_new);
		selectPosts_new.setOnClickListener(this);
		
		selectPosts_name = (EditText)getActivity().findViewById(R.id.selectPosts_name);
		selectPosts_progress =(RelativeLayout)getActivity().findViewById(R.id.selectPosts_progress); 
		initSelectPosition(selectedPosition);
		
		
		// 判断用户 如果不是管理员  则无新增按钮
		Bundle b = UserAuth.getLoginInfo();
		// Only usertype 1 sees the add row; without login info, the row keeps its layout
		// visibility.
		if(b!=null && b.size()>0){
			RelativeLayout newLine = (RelativeLayout)getActivity().findViewById(R.id.selectPosts_new_line);
			int usertype = b.getInt("usertype");
			
			if(usertype!=1){
				newLine.setVisibility(View.GONE);
			}else{
				newLine.setVisibility(View.VISIBLE);
			}
		}
		
		onTitle();
		
	}
	
	/**
	 * 通知 数据刷新
	 */
	private void notifyAdapter(){
		// Does nothing until initDataAndAdapter has created the adapter.
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}
	}
	private SelectPostListAdapter initDataAndAdapter() {
		// Creates both lists together, so mIdData is non-null whenever data is.
		if(data == null){
			data = new ArrayList<String>();
			mIdData = new ArrayList<Integer>();
		}
		if(adapter == null){
			// Rows use the select_shops_item layout and its selectShops ids.
			adapter = new SelectPostListAdapter(getActivity(), R.layout.select_shops_item);
		}
		return adapter;
	}
	
	private void show(){
		selectPosts_progress.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Shows mesg in a single-button prompt anchored on the add button and keeps it in mPrompt.
	 */
	private void showPrompt(String mesg){
		mPrompt = new Prompt(getActivity(),selectPosts_new)
		.setText(mesg)
		.setSureButton(getResources().getString(R.string.confirm),null)
		.show();
	}
	
	public void hide(){
		selectPosts_progress.setVisibility(View.GONE);
	}
	

	/**
	 * Reads the fragment's data list directly; getItem and getItemId both return the position, so
	 * callers get indexes, not names.
	 */
	class SelectPostListAdapter extends BaseAdapter {

		private Context context;
		private int layoutId;

		public SelectPostListAdapter(Context context, int layoutId) {
			super();
			this.context = context;
			this.layoutId = layoutId;
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.size();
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
			ViewHolder viewHolder;
			// Inflates a row once and caches its views in a ViewHolder tag, which recycled rows
			// reuse.
			if (convertView == null) {
			    viewHolder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(layoutId, null);
				
				viewHolder.selectShops_item_name = (TextView)convertView.findViewById(R.id.selectShops_item_name);
				viewHolder.selectShops_item_radio = (RadioButton)convertView.findViewById(R.id.selectShops_item_radio);
				convertView.setTag(viewHolder);
			}else{
			    viewHolder = (ViewHolder) convertView.getTag();
			}
			
			final RadioButton radio = viewHolder.selectShops_item_radio;
			// The checked state is recomputed from the list tag on every bind, because a recycled
			// row may still show another row's state; with tag 2, only position 2 renders checked.
			if(selectPosts_list.getTag() != null && position == (Integer)selectPosts_list.getTag()){
				viewHolder.selectShops_item_radio.setChecked(true);
			}else{
				viewHolder.selectShops_item_radio.setChecked(false);
			}
			viewHolder.selectShops_item_name.setText(data.get(position));
			LinearLayout parentView = (LinearLayout)viewHolder.selectShops_item_radio.getParent();
			viewHolder.selectShops_item_name.setTag(data.get(position));
			final ViewHolder clickHolder =viewHolder;
			// The click target is the LinearLayout around the radio button, and the listener is
			// replaced on each bind so it captures the current position.
			parentView.setOnClickListener(new android.view.View.OnClickListener() {
					
				@Override
				public void onClick(View v) {
					selectPosts_list.setTag(position);
					radio.setChecked(true);
					// Refreshing all rows unchecks the row selected before; moving from row 0 to
					// row 3 sets the tag to 3, and row 0 rebinds unchecked.
					notifyAdapter();
					tempPost = clickHolder.selectShops_item_name.getText().toString().trim();
					//设置当前的ID
					if(mIdData == null || mIdData.size() <=position){
						tempPostId = 0;
					}else{
						tempPostId = mIdData.get(position);
					}												
				}
			});
			return convertView;
		}	
		
		
		class ViewHolder{
		    TextView selectShops_item_name;
			RadioButton selectShops_item_radio;
		}
	}
	
	@Override
	public void onBackClick(){
		if(!isDestroy){
			closeShoftInputMode();
			goBack();
		}
	}

	@Override
	public void onConfirmClick() {	
	}

	@Override
	public void onFinishClick(){
		if(!isDestroy){
			closeShoftInputMode();
			if(tempPost.equals("")){
				mPrompt = new Prompt(getActivity(),selectPosts_new)
				.setText("请先选择职位")
				.setSureButton(getResources().getString(R.string.confirm),null)
				.show();
			}else{
				finish();
			}
		}
	}

	@Override
	public void onCloseClick() {
	}

	@Override
	public String getClassName() {
		return TAG;
	}

	@Override
	public void setResults(Bundle bundle) {

	}



	@Override
	public void onTitle() {
		if(!isDestroy){
			TextView popTitle = (TextView)getActivity().findViewById(R.id.windowTop_center);
			popTitle.setText(getResources().getString(R.string.title_select_posts));
			popTitle = null;
		}
	}
	
	
	/**
	 * 页面初始化职位选择
	 * @param str
	 */
	public void initSelectPosition(String str) {
		// Selects the first row whose name equals str exactly, as a click on it would. The
		// selection is applied to the data, so it works for rows off screen. A null or empty str
		// selects nothing.
		if(str == null || "".equals(str)){
			return;
		}
		String temStr;
		// The tag set below is the same index getView compares against, so the matching row
		// renders checked once the adapter is notified.
		for (int i = 0; i < data.size(); i++) {
			temStr = data.get(i);
			if(str.equals(temStr)){

				// 设置 选中值
				selectPosts_list.setTag(i);
				tempPost = temStr.trim();
				tempPostId = (mIdData == null || mIdData.size() <= i) ? 0 : mIdData.get(i);
				notifyAdapter();
				return;
			}
		}
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.selectPosts_new:
			String tempString = selectPosts_name.getText().toString().trim();
			if(tempString.length() == 0){
				showPrompt("请输入职位名称");
			}else{					

				// The duplicate check is an exact, case-sensitive match against the loaded names,
				// so a name that differs only in case still goes to the server.
				if(data.contains(tempString)){
					showPrompt("已存在\""+tempString+"\"这个职位");
					return;
				}
				
				mPrompt = new Prompt(getActivity(),selectPosts_new)
				.setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The loading dialog stays until the handler removes it on the ADD_POST
						// message.
						mLoading = new Loading(getActivity(),selectPosts_new);
						mLoading.setText("正在新增职位");
						mLoading.show();
						new OperatePost(ADD_POST).start();							
					}
				})
				.setCloseButton(getResources().getString(R.string.cancel),null)
				.setText("请确认是否要新增职位?")
				.show();
				
			}

			break;

		default:
			break;
		}
	}

	@Override
	public void onDestroyView() {
		// Set first, so worker messages that arrive later are ignored by handleMessage.
		isDestroy = true;
		if(data!=null){
			data.clear();
			mIdData.clear();
		}
		super.onDestroyView();
		System.gc();
	}
	
	/**
	 * Returns PARAMS_NAME and PARAMS_KEY. A non-empty CLASS_KEY argument means the caller is a
	 * fragment in the same WindowActivity, which receives the bundle through setResults and is
	 * shown again. Otherwise the bundle goes into the activity result under PARAMS, and the
	 * activity closes with a slide-out animation.
	 */
	private  void finish(){
		if(!isDestroy){

			String backClass = null;

			// 判断是否需要返回前面的指定页面
			if (null != getArguments() && getArguments().containsKey(
					"com.solritro.food.pages.WindowActivity.CLASS_KEY")) {
				backClass = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
			}

			Bundle b = new Bundle();
			b.putString(PARAMS_NAME, tempPost);
			b.putInt(PARAMS_KEY, tempPostId);

			// 需要返回指定的页面
			if (backClass != null && !backClass.equals("")) {

				// The fragment found here is cast to the top-bar listener below, so the target
				// must implement it.
				Fragment tempFragment = ((WindowActivity) getActivity())
						.getFragment(backClass);

				b.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments()
						.getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));

				((WindowFrameTop.OnWindowFrameTopActionListener) tempFragment)
						.setResults(b);

				((WindowActivity) getActivity()).showFragment(tempFragment,
						true, getArguments().getString(
								"com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));

			} else {
				Intent intent = new Intent();
				intent.putExtra(PARAMS, b);
				getActivity().setResult(Activity.RESULT_OK, intent);
				
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.goout_right);
			}
		}
	}
	
	/**
	 * Uses the same routing as finish, but with no result: a CLASS_KEY target is shown again,
	 * otherwise the activity finishes.
	 */
	private  void goBack(){
		if(!isDestroy){

			String backClass = null;

			if (null != getArguments() && getArguments().containsKey(
					"com.solritro.food.pages.WindowActivity.CLASS_KEY")) {
				backClass = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
			}

			if (backClass != null && !backClass.equals("")) {
				Fragment tempFragment = ((WindowActivity) getActivity())
						.getFragment(backClass);
				((WindowActivity) getActivity()).showFragment(tempFragment,
						true, getArguments().getString(
								"com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
			} else {
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.goout_right);
			}
		}
	}
	/**
	 * 职位操作线程
	 */
	private class OperatePost extends Thread {
		int operation = 0;		
		public OperatePost(int operation) {
			this.operation = operation;
		}
		
		@Override
		public void run() {
			Looper.prepare();			

			// Dispatches to the method for the code given at construction; any other code does
			// nothing.
			switch (operation) {
			case QUERY_POST_LIST:
				QueryPostList();
				break;
			case ADD_POST:
				Addpost();
				break;
			default:
				break;
			}
			
		}
	}

}
