/*
 * Shows a per-date product total report for the selected shop. The view starts in a loading state,
 * with the list hidden and a progress panel shown. When OnDataRequest delivers the rows, it
 * switches to the list, sums every row's "tp_totalamount" into the total label and refreshes the
 * inner adapter. The adapter has no copy of its own: it reads the outer data field directly, so
 * data must be replaced before notifyDataSetChanged is called.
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

import java.util.List;

public class ChainReportTotalProduct extends ReportDataRequest implements
		OnReportDatas {
	private TextView chain_select_shop_name;// 选择的店铺名称
	private TextView chain_allNumber;// 商品总数
	private ListView listView;
	private RelativeLayout chain_progress;
	
	private List<ContentValues> data;
	private int allNumber = 0;

	private ListViewAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.chain_report_product_data, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		// Puts the screen into its waiting state, with the list gone and the progress panel
		// visible, until the first OnDataRequest call swaps them.
		hideSD_progress();
	}

	private void initView() {

		// Views are looked up through the host activity, so this only works once the inflated
		// layout is attached, which is why initView runs from onActivityCreated. The shop id from
		// Staff is kept as the tag of the name label.
		chain_select_shop_name = (TextView) getActivity().findViewById(
				R.id.TP_shop_name);
		chain_select_shop_name.setTag(Staff.SELECT_SHOP_ID);
		chain_select_shop_name.setText(Staff.SELECT_SHOP_NAEM);
		chain_allNumber = (TextView) getActivity().findViewById(
				R.id.TP_shop_allNumber);
		listView = (ListView) getActivity().findViewById(R.id.listview);
		chain_progress = (RelativeLayout) getActivity().findViewById(
				R.id.TP_shop_progress);

		// Shows 0 until the first response arrives.
		chain_allNumber.setText(String.valueOf(allNumber));
		adapter = new ListViewAdapter(getActivity(),
				R.layout.chain_report_product_data_item);
		listView.setAdapter(adapter);

	}

	private void hideSD_progress() {
		listView.setVisibility(View.GONE);
		chain_progress.setVisibility(View.VISIBLE);
	}

	private void showSD_progress() {
		listView.setVisibility(View.VISIBLE);
		chain_progress.setVisibility(View.GONE);
	}

	@Override
	String ClassName() {
		return "ChainReportTotalProduct";
	}

	@Override
	public void OnDataRequest(List<ContentValues> data) {

		// Leaves the loading state on every response, including an empty or null one.
		showSD_progress();

		this.data = data;
		// The count is reset for every response, then summed from the rows and shown.
		allNumber = 0;
		if (data != null) {
			for (ContentValues row : data) {
				// Example: rows with amounts 3 and 5 give a total of 8.
				allNumber += row.getAsInteger("tp_totalamount");
			}
		}
		chain_allNumber.setText(String.valueOf(allNumber));
		adapter.notifyDataSetChanged();
		// A null or empty response shows the "no records" tip, and the total stays at 0.
		if (data == null || data.size() <= 0) {
			showTips("没有记录");
			chain_allNumber.setText(String.valueOf(allNumber));
		}
	}

	/**
	 * Binds one list row per ContentValues in the outer data list, showing the "tp_statdate" date
	 * and the "tp_totalamount" number. Rows are reused through a ViewHolder.
	 */
	class ListViewAdapter extends BaseAdapter {

		class ViewHolder { // 店铺产品信息配置
			LinearLayout layout;
			TextView chain_tv_saleTime; // 日期
			TextView chain_tv_saleMoney; // 消费额
			TextView chain_tv_saleNumber; // 消费数量
		}

		private Context context;
		private int layoutId;
		

		public ListViewAdapter(Context context, int layoutId) {
			super();
			this.context = context;
			this.layoutId = layoutId;
		}

		@Override
		public int getCount() {
			// Before the first response, data is null, so the list reports zero rows instead of
			// failing.
			return (data != null ? data.size() : 0);
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the row record; callers needing the row must read
			// data directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) { // 判断是是否为空,第一次就为空，执行里面的 ,
				holder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(layoutId, null);

				holder.layout = (LinearLayout) convertView
						.findViewById(R.id.layout);
				holder.chain_tv_saleTime = (TextView) convertView
						.findViewById(R.id.TP_shop_tv_saleTime);
				holder.chain_tv_saleNumber = (TextView) convertView
						.findViewById(R.id.TP_shop_tv_saleNumber);
				convertView.setTag(holder); // 绑定控件ViewHolder网基本控件里,convertView为这个控件所在的位置
			} else { // 执行了第一个后下次就进入这个
				holder = (ViewHolder) convertView.getTag(); // 直接取出ViewHolder
			}
			// Position is always below data.size() because getCount bounds it, so data is non-null
			// here.
			ContentValues map = data.get(position);
			int num = map.getAsInteger("tp_totalamount");
			holder.chain_tv_saleTime.setText(map.getAsString("tp_statdate"));
			holder.chain_tv_saleNumber.setText("" + num);
			return convertView;
		}

	}
}
