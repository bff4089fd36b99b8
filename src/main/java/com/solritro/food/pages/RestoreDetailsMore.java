/*
 * Shows how much stock of one product sits at each purchase price other than the price the page
 * was opened with. onActivityCreated reads the product code and price from the arguments, posts
 * the code in a Handle message, and then calls initView. The message is handled after
 * onActivityCreated returns, so SearAllData finds listview already set. SearAllData fills the
 * shared data list through the warehouse query in getPrice and binds MyAdapter, which colours each
 * row's price against the stored price. Back actions either finish the activity or, through
 * performBack, ask WindowActivity to show a fragment named in the arguments.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.util.TypedValue;
import android.widget.ListView;
import android.widget.TextView;

import com.solritro.food.pages.lib.BasicFragment;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

@SuppressLint("HandlerLeak")
public class RestoreDetailsMore extends BasicFragment implements
	WindowFrameTop.OnWindowFrameTopActionListener {
	private ListView listview;
	private MyAdapter myAdapter;
	/**
	 * One map per price group, with keys buyno, buyprice and total. Each SearAllData call replaces
	 * it, and MyAdapter reads the field directly, so it always sees the newest list.
	 */
	private ArrayList<HashMap<String, String>> data;
	private Button windowTop_back;
	private TextView windowTop_center;
	/**
	 * Current price without its first character; the SQL filter excludes it, and getView parses it
	 * as a double for the colour test.
	 */
	private String price;
	/**
	 * Formats with two decimals and a '.' separator whatever the device locale, so the strings it
	 * makes parse back with Double.valueOf in getView.
	 */
	private DecimalFormat doublenumber;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.restore_details, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		super.onCreate(savedInstanceState);
		if(getArguments()!= null){
			if(getArguments().containsKey("prodcode") && getArguments().containsKey("price")){
				String prodcode = getArguments().getString("prodcode");
				// Drops the first character, e.g. "￥12.50" becomes "12.50", so the argument must
				// hold at least one character.
				price = getArguments().getString("price").substring(1);
				if(prodcode != null && prodcode.length()>0){
					// The message carries the product code to a handler, which loads the list.
					Message msg = Message.obtain();
					msg.obj = prodcode;
					// The Handle is created on the calling thread, so the message is handled on
					// that thread's looper after this method returns, by which time initView has
					// set listview.
					new Handle().sendMessage(msg);
				}
			}
		}
		initView();
	}

	/*得到布局控件的值*/
	public void initView(){
		doublenumber = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
		listview = (ListView)getActivity().findViewById(R.id.restoredetailsmore_listView);
		windowTop_back = (Button) getActivity().findViewById(
                R.id.windowTop_back);
		windowTop_center = (TextView) getActivity().findViewById(
				R.id.windowTop_center);
		windowTop_center.setText(getResources().getString(
				R.string.restore_view_More));
		windowTop_back.setClickable(true);
		// This button finishes the activity directly; performBack is reached only through
		// onBackClick and onFinishClick.
		windowTop_back.setOnClickListener(new _clicks());
		// 标题大小
		windowTop_center.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
				R.dimen.text_size_xlarge));
		windowTop_center.setVisibility(View.VISIBLE);
		windowTop_back.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Rebuilds data from the database, then binds the adapter; getAdapter creates MyAdapter once
	 * and reuses it on later calls.
	 */
	public void SearAllData(String prodcode){
		data = new ArrayList<HashMap<String, String>>();
		getPrice(prodcode);
		listview.setAdapter(getAdapter());
	}
	
	private MyAdapter getAdapter() {
		if (myAdapter == null || !(myAdapter instanceof MyAdapter)) {
			myAdapter = new MyAdapter(getActivity());
		}
		return myAdapter;
	}
	
	/* 监听按钮，返回事件 */
	private class _clicks implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.windowTop_back:
				getActivity().finish();
				break;
			default:
				break;
			}
		}
	}
	
	/* 返回事件 */
	private void performBack(boolean isBack) {
		// Returns at once after destruction, before any call on the activity or the arguments.
		if (isDestroy) {
			return;
		}
		closeShoftInputMode();
		String backClass = null;
		if (getArguments() != null
				&& getArguments().containsKey(
						"com.solritro.food.pages.WindowActivity.CLASS_KEY")) {
			backClass = getArguments().getString(
					"com.solritro.food.pages.WindowActivity.CLASS_KEY");
		}
		// When the arguments name a class to return to, that fragment gets the replace key through
		// setResults and is shown through WindowActivity. Otherwise the activity finishes with a
		// slide-out animation.
		if (backClass != null && !backClass.equals("")) {
			Fragment fragment = ((WindowActivity) getActivity())
					.getFragment(backClass);
			Bundle args = new Bundle();
			args.putString(
					"com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY",
					getArguments().getString(
							"com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
			((WindowFrameTop.OnWindowFrameTopActionListener) fragment)
					.setResults(args);
			((WindowActivity) getActivity()).showFragment(
					fragment,
					true,
					getArguments().getString(
							"com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
		} else {
			getActivity().finish();
			getActivity().overridePendingTransition(0,
					R.anim.goout_right);
		}
	}
	
	/*查询不同价格其对应的数量*/
	public void getPrice(String prodcode){
		// 转义单引号，避免拼接进SQL时出错
		String safeProdcode = String.valueOf(prodcode).replace("'", "''");
		String safePrice = String.valueOf(price).replace("'", "''");
		// The inner query adds the three reserve columns per batch (wh_buyno) of this product. The
		// outer query keeps batches with a positive total whose buy price differs from price, and
		// sums them per buy price. Example: batches A (10.00, 3) and B (10.00, 2) with price 12.50
		// give one row, 10.00 with total 5, whose wh_buyno is one of the batches in that group.
		String sql = "select sum(total) as total, wh_buyprice,wh_buyno from(" +
				"select sum(wh_reserve+wh_freserve+wh_rreserve) as total,wh_buyprice, wh_buyno " +
				"From DT_Warehouse where wh_prodcode='"+safeProdcode+"' group by wh_buyno) where total>0  and wh_buyprice !='"+safePrice+"' " +
				"group by wh_buyprice ";
		Cursor cursor = getDh().Select(sql);
		while (cursor.moveToNext()) {
			HashMap<String, String> map = new HashMap<String, String>();
			if (cursor.getColumnIndex("wh_buyprice")!= -1) {
				// Stored with two decimals, so getView can show it after the currency sign and
				// parse it again for the colour test.
				String buyprice = doublenumber.format(cursor.getDouble(cursor
						.getColumnIndex("wh_buyprice")));
				map.put("buyprice", buyprice);
			}
			if (cursor.getColumnIndex("wh_buyno")!= -1) {
				String buyno = cursor.getString(cursor
						.getColumnIndex("wh_buyno"));
				map.put("buyno", buyno);
			}
			if (cursor.getColumnIndex("total")!= -1) {
				String total = cursor.getString(cursor
						.getColumnIndex("total"));
				map.put("total", total);
			}
			data.add(map);
		}
		if (cursor != null) {
			cursor.close();
			// Rows are reversed, so the list shows them in the opposite of the order the cursor
			// returned.
			Collections.reverse(data);
		}
	}
	
	@Override
	public void onBackClick() {
		performBack(false);
	}

	@Override
	public void onConfirmClick() {
	}

	@Override
	public void onFinishClick() {
		performBack(false);
	}

	@Override
	public void onCloseClick() {
	}

	@Override
	public void onTitle() {
		if (!isDestroy) {
			TextView title = (TextView) getActivity().findViewById(R.id.windowTop_center);
			title.setText(getResources().getString(R.string.restore_view_More));
		}
	}

	@Override
	public String getClassName() {
		return "RestoreDetailsMore";
	}

	@Override
	public void setResults(Bundle bundle) {
	}

	/**
	 * Rows are identified only by position: getItem returns null and getItemId returns 0.
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		/**
		 * 数据的个数
		 */
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@SuppressLint("ResourceAsColor")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup arg2) {
			ViewHolder holder = null;
			// Only a new row inflates its layout and looks up the three text views; a recycled row
			// reuses the ViewHolder stored in its tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.restore_details_item,
						null);
				holder._details_item_buyno = (TextView) convertView
						.findViewById(R.id.restore_details_item_buyno);
				holder._details_item_price = (TextView) convertView
						.findViewById(R.id.restore_details_item_price);
				holder._details_item_repertory = (TextView) convertView
						.findViewById(R.id.restore_details_item_repertory);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (data.size() > 0 && data != null) {
				holder._details_item_buyno.setText(data.get(position).get("buyno")
						.toString());
				holder._details_item_price.setText("￥"+
						data.get(position).get("buyprice").toString());
				holder._details_item_repertory.setText(""
						+ data.get(position).get("total").toString());
				// Compares the current price with this row's buy price. With price 12.50, a row at
				// 10.00 turns green, a row at 15.00 red, and an equal value dark.
				if(Double.valueOf(price)>Double.valueOf(data.get(position).get("buyprice").toString())){
					holder._details_item_price.setTextColor(getResources().getColor(R.color.text_theme_green));
				}else if(Double.valueOf(price)<Double.valueOf(data.get(position).get("buyprice").toString())){
					holder._details_item_price.setTextColor(getResources().getColor(R.color.text_theme_red_));
				}else{
					holder._details_item_price.setTextColor(getResources().getColor(R.color.text_theme_dark));
				}
			}
			return convertView;
		}

	}
	public class ViewHolder {
		private TextView _details_item_buyno;
		private TextView _details_item_price;
		private TextView _details_item_repertory;
	}
	/**
	 * Runs SearAllData with the message's object as the product code, so msg.obj must be non-null.
	 */
	public class Handle extends Handler {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg != null) {
				SearAllData(msg.obj.toString());
			}
		}
	}

}
