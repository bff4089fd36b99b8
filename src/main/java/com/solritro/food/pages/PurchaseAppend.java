/*
 * Fragment screen listing restock requests. onActivityCreated resets isDestroy, builds the delay
 * handler, finds the views, loads the order tab bar, shows the progress layer and schedules
 * DELAYRUN_WHAT_LIST. The handler then starts asyncTask; its background step fills mList through
 * queryList, and its post step hides the progress layer and binds ListAdapter. ListAdapter draws
 * each entry of mList and, on a tap, opens the detail window with request code _RESULT_CHECK; a
 * non-cancelled result carrying extras redraws the list from mList. isDestroy, checked in the
 * handler, task, adapter and result callbacks, stops work once onDestroy has run.
 */
package com.solritro.food.pages;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.pages.lib.BasicFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @describe : 不定期补货申请界面
 * 
 */
public class PurchaseAppend extends BasicFragment {

	/** 延迟运行句柄 */
	private final static int DELAYRUN_WHAT_LIST = 1;
	/** 异步任务 */
	private final static int ASYNCTASK_KEY_GETLIST = 1;

	/** 详情返回码，查看详情 */
	public final static int _RESULT_CHECK = 1;
	/** 详情返回码 */
	public final static int _RESULT_NEW   = 2;
	
	private PurchaseTab mPurchaseTab;//订货导航条
	
	private RelativeLayout lProgress;//过度层
	/**
	 * Created lazily by setListAdapter; null until the first load finishes.
	 */
	private ListAdapter mAdater;//适配器
	private ListView vList;//列表
	
	/**
	 * Shared by the background task, which replaces it in queryList, and the adapter, which reads
	 * its size and entries; null before the first load.
	 */
	private List<ContentValues> mList;//缓存列表
	
	/** 实例化延迟消息处理 */
	private void initDelay() {
		// The handler is created on the thread running onActivityCreated, so handleMessage and the
		// AsyncTask it starts run on that thread.
		mDelay = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A message arriving after onDestroy has set isDestroy is dropped, so no load
				// starts for a closed screen.
				if (!isDestroy) {
					switch (msg.what) {
					case DELAYRUN_WHAT_LIST:// 延时运行延时查询列表
						new asyncTask().execute(ASYNCTASK_KEY_GETLIST);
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
		// 加载界面布局
		return inflater.inflate(R.layout.purchase_append, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;// 设置页面状态为活动
		// Order matters: the handler that reacts to DELAYRUN_WHAT_LIST exists before that message
		// is scheduled below, and initView must run before showProgress, which uses lProgress and
		// vList.
		initDelay();// 实例化延迟线程
		initView();// 初始化页面控件
		
		mPurchaseTab = new PurchaseTab(getActivity(), PurchaseTab.TAB_FILL);//创建订货导航条对象
		mPurchaseTab.setLayout((RelativeLayout) getActivity().findViewById(R.id.purchaseAppend_tabs));//添加导航条布局对象
		mPurchaseTab.load();//载入导航条
		
		// The list stays hidden until onPostExecute calls hideProgress, so rows cannot be tapped
		// while loading.
		showProgress();// 显示过渡层，阻止用户操作
		
		setGetListDelayMessage();//延时发送获取列表的消息
		
	}

	/** 初始化页面控件 */
	private void initView() {
		lProgress = (RelativeLayout) getActivity().findViewById(R.id.purchaseAppend_progress);//过渡层
		vList = (ListView) getActivity().findViewById(R.id.purchaseAppend_list);//列表
	}
	
	/** 延时发送获取列表的消息 */
	protected void setGetListDelayMessage() {
		// The value 500 is handed to the base class's setDelayMessage under DELAYRUN_WHAT_LIST,
		// the same code handleMessage switches on.
		setDelayMessage(DELAYRUN_WHAT_LIST,500);
	}
	
	/** 删除获取列表的消息 */
	protected void removeGetListMenuDelayMessage() {
		removeDelayMessage(DELAYRUN_WHAT_LIST);
	}
	
	/** 显示过度层 */
	private void showProgress() {
		// showProgress and hideProgress always set the two views opposite ways, so exactly one of
		// progress layer and list is visible.
		lProgress.setVisibility(View.VISIBLE);//显示过度层
		vList.setVisibility(View.GONE);
	}

	/** 隐藏过度层 */
	private void hideProgress() {
		lProgress.setVisibility(View.GONE);//隐藏过度层
		vList.setVisibility(View.VISIBLE);
	}
	
	/** 列表加载适配器 */
	private void setListAdapter() {
		if (!isDestroy) {
			// The adapter is created and attached once; later calls leave it in place, and new
			// data in mList reaches the screen only through notifyDataSetChanged.
			if (mAdater == null) {
				mAdater = new ListAdapter(getActivity());
				vList.setAdapter(mAdater);
			}
		}
	}
	
	/** 列表刷新 */
	private void notifyListChange() {
		if (!isDestroy) {
			// setListAdapter runs first so mAdater is non-null before notifyDataSetChanged; after
			// destruction both are skipped together.
			setListAdapter();
			mAdater.notifyDataSetChanged();
		}
	}
	
	/** 查询列表数据 */
	private void queryList() {
		// Each call replaces the list reference with a new list instead of clearing it, then adds
		// seven fixed entries, all with tf_state 0 and the same tf_date.
		mList = new ArrayList<ContentValues>();//实例化列表
		
		/** 假数据1 */
		ContentValues cv = new ContentValues();
		cv.put("tf_orderid", "20150108145320666666");
		cv.put("tf_applyshop", "示例商店(甲店)");
		cv.put("tf_count", 5212);
		cv.put("tf_outshop", "示例商店(乙店)");
		cv.put("tf_supplier", "广州服装城");
		cv.put("tf_date", "2015-01-08");
		cv.put("tf_state", 0);
		mList.add(cv);
		/** 假数据2 */
		ContentValues cv1 = new ContentValues();
		cv1.put("tf_orderid", "20150108145320623644");
		cv1.put("tf_applyshop", "示例商店(乙店)");
		cv1.put("tf_count", 32345);
		cv1.put("tf_outshop", "示例商店(甲店)");
		cv1.put("tf_supplier", "深圳东门服装城");
		cv1.put("tf_date", "2015-01-08");
		cv1.put("tf_state", 0);
		mList.add(cv1);
		/** 假数据3 */
		ContentValues cv2 = new ContentValues();
		cv2.put("tf_orderid", "20150108145320894582");
		cv2.put("tf_applyshop", "示例商店(甲店)");
		cv2.put("tf_count", 45);
		cv2.put("tf_outshop", "示例商店(乙店)");
		cv2.put("tf_supplier", "深圳蛇口服装贸易城");
		cv2.put("tf_date", "2015-01-08");
		cv2.put("tf_state", 0);
		mList.add(cv2);
		/** 假数据4 */
		ContentValues cv3 = new ContentValues();
		cv3.put("tf_orderid", "20150108145320321548");
		cv3.put("tf_applyshop", "示例商店(甲店)");
		cv3.put("tf_count", 10000000);
		cv3.put("tf_outshop", "示例商店(乙店)");
		cv3.put("tf_supplier", "东莞虎门服装城");
		cv3.put("tf_date", "2015-01-08");
		cv3.put("tf_state", 0);
		mList.add(cv3);
		/** 假数据5 */
		ContentValues cv4 = new ContentValues();
		cv4.put("tf_orderid", "20150108145320945213");
		cv4.put("tf_applyshop", "示例商店(乙店)");
		cv4.put("tf_count", 5);
		cv4.put("tf_outshop", "示例商店(甲店)");
		cv4.put("tf_supplier", "小商品批发城");
		cv4.put("tf_date", "2015-01-08");
		cv4.put("tf_state", 0);
		mList.add(cv4);
		/** 假数据6 */
		ContentValues cv5 = new ContentValues();
		cv5.put("tf_orderid", "20150108145320684510");
		cv5.put("tf_applyshop", "示例商店(甲店)");
		cv5.put("tf_count", 125);
		cv5.put("tf_outshop", "示例商店(乙店)");
		cv5.put("tf_supplier", "东莞服装批发城");
		cv5.put("tf_date", "2015-01-08");
		cv5.put("tf_state", 0);
		mList.add(cv5);
		/** 假数据7 */
		ContentValues cv6 = new ContentValues();
		cv6.put("tf_orderid", "20150108145320321504");
		cv6.put("tf_applyshop", "示例商店(甲店)");
		cv6.put("tf_count", 452138);
		cv6.put("tf_outshop", "示例商店(乙店)");
		cv6.put("tf_supplier", "广州服装城");
		cv6.put("tf_date", "2015-01-08");
		cv6.put("tf_state", 0);
		mList.add(cv6);
	}
	
	/** 定义阶段的状态说明 */
	public static String getStage(int state){
		// Maps a request state to its label: 200 gives the second name, 0 the first, and any other
		// value, such as 100, gives an empty string.
		String[] stateName = { "待补货", "已完成" };
		if (state==200) {
			return stateName[1];
		}else if (state==0) {
			return stateName[0];
		}else {
			return "";
		}
	}
	
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		if (!isDestroy) {
			// Only a non-cancelled return from the detail window started with _RESULT_CHECK,
			// carrying extras, triggers a redraw; other request codes and cancelled results change
			// nothing.
			if (resCode != Activity.RESULT_CANCELED) {
				switch (reqCode) {
				// 详情页返回
				case _RESULT_CHECK:
					if (data.getExtras() != null) {
						notifyListChange();// 刷新
					}
					break;
				}
			}
		}
	}
	
	/** 列表加载适配器 */
	public class ListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Context mContext;

		public ListAdapter(Context context) {
			this.mContext = context;
			this.mInflater = LayoutInflater.from(mContext);
		}

		public int getCount() {
			// A null list reports zero rows, so the ListView draws nothing before the first load.
			return (mList != null) ? mList.size() : 0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (!isDestroy) {
				if (mList != null) {
					ViewHolder holder;
					// 通过convertView判断是否加载过该View
					if (convertView == null) {
						// A new row inflates purchase_append_item and caches its seven TextViews
						// in a ViewHolder tagged on the view; a recycled row reuses that tag and
						// skips the lookups.
						holder = new ViewHolder();
						convertView = this.mInflater.inflate(
								R.layout.purchase_append_item, null);
						// 依次加载子视图
						holder.vOrderid = (TextView) convertView
								.findViewById(R.id.purchaseAppendItem_orderid);
						holder.vApplyshop = (TextView) convertView
								.findViewById(R.id.purchaseAppendItem_applyshop);
						holder.vCount = (TextView) convertView
								.findViewById(R.id.purchaseAppendItem_count);
						holder.vShop = (TextView) convertView
								.findViewById(R.id.purchaseAppendItem_shop);
						holder.vSupplier = (TextView) convertView
								.findViewById(R.id.purchaseAppend_supplier);
						holder.vDate = (TextView) convertView
								.findViewById(R.id.purchaseAppendItem_date);
						holder.vState = (TextView) convertView
								.findViewById(R.id.purchaseAppendItem_state);
						convertView.setTag(holder);// 为view设置标签
					} else {
						holder = (ViewHolder) convertView.getTag();// 取出holder
					}
					// 获取对应项的数据对象
					final ContentValues cv = mList.get(position);
					
					// Concatenating with "" turns each value into text, including the integer from
					// tf_count.
					holder.vOrderid.setText(""
							+ cv.getAsString("tf_orderid"));//订单编号
					holder.vApplyshop.setText(""
							+ cv.getAsString("tf_applyshop"));//申请店铺
					holder.vCount.setText("" + cv.getAsInteger("tf_count"));//数量
					holder.vShop.setText(""+ cv.getAsString("tf_outshop"));//出货店
					holder.vSupplier.setText(""+ cv.getAsString("tf_supplier"));//货源供应商
					holder.vDate.setText("" + cv.getAsString("tf_date"));//申请日期
					// getStage turns tf_state into its label, for example 0 becomes the
					// pending-restock name.
					holder.vState.setText(getStage(cv.getAsInteger("tf_state")));//状态

					// The click target is the parent of the order-id TextView, so the item layout
					// must place that TextView directly inside a LinearLayout or this cast fails.
					LinearLayout layout = (LinearLayout) holder.vOrderid.getParent();
					// The listener is replaced on every bind, so a recycled row opens the entry
					// now at this position, captured in cv.
					layout.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (!isDestroy) {//页面已销毁时不处理
								
								Bundle bundle = new Bundle();
								// These two keys pass the order id and applying shop to the detail
								// screen inside the PARAMETER bundle.
								bundle.putString("com.solritro.food.pages.purchaseAppendDetail.ORDERID", cv.getAsString("tf_orderid"));
								bundle.putString("com.solritro.food.pages.purchaseAppendDetail.INSHOP", cv.getAsString("tf_applyshop"));
								
								Intent intent = new Intent(getActivity(), WindowActivity.class);
								// WindowActivity picks the screen it hosts from this class key.
								intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "PurchaseAppendDetail");
								intent.putExtra("com.solritro.food.pages.WindowActivity.PARAMETER", bundle);
								intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);// 采取最新优先
								// Starting with _RESULT_CHECK routes the return to the redraw case
								// in onActivityResult.
								startActivityForResult(intent, _RESULT_CHECK);// 返回的时候需要更新列表
								getActivity().overridePendingTransition(R.anim.goin_right, 0);
								
							}
						}
					});
				}
			}
			// When the page is destroyed or mList is null, the row is returned unchanged and
			// unbound.
			return convertView;
		}

		public final class ViewHolder {
			public TextView vOrderid;
			public TextView vApplyshop;
			public TextView vCount;
			public TextView vShop;
			public TextView vSupplier;
			public TextView vDate;
			public TextView vState;
		}

	}
	
	// 后台查询列表数据
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {

		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle msg = new Bundle();// 定义一个返回消息
			// result starts true and nothing in this task changes it.
			msg.putBoolean("result", true);// 记录查询是否异常
			// After destruction no "what" is stored, so onPostExecute falls back to -1 and binds
			// nothing.
			if (!isDestroy) {

				switch (params[0]) {
				case ASYNCTASK_KEY_GETLIST://查询列表
					msg.putInt("what", ASYNCTASK_KEY_GETLIST);
					// queryList runs here on the background thread and replaces mList before
					// onPostExecute binds the adapter.
					queryList();
					break;
				}

			}
			return msg;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Bundle result) {
			if (!isDestroy) {

				// The loading window and the progress layer are cleared for every finished task,
				// whatever its key.
				removeLoading();// 移除加载窗口
				hideProgress();// 隐藏过度层
				// -1 matches no case, so a result without a key only hides the progress layer.
				int what = -1;//使用查询标志，-1表示未查询
				if (result.containsKey("what")) {
					what = result.getInt("what");
				}
				switch (what) {
				case ASYNCTASK_KEY_GETLIST:
					// The adapter is attached only on the first load; getCount then reads the
					// seven entries filled by queryList.
					setListAdapter();// 适配器
					break;
				}

			}
		}

	}
	
	@Override
	public void onDestroy() {
		// isDestroy is set first, so any delayed message, running task or click arriving later
		// sees the page as gone before the list is emptied.
		isDestroy = true;
		if (mList!=null) {
			// Emptying the shared list makes getCount return zero for any adapter call that still
			// arrives.
			mList.clear();
		}
		super.onDestroy();
	}
	
}
