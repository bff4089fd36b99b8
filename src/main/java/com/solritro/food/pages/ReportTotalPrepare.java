/*
 * Shows a list of preparation rows and one net quantity total, where tp_io decides the sign both
 * in each row and in the total. The data flow matches the batch report: OnDataRequest stores the
 * rows and, if there are any, starts the inner AsyncTask, which sums in the background and updates
 * the adapter and label on the UI thread. The money column is shown per row but is never totalled.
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

public class ReportTotalPrepare extends ReportDataRequest implements OnReportDatas {

	// XML控件
	private TextView Report_allNumber;
	private ListView listView;
	private ListViewAdapter adapter;
	private RelativeLayout Report_progress;
	
	// 数据源
	private List<ContentValues> data;
	
	// 当前数据总的配送数量
	private double allNumber = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.report_prepare_data, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		// The screen starts with the loading panel up until OnDataRequest delivers rows.
		hideSD_progress();
	}
	
	//初始化控件
	private void initView(){
		Report_allNumber = (TextView)getActivity().findViewById(R.id.TPP_allNumber);	
		listView = (ListView)getActivity().findViewById(R.id.listview);
		Report_progress = (RelativeLayout)getActivity().findViewById(R.id.TPP_progress);
		Report_allNumber.setText("0");
		adapter = new ListViewAdapter(getActivity(), R.layout.report_prepare_data_item);
		listView.setAdapter(adapter);
	}
	
	//隐藏列表 显示加载框
	private void hideSD_progress(){
		listView.setVisibility(View.GONE);
		Report_progress.setVisibility(View.VISIBLE);
	}
	
	//显示列表 隐藏加载框
	private void showSD_progress(){
		listView.setVisibility(View.VISIBLE);
		Report_progress.setVisibility(View.GONE);
	}
	
	//统计数据总的数量
	private void countNumberAndMoney(){
		// Empty or null data leaves allNumber as it was, and the empty branch of OnDataRequest
		// writes "0" to the label itself.
		if(data == null || data.size() <= 0) return;
		// Reset so that repeated requests do not stack. Example: one row with tp_io 1 and amount 5
		// plus one with tp_io 0 and amount 2 gives 5 + (-2) = 3.
		allNumber = 0;
		for(int index=0;index<data.size();index++){
			// Summed with the sign the list shows: outgoing rows (tp_io other than 1) are subtracted.
			double amount = data.get(index).getAsDouble("tp_totalamount2");
			// getAsInteger returns null for a missing tp_io, and comparing it to 1 unboxes it, so
			// every row needs this column.
			allNumber = DoubleMethod.add(allNumber,data.get(index).getAsInteger("tp_io") == 1 ? amount : -amount);
		}
	}
	
	@Override
	String ClassName(){
		return "ReportTotalPrepare";
	}

	@Override
	public void OnDataRequest(List<ContentValues> data) {
		// The list is hidden for the duration of processing, and both branches below show it
		// again.
		hideSD_progress();
		this.data = data;
		if(data!=null&&data.size()>0){
			new AsyncTask().execute(1);
		}else{
			showTips("没有记录");
			Report_allNumber.setText("0");
			adapter.notifyDataSetChanged();
			showSD_progress();
		}
	}
	
	private class AsyncTask extends
			android.os.AsyncTask<Integer, Integer, Bundle> {
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bd = new Bundle();
			// A task outliving the fragment does no work and returns a bundle without "what".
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
			// Views are only touched if the fragment is still alive when the background sum
			// finishes.
			if (!isDestroy) {
				showSD_progress();
				switch (result.containsKey("what") ? result.getInt("what") : -1) {
				case 1:
					adapter.notifyDataSetChanged();
					Report_allNumber.setText(Function.getFormatAmount(allNumber));		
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
	    
	    public ListViewAdapter(Context context,int layoutId){    
	        this.context=context;     
	        this.layoutId = layoutId;
	    }	
		@Override
		public int getCount() {
			return data != null?data.size():0;
		}

		@Override
		public Object getItem(int position) {
			// This returns the position, not the row, so the row comes from data.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
	        // The holder is stored in the tag so that recycled rows skip the findViewById lookups.
	        if (convertView == null) {
	        	holder = new ViewHolder();  
	            LayoutInflater inflater=LayoutInflater.from(context);  
	            convertView = inflater.inflate(layoutId, null);
	            holder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
	            holder.Report_tv_saleTime = (TextView) convertView.findViewById(R.id.TPP_tv_saleTime);//更新时间
	            holder.Report_tv_saleNumber = (TextView) convertView.findViewById(R.id.TPP_tv_saleNumber);//收集数量
	            holder.Report_tv_saleMoney = (TextView) convertView.findViewById(R.id.TPP_tv_saleMoney);//金额
	            convertView.setTag(holder);  
	        } else {  
	            holder = (ViewHolder) convertView.getTag();  
	        }
	        String time = "";
			double num = 0,money = 0;
			ContentValues map = data.get(position);
			num = map.getAsDouble("tp_totalamount2");
			money = map.getAsDouble("tp_totalprice");
			time = map.getAsString("tp_statdate");
			
			holder.Report_tv_saleTime.setText(time);
			// Any tp_io other than 1 gets a minus, which matches the subtraction in
			// countNumberAndMoney. The sign is added as text and num itself stays unsigned.
			if(map.getAsInteger("tp_io") == 1){
				holder.Report_tv_saleNumber.setText("+"+Function.getFormatAmount(num));
			}else{
				holder.Report_tv_saleNumber.setText("-"+Function.getFormatAmount(num));
			}
			// The amount is shown with two decimals and no sign, whatever tp_io is.
			holder.Report_tv_saleMoney.setText(new DecimalFormat("0.00").format(money) + "");
	        return convertView;
		}
		
		class ViewHolder { 
			LinearLayout layout;
			TextView Report_tv_saleTime;//更新时间
			TextView Report_tv_saleNumber;//收集数量
			TextView Report_tv_saleMoney;//金额
		} 
	}
}
