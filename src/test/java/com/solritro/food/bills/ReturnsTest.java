/*
 * Drives the returns flow end to end under Robolectric after AppTestSupport.server(). The test
 * uploads two sales and opens the returns list. Through the return window it then makes a partial
 * return, a failed search and a whole-sale return. setUp empties the stored orders and keeps them
 * for tearDown to put back. newReturn and finished carry the order of steps the window needs. They
 * wait for the sale's products to show, then pause past the window's one-second lock after each
 * page change.
 */
package com.solritro.food.bills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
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
 * J13: returns from the sale center's drawer (ReturnsBill): a new return loads a sale by its
 * number (Returns), one product is returned in part (ReturnsProduct: more than was sold is
 * refused), another sale is returned whole (ReturnsProductAll); the returns are listed with their
 * refund and their detail (ReturnBill_Detil), and a ticket is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ReturnsTest {

	private Map<String, List<JSONObject>> saved;

	@Before
	public void setUp() {
		// clearOrders hands back what it removed, and tearDown restores it even when the test
		// fails.
		saved = Bills.clearOrders();
	}

	@After
	public void tearDown() {
		Bills.restore(saved);
	}

	@Test
	public void returnOneProductThenAWholeSale() throws Exception {
		AppTestSupport.server();
		Index index = AppTestSupport.login(AppTestSupport.OWNER, AppTestSupport.OWNER_PASS);
		// Each product row is a code, a quantity and a unit price: 2 x 12 + 1 x 10 for the first
		// sale, 2 x 9.50 + 1 x 13 for the second.
		Bills.upload("20261214R001", 0, new Object[]{"100101", 2, 12}, new Object[]{"200101", 1, 10});
		Bills.upload("20261214R002", 0, new Object[]{"100201", 2, 9.5}, new Object[]{"200201", 1, 13});
		SaleCenter sc = Bills.saleCenter(index);
		Main main = Bills.salesMenu(sc, R.id.LeftMenu_saleCenter_returns);
		final ListView bills = ((PullToRefreshListView) main.findViewById(R.id.returnBill_PullToRefreshListView)).getRefreshableView();
		AppTestSupport.idle(600);
		// The list starts empty because setUp cleared every stored order.
		assertEquals(0, Bills.count(bills));

		// 2 of the 2 x 香酥炸鸡腿 sold: 3 is refused by the page, 1 is returned for 12.00
		WindowActivity w = newReturn(main, "20261214R001");
		final ListView lines = (ListView) w.findViewById(R.id.returns_listview);
		assertEquals(2, Bills.count(lines));
		// Finishing with no line selected must be refused with a toast.
		w.onFinishClick();
		assertEquals("请选中退货商品", AppTestSupport.toastText().trim());
		Bills.row(lines, 0).findViewById(R.id.returns_item_layout).performClick();
		w.onFinishClick();
		AppTestSupport.idle(100);
		View page = w.getFragment("ReturnsProduct").getView();
		((EditText) page.findViewById(R.id.returnsProduct_amount)).setText("3");
		w.onFinishClick();
		// 3 exceeds the 2 sold, so the page refuses it; 1 then gives 1 x 12.00 = 12.00.
		assertEquals("退货数量不能大于可退数量", AppTestSupport.toastText().trim());
		((EditText) page.findViewById(R.id.returnsProduct_amount)).setText("1");
		assertEquals("￥12.00", ((TextView) page.findViewById(R.id.returnsProduct_money)).getText().toString());
		finished(w);
		// The printed text must name the return ticket and the sale number, and the printed text
		// itself is the failure message.
		assertTrue(Bills.printed(), Bills.printed().contains("退货单") && Bills.printed().contains("20261214R001"));

		// a number that is no sale lists no lines, not those of the sale searched before
		main.findViewById(R.id.returnBill_new).performClick();
		AppTestSupport.idle();
		final WindowActivity none = AppTestSupport.follow(WindowActivity.class);
		((EditText) none.findViewById(R.id.returns_sellorder)).setText("20261214R009");
		none.findViewById(R.id.returns_search).performClick();
		Bills.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppTestSupport.promptText().contains("没有此销售单");
			}
		});
		// Uses <= 0, so whatever Bills.count reports for an empty or unset list passes.
		assertTrue(Bills.count((ListView) none.findViewById(R.id.returns_listview)) <= 0);

		// the whole second sale: 2 x 9.50 + 13.00 = 32.00
		w = newReturn(main, "20261214R002");
		// lastRequest is copied while it still belongs to this window, so its result can be
		// replayed to main after the window closes.
		Intent request = lastRequest;
		((android.widget.CheckBox) w.findViewById(R.id.returns_checkBox)).setChecked(true);
		w.onFinishClick();
		AppTestSupport.idle(100);
		page = w.getFragment("ReturnsProductAll").getView();
		assertEquals("￥32.00", ((TextView) page.findViewById(R.id.returnsProduct_money)).getText().toString());
		finished(w);

		// the list, reloaded when the return window closes, shows both returns, newest first, with their refunds
		shadowOf(main).receiveResult(request, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
		Bills.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Bills.count(bills) == 2;
			}
		});
		String newest = Bills.texts(Bills.row(bills, 0));
		// The newest row is the whole-sale return, so both its refund and one of its product names
		// must appear in it.
		assertTrue(newest, newest.contains("￥32.00") && newest.contains("鸡米花"));
		assertTrue(Bills.texts(Bills.row(bills, 1)).contains("￥12.00"));

		Bills.row(bills, 1).findViewById(R.id.returns_item_main).performClick();
		final WindowActivity detail = AppTestSupport.follow(WindowActivity.class);
		final ListView returned = (ListView) detail.findViewById(R.id.returnbill_detil_list);
		Bills.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Bills.count(returned) == 1;
			}
		});
		assertTrue(Bills.texts(Bills.row(returned, 0)).contains("香酥炸鸡腿"));
		// The detail shows the refund without decimals, unlike the list's ￥12.00.
		assertEquals("￥12", ((TextView) detail.findViewById(R.id.returnbill_detil_money)).getText().toString());
	}

	/**
	 * Set by newReturn to the last intent main started, so its result can be replayed.
	 */
	private static Intent lastRequest;

	/** ReturnsBill's "new" button: Returns, where the sale's number is typed and searched. */
	private static WindowActivity newReturn(Main main, String orderid) {
		main.findViewById(R.id.returnBill_new).performClick();
		AppTestSupport.idle();
		lastRequest = AppTestSupport.peekStarted();
		final WindowActivity w = AppTestSupport.follow(WindowActivity.class);
		((EditText) w.findViewById(R.id.returns_sellorder)).setText(orderid);
		w.findViewById(R.id.returns_search).performClick();
		Bills.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The search runs in the background, and the product area becoming visible marks
				// that the sale has loaded.
				return w.findViewById(R.id.returns_prod).getVisibility() == View.VISIBLE;
			}
		});
		// the window takes no other page for a second after it opens one
		AppTestSupport.idle(1100);
		return w;
	}

	/** Confirms the return page and waits for the window to close. */
	private static void finished(final WindowActivity w) {
		w.onFinishClick();
		Bills.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return w.isFinishing();
			}
		});
		// The pause after closing keeps the next window action outside the same one-second lock.
		AppTestSupport.idle(1100);
	}
}
