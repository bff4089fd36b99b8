package com.solritro.food.bills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solritro.food.AppTestSupport;
import com.solritro.food.pages.Index;
import com.solritro.food.pages.Main;
import com.solritro.food.pages.R;
import com.solritro.food.pages.SaleCenter;
import com.solritro.food.pages.WindowActivity;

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
 * J12: the day's sales orders (SalesBill, from the sale center's drawer), their totals, an
 * order's detail (SalesBillDetail), its reprint and its deletion; a search for an order that does
 * not exist lists nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SalesBillTest {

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
	public void dayListDetailReprintDelete() throws Exception {
		AppTestSupport.server();
		Index index = AppTestSupport.login(AppTestSupport.OWNER, AppTestSupport.OWNER_PASS);
		// 2 x 香酥炸鸡腿 12.00 + 1 x 珍珠奶茶 10.00 = 34.00; 1 x 鸡米花 9.50; a group-buy order is not a sale
		Bills.upload("20261214B001", 0, new Object[]{"100101", 2, 12}, new Object[]{"200101", 1, 10});
		Bills.upload("20261214B002", 0, new Object[]{"100201", 1, 9.5});
		Bills.upload("20261214G001", 5, new Object[]{"100101", 1, 12});
		SaleCenter sc = Bills.saleCenter(index);
		final Main main = Bills.salesMenu(sc, R.id.LeftMenu_saleCenter_salesOrder);

		Bills.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(main, R.id.Sales_bill_orderAll).equals("2");
			}
		});
		assertEquals("￥ 43.50", text(main, R.id.Sales_bill_moneyAll));
		assertEquals("4", text(main, R.id.Sales_bill_amountAll));
		final ListView list = ((PullToRefreshListView) main.findViewById(R.id.SalesBill_PullToRefreshListView)).getRefreshableView();
		assertEquals(2, Bills.count(list));

		// the detail of the first order: its two lines and 34.00, reprinted on the counter's printer
		View row = Bills.row(list, 1);
		assertTrue(Bills.texts(row), Bills.texts(row).contains("20261214B001"));
		row.findViewById(R.id.Sales_bill_item_main).performClick();
		final WindowActivity w = AppTestSupport.follow(WindowActivity.class);
		final ListView lines = (ListView) w.findViewById(R.id.orderDetail_product_list);
		Bills.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Bills.count(lines) == 2;
			}
		});
		assertTrue(text(w, R.id.orderDetail_payfee), text(w, R.id.orderDetail_payfee).contains("34.00"));
		w.findViewById(R.id.orderDetail_printBtn).performClick();
		Bills.waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Bills.printed().contains("20261214B001");
			}
		});
		assertTrue(Bills.printed(), Bills.printed().contains("香酥炸鸡腿") && Bills.printed().contains("珍珠奶茶"));

		// deleted after the prompt is confirmed
		w.findViewById(R.id.btn_cancel_order).performClick();
		Bills.sure();
		Bills.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return w.isFinishing();
			}
		});
		assertEquals(0, Bills.serverOrder("20261214B001").getInt("so_valid"));

		// an order number that does not exist: nothing listed
		((TextView) main.findViewById(R.id.SalesBill_search_order)).setText("NOSUCHORDER");
		main.findViewById(R.id.SalesBill_search_image).performClick();
		Bills.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Bills.count(list) == 0;
			}
		});
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
