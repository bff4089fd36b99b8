/*
 * Fragment showing member recharge statistics as rows of date, store, count and amount, with a
 * grand total. Rows arrive through OnDataRequest, which stores the list, redraws the adapter and
 * then either shows "没有记录" with a 0.00 total or starts an AsyncTask. That task's background step
 * sums ms_totalprice into allSale, and its UI step writes the total with two decimals.
 * onActivityCreated builds the views and shows the loading view until the data arrives.
 */
package com.solritro.food.pages;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.libs.DoubleMethod;

import java.text.DecimalFormat;
import java.util.List;

/**
 * 会员充值
 */
public class MemberRecharge extends MemberReportParent implements OnReportDatas {
	/**
	 * Written by the background step and read on the UI thread after it ends; OnDataRequest resets
	 * it to 0 for each new data set.
	 */
	private double allSale = 0;
	private TextView Report_allMoeny;//总收入
	private ListView listView;
	private RelativeLayout Report_progress; // 提示框
	private List<ContentValues> data;//数据
	private ListViewAdapter adapter;

	private final String TAG = "MemberRecharge --会员充值";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.member_recharge, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		// Shows the loading view and hides the list until OnDataRequest delivers data.
		hideSD_progress();
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		Report_allMoeny = (TextView) getActivity()
				.findViewById(R.id.MR_All_Moeny);
		listView = (ListView) getActivity().findViewById(R.id.listview);
		Report_progress = (RelativeLayout) getActivity().findViewById(
				R.id.BT_progress);

		Report_allMoeny.setText("0.00");

		adapter = new ListViewAdapter(getActivity(),R.layout.member_recharge_item);
		
		listView.setAdapter(adapter);
		
	}
	
	/**
	 * 显示加载提示，隐藏列表
	 */
	private void hideSD_progress() {
		listView.setVisibility(View.GONE);
		Report_progress.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 隐藏加载提示，显示列表
	 */
	private void showSD_progress() {
		listView.setVisibility(View.VISIBLE);
		Report_progress.setVisibility(View.GONE);
	}

	/**
	 * 总金额
	 */
	private void countNumberAndMoney() {
		if (data != null && data.size() > 0) {
			// The total is rebuilt from zero each time: prices 10.5 and 20.25 add up to 30.75
			// through DoubleMethod.add.
			allSale = 0;
			for (int i = 0; i < data.size(); i++) {
				// Every row needs "ms_totalprice", since getAsDouble returns a boxed value that is
				// unboxed here.
				allSale = DoubleMethod.add(allSale, data.get(i).getAsDouble("ms_totalprice"));
			}

		}
	}
	
	@Override
	String ClassName() {
		return "MemberRecharge";
	}

	@Override
	public void OnDataRequest(List<ContentValues> data) {
		showSD_progress();// 隐藏加载提示
		this.data = data;
		adapter.notifyDataSetChanged();
		// 清空之前的合计
		allSale = 0;
		if (data != null && data.size() > 0) {
			// The argument 1 selects the summing case in doInBackground.
			new AsyncTask().execute(1);
		} else {
			showTips("没有记录");
			adapter.notifyDataSetChanged();
			Report_allMoeny.setText(new DecimalFormat("0.00").format(allSale)
					+ "");
		}

	}
	
	/** 异步处理 */
	private class AsyncTask extends
			android.os.AsyncTask<Integer, Integer, Bundle> {

		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bd = new Bundle();
			// When the fragment is gone the bundle stays empty, and onPostExecute then sees what
			// as -1.
			if (!isDestroy && getActivity() != null) {
				switch (params[0]) {
				case 1:
					bd.putInt("what", 1); // 请求填充
					countNumberAndMoney();
					break;
				}
			}
			return bd;
		}

		@Override
		protected void onPostExecute(Bundle result) {
			super.onPostExecute(result);
			if (!isDestroy && getActivity() != null) {
				int what = -1;
				// Without "what" the UI step only swaps the loading view for the list and leaves
				// the total unchanged.
				if (result.containsKey("what")) {
					what = result.getInt("what");
				}
				showSD_progress();
				switch (what) {
				case 1: // 列表填充
					adapter.notifyDataSetChanged();
					Report_allMoeny.setText(new DecimalFormat("0.00")
							.format(allSale) + "");
					break;
				}
			}

		}
	}

	/**
	 * 会员充值统计列表适配器
	 * 
	 */
	class ListViewAdapter extends BaseAdapter {

		/** 上下文环境 */
		private Context context;

		/** item 的layout布局 */
		private int layoutId;

		/**
		 * 
		 * @param context
		 *            上下文
		 * @param layoutId
		 *            布局
		 */
		public ListViewAdapter(Context context, int layoutId) {
			this.context = context;
			this.layoutId = layoutId;
		}

		@Override
		public int getCount() {
			
			// The count follows the list last passed to OnDataRequest, or 0 before any data
			// arrives.
			return data != null ? data.size() : 0;
			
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
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {

				holder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(layoutId, null);
				holder.layout = (LinearLayout) convertView
						.findViewById(R.id.layout);
				holder.MR_tv_Time = (TextView) convertView
						.findViewById(R.id.MR_tv_Time);
				holder.MR_tv_count = (TextView) convertView
						.findViewById(R.id.MR_tv_count);
				holder.MR_tv_store = (TextView) convertView
						.findViewById(R.id.MR_tv_store);
				holder.MR_tv_money = (TextView) convertView
						.findViewById(R.id.MR_tv_money);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (data != null && data.size() > position) {
				ContentValues map = data.get(position);
				// The amount is formatted with two decimals and prefixed by MoneyS; a missing
				// price key would fail on unboxing.
				double money = map.getAsDouble("ms_totalprice");
				holder.MR_tv_Time.setText(map.getAsString("ms_statdate"));
				holder.MR_tv_store.setText(map.getAsString("ms_storename"));
				// The integer count is turned into text by concatenating an empty string.
				holder.MR_tv_count.setText(map.getAsInteger("ms_totalamount")+"");
				holder.MR_tv_money.setText(MoneyS
						+ new DecimalFormat("0.00").format(money));

			}
			return convertView;
		}

		class ViewHolder {
			/** 布局 */
			LinearLayout layout;
			/** 时间 */
			TextView MR_tv_Time;
			/** 数量 */
			TextView MR_tv_count;
			/** 门店 */
			TextView MR_tv_store;
			/** 金额 */
			TextView MR_tv_money;
		}
	}
}
