/*
 * Shows stock movements for the shop chosen in Staff: one row per record with its date, signed
 * quantity and money, plus a total quantity in the header. OnDataRequest keeps the delivered list
 * as data and refreshes the adapter at once. For a non-empty list, an AsyncTask then sums the
 * signed quantities off the UI thread, and onPostExecute writes the total. Rows whose tp_io is 1
 * count as incoming and show '+'; all other rows count as outgoing and show '-'.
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

public class ChainReportTotalPrepare extends ReportDataRequest implements OnReportDatas {

	/**汇总列表*/
	private ListView listView;
	/**汇总列表适配器*/
	private ListViewAdapter adapter;
	/**汇总数量*/
	private TextView Report_allNumber;
	/**选择的门店名称*/
	private TextView tv_select_shop_name;
	
	/**数量汇总*/
	private double allNumber = 0;
	/**汇总列表数据*/
	private List<ContentValues> data;

	/**loading*/
	private RelativeLayout Report_progress;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.chain_report_prepare_data, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {		
		super.onActivityCreated(savedInstanceState);
		initView();
		// The loading layout shows until the first OnDataRequest, which shows the list.
		hideSD_progress();
	}
	
	private void initView() {		
		// 初始化
		tv_select_shop_name = (TextView) getActivity().findViewById(R.id.TPP_shop_name);
		// The shop id is kept as the view's tag and the name as its text, both read from Staff
		// when the view is built.
		tv_select_shop_name.setTag(Staff.SELECT_SHOP_ID);
		tv_select_shop_name.setText(Staff.SELECT_SHOP_NAEM);
		Report_allNumber = (TextView) getActivity().findViewById(R.id.TPP_shop_allNumber);
		listView = (ListView) getActivity().findViewById(R.id.listview);

		Report_progress = (RelativeLayout) getActivity().findViewById(R.id.TPP_shop_progress);
		Report_allNumber.setText("0");
		adapter = new ListViewAdapter(getActivity(), R.layout.chain_report_prepare_data_item);
		listView.setAdapter(adapter);
	}
	
	private void hideSD_progress(){
		listView.setVisibility(View.GONE);
		Report_progress.setVisibility(View.VISIBLE);
	}
	
	private void showSD_progress(){
		listView.setVisibility(View.VISIBLE);
		Report_progress.setVisibility(View.GONE);
	}
	
	private void countNumberAndMoney(){
		// Empty data keeps the previous total; OnDataRequest sets the field to 0 before it would
		// start the task.
		if(data==null||data.size()<=0)return;
		allNumber = 0;
		for (int i = 0; i < data.size(); i++) {
			// The quantity is summed with the same sign as the list, so outgoing rows (tp_io other
			// than 1) are subtracted. A null tp_totalamount2 or tp_io would fail when unboxed.
			double amount = data.get(i).getAsDouble("tp_totalamount2");
			// Example: a row with amount 5 and tp_io 1 and a row with amount 2 and tp_io 0 give 5
			// + (-2) = 3.
			allNumber= DoubleMethod.add(allNumber,data.get(i).getAsInteger("tp_io")==1 ? amount : -amount);
		}	

	}

	@Override
	String ClassName() {
		return "ChainReportTotalPrepare";
	}

	@Override
	public void OnDataRequest(List<ContentValues> data) {
		// The list is shown before the total is counted, and data refers to the delivered list
		// itself rather than a copy.
		showSD_progress();
		this.data = data;
		adapter.notifyDataSetChanged();
		// Only the field is reset here; the header text keeps its old value until onPostExecute or
		// the empty branch rewrites it.
		allNumber = 0;
		if(this.data!=null&&this.data.size()>0){
			new AsyncTask().execute(1);
		}else{
			showTips("没有记录");
			Report_allNumber.setText("0");
			adapter.notifyDataSetChanged();
		}		
	}
	
	
	/**
	 * 查询优化
	 */
	private class AsyncTask extends android.os.AsyncTask<Integer, Integer, Bundle>{
		/**
		 * 加载数据
		 */
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bd = new Bundle();
			// A destroyed fragment gets an empty Bundle, which onPostExecute maps to -1 and
			// ignores.
			if(isDestroy) return bd;
			switch (params[0]) {
			case 1:
				bd.putInt("what", 1);
				countNumberAndMoney();
				break;
			default:
				break;
			}
			return bd;
		}
		
		@Override
		protected void onPostExecute(Bundle result) {
			super.onPostExecute(result);
			if(isDestroy) return;
			int what = result.containsKey("what")?result.getInt("what"):-1;
			switch (what) {
			case 1:				
				// The adapter is refreshed again so the rows match the data the total was counted
				// from.
				adapter.notifyDataSetChanged();				
				Report_allNumber.setText(Function.getFormatAmount(allNumber));
				break;
			default:
				break;
			}			
		}
		
	}
	
	
	/**
	 * 适配器
	 */
	class ListViewAdapter extends BaseAdapter {

		/**布局*/
		private int layoutId;
		private Context context;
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
				holder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
				holder.Report_tv_saleTime = (TextView) convertView.findViewById(R.id.TPP_shop_tv_saleTime);
				holder.Report_tv_saleNumber = (TextView) convertView.findViewById(R.id.TPP_shop_tv_saleNumber);
				holder.Report_tv_saleMoney = (TextView) convertView.findViewById(R.id.TPP_shop_tv_saleMoney);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			ContentValues map = data.get(position);
			// tp_totalamount2 and tp_totalprice are unboxed to double, so a null value throws
			// here.
			double num = map.getAsDouble("tp_totalamount2");
			double money = map.getAsDouble("tp_totalprice");
			holder.Report_tv_saleTime.setText(map.getAsString("tp_statdate"));
			// The quantity is formatted without a sign, and the sign comes from tp_io. For
			// example, 2.5 with tp_io 0 shows '-' before the formatted 2.5, and money 3 shows as
			// 3.00.
			if(map.getAsInteger("tp_io")==1){
			holder.Report_tv_saleNumber.setText("+"+Function.getFormatAmount(num));
			}else{
				holder.Report_tv_saleNumber.setText("-"+Function.getFormatAmount(num));
			}
			holder.Report_tv_saleMoney.setText(new DecimalFormat("0.00").format(money) + "");
			return convertView;
		}

		class ViewHolder {
			LinearLayout layout;
			TextView Report_tv_saleTime;
			TextView Report_tv_saleNumber;
			TextView Report_tv_saleMoney;
		}
	}
}
