/*
 * Shows one stock-count order read-only: after a short delay it loads the order header, then the
 * order's product lines, and lists each product's book quantity, counted quantity and the
 * difference. Loading runs through the inner AsyncTask as a chain, because the detail query is
 * started only from the header task's onPostExecute and only when a header was found. The
 * background queries write the shared fields mOrders and mDetail, which the UI-thread code and the
 * list adapter then read. The isDestroy flag stops the handler, the tasks and the adapter from
 * touching views once the page is gone. A popup switches the list between all products and only
 * those with a gain or loss.
 */
package com.solritro.food.pages;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.Function;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.sql.ProductInventory;
import com.solritro.food.pages.sql.ProductInventoryDetail;

import java.util.ArrayList;
import java.util.List;

public class InventoryDetail extends BasicFragment implements
		WindowFrameTop.OnWindowFrameTopActionListener {
	
	static int PAGE_WIDTH = 1115;
	// 盘点单编号
	private String mOrderid;
	// 盘点单信息
	private ContentValues mOrders = new ContentValues();
	// 商品集合
	private List<ContentValues> mDetail = new ArrayList<ContentValues>();
	
	/**
	 * Created by setListAdapter on the first detail load that reaches it; it reads mDetail through
	 * the outer field, so every replacement of that list must be followed by notifyDataSetChanged.
	 */
	private ListAdapter mAdater;
	private ListView vProductList;
	private RelativeLayout lProgress;
	
	private TextView vOrderid;
	private TextView vStarttime;
	private TextView vOper;
	private TextView vWay;
	
	/**
	 * Delay in milliseconds before the first query, and the handler message that triggers that
	 * query.
	 */
	private static final int DELAYRUN_TIME_DEFAULT 		= 500;
	private static final int DELAYRUN_WHAT_QUERYORDER 	= 0;
	// 异步任务
	private static final int ASYNCTASK_KEY_QUERYORDER 	= 0;
	/**
	 * Each key is both the argument to asyncTask.execute and the value echoed back under "what",
	 * so onPostExecute can tell which query finished; FINDALL runs the same query as QUERYDETAIL.
	 */
	private static final int ASYNCTASK_KEY_QUERYDETAIL 	= 1;
	private static final int ASYNCTASK_KEY_FINDALL 		= 2;
	private static final int ASYNCTASK_KEY_FINDPART		= 3;
	private Button vManner;
	/**
	 * Non-null only while the filter popup is open; hideFilterWindow dismisses it and sets it back
	 * to null.
	 */
	private PopupWindow mMannerWindow 	= null;
	
	public boolean flag;
	public  int coun;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.inventory_detail, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	
		isDestroy = false;
		if (null != super.getArguments() && super.getArguments().containsKey("orderid")) {
			// The argument is trimmed before the check. An empty id finishes the host activity,
			// but the rest of this method still runs; the queries then do nothing because each one
			// requires a non-empty id.
			mOrderid = ("" + super.getArguments().getString("orderid")).trim();
			// 如果编号为空
			if (mOrderid.equals("")) {
				super.getActivity().finish();
			}
		}

		// Order matters: the views must be bound before showProgress uses them, and the handler
		// must exist before the delayed message is posted.
		initDelay();
		initView();
		showProgress();
		setQueryOrderDelayMessage();
	}

	// 创建异步任务
		private void initDelay() {
			// Ignores messages that arrive after destroy, so a late delayed message cannot start a
			// query on a closed page.
			mDelay = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					// 防止页面结束不能销毁
					if (!isDestroy) {
						switch (msg.what) {
						// 载入延时-查询盘点单
						case DELAYRUN_WHAT_QUERYORDER:
							onTitle();
							// The title is set only when the delay fires; the header query started
							// here is the first step of the load chain.
							new asyncTask().execute(ASYNCTASK_KEY_QUERYORDER);
							break;
						}
					}
				}
			};
		}

		// 初始化控件
		private void initView() {

			lProgress = (RelativeLayout) super.getActivity().findViewById(R.id.inventoryDetail_progress);
			vOrderid = (TextView) super.getActivity().findViewById(R.id.inventoryDetail_orderid);
			vStarttime = (TextView) super.getActivity().findViewById(R.id.inventoryDetail_starttime);
			vOper = (TextView) super.getActivity().findViewById(R.id.inventoryDetail_oper);
			vWay = (TextView) super.getActivity().findViewById(R.id.inventoryDetail_manner);
			vProductList = (ListView) super.getActivity().findViewById(R.id.inventoryDetail_product_list);
			vManner = (Button) super.getActivity().findViewById(R.id.inventoryDetail_filter);
			vManner.setOnClickListener(new Clicks());
		}

		// 设置消息-查询盘点单
		private void setQueryOrderDelayMessage() {
			setDelayMessage(DELAYRUN_WHAT_QUERYORDER, DELAYRUN_TIME_DEFAULT);
		}

		// 进度条显示
		private void showProgress() {
			lProgress.setVisibility(View.VISIBLE);
			vProductList.setVisibility(View.GONE);
		}

		// 进度条隐藏
		private void hideProgress() {
			vProductList.setVisibility(View.VISIBLE);
			lProgress.setVisibility(View.GONE);
		}

		@Override
		public void onResume() {
			super.onResume();
		}

		// 设置列表适配器
		private void setListAdapter() {
			// The adapter is built once; later loads only refresh it.
			if (mAdater == null) {
				mAdater = new ListAdapter(super.getActivity());
				vProductList.setAdapter(mAdater);
			}
		}

		// 初始化单据
		private void initOrder() {

			// Does nothing after destroy, or when no order row was loaded.
			if (!isDestroy && mOrders != null && mOrders.size() > 0) {

				String oper = mOrders.getAsString("pi_operuser");
				if (oper == null) {
					oper = "";
				}
				// Keeps the first three and last four characters around a "*"; an operator value
				// shorter than four characters is shown as it is, and one of four to six
				// characters repeats characters.
				if (oper.length() >= 4) {
					oper = ("" + oper.substring(0, 3)) + "*" + ("" + (oper.substring(oper.length() - 4, oper.length())));
				}

				vOrderid.setText("" + mOrderid);
				vOper.setText("" + oper);

				// 取出盘点方式
				SharedPreferences shared = getActivity().getSharedPreferences(
						"com.solritro.food.pages.InventoryNew.myway", Context.MODE_PRIVATE);
				// The counting method is read from this preferences file, stored under the order
				// id; when nothing is stored, the default all-products label is shown instead.
				String way = shared.getString(mOrderid, "");
				if (way.equals("") && way.length() <= 0) {
					vWay.setText("" + "盘全部商品");
				}
				if (!way.equals("") && way.length() > 0) {
					vWay.setText("" + way);
				}

				vStarttime.setText("" + mOrders.getAsString("pi_starttime"));
			}
		}

		// 查询盘点单
		private void queryOrder() {
			// Runs on the background thread. Only the first matching row is kept; when nothing
			// matches, mOrders keeps its earlier, initially empty, value, which onPostExecute
			// treats as no order.
			if (mOrderid != null && mOrderid.length() > 0) {
				// 取数据库的连接句柄
				DatabaseHelper dh = super.getDh();

				List<ContentValues> order = ProductInventory
						.queryByOrderid(dh.getDb(), mOrderid);

				// 释放数据库句柄
				super.dbDestory(dh);

				if (order != null && order.size() > 0) {
					mOrders = order.get(0);
				}
			}
		}

		// 查询盈亏商品
		private void queryExhibit() {
			// Background query for the gain/loss filter: the result replaces mDetail, and the
			// database handle is released right after the query.
			if (mOrderid != null && mOrderid.length() > 0) {
				// 取数据库的连接句柄
				DatabaseHelper dh = super.getDh();

				if (mDetail != null) {
					mDetail.clear();
				}
				mDetail = ProductInventoryDetail.queryByExhibit(dh.getDb(),
						mOrderid);

				// 释放数据库句柄
				super.dbDestory(dh);
			}
		}

		// 查询明细
		private void queryDetail() {
			// Background query for all lines of the order; it is used both by the initial load and
			// by the all-products filter.
			if (mOrderid != null && mOrderid.length() > 0) {
				// 取数据库的连接句柄
				DatabaseHelper dh = super.getDh();

				mDetail = ProductInventoryDetail.queryByOrderid(dh.getDb(),
						mOrderid);

				// 释放数据库句柄
				super.dbDestory(dh);
			}
		}

		private void setResult(Boolean result) {

			// Returns RESULT_OK with the given flag under "result", plus a boolean flag extra,
			// then closes the activity with the slide-out animation; onFinishClick calls it with
			// true.
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putBoolean("package com.solritro.food.pages.ReserveInventory.GOAJUST",
					true);
			intent.putExtras(bundle);
			intent.putExtra("result", result);
			super.getActivity().setResult(Activity.RESULT_OK, intent);
			super.getActivity().finish();
			super.getActivity().overridePendingTransition(0, R.anim.goout_right);
		}

		/**
		 * 初始化盘点方式-过滤选择
		 */
		private void initwayFilterSelect(LinearLayout layout) {
			if (layout != null) {
				Button vAll = (Button) layout.findViewById(R.id.manner_twoall);// 盘
																				// 全部商品
				Button vPart = (Button) layout
						.findViewById(R.id.manner_twopart);// 盤盈虧商品

				// Labels come from ReserveAdjustList's map under keys 8 and 7. vManner's tag holds
				// the active key, taken as 8 (all products) when the tag has never been set, and
				// the button for the active key is shown in orange.
				vAll.setText(ReserveAdjustList.getWareHouseLists().get(8));
				vPart.setText(ReserveAdjustList.getWareHouseLists().get(7));

				int tag = 8;
				if (vManner.getTag() != null) {
					tag = (Integer) vManner.getTag();
				}

				if (tag == 7) {
					vPart.setTextColor(getResources().getColor(R.color.text_orange));
				}

				if (tag == 8) {
					vAll.setTextColor(getResources().getColor(R.color.text_orange));
				}

				// 全部商品
				vAll.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						hideFilterWindow();
						vManner.setTag(8);
						vManner.setText(ReserveAdjustList.getWareHouseLists().get(8));
						// The all-products choice does not show the progress panel before
						// querying, unlike the gain/loss choice below.
						new asyncTask().execute(ASYNCTASK_KEY_FINDALL);
					}
				});

				// 盈亏商品
				vPart.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hideFilterWindow();
						vManner.setTag(7);
						vManner.setText(ReserveAdjustList
								.getWareHouseLists().get(7));
						showProgress();
						new asyncTask().execute(ASYNCTASK_KEY_FINDPART);
					}
				});
			}
		}

		/**
		 * 显示盘点方式窗口
		 */
		private void showMannerWindow() {
			if (!isDestroy) {
				// 窗口布局
				LinearLayout view = (LinearLayout) LayoutInflater.from(
						super.getActivity()).inflate(R.layout.manner_two, null);

				// Created focusable, so the popup takes touches and key events while it is open.
				mMannerWindow = new PopupWindow(view,
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
						true);

				// 设置弹窗动画
				mMannerWindow.setAnimationStyle(R.style.PopupAnimation);

				// 创建一个透明背景
				ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
				// 设置弹窗背景，要在show/showAsDropDown之前
				mMannerWindow.setBackgroundDrawable(dw);
				// 设置屏幕外可触摸消失
				mMannerWindow.setOutsideTouchable(true);
				// 设置窗口是否剪切，true：剪切超出屏幕尺寸的部分
				mMannerWindow.setClippingEnabled(true);
				// 输入法状态保持不变
				mMannerWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
				// 输入法弹出时调整窗口大小
				mMannerWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

				// 初始化信息
				initwayFilterSelect(view);

				// The negative y offset equals the button's height, which moves the popup up over
				// the button: a 60-pixel button gives an offset of -60, so the popup's top lines
				// up with the button's top.
				mMannerWindow.showAsDropDown(vManner, 0, (0 - vManner.getHeight()));
			}
		}

		/**
		 * 隐藏盘点方式窗口
		 */
		private void hideFilterWindow() {
			if (mMannerWindow != null) {
				mMannerWindow.dismiss();
				mMannerWindow = null;
			}
		}

		/**
		 * 获取盘点方式列表表
		 */
		public static SparseArray<String> getWareHouseLists() {
			// Keys match the tag values stored on vManner: 8 is all products and 7 is products
			// with a gain or loss.
			SparseArray<String> reserve = new SparseArray<String>();
			reserve.put(8, "全部商品");
			reserve.put(7, "盈亏商品");
			return reserve;
		}

		// 销毁页面及对象
		private void destroy() {
			// Set first, so any pending message, running task or list redraw sees the page as gone
			// and leaves the views alone. Nulling mDetail makes the adapter's getCount return 0.
			isDestroy = true;

			mDelay = null;

			if (mPrompt != null) {
				mPrompt.dismiss();
			}

			if (mToast != null) {
				mToast.cancel();
			}

			removeLoading();

			if (mOrders != null) {
				mOrders.clear();
				mOrders = null;
			}

			if (mDetail != null) {
				mDetail.clear();
				mDetail = null;
			}

		}

		@Override
		public void onDestroy() {
			destroy();
			super.onDestroy();

			System.gc();
		}

		// 点击键盘外收回软件盘
		public boolean onTouchEvent(MotionEvent event) {
			// Only a press starts closing the soft keyboard; every event is then passed on to the
			// activity.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// 关闭软件盘
				closeShoftInputMode();
			}
			return super.getActivity().onTouchEvent(event);
		}

		@Override
		public void onBackClick() {
			super.getActivity().finish();
			super.getActivity().overridePendingTransition(0, R.anim.goout_right);
		}

		@Override
		public void onConfirmClick() {

		}

		@Override
		public void onFinishClick() {
			setResult(true);

		}

		@Override
		public void onCloseClick() {

		}

		// 设置顶部title
		@Override
		public void onTitle() {
			Button tv = (Button) getActivity().findViewById(R.id.windowTop_finish);
			// The top bar's finish button gets its layout width set to 150 pixels and the title
			// string as its text.
			tv.getLayoutParams().width = 150;
			tv.setText(getResources().getString(R.string.reserveAdjustNew_title));
		}

		/**
		 * 取出类名
		 * 
		 */
		@Override
		public String getClassName() {
			return "InventoryDetail";
		}

		@Override
		public void setResults(Bundle bundle) {

		}

		// 点击事件监听
		private class Clicks implements View.OnClickListener {

			@Override
			public void onClick(View v) {

				if (!isDestroy) {
					// Clears any loading dialog and the soft keyboard before reacting; only the
					// filter button is handled.
					removeLoading();
					closeShoftInputMode();
					switch (v.getId()) {
						case R.id.inventoryDetail_filter:
							showMannerWindow(); // 盘点方式窗口
							break;

					}
				}
			}
		}

		private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {

			// 异步线程
			@Override
			protected Bundle doInBackground(Integer... arg0) {
				// "result" is put as true on every path. "what" is added only while the page is
				// alive, so a task that starts after destroy returns no key.
				Bundle bundle = new Bundle();
				bundle.putBoolean("result", true);

				if (!isDestroy) {
					switch (arg0[0]) {
						// 查询盘点单
						case ASYNCTASK_KEY_QUERYORDER:
							bundle.putInt("what", ASYNCTASK_KEY_QUERYORDER);
							queryOrder();
							break;
						// 查询商品
						case ASYNCTASK_KEY_QUERYDETAIL:
							bundle.putInt("what", ASYNCTASK_KEY_QUERYDETAIL);
							queryDetail();
							break;
						// 查询全部商品
						case ASYNCTASK_KEY_FINDALL:
							bundle.putInt("what", ASYNCTASK_KEY_FINDALL);
							queryDetail();
							break;
						// 查询盈亏商品
						case ASYNCTASK_KEY_FINDPART:
							bundle.putInt("what", ASYNCTASK_KEY_FINDPART);
							queryExhibit();
							break;
					}
				}
				return bundle;
			}

			// 更新进度条
			@Override
			protected void onProgressUpdate(Integer... values) {

			}

			// 线程结束，更新页面
			@Override
			protected void onPostExecute(Bundle res) {
				if (!isDestroy) {
					// 隐藏进度条
					hideProgress();

					// 移除载入框
					removeLoading();

					// -1 matches no case, so a bundle without "what" does nothing beyond hiding
					// the progress panel.
					int what = res.containsKey("what") ? res.getInt("what") : -1;

					switch (what) {
						case ASYNCTASK_KEY_QUERYORDER:
							// The detail query starts only after a header is found, so an unknown
							// order leaves the list empty and no tip is shown.
							if (mOrders != null && mOrders.size() > 0) {
								initOrder();
								// 执行查询盘点列表
								new asyncTask()
										.execute(ASYNCTASK_KEY_QUERYDETAIL);

								vManner.setOnClickListener(new Clicks());
							}
							break;
						// QUERYDETAIL and FINDALL fall through into FINDPART, so every detail
						// result ends by refreshing the list and showing the no-data tip when
						// mDetail is empty; the refreshes before that point are repeated.
						case ASYNCTASK_KEY_QUERYDETAIL:
							// 隐藏进度条
							hideProgress();
							if (mDetail != null && mDetail.size() > 0) {
								setListAdapter();
								mAdater.notifyDataSetChanged();
							}
							// 继续执行下一分支
							// 盘点全部
						case ASYNCTASK_KEY_FINDALL:

							// 隐藏进度条
							hideProgress();
							if (mDetail != null && mDetail.size() > 0) {
								setListAdapter();
								mAdater.notifyDataSetChanged();
							}
							// 继续执行下一分支

							// 查询盈亏商品
						case ASYNCTASK_KEY_FINDPART:
							// 隐藏进度条
							hideProgress();

							// The adapter is created and refreshed even for an empty result, so
							// rows from an earlier filter disappear.
							setListAdapter();
							mAdater.notifyDataSetChanged();

							if (mDetail == null || mDetail.size() <= 0) {
								showTips(getResources().getString(
										R.string.wholeSaleNew_no_order));
							}
							break;

					}

				}
			}

		}

		// 列表数据适配对象
		public class ListAdapter extends BaseAdapter {

			private LayoutInflater mInflater;
			private Context mContext;

			// 构造方法
			public ListAdapter(Context context) {
				mContext = context;
				mInflater = LayoutInflater.from(mContext);
			}

			// 取数据列表条数
			@Override
			public int getCount() {
				// Reads the outer mDetail on every call, so the count follows whichever list the
				// last query stored.
				return mDetail != null ? mDetail.size() : 0;
			}

			// 暂时不用
			@Override
			public Object getItem(int arg0) {
				return null;
			}

			// 暂时不用
			@Override
			public long getItemId(int arg0) {
				return 0;
			}

			// 适配视图
			@Override
			public View getView(int position, View convertView, ViewGroup viewGroup) {
				// 防止页面结束不能销毁
				if (!isDestroy) {

					// 取数据列表条数
					if (mDetail != null) {
						// 视图容器类
						ViewHolder holder;
						// A recycled row keeps its ViewHolder in the view tag, which saves
						// repeating the findViewById lookups.
						if (convertView == null) {
							holder = new ViewHolder();
							// 生成唯一视图,按照模版生成
							convertView = mInflater
									.inflate(R.layout.inventory_new_item, null);

							holder.vProdcode = (TextView) convertView
									.findViewById(R.id.inventoryNew_item_prodcode);
							holder.vProdname = (TextView) convertView
									.findViewById(R.id.inventoryNew_item_prodname);
							holder.vFrontReserve = (TextView) convertView
									.findViewById(R.id.inventoryNew_item_warehouse_front);
							holder.vFrontReal = (TextView) convertView
									.findViewById(R.id.inventoryNew_item_reserve_real_front);
							holder.vFrontYingkui = (TextView) convertView
									.findViewById(R.id.inventoryNew_item_yingkui_front);

							// 缓存视图模式
							convertView.setTag(holder);
						} else {
							// 取出已存视图模式
							holder = (ViewHolder) convertView.getTag();
						}
						// 取出商品编号、名称及数量
						String prodcode = ("" + mDetail.get(position).getAsString(
								"id_prodcode")).trim();
						String prodname = mDetail.get(position).getAsString(
								"id_prodname").trim();
						double freserve = mDetail.get(position).getAsDouble(
								"id_freserve");
						double frealnum = mDetail.get(position).getAsDouble(
								"id_frealnum");

						holder.vProdcode.setText(prodcode);
						holder.vProdname.setText(prodname);
						holder.vFrontReserve.setText(Function
								.getFormatAmount(freserve));
						holder.vFrontReal.setText(Function
								.getFormatAmount(frealnum));
						// A counted quantity above zero is shown in red; zero or below is shown in
						// the theme color.
						if (frealnum > 0) {
							holder.vFrontReal
									.setTextColor(getResources().getColor(R.color.text_theme_red));
						} else if (frealnum == 0) {
							holder.vFrontReal
									.setTextColor(getResources().getColor(R.color.text_theme));
						} else if (frealnum < 0) {
							holder.vFrontReal
									.setTextColor(getResources().getColor(R.color.text_theme));

						}

						// Gain or loss is the counted quantity minus the book quantity. With book
						// 10 and counted 12 it is 2, shown as "+" plus the formatted amount in the
						// theme color; counted 8 gives -2 in red; equal values give 0 in the theme
						// color.
						double yingkui = DoubleMethod.sub(frealnum, freserve);
						if (yingkui > 0) {
							holder.vFrontYingkui.setText("+"
									+ Function
									.getFormatAmount(yingkui));

							holder.vFrontYingkui.setTextColor(getResources()
									.getColor(R.color.text_theme));
						} else if (yingkui < 0) {
							holder.vFrontYingkui.setText(Function
									.getFormatAmount(yingkui));
							holder.vFrontYingkui
									.setTextColor(getResources().getColor(R.color.text_theme_red));
						} else if (frealnum == freserve) {
							holder.vFrontYingkui.setText(Function
									.getFormatAmount(yingkui));

							holder.vFrontYingkui
									.setTextColor(getResources().getColor(R.color.text_theme));
						}
						((RelativeLayout) holder.vProdcode.getParent())
								.setBackgroundResource(R.drawable.list_item_bg_def);
					}
				}
				return convertView;
			}

			// 视图容器类
			public final class ViewHolder {
				public TextView vProdcode;
				public TextView vProdname;
				public TextView vFrontReserve;
				public TextView vFrontReal;
				public TextView vFrontYingkui;
			}

		}
	
}
