/*
 * Fetches a paged list of orders from a server and shows it in a pull-up-to-load list, with
 * buttons that open a PickingInit fragment or a PickingNew window. onActivityCreated shows a
 * progress panel and posts a delayed message whose handler starts a ThreadTask. That task runs
 * queryList off the UI thread to build a signed GET request, then back on the UI thread
 * parseListJson fills mList, which ListAdapter reads directly. isFirst and Request_Cursor are
 * shared by the pull-up listener, onActivityResult and parseListJson, and decide whether a reply
 * replaces the rows or extends them. isDestroy is checked at every step, so a reply that arrives
 * after onDestroy touches no views.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solritro.food.R;
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.sql.ProductPrepare;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Picking extends BasicFragment {	
	/**
	 * Selects the list fetch in both switches of ThreadTask; it is the only key those switches
	 * handle.
	 */
	private static final int    ASYNCTASK_KEY_GETLIST        = 1;
	/**
	 * Request code passed to startActivityForResult in goPickingNew and matched again in
	 * onActivityResult.
	 */
	public static final int     _RESULT_NEW                  = 1;
	
	private static final int    DELAYRUN_WHAT_LIST              = 1;
		
	private Button vInstructions;
	private Button vInit;
	private Button vNew;
	private RelativeLayout lProgress;	
	
	private ListView vList;
	private ListAdapter mAdater;
	private PullToRefreshListView mPullToRefreshListView;
		
	/**
	 * Written by parseListJson on the UI thread and read by ListAdapter; stays null until the
	 * first successful reply is parsed.
	 */
	private List<ContentValues>     mList;
	/**
	 * True makes the next parse clear mList before adding rows; onActivityCreated and
	 * onActivityResult set it, and a pull-up clears it so rows are appended.
	 */
	private boolean                                            isFirst;
	private boolean                        isUpPull         = false;	
    private final int                                          mList_Max = 60;
	/**
	 * Sent as PP_MAX. The pull-up listener advances Request_Cursor by a literal 10, which equals
	 * this value, so after two pull-ups PP_CURSOR is 20.
	 */
	private final int                                          Request_Max = 10;
	/**
	 * Row offset of the next request; 0 asks for the first page.
	 */
	private int                                                Request_Cursor = 0;  
	
	private void initDelay() {
		mDelay = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A message delivered after onDestroy is dropped here, so no fetch starts for a
				// dead fragment.
				if (!isDestroy) {
					switch (msg.what) {
					case DELAYRUN_WHAT_LIST:
						new ThreadTask(ASYNCTASK_KEY_GETLIST,null); // 获取列表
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
		// Child views are looked up later through the activity in onActivityCreated, once this
		// layout is attached.
		return inflater.inflate(R.layout.picking, container, false);
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy=false;
		// Back from the back stack the list view is a new one: the adapter is bound to it again
		// and the first page replaces the rows kept from before.
		mAdater = null;
		isFirst = true;
		Request_Cursor = 0;
		// The handler must exist before setGetListDelayMessage posts to it, and vList must be set
		// by initPullToRefreshListView before showProgress hides it.
		initDelay();			
		initView();		
		initPullToRefreshListView();
		
		// The list stays hidden until the first reply arrives; hideProgress runs on the UI thread
		// whether or not the fetch succeeded.
		showProgress();			
		setGetListDelayMessage();
	}
	
	private void initView() {
		lProgress        = (RelativeLayout) getActivity().findViewById(R.id.picking_progress);
		// findViewById goes through the activity, so this only works once the fragment's view is
		// in the activity's hierarchy.
		vInstructions            = (Button) getActivity().findViewById(R.id.picking_instructions);		
		vInit            = (Button) getActivity().findViewById(R.id.picking_init);
		vNew             = (Button) getActivity().findViewById(R.id.picking_new);
		
		// Clicks has no case for this button's id, so a tap only removes the loading view and
		// closes the keyboard.
		vInstructions            .setOnClickListener(new Clicks()); 
		vInit            .setOnClickListener(new Clicks()); 
		vNew             .setOnClickListener(new Clicks()); 
	}	
	
	@SuppressLint("NewApi")
	private void initPullToRefreshListView() {
		mPullToRefreshListView = (PullToRefreshListView)getActivity().findViewById(R.id.picking_PullToRefreshListView);
	    mPullToRefreshListView.setOnRefreshListener(onListener2);
	    mPullToRefreshListView.getLoadingLayoutProxy(false,true).setPullLabel("上拉中");
	    // Pulling starts disabled and is switched to PULL_FROM_END only after a reply leaves rows
	    // in mList.
	    mPullToRefreshListView.setMode(Mode.DISABLED);
	    mPullToRefreshListView.getLoadingLayoutProxy(false,true).setRefreshingLabel("刷新中");
	    mPullToRefreshListView.getLoadingLayoutProxy(false,true).setReleaseLabel("释放刷新");
	    vList = mPullToRefreshListView.getRefreshableView();
	    vList.setDivider(getResources().getDrawable(R.color.bgcolor_windowbg));
	    vList.setDividerHeight(6);
	}
	
	/************************* 异步任务_获取列表 *****************************/
	protected void setGetListDelayMessage() {
		// Waits 500 ms before the first fetch starts.
		setDelayMessage(DELAYRUN_WHAT_LIST, 500);
	}
	
	protected void removeGetListMenuDelayMessage() {
		removeDelayMessage(DELAYRUN_WHAT_LIST);
	}
	
	private void showProgress() {
		lProgress.setVisibility(View.VISIBLE);
		vList.setVisibility(View.GONE);
	}
	
	private void hideProgress() {
		lProgress.setVisibility(View.GONE);
		vList.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The first call creates the adapter and binds it to the current list view; later calls only
	 * notify, because the adapter reads mList itself. This relies on onActivityCreated resetting
	 * mAdater whenever the view is rebuilt.
	 */
	private void setListAdapter() {
		if (!isDestroy) {
			if (mAdater == null) {
				mAdater = new ListAdapter(getActivity());
				vList.setAdapter(mAdater);
			} else {
				mAdater.notifyDataSetChanged();
			}
		}	
	}
	
	/**
	 * Runs on the background thread. On success rc.result stays true and rc.mesg carries the
	 * server's JSON array text. On failure rc.result is false and rc.mesg holds a message for
	 * showTips, for a request that could not be built, a failed connection or a non-1 state.
	 */
	private ResultClass queryList() {
		String      mesg   = "";
		ResultClass rc     = new ResultClass();
		rc.result          = true;
		String      errmsg = "加载列表失败";

		// 获取登录信息
		Bundle loginInfo   = UserAuth.getLoginInfo();
		
		//获取APP版本
		int version_code   = Function.getVersionCode(getActivity());
		String version_name= Function.getVersionName(getActivity());
	
		// 拼装json
		String json = null;
		JSONObject jsonObj = new JSONObject();
		// If UserAuth.getLoginInfo returns null, the first getString throws NullPointerException;
		// it is caught below and reported as a parse error.
		try {
			jsonObj.put("APPVERSION", version_code + "_" + version_name);
			jsonObj.put("APPOS"                   , "android_pad_food");
			jsonObj.put("OPER"                    , loginInfo.getString("user"));
			jsonObj.put("DEVICEID"                , loginInfo.getString("deviceid"));
			jsonObj.put("PP_MERCHANTID"           , loginInfo.getInt("merchantid"));
			jsonObj.put("PP_STOREID"              , loginInfo.getInt("storeid"));
			jsonObj.put("PP_ORDERID"              , "");
			jsonObj.put("PP_TYPE"                 , ProductPrepare.VALUE_TYPE_NEW);
			jsonObj.put("PP_MAX"                  , Request_Max);
			jsonObj.put("PP_CURSOR"               , Request_Cursor);  //从0开始计数	
			json = jsonObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
			Log.e("BasicFragment", "queryList JSONException");
		} catch (NullPointerException np) {
			System.out.println("queryList->NullPointerException " + np.getMessage());
			json = null;
		} catch (IllegalStateException is) {
			System.out.println("queryList->IllegalStateException " + is.getMessage());
			json = null;
		}
		Log.e("BasicFragment", "queryList json = " + json);
		
		// 构造URL并获取结果
		if (json != null) {
			String action = "queryApplyGoodsList";
			String urlStr = null;
			String[] res = null;
			String strRes = null;
			// The signature is computed over the raw JSON, before URL encoding changes it.
			String sign = Function.getSign(action, json);
			try {
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			urlStr = Function.getHttpGetUrl(action, Ini._API_SERVER_CHAIN, json, sign);
			Log.e("BasicFragment", "queryList urlStr = " + urlStr);
			
			res = HttpConnect.httpClientGet(urlStr);
			Log.e("BasicFragment", "queryList result = " + Arrays.toString(res));
			
			// After the blocking GET, a destroyed fragment returns without parsing; the UI step
			// also returns on isDestroy, so nothing is shown.
			if (isDestroy) return rc;
			
			// json解析
			strRes = res[1];
			Bundle b = JsonParser.parseHttpRes(strRes);
			Log.e("BasicFragment", "queryList b = " + b);
			
			// res[0] carries the connection status, and only 1 counts as connected; res[1] is the
			// response body.
			if (Integer.valueOf(res[0]).intValue() != 1) {
				rc.result = false;
				mesg = errmsg + "：连接服务器失败。";
				rc.mesg  = mesg;
				return rc;
			}
			
			Bundle http = JsonParser.parseHttpRes(res[1]);				
			int    state = http.getInt("state");
			// Only state 1 counts as success. Otherwise the server's mesg is shown, and an empty
			// one becomes "加载列表失败：数据格式错误".
			if (state != 1) {// 接口数据返回异常
				rc.result = false;
				rc.mesg  = http.getString("mesg");
				rc.mesg =  errmsg + "：" + (rc.mesg.equals("") ? "数据格式错误" : rc.mesg);
				return rc;						
			} else {
				Log.d("BasicFragment", "queryList mesg = " + http.getString("mesg"));
				// On success the server's mesg holds the JSON array of orders. parseListJson reads
				// it as the list data, not as display text.
				rc.mesg = http.getString("mesg");
			}			 
		} else {
			rc.result = false;
			mesg = errmsg + "：数据解析异常。";
			rc.mesg  = mesg;
			return rc;
		}
		return rc;
	}
		
	/**
	 * 解析列表数据
	 */
	private void parseListJson(String mesg) {
		try {
			if (mList == null) {
				mList        = new ArrayList<ContentValues>();
			}			
			// The list is cleared before parsing, so if a first-page reply fails to parse, the
			// list ends up empty rather than stale.
			if (isFirst) mList.clear();
			
			JSONArray jsonArr = new JSONArray(mesg);
			for(int i = 0; i<jsonArr.length(); i++){
				JSONObject jsonObj = jsonArr.getJSONObject(i);
				ContentValues cv = new ContentValues();
				cv.put("pp_orderid"        , jsonObj.getString("pp_orderid"));
				String useramount = jsonObj.getString("pp_amount");
				// "12.5" is stored as Double 12.5, and a string that fails validAmount is stored
				// as Integer 0; getAsDouble in the adapter reads either kind.
				if (ValidData.validAmount(useramount)) {
					cv.put("pp_amount", Double.valueOf(useramount));
				} else {
					cv.put("pp_amount", Integer.valueOf(0));					
				}
				String pp_apply_storeid = jsonObj.getString("pp_apply_storeid");
				if (ValidData.validInt(pp_apply_storeid)) {
					cv.put("pp_apply_storeid", Integer.valueOf(pp_apply_storeid));
				} else {
					cv.put("pp_apply_storeid", Integer.valueOf(0));					
				}				
				cv.put("pp_apply_storename", jsonObj.getString("pp_apply_storename"));
				String pp_prepare_storeid = jsonObj.getString("pp_prepare_storeid");
				if (ValidData.validInt(pp_prepare_storeid)) {
					cv.put("pp_prepare_storeid", Integer.valueOf(pp_prepare_storeid));
				} else {
					cv.put("pp_prepare_storeid", Integer.valueOf(0));					
				}				
				cv.put("pp_prepare_storename", jsonObj.getString("pp_prepare_storename"));
				cv.put("pp_addtime"                    , jsonObj.getString("pp_addtime"));
				mList.add(cv);		
			}	
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();			
		}
	}
	
	/**
	 * The list mode is only ever DISABLED or PULL_FROM_END, so the empty pull-down handler never
	 * runs.
	 */
	PullToRefreshBase.OnRefreshListener2<ListView> onListener2 = new PullToRefreshBase.OnRefreshListener2<ListView>(){
	    @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {	    	
        }
	    
	    @Override
	    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			isFirst     = false;
            isUpPull    = true;
            // From cursor 0, the next request asks for rows starting at offset 10, and because
            // isFirst is false they are appended to the current rows.
            Request_Cursor += 10;
			new ThreadTask(ASYNCTASK_KEY_GETLIST,null); // 获取列表
	    }
	};
	
	
	/**
	 * Stops the refresh animation and disables pulling; the reply handler then re-enables it only
	 * when mList has rows, so a second pull cannot start mid-request.
	 */
	private void getCompleteFresh(){
		mPullToRefreshListView.onRefreshComplete();
		mPullToRefreshListView.setMode(Mode.DISABLED);
	}
	
	/**
	 * Creating an instance starts a background thread right away. queryList runs off the UI
	 * thread, and the result is posted back through runOnUiThread, where it is parsed.
	 */
	private class ThreadTask {
		/**
		 * Creating the task starts the thread at once. isDestroy is checked before the start,
		 * inside the thread, before posting, and again on the UI thread, since destruction can
		 * happen between any of these steps.
		 */
		public ThreadTask(final int what, final Bundle args) {
			if (isDestroy) return;
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (isDestroy) return;
					
					// This default is what gets posted when the key matches no case.
					ResultClass rc = new ResultClass();
					rc.result = true;
					
					// 异步任务入口
					switch (what) {
					case ASYNCTASK_KEY_GETLIST:
						rc = queryList();
						break;
					}
					
					runOnUiThread(what, rc);
				}
			}).start();		
		}
		private void runOnUiThread(final int what, final ResultClass rc) {
			if (isDestroy) return;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isDestroy) return;
					
					getCompleteFresh();
					removeLoading();
					hideProgress();
					
					// UI回调入口
					switch (what) {
					case ASYNCTASK_KEY_GETLIST:
						
						if (rc.result) {
							parseListJson(rc.mesg);
						}
						
						// mList also holds earlier pages, so a pull-up that returns no new rows
						// still leaves pulling enabled while earlier rows remain.
						if (mList != null && mList.size() > 0) { //更新上拉刷新
							mPullToRefreshListView.setMode(Mode.PULL_FROM_END);
						} else {
							showTips(getResources().getString(R.string.wholeSaleNew_no_order));
							mPullToRefreshListView.setMode(Mode.DISABLED);
						}
						
						// Runs after parsing so that a new or notified adapter sees the updated
						// rows.
						setListAdapter();
						if (!rc.result) {
							showTips(rc.mesg);
						} else if(mList == null || mList.size() == 0){
							showTips("没有记录");							
						}					
						break;
					}
				}
			});	
		}
	}
	
	private class Clicks implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if (isDestroy) return;
			
			removeLoading();
			closeShoftInputMode();
			switch (v.getId()) {
				case R.id.picking_init:
					goPickInit();
					break;
				case R.id.picking_new:				
					goPickingNew();
					break;
			}
		}		
	}
	
	private void goPickInit() {
		FragmentTransaction mFt = getActivity().getFragmentManager().beginTransaction();
		mFt.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
		// Replaces the right-hand pane and adds the change to the back stack. Coming back rebuilds
		// this view, which is why onActivityCreated resets the adapter and cursor.
		mFt.replace(R.id.main_RightMain, new PickingInit(), "main_RightMain");
		mFt.addToBackStack(null);
		mFt.commit();
	}
	
	private void goPickingNew() {
		Intent intent = new Intent(getActivity(), WindowActivity.class);
		// WindowActivity is given the page to host by class name, under this extra key.
		intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "PickingNew");
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivityForResult(intent, _RESULT_NEW);
		getActivity().overridePendingTransition(R.anim.goin_right, 0);
	}
	
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		if (isDestroy) return;
		
		// The list reloads from the first page only when the result is not cancelled and carries
		// extras; resetting isFirst and the cursor makes the reply replace the old rows.
		if(resCode != Activity.RESULT_CANCELED && _RESULT_NEW == reqCode) {
			if (data.getExtras() != null) {
				isFirst = true;
				Request_Cursor = 0;
				new ThreadTask(ASYNCTASK_KEY_GETLIST,null); // 获取列表
			}
		}
	}
	
	// 列表适配器
	public class ListAdapter extends BaseAdapter{

		private Context mContext;
		private LayoutInflater mInflater;

		public ListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);			
		}
		@Override
		public int getCount() {
			// The row count comes straight from mList; getItem and getItemId are not used, because
			// getView reads mList by position.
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
		public View getView(int position, View convertView, ViewGroup parent) {
			if (isDestroy || mList == null) return convertView;
			
			ViewHolder holder;
			// A new row view gets its holder stored as its tag, and a recycled row reuses that
			// holder instead of calling findViewById again.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.picking_item, null);
				holder.vOrderid   = (TextView) convertView.findViewById(R.id.picking_item_orderid);
				holder.vInshop    = (TextView) convertView.findViewById(R.id.picking_item_inshop);		
				holder.vCount     = (TextView) convertView.findViewById(R.id.picking_item_count);
				holder.vOutshop   = (TextView) convertView.findViewById(R.id.picking_item_outshop);
				holder.vDate      = (TextView) convertView.findViewById(R.id.picking_item_date);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			final ContentValues cv =  mList.get(position);
			holder.vOrderid.setText("" + cv.getAsString("pp_orderid"));
			holder.vInshop.setText("" + cv.getAsString("pp_apply_storename"));
			String amount = Function.getFormatAmount(cv.getAsDouble("pp_amount"));
			holder.vCount.setText(amount);
			holder.vOutshop.setText("" + cv.getAsString("pp_prepare_storename"));
			holder.vDate.setText("" + cv.getAsString("pp_addtime"));
			
			// The click listener is set again on every bind, so a recycled row opens the order it
			// currently shows, not the one it showed before.
			LinearLayout layout = (LinearLayout) holder.vOrderid.getParent();
			layout.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {	
					//携带订单ID
					Bundle args = new Bundle();
					args.putString("com.solritro.food.pages.PickingDetail.ORDERID", cv.getAsString("pp_orderid"));
					// getAsInteger is unboxed here; parseListJson always stores an Integer for
					// both store ids, using 0 when a value is invalid.
					args.putInt("com.solritro.food.pages.PickingDetail.APPLYSTOREID", cv.getAsInteger("pp_apply_storeid"));
					args.putString("com.solritro.food.pages.PickingDetail.APPLYSTORENAME", cv.getAsString("pp_apply_storename"));
					args.putInt("com.solritro.food.pages.PickingDetail.PREPARESTOREID", cv.getAsInteger("pp_prepare_storeid"));
					args.putString("com.solritro.food.pages.PickingDetail.PREPARESTORENAME", cv.getAsString("pp_prepare_storename"));
					Intent intent = new Intent(getActivity(), WindowActivity.class);
					intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "PickingDetail");
					intent.putExtra("com.solritro.food.pages.WindowActivity.PARAMETER", args);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.goin_right, 0);	
				}
			});
			return convertView;
		}	
		public final class ViewHolder {
			public TextView vOrderid;
			public TextView vInshop;
			public TextView vCount; 
			public TextView vOutshop;
			public TextView vDate;
		}				
	}
	
	@Override
	public void onDestroy() {
		// isDestroy is set first so that threads still running and pending handler messages stop
		// before they touch the cleared list or the views.
		isDestroy = true;
		if(mList != null)
			mList.clear();
		super.onDestroy();
	}	
}
