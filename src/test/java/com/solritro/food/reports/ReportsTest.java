/*
 * Tests that the report screens show totals worked out from known orders. Each test writes its own
 * orders into the stub server, logs in as the owner and opens the report module. It then moves
 * between reports through the left menu and compares the shown totals with sums of the seeded
 * amounts and prices. setUp copies four server tables and empties them, and tearDown puts the
 * copies back, so each test sees only the rows it wrote. Reports load in the background, so checks
 * go through waitText or waitFor, which poll instead of reading the views at once.
 */
package com.solritro.food.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.solritro.food.AppTestSupport;
import com.solritro.food.pages.Index;
import com.solritro.food.pages.Main;
import com.solritro.food.pages.R;
import com.solritro.food.pages.WindowActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubserver.DataStore;
import stubserver.StubServer;

/**
 * J31: the reports, opened from the report menu after a login, on orders the stub server holds
 * (as AsynchronousSales stores uploaded orders). Seed store: merchant 10001, store 101; product
 * 100101 costs 6 (DT_Warehouse).
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

	/**
	 * Merchant and store ids written into every seeded order row and used to filter the warehouse
	 * rows.
	 */
	private static final int M = 10001, S = 101;
	/**
	 * Formatted once when the class loads, in the default time zone, so seeded order times fall on
	 * the day the reports show by default.
	 */
	private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	/** The server tables the reports read; each test runs on its own rows and puts the others back after. */
	private static final String[] TABLES = {"DT_ProductSellOrder", "DT_ProductSellOrderPay", "DT_ProductSellOrderDetail", "DT_ProductPurchase"};
	/**
	 * Keyed by table name; setUp fills it and tearDown reads it, and each test instance gets its
	 * own map.
	 */
	private final Map<String, List<JSONObject>> saved = new HashMap<String, List<JSONObject>>();

	@Before
	public void setUp() {
		DataStore d = AppTestSupport.server().data();
		// Copying and clearing all four tables happens under the store's lock, as one step for any
		// other code that also locks it.
		synchronized (d) {
			for (String t : TABLES) {
				// The rows are copied into a new list before the clear, so the saved list keeps
				// them.
				saved.put(t, new ArrayList<JSONObject>(d.table(t)));
				d.table(t).clear();
			}
		}
	}

	@After
	public void tearDown() {
		DataStore d = AppTestSupport.server().data();
		synchronized (d) {
			for (String t : TABLES) {
				// Cleared first, so rows a test inserted are dropped rather than mixed with the
				// restored ones.
				d.table(t).clear();
				d.table(t).addAll(saved.get(t));
			}
		}
	}

	/** An order of the seed store today: type 0 sale, 1 wholesale, 2 return; items {prodsn, name, amount, price}. */
	private static void order(StubServer server, String id, int type, String hour, int paytype, Object[]... items) throws Exception {
		DataStore d = server.data();
		// The order total is the sum of amount x price over the items: for R1, 2 x 12 + 1 x 5 =
		// 29.
		double total = 0;
		for (Object[] it : items) {
			d.insert("DT_ProductSellOrderDetail", new JSONObject().put("sd_merchantid", M).put("sd_storeid", S).put("sd_orderid", id)
					.put("sd_prodsn", it[0]).put("sd_prodcode", "").put("sd_prodname", it[1]).put("sd_sellamount", it[2]).put("sd_paidprice", it[3]));
			// Items may hold Integer or Double values such as 9.6, so both are read through
			// Number.
			total += ((Number) it[2]).doubleValue() * ((Number) it[3]).doubleValue();
		}
		// The hour is given as two digits, giving times such as "<today> 09:10:00".
		String time = TODAY + " " + hour + ":10:00";
		d.insert("DT_ProductSellOrder", new JSONObject().put("so_merchantid", M).put("so_storeid", S).put("so_orderid", id)
				.put("so_ordertype", type).put("so_state", 200).put("so_valid", 1).put("so_totalprice", total)
				.put("so_salesperson", AppTestSupport.OWNER).put("so_addtime", time).put("so_freshtime", time));
		// sp_cardprice is the full total only for paytype 2 and 0 otherwise, while sp_paidprice is
		// always the total. Test one relies on this for cash 29 (R1, paytype 0) and card 12 (R2,
		// paytype 2).
		d.insert("DT_ProductSellOrderPay", new JSONObject().put("sp_merchantid", M).put("sp_storeid", S).put("sp_orderid", id)
				.put("sp_paytype", paytype).put("sp_cardprice", paytype == 2 ? total : 0).put("sp_paidprice", total));
	}

	private static Main reportMenu() {
		// Logs in again on each call, so every test starts from a fresh Index.
		Index index = AppTestSupport.login(AppTestSupport.OWNER, AppTestSupport.OWNER_PASS);
		return AppTestSupport.openModule(index, R.id.index_report);
	}

	private static String text(android.app.Activity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** Waits until the view's text equals expected; the assertion shows the last text. */
	private static void waitText(final android.app.Activity main, final int id, final String expected) {
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View v = main.findViewById(id);
				// The view may not exist yet while the screen builds, so a null view counts as not
				// ready instead of failing.
				return v != null && expected.equals(((TextView) v).getText().toString());
			}
		});
		// Asserted after the wait so that a timeout fails with the view's last text; the result of
		// waitFor itself is not checked here.
		assertEquals(expected, text(main, id));
	}

	/** Taps a date field of the date filter and confirms its picker set to the day (month from 0). */
	private static void pick(View field, int year, int month, int day) {
		field.performClick();
		// Lets the picker dialog open before it is fetched as the latest dialog.
		AppTestSupport.idle();
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((android.widget.DatePicker) d.findViewById(R.id.dpPicker)).updateDate(year, month, day);
		d.findViewById(R.id.YES).performClick();
	}

	private static String toast() {
		Toast t = ShadowToast.getLatestToast();
		// Returns an empty string when no toast has been shown; otherwise reads the first child of
		// the toast's view.
		return t == null ? "" : ((TextView) ((ViewGroup) t.getView()).getChildAt(0)).getText().toString();
	}

	@Test
	public void salesProductPayAndStaffReportsSumTheOrders() throws Exception {
		StubServer server = AppTestSupport.reset();
		// Expected sales: 29 + 12 = 41 over 4 items. Cost counts only the 3 units of 100101 at 6,
		// which is 18, and profit is 41 - 18 = 23.
		order(server, "R1", 0, "09", 0, new Object[]{"100101", "香酥炸鸡腿", 2, 12}, new Object[]{"X2", "可乐", 1, 5});
		order(server, "R2", 0, "15", 2, new Object[]{"100101", "香酥炸鸡腿", 1, 12});
		// order() writes an empty product code, so the 100101 lines get their code set afterwards.
		for (JSONObject d : server.data().select("DT_ProductSellOrderDetail", "sd_prodsn", "100101")) {
			d.put("sd_prodcode", "1001"); // as AsynchronousSales stores the product's code
		}
		Main main = reportMenu();

		// sales (the menu's first item): 4 items, 41.00, cost 3 x 6, profit 23.00
		waitText(main, R.id.TS_Moeny, "41.00");
		assertEquals("4", text(main, R.id.TS_allNumber));
		assertEquals("18.00", text(main, R.id.tv_total_Allpurchase));
		assertEquals("23.00", text(main, R.id.TS_all_Maoli));

		AppTestSupport.clickLeftMenu(main, R.id.LeftMenu_TotalProduct);
		waitText(main, R.id.TD_Moeny, "41.00");
		assertEquals("4", text(main, R.id.TD_allNumber));
		// a product picked from the search box's suggestions: its lines alone, 3 x 12.00
		((TextView) main.findViewById(R.id.report_search_product_edt)).setText("香酥");
		// A one-element array lets the anonymous Callable hand the suggestion list back.
		final ViewGroup[] tips = new ViewGroup[1];
		// Each poll idles 100 ms and then looks up the latest popup, waiting until it holds
		// exactly one suggestion row.
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AppTestSupport.idle(100);
				tips[0] = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.autoSearch_list);
				return tips[0] != null && tips[0].getChildCount() == 1;
			}
		});
		tips[0].getChildAt(0).performClick();
		// Only the 100101 lines remain: 3 x 12 = 36.
		waitText(main, R.id.TD_Moeny, "36.00");

		// advance sales with payment detail: 2 orders, cash 29.00, card 12.00
		AppTestSupport.clickLeftMenu(main, R.id.LeftMenu_TotalAdvanceSale);
		waitText(main, R.id.tv_advancesale_Allprice, "41.00");
		assertEquals("2", text(main, R.id.tv_advancesale_AllOrder));
		assertEquals("29.00", text(main, R.id.tv_advancesale_Allcash));
		assertEquals("12.00", text(main, R.id.tv_advancesale_Allcard));

		AppTestSupport.clickLeftMenu(main, R.id.LeftMenu_salecollect);
		waitText(main, R.id.tv_exchange_all_price, "41.00");
		// by month, 2024-03 to this month: the whole of this month is in (picked while the reload of
		// the cleared staff search waits in the background: that reload is dropped, not shown or counted)
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		((TextView) main.findViewById(R.id.exchange_staff_et_number)).setText("");
		main.findViewById(R.id.basic_filter_date).performClick();
		View filter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Switches the filter to whole months before the dates are picked.
		filter.findViewById(R.id.report_dateFilter_type).performClick();
		pick(filter.findViewById(R.id.report_dateFilter_begin), 2024, 2, 1);
		java.util.Calendar now = java.util.Calendar.getInstance();
		// Day 1 of this month is enough because in month mode the whole of the end month is
		// included, and with it today's orders.
		pick(filter.findViewById(R.id.report_dateFilter_end), now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH), 1);
		filter.findViewById(R.id.report_dateFilter_sumbit).performClick();
		// runNext runs only the earliest queued task, the staff reload queued before the filter
		// was submitted.
		background.runNext();
		AppTestSupport.idle();
		// Passing null restores the normal executor; runAll then drains what is left. A total of
		// 41, not a doubled one, shows the dropped reload was not counted.
		ShadowPausedAsyncTask.overrideExecutor(null);
		background.runAll();
		waitText(main, R.id.tv_exchange_all_price, "41.00");
	}

	@Test
	public void allotPrepareReturnsAndWholesaleReports() throws Exception {
		StubServer server = AppTestSupport.reset();
		// Wholesale B1: 10 x 9.6 + 5 x 4 = 116 over 15 items, as the batch report checks at the
		// end.
		order(server, "B1", 1, "10", 0, new Object[]{"100101", "香酥炸鸡腿", 10, 9.6}, new Object[]{"X2", "可乐", 5, 4});
		// Return T1: 12 + 2 x 5 = 22 over 3 items.
		order(server, "T1", 2, "11", 0, new Object[]{"100101", "香酥炸鸡腿", 1, 12}, new Object[]{"X2", "可乐", 2, 5});
		// two purchase batches, sent as Purchase sends them (addRestock)
		for (int i = 0; i < 2; i++) {
			JSONObject p = new JSONObject().put("PP_MERCHANTID", M).put("PP_STOREID", S).put("PP_BUYNO", "RT" + i).put("PRODUCT", new org.json.JSONArray().put(new JSONObject()
					.put("PP_PRODCODE", "1001").put("PP_PRODSN", "100101").put("PP_PRODNAME", "香酥炸鸡腿").put("PP_BUYAMOUNT", 20).put("PP_BUYPRICE", 6).put("PP_BUYDATE", TODAY + " 08:00:00")));
			// Each addRestock call must answer with state 1. Two batches of 20 at 6 give 40 units
			// and 240.
			assertEquals(1, AppTestSupport.call("addRestock", p).getInt("state"));
		}
		// a return of 2024-03-02: 2 x 可乐 5
		order(server, "T0", 2, "11", 0, new Object[]{"X2", "可乐", 2, 5});
		// order() always dates rows today, so T0's times are moved afterwards.
		server.data().first("DT_ProductSellOrder", "so_orderid", "T0").put("so_addtime", "2024-03-02 11:10:00").put("so_freshtime", "2024-03-02 11:10:00");
		Main main = reportMenu();

		// allot: 2 purchases of 20 at 6; the store's stock of the product (DT_Warehouse) ties up stock x 6
		double stock = 0;
		// Stock is summed over every warehouse row of store 101 with code 1001. A stock of 50, for
		// example, would show 300.00.
		for (JSONObject wh : server.data().select("DT_Warehouse", "wh_storeid", S, "wh_prodcode", "1001")) {
			stock += wh.getDouble("wh_amount");
		}
		AppTestSupport.clickLeftMenu(main, R.id.LeftMenu_TotalAllot);
		waitText(main, R.id.tp_total_Allpurchase, "240.00");
		assertEquals("40", text(main, R.id.TP_purchase_Number));
		assertEquals(String.format("%.2f", stock * 6), text(main, R.id.TP_ALLcostMoeny));

		// prepare: the day's stock-in
		AppTestSupport.clickLeftMenu(main, R.id.LeftMenu_TotalPrepare);
		waitText(main, R.id.TPP_allNumber, "40");

		AppTestSupport.clickLeftMenu(main, R.id.LeftMenu_returneddata);
		// The expected 32 and 5 are T1's 22 and 3 plus T0's 10 and 2.
		waitText(main, R.id.RD_allMoeny, "32.00");
		assertEquals("5", text(main, R.id.RD_allNumber));
		// the date filter's range 2024-03-01 to 2024-03-05, picked in its date pickers, holds that return alone
		main.findViewById(R.id.basic_filter_date).performClick();
		View filter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		pick(filter.findViewById(R.id.report_dateFilter_begin), 2024, 2, 1);
		pick(filter.findViewById(R.id.report_dateFilter_end), 2024, 2, 5);
		filter.findViewById(R.id.report_dateFilter_sumbit).performClick();
		// Only T0 lies in 1 to 5 March 2024: 2 x 5 = 10.
		waitText(main, R.id.RD_allMoeny, "10.00");
		assertEquals("2", text(main, R.id.RD_allNumber));

		AppTestSupport.clickLeftMenu(main, R.id.LeftMenu_TotalBatch);
		waitText(main, R.id.TB_Moeny, "116.00");
		assertEquals("15", text(main, R.id.TB_allNumber));
	}

	@Test
	public void dateFilterRefusesStartAfterEndAndEmptyDaysShowZero() throws Exception {
		StubServer server = AppTestSupport.reset();
		order(server, "R1", 0, "09", 0, new Object[]{"100101", "香酥炸鸡腿", 2, 12});
		Main main = reportMenu();
		// R1 alone: 2 x 12 = 24.
		waitText(main, R.id.TS_Moeny, "24.00");

		main.findViewById(R.id.report_date).performClick();
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View filter = w.getContentView();
		((TextView) filter.findViewById(R.id.report_dateFilter_begin)).setText("2020-01-05");
		((TextView) filter.findViewById(R.id.report_dateFilter_end)).setText("2020-01-01");
		filter.findViewById(R.id.report_dateFilter_sumbit).performClick();
		assertEquals("开始时间不能大于结束时间", toast());
		// The refused range leaves the filter popup open, so the same fields are edited again
		// below.
		assertTrue(w.isShowing());

		// a day without sales: empty list and zero totals, no error
		((TextView) filter.findViewById(R.id.report_dateFilter_end)).setText("2020-01-06");
		filter.findViewById(R.id.report_dateFilter_sumbit).performClick();
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "没有记录".equals(toast());
			}
		});
		assertEquals("没有记录", toast());
		assertEquals("0.00", text(main, R.id.TS_Moeny));
		assertEquals("0", text(main, R.id.TS_allNumber));
		// The list adapter is still present, with zero rows.
		assertEquals(0, ((ListView) main.findViewById(R.id.listview)).getAdapter().getCount());
	}

	@Test
	public void payDetailListsTheDayByHour() throws Exception {
		StubServer server = AppTestSupport.reset();
		order(server, "R1", 0, "09", 0, new Object[]{"100101", "香酥炸鸡腿", 2, 12});
		order(server, "R2", 0, "09", 0, new Object[]{"X2", "可乐", 1, 5});
		// The three orders total 24 + 5 + 15 = 44. They fall in two hours: 09 holds R1 and R2, 15
		// holds R3.
		order(server, "R3", 0, "15", 0, new Object[]{"X2", "可乐", 3, 5});
		final Main main = reportMenu();
		waitText(main, R.id.TS_Moeny, "44.00");
		AppTestSupport.clickLeftMenu(main, R.id.LeftMenu_TotalAdvanceSale);
		waitText(main, R.id.tv_advancesale_Allprice, "44.00");
		// the day's row opens the payment detail
		final ListView list = (ListView) main.findViewById(R.id.listview);
		// The single row for today is waited for and asserted, since its click opens the detail.
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() == 1;
			}
		}));
		list.getChildAt(0).findViewById(R.id.layout).performClick();
		final WindowActivity w = AppTestSupport.follow(WindowActivity.class);
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) w.findViewById(R.id.IS_allSellNumber)).getText().toString().endsWith("44.00");
			}
		});
		assertEquals("\uffe5 44.00", ((TextView) w.findViewById(R.id.IS_allSellNumber)).getText().toString());
		assertEquals("3", ((TextView) w.findViewById(R.id.IS_allSellOrder)).getText().toString());
		android.widget.ExpandableListAdapter a = ((android.widget.ExpandableListView) w.findViewById(R.id.report_expand_listview)).getExpandableListAdapter();
		assertEquals(2, a.getGroupCount());
		// each hour lists its own orders; the first (R1) opens on the right with its line and subtotal
		assertEquals(2, a.getChildrenCount(0));
		assertEquals(1, a.getChildrenCount(1));
		assertEquals("R3", ((android.content.ContentValues) a.getChild(1, 0)).getAsString("so_orderid"));
		waitText(w, R.id.total_sell_child_order, "R1");
		// R1's subtotal is its one line, 2 x 12 = 24.
		assertEquals("\uffe5 24.00", ((TextView) w.findViewById(R.id.total_sell_child_xiaoji)).getText().toString());
		ListView lines = (ListView) w.findViewById(R.id.report_child_listview);
		assertEquals(1, lines.getAdapter().getCount());
		assertEquals("\uffe5 24.00", ((TextView) lines.getAdapter().getView(0, null, lines).findViewById(R.id.total_child_item_xiaoji)).getText().toString());
		// tapping another order shows its own lines
		((View) a.getChildView(1, 0, false, null, (ViewGroup) w.findViewById(R.id.report_expand_listview)).findViewById(R.id.OS_tv_Child_time).getParent()).performClick();
		// R3 has one line of 3 x 5 = 15.
		waitText(w, R.id.total_sell_child_xiaoji, "\uffe5 15.00");
		assertEquals("R3", text(w, R.id.total_sell_child_order));
		assertEquals("\uffe5 15.00", ((TextView) lines.getAdapter().getView(0, null, lines).findViewById(R.id.total_child_item_xiaoji)).getText().toString());
		// the hours' filter: its start hour picked in the hour picker
		w.findViewById(R.id.report_search_begin).performClick();
		AppTestSupport.idle();
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.YES).performClick();
		// Confirming the hour picker without changes sets the start hour to "00".
		assertEquals("00", text(w, R.id.report_search_begin));
	}

	@Test
	public void chainShopReturnsReportOfTheChosenShop() throws Exception {
		StubServer server = AppTestSupport.reset();
		// This return totals 22 over 3 items, which the chain shop's returns report must show.
		order(server, "T1", 2, "11", 0, new Object[]{"100101", "香酥炸鸡腿", 1, 12}, new Object[]{"X2", "可乐", 2, 5});
		order(server, "R1", 0, "09", 0, new Object[]{"100101", "香酥炸鸡腿", 2, 12});
		Index index = AppTestSupport.login(AppTestSupport.OWNER, AppTestSupport.OWNER_PASS);
		Main main = AppTestSupport.openModule(index, R.id.index_chain);
		// chain shops: tap the seed shop's tile, then its reports
		tapShop(main, "美味小吃天河店");
		// its 门店库存: one row, today, of the shop's stock (DT_Warehouse of store 101: the seed's 340, and what other tests bought)
		int stockSum = 0;
		// Summed over every warehouse row of the store, including stock other tests bought, so the
		// expected figure is not fixed.
		for (JSONObject w : server.data().forStore("DT_Warehouse", M, S)) {
			stockSum += w.getInt("wh_amount");
		}
		AppTestSupport.clickLeftMenu(main, R.id.LeftMenu_shopreserve);
		final ListView stock = (ListView) main.findViewById(R.id.listview);
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return stock.getAdapter().getCount() == 1;
			}
		}));
		// The stock row is expected to show the date, then the sum, each followed by a newline.
		assertEquals(TODAY + "\n" + stockSum + "\n", AppTestSupport.texts(stock.getAdapter().getView(0, null, stock)));
		AppTestSupport.clickLeftMenu(main, R.id.LeftMenu_shopreport);
		AppTestSupport.idle(600);
		AppTestSupport.clickLeftMenu(main, R.id.LeftMenu_shopreturneddata);
		waitText(main, R.id.RD_allMoeny, "22.00");
		assertEquals("3", text(main, R.id.RD_allNumber));
		// the other shop's tile tapped, the report module shows the own store's sales, not that shop's
		tapShop(AppTestSupport.openModule(index, R.id.index_chain), "美味小吃越秀店");
		// The report module still shows R1's 24 from the login store after the other shop's tile
		// is tapped.
		waitText(AppTestSupport.openModule(index, R.id.index_report), R.id.TS_Moeny, "24.00");
	}

	/** Taps the tile of the named shop in the chain shops' grid. */
	private static void tapShop(Main main, final String name) {
		// The pull-to-refresh wrapper is unwrapped to reach the grid whose children are the shop
		// tiles.
		final android.widget.GridView grid = ((com.handmark.pulltorefresh.library.PullToRefreshGridView) main.findViewById(R.id.mPullToRefreshGridView)).getRefreshableView();
		final View[] shop = new View[1];
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Only children the grid has laid out are searched. A tile matches when any of its
				// texts contains the name, and the last match wins.
				for (int i = 0; i < grid.getChildCount(); i++) {
					if (AppTestSupport.texts(grid.getChildAt(i)).contains(name)) {
						shop[0] = grid.getChildAt(i).findViewById(R.id.shops_overview_item_linearlayout);
					}
				}
				return shop[0] != null;
			}
		}));
		shop[0].performClick();
		// Gives whatever the tap opened time to load before the caller goes on.
		AppTestSupport.idle(600);
	}
}
