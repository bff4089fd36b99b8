/*
 * Base class for report screens that loads one report's rows on a background thread and hands them
 * to the subclass on the UI thread. The subclass's ClassName() result picks the branch. Some
 * branches read straight through StatisticsList. The others check when a local table was last
 * refreshed, call DownLoadDatas when needed, and then query that local table for a date range. The
 * range comes from the begin-date field, from the range stored by submitClick, or from today.
 * onActivityCreated binds the begin-date field before the first load, and every load ends with
 * OnDataRequest on the UI thread.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.os.Bundle;
import android.widget.EditText;

import com.solritro.food.R;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.NetworkUtils;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.DownLoadDatas;
import com.solritro.food.pages.lib.StatisticsList;
import com.solritro.food.pages.sql.TableConfig;
import com.solritro.food.pages.sql.TotalAdvanceSale;
import com.solritro.food.pages.sql.TotalAllot;
import com.solritro.food.pages.sql.TotalBatch;
import com.solritro.food.pages.sql.TotalPrepare;
import com.solritro.food.pages.sql.TotalProduct;
import com.solritro.food.pages.sql.TotalReturn;
import com.solritro.food.pages.sql.TotalSale;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * A subclass must also implement OnReportDatas, because the result callback casts this fragment to
 * that type. Its ClassName() must return one of the names tested in mThread.run; any other name
 * delivers a null list.
 */
public abstract class ReportDataRequest extends BasicFragment implements ReportTop.OnReportTopSelectedListener, ReportFilterDateTop.OnReportTopTimeSelectedListener{
	
	/**
	 * Both stay empty until submitClick stores a chosen range. An empty value makes getBegTime and
	 * getNowTime fall back to the text field or to the current time.
	 */
	protected String vBegTime = "";
	protected String vEndTime = "";
	/**
	 * Set by submitClick. It makes getNowTime end at a month boundary and passes 2 instead of 0 to
	 * the employee-sale query.
	 */
	protected boolean isMonth = false;
	
	/**
	 * Bound in initEditView. getStartTimes(true) reads it, so it must be set before any load that
	 * uses that path.
	 */
	private EditText vStartTime;
	
	/**
	 * 月里面的第一天
	 */
	private final String DayFirst = "-01";
	
	/**
	 * Read from ClassName() once and copied into each mThread, so the branch taken does not change
	 * for the fragment's life.
	 */
	private String classNames;
	
	protected String MoneyS = "￥ ";

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Must be set before downloadData, since the thread picks its branch from this value.
		classNames = ClassName();
		
		// Runs before downloadData because several branches read the begin-date field on the
		// worker thread.
		initEditView();
		
		// Only registers this fragment as the time listener; the returned object is not kept in a
		// field.
		ReportFilterDateTop RDT = new ReportFilterDateTop(getActivity());
		RDT.setListener(this);
		
		downloadData();
	}
	
	/**
	 * 初始化EdditView
	 */
	protected void initEditView(){
		vStartTime = (EditText)getActivity().findViewById(R.id.report_check_begin);
	}
	
	/**
	 * 获取开始日期
	 * 若为true，则取输入框中的日期，否则按照七天前的日期计算
	 * @return 开始日期
	 */
	@SuppressLint("SimpleDateFormat") 
	private String getStartTimes(boolean isPOST){
		String beginTime = "";
		// Uses whatever the user typed, trimmed. An empty field gives an empty begin date.
		if(isPOST) beginTime = vStartTime.getText().toString().trim();
		else{
			Calendar c = Calendar.getInstance();
			// Going back six days gives a seven-day window that includes today, so on day 10 of a
			// month the start is day 4.
			c.add(Calendar.DAY_OF_MONTH, -6);
			
			Date date = c.getTime();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			
			beginTime = format.format(date);
		}
		
		return beginTime;
	}
	
	
	/**
	 * @return 当前日期的默认起始时间
	 */
	public String getDefaultBegTime(){
		String todayStr = Function.getDateTime(1,null);
		// Keeps the first seven characters and appends DayFirst. For a date in the yyyy-MM-dd
		// form, this gives the first day of the same month.
		return todayStr.substring(0,7)+DayFirst;
	}
	
	
	/**
	 * @return 当前日期的默认结束日期
	 */
	public String getDefaultEndTime(){
		return Function.getDateTime(1,null);
	}

	@Override
	public void onTypeSelected(int type) {
	}

	@Override
	public void onStartTimeSelected() {
		// Picking a start time reloads at once with a new thread, the same as downloadData.
		new mThread(classNames).start();
	}

	@Override
	public void onEndTimeSelected() {
	}

	@Override
	public void onYearSelected() {
	}

	@Override
	public void onMonthSelected() {
	}

	public void onError(String mesg) {
		showTips(mesg);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Only asks the runtime to collect garbage after the view is gone; collection is not
		// guaranteed.
		System.gc();
	}

	@Override
	public void submitClick(boolean isMonthType, String beg, String end) {
		// The range and the mode are stored before the thread starts, so the worker reads the new
		// values.
		vBegTime = beg;
		vEndTime = end;
		isMonth = isMonthType;
		downloadData();
	}
	
	/**
	 * 下载数据
	 */
	public void downloadData(){
		// Each call starts a separate thread. Several loads can run at once, and each delivers its
		// own result.
		new mThread(classNames).start();
	}
	
	/**
	 * 将时间份进行+1天操作
	 * @param endtime
	 */
	private String dayAddOne(String endtime){
		 // This moves the date one day forward. For example, a month's last day becomes the next
		 // month's first day, so the end date passed to the queries lies one day past the chosen
		 // range. If the text does not parse, it is returned unchanged.
		 Calendar calendar = new GregorianCalendar();
		 SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

		 try {
			Date dayend = df.parse(endtime);
			calendar.setTime(dayend);
			calendar.add(Calendar.DATE, 1);
			endtime = df.format(calendar.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
			logE("cff","解析日期异常!!!");
		}
		
		return endtime;
	}
	
	/**
	 * Worker that fills data for one report name and then posts it to the UI thread. It reads the
	 * fragment's range fields and the begin-date field while it runs.
	 */
	private class mThread extends Thread{
		
		/**
		 * 类名
		 */
		private String className;
		
		/**
		 * 数据库查询出来的数据
		 */
		private List<ContentValues> data;
		
		/**
		 * DownLoad类
		 */
		private DownLoadDatas datas;
		
		/**
		 * 结果集类
		 */
		private DownLoadDatas.ResultClass rc;
		
		public mThread(String className) {
			this.className = className;
		}
		
		private String getNowTime(){
			// A range chosen in the date filter ends after its last day; in month mode after its
			// last month (the day dates compare as text, and "-32" follows any day of the month).
			if(!vEndTime.equals("")) return isMonth ? vEndTime.substring(0, 7) + "-32" : dayAddOne(vEndTime);
			// With no chosen range, the upper bound is the current date-time text, the same text
			// compleToTime parses with the full date-time pattern.
			return Function.getDateTime(0, null);
		}
		
		private String getBegTime(){
			// A chosen range wins. Otherwise the begin-date text field is used.
			return vBegTime.equals("") ? getStartTimes(true) : vBegTime;
		}
		
		@SuppressLint("SimpleDateFormat")
		private long compleToTime(String freshTime){
			String now = Function.getDateTime(0, null);
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			Date olds = null,nows = null;
			
			try {
				olds = format.parse(freshTime);
				nows = format.parse(now);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			// The millisecond gap is divided by 86,400,000 and truncated to whole days. A refresh
			// 23 hours ago gives 0, and 25 hours ago gives 1.
			long day = (nows.getTime() - olds.getTime())/(24*60*60*1000);
			return day;
			
		}
		

		@Override
		public void run() {
			super.run();
			
			// The fragment may already be destroyed when the thread starts; if it is, no work is
			// done and no callback is made.
			if(!isDestroy){
				//网络状态
				NetworkUtils.isConnectInternet(getActivity());
				
				String freshTime = null;
				
				if (className.equals("ChainReportSaleData")){	// 交易数据--总销售
					
					StatisticsList stati = new StatisticsList(getActivity());
					
					// The chain branches use a fixed seven-day window from getStartTimes(false)
					// and ignore any chosen range. The shop comes from Staff.SELECT_SHOP_ID.
					data = stati.getList("DT_TotalSale", getStartTimes(false), UserAuth.getLoginInfo().getInt("merchantid"), Staff.SELECT_SHOP_ID);
					
				}else if (className.equals("ChainReportReturnData")){	// 交易数据--总退货
					
					StatisticsList stati = new StatisticsList(getActivity());
					
					data = stati.getList("DT_TotalReturn", getStartTimes(false), UserAuth.getLoginInfo().getInt("merchantid"), Staff.SELECT_SHOP_ID);
					
				}else if (className.equals("ChainReportTotalProduct")){	// 交易数据--商品销售额
					
					StatisticsList stati = new StatisticsList(getActivity());
					
					data = stati.getList("DT_TotalProduct", getStartTimes(false), UserAuth.getLoginInfo().getInt("merchantid"), Staff.SELECT_SHOP_ID);
					
				}else if (className.equals("ChainReportTotalBatch")){	// 交易数据--批发额
					
					StatisticsList stati = new StatisticsList(getActivity());
					
					data = stati.getList("DT_TotalBatch", getStartTimes(false), UserAuth.getLoginInfo().getInt("merchantid"), Staff.SELECT_SHOP_ID);
					
				}else if (className.equals("ChainReportTotalAdvanceSale")){	// 交易数据--预售额
					
					StatisticsList stati = new StatisticsList(getActivity());
					
					data = stati.getList("DT_TotalAdvanceSale", getStartTimes(false), UserAuth.getLoginInfo().getInt("merchantid"), Staff.SELECT_SHOP_ID);
					
				}else if (className.equals("ChainReportTotalExchange")){	// 交易数据--员工销售额
					
					StatisticsList stati = new StatisticsList(getActivity());
					
					// With no chosen range this reads from the first of the current month through
					// today. dayAddOne makes the end exclusive, one day past today.
					if(vBegTime.equals("") && vEndTime.equals("")){
						//默认按照月读取
						data =  stati.getList("DT_TotalEmployeeSale", getDefaultBegTime(), dayAddOne(getDefaultEndTime()), 0,
								 0, UserAuth.getLoginInfo().getInt("merchantid"), Staff.SELECT_SHOP_ID);
					}else{
						//当月份选择时，则按照月读取
						if(isMonth){
							data =  stati.getList("DT_TotalEmployeeSale", vBegTime, dayAddOne(vEndTime), 0,
									 2, UserAuth.getLoginInfo().getInt("merchantid"), Staff.SELECT_SHOP_ID);
						}else{
							//否则按照日期
							data =  stati.getList("DT_TotalEmployeeSale", vBegTime, dayAddOne(vEndTime), 0,
									 0, UserAuth.getLoginInfo().getInt("merchantid"), Staff.SELECT_SHOP_ID);
						}//endIf
					}
					
					// Rows are ordered by es_totalprice, largest first. BigDecimal compares the
					// values as numbers rather than as text.
					Collections.sort(data, new Comparator<ContentValues>(){
						@Override
						public int compare(ContentValues lhs, ContentValues rhs) {
							BigDecimal lhsPrice = new BigDecimal(lhs.getAsString("es_totalprice"));
							BigDecimal rhsPrice = new BigDecimal(rhs.getAsString("es_totalprice"));
							// Returns -1 when the left row is larger, so "10" sorts before "9.5"
							// even though "9.5" is greater as text.
							return lhsPrice.compareTo(rhsPrice) > 0 ? -1 : lhsPrice.compareTo(rhsPrice) < 0 ? 1 : 0;
						}
					});
					
				}else if (className.equals("ChainReportTotalPrepare")){	// 库存数据--进货额
					
					StatisticsList stati = new StatisticsList(getActivity());
					
					data = stati.getList("DT_TotalPrepare", getStartTimes(false), UserAuth.getLoginInfo().getInt("merchantid"), Staff.SELECT_SHOP_ID);
					
				}else if (className.equals("ChainReportTotalAllot")){	// 库存数据--调拨额
					
					StatisticsList stati = new StatisticsList(getActivity());
					
					data = stati.getList("DT_TotalAllot", getStartTimes(false), UserAuth.getLoginInfo().getInt("merchantid"), Staff.SELECT_SHOP_ID);
					
				} else if (className.equals("ReportTotalSale")){	// 交易数据--总销售
					
					datas = new DownLoadDatas(getActivity());
					
					DatabaseHelper dh = getDh();
					
					// freshTime stays null when the table has no config entry. That forces a
					// download before the local query.
					if(TableConfig.isTableName("DT_TotalSale",dh.getDb())){
						List<ContentValues> list = TableConfig.queryTableAll(dh.getDb(),
								"DT_TotalSale");
						
						// Only the first config row is read for the table's last refresh time.
						freshTime = list.get(0).getAsString("tc_freshtime");
					}//endIf
					
					dbDestory(dh);
					
					// A null refresh time downloads with null passed as the time and then queries
					// the local table.
					if(freshTime ==  null){
						rc = datas.downTotalSale("com.solritro.food.pages.lib.DownLoadData.ACTION_DT_TOTALSALE",
								freshTime);
						
						DatabaseHelper dhS = getDh();
						
						// This report's start comes from the text field, not from getBegTime, so a
						// range chosen through submitClick does not change the begin date here.
						data = TotalSale.query(dhS.getDb(), getStartTimes(true), getNowTime());
						
						dbDestory(dhS);
					}else{
						if(!freshTime.equals("")){
							// Data is downloaded again only after at least one whole day since the
							// last refresh. Otherwise the local table is queried as it is. An
							// empty refresh time skips both, and data stays null.
							if(compleToTime(freshTime) >= 1 ){
								rc = datas.downTotalSale("com.solritro.food.pages.lib.DownLoadData.ACTION_DT_TOTALSALE",
										freshTime);
							}//endIf
							
							DatabaseHelper dhS = getDh();
							
							data = TotalSale.query(dhS.getDb(), getStartTimes(true), getNowTime());
							
							dbDestory(dhS);
						}//endIf
					}//endIf
					
				}else if (className.equals("ReportReturnData")){	// 交易数据--总退货
					
					datas = new DownLoadDatas(getActivity());
					
					DatabaseHelper dh = getDh();
					
					if(TableConfig.isTableName("DT_TotalReturn",dh.getDb())){
						List<ContentValues> list = TableConfig.queryTableAll(dh.getDb(),
								"DT_TotalReturn");
						
						freshTime = list.get(0).getAsString("tc_freshtime");
					}//endIf
					
					dbDestory(dh);
					
					if(freshTime ==  null){
						rc = datas.downTotalReturn("com.solritro.food.pages.lib.DownLoadData.ACTION_DT_TOTALRETURN",
								freshTime);
						
						DatabaseHelper dhS = getDh();
						
						// The returns report starts at getBegTime, so a chosen range overrides the
						// text field.
						data = TotalReturn.query(dhS.getDb(), getBegTime(), getNowTime());
						
						dbDestory(dhS);
					}else{
						if(!freshTime.equals("")){
							if(compleToTime(freshTime) >= 1 ){
								rc = datas.downTotalReturn("com.solritro.food.pages.lib.DownLoadData.ACTION_DT_TOTALRETURN",
										freshTime);
							}//endIf
							
							DatabaseHelper dhS = getDh();
							
							data = TotalReturn.query(dhS.getDb(), getBegTime(), getNowTime());
							
							dbDestory(dhS);
						}//endIf
					}//endIf
					
				}else if (className.equals("ReportTotalProduct")){	// 交易数据--商品销售额
					
					datas = new DownLoadDatas(getActivity());
					
					DatabaseHelper dh = getDh();
					
					if(TableConfig.isTableName("DT_TotalProduct",dh.getDb())){
						List<ContentValues> list = TableConfig.queryTableAll(dh.getDb(),
								"DT_TotalProduct");
						
						freshTime = list.get(0).getAsString("tc_freshtime");
					}//endIf
					
					dbDestory(dh);
					
					if(freshTime ==  null){
						rc = datas.downTotalProduct("com.solritro.food.pages.lib.DownLoadData.ACTION_DT_TOTALPRODUCT",
								freshTime);
						
						DatabaseHelper dhS = getDh();
						
						data = TotalProduct.query(dhS.getDb(), getStartTimes(true), getNowTime());
						
						dbDestory(dhS);
					}else{
						if(!freshTime.equals("")){
							if(compleToTime(freshTime) >= 1 ){
								rc = datas.downTotalProduct("com.solritro.food.pages.lib.DownLoadData.ACTION_DT_TOTALPRODUCT",
										freshTime);
							}//endIf
							
							DatabaseHelper dhS = getDh();
							
							data = TotalProduct.query(dhS.getDb(), getStartTimes(true), getNowTime());
							
							dbDestory(dhS);
						}//endIf
					}//endIf
					
				}else if (className.equals("ReportTotalBatch")){	// 交易数据--批发额
					
					datas = new DownLoadDatas(getActivity());
					
					DatabaseHelper dh = getDh();
					
					if(TableConfig.isTableName("DT_TotalBatch",dh.getDb())){
						List<ContentValues> list = TableConfig.queryTableAll(dh.getDb(),
								"DT_TotalBatch");
						
						freshTime = list.get(0).getAsString("tc_freshtime");
					}//endIf
					
					dbDestory(dh);
					
					if(freshTime ==  null){
						rc = datas.downTotalBatch("com.solritro.food.pages.lib.DownLoadData.ACTION_DT_TOTALBATCH",
								freshTime);
						
						DatabaseHelper dhS = getDh();
						
						data = TotalBatch.query(dhS.getDb(), getBegTime(), getNowTime());
						
						dbDestory(dhS);
					}else{
						if(!freshTime.equals("")){
							if(compleToTime(freshTime) >= 1 ){
								rc = datas.downTotalBatch("com.solritro.food.pages.lib.DownLoadData.ACTION_DT_TOTALBATCH",
										freshTime);
							}//endIf
							
							DatabaseHelper dhS = getDh();
							
							data = TotalBatch.query(dhS.getDb(), getBegTime(), getNowTime());
							
							dbDestory(dhS);
						}//endIf
					}//endIf
					
				}else if (className.equals("ReportTotalAdvanceSale")){	// 交易数据--预售额
					
					datas = new DownLoadDatas(getActivity());
					
					DatabaseHelper dh = getDh();
					
					if(TableConfig.isTableName("DT_TotalAdvanceSale",dh.getDb())){
						List<ContentValues> list = TableConfig.queryTableAll(dh.getDb(),
								"DT_TotalAdvanceSale");
						
						freshTime = list.get(0).getAsString("tc_freshtime");
					}//endIf
					
					dbDestory(dh);
					
					if(freshTime ==  null){
						rc = datas.downTotalAdvanceSale("com.solritro.food.pages.lib.DownLoadData.ACTION_DT_TOTALADVANCESALE",
								freshTime);
						
						DatabaseHelper dhS = getDh();
						
						data = TotalAdvanceSale.query(dhS.getDb(), getStartTimes(true), getNowTime());
						
						dbDestory(dhS);
					}else{
						if(!freshTime.equals("")){
							if(compleToTime(freshTime) >= 1 ){
								rc = datas.downTotalAdvanceSale("com.solritro.food.pages.lib.DownLoadData.ACTION_DT_TOTALADVANCESALE",
										freshTime);
							}//endIf
							
							DatabaseHelper dhS = getDh();
							
							data = TotalAdvanceSale.query(dhS.getDb(), getStartTimes(true), getNowTime());
							
							dbDestory(dhS);
						}//endIf
					}//endIf
					
				}else if (className.equals("ReportTotalExchange")){	// 交易数据--员工销售额
					
					StatisticsList stati = new StatisticsList(getActivity());
					
					// Unlike the chain branch, the store comes from the login's storeid and not
					// from Staff.SELECT_SHOP_ID.
					if(vBegTime.equals("") && vEndTime.equals("")){
						//默认按照月读取
						data =  stati.getList("DT_TotalEmployeeSale", getDefaultBegTime(), dayAddOne(getDefaultEndTime()), 0,
								 0, UserAuth.getLoginInfo().getInt("merchantid"), UserAuth.getLoginInfo().getInt("storeid"));
					}else{
						//当月份选择时，则按照月读取
						if(isMonth){
							data =  stati.getList("DT_TotalEmployeeSale", vBegTime, dayAddOne(vEndTime), 0,
									 2, UserAuth.getLoginInfo().getInt("merchantid"), UserAuth.getLoginInfo().getInt("storeid"));
						}else{
							//否则按照日期
							data =  stati.getList("DT_TotalEmployeeSale", vBegTime, dayAddOne(vEndTime), 0,
									 0, UserAuth.getLoginInfo().getInt("merchantid"), UserAuth.getLoginInfo().getInt("storeid"));
						}//endIf
					}
					
					Collections.sort(data, new Comparator<ContentValues>(){
						@Override
						public int compare(ContentValues lhs, ContentValues rhs) {
							BigDecimal lhsPrice = new BigDecimal(lhs.getAsString("es_totalprice"));
							BigDecimal rhsPrice = new BigDecimal(rhs.getAsString("es_totalprice"));
							return lhsPrice.compareTo(rhsPrice) > 0 ? -1 : lhsPrice.compareTo(rhsPrice) < 0 ? 1 : 0;
						}
					});
					
				}else if (className.equals("ReportTotalPrepare")){	// 库存数据--进货额
					
					datas = new DownLoadDatas(getActivity());
					
					DatabaseHelper dh = getDh();
					
					if(TableConfig.isTableName("DT_TotalPrepare",dh.getDb())){
						List<ContentValues> list = TableConfig.queryTableAll(dh.getDb(),
								"DT_TotalPrepare");
						
						freshTime = list.get(0).getAsString("tc_freshtime");
					}//endIf
					
					dbDestory(dh);
					
					if(freshTime ==  null){
						rc = datas.downTotalPrepare("com.solritro.food.pages.lib.DownLoadData.ACTION_DT_TOTALPREPARE",
								freshTime);
						
						DatabaseHelper dhS = getDh();
						
						data = TotalPrepare.query(dhS.getDb(), getBegTime(), getNowTime());
						
						dbDestory(dhS);
					}else{
						if(!freshTime.equals("")){
							if(compleToTime(freshTime) >= 1 ){
								rc = datas.downTotalPrepare("com.solritro.food.pages.lib.DownLoadData.ACTION_DT_TOTALPREPARE",
										freshTime);
							}//endIf
							
							DatabaseHelper dhS = getDh();
							
							data = TotalPrepare.query(dhS.getDb(), getBegTime(), getNowTime());
							
							dbDestory(dhS);
						}//endIf
					}//endIf
					
				}else if (className.equals("ReportTotalAllot")){	// 库存数据--调拨额
					
					datas = new DownLoadDatas(getActivity());
					
					DatabaseHelper dh = getDh();
					
					if(TableConfig.isTableName("DT_TotalAllot",dh.getDb())){
						List<ContentValues> list = TableConfig.queryTableAll(dh.getDb(),
								"DT_TotalAllot");
						
						freshTime = list.get(0).getAsString("tc_freshtime");
					}//endIf
					
					dbDestory(dh);
					
					if(freshTime ==  null){
						rc = datas.downTotalAllot("com.solritro.food.pages.lib.DownLoadData.ACTION_DT_TOTALALLOT",
								freshTime);
						
						DatabaseHelper dhS = getDh();
						
						data = TotalAllot.query(dhS.getDb(), getStartTimes(true), getNowTime());
						
						dbDestory(dhS);
					}else{
						if(!freshTime.equals("")){
							if(compleToTime(freshTime) >= 1 ){
								rc = datas.downTotalAllot("com.solritro.food.pages.lib.DownLoadData.ACTION_DT_TOTALALLOT",
										freshTime);
							}//endIf
							
							DatabaseHelper dhS = getDh();
							
							data = TotalAllot.query(dhS.getDb(), getStartTimes(true), getNowTime());
							
							dbDestory(dhS);
						}//endIf
					}//endIf
					
				}else if (className.equals("Reserve")){	// 库存数据--库存额
					
					StatisticsList stati = new StatisticsList(getActivity());
					
					// The warehouse report takes its date from the text field and passes no end
					// date.
					data = stati.getList("DT_TotalWarehouse", getStartTimes(true), UserAuth.getLoginInfo().getInt("merchantid"), Staff.SELECT_SHOP_ID);
					
				}
				
				// Checked again after the work, because the fragment may have been destroyed while
				// the thread ran.
				if(!isDestroy){
					getActivity().runOnUiThread(new Runnable(){
						@Override
						public void run() {
							// Checked a third time, because the posted task runs later on the UI
							// thread. The cast requires the subclass to implement OnReportDatas,
							// and data may be null when no branch set it.
							if(!isDestroy){
								//回调进行数据显示
								((OnReportDatas) ReportDataRequest.this).OnDataRequest(data);
							}
						}
						
					});
				}//endIf
				
			}//endIf
		}
		
	}

	/**
	 * @return 获取类的名称
	 */
	abstract String ClassName();

}
