/*
 * Shows member statistic rows in a list with a single total above it, with a progress view in
 * place of the list until data arrives. onCreateView inflates the layout, and onActivityCreated
 * then looks up the views, builds the adapter and shows the progress view. OnDataRequest later
 * receives the rows and stores them in the shared data field, which the adapter reads directly.
 * For a non-empty list it starts a background task that fills allNumber, and that task's
 * onPostExecute writes the total on the UI thread. initView must have run before OnDataRequest,
 * because that callback uses adapter, listView and tv_total_num.
 */
package com.solritro.food.pages;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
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
 * 会员统计
 * 
 */
public class MemberCount extends MemberReportParent implements OnReportDatas {

	private ListView listView;
	private ListViewAdapter adapter;
	private List<ContentValues> data;
	private RelativeLayout Report_progress;
	private TextView tv_total_num,Report_allMoeny;
	/**
	 * Total shown in tv_total_num, filled by countNumberAndMoney on the background thread and read
	 * in onPostExecute.
	 */
	private double allNumber = 0;
	private double allSale = 0;
	
	/**
	 * Currency prefix put before each row's formatted balance.
	 */
	private String MoneyS = "￥";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.member_count, container, false);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		// Starts in loading state (list hidden, progress shown) until OnDataRequest swaps them.
		hideSD_progress();
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		// Views are found through the host activity, so the inflated layout must already be
		// attached; that is why this runs from onActivityCreated.
		tv_total_num = (TextView) getActivity().findViewById(R.id.tv_total_num);
		tv_total_num.setText("0");

		listView = (ListView) getActivity().findViewById(R.id.listview);
		Report_progress = (RelativeLayout)getActivity().findViewById(R.id.BT_progress);
		adapter = new ListViewAdapter(getActivity(), R.layout.member_count_item);
		listView.setAdapter(adapter);
	}
	
	/**
	 * 显示正在统计数据进度条隐藏listView
	 */
	private void hideSD_progress() {
		listView.setVisibility(View.GONE);
		Report_progress.setVisibility(View.VISIBLE);
	}
	/**
	 * 显示listView隐藏正在统计数据进度条
	 */
	private void showSD_progress(){
		listView.setVisibility(View.VISIBLE);
		Report_progress.setVisibility(View.GONE);
	}

	/**
	 * 统计所有营业情况
	 */
	private void countNumberAndMoney() {
		// Resets the totals, then takes tm_totalAmount from the first row only, e.g. a first row
		// with 12 gives 12. A null or empty list leaves the previous values unchanged.
		if (data != null && data.size() > 0) {
			allNumber = 0;
			allSale = 0;
			allNumber = DoubleMethod.add(allNumber, data.get(0).getAsInteger("tm_totalAmount"));
			Log.e("cff", "第0个为:"+data.get(0)+";");
		}
	}

	String ClassName() {
		return "MemberCount";
	}

	@Override
	public void OnDataRequest(List<ContentValues> data) {
		showSD_progress();
		this.data = data;
		adapter.notifyDataSetChanged();
		allSale = 0;
		if (data != null && data.size() > 0) {
			// Argument 1 selects the counting branch in doInBackground.
			new AsyncTask().execute(1);
		} else {
			showTips("没有记录");
			tv_total_num.setText("0");
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 统计列表数据异步加载
	 * 
	 */
	private class AsyncTask extends android.os.AsyncTask<Integer, Integer, Bundle> {

		@Override
		protected Bundle doInBackground(Integer... params) {
			// A destroyed or detached fragment gets an empty bundle, so onPostExecute finds no
			// "what" key and updates nothing.
			Bundle bd = new Bundle();
			if (isDestroy || getActivity() == null) {
				return bd;
			}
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
			if (isDestroy || getActivity() == null) {
				return;
			}
			showSD_progress();
			// A missing key maps to -1, which matches no case.
			int what = result.containsKey("what") ? result.getInt("what") : -1;
			switch (what) {
			case 1:
				adapter.notifyDataSetChanged();
				tv_total_num.setText(Function.getFormatAmount(allNumber));
				break;
			}
		}
	}
	
	/**
	 * listview数据适配器
	 * 
	 */
	class ListViewAdapter extends BaseAdapter {
		private Context context;
		private int layoutId;

		public ListViewAdapter(Context context, int layout) {
			this.context = context;
			layoutId = layout;
		}

		@Override
		public int getCount() {
			// Reads the outer data field, so the row count follows whatever list was last
			// assigned, once notifyDataSetChanged is called.
			return data != null ? data.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the row; callers needing the row must index data
			// themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycles row views: it inflates and caches child views in a ViewHolder tag only when
			// no convertView is given.
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(layoutId, null);
				holder.layout = (LinearLayout) convertView.findViewById(R.id.mem_count_layout);
				holder.tv_member_time = (TextView) convertView.findViewById(R.id.tv_member_time);
				holder.tv_member_num = (TextView) convertView.findViewById(R.id.tv_member_num);
				holder.tv_member_name = (TextView) convertView.findViewById(R.id.tv_member_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Guards against a position past the current list, which leaves a recycled view
			// showing its old text.
			if (data != null && data.size() > position) {
				holder.layout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

					}
				});
				ContentValues map = data.get(position);
				if (map != null) {
					// Balance is shown with two decimals after the currency prefix, e.g. 12.5
					// becomes "￥12.50"; a missing key yields null, which fails when unboxed.
					double money = map.getAsDouble("tm_totalBalance");
					holder.tv_member_time.setText(map
							.getAsString("tm_statdate"));
					holder.tv_member_num.setText(map
							.getAsInteger("tm_totalAmount")+ "");
					holder.tv_member_name.setText(MoneyS
							+ new DecimalFormat("0.00").format(money));
				}
			}
			return convertView;
		}

		class ViewHolder {
			LinearLayout layout;
			TextView tv_member_time, tv_member_num, tv_member_name;
		}
	}
}
