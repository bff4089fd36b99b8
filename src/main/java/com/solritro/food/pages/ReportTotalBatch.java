/*
 * Shows a list of batch sales rows with a total quantity and a total revenue. onActivityCreated
 * binds the views and puts up the loading panel. Rows then arrive through OnDataRequest, which
 * keeps them in data and, if there are any, starts the inner AsyncTask. That task sums the rows
 * into allNumber and allSale in doInBackground, then refreshes the adapter and writes both totals
 * in onPostExecute. The adapter reads the same data list, so initView has to run before
 * OnDataRequest, since both paths touch the views.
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

public class ReportTotalBatch extends ReportDataRequest implements
		OnReportDatas {

	// XML控件
	private TextView Report_allNumber, Report_allMoeny;
	private ListView listView;
	private ListViewAdapter adapter;
	private RelativeLayout Report_progress;
	// 数据源
	private List<ContentValues> data;
	// 当前数据总的销售数量
	private double allNumber = 0;
	// 当前数据总的销售额
	private double allSale = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.report_batch_data, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		// The screen starts in the loading state, and the list only appears once OnDataRequest has
		// handled a result.
		hideSD_progress();
	}

	// 初始化控件
	private void initView() {
		Report_allNumber = (TextView) getActivity().findViewById(
				R.id.TB_allNumber);
		Report_allMoeny = (TextView) getActivity().findViewById(R.id.TB_Moeny);
		listView = (ListView) getActivity().findViewById(R.id.listview);
		Report_progress = (RelativeLayout) getActivity().findViewById(
				R.id.BT_progress);
		Report_allNumber.setText("0");
		Report_allMoeny.setText("0.00");
		adapter = new ListViewAdapter(getActivity(),
				R.layout.report_batch_data_item);
		listView.setAdapter(adapter);
	}

	// 隐藏列表 显示加载框
	private void hideSD_progress() {
		listView.setVisibility(View.GONE);
		Report_progress.setVisibility(View.VISIBLE);
	}

	// 显示列表 隐藏加载框
	private void showSD_progress() {
		listView.setVisibility(View.VISIBLE);
		Report_progress.setVisibility(View.GONE);
	}

	// 统计数据总的数量和总的金额
	private void countNumberAndMoney() {
		// On null or empty data the previous sums stay in the fields, and OnDataRequest writes "0"
		// and "0.00" to the labels itself.
		if (data == null || data.size() <= 0)
			return;
		// The sums are reset here so that a second request does not add onto the first one's
		// totals. Example: tb_totalamount2 of 2.5 and 1.5 with tb_totalprice of 10 and 3.456 gives
		// 4.0 and 13.456, later shown as "13.46".
		allNumber = 0;
		allSale = 0;
		for (int index = 0; index < data.size(); index++) {
			// getAsDouble returns null for a missing key, so every row must carry both columns, or
			// unboxing into the sum throws.
			allNumber = DoubleMethod.add(allNumber, data.get(index)
					.getAsDouble("tb_totalamount2"));
			allSale = DoubleMethod.add(allSale,
					data.get(index).getAsDouble("tb_totalprice"));
		}
	}

	@Override
	String ClassName() {
		return "ReportTotalBatch";
	}

	@Override
	public void OnDataRequest(List<ContentValues> data) {
		// The list is hidden while a new set is handled, and each branch below shows it again.
		hideSD_progress();
		this.data = data;
		if (data != null && data.size() > 0) {
			new AsyncTask().execute(1);
		} else {
			showTips("没有记录");
			Report_allNumber.setText("0");
			Report_allMoeny.setText("0.00");
			adapter.notifyDataSetChanged();
			showSD_progress();
		}
	}

	private class AsyncTask extends android.os.AsyncTask<Integer, Integer, Bundle> {
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bd = new Bundle();
			// When the fragment is already destroyed, the sum is skipped and the bundle gets no
			// "what", so onPostExecute falls to the default case.
			if (!isDestroy) {
				switch (params[0]) {
				case 1:
					bd.putInt("what", 1);
					countNumberAndMoney();
					break;
				default:
					break;
				}
			}
			return bd;
		}

		@Override
		protected void onPostExecute(Bundle result) {
			super.onPostExecute(result);
			// isDestroy is checked again because the fragment can be torn down while the sum runs,
			// and in that case the views are left alone.
			if (!isDestroy) {
				showSD_progress();
				switch (result.containsKey("what") ? result.getInt("what") : -1) {
				case 1:
					adapter.notifyDataSetChanged();
					Report_allNumber.setText(Function.getFormatAmount(allNumber));
					Report_allMoeny.setText(new DecimalFormat("0.00").format(allSale) + "");
					break;
				default:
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
			return data != null ? data.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// This returns the position itself, not the row, so the row has to be read from data.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A recycled row keeps its ViewHolder in its tag, so the TextViews are looked up once
			// per inflated row.
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(layoutId, null);
				holder.layout = (LinearLayout) convertView
						.findViewById(R.id.layout);
				holder.Report_tv_saleTime = (TextView) convertView
						.findViewById(R.id.TB_tv_saleTime);// 更新时间
				holder.Report_tv_saleNumber = (TextView) convertView
						.findViewById(R.id.TB_tv_saleNumber);// 销售数量
				holder.Report_tv_saleMoney = (TextView) convertView
						.findViewById(R.id.TB_tv_saleMoney);// 销售额
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String time = "";
			double num = 0, money = 0;
			ContentValues map = data.get(position);
			num = map.getAsDouble("tb_totalamount2");
			money = map.getAsDouble("tb_totalprice");
			time = map.getAsString("tb_statdate");
			holder.Report_tv_saleTime.setText(time);
			holder.Report_tv_saleNumber.setText(Function.getFormatAmount(num));
			// The revenue cell is prefixed with the inherited MoneyS string, unlike the total
			// label, which shows only the formatted number.
			holder.Report_tv_saleMoney.setText(MoneyS
					+ new DecimalFormat("0.00").format(money));
			return convertView;
		}

		class ViewHolder {
			LinearLayout layout;
			TextView Report_tv_saleTime;// 更新时间
			TextView Report_tv_saleNumber;// 销售数量
			TextView Report_tv_saleMoney;// 销售额
		}
	}
}
