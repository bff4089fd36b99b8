/*
 * Builds a product stock detail screen by running local SQL queries for one product code and
 * writing formatted results into text views. onActivityCreated calls initView, which looks up
 * every view from the host activity, and then reads the "prodcode" argument. SearAllData runs the
 * queries in a set order, because some steps parse text that earlier steps wrote: getMember and
 * countAll read the sell price text from getSellprice, and countAll also reads the cost text from
 * getPrice. When a product has several buy prices, tapping the price row opens RestoreDetailsMore
 * through the hosting WindowActivity.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solritro.food.R;
import com.solritro.food.libs.DatabaseManager;
import com.solritro.food.pages.lib.BasicFragment;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The lint suppression covers the inner Handle class, which as a non-static Handler keeps an
 * implicit reference to this fragment.
 */
@SuppressLint("HandlerLeak")
public class RestoreDetails extends com.solritro.food.pages.lib.BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
	public static int PAGE_WIDTH = 615;
	private Button windowTop_back;
	private TextView windowTop_center;
	
	/**
	 * Product code taken from the fragment arguments; addType forwards it to RestoreDetailsMore.
	 */
	private String prodcode;
	/**
	 * Hidden "more" label, made visible by getPrice only when the product has more than one
	 * distinct buy price.
	 */
	private TextView _detail_More;
	private TextView _prodcode;
	/** 商品名称 */
	private TextView _prodname;
	/** 成本价 */
	private TextView _purchase_price;
	/** 定价 */
	private TextView _purchase_pricing;
	/** 折扣 */
	private TextView _purchase_discount;
	
	/** 父级会员价名 */
	private TextView _purchase_member0;
	/** 子级会员价名 */
	private TextView _purchase_member1;
	/** 子级会员价名 */
	private TextView _purchase_member2;
	/** 会员价 */
	private TextView _price_member0_price;	
	/**
	 * Price views for the second and third member levels, paired with _purchase_member1 and
	 * _purchase_member2.
	 */
	private TextView _price_member0_price1;
	private TextView _price_member0_price2;
	/** 销售价 */
	private TextView _sell_price;
	/** 毛利率 */
	private TextView _grossmarginpercent;	
	/**
	 * Absolute gross margin as currency text, written by countAll next to the percentage view.
	 */
	private TextView _grossmargin;
	/** 销量 */
	private TextView _sale;
	/** 累计销售额 */
	private TextView _count_fee;
	/** 累计毛利 */
	private TextView _count_grossmargin;
	/** 总量 */
	private TextView _count_num;
	/** 展柜量 */
	private TextView _count_storefront;
	/** 后台量 */
	private TextView _count_backstage;
	/** 在途量 */
	private TextView _count_purchase;
	/** 库存费用 */
	private TextView _fee;	
	
	/**
	 * Formats with two decimals and US symbols, so the decimal separator is always '.'; countAll
	 * and getMember depend on this when they parse the shown text back with Double.valueOf.
	 */
	private DecimalFormat doublenumber;
	
	/** 自定义 */
  	private TextView _custom;
  	/** 自定义名字 */
  	private TextView _customName;
  	/** 尺码 */
  	private TextView _size;
	/** 颜色 */
  	private TextView _color;
  	
  	private LinearLayout _attributes_linearlayout;//显示属性的Layout
  	/**
  	 * Quantity rows; SearDT_Warehouse hides each one when its summed quantity reads "0".
  	 */
  	private LinearLayout _wh_rr_linearlayout;
  	private LinearLayout _wh_fr_linearlayout;
  	private LinearLayout _wh_re_linearlayout;
  	
  	/**
  	 * Custom attribute row; it starts hidden and is shown only by getCustomName when a name is
  	 * found.
  	 */
  	private LinearLayout _selecto_linearlayout;//自定义的Layout
  	
  	/**
  	 * Price row; it becomes clickable in initView but gets its click listener only from getPrice.
  	 */
  	private LinearLayout _price_linearlayout;
	
	/**
	 * Handler subclass that leaves message handling to the default Handler behaviour.
	 */
	public class Handle extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Passes attachToRoot false because the fragment framework attaches the returned view to
		// the container itself.
		return inflater.inflate(R.layout.restore_detail, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initView finds views through getActivity().findViewById, which works here because
		// onActivityCreated runs after onCreateView has produced the layout.
		initView();
		if (getArguments() != null) {
			if(getArguments().containsKey("prodcode")){
				prodcode =getArguments().getString("prodcode");
				
				// Only a non-empty product code is posted to the handler.
				if (prodcode != null && prodcode.length() > 0) {
					Handle handler = new Handle();
					Message msg = Message.obtain();
					msg.obj = prodcode;
					handler.sendMessage(msg);
				}
			}
		}	
	}
	
	public void initView() {
		// Pattern "0.00" always prints two decimals, for example 12.5 becomes "12.50" and 0
		// becomes "0.00".
		doublenumber = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
		
		windowTop_back = (Button) getActivity().findViewById(R.id.windowTop_back);
		windowTop_center = (TextView) getActivity().findViewById(R.id.windowTop_center);
		windowTop_center.setText("商品库存详情");
		windowTop_back.setClickable(true);
		
		// The shared _clicks listener reacts only to the price row id, so a click on the back
		// button falls through to its default case.
		windowTop_back.setOnClickListener(new _clicks());
		windowTop_center.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_xlarge));
		windowTop_center.setVisibility(View.VISIBLE);
		windowTop_back.setVisibility(View.VISIBLE);
		
		_prodcode = (TextView) getActivity().findViewById(R.id.restore_detail_prodcode);
		
		_prodname = (TextView) getActivity().findViewById(R.id.restore_detail_prodname);
		
		_purchase_price = (TextView) getActivity().findViewById(R.id.restore_detail_purchase_price);
		_purchase_pricing = (TextView) getActivity().findViewById(R.id.restore_detail_purchase_pricing);
		_purchase_discount = (TextView) getActivity().findViewById(R.id.restore_detail_purchase_discount);
		
		_purchase_member0 = (TextView) getActivity().findViewById(R.id.restore_detail_sell_price_member0);
		_purchase_member1 = (TextView) getActivity().findViewById(R.id.restore_detail_sell_price_member1);
		_purchase_member2 = (TextView) getActivity().findViewById(R.id.restore_detail_sell_price_member2);
		
		_price_member0_price = (TextView) getActivity().findViewById(R.id.restore_detail_sell_price_member0_price);
		_price_member0_price1 = (TextView) getActivity().findViewById(R.id.restore_detail_sell_price_member1_price);
		_price_member0_price2 = (TextView) getActivity().findViewById(R.id.restore_detail_sell_price_member2_price);
		
		_sell_price = (TextView) getActivity().findViewById(R.id.restore_detail_sell_price);
		
		_grossmarginpercent = (TextView) getActivity().findViewById(R.id.restore_detail_grossmarginpercent);
		_grossmargin = (TextView) getActivity().findViewById(R.id.restore_detail_grossmargin);
		_sale = (TextView) getActivity().findViewById(R.id.restore_detail_sale);
		
		_count_fee = (TextView) getActivity().findViewById(R.id.restore_detail_count_fee);
		_count_grossmargin = (TextView) getActivity().findViewById(R.id.restore_detail_count_grossmargin);
		_count_num = (TextView) getActivity().findViewById(R.id.restore_detail_count_num);
		_count_storefront = (TextView) getActivity().findViewById(R.id.restore_detail_count_storefront);
		_count_backstage = (TextView) getActivity().findViewById(R.id.restore_detail_count_backstage);
		_count_purchase = (TextView) getActivity().findViewById(R.id.restore_detail_count_purchase);
		
		_fee = (TextView) getActivity().findViewById(R.id.restore_detail_fee);
		
		_custom = (TextView) getActivity().findViewById(R.id.restore_detail_selector_style);
		_customName = (TextView) getActivity().findViewById(R.id.restore_detail_selector_costom);
		_size = (TextView) getActivity().findViewById(R.id.restore_detail_selector_size);
		_color = (TextView) getActivity().findViewById(R.id.restore_detail_selector_color);
		
		_wh_rr_linearlayout = (LinearLayout)getActivity().findViewById(R.id.Product_wh_rr_linearlayout);
		_wh_fr_linearlayout = (LinearLayout)getActivity().findViewById(R.id.Product_wh_fr_linearlayout);
		_wh_re_linearlayout = (LinearLayout)getActivity().findViewById(R.id.Product_wh_re_linearlayout);
		_selecto_linearlayout = (LinearLayout)getActivity().findViewById(R.id.Product_selecto_linearlayout);
		
		// Hidden by default; getCustomName may show it, and getSize may hide it again because it
		// runs afterwards.
		_selecto_linearlayout.setVisibility(LinearLayout.GONE);
		
		_price_linearlayout = (LinearLayout)getActivity().findViewById(R.id.restore_price_linearlayout);
		_price_linearlayout.setClickable(true);
		
		_detail_More = (TextView) getActivity().findViewById(R.id.restore_detail_More);
	}
	/**
	 * 转义SQL字符串中的单引号
	 */
	private static String escapeSql(String value) {
		// Doubles each single quote so the value stays inside the quoted SQL literal, for example
		// O'Neil becomes O''Neil.
		return value == null ? null : value.replace("'", "''");
	}
	/**
	 * 执行设置方法
	 * @param prodcode
	 */
	public void SearAllData(String prodcode){
		// The quantity query also fills the product name and hides rows whose quantity is zero.
		SearDT_Warehouse(prodcode);//"总量  展柜  在途 后台"数量
		
		captureOrderDetail(prodcode);//销量
		
		// Must run before getMember and countAll, which both parse the sell price text this step
		// writes.
		getSellprice(prodcode);//销售价
		
		countTackMoney(prodcode);//库存费用
		
		this._prodcode.setText(prodcode);
		
		// Must run before countAll, which parses the "￥" cost text written here.
		getPrice( prodcode);//成本价
		getCustomName();
		getSize(prodcode);
		getCountFee(prodcode);//统计费用
		getMember();//会员价
		// Runs last so that both price texts are already filled in.
		countAll();//计算毛利率和毛利
	}
	/**
	 * 统计库存费用
	 * @param prodcode
	 */
	private void countTackMoney(String prodcode){
		// Stock value is the sum over warehouse rows of the three quantities times the buy price;
		// for example, (3+2+0)×4.00 gives 20.00. Grouping by product gives at most one row, so if
		// nothing matches the fee text stays unchanged.
		String sql ="  select sum((wh_reserve+wh_freserve+wh_rreserve)*wh_buyprice) as total from DT_Warehouse where  wh_prodcode='"
			+escapeSql(prodcode)+"' group by wh_prodcode";
		Cursor cursor =getDh().Select(sql);
		while(cursor.moveToNext()) {
			// The else branch applies only when the result has no total column at all.
			if(cursor.getColumnIndex("total")!=-1){
				_fee.setText("￥"+doublenumber.format(cursor.getDouble(cursor .getColumnIndex("total"))));
			}else{
				_fee.setText("0");
			}
		}
		if (cursor != null) {
			cursor.close();
		}
	}
	/**
	 * 计算毛利和毛利率
	 *
	 */
	public void countAll(){
		
		// The sell text is either "￥x.xx" or "未定价", as written by getSellprice.
		String sell = _sell_price.getText().toString().trim();//销售价
		Log.d("销售价", sell);
		double price = 0;
		if(!_purchase_price.getText().toString().equals("")){
			// substring(1) removes the leading currency sign, so "￥12.50" becomes 12.5; an empty
			// cost text leaves the cost at 0.
			String cost = _purchase_price.getText().toString().substring(1);//成本价
			price = Double.valueOf(cost);
		}
		if(sell.equals("未定价")){
			_grossmargin.setText("0");
			_grossmarginpercent.setText("0");
		}else{
			// Worked example: with sell "￥20.00" and cost "￥12.50", the margin is 7.50, the rate
			// is 0.375, and the int cast truncates 37.5 to 37, which shows "37%".
			double num = Double.valueOf(sell.substring(1))-price;//毛利
			_grossmargin.setText("￥"+doublenumber.format(num));
			double marginRate = num/Double.valueOf(sell.substring(1));//毛利率
			int marginPercent = (int) (marginRate*100);
			_grossmarginpercent.setText(marginPercent +"%");
		}
	}
	/**
	 * 获取该商品的销售价格
	 */
	private void getSellprice(String prodcode){
		//查找该商品的销售价格
		String sql = "select (pd_sellprice*pd_discount) as  allsellprice,pd_sellprice,pd_discount from DT_ProductDetail where pd_prodcode='"
			+escapeSql(prodcode)+"' group by pd_prodcode";
		// The discounted price is list price times discount, for example 20.00×0.8 gives "￥16.00",
		// and the undiscounted list price goes to _purchase_pricing.
		Cursor cursor = getDh().Select(sql);
		while(cursor.moveToNext()){
			if(cursor.getColumnIndex("allsellprice")!=-1){
				_sell_price.setText("￥"+doublenumber.format(cursor.getDouble(cursor.getColumnIndex("allsellprice"))));
				// A zero price is caught by comparing the formatted text, since 0 always formats
				// as "￥0.00".
				if(_sell_price.getText().toString().equals("￥0.00")){//如果销售价格是0,就显示未定价
					_sell_price.setText("未定价");
				}
				if(cursor.getColumnIndex("pd_sellprice")!=-1){
					_purchase_pricing.setText(doublenumber.format(cursor.getDouble(cursor.getColumnIndex("pd_sellprice"))));
					if(_purchase_pricing.getText().toString().equals("0.00")){
						_purchase_pricing.setText("未定价");
					}
				}
				if(cursor.getColumnIndex("pd_discount")!=-1){
					_purchase_discount.setText(cursor.getString(cursor.getColumnIndex("pd_discount")));
					// The discount is shown as stored, except that a stored "1" is widened to
					// "1.00".
					if(_purchase_discount.getText().toString().equals("1")){
						_purchase_discount.setText("1.00");
					}
				}
			}
		}
		// With no product detail row the sell price reads "未定价", and pricing and discount keep
		// their previous text.
		if(cursor.getCount()==0){
			_sell_price.setText("未定价");
		}
		if (cursor != null) {
			cursor.close();
		}
	}
	/**
	 * 獲取會員價
	 */
	public void getMember() {
		//从会员表中查找相关信息
		String sql = "select * from DT_MemberDiscount";
		// Each row's md_item column holds JSON of the form [[id, discount, name], ...], and the
		// list is rebuilt for every row.
		Cursor cursor = getDh().Select(sql);
		ArrayList<HashMap<String, String>> arrayList = null;
		while(cursor.moveToNext()){
			if(cursor.getColumnIndex("md_item")!=-1){
				String mdItem = cursor.getString(cursor.getColumnIndex("md_item"));
				try{
					arrayList = new ArrayList<HashMap<String, String>>();
					JSONArray objarray = new JSONArray(mdItem);
					for(int i = 0;i<objarray.length();i++){
						HashMap<String, String> map = new HashMap<String, String>();
						JSONArray memberArray = objarray.getJSONArray(i);
						// The inner loop adds the same map once per element of the entry, so with
						// three-element entries entry k fills list indexes 3k to 3k+2. This is why
						// indexes 0, 3 and 6 pick the first, second and third member levels.
						for(int j = 0;j<memberArray.length();j++){
							String id = memberArray.getString(0);
							map.put("id", id);
							String discount = memberArray.getString(1);
							map.put("discount", discount);
							String memberName = memberArray.getString(2);
							map.put("memberName", memberName);
							arrayList.add(map);
						}
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
				
				if (arrayList != null && arrayList.size() > 0) {
					
					for (int i = 0; i < arrayList.size(); i++) {
						// When unpriced, each level shows its name with "￥   ---"; indexes 0 and 3
						// fill the first two levels, and every other index writes level three from
						// list index 6.
						if(_sell_price.getText().toString().equals("未定价")){
							if(i==0){
								_purchase_member0.setText(arrayList.get(0).get("memberName").toString());
								_price_member0_price.setText("￥   ---");
							}else if(i==3){
								_purchase_member1.setText(arrayList.get(3).get("memberName").toString());
								_price_member0_price1.setText("￥   ---");
							}else{
								_purchase_member2.setText(arrayList.get(6).get("memberName").toString());
								_price_member0_price2.setText("￥   ---");
							}
						}else {
							
							// Worked example: member price is discount times sell price, so 0.9 ×
							// 16.00 gives "￥ 14.40", with a space after the sign unlike the other
							// price texts.
							double memberPrice = Double.valueOf(arrayList.get(i).get("discount")) * Double.valueOf(_sell_price.getText().toString().substring(1));
							if(i==0){
								_purchase_member0.setText(arrayList.get(0).get("memberName").toString());
								_price_member0_price.setText("￥ "+doublenumber.format(memberPrice));
							}else if(i==3){
								_purchase_member1.setText(arrayList.get(3).get("memberName").toString());
								_price_member0_price1.setText("￥ "+doublenumber.format(memberPrice));
							}else {
								_purchase_member2.setText(arrayList.get(6).get("memberName").toString());
								_price_member0_price2.setText("￥ "+doublenumber.format(memberPrice));
							}
						}
					}
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}
	}
	/**
	 * 累计销售额和累计毛利
	 * @param prodcode
	 */
	public void getCountFee(String prodcode){
		// Over order lines with sd_state 200 on orders of type 0 or 1, total sums (paid minus
		// cost) times amount and fees sums paid times amount. For example, one line paid 10, cost
		// 6, amount 3 gives total 12 and fees 30.
		String sql = "select sum((sd_paidprice-sd_costprice)*sd_sellamount) as total,"
				+ "sum(sd_paidprice*sd_sellamount) as fees "
				+ " from DT_ProductSellOrderDetail inner join DT_ProductSellOrder on sd_orderid = so_orderid"
				+ " where sd_prodcode ='"+escapeSql(prodcode)+"' and  sd_state =200 and so_ordertype in(0,1)";
		Cursor cursor = getDh().Select(sql);
		
		while(cursor.moveToNext()) {
			
			if(cursor.getColumnIndex("total")!=-1){
				_count_grossmargin.setText("￥"+doublenumber.format(cursor.getDouble(cursor .getColumnIndex("total"))));
			}
			
			if(cursor.getColumnIndex("fees")!=-1){
				_count_fee.setText("￥"+doublenumber.format(cursor.getDouble(cursor .getColumnIndex("fees"))));
			}
		}
		// An aggregate without GROUP BY returns one row even when nothing matches, so this branch
		// runs only when the query yields no row at all.
		if(cursor.getCount()==0){
			_count_grossmargin.setText("0");
			_count_fee.setText("0");
		}
		cursor.close();
	}
	/**
	 * 执行计算销量
	 * @param prodcode
	 */
	private void captureOrderDetail(String prodcode){
		// Joins order lines to their orders through the WHERE condition sd_orderid = so_orderid,
		// using the same filters as getCountFee.
		String sql = "select sd_prodcode,sd_sellamount,so_ordertype from DT_ProductSellOrderDetail,DT_ProductSellOrder "
				+ "where sd_prodcode= '"+escapeSql(prodcode)+"' and sd_state =200 and so_ordertype in(0,1) and sd_orderid = so_orderid";
		Cursor cursor =getDh().Select(sql);
		int saleNumber = 0;
		while(cursor.moveToNext()){
			if(cursor.getColumnIndex("sd_sellamount")!=-1){
				 // The compound assignment truncates each step to int: amounts 2.5 and 2.5 give
				 // 0+2.5→2, then 2+2.5→4.
				 saleNumber += cursor.getDouble(cursor.getColumnIndex("sd_sellamount"));
			}
		}
		_sale.setText(saleNumber+"");
		if(cursor.getCount()==0||_sale.getText().toString().equals(null)||_sale.getText().toString().equals("")){
			_sale.setText("0");
		}
		if (cursor != null) {
			cursor.close();
		}
	}
	/**
	 * 获取该商品的成本价
	 * 判断该商品如果有两个以上的成本价，显示更多
	 */
	public void getPrice(String prodcode){
		// Returns one row per distinct buy price among rows whose combined stock is not negative.
		String sql = "select wh_buyno,wh_buyprice from DT_Warehouse where wh_prodcode='"+escapeSql(prodcode)
				+"' and (wh_reserve+wh_freserve+wh_rreserve)>=0 group by wh_buyprice order by wh_addtime desc";
		Cursor cursor =getDh().Select(sql);
		
		while(cursor.moveToNext()){
			if(cursor.getColumnIndex("wh_buyprice")!=-1){
				_purchase_price.setText("￥"+doublenumber.format(cursor.getDouble(cursor.getColumnIndex("wh_buyprice"))));
				// Only the first row is shown; the loop stops at once.
				break;
			}
		}
		
		// With more than one distinct price, the cost turns red, the "more" label appears, and the
		// price row gets the listener that opens RestoreDetailsMore.
		if(cursor.getCount()>1){//获取到的总量大于1，就显示更多
			_purchase_price.setTextColor(getResources().getColor(R.color.Login_red));
			_detail_More.setVisibility(View.VISIBLE);
			_price_linearlayout.setClickable(true);
			_price_linearlayout.setOnClickListener(new _clicks());
			
		}
		if (cursor != null) {
			cursor.close();
		}
	}
	/**
	 * 获取该商品的总数量
	 * @param prodcode
	 */
	public void SearDT_Warehouse(String prodcode){
		// Grouping by product gives one row with per-column sums and a combined total.
		String sql = "select wh_prodcode,wh_buyprice,wh_prodname,sum(wh_reserve) as wh_reserve,sum(wh_freserve) as wh_freserve,sum(wh_rreserve) as wh_rreserve,sum(wh_reserve+wh_freserve+wh_rreserve) as total "
			+"from DT_Warehouse where wh_prodcode='"+escapeSql(prodcode)+"' group by wh_prodcode";
		Cursor cursor =getDh().Select(sql);
		
		while(cursor.moveToNext()) {
			
			//设置商品名称
			if(cursor.getColumnIndex("wh_prodname")!=-1){
				_prodname.setText(cursor.getString(cursor.getColumnIndex("wh_prodname")));
			}
			
			if(cursor.getColumnIndex("wh_freserve")!=-1){//展示量
				_count_storefront.setText(cursor.getString(cursor.getColumnIndex("wh_freserve")));
				
				// A freserve sum of "0" hides _wh_re_linearlayout; the next two checks hide
				// _wh_fr_linearlayout and _wh_rr_linearlayout for the reserve and rreserve sums.
				if(_count_storefront.getText().toString().equals("0")){//如果为0，隐藏Layout
					_wh_re_linearlayout.setVisibility(LinearLayout.GONE);
				}
			}
			
			if(cursor.getColumnIndex("wh_reserve")!=-1){//后台量
				_count_backstage.setText(cursor.getString(cursor.getColumnIndex("wh_reserve")));
				if(_count_backstage.getText().toString().equals("0")){//如果为0，隐藏Layout
					_wh_fr_linearlayout.setVisibility(LinearLayout.GONE);
				}
			}
			if(cursor.getColumnIndex("wh_rreserve")!=-1){//在途量
				_count_purchase.setText(cursor.getString(cursor.getColumnIndex("wh_rreserve")));
				if(_count_purchase.getText().toString().equals("0")){//如果为0，隐藏Layout
					_wh_rr_linearlayout.setVisibility(LinearLayout.GONE);
				}
			}
			// 设置总量
			if(cursor.getColumnIndex("total")!=-1){
				_count_num.setText(cursor.getString(cursor.getColumnIndex("total")));
			}
		}
		if (cursor != null) {
			cursor.close();
		}
	}
	/**
	 * 获取自定义属性名
	 */
	public void getCustomName(){
		
		// Reads barcode rules with br_check 1 and br_key 4; the last row read decides whether the
		// custom row is visible.
		String sql = "select br_check,br_name from DT_BarcodeRule where br_check = 1 and br_key = 4";
		Cursor cursor = getDh().Select(sql);
		while(cursor.moveToNext()){
			// A non-empty br_name becomes the custom attribute label and shows the custom row.
			if(cursor.getColumnIndex("br_name")!=-1 && !cursor.getString(cursor.getColumnIndex("br_name")).equals("")){
				_customName.setText(cursor.getString(cursor.getColumnIndex("br_name")));
				_selecto_linearlayout.setVisibility(LinearLayout.VISIBLE);
			}else {
				_selecto_linearlayout.setVisibility(LinearLayout.GONE);
			}
		}
		if(cursor.getColumnCount()==0){
			_selecto_linearlayout.setVisibility(LinearLayout.GONE);
		}
		if (cursor != null) {
			cursor.close();
		}
		if(getDh () != null){
			// Calls DatabaseManager.dbDestory after the query; later steps obtain the helper again
			// through getDh().
			DatabaseManager.dbDestory();//销毁实例对象
		}
	}
	/**
	 * 获得规格
	 * 
	 * @param prodcode
	 */
	private void getSize(String prodcode) {
		
		// Grouping by product returns a single barcode row with the style, color, size and custom
		// names.
		String sql = "select bc_namestyle,bc_namecolor,bc_namesize,bc_nameone "
				+"from DT_Barcodes where bc_prodcode = '"+escapeSql(prodcode)+"' group by bc_prodcode";
		Cursor cursor =getDh().Select(sql);
		while(cursor.moveToNext()) {
			if(cursor.getColumnIndex("bc_nameone")!=-1
					&& !cursor.getString(cursor.getColumnIndex("bc_nameone")).equals("")){
				_custom.setText(cursor.getString(cursor.getColumnIndex("bc_nameone")));
			}else {
				_custom.setVisibility(View.INVISIBLE);
			}
			
			if(cursor.getColumnIndex("bc_namecolor")!=-1
					&& !cursor.getString(cursor.getColumnIndex("bc_namecolor")).equals("")){
				_color.setText(cursor.getString(cursor.getColumnIndex("bc_namecolor")));
			}else {
				_color.setVisibility(View.INVISIBLE);
			}
			
			if(cursor.getColumnIndex("bc_namesize")!=-1
					&& !cursor.getString(cursor.getColumnIndex("bc_namesize")).equals("")){
				_size.setText(cursor.getString(cursor.getColumnIndex("bc_namesize")));
			}else {
				_size.setVisibility(View.INVISIBLE);
			}
			// When custom, color and size are all hidden, the attribute and custom rows are hidden
			// too, overriding what getCustomName set.
			if(_size.getVisibility()==View.INVISIBLE&&_color.getVisibility()==View.INVISIBLE&&_custom.getVisibility()==View.INVISIBLE){
				_attributes_linearlayout.setVisibility(View.INVISIBLE);
				_selecto_linearlayout.setVisibility(LinearLayout.GONE);
			}
		}
		// With no barcode row at all, every attribute view and the custom row are hidden.
		if(cursor.getCount()==0){
			_attributes_linearlayout.setVisibility(View.INVISIBLE);
			_color.setVisibility(View.INVISIBLE);
			_custom.setVisibility(View.INVISIBLE);
			_size.setVisibility(View.INVISIBLE);
			_selecto_linearlayout.setVisibility(LinearLayout.GONE);
		}
		if (cursor != null) {
			cursor.close();
		}
		if(getDh () != null){
			DatabaseManager.dbDestory();//销毁实例对象
		}
	}
	//点击事件
	private class _clicks implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.restore_price_linearlayout:
				Fragment frag = null;
				Bundle args = new Bundle();
				// frag is passed as null; addType builds or looks up its own fragment.
				addType(frag, args);
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Reuses a RestoreDetailsMore fragment already held by the activity, which keeps its earlier
	 * arguments. Otherwise it creates one with the class keys, the product code and the shown cost
	 * text, and then shows it.
	 */
	private void addType(Fragment frag, Bundle args) {
		Fragment fr = null;
		if (((WindowActivity) getActivity()).hasFragment("RestoreDetailsMore")) {
			fr = ((WindowActivity) getActivity())
					.getFragment("RestoreDetailsMore");
		} else {
			args.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY",
					"RestoreDetails");
			args.putString(
					"com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY",
					"RestoreDetailsMore");
			args.putString("prodcode", prodcode);
			args.putString("price", _purchase_price.getText().toString());
			fr = new RestoreDetailsMore();
			fr.setArguments(args);
		}
		((WindowActivity) getActivity()).showFragment(fr, false);
	}
	
	@Override
	public void onBackClick() {
		// Both back and finish close the hosting activity.
		getActivity().finish();
	}
	@Override
	public void onConfirmClick() {
		
	}
	@Override
	public void onFinishClick() {
		getActivity().finish();
	}
	@Override
	public void onCloseClick() {
		
	}
	@Override
	public void setResults(Bundle bundle) {
		
	}
	@Override
	public void onTitle() {
		
	}
	@Override
	public String getClassName() {
		
		// Matches the CLASS_KEY value that addType passes to RestoreDetailsMore.
		return "RestoreDetails";
	}
}
