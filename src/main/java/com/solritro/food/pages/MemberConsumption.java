/*
 * Lists member consumption records and shows their total quantity and total spend. The page starts
 * with the list hidden behind a progress layout and both totals at zero. Records arrive through
 * OnDataRequest, which shows the list and resets the totals. It then either starts a background
 * task to sum the rows or, when there are none, shows a tip and zero totals. The task sums
 * mp_totalamount and mp_totalprice into allNumber and allSale, and onPostExecute writes them to
 * the two labels. The inner adapter reads the same data field, so storing new rows and calling
 * notifyDataSetChanged refreshes the list.
 */
package com.solritro.food.pages;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.Function;

import java.text.DecimalFormat;
import java.util.List;

public class MemberConsumption extends MemberReportParent implements
		OnReportDatas {

	private Button btn_search;
	private TextView tv_total_money, consumption_total_num;
	private ListView listView;
	private ListViewAdapter adapter;
	private List<ContentValues> data;
	/**
	 * Running sum of mp_totalamount over all rows, shown in consumption_total_num.
	 */
	private double allNumber = 0;
	/**
	 * Running sum of mp_totalprice, shown in tv_total_money with two decimals.
	 */
	private double allSale = 0;
	private RelativeLayout mem_consum__progress;
	/**
	 * Currency sign placed in front of each row's price.
	 */
	private String MoneyS = "￥";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.member_consumption, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		hideSD_progress();
	}

	/**
	 * Must run before hideSD_progress and OnDataRequest, since both use the views found here.
	 */
	private void initView() {
		tv_total_money = (TextView) getActivity().findViewById(
				R.id.tv_total_money);
		consumption_total_num = (TextView) getActivity().findViewById(
				R.id.consumption_total_num);
		listView = (ListView) getActivity().findViewById(R.id.mem_consum_lv);

		mem_consum__progress = (RelativeLayout) getActivity().findViewById(
				R.id.mem_consum__progress);

		// Placeholder totals until data arrives; the money text has the same shape as the "0.00"
		// DecimalFormat output used later.
		consumption_total_num.setText("0");
		tv_total_money.setText("0.00");

		adapter = new ListViewAdapter(getActivity(),
				R.layout.member_consumption_item);
		listView.setAdapter(adapter);

	}

	/**
	 * Hides the list and shows the progress layout while records are loading.
	 */
	private void hideSD_progress() {
		listView.setVisibility(View.GONE);
		mem_consum__progress.setVisibility(View.VISIBLE);
	}

	/**
	 * Does the reverse: shows the list and hides the progress layout once records are in.
	 */
	private void showSD_progress() {
		listView.setVisibility(View.VISIBLE);
		mem_consum__progress.setVisibility(View.GONE);
	}

	/**
	 * Runs on the worker thread. A null or empty list returns early and leaves the totals as they
	 * were; otherwise both are zeroed and rebuilt row by row with DoubleMethod.add.
	 */
	private void countNumberAndMoney() {
		if (data == null || data.size() <= 0) {
			return;
		}
		allNumber = 0;
		allSale = 0;
		for (int i = 0; i < data.size(); i++) {
			allNumber = DoubleMethod.add(allNumber, data.get(i)
					.getAsDouble("mp_totalamount"));
			allSale = DoubleMethod.add(allSale, data.get(i).getAsDouble(
					"mp_totalprice"));
		}
	}

	@Override
	String ClassName() {
		return "MemberConsumption";
	}

	@Override
	public void OnDataRequest(List<ContentValues> data) {
		showSD_progress();
		this.data = data;
		adapter.notifyDataSetChanged();
		// Both totals are reset here, so on the empty path the labels show zero.
		allNumber = 0;
		allSale = 0;
		if (data != null && data.size() > 0) {
			// Summing happens off the UI thread, and the labels are filled in onPostExecute.
			new AsyncTask().execute(1);
		} else {
			showTips("没有记录");
			adapter.notifyDataSetChanged();
			consumption_total_num.setText(Function.getFormatAmount(allNumber));
			tv_total_money.setText(new DecimalFormat("0.00").format(allSale)
					+ "");
		}
	}

	/**
	 * The nested class has the same name as android.os.AsyncTask, so its superclass has to be
	 * written out in full.
	 */
	private class AsyncTask extends android.os.AsyncTask<Integer, Integer, Bundle> {

		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bd = new Bundle();
			if (!isDestroy && getActivity() != null) {
				switch (params[0]) {
				case 1:
					bd.putInt("what", 1);
					countNumberAndMoney();
					break;
				}
			}
			return bd;
		}

		@Override
		protected void onPostExecute(Bundle result) {
			super.onPostExecute(result);
			// Skips all view work if the fragment was destroyed or detached while the sums ran.
			if (isDestroy || getActivity() == null) {
				return;
			}
			showSD_progress();
			// -1 matches no case, so an empty result Bundle only makes the list visible.
			int what = -1;
			if (result.containsKey("what")) {
				what = result.getInt("what");
			}
			switch (what) {
			case 1:
				adapter.notifyDataSetChanged();
				consumption_total_num.setText(Function
						.getFormatAmount(allNumber));
				// DecimalFormat("0.00") always gives two decimals, e.g. 14.5 becomes "14.50" and 0
				// becomes "0.00".
				tv_total_money.setText(new DecimalFormat("0.00").format(allSale)
						+ "");
				break;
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
			// Reads the enclosing fragment's data field, so the count follows whatever
			// OnDataRequest last stored.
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
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(layoutId, null);
				holder.layout = (LinearLayout) convertView
						.findViewById(R.id.mem_consum_layout);
				holder.tv_consumption_time = (TextView) convertView
						.findViewById(R.id.tv_consumption_time2);
				holder.tv_member_category = (TextView) convertView
						.findViewById(R.id.tv_member_category);
				holder.tv_consumption_balance = (TextView) convertView
						.findViewById(R.id.tv_consumption_balance);
				holder.tv_consumption_count = (TextView) convertView
						.findViewById(R.id.tv_consumption_count);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Skips binding when position is past the end of data, which leaves a recycled view's
			// old text in place.
			if (data != null && data.size() > position) {
				holder.layout.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});
				ContentValues map = data.get(position);
				if (map != null) {
					// The price is shown with MoneyS in front, e.g. 8.5 is displayed as "￥8.50".
					double money = map.getAsDouble("mp_totalprice");
					holder.tv_consumption_time.setText(map
							.getAsString("mp_statdate"));
					holder.tv_member_category.setText(map
							.getAsString("mp_storename"));
					holder.tv_consumption_balance.setText(MoneyS
							+ new DecimalFormat("0.00").format(money));
					holder.tv_consumption_count.setText(Function
							.getFormatAmount(map
									.getAsDouble("mp_totalamount")));
				}
			}
			return convertView;
		}

		class ViewHolder {

			LinearLayout layout;
			TextView tv_consumption_time;
			TextView tv_member_category;
			TextView tv_consumption_balance;
			TextView tv_consumption_count;
		}
	}

}
