/*
 * Shows return records as a list with a total quantity and a total amount of money. Records arrive
 * through OnDataRequest. A null or empty list is shown at once with zero totals. Otherwise a
 * background task sums the tr_totalamount2 and tr_totalprice fields into allNumber and allSale,
 * then refreshes the list and both totals on the UI thread. The adapter reads the same data field,
 * so rows follow the newest records once notifyDataSetChanged runs. While waiting, the list is
 * hidden and a progress layout is shown.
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

/**
 * 退货统计
 */
public class ReportReturnData extends ReportDataRequest implements
		OnReportDatas {
	/**
	 * Running totals written by the background task and read in onPostExecute; both are reset to
	 * zero before each summation.
	 */
	private double allNumber=0,allSale=0;
	private TextView  RD_allMoeny,RD_allNumber;
	private ListView listView;// 列表数据
	private ListViewAdapter adapter;// 列表数据适配器
	/**
	 * Shared by the adapter and the summation; replaced on each OnDataRequest.
	 */
	private List<ContentValues> data;// 退货记录数据
	private RelativeLayout RN_progress;// 加载进度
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
		
		// Views are looked up from the activity once it exists; the progress layout then stays
		// visible until data arrives.
		initView();
		hideSD_progress();
	}
	private void initView(){
		RD_allMoeny = (TextView)getActivity().findViewById(R.id.RD_allMoeny);
		RD_allNumber = (TextView)getActivity().findViewById(R.id.RD_allNumber);
		listView = (ListView) getActivity().findViewById(R.id.listview);
		RN_progress = (RelativeLayout)getActivity().findViewById(R.id.RN_progress);
		RD_allMoeny.setText("0.00");
		RD_allNumber.setText("0");
		adapter=new ListViewAdapter(getActivity(), R.layout.report_return_data_item);
		listView.setAdapter(adapter);
	}
	/**
	 * Hides the list and shows the progress layout; showSD_progress does the reverse.
	 */
	private void hideSD_progress(){
		listView.setVisibility(View.GONE);
		RN_progress.setVisibility(View.VISIBLE);
	}
	private void showSD_progress(){
		listView.setVisibility(View.VISIBLE);
		RN_progress.setVisibility(View.GONE);
	}
	
	/**
	 * 计算退货价和退货数量累加
	 */
	private void countNumberAndMoney(){
		// Null or empty data leaves the previous totals unchanged; otherwise both totals are
		// rebuilt from zero with DoubleMethod.add over every record.
		if(data==null||data.size()<=0)return;
		allNumber=0;
		allSale=0;
		for(int i=0;i<data.size();i++){
			allNumber = DoubleMethod.add(allNumber, data.get(i).getAsDouble("tr_totalamount2"));
			allSale = DoubleMethod.add(allSale, data.get(i).getAsDouble("tr_totalprice"));
		}
	}
	
	@Override
	String ClassName() {
		return "ReportReturnData";
	}
	
	@Override
	public void OnDataRequest(List<ContentValues> data) {
		hideSD_progress();
		this.data = data;
		// For an empty result the zero totals and list refresh happen directly on the UI thread,
		// without the background task.
		if(data==null||data.size()<=0){
			showTips("没有记录");
			RD_allNumber.setText("0");
			RD_allMoeny.setText("0.00");
			adapter.notifyDataSetChanged();
			showSD_progress();
			return;
		}
		// Argument 1 selects the summation branch in doInBackground.
		new AsyncTask().execute(1);
	}
	
	/*** (上拉加载/筛选后刷新)异步请求*/
	private class AsyncTask extends android.os.AsyncTask<Integer, Integer, Bundle>{
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bd=new Bundle();
			// When isDestroy is set, the work is skipped and the returned Bundle has no what key.
			if (isDestroy) return bd;
			switch (params[0]) {
				case 1: // 计算退货总数量和总金额
					bd.putInt("what", 1);
					countNumberAndMoney();
					break;
			}
			return bd;
		}
		@Override
		protected void onPostExecute(Bundle result) {
			super.onPostExecute(result);
			if (isDestroy) return;
			showSD_progress();
			// A missing what key leaves -1, so the only change is switching from the progress
			// layout to the list.
			int what=-1;
			if (result.containsKey("what")) {
				what=result.getInt("what");
			}
			switch (what) {
				case 1: // 显示退货合计
					adapter.notifyDataSetChanged();
					// Quantity goes through Function.getFormatAmount, while money uses a fixed
					// two-decimal pattern, so 12.5 shows as 12.50.
					RD_allNumber.setText(Function.getFormatAmount(allNumber));
					RD_allMoeny.setText(new DecimalFormat("0.00").format(allSale));
					break;
			}
		}
	}
	
	class ListViewAdapter extends BaseAdapter{
		private Context context;
		private int layoutId;
		public ListViewAdapter(Context context,int layoutId){
			this.context=context;
			this.layoutId=layoutId;
		}
		@Override
		public int getCount() {
			// The row count follows the current data and is zero while it is null.
			return data!=null?data.size():0;
		}
		@Override
		public Object getItem(int position) {
			// Returns the position rather than the record; callers read data themselves.
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			// Rows are inflated once and then reused; the ViewHolder kept in the tag holds their
			// TextViews, so reused rows skip the lookups.
			if(convertView==null){
				holder=new ViewHolder();
				LayoutInflater inflater=LayoutInflater.from(context);
				convertView = inflater.inflate(layoutId, null); 
				holder.layout=(LinearLayout)convertView.findViewById(R.id.layout);
				holder.SD_tv_saleTime=(TextView)convertView.findViewById(R.id.RN_tv_saleTime); 
				holder.SD_tv_saleNumber=(TextView)convertView.findViewById(R.id.RN_tv_saleNumber);
				holder.SD_tv_saleMoney=(TextView)convertView.findViewById(R.id.RN_tv_saleMoney);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
			
			ContentValues map=data.get(position);
			double num=map.getAsDouble("tr_totalamount2");
			double money=map.getAsDouble("tr_totalprice");
			holder.SD_tv_saleTime.setText(map.getAsString("tr_statdate"));
			holder.SD_tv_saleNumber.setText(Function.getFormatAmount(num));
			// Money is shown with two decimals after the MoneyS prefix.
			holder.SD_tv_saleMoney.setText(MoneyS+new DecimalFormat("0.00").format(money));
			
			return convertView;
		}
		
		//--- listView ViewHold优化
		class ViewHolder{
			LinearLayout layout;
			TextView  SD_tv_saleTime,SD_tv_saleNumber,SD_tv_saleMoney;
		}
	}
	
}
