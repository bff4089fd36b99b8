/*
 * Shows the merchant's stores as a three-column pull-to-refresh grid. A MyThread worker posts the
 * branch-list request, parses the returned JSON array into the cache list and hands a ResultClass
 * to the mDelay handler. That handler rebuilds data on the main thread and refreshes
 * ShopItemAdapter, which reads that same list. Users of type 1 get an empty first map, drawn as a
 * new-store tile that opens NewStore, and a successful result from NewStore triggers another load.
 * Tapping a store tile writes its id and name into static fields of StaffNew1 and Staff, puts the
 * store on the activity's intent and calls Main.onNewIntentSet.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Prompt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 门店总览
 */
public class Shops extends BasicFragment implements OnClickListener
{

	// ------------------------------------------------------------------------------------------使用变量区
	// view
	private PullToRefreshGridView mPullToRefreshGridView;
	/**
	 * Inner grid of mPullToRefreshGridView; its columns and spacing are set in initView.
	 */
	private GridView shops_gridView;
	private Button shops_tv_operating_instructions;
	ShopItemAdapter adapter;
	private RelativeLayout relayout;

	// Intent
	public static final int _SHOP_NEW = 1;// 新建店铺

	// data
	private List<HashMap<String, Object>> data, cache;
	private String oper, mDeviceid;
	private String merchantid;
	/**
	 * Read from the login bundle; the value 1 adds the new-store tile at position 0 and changes
	 * how that position is styled.
	 */
	private int mUserType;
	private int versioncode;
	private String versionname;
	/**
	 * Value of both MyThread.which and Message.what for a store-list load; it is the only case
	 * either switch handles.
	 */
	private final static int NETWORK_REQUEST = 1;
	/**
	 * Drives the grid's column count, the nine-tile colour cycle in setBackgroundType and the
	 * padding check in the handler.
	 */
	private final int GRIDVIEW_COLUMNS = 3;

	// ------------------------------------------------------------------------------------------生命周期区
	@Override	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.shops, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The handler and click listeners return early while isDestroy is true, so it is cleared
		// before any of them can run.
		isDestroy = false;
		this.initView();
	}

	// ------------------------------------------------------------------------------------------页面布局

	@SuppressLint("NewApi")
	private void initView()
	{
		// Views are found through the activity, which already holds the layout inflated in
		// onCreateView by the time onActivityCreated runs.
		relayout = (RelativeLayout) getActivity().findViewById(R.id.relayout);
		mPullToRefreshGridView = (PullToRefreshGridView) getActivity().findViewById(R.id.mPullToRefreshGridView);
		mPullToRefreshGridView.setOnRefreshListener(onRefreshListener2);
		// Only pulling from the end is enabled, so onPullUpToRefresh is the listener method that
		// fires; it reloads page 1.
		mPullToRefreshGridView.setMode(Mode.PULL_FROM_END);
		mPullToRefreshGridView.getLoadingLayoutProxy(false, true).setPullLabel("上拉中");
		mPullToRefreshGridView.getLoadingLayoutProxy(false, true).setRefreshingLabel("刷新中");
		mPullToRefreshGridView.getLoadingLayoutProxy(false, true).setReleaseLabel("释放刷新");		
		shops_tv_operating_instructions = (Button) getActivity().findViewById(R.id.shops_tv_operating_instructions);
		shops_gridView = mPullToRefreshGridView.getRefreshableView();
		shops_gridView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		shops_gridView.setHorizontalSpacing(60);
		shops_gridView.setNumColumns(GRIDVIEW_COLUMNS);
		shops_gridView.setVerticalSpacing(20);
		shops_gridView.setScrollBarSize(1);
		shops_tv_operating_instructions.setOnClickListener(this);
		Bundle userBundle = UserAuth.getLoginInfo();
		// These login fields are the ones queryBranchList sends; mUserType must be set before
		// initData runs, because initData checks it.
		merchantid = userBundle.getInt("merchantid") + "";
		oper = userBundle.getString("user");
		mDeviceid = userBundle.getString("deviceid");
		mUserType = userBundle.getInt("usertype");// 1 为可新建门店的用户类型
		versioncode = Function.getVersionCode(getActivity());
		versionname = Function.getVersionName(getActivity());		
		// initData must run before the adapter is built so both hold the same list instance; data
		// is never reassigned afterwards, only cleared and refilled.
		this.initData();
		adapter = new ShopItemAdapter(getActivity(), data, R.layout.shops_overview_gridview_item);
		shops_gridView.setAdapter(adapter);

		// The handler is created before the first MyThread starts, because the worker posts its
		// result to mDelay.
		this.initHandle();
		new MyThread(NETWORK_REQUEST, 1).start();
	}
	
	/**
	 * Creates the list once and, for type-1 users, appends an empty map as the new-store tile; the
	 * handler calls it right after clearing, so that tile stays at position 0.
	 */
	private void initData(){
		if(data == null){
			data = new ArrayList<HashMap<String, Object>>();			
		}
		if(mUserType == 1){
			data.add(new HashMap<String, Object>());
		}
	}

	// ------------------------------------------------------------------------------------------点击事件区
	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v)
	{
		if (isDestroy)
			return;
		int i_Id = v.getId();
		switch (i_Id)
		{
		
		}
	}

	// ------------------------------------------------------------------------------------------综合业务区

	/**
	 * 去新建门店
	 */
	public void goNewStore(){
		// The CLASS_KEY extra tells WindowActivity which page to host; REORDER_TO_FRONT brings an
		// existing instance forward instead of stacking a new one.
		Intent intent = new Intent(getActivity(), WindowActivity.class);
		intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "NewStore");
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// The request code _SHOP_NEW routes the result to the matching case in onActivityResult.
		startActivityForResult(intent, _SHOP_NEW);
		// Called right after starting the activity so the enter animation replaces the default
		// transition; 0 means no exit animation.
		getActivity().overridePendingTransition(R.anim.goin_right, 0);// 进入动画
	}

	// ------------------------------------------------------------------------------------------其他方法区

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{		
		case _SHOP_NEW:
			{
				// A result with no intent, or with no PARAMS_RESULT extra, counts as failure and
				// leaves the grid as it is.
				Boolean result = data != null && data.hasExtra("com.solritro.food.pages.NewStore.PARAMS_RESULT") ? data
						.getBooleanExtra("com.solritro.food.pages.NewStore.PARAMS_RESULT", false) : false;
				if (result)
				{
					showTips("新建店铺成功");
					// relayout is shown again while the reload runs; the handler hides it when the
					// result arrives.
					relayout.setVisibility(View.VISIBLE);
					new MyThread(NETWORK_REQUEST, 1).start();
				}				
			}
			break;	

		default:
			break;
		}
	}

	// ------------------------------------------------------------------------------------------线程区

	/**
	 * 查询门店列表
	 */
	private ResultClass queryBranchList(int p)
	{
		// Starts as success, and each failure path overwrites result and mesg. On success mesg
		// carries the raw response text that parseShops reads as a JSON array.
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = "获取店铺列表成功";
		String act = "queryBranchList";
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("appversion", versioncode + "_" + versionname);
		map.put("appos", "android_pad_food");
		map.put("oper", oper);
		map.put("deviceid", mDeviceid);
		map.put("merchantid", merchantid);
		// The signature is computed over the action and the parameter map, and getPostParam then
		// packs all three into the body.
		String sign = Function.getSign(act, map);
		String ts = getPostParam(act, Function.getP(map), sign);
		String[] temps = HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN, ts); // 连接网络获取数据
		// temps[0] is the connection status and temps[1] the response body; only status 1 reaches
		// JSON parsing.
		if (Integer.valueOf(temps[0]) != 1)
		{
			rc.result = false;
			rc.mesg = "获取店铺列表失败(连接失败)";
		}
		else
		{
			Bundle http = JsonParser.parseHttpRes(temps[1]);
			int state = http.getInt("state");
			if (state != 1)
			{
				rc.result = false;
				rc.mesg = http.getString("mesg");
				// A server error with an empty mesg gets a generic format-error text, so the
				// prompt is not blank.
				rc.mesg = rc.mesg.equals("") ? "获取店铺列表失败,数据格式错误." : rc.mesg;
			}
			else
			{
				rc.mesg = http.getString("mesg");
			}
		}
		return rc;
	}
	

	public String getPostParam(String act, String p, String sign)
	{
		// Builds a form body such as act=queryBranchList&p=...&sign=...&r=0.42; the random r makes
		// each request body differ.
		return "act=" + act + "&p=" + p + "&sign=" + sign + "&r=" + Math.random();
	}

	/**
	 * 解析门店数据
	 */
	@SuppressWarnings({ "unchecked" })
	private ResultClass parseShops(ResultClass rc)
	{
		try
		{
			String ms_merchantid; // 商户id
			String ms_storeid, ms_storename, ms_mobile, ms_contact;// 门店id/门店名称/联系电话/联系人
			// Entries go straight into cache. If the third of five entries fails to parse, the
			// first two stay there, and the handler still shows them beside the error prompt.
			JSONArray jsonArr = new JSONArray(rc.mesg);
			JSONObject ajson;
			for (int i = 0; i < jsonArr.length(); i++)
			{
				ajson = jsonArr.getJSONObject(i);
				// Missing keys become empty strings, so every map gets all five keys.
				ms_merchantid = ajson.has("ms_merchantid") ? ajson.getString("ms_merchantid") : ""; // 商户id
				ms_storeid = ajson.has("ms_storeid") ? ajson.getString("ms_storeid") : ""; // 门店id
				ms_storename = ajson.has("ms_storename") ? ajson.getString("ms_storename") : ""; // 门店名称
				ms_mobile = ajson.has("ms_mobile") ? ajson.getString("ms_mobile") : ""; // 联系电话
				ms_contact = ajson.has("ms_contact") ? ajson.getString("ms_contact") : ""; // 联系人
				HashMap<String, Object> map = new HashMap<String, Object>();
				// Ids are stored as Integer, or as 0 when ValidData.validInt rejects the text; the
				// tile click casts ms_storeid back to Integer and relies on this.
				map.put("ms_merchantid", ValidData.validInt(ms_merchantid + "") ? Integer.valueOf(ms_merchantid) : 0);
				map.put("ms_storeid", ValidData.validInt(ms_storeid + "") ? Integer.valueOf(ms_storeid) : 0);
				map.put("ms_storename", ms_storename);
				map.put("ms_mobile", ms_mobile);
				map.put("ms_contact", ms_contact);
				cache.add(map);
			}

		}
		catch (JSONException e)
		{
			e.printStackTrace();
			rc.result = false;
			rc.mesg = "获取店铺列表失败,解析数据失败.";
		}
		return rc;
	}


	private class ShopItemAdapter extends BaseAdapter
	{
		/**
		 * The same list object as the fragment's data field, so the handler's clear and addAll
		 * show up here after notifyDataSetChanged.
		 */
		private List<HashMap<String, Object>> data;
		private Context context;
		private int layoutId;
	
		public ShopItemAdapter(Context context, List<HashMap<String, Object>> data, int layoutId)
		{
			this.context = context;
			this.data = data;
			this.layoutId = layoutId;
		}
	
		@Override
		public int getCount()
		{
			return data != null ? data.size() : 0;
		}
	
		@Override
		public Object getItem(int position)
		{
			return position;
		}
	
		@Override
		public long getItemId(int position)
		{
			return position;
		}
	
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder;
			// Row views are recycled, and the holder stored in the tag avoids repeating the
			// findViewById calls.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(layoutId, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.shop_overview_item_tv_phonenumber = (TextView) convertView
						.findViewById(R.id.shop_overview_item_tv_phonenumber);
				viewHolder.shop_overview_item_tv_shopkeeper_name = (TextView) convertView
						.findViewById(R.id.shop_overview_item_tv_shopkeeper_name);
				viewHolder.shops_overview_item_linearlayout = (LinearLayout) convertView
						.findViewById(R.id.shops_overview_item_linearlayout);
				viewHolder.shops_overview_item_tv_shop_name = (TextView) convertView
						.findViewById(R.id.shops_overview_item_tv_shop_name);
				viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				viewHolder.tv_number = (TextView) convertView.findViewById(R.id.tv_number);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
			final HashMap<String, Object> map = data.get(position);
	
			Boolean isPadding = false;
			// Empty maps are either the new-store tile or a padding tile; only an empty map in the
			// last position is treated as padding.
			if (getCount() - 1 == position && map.size() <= 0) {
				isPadding = true;
			}
	
			viewHolder.setBackgroundType(position, isPadding);
	
			// The type-1 first tile carries no store data, so its texts are cleared and a tap
			// opens NewStore instead of a store.
			if (position == 0 && mUserType == 1) {
				viewHolder.shops_overview_item_tv_shop_name.setText("");
				viewHolder.shop_overview_item_tv_shopkeeper_name.setText("");
				viewHolder.shop_overview_item_tv_phonenumber.setText("");
				// Listeners are set on every bind, so a recycled view never keeps the action of
				// the tile it showed before.
				viewHolder.shops_overview_item_linearlayout.setOnClickListener(new OnClickListener() {							
					@Override
					public void onClick(View v) {
						if (isDestroy) {
							return;
						}
						goNewStore();
					}
				});			
			}else {
				viewHolder.shops_overview_item_tv_shop_name.setText((String) map.get("ms_storename"));
				viewHolder.shop_overview_item_tv_shopkeeper_name.setText((String) map.get("ms_contact"));
				viewHolder.shop_overview_item_tv_phonenumber.setText((String) map.get("ms_mobile"));
				viewHolder.shops_overview_item_linearlayout.setOnClickListener(new OnClickListener() {				
					@Override
					public void onClick(View v) {
						// The store's map goes onto the activity's own intent; HashMap is
						// Serializable, so it fits in a Bundle.
						Intent intent = getActivity().getIntent();	
						Bundle bundle = new Bundle();
						bundle.putSerializable("map", (Serializable) data.get(position));
						HashMap<String, Object> map = data.get(position);	
						StaffNew1.hasStore = true;
						// This cast holds because parseShops stores ms_storeid as Integer.
						StaffNew1.storeId = (Integer) map.get("ms_storeid");
						StaffNew1.storeName = ""+map.get("ms_storename");
						intent.putExtras(bundle);
						intent.putExtra("com.solritro.food.pages.Main.module_key", 10);
						intent.putExtra("com.solritro.food.pages.Main.module_from_key", 7);
						intent.putExtra("com.solritro.food.pages.Main.module_parent_key", "7");
						// The updated intent is put back on the activity before
						// Main.onNewIntentSet is called; the Staff fields are set only after that
						// call returns.
						getActivity().setIntent(intent);
						((Main)getActivity()).onNewIntentSet();
						Staff.SELECT_SHOP_ID = StaffNew1.storeId;
						Staff.SELECT_SHOP_NAEM = StaffNew1.storeName;
					}
				});			
			}		
			return convertView;
		}
		
		private class ViewHolder{
			LinearLayout shops_overview_item_linearlayout;
			TextView shops_overview_item_tv_shop_name,shop_overview_item_tv_shopkeeper_name,shop_overview_item_tv_phonenumber,tv_name,tv_number;	
			public void  setBackgroundType(int position,Boolean isPadding){
				// The colour changes every three positions and repeats every nine. Position 4
				// gives 4 % 9 = 4, pink; position 10 gives 1, purple; position 15 gives 6, green.
				int num = position % (GRIDVIEW_COLUMNS * 3);
				// The switch below still runs and replaces this background. The padding tile stays
				// invisible only because isPadding is passed on to setBackground.
				if (isPadding) {
					setBackground(R.drawable.shops_overview_new,0,isPadding);
				}
				switch (num) {
				case 0:
					// Only the type-1 new-store tile takes this branch; any other position that is
					// a multiple of nine falls through to the purple case.
					if (position == 0 && mUserType == 1) {
						setBackground(R.drawable.shops_overview_new,0,isPadding);
						break;
					}
				case 1:
				case 2:
					setBackground(R.drawable.shops_overview_bac1,getActivity().getResources().getColor(R.color.col_purple),isPadding);
					break;
				case 3:
				case 4:
				case 5:
					setBackground(R.drawable.shops_overview_bac2,getActivity().getResources().getColor(R.color.col_pink),isPadding);
					break;
				case 6:
				case 7:
				case 8:
					setBackground(R.drawable.shops_overview_bac3,getActivity().getResources().getColor(R.color.col_green),isPadding);
					break;
				}
			}

			@SuppressLint("NewApi")
			public void setBackground(int bac, int textcol, Boolean isPadding) {
				if (isPadding) {
					shops_overview_item_linearlayout.setBackground(getActivity().getResources().getDrawable(bac));
					shops_overview_item_linearlayout.setVisibility(View.INVISIBLE);
				} else {
					shops_overview_item_linearlayout.setBackground(getActivity().getResources().getDrawable(bac));
					shops_overview_item_linearlayout.setVisibility(View.VISIBLE);
				}
				int visibility = View.VISIBLE;
				// Reads as (textcol == 0 && mUserType != 1) || isPadding. In the calls above,
				// textcol 0 only comes with the new-store drawable; for a type-1 user that tile
				// keeps its labels visible, with colour 0, which is fully transparent ARGB.
				if (textcol == 0 && mUserType != 1 || isPadding) {
					visibility = View.GONE;
				}else {
					shop_overview_item_tv_shopkeeper_name.setTextColor(textcol);
					shop_overview_item_tv_phonenumber.setTextColor(textcol);
					tv_number.setTextColor(textcol);
					tv_name.setTextColor(textcol);
				}
				shop_overview_item_tv_shopkeeper_name.setVisibility(visibility);
				shop_overview_item_tv_phonenumber.setVisibility(visibility);
				tv_number.setVisibility(visibility);
				tv_name.setVisibility(visibility);
			}
		}
	}

	/**
	 * 线程类
	 * 
	 */
	private class MyThread extends Thread
	{
		/**
		 * which selects the job, and page is copied into the result's what field; every caller
		 * passes page 1, which makes the handler clear the grid first.
		 */
		private int which, page;

		public MyThread(int which, int page)
		{
			this.which = which;
			this.page = page;
		}

		@Override
		public void run()
		{
			super.run();
			Message msg = new Message();
			switch (which)
			{
			case NETWORK_REQUEST: // 访问网络请求数据
				// Each run gets a fresh list, and the handler copies whatever cache holds when it
				// handles the message.
				cache = new ArrayList<HashMap<String, Object>>();				
				ResultClass rc = queryBranchList(page);
				rc.what = page;
				if(rc.result){
					rc = parseShops(rc);
				}	
				msg.what = NETWORK_REQUEST;
				msg.obj = rc;
				// Results reach the UI only through mDelay, so the list and the adapter are
				// changed on the main thread.
				mDelay.sendMessage(msg); // 返回主线程
				break;
			}
		}

	}

	// ------------------------------------------------------------------------------------------处理器区
	PullToRefreshBase.OnRefreshListener2<GridView> onRefreshListener2 = new PullToRefreshBase.OnRefreshListener2<GridView>()
	{
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView)
		{			
			new MyThread(NETWORK_REQUEST, 1).start();		
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView)
		{
			new MyThread(NETWORK_REQUEST, 1).start();			
		}

	};
	private void initHandle()
	{
		// A Handler built without a Looper binds to the calling thread, here the main thread from
		// initView, so messages are handled there.
		mDelay = new Handler(){
			@Override	
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				// Results that arrive after the fragment is marked destroyed are dropped.
				if (isDestroy)	return;
				relayout.setVisibility(View.GONE);
				switch (msg.what)
				{
				case NETWORK_REQUEST:
					ResultClass rc = (ResultClass) msg.obj;
					// Page 1 means a full reload: the list is emptied, and initData puts the
					// new-store tile back before the fresh stores are added.
					if (rc.what == 1 && data != null) {
						data.clear();
					}
					initData();
					if (cache != null && cache.size() > 0) {
						data.addAll(cache);
					}
					// The refresh indicator is stopped on both success and failure.
					mPullToRefreshGridView.onRefreshComplete();
					if(rc.result){
						// Adds a padding tile when the count leaves one tile in the last row. A
						// type-1 user with 3 stores has 4 items, and 4 % 3 = 1, so a fifth, empty
						// map is added and drawn hidden.
						if (data != null && data.size()%GRIDVIEW_COLUMNS == 1) {
							data.add(new HashMap<String, Object>());
						}						
						adapter.notifyDataSetChanged();	
					}else{
						// On failure the grid still shows whatever data now holds, and rc.mesg is
						// shown in a Prompt with a confirm button.
						adapter.notifyDataSetChanged();
						mPrompt = new Prompt(getActivity(),
								shops_tv_operating_instructions)
								.setSureButton(
										getResources().getString(R.string.confirm),
										null).setText(rc.mesg).show();
					}
					break;
				}
			}
};
	}
}
