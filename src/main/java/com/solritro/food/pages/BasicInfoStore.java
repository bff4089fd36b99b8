/*
 * Shows the logged-in store's name, email, contact, phone and service end date, all taken from
 * UserAuth login info. The end date is today plus the remaining valid days minus one, formatted as
 * year-month-day with zero padding. The renewal button is hidden. Its click opens a web page for
 * usertype 1 and greys the button for other types.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.IntentFunction;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.ForegroundService;
import com.solritro.food.pages.lib.PageFunction;

import java.util.Calendar;

/**
 * 基本资料 - 店铺信息
 * */
public class BasicInfoStore extends BasicFragment{
	private TextView bi_name;//店铺名称
	private TextView bi_email;//邮箱
	private TextView bi_chargename;//负责人
	private TextView bi_mobile;//店铺电话
	private TextView bi_servicedate;//服务期
	private Button bt_servicefill;//服务续费

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.basic_info_store, container,false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are found through the activity, which only works once the fragment's inflated
		// layout is attached, as it is by onActivityCreated.
		intitView();
		initData();
	}
	
	private void intitView() {
		bi_name=(TextView) this.getActivity().findViewById(R.id.bi_name);
		bi_email=(TextView) this.getActivity().findViewById(R.id.bi_email);
		bi_chargename=(TextView) this.getActivity().findViewById(R.id.bi_charge_name);
		bi_mobile=(TextView) this.getActivity().findViewById(R.id.bi_mobile);
		bi_servicedate=(TextView) this.getActivity().findViewById(R.id.bi_servicedate);
		bt_servicefill=(Button) this.getActivity().findViewById(R.id.bi_servicefill);
		
		bt_servicefill.setOnClickListener(new Clicks());
		
		bt_servicefill.setVisibility(View.GONE);//服务续费
	}
	
	@SuppressLint("NewApi") @SuppressWarnings("deprecation")
	private void initData() {
		Bundle bd = UserAuth.getLoginInfo();
		bi_name.setText(bd.getString("storename"));//店铺名称
		bi_email.setText(bd.getString("storeEmail"));//邮箱
		bi_chargename.setText(bd.getString("storeContact"));//负责人
		bi_mobile.setText(bd.getString("storeMobile"));//店铺电话
		int days = PageFunction.getValidExpireDays(getActivity(), bd.getInt("merchantid" ));//服务期
		// A positive day count is reduced by one, so 30 remaining days shows the date 29 days from
		// today; zero or negative counts are used as they are.
		bi_servicedate.setText(getDate(days > 0 ? days - 1 : days));
		// usertype 0 gets a grey, non-clickable button; any other type stays clickable.
		if(bd.getInt("usertype")==0){
			bt_servicefill.setBackground(getResources().getDrawable(R.drawable.button_gray_def_xml));
			bt_servicefill.setClickable(false);
		}else{
			bt_servicefill.setClickable(true);
		}
	}
	
	private String getDate(int days) {
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.add(Calendar.DAY_OF_MONTH, days);
		int mYear = mCalendar.get(Calendar.YEAR);
		// Calendar months start at 0, hence the +1 below: month index 2 prints "03".
		int mMonth = mCalendar.get(Calendar.MONTH);
		int mDate  = mCalendar.get(Calendar.DAY_OF_MONTH);
		StringBuilder builder = new StringBuilder();
		builder.append(mYear)
			.append("-").append(getDateText(mMonth + 1))
			.append("-").append(getDateText(mDate));
		return builder.toString();
	}
	
	private String getDateText(int date) {
		StringBuilder builder = new StringBuilder();
		builder.append((date < 10 ? "0" : "")).append(date);
		return builder.toString();
	}
	
	private class Clicks implements View.OnClickListener{
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bi_servicefill://服务续费按钮
				Bundle bd = UserAuth.getLoginInfo();
				if(bd.getInt("usertype")==1){
					// Removes the foreground service listener before the web page activity starts.
					ForegroundService.removeListener();
					String url = "http://www.vendor.example/?to=server";
					startActivity(IntentFunction.webView(url));
				}else{
					bt_servicefill.setClickable(false);
					bt_servicefill.setBackgroundResource(R.drawable.button_gray_def_xml);
				}
				break;
			}
			
		}
	}
	
	
	
}
