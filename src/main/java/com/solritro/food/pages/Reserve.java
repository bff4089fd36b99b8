/*
 * Lists stored quantity per date for the shop chosen in Staff. There are no totals to compute, so
 * OnDataRequest refreshes the adapter directly on the UI thread with no background task. The
 * header label shows the shop name from Staff's static fields and carries the shop id in its tag.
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

import com.solritro.food.libs.Function;

import java.util.List;

public class Reserve extends ReportDataRequest implements OnReportDatas {
	
	private TextView reserve_select_shopname;
	private ListView listview;
	private RelativeLayout Report_progress;
	// 数据源
	private List<ContentValues> data;
	private ListViewAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.reserve, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		// The screen starts in the loading state until the first OnDataRequest.
		hideSD_progress();
	}
	
	// 初始化控件
	private void initView() {
		//报表角标初始化
		reserve_select_shopname = (TextView)getActivity().findViewById(R.id.reserve_select_shopname);
		listview = (ListView)getActivity().findViewById(R.id.listview);
		//加载框
		Report_progress = (RelativeLayout) getActivity().findViewById(R.id.Reserve_progress);
		// 声明listView适配器
		adapter = new ListViewAdapter(getActivity(), R.layout.reserve_item);
		listview.setAdapter(adapter);
		//填充角标
		reserve_select_shopname.setTag(Staff.SELECT_SHOP_ID);
		reserve_select_shopname.setText(Staff.SELECT_SHOP_NAEM);
	}
	
	// 隐藏列表 显示加载框
	private void hideSD_progress() {
		listview.setVisibility(View.GONE);
		Report_progress.setVisibility(View.VISIBLE);
	}

	// 显示列表 隐藏加载框
	private void showSD_progress() {
		listview.setVisibility(View.VISIBLE);
		Report_progress.setVisibility(View.GONE);
	}
	
	@Override
	String ClassName() {
		return "Reserve";
	}

	@Override
	public void OnDataRequest(List<ContentValues> data) {
		// Hiding and showing happen in the same call, so the loading panel only covers the time
		// before the adapter refresh. For an empty result the list is shown empty and a tip is
		// added.
		hideSD_progress();
		this.data = data;
		adapter.notifyDataSetChanged();
		showSD_progress();
		if(data == null || data.size() <= 0){
			showTips("没有记录");
		}
	}
	
	class ListViewAdapter extends BaseAdapter{

		private Context context;
		private int layoutId;
		
		public ListViewAdapter(Context context, int layoutId) {
			this.context = context;
			this.layoutId = layoutId;
		}
		@Override
		public int getCount() {
			return data != null?data.size():0;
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
			ViewHolder holer = null;
			// The ViewHolder lives in the row's tag so that recycled rows reuse their looked-up
			// TextViews.
			if(convertView == null){
				holer = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(layoutId, null);
				holer.item_layout = (LinearLayout) convertView.findViewById(R.id.item_layout);
				holer.reserve_item_tv_time = (TextView) convertView.findViewById(R.id.reserve_item_tv_time);
				holer.reserve_item_tv_store_number = (TextView) convertView.findViewById(R.id.reserve_item_tv_store_number);
				convertView.setTag(holer);
			}else{
				holer = (ViewHolder) convertView.getTag();
			}
			ContentValues cv = data.get(position);
			double num = 0;
			// getAsDouble gives null when tw_totalamount2 is missing, and unboxing it into num
			// would then throw.
			num = cv.getAsDouble("tw_totalamount2");
			holer.reserve_item_tv_time.setText(cv.getAsString("tw_statdate"));
			// The quantity goes through Function.getFormatAmount, the same formatter the report
			// totals use.
			holer.reserve_item_tv_store_number.setText(Function.getFormatAmount(num));
			return convertView;
		}
		
		class ViewHolder{
			LinearLayout item_layout;
			TextView reserve_item_tv_time;
			TextView reserve_item_tv_store_number;
			TextView reserve_item_tv_barcode;
			TextView reserve_item_tv_product_name;
			TextView reserve_item_tv_purchase_price;
			TextView reserve_item_tv_sell_price;
			TextView reserve_item_tv_sell_number;
		}
		
	}

}
