/*
 * Drives the sales screens end to end against the stub server to check group-buy orders and the
 * group-buy sale page. The first part checks that the group-buy filter shows only the group-buy
 * order and its total. The second part picks a source through a window activity, scans product
 * codes until the running total matches, and checks the order saved at checkout. The last part
 * leaves an unfinished sale for another menu item. Each test runs on emptied orders, and the old
 * orders are put back afterwards.
 */
package com.solritro.food.bills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solritro.food.AppTestSupport;
import com.solritro.food.pages.Index;
import com.solritro.food.pages.Main;
import com.solritro.food.pages.R;
import com.solritro.food.pages.WindowActivity;
import com.solritro.food.pages.sql.ProductSellOrder;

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

/**
 * J16: group-buy: the sales orders' group-buy view lists only group-buy orders; a group-buy sale (GroupsSale, the sales
 * menu's 团购 item) takes its source (SelectOrderFrom refuses to go on without one) and products by
 * their codes, summing their prices, and saves them at checkout as a group-buy order from that source; leaving
 * it unfinished for another item of the menu asks first.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsSaleTest {

	private Map<String, List<JSONObject>> saved;

	@Before
	public void setUp() {
		// Keeps the orders that were cleared so that tearDown can restore them for later tests.
		saved = Bills.clearOrders();
	}

	@After
	public void tearDown() {
		Bills.restore(saved);
	}

	@Test
	public void groupOrdersAndAGroupSale() throws Exception {
		AppTestSupport.server();
		Index index = AppTestSupport.login(AppTestSupport.OWNER, AppTestSupport.OWNER_PASS);
		// Upload type 5 marks the group-buy order, and each array is product code, quantity and
		// unit price. Type 0 below is an ordinary sale.
		Bills.upload("20261214G001", 5, new Object[]{"100101", 2, 12});
		Bills.upload("20261214S001", 0, new Object[]{"100201", 1, 9.5});
		final Main main = Bills.salesMenu(Bills.saleCenter(index), R.id.LeftMenu_saleCenter_salesOrder);
		final ListView list = ((PullToRefreshListView) main.findViewById(R.id.SalesBill_PullToRefreshListView)).getRefreshableView();
		Bills.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Only the type 0 order counts here, because the default view excludes the
				// group-buy one.
				return Bills.count(list) == 1;
			}
		});
		main.findViewById(R.id.Sales_bill_filter).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.SalesBill_flag_off).performClick();
		Bills.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Group-buy filter total, 2 x 12 = 24.00.
				return ((TextView) main.findViewById(R.id.Sales_bill_moneyAll)).getText().toString().equals("￥ 24.00");
			}
		});
		assertEquals(1, Bills.count(list));
		assertTrue(Bills.texts(Bills.row(list, 0)).contains("20261214G001"));

		AppTestSupport.clickLeftMenu(main, R.id.LeftMenu_groupsale);
		AppTestSupport.idle(600);
		main.findViewById(R.id.groupsSale_order_from).performClick();
		AppTestSupport.idle();
		// The starting intent is taken before following the activity, so receiveResult can pair
		// the result with its request.
		Intent request = AppTestSupport.peekStarted();
		final WindowActivity from = AppTestSupport.follow(WindowActivity.class);
		// Finishing before any source is picked must raise the prompt instead of closing.
		from.onFinishClick();
		assertTrue(AppTestSupport.promptText().contains("请先选择团购来源"));
		Bills.sure();
		ListView sources = (ListView) from.findViewById(R.id.list_list);
		((View) Bills.row(sources, 2).findViewById(R.id.listItemRadio_name).getParent()).performClick();
		from.onFinishClick();
		assertTrue(from.isFinishing());
		// Robolectric does not return activity results by itself, so the window's result is handed
		// to the page here.
		shadowOf(main).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		assertEquals("大众点评", ((TextView) main.findViewById(R.id.groupsSale_order_from)).getText().toString());

		// 2 x 冰柠檬茶 6.00 + 香辣鸡翅 8.00, each row its amount; the checkout saves a group-buy order from that source
		final LinearLayout products = (LinearLayout) main.findViewById(R.id.groupsSale_product_list);
		// Each entry is a code and the total expected after scanning it. The totals run 6.00, then
		// 6.00 + 8.00 = 14.00, then 14.00 + 6.00 = 20.00.
		for (final String[] scan : new String[][]{{"3002", "6.00"}, {"3001", "14.00"}, {"3002", "20.00"}}) {
			((EditText) main.findViewById(R.id.groupsSale_prodcode_search)).setText(scan[0] + "\n");
			Bills.waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return ((TextView) main.findViewById(R.id.groupsSale_total_price)).getText().toString().equals(scan[1]);
				}
			});
		}
		// Scanning 3002 a second time adds to its existing row, so the list still has two rows.
		assertEquals(2, products.getChildCount());
		// That row's amount is 2 x 6.00.
		assertTrue(Bills.texts(products.getChildAt(1)).contains("12.00"));
		main.findViewById(R.id.groupsSale_account).performClick();
		ContentValues order = Bills.payCash();
		assertEquals(ProductSellOrder.VALUE_ORDERTYPE_GROUPS, (int) order.getAsInteger("so_ordertype"));
		assertEquals("dianping", order.getAsString("so_orderfrom"));
		assertEquals(20.0, order.getAsDouble("so_totalprice"), 0.001);

		// leaving an unfinished group-buy sale for another item of the menu: once confirmed, that page opens
		((EditText) main.findViewById(R.id.groupsSale_prodcode_search)).setText("3001\n");
		// Checkout emptied the list, so this single scan leaves exactly one unfinished row.
		Bills.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return products.getChildCount() == 1;
			}
		});
		AppTestSupport.clickLeftMenu(main, R.id.LeftMenu_wholesale);
		// Confirms the prompt about leaving the unfinished sale; the wholesale page opens only
		// after that.
		Bills.sure();
		AppTestSupport.idle(600);
		assertEquals("WholeSale", main.getFragmentManager().findFragmentByTag("main_RightMain").getClass().getSimpleName());
	}
}
