/*
 * Shows a transfer report for the shop held in Staff as a list of rows with a signed quantity and
 * a single quantity total. onActivityCreated binds the views and shows a progress panel.
 * OnDataRequest later stores the rows, shows the list and, when rows exist, starts a background
 * task. That task's countNumberAndMoney sums quantities into allNumber off the main thread, and
 * onPostExecute then writes the total label. The total adds each ta_totalamount2 as stored,
 * whatever the row's ta_io, while each row's sign comes from ta_io.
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

import java.util.List;

//调拨单
public class ChainReportTotalAllot extends ReportDataRequest implements
		OnReportDatas {

	private TextView tv_select_shop_name;
	private TextView Report_allNumber;// 总数量
	private RelativeLayout Report_progress;// 等待对话框
	private ListView listView;
	private ListViewAdapter adapter;

	/**
	 * Quantity total, reset to 0.0 in OnDataRequest and refilled by countNumberAndMoney before
	 * onPostExecute shows it.
	 */
	private double allNumber = 0.0;
	private List<ContentValues> data;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.chain_report_allot_data, container,
				false);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Order matters: hideSD_progress uses the views that initView looks up, and the progress
		// panel stays visible until OnDataRequest arrives.
		initView();
		hideSD_progress();
	}

	/**
	 * All lookups go through the host activity, so the TA_ ids must already be attached to it when
	 * onActivityCreated runs.
	 */
	private void initView() {
		tv_select_shop_name = (TextView) getActivity().findViewById(
				R.id.TA_shop_name);
		tv_select_shop_name.setTag(Staff.SELECT_SHOP_ID);
		tv_select_shop_name.setText(Staff.SELECT_SHOP_NAEM);

		Report_allNumber = (TextView) getActivity().findViewById(
				R.id.TA_shop_allNumber);
		listView = (ListView) getActivity().findViewById(R.id.listview);

		Report_progress = (RelativeLayout) getActivity().findViewById(
				R.id.TA_shop_progress);

		Report_allNumber.setText("0");
		adapter = new ListViewAdapter(getActivity(),
				R.layout.chain_report_allot_data_item);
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
	 * Sums ta_totalamount2 over every row with DoubleMethod.add, starting from 0.0. Each row must
	 * hold that key as a number because the Double is unboxed. It runs on the background thread
	 * and only writes allNumber. A null or empty list returns without changing the total.
	 */
	private void countNumberAndMoney() {
		if (data != null && data.size() > 0) {
			allNumber = 0.0;
			for (int i = 0; i < data.size(); i++) {
				allNumber = DoubleMethod.add(allNumber,
						data.get(i).getAsDouble("ta_totalamount2"));
			}
		} else {
			return;
		}
	}

	@Override
	String ClassName() {
		return "ChainReportTotalAllot";
	}

	/**
	 * Makes the list visible again, stores the rows, and resets the total so an empty result shows
	 * "0" and a new list never adds onto the previous sum.
	 */
	@Override
	public void OnDataRequest(List<ContentValues> data) {
		showSD_progress();
		this.data = data;
		adapter.notifyDataSetChanged();
		allNumber = 0.0;

		if (data != null && data.size() > 0) {
			// 1 is the only case doInBackground handles; another value would leave "what" unset
			// and onPostExecute would skip the label update.
			new AsyncTask().execute(1);
		} else {
			showTips("没有记录");
			Report_allNumber.setText("0");
			adapter.notifyDataSetChanged();
		}
	}

	private class AsyncTask extends android.os.AsyncTask<Integer, Integer, Bundle> {

		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bd = new Bundle();
			// When isDestroy is set, nothing is computed and the empty bundle leaves what at -1,
			// so no view is touched afterwards.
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

		/**
		 * Runs on the main thread once the sum is done, which is why the label is written here and
		 * not in doInBackground.
		 */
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
						.findViewById(R.id.TA_shop_tv_saleTime);
				holder.Report_tv_saleNumber = (TextView) convertView
						.findViewById(R.id.TA_shop_tv_saleNumber);
				holder.Report_tv_saleMoney = (TextView) convertView
						.findViewById(R.id.TA_shop_tv_saleMoney);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Reads the row for this position directly from data, since getItem returns only the
			// position.
			ContentValues map = data.get(position);
			double num = map.getAsDouble("ta_totalamount2");
			holder.Report_tv_saleTime.setText(map.getAsString("ta_statdate"));
			// A ta_io of 1 gets a "+" prefix and any other value gets "-", so an amount of 5 with
			// ta_io 0 shows "-" followed by the formatted 5; ta_io must be present because the
			// Integer is unboxed for the comparison.
			if (map.getAsInteger("ta_io") == 1) {
				holder.Report_tv_saleNumber.setText("+"
						+ Function.getFormatAmount(num));
			} else {
				holder.Report_tv_saleNumber.setText("-"
						+ Function.getFormatAmount(num));
			}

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
