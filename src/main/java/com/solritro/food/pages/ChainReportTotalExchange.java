/*
 * Shows a per-salesperson exchange summary. Rows arrive through OnDataRequest: the delivered list
 * is kept as cache and its rows are copied into data. A background AsyncTask then loads staff
 * names from the database and sums price, quantity and order count, and the UI thread refreshes
 * the list and header totals. ListViewAdapter reads data directly, so each change to data is
 * followed by notifyDataSetChanged. The staff search narrows data to the cache rows whose
 * staffname equals the typed text, and emptying the search box calls downloadData. The loading
 * layout and the list swap visibility so only one of them shows at a time.
 */
package com.solritro.food.pages;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.sql.MerchantUser;

import java.util.ArrayList;
import java.util.List;

public class ChainReportTotalExchange extends ReportDataRequest implements OnReportDatas{

	/**汇总列表*/
	private ListView listView;
	/**汇总列表适配器*/
	private ListViewAdapter adapter;
	/**人员的姓名和电话*/
	private List<ContentValues> mStaff;
	/**日期选择*/
	private TextView vDate;
	/**汇总列表数据*/
	private List<ContentValues> data;
	/**汇总列表数据备份*/
	private List<ContentValues> cache;
	/**loading*/
	private RelativeLayout Report_progress;
	/**查询员工的文本输入*/
	private EditText vStaffSearch ;
	/**员工搜索按钮*/
	private ImageView vSearchBtn;
	/**货币符号*/
	private String MoneyS="\uffe5 ";
	
	/**汇总数量*/
	private TextView Report_allNumber;
	/**汇总金额*/
	private TextView Reprt_allPrice;
	/**订单数*/
	private TextView Report_allOrderNumber;
	/**数量汇总*/
	private double allNumber = 0;
	/**金额汇总*/
	private double allPrice = 0;
	/**订单汇总*/
	private double allOrderNumber = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment system adds the returned view to container
		// itself; passing true would add it twice.
		return inflater.inflate(R.layout.chain_report_exchange_data, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {		
		super.onActivityCreated(savedInstanceState);
		// initView must run first, because hideSD_progress uses listView and Report_progress,
		// which are null until it finds them. The loading layout then stays visible until
		// OnDataRequest or a search shows the list.
		initView();
		hideSD_progress();
	}
	
	private void initView() {		
		// 初始化
		Report_allNumber = (TextView) getActivity().findViewById(R.id.chain_tv_exchange_all_count);
		Reprt_allPrice = (TextView) getActivity().findViewById(R.id.chain_tv_exchange_all_price);		
		Report_allOrderNumber = (TextView) getActivity().findViewById(R.id.chain_tv_exchange_order_count);
		// The header starts at zero, and OnDataRequest writes these same zero texts when a request
		// returns no rows.
		Report_allOrderNumber.setText(Function.getFormatAmount("0"));
		Report_allNumber.setText(Function.getFormatAmount("0"));
		Reprt_allPrice.setText("0.00");
		vStaffSearch = (EditText)getActivity().findViewById(R.id.chain_exchange_staff_et_number);
		vSearchBtn = (ImageView)getActivity().findViewById(R.id.chain_exchange_staff_search);
		vSearchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the keyboard and shows the loading layout, then filters synchronously;
				// queryProductByStaffName ends by showing the list again.
				closeShoftInputMode();
				hideSD_progress();
				queryProductByStaffName(vStaffSearch.getText().toString().trim());				
			}
		});
		vDate = (TextView)getActivity().findViewById(R.id.chain_tv_exchange_date);
		// The label starts at the default range, and OnDataRequest rewrites it from vBegTime and
		// vEndTime after each request.
		setSelectDate(getDefaultBegTime(), getDefaultEndTime());
		listView = (ListView) getActivity().findViewById(R.id.chain_lv_exchange_listview);

		Report_progress = (RelativeLayout) getActivity().findViewById(R.id.chain_TE_progress);
		adapter = new ListViewAdapter(getActivity(), R.layout.chain_report_exchange_data_item);
		listView.setAdapter(adapter);
		// data is created after the adapter is set, which works because getCount returns 0 while
		// data is null.
		data = new ArrayList<ContentValues>();	
		addTextChanged();
	}
	

	/**
	 * Filters on the UI thread. data is emptied and refilled from cache, so rows that do not match
	 * stay in cache. The header totals are not recomputed and still reflect the whole cache.
	 */
	private void queryProductByStaffName(String staffName){
		if(data!=null){
			data.clear();
		}
		if(cache!=null){
			for (ContentValues cv : cache) {
				// Rows not yet drawn by the adapter get "staffname" here from the staff list, by
				// matching the mobile number as getView does. The match must be exact, not a substring.
				if(!cv.containsKey("staffname")&&mStaff!=null){
					ReportTotalExchange.fillStaffName(mStaff, cv);
				}
				// Equality is exact and case-sensitive, so typing only part of a name finds no
				// rows.
				if(cv.containsKey("staffname")&&staffName.equals(cv.getAsString("staffname"))){
					data.add(cv);				
				}
			}
		}
		// Both branches refresh the adapter, so an empty result also clears the rows still on
		// screen.
		showSD_progress();
		if(data!=null&&data.size()>0){
			adapter.notifyDataSetChanged();	
		}else{
			showTips("没有记录!");
			adapter.notifyDataSetChanged();
		}
	}
	
	private void addTextChanged() {
		vStaffSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			/** 输入框清空后重新加载数据 */
			@Override
			public void afterTextChanged(Editable arg0) {
				// afterTextChanged fires on every edit, typing included. Only an edit that leaves
				// the box blank after trimming reloads, and isDestroy stops a reload once the
				// fragment is gone.
				if (!isDestroy){
					if(vStaffSearch.getText().toString().trim().equals("")){
						closeShoftInputMode();
						downloadData();
					}
				}
			}

		});
	}
	
	/**
	 * Builds the label from dash-separated dates: parts a, b, c become a年b月c日, or a年b月 when
	 * isMonth is set, and the two dates are joined by '-'. If either string lacks '-' the label is
	 * left as it was. A day-mode string with fewer than three parts would throw.
	 */
	private void setSelectDate(String begTime,String endTime){
		if(begTime.contains("-")&&endTime.contains("-")){
			String[] begParts = begTime.split("\\-");
			String[] endParts = endTime.split("\\-");
			String begText;
			String endText;
			if(isMonth){				
				begText = begParts[0]+"年"+begParts[1]+"月";
				endText = endParts[0]+"年"+endParts[1]+"月";
			}else{
				begText = begParts[0]+"年"+begParts[1]+"月"+begParts[2]+"日";
				endText = endParts[0]+"年"+endParts[1]+"月"+endParts[2]+"日";
			}
		vDate.setText(begText+"-"+endText);
		}
	
	}
	
	
	/**
	 * Hides the list and shows the loading layout; showSD_progress below does the reverse.
	 */
	private void hideSD_progress(){
		listView.setVisibility(View.GONE);
		Report_progress.setVisibility(View.VISIBLE);
	}
	
	private void showSD_progress(){
		listView.setVisibility(View.VISIBLE);
		Report_progress.setVisibility(View.GONE);
	}
	
	/**
	 * queryStaffAndMobile:员工表查询员工的姓名和电话 <br/>
	 */
	private void queryStaffAndMobile() {
		if (mStaff == null) {
			mStaff = new ArrayList<ContentValues>();
		}
		// Runs on the AsyncTask worker thread, and the helper is released through dbDestory once
		// the staff list has been read.
		DatabaseHelper dh = getDh();
		mStaff = MerchantUser.queryStaffName(dh.getDb());
		dbDestory(dh);
	}
	
	private void countNumberAndMoney(){	
		// On empty data this returns at once and leaves the earlier totals in place; OnDataRequest
		// covers the empty case by writing zero texts instead. Otherwise all three totals are
		// reset and rebuilt through DoubleMethod.add.
		if(data == null||data.size() <= 0){
			return;
		}
		allNumber = 0;
		allPrice = 0;
		allOrderNumber = 0;
		for (int i = 0; i < data.size(); i++) {
			String salePrice = data.get(i).getAsString("es_totalprice");
			// An invalid price is skipped and does not change the running sum. With prices 5,
			// bad, 3 the result is 8. The two counters below follow the same rule.
			if(ValidData.validPrice(salePrice)){
				allPrice = DoubleMethod.add(allPrice, Double.valueOf(salePrice));
			}
			
			String saleNum = data.get(i).getAsString("es_totalamount");
			if(ValidData.validAmount(saleNum)){
				allNumber = DoubleMethod.add(allNumber, Double.valueOf(saleNum));
			}
			
			String saleOrderNum = data.get(i).getAsString("es_totalcount");
			if(ValidData.validAmount(saleOrderNum)){
				allOrderNumber = DoubleMethod.add(allOrderNumber,Double.valueOf(saleOrderNum));
			}
		}	
	}

	@Override
	String ClassName() {
		return "ChainReportTotalExchange";
	}

	/**
	 * cache refers to the list passed to the previous OnDataRequest, so clearing it empties that
	 * list object as well.
	 */
	private void clearData(){
		if(data!=null){
			data.clear();
		}
		if(cache!=null){
			cache.clear();
		}
	}
	
	@Override
	public void submitClick(boolean isMonthType, String beg, String end) {
		// The list is hidden before the superclass handles the new range, so the loading layout
		// shows until OnDataRequest runs.
		hideSD_progress();
		super.submitClick(isMonthType, beg, end);
	}
	@Override
	public void OnDataRequest(List<ContentValues> data) {
		hideSD_progress();
		clearData();
		// The incoming list becomes cache, the unfiltered source for staff searches. Its rows are
		// copied into data, which the adapter shows and the search narrows.
		cache = data;
		if(cache!=null&&cache.size()>0){
			this.data.addAll(cache);
		}
		// vBegTime and vEndTime come from the superclass and hold the range of this request.
		setSelectDate(vBegTime, vEndTime);
		if(this.data!=null&&this.data.size()>0){
			// Staff lookup and totals run off the UI thread, and the list stays hidden until
			// onPostExecute shows it.
			new AsyncTask().execute(1);
		}else{
			showSD_progress();
			showTips("没有记录");
			Report_allNumber.setText(Function.getFormatAmount("0"));
			Report_allOrderNumber.setText(Function.getFormatAmount("0"));
			Reprt_allPrice.setText("0.00");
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
			// A destroyed fragment gets a Bundle with no "what", and onPostExecute maps that to
			// -1.
			if(isDestroy)return bd;
			switch (params[0]) {
			case 1:
				bd.putInt("what", 1);
				// Staff names must be loaded before rows are drawn or searched, since getView and
				// queryProductByStaffName both read mStaff.
				queryStaffAndMobile();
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
			if(isDestroy)return;
			showSD_progress();
			// A missing key maps to -1, the default branch, so only a completed case-1 load
			// updates the views.
			int what = result.containsKey("what")?result.getInt("what"):-1;
			switch (what) {
			case 1:				
				adapter.notifyDataSetChanged();
				Report_allNumber.setText(Function.getFormatAmount(allNumber));
				// The price uses Double's own string form, so a total of 8 shows as 8.0, unlike
				// the 0.00 text written for zero.
				Reprt_allPrice.setText(allPrice+"");
				Report_allOrderNumber.setText(Function.getFormatAmount(allOrderNumber));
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
			// Reads the fragment's data field, so the list follows whatever data holds at each
			// notifyDataSetChanged.
			return data != null ? data.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the row; getView reads rows straight from
			// data.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row view is inflated only when none is recycled, and its children are cached in a
			// ViewHolder tag so findViewById runs once per view.
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(layoutId, null);
				holder.layout = (LinearLayout) convertView.findViewById(R.id.chain_ll_prepare_layout);
				holder.Prepare_tv_rank = (TextView) convertView.findViewById(R.id.tv_prepare_rank);
				holder.Prepare_tv_name = (TextView) convertView.findViewById(R.id.tv_prepare_name);
				holder.Prepare_tv_purchase_price = (TextView) convertView.findViewById(R.id.tv_prepare_purchase_price);
				holder.Prepare_tv_sale_count = (TextView) convertView.findViewById(R.id.tv_prepare_sale_count);
				holder.Prepare_tv_prod_count = (TextView) convertView.findViewById(R.id.tv_prepare_prod_count);
				holder.Prepare_tv_sale_price = (TextView) convertView.findViewById(R.id.tv_prepare_sale_price);
				holder.Prepare_tv_gross_margin = (TextView) convertView.findViewById(R.id.tv_prepare_gross_margin);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			ContentValues map = data.get(position);
			//排行
			holder.Prepare_tv_rank.setText(position+1+"");
			//姓名
			// Matches the row's salesperson mobile against staff mobiles. The first match wins,
			// and its contact name is cached in the row as "staffname" for the search filter.
			// If no staff mobile matches, the name shows "--" and the row gets no "staffname", so
			// it can never be found by name search.
			ReportTotalExchange.fillStaffName(mStaff, map);
			holder.Prepare_tv_name.setText(map.containsKey("staffname") ? map.getAsString("staffname") : "--");
			//进价				
			holder.Prepare_tv_purchase_price.setText(MoneyS+map.getAsString("es_purchaseprice"));
			//销售次数
			holder.Prepare_tv_sale_count.setText(Function.getFormatAmount(map.getAsString("es_totalcount")));
			//销售数量
			holder.Prepare_tv_prod_count.setText(Function.getFormatAmount(map.getAsString("es_totalamount")));
			//销售金额
			holder.Prepare_tv_sale_price.setText(MoneyS+map.getAsString("es_totalprice"));
			//销售毛利率
			holder.Prepare_tv_gross_margin.setText(getDecimalToPercent(map.getAsDouble("es_grossrate"))+"%");
			return convertView;
		}

		class ViewHolder {
			LinearLayout layout;
			TextView Prepare_tv_rank;
			TextView Prepare_tv_name;
			TextView Prepare_tv_purchase_price;
			TextView Prepare_tv_sale_count;
			TextView Prepare_tv_prod_count;
			TextView Prepare_tv_sale_price;
			TextView Prepare_tv_gross_margin;
		}
	}
}
