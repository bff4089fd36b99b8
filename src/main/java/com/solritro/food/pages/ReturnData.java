/*
 * Fragment that shows a list of return records with a total count and total amount, and keeps a
 * progress panel up until data arrives. After the activity is created it binds the views, shows
 * zero totals and swaps the list for the progress panel. When OnDataRequest receives rows, it
 * stores them in the shared data field, sums the two totals and refreshes the inner adapter, which
 * reads that same field for its rows. initView must have run before OnDataRequest, since that
 * method uses the views and adapter it assigns.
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

import com.solritro.food.R;

import java.text.DecimalFormat;
import java.util.List;

/**
 * 退货流水
 */
public class ReturnData extends ReportDataRequest implements OnReportDatas {
	private TextView RD_allMoeny;//合计-金额
	private TextView RD_allNumber;//合计-笔数
	private RelativeLayout RN_progress;//进度

	/**
	 * Null until the first delivery; the adapter reads this field directly and reports zero rows
	 * while it is null.
	 */
	private List<ContentValues> data;
	private ListView listView;//流水列表
	private ListViewAdapter adapter;
	private int allNumber = 0;// 合计-笔数
	private double allMoeny = 0;// 合计-金额

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.report_return_data, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Must come before the next call, which uses listView and RN_progress assigned here.
		initView();

		// 显示进度条
		hideSD_progress();
	}

	private void initView() {
		RD_allMoeny = (TextView) getActivity().findViewById(R.id.RD_allMoeny);
		RD_allNumber = (TextView) getActivity().findViewById(R.id.RD_allNumber);
		listView = (ListView) getActivity().findViewById(R.id.listview);
		RN_progress = (RelativeLayout) getActivity().findViewById(
				R.id.RN_progress);
		// Format "0.00" always shows two decimals, so the initial 0 appears as "0.00" and 12.5
		// would appear as "12.50".
		RD_allMoeny.setText(new DecimalFormat("0.00").format(allMoeny) + "");
		RD_allNumber.setText(allNumber + "");

		adapter = new ListViewAdapter(getActivity(),
				R.layout.report_return_data_item);
		listView.setAdapter(adapter);
	}

	/** 显示进度条，隐藏列表 **/
	private void hideSD_progress() {
		listView.setVisibility(View.GONE);
		RN_progress.setVisibility(View.VISIBLE);
	}

	/** 隐藏进度条，显示列表 **/
	private void showSD_progress() {
		listView.setVisibility(View.VISIBLE);
		RN_progress.setVisibility(View.GONE);
	}

	@Override
	String ClassName() {
		return "ReturnData";
	}

	@SuppressWarnings("unchecked")
	@Override
	public void OnDataRequest(List<ContentValues> data) {
		showSD_progress();

		this.data = data;

		// 合计只在数据到达时计算一次
		allNumber = 0;
		allMoeny = 0;
		if (data != null) {
			for (ContentValues map : data) {
				// Example: rows with amounts 2 and 3 and prices 10.0 and 5.5 give allNumber 5 and
				// allMoeny 15.5, shown as "15.50".
				allNumber += map.getAsInteger("tr_totalamount");
				allMoeny += map.getAsDouble("tr_totalprice");
			}
		}
		RD_allNumber.setText(allNumber + "");
		RD_allMoeny.setText(new DecimalFormat("0.00").format(allMoeny));
		// Makes the list call getCount and getView again against the newly stored data.
		adapter.notifyDataSetChanged();

		// A null or empty delivery still shows zero totals and the list, plus this tip.
		if (data == null || data.size() <= 0) {
			showTips("没有记录");
		}
	}

	/** 退货流水适配器 **/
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
			// Returns the position itself, not the row's ContentValues.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View mView = convertView;
			ViewHolder holder = null;

			// Inflates and looks up the child views only when no recycled view is given; the
			// holder stored as the tag lets reused views skip findViewById.
			if (mView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(this.context);
				mView = inflater.inflate(this.layoutId, null);

				holder.layout = (LinearLayout) mView.findViewById(R.id.layout);

				holder.SD_tv_saleTime = (TextView) mView
						.findViewById(R.id.RN_tv_saleTime);
				holder.SD_tv_saleNumber = (TextView) mView
						.findViewById(R.id.RN_tv_saleNumber);
				holder.SD_tv_saleMoney = (TextView) mView
						.findViewById(R.id.RN_tv_saleMoney);

				mView.setTag(holder);
			} else {
				holder = (ViewHolder) mView.getTag();
			}

			ContentValues map = data.get(position);
			int number = map.getAsInteger("tr_totalamount");
			double sumMoeny = map.getAsDouble("tr_totalprice");

			holder.SD_tv_saleTime.setText(map.getAsString("tr_statdate"));
			holder.SD_tv_saleNumber.setText("" + map.getAsInteger("tr_totalamount"));
			holder.SD_tv_saleMoney.setText(new DecimalFormat("0.00")
					.format(sumMoeny) + "");

			return mView;
		}

		class ViewHolder {
			LinearLayout layout;
			TextView SD_tv_saleTime;
			TextView SD_tv_saleNumber;
			TextView SD_tv_saleMoney;
		}
	}
}
