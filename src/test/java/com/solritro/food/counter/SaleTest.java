/*
 * Runs counter sales through SaleCenter against the stub server. Products are scanned or tapped on
 * the product wall, a member discount is applied, and the pay window is driven through a refused
 * payment and then a cash payment. Each step waits on visible text, because lookups and totals
 * update the screen asynchronously. Paid orders are read back from the local database through
 * paidOrders, and the ticket through Counter.printed, so each test checks the screen, the stored
 * order and the ticket together. The helpers wall, tab and waitText only read and click views, and
 * all three tests share them.
 */
package com.solritro.food.counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.solritro.food.AppTestSupport;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DatabaseManager;
import com.solritro.food.pages.Index;
import com.solritro.food.pages.R;
import com.solritro.food.pages.SaleCenter;
import com.solritro.food.pages.lib.NewsService;
import com.solritro.food.pages.sql.ProductSellOrder;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * J8: a sale at the counter: two products scanned (one twice), a member with 10% off whose stored
 * value does not cover the sum (refused by the server), then paid in cash, saved, and its ticket
 * printed with the cash drawer kicked.
 */
@RunWith(RobolectricTestRunner.class)
public class SaleTest {

	@Test
	public void cashSaleWithMember() throws Exception {
		// usbPrinter is set up before the shift opens, so the ticket printed at the end can be
		// read back with Counter.printed.
		StubServer server = AppTestSupport.server();
		Index index = Counter.login(AppTestSupport.OWNER, AppTestSupport.OWNER_PASS);
		Counter.usbPrinter();
		final SaleCenter sc = Counter.openOnShift(index, "100");

		// 2 x 香辣鸡翅 8.00 + 1 x 冰柠檬茶 6.00 = 22.00
		String[][] scans = {{"3001", "8.00"}, {"3002", "14.00"}, {"3001", "22.00"}};
		// Each pair is a code and the running total expected after it: 8.00, then 8.00 + 6.00 =
		// 14.00, then a second 3001 for 14.00 + 8.00 = 22.00. Waiting for each total keeps the
		// next scan from starting early.
		for (String[] scan : scans) {
			Counter.type(sc, R.id.saleCenter_search_product, scan[0]);
			sc.findViewById(R.id.saleCenter_search_product_btn).performClick();
			waitText(sc, R.id.saleCenter_accout_price, scan[1]);
		}

		// member M0000002 (金卡会员, 0.9): 22.00 x 0.9 = 19.80; stored value 15.00 on the server
		Counter.type(sc, R.id.saleCenter_search_member, "M0000002");
		sc.findViewById(R.id.saleCenter_search_member_btn).performClick();
		// Both the discounted total and the server balance are awaited before the member field is
		// touched.
		waitText(sc, R.id.saleCenter_accout_price, "19.80");
		waitText(sc, R.id.saleCenter_member_balance, "15.00");
		// editing the member field asks before the member goes; closing keeps the member
		Counter.type(sc, R.id.saleCenter_search_member, "M000000");
		assertTrue(AppTestSupport.promptText().contains("请确认是否要移除会员？"));
		Counter.click(AppTestSupport.popupView(), R.id.prompt_close);
		waitText(sc, R.id.saleCenter_accout_price, "19.80");

		sc.findViewById(R.id.saleCenter_acount).performClick();
		final View pay = Counter.payWindow();
		// the member's stored value does not cover the sum: the server refuses, nothing is paid
		Counter.click(pay, R.id.sales_account_paytype_bankcard_n);
		Counter.click(pay, R.id.balance_payment);
		pay.findViewById(R.id.sales_account_submit).performClick();
		Counter.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppTestSupport.promptText().contains("会员余额不足");
			}
		});
		// No local order in state 200 and a server balance still at 15.00 show that nothing was
		// charged.
		assertEquals(0, paidOrders().size());
		assertEquals(15.0, server.data().first("SV_MemberAccount", "mc_cardno", "M0000002").getDouble("mc_balance"), 0.001);
		// The refusal prompt is dismissed through the most recently shown popup window.
		Counter.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), R.id.prompt_sure);

		// paid in cash instead (after the 3 s that the payment button stays locked): 50.00 given, 30.20 back
		AppTestSupport.idle(3000);
		Counter.click(pay, R.id.sales_account_paytype_cash_n);
		((EditText) pay.findViewById(R.id.sales_account_getprice)).setText("50");
		// Change is given minus total: 50 − 19.80 = 30.20. The pay field shows it as 30.2.
		assertEquals("30.2", ((EditText) pay.findViewById(R.id.sales_account_returnprice)).getText().toString());
		pay.findViewById(R.id.sales_account_submit).performClick();
		// Saving and printing finish separately, so the wait needs both the success prompt and the
		// expected line on the printed ticket.
		Counter.waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return AppTestSupport.promptText().contains("销售成功") && Counter.printed().contains("谢谢惠顾");
			}
		});
		Counter.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), R.id.saleSuccessPrompt_sure);
		// The single paid order carries the discounted 19.80 and the member number, and its order
		// id must appear on the ticket.
		ContentValues order = paidOrders().get(0);
		assertEquals(19.8, order.getAsDouble("so_totalprice"), 0.001);
		assertEquals("M0000002", order.getAsString("so_member"));
		String ticket = Counter.printed();
		assertTrue(ticket, ticket.contains(order.getAsString("so_orderid")));
		assertTrue(ticket, ticket.contains("香辣鸡翅") && ticket.contains("冰柠檬茶"));
		// The ticket prints the change with two decimals, 30.20, while the pay field shows 30.2.
		assertTrue(ticket, ticket.contains("找零(元)：30.20"));
		// the cash drawer was kicked before the ticket
		assertTrue(ticket.startsWith("\u001b@\u001bp"));
	}

	/** J8: cash with change in cents: 香辣鸡翅 8.00 for M0000001 (普通会员, 0.95) is 7.60; 7.70 given, 0.10 back. */
	@Test
	public void cashSaleWithChangeInCents() throws Exception {
		Index index = Counter.login(AppTestSupport.OWNER, AppTestSupport.OWNER_PASS);
		Counter.usbPrinter();
		SaleCenter sc = Counter.openOnShift(index, "100");
		Counter.type(sc, R.id.saleCenter_search_product, "3001");
		sc.findViewById(R.id.saleCenter_search_product_btn).performClick();
		waitText(sc, R.id.saleCenter_accout_price, "8.00");
		Counter.type(sc, R.id.saleCenter_search_member, "M0000001");
		sc.findViewById(R.id.saleCenter_search_member_btn).performClick();
		waitText(sc, R.id.saleCenter_accout_price, "7.60");
		sc.findViewById(R.id.saleCenter_acount).performClick();
		View pay = Counter.payWindow();
		Counter.click(pay, R.id.sales_account_paytype_cash_n);
		((EditText) pay.findViewById(R.id.sales_account_getprice)).setText("7.7");
		// A raw double difference of 7.7 and 7.6 is slightly above 0.1, so this checks that the
		// field shows the rounded 0.1.
		assertEquals("0.1", ((EditText) pay.findViewById(R.id.sales_account_returnprice)).getText().toString());
		// The stored total is the discounted 7.60, not the 7.70 handed over.
		Counter.pay(pay);
		assertEquals(7.6, paidOrders().get(0).getAsDouble("so_totalprice"), 0.001);
	}

	/**
	 * J8 as the cashier: 13 products on sale fill two wall pages under 全部, the tab 饮品 shows its own;
	 * the material wall's tabs; 可乐 deleted from the cart before 椰果 goes on 冰柠檬茶, and the sale
	 * keeps 椰果 with 冰柠檬茶, locally and on the server.
	 */
	@Test
	public void wallTabsAndAddOnAfterADeletedLine() throws Exception {
		// Logs in as the cashier rather than the owner.
		Index index = Counter.login(AppTestSupport.CASHIER, AppTestSupport.CASHIER_PASS);
		Counter.usbPrinter();
		final SaleCenter sc = Counter.openOnShift(index, "100");
		ViewPager wall = (ViewPager) sc.findViewById(R.id.saleCenter_productWall_pager);
		// No name is given to tap, so wall only collects the texts of both pages.
		String all = wall(wall, 2, null);
		assertTrue(all, all.contains("薯条") && all.contains("冰柠檬茶") && all.contains("矿泉水"));
		tab(sc.findViewById(R.id.saleCenter_menu_list), "饮品");
		// Under the drinks tab the wall has one page; tapping 可乐 puts it in the cart for 5.00.
		String drinks = wall(wall, 1, "可乐");
		assertTrue(drinks, drinks.contains("矿泉水") && !drinks.contains("薯条") && !drinks.contains("冰柠檬茶"));
		waitText(sc, R.id.saleCenter_accout_price, "5.00");
		tab(sc.findViewById(R.id.saleCenter_menu_list), "全部");
		// Back under all products, tapping 冰柠檬茶 adds 6.00 for 11.00. The cart then holds 可乐 in
		// group 0 and 冰柠檬茶 after it.
		wall(wall, 2, "冰柠檬茶");
		waitText(sc, R.id.saleCenter_accout_price, "11.00");

		// 可乐 deleted; 冰柠檬茶, now the first line, selected for 加料
		ExpandableListView cart = (ExpandableListView) sc.findViewById(R.id.saleCenter_shoppingCar_list);
		View line = cart.getExpandableListAdapter().getGroupView(0, false, null, cart);
		assertTrue(AppTestSupport.texts(line).startsWith("可乐"));
		line.findViewById(R.id.saleCenter_shoppingCar_item_close).performClick();
		// Removing 可乐 leaves 6.00, and 冰柠檬茶 moves to group 0. Its view is fetched again because
		// the earlier one was built for the deleted line.
		waitText(sc, R.id.saleCenter_accout_price, "6.00");
		cart.getExpandableListAdapter().getGroupView(0, false, null, cart).findViewById(R.id.saleCenter_shoppingCar_item_name).performClick();
		// The material wall opens asynchronously, so the wait is for its pager to exist.
		sc.findViewById(R.id.saleCenter_add_material).performClick();
		Counter.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return sc.findViewById(R.id.saleCenter_materialWall_pager) != null;
			}
		});
		// the material wall loads its pages 500 ms after it opens
		AppTestSupport.idle(600);
		ViewPager materials = (ViewPager) sc.findViewById(R.id.saleCenter_materialWall_pager);
		wall(materials, 1, null);
		tab(sc.findViewById(R.id.saleCenter_material_menu_list), "酱料");
		String sauces = wall(materials, 1, null);
		assertTrue(sauces, sauces.contains("番茄酱") && !sauces.contains("椰果"));
		tab(sc.findViewById(R.id.saleCenter_material_menu_list), "小料");
		// Tapping 椰果 adds 7.50 − 6.00 = 1.50 to the selected 冰柠檬茶 line.
		String toppings = wall(materials, 1, "椰果");
		assertTrue(toppings, toppings.contains("珍珠") && !toppings.contains("番茄酱"));
		waitText(sc, R.id.saleCenter_accout_price, "7.50");
		// the line's toggle shows its add-on under it
		cart.getExpandableListAdapter().getGroupView(0, false, null, cart).findViewById(R.id.saleCenter_shoppingCar_item_sz).performClick();
		assertTrue(cart.isGroupExpanded(0));
		sc.findViewById(R.id.saleCenter_acount).performClick();
		// a card through the pay app with no pay account set up: the cashier is told so, then pays in cash
		View pay = Counter.payWindow();
		// bankcard_n without balance_payment goes through the pay app, which has no pay account
		// here, so a prompt follows instead of a payment.
		Counter.click(pay, R.id.sales_account_paytype_bankcard_n);
		pay.findViewById(R.id.sales_account_submit).performClick();
		Counter.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppTestSupport.promptText().contains("尚未设置支付信息");
			}
		});
		Counter.click(AppTestSupport.popupView(), R.id.prompt_close);
		// The pay button stays locked for 3 s after the refusal, so the looper is advanced past
		// that before paying in cash.
		AppTestSupport.idle(3000);
		Counter.click(pay, R.id.sales_account_paytype_cash_n);
		Counter.pay(pay);

		// The join follows the add-on row for M002 through ms_assid to its product line. It must
		// reach 冰柠檬茶, not the deleted 可乐.
		final String orderid = paidOrders().get(0).getAsString("so_orderid");
		DatabaseHelper dh = DatabaseManager.getInstance(sc);
		Cursor c = dh.getDb().rawQuery("SELECT sd_prodname FROM DT_MertailSellOrderDetail JOIN DT_ProductSellOrderDetail ON ms_assid = sd_id"
				+ " WHERE ms_orderid = ? AND ms_materialcode = 'M002'", new String[]{orderid});
		assertTrue(c.moveToFirst());
		assertEquals("冰柠檬茶", c.getString(0));
		c.close();
		// dbDestory is called after each use of DatabaseManager here, as in paidOrders.
		DatabaseManager.dbDestory();
		// The service is started by hand and ACTION_ORDER broadcast, so the stored order is sent.
		// The wait covers its arrival at the stub server.
		AppTestSupport.runService(NewsService.class);
		sc.sendBroadcast(new Intent(NewsService.ACTION_ORDER));
		final StubServer server = AppTestSupport.server();
		Counter.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return server.data().first("DT_MertailSellOrderDetail", "ms_orderid", orderid) != null;
			}
		});
		// The server's add-on row must name 椰果, and its ms_assid must point at the server's detail
		// row for 冰柠檬茶.
		JSONObject ms = server.data().first("DT_MertailSellOrderDetail", "ms_orderid", orderid);
		assertEquals("椰果", ms.getString("ms_materialname"));
		assertEquals("冰柠檬茶", server.data().first("DT_ProductSellOrderDetail", "sd_id", ms.getInt("ms_assid")).getString("sd_prodname"));
	}

	/** Waits until the wall holds n pages; the texts of all their items, the one named tap clicked. */
	static String wall(final ViewPager pager, final int n, String tap) {
		// Both the adapter count and the pager's attached children must equal n, because the grids
		// below are read from those children by index.
		Counter.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return pager.getAdapter().getCount() == n && pager.getChildCount() == n;
			}
		});
		String all = "";
		for (int p = 0; p < n; p++) {
			// Each page is a ViewGroup whose first child is the GridView.
			GridView grid = (GridView) ((ViewGroup) pager.getChildAt(p)).getChildAt(0);
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				View item = grid.getAdapter().getView(i, null, grid);
				all += AppTestSupport.texts(item);
				// Matching the name followed by a newline avoids hits on longer names that start
				// with it. Every match is clicked, not only the first.
				if (AppTestSupport.texts(item).startsWith(tap + "\n")) {
					item.performClick();
				}
			}
		}
		return all;
	}

	/** Clicks the category tab named name in the menu list. */
	static void tab(View list, String name) {
		// Each child of the menu list holds its tab button as first child. Every tab whose text
		// equals name is clicked.
		for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
			View b = ((ViewGroup) ((ViewGroup) list).getChildAt(i)).getChildAt(0);
			if (name.equals(((TextView) b).getText().toString())) {
				b.performClick();
			}
		}
	}

	static List<ContentValues> paidOrders() {
		DatabaseHelper dh = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
		// Local orders in state 200 count as paid in these tests. The database is released again
		// after the query.
		List<ContentValues> list = ProductSellOrder.queryByState(dh.getDb(), 200);
		DatabaseManager.dbDestory();
		return list;
	}

	static void waitText(final SaleCenter sc, final int id, final String text) {
		Counter.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Matches by contains, so an expected 8.00 would also be met by 18.00.
				return ((TextView) sc.findViewById(id)).getText().toString().contains(text);
			}
		});
	}
}
