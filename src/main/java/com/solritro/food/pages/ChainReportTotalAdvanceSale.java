/*
 * Shows an advance-sale report for the shop held in Staff as a list of daily rows with a quantity
 * total and a money total. After the activity is created, initView binds the views and a progress
 * panel replaces the list. Rows later arrive through OnDataRequest, which shows the list again and
 * hands the summing to a background task. That task's countNumberAndMoney writes the allNumber and
 * allSale fields off the main thread, and onPostExecute then reads them to fill the two total
 * labels. The adapter reads the same data field directly, so data must be assigned before the
 * adapter is notified.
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
import com.solritro.food.libs.Function;

import java.text.DecimalFormat;
import java.util.List;

//预售订单
public class ChainReportTotalAdvanceSale extends ReportDataRequest implements
		OnReportDatas {
	private TextView tv_select_shop_name;
	private TextView Report_allNumber;// 总数量
	private TextView Report_allMoeny;// 总金额
	private RelativeLayout Report_progress;// 等待对话框
	private ListView listView;
	private ListViewAdapter adapter;

	/**
	 * Running totals, reset to 0.0 on each OnDataRequest and refilled by countNumberAndMoney
	 * before onPostExecute displays them.
	 */
	private double allNumber = 0.0;
	private double allSale = 0.0;
	private List<ContentValues> data;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.chain_report_advancesale_data, container,
				false);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initView must run first because hideSD_progress uses the listView and Report_progress it
		// looks up; the progress panel stays until OnDataRequest calls showSD_progress.
		initView();
		hideSD_progress();
	}

	/**
	 * Views are looked up on the host activity rather than on the inflated layout, so these ids
	 * must already be in the activity's hierarchy when onActivityCreated runs.
	 */
	private void initView() {
		tv_select_shop_name = (TextView) getActivity().findViewById(
				R.id.TAS_shop_name);
		tv_select_shop_name.setTag(Staff.SELECT_SHOP_ID);
		tv_select_shop_name.setText(Staff.SELECT_SHOP_NAEM);

		Report_allNumber = (TextView) getActivity().findViewById(
				R.id.TAS_shop_allNumber);
		Report_allMoeny = (TextView) getActivity().findViewById(
				R.id.TAS_shop_Moeny);
		listView = (ListView) getActivity().findViewById(R.id.listview);

		Report_progress = (RelativeLayout) getActivity().findViewById(
				R.id.TAS_shop_progress);

		Report_allNumber.setText("0");
		// With allSale still 0.0 this prints "0.00"; the "0.00" pattern always keeps two decimals,
		// so 12.5 would print as "12.50".
		Report_allMoeny.setText(new DecimalFormat("0.00").format(allSale)
				+ "");
		adapter = new ListViewAdapter(getActivity(),
				R.layout.chain_report_advancesale_data_item);
		listView.setAdapter(adapter);
	}

	private void hideSD_progress() {
		listView.setVisibility(View.GONE);
		Report_progress.setVisibility(View.VISIBLE);
	}

	private void showSD_progress() {
		listView.setVisibility(View.VISIBLE);
		Report_progress.setVisibility(View.GONE);
	}

	/**
	 * Adds each row's ta_totalamount2 into allNumber and ta_totalprice into allSale through
	 * DoubleMethod.add, starting from 0.0. Every row needs both keys with numeric values, since
	 * the Double from getAsDouble is unboxed. This runs on the background thread, so it only
	 * writes fields and touches no view. A null or empty list returns at once and leaves the
	 * totals unchanged.
	 */
	private void countNumberAndMoney() {
		if (data != null && data.size() > 0) {
			allNumber = 0.0;
			allSale = 0.0;
			for (int i = 0; i < data.size(); i++) {
				allNumber = DoubleMethod.add(allNumber,
						data.get(i).getAsDouble("ta_totalamount2"));
				allSale = DoubleMethod.add(allSale,
						data.get(i).getAsDouble("ta_totalprice"));
			}
		} else {
			return;
		}
	}

	@Override
	String ClassName() {
		return "ChainReportTotalAdvanceSale";
	}

	/**
	 * Swaps the list back in, stores the rows for the adapter and resets the totals, so the empty
	 * branch can show "0.00" and a new list never adds onto old sums.
	 */
	@Override
	public void OnDataRequest(List<ContentValues> data) {
		showSD_progress();
		this.data = data;
		adapter.notifyDataSetChanged();
		allNumber = 0.0;
		allSale = 0.0;
		if (data != null && data.size() > 0) {
			// The argument 1 selects the only case in doInBackground; any other value would yield
			// a bundle without "what", and onPostExecute would update nothing.
			new AsyncTask().execute(1);
		} else {
			showTips("没有记录");
			Report_allNumber.setText("0");
			Report_allMoeny.setText(new DecimalFormat("0.00").format(allSale));
			adapter.notifyDataSetChanged();
		}
	}

	private class AsyncTask extends android.os.AsyncTask<Integer, Integer, Bundle> {

		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bd = new Bundle();
			// If isDestroy is set, the bundle stays empty, so in onPostExecute what stays -1 and
			// every view update is skipped.
			if (!isDestroy) {
				switch (params[0]) {
				case 1:
					bd.putInt("what", 1);
					countNumberAndMoney(); // 在这里做计算
					break;
				}
			}
			return bd;
		}

		@Override
		protected void onPostExecute(Bundle result) {
			super.onPostExecute(result);
			if (!isDestroy) {
				int what = -1;
				if (result.containsKey("what")) {
					what = result.getInt("what");
				}
				switch (what) {
				case 1:
					adapter.notifyDataSetChanged();
					Report_allNumber.setText(Function
							.getFormatAmount(allNumber));
					Report_allMoeny.setText(new DecimalFormat("0.00")
							.format(allSale) + "");
					break;
				}
			}
		}
	}

	class ListViewAdapter extends BaseAdapter {
		private Context context;
		private int layoutId;

		public ListViewAdapter(Context context, int layoutId) {
			this.context = context;
			this.layoutId = layoutId;
		}

		@Override
		public int getCount() {
			if (data != null) {
				return data.size();
			} else {
				return 0;
			}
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
				holder.Report_tv_saleTime = (TextView) convertView
						.findViewById(R.id.TAS_shop_tv_saleTime);
				holder.Report_tv_saleNumber = (TextView) convertView
						.findViewById(R.id.TAS_shop_tv_saleNumber);
				holder.Report_tv_saleMoney = (TextView) convertView
						.findViewById(R.id.TAS_shop_tv_saleMoney);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Rows are read by position straight from the shared data list; getItem only returns
			// the position, not the row.
			ContentValues map = data.get(position);
			double num = map.getAsDouble("ta_totalamount2");
			double money = map.getAsDouble("ta_totalprice");
			holder.Report_tv_saleTime.setText(map.getAsString("ta_statdate"));
			holder.Report_tv_saleNumber.setText(Function.getFormatAmount(num));
			// The money cell is MoneyS followed by the price with two decimals, so a price of 8
			// shows MoneyS then "8.00".
			holder.Report_tv_saleMoney.setText(MoneyS
					+ (new DecimalFormat("0.00")).format(money) + "");

			return convertView;
		}

		class ViewHolder {
			LinearLayout layout;
			TextView Report_tv_saleTime;// 时间
			TextView Report_tv_saleNumber;// 数量
			TextView Report_tv_saleMoney;// 金额
		}
	}
}
