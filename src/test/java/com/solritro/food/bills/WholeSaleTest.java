package com.solritro.food.bills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solritro.food.AppTestSupport;
import com.solritro.food.pages.Index;
import com.solritro.food.pages.Main;
import com.solritro.food.pages.R;
import com.solritro.food.pages.WholeSaleNewActivity;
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

/**
 * J14: wholesale orders (WholeSale, the sales menu's 批发单 item) listed from the uploaded ones, one's detail
 * (WholeOrderDetail); a new wholesale order (WholeSaleNew) takes a product by its code at its
 * wholesale start amount and price, sums the rows and saves them at checkout, and refuses a checkout without a
 * salesperson.
 */
@RunWith(RobolectricTestRunner.class)
public class WholeSaleTest {

	/**
	 * Orders found before the test are held here and put back afterwards, so the list sees only
	 * this test's uploads.
	 */
	private Map<String, List<JSONObject>> saved;

	@Before
	public void setUp() {
		saved = Bills.clearOrders();
	}

	@After
	public void tearDown() {
		Bills.restore(saved);
	}

	@Test
	public void listDetailAndNewOrderChecks() throws Exception {
		AppTestSupport.server();
		Index index = AppTestSupport.login(AppTestSupport.OWNER, AppTestSupport.OWNER_PASS);
		// wholesale prices: 10 x 9.60 = 96.00; 10 x 8.00 + 10 x 7.60 = 156.00
		Bills.upload("20261214W001", 1, new Object[]{"100101", 10, 9.6});
		Bills.upload("20261214W002", 1, new Object[]{"200101", 10, 8}, new Object[]{"100201", 10, 7.6});
		Main main = Bills.salesMenu(Bills.saleCenter(index), R.id.LeftMenu_saleCenter_salesOrder);
		AppTestSupport.clickLeftMenu(main, R.id.LeftMenu_wholesale);
		AppTestSupport.idle(600);
		final ListView list = ((PullToRefreshListView) main.findViewById(R.id.wholeSale_PullToRefreshListView)).getRefreshableView();
		Bills.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Bills.count(list) == 2;
			}
		});
		String newest = Bills.texts(Bills.row(list, 0));
		// Row 0 is the newer W002: 156.00 for 10 + 10 = 20 items.
		assertTrue(newest, newest.contains("20261214W002") && newest.contains("156.00") && newest.contains("20"));

		Bills.row(list, 0).findViewById(R.id.wholeSale_item_main).performClick();
		final WindowActivity w = AppTestSupport.follow(WindowActivity.class);
		final ListView lines = (ListView) w.findViewById(R.id.orderDetail_product_list);
		Bills.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Bills.count(lines) == 2;
			}
		});
		String line = Bills.texts(Bills.row(lines, 0));
		// Row 0 of the detail is 200101, 珍珠奶茶, with its 10.
		assertTrue(line, line.contains("珍珠奶茶") && line.contains("10"));

		// a new order: 香辣鸡翅 comes in at its wholesale start, 10 x 6.40
		AppTestSupport.idle(1100);
		main.findViewById(R.id.wholeSale_new).performClick();
		final WholeSaleNewActivity n = AppTestSupport.follow(WholeSaleNewActivity.class);
		final LinearLayout products = (LinearLayout) n.findViewById(R.id.wholeSaleNew_product_list);
		((EditText) n.findViewById(R.id.wholeSaleNew_prodcode)).setText("3001\n");
		Bills.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return products.getChildCount() == 1;
			}
		});
		String row = Bills.texts(products.getChildAt(0));
		assertTrue(row, row.contains("香辣鸡翅") && row.contains("64.00"));
		((EditText) n.findViewById(R.id.wholeSaleNew_saleperson)).setText("");
		n.findViewById(R.id.wholeSaleNew_account).performClick();
		assertEquals("请选择促销员", AppTestSupport.toastText().trim());

		// and 冰柠檬茶 at 10 x 4.80: the sum is the rows', 112.00, and so is the wholesale order the checkout saves
		((EditText) n.findViewById(R.id.wholeSaleNew_prodcode)).setText("3002\n");
		Bills.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// 64.00 + 48.00 = 112.00.
				return ((TextView) n.findViewById(R.id.wholeSaleNew_account_price)).getText().toString().equals("112.00");
			}
		});
		// The newer product is listed first, so row 0 is now 冰柠檬茶 at 48.00.
		assertTrue(Bills.texts(products.getChildAt(0)).contains("48.00"));
		// the salesperson picked, not the user logged in, is the pay window's and the order's
		((EditText) n.findViewById(R.id.wholeSaleNew_saleperson)).setText("小周");
		n.findViewById(R.id.wholeSaleNew_account).performClick();
		ContentValues order = Bills.payCash();
		assertEquals(ProductSellOrder.VALUE_ORDERTYPE_WHOLE, (int) order.getAsInteger("so_ordertype"));
		assertEquals(112.0, order.getAsDouble("so_totalprice"), 0.001);
		// 10 + 10 items across the two rows.
		assertEquals(20.0, order.getAsDouble("so_sellamount"), 0.001);
		assertEquals("小周", order.getAsString("so_salesperson"));
	}
}
