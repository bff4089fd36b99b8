package com.solritro.food.bills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solritro.food.AppTestSupport;
import com.solritro.food.pages.Index;
import com.solritro.food.pages.Main;
import com.solritro.food.pages.R;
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
 * J15: pre-sale (advance) orders (PreSales, the sales menu's 预售单 item): a new one (PreSaleNew: a batch number, a deposit above the total
 * refused, then saved with a cash deposit), listed (PreSales, ten a page) with the balance due, then its goods
 * come in and the rest is paid with the product code added (PreSaleDetail).
 */
@RunWith(RobolectricTestRunner.class)
public class PreSalesTest {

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
	public void newListGoodsInPaid() throws Exception {
		AppTestSupport.server();
		Index index = AppTestSupport.login(AppTestSupport.OWNER, AppTestSupport.OWNER_PASS);
		// ten older pre-sale orders: the list's first page holds ten
		for (int i = 0; i < 10; i++) {
			// Ten seeded orders fill the first page, so the new order pushes the oldest one onto
			// the second.
			AppTestSupport.call("advance", new JSONObject().put("AS_MERCHANTID", Bills.M).put("AS_STOREID", Bills.S).put("AS_ORDERID", "OLD" + i)
					.put("AS_PRODNAME", "月饼").put("AS_AMOUNT", 1).put("AS_TOTALPRICE", 50).put("AS_DEPOSIT", 10));
		}
		Main main = Bills.salesMenu(Bills.saleCenter(index), R.id.LeftMenu_saleCenter_salesOrder);
		AppTestSupport.clickLeftMenu(main, R.id.LeftMenu_presale);
		AppTestSupport.idle(600);
		final ListView list = ((PullToRefreshListView) main.findViewById(R.id.presales_PullToRefreshListView)).getRefreshableView();

		main.findViewById(R.id.preSale_new).performClick();
		AppTestSupport.idle();
		Intent request = AppTestSupport.peekStarted();
		final WindowActivity w = AppTestSupport.follow(WindowActivity.class);
		Bills.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the order number, 16 digits after its label, has been filled in.
				return ((TextView) w.findViewById(R.id.windowTop_center_bottom)).getText().toString().matches("销售单号：\\d{16}");
			}
		});
		// Drops the 5-character label 销售单号：, leaving the number.
		final String orderid = ((TextView) w.findViewById(R.id.windowTop_center_bottom)).getText().toString().substring(5);
		type(w, R.id.preSaleNew_prodname, "生日蛋糕");
		type(w, R.id.preSaleNew_count, "2");
		type(w, R.id.preSaleNew_fee_total, "100");
		// 120 is above the total of 100: refused with a toast, and nothing is saved.
		type(w, R.id.preSaleNew_fee_deposit, "120");
		w.onFinishClick();
		assertEquals("定金不能大于总货款", AppTestSupport.toastText().trim());
		type(w, R.id.preSaleNew_fee_deposit, "30");
		w.onFinishClick();
		Bills.sure();
		Bills.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return w.isFinishing();
			}
		});
		JSONObject row = AppTestSupport.server().data().first("DT_AdvanceSales", "as_orderid", orderid);
		assertEquals(100, row.getDouble("as_totalprice"), 0.001);
		assertEquals(30, row.getDouble("as_advancepay"), 0.001);
		// 0 is a new order; it becomes 5 once the goods are in and 200 once the rest is paid.
		assertEquals(0, row.getInt("as_state"));

		// listed first after the window closes, 70.00 still to pay; pulled up, the next page adds the oldest one only
		shadowOf(main).receiveResult(request, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
		Bills.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The new order is row 0, with 100 - 30 = 70.00 still due.
				return Bills.count(list) == 10 && Bills.texts(Bills.row(list, 0)).contains("70.00");
			}
		});
		((PullToRefreshListView) main.findViewById(R.id.presales_PullToRefreshListView)).pullUpToRefresh();
		Bills.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Bills.count(list) > 10;
			}
		});
		// Waits a little longer before asserting exactly 11, so a second page loaded twice would
		// show here.
		AppTestSupport.idle(600);
		assertEquals(11, Bills.count(list));

		// the goods are in; then the rest is paid and the product code added
		detail(list).onFinishClick();
		Bills.sure();
		waitState(orderid, 5);
		final WindowActivity d = detail(list);
		type(d, R.id.preSaleDetail_addcode_input, "100101");
		d.onFinishClick();
		Bills.sure();
		waitState(orderid, 200);
		assertEquals("100101", AppTestSupport.server().data().first("DT_AdvanceSales", "as_orderid", orderid).getString("as_prodcode"));
	}

	/** The first order's button: PreSaleDetail, once it shows the balance due. */
	private static WindowActivity detail(ListView list) {
		AppTestSupport.idle(1100);
		Bills.row(list, 0).findViewById(R.id.preSale_item_operstate_label).performClick();
		final WindowActivity d = AppTestSupport.follow(WindowActivity.class);
		Bills.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Still 70.00 on both visits, since the balance only changes when it is paid.
				return ((TextView) d.findViewById(R.id.preSaleDetail_fee_balance_due)).getText().toString().contains("70.00");
			}
		});
		return d;
	}

	private static void waitState(final String orderid, final int state) {
		Bills.waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Polls the stub server's row, since the app writes to it asynchronously.
				return AppTestSupport.server().data().first("DT_AdvanceSales", "as_orderid", orderid).getInt("as_state") == state;
			}
		});
	}

	private static void type(WindowActivity w, int id, String text) {
		((EditText) w.findViewById(id)).setText(text);
	}
}
